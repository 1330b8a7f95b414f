/*
 * Shows either a policy document or the generated OpenVPN config file in a WebView, chosen by the
 * "page" int extra. Page 4 uses its own layout, and its close button stores "tos_accepted" as true
 * in the default shared preferences and then opens MainActivity. Every other page just closes.
 * onCreate must inflate the layout before setPage runs, because setPage looks up its views.
 */
package com.melrorel.vpn.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melrorel.vpn.R;

import de.blinkt.openvpn.core.VPNLaunchHelper;

public class TosActivity extends AppCompatActivity {

  // Page ids: -1 shows the generated OpenVPN config, 0..3 single policies, 4 all policies combined
  private void setPage(int pageId) {
    // Page 4 leaves header1 null, and an id outside the switch leaves both values null.
    String header1 = null, url = null;
    switch (pageId) {
      case 0:
        header1 = "Terms of Service";
        url = "file:///android_asset/terms_of_service.html";
        break;
      case 1:
        header1 = "Privacy Policy";
        url = "file:///android_asset/privacy_policy.html";
        break;
      case 2:
        header1 = "Cookie Policy";
        url = "file:///android_asset/cookie_policy.html";
        break;
      case 3:
        header1 = "Acceptable Use Policy";
        url = "file:///android_asset/acceptable_use_policy.html";
        break;
      case 4:
        url = "file:///android_asset/tos_pp_cp_aup.html";
        break;
      case -1:
        url = "file://" + VPNLaunchHelper.getConfigFilePath(getApplicationContext());
        header1 = "Config OVPN";
        break;
    }

    TextView t = findViewById(R.id.header1);
    // Either header view may be absent from the inflated layout, so a missing one is skipped.
    if (t != null) t.setText(header1);
    t = findViewById(R.id.header2);
    if (t != null) t.setText("Last updated on 22 April 2021");

    WebView wv = findViewById(R.id.webView);
    WebSettings settings = wv.getSettings();
    settings.setAllowFileAccess(true);

    wv.setVerticalScrollBarEnabled(true);
    wv.loadUrl(url);
    // Policy pages show the layout's background, while the config text gets a white backing.
    wv.setBackgroundColor(pageId != -1 ? Color.TRANSPARENT : Color.WHITE);
    wv.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Defaults to 4, the combined acceptance page, when the extra is missing.
    int pageId = getIntent().getIntExtra("page", 4);
    setContentView(pageId == 4 ? R.layout.tos_pp_cp_aup : R.layout.terms_of_service);

    Button b = findViewById(R.id.close_button);
    b.setOnClickListener(v -> {
      // Only the combined page records acceptance. Every page finishes below.
      if (pageId == 4) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("tos_accepted", true).apply();
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
      }
      finish();
    });
    setPage(pageId);
  }
}
