/*
 * Looks up the views of one timeline row once, when the holder is built, and keeps them in public
 * fields so binding and animating code can set them without further lookups. It also carries an
 * int state that the holder only stores and hands back.
 */
package com.lormevio.accounting.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.JZImageView;

/**
 * Row of one income or expense record on the home timeline (view_main_accounting_item_in/out).
 * The state is 0 for the normal row and 1 while the edit and delete buttons are shown; the
 * adapter and AccountingItemAnimator switch it.
 */
public class AccountingViewHolder extends RecyclerView.ViewHolder {

    public View contentView;
    public View centerView;
    public View leftView;
    public View rightView;
    public View leftAction;
    public View rightAction;
    public View deleteBtn;
    public View editBtn;
    public ImageView image;
    public TextView memo;
    public TextView money;
    public JZImageView typeIcon;
    public View lineTop;
    public View lineBottom;

    /**
     * Starts at 0, the normal row. A recycled holder keeps whatever state it was last given until
     * someone sets it again.
     */
    private int state = 0;

    /**
     * Each lookup assumes the inflated layout has that id: a missing id leaves the field null, and
     * an id on a view of another class fails the cast with a ClassCastException.
     */
    public AccountingViewHolder(View itemView) {
        super(itemView);
        contentView = itemView.findViewById(R.id.content_view);
        centerView = itemView.findViewById(R.id.center_view);
        leftView = itemView.findViewById(R.id.left_view);
        rightView = itemView.findViewById(R.id.right_view);
        leftAction = itemView.findViewById(R.id.left_action);
        rightAction = itemView.findViewById(R.id.right_action);
        deleteBtn = itemView.findViewById(R.id.delete_btn);
        editBtn = itemView.findViewById(R.id.edit_btn);
        image = (ImageView) itemView.findViewById(R.id.image);
        memo = (TextView) itemView.findViewById(R.id.memo);
        money = (TextView) itemView.findViewById(R.id.money);
        typeIcon = (JZImageView) itemView.findViewById(R.id.type_icon);
        lineTop = itemView.findViewById(R.id.line_top);
        lineBottom = itemView.findViewById(R.id.line_bottom);
    }

    public int getState() {
        return state;
    }

    /**
     * The value is not checked: any int is stored as given.
     */
    public void setState(int state) {
        this.state = state;
    }
}
