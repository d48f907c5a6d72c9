/*
 * Checks member management reached from the add-record screen: adding, renaming and removing
 * members, and the rules for names. The record screen is opened from home, and its member dialog
 * is opened and left showing beneath the manage screen. Results are read from the database and
 * from the rows of the member list. waitFor polls because saves and list refreshes finish after
 * the click. Removal keeps the member in the database with state 0, so the database lookup still
 * finds it.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.GestureTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MemberTest {

    private static Member stored(User user, String name) throws Exception {
        // Matches both user id and name; and(2) joins the two eq clauses.
        List<Member> found = DBHelper.getInstance(AppHost.app()).getMemberDao().queryBuilder()
                .where().eq("cuserid", user.getUserId()).eq("cname", name).and(2).query();
        // Returns the first hit, or null when the query finds none.
        return found.isEmpty() ? null : found.get(0);
    }

    private static View row(RecyclerView list, String name) {
        // The list is laid out 4000 px tall so its rows are bound as children. Only children are
        // searched, so a row beyond that height would not be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = (TextView) list.getChildAt(i).findViewById(R.id.member_name);
            if (name.equals(label.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static View withText(View view, String text) {
        // Depth-first, returning the first TextView whose text equals the given one; a CheckBox is
        // a TextView, which the member dialog checks use.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** 记一笔 on the home screen. */
    private static AddRecordActivity openRecord() throws Exception {
        AddRecordTest.firstStart();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.settle(500);
        main.findViewById(R.id.take_account).performClick();
        return AddRecordTest.open(AddRecordActivity.class);
    }

    /** 成员 → 成员管理 on the record screen, whose member dialog stays open beneath. */
    private static MemberManageActivity openManage(AddRecordActivity record) throws Exception {
        record.findViewById(R.id.account_member).performClick();
        // The member dialog opened by the first click is the latest one, and its manage entry is
        // found by its text.
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "成员管理").performClick();
        return AddRecordTest.open(MemberManageActivity.class);
    }

    private static void save(AddMemberActivity add, String name) throws Exception {
        // Reset so the wait below sees only a toast from this save.
        ShadowToast.reset();
        ((EditText) add.findViewById(R.id.member_name)).setText(name);
        add.findViewById(R.id.save_member).performClick();
        // Stops on either outcome: the screen finishing on success, or a toast on refusal.
        waitFor(() -> add.isFinishing() || ShadowToast.getLatestToast() != null);
    }

    @Test
    public void memberAddedWhileRecordingJoinsTheRecordAndIsRenamedAndDeletedFromTheList() throws Exception {
        AddRecordActivity record = openRecord();
        MemberManageActivity manage = openManage(record);
        User user = JZApp.getCurrentUser();
        RecyclerView list = (RecyclerView) manage.findViewById(R.id.member_list);
        waitFor(() -> list.getAdapter().getItemCount() > 1);
        // The add-new row hides the default mark.
        assertEquals(View.GONE, row(list, "添加新成员").findViewById(R.id.member_default).getVisibility());

        row(list, "添加新成员").performClick();
        AddMemberActivity add = AppHost.openStarted();
        save(add, "小张");
        assertTrue(add.isFinishing());
        Member member = stored(user, "小张");
        assertNotNull(member);
        // A freshly added member is stored with state 1.
        assertEquals(1, member.getState());
        waitFor(() -> row(list, "小张") != null);

        // back on the record: its member dialog has 小张 checked beside 我, and confirming shows both
        Dialog members = ShadowDialog.getLatestDialog();
        waitFor(() -> withText(members.getWindow().getDecorView(), "小张") != null);
        assertTrue(((CheckBox) withText(members.getWindow().getDecorView(), "小张")).isChecked());
        withText(members.getWindow().getDecorView(), "确定").performClick();
        // Confirming writes the number of checked members into the record's member label.
        assertEquals("2人", AddRecordTest.text(record, R.id.account_member));

        row(list, "小张").performClick();
        AddMemberActivity rename = AppHost.openStarted();
        assertEquals("小张", ((EditText) rename.findViewById(R.id.member_name)).getText().toString());
        save(rename, "小红");
        assertTrue(rename.isFinishing());
        assertNull(stored(user, "小张"));
        // Renaming keeps the member id and changes only the stored name.
        assertEquals(member.getMemberId(), stored(user, "小红").getMemberId());
        waitFor(() -> row(list, "小红") != null);

        // Edit mode changes the button text and shows the remove buttons.
        manage.findViewById(R.id.member_edit).performClick();
        assertEquals("完成", ((TextView) manage.findViewById(R.id.member_edit)).getText().toString());
        View remove = row(list, "小红").findViewById(R.id.member_remove);
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        // Removal sets the stored state to 0 and drops the row from the list.
        waitFor(() -> stored(user, "小红").getState() == 0 && row(list, "小红") == null);
        assertEquals(0, stored(user, "小红").getState());
        assertNull(row(list, "小红"));
    }

    @Test
    public void memberNameRules() throws Exception {
        MemberManageActivity manage = openManage(openRecord());
        User user = JZApp.getCurrentUser();
        RecyclerView list = (RecyclerView) manage.findViewById(R.id.member_list);
        waitFor(() -> list.getAdapter().getItemCount() > 1);
        row(list, "添加新成员").performClick();
        AddMemberActivity add = AppHost.openStarted();
        // A name made only of spaces counts as empty.
        save(add, "  ");
        assertEquals("请输入成员名称", ShadowToast.getTextOfLatestToast());
        save(add, "阿姨");
        assertTrue(add.isFinishing());

        // the same name again is refused
        row(list, "添加新成员").performClick();
        AddMemberActivity twice = AppHost.openStarted();
        save(twice, "阿姨");
        // A second member with an existing name is refused, and the screen stays open.
        assertEquals("不能添加同名成员", ShadowToast.getTextOfLatestToast());
        assertTrue(!twice.isFinishing());

        // the default member has no remove button in edit mode
        waitFor(() -> list.getAdapter().getItemCount() > 2);
        manage.findViewById(R.id.member_edit).performClick();
        // The default member's id is the user id followed by "-0".
        Member own = DBHelper.getInstance(AppHost.app()).getMemberDao().queryForId(user.getUserId() + "-0");
        View ownRow = row(list, own.getName());
        assertEquals(View.VISIBLE, ownRow.findViewById(R.id.member_default).getVisibility());
        assertEquals(View.GONE, ownRow.findViewById(R.id.member_remove).getVisibility());
        assertEquals(View.VISIBLE, row(list, "阿姨").findViewById(R.id.member_remove).getVisibility());
        // back leaves edit mode first
        manage.onBackPressed();
        assertEquals("编辑", ((TextView) manage.findViewById(R.id.member_edit)).getText().toString());
        assertTrue(!manage.isFinishing());
    }
}
