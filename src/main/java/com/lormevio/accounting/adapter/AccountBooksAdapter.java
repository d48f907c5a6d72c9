/*
 * Shows the user's account books as a sortable grid with a trailing "add" tile, and tracks which
 * book is current and which are selected in edit mode. The adapter has two modes: in mode 0 a tap
 * makes a book current, and in mode 1 a tap toggles the book in selectedBooks. A long press or the
 * start of a drag enters mode 1. Returning to mode 0 writes the new order through saveOrder.
 * Changing the current book updates the current user and persists the user extra. The add tile
 * opens a dialog whose five buttons post a BooksChangedEvent carrying a type from 0 to 4.
 */
package com.lormevio.accounting.adapter;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.annotation.IntDef;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.event.BooksChangedEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.ColorDrawableBuilder;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.Logger;
import com.skin.loader.SkinManager;
import com.skin.loader.SkinResources;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * 显示所有的可用账本，支持排序、支持选中某个账本作为当前账本
 */

public class AccountBooksAdapter extends BaseSortAdapter<BooksType> implements View.OnClickListener {


    /**
     * Swipe is turned off, so onItemDismiss is never needed and stays empty; only drag-to-reorder
     * remains.
     */
    public AccountBooksAdapter(RecyclerView recyclerView) {
        super(recyclerView);
        getTouchCallback().setSwipeEnable(false);
    }


    /**
     * Lists the two values getItemViewType can return: a book cell, or the single add tile.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({TYPE_ADD,TYPE_BOOK})
    public @interface ViewType{}

    public static final int TYPE_BOOK =0;
    public static final int TYPE_ADD = 1;


    /**
     * Only used for debug messages about bad indexes, unparseable colours and results of the
     * background saves.
     */
    private Logger logger = new Logger("AccountBooksAdapter");


    /**
     * Books chosen in mode 1, kept in tap order. It is cleared when leaving mode 1 and on a long
     * press, and it is read by bindViewHolder to pick the tick icon.
     */
    private List<BooksType> selectedBooks = new ArrayList<>();//选择中的所有book

    /**
     * Position of the current user's book, recorded as a side effect of bindViewHolder, so it
     * reflects the last bind. Selection methods use it to refresh the previously current cell.
     */
    private int currentPosition;//当前位置


