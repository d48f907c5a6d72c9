/*
 * Lets the user pick a fund account type from a list and then either hands the choice back to the
 * caller or opens a screen to add an account of that type. createIntent stores three extras: a
 * default parent id, an array of fund ids to hide, and a flag. applyToolbarSkin reads the first
 * two. The click handler reads the flag. applyToolbarSkin loads the parent accounts, filters them,
 * fills the adapter and restores the default selection. It runs once on create and again on each
 * changed UserChangedEvent. FundAccountAdapter keeps one selected row index and draws a check mark
 * only on that row.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import rx.functions.Action1;
import rx.functions.Func1;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BaseListAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.event.UserChangedEvent;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.ui.JZImageView;

import java.util.ArrayList;
import java.util.List;

public class FundAccountTypeActivity extends BaseActivity {

	private static final String EXTRA_DEF_PACCOUNT_ID = "PARAM_DEF_PACCOUNT_ID";
	private static final String EXTRA_FINISH_OR_JUMP = "PARAM_FINISH_OR_JUMP";
	public static final String EXTRA_SELECTED_ACCOUNT = "PARAM_SELECTED_ACCOUNT";

	public static final int REQUEST_CODE_ADD_ACCOUNT = 273;

	private static final String EXTRA_DISABLE_TYPES = "PARAM_DISABLE_TYPES";

	/**
	 * A null or empty disableFundIds array turns off the hiding step in applyToolbarSkin, so every
	 * type except fund id "9" is listed.
	 */
	public static Intent createIntent(Context context, String defPAccountId, String[] disableFundIds, boolean finishOrJump) {
		Intent intent = new Intent(context, FundAccountTypeActivity.class);
		intent.putExtra(EXTRA_DEF_PACCOUNT_ID, defPAccountId);
		intent.putExtra(EXTRA_DISABLE_TYPES, disableFundIds);
		intent.putExtra(EXTRA_FINISH_OR_JUMP, finishOrJump);
		return intent;
	}

	/**
	 * 创建账户类型选择界面
	 *
	 * @param context 上下文
	 * @param finishOrJump false:只操作返回select为不执行操作 true:finish或则跳转到添加页面
	 * @return 账户类型选择界面
	 */
	public static Intent createIntent(Context context, String defPAccountId, boolean finishOrJump) {
		// This overload always hides fund ids "10" and "11", so in this mode the click branch that
		// opens AddLoanOwedActivity cannot match any row.
		String[] disableFunds = new String[]{"10", "11"};
		return createIntent(context, defPAccountId, disableFunds, finishOrJump);
	}

	private FundAccountAdapter adapter;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fund_account_type);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		setTitle("选择账户类型");

		final ListView fundAccountView = (ListView) findViewById(R.id.fund_accounts);

		adapter = new FundAccountAdapter(this);
		// Row 0 is marked selected before any data arrives; selectByFundId later moves the mark if
		// the default id is found.
		adapter.setSelectedPosition(0);
		fundAccountView.setAdapter(adapter);

		applyToolbarSkin();

		// Reloads and refilters the list only when the event reports an actual change; events with
		// changed false are ignored.
		addSubscription(JZApp.getEBus().toObservable(UserChangedEvent.class).subscribe(new Action1<UserChangedEvent>() {
			@Override public void call(UserChangedEvent event) {
				if (event.changed) {
					applyToolbarSkin();
				}
			}
		}));

		fundAccountView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter.setSelectedPosition(position);

				FundAccount account = adapter.getSelectedAccount();

				// A missing flag counts as true, so an intent built without createIntent goes to
				// the add screens rather than returning a result.
				if (getIntent().getBooleanExtra(EXTRA_FINISH_OR_JUMP, true)) {
					String fundId = account.getFundId();
					Intent intent = new Intent();
					// Rows with fund id "10" or "11" open the loan screen with the account as an
					// extra; every other id goes through AddFundAccountActivity.newIntent, and
					// only the analytics event differs for id "3".
					if ("10".equals(fundId) || "11".equals(fundId)) {
						intent.setClass(getContext(), AddLoanOwedActivity.class);
						intent.putExtra(EXTRA_SELECTED_ACCOUNT, account);
						Analytics.onEvent(JZApp.getAppContext(), "fund_type_add_loan", "添加借出款");
					} else {
						intent = AddFundAccountActivity.newIntent(getContext(), null, account);
						if ("3".equals(fundId)) {
							Analytics.onEvent(JZApp.getAppContext(), "fund_type_add_credit", "添加信用卡账户");
						} else {
							Analytics.onEvent(JZApp.getAppContext(), "fund_type_add_default", "添加资金账户");
						}
					}
					// The add screen's result comes back in onActivityResult under this request
					// code.
					startActivityForResult(intent, REQUEST_CODE_ADD_ACCOUNT);
				} else {
					Intent intent = new Intent();
					intent.putExtra(EXTRA_SELECTED_ACCOUNT, account);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
	}

	/**
	 * Closes this picker only when the add screen reports RESULT_OK; a cancelled add leaves the
	 * user on the list to pick again.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_ADD_ACCOUNT:
				if (resultCode == RESULT_OK) {
					finish();
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void applyToolbarSkin() {
		addSubscription(DataManager.getInstance().getFundAccountService().getParentFundAccounts(getApplicationContext()).map(new Func1<List<FundAccount>, List<FundAccount>>() {
			@Override public List<FundAccount> call(List<FundAccount> fundAccounts) {
				// 去掉资金ID为 "9" 的账户类型
				List<FundAccount> result = new ArrayList<>(fundAccounts.size() - 1);
				for (FundAccount account : fundAccounts) {
					if (!"9".equals(account.getFundId())) {
						result.add(account);
					}
				}
				return result;
			}
		}).map(new Func1<List<FundAccount>, List<FundAccount>>() {
			@Override public List<FundAccount> call(List<FundAccount> availableAccounts) {
				// Drops each account whose fund id is in the array, for example ids ["10","11"]
				// with rows 1, 3, 10, 11 leaves 1 and 3; the comparison is exact string equality.
				String[] disableFunds = getIntent().getStringArrayExtra(EXTRA_DISABLE_TYPES);
				if (null != disableFunds && disableFunds.length != 0) {
					final List<FundAccount> result = new ArrayList<>(availableAccounts.size());
					for (FundAccount account : availableAccounts) {
						boolean has = false;
						for (String fundId : disableFunds) {
							if (fundId.equals(account.getFundId())) {
								has = true;
								break;
							}
						}
						if (!has) {
							result.add(account);
						}
					}
					return result;
				}
				return availableAccounts;
			}
		}).compose(JZApp.workerThreadChange()).subscribe(new Action1<List<FundAccount>>() {
			@Override public void call(List<FundAccount> fundAccounts) {
				// setData must run first because selectByFundId searches the adapter's current
				// rows; swapping them would look up the id in the old list.
				adapter.setData(fundAccounts, false);
				adapter.selectByFundId(getIntent().getStringExtra(EXTRA_DEF_PACCOUNT_ID));
			}
		}));
	}

	private static class FundAccountAdapter extends BaseListAdapter<FundAccount> {

		/**
		 * Index into the adapter data. It is never checked against the list size, so it must point
		 * at an existing row before getSelectedAccount is called.
		 */
		private int selectedPosition = 0;

		public FundAccountAdapter(Context context) {
			super(context);
		}

		public void setSelectedPosition(int selectedPosition) {
			this.selectedPosition = selectedPosition;
			notifyDataSetChanged();
		}

		/**
		 * Selects the first row whose fund id equals the argument; a null, empty or unmatched id
		 * leaves the current selection unchanged.
		 */
		public void selectByFundId(String fundId) {
			if (!TextUtils.isEmpty(fundId)) {
				for (int i = 0; i < getCount(); i++) {
					if (getData().get(i).getFundId().equals(fundId)) {
						setSelectedPosition(i);
						break;
					}
				}
			}
		}

		public FundAccount getSelectedAccount() {
			return getData().get(selectedPosition);
		}

		@Override public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = getInflater().inflate(R.layout.list_fund_account_type, parent, false);
			}

			TextView fundTypeNameView = ViewFinder.findCachedView(convertView, R.id.account_name);
			TextView fundTypeMemoView = ViewFinder.findCachedView(convertView, R.id.account_memo);
			JZImageView fundTypeLogoView = ViewFinder.findCachedView(convertView, R.id.account_logo);
			ImageView fundTypeSelectedView = ViewFinder.findCachedView(convertView, R.id.account_checked);

			FundAccount account = getData().get(position);
			fundTypeLogoView.setImageName(account.getIcon());
			fundTypeNameView.setText(account.getAccountName());

			// An empty memo hides the view entirely; a memo "abc" is shown as "(abc)". Visibility
			// is set in both branches because recycled rows may carry the other state.
			if (TextUtils.isEmpty(account.getAccountMemo())) {
				fundTypeMemoView.setVisibility(View.GONE);
			} else {
				fundTypeMemoView.setVisibility(View.VISIBLE);
				fundTypeMemoView.setText(String.format("(%s)", account.getAccountMemo()));
			}

			// Only the row at selectedPosition shows the check image. setSelectedPosition calls
			// notifyDataSetChanged, so all visible rows redraw.
			fundTypeSelectedView.setVisibility(selectedPosition == position ? View.VISIBLE : View.GONE);

			return convertView;
		}

	}
}
