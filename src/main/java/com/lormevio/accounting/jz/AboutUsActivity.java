/*
 * Shows the about screen: it sets up the toolbar, sends three clickable rows to one click handler,
 * and fills the contact phone row from a stored preference. Two rows open in-app web pages; the
 * third hands the displayed number to the system dialer.
 */
package com.lormevio.accounting.jz;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;

public class AboutUsActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        applyToolbarSkin();
    }

    /**
     * Registers this activity as the listener for all three rows, so onClick dispatches purely by
     * view id.
     */
    private void applyToolbarSkin() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        findViewById(R.id.user_protocol).setOnClickListener(this);
        findViewById(R.id.team_intro).setOnClickListener(this);
        TextView tv = (TextView) findViewById(R.id.call_us_phone);
        String phone = AppUtils.getPreference(getContext(), "telephone");
        // When the "telephone" preference is empty or absent, the layout's own text stays, and
        // that text is what applyBackground later dials.
        if (!TextUtils.isEmpty(phone)) {
            tv.setText(phone);
        }
        findViewById(R.id.call_us).setOnClickListener(this);
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_protocol:
                AppUtils.openWebPage(this, "用户协议", "http://ledger.example/protocol.html");
                break;
            case R.id.team_intro:
                AppUtils.openWebPage(this, "团队简介", "http://ledger.example/about.html");
                break;
            case R.id.call_us:
                applyBackground();
                break;
        }
    }

    /**
     * Reads the number back from the TextView rather than the preference, so it dials whatever is
     * displayed; ACTION_DIAL opens the dialer prefilled with "tel:" plus that text without placing
     * the call.
     */
    private void applyBackground() {
        String phone = ((TextView) findViewById(R.id.call_us_phone)).getText().toString();
        Intent callIntent = new Intent();
        callIntent.setAction(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + phone));
        startActivity(callIntent);
    }

}
