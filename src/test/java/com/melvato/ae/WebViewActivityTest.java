/*
 * Tests WebViewActivity under Robolectric. It checks the URL built from the intent extras, that
 * the page's download listener starts DownloadService and the file lands in Downloads, the
 * connectivity toasts, and back navigation through web history. open() builds the activity with
 * fixed extras, stores it in the activity field that later assertions use, and returns the shadow
 * of the WebView.
 */
package com.melvato.ae;

import static com.melvato.ae.DownloadServer.BODY;
import static com.melvato.ae.DownloadServer.awaitStop;
import static com.melvato.ae.DownloadServer.downloads;
import static com.melvato.ae.DownloadServer.latestToast;
import static com.melvato.ae.DownloadServer.notificationText;
import static com.melvato.ae.DownloadServer.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private WebViewActivity activity;

    private ShadowWebView open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("tokenfcm", "tok").putExtra("uuid", "id 1").putExtra("lat", 4.32).putExtra("lon", -15.31);
        activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // The WebView is the content view's first child because the activity sets it as its whole
        // content.
        return shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test
    public void loadsTheWebAppWithTheDeviceData() {
        Uri loaded = Uri.parse(open().getLastLoadedUrl());
        // Checks only a prefix, because the query parameters follow the base URL.
        assertTrue(loaded.toString().startsWith(activity.getString(R.string.web_url)));
        assertEquals("tok", loaded.getQueryParameter("tokenfcm"));
        assertEquals("id 1", loaded.getQueryParameter("uuid"));
        assertEquals("4.32", loaded.getQueryParameter("lat"));
        assertEquals("-15.31", loaded.getQueryParameter("lon"));
    }

    @Test
    public void aDownloadThePageOffersIsSavedUnderDownloads() throws Exception {
        DownloadServer server = new DownloadServer();
        try {
            // With a null disposition, the file name comes from the URL path and the MIME type,
            // giving song.mp3.
            open().getDownloadListener().onDownloadStart(server.url("/files/song.mp3"), "ua", null, "audio/mpeg", BODY.length);
            // Robolectric records the start without running the service; start(started) below runs
            // it with that same intent.
            Intent started = shadowOf(activity).getNextStartedService();
            assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
            assertEquals(server.url("/files/song.mp3"), started.getStringExtra("url"));
            assertEquals("song.mp3", started.getStringExtra("fileName"));

            awaitStop(start(started));
            assertEquals("song.mp3", notificationText(1002));
            assertEquals("✅ song.mp3", latestToast());
            // The saved file matches BODY byte for byte.
            assertArrayEquals(BODY, Files.readAllBytes(downloads("song.mp3").toPath()));
        } finally {
            server.close();
        }
    }

    @Test
    public void connectivityBroadcastsAreToasted() {
        open();
        // In the network state set up by default, the receiver reports the connection as restored.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("Connexion rétablie", latestToast());

        Online.set(false);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("Connexion perdue", latestToast());

        // Clears earlier toasts so that a null result proves no new toast was shown.
        ShadowToast.reset();
        // This action is outside the receiver's filter, so nothing should be toasted.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(latestToast());
    }

    @Test
    public void backGoesBackInTheWebViewHistory() {
        ShadowWebView web = open();
        // Two history entries make canGoBack true, so back goes to the previous page.
        web.pushEntryToHistory("http://localhost:8080/a");
        web.pushEntryToHistory("http://localhost:8080/b");
        activity.onBackPressed();
        // goBack was called once and the activity stayed open.
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }
}
