/*
 * Drives a VPN client's subscription and connection flow as a finite-state machine with fifteen
 * states, each an enum constant bound to one shared State object. Events enter through
 * handleEvent. The current state's handler returns the next state type, or null to stay; the
 * dispatcher then runs exitState on the old state, enterState on the new one, and notifies the
 * listener. States start work in enterState through injected handlers for billing, backend
 * endpoints, VPN control and settings, and the results come back later as further events. A static
 * EventParams record carries the purchase token, SKU, acknowledgement flag and server profile
 * across states, and the handlers must be set before EVENT_START because transitions dereference
 * them without checks.
 */
package com.melrorel.vpn;

import android.util.Log;

import com.melrorel.vpn.model.Profile;
import com.melrorel.vpn.utils.PasswordHelper;

import de.blinkt.openvpn.core.VpnStatus;

import java.io.InputStream;

public class BackendServiceFSM {
	private static final boolean DEBUG = true;
	private static final String TAG = "BackendFSM";

	public static final String URI_BACKEND = "https://api.backend.example:8443/backend-0.3-ver2/";

	/**
	 * Single instance that the static state classes use to reach the injected handlers; the
	 * constructor is private, so getInstance always returns this object.
	 */
	static final BackendServiceFSM fsmInstance = new BackendServiceFSM();

	/**
	 * Session data shared by every state. A field written in one state (the token in
	 * GET_PURCHASES_ON_STARTUP, the profile in CALL_REGISTER_TOKEN) is read by later states such
	 * as ACKNOWLEDGING_PURCHASE and CALL_GET_CONFIG. The object is never replaced; only its fields
	 * are overwritten.
	 */
	private static final EventParams globalParams = new EventParams();
	
	/**
	 * Key-value store for values that outlive the machine; the saved purchase token is the
	 * fallback when the billing query returns no purchase.
	 */
	public interface Settings {
		String getString(SettingKey key);
		void setString(SettingKey key, String val);
	}
	
	/**
	 * Billing side: handleGoogleApi starts a request, and the states expect its result to come
	 * back as a BILLING_*, GET_*, PURCHASE_* or ACKNOWLEDGE_* event.
	 */
	public interface GoogleApiHandler {
		void handleGoogleApi(GoogleApiType apiType, EventParams params);
		void buySubscription(String sku);
		boolean isBillingReady();
	}
	
	/**
	 * Backend calls: handleEndPoint starts a request for one EndPointType and interruptCall
	 * abandons it. The states that start a call also interrupt it in exitState, so the call is
	 * cancelled when the machine leaves that state.
	 */
	public interface EndPointHandler {
		void handleEndPoint(EndPointType ptn, EventParams params);
		void interruptCall();
	}

	/**
	 * VPN control; REGISTERED uses checkConfigOvpnFile to decide whether a config must be fetched
	 * before connecting.
	 */
	public interface VpnApiHandler {
		void handleVpnApi(VpnApiType vpnApiType, EventParams params);
		String importOvpnProfile(InputStream inputStream);
		boolean checkConfigOvpnFile();
	}

	public interface BackendEventHandler {
		void handleEvent(EventType eventType, EventParams params);
	}
	
	/**
	 * Receives each committed transition and any user-facing error text.
	 */
	public interface BackendStateListener {
		void stateChanged(BackendStateType state);
		void showError(String str);
	}
	
	//----------------------------------------------------------------

	public enum GoogleApiType {
		BILLING_SETUP, GET_SKUS, GET_PURCHASES, ACKNOWLEDGE_PURCHASE, CANCEL_SUBSCRIPTION,
	}
	
	public enum VpnApiType {
		CONNECT, DISCONNECT, 
	}
	
	public enum SettingKey {
		KEY_PURCHASE_TOKEN, KEY_ORDER_ID, KEY_USERID_CONFIG,
	}

	public enum EventType {
		EVENT_NONE, EVENT_START, EVENT_FINISH,
		CALL_REGISTER_TOKEN_SUCCESS, CALL_REGISTER_TOKEN_FAILED,
		CALL_GET_OVPN_CONFIG_SUCCESS, CALL_GET_OVPN_CONFIG_FAILED,
		BILLING_SETUP_SUCCESS, BILLING_SETUP_FAILED, BILLING_DISCONNECTED,
		GET_SKUS_SUCCESS, GET_SKUS_FAILED,
		PURCHASE_COMPLETED, PURCHASE_CANCELED, PURCHASE_ERROR,
		GET_PURCHASES_SUCCESS, GET_PURCHASES_FAILED,
		ACKNOWLEDGE_PURCHASE_SUCCESS, ACKNOWLEDGE_PURCHASE_FAILED, GET_OVPN_CONFIG,
		VPN_CONNECTED, VPN_DISCONNECTED,
		SUBSCRIPTION_PRESSED, VPN_CONNECT_PRESSED, BUY_SUBSCRIPTION, BUY_SUBSCRIPTION_CANCEL, OPEN_GOOGLE_PLAY,
	}

