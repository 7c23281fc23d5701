/*
 * Sends one kind of edit for an existing publication to the server on a background thread, then
 * merges the reply into the in-memory publication and the local map caches before reporting to a
 * listener. onPreExecute shows a blocking progress dialog and seeds the shared response field with
 * code 400. doInBackground runs getWebserviceDetails, which builds a PUT to
 * v2/publications/{id}/{segment} chosen by type and stores the reply in that same field.
 * onPostExecute reads the field on the UI thread to pick a branch. A 401 can trigger one re-login
 * with stored credentials followed by one repeat of the request, guarded by retried.
 */
package fr.elnobex.naturapass.common.task;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.CarteLocal;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.EmojiTextUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.database.PublicationDB;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdatePublicationDoInBackground extends AsyncTask<Void, Void, Void> {

    /**
     * These values select both the URL segment and body built in getWebserviceDetails and the
     * reply fields copied in onPostExecute. TYPE_CONTENT, TYPE_CARTE, TYPE_LEGEND and TYPE_SHARE
     * all share the final else branch in onPostExecute. Any other value sends no request, so the
     * 400 seeded in onPreExecute stays and the listener gets finish(false, null).
     */
    public static final int TYPE_CONTENT = 0;
    public static final int TYPE_CARTE = 1;
    public static final int TYPE_LEGEND = 2;
    public static final int TYPE_OBSERVATION = 3;
    public static final int TYPE_SHARE = 4;
    public static final int TYPE_COLOR = 5;
    /**
     * Only assigned in the 503 branch of getWebserviceDetails, where it starts the maintenance
     * screen.
     */
    private Intent intent;
    private ProgressDialog mProgressDialog;
    /**
     * response holds the reply to the update PUT, and response1 holds the reply to the re-login
     * call. Keeping them apart lets response keep the update's code until a successful retry
     * overwrites it.
     */
    private WebResponse response, response1;
    private MainActivity mActivity;
    private Publications publication;
    private UpdateListener listener;
    private int type;
    /**
     * Set just before the recursive retry and never reset. After it is set, a second 401 can still
     * log in again but will not send the update a third time.
     */
    private boolean retried;

    /**
     * The given publication is changed in place by onPostExecute and handed back to the listener.
     * Its getters also supply the request bodies, so it must already hold the edited values when
     * execute is called.
     */
    public UpdatePublicationDoInBackground(MainActivity activity, Publications loadZoomPublication, UpdateListener listener, int type) {
        this.mActivity = activity;
        this.publication = loadZoomPublication;
        this.listener = listener;
        this.type = type;
    }

    @Override
    protected void onPreExecute() {
        // Shown on the UI thread before any network work. It is not cancelable, so the user waits
        // until onPostExecute dismisses it.
        showProgressDialog(true);
        response = new WebResponse();
        // This default makes onPostExecute take the failure path if getWebserviceDetails throws
        // before any request assigns response.
        response.code = 400;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // getWebserviceDetails catches its own exceptions, so this catch only covers failures
        // escaping it. In every case response keeps its last assigned value.
        try {
            getWebserviceDetails();
        } catch (Exception e) {
            Logger.d(getClass().getName(), "", e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The dialog is dismissed before any branch runs, so listener callbacks happen with the
        // dialog already gone.
        showProgressDialog(false);

        if (response.code == 200) {
            // On a 200 the code records that an edit went through and which post id was updated,
            // before any reply parsing that might fail.
            PreferenceManager.setPostMessageEdited(true, mActivity);
            CommonCacheDB commonCacheDB = CommonCacheDB.getInstance();

            PreferenceUtils.saveString("updated_publication_id", publication.getPostId(), mActivity);
            // The observation reply may carry either a single observation or a whole publication.
            // In the second case the observations and the updated time are copied from the parsed
            // publication.
            if (type == TYPE_OBSERVATION) {
                try {
                    if (!TextUtils.isEmpty(response.content)) {
                        JSONObject jsonObject = new JSONObject(response.content);
                        if (jsonObject.has("observation")) {
                            // A lone observation is wrapped in a one-element list because
                            // setObservation takes a list. If the parser returns null, the
                            // publication is left unchanged.
                            Observation observation = DataParseUtils.parserObservation(jsonObject.getJSONObject("observation"));
                            if (observation != null) {
                                ArrayList<Observation> listObservation = new ArrayList<Observation>();
                                listObservation.add(observation);
                                publication.setObservation(listObservation);
                            }
                        } else if (jsonObject.has("publication")) {
                            Publications pub = DataParseUtils.parsePublication(jsonObject.getJSONObject("publication"));
                            if (pub != null) {
                                publication.setObservation(pub.getObservation());
                                publication.setUpdatedTime(pub.getUpdatedTime());
                            }
                        }

                        // When the server sends a "sqlite" array, the map cache is refreshed from
                        // those rows. Otherwise the local map row is written from the publication
                        // itself, so one of the two stores is updated.
                        if (jsonObject.has("sqlite")) {
                            commonCacheDB.updateAllPublicationsOnMap(jsonObject.getJSONArray("sqlite"), false);

                        } else {
                            addOrUpdatePublicationToDB(publication);
                        }

                    }
                    // This also runs when the body is empty, reporting success with the unchanged
                    // publication.
                    listener.finish(true, publication);

                } catch (Exception ex) {
                    // Any JSON, parse or database error reports failure even though the server
                    // answered 200. Fields copied before the error stay on the publication.
                    Logger.d(getClass().getName(), "", ex);
                    listener.finish(false, null);
                }

            } else if (type == TYPE_COLOR) {
                // For a color change only the marker photo, marker picto and updated time are
                // taken from the server's copy. The cache is refreshed the same way as in the
                // observation branch.
                if (!TextUtils.isEmpty(response.content)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.content);
                        if (jsonObject.has("publication")) {
                            Publications pub = DataParseUtils.parsePublication(jsonObject.getJSONObject("publication"));
                            if (pub != null) {
                                publication.setMarkerPhoto(pub.getMarkerPhoto());
                                publication.setMarkerPicto(pub.getMarkerPicto());
                                publication.setUpdatedTime(pub.getUpdatedTime());
                            }

                            if (jsonObject.has("sqlite")) {
                                commonCacheDB.updateAllPublicationsOnMap(jsonObject.getJSONArray("sqlite"), false);

                            } else {
                                addOrUpdatePublicationToDB(publication);
                            }
                            listener.finish(true, publication);
                        } else {
                            // A reply without a "publication" key is still reported as success,
                            // with no cache write.
                            listener.finish(true, publication);
                        }
                    } catch (Exception ex) {
                        Logger.d(getClass().getName(), "", ex);
                        listener.finish(false, null);
                    }
                } else {
                    listener.finish(true, publication);
                }

            } else {
                // For content, location, legend and sharing, the edited values were already on the
                // publication when the request was built. Only the updated time and users come
                // from the reply.
                if (!TextUtils.isEmpty(response.content)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.content);
                        if (jsonObject.has("publication")) {
                            Publications pub = DataParseUtils.parsePublication(jsonObject.getJSONObject("publication"));
                            if (pub != null) {
                                publication.setUpdatedTime(pub.getUpdatedTime());
                                publication.setUsers(pub.getUsers());
                            }

                            if (jsonObject.has("sqlite")) {
                                commonCacheDB.updateAllPublicationsOnMap(jsonObject.getJSONArray("sqlite"), false);

                            } else {
                                addOrUpdatePublicationToDB(publication);
                            }

                            listener.finish(true, publication);
                        } else {
                            listener.finish(true, publication);
                        }

                    } catch (Exception ex) {
                        Logger.d(getClass().getName(), "", ex);
                        listener.finish(false, null);
                    }
                } else {
                    // In this branch an empty body gives success with a null post, so the listener
                    // must handle a null updatedPost when pass is true.
                    listener.finish(true, null);
                }
            }

        } else {
            // Reached for every non-200 code, including the 400 set when offline and a 401 whose
            // re-login did not end in a 200 retry.
            listener.finish(false, null);
        }

    }

    /**
     * Runs on the background thread, and may call itself once after a re-login. It always leaves
     * its result in response, whichever path it takes.
     */
    public void getWebserviceDetails() {
        try {
            // The id and segment are appended per type; for example post id 57 with TYPE_LEGEND
            // gives "v2/publications/57/legend".
            String url = "v2/publications/";
            JSONObject jsonObject = new JSONObject();
            // Only the share case fills this object, which is then nested under the "sharing" key.
            JSONObject jsonObject1 = new JSONObject();

            // When offline no request is made. The 400 code and the no_internet text set below
            // fall through to the default case, which shows that text as a toast.
            if (ConnectivityUtils.isConnected(mActivity)) {

                switch (type) {
                    case TYPE_CONTENT:
                        url += publication.getPostId() + "/content";
                        // Content is passed through EmojiTextUtils.encodeEmoji before it goes into
                        // the JSON body.
                        jsonObject.put("content", EmojiTextUtils.encodeEmoji(publication.getContent()));
                        response = BaseWebService.getInstance().put(url, jsonObject.toString());
                        break;

                    case TYPE_CARTE:
                        url += publication.getPostId() + "/geolocation";
                        jsonObject.put("longitude", publication.getLongi());
                        jsonObject.put("latitude", publication.getLati());
                        jsonObject.put("altitude", publication.getAltitude());
                        jsonObject.put("address", publication.getAddress());
                        response = BaseWebService.getInstance().put(url, jsonObject.toString());
                        break;

                    case TYPE_LEGEND:
                        url += publication.getPostId() + "/legend";
                        jsonObject.put("legend", publication.getLegend());
                        response = BaseWebService.getInstance().put(url, jsonObject.toString());
                        break;

                    case TYPE_OBSERVATION:
                        url += publication.getPostId() + "/observations";
                        // The observation body is a ready-made string read from preferences and
                        // sent as-is. If the key is missing, an empty body is sent.
                        String obser_value = PreferenceUtils.getString("obser_value", "", mActivity);
                        response = BaseWebService.getInstance().put(url, obser_value);
                        break;

                    case TYPE_SHARE:
                        url += publication.getPostId() + "/sharing";

                        String getValues;
                        // Each ID list is kept in preferences as a comma-separated string and
                        // turned into an integer array, skipping empty pieces; "3,,8" becomes
                        // [3,8]. A non-numeric piece throws NumberFormatException, caught below,
                        // so no request is sent and response stays at 400.
                        getValues = PreferenceManager.getWithOutID(mActivity);

                        if (!TextUtils.isEmpty(getValues) && !getValues.equals("null")) {
                            JSONArray jsonArray = new JSONArray();
                            String aa[] = getValues.split(",");
                            for (int i = 0; i < aa.length; i++) {

                                if (!TextUtils.isEmpty(aa[i]))
                                    jsonArray.put(Integer.parseInt(aa[i]));
                            }
                            jsonObject1.put("withouts", jsonArray);

                        } else {
                            // With no IDs the value is the string "[]", not a JSON array, and the
                            // same holds for groups, hunts and users below.
                            jsonObject1.put("withouts", "[]");

                        }

                        String getValues2 = PreferenceManager.getPublicationSettingShareOption(mActivity);
                        if (TextUtils.isEmpty(getValues2)) {
                            // The share option falls back to "0" when the preference is empty, and
                            // is sent as a string.
                            getValues2 = "0";
                        }
                        jsonObject1.put("share", getValues2);

                        String getValues1;
                        // The default here is the text "null", which the next check treats the
                        // same as an empty value.
                        getValues1 = PreferenceUtils.getString("publication_group_ids", "null", mActivity);
                        if (!TextUtils.isEmpty(getValues1) && !getValues1.equals("null")) {

                            JSONArray jsonArray = new JSONArray();
                            String aa[] = getValues1.split(",");
                            for (int i = 0; i < aa.length; i++) {

                                if (!TextUtils.isEmpty(aa[i]))
                                    jsonArray.put(Integer.parseInt(aa[i]));
                            }
                            jsonObject1.put("groups", jsonArray);


                        } else {
                            jsonObject1.put("groups", "[]");
                        }

                        String hunt = PreferenceUtils.getString("publication_hunt_ids", null, mActivity);
                        // TextUtils.isEmpty returns true for null, so it must run before equals to
                        // avoid calling equals on a null default.
                        if (!TextUtils.isEmpty(hunt) && !hunt.equals("null")) {

                            JSONArray jsonArray = new JSONArray();
                            String aa[] = hunt.split(",");
                            for (int i = 0; i < aa.length; i++) {

                                if (!TextUtils.isEmpty(aa[i]))
                                    jsonArray.put(Integer.parseInt(aa[i]));
                            }
                            jsonObject1.put("hunts", jsonArray);

                        } else {
                            jsonObject1.put("hunts", "[]");
                        }

                        String person = PreferenceUtils.getString("publication_person_ids", null, mActivity);
                        if (!TextUtils.isEmpty(person) && !person.equals("null")) {

                            JSONArray jsonArray = new JSONArray();
                            String aa[] = person.split(",");
                            for (int i = 0; i < aa.length; i++) {
                                if (!TextUtils.isEmpty(aa[i]))
                                    jsonArray.put(Integer.parseInt(aa[i]));
                            }

                            jsonObject1.put("users", jsonArray);

                        } else {
                            jsonObject1.put("users", "[]");
                        }

                        // The final body is
                        // {"sharing":{"withouts":...,"share":...,"groups":...,"hunts":...,"users":...}}.
                        jsonObject.put("sharing", jsonObject1);
                        response = BaseWebService.getInstance().put(url, jsonObject.toString());

                        break;
                    case TYPE_COLOR:
                        url += publication.getPostId() + "/color";
                        // If no color is set, publicationcolor is sent as an empty string instead
                        // of an id.
                        if (publication.getColor() != null) {
                            jsonObject.put("publicationcolor", publication.getColor().id);
                        } else {
                            jsonObject.put("publicationcolor", "");
                        }

                        response = BaseWebService.getInstance().put(url, jsonObject.toString());
                        break;

                    default:
                        break;
                }
            } else {
                response.code = 400;
                response.content = mActivity.getString(R.string.no_internet);
            }

            // Each code gets its own side effect, while the reported result is decided later in
            // onPostExecute from response.code.
            switch (response.code) {
                case 200:
                    break;
                case 401:
                    // Without a saved login there are no credentials to retry with, so the session
                    // id is cleared and deConnect runs on the UI thread.
                    if (!PreferenceManager.isSaveLogin(mActivity)) {
                        PreferenceManager.setSessionID(null, mActivity);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.deConnect();
                            }
                        });
                        break;
                    }

                    // Session expired: log in again with the saved credentials, then retry the update
                    if (PreferenceManager.isFBLogin(mActivity)) {
                        // Facebook login sends the Facebook user id, device token and device name
                        // as query parameters, each escaped with Uri.encode.
                        url = mActivity.getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                + Uri.encode(PreferenceManager.getFBUserId(mActivity)) + "&device="
                                + mActivity.getString(R.string.android) + "&identifier="
                                + Uri.encode(PreferenceManager.getDeviceToken(mActivity)) + "&authorized=1&name="
                                + Uri.encode(PreferenceManager.getDeviceName(mActivity));

                        response1 = BaseWebService.getInstance().getWithoutSession(url);

                    } else {
                        // The email login URL carries the stored user name and password as query
                        // parameters, each escaped with Uri.encode.
                        url = mActivity.getString(R.string.login_url) + "email="
                                + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password="
                                + Uri.encode(PreferenceManager.getLoginPassword(mActivity)) + "&device="
                                + mActivity.getString(R.string.android) + "&identifier="
                                + Uri.encode(PreferenceManager.getDeviceToken(mActivity)) + "&authorized=1&name="
                                + Uri.encode(PreferenceManager.getDeviceName(mActivity));
                        response1 = BaseWebService.getInstance().getWithoutSession(url);
                    }
                    // If the login service reports maintenance, the current activity is finished.
                    // MaintenanceActivity is then started with NEW_TASK and CLEAR_TASK, which
                    // clears the existing task.
                    if (response1.code == 503) {
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        mActivity.startActivity(intent);
                        break;
                    }

                    if (response1.code == 200) {
                        if (!TextUtils.isEmpty(response1.content)) {
                            // The login reply's profile data is saved before the update is
                            // repeated once. For example, a first 401 followed by a 200 login runs
                            // the PUT again, and if that returns 200 the reply replaces response,
                            // so onPostExecute reports success.
                            DataParseUtils.saveUserProfileData(response1.content, mActivity);
                            if (!retried) {
                                retried = true;
                                getWebserviceDetails();
                            }
                        }
                    } else if (response1.code == 401 || response1.code == 403
                            || response1.code == 404) {
                        // A rejected login (401, 403 or 404) clears the session and disconnects on
                        // the UI thread, and response keeps its 401.
                        PreferenceManager.setSessionID(null, mActivity);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.deConnect();
                            }
                        });

                    } else {
                        // Any other login failure shows the login service's text, and the update
                        // stays reported as failed.
                        mActivity.showToast(response1.content);
                    }
                    break;
                case 503:
                    mActivity.finish();
                    intent = new Intent(mActivity, MaintenanceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    mActivity.startActivity(intent);
                    break;

                default:
                    // Any other code, including the offline 400, shows the response content as a
                    // toast.
                    mActivity.showToast(response.content);

                    break;
            }

        } catch (Exception e) {
            // A failure here, such as a JSON or parse error, is logged and leaves response as last
            // assigned.
            Logger.e(getClass().getName(), "", e);
        }

    }

    /**
     * A single dialog is created lazily and reused for both show and hide. The custom layout is
     * set after show(), replacing the dialog's default content. Exceptions are logged and
     * swallowed, so a failing dialog does not stop the task.
     */
    public void showProgressDialog(boolean show) {
        if (mActivity != null) {
            try {
                if (show) {
                    if (mProgressDialog == null) {
                        mProgressDialog = new ProgressDialog(mActivity, R.style.DialogTransparent);
                        mProgressDialog.setCancelable(false);
                    }
                    mProgressDialog.show();
                    mProgressDialog.setContentView(R.layout.progress_bar_layout);
                } else if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }
    }

    private void addOrUpdatePublicationToDB(Publications post) {

        // Only a publication whose geolocation flag is "true", compared case-insensitively, gets a
        // local map row. Other publications are skipped silently.
        if (post.getGeoLoc().equalsIgnoreCase("true")) {
            PublicationDB db = PublicationDB.getInstance();
            // The row is looked up by the numeric post id. A post id, owner id, latitude or
            // longitude that cannot be parsed throws, and onPostExecute's catch then reports
            // failure.
            CarteLocal carteLocal = db.getCarteLocal(Integer.parseInt(post.getPostId()));
            if (carteLocal == null) {
                // A new row needs postId set explicitly. Otherwise both branches write the same
                // fields from the publication.
                carteLocal = new CarteLocal();
                carteLocal.postId = Integer.parseInt(post.getPostId());
                carteLocal.ownerId = Integer.parseInt(post.getOwnerId());
                carteLocal.type = post.getMediaType();
                carteLocal.lat = Double.parseDouble(post.getLati());
                carteLocal.lon = Double.parseDouble(post.getLongi());
                carteLocal.legend = post.getLegend();
                carteLocal.picto = post.getMarkerPicto();
                carteLocal.sharing = Integer.valueOf(post.getShare());
                carteLocal.groups = post.getStringGroupIDsWithQuote();
                carteLocal.hunts = post.getStringHuntIDsWithQuote();
                carteLocal.sharedUsers = post.getStringUserIDsWithQuote();
                // Both sharing flags are set to 1 on every write, whatever the publication's share
                // settings are.
                carteLocal.isSharingFriend = 1;
                carteLocal.isSharingMember = 1;
                // Only the first observation's id is used as the category. With no observations,
                // category_id keeps its previous or default value.
                if (post.getObservation() != null && post.getObservation().size() > 0)
                    carteLocal.category_id = post.getObservation().get(0).id;
                db.add(carteLocal);
            } else {
                carteLocal.type = post.getMediaType();
                carteLocal.ownerId = Integer.parseInt(post.getOwnerId());
                carteLocal.lat = Double.parseDouble(post.getLati());
                carteLocal.lon = Double.parseDouble(post.getLongi());
                carteLocal.legend = post.getLegend();
                carteLocal.picto = post.getMarkerPicto();
                carteLocal.sharing = Integer.valueOf(post.getShare());
                carteLocal.groups = post.getStringGroupIDsWithQuote();
                carteLocal.hunts = post.getStringHuntIDsWithQuote();
                carteLocal.sharedUsers = post.getStringUserIDsWithQuote();
                carteLocal.isSharingFriend = 1;
                carteLocal.isSharingMember = 1;
                if (post.getObservation() != null && post.getObservation().size() > 0)
                    carteLocal.category_id = post.getObservation().get(0).id;
                db.update(carteLocal);
            }
        }
    }

    /**
     * pass is true only when the final server code was 200 and parsing the reply did not throw.
     * updatedPost is null on every failure, and may also be null on one success path.
     */
    public interface UpdateListener {
        public void finish(boolean pass, Publications updatedPost);

    }

}
