/*
 * Lets the user choose, for posting and for viewing, whether members or only admins hold each
 * right. The choice is then either passed to the next group-creation step or saved to the server
 * for an existing group. onCreateView reads the arguments, binds the views and calls display to
 * preload an existing group's settings. onClick flips four flags that isNextScreen checks, so the
 * confirm button is coloured and acts only once both questions are answered. An AsyncTask sends
 * the update, refreshes the local cache, logs in again once on a 401, and goes back when the
 * server reports success.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.net.Uri;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateGroupOptionPostFragment extends CreateGroupBaseFragment implements View.OnClickListener {

    private final String TAG = CreateGroupOptionPostFragment.class.getName();

    /**
     * TextView
     */
    private TextView etape_title_tv;
    private TextView qui_peut_title_tv, qui_peut_consulter_title_tv;
    private TextView public_tv, public_consulter_tv;
    private TextView publier_admin_layout_tv, publier_consulter_admin_layout_tv;
    private TextView txt_btn_suivant;

    /**
     * RelativeLayout
     */
    private RelativeLayout btn_suivant;
    private RelativeLayout public_layout, publier_admin_layout, public_consulter_layout, publier_consulter_admin_layout;

    /**
     * ImageView
     */
    private ImageView pubier_membres_check, pubier_admin_check, consulter_membres_check, consulter_admin_check;

    /**
     * Variables
     */
    private String name = "", description = "", photo = "";

    /**
     * For each question, onClick keeps at most one flag of its pair true, and both false means
     * that question is still unanswered. Each pair is later sent as one int: 0 when the admin flag
     * is set, 1 otherwise.
     */
    private boolean isMembersCanAdd = false, isAdminCanAdd = false, isMembersCanShow = false, isAdminCanShow = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.create_group_limit_pub, container, false);

        // The previous step passes name, description and photo. When a "groupObject" parcel is
        // present, the screen edits that group instead: its id is kept for the update URL, and its
        // own name and description replace the passed ones.
        if (getArguments() != null) {
            name = getArguments().getString("name");
            description = getArguments().getString("description");
            photo = getArguments().getString("photo");
            groupObject = getArguments().getParcelable("groupObject");

            if (groupObject != null) {
                groupID = groupObject.getGroupID();
                isUpdateGroup = true;
                name = groupObject.getGroupName();
                description = groupObject.getDesc();
            }
        }

        txt_btn_suivant = (TextView) rootView.findViewById(R.id.txt_btn_suivant);

        pubier_membres_check = (ImageView) rootView.findViewById(R.id.pubier_membres_check);
        pubier_admin_check = (ImageView) rootView.findViewById(R.id.pubier_admin_check);
        consulter_membres_check = (ImageView) rootView.findViewById(R.id.consulter_membres_check);
        consulter_admin_check = (ImageView) rootView.findViewById(R.id.consulter_admin_check);

        etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);
        qui_peut_title_tv = (TextView) rootView.findViewById(R.id.qui_peut_title_tv);
        qui_peut_consulter_title_tv = (TextView) rootView.findViewById(R.id.qui_peut_consulter_title_tv);
        public_tv = (TextView) rootView.findViewById(R.id.public_tv);
        publier_admin_layout_tv = (TextView) rootView.findViewById(R.id.publier_admin_layout_tv);
        public_consulter_tv = (TextView) rootView.findViewById(R.id.public_consulter_tv);
        publier_consulter_admin_layout_tv = (TextView) rootView.findViewById(R.id.publier_consulter_admin_layout_tv);

        btn_suivant = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);

        public_layout = (RelativeLayout) rootView.findViewById(R.id.public_layout);
        publier_admin_layout = (RelativeLayout) rootView.findViewById(R.id.publier_admin_layout);
        public_consulter_layout = (RelativeLayout) rootView.findViewById(R.id.public_consulter_layout);
        publier_consulter_admin_layout = (RelativeLayout) rootView.findViewById(R.id.publier_consulter_admin_layout);

        // Called before the typefaces are applied and before display, so every view field used
        // below is already bound.
        setupViews(rootView, true);

        etape_title_tv.setTypeface(helevita_bold);
        qui_peut_title_tv.setTypeface(helevita_bold);
        qui_peut_consulter_title_tv.setTypeface(helevita_bold);
        public_tv.setTypeface(helevita_bold);
        publier_admin_layout_tv.setTypeface(helevita_bold);
        public_consulter_tv.setTypeface(helevita_bold);
        publier_consulter_admin_layout_tv.setTypeface(helevita_bold);
        txt_btn_suivant.setTypeface(helevita_bold);

        // Must follow the findViewById calls, because display writes to the check images, the
        // button text and the button background.
        display();

        btn_suivant.setOnClickListener(this);
        public_layout.setOnClickListener(this);
        publier_admin_layout.setOnClickListener(this);
        public_consulter_layout.setOnClickListener(this);
        publier_consulter_admin_layout.setOnClickListener(this);

        // In create mode all four flags are still false here, so the button starts grey. After
        // display has run in edit mode, both questions are answered and it starts in the active
        // colour.
        btn_suivant.setBackgroundColor(ContextCompat.getColor(mActivity, isNextScreen() ? R.color.group_actionbar : R.color.message_filter_no_selected_mur));

        // The flag passed is true only when an existing group with a positive id is being edited.
        handleHeaderBotton(rootView, groupID > 0 ? true : false);
        return rootView;
    }

    /**
     * Runs only in edit mode. It relabels the button with the validate caption and maps the stored
     * ints onto the flags: 1 selects members, and any other value selects admins. Example:
     * allowAdd 0 and allowshow 1 show the admin check for posting and the members check for
     * viewing.
     */
    public void display() {

        if (groupObject != null) {

            txt_btn_suivant.setText(mActivity.getString(R.string.valider_caps));

            if (groupObject.getAllowAdd() == 1) {
                isMembersCanAdd = true;
                isAdminCanAdd = false;
                pubier_membres_check.setVisibility(View.VISIBLE);
                pubier_admin_check.setVisibility(View.GONE);
            } else {
                isMembersCanAdd = false;
                isAdminCanAdd = true;
                pubier_membres_check.setVisibility(View.GONE);
                pubier_admin_check.setVisibility(View.VISIBLE);
            }

            if (groupObject.getAllowshow() == 1) {
                isMembersCanShow = true;
                isAdminCanShow = false;
                consulter_membres_check.setVisibility(View.VISIBLE);
                consulter_admin_check.setVisibility(View.GONE);
            } else {
                isMembersCanShow = false;
                isAdminCanShow = true;
                consulter_membres_check.setVisibility(View.GONE);
                consulter_admin_check.setVisibility(View.VISIBLE);
            }

            // Both pairs now always have one flag set, so this resolves to the active colour.
            btn_suivant.setBackgroundColor(ContextCompat.getColor(mActivity, isNextScreen() ? R.color.group_actionbar : R.color.message_filter_no_selected_mur));

        }

    }

    /**
     * True only when each question has at least one selected answer. Example: admin-can-add true
     * with both show flags false gives false.
     */
    private boolean isNextScreen() {
        if ((isAdminCanAdd || isMembersCanAdd) && (isAdminCanShow || isMembersCanShow)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the bundle for the next step. The ints use the same encoding as the server request:
     * admin selected gives 0, otherwise 1. In create mode the next fragment is added on top with a
     * back-stack entry, so pressing back returns to this screen with its state.
     */
    private void showNextStep() {
        Bundle args = new Bundle();
        args.putString("name", name);
        args.putString("description", description);
        args.putString("photo", photo);
        // Callers reach this only after isNextScreen, so a 1 here means the members flag was the
        // one chosen.
        args.putInt("allow_add_pub", isAdminCanAdd ? 0 : 1);
        args.putInt("allow_show_pub", isAdminCanShow ? 0 : 1);
        args.putString("from", "CreateGroupOptionPostFragment");

        if (groupObject == null) {
            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            CreateGroupOptionShowFragment fg = new CreateGroupOptionShowFragment();
            fg.setArguments(args);
            ft.add(R.id.content_frame, fg, "CreateGroupOptionShowFragment");
            ft.addToBackStack(null);
            ft.commit();
        } else {
            if (ConnectivityUtils.isConnected(mActivity)) {
                new UpdateLoungeDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                showToast(R.string.no_internet);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Button colour used whenever both questions are answered after a toggle.
        int activeColor = R.color.group_actionbar;

        switch (v.getId()) {
            case R.id.btn_suivant:
                // Taps are ignored until both questions are answered. In create mode the choices
                // move on to the next step; in edit mode the server update starts at once.
                if (isNextScreen()) {
                    if (groupObject == null) {
                        showNextStep();
                    } else {
                        new UpdateLoungeDoInBackround().execute();
                    }

                }
                break;
            case R.id.publier_admin_layout:
                // Tapping the admin-post row toggles it. If it was selected, it is cleared and
                // posting becomes unanswered. Otherwise it is selected and the members flag is
                // cleared, keeping the pair exclusive. Example: members true, tap admin, gives
                // admin true and members false.
                if (isAdminCanAdd) {
                    isAdminCanAdd = false;
                    pubier_admin_check.setVisibility(View.GONE);
                } else {
                    isAdminCanAdd = true;
                    isMembersCanAdd = false;
                    pubier_admin_check.setVisibility(View.VISIBLE);
                    pubier_membres_check.setVisibility(View.GONE);
                }
                // Recolours the button after every toggle, since the toggle may have answered or
                // un-answered a question.
                btn_suivant.setBackgroundColor(ContextCompat.getColor(mActivity, !isNextScreen() ? R.color.message_filter_no_selected_mur : activeColor));
                break;
            // Same toggle rule for the members-post row: selecting it clears the admin-post flag
            // and hides its check.
            case R.id.public_layout:
                if (isMembersCanAdd) {
                    isMembersCanAdd = false;
                    pubier_membres_check.setVisibility(View.GONE);
                } else {
                    isMembersCanAdd = true;
                    isAdminCanAdd = false;
                    pubier_membres_check.setVisibility(View.VISIBLE);
                    pubier_admin_check.setVisibility(View.GONE);
                }
                btn_suivant.setBackgroundColor(ContextCompat.getColor(mActivity, !isNextScreen() ? R.color.message_filter_no_selected_mur : activeColor));
                break;
            // Same toggle rule for the members-view row, which clears the admin-view flag when
            // selected.
            case R.id.public_consulter_layout:
                if (isMembersCanShow) {
                    isMembersCanShow = false;
                    consulter_membres_check.setVisibility(View.GONE);
                } else {
                    isMembersCanShow = true;
                    isAdminCanShow = false;
                    consulter_membres_check.setVisibility(View.VISIBLE);
                    consulter_admin_check.setVisibility(View.GONE);
                }
                btn_suivant.setBackgroundColor(ContextCompat.getColor(mActivity, !isNextScreen() ? R.color.message_filter_no_selected_mur : activeColor));
                break;
            // Same toggle rule for the admin-view row, which clears the members-view flag when
            // selected.
            case R.id.publier_consulter_admin_layout:
                if (isAdminCanShow) {
                    isAdminCanShow = false;
                    consulter_admin_check.setVisibility(View.GONE);
                } else {
                    isMembersCanShow = false;
                    isAdminCanShow = true;
                    consulter_admin_check.setVisibility(View.VISIBLE);
                    consulter_membres_check.setVisibility(View.GONE);
                }
                btn_suivant.setBackgroundColor(ContextCompat.getColor(mActivity, !isNextScreen() ? R.color.message_filter_no_selected_mur : activeColor));
                break;
        }
    }


    /**
     * Sends the edited posting and viewing rights to the server off the main thread. The progress
     * dialog is shown before the request and hidden after it, and runPostExecute decides whether
     * to go back or show the response body.
     */
    private class UpdateLoungeDoInBackround extends AsyncTask<Void, String, Void> {

        /**
         * response holds the update reply and response1 the re-login reply. jsonObj is the parsed
         * update body that runPostExecute inspects.
         */
        WebResponse response, response1;
        JSONObject jsonObj;
        /**
         * Limits the re-login path to one retry of the update, so repeated 401 replies cannot
         * recurse without end.
         */
        boolean reloginDone = false;

        public UpdateLoungeDoInBackround() {
        }

        @Override
        protected void onPreExecute() {
            // Gives runPostExecute a non-null response even if getWebserviceDetails throws before
            // assigning one.
            response = new WebResponse();
            showProgressDialog(true);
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
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Shows the first published string as a toast, and does nothing for an empty or null
            // array.
            if (values != null && values.length > 0) {
                showToast(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // The fragment may have been detached while the request ran; in that case the result
            // and the dialog are not touched.
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }


        public void getWebserviceDetails() {
            try {
                String url, postTransaction = null;
                boolean resultTransaction = false;

                // Targets the group being edited through the groupID set in onCreateView.
                url = "v2/groups/" + groupID + "/allowaddshow";

                JSONObject group = new JSONObject();
                // Same 0/1 encoding as showNextStep: 0 when admins were chosen, otherwise 1.
                group.put("allow_add", isAdminCanAdd ? 0 : 1);
                group.put("allow_show", isAdminCanShow ? 0 : 1);

                response = BaseWebService.getInstance().put(url, group.toString());

                // A 200 reply counts as a success only when its body holds a true "success" field.
                // Then the preference flag is set, the in-memory group takes the new values, and
                // the local store is updated. If a "sqlite" array is present and non-empty, it
                // refreshes every cached group; if the key is absent, only this group's row is
                // rewritten.
                if (response.code == 200) {
                    jsonObj = new JSONObject(response.content);

                    if (jsonObj.has("success")) {
                        postTransaction = "success";
                        resultTransaction = jsonObj.getBoolean(postTransaction);

                        if (resultTransaction) {
                            PreferenceManager.setUpdateGroupInfo(true, mActivity);
                            groupObject.setAllowAdd(isAdminCanAdd ? 0 : 1);
                            groupObject.setAllowshow(isAdminCanShow ? 0 : 1);

                            if (jsonObj.has("sqlite")) {
                                JSONArray sqlite = jsonObj.getJSONArray("sqlite");
                                if (sqlite != null && sqlite.length() > 0) {
                                    CommonCacheDB db = CommonCacheDB.getInstance();
                                    db.updateAllGroup(sqlite);
                                }
                            } else {
                                GroupDB db = GroupDB.getInstance();
                                db.update(groupObject);
                            }
                        }
                    }
                } else if (response.code == 401) {
                    // A 401 means the session was rejected. Without saved credentials the session
                    // id is cleared and deConnect runs on the UI thread, because this method runs
                    // on the background thread.
                    if (!PreferenceManager.isSaveLogin(mActivity)) {
                        PreferenceManager.setSessionID(null, mActivity);
                        mActivity.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        mActivity.deConnect();
                                                    }
                                                }
                        );
                    } else {
                        // With saved credentials, the app logs in again without a session. It uses
                        // the stored Facebook id when the account signed in that way, and the
                        // stored email and password otherwise.
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                    + getString(R.string.android) + "&identifier="
                                    + PreferenceManager.getDeviceToken(mActivity) + "&authorized="
                                    + "1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                            response1 = BaseWebService.getInstance().getWithoutSession(url);

                        } else {
                            url = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity))
                                    + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                    + getString(R.string.android) + "&identifier="
                                    + PreferenceManager.getDeviceToken(mActivity) + "&authorized="
                                    + "1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                            response1 = BaseWebService.getInstance().getWithoutSession(url);
                        }

                        // Handles the login reply. A 503 opens the maintenance screen in a fresh
                        // task. A 200 with a body saves the profile and repeats the update once. A
                        // 401, 403 or 404 clears the session and disconnects, and any other code
                        // shows the reply body.
                        if (response1.code == 503) {
                            mActivity.finish();
                            Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else if (response1.code == 200) {
                            if (!TextUtils.isEmpty(response1.content) && !reloginDone) {
                                reloginDone = true;
                                DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                // The retry overwrites response and jsonObj, so runPostExecute
                                // judges the second attempt rather than the first 401.
                                getWebserviceDetails();
                            }
                        } else if (response1.code == 401 || response1.code == 403 || response1.code == 404) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            mActivity.deConnect();
                                                        }
                                                    }
                            );
                        } else {
                            showToast(response1.content);
                        }

                    }
                } else if (response.code == 503) {
                    // A 503 on the update itself also ends this activity and opens the maintenance
                    // screen, with flags that clear the existing task.
                    mActivity.finish();
                    Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }

            } catch (Exception ex) {
                Logger.e(TAG, "", ex);
            }
        }

        public void runPostExecute() {
            try {

                // Success needs a 200 and either no parsed body or a "success" value that is not
                // false; a missing key counts as true. Example: 200 with {"success":false} shows
                // the body as a toast instead of going back. Any other code also shows the body.
                if (response.code == 200 && (jsonObj == null || jsonObj.optBoolean("success", true))) {
                    // Leaves this screen once the server has accepted the new rights.
                    onBackPress();
                } else {
                    showToast(response.content);
                }

            } catch (Exception ex) {
                Logger.e(TAG, "", ex);
            }
        }

    }
}
