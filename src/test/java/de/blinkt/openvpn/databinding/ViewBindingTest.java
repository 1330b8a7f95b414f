/*
 * Runs under Robolectric and inflates each generated view binding of the app's layouts. It checks
 * that the binding's fields hold views with the expected ids, so an id that a layout no longer
 * has, or has under another name, fails this test rather than the app at run time.
 */
package de.blinkt.openvpn.databinding;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.ContextThemeWrapper;

import de.blinkt.openvpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewBindingTest {
    @Test
    public void eachBindingInflatesAndBindsItsLayout() {
        // Every binding below inflates through this one themed inflater with no parent, so each
        // layout is checked on its own.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                R.style.Theme_MaterialComponents_NoActionBar));
        ActivityMainBinding main = ActivityMainBinding.inflate(inflater);
        assertEquals(R.id.drawer_layout, main.drawerLayout.getId());
        assertEquals(R.id.btConnect, main.btConnect.getId());
        assertEquals(R.id.lvSubscriptions, DialogSubscriptionsBinding.inflate(inflater).lvSubscriptions.getId());
        assertEquals(R.id.ivCheck, DialogSubscriptionsItemBinding.inflate(inflater).ivCheck.getId());
        assertEquals(R.id.username, ImportRemoteConfigBinding.inflate(inflater).username.getId());
        // This binding only has to inflate without throwing; no id is checked for it.
        LaunchvpnBinding.inflate(inflater);
        assertEquals(R.id.header_line, TermsOfServiceBinding.inflate(inflater).headerLine.getId());
        assertEquals(R.id.tvTosText1, TosAcceptBinding.inflate(inflater).tvTosText1.getId());
        assertEquals(R.id.webView, TosPpCpAupBinding.inflate(inflater).webView.getId());
        assertEquals(R.id.url_textview, WebviewInternalBinding.inflate(inflater).urlTextview.getId());
    }
}
