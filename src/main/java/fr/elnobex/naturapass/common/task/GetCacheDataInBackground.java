/*
 * Runs one sync of the local cache database against the server on a background thread and reports
 * the outcome to an optional listener. doInBackground calls getAllSqlite for ALL and
 * getCacheSqlite for any other CacheDataType. Both read CommonCacheDB to build a JSON body of
 * per-section sync state, send it with BaseWebService put, apply any "versions" schema upgrades,
 * and then write each returned "sqlite" array back into the same database. The response and the
 * two count fields are written on the worker thread and read in onPostExecute, which runs only
 * after doInBackground returns. getCacheSqlite can also seed publications from a bundled raw
 * resource through importEmbeddedDb before it writes the server's publications.
 */
package fr.elnobex.naturapass.common.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * As an AsyncTask it takes no parameters and reports no progress. Like any AsyncTask, an instance
 * can be executed only once. Results travel through the fields rather than the Void return value.
 */
public class GetCacheDataInBackground extends AsyncTask<Void, Void, Void> {

    /**
     * Used for the connectivity check, preferences, the no_internet string and the raw resource
     * read by importEmbeddedDb, so it is held for the whole run.
     */
    private Context context;
    /**
     * This default applies when the one-argument constructor is used; in that case the task syncs
     * publications and shapes.
     */
    private CacheDataType cacheDataType = CacheDataType.PUBLICATION_SHAPE;
    /**
     * Replaced with a preset failure in onPreExecute and then by the result of the network call;
     * onPostExecute reads its code and content to choose the listener callback.
     */
    private WebResponse response;
    /**
     * Null when the one-argument constructor is used; onPostExecute then reports nothing and the
     * run only updates the database.
     */
    private GetDataListener listener;
    /**
     * Stays 0 unless the "sqlite" object carries "count_publications"; that object is read only
     * when every schema upgrade succeeded.
     */
    private int pubCount = 0;
    /**
     * Same rule as pubCount, filled from "count_shapes".
     */
    private int shapeCount = 0;
    /**
     * Replaces the default endpoint, but only in getCacheSqlite and only when no publication is
     * cached yet (last post id or publication timestamp is 0). This applies to the PUBLICATION,
     * PUBLICATION_SHAPE and MAP_DATA cases.
     */
    public static final String GET_WITHOUT_PUBLIC = "v2/user/sqliteex2";
    /**
     * importEmbeddedDb replaces every occurrence of this exact text in the raw resource with the
     * current user's id before it parses the JSON.
     */
    public static final String PLACE_HOLDER_USER_ID = "B74D8A3F-87E9-4CDF-81E7-42B501F67CFC";

    /**
     * Sent to the server as the "limit" of the publication and shape sections, and of the
     * DISTRIBUTOR case in getCacheSqlite; nothing on the client applies it to the arrays that come
     * back.
     */
    public static final int LIMIT_REQUEST = 1000;

    /**
     * ALL routes to getAllSqlite; every other value selects a case in the switch in
     * getCacheSqlite. AGENDA has no case there, so a request for it carries only the identifier
     * and version sections.
     */
    public enum CacheDataType {
        ALL,
        PUBLICATION, COLOR, GROUP, HUNT, AGENDA, GROUP_HUNT, DISTRIBUTOR, SHAPE, PUBLICATION_SHAPE, FAVORITE, FAVORITEADDRESS, MAP_DATA, SMALL_DATA, PROFILE_DATA
    }

    /**
     * Leaves the listener null and the type at PUBLICATION_SHAPE, so the run is fire-and-forget.
     */
    public GetCacheDataInBackground(Context context) {
        this.context = context;
    }

    /**
     * A null type fails the ALL test and reaches the switch in getCacheSqlite when online. The
     * switch throws there, the catch absorbs it, and the preset 400 sends the task to onFailed.
     */
    public GetCacheDataInBackground(Context context, CacheDataType type, GetDataListener listener) {
        this.context = context;
        this.listener = listener;
        cacheDataType = type;
    }

    @Override
    protected void onPreExecute() {
        // Presets failure so that any path that never reaches the network call ends in onFailed
        // rather than onCompleted. Such paths include no connection and an exception thrown while
        // the body is built.
        response = new WebResponse();
        response.code = HttpURLConnection.HTTP_BAD_REQUEST;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Any value other than ALL, including ones with no switch case, goes through
        // getCacheSqlite.
        if (cacheDataType != CacheDataType.ALL) {
            getCacheSqlite();
        } else {
            getAllSqlite();
        }
        // Nothing is returned; onPostExecute reads the fields instead.
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Without a listener the codes and counts are dropped; the database writes have already
        // happened.
        if (listener != null) {
            // Only an exact 200 counts as success. Other server codes and the preset 400 all go to
            // onFailed.
            if (response.code == HttpURLConnection.HTTP_OK) {
                // The counts can be 0 even on success: the response may lack the count keys, or a
                // failed upgrade may have skipped the whole "sqlite" object.
                listener.onCompleted(pubCount, shapeCount);
            } else {
                // When getCacheSqlite found no connection, this is the no_internet text. After a
                // non-200 reply it is whatever the service put in content. Otherwise it is the
                // content of the preset WebResponse.
                listener.onFailed(response.content);
            }
        }
    }

