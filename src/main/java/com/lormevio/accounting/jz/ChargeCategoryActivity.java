/*
 * Lists the user's bill categories of one type and returns the chosen one to the caller. The
 * caller passes a BillType as the "PARAM_BILL_TYPE" extra; its type drives both the query in
 * loadCategories and the adapter, and that same BillType is preselected once data arrives. Tapping
 * the complete button returns the adapter's selected UserBill under EXTRA_USER_BILL with RESULT_OK
 * and finishes. A result for REQUEST_CODE_CATEGORY adds the returned bill to the list and selects
 * it.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import rx.functions.Action1;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ChargeCategoryAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.service.DataManager;

import java.util.List;

public class ChargeCategoryActivity extends BaseActivity {
    public static final String EXTRA_USER_BILL = "USER_BILL";
    public final static int REQUEST_CODE_CATEGORY = 0x35;

    private BillType billType;
    View container;
    private ChargeCategoryAdapter categoryAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_category);

        // The BillType extra must be present; its type is read immediately for the query.
        billType = getIntent().getParcelableExtra("PARAM_BILL_TYPE");
        // The query starts before applyToolbarSkin assigns categoryAdapter, and its success
        // callback uses that adapter, so the adapter must exist by the time results are delivered.
        loadCategories(billType.getType());
        applyToolbarSkin();
    }

    private void applyToolbarSkin() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        container = findViewById(R.id.container);
        RecyclerView clist = (RecyclerView) ViewFinder.findCachedView(container, R.id.charge_type);
        clist.setHasFixedSize(true);
        clist.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets the same type value used for the query.
        categoryAdapter = new ChargeCategoryAdapter(this, billType.getType());
        clist.setAdapter(categoryAdapter);

        TextView completeSelect = (TextView) ViewFinder.findCachedView(container, R.id.complete_select);
        completeSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns whatever the adapter has selected, either picked by the user or
                // preselected from billType.
                UserBill userBill = categoryAdapter.getSelectedBill();
                Intent intent = new Intent();
                intent.putExtra(EXTRA_USER_BILL, userBill);
                setResult(Activity.RESULT_OK, intent);
                ChargeCategoryActivity.this.finish();
            }
        });
    }

    private void loadCategories(int type) {
        final User user = JZApp.getCurrentUser();
        // Loads bills for the current user filtered by this type and by the user's books type.
        addSubscription(
                DataManager.getInstance().getBillService().listBillsByType(this, user, type, user.getBooksType())
                .compose(JZApp.<List<UserBill>>workerThreadChange())
                .subscribe(new Action1() {
                    public void onCategoriesLoaded(List<UserBill> userBills) {
                        // Bills are set first and the selection applied after, so selectBillType
                        // works against the freshly loaded list.
                        categoryAdapter.setBills(userBills);
                        categoryAdapter.selectBillType(billType);
                    }

                    @Override
                    public void call(Object userBills) {
                        onCategoriesLoaded((List<UserBill> )userBills);

                    }
                }, new Action1() {
                    public void onLoadError(Throwable t) {
                        // On failure the list keeps its previous contents and only a toast is
                        // shown.
                        showToast("读取类型失败！");
                    }

                    @Override
                    public void call(Object throwable) {
                        onLoadError((Throwable )throwable);

                    }
                })
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and cancelled results are ignored; the returned bill is read from
        // "RESULT_USER_BILL", appended, and selected by its BillType.
        if (requestCode == REQUEST_CODE_CATEGORY && resultCode == Activity.RESULT_OK) {
            UserBill userBill = data.getParcelableExtra("RESULT_USER_BILL");
            categoryAdapter.addBill(userBill);
            categoryAdapter.selectBillType(userBill.getBillType());
        }
    }
}
