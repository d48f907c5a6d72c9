/*
 * Shows LoadingDialog on a bare activity and checks its syncing text, which is expected as the
 * second child of R.id.content. It also checks that the AnimationDrawable behind R.id.loading_img
 * runs while the dialog is shown and stops on dismiss.
 */
package com.lormevio.accounting.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadingDialogTest {

    @Test
    public void showsSyncingWithItsFramesRunningUntilDismissed() throws Exception {
        // nothing in the app creates the dialog yet: it is shown on a plain activity
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LoadingDialog dialog = new LoadingDialog(host);
        dialog.show();
        ViewGroup content = (ViewGroup) dialog.findViewById(R.id.content);
        // getChildAt(1) ties this check to the layout's child order.
        assertEquals("正在同步…", ((TextView) content.getChildAt(1)).getText().toString());
        AnimationDrawable frames = (AnimationDrawable) dialog.findViewById(R.id.loading_img).getBackground();
        assertTrue(frames.isRunning());
        dialog.dismiss();
        assertFalse(dialog.isShowing());
        // frames was taken before dismiss, so this checks the same drawable the dialog was
        // animating.
        assertFalse(frames.isRunning());
    }
}
