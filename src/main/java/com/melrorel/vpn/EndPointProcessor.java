/*
 * Runs backend HTTP calls for a state machine on background worker threads and reports each
 * outcome back to it as an event. The state machine gets the handler from getEndPointHandler, and
 * each handleEndPoint call interrupts any running worker and starts a new one that tries the
 * request up to three times. A successful token registration stores the VPN host the server
 * returns, and a later config request needs that host, so registration must succeed first. Results
 * go to the BackendEventHandler and the downloaded profile to the VpnApiHandler; both are used
 * without null checks, so they must be set before the first call. The current worker is held in
 * mThread, guarded by this instance's monitor.
 */
package com.melrorel.vpn;

import android.util.Base64;
import android.util.Log;

import com.goebl.david.Request;
import com.goebl.david.Webb;
import com.google.gson.Gson;
import com.melrorel.vpn.model.BackendResult;
import com.melrorel.vpn.utils.PasswordHelper;

import java.io.InputStream;

public class EndPointProcessor {
    private static final String TAG = "EndPointProcessor";
    private static final EndPointProcessor instance = new EndPointProcessor();
    private Webb webb;
    private Gson gson;
    private boolean debug = false;
    /**
     * The worker now running, or null once it ends or is interrupted through interruptCall; it is
     * read and written only while holding the lock on this instance.
     */
    private Thread mThread;
    private BackendServiceFSM.EndPointHandler mEndPointHandler;
    /**
     * Host from the last registration reply that carried one; it stays null until then, and
     * GET_CONFIG_OVPN fails at once without it.
     */
    private String mVpnHost;
    private BackendServiceFSM.VpnApiHandler mVpnApiHandler;
    private BackendServiceFSM.BackendEventHandler mBackendEventHandler;

    private EndPointProcessor() {
        mEndPointHandler = new BackendServiceFSM.EndPointHandler() {
            @Override
            public void handleEndPoint(BackendServiceFSM.EndPointType type, BackendServiceFSM.EventParams params) {
                callBackendAPI(type, params);
            }

            @Override
            public void interruptCall() {
                synchronized (EndPointProcessor.this) {
                    if (mThread != null && !mThread.isInterrupted()) {
                        Log.i(TAG, "interrupting mThread: " + mThread.toString());
                        mThread.interrupt();
                        // Cleared here, so a second interruptCall does nothing until a new worker
                        // is recorded.
                        mThread = null;
                    }
                }
            }
        };
    }

    /**
     * Builds Gson and Webb on first use only, while webb is still null; the class lock keeps two
     * callers from both running init.
     */
    public static synchronized EndPointProcessor getInstance() {
        if (instance.webb == null) {
            instance.init();
        }
        return instance;
    }

    public BackendServiceFSM.EndPointHandler getEndPointHandler() {
        return mEndPointHandler;
    }

    public void setVpnApiHandler(BackendServiceFSM.VpnApiHandler apiHandler) {
        mVpnApiHandler = apiHandler;
    }

    public void setBackendEventHandler(BackendServiceFSM.BackendEventHandler backendEventHandler) {
        mBackendEventHandler = backendEventHandler;
    }

    public void init() {
        gson = new Gson();
        webb = Webb.create();
        // Each request asks the server to close the connection after the response instead of
        // keeping it open.
        webb.setDefaultHeader("Connection", "close");
    }

