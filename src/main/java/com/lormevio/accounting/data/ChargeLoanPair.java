/*
 * Bundles one UserCharge and one LoanOwed in public fields so they travel together.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;

public class ChargeLoanPair {
    public UserCharge charge;
    public LoanOwed loan;

    public ChargeLoanPair(UserCharge charge, LoanOwed loan) {
        this.charge = charge;
        this.loan = loan;
    }
}
