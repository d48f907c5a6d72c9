/*
 * Drives the main ledger screen: a day-grouped list of charges loaded seven days per page, a
 * budget message, this month's income and spending, and a set of floating buttons with a fading
 * date header. onCreateView inflates the layout, wires the views in initViews, starts the budget,
 * charge and month-summary loads, and routes app event-bus messages to handler methods. Scroll
 * callbacks keep scrollOffset current; that offset picks the date shown in the header and, on
 * scroll-state changes, the month whose summary is loaded. When the add or edit activity returns a
 * record, the record is queued in pendingRecords and the first page is reloaded with fromPending
 * set. animateNewItems then finds that record in the new list, scrolls to it and animates it. The
 * month-summary load uses its own subscription field, which is cancelled before each new load and
 * in onDestroyView; the other loads go through addSubscription.
 */
package com.lormevio.accounting.jz;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.JZLinearLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.AccountingItemAnimator;
import com.lormevio.accounting.adapter.DailyRecordAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.BudgetOutData;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.DayGroupItem;
import com.lormevio.accounting.data.EditChargeEvent;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.BudgetRemindDialog;
import com.lormevio.accounting.event.AccountErrorEvent;
import com.lormevio.accounting.event.AccountEvent;
import com.lormevio.accounting.event.BooksChangedEvent;
import com.lormevio.accounting.event.BudgetRefreshEvent;
import com.lormevio.accounting.event.DrawerOpenEvent;
import com.lormevio.accounting.event.ReloadDataEvent;
import com.lormevio.accounting.event.StatusBarStyleChangedEvent;
import com.lormevio.accounting.event.UserChangedEvent;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.LoadingDrawable;
import com.lormevio.accounting.ui.MainPullView;
import com.lormevio.accounting.ui.TakeAccountDrawable;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.LoadMoreHelper;
import com.lormevio.accounting.util.Logger;
import com.skin.loader.SkinManager;
import com.skin.loader.SkinResources;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Registers itself as the click listener for every button it wires and as the adapter's load-more
 * listener, which supplies reloadData.
 */
public class AccountFragment extends BaseFragment implements View.OnClickListener, LoadMoreHelper.OnLoadMoreListener {

    /**
     * Request codes for the record editor; the edit code is the add code plus one, so
     * onActivityResult can tell the two apart by value.
     */
    private static final int REQUEST_ADD_RECORD = 0x111;//添加记录启动类型标识
    private static final int REQUEST_EDIT_RECORD = REQUEST_ADD_RECORD + 1; //编辑返回类型

    /**
     * Page size in days passed to the charge query; showCharges also compares the grouped list's
     * size against it to decide whether another page may exist.
     */
    private static final int WEEK_DAYS = 7;

    /**
     * True while the add or edit activity is open. onDataChanged skips its own list reload while
     * this is set, except for event type 2, so the onActivityResult path does the reload and
     * animation. The value is saved and restored across instance state.
     */
    private boolean toAddRecord = false;
    /**
     * Records returned by the editor that still wait to be found in the reloaded list and
     * animated; animateNewItems consumes them.
     */
    private List<PendingRecord> pendingRecords = new ArrayList<>(2);
    private View rootView;

    /**
     * Vertical scroll position of the list in pixels. onScrolled accumulates it from dy and
     * handleScrollIdle recomputes it from the first fully visible row. Integer.MIN_VALUE marks an
     * empty or reset list and is below any -paddingTop, so updateDateHeader hides the header for
     * it.
     */
    private int scrollOffset = Integer.MIN_VALUE;

    private Logger logger = new Logger("AccountFragment");

    /**
     * Fixed row height used to convert between a pixel offset and an adapter position, which
     * treats every row as this tall.
     */
    private float itemHeight;

    /**
     * Distance from the top of the pull view to the date header, measured after the first layout.
     */
    private float headerOffset;

    private final int scrollThreshold = 200;