	/**
	 * Each constant owns one State object built once. Per-state fields such as errorType, sku and
	 * nextState therefore persist between visits, and the prepare helpers set them just before the
	 * transition.
	 */
	public enum BackendStateType {
		INITIAL(new State_Initial()),
		FATAL_ERROR(new State_FatalError()),
		NOT_REGISTERED(new State_NotRegistered()),
		CALL_REGISTER_TOKEN(new State_CallRegisterToken()),
		WAIT_FOR_PURCHASE_COMPLETED(new State_WaitForPurchaseCompleted()),
		CALL_GET_CONFIG(new State_CallGetConfig()),
		GET_SKUS(new State_GetSkus()),
		GET_PURCHASES_ON_STARTUP(new State_GetPurchasesOnStartup()),
		GET_PURCHASES_FOR_SUBSCRIPTION_DIALOG(new State_GetPurchasesForSubscriptionDialog()),
		SHOW_SUBSCRIPTIONS_DIALOG(new State_ShowSubscriptionDialog()),
		BILLING_SETUP(new State_BillingSetup()),
		ACKNOWLEDGING_PURCHASE(new State_AcknowledgePurchase()),
		REGISTERED(new State_Registered()),
		VPN_CONNECTING(new State_VpnConnecting()),
		VPN_DISCONNECTING(new State_VpnDisconnecting()),
		;
		public final State state;
		BackendStateType(State state) {
			this.state = state;
		}
	}
	
//----------------------------------------------------------------

	public static class EventParams {
		/**
		 * Bag of optional event data. Each create method sets one to three fields on this same
		 * object and returns it for chaining; all other fields keep whatever they held before.
		 */
		public Profile profile;
		public String config;
		public String purchaseToken;
		public String error;
		public String sku;
		
		public boolean purchaseAcknowledged;
		public String name;
		
		public EventParams createRegisterTokenParams(String token) {
			purchaseToken = token;
			return this;
		}
		
		public EventParams createProfileParams(Profile profile, String error) {
			this.profile = profile;
			this.error = error;
			return this;
		}
		
		public EventParams createGetConfigParams(String name) {
			this.name = name;
			return this;
		}
		
		public EventParams createConfigParams(String config) {
			this.config = config;
			return this;
		}
		
		public EventParams createErrorParams(String error) {
			this.error = error;
			return this;
		}
		
		public EventParams createSkuParams(String sku) {
			this.sku = sku;
			return this;
		}
		
		public EventParams purchaseParams(String purchaseToken, String sku, boolean acknowledged) {
			this.purchaseToken = purchaseToken;
			this.sku = sku;
			this.purchaseAcknowledged = acknowledged;
			return this;
		}
	}

	/**
	 * Waits for EVENT_START, then moves to GET_SKUS, passing through BILLING_SETUP first if
	 * billing is not ready yet.
	 */
	static class State_Initial extends State {
		@Override
		BackendStateType getType() {
			return BackendStateType.INITIAL;
		}
		
		@Override
		BackendStateType handleEvent(EventType event, EventParams params) {
			switch (event) {
			case EVENT_START:
				return prepareNextStateWithBilling(BackendStateType.GET_SKUS);
			default:
				return super.handleEvent(event, params);
			}
		}
	}
	
	/**
	 * Stays here until EVENT_FINISH; the base handler logs every other event and ignores it.
	 */
	static class State_FatalError extends State {
		@Override
		BackendStateType getType() {
			return BackendStateType.FATAL_ERROR;
		}
		
		@Override
		BackendStateType handleEvent(EventType event, EventParams params) {
			switch (event) {
			case EVENT_FINISH:
				return BackendStateType.INITIAL;
			default:
				return super.handleEvent(event, params);
			}
		}
	}
	
	/**
	 * Entered after a failed purchase query, a server error or an unknown token; a subscription or
	 * connect press retries from the startup purchase query.
	 */
	public static class State_NotRegistered extends State {
		public enum ErrorType {
			GET_PURCHASES_ERROR,
			SERVER_ERROR,
			TOKEN_MISMATCH,
		};
		/**
		 * Reason for entering this state. prepareStateNotRegistered sets it and
		 * getStateNotRegisteredErrorType reads it; it keeps its last value until overwritten.
		 */
		ErrorType errorType;
		
		State_NotRegistered() {}
		
		@Override
		BackendStateType getType() {
			return BackendStateType.NOT_REGISTERED;
		}
		
