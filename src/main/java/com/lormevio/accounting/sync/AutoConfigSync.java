/*
 * Generates the charge records owed by recurring bookkeeping configs, for one given user or for
 * every user when none is given. sync hands the application context to syncUser, which runs two
 * RxJava pipelines over the users: one removes same-day duplicate generated charges, the other
 * loads each user's configs and finds the days still owed since the last generated charge
 * (computeDates and shouldGenerateOn). That second pipeline also resolves the members each charge
 * is split among and saves one charge per day through createCharge. Loaded configs are kept in the
 * autoConfigs field so that, once generation completes, stopExpiredConfigs can close those whose
 * end date has passed. A UserChangedEvent is posted only when saving reported changed rows.
 */
package com.lormevio.accounting.sync;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;

import com.lormevio.accounting.service.UserChargeService;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.service.MemberRepository;
import com.lormevio.accounting.event.UserChangedEvent;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.jz.JZApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class AutoConfigSync {

    private Logger logger = new Logger();
    /**
     * Holds every config the generation pipeline loaded, including ones it skips, so
     * stopExpiredConfigs can also close configs that produced no charge; entries are only added
     * here.
     */
    private List<AutoConfig> autoConfigs = new ArrayList<>();

    /**
     * A null user means every user is synced.
     */
    public void sync(final Context context, @Nullable final User user){

        // The callbacks below keep this application context rather than the caller's context.
        Context appContext = context.getApplicationContext();

        syncUser(user, appContext);
    }

    private void syncUser(final User user, final Context context){


        // Captured once so every user's configs are selected against the same reference time when
        // several users are processed.
        final Date startTime = new Date();
        final UserChargeService accountService = DataManager.getInstance().getUserChargeService();

        final Context appContext = context;

        Observable<User> userObservable;

        // With no user given, the list of all users is flattened so each user flows through the
        // pipelines separately.
        if (user == null){

            userObservable = DataManager.getInstance().getUserService().getAllUsers(context).flatMap(new Func1<List<User>, Observable<User>>() {
                @Override
                public Observable<User> call(List<User> users) {
                    return Observable.from(users);
                }
            });
        }else{
            userObservable = Observable.just(user);
        }

        // Both pipelines subscribe to userObservable separately, so the user source is subscribed
        // twice; the cleanup is subscribed first, but nothing here waits for its result before
        // generation starts.
        userObservable.flatMap(new Func1<User, Observable<Integer>>() {
            @Override
            public Observable<Integer> call(User user) {

                return DataManager.getInstance().getAutoConfigService().removeSameDayDuplicateCharges(context,user);
            }
        }).subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {

                if (integer > 0){

                    logger.warn("删除重复的周期记账流水条数：%d", integer);
                }

            }
        });


        userObservable.flatMap(new Func1<User, Observable<List<AutoConfig>>>() {
            @Override
            public Observable<List<AutoConfig>> call(User user) {

                return DataManager.getInstance().getAutoConfigService().getAutoConfigsByBillDate(context,user,startTime);
            }
        }).flatMap(new Func1<List<AutoConfig>, Observable<AutoConfig>>() {
            @Override
            public Observable<AutoConfig> call(final List<AutoConfig> configs) {

                // Added before filtering, so closed and skipped configs still reach
                // stopExpiredConfigs.
                autoConfigs.addAll(configs);

                return Observable.create(new Observable.OnSubscribe<AutoConfig>() {
                    @Override
                    public void call(Subscriber<? super AutoConfig> subscriber) {

                        for (AutoConfig config : configs) {

                            // Configs with operation type 2 or state 0 produce no charges; state 0
                            // is also the value stopExpiredConfigs writes to close a config.
                            if (config.getOperationType() != 2 && config.getState() != 0) {

                                subscriber.onNext(config);
                            }
                        }

                        subscriber.onCompleted();
                    }
                });
            }
        }).flatMap(new Func1<AutoConfig, Observable<ConfigSchedule>>() {
            @Override
            public Observable<ConfigSchedule> call(final AutoConfig config) {


                // The newest bill date of the config's generated charges is the last generated date, in
                // "yyyy-MM-dd" form. An empty value means no charge has been generated yet.
                return accountService.getLastAutoChargeDate(context,config.getConfigId()).map(new Func1<String, ConfigSchedule>() {
                    @Override
                    public ConfigSchedule call(String lastDate) {

                       // computeDates returns null when the last date cannot be parsed or the
                       // start day is after the end day; the filter below drops both cases.
                       List<Date> configDates = computeDates(config,lastDate);

                       return new ConfigSchedule(config,configDates,resolveMembers(context,config));
                    }
                });
            }
        }).filter(new Func1<ConfigSchedule, Boolean>() {
            @Override
            public Boolean call(ConfigSchedule configSchedule) {

                return configSchedule.dates != null && configSchedule.dates.size() > 0;
            }
        }).flatMap(new Func1<ConfigSchedule, Observable<PendingCharge>>() {
            @Override
            public Observable<PendingCharge> call(final ConfigSchedule schedule) {

                return Observable.create(new Observable.OnSubscribe<PendingCharge>() {
                    @Override
                    public void call(Subscriber<? super PendingCharge> subscriber) {

                        AutoConfig config = schedule.config;

                        List<Date> dates = schedule.dates;

                        List<Member> members = schedule.members;

                        // One PendingCharge per due day; all of them share this config's single
                        // member list.
                        for (Date date : dates) {

                            subscriber.onNext(new PendingCharge(config,date,members));
                        }

                        subscriber.onCompleted();
                    }
                });
            }
        }).flatMap(new Func1<PendingCharge, Observable<Integer>>() {
            @Override
            public Observable<Integer> call(PendingCharge charge) {

                // Each day is saved separately, and an error from any save ends the whole pipeline
                // through onError.
                return createCharge(charge.config, charge.date, context, charge.members);
            }
        }).subscribe(new Subscriber<Integer>() {

            // successCount counts emissions from the saves, while updatedCount sums the row counts
            // those emissions carry.
            int successCount = 0;
            int updatedCount = 0;


            @Override
            public void onCompleted() {

                logger.info("检查并生成自动记账流水完毕！添加流水数量：%d, 更新行数：%d", successCount, updatedCount);

                //同步完所有周期账户流水后处理过期的
                stopExpiredConfigs(autoConfigs,appContext);

                // The event carries the app's current user, not necessarily the user that was
                // synced.
                if (updatedCount > 0){
                    JZApp.getEBus().post(new UserChangedEvent(JZApp.getCurrentUser()));
                }
            }

            @Override
            public void onError(Throwable e) {
                // After an error onCompleted is not called, so expired configs are not closed and
                // no event is posted on this run.
                logger.warn("生成自动记账流水失败！", e);

            }

            @Override
            public void onNext(Integer integer) {

                successCount++;

                updatedCount += integer;
            }
        });
    }

    /**
     * 将已过结束日期的周期记账设为关闭状态
     * @param configs 周期账户
     * @param context 上下文
     */
    private void stopExpiredConfigs(final List<AutoConfig> configs, final Context context) {

        // Configs without an end date never expire, so they are not emitted.
        Observable.create(new Observable.OnSubscribe<AutoConfig>() {
            @Override
            public void call(Subscriber<? super AutoConfig> subscriber) {

                for (AutoConfig config : configs) {
                    if (config.getEndDate() != null){

                        subscriber.onNext(config);
                    }
                }

                subscriber.onCompleted();
            }
        }).filter(new Func1<AutoConfig, Boolean>() {
            @Override
            public Boolean call(AutoConfig config) {

                Calendar today = Calendar.getInstance();
                AppUtils.clearTime(today);

                Calendar endDate = Calendar.getInstance();
                AppUtils.clearTime(endDate);
                endDate.setTime(config.getEndDate());

                // Only configs whose end time lies before midnight today are closed; a config
                // ending today stays open, so its final day can still be generated.
                return today.getTimeInMillis() > endDate.getTimeInMillis();
            }
        }).flatMap(new Func1<AutoConfig, Observable<Integer>>() {
            @Override
            public Observable<Integer> call(AutoConfig config) {

                // Sets the state on the same object held in autoConfigs before it is written back.
                config.setState(0);

                return DataManager.getInstance().getAutoConfigService().updateAutoConfig(context,config);
            }
        }).subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {

                if (integer > 0) {
                    logger.info("更新周期记账为关闭状态成功");
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                logger.warn("更新周期记账为关闭状态失败", throwable);
            }
        });
    }

    /**
     * 获取周期记账关联的记账成员
     * @param context 上下文
     * @param config 周期记账
     * @return 有效的成员，没有时为默认成员
     */
    private List<Member> resolveMembers(Context context,AutoConfig config){

        final List<Member> members = new ArrayList<>();

        String memberIds = config.getMemberIds();

        // Without member ids, the charge goes to a default member whose id is the user id followed
        // by "-0".
        if (memberIds == null){

            members.add(new Member(config.getUser().getUserId() + "-0"));
        }else{

            // An id string such as "a,,b" splits into "a", "" and "b"; the empty piece is skipped
            // below.
            String[] idArray = memberIds.split(",");

            MemberRepository memberRepository = DataManager.getInstance().getMemberService();

            for (String id : idArray) {

                if (!TextUtils.isEmpty(id)){
                    // The list is read right after these subscribe calls return, so only members
                    // delivered during subscribe are counted.
                    memberRepository.getMemberById(context, id).subscribe(new Action1<Member>() {
                        @Override
                        public void call(Member member) {

                            // Only found members with state 1 are used.
                            if (member != null && member.getState() == 1){

                                members.add(member);
                            }
                        }
                    });
                }

            }

            // If every id was empty, missing or inactive, the same default member is used, so the
            // returned list is never empty.
            if (members.size() == 0){

                members.add(new Member(config.getUser().getUserId() + "-0"));
            }
        }

        return members;
    }

    /**
     * One charge to create: the config, the day it is for, and the members sharing it.
     */
    private static class PendingCharge{

        final AutoConfig config;
        final Date date;
        final List<Member> members;

        public PendingCharge(AutoConfig config, Date date, List<Member> members) {
            this.config = config;
            this.date = date;
            this.members = members;
        }
    }

    /**
     * A config paired with its due days and the members its charges are split among.
     */
    private static class ConfigSchedule{
        final AutoConfig config;
        final List<Date> dates;
        final List<Member> members;

        public ConfigSchedule(AutoConfig config, List<Date> dates, List<Member> members) {
            this.config = config;
            this.dates = dates;
            this.members = members;
        }
    }

    /**
     * 计算周期记账需要生成的流水日期
     * @param config 周期记账
     * @param lastDate 上次的生成的流水日期
     * @return 需要生成的流水日期
     */
    public static List<Date> computeDates(AutoConfig config,String lastDate){

        // The first day to check is the config date when nothing was generated yet, otherwise the
        // day after the last generated charge.
        Date startDate;

        //如果第一次生成流水
        if (TextUtils.isEmpty(lastDate)){
            startDate = config.getDate();
        }else{

            //根据最后一条流水日期计算本次开始生成的日期
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

                // Example: with the last charge on the 10th and a config date before it, the start
                // becomes the 11th.
                Date lastChargeDate = format.parse(lastDate);

                //如果周期账记设置修改（开始日期在最后一条生成流水日期之后）
                if (lastChargeDate.getTime() < config.getDate().getTime()){
                    // The config date lies after the last generated charge, so generation restarts
                    // from the config date.
                    startDate = config.getDate();
                }else{

                    Calendar lastDateCal = Calendar.getInstance();
                    lastDateCal.setTime(lastChargeDate);
                    //最后一条流水日期的后一天
                    lastDateCal.add(Calendar.DAY_OF_MONTH,1);

                    startDate = lastDateCal.getTime();
                }

            }catch(ParseException e){
                // Null makes the caller's filter drop this config for the current run.
                return null;
            }
        }

        Calendar start = Calendar.getInstance();
        start.setTime(startDate);
        // Clearing the time lets the loop step from midnight to midnight and compare whole days.
        AppUtils.clearTime(start);

        Calendar today = AppUtils.clearTime(Calendar.getInstance());

        //需要生成流水的日期
        List<Date> matchDates = null;

        //实际结束日期
        Calendar end;

        // The last day checked is the config's end date, capped at today; with no end date it is
        // today.
        Date endDate = config.getEndDate();

        //用户设置了自动账本结束时期
        if (endDate != null){

            end = Calendar.getInstance();
            AppUtils.clearTime(end);
            end.setTime(endDate);
            //确认不超过当前日期
            if (end.getTimeInMillis() > today.getTimeInMillis()) {
                end = today;
            }
        }else{
            end = today;
        }

        // When the start is after the end, for example when the last charge was made today,
        // matchDates stays null.
        if (start.getTimeInMillis() <= end.getTimeInMillis()){

            matchDates = new ArrayList<>();

            // Both ends are inclusive: starting on the 11th with today the 13th and no end date,
            // the 11th, 12th and 13th are each checked.
            while (start.getTimeInMillis() <= end.getTimeInMillis()){

                //判断是否生成流水
                if (shouldGenerateOn(config,start.getTime())){

                    matchDates.add(start.getTime());
                }

                // Adding a day rolls over month and year boundaries.
                start.add(Calendar.DAY_OF_MONTH,1);
            }
        }

        return matchDates;
    }


    /**
     * 判断周期记账从某一日期是否生成流水
     * @param config 周期记账
     * @param checkDate 检查日期
     * @return true or false
     */
    public static boolean shouldGenerateOn(@NonNull AutoConfig config, @NonNull Date checkDate){

        // Type 0 keeps this true, so every day matches.
        boolean shouldCreateCharge = true;

        int type = config.getType();

        Calendar checkDay = Calendar.getInstance();
        checkDay.setTime(checkDate);
        AppUtils.clearTime(checkDay);

        Calendar cfgDay = Calendar.getInstance();
        cfgDay.setTime(config.getDate());
        AppUtils.clearTime(cfgDay);

        //两个时间是否为同一天
        boolean isSameDay;

        switch (type) {
            case 0:
                //每天
                break;
            case 1:

                //星期一到星期五（2到6）
                int weekDay = checkDay.get(Calendar.DAY_OF_WEEK);

                // Calendar numbers Sunday as 1, so 2 to 6 are Monday to Friday.
                shouldCreateCharge = (weekDay >= 2 && weekDay <= 6);
                break;
            case 2:

                //星期天是1星期六为7
                int dayOfWeek = checkDay.get(Calendar.DAY_OF_WEEK);

                shouldCreateCharge = ((dayOfWeek == 1) || (dayOfWeek == 7));
                break;
            case 3:

                // Weekly: matches days on the same weekday as the config date.
                shouldCreateCharge = (cfgDay.get(Calendar.DAY_OF_WEEK) == checkDay.get(Calendar.DAY_OF_WEEK));
                break;
            case 4:

                // Monthly: a config dated the 31st never matches in months with fewer days.
                shouldCreateCharge = (checkDay.get(Calendar.DAY_OF_MONTH) == cfgDay.get(Calendar.DAY_OF_MONTH));
                break;
            case 5:

                //每月最后一天
                long checkTime = checkDay.getTimeInMillis();
                // Moves to the last day of the check month: for the 28th of February in a non-leap
                // year, the 1st of February plus one month is the 1st of March, and minus a day
                // gives the 28th, so it matches.
                checkDay.set(Calendar.DAY_OF_MONTH,1);
                checkDay.add(Calendar.MONTH,1);
                checkDay.add(Calendar.DAY_OF_MONTH,-1);

                shouldCreateCharge = (checkTime == checkDay.getTimeInMillis());
                break;
            case 6:

                // Yearly: a config dated the 29th of February matches only in leap years.
                isSameDay = (checkDay.get(Calendar.MONTH) ==
                        cfgDay.get(Calendar.MONTH)) &&
                        (checkDay.get(Calendar.DAY_OF_MONTH) == cfgDay.get(Calendar.DAY_OF_MONTH));
                shouldCreateCharge = isSameDay;
                break;
            default:
                // Unknown type codes never generate a charge.
                shouldCreateCharge = false;
                break;
        }

        return shouldCreateCharge;
    }

    /**
     * 创建新的流水
     * @param config 周期记账
     * @param checkDate 检查日期
     * @param context 上下文
     * @param members 平均该账的成员列表
     * @return 生成或者更新的流水数量
     */
    private Observable<Integer> createCharge(AutoConfig config, Date checkDate, Context context, List<Member> members){

        UserCharge newCharge = new UserCharge(UUID.randomUUID().toString());
        // updateUserCharge runs first, so the type, type id and dates set after it take precedence
        // over anything it set for them.
        config.updateUserCharge(newCharge);
        newCharge.setType(1);
        newCharge.setTypeId(config.getConfigId());
        //生成时间就是检查的日期
        newCharge.setDate(checkDate);
        //添加流水时间
        newCharge.setClientAddDate(checkDate);

        //按成员平均分摊金额
        if (members != null && members.size() > 0){

            // Splits the amount equally, so 90 among three members gives 30 each; within this
            // class members come from resolveMembers and are never empty.
            double avageMoney = newCharge.getMoney()/ members.size();
            List<MemberCharge> memberCharges = new ArrayList<>(members.size());

            for (Member member : members) {

                MemberCharge memberCharge = new MemberCharge(newCharge,member, avageMoney);
                memberCharges.add(memberCharge);
            }

            newCharge.setMemberCharges(memberCharges);
        }


        UserChargeService accountService = DataManager.getInstance().getUserChargeService();

        // The emitted count feeds successCount and updatedCount in syncUser's subscriber.
        return accountService.addOrModifyChargeRecord(context, newCharge,false);
    }
}
