/*
 * Draws a copy of the current group's header over the top of the list after the normal drawing.
 * This happens only when pinning is on and the first visible row belongs to an expanded group
 * whose own header has scrolled partly or fully out. The header view comes from the adapter's
 * getGroupView and is measured to the list's inner width. When the next group's header reaches the
 * pinned one, the copy is shifted up by the overlap so it is pushed away.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView that can keep the header of the group being read pinned at its top
 * while the group's children scroll under it; the next group's header pushes it away.
 */
public class ExpandXListView extends ExpandableListView {

    private boolean pinnedGroupEnable;
    private View pinnedView;
    private int pinnedGroup = -1;

    public ExpandXListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPinnedGroupEnable(boolean enable) {
        this.pinnedGroupEnable = enable;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        ExpandableListAdapter adapter = getExpandableListAdapter();
        if (!pinnedGroupEnable || adapter == null || getChildCount() == 0) {
            return;
        }
        int firstPos = getFirstVisiblePosition();
        long packed = getExpandableListPosition(firstPos);
        int group = getPackedPositionGroup(packed);
        if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_NULL || group < 0 || !isGroupExpanded(group)) {
            return;
        }
        // the group's own header fully visible at the top: nothing to pin
        if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_GROUP && getChildAt(0).getTop() >= getPaddingTop()) {
            return;
        }
        // The cached view is passed back as convertView only while the same group stays pinned, so
        // the adapter can reuse it; a different group is asked for a fresh view.
        pinnedView = adapter.getGroupView(group, true, group == pinnedGroup ? pinnedView : null, this);
        pinnedGroup = group;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = pinnedView.getMeasuredHeight();
        pinnedView.layout(0, 0, width, height);

        int offset = 0;
        // The scan starts at the second visible row and stops at the first group header below the
        // top.
        for (int i = 1; i < getChildCount(); i++) {
            long next = getExpandableListPosition(firstPos + i);
            if (getPackedPositionType(next) == PACKED_POSITION_TYPE_GROUP) {
                int top = getChildAt(i).getTop();
                if (top < getPaddingTop() + height) {
                    // The offset is negative by the overlap, e.g. a next header whose top is 30 px
                    // below the padding, with a pinned height of 48, gives an offset of -18.
                    offset = top - getPaddingTop() - height;
                }
                break;
            }
        }
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
        pinnedView.draw(canvas);
        canvas.restore();
    }
}
