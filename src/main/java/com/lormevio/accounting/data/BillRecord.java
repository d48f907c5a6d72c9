/*
 * Read-only contract that each report row implements, so a pie or bar chart can draw it without
 * knowing where the row came from.
 */
package com.lormevio.accounting.data;

import android.graphics.drawable.Drawable;

/**
 * 报表中的一行（饼图/柱图的一项）
 */
public interface BillRecord {

    String getLabel();

    String getName();

    double getAmount();

    float getPercent();

    Drawable getIcon();

    int getColor();

    float getWeight();
}
