/*
 * Shows the user's hunts in a pull-to-refresh list, with a floating menu of creation shortcuts and
 * a header bar that pushes the other hunt screens on top through fragment transactions. loadData
 * starts GetLoungesDoInBackground, which can show the locally stored hunts at once through
 * publishProgress and then fetches pages of twenty from the server. Both steps fill the shared
 * loungesList that LoungesAdapter draws row by row. Row buttons enter, edit, delete or leave a
 * hunt, and DeleteLoungeDoInBackround removes the row once the server answers 200. On a 401, both
 * tasks either disconnect or log in again with the stored login and retry once.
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
 * My hunts: the current and coming hunts of the user (lounges/owning), kept in HuntDB for offline
 * use. Root of the hunt area: the other hunt list screens are opened on top of it.
 */
public class MesChasseFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Log tag for the exceptions caught in getView and in both tasks.
     */
    private final String TAG = MesChasseFragment.class.getName();
    private PullToRefreshListView pull_to_refresh_lounges_lv;
    private ListView lounges_listView;
    private LoungesAdapter loungesAdapter;
    private DisplayImageOptions options;
    /**
     * Backing list shared by the adapter and both tasks; it is only changed on the UI thread
     * (onProgressUpdate, showDetails from onPostExecute, the delete task's onPostExecute), and its
     * size is read in the background as the offset of the next page.
     */
    private ArrayList<MesLounges> loungesList = new ArrayList<>();
    private View rootView;
    /**
     * Kept as a field because onClick and the toggle listener both act on the menu after
     * onCreateView returns.
     */
    private FloatingActionMenu fabMenuMain;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.mes_salon_layout, container, false);

        TextView mes_salon_tv = (TextView) rootView.findViewById(R.id.mes_chasse_tv);
        pull_to_refresh_lounges_lv = (PullToRefreshListView) rootView.findViewById(R.id.listView);
        lounges_listView = pull_to_refresh_lounges_lv.getRefreshableView();
        // Only pulling at the bottom end fires onRefresh, which loads the next page and appends it
        // rather than reloading from the top.
        pull_to_refresh_lounges_lv.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        FloatingActionButton fabActionAgenda = (FloatingActionButton) rootView.findViewById(R.id.action_agenda);
        FloatingActionButton fabActionGroup = (FloatingActionButton) rootView.findViewById(R.id.action_groupe);
        rootView.findViewById(R.id.action_amis).setOnClickListener(this);
        rootView.findViewById(R.id.action_discussion).setOnClickListener(this);
        rootView.findViewById(R.id.action_publication).setOnClickListener(this);
        rootView.findViewById(R.id.action_favorite_1).setOnClickListener(this);
        fabActionAgenda.setOnClickListener(this);
        fabActionGroup.setOnClickListener(this);

        fabMenuMain = (FloatingActionMenu) rootView.findViewById(R.id.menu_float);
        // Normal and pressed colours are the same, so the menu button does not change colour on
        // press.
        fabMenuMain.setMenuButtonColorNormal(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
        fabMenuMain.setMenuButtonColorPressed(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
        fabMenuMain.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                // Dims the screen behind the menu while it is open and clears the dim when it
                // closes.
                fabMenuMain.setBackgroundColor(ContextCompat
                        .getColor(mActivity, opened ? R.color.alpha_black_bg : android.R.color.transparent));
            }
        });
        fabMenuMain.setClosedOnTouchOutside(true);
        fabMenuMain.setAnimated(true);

        // The agenda (create hunt) and group buttons are shown only when the stored admin flag is
        // set; the other actions are always visible.
        boolean isAdminUser = PreferenceManager.getIsAdminUser(getActivity());
        fabActionAgenda.setVisibility(isAdminUser ? View.VISIBLE : View.GONE);
        fabActionGroup.setVisibility(isAdminUser ? View.VISIBLE : View.GONE);

        // The placeholder is used while loading, for an empty URI and on failure. Images are drawn
        // with a 90 px rounded corner and cached on disk and in memory, and RGB_565 uses two bytes
        // per pixel instead of four.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.profile_noimg_new)
                .showImageForEmptyUri(R.drawable.profile_noimg_new)
                .showImageOnFail(R.drawable.profile_noimg_new).displayer(new RoundedBitmapDisplayer(90))
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheOnDisk(true).considerExifParams(true)
                .cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        // The adapter is attached before loadData so the list can be drawn as soon as the task
        // posts rows.
        loungesAdapter = new LoungesAdapter(mActivity);
        lounges_listView.setAdapter(loungesAdapter);

        // First load: shows a progress dialog, reads the local store, and fetches from offset 0
        // when online.
        loadData();

        pull_to_refresh_lounges_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                if (InternetConnection.isConnected(mActivity)) {
                    // isFirstLoad false: no progress dialog and no local read, and the page is
                    // requested at offset loungesList.size() and appended.
                    new GetLoungesDoInBackground(false, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Without this call the pull spinner would stay on screen, since no task runs
                    // to end it in onPostExecute.
                    pull_to_refresh_lounges_lv.onRefreshComplete();
                    CommonMethods.showToastNoNetwork(mActivity);
                }
            }
        });

        setupViews(rootView, true);
        handleChasseHeaderBar(rootView);
        mes_salon_tv.setTypeface(helevita_bold);
        // Marks the "my hunts" tab as active and greys the other three tab icons and labels.
        ic_my_chasse.setImageResource(R.drawable.ic_mes_chasse_active);
        ic_search_chasse.setImageResource(R.drawable.ic_search_chasse_inactive);
        ic_history_chasse.setImageResource(R.drawable.ic_chasse_history_inactive);
        ic_chasse_invite.setImageResource(R.drawable.ic_invite_chasse_inactive);
        tv_my_chasse.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
        tv_search_chasse.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_history_chasse.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_invite_chasse.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        overrideBoldFonts(fabMenuMain);

        // Opened by the floating "add hunt" button of another screen: go straight to the creation
        if (getArguments() != null && getArguments().getBoolean("Add_New")) {
            // The flag is reset in the arguments bundle, which stays with the fragment. When the
            // view is recreated, for example on coming back from the back stack, the creation
            // screen does not open again.
            getArguments().putBoolean("Add_New", false);
            showCreateChasse();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A joined or newly created hunt changes which rows exist, so it triggers a full reload.
        // The other three flags only redraw the current rows. Only the first matching flag is
        // handled on each resume. Each redraw flag is cleared here, while loadData clears the
        // first two only when online.
        if (PreferenceManager.isParticipated(mActivity) || PreferenceManager.isLoungeCreated(mActivity)) {
            refreshView();
        } else if (PreferenceManager.isSubscriberParticipationUpdated(mActivity)) {
            PreferenceManager.setSubscriberParticipationUpdated(false, mActivity);
            updateView();
        } else if (PreferenceManager.isLoungeUpdated(mActivity)) {
            PreferenceManager.setLoungeUpdated(false, mActivity);
            updateView();
        } else if (PreferenceManager.isUpdateLoungeInfo(mActivity)) {
            PreferenceManager.setUpdateLoungeInfo(false, mActivity);
            updateView();
        }
        // Badge count stored under CHASSE_NOTIFY_COUNT, 0 when absent.
        int count = PreferenceUtils.getInt("CHASSE_NOTIFY_COUNT", 0, mActivity);
        showChasseRequestCount(count, false);
    }

    @Override
    public void onClick(View v) {
        // The friend, group, discussion, favourite-place and publication actions go to helpers
        // that receive the menu. Only the agenda branch closes the menu here itself.
        switch (v.getId()) {
            case R.id.action_amis:
                addAmis(fabMenuMain);
                break;
            case R.id.action_agenda:
                showCreateChasse();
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

    private void showCreateChasse() {
        // add rather than replace keeps this fragment under the creation screen, and the
        // back-stack entry returns to it on Back.
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, new CreateChasseFragmentStep1(), "CreateChasseFragmentStep1");
        ft.addToBackStack(null);
        ft.commit();
    }


    public void refreshView() {
        loadData();
    }

    /**
     * Redraws the rows from loungesList as it is, without fetching anything.
     */
    public void updateView() {
        if (loungesAdapter != null) {
            loungesAdapter.notifyDataSetChanged();
        }
    }

    private void loadData() {
        // Online: the participation and creation flags are cleared, then the local store and the
        // server are both read. Offline: a toast is shown and only the local store is read.
        // Because response.code then stays 400, onPostExecute never replaces the local rows.
        if (ConnectivityUtils.isConnected(mActivity)) {
            PreferenceManager.setParticipated(false, mActivity);
            PreferenceManager.setLoungeCreated(false, mActivity);
            new GetLoungesDoInBackground(true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            CommonMethods.showToastNoNetwork(mActivity);
            new GetLoungesDoInBackground(true, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Pushes a hunt screen over this one on the back stack, so Back returns to this list.
     */
    private void showScreen(BaseFragment fg, String tag) {
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, tag);
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showMyChasse() {
        // Already on this tab, so the button only scrolls the list back to its first item.
        lounges_listView.setSelectionAfterHeaderView();
    }

    @Override
    protected void showAllChasse() {
        showScreen(new TousLesChasseFragment(), "TousLesChasseFragment");
    }

    @Override
    protected void showHistoryChasse() {
        showScreen(new MesChasseHistoryFragment(), "MesChasseHistoryFragment");
    }

    @Override
    protected void showChasseIntiveScreen() {
        showScreen(new ChasseAcceptInviteFragment(), "ChasseAcceptInviteFragment");
    }

    @Override
    protected void showChasseCommonSettings() {
        showScreen(new ChasseCommonSettings(), "ChasseCommonSettings");
    }

    /**
     * Access level 3 is treated as admin here, the same test getView uses to show the admin
     * controls. Unlike the other screens pushed from here, this one gets a named back-stack entry.
     */
    protected void editChasse(MesLounges lounges) {
        Bundle args = new Bundle();
        args.putInt("chasseID", lounges.getLoungeId());
        args.putString("from", "MesChasse");
        args.putBoolean("isAdmin", lounges.getSubscriberAccess() == 3);
        args.putParcelable("chasseObject", lounges);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        EditChasseMainFragment fg = new EditChasseMainFragment();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "EditChasseMainFragment");
        ft.addToBackStack("EditChasseMainFragment");
        ft.commit();
    }

    /**
     * Asks before deleting the hunt (admin) or leaving it (member).
     */
    private void confirmDeleteOrQuit(final MesLounges lounges, final boolean isDelete) {
        // The network check comes before the dialog, so no confirmation is shown while offline.
        if (!InternetConnection.isConnected(mActivity)) {
            CommonMethods.showToastNoNetwork(mActivity);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(isDelete ? getString(R.string.app_name) : getString(R.string.quit_lounge_title));
        builder.setMessage(isDelete ? getString(R.string.alert_lounge_delete) : getString(R.string.quit_lounge_message));
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The task removes the row itself in onPostExecute, and only after a 200 answer.
                new DeleteLoungeDoInBackround(lounges, isDelete).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.create().show();
    }

    private void showSettingMenu(final MesLounges lounges) {
        // Item 0 edits the hunt; any other index asks to delete it.
        String[] items = {getString(R.string.chasse_edit), getString(R.string.chasse_delete)};
        new AlertDialog.Builder(mActivity).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    editChasse(lounges);
                } else {
                    confirmDeleteOrQuit(lounges, true);
                }
            }
        }).show();
    }

    /**
     * Wraps the meeting coordinates and the hunt name into a Publications object, because
     * ViewMapFragment.createInstance takes that type. The strings are passed as stored and may be
     * empty.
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
     * Reads the fragment's loungesList directly, so notifyDataSetChanged after each change to that
     * list is enough to refresh it.
     */
    public class LoungesAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public LoungesAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
         * Holds the row's child views so a recycled row skips the findViewById calls.
         */
        class ViewHolder {
            TextView chassename_tv, access_tv, waiting_tv, desc_tv, meet_date_tv, fin_date_tv, map_tv, share_tv, members_tv,
                    access_tv2, leave_tv, meet_date_title_tv, fin_date_title_tv, location_title_tv, admin_title_tv, admin_access_salon_tv;
            ImageView profile_image, participation_image, setting_button;
            LinearLayout layout_access, layout_exit, admin_layout_access, admin_layout_administer, map_layout,
                    members_layout, access1_layout, access0_layout, waiting_layout, rl_setting_button;
            RelativeLayout admin_top_layout;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            // Inflation, view lookup, fonts and the settings icon happen only for a new row; a
            // recycled row takes its holder from the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.mes_salon_listitem, parent, false);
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
                viewHolder.admin_layout_administer = (LinearLayout) convertView.findViewById(R.id.admin_layout_administer);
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
                viewHolder.setting_button.setImageResource(R.drawable.fab_outils);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // A recycled row still shows the previous hunt, so each field below is set or hidden
            // in every branch. The visibility resets before the admin test exist for the same
            // reason.
            final MesLounges lounges = loungesList.get(position);
            String profileImgUrl = lounges.getPhoto();

            // The literal string "null" coming from the server is treated like an empty name.
            if (!TextUtils.isEmpty(lounges.getLoungeName()) && !lounges.getLoungeName().equals("null")) {
                viewHolder.chassename_tv.setText(lounges.getLoungeName());
            } else {
                viewHolder.chassename_tv.setText("");
            }
            viewHolder.desc_tv.setText(TextUtils.isEmpty(lounges.getDescription()) ? "" : lounges.getDescription());

            // Access 0 shows private, 1 semi-private and 2 public.
            if (lounges.getAccess() == 0) {
                viewHolder.share_tv.setText(getString(R.string.mes_private));
            } else if (lounges.getAccess() == 1) {
                viewHolder.share_tv.setText(getString(R.string.mes_semi_private));
            } else if (lounges.getAccess() == 2) {
                viewHolder.share_tv.setText(getString(R.string.mes_public));
            }

            // A photo value that does not start with "http" is treated as a relative path and
            // appended to BaseWebService.getBaseImageUrl(); an empty or "null" value shows the
            // placeholder.
            if (!TextUtils.isEmpty(profileImgUrl) && !profileImgUrl.equals("null")) {
                imageLoader.displayImage(profileImgUrl.startsWith("http") ? profileImgUrl
                        : BaseWebService.getBaseImageUrl() + profileImgUrl, viewHolder.profile_image, options);
            } else {
                viewHolder.profile_image.setImageResource(R.drawable.profile_noimg_new);
            }

            // The address is preferred. If there is none but both coordinates are set, the text
            // reads "Lat. <lat> Long. <lon>". Otherwise the map line is hidden.
            if (!TextUtils.isEmpty(lounges.getMeetingAddress()) && !lounges.getMeetingAddress().equals("null")) {
                viewHolder.map_layout.setVisibility(View.VISIBLE);
                viewHolder.map_tv.setText(lounges.getMeetingAddress());
            } else if (!TextUtils.isEmpty(lounges.getMeetingLon()) && !TextUtils.isEmpty(lounges.getMeetingLat())) {
                viewHolder.map_layout.setVisibility(View.VISIBLE);
                viewHolder.map_tv.setText("Lat. " + lounges.getMeetingLat() + " Long. " + lounges.getMeetingLon());
            } else {
                viewHolder.map_layout.setVisibility(View.GONE);
            }
            // The listener is set again on every bind so it captures this position's hunt and not
            // the one the recycled row showed before.
            viewHolder.map_tv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openOnMap(lounges.getMeetingLat(), lounges.getMeetingLon(), lounges.getLoungeName());
                }
            });

            // More than one participant uses the plural string and exactly one the singular; zero
            // or a negative count hides the line.
            if (lounges.getNbParticipants() > 1) {
                viewHolder.members_layout.setVisibility(View.VISIBLE);
                viewHolder.members_tv.setText(lounges.getNbParticipants() + " " + getString(R.string.participant_plur));
            } else if (lounges.getNbParticipants() == 1) {
                viewHolder.members_layout.setVisibility(View.VISIBLE);
                viewHolder.members_tv.setText(lounges.getNbParticipants() + " " + getString(R.string.participant_single));
            } else {
                viewHolder.members_layout.setVisibility(View.GONE);
            }

            // Bottom padding gives the space between cards.
            convertView.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.margin));
            try {
                String createdDate = lounges.getMeetingDate();
                String endDate = lounges.getEndDate();
                // Both dates are converted only when the meeting date is set. A converted value
                // that splits into four space-separated parts, such as "d m y hh:mm", is shown as
                // "d m y", then R.string.to, then hh:mm with ':' replaced by R.string.h. Any other
                // shape is shown as converted. Any exception is logged and leaves the date texts
                // unchanged.
                if (createdDate != null && createdDate.length() != 0 && !createdDate.equals("null")) {
                    createdDate = DateUtils.convertFranceToLocalTime(createdDate);
                    endDate = DateUtils.convertFranceToLocalTime(endDate);
                    String[] date1 = createdDate.split(" ");
                    String[] date2 = endDate.split(" ");
                    if (date1.length == 4) {
                        createdDate = date1[0] + " " + date1[1] + " " + date1[2] + " " + getString(R.string.to) + " " + date1[3].replace(":", getString(R.string.h));
                    }
                    if (date2.length == 4) {
                        endDate = date2[0] + " " + date2[1] + " " + date2[2] + " " + getString(R.string.to) + " " + date2[3].replace(":", getString(R.string.h));
                    }
                    viewHolder.meet_date_tv.setText(createdDate);
                    viewHolder.fin_date_tv.setText(endDate);
                } else {
                    viewHolder.meet_date_tv.setText("");
                    viewHolder.fin_date_tv.setText("");
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }

            // Participation 1 shows the participate icon and 2 the pre-participate icon; every
            // other value shows not participating.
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

            // These three optional parts are hidden first, and only the admin branch shows them
            // again.
            viewHolder.admin_top_layout.setVisibility(View.GONE);
            viewHolder.rl_setting_button.setVisibility(View.GONE);
            viewHolder.waiting_layout.setVisibility(View.GONE);
            // Subscriber access 3 gets the admin header with the owner's name in bold through
            // Html.fromHtml, the admin action layout and the settings button. The pending count
            // appears only for a semi-private hunt (access 1) with at least one request; for
            // example, 3 uses the plural string and 1 the singular.
            if (lounges.getSubscriberAccess() == 3) {
                viewHolder.admin_top_layout.setVisibility(View.VISIBLE);
                viewHolder.access0_layout.setVisibility(View.VISIBLE);
                viewHolder.access1_layout.setVisibility(View.GONE);
                viewHolder.admin_title_tv.setText(Html.fromHtml(getString(R.string.admin_by) + " <b>" + lounges.getOwnerFirstName() + " " + lounges.getOwnerLastName() + "</b>"));
                viewHolder.rl_setting_button.setVisibility(View.VISIBLE);
                if (lounges.getAccess() == 1 && lounges.getNbPending() > 0) {
                    viewHolder.waiting_layout.setVisibility(View.VISIBLE);
                    viewHolder.waiting_tv.setText(lounges.getNbPending() + " " + getString(lounges.getNbPending() > 1
                            ? R.string.person_en_attente : R.string.person_en_attente_single));
                }
            } else {
                viewHolder.access0_layout.setVisibility(View.GONE);
                viewHolder.access1_layout.setVisibility(View.VISIBLE);
            }

            // One listener is shared by the access button, the admin access button and the name,
            // and all three open the hunt's wall.
            View.OnClickListener enterListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enterMurChasse(lounges, lounges.getLoungeId());
                }
            };
            viewHolder.layout_access.setOnClickListener(enterListener);
            viewHolder.admin_layout_access.setOnClickListener(enterListener);
            viewHolder.chassename_tv.setOnClickListener(enterListener);

            viewHolder.admin_layout_administer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editChasse(lounges);
                }
            });
            viewHolder.rl_setting_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSettingMenu(lounges);
                }
            });
            // The exit button leaves the hunt (isDelete false). The admin settings menu offers
            // delete instead.
            viewHolder.layout_exit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDeleteOrQuit(lounges, false);
                }
            });
            return convertView;
        }
    }

    /**
     * Shows the hunts kept in HuntDB first, then the pages of lounges/owning, which are stored
     * back into HuntDB.
     */
    private class GetLoungesDoInBackground extends AsyncTask<Void, Void, Void> {
        /**
         * response starts at code 400 in onPreExecute, so onPostExecute shows server rows only
         * when the last request ended with 200. retried allows one re-login retry for each task.
         */
        private Intent intent;
        private WebResponse response, response1;
        private boolean isFirstLoad;
        private boolean isLoadFromServer;
        private ArrayList<MesLounges> cachedList;
        /**
         * Collects the parsed page in the background; it is merged into loungesList only on the UI
         * thread in showDetails.
         */
        private ArrayList<MesLounges> tempLoungesList = new ArrayList<>();
        private boolean retried;

        public GetLoungesDoInBackground(boolean isFirstLoad, boolean isLoadFromServer) {
            this.isFirstLoad = isFirstLoad;
            this.isLoadFromServer = isLoadFromServer;
        }

        @Override
        protected void onPreExecute() {
            // Only the first load shows the dialog. A pull refresh already shows its own spinner.
            if (isFirstLoad) {
                showProgressDialog(true, true);
            }
            tempLoungesList.clear();
            response = new WebResponse();
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A detached fragment skips all work, since getString and the other fragment calls
            // need an attached activity.
            if (isAdded()) {
                if (isFirstLoad) {
                    cachedList = HuntDB.getInstance().get();
                    // The locally stored hunts are posted only when there are some.
                    // onProgressUpdate shows them and dismisses the dialog early, and a successful
                    // first-load fetch later clears and replaces them in showDetails.
                    if (cachedList.size() > 0) {
                        publishProgress();
                    }
                }
                if (isLoadFromServer) {
                    getWebserviceDetails();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                if (response.code == 200) {
                    showDetails();
                }
                pull_to_refresh_lounges_lv.onRefreshComplete();
                showProgressDialog(false);
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            if (isAdded()) {
                loungesList.clear();
                loungesList.addAll(cachedList);
                loungesAdapter.notifyDataSetChanged();
                // Keeps the shared TotalMyChasse count equal to the number of rows shown.
                TotalMyChasse = loungesList.size();
                showProgressDialog(false);
            }
        }

        public void getWebserviceDetails() {
            try {
                // The offset is 0 on first load and the current row count otherwise. For example,
                // after 20 rows the next pull asks for limit=20&offset=20.
                String url = getString(R.string.lounges_url) + "/" + getString(R.string.owning_url)
                        + "?limit=20&offset=" + (isFirstLoad ? 0 : loungesList.size());
                response = BaseWebService.getInstance().get(url);
                // 200 parses the page, 401 tries to renew the session, and 503 switches to the
                // maintenance screen. A lost connection shows a toast. Any other code leaves
                // response as is, so nothing is shown.
                switch (response.code) {
                    case 200:
                        if (!TextUtils.isEmpty(response.content)) {
                            parseData();
                        }
                        break;
                    case 401:
                        // Without a saved login the session id is cleared and deConnect runs on
                        // the UI thread, because this code runs on the task's worker thread.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            // Re-login uses the stored Facebook id when the user signed in that
                            // way, and otherwise the stored email (URI-encoded) and password, each
                            // with the device token and device name.
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity)
                                        + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                            } else {
                                url = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity))
                                        + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android)
                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                            }
                            // Sent without the session, since the current session was just refused
                            // with 401.
                            response1 = BaseWebService.getInstance().getWithoutSession(url);
                            if (response1.code == 503) {
                                // Finishes this activity and starts MaintenanceActivity as a new
                                // task that clears the old one, so Back cannot return to it.
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } else if (response1.code == 200) {
                                if (!TextUtils.isEmpty(response1.content)) {
                                    // After the login answer is saved, the page request runs once
                                    // more. The retry overwrites response, so onPostExecute sees
                                    // its result. If the retry gets 401 again, retried stops a
                                    // third request.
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
                                // Any other re-login code shows the server's text as a toast.
                                showToast(response1.content);
                            }
                        }
                        break;
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        break;
                    case BaseWebService.NO_CONNECTION:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }

        private void parseData() throws JSONException {
            // The body must be an object with a "lounges" array; a missing key throws and ends the
            // parse in the catch above.
            JSONObject jsonObj = new JSONObject(response.content);
            JSONArray jar1 = jsonObj.getJSONArray("lounges");
            for (int k = 0; k < jar1.length(); k++) {
                // Entries that parse to null are skipped.
                MesLounges lounges = DataParseUtils.parseLounges(jar1.getJSONObject(k));
                if (lounges != null) {
                    tempLoungesList.add(lounges);
                    // Every parsed hunt is shown, but only those with subscriber access 2 or more
                    // are written to the local store for offline use.
                    if (lounges.getSubscriberAccess() >= 2) {
                        HuntDB.getInstance().add(lounges);
                    }
                }
            }
        }

        public void showDetails() {
            // The first load clears the list, including the locally stored rows shown earlier,
            // before adding the fresh page; later pages are appended.
            if (isFirstLoad) {
                loungesList.clear();
            }
            loungesList.addAll(tempLoungesList);
            loungesAdapter.notifyDataSetChanged();
            TotalMyChasse = loungesList.size();
        }
    }

    /**
     * Deletes the hunt (admin) or takes the user out of it.
     */
    private class DeleteLoungeDoInBackround extends AsyncTask<Void, Void, Void> {
        /**
         * Same response and retry scheme as the list task: code 400 until a request answers, and
         * at most one re-login retry.
         */
        private WebResponse response, response1;
        private Intent intent;
        private MesLounges lounge;
        private boolean isDelete;
        private boolean retried;

        public DeleteLoungeDoInBackround(MesLounges lounge, boolean isDelete) {
            this.lounge = lounge;
            this.isDelete = isDelete;
        }

        @Override
        protected void onPreExecute() {
            // Starts as 400 so a failed or skipped request leaves the list untouched in
            // onPostExecute.
            response = new WebResponse();
            response.code = 400;
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                showProgressDialog(false);
                // Only a 200 answer changes the list. The loop runs from the end, so removing
                // index i leaves the lower indexes it still has to visit unchanged, and every row
                // with that hunt id is removed.
                if (response.code == 200) {
                    // The row of that hunt: a reload meanwhile holds new items.
                    for (int i = loungesList.size() - 1; i >= 0; i--)
                        if (loungesList.get(i).getLoungeId() == lounge.getLoungeId())
                            loungesList.remove(i);
                    loungesAdapter.notifyDataSetChanged();
                    TotalMyChasse = loungesList.size();
                }
            }
        }

        public void getWebserviceDetails() {
            try {
                String url;
                // Delete targets the hunt itself. Leaving targets the user's join entry for that
                // hunt, built from the stored user id. Both are sent as HTTP DELETE.
                if (isDelete) {
                    url = getString(R.string.lounges_url) + "/" + lounge.getLoungeId();
                } else {
                    url = getString(R.string.lounges_url) + "/" + PreferenceManager.getUserId(mActivity) + "/"
                            + getString(R.string.join_url) + "/" + lounge.getLoungeId();
                }
                response = BaseWebService.getInstance().delete(url);
                switch (response.code) {
                    case 200:
                        // The local copy is removed on success for both delete and leave, so an
                        // offline load no longer shows the hunt.
                        HuntDB.getInstance().delete(lounge.getLoungeId());
                        break;
                    case 503:
                        // Same maintenance switch as in the list task.
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        break;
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
                            // Same re-login as the list task: the Facebook id, or the email and
                            // password, with the device details.
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity)
                                        + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                            } else {
                                url = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity))
                                        + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android)
                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                            }
                            response1 = BaseWebService.getInstance().getWithoutSession(url);
                            if (response1.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } else if (response1.code == 200) {
                                if (!TextUtils.isEmpty(response1.content)) {
                                    // Saves the login answer, then repeats the delete once;
                                    // retried prevents a loop if the repeat also gets 401.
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
                    // Every other code shows the response text as a toast, including the
                    // no-connection case.
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                // Failures are only logged; response keeps its last code, which decides in
                // onPostExecute whether the row is removed.
                Logger.e(TAG, "Exception", e);
            }
        }
    }
}
