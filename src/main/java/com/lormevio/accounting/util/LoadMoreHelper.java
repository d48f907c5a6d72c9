package com.lormevio.accounting.util;

/**
 * Paging of long lists: the list asks its owner for the next page when the user reaches the end.
 */
public final class LoadMoreHelper {

    private LoadMoreHelper() {
    }

    public interface OnLoadMoreListener {
        /**
         * Starts loading the next page; false when there is nothing more to load.
         */
        boolean reloadData();
    }
}
