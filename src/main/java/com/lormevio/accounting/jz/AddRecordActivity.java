/*
 * Lets the user enter a new charge or edit an existing one: the amount (typed on an in-app number
 * keyboard), income or expense category, fund account, date and time, members, memo, photo and
 * books. onCreate builds the views and then gets the charge in one of three ways: it loads it by
 * id, creates a new one with a random id, or restores it from saved state. bindChargeToViews then
 * fills the form, and refreshHeader starts async loads of categories, fund accounts and members
 * through DataManager observables. currentCharge is the state most handlers read and change, and
 * an event-bus subscription keeps it and the lists in step with changes made elsewhere. saveCharge
 * validates the charge, splits the money across its members and persists it, then posts an
 * AccountEvent and finishes with the charge as the result.
 */
package com.lormevio.accounting.jz;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BooksTitleAdapter;
import com.lormevio.accounting.adapter.CategoryAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.event.AccountEvent;
import com.lormevio.accounting.event.AccountUpdateEvent;
import com.lormevio.accounting.event.BillEvent;
import com.lormevio.accounting.event.BillTypeEvent;
import com.lormevio.accounting.event.BooksChangedEvent;
import com.lormevio.accounting.event.BusEvent;
import com.lormevio.accounting.event.EditModeEvent;
import com.lormevio.accounting.event.UserChangedEvent;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.dialog.MemberDialog;
import com.lormevio.accounting.dialog.PictureDialog;
import com.lormevio.accounting.dialog.TimePickerDialog;
import com.lormevio.accounting.sync.ImageSyncService;
import com.lormevio.accounting.ui.ColorDrawableBuilder;
import com.lormevio.accounting.ui.NumInputView;
import com.lormevio.accounting.ui.NumKeyboardView;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ChargeMoneyAnimator;
import com.lormevio.accounting.util.ImageFileUtils;
import com.lormevio.accounting.util.ImageTransforms;
import com.lormevio.accounting.util.Logger;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * 账单编辑界面
 */

