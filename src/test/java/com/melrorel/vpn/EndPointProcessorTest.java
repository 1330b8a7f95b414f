/*
 * Calls the backend endpoints directly through EndPointProcessor's endpoint handler against the
 * local BackendServer. The app's event handler is replaced by one that queues each type and params
 * pair. Each test issues a call, then waits for the next queued event and asserts its type. The
 * cases cover known and unknown tokens, an immediate server error, a download with no VPN host,
 * and two overlapping downloads.
 */
package com.melrorel.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import backend.BackendServer;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.TestStore;
import com.melrorel.vpn.BackendServiceFSM.EndPointType;
import com.melrorel.vpn.BackendServiceFSM.EventParams;
import com.melrorel.vpn.BackendServiceFSM.EventType;
import com.melrorel.vpn.model.Profile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The backend calls, through EndPointProcessor's handler as BackendStatusService wires it, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EndPointProcessorTest {
    /**
     * Filled from worker threads and drained by the test thread, hence a blocking thread-safe
     * queue; each entry holds the EventType and then the EventParams.
     */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private final EndPointProcessor processor = EndPointProcessor.getInstance();

    @Before
    public void startBackend() throws Exception {
        // Emptying the store before each test keeps one test's purchases out of the next.
        BackendServer.start();
        TestStore.reset();
        processor.setBackendEventHandler((type, params) -> events.add(new Object[] {type, params}));
    }

    /** The next event, within a time shorter than the 5-second retry delay. */
    private EventParams next(EventType expected) throws InterruptedException {
        // A timeout gives null, which fails the type check before event[1] is read.
        Object[] event = events.poll(4, TimeUnit.SECONDS);
        assertEquals(expected, event == null ? null : event[0]);
        return (EventParams) event[1];
    }

    /**
     * The result arrives later, as an event posted from the worker.
     */
    private void register(String token) {
        processor.getEndPointHandler().handleEndPoint(EndPointType.REGISTER_TOKEN, new EventParams().createRegisterTokenParams(token));
    }

    @Test
    public void registrationGivesTheProfileOfAHeldTokenAndNoTokenForAnUnknownOne() throws Exception {
        Purchase purchase = TestStore.purchase("sub_6t");
        register(purchase.getPurchaseToken());
        EventParams params = next(EventType.CALL_REGISTER_TOKEN_SUCCESS);
        assertEquals(purchase.getPurchaseToken(), params.purchaseToken);
        Profile profile = params.profile;
        assertEquals("sub_6t", profile.sku);
        assertEquals(Profile.NotificationType.SUBSCRIPTION_PURCHASED, profile.state);
        // valid_until is in seconds, hence the current milliseconds divided by 1000.
        assertTrue(profile.valid_until > System.currentTimeMillis() / 1000);

        // An unknown token still yields a success event, but with no token and no profile.
        register("a-token-that-the-store-does-not-hold");
        params = next(EventType.CALL_REGISTER_TOKEN_SUCCESS);
        assertNull(params.purchaseToken);
        assertNull(params.profile);
    }

    @Test
    public void aServerErrorFailsAtOnceWithoutRetries() throws Exception {
        // An empty token draws a backend error, whose failure event must arrive within the
        // 4-second wait.
        register("");
        assertEquals("server error: No purchase token", next(EventType.CALL_REGISTER_TOKEN_FAILED).error);
    }

    /**
     * Reads a private field of the processor, setting it first when a value follows the name.
     */
    private Object field(String name, Object... value) throws Exception {
        Field field = EndPointProcessor.class.getDeclaredField(name);
        field.setAccessible(true);
        if (value.length > 0) field.set(processor, value[0]);
        return field.get(processor);
    }

    private void download(String user) {
        processor.getEndPointHandler().handleEndPoint(EndPointType.GET_CONFIG_OVPN, new EventParams().createGetConfigParams(user));
    }

    @Test
    public void aConfigDownloadBeforeAnyVpnHostFailsAtOnce() throws Exception {
        // The cast passes null as the single vararg value rather than a null array, so the field
        // is set to null.
        field("mVpnHost", (Object) null);
        download("user");
        assertEquals("mVpnHost == null", next(EventType.CALL_GET_OVPN_CONFIG_FAILED).error);
    }

    @Test
    public void aNewerCallStaysInterruptibleAfterTheOlderOneEnds() throws Exception {
        // A host is set so the download reaches the backend; with none it fails at once and leaves
        // no worker to wait on.
        field("mVpnHost", "https://app.backend.example:8443");
        // An unknown user: each download is refused, and its worker waits 5 s to retry.
        download("nobody");
        // mThread names the worker of the latest call, so reading it after each download captures
        // the older thread, then the newer one.
        Thread older = (Thread) field("mThread");
        download("nobody");
        Thread newer = (Thread) field("mThread");
        // The older worker must end within 4 s, under its 5-second retry wait, so the second call
        // has to stop it. interruptCall must then still reach the newer worker.
        older.join(4000);
        assertFalse(older.isAlive());
        processor.getEndPointHandler().interruptCall();
        newer.join(4000);
        assertFalse(newer.isAlive());
    }
}
