package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A fragment that keeps its view. The view is inflated from getLayoutId() and set up by
 * onInitViews only once; when the fragment's view is created again (e.g. by the pager) the kept
 * view is reused and onReload is called instead. MainPagerAdapter reports the page changes
 * through onUserVisibleChanged; leaving the page ends the edit mode.
 */
public abstract class BaseStateFragment extends BaseFragment {

    private View rootView;

    abstract int getLayoutId();

    abstract void onInitViews(View rootView, @Nullable Bundle savedInstanceState);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(getLayoutId(), container, false);
            onInitViews(rootView, savedInstanceState);
        } else {
            // The kept view may still hang in the old container.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            onReload();
        }
        return rootView;
    }

    /**
     * Called when the kept view is shown again, and after a skin change.
     */
    protected void onReload() {
    }

    @Override
    protected void refreshUi() {
        super.refreshUi();
        onSkinChanged();
    }

    protected void onSkinChanged() {
        if (rootView != null) {
            onReload();
        }
    }

    /**
     * Leaves the edit mode of the fragment's views. Subclasses with an edit mode override it.
     */
    protected void resetEditMode() {
    }

    public void onUserVisibleChanged(boolean isVisibleToUser) {
        if (!isVisibleToUser) {
            resetEditMode();
        }
    }

    @Override
    public void onDestroy() {
        rootView = null;
        super.onDestroy();
    }
}
