/*
 * Startup screen that checks for an internet connection, then collects the device's Android ID, a
 * last-known location and a Firebase messaging token and passes them as extras to WebViewActivity.
 * With no connection it shows only a dialog that leads to settings or closes the activity. Opening
 * WebViewActivity waits on the `pending` counter. The token callback always decrements it, and the
 * permission-result callback decrements it only when a prompt was shown, so whichever answer
 * arrives last launches the next screen. Location starts at 0.0, 0.0 and stays there if permission
 * is missing or no fix is cached.
 */
package com.melvato.ae;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private Button btnOpen;
    private String myTokenFCM;
    private String deviceId;
    /**
     * Both coordinates stay 0.0 unless getLocation finds a cached fix, and openWebView sends them
     * as they are.
     */
    private double lat = 0.0;
    private double lon = 0.0;
    /**
     * Answers awaited before WebViewActivity opens: the token, and the permission prompt when one
     * is shown.
     */
    private int pending = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // VÉRIFICATION RÉSEAU AU DÉMARRAGE
        if (!isOnline()) {
            showNoNetDialog();
            // Returning here skips the token and permission steps, so pending never reaches zero
            // and this instance never opens WebViewActivity.
            return;
        }

        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // The permission request is asynchronous, so getLocation below still sees the earlier
        // permission state; a grant reads the location again before WebViewActivity opens.
        requestPerms();
        getLocation();
        getFcmToken();
    }

    // Redirection directe vers WebView
    private void openWebView() {
        Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
        // Holds null if the token task failed; the extra is still added.
        intent.putExtra("tokenfcm", myTokenFCM);
        intent.putExtra("uuid", deviceId);
        intent.putExtra("lon", lon);
        intent.putExtra("lat", lat);
        startActivity(intent);
    }

    private void requestPerms() {
        List<String> neededPermissions = new ArrayList<>();

        // Location is checked first, so when it is missing it sits at index 0 of the request and
        // of the returned grantResults.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
            neededPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED)
            neededPermissions.add(Manifest.permission.CAMERA);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED)
            neededPermissions.add(Manifest.permission.RECORD_AUDIO);

        // The POST_NOTIFICATIONS runtime permission exists only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED)
                neededPermissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        if (!neededPermissions.isEmpty()) {
            // For example, with only the camera missing, pending goes from 1 to 2; the token
            // answer and the permission answer each take one away, in either order, and the second
            // one opens WebViewActivity.
            pending++;
            ActivityCompat.requestPermissions(this, neededPermissions.toArray(new String[0]), 100);
        }
    }

    private void getLocation() {
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (lm != null && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // getLastKnownLocation returns a cached fix without waiting; GPS is tried first, then
            // network, and if neither has one, lat and lon keep their earlier values.
            Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (loc == null) loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (loc != null) {
                lat = loc.getLatitude();
                lon = loc.getLongitude();
            }
        }
    }

    private void getFcmToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    // A failed task still counts as an answer, so the next screen opens without a
                    // token.
                    if (task.isSuccessful()) myTokenFCM = task.getResult();
                    if (--pending == 0) openWebView();
                });
    }

    // MÉTHODE POUR VÉRIFIER RÉSEAU
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            Network net = cm.getActiveNetwork();
            if (net != null) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(net);
                // Requires an active network that reports internet capability; a network without
                // it counts as offline.
                return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            }
        }
        return false;
    }

    // POP-UP SI PAS D'INTERNET
    private void showNoNetDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Internet Requis")
                .setMessage("Activez votre connexion internet.")
                .setPositiveButton("Paramètres", (d, w) -> {
                    startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                    finish();
                })
                .setNegativeButton("Quitter", (d, w) -> finish())
                .setCancelable(false)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults[0] is location only when location was requested; otherwise getLocation
        // checks the permission itself, so the extra call changes nothing. An empty result skips
        // the read but still counts as an answer below.
        if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            getLocation();
        if (requestCode == 100 && --pending == 0) openWebView();
    }

    // VÉRIFICATION QUAND ON REVIENT SUR L'APP
    @Override
    protected void onResume() {
        super.onResume();
        if (isOnline() && btnOpen != null) btnOpen.setEnabled(true);
    }
}
