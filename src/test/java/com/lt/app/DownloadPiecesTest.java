package com.lt.app;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.IThreadPoolMonitor;
import com.liulishuo.filedownloader.exception.PathConflictException;
import com.liulishuo.filedownloader.g.d;
import com.liulishuo.filedownloader.i.c_2;
import com.liulishuo.filedownloader.message.MessageSnapshot;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.model.FileDownloadModel;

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

    @Test
    public void statusesMoveOnOnlyAsTheRulesAllow() {
        assertTrue(d.a(-3));
        assertFalse(d.a(0));
        assertTrue(d.a(4, 0));
        assertFalse(d.a(2, 2));
        assertTrue(d.a(3, 3));
        assertFalse(d.a(1, 10));
        assertFalse(d.a(3, 6));
        assertFalse(d.a(-1, 2));
        assertTrue(d.b(0, 10));
        assertTrue(d.b(10, 11));
        assertFalse(d.b(0, 1));
        assertTrue(d.b(6, -2));
        assertTrue(d.b(2, -3));
        assertFalse(d.b(5, -3));
        assertTrue(d.a(FileDownloader.getImpl().create("http://127.0.0.1/a.apk")));
        assertFalse(d.b(0));
    }

    @Test
    public void conflictsRunningDownloadsAndExistingFilesAreReportedThroughTheFlow() throws Exception {
        final Map<Integer, MessageSnapshot> reported = new ConcurrentHashMap<>();
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotFlow.MessageReceiver() {
            @Override
            public void receive(MessageSnapshot snapshot) {
                reported.put(snapshot.getId(), snapshot);
            }
        });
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

        assertFalse(c_2.a(1, 10L, null, "http://127.0.0.1/a.apk", busy));
        assertTrue(c_2.a(1, 10L, file.getPath(), "http://127.0.0.1/a.apk", busy));
        assertTrue(c_2.a(2, model, busy, false));
        assertFalse(c_2.a(3, file.getPath(), true, false));
        assertTrue(c_2.a(3, file.getPath(), false, false));
        file.delete();
        assertFalse(c_2.a(3, file.getPath(), false, false));

        // Some snapshots flow on the library's own threads.
        TestServer.await(() -> reported.size() == 3);
        assertEquals(3, reported.size());
        assertEquals(-1, reported.get(1).getStatus());
        assertTrue(reported.get(1).getThrowable() instanceof PathConflictException);
        assertEquals(-4, reported.get(2).getStatus());
        assertEquals(5, reported.get(2).getSmallSofarBytes());
        assertEquals(-3, reported.get(3).getStatus());
        assertTrue(reported.get(3).isReusedDownloadedFile());
    }
}