		@Override
		BackendStateType handleEvent(EventType event, EventParams params) {
			switch (event) {
			case EVENT_FINISH:
				return BackendStateType.INITIAL;
			case SUBSCRIPTION_PRESSED:
			case VPN_CONNECT_PRESSED:
				// After TOKEN_MISMATCH the server did not recognise the token. When the saved
				// token is the one the session used, both copies are cleared before purchases are
				// queried again, so the fresh query decides what gets registered.
				if (errorType == ErrorType.TOKEN_MISMATCH && PasswordHelper.stringEqu(globalParams.purchaseToken, fsmInstance.mSettings.getString(SettingKey.KEY_PURCHASE_TOKEN))) {
					fsmInstance.mSettings.setString(SettingKey.KEY_PURCHASE_TOKEN, null);
					Log.w(TAG, "Invalid token removed from settings");
					globalParams.purchaseToken = null;
				}
				return prepareNextStateWithBilling(BackendStateType.GET_PURCHASES_ON_STARTUP);
			default:
				return super.handleEvent(event, params);
			}
		}
	}

	/**
	 * Registers globalParams.purchaseToken with the backend. On success it adopts the returned
	 * profile, token and SKU as the session's subscription.
	 */
	static class State_CallRegisterToken extends State {
		@Override
		BackendStateType getType() {
			return BackendStateType.CALL_REGISTER_TOKEN;
		}
		
		@Override
		void enterState() {
			// Cleared first so that a failed registration leaves no profile from an earlier
			// session.
			globalParams.profile = null;
			fsmInstance.mEndPointHandler.handleEndPoint(EndPointType.REGISTER_TOKEN ,new EventParams().createRegisterTokenParams(globalParams.purchaseToken));
		}
		
		@Override
		void exitState() {
			fsmInstance.mEndPointHandler.interruptCall();
		}
		
		@Override
		BackendStateType handleEvent(EventType event, EventParams params) {
			switch (event) {
			case EVENT_FINISH:
				return BackendStateType.INITIAL;
			case CALL_REGISTER_TOKEN_FAILED:
				fsmInstance.showError(params.error);
				return prepareStateNotRegistered(State_NotRegistered.ErrorType.SERVER_ERROR);
			case CALL_REGISTER_TOKEN_SUCCESS:
				// A success reply without a token means the server has no record of this purchase
				// yet. TOKEN_MISMATCH lets NOT_REGISTERED drop the saved token on the next press.
				if (params.purchaseToken == null) {
					Log.e(TAG, "Purchase token not registered on server, acknowledged=" + globalParams.purchaseAcknowledged);
					fsmInstance.showError("The purchase hasn't processed by server yet, please try later");
					return prepareStateNotRegistered(State_NotRegistered.ErrorType.TOKEN_MISMATCH);
				}
                if (!PasswordHelper.stringEqu(fsmInstance.mSettings.getString(SettingKey.KEY_PURCHASE_TOKEN), params.purchaseToken)) {
                	Log.w(TAG, "Purchase tokens differs!");
                	fsmInstance.mSettings.setString(SettingKey.KEY_PURCHASE_TOKEN, globalParams.purchaseToken);
                }
				globalParams.profile = params.profile;
				globalParams.purchaseToken = params.purchaseToken;
				globalParams.sku = params.sku;
				// A token taken only from settings is marked acknowledged at startup and goes
				// straight to REGISTERED. A fresh unacknowledged purchase from billing goes to
				// ACKNOWLEDGING_PURCHASE first.
				if (!globalParams.purchaseAcknowledged) {
					return BackendStateType.ACKNOWLEDGING_PURCHASE;
				}
				return BackendStateType.REGISTERED;
			default:
				return super.handleEvent(event, params);
			}
		}
	}

	
	/**
	 * Starts the purchase flow for sku, then polls the backend until it reports the new token,
	 * retrying twice before giving up.
	 */
	static class State_WaitForPurchaseCompleted extends State {
		/**
		 * Set by prepareStateWaitForPurchaseCompleted before entry; enterState passes it to
		 * buySubscription.
		 */
		String sku;
		String newPurchaseToken;
		String oldPurchaseToken;
		boolean purchaseAcknowledged;
		/**
		 * Number of retries already scheduled for the current purchase; reset to zero on
		 * PURCHASE_COMPLETED.
		 */
		int step;
		private Thread thread;
		
		@Override
		BackendStateType getType() {
			return BackendStateType.WAIT_FOR_PURCHASE_COMPLETED;
		}
		
		@Override
		void enterState() {
			oldPurchaseToken = globalParams.purchaseToken;
			thread = null;
			fsmInstance.mGoogleApiHandler.buySubscription(sku);
		}
		
		@Override
		void exitState() {
			// The worker thread sleeps before calling the backend. Interrupting it on exit wakes
			// that sleep with InterruptedException, so a thread that is still sleeping makes no
			// registration call.
			if (thread != null) {
				if (!thread.isInterrupted()) {
					thread.interrupt();
				}
				thread = null;
			}
			fsmInstance.mEndPointHandler.interruptCall();
		}
		
