/*
 * Binds the dialog_subscriptions layout, a LinearLayout holding a button and a list, to typed
 * fields. inflate loads the layout and passes its root to bind, which checks both children by id.
 * bind fails with a NullPointerException naming the first id it cannot find.
 */
package de.blinkt.openvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.blinkt.openvpn.R;

public final class DialogSubscriptionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btGooglePlay;

  @NonNull
  public final ListView lvSubscriptions;

  private DialogSubscriptionsBinding(@NonNull LinearLayout rootView, @NonNull Button btGooglePlay,
      @NonNull ListView lvSubscriptions) {
    this.rootView = rootView;
    this.btGooglePlay = btGooglePlay;
    this.lvSubscriptions = lvSubscriptions;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSubscriptionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSubscriptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that root is the dialog's own LinearLayout. Attaching happens
    // afterwards and then needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_subscriptions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSubscriptionsBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the id of the view that was not found.
    int id;
    // btGooglePlay is looked up before lvSubscriptions; a null result breaks out with id still
    // naming the view that failed.
    missingId: {
      id = R.id.btGooglePlay;
      Button btGooglePlay = ViewBindings.findChildViewById(rootView, id);
      if (btGooglePlay == null) {
        break missingId;
      }

      id = R.id.lvSubscriptions;
      ListView lvSubscriptions = ViewBindings.findChildViewById(rootView, id);
      if (lvSubscriptions == null) {
        break missingId;
      }

      // This cast throws ClassCastException if the root is not a LinearLayout.
      return new DialogSubscriptionsBinding((LinearLayout) rootView, btGooglePlay, lvSubscriptions);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
