/*
 * Stand-in for the OpenVPN client library (not served by any registry): the screen that starts a
 * profile, found by the UUID in EXTRA_KEY. It writes the profile's config where VPNLaunchHelper
 * says, brings the stand-in tunnel up, and closes. No device tunnel is made.
 */
package de.blinkt.openvpn;

import android.app.Activity;
import android.os.Bundle;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.FileWriter;
import java.io.IOException;

public class LaunchVPN extends Activity {
    public static final String EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VpnProfile profile = ProfileManager.getInstance(this).get(getIntent().getStringExtra(EXTRA_KEY));
        if (profile == null) {
            VpnStatus.updateStateString("NOPROFILE", "No profile with this UUID", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        } else {
            try (FileWriter writer = new FileWriter(VPNLaunchHelper.getConfigFilePath(this))) {
                writer.write(profile.getConfigFile());
                VpnStatus.updateStateString("CONNECTED", "Connected to " + profile.mServer, 0, ConnectionStatus.LEVEL_CONNECTED);
            } catch (IOException e) {
                VpnStatus.updateStateString("NOPROCESS", e.getMessage(), 0, ConnectionStatus.LEVEL_NOTCONNECTED);
            }
        }
        finish();
    }
}
