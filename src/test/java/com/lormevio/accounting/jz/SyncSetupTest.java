/*
 * Checks that the sync_all_net switch starts on and that switching it off stores the text "false"
 * under SP_KEY_SYNC_ALL_NET, which turns off AppUtils.isAutoSyncEnabled. A second activity must
 * read the stored value back, and switching it on there enables auto sync again.
 */
package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.SwitchCompat;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncSetupTest {

    @Test
    public void mobileNetworkSyncSwitchIsStoredAndShownAgain() throws Exception {
        JZApp.getCurrentUser();
        SyncSetupActivity setup = Robolectric.buildActivity(SyncSetupActivity.class).setup().get();
        SwitchCompat sw = (SwitchCompat) setup.findViewById(R.id.sync_all_net);
        // The switch starts on when nothing is stored yet.
        assertTrue(sw.isChecked());
        sw.performClick();
        assertFalse(sw.isChecked());
        // The value is stored as a string, so it is compared with the text "false" and not a
        // boolean.
        assertEquals("false", AppUtils.getPreference(AppHost.app(), "SP_KEY_SYNC_ALL_NET"));
        assertFalse(AppUtils.isAutoSyncEnabled(AppHost.app()));

        // A new activity rather than the same one proves that the state comes from storage.
        SyncSetupActivity again = Robolectric.buildActivity(SyncSetupActivity.class).setup().get();
        SwitchCompat sw2 = (SwitchCompat) again.findViewById(R.id.sync_all_net);
        assertFalse(sw2.isChecked());
        sw2.performClick();
        assertTrue(AppUtils.isAutoSyncEnabled(AppHost.app()));
    }
}
