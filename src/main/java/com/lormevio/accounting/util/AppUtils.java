/*
 * Static helpers with no shared state beyond a few constants, grouped by topic. Preference reads
 * and writes all go to the default SharedPreferences file of the application context. The date
 * helpers work in the default time zone through Calendar. buildActivityUri and getIntentForUri
 * form a pair: the first encodes an activity class and string extras into a custom-scheme URI, and
 * the second turns such a URI back into an explicit Intent. blurBitmap relies on the private
 * boxBlur for two separable passes, and copyFile uses closeQuietly to release both of its streams.
 */
package com.lormevio.accounting.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lormevio.accounting.jz.WebActivity;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import rx.Observable;
import rx.Subscriber;

/**
 * App-wide helpers: preferences (the default SharedPreferences file), dates, units, formatting,
 * network state, soft keyboard, activity URIs and notifications.
 */
public final class AppUtils {
    /**
     * Scheme of the URIs built by {@link #buildActivityUri}; the authority is the activity's class
     * name and the query holds its string extras.
     */
    private static final String ACTIVITY_URI_SCHEME = "jzactivity";
    /**
     * buildNotification creates this channel on API 26 and above and passes the same id to the
     * builder on every version.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "jz_default";
    /**
     * Matches an 11-digit string that starts with 1; isPhoneNumber uses it, and so does maskMobile
     * through isPhoneNumber.
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile("^1\\d{10}$");

    private AppUtils() {
    }

    // ---------------------------------------------------------------- preferences

    private static SharedPreferences prefs(Context context) {
        // Every caller shares the app's default preference file, whatever context it passes in.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static String getPreference(Context context, String key) {
        // Returns null when the key is absent.
        return getPreference(context, key, null);
    }

    public static String getPreference(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putPreference(Context context, String key, String value) {
        // apply writes to disk in the background, but a read made right afterwards already sees
        // the new value in memory.
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getSpBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putSpValue(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * True until the flag under key has been set to false (see {@link #putSpValue}).
     */
    public static boolean isFirstIn(Context context, String key) {
        // The default of true makes an unknown key read as a first visit.
        return getSpBoolean(context, key, true);
    }

    /**
     * "SP_KEY_SYNC_ALL_NET": sync on every network (the default) or on Wi-Fi only.
     */
    public static boolean isAutoSyncEnabled(Context context) {
        String flag = getPreference(context, "SP_KEY_SYNC_ALL_NET");
        // An absent or empty value means all networks; any other text except "true"
        // (case-insensitive) means Wi-Fi only, so "false" or "no" both turn it off.
        return TextUtils.isEmpty(flag) || Boolean.valueOf(flag);
    }

    // ---------------------------------------------------------------- dates