    //***********************super method begin*********************
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((AccountBookViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return buildViewHolder(parent, viewType);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // The add tile sits at index items.size(), so a drop there is refused. For example, with 4
        // books a move to position 4 returns false, while a move to 3 is allowed.
        if (toPosition >= items.size()) {
            //最多支持移动到最后一个位置
            return false;
        } else {
            // Marks the order as dirty so that updateOrder reports a sort analytics event when
            // mode 0 is restored.
            changed = true;
            super.onItemMove(fromPosition, toPosition);
            return true;
        }
    }

    @Override
    public void onItemDismiss(int position) {
        //do nothing
    }

    @Override
    public void setData(List list, boolean isDB) {
        // Only non-database data triggers the check, presumably because data from the database is
        // assumed to already contain the current book.
        super.setData(list, isDB);
        if (!isDB){
            ensureCurrentBooksValid();
        }
    }

    @Override
    public long getItemId(int position) {
        // Positions past the last book belong to the add tile, which gets a fixed id that cannot
        // clash with a book's int hashCode.
        if (position >= items.size()) {
            //添加按钮
            return Long.MAX_VALUE;
        } else {
            return items.get(position).hashCode();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only the position equal to items.size() is the add tile, which matches getItemCount
        // adding one slot.
        return position == items.size() ? TYPE_ADD : TYPE_BOOK;
    }

    //****************super method end *********************************

    public int getMode() {
        return mode;
    }

    /**
     * Re-entering the same mode does nothing, so no redundant refresh, order save or event
     * happens.
     */
    public void setMode(int mode) {
        if (this.mode != mode) {
            setModeAndRefresh(mode, -1);
        }
    }

    /**
     * 设置模式并刷新，由于排序模式会隐藏添加按钮，应当只刷新一部分，所以传一个index提示
     *
     * @param mode     模式
     * @param willMove
     */
    public void setModeAndRefresh(int mode, int willMove) {
        // Leaving for mode 0 clears the selection, saves the order and resets the dirty flag, in
        // that order. This lets updateOrder still see whether a move occurred.
        this.mode = mode;
        if (mode == 0) {
            selectedBooks.clear();
            updateOrder();
            changed = false;
        }
        //不设置index，全部刷新，设置index只刷新一部分
        if (willMove >= 0 && willMove < items.size()) {
            notifyItemRangeChanged(0, willMove);
            notifyItemRangeChanged(willMove + 1, items.size() - willMove);
        } else {
            notifyItemRangeChanged(0, getItemCount());
        }

        // Entering mode 1 with nothing selected preselects the current book, with currentPosition
        // clamped into range. Example: currentPosition 7 with 3 books picks index 2. A long press
        // fills the selection first, so this is skipped in that case.
        if (mode == 1 && items.size() > 0) {
            //编辑时自动选择当前的账本
            if (selectedBooks.size() == 0) {
                selectedBooks.add(items.get(Math.max(0, Math.min(items.size() - 1, currentPosition))));
            }
        }

        JZApp.getEBus().post(new BooksChangedEvent(4));
    }

    /**
     * True once any move has been accepted since mode 0 was last set.
     */
    private boolean changed;

    /**
     * 更新账本排序
     */
    private void updateOrder() {
        if (changed) {
            Analytics.onEvent(getContext(), "account_book_sort", "账本排序");
        }

        // Each saved entry carries only the book id, the current user and a 1-based order in the
        // on-screen sequence. Example: books [A, B, C] are saved with orders 1, 2, 3.
        List<BooksType> list = new ArrayList(items.size());
        int order = 1;
        for (BooksType bookType : items) {
            BooksType sortBook = new BooksType(bookType.getBooksId());
            sortBook.setUser(JZApp.getCurrentUser());
            sortBook.setOrder(order++);
            list.add(sortBook);
        }
        saveOrder(list);
    }

    /**
     * Returns the live list, not a copy, so callers see and can change the adapter's selection.
     */
    public List<BooksType> getSelectedBooks() {
        return selectedBooks;
    }

    /**
     * 查询booksType所对应的adaper item的index。没有则-1
     *
     * @param bookType
     */
    public int indexOf(BooksType bookType) {
        // Matches on books id rather than object equality, so a freshly loaded copy of a book is
        // found. Only the first match counts.
        int index = -1;
        for (int i = 0; i < items.size(); i++) {
            BooksType item = items.get(i);
            if (item.getBooksId().equals(bookType.getBooksId())) {
                return i;
            }
        }
        return index;
    }

    public void updateItem(BooksType bookType) {
        int index = indexOf(bookType);
        // Replaces the object at the same slot so the item's position is kept, then rebinds only
        // that cell. Unknown books are ignored.
        if (index >= 0 && index < items.size()) {
            items.remove(index);
            items.add(index, bookType);
            notifyItemChanged(index);
        }
    }

    public void addItem(BooksType bt) {
        // Appends after the last book, at the position the add tile used to occupy, which shifts
        // the tile down by one.
        items.add(bt);
        notifyItemInserted(items.size() - 1);
    }

    /**
     * 根据position，更新都book表示的样式
     */
    public void selectBooksAt(int index) {
        // Does nothing when the tapped book is already current. Otherwise it records analytics for
        // the five built-in book names, while other names send no event. It then sets the user's
        // book, rebinds the old and new cells, and persists the change.
        if (index >= 0 && index < this.items.size()) {
            BooksType newPicked = this.items.get(index);
            User currentUser = JZApp.getCurrentUser();
            if (!currentUser.getBooksType().getBooksId().equals(newPicked.getBooksId())) {
                //和之前的不一样再切换

                String bookName = newPicked.getName();

                /* 点击切换账本 */
                switch (bookName) {
                    case "日常账本":
                        Analytics.onEvent(JZApp.getAppContext(), "book_richang_onused", "日常账本");
                        break;
                    case "生意账本":
                        Analytics.onEvent(JZApp.getAppContext(), "book_shengyi_onused", "生意账本");
                        break;
                    case "结婚账本":
                        Analytics.onEvent(JZApp.getAppContext(), "book_jiehun_onused", "结婚账本");
                        break;
                    case "装修账本":
                        Analytics.onEvent(JZApp.getAppContext(), "book_zuhangxiu_onused", "装修账本");
                        break;
                    case "旅行账本":
                        Analytics.onEvent(JZApp.getAppContext(), "book_lvxing_onused", "旅行账本");
                        break;
                }

                currentUser.setBooksType(newPicked);
                // currentPosition still holds the previously current cell here; the rebind of
                // index moves it to the new one.
                notifyItemChanged(currentPosition);
                notifyItemChanged(index);
                persistCurrentBooks();
            }
        } else {
            //非法索引
            logger.d("setCurrentBoosTypePos with invalidate pos! ->" + index);
        }
    }


    /**
     * 选中某个book到UI上
     *
     * @param booksId 账本id,只要id匹配即可
     * @return true有这个book，false没有这个book
     */
    public boolean selectBooksById(String booksId) {
        // Returns true when the id is already current, or when a book with that id is found and
        // made current through the user extra. It returns false if no item has that id.
        boolean result = false;
        // 更换账本成功后,记录当前账本
        User currentUser = JZApp.getCurrentUser();
        if (!currentUser.getBooksType().getBooksId().equals(booksId)) {
            //和之前的不一样
            int index = 0;
            for (BooksType newPicked : this.items) {
                if (newPicked.getBooksId().equals(booksId)) {
                    Analytics.onEvent(JZApp.getAppContext(), "change_account_book", "切换账本");
                    currentUser.getUserExtra().setCurBooksType(newPicked);
                    notifyItemChanged(currentPosition);
                    notifyItemChanged(index);
                    persistCurrentBooks();
                    return true;
                }
                // Tracks the adapter position of the book being checked so that the matching cell
                // can be rebound.
                index++;
            }
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * 移除一项Item
     * @param bookType
     */
    public boolean removeItem(BooksType bookType) {
        // Removes only the first book whose id matches and reports whether anything was removed.
        // selectedBooks is not touched here.
        int index = -1;
        for (int i = 0, len = items.size(); i < len; i++) {
            if (items.get(i).getBooksId().equals(bookType.getBooksId())) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            items.remove(index);
            notifyItemRemoved(index);
            return true;
        } else {
            return false;
        }
    }


    /**
     * 选中的book
     */
    public List<BooksType> getBooksList() {
        // Returns the same list as getSelectedBooks.
        return selectedBooks;
    }

    /**
     * Icon tint: black with alpha 0x26, which is about 15% opacity, used for both book icons and
     * the add icon.
     */
    private int addIconColor = 0x26000000;

    /**
     * 0 is normal use, where a tap makes a book current. 1 is edit and sort, where a tap toggles
     * selection and tick icons show.
     */
    private int mode = 0;

    @Override
    public int getItemCount() {
        // One extra slot for the add tile, so the adapter is never empty even with no books.
        return items.size() + 1;
    }


    public AccountBookViewHolder buildViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.list_account_book_item, parent, false);
        AccountBookViewHolder holder = new AccountBookViewHolder(this, v);
        //使图标逆时针旋转45度
        if (viewType != TYPE_ADD) {
            // Only book icons are rotated. The add tile keeps its icon upright.
            holder.iconView.setRotation(-45);
        }

        if (viewType == TYPE_ADD) {
            //添加按钮，点击选择账本收支类型
            holder.itemView.setOnClickListener(v1 -> {
                Analytics.onEvent(JZApp.getAppContext(), "select_books_type", "选择账本收支类型");
                showDialog();
            });
        } else {
            holder.itemView.setOnClickListener(v1 -> {
                //日常模式点击
                int clickIndex = holder.getAdapterPosition();
                if (clickIndex >= 0 && clickIndex < this.items.size()) {
                    if (mode == 0) {
                        //非选择模式
                        selectBooksAt(clickIndex);
                    } else {
                        //选择模式
                        BooksType choose = AccountBooksAdapter.this.items.get(clickIndex);
                        // Toggling relies on BooksType equality for both contains and remove.
                        if (selectedBooks.contains(choose)) {
                            selectedBooks.remove(choose);
                        } else {
                            selectedBooks.add(choose);
                        }
                        JZApp.getEBus().post(new BooksChangedEvent(4));
                        notifyItemChanged(clickIndex);
                    }
                }
            });
            holder.itemView.setOnLongClickListener(v12 -> {
                //编辑模式
                int longClickIndex = holder.getAdapterPosition();
                // Long press works only outside mode 1. It replaces any selection with the pressed
                // book before calling setMode(1), so setModeAndRefresh does not preselect the
                // current book.
                if (longClickIndex >= 0 && longClickIndex < this.items.size() && getMode() != 1) {
                    //非选择模式长按,进入选择模式
                    Analytics.onEvent(JZApp.getAppContext(), "edit_account_book", "编辑账本");
                    selectedBooks.clear();
                    selectedBooks.add(AccountBooksAdapter.this.items.get(longClickIndex));
                    setMode(1);
                    JZApp.getEBus().post(new BooksChangedEvent(4));
                    return true;
                }
                return false;
            });
        }
        return holder;
    }

    public void bindViewHolder(AccountBookViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_ADD) {
            // The label is stacked one character per line to match the vertical names of book
            // cells.
            holder.nameView.setText("添\n加\n账\n本");
            holder.labelView.setVisibility(View.GONE);
            holder.selectView.setVisibility(View.GONE);

            int grey = ContextCompat.getColor(getContext(), R.color.skin_color_text_grey);
            Drawable drawable = createRippleBackground(grey);
            holder.itemView.setBackgroundDrawable(drawable);
            holder.iconView.setVisibility(View.VISIBLE);
            // The add tile is the only item whose ripple colour comes from a theme colour rather
            // than book data.
            holder.iconView.setImageState(new JZImageView.ImageStateBuilder().image("bk_tianjia").imageColor(addIconColor));
        } else {
            BooksType booksType = items.get(position);
            if (mode == 1) {
                //编辑模式,显示选择按钮
                holder.selectView.setVisibility(View.VISIBLE);
                // The tick state is recomputed on every bind, which is why selection changes call
                // notifyItemChanged.
                holder.selectView.setImageResource(selectedBooks.contains(booksType) ? R.drawable.ic_book_edit_sel : R.drawable.ic_book_edit_nol);
            } else {
                //非编辑隐藏按钮
                holder.selectView.setVisibility(View.INVISIBLE);
            }

            boolean isCurrentBooks = booksType.getBooksId().equals(JZApp.getCurrentUser().getBooksType().getBooksId());
            if (isCurrentBooks) {
                //当前被选中的是哪个账本
                currentPosition = position;
            }

            // Writes the name vertically by putting a newline between characters. Example: a
            // two-character name "AB" becomes "A\nB". An empty or null name gives empty text.
            StringBuilder nameBuilder = new StringBuilder();
            if (!TextUtils.isEmpty(booksType.getName())) {
                for (char c : booksType.getName().toCharArray()) {
                    if (nameBuilder.length() > 0) {
                        nameBuilder.append("\n");
                    }
                    nameBuilder.append(c);
                }
            }
            holder.nameView.setText(nameBuilder);
            holder.labelView.setVisibility(isCurrentBooks ? View.VISIBLE : View.GONE);

            holder.iconView.setImageState(new JZImageView.ImageStateBuilder()
                    .image(TextUtils.isEmpty(booksType.getIcon()) ? "bk_moren" : booksType.getIcon())
                    .imageColor(addIconColor));

            // An empty colour gives opaque black. A value that Color.parseColor rejects falls back
            // to the card_1 colour, so a bad stored string never breaks binding.
            int color = 0xff000000;
            try {
                color = TextUtils.isEmpty(booksType.getColor()) ? 0xff000000 : Color.parseColor(booksType.getColor());
            } catch (Exception e) {
                logger.d("unknow color->" + booksType.getColor());
                color = ContextCompat.getColor(getContext(), R.color.card_1);
            }


            holder.itemView.setBackgroundDrawable(createRippleBackground(color));

        }
    }


    /**
     * SDK5.0之前背景按下没有效果，需要背景加状态选择
     */
    private Drawable createRippleBackground(int color) {
        // Both branches share the corner radius, so the pressed and normal shapes line up.
        float radius = getContext().getResources().getDimension(R.dimen.def_corner_radius);

        GradientDrawable content = new GradientDrawable();
        content.setColor(color);
        content.setCornerRadius(radius);

        Drawable result = null;

        // On API 21 and above, a RippleDrawable draws the ripple in the card colour, clipped by a
        // rounded mask. Older versions get a StateListDrawable with a darker pressed shape.
        if (Build.VERSION.SDK_INT >= 21) {
            GradientDrawable mask = new GradientDrawable();
            mask.setCornerRadius(radius);
            mask.setColor( ContextCompat.getColor(getContext(),R.color.ripple_mask));

            result = new RippleDrawable(ColorStateList.valueOf(color),content, mask);
        } else {
            GradientDrawable normal = new GradientDrawable();
            // Pressed: the ripple mask laid over the card's own colour.
            normal.setColor(ColorUtils.compositeColors(ContextCompat.getColor(getContext(), R.color.ripple_mask), color));
            normal.setCornerRadius(radius);

            StateListDrawable stateListDrawable = new StateListDrawable();
            // The pressed state must be added before WILD_CARD, because StateListDrawable uses the
            // first state that matches, and the wildcard matches everything.
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, normal);
            stateListDrawable.addState(StateSet.WILD_CARD, content);

            result = stateListDrawable;
        }
        return result;
    }

