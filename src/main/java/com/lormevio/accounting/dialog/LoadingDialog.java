/*
 * A modal loading dialog on a rounded, solid-colour panel whose frame animation runs only while
 * the dialog is shown.
 */
package com.lormevio.accounting.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;

public class LoadingDialog extends Dialog {

    ImageView loadingImage;

    public LoadingDialog(@NonNull Context context) {
        super(context, R.style.dialog2);
        setContentView(R.layout.view_main_sync_dialog);

        GradientDrawable drawable = new GradientDrawable();
        // A 10dp corner radius, converted to pixels for the current screen density.
        drawable.setCornerRadius(AppUtils.dip2px(context, 10.0F));
        drawable.setColor(0xffff8080);

        findViewById(R.id.content).setBackgroundDrawable(drawable);

        loadingImage = (ImageView) findViewById(R.id.loading_img);
    }

    @Override
    public void show() {
        // The layout must give loading_img an AnimationDrawable background, or the cast below
        // throws; the animation starts once the dialog is shown.
        super.show();
        ((AnimationDrawable) loadingImage.getBackground()).start();
    }

    @Override
    public void dismiss() {
        // The animation is stopped so it does not keep running while the dialog is hidden.
        super.dismiss();
        ((AnimationDrawable) loadingImage.getBackground()).stop();
    }
}
