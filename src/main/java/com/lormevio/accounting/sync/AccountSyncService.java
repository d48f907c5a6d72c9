/*
 * Hosts the sync adapter for the system: onCreate makes one adapter and onBind hands its binder to
 * the framework.
 */
package com.lormevio.accounting.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Binds the system sync framework to {@link AccountSyncAdapter} (res/xml/syncadapter.xml).
 */
public class AccountSyncService extends Service {
    /**
     * The adapter is static and built under this lock, so every instance of the service shares one
     * adapter.
     */
    private static final Object LOCK = new Object();
    private static AccountSyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (LOCK) {
            if (syncAdapter == null) {
                syncAdapter = new AccountSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
