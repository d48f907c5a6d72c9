/*
 * Builds NotifyUpdateApkActivity from the intents that its two factories createDownloadIntent and
 * createInstallIntent make, and from a bare intent. For each, it checks the message text and
 * button labels, what the buttons start, and whether the screen closes. The last argument of
 * createDownloadIntent marks a forced update, which changes both the message and the secondary
 * button.
 */
package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotifyUpdateTest {

    @Test
    public void updatePromptStartsTheDownloadOrIsPutOff() throws Exception {
        JZApp.getCurrentUser();
        NotifyUpdateApkActivity prompt = Robolectric.buildActivity(NotifyUpdateApkActivity.class,
                NotifyUpdateApkActivity.createDownloadIntent(AppHost.app(), "9.9.9", "修复;优化", "http://ledger.example/app.apk", false))
                .setup().get();
        String message = ((TextView) prompt.findViewById(R.id.message_txt)).getText().toString();
        // The release notes "修复;优化" must be shown with the ';' turned into a line break, after a
        // blank line that follows the version line.
        assertTrue(message.startsWith("检测到新版本,是否下载"));
        assertTrue(message.contains("版本：9.9.9"));
        assertTrue(message.contains("版本：9.9.9\n\n更新说明："));
        assertTrue(message.contains("修复\n优化"));
        assertEquals("下次再说", ((TextView) prompt.findViewById(R.id.install_next_time)).getText().toString());
        // "Install now" on a download prompt starts DownloadService, shows a background-download
        // toast, and finishes the prompt.
        prompt.findViewById(R.id.install_now).performClick();
        Intent download = shadowOf(AppHost.app()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals("后台下载中，请稍后点击安装....", ShadowToast.getTextOfLatestToast());
        assertTrue(prompt.isFinishing());

        // Notes of null are accepted, and "next time" simply finishes the prompt.
        NotifyUpdateApkActivity later = Robolectric.buildActivity(NotifyUpdateApkActivity.class,
                NotifyUpdateApkActivity.createDownloadIntent(AppHost.app(), "9.9.9", null, "http://ledger.example/app.apk", false))
                .setup().get();
        later.findViewById(R.id.install_next_time).performClick();
        assertTrue(later.isFinishing());
    }

    @Test
    public void forcedAndInstallPromptsAndAnUnknownType() throws Exception {
        JZApp.getCurrentUser();
        NotifyUpdateApkActivity forced = Robolectric.buildActivity(NotifyUpdateApkActivity.class,
                NotifyUpdateApkActivity.createDownloadIntent(AppHost.app(), "9.9.9", null, "http://ledger.example/app.apk", true))
                .setup().get();
        // With the forced flag true the message starts with the required-update text, and the
        // secondary button becomes "exit app" instead of "next time".
        assertTrue(((TextView) forced.findViewById(R.id.message_txt)).getText().toString().startsWith("必要更新版本"));
        assertEquals("退出应用", ((TextView) forced.findViewById(R.id.install_next_time)).getText().toString());

        // createInstallIntent takes a local apk path instead of a URL. The prompt asks whether to
        // install and stays open.
        NotifyUpdateApkActivity install = Robolectric.buildActivity(NotifyUpdateApkActivity.class,
                NotifyUpdateApkActivity.createInstallIntent(AppHost.app(), "9.9.9", "a;b", "/sdcard/app.apk"))
                .setup().get();
        assertTrue(((TextView) install.findViewById(R.id.message_txt)).getText().toString().startsWith("已下载好新版本安装包，是否安装"));
        assertFalse(install.isFinishing());

        // An intent with no prompt type from either factory makes the activity finish at once.
        NotifyUpdateApkActivity unknown = Robolectric.buildActivity(NotifyUpdateApkActivity.class,
                new Intent(AppHost.app(), NotifyUpdateApkActivity.class)).setup().get();
        assertTrue(unknown.isFinishing());
    }
}
