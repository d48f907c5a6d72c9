package com.skin.loader.callback;

/**
 * Stand-in for the skin loader library's load callback (obfuscated in the app as com.e.a.c.b),
 * which no registry serves. Written from the app's callers: SkinManager.loadSkin reports the
 * start, the success or the failure of loading a skin package.
 */
public interface SkinApplyCallback {

    void onStart();

    void onSuccess();

    void onError(Exception e);
}
