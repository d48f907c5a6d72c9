/*
 * Logs in with a phone number and password. One text watcher keeps the button enabled only for a
 * valid phone number and a non-empty password, and onClick checks again before calling the static
 * login, which posts the form to LOGIN_URL. A successful response passes to onLoginSuccess, which
 * updates the local user data, reloads the user, stores the credentials and last-login
 * preferences, switches the current user, posts the user-change events, starts a sync and returns
 * to MainActivity. The progress dialog opened in login is hidden on every failure and success
 * path.
 */
package com.lormevio.accounting.jz;

import okhttp3.FormBody;
import okhttp3.ResponseBody;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.LoginResultData;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.event.UserChangedEvent;
import com.lormevio.accounting.event.CurrentUserChangedEvent;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.OkHttpUtils;
import com.lormevio.accounting.util.ResponseCallback;
import com.lormevio.accounting.util.ServerConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * 手机号登录
 */
public class LoginFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onCreateView; the cast requires the host to be a LoginActivity.
     */
    private LoginActivity activity;
    private EditText phoneEdit;
    private EditText pwdEdit;
    private TextView okButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (LoginActivity) getActivity();
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        phoneEdit = (EditText) rootView.findViewById(R.id.login_phone);
        pwdEdit = (EditText) rootView.findViewById(R.id.login_pwd);
        okButton = (TextView) rootView.findViewById(R.id.login_ok);
        okButton.setOnClickListener(this);
        rootView.findViewById(R.id.forget_login_pwd).setOnClickListener(this);
        // One watcher serves both fields, so typing in either one checks both values again.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // 手机号正确且密码不为空时才能登录
                boolean isEnable = AppUtils.isPhoneNumber(phoneEdit.getText().toString().trim())
                        && !TextUtils.isEmpty(pwdEdit.getText().toString());
                // The background and the enabled state always change together, so a disabled
                // button never shows the after-password style.
                okButton.setBackgroundResource(isEnable ? R.drawable.bg_login_after_pwd : R.drawable.bg_login_before_pwd);
                okButton.setEnabled(isEnable);
            }
        };
        phoneEdit.addTextChangedListener(watcher);
        pwdEdit.addTextChangedListener(watcher);
        return rootView;
    }

    /**
     * LoginActivity 填入手机号（忘记手势密码时为传入的手机号，否则为当前用户的手机号）
     */
    public void setPhoneNum(String phoneNum) {
        // Before onCreateView runs, phoneEdit is null and the number is dropped; an empty number
        // leaves the field as it is.
        if (phoneEdit != null && !TextUtils.isEmpty(phoneNum)) {
            phoneEdit.setText(phoneNum);
            // Places the cursor after the last digit, so an 11-digit number gives selection 11.
            phoneEdit.setSelection(phoneNum.length());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_ok:
                // Nothing is validated or sent unless checkNetwork returns true.
                if (activity.checkNetwork()) {
                    String phone = phoneEdit.getText().toString().trim();
                    // Both values are trimmed here, and the trimmed values are the ones checked
                    // and sent.
                    String password = pwdEdit.getText().toString().trim();
                    if (!AppUtils.isPhoneNumber(phone)) {
                        activity.showToast(getString(R.string.reg_phone_error));
                    } else if (TextUtils.isEmpty(password)) {
                        activity.showToast("请输入密码!");
                    } else {
                        login(activity, phone, password);
                    }
                }
                break;
            case R.id.forget_login_pwd:
                // Leaves this fragment for the forget-password fragment through the activity.
                activity.switchFragment(LoginActivity.PARAM_FORGET_PWD_FRAGMENT);
                break;
        }
    }

    /**
     * 登录请求，注册成功后也由此登录。
     */
    static void login(final LoginActivity activity, final String phone, String password) {
        FormBody.Builder builder = new FormBody.Builder();
        // The server expects the phone number under mobileNo and the password under pwd.
        builder.add("mobileNo", phone).add("pwd", password);
        // Each failure branch below hides this dialog; on success onLoginSuccess hides it in both
        // onNext and onError.
        activity.showProgressDialog();
        OkHttpUtils.enqueue(activity, ServerConfig.LOGIN_URL, builder, new ResponseCallback<LoginResultData>() {
            @Override
            public void onSuccess(LoginResultData response) {
                // Success needs both id 1 and non-null results; otherwise name holds the server's
                // message, and the generic toast is used when that message is empty.
                if (response.getId() == 1 && response.getResults() != null) {
                    onLoginSuccess(activity, phone, response.getResults());
                } else {
                    activity.hideProgressDialog();
                    if (TextUtils.isEmpty(response.getName())) {
                        activity.showToast(activity.getString(R.string.friendly_error_toast));
                    } else {
                        activity.showToast(response.getName());
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                activity.hideProgressDialog();
                activity.showToast(activity.getString(R.string.friendly_error_toast));
            }

            @Override
            public LoginResultData parseResponse(ResponseBody response) throws Exception {
                // 与同步文件相同的日期格式
                GsonBuilder gsonBuilder = new GsonBuilder();
                // The pattern includes milliseconds, so the date fields in the login response must
                // be written with them.
                gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                Gson gson = gsonBuilder.create();
                return gson.fromJson(response.charStream(), LoginResultData.class);
            }
        });
    }

    /**
     * 保存服务端返回的用户数据与登录凭证，切换当前用户（同 SyncService），开始同步后回到首页等待首次同步。
     */
    private static void onLoginSuccess(final LoginActivity activity, final String phone, final LoginResultData.LoginResult result) {
        final Context appContext = activity.getApplicationContext();
        final User user = result.getUser();
        // Read once before the asynchronous chain, so the value is the one from the moment the
        // login succeeded.
        final boolean isForgetLockPwd = activity.isForgetLockPwd();
        // The server's user data is written locally first, then the user is read back by id, so
        // the User passed to onNext is the stored one and not the raw server object.
        DataManager.getInstance().getVersionService().updateOldUserMsg(appContext, user, result)
                .flatMap(new Func1<Boolean, Observable<User>>() {
                    @Override
                    public Observable<User> call(Boolean aBoolean) {
                        return DataManager.getInstance().getUserService().getUserById(appContext, user.getUserId());
                    }
                }).compose(JZApp.<User>workerThreadChange()).subscribe(new Subscriber<User>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // Nothing has been stored yet on this path, since the preferences and the current
                // user are only written in onNext.
                activity.hideProgressDialog();
                activity.showToast("登录失败，请重试");
            }

            @Override
            public void onNext(User loginUser) {
                // The login preferences are written before the current user is switched and before
                // any event is posted.
                AppUtils.putPreference(appContext, "userId", loginUser.getUserId());
                AppUtils.putPreference(appContext, "appId", result.getAppId());
                AppUtils.putPreference(appContext, "accessToken", result.getAccessToken());
                AppUtils.putPreference(appContext, "SP_LAST_LOGIN_TYPE", "mobile");
                AppUtils.putPreference(appContext, "SP_LAST_LOGIN_NAME", phone);
                SyncService.addSyncAccount(appContext, loginUser);
                // The current user changes before the events below are posted, so listeners that
                // read JZApp.getCurrentUser, as MineFragment does, already see the new user.
                JZApp.setCurrentUser(loginUser);
                if (isForgetLockPwd) {
                    // 忘记手势密码重新登录后关闭手势密码
                    UserExtra userExtra = loginUser.getUserExtra();
                    // The lock state is set to 0 on the reloaded user's extra data; the save's
                    // result and any error are discarded.
                    userExtra.setLockPwdState(0);
                    DataManager.getInstance().getUserExtraService().saveExtra(appContext, userExtra)
                            .subscribe(new Subscriber<Integer>() {
                                @Override
                                public void onCompleted() {

                                }

                                @Override
                                public void onError(Throwable e) {

                                }

                                @Override
                                public void onNext(Integer integer) {

                                }
                            });
                }
                // Both events are posted; MineFragment refreshes on either one.
                JZApp.getEBus().post(new UserChangedEvent(loginUser));
                JZApp.getEBus().post(new CurrentUserChangedEvent(loginUser));
                SyncService.startSync(appContext, true, loginUser.getUserId());
                activity.hideProgressDialog();
                // MainActivity.onNewIntent 打开 SyncLoadingActivity 等待首次同步
                Intent intent = new Intent(activity, MainActivity.class);
                // Brings an existing MainActivity to the front and clears the activities above it,
                // instead of starting a second instance.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // This extra value tells MainActivity to show the first-sync loading screen.
                intent.putExtra("fragment", "accountFragment_loading");
                activity.startActivity(intent);
                activity.finish();
            }
        });
    }
}