		@Override
		BackendStateType handleEvent(EventType event, EventParams params) {
			switch (event) {
			case EVENT_FINISH:
				return BackendStateType.INITIAL;
			case BILLING_SETUP_FAILED:
				fsmInstance.showError(params.error);
				return BackendStateType.FATAL_ERROR;
			case BILLING_DISCONNECTED:
				// While billing stays ready this returns WAIT_FOR_PURCHASE_COMPLETED itself. The
				// dispatcher then runs exitState and enterState again, which calls buySubscription
				// again for the same sku.
				return prepareNextStateWithBilling(getType());
			case PURCHASE_COMPLETED:
				newPurchaseToken = params.purchaseToken;
				purchaseAcknowledged = params.purchaseAcknowledged;
				step = 0;
				// Registration runs on a separate thread after a 3 second pause. The case ends
				// with break and the method returns null, so the machine stays here until a
				// CALL_REGISTER_TOKEN_* event arrives.
				thread = new Thread(()-> {
					try {
						Thread.sleep(3000);
						fsmInstance.mEndPointHandler.handleEndPoint(EndPointType.REGISTER_TOKEN, (new EventParams()).createRegisterTokenParams(newPurchaseToken));
					} catch (InterruptedException e) {//interrupted
						Log.i(TAG, "State_WaitForPurchaseCompleted interrupted");
					}
				});
				thread.start();
				break;
			case PURCHASE_ERROR:
			case CALL_REGISTER_TOKEN_FAILED:
				fsmInstance.showError(params.error);
				return BackendStateType.REGISTERED;
			case PURCHASE_CANCELED:
				return BackendStateType.REGISTERED;
			case CALL_REGISTER_TOKEN_SUCCESS:{
				// Retry schedule: step starts at 0. The first mismatching reply schedules a retry
				// 10 seconds later and sets step to 1, and the second does the same and sets it to
				// 2. The third takes the error branch, so the backend is asked three times,
				// roughly 3, 13 and 23 seconds after the purchase plus call time.
				if (PasswordHelper.stringEqu(newPurchaseToken, params.purchaseToken)) {
					Log.i(TAG, "New purchase token confirmed by server");
					fsmInstance.mSettings.setString(SettingKey.KEY_PURCHASE_TOKEN, newPurchaseToken);
					globalParams.profile = params.profile;
					globalParams.purchaseToken = newPurchaseToken; 
					globalParams.sku = params.sku;
					// The acknowledgement flag captured from PURCHASE_COMPLETED decides whether
					// the billing acknowledge step still has to run.
					return purchaseAcknowledged ? BackendStateType.REGISTERED : BackendStateType.ACKNOWLEDGING_PURCHASE;
				}else if(step++ < 2) {
					// retry the registration check after a delay
					thread = new Thread(()-> {
						try {
							Thread.sleep(10000);
							fsmInstance.mEndPointHandler.handleEndPoint(EndPointType.REGISTER_TOKEN, (new EventParams()).createRegisterTokenParams(newPurchaseToken));
						} catch (InterruptedException e) {//interrupted
							Log.i(TAG, "State_WaitForPurchaseCompleted interrupted");
						}
					});
					thread.start();
				}else {
					// The purchase is left unacknowledged here, and the machine returns to
					// REGISTERED with the previous session data unchanged.
					Log.e(TAG, "Can't confirm new purchase token, do not acknowledge the purchase");
					fsmInstance.showError("We can't process the purchase");
					return BackendStateType.REGISTERED;
				}
				}
			default:
				return super.handleEvent(event, params);
			}
			return null;
		}
	}

	static class State_CallGetConfig extends State {
		@Override
		BackendStateType getType() {
			return BackendStateType.CALL_GET_CONFIG;
		}
		
		@Override
		void enterState() {
			// Needs globalParams.profile to be non-null; REGISTERED selects this state only after
			// checking that.
			fsmInstance.mEndPointHandler.handleEndPoint(EndPointType.GET_CONFIG_OVPN ,(new EventParams()).createGetConfigParams(globalParams.profile.name));
		}
		
		@Override
		void exitState() {
			fsmInstance.mEndPointHandler.interruptCall();
		}
		
		@Override
		BackendStateType handleEvent(EventType event, EventParams params) {
			switch (event) {
			case EVENT_FINISH:
				return BackendStateType.INITIAL;
			case CALL_GET_OVPN_CONFIG_FAILED:
				fsmInstance.showError(params.error);
				return BackendStateType.REGISTERED;
			case CALL_GET_OVPN_CONFIG_SUCCESS:
				// Records which backend and profile the stored config belongs to, as the backend
				// base address and the profile name joined by a colon.
				fsmInstance.mSettings.setString(SettingKey.KEY_USERID_CONFIG, URI_BACKEND + ":" + getProfile().name);
				return BackendStateType.VPN_CONNECTING;
			default:
				return super.handleEvent(event, params);
			}
		}
	}

