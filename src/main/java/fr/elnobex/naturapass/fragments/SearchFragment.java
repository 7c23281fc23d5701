/*
 * Fragment where the user types a name, runs a user search on the web service in a background task
 * and lists the results under a section header. The keyboard search action or the search icon
 * calls callUserSearch. That starts SearchData, which fills tempSearchUserList off the UI thread.
 * onPostExecute then calls callSearchUserView, which copies the results into searchUserList, the
 * list the adapter reads. Tapping a result opens a profile fragment, and each row has a
 * friend-request button backed by AddFriendDoInBackground. On HTTP 401, both tasks either log in
 * again with stored credentials and retry once, or drop the session.
 */
package fr.elnobex.naturapass.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.Item;
import fr.elnobex.naturapass.bean.SearchUsers;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFragment extends BaseFragment implements View.OnClickListener{
    private final String TAG = getClass().getName();
    private ListView searchUserListView;
    private TextView tvSearchResultTitle;
    private EditText etSearch;
    private RelativeLayout rlSearchResult,rlHeader,searchLayout,rlMenu;
    private ImageButton ivSearchIcon;
    private SearchUsersListAdapter searchListAdapter;
    private DisplayImageOptions avatarOptions;
    /**
     * The list the adapter draws from, read on the UI thread. It is changed only in
     * callSearchUserView, so the adapter never sees rows while a search is still parsing.
     */
    private ArrayList<Item> searchUserList = new ArrayList<Item>();
    /**
     * Filled by the SearchData background thread and cleared in its onPreExecute. It is copied
     * into searchUserList only once the task has finished.
     */
    private ArrayList<Item> tempSearchUserList = new ArrayList<Item>();
    private InputMethodManager imm;
    /**
     * Compared against SearchUsers.getType() when a row is tapped. The parser only ever assigns
     * TYPE_USER, and that is the only case the row click handles.
     */
    private final int TYPE_USER = 0, TYPE_GROUP = 1, TYPE_CHASSES = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.search_fragment, container, false);
        searchUserListView = (ListView)rootView.findViewById(R.id.search_friends_listview);
        tvSearchResultTitle = (TextView)rootView.findViewById(R.id.search_result_title);
        rlSearchResult = (RelativeLayout)rootView.findViewById(R.id.rlSearchResult);
        rlHeader = (RelativeLayout) rootView.findViewById(R.id.header);

        // The result panel stays hidden until a search returns at least one row.
        rlSearchResult.setVisibility(View.GONE);
        ivSearchIcon = (ImageButton)rootView.findViewById(R.id.icon_search);
        searchLayout = (RelativeLayout)rootView.findViewById(R.id.search_layout);
        rlMenu = (RelativeLayout)rootView.findViewById(R.id.rl_menu);
        etSearch = (EditText)rootView.findViewById(R.id.et_search);
        // Puts focus on the search box and forces the soft keyboard open so the user can type
        // right away.
        etSearch.requestFocus();
        imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        searchListAdapter = new SearchUsersListAdapter();
        searchUserListView.setAdapter(searchListAdapter);
        ivSearchIcon.setOnClickListener(this);
        rlMenu.setOnClickListener(this);

        // Handles the keyboard's search key. The trimmed text needs at least four characters: "
        // ab c " trims to "ab c" (length 4) and runs a search, while "abc" only shows a toast.
        // When the search key is refused, false is returned so the IME keeps its default handling.
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (etSearch.getText().toString().trim().length()<4){
                        Toast.makeText(mActivity, R.string.search_input_min_letter, Toast.LENGTH_SHORT).show();

                    }else{
                        callUserSearch(etSearch.getText().toString().trim());
                        handled = true;
                    }
                }

                return handled;
            }
        });

        // Avatar options. The rounded displayer's radius is half of the image dimension, so square
        // avatars are drawn as circles. One placeholder covers loading, empty URI and failure.
        // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888.
        avatarOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(
                        (int) mActivity.getResources().getDimension(
                                R.dimen.choix_image_width_height) / 2))
                .showImageOnLoading(R.drawable.empty_circle_placeholder)
                .showImageForEmptyUri(R.drawable.empty_circle_placeholder)
                .showImageOnFail(R.drawable.empty_circle_placeholder)
                .cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        setupViews(rootView, true);

        tvSearchResultTitle.setTypeface(helevita_bold);

        // The action bar is hidden while the search screen is shown. onDetach and the row-tap
        // handler show it again.
        mActivity.getSupportActionBar().hide();


        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Unlike the keyboard action, the icon passes the untrimmed text with no minimum length.
        // Only empty text is turned away, inside callUserSearch.
        switch (v.getId()) {
            case R.id.icon_search:
                callUserSearch(etSearch.getText().toString());
                break;
            case R.id.rl_menu:
                onBackPress();
                break;
        }
    }

    /**
     * Runs on the UI thread after a search task ends. The isAdded check stops it from touching
     * views once the fragment is detached. With results, it replaces the displayed rows and
     * re-sets the adapter so the ListView rebuilds all rows. With an empty list, only the panel is
     * hidden and the old rows stay in searchUserList.
     */
    public void callSearchUserView() {
        if (isAdded())
            if (tempSearchUserList != null && tempSearchUserList.size() > 0) {
                rlSearchResult.setVisibility(View.VISIBLE);
                Logger.i(TAG, "search view visible:"+ (searchLayout.getVisibility() == View.VISIBLE));
                searchUserList.clear();
                searchUserList.addAll(tempSearchUserList);

                searchUserListView.setAdapter(searchListAdapter);
            } else {
                rlSearchResult.setVisibility(View.GONE);
            }
    }

    /**
     * A null activity or empty keyword returns without a toast. Each accepted call starts a new
     * SearchData task; plain execute() queues such tasks to run one at a time.
     */
    public void callUserSearch(String keyword) {
        Logger.i(TAG, "callUserSearch: " + keyword);
        if (mActivity != null && !TextUtils.isEmpty(keyword))
            if (InternetConnection.isConnected(mActivity)) {
                SearchData searchData = new SearchData(keyword);
                searchData.execute();

            } else {
                showToastNoNetwork();
            }

    }

    /**
     * Restores the action bar hidden in onCreateView.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mActivity.getSupportActionBar().show();
    }

    /**
     * onPreExecute clears the shared temp list on the UI thread, doInBackground fills it, and
     * onPostExecute publishes it to the adapter.
     */
    private class SearchData extends AsyncTask<Void, Void, Void> {
        private JSONObject jsonObj;
        private String mKeyword;
        /**
         * Limits the re-login retry to one recursive call per task.
         */
        private boolean retried;
        public SearchData(String keyword) {
            mKeyword = keyword;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            tempSearchUserList.clear();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {

            return getWebserviceDetails();

        }

        private Void getWebserviceDetails() {
            // The keyword is percent-encoded, so "jean dupont" is sent as "jean%20dupont".
            String url = getString(R.string.users_url) + "/"
                    + getString(R.string.search_user_url) + "q="+Uri.encode(mKeyword);



            try {

                WebResponse response = BaseWebService.getInstance().get(url);
                switch (response.code) {

                    case 200:

                        jsonObj = new JSONObject(response.content);
                        if (jsonObj != null) {
                            // total and term are top-level fields copied into every user row. If
                            // either is missing, getInt or getString throws before the header is
                            // added, the outer catch logs it, and the list stays empty, so the
                            // panel is hidden.
                            int total = jsonObj.getInt("total");
                            String term = jsonObj.getString("term");

                            if (jsonObj.has("users")) {
                                // The header row is added whenever "users" is present. A response
                                // with an empty users array therefore leaves one item, and
                                // callSearchUserView shows the panel with just the header.
                                tempSearchUserList.add(new SectionItem(
                                        mActivity
                                                .getString(R.string.search_natiz)));
                                JSONArray jUserArr = new JSONArray(jsonObj.getString("users"));
                                // A missing field in any user throws and ends the loop. Users
                                // parsed before that row stay in the list and are still shown.
                                for (int i = 0; i < jUserArr.length(); i++) {
                                    String id = jUserArr.getJSONObject(i).getString("id");
                                    String fullName = jUserArr.getJSONObject(i).getString("fullname");
                                    String firstName = jUserArr.getJSONObject(i).getString("firstname");
                                    String lastName = jUserArr.getJSONObject(i).getString("lastname");
                                    String userTag = jUserArr.getJSONObject(i).getString("usertag");
                                    String state = jUserArr.getJSONObject(i).getString("state");
                                    String profilePicture = jUserArr.getJSONObject(i).getString("profilepicture");
                                    int mutualFriends = jUserArr.getJSONObject(i).getInt("mutualFriends");
                                    tempSearchUserList.add(new SearchUsers(total, term, id, fullName, firstName, lastName, userTag, state, profilePicture, mutualFriends, TYPE_USER));
                                }
                            }
                        }
                        break;

                    // 401 means the session is no longer accepted. Without a saved login, the
                    // session id is cleared and deConnect is posted to the UI thread, because this
                    // code runs on the background thread.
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
                            WebResponse response1;
                            // A saved login is replayed either as a Facebook login by stored id or
                            // as an email and password login. Both are sent without a session.
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) +
                                        "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                            } else {
                                url = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password=" + Uri.encode(PreferenceManager.getLoginPassword(mActivity)) +
                                        "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                            }

                            // 503 means the service is in maintenance. The activity is finished
                            // and MaintenanceActivity starts with NEW_TASK|CLEAR_TASK, which
                            // empties the back stack.
                            if (response1.code == 503) {
                                mActivity.finish();
                                Intent intent = new Intent(
                                        mActivity,
                                        MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                if (response1.code == 200) {
                                    if (!TextUtils.isEmpty(response1.content)) {
                                        DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                        // After a successful re-login, the whole search runs once
                                        // more with the new session. If that second run gets 401
                                        // again, it logs in again but does not recurse, because
                                        // retried is already true.
                                        if (!retried) {
                                            retried = true;
                                            getWebserviceDetails();
                                        }
                                    }
                                } else if (response1.code == 401 ||
                                        response1.code == 403 || response1.code == 404) {
                                    PreferenceManager.setSessionID(null, mActivity);
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mActivity.deConnect();
                                        }
                                    });
                                } else {
                                    // Any other login status shows the response content as a
                                    // toast.
                                    showToast(response1.content);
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

                    // Network failure reported by the web service layer; its content is shown as a
                    // toast.
                    case BaseWebService.NO_CONNECTION:
                        showToast(response.content);
                        break;
                }

            } catch (Exception e) {
                // Network and JSON errors are only logged. onPostExecute still runs and shows
                // whatever rows were collected.
                Logger.e(TAG, "Exception", e);
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            // The fragment may have been removed while the request ran; touching views then would
            // fail.
            if (isAdded()) {
                showProgressDialog(false);
                callSearchUserView();
            }
            super.onPostExecute(result);
        }
    }



    /**
     * Header row. getItemType 0 is the value getView checks to draw it with the header layout.
     */
    class SectionItem implements Item {

        public String title;

        public SectionItem(String title) {
            this.title = title;
        }

        @Override
        public int getItemType() {
            return 0;
        }

    }

    /**
     * Draws searchUserList with two row kinds: item type 0 uses the header layout, and item type 1
     * is treated as a SearchUsers row.
     */
    public class SearchUsersListAdapter extends BaseAdapter {
        private LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            return searchUserList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the Item; callers needing the item read
            // searchUserList directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // BaseAdapter reports a single view type by default, so the ListView may hand back a
            // recycled view of either kind. Each branch checks the tag's holder class before
            // reusing it. A type other than 0 or 1 returns convertView as passed.
            final Item i = searchUserList.get(position);
            if (i != null) {
                if (i.getItemType() == 0) {
                    final SectionItem si = (SectionItem) i;
                    HeaderViewHolder headerViewHolder;
                    // A recycled header view is reused; a view whose tag is an ItemViewHolder gets
                    // a fresh header layout.
                    if (convertView != null && !(convertView.getTag() instanceof ItemViewHolder)) {
                        headerViewHolder = (HeaderViewHolder) convertView.getTag();
                    } else {
                        convertView = inflater.inflate(R.layout.discussion_list_header, null);
                        headerViewHolder = new HeaderViewHolder();
                        headerViewHolder.tvTitle = (TextView) convertView.findViewById(R.id.text);
                        convertView.setTag(headerViewHolder);
                    }
                    // Header rows react to neither taps nor long presses.
                    convertView.setOnClickListener(null);
                    convertView.setOnLongClickListener(null);
                    convertView.setLongClickable(false);
                    headerViewHolder.tvTitle.setText(si.title);
                }
                else if(i.getItemType() == 1){
                    final SearchUsers searchuser = (SearchUsers) searchUserList.get(position);
                    ItemViewHolder itemViewHolder;
                    // Mirror of the header check: a view tagged with a HeaderViewHolder is not
                    // reused as a user row.
                    if (convertView != null && !(convertView.getTag() instanceof HeaderViewHolder)) {
                        itemViewHolder = (ItemViewHolder) convertView.getTag();
                    } else {
                        convertView = inflater.inflate(R.layout.search_friends_list_item, parent, false);
                        itemViewHolder = new ItemViewHolder();
                        itemViewHolder.user_name_tv = (TextView) convertView.findViewById(R.id.username_tv);
                        itemViewHolder.friends_count_tv = (TextView) convertView.findViewById(R.id.friends_count_tv);
                        itemViewHolder.prof_image = (ImageView) convertView.findViewById(R.id.profile_image);
                        itemViewHolder.addUser = (ImageButton) convertView.findViewById(R.id.adduser);
                        itemViewHolder.iv1 = (ImageView) convertView.findViewById(R.id.iv1);
                        itemViewHolder.myProgressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
                        itemViewHolder.line1 = convertView.findViewById(R.id.line1);
                        itemViewHolder.rlContent = (RelativeLayout)convertView.findViewById(R.id.content);
                        convertView.setTag(itemViewHolder);
                    }
                    itemViewHolder.user_name_tv.setTypeface(helevita_regular);
                    itemViewHolder.friends_count_tv.setTypeface(helevita_regular);
                    String fullName = searchuser.getFullName();
                    // The picture path from the server is appended to the base image URL.
                    String profileImgUrl = BaseWebService.getBaseImageUrl() + searchuser.getProfilePicture();

                    itemViewHolder.myProgressBar.setVisibility(View.GONE);

                    // org.json's getString returns the text "null" for a JSON null, so that value
                    // is filtered out here along with empty names.
                    if (!TextUtils.isEmpty(fullName) && !fullName.equals("null")) {
                        itemViewHolder.user_name_tv.setText(fullName);

                    }

                    if(!TextUtils.isEmpty(profileImgUrl) && profileImgUrl != null){
                        imageLoader.displayImage(profileImgUrl, itemViewHolder.prof_image, avatarOptions);
                    }

                    itemViewHolder.friends_count_tv.setTextColor(mActivity.getResources().getColor(R.color.mur_green));

                    itemViewHolder.iv1.setImageResource(R.drawable.member_active_new);


                    itemViewHolder.addUser.setImageResource(R.drawable.mur_ic_amis_add_friend);
                    // The add-friend button is hidden, though its click listener below is still
                    // attached.
                    itemViewHolder.addUser.setVisibility(View.GONE);
                    itemViewHolder.addUser.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (InternetConnection.isConnected(mActivity)) {
                                AddFriendDoInBackground addFriend = new AddFriendDoInBackground(searchuser.getUserId(), searchuser);
                                // executeOnExecutor with THREAD_POOL_EXECUTOR runs the request in
                                // parallel instead of waiting behind queued serial tasks.
                                addFriend.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                showToastNoNetwork();
                            }


                        }
                    });

                    // Row tap. Only TYPE_USER rows open FriendMurFragment. It is added over
                    // content_frame with a back-stack entry, so Back returns to this search
                    // screen. The action bar hidden by this fragment is shown again for the
                    // profile.
                    itemViewHolder.rlContent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Logger.i("onItemClick", "onItemClick listener is working!!!");
                            if (i instanceof SearchUsers) {
                                SearchUsers searchuser = (SearchUsers) i;
                                switch (searchuser.getType()) {
                                    case TYPE_USER:

                                        FragmentTransaction ft = mActivity
                                                .getSupportFragmentManager()
                                                .beginTransaction();
                                        Bundle args = new Bundle();
                                        args.putString("userId", searchuser.getUserId());
                                        args.putString("userName", searchuser.getFullName());
                                        args.putString("userPhoto", searchuser.getProfilePicture());
                                        args.putInt("mutualFriend", searchuser.getMutualFriends());
                                        args.putInt("totalFriend", searchuser.getTotal());
                                        args.putString("state", searchuser.getState());
                                        args.putBoolean("isNeedUpdate", false);
                                        args.putString("userTag", searchuser.getUserTag());
                                        FriendMurFragment frag = FriendMurFragment
                                                .getInstance(args, null, null, NPConstants.FROM_MUR);
                                        ft.addToBackStack(null);
                                        ft.add(R.id.content_frame, frag, "FriendMurFragment").commit();
                                        mActivity.getSupportActionBar().show();
                                        setToolbarColorTitle(R.color.actionbar_background, R.string.mur);
                                        break;

                                    default:
                                        break;
                                }
                            }

                        }
                    });


                    // For example, 3 mutual friends gives "3 " followed by the friends_in_common
                    // string.
                    itemViewHolder.friends_count_tv
                            .setText(Integer
                                    .toString(searchuser
                                            .getMutualFriends())
                                    + " "
                                    + getString(R.string.friends_in_common));

                    // Hides the divider under the last row: with 5 rows, position 4 hides it and
                    // positions 0–3 show it.
                    itemViewHolder.line1.setVisibility(position == searchUserList.size()-1 ? View.GONE : View.VISIBLE);
                }
            }
            return convertView;
        }


        /**
         * Caches the row's subviews so a recycled view skips findViewById.
         */
        class ItemViewHolder {
            TextView user_name_tv;

            TextView friends_count_tv;

            ImageView prof_image;
            ImageButton addUser;

            ImageView iv1;
            ProgressBar myProgressBar;
            View line1;
            RelativeLayout rlContent;
        }

        class HeaderViewHolder {
            TextView tvTitle;

        }
    }

    /**
     * Posts a friendship request for one SearchUsers row. On HTTP 200, showDetails shows a
     * confirmation dialog whose OK button sets the row state to "1" and refreshes the list. It
     * uses the same 401 re-login, single retry and 503 maintenance handling as SearchData.
     */
    public class AddFriendDoInBackground extends AsyncTask<Void, Void, Void> {

        WebResponse response, response1;
        JSONObject jsonobj,jsonObj;
        String userID;
        SearchUsers searchusers;
        /**
         * Allows at most one recursive retry after a re-login.
         */
        private boolean retried;

        public AddFriendDoInBackground(String userId, SearchUsers searchuser) {
            super();
            userID = userId;
            searchusers = searchuser;
        }

        // before making http calls
        @Override
        protected void onPreExecute() {
            // Pre-set so showDetails reads a non-null response even when the request throws before
            // assigning one.
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            if (isAdded()) {

                showDetails();

                showProgressDialog(false);
            }
        }

        public void getWebserviceDetails() {
            try {
                // The target user id sits in the path between two resource segments.
                String url = getString(R.string.users_url) + "/" + userID + "/"
                        + getString(R.string.friendship_url) + "/"
                        + getString(R.string.ask_url);

                JSONObject data = new JSONObject();
                data.put("type", "1");

                // A retried call reassigns this field, so showDetails sees the status of the last
                // attempt.
                response = BaseWebService.getInstance().post(url,
                        data.toString());

                // Unlike the search, every unlisted status, including the no-connection code,
                // falls to the default toast.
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
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) +
                                        "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance()
                                        .getWithoutSession(url);
                            } else {
                                url = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password=" + Uri.encode(PreferenceManager.getLoginPassword(mActivity)) +
                                        "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance()
                                        .getWithoutSession(url);
                            }
                            if (response1.code == 503) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else
                            if (response1.code == 200) {
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                    // Re-sends the request once with the new session. A 401 inside
                                    // that retry logs in again but does not send a third request.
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
                        break;

                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;

                    default:
                        showToast(response.content);
                        break;
                }

            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }

        }

        /**
         * Called on the UI thread from onPostExecute. No dialog appears unless the final response
         * code is 200.
         */
        public void showDetails() {
            try {
                if (response.code == 200) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(getResources().getString(R.string.app_name));
                    builder.setMessage(getResources().getString(R.string.add_friend_alert));
                    builder.setCancelable(true);

                    builder.setPositiveButton(getResources().getString(R.string.ok).toUpperCase(), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // Changes the row's state in place; notifyDataSetChanged then redraws
                            // the visible rows from searchUserList.
                            searchusers.setState("1");
                            searchListAdapter.notifyDataSetChanged();
                        }
                    });

                    final AlertDialog dialog = builder.create();
                    dialog.show();
                }


            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }

    }


}
