/*
 * Lets the user pick observation categories from a cached category tree, then asks the server to
 * add a group's publications to a hunt, filtered by those categories or unfiltered. GetTree runs
 * first and decides which category array is written to the "new_tree" file: a geolocated server
 * model, a tree fetched for that model, or the cached "default" entry.
 * GetObservationLocalDoInBackground then parses that file and hands the rows to displayData. The
 * adapter and PostDataInBackground share one observations list: row clicks set isSelected on its
 * items and on the gated button, and the post task reads those flags to build the request.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.net.Uri;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The loungeID and groupID fields used throughout are assigned here but declared in
 * CreateChasseBaseFragment, as is mActivity, which is used for navigation and preferences.
 */
public class CreateChasseChoiceGroupStep2 extends CreateChasseBaseFragment implements View.OnClickListener {

    /**
     * The adapter is built over the observations list below, so that list must be changed in place
     * and never replaced, or the ListView would keep showing stale rows.
     */
    private YourObservationAdapter observationAdapter;
    private ArrayList<Observation> observations;

    private LinearLayout llContent;
    private TextView tvTitle;
    private RelativeLayout btn_suivant;
    private LinearLayout btnTous;
    /**
     * Gates btn_suivant; it starts false and is set only through setEnabledNextButton, so that
     * button does nothing until at least one row is selected.
     */
    private boolean isEnableSuivant = false;
    private ExpandableHeightListView lstYourObservation;
    /**
     * Caller tag; the value "EditChasseMainFragment" (case-insensitive) changes the button label
     * and makes a successful post pop back to that fragment instead of opening
     * CreateChasseSuccess.
     */
    private String from;

