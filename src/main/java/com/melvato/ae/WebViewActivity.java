/*
 * Hosts the web app in a full-screen WebView whose start URL carries the launching intent's FCM
 * token, device id and coordinates as query parameters. JavaScript and DOM storage are enabled,
 * and the page's resource requests are granted as asked. Files the page offers go to
 * DownloadService with their URL and a guessed file name. A connectivity receiver is registered in
 * onCreate and unregistered in onDestroy, so those two calls must stay paired. Back steps through
 * the WebView's history before leaving the activity.
 */
package com.melvato.ae;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the web app with the device data that MainActivity gathered, and hands the files that the
 * page offers to DownloadService.
 */
public class WebViewActivity extends AppCompatActivity {

    /**
     * Set once in onCreate; onBackPressed reads it, so it is non-null only after creation.
     */
    private WebView webView;
    /**
     * Built with the activity so that the same instance is registered in onCreate and unregistered
     * in onDestroy.
     */
    private final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Links open inside the app.
        webView.setWebViewClient(new WebViewClient());
        // The page's camera and microphone requests; MainActivity asks for the matching permissions.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Grants exactly the resources the page listed, with no filtering of its own.
                request.grant(request.getResources());
            }
        });
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            Intent dl = new Intent(this, DownloadService.class);
            dl.putExtra("url", url);
            // Combines the URL, the Content-Disposition header and the MIME type; for example,
            // .../files/song.mp3 with a null disposition and audio/mpeg gives song.mp3.
            dl.putExtra("fileName", URLUtil.guessFileName(url, contentDisposition, mimeType));
            startService(dl);
        });

        // Delivers CONNECTIVITY_ACTION broadcasts to the receiver while the activity lives.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        Intent intent = getIntent();
        // appendQueryParameter percent-encodes each value, so a uuid such as "id 1" reads back
        // unchanged. Missing lat or lon extras default to 0.0 and are sent as "0.0".
        webView.loadUrl(Uri.parse(getString(R.string.web_url)).buildUpon()
                .appendQueryParameter("tokenfcm", intent.getStringExtra("tokenfcm"))
                .appendQueryParameter("uuid", intent.getStringExtra("uuid"))
                .appendQueryParameter("lat", String.valueOf(intent.getDoubleExtra("lat", 0.0)))
                .appendQueryParameter("lon", String.valueOf(intent.getDoubleExtra("lon", 0.0)))
                .build().toString());
    }

    @Override
    public void onBackPressed() {
        // Only when the WebView has an earlier entry; otherwise the default back handling closes
        // the activity.
        if (webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Must match the registration in onCreate; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(connectivityReceiver);
        super.onDestroy();
    }
}
