/*
 * Stand-in for the OpenVPN client library (not served by any registry): where the config that a
 * tunnel is started with is written.
 */
package de.blinkt.openvpn.core;

import android.content.Context;

public class VPNLaunchHelper {
    public static String getConfigFilePath(Context context) {
        return context.getCacheDir().getAbsolutePath() + "/android.conf";
    }
}
