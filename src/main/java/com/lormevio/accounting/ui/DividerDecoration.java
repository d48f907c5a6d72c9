/*
 * Reserves a gap below each RecyclerView item except the last and paints the divider drawable into
 * it. getItemOffsets makes the gap and onDraw fills it, and both decide which item is last through
 * isLast. The strip's height is the drawable's intrinsic height, at least 1 pixel, in both
 * methods, so the painted divider matches the reserved space.
 */
package com.lormevio.accounting.ui;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the divider drawable under every item except the last one.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {

    private Drawable drawable;

    public DividerDecoration(Drawable drawable) {
        this.drawable = drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    private boolean isLast(View view, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(view);
        RecyclerView.Adapter adapter = parent.getAdapter();
        // With no adapter every item counts as last, so no gap and no divider are made.
        return adapter == null || position == adapter.getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (drawable == null || isLast(view, parent)) {
            outRect.set(0, 0, 0, 0);
        } else {
            // The 1-pixel floor covers drawables that report no intrinsic height (-1 or 0), which
            // would otherwise give no gap or a negative one.
            outRect.set(0, 0, 0, Math.max(drawable.getIntrinsicHeight(), 1));
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (drawable == null) {
            return;
        }
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0, count = parent.getChildCount(); i < count; i++) {
            View child = parent.getChildAt(i);
            if (isLast(child, parent)) {
                continue;
            }
            // Adding the translation keeps the divider under its child while the child is animated
            // up or down.
            int top = child.getBottom() + (int) child.getTranslationY();
            drawable.setBounds(left, top, right, top + height);
            drawable.draw(c);
        }
    }
}
