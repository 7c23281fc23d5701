/*
 * Uploads posts that were queued locally while offline for the signed-in user, then clears or
 * keeps each queued row depending on how the server answered. onPerformSync reads the stored email
 * into currentAccount and calls checkAndPublishPendingPost. That method turns each matching
 * provider row into a PendingPublication and hands it to publishPost, which builds a form map or
 * JSON body for the post's type, sends it and, for photo, video and message posts, broadcasts
 * local status intents. publishPost reports failures as exceptions, and the loop maps each one to
 * a delete, a retry-count bump, a stop or a skip.
 */
package fr.elnobex.naturapass.syncadapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.exception.ForbiddenException;
import fr.elnobex.naturapass.common.exception.NetworkTimeOutException;
import fr.elnobex.naturapass.common.exception.NotFoundException;
import fr.elnobex.naturapass.common.exception.SessionExpiredException;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.elnobex.naturapass.syncadapter.provider.PendingPublication;
import fr.elnobex.naturapass.syncadapter.provider.PublishcationEntry;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Runs on the sync framework's thread, so network calls and blocking provider queries here stay
 * off the UI thread.
 */
class SyncAdapter extends AbstractThreadedSyncAdapter {
	public static final String TAG = "SyncAdapter";

	
	private final int MAX_RETRY_COUNT = 3;
	private Context mContext = null;

	private static final int NET_READ_TIMEOUT_MILLIS = 15000; 
	private static final int NET_CONNECT_TIMEOUT_MILLIS = 25000; 

	private final ContentResolver mContentResolver;
	/**
	 * Reset from the stored email at the start of every sync and used as the query's selection
	 * argument; String.valueOf turns a null email into the text "null", so rows are then matched
	 * against that literal.
	 */
	private String currentAccount = null;

	/* Projection used when querying content provider. Returns all known fields. */
	private static final String[] PROJECTION = new String[] {
	"_id",
	"entry_id",
	"address",
	"content",
	"observation",
	"fileName",
	"lat",
	"legend",
	"lng",
	"publicationGroup",
	"share",
	"tags",
	"urlString",
	"withouts",
	"mediaType",
	"accountName",
	"altitude",
	"chasses",
	"retryCount",
	"createdTime",
	"color"};


	// Constants representing column positions from PROJECTION.
	public static final int COLUMN_ID = 0;
	/**
	 * Each index must equal its column's position in PROJECTION, so reordering or inserting a name
	 * there means updating these too; for example retryCount is the 19th name, hence index 18, and
	 * color the 21st, hence 20.
	 */
	public static final int COLUMN_ENTRY_ID = 1;
	public static final int COLUMN_INDEX_ADDRESS = 2;
	public static final int COLUMN_INDEX_CONTENT = 3;
	public static final int COLUMN_INDEX_OBSERVATION = 4;
	public static final int COLUMN_INDEX_FILENAME = 5;
	public static final int COLUMN_INDEX_LAT = 6;
	public static final int COLUMN_INDEX_LEGEND = 7;
	public static final int COLUMN_INDEX_LNG = 8;
	public static final int COLUMN_INDEX_PUBLICATIONGROUP = 9;
	public static final int COLUMN_INDEX_SHARE = 10;
	public static final int COLUMN_INDEX_TAGS = 11;
	public static final int COLUMN_INDEX_URLSTRING = 12;
	public static final int COLUMN_INDEX_WITHOUTS = 13;
	public static final int COLUMN_INDEX_TYPE = 14;
	public static final int COLUMN_INDEX_ACCOUNT = 15;
	
	public static final int COLUMN_INDEX_ALTITUDE = 16;
	public static final int COLUMN_INDEX_CHASSE = 17;
	public static final int COLUMN_INDEX_RETRY_COUNT = 18;
	public static final int COLUMN_INDEX_CREATED_TIME = 19;
	public static final int COLUMN_INDEX_COLOR = 20;
	
