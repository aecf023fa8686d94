/*
 * Runs a local HTTP server for DownloadService to fetch from, plus static helpers that start the
 * service under Robolectric and read its notifications, toasts and saved files. The server binds a
 * free port on 127.0.0.1. Each request under /files/ gets BODY in two halves, and a path ending in
 * "slow" blocks between the halves until release is counted down, so tests can watch a download in
 * progress. close() frees any blocked handler before stopping, so each instance should be closed
 * after its test.
 */
package com.melvato.ae;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Serves BODY on 127.0.0.1 under /files/ (404 elsewhere); /files/slow sends its second half only
 * on release. Its helpers run DownloadService and read what it shows.
 */
final class DownloadServer {
    /**
     * Its 10000 zero bytes are compared only by length and exact content.
     */
    static final byte[] BODY = new byte[10000];

    /**
     * One latch is shared by every slow request; after countDown, later slow requests no longer
     * wait.
     */
    final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;

    DownloadServer() throws Exception {
        // Port 0 lets the OS pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a handler blocked on a slow path coexist with other requests, as the
        // two-download test needs.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/files/", exchange -> {
            // Declares the full 10000-byte length up front, even while the second half is held
            // back.
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                int half = BODY.length / 2;
                out.write(BODY, 0, half);
                // Pushes the first 5000 bytes to the client before blocking, which is when the
                // downloaded file appears.
                out.flush();
                if (exchange.getRequestURI().getPath().endsWith("slow")) release.await();
                out.write(BODY, half, BODY.length - half);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; in that case the second half is never sent.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void close() {
        // Counting down before stop lets a handler blocked on release finish instead of hanging.
        release.countDown();
        server.stop(0);
    }

    static ServiceController<DownloadService> start(Intent intent) {
        ServiceController<DownloadService> controller = Robolectric.buildService(DownloadService.class, intent).create();
        // Flags 0, startId 1; tests that send further commands use later ids such as 2.
        controller.startCommand(0, 1);
        return controller;
    }

    static Intent download(String url, String fileName) {
        return new Intent(RuntimeEnvironment.getApplication(), DownloadService.class)
                .putExtra("url", url).putExtra("fileName", fileName);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about 10 seconds, then asserts whatever the final state
        // is.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(done.getAsBoolean());
    }

    /** Waits until the service has stopped itself, so its notification and toast are out. */
    static void awaitStop(ServiceController<DownloadService> controller) throws InterruptedException {
        await(() -> shadowOf(controller.get()).isStoppedBySelf());
    }

    static String notificationText(int id) {
        Notification n = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        // Returns null when no notification is posted under that id.
        return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
    }

    static File downloads(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    static String latestToast() {
        // Runs the main looper's pending work first so that posted toasts have been shown.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }
}
