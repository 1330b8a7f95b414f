/*
 * Main screen of the VPN client. It binds to BackendStatusService, registers a listener on the
 * service's state machine, and redraws the status, subscription and connect-button views whenever
 * a new BackendStateType is reported. Button presses are only turned into events sent through
 * sendEventMessage, so the service decides what happens next. The service answers through an
 * ActivityCallback to start or stop the VPN, launch a billing flow or open the subscription page.
 * mService and mActivityDestroyed are shared with those callbacks, and the listener and callbacks
 * post their UI work with runOnUiThread.
 */
package com.melrorel.vpn.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.google.android.material.navigation.NavigationView;
import com.melrorel.vpn.BackendServiceFSM;
import com.melrorel.vpn.R;
import com.melrorel.vpn.model.Profile;
import com.melrorel.vpn.services.BackendStatusService;
import com.melrorel.vpn.utils.PasswordHelper;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.activities.DisconnectVPN;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.Date;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    /**
     * Created while the activity is constructed, so it uses that thread's looper; the delayed
     * redraw in stateChanged runs on it.
     */
    private Handler mHandler = new Handler();
    /**
     * Holds the last text passed to showError. FATAL_ERROR shows it under "Internal error", so an
     * error appears there only if it was reported before that state change.
     */
    private String mLastErrorMessage;
    /**
     * Set in onDestroy and read by the listener and callbacks, which can still be called
     * afterwards; they skip starting activities and posting UI work once it is true.
     */
    private boolean mActivityDestroyed;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected, which is why the click
     * handlers check it before sending events.
     */
    private BackendStatusService mService;

    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    private Button btSubscription;
    private TextView tvSubsription;
    private TextView tvSubsriptionLabel;
    private TextView tvExpiresIn;
    private TextView tvExpiresInLabel;
    private TextView tvStatus;
    private ImageView btConnect;
    private TextView tvAboveConnect;
    private TextView tvMessage;
    private ViewGroup mRootView;
    private ProgressBar pbProgress;

    /**
     * Looks up the VPN profile stored under the name USIP in the OpenVPN profile manager. If there
     * is none, it reports VPN_DISCONNECTED with an error message back to the state machine instead
     * of launching anything.
     */
    private void startVpnWithUsipProfile() {
        VpnProfile profile = ProfileManager.getInstance(getApplicationContext()).getProfileByName("USIP");
        if (profile == null) {
            mService.sendEventMessage(BackendServiceFSM.EventType.VPN_DISCONNECTED, new BackendServiceFSM.EventParams()
                    .createErrorParams("No VPN config present!"));
            return;
        }
        startVPN(profile);
    }

    /**
     * LaunchVPN receives the profile only as its UUID string in the shortcut extra, and it is
     * started with ACTION_MAIN.
     */
    private void startVPN(VpnProfile profile) {
        Intent intent = new Intent(getApplicationContext(), LaunchVPN.class);
        intent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    /**
     * Stopping is handed to the OpenVPN DisconnectVPN activity rather than done in this class.
     */
    private void disconnectVPN() {
        Intent intent = new Intent(getApplicationContext(), DisconnectVPN.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared at creation so that callbacks reaching this instance are not skipped.
        mActivityDestroyed = false;

        setContentView(R.layout.activity_main);
        mRootView = findViewById(R.id.llRootView);
        tvExpiresIn = findViewById(R.id.tvExpiresIn);
        tvExpiresInLabel = findViewById(R.id.tvExpiresInLabel);
        tvSubsription = findViewById(R.id.tvSubscription);
        tvSubsriptionLabel = findViewById(R.id.tvSubscriptionLabel);
        tvStatus = findViewById(R.id.tvStatus);
        tvAboveConnect = findViewById(R.id.tvAboveConnect);
        tvMessage = findViewById(R.id.tvMessage);

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        Menu navMenu = navigationView.getMenu();
        // The config and password drawer entries start hidden, so their cases in the listener
        // below run only if those menu items are made visible.
        navMenu.findItem(R.id.menu_config).setVisible(false);
        navMenu.findItem(R.id.menu_password).setVisible(false);

        // Most items open TosActivity with a page number: -1 config, 0 terms, 1 privacy, 2
        // cookies, 3 usage. The drawer is closed after any item, and returning true marks the
        // selection as handled.
        navigationView.setNavigationItemSelectedListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case R.id.menu_config:
                {
                    Intent intent = new Intent(this, TosActivity.class);
                    intent.putExtra("page", -1);
                    startActivity(intent);
                    break;
                }
                case R.id.menu_email:
                    // The report reads the purchase token and order id from the service's
                    // settings, so it is skipped while unbound.
                    if (mService != null) {
                        sendEmailToSupport();
                    }
                    break;
                case R.id.menu_use:
                {
                    Intent intent = new Intent(this, TosActivity.class);
                    intent.putExtra("page", 3);
                    startActivity(intent);
                    break;
                }
                case R.id.menu_tos:
                {
                    Intent intent = new Intent(this, TosActivity.class);
                    intent.putExtra("page", 0);
                    startActivity(intent);
                    break;
                }
                case R.id.menu_privacy:
                {
                    Intent intent = new Intent(this, TosActivity.class);
                    intent.putExtra("page", 1);
                    startActivity(intent);
                    break;
                }
                case R.id.menu_cookies:
                {
                    Intent intent = new Intent(this, TosActivity.class);
                    intent.putExtra("page", 2);
                    startActivity(intent);
                    break;
                }
                case R.id.menu_password:
                {
                    // The login is the profile name, and the password is derived from that name by
                    // PasswordHelper; both are shown in a dialog whose OK button only closes it.
                    Profile p = mService.getProfile();
                    String password = PasswordHelper.createPassword(p.name);

                    new AlertDialog.Builder(this)
                            .setTitle("VPN login")
                            .setMessage("Login: \"" + p.name + "\"\nPassword: \"" + password + "\"\n")
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                    break;
                }

            }
            drawerLayout.closeDrawer(Gravity.START);
            return true;
        });

        // The button only sends an event. The service decides whether to fetch products and later
        // reports SHOW_SUBSCRIPTIONS_DIALOG through the listener.
        findViewById(R.id.btSubscription).setOnClickListener(v -> {
            if (mService != null) {
                mService.sendEventMessage(BackendServiceFSM.EventType.SUBSCRIPTION_PRESSED, null);
            }
        });

        findViewById(R.id.btMenu).setOnClickListener(v -> drawerLayout.openDrawer(Gravity.START));

        btConnect = findViewById(R.id.btConnect);
        // Connecting and disconnecting both go through this one event; the service answers by
        // calling launchVPN or stopVPN on the ActivityCallback.
        btConnect.setOnClickListener(v -> {
            if (mService != null) {
                mService.sendEventMessage(BackendServiceFSM.EventType.VPN_CONNECT_PRESSED, null);
            }
        });

        Intent intent = new Intent(this, BackendStatusService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. mService stays null, the
        // screen is not drawn and the buttons and the email entry do nothing until
        // onServiceConnected runs.
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Builds a plain-text diagnostic report for the support message. It holds the device,
     * fingerprint, ABIs and API level, the stored purchase token and order id, and the profile
     * name and state, then hands it to composeEmail. The profile lines are left out when
     * BackendServiceFSM has no profile. The Play services version line is left out, with only a
     * log entry, when that package is not installed.
     */
    private void sendEmailToSupport() {
        StringBuffer sb = new StringBuffer();
        sb.append("<ADD DESCRIPTION OF YOUR ISSUE HERE>\n-------------------\n");

        sb.append("VERSION: 0.10.3\n");

        sb.append("DEVICE: " + Build.DEVICE + "\n");
        sb.append("FINGERPRINT: " + Build.FINGERPRINT + "\n");
        sb.append("ABI: " + Build.CPU_ABI + "\n");
        sb.append("ABI2: " + Build.CPU_ABI2 + "\n");
        sb.append("ANDROID API: " + Build.VERSION.SDK_INT + "\n");

        String purchase = mService.getSettings().getString(BackendServiceFSM.SettingKey.KEY_PURCHASE_TOKEN);
        sb.append("Purchase: " + purchase + "\n");
        String order = mService.getSettings().getString(BackendServiceFSM.SettingKey.KEY_ORDER_ID);
        sb.append("Order: " + order + "\n");

        Profile profile = BackendServiceFSM.getProfile();
        if (profile != null) {
            sb.append("User: " + profile.name + "\n");
            sb.append("Status: " + profile.state.name() + "\n");
        }
        try {
            String gpVersion = getPackageManager().getPackageInfo("com.google.android.gms", 0).versionName;
            sb.append("GP version: " + gpVersion + "\n");
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "No GP installed", e);
        }

        composeEmail(new String[] { "support@helpdesk.example" }, "US IP Address client issue", sb.toString());
    }

    /**
     * ACTION_SENDTO with a bare mailto: URI limits the choice to email apps. If no app handles it,
     * ActivityNotFoundException is caught and a short toast is shown instead of crashing.
     */
    public void composeEmail(String[] addresses, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), "No email application found", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        // The flag is set before the listener is removed, so a callback that arrives during
        // teardown already sees it.
        mActivityDestroyed = true;
        // Synchronized with onServiceDisconnected, so mService cannot become null between the
        // check and the two calls.
        synchronized (MainActivity.this) {
            if (mService != null) {
                mService.removeListener(backendListener);
                mService.setActivityCallback(null);
            }
        }
        // Unbinding comes after the detach above because those calls still use mService; it
        // matches the bindService made in onCreate.
        unbindService(connection);
        super.onDestroy();
    }

    /**
     * On connect it takes the service from the local binder, registers backendListener and
     * installs the ActivityCallback. It then draws the service's current state, so the screen is
     * filled without waiting for the next transition.
     */
    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder iinder) {
            // The cast holds only when the service returns its in-process LocalBinder.
            BackendStatusService.LocalBinder binder = (BackendStatusService.LocalBinder) iinder;
            mService = binder.getService();
            mService.addListener(backendListener);

            mService.setActivityCallback(new BackendStatusService.ActivityCallback() {
                @Override
                public void launchVPN() {
                    if (!mActivityDestroyed) {
                        startVpnWithUsipProfile();
                    }
                }

                @Override
                public void stopVPN() {
                    if (!mActivityDestroyed) {
                        disconnectVPN();
                    }
                }

                @Override
                public void buySubscription(BillingClient billingClient, BillingFlowParams flowParams) {
                    if (!mActivityDestroyed) {
                        runOnUiThread(() -> billingClient.launchBillingFlow(MainActivity.this, flowParams));
                    }
                }

                @Override
                public void cancelSubscription(String sku) {
                    if (mActivityDestroyed) {
                        return;
                    }
                    // Builds the Play Store subscription-management link for this package and
                    // appends the sku parameter only when one is given.
                    StringBuffer sbURL = new StringBuffer();
                    sbURL.append("https://play.google.com/store/account/subscriptions?package=com.melrorel.vpn");
                    if (sku != null) {
                        sbURL.append("&sku=" + sku);
                    }
                    // Opened as a new task; any failure to start a handler for the link is caught
                    // and shown as a toast.
                    runOnUiThread(() -> {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sbURL.toString()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (Throwable e) {
                            Toast.makeText(getApplicationContext(), "No application found to handle the link", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                }
            });
            // Posted to the UI thread like the listener's updates, because stateChanged touches
            // views.
            runOnUiThread(() -> stateChanged(mService.getState()));
        }

        public void onServiceDisconnected(ComponentName className) {
            synchronized (MainActivity.this) {
                // Done under the same lock as onDestroy. The click handlers then see null and do
                // nothing until the service connects again.
                mService = null;
            }
        }
    };

    /**
     * Both methods post their UI work with runOnUiThread. showError stores the message before the
     * destroyed check, so FATAL_ERROR can still show it later.
     */
    BackendServiceFSM.BackendStateListener backendListener = new BackendServiceFSM.BackendStateListener() {

        @Override
        public void stateChanged(BackendServiceFSM.BackendStateType state) {
            if (!mActivityDestroyed) {
                runOnUiThread(() -> MainActivity.this.stateChanged(state));
            }
        }

        @Override
        public void showError(String errorMsg) {
            mLastErrorMessage = errorMsg;
            if (!mActivityDestroyed) {
                runOnUiThread(() -> Toast.makeText(MainActivity.this, errorMsg, Toast.LENGTH_LONG).show());
            }
        }
    };

    /**
     * Compares the product id with the single sku the service reports as purchased, using
     * PasswordHelper.stringEqu, so at most that one product is marked.
     */
    private boolean isItemPurchased(String productId) {
        if (PasswordHelper.stringEqu(productId, mService.getPurchasedSku())) {
            return true;
        }
        return false;
    }

    /**
     * Renders one row per ProductDetails from the array passed in, with a period title, a price
     * text and a check mark on the purchased product. A row is inflated on every getView call, and
     * convertView is not reused.
     */
    class SubscriptionsListAdapter extends ArrayAdapter<ProductDetails> {
        final ProductDetails[] skus;
        final LayoutInflater inflater;

        /**
         * Maps the ISO 8601 billing period to a label; any other code gives "Unexpected period"
         * plus the raw code, for example P3M gives "Unexpected period P3M".
         */
        private String getTitleText(String periodISO8601) {
            String period = "";
            switch (periodISO8601) {
                case "P1Y": period = "Annual"; break;
                case "P6M": period = "Semi-annual"; break;
                case "P1M": period = "Monthly"; break;
                default: period = "Unexpected period " + periodISO8601;
            }
            return period;
        }

        /**
         * Picks the sentence by billing period. For a trial, the first letter of that sentence is
         * replaced with "p" and the result is appended to the trial sentence. For example, P1M at
         * $4.99 with 3 days gives "Try it free for 3 days and then pay $4.99 each month".
         */
        private String getDescriptionText(String periodISO8601, String price, boolean isTrial, int trialDays) {
            String description = "";
            if ("P1M".equals(periodISO8601)) {
                description = String.format("Pay %s each month", price);
            }
            else if ("P6M".equals(periodISO8601)) {
                description = String.format("Pay %s each six months", price);
            }
            else if ("P1Y".equals(periodISO8601)) {
                description = String.format("Pay %s each year", price);
            }
            else {
                description = "Unexpected period";
            }
            if (isTrial) {
                String discountText = "p" + description.substring(1);
                description = String.format("Try it free for %d days and then ", trialDays) + discountText;
            }
            return description;
        }

        public SubscriptionsListAdapter(ProductDetails[] skus) {
            super(MainActivity.this, R.layout.dialog_subscriptions_item, skus);
            this.skus = skus;
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ProductDetails sku = this.skus[position];

            // getting first subscription offer; a second pricing phase means the first one is a free trial
            boolean freeTrial;
            ProductDetails.PricingPhase pricingPhase;
            // Only the first offer of each product is read.
            ProductDetails.SubscriptionOfferDetails offerDetails = sku.getSubscriptionOfferDetails().get(0);
            List<ProductDetails.PricingPhase> pricingPhaseList = offerDetails.getPricingPhases().getPricingPhaseList();
            pricingPhase = pricingPhaseList.get(0);
            if (pricingPhaseList.size() > 1) {
                // With a trial, the paid phase at index 1 supplies the period and price shown, not
                // the free phase at index 0.
                pricingPhase = pricingPhaseList.get(1);
                freeTrial = true;
            }
            else {
                freeTrial = false;
            }

            View view = inflater.inflate(R.layout.dialog_subscriptions_item, parent, false);

            TextView tvTitle = view.findViewById(R.id.tvTitle);
            TextView tvDescription = view.findViewById(R.id.tvDescription);
            ImageView ivCheck = view.findViewById(R.id.ivCheck);

            // The trial length is passed as a fixed 3 days, not read from the trial phase.
            String description = getDescriptionText(pricingPhase.getBillingPeriod(), pricingPhase.getFormattedPrice(), freeTrial, 3);
            tvDescription.setText(description);

            String title = getTitleText(pricingPhase.getBillingPeriod());
            tvTitle.setText(title);

            // INVISIBLE rather than GONE keeps the same row layout whether or not the check is
            // shown.
            ivCheck.setVisibility(isItemPurchased(sku.getProductId()) ? View.VISIBLE : View.INVISIBLE);

            return view;
        }
    }

    /**
     * Shows the products the service already fetched in an undimmed dialog with a transparent
     * background. Picking a row sends BUY_SUBSCRIPTION with that product id, and the Play button
     * sends OPEN_GOOGLE_PLAY. Only a cancel (back or outside touch) sends BUY_SUBSCRIPTION_CANCEL,
     * because dismiss() does not trigger the cancel listener.
     */
    private void showSubscriptionsDialog() {
        final ProductDetails[] skus = mService.getProducts();

        final Dialog dialog = new Dialog(this);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(R.layout.dialog_subscriptions);

        ListView lvSubscriptions = dialog.findViewById(R.id.lvSubscriptions);
        Button btGooglePlay = dialog.findViewById(R.id.btGooglePlay);

        lvSubscriptions.setAdapter(new SubscriptionsListAdapter(skus));
        lvSubscriptions.setOnItemClickListener((parent, view, position, id) -> {
            // skus is the same array given to the adapter, so the clicked position indexes it
            // directly.
            final ProductDetails sku = skus[position];
            dialog.dismiss();
            mService.sendEventMessage(BackendServiceFSM.EventType.BUY_SUBSCRIPTION, new BackendServiceFSM.EventParams().createSkuParams((sku.getProductId())));
        });
        btGooglePlay.setOnClickListener(v -> {
            dialog.dismiss();
            mService.sendEventMessage(BackendServiceFSM.EventType.OPEN_GOOGLE_PLAY, null);
        });
        dialog.setOnCancelListener(dialog1 -> mService.sendEventMessage(BackendServiceFSM.EventType.BUY_SUBSCRIPTION_CANCEL, null));

        dialog.show();
    }

    /**
     * Busy look: progress button image and yellow status text, plus the wait hint.
     */
    private void showStatusConnecting() {
        showProgress();
        tvAboveConnect.setText("Please wait for the connection\nto establish.");
    }

    private void showProgress() {
        btConnect.setImageResource(R.drawable.ic_btn_connect_progress);
        tvStatus.setTextColor(getResources().getColor(R.color.yellow));
    }

    /**
     * Idle look: plain connect button, white status text and the hint to connect.
     */
    private void showStatusDisconnected() {
        btConnect.setImageResource(R.drawable.ic_btn_connect);
        tvStatus.setTextColor(getResources().getColor(R.color.white));
        tvAboveConnect.setText("Press the button below\nto change your local IP address to\nthe US IP address");
    }

    /**
     * Connected look: active button image, green status text and the hint to disconnect.
     */
    private void showStatusActive() {
        btConnect.setImageResource(R.drawable.ic_btn_connect_active);
        tvStatus.setTextColor(getResources().getColor(R.color.green));
        tvAboveConnect.setText("Press the button below if you\nwish to disconnect and revert\nback to your local IP address");
    }

    private void showMessage(String message) {
        tvMessage.setText(message);
        tvMessage.setVisibility(View.VISIBLE);
    }

    private void hideMessage() {
        // INVISIBLE keeps the message's space in the layout, so the other views do not shift when
        // it appears.
        tvMessage.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns a message for paused, on-hold, expired or revoked subscriptions and null for every
     * other state. A non-null result makes showRegisteredScreen show this message and the
     * disconnected look instead of the countdown and VPN status.
     */
    private String messageToShow(Profile profile) {
        switch (profile.state) {
            case SUBSCRIPTION_PAUSED: return "Your subscription has been\npaused.\n\nVisit Google Play to unpause.";
            case SUBSCRIPTION_ON_HOLD: return "Your subscription is on hold.\n\nVisit Google Play to update payment method.";
            case SUBSCRIPTION_EXPIRED: /*fall through to revoke*/
            case SUBSCRIPTION_REVOKED: return "Your subscription has expired.\n\nPress \"Manage subscription\"\nbutton to subscribe.";
            default: return null;
        }
    }

    /**
     * Resets the subscription and expiry fields and hides the message first, so no state keeps
     * text drawn for the previous one. States not named in the switch get only this reset.
     */
    public void stateChanged(BackendServiceFSM.BackendStateType state) {
        tvSubsriptionLabel.setText("Subscription");
        tvSubsription.setText("-");
        tvExpiresInLabel.setText("Expires in");
        tvExpiresIn.setText("-");
        hideMessage();

        switch (state) {
            case FATAL_ERROR:
                showStatusDisconnected();
                showMessage("Internal error:\n" + mLastErrorMessage);
                break;

            case REGISTERED:
                /* fall through */
            case SHOW_SUBSCRIPTIONS_DIALOG:
                showRegisteredScreen(state);
                break;

            case NOT_REGISTERED:
                showStatusDisconnected();
                tvStatus.setText("Disconnected");
                String message = "";
                // The reason is read statically from BackendServiceFSM. An error type not listed
                // leaves the message empty, so only the retry hint is shown.
                switch (BackendServiceFSM.getStateNotRegisteredErrorType()) {
                    case SERVER_ERROR: message = "Server is not available"; break;
                    case GET_PURCHASES_ERROR: message = "Can't get purchases info"; break;
                    case TOKEN_MISMATCH: message = "Purchase is not registered on server"; break;
                }
                showMessage(message + "\n\nPress \"Manage subscription\"\nbutton to retry.");
                break;

            case GET_SKUS:
                /* fall through */
            case GET_PURCHASES_ON_STARTUP:
                /* fall through */
            case GET_PURCHASES_FOR_SUBSCRIPTION_DIALOG:
                /* fall through */
            case ACKNOWLEDGING_PURCHASE:
                /* fall through */
            case CALL_REGISTER_TOKEN:
                /* fall through */
            case CALL_GET_CONFIG:
                /* fall through */
            case BILLING_SETUP:
                /* fall through */
            case WAIT_FOR_PURCHASE_COMPLETED:
                /* fall through */
            case VPN_CONNECTING:
                /* fall through */
            case VPN_DISCONNECTING:
                // Busy states are drawn only after 500 ms, and only if the service is still in the
                // same state then, so short transitions do not flash the connecting screen. For
                // example, BILLING_SETUP followed 200 ms later by REGISTERED draws only the
                // registered screen.
                mHandler.postDelayed(() -> {
                    if (state == mService.getState()) {
                        Log.v(TAG, "Draw connecting screen");

                        showStatusConnecting();
                        tvStatus.setText("Connecting...");
                    }
                }, 500);
                break;
        }
    }

    /**
     * With no profile, the screen invites the user to subscribe. With one, it shows the period
     * named by the sku; the variants ending in t share the plain sku's label, and unknown skus
     * show "-". It then shows either the message from messageToShow or the countdown and the VPN
     * status. The subscriptions dialog is opened last, in both cases, for
     * SHOW_SUBSCRIPTIONS_DIALOG.
     */
    private void showRegisteredScreen(BackendServiceFSM.BackendStateType state) {

        Profile profile = mService.getProfile();
        if (profile == null) {
            tvExpiresInLabel.setVisibility(View.GONE);
            tvExpiresIn.setText("-");
            tvSubsription.setText("-");
            tvStatus.setText("Subscribe");
            showStatusDisconnected();
        }
        else {
            String period = "-";
            switch (profile.sku) {
                case "sub_1":
                case "sub_1t": period = "Monthly"; break;
                case "sub_6":
                case "sub_6t": period = "Semiannual";  break;
                case "sub_12":
                case "sub_12t": period = "Annual";  break;
            }
            tvSubsription.setText(period);

            String messageToShow = messageToShow(profile);

            if (messageToShow != null) {
                tvExpiresInLabel.setVisibility(View.INVISIBLE);
                tvExpiresIn.setText(Profile.getStateLabel(profile.state));
                showMessage(messageToShow);
                tvStatus.setText("Disconnected");
                showStatusDisconnected();
            }
            else {
                String stateLabel = "";
                // Profile states not listed here leave the label empty.
                switch (profile.state) {
                    case SUBSCRIPTION_RENEWED:
                    case SUBSCRIPTION_DEFERRED:
                    case SUBSCRIPTION_PURCHASED:
                    case SUBSCRIPTION_RECOVERED:
                    case SUBSCRIPTION_PRICE_CHANGE_CONFIRMED:
                    case SUBSCRIPTION_RESTARTED:
                        stateLabel = "Renews in"; break;
                    case SUBSCRIPTION_CANCELED: stateLabel = "Expires in"; break;
                    case SUBSCRIPTION_PAUSE_SCHEDULE_CHANGED: stateLabel = "Pauses in"; break;
                }
                tvExpiresInLabel.setText(stateLabel);

                // valid_until is in seconds
                long delta = profile.valid_until - (new Date()).getTime() / 1000;
                // Integer division truncates toward zero. So 1.5 days left shows "1 days", and a
                // delta of -3600 seconds still gives 0 and shows "0 days"; "Expired" appears only
                // once delta reaches -86400 or less.
                int diffInDays = (int) (delta / (60 * 60 * 24));

                if (diffInDays >= 0) {
                    tvExpiresInLabel.setVisibility(View.VISIBLE);
                    tvExpiresIn.setText(String.valueOf(diffInDays) + " days");
                }
                else {
                    tvExpiresInLabel.setVisibility(View.GONE);
                    tvExpiresIn.setText("Expired");
                }

                // The connection status comes from OpenVPN's VpnStatus, not from the state
                // machine.
                if (VpnStatus.isVPNActive()) {
                    tvStatus.setText("Connected");
                    showStatusActive();
                }
                else {
                    tvStatus.setText("Ready to connect");
                    showStatusDisconnected();
                }
            }
        }

        // Checked after the screen is drawn, so the dialog opens over the updated values.
        if (state == BackendServiceFSM.BackendStateType.SHOW_SUBSCRIPTIONS_DIALOG) {
            showSubscriptionsDialog();
        }
    }
}
