/*
 * Shows the current books' records for one day, today at first, with that day's income and expense
 * totals. loadDay queries the records for the day held in date, adds up the amounts by type and
 * hands the items, the day and both totals to DayRecordAdapter. The pick button opens a date
 * picker preset to the shown day; choosing a day replaces date and reloads. An AccountEvent or
 * UserChangedEvent on the event bus reloads the same day.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.DayRecordAdapter;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.event.AccountEvent;
import com.lormevio.accounting.event.UserChangedEvent;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import rx.Subscriber;
import rx.functions.Action1;

/**
 * 日历：某一天的流水（默认今天），点"选择日期"换一天
 */
public class DayChargeActivity extends BaseActivity implements View.OnClickListener {

    private Logger logger = new Logger();
    private DayRecordAdapter dayAdapter;
    /**
     * The day on display; only the picker callback changes it.
     */
    private Date date = new Date();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_day_charge);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        findViewById(R.id.pick_day).setOnClickListener(this);

        RecyclerView records = (RecyclerView) findViewById(R.id.day_list);
        dayAdapter = new DayRecordAdapter(this);
        records.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        records.setAdapter(dayAdapter);

        addSubscription(JZApp.getEBus().toObservable().subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                if (o instanceof AccountEvent || o instanceof UserChangedEvent) {
                    loadDay();
                }
            }
        }));
        loadDay();
    }

    private void loadDay() {
        // Copies the field so the adapter receives the day this query used, even if another day is
        // picked before the result arrives.
        final Date day = date;
        // The user and books are read on every load, so a user change makes the next load query
        // the new user's books.
        User user = JZApp.getCurrentUser();
        addSubscription(DataManager.getInstance().getChargeService().loadChargeItemsOnDate(this, user, day, user.getBooksType().getBooksId())
                .compose(JZApp.<List<ChargeItemData>>workerThreadChange())
                .subscribe(new Subscriber<List<ChargeItemData>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.d("loadChargeItemsOnDate failed", e);
                        showToast("读取流水失败！");
                    }

                    @Override
                    public void onNext(List<ChargeItemData> items) {
                        // 类型0为收入，其它为支出
                        double income = 0, expense = 0;
                        for (ChargeItemData item : items) {
                            // For example, amounts 50 with type 0 and 20 and 30 with other types
                            // give income 50 and expense 50.
                            if (item.getType() == 0) {
                                income += item.getMoney();
                            } else {
                                expense += item.getMoney();
                            }
                        }
                        dayAdapter.setData(items, day, income, expense);
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pick_day:
                // The picker is preset from date, so it opens on the day currently shown.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
                        Calendar picked = Calendar.getInstance();
                        // Calendar.getInstance keeps the current time of day, and Calendar.set
                        // expects a zero-based month.
                        picked.set(year, monthOfYear, dayOfMonth);
                        date = picked.getTime();
                        loadDay();
                    }
                });
                dialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                dialog.show();
                break;
        }
    }
}
