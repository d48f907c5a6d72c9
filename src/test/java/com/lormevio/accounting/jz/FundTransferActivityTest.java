/*
 * Drives the fund-transfer screens end to end under Robolectric: it picks accounts, an amount and
 * a cycle, saves, and then checks account balances, toasts and the cycle and history lists. The
 * helpers open() and fill() build the form, and balance, texts, rowWith and waitFor come from
 * FundFragmentTest. Balances are read by account id, the current user's id plus a suffix. In these
 * tests "-1" is 现金 and "-2" is 储蓄卡. Each test saves through the activity's own button and waits
 * for the activity to finish, so the asynchronous write lands before any balance is read.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.FundFragmentTest.balance;
import static com.lormevio.accounting.jz.FundFragmentTest.rowWith;
import static com.lormevio.accounting.jz.FundFragmentTest.texts;
import static com.lormevio.accounting.jz.FundFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.sync.AutoTransferHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class FundTransferActivityTest {

    @Test
    public void transferFromTheFundsTabMovesBothBalances() throws Exception {
        // Starts from the funds tab rather than building the transfer screen directly, so that the
        // account list on that tab can be checked for the new balance afterwards.
        View fund = FundFragmentTest.openFundTab();
        fund.findViewById(R.id.btn_transform).performClick();
        FundTransferActivity transfer = AppHost.openStarted();
        fill(transfer, "现金", "储蓄卡", "100", 0);
        transfer.findViewById(R.id.transfer_save).performClick();
        waitFor(transfer::isFinishing);

        String user = JZApp.getCurrentUser().getUserId();
        // One transfer of 100 from 现金 into 储蓄卡 leaves the first account at -100 and the second at
        // +100.
        assertEquals(-100, balance(user + "-1"), 0.001);
        assertEquals(100, balance(user + "-2"), 0.001);
        // The funds tab is still alive and must refresh on its own, so the test polls until the
        // 储蓄卡 row shows the amount formatted to two decimals.
        waitFor(() -> texts(rowWith((RecyclerView) fund.findViewById(R.id.account_list), "储蓄卡")).contains("100.00"));
    }

    @Test
    public void transferToTheSameAccountOrWithoutAmountIsRefused() throws Exception {
        FundTransferActivity transfer = open();
        // The accounts check runs first: with both spinners on 现金, the amount of 100 never gets a
        // chance to be validated.
        fill(transfer, "现金", "现金", "100", 0);
        transfer.findViewById(R.id.transfer_save).performClick();
        assertEquals("转出和转入账户不能相同", ShadowToast.getTextOfLatestToast());

        fill(transfer, "现金", "储蓄卡", "", 0);
        transfer.findViewById(R.id.transfer_save).performClick();
        assertEquals("请输入金额并选择账户", ShadowToast.getTextOfLatestToast());

        // A lone decimal point is refused with the same message as an empty amount, so it is not
        // parsed as zero and saved.
        fill(transfer, "现金", "储蓄卡", ".", 0);
        transfer.findViewById(R.id.transfer_save).performClick();
        assertEquals("请输入金额并选择账户", ShadowToast.getTextOfLatestToast());
        // Gives any background save time to run, so the assertions below prove that nothing was
        // saved and the screen stayed open.
        AppHost.settle(100);
        assertFalse(transfer.isFinishing());
        assertEquals(0, balance(JZApp.getCurrentUser().getUserId() + "-1"), 0.001);
    }

    @Test
    public void periodicTransferIsListedAndMovesNoMoneyYet() throws Exception {
        FundTransferActivity transfer = open();
        // Cycle index 5 is the entry the cycle list later shows as 每月.
        fill(transfer, "支付宝", "微信钱包", "30", 5);
        ((EditText) transfer.findViewById(R.id.transfer_memo)).setText("零花");
        transfer.findViewById(R.id.transfer_save).performClick();
        waitFor(transfer::isFinishing);
        String user = JZApp.getCurrentUser().getUserId();
        // A periodic transfer only sets up a schedule, so the balance of the "-4" account is still
        // zero straight after saving.
        assertEquals(0, balance(user + "-4"), 0.001);

        FundTransferActivity again = open();
        again.findViewById(R.id.transfer_cycles).performClick();
        Activity cycles = AppHost.openStarted();
        RecyclerView list = (RecyclerView) cycles.findViewById(R.id.transfer_cycle_list);
        waitFor(() -> texts(list).contains("支付宝转至微信钱包"));
        assertTrue(texts(list).contains("每月"));

        rowWith(list, "支付宝转至微信钱包").performClick();
        FundTransferActivity edit = AppHost.openStarted();
        // The cycle editor shows the stored amount as a plain double ("30.0"), unlike the
        // two-decimal "100.00" in the transfer history.
        waitFor(() -> "30.0".equals(((EditText) edit.findViewById(R.id.transfer_money)).getText().toString()));
        // The delete button is visible only when an existing cycle is opened, so its presence
        // shows that the screen came up in edit mode.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.transfer_delete).getVisibility());
        assertEquals("零花", ((EditText) edit.findViewById(R.id.transfer_memo)).getText().toString());
    }

    @Test
    public void transferHistoryOpensTheDetailToEditAndDelete() throws Exception {
        FundTransferActivity transfer = open();
        fill(transfer, "现金", "储蓄卡", "100", 0);
        transfer.findViewById(R.id.transfer_save).performClick();
        waitFor(transfer::isFinishing);
        String user = JZApp.getCurrentUser().getUserId();

        FundTransferActivity again = open();
        again.findViewById(R.id.transfer_records).performClick();
        Activity records = AppHost.openStarted();
        RecyclerView list = (RecyclerView) records.findViewById(R.id.transfer_record_list);
        waitFor(() -> texts(list).contains("100.00"));
        rowWith(list, "100.00").performClick();
        FundTransferDetailActivity detail = AppHost.openStarted();
        EditText money = (EditText) detail.findViewById(R.id.transfer_money);
        assertEquals("100.00", money.getText().toString());
        // Editing the amount to 80 replaces the earlier 100 rather than adding to it: the balances
        // below become -80 and +80, not -180 and +180.
        money.setText("80");
        detail.findViewById(R.id.transfer_save).performClick();
        waitFor(detail::isFinishing);
        assertEquals(-80, balance(user + "-1"), 0.001);
        assertEquals(80, balance(user + "-2"), 0.001);

        // Opens a new transfer screen and history list, so the list reloads and shows the edited
        // amount.
        Activity records2 = openFrom(R.id.transfer_records);
        RecyclerView list2 = (RecyclerView) records2.findViewById(R.id.transfer_record_list);
        waitFor(() -> texts(list2).contains("80.00"));
        rowWith(list2, "80.00").performClick();
        FundTransferDetailActivity detail2 = AppHost.openStarted();
        detail2.findViewById(R.id.delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting the only transfer brings both accounts back to zero, and the test polls because
        // the delete finishes asynchronously.
        waitFor(() -> balance(user + "-1") == 0 && balance(user + "-2") == 0);
    }

    @Test
    public void transferDetailRefusesZeroAmountFutureDateAndADeletedAccount() throws Exception {
        FundTransferActivity transfer = open();
        fill(transfer, "现金", "储蓄卡", "100", 0);
        transfer.findViewById(R.id.transfer_save).performClick();
        waitFor(transfer::isFinishing);
        // The transfer is stored as a user-charge row whose ichargetype is 5. The test looks it up
        // directly so that the detail screen can be built from its charge id.
        String chargeId = DBHelper.getInstance(AppHost.app()).getUserChargeDao().queryBuilder().where()
                .eq("ichargetype", 5).queryForFirst().getChargeId();

        FundTransferDetailActivity detail = Robolectric.buildActivity(FundTransferDetailActivity.class,
                FundTransferDetailActivity.buildIntentForChargeId(AppHost.app(), chargeId)).setup().get();
        EditText money = (EditText) detail.findViewById(R.id.transfer_money);
        waitFor(() -> money.getText().length() > 0);
        assertEquals("现金", ((TextView) detail.findViewById(R.id.transfer_out_name)).getText().toString());
        assertEquals("储蓄卡", ((TextView) detail.findViewById(R.id.transfer_in_name)).getText().toString());
        money.setText("0");
        detail.findViewById(R.id.transfer_save).performClick();
        // An amount of zero is refused at save time with its own message, which differs from the
        // one for an empty amount.
        assertEquals("请输入有效金额", ShadowToast.getTextOfLatestToast());

        TextView date = (TextView) detail.findViewById(R.id.transfer_date);
        String before = date.getText().toString();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Calendar.MONTH is zero-based and is passed on unchanged, so onDateSet takes a zero-based
        // month.
        detail.onDateSet(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DATE));
        assertEquals("转账日期不可大于当前时间", ShadowToast.getTextOfLatestToast());
        // The refused date leaves the date text as it was.
        assertEquals(before, date.getText().toString());

        money.setText("0123");
        // Typing "0123" is cut to "123", so the money field drops leading zeros as the text
        // changes.
        assertEquals("123", money.getText().toString());
        // Deletes 储蓄卡 behind the open screen's back. The detail still has it selected as the
        // target, so the save that follows must notice the deletion.
        DataManager.getInstance().getFundAccountService().deleteFundAccount(AppHost.app(), LoanOwedTest.fund("-2"), false)
                .toBlocking().first();
        money.setText("80");
        detail.findViewById(R.id.transfer_save).performClick();
        waitFor(() -> "储蓄卡账户已删除，请重新选择账户".equals(ShadowToast.getTextOfLatestToast()));
        AppHost.settle(100);
        assertFalse(detail.isFinishing());
        // The refused save leaves the earlier transfer of 100 into 储蓄卡 untouched.
        assertEquals(100, balance(JZApp.getCurrentUser().getUserId() + "-2"), 0.001);
    }

    @Test
    public void periodicTransferSwitchedToOnceIsSaved() throws Exception {
        FundTransferActivity transfer = open();
        // Cycle index 1 and a start date of yesterday. After addTransferRecords runs, 现金 stands at
        // -200, so two transfers of 100 have been booked by then.
        fill(transfer, "现金", "储蓄卡", "100", 1);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        transfer.onDateSet(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DATE));
        transfer.findViewById(R.id.transfer_save).performClick();
        waitFor(transfer::isFinishing);
        AutoTransferHelper.addTransferRecords(AppHost.app(), JZApp.getCurrentUser());
        String user = JZApp.getCurrentUser().getUserId();
        assertEquals(-200, balance(user + "-1"), 0.001);

        Activity cycles = openFrom(R.id.transfer_cycles);
        RecyclerView list = (RecyclerView) cycles.findViewById(R.id.transfer_cycle_list);
        waitFor(() -> texts(list).contains("现金转至储蓄卡"));
        rowWith(list, "现金转至储蓄卡").performClick();
        FundTransferActivity edit = AppHost.openStarted();
        EditText money = (EditText) edit.findViewById(R.id.transfer_money);
        // Here the form was filled with "100", and the cycle editor shows it as "100.0".
        waitFor(() -> "100.0".equals(money.getText().toString()));
        money.setText("50");
        ((Spinner) edit.findViewById(R.id.transfer_cycle)).setSelection(0);
        edit.findViewById(R.id.transfer_save).performClick();
        waitFor(edit::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals(-250, balance(user + "-1"), 0.001);
        assertEquals(250, balance(user + "-2"), 0.001);
    }

    /**
     * Builds and fully sets up a fresh transfer screen and waits until the source-account spinner
     * has entries, since account loading is asynchronous and select() needs them.
     */
    private static FundTransferActivity open() throws Exception {
        // Its result is thrown away. The call runs before the activity is built.
        JZApp.getCurrentUser();
        FundTransferActivity transfer = Robolectric.buildActivity(FundTransferActivity.class).setup().get();
        waitFor(() -> ((Spinner) transfer.findViewById(R.id.transfer_out)).getCount() > 0);
        return transfer;
    }

    /**
     * Opens a transfer screen, taps the given button and returns the screen that the tap started.
     * It is used to reach the cycle list and the transfer history.
     */
    private static Activity openFrom(int button) throws Exception {
        FundTransferActivity transfer = open();
        transfer.findViewById(button).performClick();
        return AppHost.openStarted();
    }

    /**
     * Fills the transfer form without saving. The account names must match spinner entries
     * exactly, and cycle is a raw spinner index.
     */
    private static void fill(Activity transfer, String out, String in, String money, int cycle) {
        select((Spinner) transfer.findViewById(R.id.transfer_out), out);
        select((Spinner) transfer.findViewById(R.id.transfer_in), in);
        ((EditText) transfer.findViewById(R.id.transfer_money)).setText(money);
        ((Spinner) transfer.findViewById(R.id.transfer_cycle)).setSelection(cycle);
    }

    /**
     * Selects the entry whose item equals the name, so the spinner items must be the name strings
     * themselves. If nothing matches, it throws an AssertionError naming the missing entry instead
     * of leaving the old selection in place.
     */
    static void select(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (name.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no " + name);
    }
}
