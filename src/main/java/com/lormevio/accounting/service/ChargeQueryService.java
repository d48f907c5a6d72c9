/*
 * Declares a set of query operations that each take an Android Context first and hand back an
 * RxJava 1 Observable rather than a direct value, so callers get results by subscribing. Results
 * come in a few shapes: lists of ChargeItemData rows, lists of summary types, single Double
 * totals, and double arrays whose element meaning the signatures do not fix. Many methods come in
 * pairs, where a ByType variant adds an int limit, or where two methods share one parameter list.
 * The Nullable, NonNull and IntRange annotations are support-library lint hints that neither the
 * compiler nor the runtime enforces.
 */
package com.lormevio.accounting.service;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.annotation.NonNull;

import rx.Observable;

import com.lormevio.accounting.data.ChargeDaySummary;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.ChargePeriodSummary;
import com.lormevio.accounting.data.ColorItemData;
import com.lormevio.accounting.data.PieItemData;
import com.lormevio.accounting.data.RepaymentSummary;
import com.lormevio.accounting.data.SortableRecord;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public interface ChargeQueryService {
    /**
     * Takes an int dateType with no declared range, unlike the IntRange-checked dateMode of the
     * statistics methods. None of its parameters carries a nullability mark.
     */
    Observable<double[]> getRepayMoneyInCreditBillPeriod(Context context,
                                    User user,
                                    Date date,
                                    String bookId,
                                    int dateType);

    /**
     * Deprecated, so calls compile with a warning. endTime is NonNull while startTime and keyword
     * may be null, and limit is a plain int with no declared bound.
     */
    @Deprecated
    Observable<List<ChargeItemData>> loadChargeItemsLegacy(Context context,
                                                    int type,
                                                    User user,
                                                    @Nullable Date startTime,
                                                    @NonNull Date endTime,
                                                    int limit,
                                                    @Nullable String keyword);

    /**
     * Only user is marked NonNull; keyword may be null and date is unannotated.
     */
    Observable<List<ChargeItemData>> loadChargeItemsOnDate(Context context,
                                                    @NonNull User user,
                                                    Date date,
                                                    @Nullable String keyword);

    /**
     * Shares its result type with loadAmounts but adds a Date; category may be null.
     */
    Observable<double[]> loadAmountsOnDate(Context context,
                                    User user,
                                    @Nullable String category,
                                    Date date);

    /**
     * Has the same parameter list and result type as loadAmountsAlt, so callers choose between the
     * two by name alone.
     */
    Observable<double[]> loadAmounts(Context context,
                              User user,
                              @Nullable String category);

    /**
     * date and category may be null, and count is an int with no declared bound.
     */
    Observable<List<ChargeItemData>> getUserChargeHistory(Context context,
                                                @NonNull User user,
                                                @Nullable Date date,
                                                int count,
                                                @Nullable String category);

    /**
     * Every parameter after user is nullable: bookId, both ends of the range, and category.
     */
    Observable<List<ChargePeriodSummary>> loadChargeCategories(Context context,
                                                        int type,
                                                        User user,
                                                        @Nullable String bookId,
                                                        @Nullable Date startTime,
                                                        @Nullable Date endTime,
                                                        @Nullable String category);

    /**
     * account must not be null, while date and bookId may be.
     */
    Observable<List<ChargeItemData>> loadFundChargeItems(Context context,
                                                  @NonNull FundAccount account,
                                                  @Nullable Date date,
                                                  int count,
                                                  @Nullable String bookId);

    /**
     * Emits a single boxed Double rather than an array, and no parameter carries a nullability
     * mark.
     */
    Observable<Double> sumBetween(Context context,
                           User user,
                           Date start,
                           Date end,
                           String category);

    Observable<List<PieItemData>> getBillTypeStatisticsInRange(Context context,
                                        User user,
                                        Date start,
                                        Date end,
                                        String bookId,
                                        String category);

    /**
     * user and date are NonNull and category may be null; it emits one Double.
     */
    Observable<Double> getUserPreviousMonthOutflow(Context context,
                          @NonNull User user,
                          @NonNull Date date,
                          @Nullable String category);

    /**
     * Same parameters as getMonthlyUserSummariesByType without the trailing limit; bookId and both
     * range ends may be null.
     */
    Observable<List<RepaymentSummary>> getMonthlyUserSummaries(Context context,
                                               String accountName,
                                               User user,
                                               int booksType,
                                               @Nullable String bookId,
                                               @Nullable Date startTime,
                                               @Nullable Date endTime);

    /**
     * Adds an int limit after the parameters of getMonthlyUserSummaries.
     */
    Observable<List<RepaymentSummary>> getMonthlyUserSummariesByType(Context context,
                                                        String accountName,
                                                        User user,
                                                        int booksType,
                                                        @Nullable String bookId,
                                                        @Nullable Date startTime,
                                                        @Nullable Date endTime,
                                                        int limit);

    /**
     * Same parameters as getMemberDailySummariesByType without the trailing limit; bookId and both
     * range ends may be null.
     */
    Observable<List<ChargeDaySummary>> getMemberDailySummaries(Context context,
                                               String accountId,
                                               User user,
                                               String fundId,
                                               @Nullable String bookId,
                                               @Nullable Date startTime,
                                               @Nullable Date endTime);

    /**
     * Adds an int limit after the parameters of getMemberDailySummaries.
     */
    Observable<List<ChargeDaySummary>> getMemberDailySummariesByType(Context context,
                                                        String accountId,
                                                        User user,
                                                        String fundId,
                                                        @Nullable String bookId,
                                                        @Nullable Date startTime,
                                                        @Nullable Date endTime,
                                                        int limit);

    /**
     * Neither end of the range is annotated, unlike the summary queries, where both ends may be
     * null.
     */
    Observable<double[]> getFundPeriodTotal(Context context,
                                  String accountId,
                                  Date startTime,
                                  Date endTime);

    /**
     * Takes only a user, with no book, date or category filter.
     */
    Observable<List<SortableRecord>> getUserFundAccountMoneys(Context context,
                                                  User user);

    /**
     * Pages through results with limit and offset and emits plain Strings; keyword may be null.
     */
    Observable<List<String>> getMonthChargeDates(Context context,
                                    User user,
                                    int limit,
                                    int offset,
                                    @Nullable String keyword);

    /**
     * The only method that takes nothing but a Context.
     */
    Observable<List<String>> getAllChargeImages(Context context);

    /**
     * bookId may be null, while accountId is unannotated.
     */
    Observable<double[]> getFundChargeTotals(Context context,
                           String accountId,
                           @Nullable String bookId);

    /**
     * The account parameter is a plain String, like accountId elsewhere; bookId may be null.
     */
    Observable<double[]> searchChargeTotals(Context context,
                                     String account,
                                     @Nullable String bookId,
                                     String category);

    /**
     * sort is an ordered list of support-library String and Boolean pairs; bookId may be null.
     */
    Observable<List<ChargeItemData>> searchCharges(Context context,
                                                    String accountId,
                                                    @Nullable String bookId,
                                                    String category,
                                                    List<android.support.v4.util.Pair<String, Boolean>> sort);

    /**
     * Same parameters as getMemberChargeItemsByType without the trailing limit; category and both
     * range ends may be null.
     */
    Observable<List<ChargeItemData>> getMemberChargeItems(Context context,
                                                    String name,
                                                    User user,
                                                    String bookId,
                                                    @Nullable String category,
                                                    @Nullable Date startTime,
                                                    @Nullable Date endTime);

    /**
     * Adds an int limit after the parameters of getMemberChargeItems.
     */
    Observable<List<ChargeItemData>> getMemberChargeItemsByType(Context context,
                                                           String name,
                                                           User user,
                                                           String bookId,
                                                           @Nullable String category,
                                                           @Nullable Date startTime,
                                                           @Nullable Date endTime,
                                                           int limit);

    /**
     * dateMode is lint-limited to 0 through 4 inclusive, and both bookId and calendar2 may be
     * null.
     */
    Observable<List<ColorItemData>> getMemberStatistics(Context context,
                                            Calendar calendar,
                                            @android.support.annotation.IntRange(from = 0L, to = 4L) int dateMode,
                                            User user,
                                            int limit,
                                            @Nullable String bookId,
                                            @Nullable Calendar calendar2);

    /**
     * Same parameter list as getMemberStatistics, differing only in its result type.
     */
    Observable<List<PieItemData>> getBillTypeStatistics(Context context,
                                              Calendar calendar,
                                              @android.support.annotation.IntRange(from = 0L, to = 4L) int dateMode,
                                              User user,
                                              int limit,
                                              @Nullable String bookId,
                                              @Nullable Calendar calendar2);

    /**
     * Takes the same Calendar, dateMode, bookId and calendar2 parameters as the two statistics
     * methods above, but has no limit.
     */
    Observable<double[]> getInOutStatistics(Context context,
                                Calendar calendar,
                                @android.support.annotation.IntRange(from = 0L, to = 4L) int dateMode,
                                User user,
                                @Nullable String bookId,
                                @Nullable Calendar calendar2);

    /**
     * Shares the CreditExtra, category and nullable bookId parameters with getCreditBillItems.
     * This method emits ChargeDaySummary lists, while that one emits ChargeItemData lists.
     */
    Observable<List<ChargeDaySummary>> loadCreditItems(Context context,
                                                      CreditExtra extra,
                                                      String category,
                                                      @Nullable String bookId);

    Observable<List<ChargeItemData>> getCreditBillItems(Context context,
                                              CreditExtra extra,
                                              String category,
                                              @Nullable String bookId);

    /**
     * The FundAccount counterpart of loadCreditItems: it has the same remaining parameters and the
     * same result type.
     */
    Observable<List<ChargeDaySummary>> loadFundItems(Context context,
                                                          FundAccount account,
                                                          String category,
                                                          @Nullable String bookId);

    Observable<List<ChargeItemData>> getFundDayChargeItems(Context context,
                                            FundAccount account,
                                            String category,
                                            @Nullable String bookId);

    /**
     * The FundAccount counterpart of loadCreditMembers, with the same result type and a nullable
     * bookId.
     */
    Observable<List<RepaymentSummary>> loadFundMembers(Context context,
                                                FundAccount account,
                                                @Nullable String bookId);

    Observable<List<RepaymentSummary>> loadCreditMembers(Context context,
                                                  CreditExtra extra,
                                                  @Nullable String bookId);

    /**
     * Takes a BooksType object, whereas the monthly summary methods take booksType as an int.
     */
    Observable<Double> sumByBooksType(Context context,
                               User user,
                               BooksType booksType,
                               Date startTime,
                               Date endTime,
                               String bookId);

    /**
     * Has the same signature as loadAmounts apart from its name.
     */
    Observable<double[]> loadAmountsAlt(Context context,
                                 User user,
                                 @Nullable String category);

    /**
     * user must not be null and category may be null. It has the same result type as
     * loadAmountsOnDate, with the Date and category parameters in swapped positions.
     */
    Observable<double[]> getUserDayTotals(Context context,
                                       @NonNull User user,
                                       Date date,
                                       @Nullable String category);
}
