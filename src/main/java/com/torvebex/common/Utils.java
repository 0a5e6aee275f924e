package com.torvebex.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Sample, network and permission helpers.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * The 16-bit little-endian sample made of lo and hi.
     */
    public static short getShort(byte lo, byte hi) {
        // lo is masked because a byte sign-extends; hi needs no mask since its sign lands in bit
        // 15. E.g. lo 0xFF, hi 0x01 gives 511; lo 0x00, hi 0xFF gives -256.
        return (short) ((lo & 0xFF) | (hi << 8));
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service counts as offline.
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when every permission is granted (or there is no context to ask).
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        // A null context or permissions array returns true without any check.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
}
