/*
 * Runs the app's screens against a local server object, taken from TestJZApplication.standIn(),
 * whose files sit in standInDir. Tests check both the app's state and what the server wrote there,
 * such as uploaded logs, mail, icons and images. registerAndLogin reads the SMS code from the
 * server. Each test that registers uses its own phone number, since the server is shared by the
 * whole class. The Config line makes Robolectric instrument the classes of the server package as
 * well.
 */
package com.lormevio.accounting.server;

import static com.lormevio.accounting.jz.AddRecordTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.TestJZApplication;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.AddRecordTest;
import com.lormevio.accounting.jz.DataExportActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoginActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.MessageListActivity;
import com.lormevio.accounting.jz.NotifyUpdateApkActivity;
import com.lormevio.accounting.jz.SetupMoreActivity;
import com.lormevio.accounting.jz.SkinDetailActivity;
import com.lormevio.accounting.jz.SkinListActivity;
import com.lormevio.accounting.jz.UserCenterActivity;
import com.lormevio.accounting.sync.SignatureService;
import com.lormevio.accounting.util.AppUtils;
import com.skin.loader.SkinManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Subscription;

/**
 * Jobs of jobs.md sections 2 and 3 against the stand-in server ({@link TestJZApplication#standIn()}).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lormevio.accounting.server")
public class ServerJobsTest {

    /**
     * The same password is used for every registration.
     */
    private static final String PASSWORD = "abc123";
    /**
     * Both fields are set once in findServer and are shared by all tests.
     */
    private static StandInServer server;
    private static File serverDir;

    @BeforeClass
    public static void findServer() throws Exception {
        server = TestJZApplication.standIn();
        serverDir = TestJZApplication.standInDir();
    }

    /** The home screen's update check finds version 2.0 on the server and offers it. */
    @Test
    public void updateCheckOffersTheNewerVersion() throws Exception {
        File content = new File(serverDir, "content.json");
        byte[] current = Files.readAllBytes(content.toPath());
        // The text replaced must match the server file exactly, spacing included. If it does not,
        // nothing changes and the update prompt is never found.
        Files.write(content.toPath(), new String(current, StandardCharsets.UTF_8).replace("\"appversion\": \"1.0\"", "\"appversion\": \"2.0\"")
                .replace("当前已是最新版本", "修复问题").getBytes(StandardCharsets.UTF_8));
        try {
            offersTheNewerVersion();
        } finally {
            // The original content is written back in finally, so later tests see the old version
            // even if this one fails.
            Files.write(content.toPath(), current);
        }
        // the same start answer carries the service number that 关于我们 shows
        assertEquals("400-765-4321", AppUtils.getPreference(AppHost.app(), "telephone"));
    }

    private static void offersTheNewerVersion() throws Exception {
        JZApp.getCurrentUser();
        Robolectric.buildActivity(MainActivity.class).setup();
        // A one-element array lets the polling lambda record the intent, since a local variable it
        // captures must be effectively final.
        final Intent[] prompt = new Intent[1];
        waitFor("update prompt", () -> {
            Intent next;
            // Each poll drains every started intent and keeps only the one for
            // NotifyUpdateApkActivity; any other intent is dropped.
            while ((next = shadowOf(AppHost.app()).getNextStartedActivity()) != null) {
                if (NotifyUpdateApkActivity.class.getName().equals(next.getComponent().getClassName())) {
                    prompt[0] = next;
                }
            }
            return prompt[0] != null;
        });
        NotifyUpdateApkActivity activity = Robolectric.buildActivity(NotifyUpdateApkActivity.class, prompt[0]).setup().get();
        String message = ((TextView) activity.findViewById(R.id.message_txt)).getText().toString();
        // The message itself is the failure text, so a mismatch shows what was shown.
        assertTrue(message, message.contains("版本：2.0") && message.contains("修复问题"));
    }

    /** Forgotten password: code by SMS (the server's log), new password, then the login takes it. */
    @Test
    public void forgottenPasswordIsResetBySmsCode() throws Exception {
        String phone = "13900000001";
        registerAndLogin(phone);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                LoginActivity.createIntent(AppHost.app(), null, false, LoginActivity.PARAM_TYPE_LOGIN)).setup().get();
        // the login tab's fill-in runs 50 ms after it opens (maybe before the window is attached, then it fills nothing)
        Thread.sleep(100); // let it run before the tab changes, as a person's tap would
        AppHost.settle(0);
        login.findViewById(R.id.forget_login_pwd).performClick();
        AppHost.settle(0);
        typeInto(login, R.id.login_phone, phone);
        login.findViewById(R.id.get_yzm).performClick();
        waitFor("SMS code", () -> server.sentCode(phone) != null);
        typeInto(login, R.id.login_yzm, server.sentCode(phone));
        EditText password = (EditText) login.findViewById(R.id.login_pwd);
        for (char c : "newpw99x".toCharArray()) { // key by key: the field masks what is typed
            password.append(String.valueOf(c));
        }
        // a key typed too many and taken back with backspace is not part of the new password
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        login.findViewById(R.id.ok).performClick();
        waitFor("reset", () -> "密码重置成功".equals(ShadowToast.getTextOfLatestToast()));
        // After the reset the login tab must come back with the phone number carried over.
        waitFor("back on the login tab", () -> login.findViewById(R.id.login_ok) != null
                && phone.equals(((EditText) login.findViewById(R.id.login_phone)).getText().toString()));
        typeInto(login, R.id.login_pwd, "newpw99");
        login.findViewById(R.id.login_ok).performClick();
        waitFor("login with the new password", login::isFinishing);
    }

    /** 上传日志 on the settings screen, confirmed, sends the zipped database to the server. */
    @Test
    public void databaseIsUploadedAsALogFromTheSettings() throws Exception {
        String userId = JZApp.getCurrentUser().getUserId();
        SetupMoreActivity setup = Robolectric.buildActivity(SetupMoreActivity.class).setup().get();
        setup.findViewById(R.id.log_upload).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("uploaded", () -> "上传成功！".equals(ShadowToast.getTextOfLatestToast()));
        String[] logs = new File(serverDir, "files/log").list();
        // list() returns null if the log folder was never created. The upload counts if any file
        // name begins with the user id and an underscore.
        assertTrue(logs != null && Arrays.stream(logs).anyMatch(name -> name.startsWith(userId + "_")));
    }

    /** The skin store lists the server's two skins after the default one. */
    @Test
    public void skinStoreListsTheServersSkins() throws Exception {
        JZApp.getCurrentUser();
        SkinListActivity store = Robolectric.buildActivity(SkinListActivity.class).setup().get();
        RecyclerView list = (RecyclerView) store.findViewById(R.id.skin_lists);
        // Three items are the default skin followed by the server's two.
        waitFor("skins", () -> list.getAdapter().getItemCount() == 3);
        // The fetched list is also written to the cache file that the skin screens read.
        assertTrue(new File(AppHost.app().getCacheDir(), SkinListActivity.CACHE_FILE_NAME).isFile());
    }

    /** A skin of the store, opened and downloaded on its detail screen, is put in use. */
    @Test
    public void skinDownloadedOnItsDetailScreenIsApplied() throws Exception {
        JZApp.getCurrentUser();
        SkinListActivity store = Robolectric.buildActivity(SkinListActivity.class).setup().get();
        RecyclerView list = (RecyclerView) store.findViewById(R.id.skin_lists);
        waitFor("skins", () -> list.getAdapter().getItemCount() == 3);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        // Row 1 is the first skin from the server, since row 0 is the default.
        list.getChildAt(1).performClick();
        SkinDetailActivity detail = (SkinDetailActivity) AppHost.openStarted();
        assertEquals("清新绿", ((TextView) detail.findViewById(R.id.skin_name)).getText().toString());
        detail.findViewById(R.id.skin_download).performClick();
        waitFor("skin applied", () -> SkinManager.getInstance().isExternalSkin());
        // The package name comes from the skin file that the server delivered.
        assertEquals("com.lormevio.skin.blue", SkinManager.getInstance().getCurrentSkinPackage());
        // The default skin is restored, so the other tests start without the downloaded skin.
        SkinManager.getInstance().restoreDefaultSkin();
    }

    /** The home screen fetches the announcements (newest aid kept); the message list shows the server's. */
    @Test
    public void announcementsComeFromTheServer() throws Exception {
        JZApp.getCurrentUser();
        Robolectric.buildActivity(MainActivity.class).setup();
        // "0" is the fallback when nothing is stored. The test waits until the stored newest aid
        // becomes "2".
        waitFor("announcements fetched", () -> "2".equals(AppUtils.getPreference(AppHost.app(), "SP_LATEST_MESSAGE_AID", "0")));
        assertTrue(new File(AppHost.app().getCacheDir(), "messageCache/message_list.json").isFile());
        MessageListActivity messages = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        RecyclerView list = (RecyclerView) messages.findViewById(R.id.message_list);
        // The message list must show both announcements from the server.
        waitFor("message list", () -> list.getAdapter().getItemCount() == 2);
    }

    /** The daily sign-in of a registered user: the server counts the day, the user's tree days follow. */
    @Test
    public void dailySignInCountsTheDay() throws Exception {
        registerAndLogin("13900000002");
        SignatureService.startSignature(AppHost.app());
        // The first sign-in of a new user must bring the tree days to exactly 1.
        waitFor("signed in", () -> JZApp.getCurrentUser().getUserExtra().getTreeDays() == 1);
    }

    /** A synced record, exported by e-mail for its date range: the server's mail holds it. */
    @Test
    public void exportIsSentByMail() throws Exception {
        User user = registerAndLogin("13900000003");
        // The record is added and synced first, so the server has data inside the export's date
        // range.
        SyncServerTest.addRecord("12.5");
        SyncServerTest.sync(user);
        DataExportActivity export = Robolectric.buildActivity(DataExportActivity.class).setup().get();
        // The range text fills in after loading, and the export is sent only once it is present.
        waitFor("range", () -> ((TextView) export.findViewById(R.id.account_start_desc)).getText().toString().contains("开启了记账之旅"));
        typeInto(export, R.id.email_address, "me@example.com");
        export.findViewById(R.id.commit).performClick();
        waitFor("sent", export::isFinishing);
        String mail = new String(Files.readAllBytes(new File(serverDir, "files/mail/me@example.com.csv").toPath()), StandardCharsets.UTF_8);
        // The amount must appear as a CSV field, preceded by a comma.
        assertTrue(mail, mail.contains(",12.5"));
    }

    /** The cropped picture (the system crop screen's answer) goes up as the avatar; the user takes its path. */
    @Test
    public void avatarIsUploaded() throws Exception {
        User user = registerAndLogin("13900000004");
        UserCenterActivity center = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        // The activity reads the cropped picture from this file name in external storage, so it is
        // written before the result is delivered.
        File cropped = new File(Environment.getExternalStorageDirectory(), "tmp_croped.jpg");
        cropped.getParentFile().mkdirs();
        // The file holds only these four bytes, which is enough for the upload.
        Files.write(cropped.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});
        // The result goes straight to onActivityResult with request code 18 and an empty intent;
        // no crop screen is started.
        center.onActivityResult(18, Activity.RESULT_OK, new Intent());
        // The icon path that the user takes is built from the user id.
        waitFor("avatar", () -> ("/icon/" + user.getUserId() + ".jpg").equals(JZApp.getCurrentUser().getIcon()));
        assertTrue(new File(serverDir, "files/icon/" + user.getUserId() + ".jpg").isFile());
    }

    /** The photo of a record goes up with the user's sync (ImageSyncService). */
    @Test
    public void recordPhotoIsUploadedWithTheSync() throws Exception {
        User user = registerAndLogin("13900000005");
        AddRecordActivity add = Robolectric.buildActivity(AddRecordActivity.class).setup().get();
        AddRecordTest.pickFirstCategory(add);
        // Storage permissions are granted before the camera button, so the click leads to the
        // picture-source dialog.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        add.findViewById(R.id.account_camera).performClick();
        AppHost.settle(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.from_album).performClick();
        // The pick request is captured so the test can answer it with a chosen file.
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        File photo = new File(AppHost.app().getCacheDir(), "album.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A small real JPEG is written so the chosen file can be read as a picture.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The private field currentCharge is read by reflection, because the only sign that the
        // photo was copied is the image URL set on it.
        Field charge = AddRecordActivity.class.getDeclaredField("currentCharge");
        charge.setAccessible(true);
        waitFor("photo copied", () -> ((UserCharge) charge.get(add)).getImgUrl() != null);
        AddRecordTest.type(add, "9K");
        waitFor("record saved", add::isFinishing);
        String image = AddRecordTest.savedCharge(add).getImgUrl();
        assertTrue(image != null);
        SyncServerTest.sync(user);
        // The uploaded file keeps the saved image's file name under the server's image/sync
        // folder.
        waitFor("image uploaded", () -> new File(serverDir, "files/image/sync/" + new File(image).getName()).isFile());
    }

    // ------------------------------------------------------------------ helpers

    /** The register tab of LoginActivity: code by SMS (the server's log), code, password. */
    private static User registerAndLogin(String phone) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                LoginActivity.createIntent(AppHost.app(), null, false, LoginActivity.PARAM_TYPE_REGISTER)).setup().get();
        typeInto(login, R.id.login_phone, phone);
        login.findViewById(R.id.get_yzm).performClick();
        waitFor("SMS code", () -> server.sentCode(phone) != null);
        typeInto(login, R.id.login_yzm, server.sentCode(phone));
        typeInto(login, R.id.login_pwd, PASSWORD);
        login.findViewById(R.id.ok).performClick();
        // Both conditions are needed: the screen must close and the current user must be
        // registered.
        waitFor("registered and logged in", () -> login.isFinishing() && JZApp.getCurrentUser().isUserRegistered());
        return JZApp.getCurrentUser();
    }

    /**
     * setText puts the whole text in at once, unlike the key-by-key typing used for the new
     * password.
     */
    private static void typeInto(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

}
