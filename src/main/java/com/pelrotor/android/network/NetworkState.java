/*
 * Takes a snapshot of the active network once in the constructor, and its values never change
 * afterwards. Without the ACCESS_NETWORK_STATE permission the network info is null, so the state
 * reads as disconnected with an empty subtype.
 */
package com.pelrotor.android.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkState {
    private final Context context;
    private final NetworkInfo networkInfo;
    private final boolean connected;
    private final boolean wifi;
    private final boolean mobile;
    private final String networkSubtype;

    public NetworkState(Context context) {
        this.context = context;
        NetworkInfo activeNetworkInfo;
        if(PermissionUtils.hasPermission(this.context, "android.permission.ACCESS_NETWORK_STATE")) {
            ConnectivityManager connectivityManager = ConnectivityUtils.getConnectivityManager(this.context);
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        } else {
            activeNetworkInfo = null;
        }

        this.networkInfo = activeNetworkInfo;
        NetworkInfo info = this.networkInfo;
        boolean isConnected;
        if(info != null) {
            // Only a fully connected network counts; one that is still connecting gives false.
            isConnected = info.isConnected();
        } else {
            isConnected = false;
        }

        this.connected = isConnected;
        info = this.networkInfo;
        boolean matches;
        // Wi-Fi counts only while connected.
        if(info != null && this.connected && info.getType() == ConnectivityManager.TYPE_WIFI) {
            matches = true;
        } else {
            matches = false;
        }

        this.wifi = matches;
        info = this.networkInfo;
        // A network has one type, so wifi and mobile are never both true.
        if(info != null && this.connected && info.getType() == ConnectivityManager.TYPE_MOBILE) {
            matches = true;
        } else {
            matches = false;
        }

        this.mobile = matches;
        String subtype;
        // Mobile uses the subtype name that NetworkInfo reports and Wi-Fi uses the type name;
        // anything else, or a null name, gives an empty string.
        if(this.mobile) {
            info = this.networkInfo;
            if(info == null || (subtype = info.getSubtypeName()) == null) {
                subtype = "";
            }
        } else if(this.wifi) {
            info = this.networkInfo;
            if(info == null || (subtype = info.getTypeName()) == null) {
                subtype = "";
            }
        } else {
            subtype = "";
        }

        this.networkSubtype = subtype;
    }

    /**
     * Never null; empty when disconnected, when the network is neither Wi-Fi nor mobile, or when
     * the permission is missing.
     */
    public final String getNetworkSubtype() {
        return this.networkSubtype;
    }
}
