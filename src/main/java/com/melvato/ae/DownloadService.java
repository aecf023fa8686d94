/*
 * Runs each requested download on its own thread, streaming the URL's body into a file in the
 * public Downloads directory while a progress notification shows the percentage. onStartCommand
 * counts the download in `active` before its thread starts. dl ends each outcome in a call to succ
 * or err, and both go through end, which removes the progress notification and decrements the
 * count. The service stops itself once the count reaches zero. The volatile `running` flag,
 * cleared in onDestroy, lets a copy loop notice the service is gone and delete its partial file.
 */
package com.melvato.ae;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadService extends Service {
    /**
     * Read by the copy loop after every chunk, so a destroyed service stops writing within one
     * read.
     */
    private volatile boolean running = true;
    /**
     * Downloads started and not yet ended; the service stops itself when the last one ends.
     */
    private final AtomicInteger active = new AtomicInteger();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Counting before the thread starts means an earlier download that finishes first
            // cannot see zero and stop the service while this one is still queued.
            active.incrementAndGet();
            // Each intent gets its own thread, so downloads run side by side and onStartCommand
            // returns to the main thread at once.
            new Thread(() -> dl(intent.getStringExtra("url"), intent.getStringExtra("fileName"))).start();
        }
        // A killed service is not restarted with the last intent.
        return START_NOT_STICKY;
    }

    private void dl(String url, String fileName) {
        HttpURLConnection c = null;
        InputStream is = null;
        FileOutputStream fos = null;
        File out = null;

        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // On Android 8 and later the "dl_ch" channel must exist before the first notify below.
            createCh(nm);

            NotificationCompat.Builder b = new NotificationCompat.Builder(this, "dl_ch")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Téléchargement ZIK243")
                .setProgress(100, 0, false)
                .setOngoing(true);

            // Progress uses id 1001, removed when the download ends; success 1002 and failure 1003
            // stay as separate notifications.
            nm.notify(1001, b.build());

            c = (HttpURLConnection) new URL(url).openConnection();
            c.connect();

            // Any status other than 200 fails before a file is created; a 404, for example,
            // reports "Erreur serveur 404".
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                err("Erreur serveur " + c.getResponseCode());
                return;
            }

            // Is -1 when the server sends no length, and then the loop writes data without
            // updating the percentage.
            int len = c.getContentLength();
            is = c.getInputStream();

            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!dir.exists()) dir.mkdirs();
            out = new File(dir, fileName);
            String base = dir.getCanonicalPath() + File.separator;
            // The trailing separator in base keeps a sibling directory whose name only starts with
            // the same text from passing; a fileName such as "../x" resolves outside Downloads and
            // is refused.
            if (!out.getCanonicalPath().startsWith(base)) {
                err("Nom de fichier invalide");
                return;
            }
            fos = new FileOutputStream(out);

            byte[] buffer = new byte[4096];
            long total = 0;
            int cnt;

            // The read happens before `running` is checked, so a chunk read after cancellation is
            // dropped rather than written.
            while ((cnt = is.read(buffer)) != -1 && running) {
                total += cnt;
                fos.write(buffer, 0, cnt);
                if (len > 0) {
                    // Multiplying as long avoids int overflow on large files: total=2048 of len=4096
                    // gives 50.
                    int percent = (int) (total * 100 / len);
                    b.setContentText(percent + "%").setProgress(100, percent, false);
                    nm.notify(1001, b.build());
                }
            }

            if (!running) {
                // A cut-short file is removed, not left under the requested name.
                out.delete();
                err("Annulé");
                return;
            }

            fos.flush();
            succ(fileName);

        } catch (Exception e) {
            // A non-null fos means the file was opened and may hold partial data; before that
            // point nothing was written, so nothing is deleted.
            if (fos != null) out.delete();
            err(e.getMessage());
        } finally {
            // Close errors are ignored because succ or err has already reported the outcome.
            try {
                if (fos != null) fos.close();
                if (is != null) is.close();
                if (c != null) c.disconnect();
            } catch (Exception e) {}
        }
    }

    /**
     * Success uses its own auto-cancelling notification 1002, so it stays visible after end
     * removes progress notification 1001.
     */
    private void succ(String fileName) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
            .notify(1002, new NotificationCompat.Builder(this, "dl_ch")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("✅ Succès")
                .setContentText(fileName)
                .setAutoCancel(true)
                .build());
        // Toasts must be shown from the main thread
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(this, "✅ " + fileName, Toast.LENGTH_LONG).show());
        end();
    }

    private void err(String message) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
            .notify(1003, new NotificationCompat.Builder(this, "dl_ch")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("❌ Échec")
                .setContentText(message)
                .setAutoCancel(true)
                .build());
        // Toasts must be shown from the main thread
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(this, "❌ " + message, Toast.LENGTH_LONG).show());
        end();
    }

    // Removes the progress notification; the service stops only when no other download still runs.
    private void end() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1001);
        // Only the download whose decrement reaches zero stops the service; for example, with two
        // running, the first to end leaves 1 and the second stops it.
        if (active.decrementAndGet() == 0) stopSelf();
    }

    private void createCh(NotificationManager nm) {
        // Notification channels exist only from API 26; earlier versions skip creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            nm.createNotificationChannel(new NotificationChannel("dl_ch", "Downloads", NotificationManager.IMPORTANCE_LOW));
    }

    /**
     * The service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent i) { return null; }

    /**
     * The download threads outlive onDestroy, so this flag is how their loops learn to stop.
     */
    @Override
    public void onDestroy() { super.onDestroy(); running = false; }
}
