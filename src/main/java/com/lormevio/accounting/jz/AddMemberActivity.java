/*
 * Adds a member, or renames the member passed through newIntent. onCreate reads that extra; when
 * one is present it sets the title to edit and prefills the name. saveMember checks the name. In
 * add mode it builds a new Member with a random color from books_colors and calls addMember. In
 * rename mode it updates the passed member and calls restoreMember. When the save emits, a
 * BusEvent carries the member with 0 for an add or 1 for a rename, a delayed sync starts, and the
 * screen closes.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.event.BusEvent;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;

import java.util.Date;
import java.util.Random;
import java.util.UUID;

import rx.Observable;
import rx.Subscriber;

/**
 * 添加成员，或修改成员名称（传入成员时）
 */
public class AddMemberActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Extra key for the member to rename; newIntent writes it and onCreate reads it.
     */
    public static final String PARAM_MEMBER = "PARAM_MEMBER";

    private Logger logger = new Logger();
    /**
     * Null in add mode; saveMember and onNext test it to choose between add and rename.
     */
    private Member member;

    /**
     * @param member 要改名的成员，null为添加
     */
    public static Intent newIntent(Context context, Member member) {
        Intent intent = new Intent(context, AddMemberActivity.class);
        intent.putExtra(PARAM_MEMBER, member);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_member);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        findViewById(R.id.save_member).setOnClickListener(this);
        member = getIntent().getParcelableExtra(PARAM_MEMBER);
        if (member != null) {
            setTitle("修改成员");
            EditText name = (EditText) findViewById(R.id.member_name);
            name.setText(member.getName());
            // Puts the cursor after the prefilled name.
            name.setSelection(name.length());
        } else {
            setTitle("添加成员");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_member:
                saveMember();
                break;
        }
    }

    private void saveMember() {
        // The formatted name is what gets saved; an empty result is rejected before any write.
        String name = AppUtils.formatDisplayName(((EditText) findViewById(R.id.member_name)).getText());
        if (TextUtils.isEmpty(name)) {
            showToast("请输入成员名称");
            return;
        }
        User user = JZApp.getCurrentUser();
        final Member saved;
        Observable<Integer> save;
        if (member == null) {
            int[] colors = getResources().getIntArray(R.array.books_colors);
            // The index is random in 0..length-1, so each call may pick a different color from the
            // array.
            String color = AppUtils.formatColor(colors[new Random().nextInt(colors.length)]);
            saved = new Member(UUID.randomUUID().toString(), name, user, color, new Date(), 0, 0);
            saved.setState(1);
            save = DataManager.getInstance().getMemberService().addMember(this, saved);
        } else {
            // 改名：restoreMember检查同名后更新这一行
            saved = member;
            // The current user is set on the member before saving, alongside the new name.
            saved.setUser(user);
            saved.setName(name);
            save = DataManager.getInstance().getMemberService().restoreMember(this, saved);
        }
        addSubscription(save.compose(JZApp.<Integer>workerThreadChange())
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.d("save member failed", e);
                        // A service error message is shown as it is, for example a refusal from
                        // the same-name check; without a message a generic text appears.
                        showToast(TextUtils.isEmpty(e.getMessage()) ? "保存成员失败！" : e.getMessage());
                    }

                    @Override
                    public void onNext(Integer count) {
                        // The emitted count is not checked, so any emission counts as success; the
                        // 0 or 1 code tells listeners whether this was an add or a rename.
                        JZApp.getEBus().post(new BusEvent(saved, member == null ? 0 : 1));
                        JZApp.doDelaySync();
                        finish();
                    }
                }));
    }
}
