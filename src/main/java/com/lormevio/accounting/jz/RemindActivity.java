/*
 * Shows the current user's reminds in a ListView, with a separate view displayed while the list is
 * empty. loadReminds runs once in onCreate and again whenever the app's event bus carries a
 * UserChangedEvent, so the list follows a change of user. Each load fetches the reminds through
 * DataManager's remind service and passes the list to RemindListAdapter.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.RemindListAdapter;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.event.UserChangedEvent;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.Logger;

import java.util.List;

import rx.Subscriber;
import rx.functions.Action1;

/**
 * 提醒列表，每个提醒一个开关
 */
public class RemindActivity extends BaseActivity {

    private Logger logger = new Logger();
    private RemindListAdapter remindAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remind);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ListView reminds = (ListView) findViewById(R.id.remind_list);
        reminds.setEmptyView(findViewById(R.id.remind_empty));
        remindAdapter = new RemindListAdapter(this);
        reminds.setAdapter(remindAdapter);

        // Subscribed before the first load so that a later user change triggers a reload; other
        // event types are ignored.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                if (o instanceof UserChangedEvent) {
                    loadReminds();
                }
            }
        }));
        loadReminds();
    }

    private void loadReminds() {
        // Each call registers a new subscription through addSubscription. A failed load is logged
        // and shown as a toast, and the adapter keeps whatever it showed before.
        addSubscription(DataManager.getInstance().getRemindService().getReminds(this, JZApp.getCurrentUser())
                .compose(JZApp.<List<Remind>>workerThreadChange())
                .subscribe(new Subscriber<List<Remind>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.d("getReminds failed", e);
                        showToast("读取提醒失败！");
                    }

                    @Override
                    public void onNext(List<Remind> reminds) {
                        remindAdapter.setData(reminds, false);
                    }
                }));
    }
}
