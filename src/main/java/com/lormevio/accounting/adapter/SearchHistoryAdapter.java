/*
 * Lists saved search terms, each with a delete icon. Deleting a term removes it from the shown
 * list at once and posts a SearchHistoryEvent carrying it. It then deletes the term from storage
 * through the search history service as an Observable, where a failure is only logged.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.SearchHistory;
import com.lormevio.accounting.event.SearchHistoryEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.Logger;

import rx.Subscriber;

public class SearchHistoryAdapter extends BaseListAdapter<SearchHistory> {

    public SearchHistoryAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = getInflater().inflate(R.layout.list_search_history, parent, false);
        TextView historyText = (TextView) ViewFinder.findCachedView(convertView, R.id.history_text);
        ImageView deleteView = (ImageView) ViewFinder.findCachedView(convertView, R.id.history_delete);
        final SearchHistory history = getData().get(position);
        historyText.setText(history.getSearchStr());
        // The listener is set again on every getView, so a recycled row deletes the term it now
        // shows rather than an earlier one.
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.onEvent(getContext(), "search_delete_history", "删除历史搜索词");
                deleteHistory(history);
            }
        });
        return convertView;
    }

    private void deleteHistory(final SearchHistory history) {
        // The list changes before the storage delete finishes. If that delete fails, the term
        // stays gone from the list and only a log line records it.
        getData().remove(history);
        notifyDataSetChanged();
        JZApp.getEBus().post(new SearchHistoryEvent(2, history));
        // The Observable's value and completion are ignored; only errors are acted on, by logging
        // them.
        DataManager.getInstance().getSearchHistoryService().deleteSearchHistory(getContext(), history)
                .compose(JZApp.workerThreadChange())
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        new Logger().d("deleteHistory failed! ->" + history, e);
                    }

                    @Override
                    public void onNext(Integer integer) {

                    }
                });
    }
}
