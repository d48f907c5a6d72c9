/*
 * Checks the settings screen. Each plain item opens its own activity, the quick-record item
 * installs a launcher shortcut after a dialog, and the data items refuse to run without a login or
 * without a network. opened clicks a view by id and returns the class name of the activity that
 * the click started.
 */
package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetupMoreTest {

    /**
     * A null intent fails at once with assertNotNull, so a click that starts nothing is reported
     * here rather than as a NullPointerException.
     */
    private static String opened(Activity from, int id) {
        from.findViewById(id).performClick();
        Intent intent = shadowOf(AppHost.app()).getNextStartedActivity();
        assertNotNull(intent);
        return intent.getComponent().getClassName();
    }

    @Test
    public void settingsItemsOpenTheirScreens() throws Exception {
        JZApp.getCurrentUser();
        SetupMoreActivity setup = Robolectric.buildActivity(SetupMoreActivity.class).setup().get();
        assertEquals(GestureActivity.class.getName(), opened(setup, R.id.gesture_pwd));
        assertEquals(SyncSetupActivity.class.getName(), opened(setup, R.id.sync_setup));
        assertEquals(AboutUsActivity.class.getName(), opened(setup, R.id.about_us));

        // quick-record shortcut: confirmed in a dialog, then asked of the launcher
        setup.findViewById(R.id.fast_account).performClick();
        // The latest shown dialog is taken as the shortcut confirmation, and its positive button
        // is pressed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(0);
        List<Intent> broadcasts = shadowOf(AppHost.app()).getBroadcastIntents();
        // The last broadcast is the shortcut request, because it was sent after the confirmation.
        Intent shortcut = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("记一笔", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // The shortcut must launch StartActivity with data set on its intent.
        Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(StartActivity.class.getName(), target.getComponent().getClassName());
        assertNotNull(target.getData());
    }

    @Test
    public void dataItemsNeedALoginAndTheNetwork() throws Exception {
        JZApp.getCurrentUser();
        SetupMoreActivity setup = Robolectric.buildActivity(SetupMoreActivity.class).setup().get();
        // A network is still present at this point, so the not-logged-in toast comes from the
        // login check.
        setup.findViewById(R.id.data_re_pull).performClick();
        assertEquals("登录后才可同步数据哦", ShadowToast.getTextOfLatestToast());
        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // Even though no user is logged in, clearing data reports the missing network, so for this
        // item the network check comes first.
        setup.findViewById(R.id.data_clean).performClick();
        assertEquals("请检查网络连接", ShadowToast.getTextOfLatestToast());
    }
}
