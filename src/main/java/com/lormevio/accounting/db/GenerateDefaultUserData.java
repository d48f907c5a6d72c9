/*
 * Seeds a new user's default rows (bill-type links, fund accounts, books, members and a reminder)
 * and runs the per-version data migrations of the local ORMLite database. The seeders share one
 * pattern: each takes a DBHelper, the user and a version number, creates rows through a DAO, and
 * returns how many rows it wrote. The addDefaultData entry point runs all five seeders in one
 * transaction. The upgradeVn methods and their helpers mostly ask the version service for the last
 * known version and then write rows stamped with it. Many of them go through getAllUserIds to
 * repeat the work for every user that is not marked deleted (operatortype 2). The raw SQL here
 * relies on the table layout shared with the entity classes, such as bk_user_bill ids built as
 * billId/booksId and book ids built as userId-n.
 */
package com.lormevio.accounting.db;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.ValidationPatterns;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.sync.AccountRemindService;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds only static helpers; it keeps no state, and each call works through the DBHelper or
 * Context it is given.
 */
public class GenerateDefaultUserData {
    /**
     * 初始化整个用户数据
     *
     * @param context Context
     * @return 数据操作条数
     */
    public static int addDefaultData(final Context context, final User user) throws Exception {
        // Uses the application context so the DBHelper singleton does not hold a reference to an
        // activity.
        final DBHelper dbHelper = DBHelper.getInstance(context.getApplicationContext());
        // ORMLite's callInTransaction commits when the callable returns and rolls back when it
        // throws, so the five seeders either all land or none do.
        return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // The counter carries the sum out of the Rx callback, because the callable has to
                // return a plain value after subscribe.
                final AtomicInteger ints = new AtomicInteger();
                DataManager.getInstance().getVersionService().getLastVersion(context, user.getUserId())
                        .map(new Func1<Long, Integer>() {
                            @Override
                            public Integer call(Long version) {
                                // New rows get one more than the last recorded version for this
                                // user, so they count as newer than anything already stored for
                                // that user.
                                version += 1;
                                try {
                                    int count = 0;
                                    // Each seeder returns its own count, and the sum is both
                                    // stored in the counter and emitted. The bill seeder counts
                                    // bill types, not rows, as noted on its method.
                                    count += addDefaultUserBillData(dbHelper, user, version);//账单数据
                                    count += addDefaultUserAccountData(dbHelper, user, version);//账户数据
                                    count += addDefaultBooksType(dbHelper, user, version);
                                    count += addDefaultMember(dbHelper, user, version);
                                    count += addDefaultRemind(dbHelper, user, version);
                                    ints.getAndAdd(count);
                                    return count;
                                } catch (Exception e) {
                                    // Func1 cannot throw checked exceptions, so a failing SQL call
                                    // is wrapped and reaches the subscriber as an error.
                                    throw new RuntimeException(e);
                                }
                            }
                        }).subscribe();
                return ints.get();
            }
        });
    }

    /**
     * Creates one reminder for the user. It starts today at 08:00, with cycle, state and operation
     * type 0 and type 1. It returns the row count from create, which is 1 on success.
     */
    static Integer addDefaultRemind(DBHelper dbHelper, User user, long version) throws SQLException {
        Remind remind = new Remind(UUID.randomUUID().toString());
        remind.setAddDate(new Date());
        remind.setCycle(0);
        remind.setState(0);
        remind.setType(1);
        remind.setName("精打细算，有吃有穿，小主快来记账啦～");

        Date date = new Date();
        try {
            // The formatting pattern writes today with a literal 08:00:00; parsing that text back
            // with the hour read as time gives today at 08:00 in the default zone. If parsing fails,
            // the start date stays at the current moment.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd 08:00:00", Locale.getDefault());
            // Example: formatting now with the first pattern gives today's date followed by the
            // literal 08:00:00. The second pattern reads that text back as a time of day.
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(simpleDateFormat.format(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        remind.setStartDate(date);
        remind.setOperationType(0);
        remind.setUpdateTime(new Date());
        remind.setUser(user);
        remind.setVersion(version);
        // Only the user reference is set on the reminder, so the row stores the user's id and
        // nothing else about the user.
        return dbHelper.getRemindDao().create(remind);
    }

    /**
     * Creates the five default books. The first one's id is the bare user id and the others are
     * userId-1 to userId-4. The fourth constructor argument and the last one run 0 to 4 in step
     * with the suffix. The result is the number of rows created, normally 5.
     */
    public static Integer addDefaultBooksType(DBHelper dbHelper, User user, long version) throws SQLException {
        Date date = new Date();
        Dao booksTypeDao = dbHelper.getBooksTypeDao();
        String userId = user.getUserId();
        int count = 0;
        // The book whose id equals the user id is the one other code treats as the default book.
        // Examples are the cbooksid = cuserid checks in upgradeV8UserBill and
        // checkUpgradeV8UserBill.
        count += booksTypeDao.create(new BooksType(userId, "日常账本", "#7fb04f", 0, user, date, date, version, 0, "bk_moren", 0));
        count += booksTypeDao.create(new BooksType(userId + "-1", "生意账本", "#f5a237", 1, user, date, date, version, 0, "bk_shengyi", 1));
        count += booksTypeDao.create(new BooksType(userId + "-2", "结婚账本", "#ff6363", 2, user, date, date, version, 0, "bk_jiehun", 2));
        count += booksTypeDao.create(new BooksType(userId + "-3", "装修账本", "#5ca0d9", 3, user, date, date, version, 0, "bk_zhuangxiu", 3));
        count += booksTypeDao.create(new BooksType(userId + "-4", "旅行账本", "#ad82dd", 4, user, date, date, version, 0, "bk_lvxing", 4));
        return count;
    }

    /**
     * Creates seven fund accounts for the user, each under a shared parent account given by its id
     * ("1", "2", "3", "13", "14", "10", "11"). Each account has its own colour and gradient pair.
     * It returns the number of rows created.
     */
    public static Integer addDefaultUserAccountData(DBHelper dbHelper, User user, long version) throws SQLException {
        Date date = new Date();
        Dao fundAccountDao = dbHelper.getFundAccountDao();
        int count = 0;
        String userId = user.getUserId();
        // The running count doubles as the order value. Each create returns 1, so the seven
        // accounts get orders 0, 1, 2, 3, 4, 5, 6 in the order written here.
        count += fundAccountDao.create(generateFundAccountMoney(userId + "-1", user, "1", "现金", "#fc7a60", "ft_cash", date, version, "", count, 1, "#fc6eac", "#fb94be"));
        count += fundAccountDao.create(generateFundAccountMoney(userId + "-2", user, "2", "储蓄卡", "#b1c23e", "ft_chuxuka", date, version, "", count, 1, "#f96566", "#ff8989"));
        count += fundAccountDao.create(generateFundAccountMoney(userId + "-3", user, "3", "信用卡", "#5a98de", "ft_creditcard", date, version, "", count, 1, "#7c91f8", "#9fb0fc"));
        count += fundAccountDao.create(generateFundAccountMoney(userId + "-4", user, "13", "支付宝", "#fab059", "ft_zhifubao", date, version, "", count, 1, "#7fb4f1", "#8ddcf0"));
        // The id suffix -7 comes before -5 and -6 here. Ids and display order are independent:
        // this account has order 4, while -5 gets 5 and -6 gets 6.
        count += fundAccountDao.create(generateFundAccountMoney(userId + "-7", user, "14", "微信钱包", "#ef6161", "ft_weixin", date, version, "", count, 1, "#39d4da", "#7fe8e0"));
        count += fundAccountDao.create(generateFundAccountMoney(userId + "-5", user, "10", "借出款", "#a883d8", "ft_jiechukuan", date, version, "", count, 1, "#55d696", "#9be2a1"));
        count += fundAccountDao.create(generateFundAccountMoney(userId + "-6", user, "11", "欠款", "#ef6161", "ft_qiankuan", date, version, "", count, 1, "#f9b656", "#f7cf70"));
        return count;
    }


    /**
     * 初始化自己和亲友数据
     *
     * @param user user
     */
    public static Integer addDefaultMember(DBHelper dbHelper, User user, long time) throws SQLException {
        // Creates three members for the user: userId-0 for the user and userId-1 and userId-2 for
        // relatives. All three use the given version and operation type 0. It returns the rows
        // created, normally 3.
        Date date = new Date();
        int count = 0;
        Dao<Member, String> dao = dbHelper.getMemberDao();
        String userId = user.getUserId();
        //自己
        Member member = new Member(userId + "-0", "我", user, "#fc7a60", date, time, 0);
        count += dao.create(member);
        //自己亲友
        count += dao.create(new Member(userId + "-1", "爱人", user, "#b1c23e", date, time, 0));
        count += dao.create(new Member(userId + "-2", "小宝宝", user, "#25b4dd", date, time, 0));

        return count;
    }

    /**
     * Builds an account without saving it. The parent is a FundAccount that carries only parentId
     * as its fund id, so the new account refers to an existing shared parent by id and nothing
     * about the parent is loaded or written.
     */
    public static FundAccount generateFundAccountMoney(String id, User user, String parentId, String name,
                                                       String color, String icon, Date date, long time, String memo, int order, int idisplay) {
        // This parent object is never saved here. It only gives the child's foreign reference its
        // key.
        FundAccount fundAccount = new FundAccount();
        fundAccount.setFundId(parentId);
        FundAccount account = new FundAccount(id, name, null, icon, fundAccount, user, color, date, idisplay);
        account.setOperationType(0);
        account.setVersion(time);
        account.setAddDate(date);
        account.setAccountMemo(memo);
        account.setUpdateTime(date);
        account.setOrder(order);
        account.setIsDisplay(idisplay);
        return account;
    }

    /**
     * Same as the overload above, but also passes the start and end colours of the account's
     * gradient to the constructor.
     */
    public static FundAccount generateFundAccountMoney(String id, User user, String parentId, String name,
                                                       String color, String icon, Date date, long time, String memo, int order, int idisplay,
                                                       String startColor, String endColor) {
        FundAccount fundAccount = new FundAccount();
        fundAccount.setFundId(parentId);
        FundAccount account = new FundAccount(id, name, null, icon, fundAccount, user, color, date, idisplay, startColor, endColor);
        account.setOperationType(0);
        account.setVersion(time);
        account.setAddDate(date);
        account.setAccountMemo(memo);
        account.setUpdateTime(date);
        account.setOrder(order);
        account.setIsDisplay(idisplay);
        return account;
    }


    /**
     * Links the user to every shared bill type that is not deleted (istate 2) and not custom
     * (icustom "1"), in iorder order. One UserBill row is created for each book listed in the
     * type's comma-separated books field. It returns the number of bill types read, not rows
     * written. Example: a type listing "0,2" adds two rows but counts once.
     */
    public static Integer addDefaultUserBillData(DBHelper dbHelper, User user, long version)
            throws SQLException {
        QueryBuilder<BillType, String> queryBuilder = dbHelper.getBillTypeDao().queryBuilder();
        // ORMLite's and(2) joins the last two clauses, so the filter is istate != 2 AND icustom !=
        // '1'.
        queryBuilder.where().ne("istate", 2).
                ne("icustom", "1").and(2);
        queryBuilder.orderBy("iorder", true);
        List<BillType> list = queryBuilder.query();
        // An empty query result returns 0 without touching the user bill table.
        if (list == null) {
            return 0;
        }

        Date date = new Date();
        Dao<UserBill, String> dao = dbHelper.getUserBillDao();
        for (BillType item : list) {
            // A type with no books field is treated as belonging only to the default book ("0").
            String bookTypeRawId = TextUtils.isEmpty(item.getBooksType()) ? "0" : item.getBooksType();
            String bookTypeIds[] = bookTypeRawId.trim().split(",");
            for (String id : bookTypeIds) {
                id = id.trim();
                if (TextUtils.isEmpty(id)) continue;
                // "0" means the default book, whose id is the bare user id. Any other value n
                // means the book userId-n. Example: for user u, "3" gives u-3.
                BooksType bt = "0".equals(id) ? new BooksType(user.getUserId()) : new BooksType(user.getUserId() + "-" + id);
                // Rows for the default book keep the bill type's own state, while rows for the
                // other books are always created with state 1.
                dao.create(new UserBill(item, user, bt, "0".equals(id) ? item.getState() : 1, date, version, 0));
            }
        }

        // The result is the number of bill types read, even when some types created several rows
        // or none.
        return list.size();
    }

    /**
     * Finds every user id in bk_user_bill that lacks a row for bill id '2018' and adds the v3 bill
     * links to each. It returns the total rows counted by addV3UserBillMsg.
     */
    static int upgradeV3(final Dao<UserBill, String> dao) throws SQLException {
        // The subquery collects users that already have bill '2018'. DISTINCT yields each
        // remaining user id once.
        List<String[]> list = dao.queryRaw("select distinct ub.cuserid from bk_user_bill ub " +
                "where ub.cuserid not in ( select distinct cuserid from bk_user_bill where cbillid = '2018')", new String[]{}).getResults();
        if (list == null || list.size() == 0) {
            return 0;
        }
        Date date = new Date();
        int count = 0;
        for (String[] strings : list) {
            // Only the id is known from the raw row, and it is all that addV3UserBillMsg reads
            // from the user.
            User user = new User(strings[0]);
            count += addV3UserBillMsg(dao, user, date, new BillType());
        }
        return count;
    }

    /**
     * Adds the v3 bill-type links for one user, but only if that user has no row for bill id
     * '2018'. That row is the marker for whether the step has run. It returns the number of rows
     * created: 0 if the marker exists, otherwise 32.
     */
    private static int addV3UserBillMsg(final Dao<UserBill, String> dao, User user, @Nullable Date date, @Nullable BillType billType) throws SQLException {
        if (billType == null) {
            billType = new BillType();
        }

        if (date == null) {
            date = new Date();
        }

        int count = 0;
        final QueryBuilder<UserBill, String> queryBuilder = dao.queryBuilder();
        // Checks for the marker row (bill '2018' for this user). If it exists, the method writes
        // nothing and returns 0.
        UserBill userBill = queryBuilder.where()
                .eq("cbillid", "2018")
                .eq("cuserid", user.getUserId())
                .and(2).queryForFirst();

        if (userBill == null) {
            BooksType booksType = new BooksType(user.getUserId());
            // All rows go to the default book (id = user id) with version 1. Bill '2020' is given
            // the last argument 2019, not 2020.
            dao.create(new UserBill(billType.setId("2018"), user, booksType, 1, date, 1, 0, 2018));
            dao.create(new UserBill(billType.setId("2020"), user, booksType, 1, date, 1, 0, 2019));
            // The two rows above are counted by hand. Each loop below adds one per pass: 6 for
            // 2021–2026, 9 for 1034–1042 and 15 for 1043–1057, for 32 in total.
            count = 2;
            // Bill ids 2021 to 2026 are created with state 0, like 1043 to 1057 further down. The
            // ids 1034 to 1042 get state 1.
            for (int i = 2021; i <= 2026; i++) {
                dao.create(new UserBill(billType.setId(String.valueOf(i)), user, booksType, 0, date, 1, 0, i));
                count++;
            }

            for (int i = 1034; i <= 1042; i++) {
                dao.create(new UserBill(billType.setId(String.valueOf(i)), user, booksType, 1, date, 1, 0, i));
                count++;
            }

            for (int i = 1043; i <= 1057; i++) {
                dao.create(new UserBill(billType.setId(String.valueOf(i)), user, booksType, 0, date, 1, 0, i));
                count++;
            }

            // After the inserts, each of the user's rows with a nonzero state and a matching bill
            // type takes its iorder from bk_bill_type. It also gets a local write time with
            // milliseconds, a version of (latest bk_sync time in seconds + 1) * 1000, and
            // operatortype 1. The same user id is bound to both placeholders.
            dao.updateRaw("update bk_user_bill " +
                            "set iorder = (select bt.iorder from bk_bill_type bt where bt.id = bk_user_bill.cbillid and bk_user_bill.istate != 0 and bk_user_bill.cuserid = ?) , " +
                            "cwritedate = (select strftime('%Y-%m-%d %H:%M:%f','now','localtime')), " +
                            "iversion = (select (strftime('%s', max(time)) + 1)* 1000 from bk_sync), " +
                            "operatortype=1 " +
                            "where exists (select * from bk_bill_type bt where bt.id = bk_user_bill.cbillid and bk_user_bill.istate != 0 and bk_user_bill.cuserid = ?) ",
                    user.getUserId(), user.getUserId());
        }
        // The count comes only from the insert counting above. Rows changed by updateRaw are not
        // added.
        return count;
    }

    /**
     * 检查是否需要更新v3版本, 当返回大于0的数时说明有更新
     */
    public static int checkUpdateV3(Context context, User user) {
        // Returns 0 both when the marker row already exists and when an exception is caught and
        // logged.
        int count = 0;
        try {
            // Passes a fresh BillType and the current time, so the null checks in addV3UserBillMsg
            // are never needed on this path.
            return addV3UserBillMsg(DBHelper.getInstance(context).getUserBillDao(), user, new Date(), new BillType());
        } catch (Exception e) {
            new Logger().error("checkUpdateV3 user failed!", e);
            return count;
        }
    }

    /**
     * Moves charges and budgets that have no book onto the user's default book, then gives every
     * user the default books and any missing bill links. The returned count covers only the two
     * raw updates. On any caught exception it logs and returns 0.
     */
    static int upgradeV4(final DBHelper dbHelper) {
        int count = 0;
        try {
            // Charges whose book id is null, empty or '0' get the user id as book id, which is the
            // id of the default book.
            count += dbHelper.getUserChargeDao().updateRaw("update bk_user_charge " +
                    "set cbooksid = bk_user_charge.cuserid  " +
                    "where bk_user_charge.cbooksid is null or bk_user_charge.cbooksid = '' or bk_user_charge.cbooksid = '0' ", new String[0]);
            // Budgets get the same change, but '0' is not among the conditions here.
            count += dbHelper.getBudgetDao().updateRaw("update bk_user_budget set cbooksid = cuserid where cbooksid is null or cbooksid = ''", new String[0]);
            // For each user, the books are created with the last version + 1, and then
            // checkUpgradeV8UserBill adds bill links for any book that has none.
            getAllUserIds(dbHelper).subscribe(new Action1<User>() {
                @Override
                public void call(final User user) {
                    DataManager.getInstance().getVersionService().getLastVersion(JZApp.getAppContext(), user.getUserId())
                            .subscribe(new Action1<Long>() {
                                @Override
                                public void call(Long time) {
                                    try {
                                        addDefaultBooksType(dbHelper, user, time + 1);
                                        checkUpgradeV8UserBill(dbHelper, user);
                                    } catch (SQLException e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                            });

                }
            });
        } catch (Exception e) {
            new Logger().error("upgradeV4 failed!", e);
            count = 0;
        }
        return count;
    }

    /**
     * For every user, adds the default members at the last version + 1 and starts adding default
     * charge members on the worker scheduler. The outcome of the second step is only logged.
     * Exceptions thrown while subscribing are caught and logged.
     */
    static void upgradeV5(final DBHelper dbHelper) {
        try {
            getAllUserIds(dbHelper).subscribe(new Action1<User>() {
                @Override
                public void call(final User user) {
                    DataManager.getInstance().getVersionService().getLastVersion(JZApp.getAppContext(), user.getUserId())
                            .subscribe(new Action1<Long>() {
                                @Override
                                public void call(Long time) {
                                    try {
                                        // The checked SQLException is wrapped because Action1
                                        // cannot throw it.
                                        addDefaultMember(dbHelper, user, time + 1);
                                    } catch (SQLException e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                            });
                    // This runs on JZApp's worker scheduler, so upgradeV5 may return before these
                    // rows are written.
                    DataManager.getInstance().getUserChargeService().addDefaultChargeMembers(JZApp.getAppContext(), user)
                            .subscribeOn(JZApp.workerScheduler())
                            .subscribe(new Subscriber<Integer>() {
                                // Sums the emitted counts so onCompleted can log the total. Each
                                // user gets a fresh Subscriber, so each total covers one user.
                                int count = 0;

                                @Override
                                public void onCompleted() {
                                    new Logger().info("addDefaultChargeMemberForOldCharge count = " + count);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    new Logger().error("addDefaultChargeMemberForOldCharge failed!", e);
                                }

                                @Override
                                public void onNext(Integer integer) {
                                    count += integer;
                                }
                            });
                }
            });
        } catch (Exception e) {
            new Logger().error("upgradeV5 failed!", e);
        }
    }

    /**
     * Adds shared fund account parents 10, 11 and 12. When oldVersion is above 3 it also adds bill
     * types 5 and 6. It then adds default book types, gives books with no icon the default icon,
     * and runs addV6UserFundAccount for each user at last version + 1. Exceptions thrown during
     * these steps are caught and logged.
     */
    static void upgradeV6(final DBHelper dbHelper, int oldVersion) {
        // The alarm update is started before the try block, so it runs even if the database steps
        // below fail.
        AccountRemindService.startUpdateOldAlarm(JZApp.getAppContext());
        try {
            Date date = new Date();
            //add FUnAccount
            Dao<FundAccount, String> fundAccountDao = dbHelper.getFundAccountDao();
            //借出款
            fundAccountDao.create(new FundAccount("10", "借出款",
                    "应收钱款", "ft_yingshouqian", null, null, "#f1658c", date));
            //欠款
            fundAccountDao.create(new FundAccount("11", "欠款",
                    null, "ft_qiankuan", null, null, "#5a98de", date));

            // These shared parents have no user (null) and no parent, unlike the per-user accounts
            // that refer to them.
            fundAccountDao.create(new FundAccount("12", "社保",
                    "医保", "bt_shebao", null, null, "#aecc50", date));

            // Bill types 5 and 6 are created only when oldVersion is above 3. For oldVersion 3 or
            // below they are not added here.
            if (oldVersion > 3) {
                //add BillType
                Dao<BillType, String> billTypeDao = dbHelper.getBillTypeDao();
                billTypeDao.create(new BillType("5", "借贷利息收入", 0,
                        "0", "bt_interest", 2, 0, 0, null, "#993f84"));
                billTypeDao.create(new BillType("6", "借贷利息支出", 1,
                        "0", "bt_interest", 2, 0, 0, null, "#4a8984"));
            }
            // Books with a null icon are then given the default books icon by the update builder
            // below.
            GenerateDefaultData.addBookType(dbHelper.getBooksTypeDao());

            UpdateBuilder<BooksType, String> builder = dbHelper.getBooksTypeDao().updateBuilder();
            builder.updateColumnValue("cicon", "bk_moren");
            builder.where().isNull("cicon");
            builder.update();

            // Each user's version lookup happens separately, so each user's new accounts get that
            // user's own last version + 1.
            getAllUserIds(dbHelper).subscribe(new Action1<User>() {
                @Override
                public void call(final User user) {
                    DataManager.getInstance().getVersionService().getLastVersion(JZApp.getAppContext(), user.getUserId())
                            .subscribe(new Action1<Long>() {
                                @Override
                                public void call(Long aLong) {
                                    long time = aLong + 1;
                                    addV6UserFundAccount(time, user, dbHelper);
                                }
                            });
                }
            });
        } catch (Exception e) {
            new Logger().error("updateV6 failed！", e);
        }
    }

    /**
     * Returns a cold Observable. Each subscription runs the query again and emits every user whose
     * operatortype is not 2, then completes. A SQLException is sent to onError instead of being
     * thrown.
     */
    private static Observable<User> getAllUserIds(final DBHelper dbHelper) {
        return Observable.create(new Observable.OnSubscribe<User>() {
            @Override
            public void call(Subscriber<? super User> subscriber) {
                try {
                    QueryBuilder<User, String> builder = dbHelper.getUserDao().queryBuilder();
                    builder.where().ne("operatortype", 2);
                    // selectColumns adds to the list, so the query loads only cuserid, booksType
                    // and cfpwd. Other fields on the emitted User objects are left unset.
                    builder.selectColumns(new String[]{"cuserid"})
                            .selectColumns(new String[]{"booksType"})
                            .selectColumns(new String[]{"cfpwd"});
                    List<User> users = builder.query();
                    for (User user : users) {
                        subscriber.onNext(user);
                    }
                    // Completion is signalled only after every user has been emitted. A failed
                    // query skips it and goes to onError.
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Sets the display flag on accounts, creates the user's lend and debt accounts if they are
     * absent, and adds a default reminder. A SQLException is rethrown unchecked.
     */
    private static void addV6UserFundAccount(long version, User user, DBHelper dbHelper) {
        Date date = new Date();
        try {
            Dao<FundAccount, String> dao = dbHelper.getFundAccountDao();
            UpdateBuilder builder = dao.updateBuilder();
            // Accounts that are not under parents 10 and 11 are set to display (idisplay 1).
            builder.updateColumnValue("idisplay", FundAccount.DISPLAY_YES);
            // The update has no user condition, so it sets the flag on every account outside
            // parents 10 and 11. It runs once for each user that calls this method.
            builder.where().ne("cparent", "10")
                    .ne("cparent", "11")
                    .and(2);
            builder.update();

            // Only the -5 account is checked. When it is absent, -5 is created and -6 goes through
            // createIfNotExists, which skips creation if a row with that id is already present.
            if (dbHelper.getFundAccountDao().queryForId(user.getUserId() + "-5") == null) {
                dao.create(generateFundAccountMoney(user.getUserId() + "-5", user, "10", "借出款", "#a883d8", "ft_jiechukuan", date, version, "", 100, 1));
                // Orders 100 and 101 place these two accounts after the seven default accounts,
                // whose orders run 0 to 6.
                dao.createIfNotExists(generateFundAccountMoney(user.getUserId() + "-6", user, "11", "欠款", "#ef6161", "ft_qiankuan", date, version, "", 101, 1));
            }
            // The reminder's version is the current time in milliseconds, not the version passed
            // in.
            addDefaultRemind(dbHelper, user, date.getTime());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * For every user, builds a UserExtra from the user's unsynced local fields and saves it. If
     * that user is the current user, the in-memory user gets the same extra object. It then fills
     * missing client dates on charges and sets every budget's bill type to "all".
     */
    static void upgradeV7(final DBHelper dbHelper) {
        getAllUserIds(dbHelper)
                .subscribe(new Action1<User>() {
                    @Override
                    public void call(User user) {
                        UserExtra userExtra = new UserExtra(user);
                        moveUserUnSyncField(user, userExtra);
                        // Gets the current user without creating one, so a null result just skips
                        // the in-memory update.
                        User curUser = JZApp.getCurrentUserNoGenerate();
                        if (curUser != null && curUser.getUserId().equals(user.getUserId())) {
                            curUser.setUserExtra(userExtra);
                        }
                        try {
                            // createOrUpdate inserts the extra or overwrites one with the same id,
                            // so running this again for a user does not fail on a duplicate key.
                            dbHelper.getUserExtraDao().createOrUpdate(userExtra);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
        // These two steps apply to every row in their tables and run after the per-user
        // subscription.
        setupUserChargeClientDate(dbHelper);
        updateOldBudgetBillType(dbHelper);
    }

    /**
     * Rebuilds the shared bill types and the user bill links, then updates loan-related charges
     * and accounts. The row count is logged. Any exception is logged and rethrown, so the caller
     * sees the failure.
     */
    static void upgradeV8(final DBHelper dbHelper) {
        try {
            // This must run first: upgradeV8UserBill picks the books to link by iparenttype != 0,
            // which this step fills in.
            updateBooksParentTypeV8(dbHelper, null);

            int count = 0;
            // Deletes the bill types whose parent is null, empty or 'root', before re-adding the
            // default bill types below.
            count += dbHelper.getBillTypeDao().executeRaw("delete from bk_bill_type where cparent is null or cparent = 'root' or cparent = ''", new String[0]);
            // Sets ibookstype to 0 on every bill type that remains.
            count += dbHelper.getBillTypeDao().executeRaw("update bk_bill_type set ibookstype = 0", new String[0]);
            count += GenerateDefaultData.addBillTypeData(dbHelper.getBillTypeDao());
            // Passing null for both the user and the map runs every step for all users.
            count += upgradeV8UserBill(dbHelper, null, null);

            // These three start from version-service subscriptions and do not add to the logged
            // count.
            updateV8LoanOwedCharge(dbHelper);
            updateV8LoanOwedAccountColor(dbHelper);
            updateV8LoanOwedChargeItem(dbHelper);

            new Logger().info("数据升级->upgradeV8 总更新行数：%d", count);
        } catch (Exception e) {
            new Logger().error("数据升级出错!", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * When oldVersion is above 3, adds bill types 11 and 12; a failure there is only printed. It
     * then sets the type fields on config and loan charges. For every user it reconciles transfer
     * pairs and assigns transfer ids.
     */
    static void upgradeV9(final DBHelper dbHelper, int oldVersion) {

        // As in upgradeV6, oldVersion 3 or below skips the bill types.
        if (oldVersion > 3) {
            //add BillType
            try {
                Dao<BillType, String> billTypeDao = dbHelper.getBillTypeDao();
                billTypeDao.create(new BillType("11", "分期还款本金", 1,
                        "0", "ft_cash", 2, 0, 0, null, "#FC7A60"));
                billTypeDao.create(new BillType("12", "分期还款费率", 1,
                        "0", "bt_shouxufei", 2, 0, 0, null, "#CCB530"));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // Runs before the per-user steps. It touches only charges with a config id or loan id,
        // while the per-user steps read charges whose loanid is null.
        updateV9AutoConfigOrLoanCharge(dbHelper);

        // Flattens the user list so each user gets its own call.
        DataManager.getInstance().getUserService().getAllUsers(JZApp.getAppContext())
                .flatMap(new Func1<List<User>, Observable<User>>() {
                    @Override
                    public Observable<User> call(List<User> users) {
                        return Observable.from(users);
                    }
                })
                .subscribe(new Action1<User>() {
                    @Override
                    public void call(User user) {
                        fixOldTransferCharge(JZApp.getAppContext(), user);
                        // This method takes no user, so each call regroups every transfer charge
                        // in the table, once per user emitted.
                        updateV9TransferCharge();
                    }
                });
    }

    /**
     * oldVersion is not used here. The step only fills detail times.
     */
    static void upgradeV10(final DBHelper dbHelper, int oldVersion) {
        setupUserChargeDetailTime(dbHelper);
    }

    /**
     * Fills a missing cdetaildate, either with the HH:mm part of clientadddate or with '00:00' for
     * charge type 1. A SQLException is printed, not thrown.
     */
    public static void setupUserChargeDetailTime(DBHelper dbHelper) {
        try {
            Dao<UserCharge, String> dao = dbHelper.getUserChargeDao();
            // SQLite substr is 1-based, so characters 12 to 16 of a "yyyy-MM-dd HH:mm:ss" value
            // are the HH:mm part.
            dao.updateRaw("update bk_user_charge set cdetaildate = substr(clientadddate, 12, 5)\n" +
                    "where cdetaildate is null and ichargetype != 1", new String[0]);

            // Charges of type 1 take no time from their date and get '00:00'.
            dao.updateRaw("update bk_user_charge set cdetaildate = '00:00'\n" +
                    "where cdetaildate is null and ichargetype = 1", new String[0]);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新网络账户、新增支付宝和微信钱包账户，并补全账户渐变色
     */
    public static void upgradeV12FundAccountData(final Context context) {
        // A null user id asks for the last version without limiting it to one user. The version
        // emitted is used as is, without + 1.
        DataManager.getInstance().getVersionService().getLastVersion(JZApp.getAppContext(), null)
                .subscribe(new Subscriber<Long>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Long version) {
                        try {
                            Dao<FundAccount, String> dao = DBHelper.getInstance(context).getFundAccountDao();
                            Date nowTime = new Date();
                            // The shared parent account with fund id 7 has no parent of its own.
                            // If it exists, its icon and memo are updated.
                            FundAccount netRecharge = dao.queryBuilder().where().eq("cfundid", "7").and().isNull("cparent").queryForFirst();
                            if (netRecharge != null) {
                                netRecharge.setIcon("ft_wangluochongzhi");
                                netRecharge.setAccountMemo("9188彩票、摩拜");
                                netRecharge.setUpdateTime(nowTime);
                                netRecharge.setVersion(version);
                                dao.update(netRecharge);
                            }

                            //新增支付宝和微信钱包账户
                            FundAccount zhiFuBao = new FundAccount("13", "支付宝", null,
                                    "ft_zhifubao", null, null, "#2793cb", nowTime);//支付宝
                            // Both parents use fixed ids, so createIfNotExists adds each only once
                            // across repeated runs.
                            dao.createIfNotExists(zhiFuBao);
                            FundAccount weiXin = new FundAccount("14", "微信钱包", null,
                                    "ft_weixin", null, null, "#2793cb", nowTime);//微信
                            dao.createIfNotExists(weiXin);

                            // From here on the step applies only to the current user.
                            String userId = JZApp.getCurrentUser().getUserId();

                            // and(5) joins all five clauses: the user's child accounts that are
                            // not deleted and have neither gradient colour.
                            List<FundAccount> fundAccounts = dao.queryBuilder().where().isNotNull("cparent")
                                    .ne("operatortype", 2).eq("cuserid", userId)
                                    .isNull("cstartcolor").isNull("cendcolor")
                                    .and(5).query();

                            //为没有渐变颜色数据的账户填充渐变色
                            String[][] colors = new String[][]{{"#fc6eac", "#fb92bd"}, {"#f96566", "#ff8989"}, {"#7c91f8", "#9fb0fc"}, {"#7fb4f1", "#8ddcf0"},
                                    {"#39d4da", "#7fe8e0"}, {"#55d696", "#9be2a1"}, {"#f9b656", "#f7cf70"}, {"#fc8258", "#feb473"}};
                            if (fundAccounts != null && fundAccounts.size() > 0) {
                                for (int i = 0; i < fundAccounts.size(); i++) {
                                    FundAccount account = fundAccounts.get(i);
                                    // The eight colour pairs repeat by position. Example: the 10th
                                    // account (i = 9) gets pair 9 % 8 = 1.
                                    String[] colorArr = colors[i % 8];
                                    account.setStartColor(colorArr[0]);
                                    account.setEndColor(colorArr[1]);
                                    account.setUpdateTime(nowTime);
                                    account.setVersion(version);
                                    dao.update(account);
                                }

                            }

                            // Looks for the current user's account under parent 7 that has the
                            // same name as the new parent 13. If it exists, it is moved under
                            // parent 13.
                            FundAccount zhiFuBaoExsit = dao.queryBuilder().where().eq("cuserid", userId).eq("cparent", "7").eq("cacctname", "支付宝").ne("operatortype", 2).and(4).queryForFirst();
                            if (zhiFuBaoExsit != null) {
                                // If parent 13 is missing, the query gives null and the account is
                                // saved with a null parent.
                                FundAccount parent = dao.queryBuilder().where().eq("cfundid", "13").and().isNull("cparent").queryForFirst();//支付宝父分类
                                zhiFuBaoExsit.setParent(parent);//set 父分类
                                zhiFuBaoExsit.setUpdateTime(nowTime);
                                zhiFuBaoExsit.setVersion(version);
                                dao.update(zhiFuBaoExsit);
                            }
                        } catch (SQLException e) {
                            new Logger().error("upgradeV12FundAccountData failed->" + e);
                        }
                    }
                });
    }

    /**
     * Sets iparenttype on named books that still have type 0, first from the book id and then from
     * the four default book names. A non-empty userId limits the updates to that user. It returns
     * the total rows changed.
     */
    public static int updateBooksParentTypeV8(final DBHelper dbHelper, @Nullable String userId) throws SQLException {
        String extraSql = "";
        String[] extraArgs = new String[0];
        // Spaces are removed from the bound user id for the first update only. The later updates
        // bind userId unchanged.
        if (!TextUtils.isEmpty(userId)) {
            extraSql += " and cuserid = ?";
            extraArgs = new String[]{userId.replace(" ", "")};
        }

        // 更新一下账本的类型
        String sql = "update bk_books_type set iparenttype = case " +
                "when length(cbooksid) != length(cuserid) and cbooksid like cuserid || '%' then " +
                "substr(cbooksid, length(cuserid) + 2, length(cbooksid) - length(cuserid) - 1) else '0' " +
                "end " +
                "where cbooksname is not null and cbooksname != '' and iparenttype = 0" +
                extraSql;

        // When the book id is longer than the user id and starts with it, the type is the text
        // after the user id and one separator character. Any other book gets '0'. Example: user
        // "u1" (length 2) and book "u1-3" (length 4) give substr from 4, length 1, so "3".
        Dao dao = dbHelper.getBooksTypeDao();
        int count = dao.executeRaw(sql, extraArgs);

        // This branch tests for null, not empty, so an empty userId still adds the cuserid
        // condition here.
        if (userId != null) {
            String tmpSql = "update bk_books_type set iparenttype = ? where cbooksname = ? and iparenttype = 0 __EXTRA ";
            count += dao.executeRaw(tmpSql.replace("__EXTRA", " and cuserid = ?"), "1", "生意账本", userId);
            count += dao.executeRaw(tmpSql.replace("__EXTRA", " and cuserid = ?"), "2", "结婚账本", userId);
            count += dao.executeRaw(tmpSql.replace("__EXTRA", " and cuserid = ?"), "3", "装修账本", userId);
            count += dao.executeRaw(tmpSql.replace("__EXTRA", " and cuserid = ?"), "4", "旅行账本", userId);
        } else {
            String tmpSql = "update bk_books_type set iparenttype = ? where cbooksname = ? and iparenttype = 0 __EXTRA ";
            // Only books still at type 0 are matched, so books given a type by the first update
            // are not changed by name.
            count += dao.executeRaw(tmpSql.replace("__EXTRA", ""), "1", "生意账本");
            count += dao.executeRaw(tmpSql.replace("__EXTRA", ""), "2", "结婚账本");
            count += dao.executeRaw(tmpSql.replace("__EXTRA", ""), "3", "装修账本");
            count += dao.executeRaw(tmpSql.replace("__EXTRA", ""), "4", "旅行账本");
        }
        return count;
    }

    /**
     * Rebuilds bk_user_bill, which links bill types to books. It normalises default-book rows,
     * adds links for typed books, copies links to books whose id does not start with the user id,
     * and derives links from charges. A null user means all users, and some steps run only then.
     * The map (book id to bill ids) is used only with a user. It returns the summed row counts.
     */
    public static int upgradeV8UserBill(final DBHelper dbHelper, @Nullable final User user,
                                        SimpleArrayMap<String, List<String>> map) throws SQLException {

        // 更新用户的默认账本的账单类型关系表
        Date date = new Date();
        // All rows written here share one timestamp, given as a millisecond long, as text, and as
        // a write-date string.
        final long ver = date.getTime();
        final String writeDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(date);
        final String version = String.valueOf(date.getTime());

        int count = 0;
        Dao<UserBill, String> dao = dbHelper.getUserBillDao();
        // Default-book rows and rows without a book are pointed at the default book, and their id
        // is rebuilt as billId/userId. "==" is SQLite's equality operator.
        String sql = "update bk_user_bill set cbooksid = cuserid, cwritedate=?, iversion=?, " +
                "operatortype=1 , id= cbillid || '/' || cuserid where (cbooksid == cuserid or cbooksid is null or cbooksid = '') " +
                "USER_EXTRA ";
        String[] sqlArgs;
        if (user != null) {
            sql = sql.replace("USER_EXTRA", " and cuserid = ?");
            sqlArgs = new String[]{writeDate, version, user.getUserId()};
        } else {
            sql = sql.replace("USER_EXTRA", "");
            sqlArgs = new String[]{writeDate, version};
        }

        // USER_EXTRA was replaced above, so the number of arguments always matches the number of
        // placeholders.
        count += dao.executeRaw(sql, sqlArgs);

        // 查询账单类型
        QueryBuilder<BillType, String> qb = dbHelper.getBillTypeDao().queryBuilder();
        // The or() links only the two cparent clauses. and(3) then requires that pair, icustom =
        // '0' and istate != 2, which selects top-level, non-custom, non-deleted bill types.
        qb.where().isNull("cparent").or().eq("cparent", "").eq("icustom", "0")
                .ne("istate", 2).and(3);

        List<BillType> billTypes = qb.query();

        // Only typed books (iparenttype != 0) are picked, for one user or for all users. The
        // default books are left out of this step.
        List<BooksType> booksTypes = (user == null) ?
                dbHelper.getBooksTypeDao().queryBuilder().where().ne("iparenttype", 0).query() :
                dbHelper.getBooksTypeDao().queryBuilder().where().ne("iparenttype", 0)
                        .eq("cuserid", user.getUserId()).and(2).query();

        // region 按账本类型补全账单类型关系
        StringBuilder builder = new StringBuilder();
        int bulkCount = 0;

        List<String> args = new ArrayList<>();

        // INSERT OR REPLACE with a billId/booksId id replaces an existing link instead of failing
        // on the key.
        String pattern = "insert or replace into bk_user_bill(id, cbillid, cuserid, istate, cwritedate, iversion, " +
                "operatortype, iorder, cbooksid) ";

        builder.append(pattern);

        // A book gets a link for each bill type whose books list has the book's parent type.
        // Example: a book of type 2 and a bill type listing "0,2" produce one row.
        for (BooksType booksType : booksTypes) {
            for (BillType billType : billTypes) {
                String billTypeRawId = String.valueOf(booksType.getParentType());
                String bookTypeRawId = TextUtils.isEmpty(billType.getBooksType()) ? "0" : billType.getBooksType();
                String bookTypeIds[] = bookTypeRawId.split(",");
                for (String id : bookTypeIds) {
                    // Unlike addDefaultUserBillData, the split parts are not trimmed, so " 2"
                    // would not match "2".
                    if (!billTypeRawId.equals(id)) continue;

                    if (bulkCount != 0) {
                        builder.append(" union all ");
                    }

                    // Each selected row binds 7 values: id, bill id, user id, write date, version,
                    // order and book id. State and operatortype are fixed at '1'.
                    builder.append(" select ?, ?, ?, '1', ?, ?, '1', ?, ? ");

                    args.add(billType.getId() + "/" + booksType.getBooksId());
                    args.add(billType.getId());
                    args.add(booksType.getUser().getUserId());
                    args.add(writeDate);
                    args.add(version);
                    args.add(String.valueOf(billType.getOrder()));
                    args.add(booksType.getBooksId());

                    // The batch is sent when it passes 20 rows, so each statement carries at most
                    // 21 rows and 147 bound values.
                    if (++bulkCount > 20) {
                        count += dao.executeRaw(builder.toString(), args.toArray(new String[args.size()]));
                        bulkCount = 0;
                        args.clear();
                        // Truncating to the header length keeps the INSERT prefix so the next
                        // batch can reuse the builder.
                        builder.delete(pattern.length(), builder.length());
                    }
                }
            }
        }

        // Sends the remaining rows that did not fill a batch.
        if (bulkCount > 0) {
            count += dao.executeRaw(builder.toString(), args.toArray(new String[args.size()]));
        }
        // endregion

        // region 根据流水补全老数据的映射关系
        sql = "insert or replace into bk_user_bill(id, cbillid, cuserid, istate, cwritedate, iversion, " +
                "operatortype, iorder, cbooksid) select distinct uc.ibillid || '/' || uc.cbooksid, uc.ibillid, " +
                "uc.cuserid, '1',  ?, ?, 1, 0, uc.cbooksid " +
                "from bk_user_charge uc " +
                "where uc.operatortype != 2 and uc.cuserid != uc.cbooksid and uc.cbooksid like uc.cuserid || '%' and uc.ibillid != '1033' ";

        // Runs only for all users. Any book id used in a charge that starts with the user id but
        // is not the bare user id gets a link with order 0. Bill id '1033' is left out.
        if (user == null) {
            count += dao.executeRaw(sql, writeDate, version);
        }
        // endregion

        // region 补全日常账本外其他账本的账单类型映射关系
        sql = "insert or replace into bk_user_bill(id, cbillid, cuserid, istate, cwritedate, iversion, operatortype, iorder, cbooksid) " +
                "select ub.cbillid || '/' || bt.cbooksid, ub.cbillid, ub.cuserid, ub.istate,  ?, ?, 1, ub.iorder, bt.cbooksid " +
                "from bk_user_bill ub inner join " +
                "(select bk.cuserid, bk.cbooksid from bk_books_type bk " +
                "       where bk.operatortype != 2 and bk.cbooksname is not null " +
                "       and bk.cbooksname != '' and bk.cbooksid not like bk.cuserid || '%' " +
                "    ) bt on ub.cuserid "+
                "= bt.cuserid where ub.cbooksid = ub.cuserid and length(ub.cbillid) < 10 " +
                "USER_EXTRA order by cbillid";

        // For books whose id does not start with the user id, each of the user's default-book
        // links with a bill id under 10 characters is copied, keeping its state and order.
        if (user != null) {
            sql = sql.replace("USER_EXTRA", " and ub.cuserid = ?");
            sqlArgs = new String[]{writeDate, version, user.getUserId()};
        } else {
            sql = sql.replace("USER_EXTRA", "");
            sqlArgs = new String[]{writeDate, version};
        }

        // sqlArgs was rebuilt above to match this statement's placeholders.
        count += dao.executeRaw(sql, sqlArgs);
        // endregion

        // region 根据流水表(bk_user_charge)补全账单类型映射关系
        if (user == null) {
            // For all users only: charges whose bill id is over 10 characters, in books not
            // starting with the user id, get links that take state and order from bk_bill_type.
            sql = "insert or replace into bk_user_bill(id, cbillid, cuserid, istate, cwritedate, iversion, " +
                    "operatortype, iorder, cbooksid) select distinct  uc.ibillid || '/' || uc.cbooksid, uc.ibillid, " +
                    "uc.cuserid, bt.istate, ?, ?, 1, bt.iorder, uc.cbooksid " +
                    "from bk_user_charge uc " +
                    "inner join bk_bill_type bt on uc.ibillid = bt.id where uc.operatortype != 2 " +
                    "and length(ibillid) > 10 and uc.cbooksid not like uc.cuserid || '%' ";
            count += dao.executeRaw(sql, writeDate, version);
        }
        // endregion

        if (user != null && map != null && map.size() > 0) {
            // Rows for books whose id does not start with the user id and that have a short bill
            // id go to bookOrders. They are written one at a time with createOrUpdate, and all
            // other rows are inserted in one batch.
            List<UserBill> list = new ArrayList<>(), bookOrders = new ArrayList<>();
            for (int i = 0, len = map.size(); i < len; i++) {
                List<String> billIds = map.valueAt(i);
                BooksType booksType = new BooksType(map.keyAt(i));
                // A book whose id does not start with the user id is treated differently from the
                // user's own userId-n books.
                boolean isOldFLowerBooks = !booksType.getBooksId().startsWith(user.getUserId());// 账本ID不以用户ID开头
                for (String billId : billIds) {
                    if (isOldFLowerBooks && billId.length() < 10) {
                        bookOrders.add(new UserBill(new BillType(billId), user, booksType, 1, date, ver, 1, 0));
                    } else {
                        list.add(new UserBill(new BillType(billId), user, booksType, 1, date, ver, 1, 0));
                    }
                }
            }

            // dao.create on a collection inserts every row and returns the number created.
            count += dao.create(list);

            for (UserBill userBill : bookOrders) {
                // Only rows actually changed are counted from createOrUpdate.
                count += dao.createOrUpdate(userBill).getNumLinesChanged();
            }
        }
        return count;
    }

    /**
     * Finds the user's non-deleted books with no bk_user_bill rows. If there are none it returns
     * 0. Otherwise it adds their links in one transaction and returns the rows written.
     */
    public static int checkUpgradeV8UserBill(final DBHelper dbHelper, final User user) throws SQLException {
        int count = 0;
        // 显示检查一下账本表内是否有账户未生成默认账单类型关联表
        final List<String[]> booksRows = dbHelper.getBooksTypeDao().queryRaw("" +
                "select bt.cbooksid, bt.iparenttype from bk_books_type bt left join bk_user_bill ub on bt.cbooksid = ub.cbooksid " +
                "where bt.cuserid = ? and ub.id is null and bt.operatortype != 2 ", new String[]{user.getUserId()}).getResults();

        // The left join keeps only books with no link row (ub.id is null). An empty result ends
        // the method before any version or write date is computed.
        if (booksRows.size() == 0) return count;

        final String writeDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date());
        final String ver = String.valueOf(System.currentTimeMillis());
        final StringBuilder builder = new StringBuilder();

        // Same bill-type filter as in upgradeV8UserBill: top-level, non-custom, not deleted.
        QueryBuilder<BillType, String> qb = dbHelper.getBillTypeDao().queryBuilder();
        qb.where().isNull("cparent").or().eq("cparent", "").eq("icustom", "0")
                .ne("istate", 2).and(3);
        final List<BillType> billTypes = qb.query();

        // The transaction covers every insert for every book, so a failure leaves no partial links
        // behind.
        count = TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
            final List<String> args = new ArrayList<>();

            @Override
            public Integer call() throws Exception {
                builder.append("insert or replace into bk_user_bill(id, cbillid, cuserid, istate, cwritedate, iversion, " +
                        "operatortype, iorder, cbooksid) ");

                int count = 0;
                int bulkCount = 0;
                for (String[] strings : booksRows) {
                    String booksId = strings[0];
                    String parentType = strings[1];
                    // A type-0 book copies the user's default-book links (bill ids under 10
                    // characters), keeping their state, order and operatortype.
                    if ("0".equals(parentType)) {
                        // 以用户默认账本的账单类型关系补全该账本
                        String sql = "insert or replace into bk_user_bill(id, cbillid, cuserid, istate, cwritedate, iversion, operatortype, iorder, cbooksid) " +
                                "select ub.cbillid || '/' || ?, ub.cbillid, ub.cuserid, ub.istate,  ?, ?, ub.operatortype, ub.iorder, ? " +
                                "from bk_user_bill ub where ub.cbooksid = ub.cuserid and ub.cuserid = ? and length(ub.cbillid) < 10 order by cbillid;";
                        // The book id is bound twice, once for the new row id and once for
                        // cbooksid.
                        count += dbHelper.getUserBillDao().executeRaw(sql, booksId, writeDate, ver, booksId, user.getUserId());

                    } else {

                        // A typed book gets links for every bill type whose books list has its
                        // parent type, batched the same way as in upgradeV8UserBill.
                        for (BillType billType : billTypes) {
                            String billTypeRawId = parentType;
                            String bookTypeRawId = TextUtils.isEmpty(billType.getBooksType()) ? "0" : billType.getBooksType();
                            String bookTypeIds[] = bookTypeRawId.split(",");
                            for (String id : bookTypeIds) {
                                if (!billTypeRawId.equals(id)) continue;

                                if (bulkCount > 0) {
                                    builder.append(" union all ");
                                }

                                builder.append(" select ?, ?, ?, '1', ?, ?, '1', ?, ? ");

                                args.add(billType.getId() + "/" + booksId);
                                args.add(billType.getId());
                                args.add(user.getUserId());
                                args.add(writeDate);
                                args.add(ver);
                                args.add(String.valueOf(billType.getOrder()));
                                args.add(booksId);

                                // Batches are sent at 21 rows. A batch can span several books
                                // because the builder and args persist across the loop.
                                if (++bulkCount > 20) {
                                    count += dbHelper.getUserBillDao().executeRaw(builder.toString(), args.toArray(new String[args.size()]));
                                    bulkCount = 0;
                                    args.clear();
                                    // The header literal is the one appended at the start of call.
                                    // Deleting from its length keeps only the prefix.
                                    builder.delete("insert or replace into bk_user_bill(id, cbillid, cuserid, istate, cwritedate, iversion, operatortype, iorder, cbooksid) ".length(), builder.length());
                                }
                            }
                        }
                    }


                    // region 根据该账本的流水补全账单类型关系
                    String sql = "insert or replace into bk_user_bill(id, cbillid, cuserid, istate, cwritedate, iversion, " +
                            "operatortype, iorder, cbooksid) select distinct  uc.ibillid || '/' || uc.cbooksid, uc.ibillid, " +
                            "uc.cuserid, bt.istate, ?, ?, 1, bt.iorder, uc.cbooksid " +
                            "from bk_user_charge uc " +
                            "inner join bk_bill_type bt on uc.ibillid = bt.id where uc.operatortype != 2 " +
                            "and length(ibillid) > 10 and uc.cbooksid = ? ";
                    // Every book in the list, of any type, also gets links for the bill ids over
                    // 10 characters used in its own non-deleted charges.
                    count += dbHelper.getUserBillDao().executeRaw(sql, writeDate, ver, booksId);
                    // endregion
                }

                // Sends the rows of the last partial batch.
                if (bulkCount > 0) {
                    count += dbHelper.getUserBillDao().executeRaw(builder.toString(), args.toArray(new String[args.size()]));
                }
                return count;
            }
        });
        return count;
    }

    /**
     * Sets the date of loan transfer charges (bill 3 or 4 with a loanid) to their loan's date and
     * saves every such charge with the last version. Exceptions are printed and errors from the
     * version service are ignored.
     */
    public static void updateV8LoanOwedCharge(final DBHelper dbHelper) {
        DataManager.getInstance().getVersionService()
                .getLastVersion(JZApp.getAppContext(), null)
                .subscribe(new Subscriber<Long>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {

                    }

                    @Override
                    public void onNext(Long ver) {
                        try {
                            Dao<UserCharge, String> dao = dbHelper.getUserChargeDao();
                            Dao<LoanOwed, String> loanOwedDao = dbHelper.getLoanOwedDao();
                            // and(2) requires both clauses: bill id 3 or 4, and a non-null loanid.
                            List<UserCharge> list = dao.queryBuilder().where()
                                    .in("ibillid", new Object[]{"3", "4"})
                                    .isNotNull("loanid").and(2).query();
                            for (UserCharge userCharge : list) {
                                // The loan is found by the charge's type id, not by its loanid
                                // column.
                                LoanOwed loanOwed = loanOwedDao.queryForId(userCharge.getTypeId());
                                // For loan type 0 the date is always copied while the loan is
                                // open. After it ends, it is copied only for a bill-3 charge on
                                // the loan's own account or a bill-4 charge on the target account.
                                if (loanOwed.getType() == 0) {
                                    if (loanOwed.getIsEnd() == 0) {
                                        userCharge.setDate(loanOwed.getLoanOwedDate());
                                    } else {
                                        String billTypeId = userCharge.getBillType().getId();
                                        String fundId = userCharge.getFundAccount().getFundId();
                                        if (billTypeId.equals("3") && fundId.equals(loanOwed.getThisFund().getFundId())
                                                || billTypeId.equals("4") && fundId.equals(loanOwed.getTargetFund().getFundId())) {
                                            userCharge.setDate(loanOwed.getLoanOwedDate());
                                        }
                                    }
                                } else {
                                    // Other loan types do the same with the two accounts swapped:
                                    // bill 3 on the target account, bill 4 on the loan's own
                                    // account.
                                    if (loanOwed.getIsEnd() == 0) {
                                        userCharge.setDate(loanOwed.getLoanOwedDate());
                                    } else {
                                        String billTypeId = userCharge.getBillType().getId();
                                        String fundId = userCharge.getFundAccount().getFundId();
                                        if (billTypeId.equals("3") && fundId.equals(loanOwed.getTargetFund().getFundId())
                                                || billTypeId.equals("4") && fundId.equals(loanOwed.getThisFund().getFundId())) {
                                            userCharge.setDate(loanOwed.getLoanOwedDate());
                                        }
                                    }
                                }
                                // Version and save apply to every charge in the list, including
                                // those whose date did not change.
                                userCharge.setVersion(ver);
                                dao.update(userCharge);
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Gives accounts under parent 10 and parent 11 the same colours as the default -5 and -6
     * accounts, and saves each with the last version.
     */
    public static void updateV8LoanOwedAccountColor(final DBHelper dbHelper) {
        DataManager.getInstance().getVersionService()
                .getLastVersion(JZApp.getAppContext(), null)
                .subscribe(new Subscriber<Long>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {

                    }

                    @Override
                    public void onNext(Long ver) {
                        try {
                            Dao<FundAccount, String> dao = dbHelper.getFundAccountDao();
                            List<FundAccount> list = dao.queryBuilder().where().eq("cparent", "10").or()
                                    .eq("cparent", "11").query();
                            for (FundAccount fundAccount : list) {
                                // The or() makes the query return both groups, so each account is
                                // checked against both ids.
                                if (fundAccount.getParent().getFundId().equals("10")) {
                                    fundAccount.setColor("#a883d8");
                                }
                                if (fundAccount.getParent().getFundId().equals("11")) {
                                    fundAccount.setColor("#ef6161");
                                }
                                fundAccount.setVersion(ver);
                                dao.update(fundAccount);
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Marks the non-deleted charges of every deleted loan (operatortype 2) as deleted, stamped
     * with the last version.
     */
    public static void updateV8LoanOwedChargeItem(final DBHelper dbHelper) {
        DataManager.getInstance().getVersionService()
                .getLastVersion(JZApp.getAppContext(), null)
                .subscribe(new Subscriber<Long>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {

                    }

                    @Override
                    public void onNext(Long ver) {
                        try {
                            Dao<LoanOwed, String> dao = dbHelper.getLoanOwedDao();
                            Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
                            // Charges are gathered for all deleted loans first and then updated in
                            // a second loop.
                            List<LoanOwed> loanOweds = dao.queryBuilder().where().eq("operatortype", 2).query();
                            List<UserCharge> list = new ArrayList<>();
                            for (LoanOwed loanOwed : loanOweds) {
                                List<UserCharge> userCharges = userChargeDao.queryBuilder().where().eq("loanid", loanOwed.getLoanId()).and()
                                        .ne("operatortype", 2).query();
                                if (userCharges.size() > 0) {
                                    list.addAll(userCharges);
                                }
                            }

                            // Setting operatortype 2 marks the row as deleted; it is not removed.
                            for (UserCharge userCharge : list) {
                                userCharge.setVersion(ver);
                                userCharge.setOperationType(2);
                                userChargeDao.update(userCharge);
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Copies the config id or loan id of a charge into its type id, with type 1 for configs and 2
     * for loans. Each such charge is saved with operatortype 1 and the last version.
     */
    private static void updateV9AutoConfigOrLoanCharge(final DBHelper dbHelper) {
        DataManager.getInstance().getVersionService()
                .getLastVersion(JZApp.getAppContext(), null)
                .subscribe(new Subscriber<Long>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {

                    }

                    @Override
                    public void onNext(Long ver) {
                        try {
                            Dao<UserCharge, String> dao = dbHelper.getUserChargeDao();
                            // Selects charges with either a config id or a loan id.
                            List<UserCharge> list = dao.queryBuilder().where()
                                    .isNotNull("iconfigid").or()
                                    .isNotNull("loanid").query();
                            if (list != null) {
                                for (UserCharge userCharge : list) {
                                    if (!TextUtils.isEmpty(userCharge.getAutoConfigId())) {
                                        userCharge.setType(1);
                                        userCharge.setTypeId(userCharge.getAutoConfigId());
                                    }
                                    // The loan check runs second, so a charge with both ids ends
                                    // as type 2 with the loan id.
                                    if (!TextUtils.isEmpty(userCharge.getLoanId())) {
                                        userCharge.setType(2);
                                        userCharge.setTypeId(userCharge.getLoanId());
                                    }
                                    userCharge.setVersion(ver);
                                    userCharge.setOperationType(1);
                                    dao.update(userCharge);
                                }
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * 使用 cwritedate 填充为空的 clientadddate
     *
     * @param dbHelper db
     * @return 更新条数
     */
    public static int setupUserChargeClientDate(DBHelper dbHelper) {
        int count = 0;
        try {
            // Only rows with a null clientadddate are changed. Failures are logged and the method
            // returns 0.
            count = dbHelper.getUserChargeDao().updateRaw("update bk_user_charge set clientadddate = cwritedate where clientadddate is null", new String[0]);
        } catch (Exception e) {
            new Logger().error("setupUserChargeClientDate failed!", e);
        }
        return count;
    }

    /**
     * Moves the user's unsynced local fields into userExtra: the old books type, the last email
     * and the lock password with its state. The preference stored under the user's id is read, and
     * cleared once read.
     */
    private static void moveUserUnSyncField(User user, UserExtra userExtra) {
        // Copies the old books type even when no preference is stored.
        userExtra.setCurBooksType(user.getOldBooksType());
        //1. 当前已登录的用户
        String curUserId = AppUtils.getPreference(JZApp.getAppContext(), "userId");

        //2. 以用户ID保存的值（邮箱或密码）
        Context appContext = JZApp.getAppContext();
        // The value stored under the user id may be an email or a password, which the email
        // pattern tells apart.
        String savedValue = AppUtils.getPreference(appContext, user.getUserId());
        boolean isLastLoginEmail = false;
        if (savedValue != null) {
            isLastLoginEmail = ValidationPatterns.EMAIL.matcher(savedValue).matches();
        }

        boolean isLoginUser = false;
        if (!TextUtils.isEmpty(curUserId) && curUserId.equals(user.getUserId())) {
            isLoginUser = true;
        }


        // An email is kept as the last email, and the password comes from the user row. For the
        // logged-in user a non-email value is the password. Otherwise the user row is used.
        String fundPwd;
        if (isLastLoginEmail) {
            userExtra.setLastEmail(savedValue);
            fundPwd = user.getFundPwd();
        } else if (isLoginUser) {
            fundPwd = savedValue;
        } else {
            fundPwd = user.getFundPwd();
        }
        // The first character is a flag and the rest is the password. Example: '+' followed by
        // text gives state 1 and stores the text. A value of one character or less is ignored.
        if (fundPwd != null && fundPwd.length() > 1) {
            userExtra.setLockPwdState('+' == fundPwd.charAt(0) ? 1 : 0);
            userExtra.setLockPwd(fundPwd.substring(1));
        }
        // Overwrites the preference with an empty string so the value is not read again.
        if (!TextUtils.isEmpty(savedValue)) {
            AppUtils.putPreference(appContext, user.getUserId(), "");
        }
    }

    /**
     * Sets cbilltype to "all" on every budget row, since there is no where clause. It returns the
     * rows updated, or 0 after logging a SQLException.
     */
    private static int updateOldBudgetBillType(DBHelper dbHelper) {
        int updateCount = 0;
        try {
            UpdateBuilder<Budget, String> b = dbHelper.getBudgetDao().updateBuilder();
            b.updateColumnValue("cbilltype", "all");
            updateCount = b.update();
        } catch (SQLException e) {
            new Logger().error("updateOldBudgetBillType failed!", e);
        }
        return updateCount;
    }

    /**
     * For one user, finds transfer charges without an exact partner and pairs them with a looser
     * rule. Unpaired charges are marked deleted, and each paired second charge takes the first
     * one's update time. It returns the rows updated. Any exception, including an unreadable write
     * date, is logged and yields 0.
     */
    public static int fixOldTransferCharge(final Context context, User tUser) {
        final Logger logger = new Logger();
        try {
            final String userId = tUser.getUserId();
            final Dao<UserCharge, String> dao = DBHelper.getInstance(context).getUserChargeDao();
            StringBuilder querySqlBuilder = new StringBuilder();
            // Columns 0 to 5 of each result row are read by index below, so their order must stay
            // as written.
            querySqlBuilder.append("select uc.ichargeid, uc.imoney, uc.ifunsid, uc.ibillid, uc.cbilldate, uc.cwritedate ");
            querySqlBuilder.append("from bk_user_charge uc ");
            //判断是不是存在没有关联转账记录
            querySqlBuilder.append("left join ");
            //有配对转账记录的子查询
            querySqlBuilder.append("(select uc.ichargeid from ");
            querySqlBuilder.append("bk_user_charge uc, bk_user_charge uc2 ");
            querySqlBuilder.append("where uc.ichargeid != uc2.ichargeid ");
            querySqlBuilder.append("and uc.operatortype != 2 ");
            querySqlBuilder.append("and uc2.operatortype != 2 ");
            querySqlBuilder.append("and uc.cuserid = uc2.cuserid ");
            querySqlBuilder.append("and uc.cuserid = ? ");
            querySqlBuilder.append("and uc.cbilldate = uc2.cbilldate ");//日期相同
            querySqlBuilder.append("and uc.imoney = uc2.imoney ");//金额相同
            querySqlBuilder.append("and uc.cwritedate = uc2.cwritedate ");//写入日期相同
            querySqlBuilder.append("and (uc.ibillid = 3 or uc.ibillid = 4) ");
            querySqlBuilder.append("and (uc2.ibillid = 3 or uc2.ibillid = 4) ");
            querySqlBuilder.append("and uc.loanid is null and uc2.loanid is null) ");
            querySqlBuilder.append("okUc on uc.ichargeid = okUc.ichargeid ");
            //过滤
            querySqlBuilder.append("where uc.operatortype != 2 ");//非删除流水
            querySqlBuilder.append("and (uc.ibillid = 3 or uc.ibillid = 4) ");//账单为转账
            querySqlBuilder.append("and uc.loanid is null ");//不是债务债权
            querySqlBuilder.append("and uc.cuserid = ? ");//符合用户
            querySqlBuilder.append("and okUc.ichargeid is null;");//outjoin 右表未查询到数据
            // The user id is bound twice: once in the pairing subquery and once in the outer
            // filter.
            List<String[]> badList = dao.queryRaw(querySqlBuilder.toString(), userId, userId).getResults();
            if (badList == null || badList.size() == 0) {
                return 0;
            }
            final int listSize = badList.size();
            final List<FundTransformTmpData> allTransformData = new ArrayList<>(listSize);//包括正常的转账交易数据和异常结构的数据
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
            for (String[] row : badList) {
                FundTransformTmpData transformData = new FundTransformTmpData();
                transformData.ichargeid = row[0];
                transformData.money = Double.valueOf(row[1]);
                transformData.fundId = row[2];
                transformData.billTypeId = row[3];
                transformData.date = row[4];
                // cwritedate must match "yyyy-MM-dd HH:mm:ss.SSS". Otherwise parse throws and the
                // whole method returns 0.
                transformData.updateTime = sdf.parse(row[5]).getTime();
                allTransformData.add(transformData);
            }
            final List<FundTransformTmpData> errorChargeIds = new LinkedList<>();//没有配对的流水列表
            final List<FundTransformTmpData> okChargeIds = new LinkedList<>();//有match流水数据
            // Each charge is either paired with a later one or listed as unpaired. A charge
            // already placed as an earlier charge's partner is skipped.
            for (int i = 0; i < listSize; i++) {
                FundTransformTmpData curData = allTransformData.get(i);
                // contains compares by charge id through FundTransformTmpData.equals.
                if (errorChargeIds.contains(curData) || okChargeIds.contains(curData)) {
                    continue;
                }
                FundTransformTmpData matchedData = null;
                // The last row has no later rows to search, so it counts as unpaired unless it was
                // already placed.
                if (i < listSize - 1) {
                    matchedData = FundTransformTmpData.findPairTransformData(allTransformData.subList(i + 1, listSize), curData);
                }
                if (matchedData == null) {
                    errorChargeIds.add(curData);
                    continue;
                }
                okChargeIds.add(curData);
                okChargeIds.add(matchedData);
            }
            // The AtomicLong carries the version out of the callback. The transaction reads it and
            // adds 1.
            final AtomicLong version = new AtomicLong();
            DataManager.getInstance().getVersionService().getLastVersion(context, userId).subscribe(new Action1<Long>() {
                @Override
                public void call(Long aLong) {
                    version.set(aLong);
                }
            });
            // Both the deletes and the time updates run in one transaction and are rolled back
            // together if one fails.
            return TransactionManager.callInTransaction(DBHelper.getInstance(context).getConnectionSource(), new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    long mVersion = version.get() + 1;
                    int count = 0;
                    Date curDate = new Date();
                    // Unpaired charges are marked deleted (operatortype 2) with the current time
                    // and the new version.
                    for (FundTransformTmpData errorTransformData : errorChargeIds) {
                        UserCharge userCharge = dao.queryForId(errorTransformData.ichargeid);
                        userCharge.setOperationType(2);
                        userCharge.setUpdateTime(curDate);
                        userCharge.setVersion(mVersion);
                        count += dao.update(userCharge);
                    }

                    if (count > 0) {
                        logger.error("删除异常转账流水条数：%d", count);
                    }

                    int listSize = okChargeIds.size();
                    // okChargeIds holds pairs next to each other, so index i is the first charge
                    // and i + 1 its partner.
                    for (int i = 0; i < listSize; i += 2) {//要处理两个为一组
                        UserCharge firstItem = dao.queryForId(okChargeIds.get(i).ichargeid);
                        UserCharge lastItem = dao.queryForId(okChargeIds.get(i + 1).ichargeid);
                        lastItem.setUpdateTime(firstItem.getUpdateTime());
                        count += dao.update(lastItem);
                    }

                    return count;
                }
            });
        } catch (Exception e) {
            logger.error("fixOldFundTransformError failed!", e);
        }
        // Reached only after an exception. A normal run returns from inside the try.
        return 0;
    }

    /**
     * Gives every non-deleted transfer charge without a loan (bill 3 or 4) type 4 and a shared
     * type id. Charges are paired by write-time order and saved with operatortype 1 and the last
     * version.
     */
    public static void updateV9TransferCharge() {
        DataManager.getInstance().getVersionService()
                .getLastVersion(JZApp.getAppContext(), null)
                .subscribe(new Subscriber<Long>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {

                    }

                    @Override
                    public void onNext(Long ver) {
                        try {
                            Dao<UserCharge, String> dao = DBHelper.getInstance(JZApp.getAppContext()).getUserChargeDao();
                            QueryBuilder<UserCharge, String> builder = dao.queryBuilder();
                            // and(3) requires all three: bill 3 or 4, no loanid, and not deleted.
                            builder.where().in("ibillid", new Object[]{"3", "4"})
                                    .isNull("loanid")
                                    .ne("operatortype", 2)
                                    .and(3);
                            List<UserCharge> list = builder.orderBy("cwritedate", true).query();
                            String transId = "";
                            // Even positions start a new UUID and odd positions reuse it. Example:
                            // positions 0 and 1 share one id, 2 and 3 the next, and an odd last
                            // charge keeps an id of its own.
                            for (int i = 0; i < list.size(); i++) {
                                UserCharge uc = list.get(i);
                                if (i % 2 == 0) {
                                    transId = UUID.randomUUID().toString();
                                    uc.setTypeId(transId);
                                } else {
                                    uc.setTypeId(transId);
                                }
                                uc.setType(4);
                                uc.setOperationType(1);
                                uc.setVersion(ver);
                                dao.update(uc);
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * 按写入时间两两配对，为转账流水重新生成 typeId
     */
    public static void checkAndAmendTransferCharge() {
        // Works like updateV9TransferCharge, but selects charges of charge type 0 instead of
        // charges without a loanid.
        DataManager.getInstance().getVersionService().getLastVersion(JZApp.getAppContext(), null).subscribe(new Subscriber<Long>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {

            }

            @Override
            public void onNext(Long ver) {
                try {
                    Dao<UserCharge, String> dao = DBHelper.getInstance(JZApp.getAppContext()).getUserChargeDao();
                    QueryBuilder<UserCharge, String> builder = dao.queryBuilder();
                    // Sorting by cwritedate is what puts the two halves of a transfer next to each
                    // other for the even and odd pairing below.
                    builder.where().eq("ichargetype", 0)
                            .in("ibillid", new Object[]{"3", "4"})
                            .ne("operatortype", 2)
                            .and(3);

                    List<UserCharge> charges = builder.orderBy("cwritedate", true).query();
                    String typeId = "";
                    for (int i = 0; i < charges.size(); i++) {
                        UserCharge uc = charges.get(i);
                        if (i % 2 == 0) {
                            typeId = UUID.randomUUID().toString();
                            uc.setTypeId(typeId);
                        } else {
                            uc.setTypeId(typeId);
                        }
                        uc.setType(4);
                        uc.setOperationType(1);
                        uc.setVersion(ver);
                        dao.update(uc);

                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 删除已删除账本对应的周期记账配置
     */
    public static void fixOldBkAaDelete(final Context context) {
        // The version is used without adding 1. Only errors from SQL are logged. Errors from the
        // version service are ignored.
        DataManager.getInstance().getVersionService().getLastVersion(JZApp.getAppContext(), null).subscribe(new Subscriber<Long>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {

            }

            @Override
            public void onNext(Long aLong) {
                try {
                    // Active period configs (istate 1, not deleted) whose book is deleted are
                    // marked deleted with the last version.
                    String sql = "update bk_charge_period_config set operatortype = 2, iversion = ? where iconfigid in " +
                            "(select cp.iconfigid from bk_charge_period_config cp, bk_books_type bt where cp.cbooksid = bt.cbooksid and bt.operatortype = 2" +
                            " and cp.operatortype != 2 and cp.istate = 1)";
                    int effRow = DBHelper.getInstance(context).getAutoConfigDao().updateRaw(sql, String.valueOf(aLong));
                    if (effRow > 0) {
                        new Logger().error("修复%d条删除账本未删除相应的周期记账的周期记账配置", effRow);
                    }
                } catch (SQLException e) {
                    new Logger().error("fixOldBkAaDelete failed!", e);
                }
            }
        });
    }

    /**
     * 删除已删除借贷对应的流水
     *
     * @param context context
     */
    public static void fixLownChargeDelete(final Context context) {
        // Marks type-2 charges as deleted, with the last version, when their cid is a loan already
        // marked deleted.
        DataManager.getInstance().getVersionService().getLastVersion(context, null).subscribe(new Subscriber<Long>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {

            }

            @Override
            public void onNext(Long aLong) {
                try {
                    // Only charges not already deleted are changed, so running it again updates no
                    // rows.
                    String sql = "update bk_user_charge set operatortype = 2 , iversion = ? where ichargetype = 2 " +
                            "and operatortype != 2 and cid in (" +
                            "    select loanid from bk_loan where operatortype = 2)";
                    int effRow = DBHelper.getInstance(context).getUserChargeDao().updateRaw(sql, String.valueOf(aLong));
                    if (effRow > 0) {
                        new Logger().error("修复%d条删除借贷未删除对应的流水的流水条数", effRow);
                    }
                } catch (SQLException e) {
                    new Logger().error("fixLownChargeDelete failed!", e);
                }
            }
        });
    }


    /**
     * Holds one row of the transfer query while pairs are matched. Equality and hash use only the
     * charge id, so list membership checks compare charge ids.
     */
    private static class FundTransformTmpData {
        private String ichargeid;
        private String fundId;
        private String billTypeId;
        private double money;
        /**
         * Milliseconds parsed from cwritedate, compared within a one-second window when pairing.
         */
        private long updateTime;
        private String date;

        /**
         * Returns the first item in list with a different bill type, equal amount, equal bill date
         * and a write time strictly within 1000 ms of curData. Returns null if none. Example: with
         * curData at 5000 ms, an item at 5999 matches but one at 6000 does not.
         */
        static FundTransformTmpData findPairTransformData(List<FundTransformTmpData> list, FundTransformTmpData curData) {
            FundTransformTmpData matchItem = null;
            for (FundTransformTmpData item : list) {
                if (item.billTypeId.equals(curData.billTypeId)) {//相同的流水类型
                    continue;
                }
                // Amounts are compared with == on doubles, so only identical values match.
                if (item.money == curData.money && item.date.equals(curData.date) && item.updateTime > (curData.updateTime - 1000) && item.updateTime < (curData.updateTime + 1000)) {//相同的金额，相同的日期，相差不到一秒的流水被定义为转账配对数据
                    matchItem = item;
                    break;
                }

            }
            return matchItem;
        }

        @Override
        public int hashCode() {
            // The hash comes from the charge id alone, matching equals.
            return ichargeid.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            // instanceof already rejects null, so the null check does not change the result.
            return obj != null && obj instanceof FundTransformTmpData && this.ichargeid.equals(((FundTransformTmpData) obj).ichargeid);
        }
    }
}