    private void callBackendAPI(BackendServiceFSM.EndPointType type, BackendServiceFSM.EventParams params) {
        synchronized (EndPointProcessor.this) {
            // The old worker is only interrupted here, not cleared; mThread is replaced below with
            // the new worker before that worker starts.
            if (mThread != null && !mThread.isInterrupted()) {
                Log.e(TAG, "interrupting mThread inside callBackendAPI: " + mThread.toString());
                mThread.interrupt();
            }
        }

        Thread thread = new Thread(() -> {
            String error = null;
            try {
                // up to 3 attempts, 5 seconds apart; a server error or an interrupt ends the retries
                for (int retry = 0; retry < 3; retry++) {
                    try {
                        if (debug) {
                            Thread.sleep(1000);
                        }
                        // A type matched by neither case leaves the switch without an error, so
                        // all three attempts pass and failure is reported with a null error.
                        switch (type) {
                            case REGISTER_TOKEN: {
                                String url = "https://app.backend.example:8443/backend-0.3-ver2/" + type.uri;
                                Log.d(TAG, "server call: " + url);
                                Log.d(TAG, "params: " + gson.toJson(params));
                                Request req = webb.post(url);
                                req.param("pt", params.purchaseToken);
                                // ensureSuccess throws on a non-success status; that lands in the
                                // generic catch and counts as one failed attempt.
                                String jsonResponse = req.ensureSuccess().asString().getBody();
                                Log.d(TAG, "received JSON: " + jsonResponse);
                                BackendResult br = gson.fromJson(jsonResponse, com.melrorel.vpn.model.BackendResult.class);
                                // A non-zero code is a definite answer from the server, so it ends
                                // the retries instead of repeating the call.
                                if (br.code != 0) {
                                    throw new ExitLoopException("server error: " + br.error);
                                }
                                // A reply without a host keeps the host from an earlier
                                // registration.
                                if (br.vpnHost != null) {
                                    mVpnHost = br.vpnHost;
                                }
                                BackendServiceFSM.EventParams successParams = new BackendServiceFSM.EventParams()
                                        .createProfileParams(br.user, null)
                                        .createRegisterTokenParams(br.user != null ? br.user.purchase_token : null);
                                mBackendEventHandler.handleEvent(BackendServiceFSM.EventType.CALL_REGISTER_TOKEN_SUCCESS, successParams);
                                return;
                            }
                            case GET_CONFIG_OVPN: {
                                if (mVpnHost == null) {
                                    throw new ExitLoopException("mVpnHost == null");
                                }
                                String url = mVpnHost + "/rest/GetAutologin";
                                Log.d(TAG, "server call: " + url);
                                // NO_WRAP keeps the encoded credentials on one line, as a header
                                // value needs.
                                String auth = "Basic " + Base64.encodeToString((params.name + ":" + PasswordHelper.createPassword(params.name)).getBytes("UTF-8"), Base64.NO_WRAP);
                                // Set on this request alone, so later calls carry no credentials.
                                InputStream stream = webb.get(url).header("Authorization", auth).ensureSuccess().asStream().getBody();
                                String result;
                                try {
                                    result = mVpnApiHandler.importOvpnProfile(stream);
                                } finally {
                                    // Closed even if the import throws, so the connection is
                                    // released before any retry.
                                    stream.close();
                                }
                                // A null result means the profile was imported, and any other
                                // string is passed on as the error; neither case is retried.
                                if (result == null) {
                                    mBackendEventHandler.handleEvent(BackendServiceFSM.EventType.CALL_GET_OVPN_CONFIG_SUCCESS, null);
                                } else {
                                    mBackendEventHandler.handleEvent(BackendServiceFSM.EventType.CALL_GET_OVPN_CONFIG_FAILED, new BackendServiceFSM.EventParams().createErrorParams(result));
                                }
                                return;
                            }
                        }
                    } catch (ExitLoopException e) {
                        error = e.getMessage();
                        break;
                    } catch (InterruptedException e) {
                        // An interrupt during an attempt still reaches the failure report below,
                        // carrying the last recorded error or null.
                        break;
                    } catch (Exception e) {
                        error = e.getLocalizedMessage();
                        Log.e(TAG, "error processing backend server request: " + type.toString() + ", attempt #" + retry, e);
                    }
                    // The pause follows every failed attempt, the third included, so three
                    // failures take about 15 seconds before the fail event is sent.
                    Thread.sleep(5000);
                }
                BackendServiceFSM.EventParams failParams = new BackendServiceFSM.EventParams().createProfileParams(null, error);
                mBackendEventHandler.handleEvent(type.fail, failParams);
            } catch(InterruptedException e) {
                e.printStackTrace();
            } finally {
                // Cleared however the worker ends, so interruptCall finds nothing stale; a newer
                // worker stays recorded.
                synchronized (EndPointProcessor.this) {
                    if (mThread == Thread.currentThread()) {
                        mThread = null;
                    }
                }
            }
        });

        Log.d(TAG, "Starting thread: "+thread.toString());
        synchronized (EndPointProcessor.this) {
            // Recorded before start so the worker's own finally sees itself in mThread; if this
            // ran after start, a quick worker could finish first and leave a stale reference.
            mThread = thread;
        }
        thread.start();
    }

    /**
     * Carries a message out of the retry loop for failures that retrying cannot help.
     */
    private class ExitLoopException extends Exception {
        ExitLoopException(String msg) {
            super(msg);
        }
    }

}
