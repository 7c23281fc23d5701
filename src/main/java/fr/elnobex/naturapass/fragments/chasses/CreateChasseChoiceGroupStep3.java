/*
 * Lists the sub-categories of one category and posts the ones chosen, so a group's publications
 * are imported into a hunt. Row taps flip isSelected on a copy of the category's children.
 * checkSelected turns the bottom button on when at least one flag is set, and PostDataInBackground
 * later reads the same flags to build the request. A row that has children of its own opens a new
 * instance of this step one level down instead of toggling. On a 200 answer any returned "sqlite"
 * rows go to the local publication cache, and the flow returns to the edit screen or goes on to
 * the success step; a 401 leads to one re-login and retry.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sub-categories of one category of the import (CreateChasseChoiceGroupStep2): imports the
 * group's publications of the chosen sub-categories, or of the whole category ("Tous").
 */
public class CreateChasseChoiceGroupStep3 extends CreateChasseBaseFragment implements View.OnClickListener {

    /**
     * Category whose children are listed; when null the list stays empty and the title unset. The
     * Tous button posts this category's own id.
     */
    private Observation observation;
    /**
     * Backing list of ChildAdapter and source of the selected ids; it is rebuilt on every
     * onCreateView.
     */
    private ArrayList<Observation> observations;
    private RelativeLayout btn_suivant;
    /**
     * True while at least one listed sub-category is selected; checkSelected keeps it in step with
     * the button state.
     */
    private boolean isEnableSuivant = false;
    private String from;

