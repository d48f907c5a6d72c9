/*
 * Shows one fund transfer, stored as a pair of linked charges (one outgoing, one incoming), and
 * lets the user edit its amount, memo, date and two accounts, or delete it. The pair arrives
 * either as a parcelable extra or is looked up from a single charge id, after which unsubscribeAll
 * copies it into the form. Clicks are ignored until mData is set, and every edit changes both
 * charges in place. Save and delete hand the pair to the transfer cycle service; saving first
 * looks up both accounts again and goes ahead only when neither is missing or has operation type
 * 2.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.service.AccountService;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.event.FundRefreshEvent;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.data.FundTransferMergeData;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.ui.JZImageView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Listens for its own clicks, for dates from the date dialog and for picks from the account
 * dialog, and each of these writes to the shared mData pair.
 */
public class FundTransferDetailActivity extends BaseActivity implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener, FundAccountDialog.FundAccountSelectListener {

    /**
     * Extra holding a FundTransferMergeData; buildIntent writes the same literal key that onCreate
     * reads.
     */
    static final String KEY_FUND_TRANSFER = "PARAM_FUND_TRANSFER";

    /**
     * Extra holding the id of one charge of the transfer, used when no merged pair is passed.
     */
    private static final String KEY_CHARGE_ID = "PARAM_CHARGE_ID";

    /**
     * For a caller that already has both charges; onCreate reads them back with
     * getParcelableExtra.
     */
    public static Intent buildIntent(Context context,FundTransferMergeData data){
        Intent intent = new Intent(context,FundTransferDetailActivity.class);
        intent.putExtra("PARAM_FUND_TRANSFER",data);
        return intent;
    }

    /**
     * For a caller that only knows one charge id; the activity then loads the matching pair itself
     * before the form is filled.
     */
    public static Intent buildIntentForChargeId(Context context,String chargeId){
        Intent intent = new Intent(context,FundTransferDetailActivity.class);
        intent.putExtra(KEY_CHARGE_ID,chargeId);
        return intent;
    }

    private View rootView;

    /**
     * The pair being edited. Edits, save and delete all work on these two charge objects directly;
     * it stays null until the intent or the charge-id lookup supplies it.
     */
    private FundTransferMergeData mData;

    private FundAccountDialog mFundAccountDialog;

    /**
     * Which side the open account picker is for: true for the outgoing charge, false for the
     * incoming one. Read by onAccountSelected.
     */
    private boolean isTransOut;

    /**
     * Created on first use by showDatePicker and reused afterwards.
     */
    private DatePickerDialog mDpd;

    /**
     * Set by the two account-container clicks; onAccountSelected ignores picks while it is false.
     */
    private boolean waitingPickFundAccount;

