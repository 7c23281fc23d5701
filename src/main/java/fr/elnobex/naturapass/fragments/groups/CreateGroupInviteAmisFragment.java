/*
 * Shows the user's friends for a group so they can be ticked and invited. The selected friends are
 * posted as subscribers of the group identified by groupID. GetFriendsDoInBackround fills
 * friendsList in one of two ways: from the "myfriends" array of membersJSONString, or from the
 * friends web service. Friends who are already subscribers are dropped, the rest are sorted by
 * name, and they are copied into searchFriendsList for the adapter to show. Tapping a row toggles
 * that friend and arms the continue button, which runs InviteFriendDoInBackground on
 * searchFriendsList. Both tasks log in again once and retry when the server answers 401.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.net.Uri;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.FriendsList;
import fr.elnobex.naturapass.bean.TousLesMembers;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * groupID, mActivity, imageLoader, helevita_bold, showProgressDialog and showToast are used here
 * but not declared, so they come from CreateGroupBaseFragment; groupID must be set before the
 * invite task builds its URL.
 */
public class CreateGroupInviteAmisFragment extends CreateGroupBaseFragment {

    private TextView etape_title_tv;

    private TextView no_data_tv;

    private TextView invite_tv;

    private TextView number_friends_tv;

    private ListView friendsListView;

    private RelativeLayout list_layout;

    private RelativeLayout layout_publier;

    private RelativeLayout layout_continue;

    /**
     * Holds the friends who are not yet subscribers, sorted by name. It is filled on the
     * background thread and only handed to the UI in runPostExecute.
     */
    private ArrayList<FriendsList> friendsList = new ArrayList<>();

    /**
     * The list the adapter shows and the invite task reads. It gets the same FriendsList objects
     * as friendsList, so a toggled selection is seen through both lists.
     */
    private ArrayList<FriendsList> searchFriendsList = new ArrayList<>();

    private FriendsListAdapter listAdapter;

    private final int SELECT_ALL = -1;

    /**
     * Becomes null when the arguments hold no "from" key, which is why the comparison below checks
     * for null first.
     */
    private String from = "";

    private DisplayImageOptions avatarOptions;

    /**
     * When this is non-empty it supplies both the existing subscribers ("subscribers") and the
     * friends ("myfriends"), and no friends request is made.
     */
    private String membersJSONString = "";

