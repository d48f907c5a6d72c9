/*
 * Exercises periodic records: adding one from the list screen, the form's amount check, editing in
 * place, switching one off and deleting it. stored reads the current user's rows straight from the
 * AutoConfig DAO by the cuserid column, so each result is checked in the database and not only on
 * screen. row forces the ListView through measure and layout so that its child views exist and can
 * be read or clicked. waitFor is used before each check because saves and loads complete
 * asynchronously.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.GestureTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Switch;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AutoAccountTest {

    private static List<AutoConfig> stored(User user) throws Exception {
        return DBHelper.getInstance(AppHost.app()).getAutoConfigDao().queryForEq("cuserid", user.getUserId());
    }

    /**
     * A ListView creates child views only during layout, so the list is measured exactly at 480 by
     * 2000 and laid out before getChildAt. The position is a child index, which matches the
     * adapter position only while the list is at its top.
     */
    private static View row(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(position);
    }

    @Test
    public void periodicRecordIsSavedListedAndSwitchedOff() throws Exception {
        User user = JZApp.getCurrentUser();
        AutoAccountActivity autoList = Robolectric.buildActivity(AutoAccountActivity.class).setup().get();
        ListView list = (ListView) autoList.findViewById(R.id.auto_list);
        // settle(500) lets the first load finish before the list of a fresh user is expected to be
        // empty.
        AppHost.settle(500);
        assertEquals(0, list.getAdapter().getCount());

        autoList.findViewById(R.id.auto_add).performClick();
        // openStarted returns the activity that the click started.
        AddAutoAccountActivity add = AppHost.openStarted();
        TextView bill = (TextView) add.findViewById(R.id.auto_bill);
        // The bill label is filled asynchronously. Its prefix is then checked before and after the
        // in/out toggle to show that the toggle flips it.
        waitFor(() -> bill.length() > 0);
        assertTrue(bill.getText().toString().startsWith("支出-"));
        add.findViewById(R.id.auto_in_out).performClick();
        assertTrue(bill.getText().toString().startsWith("收入-"));
        ((EditText) add.findViewById(R.id.auto_money)).setText("25.5");
        ((EditText) add.findViewById(R.id.auto_memo)).setText("房租");
        ((Spinner) add.findViewById(R.id.auto_cycle)).setSelection(2);
        // The cycle spinner was set to position 2, which is checked below as the stored type 2.
        add.findViewById(R.id.save_auto).performClick();
        waitFor(() -> add.isFinishing());
        assertTrue(add.isFinishing());

        List<AutoConfig> configs = stored(user);
        assertEquals(1, configs.size());
        // A new config is stored with state 1. The switch further down turns it to 0.
        assertEquals(1, configs.get(0).getState());
        assertEquals(2, configs.get(0).getType());
        waitFor(() -> list.getAdapter().getCount() == 1);
        View row = row(list, 0);
        // After the toggle, the row shows the amount with a plus sign and two decimals, so 25.5
        // appears as " +25.50".
        assertTrue(((TextView) row.findViewById(R.id.type_and_money)).getText().toString().endsWith(" +25.50"));
        Switch open = (Switch) row.findViewById(R.id.open_switch);
        assertTrue(open.isChecked());
        // Unchecking the switch is persisted. The wait reads the database until the state becomes
        // 0.
        open.setChecked(false);
        waitFor(() -> stored(user).get(0).getState() == 0);
        assertEquals(0, stored(user).get(0).getState());
    }

    @Test
    public void saveRulesEditAndDelete() throws Exception {
        User user = JZApp.getCurrentUser();
        // getStartIntent with null opens an empty form for a new config. Passing a saved config
        // below opens that config for editing.
        AddAutoAccountActivity add = Robolectric.buildActivity(AddAutoAccountActivity.class,
                AddAutoAccountActivity.getStartIntent(AppHost.app(), null)).setup().get();
        TextView bill = (TextView) add.findViewById(R.id.auto_bill);
        waitFor(() -> bill.length() > 0);
        add.findViewById(R.id.save_auto).performClick();
        // Saving without an amount only shows this toast. The form stays open, and the test saves
        // again after entering 12.
        assertEquals("请输入金额", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.auto_money)).setText("12");
        add.findViewById(R.id.save_auto).performClick();
        waitFor(() -> add.isFinishing());
        AutoConfig saved = stored(user).get(0);

        // editing shows the saved values and updates the same row
        AddAutoAccountActivity edit = Robolectric.buildActivity(AddAutoAccountActivity.class,
                AddAutoAccountActivity.getStartIntent(AppHost.app(), saved)).setup().get();
        EditText money = (EditText) edit.findViewById(R.id.auto_money);
        waitFor(() -> money.length() > 0);
        // The form may show the stored 12 with decimals, so the value is parsed and compared with
        // a tolerance rather than compared as text.
        assertEquals(12.0, Double.parseDouble(money.getText().toString()), 0.001);
        money.setText("30");
        edit.findViewById(R.id.save_auto).performClick();
        waitFor(() -> edit.isFinishing());
        // There is still exactly one row, so the edit updated the existing config instead of
        // inserting a new one.
        assertEquals(1, stored(user).size());

        // delete in edit mode
        AutoAccountActivity autoList = Robolectric.buildActivity(AutoAccountActivity.class).setup().get();
        ListView list = (ListView) autoList.findViewById(R.id.auto_list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertTrue(((TextView) row(list, 0).findViewById(R.id.type_and_money)).getText().toString().contains("30"));
        // The edit button switches the list into edit mode, where its label changes and the rows'
        // delete buttons are used.
        autoList.findViewById(R.id.auto_edit).performClick();
        assertEquals("完成", ((TextView) autoList.findViewById(R.id.auto_edit)).getText().toString());
        row(list, 0).findViewById(R.id.delete).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, list.getAdapter().getCount());
        // In edit mode, back only leaves edit mode: the label returns and the activity does not
        // finish.
        autoList.onBackPressed();
        assertEquals("编辑", ((TextView) autoList.findViewById(R.id.auto_edit)).getText().toString());
        assertFalse(autoList.isFinishing());
    }
}