    /**
     * Floating date header; its tag caches the Date it currently shows.
     */
    TextView dateText;
    FloatingActionButton moreButton, searchButton, scrollUpButton;
    private DailyRecordAdapter chargeAdapter;
    /**
     * Restores the pull view to full progress. finishUpdate posts it 350 ms late on API levels
     * below 21, and onDestroyView removes any pending post.
     */
    private Runnable resetPullRunnable = new Runnable() {
        @Override
        public void run() {
            ((MainPullView) ViewFinder.findCachedView(rootView, R.id.account_content)).setPullProgress(1f);
        }
    };
    /**
     * Date most recently passed to loadMonthSummary; handleScrollIdle compares the anchor row's
     * date against it before requesting another summary.
     */
    private Date selectedDate = null;
    /**
     * Holds only the month-summary request, so a newer summary load can cancel an older one before
     * the older one writes to the views.
     */
    private Subscription subscription;
    /**
     * Limits the budget reminder dialog to one showing per fragment instance.
     */
    private boolean reminderShown = false;//true: 已经提醒，不再提醒
    /**
     * Lazily built animator listeners that carry a skin tint; refreshUi clears both so they are
     * rebuilt with the current skin's colors.
     */
    private android.animation.Animator.AnimatorListener expandListener;
    private Animator.AnimatorListener collapseListener;
    /**
     * Builds the view and then starts the three data loads, which run independently. The bus
     * subscription is registered through addSubscription. The bus dispatch checks types in order,
     * and any message type not listed is ignored.
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        initViews();
        // Restores whether the editor was open, so a recreated fragment still defers to
        // onActivityResult for the reload.
        if (savedInstanceState != null) {
            toAddRecord = savedInstanceState.getBoolean("mIsToAddRecord");
        }
        loadBudgets();
        loadCharges(null, false, false);
        loadMonthSummary(new Date(), false);
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                if (o instanceof AccountEvent) {
                    onDataChanged((AccountEvent) o);
                } else if (o instanceof EditChargeEvent) {
                    onEditRecord((EditChargeEvent) o);
                } else if (o instanceof BudgetRefreshEvent) {
                    onRecordsChanged((BudgetRefreshEvent) o);
                } else if (o instanceof UserChangedEvent) {
                    onAccountReloaded((UserChangedEvent) o);
                } else if (o instanceof BooksChangedEvent) {
                    onChargeEvent((BooksChangedEvent) o);
                }else if (o instanceof ReloadDataEvent){
                    showLoading();
                }else if (o instanceof AccountErrorEvent){
                    hideLoading();
                }else if (o instanceof StatusBarStyleChangedEvent){
                    updateTitlePadding();
                }
            }
        }));
        return rootView;
    }
    /*加载数据中显示进度加载框*/
    void showLoading(){
        ViewFinder.findCachedView(rootView,R.id.iv_divider).setVisibility(View.GONE);
        ViewFinder.findCachedView(rootView,R.id.ll_loading).setVisibility(View.VISIBLE);
        final ImageView loading = (ImageView)ViewFinder.findCachedView(rootView,R.id.iv_dataloading);
        int color = SkinManager.getInstance().getResources().getColor("skin_color_data_loading");
        color = color == -1 ? Color.parseColor("#cccccc") : color;
        LoadingDrawable loadingDrawable = new LoadingDrawable(color);
        loading.setImageDrawable(loadingDrawable);
        loadingDrawable.start();
    }
    /**加载数据中隐藏进度加载框*/
    void hideLoading(){
        View loadingView = ViewFinder.findCachedView(rootView,R.id.ll_loading);
        if(loadingView.getVisibility() == View.VISIBLE){
            ViewFinder.findCachedView(rootView,R.id.iv_divider).setVisibility(View.VISIBLE);
            final ImageView loading = (ImageView)ViewFinder.findCachedView(rootView,R.id.iv_dataloading);
            LoadingDrawable loadingDrawable = (LoadingDrawable)loading.getDrawable();
            if(loadingDrawable != null){
                loadingDrawable.stop();
                loading.setImageDrawable(null);
            }
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("mIsToAddRecord", toAddRecord);
        super.onSaveInstanceState(outState);
    }

    /**
     * Clears any long-press edit selection (-1 means none) before the fragment leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        if (chargeAdapter != null) {
            chargeAdapter.setEditPosition(-1);
        }
        super.onPause();
    }

    /**
     * Finishes running item animations and detaches the animator so none outlive the view. It also
     * drops a queued pull reset and cancels the month-summary request, which is not tracked by
     * addSubscription.
     */
    @Override
    public void onDestroyView() {
        RecyclerView recyclerView = (RecyclerView) ViewFinder.findCachedView(rootView, R.id.account_list);
        recyclerView.getItemAnimator().endAnimations();
        recyclerView.setItemAnimator(null);
        JZApp.getDefaultUIHandler().removeCallbacks(resetPullRunnable);
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        super.onDestroyView();

    }

    /**
     * Reapplies skin colors. Clearing the cached listeners forces getExpandListener and
     * getCollapseListener to read the new tints. A visible loading drawable is recolored only when
     * the skin defines the color (not -1).
     */
    @Override
    protected void refreshUi() {
        super.refreshUi();
        expandListener = null;
        collapseListener = null;
        ImageView loading = (ImageView)ViewFinder.findCachedView(rootView,R.id.iv_dataloading);
        LoadingDrawable loadingDrawable = (LoadingDrawable)loading.getDrawable();
        if(loading.getVisibility() == View.VISIBLE && loadingDrawable != null ){
            int color = SkinManager.getInstance().getResources().getColor("skin_color_data_loading");
            if(color != -1){
                loadingDrawable.setColor(color);
            }
        }
        updateFabTint();
        updateTitlePadding();
    }

    /**
     * Posts the padding change so it runs after layout. The title gets a top padding equal to the
     * status-bar height in immersive mode and no padding otherwise; a StatusBarStyleChangedEvent
     * calls this again.
     */
    void updateTitlePadding(){
        final View title = ViewFinder.findCachedView(rootView,R.id.title);
        if(((BaseActivity)getActivity()).isImmersiveStatusBar()){
            title.post(new Runnable() {
                @Override
                public void run() {
                    title.setPadding(0, AppUtils.getStatusBarHeight(getContext()),0, 0);
                }
            });
        } else {
            title.post(new Runnable() {
                @Override
                public void run() {
                    title.setPadding(0,0,0,0);
                }
            });
        }
    }
    /**
     * Wires the list, buttons, gestures, pull-to-add and key handling. The order matters for the
     * fields: dateText and the three buttons are assigned near the end, and updateFabTint reads
     * them only after that.
     */
    private void initViews() {
        updateTitlePadding();
        RecyclerView recyclerView = (RecyclerView) ViewFinder.findCachedView(rootView, R.id.account_list);
        final JZLinearLayoutManager layoutManager = new JZLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new AccountingItemAnimator());
        final ImageView takeAccountButton = (ImageView) ViewFinder.findCachedView(rootView, R.id.take_account);
        final TakeAccountDrawable animatedDrawable = new TakeAccountDrawable();
        takeAccountButton.setImageDrawable(animatedDrawable);

        TextView budetText = (TextView) ViewFinder.findCachedView(rootView, R.id.budget_msg);
        budetText.setOnClickListener(this);
        ViewFinder.findCachedView(rootView, R.id.account_books).setOnClickListener(this);
        ViewFinder.findCachedView(rootView, R.id.btn_float_search).setOnClickListener(this);
        ViewFinder.findCachedView(rootView, R.id.btn_float_scroll_up).setOnClickListener(this);
        ViewFinder.findCachedView(rootView, R.id.btn_float_more).setOnClickListener(this);

        takeAccountButton.setOnClickListener(this);
        rootView.findViewById(R.id.calendar_container).setOnClickListener(this);

        // The adapter calls back into reloadData through this listener when it needs the next
        // page.
        chargeAdapter = new DailyRecordAdapter(getContext(), recyclerView);
        chargeAdapter.setLoadMoreListener(this);
        recyclerView.setAdapter(chargeAdapter);
        updateDayOfMonth();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Accumulates the offset between idle resyncs; a resync in handleScrollIdle
                // corrects any drift.
                scrollOffset += dy;
                updateDateHeader(recyclerView, scrollOffset);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Runs on every scroll-state change, not only on idle, and recomputes scrollOffset
                // from the visible rows each time.
                handleScrollIdle(recyclerView, layoutManager, newState);
            }
        });
        // onDown returns true so the detector keeps receiving the gesture and can confirm single
        // taps; a confirmed tap clears the edit selection without consuming the event.
        final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                chargeAdapter.setEditPosition(-1); //cancel main item longclick selection.
                return false;
            }
        });
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
        // Sizes the empty-list image once it has a width, and stores that base height in the
        // image's tag.
        adjustEmptyHeight();

        final ImageView emptyListImage = (ImageView) ViewFinder.findCachedView(rootView, R.id.empty_list_main);
        final MainPullView pullView = (MainPullView) ViewFinder.findCachedView(rootView, R.id.account_content);
        // The pull gesture animates the take-account drawable and, while the list is empty,
        // stretches the empty image. A triggered pull opens the editor as if the button were
        // tapped.
        pullView.setPullListener(new MainPullView.PullListener() {
            @Override
            public void onPullStart() {
                setEmptyHeightOffset(0);
                animatedDrawable.start();
            }

            @Override
            public void onPull(float percent) {
                if (emptyListImage.getVisibility() == View.VISIBLE) {
                    // The value from onPull is truncated to an int and added to the empty image's
                    // base height as extra pixels.
                    setEmptyHeightOffset((int) percent);
                }
            }

            @Override
            public void onPullEnd(boolean triggered) {
                setEmptyHeightOffset(0);
                animatedDrawable.stop();
                if (triggered) {
                    Analytics.onEvent(JZApp.getAppContext(), "pull_add_record", "下拉记一笔");
                    // View.callOnClick exists only from API 15; older devices use performClick to
                    // reach the same onClick handler.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        ViewFinder.findCachedView(rootView, R.id.take_account).callOnClick();
                    } else {
                        ViewFinder.findCachedView(rootView, R.id.take_account).performClick();
                    }
                }
            }

            // Uses the base height saved in the tag by adjustEmptyHeight. If the tag is not set
            // yet, it schedules that measurement instead of resizing, so this call has no visible
            // effect.
            void setEmptyHeightOffset(int offset) {
                if (emptyListImage.getTag() != null) {
                    int baseHeight = (int) emptyListImage.getTag();
                    ViewGroup.LayoutParams lp = emptyListImage.getLayoutParams();
                    lp.height = baseHeight + offset;
                    emptyListImage.setLayoutParams(lp);
                } else {
                    adjustEmptyHeight();
                }
            }
        });
        setupBooksIcon();

        // The root must be focusable and hold focus for its key listener to receive the back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // A back-key release while a row with a positive edit position is selected only
                // clears the selection and consumes the key; any other key event falls through.
                if (chargeAdapter.getEditPosition() > 0 && event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    chargeAdapter.setEditPosition(-1);
                    return true;
                }
                return false;
            }
        });

        itemHeight = getResources().getDimension(R.dimen.charge_flow_item_height);

        // Runs after layout, when both tops are known. It reads dateText, which is assigned below;
        // this works because the post runs only after initViews has returned.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                headerOffset = dateText.getTop() - pullView.getTop();
            }
        });
        dateText = (TextView) rootView.findViewById(R.id.btn_date_time);
        moreButton = (FloatingActionButton) rootView.findViewById(R.id.btn_float_more);
        searchButton = (FloatingActionButton) rootView.findViewById(R.id.btn_float_search);
        scrollUpButton = (FloatingActionButton) rootView.findViewById(R.id.btn_float_scroll_up);
        updateFabTint();
    }

    /**
     * Picks tints from the skin, or from app resources when the skin has no primary tint. The more
     * button uses the second tint while the scroll-up button is visible (expanded) and the primary
     * tint otherwise.
     */
    private void updateFabTint() {
        ColorStateList defaultTint = SkinManager.getInstance().getResources().getColorStateList("skin_color_float_btn_primary");
        ColorStateList secondTint = SkinManager.getInstance().getResources().getColorStateList("skin_color_float_btn_second");
        if (defaultTint != null) {
            moreButton.setBackgroundTintList(scrollUpButton.getVisibility() != View.VISIBLE ? defaultTint : secondTint);
            searchButton.setBackgroundTintList(defaultTint);
            scrollUpButton.setBackgroundTintList(defaultTint);
        } else {
            defaultTint = ContextCompat.getColorStateList(getContext(), R.color.skin_color_float_btn_primary);
            secondTint = ContextCompat.getColorStateList(getContext(), R.color.skin_color_float_btn_second);
            moreButton.setBackgroundTintList(scrollUpButton.getVisibility() != View.VISIBLE ? defaultTint : secondTint);
            searchButton.setBackgroundTintList(defaultTint);
            scrollUpButton.setBackgroundTintList(defaultTint);
        }
    }

    /**
     * Shows or hides the floating date header and sets its text to the date of the row under it.
     * At or above the list's top padding, including the MIN_VALUE reset, the header fades out.
     */
    private void updateDateHeader(RecyclerView recyclerView, int scrollOffset) {
        if (scrollOffset <= -recyclerView.getPaddingTop()) {
            animateHeader(false);
            return;
        }
        // The header is only faded in while the more button is hidden, so repeated scroll
        // callbacks do not restart the animation.
        if (ViewFinder.findCachedView(rootView, R.id.btn_float_more).getVisibility() != View.VISIBLE) {
            animateHeader(true);
        }
        // Maps the pixel offset to a row index. With itemHeight 100, date text height 40,
        // headerOffset 60 and scrollOffset 250, this gives (250 + 60 - 30) / 100 = 2.8, which
        // truncates to row 2.
        int groupPos = (int) ((scrollOffset + headerOffset + (dateText.getHeight() - itemHeight) / 2) / itemHeight);
        List<DayGroupItem> datas = chargeAdapter.getItems();
        if (groupPos < 0 || groupPos >= datas.size()) {
            return;
        }
        Date date;
        // An entry of viewType 0 carries no usable date here, so the date is read from the entry
        // after it.
        if (datas.get(groupPos).viewType == 0) {
            date = datas.get(groupPos + 1).chargeItem.getDate();
        } else {
            date = datas.get(groupPos).chargeItem.getDate();
        }
        Date dateTag = (Date) dateText.getTag();
        // Formats only when the date differs from the cached tag, which avoids creating a
        // formatter on every scroll pixel.
        if (dateTag == null || date.getTime() != dateTag.getTime()) {
            dateText.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date));
            dateText.setTag(date);
        }
    }

    /**
     * Clears the edit selection and resyncs scrollOffset from the first fully visible row. It then
     * refreshes the budget text at the top, or the month summary for the visible row's month
     * further down.
     */
    private void handleScrollIdle(RecyclerView recyclerView, JZLinearLayoutManager layoutManager, int scrollState) {
        chargeAdapter.setEditPosition(-1);
        View child = layoutManager.findFirstCompletelyVisibleItemView();
        if (child != null) {
            int pos = layoutManager.getPosition(child);
            // For example, row 3 at itemHeight 100 with its top at 20 px gives 100 * 3 - 20 = 280.
            scrollOffset = (int) (itemHeight * pos - child.getTop());
            boolean atTop = pos == 0;
            if (atTop) {
                // Back at the top, the budget text returns from the month balance to the budget
                // message.
                loadBudgets();
            }
            List<DayGroupItem> datas = chargeAdapter.getItems();
            if (pos < 0 || pos >= datas.size()) {
                return;
            }
            // Skips a viewType 0 entry in the same way updateDateHeader does, to find a row with a
            // charge date.
            int anchorPos = datas.get(pos).viewType == 0 ? pos + 1 : pos;
            ChargeItemData item = datas.get(anchorPos).chargeItem;
            if (item != null && item.getDate() != selectedDate) {
                // away from the top the budget text shows the month balance
                loadMonthSummary(item.getDate(), !atTop);
            }
        }
    }

    /**
     * Shows the current books' icon tinted with its color; an empty color string falls back to the
     * card_1 resource color.
     */
    private void setupBooksIcon() {
        JZImageView booksImage = (JZImageView) ViewFinder.findCachedView(rootView, R.id.account_books);
        String icon = JZApp.getCurrentUser().getBooksType().getIcon();
        String color = JZApp.getCurrentUser().getBooksType().getColor();
        int booksColor = TextUtils.isEmpty(color)
                ? ContextCompat.getColor(getContext(), R.color.card_1)
                : Color.parseColor(color);
        booksImage.setImageState(new JZImageView.ImageStateBuilder().image(icon).imageColor(booksColor));
    }

    /**
     * Writes today's day of month as two digits, for example 5 becomes "05".
     */
    private void updateDayOfMonth() {
        TextView date = (TextView) ViewFinder.findCachedView(rootView, R.id.calendar);
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        date.setText(day <= 9 ? "0" + day : "" + day);
    }

    /**
     * Applies the skin's text color and background when the skin defines them (-1 or null means it
     * does not). It then writes the budget text that onClick later inspects.
     */
    private void showBudgetMessage(BudgetOutData outData) {
        TextView budgetMsg = (TextView) ViewFinder.findCachedView(rootView, R.id.budget_msg);
        //to modify budgetMsg color and drawable
        SkinResources resources = SkinManager.getInstance().getResources();
        int textColor = resources.getColor("skin_color_text_second");
        Drawable msgBg = resources.getDrawable("skin_btn_full_round_corner");
        if (textColor != -1) {
            budgetMsg.setTextColor(textColor);
        }
        if (msgBg != null) {
            budgetMsg.setBackgroundDrawable(msgBg);
        }
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        if (outData == null) {
            // onClick recognizes this exact text and opens the add-budget screen.
            budgetMsg.setText("添加预算");
        } else {
            // For example, a budget of 1000 with 1234.5 spent leaves -234.5, shown as "超支 234.50";
            // a non-negative remainder uses "剩余 " instead.
            double leftMoney = outData.budget.getBudgetMoney() - outData.spent;
            String budgetMark = "";
            if (leftMoney >= 0) {
                budgetMark = "剩余 ";
            } else {
                budgetMark = "超支 ";
            }
            budgetMsg.setText(budgetMark + (decimalFormat.format(Math.abs(leftMoney))));
        }
    }

    /**
     * Appends the next page, starting from the adapter's last loaded date; it returns true.
     */
    @Override
    public boolean reloadData() {
        loadCharges(chargeAdapter.getLastDate(), true, false);
        return true;
    }

    /**
     * Refreshes the list, budgets and this month's summary after a data change. The list reload is
     * deferred to onActivityResult while the editor is open, unless the event type is 2.
     */
    private void onDataChanged(AccountEvent event) {
        if (!toAddRecord || event.type == 2) {
            loadCharges(null, false, false);
        }
        loadBudgets();
        loadMonthSummary(new Date(), false);
    }

    /**
     * Loads WEEK_DAYS days of the current user's charges in the current books, starting from begin
     * (null for the newest page), and groups them by day off the main thread. append adds to the
     * list instead of replacing it, and fromPending asks showCharges to animate queued records
     * afterwards.
     */
    private void loadCharges(Date begin, final boolean append, final boolean fromPending) {
        final User user = JZApp.getCurrentUser();
        Subscription subscription = DataManager.getInstance().getChargeService().getUserChargeHistory(getContext(), user, begin, WEEK_DAYS, user.getBooksType().getBooksId())
                .map(new Func1<List<ChargeItemData>, List<DayGroupItem>>() {
                    @Override
                    public List<DayGroupItem> call(List<ChargeItemData> chargeItemData) {
                        return DayGroupItem.groupByDay(chargeItemData);
                    }
                })
                .compose(JZApp.workerThreadChange())
                .subscribe(new Subscriber<List<DayGroupItem>>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        new Logger().error("main loadUserCharge failed!", e);
                    }

                    @Override
                    public void onNext(List<DayGroupItem> items) {
                        // An empty first page shows the empty state. An empty appended page only
                        // stops the load-more spinner and marks the list as complete.
                        if (items == null || items.size() == 0) {
                            if (!append) {
                                showCharges(null, false, fromPending);
                            } else {
                                chargeAdapter.setLoading(false);
                                chargeAdapter.setHasMore(false);
                            }
                        } else {
                            showCharges(items, append, fromPending);
                        }
                    }
                });
        addSubscription(subscription);
    }


    /**
     * After layout, sizes the empty image to its drawable's aspect ratio at the current width,
     * plus half the take-account button and one pixel. For a 400x200 drawable at width 1080 and a
     * 120 px button, that is 540 + 60 + 1 = 601. The result is also stored as the tag read by
     * setEmptyHeightOffset.
     */
    private void adjustEmptyHeight() {
        final ImageView takeAccountButton = (ImageView) ViewFinder.findCachedView(rootView, R.id.take_account);
        final ImageView emptyImage = (ImageView) ViewFinder.findCachedView(rootView, R.id.empty_list_main);
        emptyImage.post(new Runnable() {
            @Override
            public void run() {
                Drawable drawable = emptyImage.getDrawable();
                // Without a drawable, the height and tag are left as they were.
                if (drawable != null) {
                    int height = (int) (((float) drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth())
                            * emptyImage.getWidth());
                    ViewGroup.LayoutParams lp = emptyImage.getLayoutParams();
                    lp.height = height + takeAccountButton.getHeight() / 2 + 1;
                    emptyImage.setLayoutParams(lp);
                    emptyImage.setTag(lp.height);
                }
            }
        });
    }

    /**
     * Puts a loaded page into the adapter, or switches to the empty state. Follow-up work is
     * posted so it runs after the RecyclerView has laid out the new items.
     */
    private void showCharges(List<DayGroupItem> chargeList, boolean append, boolean fromPending) {
        final ImageView emptyListImage = (ImageView) ViewFinder.findCachedView(rootView, R.id.empty_list_main);
        chargeAdapter.setLoading(false);
        if (chargeList != null && chargeList.size() != 0) {
            emptyListImage.setVisibility(View.GONE);
            // A page with at least WEEK_DAYS grouped entries may have more behind it.
            chargeAdapter.setHasMore(chargeList.size() >= WEEK_DAYS);
            chargeAdapter.updateItems(chargeList, append, true);
            if (fromPending) {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        animateNewItems();
                    }
                });
            } else {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        updateScrollPosition();
                    }
                });
            }
        } else {
            chargeAdapter.setHasMore(false);
            emptyListImage.setVisibility(View.VISIBLE);
            adjustEmptyHeight();
            chargeAdapter.updateItems(null, false, true);
            // Resets the offset marker so the next updateDateHeader call hides the header.
            scrollOffset = Integer.MIN_VALUE;
            if (dateText.getVisibility() == View.VISIBLE) {
                animateHeader(false);
            }
        }
    }

    /**
     * Finds each queued record in the refreshed list, scrolls it into view if needed and triggers
     * its change animation with an "add" or "modify" payload.
     */
    private void animateNewItems() {
        RecyclerView recyclerView = (RecyclerView) ViewFinder.findCachedView(rootView, R.id.account_list);
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        Iterator<PendingRecord> iterator = pendingRecords.iterator();
        while (iterator.hasNext()) {
            final PendingRecord pending = iterator.next();

            final int position = chargeAdapter.findPosition(pending.charge);
            // The record is not in the loaded pages yet. The next page is appended with
            // fromPending set, so this method runs again through showCharges while the record
            // stays queued.
            if (position < 0) {
                loadCharges(chargeAdapter.getLastDate(), true, true);
                break;
            }
            iterator.remove();

            chargeAdapter.updateAnimatedPosition(position + 1);
            // recycler view scroll position.
            boolean scrolled = false;
            // The first visible position is shifted by one, so a record in the first fully visible
            // row also counts as above the view.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition() + 1;
            int last = layoutManager.findLastCompletelyVisibleItemPosition();

            if (position < first) {
                scrolled = true;
                // Leaves two rows above the target where possible, clamped at 0.
                layoutManager.scrollToPosition(Math.max(0, position - 2));
            } else if (position > last) {
                scrolled = true;
                // Scrolls one row past the target unless the target is among the last two items,
                // where scrolling past would run out of rows.
                if (position < chargeAdapter.getItemCount() - 2) {
                    layoutManager.scrollToPosition(position + 1);
                } else {
                    layoutManager.scrollToPosition(position);
                }
            }
            if (scrolled) {
                /*延迟执行插入数据动画，以便重绘全部Item*/
                JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // REQUEST_ADD_RECORD - 0x111 is 0, the type onActivityResult assigns to
                        // added records.
                        String payload = pending.type == REQUEST_ADD_RECORD - 0x111 ? "add" : "modify";
                        chargeAdapter.notifyItemChanged(position, payload);
                        finishUpdate();
                        pendingRecords.clear();
                    }
                },350);
                break;

            } else {
                String payload = pending.type == REQUEST_ADD_RECORD - 0x111 ? "add" : "modify";
                chargeAdapter.notifyItemChanged(position, payload);
                finishUpdate();
            }
        }
    }

    /**
     * On API levels below 21, puts the pull view back to full progress 350 ms later. It then
     * resyncs the scroll offset and header for the new layout.
     */
    private void finishUpdate() {
        if (Build.VERSION.SDK_INT < 21) {
            JZApp.getDefaultUIHandler().postDelayed(resetPullRunnable, 350);
        }

        updateScrollPosition();
    }

    /**
     * Recomputes scrollOffset from the current layout, which also refreshes budgets or the month
     * summary, and then redraws the date header from that offset.
     */
    private void updateScrollPosition() {
        RecyclerView recyclerView = (RecyclerView) ViewFinder.findCachedView(
                rootView, R.id.account_list);
        JZLinearLayoutManager layoutManager = (JZLinearLayoutManager) recyclerView.getLayoutManager();

        // update scroll position
        handleScrollIdle(recyclerView, layoutManager, RecyclerView.SCROLL_STATE_SETTLING);
        // update header
        updateDateHeader(recyclerView, scrollOffset);
    }

    private boolean isAllBillType(Budget budget) {
        return budget.getBillType().equals("all");
    }

    /**
     * Loads today's budgets for the current books and pairs each budget with the total charged in
     * its date range and bill type. When the stream completes, it updates the budget text and may
     * show a reminder. It returns early when the fragment is detached.
     */
    private void loadBudgets() {
        if (getContext() == null) {
            return;
        }
        final User user = JZApp.getCurrentUser();
        Subscription subscription = DataManager.getInstance().getBudgetService().getBudgetsOnDate(getContext(), user, user.getBooksType(), new Date())
                .flatMap(new Func1<List<Budget>, Observable<List<Budget>>>() {
                    @Override
                    public Observable<List<Budget>> call(List<Budget> budgets) {
                        // "all" budgets go to the front of their type group
                        List<Budget> datas = new LinkedList<>();
                        // Example trace: input [A type 1, B type 0 "all", C type 1 "all"]. A gives
                        // right=1; B gives left=1 and moves to index 0, giving [B, A]; C gives
                        // right=2 and moves to index left=1, giving [B, C, A].
                        if (budgets.size() > 0) {
                            int left = 0, right = 0;
                            for (Budget budget : budgets) {
                                datas.add(budget);
                                Budget temp = datas.get(datas.size() - 1);
                                if (temp.getType() == 0) {
                                    left++;
                                    if (isAllBillType(temp)) {//整个列表置顶
                                        datas.remove(temp);
                                        datas.add(0, temp);
                                    }
                                } else if (temp.getType() == 1) {
                                    right++;
                                    if (isAllBillType(temp)) {
                                        datas.remove(temp);
                                        datas.add(left, temp);
                                    }
                                } else {
                                    if (isAllBillType(temp)) {
                                        datas.remove(temp);
                                        datas.add(left + right, temp);
                                    }
                                }
                            }
                        }
                        return Observable.just(datas);
                    }
                })
                .flatMap(new Func1<List<Budget>, Observable<Budget>>() {


                    @Override
                    public Observable<Budget> call(List<Budget> budgets) {
                        // Splits the ordered list into single budgets so each can be zipped with
                        // its own sum query.
                        return Observable.from(budgets);
                    }
                })
                .flatMap(new Func1<Budget, Observable<BudgetOutData>>() {


                    @Override
                    public Observable<BudgetOutData> call(final Budget budget) {

                        Observable<BudgetOutData> budgetDataObservable = Observable.just(budget)
                                .zipWith(DataManager.getInstance().getChargeService().sumByBooksType(getContext(), user, user.getBooksType(), budget.getStartDate(), budget.getEndDate(), budget.getBillType()),
                                        new rx.functions.Func2<Budget, Double, BudgetOutData>() {
                                            @Override
                                            public BudgetOutData call(Budget budget, Double money) {
                                                return new BudgetOutData(budget, money);
                                            }
                                        });
                        return budgetDataObservable;
                    }
                })
                .compose(JZApp.workerThreadChange())
                .subscribe(new Subscriber<BudgetOutData>() {

                    // Created fresh for each loadBudgets call, so results from separate loads do
                    // not mix.
                    List<BudgetOutData> outDatas = new ArrayList<>();

                    @Override
                    public void onCompleted() {
                        // Runs only after every budget has emitted. An empty list reaches here too
                        // and shows the add-budget text.
                        pickBudgetToShow(outDatas);
                        checkBudgetReminder(outDatas);
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error("getBudgetWithDate failed->", e);
                        Toast.makeText(getContext(), "读取预算支出数据失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(BudgetOutData budgetOutData) {
                        if (budgetOutData != null)
                            outDatas.add(budgetOutData);
                    }
                });

        addSubscription(subscription);

    }

    /**
     * Chooses the first budget whose remainder has reached its remind amount and which has not
     * been reminded yet. For example, a budget of 1000 with 850 spent and 200 remind gives -50 and
     * qualifies. With no match, null is passed on and no dialog appears.
     */
    private void checkBudgetReminder(List<BudgetOutData> list) {
        BudgetOutData candidate = null;
        if (list.size() > 0) {
            for (BudgetOutData outData : list) {
                if (outData.budget.getBudgetMoney() - outData.spent - outData.budget.getRemindMoney() <= 0
                        && outData.budget.getHasRemind() == 0) {
                    candidate = outData;
                    break;
                }
            }
        }
        showBudgetDialog(candidate);
    }

    /**
     * Shows the first over-spent budget; if none is over-spent, it shows the first budget. An
     * empty list passes null, which produces the add-budget text.
     */
    private void pickBudgetToShow(List<BudgetOutData> list) {
        BudgetOutData candidata = null;
        if (list.size() > 0) {
            for (BudgetOutData outData : list) {
                if (outData.budget.getBudgetMoney() < outData.spent) {
                    candidata = outData;
                    break;
                }
            }
            //没找到，默认找第一个
            if (candidata == null) {
                candidata = list.get(0);
            }
        }
        showBudgetMessage(candidata);
    }

    /*加载指定月份的总支出和总收入*/
    private void loadMonthSummary(final Date date, final boolean updateBudget) {
        if (getContext() == null) return;
        selectedDate = date;
        final User user = JZApp.getCurrentUser();
        if(subscription != null && !subscription.isUnsubscribed()){
            subscription.unsubscribe();
        }
        subscription = DataManager.getInstance().getChargeService().loadAmountsOnDate(getContext(), user, user.getBooksType().getBooksId(),date)
                .compose(JZApp.workerThreadChange())
                .subscribe(new Action1<double[]>() {
                    @Override
                    public void call(double[] values) {
                        Context context = getContext();
                        // The result can arrive after the fragment has detached; it is then
                        // dropped.
                        if(context == null){
                            return;
                        }
                        DecimalFormat format = new DecimalFormat("0.00");
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);
                        String incomeText = (calendar.get(Calendar.MONTH) + 1) + "月收入";
                        String spendText =  (calendar.get(Calendar.MONTH)+1) + "月支出";
                        ((TextView) ViewFinder.findCachedView(rootView, R.id.month_income)).setText(incomeText);
                        ((TextView) ViewFinder.findCachedView(rootView, R.id.month_spend)).setText(spendText);
                        ((TextView) ViewFinder.findCachedView(rootView, R.id.income_money)).setText(format.format(values[0]));
                        ((TextView)(ViewFinder.findCachedView(rootView, R.id.spend_money))).setText(format.format(values[1]));
                        if(updateBudget){
                            TextView budgetMsg = (TextView) ViewFinder.findCachedView(rootView, R.id.budget_msg);
                            // For example, income 5000 and spending 5200 give "-200.00", and the
                            // jieyu color and background are used because income is below
                            // spending. onClick ignores taps on this text because it contains
                            // "结余".
                            budgetMsg.setText((calendar.get(Calendar.MONTH)+1) + "月结余:" +format.format(values[0]-values[1]));
                            if(values[0]<values[1])
                            {
                                budgetMsg.setTextColor(ContextCompat.getColor(context, R.color.jieyu));
                                budgetMsg.setBackgroundResource(R.drawable.btn_full_round_corner_jieyu);
                            }else{
                                budgetMsg.setTextColor(ContextCompat.getColor(context,R.color.yusuan));
                                budgetMsg.setBackgroundResource(R.drawable.btn_full_round_corner_yusuan);
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Toast.makeText(JZApp.getAppContext(),"读取收入支出数据失败",Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Persists a budget change off the main thread; the result and any error are only logged.
     */
    private void updateBudget(Budget budget){
        Subscription subscription = DataManager.getInstance().getBudgetService()
                .updateBudget(getContext(), budget)
                .subscribeOn(JZApp.workerScheduler())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        new Logger().info("integer ->" + integer);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        new Logger().error("updateBudget failed ->", throwable);
                    }
                });
        addSubscription(subscription);

    }
    /**
     * Shows the reminder dialog for outData unless a reminder was already shown in this fragment.
     * Dismissing it sets hasRemind to 1 and saves the budget, so checkBudgetReminder skips that
     * budget afterwards.
     */
    private void showBudgetDialog(final BudgetOutData outData) {
        if (outData != null) {
            final BudgetRemindDialog dialog = new BudgetRemindDialog(getActivity());
            dialog.setBudgetData(outData);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Budget budget = outData.budget;
                    budget.setHasRemind(1);
                    updateBudget(budget);
                }
            });
            if (!dialog.isShowing() && !reminderShown) {
                dialog.show();
                reminderShown = true;
            }
        }

    }

    /**
     * Routes taps from every wired view. Opening the editor sets toAddRecord so that event-driven
     * list reloads wait for onActivityResult.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.take_account:
                Analytics.onEvent(getContext(), "main_add_record", "首页-记一笔");
                Intent intent = new Intent(getContext(), AddRecordActivity.class);
                startActivityForResult(intent, REQUEST_ADD_RECORD);
                getActivity().overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
                toAddRecord = true;
                break;
            case R.id.calendar_container:
                Analytics.onEvent(getContext(), "main_calendar", "首页-日历");
                startActivity(new Intent(getContext(), DayChargeActivity.class));
                break;
            case R.id.account_books:
                Analytics.onEvent(getContext(), "open_account_books", "首页-打开账本");
                JZApp.getEBus().post(new DrawerOpenEvent());
                break;
            case R.id.budget_msg:
                Analytics.onEvent(getContext(), "tab_budget", "首页-预算");
                TextView budgetView = (TextView) ViewFinder.findCachedView(rootView, R.id.budget_msg);
                final String budget = budgetView.getText().toString();
                // The action depends on the text showBudgetMessage or loadMonthSummary last wrote.
                // The add-budget text opens the add-budget screen, a month balance does nothing,
                // and anything else opens the budget list.
                if ("添加预算".equals(budget)) {
                    startActivity(AddBudgetActivity.newIntent(getContext(), null));
                } else if(!budget.contains("结余")){
                    startActivity(new Intent(getContext(), BudgetActivity.class));
                }
                break;
            case R.id.btn_float_search:
                Analytics.onEvent(getContext(), "main_search", "首页-搜索");
                startActivity(new Intent(getContext(), SearchActivity.class));
                break;
            case R.id.btn_float_scroll_up:
                Analytics.onEvent(getContext(), "main_to_top", "首页-回到顶部");
                RecyclerView recyclerView = (RecyclerView) ViewFinder.findCachedView(rootView, R.id.account_list);
                recyclerView.smoothScrollToPosition(0);
                break;
            case R.id.btn_float_more:
                if (scrollUpButton == null) {
                    logger.error("???? vScrollTop is null!");
                } else {
                    // The group is collapsed while the scroll-up button is not visible, so that
                    // state means this tap expands it.
                    boolean expand = scrollUpButton.getVisibility() != View.VISIBLE;
                    if (expand) {
                        Analytics.onEvent(getContext(), "main_float_expand", "首页-按键展开");
                    } else {
                        Analytics.onEvent(getContext(), "main_float_collapsed", "首页-按键收起");
                    }
                    animateFab(expand);
                }
                break;
        }
    }

    /**
     * Slides the search and scroll-up buttons out from behind the more button or back into it, and
     * plays the plus/close icon morph. In-flight animations are stopped first so a fast second tap
     * starts from a consistent state.
     */
    private void animateFab(boolean expand) {
        Animatable animatable = (Animatable) moreButton.getDrawable();
        if (animatable.isRunning()) {
            animatable.stop();
        }
        scrollUpButton.animate().cancel();
        searchButton.animate().cancel();
        // Offsets that place each button over the more button, measured from layout tops, which
        // translation does not change. For example, a more-button top of 900 and a search top of
        // 700 give 200.
        int searchTop = moreButton.getTop() - searchButton.getTop();
        int backTop = moreButton.getTop() - scrollUpButton.getTop();

        if (expand) {
            moreButton.setImageResource(R.drawable.ic_plus_to_close_ad);
            searchButton.setVisibility(View.VISIBLE);
            scrollUpButton.setVisibility(View.VISIBLE);

            searchButton.setTranslationY(searchTop);
            scrollUpButton.setTranslationY(backTop);

            searchButton.animate()
                    .translationY(0)
                    .setDuration(200)
                    .start();
            // The listener returned by getCollapseListener switches the more button to the second
            // tint once the expansion finishes.
            scrollUpButton.animate()
                    .translationY(0)
                    .setDuration(200)
                    .setListener(getCollapseListener())
                    .start();
        } else {
            moreButton.setImageResource(R.drawable.ic_close_to_plus_ad);

            searchButton.setTranslationY(0);
            scrollUpButton.setTranslationY(0);

            searchButton.animate()
                    .translationY(searchTop)
                    .setDuration(200)
                    .start();
            // The listener returned by getExpandListener hides both buttons and restores the
            // primary tint once they have slid back.
            scrollUpButton.animate()
                    .translationY(backTop)
                    .setDuration(200)
                    .setListener(getExpandListener())
                    .start();
        }
        // The drawable is read again because setImageResource replaced it.
        animatable = (Animatable) moreButton.getDrawable();
        animatable.start();
    }

    /**
     * Fades the date header and the more button's background in or out over 200 ms, expanding or
     * collapsing the button group at the same time.
     */
    private void animateHeader(boolean show) {
        dateText.animate().cancel();
        moreButton.animate().cancel();
        if (show) {
            animateFab(true);
            dateText.setAlpha(0);
            moreButton.getContentBackground().setAlpha(0);
            dateText.setVisibility(View.VISIBLE);
            moreButton.setVisibility(View.VISIBLE);
            ObjectAnimator.ofInt(moreButton.getContentBackground(), "alpha", 0, 255)
                    .setDuration(200)
                    .start();
            dateText.animate()
                    .alpha(1)
                    .setDuration(200)
                    .setListener(null)
                    .start();
        } else {
            animateFab(false);
            dateText.setAlpha(1);
            moreButton.getContentBackground().setAlpha(1);
            ObjectAnimator.ofInt(moreButton.getContentBackground(), "alpha", 255, 0)
                    .setDuration(200)
                    .start();

            // The views become invisible only if the fade ran to its end; a cancel caused by a new
            // show keeps them visible.
            dateText.animate()
                    .alpha(0)
                    .setDuration(200)
                    .setListener(new AnimatorAdapter() {
                        private boolean cancelled;

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            cancelled = true;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (!cancelled) {
                                dateText.setVisibility(View.INVISIBLE);
                                moreButton.setVisibility(View.INVISIBLE);
                            }
                        }
                    })
                    .start();
        }
    }


    /**
     * Handles results from the editor for both request codes. A successful result queues the
     * returned charge as type 0 (add) or 1 (edit) and reloads the first page with fromPending set,
     * so the record can be animated. The month summary is refreshed as well.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ADD_RECORD || requestCode == REQUEST_EDIT_RECORD) {
            // Cleared for any result, including a cancel, so later bus events reload the list
            // again.
            toAddRecord = false;
            if (resultCode == Activity.RESULT_OK) {
                int type = requestCode == REQUEST_ADD_RECORD ? 0 : 1;
                UserCharge charge = data.getParcelableExtra("RESULT_ADD_RECORD");
                pendingRecords.add(new PendingRecord(charge, type));
                if (type == 0) {
                    chargeAdapter.advanceAnimatedPosition();
                }

                loadCharges(null, false, true);
                loadMonthSummary(new Date(), false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens the editor for an existing charge. toAddRecord is set so the list reload waits for the
     * edit result.
     */
    private void onEditRecord(EditChargeEvent event) {
        toAddRecord = true;
        Intent intent = AddRecordActivity.newIntentForChargeId(getContext(), event.chargeItem.getChargeId());
        startActivityForResult(intent, REQUEST_EDIT_RECORD);
    }

    private void onRecordsChanged(BudgetRefreshEvent event) {
        loadBudgets();
    }

    /**
     * Refreshes everything for the new user only when the change succeeded; a failed change leaves
     * the screen as it is.
     */
    private void onAccountReloaded(UserChangedEvent event) {
        if(event.success) {
            hideLoading();
            updateDayOfMonth();
            loadCharges(null, false, false);
            loadBudgets();
            loadMonthSummary(new Date(), false);
            setupBooksIcon();
        }
    }
    /**
     * Hides the date header on return when a books change asked for it while the header was
     * visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (refreshOnResume) {
            animateHeader(false);
            refreshOnResume = false;
        }
    }

    private boolean refreshOnResume;
    /**
     * Event type 5 only refreshes the books icon. Type 2 also reloads budgets and, if the header
     * is showing, hides it on the next resume.
     */
    private void onChargeEvent(BooksChangedEvent event){
        if(event.type == 5) {
            setupBooksIcon();
        }else if (event.type == 2){
            if (dateText.getVisibility() == View.VISIBLE){
                refreshOnResume = true;
            }
            setupBooksIcon();
            loadBudgets();
        }
    }
    /**
     * Built once and reused until refreshUi clears it, so the tint is captured when it is created.
     * Animator.cancel reports onAnimationCancel before onAnimationEnd; the flag stops a cancelled
     * collapse from hiding the buttons, and onAnimationStart resets the flag for each reuse.
     */
    private android.animation.Animator.AnimatorListener getExpandListener(){
        if(expandListener == null){
            ColorStateList stateList;
            stateList = SkinManager.getInstance().getResources().getColorStateList("skin_color_float_btn_primary");
            if (stateList == null) {
                stateList = ContextCompat.getColorStateList(getContext(), R.color.skin_color_float_btn_primary);
            }
            final ColorStateList tintList = stateList;
            expandListener = new AnimatorAdapter() {
                private boolean cancelled;
                @Override
                public void onAnimationStart(Animator animation) {
                    cancelled = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!cancelled) {
                        AccountFragment.this.moreButton.setBackgroundTintList(tintList);
                        AccountFragment.this.scrollUpButton.setVisibility(View.GONE);
                        AccountFragment.this.searchButton.setVisibility(View.GONE);
                    }
                }

            };
        }
        return expandListener;
    }
    /**
     * Built once and reused like getExpandListener, with the second tint captured when it is
     * created; after an expansion that was not cancelled, the more button takes that tint.
     */
    private Animator.AnimatorListener getCollapseListener(){
        if(collapseListener == null){
            ColorStateList stateList;
            stateList = SkinManager.getInstance().getResources().getColorStateList("skin_color_float_btn_second");
            if (stateList == null) {
                stateList = ContextCompat.getColorStateList(getContext(), R.color.skin_color_float_btn_second);
            }
            final ColorStateList tintList = stateList;
            collapseListener = new AnimatorAdapter() {
                private boolean cancelled;
                @Override
                public void onAnimationStart(Animator animation) {
                    cancelled = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!cancelled) {
                        AccountFragment.this.moreButton.setBackgroundTintList(tintList);
                    }
                }
            };
        }
        return collapseListener;
    }

    /**
     * Base listener whose cancel callback forwards to the end callback and whose repeat callback
     * forwards to the start callback. A subclass that overrides only onAnimationEnd or
     * onAnimationStart therefore also reacts to cancel or repeat. The subclasses here override
     * onAnimationCancel themselves.
     */
    class AnimatorAdapter implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {
            onAnimationEnd(animation);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            onAnimationStart(animation);
        }
    }

    /**
     * A charge returned by the editor, waiting to be animated in the list; type is 0 for an added
     * record and 1 for an edited one, which selects the "add" or "modify" payload.
     */
    static class PendingRecord {
        final UserCharge charge;
        final int type;

        PendingRecord(UserCharge charge, int type) {
            this.charge = charge;
            this.type = type;
        }
    }
}
