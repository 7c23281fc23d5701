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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Admins ("isShowAdmin" true) or banned members (false) of a hunt. Each member of the hunt has a
 * box, ticked for an admin (access 3) or a banned member (access 4); the owner and the user are
 * not listed. Ticking PUTs lounges/{id}/users/{userId}/admin (or /ban), unticking DELETEs it.
 */
public class ChasseAdminBannirManagement extends BaseFragment {

    private static final int ACCESS_MEMBER = 2, ACCESS_ADMIN = 3, ACCESS_BANNED = 4;

    private boolean isShowAdmin = true;
    private TextView no_data_tv;
    private ArrayList<TousLesMembers> membersList = new ArrayList<>();
    private MembersAdapter adapter;
    private DisplayImageOptions avatarOptions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.chasse_admin_bannir_layout, container, false);

        TextView etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);
        TextView etape_desc_tv = (TextView) rootView.findViewById(R.id.etape_desc_tv);
        TextView continue_tv = (TextView) rootView.findViewById(R.id.continue_tv);
        no_data_tv = (TextView) rootView.findViewById(R.id.no_data_tv);
        ListView members_listview = (ListView) rootView.findViewById(R.id.members_listview);

        avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.profile_noimg_new)
                .showImageForEmptyUri(R.drawable.profile_noimg_new).showImageOnFail(R.drawable.profile_noimg_new)
                .cacheInMemory(true).displayer(new RoundedBitmapDisplayer(90)).imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        adapter = new MembersAdapter();
        members_listview.setAdapter(adapter);

        if (getArguments() != null) {
            isShowAdmin = getArguments().getBoolean("isShowAdmin", true);
            parseArguments(CHASSE_TYPE, new GetObjectListener() {

                @Override
                public void onFailed(String message) {
                }

                @Override
                public void onCompleted(String jsonobj) {
                    if (jsonobj != null) {
                        parseObject(CHASSE_TYPE, jsonobj);
                    }
                    if (loungeObject != null) {
                        loungeID = loungeObject.getLoungeId();
                    }
                    if (InternetConnection.isConnected(mActivity)) {
                        new GetMembersDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        CommonMethods.showAlertNoNetwork(mActivity, false);
                    }
                }
            });
        }

        etape_title_tv.setText(isShowAdmin ? R.string.chasse_admins_title : R.string.chasse_banned_title);
        etape_desc_tv.setText(isShowAdmin ? R.string.chasse_admins_desc : R.string.chasse_banned_desc);

        View.OnClickListener backListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPress();
            }
        };
        rootView.findViewById(R.id.btn_previous).setOnClickListener(backListener);
        rootView.findViewById(R.id.btn_suivant).setOnClickListener(backListener);
        rootView.findViewById(R.id.btn_cancel).setVisibility(View.GONE);

        setupViews(rootView, true);
        etape_title_tv.setTypeface(helevita_bold);
        continue_tv.setTypeface(helevita_bold);
        return rootView;
    }

    private boolean isTicked(TousLesMembers member) {
        return member.getAccess() == (isShowAdmin ? ACCESS_ADMIN : ACCESS_BANNED);
    }

    public class MembersAdapter extends BaseAdapter {
        private LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            return membersList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.chasse_members_list_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.prof_image = (ImageView) convertView.findViewById(R.id.user_profile_image);
                viewHolder.user_name_tv = (TextView) convertView.findViewById(R.id.username_tv);
                viewHolder.check_box = (ImageView) convertView.findViewById(R.id.check_box);
                viewHolder.user_name_tv.setTypeface(helevita_regular);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final TousLesMembers member = membersList.get(position);
            viewHolder.user_name_tv.setText(member.getUserFullName());
            viewHolder.check_box.setSelected(isTicked(member));
            if (!TextUtils.isEmpty(member.getUserPhoto()) && !member.getUserPhoto().equals("null")) {
                imageLoader.displayImage(BaseWebService.getBaseImageUrl() + member.getUserPhoto(), viewHolder.prof_image, avatarOptions);
            } else {
                viewHolder.prof_image.setImageResource(R.drawable.profile_noimg_new);
            }

            View.OnClickListener toggle = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (InternetConnection.isConnected(mActivity)) {
                        new UpdateMemberDoInBackground(member).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        CommonMethods.showToastNoNetwork(mActivity);
                    }
                }
            };
            viewHolder.check_box.setOnClickListener(toggle);
            convertView.setOnClickListener(toggle);
            return convertView;
        }

        class ViewHolder {
            TextView user_name_tv;
            ImageView prof_image, check_box;
        }
    }

    private class GetMembersDoInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response, response1;
        private Intent intent;
        private ArrayList<TousLesMembers> tmpList = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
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
            if (isAdded()) {
                showProgressDialog(false);
                if (response.code == 200) {
                    membersList.clear();
                    membersList.addAll(tmpList);
                    adapter.notifyDataSetChanged();
                    no_data_tv.setVisibility(membersList.size() == 0 ? View.VISIBLE : View.GONE);
                }
            }
        }

        public void getWebserviceDetails() {
            try {
                String url = "v2/hunts/" + loungeID + "/" + getString(R.string.subscribers_url);
                response = BaseWebService.getInstance().get(url);
                switch (response.code) {
                    case 200:
                        tmpList.clear();
                        String ownerId = loungeObject != null ? loungeObject.getOwnerId() : null;
                        String userId = PreferenceManager.getUserId(mActivity);
                        int other = isShowAdmin ? ACCESS_ADMIN : ACCESS_BANNED;
                        JSONArray jar1 = new JSONObject(response.content).getJSONArray("subscribers");
                        for (int k = 0; k < jar1.length(); k++) {
                            TousLesMembers member = DataParseUtils.parseTousLesMemberV2(jar1.getJSONObject(k));
                            if (member != null && (member.getAccess() == ACCESS_MEMBER || member.getAccess() == other)
                                    && !member.getUserId().equals(ownerId) && !member.getUserId().equals(userId)) {
                                tmpList.add(member);
                            }
                        }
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
                                url = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity)
                                        + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android)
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
                                    getWebserviceDetails();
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
     * Gives or takes back the admin right (or the ban) of one member.
     */
    private class UpdateMemberDoInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response, response1;
        private Intent intent;
        private TousLesMembers member;
        private boolean isSet;

        public UpdateMemberDoInBackground(TousLesMembers member) {
            this.member = member;
            this.isSet = !isTicked(member);
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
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
            if (isAdded()) {
                showProgressDialog(false);
                if (response.code == 200) {
                    member.setAccess(isSet ? (isShowAdmin ? ACCESS_ADMIN : ACCESS_BANNED) : ACCESS_MEMBER);
                    adapter.notifyDataSetChanged();
                    if (isShowAdmin && loungeObject != null) {
                        loungeObject.setNbAdmins(loungeObject.getNbAdmins() + (isSet ? 1 : -1));
                    }
                    PreferenceManager.setUpdateLoungeInfo(true, mActivity);
                    PreferenceUtils.saveBoolean("member_chasse_refresh", true, mActivity);
                }
            }
        }

        public void getWebserviceDetails() {
            try {
                String url = getString(R.string.lounges_url) + "/" + loungeID + "/" + getString(R.string.users_url) + "/" + member.getUserId()
                        + "/" + getString(isShowAdmin ? R.string.chasse_admin_url : R.string.chasse_ban_url);
                response = isSet ? BaseWebService.getInstance().put(url, null) : BaseWebService.getInstance().delete(url);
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
                                url = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity)
                                        + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android)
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
                                    getWebserviceDetails();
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
}
