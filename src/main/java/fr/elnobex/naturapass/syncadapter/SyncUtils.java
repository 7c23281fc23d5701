/*
 * Registers a sync account named after the stored email, turns on automatic hourly syncing for the
 * content authority when that account is new, and requests an immediate sync on every call.
 */
package fr.elnobex.naturapass.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import fr.elnobex.naturapass.syncadapter.accounts.GenericAccountService;

public class SyncUtils {

	private static final long SYNC_FREQUENCY = 60*60; 	// 1 hour (in seconds)
	private static final String CONTENT_AUTHORITY = "fr.jaldalia.siti.syncadapter";
	private static final String PREF_SETUP_COMPLETE = "setup_complete";

	/**
	 * Does nothing when no email is stored. addAccountExplicitly returns false for an account that
	 * already exists, so the sync settings are applied only when the account is first created,
	 * while the refresh is requested every time.
	 */
	public static void CreateSyncAccount(Context context) {

		boolean newAccount = false;
		boolean setupComplete = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_SETUP_COMPLETE, false);

		final String email = fr.elnobex.naturapass.common.PreferenceManager.getEmail(context);
		if(email != null)
		{
			Account account = GenericAccountService.GetAccount(email);
			AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
			if (accountManager.addAccountExplicitly(account, null, null)) {
				ContentResolver.setIsSyncable(account, CONTENT_AUTHORITY, 1);
				ContentResolver.setSyncAutomatically(account, CONTENT_AUTHORITY, true);
				ContentResolver.addPeriodicSync(account, CONTENT_AUTHORITY, new Bundle(), SYNC_FREQUENCY);
				newAccount = true;
			}

			TriggerRefresh(email);

			if (newAccount || !setupComplete) {
				PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_SETUP_COMPLETE, true).commit();
			}
		}
	}



	/**
	 * The manual and expedited flags ask the framework to run this sync now, ahead of queued syncs
	 * and regardless of the automatic-sync setting.
	 */
	public static void TriggerRefresh(String email) {
		Bundle b = new Bundle();
		b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
		ContentResolver.requestSync(GenericAccountService.GetAccount(email), CONTENT_AUTHORITY, b);
	}


}
