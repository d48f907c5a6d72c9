/*
 * Runs reminder work on an IntentService worker thread for three intent actions: arming an alarm
 * for each of the current user's reminds, posting the notification for one remind, and migrating
 * old AccountRemind rows into Remind rows. The alarms target RemindAlarmReceiver and carry the
 * remind id in their data URI. After a notification is posted, the remind's last remind date is
 * set to now. Once that write completes, the check action runs again, so scheduleRemind sees the
 * remind as fired today and arms a later occurrence. Several lookups read values filled inside Rx
 * subscribers right after subscribe returns.
 */
package com.lormevio.accounting.sync;

import android.Manifest;
import android.accounts.Account;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import rx.functions.Action1;
import rx.functions.Func1;
import rx.Observable;
import rx.Subscriber;

import com.lormevio.accounting.R;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.db.AccountRemind;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.ServerConfig;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.FundAccountDetailActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoanOwedDetailActivity;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;
import com.j256.ormlite.misc.TransactionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * IntentService handles each queued intent in turn on one worker thread and stops itself when the
 * queue is empty, so the static start helpers can be called from any context.
 */
public class AccountRemindService extends IntentService {
    private Logger logger = new Logger();

    /**
     * These action strings are set only by the start helpers below and compared only in
     * onHandleIntent, so each one must stay distinct.
     */
    private static final String CHECK_REMIND_ACTION = "ACTION_CHECK_REMIND";
    private static final String SHOW_REMIND_ACTION = "ACTION_SHOW_REMIND";
    private static final String UPDATE_OLD_ALARM_ACTION = "ACTION_UPDATE_OLD_ALARM";

    /**
     * Intent extra key that carries the remind id from startShowRemind to showRemind.
     */
    private static final String SHOW_REMIND_ID_EXTRA = "PARAM_SHOW_REMIND_ID";

    public AccountRemindService() {
        super("AccountRemindService");
    }

    /**
     * Also called from showNotification after the last remind date is written, so every shown
     * remind re-arms the alarms of all reminds.
     */
    public static void startCheckRemind(Context context) {
        Intent intent = new Intent(context, AccountRemindService.class);
        intent.setAction(CHECK_REMIND_ACTION);
        context.startService(intent);
    }

    /**
     * Starts the one-off conversion of old reminds, which runs on the worker thread like the other
     * actions.
     */
    public static void startUpdateOldAlarm(Context context) {
        Intent intent = new Intent(context, AccountRemindService.class);
        intent.setAction(UPDATE_OLD_ALARM_ACTION);
        context.startService(intent);
    }

