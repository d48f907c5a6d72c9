/*
 * Checks the change-password screen's validation messages, each read from the latest toast. submit
 * fills the old, new and repeated password fields, resets earlier toasts so a stale message cannot
 * pass, clicks confirm and returns the toast text.
 */
package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.lormevio.accounting.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChangePwdTest {

    private static String submit(ChangePwdActivity screen, String old, String pwd, String again) {
        ((EditText) screen.findViewById(R.id.old_pwd)).setText(old);
        ((EditText) screen.findViewById(R.id.new_pwd)).setText(pwd);
        ((EditText) screen.findViewById(R.id.ensure_new_pwd)).setText(again);
        ShadowToast.reset();
        screen.findViewById(R.id.make_sure_change).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void newPasswordRulesAreCheckedBeforeTheServerIsAsked() throws Exception {
        JZApp.getCurrentUser();
        ChangePwdActivity screen = Robolectric.buildActivity(ChangePwdActivity.class).setup().get();
        // The cases, in order: an empty old password, a 4-character new password, digits only,
        // letters only, and a repeat that differs in one character.
        assertEquals("密码不能为空", submit(screen, "", "abc123", "abc123"));
        assertEquals("请输入6-15位字母、数字组合", submit(screen, "old123", "ab12", "ab12"));
        assertEquals("请输入6-15位字母、数字组合", submit(screen, "old123", "123456", "123456"));
        assertEquals("请输入6-15位字母、数字组合", submit(screen, "old123", "abcdef", "abcdef"));
        assertEquals("两次输入的密码不一致", submit(screen, "old123", "abc123", "abc124"));
        // None of the five failing submits finishes the screen.
        assertFalse(screen.isFinishing());
    }
}
