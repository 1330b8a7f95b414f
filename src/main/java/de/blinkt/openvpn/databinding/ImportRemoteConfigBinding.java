/*
 * Binds the import_remote_config layout to typed fields. The layout holds a server name field, two
 * radio buttons inside a radio group, user name and password fields, and an autologin checkbox.
 * inflate loads the layout and passes its root to bind, which looks up all seven children by id in
 * field order and only then builds the binding. If any lookup returns null, bind throws a
 * NullPointerException naming that id, so it never returns a partly filled binding.
 */
package de.blinkt.openvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.blinkt.openvpn.R;

public final class ImportRemoteConfigBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Field names are camel-case forms of the layout ids; for example, as_servername becomes
   * asServername.
   */
  @NonNull
  public final EditText asServername;

  @NonNull
  public final RadioButton importChoiceAs;

  @NonNull
  public final RadioButton importChoiceUrl;

  @NonNull
  public final RadioGroup importSourceGroup;

  @NonNull
  public final EditText password;

  @NonNull
  public final CheckBox requestAutologin;

  @NonNull
  public final EditText username;

  /**
   * Takes views that bind has already found; it is private, so bind is the only way to create an
   * instance.
   */
  private ImportRemoteConfigBinding(@NonNull LinearLayout rootView,
      @NonNull EditText asServername, @NonNull RadioButton importChoiceAs,
      @NonNull RadioButton importChoiceUrl, @NonNull RadioGroup importSourceGroup,
      @NonNull EditText password, @NonNull CheckBox requestAutologin, @NonNull EditText username) {
    this.rootView = rootView;
    this.asServername = asServername;
    this.importChoiceAs = importChoiceAs;
    this.importChoiceUrl = importChoiceUrl;
    this.importSourceGroup = importSourceGroup;
    this.password = password;
    this.requestAutologin = requestAutologin;
    this.username = username;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ImportRemoteConfigBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImportRemoteConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached so the returned root is the form's LinearLayout, then attaches it only on
    // request. Passing attachToParent as true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.import_remote_config, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImportRemoteConfigBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the id of the view that was not found.
    int id;
    // Each step assigns id before its lookup, so a break leaves id naming the view that was
    // absent.
    missingId: {
      id = R.id.as_servername;
      EditText asServername = ViewBindings.findChildViewById(rootView, id);
      if (asServername == null) {
        break missingId;
      }

      id = R.id.import_choice_as;
      RadioButton importChoiceAs = ViewBindings.findChildViewById(rootView, id);
      if (importChoiceAs == null) {
        break missingId;
      }

      id = R.id.import_choice_url;
      RadioButton importChoiceUrl = ViewBindings.findChildViewById(rootView, id);
      if (importChoiceUrl == null) {
        break missingId;
      }

      // The group is looked up by its own id rather than reached through its radio buttons, so the
      // layout must give it one.
      id = R.id.import_source_group;
      RadioGroup importSourceGroup = ViewBindings.findChildViewById(rootView, id);
      if (importSourceGroup == null) {
        break missingId;
      }

      id = R.id.password;
      EditText password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      id = R.id.request_autologin;
      CheckBox requestAutologin = ViewBindings.findChildViewById(rootView, id);
      if (requestAutologin == null) {
        break missingId;
      }

      id = R.id.username;
      EditText username = ViewBindings.findChildViewById(rootView, id);
      if (username == null) {
        break missingId;
      }

      // This cast fails with ClassCastException unless the layout's top view is a LinearLayout.
      return new ImportRemoteConfigBinding((LinearLayout) rootView, asServername, importChoiceAs,
          importChoiceUrl, importSourceGroup, password, requestAutologin, username);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
