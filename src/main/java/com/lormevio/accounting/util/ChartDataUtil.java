/*
 * Turns per-period income and expense summaries, keyed by yyyy-MM-dd strings, into chart input.
 * fillMissingDates pads a sorted series with zero entries so each day, week or month step is
 * present; buildCurveData then makes labelled curve points and buildProportionData makes ratio
 * items with start and end dates. getRangeType picks a range code from the span of the query
 * dates: 0 is daily, 1 weekly and 2 monthly. That same code selects the branches in both builders
 * and in getRangeLabels.
 */
package com.lormevio.accounting.util;

import com.lormevio.accounting.data.ChargePeriodSummary;
import com.lormevio.accounting.data.ProportionItem;
import com.lormevio.accounting.ui.FormCurveView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 图表数据的工具类
 */

public class ChartDataUtil {

    /**
     * Shared by the three private label formatters, which each set its time before reading, so
     * nothing carries over between calls; the public methods keep local calendars, so formatting
     * labels mid-loop never moves their cursor.
     */
    private static Calendar calendar = Calendar.getInstance();

    /**
     * 填充缺失的日期数据
     *
     * @param days 统计周期，0为天，1为周，其它为月
     * @param src  数据列表
     * @return 填充后的数据
     */
    public static List<ChargePeriodSummary> fillMissingDates(int days,
                                                             List<ChargePeriodSummary> src) {
        // An empty list comes back as the same object, with nothing parsed.
        if (src.size() == 0) {
            return src;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        try {
            // The first entry fixes the start of the expected sequence. A later entry is matched
            // only if src is sorted ascending and its date lands on a step from this one. This
            // parse is the only source of the ParseException caught below.
            Date firstDate = sdf.parse(src.get(0).date);
            Calendar calendar = Calendar.getInstance();
            // The stop limit is the current time plus one day, so stepping halts once the cursor
            // reaches tomorrow; this local calendar hides the static field.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            long lastTimestamp = calendar.getTimeInMillis();

            calendar.setTime(firstDate);
            List<ChargePeriodSummary> list = new ArrayList<>(src.size());
            String expectedDate = sdf.format(calendar.getTime());

            // Each source entry is compared with expectedDate, and each unmatched step before it
            // becomes a zero-valued entry. Example with days == 1: entries on the 1st and 15th of
            // a month give the 1st, a zero entry for the 8th, then the 15th.
            for (int j = 0, len = src.size(); j < len; j++) {
                ChargePeriodSummary summary = src.get(j);
                while (!summary.date.equals(expectedDate)) {
                    list.add(new ChargePeriodSummary(0, 0, expectedDate));
                    if (days == 0) {
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                    } else if (days == 1) {
                        calendar.add(Calendar.DAY_OF_MONTH, 7);
                    } else {
                        calendar.add(Calendar.MONTH, 1);
                    }
                    // Once the cursor reaches the limit, padding stops, but the current summary is
                    // still appended after this loop.
                    if (calendar.getTimeInMillis() >= lastTimestamp) {
                        break;
                    }
                    expectedDate = sdf.format(calendar.getTime());
                }

                list.add(summary);
                if (days == 0) {
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                } else if (days == 1) {
                    calendar.add(Calendar.DAY_OF_MONTH, 7);
                } else {
                    calendar.add(Calendar.MONTH, 1);
                }
                // Reaching the limit here ends the whole pass, so any source entries after this
                // one are left out of the result.
                if (calendar.getTimeInMillis() >= lastTimestamp) {
                    break;
                }
                expectedDate = sdf.format(calendar.getTime());
            }

            src = list;
        } catch (ParseException e) {
            throw new RuntimeException("ParseException first date failed!");
        }
        return src;
    }

    /**
     * 生成曲线图的数据
     *
     * @param rangeType 图表范围
     * @param summaries 数据列表
     * @param startDate 开始时间
     * @param endDate   结束时间
     * @return 生成后的数据
     */
    public static List<FormCurveView.CurvePoint> buildCurveData(int rangeType,
                                                                List<ChargePeriodSummary> summaries,
                                                                Date startDate, Date endDate) {

        // Only range types 0 to 2 produce points; other types are skipped, so the list can be
        // shorter than summaries.
        List<FormCurveView.CurvePoint> points = new ArrayList<>(summaries.size());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        Calendar calendar = Calendar.getInstance();

        try {

            for (int j = 0, len = summaries.size(); j < len; j++) {
                ChargePeriodSummary summary = summaries.get(j);
                Date startDate1;
                Date endDate1;
                // A parse failure is wrapped in a RuntimeException by the catch below and ends the
                // whole build.
                calendar.setTime(sdf.parse(summary.date));

                // Weekly: the week runs from the summary date to six days later, with each end
                // clamped to the query range. Example: a week starting two days before startDate
                // is shown from startDate.
                if (rangeType == 1) {
                    if ((startDate.getTime() > calendar.getTimeInMillis())) {
                        startDate1 = startDate;
                    } else {
                        startDate1 = calendar.getTime();
                    }
                    calendar.add(Calendar.DAY_OF_MONTH, 6);
                    if (endDate.getTime() < calendar.getTimeInMillis()) {
                        endDate1 = endDate;
                    } else {
                        endDate1 = calendar.getTime();
                    }
                } else if (rangeType == 2) {
                    // roll changes only the day of month, never the month or year; the monthly
                    // label is built from startDate1 alone, so endDate1 does not reach the output.
                    startDate1 = calendar.getTime();
                    calendar.roll(Calendar.DAY_OF_MONTH, 31);
                    endDate1 = calendar.getTime();

                } else if (rangeType == 0) {
                    startDate1 = calendar.getTime();
                    endDate1 = calendar.getTime();
                } else {
                    continue;
                }

                // Element 0 is the main label and element 1 the secondary year or month text.
                String[] dates = ChartDataUtil.getRangeLabels(rangeType, startDate1, endDate1);
                points.add(new FormCurveView.CurvePoint(dates[0], dates[1], summary.income,
                        summary.expense));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return points;
    }

    /**
     * 生成图表数据
     *
     * @param rangeType 图表范围
     * @param summaries 数据列表
     * @param startDate 开始时间
     * @param endDate   结束时间
     * @return 图表数据
     */
    public static List<ProportionItem> buildProportionData(int rangeType,
                                                           List<ChargePeriodSummary> summaries,
                                                           Date startDate,
                                                           Date endDate) {
        // The first pass builds one item per summary and sums the amounts; the second pass needs
        // that total for every ratio, so the two passes cannot be merged.
        List<ProportionItem> items = new ArrayList<>(summaries.size());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        double totalAmount = 0;
        Calendar calendar = Calendar.getInstance();

        try {

            for (ChargePeriodSummary item : summaries) {
                // Each period is weighted by the larger of its income and expense.
                double amount = Math.max(item.income, item.expense);
                Date date = sdf.parse(item.date);
                items.add(new ProportionItem(rangeType, amount, date));
                totalAmount += amount;
            }

            for (int j = 0, len = summaries.size(); j < len; j++) {
                ProportionItem item = items.get(j);
                // The ratio is the item's share of the total; when every amount is zero this is
                // 0/0, and the ratio becomes NaN.
                item.setRatio((float) (item.getMoney() / totalAmount));
                calendar.setTime(item.getDate());
                // Every range type starts at the item's own date, and only the weekly branch
                // changes it. Range types other than 0, 1 and 2 get no end date here.
                item.setStartDate(calendar.getTime());
                if (rangeType == 1) {
                    // Same clamping as buildCurveData: the start is no earlier than startDate, and
                    // the end is six days on but no later than endDate.
                    item.setStartDate(calendar.getTimeInMillis() < startDate.getTime() ?
                            startDate : calendar.getTime());
                    calendar.add(Calendar.DAY_OF_MONTH, 6);
                    item.setEndDate(calendar.getTimeInMillis() > endDate.getTime() ?
                            endDate : calendar.getTime());
                } else if (rangeType == 2) {
                    // The month end is one month ahead minus one day; starting from the 1st of a
                    // 30-day month, this gives the 30th.
                    calendar.add(Calendar.MONTH, 1);
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                    item.setEndDate(calendar.getTime());
                } else if (rangeType == 0) {
                    item.setEndDate(calendar.getTime());
                }

            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return items;
    }


    /**
     * 根据开始与结束时间的间隔，确定图表范围
     *
     * @param startDate 开始时间
     * @param endDate   结束时间
     * @return 图表范围
     */
    public static int getRangeType(Date startDate, Date endDate) {
        // Spans of up to 13 days in either direction, as counted by Utility.daysBetween, use daily
        // points. Longer spans use weekly points when they stay in one calendar month and monthly
        // points when they cross a month or year. Example: 20 days within one month gives 1; 20
        // days running into the next month gives 2.
        if (Math.abs(Utility.daysBetween(startDate, endDate)) <= 13) {
            return 0;
        }

        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(startDate);
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(endDate);
        if (startCalendar.get(Calendar.YEAR) != endCalendar.get(Calendar.YEAR) ||
                startCalendar.get(Calendar.MONTH) != endCalendar.get(Calendar.MONTH)) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * 获得图表范围对应文字
     *
     * @param rangeType 图表范围
     * @param startDate 开始时间
     * @param endDate   结束时间
     * @return 图表范围文字
     */
    public static String[] getRangeLabels(int rangeType, Date startDate, Date endDate) {
        String[] labels;
        switch (rangeType) {
            case 0:
                labels = formatDayLabels(startDate);
                break;
            case 1:
                labels = formatRangeLabels(startDate, endDate);
                break;
            case 2:
                labels = formatMonthLabels(startDate);
                break;
            // Unknown range types yield an array holding two null labels.
            default:
                labels = new String[2];
        }
        return labels;
    }

    /**
     * Returns the two-digit day and the month text. On January 1st the month text gets a two-digit
     * year prefix; for example, a year ending in 05 gives 05年1月.
     */
    private static String[] formatDayLabels(Date date) {
        String[] labels = new String[2];
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        labels[0] = String.format(Locale.getDefault(), "%02d", day);
        if (day == 1 && month == 1) {
            labels[1] = String.format(Locale.getDefault(), "%02d年%d月", year % 100, month);
        } else if (day == 1) {
            labels[1] = String.format(Locale.getDefault(), "%d月", month);
        } else {
            labels[1] = String.format(Locale.getDefault(), "%d月", month);
        }
        return labels;
    }

    /**
     * The main label is MM/dd~MM/dd for the two ends. The second label shows one year, or both
     * years when the range crosses a year boundary.
     */
    private static String[] formatRangeLabels(Date start, Date end) {
        String[] labels = new String[2];
        calendar.setTime(start);
        int year1 = calendar.get(Calendar.YEAR);
        int month1 = calendar.get(Calendar.MONTH) + 1;
        int day1 = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.setTime(end);
        int year2 = calendar.get(Calendar.YEAR);
        int month2 = calendar.get(Calendar.MONTH) + 1;
        int day2 = calendar.get(Calendar.DAY_OF_MONTH);
        labels[0] = String.format(Locale.getDefault(), "%02d/%02d~%02d/%02d", month1, day1, month2, day2);
        if (year1 != year2) {
            labels[1] = String.format(Locale.getDefault(), "%d年~%d年", year1, year2);
        } else {
            labels[1] = year1 + "年";
        }
        return labels;
    }

    /**
     * Calendar months are zero-based, hence the +1 before appending 月; the full year is followed
     * by 年.
     */
    private static String[] formatMonthLabels(Date date) {
        String[] labels = new String[2];
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        labels[0] = calendar.get(Calendar.MONTH) + 1 + "月";
        labels[1] = year + "年";
        return labels;
    }
}