    /**
     * A null or empty id starts nothing, so this path never hands showRemind an empty id.
     */
    public static void startShowRemind(Context context, String remindId) {
        if (!TextUtils.isEmpty(remindId)) {
            Intent intent = new Intent(context, AccountRemindService.class);
            intent.setAction(SHOW_REMIND_ACTION);
            intent.putExtra(SHOW_REMIND_ID_EXTRA, remindId);
            context.startService(intent);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any Throwable is logged and swallowed, including one from a null intent or a failed
        // lookup, so the worker thread carries on with the next queued intent.
        try {
            String action = intent.getAction();
            if (CHECK_REMIND_ACTION.equals(action)) {
                checkRemind();
            } else if (SHOW_REMIND_ACTION.equals(action)) {
                showRemind(intent.getStringExtra(SHOW_REMIND_ID_EXTRA));
            } else if (UPDATE_OLD_ALARM_ACTION.equals(action)) {
                migrateOldAlarms();
            } else {
                logger.d("AccountRemindService onHandleIntent unknown action -> %s", action);
            }
        } catch (Throwable e) {
            logger.d("AccountRemindService unCatch exception!", e);
        }
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void showRemind(final String remindId) {
        // With notifications disabled the method returns before the remind is loaded, so the last
        // remind date is not written and no new check is started.
        NotificationManagerCompat nm = NotificationManagerCompat.from(this);
        if (!nm.areNotificationsEnabled()) {
            logger.d("通知被禁止，无法提醒！");
            return;
        }
        DataManager.getInstance().getRemindService().getRemindById(this, remindId).subscribe(new Subscriber() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                logger.d("showRemind can't get Remind", e);
            }

            @Override
            public void onNext(Object o) {
                onRemindLoaded((Remind) o);
            }

            public void onRemindLoaded(Remind remind) {
                // Types 0 to 4 share one notification path, and getRemindUri picks the deep link
                // by type. Any other type is only logged, so its last remind date is not written
                // and no new check follows.
                switch (remind.getType()) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        showNotification(remind);
                        break;
                    default:
                        logger.d("unknown type remind->" + remind);
                        break;
                }
            }
        });
    }


    /**
     * Builds the data URI that StartActivity receives: type 1 opens the add-record screen, type 2
     * the fund account detail, types 3 and 4 the loan detail, and type 0 or any other type gives
     * null.
     */
    private Uri getRemindUri(final Remind remind) {
        Uri result = null;
        // Filled by the subscribers below; a screen URI is built only if a value was put before
        // the size check runs.
        final HashMap<String, String> params = new HashMap<>();
        switch (remind.getType()) {
            case 1:
                result = AppUtils.buildActivityUri(AddRecordActivity.class, null);
                break;
            case 2:
                // The credit lookup puts the fund id into params inside onNext, and params is
                // checked right after subscribe. The link therefore depends on the emission
                // happening during subscribe; otherwise result stays null and the notification
                // opens StartActivity without data.
                DataManager.getInstance().getCreditExtraService().getCreditExtraByRemind(this, remind)
                        .subscribe(new Subscriber() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                logger.d("getCreditByRemind failed!", e);
                            }

                            @Override
                            public void onNext(Object o) {
                                onCreditLoaded((CreditExtra) o);
                            }

                            public void onCreditLoaded(CreditExtra credit) {
                                params.put("PARAM_FUND_ACCOUNT_ID", credit.getFundAccount().getFundId());
                            }
                        });
                if (params.size() > 0) {
                    result = AppUtils.buildActivityUri(FundAccountDetailActivity.class, params);
                }
                break;
            case 3:
            case 4:
                // Same pattern as type 2: the loan id and the loan type as a string go into
                // params, which is read straight after subscribe.
                DataManager.getInstance().getLoanOwedService().getLoanOwedByRemindId(this, JZApp.getCurrentUser(), remind.getRemindId())
                        .subscribe(new Subscriber() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                logger.d("getLoanOwedByRemind failed!", e);
                            }

                            @Override
                            public void onNext(Object o) {
                                onLoanOwedLoaded((LoanOwed) o);
                            }

                            public void onLoanOwedLoaded(LoanOwed loan) {
                                params.put("PARAM_LOAN_OWED_ID", loan.getLoanId());
                                params.put("PARAM_LOAN_OWED_TYPE", String.valueOf(loan.getType()));
                            }
                        });
                if (params.size() > 0) {
                    result = AppUtils.buildActivityUri(LoanOwedDetailActivity.class, params);
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Works out a credit card billing period and asks for the fund account's total over it. The
     * period starts on the bill day of this month, at the current time of day. It ends on the
     * payment due day, which moves to next month when it is earlier than the bill day. Example:
     * bill day 25 and due day 10 give the 25th of this month to the 10th of next month; bill day 5
     * and due day 20 stay within this month.
     */
    private double getBillAmount(CreditExtra credit) {
        Calendar billDate = Calendar.getInstance();
        billDate.set(Calendar.DAY_OF_MONTH, credit.getBillDate());
        Date billStartDate = billDate.getTime();
        if (credit.getPaymentDueDate() < credit.getBillDate()) {//还款日小于账单日，跨月
            billDate.add(Calendar.MONTH, 1);
        }
        // The due day is clamped to the month's length, so a due day of 31 ends the period on the
        // last day of a February.
        billDate.set(Calendar.DAY_OF_MONTH, Math.min(billDate.getActualMaximum(Calendar.DAY_OF_MONTH), credit.getPaymentDueDate()));
        Date billEndDate = billDate.getTime();
        // Starts at 0.0 and is returned right after subscribe. It holds the first element of the
        // emitted array only when that array arrives during subscribe; with no emission the amount
        // is 0.0.
        final AtomicReference<Double> result = new AtomicReference<>(0.0);
        DataManager.getInstance().getChargeService().getFundPeriodTotal(getApplicationContext(), credit.getFundAccount().getFundId(), billStartDate, billEndDate)
                .subscribe(new Action1() {
                    @Override
                    public void call(Object o) {
                        setAmount((double[]) o);
                    }

                    public void setAmount(double[] res) {
                        result.set(res[0]);
                    }

                });
        return result.get();
    }

    private void showNotification(Remind remind) {
        Intent intent;
        PendingIntent pi;
        // StartActivity is always the launched screen; the remind-specific target travels as the
        // intent's data URI.
        intent = new Intent(this, StartActivity.class);
        Uri remindUri = getRemindUri(remind);
        if (remindUri != null) {
            intent.setData(remindUri);
        }
        // The remind id's hash is both the request code and the notification id, so showing the
        // same remind again replaces its earlier notification. FLAG_CANCEL_CURRENT drops the old
        // PendingIntent so that the new data URI is used.
        pi = PendingIntent.getActivity(
                this, remind.getRemindId().hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // The title is the app name with a fixed suffix. The text is the remind name, followed by
        // the memo in full-width parentheses when the memo is non-empty.
        String title = getResources().getString(R.string.app_name) + "提醒";
        final StringBuilder text = new StringBuilder(remind.getName());
        if (!TextUtils.isEmpty(remind.getMemo())) {
            text.append("（").append(remind.getMemo()).append("）");
        }
        Notification n = AppUtils.buildNotification(this, pi, title, text.toString());
        NotificationManagerCompat.from(this).notify(remind.getRemindId().hashCode(), n);
        // The last remind date has to be written before the check runs again, because
        // scheduleRemind then computes from now. Without it, a today's occurrence up to 10 minutes
        // old would be re-armed at the current time and fire again.
        DataManager.getInstance().getRemindService().updateLastRemindDate(JZApp.getAppContext(), remind.getRemindId(), new Date())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                        // Runs only after the write completes; onError skips it, so a failed write
                        // leaves no new check started.
                        startCheckRemind(getApplicationContext());
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.d("set has remind failed!->remind=" + remind, e);
                    }

                    @Override
                    public void onNext(Object o) {
                        onSetHasRemind((Integer) o);
                    }

                    public void onSetHasRemind(Integer rows) {

                    }
                });
    }

    @SuppressWarnings("Convert2streamapi")
    private void checkRemind() {
        // Loads all reminds of the current user as one list, then flatMap re-emits them one at a
        // time so that each one gets its own scheduleRemind call.
        DataManager.getInstance().getRemindService().getReminds(this, JZApp.getCurrentUser())
                .flatMap(new Func1() {
                    @Override
                    public Object call(Object o) {
                        return toRemindObservable((List) o);
                    }

                    public Observable<Remind> toRemindObservable(final List<Remind> reminds) {
                        return Observable.create(new Observable.OnSubscribe() {
                            @Override
                            public void call(Object o) {
                                emitReminds((Subscriber<? super Remind>) o);
                            }

                            public void emitReminds(Subscriber<? super Remind> subscriber) {
                                // A null list emits nothing but still completes, so no alarm is
                                // touched.
                                if (reminds != null) {
                                    for (Remind remind : reminds) {
                                        subscriber.onNext(remind);
                                    }
                                }
                                subscriber.onCompleted();
                            }
                        });
                    }
                })
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error while loading the list is only logged, and no alarm is armed in
                        // this run.
                        logger.d("设置记账提醒失败！", e);
                    }

                    @Override
                    public void onNext(Object o) {
                        onRemind((Remind) o);
                    }

                    public void onRemind(Remind remind) {
                        scheduleRemind(remind);
                    }
                });
    }

    /**
     * If the remind already fired today, the next time is computed from now, which skips today's
     * occurrence. Otherwise it is computed from the same moment yesterday, so today's occurrence
     * is the candidate. Example: a daily 20:00 remind not yet fired, checked at 20:05, gets today
     * 20:00, which setAlarm moves to now; checked at 21:00, today 20:00 is over 10 minutes old, so
     * the next time is computed from now instead: tomorrow 20:00.
     */
    private void scheduleRemind(Remind remind) {
        Date lastRemindDate = remind.getLastRemindDate();
        Date nextRemindTime;
        if (lastRemindDate != null) {
            // The same-day test compares dates formatted in the default time zone, so a remind
            // fired at any time earlier today counts as fired today.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String lastRemindStr = sdf.format(lastRemindDate);
            Date currentDate = new Date();
            String nowStr = sdf.format(currentDate);
            if (lastRemindStr.equals(nowStr)) {
                nextRemindTime = nextRemindTime(remind, currentDate);
                setAlarm(remind, nextRemindTime);
                return;
            }
        }
        Calendar now = Calendar.getInstance();
        now.add(Calendar.DAY_OF_MONTH, -1);
        nextRemindTime = nextRemindTime(remind, now.getTime());
        // This 10-minute window matches the one in setAlarm, which would drop an older time
        // instead of arming it.
        if (nextRemindTime != null && nextRemindTime.getTime() < System.currentTimeMillis() - 10 * 60 * 1000) {
            nextRemindTime = nextRemindTime(remind, new Date());
        }
        setAlarm(remind, nextRemindTime);
    }

    /**
     * Returns null for a switched-off remind (state 0), for operation type 2 and for an unknown
     * cycle. Otherwise it returns the start date while that is still ahead, or an occurrence
     * computed from the day of now at the start date's time of day.
     */
    @Nullable
    public static Date nextRemindTime(Remind remind, Date now) {//起始时间是为了确保提醒时间大于起始时间
        if (remind.getState() == 0 || remind.getOperationType() == 2) {
            return null;
        }

        Date result = null;
        Calendar startDate = Calendar.getInstance();
        startDate.setTime(remind.getStartDate());
        Calendar nowDate = Calendar.getInstance();
        nowDate.setTime(now);
        // nowDate keeps the day of now but takes the start's clock time, so the comparison below
        // and the results share that time of day.
        nowDate.set(Calendar.HOUR_OF_DAY, startDate.get(Calendar.HOUR_OF_DAY));
        nowDate.set(Calendar.MINUTE, startDate.get(Calendar.MINUTE));
        nowDate.set(Calendar.SECOND, startDate.get(Calendar.SECOND));
        nowDate.set(Calendar.MILLISECOND, startDate.get(Calendar.MILLISECOND));
        // Before the remind's first occurrence, the start date itself is the answer for every
        // cycle. Example: a start next Monday at 09:00, checked today, gives next Monday at 09:00.
        if (nowDate.getTimeInMillis() < startDate.getTimeInMillis()) {
            result = startDate.getTime();
        } else {
            switch (remind.getCycle()) {
                case 0://每天
                    nowDate.add(Calendar.DAY_OF_MONTH, 1);
                    result = nowDate.getTime();
                    break;
                // Monday to Thursday (index 0 to 3) move one day ahead. Friday moves 3 days,
                // Saturday 2 and Sunday 1, and each of these lands on Monday.
                case 1://每周工作日
                    int weekDayIndex = getWeekdayIndex(nowDate);
                    if (weekDayIndex < 4) {
                        nowDate.add(Calendar.DAY_OF_MONTH, 1);
                    } else {
                        nowDate.add(Calendar.DAY_OF_MONTH, 7 - weekDayIndex);
                    }
                    result = nowDate.getTime();
                    break;
                // Monday to Friday move to Saturday; Wednesday, index 2, adds 5 - 2 = 3. Saturday
                // moves one day to Sunday, and Sunday adds 6 to reach the next Saturday.
                case 2://每周周末
                    weekDayIndex = getWeekdayIndex(nowDate);
                    if (weekDayIndex < 5) {
                        nowDate.add(Calendar.DAY_OF_MONTH, 5 - weekDayIndex);
                    } else if (weekDayIndex == 5) {
                        nowDate.add(Calendar.DAY_OF_MONTH, 1);
                    } else {
                        nowDate.add(Calendar.DAY_OF_MONTH, 6);
                    }
                    result = nowDate.getTime();
                    break;
                // Moves to the start date's weekday, and a full week ahead when today is that
                // weekday or later in the week. Example: a Tuesday start (1) checked on Friday (4)
                // adds 1 - 4 + 7 = 4 days, reaching next Tuesday.
                case 3://每周
                    weekDayIndex = getWeekdayIndex(nowDate);
                    int startWeekdayDex = getWeekdayIndex(startDate);
                    if (weekDayIndex < startWeekdayDex) {
                        nowDate.add(Calendar.DAY_OF_MONTH, startWeekdayDex - weekDayIndex);
                    } else {
                        nowDate.add(Calendar.DAY_OF_MONTH, startWeekdayDex - weekDayIndex + 7);
                    }
                    result = nowDate.getTime();
                    break;
                // On or after the start day the next month is used. When that month lacks the
                // start day, useEnd 1 keeps the month's last day; any other value skips one more
                // month. Example: start day 31 checked on 31 January adds a month, giving 28
                // February. The clamp of 28 differs from 31, so another month gives 28 March, and
                // setting day 31 gives 31 March.
                case 4://每月
                    int startDayOfMonth = startDate.get(Calendar.DAY_OF_MONTH);
                    if (nowDate.get(Calendar.DAY_OF_MONTH) >= startDayOfMonth) {
                        nowDate.add(Calendar.MONTH, 1);
                    }
                    int actualDay = Math.min(nowDate.getActualMaximum(Calendar.DAY_OF_MONTH), startDayOfMonth);
                    nowDate.set(Calendar.DAY_OF_MONTH, actualDay);
                    if (actualDay != startDayOfMonth && remind.getUseEnd() != 1) {
                        nowDate.add(Calendar.MONTH, 1);
                        nowDate.set(Calendar.DAY_OF_MONTH, startDayOfMonth);
                    }
                    result = nowDate.getTime();
                    break;
                // Example: 15 January gives 31 January. On 31 January the month advances to
                // February, and the last day of February, 28 or 29, is set.
                case 5://最后一天
                    actualDay = nowDate.getActualMaximum(Calendar.DAY_OF_MONTH);
                    if (nowDate.get(Calendar.DAY_OF_MONTH) == actualDay) {
                        nowDate.add(Calendar.MONTH, 1);
                    }
                    nowDate.set(Calendar.DAY_OF_MONTH, nowDate.getActualMaximum(Calendar.DAY_OF_MONTH));
                    result = nowDate.getTime();
                    break;
                // Uses this year while the start month and day are still ahead, otherwise next
                // year. startDate is reused as the result, so it keeps the start's time of day.
                case 6://每年
                    int startMonth = startDate.get(Calendar.MONTH);
                    startDayOfMonth = startDate.get(Calendar.DAY_OF_MONTH);
                    if (nowDate.get(Calendar.MONTH) > startMonth || (nowDate.get(Calendar.MONTH) == startMonth
                            && nowDate.get(Calendar.DAY_OF_MONTH) >= startDayOfMonth)) {
                        startDate.set(Calendar.YEAR, nowDate.get(Calendar.YEAR) + 1);
                    } else {
                        startDate.set(Calendar.YEAR, nowDate.get(Calendar.YEAR));
                    }
                    // Reading the time makes the calendar resolve the year change before the month
                    // is set again. Example: a 29 February start moved into a common year resolves
                    // to 1 March. Setting February then gives 1 February, and the day is clamped
                    // to 28.
                    startDate.getTimeInMillis();
                    startDate.set(Calendar.MONTH, startMonth);
                    actualDay = Math.min(startDate.getActualMaximum(Calendar.DAY_OF_MONTH), startDayOfMonth);
                    startDate.set(Calendar.DAY_OF_MONTH, actualDay);
                    // Unless useEnd is 1, the loop skips years until the start day fits, so a 29
                    // February start lands on the next leap year's 29 February.
                    if (actualDay != startDayOfMonth && remind.getUseEnd() != 1) {
                        do {
                            startDate.add(Calendar.YEAR, 1);
                            startDate.set(Calendar.MONTH, startMonth);
                            actualDay = Math.min(startDate.getActualMaximum(Calendar.DAY_OF_MONTH), startDayOfMonth);
                            startDate.set(Calendar.DAY_OF_MONTH, actualDay);
                        } while (actualDay < startDayOfMonth);
                    }
                    result = startDate.getTime();
                    break;
                // nowDate is already at or past the start in this branch, so a one-time remind
                // yields null and setAlarm arms nothing.
                case 7://一次
                    if (nowDate.getTimeInMillis() < startDate.getTimeInMillis()) {
                        result = startDate.getTime();
                    }
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Calendar numbers the days from Sunday 1 to Saturday 7. So Monday gives (2 + 5) % 7 = 0,
     * Saturday gives (7 + 5) % 7 = 5 and Sunday gives (1 + 5) % 7 = 6.
     */
    public static int getWeekdayIndex(Calendar c) {
        return (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;//周一为一周的第一天，返回值为0，周日为一周的最后一天返回值为6
    }

    /**
     * Every remind uses the same request code, so alarms are kept apart by the data URI, which
     * carries the remind id. PendingIntent matching compares that data, so cancel removes only
     * this remind's earlier alarm. A null time, or one more than 10 minutes past, leaves the alarm
     * cancelled; that is how a switched-off remind loses its alarm.
     */
    private void setAlarm(Remind remind, Date at) {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Uri uri = Uri.fromParts("jz", BaseBuildInfo.APP_ID, remind.getRemindId());
        Intent intent = new Intent(ServerConfig.REMIND_ALARM_ACTION, uri,
                this, RemindAlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), 123321, intent, PendingIntent.FLAG_ONE_SHOT);
        am.cancel(pi);
        Date currentDate = new Date();
        if (at != null && at.getTime() >= (currentDate.getTime() - 10 * 60 * 1000)) {
            //忽略10分钟前的闹铃
            long eatTime = at.getTime() < currentDate.getTime() ? currentDate.getTime() : at.getTime();
            am.set(AlarmManager.RTC_WAKEUP, eatTime, pi);
            // The log shows the computed time at, not the possibly clamped trigger time.
            logger.info("添加提醒：time=%s, type=%d, name=%s, memo=%s, id=%s",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(at),
                    remind.getType(), remind.getName(), remind.getMemo(), remind.getRemindId());
        }
    }

    /**
     * Decides whether old calendar events can be removed first, then converts the old reminds
     * either way.
     */
    private void migrateOldAlarms() {
        boolean hasPermission = true;
        // Because && binds tighter than ||, the read check applies only above API 22, while a
        // missing write grant clears hasPermission on any version.
        if (Build.VERSION.SDK_INT > 22 && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) !=
                PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) !=
                PackageManager.PERMISSION_GRANTED) {
            hasPermission = false;
            new Logger().d("无读写日历权限！直接转移旧版本的提醒数据");
        }
        // Without calendar permission the old reminds are converted straight away; with it, the
        // calendar events of the old reminds are removed first.
        if (hasPermission) {
            // The old reminds are loaded once here and the same list is handed to the conversion.
            // If this load fails, onError is empty and nothing is converted.
            DataManager.getInstance().getAccountRemindService().getAccountReminds(this)
                    .subscribe(new Subscriber() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onNext(Object o) {
                            removeEvents((List<AccountRemind>) o);
                        }

                        public void removeEvents(List<AccountRemind> list) {
                            // A SecurityException stops event removal at that remind, but
                            // conversion still runs with the full list.
                            try {
                                for (AccountRemind ar : list) {
                                    removeOldCalendarEvents(ar);
                                }
                            } catch (SecurityException e) {

                            }
                            convertAndSaveReminds(list);
                        }
                    });
        } else {
            // Passing null makes convertAndSaveReminds load the old reminds itself.
            convertAndSaveReminds(null);
        }
    }

    /**
     * Turns each old AccountRemind into a new Remind and saves all of them in one database
     * transaction.
     */
    private void convertAndSaveReminds(@Nullable List<AccountRemind> reminds) {
        (reminds == null ? DataManager.getInstance().getAccountRemindService()
                .getAccountReminds(this) : Observable.just(reminds))
                .flatMap(new Func1() {
                    @Override
                    public Object call(Object o) {
                        return toRemindList((List<AccountRemind>) o);
                    }

                    // A null list yields an empty Observable, so saveReminds is never called and
                    // nothing is written.
                    public Observable<List<Remind>> toRemindList(List<AccountRemind> list) {
                        Observable<List<Remind>> result;
                        if (list == null) {
                            result = Observable.empty();
                        } else {
                            List<Remind> converted = new ArrayList<>(list.size());
                            for (AccountRemind ma : list) {
                                // Each run creates new Remind rows with random ids.
                                Remind remind = new Remind(UUID.randomUUID().toString());
                                Date now = new Date();
                                Calendar startDate = Calendar.getInstance();
                                // The stored time must hold at least two colon-separated integers
                                // for hour and minute. If it does not, the split or the parse
                                // throws and the whole conversion ends in onError.
                                String[] time = ma.getTime().split(":");
                                startDate.set(Calendar.HOUR_OF_DAY, Integer.valueOf(time[0]));
                                startDate.set(Calendar.MINUTE, Integer.valueOf(time[1]));
                                startDate.set(Calendar.SECOND, 0);
                                remind.setUser(ma.getUser());
                                remind.setState(ma.getSwitchStatus());
                                remind.setName("记账提醒");
                                remind.setOperationType(0);
                                remind.setUpdateTime(now);
                                // The version is the creation time in milliseconds, the same
                                // instant as the update time.
                                remind.setVersion(now.getTime());
                                remind.setStartDate(startDate.getTime());
                                remind.setUseEnd(0);
                                // dayCycle is a bit mask with bit i set for weekday i. Bits 0 to 4
                                // count as work days and bits 5 and 6 as rest days; higher bits
                                // are ignored.
                                int dayCycle = ma.getDayCycle();
                                if (dayCycle == 0) {//未选择任何一天，只提醒一次
                                    remind.setCycle(7);
                                } else {
                                    List<Integer> days = new ArrayList<>();
                                    boolean workDays = true;
                                    boolean restDays = true;
                                    for (int i = 0; i < 7; i++) {
                                        int weeDay = (dayCycle >> i) & 0x01;
                                        if (weeDay == 0x01) {//此weekDay有效
                                            days.add(i);
                                        } else {
                                            if (i < 5) {
                                                workDays = false;
                                            } else {
                                                restDays = false;
                                            }
                                        }
                                    }
                                    // Examples: 0x7F sets all seven bits and gives cycle 0, 0x1F
                                    // sets bits 0 to 4 only and gives cycle 1, and 0x60 sets bits
                                    // 5 and 6 and gives cycle 2. All work days plus one rest day,
                                    // 0x3F, still gives cycle 1. A mix such as 0x05 falls back to
                                    // cycle 0.
                                    if (days.size() == 7) {//每天
                                        remind.setCycle(0);
                                    } else if (workDays) {//工作日
                                        remind.setCycle(1);
                                    } else if (restDays) {//休息日
                                        remind.setCycle(2);
                                    } else {
                                        remind.setCycle(0);
                                    }
                                }
                                converted.add(remind);
                            }
                            result = Observable.just(converted);
                        }
                        return result;
                    }
                })
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.d("moveOldAlarmToNew failed!", e);
                    }

                    @Override
                    public void onNext(Object o) {
                        saveReminds((List) o);
                    }

                    // The whole list is inserted in one ORMLite transaction. If any create throws,
                    // the transaction is rolled back and the failure is only logged, so no
                    // converted remind is saved.
                    public void saveReminds(final List<Remind> reminds) throws SQLException {
                        final DBHelper helper = DBHelper.getInstance(getApplicationContext());
                        try {
                            TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    return saveAll();
                                }

                                public Integer saveAll() throws Exception {
                                    for (Remind remind : reminds) {
                                        helper.getRemindDao().create(remind);
                                    }
                                    return reminds.size();
                                }
                            });
                        } catch (Exception e) {
                            logger.d("moveOldAlarmToNew failed!", e);
                        }
                    }
                });

    }

    /**
     * Acts only when the old remind's switch status is not 0. Finds the first calendar whose
     * account name and type match the user's sync account, deletes every event in that calendar
     * and then the calendar row itself.
     */
    @RequiresPermission(Manifest.permission.READ_CALENDAR)
    private void removeOldCalendarEvents(AccountRemind ar) throws SecurityException {
        if (ar.getSwitchStatus() != 0) {
            Account account = AuthenticatorService.getAccount(getApplicationContext(), ar.getUser());
            ContentResolver contentResolver = getContentResolver();
            // -1 marks that no calendar was found, and then both deletes are skipped.
            long calendarId = -1;
            String selection = "((" +
                    CalendarContract.Calendars.ACCOUNT_NAME + " = ?) AND (" +
                    CalendarContract.Calendars.ACCOUNT_TYPE + " = ?))";
            String[] selectionArgs = new String[]{account.name, account.type};
            String[] projection = new String[]{CalendarContract.Calendars._ID};
            Cursor cursor = contentResolver.query(CalendarContract.Calendars.CONTENT_URI,
                    projection, selection, selectionArgs, null);
            // A null cursor or no matching row leaves calendarId at -1; when a cursor is returned
            // it is closed either way.
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    calendarId = cursor.getLong(0);
                }
                cursor.close();
            }
            if (calendarId != -1) {
                int count = contentResolver.delete(CalendarContract.Events.CONTENT_URI,
                        "calendar_id=? ", new String[]{String.valueOf(calendarId)});
                logger.d("删除旧日历事件数：%d", count);
                contentResolver.delete(CalendarContract.Calendars.CONTENT_URI, CalendarContract.Calendars._ID + "=?",
                        new String[]{String.valueOf(calendarId)});
            }
        }
    }
}
