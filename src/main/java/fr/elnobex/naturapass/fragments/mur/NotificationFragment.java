/*
 * Shows the user's notifications in a pull-to-refresh list, filling it first from the local
 * NotificationDB cache and then from the server in pages of 20. Tapping a row, or its close
 * button, marks that notification read with a PUT; the button at the top marks them all read.
 * Every server call runs in an AsyncTask and hands its result to onPostExecute through fields. The
 * tasks share notificationList, isFromTop and the unread and total counts. On a 401 the tasks log
 * in again with the saved credentials and retry once; on a 503 they open MaintenanceActivity.
 */
package fr.elnobex.naturapass.fragments.mur;

import android.net.Uri;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.Notifications;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.NotificationDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase.Mode;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * Relies on inherited members that are not declared here, such as mActivity, imageLoader,
 * helevita_regular, helevita_bold, showProgressDialog and showToast, from BaseFragment.
 */
public class NotificationFragment extends BaseFragment {

    private TextView title_tv;
    private Button mark_all_read;
    private PullToRefreshListView notificationListView;
    private LinearLayout list_layout;
    private NotificationListAdapter notificationListAdapter;
    /**
     * Backing rows for NotificationListAdapter, changed only in onPostExecute callbacks on the UI
     * thread. Its size is the offset of the next page on a bottom pull. For example, with 40 rows
     * shown, the next page is requested from offset 40.
     */
    private ArrayList<Notifications> notificationList = new ArrayList<Notifications>();
    /**
     * Used only in getView: sdf_input parses the server's updated timestamp (date, 'T', time,
     * numeric zone) and sdf_output reformats it as day-month-year hour:minute.
     */
    private SimpleDateFormat sdf_input;
    private SimpleDateFormat sdf_output;
    private NotificationDB db;
    /**
     * notificationCount is the unread count reported by the server. It drops by one after each
     * single read and is set to zero by a read-all. allNotificationCount is the server's total,
     * compared with the DB row count to decide how many rows to sync.
     */
    private int notificationCount = 0, allNotificationCount = 0;
    /**
     * isNotified is set only by a successful read-all in the background and cleared in its
     * onPostExecute. isFromTop picks offset 0 and replaces the list when true, or offset list size
     * and appends when false.
     */
    private boolean isNotified = false, isFromTop = true;
    /**
     * Kept so onDestroyView can cancel the latest server fetch; the other tasks are not tracked.
     */
    private GetNotificationCountDoInBackround getNotificationCountDoInBackround = null;
    private DisplayImageOptions avatarOptions;
    /**
     * Set from the clicked row before the read request starts, and read later by
     * PutUserNotificationDoInBackround.onPostExecute to navigate.
     */
    private String postId, type;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.notification_layout, null);
        title_tv = (TextView) rootView.findViewById(R.id.title_tv);
        notificationListView = (PullToRefreshListView) rootView.findViewById(R.id.notification_listview);
        list_layout = (LinearLayout) rootView.findViewById(R.id.list_layout);
        // The list stays hidden until a load returns at least one row.
        list_layout.setVisibility(View.GONE);
        sdf_input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ");
        sdf_output = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        mark_all_read = (Button) rootView.findViewById(R.id.mark_all_read);
        // Shown only once a server fetch reports a nonzero unread count.
        mark_all_read.setVisibility(View.GONE);
        db = NotificationDB.getInstance();
        // A corner radius of half the avatar's width turns the image into a circle. The same
        // avatar_circle drawable covers loading, an empty URI and a failure. RGB_565 uses two
        // bytes per pixel instead of four.
        avatarOptions = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.choix_image_width_height) / 2))
                .showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        notificationListAdapter = new NotificationListAdapter();
        notificationListView.setAdapter(notificationListAdapter);

        // Set a listener to be invoked when the list should be refreshed.
        notificationListView.setMode(Mode.BOTH);
        notificationListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                isFromTop = true;
                refreshData(refreshView);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                isFromTop = false;
                refreshData(refreshView);
            }

            // Both pull callbacks set isFromTop before calling this, and the tasks read it for the
            // offset. Online, it fetches from the server with no dialog of its own. Offline, it
            // reads the same offset from the DB.
            public void refreshData(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.sdf_output_short_time.format(new Date());
                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                if (InternetConnection.isConnected(mActivity)) {
                    getNotificationCountDoInBackround = new GetNotificationCountDoInBackround(false);
                    getNotificationCountDoInBackround.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new GetNotificationInDbDoInBackround(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
        notificationListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position is one ahead of the notificationList index: position 1 is the
                // first notification.
                Notifications notification = notificationList.get(position - 1);
                postId = notification.getPostId();
                type = notification.getType();
                if (InternetConnection.isConnected(mActivity)) {
                    // With redirect set to true, navigation runs in onPostExecute after the PUT,
                    // so the row is marked read before the screen changes.
                    new PutUserNotificationDoInBackround(notification, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Offline path: the notification stays unread locally, but the user still
                    // navigates and then sees the no-network toast.
                    NotificationManager notificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Removes any status bar notification posted under this notification's id.
                    notificationManager.cancel(Integer.valueOf(notification.getId()));
                    // For the two friendship types, the navigation target is the sender's id
                    // instead of the post id.
                    if (notification.getType().equalsIgnoreCase("user.friendship.confirmed") || notification.getType().equalsIgnoreCase("user.friendship.asked"))
                        postId = notification.getSenderId();
                    mActivity.navigateView(type, postId, null, notification);
                    showToastNoNetwork();
                }
            }
        });

        mark_all_read.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (ConnectivityUtils.isConnected(mActivity)) {
                    new PutAllNotificationReadedDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else
                    showToastNoNetwork();

            }
        });
        // Base class setup; the -1 is passed through unchanged.
        setupViews(rootView, true);
        setupMenuBar(rootView, -1);

        title_tv.setTypeface(helevita_bold);

        // Starts a timed Flurry event with this class name; onDestroyView ends it with the same
        // name.
        FlurryAgent.logEvent(NotificationFragment.class.getName(), true);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();

        ((NaturapassApplication) mActivity.getApplicationContext()).setCurrentScreen(NPConstants.FROM_MUR);
        setToolbarColorTitle(R.color.mur_actionbar_background, R.string.mur);

        // Each resume starts with the cached rows. The first-load flag then chains a server fetch.
        // It uses whatever isFromTop the last pull left, so after a bottom pull this DB read
        // starts at the list's size and appends.
        new GetNotificationInDbDoInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the tracked fetch is cancelled; the other tasks check isAdded before touching
        // views.
        if (getNotificationCountDoInBackround != null)
            getNotificationCountDoInBackround.cancel(true);

        FlurryAgent.endTimedEvent(NotificationFragment.class.getName());
    }

    @Override
    public void callSettingFragment() {
        super.callSettingFragment();
        onBackPress();
        mActivity.getSupportActionBar().show();
        setToolbarColorTitle(R.color.actionbar_background, R.string.mur);
        SettingFragment fg = new SettingFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, "SettingFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void callFilterFragment() {
        super.callFilterFragment();
        onBackPress();
        FilterFragment fg = new FilterFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, "FilterFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void callMurFragment() {
        super.callMurFragment();
        onBackPress();
        MurFragment fg = new MurFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, "FilterFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Reads one page of cached notifications off the UI thread. With isFirstLoad set, it then
     * starts the server fetch or reports being offline.
     */
    private class GetNotificationInDbDoInBackround extends AsyncTask<Void, Void, ArrayList<Notifications>> {
        boolean isFirstLoad = false;

        public GetNotificationInDbDoInBackround(boolean isFirstLoad) {
            this.isFirstLoad = isFirstLoad;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is shown only online, because a server fetch will follow and dismiss it.
            if (InternetConnection.isConnected(mActivity))
                showProgressDialog(true, true);
        }

        @Override
        protected ArrayList<Notifications> doInBackground(Void... params) {
            // Offset 0 when refreshing from the top, else the number of rows already shown; the
            // page size comes from getByOffset.
            return db.getByOffset(isFromTop ? 0 : notificationList.size());
        }

        @Override
        protected void onPostExecute(ArrayList<Notifications> result) {
            // The fragment may have been detached while the query ran, so views are touched only
            // if it is still added.
            boolean added = isAdded();
            try {
                if (added) {
                    notificationListView.onRefreshComplete();
                    // A null or empty result hides the list layout, whatever isFromTop is.
                    if (result != null && result.size() > 0) {
                        if (isFromTop)
                            notificationList.clear();
                        notificationList.addAll(result);
                        notificationListAdapter.notifyDataSetChanged();
                        list_layout.setVisibility(View.VISIBLE);
                        showProgressDialog(false);
                    } else
                        list_layout.setVisibility(View.GONE);
                    // On a first load online, the server fetch runs without its own dialog, since
                    // this task's dialog may still be showing. Offline, cached rows get a toast,
                    // while an empty list gets the no-network alert.
                    if (isFirstLoad) {
                        if (InternetConnection.isConnected(mActivity)) {
                            getNotificationCountDoInBackround = new GetNotificationCountDoInBackround(false);
                            getNotificationCountDoInBackround.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            showProgressDialog(false);
                            if (notificationList.size() > 0)
                                showToastNoNetwork();
                            else
                                CommonMethods.showAlertNoNetwork(mActivity, true);

                        }

                    }
                }
            } catch (Exception e) {
                Logger.e(this.getClass().getName(), "", e);
            }
        }
    }

    /**
     * Marks one notification read on the server. It can then cancel its status bar entry and
     * navigate to its target.
     */
    private class PutUserNotificationDoInBackround extends AsyncTask<Void, Void, Void> {

        private Notifications notification;
        private int notificationID;
        private WebResponse response = null, response1 = null;
        private Intent intent;
        private boolean redirect = false;
        /**
         * Limits the re-login path to a single retry of the PUT.
         */
        private boolean retried;

        public PutUserNotificationDoInBackround(Notifications notification, boolean redirect) {
            this.notification = notification;
            this.notificationID = notification.getId();
            this.redirect = redirect;
        }

        @Override
        protected void onPreExecute() {
            // The preset 400 makes onPostExecute skip the read-state updates when the PUT is
            // skipped or throws. The redirect still happens.
            response = new WebResponse();
            response.code = 400;
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // An already-read notification makes no request.
                if (!notification.getReaded())
                    getWebserviceDetails();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                showProgressDialog(false);
                if (response.code == 200) {
                    if (!notification.getReaded()) {
                        // notificationCount was already decremented in the background, so the
                        // badge gets the new value. At zero, the mark-all button is hidden.
                        mActivity.refreshNotificationCount(notificationCount);
                        if (notificationCount <= 0)
                            mark_all_read.setVisibility(View.GONE);
                        // Updates the shared row object, then the adapter and the DB, so cached
                        // loads also show it as read.
                        notification.setReaded(1);
                        notificationListAdapter.notifyDataSetChanged();
                        db.update(notification);
                    }
                }

                // Navigation happens whatever the response code was.
                if (redirect) {
                    NotificationManager notificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(Integer.valueOf(notification.getId()));
                    if (notification.getType().equalsIgnoreCase("user.friendship.confirmed") || notification.getType().equalsIgnoreCase("user.friendship.asked"))
                        postId = notification.getSenderId();
                    mActivity.navigateView(type, postId, null, notification);
                }

            }
        }

        /**
         * Builds users_url + "/" + id + "/" + read_notification_url; for id 42 that is
         * users_url/42/read_notification_url. The switch handles only 200, 401, NO_CONNECTION and
         * 503; any other code is ignored.
         */
        public void getWebserviceDetails() {
            try {
                String url = getString(R.string.users_url) + "/" + notificationID + "/" + getString(R.string.read_notification_url);
                response = BaseWebService.getInstance().put(url, null);

                switch (response.code) {
                    case 200:
                        // The guard keeps the count from going below zero when the server and the
                        // local count disagree.
                        if (notificationCount > 0)
                            notificationCount--;
                        break;
                    // Unauthorized: if a login is saved, log in again through the isFBLogin URL or
                    // the login_url with the stored email and password, without the session.
                    case 401:

                        if (PreferenceManager.isSaveLogin(mActivity)) {
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android)
                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                            } else {
                                url = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                            }
                            // Finishing the activity and starting MaintenanceActivity with
                            // NEW_TASK | CLEAR_TASK replaces the whole task with the maintenance
                            // screen.
                            if (response1.code == 503) { // Maintenance
                                mActivity.finish();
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
                            } else
                                showToast(response1.content);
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
                    // NO_CONNECTION is BaseWebService's own code for a request that never reached
                    // the server; its content is shown as a toast.
                    case BaseWebService.NO_CONNECTION:
                        showToast(response.content);
                        break;
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                }

            } catch (Exception e) {
                Logger.e(this.getClass().getName(), "", e);
            }
        }
    }

    /**
     * Marks every notification read with a PUT to the readall endpoint, then updates the rows
     * shown, the badge and the DB.
     */
    private class PutAllNotificationReadedDoInBackround extends AsyncTask<Void, Void, Void> {

        private Intent intent;
        private WebResponse response = null, response1 = null;
        private boolean retried;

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
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                showProgressDialog(false);
                // Both conditions are needed: response is 200 and the background set isNotified.
                // Clearing isNotified makes the flag one-shot per task.
                if (response.code == 200 && isNotified) {
                    isNotified = false;
                    mark_all_read.setVisibility(View.GONE);
                    // Only the in-memory rows are updated here. Cached pages not yet shown are
                    // updated through the DB pass below.
                    for (Notifications notifications : notificationList)
                        if (!notifications.getReaded())
                            notifications.setReaded(1);
                    notificationListAdapter.notifyDataSetChanged();
                    // notificationCount was set to 0 in the background, so this resets the badge.
                    mActivity.refreshNotificationCount(notificationCount);
                    ArrayList<Notifications> list = db.getNotReadedNotification();
                    if (list != null && list.size() > 0)
                        for (Notifications notifications : list) {
                            notifications.setReaded(1);
                            db.update(notifications);
                        }
                }
            }
        }

        /**
         * Same 401 re-login, retry-once and 503 handling as the single-read task, against a fixed
         * relative URL.
         */
        public void getWebserviceDetails() {
            try {
                String url = "v2/notifications/readall";
                response = BaseWebService.getInstance().put(url, null);

                switch (response.code) {
                    case 200:
                        isNotified = true;
                        notificationCount = 0;
                        break;
                    case 401:

                        if (PreferenceManager.isSaveLogin(mActivity)) {
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android)
                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                            } else {
                                url = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                            }
                            if (response1.code == 503) { // Maintenance
                                mActivity.finish();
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
                            } else
                                showToast(response1.content);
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
                    case BaseWebService.NO_CONNECTION:
                        showToast(response.content);
                        break;
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                }
            } catch (Exception e) {
                Logger.e(this.getClass().getName(), "", e);
            }
        }
    }

    /**
     * Fills the DB with the newest limit notifications from offset 0 and adds each parsed row. It
     * has no onPostExecute, so the screen stays as it is.
     */
    private class GetNotificationCountToDbDoInBackround extends AsyncTask<Void, Void, Void> {

        private int limit;
        private WebResponse response;
        private ArrayList<Notifications> tmp;

        public GetNotificationCountToDbDoInBackround(int limit) {
            this.limit = limit;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            response.code = 400;
            tmp = new ArrayList<Notifications>();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                String url = "v2/notification/all/status?";
                // For example, with a server total of 55 and 40 rows in the DB, limit is 15.
                url += "limit=" + limit + "&offset=0";
                response = BaseWebService.getInstance().get(url);
                if (response.code == 200) {
                    JSONObject jObj = new JSONObject(response.content);

                    if (jObj.has("notifications")) {
                        tmp.addAll(DataParseUtils.parserNotification(jObj));
                        if (tmp != null && tmp.size() > 0)
                            for (Notifications notifications : tmp)
                                db.add(notifications);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;

        }
    }

    /**
     * Fetches one page of 20 from the server with the unread and total counts. It then updates the
     * list, the mark-all button, the badge and the DB read state, and starts a DB sync when the
     * cache is short.
     */
    private class GetNotificationCountDoInBackround extends AsyncTask<Void, Void, Void> {

        private WebResponse response = null, response1 = null;
        private Intent intent;
        private ArrayList<Notifications> tmp;
        /**
         * Every caller shown passes false, relying on the dialog opened by
         * GetNotificationInDbDoInBackround.
         */
        private boolean isShowLoading;
        private boolean retried;

        public GetNotificationCountDoInBackround(boolean isShowLoading) {
            this.isShowLoading = isShowLoading;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            response.code = 400;
            tmp = new ArrayList<Notifications>();
            if (isShowLoading)
                showProgressDialog(true, true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                showProgressDialog(false);
                try {
                    notificationListView.onRefreshComplete();
                    // This return leaves onPostExecute itself, so a failed fetch also skips the
                    // button, badge and DB sync steps below.
                    if (response.code != 200)
                        return;
                    // An empty page from a bottom pull keeps the current rows; only a top refresh
                    // hides the list.
                    if (tmp != null && tmp.size() > 0) {
                        if (isFromTop)
                            notificationList.clear();
                        notificationList.addAll(tmp);
                        notificationListAdapter.notifyDataSetChanged();
                        list_layout.setVisibility(View.VISIBLE);
                    } else if (isFromTop)
                        list_layout.setVisibility(View.GONE);

                } catch (Exception e) {
                    Logger.e(this.getClass().getName(), "", e);
                }

                // A nonzero unread count shows the button. A zero count marks every cached unread
                // row read in the DB, matching the server.
                if (notificationCount != 0) {
                    mark_all_read.setVisibility(View.VISIBLE);
                } else {
                    ArrayList<Notifications> list = db.getNotReadedNotification();
                    if (list != null && list.size() > 0)
                        for (Notifications notifications : list) {
                            notifications.setReaded(1);
                            db.update(notifications);
                        }
                }

                // The badge is refreshed only when the count differs from the value stored under
                // notification_count.
                int oldCount = PreferenceUtils.getInt("notification_count", 0, mActivity);
                if (oldCount != notificationCount)
                    mActivity.refreshNotificationCount(notificationCount);

                // Runs only when the DB holds fewer rows than the server total. The difference
                // becomes the sync limit; for example, 60 minus 45 fetches 15.
                int totalRecordInDb = db.getTotalRowsinTable();
                if (totalRecordInDb != allNotificationCount && totalRecordInDb < allNotificationCount) {
                    int limit = allNotificationCount - totalRecordInDb;
                    new GetNotificationCountToDbDoInBackround(limit).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }

        /**
         * Page size is fixed at 20. A top refresh asks for offset 0; a bottom pull with 20 rows
         * shown asks for offset 20.
         */
        public void getWebserviceDetails() {
            try {
                String url = "v2/notification/all/status?";
                if (isFromTop)
                    url += "limit=20&offset=0";
                else
                    url += "limit=20&offset=" + notificationList.size();
                response = BaseWebService.getInstance().get(url);
                switch (response.code) {
                    case 200:
                        JSONObject jObj = new JSONObject(response.content);

                        if (jObj.has("notifications"))
                            tmp.addAll(DataParseUtils.parserNotification(jObj));
                        // Each count is updated only if its key is present; otherwise the previous
                        // value is kept.
                        if (jObj.has("nbUnreadNotifications"))
                            notificationCount = jObj.getInt("nbUnreadNotifications");
                        if (jObj.has("nbTotalNotifications"))
                            allNotificationCount = jObj.getInt("nbTotalNotifications");
                        break;
                    case 401:
                        if (PreferenceManager.isSaveLogin(mActivity)) {
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android)
                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                            } else {
                                url = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                            }
                            if (response1.code == 503) { // Maintenance
                                mActivity.finish();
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
                                // This break only leaves the switch early; the result is the same
                                // as reaching the break after the else.
                                break;
                            } else
                                showToast(response1.content);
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
                    case BaseWebService.NO_CONNECTION:
                        showToast(response.content);
                        break;
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    // Unlike the read tasks, any other status code shows its content as a toast.
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(this.getClass().getName(), "", e);
            }
        }
    }

    /**
     * Reads notificationList directly. Any change to that list must be followed by
     * notifyDataSetChanged on the UI thread.
     */
    public class NotificationListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        @Override
        public int getCount() {
            return notificationList.size();
        }

        public NotificationListAdapter() {
            inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the notification; callers index notificationList
            // themselves.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // Row views are inflated once and cached in a ViewHolder tag, then reused for other
            // positions when the list scrolls.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.notification_list_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.content_tv = (TextView) convertView.findViewById(R.id.content_tv);
                viewHolder.prof_image = (ImageView) convertView.findViewById(R.id.profile_image);
                viewHolder.date_tv = (TextView) convertView.findViewById(R.id.date_tv);
                viewHolder.rl_close = (RelativeLayout) convertView.findViewById(R.id.close);
                viewHolder.date_tv.setTypeface(helevita_regular);
                viewHolder.content_tv.setTypeface(helevita_regular);
                convertView.setTag(viewHolder);
            } else
                viewHolder = (ViewHolder) convertView.getTag();
            final Notifications notification = notificationList.get(position);
            // Read rows are transparent with no close button. Unread rows are tinted and show a
            // close button that marks the row read without navigating.
            if (notification.getReaded()) {
                viewHolder.rl_close.setVisibility(View.GONE);
                convertView.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.transparent));
            } else {
                viewHolder.rl_close.setVisibility(View.VISIBLE);
                convertView.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.mur_actionbar_background_alpha));
                // The listener is attached again on every bind because recycled views must capture
                // the notification now at this position.
                viewHolder.rl_close.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (ConnectivityUtils.isConnected(mActivity))
                            new PutUserNotificationDoInBackround(notification, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        else
                            showToastNoNetwork();
                    }
                });
            }

            try {
                String content = notification.getContent();
                // The literal string "null" counts as missing content; otherwise the content is
                // rendered as HTML.
                if (content != null && !content.equals("null") && content.length() > 0)
                    viewHolder.content_tv.setText(Html.fromHtml(content));

                String updatedDate = notification.getUpdated();
                if (updatedDate != null && updatedDate.length() != 0 && !updatedDate.equals("null")) {
                    // A parse failure falls into the catch below, which leaves the date text
                    // unchanged.
                    Date parsedDate = sdf_input.parse(updatedDate);
                    updatedDate = sdf_output.format(parsedDate);
                    viewHolder.date_tv.setText(updatedDate);
                } else
                    viewHolder.date_tv.setText("");

            } catch (Exception e) {
                e.printStackTrace();
            }
            String profileImgUrl = notification.getSenderProfilePicture();
            // The stored picture path is relative and gets the base image URL in front of it. An
            // empty or "null" path shows the avatar_circle placeholder, which also clears any
            // picture left on a recycled view.
            if (!TextUtils.isEmpty(profileImgUrl) && !profileImgUrl.equals("null")) {
                profileImgUrl = BaseWebService.getBaseImageUrl() + profileImgUrl;
                imageLoader.displayImage(profileImgUrl, viewHolder.prof_image, avatarOptions);
            } else
                imageLoader.displayImage(null, viewHolder.prof_image, avatarOptions);

            return convertView;
        }

        /**
         * Holds one row's views so getView avoids a findViewById call on every bind.
         */
        class ViewHolder {
            TextView content_tv, date_tv;
            ImageView prof_image;
            RelativeLayout rl_close;
        }
    }
}
