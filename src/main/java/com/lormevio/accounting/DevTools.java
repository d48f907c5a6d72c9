package com.lormevio.accounting;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import com.lormevio.accounting.util.Logger;

/**
 * Tools of the "dev" flavor, switched on at start by JZApp: WebView pages can be inspected from a
 * desktop browser.
 */
public final class DevTools {

    private DevTools() {
    }

    public static void init(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        new Logger().info("DevTools on for %s", context.getPackageName());
    }
}
