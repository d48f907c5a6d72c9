/*
 * Shows the URL passed in the starting intent in a WebView with JavaScript, DOM storage and zoom
 * enabled, caching off, and a progress bar that hides once loading reaches 100. Links in the main
 * view load in place, except one scheme prefix that is handed to the system; pop-up windows and
 * downloads also go out as system VIEW intents. Intent extras set the toolbar title and choose
 * between a close button and a share button. Sharing reads the title, content and URL extras, and
 * the share result comes back through onActivityResult as a toast. Back walks the page history
 * before leaving, and onDestroy destroys pop-up child views before the main WebView.
 */
package com.lormevio.accounting.jz;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dialog.ShareHelper;
import com.lormevio.accounting.tinker.app.AppConfig;
import com.lormevio.accounting.ui.ContentLoadingSmoothProgressBar;
import com.youyu.yysharelib.ShareHandler;

public class WebActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "WebActivity";
    private static final int PROGRESS_COMPLETE = 100;
    private WebView webView;
    private ContentLoadingSmoothProgressBar progressBar;

    private String url;
    private String title;
    private boolean needToken;
    private boolean firstRecharge = false;
    /**
     * The "& true" leaves AppConfig.DEBUG unchanged; the flag only gates the page-finished log.
     */
    private static final boolean DEBUG = AppConfig.DEBUG & true;
    public final static String EXTRA_TITLE = "WEBPAGE_TITLE";
    public final static String EXTRA_URL = "WEBPAGE_URL";
    public final static String EXTRA_NEED_TOKEN = "WEBPAGE_NEEDTOKEN";
    public final static String EXTRA_FIRST_RECHARGE = "WEBPAGE_ISFIRST_RECHARGE";
    public static final String MIME_APK = "application/vnd.android.package-archive";
    private boolean pending = false;

    /**
     * When true, the action bar title stays blank and the share button replaces the close button.
     */
    private boolean share = false;
    public static final String EXTRA_SHARE = "WEBPAGE_SHARE";


    public static final String EXTRA_CONTENT = "WEBPAGE_CONTENT";
    /**
     * Starts at zero, so the first share tap always passes the two-second check.
     */
    private long lastShareTime = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // Must run before setupToolbar, which reads the title and share mode it fills in.
        readIntent(getIntent());
        setupToolbar();
        webView = (WebView) findViewById(R.id.alipay_web_view);
        progressBar = (ContentLoadingSmoothProgressBar) findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAppCacheEnabled(false);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        // Needed for onCreateWindow below to be called for pages that open new windows.
        settings.setSupportMultipleWindows(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUseWideViewPort(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        webView.requestFocus();
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new WebClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == PROGRESS_COMPLETE) {
                    progressBar.hide();
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                WebActivity.this.title = title;
                setTitle(share ? "" : WebActivity.this.title);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView newWebView = new WebView(WebActivity.this);
                view.addView(newWebView);
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                // pages opened in a new window are handed to the system
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            WebActivity.this.startActivity(intent);
                        } catch (Exception e) {
                        }
                        return true;
                    }
                });
                return true;
            }

        });
        webView.loadUrl(url);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String s, String s1, String s2, String s3, long l) {
                Uri uri = Uri.parse(s);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, e.toString());
                }
            }
        });
    }


    /**
     * A null intent leaves every field at its default: share off and all strings null.
     */
    private void readIntent(Intent intent) {
        if (intent != null) {
            title = intent.getStringExtra(EXTRA_TITLE);
            url = intent.getStringExtra(EXTRA_URL);
            needToken = intent.getBooleanExtra(EXTRA_NEED_TOKEN, false);
            firstRecharge = intent.getBooleanExtra(EXTRA_FIRST_RECHARGE, false);
            share = intent.getBooleanExtra(EXTRA_SHARE, false);
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Falls back to the app name when no title extra was given. BaseActivity.setTitle routes
        // this to the action bar just set up.
        setTitle(TextUtils.isEmpty(title) ? getString(R.string.app_name) : title);
        if (share) {
            // Registers the toolbar through the delegate directly, which bypasses BaseActivity's
            // override and its toolbar skinning, and blanks the title.
            setupActionBar(toolbar);
            findViewById(R.id.close).setVisibility(View.GONE);
            findViewById(R.id.share).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.close).setVisibility(View.VISIBLE);
            findViewById(R.id.share).setVisibility(View.GONE);
        }
        // Both buttons get the listener, but only the visible one can be tapped.
        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.share).setOnClickListener(this);
    }


    private void setupActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }

    }


    class WebClient extends WebViewClient {

        /**
         * Returning true and calling loadUrl by hand keeps every other link inside this view; a
         * failure, such as no handler for the system-bound scheme, is only logged.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                // weixin:// links are opened by the system, everything else stays in this view
                if (url.startsWith("weixin://wap")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } else {
                    webView.loadUrl(url);
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            return true;
        }

        /**
         * Only logs; the progress bar is hidden by the chrome client instead.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            if (DEBUG) {
                Log.d(TAG, "page finish");
            }
        }
    }

    /**
     * Also reached from the toolbar's up arrow through BaseActivity.onOptionsItemSelected.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                finish();
                break;
            case R.id.share:
                share();
                break;
            default:
                break;
        }
    }


    /**
     * Detaches all of the window's content, including the WebView, before the activity finishes.
     */
    @Override
    public void finish() {
        ((ViewGroup) getWindow().getDecorView()).removeAllViews();
        super.finish();
    }

    private void share() {
        // ignore repeated taps within two seconds
        if (System.currentTimeMillis() - lastShareTime > 2 * 1000) {
            // Tapping at t and again at t+1500 ms ignores the second tap; a tap at t+2500 ms opens
            // the share dialog again.
            lastShareTime = System.currentTimeMillis();
            // Shares the title from the intent, not the page title received later.
            String mTitle = getIntent().getStringExtra(EXTRA_TITLE);
            String mContent = getIntent().getStringExtra(EXTRA_CONTENT);
            String mUrl = getIntent().getStringExtra(EXTRA_URL);
            ShareHelper shareHelper = new ShareHelper(this, mTitle, mContent, mUrl);
            shareHelper.show(this);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ShareHandler sees the result before super does, and the callback turns it into a toast.
        ShareHandler.onActivityResult(requestCode, resultCode, data, new ShareHandler.Callback() {

            @Override
            public void onResult(int code, int resultCodes) {
                if (resultCodes == 0) {
                    Toast.makeText(getContext(), "分享成功", Toast.LENGTH_SHORT).show();
                } else if (resultCodes == 2) {
                    Toast.makeText(getContext(), "分享出错", Toast.LENGTH_SHORT).show();
                } else if (resultCodes == 1) {
                    Toast.makeText(getContext(), "分享取消", Toast.LENGTH_SHORT).show();
                } else {
                    Log.e("share", "???????");
                }


            }
        });
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Walks the children from last to first, because removing a view shifts the indices of the
     * views after it.
     */
    @Override
    protected void onDestroy() {

        for (int i = webView.getChildCount() - 1; i >= 0; i--) {
            View child = webView.getChildAt(i);
            if (child instanceof WebView) {
                webView.removeView(child);
                ((WebView) child).destroy();
            }
        }
        webView.destroy();

        super.onDestroy();
    }
}
