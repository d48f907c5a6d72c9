/*
 * Runs a search screen over charge records: the typed text is trimmed and sent with a two-key sort
 * order to the charge service, and the returned list is wrapped in a SearchSummary that groups it
 * by day and totals income and expense. The result is then shown in a list with a count line and a
 * totals line. The screen switches between a history panel and a result panel through the
 * showingHistory flag, which refreshEmptyState reads to pick the visible container or empty
 * message. Each search that completes is saved to the user's history, which is then reloaded into
 * the history list; tapping a history entry fills the input and searches again. The sort buttons
 * switch or flip the primary key, rerun the search and then restyle the sort header, and app bus
 * events either refresh the view or rerun the current search.
 */
package com.lormevio.accounting.jz;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ChargeListAdapter;
import com.lormevio.accounting.adapter.SearchHistoryAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.event.AccountEvent;
import com.lormevio.accounting.event.UserChangedEvent;
import com.lormevio.accounting.event.RefreshEvent;
import com.lormevio.accounting.data.ChargeDaySummary;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.SearchHistory;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Analytics;
import com.skin.loader.SkinManager;
import com.skin.loader.SkinResources;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Screen state is split between two adapters and the showingHistory flag. Views are looked up from
 * rootView, so rootView must be set before any helper that reads views runs.
 */
public class SearchActivity extends BaseActivity implements View.OnClickListener {

    private View rootView;
    /**
     * Primary sort key as (column, flag). A click on the same sort button flips the flag; a click
     * on the other button switches the column and resets the flag to false.
     */
    private Pair<String, Boolean> primarySort = new Pair<>("cbilldate", false);
    /**
     * The secondary key is always the column not used by primarySort and is reset to false on
     * every sort click, so ties on the primary key are broken by the other column.
     */
    private Pair<String, Boolean> secondarySort = new Pair<>("imoney", false);

    private ChargeListAdapter resultAdapter;
    private SearchHistoryAdapter historyAdapter;

    /**
     * True while the history panel is the active mode. performSearch sets it false; clearing the
     * input or pressing the clear button sets it back. Both refreshEmptyState and the bus handler
     * branch on it.
     */
    private boolean showingHistory = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // Must run first, because it sets rootView and creates both adapters, which unsubscribeAll
        // and loadSearchHistory use.
        applyToolbarSkin();

        // Styles the sort buttons, arrows and indicator from the default primarySort (time column,
        // false flag) before any search runs.
        unsubscribeAll();
        // A null search text means the first refresh after loading shows the history prompt, not a
        // result message.
        loadSearchHistory(null);