    /**
     * Two fixed decimals, so 12.5 is shown as 12.50.
     */
    DecimalFormat mDecimalFormat = new DecimalFormat("0.00");

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.CHINA);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_transfer_detail);
        // Null when the activity was started through buildIntentForChargeId.
        mData = getIntent().getParcelableExtra(KEY_FUND_TRANSFER);
        // Runs before the null check, so views, listeners and the account list are set up in both
        // start paths; the form is filled here only if mData is already present.
        applyToolbarSkin();
        if(mData == null){
            String chargeId = getIntent().getStringExtra(KEY_CHARGE_ID);
            if(!TextUtils.isEmpty(chargeId)){

                loadTransferByChargeId(chargeId);
            }
            else {
                // Neither extra was given, so there is nothing to show.
                finish();
            }
        }
    }

    /**
     * Binds views and listeners, fills the form from mData if there is one, then starts loading
     * the user's fund accounts for the picker.
     */
    private void applyToolbarSkin() {

        applyBackground();
        unsubscribeAll();
        loadFundAccounts();
    }

    /**
     * Loads the given charge, then uses its type id as a transfer cycle id to fetch all charges of
     * that cycle; the result is expected to be the outgoing and incoming pair.
     */
    private void loadTransferByChargeId(@NonNull String chargeId) {

        addSubscription(DataManager.getInstance().getUserChargeService().loadCharge(this,chargeId)
        .flatMap(new Func1<UserCharge, Observable<List<UserCharge>>>() {
            @Override
            public Observable<List<UserCharge>> call(UserCharge userCharge) {

                return DataManager.getInstance().getTransferCycleService()
                        .getTransferChargesByCycleId(getContext(),userCharge.getTypeId());
            }
        })
        .compose(JZApp.workerThreadChange())
        .subscribe(new Subscriber<List<UserCharge>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

                // A failure in either lookup closes the screen.
                helper.d("loadTransformData failed!",e);
                finish();
            }

            @Override
            public void onNext(List<UserCharge> userCharges) {

                handleCharges(userCharges);
            }

            public void handleCharges(List<UserCharge> charges) {

                // Exactly two charges are needed; a null list or one of any other size shows a
                // toast and finishes.
                if (charges != null && charges.size() == 2) {
                    UserCharge chargeOne = charges.get(0);
                    UserCharge chargeTwo = charges.get(1);
                    FundTransferMergeData mData = new FundTransferMergeData();
                    //账单类型 "3" 的记录为转入
                    if (chargeOne.getBillType().getId().equals("3")) {
                        mData.setOutCharge(chargeTwo);
                        mData.setInCharge(chargeOne);
                    } else {
                        mData.setOutCharge(chargeOne);
                        mData.setInCharge(chargeTwo);
                    }
                    // The local mData shadows the field, so it is assigned to the outer field
                    // here. The form is then filled from the loaded pair.
                    FundTransferDetailActivity.this.mData = mData;
                    // From here on onClick no longer returns early, so the account, date, save and
                    // delete controls start working.
                    unsubscribeAll();
                    //加载数据
                } else {
                    showToast("\u672a\u627e\u5230\u8be5\u8f6c\u8d26\u8bb0\u5f55\uff01");
                    finish();
                }
            }

        }));
    }

    /**
     * Wires the toolbar, the account dialog, input filters for amount and memo, and one click
     * listener for all five controls.
     */
    private void applyBackground() {

        rootView = findViewById(R.id.container);
        setSupportActionBar((Toolbar) ViewFinder.find(rootView,R.id.toolbar));
        mFundAccountDialog = new FundAccountDialog(getContext(),this);
        final EditText mMoneyEdit = ViewFinder.find(rootView,R.id.transfer_money);
        final EditText mMemo = ViewFinder.find(rootView,R.id.transfer_memo);
        //限制金额格式：只保留一个小数点、最多两位小数，并处理开头的 0 和小数点
        mMoneyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s.toString().contains(".")) {
                    int dot = 0;
                    // A second dot cuts the text right after the first dot, so 1.2. becomes 1. ;
                    // each setText here fires this watcher again on the new text.
                    for (int i = 0; i < s.length(); i++) {
                        if (s.charAt(i) == '.') {
                            dot++;
                        }
                        if (dot > 1) {
                            s = s.subSequence(0, s.toString().indexOf('.') + 1);
                            mMoneyEdit.setText(s);
                            mMoneyEdit.setSelection(s.length());
                            break;
                        }
                    }
                    // More than two digits after the dot are dropped: for 12.345 the dot is at
                    // index 2 and 6 - 1 - 2 = 3 > 2, so the text becomes 12.34.
                    if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                        CharSequence s1 = s.toString().subSequence(0,
                                s.toString().indexOf(".") + 3);
                        mMoneyEdit.setText(s1);
                        mMoneyEdit.setSelection(s1.length());
                        return;
                    }

                }
                if (s.toString().trim().startsWith(".")) {
                    // Text that is exactly two dots is left unchanged here.
                    if (s.toString().trim().substring(1).equals(".")) {

                        return;
                    }
                    // A leading dot gets a zero in front, so .5 becomes 0.5, with the cursor
                    // placed just after the dot.
                    s = "0" + s;
                    mMoneyEdit.setText(s);
                    mMoneyEdit.setSelection(2);
                }
                // Handles leading zeros: 00 collapses to 0 and 05 drops the zero to become 5,
                // while 0. and 0.5 pass through unchanged.
                if (s.toString().startsWith("0") && s.toString().trim().length() > 1) {

                    if (s.toString().substring(1, 2).equals("0")) {

                        mMoneyEdit.setText(s.subSequence(0, 1));
                        mMoneyEdit.setSelection(1);
                    } else if (s.toString().substring(1, 2).matches("[1-9]")) {

                        mMoneyEdit.setText(s.subSequence(1, s.length()));
                        mMoneyEdit.setSelection(s.length() - 1);
                    }

                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mMemo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The memo is capped at 15 characters; longer text, including a long paste, is cut
                // to the first 15 and a toast is shown.
                int max = 15;

                if (s.length() > max) {

                    CharSequence c = s.subSequence(0, max);
                    mMemo.setText(c);
                    mMemo.setSelection(c.length());
                    showToast("\u4e0d\u80fd\u8d85\u8fc7" + max + "\u4e2a\u5b57\u54e6");
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // All five controls go to onClick, which does nothing while mData is null.
        ViewFinder.find(rootView,R.id.delete).setOnClickListener(this);
        ViewFinder.find(rootView,R.id.transfer_out_container).setOnClickListener(this);
        ViewFinder.find(rootView,R.id.transfer_in_container).setOnClickListener(this);
        ViewFinder.find(rootView,R.id.transfer_date).setOnClickListener(this);
        ViewFinder.find(rootView,R.id.transfer_save).setOnClickListener(this);
    }

    /**
     * Copies mData into the form: amount, memo and date come from the outgoing charge, and icon,
     * color and name come from each charge's own account. Does nothing while mData is null.
     */
    private void unsubscribeAll() {

        if(mData != null){
            UserCharge out = mData.getOutCharge();
            UserCharge in = mData.getInCharge();
            EditText mMoneyEdit = ViewFinder.find(rootView,R.id.transfer_money);
            TextView mMemo = ViewFinder.find(rootView,R.id.transfer_memo);
            TextView mTransferDate = ViewFinder.find(rootView,R.id.transfer_date);
            // The outgoing charge's amount and memo stand for both, because saveTransfer writes
            // the same value to both charges; the cursor is then moved to the end of the amount.
            mMoneyEdit.setText(mDecimalFormat.format(out.getMoney()));
            mMoneyEdit.setSelection(mMoneyEdit.length());
            mMemo.setText(out.getMemo());
            // The date is shown as yyyy-MM-dd, the same format onDateSet writes.
            mTransferDate.setText(sdf.format(out.getDate()));
            JZImageView mTransferOutImg = ViewFinder.find(rootView,R.id.transfer_out_img);
            TextView mTransferOutName = ViewFinder.find(rootView,R.id.transfer_out_name);
            JZImageView mTransferInImg = ViewFinder.find(rootView,R.id.transfer_in_img);
            TextView mTransferInName = ViewFinder.find(rootView,R.id.transfer_in_name);
            mTransferOutImg.setImageState(new JZImageView.ImageStateBuilder()
                    .image(out.getFundAccount().getIcon())
                    .imageColor(out.getFundAccount().getColor()));
            mTransferInImg.setImageState(new JZImageView.ImageStateBuilder()
                    .image(in.getFundAccount().getIcon())
                    .imageColor(in.getFundAccount().getColor()));
            mTransferOutName.setText(out.getFundAccount().getAccountName());
            mTransferInName.setText(in.getFundAccount().getAccountName());
        }
    }

    /**
     * Loads the current user's fund accounts off the main thread and hands them to the account
     * dialog; on failure it only shows a toast and logs.
     */
    private void loadFundAccounts() {

        addSubscription(DataManager.getInstance().getFundAccountService()
        .getUserFundAccounts(getApplicationContext(),JZApp.getCurrentUser())
        .compose(JZApp.workerThreadChange())
        .subscribe(new Action1<List<FundAccount>>() {
            @Override
            public void call(List<FundAccount> fundAccounts) {

                handleFundAccounts(fundAccounts);
            }

            public void handleFundAccounts(List<FundAccount> fundAccounts){

                // Passes null as the second argument and -1 to selectPosition; showAccountPicker
                // later marks the account of the charge being edited.
                mFundAccountDialog.setFundAccounts(fundAccounts, null);
                mFundAccountDialog.selectPosition(-1);
            }

        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {

                handleFundAccountError(throwable);
            }
            public void handleFundAccountError(Throwable error){

                showToast("\u8bfb\u53d6\u6570\u636e\u5931\u8d25!");
                helper.d("loadFundAccount failed->",error);
            }
        }));
    }

    @Override
    public void onClick(View v) {

        // Until a transfer is loaded no control reacts, which keeps the pickers, save and delete
        // away from a null mData.
        if(mData == null){
            return;
        }
        switch (v.getId()){

            case R.id.transfer_out_container:

                // Both flags are set before the dialog shows, so onAccountSelected knows a pick is
                // wanted and which charge it belongs to.
                isTransOut = true;
                waitingPickFundAccount = true;
                showAccountPicker(true);
                break;
            case R.id.transfer_in_container:

                isTransOut = false;
                waitingPickFundAccount = true;
                showAccountPicker(false);
                break;
            case R.id.transfer_date:

                showDatePicker();
                break;
            case R.id.transfer_save:

                Analytics.onEvent(JZApp.getAppContext(),"fund_transform_edit",
                        "\u7f16\u8f91\u8f6c\u8d26\u8bb0\u5f55");
                saveTransfer();
                break;
            case R.id.delete:

                confirmDelete();
                break;
            default:
                break;
        }
    }

    /**
     * The parameter shadows the field of the same name; the dialog opens with the chosen side's
     * current account marked.
     */
    private void showAccountPicker(boolean isTransOut) {
        if(isTransOut){
            mFundAccountDialog.selectAccount(mData.getOutCharge().getFundAccount());
        }else {
            mFundAccountDialog.selectAccount(mData.getInCharge().getFundAccount());
        }
        mFundAccountDialog.show();
    }

    /**
     * The activity is both the context and the date listener, so the chosen date arrives in
     * onDateSet.
     */
    private void showDatePicker(){
        if(mDpd == null){
            mDpd = new DatePickerDialog(this,this);
            mDpd.setTitle("\u8f6c\u8d26\u65e5\u671f");
        }
        mDpd.show();
    }

    /**
     * Writes the amount and memo into both charges in memory, then hands over to
     * checkAccountsExist, which decides asynchronously whether the pair is stored.
     */
    private void saveTransfer() {

        if(mData != null){
            EditText mMoneyEdit = ViewFinder.find(rootView,R.id.transfer_money);
            EditText mMemo = ViewFinder.find(rootView,R.id.transfer_memo);
            String moneyStr = mMoneyEdit.getText().toString().trim();
            // An empty amount, one that does not parse or one that parses to zero is rejected
            // before either charge is changed.
            double money = AppUtils.parseMoney(moneyStr);
            if (money == 0) {
                showToast("\u8bf7\u8f93\u5165\u6709\u6548\u91d1\u989d");
                return;
            }

            mData.getOutCharge().setMoney(money);
            mData.getInCharge().setMoney(money);
            mData.getOutCharge().setMemo(mMemo.getText().toString());
            mData.getInCharge().setMemo(mMemo.getText().toString());
            checkAccountsExist();
        }
    }



    /**
     * Looks up both charges' accounts again by fund id and combines the two results with zipWith,
     * so the check runs only once both are known.
     */
    private void checkAccountsExist(){
        User u = JZApp.getCurrentUser();
        final FundAccount outAccount = mData.getOutCharge().getFundAccount();
        final FundAccount inAccount = mData.getInCharge().getFundAccount();
        AccountService service = DataManager.getInstance().getFundAccountService();
        addSubscription(service.getFundAccountById(this,u,outAccount.getFundId())
                .zipWith(service.getFundAccountById(this,u,inAccount.getFundId()), new Func2<FundAccount, FundAccount, Pair<FundAccount, FundAccount>>() {
                    @Override
                    public Pair<FundAccount, FundAccount> call(FundAccount fundAccount, FundAccount fundAccount2) {
                        return Pair.create(fundAccount,fundAccount2);
                    }
                })
                .subscribe(new Action1<Pair<FundAccount, FundAccount>>() {
                    @Override
                    public void call(Pair<FundAccount, FundAccount> fundAccounts) {
                        checkAccounts(fundAccounts);
                    }

                    public void checkAccounts(Pair<FundAccount, FundAccount> accounts){
                        // A missing account, or one with operation type 2, blocks the save with a
                        // toast naming that account; the outgoing side is checked first, so at
                        // most one toast shows.
                        if(accounts.first == null || accounts.first.getOperationType() == 2){
                            showToast(outAccount.getAccountName() + "\u8d26\u6237\u5df2\u5220\u9664\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u8d26\u6237");
                        }else if(accounts.second == null || accounts.second.getOperationType() == 2){
                            showToast(inAccount.getAccountName() + "\u8d26\u6237\u5df2\u5220\u9664\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u8d26\u6237");
                        }else {
                            // true selects modify in saveOrDeleteTransfer.
                            saveOrDeleteTransfer(true);
                        }
                    }


                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleAccountCheckError(throwable);
                    }

                    // An error in either lookup ends the zip and lands here, and nothing is saved.
                    public void handleAccountCheckError(Throwable throwable){
                        helper.d("getFundAccountById failed->", throwable);
                        showToast("\u8d26\u6237\u4e0d\u5b58\u5728");
                    }
                }));
    }



    /**
     * flag true modifies both charges and false deletes them, in one service call off the main
     * thread. Only a count above zero shows success, posts a FundRefreshEvent and closes the
     * screen; zero or less shows nothing.
     */
    private void saveOrDeleteTransfer(final boolean flag) {


        addSubscription(DataManager.getInstance().getTransferCycleService()
        .modifyOrDeleteTransferCharges(this, mData.getOutCharge(),mData.getInCharge(),flag)
        .compose(JZApp.workerThreadChange())
        .subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {

                handleResult(integer);
            }

            public void handleResult(Integer result){

                if(result > 0){
                    showToast( flag ? "\u4fee\u6539\u6210\u529f" : "\u5220\u9664\u6210\u529f");
                    JZApp.getEBus().post(new FundRefreshEvent());
                    finish();
                }

            }

        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                handleSaveError(throwable);
            }


            // The toast wording follows flag, as on the success path.
            public void handleSaveError(Throwable throwable){
                showToast(flag ? "\u4fee\u6539\u5931\u8d25" : "\u5220\u9664\u5931\u8d25");
                helper.d("modifyOrDeleteTransferCharge failed->", throwable);
            }

        }));
    }

    /**
     * Asks for confirmation in a dialog that does not close on outside touches; the positive
     * button starts the delete and closes the screen, and the negative button only dismisses the
     * dialog.
     */
    private void confirmDelete() {

        if(mData != null){
            AlertDialog mAd = new AlertDialog.Builder(this).create();
            mAd.setCanceledOnTouchOutside(false);
            mAd.setMessage("\u60a8\u786e\u5b9a\u8981\u5220\u9664\u6b64\u6761\u8bb0\u5f55\u5417\uff1f");
            mAd.setButton(DialogInterface.BUTTON_POSITIVE, "\u786e\u5b9a",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveOrDeleteTransfer(false);
                            dialog.dismiss();
                            finish();
                        }
                    });
            mAd.setButton(DialogInterface.BUTTON_NEGATIVE, "\u53d6\u6d88",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            mAd.show();
        }
    }

    /**
     * Applies a pick from the account dialog to the side named by isTransOut, updating its name,
     * icon, color and the charge's account. Null picks, and picks made without a preceding
     * container click, are ignored.
     */
    @Override
    public void onAccountSelected(FundAccount fundAccount) {
        if(fundAccount != null && waitingPickFundAccount){
            if(isTransOut){
                TextView mTransferOutName = ViewFinder.find(rootView,R.id.transfer_out_name);
                JZImageView mTransferOutImg = ViewFinder.find(rootView,R.id.transfer_out_img);
                mTransferOutName.setText(fundAccount.getAccountName());
                mTransferOutImg.setImageState(new JZImageView.ImageStateBuilder()
                        .image(fundAccount.getIcon())
                        .imageColor(fundAccount.getColor()));
                mData.getOutCharge().setFundAccount(fundAccount);
            }else {
                TextView mTransferInName = ViewFinder.find(rootView,R.id.transfer_in_name);
                JZImageView mTransferInImg = ViewFinder.find(rootView,R.id.transfer_in_img);
                mTransferInName.setText(fundAccount.getAccountName());
                mTransferInImg.setImageState(new JZImageView.ImageStateBuilder()
                        .image(fundAccount.getIcon())
                        .imageColor(fundAccount.getColor()));
                mData.getInCharge().setFundAccount(fundAccount);
            }
        }
    }

    /**
     * Both calendars have their time cleared before the comparison, so today is accepted and only
     * later days are refused; picking the 11th when today is the 10th shows a toast and changes
     * nothing.
     */
    @Override
    public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
        Calendar choose = Calendar.getInstance();
        AppUtils.clearTime(choose);
        // Calendar.set takes a zero-based month, so monthOfYear is passed in as that.
        choose.set(year,monthOfYear,dayOfMonth);
        Calendar today = Calendar.getInstance();
        AppUtils.clearTime(today);
        if(choose.getTime().after(today.getTime())){
            showToast("\u8f6c\u8d26\u65e5\u671f\u4e0d\u53ef\u5927\u4e8e\u5f53\u524d\u65f6\u95f4");
            return;
        }

        TextView mTransferDate = ViewFinder.find(rootView,R.id.transfer_date);
        mTransferDate.setText(sdf.format(choose.getTime()));
        // Both charges get the same date, keeping the pair in step as saveTransfer does for amount
        // and memo.
        mData.getOutCharge().setDate(choose.getTime());
        mData.getInCharge().setDate(choose.getTime());

    }
}
