/*
 * Shows one charge record by id and lets the user delete it, open its image, or edit it. onCreate
 * wires the three clickable views, loads the charge using the intent's id in applyBackground, and
 * subscribes to the app event bus in applyToolbarSkin; a successful load ends in bindCharge, which
 * fills every field. Bus events reload the charge when the user changes or an AccountEvent for
 * this charge arrives, finish on an AccountEvent of type 2, and rebind on a matching image change.
 * For bill ids "3" and "4" a second query builds the merged transfer pair that the modify button
 * needs.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import rx.functions.Action1;
import rx.functions.Func1;
import rx.Subscriber;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BaseListAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.FundTransferMergeData;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.AccountEvent;
import com.lormevio.accounting.event.ImageChangeEvent;
import com.lormevio.accounting.event.UserChangedEvent;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.ui.InnerListView;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.LetterDrawable;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ImageFileUtils;
import com.lormevio.accounting.util.ImageTransforms;
import com.lormevio.accounting.util.Logger;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Callback;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class ChargeDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Extra key for the charge id; it is read again from the intent on every reload.
     */
    private static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";
    private static final String FUND_TRANSFER_TAG = "FUND_TRANSFER";
    private View rootView;
    /**
     * Null until the first load succeeds, so the bus handlers check it before use.
     */
    private UserCharge charge;
    /**
     * Set only once the paired transfer record is found; while null, modify does nothing for
     * transfer records.
     */
    private FundTransferMergeData fundTransferData;

    /**
     * The charge id is the only extra this screen reads.
     */
    public static Intent newIntent(Context context, @NonNull String chargeId) {
        Intent intent = new Intent(context, ChargeDetailActivity.class);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_detail);
        rootView = findViewById(R.id.rootView);
        Toolbar toolbar = (Toolbar) ViewFinder.findCachedView(rootView, R.id.toolbar);
        setSupportActionBar(toolbar);

        ViewFinder.findCachedView(rootView, R.id.delete).setOnClickListener(this);
        ViewFinder.findCachedView(rootView, R.id.modify).setOnClickListener(this);
        ViewFinder.findCachedView(rootView, R.id.charge_image).setOnClickListener(this);

        applyBackground();
        applyToolbarSkin();
    }

    private void applyToolbarSkin() {
        // Listens on the app-wide bus for the life of the activity; events of any other type are
        // ignored.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Action1<Object>() {
            @Override
            public void call(Object value) {
                if (value instanceof UserChangedEvent) {
                    // Only a changed flag triggers a reload from storage.
                    if (((UserChangedEvent) value).changed) {
                        applyBackground();
                    }
                } else if (value instanceof AccountEvent) {
                    onChargeEvent((AccountEvent) value);
                } else if (value instanceof ImageChangeEvent && charge != null) {
                    ImageChangeEvent changeEvent = (ImageChangeEvent) value;
                    // A null file name acts as a wildcard and rebinds for any image change;
                    // otherwise only an event naming this charge's image URL triggers a rebind.
                    if (changeEvent.fileName == null || changeEvent.fileName.equals(charge.getImgUrl())) {
                        bindCharge(charge);
                    }
                }
            }
        }));
    }

    private void applyBackground() {
        final String chargeId = getIntent().getStringExtra(EXTRA_CHARGE_ID);
        addSubscription(DataManager.getInstance().getUserChargeService()
                .loadCharge(getApplicationContext(), chargeId)
                .compose(JZApp.<UserCharge>workerThreadChange())
                .subscribe(new Action1() {
                    public void onChargeLoaded(UserCharge userCharge) {
                        charge = userCharge;
                        // A missing record closes the screen instead of showing empty fields.
                        if (charge == null) {
                            new Logger().d("未找到指定的UserCharge->chargeId=" + chargeId);
                            ChargeDetailActivity.this.finish();
                        } else {
                            bindCharge(charge);
                        }
                    }

                    @Override
                    public void call(Object userCharge) {
                        onChargeLoaded((UserCharge) userCharge);
                    }
                }, new Action1() {
                    public void onLoadError(Throwable e) {
                        // Load errors also close the screen, after logging the id with the error.
                        new Logger().d("未找到指定的UserCharge->chargeId=" + chargeId, e);
                        ChargeDetailActivity.this.finish();
                    }

                    @Override
                    public void call(Object throwable) {
                        onLoadError((Throwable) throwable);
                    }
                }));
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending Picasso request for the image view so a load finishing after
        // destruction does not write into it.
        ImageView chargeImage = (ImageView) ViewFinder.findCachedView(rootView, R.id.charge_image);
        Picasso.with(this).cancelRequest(chargeImage);
        super.onDestroy();
    }

    /**
     * Runs on every load and matching image event, so most visibility settings are made in both
     * directions rather than left to the layout defaults.
     */
    private void bindCharge(final UserCharge userCharge) {
        JZImageView typeIcon = (JZImageView) ViewFinder.findCachedView(rootView, R.id.type_icon);
        final TextView typeName = (TextView) ViewFinder.findCachedView(rootView, R.id.type_name);
        TextView money = (TextView) ViewFinder.findCachedView(rootView, R.id.money);
        TextView time = (TextView) ViewFinder.findCachedView(rootView, R.id.time);
        TextView detailTime = (TextView) ViewFinder.findCachedView(rootView, R.id.detail_time);
        TextView fundType = (TextView) ViewFinder.findCachedView(rootView, R.id.fund_type);
        TextView booksType = (TextView) ViewFinder.findCachedView(rootView, R.id.books_type);
        View memoContainer = ViewFinder.findCachedView(rootView, R.id.memo_container);
        TextView memo = (TextView) ViewFinder.findCachedView(rootView, R.id.memo);
        View chargeImageContainer = ViewFinder.findCachedView(rootView, R.id.charge_image_container);
        final ImageView chargeImage = (ImageView) ViewFinder.findCachedView(rootView, R.id.charge_image);

        BillType billType = userCharge.getBillType();
        typeIcon.setImageName(billType.getIcon(), billType.getColor());
        String billId = userCharge.getBillType().getId();
        // Transfer records get their title only after the paired record loads, as "<out
        // account>转至<in account>"; until then this method does not set typeName.
        if ("3".equals(billId) || "4".equals(billId)) {
            Subscriber<FundTransferMergeData> subscriber = new Subscriber<FundTransferMergeData>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    showToast(e.getMessage());
                    helper.d("find pair fund transform UserCharge failed!", e);
                }

                @Override
                public void onNext(FundTransferMergeData pair) {
                    showFundTransfer(pair);
                }

                public void showFundTransfer(FundTransferMergeData pair) {
                    // A null pair leaves typeName and fundTransferData unchanged.
                    if (pair != null) {
                        String name = pair.getOutCharge().getFundAccount().getAccountName() + "转至"
                                + pair.getInCharge().getFundAccount().getAccountName();
                        typeName.setText(name);
                        ChargeDetailActivity.this.fundTransferData = pair;
                    }
                }
            };
            // Whatever loadChargeById returns for this charge id is treated as the other half of
            // the transfer; the map step runs after workerThreadChange, so it runs on that
            // observing thread.
            addSubscription(DataManager.getInstance().getUserChargeService().loadChargeById(getContext(), userCharge.getChargeId())
                    .compose(JZApp.<UserCharge>workerThreadChange())
                    .map(new Func1() {
                        @Override
                        public Object call(Object o) {
                            return toFundTransferData((UserCharge)o);
                        }

                        public FundTransferMergeData toFundTransferData(
                                UserCharge pair) {
                            if (pair == null) {
                                return null;
                            }
                            FundTransferMergeData result = new FundTransferMergeData();
                            // The record whose bill type is "3" becomes the in-side and the
                            // current charge the out-side; otherwise the current charge is the
                            // in-side. For example, viewing a "4" record whose pair is "3" gives
                            // in = pair and out = current.
                            if (pair.getBillType().getId().equals("3")) {
                                //转入
                                result.setInCharge(pair);
                                result.setOutCharge(userCharge);
                            } else {
                                result.setInCharge(userCharge);
                                result.setOutCharge(pair);
                            }
                            return result;
                        }
                    })
                    .subscribe((Subscriber) subscriber));
        } else {
            typeName.setText(userCharge.getBillType().getName());
        }

        // The amount always shows two decimals, for example 12.5 becomes "12.50".
        money.setText(new DecimalFormat("0.00").format(userCharge.getMoney()));
        time.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(userCharge.getDate()));
        detailTime.setText(userCharge.getDetailTime());
        fundType.setText(userCharge.getFundAccount().getAccountName());
        // The books-type label is only written for states other than 2; for state 2 with ids "1"
        // or "2" its row is hidden further down.
        if (userCharge.getBillType().getState() != 2) {
            booksType.setText(userCharge.getBooksType().getName());
        }

        if (userCharge.getBillType().getState() == 2) {       //无成员
            ViewFinder.findCachedView(rootView, R.id.member_msgs).setVisibility(View.GONE);
            ViewFinder.findCachedView(rootView, R.id.divider_for_no_member).setVisibility(View.VISIBLE);
        } else {
            ViewFinder.findCachedView(rootView, R.id.member_msgs).setVisibility(View.VISIBLE);
            ViewFinder.findCachedView(rootView, R.id.divider_for_no_member).setVisibility(View.GONE);
            TextView memberCount = (TextView) ViewFinder.findCachedView(rootView, R.id.member_count);
            InnerListView memberList = (InnerListView) ViewFinder.findCachedView(rootView, R.id.member_list);
            MemberListAdapter adapter = new MemberListAdapter(this);

            Collection<MemberCharge> memberChargeSet = userCharge.getMemberCharges();
            // A null member collection is treated as empty so the placeholder below can be added.
            if (memberChargeSet == null) {
                memberChargeSet = new ArrayList<>();
            }
            if (memberChargeSet.size() == 0) {     //如果某条流水没有对应成员收支记录时
                // The placeholder Member id is the user id plus "-0" and it carries the whole
                // amount, so a 30.00 record with no member rows lists one member at 30.00 and a
                // count of one.
                memberChargeSet.add(new MemberCharge(userCharge, new Member(userCharge.getUser().getUserId() + "-0"), userCharge.getMoney()));
            }
            // Copied into a List because the adapter takes a List while the charge exposes a
            // Collection.
            List<MemberCharge> memberChargeList = new ArrayList<MemberCharge>(memberChargeSet.size());
            memberChargeList.addAll(memberChargeSet);
            adapter.setData(memberChargeList, false);
            memberList.setAdapter(adapter);
            // The count includes the placeholder when one was added.
            memberCount.setText(String.format(Locale.getDefault(), "%d位成员", memberChargeList.size()));
        }

        if (TextUtils.isEmpty(userCharge.getMemo())) {
            memoContainer.setVisibility(View.GONE);
        } else {
            memoContainer.setVisibility(View.VISIBLE);
            memo.setText(userCharge.getMemo());
        }

        // The image area is hidden whenever there is no image URL.
        if (TextUtils.isEmpty(userCharge.getImgUrl())) {
            chargeImageContainer.setVisibility(View.GONE);
        } else {
            chargeImageContainer.setVisibility(View.VISIBLE);
            // A 20 dp corner radius in pixels; for example, density 3 gives 60 px.
            final float radius = getResources().getDisplayMetrics().density * 20;
            final Context applicationContext = getApplicationContext();
            // Two-step load: the thumbnail loads first, and only on its success the full image,
            // with rounded corners and no placeholder, replaces it. If the thumbnail fails,
            // nothing further is loaded.
            Picasso.with(applicationContext)
                    .load(ImageFileUtils.getImagePath(applicationContext, userCharge.getImgThumbUrl()))
                    .into(chargeImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            Picasso
                                    .with(applicationContext)
                                    .load(ImageFileUtils.getImagePath(applicationContext, userCharge.getImgUrl()))
                                    .transform(new ImageTransforms.RoundCornerTransformation(radius))
                                    .noPlaceholder()
                                    .into(chargeImage);
                        }

                        @Override
                        public void onError() {

                        }
                    });
        }

        // State 2 with ids "1" or "2" shows delete only and hides the books row; state 2 with ids
        // "3" or "4" closes the screen; every other record shows both buttons.
        if (userCharge.getBillType().getState() == 2 && ("1".equals(billId) || "2".equals(billId))) {
            ViewFinder.findCachedView(rootView, R.id.delete).setVisibility(View.VISIBLE);
            ViewFinder.findCachedView(rootView, R.id.modify).setVisibility(View.GONE);
            ViewFinder.findCachedView(rootView, R.id.ll_books_type).setVisibility(View.GONE);
        } else if (userCharge.getBillType().getState() == 2 && ("3".equals(billId) || "4".equals(billId))) {   //转入 ，转出
            finish();
        } else {
            ViewFinder.findCachedView(rootView, R.id.delete).setVisibility(View.VISIBLE);
            ViewFinder.findCachedView(rootView, R.id.modify).setVisibility(View.VISIBLE);
        }
    }

    private void onChargeEvent(AccountEvent chargeEvent) {
        // Only events for this charge id count, and any event arriving before the first load is
        // ignored.
        if (chargeEvent.userCharge != null && charge != null && chargeEvent.userCharge.getChargeId().equals(charge.getChargeId())) {
            // Type 2 is the value deleteCharge posts after a delete, so the screen closes; any
            // other type reloads the record.
            if (chargeEvent.type == 2) {
                finish();
            } else {
                applyBackground();
            }
        }
    }

    /**
     * Asks for confirmation; only the positive button goes on to deleteCharge.
     */
    private void unsubscribeAll() {
        new AlertDialog.Builder(this)
                .setMessage("是否确定要删除该项记录？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteCharge();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    private void deleteCharge() {
        addSubscription(DataManager.getInstance().getUserChargeService().deleteCharge(getApplicationContext(), charge)
                .compose(JZApp.<Integer>workerThreadChange())
                .subscribe(new Action1() {
                    public void onDeleteResult(Integer count) {
                        // The count is the number of rows deleted; zero is reported as a failure
                        // and the screen stays open.
                        if (count > 0) {
                            showToast("已删除");
                            // Posting type 2 lets other listeners on the bus react to the delete,
                            // including this activity's own onChargeEvent.
                            JZApp.getEBus().post(new AccountEvent(charge, 2));
                            ChargeDetailActivity.this.finish();
                        } else {
                            showToast("删除失败！");
                        }
                    }

                    @Override
                    public void call(Object count) {
                        onDeleteResult((Integer) count);

                    }
                }, new Action1() {
                    public void onDeleteError(Throwable e) {
                        showToast("删除失败！");
                    }

                    @Override
                    public void call(Object throwable) {
                        onDeleteError((Throwable) throwable);

                    }
                }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete:
                unsubscribeAll();
                break;
            case R.id.charge_image:
                // Opens the image viewer for this charge's id.
                startActivity(ChargeImageActivity.createIntent(this, charge.getChargeId()));
                break;
            case R.id.modify:
                String billId = charge.getBillType().getId();
                // Transfer records open the transfer detail screen only after the pair has loaded;
                // before that the tap has no effect.
                if (billId.equals("3") || billId.equals("4")) {
                    if (fundTransferData != null) {
                        startActivity(FundTransferDetailActivity.buildIntent(getContext(), fundTransferData));
                    }
                } else {
                    //进入到添加收支页面，传入用户流水记录
                    if (charge.getBillType().getState() == 2) {
                        helper.d("open special userCharge detail!");
                    } else {
                        startActivity(AddRecordActivity.newIntentForChargeId(this, charge
                                .getChargeId()));
                    }
                }
                break;
        }
    }

    /**
     * Read-only adapter that renders one row per MemberCharge, with a letter icon, name and
     * amount.
     */
    private static class MemberListAdapter extends BaseListAdapter<MemberCharge> {
        private DecimalFormat amountFormat = new DecimalFormat("0.00");

        public MemberListAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // The recycled row is reused, and a new one is inflated only when none is passed in.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.list_member_item, viewGroup, false);
            }

            JZImageView memberIcon = (JZImageView) ViewFinder.findCachedView(view, R.id.member_icon);
            TextView memberName = (TextView) ViewFinder.findCachedView(view, R.id.member_name);
            TextView memberMoney = (TextView) ViewFinder.findCachedView(view, R.id.member_money);
            MemberCharge userMemberCharge = getData().get(i);
            // The member color must be a string Color.parseColor accepts, such as "#FF8800"; the
            // parsed value tints both the letter icon and its stroke.
            int color = Color.parseColor(userMemberCharge.getMember().getColor());
            LetterDrawable drawable = new LetterDrawable(userMemberCharge.getMember().getName(), color);
            // The 15 dp letter size is converted to pixels for the drawable.
            drawable.setTextSize(AppUtils.dip2px(getContext(), 15.0F));
            memberIcon.setImageDrawable(drawable);
            memberIcon.setStroke(color);
            memberName.setText(userMemberCharge.getMember().getName());
            // Amounts use the same two-decimal format as the total, for example 7 becomes "7.00".
            memberMoney.setText(amountFormat.format(userMemberCharge.getMoney()));
            return view;
        }
    }

}
