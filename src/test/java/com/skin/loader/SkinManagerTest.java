package com.skin.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.JZApp;
import com.skin.loader.callback.SkinApplyCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * skin_blue.apk: a skin package built with aapt from a manifest (package com.lormevio.skin.blue) and one
 * colour, skin_color_text_primary = #ff1e88e5.
 */
@RunWith(RobolectricTestRunner.class)
public class SkinManagerTest {

    static File skinFile(String name) throws Exception {
        File skins = AppHost.app().getExternalFilesDir("skins");
        skins.mkdirs();
        File file = new File(skins, name);
        try (InputStream in = SkinManagerTest.class.getResourceAsStream("skin_blue.apk")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    static List<String> load(String path) throws Exception {
        final List<String> calls = new ArrayList<>();
        SkinManager.getInstance().loadSkin(path, new SkinApplyCallback() {
            @Override
            public void onStart() {
                calls.add("start");
            }

            @Override
            public void onSuccess() {
                calls.add("success");
            }

            @Override
            public void onError(Exception e) {
                calls.add("error");
            }
        });
        for (int i = 0; i < 250 && calls.size() < 2; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return calls;
    }

    @Test
    public void skinColourChangesWithTheSkinAndReturnsWithTheDefault() throws Exception {
        JZApp.getCurrentUser();
        SkinManager manager = SkinManager.getInstance();
        int appColour = AppHost.app().getResources().getColor(R.color.skin_color_text_primary);
        assertEquals(appColour, manager.getResources().getColor("skin_color_text_primary"));

        File skin = skinFile("blue.skin");
        List<String> calls = load(skin.getAbsolutePath());
        assertEquals("[start, success]", calls.toString());
        assertTrue(manager.isExternalSkin());
        assertEquals(skin.getAbsolutePath(), manager.getSkinPath());
        assertEquals("com.lormevio.skin.blue", manager.getCurrentSkinPackage());
        assertEquals(0xff1e88e5, manager.getResources().getColor("skin_color_text_primary"));
        // a name the skin lacks still comes from the app
        assertEquals(AppHost.app().getResources().getColor(R.color.skin_color_text_second),
                manager.getResources().getColor("skin_color_text_second"));

        manager.restoreDefaultSkin();
        assertFalse(manager.isExternalSkin());
        assertNull(manager.getSkinPath());
        assertEquals(appColour, manager.getResources().getColor("skin_color_text_primary"));
    }

    @Test
    public void aMissingSkinFileKeepsTheCurrentSkin() throws Exception {
        JZApp.getCurrentUser();
        SkinManager.getInstance().restoreDefaultSkin();
        List<String> calls = load(new File(AppHost.app().getCacheDir(), "none.skin").getAbsolutePath());
        assertEquals("[start, error]", calls.toString());
        assertFalse(SkinManager.getInstance().isExternalSkin());
        assertEquals(-1, SkinManager.getInstance().getResources().getColor("no_such_colour"));
    }
}
