/*
 * Feeds a RecyclerView with a flat list of day-header rows and income or expense charge rows,
 * followed by one extra footer slot that shows a loading indicator. Rows enter through
 * updateItems, are mapped to view types by getItemViewType, and are bound in the payload-aware
 * onBindViewHolder, which also derives each charge row's edit state from editPosition and from
 * payload strings. Tapping a charge's icon toggles editPosition, which sends HIDE_EDIT to the
 * previous row and SHOW_EDIT to the new one. The edit button posts an EditChargeEvent on the app
 * bus, while delete removes the row locally, adjusts or drops its day header, and then deletes the
 * charge from storage. The loading and hasMore flags, read and written under the adapter's
 * monitor, drive the footer and the near-end load-more trigger.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.view.ViewPropertyAnimatorCompatSet;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeDaySummary;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.DayGroupItem;
import com.lormevio.accounting.data.EditChargeEvent;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.AccountEvent;
import com.lormevio.accounting.jz.ChargeImageActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ImageFileUtils;
import com.lormevio.accounting.util.ImageTransforms;
import com.lormevio.accounting.util.LoadMoreHelper;
import com.lormevio.accounting.util.Logger;
import com.skin.loader.SkinManager;
import com.skin.loader.SkinResources;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DailyRecordAdapter extends RecyclerView.Adapter {

    private Logger logger = new Logger();

    /**
     * View type codes stored in DayGroupItem.viewType and returned unchanged by getItemViewType;
     * TYPE_FOOTER (3) is used only for the extra slot after the last row.
     */
    private static final int TYPE_NODE = 0;
    private static final int TYPE_INCOME = 1;
    private static final int TYPE_EXPENSE = 2;
    /**
     * Rows in display order; each charge row is expected to follow the header row of its day,
     * which deleteItem relies on when it walks backward to find that header.
     */
    private List<DayGroupItem> items = new ArrayList<>();
    private RecyclerView recyclerView;
    private Context context;
    private LoadMoreHelper.OnLoadMoreListener listener;
    /**
     * Volatile fields, additionally accessed through synchronized getters and setters.
     */
    private volatile boolean loading = false;
    private volatile boolean hasMore = false;
    /**
     * Last position counted as already animated in; getAnimationDelay staggers later rows from
     * here, and updateAnimatedPosition only moves it forward.
     */
    private int animatedPosition = -1;
    private long animationStartTime;
    /**
     * Adapter position of the charge row currently showing its edit and delete buttons, or -1 when
     * no row does.
     */
    private int editPosition = -1;
    /**
     * Always renders two decimals, e.g. 12.5 becomes "12.50" and 3 becomes "3.00".
     */
    private DecimalFormat amountFormat = new DecimalFormat("0.00");

    private List<Transformation> transformations;

    public DailyRecordAdapter(Context context, RecyclerView recyclerView) {
        this.context = context;
        this.recyclerView = recyclerView;

        // Both transforms are shared by every image load and run in list order: crop first, then
        // round the corners with a radius of 3dp in pixels, e.g. 6px at density 2.0.
        final float density = context.getResources().getDisplayMetrics().density;
        transformations = new ArrayList<>(2);
        transformations.add(new ImageTransforms.CropTransform());
        transformations.add(new ImageTransforms.RoundCornerTransformation(3.0f * density));
    }

    public void setLoadMoreListener(LoadMoreHelper.OnLoadMoreListener listener) {
        this.listener = listener;
    }

    public synchronized void setLoading(boolean yes) {
        this.loading = yes;
        // The footer lives at position items.size(), the extra slot that getItemCount adds, so
        // this rebinds only the footer and it shows or hides its content to match the new flag.
        notifyItemChanged(items.size());

    }

    public synchronized boolean isLoading() {
        return loading;
    }

    /**
     * While not loading, hasMore is forced to false whatever is passed. While loading, a true
     * value is replaced by listener.reloadData()'s result when a listener is set.
     */
    public synchronized void setHasMore(boolean yes) {
        if (!isLoading()) {
            this.hasMore = false;
        } else if (listener != null && yes) {
            this.hasMore = listener.reloadData();
        } else
            this.hasMore = yes;
    }

    public synchronized boolean hasMore() {
        return hasMore;
    }


    /**
     * The compare-and-notify step runs in the subscriber of an Observable composed with
     * JZApp.workerThreadChange(), not directly in this call; passing the current position does
     * nothing.
     */
    public void setEditPosition(final int position) {
        Observable.just(1).compose(JZApp.workerThreadChange())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        if (editPosition != position) {
                            int oldPosition = editPosition;
                            editPosition = position;
                            // Moving from row 4 to row 7 sends HIDE_EDIT to 4 and SHOW_EDIT to 7;
                            // passing -1 only hides the old row, and starting from -1 only shows
                            // the new one.
                            if (oldPosition >= 0) notifyItemChanged(oldPosition, HIDE_EDIT);
                            if (editPosition >= 0) notifyItemChanged(editPosition, SHOW_EDIT);
                        }
                    }
                });
    }

    public int getEditPosition() {
        return editPosition;
    }

    public Date getLastDate() {
        // getItemCount() > 1 means at least one real row besides the footer; the date is read from
        // the last row's chargeItem.
        return getItemCount() > 1 ? items.get(items.size() - 1).chargeItem.getDate() : null;
    }

    public void updateItems(List<DayGroupItem> newState, boolean append) {
        // Always notifies RecyclerView.
        updateItems(newState, append, true);
    }


    /**
     * Linear scan that skips header rows and matches on chargeId with equals; the list index
     * equals the adapter position because the footer comes after all rows. Returns -1 when no
     * charge matches.
     */
    public int findPosition(UserCharge charge) {
        int size = this.items.size();

        for (int i = 0; i < size; i++) {
            final DayGroupItem item = items.get(i);

            if (item.viewType == TYPE_NODE)
                continue;

            if (item.chargeItem.getChargeId().equals(charge.getChargeId()))
                return i;
        }
        return -1;
    }

    /**
     * With append the old rows stay and only the new range is announced, e.g. 10 rows plus 5 new
     * gives notifyItemRangeInserted(10, 5); without append the list is replaced and fully
     * refreshed. A null newState adds nothing, so a non-append call with null empties the list.
     * Passing notify=false leaves notifying to the caller.
     */
    public void updateItems(List<DayGroupItem> newState, boolean append, boolean notify) {
        int oldSize = items.size();
        if (!append) {
            items.clear();
        }
        if (newState != null) {
            items.addAll(newState);
        }

        if (notify) {
            if (append) {
                notifyItemRangeInserted(oldSize, items.size() - oldSize);
            } else
                notifyDataSetChanged();
        }
    }

    public List<DayGroupItem> getItems() {
        // Read-only view of the live list: callers see later changes but cannot modify it.
        return Collections.unmodifiableList(items);
    }

    private static final int TYPE_FOOTER = 3;


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        // Tapping the background of any row or of the footer closes whichever row has its edit
        // buttons open.
        View.OnClickListener clearEditState = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditPosition(-1);
            }
        };

        if (viewType == TYPE_FOOTER) {
            // The footer is a FrameLayout wrapping the inflated layout, so that layout's root
            // becomes child 0, which FooterViewHolder takes as its content view.
            FrameLayout layout = new FrameLayout(context);
            layout.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            LayoutInflater.from(context).inflate(R.layout.load_more_footer, layout, true);
            layout.setOnClickListener(clearEditState);

            holder = new FooterViewHolder(layout);
        } else if (viewType == TYPE_INCOME) {
            View view = LayoutInflater.from(context).inflate(R.layout.view_main_accounting_item_in, parent, false);
            view.setOnClickListener(clearEditState);
            // Button listeners are attached once when the holder is created and look up the
            // position at click time, so they remain correct after the holder is rebound
            // elsewhere.
            holder = setupItemClicks(new AccountingViewHolder(view));
        } else if (viewType == TYPE_EXPENSE) {
            View view = LayoutInflater.from(context).inflate(R.layout.view_main_accounting_item_out, parent, false);
            view.setOnClickListener(clearEditState);
            holder = setupItemClicks(new AccountingViewHolder(view));
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.view_main_accounting_item_node, parent, false);
            view.setOnClickListener(clearEditState);
            holder = new NodeViewHolder(view);
        }
        return holder;
    }

    /**
     * Left empty because the payload overload below is overridden, and RecyclerView calls that
     * one, so all binding happens there.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    /**
     * Payload tokens passed to notifyItemChanged and compared with equals in onBindViewHolder; a
     * full rebind arrives with no payloads and keeps the base state.
     */
    public static final String SHOW_EDIT = "showEdit";
    public static final String HIDE_EDIT = "hideEdit";
    public static final String MODIFY = "modify";
    public static final String ADD = "add";

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        final int viewType = getItemViewType(position);
        if (viewType == TYPE_INCOME || viewType == TYPE_EXPENSE) {
            AccountingViewHolder avh = (AccountingViewHolder) holder;

            // The base state is set before bindItemHolder because that method chooses visibilities
            // from getState(): 1 shows the buttons, 0 shows the content.
            if (editPosition == position) {
                avh.setState(1);
            } else
                avh.setState(0);

            bindItemHolder(avh, position);
            // Payload states 2, 3, 5 and 6 are applied after binding, in payload order, so they
            // never reach the visibility branches in bindItemHolder.
            for (Object object : payloads) {
                if (HIDE_EDIT.equals(object)) {
                    avh.setState(3);
                } else if (SHOW_EDIT.equals(object)) {
                    avh.setState(2);
                } else if (MODIFY.equals(object)) {
                    avh.setState(5);
                } else if (ADD.equals(object)) {
                    avh.setState(6);
                }
            }
        } else if (viewType == TYPE_NODE) {
            NodeViewHolder nodeViewHolder = (NodeViewHolder) holder;
            bindNodeHolder(nodeViewHolder, position);
        } else {
            FooterViewHolder footer = ((FooterViewHolder) holder);
            // The footer content is visible only while loading; otherwise it is GONE.
            footer.content.setVisibility(isLoading() ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Throws when the row at this position is not a header, which means the list and the requested
     * view type disagree.
     */
    private void bindNodeHolder(NodeViewHolder nodeViewHolder, int position) {
        final DayGroupItem dayGroupItem = items.get(position);
        if (dayGroupItem.viewType != TYPE_NODE) {
            throw new IllegalStateException("类型不匹配！");
        }

        final ChargeDaySummary summary = dayGroupItem.dayHeader;
        String chargeStr = AppUtils.formatMoney(summary.getTotal(), true, false);
        SkinResources resources = SkinManager.getInstance().getResources();

        final int white = resources.getColor("skin_color_text_primary");
        final int primary = resources.getColor("skin_color_text_second");

        double total = summary.getTotal();

        // A negative day total swaps the two text views and their colors. For a total of -35,
        // totalEarn shows the date in the secondary color and the date view shows the money string
        // in the primary color; zero or positive totals use the normal layout.
        if (total < 0) {
            nodeViewHolder.totalEarn.setText(summary.getDate());
            nodeViewHolder.date.setText(chargeStr);

            nodeViewHolder.totalEarn.setTextColor(primary);
            nodeViewHolder.date.setTextColor(white);
        } else {

            nodeViewHolder.totalEarn.setText(chargeStr);
            nodeViewHolder.date.setText(summary.getDate());

            nodeViewHolder.totalEarn.setTextColor(white);
            nodeViewHolder.date.setTextColor(primary);
        }

    }

    private AccountingViewHolder setupItemClicks(final AccountingViewHolder holder) {
        holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 只有在完全显示的情况下才能进行删除
                if (ViewCompat.getAlpha(v) < 1.0f || v.getTranslationX() != 0) {
                    logger.d("delete item on Animation");
                    return;
                }

                final int adapterPosition = holder.getAdapterPosition();
                // getAdapterPosition() gives -1 when the holder has no current position; the upper
                // bound is items.size(), which excludes the footer slot.
                if (adapterPosition < 0 || adapterPosition >= items.size()) {
                    logger.d("delete unknown position->%d", adapterPosition);
                } else {
                    Analytics.onEvent(JZApp.getAppContext(), "main_record_delete",
                            "首页图标删除");

                    // Cleared without sending HIDE_EDIT because deleteItem ends with
                    // notifyDataSetChanged, which rebinds every row.
                    editPosition = -1;
                    deleteItem(adapterPosition);
                }
            }
        });
        holder.editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition < 0 || adapterPosition >= items.size()) {
                    logger.d("edit unknown position->%d", adapterPosition);
                } else {
                    Analytics.onEvent(JZApp.getAppContext(), "main_record_edit",
                            "首页图标编辑");

                    ChargeItemData itemData = items.get(adapterPosition).chargeItem;

                    EditChargeEvent eventData = new EditChargeEvent(itemData);

                    // Only posts the event; the row itself is not changed here.
                    JZApp.getEBus().post(eventData);
                }

            }
        });
        holder.typeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 切换当前项的编辑状态
                final int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition < 0 || adapterPosition >= items.size()) {
                    logger.d("typeIcon, unknown position->%d", adapterPosition);
                    return;
                }

                // Tapping the icon of the row that is already open closes it; tapping any other
                // row's icon moves the edit state to that row.
                if (editPosition == adapterPosition) {
                    setEditPosition(-1);
                } else {
                    setEditPosition(adapterPosition);
                }
            }
        });
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition < 0 || adapterPosition >= items.size()) {
                    logger.d("image, unknown position->%d", adapterPosition);
                    return;
                }

                ChargeItemData itemData = items.get(adapterPosition).chargeItem;
                String url = itemData.getImageUrl();
                // The image viewer opens only when the charge has a non-empty image URL.
                if (!TextUtils.isEmpty(url)) {
                    Intent intent = ChargeImageActivity.createIntent(context, itemData);
                    context.startActivity(intent);
                }
            }
        });

        return holder;

    }

    /**
     * Throws unless the row is a charge row. Besides filling in icon, money, memo and image, this
     * method sets button and content visibility, may trigger loading more rows, and hides the
     * bottom divider on the last row.
     */
    private void bindItemHolder(AccountingViewHolder dataHolder, int position) {
        final int viewType = items.get(position).viewType;
        if (viewType != TYPE_INCOME && viewType != TYPE_EXPENSE) {
            throw new IllegalStateException("类型不匹配！");
        }

        final ChargeItemData data = items.get(position).chargeItem;
        dataHolder.typeIcon.setBackgroundResource(R.drawable.list_selector_round);


        int bt_fill = SkinManager.getInstance().getResources().getColor("skin_color_bt_fill");
        if (bt_fill == Color.WHITE) bt_fill = Color.WHITE;

        int chargeColor = Color.BLACK;
        try {
            // If parsing the charge's color string throws for any reason, the icon keeps black as
            // its color.
            chargeColor = Color.parseColor(data.getColor());
        } catch (Exception e) {
        }

        dataHolder.typeIcon.setImageState(new JZImageView.ImageStateBuilder()
                .image(data.getIcon())
                .fillColor(bt_fill)
                .imageColor(chargeColor)
                .strokeColor(chargeColor));

        // The prefix comes from the charge, so for example "-" with 8.0 gives "-8.00".
        String chargeStr = data.getMoneyPrefix() + amountFormat.format(data.getMoney());
        dataHolder.money.setText(chargeStr);
        dataHolder.memo.setText(data.getMemo());
        if (TextUtils.isEmpty(data.getImageUrl())) {
            // Cancelling first keeps a pending load started for this holder's earlier row from
            // landing here after the image is cleared.
            Picasso.with(context)
                    .cancelRequest(dataHolder.image);
            dataHolder.image.setImageResource(0);
        } else {
            // The path is resolved through ImageFileUtils, passed through the shared crop and
            // round transforms, and fit() scales it to the view's measured size.
            Picasso.with(context)
                    .load(ImageFileUtils.resolveImage(context, data.getImageUrl()))
                    .transform(transformations)
                    .fit()
                    .noFade()
                    .into(dataHolder.image);
        }

        // Only states 1 and 0 change visibility; any other state leaves the views as they already
        // are.
        if (dataHolder.getState() == 1) {
            dataHolder.money.setVisibility(View.INVISIBLE);
            dataHolder.image.setVisibility(View.INVISIBLE);
            dataHolder.memo.setVisibility(View.INVISIBLE);
            dataHolder.editBtn.setVisibility(View.VISIBLE);
            dataHolder.deleteBtn.setVisibility(View.VISIBLE);
        } else if (dataHolder.getState() == 0) {
            dataHolder.money.setVisibility(View.VISIBLE);
            dataHolder.image.setVisibility(View.VISIBLE);
            dataHolder.memo.setVisibility(View.VISIBLE);
            dataHolder.editBtn.setVisibility(View.INVISIBLE);
            dataHolder.deleteBtn.setVisibility(View.INVISIBLE);
        }


        // 绑定到列表末尾附近时尝试加载更多
        if (isLoading() && !hasMore() && position >= getItemCount() - 2) {
            // getItemCount() - 2 is the last real row because the footer holds the final slot:
            // with 20 rows the count is 21, so binding position 19 triggers this. While loading
            // with a listener set, setHasMore(true) stores the result of listener.reloadData().
            setHasMore(true);
        }

        // The divider under the last row is hidden unless loading, in which case the footer
        // follows it.
        if (position == items.size() - 1 && !loading)
            dataHolder.lineBottom.setVisibility(View.GONE);
        else
            dataHolder.lineBottom.setVisibility(View.VISIBLE);
    }

    public void advanceAnimatedPosition() {
        animatedPosition++;
    }

    public void updateAnimatedPosition(int position) {
        // Never moves animatedPosition backward.
        if (animatedPosition < position) {
            animatedPosition = position;
        }
    }

    private void deleteItem(final int position) {

        // Rejects position 0, which holds a header in a well-formed list, as well as the footer
        // slot and any index past it.
        if (position <= 0 || position >= getItemCount() - 1) {
            logger.d("deleteItem with invalidate position !");
            return;
        }

        final DayGroupItem dayGroupItem = items.get(position);
        if (dayGroupItem.viewType == TYPE_NODE) {
            logger.d("deleteItem with invalidate position ! 删除日节点？？？");
            return;
        }

        // 找到父结点，对其集合进行操作操作
        int parentIndex = position;
        // Walks backward to the nearest header row, which is the day this charge belongs to.
        do {
            if (parentIndex < 0) {
                logger.d("deleteItem, dayNode not found !");
                return;
            }

            if (items.get(parentIndex).viewType == TYPE_NODE) break;
            parentIndex--;
        } while (true);

        final ChargeItemData data = dayGroupItem.chargeItem;
        final ChargeDaySummary daySummary = items.get(parentIndex).dayHeader;


        // When this is the day's only charge, both rows go. The charge is removed first because
        // parentIndex is smaller than position, so the header's index is still valid afterward.
        if (daySummary.getCount() == 1) {
            // 移除日结点和当前数据
            items.remove(position);
            items.remove(parentIndex);
        } else {
            items.remove(position);
            // 存在相同天的数据，从当天结余中扣除当前数据
            double total = daySummary.getTotal();
            // A row with type 0 and money 20 turns a total of 50 into 30; any other type adds the
            // money, so 50 becomes 70.
            total += data.getType() == 0 ? -data.getMoney() : data.getMoney();

            daySummary.setTotal(total);
            daySummary.setCount(daySummary.getCount() - 1);

        }

        // 数据库移除数据
        notifyDataSetChanged();
        // The list is already updated before the storage delete starts. On success onNext posts
        // AccountEvent(null, 2) and onCompleted calls JZApp.doDelaySync().
        DataManager.getInstance().getUserChargeService().deleteChargeById(context, data.getChargeId()).compose(JZApp.workerThreadChange())
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onCompleted() {
                        JZApp.doDelaySync();
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.d("deleteChargeById failed", e);
                        // Reload from storage so the list shows the charge that is still stored.
                        JZApp.getEBus().post(new AccountEvent(null, 2));
                    }

                    @Override
                    public void onNext(Integer integer) {
                        JZApp.getEBus().post(new AccountEvent(null, 2));
                    }
                });
    }

    @Override
    public int getItemCount() {
        // One extra slot for the footer, so an empty list still reports 1.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position at or past items.size() is the footer, a negative position gives -1, and
        // an unknown stored type throws with the position in the message.
        if (position >= items.size()) return TYPE_FOOTER;
        if (position < 0) return -1;

        switch (items.get(position).viewType) {
            case TYPE_NODE:
                return TYPE_NODE;
            case TYPE_INCOME:
                return TYPE_INCOME;
            case TYPE_EXPENSE:
                return TYPE_EXPENSE;
            default:
                throw new IllegalStateException(String.format(Locale.getDefault(), "未找到%d位置的数据类型", position));
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // Cancels the image load and any running animations, then restores full alpha, scale and
        // translation so a holder stopped mid-animation comes back showing its content. The
        // image's alpha is set on its drawable, on a 0 to 255 scale.
        if (holder instanceof AccountingViewHolder) {
            AccountingViewHolder avh = (AccountingViewHolder) holder;

            Picasso.with(context)
                    .cancelRequest(avh.image);
            avh.money.animate().cancel();
            avh.image.animate().cancel();
            avh.memo.animate().cancel();
            avh.deleteBtn.animate().cancel();
            avh.editBtn.animate().cancel();

            avh.money.setAlpha(1.0f);
            if (avh.image.getDrawable() != null) avh.image.getDrawable().setAlpha(255);
            avh.memo.setAlpha(1.0f);
            avh.money.setScaleX(1.0f);
            avh.money.setScaleY(1.0f);
            avh.money.setTranslationX(0.0f);
            avh.money.setTranslationY(0.0f);
            avh.deleteBtn.setTranslationX(0.0f);
            avh.editBtn.setTranslationX(0.0f);
        }
        ViewCompat.animate(holder.itemView).cancel();
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Cancels the image load and animations only; unlike the detach path, it resets no view
        // properties.
        if (holder instanceof AccountingViewHolder) {
            AccountingViewHolder avh = (AccountingViewHolder) holder;

            Picasso.with(context)
                    .cancelRequest(avh.image);
            avh.money.animate().cancel();
            avh.image.animate().cancel();
            avh.memo.animate().cancel();
            avh.deleteBtn.animate().cancel();
            avh.editBtn.animate().cancel();
        }
        ViewCompat.animate(holder.itemView).cancel();
    }


    /**
     * Rows enter by sliding the icon or day node up from one list height below over 600ms after
     * the stagger delay, then fading in texts and lines for ANIMATION_DURATION starting at delay +
     * duration. For example, with a delay of 200 the slide starts at 200ms and the fades run from
     * 500ms to 800ms.
     */
    private void animateItemIn(RecyclerView.ViewHolder holder, final int position) {
        if (animationStartTime == -1) {
            animationStartTime = SystemClock.uptimeMillis();
        }

        AccountingItemAnimator.BounceInterpolator interpolator = new AccountingItemAnimator.BounceInterpolator();

        final int recyclerHeight = recyclerView.getHeight();
        final int delay = getAnimationDelay(position);
        final int duration = ANIMATION_DURATION ;
        ViewPropertyAnimatorCompatSet set = null;
        if (holder instanceof NodeViewHolder) {
            final NodeViewHolder nv = (NodeViewHolder) holder;

            ViewCompat.setTranslationY(nv.dayNode, recyclerHeight);
            ViewCompat.setAlpha(nv.date, 0.0f);
            ViewCompat.setAlpha(nv.totalEarn, 0.0f);
            ViewCompat.setAlpha(nv.lineBottom, 0.0f);
            ViewCompat.setAlpha(nv.lineTop, 0.0f);

            set = new ViewPropertyAnimatorCompatSet();
            set.play(ViewCompat.animate(nv.dayNode).translationY(0).setStartDelay(delay).setInterpolator(interpolator).setDuration(600))
                    .play(ViewCompat.animate(nv.date).alpha(1.0f).setStartDelay(delay + duration).setDuration(duration))
                    .play(ViewCompat.animate(nv.totalEarn).alpha(1.0f).setStartDelay(delay + duration).setDuration(duration))
                    .play(ViewCompat.animate(nv.lineBottom).alpha(1.0f).setStartDelay(delay + duration).setDuration(duration))
                    .play(ViewCompat.animate(nv.lineTop).alpha(1.0f).setStartDelay(delay + duration).setDuration(duration));

            set.setInterpolator(new DecelerateInterpolator());
            set.setListener(new ViewPropertyAnimatorListener() {
                @Override
                public void onAnimationStart(View view) {

                }

                @Override
                public void onAnimationEnd(View view) {
                    // Recording this position makes rows bound later count their stagger from
                    // here.
                    animatedPosition = position;
                }

                @Override
                public void onAnimationCancel(View view) {
                    // A cancelled entry marks the row as animated and jumps every view to its
                    // final position and opacity.
                    onAnimationEnd(view);
                    ViewCompat.setTranslationY(nv.dayNode, 0.0f);
                    ViewCompat.setAlpha(nv.date, 1.0f);
                    ViewCompat.setAlpha(nv.totalEarn, 1.0f);
                    ViewCompat.setAlpha(nv.lineBottom, 1.0f);
                    ViewCompat.setAlpha(nv.lineTop, 1.0f);
                }
            });
        } else if (holder instanceof AccountingViewHolder) {
            final AccountingViewHolder iv = (AccountingViewHolder) holder;
            ViewCompat.setTranslationY(iv.typeIcon, recyclerHeight);

            ViewCompat.setAlpha(iv.money, 0.0f);
            ViewCompat.setAlpha(iv.memo, 0.0f);
            ViewCompat.setAlpha(iv.image, 0.0f);

            ViewCompat.setAlpha(iv.lineBottom, 0.0f);
            ViewCompat.setAlpha(iv.lineTop, 0.0f);


            set = new ViewPropertyAnimatorCompatSet();
            set.play(ViewCompat.animate(iv.typeIcon).translationY(0).setStartDelay(delay).setInterpolator(interpolator).setDuration(600))
                    .play(ViewCompat.animate(iv.money).alpha(1.0f).setStartDelay(delay + duration).setDuration(duration))
                    .play(ViewCompat.animate(iv.memo).alpha(1.0f).setStartDelay(delay + duration).setDuration(duration))
                    .play(ViewCompat.animate(iv.image).alpha(1.0f).setStartDelay(delay + duration).setDuration(duration))
                    .play(ViewCompat.animate(iv.lineBottom).alpha(1.0f).setStartDelay(delay + duration).setDuration(duration))
                    .play(ViewCompat.animate(iv.lineTop).alpha(1.0f).setStartDelay(delay + duration).setDuration(duration));


            set.setInterpolator(new DecelerateInterpolator());

            set.setListener(new ViewPropertyAnimatorListener() {
                @Override
                public void onAnimationStart(View view) {

                }

                @Override
                public void onAnimationEnd(View view) {
                    animatedPosition = position;
                }

                @Override
                public void onAnimationCancel(View view) {
                    onAnimationEnd(view);
                    ViewCompat.setTranslationY(iv.typeIcon, 0.0f);
                    ViewCompat.setAlpha(iv.money, 1.0f);
                    ViewCompat.setAlpha(iv.memo, 1.0f);
                    ViewCompat.setAlpha(iv.image, 1.0f);
                    ViewCompat.setAlpha(iv.lineBottom, 1.0f);
                    ViewCompat.setAlpha(iv.lineTop, 1.0f);
                }
            });
        }

        if (set != null) set.start();
    }


    private static final int ITEM_DELAY_STEP = 100;

    private int getAnimationDelay(int position) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Delay is 100ms for each row past the larger of the first fully visible position and
        // animatedPosition, never below 0. With first visible 3, animatedPosition 5 and position
        // 8, the delay is (8 - 5) * 100 = 300. The cast requires the RecyclerView to use a
        // LinearLayoutManager.
        return Math.max(0, (position - Math.max(layoutManager.findFirstCompletelyVisibleItemPosition(), animatedPosition)) * ITEM_DELAY_STEP);
    }

    private static final int ANIMATION_DURATION = 300;

    /**
     * Holds the footer's first child, whose visibility tracks the loading flag.
     */
    private static class FooterViewHolder extends RecyclerView.ViewHolder {

        View content;

        FooterViewHolder(View view) {
            super(view);
            content = ((ViewGroup) view).getChildAt(0);
        }
    }


    /**
     * Holds the header row's views: totalEarn and date carry the texts that bindNodeHolder swaps
     * for negative totals, and the node and lines are the targets of the entry animation.
     */
    private static class NodeViewHolder extends RecyclerView.ViewHolder {

        final View dayNode;
        final TextView totalEarn;
        final TextView date;
        final View lineTop;
        final View lineBottom;

        NodeViewHolder(View view) {
            super(view);
            dayNode = view.findViewById(R.id.day_node);
            totalEarn = (TextView) view.findViewById(R.id.total_earn);
            date = (TextView) view.findViewById(R.id.date);
            lineTop = view.findViewById(R.id.line_top);
            lineBottom = view.findViewById(R.id.line_bottom);
        }
    }

}
