/*
 * Base for the hunt creation and edit steps. handleHeaderBotton wires the previous and cancel
 * buttons. showStep pushes the next step with a bundle from nextArguments, which is this step's
 * arguments plus its own class name as "from". updateLounge sends loungeObject to the server with
 * new access and allow values; on success PutLoungeTask updates loungeObject in place and sets the
 * lounge-updated preference before going back. GroupAdapter lists the user's groups and keeps a
 * selection by group ID for subclasses.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the hunt creation and edit screens: the step bar (previous / cancel) and the update of
 * an existing hunt shared by the option steps.
 */
public class CreateChasseBaseFragment extends BaseFragment {

    protected boolean isUpdateChasse = false;
    /**
     * Tells the cancel alert whether these steps edit an existing hunt. It is only changed by
     * handleHeaderBotton when given a non-null view.
     */
    protected boolean fromEdit = false;
    /**
     * Step bar buttons. They stay null until handleHeaderBotton is called with a view.
     */
    protected RelativeLayout btn_back, btn_cancel;

    /**
     * With a null view, nothing is wired and fromEdit keeps its previous value.
     */
    protected void handleHeaderBotton(View v, boolean fromEdit) {
        if (v != null) {
            btn_back = (RelativeLayout) v.findViewById(R.id.btn_previous);
            btn_cancel = (RelativeLayout) v.findViewById(R.id.btn_cancel);

            // Previous pops only this step, because each step is pushed with its own back stack
            // entry.
            btn_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPress();
                }
            });
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCancelClick();
                }
            });
            this.fromEdit = fromEdit;
        }
    }

    protected void onCancelClick() {
        // Cancel opens the hunt/group alert with FROM_CHASSE and the fromEdit value last set by
        // handleHeaderBotton.
        showAlertChasseGroup(NPConstants.FROM_CHASSE, fromEdit);
    }

    /**
     * Opens the next step on top of this one, tagged with its class name. A null args keeps
     * the fragment's own arguments.
     */
    protected void showStep(Fragment fg, Bundle args) {
        if (args != null) {
            fg.setArguments(args);
        }
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        // The simple class name is the tag, so a step can be found later by class. add plus
        // addToBackStack keeps earlier steps underneath for going back.
        ft.add(R.id.content_frame, fg, fg.getClass().getSimpleName());
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * The creation arguments received so far (name, description, photo, dates, options), to be
     * completed by the current step and handed to the next one.
     */
    protected Bundle nextArguments() {
        // Copying the bundle keeps this step's own arguments unchanged when the next step's values
        // are added. "from" is overwritten with this step's class name.
        Bundle args = getArguments() != null ? new Bundle(getArguments()) : new Bundle();
        args.putString("from", getClass().getSimpleName());
        return args;
    }

    /**
     * Saves loungeObject with the given access and allow options (PUT lounges/{id}), then goes
     * back to the edit menu.
     */
    protected void updateLounge(int access, int allowAdd, int allowShow, int allowAddChat, int allowShowChat) {
        if (InternetConnection.isConnected(mActivity)) {
            // The five values are packed in the fixed order access, allowAdd, allowShow,
            // allowAddChat, allowShowChat, and PutLoungeTask reads them by index 0 to 4.
            new PutLoungeTask(new int[]{access, allowAdd, allowShow, allowAddChat, allowShowChat})
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            CommonMethods.showAlertNoNetwork(mActivity, false);
        }
    }

    private class PutLoungeTask extends AsyncTask<Void, Void, Void> {
        /**
         * Index 0 is access; indexes 1 to 4 are allow_add, allow_show, allow_add_chat and
         * allow_show_chat.
         */
        private final int[] v;
        private WebResponse response, response1;
        private boolean retried;

        PutLoungeTask(int[] values) {
            v = values;
        }

        @Override
        protected void onPreExecute() {
            // This value is replaced by the PUT response. If the work throws before that,
            // onPostExecute does not go back.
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
            if (isAdded()) {
                showProgressDialog(false);
                // Only a 200 returns to the previous step; every other outcome leaves the user on
                // this step.
                if (response.code == 200) {
                    onBackPress();
                }
            }
        }

        private void getWebserviceDetails() {
            try {
                String url = getString(R.string.lounges_url) + "/" + loungeID;
                JSONObject loungeParam = new JSONObject();
                loungeParam.put("name", loungeObject.getLoungeName());
                loungeParam.put("description", loungeObject.getDescription());
                // geolocation is always sent as "1", and numbers are sent as strings, e.g. access
                // 2 becomes "2".
                loungeParam.put("geolocation", "1");
                loungeParam.put("access", "" + v[0]);

                // Dates are parsed with sdf_input, reformatted with sdf_output, then converted
                // from local to France time. A parse failure throws to the catch, so no PUT is
                // sent.
                Date meetDate = DateUtils.sdf_input.parse(loungeObject.getMeetingDate());
                Date endDate = DateUtils.sdf_input.parse(loungeObject.getEndDate());
                loungeParam.put("meetingDate", DateUtils.convertLocalToFranceTime(DateUtils.sdf_output.format(meetDate)));
                loungeParam.put("endDate", DateUtils.convertLocalToFranceTime(DateUtils.sdf_output.format(endDate)));

                JSONObject address = new JSONObject();
                address.put("address", loungeObject.getMeetingAddress());
                address.put("latitude", loungeObject.getMeetingLat());
                address.put("longitude", loungeObject.getMeetingLon());
                loungeParam.put("meetingAddress", address);

                loungeParam.put("allow_add", "" + v[1]);
                loungeParam.put("allow_show", "" + v[2]);
                loungeParam.put("allow_add_chat", "" + v[3]);
                loungeParam.put("allow_show_chat", "" + v[4]);
                JSONObject lounge = new JSONObject();
                // The server expects the fields wrapped under a "lounge" key.
                lounge.put("lounge", loungeParam);

                response = BaseWebService.getInstance().put(url, lounge.toString());

                if (response.code == 200) {
                    // The server's copy of the lounge is merged into loungeObject first. The sent
                    // access and allow values are then set on top, so they hold even if the
                    // response omits them.
                    JSONObject jsonObj = new JSONObject(response.content);
                    if (jsonObj.has("lounge")) {
                        MesLounges tmp = DataParseUtils.parseLounges(jsonObj.getJSONObject("lounge"));
                        if (tmp != null) {
                            loungeObject.copy(tmp);
                        }
                    }
                    loungeObject.setAccess(v[0]);
                    loungeObject.setAllowAdd(v[1]);
                    loungeObject.setAllowshow(v[2]);
                    loungeObject.setAllowAddChat(v[3]);
                    loungeObject.setAllowshowChat(v[4]);
                    PreferenceManager.setLoungeUpdated(true, mActivity);

                    // A non-empty "sqlite" array from the server is applied to the local hunt
                    // cache.
                    if (jsonObj.has("sqlite")) {
                        JSONArray sqlite = jsonObj.getJSONArray("sqlite");
                        if (sqlite.length() > 0) {
                            CommonCacheDB.getInstance().updateAllHunt(sqlite);
                        }
                    }
                } else if (response.code == 503) {
                    mActivity.finish();
                    Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else if (response.code == 401) {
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
                        // The user name, password and device name are URL-encoded as UTF-8; the
                        // device token is added as is.
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                    + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                    + URLEncoder.encode(PreferenceManager.getDeviceName(mActivity), "UTF-8");
                        } else {
                            url = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
                                    + URLEncoder.encode(PreferenceManager.getLoginPassword(mActivity), "UTF-8") + "&device=" + getString(R.string.android) + "&identifier="
                                    + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + URLEncoder.encode(PreferenceManager.getDeviceName(mActivity), "UTF-8");
                        }
                        response1 = BaseWebService.getInstance().getWithoutSession(url);

                        if (response1.code == 503) {
                            mActivity.finish();
                            Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else if (response1.code == 200) {
                            if (!TextUtils.isEmpty(response1.content)) {
                                DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                // Resends the PUT once with the refreshed session. retried stops a
                                // second 401 from looping through login again.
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
                        } else {
                            showToast(response1.content);
                        }
                    }
                } else {
                    showToast(response.content);
                }
            } catch (Exception e) {
                // JSON, date parsing and network exceptions are only logged, and the progress
                // dialog is closed in onPostExecute as usual.
                Logger.e(getClass().getName(), "", e);
            }
        }
    }

    /**
     * Rows of the user's groups (chasse_choice_group_row): with a check box for a multiple choice,
     * else with an arrow to open the group.
     */
    protected class GroupAdapter extends ArrayAdapter<MesGroupItem> {
        /**
         * Holds group IDs, not positions, so the selection follows the groups rather than row
         * places. It is package-visible so the screens using the adapter can read the choice.
         */
        final ArrayList<Integer> selectedIds = new ArrayList<>();
        private final boolean checkable;

        GroupAdapter(List<MesGroupItem> groups, boolean checkable) {
            // No row resource is given because getView inflates its own row layout.
            super(mActivity, -1, groups);
            this.checkable = checkable;
        }

        void toggle(int position) {
            Integer id = getItem(position).getGroupID();
            // id is an Integer, so remove works by value rather than by index. Example: with [5,
            // 9], toggling group 9 gives [5], and toggling group 7 then gives [5, 7].
            if (!selectedIds.remove(id)) {
                selectedIds.add(id);
            }
            // Redraws the rows so the check boxes show the new selection.
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Check box and arrow visibility are set only when a row is inflated, because
            // checkable is fixed for the adapter and recycled rows keep it.
            if (convertView == null) {
                convertView = mActivity.getLayoutInflater().inflate(R.layout.chasse_choice_group_row, parent, false);
                convertView.findViewById(R.id.rl_checkbox).setVisibility(checkable ? View.VISIBLE : View.GONE);
                convertView.findViewById(R.id.arrow).setVisibility(checkable ? View.GONE : View.VISIBLE);
            }
            MesGroupItem group = getItem(position);
            TextView title = (TextView) convertView.findViewById(R.id.title);
            title.setText(group.getGroupName());
            title.setTypeface(helevita_regular);
            // The selected state is set on every bind because a recycled row still carries the
            // state of the row it showed before.
            convertView.findViewById(R.id.checkbox).setSelected(selectedIds.contains(group.getGroupID()));
            return convertView;
        }
    }
}