    /**
     * Sets hour, minute, second and millisecond to zero and returns the same calendar.
     */
    public static Calendar clearTime(Calendar calendar) {
        // HOUR_OF_DAY is used rather than HOUR so that afternoon times are cleared to midnight
        // too.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Whole days from end to start, start minus end (negative when start is before end), counted on day starts.
     */
    public static int daysBetween(Date start, Date end) {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(start);
        clearTime(c1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(end);
        clearTime(c2);
        // The DST offsets are added so that a span crossing a daylight-saving change still divides
        // into whole days. For example, if start is a summer midnight two days after a winter one,
        // the millis differ by 47 h, and start's 1 h DST_OFFSET brings this to 48 h.
        long diff = c1.getTimeInMillis() + c1.get(Calendar.DST_OFFSET) - c2.getTimeInMillis() - c2.get(Calendar.DST_OFFSET);
        // Integer division truncates toward zero, so a leftover part of a day would be dropped
        // rather than rounded.
        return (int) (diff / (24L * 60 * 60 * 1000));
    }

    public static String formatDate(Date date) {
        // A new format is made on each call because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);
    }

    // ---------------------------------------------------------------- units and formatting

    public static int dip2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel; for example, 3 dp at density 1.5
        // gives 4.5 + 0.5, which is 5.
        return (int) (dp * density + 0.5f);
    }

    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        // The id is looked up by name among the framework's resources; 0 means it was not found,
        // and the method then returns height 0.
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /**
     * The amount in text, or 0 when it is empty or not a number (a lone "." for example).
     */
    public static double parseMoney(String text) {
        try {
            // A null text counts as empty; Double.parseDouble also accepts surrounding spaces and
            // forms such as "1e3".
            return TextUtils.isEmpty(text) ? 0 : Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Two decimals; showSign puts "+" before positive amounts, grouping adds thousands separators.
     */
    public static String formatMoney(double money, boolean showSign, boolean grouping) {
        // Uses DecimalFormat's default half-even rounding; for example, 1234.5 gives "1,234.50"
        // with grouping and "1234.50" without.
        DecimalFormat format = new DecimalFormat(grouping ? "#,##0.00" : "0.00");
        String text = format.format(money);
        // Zero gets no sign, and negative amounts already carry "-" from the format.
        if (showSign && money > 0) {
            text = "+" + text;
        }
        return text;
    }

    public static CharSequence formatFileSize(long size, String pattern) {
        DecimalFormat format = new DecimalFormat(pattern);
        // The thresholds are powers of 1024; for example, 1536 with pattern "0.0" gives "1.5KB",
        // while sizes under 1024 are whole bytes and skip the pattern.
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return format.format(size / 1024d) + "KB";
        } else if (size < 1024L * 1024 * 1024) {
            return format.format(size / (1024d * 1024)) + "MB";
        }
        // Any size from 1 GB upwards, however large, is shown in GB.
        return format.format(size / (1024d * 1024 * 1024)) + "GB";
    }

    public static String formatTitle(Object title) {
        return title == null ? "" : title.toString();
    }

    public static String formatColor(int color) {
        // The mask drops the alpha byte, so the result is always six hex digits; for example,
        // 0x80FF0000 gives "#FF0000".
        return String.format("#%06X", 0xFFFFFF & color);
    }

    public static String formatDisplayName(CharSequence name) {
        return name == null ? "" : name.toString().trim();
    }

    /**
     * 138****1234 for an 11-digit mobile number; other values are returned unchanged.
     */
    public static String maskMobile(String mobile) {
        if (mobile == null || !isPhoneNumber(mobile)) {
            return mobile;
        }
        // Keeps the first three and the last four digits; for example, 12345678901 gives
        // "123****8901".
        return mobile.substring(0, 3) + "****" + mobile.substring(7);
    }

    public static int blendColor(int from, int to, float ratio) {
        // Linear interpolation per channel: ratio 0 gives from and 1 gives to. Halfway between
        // opaque black and white gives red 127, because the cast truncates 127.5.
        float inverse = 1 - ratio;
        int a = (int) (Color.alpha(from) * inverse + Color.alpha(to) * ratio);
        int r = (int) (Color.red(from) * inverse + Color.red(to) * ratio);
        int g = (int) (Color.green(from) * inverse + Color.green(to) * ratio);
        int b = (int) (Color.blue(from) * inverse + Color.blue(to) * ratio);
        return Color.argb(a, r, g, b);
    }

    // ---------------------------------------------------------------- checks and digests

    public static boolean isValid(String value) {
        // Also rejects the literal text "null", which is what String.valueOf produces for a null
        // value.
        return !TextUtils.isEmpty(value) && !"null".equals(value);
    }

    /**
     * Letters (including CJK), digits and '_' are accepted; surrogates (emoji) and symbols are not.
     */
    public static boolean isValidChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    public static boolean isPhoneNumber(String value) {
        return value != null && PHONE_PATTERN.matcher(value).matches();
    }

    /**
     * Hex MD5 of the UTF-8 bytes of text, 32 chars, upper case when upperCase is set.
     */
    public static String md5(String text, boolean upperCase) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes("UTF-8"));
            // BigInteger with signum 1 reads the bytes as unsigned, and %032x restores the leading
            // zeros that the number would otherwise drop.
            String hex = String.format("%032x", new BigInteger(1, bytes));
            // Locale.US keeps the case mapping independent of the device language.
            return upperCase ? hex.toUpperCase(Locale.US) : hex;
        } catch (NoSuchAlgorithmException | IOException e) {
            // MD5 and UTF-8 are required of every Java platform, so this path is rethrown
            // unchecked instead of being declared.
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- urls

    /**
     * A path without scheme is put after the server's base url.
     */
    public static String completeUrl(String url) {
        // Null, empty and absolute http(s) URLs pass through unchanged; the scheme test is
        // case-sensitive.
        if (TextUtils.isEmpty(url) || url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        // A single slash is inserted before the path when it does not already start with one.
        return ServerConfig.getBaseUrl() + (url.startsWith("/") ? url : "/" + url);
    }

    public static String normalizeUrl(String url) {
        // Trimming first keeps leading spaces from hiding an "http" prefix from the test in
        // completeUrl.
        return completeUrl(url == null ? null : url.trim());
    }

    public static String formatUrl(Object url) {
        return url == null ? null : completeUrl(url.toString());
    }

    public static String decodeUrl(String url) {
        // Uri.decode turns %XX escapes back into characters and leaves '+' as it is.
        return url == null ? null : Uri.decode(url);
    }

    public static void openWebPage(Context context, String title, String url) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(WebActivity.EXTRA_TITLE, title);
        intent.putExtra(WebActivity.EXTRA_URL, url);
        // NEW_TASK allows the call to be made from a non-activity context such as the application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openUrl(Context context, String title, String url) {
        openWebPage(context, title, url);
    }

    /**
     * jzactivity://&lt;activity class name&gt;?key=value…; read back by {@link #getIntentForUri}.
     */
    public static Uri buildActivityUri(Class<?> activityClass, Map<String, String> params) {
        // appendQueryParameter percent-encodes keys and values, so arbitrary text survives the
        // round trip through getIntentForUri.
        Uri.Builder builder = new Uri.Builder().scheme(ACTIVITY_URI_SCHEME).authority(activityClass.getName());
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return builder.build();
    }

    /**
     * The intent for a uri of {@link #buildActivityUri}, with its query as string extras; null for
     * any other uri.
     */
    public static Intent getIntentForUri(Context context, Uri uri) {
        // null tells the caller that the uri was not built by buildActivityUri.
        if (uri == null || !ACTIVITY_URI_SCHEME.equals(uri.getScheme())) {
            return null;
        }
        Intent intent = new Intent();
        // setClassName with a Context takes that context's package, so the class must be an
        // activity of this app.
        intent.setClassName(context, uri.getAuthority());
        for (String key : uri.getQueryParameterNames()) {
            // Each key contributes only its first value, and every extra is a String, so receivers
            // must parse numbers themselves.
            intent.putExtra(key, uri.getQueryParameter(key));
        }
        return intent;
    }

    public static Uri getResourceUri(Context context, int resId) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + resId);
    }

    // ---------------------------------------------------------------- device and app

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and the absence of an active network both read as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Only the active network counts, so Wi-Fi that is connected but not the default network
        // gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The device id; where the system does not give it (no permission, Android 10+), ANDROID_ID.
     */
    public static String getImei(Context context) {
        String imei = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A SecurityException from getDeviceId is swallowed below so that the ANDROID_ID
            // fallback still runs.
            imei = tm == null ? null : tm.getDeviceId();
        } catch (SecurityException e) {
            imei = null;
        }
        if (TextUtils.isEmpty(imei)) {
            // Used for both a null and an empty device id; the result is null only if this lookup
            // also returns nothing.
            imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return imei;
    }

    private static Bundle getMetaData(Context context) {
        try {
            // GET_META_DATA is needed here, because without it metaData is not filled in.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return ai.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static String getMetaString(Context context, String key, String defValue) {
        Bundle metaData = getMetaData(context);
        Object value = metaData == null ? null : metaData.get(key);
        // Manifest meta-data that looks numeric is stored as a number, so String.valueOf turns,
        // for example, 1001 back into "1001".
        return value == null ? defValue : String.valueOf(value);
    }

    /**
     * The numeric source (channel) id sent as "source": manifest meta-data UMENG_CHANNEL, "0" when
     * absent.
     */
    public static String getChannel(Context context) {
        return getMetaString(context, "UMENG_CHANNEL", "0");
    }

    /**
     * Umeng app key and channel from the manifest meta-data UMENG_APPKEY and UMENG_CHANNEL.
     */
    public static ChannelInfo getChannelInfo(Context context) {
        // The app key is null when the manifest lacks it, while the channel falls back to "0".
        return new ChannelInfo(getMetaString(context, "UMENG_APPKEY", null), getChannel(context));
    }

    /**
     * Compares dotted version names part by part, as numbers where both parts are digits and as
     * text otherwise, so "1.10" is newer than "1.9". A missing part counts as "0".
     */
    public static int compareVersions(String a, String b) {
        // split takes a regex, so the dot has to be escaped.
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i] : "0";
            String y = i < pb.length ? pb[i] : "0";
            // Digit-only parts go through BigInteger, so parts of any length compare by value; for
            // example, "2.0.1" against "2" compares "0" with "0" and then "1" with "0", giving a
            // positive result. The result is any int, not only -1, 0 or 1.
            int c = x.matches("\\d+") && y.matches("\\d+")
                    ? new BigInteger(x).compareTo(new BigInteger(y))
                    : x.compareTo(y);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    public static VersionInfo getVersionInfo(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return new VersionInfo(pi.versionCode, pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // When the lookup fails the caller gets code 0 and an empty name, never null.
            return new VersionInfo(0, "");
        }
    }

    public static File getSkinDir(Context context) {
        // where the skin downloads (SkinDownloadAdapter, SkinDetailActivity) put their files
        File dir = context.getExternalFilesDir("skins");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static void installApk(Context context, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static Notification buildNotification(Context context, PendingIntent contentIntent, String title, String text) {
        // Notification channels exist only from API 26; older versions ignore the channel id
        // passed to the builder.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Auto-cancel removes the notification once its content intent is tapped; the small icon
        // is the app's icon from the manifest.
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
    }

    // ---------------------------------------------------------------- views and drawables

    public static View removeFromParent(View view) {
        // A view without a ViewGroup parent is returned untouched, so the result can always be
        // used in the same way.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
            // every caller moves the view into a ListView (header/footer), which needs its own layout params
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            // Keeps the width and height but drops margins and any other fields specific to the
            // old parent.
            view.setLayoutParams(new AbsListView.LayoutParams(lp.width, lp.height));
        }
        return view;
    }

    public static void hideSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only the window token is used, so any view in the window works; flags 0 put no limit on
        // hiding.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideSoftInput(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public static void showSoftInput(EditText editText) {
        // Focus is requested first because the input method shows only for the focused view.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void toggleSoftKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles the keyboard for whichever view has focus; editText only supplies the context.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static Observable<Drawable> loadDrawable(final Context context, final int resId) {
        // Nothing runs until subscription, and each subscription loads the drawable again on the
        // subscribing thread unless a scheduler is applied.
        return Observable.create(new Observable.OnSubscribe<Drawable>() {
            @Override
            public void call(Subscriber<? super Drawable> subscriber) {
                subscriber.onNext(ContextCompat.getDrawable(context, resId));
                subscriber.onCompleted();
            }
        });
    }

    /**
     * The drawable named iconName; a custom (user-made) icon keeps its own colours, a built-in one
     * is tinted with color.
     */
    public static Drawable getIconDrawable(Context context, String iconName, boolean customIcon, int color) {
        // The drawable is looked up by name at runtime; 0 means there is none with that name,
        // which is reported as null.
        int id = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        if (id == 0) {
            return null;
        }
        // mutate gives this drawable its own state, so the colour filter does not tint other uses
        // of the same resource.
        Drawable drawable = ContextCompat.getDrawable(context, id).mutate();
        if (!customIcon) {
            // SRC_IN keeps the icon's alpha shape and replaces all of its colours with color.
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        return drawable;
    }

    /**
     * Scales bitmap by scale, then box-blurs it with the given radius (in scaled pixels).
     */
    public static Bitmap blurBitmap(Context context, Bitmap bitmap, float scale, int radius) {
        // At least 1 pixel per side, so a tiny scale never gives an empty bitmap; for example,
        // 300x200 at 0.25 gives 75x50.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        // Copied to a mutable ARGB_8888 bitmap so that setPixels is allowed and each pixel is a
        // packed ARGB int.
        Bitmap out = Bitmap.createScaledBitmap(bitmap, width, height, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[width * height];
        out.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] tmp = new int[pixels.length];
        // A horizontal pass into tmp and then a vertical pass back into pixels; together the two
        // 1-D blurs equal one square box with sides of 2*radius+1.
        boxBlur(pixels, tmp, width, height, radius, true);
        boxBlur(tmp, pixels, width, height, radius, false);
        out.setPixels(pixels, 0, width, 0, 0, width, height);
        return out;
    }

    /**
     * Each line is a row when horizontal is true and a column otherwise. Each output pixel is the
     * per-channel mean of the inputs within radius along that line. At the edges the window is cut
     * short and count shrinks, so only real pixels are averaged. Radius 0 copies src unchanged.
     */
    private static void boxBlur(int[] src, int[] dst, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int p = horizontal ? src[line * width + k] : src[k * width + line];
                    // >>> reads the alpha byte as unsigned; >> would make it negative for alpha of
                    // 128 or more.
                    a += p >>> 24;
                    r += (p >> 16) & 0xFF;
                    g += (p >> 8) & 0xFF;
                    b += p & 0xFF;
                    count++;
                }
                int index = horizontal ? line * width + i : i * width + line;
                // Integer division truncates; for example, red values 10, 10 and 11 average to 10.
                dst[index] = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
            }
        }
    }

    // ---------------------------------------------------------------- files and streams

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // Any exception from close is dropped, not only an IOException.
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Copies the file at from to to (creating to's folder); a failure is logged.
     */
    public static void copyFile(String from, String to) {
        InputStream in = null;
        OutputStream out = null;
        try {
            File target = new File(to);
            // getParentFile is null for a bare file name, and then no folder is created.
            if (target.getParentFile() != null) {
                target.getParentFile().mkdirs();
            }
            in = new FileInputStream(from);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // The method returns normally either way, and a partly written target stays where it
            // is.
            new Logger().error("copyFile failed!", e);
        } finally {
            // Runs whether or not the copy failed; either stream may still be null if opening it
            // threw.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Immutable pair returned by getChannelInfo.
     */
    public static class ChannelInfo {
        private final String appKey;
        private final String channel;

        public ChannelInfo(String appKey, String channel) {
            this.appKey = appKey;
            this.channel = channel;
        }

        public String getAppKey() {
            return appKey;
        }

        public String getChannel() {
            return channel;
        }
    }

    /**
     * Immutable pair from getVersionInfo; when the lookup fails it holds 0 and an empty name.
     */
    public static class VersionInfo {
        private final int versionCode;
        private final String versionName;

        public VersionInfo(int versionCode, String versionName) {
            this.versionCode = versionCode;
            this.versionName = versionName;
        }

        public int getVersionCode() {
            return versionCode;
        }

        public String getVersionName() {
            return versionName;
        }
    }
}
