package com.lormevio.accounting.service;

import android.content.Context;
import android.support.annotation.aa;
import android.support.annotation.z;

import c.g_2;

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
    g_2<double[]> loadPeriodAmounts(Context context,
                                    User user,
                                    Date date,
                                    String bookId,
                                    int dateType);

    @Deprecated
    g_2<List<ChargeItemData>> loadChargeItemsLegacy(Context context,
                                                    int type,
                                                    User user,
                                                    @aa Date startTime,
                                                    @z Date endTime,
                                                    int limit,
                                                    @aa String keyword);

    g_2<List<ChargeItemData>> loadChargeItemsOnDate(Context context,
                                                    @z User user,
                                                    Date date,
                                                    @aa String keyword);

    g_2<double[]> loadAmountsOnDate(Context context,
                                    User user,
                                    @aa String category,
                                    Date date);

    /**
     * loadAmountsAlt declares the same parameters and return type as this method.
     */
    g_2<double[]> loadAmounts(Context context,
                              User user,
                              @aa String category);

    g_2<List<ChargeItemData>> loadChargeItemsAt(Context context,
                                                @z User user,
                                                @aa Date date,
                                                int count,
                                                @aa String category);

    g_2<List<ChargePeriodSummary>> loadChargeCategories(Context context,
                                                        int type,
                                                        User user,
                                                        @aa String bookId,
                                                        @aa Date startTime,
                                                        @aa Date endTime,
                                                        @aa String category);

    g_2<List<ChargeItemData>> loadFundChargeItems(Context context,
                                                  @z FundAccount account,
                                                  @aa Date date,
                                                  int count,
                                                  @aa String bookId);

    g_2<Double> sumBetween(Context context,
                           User user,
                           Date start,
                           Date end,
                           String category);

    g_2<List<PieItemData>> loadPieItems(Context context,
                                        User user,
                                        Date start,
                                        Date end,
                                        String bookId,
                                        String category);

    g_2<Double> sumOnDate(Context context,
                          @z User user,
                          @z Date date,
                          @aa String category);

    g_2<List<RepaymentSummary>> loadRepayments(Context context,
                                               String accountName,
                                               User user,
                                               int booksType,
                                               @aa String bookId,
                                               @aa Date startTime,
                                               @aa Date endTime);

    /**
     * Same filters as loadRepayments, with a trailing limit.
     */
    g_2<List<RepaymentSummary>> loadRepaymentsWithLimit(Context context,
                                                        String accountName,
                                                        User user,
                                                        int booksType,
                                                        @aa String bookId,
                                                        @aa Date startTime,
                                                        @aa Date endTime,
                                                        int limit);

    g_2<List<ChargeDaySummary>> loadChargeDays(Context context,
                                               String accountId,
                                               User user,
                                               String fundId,
                                               @aa String bookId,
                                               @aa Date startTime,
                                               @aa Date endTime);

    /**
     * Same filters as loadChargeDays, with a trailing limit.
     */
    g_2<List<ChargeDaySummary>> loadChargeDaysWithLimit(Context context,
                                                        String accountId,
                                                        User user,
                                                        String fundId,
                                                        @aa String bookId,
                                                        @aa Date startTime,
                                                        @aa Date endTime,
                                                        int limit);

    g_2<double[]> loadSumsBetween(Context context,
                                  String accountId,
                                  Date startTime,
                                  Date endTime);

    g_2<List<SortableRecord>> loadMemberSummaries(Context context,
                                                  User user);

    g_2<List<String>> loadMemoNames(Context context,
                                    User user,
                                    int limit,
                                    int offset,
                                    @aa String keyword);

    g_2<List<String>> loadNames(Context context);

    g_2<double[]> loadSums(Context context,
                           String accountId,
                           @aa String bookId);

    g_2<double[]> loadSumsByCategory(Context context,
                                     String account,
                                     @aa String bookId,
                                     String category);

    g_2<List<ChargeItemData>> loadChargeItemsSorted(Context context,
                                                    String accountId,
                                                    @aa String bookId,
                                                    String category,
                                                    List<android.support.v4.k.l<String, Boolean>> sort);

    g_2<List<ChargeItemData>> loadChargeItemsByName(Context context,
                                                    String name,
                                                    User user,
                                                    String bookId,
                                                    @aa String category,
                                                    @aa Date startTime,
                                                    @aa Date endTime);

    /**
     * Same filters as loadChargeItemsByName, with a trailing limit.
     */
    g_2<List<ChargeItemData>> loadChargeItemsByNameLimited(Context context,
                                                           String name,
                                                           User user,
                                                           String bookId,
                                                           @aa String category,
                                                           @aa Date startTime,
                                                           @aa Date endTime,
                                                           int limit);

    /**
     * loadColorItems, loadPieItemsByDate and loadPieTotals share the Calendar, dateMode, user,
     * bookId and second Calendar parameters. All three give dateMode the same t(a = 0, b = 4)
     * annotation, so change them together. loadPieTotals has no limit.
     */
    g_2<List<ColorItemData>> loadColorItems(Context context,
                                            Calendar calendar,
                                            @android.support.annotation.t(a = 0L, b = 4L) int dateMode,
                                            User user,
                                            int limit,
                                            @aa String bookId,
                                            @aa Calendar calendar2);

    g_2<List<PieItemData>> loadPieItemsByDate(Context context,
                                              Calendar calendar,
                                              @android.support.annotation.t(a = 0L, b = 4L) int dateMode,
                                              User user,
                                              int limit,
                                              @aa String bookId,
                                              @aa Calendar calendar2);

    g_2<double[]> loadPieTotals(Context context,
                                Calendar calendar,
                                @android.support.annotation.t(a = 0L, b = 4L) int dateMode,
                                User user,
                                @aa String bookId,
                                @aa Calendar calendar2);

    g_2<List<ChargeDaySummary>> loadCreditChargeItems(Context context,
                                                      CreditExtra extra,
                                                      String category,
                                                      @aa String bookId);

    g_2<List<ChargeItemData>> loadCreditItems(Context context,
                                              CreditExtra extra,
                                              String category,
                                              @aa String bookId);

    g_2<List<ChargeDaySummary>> loadFundChargeItemsByName(Context context,
                                                          FundAccount account,
                                                          String category,
                                                          @aa String bookId);

    g_2<List<ChargeItemData>> loadFundItems(Context context,
                                            FundAccount account,
                                            String category,
                                            @aa String bookId);

    g_2<List<RepaymentSummary>> loadFundMembers(Context context,
                                                FundAccount account,
                                                @aa String bookId);

    g_2<List<RepaymentSummary>> loadCreditMembers(Context context,
                                                  CreditExtra extra,
                                                  @aa String bookId);

    g_2<Double> sumByBooksType(Context context,
                               User user,
                               BooksType booksType,
                               Date startTime,
                               Date endTime,
                               String bookId);

    g_2<double[]> loadAmountsAlt(Context context,
                                 User user,
                                 @aa String category);

    g_2<double[]> loadAmountsOnDateAlt(Context context,
                                       @z User user,
                                       Date date,
                                       @aa String category);
}
