/*
 * Sends StartActivity a VIEW intent whose URI is built for AddRecordActivity. It then checks that
 * the app passes through MainActivity to the record screen and leaves no pending URI in JZApp. The
 * intro's start button is tapped only when the intro is shown, so the test works whether or not
 * firstStart leads to it.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordTest.firstStart;
import static com.lormevio.accounting.jz.AddRecordTest.open;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartShortcutTest {

    @Test
    public void addRecordShortcutGoesThroughTheHomeToTheRecordScreen() throws Exception {
        firstStart();
        Intent shortcut = new Intent(Intent.ACTION_VIEW, AppUtils.buildActivityUri(AddRecordActivity.class, null));
        StartActivity start = Robolectric.buildActivity(StartActivity.class, shortcut).setup().get();
        AppHost.settle(2000);
        // The start screen may or may not show the intro. Each path gets two seconds to settle
        // before the screens are checked.
        if (start.findViewById(R.id.intro_start) != null) {
            start.findViewById(R.id.intro_start).performClick();
            AppHost.settle(2000);
        }
        assertNotNull(open(MainActivity.class));
        assertNotNull(open(AddRecordActivity.class));
        // The pending URI must be cleared once the record screen has opened, or the shortcut would
        // be handled a second time.
        assertNull(JZApp.getPendingUri());
    }
}
