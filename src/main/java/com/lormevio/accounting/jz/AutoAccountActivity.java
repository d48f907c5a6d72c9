/*
 * Lists the current user's recurring-entry configs. loadConfigs runs two separate queries: one
 * feeds the config list to the adapter and one feeds the ids of configs that cannot be enabled. It
 * runs once in onCreate and again whenever an AutoConfigEvent or a UserChangedEvent arrives on the
 * app bus. The edit button toggles the adapter's delete mode and its own label, and back leaves
 * delete mode before it closes the screen. The add button opens AddAutoAccountActivity with no
 * config.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.AutoAccountConfigAdapter;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.event.AutoConfigEvent;
import com.lormevio.accounting.event.UserChangedEvent;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.Logger;

import java.util.List;

import rx.Subscriber;
import rx.functions.Action1;

/**
 * 周期记账列表：开关、删除（编辑模式）、点击修改，"添加"新建
 */
public class AutoAccountActivity extends BaseActivity implements View.OnClickListener {

    private Logger logger = new Logger();
    /**
     * Holds the configs, the disabled ids and the delete mode; the edit button's label must follow
     * its delete mode.
     */
    private AutoAccountConfigAdapter configAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_account);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        findViewById(R.id.auto_edit).setOnClickListener(this);
        findViewById(R.id.auto_add).setOnClickListener(this);

        ListView configs = (ListView) findViewById(R.id.auto_list);
        // The empty view shows while the adapter has no configs.
        configs.setEmptyView(findViewById(R.id.auto_empty));
        configAdapter = new AutoAccountConfigAdapter(this);
        configs.setAdapter(configAdapter);

        addSubscription(JZApp.getEBus().toObservable().subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                // Any other bus event is ignored; these two mean the list or the user may have
                // changed.
                if (o instanceof AutoConfigEvent || o instanceof UserChangedEvent) {
                    loadConfigs();
                }
            }
        }));
        // First load; later loads come only from bus events.
        loadConfigs();
    }

    private void loadConfigs() {
        // The user is read on each call, so after a UserChangedEvent the new user's configs are
        // loaded.
        User user = JZApp.getCurrentUser();
        addSubscription(DataManager.getInstance().getAutoConfigService().getAutoConfigList(this, user)
                .compose(JZApp.<List<AutoConfig>>workerThreadChange())
                .subscribe(new Subscriber<List<AutoConfig>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.d("getAutoConfigList failed", e);
                        showToast("读取周期记账失败！");
                    }

                    @Override
                    public void onNext(List<AutoConfig> autoConfigs) {
                        configAdapter.setData(autoConfigs, false);
                    }
                }));
        // 资金账户已删除的配置不能开启
        addSubscription(DataManager.getInstance().getAutoConfigService().getDisabledConfigIds(this, user)
                .compose(JZApp.<List<String>>workerThreadChange())
                .subscribe(new Subscriber<List<String>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The failure is only logged; the adapter keeps the disabled ids it
                        // already had, and the config list still loads.
                        logger.d("getDisabledConfigIds failed", e);
                    }

                    @Override
                    public void onNext(List<String> configIds) {
                        // The two queries are independent, so this may reach the adapter before or
                        // after setData.
                        configAdapter.setDisabledConfigIds(configIds);
                    }
                }));
    }

    @Override
    public void onBackPressed() {
        // In delete mode, back only leaves that mode and resets the label to the one onClick uses
        // when delete mode is off.
        if (configAdapter.isDeleteMode()) {
            configAdapter.setDeleteMode(false);
            ((TextView) findViewById(R.id.auto_edit)).setText("编辑");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.auto_edit:
                // Toggles the mode, and the label then shows the action that ends the current
                // mode.
                boolean deleteMode = !configAdapter.isDeleteMode();
                configAdapter.setDeleteMode(deleteMode);
                ((TextView) v).setText(deleteMode ? "完成" : "编辑");
                break;
            case R.id.auto_add:
                // A null config starts the add screen without a config to edit.
                startActivity(AddAutoAccountActivity.getStartIntent(this, null));
                break;
        }
    }
}