        // Listens to every event on the app bus. A RefreshEvent only recomputes which panel is
        // visible. User or account changes rerun the query only when results are on screen, so the
        // result list follows the current user and books.
        addSubscription(JZApp.getEBus().toObservable()
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object evt) {
                        if (evt instanceof RefreshEvent){
                            refreshEmptyState(null, true);
                        } else if (evt instanceof UserChangedEvent){
                            if (!showingHistory){
                                performSearch();
                            }
                        } else if (evt instanceof AccountEvent){
                            if (!showingHistory){
                                performSearch();
                            }
                        }
                    }
                }));
    }

    private void applyToolbarSkin() {

        // Every later view lookup goes through rootView, so it is assigned before anything else.
        rootView = findViewById(R.id.rootView);

        findViewById(R.id.search_btn).setOnClickListener(this);
        ViewFinder.findCachedView(rootView, R.id.back_arrow).setOnClickListener(this);

        ViewFinder.findCachedView(rootView, R.id.order_by_money).setOnClickListener(this);
        ViewFinder.findCachedView(rootView, R.id.order_by_time).setOnClickListener(this);
        ViewFinder.findCachedView(rootView, R.id.search_text_clear).setOnClickListener(this);

        // These two layout views are detached from their parents, since a view can have only one
        // parent. They are then re-added to the history list as its header and footer.
        View listDescView = ViewFinder.findCachedView(rootView, R.id.history_list_desc);
        View clearHistoryButton = ViewFinder.findCachedView(rootView, R.id.clear_history);

        ((ViewGroup)listDescView.getParent()).removeView(listDescView);
        ((ViewGroup)clearHistoryButton.getParent()).removeView(clearHistoryButton);

        // Views placed in a ListView need AbsListView layout params, so both get full width and a
        // fixed 48dp height.
        int itemHeight = AppUtils.dip2px(this, 48.0F);
        listDescView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
        clearHistoryButton.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));

        final ListView historyList = (ListView) ViewFinder.findCachedView(rootView, R.id.history_list);
        // The header and footer are added before setAdapter, which older platform ListView
        // versions require.
        historyList.addHeaderView(listDescView);
        historyList.addFooterView(clearHistoryButton);
        // The footer clears stored history through onClick, separately from the list's item
        // clicks.
        clearHistoryButton.setOnClickListener(this);

        ListView searchResultList = (ListView) ViewFinder.findCachedView(rootView, R.id.list_search_result);

        final EditText searchInput = (EditText) ViewFinder.findCachedView(rootView, R.id.search_input);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Emptying the input by any means returns to the history panel. It does not touch
                // saved history or the result adapter.
                if (s.length() == 0){
                    showingHistory = true;

                    refreshEmptyState(null, true);
                }
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both the search and done keys trigger a search. Returning true consumes the
                // action, so the default handling is skipped.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE){
                    performSearch();
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Asks the keyboard to show a search action key, which the listener above handles.
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        historyAdapter = new SearchHistoryAdapter(this);
        resultAdapter = new ChargeListAdapter(this);

        historyList.setAdapter(historyAdapter);
        searchResultList.setAdapter(resultAdapter);

        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // positions include the header view
                position = position - historyList.getHeaderViewsCount();
                // A tap on the header gives a negative index and is ignored; other rows index
                // straight into the adapter's data. Example: with one header, list position 3 is
                // history entry 2.
                if (position >= 0){
                    Analytics.onEvent(getApplicationContext(), "search_pick_history", "点历史搜索词");

                    SearchHistory history = historyAdapter.getData().get(position);
                    // The cursor is moved to the end of the filled text before the search runs
                    // with it.
                    searchInput.setText(history.getSearchStr());
                    searchInput.setSelection(searchInput.length());
                    performSearch();
                }
            }
        });

        // The callback only logs an analytics event; the adapter decides when it fires.
        resultAdapter.setOnChangeListener(new Runnable() {
            @Override
            public void run() {
                Analytics.onEvent(JZApp.getAppContext(), "search_click_result", "点搜索下的流水记录");
            }
        });
    }

    @Override
    public void onClick(View v) {

        // One handler serves every clickable view wired in applyToolbarSkin, dispatched by view
        // id.
        switch (v.getId()){
            case R.id.back_arrow:
                finish();
                break;

            case R.id.search_btn:
                performSearch();
                break;

            case R.id.search_text_clear:
                Analytics.onEvent(getApplicationContext(), "search_clear_history", "清空历史搜索词");

                ((EditText)ViewFinder.findCachedView(rootView, R.id.search_input)).setText("");
                // Returns to the history panel even when the input was already empty.
                showingHistory = true;
                refreshEmptyState(null, true);
                break;

            case R.id.clear_history:
                clearSearchHistory();
                break;

            case R.id.order_by_time:
                Analytics.onEvent(getApplicationContext(), "search_order_time", "搜索-时间");

                // Coming from the money column, time sorting starts with the flag false; further
                // clicks on time flip it. Example: (cbilldate,false) becomes (cbilldate,true),
                // then (cbilldate,false) again.
                if (!"cbilldate".equals(primarySort.first)){
                    primarySort = new Pair<>("cbilldate", false);
                } else {
                    primarySort = new Pair<>("cbilldate", !primarySort.second);
                }
                secondarySort = new Pair<>("imoney", false);
                // The query runs first with the new order, then the header is restyled. If the
                // input is blank, performSearch returns early, but the new order is still stored
                // and shown.
                performSearch();
                unsubscribeAll();
                break;

            case R.id.order_by_money:
                Analytics.onEvent(getApplicationContext(), "search_order_money", "搜索-金额");

                // Shows the one-time note about money sorting before the order changes.
                applyBackground();

                if (!"imoney".equals(primarySort.first)){
                    primarySort = new Pair<>("imoney", false);
                } else {
                    primarySort = new Pair<>("imoney", !primarySort.second);
                }
                // Ties on money are broken by bill date with the flag false.
                secondarySort = new Pair<>("cbilldate", false);
                performSearch();
                unsubscribeAll();
                break;
        }
    }

    private void applyBackground() {
        // A stored boolean, default true, marks the first money sort. It is set false before the
        // dialog shows, so the note appears once per stored preference, however the dialog is
        // closed.
        boolean firstMoneySort = AppUtils.getSpBoolean(this, "SEARCH_FIRST_MONEY_SORT", true);
        if (firstMoneySort){
            AppUtils.putSpValue(this, "SEARCH_FIRST_MONEY_SORT", false);

            new AlertDialog.Builder(this)
                    .setMessage("以收支类别的具体金额数目排序，不区分正负数")
                    .setPositiveButton("知道了", null)
                    .show();
        }
    }

    /**
     * Shows exactly one of the result container, the history container or the empty text, based on
     * showingHistory and the matching adapter's count. searchStr only shapes the no-results
     * message. With animEnabled false, the matching container is shown even when its adapter is
     * empty.
     */
    private void refreshEmptyState(String searchStr, boolean animEnabled){
        View resultContainer = ViewFinder.findCachedView(rootView, R.id.search_result_container);
        View historyContainer = ViewFinder.findCachedView(rootView, R.id.search_history_container);
        TextView emptyText = (TextView) ViewFinder.findCachedView(rootView, R.id.empty_list);

        if (showingHistory){
            resultContainer.setVisibility(View.GONE);

            // History mode with no saved entries shows the first-search prompt and its picture in
            // place of the list.
            if (animEnabled && historyAdapter.getCount() == 0){
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText("开启第一次神奇的搜索吧");
                historyContainer.setVisibility(View.GONE);

                emptyText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.skin_bg_search_none, 0, 0);
            } else {
                emptyText.setVisibility(View.GONE);
                historyContainer.setVisibility(View.VISIBLE);
            }
        } else {
            historyContainer.setVisibility(View.GONE);

            if (animEnabled && resultAdapter.getCount() == 0){
                emptyText.setVisibility(View.VISIBLE);
                // A null or empty searchStr, as passed by the bus refresh, gets a generic
                // no-results text. Otherwise the query is quoted in the message.
                if (TextUtils.isEmpty(searchStr)){
                    emptyText.setText("什么也没找到，换个关键词看看？");
                } else {
                    emptyText.setText(String.format(Locale.getDefault(), "没有找到与“%s”相关的流水哦，\n换个搜索词再试试吧~", searchStr));
                }
                emptyText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bg_day_charge_none, 0, 0);

                resultContainer.setVisibility(View.GONE);
            } else {
                emptyText.setVisibility(View.GONE);
                resultContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Restyles the sort header from a snapshot of primarySort. The active column gets the third
     * text color and an arrow chosen by the flag (true shows up, false down). The other column
     * gets the second color and the neutral arrow. setShowTotal receives true only when sorting by
     * date.
     */
    private void unsubscribeAll() {
        Pair<String, Boolean> primarySort = this.primarySort;

        TextView orderByTimeText = (TextView) ViewFinder.findCachedView(rootView, R.id.order_by_time);
        TextView orderByMoneyText = (TextView) ViewFinder.findCachedView(rootView, R.id.order_by_money);

        View orderIndicator = ViewFinder.findCachedView(rootView, R.id.order_indicator);
        final SkinResources skinResources = SkinManager.getInstance().getResources();

        ImageView orderByTimeArrow = (ImageView) ViewFinder.findCachedView(rootView, R.id.order_by_time_arrow);
        ImageView orderByMoneyArrow = (ImageView) ViewFinder.findCachedView(rootView, R.id.order_by_money_arrow);

        boolean dateSort = "cbilldate".equals(primarySort.first);
        boolean desc = primarySort.second;

        Drawable upArrow = skinResources.getDrawable("skin_sort_type_up");
        Drawable downArrow = skinResources.getDrawable("skin_sort_type_down");
        Drawable noneArrow = skinResources.getDrawable("skin_sort_type_none");

        // fall back to the bundled drawables when the skin has none
        if (upArrow == null) upArrow = ContextCompat.getDrawable(this, R.drawable.skin_sort_type_up);
        if (downArrow == null) downArrow = ContextCompat.getDrawable(this, R.drawable.skin_sort_type_down);
        if (noneArrow == null) noneArrow = ContextCompat.getDrawable(this, R.drawable.skin_sort_type_none);

        if (dateSort){
            orderByTimeText.setTextColor(skinResources.getColor("skin_color_text_third"));
            orderByMoneyText.setTextColor(skinResources.getColor("skin_color_text_second"));

            orderByTimeArrow.setImageDrawable(desc ? upArrow : downArrow);
            orderByMoneyArrow.setImageDrawable(noneArrow);
        } else {
            orderByTimeText.setTextColor(skinResources.getColor("skin_color_text_second"));
            orderByMoneyText.setTextColor(skinResources.getColor("skin_color_text_third"));

            orderByMoneyArrow.setImageDrawable(desc ? upArrow : downArrow);
            orderByTimeArrow.setImageDrawable(noneArrow);
        }

        resultAdapter.setShowTotal(dateSort);

        // Posted so that the indicator is laid out and getWidth is known before animating. It
        // slides to 0 for the time column, or one indicator width to the right for the money
        // column.
        orderIndicator.post(new Runnable() {
            @Override
            public void run() {
                orderIndicator.animate().translationX(dateSort ? 0 : orderIndicator.getWidth()).start();
            }
        });
    }

    /**
     * Reads and trims the input. Blank text returns before any state changes, so whitespace alone
     * neither hides the history nor saves an entry.
     */
    private void performSearch() {

        final EditText et = (EditText) ViewFinder.findCachedView(rootView, R.id.search_input);
        final String searchStr = et.getText().toString().trim();

        if (searchStr.length() == 0){
            return;
        }

        AppUtils.hideSoftInput(this, et);
        // Result mode is set before the query finishes, so bus events arriving in the meantime
        // already rerun the search.
        showingHistory = false;

        User u = JZApp.getCurrentUser();
        // The query is scoped to the current user and the books that user has selected.
        String booksId = u.getUserExtra().getCurBooksType().getBooksId();
        List<Pair<String, Boolean>> orders = new ArrayList<>();
        // Order matters: the primary key is listed first and the secondary key second.
        orders.add(primarySort);
        orders.add(secondarySort);

        addSubscription(DataManager.getInstance().getChargeService().searchCharges(this, u.getUserId(), booksId, searchStr, orders)
                .map(new Func1<List<ChargeItemData>, SearchSummary>() {
                    @Override
                    public SearchSummary call(List<ChargeItemData> chargeItemDatas) {
                        return new SearchSummary(chargeItemDatas);
                    }
                })
                .compose(JZApp.workerThreadChange())
                .subscribe(new Subscriber<SearchSummary>() {
                    @Override
                    public void onCompleted() {
                        // History is saved only when the query completes without error, so a
                        // failed search is not recorded.
                        saveSearchHistory(searchStr);
                    }

                    @Override
                    public void onError(Throwable e) {
                        helper.d("search failed!", e);
                    }

                    @Override
                    public void onNext(SearchSummary summary) {
                        showSearchResult(summary);
                    }

                    private void showSearchResult(SearchSummary summary) {
                        // A null or empty list clears the adapter instead of calling updateData.
                        int resultCount = summary.items == null ? 0 : summary.items.size();

                        if (resultCount == 0){
                            resultAdapter.clear();
                        } else {
                            resultAdapter.updateData(summary.items, summary.daySummaries, false);
                        }

                        showResultTotals(summary, resultCount);
                        // Visibility is recomputed after the adapter has its new data, so the
                        // count check in refreshEmptyState sees the results.
                        refreshEmptyState(searchStr, true);
                    }
                }));
    }

    /**
     * Builds the count line and either one or two totals lines. If either total is zero, only one
     * line shows: income when income is non-zero, otherwise expense. So with no matches the line
     * reads as zero expense. Example: income 0 and expense 35 show one expense line; income 10 and
     * expense 35 show both.
     */
    private void showResultTotals(SearchSummary summary, int resultCount) {

        TextView resultText = (TextView) ViewFinder.findCachedView(rootView, R.id.search_result_count_text);
        TextView inText = (TextView) ViewFinder.findCachedView(rootView, R.id.search_result_total_in);
        TextView outText = (TextView) ViewFinder.findCachedView(rootView, R.id.search_result_total_out);
        TextView justOneText = (TextView) ViewFinder.findCachedView(rootView, R.id.search_result_total_one);

        resultText.setText(String.format(Locale.getDefault(), "搜索到%d条相关流水", resultCount));

        if (summary.totalIncome == 0 || summary.totalExpense == 0){
            inText.setVisibility(View.GONE);
            outText.setVisibility(View.GONE);
            justOneText.setVisibility(View.VISIBLE);

            if (summary.totalIncome != 0){
                justOneText.setText("总收入：+" + AppUtils.formatMoney(summary.totalIncome, false, false) + "元");
            } else {
                justOneText.setText("总支出：-" + AppUtils.formatMoney(summary.totalExpense, false, false) + "元");
            }
        } else {
            inText.setVisibility(View.VISIBLE);
            outText.setVisibility(View.VISIBLE);
            justOneText.setVisibility(View.GONE);

            inText.setText("总收入：+" + AppUtils.formatMoney(summary.totalIncome, false, false) + "元");
            outText.setText("总支出：-" + AppUtils.formatMoney(summary.totalExpense, false, false) + "元");
        }
    }

    /**
     * Fetches up to 1000 history entries for the current user and replaces the history adapter's
     * contents. searchStr is passed through to refreshEmptyState, so a reload after a save keeps
     * the query in any no-results message.
     */
    private void loadSearchHistory(final String searchStr) {
        final User u = JZApp.getCurrentUser();

        addSubscription(DataManager.getInstance().getSearchHistoryService().getSearchHistories(this, u.getUserId(), 1000)
                .compose(JZApp.workerThreadChange())
                .subscribe(new Subscriber<List<SearchHistory>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        helper.d("load search history failed!", e);
                    }

                    @Override
                    public void onNext(List<SearchHistory> searchHistories) {
                        loadHistory(searchHistories);
                    }

                    private void loadHistory(List<SearchHistory> searchHistories) {

                        if (searchHistories == null || searchHistories.size() == 0){
                            historyAdapter.clear();
                        } else {
                            historyAdapter.setData(searchHistories, false);
                        }

                        refreshEmptyState(searchStr, true);
                    }
                }));
    }

    /**
     * Stores the query with the current time and user. On success it reloads the whole history
     * list so the new entry appears.
     */
    private void saveSearchHistory(final String searchStr) {

        SearchHistory history = new SearchHistory();
        history.setDate(System.currentTimeMillis());
        history.setUser(JZApp.getCurrentUser());
        history.setSearchStr(searchStr);

        addSubscription(DataManager.getInstance().getSearchHistoryService().addSearchHistory(this, history)
                .compose(JZApp.workerThreadChange())
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        helper.d("save history failed!", e);
                    }

                    @Override
                    public void onNext(Integer integer) {
                        onSaved(integer);
                    }

                    private void onSaved(Integer integer) {
                        loadSearchHistory(searchStr);
                    }
                }));
    }

    /**
     * Deletes all history for the current user. On success the adapter is emptied locally and the
     * view refreshed, without reloading from the service.
     */
    private void clearSearchHistory() {

        User u = JZApp.getCurrentUser();
        addSubscription(DataManager.getInstance().getSearchHistoryService().clearSearchHistory(this, u.getUserId())
                .compose(JZApp.workerThreadChange())
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        helper.d("save history failed!", e);
                    }

                    @Override
                    public void onNext(Integer integer) {
                        onCleared(integer);
                    }

                    private void onCleared(Integer integer) {
                        historyAdapter.clear();
                        refreshEmptyState(null, true);
                    }
                }));
    }


    /**
     * Result of one search: the matched items, their per-day groups, and the income and expense
     * totals.
     */
    static class SearchSummary{

        List<ChargeDaySummary> daySummaries;
        List<ChargeItemData> items;

        /**
         * Both totals add positive money values; expense is not negated here, unlike in the
         * per-day totals.
         */
        double totalIncome = 0;
        double totalExpense = 0;

        /**
         * Walks the items once, keeping the current day group in top and closing it when the
         * formatted day changes. Groups therefore follow runs of the same day in list order, and a
         * day split by other days under a money sort yields several groups. Example: A (day 1,
         * income 10), B (day 1, expense 4), C (day 2, expense 3) give day 1 total 6 count 2, day 2
         * total -3 count 1, income 10 and expense 7.
         */
        SearchSummary(List<ChargeItemData> data){
            items = data;
            daySummaries = new ArrayList<>();

            String date = null, aim;
            // Days are compared as yyyy-MM-dd strings, so items on the same calendar day match
            // regardless of time of day.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            ChargeDaySummary top = null;
            double money;
            for (ChargeItemData cid : items) {
                aim = sdf.format(cid.getDate());
                // type 0 is income, everything else counts as expense
                if (cid.getType() == 0) {
                    money = cid.getMoney();
                    this.totalIncome += cid.getMoney();
                } else {
                    money = -cid.getMoney();
                    this.totalExpense += cid.getMoney();
                }

                // On the first item date is null, so the check fails and the first group starts.
                // This means top is never null inside this branch.
                if (aim.equals(date)) {
                    top.setCount(top.getCount() + 1);
                    top.setTotal(top.getTotal() + money);
                } else {
                    if (top != null) {
                        daySummaries.add(top);
                    }
                    top = new ChargeDaySummary(aim, money, 1);
                    date = aim;
                }
            }

            // The last open group is added after the loop; an empty list leaves daySummaries
            // empty.
            if (top != null){
                daySummaries.add(top);
            }
        }

        /**
         * Takes prepared lists as given; both totals stay zero.
         */
        SearchSummary(List<ChargeDaySummary> daySummaries, List<ChargeItemData> items){
            this.daySummaries = daySummaries;
            this.items = items;
        }
    }
}