public class AddRecordActivity extends BaseActivity implements OnClickListener, TimePickerDialog
        .OnTimeSelectedListener, FundAccountDialog.FundAccountSelectListener, MemberDialog
        .OnMembersSelectedListener {

    /**
     * Extra key under which onSaveResult puts the saved UserCharge in the RESULT_OK data intent.
     */
    public static final String RESULT_EXTRA_KEY = "RESULT_ADD_RECORD";

    /**
     * Request code passed to requestPermissions in openAlbum and matched again in
     * onRequestPermissionsResult; other codes go to the superclass.
     */
    private static final int PERMISSION_REQUEST_CODE = 34;

    /**
     * Matched in onActivityResult, where the RESULT_USER_BILL parcelable in the returned data is
     * handed to billTypeAdapter.addOrSelectBill.
     */
    public static final int PICK_BILL_REQUEST_CODE = 53;//选择类型请求码

    /**
     * Value of EXTRA_SHOW_TYPE for a fresh charge; it is also the default when the extra is
     * absent.
     */
    private static final int SHOW_TYPE_NEW = 0;

    /**
     * Value of EXTRA_SHOW_TYPE for an existing charge: onCreate loads it by id and sets
     * modifyingCharge, and onSaveResult posts its AccountEvent with 1 instead of 0.
     */
    private static final int SHOW_TYPE_EDIT = 1;

    @Retention(RetentionPolicy.SOURCE)
    @interface SourceMarker {
    }

    /**
     * Toolbar label that shows the current user's books name; refreshHeader and
     * onBooksChangedEvent rewrite it.
     */
    private TextView booksTypeText;
    /**
     * Feeds the books popup list; loadBooksTypes replaces its data, and its add entry opens
     * booksDialog.
     */
    private BooksTitleAdapter booksAdapter;
    private RecyclerView booksList;
    /**
     * Focusable drop-down opened from layout_books_select; its dismiss listener rotates the
     * show_book_type arrow back to 0 degrees.
     */
    private PopupWindow booksPopup;
    /**
     * Created once on first use by showBooksDialog, then shown again on later calls;
     * selectBooksType dismisses it.
     */
    private AlertDialog booksDialog;

    private static final String EXTRA_SHOW_TYPE = "PARAM_SHOW_TYPE";

    private static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";

    private static final String EXTRA_CHARGE_DATE = "PARAM_CHARGE_DATE";


    /**
     * Read with a default of true, so only an explicit false makes updateFundAccountDialog open
     * the account dialog; the extra is then removed, so the dialog opens by itself at most once.
     */
    private static final String EXTRA_HAS_FUND_ACCOUNT = "PARAM_AUTO_CONFIG_HAS_FUND_ACCOUNT";

    /**
     * Preference flag for the first-run overlay in showFirstInIntro; the overlay's dismiss
     * listener sets it to false.
     */
    private static final String FIRST_IN_PREF_KEY = "SP_FIRST_IN_1.3";

    /**
     * Request code for AccountBigImageActivity; a RESULT_OK reply carries RESULT_IMAGE_NAME, which
     * replaces or clears the charge's image.
     */
    private static final int REQUEST_BIG_IMAGE = 51;

    /**
     * Category grid adapter. Its edit mode 1 is the manage state toggled from account_edit_finish;
     * in that state, drags on the grid no longer move the sheet and keyboard confirm only leaves
     * the state.
     */
    private CategoryAdapter billTypeAdapter;
    private View rootView;
    /**
     * Charge being edited. In edit mode it stays null until loadChargeById delivers, so most
     * callbacks check for null before touching it.
     */
    private UserCharge currentCharge;

    /**
     * Behaviour of the bottom_sheet view; every path that shows the number keyboard also sets it
     * to STATE_EXPANDED.
     */
    private BottomSheetBehavior bottomSheetBehavior;

    /**
     * Kept in a field so onDestroy can remove the same instance from the view tree observer.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;
    /**
     * Dialogs are created on first use and reused afterwards; dismissDialogs closes any of them
     * that are still showing when the activity is destroyed.
     */
    private TimePickerDialog timePickerDialog;
    private FundAccountDialog fundAccountDialog;
    private PictureDialog pictureDialog;
    private MemberDialog memberDialog;
    private Logger logger = new Logger();

    /**
     * True from the start of saveChargeImage until its observable terminates; both save paths show
     * a toast and skip saveCharge while it is set, so a save cannot race the image write.
     */
    private boolean imageSaving = false;

    /**
     * HH:mm detail time recorded when the time picker opens; saveCharge logs an analytics event if
     * the saved time differs from it.
     */
    private String originalDetailTime;
    /**
     * True only for a charge loaded by id. On save it keeps clientAddDate unchanged, and in
     * loadMembers it keeps members already on the charge even if they are not in state 1.
     */
    private boolean modifyingCharge = false;
    /**
     * Saved and restored with the charge so that, after recreation, the AccountEvent flag still
     * reflects edit versus new.
     */
    private int currentShowType = SHOW_TYPE_NEW;

    /**
     * 生成一个修改账单的意图
     *
     * @param chargeId 账单的id
     * @return 跳转的意图
     */
    public static Intent newIntentForChargeId(Context context, String chargeId) {
        // A null or empty id gives SHOW_TYPE_NEW, so callers can use this one factory for both
        // modes; the id extra is still put, even if empty.
        Intent intent = new Intent(context, AddRecordActivity.class);
        intent.putExtra(EXTRA_SHOW_TYPE, TextUtils.isEmpty(chargeId) ? SHOW_TYPE_NEW : SHOW_TYPE_EDIT);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        return intent;
    }

    public static Intent newIntentForChargeDate(Context context, long chargeDate) {
        // Starts a new charge preset to chargeDate in epoch milliseconds; onCreate sets its HH:mm
        // detail time from the clock at the moment it opens.
        Intent intent = new Intent(context, AddRecordActivity.class);
        intent.putExtra(EXTRA_SHOW_TYPE, SHOW_TYPE_NEW);
        intent.putExtra(EXTRA_CHARGE_DATE, chargeDate);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_record);

        // initViews must come first, because every bind and refresh below looks up cached views
        // and uses billTypeAdapter and bottomSheetBehavior, which it creates.
        initViews();
        // A null bundle means a fresh launch driven by the intent; otherwise the charge comes back
        // from onSaveInstanceState and the intent is not read again.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            String chargeId = intent.getStringExtra(EXTRA_CHARGE_ID);
            currentShowType = intent.getIntExtra(EXTRA_SHOW_TYPE, SHOW_TYPE_NEW);
            if (currentShowType == SHOW_TYPE_EDIT) {//显示一笔已有的账单的情况
                modifyingCharge = true;
                // Asynchronous: the form stays unbound until the charge arrives, and a load error
                // finishes the activity.
                loadChargeById(chargeId);
            } else {//显示编辑一笔新账单的情况
                // A new charge gets a random UUID id and is tied to the current user and that
                // user's current books before any view shows it.
                currentCharge = new UserCharge(UUID.randomUUID().toString());
                currentCharge.setUser(JZApp.getCurrentUser());
                currentCharge.setBooksType(JZApp.getCurrentUser().getBooksType());
                // -1 is the sentinel for "no date given". It leaves the date null, so
                // bindChargeToViews fills in the current date and time.
                long chargeDate = intent.getLongExtra(EXTRA_CHARGE_DATE, -1);
                if (chargeDate != -1) {
                    currentCharge.setDate(new Date(chargeDate));
                    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    // Date and time are kept apart: with a past date passed at 14:05, the date is
                    // that day and the detail time is "14:05".
                    currentCharge.setDetailTime(formatter.format(new Date()));//设置详细时间
                }
                bindChargeToViews();
            }
        } else {
            // The charge and its member charges are stored under separate keys, and the members
            // are put back on the charge below.
            currentCharge = savedInstanceState.getParcelable("mCharge");
            modifyingCharge = savedInstanceState.getBoolean("isModifyCharge");
            currentShowType = savedInstanceState.getInt("mCurrentShowType");
            Parcelable[] memberCharges = savedInstanceState.getParcelableArray
                    ("mCharge.memberCharges");
            if (memberCharges != null) {
                // getParcelableArray returns Parcelable[], which cannot be cast to MemberCharge[],
                // so the elements are copied into a typed array first.
                MemberCharge[] members = new MemberCharge[memberCharges.length];
                System.arraycopy(memberCharges, 0, members, 0, memberCharges.length);
                currentCharge.setMemberCharges(new ArrayList<>(Arrays.asList(members)));
            }
            bindChargeToViews();
        }
        // Fills the books popup; false keeps the adapter's existing selection instead of jumping
        // to a position.
        loadBooksTypes(false);
        // Remaining start-up steps: a one-time shortcut prompt, a login hint for unregistered
        // users, then the event-bus subscription that lives as long as the activity's
        // subscriptions.
        showShortcutPrompt();
        checkUserRegistration();
        subscribeEvents();
    }

    /**
     * With selectLast, the item at getItemCount() - 2 is selected after the list is replaced; with
     * five adapter items that is position 3. onError is empty, so a failed load leaves the
     * previous list in place.
     */
    private void loadBooksTypes(final boolean selectLast) {
        addSubscription(DataManager.getInstance().getBooksTypeService()
                .getUserBooksTypes(this, JZApp.getCurrentUser())
                .compose(JZApp.workerThreadChange())
                .subscribe(new rx.Subscriber<List<BooksType>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(List<BooksType> booksTypes) {
                        booksAdapter.setBooks(booksTypes);
                        if (selectLast) {
                            booksAdapter.selectBooksType(booksAdapter.getItemCount() - 2, true);
                        }
                    }
                })
        );
    }

    /**
     * Dispatches bus events by type; the instanceof checks are tried in order and only the first
     * match is handled. Events of other types are ignored.
     */
    private void subscribeEvents() {
        addSubscription(JZApp.getEBus().toObservable()
                        .subscribe(new Action1<Object>() {
                            @Override
                            public void call(Object o) {
                                if (o instanceof BillTypeEvent) {
                                    showBillType((BillTypeEvent) o);
                                } else if (o instanceof AccountUpdateEvent) {//资金账户更新事件
                                    onFundAccountEvent((AccountUpdateEvent) o);
                                } else if (o instanceof BillEvent) {//类别更新事件
                                    onBillEvent((BillEvent) o);
                                } else if (o instanceof UserChangedEvent) {//用户更新事件
                                    onRefreshEvent((UserChangedEvent) o);
                                } else if (o instanceof EditModeEvent) {//编辑模式更改事件
                                    toggleEditMode((EditModeEvent) o);
                                } else if (o instanceof BusEvent) {//成员更新事件
                                    // Member events are dropped while no charge is loaded, since
                                    // there is nothing to add members to yet.
                                    if (currentCharge != null) {
                                        BusEvent busEvent = (BusEvent) o;
                                        // Type 0 appends the new member with zero money; the real
                                        // share is set by saveCharge. Any other type only reloads
                                        // the member list.
                                        if (busEvent.type == 0) {//添加成员的情况
                                            currentCharge.getMemberCharges().add(new MemberCharge
                                                    (null, busEvent.member, 0));
                                        }

                                        loadMembers();
                                    }
                                } else if (o instanceof BooksChangedEvent) {//账本更新事件
                                    onBooksChangedEvent((BooksChangedEvent) o);
                                }
                            }
                        })
        );
    }

    /**
     * Runs only for an unregistered user. If hasLoginUser emits true, a long snackbar offers a
     * login action that starts LoginActivity; errors are ignored.
     */
    private void checkUserRegistration() {
        if (!JZApp.getCurrentUser().isUserRegistered()) {
            DataManager.getInstance().getUserService()
                    .hasLoginUser(this)
                    .compose(JZApp.workerThreadChange())
                    .subscribe(new rx.Subscriber<Boolean>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onNext(Boolean hasUserChanged) {
                            if (hasUserChanged) {
                                Snackbar.make(rootView, "未登录数据会无法保存到账号哦", Snackbar.LENGTH_LONG).setAction("登录", new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = LoginActivity.createIntent
                                                (AddRecordActivity.this, null, false,
                                                        "PARAM_TYPE_LOGIN");
                                        startActivity(intent);
                                    }
                                }).show();
                            }
                        }
                    });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // onCreate reads these keys back under the same names, so the two methods must keep them
        // matching.
        outState.putParcelable("mCharge", currentCharge);
        outState.putBoolean("isModifyCharge", modifyingCharge);
        outState.putInt("mCurrentShowType", currentShowType);

        // Member charges go in their own array because onCreate reattaches them separately; with
        // no charge or no members, a null array is stored.
        Collection<MemberCharge> memberCharges = currentCharge == null ? null : currentCharge
                .getMemberCharges();
        if (memberCharges != null) {
            outState.putParcelableArray("mCharge.memberCharges", memberCharges.toArray(new
                    MemberCharge[memberCharges.size()]));
        } else {
            outState.putParcelableArray("mCharge.memberCharges", null);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Loads the charge off the main thread via JZApp.workerThreadChange and binds it when it
     * arrives; without a charge the screen has nothing to edit, so an error finishes it.
     */
    private void loadChargeById(String chargeId) {
        addSubscription(DataManager.getInstance().getUserChargeService()
                .loadCharge(this, chargeId)
                .compose(JZApp.workerThreadChange())
                .subscribe(new Action1<UserCharge>() {
                    @Override
                    public void call(UserCharge userCharge) {
                        onChargeLoaded(userCharge);
                    }

                    private void onChargeLoaded(UserCharge userCharge) {
                        currentCharge = userCharge;
                        bindChargeToViews();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onChargeLoadError(throwable);
                    }

                    private void onChargeLoadError(Throwable e) {
                        finish();
                    }
                })
        );
    }

    /**
     * Fills the form from currentCharge and finishes if there is none. A zero amount leaves the
     * money field blank, and 12.5 shows as "12.50" with the cursor at the end.
     */
    private void bindChargeToViews() {
        if (currentCharge == null) {
            finish();
            return;
        }
        NumInputView moneyEdit = (NumInputView) ViewFinder.findCachedView(rootView,
                R.id.account_money);
        if (currentCharge.getMoney() != 0) {
            DecimalFormat moneyFormat = new DecimalFormat("0.00");
            moneyEdit.setText(moneyFormat.format(currentCharge.getMoney()));
            moneyEdit.moveCursorToEnd();
        }
        ((EditText) ViewFinder.findCachedView(rootView, R.id.account_memo)).setText(currentCharge
                .getMemo());
        // Any charge without a date, new or restored, gets the current date and HH:mm time.
        if (currentCharge.getDate() == null) {
            currentCharge.setDate(new Date());
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
            currentCharge.setDetailTime(formatter.format(new Date()));//设置详细时间
        }
        // refreshHeader starts the category, account and member loads; refreshChargeViews then
        // paints the labels that depend only on the charge.
        refreshHeader();
        refreshChargeViews();
    }

    @Override
    protected boolean isBlurEnabled() {
        return true;
    }

    /**
     * Without a bill type the charge opens on type 1, the out tab; otherwise on its bill type's
     * own tab. The books label is taken from the user, not from the charge.
     */
    private void refreshHeader() {
        if (currentCharge == null) {
            logger.error("update data with null Charge!");
            return;
        }
        booksTypeText.setText(JZApp.getCurrentUser().getBooksType().getName());
        int type = currentCharge.getBillType() == null ? 1 : currentCharge
                .getBillType().getType();
        selectRecordType(type);
        loadFundAccounts();
        loadMembers();
    }

    /**
     * Wires all static views once. Listeners here refer to fields such as billTypeAdapter and
     * bottomSheetBehavior, which are set later in this method but before any user input can
     * arrive.
     */
    private void initViews() {
        rootView = findViewById(R.id.rootView);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        booksTypeText = (TextView) toolbar.findViewById(R.id.books_type);
        setSupportActionBar(toolbar);
        setTitle(null);

        // Inflated with no parent because the view becomes the popup's content rather than part of
        // the activity layout.
        View view = LayoutInflater.from(this).inflate(R.layout.pop_books_type_select, null, false);
        booksList = (RecyclerView) view.findViewById(R.id.rv_account_books_list);
        booksList.setLayoutManager(new LinearLayoutManager(this));
        booksAdapter = new BooksTitleAdapter(this);
        // The adapter's add entry opens the books-type dialog and closes the popup in the same
        // tap.
        booksAdapter.setListener(new BooksTitleAdapter.OnAddClickListener() {
            @Override
            public void onAddClick() {
                showBooksDialog();
                booksPopup.dismiss();
            }
        });
        booksList.setAdapter(booksAdapter);
        // The popup is 166 by 255 dp, converted to pixels; the last argument makes it focusable so
        // it can take touches and back presses.
        booksPopup = new PopupWindow(view, AppUtils.dip2px(getContext(), 166f), AppUtils
                .dip2px(getContext(), 255f), true);
        booksPopup.setTouchable(true);
        booksPopup.setOutsideTouchable(true);
        // The empty bitmap drawable gives the popup a background, which PopupWindow needs on older
        // platform versions for outside touches to dismiss it.
        booksPopup.setBackgroundDrawable(new BitmapDrawable((Bitmap) null));
        booksPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ViewFinder.findCachedView(rootView, R.id.show_book_type).animate().rotation(0)
                        .start();
            }
        });
        // Every one of these clicks is handled by the shared onClick dispatch below.
        ViewFinder.findCachedView(rootView, R.id.account_type).setOnClickListener(this);
        ViewFinder.findCachedView(rootView, R.id.account_camera).setOnClickListener(this);
        ViewFinder.findCachedView(rootView, R.id.account_date).setOnClickListener(this);
        ViewFinder.findCachedView(rootView, R.id.account_edit_finish).setOnClickListener(this);
        ViewFinder.findCachedView(rootView, R.id.recordType_in).setOnClickListener(this);
        ViewFinder.findCachedView(rootView, R.id.recordType_out).setOnClickListener(this);
        ViewFinder.findCachedView(rootView, R.id.account_member).setOnClickListener(this);
        ViewFinder.findCachedView(rootView, R.id.layout_books_select).setOnClickListener(this);

        final RecyclerView chargeTypes = (RecyclerView) ViewFinder.findCachedView(rootView, R.id
                .charge_types);
        final View bottomSheet = ViewFinder.findCachedView(rootView, R.id.bottom_sheet);

        // A five-column grid of categories.
        chargeTypes.setLayoutManager(new GridLayoutManager(this, 5));
        // Posted so both heights are measured. The grid's bottom padding becomes the smaller of
        // its own height and the sheet's height; for example, a 900 px grid with a 600 px sheet
        // gets 600 px. toggleEditMode saves and restores this padding.
        chargeTypes.post(new Runnable() {
            @Override
            public void run() {
                chargeTypes.setPadding(chargeTypes.getPaddingLeft(), chargeTypes.getPaddingTop(),
                        chargeTypes.getPaddingRight(), Math.min(chargeTypes.getHeight(),
                                bottomSheet.getHeight()));
            }
        });
        chargeTypes.setHasFixedSize(true);
        billTypeAdapter = new CategoryAdapter(chargeTypes);
        chargeTypes.setAdapter(billTypeAdapter);
        // Decides sheet movement once per gesture: scrolling resets on DOWN, UP and CANCEL, and
        // only the first MOVE acts. Returning false lets the RecyclerView still scroll normally.
        // Manage mode is skipped.
        chargeTypes.setOnTouchListener(new View.OnTouchListener() {
            boolean scrolling = false;
            float lastY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        scrolling = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!scrolling && billTypeAdapter.getEditMode() != 1) {
                            boolean scrollTop = false;
                            // A positive Y change means the finger is moving down the screen; this
                            // is stored as scrollTop.
                            if ((event.getY() - lastY) > 0) {
                                scrollTop = true;
                            }
                            lastY = event.getY();
                            boolean scrollDown = ViewCompat.canScrollVertically(v, 1);
                            boolean scrollUp = ViewCompat.canScrollVertically(v, -1);
                            // The sheet is toggled when the grid cannot scroll either way, when
                            // the finger moves down and the grid cannot scroll toward its end, or
                            // when it moves up and the grid cannot scroll toward its start. Any
                            // other drag collapses the sheet so the grid scrolls.
                            if ((!scrollUp && !scrollDown) || (scrollTop && !scrollDown) || (!
                                    scrollTop && !scrollUp)) {
                                toggleBottomSheet();
                            } else {
                                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                            }
                            scrolling = true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        scrolling = false;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        scrolling = false;
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        final EditText memo = (EditText) ViewFinder.findCachedView(rootView, R.id.account_memo);
        final NumInputView moneyEdit = (NumInputView) ViewFinder.findCachedView(rootView,
                R.id.account_money);
        final TextView moneyEquation = (TextView) ViewFinder.findCachedView(rootView, R.id.money_equation);
        final NumKeyboardView keyboardView = (NumKeyboardView) ViewFinder.findCachedView(rootView, R.id
                .numKeyboard);
        // The number keyboard writes into moneyEdit; onInputChanged mirrors the typed expression
        // into money_equation, and onConfirm routes to onKeyboardConfirm.
        keyboardView.setInputView(moneyEdit);
        moneyEdit.setOnClickListener(this);
        moneyEdit.moveCursorToEnd();
        keyboardView.setKeyboardListener(new NumKeyboardView.KeyboardListener() {
            @Override
            public void onConfirm() {
                onKeyboardConfirm();
            }

            @Override
            public void onInputChanged(List<NumKeyboardView.Key> keyEqual, String equation) {
                moneyEquation.setText(equation);
            }
        });

        bottomSheetBehavior = BottomSheetBehavior.from(ViewFinder.findCachedView(rootView, R.id.bottom_sheet));
        // The sheet starts expanded, so the number keyboard is visible on open.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        // While the memo has focus, the number keyboard is hidden so the soft keyboard can be
        // used. When the memo loses focus, the money selection captured at that moment is
        // reapplied on the next frame.
        memo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    keyboardView.setVisibility(View.GONE);
                    Analytics.onEvent(JZApp.getAppContext(), "addRecord_memo", "记一笔-备注");
                } else {
                    final int start = moneyEdit.getSelectionStart();
                    final int end = moneyEdit.getSelectionEnd();
                    moneyEdit.post(new Runnable() {
                        @Override
                        public void run() {
                            moneyEdit.setSelection(start, end);
                        }
                    });
                }
            }
        });
        // Caps the memo at 50 characters by deleting the excess. The delete fires this watcher
        // again, but that pass is within the limit and does nothing.
        memo.addTextChangedListener(new TextWatcher() {
            final int maxLength = 50;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > maxLength) {
                    showToast("最多支持输入50个字哦...");
                    s.delete(maxLength, s.length());
                }
            }
        });
        // The IME Done action returns focus to the money field and saves, unless an image is still
        // being written. Only Done is consumed; other actions return false.
        memo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int aid, KeyEvent event) {
                logger.d("onEditorAction->aid=%d", aid);
                boolean comsumed = false;
                if (aid == EditorInfo.IME_ACTION_DONE) {
                    comsumed = true;
                    moneyEdit.requestFocus();
                    if (imageSaving) {
                        showToast("图片保存中，请稍后...");
                    } else {
                        saveCharge();
                    }
                }
                return comsumed;
            }
        });
        // Focus on the money field swaps the soft keyboard for the number keyboard and expands the
        // sheet.
        moneyEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    AppUtils.hideSoftInput(v);
                    ViewFinder.findCachedView(rootView, R.id.numKeyboard).setVisibility(View.VISIBLE);
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });
        // A tap on the money field reopens the keyboard if the sheet is not expanded, leaves
        // manage mode if it is on, and hides any soft keyboard.
        moneyEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                    showKeyboard();
                }
                if (billTypeAdapter.getEditMode() == 1) {
                    billTypeAdapter.setEditState(0);
                    toggleEditMode(null);
                }
                AppUtils.hideSoftInput(rootView);
            }
        });
        // The sheet cannot be hidden. The callback pushes every new state other than settling or
        // expanded back to collapsed with the number keyboard visible. lastState keeps a repeated
        // state from triggering this twice.
        bottomSheetBehavior.setHideable(false);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

            private int lastState;

            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState != lastState) {
                    if (newState != BottomSheetBehavior.STATE_SETTLING &&
                            newState != BottomSheetBehavior.STATE_EXPANDED) {
                        AppUtils.hideSoftInput(rootView);
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        ViewFinder.findCachedView(rootView, R.id.numKeyboard).setVisibility(View.VISIBLE);
                    }
                    lastState = newState;
                }
                // Each time the sheet expands it requests a fresh layout of itself.
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheet.requestLayout();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        // Detects the soft keyboard from the gap between the window root and rootView; only a jump
        // larger than a quarter of the window height counts. With a 2000 px window, a gap going
        // from 100 to 900 is an 800 px jump over 500; a growing gap hides the number keyboard, and
        // a shrinking one shows it again.
        final View windowRoot = rootView.getRootView();
        keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            int lastHeightDiff = 0;

            @Override
            public void onGlobalLayout() {
                int diff = windowRoot.getHeight() - rootView.getHeight();
                int offset = Math.abs(diff - lastHeightDiff);
                if (offset > windowRoot.getHeight() / 4) {
                    if (diff < lastHeightDiff) {
                        showKeyboard();
                    } else {
                        hideKeyboard();
                    }
                }
                lastHeightDiff = diff;
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
    }

    /**
     * Collapses an expanded sheet; otherwise makes the number keyboard visible and expands the
     * sheet.
     */
    private void toggleBottomSheet() {
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            ViewFinder.findCachedView(rootView, R.id.numKeyboard).setVisibility(View.VISIBLE);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    @Override
    public boolean isImmersiveStatusBar() {
        return false;
    }

    /**
     * Besides showing the keyboard and expanding the sheet, this focuses the money field so key
     * presses go to it, which also fires that field's focus listener.
     */
    private void showKeyboard() {
        ViewFinder.findCachedView(rootView, R.id.numKeyboard).setVisibility(View.VISIBLE);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        ViewFinder.findCachedView(rootView, R.id.account_money).requestFocus();
    }

    /**
     * Only hides the number keyboard; the sheet state is left as it is.
     */
    private void hideKeyboard() {
        ViewFinder.findCachedView(rootView, R.id.numKeyboard).setVisibility(View.GONE);
    }

    /**
     * In manage mode, confirm only sets the adapter back to edit state 0. While an image is being
     * saved it shows a toast and does not save. Otherwise it records the analytics event and
     * saves.
     */
    private void onKeyboardConfirm() {
        if (billTypeAdapter.getEditMode() == 1) {
            billTypeAdapter.setEditState(0);
        } else if (imageSaving) {
            showToast("图片保存中，请稍后...");
        } else {
            Analytics.onEvent(this, "addRecord_save", "记一笔-保存");
            saveCharge();
        }
    }

    /**
     * Repaints the labels taken from the charge. The date shows with a year only when it is not in
     * the current year. The member label is "我" for none, the member's name for one, and the count
     * plus "人" for several, e.g. "3人". The camera view's text colour depends on whether an image
     * URL is set.
     */
    private void refreshChargeViews() {
        if (currentCharge != null) {
            ((TextView) ViewFinder.findCachedView(rootView, R.id.account_type)).setText
                    (currentCharge.getFundAccount() == null ? "资金类型" : currentCharge
                            .getFundAccount().getAccountName());
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            calendar.setTime(currentCharge.getDate());
            TextView accountDate = (TextView) ViewFinder.findCachedView(rootView, R.id.account_date);
            if (calendar.get(Calendar.YEAR) != year) {
                accountDate.setText(new SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format
                        (calendar.getTime()));
            } else {
                accountDate.setText(new SimpleDateFormat("M月d日", Locale.CHINA).format
                        (calendar.getTime()));
            }

            TextView accountMember = (TextView) ViewFinder.findCachedView(rootView, R.id.account_member);
            Collection<MemberCharge> members = currentCharge.getMemberCharges();
            if (members == null || members.size() == 0) {//进行空分配
                accountMember.setText("我");
            } else if (members.size() == 1) {
                accountMember.setText(members.iterator().next().getMember().getName());
            } else {
                accountMember.setText(String.valueOf(members.size()) + "人");
            }

            View accountImage = ViewFinder.findCachedView(rootView, R.id.account_camera);
            com.skin.loader.SkinResources resources = com.skin.loader.SkinManager.getInstance().getResources();
            if (accountImage instanceof TextView) ((TextView) accountImage).setTextColor(currentCharge.getImgUrl() == null ? resources.getColor
                    ("skin_color_text_second") : resources.getColor("skin_color_text_primary"));
        }
    }

    /**
     * Kept so a new colour animation can cancel one still running on the same view.
     */
    ChargeMoneyAnimator chargeMoneyAnimator;

    private void showMoneyAnimation(int startColor, int endColor) {
        View view = ViewFinder.findCachedView(rootView, R.id.charge_type_money);
        if (chargeMoneyAnimator != null) {
            chargeMoneyAnimator.cancel();
        }
        chargeMoneyAnimator = new ChargeMoneyAnimator(view, startColor, endColor).start();
    }

    /**
     * Every finish call, whether after a save, a load error or back, plays the hold and bottom_out
     * transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.hold, R.anim.bottom_out);
    }

    /**
     * Replaces all member charges with one zero-money entry per selected member, in the set's
     * iteration order; saveCharge sets the shares later.
     */
    @Override
    public void onMembersSelected(Set<Member> membersSet) {
        if (currentCharge != null) {
            List<MemberCharge> memberCharges = new ArrayList<>(membersSet.size());
            for (Member member : membersSet) {
                memberCharges.add(new MemberCharge(null, member, 0));
            }
            currentCharge.setMemberCharges(memberCharges);
            refreshChargeViews();
        }
    }

    /**
     * In manage mode, back performs a click on account_edit_finish to leave that mode instead of
     * closing the screen.
     */
    @Override
    public void onBackPressed() {
        if (billTypeAdapter.getEditMode() == 1) {
            ViewFinder.findCachedView(rootView, R.id.account_edit_finish).performClick();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A null account clears the charge's account. If the dialog has accounts, the dialog is asked
     * to select its first entry; if there are none, the label shows a prompt instead.
     */
    @Override
    public void onAccountSelected(FundAccount fundAccount) {
        if (currentCharge != null) {
            TextView accountType = (TextView) ViewFinder.findCachedView(rootView, R.id.account_type);
            if (fundAccount == null) {
                currentCharge.setFundAccount(null);
                if (fundAccountDialog == null || fundAccountDialog.getAccountCount() == 0) {
                    accountType.setText("请选择资金账户");
                } else {
                    fundAccountDialog.selectPosition(0);//当做没选择的情况，默认选择第一个
                }
            } else {
                accountType.setText(fundAccount.getAccountName());
                currentCharge.setFundAccount(fundAccount);
            }
        }
    }

    /**
     * Reloads the user's accounts into the dialog, keeping the charge's current account selected;
     * a failure only shows a toast.
     */
    private void loadFundAccounts() {
        addSubscription(DataManager.getInstance().getFundAccountService()
                .getUserFundAccounts(getApplicationContext(), JZApp.getCurrentUser())
                .compose(JZApp.workerThreadChange())
                .subscribe(new Action1<List<FundAccount>>() {
                    @Override
                    public void call(List<FundAccount> fundAccounts) {
                        onFundAccountsLoaded(fundAccounts);
                    }

                    private void onFundAccountsLoaded(List<FundAccount> fundAccounts) {
                        updateFundAccountDialog(fundAccounts);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onFundAccountsLoadError(throwable);
                    }

                    private void onFundAccountsLoadError(Throwable e) {
                        showToast("读取资金账户失败");
                    }
                })
        );
    }

    /**
     * Loads the members offered in the dialog. The map step keeps members with state 1, plus, when
     * editing, any member already on the charge whatever its state, so those members stay
     * selectable.
     */
    private void loadMembers() {
        if (currentCharge != null) {
            addSubscription(DataManager.getInstance().getMemberService()
                    .getActiveMembers(this, JZApp.getCurrentUser())
                    .map(new Func1<List<Member>, List<Member>>() {
                        @Override
                        public List<Member> call(List<Member> members) {
                            return filterMembers(members);
                        }

                        private List<Member> filterMembers(List<Member> members) {
                            Collection<MemberCharge> memberCharges = currentCharge.getMemberCharges();
                            Set<Member> chargeMembers = null;
                            if (memberCharges != null) {
                                chargeMembers = new HashSet<>(memberCharges.size());
                                for (MemberCharge memberCharge : memberCharges) {
                                    chargeMembers.add(memberCharge.getMember());
                                }
                            }
                            List<Member> filteredMembers =
                                    new ArrayList<>(members.size());
                            for (Member member : members) {
                                if (member.getState() == 1 ||
                                        (modifyingCharge && chargeMembers != null && chargeMembers
                                                .contains(member))) {
                                    filteredMembers.add(member);
                                }
                            }
                            return filteredMembers;
                        }
                    }).compose(JZApp.workerThreadChange())
                    .subscribe(new rx.Subscriber<List<Member>>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            logger.error("load user members failed!", e);
                        }

                        @Override
                        public void onNext(List<Member> members) {
                            onMembersLoaded(members);
                        }

                        private void onMembersLoaded(List<Member> members) {
                            updateMemberDialog(members);
                        }
                    }));
        }
    }

    /**
     * The dialog is created here if needed. The selected set is built from the charge's member
     * charges, skipping null members, and is applied before setMembers gives the list.
     */
    private void updateMemberDialog(List<Member> members) {
        if (currentCharge != null) {
            if (memberDialog == null) {
                memberDialog = new MemberDialog(this, this);
            }
            Collection<MemberCharge> memberCharges = currentCharge.getMemberCharges();
            if (memberCharges != null) {
                Set<Member> chargeMembers = new HashSet<>(memberCharges.size());
                for (MemberCharge memberCharge : memberCharges) {
                    if (memberCharge.getMember() != null) {
                        chargeMembers.add(memberCharge.getMember());
                    }
                }
                memberDialog.setSelectedMembers(chargeMembers);
            }
            memberDialog.setMembers(members);
        }
    }

    /**
     * The dialog is created here if needed, so later opens reuse it with the loaded list. The
     * auto-open check runs after every load, but it fires at most once because the extra is
     * removed.
     */
    private void updateFundAccountDialog(List<FundAccount> fundAccounts) {
        if (currentCharge != null) {
            if (fundAccountDialog == null) {
                fundAccountDialog = new FundAccountDialog(this, this);
            }

            FundAccount selectingAccount = currentCharge.getFundAccount();

            fundAccountDialog.setFundAccounts(fundAccounts, selectingAccount);
            if (!getIntent().getBooleanExtra(EXTRA_HAS_FUND_ACCOUNT, true)) {
                getIntent().removeExtra(EXTRA_HAS_FUND_ACCOUNT);
                showFundAccountDialog();
            }
        }
    }

    /**
     * A single click dispatch for the main form, the picture dialog buttons and the books-type
     * dialog buttons, all of which register this activity as their listener.
     */
    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.account_type) {
            Analytics.onEvent(this, "addRecord_fund", "记一笔-资金");
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            showFundAccountDialog();
        } else if (i == R.id.layout_books_select) {
            if (!booksPopup.isShowing()) {
                Analytics.onEvent(this, "addRecord_changeBooks", "记一笔-切换账本");
                // Drops the popup 10 dp up from the anchor's bottom edge and turns the arrow 180
                // degrees; opening it also leaves manage mode.
                booksPopup.showAsDropDown(v, 0, AppUtils.dip2px(getContext(), -10f));
                ViewFinder.findCachedView(rootView, R.id.show_book_type).animate().rotation(180)
                        .start();

                if (billTypeAdapter.getEditMode() == 1) {
                    billTypeAdapter.setEditState(0);
                    toggleEditMode(null);
                }
            }
        } else if (i == R.id.account_edit_finish) {
            // Flips the adapter between states 0 and 1; toggleEditMode then reads the new state
            // and updates the label, sheet and padding.
            if (billTypeAdapter.getEditMode() == 0) {
                billTypeAdapter.setEditState(1);
            } else {
                billTypeAdapter.setEditState(0);
            }
            Analytics.onEvent(this, "addRecord_manage", "记一笔-管理");
            toggleEditMode(null);
        } else if (i == R.id.recordType_out) {
            Analytics.onEvent(this, "addRecord_type_out", "记一笔-支出");
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            selectRecordType(1);
        } else if (i == R.id.recordType_in) {
            Analytics.onEvent(this, "addRecord_type_in", "记一笔-收入");
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            selectRecordType(0);
        } else if (i == R.id.account_date) {
            Analytics.onEvent(this, "addRecord_calendar", "记一笔-日历");
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            showTimePicker();
        } else if (i == R.id.account_member) {
            Analytics.onEvent(this, "addRecord_member", "记一笔-成员");
            if (memberDialog == null) {
                memberDialog = new MemberDialog(this, this);
            }
            memberDialog.show();
        } else if (i == R.id.account_camera) {
            if (currentCharge != null) {
                Analytics.onEvent(this, "addRecord_photo", "记一笔-相机");
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                // With no image, the camera button opens the picture dialog. With an image, it
                // opens the big-image screen, whose result can replace or remove the image.
                if (TextUtils.isEmpty(currentCharge.getImgUrl())) {
                    showPictureDialog();
                } else {
                    Intent intent = AccountBigImageActivity.buildChargeIntent(this, currentCharge
                            .getChargeId(), currentCharge.getImgUrl());
                    startActivityForResult(intent, REQUEST_BIG_IMAGE);
                }
            }
        } else if (i == R.id.from_album) {
            Analytics.onEvent(this, "addRecord_album", "记一笔-相册");
            openAlbum();

        } else if (i == R.id.take_picture) {
            Analytics.onEvent(this, "addRecord_camera", "记一笔-拍照");
            // The camera result arrives in onActivityResult under ImageFileUtils.REQUEST_CAMERA.
            ImageFileUtils.takePicture(this);
            dismissPictureDialog();

        } else if (i == R.id.cancel) {
            Analytics.onEvent(this, "addRecord_photo_cancel", "记一笔-拍照取消");
            dismissPictureDialog();
        } else if (i == R.id.book_type_richang) {
            Analytics.onEvent(JZApp.getAppContext(), "book_type_richang", "选择账本收支-日常");
            selectBooksType(0);
        } else if (i == R.id.book_type_shengyi) {
            Analytics.onEvent(JZApp.getAppContext(), "book_type_shengyi", "选择账本收支-生意");
            selectBooksType(1);
        } else if (i == R.id.book_type_jiehun) {
            Analytics.onEvent(JZApp.getAppContext(), "book_type_jiehun", "选择账本收支-结婚");
            selectBooksType(2);
        } else if (i == R.id.book_type_zhuangxiu) {
            Analytics.onEvent(JZApp.getAppContext(), "book_type_zhuangxiu", "选择账本收支-装修");
            selectBooksType(3);
        } else if (i == R.id.book_type_lvxing) {
            Analytics.onEvent(JZApp.getAppContext(), "book_type_lvxing", "选择账本收支-旅行");
            selectBooksType(4);
        }
    }

    /**
     * Depends on booksDialog existing, which holds because these click ids only come from that
     * dialog's views.
     */
    private void selectBooksType(int booksType) {
        Intent intent = AddBookTypeActivity.newIntentWithParentType(this, booksType);
        startActivity(intent);
        booksDialog.dismiss();
    }

    /**
     * Builds the dialog once and reshows it on later calls. A skin colour lookup returning -1 is
     * treated as missing and replaced by the bundled colour resource.
     */
    private void showBooksDialog() {
        if (booksDialog != null) {
            booksDialog.show();
        } else {
            booksDialog = new AlertDialog.Builder(getContext(), R.style.dialog2)
                    .setView(R.layout.view_books_parent_type).show();
            View rootYiji = booksDialog.findViewById(R.id.rootView);
            View bookTypeTitle = booksDialog.findViewById(R.id.type_parent_title);
            com.skin.loader.SkinResources resources = com.skin.loader.SkinManager.getInstance().getResources();
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(AppUtils.dip2px(getContext(), 10f));
            int reskeyboardBgColor = resources.getColor("skin_color_numkeyboard_bg");
            if (reskeyboardBgColor == -1) {
                reskeyboardBgColor = ContextCompat.getColor(getContext(), R.color
                        .skin_color_numkeyboard_bg);
            }
            drawable.setColor(reskeyboardBgColor);
            rootYiji.setBackgroundDrawable(drawable);
            // On API 11 to 17, the title view is switched to a software layer.
            if (Build.VERSION.SDK_INT < 18 && Build.VERSION.SDK_INT >= 11) {
                bookTypeTitle.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            int bgColor = resources.getColor("skin_color_all_books_bg");
            if (bgColor == -1) {
                bgColor = ContextCompat.getColor(getContext(), R.color.skin_color_all_books_bg);
            }
            // The colour is split into opaque RGB and a separate alpha, and both go to
            // ColorDrawableBuilder.
            int bgAlpha = Color.alpha(bgColor);
            bgColor = Color.rgb(Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));
            bookTypeTitle.setBackgroundDrawable(new ColorDrawableBuilder().setColor(bgColor, bgAlpha));
            booksDialog.findViewById(R.id.book_type_richang).setOnClickListener(this);
            booksDialog.findViewById(R.id.book_type_shengyi).setOnClickListener(this);
            booksDialog.findViewById(R.id.book_type_jiehun).setOnClickListener(this);
            booksDialog.findViewById(R.id.book_type_zhuangxiu).setOnClickListener(this);
            booksDialog.findViewById(R.id.book_type_lvxing).setOnClickListener(this);
        }
    }

    /**
     * Reads the memo and money, then checks fund account, bill type and members in that order;
     * only the first problem found is shown, and nothing is saved. Money "0" shows the
     * invalid-amount toast, "-5" the negative one, and empty or non-numeric text throws and shows
     * the invalid-amount toast.
     */
    private void saveCharge() {
        if (currentCharge == null) {
            return;
        }
        EditText memo = (EditText) ViewFinder.findCachedView(rootView, R.id.account_memo);
        currentCharge.setMemo(memo.getText().toString());
        NumInputView moneyEdit = (NumInputView) ViewFinder.findCachedView(rootView, R.id.account_money);
        try {
            double money = Double.valueOf(moneyEdit.getText().toString());
            if (money > 0) {
                currentCharge.setMoney(money);
            } else if (money == 0) {
                showToast("请输入有效的金额");
                return;
            } else {
                showToast("金额不能为负数哦");
                return;
            }
        } catch (Exception e) {
            showToast("请输入有效的金额");
            return;
        }
        if (currentCharge.getFundAccount() == null) {
            showToast("请选择资金账户");
        } else if (currentCharge.getBillType() == null) {
            showToast("请选择收支类型");
        } else if (currentCharge.getMemberCharges() == null || currentCharge.getMemberCharges()
                .size() == 0) {
            showToast("请选择成员");
        } else {
            // A charge restored or loaded without a user or books falls back to the current user
            // and that user's books.
            if (currentCharge.getUser() == null) {
                currentCharge.setUser(JZApp.getCurrentUser());
            }
            if (currentCharge.getBooksType() == null) {
                currentCharge.setBooksType(JZApp.getCurrentUser().getBooksType());
            }
            // Splits the amount equally with no rounding, so 100 among 3 members gives each a
            // share of 33.333…; every member charge is linked back to this charge.
            double money = currentCharge.getMoney() / currentCharge.getMemberCharges().size();
            for (MemberCharge charge : currentCharge.getMemberCharges()) {
                charge.setUserCharge(currentCharge);
                charge.setMoney(money);
            }

            // Only a new charge gets a client add date; an edited one keeps the date it already
            // has.
            if (!modifyingCharge) {
                currentCharge.setClientAddDate(new Date());
            }
            if (!currentCharge.getDetailTime().equals(originalDetailTime)) {
                Analytics.onEvent(this, "add_record_time_select", "记一笔日历-选时分");
            }
            addSubscription(DataManager.getInstance().getUserChargeService()
                    .addOrModifyChargeRecord(getApplicationContext(), currentCharge, true)
                    .compose(JZApp.workerThreadChange())
                    .subscribe(new rx.Subscriber<Integer>() {
                        @Override
                        public void onCompleted() {
                            // A delayed sync is scheduled on completion, whatever count the save
                            // returned.
                            JZApp.doDelaySync();
                        }

                        @Override
                        public void onError(Throwable e) {
                            showToast("保存失败");
                            logger.error("保存失败", e);
                        }

                        @Override
                        public void onNext(Integer integer) {
                            onSaveResult(integer);
                        }

                        private void onSaveResult(Integer integer) {
                            // A positive count counts as success: it posts the AccountEvent (1 for
                            // edit, 0 for new), starts image conversion and returns the charge to
                            // the caller. Zero or less only shows a toast, and the screen stays
                            // open.
                            if (integer > 0) {
                                JZApp.getEBus().post(new AccountEvent(currentCharge, currentShowType == SHOW_TYPE_EDIT ? 1 : 0));
                                ImageSyncService.startConvertImage(getApplicationContext());
                                Intent data = new Intent();
                                data.putExtra(RESULT_EXTRA_KEY, currentCharge);
                                setResult(RESULT_OK, data);
                                finish();
                            } else {
                                showToast("保存失败");
                            }
                        }
                    })
            );
        }
    }

    /**
     * Type 0 highlights the in tab and 1 the out tab using skin colours and backgrounds. It also
     * leaves manage mode and always reloads that type's categories, even if that tab is already
     * selected.
     */
    private void selectRecordType(int type) {
        final TextView in = (TextView) ViewFinder.findCachedView(rootView, R.id.recordType_in);
        final TextView out = (TextView) ViewFinder.findCachedView(rootView, R.id.recordType_out);

        if (billTypeAdapter.getEditMode() == 1) {
            billTypeAdapter.setEditState(0);
            toggleEditMode(null);
        }

        com.skin.loader.SkinResources resources = com.skin.loader.SkinManager.getInstance().getResources();

        int colorSelect = resources.getColor("skin_color_text_third");

        int colorNormal = resources.getColor("skin_color_text_second");

        Drawable bgOutNormal = resources.getDrawable("skin_bg_title_tab_left_nor");
        Drawable bgOutSelect = resources.getDrawable("skin_bg_title_tab_left_sel");

        Drawable bgInNormal = resources.getDrawable("skin_bg_title_tab_right_nor");
        Drawable bgInSelect = resources.getDrawable("skin_bg_title_tab_right_sel");

        if (type == 0) {
            in.setTextColor(colorSelect);
            out.setTextColor(colorNormal);
            out.setBackgroundDrawable(bgOutNormal);
            in.setBackgroundDrawable(bgInSelect);
        } else {
            in.setTextColor(colorNormal);
            out.setTextColor(colorSelect);
            out.setBackgroundDrawable(bgOutSelect);
            in.setBackgroundDrawable(bgInNormal);
        }
        loadBills(type);
    }

    /**
     * Re-runs refreshHeader when the base class asks, but only once a charge exists.
     */
    @Override
    public void onRefreshHeader() {
        super.onRefreshHeader();
        if (currentCharge != null) {
            refreshHeader();
        }
    }

    /**
     * Uses the charge's own books when there is a charge, so an edited charge lists the categories
     * of its books. The grid is filled in a post after it is made visible, so showBills runs on
     * the next main-thread pass.
     */
    private void loadBills(final int recordType) {
        ViewFinder.findCachedView(rootView, R.id.charge_loading).setVisibility(View.VISIBLE);
        User user = JZApp.getCurrentUser();
        BooksType booksType = (currentCharge == null ? user.getBooksType() : currentCharge
                .getBooksType());
        addSubscription(DataManager.getInstance().getBillService()
                .listBillsByType(getApplicationContext(), user, recordType, booksType)
                .compose(JZApp.workerThreadChange())
                .subscribe(new Action1<List<UserBill>>() {
                    @Override
                    public void call(List<UserBill> userBills) {
                        onBillsLoaded(userBills);
                    }

                    private void onBillsLoaded(final List<UserBill> userBills) {
                        ViewFinder.findCachedView(rootView, R.id.charge_loading).setVisibility(View.GONE);
                        ViewFinder.findCachedView(rootView, R.id.charge_types).setVisibility(View.VISIBLE);
                        rootView.post(new Runnable() {
                            @Override
                            public void run() {
                                showBills(userBills, recordType);
                            }
                        });

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onBillsLoadError(throwable);
                    }

                    private void onBillsLoadError(Throwable e) {
                        ViewFinder.findCachedView(rootView, R.id.charge_loading).setVisibility(View.GONE);
                        showToast("读取类型失败！");
                        logger.error("loadUserBill failed!", e);
                    }
                })
        );
    }

    /**
     * Replaces the grid data and tab type. If the charge's bill type belongs to this tab, it is
     * selected; if it is not in the list, showBillType still applies it. Otherwise position 0 is
     * selected when there is more than one item, and -1 (none) when there is at most one.
     */
    private void showBills(List<UserBill> userBills, int recordType) {
        if (currentCharge != null) {
            billTypeAdapter.setData(userBills, false);
            billTypeAdapter.setCategoryType(recordType);
            BillType selectType = currentCharge.getBillType();
            if (currentCharge.getBillType() != null && currentCharge.getBillType().getType() ==
                    recordType) {
                if (!billTypeAdapter.selectBillType(currentCharge.getBillType())) {
                    showBillType(new BillTypeEvent(selectType));
                }
            } else {//要切换类型
                billTypeAdapter.setSelectedPosition(billTypeAdapter.getItemCount() <= 1 ? -1 : 0);
            }
            showFirstInIntro();
        }
    }

    /**
     * Shows a full-screen overlay with the intro drawable until the user taps it once; only the
     * dismiss writes the preference, so leaving the screen without tapping shows it again next
     * time.
     */
    private void showFirstInIntro() {
        //判断是否需要展示第一次启动
        if (AppUtils.isFirstIn(this, FIRST_IN_PREF_KEY)) {
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    // Showing a popup against a view with no window token throws, so the overlay
                    // is skipped if the window is gone by the time the post runs.
                    if (rootView.getWindowToken() != null && getContext() != null) {
                        View view = new View(getContext());
                        final PopupWindow window = new PopupWindow(view, ViewGroup.LayoutParams
                                .MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        view.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                window.dismiss();
                            }
                        });
                        window.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bg_intro_jiyibi));
                        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                AppUtils.putSpValue(getApplicationContext(), FIRST_IN_PREF_KEY, false);
                            }
                        });
                        window.showAtLocation(rootView, Gravity.CENTER, 0, 0);
                    }

                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // removeOnGlobalLayoutListener only exists from API 16, so on older versions the listener
        // is not removed.
        if (keyboardLayoutListener != null && Build.VERSION.SDK_INT >= 16) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
        }
        dismissDialogs();
        super.onDestroy();
    }

    /**
     * Creates the dialog on first use; it is filled with the account list once
     * updateFundAccountDialog has run.
     */
    private void showFundAccountDialog() {
        if (fundAccountDialog == null) {
            fundAccountDialog = new FundAccountDialog(this, this);
        }
        fundAccountDialog.show();
    }

    /**
     * Dismiss all visible dialogs when this activity is destroyed,
     * to avoid dialog leak
     */
    private void dismissDialogs() {
        if (fundAccountDialog != null && fundAccountDialog.isShowing()) {
            fundAccountDialog.dismiss();
        }
        if (timePickerDialog != null && timePickerDialog.isShowing()) {
            timePickerDialog.dismiss();
        }
        if (pictureDialog != null && pictureDialog.isShowing()) {
            pictureDialog.dismiss();
        }
        if (memberDialog != null && memberDialog.isShowing()) {
            memberDialog.dismiss();
        }
    }

    /**
     * Splits the stored "HH:mm" time into hour and minute for the picker, e.g. "09:30" gives 9 and
     * 30, and records it as originalDetailTime. With no date or time, the current clock time is
     * recorded instead.
     */
    private void showTimePicker() {
        if (currentCharge != null) {
            if (timePickerDialog == null) {
                timePickerDialog = new TimePickerDialog(this, this);
            }

            if (currentCharge.getDate() != null && currentCharge.getDetailTime() != null) {
                String[] details = currentCharge.getDetailTime().split(":");
                originalDetailTime = details[0] + ":" + details[1];
                timePickerDialog.setTime(currentCharge.getDate(), Integer.valueOf(details[0]),
                        Integer.valueOf(details[1]));
            } else {
                SimpleDateFormat foramter = new SimpleDateFormat("HH:mm", Locale.getDefault());
                originalDetailTime = foramter.format(new Date());
            }
            timePickerDialog.show();
        }
    }

    /**
     * AppUtils.clearTime resets the picked date's time fields before it is stored. The time is
     * kept separately, zero-padded, so hour 9 and minute 5 become "09:05".
     */
    @Override
    public void onTimeSelected(Date date, int hour, int minute) {
        if (currentCharge != null) {
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            AppUtils.clearTime(c);
            currentCharge.setDate(c.getTime());
            String time = hour < 10 ? "0" + hour : "" + hour;
            time += ":";
            time += minute < 10 ? "0" + minute : "" + minute;
            currentCharge.setDetailTime(time);
            refreshChargeViews();
        }

    }

    /**
     * Keeps the colour's RGB. Alpha becomes 127 only when an external skin is active and its
     * app_name string equals "skinSky"; otherwise it is 255.
     */
    public int adjustColorForSkin(int color) {
        com.skin.loader.SkinManager skinManager = com.skin.loader.SkinManager.getInstance();
        int alpha = 255;
        if (skinManager.isExternalSkin() && "skinSky".equals(skinManager.getResources().getString("app_name"))) {
            alpha = 127;
        }
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * With the title visible and laid out, the money area animates from the currently selected
     * bill's colour to the new type's colour; otherwise the new colour is set directly. A missing
     * colour means black. A null bill type only clears the title, but it is still stored on the
     * charge.
     */
    private void showBillType(BillTypeEvent event) {
        BillType billType = event.getBillType();
        final TextView title = (TextView) ViewFinder.findCachedView(rootView, R.id.type_name);
        if (billType != null) {
            if (title.getWindowToken() != null && ViewCompat.isLaidOut(title) && title.isShown()) {
                int currentBgColor;
                if (billTypeAdapter.getSelectedBill() == null) {
                    currentBgColor = ContextCompat.getColor(getApplicationContext(), R.color.card_1);
                } else {
                    String color = billTypeAdapter.getSelectedBill().getBillType().getColor();
                    currentBgColor = TextUtils.isEmpty(color) ? Color.BLACK : Color.parseColor
                            (color);
                }
                currentBgColor = adjustColorForSkin(currentBgColor);
                title.setText(billType.getName());
                String typeColor = billType.getColor();
                showMoneyAnimation(currentBgColor, adjustColorForSkin(TextUtils.isEmpty(typeColor) ?
                        Color.BLACK : Color.parseColor(typeColor)));
            } else {
                title.setText(billType.getName());
                View bgView = ViewFinder.findCachedView(rootView, R.id.charge_type_money);
                String typeColor = billType.getColor();
                bgView.setBackgroundColor(TextUtils.isEmpty(typeColor) ? Color.BLACK : Color
                        .parseColor(typeColor));
            }
            // Choosing a category brings up the number keyboard unless the grid is in manage mode.
            if (billTypeAdapter.getEditMode() != 1) {
                showKeyboard();
            }
        } else {
            title.setText("");
        }
        if (currentCharge != null) {
            // The chosen type is stored on the charge and the grid scrolls to the adapter's
            // selected position.
            currentCharge.setBillType(billType);
            ((LinearLayoutManager) ((RecyclerView) ViewFinder.findCachedView(rootView, R.id.charge_types))
                    .getLayoutManager()).scrollToPosition(billTypeAdapter.getSelectedPosition());
        }
    }

    /**
     * Type 0 also makes the event's account the charge's account; every type reloads the dialog's
     * list.
     */
    private void onFundAccountEvent(AccountUpdateEvent event) {
        if (currentCharge != null) {
            if (event.type == 0) {
                currentCharge.setFundAccount(event.account);
            }
            loadFundAccounts();
        }
    }

    /**
     * Handled only when the bill's type matches the tab on show. Type 0 hands the single bill to
     * the adapter and selects it; any other type reloads the whole tab.
     */
    private void onBillEvent(BillEvent event) {
        if (event.userBill != null && event.userBill.getBillType().getType() == billTypeAdapter
                .getCategoryType()) {
            if (event.type == 0) {
                List<UserBill> bills = new ArrayList<>(1);
                bills.add(event.userBill);
                billTypeAdapter.setData(bills, true);
                billTypeAdapter.selectBillType(event.userBill.getBillType());
            } else {
                loadBills(billTypeAdapter.getCategoryType());
            }
        }
    }

    private void onRefreshEvent(UserChangedEvent event) {
        if (event.needRefresh && currentCharge != null) {
            refreshHeader();
        }
    }

    /**
     * Type 2 moves the charge to the user's current books, clears its bill type, closes the popup,
     * updates the label and reloads the out tab (type 1). Type 6 reloads the books list and
     * selects position count - 2. Other types are ignored.
     */
    private void onBooksChangedEvent(BooksChangedEvent event) {
        if (event.type == 2){
            currentCharge.setBooksType(JZApp.getCurrentUser().getBooksType());
            currentCharge.setBillType(null);

            if (booksPopup != null && booksPopup.isShowing()) {
                booksPopup.dismiss();
            }
            booksTypeText.setText(JZApp.getCurrentUser().getBooksType().getName());
            loadBills(1);
        } else if (event.type == 6){
            loadBooksTypes(true);
        }
    }

    /**
     * Reads the adapter's mode after the caller has set it. Entering mode 1 shows a one-time hint,
     * collapses the sheet, saves the grid's bottom padding in its tag and makes that padding equal
     * to the top padding. Mode 0 expands the sheet, restores the saved padding and re-applies the
     * selected bill type.
     */
    private void toggleEditMode(EditModeEvent event) {
        AppUtils.hideSoftInput(rootView);
        TextView editMode = (TextView) ViewFinder.findCachedView(rootView, R.id.account_edit_finish);
        RecyclerView chargeList = (RecyclerView) ViewFinder.findCachedView(rootView, R.id
                .charge_types);
        if (billTypeAdapter.getEditMode() == 1) {
            showEditBillTypeHint();
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            editMode.setText("完成");
            chargeList.setTag(chargeList.getPaddingBottom());
            chargeList.setPadding(chargeList.getPaddingLeft(), chargeList.getPaddingTop(),
                    chargeList.getPaddingRight(), chargeList.getPaddingTop());

        } else {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            editMode.setText("管理");
            if (chargeList.getTag() != null) {
                int padding = (Integer) chargeList.getTag();
                chargeList.setPadding(chargeList.getPaddingLeft(), chargeList.getPaddingTop(),
                        chargeList.getPaddingRight(), padding);
            }
        }

        BillType selected = billTypeAdapter.getSelectedBill() == null ? null : billTypeAdapter
                .getSelectedBill().getBillType();
        if (billTypeAdapter.getEditMode() == 0) {
            showBillType(new BillTypeEvent(selected));
        }

    }

    private void showEditBillTypeHint() {
        // Shown until first dismissed. The "AddRecordFirstEditBillType" flag defaults to true and
        // is set false in the dismiss listener.
        boolean firststart = AppUtils.getSpBoolean(this, "AddRecordFirstEditBillType",  true);
        if (firststart) {
            SpannableString m = new SpannableString("点击 - 键，该类别将被移动到添加类别页哦！");

            ImageSpan span = new ImageSpan(this, R.drawable.skin_ic_move);

            // "点击 " is 3 characters long, so the span covers index 3 to 4, the "-" character, and
            // replaces it with the skin_ic_move icon.
            m.setSpan(span, "点击 ".length(), "点击 ".length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            new AlertDialog.Builder(this)
                    .setMessage(m)
                    .setPositiveButton("确定", null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            AppUtils.putSpValue(getContext(), "AddRecordFirstEditBillType", false);
                        }
                    })
                    .show();
        }
    }

    /**
     * A null observable does nothing. The image is written under a fresh random name on the io
     * scheduler, and the result is handled on the main thread. imageSaving is set before
     * subscribing and cleared on both completion and error, which also hide the progress dialog.
     */
    private void saveChargeImage(@Nullable final Observable<String> ob) {
        if (currentCharge != null && ob != null) {
            showToast("存储图片中，请稍后...");
            showProgressDialog();
            final String imageName = UUID.randomUUID().toString();
            final File imageDir = ImageFileUtils.getImageDir(getApplicationContext());
            imageSaving = true;
            ob.map(new Func1<String, String>() {
                @Override
                public String call(String imagePath) {
                    return convertImage(imagePath);
                }

                private String convertImage(String imagePath) {
                    return ImageFileUtils.saveImage(imagePath, imageDir, imageName);
                }
            })
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new rx.Subscriber<String>() {
                        @Override
                        public void onCompleted() {
                            imageSaving = false;
                            hideProgressDialog();
                        }

                        @Override
                        public void onError(Throwable e) {
                            imageSaving = false;
                            hideProgressDialog();
                            showToast("获取图片失败！");
                            new Logger().error("获取图片失败！", e);
                        }

                        @Override
                        public void onNext(String s) {
                            onImageSaved(s);
                        }

                        // The charge's image names are built from the generated imageName and
                        // ImageFileUtils.IMAGE_FORMAT; the path emitted by saveImage is not used
                        // here.
                        private void onImageSaved(String s) {
                            Bitmap.CompressFormat format = ImageFileUtils.IMAGE_FORMAT;
                            currentCharge.setImgUrl(ImageFileUtils.getImageName(imageName, format, false));
                            currentCharge.setImgThumbUrl(ImageFileUtils.getImageName(imageName, format, true));
                            refreshChargeViews();
                        }
                    });
        }
    }

    private void loadChargeImageThumb() {
        ImageView accountImage = (ImageView) ViewFinder.findCachedView(rootView, R.id.account_camera);
        if (TextUtils.isEmpty(currentCharge.getImgThumbUrl())) {
            Picasso.with(getApplicationContext())
                    .load(R.drawable.ic_paizhao)
                    .into(accountImage);
        } else {
            Picasso.with(getApplicationContext())
                    .load(ImageFileUtils.getImageFile(this, currentCharge.getImgThumbUrl()))
                    .placeholder(R.drawable.ic_paizhao)
                    .transform(new ImageTransforms.CircleTransform())
                    .into(accountImage);
        }
    }

    /**
     * Dismisses the dialog only if it exists and is showing, so it can be called at any time.
     */
    private void dismissPictureDialog() {
        if (pictureDialog != null && pictureDialog.isShowing()) {
            pictureDialog.dismiss();
        }
    }

    /**
     * Built once from view_account_picture_taker; its album, camera and cancel buttons all route
     * to onClick.
     */
    private void showPictureDialog() {
        if (pictureDialog == null) {
            PictureDialog pictureDialogBuilder = new PictureDialog(this);
            pictureDialogBuilder.setContentView(R.layout.view_account_picture_taker);
            pictureDialogBuilder.findViewById(R.id.from_album).setOnClickListener(this);
            pictureDialogBuilder.findViewById(R.id.take_picture).setOnClickListener(this);
            pictureDialogBuilder.findViewById(R.id.cancel).setOnClickListener(this);
            pictureDialog = pictureDialogBuilder;
        }
        if (!pictureDialog.isShowing()) {
            pictureDialog.show();
        }
    }

    /**
     * On API 23 and above without read permission, it asks for read and write storage together,
     * first showing a rationale dialog when the platform advises one. Otherwise it opens the album
     * picker at once and closes the picture dialog.
     */
    private void openAlbum() {
        if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(this, Manifest.permission
                .READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(this).setMessage("请授予读取存储卡权限，不然无法读取相册图片")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(AddRecordActivity.this, new
                                        String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
                            }
                        }).show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                        .READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
            }
        } else {
            ImageFileUtils.pickFromAlbum(this);
            dismissPictureDialog();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An empty result array means the request was interrupted, so nothing happens.
            if (grantResults.length == 0) {
                // the request was interrupted, no result to handle
                return;
            }
            // Only the first result, read storage, decides whether the album opens; the write
            // result is not checked.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ImageFileUtils.pickFromAlbum(this);
                dismissPictureDialog();
            } else {//did not grant the permission
                showToast("请授予读取存储卡权限，不然无法读取相册图片");
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Album and camera results of any result code go to handleImageResult, and whatever
        // observable it returns is passed to saveChargeImage.
        if (requestCode == ImageFileUtils.REQUEST_ALBUM || requestCode == ImageFileUtils.REQUEST_CAMERA) {
            saveChargeImage(ImageFileUtils.handleImageResult(getApplicationContext(), requestCode, resultCode, data));
        } else if (requestCode == REQUEST_BIG_IMAGE && resultCode == RESULT_OK) {
            if (currentCharge == null) {
                return;
            }
            // An empty name clears both image fields. Otherwise the extension is cut at the last
            // dot ("abc.jpg" gives "abc") and both names are rebuilt with
            // ImageFileUtils.IMAGE_FORMAT.
            String imageName = data.getStringExtra("RESULT_IMAGE_NAME");
            if (TextUtils.isEmpty(imageName)) {
                currentCharge.setImgThumbUrl(null);
                currentCharge.setImgUrl(null);
            } else {
                imageName = imageName.substring(0, imageName.lastIndexOf("."));
                Bitmap.CompressFormat format = ImageFileUtils.IMAGE_FORMAT;
                currentCharge.setImgUrl(ImageFileUtils.getImageName(imageName, format, false));
                currentCharge.setImgThumbUrl(ImageFileUtils.getImageName(imageName, format, true));
            }
            refreshChargeViews();

        } else if (requestCode == PICK_BILL_REQUEST_CODE && resultCode == RESULT_OK) {
            // A category added or picked on another screen is inserted into, or selected in, the
            // grid.
            UserBill addedBill = data.getParcelableExtra("RESULT_USER_BILL");
            billTypeAdapter.addOrSelectBill(addedBill);
        }
        // The superclass is called for every request code, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks once ever: the flag is written before the dialog shows, so cancelling also counts.
     * Creating the shortcut broadcasts the launcher's INSTALL_SHORTCUT action with "duplicate" set
     * to false, naming StartActivity with a data URI built by AppUtils.buildActivityUri for this
     * activity.
     */
    private void showShortcutPrompt() {
        if (!AppUtils.getSpBoolean(this, "SP_CREATE_SHORT_CUT", false)) {
            AppUtils.putSpValue(this, "SP_CREATE_SHORT_CUT", true);
            new AlertDialog.Builder(this)
                    .setMessage("是否创建记一笔桌面快捷图标？")
                    .setPositiveButton("创建", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent shortcut = new Intent
                                    ("com.android.launcher.action.INSTALL_SHORTCUT");
                            shortcut.putExtra("duplicate", false); // 不允许重复创建
                            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, "记一笔"); // 快捷方式的标题
                            Intent.ShortcutIconResource iconResource = Intent
                                    .ShortcutIconResource.fromContext(getApplicationContext(),
                                            R.mipmap.ic_launcher);
                            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
                            Intent fromIntent = new Intent(getApplicationContext(), StartActivity
                                    .class);
                            fromIntent.setData(AppUtils.buildActivityUri(AddRecordActivity.class, null));
                            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, fromIntent);
                            sendBroadcast(shortcut);
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }
    }
}
