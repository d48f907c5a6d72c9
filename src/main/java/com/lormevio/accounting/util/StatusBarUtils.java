package com.lormevio.accounting.util;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;

/**
 * Translucent ("immersive") status bar support and dark status bar icons.
 */
public final class StatusBarUtils {
    private static Boolean immersiveSupported;

    private StatusBarUtils() {
    }

    /**
     * The user's choice in "SP_FORCE_USE_TRANS_STATUS1" ("true"/"false"); with no choice, true where
     * the status bar icons can be made dark (Android 6.0+), so they stay readable on a light bar.
     * The answer is kept until {@link #refresh()}.
     */
    public static boolean isImmersiveSupported(Context context) {
        if (immersiveSupported == null) {
            String forced = AppUtils.getPreference(context, "SP_FORCE_USE_TRANS_STATUS1");
            if (forced != null) {
                immersiveSupported = "true".equals(forced);
            } else {
                immersiveSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
            }
        }
        return immersiveSupported;
    }

    /**
     * Forgets the kept answer of {@link #isImmersiveSupported}, after the user's choice changed.
     */
    public static void refresh() {
        immersiveSupported = null;
    }

    /**
     * Dark status bar icons (for a light bar) when dark is set, light ones otherwise; Android 6.0+.
     */
    public static void setStatusBarMode(Window window, boolean dark) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = window.getDecorView();
            int flags = decorView.getSystemUiVisibility();
            if (dark) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(flags);
        }
    }
}
