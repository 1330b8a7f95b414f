/*
 * Stand-in for the OpenVPN client library (not served by any registry): its VPN service. Bound
 * with START_SERVICE it hands out the binder that stops the tunnel; the tunnel also ends with the
 * service. No device tunnel is made.
 */
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class OpenVPNService extends Service {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";

    private final IOpenVPNServiceInternal.Stub binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            stopTunnel();
            return true;
        }
    };

    /** Takes the tunnel down, if it is up, and tells the listeners. */
    public static void stopTunnel() {
        if (VpnStatus.isVPNActive()) {
            VpnStatus.updateStateString("NOPROCESS", "Tunnel stopped", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return START_SERVICE.equals(intent.getAction()) ? binder : null;
    }

    @Override
    public void onDestroy() {
        stopTunnel();
        super.onDestroy();
    }
}
