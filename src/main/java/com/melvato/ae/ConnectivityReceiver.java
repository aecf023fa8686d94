/*
 * Shows a short toast saying whether the device is connected each time a connectivity-change
 * broadcast arrives; broadcasts with any other action are ignored.
 */
package com.melvato.ae;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class ConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing connectivity service and no active network are both treated as
            // disconnected, so the toast reads "Connexion perdue".
            NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
            boolean isConnected = info != null && info.isConnected();

            String msg = isConnected ? "Connexion rétablie" : "Connexion perdue";

            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }
}
