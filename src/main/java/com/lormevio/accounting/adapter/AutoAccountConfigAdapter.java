/*
 * Renders a list of automatic bookkeeping configurations. Each row shows the bill type icon, the
 * signed amount, the cycle name, the creation date and an on/off switch, plus a delete button in
 * delete mode. Toggling the switch writes the new state into the item and saves it through the
 * auto-config service; if saving fails, the state is flipped back in the list. Deleting removes
 * the item from the list only when the service reports a positive count, and an AutoConfigEvent is
 * posted on completion. Rows whose config ID is in the disabled list get an inert switch, covered
 * by a clickable overlay that only shows a message.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.Switch;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import rx.Subscriber;

import com.lormevio.accounting.R;
import com.lormevio.accounting.event.AutoConfigEvent;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.jz.AddAutoAccountActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.ui.JZImageView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AutoAccountConfigAdapter extends BaseListAdapter<AutoConfig> {

    /**
     * When true, every row shows its delete button in place of the type icon; it is changed
     * through setDeleteMode, which redraws all rows.
     */
    private boolean deleteMode = false;

    /**
     * Always formats with two decimals, e.g. 12.5 becomes "12.50".
     */
    private NumberFormat moneyFormat = new DecimalFormat("0.00");

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    /**
     * Cycle labels are loaded once in the constructor; a config's type is used as the index into
     * this array.
     */
    private String[] cycleNames;

    //已禁用的配置
    private List<String> disabledConfigIds = new ArrayList<>(2);


    public AutoAccountConfigAdapter(Context context) {
        super(context);

        cycleNames = context.getResources().getStringArray(R.array.wvAutoCycle);
    }

    //将资金账户已被删除的配置ID传入，控制开关是否允许点击
    public void setDisabledConfigIds(List<String> configIds) {
        // A null list is ignored and keeps the previous IDs; any non-null list, even an empty one,
        // replaces them and redraws the rows.
        if (configIds != null) {
            disabledConfigIds.clear();
            disabledConfigIds.addAll(configIds);
            notifyDataSetChanged();
        }
    }

    public boolean isDeleteMode() {
        return deleteMode;
    }

    public void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.list_auto_account_config, parent, false);
        }

        JZImageView typeIcon = ViewFinder.findCachedView(convertView, R.id.type_icon);

        TextView typeAndMoney = ViewFinder.findCachedView(convertView, R.id.type_and_money);
        TextView cycleName = ViewFinder.findCachedView(convertView, R.id.cycle_name);
        TextView date = ViewFinder.findCachedView(convertView, R.id.date);

        TextView delete = ViewFinder.findCachedView(convertView, R.id.delete);
        Switch openSwitch = ViewFinder.findCachedView(convertView, R.id.open_switch);
        View openSwitchDisableClick = ViewFinder.findCachedView(convertView, R.id.open_switch_disable_click);

        AutoConfig config = getData().get(position);

        BillType type = config.getBillType();

        typeIcon.setImageState(new JZImageView.ImageStateBuilder().image(type.getIcon()).imageColor(type.getColor()));

        // A bill type whose type is 0 gets " +", and any other value gets " -"; for example, type
        // 0 named "Salary" with money 1234.5 shows "Salary +1234.50".
        typeAndMoney.setText(config.getBillType().getName() +
                (config.getBillType().getType() == 0 ? " +" : " -") +
                moneyFormat.format(config.getMoney()));
        // The config type must lie within the bounds of cycleNames, or this lookup throws.
        cycleName.setText(cycleNames[config.getType()]);

        date.setText("设于" + dateFormat.format(config.getDate()));

        // On a recycled row, the listener from the row's previous position is still attached here.
        // It is removed first, so that setChecked does not write that earlier item's state. The
        // listener is replaced below.
        openSwitch.setOnCheckedChangeListener(null);
        openSwitch.setChecked(config.getState() == 1, false);
        // Both branches set the enabled state and the overlay visibility, because a recycled row
        // may still carry the other state from its previous item.
        if (disabledConfigIds.contains(config.getConfigId())) {
            openSwitch.setEnabled(false);

            // The overlay sits over the disabled switch and takes the tap, so the user gets an
            // explanation instead of no response.
            openSwitchDisableClick.setVisibility(View.VISIBLE);
            //控制开关不可点击
            openSwitchDisableClick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(getContext().getApplicationContext(), "资金账户已被删除，无法启用。请配置资金账户", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            openSwitch.setEnabled(true);
            openSwitchDisableClick.setVisibility(View.GONE);
        }


        openSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Position is the one captured at this bind; rebinding the row replaces this
                // listener, so it always matches the item shown.
                AutoConfig config = getData().get(position);
                config.setState(isChecked ? 1 : 0);
                updateConfig(config);
            }
        });

        // Tapping anywhere on the row opens the edit screen for this config, whether or not its
        // switch is disabled.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳转到详情
                AutoConfig config = getData().get(position);
                if (!disabledConfigIds.contains(config.getConfigId())) {
                }
                getContext().startActivity(AddAutoAccountActivity.getStartIntent(getContext(), config));
            }
        });

        // Delete mode swaps the icon for the delete button; the else branch restores the icon on
        // recycled rows.
        if (deleteMode) {
            delete.setVisibility(View.VISIBLE);
            typeIcon.setVisibility(View.GONE);

            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteConfig(getData().get(position));
                }
            });
        } else {
            delete.setVisibility(View.GONE);
            typeIcon.setVisibility(View.VISIBLE);
        }


        return convertView;
    }

    /**
     * Runs the service delete and reacts through the subscriber below; the list itself is changed
     * only in handleResult.
     */
    private void deleteConfig(final AutoConfig config) {
        DataManager.getInstance().getAutoConfigService().deleteAutoConfig(getContext(), config)
                .compose(JZApp.workerThreadChange())
                .subscribe(new Subscriber() {
                    @Override
                    public void onNext(Object o) {
                        // The service emits an Integer count, and handleResult removes the row
                        // only when it is above zero.
                        handleResult((Integer) o);
                    }

                    @Override
                    public void onCompleted() {
                        //通知自动记账配置已删除
                        JZApp.getEBus().post(new AutoConfigEvent(config, 2));
                    }

                    @Override
                    public void onError(Throwable e) {
                        Toast.makeText(getContext().getApplicationContext(), "删除失败", Toast.LENGTH_SHORT).show();
                    }

                    public void handleResult(Integer o) {
                        if (o > 0) {
                            getData().remove(config);
                            notifyDataSetChanged();
                        }
                    }
                });
    }

    /**
     * Saves the state that the switch listener already wrote into config; on failure that state is
     * undone.
     */
    private void updateConfig(final AutoConfig config) {
        DataManager.getInstance().getAutoConfigService().updateAutoConfig(getContext(), config)
                .compose(JZApp.workerThreadChange())
                .subscribe(new Subscriber() {
                    @Override
                    public void onNext(Object o) {
                        handleResult((Integer) o);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Reverses the earlier toggle in the item, e.g. 1 back to 0, and redraws
                        // so the switch again matches the stored state.
                        config.setState(config.getState() == 1 ? 0 : 1);
                        notifyDataSetChanged();
                        Toast.makeText(getContext().getApplicationContext(), "保存失败", Toast.LENGTH_SHORT).show();
                    }

                    public void handleResult(Integer o) {
                    }
                });
    }
}
