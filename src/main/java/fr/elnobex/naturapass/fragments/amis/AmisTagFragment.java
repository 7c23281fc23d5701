/*
 * Shows the signed-in user's friends as a searchable, alphabetically sorted list, and opens a
 * friend's wall from a row tap. A background task first parses a cached JSON copy of the list and
 * publishes it. When a connection was available at start, the task then fetches the list from the
 * server, rewrites the cache and publishes again. On a 401 it logs in again once with the saved
 * credentials and repeats the whole load; on a 503 it switches to a maintenance screen. showData
 * replaces friendsList in place and hands a copy to MemberAdapter, whose filter narrows the rows
 * by full name as the search text changes.
 */
package fr.elnobex.naturapass.fragments.amis;

import android.net.Uri;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.FriendsList;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.FriendMurFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmisTagFragment extends AmisBaseFragment {

    private final String TAG = getClass().getName();
    /**
     * Shared list that the row click handler indexes by position; showData clears and refills this
     * same instance, and it is also the list handed to the adapter's superclass.
     */
    private ArrayList<FriendsList> friendsList = new ArrayList<FriendsList>();
    private ExpandableHeightListView lstMurAmis;
    private TextView tvTitle;
    private MemberAdapter adapter;
    private LinearLayout llContent;
    private RelativeLayout rlNodata;
    private EditText etSearch;
    private DisplayImageOptions options;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.amis_fragment, container, false);
        setupMenuBar(rootView, AMIS_LIST);
        lstMurAmis = (ExpandableHeightListView) rootView.findViewById(R.id.lst_amis);
        tvTitle = (TextView) rootView.findViewById(R.id.amis_count);
        llContent = (LinearLayout) rootView.findViewById(R.id.ll_content);
        rlNodata = (RelativeLayout) rootView.findViewById(R.id.rl_no_data);
        etSearch = (EditText) rootView.findViewById(R.id.search_editext);

        // Both panels stay hidden until showData picks one from the loaded result.
        llContent.setVisibility(View.GONE);
        rlNodata.setVisibility(View.GONE);
        lstMurAmis.setExpanded(false);

        // The corner radius is half the avatar size, so square pictures display as circles; for
        // example an 80px dimension gives a 40px radius. The circle placeholder covers loading,
        // empty URLs and failures, and RGB_565 stores 2 bytes per pixel.
        options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.choix_image_width_height) / 2)).showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle)
                .showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        adapter = new MemberAdapter(mActivity, friendsList);
        lstMurAmis.setAdapter(adapter);
        lstMurAmis.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                FriendsList friend = friendsList.get(position);

                // The fragment is added over this one rather than replacing it, and the back stack
                // entry lets back return to the list.
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                Bundle args = new Bundle();
                args.putString("userId", friend.getId());
                args.putString("userName", friend.getFullname());
                args.putString("userPhoto", friend.getProfilepicture());
                // The wall opens with zero mutual and total friend counts, state "0", and
                // isNeedUpdate set.
                args.putInt("mutualFriend", 0);
                args.putInt("totalFriend", 0);
                args.putString("state", "0");
                args.putBoolean("isNeedUpdate", true);
                args.putString("userTag", friend.getUserTag());

                FriendMurFragment frag = FriendMurFragment.getInstance(args, null, null, NPConstants.FROM_AMIS);
                ft.addToBackStack(null);
                ft.add(R.id.content_frame, frag, "FriendMurFragment").commit();
            }
        });

        setupViews(rootView,true);
        tvTitle.setTypeface(helevita_bold);

        // The task runs in both branches; offline, onPreExecute turns off the server phase, so
        // only the cached list is shown.
        if (InternetConnection.isConnected(mActivity)) {
            new GetFriendsDoInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new GetFriendsDoInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            showToastNoNetwork();
        }

        // Timed event, ended in onDestroyView.
        FlurryAgent.logEvent(AmisTagFragment.class.getName(), true);

        etSearch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (adapter != null) {
                    // Filtering runs off the main thread, and publishResults then applies the
                    // result on the main thread, once per text change.
                    adapter.getFilter().filter(s.toString());
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        mActivity.getSupportActionBar().show();
        ((NaturapassApplication) mActivity.getApplicationContext()).setCurrentScreen(NPConstants.FROM_AMIS);
        setToolbarColorTitle(R.color.amis_actionbar, R.string.dashboard_amis);

        // A refresh requested through this preference is consumed exactly once: the flag is
        // cleared even when offline and no reload happens.
        boolean update = PreferenceUtils.getBoolean("update_amis_value", false, mActivity);
        if (update) {
            if (InternetConnection.isConnected(mActivity)) {
                new GetFriendsDoInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                showToastNoNetwork();
            }
            PreferenceUtils.saveBoolean("update_amis_value", false, mActivity);
        }

        showRequestCount();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the dialog so it does not stay on screen after the fragment leaves.
        showProgressDialog(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FlurryAgent.endTimedEvent(AmisTagFragment.class.getName());
    }

    @Override
    protected void callAmisAcceptFragment() {
        super.callAmisAcceptFragment();

        // onBackPress is called before the accept-invitation fragment is added on top with its own
        // back stack entry.
        onBackPress();
        AmisAcceptInvitationFragment fg = new AmisAcceptInvitationFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, "AmisAcceptInvitationFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void callAmisAddFragment() {
        super.callAmisAddFragment();
        onBackPress();
    }

    @Override
    protected void callSearchAmisFragment() {
        super.callSearchAmisFragment();

        onBackPress();
        AmisSearchFragment fg = new AmisSearchFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, "AmisSearchFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Loads the friend list from the local cache file, then from the server when connected.
     */
    private class GetFriendsDoInBackround extends AsyncTask<Void, Void, Void> {
        /**
         * response first holds the cached content, then the server reply; response1 holds the
         * reply to a re-login request.
         */
        private WebResponse response;
        private WebResponse response1;
        /**
         * parseData assigns a new list here on the worker thread, and showData reads it on the
         * main thread; volatile makes the new reference visible across threads.
         */
        private volatile ArrayList<FriendsList> tmp;
        private boolean isLoadFromServer = true;
        /**
         * Limits re-login to one attempt per task, so the recursive getWebserviceDetails call
         * cannot loop on repeated 401 replies.
         */
        private boolean isRelogin = false;
        private boolean isShowLoading = true;

        public GetFriendsDoInBackround(boolean isShowLoading) {
            this.isShowLoading = isShowLoading;
        }

        @Override
        protected void onPreExecute() {
            // Connectivity is checked on the main thread before doInBackground starts, which fixes
            // whether the server phase runs.
            if (!InternetConnection.isConnected(mActivity)) {
                isLoadFromServer = false;
            }

            tmp = new ArrayList<FriendsList>();
            response = new WebResponse();
            if (isShowLoading) {
                showProgressDialog(true);
            }

        }

        protected Void doInBackground(Void... args) {
            try {
                // Any failure is only logged, and onPostExecute still runs and shows whatever tmp
                // holds.
                getWebserviceDetails();

            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            // Skips view updates when the fragment is no longer attached, since its views and
            // activity may be gone.
            if (isAdded()) {
                showData();
                // After the cache phase the dialog closes only if friends are shown; otherwise it
                // stays until onPostExecute.
                if (friendsList.size() > 0) {
                    showProgressDialog(false);
                }
            }
        }

        protected void onPostExecute(final Void unused) {
            super.onPostExecute(unused);
            if (isAdded()) {
                showData();
                showProgressDialog(false);
            }
        }

        private void showData() {

            try {
                // An empty or null result shows the no-data panel and leaves friendsList
                // unchanged.
                if (tmp != null && tmp.size() > 0) {
                    llContent.setVisibility(View.VISIBLE);
                    rlNodata.setVisibility(View.GONE);

                    if (friendsList != null) {
                        // Cleared and refilled in place, so every holder of this list reference
                        // sees the new contents.
                        friendsList.clear();
                    } else {
                        friendsList = new ArrayList<FriendsList>();
                    }
                    friendsList.addAll(tmp);
                    adapter.refill(friendsList);
                    // With 12 friends, for example, the title is the dashboard_amis string
                    // followed by " (12)".
                    tvTitle.setText(mActivity.getString(R.string.dashboard_amis)
                            + " (" + friendsList.size() + ")");

                } else {
                    llContent.setVisibility(View.GONE);
                    rlNodata.setVisibility(View.VISIBLE);

                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

        public void getWebserviceDetails() {

            try {
                // Cached content is treated as a 200 reply, then parsed and published, so the list
                // can appear before the network call returns.
                response.content = loadJsonFile("user_friend_value");
                if (!TextUtils.isEmpty(response.content)) {
                    response.code = 200;
                    parseData();
                    publishProgress();
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
            try {
                if (isLoadFromServer) {
                    String url = "v2/" + getString(R.string.users_url) + "/" + PreferenceManager.getUserId(mActivity) + "/" + getString(R.string.friends_url);
                    // Replaces the cached response, so parseData below reads the server content.
                    response = BaseWebService.getInstance().get(url);
                    switch (response.code) {
                        case 200:
                            parseData();
                            // The cache is rewritten only when the server list parsed to at least
                            // one friend, so an empty reply keeps the previous cache.
                            if (isLoadFromServer && tmp.size() > 0) {
                                writeJsonfile("user_friend_value",response.content);
                            }
                            break;
                        case 401:
                            // Session expired: log in again with the saved credentials and retry
                            if (isRelogin) {
                                break;
                            }
                            isRelogin = true;
                            // Without saved login, the session is cleared and deConnect is posted
                            // to the main thread, because this code runs on the worker thread.
                            if (!PreferenceManager.isSaveLogin(mActivity)) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {

                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity)
                                        + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                                // A 503 on re-login closes the activity and starts the maintenance
                                // screen in a fresh task.
                                if (response1.code == 503) {
                                    mActivity.finish();
                                    Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);

                                } else if (response1.code == 200) {
                                    // After the profile data is saved, the whole load is repeated:
                                    // cache first, then server. isRelogin now stops any second
                                    // re-login.
                                    if (!TextUtils.isEmpty(response1.content)) {
                                        DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                        getWebserviceDetails();
                                    }
                                } else if (response1.code == 401 || response1.code == 403 || response1.code == 404) {
                                    PreferenceManager.setSessionID(null, mActivity);
                                    mActivity.runOnUiThread(new Runnable() {

                                        public void run() {
                                            mActivity.deConnect();
                                        }
                                    });
                                }
                            } else {
                                // Email and password re-login; only the email is URI-encoded here.
                                url = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                                if (response1.code == 503) {
                                    mActivity.finish();
                                    Intent intent = new Intent(mActivity, MaintenanceActivity.class);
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

                                        public void run() {
                                            mActivity.deConnect();

                                        }
                                    });
                                }
                            }
                            break;

                        case BaseWebService.NO_CONNECTION:
                            // For this code the response content carries the message shown to the
                            // user.
                            showToast(response.content);
                            break;
                        case 503:
                            mActivity.finish();
                            Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            break;

                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

        private void parseData() throws JSONException {
            JSONObject jObj = new JSONObject(response.content);
            JSONArray jArr = new JSONArray(jObj.getString("friends"));
            ArrayList<FriendsList> list = new ArrayList<FriendsList>();

            for (int i = 0; i < jArr.length(); i++) {
                JSONObject jObjFriends = jArr.getJSONObject(i);
                FriendsList friend = DataParseUtils.parseFriendsList(jObjFriends);
                if (friend != null) {
                    list.add(friend);
                }
            }

            if (list.size() > 0) {
                Comparator<FriendsList> nameComparator = new Comparator<FriendsList>() {
                    public int compare(FriendsList s1, FriendsList s2) {
                        String name1 = s1.getFirstName().toUpperCase(Locale.US) + s1.getLastName().toUpperCase(Locale.US);
                        String name2 = s2.getFirstName().toUpperCase(Locale.US) + s2.getLastName().toUpperCase(Locale.US);

                        // ascending order
                        return name1.compareTo(name2);
                    }
                };
                Collections.sort(list, nameComparator);
            }
            // tmp changes only after a full parse, so a JSONException leaves the previous list in
            // place.
            tmp = list;
        }

    }

    /**
     * values holds the rows that getView renders, and originalValues is the full list that the
     * filter searches. getCount is inherited, so the row count comes from the list given to super,
     * which publishResults rebuilds to match values.
     */
    public class MemberAdapter extends ArrayAdapter<FriendsList> {
        private Context context;
        private ArrayList<FriendsList> values;
        private volatile ArrayList<FriendsList> originalValues;

        public MemberAdapter(Context context, ArrayList<FriendsList> values) {
            // No row layout resource is given, because getView inflates amis_tag_row itself.
            super(context, -1, values);
            this.context = context;
            // Both fields are copies, so later edits to the passed list do not change them.
            this.values = new ArrayList<FriendsList>();
            this.values.addAll(values);
            originalValues = new ArrayList<FriendsList>();
            originalValues.addAll(values);
        }

        /**
         * Replaces both lists with copies of the new data and drops any active filter until the
         * search text changes again. The inherited row count is correct here because showData
         * refilled the superclass list in place before calling this.
         */
        public void refill(ArrayList<FriendsList> newValues) {
            values = new ArrayList<FriendsList>(newValues);
            originalValues = new ArrayList<FriendsList>(values);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A recycled row reuses its holder instead of calling findViewById again.
            if (convertView == null) {
                convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.amis_tag_row, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
                viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final FriendsList friend = values.get(position);
            if (friend != null) {

                // The picture URL is the base image URL followed directly by the friend's picture
                // path.
                imageLoader.displayImage(BaseWebService.getBaseImageUrl() + friend.getProfilepicture(), viewHolder.ivIcon, options);
                viewHolder.tvTitle.setText(friend.getFullname());

                // Listeners are set on every bind, because a recycled row may now show a different
                // friend.
                viewHolder.ivIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        enterFriendMur(friend);
                    }
                });

                viewHolder.tvTitle.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        enterFriendMur(friend);
                    }
                });
            }

            return convertView;
        }

        class ViewHolder {
            ImageView ivIcon;
            TextView tvTitle;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {

                    // The filtered list becomes the rendered one.
                    values = (ArrayList<FriendsList>) results.values;
                    notifyDataSetChanged();
                    // The superclass list is rebuilt from values so that the inherited getCount
                    // matches what getView indexes.
                    clear();

                    int l = values.size();
                    for (int i = 0; i < l; i++)
                        add(values.get(i));
                    notifyDataSetInvalidated();

                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Lower-cased with the default locale, as the full names are below, so
                    // matching ignores case.
                    constraint = constraint.toString().toLowerCase();
                    FilterResults result = new FilterResults();

                    // Empty search text restores the full list.
                    if (constraint != null && constraint.toString().length() > 0) {
                        ArrayList<FriendsList> filteredItems = new ArrayList<FriendsList>();

                        ArrayList<FriendsList> source = originalValues;
                        int l = source.size();

                        for (int i = 0; i < l; i++) {
                            FriendsList item = source.get(i);
                            // Substring match: for example "mar" matches "Anne Martin".
                            if (item.getFullname().toLowerCase().contains(constraint))
                                filteredItems.add(item);
                        }
                        result.count = filteredItems.size();
                        result.values = filteredItems;
                    } else {
                        synchronized (this) {
                            // Passes the originalValues reference itself, so publishResults makes
                            // values share that list instead of a copy.
                            result.values = originalValues;
                            result.count = originalValues.size();
                        }
                    }
                    return result;
                }

            };
        }
    }
}