    /**
     * Holds the views of one grid cell and reacts to drag start and end for sorting.
     */
    static class AccountBookViewHolder extends BaseSortViewHolder {

        private AccountBooksAdapter adapter;
        TextView nameView;
        ImageView labelView;
        JZImageView iconView;
        JZImageView selectView;


        public AccountBookViewHolder(AccountBooksAdapter accountBooksAdapter, View itemView) {
            super(accountBooksAdapter, itemView);
            this.adapter = accountBooksAdapter;
            nameView = (TextView) itemView.findViewById(R.id.account_name);
            labelView = (ImageView) itemView.findViewById(R.id.account_label);
            iconView = (JZImageView) itemView.findViewById(R.id.account_icon);
            selectView = (JZImageView) itemView.findViewById(R.id.account_select);
        }


        /**
         * Picking up an item while not in mode 1 switches to mode 1, refreshing every position
         * except this one. The item is then enlarged by 10% while it is held.
         */
        @Override
        public void onItemSelected() {
            if (adapter.getMode() != 1) {
                //设置为排序模式，同时刷新指定的view的展示，用于隐藏掉“添加根”按钮
                adapter.setModeAndRefresh(1, getAdapterPosition());
                Analytics.onEvent(JZApp.getAppContext(), "book_type_sort", "账本-排序");
            }
            itemView.setScaleX(1.1f);
            itemView.setScaleY(1.1f);
        }

