/*
 * Shows the incoming friend requests of the signed-in user and lets them accept one request or all
 * of them. onCreateView builds the screen and starts GetFriendsDoInBackround, which fetches the
 * waiting users and appends them to friendRequestList, the list FriendsListAdapter draws its rows
 * from. Accepting sends a confirm PUT per user; on success the request stays in the list but is
 * flagged as added, which swaps its row from the accept control to the validated one. Each of the
 * three tasks treats a 401 by re-logging in with saved credentials and retrying once, or by
 * disconnecting, and treats a 503 by opening MaintenanceActivity. Network calls run on the thread
 * pool, while every change to friendRequestList happens on the UI thread.
 */
package fr.elnobex.naturapass.fragments;

import android.net.Uri;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.FriendRequest;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment for the pending-request screen; mActivity, imageLoader, the helevita fonts,
 * showProgressDialog, showToast and setupViews used below are inherited from BaseFragment.
 */
public class FriendRequestFragment extends BaseFragment {
    private TextView title_tv;
    private TextView desc_tv;
    private TextView tout_accepter_tv;
    private TextView valider_tv;
    private ExpandableHeightListView friendsListView;
    private LinearLayout layout_publier;
    private LinearLayout layout_tout_accepter;
    private RelativeLayout whole_layout;
    private TextView no_data_tv;
    /**
     * Created once per view in onCreateView and reused by all three tasks to refresh the rows
     * after friendRequestList changes.
     */
    private FriendsListAdapter friendListAdapter;
    /**
     * Backing data shared by the adapter and the tasks; it is appended to after a fetch and edited
     * in place on accept, never cleared here.
     */
    private ArrayList<FriendRequest> friendRequestList = new ArrayList<>();
    /**
     * Built in onCreateView, so getView must not run before the view exists.
     */
    private DisplayImageOptions avatarOptions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.friend_request_layout, null);
        title_tv = (TextView) rootView.findViewById(R.id.title_tv);
        desc_tv = (TextView) rootView.findViewById(R.id.desc_tv);
        tout_accepter_tv = (TextView) rootView.findViewById(R.id.tout_accepter_tv);
        valider_tv = (TextView) rootView.findViewById(R.id.valider_tv);
        friendsListView = (ExpandableHeightListView) rootView.findViewById(R.id.friends_listview);
        friendsListView.setExpanded(true);
        layout_publier = (LinearLayout) rootView.findViewById(R.id.layout_publier);
        layout_tout_accepter = (LinearLayout) rootView.findViewById(R.id.layout_tout_accepter);
        whole_layout = (RelativeLayout) rootView.findViewById(R.id.whole_layout);
        no_data_tv = (TextView) rootView.findViewById(R.id.no_data_tv);

        // Load the default image if failed on loading
        avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.profile_noimg)
                .showImageForEmptyUri(R.drawable.profile_noimg).showImageOnFail(R.drawable.profile_noimg).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // The title text comes from resources and is upper-cased at runtime, so the resource
        // itself can stay in normal case.
        title_tv.setText(getString(R.string.en_person_en_attente).toUpperCase());
        friendListAdapter = new FriendsListAdapter();
        friendsListView.setAdapter(friendListAdapter);
        friendsListView.setExpanded(true);
        // The pending list is fetched only when a connection is present; otherwise the no-network
        // alert is shown and the list stays empty.
        if (InternetConnection.isConnected(mActivity)) {
            new GetFriendsDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            CommonMethods.showAlertNoNetwork(mActivity, true);
        }

        // The layout_publier button simply goes back, as if the system Back key had been pressed.
        layout_publier.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mActivity.onBackPressed();
            }
        });

        // Starts the bulk accept, which walks a snapshot of every request currently in
        // friendRequestList, including ones already accepted.
        layout_tout_accepter.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                new AddAllFriendDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // setupViews is inherited; it gets the root view after all the fields above are bound.
        setupViews(rootView, true);

        title_tv.setTypeface(helevita_bold);
        valider_tv.setTypeface(helevita_bold);
        tout_accepter_tv.setTypeface(helevita_bold);
        no_data_tv.setTypeface(helevita_bold);

        return rootView;
    }

    /**
     * Adapter over the outer friendRequestList; the count it reports always follows the list's
     * current size, so callers only need notifyDataSetChanged after editing the list.
     */
    public class FriendsListAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public FriendsListAdapter() {
            inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return friendRequestList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the FriendRequest; code wanting the request
            // reads friendRequestList.get(position).
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View divers_view, ViewGroup parent) {
            // A fresh row is inflated on every call and divers_view is not reused, so no
            // visibility or listener from an earlier row carries over.
            View view = inflater.inflate(R.layout.friend_request_list_item, parent, false);
            TextView user_name_tv = (TextView) view.findViewById(R.id.username_tv);
            ImageView prof_image = (ImageView) view.findViewById(R.id.profile_image);
            RelativeLayout profile_layout = (RelativeLayout) view.findViewById(R.id.profile_layout);
            TextView valider_tv = (TextView) view.findViewById(R.id.valider_tv);
            TextView accepter_tv = (TextView) view.findViewById(R.id.accepter_tv);

            final LinearLayout valider_layout = (LinearLayout) view.findViewById(R.id.valider_layout);
            final LinearLayout accepter_layout = (LinearLayout) view.findViewById(R.id.accepter_layout);

            valider_tv.setTypeface(helevita_bold);
            accepter_tv.setTypeface(helevita_bold);
            user_name_tv.setTypeface(helevita_regular);

            // Final so the click listeners below can capture the request of this row.
            final FriendRequest friends = friendRequestList.get(position);

            String fullName = friends.getUserFullName();
            // The name is set only when it is present, not empty and not the literal text "null";
            // otherwise the row keeps the layout's default text.
            if (fullName != null && !fullName.equals("null") && fullName.length() > 0) {
                user_name_tv.setText(fullName);
            }
            String profileImgUrl = friends.getUserProfilePicture();
            // The same three checks guard the picture; when they fail, profile_layout keeps
            // whatever visibility the layout gives it and no image load starts.
            if (profileImgUrl != null && profileImgUrl.length() != 0 && !profileImgUrl.equals("null")) {
                // The stored picture value is a path that is appended to the base image URL from
                // BaseWebService before loading.
                profileImgUrl = BaseWebService.getBaseImageUrl() + profileImgUrl;
                profile_layout.setVisibility(View.VISIBLE);
                imageLoader.displayImage(profileImgUrl, prof_image, avatarOptions);
            }

            // Tapping the name opens the user's wall in FriendMurFragment; the image listener
            // below builds the same arguments, so both must be kept in step.
            user_name_tv.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                    FriendMurFragment frag = new FriendMurFragment();
                    Bundle args = new Bundle();
                    args.putString("userId", friends.getUserId());
                    // The display name is first and last name joined by a space, not the full-name
                    // string shown in the row.
                    args.putString("userName", friends.getUserFirstName() + " " + friends.getUserLastName());
                    args.putString("userPhoto", friends.getUserProfilePicture());
                    // Mutual and total friend counts are passed as 0 and the state as "0", with
                    // isNeedUpdate set true.
                    args.putInt("mutualFriend", 0);
                    args.putInt("totalFriend", 0);
                    args.putString("state", "0");
                    args.putBoolean("isNeedUpdate", true);
                    args.putString("userTag", friends.getUserTag());
                    frag.setArguments(args);
                    // The wall is added on top of content_frame instead of replacing this
                    // fragment, and the back stack entry lets Back return to this list.
                    ft.addToBackStack(null);
                    ft.add(R.id.content_frame, frag, "FriendMurFragment").commit();
                }
            });

            // Same navigation as the name tap, so the avatar is also a link to the user's wall.
            prof_image.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                    FriendMurFragment frag = new FriendMurFragment();
                    Bundle args = new Bundle();
                    args.putString("userId", friends.getUserId());
                    args.putString("userName", friends.getUserFirstName() + " " + friends.getUserLastName());
                    args.putString("userPhoto", friends.getUserProfilePicture());
                    args.putInt("mutualFriend", 0);
                    args.putInt("totalFriend", 0);
                    args.putString("state", "0");
                    args.putBoolean("isNeedUpdate", true);
                    args.putString("userTag", friends.getUserTag());
                    frag.setArguments(args);
                    ft.addToBackStack(null);
                    ft.add(R.id.content_frame, frag, "FriendMurFragment").commit();
                }
            });

            // Rows already accepted show the validated layout and hide the accept button; pending
            // rows show the reverse, so the two layouts are never both visible.
            if (friends.isAdded()) {
                valider_layout.setVisibility(View.VISIBLE);
                accepter_layout.setVisibility(View.GONE);
            } else {
                valider_layout.setVisibility(View.GONE);
                accepter_layout.setVisibility(View.VISIBLE);
            }

            // Per-row accept checks the connection first, then passes the row's two layouts to the
            // task so it can flip them once the server confirms.
            accepter_layout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (InternetConnection.isConnected(mActivity)) {
                        new AddFriendDoInBackground(friends.getUserId(), friends, valider_layout, accepter_layout)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        CommonMethods.showAlertNoNetwork(mActivity, false);
                    }
                }
            });

            return view;
        }
    }

    /**
     * Accepts every listed request one after another in a single background pass, with one shared
     * progress dialog for the whole batch.
     */
    public class AddAllFriendDoInBackground extends AsyncTask<Void, Void, Void> {

        /**
         * Overwritten by each PUT in the loop, so after the loop it holds only the last request's
         * response, and showDetails decides from that one.
         */
        private WebResponse response;
        private WebResponse loginResponse;
        private JSONObject jsonObj;
        /**
         * One flag for the whole batch: the re-login retry can happen at most once per task run,
         * however many requests hit a 401.
         */
        private boolean retried;

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            // Starting at 400 means that if the background work throws before any response is
            // stored, showDetails sees a non-OK code and leaves the screen as it is.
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
            // isAdded here is the Fragment's own check that it is still attached, not
            // FriendRequest.isAdded; without it a finished task could touch a discarded view.
            if (isAdded()) {
                showDetails();
                showProgressDialog(false);
            }
        }

        private Intent intent;

        public void getWebserviceDetails() {
            try {

                // The loop walks a copy, so the UI-thread updates that replace items in
                // friendRequestList cannot shift the indexes being iterated here.
                final ArrayList<FriendRequest> requests = new ArrayList<>(friendRequestList);
                for (int i = 0; i < requests.size(); i++) {

                    String url = getString(R.string.users_url) + "/" + requests.get(i).getUserId() + "/"
                            + getString(R.string.putUserFriendshipConfirmAction_url);

                    // Each request is confirmed with a PUT to users_url/<userId>/<confirm action>
                    // and no body.
                    response = BaseWebService.getInstance().put(url, null);

                    switch (response.code) {
                        case HttpStatus.SC_OK:
                            final FriendRequest newFriend = requests.get(i);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // The update runs on the UI thread: it finds the request by
                                    // equals, removes it and puts it back at the same index marked
                                    // added, so list size and row order stay the same.
                                    int index = friendRequestList.indexOf(newFriend);
                                    friendRequestList.remove(index);
                                    newFriend.setAdded(true);
                                    friendRequestList.add(index, newFriend);
                                    friendListAdapter.notifyDataSetChanged();
                                }
                            });
                            break;
                        case HttpStatus.SC_UNAUTHORIZED:
                            // Without a saved login the session is cleared and the activity
                            // disconnects; with one, the code logs in again with the stored
                            // Facebook id or email and password.
                            if (!PreferenceManager.isSaveLogin(mActivity)) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });

                            } else {

                                String url1 = "";
                                if (PreferenceManager.isFBLogin(mActivity)) {
                                    url1 = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                            + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android)
                                            + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                            + PreferenceManager.getDeviceName(mActivity);
                                    loginResponse = BaseWebService.getInstance().getWithoutSession(url1);
                                } else {
                                    // Only the email is passed through Uri.encode here; the other
                                    // values are appended as stored.
                                    url1 = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity))
                                            + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                            + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                            + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                    loginResponse = BaseWebService.getInstance().getWithoutSession(url1);
                                }

                                // A 503 on re-login leaves the activity and opens
                                // MaintenanceActivity as a new task that clears the old one.
                                if (loginResponse.code == HttpStatus.SC_SERVICE_UNAVAILABLE) {
                                    mActivity.finish();
                                    intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                } else if (loginResponse.code == HttpStatus.SC_OK) {

                                    if (!TextUtils.isEmpty(loginResponse.content)) {
                                        DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                        // Decrementing i makes the loop's i++ land on the same
                                        // request again. For example, request 2 gets a 401,
                                        // re-login succeeds, i drops to 1 and the loop retries 2;
                                        // a later 401 in the same batch no longer retries, because
                                        // retried stays true.
                                        if (!retried) {
                                            retried = true;
                                            i--;
                                        }
                                    }
                                } else if (loginResponse.code == HttpStatus.SC_UNAUTHORIZED
                                        || loginResponse.code == HttpStatus.SC_FORBIDDEN
                                        || loginResponse.code == HttpStatus.SC_NOT_FOUND) {

                                    PreferenceManager.setSessionID(null, mActivity);
                                    mActivity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            mActivity.deConnect();
                                        }
                                    });

                                } else {
                                    // Any other login code only shows the server's text as a
                                    // toast, and the loop carries on with the next request.
                                    showToast(loginResponse.content);
                                }
                            }

                            break;
                        // The break leaves only the switch, so after opening MaintenanceActivity
                        // the loop still goes on to the next request.
                        case HttpStatus.SC_SERVICE_UNAVAILABLE:
                            mActivity.finish();
                            intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            break;
                        // Any other code shows the response text and moves on, leaving that
                        // request pending.
                        default:
                            showToast(response.content);
                            break;
                    }
                }
            } catch (Exception e) {
                Logger.e(FriendRequestFragment.class.getName(), "", e);
            }
        }

        /**
         * Runs on the UI thread from onPostExecute; rows that succeeded were already refreshed one
         * by one while the loop ran.
         */
        public void showDetails() {
            try {

                // Gated on the last response only. With three requests where the last one fails,
                // the first two rows are already marked added but this refresh and visibility
                // toggle are skipped.
                if (response.code == HttpStatus.SC_OK) {
                    friendListAdapter.notifyDataSetChanged();

                    // Accepted requests stay in the list, so after a bulk accept the list is
                    // normally still non-empty and the content layout stays visible.
                    if (friendRequestList.size() > 0) {
                        whole_layout.setVisibility(View.VISIBLE);
                        no_data_tv.setVisibility(View.GONE);
                    } else {
                        no_data_tv.setVisibility(View.VISIBLE);
                        whole_layout.setVisibility(View.GONE);
                    }
                }

            } catch (Exception e) {
                Logger.e(FriendRequestFragment.class.getName(), "", e);
            }
        }
    }

    /**
     * Accepts one friend request; it gets the request and its row's two layouts so the row can be
     * flipped without rebuilding the whole list.
     */
    public class AddFriendDoInBackground extends AsyncTask<Void, Void, Void> {

        private WebResponse response;
        private WebResponse loginResponse;
        private String userID;
        private JSONObject jsonObj;
        private FriendRequest friendRequest;
        private LinearLayout valider_layout, acceptor_layout;
        private boolean retried;

        /**
         * userID is the id sent to the server, while frequest is the list entry found again by
         * equals in showDetails.
         */
        public AddFriendDoInBackground(String UserID, FriendRequest frequest, LinearLayout validerLayout, LinearLayout accepterLinear) {
            this.userID = UserID;
            this.friendRequest = frequest;
            this.valider_layout = validerLayout;
            this.acceptor_layout = accepterLinear;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            // Preset to 400 so a thrown exception before the PUT returns leaves showDetails with
            // nothing to apply.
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
            // The row update only happens while the fragment is attached; a task finishing after
            // the user left changes nothing.
            if (isAdded()) {
                showDetails();
                showProgressDialog(false);
            }
        }

        private Intent intent;

        public void getWebserviceDetails() {
            try {
                // Same confirm endpoint as the bulk task, built for one user id.
                String url = getString(R.string.users_url) + "/" + userID + "/" + getString(R.string.putUserFriendshipConfirmAction_url);

                response = BaseWebService.getInstance().put(url, null);

                switch (response.code) {
                    // Nothing to do here on success; the UI change waits for showDetails on the UI
                    // thread.
                    case HttpStatus.SC_OK:

                        break;
                    // Same 401 handling as the bulk task, except the retry is a recursive call
                    // instead of stepping a loop index back.
                    case HttpStatus.SC_UNAUTHORIZED:
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });

                        } else {

                            String url1 = "";
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url1 = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android)
                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(url1);
                            } else {
                                // This variant URL-encodes email, password and device name as
                                // UTF-8; URLEncoder turns spaces into "+", while Uri.encode in the
                                // other tasks gives "%20". Its checked encoding exception is
                                // caught by the outer catch.
                                url1 = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8")
                                        + "&password=" + URLEncoder.encode(PreferenceManager.getLoginPassword(mActivity), "UTF-8") + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + URLEncoder.encode(PreferenceManager.getDeviceName(mActivity), "UTF-8");
                                loginResponse = BaseWebService.getInstance().getWithoutSession(url1);
                            }

                            if (loginResponse.code == HttpStatus.SC_SERVICE_UNAVAILABLE) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (loginResponse.code == HttpStatus.SC_OK) {

                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    // After a fresh login the whole request runs once more; that
                                    // second run overwrites response, so showDetails sees the
                                    // retried result, and retried stops any deeper recursion.
                                    if (!retried) {
                                        retried = true;
                                        getWebserviceDetails();
                                    }
                                }
                            } else if (loginResponse.code == HttpStatus.SC_UNAUTHORIZED
                                    || loginResponse.code == HttpStatus.SC_FORBIDDEN
                                    || loginResponse.code == HttpStatus.SC_NOT_FOUND) {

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
                    // A 503 on the confirm call itself leads to the maintenance screen in the same
                    // way as during re-login.
                    case HttpStatus.SC_SERVICE_UNAVAILABLE:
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
                e.printStackTrace();
            }
        }

        /**
         * Applies the accepted state on the UI thread, but only when the final response, after any
         * retry, was 200.
         */
        public void showDetails() {
            try {
                if (response.code == HttpStatus.SC_OK) {

                    // newFriend and friendRequest are the same object; removing and re-inserting
                    // it at its old index keeps the row in place while the adapter refreshes.
                    FriendRequest newFriend = friendRequest;
                    int index = friendRequestList.indexOf(friendRequest);
                    friendRequestList.remove(index);
                    newFriend.setAdded(true);
                    friendRequestList.add(index, newFriend);
                    friendListAdapter.notifyDataSetChanged();
                    if (friendRequestList.size() > 0) {
                        whole_layout.setVisibility(View.VISIBLE);
                        no_data_tv.setVisibility(View.GONE);
                    } else {
                        no_data_tv.setVisibility(View.VISIBLE);
                        whole_layout.setVisibility(View.GONE);
                    }
                    // The row's layouts are flipped directly as well, since the captured row view
                    // may still be on screen before the adapter rebinds it.
                    valider_layout.setVisibility(View.VISIBLE);
                    acceptor_layout.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the list of users waiting for this user's approval and hands it to the adapter when
     * done.
     */
    private class GetFriendsDoInBackround extends AsyncTask<Void, Void, Void> {

        private WebResponse response;
        private WebResponse loginResponse;
        private JSONObject jsonObj;
        /**
         * Parsed requests collect here off the UI thread and are copied into friendRequestList
         * only in runPostExecute, so the adapter never sees a half-filled list.
         */
        private ArrayList<FriendRequest> loadedList = new ArrayList<>();
        /**
         * Limits the re-login retry to one recursive call per task run.
         */
        private boolean retried;

        public GetFriendsDoInBackround() {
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
                runPostExecute();
                showProgressDialog(false);
            }
        }

        private Intent intent;

        public void getWebserviceDetails() {

            try {
                // The list comes from a GET on users_url/<waiting path>, with the session attached
                // by BaseWebService.get.
                String url = getString(R.string.users_url) + "/" + getString(R.string.waiting_url);

                response = BaseWebService.getInstance().get(url);

                switch (response.code) {
                    case HttpStatus.SC_OK:
                        JSONObject jObj = new JSONObject(response.content);
                        // The body must be a JSON object with a "users" array; a missing key or
                        // invalid JSON throws and is caught below, leaving loadedList as far as it
                        // got.
                        JSONArray jArr = jObj.getJSONArray("users");

                        for (int i = 0; i < jArr.length(); i++) {
                            JSONObject currentObj = jArr.getJSONObject(i);
                            FriendRequest friendRequest = DataParseUtils.parseFriendRequest(currentObj);
                            // Entries that DataParseUtils cannot turn into a FriendRequest come
                            // back as null and are skipped, so one bad entry does not drop the
                            // rest.
                            if (friendRequest != null) {
                                loadedList.add(friendRequest);
                            }
                        }
                        break;
                    // A 401 follows the same re-login or disconnect path as the accept tasks.
                    case HttpStatus.SC_UNAUTHORIZED:
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });

                        } else {

                            String url1 = "";
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url1 = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android)
                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(url1);
                            } else {
                                url1 = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity))
                                        + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(url1);
                            }

                            if (loginResponse.code == HttpStatus.SC_SERVICE_UNAVAILABLE) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (loginResponse.code == HttpStatus.SC_OK) {

                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    if (!retried) {
                                        retried = true;
                                        // The retry re-enters this method and replaces response;
                                        // the first call added nothing to loadedList because it
                                        // took the 401 branch, so no entries are doubled.
                                        getWebserviceDetails();
                                    }
                                }
                            } else if (loginResponse.code == HttpStatus.SC_UNAUTHORIZED
                                    || loginResponse.code == HttpStatus.SC_FORBIDDEN
                                    || loginResponse.code == HttpStatus.SC_NOT_FOUND) {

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
                    case HttpStatus.SC_SERVICE_UNAVAILABLE:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    // NO_CONNECTION falls through to default, so it too only shows the response
                    // text as a toast.
                    case BaseWebService.NO_CONNECTION:
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs on the UI thread and publishes the loaded requests only when the last response was
         * 200.
         */
        public void runPostExecute() {
            try {

                if (response != null && response.code == HttpStatus.SC_OK) {
                    // The loaded entries are appended to whatever the list already holds rather
                    // than replacing it.
                    friendRequestList.addAll(loadedList);
                    friendListAdapter.notifyDataSetChanged();

                    // An empty result hides the content layout and shows no_data_tv; any entries
                    // show the list and hide that text.
                    if (friendRequestList.size() > 0) {
                        whole_layout.setVisibility(View.VISIBLE);
                        no_data_tv.setVisibility(View.GONE);
                    } else {
                        no_data_tv.setVisibility(View.VISIBLE);
                        whole_layout.setVisibility(View.GONE);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
