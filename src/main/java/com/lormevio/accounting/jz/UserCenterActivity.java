/*
 * Shows and edits the signed-in user's profile: display name, signature, avatar, a rank label
 * derived from tree days, and rows for changing the password and logging out. onCreate captures
 * the current user in the field user, wires the click handlers, renders through refreshUserInfo
 * and listens for CurrentUserChangedEvent, so any later change re-renders the screen. Name and
 * signature edits go from a bottom dialog to saveProfileField, which persists the user and posts
 * that event. A new avatar goes through a permission check, a chooser dialog, the album or camera,
 * the system crop activity, a multipart upload and then a local save. Logout shows a blocking
 * progress dialog and hands off to SyncService.
 */
package com.lormevio.accounting.jz;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.event.CurrentUserChangedEvent;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DataListener;
import com.lormevio.accounting.util.ImageFileUtils;
import com.lormevio.accounting.util.ImageTransforms;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.OkHttpUtils;
import com.lormevio.accounting.util.ServerConfig;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.ui.JZImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

import rx.functions.Action1;
import rx.Subscriber;

import java.io.File;
import java.lang.ref.WeakReference;

public class UserCenterActivity extends BaseActivity implements DialogInterface.OnKeyListener, View.OnClickListener {

    /**
     * Root layout that every ViewFinder lookup searches. It is set in initViews, so
     * refreshUserInfo and the save paths only work after that call.
     */
    private View rootView;
    /**
     * Signature dialog and its input field. Both are built on the first showSignatureDialog call
     * and reused afterwards.
     */
    private Dialog signatureDialog;
    private EditText signatureEdit;
    /**
     * User captured in onCreate. saveProfileField mutates it, the password screen receives it, and
     * onUserChanged compares its id with the current user's id.
     */
    private User user;
    /**
     * Request code for the storage permission request made in checkPermissionAndChooseImage.
     */
    private static final int REQUEST_PERMISSION = 0;
    /**
     * Request code given to the crop activity. onActivityResult checks for it before uploading the
     * cropped file.
     */
    private static final int REQUEST_CROP = 18;
    /**
     * Avatar source chooser (album or camera), built lazily and reused.
     */
    private Dialog headImageDialog;
    /**
     * Nickname dialog and its input field, built on the first showRealNameDialog call. The field
     * is package-visible and is read by the dialog's listeners.
     */
    private Dialog nameDialog;
    EditText nameEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, and initViews must run before refreshUserInfo,
        // because every lookup goes through rootView.
        setContentView(R.layout.activity_user_center);
        user = JZApp.getCurrentUser();
        initViews();
        refreshUserInfo(user);
        // Every CurrentUserChangedEvent on the app bus re-renders the screen from
        // JZApp.getCurrentUser(), not from the captured user.
        addSubscription(JZApp.getEBus().ofType(CurrentUserChangedEvent.class).subscribe(new Action1<CurrentUserChangedEvent>() {
            @Override
            public void call(CurrentUserChangedEvent event) {
                onUserChanged(event);
            }

            // Runs for every CurrentUserChangedEvent, including the ones this screen posts itself after
            // saving a field or uploading an icon.
            public void onUserChanged(CurrentUserChangedEvent event) {
                refreshUserInfo(JZApp.getCurrentUser());
                // If the current user is now unregistered, the shared preference flag
                // SP_LAST_LOGOUT is set to true.
                if (!JZApp.getCurrentUser().isUserRegistered()) {
                    AppUtils.putSpValue(getApplicationContext(), "SP_LAST_LOGOUT", true);
                }
                hideProgressDialog();
                // The id captured at onCreate is compared with the current id. When the current
                // account has switched to a different id, this screen closes instead of showing
                // another account's data.
                if (!JZApp.getCurrentUser().getUserId().equals(user.getUserId())) {
                    finish();
                }
            }
        }));
    }

    /**
     * Registers this activity as the click handler for six profile rows, and onClick dispatches on
     * the view id. The album and camera buttons are wired separately in showHeadImageChooser,
     * because they live in the chooser dialog.
     */
    private void initViews() {
        rootView = findViewById(R.id.user_center);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ViewFinder.findCachedView(rootView, R.id.change_pwd).setOnClickListener(this);
        ViewFinder.findCachedView(rootView, R.id.log_out).setOnClickListener(this);
        ViewFinder.findCachedView(rootView, R.id.self_signature).setOnClickListener(this);
        ViewFinder.findCachedView(rootView, R.id.user_image).setOnClickListener(this);
        ViewFinder.findCachedView(rootView, R.id.real_name).setOnClickListener(this);
        ViewFinder.findCachedView(rootView, R.id.tree_rank).setOnClickListener(this);
    }

    /**
     * Renders the given user. The logout row's visibility and the tree rank are read from
     * JZApp.getCurrentUser(), not from the parameter.
     */
    private void refreshUserInfo(User user) {
        TextView realNameText = (TextView) ViewFinder.findCachedView(rootView, R.id.real_name);
        TextView phoneNumber = (TextView) ViewFinder.findCachedView(rootView, R.id.phone_number);
        // Without a mobile number, both the bind-mobile row and the change-password row are
        // hidden. With one, both are shown again, because the same cached views are reused on
        // every refresh.
        if (TextUtils.isEmpty(user.getMobileNo())) {
            ViewFinder.findCachedView(rootView, R.id.bind_mobile).setVisibility(View.GONE);
            ViewFinder.findCachedView(rootView, R.id.change_pwd).setVisibility(View.GONE);
        } else {
            ViewFinder.findCachedView(rootView, R.id.bind_mobile).setVisibility(View.VISIBLE);
            ViewFinder.findCachedView(rootView, R.id.change_pwd).setVisibility(View.VISIBLE);
        }
        TextView signatureText = (TextView) ViewFinder.findCachedView(rootView, R.id.self_signature);

        if (!TextUtils.isEmpty(user.getRealName())) {
            // AppUtils.formatDisplayName is applied only for display. The dialogs and the saved
            // user keep the raw name.
            realNameText.setText(AppUtils.formatDisplayName(user.getRealName()));
        } else {
            realNameText.setText("起个名吧");
        }
        phoneNumber.setText(user.getMobileNo());
        // An empty or null signature shows placeholder text, so the row is never blank.
        signatureText.setText(TextUtils.isEmpty(user.getUserSignature()) ? "啥也不留" : user.getUserSignature());

        //未注册 注册 按钮
        ViewFinder.findCachedView(rootView, R.id.log_out).setVisibility(JZApp.getCurrentUser().isUserRegistered() ? View.VISIBLE : View.GONE);

        updateTreeRank();
        loadUserIcon(user);
    }

    /**
     * Maps the current user's tree days to a label through contiguous inclusive ranges. For
     * example, 45 days fails the first two ranges and matches 31 to 50, which gives the third
     * label. A negative count or anything above 599 matches no range and falls to the final else.
     */
    private void updateTreeRank() {
        int planTreeCount = JZApp.getCurrentUser().getUserExtra().getTreeDays();
        TextView treeRank = (TextView) ViewFinder.findCachedView(rootView, R.id.tree_rank);

        String name;
        if (planTreeCount >= 0 && planTreeCount <= 7) {
            name = "种子";
        } else if (planTreeCount >= 8 && planTreeCount <= 30) {
            name = "树苗";
        } else if (planTreeCount >= 31 && planTreeCount <= 50) {
            name = "小树";
        } else if (planTreeCount >= 51 && planTreeCount <= 100) {
            name = "壮树";
        } else if (planTreeCount >= 101 && planTreeCount <= 180) {
            name = "大树";
        } else if (planTreeCount >= 181 && planTreeCount <= 300) {
            name = "银树";
        } else if (planTreeCount >= 301 && planTreeCount <= 450) {
            name = "金树";
        } else if (planTreeCount >= 451 && planTreeCount <= 599) {
            name = "钻石树";
        } else {
            name = "皇冠树";
        }

        treeRank.setText(name);
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id for the profile rows and for the chooser dialog's two buttons,
        // which also use this listener.
        switch (view.getId()) {
            case R.id.user_image:
                checkPermissionAndChooseImage();
                break;
            case R.id.real_name:
                showRealNameDialog();
                break;
            case R.id.self_signature:
                showSignatureDialog();
                break;
            case R.id.change_pwd:
                Intent intent = new Intent(UserCenterActivity.this, ChangePwdActivity.class);
                // Passes the user captured in onCreate, not a fresh copy of the current user, to
                // the password screen under the extra name "user".
                intent.putExtra("user", user);
                startActivity(intent);
                break;
            case R.id.log_out:
                showLogoutDialog();
                break;
            case R.id.tree_rank:
                startActivity(new Intent(this, AccountTreeHelpActivity.class));
                break;
            case R.id.from_album:
                // Launches the album picker and closes the chooser. The picked image comes back
                // through onActivityResult.
                ImageFileUtils.pickFromAlbum(this);
                dismissHeadImageChooser();
                break;
            case R.id.take_picture:
                // Launches the camera the same way. Its result is also handled in
                // onActivityResult.
                ImageFileUtils.takePicture(this);
                dismissHeadImageChooser();
                break;
        }
    }

    /**
     * Builds the nickname dialog once, docked at the bottom at full width, with a 10-character
     * limit. Later calls reuse it without re-reading the user, so the field keeps whatever text it
     * held when it was last closed.
     */
    private void showRealNameDialog() {
        if (nameDialog == null) {
            nameDialog = new Dialog(this, R.style.dialog2);
            nameDialog.setContentView(R.layout.view_signature_dialog);
            Window dialogWindow = nameDialog.getWindow();
            WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
            dialogWindow.setGravity(Gravity.BOTTOM);
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            dialogWindow.setAttributes(layoutParams);
            final TextView leftWords = (TextView) nameDialog.findViewById(R.id.left_words);
            // This initial count is replaced just below, once any existing name has been loaded
            // into the field.
            leftWords.setText("剩余" + 10 + "个字");
            TextView nameHint = (TextView) nameDialog.findViewById(R.id.signature_or_name);
            nameHint.setText("昵称");
            nameHint.setTextSize(13);
            nameEdit = (EditText) nameDialog.findViewById(R.id.edit_signature);
            nameEdit.setHint("请输入昵称");
            if (!TextUtils.isEmpty(user.getRealName())) {
                nameEdit.setText(user.getRealName());
                nameEdit.setSelection(user.getRealName().length());
            }
            nameEdit.setTextSize(16);
            // Sets the remaining-character count for a prefilled name. For example, a 4-character
            // name leaves 6, and the count is clamped at 0.
            if (nameEdit.isFocusable()) {
                int left = 10 - nameEdit.getText().toString().length();
                leftWords.setText("剩余" + (left < 0 ? 0 : left) + "个字");
            }
            nameEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Rebuilds the text without the characters AppUtils.isValidChar rejects. If
                    // any were dropped, the field is replaced with the filtered text and a toast
                    // is shown. That setText fires this watcher again with text that now passes.
                    SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
                    boolean illegal = false;
                    for (int j = 0, c = charSequence.length(); j < c; j++) {
                        char charAt = charSequence.charAt(j);
                        boolean b = AppUtils.isValidChar(charAt);
                        if (b) {
                            stringBuilder.append(charAt);
                        } else {
                            if (!illegal) {
                                illegal = true;
                            }
                        }
                    }
                    if (illegal) {
                        showToast("不支持输入表情哦！");
                        nameEdit.setText(stringBuilder);
                        nameEdit.setSelection(nameEdit.length());
                    }
                    // The length check uses the incoming text. For example, 12 typed characters
                    // are cut to the first 10 and the cursor moves to the end, which again
                    // re-enters the watcher with a valid length.
                    if (charSequence.length() > 10) {
                        showToast("最多只能输入10个字哦！");
                        nameEdit.setText(charSequence.subSequence(0, 10));
                        nameEdit.setSelection(nameEdit.length());
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Counts the remaining characters from the final text. A negative value is
                    // clamped, so 12 characters would show 0, not -2.
                    int left = 10 - editable.length();
                    String s = "剩余" + (left < 0 ? 0 : left) + "个字";
                    leftWords.setText(s);

                }
            });
            nameDialog.findViewById(R.id.cancel_signature).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The keyboard is toggled when the dialog opens, so it is toggled again on
                    // close to hide it.
                    AppUtils.toggleSoftKeyboard(nameEdit);
                    nameDialog.dismiss();
                }
            });
            nameDialog.findViewById(R.id.make_sure_signature).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only empty input is rejected. Any non-empty text is saved as typed, and the
                    // dialog then closes.
                    String s = nameEdit.getText().toString();
                    if (TextUtils.isEmpty(s)) {
                        showToast("请输入昵称");
                        return;
                    }
                    saveProfileField("realName", s);
                    AppUtils.toggleSoftKeyboard(nameEdit);
                    nameDialog.dismiss();
                }
            });
            // Touches outside the dialog are ignored. The back key still closes it through
            // setCancelable and this activity's onKey.
            nameDialog.setCanceledOnTouchOutside(false);
            nameDialog.setCancelable(true);
        }

        if (!nameDialog.isShowing()) {
            nameDialog.show();
        }
        // The key listener is set on every show, not only when the dialog is first built.
        nameDialog.setOnKeyListener(this);
        AppUtils.toggleSoftKeyboard(nameEdit);
    }

    private void showLogoutDialog() {
        // Confirmation dialog with only a positive button. Without confirming, it is closed with
        // back or by touching outside.
        new AlertDialog
                .Builder(this)
                .setTitle("温馨提示")
                .setMessage("退出登录后，后续记账请重新登录同个账号哦。")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        logout();
                        dialogInterface.dismiss();
                    }
                }).show();
    }

    /**
     * Signature dialog, built once, with the same layout and filtering as the nickname dialog but
     * with a 20-character limit.
     */
    private void showSignatureDialog() {
        if (signatureDialog == null) {
            signatureDialog = new Dialog(this, R.style.dialog2);
            signatureDialog.setContentView(R.layout.view_signature_dialog);
            Window dialogWindow = signatureDialog.getWindow();
            WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
            dialogWindow.setGravity(Gravity.BOTTOM);
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            dialogWindow.setAttributes(layoutParams);
            signatureEdit = (EditText) signatureDialog.findViewById(R.id.edit_signature);
            final TextView leftWords = (TextView) signatureDialog.findViewById(R.id.left_words);
            signatureEdit.setHint("请输入个性签名");
            if (!TextUtils.isEmpty(user.getUserSignature())) {
                signatureEdit.setText(user.getUserSignature());
                signatureEdit.setSelection(user.getUserSignature().length());
            }
            if (signatureEdit.isFocusable()) {
                // Remaining count for a prefilled signature. For example, 15 characters leave 5.
                int left = 20 - signatureEdit.getText().toString().length();
                leftWords.setText("剩余" + (left < 0 ? 0 : left) + "个字");
            }
            signatureEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Same emoji filtering as the nickname watcher. Rejected characters are
                    // dropped and the field is rewritten, which re-enters this watcher.
                    SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
                    boolean illegal = false;
                    for (int j = 0, c = charSequence.length(); j < c; j++) {
                        char charAt = charSequence.charAt(j);
                        boolean b = AppUtils.isValidChar(charAt);
                        if (b) {
                            stringBuilder.append(charAt);
                        } else {
                            if (!illegal) {
                                illegal = true;
                            }
                        }
                    }
                    if (illegal) {
                        showToast("不支持输入表情哦！");
                        signatureEdit.setText(stringBuilder);
                        signatureEdit.setSelection(signatureEdit.length());
                    }
                    // Input longer than 20 characters is cut to the first 20, and the cursor is
                    // moved to the end.
                    if (charSequence.length() > 20) {
                        showToast("最多只能输入20个字哦！");
                        signatureEdit.setText(charSequence.subSequence(0, 20));
                        signatureEdit.setSelection(signatureEdit.length());
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Counter text, clamped at zero, so 22 characters still show 0.
                    int left = 20 - editable.length();
                    String s = "剩余" + (left < 0 ? 0 : left) + "个字";
                    leftWords.setText(s);
                }
            });
            signatureDialog.findViewById(R.id.cancel_signature).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.toggleSoftKeyboard(signatureEdit);
                    signatureDialog.dismiss();
                }
            });
            signatureDialog.findViewById(R.id.make_sure_signature).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String s = signatureEdit.getText().toString();
                    // Only empty input is rejected here. A toast asks for a valid signature and
                    // the dialog stays open.
                    if (TextUtils.isEmpty(s)) {
                        showToast("请输入有效的签名");
                        return;
                    }
                    saveProfileField("signature", s);
                    AppUtils.toggleSoftKeyboard(signatureEdit);
                    signatureDialog.dismiss();
                }
            });
            // Replaces the earlier prefill with the signature of JZApp.getCurrentUser(), and puts
            // the cursor at its end. The watcher above also sees this text.
            signatureEdit.setText(JZApp.getCurrentUser().getUserSignature());
            signatureEdit.setSelection(signatureEdit.length());
            signatureDialog.setCanceledOnTouchOutside(false);
            signatureDialog.setCancelable(true);
        }

        if (!signatureDialog.isShowing()) {
            signatureDialog.show();
        }
        signatureDialog.setOnKeyListener(this);
        AppUtils.toggleSoftKeyboard(signatureEdit);
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        // Closes the dialog when the back key is released. Returning false leaves the key event to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            dialogInterface.dismiss();
        }
        return false;
    }

    /**
     * Updates the on-screen text and the in-memory user before persisting, so the UI shows the new
     * value even if the save fails. Failures are only logged. Only "realName" and "signature"
     * change anything; any other mode still persists the user unchanged. On success a
     * CurrentUserChangedEvent triggers refreshUserInfo here and in other listeners.
     */
    public void saveProfileField(String mode, String trim) {
        if (mode.equals("realName")) {
            TextView realNameText = (TextView) ViewFinder.findCachedView(rootView, R.id.real_name);
            realNameText.setText(TextUtils.isEmpty(trim) ? "起个名吧" : trim);
            user.setRealName(trim);
            // The nickname is also stored in the app preferences under "realName". The signature
            // is not.
            AppUtils.putPreference(this, "realName", trim);
        } else if (mode.equals("signature")) {
            TextView signatureText = (TextView) ViewFinder.findCachedView(rootView, R.id.self_signature);
            signatureText.setText(TextUtils.isEmpty(trim) ? "啥也不留" : trim);
            user.setUserSignature(trim);
        }
        // Persists the whole user object through the user service, with threading applied by
        // workerThreadChange. The event is posted only when onNext arrives.
        addSubscription(DataManager
                .getInstance()
                .getUserService().saveUser(this, user).compose(JZApp.<Void>workerThreadChange())
                .subscribe(new Subscriber<Void>() {

                    @Override
                    public void onCompleted() {
                        helper.info("saveSignatureOrRealName completed");
                    }

                    @Override
                    public void onError(Throwable e) {
                        helper.info("saveSignatureOrRealName failed", e);
                    }

                    @Override
                    public void onNext(Void aVoid) {
                        onSaved(aVoid);
                    }

                    public void onSaved(Void aVoid) {
                        JZApp.getEBus().post(new CurrentUserChangedEvent(user));
                        helper.info("saveSignatureOrRealName succeed");
                    }
                }));
    }

    /**
     * An unregistered user has nothing to log out, so the screen just closes without starting the
     * sync service.
     */
    private void logout() {
        if (!JZApp.getCurrentUser().isUserRegistered()) {
            new Logger().d("no need to logout！");
            finish();
        } else {
            performLogout();
        }
    }

    private void performLogout() {
        // The progress dialog cannot be cancelled. It is hidden in onUserChanged when a
        // CurrentUserChangedEvent arrives.
        showProgressDialog();
        setProgressCancelable(false);
        SyncService.startLogout(this);
    }

    /**
     * Shows the default avatar when there is no icon. Otherwise it loads the icon with Picasso,
     * cropped to a circle and fitted to the view.
     */
    private void loadUserIcon(User user) {
        final JZImageView iconImage = (JZImageView) ViewFinder.findCachedView(rootView, R.id.user_image);
        if (TextUtils.isEmpty(user.getIcon())) {
            iconImage.setImageResource(R.drawable.ic_touxiang);
        } else {
            String iconPath = user.getIcon();
            // Any icon path that does not start with "http", which also excludes "https", is
            // treated as server-relative and gets ServerConfig.getServerUrl() prepended.
            if (!iconPath.startsWith("http")) {
                iconPath = ServerConfig.getServerUrl() + iconPath;
            }
            // The load callback holds the view only weakly. On success it draws the stroke if the
            // view still exists, and on error the placeholder stays.
            final WeakReference<JZImageView> reference = new WeakReference<>(iconImage);
            Picasso.with(getApplicationContext())
                    .load(Uri.parse(iconPath))
                    .placeholder(R.drawable.ic_touxiang)
                    .transform(new ImageTransforms.CircleTransform())
                    .fit()
                    .into(iconImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            if (reference.get() != null) {
                                int color = ContextCompat.getColor(getContext(), R.color.headline);
                                reference.get().setStroke(color);
                            }
                        }

                        @Override
                        public void onError() {

                        }
                    });
        }
    }

    private void checkPermissionAndChooseImage() {
        // The runtime check applies only above Android 5.1. Older versions go straight to the
        // chooser.
        boolean need = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
        if (need) {
            boolean granted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (!granted) {
                // When no rationale is needed, the permission is requested and the method returns
                // without opening the chooser.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
                    return;
                } else {
                    // When a rationale should be shown, a toast explains the need, the permission
                    // is requested again, and execution falls through to open the chooser anyway.
                    Toast.makeText(this, "取消读取存储卡权限将无法选择相册中的图片", Toast.LENGTH_LONG).show();
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
                }
            }
        }
        showHeadImageChooser();
    }

    private void showHeadImageChooser() {
        // Built once. Both buttons route through this activity's onClick, which launches the
        // source and dismisses this dialog.
        if (headImageDialog == null) {
            Dialog dialog = new Dialog(this, R.style.dialog2);
            dialog.setContentView(R.layout.view_head_image_chooser);
            dialog.findViewById(R.id.from_album).setOnClickListener(this);
            dialog.findViewById(R.id.take_picture).setOnClickListener(this);
            headImageDialog = dialog;
        }
        if (!headImageDialog.isShowing()) {
            headImageDialog.show();
        }
    }

    private void dismissHeadImageChooser() {
        // Null-safe, because onClick can dismiss before the chooser has ever been created.
        if (headImageDialog != null && headImageDialog.isShowing()) {
            headImageDialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Fixed output file in the external storage root. The crop activity writes into it, and
        // uploadUserIcon reads the same path.
        final File file = new File(Environment.getExternalStorageDirectory(), "tmp_croped.jpg");
        // Every result is passed to ImageFileUtils.parseCropResult. When it emits a non-empty
        // image path, that image is sent to the crop activity.
        ImageFileUtils.parseCropResult(this, requestCode, resultCode, data).compose(JZApp.<String>workerThreadChange())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(String imagePath) {
                        handleSelectedImage(imagePath);
                    }


                    public void handleSelectedImage(String imagePath) {
                        if (!TextUtils.isEmpty(imagePath)) {
                            // picked from the album: crop a copy of the image
                            if (requestCode == ImageFileUtils.REQUEST_ALBUM) {
                                // An album image is first copied into camera/copyalbumimg.jpg
                                // under the external cache directory, and the copy is cropped
                                // instead of the picked file.
                                String path = getExternalCacheDir() + File.separator + "camera/copyalbumimg.jpg";
                                AppUtils.copyFile(imagePath, path);
                                cropImage(ImageFileUtils.getFileUri(getContext(), new File(path)), ImageFileUtils.getFileUri(getContext(), file));
                            } else {
                                File temp = new File(imagePath);
                                cropImage(ImageFileUtils.getFileUri(getContext(), temp), ImageFileUtils.getFileUri(getContext(), file));
                            }
                        }
                    }
                });

        // This branch runs separately from the subscription above. An accepted crop with non-null
        // data uploads the fixed output file, and a crop with null data only shows an error toast.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CROP) {
                if (data != null) {
                    uploadUserIcon(file.getAbsolutePath());
                } else {
                    showToast("裁剪出错,请重试");
                }
            }
        }
    }

    private void cropImage(Uri uri, Uri outputUri) {
        // Asks the system crop activity for a square 250 by 250 JPEG at outputUri. The result
        // comes back to onActivityResult with REQUEST_CROP.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // Lets the crop activity read the input and write the output content Uris returned by
        // getFileUri. The output Uri is also placed in the clip data so the grant covers it.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            intent.setClipData(ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, outputUri));
        }
        intent.putExtra("crop", "true");
        // A 1:1 aspect ratio together with a 250 by 250 output keeps the avatar square.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 250);
        intent.putExtra("outputY", 250);
        intent.putExtra("scale", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("return-data", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        startActivityForResult(intent, REQUEST_CROP);
    }

    /**
     * Uploads the cropped avatar and shows it immediately. When the server reports success, the
     * icon path is saved and an event is posted.
     */
    private void uploadUserIcon(String path) {
        final File file = new File(path);
        // File.length() returns 0 for a missing file as well as an empty one, so both cases end
        // here with a toast.
        if (file.length() == 0) {
            Toast.makeText(this, "获取图片失败！", Toast.LENGTH_SHORT).show();
        } else {
            JZImageView iconImage = (JZImageView) ViewFinder.findCachedView(rootView, R.id.user_image);
            Uri uri = ImageFileUtils.getFileUri(getContext(), file);
            // Shows the local crop at once. NO_CACHE plus invalidate on the same Uri keep an
            // earlier crop at this path from being served from Picasso's cache.
            Picasso.with(getContext())
                    .load(uri)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .placeholder(R.drawable.ic_touxiang)
                    .transform(new ImageTransforms.CircleTransform())
                    .fit()
                    .into(iconImage);
            Picasso.with(getContext()).invalidate(uri);
            Toast.makeText(getApplicationContext(), "上传图片中，头像需要一会才能生效，请耐心等待...", Toast.LENGTH_LONG).show();
            final User currentUser = JZApp.getCurrentUser();
            MultipartBody.Builder requestBody = new MultipartBody.Builder();
            // The multipart field is named "icon", uses the full local path as the filename, and
            // has the type image/jpeg.
            requestBody.addFormDataPart("icon", path, RequestBody.create(MediaType.parse("image/jpeg"), file));
            OkHttpUtils.enqueue(getApplicationContext(), ServerConfig.UPLOAD_ICON_URL, requestBody
                    , new DataListener() {
                        @Override
                        public void onResult(ApiResponse apiResponse) {
                            // A response code of 1 means success. The new icon path is read from
                            // data.results.icon and stored on the current user.
                            if (apiResponse.getCode() == 1) {
                                if (apiResponse.getData() != null) {
                                    JSONObject data = apiResponse.getData();
                                    JSONObject results = data.optJSONObject("results");
                                    String path = results.optString("icon");
                                    currentUser.setIcon(path);
                                    // The temp file is deleted, the user saved and the event
                                    // posted only while getApplicationContext() is non-null.
                                    if (getApplicationContext() != null) {
                                        file.delete();
                                        saveUser(currentUser);
                                        JZApp.getEBus().post(new CurrentUserChangedEvent(user));
                                        new Logger().d("send userImage success!" + apiResponse.getDesc());
                                    }
                                }
                            } else {
                                new Logger().d("send userImage failed!" + apiResponse.getDesc());
                            }
                        }
                    });
        }
    }

    //更新用户头像到本地
    private void saveUser(User user) {
        addSubscription(DataManager
                .getInstance().getUserService()
                .saveUser(getApplicationContext(), user).subscribeOn(JZApp.workerScheduler()).subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Void aVoid) {
                        onSaved(aVoid);
                    }

                    public void onSaved(Void aVoid) {

                    }
                }));
    }
}