        /**
         * Restores normal size before letting the base class finish its own clear handling.
         */
        @Override
        public void onItemClear() {
            itemView.setScaleX(1.0f);
            itemView.setScaleY(1.0f);
            super.onItemClear();
        }
    }

    /**
     * Runs after non-database data is loaded. If the current user's book id is not among the
     * items, it calls selectBooksById with the current user's id.
     */
    private void ensureCurrentBooksValid() {
        User currentUser = JZApp.getCurrentUser();
        //当前默认账本不在当前账本集合中，需要重新选择
        String currentBooksId = currentUser.getBooksType().getBooksId();
        BooksType current = null;
        for (BooksType type : getItems()) {
            if (type.getBooksId().equals(currentBooksId)) {
                current = type;
                break;
            }
        }
        if (current == null) {
            //当前账本被删掉了，重新选择
            selectBooksById(JZApp.getCurrentUser().getUserId());
        }
    }


    /**
     * 持久化当前账本
     */
    private void persistCurrentBooks() {
        // The save runs through JZApp.workerThreadChange. onNext expects an Integer row count, and
        // failures are only logged.
        DataManager.getInstance().getUserExtraService().saveExtra(getContext(), JZApp.getCurrentUser().getUserExtra())
                .compose(JZApp.workerThreadChange())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.d("saveCurrentBooksType failed !", e);
                    }

