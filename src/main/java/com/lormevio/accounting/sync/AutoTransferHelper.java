/*
 * Backfills the transfer charges that recurring transfer cycles have not yet produced up to today.
 * addTransferRecords goes through every user, or only the one given, and loads each user's cycles.
 * It keeps the cycles in state 1 and pairs each with its latest saved transfer charge, then calls
 * addMissedCharges. addMissedCharges writes the first transfer when none exists, steps forward one
 * period at a time by cycle type, and numbers each transfer after the last one. saveTransferCharge
 * stores every transfer as an outgoing and an incoming charge sharing the type id cycleId-count,
 * and the per-cycle counts are summed and logged.
 */
package com.lormevio.accounting.sync;

import android.content.Context;
import android.support.annotation.Nullable;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.functions.Func2;

import com.j256.ormlite.stmt.QueryBuilder;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.service.TransferRepository;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.jz.JZApp;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class AutoTransferHelper {

    /**
     * A null user means all users from getAllUsers are processed. Otherwise only the given user
     * runs through the same chain.
     */
    public static void addTransferRecords(final Context context, User user) {
        final TransferRepository repository = DataManager.getInstance().getTransferCycleService();
        Observable<User> userObservable;
        if (user == null) {
            // flatMap turns the user list into single emissions, so each user goes through the
            // per-user steps below.
            userObservable = DataManager.getInstance().getUserService().getAllUsers(context).flatMap(new Func1<List<User>, Observable<User>>() {
                @Override
                public Observable<User> call(List<User> users) {
                    return Observable.from(users);
                }
            });
        } else
            userObservable = Observable.just(user);
        userObservable.flatMap(new Func1<User, Observable<List<TransferCycle>>>() {
            @Override
            public Observable<List<TransferCycle>> call(User user) {
                return repository.getAllTransferCycles(context, user);
            }
        }).flatMap(new Func1<List<TransferCycle>, Observable<TransferCycle>>() {
            @Override
            public Observable<TransferCycle> call(List<TransferCycle> transferCycles) {
                return Observable.from(transferCycles);
            }
        }).filter(new Func1<TransferCycle, Boolean>() {
            @Override
            public Boolean call(TransferCycle transferCycle) {
                // Only cycles in state 1 are backfilled. Every other state is dropped here.
                return transferCycle.getState() == 1;
            }
        }).flatMap(new Func1<TransferCycle, Observable<Integer>>() {
            @Override
            public Observable<Integer> call(final TransferCycle transferCycle) {
                // zipWith pairs the cycle with the first value of getLatestTransferCharge. If that
                // observable emits nothing, this cycle contributes no count.
                return Observable.just(transferCycle).zipWith(repository.getLatestTransferCharge(context,
                        transferCycle), new Func2<TransferCycle, UserCharge, Integer>() {
                    @Override
                    public Integer call(TransferCycle transferCycle1, UserCharge userCharge) {
                        // A cycle with a previous charge and an end date is backfilled only when
                        // that charge's day is before the end day. For example, end March 10 and
                        // last charge March 10 make isOnOrBeforeDay true, so count stays 0. A
                        // cycle without an end date is always backfilled. A cycle with no charge
                        // starts from its first occurrence.
                        int count = 0;
                        if (userCharge != null) {
                            final Date endDate = transferCycle1.getEndDate();
                            if (endDate != null) {
                                if (!isOnOrBeforeDay(endDate, userCharge.getDate()))
                                    count = addMissedCharges(context, transferCycle1,
                                            userCharge);
                            } else
                                count = addMissedCharges(context, transferCycle1,
                                        userCharge);
                        } else
                            count = addMissedCharges(context, transferCycle1, null);
                        return count;
                    }
                });
            }
        }).subscribe(new Subscriber<Integer>() {
            // Running total over all cycles. It is logged in onCompleted only when positive, and
            // not after an error.
            int addedCount = 0;

            @Override
            public void onCompleted() {
                if (addedCount > 0)
                    new Logger().info(String.format("自动添加转账记录成功，共添加%s条",
                            addedCount));
            }

            @Override
            public void onError(Throwable e) {
                new Logger().error("自动添加转账记录失败", e);
            }

            @Override
            public void onNext(Integer integer) {
                addCount(integer);
            }

            public void addCount(Integer integer) {
                addedCount += integer;
            }
        });
    }

    /**
     * Compares calendar days only, because both times of day are cleared. It returns true when
     * startDate's day equals or precedes date's day. For example, 18:00 on the 5th against 09:00
     * on the 5th gives true.
     */
    public static boolean isOnOrBeforeDay(Date startDate, Date date) {
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(startDate);
        AppUtils.clearTime(startCalendar);
        Calendar destCalendar = Calendar.getInstance();
        destCalendar.setTime(date);
        AppUtils.clearTime(destCalendar);
        return !startCalendar.getTime().after(destCalendar.getTime());
    }

    /**
     * Calendar numbers Sunday 1 through Saturday 7, so Monday to Friday is the contiguous range 2
     * to 6.
     */
    private static boolean isWeekday(Date date) {
        Calendar calendar = Calendar.getInstance();
        AppUtils.clearTime(calendar);
        calendar.setTime(date);
        int week = calendar.get(Calendar.DAY_OF_WEEK);
        return week >= Calendar.MONDAY && week <= Calendar.FRIDAY;
    }

    private static boolean isWeekend(Date date) {
        Calendar calendar = Calendar.getInstance();
        AppUtils.clearTime(calendar);
        calendar.setTime(date);
        int week = calendar.get(Calendar.DAY_OF_WEEK);
        return week == Calendar.SATURDAY || week == Calendar.SUNDAY;
    }

    /**
     * True when the day equals that month's actual maximum, for example the 30th in April or the
     * 28th in a 28-day February.
     */
    private static boolean isLastDayOfMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        AppUtils.clearTime(calendar);
        calendar.setTime(date);
        int max = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        return dayOfMonth == max;
    }

    /**
     * Saves the cycle's first transfer with count 1, but only when that first occurrence is not
     * after today. Daily, weekly, monthly and yearly cycles use the start date itself. Workday,
     * weekend and month-end cycles walk forward a day at a time to the first matching day, and
     * stop without saving once past today. This charge is not part of addMissedCharges' returned
     * count.
     */
    private static void addStartCharge(Context context, TransferCycle data) {
        Calendar startTime = Calendar.getInstance();
        startTime.setTime(data.getStartDate());
        AppUtils.clearTime(startTime);
        final Calendar currentTime = Calendar.getInstance();
        AppUtils.clearTime(currentTime);
        // cycle types: 0 daily, 1 workdays, 2 weekends, 3 weekly, 4 monthly, 5 month end, 6 yearly
        switch (data.getCycleType()) {
        case 0:
        case 3:
        case 4:
        case 6:
            if (!currentTime.getTime().before(
                    startTime.getTime())) {
                saveTransferCharge(context, data,
                        startTime.getTime(), 1);
            }
            break;
        case 1:
            // For example, a workday cycle starting on a Saturday saves its first transfer on the
            // following Monday, provided that Monday is not after today.
            while (!currentTime.getTime().before(
                    startTime.getTime())) {
                if (isWeekday(startTime.getTime())) {
                    saveTransferCharge(context, data,
                            startTime.getTime(), 1);
                    break;
                }
                startTime.add(Calendar.DAY_OF_MONTH, 1);
            }
            break;
        case 2:
            while (!currentTime.getTime().before(
                    startTime.getTime())) {
                if (isWeekend(startTime.getTime())) {
                    saveTransferCharge(context, data,
                            startTime.getTime(), 1);
                    break;
                }
                startTime.add(Calendar.DAY_OF_MONTH, 1);
            }
            break;
        case 5:
            while (!currentTime.getTime().before(
                    startTime.getTime())) {
                if (isLastDayOfMonth(startTime.getTime())) {
                    saveTransferCharge(context, data,
                            startTime.getTime(), 1);
                    break;
                }
                startTime.add(Calendar.DAY_OF_MONTH, 1);
            }
            break;
        }
    }

    /**
     * Continues from lastTransferrecord, or from this cycle's first stored charge when it is null.
     * Each saved transfer adds two to the result.
     */
    private static int addMissedCharges(Context context, TransferCycle data, UserCharge lastTransferrecord) {
        int addCount = 0;
        UserCharge latestCharge = lastTransferrecord;
        if (latestCharge == null) {
            try {
                addStartCharge(context, data);
                // find a transfer charge of this cycle belonging to the cycle's user
                QueryBuilder selector = DBHelper.getInstance(context).getUserChargeDao().queryBuilder();
                // and(3) joins the three clauses above with AND. The like clause matches rows
                // whose cid begins with the cycle id.
                selector.where().eq("cuserid", data.getUser().getUserId()).eq("ichargetype",
                        Integer.valueOf(5)).like("cid",
                        data.getCycleId() + "%").and(3);
                // queryForFirst gives null when nothing matches. Then nothing further is saved and
                // the method returns 0.
                latestCharge = (UserCharge) selector.queryForFirst();
            } catch (Exception e) {
                // A query failure leaves latestCharge null, so no further charges are added for
                // this cycle.
                new Logger().error("getFirstTransferCharge failed->", e);
            }
        }
        if (latestCharge != null) {
            Date currentCircleStart = latestCharge.getDate();
            Date cycleStartDate = data.getStartDate();
            // Stepping never begins before the cycle's own start date.
            if (currentCircleStart.before(cycleStartDate)) {
                currentCircleStart = cycleStartDate;
            }
            // the type id ends with the sequence number of the transfer in its cycle
            String lastCircleCount = latestCharge.getTypeId();
            // For example, type id "abc-7" gives lastCharged 7, so the next saved transfer gets 8.
            // Text after the last dash that is not a number makes valueOf throw, and the chain
            // then ends in onError.
            int lastCharged = Integer.valueOf(lastCircleCount.substring(lastCircleCount.lastIndexOf("-")
                    + 1, lastCircleCount.length()));
            Calendar currentTime = Calendar.getInstance();
            AppUtils.clearTime(currentTime);
            Calendar curCircleStart = Calendar.getInstance();
            curCircleStart.setTime(currentCircleStart);
            AppUtils.clearTime(curCircleStart);
            // each saved transfer adds an outgoing and an incoming charge
            switch (data.getCycleType()) {
            case 0:
                // Each loop advances while the candidate day is before today, so its last step can
                // land on today. For example, a daily cycle with last charge on the 3rd and today
                // the 6th saves the 4th, 5th and 6th as counts n+1 to n+3 and returns 6.
                while (currentTime.getTime().after(curCircleStart.getTime())) {
                    curCircleStart.add(Calendar.DAY_OF_MONTH, 1);
                    // Days past the end date are skipped, but the loop still runs through to
                    // today.
                    if (!isPastEndDate(data.getEndDate(),
                            curCircleStart.getTime())) {
                        lastCharged++;
                        saveTransferCharge(context, data,
                                curCircleStart.getTime(),
                                lastCharged);
                        addCount += 2;
                    }
                }
                break;
            case 1:
                // Weekend days are stepped over without using up a count number.
                while (currentTime.getTime().after(curCircleStart.getTime())) {
                    curCircleStart.add(Calendar.DAY_OF_MONTH, 1);
                    if (isWeekday(curCircleStart.getTime())
                            && !isPastEndDate(data.getEndDate(),
                            curCircleStart.getTime())) {
                        lastCharged++;
                        saveTransferCharge(context, data,
                                curCircleStart.getTime(),
                                lastCharged);
                        addCount += 2;
                    }
                }
                break;
            case 2:
                while (currentTime.getTime().after(curCircleStart.getTime())) {
                    curCircleStart.add(Calendar.DAY_OF_MONTH, 1);
                    if (isWeekend(curCircleStart.getTime())
                            && !isPastEndDate(data.getEndDate(),
                            curCircleStart.getTime())) {
                        lastCharged++;
                        saveTransferCharge(context, data,
                                curCircleStart.getTime(),
                                lastCharged);
                        addCount += 2;
                    }
                }
                break;
            case 3:
                while (currentTime.getTime().after(curCircleStart.getTime())) {
                    // A full week can overshoot today. The step is saved only if it is not after
                    // today, and the loop then ends.
                    curCircleStart.add(Calendar.WEEK_OF_YEAR, 1);
                    if (!currentTime.getTime().before(
                            curCircleStart.getTime())
                            && !isPastEndDate(data.getEndDate(),
                            curCircleStart.getTime())) {
                        lastCharged++;
                        saveTransferCharge(context, data,
                                curCircleStart.getTime(),
                                lastCharged);
                        addCount += 2;
                    }
                }
                break;
            case 4:
                // The starting day of month is kept and set again after each add, because
                // Calendar.add clamps to a shorter month's last day.
                int day = curCircleStart.get(Calendar.DAY_OF_MONTH);
                while (currentTime.getTime().after(curCircleStart.getTime())) {
                    curCircleStart.add(Calendar.MONTH, 1);
                    if (curCircleStart.get(Calendar.DAY_OF_MONTH) != day) {
                        curCircleStart.set(curCircleStart.get(Calendar.YEAR),
                                curCircleStart.get(Calendar.MONTH), day);
                        if (curCircleStart.get(Calendar.DAY_OF_MONTH) != day) {
                            curCircleStart.set(curCircleStart.get(Calendar.YEAR),
                                    curCircleStart.get(Calendar.MONTH), day);
                        }
                    }
                    if (!currentTime.getTime().before(
                            curCircleStart.getTime())
                            && !isPastEndDate(data.getEndDate(),
                            curCircleStart.getTime())) {
                        lastCharged++;
                        saveTransferCharge(context, data,
                                curCircleStart.getTime(),
                                lastCharged);
                        addCount += 2;
                    }
                }
                break;
            case 5:
                while (currentTime.getTime().after(curCircleStart.getTime())) {
                    curCircleStart.add(Calendar.MONTH, 1);
                    // Adding a month to a month end can fall short of the new month's end. For
                    // example, April 30 plus one month is May 30, so the date is moved to May 31.
                    if (!isLastDayOfMonth(curCircleStart.getTime())) {
                        int maxDay = curCircleStart
                                .getActualMaximum(Calendar.DAY_OF_MONTH);
                        curCircleStart.set(curCircleStart.get(Calendar.YEAR),
                                curCircleStart.get(Calendar.MONTH), maxDay);
                    }
                    if (!currentTime.getTime().before(
                            curCircleStart.getTime())
                            && !isPastEndDate(data.getEndDate(),
                            curCircleStart.getTime())) {
                        lastCharged++;
                        saveTransferCharge(context, data,
                                curCircleStart.getTime(),
                                lastCharged);
                        addCount += 2;
                    }
                }
                break;
            case 6:
                while (currentTime.getTime().after(curCircleStart.getTime())) {
                    // Yearly steps keep month and day and use the same not-after-today check as
                    // weekly and monthly.
                    curCircleStart.add(Calendar.YEAR, 1);
                    if (!currentTime.getTime().before(
                            curCircleStart.getTime())
                            && !isPastEndDate(data.getEndDate(),
                            curCircleStart.getTime())) {
                        lastCharged++;
                        saveTransferCharge(context, data,
                                curCircleStart.getTime(),
                                lastCharged);
                        addCount += 2;
                    }
                }
                break;
            }
        }
        return addCount;
    }

    /**
     * A null end date means the cycle is open-ended, so nothing is past it. Otherwise the result
     * is true only when date's day is strictly after the end day, so a transfer on the end day
     * itself is still saved.
     */
    private static boolean isPastEndDate(@Nullable Date endDate, Date date) {
        boolean isPast = false;
        if (endDate != null) {
            Calendar endPoint = Calendar.getInstance();
            endPoint.setTime(endDate);
            AppUtils.clearTime(endPoint);
            Calendar destCalendar = Calendar.getInstance();
            destCalendar.setTime(date);
            AppUtils.clearTime(destCalendar);
            return endPoint.getTime().before(
                    destCalendar.getTime());
        }
        return isPast;
    }

    /**
     * Builds the two sides of one transfer. They share money, user, memo, date, type 5 and type
     * id, and differ in fund account and in bill type: "4" with the out account, "3" with the in
     * account. Each side gets a random UUID id. Both are passed to addTransferCharges together,
     * and its result and errors are not used.
     */
    private static void saveTransferCharge(Context context, TransferCycle data,
                                           Date date, int cycleCount) {
        final UserCharge outCharge = new UserCharge(UUID
                .randomUUID().toString());
        final UserCharge inCharge = new UserCharge(UUID.randomUUID()
                .toString());
        outCharge.setFundAccount(data.getOutAccount());
        outCharge.setMoney(data.getMoney());
        outCharge.setUser(data.getUser());
        outCharge.setType(5);
        // addMissedCharges parses the number after the last dash to continue the numbering.
        outCharge.setTypeId(data.getCycleId() + "-" + cycleCount);
        outCharge.setMemo(data.getMemo());
        outCharge.setDate(date);
        outCharge.setBillType(new BillType("4"));
        inCharge.setFundAccount(data.getInAccount());
        inCharge.setMoney(data.getMoney());
        inCharge.setUser(data.getUser());
        inCharge.setType(5);
        inCharge.setTypeId(data.getCycleId() + "-" + cycleCount);
        inCharge.setMemo(data.getMemo());
        inCharge.setDate(date);
        inCharge.setBillType(new BillType("3"));
        DataManager.getInstance().getTransferCycleService().addTransferCharges(context, outCharge, inCharge).subscribe(
                new Subscriber<Integer>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Integer integer) {
                        onResult(integer);
                    }

                    public void onResult(Integer integer) {

                    }
                });
    }

}
