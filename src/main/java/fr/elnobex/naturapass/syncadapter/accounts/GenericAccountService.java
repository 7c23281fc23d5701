/*
 * Exposes an account authenticator through a bound service so the system can handle the app's
 * account type for sync. GetAccount builds the Account for a given name and ACCOUNT_TYPE; onCreate
 * makes the Authenticator whose binder onBind returns. Of its seven operations, addAccount and
 * confirmCredentials return null and the other five throw UnsupportedOperationException.
 */
package fr.elnobex.naturapass.syncadapter.accounts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Authenticator service for the app's sync account. The account only carries the user's email
 * for the sync framework: it has no password or token, so the authenticator supports nothing.
 */
public class GenericAccountService extends Service {

    /** Must match android:accountType in res/xml/authenticator.xml and syncadapter.xml. */
    public static final String ACCOUNT_TYPE = "fr.jaldalia.siti";

    /**
     * Made in onCreate, which the service lifecycle runs before onBind.
     */
    private Authenticator mAuthenticator;

    /**
     * Builds a new Account on each call; two calls with the same name give equal accounts, since
     * Account compares name and type.
     */
    public static Account GetAccount(String accountName) {
        return new Account(accountName, ACCOUNT_TYPE);
    }

    @Override
    public void onCreate() {
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands the system the authenticator's binder for this account type.
        return mAuthenticator.getIBinder();
    }

    public static class Authenticator extends AbstractAccountAuthenticator {

        public Authenticator(Context context) {
            super(context);
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                                 String[] requiredFeatures, Bundle options) throws NetworkErrorException {
            // Null gives the caller no result bundle, so this call adds no account.
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
                throws NetworkErrorException {
            // Also null: no credential check is made.
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                   Bundle options) throws NetworkErrorException {
            // Token requests throw rather than answer with an error bundle.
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
