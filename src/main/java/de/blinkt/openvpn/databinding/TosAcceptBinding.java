/*
 * Binds the tos_accept layout, a LinearLayout with a close button and a text view, to typed
 * fields. inflate loads it, and bind looks up the two children, throwing a NullPointerException
 * that names any id it cannot find.
 */
package de.blinkt.openvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.blinkt.openvpn.R;

public final class TosAcceptBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button closeButton;

  /**
   * The same object as the root: bind fills it by casting rootView, not by a lookup.
   */
  @NonNull
  public final LinearLayout llRootView;

  @NonNull
  public final TextView tvTosText1;

  private TosAcceptBinding(@NonNull LinearLayout rootView, @NonNull Button closeButton,
      @NonNull LinearLayout llRootView, @NonNull TextView tvTosText1) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.llRootView = llRootView;
    this.tvTosText1 = tvTosText1;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TosAcceptBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TosAcceptBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.tos_accept, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TosAcceptBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the id of the view that was not found.
    int id;
    missingId: {
      id = R.id.close_button;
      Button closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      // findChildViewById searches only below the root, so the root is cast here instead. This
      // step cannot fail on a missing view, only on a root that is not a LinearLayout.
      LinearLayout llRootView = (LinearLayout) rootView;

      id = R.id.tvTosText1;
      TextView tvTosText1 = ViewBindings.findChildViewById(rootView, id);
      if (tvTosText1 == null) {
        break missingId;
      }

      // rootView fills both the root and llRootView.
      return new TosAcceptBinding((LinearLayout) rootView, closeButton, llRootView, tvTosText1);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
