/*
 * Sends form or multipart POST requests through the client from JZApp.getOkHttpClient(), after
 * adding the app version, channel, user id and any stored appId and accessToken to the body. With
 * a DataListener the response JSON becomes an ApiResponse, and failures become an ApiResponse with
 * code -1; with a ResponseCallback the callback parses the body itself and gets onSuccess or
 * onFailure. Parsed results are read on OkHttp's thread, posted to the main thread through
 * mainHandler, and delivered only while the weakly held Context is alive. Before delivery, a code
 * from 9001 to 10000 clears stored credentials and opens the login screen.
 */
package com.lormevio.accounting.util;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoginActivity;
import com.lormevio.accounting.tinker.app.AppConfig;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

/**
 * <p>
 * OkHttp请求工具类。对okHttp的网络请求进行封装。可以配合{@link ResponseCallback}实现成功和失败结果的回调。
 * 同时，该类提供对返回结果的预处理。
 * </p>
 */

public final class OkHttpUtils {
    private static final String TAG = "OkhttpUtils";

    private OkHttpUtils() {
    }

    private static final boolean DEBUG = AppConfig.DEBUG & true;

    /**
     * Cached for the process by fillCommonParams, and fetched again on each request while it is
     * still null or empty.
     */
    private static String channel;

    /**
     * Bound to the main looper, so every listener and callback method posted through it runs on
     * the UI thread rather than on OkHttp's worker thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final int DEFAULT_RETRY_COUNT = 15;

    /**
     * @param context  请求context，用于提取通用参数及回调之前检查对象生命周期
     * @param url      请求地址
     * @param params   请求参数
     * @param response 请求结果回调
     */
    public static void enqueue(final Context context,
                               final String url,
                               FormBody.Builder params,
                               final DataListener response) {
        if (DEBUG) {
            Log.i(TAG, "request url:" + url);
        }
        // Held weakly so a pending request does not keep an Activity from being collected; the
        // response path checks it before handing anything over.
        final WeakReference<Context> contextRef = new WeakReference<>(context);
        // buildRequest adds the common fields into the caller's builder itself, so a builder
        // reused for a second call would carry them twice.
        Call call = JZApp.getOkHttpClient().newCall(buildRequest(context, url, params));
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                handleFailure(e, contextRef, response);
            }

