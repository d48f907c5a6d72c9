/*
 * Lets the signed-in user change their password. onCreate inflates the layout and wires the
 * confirm button; a click validates the three input fields and, only when the network check
 * passes, posts a form to the modify-user endpoint. A reply with code 1 shows the server message,
 * starts a logout and sync through SyncService for registered users, opens LoginActivity with the
 * user's mobile number and finishes. A reply describing a revoked token also goes to login, and
 * any other reply only shows its description.
 */
package com.lormevio.accounting.jz;

import okhttp3.FormBody;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DataListener;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.OkHttpUtils;
import com.lormevio.accounting.util.ServerConfig;

public class ChangePwdActivity extends BaseActivity {
    /**
     * Form keys under which the current user id, the old password and the new password are posted.
     */
    private static final String USER_ID_KEY = "PARAM_USER_ID";
    private static final String OLD_VALUE_KEY = "oldValue";
    private static final String NEW_VALUE_KEY = "newValue";

    /**
     * Root of the form, used both to look up the inputs and to hide the keyboard on confirm and on
     * back.
     */
    private View changePwdView;
    /**
     * Built on first use in showLogoutProgressDialog and reused by later calls.
     */
    private Dialog logoutProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pwd);
        applyToolbarSkin();
    }

    /**
     * Sets up the toolbar, focuses the old-password field with the keyboard up, and hooks the
     * confirm button.
     */
    private void applyToolbarSkin() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        changePwdView = findViewById(R.id.change_pwd_view);
        EditText oldPwdEdit = (EditText) ViewFinder.findCachedView(changePwdView, R.id.old_pwd);
        AppUtils.showSoftInput(oldPwdEdit);

        ViewFinder.findCachedView(changePwdView, R.id.make_sure_change)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Validation runs first and the keyboard is hidden after, whether or not
                        // the input passed.
                        applyBackground();
                        AppUtils.hideSoftInput(changePwdView);
                    }
                });
    }

    private void applyBackground() {
        EditText oldPwdEdit = (EditText) ViewFinder.findCachedView(changePwdView, R.id.old_pwd);
        EditText newPwdEdit = (EditText) ViewFinder.findCachedView(changePwdView, R.id.new_pwd);
        EditText ensureEdit = (EditText) ViewFinder.findCachedView(changePwdView, R.id.ensure_new_pwd);

        String oldPwdStr = oldPwdEdit.getText().toString();
        String newPwdStr = newPwdEdit.getText().toString();
        String ensureStr = ensureEdit.getText().toString();

        // When checkNetwork returns false, no validation or request happens at all.
        if (checkNetwork()) {
            if (TextUtils.isEmpty(oldPwdStr) || TextUtils.isEmpty(newPwdStr) || TextUtils.isEmpty(ensureStr)) {
                showToast("密码不能为空");
            } else if (newPwdStr.length() <= 5 || ensureStr.length() <= 5
                    || newPwdStr.matches("[0-9]+") || newPwdStr.matches("[A-Za-z]+")) {
                showToast("请输入6-15位字母、数字组合");
            } else if (!newPwdStr.equals(ensureStr)) {
                showToast("两次输入的密码不一致");
            } else {
                FormBody.Builder builder = new FormBody.Builder();
                builder.add(USER_ID_KEY, JZApp.getCurrentUser().getUserId());
                builder.add(OLD_VALUE_KEY, oldPwdStr);
                builder.add(NEW_VALUE_KEY, newPwdStr);
                // The request is sent only when every check above has passed.
                requestChangePassword(builder);
            }
        }
    }

    private void requestChangePassword(FormBody.Builder builder) {
        OkHttpUtils.enqueue(this, ServerConfig.MODIFY_USER_URL, builder, new DataListener() {
            @Override
            public void onResult(ApiResponse value) {
                // Code 1 is the only value treated as success.
                if (value.getCode() == 1) {
                    showToast(value.getDesc());
                    // The logout is started before LoginActivity is launched and this screen
                    // finishes.
                    unsubscribeAll();
                    String userMobileNo = JZApp.getCurrentUser().getMobileNo();
                    startActivity(LoginActivity.createIntent(getContext(), userMobileNo, false, "PARAM_TYPE_LOGIN"));
                    ChangePwdActivity.this.finish();
                } else if (value.getDesc().equals("token已注销")) {
                    String userMobileNo = JZApp.getCurrentUser().getMobileNo();
                    startActivity(LoginActivity.createIntent(getContext(), userMobileNo, false, "PARAM_TYPE_LOGIN"));
                    ChangePwdActivity.this.finish();
                } else {
                    showToast(value.getDesc());
                }
            }
        });
    }

    /**
     * Only registered users go through logout and sync; others just get a debug log line.
     */
    private void unsubscribeAll() {
        final User user = JZApp.getCurrentUser();

        if (user.isUserRegistered()) {
            logoutAndSync();
        } else {
            new Logger().d("no need to logout！");
        }
    }

    private void logoutAndSync() {
        showLogoutProgressDialog();
        SyncService.startLogout(ChangePwdActivity.this);
    }

    /**
     * Neither back nor an outside touch can close the dialog while the logout runs, and the
     * isShowing check stops a second call from showing it twice.
     */
    private void showLogoutProgressDialog() {
        if (logoutProgressDialog == null) {
            logoutProgressDialog = new Dialog(this, R.style.progressDialog);
            logoutProgressDialog.setContentView(R.layout.progress_dialog_content);
            logoutProgressDialog.setCanceledOnTouchOutside(false);
            logoutProgressDialog.setCancelable(false);
        }
        if (!logoutProgressDialog.isShowing()) {
            logoutProgressDialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super.onDestroy so its window does not outlive the
        // activity.
        if (logoutProgressDialog != null && logoutProgressDialog.isShowing()) {
            logoutProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The keyboard is hidden before the default back handling closes the activity.
        AppUtils.hideSoftInput(changePwdView);
        super.onBackPressed();
    }
}
