/*
 * Exercises the search screen with records saved through FormsFragmentTest.saveCharge. It checks
 * the result count and income and expense totals, and how search terms are stored in history: one
 * row per search, but each term kept once with the newest first. It also checks clearing the
 * history and the empty-result and blank-input cases. histories reads the stored history through
 * DataManager and blocks for the first emission, and searched uses the highest history row id to
 * tell that a search has finished.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.FormsFragmentTest.bills;
import static com.lormevio.accounting.jz.FormsFragmentTest.saveCharge;
import static com.lormevio.accounting.jz.FormsFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.SearchHistory;
import com.lormevio.accounting.service.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private static List<SearchHistory> histories() {
        // The limit of 1000 is large enough to return every history row this test can create.
        return DataManager.getInstance().getSearchHistoryService()
                .getSearchHistories(AppHost.app(), JZApp.getCurrentUser().getUserId(), 1000).toBlocking().first();
    }

    private static List<String> terms(List<SearchHistory> histories) {
        List<String> terms = new ArrayList<>();
        for (SearchHistory history : histories) {
            terms.add(history.getSearchStr());
        }
        return terms;
    }

    /** Taps what starts a search and waits until the search has saved its term (a new row id). */
    private static void searched(Runnable tap) throws Exception {
        final long before = lastId();
        tap.run();
        waitFor(() -> lastId() > before);
    }

    /**
     * ifnull turns the max of an empty table into 0, so the first search is still seen as a rise
     * in the id.
     */
    private static long lastId() throws Exception {
        return DBHelper.getInstance(AppHost.app()).getSearchHistoryDao().queryRawValue("select ifnull(max(id), 0) from bk_search_history");
    }

    @Test
    public void keywordFindsMatchingRecordsWithTotalsAndIsKeptInHistoryUntilCleared() throws Exception {
        JZApp.getCurrentUser();
        // Three records are saved. Two notes contain the keyword: an expense of 25 from bills(1)
        // and an income of 10 from bills(0). The 99 record has a note without the keyword and must
        // not be counted.
        saveCharge(bills(1).get(0).getBillType(), 25, new Date(), "午饭");
        saveCharge(bills(0).get(0).getBillType(), 10, new Date(), "午饭报销");
        saveCharge(bills(1).get(1).getBillType(), 99, new Date(), "打车");

        final SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.search_input)).setText("午饭");
        search.findViewById(R.id.search_btn).performClick();
        final TextView count = search.findViewById(R.id.search_result_count_text);
        // Waiting on both conditions makes sure the results are drawn and the term is saved before
        // anything is asserted.
        waitFor(() -> count.getText().length() > 0 && histories().size() == 1);

        // The two keyword records give 2 hits, 10.00 income and 25.00 expense. The 99 record is
        // left out of both totals.
        assertEquals("搜索到2条相关流水", count.getText().toString());
        assertEquals("总收入：+10.00元", ((TextView) search.findViewById(R.id.search_result_total_in)).getText().toString());
        assertEquals("总支出：-25.00元", ((TextView) search.findViewById(R.id.search_result_total_out)).getText().toString());
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_result_container).getVisibility());
        assertEquals("午饭", histories().get(0).getSearchStr());

        // a term searched again, re-sorts included, is kept once, the newest first
        final EditText input = search.findViewById(R.id.search_input);
        searched(() -> {
            input.setText("餐饮");
            search.findViewById(R.id.search_btn).performClick();
        });
        // Each tap on a sort button runs the search again and writes a new history row, so
        // searched can wait on it. Two taps on the money sort re-sort by the same key.
        searched(() -> search.findViewById(R.id.order_by_money).performClick());
        searched(() -> search.findViewById(R.id.order_by_money).performClick());
        searched(() -> search.findViewById(R.id.order_by_time).performClick());
        searched(() -> {
            input.setText("火星");
            search.findViewById(R.id.search_btn).performClick();
        });
        // Five searches covered only three distinct terms, yet three terms remain, ordered by when
        // each was last searched.
        assertEquals(Arrays.asList("火星", "餐饮", "午饭"), terms(histories()));

        // back to the history list: the terms are shown, and "clear" empties it in the database
        input.setText("");
        final ListView history = search.findViewById(R.id.history_list);
        final List<SearchHistory> shown = new ArrayList<>();
        waitFor(() -> {
            shown.clear();
            // Header and footer views are skipped, so only the SearchHistory items from the
            // adapter are collected. The list is rebuilt on each poll until three items are bound.
            for (int i = history.getHeaderViewsCount(); i < history.getAdapter().getCount() - history.getFooterViewsCount(); i++) {
                shown.add((SearchHistory) history.getItemAtPosition(i));
            }
            return shown.size() == 3;
        });
        assertEquals(Arrays.asList("火星", "餐饮", "午饭"), terms(shown));
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_history_container).getVisibility());
        // Clearing must empty the table itself, not only the list, and must then show the
        // empty-list hint.
        search.findViewById(R.id.clear_history).performClick();
        waitFor(() -> histories().isEmpty());
        waitFor(() -> search.findViewById(R.id.empty_list).getVisibility() == View.VISIBLE);
        assertEquals("开启第一次神奇的搜索吧", ((TextView) search.findViewById(R.id.empty_list)).getText().toString());
    }

    @Test
    public void keywordWithoutMatchesSaysSoAndBlankInputDoesNotSearch() throws Exception {
        JZApp.getCurrentUser();
        saveCharge(bills(1).get(0).getBillType(), 25, new Date(), "午饭");
        final SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();

        ((EditText) search.findViewById(R.id.search_input)).setText("   ");
        search.findViewById(R.id.search_btn).performClick();
        AppHost.settle(100);
        assertTrue(histories().isEmpty());

        ((EditText) search.findViewById(R.id.search_input)).setText("电影");
        search.findViewById(R.id.search_btn).performClick();
        final TextView empty = search.findViewById(R.id.empty_list);
        // When nothing matches, the empty view shows a message that includes the keyword, the
        // result container is hidden, and the single total reads zero expense.
        waitFor(() -> empty.getText().toString().contains("电影"));
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.search_result_container).getVisibility());
        assertEquals("总支出：-0.00元", ((TextView) search.findViewById(R.id.search_result_total_one)).getText().toString());
    }
}
