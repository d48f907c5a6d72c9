package android.support.v7.helper;

/**
 * Drag and swipe callbacks an adapter receives from its ItemTouchHelper.
 */
public interface ItemTouchHelperAdapter {

    /**
     * @return true when the item was moved
     */
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
