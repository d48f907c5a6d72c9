/*
 * Tests WebActivity. A page opened with AppUtils.openWebPage loads its address, shows its title
 * and a close button without a share button, and finishes on close. Links whose scheme is weixin
 * go to the system as a VIEW intent, while http links load in the same view. A page started with
 * WEBPAGE_SHARE swaps close for share, and sharing sends a chooser around an ACTION_SEND intent
 * built from the page extras.
 */
package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebTest {

    @Test
    public void webPageLoadsTheGivenAddressAndCloses() throws Exception {
        JZApp.getCurrentUser();
        AppUtils.openWebPage(AppHost.app(), "用户协议", "http://ledger.example/protocol.html");
        // openWebPage only starts the activity; AppHost.openStarted returns the activity that was
        // started.
        WebActivity web = AppHost.openStarted();
        WebView view = (WebView) web.findViewById(R.id.alipay_web_view);
        assertEquals("http://ledger.example/protocol.html", shadowOf(view).getLastLoadedUrl());
        assertEquals("用户协议", web.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, web.findViewById(R.id.close).getVisibility());
        assertEquals(View.GONE, web.findViewById(R.id.share).getVisibility());

        // links: weixin pay pages go to the system, others stay in the view
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "weixin://wap/pay?prepayid=1");
        Intent weixin = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, weixin.getAction());
        assertEquals("weixin://wap/pay?prepayid=1", weixin.getDataString());
        // An http link is loaded in the same view, so it becomes the last loaded URL instead of
        // starting an activity.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://ledger.example/next.html");
        assertEquals("http://ledger.example/next.html", shadowOf(view).getLastLoadedUrl());

        web.findViewById(R.id.close).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void sharedPageOffersTheShareButton() throws Exception {
        JZApp.getCurrentUser();
        Intent intent = new Intent(AppHost.app(), WebActivity.class);
        intent.putExtra("WEBPAGE_URL", "http://ledger.example/notice/1.html");
        intent.putExtra("WEBPAGE_TITLE", "新版本上线");
        intent.putExtra("WEBPAGE_CONTENT", "快来看看");
        // WEBPAGE_SHARE true is what shows share and hides close.
        intent.putExtra("WEBPAGE_SHARE", true);
        WebActivity web = org.robolectric.Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, web.findViewById(R.id.share).getVisibility());
        assertEquals(View.GONE, web.findViewById(R.id.close).getVisibility());
        web.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("新版本上线", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text is the content, a newline, then the page URL.
        assertEquals("快来看看\nhttp://ledger.example/notice/1.html", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
