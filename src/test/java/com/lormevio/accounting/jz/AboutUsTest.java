/*
 * Reaches AboutUsActivity from SetupMoreActivity and checks the intents its rows start. Two of
 * them start WebActivity with a URL and a title as extras. The call row starts ACTION_DIAL with a
 * tel: URI for the number shown, which comes from the layout until a "telephone" preference
 * exists.
 */
package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutUsTest {

    @Test
    public void aboutLinksOpenWebPagesAndCallDialsTheShownNumber() throws Exception {
        // The return value is unused; the call comes before the screens that work with the current
        // user.
        JZApp.getCurrentUser();
        SetupMoreActivity setup = Robolectric.buildActivity(SetupMoreActivity.class).setup().get();
        setup.findViewById(R.id.about_us).performClick();
        AboutUsActivity about = AddRecordTest.open(AboutUsActivity.class);
        about.findViewById(R.id.user_protocol).performClick();
        // getNextStartedActivity removes intents in order, so each read returns the one started by
        // the click just before it.
        Intent web = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://ledger.example/protocol.html", web.getStringExtra("WEBPAGE_URL"));
        assertEquals("用户协议", web.getStringExtra("WEBPAGE_TITLE"));
        about.findViewById(R.id.team_intro).performClick();
        assertEquals("http://ledger.example/about.html", shadowOf(AppHost.app()).getNextStartedActivity().getStringExtra("WEBPAGE_URL"));

        // before the server has given a number, the layout's one is shown and dialled
        assertEquals("400-123-4567", ((TextView) about.findViewById(R.id.call_us_phone)).getText().toString());
        about.findViewById(R.id.call_us).performClick();
        Intent dial = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-123-4567", dial.getDataString());

        // a number stored by the server replaces the layout's one
        AppUtils.putPreference(AppHost.app(), "telephone", "4001234567");
        AboutUsActivity again = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        again.findViewById(R.id.call_us).performClick();
        assertEquals("tel:4001234567", shadowOf(AppHost.app()).getNextStartedActivity().getDataString());
    }
}
