package com.liulishuo.filedownloader.i;

import android.annotation.SuppressLint;
import android.content.Context;

import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.message.MessageSnapshotTaker;
import com.liulishuo.filedownloader.database.FileDownloadDatabase;
import com.liulishuo.filedownloader.IThreadPoolMonitor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class c_2 {
    public interface c_3 {
        FileDownloadDatabase a();
    }

    public interface a_2 {
        int a(int id, String url, String path, long timeMillis);
    }

    public interface d {
        int a(int id, String url, String path, boolean isDelete);

        int a(String url, String path, boolean isDelete);
    }

    public interface e {
        com.liulishuo.filedownloader.stream.FileDownloadOutputStream a(File file) throws FileNotFoundException;

        boolean a();
    }

    public interface b_2 {
        com.liulishuo.filedownloader.connection.FileDownloadConnection a(String path) throws IOException;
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
    public static boolean a(int id, long totalBytes, String path, String url, IThreadPoolMonitor checker) {
        boolean res = false;
        if (path != null && url != null) {
            int errorType = checker.findRunningTaskIdBySameTempPath(path, id);
            if (errorType != 0) {
                res = true;
                MessageSnapshotFlow.getImpl().inflow(MessageSnapshotTaker.catchException(id, totalBytes, new com.liulishuo.filedownloader.exception.PathConflictException(errorType, path, url)));
            }
        }
        return res;
    }

    /**
     * Whether to post is decided entirely by checker.isDownloading(info). The event is built from
     * info.getSoFar() and info.getTotal().
     */
    public static boolean a(int id, com.liulishuo.filedownloader.model.FileDownloadModel info, IThreadPoolMonitor checker, boolean isFromBreakpoint) {
        boolean res = false;
        if (checker.isDownloading(info)) {
            res = true;
            MessageSnapshotFlow.getImpl().inflow(MessageSnapshotTaker.catchWarn(id, info.getSoFar(), info.getTotal(), isFromBreakpoint));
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
                MessageSnapshotFlow.getImpl().inflow(MessageSnapshotTaker.catchCanReusedOldFile(downloadId, file, isFromBreakpoint));
            }
        }
        return res;
    }
}
