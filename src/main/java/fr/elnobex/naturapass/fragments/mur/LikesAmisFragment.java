/*
 * Shows the members who liked one publication and lets the user send them a friend request or open
 * their wall. onCreate reads the id, origin code and optional group or hunt objects from the
 * arguments. onCreateView builds the screen and starts GetAmisDoInBackround. That task fetches the
 * likes on a worker thread into its own list, then copies them into the values list that
 * MemberAdapter wraps, on the UI thread. Each row's add icon starts AddFriendDoInBackground, and
 * its avatar or name pushes a FriendMurFragment. Both tasks react to a 401 by logging in again
 * with saved credentials and retrying once, and to a 503 by opening the maintenance screen.
 */
package fr.elnobex.naturapass.fragments.mur;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.FriendsList;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.FriendMurFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LikesAmisFragment extends BaseFragment {

    /**
     * Argument key for the id passed to getInstance; onCreate reads it back, and
     * GetAmisDoInBackround puts the value into the "v2/publications/{id}/likes" request path.
     */
    public static final String ID = "member_id";
    private RelativeLayout btnBack;
    private String id;
    private MemberAdapter adapter;
    private DisplayImageOptions options;
    private ExpandableHeightListView lstMurAmis;
    /**
     * Holds the rows on screen. MemberAdapter wraps this same instance, so runPostExecute changes
     * it in place and then notifies the adapter; it is only changed on the UI thread.
     */
    private ArrayList<FriendsList> values;
    private TextView tvTitle;
    private RelativeLayout rl_content;
    /**
     * Origin code from the arguments, or -1 when none was given; any value other than FROM_GROUP
     * or FROM_CHASSE falls to the default wall colours and icons.
     */
    private int from;

    /**
     * Packs the arguments for onCreate; groupItem and loungeItem may be null, and they are only
     * passed on to FriendMurFragment when from matches their origin.
     */
    public static LikesAmisFragment getInstance(String id, MesGroupItem groupItem,
                                                MesLounges loungeItem, int from) {
        Bundle args = new Bundle();
        args.putString(ID, id);
        args.putInt("from", from);
        args.putParcelable("groupObject", groupItem);
        args.putParcelable("chasseObject", loungeItem);
        LikesAmisFragment fragment = new LikesAmisFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each read guards against missing arguments, leaving a null id, from = -1 and null group
        // and lounge objects.
        id = getArguments() != null ? getArguments().getString(ID) : null;
        from = getArguments() != null ? getArguments().getInt("from", -1) : -1;
        // groupObject and loungeObject are inherited from BaseFragment; the cast restores the
        // parcelable stored by getInstance.
        groupObject = getArguments() != null ? (MesGroupItem) getArguments().getParcelable("groupObject") : null;
        loungeObject = getArguments() != null ? (MesLounges) getArguments().getParcelable("chasseObject") : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.mur_amis, container, false);
        btnBack = (RelativeLayout) rootView.findViewById(R.id.btn_back);
        rl_content = (RelativeLayout) rootView.findViewById(R.id.rl_content);
        lstMurAmis = (ExpandableHeightListView) rootView.findViewById(R.id.lst_amis);
        tvTitle = (TextView) rootView.findViewById(R.id.pub_un_msg);
        lstMurAmis.setExpanded(false);
        // The content area stays hidden until a load returns 200 with at least one like, so an
        // empty or failed load never shows a blank list.
        rl_content.setVisibility(View.GONE);
        tvTitle.setText(mActivity.getString(R.string.like_friends));
        // Tints the back button by origin so it matches the section the user came from.
        switch (from) {
            case NPConstants.FROM_GROUP:
                btnBack.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.group_blue));
                break;
            case NPConstants.FROM_CHASSE:
                btnBack.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
                break;
            default:
                btnBack.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.mur_green));
                break;
        }

        // Back delegates to the inherited onBackPress rather than handling the back stack here.
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                onBackPress();
            }
        });

        //Image
        options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.choix_image_width_height) / 2)).showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        // A new list and adapter are made each time the view is created, so a rebuilt view starts
        // empty until the new load finishes.
        values = new ArrayList<>();
        adapter = new MemberAdapter(mActivity, values);
        lstMurAmis.setAdapter(adapter);
        setupViews(rootView, true);
        tvTitle.setTypeface(helevita_bold);

        // The likes are only requested when a network is present; otherwise a no-network alert is
        // shown and the content stays hidden.
        if (ConnectivityUtils.isConnected(mActivity))
            new GetAmisDoInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            CommonMethods.showAlertNoNetwork(mActivity, true);

        return rootView;
    }

    /**
     * Loads the publication's likes. onPreExecute prepares state on the UI thread,
     * getWebserviceDetails runs the request and any re-login on a worker thread, and
     * runPostExecute publishes the result on the UI thread.
     */
    private class GetAmisDoInBackround extends AsyncTask<Void, Void, Void> {

        /**
         * response carries the likes request; response1 carries only the re-login request made
         * after a 401.
         */
        private WebResponse response, response1;
        private JSONObject jsonObj;
        /**
         * Filled on the worker thread and copied into values only in onPostExecute, so the
         * adapter's list is never touched off the UI thread.
         */
        private ArrayList<FriendsList> tmpFriends;
        private boolean showLoading;
        private Intent intent;
        /**
         * Caps the re-login retry at one extra request, so a repeated 401 cannot recurse forever.
         */
        private boolean retried;

        public GetAmisDoInBackround(boolean showLoading) {
            this.showLoading = showLoading;
        }

        @Override
        protected void onPreExecute() {

            if (showLoading)
                showProgressDialog(true);

            tmpFriends = new ArrayList<>();
            //Creation des objets response
            response = new WebResponse();
            // Starting at 400 means that if the request throws before response is replaced,
            // runPostExecute sees a non-200 code and leaves the list as it was.
            response.code = HttpURLConnection.HTTP_BAD_REQUEST;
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

            // Skips all UI work once the fragment is detached, because runPostExecute touches
            // views and the adapter.
            if (isAdded()) {
                runPostExecute();

                showProgressDialog(false);
            }
        }

        /**
         * Sends the likes request and acts on its status; on a 200 each element of the "likes"
         * array is parsed into tmpFriends. A parsing exception is logged and ends the method, so
         * friends parsed before the failure stay in tmpFriends.
         */
        public void getWebserviceDetails() {
            try {
                String url = "v2/publications/" + id + "/likes";

                response = BaseWebService.getInstance().get(url);
                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        // An empty 200 body adds nothing, and runPostExecute then hides the
                        // content area.
                        if (!TextUtils.isEmpty(response.content)) {
                            JSONObject jObj = new JSONObject(response.content);
                            JSONArray jArr = jObj.getJSONArray("likes");

                            for (int i = 0; i < jArr.length(); i++) {
                                JSONObject objFriend = jArr.getJSONObject(i);
                                FriendsList friend = DataParseUtils.parseFriendsList(objFriend);
                                // Entries that parseFriendsList cannot turn into a FriendsList are
                                // dropped rather than shown as blank rows.
                                if (friend != null)
                                    tmpFriends.add(friend);
                            }
                        }
                        break;

                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        // With a saved login the code signs in again by Facebook id or by e-mail
                        // and password; without one it clears the session and disconnects.
                        if (PreferenceManager.isSaveLogin(mActivity)) {
                            String URL;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                URL = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(URL);
                            } else {
                                URL = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(URL);
                            }
                               /*
                                * Handle status code 503.
                                 */
                            if (response1.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                                // The login answered 503: this activity is closed and the
                                // maintenance screen starts in a new task that clears the old one.
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response1.code == HttpURLConnection.HTTP_OK) {
                                // A 200 login saves the returned profile data before retrying, so
                                // the retry runs with the renewed session.
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                    // The retry replaces response, so runPostExecute judges the
                                    // retried result. Example: 401, then login 200, then retry 200
                                    // shows the list; if the retry gets 401 again, a new login is
                                    // made but no third request follows.
                                    if (!retried) {
                                        retried = true;
                                        getWebserviceDetails();
                                    }
                                }
                            } else if (response1.code == HttpURLConnection.HTTP_UNAUTHORIZED || response1.code == HttpURLConnection.HTTP_FORBIDDEN || response1.code == HttpURLConnection.HTTP_NOT_FOUND) {
                                // Login rejected with 401, 403 or 404: the stored session is
                                // cleared and deConnect is posted to the UI thread, since this
                                // code runs on a worker thread.
                                PreferenceManager.setSessionID(null,mActivity);

                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();

                                    }

                                });
                            } else {
                                showToast(response1.content);
                            }
                        } else {
                            // Without saved credentials there is no way to renew the session, so
                            // the user is disconnected.
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }

                            });
                        }
                        break;

                    // The service is down: this activity is closed and MaintenanceActivity is
                    // started with flags that clear the current task.
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;

                    // BaseWebService reports a missing connection with its own code, and the
                    // message it returned is shown.
                    case BaseWebService.NO_CONNECTION:
                        showToast(response.content);
                        break;

                    // Other codes are ignored; response.code stays non-200, so the list on screen
                    // is left unchanged.
                    default:
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }

        /**
         * Runs on the UI thread. Only a 200 changes the screen; any other code keeps the previous
         * rows and visibility.
         */
        public void runPostExecute() {
            if (response.code == HttpURLConnection.HTTP_OK) {
                if (tmpFriends != null && tmpFriends.size() > 0) {
                    // Clearing before adding replaces the rows instead of appending duplicates if
                    // the load runs again.
                    values.clear();
                    values.addAll(tmpFriends);
                    adapter.notifyDataSetChanged();
                    rl_content.setVisibility(View.VISIBLE);
                } else {
                    rl_content.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Binds FriendsList entries to mur_amis_row views and wires each row's add, avatar and name
     * taps.
     */
    public class MemberAdapter extends ArrayAdapter<FriendsList> {
        private Context context;
        private ArrayList<FriendsList> values;

        public MemberAdapter(Context context, ArrayList<FriendsList> values) {
            // Passes -1 as the resource because getView always inflates its own row layout, so
            // ArrayAdapter never inflates one itself.
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Inflates and caches the child views in a ViewHolder only for new rows; recycled rows
            // reuse the tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.mur_amis_row, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
                viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.title);
                viewHolder.rlAmis = (RelativeLayout) convertView.findViewById(R.id.rl_amis);
                viewHolder.ivAdd = (ImageView) convertView.findViewById(R.id.add_icon);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final FriendsList obs = values.get(position);
            // The avatar URL is the service's image base URL plus the member's picture path; the
            // options round the image and use the avatar placeholder while loading, on failure and
            // for an empty path.
            imageLoader.displayImage(BaseWebService.getBaseImageUrl() + obs.getProfilepicture(), viewHolder.ivIcon, options);
            viewHolder.tvTitle.setText(obs.getFullname());
            // The rl_amis block is hidden on every row.
            viewHolder.rlAmis.setVisibility(View.GONE);
            if (obs.getId().equals(PreferenceManager.getUserId(context))) {
                viewHolder.rlAmis.setVisibility(View.GONE);
            }
            // The add icon uses the same origin colouring as the back button.
            switch (from) {
                case NPConstants.FROM_GROUP:
                    viewHolder.ivAdd.setImageResource(R.drawable.group_ic_add_friend);
                    break;
                case NPConstants.FROM_CHASSE:
                    viewHolder.ivAdd.setImageResource(R.drawable.chasse_ic_add_friend);
                    break;
                default:
                    viewHolder.ivAdd.setImageResource(R.drawable.mur_ic_amis_add_friend);
                    break;
            }
            // The listener is set again on each bind so it captures this row's obs; a recycled
            // view would otherwise send the request for an earlier member. When offline the tap
            // does nothing.
            viewHolder.ivAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ConnectivityUtils.isConnected(mActivity)) {
                        new AddFriendDoInBackground(obs).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            });
            // Opens the member's wall on top of this screen. The bundle carries id, name, photo
            // and tag, with zero friend counts and state "0".
            viewHolder.ivIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The member is looked up from position when the tap happens.
                    FriendsList friend = values.get(position);
                    FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                    Bundle bundle = new Bundle();
                    bundle.putString("userId", friend.getId());
                    bundle.putString("userName", friend.getFullname());
                    bundle.putString("userPhoto", friend.getProfilepicture());
                    bundle.putInt("mutualFriend", 0);
                    bundle.putInt("totalFriend", 0);
                    bundle.putString("state", "0");
                    bundle.putBoolean("isNeedUpdate", true);
                    bundle.putString("userTag", friend.getUserTag());
                    FriendMurFragment fd = FriendMurFragment.getInstance(bundle, null, null, NPConstants.FROM_MUR);
                    // Defaults to the wall origin and switches to group or hunt only when the
                    // matching object is present; for example, FROM_GROUP with a null groupObject
                    // still opens with FROM_MUR.
                    if (from == NPConstants.FROM_GROUP && groupObject != null) {
                        fd = FriendMurFragment.getInstance(bundle, groupObject, null, NPConstants.FROM_GROUP);
                    } else if (from == NPConstants.FROM_CHASSE && loungeObject != null) {
                        fd = FriendMurFragment.getInstance(bundle, null, loungeObject, NPConstants.FROM_CHASSE);
                    }

                    // add rather than replace keeps this fragment underneath, and the back-stack
                    // entry lets back return to the likes list.
                    ft.addToBackStack(null);
                    ft.add(R.id.content_frame, fd, "FriendMurFragment").commit();
                }
            });

            // Tapping the name does the same as tapping the avatar.
            viewHolder.tvTitle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    FriendsList friend = values.get(position);
                    FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                    Bundle bundle = new Bundle();
                    bundle.putString("userId", friend.getId());
                    bundle.putString("userName", friend.getFullname());
                    bundle.putString("userPhoto", friend.getProfilepicture());
                    bundle.putInt("mutualFriend", 0);
                    bundle.putInt("totalFriend", 0);
                    bundle.putString("state", "0");
                    bundle.putBoolean("isNeedUpdate", true);
                    bundle.putString("userTag", friend.getUserTag());
                    FriendMurFragment fd = FriendMurFragment.getInstance(bundle, null, null, NPConstants.FROM_MUR);
                    if (from == NPConstants.FROM_GROUP && groupObject != null) {
                        fd = FriendMurFragment.getInstance(bundle, groupObject, null, NPConstants.FROM_GROUP);
                    } else if (from == NPConstants.FROM_CHASSE && loungeObject != null) {
                        fd = FriendMurFragment.getInstance(bundle, null, loungeObject, NPConstants.FROM_CHASSE);
                    }
                    ft.addToBackStack(null);
                    ft.add(R.id.content_frame, fd, "FriendMurFragment").commit();
                }
            });


            return convertView;
        }

        /**
         * Caches a row's child views so recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView tvTitle;
            ImageView ivIcon;
            ImageView ivAdd;
            RelativeLayout rlAmis;
        }
    }

    /**
     * Sends a friend request for one member and confirms it with a dialog. The network work and
     * any re-login run in getWebserviceDetails on a worker thread, and showDetails runs on the UI
     * thread.
     */
    public class AddFriendDoInBackground extends AsyncTask<Void, Void, Void> {

        WebResponse response, response1;
        JSONObject jsonObj, jsonobj;
        FriendsList friend;
        /**
         * Limits the post-login retry of the friend request to one.
         */
        private boolean retried;

        public AddFriendDoInBackground(FriendsList fl) {
            friend = fl;
        }

        @Override
        protected void onPreExecute() {
            // A progress dialog is always shown here, and onPostExecute hides it if the fragment
            // is still attached.
            showProgressDialog(true);

			/*
             * Creating Web-service response object.
			 */
            response = new WebResponse();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skips the dialog and progress update once the fragment is detached, since both need
            // its activity and resources.
            if (isAdded()) {
                showDetails();
                showProgressDialog(false);
            }
        }

        /**
         * Builds the request path from string resources around the member's id and posts a JSON
         * body with a "type" field; the status then picks success, re-login, maintenance or an
         * error toast.
         */
        public void getWebserviceDetails() {
            try {
                String url = getString(R.string.users_url) + "/" + friend.getId() + "/" + getString(R.string.friendship_url) + "/" + getString(R.string.ask_url);
                JSONObject json = new JSONObject();
                json.put("type", "1");
                response = BaseWebService.getInstance().post(url, json.toString());
                switch (response.code) {
                    // Success needs no work here; showDetails shows the confirmation on the UI
                    // thread.
                    case HttpURLConnection.HTTP_OK:
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        // Same re-login handling as the likes task: with saved credentials, sign
                        // in by Facebook id or e-mail and password; otherwise clear the session.
                        if (PreferenceManager.isSaveLogin(mActivity)) {
                            String URL;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                URL = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(URL);
                            } else {
                                URL = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(URL);
                            }

                            // The login answered 503: the maintenance screen replaces the current
                            // task.
                            if (response1.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response1.code == HttpURLConnection.HTTP_OK) {
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                    // After a successful login the friend request is sent once
                                    // more, and its response becomes the one showDetails checks.
                                    if (!retried) {
                                        retried = true;
                                        getWebserviceDetails();
                                    }
                                }
                            } else if (response1.code == HttpURLConnection.HTTP_UNAUTHORIZED || response1.code == HttpURLConnection.HTTP_FORBIDDEN || response1.code == HttpURLConnection.HTTP_NOT_FOUND) {
                                // Login rejected: the stored session is cleared and deConnect is
                                // posted to the UI thread.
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
                        } else {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }

                            });
                        }
                        break;

                    // The service is down: this activity is closed and MaintenanceActivity starts
                    // in a cleared task.
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    // Any other status, including the no-connection code, shows the returned
                    // content as a toast.
                    default:
                        showToast(response.content);
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
        }

        /**
         * Shows the confirmation only when the last request returned 200. The friend's flag
         * changes only when OK is pressed, so cancelling the dialog leaves it unchanged.
         */
        public void showDetails() {
            if (response.code == HttpURLConnection.HTTP_OK) {
                if (response.code == HttpURLConnection.HTTP_OK) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(getResources().getString(R.string.app_name));
                    builder.setMessage(getResources().getString(R.string.add_friend_alert));
                    builder.setCancelable(true);
                    builder.setPositiveButton(getResources().getString(R.string.ok).toUpperCase(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // friend is the same object the adapter's list holds, so after the
                            // flag is set the list is asked to redraw.
                            friend.setIsfriendship(true);
                            adapter.notifyDataSetChanged();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }
}
