package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/**
 * The app's LinearLayoutManager for the home timeline; it also hands out the view of the first
 * completely visible item.
 */
public class JZLinearLayoutManager extends LinearLayoutManager {

    public JZLinearLayoutManager(Context context) {
        super(context);
    }

    /**
     * @return the view of the first completely visible item, or null when no item is completely
     * visible
     */
    public View findFirstCompletelyVisibleItemView() {
        int position = findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            return null;
        }
        return findViewByPosition(position);
    }
}
