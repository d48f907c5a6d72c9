/*
 * Covers budgets: adding one from the home tab, showing what is left after a record, opening its
 * detail and deleting it, then checking the form's amount validation and editing. budgets asks the
 * budget service for the current user's budgets in the current book on today's date and blocks on
 * the first result, so the assertions check stored data. Screens are reached by clicking and then
 * calling open, and waitFor conditions cover the asynchronous loads and saves.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordTest.firstStart;
import static com.lormevio.accounting.jz.AddRecordTest.open;
import static com.lormevio.accounting.jz.AddRecordTest.saveRecord;
import static com.lormevio.accounting.jz.AddRecordTest.text;
import static com.lormevio.accounting.jz.AddRecordTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.service.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BudgetTest {

    /**
     * Each call runs a fresh query, so repeated calls below see the latest stored state.
     */
    static List<Budget> budgets() {
        User user = JZApp.getCurrentUser();
        return DataManager.getInstance().getBudgetService().getBudgetsOnDate(AppHost.app(), user, user.getBooksType(), new Date())
                .toBlocking().first();
    }

    @Test
    public void budgetIsAddedFromTheHomeTabListedShownAndDeleted() throws Exception {
        firstStart();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.settle(500);
        // With no budget, the home tab shows the add-budget prompt. Clicking that prompt opens
        // AddBudgetActivity.
        assertEquals("添加预算", text(main, R.id.budget_msg));
        main.findViewById(R.id.budget_msg).performClick();
        final AddBudgetActivity add = open(AddBudgetActivity.class);
        ((EditText) add.findViewById(R.id.budget_money)).setText("100");
        add.findViewById(R.id.save_budget).performClick();
        waitFor("save", new Callable<Boolean>() {
            public Boolean call() {
                return add.isFinishing();
            }
        });
        assertEquals(1, budgets().size());
        assertEquals(100, budgets().get(0).getBudgetMoney(), 0.001);
        // The home tab updates after the save to show the remainder of 100 with two decimals.
        waitFor("the budget on the home tab", new Callable<Boolean>() {
            public Boolean call() {
                return "剩余 100.00".equals(text(main, R.id.budget_msg));
            }
        });
        // A record of 30 is saved, so a newly built MainActivity must show 100 - 30 = 70.00 left.
        saveRecord("30");
        // the app starts again with the budget: its home tab shows what is left
        final MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the budget after a record and a new start", new Callable<Boolean>() {
            public Boolean call() {
                return "剩余 70.00".equals(text(again, R.id.budget_msg));
            }
        });

        again.findViewById(R.id.budget_msg).performClick();
        final BudgetActivity list = open(BudgetActivity.class);
        final RecyclerView rows = (RecyclerView) list.findViewById(R.id.budget_list);
        waitFor("the budget in the list", new Callable<Boolean>() {
            public Boolean call() {
                // The list must be visible and must have rows before row 0 is clicked.
                return rows.getVisibility() == View.VISIBLE && rows.getAdapter().getItemCount() > 0;
            }
        });
        MainTest.item(rows, 0).performClick();
        final BudgetDetailActivity detail = open(BudgetDetailActivity.class);
        waitFor("the detail", new Callable<Boolean>() {
            public Boolean call() {
                return text(detail, R.id.detail_left).length() > 0;
            }
        });
        // These are substring checks, so formatted values such as 100.00, 30.00 and 70.00 still
        // pass. The message argument shows the actual text if a check fails.
        assertTrue(text(detail, R.id.detail_money), text(detail, R.id.detail_money).contains("100"));
        assertTrue(text(detail, R.id.detail_spent), text(detail, R.id.detail_spent).contains("30"));
        assertTrue(text(detail, R.id.detail_left), text(detail, R.id.detail_left).startsWith("剩余: ")
                && text(detail, R.id.detail_left).contains("70"));

        // Delete shows a confirmation dialog. settle(0) lets the dialog appear, and its positive
        // button then confirms the delete.
        detail.findViewById(R.id.delete_budget).performClick();
        AppHost.settle(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("delete", new Callable<Boolean>() {
            public Boolean call() {
                return detail.isFinishing();
            }
        });
        // After the confirmed delete, no budget remains for today.
        assertTrue(budgets().isEmpty());
    }

    @Test
    public void budgetNeedsAPositiveAmountAndAnEditKeepsItsPeriod() throws Exception {
        firstStart();
        final AddBudgetActivity add = Robolectric.buildActivity(AddBudgetActivity.class).setup().get();
        // An empty amount and an amount of 0 get the same toast. settle(100) then shows that no
        // delayed save finished the screen or stored a budget.
        add.findViewById(R.id.save_budget).performClick();
        assertEquals("请输入预算金额", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.budget_money)).setText("0");
        add.findViewById(R.id.save_budget).performClick();
        assertEquals("请输入预算金额", ShadowToast.getTextOfLatestToast());
        AppHost.settle(100);
        assertFalse(add.isFinishing());
        assertTrue(budgets().isEmpty());

        ((EditText) add.findViewById(R.id.budget_money)).setText("200");
        add.findViewById(R.id.save_budget).performClick();
        waitFor("save", new Callable<Boolean>() {
            public Boolean call() {
                return add.isFinishing();
            }
        });
        final Budget saved = budgets().get(0);
        // newIntent with a budget id opens the form for editing and loads the stored amount
        // asynchronously.
        final AddBudgetActivity edit = Robolectric.buildActivity(AddBudgetActivity.class,
                AddBudgetActivity.newIntent(AppHost.app(), saved.getBudgetId())).setup().get();
        waitFor("the budget in the form", new Callable<Boolean>() {
            public Boolean call() {
                // startsWith("200") accepts both 200 and a decimal form such as 200.0.
                return text(edit, R.id.budget_money).startsWith("200");
            }
        });
        // When editing, the budget type control is disabled.
        assertFalse(edit.findViewById(R.id.budget_type).isEnabled());
        ((EditText) edit.findViewById(R.id.budget_money)).setText("250");
        edit.findViewById(R.id.save_budget).performClick();
        waitFor("save", new Callable<Boolean>() {
            public Boolean call() {
                return edit.isFinishing();
            }
        });
        assertEquals(1, budgets().size());
        Budget changed = budgets().get(0);
        // The id, the new amount 250 and the unchanged start date together show that the edit
        // updated the same budget and kept its period.
        assertEquals(saved.getBudgetId(), changed.getBudgetId());
        assertEquals(250, changed.getBudgetMoney(), 0.001);
        assertEquals(saved.getStartDate(), changed.getStartDate());
    }
}