	static class State_GetSkus extends State {
		@Override
		BackendStateType getType() {
			return BackendStateType.GET_SKUS;
		}
		
		@Override
		void enterState() {
			// Fetches the product list; success leads on to the startup purchase query.
			fsmInstance.mGoogleApiHandler.handleGoogleApi(GoogleApiType.GET_SKUS, null);
		}
		
		@Override
		BackendStateType handleEvent(EventType event, EventParams params) {
			switch (event) {
			case EVENT_FINISH:
				return BackendStateType.INITIAL;
			case BILLING_SETUP_FAILED:
			case GET_SKUS_FAILED:
				fsmInstance.showError(params.error);
				return BackendStateType.FATAL_ERROR;
			case BILLING_DISCONNECTED:
				return prepareNextStateWithBilling(getType());
			case GET_SKUS_SUCCESS:
				return prepareNextStateWithBilling(BackendStateType.GET_PURCHASES_ON_STARTUP);
			default:
				return super.handleEvent(event, params);
			}
		}
	}

	static class State_GetPurchasesOnStartup extends State {
		@Override
		BackendStateType getType() {
			return BackendStateType.GET_PURCHASES_ON_STARTUP;
		}
		
		@Override
		void enterState() {
			fsmInstance.mGoogleApiHandler.handleGoogleApi(GoogleApiType.GET_PURCHASES, null);
		}
		
		@Override
		BackendStateType handleEvent(EventType event, EventParams params) {
			switch (event) {
			case EVENT_FINISH:
				return BackendStateType.INITIAL;
			case GET_PURCHASES_FAILED:
			case BILLING_SETUP_FAILED:
				fsmInstance.showError(params.error);
				return prepareStateNotRegistered(State_NotRegistered.ErrorType.GET_PURCHASES_ERROR);
			case BILLING_DISCONNECTED:
				return prepareNextStateWithBilling(getType());
			case GET_PURCHASES_SUCCESS:
				// A purchase reported by billing takes precedence over the saved token. It is
				// stored, and its own acknowledgement flag later decides whether
				// ACKNOWLEDGING_PURCHASE runs.
				if (params != null && params.purchaseToken != null) {
					fsmInstance.mSettings.setString(SettingKey.KEY_PURCHASE_TOKEN, params.purchaseToken);
					globalParams.purchaseToken = params.purchaseToken;
					globalParams.sku = params.sku;
					globalParams.purchaseAcknowledged = params.purchaseAcknowledged;
					return BackendStateType.CALL_REGISTER_TOKEN;
				}else {
					// no purchase from Google, fall back to the token saved in settings
					String oldToken = fsmInstance.mSettings.getString(SettingKey.KEY_PURCHASE_TOKEN);
					// With neither a billing purchase nor a saved token, the user is treated as
					// unsubscribed: the machine goes to REGISTERED with no profile, so a connect
					// press opens the subscription flow.
					if (oldToken == null) {
						globalParams.purchaseToken = null;
						globalParams.sku = null;
						globalParams.profile = null;
						return BackendStateType.REGISTERED;
					}else {
						globalParams.purchaseToken = oldToken;
						// A token taken from settings is marked acknowledged, so a successful
						// registration goes straight to REGISTERED without another acknowledge
						// call.
						globalParams.purchaseAcknowledged = true;
						return BackendStateType.CALL_REGISTER_TOKEN;
					}
				}
			default:
				return super.handleEvent(event, params);
			}
		}
	}

	/**
	 * Refreshes purchases before the subscription dialog. SHOW_SUBSCRIPTIONS_DIALOG compares
	 * against the SKU found here to tell an owned plan from a new one.
	 */
	static class State_GetPurchasesForSubscriptionDialog extends State {
		@Override
		BackendStateType getType() {
			return BackendStateType.GET_PURCHASES_FOR_SUBSCRIPTION_DIALOG;
		}
		
		@Override
		void enterState() {
			fsmInstance.mGoogleApiHandler.handleGoogleApi(GoogleApiType.GET_PURCHASES, null);
		}
		
