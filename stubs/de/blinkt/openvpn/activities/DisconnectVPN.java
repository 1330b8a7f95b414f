/*
 * Stand-in for the OpenVPN client library (not served by any registry): the screen that takes the
 * tunnel down, then closes.
 */
package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.os.Bundle;

import de.blinkt.openvpn.core.OpenVPNService;

public class DisconnectVPN extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OpenVPNService.stopTunnel();
        finish();
    }
}
