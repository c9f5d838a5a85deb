/*
 * Tells whether a permission is granted by checking it against the current process and user ids
 * and comparing the result with the granted code.
 */
package com.pelrotor.android.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public final class PermissionUtils {

    /**
     * Whether this app's own process holds the permission.
     */
    public static boolean hasPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
