/*
 * Lists the user's fund accounts in a RecyclerView as gradient cards; credit card rows also show
 * their limit and the days to the next billing or repayment date. Starting a drag on a row
 * switches the adapter to sort mode, which shows the delete icons, and leaving sort mode stores
 * the new order through the fund account service. Deletion goes through two dialogs and then a
 * service call chosen by the account's parent type. On success it removes the row and posts an
 * event bus message. Each record's name holds the fund id, which keys creditInfos and every row
 * lookup.
 */
package com.lormevio.accounting.adapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.helper.ItemTouchHelperAdapter;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.event.AccountUpdateEvent;
import com.lormevio.accounting.event.EditModeEvent;
import com.lormevio.accounting.event.UserChangedEvent;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.data.CreditBillItem;
import com.lormevio.accounting.data.SortableRecord;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.FundAccountDetailActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoanOwedRecordActivity;
import com.lormevio.accounting.ui.GradientBackgroundDrawable;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import rx.functions.Action1;
import rx.Subscriber;

/**
 * 资金账户列表适配器
 */
public class FundAccountAdapter extends BaseSortAdapter<SortableRecord> implements ItemTouchHelperAdapter {

    /**
     * Normal display mode; TYPE_SORT is the drag-and-delete mode.
     */
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_SORT = 1;
    /**
     * Credit bill info keyed by fund id. updateCredit fills it, and it is read when binding credit
     * card rows and when deleting them.
     */
    private HashMap<String, CreditBillItem> creditInfos = new HashMap<>(2);
    /**
     * Current mode, changed only through changeMode so the order save and row refresh happen with
     * it.
     */
    private int mode = TYPE_NORMAL;

    public FundAccountAdapter(RecyclerView v) {
        super(v);
        // Swiping is turned off, so rows can only be dragged.
        getTouchCallback().setSwipeEnable(false);
    }

