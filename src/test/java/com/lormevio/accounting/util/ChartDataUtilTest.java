/*
 * Pins down the chart helpers on fixed 2016 dates: the range type chosen for a date span, the pair
 * of labels for each type, gap filling of per-period summaries, and per-period shares with their
 * start and end dates. Types 0, 1 and 2 act as day, week and month throughout: type 0 fills one
 * day at a time, type 1 labels show week spans, and type 2 fills month by month and gives
 * whole-month items. ChargePeriodSummary takes income, expense and a yyyy-MM-dd day, as the income
 * and expense checks show.
 */
package com.lormevio.accounting.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lormevio.accounting.data.ChargePeriodSummary;
import com.lormevio.accounting.data.ProportionItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ChartDataUtilTest {

    /**
     * Inputs and expected dates both go through d(), so each is that day at local midnight in the
     * default time zone.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    private static Date d(String day) throws Exception {
        return DAY.parse(day);
    }

    @Test
    public void rangeTypeFollowsTheSpan() throws Exception {
        // A 13-day span gives 0 whichever date comes first; the whole of March gives 1; a
        // three-week span across a month end, or across a year end, gives 2.
        assertEquals(0, ChartDataUtil.getRangeType(d("2016-03-01"), d("2016-03-14")));
        assertEquals(0, ChartDataUtil.getRangeType(d("2016-03-14"), d("2016-03-01")));
        assertEquals(1, ChartDataUtil.getRangeType(d("2016-03-01"), d("2016-03-31")));
        assertEquals(2, ChartDataUtil.getRangeType(d("2016-03-20"), d("2016-04-10")));
        assertEquals(2, ChartDataUtil.getRangeType(d("2015-12-20"), d("2016-01-10")));
    }

    @Test
    public void labelsPerRangeType() throws Exception {
        // For type 0, the first label is the two-digit day and the second is the month, with the
        // two-digit year added for January.
        assertArrayEquals(new String[]{"05", "3月"}, ChartDataUtil.getRangeLabels(0, d("2016-03-05"), d("2016-03-05")));
        assertArrayEquals(new String[]{"01", "16年1月"}, ChartDataUtil.getRangeLabels(0, d("2016-01-01"), d("2016-01-01")));
        // Type 1 gives MM/dd~MM/dd and the year, or both years when the week runs over New Year.
        assertArrayEquals(new String[]{"03/05~03/11", "2016年"}, ChartDataUtil.getRangeLabels(1, d("2016-03-05"), d("2016-03-11")));
        assertArrayEquals(new String[]{"12/28~01/03", "2015年~2016年"}, ChartDataUtil.getRangeLabels(1, d("2015-12-28"), d("2016-01-03")));
        // Type 2 gives the month and the year; an unknown type such as 4 gives an array of two
        // nulls.
        assertArrayEquals(new String[]{"3月", "2016年"}, ChartDataUtil.getRangeLabels(2, d("2016-03-05"), d("2016-03-31")));
        assertArrayEquals(new String[2], ChartDataUtil.getRangeLabels(4, d("2016-03-05"), d("2016-03-31")));
    }

    @Test
    public void missingPeriodsAreFilledWithZeros() {
        // Days 1 and 4 go in and four days come out: days 2 and 3 are added with zero income and
        // expense, while day 4 keeps its income of 2.
        List<ChargePeriodSummary> days = ChartDataUtil.fillMissingDates(0, new ArrayList<>(Arrays.asList(
                new ChargePeriodSummary(0, 5, "2016-03-01"), new ChargePeriodSummary(2, 0, "2016-03-04"))));
        assertEquals(4, days.size());
        assertEquals("2016-03-02", days.get(1).date);
        assertEquals(0, days.get(2).expense, 0);
        assertEquals(2, days.get(3).income, 0);

        // With type 2 the step is a month, so February is added between January and March; an
        // empty list stays empty.
        List<ChargePeriodSummary> months = ChartDataUtil.fillMissingDates(2, new ArrayList<>(Arrays.asList(
                new ChargePeriodSummary(0, 5, "2016-01-01"), new ChargePeriodSummary(0, 1, "2016-03-01"))));
        assertEquals(Arrays.asList("2016-01-01", "2016-02-01", "2016-03-01"),
                Arrays.asList(months.get(0).date, months.get(1).date, months.get(2).date));
        assertEquals(0, ChartDataUtil.fillMissingDates(1, new ArrayList<ChargePeriodSummary>()).size());
    }

    @Test
    public void periodSharesAddUpAndEachPeriodHasItsDates() throws Exception {
        List<ChargePeriodSummary> weeks = Arrays.asList(new ChargePeriodSummary(0, 30, "2016-02-29"),
                new ChargePeriodSummary(4, 10, "2016-03-07"), new ChargePeriodSummary(60, 0, "2016-03-28"));
        // Three weekly summaries over March 2016 give three items; their shares must sum to 1
        // within 1e-6, and the first share is expected to be 0.3.
        List<ProportionItem> items = ChartDataUtil.buildProportionData(1, weeks, d("2016-03-01"), d("2016-03-31"));
        float sum = 0;
        for (ProportionItem item : items) {
            sum += item.getPercent();
        }
        assertEquals(1f, sum, 1e-6);
        assertEquals(0.3f, items.get(0).getPercent(), 1e-6);
        // weeks are clipped to the range
        assertEquals(d("2016-03-01"), items.get(0).getStartDate());
        assertEquals(d("2016-03-13"), items.get(1).getEndDate());
        assertEquals(d("2016-03-31"), items.get(2).getEndDate());

        // A month item spans its whole month, 1 to 30 April, even inside a year-long range, while
        // a day item starts and ends on its own day.
        ProportionItem month = ChartDataUtil.buildProportionData(2,
                Arrays.asList(new ChargePeriodSummary(0, 8, "2016-04-01")), d("2016-01-01"), d("2016-12-31")).get(0);
        assertEquals(d("2016-04-01"), month.getStartDate());
        assertEquals(d("2016-04-30"), month.getEndDate());
        ProportionItem day = ChartDataUtil.buildProportionData(0,
                Arrays.asList(new ChargePeriodSummary(0, 8, "2016-04-02")), d("2016-04-01"), d("2016-04-30")).get(0);
        assertEquals(d("2016-04-02"), day.getStartDate());
        assertEquals(d("2016-04-02"), day.getEndDate());
    }
}
