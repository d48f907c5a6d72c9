/*
 * Answers read-only reporting queries over the bookkeeping database. The results are totals,
 * pie-chart shares, period and monthly roll-ups, per-day nets and charge lists, and most are raw
 * SQL joining bk_user_charge to bk_bill_type, sometimes also member, fund or repayment tables.
 * Every public method follows one path. It captures the application context and returns an rx
 * Observable. At subscription its OnSubscribe obtains a DBHelper, binds string parameters in the
 * exact order their placeholders appear, and maps the typed rows into data objects. It then emits
 * one value and completes, or reports an error. Nothing runs until subscription, and each new
 * subscription runs the query again. Optional filters are spliced in as fixed SQL fragments, while
 * their values stay bound parameters.
 */
package com.lormevio.accounting.sync2;

import android.content.Context;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.lormevio.accounting.data.ChargeDaySummary;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.ChargePeriodSummary;
import com.lormevio.accounting.data.ColorItemData;
import com.lormevio.accounting.data.SortableRecord;
import com.lormevio.accounting.data.PieItemData;
import com.lormevio.accounting.data.RepaymentSummary;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.service.ChargeQueryService;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.exceptions.Exceptions;

/**
 * Keeps no per-query state in fields. Each subscription builds its own formatter, parameter list
 * and result list inside its lambda, so concurrent subscriptions do not share mutable objects
 * created here.
 */
public class ChargeQueryRepository implements ChargeQueryService {

    /**
     * Shared by every method. It records SQL and parse failures before they are forwarded to
     * onError, and the list queries use it for the elapsed-time debug lines written in their
     * finally blocks.
     */
    private Logger logger = new Logger();

