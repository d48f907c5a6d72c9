/*
 * A picker dialog that lists fund accounts in a RecyclerView, with one extra row at the end for
 * adding an account, and reports the chosen account to a FundAccountSelectListener. Callers fill
 * it through setFundAccounts, which either applies a given selection or restores the account id
 * last saved in preferences. selectAccount and selectPosition set the adapter's selected index and
 * then pass the result to the listener when one is set. Tapping an account saves its id, notifies
 * the listener and dismisses the dialog, while tapping the last row or the add button opens
 * FundAccountTypeActivity. After each show or list update the dialog's height is capped at a
 * dimension resource.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import rx.functions.Action1;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.jz.FundAccountTypeActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class FundAccountDialog extends PictureDialog implements View.OnClickListener {

    private RecyclerView fundList;
    private FundAccountAdapter adapter;
    /**
     * Pixel cap from a dimension resource, applied by adjustDialogHeight once layout has measured
     * the content.
     */
    private int maxHeight;
    private FundAccountSelectListener listener;
    private View dialogView;
    private View emptyView;

    /**
     * When true, setFundAccounts restores the saved last choice, or the first account, but only if
     * no account is selected yet.
     */
    private boolean autoSelectLast = true;

    public FundAccountDialog(Context context, FundAccountSelectListener listener) {
        super(context);
        setContentView(R.layout.view_fund_account_dialog);
        maxHeight = context.getResources().getDimensionPixelSize(R.dimen.bottom_dialog_max_height);
        this.listener = listener;
        findViewById(R.id.close).setOnClickListener(this);
        final TextView addButton = (TextView) findViewById(R.id.fund_add);
        // The icon arrives through an Observable and is set as the button's left drawable when it
        // is delivered.
        AppUtils.loadDrawable(context, R.drawable.ic_add).subscribe(new Action1<Drawable>() {
            @Override
            public void call(Drawable drawable) {
                addButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            }
        });
        addButton.setOnClickListener(this);
        fundList = (RecyclerView) findViewById(R.id.fund_list);
        dialogView = findViewById(R.id.dialog_view);
        // The same fund_add view serves both as the add button and as the empty-state view, so
        // setFundAccounts shows it only when there are no accounts.
        emptyView = findViewById(R.id.fund_add);
        fundList.setLayoutManager(new LinearLayoutManager(context));
        adapter = new FundAccountAdapter(context, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter always has accounts.size() + 1 rows, so the last position is the add
                // row; with 3 accounts, position 3 opens the add screen.
                if (position == adapter.getItemCount() - 1) {
                    openAddFundAccount();
                } else {
                    adapter.setSelectedIndex(position);
                    FundAccount account = adapter.getSelectedAccount();
                    if (FundAccountDialog.this.listener != null) {
                        FundAccountDialog.this.listener.onAccountSelected(account);
                    }
                    if (account != null) {
                        // Stored under the same key that setFundAccounts reads back to restore the
                        // choice the next time the list is filled.
                        AppUtils.putPreference(getContext(),
                                "SP_KEY_LAST_CHOOSE_FUND_ID", account.getFundId());
                    }
                    FundAccountDialog.this.dismiss();
                }
            }
        });
        fundList.setAdapter(adapter);

        // Draws a divider along the top edge of each visible child, inset by the list's horizontal
        // padding.
        fundList.addItemDecoration(new RecyclerView.ItemDecoration() {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                int childCount = parent.getChildCount();
                // The colour is read from the skin on every draw, so the divider follows a skin
                // change without the decoration being rebuilt.
                paint.setColor(com.skin.loader.SkinManager.getInstance().getResources().getColor("skin_color_divider"));
                for (int i = 0; i < childCount; i++) {
                    View item = parent.getChildAt(i);
                    c.drawLine(parent.getPaddingLeft(), item.getTop(),
                            parent.getWidth() - parent.getPaddingRight(), item.getTop(), paint);
                }
            }
        });
    }

    public void setAutoSelectLast(boolean autoSelectLast) {
        this.autoSelectLast = autoSelectLast;
    }

    /**
     * Matches by fund id rather than by object, so a FundAccount built from an id alone works. The
     * finally block reports the resulting selection on every path: null input or no match clears
     * the selection to -1 and the listener receives null.
     */
    public boolean selectAccount(FundAccount fundAccount) {
        try {
            if (fundAccount == null) {
                adapter.setSelectedIndex(-1);
                return false;
            }
            // The bound getItemCount() - 1 equals accounts.size(), so the trailing add row is
            // never compared.
            for (int i = 0; i < adapter.getItemCount() - 1; i++) {
                if (adapter.getAccounts().get(i).getFundId().equals(fundAccount.getFundId())) {
                    adapter.setSelectedIndex(i);
                    return true;
                }
            }
            adapter.setSelectedIndex(-1);
            return false;
        } finally {
            if (listener != null) {
                listener.onAccountSelected(adapter.getSelectedAccount());
            }
        }
    }

    /**
     * The position is not range-checked; an index beyond the accounts, such as the add row, makes
     * getSelectedAccount return null, so the listener gets null.
     */
    public void selectPosition(int position) {
        adapter.setSelectedIndex(position);
        if (listener != null) {
            listener.onAccountSelected(adapter.getSelectedAccount());
        }
    }

    /**
     * Counts real accounts only; the add row is not included.
     */
    public int getAccountCount() {
        return adapter.getAccounts().size();
    }

    public FundAccount getSelectedAccount() {
        return adapter.getSelectedAccount();
    }

    @Override
    public void show() {
        super.show();
        // Runs after super.show so the dialog's views are attached when the height check is
        // posted.
        adjustDialogHeight();
    }

    private void openAddFundAccount() {
        getContext().startActivity(FundAccountTypeActivity.createIntent(getContext(), null, true));
    }

    private void adjustDialogHeight() {
        // Posted so that the check runs after layout, when getHeight reflects the content; the
        // height is only ever reduced to maxHeight, never grown back.
        dialogView.post(new Runnable() {
            @Override
            public void run() {
                if (dialogView.getHeight() > maxHeight) {
                    ViewGroup.LayoutParams params = dialogView.getLayoutParams();
                    params.height = maxHeight;
                    dialogView.setLayoutParams(params);
                }
            }
        });
    }

    public void setFundAccounts(List<FundAccount> accounts, FundAccount selected) {
        // A null or empty list only toggles visibility; the adapter keeps its previous accounts
        // and selected index.
        if (accounts == null || accounts.size() == 0) {
            fundList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            fundList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            // setAccounts does not reset selectedIndex, so the check below treats an index left
            // over from an earlier list as an existing selection.
            adapter.setAccounts(accounts);
            if (selected != null) {
                selectAccount(selected);
            } else if (autoSelectLast && adapter.getSelectedIndex() == -1) {
                String value = AppUtils.getPreference(getContext(),
                        "SP_KEY_LAST_CHOOSE_FUND_ID");
                // 没有上次选择的记录时选中第一个
                String id = value;
                // With no saved id the first account is used, e.g. for accounts [A, B] the id of A
                // is chosen and index 0 becomes selected.
                if (TextUtils.isEmpty(id)) {
                    id = accounts.get(0).getFundId();
                }
                // If the saved id is no longer in the list, selectAccount clears the selection and
                // the listener receives null.
                selectAccount(new FundAccount(id));
            }
            // Re-checked because the row count may have changed the content height.
            adjustDialogHeight();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                dismiss();
                break;
            case R.id.fund_add:
                openAddFundAccount();
                // The add action is reported to two analytics sinks under the same event id.
                Analytics.onEvent(getContext(), "addRecord_add_fund_account",
                        "记一笔-添加资金账户");
                com.youyu.yystat.StatAgent.onEvent(JZApp.getAppContext(),
                        "addRecord_add_fund_account", null);
                break;
        }
    }

    public interface FundAccountSelectListener {
        void onAccountSelected(FundAccount account);
    }

    /**
     * Shows the accounts plus one trailing add row. Both row types inflate the same layout and are
     * told apart by toggling the visibility of child views.
     */
    private static class FundAccountAdapter extends RecyclerView.Adapter {
        private Context context;
        private AdapterView.OnItemClickListener itemClickListener;

        static class FundAccountViewHolder extends RecyclerView.ViewHolder {
            View itemContainer;
            TextView nameText;
            ImageView checkIcon;
            JZImageView logoImage;
            JZImageView addLogo;

            public FundAccountViewHolder(View itemView) {
                super(itemView);
                itemContainer = itemView.findViewById(R.id.fund_add_name);
                nameText = (TextView) itemView.findViewById(R.id.fund_name);
                checkIcon = (ImageView) itemView.findViewById(R.id.fund_check);
                logoImage = (JZImageView) itemView.findViewById(R.id.fund_logo);
                addLogo = (JZImageView) itemView.findViewById(R.id.add_logo);
            }
        }

        private List<FundAccount> accounts = new ArrayList<>();
        /**
         * -1 means no account is selected.
         */
        private int selectedIndex = -1;

        public FundAccountAdapter(Context context, AdapterView.OnItemClickListener itemClickListener) {
            this.context = context;
            this.itemClickListener = itemClickListener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindViewHolderItem((FundAccountViewHolder) holder, position);
        }

        /**
         * References are copied into the adapter's own list, so later changes to the caller's list
         * do not alter the rows.
         */
        public void setAccounts(List<FundAccount> accounts) {
            this.accounts.clear();
            if (accounts != null) {
                this.accounts.addAll(accounts);
            }
            notifyDataSetChanged();
        }

        public List<FundAccount> getAccounts() {
            return accounts;
        }

        public void setSelectedIndex(int index) {
            this.selectedIndex = index;
            // A full rebind is used so that the check mark on the previously selected row is also
            // cleared.
            notifyDataSetChanged();
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }

        public FundAccount getSelectedAccount() {
            // The bounds check makes -1, and the add row's index, return null instead of throwing.
            if (selectedIndex >= 0 && selectedIndex < this.accounts.size()) {
                return this.accounts.get(selectedIndex);
            }
            return null;
        }

        public FundAccountViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_fund_account_picker,
                    parent, false);
            final FundAccountViewHolder holder = new FundAccountViewHolder(view);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // The parent argument is always null, so the click listener must not use
                        // it; getAdapterPosition gives the row's position at the time of the
                        // click.
                        itemClickListener.onItemClick(null, v, holder.getAdapterPosition(), holder.getItemId());
                    }
                }
            });
            return holder;
        }

        @Override
        public int getItemCount() {
            return 1 + this.accounts.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 marks the trailing add row, type 0 an account row.
            return position >= this.accounts.size() ? 1 : 0;
        }

        public void bindViewHolderItem(FundAccountViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            // Every visibility is set in both branches because recycled holders can move between
            // the add row and account rows.
            if (viewType == 1) {
                holder.itemContainer.setVisibility(View.VISIBLE);
                holder.addLogo.setVisibility(View.VISIBLE);

                holder.nameText.setVisibility(View.GONE);
                holder.checkIcon.setVisibility(View.GONE);
                holder.logoImage.setVisibility(View.GONE);
            } else {
                holder.itemContainer.setVisibility(View.GONE);
                holder.addLogo.setVisibility(View.GONE);

                FundAccount account = this.accounts.get(position);
                holder.nameText.setVisibility(View.VISIBLE);
                holder.logoImage.setVisibility(View.VISIBLE);
                holder.nameText.setText(account.getAccountName());
                holder.logoImage.setImageState(new JZImageView.ImageStateBuilder()
                        .image(account.getIcon())
                        .imageColor(account.getColor()));
                // Only the row whose position equals selectedIndex shows the check mark.
                holder.checkIcon.setVisibility(position == selectedIndex ? View.VISIBLE : View.GONE);
            }
        }
    }
}
