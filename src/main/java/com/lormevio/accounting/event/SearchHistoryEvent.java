/*
 * Immutable event carrying a search history entry and a change type; note that the constructor
 * takes the type first.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.SearchHistory;

/**
 * 搜索记录的变化 type: 2删除
 */
public class SearchHistoryEvent {
    public final int type;
    public final SearchHistory history;

    public SearchHistoryEvent(int type, SearchHistory history) {
        this.type = type;
        this.history = history;
    }
}
