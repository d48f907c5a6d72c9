/*
 * Shows a user's bill categories in a RecyclerView, followed by one extra "add" cell at index
 * items.size(). The adapter tracks one selected index and an edit mode, where 1 means editing.
 * Changing the selection posts a BillTypeEvent on the app event bus. When a holder's
 * onItemSelected fires, edit mode starts. Drag moves go through onItemMove, which keeps the
 * selection on the same category and schedules a delayed save of every bill's order. Deleting
 * removes the row at once and persists the removal on a worker scheduler.
 */
package com.lormevio.accounting.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.event.BillTypeEvent;
import com.lormevio.accounting.event.EditModeEvent;
import com.lormevio.accounting.jz.AddUserBillActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.skin.loader.SkinManager;
import com.skin.loader.SkinResources;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.List;

public class CategoryAdapter extends BaseSortAdapter<UserBill>
{

    /**
     * getItemViewType returns TYPE_ADD only for position items.size(), the trailing add cell;
     * every other position is TYPE_NORMAL.
     */
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_ADD = 1;

    /**
     * Static, so each new adapter's constructor overwrites it for all instances with 8dp in
     * pixels.
     */
    private static int selectedPadding;
    private Context context;
    private SkinResources skinManager;
    /**
     * Only the value 1 is treated as edit mode: delete buttons show and taps do not select. Any
     * other value behaves as normal mode.
     */
    private int editMode;
    /**
     * Index into items, or -1 for none. Java starts it at 0, so the first category counts as
     * selected until setSelectedPosition is called.
     */
    private int selectedPosition;
    /**
     * 0 picks the income analytics event when the add cell is tapped, and any other value picks
     * the expense event; the value is also handed to AddUserBillActivity.
     */
    private int categoryType;
    private Logger logger = new Logger();

    /**
     * Read once from the current skin when the adapter is built, so a later skin change is not
     * picked up here.
     */
    int secondaryTextColor = SkinManager.getInstance().getResources().getColor("skin_color_text_second");

    /**
     * 14dp padding for unselected and edit-mode icons; the selected icon uses the smaller
     * selectedPadding, so it draws larger.
     */
    private int iconPadding;

