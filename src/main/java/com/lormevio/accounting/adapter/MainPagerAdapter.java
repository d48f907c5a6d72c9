package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.lormevio.accounting.jz.BaseStateFragment;

/**
 * Pages of the main screen, one fragment per class name. The activity forwards the pager's
 * selection so that the fragments learn when they become visible or hidden.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    private Context context;
    private String[] fragmentNames;
    private Fragment[] fragments;
    /**
     * The page last reported as visible, -1 before the first report.
     */
    private int selectedPosition = -1;

    public MainPagerAdapter(Context context, FragmentManager fm, String[] fragmentNames) {
        super(fm);
        this.context = context;
        this.fragmentNames = fragmentNames;
        this.fragments = new Fragment[fragmentNames.length];
    }

    @Override
    public Fragment getItem(int position) {
        return Fragment.instantiate(context, fragmentNames[position]);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Also returns the fragment the FragmentManager restored, so it is the one kept here.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments[position] = fragment;
        return fragment;
    }

    @Override
    public int getCount() {
        return fragmentNames.length;
    }

    /**
     * The page left behind is told it is hidden, the selected one that it is visible. Selecting
     * the same page again reports nothing.
     */
    public void onPageSelected(int position) {
        if (position == selectedPosition) {
            return;
        }
        int previous = selectedPosition;
        selectedPosition = position;
        if (previous >= 0 && previous < fragments.length && fragments[previous] instanceof BaseStateFragment) {
            ((BaseStateFragment) fragments[previous]).onUserVisibleChanged(false);
        }
        if (position >= 0 && position < fragments.length && fragments[position] instanceof BaseStateFragment) {
            ((BaseStateFragment) fragments[position]).onUserVisibleChanged(true);
        }
    }

    /**
     * Once the pager has settled on a page (offset 0), that page counts as selected.
     */
    public void onPageScrolled(int position, float positionOffset) {
        if (positionOffset == 0f) {
            onPageSelected(position);
        }
    }
}
