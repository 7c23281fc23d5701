/*
 * Loads a lounge's pending join requests from the server, shows them in a list, and lets the user
 * accept one member or all of them. onCreateView reads the lounge id and MesLounges object from
 * the fragment arguments, then starts GetFriendsDoInBackround. That task GETs the request list in
 * the background, parses it into TousLesMembers, and appends them to membersList on the UI thread.
 * FriendsListAdapter renders membersList; a row's accept button, or the accept-all bar, starts
 * InviteFriendDoInBackground, which PUTs a join request per member. Each success is published back
 * to the UI thread to flip that member's friend flag and lower the lounge's pending count. Both
 * tasks share the same handling for 401 (silent re-login with one retry, or disconnect) and 503
 * (maintenance screen).
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.net.Uri;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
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
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.TousLesMembers;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoungeRequestFragment extends BaseFragment {

    private TextView suivant_tv, accept_all_tv;

    /**
     * Backing list for the adapter; only runPostExecute adds to it, on the UI thread, and invite
     * tasks receive it by reference and index into it by adapter position.
     */
    private ArrayList<TousLesMembers> membersList = new ArrayList<TousLesMembers>();

    private FriendsListAdapter listAdapter;

    private TextView no_data_tv;

    private ExpandableHeightListView friendsListView;

    private RelativeLayout layout_continue, list_layout;

    private LinearLayout layout_tout_accepter;

    /**
     * Sentinel passed as selectedIndex to mean "every member not yet accepted"; -1 can never be a
     * valid list position, so it cannot collide with a single-row request.
     */
    final int SELECT_ALL = -1;

    /**
     * Comes from the arguments; its pending count is decremented once per member accepted
     * successfully.
     */
    private MesLounges lounge;

    /**
     * Path segment in every request URL built by both tasks.
     */
    private String loungeId;

    /**
     * Shared by every row; built once per view creation rather than per bind.
     */
    private DisplayImageOptions avatarOptions;

    public LoungeRequestFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.lounge_request_layout, container, false);

        no_data_tv = (TextView) rootView.findViewById(R.id.no_data_tv);
        suivant_tv = (TextView) rootView.findViewById(R.id.suivant_tv);
        accept_all_tv = (TextView) rootView.findViewById(R.id.accept_all_tv);
        TextView etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);
        friendsListView = (ExpandableHeightListView) rootView.findViewById(R.id.friends_listview);
        list_layout = (RelativeLayout) rootView.findViewById(R.id.list_layout);
        layout_tout_accepter = (LinearLayout) rootView.findViewById(R.id.layout_tout_accepter);
        layout_continue = (RelativeLayout) rootView.findViewById(R.id.layout_continue);

        // The same placeholder covers loading, empty URI and failure; memory and disk caching
        // avoid refetching avatars on scroll, and RGB_565 uses two bytes per pixel instead of
        // four.
        avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.profile_noimg).showImageForEmptyUri(R.drawable.profile_noimg)
                .showImageOnFail(R.drawable.profile_noimg).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        // The adapter is attached while membersList is still empty; rows appear only after the
        // load task calls notifyDataSetChanged.
        listAdapter = new FriendsListAdapter();
        friendsListView.setAdapter(listAdapter);
        friendsListView.setExpanded(true);
        // Arguments must be read before the load task starts, since its URL embeds loungeId.
        if (getArguments() != null) {
            this.loungeId = getArguments().getString("loungeId");
            this.lounge = (MesLounges) getArguments().getParcelable("meslounges");
        }

        // When offline nothing is fetched, so the list stays empty and only the alert is shown.
        if (InternetConnection.isConnected(mActivity))
            new GetFriendsDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            showAlert(R.string.network_error, true);
        layout_continue.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The continue bar does not submit anything; it only leaves the screen.
                onBackPress();
            }
        });
        layout_tout_accepter.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no lounge id the join URL would lack its lounge segment, so the user gets
                // an alert instead of a request.
                if (TextUtils.isEmpty(loungeId)) {
                    LoungeRequestFragment.this.showAlert(R.string.invite_friend_error_text, true);
                } else if (InternetConnection.isConnected(mActivity)) {
                    // Passes the whole list; the task itself skips members already accepted.
                    new InviteFriendDoInBackground(membersList, SELECT_ALL).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else
                    showAlert(R.string.network_error, false);
            }
        });

        setupViews(rootView, true);
        suivant_tv.setTypeface(helevita_bold);
        accept_all_tv.setTypeface(helevita_bold);
        etape_title_tv.setTypeface(helevita_bold);
        return rootView;
    }

    /**
     * Sends join PUT requests for one member or for all pending members, reporting each success
     * through publishProgress so the UI updates row by row.
     */
    public class InviteFriendDoInBackground extends AsyncTask<Void, Integer, Void> {
        JSONObject jsonObj;

        private WebResponse response;

        private Intent intent;

        private WebResponse loginResponse;

        ArrayList<TousLesMembers> members;

        /**
         * Either a position in members or SELECT_ALL.
         */
        private int selectedIndex = -1;

        /**
         * Limits the silent re-login to a single retry of the whole request sequence.
         */
        private boolean reloginDone = false;

        public InviteFriendDoInBackground(ArrayList<TousLesMembers> mem, int selectedIndex) {
            this.members = mem;
            this.selectedIndex = selectedIndex;
        }

        @Override
        protected void onPreExecute() {
            // Preset to a non-OK code so that a request throwing before assignment is not mistaken
            // for success.
            response = new WebResponse();
            response.code = 400;
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Network request..
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The fragment may have been detached while the requests ran, and the dialog must then
            // be left alone.
            if (isAdded()) {
                showProgressDialog(false);
            }
        }

        /**
         * Runs on the background thread; it can call itself once after a successful re-login,
         * repeating the PUTs.
         */
        public void getWebserviceDetails() {

            try {

                // Example: three members with the second already accepted send two PUTs, for
                // indexes 0 and 2; if 0 returns 200 and 2 returns 500, only index 0 is published
                // and the 500 response reaches the switch below, which toasts its content.
                if (selectedIndex == SELECT_ALL) {
                    // Keeps the first failure so that a later success in the loop does not hide it
                    // from the switch.
                    WebResponse failed = null;
                    response = new WebResponse();
                    // Starts as OK so an empty list, or one where everyone is already accepted,
                    // falls through the switch without a message.
                    response.code = HttpURLConnection.HTTP_OK;
                    for (int i = 0; i < members.size(); i++) {
                        if (!members.get(i).isFriend()) {
                            String url =
                                    getString(R.string.lounges_url) + "/" + loungeId + "/" + getString(R.string.users_url) + "/"
                                            + members.get(i).getUserId() + "/" + getString(R.string.join_url1);
                            response = BaseWebService.getInstance().put(url, null);
                            if (response.code == 200)
                                publishProgress(i);
                            else if (failed == null)
                                failed = response;
                        }
                    }
                    if (failed != null)
                        response = failed;
                } else {
                    // Single-row request: the index is the adapter position captured when the row
                    // was bound.
                    String url =
                            getString(R.string.lounges_url) + "/" + loungeId + "/" + getString(R.string.users_url) + "/"
                                    + members.get(selectedIndex).getUserId() + "/" + getString(R.string.join_url1);
                    response = BaseWebService.getInstance().put(url, null);
                    if (response.code == 200)
                        publishProgress(selectedIndex);
                }

                // A single decision on the final response: OK does nothing more, 401 tries to
                // restore the session, 503 opens maintenance, anything else toasts the server
                // content.
                switch (response.code) {

                    case HttpURLConnection.HTTP_OK:

                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        // Without saved credentials the session is cleared and the activity
                        // disconnects; deConnect is posted to the UI thread because this runs in
                        // the background.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            // Re-login reuses stored credentials: the Facebook id if the user
                            // logged in that way, otherwise email and password.
                            String url = "";
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url =
                                        getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity)
                                                + "&" + "device=" + getString(R.string.android) + "&" + "identifier="
                                                + PreferenceManager.getDeviceToken(mActivity) + "&" + "authorized=1" + "&" + "name="
                                                + PreferenceManager.getDeviceName(mActivity);

                                loginResponse = BaseWebService.getInstance().getWithoutSession(url);

                            } else {
                                // Email goes through Uri.encode and the password through
                                // URLEncoder with UTF-8; device token and name are appended as
                                // stored.
                                url =
                                        getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&" + "password="
                                                + URLEncoder.encode(PreferenceManager.getLoginPassword(mActivity), "UTF-8") + "&" + "device=" + getString(R.string.android) + "&"
                                                + "identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&" + "authorized=1" + "&"
                                                + "name=" + PreferenceManager.getDeviceName(mActivity);

                                loginResponse = BaseWebService.getInstance().getWithoutSession(url);
                            }

                            // 503 finishes the activity and starts maintenance with NEW_TASK and
                            // CLEAR_TASK so the back stack is cleared.
                            if (loginResponse.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (loginResponse.code == HttpURLConnection.HTTP_OK) {
                                // A successful login stores the returned profile data before
                                // retrying, so the retried PUTs use the refreshed session.
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    // If the retry gets 401 again, re-login runs once more but no
                                    // further retry follows, which prevents endless recursion.
                                    if (!reloginDone) {
                                        reloginDone = true;
                                        getWebserviceDetails();
                                    }
                                }
                            } else if (loginResponse.code == HttpURLConnection.HTTP_UNAUTHORIZED || loginResponse.code == HttpURLConnection.HTTP_FORBIDDEN
                                    || loginResponse.code == HttpURLConnection.HTTP_NOT_FOUND) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                // Any other login status only shows the server's message.
                                showToast(loginResponse.content);
                            }
                        }

                        break;

                    case HttpURLConnection.HTTP_UNAVAILABLE:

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
                // Failures are only logged; onPostExecute still hides the progress dialog.
                Logger.e(this.getClass().getName(), "", e);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Caught here so that one failed update does not prevent the following published
            // indexes from being applied.
            try {
                members.get(values[0]).setFriend(true);
                listAdapter.notifyDataSetChanged();
                lounge.setNbPending(lounge.getNbPending() - 1);
                // Sets a stored flag so other screens know the lounge info changed.
                PreferenceManager.setUpdateLoungeInfo(true, mActivity);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Fetches the lounge's pending requests once when the view is created.
     */
    private class GetFriendsDoInBackround extends AsyncTask<Void, Void, Void> {
        JSONObject jsonObj;

        private WebResponse response;

        private Intent intent;

        private WebResponse loginResponse;

        private boolean reloginDone = false;

        /**
         * Filled in the background and merged into membersList only in runPostExecute, so the
         * adapter's data never changes off the UI thread.
         */
        private ArrayList<TousLesMembers> loadedMembers = new ArrayList<TousLesMembers>();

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
            // Network request..
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }

        public void getWebserviceDetails() {

            try {

                // GET to lounges/{id}/ followed by the ask_url path.
                String url = getString(R.string.lounges_url) + "/" + loungeId + "/" + getString(R.string.ask_url);
                response = BaseWebService.getInstance().get(url);

                switch (response.code) {

                    case HttpURLConnection.HTTP_OK:

                        // Reads the "subscribers" array; entries the parser returns null for are
                        // skipped, and every kept member starts unaccepted so its row shows the
                        // accept button.
                        JSONObject json = new JSONObject(response.content);
                        JSONArray array = json.getJSONArray("subscribers");
                        for (int k = 0; k < array.length(); k++) {
                            JSONObject jObj = array.getJSONObject(k);
                            TousLesMembers member = DataParseUtils.parseTousLesMember(jObj);
                            if (member != null) {
                                member.setFriend(false);
                                loadedMembers.add(member);
                            }
                        }

                        break;

                    // Same session recovery as in the invite task; a retry after re-login repeats
                    // this GET and overwrites response with the retry's result.
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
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
                                url1 =
                                        getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity)
                                                + "&" + "device=" + getString(R.string.android) + "&" + "identifier="
                                                + PreferenceManager.getDeviceToken(mActivity) + "&" + "authorized=1" + "&" + "name="
                                                + PreferenceManager.getDeviceName(mActivity);

                                loginResponse = BaseWebService.getInstance().getWithoutSession(url1);

                            } else {
                                url1 =
                                        getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&" + "password="
                                                + URLEncoder.encode(PreferenceManager.getLoginPassword(mActivity), "UTF-8") + "&" + "device=" + getString(R.string.android) + "&"
                                                + "identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&" + "authorized=1" + "&"
                                                + "name=" + PreferenceManager.getDeviceName(mActivity);

                                loginResponse = BaseWebService.getInstance().getWithoutSession(url1);
                            }

                            if (loginResponse.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (loginResponse.code == HttpURLConnection.HTTP_OK) {
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    if (!reloginDone) {
                                        reloginDone = true;
                                        getWebserviceDetails();
                                    }
                                }
                            } else if (loginResponse.code == HttpURLConnection.HTTP_UNAUTHORIZED || loginResponse.code == HttpURLConnection.HTTP_FORBIDDEN
                                    || loginResponse.code == HttpURLConnection.HTTP_NOT_FOUND) {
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

                    // The service's no-connection code shows its message; codes not listed in this
                    // switch pass with nothing shown.
                    case BaseWebService.NO_CONNECTION:
                        showToast(response.content);

                        break;

                    case HttpURLConnection.HTTP_UNAVAILABLE:

                        // Maintenance handling matches the invite task: finish and restart into
                        // MaintenanceActivity with a cleared task.
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;

                }
            } catch (Exception e) {
                // A JSON error leaves response at its HTTP code while loadedMembers may be partly
                // filled.
                Logger.e(this.getClass().getName(), "", e);
            }
        }

        /**
         * Applies results only for an OK response; any other code leaves the list and its
         * visibility untouched.
         */
        public void runPostExecute() {
            try {
                if (response.code == HttpURLConnection.HTTP_OK) {
                    // Appends rather than replaces, so the list is expected to be empty before
                    // this first load.
                    membersList.addAll(loadedMembers);
                    // An empty result shows the no-data text and hides both the accept-all bar and
                    // the list; otherwise it does the reverse and refreshes the rows.
                    if (membersList.size() == 0) {
                        no_data_tv.setVisibility(View.VISIBLE);
                        layout_tout_accepter.setVisibility(View.GONE);
                        list_layout.setVisibility(View.GONE);
                    } else {
                        no_data_tv.setVisibility(View.GONE);
                        layout_tout_accepter.setVisibility(View.VISIBLE);
                        list_layout.setVisibility(View.VISIBLE);
                        listAdapter.notifyDataSetChanged();
                    }
                }
            } catch (Exception e) {
                Logger.e(this.getClass().getName(), "", e);
            }
        }

    }

    /**
     * Reads membersList directly, so any change to that list must be followed by
     * notifyDataSetChanged.
     */
    public class FriendsListAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public FriendsListAdapter() {
            this.inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return membersList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the member; callers look members up in membersList.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            // Standard holder pattern: views are found once per inflated row and reused from the
            // tag when recycled.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.friend_request_list_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.user_name_tv = (TextView) convertView.findViewById(R.id.username_tv);
                viewHolder.prof_image = (ImageView) convertView.findViewById(R.id.profile_image);
                viewHolder.profile_layout = (RelativeLayout) convertView.findViewById(R.id.profile_layout);
                viewHolder.valider_tv = (TextView) convertView.findViewById(R.id.valider_tv);
                viewHolder.accepter_tv = (TextView) convertView.findViewById(R.id.accepter_tv);
                viewHolder.valider_layout = (LinearLayout) convertView.findViewById(R.id.valider_layout);
                viewHolder.accepter_layout = (LinearLayout) convertView.findViewById(R.id.accepter_layout);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Typefaces are reapplied on every bind, including recycled rows.
            viewHolder.valider_tv.setTypeface(helevita_bold);
            viewHolder.accepter_tv.setTypeface(helevita_bold);
            viewHolder.user_name_tv.setTypeface(helevita_regular);

            TousLesMembers friend = membersList.get(position);
            viewHolder.user_name_tv.setText(friend.getUserFullName());
            viewHolder.accepter_tv.setTypeface(helevita_bold);

            // The avatar URL is the service's image base plus the member's photo path.
            String userImageUrl = BaseWebService.getBaseImageUrl() + friend.getUserPhoto();

            // The loader runs only when the combined string is non-empty and not the literal
            // "null".
            if (!TextUtils.isEmpty(userImageUrl) && !userImageUrl.equals("null")) {
                imageLoader.displayImage(userImageUrl, viewHolder.prof_image, avatarOptions);
            }
            // The friend flag picks which of the two layouts is visible; both are always set
            // because recycled rows keep their previous visibility.
            if (friend.isFriend()) {
                viewHolder.valider_layout.setVisibility(View.VISIBLE);
                viewHolder.accepter_layout.setVisibility(View.GONE);
            } else {
                viewHolder.valider_layout.setVisibility(View.GONE);
                viewHolder.accepter_layout.setVisibility(View.VISIBLE);
            }

            // A new listener is attached on every bind so it captures this row's position; the
            // task gets the whole list plus that index.
            viewHolder.accepter_layout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (InternetConnection.isConnected(mActivity))
                        new InviteFriendDoInBackground(membersList, position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        showAlert(R.string.no_internet, false);
                }
            });
            return convertView;
        }

        /**
         * Caches one row's views in its tag; profile_layout is looked up but not used in getView.
         */
        class ViewHolder {
            TextView user_name_tv;

            ImageView prof_image;

            RelativeLayout profile_layout;

            TextView valider_tv, accepter_tv;

            LinearLayout valider_layout, accepter_layout;
        }

    }

}
