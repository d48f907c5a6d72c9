/*
 * Lets the account manager bind to a stub authenticator: onCreate builds it and onBind returns its
 * binder. getAccount derives an account from a user. The authenticator returns null for adding
 * accounts and confirming credentials, and throws UnsupportedOperationException for property,
 * token, token label, credential update and feature requests.
 */
package com.lormevio.accounting.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.lormevio.accounting.db.User;

/**
 * Authenticator of the app's system accounts. Each local user has one account, named by its user
 * id, that exists only so the system sync adapter ({@link AccountSyncAdapter}) runs for it; there is
 * no password or token, and accounts are added only by {@link SyncService#addSyncAccount}.
 */
public class AuthenticatorService extends Service {
    /**
     * Must equal android:accountType in res/xml/authenticator.xml and res/xml/syncadapter.xml.
     */
    public static final String ACCOUNT_TYPE = "com.lormevio.accounting.account";

    /**
     * Created in onCreate, so onBind relies on onCreate having run first, which the service
     * lifecycle provides.
     */
    private Authenticator authenticator;

    /**
     * The account name is the user id and the type is ACCOUNT_TYPE, so calls for the same user
     * yield equal Account values that the account manager treats as one account.
     */
    public static Account getAccount(Context context, User user) {
        return new Account(user.getUserId(), ACCOUNT_TYPE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }

    /**
     * Static nested, so it holds no reference to the enclosing service instance and gets its
     * context only through the constructor.
     */
    private static class Authenticator extends AbstractAccountAuthenticator {

        Authenticator(Context context) {
            super(context);
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            // This method and the four other throwing methods reject the request outright instead
            // of returning a bundle.
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                                 String[] requiredFeatures, Bundle options) throws NetworkErrorException {
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
                throws NetworkErrorException {
            // Returns null like addAccount; these are the only two methods that return rather than
            // throw.
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                   Bundle options) throws NetworkErrorException {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                        Bundle options) throws NetworkErrorException {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
                throws NetworkErrorException {
            throw new UnsupportedOperationException();
        }
    }
}
