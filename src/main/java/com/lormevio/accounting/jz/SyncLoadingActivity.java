/*
 * Waits on the app event bus and closes itself when a UserChangedEvent or an AccountErrorEvent
 * arrives. The skip button and the back key share onBackPressed, which sets RESULT_OK before
 * finishing. Closing because of an event sets no result, so the caller receives Android's default
 * RESULT_CANCELED and can tell the two cases apart.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.view.View;

import rx.functions.Action1;

import com.lormevio.accounting.R;
import com.lormevio.accounting.event.AccountErrorEvent;
import com.lormevio.accounting.event.UserChangedEvent;

/**
 * 登录后等待首次同步结束（SyncService 发出 UserChangedEvent 或 AccountErrorEvent）后返回。
 * 用户不等待（先去记账或返回键）时返回 RESULT_OK，MainActivity 提示数据仍在加载。
 */
public class SyncLoadingActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_loading);
        findViewById(R.id.skip_loading).setOnClickListener(this);
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Action1<Object>() {
            @Override
            public void call(Object event) {
                if (event instanceof UserChangedEvent || event instanceof AccountErrorEvent) {
                    // 同步已结束
                    finish();
                }
            }
        }));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.skip_loading) {
            // Routed through onBackPressed so that skipping and pressing back return the same
            // result.
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called; the result is set and finish is called directly.
        setResult(RESULT_OK);
        finish();
    }
}
