/*
 * Shows the member list with a trailing "添加新成员" row and lets the user drag members into a new
 * order or delete them. A long press on a row calls onItemSelected, which switches the adapter
 * into MODE_SORT. Moves then reorder items and set orderChanged. Leaving sort mode through
 * setMode(MODE_NORMAL, …) writes every member's position through the member service on a worker
 * thread. Deletions also go through the member service, and only a positive row count removes the
 * member from items and posts a BusEvent.
 */
package com.lormevio.accounting.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.event.BusEvent;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.jz.AddMemberActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.LetterDrawable;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.Logger;
import com.skin.loader.SkinManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;

/**
 * 成员管理列表
 */

public class MemberManageAdapter extends BaseSortAdapter<Member> {

    /**
     * Current display mode, MODE_NORMAL or MODE_SORT; bindMember shows the remove button only in
     * MODE_SORT.
     */
    @SortMode
    private int mode = MODE_NORMAL;
    private Logger logger = new Logger();
    /**
     * Set by a successful onItemMove and cleared when sort mode ends; it only decides whether
     * saveOrder logs the sort analytics event.
     */
    private boolean orderChanged = false;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMember((MemberViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return buildViewHolder(viewGroup, viewType);
    }

    public MemberManageAdapter(RecyclerView recyclerView) {
        super(recyclerView);
        // Rows can be dragged but not swiped away, which is why onItemDismiss does nothing.
        getTouchCallback().setSwipeEnable(false);
    }


    public @SortMode
    int getMode() {
        return mode;
    }

    /**
     * Does nothing when the mode is unchanged. Returning to MODE_NORMAL first saves the order,
     * then rebinds rows so the remove buttons show or hide. A start of -1, as passed from the edit
     * click, rebinds every row, footer included.
     */
    public void setMode(@SortMode int mode, int start) {
        if (this.mode != mode) {
            this.mode = mode;
            if (this.mode == MODE_NORMAL) {
                saveOrder();
                orderChanged = false;
            }
            // The row at start is the one being dragged and is left out of the rebind. With 5
            // members and start 2, rows 0–1 and rows 3–5 are notified, and row 5 is the add-member
            // footer.
            if (start >= 0 && start < items.size()) {
                notifyItemRangeChanged(0, start);
                notifyItemRangeChanged(start + 1, items.size() - start);
                JZApp.getEBus().post(new BusEvent(3));
            } else {
                notifyItemRangeChanged(0, getItemCount());
            }
        }
    }

    /**
     * Writes the order on every exit from sort mode, even when nothing moved. Each member is sent
     * as a bare Member holding only its id, the current user and a 1-based position, so 3 members
     * get orders 1, 2 and 3 in their current list order.
     */
    private void saveOrder() {
        if (orderChanged) {
            Analytics.onEvent(getContext(), "member_sort", "成员排序");
        }
        List<Member> objects = new ArrayList<>(items.size());
        int index = 1;
        for (Member member : items) {
            // 排序的时候只保存成员id和排序
            Member newMember = new Member(member.getMemberId());
            newMember.setUser(JZApp.getCurrentUser());
            newMember.setOrder(index++);
            objects.add(newMember);
        }
        saveMembers(objects);
    }

    /**
     * The update runs through JZApp's worker-thread transformer. A failure is only logged, so the
     * on-screen order and the stored order can differ until the list is reloaded.
     */
    private void saveMembers(List<Member> objects) {
        DataManager.getInstance().getMemberService()
                .updateMemberOrders(JZApp.getAppContext(), objects)
                .compose(JZApp.<Integer>workerThreadChange()).subscribe(new Subscriber<Integer>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                logger.d("saveOrder failed!", e);
            }

            @Override
            public void onNext(Integer integer) {
                logChangeCount(integer);
            }

            public void logChangeCount(Integer changed) {
                logger.d("saveOrder ok, change count %d", changed);
            }
        });
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        boolean moved = false;
        Log.d("onItemMove", String.format("from %d to %d", fromPosition, toPosition));
        if (toPosition < items.size()) {
            super.onItemMove(fromPosition, toPosition);
            moved = true;
            orderChanged = true;
        }
        return moved;
    }

    @Override
    public void onItemDismiss(int position) {

    }

    @Override
    public int getItemViewType(int position) {
        // The footer row reuses the value MODE_SORT (1) as its view type and member rows use
        // MODE_NORMAL (0). buildViewHolder relies on this to tell the two layouts apart.
        return position == items.size() ? MODE_SORT : MODE_NORMAL;
    }

    /**
     * Both view types inflate the same layout. The footer variant restyles it as a static "add
     * member" button with no remove button, and it opens AddMemberActivity with a null member.
     */
    public MemberViewHolder buildViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.list_member_manage_item, viewGroup, false);
        final MemberViewHolder holder = new MemberViewHolder(this, view);
        if (viewType == MODE_SORT) {
            holder.icon.setPadding(0, 0, 0, 0);
            int color = SkinManager.getInstance().getResources().getColor("skin_color_text_second");
            holder.name.setTextColor(color);
            holder.name.setText("添加新成员");
            holder.removeButton.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.onEvent(getContext().getApplicationContext(), "add_member", "添加成员");
                    getContext().startActivity(AddMemberActivity.newIntent(getContext(), null));
                }
            });
        } else {
            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter position is read at click time rather than captured at creation,
                    // because rows move during sorting. The range check skips clicks on a holder
                    // that is being removed or on the footer.
                    int index = holder.getAdapterPosition();
                    if (index >= 0 && index < items.size()) {
                        Analytics.onEvent(getContext().getApplicationContext(), "delete_member", "删除成员");
                        deleteMember(items.get(index));
                    }
                }
            });
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = holder.getAdapterPosition();
                    if (index >= 0 && index < items.size()) {
                        Analytics.onEvent(getContext().getApplicationContext(), "modify_member", "编辑成员");
                        Member member = items.get(index);
                        getContext().startActivity(AddMemberActivity.newIntent(getContext(), member));
                        // Opening the editor also ends sort mode, which saves the current order
                        // and rebinds all rows.
                        setMode(MODE_NORMAL, -1);
                    }
                }
            });
        }
        return holder;
    }

    /**
     * The footer position (position == items.size()) is skipped because its look is fixed in
     * buildViewHolder.
     */
    public void bindMember(MemberViewHolder holder, int position) {
        if (position < items.size()) {
            Member member = items.get(position);
            holder.name.setText(member.getName());
            // A member counts as the default one when its id is the owning user's id followed by
            // "-0". It gets the default label and can never show the remove button.
            boolean isDefault = member.getMemberId().equals(member.getUser().getUserId() + "-0");
            holder.defaultLabel.setVisibility(isDefault ? View.VISIBLE : View.GONE);
            holder.removeButton.setVisibility(!isDefault && mode == MODE_SORT ? View.VISIBLE : View.GONE);
            int color = SkinManager.getInstance().getResources().getColor("skin_color_text_primary");
            holder.name.setTextColor(color);
            // The skin's primary text color is used for both the name and the icon tint unless the
            // member has its own color string, which then tints only the icon stroke and fill.
            if (!TextUtils.isEmpty(member.getColor())) {
                color = Color.parseColor(member.getColor());
            }
            holder.icon.setImageDrawable(new LetterDrawable(member.getName(), Color.BLACK));
            holder.icon.setStroke(color);
            holder.icon.setImageColor(color);
        }
    }


    @Override
    public int getItemCount() {
        return items.size() + 1; //包含添加按钮
    }

    /**
     * Deletes through the member service on a worker thread. An error is logged and its message
     * shown as a toast.
     */
    private void deleteMember(final Member member) {
        DataManager.getInstance().getMemberService()
                .removeMember(getContext(), member)
                .compose(JZApp.<Integer>workerThreadChange())
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error("deleteMember ->" + member.getName() + "failed!", e);
                        Toast.makeText(getContext().getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(Integer integer) {
                        handleDeleted(integer);
                    }

                    public void handleDeleted(Integer integer) {
                        // A count of 0 means no row was removed, so the list is left as is.
                        // Otherwise the member leaves items and a BusEvent with code 2 carries it
                        // to bus listeners.
                        if (integer > 0) {
                            items.remove(member);
                            JZApp.getEBus().post(new BusEvent(member, 2));
                        }
                    }
                });
    }

    /**
     * Keeps a reference to its adapter so that drag callbacks can switch the adapter's mode.
     */
    static class MemberViewHolder extends BaseSortViewHolder {

        private MemberManageAdapter adapter;
        JZImageView icon;
        TextView name;
        View removeButton;
        TextView defaultLabel;

        public MemberViewHolder(MemberManageAdapter adapter, View itemView) {
            super(adapter, itemView);
            this.adapter = adapter;
            icon = (JZImageView) itemView.findViewById(R.id.ic_add);
            name = (TextView) itemView.findViewById(R.id.member_name);
            removeButton = itemView.findViewById(R.id.member_remove);
            defaultLabel = (TextView) itemView.findViewById(R.id.member_default);
        }

        @Override
        public void onItemSelected() {
            if (adapter.getMode() != MODE_SORT) {
                adapter.setMode(MODE_SORT, getAdapterPosition());
                Analytics.onEvent(JZApp.getAppContext(), "member_sort", "成员-排序");
            }
            itemView.setScaleX(1.1f);
            itemView.setScaleY(1.1f);
        }

        @Override
        public void onItemClear() {
            itemView.setScaleX(1f);
            itemView.setScaleY(1f);
            super.onItemClear();
        }
    }

    /**
     * Source-only marker for int parameters and fields that hold MODE_NORMAL or MODE_SORT.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SortMode {

    }

    public static final int MODE_NORMAL = 0;
    public static final int MODE_SORT = 1;

}
