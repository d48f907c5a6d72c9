/*
 * Displays one image attached to either a charge or an auto-account record and lets the user
 * replace it, keep it or delete it. Ids and the image name come from the intent built by one of
 * the two static builders, from onNewIntent, or from the saved-instance bundle, and
 * applyToolbarSkin redraws imageName with Picasso. The change button opens a picker dialog whose
 * choice comes back in onActivityResult; saveImage then copies the picked image off the main
 * thread and swaps in a new imageName. Save and delete finish with an OK result carrying the
 * current name or null.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import rx.functions.Action1;
import rx.functions.Func1;
import rx.Observable;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dialog.CustomDialog;
import com.lormevio.accounting.event.ImageChangeEvent;
import com.lormevio.accounting.util.ImageUtil;
import com.lormevio.accounting.util.LogUtil;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.UUID;

public class AccountBigImageActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Result extra holding the image name the caller receives, or null when the user chose delete.
     */
    public static final String RESULT_IMAGE_NAME_KEY = "RESULT_IMAGE_NAME";

    private static final String PARAM_CHARGE_ID_KEY = "PARAM_CHARGE_ID";

    private static final String PARAM_IMAGE_NAME_KEY = "PARAM_IMAGE_NAME";

    /**
     * A non-empty value under this key is what switches the screen into auto-account mode.
     */
    private static final String PARAM_AUTO_ACCOUNT_ID_KEY = "PARAM_AUTO_ACCOUNT_ID";

    private LogUtil logger = new LogUtil();

    private ImageView imageView;

    /**
     * Only one of chargeId and autoAccountId is set, depending on which builder made the intent;
     * imageName changes after a new picture is copied.
     */
    private String chargeId, imageName, autoAccountId;

    /**
     * isSaving stays true from the start of a copy until its subscriber completes or fails; while
     * true, the save button refuses to return a result.
     */
    private boolean isSaving, isAutoAccount;

    /**
     * Created on the first change click and reused afterwards; its three buttons route back to
     * onClick.
     */
    private CustomDialog pictureDialog;

    public static Intent buildAutoAccountIntent(Context context, String autoAccountId, String imagePath) {
        Intent intent = new Intent(context, AccountBigImageActivity.class);
        intent.putExtra(PARAM_IMAGE_NAME_KEY, imagePath);
        intent.putExtra(PARAM_AUTO_ACCOUNT_ID_KEY, autoAccountId);
        return intent;
    }

    public static Intent buildChargeIntent(Context context, String chargeId, String imagePath) {
        Intent intent = new Intent(context, AccountBigImageActivity.class);
        intent.putExtra(PARAM_IMAGE_NAME_KEY, imagePath);
        intent.putExtra(PARAM_CHARGE_ID_KEY, chargeId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_big_img);
        imageView = (ImageView) findViewById(R.id.image);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.image_change).setOnClickListener(this);
        findViewById(R.id.image_delete).setOnClickListener(this);
        findViewById(R.id.image_save).setOnClickListener(this);
        // A fresh start reads from the intent; after recreation the bundle written in
        // onSaveInstanceState is used, and a non-empty autoAccountId again decides the mode.
        if (savedInstanceState == null) {
            loadParams(getIntent());
        } else {
            chargeId = savedInstanceState.getString("mChargeId");
            imageName = savedInstanceState.getString("mImageName");
            autoAccountId = savedInstanceState.getString("mAutoConfigId");
            isAutoAccount = !TextUtils.isEmpty(autoAccountId);
            applyToolbarSkin();
        }
        // The raw Action1 receives the event untyped, so it is cast before being passed to
        // onImageChanged.
        addSubscription(JZApp.getEBus()
                .toObservable(ImageChangeEvent.class)
                .subscribe(new Action1() {
                    @Override
                    public void call(Object e) {
                        onEvent((ImageChangeEvent) e);
                    }

                    public void onEvent(ImageChangeEvent e) {
                        onImageChanged(e);
                    }
                }));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // All three params are replaced from the new intent, so an id absent from it becomes null,
        // and the image is redrawn.
        loadParams(intent);
        super.onNewIntent(intent);
    }

    private void loadParams(Intent intent) {
        chargeId = intent.getStringExtra(PARAM_CHARGE_ID_KEY);
        imageName = intent.getStringExtra(PARAM_IMAGE_NAME_KEY);
        autoAccountId = intent.getStringExtra(PARAM_AUTO_ACCOUNT_ID_KEY);
        isAutoAccount = !TextUtils.isEmpty(autoAccountId);
        applyToolbarSkin();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.image_change:
                // Opens the picture-source dialog, creating it on first use (see unsubscribeAll).
                unsubscribeAll();
                break;
            case R.id.image_save:
                // Blocks returning while a copy is still running, since imageName would still hold
                // the old name.
                if (isSaving) {
                    showToast("保存图片中，请稍后...");
                    return;
                }
                Intent data = new Intent();
                data.putExtra(RESULT_IMAGE_NAME_KEY, imageName);
                setResult(RESULT_OK, data);
                finish();
                break;
            case R.id.image_delete:
                Intent deleteIntent = new Intent();
                // An OK result whose name is null is what separates delete from save; the cast
                // selects the String overload of putExtra.
                deleteIntent.putExtra(RESULT_IMAGE_NAME_KEY, (String) null);
                setResult(RESULT_OK, deleteIntent);
                finish();
                break;
            // These three ids are the picker dialog's buttons; each closes the dialog after
            // starting its action.
            case R.id.from_album:
                ImageUtil.pickFromAlbum(this);
                applyBackground();
                break;
            case R.id.take_picture:
                ImageUtil.takePicture(this);
                applyBackground();
                break;
            case R.id.cancel:
                applyBackground();
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the id for the current mode is saved, so after restore the other stays null and
        // isAutoAccount is recomputed from autoAccountId.
        if (isAutoAccount) {
            outState.putString("mAutoConfigId", autoAccountId);
        } else {
            outState.putString("mChargeId", chargeId);
        }
        outState.putString("mImageName", imageName);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Dismisses the picker dialog if it is showing, so it does not outlive the activity.
        applyBackground();
        super.onDestroy();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, whatever its request code, is passed through ImageUtil; when that yields
        // null, saveImage does nothing.
        saveImage(ImageUtil.parseActivityResult(getApplicationContext(), requestCode, resultCode, data));
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onImageChanged(ImageChangeEvent e) {
        // A null image name means any image may have changed
        if (e.fileName == null || e.fileName.equals(imageName)) {
            applyToolbarSkin();
        }
    }

    // Copies the picked image into the image directory under a random name, then shows it
    private void saveImage(@Nullable Observable<String> source) {
        if (source != null) {
            showToast("存储图片中，请稍后...");
            showProgressDialog();
            // The random base name is fixed before the work starts so the copy step and the
            // subscriber use the same name. Copying runs on the io scheduler and the result is
            // handled on the main thread.
            final String fileName = UUID.randomUUID().toString();
            final File cacheDir = ImageUtil.getImageDir(getApplicationContext());
            isSaving = true;
            addSubscription(source.map(new Func1() {
                @Override
                public Object call(Object sourcePath) {
                    return saveToFile((String) sourcePath);
                }

                public String saveToFile(String source) {
                    return ImageUtil.saveImageToFile(source, cacheDir, fileName);
                }
            }).subscribeOn(rx.schedulers.Schedulers.io())
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new rx.Subscriber() {
                        @Override
                        public void onNext(Object path) {
                            onPathReady((String) path);
                        }

                        @Override
                        public void onCompleted() {
                            // Only clears the flag; the progress dialog closes once Picasso
                            // finishes loading the new image.
                            isSaving = false;
                        }

                        @Override
                        public void onError(Throwable e) {
                            isSaving = false;
                            hideProgressDialog();
                            showToast("获取图片失败！");
                            logger.error("获取图片失败！", e);
                        }

                        public void onPathReady(String path) {
                            // The stored name is built from the random base name and the default
                            // format, not from the path the copy returned.
                            Bitmap.CompressFormat format = ImageUtil.DEFAULT_FORMAT;
                            imageName = ImageUtil.buildImageName(fileName, format, false);
                            applyToolbarSkin();
                        }
                    }));
        }
    }

    private void applyToolbarSkin() {
        // Both Picasso callbacks hide the progress dialog, so it closes whether loading succeeds
        // or fails.
        Uri uri = ImageUtil.getImageUri(this, imageName);
        logger.debug("image url->%s", uri.toString());
        Picasso.with(getApplicationContext())
                .load(uri)
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        hideProgressDialog();
                    }

                    @Override
                    public void onError() {
                        hideProgressDialog();
                    }
                });
    }

    private void applyBackground() {
        // Does nothing when the dialog was never created or is already hidden.
        if (pictureDialog != null && pictureDialog.isShowing()) {
            pictureDialog.dismiss();
        }
    }

    private void unsubscribeAll() {
        // Built once and kept in pictureDialog; later calls only show it again if it is hidden.
        if (pictureDialog == null) {
            CustomDialog dialog = new CustomDialog(this);
            dialog.setContentView(R.layout.view_account_picture_taker);
            dialog.findViewById(R.id.from_album).setOnClickListener(this);
            dialog.findViewById(R.id.take_picture).setOnClickListener(this);
            dialog.findViewById(R.id.cancel).setOnClickListener(this);
            pictureDialog = dialog;
        }
        if (!pictureDialog.isShowing()) {
            pictureDialog.show();
        }
    }


}
