/*
 * Runs AddBookTypeActivity with a blank name, then a name already taken, then a new one, and
 * finally renames the new book. Books are counted through MainTest.books before and after. A
 * refusal leaves the screen open and the count unchanged, and a rename keeps the books id, so the
 * count ends only one above where it started.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordTest.firstStart;
import static com.lormevio.accounting.jz.AddRecordTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.BooksType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AddBookTypeTest {

    @Test
    public void booksNeedANewNameAndAnEditKeepsTheId() throws Exception {
        firstStart();
        int count = MainTest.books().size();
        final AddBookTypeActivity add = Robolectric.buildActivity(AddBookTypeActivity.class,
                AddBookTypeActivity.newIntentWithParentType(AppHost.app(), 2)).setup().get();
        ((EditText) add.findViewById(R.id.book_name)).setText("   ");
        add.findViewById(R.id.add_modify_book).performClick();
        assertEquals("请输入名称", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.book_name)).setText("日常账本");
        add.findViewById(R.id.add_modify_book).performClick();
        // The duplicate-name refusal is polled for rather than read at once, unlike the blank-name
        // toast above.
        waitFor("the refusal", new Callable<Boolean>() {
            public Boolean call() {
                return "已存在同名的账本".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(add.isFinishing());
        assertEquals(count, MainTest.books().size());

        ((EditText) add.findViewById(R.id.book_name)).setText("婚礼");
        add.findViewById(R.id.add_modify_book).performClick();
        waitFor("save", new Callable<Boolean>() {
            public Boolean call() {
                return add.isFinishing();
            }
        });
        final BooksType wedding = MainTest.named("婚礼");
        assertNotNull(wedding);

        final AddBookTypeActivity edit = Robolectric.buildActivity(AddBookTypeActivity.class,
                AddBookTypeActivity.newIntent(AppHost.app(), wedding)).setup().get();
        ((EditText) edit.findViewById(R.id.book_name)).setText("婚礼二");
        edit.findViewById(R.id.add_modify_book).performClick();
        waitFor("save", new Callable<Boolean>() {
            public Boolean call() {
                return edit.isFinishing();
            }
        });
        // The old name must be gone and the new one must carry the same id, so the edit renames
        // the book in place rather than adding one.
        assertNull(MainTest.named("婚礼"));
        assertEquals(wedding.getBooksId(), MainTest.named("婚礼二").getBooksId());
        assertEquals(count + 1, MainTest.books().size());
    }
}
