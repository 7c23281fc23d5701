/*
 * Sends a DELETE request that removes a lounge's map action for this device, keyed by the device
 * token. It is built with a context and a lounge id and does all its work in doInBackground.
 * onPostExecute is empty, so nothing reads the result.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.content.Context;
import android.os.AsyncTask;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.services.BaseWebService;

/**
 * Deletes the map action of a chasse for this device on the server.
 */
public class DeleteLoungeMapActionAsyncTask extends AsyncTask<Void, Void, Void> {
	private final String TAG = DeleteLoungeMapActionAsyncTask.class.getName();
	private Context context;
	private WebResponse response;
	private String loungeId;

	public DeleteLoungeMapActionAsyncTask(Context context, String loungeId) {
		this.context = context;
		this.loungeId = loungeId;
	}

	@Override
	protected void onPreExecute() {
		// Reset before each run, although nothing in this class reads it afterwards.
		response = new WebResponse();
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			getWebserviceDetails();
		} catch (Exception ex) {
			Logger.e(TAG, "", ex);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {

	}

	/**
	 * Sends the delete request to the server.
	 */
	public void getWebserviceDetails() {
		try {
			// The URL is lounges_url, "/", the lounge id, the deleteLoungeMapAction_url string,
			// then the device token, joined with no separator after that path string.
			String url = context.getString(R.string.lounges_url) + "/" + loungeId
					+ context.getString(R.string.deleteLoungeMapAction_url) + PreferenceManager.getDeviceToken(context);
			response = BaseWebService.getInstance().delete(url);
		} catch (Exception ex) {
			// Failures are only logged; the caller receives no signal.
			Logger.e(TAG, "", ex);
		}

	}

}
