/*
 * Checks the terms flow from the launcher. A first start shows the terms to accept, then the terms
 * page, then the main screen, and stores the acceptance. A start with the acceptance already
 * stored opens the main screen at once. Each policy item in the drawer opens its packaged page and
 * closes back to the main screen.
 */
package com.melrorel.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.melrorel.vpn.activities.MainActivity;
import com.melrorel.vpn.activities.TosAcceptActivity;
import com.melrorel.vpn.activities.TosActivity;

import org.junit.Test;

import java.util.List;

public class TermsTest extends Hosted {
    @Test
    public void firstStartShowsTheTermsAndTwoClosesReachTheMainScreen() {
        // host.start is called without startMain, so tos_accepted is not yet set and the terms
        // come first.
        host.start();
        assertEquals(TosAcceptActivity.class, host.frontActivity().getClass());
        assertTrue(host.texts().get(0).startsWith("Terms of use"));

        host.tap("close_button");
        assertEquals(TosActivity.class, host.frontActivity().getClass());
        assertShows("[page] file:///android_asset/tos_pp_cp_aup.html");

        host.tap("close_button");
        assertEquals(MainActivity.class, host.frontActivity().getClass());
        // Only after both closes is tos_accepted stored as true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("tos_accepted", false));
    }

    @Test
    public void aLaterStartOpensTheMainScreenAtOnce() {
        startMain();
        assertEquals(MainActivity.class, host.frontActivity().getClass());
        assertShows("Manage subscription");
    }

    @Test
    public void eachDrawerPolicyItemOpensItsPageAndCloseReturns() throws Exception {
        startMain();
        String[][] pages = {
                {"menu_tos", "Terms of Service", "terms_of_service.html"},
                {"menu_privacy", "Privacy Policy", "privacy_policy.html"},
                {"menu_cookies", "Cookie Policy", "cookie_policy.html"},
                {"menu_use", "Acceptable Use Policy", "acceptable_use_policy.html"}};
        for (String[] page : pages) {
            host.tap(page[0]);
            assertEquals(List.of(page[1], "Last updated on 22 April 2021", "Close", "[page] file:///android_asset/" + page[2]),
                    host.texts());
            // Opening the asset checks that the page the web view names is packaged; a missing one
            // throws.
            host.app.getAssets().open(page[2]).close();

            // Close finishes the page activity, and Host drops it, leaving the main screen in
            // front for the next item.
            host.tap("close_button");
            assertEquals(MainActivity.class, host.frontActivity().getClass());
        }
    }
}
