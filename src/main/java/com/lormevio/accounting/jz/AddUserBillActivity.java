/*
 * Lets the user enable one more income or expense category for the current books. onCreate sets
 * the title from PARAM_BILL_TYPE and puts a selectable adapter in a 5-column grid. loadBills runs
 * two listMergedBills queries that differ only in their last flag, false then true, and zips them
 * into one list. Tapping an item only marks it as selected. The save button sends the selected
 * bill to addUserBill and returns it to the caller as RESULT_USER_BILL with RESULT_OK.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.UserBillAdapter;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.Logger;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.functions.Func2;

/**
 * 添加类别：列出当前账本未使用的收入(0)或支出(1)类别，选中一个后启用，并以RESULT_USER_BILL返回
 */
public class AddUserBillActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Int extra: 0 means income, any other value means expense; a missing extra is read as 1.
     */
    public static final String PARAM_BILL_TYPE = "PARAM_BILL_TYPE";
    /**
     * Result extra that carries the UserBill that was just enabled.
     */
    public static final String RESULT_USER_BILL = "RESULT_USER_BILL";

    private Logger logger = new Logger();
    /**
     * Holds both the list and the selected position; the item listener writes the selection and
     * the save button reads it.
     */
    private UserBillAdapter billAdapter;

    public static Intent newIntent(Context context, int billType) {
        Intent intent = new Intent(context, AddUserBillActivity.class);
        intent.putExtra(PARAM_BILL_TYPE, billType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_user_bill);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The extra defaults to 1, so a missing type gives the expense title.
        setTitle(getIntent().getIntExtra(PARAM_BILL_TYPE, 1) == 0 ? "添加收入类别" : "添加支出类别");
        findViewById(R.id.save_bill).setOnClickListener(this);

        RecyclerView bills = (RecyclerView) findViewById(R.id.bill_list);
        billAdapter = new UserBillAdapter(this, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap only changes the selection; nothing is written until the save button is
                // pressed.
                billAdapter.setSelectedPosition(position);
            }
        });
        // Five categories per row.
        bills.setLayoutManager(new GridLayoutManager(this, 5));
        bills.setAdapter(billAdapter);
        loadBills();
    }

    private void loadBills() {
        User user = JZApp.getCurrentUser();
        // It uses the same default as the title, so the list and the title always agree on the
        // type.
        int billType = getIntent().getIntExtra(PARAM_BILL_TYPE, 1);
        // 未启用的系统类别在前，删除过的自定义类别在后
        addSubscription(DataManager.getInstance().getBillService().listMergedBills(this, user, billType, user.getBooksType(), false)
                .zipWith(DataManager.getInstance().getBillService().listMergedBills(this, user, billType, user.getBooksType(), true),
                        new Func2<List<UserBill>, List<UserBill>, List<UserBill>>() {
                            @Override
                            public List<UserBill> call(List<UserBill> systemBills, List<UserBill> customBills) {
                                // The first list is copied into a new one, so neither query result
                                // is changed; the second list's items follow the first's.
                                List<UserBill> all = new ArrayList<>(systemBills);
                                all.addAll(customBills);
                                return all;
                            }
                        })
                .compose(JZApp.<List<UserBill>>workerThreadChange())
                .subscribe(new Subscriber<List<UserBill>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.d("load bills failed", e);
                        showToast("读取类别失败！");
                    }

                    @Override
                    public void onNext(List<UserBill> userBills) {
                        // The adapter is updated before the empty check, so an empty result also
                        // clears the grid.
                        billAdapter.setBills(userBills);
                        if (userBills.isEmpty()) {
                            showToast("没有可添加的类别了");
                        }
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_bill:
                // Null until an item has been tapped.
                final UserBill bill = billAdapter.getSelectedBill();
                if (bill == null) {
                    showToast("请选择一个类别");
                    return;
                }
                // The emitted count is not checked; any emission is taken as success.
                addSubscription(DataManager.getInstance().getBillService().addUserBill(this, bill)
                        .compose(JZApp.<Integer>workerThreadChange())
                        .subscribe(new Subscriber<Integer>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                logger.d("addUserBill failed", e);
                                showToast("添加类别失败！");
                            }

                            @Override
                            public void onNext(Integer count) {
                                JZApp.doDelaySync();
                                Intent data = new Intent();
                                // The same bill that was saved goes back to the caller through the
                                // captured final variable.
                                data.putExtra(RESULT_USER_BILL, bill);
                                setResult(RESULT_OK, data);
                                finish();
                            }
                        }));
                break;
        }
    }
}
