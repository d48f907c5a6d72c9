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
import com.lormevio.accounting.db.SearchHistory;
import com.lormevio.accounting.service.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private static List<SearchHistory> histories() {
        return DataManager.getInstance().getSearchHistoryService()
                .getSearchHistories(AppHost.app(), JZApp.getCurrentUser().getUserId(), 1000).toBlocking().first();
    }

    @Test
    public void keywordFindsMatchingRecordsWithTotalsAndIsKeptInHistoryUntilCleared() throws Exception {
        JZApp.getCurrentUser();
        saveCharge(bills(1).get(0).getBillType(), 25, new Date(), "午饭");
        saveCharge(bills(0).get(0).getBillType(), 10, new Date(), "午饭报销");
        saveCharge(bills(1).get(1).getBillType(), 99, new Date(), "打车");

        final SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.search_input)).setText("午饭");
        search.findViewById(R.id.search_btn).performClick();
        final TextView count = search.findViewById(R.id.search_result_count_text);
        waitFor(() -> count.getText().length() > 0 && histories().size() == 1);

        assertEquals("搜索到2条相关流水", count.getText().toString());
        assertEquals("总收入：+10.00元", ((TextView) search.findViewById(R.id.search_result_total_in)).getText().toString());
        assertEquals("总支出：-25.00元", ((TextView) search.findViewById(R.id.search_result_total_out)).getText().toString());
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_result_container).getVisibility());
        assertEquals("午饭", histories().get(0).getSearchStr());

        // back to the history list: the term is shown, and "clear" empties it in the database
        ((EditText) search.findViewById(R.id.search_input)).setText("");
        final ListView history = search.findViewById(R.id.history_list);
        waitFor(() -> history.getAdapter().getCount() - history.getHeaderViewsCount() - history.getFooterViewsCount() == 1);
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_history_container).getVisibility());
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
        waitFor(() -> empty.getText().toString().contains("电影"));
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.search_result_container).getVisibility());
        assertEquals("总支出：-0.00元", ((TextView) search.findViewById(R.id.search_result_total_one)).getText().toString());
    }
}
