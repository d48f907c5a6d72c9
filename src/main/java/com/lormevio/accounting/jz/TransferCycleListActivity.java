/*
 * Lists the current user's transfer cycles. onCreate sets up a RecyclerView with a
 * TransferCycleAdapter, loads all cycles through DataManager's transfer-cycle service and passes
 * the result to the adapter. The load happens here in onCreate, and its subscription is registered
 * through addSubscription.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.TransferCycleAdapter;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.service.DataManager;

import java.util.List;

import rx.functions.Action1;

/**
 * The periodic transfers of the current user (TransferCycleAdapter); a row opens
 * FundTransferActivity for that cycle.
 */
public class TransferCycleListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_cycle_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("周期转账");
        RecyclerView list = (RecyclerView) findViewById(R.id.transfer_cycle_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // Declared final so the success callback can pass the loaded list to it.
        final TransferCycleAdapter adapter = new TransferCycleAdapter(this);
        list.setAdapter(adapter);
        addSubscription(DataManager.getInstance().getTransferCycleService().getAllTransferCycles(this, JZApp.getCurrentUser())
                .compose(JZApp.<List<TransferCycle>>workerThreadChange())
                .subscribe(new Action1<List<TransferCycle>>() {
                    @Override
                    public void call(List<TransferCycle> cycles) {
                        adapter.setCycles(cycles);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        showToast("读取数据失败!");
                        helper.d("getAllTransferCycles failed ->", throwable);
                    }
                }));
    }
}
