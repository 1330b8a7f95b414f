package com.melrorel.vpn;

import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A test that runs the app in the start's host. */
@RunWith(RobolectricTestRunner.class)
public abstract class Hosted {
    protected Host host;

    @Before
    public void openHost() throws Exception {
        host = new Host();
    }

    @After
    public void closeHost() {
        host.close();
    }

    /** A start after the terms were accepted: the launcher goes on to MainActivity. */
    protected Host startMain() {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("tos_accepted", true).commit();
        return host.start();
    }

    /** Closes the app and opens a new host, as for a new start. */
    protected void restart() throws Exception {
        host.close();
        host = new Host();
    }

    protected void assertShows(String... texts) {
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of(texts)));
    }
}
