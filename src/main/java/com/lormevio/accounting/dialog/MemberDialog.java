/*
 * A bottom sheet with a fixed-height scrolling list of member check boxes, between a 取消/选择成员/确定
 * header and a 成员管理 button. Its state is the copied member list and a set of selected member ids.
 * The check boxes, setSelectedMembers and the first-member default all write that set, and
 * getSelectedMembers reads it back as the listed Member objects. Call setMembers before showing so
 * the list is built. setSelectedMembers can come before or after it, but it decides whether the
 * default pick happens.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.jz.MemberManageActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Bottom dialog listing the members with a check box each; "确定" hands the checked members to
 * the OnMembersSelectedListener and closes the dialog. Members are matched by member id, so the
 * selection may be given with other instances than the listed ones. "成员管理" under the list opens
 * MemberManageActivity.
 */
public class MemberDialog extends PictureDialog {

    public interface OnMembersSelectedListener {
        void onMembersSelected(Set<Member> members);
    }

    private OnMembersSelectedListener listener;
    /**
     * A copy of the list passed to setMembers, so later changes to the caller's list do not show
     * here.
     */
    private List<Member> members = new ArrayList<>();
    /**
     * Holds ids, not Member objects, so a selection given as other instances still matches the
     * listed members. Ids that match no listed member stay in the set but never come out of
     * getSelectedMembers.
     */
    private Set<String> selectedIds = new HashSet<>();
    private LinearLayout memberList;

    public MemberDialog(Context context, OnMembersSelectedListener listener) {
        super(context);
        this.listener = listener;

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        TextView cancel = TimePickerDialog.createButton(context, "取消");
        TextView title = TimePickerDialog.createButton(context, "选择成员");
        TextView confirm = TimePickerDialog.createButton(context, "确定");
        header.addView(cancel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        header.addView(confirm, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(header);

        ScrollView scrollView = new ScrollView(context);
        memberList = new LinearLayout(context);
        memberList.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(memberList);
        // The list is 240 dp high whatever the number of members; longer lists scroll.
        content.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240,
                        context.getResources().getDisplayMetrics())));
        TextView manage = TimePickerDialog.createButton(context, "成员管理");
        content.addView(manage);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        manage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the dialog open; the list changes only when setMembers is called again.
                getContext().startActivity(new Intent(getContext(), MemberManageActivity.class));
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty set is passed on when nothing is checked.
                if (listener != null) {
                    listener.onMembersSelected(getSelectedMembers());
                }
                dismiss();
            }
        });
        setContentView(content);
    }

    public void setMembers(List<Member> members) {
        this.members.clear();
        if (members != null) {
            this.members.addAll(members);
        }
        // 没有选中成员时默认选中第一个成员（"我"）
        if (selectedIds.isEmpty() && !this.members.isEmpty() && listener != null) {
            // The listener hears of this default at once, before the dialog is shown, so the
            // caller gets a selection without a tap. Once any id is selected, a later setMembers
            // keeps it, even if that member is no longer listed.
            selectedIds.add(this.members.get(0).getMemberId());
            listener.onMembersSelected(getSelectedMembers());
        }
        refreshList();
    }

    public void setSelectedMembers(Set<Member> selected) {
        // Replaces the whole selection. Null or an empty set clears it, after which the next
        // setMembers call picks the first member again.
        selectedIds.clear();
        if (selected != null) {
            for (Member member : selected) {
                selectedIds.add(member.getMemberId());
            }
        }
        refreshList();
    }

    /**
     * @return the listed members that are checked
     */
    private Set<Member> getSelectedMembers() {
        Set<Member> result = new HashSet<>();
        for (Member member : members) {
            if (selectedIds.contains(member.getMemberId())) {
                result.add(member);
            }
        }
        return result;
    }

    /**
     * Rebuilds every check box from members and selectedIds, so it must run after each change to
     * either. Each box is checked before its listener is attached, so building the list does not
     * alter the set.
     */
    private void refreshList() {
        memberList.removeAllViews();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getContext().getResources().getDisplayMetrics());
        for (final Member member : members) {
            CheckBox checkBox = new CheckBox(getContext());
            checkBox.setPadding(padding, padding, padding, padding);
            checkBox.setText(member.getName());
            checkBox.setChecked(selectedIds.contains(member.getMemberId()));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Taps change the set at once, not on 确定. A choice left by 取消 is still there
                    // the next time the list is built or confirmed.
                    if (isChecked) {
                        selectedIds.add(member.getMemberId());
                    } else {
                        selectedIds.remove(member.getMemberId());
                    }
                }
            });
            memberList.addView(checkBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
