/*
 * Shows the user's blacklist of locked users and lets the user remove entries from it.
 * onCreateView builds the list and starts GetBlackList. That task first parses the JSON cached in
 * preferences and publishes it, then fetches "v2/user/lock", stores the raw response as the new
 * cache and returns the parsed list for onPostExecute to display. Each row's delete button opens a
 * confirmation and then runs DeleteBlacklistDoInBackground, which sends a DELETE and, on 200,
 * removes the user from the shown list and from the cached JSON. Both tasks update the
 * fragment-owned `settings` list and pass it to the adapter's refill. A 503 from either endpoint
 * finishes the activity and opens MaintenanceActivity.
 */
package fr.elnobex.naturapass.fragments.mur;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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
import fr.elnobex.naturapass.bean.UserLocked;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingBlacklistFragment extends BaseFragment {
    public static final String TAG = "SettingBlacklistFragment";
    /**
     * Preference key holding the raw JSON body of the last successful blacklist fetch; it is read
     * at start to show entries before the server answers, and rewritten after each successful
     * deletion.
     */
    public static final String CACHE_BLACKLIST = "cache_blacklist";
    private ExpandableHeightListView lstSetting;
    private SettingAdressAdapter settingAdapter;
    private RelativeLayout rlContent;
    private RelativeLayout rlNodata;
    private TextView tvTitle;
    /**
     * Fragment-owned list of blacklisted users; GetBlackList clears and refills it,
     * DeleteBlacklistDoInBackground removes from it, and both then pass it to the adapter's refill
     * on the UI thread.
     */
    private ArrayList<UserLocked> settings;
    /**
     * Built in onCreateView and read by the adapter for every row, so rows can only be bound after
     * onCreateView has set it.
     */
    private DisplayImageOptions options;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.mur_setting_blacklist_fragment, container, false);
        setupMenuBar(rootView, 3);
        tvTitle = (TextView) rootView.findViewById(R.id.pub_un_msg);
        lstSetting = (ExpandableHeightListView) rootView.findViewById(R.id.lst_address_favoris);
        rlContent = (RelativeLayout) rootView.findViewById(R.id.rl_content);
        rlNodata = (RelativeLayout) rootView.findViewById(R.id.rl_no_data);

        lstSetting.setExpanded(false);
        // Both panels start hidden; GetBlackList decides which one to show, so during loading
        // neither the list nor the empty message is visible.
        rlContent.setVisibility(View.GONE);
        rlNodata.setVisibility(View.GONE);

        setupViews(rootView, true);
        // The corner radius is half the image dimension, so a square picture is drawn as a circle;
        // one placeholder covers loading, empty URI and failure, and images are cached in memory
        // and on disk.
        options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.choix_image_width_height) / 2)).showImageOnLoading(R.drawable.empty_circle_placeholder)
                .showImageForEmptyUri(R.drawable.empty_circle_placeholder)
                .showImageOnFail(R.drawable.empty_circle_placeholder).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        settings = new ArrayList<>();
        // The adapter starts on this same list instance, but refill stores a copy, so after the
        // first refill the adapter no longer shares `settings`.
        settingAdapter = new SettingAdressAdapter(mActivity, settings);
        lstSetting.setAdapter(settingAdapter);
        tvTitle.setTypeface(helevita_bold);
        // Runs on the thread pool executor rather than the default serial one, so it does not wait
        // behind other queued AsyncTasks.
        new GetBlackList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return rootView;
    }

    @Override
    public void callMurFragment() {
        super.callMurFragment();
        FragmentManager manager = mActivity.getSupportFragmentManager();
        int fragmentCount = manager.getBackStackEntryCount();
        // The target level is the back stack count minus two; with 5 entries this calls
        // returnToLevel(3).
        returnToLevel(fragmentCount - 2);
    }

    @Override
    public void callFilterFragment() {
        super.callFilterFragment();
        FragmentManager manager = mActivity.getSupportFragmentManager();
        int fragmentCount = manager.getBackStackEntryCount();
        // Same level computation as callMurFragment, then FilterFragment is added on top and
        // pushed on the back stack so Back returns from it.
        returnToLevel(fragmentCount - 2);
        FilterFragment fg = new FilterFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, "FilterFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    public class SettingAdressAdapter extends ArrayAdapter<UserLocked> {
        private ArrayList<UserLocked> values;
        private Context context;

        public SettingAdressAdapter(Context context,
                                    ArrayList<UserLocked> values) {
            // Passes -1 as the layout resource because getView inflates blacklist_row itself.
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public int getCount() {
            // Reads `values`, which refill replaces, so the count follows the latest refill rather
            // than the list first handed to super.
            return values.size();
        }

        public void refill(ArrayList<UserLocked> newData) {
            // Copies newData, so a later settings.clear() by the caller does not change the rows
            // until the next refill.
            values = new ArrayList<UserLocked>(newData);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row is inflated and its views are cached in a ViewHolder tag; recycled rows
            // reuse the tag instead of calling findViewById again.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.blacklist_row, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.ivImageProfile = (ImageView) convertView.findViewById(R.id.image_profile);
                viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.title);
                viewHolder.rlDelete = (RelativeLayout) convertView.findViewById(R.id.rl_delete);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Final because the click listeners capture it; the listener is set on each bind, so a
            // recycled row deletes the user it currently shows.
            final UserLocked userLocked = values.get(position);
            if (userLocked != null) {
                imageLoader.displayImage(userLocked.image, viewHolder.ivImageProfile, options);
                viewHolder.tvTitle.setText(userLocked.fullname);
                viewHolder.rlDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The delete request starts from the dialog's listener and only when a
                        // connection is present; otherwise a no-network toast is shown.
                        CommonMethods.showConfirmMessage(mActivity, R.string.setting_blacklist_title, R.string.setting_blacklist_delete_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (InternetConnection.isConnected(mActivity)) {
                                    new DeleteBlacklistDoInBackground(userLocked).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    showToastNoNetwork();
                                }
                            }
                        });
                    }
                });
            }
            return convertView;
        }

        @Override
        public UserLocked getItem(int position) {
            // Out-of-range positions give null instead of throwing; with 3 rows, positions -1 and
            // 3 both return null.
            return position >= 0 && position < values.size() ? values.get(position) : null;
        }

        class ViewHolder {
            ImageView ivImageProfile;
            TextView tvTitle;
            RelativeLayout rlDelete;
        }
    }

    private class GetBlackList extends AsyncTask<Void, Void, ArrayList<UserLocked>> {
        WebResponse response;
        private ArrayList<UserLocked> tmp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
            tmp = new ArrayList<>();
        }

        /**
         * Never returns null: empty input, a missing "locked" key or malformed JSON all give an
         * empty list, and items for which parseUserLock returns null are skipped; if an exception
         * occurs partway through the array, the items parsed before it are still returned.
         */
        public ArrayList<UserLocked> parseData(String json) {
            ArrayList<UserLocked> results = new ArrayList<>();
            try {
                if (!TextUtils.isEmpty(json)) {
                    JSONObject jsLocked = new JSONObject(json);
                    if (jsLocked.has("locked")) {
                        JSONArray arr = jsLocked.getJSONArray("locked");
                        UserLocked userLocked;
                        for (int i = 0; i < arr.length(); i++) {
                            userLocked = DataParseUtils.parseUserLock(arr.getJSONObject(i));
                            if (userLocked != null) {
                                results.add(userLocked);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return results;
        }

        @Override
        protected ArrayList<UserLocked> doInBackground(Void... params) {
            try {
                // The empty default makes a missing cache parse to an empty list, so nothing is
                // published.
                String json = PreferenceUtils.getString(CACHE_BLACKLIST, "", mActivity);
                tmp = parseData(json);
                if (tmp != null && tmp.size() > 0) {
                    // Show the cached list on the UI thread while the server is queried
                    publishProgress();
                }
                // When offline this block is skipped and the cached list in tmp is returned.
                if (ConnectivityUtils.isConnected(mActivity)) {
                    ArrayList<UserLocked> results = new ArrayList<>();
                    String queryUrl = "v2/user/lock";
                    response = BaseWebService.getInstance().get(queryUrl);
                    switch (response.code) {
                        case 200:
                            results = parseData(response.content);
                            // parseData never returns null, so every 200 response overwrites the
                            // cache, even one with an empty "locked" array.
                            if (results != null) {
                                PreferenceUtils.saveString(CACHE_BLACKLIST, response.content, mActivity);
                            }
                            return results;
                        // On 503 the activity is finished and MaintenanceActivity starts in a new,
                        // cleared task; an empty list is returned.
                        case 503:
                            mActivity.finish();
                            Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            return results;
                        // Any other code shows the server's message, or a generic error when the
                        // body is empty, and returns an empty list, so onPostExecute shows the
                        // no-data panel even if cached entries were displayed.
                        default:
                            if (!TextUtils.isEmpty(response.content)) {
                                showToast(response.content);
                            } else {
                                showToast(mActivity.getString(R.string.common_request_error));
                            }
                            return results;
                    }

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Reached when offline or after an exception, giving the cached list as the result.
            return tmp;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            // The cache replaces the visible list only when it has entries; an empty cache leaves
            // both panels hidden until onPostExecute runs.
            if (tmp != null && tmp.size() > 0) {
                settings.clear();
                settings.addAll(tmp);
                settingAdapter.refill(settings);
                rlContent.setVisibility(View.VISIBLE);
                rlNodata.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPostExecute(final ArrayList<UserLocked> result) {
            super.onPostExecute(result);
            // If the fragment is no longer attached, the views and the progress dialog are left
            // untouched.
            if (isAdded()) {
                // A null or empty result shows the no-data panel; otherwise the list replaces the
                // current rows.
                if (result != null && result.size() > 0) {
                    settings.clear();
                    settings.addAll(result);
                    settingAdapter.refill(settings);
                    rlContent.setVisibility(View.VISIBLE);
                    rlNodata.setVisibility(View.GONE);
                } else {
                    rlContent.setVisibility(View.GONE);
                    rlNodata.setVisibility(View.VISIBLE);
                }
                showProgressDialog(false);
            }
        }
    }

    private class DeleteBlacklistDoInBackground extends AsyncTask<Void, Void, Void> {
        WebResponse response;
        UserLocked userLocked;

        public DeleteBlacklistDoInBackground(UserLocked userLocked) {
            this.userLocked = userLocked;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Gives response a non-null value, so onPostExecute can read response.code even when
            // the request throws before assigning it.
            response = new WebResponse();
            showProgressDialog(true);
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
            if (isAdded()) {
                // Only a 200 changes local state; on other codes the row and the cache stay as
                // they were.
                if (response.code == 200) {
                    // The row's object is the same instance held in `settings`, because refill
                    // copies the list but not its elements.
                    settings.remove(userLocked);
                    settingAdapter.refill(settings);
                    // Emptying the list this way switches to the no-data panel; otherwise the
                    // content panel stays visible.
                    if (settings.size() == 0) {
                        rlNodata.setVisibility(View.VISIBLE);
                        rlContent.setVisibility(View.GONE);
                    }
                    // Records in preferences that the blacklist has changed.
                    PreferenceUtils.saveBoolean("blacklist_update", true, mActivity);
                    try {
                        // Rewrites the cache without the deleted id, so the next cached display
                        // does not bring the user back; for cached ids 4, 7 and 9, deleting 7
                        // leaves 4 and 9. Only the "locked" array is written back, so any other
                        // top-level keys in the cached JSON are dropped.
                        String json = PreferenceUtils.getString(CACHE_BLACKLIST, "", mActivity);
                        if (!TextUtils.isEmpty(json)) {
                            JSONObject jsLocked = new JSONObject(json);
                            JSONObject jsLockedNew = new JSONObject();
                            if (jsLocked.has("locked")) {
                                JSONArray arr = jsLocked.getJSONArray("locked");
                                JSONArray arrNew = new JSONArray();
                                JSONObject js;
                                for (int i = 0; i < arr.length(); i++) {
                                    js = arr.getJSONObject(i);
                                    int id = js.getInt("id");
                                    if (id != userLocked.id) {
                                        arrNew.put(js);
                                    }
                                }
                                jsLockedNew.put("locked", arrNew);
                                PreferenceUtils.saveString(CACHE_BLACKLIST, jsLockedNew.toString(), mActivity);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                showProgressDialog(false);
            }
        }

        /**
         * Sends a DELETE to a URL built from the user's id; id 42 gives "v2/users/42/lock". A 503
         * triggers the same maintenance redirect as GetBlackList, and other non-200 codes show a
         * toast; onPostExecute then reads the stored response.
         */
        public void getWebserviceDetails() {
            try {
                String queryUrl = "v2/users/" + userLocked.id + "/lock";
                response = BaseWebService.getInstance().delete(queryUrl);
                switch (response.code) {
                    case 200:
                        break;
                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        if (!TextUtils.isEmpty(response.content)) {
                            showToast(response.content);
                        } else {
                            showToast(mActivity.getString(R.string.common_request_error));
                        }
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
        }
    }
}
