/*
 * Shows the user's transfer history by pairing each transfer's two charges. The charges are
 * grouped by typeId in the map step, which runs ahead of the thread change. Pairs missing one side
 * are dropped, and the adapter gets the list in the same newest-first order.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundTransferRecordAdapter;
import com.lormevio.accounting.data.FundTransferMergeData;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.service.DataManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Transfer history (FundTransferRecordAdapter). The transfer charges come newest first; the two
 * charges of one transfer share their cid (typeId): bill "4" leaves the source, "3" enters the target.
 */
public class FundTransferRecordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_transfer_record);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("转账记录");
        RecyclerView list = (RecyclerView) findViewById(R.id.transfer_record_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        final FundTransferRecordAdapter adapter = new FundTransferRecordAdapter(this);
        list.setAdapter(adapter);
        addSubscription(DataManager.getInstance().getTransferCycleService().getUserTransferCharges(this, JZApp.getCurrentUser())
                .map(new Func1<List<UserCharge>, List<FundTransferMergeData>>() {
                    @Override
                    public List<FundTransferMergeData> call(List<UserCharge> charges) {
                        // LinkedHashMap keeps first-seen order, so the pairs keep the newest-first
                        // order of the charges.
                        Map<String, FundTransferMergeData> pairs = new LinkedHashMap<>();
                        for (UserCharge charge : charges) {
                            FundTransferMergeData data = pairs.get(charge.getTypeId());
                            if (data == null) {
                                data = new FundTransferMergeData();
                                pairs.put(charge.getTypeId(), data);
                            }
                            // Any bill other than "4" is stored as the incoming side. If two
                            // charges with the same cid have the same side, the later one
                            // overwrites the earlier.
                            if ("4".equals(charge.getBillType().getId())) {
                                data.setOutCharge(charge);
                            } else {
                                data.setInCharge(charge);
                            }
                        }
                        List<FundTransferMergeData> result = new ArrayList<>();
                        for (FundTransferMergeData data : pairs.values()) {
                            // A cid with only one charge, for example just the "4" charge, is not
                            // shown.
                            if (data.getOutCharge() != null && data.getInCharge() != null) {
                                result.add(data);
                            }
                        }
                        return result;
                    }
                })
                .compose(JZApp.<List<FundTransferMergeData>>workerThreadChange())
                .subscribe(new Action1<List<FundTransferMergeData>>() {
                    @Override
                    public void call(List<FundTransferMergeData> data) {
                        adapter.setData(data);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        showToast("读取数据失败!");
                        helper.d("getUserTransferCharges failed ->", throwable);
                    }
                }));
    }
}
