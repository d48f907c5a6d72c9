package com.skin.loader.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.skin.loader.SkinManager;

/**
 * Stand-in for the skin loader library's base activity, which no registry serves. Written from
 * the app's callers: every live instance is registered with SkinManager, which calls
 * onSkinChanged() on the main thread after a skin is loaded or the default skin is restored.
 * Subclasses re-apply their skinned colours and drawables there.
 */
public class SkinBaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SkinManager.getInstance().attach(this);
    }

    @Override
    protected void onDestroy() {
        SkinManager.getInstance().detach(this);
        super.onDestroy();
    }

    /**
     * Called after the current skin has changed.
     */
    public void onSkinChanged() {
    }
}
