/*
 * Shared helpers, which other test classes import, and tests for adding and editing records. The
 * helpers drive the app as a user would. firstStart creates the local user's data and drops the
 * intents it started, open takes started activities off the queue, type taps the amount keypad by
 * coordinates, and waitFor lets background work finish. The tests cover a record saved from the
 * home screen, the keypad's arithmetic and limits, refused saves, edits that keep the record id, a
 * pending sum saved by the confirm key, and a category deletion that leaves the pick alone.
 */
package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.AccountingViewHolder;
import com.lormevio.accounting.adapter.DailyRecordAdapter;
import com.lormevio.accounting.data.DayGroupItem;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.ui.NumKeyboardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AddRecordTest {

    /**
     * Keypad labels in grid order, four per row: the key at index i sits in column i % 4 and row i
     * / 4. For example, '+' is at index 7, in column 3 and row 1.
     */
    private static final String KEYS = "123D456+789-.0=K";

    /** Runs the main thread and the app's background work until the condition holds (at most 5 s). */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        AppHost.waitFor(what, 5000, condition);
    }

    /** First start of the app: the local user with default books, categories and fund accounts. */
    public static void firstStart() {
        Robolectric.buildActivity(StartActivity.class).setup();
        // Settles for 3000 ms so that the start screen's work is done before the caller goes on.
        AppHost.settle(3000);
        // Intents started during startup are dropped, so open and getNextStartedActivity later see
        // only the test's own.
        shadowOf(AppHost.app()).clearNextStartedActivities();
    }

    /** Opens the activity of this type the app started (skipping others started before it). */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Class<T> type) throws Exception {
        // At most 20 queued intents are looked at. Non-matching ones are taken off the queue. The
        // match is only peeked here and is left for AppHost.openStarted to take. An empty queue,
        // or 20 misses, ends in an AssertionError.
        for (int i = 0; i < 20; i++) {
            Intent next = shadowOf(AppHost.app()).peekNextStartedActivity();
            if (next == null) {
                break;
            }
            // Intents without a component are skipped, not matched.
            if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                return (T) AppHost.openStarted();
            }
            shadowOf(AppHost.app()).getNextStartedActivity();
        }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    /** Taps keys of the amount keypad: digits, '.', '+', '-', '=' , 'D' (delete) and 'K' (确定). */
    public static void type(Activity activity, String keys) {
        NumKeyboardView keyboard = (NumKeyboardView) activity.findViewById(R.id.numKeyboard);
        // A 400 x 400 layout gives each of the 16 keys a 100 x 100 cell, so the coordinates below
        // land on key centres.
        keyboard.layout(0, 0, 400, 400);
        for (char key : keys.toCharArray()) {
            int index = KEYS.indexOf(key);
            // Centre of the key's cell: '+' (index 7) gives x = (3 + 0.5) * 100 = 350 and y = (1 +
            // 0.5) * 100 = 150. A character not in KEYS gives index -1, so x = -50 and y = 50,
            // which lands left of the keyboard.
            float x = (index % 4 + 0.5f) * 100;
            float y = (index / 4 + 0.5f) * 100;
            long now = SystemClock.uptimeMillis();
            // A down and an up at the same time and point make one tap.
            keyboard.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            keyboard.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for the category grid and the fund account of a new record, then picks the first category. */
    public static void pickFirstCategory(final Activity add) throws Exception {
        final RecyclerView types = (RecyclerView) add.findViewById(R.id.charge_types);
        waitFor("categories", new Callable<Boolean>() {
            public Boolean call() {
                // Laid out inside the poll so that rows appear as the data arrives. The check
                // waits for more than one category, and for account_type to no longer read "资金类型".
                types.layout(0, 0, 1080, 1920);
                return types.getChildCount() > 1 && !"资金类型".equals(text(add, R.id.account_type));
            }
        });
        // Clicking the first child picks the first category; settle(0) lets the pick reach the
        // form.
        types.getChildAt(0).performClick();
        AppHost.settle(0);
    }

    public static UserCharge savedCharge(Activity add) {
        Intent result = shadowOf(add).getResultIntent();
        // A finished add screen without a result intent fails here, instead of failing later on a
        // null result.
        assertNotNull(result);
        return result.getParcelableExtra(AddRecordActivity.RESULT_EXTRA_KEY);
    }

    /** Adds a record through AddRecordActivity: first category, amount typed on the keypad, default account. */
    public static UserCharge saveRecord(String amount) throws Exception {
        final AddRecordActivity add = Robolectric.buildActivity(AddRecordActivity.class).setup().get();
        pickFirstCategory(add);
        type(add, amount + "K");
        waitFor("save", new Callable<Boolean>() {
            public Boolean call() {
                return add.isFinishing();
            }
        });
        return savedCharge(add);
    }

    /** The ids of the records the home list of the current books shows. */
    public static java.util.List<String> homeIds() {
        java.util.List<String> ids = new java.util.ArrayList<>();
        com.lormevio.accounting.db.User user = JZApp.getCurrentUser();
        for (com.lormevio.accounting.data.ChargeItemData item : DataManager.getInstance().getChargeService()
                .getUserChargeHistory(AppHost.app(), user, null, 365, user.getBooksType().getBooksId()).toBlocking().first()) {
            ids.add(item.getChargeId());
        }
        return ids;
    }

    /**
     * Goes from the home screen's take_account button, through a saved record, to that record's
     * row on the home list. The stored record must keep its amount, its category and exactly one
     * member charge, and the row must be shown unclipped.
     */
    @Test
    public void recordAddedOnTheKeypadIsSavedAndShownOnTheHomeList() throws Exception {
        firstStart();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.settle(500);
        main.findViewById(R.id.take_account).performClick();
        final AddRecordActivity add = open(AddRecordActivity.class);
        pickFirstCategory(add);
        String category = text(add, R.id.type_name);
        type(add, "12.5");
        // Before the confirm key, the display shows the typed text as it stands, not formatted to
        // two decimals.
        assertEquals("12.5", text(add, R.id.account_money));
        type(add, "K");
        waitFor("save", new Callable<Boolean>() {
            public Boolean call() {
                return add.isFinishing();
            }
        });
        UserCharge charge = savedCharge(add);
        UserCharge stored = DataManager.getInstance().getUserChargeService().loadCharge(add, charge.getChargeId())
                .toBlocking().first();
        assertEquals(12.5, stored.getMoney(), 0.001);
        assertEquals(category, stored.getBillType().getName());
        assertEquals(1, stored.getMemberCharges().size());

        // Hands the add screen's result to MainActivity, since Robolectric does not deliver it by
        // itself; the list is then expected to pick up the record.
        shadowOf(main).receiveResult(add.getIntent(), Activity.RESULT_OK, shadowOf(add).getResultIntent());
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.account_list);
        final String id = charge.getChargeId();
        waitFor("record on the home list", new Callable<Boolean>() {
            public Boolean call() {
                for (DayGroupItem item : ((DailyRecordAdapter) list.getAdapter()).getItems()) {
                    if (item.chargeItem != null && id.equals(item.chargeItem.getChargeId())) {
                        return true;
                    }
                }
                return false;
            }
        });
        // the row shows its amount whole, not cut at the top
        AccountingViewHolder row = (AccountingViewHolder) list.findViewHolderForAdapterPosition(1);
        Rect shown = new Rect();
        assertTrue(row.money.getGlobalVisibleRect(shown) && shown.height() == row.money.getHeight());
    }

    /**
     * "12+3.5" shows the sum in money_equation and only the current operand, 3.5, in
     * account_money; "=" then gives 15.50 and clears the equation. After the deletes, "2-2=" gives
     * 0, "." on 0 gives "0.", and "123" stops at two decimals as "0.12". Digits stop at nine, so
     * "1234567890" shows 123456789. A second operator replaces the first, so "+-" leaves
     * "123456789-", and "D" removes the operator and shows the operand again.
     */
    @Test
    public void keypadWorksOutSumsAndKeepsItsLimits() throws Exception {
        firstStart();
        AddRecordActivity add = Robolectric.buildActivity(AddRecordActivity.class).setup().get();
        type(add, "12+3.5");
        assertEquals("12+3.5", text(add, R.id.money_equation));
        assertEquals("3.5", text(add, R.id.account_money));
        type(add, "=");
        assertEquals("15.50", text(add, R.id.account_money));
        assertEquals("", text(add, R.id.money_equation));
        type(add, "DDDDD2-2=");
        assertEquals("0", text(add, R.id.account_money));
        type(add, "D.");
        assertEquals("0.", text(add, R.id.account_money));
        type(add, "123");
        assertEquals("0.12", text(add, R.id.account_money));
        type(add, "DDDD1234567890");
        assertEquals("123456789", text(add, R.id.account_money));
        type(add, "+-");
        assertEquals("123456789-", text(add, R.id.money_equation));
        type(add, "D");
        assertEquals("123456789", text(add, R.id.account_money));
        assertFalse(add.isFinishing());
    }

    /**
     * The confirm key refuses an empty amount and 0 with one toast, and a negative result (1 - 5 =
     * -4.00) with another. The screen stays open and no record reaches the history. The memo keeps
     * at most 50 characters: the 53 typed are cut to 50, with a toast.
     */
    @Test
    public void saveIsRefusedWithoutAPositiveAmount() throws Exception {
        firstStart();
        AddRecordActivity add = Robolectric.buildActivity(AddRecordActivity.class).setup().get();
        pickFirstCategory(add);
        type(add, "K");
        assertEquals("请输入有效的金额", ShadowToast.getTextOfLatestToast());
        type(add, "0K");
        assertEquals("请输入有效的金额", ShadowToast.getTextOfLatestToast());
        type(add, "1-5=");
        assertEquals("-4.00", text(add, R.id.account_money));
        type(add, "K");
        assertEquals("金额不能为负数哦", ShadowToast.getTextOfLatestToast());
        AppHost.settle(100);
        assertFalse(add.isFinishing());
        assertTrue(homeIds().isEmpty());

        TextView memo = (TextView) add.findViewById(R.id.account_memo);
        memo.setText("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十多出来");
        assertEquals(50, memo.getText().length());
        assertEquals("最多支持输入50个字哦...", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Edits a saved 20 through newIntentForChargeId: "DD5" deletes two characters of the shown
     * "20.00" and adds 5, giving "20.5". The save must return the same charge id, store 20.5 and
     * the memo, and leave that id as the only one in the history, so no second record is added.
     */
    @Test
    public void editingARecordKeepsItsId() throws Exception {
        firstStart();
        UserCharge added = saveRecord("20");

        final AddRecordActivity edit = Robolectric.buildActivity(AddRecordActivity.class,
                AddRecordActivity.newIntentForChargeId(AppHost.app(), added.getChargeId())).setup().get();
        waitFor("the record in the form", new Callable<Boolean>() {
            public Boolean call() {
                return "20.00".equals(text(edit, R.id.account_money));
            }
        });
        ((TextView) edit.findViewById(R.id.account_memo)).setText("午饭");
        type(edit, "DD5K");
        waitFor("save", new Callable<Boolean>() {
            public Boolean call() {
                return edit.isFinishing();
            }
        });
        assertEquals(added.getChargeId(), savedCharge(edit).getChargeId());
        UserCharge after = DataManager.getInstance().getUserChargeService().loadCharge(AppHost.app(), added.getChargeId())
                .toBlocking().first();
        assertEquals(20.5, after.getMoney(), 0.001);
        assertEquals("午饭", after.getMemo());
        assertEquals(java.util.Collections.singletonList(added.getChargeId()), homeIds());
    }

    /**
     * The confirm key with "12+3" pending is expected to work out the sum first, so the record is
     * saved as 15.
     */
    @Test
    public void okWorksOutAPendingSumAndSavesIt() throws Exception {
        firstStart();
        final AddRecordActivity add = Robolectric.buildActivity(AddRecordActivity.class).setup().get();
        pickFirstCategory(add);
        type(add, "12+3K");
        waitFor("save", add::isFinishing);
        assertEquals(15, savedCharge(add).getMoney(), 0.001);
    }

    /**
     * Picks the third category, then deletes the first one between two clicks on
     * account_edit_finish. The pick is expected to follow the category, not its position: the name
     * shown before the delete stays on the form and on the saved record.
     */
    @Test
    public void deletingACategoryBeforeThePickedOneKeepsThePick() throws Exception {
        firstStart();
        final AddRecordActivity add = Robolectric.buildActivity(AddRecordActivity.class).setup().get();
        pickFirstCategory(add);
        RecyclerView types = (RecyclerView) add.findViewById(R.id.charge_types);
        types.getChildAt(2).performClick();
        AppHost.settle(0);
        String picked = text(add, R.id.type_name);
        add.findViewById(R.id.account_edit_finish).performClick();
        AppHost.settle(0);
        types.getChildAt(0).findViewById(R.id.category_delete).performClick();
        AppHost.settle(0);
        add.findViewById(R.id.account_edit_finish).performClick();
        AppHost.settle(0);
        assertEquals(picked, text(add, R.id.type_name));
        type(add, "5K");
        waitFor("save", add::isFinishing);
        assertEquals(picked, savedCharge(add).getBillType().getName());
    }
}
