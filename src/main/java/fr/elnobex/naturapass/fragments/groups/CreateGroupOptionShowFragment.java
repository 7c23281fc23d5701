/*
 * Collects two rights for the group's discussion: who may post and who may read. Each right is a
 * pair of options, members or admins only, and at most one of a pair is chosen. onCreateView reads
 * the earlier steps' values and, in edit mode, seeds the flags from the group. Each tap in onClick
 * changes the flags and then display() redraws the checks and the colour of the next button.
 * showNextStep either adds the next creation step with every value, or sends a PUT for an existing
 * group. That PUT logs in again and retries once when the server answers 401.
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

/**
 * Group creation step after CreateGroupOptionPostFragment: who may write in and who may read the
 * group's discussion. It hands every choice on to CreateGroupOptionTypeFragment. With a
 * "groupObject" (from EditGroupListFragment), it saves the choice for that group instead.
 */
public class CreateGroupOptionShowFragment extends CreateGroupBaseFragment implements View.OnClickListener {

    /**
     * Used only as the log tag when the update task catches an exception.
     */
    private final String TAG = CreateGroupOptionShowFragment.class.getName();

    private RelativeLayout btn_suivant;
    private ImageView add_membres_check, add_admin_check, show_membres_check, show_admin_check;

    /**
     * Values from the earlier steps, passed on unchanged. When arguments exist they replace these
     * defaults, and a missing key gives null.
     */
    private String name = "", description = "", photo = "";
    /**
     * Publication rights chosen on the previous step, read with a default of 1 and forwarded as
     * they are.
     */
    private int allow_add_pub = 1, allow_show_pub = 1;

    /**
     * Two flags per question, members or admins. A click never leaves both flags of a pair true.
     * Both false means the question has no answer yet, and the next button stays inactive. For a
     * new group all four start false, so the user must pick one option for each question.
     */
    private boolean isMembersCanAdd = false, isAdminCanAdd = false, isMembersCanShow = false, isAdminCanShow = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Same form as the publication rights, with the discussion titles.
        View rootView = inflater.inflate(R.layout.create_group_limit_pub, container, false);

        if (getArguments() != null) {
            name = getArguments().getString("name");
            description = getArguments().getString("description");
            photo = getArguments().getString("photo");
            allow_add_pub = getArguments().getInt("allow_add_pub", 1);
            allow_show_pub = getArguments().getInt("allow_show_pub", 1);
            groupObject = getArguments().getParcelable("groupObject");

            // A group object switches the screen to edit mode. groupID and isUpdateGroup are set
            // here for the rest of the screen to use.
            if (groupObject != null) {
                groupID = groupObject.getGroupID();
                isUpdateGroup = true;
            }
        }

