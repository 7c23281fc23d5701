/*
 * Loads pending friend requests from the web service into a list and lets the user accept or
 * refuse each one, keeping a saved request count in step. onCreateView builds the views and
 * adapter, then starts GetFriendsDoInBackround, whose parsed result refills friendRequestList, the
 * same list MemberAdapter renders. Each row's buttons start AddFriendDoInBackground, which sends a
 * PUT or DELETE and, on a 200 reply, removes that request from the shared list and saves the new
 * count. Both tasks share one recovery path: a 503 opens the maintenance screen, and a 401
 * triggers a re-login followed by at most one retry of the same request.
 */
package fr.elnobex.naturapass.fragments.amis;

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
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.FriendRequest;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AmisAcceptInvitationFragment extends AmisBaseFragment
{
    public static final String TAG = AmisAcceptInvitationFragment.class.getSimpleName();

    private LinearLayout llContent;
    private ExpandableHeightListView lstMurAmis;
    private RelativeLayout rlNodata;
    private TextView tvTitle;
    
    /**
     * Shared with MemberAdapter as its backing list, so it is cleared and refilled in place rather
     * than replaced; a new list object would not be the one the adapter renders.
     */
    private ArrayList<FriendRequest> friendRequestList = new ArrayList<>();
    private MemberAdapter adapter;
    /**
     * Built once in onCreateView and used by MemberAdapter for every avatar it loads.
     */
    private DisplayImageOptions options;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.amis_validate_fragment, container, false);

        setupMenuBar(rootView, AMIS_ACCEPT);

        lstMurAmis = (ExpandableHeightListView) rootView.findViewById(R.id.lst_amis);
        tvTitle = (TextView) rootView.findViewById(R.id.amis_count);
        llContent = (LinearLayout) rootView.findViewById(R.id.ll_content);
        rlNodata = (RelativeLayout) rootView.findViewById(R.id.rl_no_data);
        // Both panels start hidden so neither the list nor the empty state shows before the first
        // load decides which one is visible.
        rlNodata.setVisibility(View.GONE);
        llContent.setVisibility(View.GONE);
        lstMurAmis.setExpanded(false);

        // Avatars are drawn as circles: the corner radius is half the image dimension, e.g. a 60px
        // image gets a 30px radius. The placeholder avatar is used while loading, for an empty URL
        // and on failure.
        options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer((int) (mActivity.getResources().getDimension(R.dimen.choix_image_width_height) / 2)))
                .showImageOnLoading(R.drawable.avatar_circle)
                .showImageForEmptyUri(R.drawable.avatar_circle)
                .showImageOnFail(R.drawable.avatar_circle)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // The adapter wraps friendRequestList itself, so later changes to that list need only
        // notifyDataSetChanged.
        adapter = new MemberAdapter(mActivity, friendRequestList);
        lstMurAmis.setAdapter(adapter);

        setupViews(rootView, true);
        tvTitle.setTypeface(helevita_bold);
        
        // Without a connection no request is made and the empty state is shown straight away.
        if (InternetConnection.isConnected(mActivity))
        {
            new GetFriendsDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else
        {
            showToastNoNetwork();
            llContent.setVisibility(View.GONE);
            rlNodata.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the count display each time the fragment returns to the foreground, not only
        // after a load.
        showRequestCount();
    }
    
    @Override
    protected void callAmisFragment()
    {
        super.callAmisFragment();
        // Leaves this screen with onBackPress first, then adds AmisTagFragment into content_frame;
        // addToBackStack lets Back undo that add.
        onBackPress();

        AmisTagFragment fg = new AmisTagFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, AmisTagFragment.class.getSimpleName());
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void callAmisAddFragment()
    {
        super.callAmisFragment();
        // This action only leaves the current screen through onBackPress; no new fragment is
        // added.
        onBackPress();
    }

    @Override
    protected void callSearchAmisFragment()
    {
        super.callSearchAmisFragment();
        // Same pattern as callAmisFragment, but the fragment added on top is AmisSearchFragment.
        onBackPress();
        AmisSearchFragment fg = new AmisSearchFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, AmisSearchFragment.class.getSimpleName());
        ft.addToBackStack(null);
        ft.commit();
    }

	/**
	 * Fetches pending requests off the UI thread; parsed entries collect in tmp, which is handed
	 * to onPostExecute, the only step that touches the views.
	 */
	private class GetFriendsDoInBackround extends AsyncTask<Void, Void, ArrayList<FriendRequest>> 
    {
        private WebResponse response, response1;
        private JSONObject jsonObj;
        private Intent intent;
        /**
         * Collects parsed requests across the first call and any retry; it starts empty in
         * onPreExecute.
         */
        private ArrayList<FriendRequest> tmp;
        /**
         * Set once a re-login has led to a retry, so a second 401 after re-login ends there
         * instead of recursing again.
         */
        private boolean retried;

        @Override
        protected void onPreExecute() 
        {
            tmp = new ArrayList<FriendRequest>();
            response = new WebResponse();
            // Preset to 400 so the field holds a non-success code if the request throws before a
            // reply is assigned.
            response.code = 400;
            showProgressDialog(true);
        }

        @Override
        protected ArrayList<FriendRequest> doInBackground(Void... params)
        {
            try 
            {
                getWebserviceDetails();
            } catch (Exception e)
            {
                Logger.e(this.getClass().getName(), "", e);
            }
            // tmp is returned even after an exception, holding whatever was parsed before it; an
            // empty list sends onPostExecute to the empty state.
            return tmp;
        }

        @Override
        protected void onPostExecute(ArrayList<FriendRequest> result)
        {
            // Skips all UI work if the fragment was detached while the request was running.
            if (isAdded()) 
            {
                showProgressDialog(false);

                if (result != null && result.size() > 0)
                {
                    llContent.setVisibility(View.VISIBLE);
                    rlNodata.setVisibility(View.GONE);

                    // Clearing in place keeps the adapter pointed at the same list; only a null
                    // list is replaced.
                    if (friendRequestList == null)
                    {
                        friendRequestList = new ArrayList<>();
                    } else
                    {
                        friendRequestList.clear();
                    }

                    friendRequestList.addAll(result);

                    adapter.notifyDataSetChanged();

                    // Stores the number of pending requests, e.g. 3 after three parsed entries,
                    // before showRequestCount runs.
                    PreferenceUtils.saveInt("friend_request_count", friendRequestList.size(), mActivity);

                } else
                {
                    // An empty or failed load records zero requests and shows the empty state.
                    PreferenceUtils.saveInt("friend_request_count", 0, mActivity);
                    llContent.setVisibility(View.GONE);
                    rlNodata.setVisibility(View.VISIBLE);
                }

                showRequestCount();
            }
        }
        
        public void getWebserviceDetails()
        {
            try 
            {
				String url = getString(R.string.users_url) + "/" + getString(R.string.waiting_url);

                response = BaseWebService.getInstance().get(url);

                switch (response.code)
                {
                    case 200:
                        // Entries that DataParseUtils cannot turn into a FriendRequest come back
                        // null and are skipped, so the list can be shorter than the JSON array.
                        JSONArray jArr = new JSONObject(response.content).getJSONArray("users");
                        for (int i = 0; i < jArr.length(); i++)
                        {
                            JSONObject currentObj = jArr.getJSONObject(i);
                            FriendRequest friendRequest = DataParseUtils.parseFriendRequest(currentObj);
                            if (friendRequest != null)
                            {
                                tmp.add(friendRequest);
                            }
                        }

                        break;

                    case 503:
                        // Maintenance mode: finishes the current activity and starts
                        // MaintenanceActivity with NEW_TASK and CLEAR_TASK, so the existing task
                        // is cleared and Back cannot return into it.
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    case 401:
                        // Session expired: log in again, then retry the request
                        boolean login = PreferenceManager.isSaveLogin(mActivity);
                        // Without saved credentials there is nothing to re-login with, so the
                        // session id is cleared and deConnect is posted to the UI thread, since
                        // this code runs on the background thread.
                        if (!login)
                        {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                            break;
                        }
                        // Re-login goes to the Facebook endpoint or to the email/password
                        // endpoint, both sent with getWithoutSession because the current session
                        // was rejected; here email and password are URL-encoded as UTF-8.
                        if (PreferenceManager.isFBLogin(mActivity))
                        {
                            url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                    + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                    + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&" + "name="
                                    + PreferenceManager.getDeviceName(mActivity);

                            response1 = BaseWebService.getInstance().getWithoutSession(url);
                        } else
                        {
                            url = getString(R.string.login_url) + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8") + "&password="
                                    + URLEncoder.encode(PreferenceManager.getLoginPassword(mActivity), "UTF-8") + "&device=" + getString(R.string.android) + "&identifier="
                                    + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);

                            response1 = BaseWebService.getInstance().getWithoutSession(url);
                        }

                        // A 503 during re-login leads to the same maintenance screen as a 503 on
                        // the main request.
                        if (response1.code == 503)
                        {
                            mActivity.finish();
                            intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else if (response1.code == 200)
                        {
                            // A successful re-login with a body saves the returned profile data,
                            // then repeats this whole method once; the recursive call reassigns
                            // response and appends to tmp, so a successful retry fills the list.
                            if (!TextUtils.isEmpty(response1.content))
                            {
                                DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                if (!retried) {
                                    retried = true;
                                    getWebserviceDetails();
                                }
                            }
                        } else if (response1.code == 401 || response1.code == 403 || response1.code == 404)
                        {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else
                        {
                            // Any other re-login code is reported with its response content as the
                            // toast text.
                            showToast(response1.content);
                        }
                        break;
                    case BaseWebService.NO_CONNECTION:
                        // No network during the request: the response content is shown as the
                        // message and tmp stays empty.
                        showToast(response.content);
                        break;

                    // Other codes are ignored; tmp stays empty and onPostExecute shows the empty
                    // state.
                    default:
                        break;
                }
            } catch (Exception e) 
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Sends one accept or refuse action for a single request; isConfirm picks the action, and
     * friendRequest is the object taken from the row's list position, which showDetails later
     * looks up in the shared list.
     */
    public class AddFriendDoInBackground extends AsyncTask<Void, Void, Void> 
    {
        private WebResponse response, response1;
        private JSONObject jsonObj;
        private Intent intent;
        private FriendRequest friendRequest;
        private boolean isConfirm;
        /**
         * Limits the re-login path to one retry of the action, as in the list task.
         */
        private boolean retried;
        
        public AddFriendDoInBackground(FriendRequest friendRequest, boolean isConfirm)
        {
            this.friendRequest = friendRequest;
            this.isConfirm = isConfirm;
        }
        
        @Override
        protected void onPreExecute() 
        {
            response = new WebResponse();
            // Preset to 400 so that if the call throws before response is reassigned, showDetails
            // sees a failure and leaves the list untouched.
            response.code = 400;
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try
            {
                getWebserviceDetails();
            } catch (Exception e) 
            {
                Logger.e(this.getClass().getName(), "", e);
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void unused) {
            if (isAdded())
            {
                // showDetails runs before the dialog is hidden, and only while the fragment is
                // still attached.
                showDetails();
                showProgressDialog(false);
            }
        }
        
        public void getWebserviceDetails()
        {
            try
            {
                String url = "";
                // Accepting is a PUT with no body to users/{id}/ followed by the
                // putUserFriendshipConfirmAction_url path; refusing is a DELETE on the v2
                // friendship resource of that user.
                if (isConfirm)
                {
                    url = getString(R.string.users_url) + "/" + friendRequest.getUserId() + "/" + getString(R.string.putUserFriendshipConfirmAction_url);

                    response = BaseWebService.getInstance().put(url, null);
                } else
                {
                    url = "v2/" + getString(R.string.users_url) + "/" + friendRequest.getUserId() + "/" + "friendship";
                    response = BaseWebService.getInstance().delete(url);
                }

                switch (response.code)
                {
                    case 200:
                        // Success needs no work here; showDetails updates the list from
                        // onPostExecute on the UI thread.
                        break;

                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    case 401:
                        // Session expired: log in again, then retry the request
                        boolean login = PreferenceManager.isSaveLogin(mActivity);
                        if (!login)
                        {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                            break;
                        }
                        // Same re-login choice as in the list task: the Facebook endpoint when
                        // that login type is saved, otherwise the email/password endpoint.
                        if (PreferenceManager.isFBLogin(mActivity))
                        {
                            url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                    + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                    + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&" + "name="
                                    + PreferenceManager.getDeviceName(mActivity);

                            response1 = BaseWebService.getInstance().getWithoutSession(url);
                        } else
                        {
                            url = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password="
                                    + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                    + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);

                            response1 = BaseWebService.getInstance().getWithoutSession(url);
                        }

                        if (response1.code == 503)
                        {
                            mActivity.finish();
                            intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else if (response1.code == 200)
                        {
                            if (!TextUtils.isEmpty(response1.content))
                            {
                                DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                // After re-login the action is sent once more; the retried call
                                // overwrites response, so showDetails judges the retry's reply,
                                // e.g. 401, then re-login 200, then retry 200 removes the row.
                                if (!retried) {
                                    retried = true;
                                    getWebserviceDetails();
                                }
                            }
                        } else if (response1.code == 401 || response1.code == 403 || response1.code == 404)
                        {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else
                        {
                            showToast(response1.content);
                        }
                        
                        break;
                    default:
                        // Unlike the list task, any other code, including NO_CONNECTION, is
                        // reported with a toast of the response content.
                        showToast(response.content);
                        break;
                }
            }catch (Exception e) 
            {
                e.printStackTrace();
            }
        }
        
        /**
         * Called from onPostExecute on the UI thread; only a 200 reply changes the list, the saved
         * count or the views.
         */
        public void showDetails()
        {
            if (response.code == 200)
            {
                // indexOf matches by equals against the list element passed in from the row; an
                // index of -1 leaves the list as it is while the count is still saved.
                int index = friendRequestList.indexOf(friendRequest);
                if (index >= 0) friendRequestList.remove(index);
                adapter.notifyDataSetChanged();
                
                // Saves the reduced count, e.g. 3 pending requests become 2, and sets
                // update_amis_value to true after every successful accept or refuse.
                PreferenceUtils.saveInt("friend_request_count", friendRequestList.size(), mActivity);
                PreferenceUtils.saveBoolean("update_amis_value", true, mActivity);
                showRequestCount();

                // Removing the last request switches the screen to the empty state.
                if (friendRequestList.size() == 0)
                {
                    llContent.setVisibility(View.GONE);
                    rlNodata.setVisibility(View.VISIBLE);
                }
            } 
        }
    }

    /**
     * Renders each request with avatar, name and accept/refuse buttons; values is the same
     * ArrayList as friendRequestList, so in-place changes plus notifyDataSetChanged refresh the
     * rows.
     */
    public class MemberAdapter extends ArrayAdapter<FriendRequest>
    {
        private Context context;
        private ArrayList<FriendRequest> values;

        public MemberAdapter(Context context, ArrayList<FriendRequest> values)
        {
            // -1 is passed as the resource id because getView inflates amis_accept_row itself and
            // never falls back to the ArrayAdapter default view.
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder viewHolder;
            // Rows are recycled: a row is inflated and its child views cached in a ViewHolder tag
            // only when convertView is null.
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.amis_accept_row, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
                viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.title);
                viewHolder.rlValider = (RelativeLayout) convertView.findViewById(R.id.rl_valider);
                viewHolder.rlRefuser = (RelativeLayout) convertView.findViewById(R.id.rl_refuser);

                convertView.setTag(viewHolder);
            } else
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final FriendRequest friend = values.get(position);

            // The image URL is the base image URL followed by the user's picture path, drawn with
            // the circular avatar options.
            imageLoader.displayImage(BaseWebService.getBaseImageUrl() + friend.getUserProfilePicture(), viewHolder.ivIcon, options);

            viewHolder.tvTitle.setText(friend.getUserFullName());

            // Listeners are set again on every bind so that a recycled row acts on the request now
            // at this position, not the one it showed before.
            viewHolder.rlValider.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Accepting runs only with a connection; otherwise a no-network alert is shown
                    // and nothing is sent.
                    if (InternetConnection.isConnected(mActivity))
                    {
                        new AddFriendDoInBackground(friend, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else
                    {
                        CommonMethods.showAlertNoNetwork(mActivity, false);
                    }
                }
            });
            viewHolder.rlRefuser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Refusing follows the same connection check and starts the task with
                    // isConfirm false, which sends the DELETE.
                    if (InternetConnection.isConnected(mActivity))
                    {
                        new AddFriendDoInBackground(friend, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else
                    {
                        CommonMethods.showAlertNoNetwork(mActivity, false);
                    }
                }
            });

            // Tapping the avatar or the name calls enterFriendMur with this row's request.
            viewHolder.ivIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    enterFriendMur(friend);
                }
            });
            viewHolder.tvTitle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    enterFriendMur(friend);
                }
            });

            return convertView;
        }

        /**
         * Caches a row's child views so findViewById runs only when the row is first inflated.
         */
        class ViewHolder
        {
            ImageView ivIcon;
            TextView tvTitle;
            RelativeLayout rlValider, rlRefuser;

        }

    }

    
}
