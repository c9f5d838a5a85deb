/*
 * Looks up the system connectivity service from any context and casts it to the manager type.
 */
package com.pelrotor.android.network;

import android.content.Context;
import android.net.ConnectivityManager;

public final class ConnectivityUtils {

    public static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
