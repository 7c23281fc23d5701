/*
 * Abstract AsyncTask base whose background step does nothing and returns null, leaving subclasses
 * to implement onQuerySuccess.
 */
package fr.elnobex.naturapass.common.webservice;

import android.os.AsyncTask;

public abstract class BaseAsyncTask extends AsyncTask {
	
	@Override
	protected Object doInBackground(Object[] params) {
		return null;
	}

	abstract void onQuerySuccess();
}