    /**
     * The values go into the arguments rather than fields so the framework can re-create the
     * fragment with them; from may be null.
     */
    public static CreateChasseChoiceGroupStep3 getInstance(Observation observation, int loungeID, int groupId, String from) {
        Bundle args = new Bundle();
        args.putSerializable("observation", observation);
        args.putInt("chasseID", loungeID);
        args.putInt("groupID", groupId);
        args.putString("from", from);
        CreateChasseChoiceGroupStep3 frag = new CreateChasseChoiceGroupStep3();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, so a re-created fragment restores what
        // onSaveInstanceState wrote under the same keys.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        if (args != null) {
            observation = (Observation) args.getSerializable("observation");
            loungeID = args.getInt("chasseID");
            groupID = args.getInt("groupID");
            from = args.getString("from");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putSerializable("observation", observation);
        savedInstanceState.putInt("chasseID", loungeID);
        savedInstanceState.putInt("groupID", groupID);
        savedInstanceState.putString("from", from);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.create_chasse_import_group_step2, container, false);
        TextView tvTitle = (TextView) rootView.findViewById(R.id.etape_title_tv);
        TextView continue_tv = (TextView) rootView.findViewById(R.id.continue_tv);
        btn_suivant = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);
        ExpandableHeightListView lstYourObservation = (ExpandableHeightListView) rootView.findViewById(R.id.lst_your_observation);

        btn_suivant.setOnClickListener(this);
        rootView.findViewById(R.id.btn_tous).setOnClickListener(this);

        // A copy: the filter removes items from the list it is given
        observations = new ArrayList<>();
        if (observation != null) {
            tvTitle.setText(observation.name);
            observations.addAll(observation.childs);
            Utils.getCheckedObservation(observations);
        }
        lstYourObservation.setExpanded(true);
        lstYourObservation.setAdapter(new ChildAdapter());

        // When started from the hunt edit screen the button reads Valider, and a successful post
        // returns to that screen (see onPostExecute).
        if (from != null && from.equalsIgnoreCase("EditChasseMainFragment")) {
            continue_tv.setText(R.string.valider);
        }

        setupViews(rootView, true);
        // The header is built in its edition form whenever a hunt id greater than zero is known.
        handleHeaderBotton(rootView, (loungeID > 0));
        tvTitle.setTypeface(helevita_bold);
        continue_tv.setTypeface(helevita_bold);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // The bottom button does nothing until a sub-category is chosen; the Tous button is never
        // blocked.
        if (v.getId() == R.id.btn_suivant && !isEnableSuivant) {
            return;
        }
        if (ConnectivityUtils.isConnected(mActivity)) {
            // The mode comes from the tapped button: Tous sends only the parent category id, the
            // bottom button sends the selected children. The thread pool keeps the task from
            // queueing behind other AsyncTasks.
            new PostDataInBackground(v.getId() == R.id.btn_tous).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showToast(R.string.no_internet);
        }
    }

    /**
     * Recomputed from the flags after each toggle: with three rows and only the second selected,
     * the loop stops there and the button turns selected.
     */
    private void checkSelected() {
        isEnableSuivant = false;
        for (Observation obs : observations) {
            if (obs.isSelected) {
                isEnableSuivant = true;
                break;
            }
        }
        btn_suivant.setSelected(isEnableSuivant);
    }

    /**
     * Adapter over the shared observations list; the layout id -1 is never used because getView
     * inflates chasse_choice_group_row itself.
     */
    private class ChildAdapter extends ArrayAdapter<Observation> {

        ChildAdapter() {
            super(mActivity, -1, observations);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mActivity.getLayoutInflater().inflate(R.layout.chasse_choice_group_row, parent, false);
            }
            // Listeners are set again on every bind, so a recycled row always acts on the item it
            // now shows.
            final Observation obs = getItem(position);
            final ImageView checkbox = (ImageView) convertView.findViewById(R.id.checkbox);
            // A null and an empty child list count the same: no arrow, and a tap on the row text
            // toggles the item.
            final boolean hasChilds = obs.childs != null && obs.childs.size() > 0;
            checkbox.setSelected(obs.isSelected);
            ((TextView) convertView.findViewById(R.id.title)).setText(obs.name);
            convertView.findViewById(R.id.arrow).setVisibility(hasChilds ? View.VISIBLE : View.INVISIBLE);

            final View.OnClickListener toggle = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    obs.isSelected = !obs.isSelected;
                    checkbox.setSelected(obs.isSelected);
                    checkSelected();
                }
            };
            convertView.findViewById(R.id.rl_checkbox).setOnClickListener(toggle);
            // A row with children opens this same step for that child with the same hunt, group
            // and origin; the child's own sub-categories are chosen and posted from that deeper
            // screen.
            convertView.findViewById(R.id.rl_content).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (hasChilds) {
                        showStep(getInstance(obs, loungeID, groupID, from), null);
                    } else {
                        toggle.onClick(v);
                    }
                }
            });
            return convertView;
        }
    }

    private class PostDataInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response, response2;
        /**
         * Fixed when the task is created from the tapped button.
         */
        private final boolean isEnableTous;
        /**
         * Allows a single retry after a re-login, so a second 401 ends the task instead of
         * looping.
         */
        private boolean retried;

        PostDataInBackground(boolean isEnableTous) {
            this.isEnableTous = isEnableTous;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            // Starts as a non-200 answer, so if the request throws before returning, onPostExecute
            // does not move on.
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
            // The fragment may have been removed while the request ran; the result is then
            // dropped.
            if (isAdded()) {
                showProgressDialog(false);
                // Any other code leaves the user on this screen with the dialog closed.
                if (response.code == HttpURLConnection.HTTP_OK) {
                    if (from != null && from.equalsIgnoreCase("EditChasseMainFragment")) {
                        mActivity.returnFragmentByName("EditChasseMainFragment");
                    } else {
                        showStep(new CreateChasseSuccess(), null);
                    }
                }
            }
        }

        /**
         * Runs on the worker thread and may call itself once after a re-login; each call replaces
         * response, so onPostExecute sees the last answer.
         */
        private void getWebserviceDetails() {
            try {
                String url = "v2/hunts/" + loungeID + "/publications/bygroups";
                JSONObject data = new JSONObject();
                JSONArray groups = new JSONArray();
                groups.put(groupID);
                // Body example: group 5 with selected children 3 and 7 gives
                // {"groups":[5],"categories":[3,7]}; Tous on category 12 gives
                // {"groups":[5],"categories":[12]}.
                data.put("groups", groups);

                JSONArray categories = new JSONArray();
                if (isEnableTous) {
                    categories.put(observation.id);
                } else {
                    for (Observation obs : observations) {
                        if (obs.isSelected) {
                            categories.put(obs.id);
                        }
                    }
                }
                data.put("categories", categories);

                response = BaseWebService.getInstance().post(url, data.toString());
                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        // If this body fails to parse, the exception is only logged and response
                        // stays 200, so the step still moves on.
                        JSONObject result = new JSONObject(response.content);
                        // An answer without a "sqlite" array leaves the local cache untouched.
                        if (result.has("sqlite")) {
                            CommonCacheDB.getInstance().updateAllPublicationsOnMap(result.getJSONArray("sqlite"), false);
                        }
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        // Without saved credentials the session is cleared and the user logged
                        // out; the logout is posted to the main thread because this code runs in
                        // the background.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                            return;
                        }
                        // Session expired: log in again with the saved credentials, then retry
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                    + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1"
                                    + "&name=" + PreferenceManager.getDeviceName(mActivity);
                        } else {
                            url = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
                                    + URLEncoder.encode(PreferenceManager.getLoginPassword(mActivity), "UTF-8") + "&device=" + getString(R.string.android) + "&identifier="
                                    + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                        }
                        response2 = BaseWebService.getInstance().getWithoutSession(url);

                        // A 503 on the login means maintenance: the activity is closed and the
                        // maintenance screen opens in a new, cleared task.
                        if (response2.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                            mActivity.finish();
                            Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else if (response2.code == HttpURLConnection.HTTP_OK) {
                            // An empty login body saves nothing and skips the retry.
                            if (!TextUtils.isEmpty(response2.content)) {
                                DataParseUtils.saveUserProfileData(response2.content, mActivity);
                                if (!retried) {
                                    retried = true;
                                    // The retry builds the body again from the current flags and
                                    // posts it once more.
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
                        // Every 401 path ends here, with response still holding the last post
                        // answer, so onPostExecute does not move on unless the retry succeeded.
                        return;
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    // NO_CONNECTION is the web service's own code; its content is shown as the
                    // message.
                    case BaseWebService.NO_CONNECTION:
                        showToast(response.content);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // Any failure, such as a JSON or encoding error, is only logged; response keeps
                // whatever it held at that point.
                Logger.e(getClass().getName(), "", e);
            }
        }
    }
}