		@Override
		BackendStateType handleEvent(EventType event, EventParams params) {
			switch (event) {
			case EVENT_FINISH:
				return BackendStateType.INITIAL;
			case GET_PURCHASES_FAILED:
			case BILLING_SETUP_FAILED:
				fsmInstance.showError(params.error);
				return BackendStateType.REGISTERED;
			case BILLING_DISCONNECTED:
				return prepareNextStateWithBilling(getType());
			case GET_PURCHASES_SUCCESS:
				if (params != null && params.purchaseToken != null) {
					globalParams.purchaseToken = params.purchaseToken;
					globalParams.sku = params.sku;
					fsmInstance.mSettings.setString(SettingKey.KEY_PURCHASE_TOKEN, params.purchaseToken);
				}else {
					globalParams.purchaseToken = null;
					globalParams.sku = null;
				}
				return BackendStateType.SHOW_SUBSCRIPTIONS_DIALOG;
			// A VPN change while waiting restarts the refresh from GET_SKUS.
			case VPN_CONNECTED:
			case VPN_DISCONNECTED:
				return prepareNextStateWithBilling(BackendStateType.GET_SKUS);
			default:
				return super.handleEvent(event, params);
			}
		}
	}

	static class State_ShowSubscriptionDialog extends State {
		@Override
		BackendStateType getType() {
			return BackendStateType.SHOW_SUBSCRIPTIONS_DIALOG;
		}
		
		@Override
		BackendStateType handleEvent(EventType event, EventParams params) {
			switch (event) {
			case EVENT_FINISH:
				return BackendStateType.INITIAL;
			case BUY_SUBSCRIPTION_CANCEL:
				return BackendStateType.REGISTERED;
			case OPEN_GOOGLE_PLAY:
				fsmInstance.mGoogleApiHandler.handleGoogleApi(GoogleApiType.CANCEL_SUBSCRIPTION, params);
				return BackendStateType.REGISTERED;
			case BUY_SUBSCRIPTION:
				// Choosing the SKU the session already holds sends a cancel request instead of
				// buying it again.
				if (PasswordHelper.stringEqu(params.sku, globalParams.sku)) {
					//we already subscribed to this sku, so delete subscription
					fsmInstance.mGoogleApiHandler.handleGoogleApi(GoogleApiType.CANCEL_SUBSCRIPTION, params);
					return BackendStateType.REGISTERED;
				}
				// The SKU is stored on the wait state first; billing readiness then decides
				// whether BILLING_SETUP runs before the purchase starts.
				return prepareNextStateWithBilling(prepareStateWaitForPurchaseCompleted(params.sku));
			default:
				return super.handleEvent(event, params);
			}
		}
	}
	
	static class State_BillingSetup extends State {
		/**
		 * Target state stored by prepareNextStateWithBilling and returned once
		 * BILLING_SETUP_SUCCESS arrives.
		 */
		BackendStateType nextState;

		@Override
		BackendStateType getType() {
			return BackendStateType.BILLING_SETUP;
		}
		
		@Override
		void enterState() {
			fsmInstance.mGoogleApiHandler.handleGoogleApi(GoogleApiType.BILLING_SETUP, null);
		}
		
		@Override
		BackendStateType handleEvent(EventType event, EventParams params) {
			switch (event) {
			case EVENT_FINISH:
				return BackendStateType.INITIAL;
			case BILLING_SETUP_SUCCESS:
				return nextState;
			case BILLING_SETUP_FAILED:
			// A disconnect during setup goes to FATAL_ERROR instead of re-entering setup as the
			// other billing states do.
			case BILLING_DISCONNECTED:
				fsmInstance.showError(params.error);
                return BackendStateType.FATAL_ERROR;
			default:
				return super.handleEvent(event, params);
			}
		}
	}
	
	static class State_AcknowledgePurchase extends State {
		@Override
		BackendStateType getType() {
			return BackendStateType.ACKNOWLEDGING_PURCHASE;
		}
		
		@Override
		void enterState() {
			fsmInstance.mGoogleApiHandler.handleGoogleApi(GoogleApiType.ACKNOWLEDGE_PURCHASE, 
					(new EventParams()).purchaseParams(globalParams.purchaseToken, globalParams.sku, globalParams.purchaseAcknowledged));
		}
		
		@Override
		BackendStateType handleEvent(EventType event, EventParams params) {
			switch (event) {
			case EVENT_FINISH:
				return BackendStateType.INITIAL;
			case BILLING_SETUP_FAILED:
				fsmInstance.showError(params.error);
                return BackendStateType.FATAL_ERROR;
			case BILLING_DISCONNECTED:
				return prepareNextStateWithBilling(getType());
			case ACKNOWLEDGE_PURCHASE_SUCCESS:
				// On this path the token is saved only after acknowledgement succeeds.
				globalParams.purchaseAcknowledged = true;
				fsmInstance.mSettings.setString(SettingKey.KEY_PURCHASE_TOKEN, globalParams.purchaseToken);
				return BackendStateType.REGISTERED;
			case ACKNOWLEDGE_PURCHASE_FAILED:
				fsmInstance.showError(params.error);
				// A failed acknowledgement reuses GET_PURCHASES_ERROR, so a later press in
				// NOT_REGISTERED queries purchases again without clearing the saved token.
				return prepareStateNotRegistered(State_NotRegistered.ErrorType.GET_PURCHASES_ERROR);
			default:
				return super.handleEvent(event, params);
			}
		}
	}

