/*
 * Finds a usable server base address on a background thread and reports it through DomainCallback.
 * fetchDomain downloads text from a fixed configuration URL, joins its lines, Base64-decodes it
 * with Base64Codec, runs the result through StringDecoder and reads the "domain" field of the
 * resulting JSON. checkDomain then requests that domain plus the caller's test path and calls
 * onSuccess only on HTTP 200; a malformed domain, any other status and any exception go to
 * onFailure. Both callbacks run on the worker thread, not on the caller's.
 */
package com.lormevio.accounting.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

import com.lormevio.accounting.tinker.app.AppConfig;

/**
 * 获取可用的域名连接
 */
public final class DomainProbe {
    private static final String CONFIG_URL = "https://hosts.example/gjj/cpixeljz.cy";
    /**
     * Gates only the verbose logs; errors are logged with Log.e regardless.
     */
    private static final boolean DEBUG = AppConfig.DEBUG;
    private static final String TAG = "CPixelUtil";
    
    /**
     * Returns at once; the check URL is domain and testPath simply concatenated, so testPath needs
     * its own leading '/' unless the domain ends with one, and callback may be null.
     */
    public static void fetchDomain(final String testPath, final DomainCallback callback) {
        
        new Thread() {
            @Override
            public void run() {
                super.run();
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                HttpURLConnection httpURLConnection = null;
                try {
                    URL url = new URL(CONFIG_URL);
                    httpURLConnection = (HttpURLConnection) url.openConnection();
                    InputStreamReader inputStreamReader = new InputStreamReader(httpURLConnection.getInputStream());
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    // readLine drops line breaks, so the joined text reaches the decoder as one
                    // unbroken Base64 string.
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    String encodedStr = stringBuilder.toString();
                    String decodedStr = decode(encodedStr);
                    if (DEBUG)
                        Log.d(TAG, "decoded str:" + decodedStr);
                    // A null or malformed decoded string makes this step throw, which ends in the
                    // generic catch below and onFailure.
                    JSONObject jsonObject = new JSONObject(decodedStr);
                    // optString yields an empty string when the key is missing, which checkDomain
                    // then rejects as not formatted.
                    String domain = jsonObject.optString("domain");
                    // Runs synchronously on this thread, so the configuration connection stays
                    // open until the check finishes and the finally block disconnects it.
                    checkDomain(domain, testPath, callback);
                    
                } catch (MalformedURLException e) {
                    Log.d(TAG, e.toString());
                    if (null != callback)
                        callback.onFailure(e.toString());
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    if (null != callback)
                        callback.onFailure(e.toString());
                } finally {
                    if (null != httpURLConnection)
                        httpURLConnection.disconnect();
                }
            }
        }.start();
    }
    
    //解码域名
    private static String decode(String encodedStr) {
        try {
            if (DEBUG)
                Log.d(TAG, "origin:" + encodedStr);
            // getBytes uses the platform default charset; a null from Base64Codec on an invalid
            // character makes new String throw, and the catch turns that into a null return.
            byte[] decodedBytes = Base64Codec.decode(encodedStr.getBytes());
            String decodedStr = new String(decodedBytes);
            return StringDecoder.decode(decodedStr);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }
    
    //检查域名是否可用
    private static void checkDomain(String domain, String testPath, DomainCallback callback) {
        HttpURLConnection connection = null;
        try {
            if (DEBUG) {
                Log.d(TAG, "domain:" + domain);
                Log.d(TAG, "test url:" + testPath);
            }
            if (TextUtils.isEmpty(domain) || !(domain.startsWith("http://") || domain.startsWith("https://"))) {
                if (DEBUG)
                    Log.d(TAG, "url not format:" + domain + testPath);
                if (null != callback)
                    callback.onFailure("url not format:" + domain);
                return;
            }
            URL url = new URL(domain + testPath);
            if (domain.startsWith("https")) {
                //如果是https则检查证书
                SSLContext sslContext = null;
                try {
                    sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, null, new SecureRandom());
                    // setDefaultSSLSocketFactory changes the process-wide default for every later
                    // HttpsURLConnection, and null key and trust managers in init select the
                    // platform defaults; if setup throws, the stack trace is printed and the
                    // request continues with the previous default.
                    HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
                connection = httpsURLConnection;
                // getResponseCode sends the request and blocks until the status line arrives.
                if (httpsURLConnection.getResponseCode() == 200) {
                    //域名可用
                    if (DEBUG)
                        Log.d(TAG, "ok");
                    notifySuccess(domain, callback);
                } else {
                    String err = "error domain:" + domain;
                    if (DEBUG)
                        Log.d(TAG, err);
                    if (null != callback)
                        callback.onFailure(err);
                }
                httpsURLConnection.disconnect();
            } else {
                //http域名
                connection = (HttpURLConnection) url.openConnection();
                if (connection.getResponseCode() == 200) {
                    if (DEBUG)
                        Log.d(TAG, "ok");
                    notifySuccess(domain, callback);
                } else {
                    String err = "error domain:" + domain;
                    if (DEBUG)
                        Log.d(TAG, err);
                    if (null != callback)
                        callback.onFailure(err);
                }
            }
        } catch (Exception e) {
            // Network errors and the HTTPS cast both land here and are passed to onFailure as the
            // exception text.
            Log.e(TAG, e.toString());
            if (null != callback)
                callback.onFailure(e.toString());
        } finally {
            if (null != connection)
                connection.disconnect();
        }
    }
    
    private static void notifySuccess(String domain, DomainCallback callback) {
        if (null != callback)
            callback.onSuccess(domain);
    }
    
    /**
     * onSuccess receives the checked base domain without testPath, and onFailure receives a
     * readable reason or exception text.
     */
    public interface DomainCallback {
        void onSuccess(String domain);
        
        void onFailure(String status);
        
    }
    
}
