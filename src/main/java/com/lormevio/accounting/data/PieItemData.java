/*
 * Represents one entry of a breakdown as a BillRecord, with a name, a total amount, a percentage,
 * a weight and a label. The icon name, hex color and custom-icon flag together produce its icon.
 * Entries order by amount through compareAmount.
 */
package com.lormevio.accounting.data;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.AppUtils;

public class PieItemData implements BillRecord, Comparable {

    private String name;
    private double amount;//总额
    private float percent;//占比
    /**
     * Neither constructor sets weight, so it stays 0 until setWeight is called.
     */
    private float weight;//权重
    private String label;//分类
    private String iconName;
    private String colorHex;
    private boolean customIcon;

    public PieItemData() {
    }

    public PieItemData(String name, double amount, float percent, String label, String iconName, String colorHex, boolean customIcon) {
        this.name = name;
        this.amount = amount;
        this.percent = percent;
        this.label = label;
        this.iconName = iconName;
        this.colorHex = colorHex;
        this.customIcon = customIcon;
    }

    /**
     * Casts the argument to PieItemData, so comparing with any other type throws
     * ClassCastException.
     */
    @Override
    public int compareTo(@Nullable Object o) {
        return compareAmount((PieItemData) o);
    }

    /**
     * Gaps below one become ±1 so they are not cut to 0. For example, 5.2 against 4.9 differs by
     * 0.3 and returns 1, while 20.0 against 7.5 differs by 12.5 and returns 12. Equal amounts give
     * 0, and a null argument always gives 1.
     */
    public int compareAmount(@Nullable PieItemData o) {
        if (o != null) {
            double compare = this.amount - o.amount;
            if (0 < compare && compare < 1) {
                return 1;
            } else if (compare < 0 && compare > -1) {
                return -1;
            } else {
                return (int) (this.amount - o.amount);
            }
        }
        return 1;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    @Override
    public float getPercent() {
        return percent;
    }

    @Override
    public String getLabel() {
        return label;
    }

    /**
     * Builds a new drawable on each call from iconName, the customIcon flag and the parsed color,
     * using the context returned by JZApp.getAppContext().
     */
    @Override
    public Drawable getIcon() {
        return AppUtils.getIconDrawable(JZApp.getAppContext(), iconName, customIcon, getColor());
    }

    @Override
    public int getColor() {
        // A missing "#" is added before parsing. A null or malformed colorHex falls back to black
        // instead of throwing.
        int color = Color.BLACK;
        try {
            color = Color.parseColor(colorHex.startsWith("#") ? colorHex : "#" + colorHex);
        } catch (Exception e) {
        }
        return color;
    }

    public void setPercent(float percent) {
        this.percent = percent;
    }

    public String getTitle() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public String getColorHex() {
        return colorHex;
    }

    public void setColorHex(String colorHex) {
        this.colorHex = colorHex;
    }

    public boolean isCustomIcon() {
        return customIcon;
    }

    public void setCustomIcon(boolean customIcon) {
        this.customIcon = customIcon;
    }

    @Override
    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }
}
