/*
 * Pairs one budget with the amount spent during that budget's period, ready for display.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.db.Budget;

/**
 * 预算与该预算期间内已花的钱
 */
public class BudgetOutData {
    public Budget budget;
    public double spent;

    public BudgetOutData(Budget budget, Double spent) {
        this.budget = budget;
        // A null spent becomes 0, so unboxing here cannot throw and readers always get a number.
        this.spent = spent == null ? 0 : spent;
    }
}