    /**
     * Requests every section at once and always uses "v2/user/sqliteex". Unlike getCacheSqlite, it
     * never switches endpoint, never imports embedded publications, never reads "agendas", and
     * sets no message when offline. An offline run therefore reports the preset 400 with unchanged
     * content.
     */
    public void getAllSqlite() {
        try {
            // Offline, the method does nothing, and the preset failure reaches onPostExecute.
            if (ConnectivityUtils.isConnected(context)) {
                CommonCacheDB commonCacheDB = CommonCacheDB.getInstance();

                String mUrl = "v2/user/sqliteex";

                JSONObject params = new JSONObject();
                // identifier
                String deviceUpdateIdentifier = PreferenceUtils.getString("update_identifier", null, context);
                // The identifier is null when the preference was never stored. With a null value,
                // org.json leaves the key out of the body.
                params.put("identifier", deviceUpdateIdentifier);
                // version

                JSONObject versionObject = new JSONObject();
                // The version is nested, so the body holds {"version": {"version": n}}, with n
                // taken from the cache database.
                versionObject.put("version", commonCacheDB.getLastVersion());
                params.put("version", versionObject);

                // publication
                long publicationUpdated = commonCacheDB.getLastUpdatedTimePublication();
                int lastIdPub = commonCacheDB.getLastPostId();
                JSONObject pubObject = new JSONObject();
                // Both the last post id and the timestamp must be non-zero to count as an existing
                // cache. For example, id 42 with timestamp 5000 sends {"ids": ..., "updated":
                // 5000, "limit": 1000}. Id 0 with timestamp 5000 sends {"updated": "0", "limit":
                // 1000}.
                if (lastIdPub != 0 && publicationUpdated != 0) {
                    String ids = commonCacheDB.getAllPublicationId();
                    // An empty id list leaves out the "ids" key, but the timestamp is still sent.
                    if (!TextUtils.isEmpty(ids)) {
                        pubObject.put("ids", ids);
                    }
                    pubObject.put("updated", publicationUpdated);
                } else {
                    // The first-sync marker is the string "0", not the number 0, so the JSON type
                    // of "updated" differs between a first sync and later ones.
                    pubObject.put("updated", "0");
                }
                pubObject.put("limit", LIMIT_REQUEST);
                params.put("publication", pubObject);
                // Shape
                long shapeUpdated = commonCacheDB.getLastUpdatedTimeShape();
                JSONObject shapeObject = new JSONObject();
                // Shapes are tracked only by timestamp; no id list is sent for them.
                if (shapeUpdated == 0) {
                    shapeObject.put("updated", "0");

                } else {
                    shapeObject.put("updated", shapeUpdated);
                }
                shapeObject.put("limit", LIMIT_REQUEST);
                params.put("shape", shapeObject);

                // Distributor
                long distributorUpdated = commonCacheDB.getLastUpdatedTimeDistributor();
                JSONObject distributorObject = new JSONObject();
                if (distributorUpdated == 0) {
                    // Distributors use an empty string, not "0", as their first-sync marker, and
                    // this method sends no limit for them.
                    distributorObject.put("updated", "");
                } else {
                    distributorObject.put("updated", distributorUpdated);
                }
                params.put("distributor", distributorObject);

                // color
                JSONObject colorObject = new JSONObject();
                String colorIds = commonCacheDB.getAllColorId();
                // Colors have no timestamp. Reload is 1 only when no color id is cached, so colors
                // are fetched once and then kept until the table is empty again.
                if (TextUtils.isEmpty(colorIds)) {
                    colorObject.put("reload", 1);
                } else {
                    colorObject.put("reload", 0);
                }
                params.put("color", colorObject);

                // group
                long groupUpdated = commonCacheDB.getLastUpdatedTimeGroup();
                JSONObject groupObject = new JSONObject();
                // Groups send ids only when a timestamp exists; a first sync sends an empty
                // "updated" and no id list.
                if (groupUpdated == 0) {
                    groupObject.put("updated", "");
                } else {
                    String ids = commonCacheDB.getAllGroupId();
                    if (!TextUtils.isEmpty(ids)) {
                        groupObject.put("ids", ids);
                    }
                    groupObject.put("updated", groupUpdated);
                }
                params.put("group", groupObject);

                // Hunt
                long huntUpdated = commonCacheDB.getLastUpdatedTimeHunt();
                JSONObject huntObject = new JSONObject();
                // Same first-sync and id rules as groups.
                if (huntUpdated == 0) {
                    huntObject.put("updated", "");
                } else {
                    String ids = commonCacheDB.getAllHuntId();
                    if (!TextUtils.isEmpty(ids)) {
                        huntObject.put("ids", ids);
                    }
                    huntObject.put("updated", huntUpdated);
                }
                params.put("hunt", huntObject);

                // Address
                JSONObject addressObject = new JSONObject();
                String addessIds = commonCacheDB.getAllAddressId();
                // Same reload rule as colors, driven by the cached address ids.
                if (TextUtils.isEmpty(addessIds)) {
                    addressObject.put("reload", 1);

                } else {
                    addressObject.put("reload", 0);
                }
                params.put("address", addressObject);

                // Favorite
                long favoriteUpdated = commonCacheDB.getLastUpdatedTimeFavorite();
                JSONObject favoriteObject = new JSONObject();
                // Same first-sync and id rules as groups.
                if (favoriteUpdated == 0) {
                    favoriteObject.put("updated", "");
                } else {
                    String ids = commonCacheDB.getAllFavoriteId();
                    if (!TextUtils.isEmpty(ids)) {
                        favoriteObject.put("ids", ids);
                    }
                    favoriteObject.put("updated", favoriteUpdated);
                }
                params.put("favorite", favoriteObject);

                // Breed
                JSONObject breedObject = new JSONObject();
                // Breed, dog type, brand and calibre always send reload 1, so every full sync asks
                // for these four lists again and rewrites them from the response.
                breedObject.put("reload", 1);
                params.put("breed", breedObject);

                // DogType
                JSONObject dogTypeObject = new JSONObject();
                dogTypeObject.put("reload", 1);
                // The dog type section is sent under the key "type", and its response array comes
                // back as "types".
                params.put("type", dogTypeObject);

                // DogBrand
                JSONObject brandObject = new JSONObject();
                brandObject.put("reload", 1);
                params.put("brand", brandObject);

                // DogCalibre
                JSONObject calibreObject = new JSONObject();
                calibreObject.put("reload", 1);
                params.put("calibre", calibreObject);

                // The whole body is sent in one put call. Its result replaces the preset response,
                // so its code decides the listener callback from here on, even if parsing below
                // throws.
                response = BaseWebService.getInstance(120).put(mUrl, params.toString());
                if (response.code == HttpURLConnection.HTTP_OK) {

                    // A body that is not a JSON object throws here. The outer catch then skips all
                    // writes, yet a 200 code still leads to onCompleted with counts of 0.
                    JSONObject jsonObject = new JSONObject(response.content);

                    // versionUpdate turns false at the first failing upgradeDB call, and later
                    // upgrades in the loop are then skipped.
                    // It stays true when there is no "versions" key, or when no entry has a
                    // non-empty "sqlite" array. If it ends false, no part of the "sqlite" object
                    // is applied.
                    boolean versionUpdate = true;
                    // Upgrades run before any data is written, and their combined result gates
                    // every write in the "sqlite" block.
                    if (jsonObject.has("versions")) {
                        JSONArray jsonVersions = jsonObject.getJSONArray("versions");

                        if (jsonVersions != null && jsonVersions.length() > 0) {
                            for (int i = 0; i < jsonVersions.length(); i++) {
                                JSONObject jsonVersion = jsonVersions.getJSONObject(i);
                                if (jsonVersion.has("sqlite")) {
                                    JSONArray jsonSqlites = jsonVersion.getJSONArray("sqlite");
                                    if (jsonSqlites != null && jsonSqlites.length() > 0) {
                                        // Because of the short circuit, once versionUpdate is
                                        // false neither upgradeDB nor getString("version") is
                                        // evaluated for later entries. An entry that has "sqlite"
                                        // but no "version" key throws while the flag is still
                                        // true, and the outer catch then ends the whole apply
                                        // phase.
                                        versionUpdate = versionUpdate && commonCacheDB.upgradeDB(jsonSqlites, jsonVersion.getString("version"));
                                    }
                                }
                            }
                        }
                    }

                    // The "sqlite" object is skipped when any upgrade reported false, even if the
                    // response carries it.
                    if (jsonObject.has("sqlite")  && versionUpdate) {
                        JSONObject sqlite = jsonObject.getJSONObject("sqlite");
                        if (sqlite.has("publications")) {
                            JSONArray jsonArray = sqlite.getJSONArray("publications");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                // A missing key or an empty array leaves that table as it is. Each
                                // section below follows the same rule independently, in the order
                                // written.
                                commonCacheDB.updateAllPublicationsOnMap(jsonArray, false);
                            }
                        }

                        if (sqlite.has("count_publications")) {
                            // Read after the publications are written, so an exception while
                            // writing them leaves the count at 0.
                            pubCount = sqlite.getInt("count_publications");
                        }
                        if (sqlite.has("shapes")) {
                            JSONArray jsonArray = sqlite.getJSONArray("shapes");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                // Shapes are written with the same false flag as publications.
                                commonCacheDB.updateAllShapeOnMap(jsonArray, false);
                            }
                        }

                        if (sqlite.has("count_shapes")) {
                            shapeCount = sqlite.getInt("count_shapes");
                        }
                        if (sqlite.has("distributors")) {
                            JSONArray jsonArray = sqlite.getJSONArray("distributors");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                // Distributor rows arrive only because the body above asked for
                                // them.
                                commonCacheDB.updateAllDistributors(jsonArray, false);
                            }
                        }
                        if (sqlite.has("groups")) {
                            JSONArray jsonArray = sqlite.getJSONArray("groups");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                // Groups and hunts are written with single-argument update calls,
                                // unlike the map data above.
                                commonCacheDB.updateAllGroup(jsonArray);
                            }
                        }
                        if (sqlite.has("hunts")) {
                            JSONArray jsonArray = sqlite.getJSONArray("hunts");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                commonCacheDB.updateAllHunt(jsonArray);
                            }
                        }
                        // The response key is matched exactly as written here.
                        if (sqlite.has("addresss")) {
                            JSONArray jsonArray = sqlite.getJSONArray("addresss");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                commonCacheDB.updateAllAddress(jsonArray);
                            }
                        }
                        if (sqlite.has("favorites")) {
                            JSONArray jsonArray = sqlite.getJSONArray("favorites");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                commonCacheDB.updateAllFavorite(jsonArray);
                            }
                        }
                        if (sqlite.has("colors")) {
                            JSONArray jsonArray = sqlite.getJSONArray("colors");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                // Colors usually arrive only when reload 1 was sent, meaning the
                                // color table was empty.
                                commonCacheDB.updateAllColor(jsonArray);
                            }
                        }
                        if (sqlite.has("breeds")) {
                            JSONArray jsonArray = sqlite.getJSONArray("breeds");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                // The four reload-1 lists are written last, in the order breed,
                                // type, brand, calibre.
                                commonCacheDB.updateAllBreed(jsonArray);
                            }
                        }
                        if (sqlite.has("types")) {
                            JSONArray jsonArray = sqlite.getJSONArray("types");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                commonCacheDB.updateAllDogType(jsonArray);
                            }
                        }
                        if (sqlite.has("brands")) {
                            JSONArray jsonArray = sqlite.getJSONArray("brands");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                commonCacheDB.updateAllBrand(jsonArray);
                            }
                        }
                        if (sqlite.has("calibres")) {
                            JSONArray jsonArray = sqlite.getJSONArray("calibres");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                commonCacheDB.updateAllCalibre(jsonArray);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any JSON or database exception ends the method here. Sections already written stay
            // written, and the counts keep whatever they held.
            e.printStackTrace();
        }
    }

    /**
     * Builds a body holding only the sections selected by cacheDataType, then applies the response
     * the same way as getAllSqlite. Beyond that, it can switch to GET_WITHOUT_PUBLIC, sets the
     * no_internet message when offline, writes "agendas", and may seed publications from the
     * embedded resource.
     */
    public void getCacheSqlite() {
        try {
            if (ConnectivityUtils.isConnected(context)) {
                CommonCacheDB commonCacheDB = CommonCacheDB.getInstance();

                // This is the default endpoint; the publication-bearing cases can replace it
                // before the put call.
                String mUrl = "v2/user/sqliteex";

                JSONObject params = new JSONObject();
                // identifier
                String deviceUpdateIdentifier = PreferenceUtils.getString("update_identifier", null, context);
                params.put("identifier", deviceUpdateIdentifier);
                // version

                JSONObject versionObject = new JSONObject();
                versionObject.put("version", commonCacheDB.getLastVersion());
                params.put("version", versionObject);
                // Only the identifier and version sections are shared by every case. AGENDA
                // matches no case and falls through with just those.
                switch (cacheDataType) {
                    case PUBLICATION:
                        long publicationUpdated = commonCacheDB.getLastUpdatedTimePublication();
                        int lastIdPub = commonCacheDB.getLastPostId();
                        JSONObject pubObject = new JSONObject();
                        // Same existing-cache rule as in getAllSqlite. Here, though, a first sync
                        // also swaps the endpoint; for example, last post id 0 sends "updated":
                        // "0" to GET_WITHOUT_PUBLIC.
                        if (lastIdPub != 0 && publicationUpdated != 0) {
                            String ids = commonCacheDB.getAllPublicationId();
                            if (!TextUtils.isEmpty(ids)) {
                                pubObject.put("ids", ids);
                            }
                            pubObject.put("updated", publicationUpdated);
                        } else {
                            pubObject.put("updated", "0");
                            mUrl = GET_WITHOUT_PUBLIC;
                        }
                        pubObject.put("limit", LIMIT_REQUEST);
                        params.put("publication", pubObject);
                        break;
                    case SHAPE:
                        long shapeUpdated = commonCacheDB.getLastUpdatedTimeShape();
                        JSONObject shapeObject = new JSONObject();
                        if (shapeUpdated == 0) {
                            shapeObject.put("updated", "0");

                        } else {
                            shapeObject.put("updated", shapeUpdated);
                        }
                        shapeObject.put("limit", LIMIT_REQUEST);
                        params.put("shape", shapeObject);
                        break;
                    case DISTRIBUTOR:

                        long distributorUpdated = commonCacheDB.getLastUpdatedTimeDistributor();
                        JSONObject distributorObject = new JSONObject();
                        if (distributorUpdated == 0) {
                            distributorObject.put("updated", "");
                        } else {
                            distributorObject.put("updated", distributorUpdated);
                        }
                        // Only this case sends a limit for distributors; getAllSqlite and MAP_DATA
                        // do not.
                        distributorObject.put("limit", LIMIT_REQUEST);
                        params.put("distributor", distributorObject);
                        break;
                    case COLOR:
                        JSONObject colorObject = new JSONObject();
                        String colorIds = commonCacheDB.getAllColorId();
                        // Reload 1 only when the color table has no ids.
                        if (TextUtils.isEmpty(colorIds)) {
                            colorObject.put("reload", 1);
                        } else {
                            colorObject.put("reload", 0);
                        }
                        params.put("color", colorObject);
                        break;
                    case GROUP:
                        long groupUpdated = commonCacheDB.getLastUpdatedTimeGroup();
                        JSONObject groupObject = new JSONObject();
                        if (groupUpdated == 0) {
                            groupObject.put("updated", "");
                        } else {
                            String ids = commonCacheDB.getAllGroupId();
                            if (!TextUtils.isEmpty(ids)) {
                                groupObject.put("ids", ids);
                            }
                            groupObject.put("updated", groupUpdated);
                        }
                        params.put("group", groupObject);
                        break;
                    case HUNT:
                        long huntUpdated = commonCacheDB.getLastUpdatedTimeHunt();
                        JSONObject huntObject = new JSONObject();
                        if (huntUpdated == 0) {
                            huntObject.put("updated", "");
                        } else {
                            String ids = commonCacheDB.getAllHuntId();
                            if (!TextUtils.isEmpty(ids)) {
                                huntObject.put("ids", ids);
                            }
                            huntObject.put("updated", huntUpdated);
                        }
                        params.put("hunt", huntObject);
                        break;
                    // Despite the name, this case fills the "address" section, using the same
                    // reload rule as colors.
                    case FAVORITEADDRESS:
                        JSONObject addressObject = new JSONObject();
                        String addessIds = commonCacheDB.getAllAddressId();
                        if (TextUtils.isEmpty(addessIds)) {
                            addressObject.put("reload", 1);

                        } else {
                            addressObject.put("reload", 0);
                        }
                        params.put("address", addressObject);
                        break;
                    case FAVORITE:
                        long favoriteUpdated = commonCacheDB.getLastUpdatedTimeFavorite();
                        JSONObject favoriteObject = new JSONObject();
                        if (favoriteUpdated == 0) {
                            favoriteObject.put("updated", "");
                        } else {
                            String ids = commonCacheDB.getAllFavoriteId();
                            if (!TextUtils.isEmpty(ids)) {
                                favoriteObject.put("ids", ids);
                            }
                            favoriteObject.put("updated", favoriteUpdated);
                        }
                        params.put("favorite", favoriteObject);
                        break;
                    // Combines the PUBLICATION and SHAPE cases. The variables declared in those
                    // earlier cases stay in scope across the whole switch, so they are only
                    // reassigned here.
                    case PUBLICATION_SHAPE:
                        publicationUpdated = commonCacheDB.getLastUpdatedTimePublication();
                        lastIdPub = commonCacheDB.getLastPostId();
                        pubObject = new JSONObject();
                        if (lastIdPub != 0 && publicationUpdated != 0) {
                            String ids = commonCacheDB.getAllPublicationId();
                            if (!TextUtils.isEmpty(ids)) {
                                pubObject.put("ids", ids);
                            }
                            pubObject.put("updated", publicationUpdated);
                        } else {
                            pubObject.put("updated", "0");
                            mUrl = GET_WITHOUT_PUBLIC;
                        }
                        pubObject.put("limit", LIMIT_REQUEST);
                        params.put("publication", pubObject);
                        // Shape
                        shapeUpdated = commonCacheDB.getLastUpdatedTimeShape();
                        shapeObject = new JSONObject();
                        if (shapeUpdated == 0) {
                            shapeObject.put("updated", "0");

                        } else {
                            shapeObject.put("updated", shapeUpdated);
                        }
                        shapeObject.put("limit", LIMIT_REQUEST);
                        params.put("shape", shapeObject);
                        break;
                    // Combines the GROUP and HUNT cases and reuses their variables.
                    case GROUP_HUNT:
                        groupUpdated = commonCacheDB.getLastUpdatedTimeGroup();
                        groupObject = new JSONObject();
                        if (groupUpdated == 0) {
                            groupObject.put("updated", "");
                        } else {
                            String ids = commonCacheDB.getAllGroupId();
                            if (!TextUtils.isEmpty(ids)) {
                                groupObject.put("ids", ids);
                            }
                            groupObject.put("updated", groupUpdated);
                        }
                        params.put("group", groupObject);
                        // Hunt
                        huntUpdated = commonCacheDB.getLastUpdatedTimeHunt();
                        huntObject = new JSONObject();
                        if (huntUpdated == 0) {
                            huntObject.put("updated", "");
                        } else {
                            String ids = commonCacheDB.getAllHuntId();
                            if (!TextUtils.isEmpty(ids)) {
                                huntObject.put("ids", ids);
                            }
                            huntObject.put("updated", huntUpdated);
                        }
                        params.put("hunt", huntObject);
                        break;
                    // Like PUBLICATION_SHAPE plus distributors, but the first-sync markers are
                    // empty strings instead of "0". For example, an empty publication cache sends
                    // "updated": "" and still swaps to GET_WITHOUT_PUBLIC.
                    case MAP_DATA:
                        publicationUpdated = commonCacheDB.getLastUpdatedTimePublication();
                        lastIdPub = commonCacheDB.getLastPostId();
                        pubObject = new JSONObject();
                        if (lastIdPub != 0 && publicationUpdated != 0) {
                            String ids = commonCacheDB.getAllPublicationId();
                            if (!TextUtils.isEmpty(ids)) {
                                pubObject.put("ids", ids);
                            }
                            pubObject.put("updated", publicationUpdated);
                        } else {
                            pubObject.put("updated", "");
                            mUrl = GET_WITHOUT_PUBLIC;
                        }
                        pubObject.put("limit", LIMIT_REQUEST);
                        params.put("publication", pubObject);
                        // Shape
                        shapeUpdated = commonCacheDB.getLastUpdatedTimeShape();
                        shapeObject = new JSONObject();
                        if (shapeUpdated == 0) {
                            shapeObject.put("updated", "");
                        } else {
                            shapeObject.put("updated", shapeUpdated);
                        }
                        shapeObject.put("limit", LIMIT_REQUEST);
                        params.put("shape", shapeObject);
                        // Distributor
                        distributorUpdated = commonCacheDB.getLastUpdatedTimeDistributor();
                        distributorObject = new JSONObject();
                        if (distributorUpdated == 0) {
                            distributorObject.put("updated", "");
                        } else {
                            distributorObject.put("updated", distributorUpdated);
                        }
                        // Distributors here get no limit, unlike the DISTRIBUTOR case.
                        params.put("distributor", distributorObject);
                        break;
                    // The widest single case. It sends group, hunt, the agenda flag, color,
                    // address, favorite and the four always-reloaded lists.
                    case SMALL_DATA:
                        // group
                        groupUpdated = commonCacheDB.getLastUpdatedTimeGroup();
                        groupObject = new JSONObject();
                        if (groupUpdated == 0) {
                            groupObject.put("updated", "");
                        } else {
                            String ids = commonCacheDB.getAllGroupId();
                            if (!TextUtils.isEmpty(ids)) {
                                groupObject.put("ids", ids);
                            }
                            groupObject.put("updated", groupUpdated);
                        }
                        params.put("group", groupObject);

                        // Hunt
                        huntUpdated = commonCacheDB.getLastUpdatedTimeHunt();
                        huntObject = new JSONObject();
                        if (huntUpdated == 0) {
                            huntObject.put("updated", "");
                        } else {
                            String ids = commonCacheDB.getAllHuntId();
                            if (!TextUtils.isEmpty(ids)) {
                                huntObject.put("ids", ids);
                            }
                            huntObject.put("updated", huntUpdated);
                        }
                        params.put("hunt", huntObject);

                        // This is the only place that sends the "agenda" flag, as a plain boolean
                        // rather than an object; the "agendas" array is written further down.
                        params.put("agenda",true);
                        // color
                        colorObject = new JSONObject();
                        colorIds = commonCacheDB.getAllColorId();
                        if (TextUtils.isEmpty(colorIds)) {
                            colorObject.put("reload", 1);
                        } else {
                            colorObject.put("reload", 0);
                        }
                        params.put("color", colorObject);

                        // Address
                        addressObject = new JSONObject();
                        addessIds = commonCacheDB.getAllAddressId();
                        if (TextUtils.isEmpty(addessIds)) {
                            addressObject.put("reload", 1);

                        } else {
                            addressObject.put("reload", 0);
                        }
                        params.put("address", addressObject);

                        // Favorite
                        favoriteUpdated = commonCacheDB.getLastUpdatedTimeFavorite();
                        favoriteObject = new JSONObject();
                        if (favoriteUpdated == 0) {
                            favoriteObject.put("updated", "");
                        } else {
                            String ids = commonCacheDB.getAllFavoriteId();
                            if (!TextUtils.isEmpty(ids)) {
                                favoriteObject.put("ids", ids);
                            }
                            favoriteObject.put("updated", favoriteUpdated);
                        }
                        params.put("favorite", favoriteObject);

                        // Breed
                        JSONObject breedObject = new JSONObject();
                        breedObject.put("reload", 1);
                        params.put("breed", breedObject);

                        // DogType
                        JSONObject dogTypeObject = new JSONObject();
                        dogTypeObject.put("reload", 1);
                        params.put("type", dogTypeObject);

                        // DogBrand
                        JSONObject brandObject = new JSONObject();
                        brandObject.put("reload", 1);
                        params.put("brand", brandObject);

                        // DogCalibre
                        JSONObject calibreObject = new JSONObject();
                        calibreObject.put("reload", 1);
                        params.put("calibre", calibreObject);
                        break;
                    // Sends only the four reload-1 lists, so a successful reply rewrites just
                    // those tables.
                    case PROFILE_DATA:
                        // Breed
                        breedObject = new JSONObject();
                        breedObject.put("reload", 1);
                        params.put("breed", breedObject);

                        // DogType
                        dogTypeObject = new JSONObject();
                        dogTypeObject.put("reload", 1);
                        params.put("type", dogTypeObject);

                        // DogBrand
                        brandObject = new JSONObject();
                        brandObject.put("reload", 1);
                        params.put("brand", brandObject);

                        // DogCalibre
                        calibreObject = new JSONObject();
                        calibreObject.put("reload", 1);
                        params.put("calibre", calibreObject);
                        break;

                }
                // Same call as in getAllSqlite; its code replaces the preset 400.
                response = BaseWebService.getInstance(120).put(mUrl, params.toString());
                if (response.code == HttpURLConnection.HTTP_OK) {

                    JSONObject jsonObject = new JSONObject(response.content);

                    // Same rule as in getAllSqlite: any failed upgradeDB call skips later upgrades
                    // and keeps the "sqlite" sections below from being applied.
                    boolean versionUpdate = true;
                    // Same upgrade loop as getAllSqlite, and it gates the writes below in the same
                    // way.
                    if (jsonObject.has("versions")) {
                        JSONArray jsonVersions = jsonObject.getJSONArray("versions");

                        if (jsonVersions != null && jsonVersions.length() > 0) {
                            for (int i = 0; i < jsonVersions.length(); i++) {
                                JSONObject jsonVersion = jsonVersions.getJSONObject(i);
                                if (jsonVersion.has("sqlite")) {
                                    JSONArray jsonSqlites = jsonVersion.getJSONArray("sqlite");
                                    if (jsonSqlites != null && jsonSqlites.length() > 0) {
                                        versionUpdate = versionUpdate && commonCacheDB.upgradeDB(jsonSqlites, jsonVersion.getString("version"));
                                    }
                                }
                            }
                        }
                    }

                    if (jsonObject.has("sqlite")  && versionUpdate) {
                        JSONObject sqlite = jsonObject.getJSONObject("sqlite");
                        if (sqlite.has("publications")) {
                            // The timestamp is read again here, after any upgrades. The embedded
                            // import runs only when the response has a "publications" key, even an
                            // empty array, and nothing is cached yet. The server's rows are then
                            // written after the embedded ones.
                            long lastUpdatePublicationTimeStamp = commonCacheDB.getLastUpdatedTimePublication();
                            if (lastUpdatePublicationTimeStamp == 0) {
                                // No publication cached yet, import the embedded data first
                                importEmbeddedDb(context, commonCacheDB);
                            }
                            JSONArray jsonArray = sqlite.getJSONArray("publications");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                commonCacheDB.updateAllPublicationsOnMap(jsonArray, false);
                            }
                        }

                        if (sqlite.has("count_publications")) {
                            // The count comes from the server and does not include rows added by
                            // importEmbeddedDb.
                            pubCount = sqlite.getInt("count_publications");
                        }
                        if (sqlite.has("shapes")) {
                            JSONArray jsonArray = sqlite.getJSONArray("shapes");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                commonCacheDB.updateAllShapeOnMap(jsonArray, false);
                            }
                        }
                        if (sqlite.has("count_shapes")) {
                            shapeCount = sqlite.getInt("count_shapes");
                        }
                        if (sqlite.has("distributors")) {
                            JSONArray jsonArray = sqlite.getJSONArray("distributors");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                commonCacheDB.updateAllDistributors(jsonArray, false);
                            }
                        }
                        if (sqlite.has("groups")) {
                            JSONArray jsonArray = sqlite.getJSONArray("groups");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                commonCacheDB.updateAllGroup(jsonArray);
                            }
                        }
                        if (sqlite.has("hunts")) {
                            JSONArray jsonArray = sqlite.getJSONArray("hunts");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                commonCacheDB.updateAllHunt(jsonArray);
                            }
                        }
                        // Only this method writes agendas; getAllSqlite ignores this key.
                        if (sqlite.has("agendas")) {
                            JSONArray jsonArrays = sqlite.getJSONArray("agendas");
                            if (jsonArrays != null && jsonArrays.length() > 0) {
                                commonCacheDB.updateAllAgenda(jsonArrays);
                            }
                        }

                        // The response key is matched exactly as written, the same as in
                        // getAllSqlite.
                        if (sqlite.has("addresss")) {
                            JSONArray jsonArray = sqlite.getJSONArray("addresss");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                commonCacheDB.updateAllAddress(jsonArray);
                            }
                        }
                        if (sqlite.has("favorites")) {
                            JSONArray jsonArray = sqlite.getJSONArray("favorites");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                commonCacheDB.updateAllFavorite(jsonArray);
                            }
                        }
                        if (sqlite.has("colors")) {
                            JSONArray jsonArray = sqlite.getJSONArray("colors");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                commonCacheDB.updateAllColor(jsonArray);
                            }
                        }
                        if (sqlite.has("breeds")) {
                            JSONArray jsonArray = sqlite.getJSONArray("breeds");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                commonCacheDB.updateAllBreed(jsonArray);
                            }
                        }
                        if (sqlite.has("types")) {
                            JSONArray jsonArray = sqlite.getJSONArray("types");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                commonCacheDB.updateAllDogType(jsonArray);
                            }
                        }
                        if (sqlite.has("brands")) {
                            JSONArray jsonArray = sqlite.getJSONArray("brands");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                commonCacheDB.updateAllBrand(jsonArray);
                            }
                        }
                        if (sqlite.has("calibres")) {
                            JSONArray jsonArray = sqlite.getJSONArray("calibres");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                commonCacheDB.updateAllCalibre(jsonArray);
                            }
                        }
                    }
                }
            } else {
                // The code stays at the preset 400, so onPostExecute passes this text to onFailed.
                response.content = context.getString(R.string.no_internet);
            }
        } catch (Exception e) {
            // A failure while building the body leaves the preset 400. A failure after the put
            // keeps the server's code, so a 200 still reports completion.
            e.printStackTrace();
        }
    }

    /**
     * Reads the raw db resource as text, puts the current user's id in place of the placeholder,
     * parses the text as a JSON array of publications, and writes it with the same call the server
     * data uses. It returns true only when a non-empty array was written; an empty or unreadable
     * resource, or any exception, gives false.
     */
    private boolean importEmbeddedDb(Context context, CommonCacheDB commonCacheDB) {
        boolean result = false;
        try {
            System.out.println("importEmbeddedDb");
            String localDataTmp = Utils.loadJsonFromResource(context, R.raw.db);
            if (!TextUtils.isEmpty(localDataTmp)) {
                String currentUserId = PreferenceManager.getUserId(context);
                // replaceAll swaps every occurrence, so each embedded publication that carries the
                // placeholder is attributed to the signed-in user.
                String localData = localDataTmp.replaceAll(PLACE_HOLDER_USER_ID, currentUserId);
                // The resource must hold a top-level JSON array; any other shape throws, and the
                // catch returns false.
                JSONArray jsonPublications = new JSONArray(localData);

                if (jsonPublications != null && jsonPublications.length() > 0) {
                    commonCacheDB.updateAllPublicationsOnMap(jsonPublications, false);
                    result = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Both callbacks run on the main thread from onPostExecute. For a task built with a listener,
     * exactly one of them fires per run.
     */
    public interface GetDataListener {
        public void onCompleted(int pubCount, int shapeCount);

        /**
         * The content can be the no_internet text, the content of a non-200 reply, or the preset
         * WebResponse content when the request was never made.
         */
        public void onFailed(String content);
    }

}
