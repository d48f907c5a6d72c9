/*
 * Registers a user by phone number in three network steps. requestVerifyCode asks the server to
 * send a code. submitRegister checks the entered code, and only on success does register create
 * the account and pass the phone and password to LoginFragment.login. A single TextWatcher on all
 * three inputs keeps the submit button disabled until the form looks complete, and submitRegister
 * then re-validates with stricter rules. After a code is sent, startCountdown locks the code
 * button for COUNTDOWN_SECONDS and onDestroyView cancels that timer; a server reply counts as
 * success only when its code is 1, and failures go through showError.
 */
package com.lormevio.accounting.jz;

import okhttp3.FormBody;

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
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DataListener;
import com.lormevio.accounting.util.OkHttpUtils;
import com.lormevio.accounting.util.ServerConfig;

import java.util.concurrent.TimeUnit;

/**
 * 手机号注册：获取验证码、校验验证码、注册，成功后直接登录
 */
public class RegisterFragment extends Fragment implements View.OnClickListener {

    /**
     * Seconds the code button stays locked, and also the start of the countdown text, so a value
     * of 60 shows "60s" down to "0s".
     */
    private static final int COUNTDOWN_SECONDS = 60;

    /**
     * Cast from getActivity in onCreateView, so the fragment must be hosted by a LoginActivity or
     * that cast throws ClassCastException; network checks, toasts and the progress dialog all go
     * through it.
     */
    private LoginActivity activity;
    private EditText phoneEdit;
    private EditText codeEdit;
    private EditText pwdEdit;
    private TextView getCodeButton;
    private TextView okButton;
    /**
     * Handle of the running countdown, or null; kept so that a new countdown and onDestroyView can
     * stop the previous timer.
     */
    private Subscription countdown;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (LoginActivity) getActivity();
        View rootView = inflater.inflate(R.layout.fragment_register, container, false);
        phoneEdit = (EditText) rootView.findViewById(R.id.login_phone);
        codeEdit = (EditText) rootView.findViewById(R.id.login_yzm);
        pwdEdit = (EditText) rootView.findViewById(R.id.login_pwd);
        getCodeButton = (TextView) rootView.findViewById(R.id.get_yzm);
        getCodeButton.setOnClickListener(this);
        okButton = (TextView) rootView.findViewById(R.id.ok);
        okButton.setOnClickListener(this);
        // One watcher shared by the three inputs re-evaluates the whole form on any edit,
        // whichever field changed.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // 与找回密码相同：手机号正确、验证码多于3位、密码不为空
                boolean isEnable = AppUtils.isPhoneNumber(phoneEdit.getText().toString().trim())
                        && codeEdit.getText().length() > 3 && !TextUtils.isEmpty(pwdEdit.getText().toString());
                // The background is swapped together with the enabled state so the look matches
                // clickability; a one-character password is enough to enable the button, because
                // only emptiness is checked here, while submitRegister trims it and rejects
                // anything under 6 characters.
                okButton.setBackgroundResource(isEnable ? R.drawable.bg_login_after_pwd : R.drawable.bg_login_before_pwd);
                okButton.setEnabled(isEnable);
            }
        };
        phoneEdit.addTextChangedListener(watcher);
        codeEdit.addTextChangedListener(watcher);
        pwdEdit.addTextChangedListener(watcher);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.get_yzm:
                requestVerifyCode();
                break;
            case R.id.ok:
                submitRegister();
                break;
        }
    }

    /**
     * Validates the trimmed phone number locally before any request, and an invalid number marks
     * the field with an error and sends nothing. The request carries mobileNo, a millisecond
     * timestamp and signMsg, an MD5 from AppUtils.md5 of the string
     * "mobileNo=…&timestamp=…&key=…", so the signature is tied to the timestamp sent with it.
     */
    private void requestVerifyCode() {
        if (activity.checkNetwork()) {
            final String phone = phoneEdit.getText().toString().trim();
            if (!AppUtils.isPhoneNumber(phone)) {
                phoneEdit.requestFocus();
                phoneEdit.setError(getString(R.string.reg_phone_error));
                return;
            }
            // 签名方式与找回密码的验证码请求相同
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("mobileNo", phone);
            // Read once into a local because the same value must appear both inside the signed
            // string and in the timestamp field.
            long timestamp = System.currentTimeMillis();
            String raw = "mobileNo=" + phone + "&timestamp=" + timestamp + "&key=" + "YOUR_SIGN_KEY";
            builder.add("signMsg", AppUtils.md5(raw, true)).add("timestamp", String.valueOf(timestamp));
            // Shown before the request and hidden first thing in the callback, whatever the
            // result.
            activity.showProgressDialog();
            OkHttpUtils.enqueue(activity, ServerConfig.MOB_REGISTER_CHECK_URL, builder, new DataListener() {
                @Override
                public void onResult(ApiResponse response) {
                    activity.hideProgressDialog();
                    if (response.getCode() == 1) {
                        // Falls back to a fixed message when the server sends an empty desc.
                        activity.showToast(TextUtils.isEmpty(response.getDesc()) ? "验证码发送成功" : response.getDesc());
                        // 离开注册页后才收到的回复不再开始倒计时
                        if (getView() != null) {
                            startCountdown();
                        }
                    } else {
                        showError(response);
                    }
                }
            });
        }
    }

    /**
     * Checks, in order, phone format, a code longer than 3 characters and a trimmed password of at
     * least 6, and shows a toast for the first that fails; for example a code "123" stops at the
     * second check. Only when all pass does it post yzm and mobileNo to the code-check endpoint,
     * chaining into register on success.
     */
    private void submitRegister() {
        if (activity.checkNetwork()) {
            final String phone = phoneEdit.getText().toString().trim();
            final String code = codeEdit.getText().toString().trim();
            final String password = pwdEdit.getText().toString().trim();
            if (!AppUtils.isPhoneNumber(phone)) {
                activity.showToast(getString(R.string.reg_phone_error));
            } else if (code.length() <= 3) {
                activity.showToast("验证码不正确!");
            } else if (password.length() < 6) {
                activity.showToast("密码过短!");
            } else {
                // 先校验验证码，成功后再注册；进度框在两次请求之间保持显示
                FormBody.Builder builder = new FormBody.Builder();
                builder.add("yzm", code).add("mobileNo", phone);
                activity.showProgressDialog();
                OkHttpUtils.enqueue(activity, ServerConfig.MOB_YZM_CHECK_URL, builder, new DataListener() {
                    @Override
                    public void onResult(ApiResponse response) {
                        if (response.getCode() == 1) {
                            // The progress dialog is not hidden here; register hides it only if
                            // registration fails.
                            register(phone, code, password);
                        } else {
                            activity.hideProgressDialog();
                            showError(response);
                        }
                    }
                });
            }
        }
    }

    /**
     * Sends the current user's id along with phone, code and password. On success it logs in with
     * the same phone and password and leaves the progress dialog for that step; on failure it
     * hides the dialog and shows the server's message.
     */
    private void register(final String phone, String code, final String password) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("cuserid", JZApp.getCurrentUser().getUserId()).add("mobileNo", phone).add("yzm", code).add("pwd", password);
        OkHttpUtils.enqueue(activity, ServerConfig.MOB_REGISTER_URL, builder, new DataListener() {
            @Override
            public void onResult(ApiResponse response) {
                if (response.getCode() == 1) {
                    LoginFragment.login(activity, phone, password);
                } else {
                    activity.hideProgressDialog();
                    showError(response);
                }
            }
        });
    }

    /**
     * Uses the server's desc when present, otherwise a generic string resource.
     */
    private void showError(ApiResponse response) {
        if (TextUtils.isEmpty(response.getDesc())) {
            activity.showToast(getString(R.string.friendly_error_toast));
        } else {
            activity.showToast(response.getDesc());
        }
    }

    /**
     * 倒计时期间不能再次获取验证码
     */
    private void startCountdown() {
        // A previous timer is stopped first so two intervals never write to the button at the same
        // time.
        if (countdown != null) {
            countdown.unsubscribe();
        }
        // Not clickable means taps no longer reach onClick, so no second code request can start
        // until completion restores it.
        getCodeButton.setClickable(false);
        getCodeButton.setText(COUNTDOWN_SECONDS + "s");
        // interval emits 0, 1, 2 and so on once per second, and take cuts it to COUNTDOWN_SECONDS
        // ticks. Each tick shows COUNTDOWN_SECONDS - 1 - tick, so after the first second tick 0
        // shows "59s" and tick 59 shows "0s"; completion then restores clickability and sets the
        // resend text.
        countdown = Observable.interval(1, TimeUnit.SECONDS).take(COUNTDOWN_SECONDS)
                .compose(JZApp.<Long>workerThreadChange())
                .doOnCompleted(new Action0() {
                    @Override
                    public void call() {
                        getCodeButton.setClickable(true);
                        getCodeButton.setText(getString(R.string.forgot_resend_text2));
                    }
                }).subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long tick) {
                        getCodeButton.setText((COUNTDOWN_SECONDS - 1 - tick) + "s");
                    }
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the timer together with the view so its callbacks do not touch the destroyed
        // button; clearing the field lets a later startCountdown start fresh.
        if (countdown != null) {
            countdown.unsubscribe();
            countdown = null;
        }
    }
}
