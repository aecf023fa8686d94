/*
 * Drives DownloadService end to end against a local DownloadServer created with each test instance
 * and closed after each test. It covers error reporting by notification 1003 and toast, the
 * service staying alive while one of two downloads is still running, and cancellation when the
 * service is destroyed from outside.
 */
package com.melvato.ae;

import static com.melvato.ae.DownloadServer.BODY;
import static com.melvato.ae.DownloadServer.await;
import static com.melvato.ae.DownloadServer.awaitStop;
import static com.melvato.ae.DownloadServer.download;
import static com.melvato.ae.DownloadServer.downloads;
import static com.melvato.ae.DownloadServer.latestToast;
import static com.melvato.ae.DownloadServer.notificationText;
import static com.melvato.ae.DownloadServer.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private final DownloadServer server = new DownloadServer();

    public DownloadServiceTest() throws Exception {}

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void errorsAreNotifiedAndToasted() throws Exception {
        // /missing lies outside /files/, so the server answers 404.
        awaitStop(start(download(server.url("/missing"), "a.bin")));
        assertEquals("Erreur serveur 404", notificationText(1003));
        assertEquals("❌ Erreur serveur 404", latestToast());

        // The URL itself is served, but the name ../x would point outside Downloads; the test
        // expects it to be refused and no file written.
        awaitStop(start(download(server.url("/files/a"), "../x")));
        assertEquals("Nom de fichier invalide", notificationText(1003));
        assertEquals("❌ Nom de fichier invalide", latestToast());
        assertFalse(downloads("../x").exists());
    }

    @Test
    public void theServiceStopsWhenItsLastDownloadEnds() throws Exception {
        ServiceController<DownloadService> controller = start(download(server.url("/files/slow"), "slow.bin"));
        // The file exists once the first half is flushed, so the slow download is mid-transfer
        // when the second command arrives.
        await(() -> downloads("slow.bin").exists());
        // A second start command with startId 2 on the same service instance.
        controller.withIntent(download(server.url("/files/fast"), "fast.bin")).startCommand(0, 2);

        await(() -> "fast.bin".equals(notificationText(1002)));
        // Gives the service time to stop wrongly after the fast download ends; it must still be
        // running because slow.bin is held.
        Thread.sleep(200);
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        assertNull(notificationText(1001));

        server.release.countDown();
        awaitStop(controller);
        // Notification 1002 now names slow.bin, the download that finished last.
        assertEquals("slow.bin", notificationText(1002));
        assertNull(notificationText(1001));
        // Both files hold the full 10000 bytes, so neither download was cut short.
        assertEquals(BODY.length, Files.size(downloads("fast.bin").toPath()));
        assertEquals(BODY.length, Files.size(downloads("slow.bin").toPath()));
    }

    @Test
    public void aServiceDestroyedFromOutsideCancelsItsDownload() throws Exception {
        ServiceController<DownloadService> controller = start(download(server.url("/files/slow"), "slow.bin"));
        await(() -> downloads("slow.bin").exists());
        // Destroyed while the slow response is blocked; releasing the server afterwards lets its
        // handler finish.
        controller.destroy();
        server.release.countDown();
        awaitStop(controller);
        assertEquals("❌ Annulé", latestToast());
    }
}
