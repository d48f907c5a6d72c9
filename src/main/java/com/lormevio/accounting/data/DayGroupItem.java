/*
 * Flattens a list of charges into one display list in which a header item carrying a
 * ChargeDaySummary comes before the charges of each day. viewType tells headers and charges apart,
 * and each item has exactly one of chargeItem and dayHeader set to non-null.
 */
package com.lormevio.accounting.data;

import android.support.annotation.IntDef;

import com.lormevio.accounting.util.AppUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 分组展示流水数据
 */
public class DayGroupItem {

    @IntDef({TYPE_HEADER, TYPE_INCOME, TYPE_EXPENSE})
    @Retention(RetentionPolicy.SOURCE)
    @interface ItemType {
    }

    @ItemType
    public final int viewType;
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_INCOME = 1;
    public static final int TYPE_EXPENSE = 2;

    public final ChargeItemData chargeItem;
    public final ChargeDaySummary dayHeader;

    /**
     * Charge type 0 becomes TYPE_INCOME, and any other type becomes TYPE_EXPENSE.
     */
    public DayGroupItem(ChargeItemData chargeItem) {
        viewType = chargeItem.getType() == 0 ? TYPE_INCOME : TYPE_EXPENSE;
        this.chargeItem = chargeItem;
        dayHeader = null;
    }

    public DayGroupItem(ChargeDaySummary dayHeader) {
        viewType = TYPE_HEADER;
        this.chargeItem = null;
        this.dayHeader = dayHeader;
    }

    /**
     * Items of one day must be adjacent in the input; a day that reappears after another day gets
     * a second header. Each header is appended when the first charge of its day is met, but it is
     * filled only when the next day starts or the loop ends. It then receives the charge count,
     * the net total and the formatted date of its first charge. For example, an income of 100 and
     * an expense of 30 on one day give count 2 and total 70. A null or empty list returns an empty
     * list.
     */
    public static List<DayGroupItem> groupByDay(List<ChargeItemData> items) {
        ArrayList<DayGroupItem> result = new ArrayList<>();
        if (items != null && items.size() != 0) {
            Calendar calendar = Calendar.getInstance();
            ChargeDaySummary summary = null;
            long lastData = -1;
            int count = 0;
            double total = 0;
            String header = null;
            for (ChargeItemData i : items) {
                calendar.setTime(i.getDate());
                AppUtils.clearTime(calendar);
                long curData = calendar.getTimeInMillis();
                if (curData != lastData) {
                    if (summary != null) {
                        summary.setCount(count);
                        summary.setTotal(total);
                        summary.setDate(header);
                    }
                    summary = new ChargeDaySummary();
                    result.add(new DayGroupItem(summary));

                    header = AppUtils.formatDate(i.getDate());
                    lastData = curData;
                    count = 0;
                    total = 0;
                }

                result.add(new DayGroupItem(i));
                total += (i.getType() == 0 ? i.getMoney() : -i.getMoney());
                count++;
            }
            if (summary != null) {
                summary.setCount(count);
                summary.setTotal(total);
                summary.setDate(header);
            }
        }
        return result;
    }
}