    /**
     * Emits [sum for itype 0, sum for other itypes] over all charges posted to one fund,
     * optionally narrowed to one book. It has no user condition and no bill-type istate condition.
     * Its date test lets rows with ichargetype 2 through even when they are dated after today;
     * every other row must be dated today or earlier according to SQLite's local date.
     */
    @Override
    public Observable<double[]> getFundChargeTotals(Context context, final String fundId, @Nullable final String bookId) {
        // Only the application context is captured by the deferred lambda, so the caller's context
        // is not referenced by the Observable while it waits to be subscribed.
        Context ct = context.getApplicationContext();
        // The lambda body runs on whatever thread subscribes, once per subscription; nothing
        // touches the database while the Observable is merely held.
        return Observable.create((Observable.OnSubscribe<double[]>) subscriber -> {
            try {
                // Both slots start at 0.0, so a type with no matching charges reports zero rather
                // than being absent from the array.
                double[] result = new double[2];
                // An empty or null bookId selects the query without the book condition; otherwise
                // bookId is bound after fundId, matching the order of the two placeholders in the
                // text. Rows with operatortype 2 are always excluded. Grouping by bt.itype yields
                // at most one row per distinct type value.
                GenericRawResults<Object[]> localRecords = TextUtils.isEmpty(bookId) ? DBHelper.getInstance(ct)
                        .getUserChargeDao()
                        .queryRaw("select bt.itype type, sum(uc" +
                                        ".imoney) sm from bk_user_charge uc left join bk_bill_type bt on uc" +
                                        ".ibillid = bt.id where uc" +
                                        ".ifunsid= "
                                        + "?" +
                                        " and " +
                                        "uc" +
                                        ".operatortype != 2  and " +
                                        "(uc"
                                        + ".cbilldate <= date('now', 'localtime') or uc.ichargetype = 2)" +
                                        " group by bt.itype",
                                new DataType[]{DataType.INTEGER, DataType.DOUBLE}, fundId) :
                        DBHelper.getInstance(ct)
                                .getUserChargeDao()
                                .queryRaw("select bt.itype type, sum(uc.imoney) sm from bk_user_charge uc left join " +
                                                "bk_bill_type bt on uc" +
                                                ".ibillid = bt.id where uc.ifunsid= "
                                                + "?" +
                                                " and " +
                                                "uc" +
                                                ".operatortype != 2  and " +
                                                "(uc" + ".cbilldate <= date('now', 'localtime') or uc.ichargetype = 2) and uc" +
                                                ".cbooksid = ? "
                                                +
                                                "group by bt.itype",
                                        new DataType[]{DataType.INTEGER, DataType.DOUBLE}, fundId, bookId);
                // Rows are routed by itype: 0 fills slot 0 and every other value fills slot 1. For
                // example, rows (0, 120.0) and (1, 45.5) produce [120.0, 45.5].
                for (Object[] objects : localRecords.getResults()) {
                    if ((int) objects[0] == 0) {
                        //收入
                        result[0] = (double) objects[1];
                    } else {
                        //支出
                        result[1] = (double) objects[1];
                    }
                }
                subscriber.onNext(result);
                subscriber.onCompleted();
            } catch (SQLException e) {
                // On SQLException this method emits [0.0, 0.0] and completes instead of calling
                // onError. From the subscriber's side a failed query therefore looks the same as a
                // fund with no charges.
                subscriber.onNext(new double[2]);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Year-to-date totals for one user, for charges dated from the first day of the current local
     * year up to today, optionally within one book. Rows whose operatortype is 2, or whose bill
     * type has istate 2, are left out. The result has the same two-slot shape as the fund totals.
     */
    @Override
    public Observable<double[]> loadAmounts(Context context, User user, @Nullable String bookId) {
        Context ct = context.getApplicationContext();
        return Observable.create((Observable.OnSubscribe<double[]>) subscriber -> {
            try {
                double[] result = new double[2];
                // In the book variant bookId is bound before the user id, because uc.cbooksid
                // precedes uc.cuserid in that query's text. Swapping the two arguments would
                // compare each value against the wrong column and match nothing.
                GenericRawResults<Object[]> localRecords = TextUtils.isEmpty(bookId) ? DBHelper.getInstance(ct)
                        .getUserChargeDao()
                        .queryRaw("select bt.itype type, sum(uc.imoney) " +
                                        "sm from bk_user_charge uc left join bk_bill_type bt on uc" +
                                        ".ibillid = bt.id" +
                                        " where uc.cbilldate >= date('now', 'localtime', 'start of year') and uc" +
                                        ".cbilldate <= date('now', 'localtime')" +
                                        " and uc.cuserid= "
                                        + "?" +
                                        " and " +
                                        "bt.istate " +
                                        "!= 2 and uc.operatortype != 2" +
                                        " group by bt" +
                                        ".itype",
                                new DataType[]{DataType.INTEGER, DataType.DOUBLE}, user.getUserId()) :
                        DBHelper.getInstance(ct)
                                .getUserChargeDao()
                                .queryRaw("select bt.itype type, sum(uc.imoney) sm from bk_user_charge uc left join " +
                                                "bk_bill_type bt on uc" +
                                                ".ibillid = bt.id where uc.cbilldate >= date('now', " +
                                                "'localtime', 'start of year') and " +
                                                "uc" +
                                                ".cbilldate <= date('now', 'localtime') and uc.cbooksid=? " +
                                                " and uc" +
                                                ".cuserid= "
                                                + "?" +
                                                " and " +
                                                "bt.istate !=" +
                                                " 2 and uc.operatortype != 2" +
                                                " group by " +
                                                "bt.itype",
                                        new DataType[]{DataType.INTEGER, DataType.DOUBLE}, bookId, user.getUserId());
                // Same routing as the other totals: itype 0 goes to slot 0, anything else to slot
                // 1, and a type with no rows keeps 0.0.
                for (Object[] objects : localRecords.getResults()) {
                    if ((int) objects[0] == 0) {
                        //收入
                        result[0] = (double) objects[1];
                    } else {
                        //支出
                        result[1] = (double) objects[1];
                    }
                }
                subscriber.onNext(result);
                subscriber.onCompleted();
            } catch (SQLException e) {
                // Unlike the fund and per-date variants, a failure here reaches the subscriber
                // through onError rather than as a zero-filled array.
                subscriber.onError(e);
            }
        });
    }

    /**
     * Totals for the calendar month that contains date, for one user and optionally one book,
     * never counting charges dated after today. A month lying wholly in the future therefore
     * yields [0.0, 0.0], and the current month counts only up to today.
     */
    @Override
    public Observable<double[]> loadAmountsOnDate(Context context, User user, @Nullable String bookId, Date date) {
        Context ct = context.getApplicationContext();
        return Observable.create((Observable.OnSubscribe<double[]>) subscriber -> {
            try {
                double[] result = new double[2];
                // A fresh SimpleDateFormat is created per subscription. The class is not
                // thread-safe, and subscriptions may run on different threads.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // The bounds come from moving one calendar. Setting day 1 gives the start; adding
                // a month and then subtracting a day lands on the month's last day. A date on the
                // 17th of a 30-day month yields the 1st and the 30th; February in a non-leap year
                // ends on the 28th.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                String dateStart = format.format(calendar.getTime());
                calendar.add(Calendar.MONTH, 1);
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                String dateEnd = format.format(calendar.getTime());
                // Placeholder order is start, end, user without a book, and start, end, book, user
                // with one. The >= and <= tests compare text, which orders correctly only because
                // both sides use zero-padded yyyy-MM-dd.
                GenericRawResults<Object[]> localRecords = TextUtils.isEmpty(bookId) ? DBHelper.getInstance(ct)
                        .getUserChargeDao()
                        .queryRaw("select bt.itype type, sum(uc.imoney) " +
                                        "sm from bk_user_charge uc left join bk_bill_type bt on uc" +
                                        ".ibillid = bt.id " +
                                        "  where uc.cbilldate >= ? and uc.cbilldate <=" +
                                        " ? and uc.cbilldate <= date('now', " +
                                        "'localtime') " +
                                        " and uc.cuserid= ?" +
                                        " and bt" +
                                        ".istate != 2 and uc.operatortype != 2 group by bt" +
                                        ".itype",
                                new DataType[]{DataType.INTEGER, DataType.DOUBLE}, dateStart, dateEnd,
                                user.getUserId()) :
                        DBHelper.getInstance(ct)
                                .getUserChargeDao()
                                .queryRaw("select bt.itype type, sum(uc" +
                                                ".imoney) sm from bk_user_charge uc left join bk_bill_type bt on uc.ibillid = bt" +
                                                ".id " +
                                                "  where uc.cbilldate >= ? and uc.cbilldate <=" +
                                                " ? and uc.cbooksid=? and " +
                                                "uc" +
                                                ".cbilldate <= date('now', " +
                                                "'localtime') " +
                                                " and uc.cuserid= ?" +
                                                " and " +
                                                "bt" +
                                                ".istate != 2 and uc.operatortype != 2 group by bt.itype",
                                        new DataType[]{DataType.INTEGER, DataType.DOUBLE}, dateStart, dateEnd, bookId, user.getUserId());
                for (Object[] objects : localRecords.getResults()) {
                    if ((int) objects[0] == 0) {
                        //收入
                        result[0] = (double) objects[1];
                    } else {
                        //支出
                        result[1] = (double) objects[1];
                    }
                }
                subscriber.onNext(result);
                subscriber.onCompleted();
            } catch (SQLException e) {
                // As in the fund totals, a SQLException is turned into an emitted [0.0, 0.0]
                // followed by completion.
                subscriber.onNext(new double[2]);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Totals for the current Monday-to-Sunday week up to today, for one user and optionally one
     * book. Rows with operatortype 2 and bill types with istate 2 are excluded, as in the other
     * user totals.
     */
    @Override
    public Observable<double[]> loadAmountsAlt(Context context, User user, @Nullable String bookId) {
        Context ct = context.getApplicationContext();
        return Observable.create((Observable.OnSubscribe<double[]>) subscriber -> {
            try {
                double[] result = new double[2];
                // SQLite's 'weekday 0' moves the local date forward to the next Sunday, or keeps
                // it when today is Sunday, and '-6 day' then steps back to that week's Monday. On
                // a Wednesday this gives the Monday two days earlier; on a Sunday, the Monday six
                // days earlier. In the book variant the user id is bound first and bookId second.
                GenericRawResults<Object[]> localRecords = TextUtils.isEmpty(bookId) ? DBHelper.getInstance(ct)
                        .getUserChargeDao()
                        .queryRaw("select bt.itype type, sum(uc.imoney) " +
                                        "sm from bk_user_charge uc left join bk_bill_type bt on uc" +
                                        ".ibillid = bt.id where uc.cbilldate >= date('now', 'localtime', 'weekday 0', " +
                                        "'-6 day')" +
                                        "  and " +
                                        "uc.cuserid= ?" +
                                        " and uc.cbilldate <= date('now', 'localtime') and bt.istate != 2 and uc" +
                                        ".operatortype != 2"
                                        + " group by bt" +
                                        ".itype",
                                new DataType[]{DataType.INTEGER, DataType.DOUBLE}, user.getUserId()) :
                        DBHelper.getInstance(ct)
                                .getUserChargeDao()
                                .queryRaw("select bt.itype type, sum(uc.imoney) sm from bk_user_charge uc left join " +
                                                "bk_bill_type bt on uc" +
                                                ".ibillid = bt.id where uc.cbilldate >= date('now', 'localtime', " +
                                                "'weekday 0', " +
                                                "'-6 day')" +
                                                "  and " +
                                                "uc" +
                                                ".cuserid= ?" +
                                                " and uc.cbilldate <= date('now', 'localtime') and uc.cbooksid=? " +
                                                " and bt" +
                                                ".istate != 2 and uc.operatortype != 2 group by bt" +
                                                ".itype",
                                        new DataType[]{DataType.INTEGER, DataType.DOUBLE}, user.getUserId(), bookId);
                // Each grouped row overwrites its slot, so the array reflects the sums read from
                // the week's rows, with zero for a type that has none.
                for (Object[] objects : localRecords.getResults()) {
                    if ((int) objects[0] == 0) {
                        //收入
                        result[0] = (double) objects[1];
                    } else {
                        //支出
                        result[1] = (double) objects[1];
                    }
                }
                subscriber.onNext(result);
            } catch (SQLException e) {
                subscriber.onError(e);
            }
            subscriber.onCompleted();
        });
    }

    /**
     * Totals for a single day, for one user and optionally one book; a null date means today. The
     * day is matched by exact string equality on cbilldate, so stored dates must use the same
     * yyyy-MM-dd form. There is no cap at today, so asking for a future day sums whatever is
     * stored for it.
     */
    @Override
    public Observable<double[]> getUserDayTotals(Context context, @NonNull final User user, final Date date,
                                                 @Nullable final String bookId) {
        final Context ct = context.getApplicationContext();
        return Observable.create((Observable.OnSubscribe<double[]>) subscriber -> {
            try {
                double[] result = new double[2];
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                String dateStr = format.format(date == null ? new Date() : date);
                // The book variant binds date, user and then bookId, because its cbooksid
                // condition comes last in the text.
                GenericRawResults<Object[]> localRecords =
                        (TextUtils.isEmpty(bookId) ? DBHelper.getInstance(ct)
                                .getUserChargeDao()
                                .queryRaw("select bt.itype type, sum(uc.imoney) " +
                                                "sm from bk_user_charge uc left join bk_bill_type bt on uc" +
                                                ".ibillid = bt.id where uc.cbilldate = ?  " +
                                                " and uc.cuserid= ?" +
                                                " and bt.istate != 2 and uc.operatortype != 2" +
                                                " group by bt.itype",
                                        new DataType[]{DataType.INTEGER, DataType.DOUBLE}, dateStr, user.getUserId())
                                :
                                DBHelper.getInstance(ct)
                                        .getUserChargeDao()
                                        .queryRaw("select bt.itype type, sum(uc.imoney) sm from bk_user_charge uc left " +
                                                        "join bk_bill_type bt on uc" +
                                                        ".ibillid = bt.id where uc.cbilldate = ?  " +
                                                        " and uc.cuserid= ?" +
                                                        " and bt.istate " +
                                                        "!= 2 and uc.operatortype != 2" +
                                                        " and uc" +
                                                        ".cbooksid=? group by bt.itype",
                                                new DataType[]{DataType.INTEGER, DataType.DOUBLE}, dateStr,
                                                user.getUserId(), bookId));
                for (Object[] objects : localRecords.getResults()) {
                    if ((int) objects[0] == 0) {
                        //收入
                        result[0] = (double) objects[1];
                    } else {
                        //支出
                        result[1] = (double) objects[1];
                    }
                }
                subscriber.onNext(result);
            } catch (SQLException e) {
                // A failed query emits [0.0, 0.0]; the completion call after the try runs in both
                // paths.
                subscriber.onNext(new double[2]);
            }
            subscriber.onCompleted();
        });


    }

    /**
     * Emits only the slot-1 sum, the total for itype 1, over the whole calendar month before the
     * one containing date. It covers one user and optionally one book. The query still returns the
     * itype 0 row, which is read and ignored.
     */
    @Override
    public Observable<Double> getUserPreviousMonthOutflow(Context context, @NonNull final User user, @NonNull final Date date,
                                                          @Nullable final String bookId) {
        final Context ct = context.getApplicationContext();
        return Observable.create((Observable.OnSubscribe<Double>) subscriber -> {
            // The date arithmetic runs outside the try, so only the query and row reading are
            // covered by the SQLException handler.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Day 1 minus one month gives the previous month's first day. Adding the month back
            // and subtracting a day gives that month's last day. For any date in March this yields
            // the 1st of February and the 28th or 29th, depending on the year.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.add(Calendar.MONTH, -1);
            String dateStart = format.format(calendar.getTime());
            calendar.add(Calendar.MONTH, 1);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            String dateEnd = format.format(calendar.getTime());
            GenericRawResults<Object[]> localRecords;
            try {
                // Placeholders are start, end and user, plus bookId last in the book variant. Both
                // bounds are inclusive, and no cap at today is applied.
                localRecords = (TextUtils.isEmpty(bookId) ? DBHelper.getInstance(ct)
                        .getUserChargeDao()
                        .queryRaw("select bt.itype type, sum(uc" +
                                        ".imoney) sm from bk_user_charge uc left join bk_bill_type bt on uc" +
                                        ".ibillid = bt.id where uc" +
                                        ".cbilldate >= ? and" +
                                        " uc.cbilldate <= ?  " +
                                        " and uc.cuserid= ?" +
                                        " and bt.istate != 2 and uc.operatortype != 2" +
                                        " group by " +
                                        "bt" +
                                        ".itype",
                                new DataType[]{DataType.INTEGER, DataType.DOUBLE}, dateStart, dateEnd,
                                user.getUserId())
                        :
                        DBHelper.getInstance(ct)
                                .getUserChargeDao()
                                .queryRaw("select bt.itype type, sum(uc.imoney) sm from bk_user_charge uc left join " +
                                                "bk_bill_type bt on uc" +
                                                ".ibillid = bt.id where uc.cbilldate >= ? and" +
                                                " uc" +
                                                ".cbilldate <= ?  " +
                                                " and uc.cuserid= ?" +
                                                " and uc.cbooksid=? and bt.istate " +
                                                "!= 2 and uc" +
                                                ".operatortype != 2" +
                                                " group " +
                                                "by " +
                                                "bt" +
                                                ".itype",
                                        new DataType[]{DataType.INTEGER, DataType.DOUBLE}, dateStart, dateEnd,
                                        user.getUserId(), bookId));
                // Stays 0 when no itype 1 row is returned. A null sum is also mapped to 0 before
                // unboxing.
                double outflow = 0;
                for (Object[] objects : localRecords.getResults()) {
                    if ((int) objects[0] == 1) {
                        //支出
                        outflow = objects[1] == null ? 0 : (double) objects[1];
                    }
                }
                subscriber.onNext(outflow);
                subscriber.onCompleted();
            } catch (SQLException e) {
                subscriber.onError(e);
            }
        });


    }

    /**
     * Pages through a fund's charges by day. It picks the count most recent distinct bill dates
     * strictly before beforeDate, for this fund and the fund's user, and returns every charge on
     * those dates. Dates come newest first and, within a date, latest cwritedate first. Rows with
     * operatortype 2 are excluded both when choosing dates and when listing.
     */
    @Override
    public Observable<List<ChargeItemData>> loadFundChargeItems(Context context, @NonNull final FundAccount fundAccount,
                                                                @Nullable final Date beforeDate, final int count, @Nullable final String bookId) {
        final Context ct = context.getApplicationContext();
        return Observable.create((Observable.OnSubscribe<List<ChargeItemData>>) subscriber -> {
            // A null beforeDate becomes tomorrow, so the strict '<' in the subquery still admits
            // today. The first page then starts with today, and charges dated after today are not
            // listed.
            Date nowDate = beforeDate;
            if (nowDate == null) {
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                nowDate = calendar.getTime();
            }
            // Timing starts before the try, so the finally block logs elapsed milliseconds for
            // success, SQL failure and parse failure alike.
            long start = System.currentTimeMillis();
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                GenericRawResults<Object[]> localRecords;
                String formatDate = format.format(nowDate);
                // The fund id and the fund's user id are each bound twice, once inside the
                // date-choosing subquery and once in the outer filter.
                String fundId = fundAccount.getFundId();
                String userId = fundAccount.getUser().getUserId();
                Dao<UserCharge, String> dao = DBHelper.getInstance(ct)
                        .getUserChargeDao();
                // The LIMIT placeholder receives count as a string. The derived table d holds the
                // chosen dates, and joining on it with d.cbilldate not null keeps only charges on
                // those dates. With count 3 and charges on six different earlier days, only the
                // latest three days appear, with all their charges however many there are. The
                // book variant binds bookId in both places.
                localRecords = (TextUtils.isEmpty(bookId) ?
                        dao.queryRaw(
                                "select uc.ichargeid, uc.imoney, uc.cbilldate, bt.cname, bt.ccoin, bt.itype, bt.ccolor, bt.icustom, bt.id from BK_USER_CHARGE uc left join BK_BILL_TYPE bt on uc.ibillid = bt.id left join " +
                                        "(select distinct cbilldate from  BK_USER_CHARGE  where cbilldate < ? and " +
                                        "ifunsid=? " +
                                        "and operatortype != 2" +
                                        "  and cuserid = ? order by cbilldate desc limit ? ) d on uc" +
                                        ".cbilldate = d.cbilldate where uc.ifunsid=? and uc.operatortype != 2" +
                                        " and d" +
                                        ".cbilldate is " +
                                        "not null and uc.cuserid = ? order by uc.cbilldate desc, uc.cwritedate desc",
                                new DataType[]{
                                        DataType.STRING,
                                        DataType.DOUBLE,
                                        DataType.STRING,
                                        DataType.STRING,
                                        DataType.STRING,
                                        DataType.INTEGER,
                                        DataType.STRING,
                                        DataType.STRING,
                                        DataType.STRING
                                }, formatDate, fundId, userId, String.valueOf(count), fundId, userId) :
                        dao.queryRaw(
                                "select uc.ichargeid, uc.imoney, uc.cbilldate, bt.cname, bt.ccoin, bt.itype, bt.ccolor, bt.icustom, bt.id from BK_USER_CHARGE uc left join BK_BILL_TYPE bt on uc.ibillid = bt.id left join " +
                                        "(select distinct cbilldate from  BK_USER_CHARGE  where cbilldate < ? and " +
                                        "ifunsid=? " +
                                        "and operatortype != 2  " +
                                        "and cuserid = ? and cbooksid=? order by cbilldate desc limit ? ) d on uc" +
                                        ".cbilldate = d.cbilldate where uc.ifunsid=? and uc.operatortype != 2" +
                                        " and d" +
                                        ".cbilldate is " +
                                        "not null and uc.cuserid = ? and cbooksid=? order by uc.cbilldate desc, uc" +
                                        ".cwritedate desc",
                                new DataType[]{
                                        DataType.STRING,
                                        DataType.DOUBLE,
                                        DataType.STRING,
                                        DataType.STRING,
                                        DataType.STRING,
                                        DataType.INTEGER,
                                        DataType.STRING,
                                        DataType.STRING,
                                        DataType.STRING
                                }, formatDate, fundId, userId, bookId, String.valueOf(count), fundId, userId,
                                bookId));
                // getResults reads every row into memory before mapping, so the list size is known
                // for the ArrayList capacity.
                List<Object[]> records = localRecords.getResults();
                List<ChargeItemData> itemData = new ArrayList<>(records.size());
                for (Object[] objects : records) {
                    // Columns map by position. 0 is the charge id, 1 the amount, and 2 the bill
                    // date, parsed back with the same pattern. Columns 3 to 8 are bill-type
                    // fields; column 7, typed STRING here, becomes the boolean flag by equality
                    // with "1".
                    ChargeItemData item =
                            new ChargeItemData((String) objects[0], format.parse((String) objects[2]), (double) objects[1],
                                    (String) objects[3], (String) objects[4], (int)
                                    objects[5], (String) objects[6], "1".equals(objects[7]), (String) objects[8]);
                    itemData.add(item);
                }
                subscriber.onNext(itemData);
                subscriber.onCompleted();
            } catch (SQLException e) {
                // SQL failures are logged with the method's older name before being forwarded to
                // onError.
                logger.error("getFundAccountChargeHistory failed", e);
                subscriber.onError(e);
            } catch (ParseException e) {
                // A cbilldate that does not parse as yyyy-MM-dd aborts the whole page and is
                // reported through onError after logging.
                logger.error("解析日期错误！", e);
                subscriber.onError(e);
            } finally {
                long end = System.currentTimeMillis();
                long realCost = end - start;
                logger.d("getFundAccountChargeHistory cost time->" + realCost);
            }
        });
    }

    /**
     * The same day-based paging as the fund history, but across all of one user's charges,
     * optionally in one book. Bill types with istate 2 are skipped both when choosing the dates
     * and when listing. Within a date, rows are ordered by cdetaildate and then cwritedate, newest
     * first. The result carries fifteen columns, including memo, thumbnail, book and ichargetype.
     */
    @Override
    public Observable<List<ChargeItemData>> getUserChargeHistory(Context context, @NonNull final User user, @Nullable
            final Date beforeDate, final int count, @Nullable final String bookId) {
        final Context ct = context.getApplicationContext();
        return Observable.create((Observable.OnSubscribe<List<ChargeItemData>>) subscriber -> {
            // A null beforeDate is replaced by tomorrow, so today's charges fall inside the strict
            // '<' bound of the date subquery.
            Date nowDate = beforeDate;
            if (nowDate == null) {
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                nowDate = calendar.getTime();
            }
            long start = System.currentTimeMillis();
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                GenericRawResults<Object[]> localRecords;
                String formatDate = format.format(nowDate);
                String userId = user.getUserId();
                Dao<UserCharge, String> dao = DBHelper.getInstance(ct)
                        .getUserChargeDao();
                // Without a book the parameters are cursor date, user, limit and user. With a book
                // they are cursor, user, book, limit, user and book. The subquery also joins bill
                // types and drops istate 2, so a day that holds only such charges is not counted
                // against the limit.
                localRecords = (TextUtils.isEmpty(bookId) ? dao.queryRaw("select uc.ichargeid, uc" +
                                ".imoney, uc.cbilldate, bt.cname, bt.ccoin, uc.thumburl, uc.cmemo, bt.itype, bt" +
                                ".ccolor, bt.icustom, uc" +
                                ".cwritedate,uc.cbooksid,uc.ichargetype,uc.cid,bt.id from BK_USER_CHARGE uc left join " +
                                "BK_BILL_TYPE " +
                                "bt " +
                                "on uc" +
                                ".ibillid = bt.id left join (" +
                                " select distinct uc.cbilldate from BK_USER_CHARGE uc" +
                                " left join BK_BILL_TYPE bt on uc.ibillid=bt.id" +
                                " where uc.cbilldate < ?" +
                                " and uc.operatortype != 2 and uc.cuserid = ? and" +
                                " bt.istate != 2" +
                                " order by uc.cbilldate desc limit ? )" +
                                " d on uc.cbilldate = d" +
                                ".cbilldate where " +
                                "uc.operatortype" +
                                " != 2" +
                                " and d.cbilldate " +
                                "is" +
                                " not null and uc.cuserid = ? and bt.istate != 2 order by uc.cbilldate desc, uc" +
                                ".cdetaildate desc, uc.cwritedate desc ", new DataType[]{
                                        DataType.STRING,
                                        DataType.DOUBLE,
                                        DataType.STRING,
                                        DataType.STRING,
                                        DataType.STRING,
                                        DataType.STRING,
                                        DataType.STRING,
                                        DataType.INTEGER,
                                        DataType.STRING,
                                        DataType.INTEGER,
                                        DataType.STRING,
                                        DataType.STRING,
                                        DataType.INTEGER,
                                        DataType.STRING,
                                        DataType.STRING
                                }, formatDate, userId, String.valueOf(count), userId) :
                        dao.queryRaw(
                                "select uc.ichargeid, uc" +
                                        ".imoney, uc.cbilldate, bt.cname, bt.ccoin, uc.thumburl, uc.cmemo, bt.itype, bt" +
                                        ".ccolor, bt.icustom, uc" +
                                        ".cwritedate,uc.cbooksid,uc.ichargetype,uc.cid,bt.id from BK_USER_CHARGE uc left join " +
                                        "BK_BILL_TYPE " +
                                        "bt " +
                                        "on uc" +
                                        ".ibillid = bt.id left join (" +
                                        " select distinct uc.cbilldate from BK_USER_CHARGE uc" +
                                        " left join BK_BILL_TYPE bt on uc.ibillid=bt.id" +
                                        " where uc.cbilldate < ?" +
                                        " and uc.operatortype != 2 and uc.cuserid = ? and uc.cbooksid=? and bt.istate != 2" +
                                        " order by uc.cbilldate desc limit ? )" +
                                        " d on uc.cbilldate = d" +
                                        ".cbilldate where " +
                                        "uc.operatortype" +
                                        " != 2 and " +
                                        "d.cbilldate " +
                                        "is" +
                                        " not null and uc.cuserid = ? and uc" +
                                        ".cbooksid=? and bt.istate != 2 order by uc.cbilldate desc, uc" +
                                        ".cdetaildate desc, uc.cwritedate desc ", new DataType[]{
                                        DataType.STRING,
                                        DataType.DOUBLE,
                                        DataType.STRING,
                                        DataType.STRING,
                                        DataType.STRING,
                                        DataType.STRING,
                                        DataType.STRING,
                                        DataType.INTEGER,
                                        DataType.STRING,
                                        DataType.INTEGER,
                                        DataType.STRING,
                                        DataType.STRING,
                                        DataType.INTEGER,
                                        DataType.STRING,
                                        DataType.STRING
                                }, formatDate, userId, bookId, String.valueOf(count), userId, bookId));
                List<Object[]> records = localRecords.getResults();
                List<ChargeItemData> itemData = new ArrayList<>(records.size());
                for (Object[] objects : records) {
                    // Column 9 is typed INTEGER in this query, so String.valueOf turns the Integer
                    // into text before it is compared with "1". Column 12 is the ichargetype
                    // value, and column 14 is the bill-type id.
                    ChargeItemData item =
                            new ChargeItemData((String) objects[0], format.parse((String) objects[2]), (double) objects[1],
                                    (String) objects[3], (String) objects[4], (String) objects[5],
                                    (String) objects[6], (int)
                                    objects[7], (String) objects[8], "1".equals(String.valueOf(objects[9])),
                                    (String) objects[10], (String) objects[11], (int) objects[12], (String)
                                    objects[13],
                                    (String) objects[14]);
                    itemData.add(item);
                }
                subscriber.onNext(itemData);
                subscriber.onCompleted();
            } catch (SQLException e) {
                logger.error("getUserChargeHistory failed", e);
                subscriber.onError(e);
            } catch (ParseException e) {
                logger.error("解析日期错误！", e);
                subscriber.onError(e);
            } finally {
                long end = System.currentTimeMillis();
                long realCost = end - start;
                // The elapsed time covers building the SQL, the query and the mapping loop, but
                // not the time before subscription.
                logger.d("getUserChargeHistory cost time->" + realCost);
            }
        });
    }


    /**
     * Lists one user's charges for a single day, today when date is null, optionally in one book.
     * Rows are ordered by cdetaildate and then cwritedate, newest first. Unlike the history
     * queries there is no limit and no cap at today, and the result adds cdetaildate as a
     * sixteenth column.
     */
    @Override
    public Observable<List<ChargeItemData>> loadChargeItemsOnDate(Context context, @NonNull final User user, final Date
            date, @Nullable final String bookId) {
        final Context ct = context.getApplicationContext();
        return Observable.create((Observable.OnSubscribe<List<ChargeItemData>>) subscriber -> {

            long start = System.currentTimeMillis();
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                GenericRawResults<Object[]> localRecords;
                // The date is formatted once and matched by exact equality, so only rows stored
                // with exactly this yyyy-MM-dd text are returned.
                String dateDesc = format.format(date == null ? new Date() : date);
                String userId = user.getUserId();
                Dao<UserCharge, String> dao = DBHelper.getInstance(ct)
                        .getUserChargeDao();
                // The user id precedes the date in both variants, with bookId last when present,
                // mirroring the order of conditions in each text.
                localRecords = (TextUtils.isEmpty(bookId) ? dao.queryRaw("select uc.ichargeid, uc" +
                                ".imoney, uc.cbilldate, bt.cname, bt.ccoin, uc.thumburl, uc.cmemo, bt.itype, bt" +
                                ".ccolor, bt.icustom, uc" +
                                ".cwritedate,uc.cbooksid,uc.ichargetype,uc.cid,uc.cdetaildate,bt.id from BK_USER_CHARGE uc" +
                                " left " +
                                "join " +
                                "BK_BILL_TYPE " +
                                "bt " +
                                "on uc" +
                                ".ibillid = bt.id where uc.cuserid= ? and uc.cbilldate" +
                                "= ?" +
                                "  and bt" +
                                ".istate != 2 and uc.operatortype != 2" +
                                " order by uc.cdetaildate desc,uc" +
                                ".cwritedate desc",
                        new DataType[]{
                                DataType.STRING,
                                DataType.DOUBLE,
                                DataType.STRING,
                                DataType.STRING,
                                DataType.STRING,
                                DataType.STRING,
                                DataType.STRING,
                                DataType.INTEGER,
                                DataType.STRING,
                                DataType.INTEGER,
                                DataType.STRING,
                                DataType.STRING,
                                DataType.INTEGER,
                                DataType.STRING,
                                DataType.STRING,
                                DataType.STRING
                        }, userId, dateDesc) :
                        dao.queryRaw(
                                "select uc.ichargeid, uc" +
                                        ".imoney, uc.cbilldate, bt.cname, bt.ccoin, uc.thumburl, uc.cmemo, bt.itype, bt" +
                                        ".ccolor, bt.icustom, uc" +
                                        ".cwritedate,uc.cbooksid,uc.ichargetype,uc.cid,uc.cdetaildate,bt.id from BK_USER_CHARGE uc" +
                                        " left " +
                                        "join " +
                                        "BK_BILL_TYPE " +
                                        "bt " +
                                        "on uc" +
                                        ".ibillid = bt.id where uc.cuserid= ? " +
                                        "and uc.cbilldate" +
                                        "= ?" +
                                        "  and bt" +
                                        ".istate != 2 and uc.operatortype != 2" +
                                        " and uc" +
                                        ".cbooksid=? order by uc.cdetaildate desc,uc" +
                                        ".cwritedate desc",
                                new DataType[]{
                                        DataType.STRING,
                                        DataType.DOUBLE,
                                        DataType.STRING,
                                        DataType.STRING,
                                        DataType.STRING,
                                        DataType.STRING,
                                        DataType.STRING,
                                        DataType.INTEGER,
                                        DataType.STRING,
                                        DataType.INTEGER,
                                        DataType.STRING,
                                        DataType.STRING,
                                        DataType.INTEGER,
                                        DataType.STRING,
                                        DataType.STRING,
                                        DataType.STRING
                                }, userId, dateDesc, bookId));
                List<Object[]> records = localRecords.getResults();
                List<ChargeItemData> itemData = new ArrayList<>(records.size());
                for (Object[] objects : records) {
                    // Column 14 carries the cdetaildate text and column 15 the bill-type id. Both
                    // are passed as strings to the sixteen-argument constructor.
                    ChargeItemData item =
                            new ChargeItemData((String) objects[0], format.parse((String) objects[2]), (double) objects[1],
                                    (String) objects[3], (String) objects[4], (String) objects[5],
                                    (String) objects[6], (int)
                                    objects[7], (String) objects[8], "1".equals(objects[9]),
                                    (String) objects[10], (String) objects[11], (int) objects[12], (String)
                                    objects[13],
                                    (String) objects[14], (String) objects[15]);
                    itemData.add(item);
                }
                subscriber.onNext(itemData);
                subscriber.onCompleted();
            } catch (SQLException e) {
                logger.error("getUserDayChargeHistory failed", e);
                subscriber.onError(e);
            } catch (ParseException e) {
                logger.error("解析日期错误！", e);
                subscriber.onError(e);
            } finally {
                long end = System.currentTimeMillis();
                long realCost = end - start;
                logger.d("getUserDayChargeHistory cost time->" + realCost);
            }
        });
    }


    /**
     * Builds pie-chart slices for one bill type category, bt.itype = billType, for one user and
     * optionally one book. Each slice is one bill id's summed amount and its share of the total,
     * largest first. dateRange selects the window: 0 week, 1 month, 2 year, 3 all time, 4 custom.
     * Charges dated after today and bill types with operatortype or istate 2 are always excluded.
     */
    @Override
    public Observable<List<PieItemData>> getBillTypeStatistics(Context context, Calendar beginDate, int dateRange, final User user, final int billType, final @Nullable String bookId, final
    @Nullable Calendar endDate) {
        Context ctx = context.getApplicationContext();

        // Both calendars are prepared on the calling thread when the Observable is built. The
        // begin calendar copies beginDate unless dateRange is 3; the end calendar copies endDate
        // only for dateRange 4 and otherwise stays at the current time.
        Calendar beginCalendar = Calendar.getInstance();
        final Calendar endCalendar = Calendar.getInstance();
        // beginDate must be non-null whenever dateRange is not 3, because its millis are read here
        // before any subscription.
        if (dateRange != 3) {
            beginCalendar.setTimeInMillis(beginDate.getTimeInMillis());
        }

        if (dateRange == 4 && endDate != null) {
            endCalendar.setTimeInMillis(endDate.getTimeInMillis());
        }

        return Observable.create((Observable.OnSubscribe<List<PieItemData>>) subscriber -> {
            DBHelper helper = DBHelper.getInstance(ctx);

            try {
                // Parameters are collected in the order their placeholders appear after
                // substitution: bill type, user, the optional book, then the two range bounds
                // added by dateClause.
                List<String> queryParamList = new ArrayList<>();
                queryParamList.add(String.valueOf(billType));
                queryParamList.add(user.getUserId());
                StringBuilder dateClause = new StringBuilder();
                if (!TextUtils.isEmpty(bookId)) {
                    dateClause.append(" and bc.cbooksid = ? ");
                    queryParamList.add(bookId);
                }
                String pBeginDate = null;
                String pEndDate = null;

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                if (dateRange == 0) {
                    // days since Monday
                    int dateSpanToMon = (beginCalendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                    // Calendar numbers Sunday as 1 through Saturday as 7, so (day + 5) % 7 is 0
                    // for Monday, 2 for Wednesday and 6 for Sunday. Stepping back that many days
                    // reaches the week's Monday. Adding 7 gives the following Monday, which the
                    // '<' test treats as an exclusive end.
                    beginCalendar.add(Calendar.DAY_OF_MONTH, -dateSpanToMon);
                    pBeginDate = format.format(beginCalendar.getTime());
                    beginCalendar.add(Calendar.DAY_OF_MONTH, 7);
                    pEndDate = format.format(beginCalendar.getTime());
                } else if (dateRange == 1) {
                    // Month window: from the 1st of beginDate's month to the 1st of the next
                    // month, exclusive, so every day of the month is included whatever its length.
                    beginCalendar.set(Calendar.DAY_OF_MONTH, 1);
                    pBeginDate = format.format(beginCalendar.getTime());
                    beginCalendar.add(Calendar.MONTH, 1);
                    pEndDate = format.format(beginCalendar.getTime());
                } else if (dateRange == 2) {
                    // Year window: the calendar is set to January 1st (month index 0) of
                    // beginDate's year, and the end is January 1st of the following year,
                    // exclusive.
                    beginCalendar.set(beginCalendar.get(Calendar.YEAR), 0, 1);
                    pBeginDate = format.format(beginCalendar.getTime());
                    beginCalendar.add(Calendar.YEAR, 1);
                    pEndDate = format.format(beginCalendar.getTime());
                } else if (dateRange == 4) {
                    // Custom window: one day is added to the end because the clause uses '<',
                    // which makes endDate itself inclusive. With a null endDate the end calendar
                    // is now, so the window runs through today.
                    pBeginDate = format.format(beginCalendar.getTime());
                    endCalendar.add(Calendar.DAY_OF_MONTH, 1);
                    pEndDate = format.format(endCalendar.getTime());
                }

                // dateRange 3 adds no date condition, leaving only the cap at today; the two bound
                // parameters are added only together with the clause that uses them.
                if (dateRange != 3) {
                    dateClause.append(" and date(cbilldate) >= date(?) and date(cbilldate) < date(?) ");
                    queryParamList.add(pBeginDate);
                    queryParamList.add(pEndDate);
                }

                // SEARCH_DATE_RANGE is replaced by the assembled fragment, which may be empty.
                // Only fixed SQL text is spliced in; bill type, user, book and dates all stay
                // bound values.
                String sql =
                        ("select bc.ibillid, sum(bc.imoney) tmoney, bt.cname, bt.ccoin, bt.ccolor, bt.icustom  from BK"
                                + "_USER_CHARGE bc left join BK_BILL_TYPE bt on bc.ibillid = bt.id where bt.operatortype != 2 and bt.istate != 2 and bt.itype = ?  and " +
                                "bc" +
                                ".cuserid=? SEARCH_DATE_RANGE and bc.operatortype != 2" + " " +
                                " and date(cbilldate) <= date('now', 'localtime') group by bc.ibillid order by " +
                                "sum(bc.imoney) desc;").replace("SEARCH_DATE_RANGE", dateClause);
                // The six column types must match the six selected columns: bill id, summed
                // amount, then name, icon, colour and custom flag, all read as strings.
                GenericRawResults<Object[]> localRecords = helper.getUserChargeDao()
                        .queryRaw(sql
                                , new DataType[]{
                                        DataType.STRING,
                                        DataType.DOUBLE,
                                        DataType.STRING,
                                        DataType.STRING,
                                        DataType.STRING,
                                        DataType.STRING
                                }, queryParamList.toArray(new String[queryParamList.size()]));

                List<Object[]> records = localRecords.getResults();
                List<PieItemData> result = new ArrayList<>(records.size());
                // Two passes are used: the first totals every slice so the second can store each
                // slice's fraction of that total. Slices of 30.0 and 70.0 give a total of 100.0
                // and shares 0.3 and 0.7.
                double sum = 0;
                for (Object[] objects : records) {
                    double money = (double) objects[1];
                    sum += money;
                }
                for (Object[] objects : records) {
                    double money = (double) objects[1];
                    // The share is narrowed to float. Column 5, icustom, is typed STRING here, so
                    // equality with "1" sets the custom flag.
                    PieItemData itemData = new PieItemData((String) objects[0], money, (float)
                            (money / sum), (String) objects[2], (String) objects[3], (String) objects[4],
                            "1".equals(objects[5]));
                    result.add(itemData);
                }
                subscriber.onNext(result);
                subscriber.onCompleted();
            } catch (SQLException e) {
                logger.error("getBillTypeStatistics failed!", e);
                subscriber.onError(e);
            }
        });
    }

    /**
     * Pie slices of itype 1 bill types for one user and one book between startDate and endDate,
     * both inclusive. It covers all bill ids when billType is "all", or only the ids in a
     * comma-separated list. There is no cap at today, so a range reaching into the future includes
     * stored future charges.
     */
    @Override
    public Observable<List<PieItemData>> getBillTypeStatisticsInRange(Context context, final User user, final Date
            startDate, final Date endDate, final String billType, final String bookId) {
        Context ctx = context.getApplicationContext();
        return Observable.create((Observable.OnSubscribe<List<PieItemData>>) subscriber -> {
            DBHelper helper = DBHelper.getInstance(ctx);
            // This formatter uses a different locale from the other methods, but the same numeric
            // yyyy-MM-dd pattern it relies on.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CANADA);
            try {
                // The four fixed values come first, matching the four placeholders that precede
                // BILL_TYPE_VARIETY; any id values follow in list order.
                List<String> params = new ArrayList<>();
                params.add(user.getUserId());
                params.add(bookId);
                params.add(format.format(startDate));
                params.add(format.format(endDate));
                String billTypeClause = "";
                if (!billType.equals("all")) {
                    // one placeholder per comma separated bill id
                    StringBuilder marks = new StringBuilder();
                    // split with limit -1 keeps empty pieces, so "12,15," yields three ids, the
                    // last one empty, and three placeholders. For "12,15" the clause becomes "and
                    // uc.ibillid in (?,?)", with 12 and 15 appended after the date bounds.
                    for (String id : billType.split(",", -1)) {
                        marks.append(marks.length() == 0 ? "?" : ",?");
                        params.add(id);
                    }
                    billTypeClause = "and uc.ibillid in (" + marks + ")";
                }
                // The two SQL texts differ only in whitespace. For "all" the marker is replaced by
                // an empty string, so no id filter applies and no extra parameters exist.
                GenericRawResults<Object[]> localRecords = helper.getUserChargeDao()
                        .queryRaw((billType
                                        .equals("all") ? "select uc.ibillid,sum(uc.imoney),bt.cname,bt.ccoin,bt" +
                                        ".ccolor,bt.icustom from " +
                                        "BK_USER_CHARGE uc left join BK_BILL_TYPE bt on uc" +
                                        ".ibillid = bt.id where bt.operatortype != 2 and bt" +
                                        ".istate != 2 and bt.itype = 1 and uc" +
                                        ".cuserid = ? and uc" +
                                        ".cbooksid = ? and uc" +
                                        ".operatortype != 2 and date(uc" +
                                        ".cbilldate) >= ? and date(uc.cbilldate) <= ? " +
                                        "BILL_TYPE_VARIETY group by uc.ibillid order by sum(uc" +
                                        ".imoney)  desc" :
                                        "select uc.ibillid,sum(uc.imoney),bt" +
                                                ".cname,bt.ccoin,bt.ccolor,bt.icustom from" +
                                                " BK_USER_CHARGE uc left join BK_BILL_TYPE bt on " +
                                                "uc.ibillid = bt.id where bt.operatortype != 2 " +
                                                "and bt" +
                                                ".istate != 2 and bt.itype = 1 and uc" +
                                                ".cuserid = ? and uc" +
                                                ".cbooksid = ? and uc" +
                                                ".operatortype != 2 and date(uc" +
                                                ".cbilldate) >= ? and date(uc.cbilldate)" +
                                                " <= ? BILL_TYPE_VARIETY group by uc.ibillid " +
                                                "order" +
                                                " by sum(uc" +
                                                ".imoney) desc")
                                        .replace("BILL_TYPE_VARIETY", billTypeClause),
                                new DataType[]{
                                        DataType.STRING,
                                        DataType.DOUBLE,
                                        DataType.STRING,
                                        DataType.STRING,
                                        DataType.STRING,
                                        DataType.STRING
                                }, params.toArray(new String[params.size()]));
                List<Object[]> records = localRecords.getResults();
                List<PieItemData> result = new ArrayList<>(records.size());
                // Shares are computed as in getBillTypeStatistics: each returned amount divided by
                // the sum of all returned amounts, in the SQL's largest-first order.
                double sum = 0;
                for (Object[] objects : records) {
                    double money = (double) objects[1];
                    sum += money;
                }
                for (Object[] objects : records) {
                    double money = (double) objects[1];
                    PieItemData itemData = new PieItemData((String) objects[0], money, (float)
                            (money / sum), (String) objects[2], (String) objects[3], (String) objects[4],
                            "1".equals(objects[5]));
                    result.add(itemData);
                }
                subscriber.onNext(result);
                subscriber.onCompleted();
            } catch (SQLException e) {
                logger.error("getBTStatistics failed ->", e);
                subscriber.onError(e);
            }
        });
    }

    /**
     * Splits one bill type category's amounts by member. bk_member_charge rows are summed per
     * member, giving each member's total and share of all members' totals. The dateRange windows
     * match getBillTypeStatistics, and charges after today are excluded.
     */
    @Override
    public Observable<List<ColorItemData>> getMemberStatistics(Context context, Calendar beginDate, @IntRange(from = 0, to = 4) int
            dateRange, final User user,
                                                               final int billType, final @Nullable String bookId,
                                                               final @Nullable Calendar endDate) {
        Context ctx = context.getApplicationContext();

        // A null beginDate is tolerated here and leaves the begin calendar at the current time;
        // dateRange 3 still skips the range clause entirely.
        Calendar beginCalendar = Calendar.getInstance();
        if (beginDate != null) {
            beginCalendar.setTimeInMillis(beginDate.getTimeInMillis());
        }

        final Calendar endCalendar = Calendar.getInstance();
        if (dateRange == 4 && endDate != null) {
            endCalendar.setTimeInMillis(endDate.getTimeInMillis());
        }

        return Observable.create((Observable.OnSubscribe<List<ColorItemData>>) subscriber -> {
            DBHelper helper = DBHelper.getInstance(ctx);
            try {
                // Parameter order is bill type, user, optional book, then the two bounds, matching
                // the text after SEARCH_DATE_RANGE is replaced.
                List<String> queryParamList = new ArrayList<>();
                queryParamList.add(String.valueOf(billType));
                queryParamList.add(user.getUserId());
                StringBuilder dateClause = new StringBuilder();
                if (!TextUtils.isEmpty(bookId)) {
                    dateClause.append(" and bc.cbooksid = ? ");
                    queryParamList.add(bookId);
                }
                String pBeginDate = null;
                String pEndDate = null;
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

                if (dateRange == 0) {
                    // days since Monday
                    int dateSpanToMon = (beginCalendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                    beginCalendar.add(Calendar.DAY_OF_MONTH, -dateSpanToMon);
                    pBeginDate = format.format(beginCalendar.getTime());
                    beginCalendar.add(Calendar.DAY_OF_MONTH, 7);
                    pEndDate = format.format(beginCalendar.getTime());
                } else if (dateRange == 1) {
                    beginCalendar.set(Calendar.DAY_OF_MONTH, 1);
                    pBeginDate = format.format(beginCalendar.getTime());
                    beginCalendar.add(Calendar.MONTH, 1);
                    pEndDate = format.format(beginCalendar.getTime());
                } else if (dateRange == 2) {
                    beginCalendar.set(beginCalendar.get(Calendar.YEAR), 0, 1);
                    pBeginDate = format.format(beginCalendar.getTime());
                    beginCalendar.add(Calendar.YEAR, 1);
                    pEndDate = format.format(beginCalendar.getTime());
                } else if (dateRange == 4) {
                    pBeginDate = format.format(beginCalendar.getTime());
                    endCalendar.add(Calendar.DAY_OF_MONTH, 1);
                    pEndDate = format.format(endCalendar.getTime());
                }

                if (dateRange != 3) {
                    dateClause.append(" and date(cbilldate) >= date(?) and date(cbilldate) < date(?) ");
                    queryParamList.add(pBeginDate);
                    queryParamList.add(pEndDate);
                }


                // The amount summed per member is mc.imoney, the member's portion, while ORDER BY
                // uses the summed charge amount bc.imoney. Because of the left joins, charges
                // without member rows group under a null member id with a null name and colour.
                String sql =
                        ("SELECT bm.cmemberid, bm.cname, bm.ccolor, sum(mc.imoney) tmoney FROM BK_USER_CHARGE bc "
                                + "LEFT JOIN BK_BILL_TYPE bt ON bc.ibillid = "
                                + "bt.id LEFT JOIN bk_member_charge mc ON "
                                + "bc.ichargeid = mc.ichargeid "
                                + " LEFT JOIN bk_member bm ON mc.cmemberid = bm.cmemberid WHERE "
                                + "bt.operatortype != 2 AND  bt.istate != 2 "
                                + "AND  "
                                + "bt.itype = ? AND "
                                + "bc.cuserid = ? SEARCH_DATE_RANGE AND bc.operatortype "
                                + "!= 2 AND date(cbilldate) <= date('now', "
                                + "'localtime') GROUP BY bm"
                                + ".cmemberid ORDER BY sum(bc.imoney) "
                                + "DESC;").replace("SEARCH_DATE_RANGE", dateClause);
                GenericRawResults<Object[]> localRecords = helper.getUserChargeDao()
                        .queryRaw(sql
                                , new DataType[]{
                                        DataType.STRING,
                                        DataType.STRING,
                                        DataType.STRING,
                                        DataType.DOUBLE,
                                }, queryParamList.toArray(new String[queryParamList.size()]));

                List<Object[]> records = localRecords.getResults();
                List<ColorItemData> result = new ArrayList<>(records.size());
                double sum = 0;
                // The amount sits at column 3 in this query, so both passes read index 3. Shares
                // follow the same total-then-divide scheme: members with 40.0 and 60.0 get 0.4 and
                // 0.6.
                for (Object[] objects : records) {
                    double money = (double) objects[3];
                    sum += money;
                }

                for (Object[] objects : records) {
                    double money = (double) objects[3];
                    // Columns 0 to 2 are the member id, name and colour, passed to ColorItemData
                    // after the amount and share.
                    ColorItemData itemData = new ColorItemData((String) objects[0], money, (float)
                            (money / sum), (String) objects[1], (String) objects[2]);
                    result.add(itemData);
                }
                subscriber.onNext(result);
                subscriber.onCompleted();
            } catch (SQLException e) {
                logger.error("getMemberStatistics failed!", e);
                subscriber.onError(e);
            }
        });
    }

    /**
     * Returns [itype 0 sum, itype 1 sum] for one user over the dateRange window, optionally in one
     * book, for charges dated no later than today. It reuses the same window construction as the
     * pie queries.
     */
    @Override
    public Observable<double[]> getInOutStatistics(Context context, Calendar beginDate, @IntRange(from = 0, to = 4) int dateRange, final User user,
                                                   final @Nullable String bookId, final @Nullable Calendar endDate) {
        Context ctx = context.getApplicationContext();

        Calendar beginCalendar = Calendar.getInstance();
        if (beginDate != null) {
            beginCalendar.setTimeInMillis(beginDate.getTimeInMillis());
        }

        final Calendar endCalendar = Calendar.getInstance();
        if (dateRange == 4 && endDate != null) {
            endCalendar.setTimeInMillis(endDate.getTimeInMillis());
        }

        return Observable.create((Observable.OnSubscribe<double[]>) subscriber -> {
            DBHelper helper = DBHelper.getInstance(ctx);
            try {
                List<String> queryParamList = new ArrayList<>();
                // The user id is the first and only fixed parameter; book and range values follow
                // in the order their fragments are appended.
                queryParamList.add(user.getUserId());
                StringBuilder dateClause = new StringBuilder();
                if (!TextUtils.isEmpty(bookId)) {
                    dateClause.append(" and bc.cbooksid = ? ");
                    queryParamList.add(bookId);
                }
                String pBeginDate = null;
                String pEndDate = null;
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

                if (dateRange == 0) {
                    // days since Monday
                    int dateSpanToMon = (beginCalendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                    beginCalendar.add(Calendar.DAY_OF_MONTH, -dateSpanToMon);
                    pBeginDate = format.format(beginCalendar.getTime());
                    beginCalendar.add(Calendar.DAY_OF_MONTH, 7);
                    pEndDate = format.format(beginCalendar.getTime());
                } else if (dateRange == 1) {
                    beginCalendar.set(Calendar.DAY_OF_MONTH, 1);
                    pBeginDate = format.format(beginCalendar.getTime());
                    beginCalendar.add(Calendar.MONTH, 1);
                    pEndDate = format.format(beginCalendar.getTime());
                } else if (dateRange == 2) {
                    beginCalendar.set(beginCalendar.get(Calendar.YEAR), 0, 1);
                    pBeginDate = format.format(beginCalendar.getTime());
                    beginCalendar.add(Calendar.YEAR, 1);
                    pEndDate = format.format(beginCalendar.getTime());
                } else if (dateRange == 4) {
                    pBeginDate = format.format(beginCalendar.getTime());
                    endCalendar.add(Calendar.DAY_OF_MONTH, 1);
                    pEndDate = format.format(endCalendar.getTime());
                }

                if (dateRange != 3) {
                    dateClause.append(" and date(cbilldate) >= date(?) and date(cbilldate) < date(?) ");
                    queryParamList.add(pBeginDate);
                    queryParamList.add(pEndDate);
                }

                // An inner join is used here, so charges whose bill id has no bk_bill_type row are
                // not counted.
                String sql =
                        ("select sum(bc"
                                + ".imoney) tmoney, bt.itype from BK_USER_CHARGE bc inner join BK_BILL_TYPE "
                                + "bt on bc" +
                                ".ibillid " +
                                "= bt.id where bt.istate != 2 and bc.cuserid=? " +
                                "SEARCH_DATE_RANGE " +
                                " and bc" +
                                ".operatortype != 2 and date(cbilldate) <= date('now', " +
                                "'localtime')" +
                                " group by bt.itype order by sum(bc" +
                                ".imoney) desc;").replace("SEARCH_DATE_RANGE", dateClause);
                GenericRawResults<Object[]> localRecords = helper.getUserChargeDao()
                        .queryRaw(sql
                                , new DataType[]{
                                        DataType.DOUBLE,
                                        DataType.INTEGER
                                }, queryParamList.toArray(new String[queryParamList.size()]));
                List<Object[]> records = localRecords.getResults();
                // The result stays null when the query returns no rows at all, so subscribers
                // receive null rather than zeros and must check for it. When rows exist, a type
                // without a row keeps its 0.0 slot.
                double[] result = null;
                if (records.size() != 0) {
                    result = new double[2];
                    for (Object[] objects : records) {
                        int type = (int) objects[1];
                        // Only itype 0 and 1 are stored; rows with any other type value are read
                        // and skipped.
                        if (type == 0) {
                            result[0] = (double) objects[0];
                        } else if (type == 1) {
                            result[1] = (double) objects[0];
                        }
                    }
                }
                subscriber.onNext(result);
                subscriber.onCompleted();
            } catch (SQLException e) {
                logger.error("getInOutStatistics failed!", e);
                subscriber.onError(e);
            }
        });
    }

    /**
     * Produces total_in (itype 0) and total_out (itype 1) per day, week or month, chosen by
     * groupType 0, 1 or 2, for one user. It can be bounded by fromDate and toDate (both
     * inclusive), one bill id and one book. Rows run from the earliest period to the latest, never
     * past today, and bill types with istate 2 are excluded.
     */
    @Override
    public Observable<List<ChargePeriodSummary>> loadChargeCategories(Context context, final int groupType,
                                                                      final User user, final @Nullable String
                                                                              bookId,
                                                                      final @Nullable Date fromDate,
                                                                      final @Nullable Date toDate,
                                                                      final @Nullable String billId) {
        Context ctx = context.getApplicationContext();
        return Observable.create((Observable.OnSubscribe<List<ChargePeriodSummary>>) subscriber -> {
            DBHelper helper = DBHelper.getInstance(ctx);
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

                List<String> params = new ArrayList<>(4);
                params.add(user.getUserId());
                String dataGroupType = null;
                //日流水/周流水/月流水
                if (groupType == 0) {
                    // The day key is the raw bill date, so each distinct cbilldate becomes one
                    // period.
                    dataGroupType = "uc.cbilldate";
                } else if (groupType == 1) {
                    // The week key is the Monday of the charge's week. A charge on a Wednesday
                    // keys to the Monday two days before; one on a Sunday, to the Monday six days
                    // before.
                    dataGroupType = "date(uc.cbilldate, 'weekday 0', '-6 day')";
                } else if (groupType == 2) {
                    // The month key is the first day of the charge's month, so all charges of a
                    // month share one yyyy-MM-01 key.
                    dataGroupType = "date(uc.cbilldate, 'start of month')";
                } else {
                    // Any other groupType ends the subscription with an IllegalArgumentException
                    // before any query runs; the return stops the lambda so nothing else is
                    // emitted.
                    subscriber.onError(new IllegalArgumentException("参数错误！"));
                    return;
                }

                // Optional fragments are appended in the same order as their parameters: from, to,
                // bill id, then book. This matches where SEARCH_DATE_RANGE and BOOKS_TYPE_SEARCH
                // sit in the SQL, after the user placeholder.
                String dataRangeSql = "";
                if (fromDate != null) {
                    dataRangeSql += " AND uc.cbilldate >= ? ";
                    params.add(format.format(fromDate));
                }
                if (toDate != null) {
                    dataRangeSql += " AND uc.cbilldate <= ? ";
                    params.add(format.format(toDate));
                }
                if (!TextUtils.isEmpty(billId)) {
                    dataRangeSql += " and uc.ibillid = ? ";
                    params.add(billId);
                }
                String booksTypeSearchSql = "";
                if (!TextUtils.isEmpty(bookId)) {
                    booksTypeSearchSql = " and uc.cbooksid = ? ";
                    params.add(bookId);
                }

                // String.replace substitutes every occurrence, so GROUP_DATE_TYPE fills the select
                // list, GROUP BY and ORDER BY alike. Each key is a yyyy-MM-dd string, so ordering
                // by it is chronological.
                String sql =
                        ("SELECT sum(CASE bt.itype WHEN 0 THEN uc.imoney ELSE 0 END) total_in, sum(CASE bt.itype "
                                + "WHEN 1 THEN uc.imoney ELSE 0 END) total_out, "
                                + "GROUP_DATE_TYPE sdate "
                                + "FROM bk_user_charge uc "
                                + "LEFT JOIN bk_bill_type bt ON uc.ibillid = bt.id WHERE uc.operatortype != 2 AND uc.cuserid = ? AND date(uc.cbilldate) <= date('now', " +
                                "'localtime') "
                                + " and bt.istate != 2 SEARCH_DATE_RANGE " +
                                "BOOKS_TYPE_SEARCH GROUP "
                                + "BY GROUP_DATE_TYPE ORDER BY GROUP_DATE_TYPE;").replace("GROUP_DATE_TYPE", dataGroupType).replace("SEARCH_DATE_RANGE", dataRangeSql).replace("BOOKS_TYPE_SEARCH", booksTypeSearchSql);
                GenericRawResults<Object[]> localRecords = helper.getUserChargeDao()
                        .queryRaw(sql
                                , new DataType[]{
                                        DataType.DOUBLE,
                                        DataType.DOUBLE,
                                        DataType.STRING
                                }, params.toArray(new String[params.size()]));
                List<Object[]> records = localRecords.getResults();
                List<ChargePeriodSummary> result = new ArrayList<>(records.size());
                for (Object[] objects : records) {
                    // Each row becomes one period summary holding total_in, total_out and the
                    // period key string.
                    ChargePeriodSummary summary = new ChargePeriodSummary((double) objects[0],
                            (double) objects[1], (String) objects[2]);
                    result.add(summary);
                }
                subscriber.onNext(result);
                subscriber.onCompleted();
            } catch (SQLException e) {
                logger.error("getChargePeriodStatistics failed!", e);
                subscriber.onError(e);
            }

        });
    }

    /**
     * Day-paged charge list for one bill id, kind converted to text, for one user. It picks up to
     * chargeCount most recent distinct dates that are before beginDate, on or after endDate and
     * not after today, and returns every charge on those dates. Within a date, rows are ordered by
     * clientadddate and then cwritedate, newest first.
     */
    @Override
    public Observable<List<ChargeItemData>> loadChargeItemsLegacy(Context context, int kind, final User user,
                                                                  final @Nullable Date beginDate, final @NonNull Date endDate,
                                                                  final int chargeCount,
                                                                  final String chargeType) {
        Context ctx = context.getApplicationContext();
        return Observable.create((Observable.OnSubscribe<List<ChargeItemData>>) subscriber -> {
            // A null beginDate becomes tomorrow (DAY_OF_YEAR plus one), so today lies inside the
            // strict '<' bound.
            Date formatBeginDate = beginDate;

            if (formatBeginDate == null) {
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                formatBeginDate = calendar.getTime();
            }
            long start = System.currentTimeMillis();
            DBHelper helper = DBHelper.getInstance(ctx);
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                // startDate, from beginDate, fills the '<' upper bound, and finishDate, from
                // endDate, fills the '>=' lower bound, so beginDate is the later of the two dates.
                String startDate = format.format(formatBeginDate);
                String finishDate = format.format(endDate);
                GenericRawResults<Object[]> localRecords;
                String userId = user.getUserId();
                String billId = String.valueOf(kind);
                // One column-type array serves both queries, since both select the same fifteen
                // columns in the same order.
                DataType[] columnTypes = new DataType[]{
                        DataType.STRING,
                        DataType.DOUBLE,
                        DataType.STRING,
                        DataType.STRING,
                        DataType.STRING,
                        DataType.STRING,
                        DataType.STRING,
                        DataType.INTEGER,
                        DataType.STRING,
                        DataType.INTEGER,
                        DataType.STRING,
                        DataType.STRING,
                        DataType.INTEGER,
                        DataType.STRING,
                        DataType.STRING
                };
                if (TextUtils.isEmpty(billId)) {
                    localRecords = helper.getUserChargeDao()
                            .queryRaw("select uc.ichargeid, uc.imoney, uc" +
                                            ".cbilldate, bt.cname, bt.ccoin, uc.thumburl, uc" +
                                            ".cmemo, bt.itype, bt.ccolor, bt.icustom ,uc" +
                                            ".cwritedate,uc" +
                                            ".cbooksid," +
                                            "uc" +
                                            ".ichargetype,uc.cid,bt.id from BK_USER_CHARGE uc left join BK_BILL_TYPE bt " +
                                            "on uc.ibillid = bt.id left join " +
                                            "( select distinct uc.cbilldate from BK_USER_CHARGE uc" +
                                            " left join BK_BILL_TYPE bt" +
                                            " on uc.ibillid=bt.id" +
                                            " where uc.cbilldate < ? and cbilldate <= date('now', 'localtime')" +
                                            " and bt" +
                                            ".istate != 2 and uc.cbilldate >= ?" +
                                            " and uc.operatortype != 2 and uc.ibillid=? and " +
                                            "uc" +
                                            ".cuserid = ? order by cbilldate desc limit ? ) " +
                                            "d on uc.cbilldate = d" +
                                            ".cbilldate where uc.operatortype !=" +
                                            " 2" +
                                            " " +
                                            "and bt.istate != 2 and d" +
                                            ".cbilldate is" +
                                            " not null and uc.cuserid = ? and ibillid=? order by uc.cbilldate desc, uc" +
                                            ".clientadddate desc, uc.cwritedate desc ",
                                    columnTypes, startDate, finishDate, userId, String.valueOf(chargeCount
                                    ), userId);
                } else {
                    // This query takes the book from user.getBooksType() rather than from an
                    // argument and binds it twice, in the subquery and in the outer filter. The
                    // placeholder order is upper bound, lower bound, bill id, user, book, limit,
                    // user, book, bill id.
                    localRecords = helper.getUserChargeDao()
                            .queryRaw("select uc.ichargeid, uc.imoney, uc.cbilldate, bt" +
                                            ".cname, bt.ccoin, uc.thumburl, uc.cmemo, bt.itype, bt.ccolor, bt.icustom ,uc" +
                                            ".cwritedate,uc.cbooksid," +
                                            "uc" +
                                            ".ichargetype,uc.cid,bt.id from BK_USER_CHARGE uc left join" +
                                            " BK_BILL_TYPE bt on uc.ibillid = bt.id " +
                                            "left join" +
                                            " ( select distinct uc.cbilldate from BK_USER_CHARGE uc" +
                                            " left join" +
                                            " BK_BILL_TYPE bt on uc.ibillid=bt.id where uc.cbilldate " +
                                            "< ? and cbilldate <= date('now', 'localtime')" +
                                            " and bt.istate != 2 and uc.cbilldate >= ? and uc.operatortype" +
                                            " != 2 and uc" +
                                            ".ibillid=? and uc.cuserid = ? and uc" +
                                            ".cbooksid=? order by cbilldate desc limit ? ) d on uc" +
                                            ".cbilldate = d" +
                                            ".cbilldate where uc.operatortype != 2" +
                                            " and " +
                                            "bt" +
                                            ".istate != 2 and d.cbilldate is not null and uc.cuserid = ? and uc" +
                                            ".cbooksid=? " +
                                            "and " +
                                            "ibillid=? order by uc" +
                                            ".cbilldate desc, uc" +
                                            ".clientadddate desc, uc.cwritedate desc ",
                                    columnTypes, startDate, finishDate, billId, userId, user.getBooksType().getBooksId(),
                                    String.valueOf(chargeCount), userId, user.getBooksType().getBooksId(), billId);
                }
                List<Object[]> records = localRecords.getResults();
                List<ChargeItemData> itemData = new ArrayList<>(records.size());
                for (Object[] objects : records) {
                    // Rows map to the fifteen-argument ChargeItemData in the same column order as
                    // the other item queries, with column 2 parsed back into a Date.
                    ChargeItemData item =
                            new ChargeItemData((String) objects[0], format.parse((String) objects[2]), (double)
                                    objects[1],
                                    (String) objects[3], (String) objects[4], (String) objects[5],
                                    (String) objects[6], (int)
                                    objects[7], (String) objects[8], "1".equals(objects[9]),
                                    (String) objects[10], (String) objects[11], (int) objects[12], (String)
                                    objects[13],
                                    (String) objects[14]);
                    itemData.add(item);
                }
                subscriber.onNext(itemData);
                subscriber.onCompleted();
            } catch (SQLException e) {
                logger.error("getFormBillItemList failed", e);
                subscriber.onError(e);
            } catch (ParseException e) {
                logger.error("解析日期错误！", e);
                subscriber.onError(e);
            } finally {
                long end = System.currentTimeMillis();
                long realCost = end - start;
                logger.d("getFormBillItemList cost time->" + realCost);
            }

        });
    }

    /**
     * Emits one number: the itype 0 sum minus the other-type sum for one user between begin and
     * finish, both inclusive, never past today. The bookId argument fills the uc.ifunsid
     * placeholder, so it is matched against fund ids.
     */
    @Override
    public Observable<Double> sumBetween(Context context, final User user, final Date begin, final Date finish, final String bookId) {
        Context ct = context.getApplicationContext();
        return Observable.create((Observable.OnSubscribe<Double>) subscriber -> {
            try {
                double[] result = new double[2];
                GenericRawResults<Object[]> localRecords;
                DBHelper helper = DBHelper.getInstance(ct);
                // Placeholder order is user, the ifunsid value, begin and finish; each bound is
                // formatted by its own yyyy-MM-dd formatter.
                localRecords = helper.getUserChargeDao()
                        .queryRaw("select bt.itype,sum(uc.imoney) " +
                                        "from bk_user_charge " +
                                        "uc " +
                                        "left join bk_bill_type bt" +
                                        " on uc" +
                                        ".ibillid = bt.id " +
                                        "where uc.cuserid = ? and uc.ifunsid = ? and uc.cbilldate >= ? and uc" +
                                        ".cbilldate <= ? and uc.cbilldate <= date('now','localtime') " +
                                        " and uc.operatortype != 2 group by bt" +
                                        ".itype",
                                new DataType[]{
                                        DataType.INTEGER,
                                        DataType.DOUBLE
                                }, user.getUserId(), bookId, new SimpleDateFormat(
                                        "yyyy-MM-dd", Locale.CHINA).format(begin),
                                new SimpleDateFormat(
                                        "yyyy-MM-dd", Locale.CHINA).format(finish));
                for (Object[] objects : localRecords.getResults()) {
                    if ((int) objects[0] == 0) {
                        //收入
                        result[0] = (double) objects[1];
                    } else {
                        //支出
                        result[1] = (double) objects[1];
                    }
                }
                // Net value: sums of 500.0 and 320.0 give 180.0; with no rows both slots stay 0
                // and the result is 0.0.
                subscriber.onNext(result[0] - result[1]);
                subscriber.onCompleted();
            } catch (SQLException e) {
                logger.error("getChargeInCreditBillPeriod failed->", e);
                subscriber.onError(e);
            }
        });
    }

    /**
     * Emits the itype 1 total for one user and one book between beginDate and endDate, inclusive
     * and not after today. It covers all bill ids when types is "all", or only those in the
     * comma-separated list. Bill types with istate 2 and rows with operatortype 2 are excluded.
     */
    @Override
    public Observable<Double> sumByBooksType(Context context, final User user, final BooksType booksType, final Date
            beginDate, final Date endDate, final String types) {
        Context ct = context.getApplicationContext();
        return Observable.create((Observable.OnSubscribe<Double>) subscriber -> {
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                String dateBegin = format.format(beginDate);
                String dateFinish = format.format(endDate);
                Dao<UserCharge, String> dao = DBHelper.getInstance(ct).getUserChargeDao();

                // User, book and the two dates come first, matching the four fixed placeholders
                // that precede the optional id list.
                List<String> params = new ArrayList<>();
                params.add(user.getUserId());
                params.add(booksType.getBooksId());
                params.add(dateBegin);
                params.add(dateFinish);
                String billIdMarks = "";
                if (!types.equals("all")) {
                    // one placeholder per comma separated bill id
                    StringBuilder marks = new StringBuilder();
                    // Each id adds one mark. For "7,9" billIdMarks becomes "?,?", and 7 and 9
                    // follow the four fixed values in params.
                    for (String id : types.split(",", -1)) {
                        marks.append(marks.length() == 0 ? "?" : ",?");
                        params.add(id);
                    }
                    billIdMarks = marks.toString();
                }

                GenericRawResults<Object[]> localRecords;
                // The id list sits after the date bounds in the SQL, which is why its values are
                // appended after them. SQLite accepts '==' as equality, as used in the join and
                // the type test.
                localRecords = (dao
                        .queryRaw(types.equals("all") ? "select " +
                                        "sum(uc.imoney) " +
                                        "from bk_user_charge uc " +
                                        "inner join bk_bill_type bt on uc" +
                                        ".ibillid == bt.id where uc" +
                                        ".cuserid = ? and uc.cbooksid = ? and uc" +
                                        ".cbilldate >= ? " +
                                        "and uc" +
                                        ".cbilldate <= ?  and uc.operatortype != 2 and bt.itype == 1 and " +
                                        "bt" +
                                        ".istate != 2" +
                                        " and uc" +
                                        ".cbilldate <= date('now', 'localtime')" :
                                        "select sum(uc" +
                                                ".imoney) " +
                                                "from " +
                                                "bk_user_charge uc inner join bk_bill_type bt on uc" +
                                                ".ibillid == bt.id where uc" +
                                                ".cuserid = ? and uc.cbooksid = ? and uc.cbilldate >= " +
                                                "? and uc" +
                                                ".cbilldate <= ? and uc.ibillid in (" +
                                                billIdMarks
                                                +
                                                " ) and uc.operatortype !=" +
                                                " 2 and bt.itype == 1  and bt.istate != 2  and uc" +
                                                ".cbilldate <= date('now', 'localtime')",
                        new DataType[]{
                                DataType.DOUBLE
                        }, params.toArray(new String[params.size()])));
                // An aggregate without GROUP BY yields one row, so the loop reads a single value
                // into value.
                double value = 0;
                for (Object[] objects : localRecords.getResults()) {
                    value = (Double) objects[0];
                }
                subscriber.onNext(value);
            } catch (SQLException e) {
                logger.error("getUserChargeInBudget failed->", e);
                subscriber.onError(e);
            }
            subscriber.onCompleted();
        });
    }

    /**
     * Returns two net amounts for one fund from a UNION ALL of two selects. Slot 0 is itype 0
     * minus itype 1 for charges from one month before beginDate up to, but excluding, beginDate,
     * counting bill types whose istate is not 2 or whose id is '4'. Slot 1 is the same net over
     * beginDate to endDate inclusive, for bill type id '3' only.
     */
    @Override
    public Observable<double[]> getFundPeriodTotal(Context context, final String fundId, final Date beginDate,
                                                   final Date endDate) {
        Context ct = context.getApplicationContext();
        return Observable.create((Observable.OnSubscribe<double[]>) subscriber -> {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            // The calendar only derives the start of the first window, beginDate minus one month.
            // For a beginDate on the 15th, the first window is the 15th of the previous month
            // through the 14th.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(beginDate);
            calendar.add(Calendar.MONTH, -1);
            String today = format.format(beginDate);
            String lastMonth = format.format(calendar.getTime());
            String theMonth = format.format(endDate);
            DBHelper helper = DBHelper.getInstance(ct);

            double[] result = new double[2];
            try {
                // ifnull(..., 0) makes each select return 0 instead of null when nothing matches,
                // so both rows exist and cast to double. The CASE counts itype 0 as plus, itype 1
                // as minus, and any other type as 0.
                String sql =
                        "select ifnull(sum(CASE bt.itype WHEN 0 then " +
                                "uc.imoney WHEN 1 then -uc.imoney ELSE 0 END), 0) money from bk_user_charge uc  inner JOIN bk_bill_type bt on uc" +
                                ".ibillid = bt.id where ifunsid = ? and uc.cbilldate >= ? and uc.cbilldate < ? and " +
                                "(bt" +
                                ".istate != 2 or bt.id = '4') and " +
                                "uc.operatortype != 2 UNION ALL select ifnull(sum(CASE bt.itype" +
                                " WHEN 0 " +
                                "then " +
                                "uc.imoney " +
                                "WHEN 1 then -uc.imoney" +
                                " ELSE 0 END), 0) money " +
                                "from bk_user_charge uc " +
                                " inner JOIN bk_bill_type bt on uc" +
                                ".ibillid = bt" +
                                ".id where ifunsid = ? and uc" +
                                ".cbilldate >= ? and uc.cbilldate <= ?" +
                                " and bt.id = '3' and " +
                                "uc" +
                                ".operatortype != 2";
                // The six parameters fill the two selects in order: fund, start and end of the
                // first window, then fund, start and end of the second.
                List<Object[]> records = helper.getUserChargeDao()
                        .queryRaw(sql
                                , new DataType[]{
                                        DataType.DOUBLE
                                }, fundId, lastMonth, today, fundId, today, theMonth)
                        .getResults();
                // Rows are read by position, the first select's value then the second's.
                result[0] = (double) records.get(0)[0];
                result[1] = (double) records.get(1)[0];
                subscriber.onNext(result);
                subscriber.onCompleted();
            } catch (Exception e) {
                // Exceptions.throwOrReport rethrows fatal errors and passes everything else to
                // onError. Catching Exception also covers cast or index failures while reading the
                // rows.
                Exceptions.throwOrReport(e, subscriber);
            }
        });
    }

    /**
     * Per-month roll-up for one user and one bill id. Each row holds the month start, the itype 0
     * sum, the itype 1 sum, the number of charges and the number of distinct charge days. It can
     * be limited to a year, a book and inclusive from/to dates, never past today, and excludes
     * bill types with istate 2.
     */
    @Override
    public Observable<List<RepaymentSummary>> getMonthlyUserSummaries(Context context, final String billId, final User
            user, final int year, final @Nullable String bookId, final
                                                                      @Nullable Date fromDate, final @Nullable Date toDate) {
        Context ctx = context.getApplicationContext();
        return Observable.create((Observable.OnSubscribe<List<RepaymentSummary>>) subscriber -> {
            DBHelper helper = DBHelper.getInstance(ctx);
            try {
                List<String> params = new ArrayList<>();
                params.add(user.getUserId());
                params.add(billId);
                // Fragments and their parameters are added in the same order: year, book, from,
                // to. They land at EXTRA_RANGE_STR, after the user and bill-id placeholders.
                StringBuilder rangeSql = new StringBuilder();
                // A year below 1900, such as 0, turns the year filter off. Otherwise year +
                // "-01-01" is compared with each charge's start-of-year date, so only that year's
                // charges remain.
                if (year >= 1900) {
                    rangeSql.append(" and date(uc.cbilldate, 'start of year') = ? ");
                    params.add(year + "-01-01");
                }

                if (!TextUtils.isEmpty(bookId)) {
                    rangeSql.append(" and uc.cbooksid=? ");
                    params.add(bookId);
                }
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                if (fromDate != null) {
                    rangeSql.append(" and uc.cbilldate >= ? ");
                    params.add(format.format(fromDate));
                }
                if (toDate != null) {
                    rangeSql.append(" and uc.cbilldate <= ? ");
                    params.add(format.format(toDate));
                }

                String sql = ("select date(uc.cbilldate, 'start of month') charge_month, sum(case bt.itype when 0 " +
                        "then uc.imoney else 0 end) charge_in, " +
                        " sum(case bt.itype when 1 then uc.imoney else 0 end) charge_out, count(uc.ichargeid)" +
                        " charge_count, count(distinct uc.cbilldate) day_count from bk_user_charge uc " +
                        "left join bk_bill_type bt on uc.ibillid = bt.id where uc.operatortype !=2 and uc.cuserid=? and " +
                        "bt.istate" +
                        " != 2 " +
                        " and uc.ibillid=? and uc.cbilldate <= date('now', 'localtime') EXTRA_RANGE_STR group by " +
                        "date(uc.cbilldate, " +
                        "'start of month') order by uc.cbilldate desc ").replace("EXTRA_RANGE_STR", rangeSql.toString
                        ());
                // The five column types must follow the select list: month key as text, two sums
                // as doubles, and two counts as integers.
                GenericRawResults<Object[]> localRecords = helper.getUserChargeDao()
                        .queryRaw(sql, new DataType[]{
                                        DataType.STRING,
                                        DataType.DOUBLE,
                                        DataType.DOUBLE,
                                        DataType.INTEGER,
                                        DataType.INTEGER
                                },
                                params.toArray(new String[params.size()]));
                List<Object[]> records = localRecords.getResults();
                List<RepaymentSummary> results = new ArrayList<>(records.size());
                for (Object[] objects : records) {
                    String chargeYearAndMonth = (String) objects[0];
                    double chargeIn = (double) objects[1];
                    double chargeOut = (double) objects[2];
                    int chargeCount = (int) objects[3];
                    // day_count counts distinct dates, so three charges on two days give
                    // charge_count 3 and day_count 2.
                    int dayCount = (int) objects[4];
                    RepaymentSummary summary =
                            new RepaymentSummary(chargeYearAndMonth, chargeIn, chargeOut, chargeCount, dayCount);
                    results.add(summary);
                }
                subscriber.onNext(results);
                subscriber.onCompleted();
            } catch (SQLException e) {
                subscriber.onError(e);
            }
        });
    }

    /**
     * The same monthly roll-up, but for one member. Amounts are the member's share mc.imoney taken
     * through bk_member_charge, and chargeType limits which itype is kept. The year, book and
     * from/to filters behave as in getMonthlyUserSummaries.
     */
    @Override
    public Observable<List<RepaymentSummary>> getMonthlyUserSummariesByType(Context context, final String memberId, final User user, final int year, final
    @Nullable String bookId, final @Nullable Date fromDate, final @Nullable Date toDate, int chargeType) {
        Context ctx = context.getApplicationContext();
        return Observable.create((Observable.OnSubscribe<List<RepaymentSummary>>) subscriber -> {
            DBHelper helper = DBHelper.getInstance(ctx);
            try {
                List<String> params = new ArrayList<>();
                // The user id comes before memberId because uc.cuserid precedes mc.cmemberid in
                // the WHERE clause.
                params.add(user.getUserId());
                params.add(memberId);
                StringBuilder rangeSql = new StringBuilder();
                if (year >= 1900) {
                    rangeSql.append(" and date(uc.cbilldate, 'start of year') = ? ");
                    params.add(year + "-01-01");
                }

                if (!TextUtils.isEmpty(bookId)) {
                    rangeSql.append(" and uc.cbooksid=? ");
                    params.add(bookId);
                }
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                if (fromDate != null) {
                    rangeSql.append(" and uc.cbilldate >= ? ");
                    params.add(format.format(fromDate));
                }
                if (toDate != null) {
                    rangeSql.append(" and uc.cbilldate <= ? ");
                    params.add(format.format(toDate));
                }

                // chargeType 0 keeps itype 1 rows and chargeType 1 keeps itype 0 rows; any other
                // value adds no type filter, so both kinds appear.
                if (chargeType == 0) {
                    rangeSql.append(" and bt.itype = ? ");
                    params.add(String.valueOf(1));
                } else if (chargeType == 1) {
                    rangeSql.append(" and bt.itype = ? ");
                    params.add(String.valueOf(0));
                }

                // The mc.cmemberid test in WHERE drops charges without a member row, so the left
                // join behaves like an inner one for this member. charge_count counts the joined
                // rows.
                String sql = ("select date(uc.cbilldate, 'start of month') charge_month, sum(case bt.itype when 0 "
                        + "then mc.imoney else 0 end) charge_in, "
                        + " sum(case bt.itype when 1 then mc.imoney else 0 end) charge_out, count(uc.ichargeid)"
                        + " charge_count, count(distinct uc.cbilldate) day_count from bk_user_charge uc "
                        + "left join bk_bill_type bt on uc.ibillid = bt"
                        + ".id "
                        + "LEFT JOIN bk_member_charge mc ON uc.ichargeid = mc.ichargeid "
                        + "where uc.operatortype "
                        + "!=2"
                        + " and uc.cuserid= ? and "
                        + "bt.istate"
                        + " != 2 "
                        + " and mc.cmemberid = ? and uc.cbilldate <= date('now', 'localtime') EXTRA_RANGE_STR " +
                        "group by " +
                        "date"
                        + "(uc.cbilldate, "
                        + "'start of month') order by uc.cbilldate desc ").replace("EXTRA_RANGE_STR", rangeSql
                        .toString());
                GenericRawResults<Object[]> localRecords = helper.getUserChargeDao()
                        .queryRaw(sql, new DataType[]{
                                        DataType.STRING,
                                        DataType.DOUBLE,
                                        DataType.DOUBLE,
                                        DataType.INTEGER,
                                        DataType.INTEGER
                                },
                                params.toArray(new String[params.size()]));
                List<Object[]> records = localRecords.getResults();
                List<RepaymentSummary> results = new ArrayList<>(records.size());
                for (Object[] objects : records) {
                    String chargeYearAndMonth = (String) objects[0];
                    double chargeIn = (double) objects[1];
                    double chargeOut = (double) objects[2];
                    int chargeCount = (int) objects[3];
                    int dayCount = (int) objects[4];
                    RepaymentSummary summary =
                            new RepaymentSummary(chargeYearAndMonth, chargeIn, chargeOut, chargeCount, dayCount);
                    results.add(summary);
                }
                subscriber.onNext(results);
                subscriber.onCompleted();
            } catch (SQLException e) {
                subscriber.onError(e);
            }
        });
    }

    /**
     * Per-day net for one bill id within one month: itype 0 amounts add and every other type
     * subtracts. Each row also gives the number of charges that day, with the newest day first and
     * nothing past today. billId is matched against uc.ibillid.
     */
    @Override
    public Observable<List<ChargeDaySummary>> getMemberDailySummaries(Context context, final String billId, final
    User user, String month, final @Nullable String bookId, final @Nullable Date fromDate, final @Nullable Date toDate) {
        Context ctx = context.getApplicationContext();
        return Observable.create((Observable.OnSubscribe<List<ChargeDaySummary>>) subscriber -> {
            DBHelper helper = DBHelper.getInstance(ctx);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            try {
                // month must parse as yyyy-MM-dd, and any day is normalised to the 1st, so a value
                // on the 17th yields the same month key as one on the 1st. A parse failure lands
                // in the Exception handler and reaches onError.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(format.parse(month));
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                String monthId = format.format(calendar.getTime());
                // Parameter order follows the SQL: bill id, user, month key, then the optional
                // book, from and to in fragment order.
                List<String> params = new ArrayList<>();
                params.add(billId);
                params.add(user.getUserId());
                params.add(monthId);
                StringBuilder rangeSql = new StringBuilder();
                if (!TextUtils.isEmpty(bookId)) {
                    rangeSql.append(" and uc.cbooksid=? ");
                    params.add(bookId);
                }
                if (fromDate != null) {
                    rangeSql.append(" and uc.cbilldate >= ? ");
                    params.add(format.format(fromDate));
                }
                if (toDate != null) {
                    rangeSql.append(" and uc.cbilldate <= ? ");
                    params.add(format.format(toDate));
                }

                // ELSE - uc.imoney subtracts every non-zero type, so a day with 200.0 of itype 0
                // and 50.0 of itype 1 nets 150.0.
                String sql =
                        ("SELECT uc.cbilldate, sum(CASE bt.itype WHEN 0 THEN uc.imoney ELSE - uc.imoney END) " +
                                "total_money, count(uc"
                                + ".ichargeid) chargecount FROM BK_USER_CHARGE uc LEFT JOIN BK_BILL_TYPE bt ON uc"
                                + ".ibillid = bt.id "
                                + "WHERE uc.operatortype != 2 AND uc"
                                + ".ibillid = ? "
                                + "AND uc.cuserid = ? "
                                + " AND date(cbilldate, 'start of month') = ? and uc" +
                                ".cbilldate " +
                                "<= date('now', 'localtime') AND bt.istate != " +
                                "2 " +
                                "EXTRA_RANGE_STR "
                                + "GROUP BY uc.cbilldate ORDER BY uc"
                                + ".cbilldate " +
                                "DESC").replace
                                ("EXTRA_RANGE_STR", rangeSql.toString());
                GenericRawResults<Object[]> localRecords = helper.getUserChargeDao()
                        .queryRaw(sql, new DataType[]{
                                        DataType.STRING,
                                        DataType.DOUBLE,
                                        DataType.INTEGER,
                                },
                                params.toArray(new String[params.size()]));
                List<Object[]> records = localRecords.getResults();
                // getResults has already copied every row into the list, so the raw results are
                // closed here, releasing the cursor before mapping.
                localRecords.close();
                List<ChargeDaySummary> results = new ArrayList<>(records.size());
                for (Object[] objects : records) {
                    String dayAndMonth = (String) objects[0];
                    double chargeBalance = (double) objects[1];
                    int chargeCount = (int) objects[2];
                    ChargeDaySummary summary = new ChargeDaySummary(dayAndMonth, chargeBalance, chargeCount);
                    results.add(summary);
                }
                subscriber.onNext(results);
                subscriber.onCompleted();
            } catch (Exception e) {
                subscriber.onError(e);
            }
        });
    }

    /**
     * Per-day net of one member's shares (mc.imoney) within a month, newest day first and never
     * past today. It uses the same chargeType mapping as the monthly member variant: 0 keeps itype
     * 1, 1 keeps itype 0, other values keep both.
     */
    @Override
    public Observable<List<ChargeDaySummary>> getMemberDailySummariesByType(Context context, final String memberId, final User user, String month, final @Nullable String
            bookId, final @Nullable Date fromDate, final @Nullable Date toDate, int chargeType) {
        Context ctx = context.getApplicationContext();
        return Observable.create((Observable.OnSubscribe<List<ChargeDaySummary>>) subscriber -> {
            DBHelper helper = DBHelper.getInstance(ctx);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            try {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(format.parse(month));
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                String monthId = format.format(calendar.getTime());
                List<String> params = new ArrayList<>();
                // Member, user and month key are bound in the order the WHERE clause names them;
                // optional values follow in the order their fragments are appended.
                params.add(memberId);
                params.add(user.getUserId());
                params.add(monthId);
                StringBuilder rangeSql = new StringBuilder();
                if (!TextUtils.isEmpty(bookId)) {
                    rangeSql.append(" and uc.cbooksid=? ");
                    params.add(bookId);
                }
                if (fromDate != null) {
                    rangeSql.append(" and uc.cbilldate >= ? ");
                    params.add(format.format(fromDate));
                }
                if (toDate != null) {
                    rangeSql.append(" and uc.cbilldate <= ? ");
                    params.add(format.format(toDate));
                }

                if (chargeType == 0) {
                    rangeSql.append(" and bt.itype = ? ");
                    params.add(String.valueOf(1));
                } else if (chargeType == 1) {
                    rangeSql.append(" and bt.itype = ? ");
                    params.add(String.valueOf(0));
                }

                // The month test compares date(cbilldate, 'start of month') with the normalised
                // key, so every day of that month qualifies, subject to the cap at today.
                String sql =
                        ("SELECT uc.cbilldate, sum(CASE bt.itype WHEN 0 THEN mc.imoney ELSE -mc.imoney END) total_money, "
                                + "count(uc"
                                + ".ichargeid) chargecount "
                                + "FROM BK_USER_CHARGE uc "
                                + "LEFT JOIN BK_BILL_TYPE bt ON uc"
                                + ".ibillid = bt.id "
                                + "LEFT JOIN bk_member_charge mc ON uc.ichargeid = mc.ichargeid "
                                + "WHERE uc"
                                + ".operatortype != 2 AND mc.cmemberid = ? AND uc.cuserid = ? "
                                + " AND date(cbilldate, " +
                                "'start of month') = ? and uc.cbilldate <= date('now', 'localtime') AND "
                                + "bt.istate != 2 "
                                + "EXTRA_RANGE_STR "
                                + "GROUP BY uc"
                                + ".cbilldate ORDER BY uc"
                                + ".cbilldate DESC").replace
                                ("EXTRA_RANGE_STR", rangeSql.toString());
                GenericRawResults<Object[]> localRecords = helper.getUserChargeDao()
                        .queryRaw(sql, new DataType[]{
                                        DataType.STRING,
                                        DataType.DOUBLE,
                                        DataType.INTEGER,
                                },
                                params.toArray(new String[params.size()]));
                List<Object[]> records = localRecords.getResults();
                // The cursor is released as soon as the rows are in memory, so the mapping loop
                // holds no open database cursor.
                localRecords.close();
                List<ChargeDaySummary> results = new ArrayList<>(records.size());
                for (Object[] objects : records) {
                    String dayAndMonth = (String) objects[0];
                    double chargeBalance = (double) objects[1];
                    int chargeCount = (int) objects[2];
                    ChargeDaySummary summary = new ChargeDaySummary(dayAndMonth, chargeBalance, chargeCount);
                    results.add(summary);
                }
                subscriber.onNext(results);
                subscriber.onCompleted();
            } catch (Exception e) {
                subscriber.onError(e);
            }
        });
    }

    /**
     * Lists every charge of one bill id in one month for a user, optionally one book and inclusive
     * from/to dates, never past today. Rows are ordered by date, then clientadddate, then
     * cwritedate, newest first. The month string is normalised to its 1st as in the daily
     * summaries.
     */
    @Override
    public Observable<List<ChargeItemData>> getMemberChargeItems(Context context, final String billId, final User
            user, String month, final @Nullable String bookId, final @Nullable Date fromDate, final @Nullable Date toDate) {
        Context ctx = context.getApplicationContext();
        return Observable.create((Observable.OnSubscribe<List<ChargeItemData>>) subscriber -> {
            DBHelper helper = DBHelper.getInstance(ctx);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            try {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(format.parse(month));
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                String monthId = format.format(calendar.getTime());
                List<String> params = new ArrayList<>();
                params.add(billId);
                params.add(user.getUserId());
                params.add(monthId);
                StringBuilder rangeSql = new StringBuilder();
                if (!TextUtils.isEmpty(bookId)) {
                    rangeSql.append(" and uc.cbooksid=? ");
                    params.add(bookId);
                }
                if (fromDate != null) {
                    rangeSql.append(" and uc.cbilldate >= ? ");
                    params.add(format.format(fromDate));
                }
                if (toDate != null) {
                    rangeSql.append(" and uc.cbilldate <= ? ");
                    params.add(format.format(toDate));
                }

                // EXTRA_RANGE_STR follows the fixed conditions, matching the book, from and to
                // values appended to params after bill id, user and month key.
                String sql =
                        ("SELECT uc.ichargeid, uc.imoney, uc.cbilldate, bt.cname, bt.ccoin, uc.thumburl,"
                                + "uc.cmemo, bt.itype, bt.ccolor, bt.icustom ,uc.cwritedate,uc.cbooksid,uc.ichargetype,uc.cid, "
                                + "bt.id FROM BK_USER_CHARGE uc"
                                + " LEFT JOIN BK_BILL_TYPE bt ON uc.ibillid = bt.id "
                                + "WHERE uc.ibillid = ? AND uc.operatortype != 2 AND uc.cuserid = ? "
                                + " AND date(cbilldate, 'start of month') = ? and uc.cbilldate <= date('now', "
                                + "'localtime') "
                                + "EXTRA_RANGE_STR"
                                + " ORDER BY uc.cbilldate DESC, uc.clientadddate desc, uc.cwritedate DESC; ")
                                .replace
                                        ("EXTRA_RANGE_STR", rangeSql.toString());
                GenericRawResults<Object[]> localRecords = helper.getUserChargeDao()
                        .queryRaw(sql,
                                new DataType[]{
                                        DataType.STRING,
                                        DataType.DOUBLE,
                                        DataType.STRING,
                                        DataType.STRING,
                                        DataType.STRING,
                                        DataType.STRING,
                                        DataType.STRING,
                                        DataType.INTEGER,
                                        DataType.STRING,
                                        DataType.INTEGER,
                                        DataType.STRING,
                                        DataType.STRING,
                                        DataType.INTEGER,
                                        DataType.STRING,
                                        DataType.STRING
                                },
                                params.toArray(new String[params.size()]));
                List<Object[]> records = localRecords.getResults();
                localRecords.close();
                List<ChargeItemData> results = new ArrayList<>(records.size());

                for (Object[] objects : records) {
                    // The mapping loop runs after the close; a bad date string still reaches
                    // onError through the Exception handler.
                    ChargeItemData itemData = new ChargeItemData(
                            (String) objects[0], format.parse((String) objects[2]), (double) objects[1],
                            (String) objects[3], (String) objects[4], (String) objects[5],
                            (String) objects[6], (int)
                            objects[7], (String) objects[8], "1".equals(objects[9]),
                            (String) objects[10], (String) objects[11], (int) objects[12], (String)
                            objects[13],
                            (String) objects[14]);
                    results.add(itemData);
                }
                subscriber.onNext(results);
                subscriber.onCompleted();
            } catch (Exception e) {
                subscriber.onError(e);
            }
        });
    }

    /**
     * Item list of one member's charges within a month. The amount column is the member's share
     * mc.imoney rather than the charge total, bill types with istate 2 are skipped, and chargeType
     * filters itype with the same mapping (0 keeps itype 1, 1 keeps itype 0).
     */
    @Override
    public Observable<List<ChargeItemData>> getMemberChargeItemsByType(Context context, final String memberId, final User user, String month, final @Nullable String bookId,
                                                                       final @Nullable Date fromDate, final @Nullable Date toDate, int chargeType) {
        Context ctx = context.getApplicationContext();
        return Observable.create((Observable.OnSubscribe<List<ChargeItemData>>) subscriber -> {
            DBHelper helper = DBHelper.getInstance(ctx);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            try {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(format.parse(month));
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                String monthId = format.format(calendar.getTime());
                List<String> params = new ArrayList<>();
                // memberId is first because mc.cmemberid is the first placeholder in this query's
                // WHERE clause.
                params.add(memberId);
                params.add(user.getUserId());
                params.add(monthId);
                StringBuilder rangeSql = new StringBuilder();
                if (!TextUtils.isEmpty(bookId)) {
                    rangeSql.append(" and uc.cbooksid=? ");
                    params.add(bookId);
                }
                if (fromDate != null) {
                    rangeSql.append(" and uc.cbilldate >= ? ");
                    params.add(format.format(fromDate));
                }
                if (toDate != null) {
                    rangeSql.append(" and uc.cbilldate <= ? ");
                    params.add(format.format(toDate));
                }

                // The type condition is appended after the optional book and date fragments, so
                // its value follows theirs in params.
                if (chargeType == 0) {
                    rangeSql.append(" and bt.itype = ? ");
                    params.add(String.valueOf(1));
                } else if (chargeType == 1) {
                    rangeSql.append(" and bt.itype = ? ");
                    params.add(String.valueOf(0));
                }

                String sql =
                        ("SELECT uc.ichargeid, mc.imoney, uc.cbilldate, bt.cname, bt.ccoin, uc.thumburl,"
                                + "uc.cmemo, bt.itype, bt.ccolor, bt.icustom ,uc.cwritedate,uc.cbooksid,uc.ichargetype,uc" +
                                ".cid, "
                                + "bt.id FROM BK_USER_CHARGE uc"
                                + " LEFT JOIN BK_BILL_TYPE bt ON uc.ibillid = bt.id LEFT JOIN " +
                                "bk_member_charge mc ON uc.ichargeid = mc.ichargeid WHERE " +
                                "mc.cmemberid = ? AND uc.operatortype != 2 AND uc.cuserid = ? "
                                + " AND " +
                                "date(cbilldate, 'start of month') = ? and uc.cbilldate <= date('now', "
                                + "'localtime') and bt.istate != 2 "
                                + "EXTRA_RANGE_STR"
                                + " ORDER BY uc.cbilldate DESC, uc.clientadddate desc, uc.cwritedate DESC; ")
                                .replace
                                        ("EXTRA_RANGE_STR", rangeSql.toString());
                GenericRawResults<Object[]> localRecords = helper.getUserChargeDao()
                        .queryRaw(sql,
                                new DataType[]{
                                        DataType.STRING,
                                        DataType.DOUBLE,
                                        DataType.STRING,
                                        DataType.STRING,
                                        DataType.STRING,
                                        DataType.STRING,
                                        DataType.STRING,
                                        DataType.INTEGER,
                                        DataType.STRING,
                                        DataType.INTEGER,
                                        DataType.STRING,
                                        DataType.STRING,
                                        DataType.INTEGER,
                                        DataType.STRING,
                                        DataType.STRING
                                },
                                params.toArray(new String[params.size()]));
                List<Object[]> records = localRecords.getResults();
                localRecords.close();
                List<ChargeItemData> results = new ArrayList<>(records.size());

                for (Object[] objects : records) {
                    ChargeItemData itemData = new ChargeItemData(
                            (String) objects[0], format.parse((String) objects[2]), (double) objects[1],
                            (String) objects[3], (String) objects[4], (String) objects[5],
                            (String) objects[6], (int)
                            objects[7], (String) objects[8], "1".equals(objects[9]),
                            (String) objects[10], (String) objects[11], (int) objects[12], (String)
                            objects[13],
                            (String) objects[14]);
                    results.add(itemData);
                }
                subscriber.onNext(results);
                subscriber.onCompleted();
            } catch (Exception e) {
                subscriber.onError(e);
            }
        });
    }

    /**
     * Lists every charge of one fund for the fund's user within the month containing month,
     * optionally in one book, newest date first. Rows dated after today are included only when
     * ichargetype is 2.
     */
    @Override
    public Observable<List<ChargeItemData>> getFundDayChargeItems(Context context, final FundAccount fundAccount,
                                                                  String month, final
                                                                  @Nullable String bookId) {
        Context ctx = context.getApplicationContext();

        return Observable.create((Observable.OnSubscribe<List<ChargeItemData>>) subscriber -> {
            DBHelper helper = DBHelper.getInstance(ctx);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            try {
                Calendar calendar = Calendar.getInstance();
                // The month key is the 1st of the parsed date, compared with date(cbilldate,
                // 'start of month'). A month string that fails to parse is reported through
                // onError.
                calendar.setTime(format.parse(month));
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                String monthStart = format.format(calendar.getTime());
                GenericRawResults<Object[]> localRecords;
                // In the book variant bookId sits between the user and the month key, because
                // uc.cbooksid precedes the month test in that query.
                localRecords =
                        (TextUtils.isEmpty(bookId) ? helper.getUserChargeDao()
                                .queryRaw(
                                        "select uc.ichargeid, uc.imoney, uc.cbilldate, bt"
                                                + ".cname, bt.ccoin, uc.thumburl, uc.cmemo, bt.itype, bt.ccolor, bt.icustom ,uc" +
                                                ".cwritedate,uc.cbooksid,uc" +
                                                ".ichargetype,uc.cid,bt.id "
                                                + "from BK_USER_CHARGE uc left join BK_BILL_TYPE bt on uc" +
                                                ".ibillid = bt.id where uc" +
                                                ".ifunsid=? and  uc.operatortype != 2  "
                                                + "and uc.cuserid = ? and (uc.cbilldate <= date('now', "
                                                + "'localtime') or uc.ichargetype = 2) "
                                                + "and date(cbilldate, 'start of month') = ? order by uc.cbilldate desc, "
                                                + "uc" +
                                                ".cdetaildate desc, uc.cwritedate desc ",
                                        new DataType[]{
                                                DataType.STRING,
                                                DataType.DOUBLE,
                                                DataType.STRING,
                                                DataType.STRING,
                                                DataType.STRING,
                                                DataType.STRING,
                                                DataType.STRING,
                                                DataType.INTEGER,
                                                DataType.STRING,
                                                DataType.INTEGER,
                                                DataType.STRING,
                                                DataType.STRING,
                                                DataType.INTEGER,
                                                DataType.STRING,
                                                DataType.STRING
                                        }, fundAccount.getFundId(), fundAccount.getUser().getUserId(), monthStart)
                                :
                                helper.getUserChargeDao()
                                        .queryRaw(
                                                "select uc.ichargeid, uc.imoney, uc.cbilldate, bt"
                                                        + ".cname, bt.ccoin, uc.thumburl, uc.cmemo, bt.itype, bt.ccolor, bt.icustom ,uc" +
                                                        ".cwritedate,uc.cbooksid,uc" +
                                                        ".ichargetype,uc.cid,bt.id "
                                                        + "from BK_USER_CHARGE uc left join BK_BILL_TYPE bt on uc" +
                                                        ".ibillid = bt.id where uc" +
                                                        ".ifunsid=? and  uc.operatortype != 2 "
                                                        + " and uc.cuserid = ? and uc.cbooksid=? and (uc.cbilldate <= date('now', "
                                                        + "'localtime') or uc.ichargetype = 2) "
                                                        + "and date(cbilldate, 'start of month') = ? order by uc.cbilldate desc, "
                                                        + "uc" +
                                                        ".cdetaildate desc, uc.cwritedate desc ",
                                                new DataType[]{
                                                        DataType.STRING,
                                                        DataType.DOUBLE,
                                                        DataType.STRING,
                                                        DataType.STRING,
                                                        DataType.STRING,
                                                        DataType.STRING,
                                                        DataType.STRING,
                                                        DataType.INTEGER,
                                                        DataType.STRING,
                                                        DataType.INTEGER,
                                                        DataType.STRING,
                                                        DataType.STRING,
                                                        DataType.INTEGER,
                                                        DataType.STRING,
                                                        DataType.STRING
                                                }, fundAccount.getFundId(), fundAccount.getUser().getUserId(),
                                                bookId, monthStart));
                List<Object[]> records = localRecords.getResults();
                // The raw results are closed once getResults has copied the rows, before any
                // mapping.
                localRecords.close();
                List<ChargeItemData> results = new ArrayList<>(records.size());

                for (Object[] objects : records) {
                    ChargeItemData itemData = new ChargeItemData(
                            (String) objects[0], format.parse((String) objects[2]), (double) objects[1],
                            (String) objects[3], (String) objects[4], (String) objects[5],
                            (String) objects[6], (int)
                            objects[7], (String) objects[8], "1".equals(objects[9]),
                            (String) objects[10], (String) objects[11], (int) objects[12], (String)
                            objects[13],
                            (String) objects[14]);
                    results.add(itemData);
                }
                subscriber.onNext(results);
                subscriber.onCompleted();
            } catch (Exception e) {
                subscriber.onError(e);
            }
        });
    }

    /**
     * Lists a credit fund's charges that fall in one billing cycle, for the account's user and
     * optionally one book. Each charge is shifted to the next bill-day date after it. month must
     * be that cycle key in yyyy-MM-dd form, compared as text. Rows after today appear only with
     * ichargetype 2.
     */
    @Override
    public Observable<List<ChargeItemData>> getCreditBillItems(Context context, final CreditExtra creditExtra, final String month, final
    @Nullable String bookId) {
        Context ctx = context.getApplicationContext();
        return Observable.create((Observable.OnSubscribe<List<ChargeItemData>>) subscriber -> {
            try {
                DBHelper helper = DBHelper.getInstance(ctx);
                GenericRawResults<Object[]> localRecords;
                // _B_D_ is the bill day padded to two digits because strftime('%d') returns text
                // and the test is a string comparison. With bill day 5, '03' < '05' maps the 3rd
                // to the 5th of the same month. The 5th and the 10th fail the test and map to the
                // 5th of the next month. Unpadded, '10' < '5' would hold as text.
                String sql =
                        ("select uc.ichargeid, uc.imoney, uc.cbilldate, bt.cname, bt.ccoin, uc.thumburl, uc.cmemo, bt" +
                                ".itype, bt.ccolor, bt.icustom, uc" +
                                ".cwritedate,uc.cbooksid,uc.ichargetype,uc.cid, bt.id from BK_USER_CHARGE uc left join BK_BILL_TYPE bt on uc" +
                                ".ibillid = bt.id where uc" +
                                ".ifunsid=? and  uc.operatortype != 2  and uc" +
                                ".cuserid = ? and (uc.cbilldate <= date('now', 'localtime') " +
                                "or uc.ichargetype = 2) and " +
                                "CASE WHEN strftime('%d', uc.cbilldate) < '_B_D_' THEN strftime('%Y-%m-_B_D_', uc" +
                                ".cbilldate, 'localtime') " +
                                "ELSE date(strftime('%Y-%m-_B_D_', uc.cbilldate, 'localtime'), '+1 months') END = ? _BOOK_ID_ " +
                                "order by " +
                                "uc" +
                                ".cbilldate desc, uc.clientadddate desc, uc.cwritedate desc ")
                                .replace
                                        ("_B_D_", creditExtra.getBillDate() < 10 ? "0" + creditExtra.getBillDate() :
                                                String.valueOf(creditExtra.getBillDate()))
                                .replace("_BOOK_ID_", TextUtils.isEmpty(bookId) ? "" : " and uc.cbooksid=? ");


                // The branch must agree with the _BOOK_ID_ substitution above: the extra cbooksid
                // placeholder exists only when bookId is non-empty, and bookId is then bound last.
                if (TextUtils.isEmpty(bookId)) {
                    localRecords = helper
                            .getUserChargeDao()
                            .queryRaw(sql, new DataType[]{
                                            DataType.STRING,
                                            DataType.DOUBLE,
                                            DataType.STRING,
                                            DataType.STRING,
                                            DataType.STRING,
                                            DataType.STRING,
                                            DataType.STRING,
                                            DataType.INTEGER,
                                            DataType.STRING,
                                            DataType.INTEGER,
                                            DataType.STRING,
                                            DataType.STRING,
                                            DataType.INTEGER,
                                            DataType.STRING,
                                            DataType.STRING
                                    }, creditExtra.getFundAccount().getFundId(),
                                    creditExtra.getUser().getUserId(), month);
                } else {
                    localRecords = helper
                            .getUserChargeDao()
                            .queryRaw(sql, new DataType[]{
                                            DataType.STRING,
                                            DataType.DOUBLE,
                                            DataType.STRING,
                                            DataType.STRING,
                                            DataType.STRING,
                                            DataType.STRING,
                                            DataType.STRING,
                                            DataType.INTEGER,
                                            DataType.STRING,
                                            DataType.INTEGER,
                                            DataType.STRING,
                                            DataType.STRING,
                                            DataType.INTEGER,
                                            DataType.STRING,
                                            DataType.STRING
                                    }, creditExtra.getFundAccount().getFundId(),
                                    creditExtra.getUser().getUserId(), month, bookId);
                }
                List<Object[]> records = localRecords.getResults();
                // The formatter here only parses column 2 back into a Date for each item.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                List<ChargeItemData> results = new ArrayList<>(records.size());

                for (Object[] objects : records) {
                    ChargeItemData itemData = new ChargeItemData(
                            (String) objects[0], format.parse((String) objects[2]), (double) objects[1],
                            (String) objects[3], (String) objects[4], (String) objects[5],
                            (String) objects[6], (int)
                            objects[7], (String) objects[8], "1".equals(objects[9]),
                            (String) objects[10], (String) objects[11], (int) objects[12], (String)
                            objects[13],
                            (String) objects[14]);
                    results.add(itemData);
                }
                subscriber.onNext(results);
                subscriber.onCompleted();
            } catch (Exception e) {
                // Failures, including parse errors, go through throwOrReport: fatal errors are
                // rethrown and the rest reach onError.
                Exceptions.throwOrReport(e, subscriber);
            }
        });
    }


    /**
     * Monthly roll-up for one fund account and its user. Each row holds the month start, itype 0
     * and itype 1 sums, the charge count and the distinct-day count, newest month first. Rows
     * dated after today count only with ichargetype 2. The raw query is issued through the
     * fund-account DAO, and the SQL text alone decides which tables are read.
     */
    @Override
    public Observable<List<RepaymentSummary>> loadFundMembers(Context context, final FundAccount fundAccount, final
    @Nullable String bookId) {
        Context ctx = context.getApplicationContext();
        return Observable.create((Observable.OnSubscribe<List<RepaymentSummary>>) subscriber -> {
            DBHelper helper = DBHelper.getInstance(ctx);
            try {
                // The user id is bound first and the fund id second, with bookId last in the book
                // variant. The bk_fund_info join adds no selected column or condition.
                List<Object[]> localRows =
                        (TextUtils.isEmpty(bookId) ? helper.getFundAccountDao()
                                .queryRaw("select date(uc.cbilldate, 'start of month')" +
                                                " charge_month, sum" +
                                                "(case bt" +
                                                ".itype when 0 then uc" +
                                                ".imoney else 0 end) charge_in, sum(case bt" +
                                                ".itype " +
                                                "when 1 " +
                                                "then uc.imoney else 0 end) charge_out, " +
                                                "count(uc" +
                                                ".ichargeid) charge_count, count" +
                                                "(distinct uc.cbilldate) day_count from " +
                                                "bk_user_charge uc " +
                                                "left join bk_fund_info fi on uc.ifunsid = fi" +
                                                ".cfundid " +
                                                "left join bk_bill_type bt on uc.ibillid = bt" +
                                                ".id where uc" +
                                                ".operatortype !=2 and uc" +
                                                ".cuserid=? and uc.ifunsid=? and (uc.cbilldate <= date('now', 'localtime') " +
                                                "or uc" +
                                                ".ichargetype = 2) group by date(uc" +
                                                ".cbilldate, " +
                                                "'start of month') order by uc.cbilldate " +
                                                "desc ",
                                        new DataType[]{
                                                DataType.STRING,
                                                DataType.DOUBLE,
                                                DataType.DOUBLE,
                                                DataType.INTEGER,
                                                DataType.INTEGER
                                        }, fundAccount.getUser().getUserId(), fundAccount.getFundId()) :
                                helper.getFundAccountDao()
                                        .queryRaw("select date(uc.cbilldate, 'start of month')" +
                                                        " charge_month, sum" +
                                                        "(case bt" +
                                                        ".itype when 0 then uc" +
                                                        ".imoney else 0 end) charge_in, sum(case bt" +
                                                        ".itype " +
                                                        "when 1 " +
                                                        "then uc.imoney else 0 end) charge_out, " +
                                                        "count(uc" +
                                                        ".ichargeid) charge_count, count" +
                                                        "(distinct uc.cbilldate) day_count from " +
                                                        "bk_user_charge uc " +
                                                        "left join bk_fund_info fi on uc.ifunsid = fi" +
                                                        ".cfundid " +
                                                        "left join bk_bill_type bt on uc.ibillid = bt" +
                                                        ".id where uc" +
                                                        ".operatortype !=2 and uc" +
                                                        ".cuserid=? and uc.ifunsid=? and (uc.cbilldate <= date('now', 'localtime') " +
                                                        "or uc" +
                                                        ".ichargetype = 2) and uc.cbooksid=? group by " +
                                                        "date" +
                                                        "(uc" +
                                                        ".cbilldate, " +
                                                        "'start " +
                                                        "of " +
                                                        "month') order by uc.cbilldate " +
                                                        "desc ",
                                                new DataType[]{
                                                        DataType.STRING,
                                                        DataType.DOUBLE,
                                                        DataType.DOUBLE,
                                                        DataType.INTEGER,
                                                        DataType.INTEGER
                                                }, fundAccount.getUser().getUserId(), fundAccount.getFundId(), bookId))
                        .getResults();
                // Each row becomes a RepaymentSummary with the same five fields as the user
                // monthly summaries.
                List<RepaymentSummary> result = new ArrayList<>(localRows.size());
                for (Object[] row : localRows) {
                    String chargeYearAndMonth = (String) row[0];
                    double chargeIn = (double) row[1];
                    double chargeOut = (double) row[2];
                    int chargeCount = (int) row[3];
                    int dayCount = (int) row[4];
                    RepaymentSummary summary =
                            new RepaymentSummary(chargeYearAndMonth, chargeIn, chargeOut, chargeCount,
                                    dayCount);
                    result.add(summary);
                }
                subscriber.onNext(result);
                subscriber.onCompleted();
            } catch (SQLException e) {
                subscriber.onError(e);
            }
        });
    }

    /**
     * Monthly roll-up of a credit fund by billing cycle instead of calendar month. The subquery
     * uc2 tags each charge with its shifted cycle key, and the outer query groups on that key.
     * With bill day 20, charges on the 3rd and the 18th share the 20th of their own month, while
     * one on the 25th joins the next month's key.
     */
    @Override
    public Observable<List<RepaymentSummary>> loadCreditMembers(Context context, final CreditExtra creditExtra,
                                                                final @Nullable String bookId) {
        Context ctx = context.getApplicationContext();
        return Observable.create((Observable.OnSubscribe<List<RepaymentSummary>>) subscriber -> {
            try {
                DBHelper helper = DBHelper.getInstance(ctx);
                GenericRawResults<Object[]> rows;

                // months are shifted so that each one starts on the card's bill day
                String sql =
                        ("SELECT "
                                + "uc2.shiftd charge_month, sum(CASE bt.itype WHEN 0 THEN uc.imoney ELSE 0 END) charge_in, sum(CASE bt.itype WHEN 1 THEN uc.imoney ELSE 0 END) "
                                + "charge_out, count(uc.ichargeid) charge_count, count(DISTINCT uc.cbilldate) day_count FROM bk_user_charge uc "
                                + "LEFT JOIN (SELECT uc.ichargeid, uc.cbilldate, CASE WHEN strftime('%d', uc.cbilldate) < '_B_D_' THEN strftime('%Y-%m-_B_D_', "
                                + "uc.cbilldate, 'localtime') "
                                + " ELSE date(strftime('%Y-%m-_B_D_', uc.cbilldate, 'localtime'), '+1 months') END shiftd"
                                + " FROM bk_user_charge uc WHERE uc" +
                                ".operatortype != 2 AND uc.cuserid = ? AND uc" +
                                ".ifunsid = ? and (uc.cbilldate <= date('now', 'localtime') or uc.ichargetype = 2)) "
                                + "uc2 ON uc"
                                + ".ichargeid = uc2.ichargeid LEFT JOIN bk_fund_info fi ON uc.ifunsid = fi.cfundid "
                                + "LEFT JOIN bk_bill_type bt ON uc.ibillid "
                                + "= bt.id "
                                + "WHERE uc.operatortype != 2 AND " +
                                "uc.cuserid = ? AND uc.ifunsid = ? _BOOK_ID_ AND (uc.cbilldate <= date('now', 'localtime') or " +
                                "uc.ichargetype = 2) GROUP BY uc2.shiftd ORDER BY uc.cbilldate DESC;")
                                .replace("_B_D_", creditExtra.getBillDate() < 10 ? "0" +
                                                creditExtra.getBillDate() :
                                        String.valueOf(creditExtra.getBillDate()))
                                .replace("_BOOK_ID_", TextUtils.isEmpty(bookId) ? "" : " and uc.cbooksid=? ");
                // userId and fundId are bound twice, first for the uc2 subquery and then for the
                // outer WHERE. bookId, when present, comes last because _BOOK_ID_ sits in the
                // outer WHERE after them.
                String userId = creditExtra.getUser().getUserId();
                String fundId = creditExtra.getFundAccount().getFundId();
                if (TextUtils.isEmpty(bookId)) {
                    rows = helper
                            .getFundAccountDao()
                            .queryRaw(sql, new DataType[]{
                                            DataType.STRING,
                                            DataType.DOUBLE,
                                            DataType.DOUBLE,
                                            DataType.INTEGER,
                                            DataType.INTEGER
                                    }, userId, fundId,
                                    userId, fundId);
                } else {
                    rows = helper
                            .getFundAccountDao()
                            .queryRaw(sql, new DataType[]{
                                            DataType.STRING,
                                            DataType.DOUBLE,
                                            DataType.DOUBLE,
                                            DataType.INTEGER,
                                            DataType.INTEGER
                                    }, userId, fundId,
                                    userId, fundId,
                                    bookId);
                }
                List<Object[]> results = rows.getResults();
                List<RepaymentSummary> result = new ArrayList<>(results.size());
                for (Object[] row : results) {
                    String chargeYearAndMonth = (String) row[0];
                    double chargeIn = (double) row[1];
                    double chargeOut = (double) row[2];
                    int chargeCount = (int) row[3];
                    int dayCount = (int) row[4];
                    RepaymentSummary summary = new RepaymentSummary(chargeYearAndMonth, chargeIn, chargeOut, chargeCount,
                            dayCount);
                    result.add(summary);
                }
                subscriber.onNext(result);
                subscriber.onCompleted();
            } catch (SQLException e) {
                // Only SQLException is caught here; it is passed to throwOrReport, which forwards
                // it to onError.
                Exceptions.throwOrReport(e, subscriber);
            }
        });
    }

    /**
     * Per-day net and count for one fund within a calendar month: itype 0 adds and everything else
     * subtracts, newest day first. Rows dated after today are allowed only with ichargetype 2.
     */
    @Override
    public Observable<List<ChargeDaySummary>> loadFundItems(Context context, final FundAccount fundAccount, final
    String month, final @Nullable String bookId) {
        Context ctx = context.getApplicationContext();
        return Observable.create((Observable.OnSubscribe<List<ChargeDaySummary>>) subscriber -> {
            DBHelper helper = DBHelper.getInstance(ctx);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

            try {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(format.parse(month));
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                String monthStart = format.format(calendar.getTime());
                GenericRawResults<Object[]> localRecords;
                // Without a book the parameters are fund, user and month key. With a book, bookId
                // goes between user and month key, as in the item list for the same fund.
                localRecords = (TextUtils.isEmpty(bookId) ? helper.getUserChargeDao()
                        .queryRaw("select uc.cbilldate, sum(case bt.itype when 0 then uc.imoney else -uc" +
                                        ".imoney end) total_money , count(uc" +
                                        ".ichargeid) chargeid from BK_USER_CHARGE uc left join BK_BILL_TYPE bt on uc" +
                                        ".ibillid = bt.id " +
                                        "where uc.ifunsid=? and  uc.operatortype != 2" +
                                        "  and uc.cuserid = ? and date(cbilldate, 'start of month') = ? and  (uc" +
                                        ".cbilldate <= date('now', 'localtime') or uc" +
                                        ".ichargetype = 2)" +
                                        " group by uc" +
                                        ".cbilldate order by uc.cbilldate desc",
                                new DataType[]{
                                        DataType.STRING,
                                        DataType.DOUBLE,
                                        DataType.INTEGER
                                }, fundAccount.getFundId(), fundAccount.getUser().getUserId(), monthStart) :
                        helper.getUserChargeDao()
                                .queryRaw("select uc.cbilldate, sum(case bt.itype when 0 then uc.imoney else -uc" +
                                                ".imoney end) total_money , count(uc" +
                                                ".ichargeid) chargeid from BK_USER_CHARGE uc left join BK_BILL_TYPE bt " +
                                                "on uc.ibillid = bt.id " +
                                                "where uc.ifunsid=? and  " +
                                                "uc.operatortype != 2" +
                                                "  and uc.cuserid = ? and" +
                                                " uc" +
                                                ".cbooksid=?" +
                                                " and date(cbilldate, " +
                                                "'start " +
                                                "of " +
                                                "month') = ? and (uc.cbilldate <= date('now', 'localtime') or uc" +
                                                ".ichargetype = 2) " +
                                                " group by uc.cbilldate order by uc.cbilldate desc",
                                        new DataType[]{
                                                DataType.STRING,
                                                DataType.DOUBLE,
                                                DataType.INTEGER
                                        }, fundAccount.getFundId(), fundAccount.getUser().getUserId(),
                                        bookId, monthStart));

                List<Object[]> records = localRecords.getResults();
                // Closing after getResults frees the cursor; the rows are already held in the
                // list.
                localRecords.close();
                List<ChargeDaySummary> results = new ArrayList<>(records.size());
                for (Object[] objects : records) {
                    String dayAndMonth = (String) objects[0];
                    double chargeBalance = (double) objects[1];
                    int chargeCount = (int) objects[2];
                    ChargeDaySummary summary = new ChargeDaySummary(dayAndMonth, chargeBalance, chargeCount);
                    results.add(summary);
                }
                subscriber.onNext(results);
                subscriber.onCompleted();
            } catch (Exception e) {
                subscriber.onError(e);
            }
        });
    }

    /**
     * Per-day net and count for a credit fund within one billing cycle, where month is the cycle
     * key produced by the same bill-day shift as getCreditBillItems. Rows after today count only
     * with ichargetype 2.
     */
    @Override
    public Observable<List<ChargeDaySummary>> loadCreditItems(Context context, final CreditExtra creditExtra, final
    String month, final
                                                              @Nullable String bookId) {
        Context ctx = context.getApplicationContext();
        return Observable.create((Observable.OnSubscribe<List<ChargeDaySummary>>) subscriber -> {
            try {
                // Fund, user and cycle key come before the optional book condition, matching both
                // argument lists below. The bill day is padded to two digits for the string
                // comparison, as in getCreditBillItems.
                String sql =
                        ("select uc.cbilldate, sum(case bt.itype when 0 then uc" +
                                ".imoney else -uc.imoney end) total_money " +
                                ", count(uc.ichargeid) chargeid from " +
                                "BK_USER_CHARGE uc left join BK_BILL_TYPE bt on uc.ibillid = bt" +
                                ".id where uc.ifunsid=? and  uc.operatortype != 2  and uc" +
                                ".cuserid = ? and CASE WHEN strftime('%d', uc.cbilldate) < " +
                                "'_B_D_' THEN strftime(" +
                                "'%Y-%m-_B_D_', uc" +
                                ".cbilldate, 'localtime') " +
                                "ELSE date(strftime('%Y-%m-_B_D_', uc.cbilldate, 'localtime'), '+1 months') END = ? " +
                                " and (uc" +
                                ".cbilldate <= date('now', 'localtime') or uc" +
                                ".ichargetype = 2) " +
                                "_BOOK_ID_ group by" +
                                " uc.cbilldate order by uc.cbilldate desc")
                                .replace("_B_D_", creditExtra.getBillDate() < 10 ? "0" +
                                        creditExtra.getBillDate() :
                                        String.valueOf(creditExtra.getBillDate()))
                                .replace("_BOOK_ID_", TextUtils.isEmpty(bookId) ? "" : " and " +
                                        "uc" +
                                        ".cbooksid=? ");
                GenericRawResults<Object[]> rows;


                if (TextUtils.isEmpty(bookId)) {
                    rows = DBHelper.getInstance(ctx)
                            .getUserChargeDao().queryRaw(sql, new DataType[]{
                                    DataType.STRING,
                                    DataType.DOUBLE,
                                    DataType.INTEGER
                            }, creditExtra.getFundAccount().getFundId(), creditExtra.getUser().getUserId(), month);
                } else {
                    rows = DBHelper.getInstance(ctx)
                            .getUserChargeDao().queryRaw(sql, new DataType[]{
                                    DataType.STRING,
                                    DataType.DOUBLE,
                                    DataType.INTEGER
                            }, creditExtra.getFundAccount().getFundId(), creditExtra.getUser().getUserId(), month,
                                    bookId);
                }
                List<Object[]> records = rows.getResults();
                List<ChargeDaySummary> results = new ArrayList<>(records.size());
                for (Object[] row : records) {
                    String dayAndWeek = (String) row[0];
                    double balance = (double) row[1];
                    int chargeCount = (int) row[2];
                    ChargeDaySummary summary = new ChargeDaySummary(dayAndWeek, balance, chargeCount);
                    results.add(summary);
                }
                subscriber.onNext(results);
                subscriber.onCompleted();
            } catch (Throwable e) {
                Exceptions.throwOrReport(e, subscriber);
            }
        });
    }

    /**
     * Lists a user's fund accounts with idisplay 1 and a non-2 operatortype, together with their
     * balances. The subquery s sums itype 0 as plus and other types as minus per fund. ifnull
     * gives a balance of 0 to accounts without counted charges.
     */
    @Override
    public Observable<List<SortableRecord>> getUserFundAccountMoneys(Context context, final User user) {
        Context ctx = context.getApplicationContext();
        return Observable.create((Observable.OnSubscribe<List<SortableRecord>>) subscriber -> {
            DBHelper helper = DBHelper.getInstance(ctx);
            try {
                String userId = user.getUserId();
                // The INNER JOIN on fp keeps only accounts whose parent is itself top-level
                // (cparent null) and exposes that parent's id as parentId. The user id is bound
                // twice, for the subquery and for the outer filter.
                GenericRawResults<Object[]> localRecords = helper.getUserChargeDao()
                        .queryRaw("select ifnull(s.leftmoney, 0) leftmoney, fi.cfundid, fi.cacctname , fi.cmemo, fi.cicoin, fi.ccolor, fi.iorder, fp.cfundid parentId,fi.cstartcolor,fi.cendcolor from BK_FUND_INFO fi left join ( select sum(case bt.itype when 0 then uc.imoney else -uc.imoney end) leftmoney, fi.cfundid from BK_USER_CHARGE uc left join BK_BILL_TYPE bt on bt.id = uc.ibillid left join BK_FUND_INFO fi on fi.cfundid = uc.ifunsid where uc.cuserid=? and fi.operatortype !=2 and fi.idisplay = 1 and uc.operatortype != 2 and (uc.cbilldate <= date('now', 'localtime') or uc.ichargetype = 2) group by fi.cfundid ) s on fi.cfundid = s.cfundid  INNER JOIN BK_FUND_INFO fp on fp.cparent IS NULL and fi.cparent = fp.cfundid where fi.cuserid=? and fi.operatortype !='2' and fi.idisplay = 1 order by fi.iorder + 0 asc, fi.cadddate asc, fi.cwritedate desc",
                                new DataType[]{
                                        DataType.DOUBLE,
                                        DataType.STRING,
                                        DataType.STRING,
                                        DataType.STRING,
                                        DataType.STRING,
                                        DataType.STRING,
                                        DataType.STRING,
                                        DataType.STRING
                                }, userId, userId);
                List<Object[]> records = localRecords.getResults();
                List<SortableRecord> result = new ArrayList<>(records.size());
                for (Object[] objects : records) {
                    // An empty or null iorder text becomes "0" before Integer.valueOf. Column 0,
                    // the balance, is passed in sixth position.
                    result.add(new SortableRecord((String) objects[1], (String) objects[2], (String) objects[3],
                            (String) objects[4], (String) objects[5], (double) objects[0],
                            Integer.valueOf(TextUtils.isEmpty((String) objects[6]) ? "0" : (String) objects[6]),
                            (String) objects[7], (String) objects[8], (String) objects[9]));
                }
                // The SQL ordering is replaced by SortableRecord's natural ordering.
                Collections.sort(result);
                subscriber.onNext(result);
                subscriber.onCompleted();
            } catch (SQLException e) {
                logger.error("getUserFundAccountMoneys failed!", e);
                subscriber.onError(e);
            }
        });
    }

    /**
     * Collects every distinct non-null image URL referenced by charges or by
     * bk_charge_period_config rows, excluding rows with operatortype 2 in either table. The outer
     * distinct removes URLs that appear in both tables.
     */
    @Override
    public Observable<List<String>> getAllChargeImages(Context context) {
        Context ctx = context.getApplicationContext();
        return Observable.create((Observable.OnSubscribe<List<String>>) subscriber -> {
            DBHelper helper = DBHelper.getInstance(ctx);
            try {
                // The same text value is bound for both operatortype placeholders, one per table
                // in the union.
                String operatorType = String.valueOf(2);
                // Without a DataType array queryRaw returns each row as String[], so row[0] is the
                // URL text.
                GenericRawResults<String[]> rows = helper.getUserChargeDao()
                        .queryRaw("select distinct img from ( select distinct cimgurl img from bk_user_charge where operatortype != ? union all select distinct cimgurl img from bk_charge_period_config where operatortype != ? ) where img is not null",
                                operatorType, operatorType);
                List<String[]> records = rows.getResults();
                // An empty or null row list still emits an empty list before completing, so
                // subscribers always receive one list.
                if (records != null && records.size() != 0) {
                    List<String> result = new ArrayList<>(records.size());
                    for (String[] row : records) {
                        result.add(row[0]);
                    }
                    subscriber.onNext(result);
                } else {
                    subscriber.onNext(new ArrayList<String>(0));
                }
                subscriber.onCompleted();
            } catch (SQLException e) {
                subscriber.onError(e);
            }
        });
    }

    /**
     * Lists the distinct bill dates on which a user, optionally in one book, has charges in a
     * given month, up to today. Bill types with istate 2 and rows with operatortype 2 are skipped.
     * month is 1-based.
     */
    @Override
    public Observable<List<String>> getMonthChargeDates(Context context, final User user, final int year,
                                                        final int month, @Nullable final String bookId) {
        Context ctx = context.getApplicationContext();
        return Observable.create((Observable.OnSubscribe<List<String>>) subscriber -> {
            DBHelper helper = DBHelper.getInstance(ctx);
            Calendar calendar = Calendar.getInstance();
            // Calendar months are 0-based, hence month - 1: passing 3 selects the third month. The
            // day is pinned to the 1st to form the key compared through date(?).
            calendar.set(year, month - 1, 1);
            String monthStart = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(calendar.getTime());
            try {
                // The dates come back as raw text rows; the book variant binds bookId after the
                // user id.
                List<String[]> records = (TextUtils.isEmpty(bookId)
                        ? helper.getUserChargeDao()
                        .queryRaw("select distinct uc.cbilldate from bk_user_charge uc left join BK_BILL_TYPE bt on uc.ibillid = bt.id where date(uc.cbilldate, 'start of month') = date(?)  and bt.istate != 2 and uc.operatortype != 2 and uc.cuserid=? and uc.cbilldate <= date('now', 'localtime')",
                                monthStart, user.getUserId())
                        : helper.getUserChargeDao()
                        .queryRaw("select distinct uc.cbilldate from bk_user_charge uc left join BK_BILL_TYPE bt on uc.ibillid = bt.id where date(uc.cbilldate, 'start of month') = date(?)  and bt.istate != 2 and uc.operatortype != 2 and uc.cuserid=? and uc.cbooksid=? and uc.cbilldate <= date('now', 'localtime')",
                                monthStart, user.getUserId(), bookId)).getResults();
                List<String> result = new ArrayList<>(records.size());
                for (String[] row : records) {
                    result.add(row[0]);
                }
                subscriber.onNext(result);
                subscriber.onCompleted();
            } catch (SQLException e) {
                subscriber.onError(e);
            }
        });
    }

    /**
     * Keyword search over one user's charges up to today. A row matches when its bill-type name or
     * memo contains the trimmed keyword, optionally within one book, and results are sorted by
     * caller-chosen columns. The inner join means charges without a bill type are never returned.
     */
    @Override
    public Observable<List<ChargeItemData>> searchCharges(Context context, final String userId, @Nullable final String bookId,
                                                          final String keyword, final List<Pair<String, Boolean>> orders) {
        Context ctx = context.getApplicationContext();
        return Observable.create((Observable.OnSubscribe<List<ChargeItemData>>) subscriber -> {
            try {
                List<String> params = new ArrayList<>();
                StringBuilder whereClause = new StringBuilder();
                params.add(userId);
                // The keyword is trimmed and wrapped in % on both sides, so " taxi " searches for
                // any name or memo containing "taxi". The same value is bound twice, once per
                // LIKE.
                String key = keyword.trim();
                whereClause.append(" and (bt.cname like ? or uc.cmemo like ?) ");
                params.add("%" + key + "%");
                params.add("%" + key + "%");
                if (!TextUtils.isEmpty(bookId)) {
                    whereClause.append(" and uc.cbooksid = ? ");
                    params.add(bookId);
                }
                String sql = "select uc.ichargeid, uc.imoney, uc.cbilldate, bt.cname, bt.ccoin, uc.thumburl, uc.cmemo, bt.itype, bt.ccolor, bt.icustom, uc.cwritedate,uc.cbooksid,uc.ichargetype, uc.cid, bt.id from bk_user_charge uc inner join bk_bill_type bt on bt.id = uc.ibillid where uc.cuserid = ? and uc.cbilldate <= date('now', 'localtime') and uc.operatortype != 2 and bt.istate != 2 EXTRA_WHERE "
                        .replace("EXTRA_WHERE", whereClause);
                List<Pair<String, Boolean>> orderList = orders;
                // A null orders list defaults to cbilldate descending.
                if (orderList == null) {
                    orderList = new ArrayList<>();
                    orderList.add(new Pair<>("cbilldate", false));
                }
                // each pair is a column name and whether it sorts ascending
                StringBuilder orderClause = new StringBuilder(" order by ");
                // Spaces are stripped from each column name, then " asc" or " desc" and a comma
                // are appended. deleteCharAt drops the final comma, so a non-null list must hold
                // at least one pair. [(cbilldate,false),(imoney,true)] gives " order by cbilldate
                // desc,imoney asc".
                for (Pair<String, Boolean> order : orderList) {
                    orderClause.append(order.first.replace(" ", ""))
                            .append(order.second ? " asc" : " desc").append(",");
                }
                orderClause.deleteCharAt(orderClause.length() - 1);
                String fullSql = sql + orderClause;
                GenericRawResults<Object[]> localRecords = DBHelper.getInstance(ctx).getUserChargeDao()
                        .queryRaw(fullSql, new DataType[]{
                                DataType.STRING,
                                DataType.DOUBLE,
                                DataType.STRING,
                                DataType.STRING,
                                DataType.STRING,
                                DataType.STRING,
                                DataType.STRING,
                                DataType.INTEGER,
                                DataType.STRING,
                                DataType.INTEGER,
                                DataType.STRING,
                                DataType.STRING,
                                DataType.INTEGER,
                                DataType.STRING,
                                DataType.STRING
                        }, params.toArray(new String[params.size()]));
                List<Object[]> records = localRecords.getResults();
                // Parsing uses the default locale here; the pattern is still yyyy-MM-dd.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                List<ChargeItemData> results = new ArrayList<>(records.size());
                for (Object[] objects : records) {
                    // Column 9 goes through String.valueOf before the "1" test, as in the user
                    // charge history, because it is typed INTEGER.
                    ChargeItemData itemData = new ChargeItemData(
                            (String) objects[0], format.parse((String) objects[2]), (double) objects[1],
                            (String) objects[3], (String) objects[4], (String) objects[5],
                            (String) objects[6], (int) objects[7], (String) objects[8], "1".equals(String.valueOf(objects[9])),
                            (String) objects[10], (String) objects[11], (int) objects[12], (String) objects[13],
                            (String) objects[14]);
                    results.add(itemData);
                }
                subscriber.onNext(results);
                subscriber.onCompleted();
            } catch (Exception e) {
                subscriber.onError(e);
            }
        });
    }

    /**
     * Applies the same keyword and book filters as searchCharges and returns [itype 0 sum,
     * other-type sum] over the matches, up to today.
     */
    @Override
    public Observable<double[]> searchChargeTotals(Context context, final String userId, @Nullable final String bookId,
                                                   final String keyword) {
        Context ctx = context.getApplicationContext();
        return Observable.create((Observable.OnSubscribe<double[]>) subscriber -> {
            try {
                List<String> params = new ArrayList<>();
                StringBuilder whereClause = new StringBuilder();
                // The parameter order is user, keyword twice, then the optional book, mirroring
                // the fragment built in whereClause.
                params.add(userId);
                String key = keyword.trim();
                whereClause.append(" and (bt.cname like ? or uc.cmemo like ?) ");
                params.add("%" + key + "%");
                params.add("%" + key + "%");
                if (!TextUtils.isEmpty(bookId)) {
                    whereClause.append(" and uc.cbooksid = ? ");
                    params.add(bookId);
                }
                String sql = "SELECT bt.itype, sum(uc.imoney) from bk_user_charge uc inner join bk_bill_type bt on bt.id = uc.ibillid where uc.cuserid = ? and uc.cbilldate <= date('now', 'localtime') and uc.operatortype != 2 and bt.istate != 2 EXTRA_WHERE group by bt.itype"
                        .replace("EXTRA_WHERE", whereClause);
                GenericRawResults<Object[]> localRecords = DBHelper.getInstance(ctx).getUserChargeDao()
                        .queryRaw(sql, new DataType[]{DataType.INTEGER, DataType.DOUBLE},
                                params.toArray(new String[params.size()]));
                // Each slot is zero when nothing of that kind matches; an empty keyword after
                // trimming gives "%%", which matches any non-null name or memo.
                double[] result = new double[2];
                for (Object[] objects : localRecords.getResults()) {
                    int type = (int) objects[0];
                    double money = (double) objects[1];
                    if (type == 0) {
                        //收入
                        result[0] = money;
                    } else {
                        //支出
                        result[1] = money;
                    }
                }
                subscriber.onNext(result);
                subscriber.onCompleted();
            } catch (Exception e) {
                subscriber.onError(e);
            }
        });
    }

    /**
     * Returns two sums of itype 0 charges with ichargetype 3 on one credit fund for a user. Slot 0
     * counts those dated inside the billing period that ends the day before billDay in date's
     * month. Slot 1 counts those linked to a bk_credit_repayment row whose crepaymentmonth equals
     * date's yyyy-MM. Both sums are capped at today.
     */
    @Override
    public Observable<double[]> getRepayMoneyInCreditBillPeriod(Context context, final User user, final Date date,
                                                                final String fundId, final int billDay) {
        Context ctx = context.getApplicationContext();
        return Observable.create((Observable.OnSubscribe<double[]>) subscriber -> {
            Calendar calendar = Calendar.getInstance();
            AppUtils.clearTime(calendar);
            calendar.setTime(date);
            // Setting the day to billDay and stepping back one day gives the period end; one month
            // back plus one day gives the start. With billDay 10 and a date in some month, the
            // period runs from the 10th of the previous month to the 9th of that month, inclusive.
            calendar.set(Calendar.DAY_OF_MONTH, billDay);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            Date periodEnd = calendar.getTime();
            calendar.add(Calendar.MONTH, -1);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            Date periodStart = calendar.getTime();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            // The second select matches repayment months as yyyy-MM text, so this formatter drops
            // the day.
            SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM", Locale.CHINA);
            try {
                String userId = user.getUserId();
                // The parameters are user, fund, period start and period end for the first select,
                // then user, fund and the month text for the second. bk_credit_repayment rows are
                // joined on uc.cid.
                List<Object[]> records = DBHelper.getInstance(ctx).getUserChargeDao()
                        .queryRaw("select sum(uc.imoney) from bk_user_charge uc left join bk_bill_type bt on uc.ibillid = bt.id where uc.cuserid = ? and uc.ifunsid = ? and uc.ichargetype = 3 and bt.itype = 0 and uc.cbilldate >= ? and uc.cbilldate <= ? and uc.cbilldate <= date('now','localtime') and uc.operatortype != 2 union all select sum(uc.imoney) from bk_user_charge uc left join bk_bill_type bt on uc.ibillid = bt.id left join bk_credit_repayment cr on uc.cid = cr.crepaymentid where uc.cuserid = ? and uc.ifunsid = ? and uc.ichargetype = 3 and uc.cbilldate <= date('now','localtime') and bt.itype = 0 and uc.operatortype != 2 and cr.crepaymentmonth = ?",
                                new DataType[]{DataType.DOUBLE, DataType.DOUBLE}, userId, fundId,
                                format.format(periodStart), format.format(periodEnd), userId, fundId,
                                monthFormat.format(date)).getResults();
                // Rows are read by position, and each select is an aggregate without GROUP BY that
                // yields exactly one row.
                subscriber.onNext(new double[]{(Double) records.get(0)[0], (Double) records.get(1)[0]});
                subscriber.onCompleted();
            } catch (SQLException e) {
                logger.error("getRepayMoneyInCreditBillPeriod failed->", e);
                subscriber.onError(e);
            }
        });
    }
}
