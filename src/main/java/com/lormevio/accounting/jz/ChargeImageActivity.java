/*
 * Shows one charge's date, memo, category, signed amount and image, looked up by the id carried in
 * the launching intent. onCreate reads the id, builds the views and asks the charge service for
 * the record; showCharge fills the views and loads the thumbnail first, then the full image, into
 * the same ImageView. An event-bus subscription reloads the charge when a changed image file's
 * name matches this charge's image URL, or when a user-change event reports a change. onDestroy
 * cancels pending Picasso requests for the image view.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import rx.Subscriber;
import rx.functions.Action1;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.event.ImageChangeEvent;
import com.lormevio.accounting.event.UserChangedEvent;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ImageFileUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ChargeImageActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key; both createIntent overloads write it and onCreate reads it back, so they
     * must use the same constant.
     */
    private static final String CHARGE_ID_EXTRA = "PARAM_CHARGE_ID";

    private String chargeId;
    private UserCharge charge;

    private View rootView;

    /**
     * Only the charge id is passed on; the activity reloads everything else itself.
     */
    public static Intent createIntent(Context context, ChargeItemData chargeItemData) {
        Intent intent = new Intent(context, ChargeImageActivity.class);
        intent.putExtra(CHARGE_ID_EXTRA, chargeItemData.getChargeId());
        return intent;
    }

    public static Intent createIntent(Context context, String chargeId) {
        Intent intent = new Intent(context, ChargeImageActivity.class);
        intent.putExtra(CHARGE_ID_EXTRA, chargeId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_image);
        // Null if the activity was started without the extra; loadCharge then passes null on to
        // the service.
        chargeId = getIntent().getStringExtra(CHARGE_ID_EXTRA);
        initViews();
        // Must follow initViews, because showCharge reads its child views through rootView.
        loadCharge();

        // 图片变化或用户变化时自动刷新
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Action1<Object>() {
            @Override
            public void call(Object action) {
                if (action instanceof ImageChangeEvent) {
                    // 文件变更了可能是其他账目，根据文件名判断是否当前账目
                    ImageChangeEvent event = (ImageChangeEvent) action;
                    reloadIfImageChanged(event);
                } else if (action instanceof UserChangedEvent) {
                    UserChangedEvent changedEvent = (UserChangedEvent) action;
                    // Events whose changed flag is false are ignored.
                    if (changedEvent.changed) {
                        loadCharge();
                    }
                }
            }
        }));
    }

    private void initViews() {
        this.rootView = findViewById(R.id.rl_charge_image);
        findViewById(R.id.charge_back).setOnClickListener(this);
    }

    private void showCharge(UserCharge charge) {
        // Kept so reloadIfImageChanged can compare file names against this charge's image URL; it
        // stays null until the first load delivers a charge.
        this.charge = charge;
        TextView chargeTime = (TextView) ViewFinder.findCachedView(rootView, R.id.charge_time);
        TextView chargeMemo = (TextView) ViewFinder.findCachedView(rootView, R.id.charge_memo);
        TextView chargeCategory = (TextView) ViewFinder.findCachedView(rootView, R.id.charge_category);
        TextView chargeSpend = (TextView) ViewFinder.findCachedView(rootView, R.id.charge_spend);

        chargeTime.setText("日期：" + new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(charge.getDate()));
        chargeMemo.setText("备注：" + (TextUtils.isEmpty(charge.getMemo()) ? "无" : charge.getMemo()));

        final ImageView imageView = (ImageView) ViewFinder.findCachedView(rootView, R.id.charge_image);
        Uri imageUri = ImageFileUtils.getImageUri(getApplicationContext(), charge.getImgUrl());
        Uri thumbUri = ImageFileUtils.getImageUri(getApplicationContext(), charge.getImgThumbUrl());

        final Uri finalImageUri = imageUri;
        // Hidden again only in the full image's onSuccess callback.
        showProgressDialog();
        // The full image request starts from inside the thumbnail's callbacks, so it only
        // runs after the thumbnail has been shown or has failed.
        Picasso.with(getApplicationContext()).load(thumbUri).noPlaceholder().into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                // 显示缩略图后，再加载原图
                Picasso.with(getApplicationContext()).load(finalImageUri).noPlaceholder().into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        // Lets the view measure again for the full image, whose size may differ
                        // from the thumbnail's.
                        imageView.requestLayout();
                        hideProgressDialog();
                    }

                    @Override
                    public void onError() {

                    }
                });
            }

            @Override
            public void onError() {
                // A failed thumbnail takes the same path as a loaded one, so the full image is
                // still requested.
                onSuccess();
            }
        });

        chargeCategory.setText(charge.getBillType().getName() + "：");
        // Type 0 keeps the amount positive and any other type negates it, so money 25 with type 1
        // is formatted from -25.
        chargeSpend.setText(AppUtils.formatMoney(charge.getBillType().getType() == 0 ? charge.getMoney() : -charge.getMoney(), true, true));

    }

    @Override
    protected void onDestroy() {
        ImageView imageView = (ImageView) ViewFinder.findCachedView(rootView, R.id.charge_image);
        // Cancels whichever thumbnail or full-image request is still pending for this view before
        // the activity goes away.
        Picasso.with(this).cancelRequest(imageView);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.charge_back:
                onBackPressed();
                break;
        }
    }

    private void loadCharge() {
        showProgressDialog();
        // Each emitted value is cast to UserCharge and shown; the dialog is hidden on completion
        // or on error.
        addSubscription(DataManager.getInstance().getUserChargeService().loadCharge(this, chargeId).compose(JZApp.workerThreadChange()).subscribe(new Subscriber() {
            @Override
            public void onNext(Object userCharge) {
                showCharge((UserCharge) userCharge);
            }

            @Override
            public void onCompleted() {
                hideProgressDialog();
            }

            @Override
            public void onError(Throwable e) {
                hideProgressDialog();
            }
        }));
    }

    /**
     * An empty or null file name is ignored. With no charge loaded yet, any name triggers a load;
     * otherwise the extension is stripped and the charge reloads only if its image URL contains
     * the rest, so "abc.jpg" matches any URL containing "abc".
     */
    private void reloadIfImageChanged(ImageChangeEvent event) {
        String fileName = event.fileName;
        if (!TextUtils.isEmpty(fileName)) {
            if (charge == null) {
                loadCharge();
            } else {
                int lastDotIndex = fileName.lastIndexOf(".");
                // With no dot the whole name is kept; "a.b.jpg" becomes "a.b", since only the last
                // dot counts.
                String nameWithoutExtra = lastDotIndex == -1 ? fileName : fileName.substring(0, lastDotIndex);
                if (charge.getImgUrl().contains(nameWithoutExtra)) {
                    loadCharge();
                }
            }
        }
    }

}
