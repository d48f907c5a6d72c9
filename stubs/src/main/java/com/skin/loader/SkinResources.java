package com.skin.loader;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;

/**
 * Stand-in for the skin loader library's SkinResources (obfuscated in the app as com.e.a.c; the
 * app also names it com.skin.core.SkinResources and com.skin.manager.SkinResourceManager), which
 * no registry serves. Written from the app's callers.
 * <p>
 * Answers a resource by name: from the loaded skin package when it has that name (after mapping
 * the name through SkinManager.getSkinMap()), otherwise from the app's own resources. A name
 * found in neither gives -1 for a colour and null for the other kinds, which the callers test.
 */
public class SkinResources {

    private final SkinManager manager;

    SkinResources(SkinManager manager) {
        this.manager = manager;
    }

    public int getColor(String name) {
        Resources skin = manager.getSkinResources();
        int id = skinId(skin, name, "color");
        if (id != 0) {
            try {
                return ResourcesCompat.getColor(skin, id, null);
            } catch (Resources.NotFoundException e) {
                // falls back to the app's own colour
            }
        }
        Context context = manager.getContext();
        id = appId(context, name, "color");
        if (id != 0) {
            try {
                return ResourcesCompat.getColor(context.getResources(), id, null);
            } catch (Resources.NotFoundException e) {
                return -1;
            }
        }
        return -1;
    }

    public ColorStateList getColorStateList(String name) {
        Resources skin = manager.getSkinResources();
        int id = skinId(skin, name, "color");
        if (id != 0) {
            try {
                return ResourcesCompat.getColorStateList(skin, id, null);
            } catch (Resources.NotFoundException e) {
                // falls back to the app's own colour
            }
        }
        Context context = manager.getContext();
        id = appId(context, name, "color");
        if (id != 0) {
            try {
                return ResourcesCompat.getColorStateList(context.getResources(), id, null);
            } catch (Resources.NotFoundException e) {
                return null;
            }
        }
        return null;
    }

    public Drawable getDrawable(String name) {
        Resources skin = manager.getSkinResources();
        int id = skinId(skin, name, "drawable");
        if (id == 0) {
            id = skinId(skin, name, "mipmap");
        }
        if (id != 0) {
            try {
                return ResourcesCompat.getDrawable(skin, id, null);
            } catch (Resources.NotFoundException e) {
                // falls back to the app's own drawable
            }
        }
        Context context = manager.getContext();
        id = appId(context, name, "drawable");
        if (id == 0) {
            id = appId(context, name, "mipmap");
        }
        if (id != 0) {
            try {
                return ResourcesCompat.getDrawable(context.getResources(), id, context.getTheme());
            } catch (Resources.NotFoundException e) {
                return null;
            }
        }
        return null;
    }

    public String getString(String name) {
        Resources skin = manager.getSkinResources();
        int id = skinId(skin, name, "string");
        if (id != 0) {
            try {
                return skin.getString(id);
            } catch (Resources.NotFoundException e) {
                // falls back to the app's own string
            }
        }
        Context context = manager.getContext();
        id = appId(context, name, "string");
        if (id != 0) {
            try {
                return context.getResources().getString(id);
            } catch (Resources.NotFoundException e) {
                return null;
            }
        }
        return null;
    }

    private int skinId(Resources skin, String name, String type) {
        if (skin == null || name == null) {
            return 0;
        }
        String skinName = manager.getSkinMap().get(name);
        return skin.getIdentifier(skinName != null ? skinName : name, type, manager.getSkinPackageName());
    }

    private int appId(Context context, String name, String type) {
        if (context == null || name == null) {
            return 0;
        }
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
