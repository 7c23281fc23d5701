/*
 * Admin screen of a hunt. onCreateView reads the mode, lets parseArguments restore the hunt object
 * and its id, then loads the members on a background task. In admin mode that task lists
 * administrators then plain members; in banned mode it lists the banned members, then plain
 * members. Tapping a member's box starts a PUT for the opposite state; on success the member's
 * access or the banned-id set and the hunt's counters are updated and the list redrawn. Both tasks
 * handle 401 by signing in again with the saved credentials and retrying once, or by signing out;
 * 503 replaces the app with the maintenance screen.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.TousLesMembers;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Admin screen of a hunt, in one of two modes by "isShowAdmin": the administrators (each member's
 * box makes them admin or not) or the banned members (each box bans or lets back a member).
 * Same structure as groups/GroupAdminBannirManagement.
 */
public class ChasseAdminBannirManagement extends BaseFragment {

    /**
     * Defaults to admin mode when no arguments are given.
     */
    private boolean isShowAdmin = true;
    private ArrayList<TousLesMembers> membersList = new ArrayList<TousLesMembers>();
    /**
     * User ids of banned members; this decides the box state in banned mode.
     */
    private HashSet<String> bannedIds = new HashSet<String>();
    private MembersAdapter adapter;
    private TextView tv_no_member;
    private DisplayImageOptions avatarOptions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.chasse_admin_bannir_layout, container, false);
        TextView etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);
        tv_no_member = (TextView) rootView.findViewById(R.id.tv_no_member);
        ListView members_listview = (ListView) rootView.findViewById(R.id.members_listview);

        // Round avatars with the placeholder shown while loading, for empty URLs and on failure,
        // cached in memory and on disk.
        avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.profile_noimg_new)
                .showImageForEmptyUri(R.drawable.profile_noimg_new).showImageOnFail(R.drawable.profile_noimg_new)
                .cacheInMemory(true).displayer(new RoundedBitmapDisplayer(90)).imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        adapter = new MembersAdapter();
        members_listview.setAdapter(adapter);

        rootView.findViewById(R.id.btn_previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPress();
            }
        });
        // This screen has no cancel button.
        rootView.findViewById(R.id.btn_cancel).setVisibility(View.GONE);

        // Without arguments, no load starts and the screen stays empty.
        if (getArguments() != null) {
            isShowAdmin = getArguments().getBoolean("isShowAdmin", true);
            // loungeID, taken from the restored hunt object, is the id used in every request URL.
            parseArguments(CHASSE_TYPE, new GetObjectListener() {
                @Override
                public void onCompleted(String jsonobj) {
                    if (jsonobj != null)
                        parseObject(CHASSE_TYPE, jsonobj);
                    if (loungeObject != null)
                        loungeID = loungeObject.getLoungeId();
                    if (InternetConnection.isConnected(mActivity))
                        new GetMembersDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        CommonMethods.showToastNoNetwork(mActivity);
                }

                @Override
                public void onFailed(String message) {
                }
            });
        }
        // Title follows the mode whether or not arguments were given.
        etape_title_tv.setText(isShowAdmin ? R.string.chasse_admins_title : R.string.chasse_banned_title);

        setupViews(rootView, true);
        etape_title_tv.setTypeface(helevita_bold);
        return rootView;
    }

    /**
     * Admin mode: checked means access 3. Banned mode: checked means the id is in bannedIds.
     */
    private boolean isChecked(TousLesMembers member) {
        return isShowAdmin ? member.getAccess() == 3 : bannedIds.contains(member.getUserId());
    }

    /** The owner stays admin and is never banned; admins are not banned either. */
    private boolean canChange(TousLesMembers member) {
        // Owner id is compared as a string with the member's user id, so the owner's box is hidden
        // in both modes.
        if (loungeObject != null && String.valueOf(loungeObject.getOwnerId()).equals(member.getUserId()))
            return false;
        // In banned mode an admin (access 3) gets no box; in admin mode every non-owner does.
        return isShowAdmin || member.getAccess() != 3;
    }

    /**
     * Loads the list for the current mode into temporary collections off the UI thread;
     * onPostExecute swaps them in.
     */
    private class GetMembersDoInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response, response1;
        private Intent intent;
        private ArrayList<TousLesMembers> tmpList = new ArrayList<TousLesMembers>();
        private HashSet<String> tmpBanned = new HashSet<String>();
        private boolean retried;

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            // Preset so that, if an exception stops the load before any response, onPostExecute
            // keeps the current list.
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
            // Skipped when the fragment is no longer attached, since its views may be gone.
            if (isAdded()) {
                showProgressDialog(false);
                // Lists are swapped only on success and on the UI thread, so the adapter never
                // sees a half-built list.
                if (response.code == 200) {
                    membersList.clear();
                    membersList.addAll(tmpList);
                    bannedIds.clear();
                    bannedIds.addAll(tmpBanned);
                    adapter.notifyDataSetChanged();
                }
                // The empty message also shows when a failed load leaves the list empty.
                tv_no_member.setVisibility(membersList.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }

        public void getWebserviceDetails() {
            try {
                // Cleared because a retry after signing in again re-enters this method.
                tmpList.clear();
                tmpBanned.clear();
                String url = "v2/hunts/" + loungeID + "/";
                // In banned mode the banned list is fetched first, so banned members head the
                // list.
                if (!isShowAdmin) {
                    // Banned members first, checked.
                    response = BaseWebService.getInstance().get(url + getString(R.string.chasse_banned_url));
                    if (response.code == 200) {
                        for (TousLesMembers member : parse(response.content)) {
                            tmpBanned.add(member.getUserId());
                            tmpList.add(member);
                        }
                    }
                }
                // In banned mode, members are fetched only if the banned call succeeded; otherwise
                // response keeps that failure for the switch below.
                if (response.code == 200 || isShowAdmin) {
                    response = BaseWebService.getInstance().get(url + getString(R.string.subscribers_url));
                    if (response.code == 200) {
                        ArrayList<TousLesMembers> members = parse(response.content);
                        // Admins, then members; people invited or asking are not members yet.
                        for (int access = 3; access >= 2; access--) {
                            for (TousLesMembers member : members) {
                                if (member.getAccess() == access && (isShowAdmin || access == 2))
                                    tmpList.add(member);
                            }
                        }
                    }
                }
                // Acts on the last response kept: in banned mode a failed banned call, otherwise
                // the subscribers call.
                switch (response.code) {
                    case 200:
                        break;
                    case 401:
                        // Without saved login details, the session is cleared and the user signed
                        // out on the UI thread.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            // Signs in again by Facebook id or by email and password; only the
                            // email and password are URL-encoded.
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity)
                                        + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                            } else {
                                url = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8")
                                        + "&password=" + URLEncoder.encode(PreferenceManager.getLoginPassword(mActivity), "UTF-8") + "&device=" + getString(R.string.android)
                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                            }
                            // Sent without the session, since the current one was refused.
                            response1 = BaseWebService.getInstance().getWithoutSession(url);
                            if (response1.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                // NEW_TASK with CLEAR_TASK makes the maintenance screen the only
                                // activity left.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response1.code == 200) {
                                // Saves the returned profile data, then retries the whole load;
                                // retried limits this to one retry, so a repeated 401 cannot loop.
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);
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
                                // Any other sign-in answer shows its content to the user.
                                showToast(response1.content);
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
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }

        /**
         * Both endpoints answer an object with a "subscribers" array; entries the parser returns
         * as null are skipped.
         */
        private ArrayList<TousLesMembers> parse(String content) throws Exception {
            ArrayList<TousLesMembers> list = new ArrayList<TousLesMembers>();
            JSONArray jArr = new JSONObject(content).getJSONArray("subscribers");
            for (int k = 0; k < jArr.length(); k++) {
                TousLesMembers member = DataParseUtils.parseTousLesMemberV2(jArr.getJSONObject(k));
                if (member != null)
                    list.add(member);
            }
            return list;
        }
    }

    /** Makes a member admin or not, or bans or lets back a member, by the screen's mode. */
    private class ChangeMemberDoInBackground extends AsyncTask<Void, Void, Void> {
        /**
         * value is the requested new state: true makes an admin or bans, false does the reverse.
         */
        private WebResponse response, response1;
        private Intent intent;
        private TousLesMembers member;
        private boolean value;
        private boolean retried;

        public ChangeMemberDoInBackground(TousLesMembers member, boolean value) {
            this.member = member;
            this.value = value;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            // Preset so that an exception before the request counts as failure in onPostExecute.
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
            if (!isAdded())
                return;
            showProgressDialog(false);
            // On failure nothing changes, and the box keeps its old state.
            if (response.code != 200)
                return;
            // change is +1 or -1. Admin mode adds it to the admin count; banned mode subtracts it
            // from subscribers, so banning takes 10 to 9 and letting back returns it to 10.
            int change = value ? 1 : -1;
            if (isShowAdmin) {
                // Updates the same object held in membersList, so isChecked and canChange see the
                // new access on redraw.
                member.setAccess(value ? 3 : 2);
                if (loungeObject != null)
                    loungeObject.setNbAdmins(loungeObject.getNbAdmins() + change);
            } else {
                if (value)
                    bannedIds.add(member.getUserId());
                else
                    bannedIds.remove(member.getUserId());
                if (loungeObject != null)
                    loungeObject.setNbSubscribers(loungeObject.getNbSubscribers() - change);
            }
            // Raises the lounge-info update flag and the "member_chasse_refresh" preference after
            // any successful change.
            PreferenceManager.setUpdateLoungeInfo(true, mActivity);
            PreferenceUtils.saveBoolean("member_chasse_refresh", true, mActivity);
            adapter.notifyDataSetChanged();
        }

        public void getWebserviceDetails() {
            try {
                // The same key ends the URL path and names the JSON field, sent as 1 or 0: PUT
                // v2/hunts/{id}/{subscribers}/{userId}/{key}.
                String key = isShowAdmin ? getString(R.string.chasse_admin_url) : getString(R.string.chasse_ban_url);
                String url = "v2/hunts/" + loungeID + "/" + getString(R.string.subscribers_url) + "/" + member.getUserId() + "/" + key;
                JSONObject data = new JSONObject();
                data.put(key, value ? 1 : 0);
                response = BaseWebService.getInstance().put(url, data.toString());
                switch (response.code) {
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
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity)
                                        + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                            } else {
                                url = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8")
                                        + "&password=" + URLEncoder.encode(PreferenceManager.getLoginPassword(mActivity), "UTF-8") + "&device=" + getString(R.string.android)
                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                            }
                            response1 = BaseWebService.getInstance().getWithoutSession(url);
                            if (response1.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response1.code == 200) {
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                    // Retries the PUT once after signing in again; retried stops a
                                    // second attempt.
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
                        break;
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }
    }

    /**
     * Reads membersList directly, so it must be notified whenever the list or a member changes.
     */
    public class MembersAdapter extends BaseAdapter {
        private LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            return membersList.size();
        }

        @Override
        public Object getItem(int position) {
            return membersList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are recycled through the ViewHolder, so every field below is set on each bind.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.chasse_members_list_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.user_name_tv = (TextView) convertView.findViewById(R.id.username_tv);
                viewHolder.prof_image = (ImageView) convertView.findViewById(R.id.user_profile_image);
                viewHolder.check_box = (ImageView) convertView.findViewById(R.id.check_box);
                viewHolder.user_name_tv.setTypeface(helevita_regular);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final TousLesMembers member = membersList.get(position);
            String fullName = member.getUserFullName();
            // The literal "null" is shown as an empty name.
            viewHolder.user_name_tv.setText(!TextUtils.isEmpty(fullName) && !fullName.equalsIgnoreCase("null") ? fullName : "");
            // A relative photo path gets the base image URL prefixed; otherwise the placeholder is
            // set, so a recycled row never keeps another member's picture.
            if (!TextUtils.isEmpty(member.getUserPhoto()) && !member.getUserPhoto().equals("null")) {
                imageLoader.displayImage(BaseWebService.getBaseImageUrl() + member.getUserPhoto(), viewHolder.prof_image, avatarOptions);
            } else {
                viewHolder.prof_image.setImageResource(R.drawable.profile_noimg_new);
            }

            // State is captured at bind time; a tap asks for the opposite, and the redraw after
            // success captures the new state.
            final boolean checked = isChecked(member);
            viewHolder.check_box.setSelected(checked);
            // INVISIBLE rather than GONE keeps the row's layout the same whether or not the box
            // can be changed.
            viewHolder.check_box.setVisibility(canChange(member) ? View.VISIBLE : View.INVISIBLE);
            // The listener is reset on each bind, so a recycled row acts on its current member.
            viewHolder.check_box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (InternetConnection.isConnected(mActivity))
                        new ChangeMemberDoInBackground(member, !checked).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        CommonMethods.showToastNoNetwork(mActivity);
                }
            });
            return convertView;
        }

        class ViewHolder {
            TextView user_name_tv;
            ImageView prof_image, check_box;
        }
    }
}
