/*
 * Tests the suggestion screen with no active network. It checks that the contact field is filled
 * from the CONTACT_SUGGEST_KEY preference. An empty suggestion is refused with a prompt. A written
 * one is refused for lack of a network while its text stays in the field.
 */
package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ServerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SuggestTest {

    @Test
    public void suggestionNeedsTextAndTheNetworkAndRemembersTheContact() throws Exception {
        JZApp.getCurrentUser();
        AppUtils.putPreference(AppHost.app(), ServerConfig.CONTACT_SUGGEST_KEY, "qq 10001");
        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network, the connectivity check sees no connection, so sending stops
        // before any request is made.
        shadowOf(cm).setActiveNetworkInfo(null);
        SuggestActivity suggest = Robolectric.buildActivity(SuggestActivity.class).setup().get();
        AppHost.settle(0);
        assertEquals("qq 10001", ((EditText) suggest.findViewById(R.id.suggest_contact)).getText().toString());
        // The content field is still empty, so the content check fires before the network check is
        // reached.
        suggest.findViewById(R.id.suggest_send).performClick();
        assertEquals("请输入您的建议", ShadowToast.getTextOfLatestToast());
        ((EditText) suggest.findViewById(R.id.suggest_content)).setText("希望增加预算提醒");
        suggest.findViewById(R.id.suggest_send).performClick();
        assertEquals(AppHost.app().getString(R.string.network_not_connected), ShadowToast.getTextOfLatestToast());
        // The refused text stays in the field, so the user can send it once a network is back.
        assertEquals("希望增加预算提醒", ((EditText) suggest.findViewById(R.id.suggest_content)).getText().toString());
    }
}