    /**
     * Renumbers orders 1..n in current list order, so after a move that leaves [C, A, B] they get
     * orders 1, 2, 3. It then persists them through an unmodifiable view of items.
     */
    private Runnable saveOrderRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            //update dataList  order
            int order = 1;
            for (UserBill userBill : items)
            {
                userBill.setOrder(order++);
            }
            saveOrder(Collections.unmodifiableList(items));
        }
    };

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // Every holder comes from createHolder, which only builds CategoryViewHolder, so this cast
        // holds for both view types.
        bindViewHolder((CategoryViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createHolder(parent, viewType);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder)
    {
        // Cancels any running item animation before handing the holder to the base class.
        detachViewHolder((CategoryViewHolder) holder);
    }

    /**
     * The RecyclerView's context must be an Activity, because the add cell casts it to start
     * AddUserBillActivity for a result.
     */
    public CategoryAdapter(RecyclerView recyclerView)
    {
        super(recyclerView);
        this.context = recyclerView.getContext();
        skinManager = SkinManager.getInstance().getResources();
        iconPadding = AppUtils.dip2px(context, 14);
        selectedPadding = AppUtils.dip2px(context, 8);
    }

    /**
     * Appends after the last category, so the add cell moves down one index; null is ignored and
     * the selection is left as it was.
     */
    public void addBill(UserBill userBill)
    {
        if (userBill != null)
        {
            items.add(userBill);
            notifyItemInserted(items.size() - 1);
        }
    }

    /**
     * Matches on bill type id, with userBill non-null. If the type id is [3, 7], a bill of type 7
     * selects index 1, while type 9 is appended at index 2 and selected. Every id must be non-null
     * because equals is called on it.
     */
    public void addOrSelectBill(UserBill userBill)
    {
        //find userBill in dataList
        int position = -1;
        for (int i = 0, size = items.size(); i < size; i++)
        {
            if (items.get(i).getBillType().getId().equals(userBill.getBillType().getId()))
            {
                position = i;
                break;
            }
        }

        if (position == -1)
        {
            items.add(userBill);
            position = items.size() - 1;
            notifyItemInserted(position);
        }
        setSelectedPosition(position);
    }

    public int getSelectedPosition()
    {
        return selectedPosition;
    }

    /**
     * Always posts the event, even if the index is unchanged; the event carries null when the
     * index is -1 or points at the add cell. Old and new rows are redrawn, and negative indexes
     * are skipped.
     */
    public void setSelectedPosition(int selectedPosition)
    {
        int last = this.selectedPosition;
        this.selectedPosition = selectedPosition;
        UserBill bill = getSelectedBill();
        JZApp.getEBus().post(new BillTypeEvent(bill == null ? null : bill.getBillType()));
        if (last >= 0)
            notifyItemChanged(last);
        if (this.selectedPosition >= 0)
            notifyItemChanged(this.selectedPosition);
    }

    @Nullable
    public UserBill getSelectedBill()
    {
        // Returns null both for -1 and for the add cell's index items.size().
        return selectedPosition >= 0 && selectedPosition < items.size()
                ? items.get(selectedPosition)
                : null;
    }

    /**
     * Picks the first category with an equal type id. If none matches, the selection is cleared to
     * -1, which posts a null BillTypeEvent.
     */
    public boolean selectBillType(BillType billType)
    {
        boolean selected = false;
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).getBillType().getId().equals(billType.getId()))
            {
                setSelectedPosition(i);
                selected = true;
                break;
            }
        }
        if (!selected)
        {
            setSelectedPosition(-1);
        }
        return selected;
    }

    public void setCategoryType(int categoryType)
    {
        this.categoryType = categoryType;
    }

    public int getCategoryType()
    {
        return categoryType;
    }

    public int getEditMode()
    {
        return editMode;
    }

    /**
     * Passing -1 as the clicked index makes setEditMode refresh rows as a whole rather than
     * sparing one.
     */
    public void setEditState(int editState)
    {
        setEditMode(editState, -1);
    }

    /**
     * 设置当前的编辑模式
     *
     * @param editMode   编辑模式
     * @param clickCIndex 给出引起模式转换的Item的position，>=0表示有效，其它表示全部Item改变
     */
    public void setEditMode(int editMode, int clickCIndex)
    {
        // Nothing is redrawn when the mode is unchanged.
        if (this.editMode != editMode)
        {
            this.editMode = editMode;
            // With 5 categories and clickCIndex 2, rows 0-1 (count 2) and 3-5 (count 3) are
            // refreshed. The second range reaches the add cell at index 5. The clicked row is
            // skipped, so drag styling set on it is not rebound. Without a valid index, only the
            // categories 0..size-1 are refreshed.
            if (clickCIndex >= 0 && clickCIndex < items.size())
            {
                notifyItemRangeChanged(0, clickCIndex);
                notifyItemRangeChanged(clickCIndex + 1, items.size() - clickCIndex);
            } else
            {
                notifyItemRangeChanged(0, items.size());
            }
        }
    }

    /**
     * Click listeners are attached once per holder and read getAdapterPosition at click time, so
     * they follow rows after moves and deletes.
     */
    public CategoryViewHolder createHolder(ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(context).inflate(R.layout.list_charge_category_item,
                parent, false);
        final CategoryViewHolder holder = new CategoryViewHolder(this, itemView);
        // The add cell leaves edit mode, tells other views through EditModeEvent, and opens
        // AddUserBillActivity with request code 53. The result arrives in the hosting Activity.
        if (viewType == TYPE_ADD)
        {
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    //添加分类
                    if (categoryType == 0)//收入类型
                        Analytics.onEvent(JZApp.getAppContext(), "add_record_bill_in", "记一笔-添加收入类别");
                    else
                        Analytics.onEvent(JZApp.getAppContext(), "add_record_bill_out", "记一笔-添加支出类别");
                    setEditState(0);//转为正常编辑模式
                    JZApp.getEBus().post(new EditModeEvent());//告诉其它视图，进入正常编辑模式
                    ((Activity) context)
                            .startActivityForResult(AddUserBillActivity.newIntent(context, categoryType), 53);
                }
            });
        } else
        {
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // In edit mode a tap does not change the selection. A holder with no adapter
                    // position yields -1, which clears the selection.
                    if (editMode != 1)
                    {
                        //正常模式,可以选择收入支出方式
                        setSelectedPosition(holder.getAdapterPosition());
                    }

                }
            });
            holder.deleteView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Delete acts only in edit mode; deleteAt itself rejects out-of-range
                    // positions.
                    if (editMode == 1)
                    {
                        Analytics.onEvent(JZApp.getAppContext(), "bill_type_delete", "记一笔长按删除");
                        deleteAt(holder.getAdapterPosition());
                    }
                }
            });
        }
        return holder;
    }

    public void bindViewHolder(CategoryViewHolder holder, int position)
    {
        holder.iconView.resetState();
        if (getItemViewType(position) == TYPE_ADD)
        {
            holder.nameView.setText("添加");
            holder.iconView.setImageResource(R.drawable.ic_add);
            // The add icon is tinted with the skin's secondary text color unless that color is
            // white.
            if (secondaryTextColor != Color.WHITE)
            {
                holder.iconView.setImageColor(secondaryTextColor);
            }
            holder.iconView.refreshImage();
            holder.deleteView.setVisibility(View.GONE);
        } else
        {
            BillType billType = items.get(position).getBillType();
            holder.nameView.setText(billType.getName());
            JZImageView.ImageStateBuilder builder = new JZImageView
                    .ImageStateBuilder().image(billType.getIcon());
            // Edit mode shows no selected styling: every category gets the tinted icon, regular
            // padding, primary text and a visible delete button.
            if (editMode == 1)
            {
                builder.imageColor(billType.getColor());
                holder.iconView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
                holder.deleteView.setVisibility(View.VISIBLE);
                holder.nameView.setTextColor(skinManager.getColor("skin_color_text_primary"));
            } else
            {
                // For the selected row, the name takes the bill color, with '#' prefixed when it
                // is missing ("ff5722" becomes "#ff5722"). An empty or unparseable color falls
                // back to the skin's primary text color. The icon is also filled and given the
                // smaller padding.
                if (position == selectedPosition)
                {
                    //选中态
                    int color;
                    if (TextUtils.isEmpty(billType.getColor()))
                    {
                        color = skinManager.getColor("skin_color_text_primary");
                    } else
                    {
                        try
                        {
                            String billColor = billType.getColor();
                            if (!billColor.startsWith("#"))
                            {
                                billColor = "#" + billColor;
                            }
                            color = Color.parseColor(billColor);
                        } catch (Exception e)
                        {
                            color = skinManager.getColor("skin_color_text_primary");
                        }
                    }
                    holder.nameView.setTextColor(color);
                    //选中态
                    builder.imageColor(billType.getColor()).fillColor(billType.getColor());
                    holder.iconView.setPadding(selectedPadding, selectedPadding, selectedPadding, selectedPadding);
                } else
                {
                    // Unselected rows get primary text and a tinted, unfilled icon with regular
                    // padding.
                    holder.nameView.setTextColor(skinManager.getColor("skin_color_text_primary"));
                    builder.imageColor(billType.getColor());
                    holder.iconView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
                }
                holder.deleteView.setVisibility(View.GONE);
            }
            //重新设置图标的状态管理器,通知其刷新
            holder.iconView.setImageState(builder);
        }

    }

    public void detachViewHolder(CategoryViewHolder holder)
    {
        holder.itemView.animate().cancel();
        super.onViewDetachedFromWindow(holder);
    }

    /**
     * Debounce: any pending save is removed before reposting, so a burst of moves gives one save
     * 1.5 s after the last move. The save runs on the UI handler.
     */
    private void scheduleSaveOrder()
    {
        Handler handler = JZApp.getDefaultUIHandler();
        handler.removeCallbacks(saveOrderRunnable);
        //改变后,1.5秒后更新order
        handler.postDelayed(saveOrderRunnable, 1500);
    }

    /**
     * Failures and change counts are only logged; the in-memory order is kept either way.
     */
    private void saveOrder(List<UserBill> userBillList)
    {
        DataManager.getInstance().getBillService()
                .saveUserBills(JZApp.getAppContext(), userBillList)
                .compose(JZApp.workerThreadChange())
                .subscribe(new rx.Subscriber()
                {
                    @Override
                    public void onCompleted()
                    {

                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        logger.d("saveOrder failed!", e);
                    }

                    @Override
                    public void onNext(Object count)
                    {
                        logger.d("saveOrder ok, change count %d", count);
                    }
                });
    }

    /**
     * A move from or to index items.size() would touch the add cell and is refused before the base
     * class moves anything.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition)
    {
        //最后一Item不可移动，即添加按钮
        if (fromPosition >= items.size() || toPosition >= items.size())
        {
            return false;
        }
        // If the selected item moved, the selection follows it. Any other move shifts it so it
        // keeps pointing at the same category.
        if (super.onItemMove(fromPosition, toPosition))
        {
            if (selectedPosition == fromPosition)
            {
                selectedPosition = toPosition;
            } else if (fromPosition < selectedPosition && selectedPosition <= toPosition)
            {
                // With the selection at 2, moving 0→3 shifts it down to 1.
                selectedPosition--;
            } else if (toPosition <= selectedPosition && selectedPosition < fromPosition)
            {
                // With the selection at 2, moving 4→1 shifts it up to 3.
                selectedPosition++;
            }
            // Only a move the base class accepted triggers a save.
            scheduleSaveOrder();
            return true;
        }
        return false;
    }

    /**
     * The row is removed locally before the database call, and it is not restored if removal
     * fails.
     */
    private void deleteAt(int position)
    {
        if (position >= 0 && position < items.size())
        {
            UserBill userBill = items.remove(position);
            DataManager.getInstance().getBillService().removeUserBill(context, userBill)
                    .subscribeOn(JZApp.workerScheduler())
                    .subscribe(new rx.Subscriber()
                    {
                        @Override
                        public void onCompleted()
                        {

                        }

                        @Override
                        public void onError(Throwable e)
                        {
                            logger.d("deleteItem failed!", e);
                        }

                        @Override
                        public void onNext(Object aVoid)
                        {
                            logger.d("deleteItem ok");
                        }
                    });
            notifyItemRemoved(position);
            // selectedPosition is cleared first, so setSelectedPosition does not redraw the
            // removed index. Deleting the selected row then selects index 0, or -1 when nothing
            // remains.
            if (selectedPosition == position)
            {
                selectedPosition = -1;
                if (items.size() > 0)
                {
                    setSelectedPosition(0);
                } else
                {
                    setSelectedPosition(-1);
                }
            } else if (selectedPosition > position)
            {
                // If the selection was 4 and row 1 is deleted, it becomes 3 with no event, since
                // it is the same category.
                selectedPosition--;
            }
        } else
        {
            logger.warn("deleteItem with illegal position->%d", position);
        }
    }

    @Override
    public int getItemCount()
    {
        // Even with no categories the list has one row, the add cell.
        return items.size() + 1;//最后一项为添加按钮
    }

    @Override
    public int getItemViewType(int position)
    {
        return position < items.size() ? TYPE_NORMAL : TYPE_ADD;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ItemType
    {
    }

    /**
     * Holds the icon, name and delete views, and keeps the owning adapter so onItemSelected can
     * switch its edit mode.
     */
    static class CategoryViewHolder extends BaseSortAdapter.BaseSortViewHolder
    {
        final JZImageView iconView;
        final TextView nameView;
        final ImageView deleteView;
        private CategoryAdapter owner;

        public CategoryViewHolder(CategoryAdapter adapter, View itemView)
        {
            super(adapter, itemView);
            this.owner = adapter;
            iconView = (JZImageView) itemView.findViewById(R.id.category_img);
            nameView = (TextView) itemView.findViewById(R.id.category_name);
            deleteView = (ImageView) itemView.findViewById(R.id.category_delete);
        }

        @Override
        public void onItemSelected()
        {
            //在添加按钮时，不发生移动
            if (getItemViewType() != TYPE_ADD)
            {
                if (owner.getEditMode() != 1)
                {
                    //进入编辑模式
                    owner.setEditMode(1, getAdapterPosition());
                    JZApp.getEBus().post(new EditModeEvent());
                }
                Analytics.onEvent(JZApp.getAppContext(), "bill_type_edit", "记一笔长按编辑");
            }

            //开始移动
            iconView.setFill(Color.parseColor("#dddddd"), false);
            // Grey fill and a hidden delete button are applied to any holder, the add cell
            // included, since this step is outside the type check.
            deleteView.setVisibility(View.GONE);
        }
    }
}
