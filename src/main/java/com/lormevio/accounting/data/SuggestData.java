/*
 * Is the shared contract for suggestion entries; the date is the only accessor common to them.
 */
package com.lormevio.accounting.data;

import java.util.Date;

public interface SuggestData {
    Date getDate();
}
