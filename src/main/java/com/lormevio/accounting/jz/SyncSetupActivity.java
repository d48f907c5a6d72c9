/*
 * Shows one switch bound to the automatic-sync preference. The switch starts from
 * AppUtils.isAutoSyncEnabled, and each change is written back under SP_KEY_SYNC_ALL_NET as the
 * string "true" or "false".
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.widget.CompoundButton;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;

/**
 * 同步设置：移动网络下是否自动同步（SP_KEY_SYNC_ALL_NET，"true"/"false"，未设置时为 true）
 */
public class SyncSetupActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_setup);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("同步设置");
        SwitchCompat syncAllNet = (SwitchCompat) findViewById(R.id.sync_all_net);
        // Set before the listener is attached, so showing the saved state does not write it back.
        syncAllNet.setChecked(AppUtils.isAutoSyncEnabled(this));
        syncAllNet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is written immediately; there is no separate save step.
                AppUtils.putPreference(getApplicationContext(), "SP_KEY_SYNC_ALL_NET", String.valueOf(isChecked));
            }
        });
    }
}
