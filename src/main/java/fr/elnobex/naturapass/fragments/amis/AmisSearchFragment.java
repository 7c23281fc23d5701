/*
 * Lets the user search for other users by keyword and send a friend request to any listed result.
 * A search action with at least four non-blank characters starts SearchData, which fills
 * tempSearchUserList off the UI thread. Its onPostExecute copies those results into
 * searchUserList, which SearchUsersListAdapter renders row by row. A row's add button runs
 * AddFriendDoInBackground, which posts the request; when the user confirms the dialog, that row's
 * state becomes "1" and its button hides. Both tasks handle a 401 the same way: log in again with
 * stored credentials and retry once, or disconnect. A 503 swaps the activity for the maintenance
 * screen.
 */
package fr.elnobex.naturapass.fragments.amis;

import android.net.Uri;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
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

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.SearchUsers;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AmisSearchFragment extends AmisBaseFragment{

    /**
     * Uses the runtime class name, so a subclass would log under its own name rather than this
     * one.
     */
    private final String TAG = getClass().getName();

    private EditText etSearch;
    private RelativeLayout rlSearchResult;

    private InputMethodManager imm;
    private ListView searchUserListView;
    private SearchUsersListAdapter searchListAdapter;

    /**
     * Only the UI thread changes this list, in onPostExecute, because it backs the adapter. The
     * background task writes to tempSearchUserList instead, so the shown list never changes while
     * the ListView is reading it.
     */
    private ArrayList<SearchUsers> searchUserList = new ArrayList<SearchUsers>();
    private ArrayList<SearchUsers> tempSearchUserList = new ArrayList<SearchUsers>();

    /**
     * Built in onCreateView and read by getView for every row's avatar.
     */
    private DisplayImageOptions avatarOptions;

    public AmisSearchFragment() {
        // Empty constructor required for fragment subclasses
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.recherche_fragment, container, false);

        searchUserListView = (ListView) rootView.findViewById(R.id.search_friends_listview);
        rlSearchResult = (RelativeLayout) rootView.findViewById(R.id.rlSearchResult);
        etSearch = (EditText) rootView.findViewById(R.id.search_editext);

        // Focus is requested together with the forced keyboard below, so the user can type
        // straight away.
        etSearch.requestFocus();

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean flag = false;

                // Only the search IME action is handled. Returning true consumes it once a search
                // starts. Any other action, or a query that is too short, returns false and leaves
                // the event to default handling. Example: "  abc " trims to "abc", length 3, so a
                // toast appears and no request is made; "abcd" starts a search.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (etSearch.getText().toString().trim().length() < 4) {
                        Toast.makeText(mActivity, R.string.search_input_min_letter, Toast.LENGTH_SHORT).show();
                    } else {
                        callUserSearch(etSearch.getText().toString().trim());
                        flag = true;
                    }
                }
                return flag;
            }
        });

        imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard and keeps it open until it is hidden explicitly.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        searchListAdapter = new SearchUsersListAdapter();
        searchUserListView.setAdapter(searchListAdapter);

        setupMenuBar(rootView, AMIS_SEARCH);
        setupViews(rootView, true);


        // The corner radius is half the avatar dimension, which turns a square image into a
        // circle; an 80px dimension gives a radius of 40. One placeholder covers loading, empty
        // URIs and failures. Images are cached in memory and on disk, and RGB_565 drops alpha to
        // use half the memory of ARGB_8888.
        avatarOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.choix_image_width_height) / 2))
                .showImageOnLoading(R.drawable.empty_circle_placeholder)
                .showImageForEmptyUri(R.drawable.empty_circle_placeholder).showImageOnFail(R.drawable.empty_circle_placeholder)
                .cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();


        // Starts a timed event that onDestroyView ends, so the recorded duration spans the life of
        // this view.
        FlurryAgent.logEvent(AmisSearchFragment.class.getName(), true);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        showRequestCount();
    }

    /**
     * Does nothing when the fragment has no activity or the query is empty. With no network it
     * shows a toast and starts no task. Otherwise each call starts a new SearchData on the default
     * serial executor.
     */
    public void callUserSearch(String query) {
        Logger.i(TAG, "callUserSearch: " + query);

        if (mActivity != null && !TextUtils.isEmpty(query)) {
            if (InternetConnection.isConnected(mActivity)) {
                new SearchData(query).execute();
            } else {
                showToastNoNetwork();
            }
        }
    }

    /**
     * Runs one search for a fixed keyword. Background results go to tempSearchUserList and are
     * published to the adapter only in onPostExecute.
     */
    private class SearchData extends AsyncTask<Void, Void, Void> {

        private JSONObject jsonObj;
        private String mKeyword;
        /**
         * Limits the re-login path to a single repeated request per task, so a session that keeps
         * failing cannot loop.
         */
        private boolean retried;

        public SearchData(String keyword) {
            this.mKeyword = keyword;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared on the UI thread before the background step appends to it, so an earlier
            // search's results never mix into this one.
            tempSearchUserList.clear();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        private void getWebserviceDetails() {

            // The keyword is percent-encoded so spaces or '&' cannot break the query string; "jean
            // dupont" becomes "jean%20dupont".
            String url = getString(R.string.users_url) + "/" + getString(R.string.search_user_url) + "q=" + Uri.encode(mKeyword);
            try {
                WebResponse restResponse = BaseWebService.getInstance().get(url);
                switch (restResponse.code) {
                    case 200: {

                        // "total" and "term" must be present, or getInt/getString throw a
                        // JSONException that the catch below only logs. Every user built from this
                        // response carries the same total and term. If one user object lacks a
                        // field, parsing stops there and only the users read before it are kept.
                        jsonObj = new JSONObject(restResponse.content);

                        if (jsonObj != null) {
                            int total = jsonObj.getInt("total");
                            String term = jsonObj.getString("term");
                            if (jsonObj.has("users")) {
                                JSONArray jUserArr = new JSONArray(jsonObj.getString("users"));
                                for (int i = 0; i < jUserArr.length(); i++) {
                                    String id = jUserArr.getJSONObject(i).getString("id");
                                    String fullname = jUserArr.getJSONObject(i).getString("fullname");
                                    String firstname = jUserArr.getJSONObject(i).getString("firstname");
                                    String lastname = jUserArr.getJSONObject(i).getString("lastname");
                                    String usertag = jUserArr.getJSONObject(i).getString("usertag");
                                    String state = jUserArr.getJSONObject(i).getString("state");
                                    String profilepicture = jUserArr.getJSONObject(i).getString("profilepicture");
                                    int mutualFriends = jUserArr.getJSONObject(i).getInt("mutualFriends");
                                    // The last constructor argument is always passed as 0 for
                                    // search results.
                                    tempSearchUserList.add(new SearchUsers(total, term, id, fullname, firstname, lastname, usertag, state, profilepicture,
                                            mutualFriends,0));
                                }
                            }
                        }

                        break;
                    }

                    // If the login is not saved, the session is cleared and deConnect runs on the
                    // UI thread, since it touches the UI. Otherwise the code logs in again without
                    // a session, using whichever of the two stored login kinds applies.
                    case 401: {
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            WebResponse response;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);

                                response = BaseWebService.getInstance().getWithoutSession(url);
                            } else {
                                url = getString(R.string.login_url) + "email="
                                        + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response = BaseWebService.getInstance().getWithoutSession(url);
                            }

                            // A 503 from the login call ends the activity and starts the
                            // maintenance screen. NEW_TASK | CLEAR_TASK clears the back stack, so
                            // back cannot return here.
                            if (response.code == 503) {
                                mActivity.finish();
                                Intent intent;
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response.code == 200) {
                                if (!TextUtils.isEmpty(response.content)) {
                                    DataParseUtils.saveUserProfileData(response.content, mActivity);
                                    if (!retried) {
                                        retried = true;
                                        getWebserviceDetails();
                                    }
                                }
                            } else if (response.code == 401 || response.code == 403 || response.code == 404) {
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
                    }
                    case 503: {
                        mActivity.finish();
                        Intent intent;
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    }

                    // For this code the response content carries the message to display.
                    case BaseWebService.NO_CONNECTION: {
                        showToast(restResponse.content);
                        break;
                    }
                    // Other status codes are ignored; the list stays empty, so onPostExecute hides
                    // the result panel.
                    default: {
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception",e);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // The task can finish after the fragment has detached, and touching its views or
            // resources at that point would fail. So everything here is guarded by isAdded.
            if (isAdded()) {
                showProgressDialog(false);
                if (isAdded()) {

                    // A non-empty result replaces the shown list, and re-setting the adapter makes
                    // the ListView rebuild its rows. An empty result, which includes every error
                    // path, hides the panel but leaves searchUserList as it was.
                    if (tempSearchUserList != null && tempSearchUserList.size() > 0) {
                        searchUserList.clear();
                        searchUserList.addAll(tempSearchUserList);
                        searchUserListView.setAdapter(searchListAdapter);
                        rlSearchResult.setVisibility(View.VISIBLE);
                    } else {
                        rlSearchResult.setVisibility(View.GONE);
                    }
                }
            }
            super.onPostExecute(result);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Closes the timed event opened in onCreateView.
        FlurryAgent.endTimedEvent(AmisSearchFragment.class.getName());

    }

    /**
     * Reads the outer searchUserList directly, so any change to that list must be followed by a
     * refresh, such as notifyDataSetChanged or re-setting the adapter. getItem and getItemId both
     * return the position itself.
     */
    public class SearchUsersListAdapter extends BaseAdapter {

        private LayoutInflater inflater = null;

        SearchUsersListAdapter() {
            inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return searchUserList.size();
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

            final SearchUsers searchuser = searchUserList.get(position);

            if (searchuser != null) {
                final ItemViewHolder itemViewHolder;

                // Child views are looked up only when a row is first inflated and are cached in
                // its tag. Recycled rows reuse that holder, so the values below overwrite whatever
                // the row showed before.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.search_friends_list_item, parent, false);
                    itemViewHolder = new ItemViewHolder();
                    itemViewHolder.user_name_tv = (TextView) convertView.findViewById(R.id.username_tv);
                    itemViewHolder.friends_count_tv = (TextView) convertView.findViewById(R.id.friends_count_tv);
                    itemViewHolder.prof_image = (ImageView) convertView.findViewById(R.id.profile_image);
                    itemViewHolder.addUser = (ImageButton) convertView.findViewById(R.id.adduser);
                    itemViewHolder.iv1 = (ImageView) convertView.findViewById(R.id.iv1);
                    itemViewHolder.myProgressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
                    itemViewHolder.line1 = convertView.findViewById(R.id.line1);
                    itemViewHolder.rlContent = (RelativeLayout) convertView.findViewById(R.id.content);
                    convertView.setTag(itemViewHolder);
                } else {
                    itemViewHolder = (ItemViewHolder) convertView.getTag();
                }

                itemViewHolder.user_name_tv.setTypeface(helevita_regular);
                itemViewHolder.friends_count_tv.setTypeface(helevita_regular);

                String userNameText = searchuser.getFullName();
                // The picture field is a path relative to the base image URL.
                String imageUrl = BaseWebService.getBaseImageUrl() + searchuser.getProfilePicture();
                itemViewHolder.myProgressBar.setVisibility(View.GONE);
                // The name is skipped when empty or when it is the literal "null", which org.json
                // returns for a JSON null.
                if (!TextUtils.isEmpty(userNameText) && !userNameText.equals("null")) {
                    itemViewHolder.user_name_tv.setText(userNameText);
                }

                if (!TextUtils.isEmpty(imageUrl) && imageUrl != null) {
                    imageLoader.displayImage(imageUrl, itemViewHolder.prof_image, avatarOptions);
                }

                itemViewHolder.friends_count_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.amis_actionbar));

                itemViewHolder.iv1.setImageResource(R.drawable.amis_ic_friend_active);
                itemViewHolder.addUser.setImageResource(R.drawable.amis_ic_friend_add_active);
                // Only state "0" shows the add button; any other value hides it. The confirmation
                // dialog sets "1" after a successful request.
                if (searchuser.getState().equals("0")) {
                    itemViewHolder.addUser.setVisibility(View.VISIBLE);
                } else {
                    itemViewHolder.addUser.setVisibility(View.GONE);
                }

                // The listener is set on every bind, so a recycled row sends the request for its
                // current user, not for the one it showed earlier.
                itemViewHolder.addUser.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (InternetConnection.isConnected(mActivity)) {
                            // THREAD_POOL_EXECUTOR runs the request in parallel instead of
                            // queueing it behind other tasks on the serial executor.
                            new AddFriendDoInBackground(searchuser.getUserId(), searchuser).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            showToastNoNetwork();
                        }
                    }
                });
                // For example, mutualFriends 3 gives "3 " followed by the friends_in_common text.
                itemViewHolder.friends_count_tv.setText(Integer.toString(searchuser.getMutualFriends()) + " "
                        + getString(R.string.friends_in_common));

                // The divider is hidden only on the last row; with 5 rows, only position 4 hides
                // it.
                itemViewHolder.line1.setVisibility(position == (searchUserList.size() - 1) ? View.GONE
                        : View.VISIBLE);

            }

            return convertView;
        }

        class ItemViewHolder {
            TextView user_name_tv;
            TextView friends_count_tv;
            ImageView prof_image, iv1;
            ImageButton addUser;
            ProgressBar myProgressBar;
            RelativeLayout rlContent;
            View line1;
        }
    }

    /**
     * Sends one friend request for userID. On the UI thread it shows a confirmation dialog that
     * updates the given SearchUsers row.
     */
    public class AddFriendDoInBackground extends AsyncTask<Void, Void, Void> {

        /**
         * response holds the friend-request result that showDetails reads; response1 holds the
         * re-login result.
         */
        WebResponse response, response1;
        SearchUsers searchusers;
        String userID;
        private boolean retried;


        public AddFriendDoInBackground(String userID, SearchUsers searchusers) {
            this.userID = userID;
            this.searchusers = searchusers;

        }

        @Override
        protected void onPreExecute() {
            // Assigned before the background step, so showDetails can read response.code even if
            // the request throws before replacing it.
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
        protected void onPostExecute(Void result) {

            if (isAdded()) {
                showDetails();
                showProgressDialog(false);
            }

        }

        public void getWebserviceDetails() {
            try {

                // The path joins the users resource, the target user's id, and two more resource
                // segments. The JSON body carries type "1".
                String url = getString(R.string.users_url) + "/" + userID + "/"
                        + getString(R.string.friendship_url) + "/" + getString(R.string.ask_url);

                JSONObject data = new JSONObject();
                data.put("type", "1");

                response = BaseWebService.getInstance().post(url, data.toString());

                switch (response.code) {
                    // Nothing to do here; showDetails reacts to a 200 on the UI thread.
                    case 200: {
                        break;
                    }

                    // Handled the same way as in SearchData. The single retry posts again and
                    // overwrites response, so showDetails sees the retried result. If that retry
                    // returns 200, the dialog appears; if it fails, no dialog is shown.
                    case 401: {
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            String url1;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url1 = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url1);
                            } else {
                                url1 = getString(R.string.login_url) + "email="
                                        + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url1);
                            }

                            if (response1.code == 503) {
                                mActivity.finish();
                                Intent intent;
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response1.code == 200) {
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
                                showToast(response1.content);
                            }
                        }
                        break;
                    }

                    case 503: {
                        mActivity.finish();
                        Intent intent;
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    }

                    // Any status code not handled above shows the server's response content as a
                    // toast.
                    default: {
                        showToast(response.content);
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception",e);
            }
        }

        public void showDetails() {
            try {
                // Only a 200 opens the dialog. Row state, adapter refresh and the preference flag
                // change only when OK is pressed. Because the dialog is cancelable, dismissing it
                // another way leaves the row's state unchanged.
                if (response.code == 200) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                    builder.setTitle(getResources().getString(R.string.app_name));
                    builder.setMessage(getResources().getString(R.string.add_friend_alert));
                    builder.setCancelable(true);

                    builder.setPositiveButton(getResources().getString(R.string.ok).toUpperCase(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            searchusers.setState("1");
                            searchListAdapter.notifyDataSetChanged();
                            // Sets the update_amis_value preference flag to true.
                            PreferenceUtils.saveBoolean("update_amis_value", true, mActivity);

                        }
                    });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception",e);
            }

        }
    }

    /**
     * Pops this fragment with onBackPress, then adds the accept-invitation fragment into
     * content_frame with a back-stack entry. The transaction uses add, not replace, so whatever is
     * beneath stays in the container.
     */
    @Override
    protected void callAmisAcceptFragment() {
        super.callAmisAcceptFragment();
        onBackPress();
        AmisAcceptInvitationFragment fg = new AmisAcceptInvitationFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, "AmisAcceptInvitationFragment");
        ft.addToBackStack(null);
        ft.commit();

    }

    /**
     * After the base callback, this only pops the current fragment and opens no new one.
     */
    @Override
    protected void callAmisAddFragment() {
        super.callAmisAddFragment();
        onBackPress();

    }

    /**
     * Follows the same pop-then-add pattern as callAmisAcceptFragment, this time for
     * AmisTagFragment.
     */
    @Override
    protected void callAmisFragment() {
        super.callAmisFragment();
        onBackPress();
        AmisTagFragment fg = new AmisTagFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, "AmisTagFragment");
        ft.addToBackStack(null);
        ft.commit();
    }
}
