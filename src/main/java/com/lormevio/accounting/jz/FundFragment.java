/*
 * Shows the user's fund accounts in a list with a total balance, and works out credit card bill
 * periods. On init it builds the list, loads account summaries through DataManager and subscribes
 * to the app event bus, so that account, user, data and credit events reload the list and
 * status-bar events redo the title padding. Each load sums every record's amount into totalMoney,
 * gives the list to the adapter, then builds bill items for tag "3" records through
 * buildCreditBill and pushes each one into the adapter. The adapter holds the edit mode; the
 * fragment swaps the complete and add buttons and catches the back key while the mode is
 * TYPE_SORT.
 */
package com.lormevio.accounting.jz;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import rx.Observable;
import rx.Subscriber;
import rx.exceptions.Exceptions;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundAccountAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.event.AccountEvent;
import com.lormevio.accounting.event.AccountUpdateEvent;
import com.lormevio.accounting.event.CreditRefreshEvent;
import com.lormevio.accounting.event.DataChangeEvent;
import com.lormevio.accounting.event.EditModeEvent;
import com.lormevio.accounting.event.FundRefreshEvent;
import com.lormevio.accounting.event.StatusBarStyleChangedEvent;
import com.lormevio.accounting.event.UserChangedEvent;
import com.lormevio.accounting.data.CreditBillItem;
import com.lormevio.accounting.data.SortableRecord;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.ui.DividerDecoration;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.Logger;
import com.skin.loader.SkinManager;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FundFragment extends BaseStateFragment implements View.OnClickListener {
    /**
     * Text view for the balance; refreshMoneyDisplay writes either the formatted totalMoney or a
     * mask into it.
     */
    private TextView leftMoney;
    /**
     * Set by showGuideIfFirstIn; stays null until that method has run once.
     */
    Boolean firstInFlag;
    private View rootView;
    private RecyclerView accountList;
    private FundAccountAdapter adapter;
    /**
     * When true the balance is masked; flipped only by the money_on_off button and read by
     * refreshMoneyDisplay.
     */
    private boolean moneyHidden;
    /**
     * Fund id of an account named by an AccountUpdateEvent of type 0; the next finished load
     * scrolls to the matching row and clears it.
     */
    private String pendingFundId;
    /**
     * Sum of all record amounts from the last load, kept so the hide/show toggle can redraw the
     * balance without reloading.
     */
    private double totalMoney;
    /**
     * Kept as a field so onSkinChanged can swap its drawable and re-attach the same decoration.
     */
    private DividerDecoration divider;
    private Logger logger = new Logger("FundFragment");

    @Override
    int getLayoutId() {
        return R.layout.fragment_fund;
    }

    @Override
    void onInitViews(View rootView, @Nullable Bundle savedInstanceState) {
        // Stored before anything else because the event handlers and display helpers below all
        // test or use rootView.
        this.rootView = rootView;
        leftMoney = (TextView) this.rootView.findViewById(R.id.left_money);

        this.rootView.findViewById(R.id.btn_transform).setOnClickListener(this);
        this.rootView.findViewById(R.id.complete_delete).setOnClickListener(this);
        this.rootView.findViewById(R.id.money_on_off).setOnClickListener(this);
        this.rootView.findViewById(R.id.add_account).setOnClickListener(this);

        accountList = (RecyclerView) this.rootView.findViewById(R.id.account_list);

        // The active skin may not supply this drawable, so the app's own resource is used as a
        // fallback.
        Drawable dividerDrawable = SkinManager.getInstance().getResources().getDrawable("skin_bg_item_divider");

        if (dividerDrawable == null) {
            dividerDrawable = ContextCompat.getDrawable(getContext(), R.drawable.skin_bg_item_divider);
        }

        divider = new DividerDecoration(dividerDrawable);

        accountList.addItemDecoration(divider);
        accountList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        adapter = new FundAccountAdapter(accountList);
        accountList.setAdapter(adapter);
        accountList.setHasFixedSize(true);

        // Padding, loading and event subscription run last, once the adapter exists, since the
        // load result and every event handler write into the adapter.
        updateTitlePadding();
        loadFundAccounts();
        subscribeEvents();
    }

    /**
     * Pushes the title below the status bar only when the activity draws under it, using the
     * status bar height as top padding, and clears the padding otherwise. The change is posted to
     * the title view so it runs on its next message loop pass. Assumes the host activity is a
     * BaseActivity.
     */
    private void updateTitlePadding() {
        if (rootView != null) {
            final View titleView = ViewFinder.findCachedView(rootView, R.id.fund_title);
            if (((BaseActivity) getActivity()).isImmersiveStatusBar()) {
                titleView.post(new Runnable() {
                    @Override
                    public void run() {
                        titleView.setPadding(0, AppUtils.getStatusBarHeight(getContext()), 0, 0);
                    }
                });
            } else {
                titleView.post(new Runnable() {
                    @Override
                    public void run() {
                        titleView.setPadding(0, 0, 0, 0);
                    }
                });
            }
        }
    }

    private void subscribeEvents() {
        // One subscription on the app-wide event bus; addSubscription keeps it so it can be
        // released with the fragment's other subscriptions. Each branch checks rootView first
        // because events can arrive before views exist.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Action1<Object>() {
            @Override
            public void call(Object event) {
                if (event instanceof EditModeEvent) {
                    handleEvent(((EditModeEvent) event));
                } else if (event instanceof AccountUpdateEvent) {
                    if (rootView != null) {
                        // 记下该账户，加载后滚动到它
                        if (((AccountUpdateEvent) event).type == 0) {
                            pendingFundId = ((AccountUpdateEvent) event).account.getFundId();
                        }
                        loadFundAccounts();
                    }
                } else if (event instanceof AccountEvent || event instanceof FundRefreshEvent) {
                    if (rootView != null) {
                        loadFundAccounts();
                    }
                } else if (event instanceof UserChangedEvent) {
                    // Only a real user switch reloads; a UserChangedEvent with changed false is
                    // ignored.
                    if (rootView != null && ((UserChangedEvent) event).changed) {
                        loadFundAccounts();
                    }
                } else if (event instanceof DataChangeEvent) {
                    if (rootView != null) {
                        loadFundAccounts();
                    }
                } else if (event instanceof CreditRefreshEvent) {
                    if (rootView != null) {
                        loadFundAccounts();
                    }
                } else if (event instanceof StatusBarStyleChangedEvent) {
                    if (rootView != null) {
                        updateTitlePadding();
                    }
                }
            }
        }));
    }

    @Override
    public void onPause() {
        // 1 为删除模式，0 为普通模式
        if (adapter != null && adapter.getMode() == FundAccountAdapter.TYPE_SORT) {
            adapter.setMode(FundAccountAdapter.TYPE_NORMAL);
        }
        super.onPause();
    }

    @Override
    protected void onSkinChanged() {
        super.onSkinChanged();

        if (rootView != null) {
            // Unlike onInitViews, no fallback here: if the new skin has no divider drawable, the
            // current one is kept.
            Drawable dividerDrawable = SkinManager.getInstance().getResources().getDrawable("skin_bg_item_divider");

            if (dividerDrawable != null) {
                // The decoration is removed and added again so the list draws with the new
                // drawable; requestLayout then forces a fresh pass.
                accountList.removeItemDecoration(divider);
                divider.setDrawable(dividerDrawable);
                accountList.addItemDecoration(divider);
                accountList.requestLayout();
            }
        }

        updateTitlePadding();
    }

    @Override
    protected void resetEditMode() {
        if (adapter != null && rootView != null) {
            adapter.setMode(FundAccountAdapter.TYPE_NORMAL);
            ViewFinder.findCachedView(rootView, R.id.complete_delete).setVisibility(View.GONE);
            ViewFinder.findCachedView(rootView, R.id.add_account).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Brings the two header buttons in line with whatever mode the adapter is now in, then
     * installs or removes the back-key handler to match.
     */
    private void handleEvent(EditModeEvent event) {
        if (rootView != null) {
            if (adapter.getMode() == FundAccountAdapter.TYPE_NORMAL) {
                ViewFinder.findCachedView(rootView, R.id.complete_delete).setVisibility(View.GONE);
                ViewFinder.findCachedView(rootView, R.id.add_account).setVisibility(View.VISIBLE);
            } else {
                ViewFinder.findCachedView(rootView, R.id.complete_delete).setVisibility(View.VISIBLE);
                ViewFinder.findCachedView(rootView, R.id.add_account).setVisibility(View.GONE);
            }
            if (adapter != null && adapter.getMode() == FundAccountAdapter.TYPE_SORT) {
                //进入删除模式拦截系统的返回键事件
                rootView.setFocusableInTouchMode(true);
                rootView.requestFocus();
                rootView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Acts only on the key release, so the press event falls through with
                        // false; the release switches back to normal mode and consumes the key.
                        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && adapter != null && rootView != null) {
                            adapter.setMode(FundAccountAdapter.TYPE_NORMAL);
                            ViewFinder.findCachedView(rootView, R.id.complete_delete).setVisibility(View.GONE);
                            ViewFinder.findCachedView(rootView, R.id.add_account).setVisibility(View.VISIBLE);
                            rootView.setFocusable(false);
                            return true;
                        }
                        return false;
                    }
                });
            } else {
                // Outside sort mode the listener is dropped so the back key reaches the activity
                // again.
                rootView.setOnKeyListener(null);
            }
        }
    }

    /**
     * Loads the summary list, flattens it into single records, adds the due repayment sum to each
     * tag "3" record, and collects the records back into one list before delivering it to
     * applyAccounts. A failure is only logged, so the list and balance keep their previous values.
     */
    private void loadFundAccounts() {

        final User user = JZApp.getCurrentUser();

        addSubscription(DataManager.getInstance().getUserChargeService().loadSummaries(getContext().getApplicationContext(), user)
                .flatMap(new Func1<List<SortableRecord>, Observable<SortableRecord>>() {
                    @Override
                    public Observable<SortableRecord> call(List<SortableRecord> sortableRecords) {
                        return Observable.from(sortableRecords);
                    }
                }).flatMap(new Func1<SortableRecord, Observable<SortableRecord>>() {
                    @Override
                    public Observable<SortableRecord> call(final SortableRecord sortableRecord) {
                        // Tag "3" marks credit records here; their amount becomes amount plus the
                        // repayment sum due, fetched by the record's name. Example: amount -1200.0
                        // with a due sum of 300.0 gives -900.0.
                        if (sortableRecord.getTag().equals("3")) {
                            return Observable.just(sortableRecord).zipWith(DataManager.getInstance().getCreditRepaymentService().getCreditRepayDueChargeSum(getContext(), user, sortableRecord.getName()),
                                    new Func2<SortableRecord, Double, SortableRecord>() {
                                        @Override
                                        public SortableRecord call(SortableRecord sortableRecord, Double amount) {
                                            sortableRecord.setAmount(sortableRecord.getAmount() + amount);
                                            return sortableRecord;
                                        }
                                    });
                        } else {
                            return Observable.just(sortableRecord);
                        }
                    }
                }).toList()
                .compose(JZApp.<List<SortableRecord>>workerThreadChange())
                .subscribe(new Subscriber<List<SortableRecord>>() {
                    @Override
                    public void onCompleted() {
                        logger.info("loadFundAccounts complete");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error("loadFundAccounts failed!", e);
                    }

                    @Override
                    public void onNext(List<SortableRecord> sortableRecords) {
                        applyAccounts(sortableRecords);
                    }

                    // Example: records of 100.5, -20.0 and 3.0 give totalMoney 83.5, shown as
                    // "83.50".
                    private void applyAccounts(List<SortableRecord> sortableRecords) {
                        double money = 0;
                        for (SortableRecord record : sortableRecords) {
                            money += record.getAmount();
                        }
                        totalMoney = money;
                        refreshMoneyDisplay();

                        // The adapter gets the list before credit items are loaded, so
                        // updateCredit has rows to attach them to.
                        adapter.setData(sortableRecords, false);

                        loadCreditMessages(sortableRecords);

                        if (!TextUtils.isEmpty(pendingFundId)) {
                            // Linear search for the pending id among record names; if no name
                            // matches, position ends equal to the list size.
                            int position = 0;
                            int size = sortableRecords.size();
                            while (position < size) {
                                SortableRecord record = sortableRecords.get(position);
                                if (pendingFundId.equals(record.getName())) {
                                    break;
                                }
                                position++;
                            }
                            // Cleared before scrolling so a later reload does not jump to the same
                            // account again.
                            pendingFundId = null;
                            accountList.getLayoutManager().scrollToPosition(position);
                        }
                    }
                }));
    }

    /**
     * For every tag "3" record, looks up its credit extra by the record name, builds a bill item
     * with transaction amounts, and sends each item to the adapter as it arrives. A null list does
     * nothing.
     */
    private void loadCreditMessages(List<SortableRecord> sortableRecords) {
        if (sortableRecords != null) {
            addSubscription(Observable.from(sortableRecords)
                    .filter(new Func1<SortableRecord, Boolean>() {
                        @Override
                        public Boolean call(SortableRecord sortableRecord) {
                            return "3".equals(sortableRecord.getTag());
                        }
                    }).flatMap(new Func1<SortableRecord, Observable<CreditExtra>>() {
                        @Override
                        public Observable<CreditExtra> call(SortableRecord sortableRecord) {
                            return DataManager.getInstance().getCreditExtraService().getCreditExtraByFundId(getContext(), sortableRecord.getName());
                        }
                    }).flatMap(new Func1<CreditExtra, Observable<CreditBillItem>>() {
                        @Override
                        public Observable<CreditBillItem> call(CreditExtra creditExtra) {
                            // Passing true asks for spent and remain amounts, which are only
                            // fetched when the bill is current.
                            return buildCreditBill(getContext(), creditExtra, true);
                        }
                    })
                    .compose(JZApp.<CreditBillItem>workerThreadChange())
                    .subscribe(new Subscriber<CreditBillItem>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            logger.error("loadCreditMsgFromAllFunds failed!", e);
                        }

                        @Override
                        public void onNext(CreditBillItem item) {
                            showCreditItem(item);
                        }

                        private void showCreditItem(CreditBillItem item) {
                            adapter.updateCredit(item);
                        }
                    }));
        }
    }

    /**
     * Builds one CreditBillItem for a card from today's date, its statement day and its payment
     * due day; a null extra gives an empty observable. The item records the bill month, days from
     * today to the payment date and bill date, and whether the bill is current. When
     * loadTransAmount is true and the bill is current, spent and remain are filled from the fund's
     * charge totals over the bill range. Public and static so other screens can build the same
     * item.
     */
    public static Observable<CreditBillItem> buildCreditBill(final Context context, final CreditExtra extra, final boolean loadTransAmount) {
        if (extra == null) return Observable.empty();
        // Only the application context is kept for the deferred query, not the caller's context.
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<CreditBillItem>() {
            @Override
            public void call(final Subscriber<? super CreditBillItem> subscriber) {
                final CreditBillItem result = new CreditBillItem(extra);
                boolean isCurrent = false;
                int currentMonth;
                Date paymentDate; // 还款日
                Date billDate; // 账单日
                // A single calendar starts at today and is moved month by month below; the order
                // of add and set calls decides which month each date lands in.
                Calendar cal = Calendar.getInstance(); // 当前时间
                Date nowDate = cal.getTime();
                int currentDay = cal.get(Calendar.DATE); // 当前日
                int statementDay = extra.getBillDate(); // 账单日
                int paymentDay = extra.getPaymentDueDate(); // 还款日

                // Example with statement day 20 and payment day 5: on the 3rd the bill is current,
                // belongs to last month, and is paid on this month's 5th; on the 10th the next
                // bill closes this month's 20th and is paid next month's 5th; on the 25th the bill
                // is current and is paid next month's 5th.
                if (paymentDay < statementDay) { // 如还款日为次月
                    if (currentDay < paymentDay) { // 当前账单上个月账单
                        isCurrent = true;
                        cal.add(Calendar.MONTH, -1);
                        currentMonth = cal.get(Calendar.MONTH);
                        cal.add(Calendar.MONTH, 1);
                        // Clamping to the month's real length keeps a due day such as 31 on the
                        // last day of a shorter month instead of rolling into the next one.
                        cal.set(Calendar.DATE, Math.min(cal.getActualMaximum(Calendar.DATE), paymentDay));
                        paymentDate = cal.getTime();
                        cal.set(Calendar.DATE, Math.min(cal.getActualMaximum(Calendar.DATE), statementDay));
                        billDate = cal.getTime();
                    } else if (currentDay >= paymentDay && currentDay < statementDay) { //当前账单下期账单
                        currentMonth = cal.get(Calendar.MONTH);
                        cal.set(Calendar.DATE, Math.min(cal.getActualMaximum(Calendar.DATE), statementDay));
                        billDate = cal.getTime();
                        cal.add(Calendar.MONTH, 1);
                        cal.set(Calendar.DATE, Math.min(cal.getActualMaximum(Calendar.DATE), paymentDay));
                        paymentDate = cal.getTime();
                    } else { // 当前账单次月还款日
                        isCurrent = true;
                        currentMonth = cal.get(Calendar.MONTH);
                        cal.add(Calendar.MONTH, 1);
                        cal.set(Calendar.DATE, Math.min(cal.getActualMaximum(Calendar.DATE), paymentDay));
                        paymentDate = cal.getTime();
                        cal.set(Calendar.DATE, Math.min(cal.getActualMaximum(Calendar.DATE), statementDay));
                        billDate = cal.getTime();
                    }
                } else { // 还款日为当月
                    // Example with statement day 5 and payment day 20: on the 10th the bill is
                    // current and paid this month's 20th, with the next bill date next month's
                    // 5th; on the 3rd both dates are this month's; on the 25th both move to next
                    // month.
                    if (currentDay >= statementDay && currentDay <= paymentDay) { // 当前账单下期账单
                        isCurrent = true;
                        int currentMaxDay = cal.getActualMaximum(Calendar.DATE);
                        currentMonth = cal.get(Calendar.MONTH);
                        cal.set(Calendar.DATE, Math.min(currentMaxDay, paymentDay));
                        paymentDate = cal.getTime();
                        cal.set(Calendar.DATE, Math.min(currentMaxDay, statementDay));
                        // The date is clamped to this month's length before the month is moved, so
                        // the bill date is next month's statement day.
                        cal.add(Calendar.MONTH, 1);
                        billDate = cal.getTime();
                    } else if (currentDay < statementDay && currentDay < paymentDay) { // 当前账单当月账单
                        currentMonth = cal.get(Calendar.MONTH);
                        int currentMaxDay = cal.getActualMaximum(Calendar.DATE);
                        cal.set(Calendar.DATE, Math.min(currentMaxDay, paymentDay));
                        paymentDate = cal.getTime();
                        cal.set(Calendar.DATE, Math.min(currentMaxDay, statementDay));
                        billDate = cal.getTime();
                    } else {  // 当前账单下月账单
                        cal.add(Calendar.MONTH, 1);
                        int nextMaxDay = cal.getActualMaximum(Calendar.DATE);
                        cal.set(Calendar.DATE, Math.min(nextMaxDay, paymentDay));
                        // Read after moving to next month, so currentMonth names next month in
                        // this branch.
                        currentMonth = cal.get(Calendar.MONTH);
                        paymentDate = cal.getTime();
                        cal.set(Calendar.DATE, Math.min(nextMaxDay, statementDay));
                        billDate = cal.getTime();
                    }
                }

                // Calendar months run from 0, so 1 is added to give months 1 to 12.
                result.setMonth(currentMonth + 1);
                result.setPaymentDays(AppUtils.daysBetween(paymentDate, nowDate));
                result.setBillDays(AppUtils.daysBetween(billDate, nowDate));
                result.setCurrent(isCurrent);

                if (loadTransAmount && isCurrent) {
                    Calendar billCal = Calendar.getInstance();
                    // The range starts on the statement day of currentMonth and ends on the
                    // payment day. The end moves one month later when payment falls in the next
                    // month. The year is the latest one in which currentMonth is not after today.
                    billCal.set(Calendar.DATE, 1);
                    // Example: when currentMonth is 11 and today is in month 0, the range belongs
                    // to last year.
                    if (currentMonth > billCal.get(Calendar.MONTH)) {
                        billCal.add(Calendar.YEAR, -1);
                    }
                    billCal.set(Calendar.MONTH, currentMonth);
                    int maxDay = billCal.getActualMaximum(Calendar.DATE);
                    billCal.set(Calendar.DATE, Math.min(maxDay, extra.getBillDate()));
                    Date billStartDate = billCal.getTime();
                    billCal.set(Calendar.DATE, Math.min(maxDay, paymentDay));
                    if (paymentDay < statementDay) {
                        // 还款日为次月
                        billCal.add(Calendar.MONTH, 1);
                    }
                    Date billEndDate = billCal.getTime();

                    // The query is added to the subscriber, so unsubscribing from the bill item
                    // also stops it; its errors are passed to the subscriber through
                    // throwOrReport.
                    subscriber.add(DataManager.getInstance().getChargeService().getFundPeriodTotal(appContext, extra.getFundAccount().getFundId(), billStartDate, billEndDate)
                            .subscribe(new Action1<double[]>() {
                                @Override
                                public void call(double[] values) {
                                    applyAmounts(values);
                                }

                                private void applyAmounts(double[] values) {
                                    // The first value is the spent amount and the second the
                                    // remaining amount.
                                    result.setSpent(values[0]);
                                    result.setRemain(values[1]);
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    Exceptions.throwOrReport(throwable, subscriber);
                                }
                            }));
                }
                // The item is emitted once and the stream completes, so each extra gives exactly
                // one item.
                subscriber.onNext(result);
                subscriber.onCompleted();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.money_on_off://金钱开关
                // Only the display changes; totalMoney keeps its value, so toggling back shows the
                // amount at once.
                moneyHidden = !moneyHidden;
                refreshMoneyDisplay();
                break;
            case R.id.btn_transform://转账
                Analytics.onEvent(getContext(), "fund_transform", "资金-转账");
                Intent intent2 = new Intent(getContext(), FundTransferActivity.class);
                startActivity(intent2);
                break;
            case R.id.add_account://添加账户
                Intent intent3 = new Intent(getContext(), FundAccountTypeActivity.class);
                startActivity(intent3);
                Analytics.onEvent(JZApp.getAppContext(), "add_fund_account", "添加资金账户");
                break;
            case R.id.complete_delete:
                // Leaves edit mode directly and swaps the buttons by hand, the same steps the
                // back-key handler takes.
                adapter.setMode(FundAccountAdapter.TYPE_NORMAL);
                ViewFinder.findCachedView(rootView, R.id.add_account).setVisibility(View.VISIBLE);
                v.setVisibility(View.GONE);
                break;
            default:
                break;
        }

    }

    /**
     * Shows totalMoney with two decimals, e.g. 83.5 as "83.50", or six asterisks when hidden, and
     * sets the eye icon to match. Needs rootView and leftMoney, so it only works after
     * onInitViews.
     */
    private void refreshMoneyDisplay() {
        ImageView iv_toggle = (ImageView) ViewFinder.findCachedView(rootView, R.id.money_on_off);
        if (!moneyHidden) {
            DecimalFormat df = new DecimalFormat("0.00");
            leftMoney.setText(df.format(totalMoney));
            iv_toggle.setImageResource(R.drawable.ic_eye_open);
        } else {
            iv_toggle.setImageResource(R.drawable.ic_eye_close);
            leftMoney.setText("******");
        }
    }

    public void showGuideIfFirstIn() {
        // Only users who have not registered and still have the first-in flag set see the guide.
        firstInFlag = !JZApp.getCurrentUser().isUserRegistered() && AppUtils.isFirstIn(getActivity(), "mIsFirstIn_1.3");
        if (firstInFlag) {
            final Dialog dialog = new Dialog(getActivity(), R.style.dialog_fullscreen);
            dialog.setContentView(R.layout.guide_fund);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            // The flag is stored as false right after showing, so the guide appears once even
            // though this runs each time the page becomes visible.
            AppUtils.putSpValue(getActivity(), "mIsFirstIn_1.3", false);

            // Tapping the guide image or outside the dialog closes it.
            dialog.findViewById(R.id.fund_guide).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    @Override
    public void onUserVisibleChanged(boolean isVisibleToUser) {
        super.onUserVisibleChanged(isVisibleToUser);
        // Checked on every visible change; the stored flag is what limits the guide to one
        // showing.
        if (isVisibleToUser) {
            showGuideIfFirstIn();
        }
    }
}
