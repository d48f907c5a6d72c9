package com.lormevio.accounting;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.tinker.app.JZApplication;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ServerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README), not a test: starts the app in Robolectric the way a phone would, from the
 * manifest's Application through the launcher activity, then prints the texts of the screen it ends on
 * and writes a screenshot of it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = JZApplication.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String server = System.getProperty("start.server");
        if (server != null) {
            // the app's domain setting, read when its server addresses are first made (at its first network job)
            AppUtils.putPreference(AppHost.app(), ServerConfig.DOMAIN_CONFIG_KEY, server);
        }
        Activity screen = Robolectric.buildActivity(StartActivity.class).setup().get();
        AppHost.settle(3000);
        View introStart = screen.findViewById(R.id.intro_start);
        if (introStart != null && introStart.isShown()) {
            // first start: the intro, whose button the user presses
            introStart.performClick();
            AppHost.settle(3000);
        }
        for (Activity next = AppHost.openStarted(); next != null; next = AppHost.openStarted()) {
            screen = next;
            AppHost.settle(1000);
        }
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.screenshot", "target/start-screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    private static void printTexts(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
