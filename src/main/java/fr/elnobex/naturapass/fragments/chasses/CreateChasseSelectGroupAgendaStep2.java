/*
 * Lists the user's groups with multiple selection and posts the chosen ids for the hunt. The
 * adapter's selectedIds is the shared state: a row tap toggles an id, the bottom button reads it
 * to decide whether a request is needed, and PostGroupsInBackground turns it into the request
 * body. goOn is the single exit, used both when nothing is chosen and after a 200 answer. A 401
 * leads to one re-login and retry, a 503 opens the maintenance screen, and other failures show the
 * server message.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Choice of the user's groups whose agenda shows the hunt (POST v2/hunts/{id}/groups). The
 * creation then goes on to importing group publications; the edition goes back.
 */
public class CreateChasseSelectGroupAgendaStep2 extends CreateChasseBaseFragment {

    /**
     * Kept as a field because the background task reads its selected ids.
     */
    private GroupAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.create_chasse_groups_layout, container, false);
        TextView etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);
        TextView continue_tv = (TextView) rootView.findViewById(R.id.continue_tv);
        ListView lst_groups = (ListView) rootView.findViewById(R.id.lst_groups);
        RelativeLayout btn_suivant = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);

        if (getArguments() != null) {
            loungeID = getArguments().getInt("chasseID");
            loungeObject = getArguments().getParcelable("chasseObject");
            // Edition is known by the hunt object alone; the id comes from chasseID in both modes.
            isUpdateChasse = loungeObject != null;
        }
        if (isUpdateChasse) {
            continue_tv.setText(R.string.valider);
        }

        adapter = new GroupAdapter(GroupDB.getInstance().get(true), true);
        // A hunt created from a group agenda starts with that group chosen
        int groupId = PreferenceUtils.getInt("group_id", 0, mActivity);
        // Only a new hunt is preselected, and only for a positive id; 0 is the default returned
        // when nothing is stored.
        if (!isUpdateChasse && groupId > 0) {
            adapter.selectedIds.add(groupId);
            // Removed once used, so a later creation does not start with the same group.
            PreferenceUtils.remove("group_id", mActivity);
        }
        lst_groups.setEmptyView(rootView.findViewById(R.id.tv_no_data));
        lst_groups.setAdapter(adapter);
        lst_groups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.toggle(position);
            }
        });

        btn_suivant.setSelected(true);
        btn_suivant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no group chosen there is nothing to post, so the step moves on even when
                // offline.
                if (adapter.selectedIds.isEmpty()) {
                    goOn();
                } else if (InternetConnection.isConnected(mActivity)) {
                    // Runs on the thread pool so it is not queued behind other AsyncTasks.
                    new PostGroupsInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showToast(R.string.no_internet);
                }
            }
        });

        handleHeaderBotton(rootView, isUpdateChasse);
        setupViews(rootView, true);
        etape_title_tv.setTypeface(helevita_bold);
        continue_tv.setTypeface(helevita_bold);
        return rootView;
    }

    /**
     * Shared exit: edition goes back, creation opens the group publication import with the
     * forwarded arguments.
     */
    private void goOn() {
        if (isUpdateChasse) {
            onBackPress();
        } else {
            showStep(new CreateChasseChoiceGroupStep1(), nextArguments());
        }
    }

    private class PostGroupsInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response, response1;
        private boolean retried;

        @Override
        protected void onPreExecute() {
            // A fresh object so response is never null in onPostExecute, even when the post throws
            // before assigning it.
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Results that arrive after the fragment was removed are dropped.
            if (isAdded()) {
                showProgressDialog(false);
                // Any other outcome keeps the screen open, so the button can be tapped again.
                if (response.code == HttpURLConnection.HTTP_OK) {
                    goOn();
                }
            }
        }

        /**
         * Worker-thread method that may call itself once after a re-login; each call replaces
         * response, so onPostExecute sees the last answer.
         */
        private void getWebserviceDetails() {
            try {
                String url = "v2/hunts/" + loungeID + "/groups";
                JSONObject data = new JSONObject();
                JSONArray groups = new JSONArray();
                for (Integer id : adapter.selectedIds) {
                    groups.put(id);
                }
                // Body example: selected groups 4 and 9 give {"groups":[4,9]}, in the iteration
                // order of selectedIds.
                data.put("groups", groups);
                response = BaseWebService.getInstance().post(url, data.toString());

                if (response.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                    mActivity.finish();
                    Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else if (response.code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // Session expired: log in again with the saved credentials, then retry
                    if (!PreferenceManager.isSaveLogin(mActivity)) {
                        PreferenceManager.setSessionID(null, mActivity);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.deConnect();
                            }
                        });
                    } else {
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                    + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                    + PreferenceManager.getDeviceName(mActivity);
                        } else {
                            // Email, password and device name are URL-encoded as UTF-8 so special
                            // characters survive the query string.
                            url = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
                                    + URLEncoder.encode(PreferenceManager.getLoginPassword(mActivity), "UTF-8") + "&device=" + getString(R.string.android) + "&identifier="
                                    + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + URLEncoder.encode(PreferenceManager.getDeviceName(mActivity), "UTF-8");
                        }
                        response1 = BaseWebService.getInstance().getWithoutSession(url);

                        // Maintenance during the re-login closes the activity and opens the
                        // maintenance screen in a new, cleared task.
                        if (response1.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                            mActivity.finish();
                            Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else if (response1.code == HttpURLConnection.HTTP_OK) {
                            if (!TextUtils.isEmpty(response1.content)) {
                                DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                // At most one retry per task; if the retry gets 401 again,
                                // response stays at 401 and the screen stays open.
                                if (!retried) {
                                    retried = true;
                                    getWebserviceDetails();
                                }
                            }
                        } else if (response1.code == 401 || response1.code == 403 || response1.code == 404) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        }
                    }
                } else if (response.code != HttpURLConnection.HTTP_OK) {
                    // Non-200 answers other than 401 and 503 show the response content as the
                    // message.
                    showToast(response.content);
                }
            } catch (Exception e) {
                // Errors such as JSON or encoding failures are only logged, leaving the user on
                // this screen.
                Logger.e(getClass().getName(), "", e);
            }
        }
    }
}
