/*
 * Shows one group's details screen (name, description, access level, photo, member, admin and
 * banned counts, and an email-notification toggle) and routes taps to the other group screens.
 * onCreateView binds the views and hands the arguments to the inherited parseArguments. Once a
 * group object is available, that callback fills groupID, groupName and isAdmin and calls
 * showGroupInfo, the one place that fills the views and attaches click listeners. Two AsyncTasks
 * do the network work: one deletes the group and one flips the subscriber's mailable flag, and
 * both re-login and retry once on a 401. The navigation methods add fragments on top of
 * content_frame and push them on the back stack, passing the shared group object, id and admin
 * flag as arguments.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.net.Uri;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;

/**
 * groupObject, groupID, TotalMyGroup, mActivity, imageLoader and the typefaces are not declared
 * here and come from BaseFragment. showGroupInfo dereferences groupObject without a null check, so
 * it must only run after the group has been parsed.
 */
public class GroupInfoFragment extends BaseFragment {

    private LinearLayout waiting_layout, invite_friend_layout, admin_group_layout, bannir_layout, admin_number_layout, close_group_layout;
    private TextView user_name_tv, desc_tv, share_tv, waiting_tv, admin_title_tv, members_tv, admin_number_tv, bannir_tv;
    private ImageView profile_image, chkBoxGetEmail;
    private RelativeLayout admin_top_layout, access_admin_layout;
    private DisplayImageOptions options;
    /**
     * groupName is filled from the parsed group and inserted into the delete confirmation text.
     * from is stored from the arguments.
     */
    private String from = "", groupName = "";
    /**
     * Starts from the isAdmin argument. Once the group is parsed it is replaced by the server
     * access level: 3 means admin and any other level does not.
     */
    private boolean isAdmin = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.group_info_fragment, container, false);

        admin_top_layout = (RelativeLayout) rootView.findViewById(R.id.admin_top_layout);
        user_name_tv = (TextView) rootView.findViewById(R.id.username_tv);
        desc_tv = (TextView) rootView.findViewById(R.id.desc_tv);
        share_tv = (TextView) rootView.findViewById(R.id.share_tv);
        admin_title_tv = (TextView) rootView.findViewById(R.id.admin_title_tv);
        profile_image = (ImageView) rootView.findViewById(R.id.profile_image);
        access_admin_layout = (RelativeLayout) rootView.findViewById(R.id.access_admin_layout);
        admin_group_layout = (LinearLayout) rootView.findViewById(R.id.admin_group_layout);
        close_group_layout = (LinearLayout) rootView.findViewById(R.id.close_group_layout);

        invite_friend_layout = (LinearLayout) rootView.findViewById(R.id.invite_friend_layout);
        admin_number_layout = (LinearLayout) rootView.findViewById(R.id.admin_number_layout);
        bannir_layout = (LinearLayout) rootView.findViewById(R.id.bannir_layout);
        admin_number_tv = (TextView) rootView.findViewById(R.id.admin_number_tv);
        bannir_tv = (TextView) rootView.findViewById(R.id.bannir_tv);
        waiting_layout = (LinearLayout) rootView.findViewById(R.id.waiting_layout);
        waiting_tv = (TextView) rootView.findViewById(R.id.waiting_tv);
        members_tv = (TextView) rootView.findViewById(R.id.members_tv);
        chkBoxGetEmail = (ImageView) rootView.findViewById(R.id.chbox_get_email);

        // empty_photo is shown while loading, for an empty URI and on failure. Images are cached
        // in memory and on disk. RGB_565 stores 2 bytes per pixel instead of 4, which halves
        // bitmap memory at the cost of alpha.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty_photo).showImageForEmptyUri(R.drawable.empty_photo).showImageOnFail(R.drawable.empty_photo).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        if (getArguments() != null) {
            isAdmin = getArguments().getBoolean("isAdmin");
            from = getArguments().getString("from");
            // This listener is the only route to showGroupInfo at creation. onFailed does nothing,
            // so a failed lookup leaves the layout with the content it was inflated with.
            parseArguments(1, new GetObjectListener() {

                @Override
                public void onFailed(String message) {

                }

                @Override
                public void onCompleted(String jsonobj) {
                    // groupObject is checked separately because parsing is skipped on a null
                    // string while the inherited field may already hold a value.
                    if (jsonobj != null) {
                        parseObject(1, jsonobj);
                    }

                    if (groupObject != null) {
                        groupID = groupObject.getGroupID();
                        groupName = groupObject.getGroupName();
                        // The access level from the server takes priority over the isAdmin value
                        // the caller passed in.
                        isAdmin = groupObject.getSubscriberAccess() == 3;
                        showGroupInfo();
                    }
                }
            });
        }
        // These run whether or not arguments were present, so the header bar is always wired up.
        setupViews(rootView, false);
        handleInsideGroupHeaderBar(rootView);
        setActiveInsideGroupBar(5);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(getClass().getName(), "call onResume");

        // The flag is cleared before redrawing, so one setting of the flag causes one refresh
        // rather than a refresh on every later resume.
        if (PreferenceManager.isUpdateGroupInfo(mActivity)) {
            PreferenceManager.setUpdateGroupInfo(false, mActivity);
            showGroupInfo();
        }
    }

    /**
     * Calling this again, as onResume does, overwrites the texts and replaces each listener.
     * Nothing stacks up across calls.
     */
    public void showGroupInfo() {
        String loungeName = groupObject.getGroupName();
        String loungeDesc = groupObject.getDesc();
        String profileImgUrl = groupObject.getPhoto();

        user_name_tv.setTypeface(helevita_bold);
        share_tv.setTypeface(helevita_regular);
        desc_tv.setTypeface(helevita_regular);
        waiting_tv.setTypeface(helevita_regular);
        admin_title_tv.setTypeface(helevita_regular);
        members_tv.setTypeface(helevita_regular);
        bannir_tv.setTypeface(helevita_regular);
        admin_number_tv.setTypeface(helevita_regular);

        if (loungeName != null) {
            // The literal string "null" is treated like a missing name, and the view keeps
            // whatever text it already has.
            if (!loungeName.equals("null") && loungeName.length() > 0) {
                user_name_tv.setText(loungeName);
            }
        }
        if (loungeDesc != null) {
            desc_tv.setText(loungeDesc);
        }
        // Access 0, 1 and 2 map to private, semi-private and public. Any other value leaves
        // share_tv unchanged.
        if (groupObject.getAccess() == 0) {
            share_tv.setText(getString(R.string.mes_private));
        } else if (groupObject.getAccess() == 1) {
            share_tv.setText(getString(R.string.mes_semi_private));
        } else if (groupObject.getAccess() == 2) {
            share_tv.setText(getString(R.string.mes_public));
        }

        // Only a usable URL is loaded. For null, empty or "null", profile_image keeps its current
        // drawable and the loader is never called.
        if (profileImgUrl != null && profileImgUrl.length() != 0 && !profileImgUrl.equals("null")) {
            imageLoader.displayImage(profileImgUrl, profile_image, options);
        }

        // Only mailable value 1 selects the checkbox image. A value of 0, or anything else, clears
        // it.
        if (groupObject.getSubscriberMailable() == 1) {
            chkBoxGetEmail.setSelected(true);
        } else {
            chkBoxGetEmail.setSelected(false);
        }

        chkBoxGetEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts a new toggle task on the thread pool for the current
                // groupObject. The checkbox changes only after the server answers 200, inside
                // runPostExecute.
                new ToggleMailableDoInBackround(groupObject).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // Counts above 1 use the plural string, while 0 and 1 both use the singular one. For
        // example, 0 subscribers shows "0 " followed by member_single. The same rule applies to
        // admins and banned users below.
        if (groupObject.getNbSubscribers() > 1) {
            members_tv.setText(groupObject.getNbSubscribers() + " " + getString(R.string.members_plur));
        } else {
            members_tv.setText(groupObject.getNbSubscribers() + " " + getString(R.string.member_single));
        }
        if (groupObject.getNbAdmins() > 1) {
            admin_number_tv.setText(groupObject.getNbAdmins() + " " + getString(R.string.admin_plur));
        } else {
            admin_number_tv.setText(groupObject.getNbAdmins() + " " + getString(R.string.admin_single));
        }
        if (groupObject.getNbBannir() > 1) {
            bannir_tv.setText(groupObject.getNbBannir() + " " + getString(R.string.bannir_plur));
        } else {
            bannir_tv.setText(groupObject.getNbBannir() + " " + getString(R.string.bannir_single));
        }


        // For admins this branch only makes the pending-requests row and the owner banner visible.
        // Other admin rows keep their layout visibility. For non-admins all five admin-related
        // views are set to GONE.
        if (isAdmin) {
            waiting_layout.setVisibility(View.VISIBLE);
            admin_top_layout.setVisibility(View.VISIBLE);
            // Only the owner's first and last name are wrapped in bold tags, and Html.fromHtml
            // turns them into styled text after the admin_by string.
            admin_title_tv.setText(Html.fromHtml(getString(R.string.admin_by) + " <b>" + groupObject.getOwnerFirstName() + " " + groupObject.getOwnerLastName() + "</b>"));
        } else {
            access_admin_layout.setVisibility(View.GONE);
            waiting_layout.setVisibility(View.GONE);
            admin_number_layout.setVisibility(View.GONE);
            bannir_layout.setVisibility(View.GONE);
            admin_top_layout.setVisibility(View.GONE);
        }
        // waiting_layout is GONE for non-admins and a GONE view gets no clicks, so in practice
        // this listener only fires for admins.
        waiting_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showValidatePendingRequest();
            }
        });

        admin_group_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showAdminGroup();
            }
        });

        invite_friend_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showInviteMembers();
            }
        });

        close_group_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                closeGroup();
            }
        });
    }

    /**
     * Opens member management with the group id, object, admin flag and group total. add, rather
     * than replace, keeps this fragment underneath. addToBackStack(null) lets Back remove the new
     * screen and show this one again.
     */
    private void showValidatePendingRequest() {
        GroupMembersManagement fg;

        Bundle args = new Bundle();
        args.putInt("groupID", groupID);
        args.putParcelable("groupObject", groupObject);
        args.putBoolean("isAdmin", isAdmin);
        args.putInt("TotalGroup", TotalMyGroup);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        fg = new GroupMembersManagement();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "GroupMembersManagement");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Uses the same arguments as showValidatePendingRequest, plus a from value naming this
     * fragment.
     */
    private void showInviteMembers() {
        InviteToGroupFragment fg;

        Bundle args = new Bundle();
        args.putInt("groupID", groupID);
        args.putParcelable("groupObject", groupObject);
        args.putBoolean("isAdmin", isAdmin);
        args.putInt("TotalGroup", TotalMyGroup);
        args.putString("from", "GroupInfoFragment");
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        fg = new InviteToGroupFragment();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "InviteToGroupFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Converts dp to pixels and rounds to the nearest integer. For example, 10dp at density 1.5
     * gives 15, and 3dp at 1.5 gives 4.5, which rounds to 5.
     */
    private int dpToPx(int dp) {
        float density = getActivity().getResources().getDisplayMetrics().density;
        return Math.round((float) dp * density);
    }

    private void closeGroup() {
        // The group name fills the delete_group_content format string. The delete request starts
        // only when the listener passed to showConfirmMessage fires.
        String msg = getString(R.string.delete_group_content, groupName);
        CommonMethods.showConfirmMessage(getActivity(), getString(R.string.delete_group_title), msg, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new DeleteGroupDoInBackround(groupID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    /**
     * Deletes the group on the server from a worker thread while the progress dialog is shown.
     * retried limits the re-login path to one repeat of the request.
     */
    private class DeleteGroupDoInBackround extends AsyncTask<Void, Void, Void> {

        private WebResponse response, loginResponse;
        private Intent intent;
        private JSONObject jsonObj;
        /**
         * The id is captured at construction, so the request targets the group that was confirmed,
         * not whatever the fragment holds later.
         */
        private int groupID = 0;
        private boolean retried;

        public DeleteGroupDoInBackround(int groupID) {
            this.groupID = groupID;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            // Preset to 400 so response is never null before the request. getWebserviceDetails
            // replaces it with the real response.
            response.code = 400;
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Exceptions are logged and swallowed, so the task still finishes and onPostExecute
            // can dismiss the dialog.
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skips the dialog call when the fragment is no longer attached to its activity.
            if (isAdded()) {
                showProgressDialog(false);
            }
        }


        /**
         * Runs on the worker thread and may call itself once more. Trace with saved login: DELETE
         * returns 401, re-login returns 200 with a body, retried becomes true and DELETE is sent
         * again. If that second DELETE also returns 401, the re-login runs again but retried
         * blocks a third request, so at most two DELETEs are sent.
         */
        public void getWebserviceDetails() {
            try {
                String url = getString(R.string.groupes_url) + "/" + groupID;
                response = BaseWebService.getInstance().delete(url);

                switch (response.code) {
                    case 200:
                        // UI work from the worker thread is posted with runOnUiThread. Going back
                        // leaves the info screen of the deleted group.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.onBackPressed();
                            }
                        });
                        break;
                    case 401:
                        // With no saved credentials there is nothing to re-login with, so the
                        // session id is cleared and the activity disconnects.
                        if (!PreferenceManager.isSaveLogin(getActivity())) {
                            PreferenceManager.setSessionID(null, getActivity());
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            // Session expired: log in again with the saved credentials, then retry
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                String loginURL = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginURL);
                            } else {
                                String loginURL = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginURL);
                            }

                            // A 503 from the login finishes this activity and starts
                            // MaintenanceActivity with NEW_TASK and CLEAR_TASK, which clears the
                            // existing task so maintenance is all that remains.
                            if (loginResponse.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                            } else if (loginResponse.code == 200) {

                                // A 200 with an empty body stops here: no profile is saved, no
                                // retry happens and no toast is shown.
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    if (!retried) {
                                        retried = true;
                                        getWebserviceDetails();
                                    }
                                }

                            } else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
                                // A 401, 403 or 404 from the login ends the session the same way
                                // as when no login is saved.
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                // Any other login status shows the login response body as a toast.
                                showToast(loginResponse.content);
                            }
                        }
                        break;
                    // A 503 on the DELETE itself leads to the same maintenance screen as a 503
                    // during re-login.
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        // Any DELETE status other than 200, 401 and 503 shows the response body as
                        // a toast.
                        showToast(response.content);
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }
    }

    /**
     * Flips the current user's mailable flag for the group with a PUT. On success it updates both
     * the group object and the checkbox.
     */
    private class ToggleMailableDoInBackround extends AsyncTask<Void, Void, Void> {

        private WebResponse response, loginResponse;
        private Intent intent;
        private JSONObject jsonObj;
        /**
         * Holds the reference passed at construction, which is groupObject. Writing the new value
         * into it means later showGroupInfo calls read the updated flag.
         */
        private MesGroupItem group;
        /**
         * The value to request. It starts at 1 and becomes 0 only when the group is currently at
         * 1, so 1 becomes 0, and 0 or any other value becomes 1.
         */
        private int mailable = 1;
        private boolean retried;

        public ToggleMailableDoInBackround(MesGroupItem g) {
            this.group = g;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            response.code = 400;
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                showProgressDialog(false);
                runPostExecute();
            }
        }


        public void getWebserviceDetails() {
            // getString needs an attached fragment. If it was detached, no request is sent and
            // response keeps its preset 400, so runPostExecute changes nothing.
            if (isAdded()) {
                try {
                    // This is recomputed on the retry as well. Because group is not changed until
                    // runPostExecute, the retry sends the same value.
                    if (group.getSubscriberMailable() == 1) {
                        mailable = 0;
                    }
                    // Builds groupes_url/{groupId}/subscribers_url/{0 or 1}/mailable and sends it
                    // as a PUT with no body.
                    String url = getString(R.string.groupes_url) + "/" + group.getGroupID() + "/" + getString(R.string.subscribers_url) + "/" + mailable + "/mailable";
                    response = BaseWebService.getInstance().put(url, null);

                    switch (response.code) {
                        // Nothing to do here; runPostExecute applies the change on the UI thread.
                        case 200:
                            break;
                        case 401:
                            if (!PreferenceManager.isSaveLogin(mActivity)) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                // Session expired: log in again with the saved credentials, then retry
                                if (PreferenceManager.isFBLogin(mActivity)) {
                                    String loginURL = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                    loginResponse = BaseWebService.getInstance().getWithoutSession(loginURL);
                                } else {
                                    String loginURL = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                    loginResponse = BaseWebService.getInstance().getWithoutSession(loginURL);
                                }

                                if (loginResponse.code == 503) {
                                    mActivity.finish();
                                    intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);

                                } else if (loginResponse.code == 200) {

                                    if (!TextUtils.isEmpty(loginResponse.content)) {
                                        DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                        // One retry at most. A second 401 after this re-login does
                                        // not trigger another PUT.
                                        if (!retried) {
                                            retried = true;
                                            getWebserviceDetails();
                                        }
                                    }

                                } else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
                                    PreferenceManager.setSessionID(null, mActivity);
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mActivity.deConnect();
                                        }
                                    });
                                } else {
                                    showToast(loginResponse.content);
                                }
                            }
                            break;
                        case 503:
                            mActivity.finish();
                            intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            break;
                        default:
                            showToast(response.content);
                    }
                } catch (Exception e) {
                    Logger.e(getClass().getName(), "", e);
                }
            }
        }

        private void runPostExecute() {
            // Only a final 200 applies the change. After a successful retry, response holds the
            // retry's result. Any other outcome leaves the model and checkbox as they were.
            if (response.code == 200) {
                group.setSubscriberMailable(mailable);
                if (mailable == 1) {
                    chkBoxGetEmail.setSelected(true);
                } else {
                    chkBoxGetEmail.setSelected(false);
                }

            }
        }

    }

    /**
     * Opens the admin screen with the same arguments as the other group screens, with from naming
     * this fragment.
     */
    private void showAdminGroup() {
        AdminGroupFragment fg;

        Bundle args = new Bundle();
        args.putInt("groupID", groupID);
        args.putString("from", "GroupInfoFragment");
        args.putBoolean("isAdmin", isAdmin);
        args.putParcelable("groupObject", groupObject);
        args.putInt("TotalGroup", TotalMyGroup);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

        fg = new AdminGroupFragment();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "AdminGroupFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showMurTab() {
        // If a fragment is already registered under the GroupMurFragment tag, returnToParent runs
        // instead of adding a second copy.
        GroupMurFragment currFrag = (GroupMurFragment) mActivity.getSupportFragmentManager().findFragmentByTag("GroupMurFragment");
        if (currFrag != null) {
            returnToParent();
        } else {
            GroupMurFragment fg;

            Bundle args = new Bundle();
            args.putInt("groupID", groupID);
            args.putString("from", "GroupChatFragment");
            args.putBoolean("isAdmin", isAdmin);
            args.putParcelable("groupObject", groupObject);
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

            fg = new GroupMurFragment();
            fg.setArguments(args);
            ft.add(R.id.content_frame, fg, "GroupMurFragment");
            ft.addToBackStack(null);
            ft.commit();
        }
    }


    /**
     * Passes the back-stack entry count minus one to the activity's returnToLevel. With three
     * entries it passes 2, and with an empty stack it passes -1.
     */
    public void returnToParent() {
        FragmentManager manager = mActivity.getSupportFragmentManager();
        int fragmentCount = manager.getBackStackEntryCount();
        mActivity.returnToLevel(fragmentCount - 1);
    }

    @Override
    protected void showCarteTab() {
        returnToParent();

        GroupMapFragment fg;

        Bundle args = new Bundle();
        args.putInt("groupID", groupID);
        args.putString("from", "GroupInfoFragment");
        args.putBoolean("isAdmin", isAdmin);
        args.putParcelable("groupObject", groupObject);

        // This lookup happens after returnToParent. If a map fragment is still found, its map
        // instance is cleared before a new GroupMapFragment is added under the same tag.
        GroupMapFragment currFrag = (GroupMapFragment) getActivity().getSupportFragmentManager().findFragmentByTag("GroupMapFragment");
        if (currFrag != null) {
            currFrag.clearMapInstance();
        }

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        fg = new GroupMapFragment();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "GroupMapFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showAgendaTab() {
        // super runs first, then returnToParent, and only then is the agenda fragment added.
        super.showAgendaTab();
        returnToParent();

        FragmentTransaction ft;
        GroupAgendaFragment fg;
        Bundle args = new Bundle();

        args.putInt("groupID", groupID);
        args.putString("from", "GroupMur");
        args.putParcelable("groupObject", groupObject);
        args.putBoolean("isAdmin", isAdmin);
        ft = mActivity.getSupportFragmentManager().beginTransaction();
        fg = new GroupAgendaFragment();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "GroupAgendaFragment");
        // Unlike the other transactions, this back-stack entry is named, so it can be found by
        // that name later.
        ft.addToBackStack("GroupAgendaFragment");
        ft.commit();
    }

    @Override
    protected void showGroupChat() {
        // Uses the same order as showAgendaTab: super, then returnToParent, then the chat fragment
        // is added on top.
        super.showGroupChat();
        returnToParent();

        GroupChatFragment fg;
        Bundle args = new Bundle();
        args.putInt("groupID", groupID);
        args.putString("from", "GroupMur");
        args.putParcelable("groupObject", groupObject);
        args.putBoolean("isAdmin", isAdmin);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        fg = new GroupChatFragment();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "GroupChatFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

}
