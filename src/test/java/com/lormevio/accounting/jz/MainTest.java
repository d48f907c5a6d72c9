/*
 * Checks the home screen's tab routing and the books drawer. Shared static helpers lay a
 * RecyclerView out so a row exists for a position, find the drawer's list in the view tree, read
 * the user's books from DataManager, and run the delete button through its two confirm dialogs.
 * The drawer test adds a book, switches to it and deletes it, and each later step depends on the
 * earlier ones.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordTest.firstStart;
import static com.lormevio.accounting.jz.AddRecordTest.open;
import static com.lormevio.accounting.jz.AddRecordTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.service.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    static View item(RecyclerView list, int position) {
        // Measures and lays out with exact specs first, since findViewHolderForAdapterPosition
        // returns null for rows that are not laid out, and itemView would then throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The books list of the drawer (the home tab has a books icon under the same id). */
    static RecyclerView booksList(View view) {
        // The instanceof check skips the home tab's icon that shares the id; the search is
        // depth-first and returns the first match, or null.
        if (view instanceof RecyclerView && view.getId() == R.id.account_books) {
            return (RecyclerView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = booksList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static List<BooksType> books() {
        // Blocks on the first emission of the service's observable.
        return DataManager.getInstance().getBooksTypeService().getUserBooksTypes(AppHost.app(), JZApp.getCurrentUser())
                .toBlocking().first();
    }

    /**
     * Linear scan by name; returns null when no book matches, which the delete check relies on.
     */
    static BooksType named(String name) {
        for (BooksType books : books()) {
            if (name.equals(books.getName())) {
                return books;
            }
        }
        return null;
    }

    static void deleteSelected(MainActivity main) {
        // The delete button, then two positive buttons in turn; settle runs after each click so
        // the next dialog is showing before getLatestDialog reads it.
        main.findViewById(R.id.books_delete).performClick();
        AppHost.settle(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(0);
    }

    @Test
    public void fragmentExtraOfANewIntentSwitchesTheTab() throws Exception {
        firstStart();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.settle(0);
        ViewPager pager = (ViewPager) controller.get().findViewById(R.id.pager);
        // The screen starts on tab 0; the fragment extra names a tab, fundFragment giving 2 and
        // accountFragment 0.
        assertEquals(0, pager.getCurrentItem());
        controller.newIntent(new Intent().putExtra("fragment", "fundFragment"));
        assertEquals(2, pager.getCurrentItem());
        controller.newIntent(new Intent().putExtra("fragment", "accountFragment"));
        assertEquals(0, pager.getCurrentItem());
        // The me_layout click moves to tab 3, and an intent without the extra leaves the tab where
        // it is.
        controller.get().findViewById(R.id.me_layout).performClick();
        assertEquals(3, pager.getCurrentItem());
        controller.newIntent(new Intent());
        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi") // the drawer shows two rows of books, as on a phone
    public void booksAreAddedSwitchedAndDeletedInTheDrawer() throws Exception {
        firstStart();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.settle(0);
        // Searched from the drawer layout, because the home tab reuses the id.
        final RecyclerView list = booksList(main.findViewById(R.id.drawer_layout));
        waitFor("books in the drawer", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() > 1;
            }
        });
        // a grid cell of the drawer shows the book's name (a row cell left it 0 px wide)
        assertTrue(list.getChildAt(0).findViewById(R.id.account_name).getWidth() > 0);
        // The count includes the trailing add cell, which is clicked next at count - 1.
        final int count = list.getAdapter().getItemCount();

        // add: the "+" cell, a parent type, then the add screen
        item(list, count - 1).performClick();
        AppHost.settle(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.book_type_lvxing).performClick();
        AppHost.settle(0);
        final AddBookTypeActivity add = open(AddBookTypeActivity.class);
        ((EditText) add.findViewById(R.id.book_name)).setText("出游账本一二");
        // The name field keeps only five characters of the six typed.
        assertEquals("出游账本一", ((EditText) add.findViewById(R.id.book_name)).getText().toString());
        add.findViewById(R.id.add_modify_book).performClick();
        waitFor("books saved", new Callable<Boolean>() {
            public Boolean call() {
                return add.isFinishing();
            }
        });
        BooksType trip = named("出游账本一");
        assertNotNull(trip);
        assertEquals(4, trip.getParentType());
        // main gets the add screen's result through the shadow; afterwards the list holds one more
        // item.
        shadowOf(main).receiveResult(add.getIntent(), Activity.RESULT_OK, shadowOf(add).getResultIntent());
        AppHost.settle(0);
        assertEquals(count + 1, list.getAdapter().getItemCount());

        // switch
        int position = ((com.lormevio.accounting.adapter.AccountBooksAdapter) list.getAdapter()).indexOf(trip);
        item(list, position).performClick();
        // settle waits 500 ms so the switch completes; the current user's books id then matches
        // the trip.
        AppHost.settle(500);
        assertEquals(trip.getBooksId(), JZApp.getCurrentUser().getBooksType().getBooksId());

        // delete: edit mode picks the current books; the daily books cannot go with it
        main.findViewById(R.id.books_manager).performClick();
        // Edit mode already picks the current books, and tapping position 0 adds another, which
        // makes the first delete fail with the toast.
        item(list, 0).performClick();
        deleteSelected(main);
        assertEquals("日常账本不可删除", ShadowToast.getTextOfLatestToast());
        // A second tap on position 0 toggles it off again before the next delete.
        item(list, 0).performClick();
        deleteSelected(main);
        waitFor("books deleted", new Callable<Boolean>() {
            public Boolean call() {
                return "删除成功！".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(null, named("出游账本一"));
        assertEquals(count, list.getAdapter().getItemCount());
        // Once the current books are deleted, the current books id equals the user id.
        assertEquals(JZApp.getCurrentUser().getUserId(), JZApp.getCurrentUser().getBooksType().getBooksId());
    }
}
