/*
 * Lets the user pick a start date and then an end date on a DateSegmentPicker and returns both as
 * millisecond extras. The intent carries the minimum date, an optional start (a positive value
 * skips straight to picking the end) and an optional title. It queries, month by month from the
 * current month back to the minimum month, which dates have charges, and marks them on the picker.
 * The first pick fills the start label and switches to end picking. The second pick animates the
 * end label, and when that animation ends it sets RESULT_OK with both times and finishes.
 */
package com.lormevio.accounting.jz;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.TextView;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.service.ChargeQueryService;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.ui.DateSegmentPicker;
import com.lormevio.accounting.util.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DataExportSegmentPickActivity extends BaseActivity implements DateSegmentPicker.OnDateSegmentPickedListener {

    /**
     * Result keys read by DataExportActivity.onActivityResult.
     */
    public static final String EXTRA_RESULT_START_DATE = "RESULT_START_DATE";
    public static final String EXTRA_RESULT_END_DATE = "RESULT_END_DATE";

    private static final String EXTRA_MIN_DATE = "PARAM_MIN_DATE";
    private static final String EXTRA_START_DATE = "PARAM_START_DATE";
    private static final String EXTRA_TITLE = "PARAM_TITLE";

    private Logger logger = new Logger();

    private View rootView;
    private DateSegmentPicker datePicker;
    /**
     * Pattern without zero-padding, shared by the start and end labels.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年M月d日", Locale.CHINA);

    public static Intent createIntent(Context context, long minDate, long startDate) {
        return createIntent(context, minDate, startDate, null);
    }

    /**
     * A null or empty title keeps the default title. A startDate of zero or less means no start
     * has been chosen.
     */
    public static Intent createIntent(Context context, long minDate, long startDate, String title) {
        Intent intent = new Intent(context, DataExportSegmentPickActivity.class);
        intent.putExtra(EXTRA_START_DATE, startDate);
        intent.putExtra(EXTRA_MIN_DATE, minDate);
        intent.putExtra(EXTRA_TITLE, title);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_export_segment);
        rootView = findViewById(R.id.rootView);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        String title = getIntent().getStringExtra(EXTRA_TITLE);

        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }

        // Falls back to the current time when the extra is missing.
        long minDateLong = getIntent().getLongExtra(EXTRA_MIN_DATE, System.currentTimeMillis());

        final long startDate = getIntent().getLongExtra(EXTRA_START_DATE, -1L);

        datePicker = (DateSegmentPicker) findViewById(R.id.date_segment_picker);
        datePicker.setDateSegmentPickedListener(this);
        // Default mode; the branch below switches to end picking when a start is given.
        datePicker.setPickingStart(true);
        // 不可选起始之前
        Calendar minCalendar = Calendar.getInstance();
        minCalendar.setTimeInMillis(minDateLong);
        // Only the year and month of the minimum reach the picker; the day is dropped here.
        datePicker.setMinDate(minCalendar.get(Calendar.YEAR), minCalendar.get(Calendar.MONTH));

        // Callers pass -1 for no start, and any positive time counts as a chosen start.
        if (startDate > 0) {
            // 已选择了起始日期，可选结束日期
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTimeInMillis(startDate);
            datePicker.setDateStart(startCalendar);
            datePicker.setPickingStart(false);
            datePicker.setScrollY(0);

            // Posted so that it runs after layout: the animation reads the label's height and the
            // indicator's width, which are still zero before the views are measured.
            datePicker.post(new Runnable() {
                @Override
                public void run() {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(startDate);
                    updateSegmentViews(true, calendar, null);
                }
            });
        } else {
            datePicker.setPickingStart(true);
            datePicker.setScrollY(0);
        }

        loadMonthsWithRecords(minCalendar.getTime());
    }

    private void loadMonthsWithRecords(final Date minDate) {
        // A minimum in the future would emit no months, so the query is skipped.
        if (minDate.getTime() <= System.currentTimeMillis()) {
            final ChargeQueryService chargeQueryService = DataManager.getInstance().getChargeService();
            final Context appContext = getApplicationContext();
            final User user = JZApp.getCurrentUser();

            // 从当前月份往前逐月发出，直到最早月份
            addSubscription(Observable.create(new Observable.OnSubscribe<int[]>() {
                @Override
                public void call(Subscriber<? super int[]> subscriber) {
                    Calendar currentCal = Calendar.getInstance();
                    Calendar startCal = Calendar.getInstance();
                    startCal.setTime(minDate);

                    int currentYear = currentCal.get(Calendar.YEAR);
                    int currentMonth = currentCal.get(Calendar.MONTH);
                    int startYear = startCal.get(Calendar.YEAR);
                    int startMonth = startCal.get(Calendar.MONTH);

                    // For example, if the current month is February of year Y and the minimum is
                    // December of Y-1, it emits (Y,1), (Y,0) and (Y-1,11); the month then becomes
                    // 10 of Y-1 and the loop stops.
                    while (startYear < currentYear || (startYear == currentYear && startMonth <= currentMonth)) {
                        subscriber.onNext(new int[]{currentYear, currentMonth});
                        currentMonth--;
                        if (currentMonth < 0) {
                            currentYear--;
                            currentMonth = 11;
                        }
                    }
                }
            }).flatMap(new Func1<int[], Observable<List<String>>>() {
                @Override
                public Observable<List<String>> call(int[] ym) {
                    // The service takes one-based months, while Calendar months start at zero.
                    int month = ym[1] + 1;
                    return chargeQueryService.getMonthChargeDates(appContext, user, ym[0], month, user.getBooksType().getBooksId());
                }
            }).map(new Func1<List<String>, MonthRecords>() {
                @Override public MonthRecords call(List<String> images) {
                    // An empty list maps to null, which showMonthRecords ignores.
                    MonthRecords month = null;
                    if (images.size() == 0) {

                    } else {
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                        SparseBooleanArray days = new SparseBooleanArray(images.size());
                        try {
                            Calendar calendar = Calendar.getInstance();
                            int year = 0;
                            // Each list comes from a single month's query, so year and month are
                            // read from the first date only; year 0 marks "not read yet".
                            int yearMonth = 0;
                            for (String image : images) {
                                Date date = format.parse(image);
                                calendar.setTime(date);
                                // Marks each day of the month that has a charge; duplicate dates
                                // set the same key again.
                                days.put(calendar.get(Calendar.DAY_OF_MONTH), true);
                                if (year == 0) {
                                    year = calendar.get(Calendar.YEAR);
                                    yearMonth = calendar.get(Calendar.MONTH);
                                }
                            }
                            month = new MonthRecords(year, yearMonth, days);
                        } catch (ParseException e) {
                            new Logger().error("parse charge date failed!");
                        }
                    }
                    return month;
                }
            }).compose(JZApp.workerThreadChange()).subscribe(new Subscriber() {
                @Override
                public void onNext(Object o) {
                    MonthRecords images = (MonthRecords) o;
                    showMonthRecords(images);
                }

                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    logger.error("loadMonthHasRecords failed !", e);
                }

                public void showMonthRecords(MonthRecords images) {
                    // Skips months with no records and months whose parsing failed.
                    if (images != null && images.year != 0) {
                        datePicker.setMonthAccounts(images.year, images.month, images.days);
                    }
                }
            }));
        }
    }

    @Override
    public void onDateSegmentPicked(Calendar start, Calendar end) {
        // A pick with both dates null is logged and otherwise ignored.
        if (start == null && end == null) {
            logger.warn("onDateSegmentPicked but null date！");
        } else if (datePicker.isPickingStart()) {
            updateSegmentViews(true, start, end);
            // The next pick will set the end date.
            datePicker.setPickingStart(false);
        } else {
            updateSegmentViews(false, start, end);
        }
    }

    /**
     * The start path reads only start and the end path reads only end, so the other calendar may
     * be null.
     */
    private void updateSegmentViews(boolean isStart, final Calendar start, final Calendar end) {
        TextView dateText;
        TextView descText;
        if (isStart) {
            descText = (TextView) ViewFinder.findCachedView(rootView, R.id.start_desc);
            dateText = (TextView) ViewFinder.findCachedView(rootView, R.id.start_date);
            dateText.setText(dateFormat.format(start.getTime()));
        } else {
            descText = (TextView) ViewFinder.findCachedView(rootView, R.id.end_desc);
            dateText = (TextView) ViewFinder.findCachedView(rootView, R.id.end_date);
            dateText.setText(dateFormat.format(end.getTime()));
        }
        View indicator = findViewById(R.id.date_indicator);
        List<Animator> animators = new ArrayList<>(4);
        animators.add(ObjectAnimator.ofFloat(descText, "textSize", 18f, 12f));
        // The description moves up by the date label's height divided by 1.8; for a 36-pixel label
        // it rises 20 pixels.
        animators.add(ObjectAnimator.ofFloat(descText, "translationY", 0, -dateText.getHeight() / 1.8f));
        animators.add(ObjectAnimator.ofFloat(dateText, "alpha", 0f, 1f));
        if (isStart) {
            // The indicator slides across by its own width only after the start is picked.
            animators.add(ObjectAnimator.ofFloat(indicator, "translationX", 0f, indicator.getWidth()));
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.setDuration(300);
        set.start();
        // Only an end pick returns a result, and finish is delayed until the 300 ms animation
        // ends.
        if (!isStart) {
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(final Animator animation) {

                }

                @Override
                public void onAnimationEnd(final Animator animation) {
                    // Both calendars are returned as epoch milliseconds, as onActivityResult
                    // expects.
                    Intent result = new Intent();
                    result.putExtra(EXTRA_RESULT_START_DATE, start.getTimeInMillis());
                    result.putExtra(EXTRA_RESULT_END_DATE, end.getTimeInMillis());
                    setResult(Activity.RESULT_OK, result);
                    finish();
                }

                @Override
                public void onAnimationCancel(final Animator animation) {

                }

                @Override
                public void onAnimationRepeat(final Animator animation) {

                }
            });
        }
    }


    /**
     * One month's record days: month is zero-based as from Calendar.MONTH, and days is keyed by
     * day of month.
     */
    static class MonthRecords {
        final int year, month;
        final SparseBooleanArray days;

        public MonthRecords(int year, int month, SparseBooleanArray days) {
            this.year = year;
            this.month = month;
            this.days = days;
        }
    }

}