	static class State_Registered extends State {
		@Override
		BackendStateType getType() {
			return BackendStateType.REGISTERED;
		}
		
		@Override
		BackendStateType handleEvent(EventType event, EventParams params) {
			switch (event) {
			case EVENT_FINISH:
				return BackendStateType.INITIAL;
			case VPN_CONNECTED:
			case VPN_DISCONNECTED:
				return prepareNextStateWithBilling(BackendStateType.GET_SKUS);
			case SUBSCRIPTION_PRESSED:
				return prepareNextStateWithBilling(BackendStateType.GET_PURCHASES_FOR_SUBSCRIPTION_DIALOG);
			case VPN_CONNECT_PRESSED:
				// Connect-press decision order: no profile opens the subscription flow; an
				// inactive profile shows an error and stays; an active tunnel is torn down, so the
				// same press toggles; a config file already present connects directly; otherwise
				// the config is fetched first.
				if (globalParams.profile == null) {
					return prepareNextStateWithBilling(BackendStateType.GET_PURCHASES_FOR_SUBSCRIPTION_DIALOG);
				}
				if (!Profile.isActiveState(globalParams.profile.state)) {
					fsmInstance.showError("Subscription expired!");
					return null;
				}
				if (VpnStatus.isVPNActive()) {
					return BackendStateType.VPN_DISCONNECTING;
				}
				if (fsmInstance.mVpnApiHandler.checkConfigOvpnFile()) {
					return BackendStateType.VPN_CONNECTING;
				}
				return BackendStateType.CALL_GET_CONFIG;
			default:
				return super.handleEvent(event, params);
			}
		}
	}

	/**
	 * Starts the tunnel on entry and waits for the VPN to report connected or disconnected.
	 */
	static class State_VpnConnecting extends State {
		@Override
		BackendStateType getType() {
			return BackendStateType.VPN_CONNECTING;
		}
		
		@Override
		void enterState() {
			fsmInstance.mVpnApiHandler.handleVpnApi(VpnApiType.CONNECT, null);
		}
		
		@Override
		BackendStateType handleEvent(EventType event, EventParams params) {
			switch (event) {
			case EVENT_FINISH:
				return BackendStateType.INITIAL;
			case VPN_DISCONNECTED:
				fsmInstance.showError(params.error);
				// A failed connection re-registers the token, which refreshes the profile before
				// the user can try again.
				return BackendStateType.CALL_REGISTER_TOKEN;
			case VPN_CONNECTED:
				return BackendStateType.REGISTERED;
			default:
				return super.handleEvent(event, params);
			}
		}
	}

	/**
	 * Stops the tunnel and returns to REGISTERED once disconnection is reported.
	 */
	static class State_VpnDisconnecting extends State {
		@Override
		BackendStateType getType() {
			return BackendStateType.VPN_DISCONNECTING;
		}
		
		@Override
		void enterState() {
			fsmInstance.mVpnApiHandler.handleVpnApi(VpnApiType.DISCONNECT, null);
		}
		
		@Override
		BackendStateType handleEvent(EventType event, EventParams params) {
			switch (event) {
			case EVENT_FINISH:
				return BackendStateType.INITIAL;
			case VPN_DISCONNECTED:
				return BackendStateType.REGISTERED;
			default:
				return super.handleEvent(event, params);
			}
		}
	}

	/**
	 * Base for all states. The default handler logs the unmatched event and returns null, so such
	 * events leave the machine where it is; the enter and exit hooks do nothing unless overridden.
	 */
	abstract static class State {
		BackendStateType handleEvent(EventType eventType, EventParams eventParams) {
			Log.e(TAG, "No handler for event: " + eventType.toString() + " in state: " + getType().toString());
			return null;
		}
		abstract BackendStateType getType();
		void enterState() {}
		void exitState() {}
	}

	private Settings mSettings;
	private EndPointHandler mEndPointHandler;
	private GoogleApiHandler mGoogleApiHandler;
	private VpnApiHandler mVpnApiHandler;
	private BackendStateListener mBackendStateListener;
	
	/**
	 * Pairs each backend call with its path segment and with the events that report its success or
	 * failure.
	 */
	enum EndPointType{
		REGISTER_TOKEN("tokenRegistration", EventType.CALL_REGISTER_TOKEN_SUCCESS, EventType.CALL_REGISTER_TOKEN_FAILED),
		GET_CONFIG_OVPN("getConfig", EventType.CALL_GET_OVPN_CONFIG_SUCCESS, EventType.CALL_GET_OVPN_CONFIG_FAILED), ;
		final String uri;
		final EventType success, fail;
		EndPointType(String uri, EventType success, EventType fail) {
			this.uri = uri;
			this.success = success;
			this.fail = fail;
		}
	}

