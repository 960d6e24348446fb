/*
 * Reports whether the device has a connected active network without needing a Context from the
 * caller. It reaches the process's Application through reflection and asks that Application's
 * ConnectivityManager.
 */
package com.fensavan.iphoneringtone.iringtonex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ConnectionChecker {
    /** The device's network state, read through the process's application context. */
    static boolean isConnected() {
        Context context;
        try {
            context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            // If the reflective lookup fails in any way, the device is treated as not connected.
            return false;
        }
        ConnectivityManager manager = context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A null context, manager or active network each give false.
        return info != null && info.isConnected();
    }
}