    /**
     * Existing subscribers parsed from membersJSONString; friends whose id matches one of them are
     * left out of the list.
     */
    private ArrayList<TousLesMembers> membersList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.group_invite_friends_layout, container, false);

        etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);
        no_data_tv = (TextView) rootView.findViewById(R.id.no_data_tv);
        invite_tv = (TextView) rootView.findViewById(R.id.invite_tv);
        number_friends_tv = (TextView) rootView.findViewById(R.id.number_friends_tv);
        TextView etape_desc_tv = (TextView) rootView.findViewById(R.id.etape_desc_tv);
        friendsListView = (ListView) rootView.findViewById(R.id.friends_listview);
        list_layout = (RelativeLayout) rootView.findViewById(R.id.list_layout);
        layout_publier = (RelativeLayout) rootView.findViewById(R.id.layout_publier);
        layout_continue = (RelativeLayout) rootView.findViewById(R.id.layout_continue);


        //init	Image Loader for User Avatar
        avatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar_circle)
                .showImageForEmptyUri(R.drawable.avatar_circle)
                .showImageOnFail(R.drawable.avatar_circle)
                .displayer(new RoundedBitmapDisplayer(90))
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        listAdapter = new FriendsListAdapter();
        friendsListView.setAdapter(listAdapter);

        if (getArguments() != null) {
            from = getArguments().getString("from");
            // groupID falls back to 0 when the key is absent, and handleHeaderBotton below then
            // receives false.
            groupID = getArguments().getInt("objectID", 0);
            membersJSONString = getArguments().getString("membersJSONString");
        }
        if (from != null && from.equalsIgnoreCase("SalonDiscussionFragment")) {
            etape_desc_tv.setText(R.string.salon_invite_amis_etape2_desc);
        }

        // Friends are loaded only when a connection exists; otherwise an alert is shown and the
        // list stays empty.
        if (InternetConnection.isConnected(mActivity)) {
            new GetFriendsDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            CommonMethods.showAlertNoNetwork(getActivity(), true);
        }

        // The selected state acts as an "armed" flag: clicks do nothing until a row toggle sets
        // it. Nothing here clears it again, so a user who unticks everyone can still press it, and
        // the invite task then sends no request and goes back.
        layout_continue.setSelected(false);
        layout_continue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (layout_continue.isSelected()) {


                    if (InternetConnection.isConnected(getActivity())) {
                        // searchFriendsList is passed because the invite task reads each friend's
                        // selected flag from those same objects.
                        new InviteFriendDoInBackground(searchFriendsList).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        CommonMethods.showToastNoNetwork(mActivity);
                    }

                }
            }
        });
        setupViews(rootView, true);

        handleHeaderBotton(rootView, groupID > 0);

        invite_tv.setTypeface(helevita_bold);
        etape_title_tv.setTypeface(helevita_bold);
        return rootView;
    }

    /**
     * Binds searchFriendsList to rows with a name, an avatar and a check box. Toggling a row flips
     * the friend's flag and redraws the whole list.
     */
    public class FriendsListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public FriendsListAdapter() {
            inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return searchFriendsList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the boxed position rather than the friend, so callers must index
            // searchFriendsList themselves.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mViewHolder;

            // Rows are inflated once and then recycled. The ViewHolder in the tag avoids repeating
            // findViewById on each bind.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.group_members_list_item, parent, false);

                mViewHolder = new ViewHolder();
                mViewHolder.userImage = (ImageView) convertView.findViewById(R.id.user_profile_image);
                mViewHolder.username_tv = (TextView) convertView.findViewById(R.id.username_tv);
                mViewHolder.check_box = (ImageView) convertView.findViewById(R.id.check_box);

                mViewHolder.username_tv.setTypeface(helevita_bold);

                convertView.setTag(mViewHolder);

            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }

            final FriendsList friend = searchFriendsList.get(position);

            mViewHolder.username_tv.setText(friend.getFullname());
            // The check box state comes from the model flag on every bind, so a recycled row never
            // keeps the previous friend's tick.
            mViewHolder.check_box.setSelected(friend.isSelected());

            // The listeners are replaced on each bind because a recycled row may now show a
            // different friend; each one captures the current friend.
            mViewHolder.check_box.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    friend.setSelected(!friend.isSelected());

                    // Any toggle arms the continue button, including a toggle that leaves nothing
                    // selected.
                    layout_continue.setSelected(true);

                    // Redraws all visible rows so the check box reflects the flipped flag.
                    listAdapter.notifyDataSetChanged();
                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    friend.setSelected(!friend.isSelected());

                    layout_continue.setSelected(true);

                    listAdapter.notifyDataSetChanged();
                }
            });

            // The URL is built for every row but used only when the picture path is non-empty and
            // is not the literal text "null".
            String userImageUrl = BaseWebService.getBaseImageUrl() + friend.getProfilepicture();

            if (!TextUtils.isEmpty(friend.getProfilepicture()) && !friend.getProfilepicture().equals("null")) {

                imageLoader.displayImage(userImageUrl, mViewHolder.userImage, avatarOptions);
            } else {
                // A null URI makes the loader show the empty-URI placeholder, which also replaces
                // a previous friend's picture in a recycled row.
                imageLoader.displayImage(null, mViewHolder.userImage, avatarOptions);
            }

            return convertView;
        }

        class ViewHolder {
            TextView username_tv;
            ImageView userImage;
            ImageView check_box;
        }
    }

    /**
     * Loads the friends list. onPreExecute resets the UI, doInBackground parses members and then
     * friends, and onPostExecute publishes the result.
     */
    private class GetFriendsDoInBackround extends AsyncTask<Void, Void, Void> {
        WebResponse response, response1;
        boolean reloginDone = false;
        JSONObject jsonObj;

        public GetFriendsDoInBackround() {
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            // Both lists are cleared and the adapter is notified, so the list is emptied before
            // the reload begins.
            friendsList.clear();
            searchFriendsList.clear();
            listAdapter.notifyDataSetChanged();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // getMembers must run first because the friend filter in getWebserviceDetails
                // reads membersList.
                getMembers();
                getWebserviceDetails();

            } catch (Exception e) {
                e.printStackTrace();

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skips UI work when the fragment is no longer attached, for example if the user left
            // during the request.
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }

        /**
         * Parses the "subscribers" array into membersList. Bad JSON or a missing key stops the
         * loop, keeping only the members parsed up to that point.
         */
        private void getMembers() {
            membersList.clear();

            if (!TextUtils.isEmpty(membersJSONString)) {

                try {
                    JSONObject jObj = new JSONObject(membersJSONString);
                    JSONArray subscribersArray = jObj.getJSONArray("subscribers");

                    for (int k = 0; k < subscribersArray.length(); k++) {
                        jObj = subscribersArray.getJSONObject(k);

                        TousLesMembers member = DataParseUtils.parseTousLesGroupMember(jObj);

                        if (member != null) {
                            membersList.add(member);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        /**
         * Does a linear, case-insensitive comparison of subscriber user ids against the friend id.
         * On a match it also marks the friend selected before returning true.
         */
        private boolean checkIfAlreadyMember(FriendsList friend) {
            boolean flag = true;

            for (int i = 0; i < membersList.size(); i++) {
                TousLesMembers member = membersList.get(i);

                if (member.getUserId().equalsIgnoreCase(friend.getId())) {
                    friend.setSelected(true);
                    return flag;
                }

            }

            flag = false;

            return flag;
        }

        public void getWebserviceDetails() {

            try {

                if (!TextUtils.isEmpty(membersJSONString)) {
                    JSONObject jsonobj = new JSONObject(membersJSONString);
                    // "myfriends" is read as a string and parsed again into an array.
                    JSONArray jArr = new JSONArray(jsonobj.getString("myfriends"));

                    for (int i = 0; i < jArr.length(); i++) {
                        JSONObject jObjFriends = jArr.getJSONObject(i);

                        FriendsList friend = DataParseUtils.parseFriendsList(jObjFriends);

                        if (friend != null) {
                            if (!checkIfAlreadyMember(friend)) {
                                friendsList.add(friend);
                            }
                        }

                    }

                } else {
                    // The path is "v2/", the users resource, the logged-in user's id, then the
                    // friends resource.
                    String url = "v2/" + getString(R.string.users_url) + "/" + PreferenceManager.getUserId(mActivity) + "/"
                            + getString(R.string.friends_url);
                    response = BaseWebService.getInstance().get(url);

                    // Codes not listed here leave friendsList empty, so runPostExecute shows the
                    // no-data text.
                    switch (response.code) {
                        case 200:

                            JSONObject jObj = new JSONObject(response.content);
                            JSONArray jArr = new JSONArray(jObj.getString("friends"));

                            for (int i = 0; i < jArr.length(); i++) {
                                JSONObject jObjFriends = jArr.getJSONObject(i);

                                FriendsList friend = DataParseUtils.parseFriendsList(jObjFriends);

                                if (friend != null) {
                                    if (!checkIfAlreadyMember(friend)) {
                                        friendsList.add(friend);
                                    }
                                }

                            }

                            break;
                        // The session was rejected, so the user logs in again with the saved
                        // Facebook id, or with the saved email and password.
                        case 401:

                            if (PreferenceManager.isFBLogin(mActivity)) {
                                String url1 = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android)
                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url1);

                            } else {

                                String url1 = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity))
                                        + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url1);
                            }

                            // A 503 on re-login opens the maintenance screen in a new, cleared
                            // task.
                            if (response1.code == 503) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                            } else if (response1.code == 200) {

                                // reloginDone limits this to one retry. The recursive call reruns
                                // the whole method, including the request and the sort.
                                if (!TextUtils.isEmpty(response1.content) && !reloginDone) {
                                    reloginDone = true;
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
                            }
                            break;
                        case 503:
                            getActivity().finish();
                            Intent intent = new Intent(getActivity(), MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);

                            break;
                    }

                }

                // The comparator uppercases first name plus last name with no separator. For
                // example, "jean dupont" becomes "JEANDUPONT" and "Jeanne Arnaud" becomes
                // "JEANNEARNAUD"; 'D' comes before 'N' at index 4, so Jean Dupont sorts first.
                if (friendsList.size() > 0) {
                    Comparator<FriendsList> nameComparator = new Comparator<FriendsList>() {
                        public int compare(FriendsList s1, FriendsList s2) {
                            String name1 = s1.getFirstName().toUpperCase(Locale.US) + s1.getLastName().toUpperCase(Locale.US);
                            String name2 = s2.getFirstName().toUpperCase(Locale.US) + s2.getLastName().toUpperCase(Locale.US);

                            return name1.compareTo(name2);
                        }
                    };

                    Collections.sort(friendsList, nameComparator);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Runs on the UI thread. It copies the loaded friends into the displayed list, updates the
         * counter and shows either the list or the no-data text.
         */
        public void runPostExecute() {
            try {
                if (friendsList.size() > 0) {

                    searchFriendsList.addAll(friendsList);

                    int number_friend = friendsList.size();

                    // The plural label is used above one friend and the singular label for exactly
                    // one; zero takes the else branch below.
                    if (number_friend > 1) {
                        number_friends_tv.setText(number_friend + " " + getString(R.string.abonne_plu));
                    } else {
                        number_friends_tv.setText(number_friend + " " + getString(R.string.abonne_single));
                    }

                    list_layout.setVisibility(View.VISIBLE);
                    listAdapter.notifyDataSetChanged();
                } else {
                    no_data_tv.setVisibility(View.VISIBLE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Posts the ticked friends as group subscribers, then shows a count message or goes back when
     * nothing was sent.
     */
    public class InviteFriendDoInBackground extends AsyncTask<Void, Integer, Void> {

        /**
         * This is a marker outside the HTTP code range. It means no request was made, for example
         * because nothing was selected.
         */
        private final int DO_NOTHING = -100;

        WebResponse response;
        boolean reloginDone = false;
        WebResponse response1;
        JSONObject jsonobj;

        ArrayList<FriendsList> members;

        JSONObject jsonObj;

        /**
         * The number of ids put in the request body, used for the confirmation message.
         */
        int sentNum = 0;

        public InviteFriendDoInBackground(ArrayList<FriendsList> member) {
            this.members = member;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);

            response = new WebResponse();
            // Presetting the code lets showDetails tell "nothing posted" apart from a real server
            // answer.
            response.code = DO_NOTHING;

        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                getWebserviceDetails();
            } catch (Exception ex) {
                Logger.e(getClass().getName(), "", ex);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                showDetails();
                showProgressDialog(false);
            }
        }

        /**
         * Builds the request from the selected friends and handles the reply, with one re-login
         * retry on 401.
         */
        public void getWebserviceDetails() {

            // This is checked because getString and the session helpers need an attached fragment.
            if (isAdded()) {

                try {
                    JSONObject jsonobj = new JSONObject(), groupe = new JSONObject();

                    JSONArray jsonArray = new JSONArray();
                    // count again from zero when the request is retried after a re-login
                    sentNum = 0;
                    for (int i = 0; i < members.size(); i++) {

                        if (members.get(i).isSelected()) {

                            // Ids are sent as JSON numbers. A non-numeric id throws before the
                            // post, so the catch below leaves the code at DO_NOTHING.
                            jsonArray.put(Integer.valueOf(members.get(i).getId()));

                            sentNum++;
                        }
                    }

                    // With no selection no request is sent, and showDetails then calls
                    // onBackPressed.
                    if (jsonArray.length() > 0) {
                        // For example, ticking ids 12 and 40 sends
                        // {"group":{"subscribers":[12,40]}} with sentNum 2.
                        groupe.put("subscribers", jsonArray);

                        jsonobj.put("group", groupe);

                        // The path is the group resource, groupID, the join resource, then
                        // "/multiples".
                        final String url = getString(R.string.groupes_url) + "/" + groupID + "/" + getString(R.string.join_url) + "/multiples";

                        response = BaseWebService.getInstance().post(url, jsonobj.toString());

                        switch (response.code) {
                            case 200:
                                break;
                            case 401:

                                // Without a saved login the user is logged out. With one, the app
                                // logs in again and retries the post once.
                                if (!PreferenceManager.isSaveLogin(getActivity())) {
                                    PreferenceManager.setSessionID(null, getActivity());
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mActivity.deConnect();
                                        }
                                    });
                                } else {
                                    if (PreferenceManager.isFBLogin(mActivity)) {
                                        String url1 = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                                + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android)
                                                + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                                + PreferenceManager.getDeviceName(mActivity);
                                        response1 = BaseWebService.getInstance().getWithoutSession(url1);

                                    } else {

                                        String url1 = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity))
                                                + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                                + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                                + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                        response1 = BaseWebService.getInstance().getWithoutSession(url1);
                                    }

                                    if (response1.code == 503) {
                                        mActivity.finish();
                                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);

                                    } else if (response1.code == 200) {

                                        if (!TextUtils.isEmpty(response1.content) && !reloginDone) {
                                            reloginDone = true;
                                            DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                            // The retry rebuilds the body from the same members
                                            // list; sentNum is reset at the top of the method.
                                            getWebserviceDetails();
                                        }

                                    }
                                }

                                break;
                            case 503:
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                                break;

                            // Any other code shows the server content as a toast, and showDetails
                            // then does nothing because the code is neither 200 nor DO_NOTHING.
                            default:
                                showToast(response.content);
                                break;
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }

        /**
         * On 200 it formats sent_invite with sentNum, for example 3, and uses the singular string
         * when exactly one was sent.
         */
        public void showDetails() {
            try {
                if (response.code == 200) {
                    String msg = getString(R.string.sent_invite, sentNum);
                    if (sentNum == 1) {
                        msg = getString(R.string.sent_invite_1_person);
                    }

                    CommonMethods.showAlertMessage(mActivity, getString(R.string.app_name), msg, true);

                } else if (response.code == DO_NOTHING) {
                    // DO_NOTHING means no request was made, so the screen simply goes back.
                    mActivity.onBackPressed();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Marks the friend at the given index of friendsList (not searchFriendsList) as selected
         * and redraws the list.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            try {
                int index = values[0];

                friendsList.get(index).setSelected(true);
                listAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

}