    /**
     * With rightNow false, the list and the credit cache are replaced. With true, the new records
     * are appended and cached credit info is kept. Null data changes nothing.
     */
    @Override
    public void setData(List data, boolean rightNow) {
        if (data != null) {
            if (!rightNow) {
                this.items.clear();
                creditInfos.clear();
            }
            this.items.addAll(data);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Caches the bill info under its account's fund id, replacing any earlier entry, and refreshes
     * only the matching row. If no row has that id, the info is just kept for a later bind.
     */
    public void updateCredit(CreditBillItem data) {
        String fundId = data.getCreditExtra().getFundAccount().getFundId();
        creditInfos.put(fundId, data);
        int index = -1;
        for (int i = 0, size = items.size(); i < size; i++) {
            if (fundId.equals(items.get(i).getName())){
                index = i;
                break;
            }
        }
        if (index >= 0)
            notifyItemChanged(index);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Derives the id from the fund id's hash so it follows the account rather than its
        // position; out-of-range positions fall back to the position itself.
        return position < getItemCount() ? items.get(position).getName().hashCode() : position;
    }

    public AccountViewHolder createAccountViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.list_fund_account_left, parent, false);
        final AccountViewHolder holder = new AccountViewHolder(this, view);
        holder.itemView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is checked because the holder can report -1 or a stale index while
                // the list is changing.
                int position = holder.getAdapterPosition();
                if (position >= 0 && position < items.size()) {
                    String fundId = items.get(position).getName();
                    String fundType = items.get(position).getTag();
                    // Types 10 and 11 open the loan record screen. All others open the account
                    // detail screen, and type 3 also logs a credit detail event.
                    if ("10".equals(fundType) || "11".equals(fundType)) {
                        Intent intent = LoanOwedRecordActivity.createIntent(getContext(),fundId);
                        getContext().startActivity(intent);
                    }else {
                        Intent intent = FundAccountDetailActivity.newIntent(getContext(), fundId);
                        getContext().startActivity(intent);
                        if ("3".equals(fundType)) Analytics.onEvent(JZApp.getAppContext(), "credit_detail", "信用卡详情");
                    }
                    // Tapping a row also leaves sort mode, which saves the order if sorting was
                    // on.
                    setMode(TYPE_NORMAL);
                } else {
                    new Logger().d("onClick with illegal adapter position !");
                }
            }
        });

        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is validated inside confirmDelete.
                confirmDelete(holder.getAdapterPosition());
            }
        });
        return holder;
    }

    public void bindAccountViewHolder(AccountViewHolder holder, int position) {
        holder.container.postInvalidate();
        SortableRecord data = items.get(position);
        if (TextUtils.isEmpty(data.getMemo())) {
            holder.memoView.setVisibility(View.GONE);
        } else {
            holder.memoView.setVisibility(View.VISIBLE);
            holder.memoView.setText(data.getMemo());
        }
        // In normal mode the delete icon is INVISIBLE rather than GONE, so it keeps its space and
        // the layout does not shift between modes.
        if (mode == TYPE_SORT) {
            holder.deleteView.setVisibility(View.VISIBLE);
        } else {
            holder.deleteView.setVisibility(View.INVISIBLE);
        }
        holder.nameView.setText(data.getIconName());
        // A zero amount may be negative zero; Math.abs turns it into 0.0 so it is not printed with
        // a minus sign.
        double left = data.getAmount() == 0 ? Math.abs(data.getAmount()) : data.getAmount();
        holder.moneyView.setText(AppUtils.formatMoney(left, false, false));
        // Both strings must be colour strings that Color.parseColor accepts, such as #RRGGBB, or
        // it throws IllegalArgumentException.
        int startColor = Color.parseColor(data.getTagType());
        int endColor = Color.parseColor(data.getNote());
        holder.itemView.setBackgroundDrawable(new GradientBackgroundDrawable(getContext(), startColor, endColor));
        holder.iconView.setImageName(data.getColorHex());

        // For credit card rows the memo moves to the credit memo line, and memoView shows the
        // credit limit instead.
        if ("3".equals(data.getTag())) {
            if (!TextUtils.isEmpty(data.getMemo())){
                holder.creditMemoView.setText(data.getMemo());
                holder.creditMemoView.setVisibility(View.VISIBLE);
                holder.creditMemoDivider.setVisibility(View.VISIBLE);
            } else {
                holder.creditMemoView.setVisibility(View.GONE);
                holder.creditMemoDivider.setVisibility(View.GONE);
            }

            CreditBillItem info = creditInfos.get(data.getName());
            // With no cached bill info the limit is shown as 0.00 and no date line appears.
            if (info == null) {
                holder.memoView.setVisibility(View.VISIBLE);
                holder.memoView.setText(String.format("信用卡额度%.02f", 0f));
                holder.creditDateView.setVisibility(View.GONE);
            } else {
                // The nearer of the two dates is shown. For example, 3 days to billing and 10 to
                // repayment shows the billing date, and equal counts fall to the repayment branch.
                // A count of zero shows the today text instead of a number.
                if (info.getDaysToBillDate() < info.getDaysToRepayDate()) {
                    holder.memoView.setVisibility(View.VISIBLE);
                    holder.creditDateView.setVisibility(View.VISIBLE);
                    holder.memoView.setText(String.format("信用卡额度%.02f", info.getCreditExtra().getQuota()));
                    if (info.getDaysToBillDate() == 0) {
                        holder.creditDateView.setText("今天是账单日");
                    } else {
                        holder.creditDateView.setText(String.format(Locale.getDefault(), "距账单日%d天", info.getDaysToBillDate()));
                    }
                } else {
                    holder.creditDateView.setVisibility(View.VISIBLE);
                    holder.memoView.setVisibility(View.VISIBLE);
                    holder.memoView.setText(String.format("信用卡额度%.02f", info.getCreditExtra().getQuota()));
                    if (info.getDaysToRepayDate() == 0) {
                        holder.creditDateView.setText("今天是还款日");
                    } else {
                        holder.creditDateView.setText(String.format(Locale.getDefault(), "距还款日%d天", info.getDaysToRepayDate()));
                    }
                }
            }
        } else {
            // Non-credit rows hide the credit views, which a recycled holder may still have
            // visible.
            holder.creditDateView.setVisibility(View.GONE);
            holder.creditMemoView.setVisibility(View.GONE);
            holder.creditMemoDivider.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        Log.d("onItemMove", String.format("from %d to %d", fromPosition, toPosition));
        // A move onto a position past the last item is refused and reported as not handled.
        if (toPosition < items.size()) {
            super.onItemMove(fromPosition, toPosition);
            return true;
        }
        return false;
    }

    /**
     * Swipe dismissal is turned off in the constructor, so nothing is done here.
     */
    @Override
    public void onItemDismiss(int position) {

    }

    /**
     * Logs the delete event and refuses to delete the only account; otherwise it asks for
     * confirmation. The fund id is read before the dialog opens, so the choice follows that
     * account even if rows move meanwhile.
     */
    private void confirmDelete(final int adapterPosition) {
        if (adapterPosition >= 0 && adapterPosition < items.size()) {
            Analytics.onEvent(JZApp.getAppContext(),"fund_delete","资金-删除");
            if (items.size() == 1) {
                Toast.makeText(getContext(), "至少要保留一个资金账户哦", Toast.LENGTH_SHORT).show();
            } else {
                final String fundId = items.get(adapterPosition).getName();
                new AlertDialog.Builder(getContext()).setMessage("确认要删除该资金账户么？")
                        .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteFundAccount(fundId);
                            }
                        }).setNegativeButton("取消", null).show();
            }
        }
    }

    /**
     * Loads the full account, then asks whether its records should go too. The positive button
     * deletes only the account (cascade false), and the negative button deletes its records as
     * well. Loan accounts, whose parent id is 10 or 11, get their own wording.
     */
    private void deleteFundAccount(String fundId) {
        DataManager.getInstance().getFundAccountService()
                .getFundAccountById(getContext(), JZApp.getCurrentUser(), fundId)
                .compose(JZApp.workerThreadChange())
                .subscribe(new Action1<FundAccount>() {
                    @Override
                    public void call(final FundAccount account) {
                        final String fundId = account.getParent().getFundId();
                        new AlertDialog.Builder(getContext()).setMessage(isLoanType(fundId) ?
                                "删除该账户后，是否将该借贷及相关账户的流水彻底删除，或仅删账户重建借贷后恢复数据？" : "删除该资金账户后，是否将展示在首页和报表的流水一并删除？")
                                .setPositiveButton(isLoanType(fundId) ? "仅删账户保留数据" : "仅删除资金账户",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                deleteAccount(account, false);
                                            }
                                        }).setNegativeButton(isLoanType(fundId) ? "彻底删除" : "一并删除",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteAccount(account, true);
                                    }
                                }).show();
                    }
                });
    }

    /**
     * Takes a parent fund id; 10 and 11 are the same codes the row click treats as loan types.
     */
    private boolean isLoanType(String fundId) {
        return fundId.equals("10") || fundId.equals("11");
    }

    /**
     * Source-only marker for the mode ints TYPE_NORMAL and TYPE_SORT. It declares no allowed
     * values, so any int is accepted.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ModeDef {
    }

    @ModeDef
    public int getMode() {
        return mode;
    }

    public void setMode(@ModeDef int mode) {
        changeMode(mode, -1);
    }

    /**
     * Does nothing when the mode is unchanged, and switching back to normal saves the current
     * order first. When item is a valid position, every other row is refreshed and that row is
     * left alone, so a row being dragged keeps its view. For example, with 5 rows and item 2 the
     * refreshed ranges are 0-1 and 3-4. Every actual change posts an EditModeEvent.
     */
    public void changeMode(@ModeDef int mode, int item) {
        if (this.mode != mode) {
            this.mode = mode;
            if (mode == TYPE_NORMAL) {
                saveOrder();
            }
            if (item >= 0 && item < items.size()) {
                notifyItemRangeChanged(0, item);
                notifyItemRangeChanged(item + 1, items.size() - item - 1);
            } else {
                notifyItemRangeChanged(0, getItemCount());
            }
            JZApp.getEBus().post(new EditModeEvent());
        }
    }

    /**
     * Numbers the accounts from 1 in current list order and sends only id, user and order to be
     * stored.
     */
    public void saveOrder() {
        List<FundAccount> accounts = new ArrayList<>(items.size());
        int n = 1;
        for (SortableRecord record : items) {
            FundAccount acc = new FundAccount(record.getName());
            acc.setUser(JZApp.getCurrentUser());
            acc.setOrder(n++);
            accounts.add(acc);
        }
        persistOrder(accounts);
    }

    /**
     * A finished update schedules a delayed sync; a failure is only logged, with no retry.
     */
    private void persistOrder(List<FundAccount> data) {
        DataManager.getInstance().getFundAccountService().updateFundAccountsOrder(JZApp.getAppContext(), data)
                .compose(JZApp.workerThreadChange()).subscribe(new Subscriber<Integer>() {
            @Override
            public void onCompleted() {
                JZApp.doDelaySync();
            }

            @Override
            public void onError(Throwable e) {
                new Logger().info("saveOrder failed!", e);
            }

            public void onNext(Integer integer) {
                new Logger().info("saveOrder ok, change count %d", integer);
            }
        });
    }

    /**
     * Picks the service by parent type. Loan accounts (10, 11) use the loan delete, and credit
     * accounts (3) with cached bill info delete the cached credit extra. All others, including
     * credit accounts not yet in the cache, use the plain delete. The row is removed only when the
     * result count is above zero; a zero count shows nothing.
     */
    private void deleteAccount(final FundAccount account, final boolean cascade) {
        User user = JZApp.getCurrentUser();
        String parentId = account.getParent().getFundId();
        if ("10".equals(parentId) || "11".equals(parentId)) {
            DataManager.getInstance().getFundAccountService().queryAndDeleteLoanOwedAccount(getContext(), user, account, cascade)
                    .compose(JZApp.workerThreadChange()).subscribe(new Subscriber<Integer>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    Toast.makeText(getContext(), "删除失败", Toast.LENGTH_SHORT).show();
                }

                public void onNext(Integer integer) {
                    if (integer > 0) {
                        Toast.makeText(getContext(), "删除成功", Toast.LENGTH_SHORT).show();
                        // The loan branch always reports a plain account update rather than a user
                        // change, whatever cascade is.
                        removeFromList(account, false);
                    }
                }
            });
        } else if ("3".equals(parentId) && creditInfos.containsKey(account.getFundId())) {
            CreditExtra creditExtra = creditInfos.get(account.getFundId()).getCreditExtra();
            DataManager.getInstance().getCreditExtraService().deleteCreditExtra(getContext(), creditExtra, cascade)
                    .compose(JZApp.workerThreadChange()).subscribe(new Subscriber<Integer>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    Toast.makeText(getContext(), "删除失败", Toast.LENGTH_SHORT).show();
                }

                public void onNext(Integer integer) {
                    if (integer > 0) {
                        Toast.makeText(getContext(), "删除成功", Toast.LENGTH_SHORT).show();
                        removeFromList(account, cascade);
                    }
                }
            });
        } else {
            DataManager.getInstance().getFundAccountService().deleteFundAccount(getContext(), account, cascade)
                    .compose(JZApp.workerThreadChange()).subscribe(new Action1<Integer>() {
                @Override
                public void call(Integer res) {
                    if (res > 0) {
                        Toast.makeText(getContext(), "删除成功", Toast.LENGTH_SHORT).show();
                        removeFromList(account, cascade);
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    Toast.makeText(getContext(), "删除失败", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Removes the first row whose fund id matches. It then posts a user changed event when records
     * were deleted with the account, or an account update event otherwise, and schedules a delayed
     * sync.
     */
    private void removeFromList(FundAccount account, boolean cascade) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getName().equals(account.getFundId())) {
                items.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
        if (cascade) {
            JZApp.getEBus().post(new UserChangedEvent(JZApp.getCurrentUser()));
        } else {
            JZApp.getEBus().post(new AccountUpdateEvent(account, 2));
        }
        JZApp.doDelaySync();
    }

    public static class AccountViewHolder extends BaseSortViewHolder {

        /**
         * The owning adapter, used to read and switch the mode when a drag starts.
         */
        private FundAccountAdapter parent;
        ViewGroup container;
        TextView nameView;
        JZImageView iconView;
        TextView memoView;
        TextView moneyView;
        ImageView deleteView;
        TextView creditDateView;
        View creditMemoDivider;
        TextView creditMemoView;

        public AccountViewHolder(FundAccountAdapter parent, View itemView) {
            super(parent, itemView);
            this.parent = parent;
            container = (ViewGroup) itemView.findViewById(R.id.container_view);
            nameView = (TextView) itemView.findViewById(R.id.account_name);
            memoView = (TextView) itemView.findViewById(R.id.account_memo);
            moneyView = (TextView) itemView.findViewById(R.id.account_left_money);
            iconView = (JZImageView) itemView.findViewById(R.id.fund_icon);
            deleteView = (ImageView) itemView.findViewById(R.id.delete_account);
            creditDateView = (TextView) itemView.findViewById(R.id.credit_date);
            creditMemoDivider = itemView.findViewById(R.id.credit_memo_div);
            creditMemoView = (TextView) itemView.findViewById(R.id.credit_memo);
        }

        /**
         * Starting a drag enters sort mode and passes this row's position so the row is not
         * rebound. It also enlarges the row by 10 percent.
         */
        @Override
        public void onItemSelected() {
            if (parent.getMode() != TYPE_SORT) {
                parent.changeMode(TYPE_SORT, getAdapterPosition());
                Analytics.onEvent(JZApp.getAppContext(),"fund_sort","资金-排序");
            }
            itemView.setScaleX(1.1f);
            itemView.setScaleY(1.1f);
        }

        /**
         * Restores the normal size before the base class finishes the drag.
         */
        @Override
        public void onItemClear() {
            itemView.setScaleX(1f);
            itemView.setScaleY(1f);
            super.onItemClear();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // There is a single view type, so every holder is an AccountViewHolder.
        bindAccountViewHolder((AccountViewHolder)holder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAccountViewHolder(parent,viewType);
    }
}
