/*
 * Fills a ListView with reminders. Each row shows an icon chosen by reminder type, the title and
 * the memo, and an on/off switch. Turning a switch writes the new state through the remind service
 * on a worker thread. A nonzero result then restarts reminder checking and schedules a delayed
 * sync.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.Switch;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.sync.AccountRemindService;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Logger;

import rx.Subscriber;

public class RemindListAdapter extends BaseListAdapter<Remind> {

    private Logger logger = new Logger();

    public RemindListAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, and ViewFinder.findCachedView looks up their child views.
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.list_remind_item, parent, false);
        }
        final Remind remind = getData().get(position);
        TextView tvTitle = ViewFinder.findCachedView(convertView, R.id.remind_title);
        TextView tvMemo = ViewFinder.findCachedView(convertView, R.id.remind_memo);
        Switch reminSwitch = ViewFinder.findCachedView(convertView, R.id.remind_switch);
        JZImageView iconView = ViewFinder.findCachedView(convertView, R.id.remind_img);
        tvMemo.setVisibility(TextUtils.isEmpty(remind.getMemo()) ? View.GONE : View.VISIBLE);
        int drawable = R.drawable.ic_tixing;
        // Types 2, 3 and 4 get their own icons; any other type keeps the generic reminder icon.
        switch (remind.getType()) {
            case 2:
                drawable = R.drawable.ft_creditcard;
                break;
            case 3:
                drawable = R.drawable.ft_yingshouqian;
                break;
            case 4:
                drawable = R.drawable.ft_qiankuan;
                break;
        }
        iconView.setImageResource(drawable);
        tvTitle.setText(remind.getName());
        tvMemo.setText(remind.getMemo());
        // The old listener is removed before setting the checked state, so that binding a recycled
        // row does not fire an update for the reminder it showed before.
        reminSwitch.setOnCheckedChangeListener(null);
        // State 1 means on; any other value shows the switch as off.
        reminSwitch.setChecked(remind.getState() == 1);
        reminSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateRemindStatus(remind, isChecked);
            }
        });
        return convertView;
    }

    /**
     * A result of 0 means no reminder row changed and is only logged. Errors are logged too, and
     * in both cases the switch keeps its new position.
     */
    private void updateRemindStatus(final Remind remind, final boolean isChecked) {
        DataManager.getInstance().getRemindService().setRemindState(getContext(), remind.getUser(),
                remind.getRemindId(), isChecked)
                .compose(JZApp.<Integer>workerThreadChange())
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error("updateRemindStatus failed!", e);
                    }

                    @Override
                    public void onNext(Integer integer) {
                        handleResult(integer);
                    }

                    public void handleResult(Integer integer) {
                        if (integer == 0) {
                            logger.error("updateRemindStatus failed!");
                        } else {
                            AccountRemindService.startCheckRemind(getContext());
                            JZApp.doDelaySync();
                        }
                    }
                });
    }
}
