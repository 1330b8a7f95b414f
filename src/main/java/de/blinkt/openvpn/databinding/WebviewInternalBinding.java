/*
 * Binds the webview_internal layout to typed fields. inflate loads the layout, adds it to the
 * parent only when asked, and passes the root to bind. bind finds the WebView and TextView by id
 * and wraps them together with the root, so callers reach them through fields rather than repeated
 * lookups.
 */
package de.blinkt.openvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.blinkt.openvpn.R;

public final class WebviewInternalBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final WebView internalWebview;

  @NonNull
  public final TextView urlTextview;

  private WebviewInternalBinding(@NonNull LinearLayout rootView,
      @NonNull WebView internalWebview, @NonNull TextView urlTextview) {
    this.rootView = rootView;
    this.internalWebview = internalWebview;
    this.urlTextview = urlTextview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WebviewInternalBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the returned root is detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WebviewInternalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false keeps the view out of the parent, and addView below
    // attaches it instead; when attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.webview_internal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WebviewInternalBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A missing view breaks out with id still holding the failed lookup, so the error names it;
    // for example, if only url_textview is absent, its resource name is reported.
    missingId: {
      id = R.id.internal_webview;
      WebView internalWebview = ViewBindings.findChildViewById(rootView, id);
      if (internalWebview == null) {
        break missingId;
      }

      id = R.id.url_textview;
      TextView urlTextview = ViewBindings.findChildViewById(rootView, id);
      if (urlTextview == null) {
        break missingId;
      }

      // The cast requires the root view to be a LinearLayout; any other root type throws
      // ClassCastException.
      return new WebviewInternalBinding((LinearLayout) rootView, internalWebview, urlTextview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
