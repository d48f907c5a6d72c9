package com.lormevio.accounting.ui;

import android.content.Context;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.util.AttributeSet;

/**
 * An indeterminate page-loading bar; hide() (from ContentLoadingProgressBar) keeps it visible
 * for a minimum time so it does not flash.
 */
public class ContentLoadingSmoothProgressBar extends ContentLoadingProgressBar {

    public ContentLoadingSmoothProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