                    @Override
                    public void onNext(Object row) {
                        onResult ((Integer) row);
                    }

                    public void onResult(Integer row) {
                        logger.d("saveCurrentBooksType ok");
                    }


                });
        // The event is posted right after the save is subscribed, without waiting for it to
        // finish.
        JZApp.getEBus().post(new BooksChangedEvent(2));
    }

    private void saveOrder(List<BooksType> books) {
        // Writes the id-and-order entries built by updateOrder. The logged value is the
        // changed-row count the service emits.
        DataManager.getInstance().getBooksTypeService()
                .updateBooksTypesOrder(JZApp.getAppContext(), books)
                .compose(JZApp.workerThreadChange())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.d("saveOrder failed!", e);
                    }

                    @Override
                    public void onNext(Object row) {
                        onResult ((Integer) row);
                    }

                    public void onResult(Integer row) {
                        logger.d("saveOrder ok, change count %d", row);
                    }
                });
    }

    /**
     * Cached income/expense type dialog. It is reused by showDialog until toggleDialog clears it.
     */
    private AlertDialog dialog = null;

    /**
     * 收支类型选择窗口正在显示时，关闭并重新创建显示；否则丢弃旧窗口
     */
    public void toggleDialog() {
        // When the dialog is showing, it is rebuilt and shown again so that its views pick up
        // current skin colours. When it is not showing, only the cached instance is dropped, so
        // the next showDialog builds a new one.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
            showDialog();
        } else {
            dialog = null;
        }
    }


    private void showDialog() {
        // A cached dialog is just shown again. Its background and click listeners were set up when
        // it was first built.
        if (dialog != null) {
            dialog.show();
        } else {
            dialog = new AlertDialog.Builder(getContext(), R.style.dialog2)
                    .setView(R.layout.view_books_parent_type)
                    .show();
            View root = dialog.findViewById(R.id.rootView);
            View title = dialog.findViewById(R.id.type_parent_title);
            //修改背景
            SkinResources resources = SkinManager.getInstance().getResources();
            GradientDrawable dialogBg = new GradientDrawable();
            float radius = AppUtils.dip2px(getContext(), 10);
            dialogBg.setCornerRadius(radius);
            // The skin resource returns -1 when it has no value, and the app's own colour resource
            // is used instead.
            int dialogBgColor = resources.getColor("skin_color_numkeyboard_bg");
            dialogBgColor = dialogBgColor == -1 ? ContextCompat.getColor(getContext(), R.color.skin_color_numkeyboard_bg) : dialogBgColor;
            dialogBg.setColor(dialogBgColor);
            root.setBackgroundDrawable(dialogBg);

            // The title gets a software layer only on API levels 11 through 17.
            if (Build.VERSION.SDK_INT < 18 && Build.VERSION.SDK_INT >= 11) {
                title.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            int titleColor = resources.getColor("skin_color_all_books_bg");
            titleColor = titleColor == -1 ? ContextCompat.getColor(getContext(), R.color.skin_color_all_books_bg) : titleColor;
            int alpha = Color.alpha(titleColor);
            // The skin colour is split into opaque RGB and a separate alpha for
            // ColorDrawableBuilder. Example: 0x80FF0000 becomes RGB 0xFFFF0000 with alpha 0x80.
            int rgb = Color.rgb(Color.red(titleColor), Color.green(titleColor), Color.blue(titleColor));

            title.setBackgroundDrawable(new ColorDrawableBuilder()
                    .setColor(rgb, alpha));


            dialog.findViewById(R.id.book_type_richang).setOnClickListener(this);
            dialog.findViewById(R.id.book_type_shengyi).setOnClickListener(this);
            dialog.findViewById(R.id.book_type_jiehun).setOnClickListener(this);
            dialog.findViewById(R.id.book_type_zhuangxiu).setOnClickListener(this);
            dialog.findViewById(R.id.book_type_lvxing).setOnClickListener(this);
        }

    }

    @Override
    public void onClick(View v) {

        // Each of the five buttons records its own analytics event, then posts a type from 0
        // (daily) to 4 (travel).
        switch (v.getId()) {
            case R.id.book_type_richang:
                Analytics.onEvent(JZApp.getAppContext(), "book_type_richang", "选择账本收支-日常");
                postTypeEvent(0);
                break;
            case R.id.book_type_shengyi:
                Analytics.onEvent(JZApp.getAppContext(), "book_type_shengyi", "选择账本收支-生意");
                postTypeEvent(1);
                break;
            case R.id.book_type_jiehun:
                Analytics.onEvent(JZApp.getAppContext(), "book_type_jiehun", "选择账本收支-结婚");
                postTypeEvent(2);
                break;
            case R.id.book_type_zhuangxiu:
                Analytics.onEvent(JZApp.getAppContext(), "book_type_zhuangxiu", "选择账本收支-装修");
                postTypeEvent(3);
                break;
            case R.id.book_type_lvxing:
                Analytics.onEvent(JZApp.getAppContext(), "book_type_lvxing", "选择账本收支-旅行");
                postTypeEvent(4);
                break;
        }
    }

    /**
     * 发送事件，通知ui更新
     *
     * @param type
     */
    private void postTypeEvent(int type) {
        // Expects the dialog to exist, which holds because only the dialog's own buttons call this
        // method.
        JZApp.getEBus().post(new BooksChangedEvent(null, 3, type));
        dialog.dismiss();
    }
}
