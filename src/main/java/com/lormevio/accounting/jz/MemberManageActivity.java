/*
 * Shows the current user's active members in a vertical list and lets the header edit button
 * switch the adapter between normal and sort mode. onCreate builds the toolbar and adapter first,
 * then loads members, and keeps listening on the app event bus so that user changes and member
 * events reload the list. onClick, onBackPressed and bus events of type 3 keep the edit label and
 * the adapter mode in step. Leaving sort mode through the button posts a BusEvent of type 4.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import rx.functions.Action1;
import rx.Subscriber;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.MemberManageAdapter;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.event.BusEvent;
import com.lormevio.accounting.event.UserChangedEvent;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.util.Logger;

import java.util.List;

public class MemberManageActivity extends BaseActivity implements View.OnClickListener {
	private Logger				logger		= new Logger();
	private MemberManageAdapter	memberAdapter;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_manage);
		// This must run before applyBackground because it creates memberAdapter, which the load
		// callback writes into.
		applyToolbarSkin();
		applyBackground();

		// Every event on the bus reaches this callback, and only the types checked below are acted
		// on.
		addSubscription(JZApp.getEBus().toObservable().subscribe(new Action1<Object>() {
			@Override public void call(Object o) {
				if (o instanceof UserChangedEvent) {
					applyBackground();
				} else if (o instanceof BusEvent) {
					BusEvent event = (BusEvent) o;
					if (event.member != null) {
						//重新读取成员列表
						applyBackground();
					}
					// Type 3 only changes the label to the done text; the adapter mode is not
					// touched here.
					if (event.type == 3) {
						TextView edit = (TextView) findViewById(R.id.member_edit);
						edit.setText("完成");
					}
				}
			}
		}));
	}

	private void applyToolbarSkin() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		findViewById(R.id.member_edit).setOnClickListener(this);

		RecyclerView members = (RecyclerView) findViewById(R.id.member_list);
		memberAdapter = new MemberManageAdapter(members);
		LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		members.setLayoutManager(llm);
		members.setAdapter(memberAdapter);
	}

	@Override
	public void onBackPressed() {
		// In sort mode, back leaves sort mode and restores the edit label instead of closing the
		// screen, so a second press is needed to close it.
		if (memberAdapter.getMode() == MemberManageAdapter.MODE_SORT) {
			memberAdapter.setMode(MemberManageAdapter.MODE_NORMAL, -1);
			TextView edit = (TextView) findViewById(R.id.member_edit);
			edit.setText("编辑");
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Each call reloads members for JZApp.getCurrentUser(). The result replaces the adapter data
	 * through setData with false, and a failure shows a toast with the error message and is
	 * logged.
	 */
	private void applyBackground() {
		addSubscription(DataManager.getInstance().getMemberService().getActiveMembers(this, JZApp.getCurrentUser())
				.compose(JZApp.workerThreadChange()).subscribe(new Subscriber<List<Member>>() {
					@Override public void onNext(List<Member> members) {
						applyMembers(members);
					}

					@Override public void onCompleted() {

					}

					@Override public void onError(Throwable e) {
						showToast("读取成员列表失败！" + e.getMessage());
						logger.d("loadMemberList failed!", e);
					}

					public void applyMembers(List<Member> members) {
						memberAdapter.setData(members, false);
					}
				}));
	}

	@Override public void onClick(View v) {
		switch (v.getId()) {
			case R.id.member_edit://切换编辑模式
				TextView edit = (TextView) v;
				if (memberAdapter.getMode() == MemberManageAdapter.MODE_SORT) {
					//正在编辑模式，点击变为普通模式
					edit.setText("编辑");
					memberAdapter.setMode(MemberManageAdapter.MODE_NORMAL, -1);
					// Only the button path posts this event; leaving sort mode with back posts
					// nothing.
					JZApp.getEBus().post(new BusEvent(4));
				} else {
					memberAdapter.setMode(MemberManageAdapter.MODE_SORT, -1);
					edit.setText("完成");
				}
				break;
		}
	}
}
