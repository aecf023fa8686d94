/*
 * Tests MainActivity under Robolectric. An online launch with every permission granted passes
 * ANDROID_ID, the FCM token and the GPS fix to WebViewActivity. Missing permissions are requested
 * with code 100 in a fixed order, and a later location grant reads the network fix when GPS has
 * none. An offline launch shows only the "Internet Requis" dialog, whose buttons either finish the
 * activity or open wireless settings. setUp switches the network online before every test, so a
 * test must turn it offline itself.
 */
package com.melvato.ae;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The order matters: assertArrayEquals checks the requested permissions in exactly this order.
     */
    private static final String[] ALL = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS};

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Online.set(true);
    }

    /**
     * Sets the shadow LocationManager's last known fix for one provider, so tests choose which
     * providers have a fix.
     */
    private void lastKnown(String provider, double lat, double lon) {
        Location loc = new Location(provider);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(provider, loc);
    }

    @Test
    public void launchOnlineOpensWebViewWithDeviceData() {
        shadowOf(app).grantPermissions(ALL);
        // Read back as the uuid extra.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        lastKnown(LocationManager.GPS_PROVIDER, 4.32, 15.31);
        // The network fix 1.0, 2.0 differs from the GPS one, so expecting 4.32 and 15.31 shows
        // that GPS wins when both exist.
        lastKnown(LocationManager.NETWORK_PROVIDER, 1.0, 2.0);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the token task's completion and the start of the next activity run on the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();

        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("a1b2c3", next.getStringExtra("uuid"));
        // The token singleton returns the same value for each call in one process, so it can be
        // compared here.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), next.getStringExtra("tokenfcm"));
        // Delta 0 demands the exact double; the default -1 would expose a missing extra.
        assertEquals(4.32, next.getDoubleExtra("lat", -1), 0);
        assertEquals(15.31, next.getDoubleExtra("lon", -1), 0);
    }

    @Test
    public void missingPermissionsAreRequestedAndAGrantReadsTheLocation() {
        // Only create(), so the permission request made during creation can be checked before the
        // user answers.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertArrayEquals(ALL, request.requestedPermissions);
        // The token is known before the user answers; the prompt stays the latest screen started.
        shadowOf(Looper.getMainLooper()).idle();
        // The latest started intent is still the permission prompt, meaning WebViewActivity has
        // not been opened yet.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(controller.get()).getNextStartedActivity().getAction());

        // Granted now, with no GPS fix: the network's is read.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        lastKnown(LocationManager.NETWORK_PROVIDER, 4.32, 15.31);
        // The result array follows the order of ALL: only fine location is granted.
        controller.get().onRequestPermissionsResult(100, ALL, new int[] {PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        // lon 15.31 comes from the network fix, showing the fallback when GPS has none.
        assertEquals(15.31, shadowOf(controller.get()).getNextStartedActivity().getDoubleExtra("lon", -1), 0);
    }

    private AlertDialog launchOffline(ActivityController<MainActivity> controller) {
        // setup() runs create, start and resume, during which the offline dialog appears.
        controller.setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Internet Requis", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText());
        return dialog;
    }

    @Test
    public void launchOfflineShowsTheDialogOnly() {
        Online.set(false);
        ActivityController<MainActivity> quit = Robolectric.buildActivity(MainActivity.class);
        // The negative button quits.
        launchOffline(quit).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(quit.get().isFinishing());
        // Offline, neither WebViewActivity nor the permission prompt is started.
        assertNull(shadowOf(quit.get()).getNextStartedActivity());
        assertNull(shadowOf(quit.get()).getLastRequestedPermission());

        ActivityController<MainActivity> settings = Robolectric.buildActivity(MainActivity.class);
        // The positive button opens wireless settings and finishes the activity.
        launchOffline(settings).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.get().isFinishing());
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(settings.get()).getNextStartedActivity().getAction());
    }
}
