package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.helper.ItemTouchHelperAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * RecyclerView adapter whose items can be reordered by long-press dragging (and removed by
 * swiping, unless switched off through getTouchCallback().setSwipeEnable(false)). The constructor
 * attaches the drag helper to the given RecyclerView. A held row gets onItemSelected() on its
 * BaseSortViewHolder, and onItemClear() when it is let go.
 */
public abstract class BaseSortAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ItemTouchHelperAdapter {

    protected List<T> items = new ArrayList<>();
    private RecyclerView recyclerView;
    private SortTouchCallback touchCallback;

    public BaseSortAdapter(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.touchCallback = new SortTouchCallback(this);
        new ItemTouchHelper(touchCallback).attachToRecyclerView(recyclerView);
    }

    public Context getContext() {
        return recyclerView.getContext();
    }

    public List<T> getItems() {
        return items;
    }

    public SortTouchCallback getTouchCallback() {
        return touchCallback;
    }

    /**
     * @param append false replaces the items, true adds them after the current ones
     */
    public void setData(List<T> data, boolean append) {
        if (!append) {
            items.clear();
        }
        if (data != null) {
            items.addAll(data);
        }
        notifyDataSetChanged();
    }

    /**
     * Moves the item step by step, so the items in between shift by one.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        if (fromPosition < 0 || toPosition < 0 || fromPosition >= items.size() || toPosition >= items.size()) {
            return false;
        }
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(items, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(items, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
        if (position >= 0 && position < items.size()) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * View holder of a sortable row.
     */
    public static class BaseSortViewHolder extends RecyclerView.ViewHolder {

        private BaseSortAdapter adapter;

        public BaseSortViewHolder(BaseSortAdapter adapter, View itemView) {
            super(itemView);
            this.adapter = adapter;
        }

        /**
         * The row was picked up for dragging or swiping.
         */
        public void onItemSelected() {
        }

        /**
         * The row was let go. It is bound again, so it shows the adapter's current state (rows
         * held while the adapter changed its mode were left out of that refresh).
         */
        public void onItemClear() {
            final int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                // Posted: the drag helper lets go while the RecyclerView may be laying out.
                itemView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (position < adapter.getItemCount()) {
                            adapter.notifyItemChanged(position);
                        }
                    }
                });
            }
        }
    }

    /**
     * Drag and swipe callback of the adapter: rows drag in every direction in a grid and up and
     * down in a list; they swipe sideways while swiping is enabled.
     */
    public static class SortTouchCallback extends ItemTouchHelper.Callback {

        private final ItemTouchHelperAdapter adapter;
        private boolean swipeEnable = true;

        SortTouchCallback(ItemTouchHelperAdapter adapter) {
            this.adapter = adapter;
        }

        public void setSwipeEnable(boolean swipeEnable) {
            this.swipeEnable = swipeEnable;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return swipeEnable;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            int dragFlags;
            int swipeFlags;
            if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
                swipeFlags = 0;
            } else {
                dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
            }
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                              RecyclerView.ViewHolder target) {
            return adapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            adapter.onItemDismiss(viewHolder.getAdapterPosition());
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof BaseSortViewHolder) {
                ((BaseSortViewHolder) viewHolder).onItemSelected();
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            if (viewHolder instanceof BaseSortViewHolder) {
                ((BaseSortViewHolder) viewHolder).onItemClear();
            }
        }
    }
}
