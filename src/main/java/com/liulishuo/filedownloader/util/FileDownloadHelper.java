/*
 * Holds one process-wide Context and groups the interfaces used to plug in a database, a
 * connection count, id generation, output streams and connections. Each of the three
 * inspectAndInflow methods tests one condition before a download. When its condition holds, it
 * pushes a matching message snapshot into MessageSnapshotFlow and returns true. Otherwise it posts
 * nothing and returns false.
 */
package com.liulishuo.filedownloader.util;

import android.annotation.SuppressLint;
import android.content.Context;

import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.message.MessageSnapshotTaker;
import com.liulishuo.filedownloader.database.FileDownloadDatabase;
import com.liulishuo.filedownloader.IThreadPoolMonitor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileDownloadHelper {
    public interface DatabaseCustomMaker {
        FileDownloadDatabase customMake();
    }

    public interface ConnectionCountAdapter {
        int determineConnectionCount(int id, String url, String path, long totalLength);
    }

    public interface IdGenerator {
        int transOldId(int id, String url, String path, boolean pathAsDirectory);

        int generateId(String url, String path, boolean pathAsDirectory);
    }

    public interface OutputStreamCreator {
        com.liulishuo.filedownloader.stream.FileDownloadOutputStream create(File file) throws FileNotFoundException;

        boolean supportSeek();
    }

    public interface ConnectionCreator {
        com.liulishuo.filedownloader.connection.FileDownloadConnection create(String url) throws IOException;
    }

    /**
     * Held statically for the whole process. getAppContext() returns null until holdContext(Context)
     * has been called.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context APP_CONTEXT;

    public static Context getAppContext() {
        return APP_CONTEXT;
    }

    /**
     * Replaces any Context stored earlier.
     */
    public static void holdContext(Context context) {
        FileDownloadHelper.APP_CONTEXT = context;
    }

    /**
     * Returns true and posts a PathConflictException snapshot when the checker reports a nonzero
     * code for another running task that uses the same temp path, and that code is passed into the
     * exception. A null path or url skips the check and returns false.
     */
    public static boolean inspectAndInflowConflictPath(int id, long totalBytes, String path, String url, IThreadPoolMonitor checker) {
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
    public static boolean inspectAndInflowDownloading(int id, com.liulishuo.filedownloader.model.FileDownloadModel info, IThreadPoolMonitor checker, boolean isFromBreakpoint) {
        boolean res = false;
        if (checker.isDownloading(info)) {
            res = true;
            MessageSnapshotFlow.getImpl().inflow(MessageSnapshotTaker.catchWarn(id, info.getSoFar(), info.getTotal(), isFromBreakpoint));
        }
        return res;
    }

    /**
     * The check looks only at whether the file exists, so a file of any size counts as reusable. A
     * null path or a forced re-download returns false without touching the file system.
     */
    public static boolean inspectAndInflowDownloaded(int downloadId, String path, boolean forceReDownload, boolean isFromBreakpoint) {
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
