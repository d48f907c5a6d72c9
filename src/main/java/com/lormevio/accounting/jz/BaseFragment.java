package com.lormevio.accounting.jz;

import android.support.v4.app.Fragment;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * Base of the app's fragments. Subscriptions added with addSubscription are unsubscribed when the
 * fragment is destroyed; refreshSkin is called by MainActivity after a skin change.
 */
public class BaseFragment extends Fragment {

    private CompositeSubscription subscriptions;

    protected void addSubscription(Subscription subscription) {
        // Created on first use, like BaseActivity's.
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        subscriptions.add(subscription);
    }

    public void refreshSkin() {
        refreshUi();
    }

    /**
     * Re-applies the current skin to the fragment's views. Subclasses override it.
     */
    protected void refreshUi() {
    }

    @Override
    public void onDestroy() {
        if (subscriptions != null) {
            subscriptions.unsubscribe();
            subscriptions = null;
        }
        super.onDestroy();
    }
}
