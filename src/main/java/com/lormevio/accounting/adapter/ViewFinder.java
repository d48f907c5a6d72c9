/*
 * Static helpers that find a child view by id and cast it to the type the caller expects, with an
 * option to cache lookups per root view.
 */
package com.lormevio.accounting.adapter;

import android.util.SparseArray;
import android.view.View;

public final class ViewFinder {

    private ViewFinder() {
    }

    public static <T extends View> T find(View view, int id) {
        return (T) view.findViewById(id);
    }

    public static <T extends View> T findCachedView(View root, int id) {
        // The cache is kept in the root's tag, so the root's tag must hold nothing else. An id
        // whose lookup returned null is searched again the next time.
        SparseArray<View> views = (SparseArray<View>) root.getTag();
        if (views == null) {
            views = new SparseArray<>();
            root.setTag(views);
        }
        View view = views.get(id);
        if (view == null) {
            view = root.findViewById(id);
            views.put(id, view);
        }
        return (T) view;
    }

}
