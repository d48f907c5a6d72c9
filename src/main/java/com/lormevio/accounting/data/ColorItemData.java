/*
 * Represents one colored entry of a breakdown as a BillRecord, with a name, a label, a total
 * amount, a percentage, a weight and a hex color. The color string drives getColor() and also the
 * LetterDrawable icon built from the label, and instances order by amount.
 */
package com.lormevio.accounting.data;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

import com.lormevio.accounting.ui.LetterDrawable;

public class ColorItemData implements BillRecord, Comparable {

    private String name;
    private String label;//分类
    private double amount;//总额
    private String colorHex;
    private float percent;//占比
    /**
     * Neither constructor sets weight, so it stays 0 until setWeight is called.
     */
    private float weight;//权重

    public ColorItemData() {
    }

    public ColorItemData(String name, double amount, float percent, String label, String colorHex) {
        this.name = name;
        this.amount = amount;
        this.percent = percent;
        this.label = label;
        this.colorHex = colorHex;
    }

    /**
     * Casts its argument, so comparing with anything other than a ColorItemData throws
     * ClassCastException.
     */
    @Override
    public int compareTo(@Nullable Object o) {
        return compareAmount((ColorItemData) o);
    }

    /**
     * Turns any gap smaller than one into ±1, because casting it to int would give 0. For example,
     * 3.4 against 3.0 differs by 0.4 and returns 1, while 10.5 against 2.0 differs by 8.5 and
     * returns 8. Equal amounts return 0, and a null argument always returns 1.
     */
    public int compareAmount(@Nullable ColorItemData o) {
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
    public String getLabel() {
        return label;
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

    public void setPercent(float percent) {
        this.percent = percent;
    }

    @Override
    public Drawable getIcon() {
        return new LetterDrawable(label, getColor());
    }

    @Override
    public int getColor() {
        // A missing "#" is added first, so "FF0000" and "#FF0000" parse the same way. A null or
        // unparsable string is caught and leaves the color black.
        int color = Color.BLACK;
        try {
            color = Color.parseColor(colorHex.startsWith("#") ? colorHex : "#" + colorHex);
        } catch (Exception e) {
        }
        return color;
    }

    public String getTitle() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getColorHex() {
        return colorHex;
    }

    public void setColorHex(String colorHex) {
        this.colorHex = colorHex;
    }

    @Override
    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }
}
