/*
 * Lists the hunts returned by the lounges "/old/" owning endpoint in a pull-to-refresh list, with
 * a floating action menu and header tabs that open other hunt screens. GetLoungesDoInBackground
 * fills the list. On a first load it publishes the cached JSON file at once and then asks the
 * server for 20 rows. Each parse is staged in tempLoungesList before showDetails moves it into
 * loungesList, which LoungesAdapter draws. Deleting or leaving a hunt sets the five shared action
 * flags and then starts DeleteLoungeDoInBackround, which reads those flags to choose its request
 * and, on success, removes the hunt from the rows, the local hunt database and the cache file.
 */
package fr.elnobex.naturapass.fragments.chasses;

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
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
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
import fr.elnobex.naturapass.common.CommonMethods;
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
import fr.jaldalia.widget.floatbutton.FloatingActionButton;
import fr.jaldalia.widget.floatbutton.FloatingActionMenu;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is shared between the fragment, the inner adapter and both tasks: the lists, the flags and
 * the adapter are fields here. parseData fills tempLoungesList on the worker thread, while
 * onProgressUpdate and onPostExecute change loungesList on the UI thread.
 */
public class MesChasseHistoryFragment extends BaseFragment implements View.OnClickListener {
    private final String TAG = MesChasseHistoryFragment.class.getName();
    private PullToRefreshListView pull_to_refresh_lounges_lv;
    private ListView lounges_listView;
    private LoungesAdapter loungesAdapter;
    private DisplayImageOptions options;
    /**
     * Rows the adapter draws. A first load replaces it and a bottom pull appends to it. Its size
     * is also the offset sent for the next page, so the rows held here decide where the server
     * continues.
     */
    private ArrayList<MesLounges> loungesList = new ArrayList<>();
    /**
     * Staging list for one parse, and also the lock that parseData and onProgressUpdate
     * synchronize on, because it is written off the UI thread and read and cleared on it.
     */
    private ArrayList<MesLounges> tempLoungesList = new ArrayList<>();
    private View rootView;
    private FloatingActionButton fabActionAmis, fabActionAgenda, fabActionGroup, fabActionFavoritePlace,
            fabActionDiscussion, fabActionPublication;
    private FloatingActionMenu fabMenuMain;