            @Override
            public void onResponse(Call call, Response response1) throws IOException {
                try {
                    // string() reads the whole body into memory; an I/O error, or a body that is
                    // not a JSON object, lands in the catch and reaches the listener as a code -1
                    // result.
                    final String responseData = response1.body().string();
                    if (DEBUG) {
                        Log.i(TAG, "返回结果:" + responseData);
                    }
                    final ApiResponse result = new ApiResponse(new JSONObject(responseData));
                    // Checked here to avoid posting when the context is already gone, and again
                    // inside the runnable because an Activity can be destroyed between post and
                    // run.
                    if (isContextAlive(contextRef)) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (isContextAlive(contextRef)) {
                                        Context context1 = contextRef.get();
                                        // Runs before onResult, so on an expired login the
                                        // listener still gets the result after the login screen
                                        // has been started.
                                        handleLoginExpired(result.getCode(), result.getDesc(), context1);
                                        response.onResult(result);
                                    }
                                } catch (Exception e) {
                                    handleFailure(e, contextRef, response);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    handleFailure(e, contextRef, response);
                } finally {
                    // Closes the response on every path; the body was already copied into
                    // responseData, so the posted runnable does not need it.
                    AppUtils.closeQuietly(response1);
                }
            }
        });
    }

    /**
     * Returns the Call so the caller can cancel it. Failures go through reportError, which posts
     * onFailure without any context check, while success reaches only a live context.
     */
    public static <T extends Identifiable> Call enqueue(Context context,
                                                        final String url,
                                                        FormBody.Builder params,
                                                        final ResponseCallback<T> callback) {
        if (DEBUG) {
            Log.i(TAG, "request url:" + url);
        }

        final WeakReference<Context> contextRef = new WeakReference<>(context);
        final Request request = buildRequest(context, url, params);
        Call call = JZApp.getOkHttpClient().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                reportError(e, callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A dead context ends the request silently: the response is closed and neither
                // onSuccess nor onFailure is called.
                if (!isContextAlive(contextRef)) {
                    AppUtils.closeQuietly(response);
                    return;
                }
                try {
                    // parseResponse runs on OkHttp's thread and must be done with the body when it
                    // returns, since the finally block closes the response before the posted
                    // runnable runs.
                    final T t = callback.parseResponse(response.body());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (isContextAlive(contextRef)) {
                                    Context context = contextRef.get();
                                    if (DEBUG) {
                                        Log.d(TAG, "request->" + request + "; result->" + t);
                                    }
                                    // The parsed object's getId() and getName() stand in as the
                                    // result code and message for the login-expiry check.
                                    handleLoginExpired(t.getId(), t.getName(), context);
                                    callback.onSuccess(t);
                                }
                            } catch (Exception e) {
                                reportError(e, callback);
                            }
                        }
                    });
                } catch (Exception e) {
                    reportError(e, callback);
                } finally {
                    AppUtils.closeQuietly(response);
                }
            }
        });
        return call;
    }

    /**
     * A null builder becomes an empty one, so every request carries at least the common fields;
     * each request is a POST with a Content-Encoding: gzip header.
     */
    private static Request buildRequest(Context context, String url, FormBody.Builder params) {
        if (params == null) {
            params = new FormBody.Builder();
        }
        fillCommonParams(context.getApplicationContext(), params);
        return new Request.Builder()
                .url(url)
                .header("Content-Encoding","gzip")
                .post(params.build())
                .build();
    }

    private static Request buildRequest(Context context, String url, MultipartBody.Builder params) {
        if (params == null) {
            params = new MultipartBody.Builder();
        }
        // OkHttp's multipart builder defaults to multipart/mixed, so the type is set to form data
        // here; fillCommonParams always adds parts, so build() never sees the empty builder OkHttp
        // rejects.
        params.setType(MultipartBody.FORM);
        fillCommonParams(context.getApplicationContext(), params);
        return new Request.Builder()
                .url(url)
                .header("Content-Encoding","gzip")//put gzip header
                .post(params.build())
                .build();
    }

    private static void reportError(final Exception e, final ResponseCallback callback) {
        Log.e(TAG, e.toString());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Multipart counterpart of the form DataListener method, parsing the JSON and delivering the
     * ApiResponse the same way.
     */
    public static void enqueue(final Context context,
                               final String url,
                               MultipartBody.Builder params,
                               final DataListener response) {

        final WeakReference<Context> contextRef = new WeakReference<>(context);
        Call call = JZApp.getOkHttpClient().newCall(buildRequest(context, url, params));
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                handleFailure(e, contextRef, response);
            }

            @Override
            public void onResponse(Call call, Response response1) throws IOException {
                try {
                    final ApiResponse result = new ApiResponse(new JSONObject(response1.body().string()));
                    if (isContextAlive(contextRef)) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isContextAlive(contextRef)) {
                                    Context context = contextRef.get();
                                    handleLoginExpired(result.getCode(), result.getDesc(), context);
                                    response.onResult(result);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    handleFailure(e, contextRef, response);
                }
            }
        });
    }

    /**
     * Nothing reaches the listener if the context is already gone. Otherwise the result has code
     * -1 and a desc chosen by exception type: a SocketTimeoutException gives the timeout_hint
     * string, an IOException with message "Canceled", as OkHttp raises after Call.cancel(), gives
     * null, a null exception gives friendly_error_toast, and any other gives e.toString(). A
     * listener can thus tell a cancelled call by its null desc.
     */
    private static void handleFailure(final Exception e, final WeakReference<Context> contextRef, final DataListener response) {
        if (isContextAlive(contextRef)) {
            if (DEBUG) {
                Log.e(TAG, "on request failed!", e);
            }
            final ApiResponse result = new ApiResponse();
            result.setCode(-1);
            String error = e instanceof SocketTimeoutException ? contextRef.get().getString(R.string.timeout_hint) :
                    (e instanceof IOException && "Canceled".equals(e.getMessage()) ? null :
                            (e == null ? contextRef.get().getString(R.string.friendly_error_toast) : e.toString()));
            result.setDesc(error);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isContextAlive(contextRef)) {
                        response.onResult(result);
                    }
                }
            });
        }
    }

    /**
     * 检查请求引用类对象是否有效
     *
     * @param references 引用
     * @return 引用是否有效
     */
    private static boolean isContextAlive(WeakReference... references) {
        // A null array counts as alive. Each reference must still hold its object, and an object
        // that is a BaseActivity must not be destroyed; the first failing index, counted from 0,
        // is logged and returns false.
        if (references != null) {
            for (int i = 0; i < references.length; i++) {
                if (references[i].get() == null) {
                    if (DEBUG) {
                        Log.e(TAG, String.format("对象已被回收(参数%d)，请求结果未处理", i));
                    }
                    return false;
                }
                if (references[i].get() instanceof BaseActivity) {
                    if (((BaseActivity) references[i].get()).isDestroyed()) {
                        if (DEBUG) {
                            Log.e(TAG, String.format("activity已被回收(参数%d)，请求结果未处理", i));
                        }
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private static String appVersion;

    private static boolean handleLoginExpired(int code, String desc, Context context) {
        boolean ret = false;
        // The range is inclusive: codes 9001 and 10000 both force a new login, while 9000 and
        // 10001 do not. An empty message is replaced with a default token-expired text before the
        // toast.
        if (9001 <= code && code <= 10000) {
            if (TextUtils.isEmpty(desc)) {
                desc = "token失效，请重新登录";
                Toast.makeText(context, desc, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, desc, Toast.LENGTH_SHORT).show();
            }
            // Stored as empty strings, which fillCommonParams treats as absent, so later requests
            // stop sending the old credentials.
            AppUtils.putPreference(context, "appId", "");
            AppUtils.putPreference(context, "accessToken", "");
            Intent intent = LoginActivity.createIntent(context, null, false, LoginActivity.PARAM_TYPE_LOGIN);
            // Needed because the context may not be an Activity, and starting an activity from any
            // other context requires a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            ret = true;
        }
        return ret;
    }

    /**
     * 填充网络请求参数，version、source、用户id及token信息。
     *
     * @param context 请求Context
     * @param params  需要填充的参数
     */
    private static void fillCommonParams(Context context, FormBody.Builder params) {
        // Looked up once per process; a failed lookup stores an empty string, so it is tried again
        // on the next request and an empty releaseVersion is sent meanwhile.
        if (TextUtils.isEmpty(appVersion)) {
            try {
                appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                appVersion = "";
                Log.e(TAG, e.toString());
            }
        }

        if (TextUtils.isEmpty(channel)) {
            channel = AppUtils.getChannel(context);
        }

        params.add("releaseVersion", appVersion);
        params.add("source", channel);
        String appId = AppUtils.getPreference(context.getApplicationContext(), "appId");
        String accessToken = AppUtils.getPreference(context.getApplicationContext(), "accessToken");
        params.add("cuserid", JZApp.getCurrentUser().getUserId());
        // Credentials go only as a pair: if either stored value is empty, neither appId nor
        // accessToken is sent, though cuserid always is.
        if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(accessToken)) {
            params.add("appId", appId);
            params.add("accessToken", accessToken);
        }

    }

    /**
     * Adds the same fields as the form version, as form-data parts.
     */
    private static void fillCommonParams(Context context, MultipartBody.Builder params) {
        if (TextUtils.isEmpty(appVersion)) {
            try {
                appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                appVersion = "";
                Log.e(TAG, e.toString());
            }
        }

        if (TextUtils.isEmpty(channel)) {
            channel = AppUtils.getChannel(context);
        }

        params.addFormDataPart("releaseVersion", appVersion);
        params.addFormDataPart("source", channel);
        params.addFormDataPart("cuserid", JZApp.getCurrentUser().getUserId().toString());
        String appId = AppUtils.getPreference(context.getApplicationContext(), "appId");
        String accessToken = AppUtils.getPreference(context.getApplicationContext(), "accessToken");
        if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(accessToken)) {
            params.addFormDataPart("appId", appId);
            params.addFormDataPart("accessToken", accessToken);
        }
    }
}