    /**
     * The bundle keys written here must match the keys read in onCreate and onSaveInstanceState.
     */
    public static CreateChasseChoiceGroupStep2 getInstance(int loungeID, int groupId,String from) {
        Bundle args = new Bundle();
        args.putInt("chasseID", loungeID);
        args.putInt("groupID", groupId);
        args.putString("from", from);
        CreateChasseChoiceGroupStep2 frag = new CreateChasseChoiceGroupStep2();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments so a recreated fragment keeps its ids; without
        // arguments the ids become -1 and from becomes null.
        if (savedInstanceState != null) {
            loungeID = savedInstanceState.getInt("chasseID");
            groupID = savedInstanceState.getInt("groupID");
            from = savedInstanceState.getString("from");
        } else {
            loungeID = (getArguments() != null ? getArguments().getInt("chasseID") : -1);
            groupID = (getArguments() != null ? getArguments().getInt("groupID") : -1);
            from = (getArguments() != null ? getArguments().getString("from") : null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt("chasseID", loungeID);
        savedInstanceState.putInt("groupID", groupID);
        savedInstanceState.putString("from", from);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.create_chasse_import_group_step2, container, false);

        llContent = (LinearLayout) rootView.findViewById(R.id.content);
        tvTitle = (TextView) rootView.findViewById(R.id.etape_title_tv);
        btn_suivant = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);
        btnTous = (LinearLayout) rootView.findViewById(R.id.btn_tous);
        lstYourObservation = (ExpandableHeightListView) rootView.findViewById(R.id.lst_your_observation);

        TextView continue_tv = (TextView) rootView.findViewById(R.id.continue_tv);

        // Content stays hidden until displayData receives a non-empty list.
        llContent.setVisibility(View.GONE);
        btn_suivant.setOnClickListener(this);
        btnTous.setOnClickListener(this);


        observations = new ArrayList<>();
        observationAdapter = new YourObservationAdapter(mActivity, observations);
        lstYourObservation.setAdapter(observationAdapter);

        // Only the label changes here; the navigation difference lives in
        // PostDataInBackground.onPostExecute.
        if(from!=null && from.equalsIgnoreCase("EditChasseMainFragment")){
            continue_tv.setText(R.string.valider);
        }


        setupViews(rootView, true);
        // The second argument is true only for a positive hunt id, so the -1 fallback from
        // onCreate yields false.
        handleHeaderBotton(rootView, (loungeID > 0));

        tvTitle.setTypeface(helevita_bold);
        continue_tv.setTypeface(helevita_bold);

        // Starts the load chain GetTree, then GetObservationLocalDoInBackground, then displayData;
        // the progress dialog opened here is closed at the end of that chain.
        new GetTree().execute();

        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_suivant:
                // Connectivity is checked on the UI thread before a task is created, so no
                // progress dialog appears when offline.
                if (isEnableSuivant) {
                    if (ConnectivityUtils.isConnected(mActivity))
                        new PostDataInBackground(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        showToast(R.string.no_internet);
                }
                break;
            // btnTous ignores the selection state and posts with isEnableTous true, which leaves
            // "categories" out of the request body.
            case R.id.btn_tous:
                if (ConnectivityUtils.isConnected(mActivity))
                    new PostDataInBackground(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    showToast(R.string.no_internet);
                break;
            default:
                break;
        }
    }

    /**
     * A null or empty result hides the content; a non-empty one replaces the shared list's
     * contents and refreshes the adapter. Selections made earlier are lost with the replaced
     * items.
     */
    public void displayData(ArrayList<Observation> result) {

        if (result != null && result.size() > 0) {
            llContent.setVisibility(View.VISIBLE);

            observations.clear();
            observations.addAll(result);

            observationAdapter.notifyDataSetChanged();

        } else {
            llContent.setVisibility(View.GONE);
        }

    }

    /**
     * Keeps the flag and the button's selected (visual) state in step, so what the user sees
     * matches what onClick accepts.
     */
    public void setEnabledNextButton(boolean isEnable) {
        isEnableSuivant = isEnable;
        btn_suivant.setSelected(isEnableSuivant);
    }


    /**
     * Sends the hunt/group/category request and navigates only on HTTP 200; the constructor flag
     * chooses between a filtered post and a post of all categories.
     */
    private class PostDataInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response,response2;
        private boolean isEnableTous;
        private Intent intent;
        private JSONObject jsonObj;
        /**
         * Limits the re-login path to one recursive retry of the post.
         */
        private boolean isRetried;

        public PostDataInBackground(boolean isEnableTous) {
            this.isEnableTous = isEnableTous;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            // Presetting code 400 means that if getWebserviceDetails throws before assigning
            // response, onPostExecute sees a non-200 code and only closes the dialog.
            response.code = 400;
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The task can finish after the fragment is detached; the isAdded check avoids
            // touching the activity's fragment manager then.
            if (isAdded()) {
                showProgressDialog(false);
                if (response.code == HttpURLConnection.HTTP_OK) {

                    if(from !=null && from.equalsIgnoreCase("EditChasseMainFragment")) {
                        // Returns to the editing screen; otherwise CreateChasseSuccess is added on
                        // top of this fragment with a back-stack entry.
                        mActivity.returnFragmentByName("EditChasseMainFragment");
                    }else{
                        CreateChasseSuccess success = new CreateChasseSuccess();
                        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                        ft.add(R.id.content_frame, success, "CreateChasseSuccess");
                        ft.addToBackStack(null);
                        ft.commit();
                    }
                }

            }
            super.onPostExecute(result);
        }

        /**
         * Runs on the worker thread. Example: groupID 7 with rows 3 and 5 selected sends
         * {"groups":[7],"categories":[3,5]}; via btnTous it sends {"groups":[7]}. The response
         * field is overwritten by every post, including the retry.
         */
        public void getWebserviceDetails() {
            try {

                String url = "v2/hunts/" + loungeID + "/publications/bygroups";
                JSONObject data = new JSONObject();

                JSONArray jsonArray = new JSONArray();
                jsonArray.put(groupID);
                data.put("groups", jsonArray);

                if (!isEnableTous) {
                    JSONArray jsonArray1 = new JSONArray();

                    for (Observation observation : observations) {
                        // Only top-level rows are read here; selections made inside child screens
                        // are not collected by this loop.
                        if (observation.isSelected) {
                            jsonArray1.put(observation.id);
                        }
                    }

                    data.put("categories", jsonArray1);
                }

                response = BaseWebService.getInstance().post(url, data.toString());
                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        // On success the returned "sqlite" array, when present, is written to the
                        // map publication cache with updateAllPublicationsOnMap(…, false).
                        JSONObject result = new JSONObject(response.content);
                        if (result != null && result.has("sqlite")) {

                            CommonCacheDB db = CommonCacheDB.getInstance();
                            JSONArray jsonArray1 = result.getJSONArray("sqlite");
                            db.updateAllPublicationsOnMap(jsonArray1, false);
                        }
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:

                        // Without saved credentials, the session id is cleared and deConnect runs
                        // on the UI thread, because this code runs on the worker thread.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                            return;
                        } else {
                            // Session expired: log in again with the saved credentials, then retry
                            if (PreferenceManager.isFBLogin(mActivity)) {

                                // The credentials are sent as query parameters, and
                                // getWithoutSession is used because the current session was just
                                // rejected.
                                url = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1"
                                        + "&name=" + PreferenceManager.getDeviceName(mActivity);

                                response2 = BaseWebService.getInstance().getWithoutSession(url);
                            } else {
                                url = getString(R.string.login_url) + "email="
                                        + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1"
                                        + "&name=" + PreferenceManager.getDeviceName(mActivity);

                                response2 = BaseWebService.getInstance().getWithoutSession(url);
                            }

                            // The server reports maintenance: this activity is finished and
                            // MaintenanceActivity starts with NEW_TASK|CLEAR_TASK, replacing the
                            // whole task.
                            if (response2.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                            } else if (response2.code == HttpURLConnection.HTTP_OK) { // SUCCESS
                                // After the profile data is saved, the post is repeated once. That
                                // call reassigns response, so a 200 on the retry lets
                                // onPostExecute navigate. If the retry gets 401 again, it logs in
                                // again but does not post a third time.
                                if (!TextUtils.isEmpty(response2.content)) {

                                    DataParseUtils.saveUserProfileData(response2.content, mActivity);

                                    if (!isRetried) {
                                        isRetried = true;
                                        getWebserviceDetails();
                                    }

                                }

                            } else if (response2.code == 401 || response2.code == 403 || response2.code == 404) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            }
                        }
                        return;
                    // The same maintenance handling as for a failed re-login, here triggered by
                    // the post itself.
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    case BaseWebService.NO_CONNECTION:
                        // For BaseWebService.NO_CONNECTION, response.content holds the message
                        // shown to the user.
                        showToast(response.content);
                        break;
                    default:
                        break;
                }

            } catch (Exception e) {
                // Any parse or network exception is logged, and response keeps its last value (the
                // 400 preset or the server reply).
                Logger.e(getClass().getName(), "", e);
            }

        }
    }


    /**
     * Binds each Observation to a checkbox row; resource id -1 is passed to super because getView
     * inflates its own layout.
     */
    public class YourObservationAdapter extends ArrayAdapter<Observation> {
        private Context context;
        private ArrayList<Observation> values;

        public YourObservationAdapter(Context context, ArrayList<Observation> values) {
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder ;
            // New rows cache their child views in a ViewHolder tag; recycled rows reuse it instead
            // of calling findViewById again.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.chasse_choice_group_row, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.ivCheckBox = (ImageView) convertView.findViewById(R.id.checkbox);
                viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.title);
                viewHolder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
                viewHolder.rlCheckBox=(RelativeLayout)convertView.findViewById(R.id.rl_checkbox);
                viewHolder.rlContent=(RelativeLayout)convertView.findViewById(R.id.rl_content);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final Observation obs = values.get(position);
            viewHolder.ivCheckBox.setSelected(obs.isSelected);
            viewHolder.tvTitle.setText(obs.name);
            // INVISIBLE rather than GONE keeps the row layout aligned whether or not the arrow is
            // shown.
            viewHolder.arrow.setVisibility((obs.childs != null && obs.childs.size() > 0) ? View.VISIBLE : View.INVISIBLE);

            // Listeners are reattached on every bind, so a recycled row always acts on the
            // Observation it currently shows.
            final ViewHolder holder=viewHolder;
            viewHolder.rlCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deselecting rescans all rows through checkSeleted, because other rows may
                    // still be selected; selecting can enable the button directly.
                    if (obs.isSelected) {
                        holder.ivCheckBox.setSelected(false);
                        obs.isSelected = false;
                        checkSeleted();
                    } else {
                        holder.ivCheckBox.setSelected(true);
                        obs.isSelected = true;
                        setEnabledNextButton(true);
                    }
                }
            });

            viewHolder.rlContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rows with children open CreateChasseChoiceGroupStep3 with this observation
                    // and the same ids and caller tag instead of toggling. Leaf rows toggle just
                    // like the checkbox area.
                    if (obs.childs != null && obs.childs.size() > 0) {
                        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                        ft.addToBackStack(null);
                        ft.add(R.id.content_frame,
                                CreateChasseChoiceGroupStep3.getInstance(obs, loungeID, groupID,from),
                                "CreateChasseChoiceGroupStep3").commit();
                    } else {
                        if (obs.isSelected) {
                            holder.ivCheckBox.setSelected(false);
                            obs.isSelected = false;
                            checkSeleted();
                        } else {
                            holder.ivCheckBox.setSelected(true);
                            obs.isSelected = true;
                            setEnabledNextButton(true);
                        }
                    }
                }
            });

            return convertView;
        }

        /**
         * Enables the gated button if any row is still selected and disables it when none is, e.g.
         * two selected rows with one cleared keeps it enabled.
         */
        public void checkSeleted() {
            boolean isSelected = false;
            for (Observation observation : values) {
                if (observation.isSelected) {
                    isSelected = true;
                    break;
                }
            }
            setEnabledNextButton(isSelected);
        }

        class ViewHolder {
            ImageView ivCheckBox;
            TextView tvTitle;
            ImageView arrow;
            RelativeLayout rlContent;
            RelativeLayout rlCheckBox;
        }
    }

    /**
     * Chooses the category array for "new_tree", trying in order: the model's cached tree, a tree
     * array from the server, a tree fetched for the model, and the cached "default" array.
     */
    class GetTree extends AsyncTask<Void, Void, Void> {
        private WebResponse response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
            response = new WebResponse();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Stays true unless a non-empty array was written to "new_tree"; model keeps any name
            // the server returned, for the fallback step.
            boolean isLoadDefault = true;
            String model = "";
            if (ConnectivityUtils.isConnected(mActivity)) {
                try {
                    String url = "";
                    MesLounges mesLounges = HuntDB.getInstance().get(loungeID);
                    if (mesLounges != null)
                        url = "v2/categories/geolocated" + "?lat="
                                + mesLounges.getMeetingLat() + "&lng="
                                + mesLounges.getMeetingLon();

                    response = BaseWebService.getInstance(15).get(url);
                    if (response.code == HttpURLConnection.HTTP_OK && !TextUtils.isEmpty(response.content)) {
                        JSONObject json = new JSONObject(response.content);
                        // A "model" reply names a key in the cached "tree" JSON file; a reply
                        // without it may carry the tree array directly under "tree".
                        if (json.has("model")) {

                            model = json.getString("model");
                            String treeData = loadCommonJsonFile("tree");

                            JSONObject jsonTree = new JSONObject(treeData);
                            if (jsonTree.has(model)) {
                                JSONArray arrTree = jsonTree.getJSONArray(model);
                                if (arrTree != null && arrTree.length() > 0) {
                                    writeCommonJsonfile("new_tree", arrTree.toString());
                                    isLoadDefault = false;
                                }
                            }

                        } else if (json.has("tree")) {
                            JSONArray arrTree = json.getJSONArray("tree");
                            if (arrTree != null && arrTree.length() > 0) {
                                writeCommonJsonfile("new_tree", arrTree.toString());
                                isLoadDefault = false;
                            }
                        }
                    }
                } catch (Exception ex) {
                    Logger.e(getClass().getName(), "", ex);
                }
            }


            if (isLoadDefault) {

                // Try to fetch the model's tree from the server, else fall back to the cached default tree
                boolean isloadfalse=true;

                // Runs only when the server named a model but the cache had no non-empty entry for
                // it. For example, model "x" missing from the cache triggers a fetch with
                // receivername=x.
                if (!TextUtils.isEmpty(model) && ConnectivityUtils.isConnected(mActivity)) {

                    String url = "v2/categories/tocachesystem/withoutanimals?receivername=" + model;
                    try {
                        response = BaseWebService.getInstance(15).get(url);
                        if (response.code == HttpURLConnection.HTTP_OK) {

                            JSONObject json = new JSONObject(response.content);
                            if (json.has("tree")) {
                                Object obj = json.get("tree");
                                // The reply's "tree" must be an object keyed by the model name. A
                                // non-empty array is written to "new_tree" and also merged into
                                // the cached "tree" file, so the next run finds it in the first
                                // branch.
                                if (obj instanceof JSONObject) {
                                    JSONObject trees = json.getJSONObject("tree");
                                    if (trees.has(model)) {

                                        JSONArray arrDefaultTree = trees.getJSONArray(model);
                                        if (arrDefaultTree != null && arrDefaultTree.length() > 0) {

                                            writeCommonJsonfile("new_tree", arrDefaultTree.toString());

                                            String treeData = loadCommonJsonFile("tree");

                                            JSONObject jsonCache = new JSONObject(treeData);
                                            jsonCache.put(model, arrDefaultTree);

                                            writeCommonJsonfile("tree", jsonCache.toString());

                                            isloadfalse=false;
                                        }

                                    }
                                }
                            }
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
                
                // Last resort: the cached "default" array. If that key is missing or parsing
                // fails, nothing is written to "new_tree" in this run.
                if (isloadfalse) {
                    String treeData = loadCommonJsonFile("tree");

                    try {
                        JSONObject json = new JSONObject(treeData);
                        if (json.has("default")) {
                            writeCommonJsonfile("new_tree", json.getJSONArray("default").toString());
                        }
                    } catch (Exception ex) {
                        Logger.e(getClass().getName(), "", ex);
                    }
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The parse step is started whatever GetTree achieved; it simply reads whatever
            // "new_tree" then holds.
            new GetObservationLocalDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Turns the "new_tree" file into the Observation rows shown by the adapter.
     */
    private class GetObservationLocalDoInBackground extends AsyncTask<Void, Void, ArrayList<Observation>> {

        private ArrayList<Observation> tmp;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<Observation> doInBackground(Void... params) {
            String treeData = loadCommonJsonFile("new_tree");
            Logger.d(getClass().getName(), " " + treeData);

            // An empty file leaves tmp null, and that null is what reaches
            // Utils.getCheckedObservation.
            if (!TextUtils.isEmpty(treeData))
               tmp = DataParseUtils.getAllObservation(treeData);

            return Utils.getCheckedObservation(tmp);
        }

        @Override
        protected void onPostExecute(ArrayList<Observation> result) {
            if (isAdded()) {
                showProgressDialog(false);
                // The dialog is closed for any result, but only a non-empty list reaches
                // displayData; otherwise the content stays hidden as set in onCreateView.
                if (result != null && result.size() > 0) {
                    displayData(result);
                }
            }
            super.onPostExecute(result);
        }

    }
}
