/*
 * Stand-in for the OpenVPN client library (not served by any registry): a profile made from a
 * parsed .ovpn config.
 */
package de.blinkt.openvpn;

import android.content.Context;

import java.io.Serializable;
import java.util.UUID;

public class VpnProfile implements Serializable {
    public String mName;
    public String mCustomConfigOptions = "";
    public String mProfileCreator;
    /** The server that the config's first remote directive names, or null. */
    final String mServer;
    private final String mConfig;
    private final UUID mUuid = UUID.randomUUID();

    public VpnProfile(String config, String server) {
        mConfig = config;
        mServer = server;
    }

    public UUID getUUID() {
        return mUuid;
    }

    public int checkProfile(Context context) {
        return mServer == null ? R.string.no_remote_defined : R.string.no_error_found;
    }

    /** The config text that the tunnel is started with: the parsed directives, then the custom options. */
    public String getConfigFile() {
        return mConfig + mCustomConfigOptions + "\n";
    }
}
