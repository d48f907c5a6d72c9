/*
 * Lets a user reset a forgotten password from LoginActivity using a phone number, a verification
 * code and a new password. Asking for a code posts a signed request, and when the server reports
 * success a one-second Timer starts. Its ticks reach the UI through the handler and keep the code
 * button disabled for 60 seconds. Submitting checks the fields locally, then has the server check
 * the code, and only when that answer's code is 1 does it post the reset and return to the login
 * fragment. A text watcher keeps the real password in passwordBuffer while the field may show only
 * asterisks from maskBuffer.
 */
package com.lormevio.accounting.jz;

import okhttp3.FormBody;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import rx.Observable;
import rx.functions.Action1;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DataListener;
import com.lormevio.accounting.util.OkHttpUtils;
import com.lormevio.accounting.util.ServerConfig;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * 忘记密码
 */
public class ForgetPwdFragment extends Fragment implements View.OnClickListener {

    /**
     * Used as the tag of the wake lock taken on each countdown tick.
     */
    private static final String TAG = "ForgotPwdFragment";

    private LoginActivity activity;
    private EditText phoneEdit;
    private EditText codeEdit;
    private EditText pwdEdit;
    private TextView getCodeButton;
    private TextView okButton;
    private ImageView hidePwdIcon;
    /**
     * Starts true, so the password field shows asterisks until the eye icon is tapped.
     */
    private boolean passwordMasked = true;
    /**
     * Cleared while the watcher writes the mask back into the field, so the onTextChanged call
     * that this setText itself triggers does not write it again.
     */
    private boolean isUpdatingText = true;
    /**
     * Holds the password as typed, while maskBuffer holds one asterisk per character; the watcher
     * keeps both at the field's length, and submitReset reads the password only from here.
     */
    private StringBuilder passwordBuffer = new StringBuilder();
    private StringBuilder maskBuffer = new StringBuilder();
    /**
     * Set by startCountdown and set to null on restart and in onDestroyView; reaching zero only
     * cancels it.
     */
    private Timer countDownTimer;
    /**
     * Seconds left before another code may be requested; startCountdown resets it to 60 and each
     * handled tick subtracts one.
     */
    private int countdownSeconds = 60;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host to be LoginActivity, whose toast, progress dialog, scrolling
        // and fragment switching helpers the rest of the class calls.
        activity = (LoginActivity) getActivity();
        View rootView = inflater.inflate(R.layout.fragment_forget_pwd, container, false);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View rootView) {
        phoneEdit = (EditText) rootView.findViewById(R.id.login_phone);
        codeEdit = (EditText) rootView.findViewById(R.id.login_yzm);
        pwdEdit = (EditText) rootView.findViewById(R.id.login_pwd);
        // All three fields share the same watcher logic, so editing any of them re-evaluates
        // whether OK is enabled.
        addInputWatcher(phoneEdit);
        addInputWatcher(codeEdit);
        addInputWatcher(pwdEdit);
        getCodeButton = (TextView) rootView.findViewById(R.id.get_yzm);
        getCodeButton.setOnClickListener(this);
        okButton = (TextView) rootView.findViewById(R.id.ok);
        okButton.setOnClickListener(this);
        hidePwdIcon = (ImageView) rootView.findViewById(R.id.hide_pwd);
        hidePwdIcon.setOnClickListener(this);
        // A click on a field that already has focus does not fire the focus listener, so clicks
        // also run the scroll check.
        phoneEdit.setOnClickListener(this);
        codeEdit.setOnClickListener(this);
        pwdEdit.setOnClickListener(this);
        setFocusListener(phoneEdit);
        setFocusListener(codeEdit);
        setFocusListener(pwdEdit);
    }

    private void addInputWatcher(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The password field may be showing asterisks, so the real password is rebuilt in
                // passwordBuffer. The text grows or shrinks at the end, and the characters of s
                // past the buffer are taken as the ones just typed.
                if (editText.equals(pwdEdit)) {
                    // Example while masked: the buffer holds "ab", the field shows "**" and "c" is
                    // typed, so s is "**c"; subSequence(2, 3) appends "c" to make "abc" and
                    // maskBuffer is padded to "***".
                    if (passwordBuffer.length() < s.length() && maskBuffer.length() < s.length()) {
                        passwordBuffer.append(s.subSequence(passwordBuffer.length(), s.length()));
                        while (maskBuffer.length() < s.length()) {
                            maskBuffer.append("*");
                        }
                    }
                    // Deleting one character from "***" gives s of length 2, so both buffers are
                    // cut back to their first two characters.
                    if (passwordBuffer.length() > s.length() && maskBuffer.length() > s.length()) {
                        passwordBuffer.delete(s.length(), passwordBuffer.length());
                        maskBuffer.delete(s.length(), maskBuffer.length());
                    }
                    // The field briefly holds the typed plain character, so the mask is written
                    // back. The nested onTextChanged then sees s equal in length to both buffers,
                    // leaves them alone and skips this block because the flag is false.
                    if (passwordMasked && isUpdatingText) {
                        isUpdatingText = false;
                        pwdEdit.setText(maskBuffer);
                        pwdEdit.setSelection(maskBuffer.length());
                        isUpdatingText = true;
                    }
                }

                // The edited field is read from s and the others from their views. OK is enabled
                // only when the phone passes AppUtils.isPhoneNumber, the code has at least four
                // characters and the password field is non-empty, which holds whether it shows
                // asterisks or plain text.
                boolean isEnable = false;
                if (editText.equals(phoneEdit)) {
                    isEnable = AppUtils.isPhoneNumber(s.toString()) && codeEdit.getText().length() > 3 &&
                            !TextUtils.isEmpty(pwdEdit.getText().toString());
                } else if (editText.equals(codeEdit)) {
                    isEnable = AppUtils.isPhoneNumber(phoneEdit.getText().toString()) && s.length() > 3
                            && !TextUtils.isEmpty(pwdEdit.getText().toString());
                } else if (editText.equals(pwdEdit)) {
                    isEnable = AppUtils.isPhoneNumber(phoneEdit.getText().toString())
                            && !TextUtils.isEmpty(s) && codeEdit.getText().length() > 3;
                }
                if (isEnable) {
                    okButton.setBackgroundResource(R.drawable.bg_login_after_pwd);
                    okButton.setEnabled(true);
                } else {
                    okButton.setBackgroundResource(R.drawable.bg_login_before_pwd);
                    okButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void setFocusListener(EditText editText) {
        View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    scrollWhenKeyboardShown();
                }
            }
        };
        editText.setOnFocusChangeListener(listener);
    }

    private void scrollWhenKeyboardShown() {
        Observable.timer(100, TimeUnit.MILLISECONDS)
                .compose(JZApp.workerThreadChange()).subscribe(new Action1<Long>() {
            @Override
            public void call(Long aLong) {
                Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                defaultDisplay.getSize(size);
                int screenHeight = size.y;
                // When LoginActivity finds the OK button neither above the keyboard nor in its
                // middle area, the content scrolls by a quarter of the screen height, for example
                // 480 px on a 1920 px tall display.
                if (!activity.isAboveKeyboard(okButton) && !activity.isInMiddleArea(okButton)) {
                    activity.scrollContent(0, screenHeight / 4);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok:
                submitReset();
                break;
            case R.id.login_phone:
            case R.id.login_yzm:
            case R.id.login_pwd:
                scrollWhenKeyboardShown();
                break;
            case R.id.get_yzm:
                requestVerifyCode();
                break;
            case R.id.hide_pwd:
                // The flag is flipped before updatePasswordDisplay because its setText re-enters
                // the watcher; with passwordMasked still true, the plain text would be masked
                // again at once.
                if (passwordMasked) {
                    passwordMasked = false;
                    updatePasswordDisplay(false);
                    hidePwdIcon.setImageResource(R.drawable.ic_eye_open);
                } else {
                    passwordMasked = true;
                    updatePasswordDisplay(true);
                    hidePwdIcon.setImageResource(R.drawable.ic_eye_close);
                }
                break;
        }
    }


    /**
     * Either buffer is written with the cursor at its end; the watcher sees the same length and
     * leaves both buffers unchanged.
     */
    private void updatePasswordDisplay(boolean maskPassword) {
        if (maskPassword) {
            pwdEdit.setText(maskBuffer.toString());
            pwdEdit.setSelection(maskBuffer.length());
        } else {
            pwdEdit.setText(passwordBuffer.toString());
            pwdEdit.setSelection(passwordBuffer.length());
        }
    }

    private void submitReset() {
        // Nothing is checked or sent unless activity.checkNetwork() returns true.
        if (activity.checkNetwork()) {
            final String phone = phoneEdit.getText().toString().trim();
            if (!AppUtils.isPhoneNumber(phone)) {
                activity.showToast(getString(R.string.reg_phone_error));
                return;
            }
            final String code = codeEdit.getText().toString().trim();
            if (TextUtils.isEmpty(code)) {
                activity.showToast("请输入验证码!");
                return;
            } else if (code.length() <= 3) {
                activity.showToast("验证码不正确!");
                return;
            }
            // Read from passwordBuffer because the field may hold only asterisks; trimming comes
            // before the length check, so " 12345 " counts as five characters and is rejected.
            final String password = passwordBuffer.toString().trim();
            if (TextUtils.isEmpty(password)) {
                activity.showToast("请输入密码!");
                return;
            } else if (password.length() < 6) {
                activity.showToast("密码过短!");
                return;
            }
            checkVerifyCode(phone, code, password);
        }
    }


    /**
     * First of two requests: the progress dialog opened here stays up through resetPassword and is
     * closed by whichever branch ends the chain.
     */
    private void checkVerifyCode(final String phone, final String code, final String password) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("yzm", code).add("mobileNo", phone);
        activity.showProgressDialog();
        String tag = ServerConfig.FORGET_PWD_YZ_URL;
        OkHttpUtils.enqueue(activity, tag, builder, new DataListener() {
            @Override
            public void onResult(ApiResponse response) {
                // Only code 1 goes on to the reset; otherwise the server's desc is shown, or a
                // generic message when desc is empty.
                if (response.getCode() == 1) {
                    resetPassword(phone, code, password);
                } else {
                    activity.hideProgressDialog();
                    if (TextUtils.isEmpty(response.getDesc())) {
                        activity.showToast(getString(R.string.friendly_error_toast));
                    } else {
                        activity.showToast(response.getDesc());
                    }
                }
            }
        });
    }

    private void resetPassword(String phone, String code, String password) {
        if (activity.checkNetwork()) {
            // The reset also carries the current user's id along with the phone, the code and the
            // new password.
            User user = JZApp.getCurrentUser();
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("cuserid", user.getUserId()).add("mobileNo", phone).add("yzm", code).add("pwd", password);
            String tag = ServerConfig.RESET_PWD_URL;
            OkHttpUtils.enqueue(activity, tag, builder, new DataListener() {
                @Override
                public void onResult(ApiResponse response) {
                    activity.hideProgressDialog();
                    if (response.getCode() == 1) {
                        activity.showToast(getString(R.string.forgot_pwd_success_toast));
                        // After a successful reset the host switches back to its login fragment.
                        activity.switchFragment("PARAM_LOGIN_FRAGMENT");
                    } else {
                        if (TextUtils.isEmpty(response.getDesc())) {
                            activity.showToast(getString(R.string.friendly_error_toast));
                        } else {
                            activity.showToast(response.getDesc());
                        }
                    }
                }
            });
        } else {
            // With no network no callback will run, so the dialog opened in checkVerifyCode is
            // closed here.
            activity.hideProgressDialog();
        }
    }

    private void requestVerifyCode() {
        if (activity.checkNetwork()) {
            final String phone = phoneEdit.getText().toString().trim();
            if (!AppUtils.isPhoneNumber(phone)) {
                // An invalid number puts an error on the phone field and focuses it; no request is
                // sent and no countdown starts.
                phoneEdit.requestFocus();
                phoneEdit.setError(getString(R.string.reg_phone_error));
            } else {
                FormBody.Builder builder = new FormBody.Builder();
                // The signed string is "mobileNo=<phone>&timestamp=<ms>&key=<key>" in exactly this
                // field order. The same timestamp is sent as a parameter, so both sides digest
                // identical text.
                builder.add("mobileNo", phone);
                long timestamp = System.currentTimeMillis();
                StringBuilder sb = new StringBuilder();
                sb.append("mobileNo").append("=").append(phone).append("&");
                sb.append("timestamp").append("=").append(timestamp).append("&");
                sb.append("key").append("=").append("YOUR_SIGN_KEY");
                String raw = sb.toString();
                String signed = AppUtils.md5(raw, true);
                builder.add("signMsg", signed).add("timestamp", String.valueOf(timestamp));
                activity.showProgressDialog();
                String tag = ServerConfig.FORGET_PWD_URL;
                OkHttpUtils.enqueue(activity, tag, builder, new DataListener() {
                    @Override
                    public void onResult(ApiResponse response) {
                        activity.hideProgressDialog();
                        if (response.getCode() == 1) {
                            if (!TextUtils.isEmpty(response.getDesc())) {
                                activity.showToast(response.getDesc());
                            } else {
                                activity.showToast("验证码发送成功");
                            }
                            // The countdown starts only after the server reports the code as sent,
                            // and only while this form is still shown.
                            if (getView() != null) {
                                startCountdown();
                            }
                        } else {
                            if (TextUtils.isEmpty(response.getDesc())) {
                                activity.showToast(getString(R.string.friendly_error_toast));
                            } else {
                                activity.showToast(response.getDesc());
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * ticks posted from the Timer thread are handled there and may touch the views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 10002:
                    // A tick still queued after onDestroyView, which sets the timer to null, is
                    // dropped: the fragment may already be detached.
                    if (countDownTimer == null) {
                        break;
                    }
                    // The task's first run has no delay, so the button shows "59s" at once; 59
                    // more ticks later the count reaches 0, the timer is cancelled and the resend
                    // text appears.
                    countdownSeconds--;
                    if (countdownSeconds <= 0) {
                        countDownTimer.cancel();
                        countdownSeconds = 0;
                        getCodeButton.setText(getString(R.string.forgot_resend_text2));
                    } else {
                        getCodeButton.setText(countdownSeconds + "s");
                    }
                    updateCountdownView();
                    break;
            }
        }

    };

    /**
     * Any earlier timer is cancelled first, so two timers never decrement the same counter.
     */
    private void startCountdown() {
        countdownSeconds = 60;
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        TimerTask task = new TimerTask() {
            public void run() {
                // Each tick holds a partial wake lock only while posting its message, and finally
                // releases it even if posting throws.
                PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = null;
                try {
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                    wakeLock.acquire();
                    Message message = handler.obtainMessage(10002);
                    handler.sendMessage(message);
                } finally {
                    if (wakeLock != null) {
                        wakeLock.release();
                    }
                }
            }
        };
        countDownTimer = new Timer();
        countDownTimer.schedule(task, 0, 1000);
    }

    /**
     * Applied only while the fragment is visible: during the count the button is not clickable and
     * uses the large text size; at zero it becomes clickable with the normal size.
     */
    private void updateCountdownView() {
        if (isVisible()) {
            if (countdownSeconds <= 0) {
                getCodeButton.setClickable(true);
                getCodeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                        .getDimensionPixelSize(R.dimen.login_normal_size));
            } else {
                getCodeButton.setClickable(false);
                getCodeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                        .getDimensionPixelSize(R.dimen.login_large_size));
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling stops new ticks, and the null makes the handler ignore any tick already
        // queued.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
