/*
 * Entry screen that gates the app on the terms of service. If the tos_accepted preference is
 * already true, it forwards to MainActivity and finishes without showing anything. Otherwise it
 * shows the terms text, and its button opens TosActivity on page 4 and finishes this screen.
 */
package com.melrorel.vpn.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melrorel.vpn.R;

public class TosAcceptActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Once TosActivity has recorded tos_accepted, a start goes straight on to MainActivity.
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("tos_accepted", false)) {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.tos_accept);

        Button btClose = findViewById(R.id.close_button);
        btClose.setOnClickListener( listener -> {
            Intent intent = new Intent(getApplicationContext(), TosActivity.class);
            intent.putExtra("page", 4);
            startActivity(intent);
            finish();
        });
        TextView tvTosText = findViewById(R.id.tvTosText1);
        // The tos_text1 string is parsed as HTML, so markup in the resource is shown formatted.
        tvTosText.setText(Html.fromHtml(getString(R.string.tos_text1)));
    }
}
