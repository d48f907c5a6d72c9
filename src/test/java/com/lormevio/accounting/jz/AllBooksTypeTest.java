/*
 * Checks that the all-books overview adds up records across books: 10 in the current book plus 5
 * in a newly added book must show 15 spent. The new book is created through AddBookTypeActivity.
 * Records land in it because the user's books type is swapped to the returned book for one
 * saveRecord and then swapped back. The second part feeds the overview a date span as if from a
 * picker, then follows a list row to the category's flow screen.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordTest.firstStart;
import static com.lormevio.accounting.jz.AddRecordTest.open;
import static com.lormevio.accounting.jz.AddRecordTest.saveRecord;
import static com.lormevio.accounting.jz.AddRecordTest.text;
import static com.lormevio.accounting.jz.AddRecordTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AllBooksTypeTest {

    @Test
    public void overviewAddsUpTheRecordsOfAllBooks() throws Exception {
        firstStart();
        saveRecord("10");
        User user = JZApp.getCurrentUser();
        BooksType daily = user.getBooksType();
        final AddBookTypeActivity add = Robolectric.buildActivity(AddBookTypeActivity.class,
                AddBookTypeActivity.newIntentWithParentType(AppHost.app(), 1)).setup().get();
        ((android.widget.EditText) add.findViewById(R.id.book_name)).setText("生意");
        add.findViewById(R.id.add_modify_book).performClick();
        waitFor("books saved", new Callable<Boolean>() {
            public Boolean call() {
                return add.isFinishing();
            }
        });
        // The created book returns as a Parcelable under PARAM_BOOK_TYPE. Making it the user's
        // books type sends the next saveRecord into that book.
        user.setBooksType((BooksType) org.robolectric.Shadows.shadowOf(add).getResultIntent().getParcelableExtra("PARAM_BOOK_TYPE"));
        saveRecord("5");
        // Restoring the original book leaves the overview as the only place where both records are
        // counted together.
        user.setBooksType(daily);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.settle(0);
        main.findViewById(R.id.all_books_type).performClick();
        final AllBooksTypeActivity all = open(AllBooksTypeActivity.class);
        // contains("15") is a substring check, so 10 + 5 passes whether it is shown as 15 or as
        // 15.00.
        waitFor("the totals", new Callable<Boolean>() {
            public Boolean call() {
                return text(all, R.id.total_out).contains("15");
            }
        });
        // No income was recorded, so the text must be 0, optionally followed by a point and zeros.
        // The message argument prints the actual text if the check fails.
        assertTrue(text(all, R.id.total_in), text(all, R.id.total_in).matches("0(\\.0+)?"));

        // a span of the user's own: a category row opens that category's flow with the span on a bar of its colour
        final ListView list = (ListView) all.findViewById(R.id.form_list);
        // Calls onActivityResult directly with request code 34 and a span from seven days ago (7 *
        // 86400000 ms) to now, the same extras a picker would return.
        all.onActivityResult(34, Activity.RESULT_OK, new Intent()
                .putExtra("RESULT_START_DATE", System.currentTimeMillis() - 7 * 86400000L).putExtra("RESULT_END_DATE", System.currentTimeMillis()));
        waitFor("the span's rows", new Callable<Boolean>() {
            public Boolean call() {
                // Row 1 is clicked next, so at least two rows must be loaded first.
                return list.getAdapter().getCount() > 1;
            }
        });
        list.performItemClick(null, 1, 0);
        FormBillFlowActivity flow = open(FormBillFlowActivity.class);
        // A visible date_range shows that the flow screen received the span.
        assertEquals(View.VISIBLE, flow.findViewById(R.id.date_range).getVisibility());
    }
}
