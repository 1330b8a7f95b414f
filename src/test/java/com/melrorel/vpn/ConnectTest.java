/*
 * Drives the app from its launcher through Host and checks the VPN lifecycle from the main screen.
 * A first connect has the backend serve a config for the registered user and launches it. A second
 * connect disconnects. A third, after the config file is deleted, connects again with the same VPN
 * profile. The other tests cover the connect errors, the support mail intent, and the hidden
 * config and login drawer items.
 */
package com.melrorel.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import backend.BackendServer;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.TestStore;
import com.goebl.david.Webb;
import com.melrorel.vpn.model.Profile;
import com.melrorel.vpn.services.BackendStatusService;
import com.melrorel.vpn.utils.PasswordHelper;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/** Connect, disconnect, email support and the hidden drawer items, from the launcher. */
public class ConnectTest extends Hosted {
    /**
     * The purchase that startSubscribed put in the store; the support mail test matches its token
     * and order id in the mail body.
     */
    private Purchase purchase;

    /**
     * The purchase is held in the store before launch, so the app registers it at start. The
     * returned Profile is the one the state machine holds, and callers may change it.
     */
    private Profile startSubscribed() {
        purchase = TestStore.purchase("sub_1t");
        startMain();
        return BackendServiceFSM.getProfile();
    }

    /**
     * Comparing this profile's UUID across connects tells whether the app reused the stored VPN
     * profile.
     */
    private VpnProfile usip() {
        return ProfileManager.getInstance(host.app).getProfileByName(BackendStatusService.USIP_VPNPROFILE_NAME);
    }

    private String launchedConfig() throws Exception {
        return Files.readString(Path.of(VPNLaunchHelper.getConfigFilePath(host.app)));
    }

    @Test
    public void connectDownloadsAndLaunchesTheConfigAConnectDisconnectsAndAThirdSkipsTheDownload() throws Exception {
        Profile user = startSubscribed();
        host.tap("btConnect");
        assertShows("Connected");
        assertTrue(VpnStatus.isVPNActive());
        VpnProfile profile = usip();
        // The backend serves the config only for the user's name and password, and puts them in it.
        assertTrue(launchedConfig(), launchedConfig().contains("<auth-user-pass>\n" + user.name + "\n"
                + PasswordHelper.createPassword(user.name) + "\n</auth-user-pass>\n# User: " + user.name + "\n"));
        // The credentials went with the download alone: the client keeps none for later calls.
        Field webb = EndPointProcessor.class.getDeclaredField("webb");
        // Reflection reaches the HTTP client's default headers, which neither class exposes; an
        // Authorization entry there would go with every later request.
        Field headers = Webb.class.getDeclaredField("defaultHeaders");
        webb.setAccessible(true);
        headers.setAccessible(true);
        assertFalse(((Map<?, ?>) headers.get(webb.get(EndPointProcessor.getInstance()))).containsKey("Authorization"));

        // A second tap on the same button disconnects.
        host.tap("btConnect");
        assertShows("Ready to connect");
        assertFalse(VpnStatus.isVPNActive());

        // Deleting the launched config makes the later contains check read a file written by the
        // third connect.
        Files.delete(Path.of(VPNLaunchHelper.getConfigFilePath(host.app)));
        host.tap("btConnect");
        assertShows("Connected");
        assertEquals(profile.getUUID(), usip().getUUID());
        assertTrue(launchedConfig().contains("remote us.vpn.backend.example 1194"));
    }

    @Test
    public void connectErrors() throws Exception {
        // With no purchase, connect opens the subscriptions dialog instead.
        startMain().tap("btConnect");
        assertShows("Monthly", "Semi-annual", "Annual", "Google Play");

        // Each restart closes the app and opens a new Host, which empties the store again.
        restart();
        // MainScreenTest pairs state 13 with the Expired notice; connect then only toasts and
        // leaves the state machine in REGISTERED.
        BackendServer.setState(TestStore.purchase("sub_1t").getPurchaseToken(), 13);
        startMain().tap("btConnect");
        assertEquals("Subscription expired!", ShadowToast.getTextOfLatestToast());
        assertEquals(BackendServiceFSM.BackendStateType.REGISTERED, BackendServiceFSM.getInstance().getBackendState());

        restart();
        // Another name than the registered one: the backend refuses the download, three times.
        startSubscribed().name = "someone-else";
        host.tap("btConnect");
        // The toast carries the HTTP status of the refusal, and the screen returns to ready with
        // no VPN active.
        assertEquals("Request failed: 401 Unauthorized", ShadowToast.getTextOfLatestToast());
        assertShows("Ready to connect");
        assertFalse(VpnStatus.isVPNActive());
    }

    @Test
    public void emailSupportComposesAMailWithThePurchaseAndUser() {
        Profile user = startSubscribed();
        // With no email app, a notice, and the app goes on.
        shadowOf(host.app).checkActivities(true);
        host.tap("menu_email");
        assertEquals("No email application found", ShadowToast.getTextOfLatestToast());
        assertTrue(host.outside.isEmpty());

        // With the check off, the mail intent counts as started, and Host files it under outside
        // because it names no component.
        shadowOf(host.app).checkActivities(false);
        host.tap("menu_email");
        Intent mail = host.outside.get(0);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals(List.of("support@helpdesk.example"), List.of(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("US IP Address client issue", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Purchase: " + purchase.getPurchaseToken()
                + "\nOrder: " + purchase.getOrderId() + "\nUser: " + user.name + "\nStatus: SUBSCRIPTION_PURCHASED\n"));
    }

    @Test
    public void theHiddenConfigPageAndLoginDialog() throws Exception {
        Profile user = startSubscribed();
        // Connecting first writes the config file that the config page then shows by its file URL.
        host.tap("btConnect").tap("menu_config");
        assertShows("Config OVPN", "[page] file://" + VPNLaunchHelper.getConfigFilePath(host.app));
        assertTrue(launchedConfig().contains("client\ndev tun\nproto udp\n"));

        // The login dialog quotes the user name and the password that PasswordHelper derives from
        // it.
        host.tap("close_button").tap("menu_password");
        assertShows("VPN login", "Login: \"" + user.name + "\"\nPassword: \"" + PasswordHelper.createPassword(user.name) + "\"\n");
    }
}
