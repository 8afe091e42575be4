package com.liulishuo.filedownloader.i;

import android.annotation.SuppressLint;
import android.content.Context;

import com.liulishuo.filedownloader.f.f;
import com.liulishuo.filedownloader.f.g;
import com.liulishuo.filedownloader.services.h;
import com.liulishuo.filedownloader.x;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class c_2 {
    public interface c_3 {
        h a();
    }

    public interface a_2 {
        int a(int id, String url, String path, long timeMillis);
    }

    public interface d {
        int a(int id, String url, String path, boolean isDelete);

        int a(String url, String path, boolean isDelete);
    }

    public interface e {
        com.liulishuo.filedownloader.h.a_2 a(File file) throws FileNotFoundException;

        boolean a();
    }

    public interface b_2 {
        com.liulishuo.filedownloader.a.b_2 a(String path) throws IOException;
    }

    /**
     * Held statically for the whole process. a() returns null until a(Context) has been called.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context a;

    public static Context a() {
        return a;
    }

    public static void a(Context context) {
        c_2.a = context;
    }

    /**
     * Returns true and posts an event only when the checker reports a non-zero error type. A null
     * path or url skips the check and returns false.
     */
    public static boolean a(int id, long totalBytes, String path, String url, x checker) {
        boolean res = false;
        if (path != null && url != null) {
            int errorType = checker.a(path, id);
            if (errorType != 0) {
                res = true;
                f.a().a(g.a(id, totalBytes, new com.liulishuo.filedownloader.d.e(errorType, path, url)));
            }
        }
        return res;
    }

    /**
     * Whether to post is decided entirely by checker.a(info). The event is built from info.g() and
     * info.h().
     */
    public static boolean a(int id, com.liulishuo.filedownloader.g.c_2 info, x checker, boolean isFromBreakpoint) {
        boolean res = false;
        if (checker.a(info)) {
            res = true;
            f.a().a(g.a(id, info.g(), info.h(), isFromBreakpoint));
        }
        return res;
    }

    /**
     * When forceReDownload is set, this always returns false without touching the disk. Otherwise
     * it returns true only if the file already exists.
     */
    public static boolean a(int downloadId, String path, boolean forceReDownload, boolean isFromBreakpoint) {
        boolean res = false;
        if (!forceReDownload && path != null) {
            File file = new File(path);
            if (file.exists()) {
                res = true;
                f.a().a(g.a(downloadId, file, isFromBreakpoint));
            }
        }
        return res;
    }
}