        TextView txt_btn_suivant = (TextView) rootView.findViewById(R.id.txt_btn_suivant);
        TextView etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);
        TextView qui_peut_title_tv = (TextView) rootView.findViewById(R.id.qui_peut_title_tv);
        TextView qui_peut_consulter_title_tv = (TextView) rootView.findViewById(R.id.qui_peut_consulter_title_tv);
        // The layout's titles are replaced so the same form asks about the discussion instead of
        // publications.
        etape_title_tv.setText(R.string.group_option_show_title);
        qui_peut_title_tv.setText(R.string.group_option_show_add);
        qui_peut_consulter_title_tv.setText(R.string.group_option_show_read);

        add_membres_check = (ImageView) rootView.findViewById(R.id.pubier_membres_check);
        add_admin_check = (ImageView) rootView.findViewById(R.id.pubier_admin_check);
        show_membres_check = (ImageView) rootView.findViewById(R.id.consulter_membres_check);
        show_admin_check = (ImageView) rootView.findViewById(R.id.consulter_admin_check);
        btn_suivant = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);

        setupViews(rootView, true);
        etape_title_tv.setTypeface(helevita_bold);
        qui_peut_title_tv.setTypeface(helevita_bold);
        qui_peut_consulter_title_tv.setTypeface(helevita_bold);
        txt_btn_suivant.setTypeface(helevita_bold);

        // In edit mode the stored value 1 means members, and any other value means admins only. So
        // exactly one box of each pair starts checked. Example: getAllowAddChat() returns 0, so
        // isMembersCanAdd is false and isAdminCanAdd is true.
        if (groupObject != null) {
            txt_btn_suivant.setText(mActivity.getString(R.string.valider_caps));
            isMembersCanAdd = groupObject.getAllowAddChat() == 1;
            isAdminCanAdd = !isMembersCanAdd;
            isMembersCanShow = groupObject.getAllowshowChat() == 1;
            isAdminCanShow = !isMembersCanShow;
        }
        // Runs after the flags are seeded, so the checks and the button colour match the group's
        // stored values.
        display();

        btn_suivant.setOnClickListener(this);
        rootView.findViewById(R.id.public_layout).setOnClickListener(this);
        rootView.findViewById(R.id.publier_admin_layout).setOnClickListener(this);
        rootView.findViewById(R.id.public_consulter_layout).setOnClickListener(this);
        rootView.findViewById(R.id.publier_consulter_admin_layout).setOnClickListener(this);

        // Receives whether an existing group id is known (groupID > 0).
        handleHeaderBotton(rootView, groupID > 0);
        return rootView;
    }

    /**
     * Shows each check only while its flag is set. The button takes the active colour only when
     * isNextScreen() holds.
     */
    private void display() {
        add_membres_check.setVisibility(isMembersCanAdd ? View.VISIBLE : View.GONE);
        add_admin_check.setVisibility(isAdminCanAdd ? View.VISIBLE : View.GONE);
        show_membres_check.setVisibility(isMembersCanShow ? View.VISIBLE : View.GONE);
        show_admin_check.setVisibility(isAdminCanShow ? View.VISIBLE : View.GONE);
        btn_suivant.setBackgroundColor(ContextCompat.getColor(mActivity, isNextScreen() ? R.color.group_actionbar : R.color.message_filter_no_selected_mur));
    }

    /**
     * True only when each of the two questions has one of its options chosen.
     */
    private boolean isNextScreen() {
        return (isAdminCanAdd || isMembersCanAdd) && (isAdminCanShow || isMembersCanShow);
    }

    @Override
    public void onClick(View v) {
        // A tap on the next button returns without redrawing and does nothing until both questions
        // are answered. A tap on an option flips it and, if it is now on, clears the other option
        // of its pair. Example: members is checked and admin is tapped, so admin becomes true and
        // members false. A tap on a chosen option unchecks it and leaves neither option chosen.
        switch (v.getId()) {
            case R.id.btn_suivant:
                if (isNextScreen())
                    showNextStep();
                return;
            case R.id.public_layout:
                isMembersCanAdd = !isMembersCanAdd;
                if (isMembersCanAdd)
                    isAdminCanAdd = false;
                break;
            case R.id.publier_admin_layout:
                isAdminCanAdd = !isAdminCanAdd;
                if (isAdminCanAdd)
                    isMembersCanAdd = false;
                break;
            case R.id.public_consulter_layout:
                isMembersCanShow = !isMembersCanShow;
                if (isMembersCanShow)
                    isAdminCanShow = false;
                break;
            case R.id.publier_consulter_admin_layout:
                isAdminCanShow = !isAdminCanShow;
                if (isAdminCanShow)
                    isMembersCanShow = false;
                break;
        }
        display();
    }

    /**
     * In edit mode the choice is saved to the server and the screen stays open; otherwise the
     * choice moves forward to the next step.
     */
    private void showNextStep() {
        if (groupObject != null) {
            if (ConnectivityUtils.isConnected(mActivity))
                new UpdateGroupDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                showToast(R.string.no_internet);
            return;
        }
        Bundle args = new Bundle();
        args.putString("name", name);
        args.putString("description", description);
        args.putString("photo", photo);
        args.putInt("allow_add_pub", allow_add_pub);
        args.putInt("allow_show_pub", allow_show_pub);
        // 0 means admins only and 1 means members. isNextScreen() guarantees one flag of each
        // pair, so "not admin" here means members.
        args.putInt("allow_add_discussion", isAdminCanAdd ? 0 : 1);
        args.putInt("allow_show_discussion", isAdminCanShow ? 0 : 1);
        args.putString("from", "CreateGroupOptionShowFragment");

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        CreateGroupOptionTypeFragment fg = new CreateGroupOptionTypeFragment();
        fg.setArguments(args);
        // The next step is added on top of this one and put on the back stack, so going back
        // returns to this screen with its choices intact.
        ft.add(R.id.content_frame, fg, "CreateGroupOptionTypeFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /** Saves the discussion rights of an existing group. */
    private class UpdateGroupDoInBackround extends AsyncTask<Void, Void, Void> {

        /**
         * response holds the PUT result and response1 the result of the re-login request.
         */
        WebResponse response, response1;
        /**
         * Allows only one re-login and retry per task run, so a second 401 ends the attempt.
         */
        boolean reloginDone = false;
        boolean isSaved = false;

        @Override
        protected void onPreExecute() {
            // A fresh object means onPostExecute never reads null, even if the request throws
            // before response is assigned.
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
            // The fragment may be detached by the time the request ends, for example after
            // showMaintenance finished the activity. On success it goes back. On any other result
            // the server content is shown, except for 401 and 503, which were already handled by
            // sign-out, maintenance or a retry.
            if (isAdded()) {
                showProgressDialog(false);
                if (isSaved)
                    onBackPress();
                else if (response.code != 401 && response.code != 503)
                    showToast(response.content);
            }
        }

        public void getWebserviceDetails() {
            try {
                // The group id is formatted into the resource URL.
                String url = getString(R.string.group_allow_chat_url, groupID);
                JSONObject group = new JSONObject();
                group.put("allow_add_chat", isAdminCanAdd ? 0 : 1);
                group.put("allow_show_chat", isAdminCanShow ? 0 : 1);
                // The body uses the same 0/1 encoding as the arguments passed to the next step.
                response = BaseWebService.getInstance().put(url, group.toString());

                if (response.code == 200) {
                    JSONObject jsonObj = new JSONObject(response.content);
                    // A 200 counts as saved only when the body has "success" set to true.
                    // Otherwise isSaved stays false and the body is shown as a toast.
                    if (jsonObj.has("success") && jsonObj.getBoolean("success")) {
                        isSaved = true;
                        // Marks the group info as updated in preferences.
                        PreferenceManager.setUpdateGroupInfo(true, mActivity);
                        // The in-memory group gets the same values the server accepted, so the
                        // local copy matches.
                        groupObject.setAllowAddChat(isAdminCanAdd ? 0 : 1);
                        groupObject.setAllowshowChat(isAdminCanShow ? 0 : 1);
                        // When the server sends a non-empty "sqlite" array, that array updates the
                        // cached groups. Otherwise only this group's row is updated from
                        // groupObject.
                        JSONArray sqlite = jsonObj.optJSONArray("sqlite");
                        if (sqlite != null && sqlite.length() > 0)
                            CommonCacheDB.getInstance().updateAllGroup(sqlite);
                        else
                            GroupDB.getInstance().update(groupObject);
                    }
                } else if (response.code == 401) {
                    // Without a saved login there is nothing to log in with again, so the user is
                    // signed out.
                    if (!PreferenceManager.isSaveLogin(mActivity)) {
                        signOut();
                        return;
                    }
                    // Builds the login request from stored data: the Facebook id for a Facebook
                    // login, otherwise the email, which is URI-encoded, and the password.
                    if (PreferenceManager.isFBLogin(mActivity)) {
                        url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                    } else {
                        url = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity))
                                + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                    }
                    response1 = BaseWebService.getInstance().getWithoutSession(url);
                    if (response1.code == 503) {
                        showMaintenance();
                    } else if (response1.code == 200) {
                        // A 200 with a body saves the new profile data and retries the PUT by
                        // calling this method again. Because of reloginDone, a 401 on the retry
                        // does not log in again; response then stays 401, so no toast appears.
                        if (!TextUtils.isEmpty(response1.content) && !reloginDone) {
                            reloginDone = true;
                            DataParseUtils.saveUserProfileData(response1.content, mActivity);
                            getWebserviceDetails();
                        }
                    } else if (response1.code == 401 || response1.code == 403 || response1.code == 404) {
                        signOut();
                    } else {
                        showToast(response1.content);
                    }
                } else if (response.code == 503) {
                    showMaintenance();
                }
            } catch (Exception ex) {
                Logger.e(TAG, "", ex);
            }
        }
    }

    /**
     * Clears the stored session, then runs deConnect on the UI thread because this is called from
     * the background task.
     */
    private void signOut() {
        PreferenceManager.setSessionID(null, mActivity);
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mActivity.deConnect();
            }
        });
    }

    /**
     * Closes this activity and opens the maintenance screen as a new task that replaces the
     * existing one.
     */
    private void showMaintenance() {
        mActivity.finish();
        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
