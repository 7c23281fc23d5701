/*
 * Shows the user's pending hunt invitations, loaded from the server in pages of 20, and lets the
 * user accept or refuse each one. onCreateView builds a pull-to-refresh list and starts a first
 * load; GetPenddingChasseDoInBackground fetches and parses one page off the UI thread, then merges
 * it into loungesList in onPostExecute, and LoungesAdapter draws the rows from that list. Each
 * row's buttons start AccpetPenddingChasseDoInBackground, which sends a PUT (accept) or DELETE
 * (refuse), updates HuntDB, then drops the row and, on accept, opens MesParticipateFragment. A 401
 * on the list request triggers a silent re-login with the stored credentials and at most one
 * retry.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.net.Uri;
import android.content.Context;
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.ViewMapFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChasseAcceptInviteFragment extends BaseFragment {
    private PullToRefreshListView mPullToRefreshListView;
    private ListView mListView;
    private LinearLayout llContent;
    private RelativeLayout rlNodata;
    /**
     * Backing data for the adapter, holding every row fetched so far across pages; its size is
     * also the offset for the next pull-up page.
     */
    private ArrayList<MesLounges> loungesList;
    private LoungesAdapter adapter;
    private DisplayImageOptions options;
    /**
     * Set by the refresh listener just before each refresh task starts, then read by that task
     * from the field (not passed in) to choose offset 0 and whether to replace the list.
     */
    private boolean isPullFromTop = false;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.accept_invite_chasse_fragment, container, false);
        TextView mes_salon_tv = (TextView) rootView.findViewById(R.id.amis_count);
        mPullToRefreshListView = (PullToRefreshListView) rootView.findViewById(R.id.listView);
        mListView = mPullToRefreshListView.getRefreshableView();

        llContent = (LinearLayout) rootView.findViewById(R.id.ll_content);
        rlNodata = (RelativeLayout) rootView.findViewById(R.id.rl_no_data);
        llContent.setVisibility(View.GONE);
        rlNodata.setVisibility(View.GONE);

        // BOTH enables pull-down, which reloads from offset 0, and pull-up, which appends the next
        // page.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        // The same placeholder covers loading, empty URL and failure; RGB_565 uses 2 bytes per
        // pixel instead of ARGB_8888's 4, and images are cached in memory and on disk.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty_circle_placeholder).showImageForEmptyUri(R.drawable.empty_circle_placeholder).showImageOnFail(R.drawable.empty_circle_placeholder).cacheInMemory(true).displayer(new RoundedBitmapDisplayer(90)).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        // Must exist before the adapter is set, because getCount reads it as soon as the list asks
        // for rows.
        loungesList = new ArrayList<MesLounges>();
        adapter = new LoungesAdapter(mActivity);
        mListView.setAdapter(adapter);

        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                isPullFromTop = true;
                refreshData(refreshView);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                isPullFromTop = false;
                refreshData(refreshView);
            }

            public void refreshData(PullToRefreshBase<ListView> refreshView) {
                // Stamps the pull header with the time of this refresh attempt, even when the
                // attempt fails for lack of network.
                String label = DateUtils.sdf_output_short_time.format(new Date());
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                if (InternetConnection.isConnected(mActivity)) {
                    // false suppresses the progress dialog, since the pull indicator already shows
                    // progress; the task's onPostExecute ends that indicator.
                    new GetPenddingChasseDoInBackground(false).execute();
                } else {
                    showToastNoNetwork();
                    // No task runs in this branch, so the indicator has to be closed here or it
                    // would keep spinning.
                    mPullToRefreshListView.onRefreshComplete();
                }
            }

        });
        // The first load shows a progress dialog; when offline it shows the no-data panel at once
        // instead of an empty list.
        if (ConnectivityUtils.isConnected(mActivity)) {
            new GetPenddingChasseDoInBackground(true).execute();
        } else {
            showToastNoNetwork();
            llContent.setVisibility(View.GONE);
            rlNodata.setVisibility(View.VISIBLE);
        }

        // The header icons and labels changed below are inherited fields; only the invite tab gets
        // its active icon and the action-bar colour, and the other tabs are greyed.
        setupViews(rootView, true);
        handleChasseHeaderBar(rootView);

        mes_salon_tv.setTypeface(helevita_bold);
        ic_my_chasse.setImageResource(R.drawable.ic_mes_chasse_inactive);
        ic_search_chasse.setImageResource(R.drawable.ic_search_chasse_inactive);
        ic_history_chasse.setImageResource(R.drawable.ic_chasse_history_inactive);
        ic_chasse_setting.setImageResource(R.drawable.ic_chasse_setting_inactive);
        ic_chasse_invite.setImageResource(R.drawable.ic_invite_chasse_active);

        tv_my_chasse.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_search_chasse.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_history_chasse.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_invite_chasse.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the count stored under "CHASSE_NOTIFY_COUNT" (0 if absent) until a load replaces
        // it; this call passes false, while counts computed from the list pass true.
        int count = PreferenceUtils.getInt("CHASSE_NOTIFY_COUNT", 0, mActivity);
        showChasseRequestCount(count, false);
    }

    @Override
    protected void showAllChasse() {
        // onBackPress runs first, then the all-hunts screen is added on content_frame with a
        // back-stack entry; the settings and history handlers below follow the same order.
        onBackPress();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, new TousLesChasseFragment(), "TousLesChasseFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showChasseCommonSettings() {

        onBackPress();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, new ChasseCommonSettings(), "ChasseCommonSettings");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showMyChasse() {

        // Unlike the other tab handlers, this one only calls onBackPress and adds no fragment.
        onBackPress();

    }

    @Override
    protected void showHistoryChasse() {
        onBackPress();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, new MesChasseHistoryFragment(), "MesChasseHistoryFragment");
        ft.addToBackStack(null);
        ft.commit();

    }

    /**
     * Wraps the coordinates and the hunt name (stored as the address) in a Publications object,
     * which ViewMapFragment.createInstance takes, and adds the map with a slide animation and a
     * back-stack entry.
     */
    private void openOnMap(String Lat, String Lng, String name) {
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);

        Publications pubs = new Publications();
        pubs.setLati(Lat);
        pubs.setLongi(Lng);
        pubs.setAddress(name);
        ViewMapFragment mapFrag = ViewMapFragment.createInstance(pubs, NPConstants.FROM_CHASSE);
        ft.addToBackStack(null);
        ft.add(R.id.content_frame, mapFrag, "ViewMapFragment").commit();
    }

    /**
     * Accepts (isCancel false, PUT) or refuses (isCancel true, DELETE) one pending invitation,
     * then updates the list on the UI thread.
     */
    private class AccpetPenddingChasseDoInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private MesLounges lounge;
        private boolean isCancel;
        private Intent intent;

        public AccpetPenddingChasseDoInBackground(MesLounges lounge, boolean isCancel) {
            super();
            this.lounge = lounge;
            this.isCancel = isCancel;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);

            // Preset to 400 so that, if the request throws before response is reassigned,
            // onPostExecute sees a non-200 code and leaves the list untouched.
            response = new WebResponse();
            response.code = 400;

        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skips all UI work when the fragment was detached while the request ran; the progress
            // dialog is also closed only inside this check.
            if(isAdded()) {
                showProgressDialog(false);
                if (response.code == HttpURLConnection.HTTP_OK) {
                    // ArrayList.remove(Object) matches by equals; the lounge is the object taken
                    // from loungesList when the row was drawn.
                    loungesList.remove(lounge);
                    adapter.notifyDataSetChanged();
                    // The badge follows the remaining rows, e.g. 3 pending with one accepted gives
                    // 2; at 0 the empty panel replaces the list.
                    showChasseRequestCount(loungesList.size(), true);

                    if (loungesList.size() == 0) {
                        rlNodata.setVisibility(View.VISIBLE);
                        llContent.setVisibility(View.GONE);
                    }

                    // Refusals stop after removing the row; only an accepted invitation sets these
                    // preference flags and opens the participation screen.
                    if (!isCancel) {
                        PreferenceManager.setUpdatedGroupChasseID(-1, mActivity);
                        PreferenceManager.setLoungeCreated(true, mActivity);
                        Bundle args = new Bundle();
                        // The accepted lounge, already given subscriber access 2 in the background
                        // step, is handed over as a Parcelable under "chasseObject", with "from"
                        // naming this screen.
                        args.putParcelable("chasseObject", lounge);
                        args.putString("from", "ChasseAcceptInviteFragment");

                        PreferenceManager.setSubscriberParticipationUpdated(false, mActivity);
                        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                        ft.addToBackStack(null);
                        MesParticipateFragment fg = new MesParticipateFragment();
                        fg.setArguments(args);
                        ft.add(R.id.content_frame, fg).commit();
                    }

                }
            }
        }

        public void getWebserviceDetails() {
            String url;
            try {
                if (!isCancel) {
                    // For lounge 12 and user 5 this builds "v1/lounges/12/users/5/joinnew"; the
                    // refuse branch builds "v1/lounges/5/joinnews/12".
                    url = "v1/lounges/" + lounge.getLoungeId() + "/users/" + PreferenceManager.getUserId(mActivity) + "/join" + "new";
                    response = BaseWebService.getInstance().put(url, null);
                } else {
                    url = "v1/lounges/" + PreferenceManager.getUserId(mActivity) + "/join" + "news/" + lounge.getLoungeId();
                    response = BaseWebService.getInstance().delete(url);
                }
                // Runs on the background thread, so HuntDB is updated before onPostExecute changes
                // the list.
                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        if (!isCancel) {
                            // setSubscriberAccess(2) runs between the two inserts, so only
                            // addAgenda is made after the lounge object is changed; that same
                            // changed object is the one passed to MesParticipateFragment.
                            HuntDB.getInstance().add(lounge);
                            lounge.setSubscriberAccess(2);
                            HuntDB.getInstance().addAgenda(lounge);
                        } else {
                            HuntDB.getInstance().deleteAgenda(lounge.getLoungeId());
                        }
                        break;
                    // 503 closes the current activity and opens MaintenanceActivity with NEW_TASK
                    // and CLEAR_TASK, so it starts a fresh task in place of the old one.
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        // Other codes show the server's message; onPostExecute then leaves the row
                        // in place because the code is not 200.
                        showToast(response.content);
                }
            } catch (Exception e) {
                // Exceptions are only printed, so response keeps its last value (400 if the
                // request itself threw) and no row is removed.
                e.printStackTrace();
            }
        }

    }

    /**
     * Loads one page of pending invitations: the background step builds the URL, handles status
     * codes and parses into tempList, and onPostExecute merges tempList into loungesList.
     */
    private class GetPenddingChasseDoInBackground extends AsyncTask<Void, Void, Void> {
        /**
         * response holds the page request and response1 the re-login request made after a 401.
         */
        private WebResponse response, response1;
        private boolean isFirstLoad;
        private ArrayList<MesLounges> tempList;
        private JSONObject jsonObj;
        private Intent intent;
        /**
         * Limits the re-login retry to a single recursive call per task, so a server that keeps
         * answering 401 after each successful login cannot recurse indefinitely.
         */
        private boolean retried;

        public GetPenddingChasseDoInBackground(boolean isFirstLoad) {
            super();
            this.isFirstLoad = isFirstLoad;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only the first load shows a dialog; refreshes rely on the pull indicator, though
            // onPostExecute hides the dialog in both cases.
            if (isFirstLoad) {
                showProgressDialog(true);
            }
            // A fresh list for each task, so showDetails merges only this request's rows.
            tempList = new ArrayList<MesLounges>();

            response = new WebResponse();
            response.code = 400;

        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if(isAdded()) {
                // Called on every completion, so a pull gesture ends whether the page succeeded,
                // failed or came back empty.
                mPullToRefreshListView.onRefreshComplete();
                showProgressDialog(false);
                showDetails();
            }
        }

        public void getWebserviceDetails() {
            try {
                String url = "v1/lounges/pending?";
                // First load or pull-down asks for offset 0; pull-up uses the rows already held,
                // e.g. 20 loaded gives "v1/lounges/pending?limit=20&offset=20". The size is read
                // on the background thread.
                if (isFirstLoad || isPullFromTop) {
                    url = url + "limit=" + 20 + "&" + "offset=" + 0;
                } else {
                    url = url + "limit=" + 20 + "&" + "offset=" + loungesList.size();
                }
                response = BaseWebService.getInstance().get(url);

                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        parseData();
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        // Session expired: log in again with the saved credentials, then retry
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            // Without a saved login the session is cleared and deConnect is posted
                            // to the UI thread; return leaves before any re-login, so tempList
                            // stays empty.
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                            return;
                        }
                        String url1;
                        // Facebook accounts log in with their stored Facebook id; others use the
                        // stored e-mail, encoded with Uri.encode, and password; the device token
                        // and name go in both requests.
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            url1 = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                            response1 = BaseWebService.getInstance().getWithoutSession(url1);
                        } else {
                            url1 = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                            response1 = BaseWebService.getInstance().getWithoutSession(url1);
                        }

                        // Outcomes of the re-login: 503 opens maintenance, 200 with a body saves
                        // the profile and retries once, and 401/403/404 clears the session and
                        // disconnects; any other code ends the task with an empty page.
                        if (response1.code == 503) {
                            mActivity.finish();
                            intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else if (response1.code == HttpURLConnection.HTTP_OK) {
                            if (!TextUtils.isEmpty(response1.content)) {
                                DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                // Trace: the page gets 401, the login gets 200, retried becomes
                                // true and the second call gets 200 and parses; if the second call
                                // gets 401 again, it logs in again but makes no third call.
                                if (!retried) {
                                    retried = true;
                                    getWebserviceDetails();
                                }
                            }
                        } else if (response1.code == HttpURLConnection.HTTP_UNAUTHORIZED || response1.code == HttpURLConnection.HTTP_FORBIDDEN || response1.code == HttpURLConnection.HTTP_NOT_FOUND) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        }
                        break;
                    // No connection: the message carried in the response content is shown as a
                    // toast.
                    case BaseWebService.NO_CONNECTION:
                        showToast(response.content);
                        break;
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    // Other codes leave tempList empty, which showDetails treats as an empty page.
                    default:
                        break;
                }
            } catch (Exception e) {

                // parseData adds rows one by one, so a JSON error part-way leaves the rows parsed
                // before it in tempList, and those are still shown.
                Logger.e(getClass().getName(), "", e);
            }
        }

        private void parseData() throws JSONException {

            JSONObject jObj;
            JSONObject jObj1;
            // Expects an object with a "lounges" array; a missing key throws JSONException, which
            // the caller logs. Entries that parseLounges returns as null are skipped.
            jObj1 = new JSONObject(response.content);
            JSONArray jar1 = jObj1.getJSONArray("lounges");
            for (int k = 0; k < jar1.length(); k++) {
                jObj = jar1.getJSONObject(k);
                MesLounges lounges = DataParseUtils.parseLounges(jObj);
                if (lounges != null) {
                    tempList.add(lounges);
                }

            }
        }

        public void showDetails() {

            // A non-empty page replaces the list on first load or pull-down and is appended on
            // pull-up; an empty page shows the no-data panel and a zero count only for first load
            // or pull-down, while on pull-up the existing rows stay.
            if (tempList != null && tempList.size() > 0) {
                if (isFirstLoad || isPullFromTop) {
                    loungesList.clear();
                }
                loungesList.addAll(tempList);
                adapter.notifyDataSetChanged();
                llContent.setVisibility(View.VISIBLE);
                rlNodata.setVisibility(View.GONE);
                showChasseRequestCount(loungesList.size(), true);

            } else if (isFirstLoad || isPullFromTop) {
                llContent.setVisibility(View.GONE);
                rlNodata.setVisibility(View.VISIBLE);
                showChasseRequestCount(0, true);
            }
        }

    }

    /**
     * Reads loungesList directly rather than a copy, so callers must call notifyDataSetChanged
     * after every change to that list.
     */
    public class LoungesAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Context context;

        public LoungesAdapter(Context contexts) {
            context = contexts;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return loungesList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position as an Integer, not the lounge; row code takes the lounge from
            // loungesList instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // View lookups and font setup happen only when a row is inflated; recycled rows take
            // their holder from the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.accept_invite_item, null);
                viewHolder = new ViewHolder();
                viewHolder.admin_title_tv = (TextView) convertView.findViewById(R.id.admin_title_tv);
                viewHolder.chassename_tv = (TextView) convertView.findViewById(R.id.chassename_tv);
                viewHolder.desc_tv = (TextView) convertView.findViewById(R.id.desc_tv);
                viewHolder.meet_date_tv = (TextView) convertView.findViewById(R.id.meet_date_tv);
                viewHolder.fin_date_tv = (TextView) convertView.findViewById(R.id.fin_date_tv);
                viewHolder.map_tv = (TextView) convertView.findViewById(R.id.map_tv);
                viewHolder.map_layout = (LinearLayout) convertView.findViewById(R.id.map_layout);
                viewHolder.share_tv = (TextView) convertView.findViewById(R.id.share_tv);
                viewHolder.meet_date_title_tv = (TextView) convertView.findViewById(R.id.meet_date_title_tv);
                viewHolder.fin_date_title_tv = (TextView) convertView.findViewById(R.id.fin_date_title_tv);
                viewHolder.location_title_tv = (TextView) convertView.findViewById(R.id.location_title_tv);
                viewHolder.profile_image = (ImageView) convertView.findViewById(R.id.profile_image);
                viewHolder.layout_access = (LinearLayout) convertView.findViewById(R.id.layout_access);
                viewHolder.rl_valider = (RelativeLayout) convertView.findViewById(R.id.rl_valider);
                viewHolder.rl_refuser = (RelativeLayout) convertView.findViewById(R.id.rl_refuser);
                viewHolder.tv_refuser = (TextView) convertView.findViewById(R.id.tv_refuser);
                viewHolder.tv_valider = (TextView) convertView.findViewById(R.id.tv_valider);

                overrideFonts(convertView);
                viewHolder.chassename_tv.setTypeface(helevita_bold);
                viewHolder.meet_date_title_tv.setTypeface(helevita_bold);
                viewHolder.fin_date_title_tv.setTypeface(helevita_bold);
                viewHolder.location_title_tv.setTypeface(helevita_bold);
                viewHolder.tv_refuser.setTypeface(helevita_bold);
                viewHolder.tv_valider.setTypeface(helevita_bold);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // final so the click listeners below capture this row's lounge, not whatever the
            // recycled view later shows.
            final MesLounges lounges = loungesList.get(position);

            String profileImgUrl = lounges.getPhoto();

            // The literal string "null" counts as missing, as it does for the photo URL and
            // meeting address below.
            if (!TextUtils.isEmpty(lounges.getLoungeName()) && !lounges.getLoungeName().equals("null")) {
                viewHolder.chassename_tv.setText(lounges.getLoungeName());
            }

            if (!TextUtils.isEmpty(lounges.getDescription())) {
                viewHolder.desc_tv.setText(lounges.getDescription());
            } else {
                viewHolder.desc_tv.setText("");
            }

            // Access 0, 1 and 2 map to private, semi-private and public labels; other values don't
            // change the label.
            switch (lounges.getAccess()) {
                case 0:
                    viewHolder.share_tv.setText(getString(R.string.mes_private));
                    break;
                case 1:
                    viewHolder.share_tv.setText(getString(R.string.mes_semi_private));
                    break;
                case 2:
                    viewHolder.share_tv.setText(getString(R.string.mes_public));
                    break;
            }

            if (!TextUtils.isEmpty(profileImgUrl) && !profileImgUrl.equals("null")) {
                imageLoader.displayImage(profileImgUrl, viewHolder.profile_image, options);
            }

            // A meeting address is preferred; otherwise both coordinates are shown, e.g. "Lat.
            // 48.85 Lng. 2.35"; with neither, the map area is hidden.
            if (!TextUtils.isEmpty(lounges.getMeetingAddress()) && !lounges.getMeetingAddress().equals("null")) {
                viewHolder.map_layout.setVisibility(View.VISIBLE);
                viewHolder.map_tv.setText(lounges.getMeetingAddress());

            } else if (!TextUtils.isEmpty(lounges.getMeetingLon()) && !TextUtils.isEmpty(lounges.getMeetingLat())) {
                viewHolder.map_layout.setVisibility(View.VISIBLE);
                viewHolder.map_tv.setText("Lat. " + lounges.getMeetingLat() + " Lng. " + lounges.getMeetingLon());

            } else {
                viewHolder.map_layout.setVisibility(View.GONE);
            }

            // Opens the map with the row's coordinates and name, even when the row showed the
            // address rather than the coordinates.
            viewHolder.map_tv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openOnMap(lounges.getMeetingLat(), lounges.getMeetingLon(), lounges.getLoungeName());
                }
            });

            // Cleared first, so a missing start date or a parse error leaves both fields blank;
            // the end date is formatted only when a start date exists.
            viewHolder.meet_date_tv.setText("");
            viewHolder.fin_date_tv.setText("");
            try {
                String createdDate = lounges.getMeetingDate();
                String endDate = lounges.getEndDate();
                if (!(createdDate == null || createdDate.length() == 0 || createdDate.equals("null"))) {
                    Date date = DateUtils.sdf_input.parse(createdDate);
                    createdDate = DateUtils.sdf_output.format(date);

                    if (!(endDate == null || endDate.length() == 0 || endDate.equals("null"))) {
                        date = DateUtils.sdf_input.parse(endDate);
                        endDate = DateUtils.sdf_output.format(date);
                    } else {
                        endDate = "";
                    }

                    // When sdf_output yields four space-separated parts, the last is taken as the
                    // time: ["a","b","c","10:30"] becomes "a b c" + R.string.to + "10" +
                    // R.string.h + "30"; other part counts keep the plain formatted text.
                    String date1[] = createdDate.split(" ");
                    String date2[] = endDate.split(" ");

                    if (date1.length == 4) {
                        createdDate = date1[0] + " " + date1[1] + " " + date1[2] + " " + getString(R.string.to) + " " + date1[3].replace(":", getString(R.string.h));
                    }
                    if (date2.length == 4) {
                        endDate = date2[0] + " " + date2[1] + " " + date2[2] + " " + getString(R.string.to) + " " + date2[3].replace(":", getString(R.string.h));
                    }

                    viewHolder.meet_date_tv.setText(createdDate);
                    viewHolder.fin_date_tv.setText(endDate);
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }

            // Subscriber access 1 hides the accept button (INVISIBLE keeps its space) and relabels
            // refuse as cancel; both buttons still run the same task, refuse with isCancel true.
            if (lounges.getSubscriberAccess() == 1) {
                viewHolder.rl_valider.setVisibility(View.INVISIBLE);
                viewHolder.tv_refuser.setText(mActivity.getString(R.string.annuler_caps));
            } else {
                viewHolder.rl_valider.setVisibility(View.VISIBLE);
                viewHolder.tv_refuser.setText(mActivity.getString(R.string.amis_refuser));
            }

            viewHolder.rl_valider.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Offline taps do nothing, with no toast; online each tap starts its own task
                    // for this row's lounge.
                    if (ConnectivityUtils.isConnected(mActivity))
                        new AccpetPenddingChasseDoInBackground(lounges, false).execute();
                }
            });

            viewHolder.rl_refuser.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (ConnectivityUtils.isConnected(mActivity))
                        new AccpetPenddingChasseDoInBackground(lounges, true).execute();
                }
            });

            return convertView;
        }

        /**
         * Holds the row's views so getView looks them up only once per inflated row.
         */
        class ViewHolder {
            TextView admin_title_tv;
            TextView chassename_tv;
            TextView desc_tv;
            TextView fin_date_tv;
            TextView meet_date_tv;
            TextView map_tv;
            TextView share_tv;
            TextView fin_date_title_tv;
            TextView meet_date_title_tv;
            TextView location_title_tv;
            ImageView profile_image;
            LinearLayout map_layout;
            LinearLayout layout_access;
            RelativeLayout rl_valider, rl_refuser;
            TextView tv_refuser, tv_valider;
        }
    }

}
