/*
 * Binds the activity_main layout to typed view fields. inflate loads the layout without attaching
 * it and hands its root to bind. bind looks up each required child by id and builds the instance
 * through the private constructor. If any child is missing, bind stops and throws a
 * NullPointerException naming that id, so callers either get a binding with every field set or
 * none at all. All fields are final and fixed at construction.
 */
package de.blinkt.openvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.navigation.NavigationView;

import de.blinkt.openvpn.R;

/**
 * Keeps direct references to the screen's views so callers can use these fields instead of
 * repeated findViewById calls. getRoot returns the drawer that wraps the whole layout.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The inflated top view; drawerLayout below refers to this same object.
   */
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final ImageView btConnect;

  @NonNull
  public final ImageButton btMenu;

  @NonNull
  public final Button btSubscription;

  /**
   * Not looked up by id: bind fills it by casting the root view itself.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final LinearLayout llRootView;

  @NonNull
  public final NavigationView navView;

  @NonNull
  public final TextView tvAboveConnect;

  @NonNull
  public final TextView tvExpiresIn;

  @NonNull
  public final TextView tvExpiresInLabel;

  @NonNull
  public final TextView tvMessage;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvSubscription;

  @NonNull
  public final TextView tvSubscriptionLabel;

  @NonNull
  public final RelativeLayout vsConnect;

  /**
   * Private, so an instance exists only after bind has found every view.
   */
  private ActivityMainBinding(@NonNull DrawerLayout rootView, @NonNull ImageView btConnect,
      @NonNull ImageButton btMenu, @NonNull Button btSubscription,
      @NonNull DrawerLayout drawerLayout, @NonNull LinearLayout llRootView,
      @NonNull NavigationView navView, @NonNull TextView tvAboveConnect,
      @NonNull TextView tvExpiresIn, @NonNull TextView tvExpiresInLabel,
      @NonNull TextView tvMessage, @NonNull TextView tvStatus, @NonNull TextView tvSubscription,
      @NonNull TextView tvSubscriptionLabel, @NonNull RelativeLayout vsConnect) {
    this.rootView = rootView;
    this.btConnect = btConnect;
    this.btMenu = btMenu;
    this.btSubscription = btSubscription;
    this.drawerLayout = drawerLayout;
    this.llRootView = llRootView;
    this.navView = navView;
    this.tvAboveConnect = tvAboveConnect;
    this.tvExpiresIn = tvExpiresIn;
    this.tvExpiresInLabel = tvExpiresInLabel;
    this.tvMessage = tvMessage;
    this.tvStatus = tvStatus;
    this.tvSubscription = tvSubscription;
    this.tvSubscriptionLabel = tvSubscriptionLabel;
    this.vsConnect = vsConnect;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false so that root is the layout's own top view rather
    // than parent, then attaches by hand. When attachToParent is true, parent must be non-null or
    // addView throws.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the id of the view that was not found.
    int id;
    // Each step sets id before its lookup and breaks out of this labeled block on null. The
    // successful path returns inside the block, so the code after it runs only after a break.
    missingId: {
      id = R.id.btConnect;
      ImageView btConnect = ViewBindings.findChildViewById(rootView, id);
      if (btConnect == null) {
        break missingId;
      }

      id = R.id.btMenu;
      ImageButton btMenu = ViewBindings.findChildViewById(rootView, id);
      if (btMenu == null) {
        break missingId;
      }

      id = R.id.btSubscription;
      Button btSubscription = ViewBindings.findChildViewById(rootView, id);
      if (btSubscription == null) {
        break missingId;
      }

      // ViewBindings.findChildViewById searches only below the root, so the root is cast instead
      // of looked up. The cast throws ClassCastException if the layout's top view is not a
      // DrawerLayout.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.llRootView;
      LinearLayout llRootView = ViewBindings.findChildViewById(rootView, id);
      if (llRootView == null) {
        break missingId;
      }

      id = R.id.nav_view;
      NavigationView navView = ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      id = R.id.tvAboveConnect;
      TextView tvAboveConnect = ViewBindings.findChildViewById(rootView, id);
      if (tvAboveConnect == null) {
        break missingId;
      }

      id = R.id.tvExpiresIn;
      TextView tvExpiresIn = ViewBindings.findChildViewById(rootView, id);
      if (tvExpiresIn == null) {
        break missingId;
      }

      id = R.id.tvExpiresInLabel;
      TextView tvExpiresInLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvExpiresInLabel == null) {
        break missingId;
      }

      id = R.id.tvMessage;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvSubscription;
      TextView tvSubscription = ViewBindings.findChildViewById(rootView, id);
      if (tvSubscription == null) {
        break missingId;
      }

      id = R.id.tvSubscriptionLabel;
      TextView tvSubscriptionLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvSubscriptionLabel == null) {
        break missingId;
      }

      id = R.id.vsConnect;
      RelativeLayout vsConnect = ViewBindings.findChildViewById(rootView, id);
      if (vsConnect == null) {
        break missingId;
      }

      // The root is passed twice, as rootView and as drawerLayout.
      return new ActivityMainBinding((DrawerLayout) rootView, btConnect, btMenu, btSubscription,
          drawerLayout, llRootView, navView, tvAboveConnect, tvExpiresIn, tvExpiresInLabel,
          tvMessage, tvStatus, tvSubscription, tvSubscriptionLabel, vsConnect);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