    /**
     * Action flags that DeleteLoungeDoInBackround reads twice: once in getWebserviceDetails to
     * pick the URL and HTTP verb, and again in onPostExecute to decide between removing the row
     * and reloading. The shown callers set all five before starting a task, with one of them true.
     */
    private boolean isAccepter = false;
    private boolean isRefuser = false;
    private boolean isAnnuler = false;
    private boolean isLoungeDelete = false;
    private boolean isUnscribeLounge = false;
    /**
     * Holds the raw JSON of the first page. It is read at the start of every first load, written
     * after a first load from the server answers 200 with content, and filtered or emptied after a
     * successful removal.
     */
    private final String MES_CHASSE_HISTORY_CACHE_FILE = "mes_chasse_history_cache_file.json";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.mes_salon_layout, container, false);

        // The shared salon layout is reused, and its title view is given the history title text.
        TextView mes_salon_tv = (TextView) rootView.findViewById(R.id.mes_chasse_tv);
        mes_salon_tv.setText(R.string.mes_salon_passe);
        pull_to_refresh_lounges_lv = (PullToRefreshListView) rootView.findViewById(R.id.listView);
        lounges_listView = pull_to_refresh_lounges_lv.getRefreshableView();
        // PULL_FROM_END makes only a pull past the bottom of the list fire onRefresh, so the
        // gesture requests the next page rather than reloading from the top.
        pull_to_refresh_lounges_lv.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        fabActionAmis = (FloatingActionButton) rootView.findViewById(R.id.action_amis);
        fabActionAgenda = (FloatingActionButton) rootView.findViewById(R.id.action_agenda);
        fabActionGroup = (FloatingActionButton) rootView.findViewById(R.id.action_groupe);
        fabActionDiscussion = (FloatingActionButton) rootView.findViewById(R.id.action_discussion);
        fabActionPublication = (FloatingActionButton) rootView.findViewById(R.id.action_publication);
        fabActionFavoritePlace = (FloatingActionButton) rootView.findViewById(R.id.action_favorite_1);
        fabActionAmis.setOnClickListener(this);
        fabActionAgenda.setOnClickListener(this);
        fabActionGroup.setOnClickListener(this);
        fabActionDiscussion.setOnClickListener(this);
        fabActionPublication.setOnClickListener(this);
        fabActionFavoritePlace.setOnClickListener(this);

        // The menu button keeps the same colour when pressed and when idle.
        fabMenuMain = (FloatingActionMenu) rootView.findViewById(R.id.menu_float);
        fabMenuMain.setMenuButtonColorNormal(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
        fabMenuMain.setMenuButtonColorPressed(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));

        // While the menu is open, its own background turns to a translucent black so the list
        // behind it is dimmed; closing it restores transparency.
        fabMenuMain.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                fabMenuMain.setBackgroundColor(ContextCompat
                        .getColor(mActivity, opened ? R.color.alpha_black_bg : android.R.color.transparent));
            }
        });
        // A tap outside the open menu closes it with its animation.
        fabMenuMain.setClosedOnTouchOutside(true);
        fabMenuMain.setAnimated(true);

        // Avatar options: the same circle placeholder is used while loading, for an empty URL and
        // on failure. Images are drawn rounded with radius 90, downsampled by whole-number steps,
        // cached on disk and in memory, and decoded as RGB_565, which uses fewer bytes per pixel
        // than ARGB_8888.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty_circle_placeholder)
                .showImageForEmptyUri(R.drawable.empty_circle_placeholder)
                .showImageOnFail(R.drawable.empty_circle_placeholder).displayer(new RoundedBitmapDisplayer(90))
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheOnDisk(true).considerExifParams(true)
                .cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        loungesAdapter = new LoungesAdapter(mActivity);
        lounges_listView.setAdapter(loungesAdapter);
        // A retained fragment instance is not recreated on a configuration change, so loungesList
        // and the running tasks keep pointing at the same fragment.
        setRetainInstance(true);


        // The adapter must be set before loadData, because the task calls notifyDataSetChanged on
        // it once rows arrive.
        loadData();

        pull_to_refresh_lounges_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Loads the next page. isFirstLoad false makes the URL offset equal to the current
                // row count, so 20 rows loaded gives offset=20, and showDetails then appends
                // instead of replacing. When offline, onRefreshComplete is called at once so the
                // pull indicator does not keep spinning.
                if (InternetConnection.isConnected(mActivity)) {
                    new GetLoungesDoInBackground(false, true)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    pull_to_refresh_lounges_lv.onRefreshComplete();
                    CommonMethods.showToastNoNetwork(mActivity);
                }
            }
        });

        // Only admin users see the agenda button (create a hunt) and the group button; for other
        // users both are GONE, so they take no space in the menu.
        boolean isAdminUser = PreferenceManager.getIsAdminUser(getActivity());
        if(isAdminUser) {
            fabActionAgenda.setVisibility(View.VISIBLE);
            fabActionGroup.setVisibility(View.VISIBLE);
        }else{
            fabActionAgenda.setVisibility(View.GONE);
            fabActionGroup.setVisibility(View.GONE);
        }

        // After the base class sets up fonts and the header bar, the history tab's icon and label
        // are drawn in the active state and the other tabs in grey or inactive.
        setupViews(rootView, true);
        handleChasseHeaderBar(rootView);
        mes_salon_tv.setTypeface(helevita_bold);
        ic_my_chasse.setImageResource(R.drawable.ic_mes_chasse_inactive);
        ic_search_chasse.setImageResource(R.drawable.ic_search_chasse_inactive);
        ic_history_chasse.setImageResource(R.drawable.ic_chasse_history_active);
        ic_chasse_setting.setImageResource(R.drawable.ic_chasse_setting_inactive);
        ic_chasse_invite.setImageResource(R.drawable.ic_invite_chasse_inactive);
        tv_my_chasse.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_search_chasse.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_history_chasse.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
        tv_invite_chasse.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));

        // Fonts are applied to the menu last, after its buttons have their listeners and
        // visibility.
        overrideBoldFonts(fabMenuMain);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(this.getClass().getName(), "call onResume");
        // This else-if chain clears at most one preference flag per resume; any other flag still
        // set is handled on a later resume. Every branch only redraws the current rows through
        // updateView and does not refetch them from the server.
        if (PreferenceManager.isSubscriberParticipationUpdated(mActivity)) {
            PreferenceManager.setSubscriberParticipationUpdated(false, mActivity);
            updateView();
        } else if (PreferenceManager.isLoungeUpdated(mActivity)) {
            PreferenceManager.setLoungeUpdated(false, mActivity);
            updateView();
        } else if (PreferenceManager.isUpdateLoungeInfo(mActivity)) {
            PreferenceManager.setUpdateLoungeInfo(false, mActivity);
            updateView();
        } else if (PreferenceManager.isParticipated(mActivity)) {
            PreferenceManager.setParticipated(false, mActivity);
            updateView();
        }
        // The pending request badge count is read from preferences, with 0 when the key is absent,
        // and passed to the base class on every resume.
        int count = PreferenceUtils.getInt("CHASSE_NOTIFY_COUNT", 0, mActivity);
        showChasseRequestCount(count, false);
    }

    @Override
    public void onClick(View v) {
        // Menu actions other than the agenda button are handed to base class helpers, which
        // receive the menu.
        switch (v.getId()) {
            case R.id.action_amis:
                addAmis(fabMenuMain);
                break;
            case R.id.action_agenda:
                // Opens the first step of hunt creation on top of this screen, with a back stack
                // entry so Back returns here, then closes the menu with its animation.
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                ft.add(R.id.content_frame, new CreateChasseFragmentStep1(), "CreateChasseFragmentStep1");
                ft.addToBackStack(null);
                ft.commit();
                fabMenuMain.close(true);
                break;
            case R.id.action_groupe:
                addGroup(fabMenuMain);
                break;
            case R.id.action_discussion:
                addDiscussion(fabMenuMain);
                break;
            case R.id.action_favorite_1:
                addFavoritePlace(fabMenuMain);
                break;
            case R.id.action_publication:
                addPublication(fabMenuMain);
                break;
        }

    }


    /**
     * Public entry point for a full reload; like the initial load, it replaces the rows rather
     * than appending to them.
     */
    public void refreshView() {
        loadData();
    }

    /**
     * Only redraws the rows already held, for example after a participation change made on another
     * screen; it performs no network call.
     */
    public void updateView() {
        if (loungesAdapter != null){
            loungesAdapter.notifyDataSetChanged();
        }
    }

    private void loadData(){
        // When online, the participated and lounge-created preference flags are cleared and the
        // task runs a first load from both the cache and the server. When offline, the user is
        // warned and a first load runs from the cache only, because isLoadFromServer false skips
        // the whole network block.
        if(ConnectivityUtils.isConnected(mActivity)){
            PreferenceManager.setParticipated(false, mActivity);
            PreferenceManager.setLoungeCreated(false, mActivity);
            new GetLoungesDoInBackground(true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else{
            CommonMethods.showToastNoNetwork(mActivity);
            new GetLoungesDoInBackground(true, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Each header tab action calls onBackPress first and then adds its target fragment to
     * content_frame with a back stack entry. showMyChasse calls onBackPress only.
     */
    @Override
    protected void showAllChasse() {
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
        onBackPress();
    }

    @Override
    protected void showChasseIntiveScreen() {
        onBackPress();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, new ChasseAcceptInviteFragment(), "ChasseAcceptInviteFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Opens the hunt editor with the hunt's id, the source tag "MesChasse", the whole MesLounges
     * as a Parcelable, and an admin flag. The back stack entry is named so that it can later be
     * popped by that name.
     */
    protected void editChasse(MesLounges lounges) {
        Bundle args = new Bundle();
        args.putInt("chasseID", lounges.getLoungeId());
        args.putString("from", "MesChasse");
        // Subscriber access 3 is the same value that getView uses to show the admin header and the
        // settings button.
        args.putBoolean("isAdmin", lounges.getSubscriberAccess() == 3);
        args.putParcelable("chasseObject", lounges);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        EditChasseMainFragment fg = new EditChasseMainFragment();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "EditChasseMainFragment");
        ft.addToBackStack("EditChasseMainFragment");
        ft.commit();
    }

    private void confirmDeleteChasse(final MesLounges lounges) {
        // Connectivity is checked before the dialog is shown, so when offline the user gets a
        // toast instead of a confirmation prompt.
        if (InternetConnection.isConnected(getActivity())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.app_name));
            builder.setMessage(getString(R.string.alert_lounge_delete));
            builder.setCancelable(true);

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The flags are set only when the user confirms, and just before the task
                    // starts, so DeleteLoungeDoInBackround sends DELETE on the lounge URL itself
                    // and not on the join URL.
                    isAccepter = false;
                    isAnnuler = false;
                    isRefuser = false;
                    isLoungeDelete = true;
                    isUnscribeLounge = false;
                    new DeleteLoungeDoInBackround(lounges).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
            // Cancel does nothing beyond the dialog's own dismissal, so the flags and the list
            // stay as they were.
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            CommonMethods.showToastNoNetwork(mActivity);
        }

    }

    /**
     * Shows a place on the map screen. The coordinates are passed as strings, and the hunt name is
     * carried as the address, inside a Publications object tagged FROM_CHASSE.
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
     * Adapter over the enclosing fragment's loungesList. getItem and getItemId both return the
     * position itself, so the code that handles a row reads loungesList directly and captures that
     * row in its listeners.
     */
    public class LoungesAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;

        public LoungesAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return loungesList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Caches the row's child views in the convertView tag, so that a recycled row skips the
         * findViewById calls and the font setup.
         */
        class ViewHolder {
            TextView chassename_tv, access_tv, waiting_tv, desc_tv, meet_date_tv, fin_date_tv, map_tv, share_tv, members_tv, access_tv2, leave_tv, meet_date_title_tv, fin_date_title_tv, location_title_tv, admin_title_tv,
                    admin_access_salon_tv;
            ImageView profile_image, participation_image, setting_button;
            LinearLayout layout_access, layout_exit, admin_layout_access, admin_layout_administer, map_layout,
                    members_layout, access1_layout, access0_layout, waiting_layout, rl_setting_button;
            RelativeLayout admin_top_layout;
        }

        /**
         * Opens the row's settings popup below the gear icon, offering edit and delete only. It
         * highlights the row and the icon while open and restores both on dismiss.
         */
        public void displayPopupWindow(final View parent, final ImageView anchorView, final MesLounges lounges) {
            final PopupWindow popupWindow = new PopupWindow(mActivity);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.mur_popup_window, null);
            view.setBackgroundResource(R.drawable.chasse_bg_popup);
            RelativeLayout rlEditer = (RelativeLayout) view.findViewById(R.id.rl_editer);
            RelativeLayout rlSupprimer = (RelativeLayout) view.findViewById(R.id.rl_supprimer);
            RelativeLayout rlSigaler = (RelativeLayout) view.findViewById(R.id.rl_sigaler);
            RelativeLayout rlBlacklister = (RelativeLayout) view.findViewById(R.id.rl_blacklist);
            // The report and blacklist entries of the shared popup layout do not apply to hunts
            // here, so they are hidden.
            rlSigaler.setVisibility(View.GONE);
            rlBlacklister.setVisibility(View.GONE);
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup is dismissed before acting, so the row highlight is reset before
                    // the editor or the delete confirmation opens.
                    popupWindow.dismiss();
                    switch (v.getId()) {
                        case R.id.rl_editer:
                            editChasse(lounges);
                            break;
                        case R.id.rl_supprimer:
                            confirmDeleteChasse(lounges);
                            break;
                        default:
                            break;
                    }
                }
            };
            rlEditer.setOnClickListener(onClickListener);
            rlSupprimer.setOnClickListener(onClickListener);
            setupViews(view, true);
            popupWindow.setContentView(view);
            // The default popup background is made fully transparent, so only the chasse_bg_popup
            // drawn on the content view shows.
            popupWindow.getBackground().setAlpha(0);
            int width = (int) mActivity.getResources().getDimension(R.dimen.popup_with);
            int margin = (int) mActivity.getResources().getDimension(R.dimen.popup_margin);
            popupWindow.setWidth(width);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // Being outside-touchable and focusable lets a tap outside the popup, or the Back key,
            // dismiss it; each of these runs the OnDismissListener.
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    parent.setBackgroundColor(mActivity.getResources().getColor(android.R.color.transparent));
                    anchorView.setImageResource(R.drawable.chasse_ic_setting);
                }
            });

            // The x offset moves the popup left by its width minus the margin. With a width of 200
            // and a margin of 20 it is placed 180 to the left of the anchor's left edge, so it
            // hangs under and beside the gear icon.
            popupWindow.showAsDropDown(anchorView, -width + margin, 0);
            anchorView.setImageResource(R.drawable.mur_ic_action_setting_post_active);

            parent.setBackgroundResource(R.drawable.chasse_bg_setting);
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Binds one row: it creates or reuses the holder, then fills each view from
            // loungesList.get(position). Visibility is reset or recomputed for each section, and
            // fresh listeners are attached that capture this row's MesLounges.
            final ViewHolder viewHolder;
            // The item layout is inflated, and fonts are applied, only when there is no recycled
            // view; a recycled view brings its holder back from the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.mes_salon_listitem, null);
                viewHolder = new ViewHolder();
                viewHolder.admin_top_layout = (RelativeLayout) convertView.findViewById(R.id.admin_top_layout);
                viewHolder.admin_title_tv = (TextView) convertView.findViewById(R.id.admin_title_tv);
                viewHolder.chassename_tv = (TextView) convertView.findViewById(R.id.chassename_tv);
                viewHolder.desc_tv = (TextView) convertView.findViewById(R.id.desc_tv);
                viewHolder.meet_date_tv = (TextView) convertView.findViewById(R.id.meet_date_tv);
                viewHolder.fin_date_tv = (TextView) convertView.findViewById(R.id.fin_date_tv);
                viewHolder.map_tv = (TextView) convertView.findViewById(R.id.map_tv);
                viewHolder.share_tv = (TextView) convertView.findViewById(R.id.share_tv);
                viewHolder.members_tv = (TextView) convertView.findViewById(R.id.members_tv);
                viewHolder.meet_date_title_tv = (TextView) convertView.findViewById(R.id.meet_date_title_tv);
                viewHolder.fin_date_title_tv = (TextView) convertView.findViewById(R.id.fin_date_title_tv);
                viewHolder.location_title_tv = (TextView) convertView.findViewById(R.id.location_title_tv);
                viewHolder.access_tv2 = (TextView) convertView.findViewById(R.id.access_tv2);
                viewHolder.leave_tv = (TextView) convertView.findViewById(R.id.leave_tv);
                viewHolder.profile_image = (ImageView) convertView.findViewById(R.id.profile_image);
                viewHolder.participation_image = (ImageView) convertView.findViewById(R.id.participation_image);
                viewHolder.layout_access = (LinearLayout) convertView.findViewById(R.id.layout_access);
                viewHolder.layout_exit = (LinearLayout) convertView.findViewById(R.id.layout_exit);
                viewHolder.admin_layout_administer = (LinearLayout) convertView
                        .findViewById(R.id.admin_layout_administer);
                viewHolder.admin_layout_access = (LinearLayout) convertView.findViewById(R.id.admin_layout_access);
                viewHolder.map_layout = (LinearLayout) convertView.findViewById(R.id.map_layout);
                viewHolder.members_layout = (LinearLayout) convertView.findViewById(R.id.members_layout);
                viewHolder.access1_layout = (LinearLayout) convertView.findViewById(R.id.access1_layout);
                viewHolder.access0_layout = (LinearLayout) convertView.findViewById(R.id.access0_layout);
                viewHolder.waiting_layout = (LinearLayout) convertView.findViewById(R.id.waiting_layout);
                viewHolder.rl_setting_button = (LinearLayout) convertView.findViewById(R.id.rl_setting_button);
                viewHolder.setting_button = (ImageView) convertView.findViewById(R.id.setting_button);
                viewHolder.waiting_tv = (TextView) convertView.findViewById(R.id.waiting_tv);
                viewHolder.access_tv = (TextView) convertView.findViewById(R.id.access_tv);
                viewHolder.admin_access_salon_tv = (TextView) convertView.findViewById(R.id.admin_access_salon_tv);
                overrideFonts(convertView);

                viewHolder.chassename_tv.setTypeface(helevita_bold);
                viewHolder.meet_date_title_tv.setTypeface(helevita_bold);
                viewHolder.fin_date_title_tv.setTypeface(helevita_bold);
                viewHolder.location_title_tv.setTypeface(helevita_bold);
                viewHolder.access_tv.setTypeface(helevita_bold);
                viewHolder.admin_access_salon_tv.setTypeface(helevita_bold);
                viewHolder.access_tv2.setTypeface(helevita_bold);
                viewHolder.leave_tv.setTypeface(helevita_bold);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final MesLounges lounges = loungesList.get(position);
            String profileImgUrl = lounges.getPhoto();
            // A recycled row may still show the active gear icon set by a popup, so the idle icon
            // is restored on every bind.
            viewHolder.setting_button.setImageResource(R.drawable.chasse_ic_setting);

            // The literal text "null", which the API data can carry, is treated the same as an
            // empty name.
            if (!TextUtils.isEmpty(lounges.getLoungeName()) && !lounges.getLoungeName().equals("null")) {
                viewHolder.chassename_tv.setText(lounges.getLoungeName());
            } else {
                viewHolder.chassename_tv.setText("");
            }

            if (!TextUtils.isEmpty(lounges.getDescription())) {
                viewHolder.desc_tv.setText(lounges.getDescription());
            } else {
                viewHolder.desc_tv.setText("");
            }

            // Access 0, 1 and 2 map to private, semi-private and public labels; any other value
            // leaves share_tv untouched.
            if (lounges.getAccess() == 0) {
                viewHolder.share_tv.setText(getString(R.string.mes_private));
            }

            if (lounges.getAccess() == 1) {
                viewHolder.share_tv.setText(getString(R.string.mes_semi_private));
            }

            if (lounges.getAccess() == 2) {
                viewHolder.share_tv.setText(getString(R.string.mes_public));
            }

            if (!TextUtils.isEmpty(profileImgUrl) && !profileImgUrl.equals("null")) {
                imageLoader.displayImage(profileImgUrl, viewHolder.profile_image, options);
            }

            // A meeting address takes precedence over coordinates. If there is no address but both
            // coordinates are present, the text reads "Lat. <lat> Long. <lon>". Both cases open
            // the same map view with the coordinates and the hunt name; with neither, the section
            // is hidden.
            if (!TextUtils.isEmpty(lounges.getMeetingAddress()) && !lounges.getMeetingAddress().equals("null")) {
                viewHolder.map_layout.setVisibility(View.VISIBLE);
                viewHolder.map_tv.setText(lounges.getMeetingAddress());
                viewHolder.map_tv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        openOnMap(lounges.getMeetingLat(), lounges.getMeetingLon(), lounges.getLoungeName());

                    }
                });
            } else if (!TextUtils.isEmpty(lounges.getMeetingLon())
                    && !TextUtils.isEmpty(lounges.getMeetingLat())) {
                viewHolder.map_layout.setVisibility(View.VISIBLE);
                viewHolder.map_tv.setText(
                        "Lat. " + lounges.getMeetingLat()
                                + " Long. " + lounges.getMeetingLon());

                viewHolder.map_tv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        openOnMap(lounges.getMeetingLat(), lounges.getMeetingLon(), lounges.getLoungeName());

                    }
                });
            } else {
                viewHolder.map_layout.setVisibility(View.GONE);
            }
            // The participant count picks the plural string when above 1 and the singular string
            // when exactly 1, so 3 shows "3 " plus the plural text. The section is hidden for 0 or
            // a negative count.
            if (lounges.getNbParticipants() > 1) {
                viewHolder.members_layout.setVisibility(View.VISIBLE);
                viewHolder.members_tv.setText(lounges.getNbParticipants() + " " + getString(R.string.participant_plur));
            } else if (lounges.getNbParticipants() == 1) {
                viewHolder.members_layout.setVisibility(View.VISIBLE);
                viewHolder.members_tv.setText(lounges.getNbParticipants() + " " + getString(R.string.participant_single));
            } else {
                viewHolder.members_layout.setVisibility(View.GONE);
            }

            convertView.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.margin));
            // Both dates are cleared before the try block, so a missing start date or a conversion
            // exception leaves them empty instead of showing a recycled row's dates.
            viewHolder.meet_date_tv.setText("");
            viewHolder.fin_date_tv.setText("");
            try {
                String createdDate = lounges.getMeetingDate();
                String endDate = lounges.getEndDate();

                // Both dates are converted only when the start date is present and not the text
                // "null"; the end date is then converted too, without its own check.
                if (createdDate != null && createdDate.length() != 0 && !createdDate.equals("null")) {
                    createdDate = DateUtils.convertFranceToLocalTime(createdDate);
                    endDate = DateUtils.convertFranceToLocalTime(endDate);
                    String[] date1 = createdDate.split(" ");
                    String[] date2 = endDate.split(" ");
                    // A converted date that splits into exactly four space-separated tokens is
                    // rebuilt as the first three tokens, then the R.string.to text, then the time
                    // with ":" replaced by R.string.h. For example, a last token of "14:30"
                    // becomes "14", the h text, then "30". Any other token count is shown as
                    // returned by the conversion.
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
                Logger.e(TAG, "Exception", e);
            }

            // Participation 1 and 2 get their own icons; every other value, including 0, shows the
            // not-participating icon.
            switch (lounges.getSubscriberparticipation()) {
                case 1:
                    viewHolder.participation_image.setImageResource(R.drawable.ic_participate);
                    break;
                case 2:
                    viewHolder.participation_image.setImageResource(R.drawable.ic_pre_participate);
                    break;
                default:
                    viewHolder.participation_image.setImageResource(R.drawable.ic_not_participate);
                    break;
            }

            // The admin header and the settings button start hidden on every bind, so a recycled
            // admin row does not keep them for a row that is not an admin row.
            viewHolder.admin_top_layout.setVisibility(View.GONE);
            viewHolder.rl_setting_button.setVisibility(View.GONE);
            // Access 3 is the admin view: the header names the owner in bold through
            // Html.fromHtml, the admin action block replaces the member one, and the settings gear
            // is shown.
            if (lounges.getSubscriberAccess() == 3) {
                viewHolder.admin_top_layout.setVisibility(View.VISIBLE);
                viewHolder.access0_layout.setVisibility(View.VISIBLE);
                viewHolder.access1_layout.setVisibility(View.GONE);
                viewHolder.admin_title_tv.setText(Html.fromHtml(getString(R.string.admin_by) + " <b>" + lounges.getOwnerFirstName() + " " + lounges.getOwnerLastName() + "</b>"));
                viewHolder.rl_setting_button.setVisibility(View.VISIBLE);

                // The pending-request line appears only for a semi-private hunt (access 1) with at
                // least one person waiting. A count of 2 or more uses the plural string and a
                // count of 1 the singular; otherwise the line is hidden.
                if (lounges.getAccess() == 1) {
                    viewHolder.waiting_layout.setVisibility(View.VISIBLE);
                    if (lounges.getNbPending() > 1) {
                        viewHolder.waiting_tv.setText(lounges.getNbPending() + " " + getString(R.string.person_en_attente));
                    } else if (lounges.getNbPending() == 1) {
                        viewHolder.waiting_tv.setText(lounges.getNbPending() + " " + getString(R.string.person_en_attente_single));
                    } else {
                        viewHolder.waiting_layout.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.waiting_layout.setVisibility(View.GONE);
                }
            } else if (lounges.getSubscriberAccess() == 2) {
                viewHolder.access0_layout.setVisibility(View.GONE);
                viewHolder.access1_layout.setVisibility(View.VISIBLE);
                viewHolder.waiting_layout.setVisibility(View.GONE);
            } else if (lounges.getSubscriberAccess() == 1) {
                viewHolder.access0_layout.setVisibility(View.GONE);
                viewHolder.access1_layout.setVisibility(View.VISIBLE);
                viewHolder.waiting_layout.setVisibility(View.GONE);
            } else if (lounges.getSubscriberAccess() == 0) {
                viewHolder.access0_layout.setVisibility(View.GONE);
                viewHolder.access1_layout.setVisibility(View.VISIBLE);
                viewHolder.waiting_layout.setVisibility(View.GONE);
            }
            // The listeners are rebuilt on each bind, so a recycled view acts on the row it now
            // shows; the name and both access buttons all open the hunt wall.
            viewHolder.layout_access.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enterMurChasse(lounges, lounges.getLoungeId());
                }
            });
            viewHolder.admin_layout_access.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enterMurChasse(lounges, lounges.getLoungeId());
                }
            });
            viewHolder.chassename_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enterMurChasse(lounges, lounges.getLoungeId());
                }
            });

            viewHolder.admin_layout_administer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editChasse(lounges);
                }
            });
            // The gear opens the popup anchored on this row's own views, which onDismiss later
            // restores.
            viewHolder.rl_setting_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displayPopupWindow(viewHolder.rl_setting_button, viewHolder.setting_button, lounges);
                }
            });

            viewHolder.layout_exit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flags are set as soon as the exit button is tapped, before the dialog is
                    // answered, so that the task started on OK sends the DELETE on the join URL.
                    isAccepter = false;
                    isAnnuler = false;
                    isRefuser = false;
                    isLoungeDelete = false;
                    isUnscribeLounge = true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(getResources().getString(R.string.quit_lounge_title));
                    builder.setMessage(getString(R.string.quit_lounge_message));
                    // The dialog cannot be cancelled by Back or by an outside tap; only OK or
                    // Cancel closes it.
                    builder.setCancelable(false);
                    builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Connectivity is checked when OK is pressed, not when the button is
                            // tapped, and an offline confirmation shows the network alert without
                            // starting a task.
                            if (InternetConnection.isConnected(mActivity)) {
                                PreferenceManager.setParticipated(false, mActivity);
                                PreferenceManager.setLoungeCreated(false, mActivity);
                                new DeleteLoungeDoInBackround(lounges).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                showAlert(R.string.network_error, false);
                            }
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
            return convertView;
        }
    }

    /**
     * Loads one page of hunts. On a first load it publishes the cached JSON first through
     * publishProgress, then asks the server. isFirstLoad decides both the offset and whether
     * showDetails replaces or appends, and isLoadFromServer false limits the run to the cache.
     */
    private class GetLoungesDoInBackground extends AsyncTask<Void, Void, Void> {
        private JSONObject jsonObj;
        private Intent intent;
        private WebResponse response, response1;
        private boolean isFirstLoad;
        private boolean isLoadFromServer;
        /**
         * Guards the 401 path, so that a successful re-login retries the request at most once for
         * this task.
         */
        private boolean isRelogged = false;

        public GetLoungesDoInBackground(boolean isFirstLoad, boolean isLoadFromServer) {
            this.isFirstLoad = isFirstLoad;
            this.isLoadFromServer = isLoadFromServer;
        }

        @Override
        protected void onPreExecute() {
            // The blocking progress dialog is shown only on a first load; a bottom pull relies on
            // the list's own footer indicator.
            if (isFirstLoad) {
                showProgressDialog(true, true);
            }
            if (tempLoungesList.size() != 0) {
                tempLoungesList.clear();
            }
            // The response is preset to 400, so that when the network block is skipped or fails,
            // no later check sees a success code.
            response = new WebResponse();
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The fetch is skipped when the fragment is no longer attached, because getString and
            // mActivity need an attached fragment.
            if (isAdded()) {
                getWebserviceDetails();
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

        /**
         * Runs on the UI thread after the cached page is parsed, so cached rows appear before the
         * network answers. It takes the same lock as parseData so that it does not read a list
         * that is half-filled.
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            if (isAdded()) {
                synchronized (tempLoungesList) {
                    showDetails();
                    // The progress dialog closes early only if the cache actually produced rows;
                    // otherwise it stays until onPostExecute.
                    if(loungesList.size()>0)
                        showProgressDialog(false);
                    // Emptying the staging list means that onPostExecute adds only what a later
                    // server parse stages; if the server returns nothing, the cached rows remain
                    // on screen.
                    if (tempLoungesList.size() != 0) {
                        tempLoungesList.clear();
                    }
                }
            }
        }

        public void getWebserviceDetails() {
            try {

                // The cache is read only on a first load. An empty result, such as the file
                // emptied after the last hunt was removed, skips both parsing and publishing.
                if (isFirstLoad) {
                    response.content = loadJsonFile(MES_CHASSE_HISTORY_CACHE_FILE);
                    if (!TextUtils.isEmpty(response.content)) {
                        parseData();
                        publishProgress();
                    }
                }

                if (isLoadFromServer) {
                    // The URL always asks for 20 rows. A first load starts at offset 0; a bottom
                    // pull starts at the current row count, so 40 rows shown gives offset=40.
                    String url = getString(R.string.lounges_url) + "/old/" + getString(R.string.owning_url) + "?";
                    if (isFirstLoad) {
                        url = url + "limit=20&offset=0";
                    } else {
                        url = url + "limit=20&offset=" + loungesList.size();
                    }
                    // The server response replaces the preset one, and parseData then reads its
                    // content.
                    response = BaseWebService.getInstance().get(url);
                    switch (response.code) {
                        case 200: {
                            if (!TextUtils.isEmpty(response.content)) {
                                parseData();
                                // Only a first page from the server is cached, so the cache always
                                // mirrors the top of the list and never an appended page.
                                if (isLoadFromServer && isFirstLoad) {
                                    writeJsonfile(MES_CHASSE_HISTORY_CACHE_FILE, response.content);
                                }
                            }
                            break;
                        }
                        // A 401 from the list request: without saved login the session is cleared
                        // and the activity disconnects on the UI thread; with saved login the user
                        // is logged in again and the request retried.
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
                                // Facebook users re-authenticate with the stored Facebook id;
                                // other users with the stored email, URL-encoded, and password.
                                // Both calls send the device type, token and name, and are made
                                // without a session.
                                if (PreferenceManager.isFBLogin(mActivity)) {
                                    url = getString(R.string.getUserFacebookLoginAction_url)
                                            + "facebookid="
                                            + PreferenceManager.getFBUserId(mActivity)
                                            + "&device="
                                            + getString(R.string.android)
                                            + "&identifier="
                                            + PreferenceManager.getDeviceToken(mActivity)
                                            + "&authorized=1&name="
                                            + PreferenceManager.getDeviceName(mActivity);
                                    response1 = BaseWebService.getInstance()
                                            .getWithoutSession(url);
                                } else {
                                    url = getString(R.string.login_url) + "email="
                                            + Uri.encode(PreferenceManager.getLoginUserName(mActivity))
                                            + "&password="
                                            + PreferenceManager.getLoginPassword(mActivity)
                                            + "&device="
                                            + getString(R.string.android)
                                            + "&identifier="
                                            + PreferenceManager.getDeviceToken(mActivity)
                                            + "&authorized=1&name="
                                            + PreferenceManager.getDeviceName(mActivity);
                                    response1 = BaseWebService.getInstance()
                                            .getWithoutSession(url);
                                }
                                // A 503 from the login call ends the activity and opens the
                                // maintenance screen as a new task that clears the old one.
                                if (response1.code == 503) {
                                    mActivity.finish();
                                    intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                } else if (response1.code == 200) {
                                    if (!TextUtils.isEmpty(response1.content)) {
                                        DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                        if (!isRelogged) {
                                            isRelogged = true;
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

                        // A 503 from the list request ends the activity and opens the maintenance
                        // screen in a fresh task.
                        case 503:
                            mActivity.finish();
                            intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            break;

                        // When there is no connection, the response content is shown as a toast;
                        // other status codes fall through silently.
                        case BaseWebService.NO_CONNECTION:
                            showToast(response.content);
                            break;
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }

        /**
         * Parses response.content into tempLoungesList while holding its lock. The list is cleared
         * first, so each parse stages one page only, and entries for which DataParseUtils returns
         * null are skipped.
         */
        private void parseData() throws JSONException {
            jsonObj = new JSONObject(response.content);
            JSONArray jar1 = jsonObj.getJSONArray("lounges");
            synchronized (tempLoungesList) {
                tempLoungesList.clear();
                for (int k = 0; k < jar1.length(); k++) {
                    JSONObject jObj = jar1.getJSONObject(k);
                    MesLounges lounges = DataParseUtils.parseLounges(jObj);
                    if (lounges != null) {
                        tempLoungesList.add(lounges);
                    }
                }
            }
        }

        /**
         * Moves staged rows into loungesList on the UI thread. A first load clears loungesList and
         * scrolls back to the top; a later page appends. When nothing is staged the rows are left
         * as they are.
         */
        public void showDetails() {
            if (tempLoungesList != null && tempLoungesList.size() > 0) {
                if (isFirstLoad) {
                    loungesList.clear();
                }
                loungesList.addAll(tempLoungesList);
                loungesAdapter.notifyDataSetChanged();

                if (isFirstLoad) {
                    lounges_listView.setSelectionAfterHeaderView();
                }
            }
            // The base class counter and the pull indicator are updated even when nothing new
            // arrived, so a pull that fetches an empty page still ends its spinner.
            TotalMyChasse = loungesList.size();
            pull_to_refresh_lounges_lv.onRefreshComplete();
        }
    }

    /**
     * Sends one membership or deletion request for a single hunt. The shared action flags choose
     * the request, and on success onPostExecute either removes the hunt locally or reloads the
     * list.
     */
    private class DeleteLoungeDoInBackround extends AsyncTask<Void, Void, Void> {
        private WebResponse response, response1;
        private Intent intent;
        private MesLounges lounge;
        /**
         * Allows at most one retry of the request after a successful re-login following a 401.
         */
        private boolean retried;

        public DeleteLoungeDoInBackround(MesLounges lounge) {
            this.lounge = lounge;
        }

        @Override
        protected void onPreExecute() {
            // Preset to 400, so that a run where no flag selects a request, or one that throws
            // before assignment, is never treated as a success.
            response = new WebResponse();
            response.code = 400;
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
            // Results are applied only while the fragment is attached, and only on a 200 answer;
            // any other code just closes the progress dialog.
            if (isAdded()) {
                showProgressDialog(false);
                if (response.code == 200) {
                    if (isLoungeDelete || isUnscribeLounge || isAnnuler || isRefuser) {
                        // The row of that hunt: a reload meanwhile holds new items.
                        for (int i = loungesList.size() - 1; i >= 0; i--)
                            if (loungesList.get(i).getLoungeId() == lounge.getLoungeId())
                                loungesList.remove(i);
                        loungesAdapter.notifyDataSetChanged();
                        // Once the last row is gone the cache is emptied, so the next first load
                        // has nothing to publish; the filter below then finds empty content and
                        // skips.
                        if (loungesList.size() == 0) {
                            writeJsonfile(MES_CHASSE_HISTORY_CACHE_FILE, "");
                        }
                        try {
                            // The cached JSON is rewritten without the removed hunt, so a later
                            // first load from the cache does not bring it back. Entries are copied
                            // in order, and only when the cached array is non-empty.
                            String content = loadJsonFile(MES_CHASSE_HISTORY_CACHE_FILE);
                            if (!TextUtils.isEmpty(content)) {
                                JSONObject jObj = new JSONObject(content);
                                if (jObj.has("lounges")) {
                                    JSONArray jArr = jObj.getJSONArray("lounges");
                                    int size = jArr.length();
                                    if (size > 0) {
                                        JSONArray newArray = new JSONArray();
                                        for (int i = 0; i < size; i++) {
                                            JSONObject currentObj = jArr.getJSONObject(i);
                                            // The "id" field is read as text and compared with the
                                            // hunt id as text, so a cached id 42 and a hunt id 42
                                            // both give "42", and that entry is dropped.
                                            String id = currentObj.getString("id");
                                            if (!id.equalsIgnoreCase(String.valueOf(lounge.getLoungeId()))) {
                                                newArray.put(currentObj);
                                            }
                                        }
                                        jObj.put("lounges", newArray);
                                        writeJsonfile(MES_CHASSE_HISTORY_CACHE_FILE, jObj.toString());
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        loadData();
                    }
                }
            }
        }

        public void getWebserviceDetails() {
            try {
                String url;
                // A delete sends DELETE to the lounge URL with the hunt id. The other actions use
                // the user's join URL for the hunt: DELETE to leave, cancel or refuse, and POST
                // with no body to accept.
                if (isLoungeDelete) {
                    url = getString(R.string.lounges_url) + "/" + lounge.getLoungeId();
                    response = BaseWebService.getInstance().delete(url);
                } else {
                    url = getString(R.string.lounges_url) + "/"
                            + PreferenceManager.getUserId(mActivity) + "/" + getString(R.string.join_url) + "/" + lounge.getLoungeId();
                    if (isUnscribeLounge || isAnnuler || isRefuser) {
                        response = BaseWebService.getInstance().delete(url);
                    } else if (isAccepter) {
                        response = BaseWebService.getInstance().post(url, null);
                    }
                }
                switch (response.code) {
                    case 200: {
                        // Removal actions also delete the hunt from the local HuntDB by id, on the
                        // worker thread, before onPostExecute updates the list and the cache.
                        if (isLoungeDelete || isUnscribeLounge || isAnnuler || isRefuser) {
                            HuntDB.getInstance().delete(lounge.getLoungeId());
                        }
                        break;
                    }
                    // A 503 closes the activity and opens the maintenance screen as a new task.
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        break;
                    // The same re-login flow as the list task: without saved login the user is
                    // disconnected, and with saved login the user logs in again and the request is
                    // retried once.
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
                                url = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity)
                                        + "&device="
                                        + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                            } else {
                                url = getString(R.string.login_url)
                                        + "email="
                                        + Uri.encode(PreferenceManager.getLoginUserName(mActivity))
                                        + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity)
                                        + "&device="
                                        + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                            }

                            if (response1.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } else if (response1.code == 200) {
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                    // The retry runs the whole method again with the same flags,
                                    // so it sends the same request; retried stops a second 401
                                    // from looping.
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
                    // Any other code, including the preset 400 when no request was made, shows the
                    // response content as a toast.
                    default:
                        showToast(response.content);
                        break;
                }

            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }
    }
}