	public SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		mContext = context;
		mContentResolver = context.getContentResolver();
		
	}

	/**
	 * The Account, extras and provider arguments are not used; the rows to send are picked by the
	 * stored email instead. Each checked exception becomes a SyncResult statistic so the framework
	 * sees the run as failed: I/O errors count as soft errors, while parse errors and
	 * databaseError count as hard ones. The completion log is reached only when nothing escapes
	 * checkAndPublishPendingPost.
	 */
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
		 Log.i(TAG, "Beginning network synchronization");			
		 try {
		  // Read again on every run so that rows belonging to whichever user is signed in now are
		  // the ones sent.
		  currentAccount = PreferenceManager.getEmail(mContext);
		  checkAndPublishPendingPost(syncResult);
		 } catch (final MalformedURLException e) {
		  Log.wtf(TAG, "Feed URL is malformed", e);
		  syncResult.stats.numParseExceptions++;
		  return;
		 } catch (final IOException e) {
		  Log.e(TAG, "Error reading from network: " + e.toString());
		  syncResult.stats.numIoExceptions++;
		  return;
		 } catch (final XmlPullParserException e) {
		  Log.e(TAG, "Error parsing feed: " + e.toString());
		  syncResult.stats.numParseExceptions++;
		  return;
		 } catch (ParseException e) {
		  Log.e(TAG, "Error parsing feed: " + e.toString());
		  syncResult.stats.numParseExceptions++;
		  return;
		 } catch (RemoteException e) {
		  Log.e(TAG, "Error updating database: " + e.toString());
		  syncResult.databaseError = true;
		  return;
		 } catch (final OperationApplicationException e) {
		  Log.e(TAG, "Error updating database: " + e.toString());
		  syncResult.databaseError = true;
		  return;
		 }
		 Log.i(TAG, "Network synchronization complete");
		}


	/**
	 * Walks every queued row of the current account in the provider's default order, one upload
	 * per row. The outcome decides the row's fate: a normal return deletes it and counts an update
	 * and a delete; NetworkTimeOutException keeps it with retryCount raised by one;
	 * NotFoundException and ForbiddenException delete it as unrecoverable; SessionExpiredException
	 * stops the loop; any other exception leaves the row unchanged for the next sync.
	 */
	public void checkAndPublishPendingPost(SyncResult syncResult) throws IOException, XmlPullParserException, RemoteException, OperationApplicationException, ParseException {


		ContentResolver contentResolver = getContext().getContentResolver();

		Log.i(TAG, "Fetching peding entries for publish again");
		Uri uri = PublishcationEntry.Entry.CONTENT_URI;
		String selections = "accountName = ?";
		// query may return null, which the branch below treats the same as an empty result.
		final Cursor c = contentResolver.query(uri, PROJECTION, selections, new String[] {String.valueOf(currentAccount)}, null);

		if(c != null && c.getCount() != 0)
		{
			Log.i(TAG, "Found " + c.getCount() + " pending entries. Computing publish solution...");

			while (c.moveToNext()) {
				PendingPublication post = new PendingPublication();

				// numEntries counts every row looked at, whether or not its upload succeeds.
				Log.i(TAG, "syncResult.stats.numEntries = " + syncResult.stats.numEntries);
				syncResult.stats.numEntries++;
				// The integer _id addresses the local row for delete and update, while the string
				// entry_id travels to the server as the post's guid.
				int id = c.getInt(COLUMN_ID);
				post.setId(c.getString(COLUMN_ENTRY_ID));
				post.setAddress(c.getString(COLUMN_INDEX_ADDRESS));
				post.setContent(c.getString(COLUMN_INDEX_CONTENT));
				post.setObservation(c.getString(COLUMN_INDEX_OBSERVATION));
				
				post.setAltitude(c.getString(COLUMN_INDEX_ALTITUDE));
				post.setFileName(c.getString(COLUMN_INDEX_FILENAME));
				post.setLat(c.getString(COLUMN_INDEX_LAT));
				post.setLegend(c.getString(COLUMN_INDEX_LEGEND));
				post.setLon(c.getString(COLUMN_INDEX_LNG));
				post.setPublicationGroup(c.getString(COLUMN_INDEX_PUBLICATIONGROUP));
				post.setShare(c.getString(COLUMN_INDEX_SHARE));
				post.setTags(c.getString(COLUMN_INDEX_TAGS));
				post.setUrlString(c.getString(COLUMN_INDEX_URLSTRING));
				post.setWithouts(c.getString(COLUMN_INDEX_WITHOUTS));
				post.setType(c.getString(COLUMN_INDEX_TYPE));
				
				post.setPublicationChasse(c.getString(COLUMN_INDEX_CHASSE));
				post.setCreatedTime(c.getString(COLUMN_INDEX_CREATED_TIME));
				post.setColor(c.getString(COLUMN_INDEX_COLOR));
				try {
					
					int retryCount = c.getInt(COLUMN_INDEX_RETRY_COUNT);
					post.setRetryCount(retryCount);
					Log.i(TAG, " retryCount = "+retryCount);
					


					// Returns normally only when the server answered 200 or 206; any other outcome
					// arrives here as an exception.
					publishPost(post, id);
					syncResult.stats.numUpdates++;

					// Appending the row id to the table URI targets that single row, e.g. id 7
					// gives CONTENT_URI/7.
					Uri deleteUri = PublishcationEntry.Entry.CONTENT_URI.buildUpon().appendPath(Integer.toString(id)).build();
					contentResolver.delete(deleteUri, null, null);
					syncResult.stats.numDeletes++;
				}catch (NetworkTimeOutException e) {
					e.printStackTrace();
					Uri updateUri = PublishcationEntry.Entry.CONTENT_URI.buildUpon().appendPath(Integer.toString(id)).build();
					ContentValues values = new ContentValues();
					values.put("retryCount", post.getRetryCount()+1);
					contentResolver.update(updateUri, values, null, null);
				} catch (NotFoundException e) {
					Uri deleteUri = PublishcationEntry.Entry.CONTENT_URI.buildUpon().appendPath(Integer.toString(id)).build();
					contentResolver.delete(deleteUri, null, null);
					syncResult.stats.numDeletes++;
				} catch (ForbiddenException e) {
					e.printStackTrace();
					Uri deleteUri = PublishcationEntry.Entry.CONTENT_URI.buildUpon().appendPath(Integer.toString(id)).build();
					contentResolver.delete(deleteUri, null, null);
					syncResult.stats.numDeletes++;
				} catch (SessionExpiredException e) {
					e.printStackTrace();
					break;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}    
			c.close();
		}else
		{
			if (c != null) {
				c.close();
			}
			Log.i(TAG, "Nothing Found c = null");
		}
	}

	/**
	 * Chooses the request by case-insensitive type. It first announces the upload for the three
	 * user-visible types and fills a missing address by reverse geocoding, then sends. Finally it
	 * checks the status code: success returns normally after a completion broadcast, and every
	 * failure throws. A type matching no branch leaves response as a fresh WebResponse, which goes
	 * through the same status check.
	 */
	private void publishPost(PendingPublication post, int localId) throws NetworkTimeOutException, IOException, ForbiddenException, SessionExpiredException {		
		String type = post.getType();
		WebResponse response = new WebResponse();
		// Only the MESSAGE_TYPE branch reads this flag, because photo and video posts put the
		// address straight into their form fields.
		boolean isNeedUpdateAddress = false;
		// A single intent is reused for every broadcast of this post; later putExtra calls
		// overwrite the status and content extras.
		Intent intent = new Intent();
		intent.setAction("siti.publishing_intent_filter");
		intent.putExtra("siti.publishing_type", type);
		intent.putExtra("siti.publishing_status", "siti.publishing_status.uploading");
		
		if(type.equalsIgnoreCase("PHOTO_TYPE") || type.equalsIgnoreCase("VIDEO_TYPE") || type.equalsIgnoreCase("MESSAGE_TYPE")){
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		}
		
		// Shared endpoint for photo, video and message posts; the chat and discussion types build
		// their own URLs.
		String urlV2 = "v2/publications/observations/sharings";
		
		// Geocodes only when the address is empty and both coordinates are present; a parse or
		// lookup failure is swallowed, which leaves the address empty and the flag false.
		if ((post.getAddress() == null || post.getAddress().length() == 0) &&
				(post.getLat() != null && post.getLat().length()>0) && (post.getLon() != null && post.getLon().length()>0)) {
			try {
				String address = CommonMethods.getCompleteAddressString(mContext, Double.parseDouble(post.getLat()), Double.parseDouble(post.getLon()));
				post.setAddress(address);
				Log.d(TAG, "refetch address "+address);
				isNeedUpdateAddress = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Text sent in the completed broadcast; it stays empty for chat and discussion types,
		// which never broadcast.
		String content = "";
		if (type.equalsIgnoreCase("PHOTO_TYPE")) {
			content = post.getContent();
			// LinkedHashMap keeps the fields in the order they are put, both when iterated and in
			// the logged string.
			HashMap<String, String> values = new LinkedHashMap<String, String>();
			values.put("publication[content]", post.getContent());
			values.put("publication[guid]", post.getId());
			// A missing color is sent as an empty value rather than left out of the form.
			if (!TextUtils.isEmpty(post.getColor())) {
				values.put("publication[publicationcolor]", post.getColor());
			}
			else {
				values.put("publication[publicationcolor]", "");
			}
			values.put("publication[sharing][share]", post.getShare());
			values.put("publication[sharing][withouts]", post.getWithouts());
			values.put("publication[groups]", post.getPublicationGroup());
			values.put("publication[hunts]", post.getPublicationChasse());
			values.put("publication[legend]", post.getLegend());
			values.put("publication[created]", post.getCreatedTime());
			values.put("publication[geolocation][latitude]", post.getLat());
			values.put("publication[geolocation][longitude]", post.getLon());
			values.put("publication[geolocation][altitude]", post.getAltitude());
			values.put("publication[geolocation][address]", post.getAddress());
			values.put("publication[media][legend]", post.getLegend());
			values.put("publication[media][tags]", post.getTags());
			// The file field joins a fresh timestamp-based .jpg name and the stored file name with
			// "--".
			values.put("publication[media][file]", getImageFileName()+"--"+post.getFileName());
			// Flattens the stored observation JSON into bracketed form keys, indexing array items
			// from zero, e.g. two receivers give observation[receivers][0][receiver] and
			// observation[receivers][1][receiver]. A JSON error is only logged, and any fields
			// added before it stay in the form.
			if (!TextUtils.isEmpty(post.getObservation())) {
				try {
					JSONObject jsonObject = new JSONObject(post.getObservation());
					if (jsonObject.has("observation")) {
						JSONObject observation = jsonObject.getJSONObject("observation");
						if (observation.has("specific")) {
							values.put("observation[specific]", observation.getString("specific"));
						}
						if (observation.has("receivers")) {
							JSONArray receivers = observation.getJSONArray("receivers");
							if (receivers != null && receivers.length() > 0) {
								for(int i=0; i<receivers.length(); i++) {
									JSONObject receiver = receivers.getJSONObject(i);
									values.put("observation[receivers]["+i+"][receiver]", receiver.getString("receiver"));
								}
							}
						}
						if (observation.has("category")) {
							values.put("observation[category]", observation.getString("category"));
						}
						if (observation.has("attachments")) {
							JSONArray atts = observation.getJSONArray("attachments");
							if (atts != null && atts.length() > 0) {
								for(int i=0; i<atts.length(); i++) {
									JSONObject att = atts.getJSONObject(i);
									values.put("observation[attachments]["+i+"][label]", att.getString("label"));
									values.put("observation[attachments]["+i+"][value]", att.getString("value"));
								}
							}
						}
					}

				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			Logger.i(TAG, values.toString());
			response = BaseWebService.getInstance().postFile(urlV2, values);
		}
		else if (type.equalsIgnoreCase("VIDEO_TYPE")) {
			content = post.getContent();
			HashMap<String, String> values = new LinkedHashMap<String, String>();
			values.put("publication[content]", post.getContent());
			values.put("publication[guid]", post.getId());
			if (!TextUtils.isEmpty(post.getColor())) {
				values.put("publication[publicationcolor]", post.getColor());
			}
			else {
				values.put("publication[publicationcolor]", "");
			}
			values.put("publication[sharing][share]", post.getShare());
			values.put("publication[sharing][withouts]", post.getWithouts());
			values.put("publication[groups]", post.getPublicationGroup());
			values.put("publication[hunts]", post.getPublicationChasse());
			values.put("publication[legend]", post.getLegend());
			values.put("publication[created]", post.getCreatedTime());
			values.put("publication[geolocation][latitude]", post.getLat());
			values.put("publication[geolocation][longitude]", post.getLon());
			values.put("publication[geolocation][altitude]", post.getAltitude());
			values.put("publication[geolocation][address]", post.getAddress());
			values.put("publication[media][legend]", post.getLegend());
			values.put("publication[media][tags]", post.getTags());
			values.put("publication[media][file]", getVideoFileName()+"--"+post.getFileName());
			if (!TextUtils.isEmpty(post.getObservation())) {
				try {
					JSONObject jsonObject = new JSONObject(post.getObservation());
					if (jsonObject.has("observation")) {
						JSONObject observation = jsonObject.getJSONObject("observation");
						if (observation.has("specific")) {
							values.put("observation[specific]", observation.getString("specific"));
						}
						if (observation.has("receivers")) {
							JSONArray receivers = observation.getJSONArray("receivers");
							if (receivers != null && receivers.length() > 0) {
								for(int i=0; i<receivers.length(); i++) {
									JSONObject receiver = receivers.getJSONObject(i);
									values.put("observation[receivers]["+i+"][receiver]", receiver.getString("receiver"));
								}
							}
						}
						if (observation.has("category")) {
							values.put("observation[category]", observation.getString("category"));
						}
						if (observation.has("attachments")) {
							JSONArray atts = observation.getJSONArray("attachments");
							if (atts != null && atts.length() > 0) {
								for(int i=0; i<atts.length(); i++) {
									JSONObject att = atts.getJSONObject(i);
									values.put("observation[attachments]["+i+"][label]", att.getString("label"));
									values.put("observation[attachments]["+i+"][value]", att.getString("value"));
								}
							}
						}
					}

				} catch(Exception e) {
					e.printStackTrace();
				}
			}

			Logger.i(TAG, values.toString());
			response = BaseWebService.getInstance().postFile(urlV2, values);
		}
		else if (type.equalsIgnoreCase("MESSAGE_TYPE")) {
			try {
				JSONObject json = new JSONObject(post.getContent());
				if (isNeedUpdateAddress) {
					JSONObject jsonPublication = json.getJSONObject("publication");
					JSONObject jsonGeolocation = new JSONObject();
					jsonGeolocation.put("longitude", post.getLon());
					jsonGeolocation.put("latitude", post.getLat());
					jsonGeolocation.put("altitude", post.getAltitude());
					jsonGeolocation.put("address", post.getAddress());
					jsonPublication.remove("geolocation");
					jsonPublication.put("geolocation", jsonGeolocation);
				}

				if (!TextUtils.isEmpty(post.getObservation())) {
					JSONObject jsonObject = new JSONObject(post.getObservation());
					if (jsonObject.has("observation")) {
						// The observation object is copied to the top level of the body, next to
						// "publication".
						json.put("observation", jsonObject.getJSONObject("observation"));
					}
				}
				// Picks the text for the completed broadcast out of the body, since content here
				// is JSON rather than plain text.
				if (json.has("publication")) {
					JSONObject publication = json.getJSONObject("publication");
					if (publication.has("content")) {
						content = publication.getString("content");
					}
				}
				Logger.i(TAG, json.toString());
				response = BaseWebService.getInstance().post(urlV2, json.toString());

			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if (type.equalsIgnoreCase("CHAT_MESSAGE_TYPE")) {
			try {
				String url = "lounges/"+post.getPublicationChasse()+"/messages";
				JSONObject data = new JSONObject();
				data.put("content", post.getContent());
				data.put("create_time", post.getCreatedTime());
				data.put("guid", post.getId());
				response = BaseWebService.getInstance().post(url, data.toString());

				if (response.code == 404) {
					throw new NotFoundException();
				}

				if (response.code == 403) {
					throw new ForbiddenException();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else if (type.equalsIgnoreCase("GROUP_CHAT_MESSAGE_TYPE")) {
			try {
				String url = "v2/groups/"+post.getPublicationGroup()+"/messages";
				JSONObject data = new JSONObject();
				data.put("content", post.getContent());
				data.put("create_time", post.getCreatedTime());
				data.put("guid", post.getId());
				response = BaseWebService.getInstance().post(url, data.toString());

				if (response.code == 404) {
					throw new NotFoundException();
				}

				if (response.code == 403) {
					throw new ForbiddenException();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		else if (type.equalsIgnoreCase("DISCUSSION_MESSAGE_TYPE")) {
			String url = "v1/messages";
			String postValues = post.getContent();
			response = BaseWebService.getInstance().post(url, postValues);

			if (response.code == 404) {
				throw new NotFoundException();
			}

		}
		// Only 200 and 206 count as success. Every other code throws NetworkTimeOutException
		// whatever its real cause, unless a 401 on a visible type throws SessionExpiredException
		// first. Failed visible posts also broadcast the response body and the local row id.
		if (response.code != 200 && response.code != 206) {
			Log.d(TAG, response.content);
			if (type.equalsIgnoreCase("PHOTO_TYPE") || type.equalsIgnoreCase("VIDEO_TYPE") || type.equalsIgnoreCase("MESSAGE_TYPE")) {
				if (response.code == 401) {
					intent.putExtra("siti.publishing_status", "siti.publishing_status.session_expired");
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
					throw new SessionExpiredException();	
				}

				intent.putExtra("siti.publishing_status", "siti.publishing_status.failed");
				intent.putExtra("siti.publishing_content", response.content);
				intent.putExtra("siti.publishing.local_id", localId);
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			}
			throw new NetworkTimeOutException();
		}
		// After success on a visible type, a flag is set and the raw response body is stored under
		// "added_publications". A 206 produces a partial status with a fixed message, and a 200
		// produces a completed status carrying the post's text.
		if (type.equalsIgnoreCase("PHOTO_TYPE") || type.equalsIgnoreCase("VIDEO_TYPE") || type.equalsIgnoreCase("MESSAGE_TYPE")) {
			PreferenceManager.setPostMessageAdded(true, mContext);
			PreferenceUtils.saveString("added_publications", response.content, mContext);
			if (response.code == 206) {
				intent.putExtra("siti.publishing_status", "siti.publishing_status.partialcompleted");
				String message = "Votre publication a bien été ajoutée, mais il se peut que certaines données soient manquantes";
				intent.putExtra("siti.publishing_content", message);
			}
			else {
				intent.putExtra("siti.publishing_status", "siti.publishing_status.completed");
				intent.putExtra("siti.publishing_content", content);
			}

			
			// Adds the server's publication id when the body has a publication object with an id;
			// otherwise the broadcast goes out without it.
			try {
				JSONObject jsonObject = new JSONObject(response.content);
				JSONObject pubJson = jsonObject.getJSONObject("publication");
				String pubId = pubJson.getString("id");
				intent.putExtra("siti.publishing.id", pubId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		}


	}


	/**
	 * Names come from the current time to the second, formatted in Locale.US so the digits are
	 * ASCII; two calls within the same second return the same name.
	 */
	private String getImageFileName() {
		String timeStamp = new SimpleDateFormat(
				"yyyyMMddHHmmss", Locale.US).format(new Date());
		return timeStamp+".jpg";
	}

	private String getVideoFileName() {
		String timeStamp = new SimpleDateFormat(
				"yyyyMMddHHmmss", Locale.US).format(new Date());
		return timeStamp+".mp4";
	}

}
