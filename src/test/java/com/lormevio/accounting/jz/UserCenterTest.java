/*
 * Tests the user centre for a user who is not registered. It covers the starting name and
 * signature texts, editing both through the same dialog, and refusal of empty input. It also
 * checks the rank label that follows the stored tree days. Saves happen after the dialog closes,
 * so they are polled. Checks read the user row again from the database through the stored helper.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.GestureTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {

    /**
     * Name and signature open the same kind of dialog with the same edit_signature and
     * make_sure_signature views. The helper takes the latest dialog, so it serves both fields.
     */
    private static void edit(UserCenterActivity centre, int field, String text) {
        centre.findViewById(field).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_signature)).setText(text);
        dialog.findViewById(R.id.make_sure_signature).performClick();
    }

    /**
     * The row is read fresh through the DAO, so the result shows what was saved and not the
     * in-memory User.
     */
    private static User stored(User user) throws Exception {
        return DBHelper.getInstance(AppHost.app()).getUserDao().queryForId(user.getUserId());
    }

    @Test
    public void nameAndSignatureAreEditedAndSaved() throws Exception {
        User user = JZApp.getCurrentUser();
        UserCenterActivity centre = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        TextView name = (TextView) centre.findViewById(R.id.real_name);
        TextView signature = (TextView) centre.findViewById(R.id.self_signature);
        // These are the texts shown when the user has no name and no signature.
        assertEquals("起个名吧", name.getText().toString());
        assertEquals("啥也不留", signature.getText().toString());
        // not registered: no logout, no password change
        assertEquals(View.GONE, centre.findViewById(R.id.log_out).getVisibility());
        assertEquals(View.GONE, centre.findViewById(R.id.change_pwd).getVisibility());

        edit(centre, R.id.real_name, "老王");
        // The name is saved after the dialog is confirmed, so the test polls the database before
        // asserting.
        waitFor(() -> "老王".equals(stored(user).getRealName()));
        assertEquals("老王", stored(user).getRealName());
        // The name is also copied into the "realName" preference, besides the database row and the
        // label.
        assertEquals("老王", AppUtils.getPreference(AppHost.app(), "realName"));
        assertEquals("老王", name.getText().toString());

        edit(centre, R.id.self_signature, "天天记账");
        waitFor(() -> "天天记账".equals(stored(user).getUserSignature()));
        assertEquals("天天记账", stored(user).getUserSignature());
        assertEquals("天天记账", signature.getText().toString());
    }

    @Test
    public void emptyNameAndSignatureAreRefused() throws Exception {
        User user = JZApp.getCurrentUser();
        UserCenterActivity centre = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        // An empty name is refused with a prompt, and the signature path is then checked in the
        // same way.
        edit(centre, R.id.real_name, "");
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
        edit(centre, R.id.self_signature, "");
        assertEquals("请输入有效的签名", ShadowToast.getTextOfLatestToast());
        // The wait gives any save time to happen before the check that the stored name is still
        // null.
        AppHost.settle(200);
        assertEquals(null, stored(user).getRealName());
    }

    @Test
    public void treeRankFollowsTheLoginDays() throws Exception {
        User user = JZApp.getCurrentUser();
        // Each day count sits next to a rank boundary and is paired with its expected rank, for
        // example 7 still 种子 and 8 树苗, or 450 金树 and 451 钻石树.
        int[] days = {0, 7, 8, 30, 31, 100, 180, 300, 450, 451, 599, 600};
        String[] ranks = {"种子", "种子", "树苗", "树苗", "小树", "壮树", "大树", "银树", "金树", "钻石树", "钻石树", "皇冠树"};
        for (int i = 0; i < days.length; i++) {
            // The tree days are set on the current user's extra before each new activity, which
            // reads them when it is built.
            user.getUserExtra().setTreeDays(days[i]);
            UserCenterActivity centre = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
            // The day count in the message shows which pair failed.
            assertEquals(days[i] + " days", ranks[i], ((TextView) centre.findViewById(R.id.tree_rank)).getText().toString());
        }
    }
}
