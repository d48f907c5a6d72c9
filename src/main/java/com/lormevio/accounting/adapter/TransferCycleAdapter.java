/*
 * Lists recurring transfers between two fund accounts. Each row shows the in-account icon, the
 * names of both accounts, the amount, the repeat label, the memo and the start date, plus a switch
 * that turns the cycle on or off. Flipping the switch changes the cycle's state between 0 and 1
 * and saves it through the transfer cycle service. If that save fails, the state is flipped back
 * and the list is redrawn so the switch matches again. Tapping a row opens FundTransferActivity
 * for that cycle.
 */
package com.lormevio.accounting.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Switch;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.jz.FundTransferActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Analytics;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TransferCycleAdapter extends RecyclerView.Adapter<TransferCycleAdapter.TransferCycleViewHolder> {

    private Context context;
    private List<TransferCycle> cycles = new ArrayList<>();
    /**
     * Always two decimals: 12.5 shows as 12.50 and 3 shows as 3.00.
     */
    private DecimalFormat moneyFormat = new DecimalFormat("0.00");
    /**
     * The fixed Locale keeps the date's digits and separators the same on every device locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    public TransferCycleAdapter(Context context) {
        this.context = context;
    }

    /**
     * A null or empty list returns early and leaves the rows already shown unchanged. Otherwise
     * the old rows are replaced by the new ones.
     */
    public void setCycles(List<TransferCycle> transferCycles) {
        if (transferCycles == null || transferCycles.size() == 0) {
            return;
        }
        if (cycles.size() > 0) {
            cycles.clear();
        }
        cycles.addAll(transferCycles);
        notifyDataSetChanged();
    }

    @Override
    public TransferCycleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_transfer_cycle_item, parent, false);
        return new TransferCycleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TransferCycleViewHolder holder, int position) {
        final TransferCycle cycle = cycles.get(position);
        holder.icon.setImageState(new JZImageView.ImageStateBuilder().image(cycle.getInAccount().getIcon())
                .imageColor(cycle.getInAccount().getColor()));
        // The text is the out-account name, then the literal 转至, then the in-account name.
        holder.transferText.setText(cycle.getOutAccount().getAccountName() + "转至" + cycle.getInAccount().getAccountName
                ());
        holder.moneyText.setText(moneyFormat.format(cycle.getMoney()));
        holder.cycleTypeText.setText(cycleTypeLabel(cycle.getCycleType()));

        holder.memoText.setText(cycle.getMemo());
        // The divider is shown only when the cycle has a memo.
        holder.divider.setVisibility(TextUtils.isEmpty(cycle.getMemo()) ? View.GONE : View.VISIBLE);
        // The format string is "%s" followed by the already formatted start date, so the label 设于
        // lands directly before the yyyy-MM-dd date.
        holder.dateText.setText(String.format("%s" + dateFormat.format(cycle.getStartDate()), "设于"));
        // drop the recycled holder's listener so setChecked doesn't change the previously bound cycle
        holder.enableSwitch.setOnCheckedChangeListener(null);
        // State 1 means enabled and 0 means disabled. The switch is set before the new listener is
        // attached, so binding a row never saves anything.
        holder.enableSwitch.setChecked(cycle.getState() == 1);

        holder.enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Only a change away from the stored state triggers a save, so a toggle that
                    // already agrees with the cycle writes nothing.
                    if (cycle.getState() == 0) {
                        cycle.setState(1);
                        saveCycleState(cycle);
                    }
                } else {
                    if (cycle.getState() == 1) {
                        cycle.setState(0);
                        saveCycleState(cycle);
                    }
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.onEvent(context, "auto_transfer_detail", "周期转账详情");
                Intent intent = FundTransferActivity.getStartIntent(context, cycle.getCycleId());
                // The list activity is finished right after the detail screen starts, so the
                // detail screen replaces it rather than stacking on top.
                context.startActivity(intent);
                ((Activity) context).finish();
            }
        });
    }

    @Override
    public int getItemCount() {
        return cycles.size();
    }

    static class TransferCycleViewHolder extends RecyclerView.ViewHolder {

        JZImageView icon;
        TextView transferText;
        TextView moneyText;
        TextView cycleTypeText;
        View divider;
        TextView dateText;
        TextView memoText;
        Switch enableSwitch;

        public TransferCycleViewHolder(View itemView) {
            super(itemView);
            icon = (JZImageView) itemView.findViewById(R.id.fund_icon);
            transferText = (TextView) itemView.findViewById(R.id.transfer_fund);
            moneyText = (TextView) itemView.findViewById(R.id.money);
            cycleTypeText = (TextView) itemView.findViewById(R.id.cycle_name);
            divider = itemView.findViewById(R.id.divider);
            dateText = (TextView) itemView.findViewById(R.id.cycle_date);
            memoText = (TextView) itemView.findViewById(R.id.cycle_memo);
            enableSwitch = (Switch) itemView.findViewById(R.id.open_switch);
        }
    }

    /**
     * Maps the stored cycle type to its label: -1 is the one-time case and 0 to 6 are the
     * repeating ones. Any other value returns null, which setText shows as empty text.
     */
    private String cycleTypeLabel(int cycleType) {
        String cycleName = null;
        switch (cycleType) {
            case -1:
                cycleName = "仅一次";
                break;
            case 0:
                cycleName = "每天";
                break;
            case 1:
                cycleName = "每个工作日";
                break;
            case 2:
                cycleName = "每个周末";
                break;
            case 3:
                cycleName = "每周";
                break;
            case 4:
                cycleName = "每月";
                break;
            case 5:
                cycleName = "每月最后一天";
                break;
            case 6:
                cycleName = "每年";
                break;
        }
        return cycleName;

    }

    /**
     * Persists the cycle with its new state. If saving fails (an error, or no row written) the
     * state is reverted and the switch is moved back.
     */
    private void saveCycleState(final TransferCycle cycle) {
        DataManager.getInstance().getTransferCycleService().updateTransferCycle(context, cycle, true)
                .compose(JZApp.<Integer>workerThreadChange())
                .subscribe(new rx.Subscriber<Integer>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Flips 1 back to 0 and 0 back to 1, undoing the switch listener's change.
                        // The value is not reread from storage, and the full redraw rebinds the
                        // switch to the restored state.
                        cycle.setState(cycle.getState() == 1 ? 0 : 1);
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onNext(Integer integer) {
                        handleResult(integer);
                    }

                    // A result of 0 goes to onError so it gets the same revert. Any other count
                    // counts as success and needs nothing more.
                    public void handleResult(Integer result) {
                        // updateTransferCycle catches its SQLException and returns 0: nothing was stored.
                        if (result == 0) {
                            onError(null);
                        }
                    }
                });
    }

}