	/**
	 * Current state; starts at INITIAL.
	 */
	private BackendStateType mBackendState = BackendStateType.INITIAL;

	public void setSettings(Settings settings) {
		mSettings = settings;
	}
	
	public void setEndPointHandler(EndPointHandler endPointHandler) {
		mEndPointHandler = endPointHandler;
	}
	
	public void setGoogleApiHandler(GoogleApiHandler googleApiHandler) {
		mGoogleApiHandler = googleApiHandler;
	}
	
	public void setVpnApiHandler(VpnApiHandler vpnApiHandler) {
		mVpnApiHandler = vpnApiHandler;
	}
	
	/**
	 * Profile returned by the last successful registration, or null when none is held.
	 */
	public static Profile getProfile() {
		return globalParams.profile;
	}
	
	/**
	 * States are singletons, so the reason must be written onto the shared NOT_REGISTERED object
	 * before the transition is returned.
	 */
	private static BackendStateType prepareStateNotRegistered(State_NotRegistered.ErrorType error) {
		((State_NotRegistered) BackendStateType.NOT_REGISTERED.state).errorType = error;
		return BackendStateType.NOT_REGISTERED;
	}
	
	private static BackendStateType prepareStateWaitForPurchaseCompleted(String sku) {
		((State_WaitForPurchaseCompleted) BackendStateType.WAIT_FOR_PURCHASE_COMPLETED.state).sku = sku;
		return BackendStateType.WAIT_FOR_PURCHASE_COMPLETED;
	}
	
	/**
	 * Returns the target directly when billing is ready. Otherwise it parks the target in
	 * BILLING_SETUP.nextState and returns BILLING_SETUP, which resumes it on
	 * BILLING_SETUP_SUCCESS. Example: EVENT_START while billing is down gives INITIAL, then
	 * BILLING_SETUP, then GET_SKUS.
	 */
	private static BackendStateType prepareNextStateWithBilling(BackendStateType stateAfterBillingReady) {
		if (fsmInstance.mGoogleApiHandler.isBillingReady())
			return stateAfterBillingReady;
		
		((State_BillingSetup) BackendStateType.BILLING_SETUP.state).nextState = stateAfterBillingReady;
		return BackendStateType.BILLING_SETUP;
	}
	
	/**
	 * Reads the last reason stored on NOT_REGISTERED. It stays set after the machine moves on, so
	 * it only describes the most recent entry.
	 */
	public static State_NotRegistered.ErrorType getStateNotRegisteredErrorType() {
		return ((State_NotRegistered) BackendStateType.NOT_REGISTERED.state).errorType;
	}
	
	private final BackendEventHandler mBackendEventHandler = new BackendEventHandler() {
		@Override
		public void handleEvent(EventType eventType, EventParams eventParams) {
			BackendStateType newState = mBackendState.state.handleEvent(eventType, eventParams);
            if (DEBUG) Log.d(TAG, "event: " + eventType.toString() + " new state: " + newState);
			// Null means stay: no hooks run and the listener is not called. Any non-null result,
			// including the current type, runs exit and then enter.
			if (newState != null) {
				mBackendState.state.exitState();
				// enterState runs before mBackendState is updated, so an event dispatched
				// synchronously from inside enterState is still handled by the state being left.
				newState.state.enterState();
				mBackendState = newState;
				if (mBackendStateListener != null)
					mBackendStateListener.stateChanged(newState);
			}
		}
	};
	
	public BackendEventHandler getBackendEventHandler() {
		return mBackendEventHandler;
	}
	
	private BackendServiceFSM() {}
	
	public BackendStateType getBackendState() {
		return mBackendState;
	}
	
	/**
	 * Same dispatch as the handler returned by getBackendEventHandler, for callers that hold the
	 * machine itself.
	 */
	public void handleEvent(EventType event, EventParams params) {
		mBackendEventHandler.handleEvent(event, params);
	}

	public static BackendServiceFSM getInstance() {
		return fsmInstance;
	}
	
	/**
	 * Replaces the current state directly, with no exitState, no enterState and no listener
	 * notification.
	 */
	public void setBackendState(BackendStateType state) {
		mBackendState = state;
	}
	
	public synchronized void setBackendStateListener(BackendStateListener backendStateListener) {
		mBackendStateListener = backendStateListener;
	}

	/**
	 * Null, empty and whitespace-only messages are dropped, as is every message when no listener
	 * is set. For example, a failure event whose error field is null shows nothing.
	 */
	public synchronized void showError(String error) {
		if (mBackendStateListener == null)
			return;
		if (error == null)
			return;
		if (error.trim().length() == 0)
			return;
		mBackendStateListener.showError(error);
	}
}
