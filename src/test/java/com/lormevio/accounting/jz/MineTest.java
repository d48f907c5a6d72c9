/*
 * Checks the fourth tab of the main screen, the user's own page. It taps each menu row and the
 * profile header and asserts which screen or intent each one starts. mineTab builds MainActivity
 * and switches the pager to that tab. item finds a menu row by its shown title. The second test
 * changes the current user through event-bus posts and checks that the header text follows.
 */
package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MineTest {

    /**
     * The pager is moved to index 3 with smooth scroll off, and the looper is settled both before
     * and after. The tab's fragment view and its mine_menu then exist before they are looked up.
     */
    private static View mineTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.settle(500);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3, false);
        AppHost.settle(500);
        View menu = main.findViewById(R.id.mine_menu);
        assertNotNull(menu);
        // The parent of mine_menu is used as the tab's root view, so the header and name views can
        // be found from it as well.
        return (View) menu.getParent();
    }

    /**
     * The menu is laid out at 480x3000 so that every row becomes a child view. Each child's
     * mine_menu_name text is compared with the title. A title with no match fails the test with an
     * AssertionError naming it, rather than returning null.
     */
    private static View item(RecyclerView menu, String title) {
        menu.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 480, 3000);
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView name = (TextView) menu.getChildAt(i).findViewById(R.id.mine_menu_name);
            if (title.equals(name.getText().toString())) {
                return menu.getChildAt(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    @Test
    public void mineMenuItemsOpenTheirScreens() throws Exception {
        JZApp.getCurrentUser();
        View tab = mineTab();
        RecyclerView menu = (RecyclerView) tab.findViewById(R.id.mine_menu);
        // A LinkedHashMap keeps the insertion order, so the rows are clicked top to bottom in a
        // fixed order, and the first failure is always the same row.
        Map<String, Class<?>> screens = new LinkedHashMap<>();
        screens.put("提醒", RemindActivity.class);
        screens.put("主题皮肤", SkinListActivity.class);
        screens.put("周期记账", AutoAccountActivity.class);
        screens.put("数据导出", DataExportActivity.class);
        screens.put("建议与咨询", SuggestActivity.class);
        screens.put("设置", SetupMoreActivity.class);
        // Any activity already queued, such as ones started while MainActivity was set up, is
        // dropped so that each getNextStartedActivity returns the intent from the click just made.
        shadowOf(AppHost.app()).clearNextStartedActivities();
        for (Map.Entry<String, Class<?>> screen : screens.entrySet()) {
            item(menu, screen.getKey()).performClick();
            Intent started = shadowOf(AppHost.app()).getNextStartedActivity();
            // The menu title is used as the assertion message, so a failure names the row that
            // opened nothing or the wrong screen.
            assertNotNull(screen.getKey(), started);
            assertEquals(screen.getKey(), screen.getValue().getName(), started.getComponent().getClassName());
        }
        item(menu, "给个好评").performClick();
        Intent market = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The rating row opens an ACTION_VIEW intent on a market details URI built from this app's
        // own package name.
        assertEquals("market://details?id=" + AppHost.app().getPackageName(), market.getDataString());

        // the header of a user who is not logged in: "登录/注册", opens the login tab
        assertEquals("登录/注册", ((TextView) tab.findViewById(R.id.mine_name)).getText().toString());
        // For a user without a login, tapping the header starts LoginActivity with its type extra
        // set to the login value.
        tab.findViewById(R.id.mine_header).performClick();
        Intent login = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(LoginActivity.PARAM_TYPE_LOGIN, login.getStringExtra(LoginActivity.PARAM_TYPE));
    }

    @Test
    public void headerOfALoggedInUserShowsTheNameAndOpensTheUserCentre() throws Exception {
        com.lormevio.accounting.db.User user = JZApp.getCurrentUser();
        View tab = mineTab();
        // a logged-in user (the login itself is the server helper's): a user with a mobile number
        java.lang.reflect.Field mobile = com.lormevio.accounting.db.User.class.getDeclaredField("mobileNo");
        // The mobile number is written through reflection straight into the private mobileNo
        // field, because the test sets no mobile number any other way.
        mobile.setAccessible(true);
        mobile.set(user, "13800138000");
        JZApp.getEBus().post(new com.lormevio.accounting.event.UserChangedEvent(user));
        // Settling the looper lets the event-bus subscriber of the tab run before the name view is
        // read.
        AppHost.settle(0);
        assertEquals("13800138000", ((TextView) tab.findViewById(R.id.mine_name)).getText().toString());
        // Once a real name is set and CurrentUserChangedEvent is posted, the header shows the real
        // name instead of the mobile number.
        user.setRealName("老王");
        JZApp.getEBus().post(new com.lormevio.accounting.event.CurrentUserChangedEvent(user));
        AppHost.settle(0);
        assertEquals("老王", ((TextView) tab.findViewById(R.id.mine_name)).getText().toString());
        // Clearing the queue again means the assertion below sees only the activity started by the
        // header click.
        shadowOf(AppHost.app()).clearNextStartedActivities();
        tab.findViewById(R.id.mine_header).performClick();
        assertEquals(UserCenterActivity.class.getName(),
                shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
    }
}
