/*
 * Checks parts of the FileDownloader library without running a download: its status rules, given
 * as raw numbers, and the FileDownloadHelper checks that report conflicts, running tasks and
 * already-downloaded files as message snapshots. The snapshots are captured by a receiver
 * installed on MessageSnapshotFlow before any check. They are stored by task id, so each id keeps
 * its latest snapshot.
 */
package com.lt.app;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.IThreadPoolMonitor;
import com.liulishuo.filedownloader.exception.PathConflictException;
import com.liulishuo.filedownloader.message.MessageSnapshot;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.model.FileDownloadModel;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.util.FileDownloadHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloadPiecesTest {

    /**
     * Pins the status helpers with raw numbers; for instance isKeepAhead holds for (3, 3) but not
     * for (2, 2), so equal statuses are not handled alike.
     */
    @Test
    public void statusesMoveOnOnlyAsTheRulesAllow() {
        assertTrue(FileDownloadStatus.isOver(-3));
        assertFalse(FileDownloadStatus.isOver(0));
        assertTrue(FileDownloadStatus.isKeepAhead(4, 0));
        assertFalse(FileDownloadStatus.isKeepAhead(2, 2));
        assertTrue(FileDownloadStatus.isKeepAhead(3, 3));
        assertFalse(FileDownloadStatus.isKeepAhead(1, 10));
        assertFalse(FileDownloadStatus.isKeepAhead(3, 6));
        assertFalse(FileDownloadStatus.isKeepAhead(-1, 2));
        assertTrue(FileDownloadStatus.isKeepFlow(0, 10));
        assertTrue(FileDownloadStatus.isKeepFlow(10, 11));
        assertFalse(FileDownloadStatus.isKeepFlow(0, 1));
        assertTrue(FileDownloadStatus.isKeepFlow(6, -2));
        assertTrue(FileDownloadStatus.isKeepFlow(2, -3));
        assertFalse(FileDownloadStatus.isKeepFlow(5, -3));
        // A task that is only created, never started, already counts as more likely completed.
        assertTrue(FileDownloadStatus.isMoreLikelyCompleted(FileDownloader.getImpl().create("http://127.0.0.1/a.apk")));
        assertFalse(FileDownloadStatus.isIng(0));
    }

    @Test
    public void conflictsRunningDownloadsAndExistingFilesAreReportedThroughTheFlow() throws Exception {
        final Map<Integer, MessageSnapshot> reported = new ConcurrentHashMap<>();
        // The receiver must be set before the checks, because only snapshots that reach it are
        // counted.
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotFlow.MessageReceiver() {
            @Override
            public void receive(MessageSnapshot snapshot) {
                reported.put(snapshot.getId(), snapshot);
            }
        });
        // The monitor claims every model is downloading and that task 9 shares any temp path, so 9
        // differs from each excludeId used below.
        IThreadPoolMonitor busy = new IThreadPoolMonitor() {
            @Override
            public boolean isDownloading(FileDownloadModel model) {
                return true;
            }

            @Override
            public int findRunningTaskIdBySameTempPath(String tempFilePath, int excludeId) {
                return 9;
            }
        };
        FileDownloadModel model = new FileDownloadModel();
        model.setSoFar(5);
        model.setTotal(10);
        File file = File.createTempFile("done", ".apk");

        // With a null path the check answers false; with the temp file's path, task 9 is found on
        // it and id 1 is reported with a PathConflictException.
        assertFalse(FileDownloadHelper.inspectAndInflowConflictPath(1, 10L, null, "http://127.0.0.1/a.apk", busy));
        assertTrue(FileDownloadHelper.inspectAndInflowConflictPath(1, 10L, file.getPath(), "http://127.0.0.1/a.apk", busy));
        // A busy monitor and a model at 5 of 10 bytes: id 2 is reported with 5 as its so-far
        // bytes.
        assertTrue(FileDownloadHelper.inspectAndInflowDownloading(2, model, busy, false));
        // The file exists, yet with the first flag set the call answers false; with the flag
        // cleared, id 3 is reported as a reused file. After the delete, the same call answers
        // false.
        assertFalse(FileDownloadHelper.inspectAndInflowDownloaded(3, file.getPath(), true, false));
        assertTrue(FileDownloadHelper.inspectAndInflowDownloaded(3, file.getPath(), false, false));
        file.delete();
        assertFalse(FileDownloadHelper.inspectAndInflowDownloaded(3, file.getPath(), false, false));

        // Some snapshots flow on the library's own threads.
        TestServer.await(() -> reported.size() == 3);
        // Three keys, one for each id whose call answered true.
        assertEquals(3, reported.size());
        assertEquals(-1, reported.get(1).getStatus());
        assertTrue(reported.get(1).getThrowable() instanceof PathConflictException);
        assertEquals(-4, reported.get(2).getStatus());
        assertEquals(5, reported.get(2).getSmallSofarBytes());
        assertEquals(-3, reported.get(3).getStatus());
        assertTrue(reported.get(3).isReusedDownloadedFile());
    }
}
