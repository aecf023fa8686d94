package com.melvato.ae;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/**
 * Starts the app under Robolectric, online, as the home screen does, refuses the permission prompt,
 * then opens the activity that MainActivity asks for, as the system would. Run with:
 * mvn -B test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    /** Starts the activity that the intent names, with that intent. */
    private static Activity start(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    @Test
    public void launch() throws Exception {
        Online.set(true);
        Intent home = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity main = start(home);
        shadowOf(Looper.getMainLooper()).idle();
        // The user answers the permission prompt, here by refusing it all.
        ShadowActivity.PermissionsRequest prompt = shadowOf(main).getLastRequestedPermission();
        int[] refused = new int[prompt.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        main.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, refused);

        Intent next = shadowOf(main).getNextStartedActivity();
        Activity opened = start(next);
        System.out.println("Opened: " + opened.getClass().getName());
        View content = ((ViewGroup) opened.findViewById(android.R.id.content)).getChildAt(0);
        if (content instanceof WebView) System.out.println("Loads: " + shadowOf((WebView) content).getLastLoadedUrl());
    }
}
