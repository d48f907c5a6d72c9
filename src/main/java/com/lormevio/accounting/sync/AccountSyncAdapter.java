/*
 * Starts a per-user sync whenever the platform runs this sync adapter for an account. The account
 * name is used as a user id and looked up through the user service. When a matching user is found,
 * SyncService.startSync is called with that user's id. When no user matches, or the lookup fails,
 * the result is only logged. A short partial wake lock keeps the CPU awake while this work begins.
 */
package com.lormevio.accounting.sync;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import rx.Subscriber;

import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;

public class AccountSyncAdapter extends AbstractThreadedSyncAdapter {

    public AccountSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    /**
     * allowParallelSyncs lets the framework run this adapter for more than one account at the same
     * time.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AccountSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }

    @Override
    public void onPerformSync(final Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // The timed acquire releases the lock by itself after one second, so there is no release
        // call. The lock only covers the start of the work, not the whole sync.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AutoAccountHelper");
        wakeLock.acquire(1000L);
        // An account name that fails AppUtils.isValid is passed as null, so the lookup never
        // receives an invalid id string.
        String valueParam = AppUtils.isValid(account.name) ? account.name : null;
        DataManager.getInstance().getUserService().getUserById(getContext(), valueParam)
                .subscribe(new Subscriber<User>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        new Logger().error("SyncAdapter onPerformSync error!", e);
                    }

                    @Override
                    public void onNext(User user) {
                        handleUser(user);
                    }

                    public void handleUser(User user) {
                        // A null user means no stored user matches the account name, so nothing is
                        // synced.
                        if (user != null) {
                            new Logger().info("SyncAdapter onPerformSync->" + account.name);
                            SyncService.startSync(getContext(), false, user.getUserId());
                        } else
                            new Logger().info("SyncAdapter onPerformSync, not found that user! %s", account.name);
                    }
                });
    }

}
