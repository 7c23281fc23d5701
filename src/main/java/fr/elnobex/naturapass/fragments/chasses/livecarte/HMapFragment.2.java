package fr.elnobex.naturapass.fragments.chasses.livecarte;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.kyleduo.switchbutton.SwitchButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.database.PublicationDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.jaldalia.widget.floatbutton.FloatingActionButton;
import fr.jaldalia.widget.floatbutton.FloatingActionMenu;

public class HMapFragment extends HMapBaseFragment implements View.OnClickListener,
        SensorEventListener, OnMapReadyCallback {

    private String currentUserId = "";
    private PublicationDB db;


    private DisplayImageOptions markerEmpty;
    private DisplayImageOptions options_avatar;
    private DisplayImageOptions options_photo;

    private ImageView btn_zoom_in;
    private ImageView btn_zoom_out;
    private String loungeTag = null;
    private RelativeLayout bg_alpha;
    private boolean isFromPush = false;
    private PullToRefreshListView lsDiscussion;
    private ListView listView;

    private ImageView ivMyLocation, btn_menu;
    private LinearLayout comment_layout;
    private EditText comment_ediitext;
    private ImageButton btn_messenger_send;
    private FloatingActionMenu fabMenu;
    private FloatingActionButton fabButtonMeteo;
    private FloatingActionButton fabButtonVent;
    private FloatingActionButton fabButtonFavorite;
    private FloatingActionButton fabButtonSearch;
    private FloatingActionButton fabButtonPrinter;
    private FloatingActionButton fabButtonCamera;
    private FloatingActionButton fabMenuButton;
    private FloatingActionButton fabButtonType;

    private RelativeLayout rl_menu;
    private TextView no_data_tv;
    private View bg_transparent;

    private LinearLayout ll_scale_bar;
    private ProgressBar progressBar;
    private ImageView btn_refresh;
    private ImageView btn_rdv;

    private TextView tvNoFilterSelected;
    private TextView tvCount;
    private TextView tvMinZoom;
    private InputMethodManager imm;
    private GetMediaLocal getMediaLocalTask = null;
    private SensorManager mSensorManager;
    private TouchableWrapper mTouchView;
    private FloatingActionMenu fabMenuMain;
    private FloatingActionButton fabActionAmis;
    private FloatingActionButton fabActionFavorite;
    private FloatingActionButton fabActionGroup;
    private FloatingActionButton fabActionAgenda;
    private FloatingActionButton fabActionDiscussion;
    private FloatingActionButton fabActionPublication;
    private FloatingActionButton fabActionFavoritePlace;
    private SwitchButton filter_enabled;
    private TextView tvfilter_detail,tvfilter_text_status;
    private View filter_status;
    private boolean isLocked;

    private boolean isFilterQui;
    private boolean isFilterQuoi;
    private boolean isFilterQuand;
    private String search;
    private boolean isFirstLoadButton;
    private int filterCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        SupportMapFragment f = (SupportMapFragment) this
                .getChildFragmentManager().findFragmentById(R.id.mapFragment);
        if (f != null)
            mActivity.getSupportFragmentManager().beginTransaction().remove(f)
                    .commit();


        final View rootView = inflater.inflate(R.layout.live_map_fragment,
                container, false);

        mSensorManager = (SensorManager) mActivity
                .getSystemService(Context.SENSOR_SERVICE);


        filter_enabled = (SwitchButton) rootView.findViewById(R.id.filter_enabled);
        tvfilter_detail = (TextView) rootView.findViewById(R.id.filter_detail);
        tvfilter_text_status = (TextView) rootView.findViewById(R.id.filter_text_status);
        filter_status = (View) rootView.findViewById(R.id.filter_status);


        fabMenu = (FloatingActionMenu) rootView.findViewById(R.id.menu_float);
        fabMenuButton = (FloatingActionButton) rootView
                .findViewById(R.id.menu_button);

        fabButtonSearch = (FloatingActionButton) rootView.findViewById(R.id.action_search);
        fabButtonPrinter = (FloatingActionButton) rootView.findViewById(R.id.action_print);
        fabButtonType = (FloatingActionButton) rootView.findViewById(R.id.action_map_type);

        fabButtonFavorite = (FloatingActionButton) rootView
                .findViewById(R.id.action_favorite);

        fabButtonMeteo = (FloatingActionButton) rootView.findViewById(R.id.action_meteo);
        fabButtonVent = (FloatingActionButton) rootView.findViewById(R.id.action_vent);
        fabButtonCamera = (FloatingActionButton) rootView.findViewById(R.id.action_camera);

        filter_enabled.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is set by updateFilterStatus when it flips the switch itself. The
                // callback that flip causes is consumed here and the flag is cleared, so restoring
                // the saved state never wipes the filters or opens the filter dialog.
                if (!isFirstLoadButton) {
                    // Turning the switch off clears every stored filter preference and then
                    // reloads the media with no filter. Turning it on does not filter anything by
                    // itself; it only opens the dialog where filters are chosen.
                    if (!isChecked) {
                        PreferenceUtils.remove("filter_value", mActivity);
                        PreferenceUtils.remove("moi_displayshare", mActivity);
                        PreferenceUtils.remove("amis_displayshare", mActivity);
                        PreferenceUtils.remove("person_filter_value", mActivity);
                        PreferenceUtils.remove("group_filter_value", mActivity);
                        PreferenceUtils.remove("hunt_filter_value", mActivity);
                        PreferenceUtils.remove("filter_category_enabled", mActivity);
                        PreferenceUtils.remove("filter_category_value", mActivity);
                        PreferenceUtils.remove("filter_quand", mActivity);
                        PreferenceUtils.remove("filter_time_value", mActivity);
                        PreferenceUtils.remove("tmp_filter_time_value", mActivity);
                        search = "";
                        updateFilterStatus(true);
                        tvNoFilterSelected.setVisibility(View.GONE);

                        // Any load still running is cancelled first, so an older, filtered result
                        // cannot land after the unfiltered one.
                        if (getMediaLocalTask != null) {
                            getMediaLocalTask.cancel(true);
                        }
                        getMediaLocalTask = new GetMediaLocal(true);
                        getMediaLocalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    } else {
                        showFilterDialogFragment();
                    }
                } else {
                    isFirstLoadButton = false;
                }
            }
        });
        fabMenu.setMenuButtonColorNormal(ContextCompat.getColor(mActivity, R.color.map_live_actionbar));
        fabMenu.setMenuButtonColorPressed(ContextCompat.getColor(mActivity, R.color.map_live_actionbar));
        fabMenu.setVisibility(View.INVISIBLE);
        fabMenuButton.setOnClickListener(this);
        fabButtonSearch.setOnClickListener(this);
        fabButtonPrinter.setOnClickListener(this);
        fabButtonType.setOnClickListener(this);
        fabButtonFavorite.setOnClickListener(this);
        fabButtonMeteo.setOnClickListener(this);
        fabButtonVent.setOnClickListener(this);
        fabMenuButton.setOnClickListener(this);

        filter_status.setOnClickListener(this);

        fabButtonCamera.setOnClickListener(this);

        // bg_alpha is assigned further down. This listener reads the field only when a toggle
        // happens, so no toggle may occur before that assignment.
        fabMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                if (!opened) {
                    fabMenu.setVisibility(View.INVISIBLE);
                    fabMenuButton.setVisibility(View.VISIBLE);
                }
                bg_alpha.setVisibility(opened ? View.VISIBLE : View.GONE);
            }
        });
        fabMenu.setClosedOnTouchOutside(true);
        fabMenu.setAnimated(true);

        bg_alpha = (RelativeLayout) rootView.findViewById(R.id.bg_alpha);
        fabActionAmis = (FloatingActionButton) rootView.findViewById(R.id.action_amis);
        fabActionAgenda = (FloatingActionButton) rootView.findViewById(R.id.action_agenda);
        fabActionGroup = (FloatingActionButton) rootView.findViewById(R.id.action_groupe);
        fabActionDiscussion = (FloatingActionButton) rootView.findViewById(R.id.action_discussion);
        // This looks up the same id as fabButtonFavorite, so both fields refer to one view and its
        // click listener is set twice.
        fabActionFavorite = (FloatingActionButton) rootView.findViewById(R.id.action_favorite);
        fabActionPublication = (FloatingActionButton) rootView.findViewById(R.id.action_publication);
        fabActionFavoritePlace = (FloatingActionButton) rootView.findViewById(R.id.action_favorite_1);
        fabActionAmis.setOnClickListener(this);
        fabActionAgenda.setOnClickListener(this);
        fabActionGroup.setOnClickListener(this);
        fabActionDiscussion.setOnClickListener(this);
        fabActionFavorite.setOnClickListener(this);
        fabActionPublication.setOnClickListener(this);
        fabActionFavoritePlace.setOnClickListener(this);
        fabMenuMain = (FloatingActionMenu) rootView.findViewById(R.id.menu_map);
        fabMenuMain.setMenuButtonColorNormal(ContextCompat.getColor(mActivity, R.color.map_live_actionbar));
        fabMenuMain.setMenuButtonColorPressed(ContextCompat.getColor(mActivity, R.color.map_live_actionbar));
        // Opening the main menu closes the other one without animation, so at most one menu and
        // one dimmed overlay are shown at a time.
        fabMenuMain.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                bg_alpha.setVisibility(opened ? View.VISIBLE : View.GONE);
                if (opened) {
                    fabMenu.close(false);
                }
            }
        });
        fabMenu.setClosedOnTouchOutside(true);
        fabMenu.setAnimated(true);

        // Reset on every view creation, so the live filter always starts off when this screen
        // opens.
        PreferenceUtils.saveBoolean("live_filter_value",
                false, mActivity);
        comment_layout = (LinearLayout) rootView
                .findViewById(R.id.comment_layout);
        comment_ediitext = (EditText) rootView
                .findViewById(R.id.comment_ediitext);
        btn_messenger_send = (ImageButton) rootView
                .findViewById(R.id.btn_messenger_send);
        bg_transparent = rootView.findViewById(R.id.bg_transparent);
        btn_menu = (ImageView) rootView.findViewById(R.id.button);
        rl_menu = (RelativeLayout) rootView.findViewById(R.id.view);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        btn_refresh = (ImageView) rootView.findViewById(R.id.btn_refresh);
        btn_rdv = (ImageView) rootView.findViewById(R.id.btn_rdv);

        no_data_tv = (TextView) rootView.findViewById(R.id.no_data_tv);


        lsDiscussion = (PullToRefreshListView) rootView
                .findViewById(R.id.discussion);
        listView = lsDiscussion.getRefreshableView();


        // Swallows clicks so they don't reach the views underneath
        bg_transparent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        ll_scale_bar = (LinearLayout) rootView.findViewById(R.id.ll_scale_bar);

        imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);


        ivMyLocation = (ImageView) rootView
                .findViewById(R.id.carte_ic_ressentrer);
        btn_zoom_in = (ImageView) rootView.findViewById(R.id.btn_zoom_in);
        btn_zoom_out = (ImageView) rootView.findViewById(R.id.btn_zoom_out);

        tvNoFilterSelected = (TextView) rootView
                .findViewById(R.id.no_filter_selected);
        tvMinZoom = (TextView) rootView.findViewById(R.id.min_zoom);
        tvCount = (TextView) rootView.findViewById(R.id.hotlist);
        // count is 0 means no badge; any other value shows it.
        tvCount.setVisibility(count == 0 ? View.GONE : View.VISIBLE);

        bg_transparent.setVisibility(View.GONE);
        tvMinZoom.setVisibility(View.GONE);
        tvNoFilterSelected.setVisibility(View.GONE);
        currentUserId = PreferenceManager.getUserId(mActivity);
        db = PublicationDB.getInstance();
        // Reset on every view creation, like live_filter_value above.
        PreferenceUtils.saveBoolean(
                "filter_category_hunt_enabled", false,
                mActivity);

        ivMyLocation.setOnClickListener(this);
        btn_menu.setOnClickListener(this);
        btn_messenger_send.setOnClickListener(this);
        comment_ediitext.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

            }
        });

        // The corner radius is half the avatar size, which turns square images into circles. For
        // example, an 80 px avatar gets a 40 px radius.
        options_avatar = new DisplayImageOptions.Builder()
                .displayer(
                        new RoundedBitmapDisplayer((int) mActivity.getResources()
                                .getDimension(
                                        R.dimen.choix_image_width_height) / 2))
                .showImageOnLoading(R.drawable.avatar_circle)
                .showImageForEmptyUri(R.drawable.avatar_circle)
                .showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // Photos fall back to a transparent drawable while loading, on an empty URI and on
        // failure, so nothing visible is shown in those cases.
        options_photo = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.transparn)
                .showImageForEmptyUri(R.drawable.transparn)
                .showImageOnFail(R.drawable.transparn).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .build();


        btn_refresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                refreshData();
            }
        });


        // The touch wrapper, not rootView, is returned as the fragment's view, so getView() yields
        // the wrapper.
        mTouchView = new TouchableWrapper(mActivity);
        mTouchView.addView(rootView);

        // IN_SAMPLE_INT decodes by whole-number power-of-two subsampling, which is cheaper than
        // exact scaling for marker images.
        markerEmpty = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        btn_rdv.setOnClickListener(HMapFragment.this);

        final boolean isAdminUser = PreferenceManager.getIsAdminUser(getActivity());
        // The agenda and group actions are offered only to admin users. Everyone else has them
        // removed from the layout with GONE.
        if (isAdminUser) {
            fabActionAgenda.setVisibility(View.VISIBLE);
            fabActionGroup.setVisibility(View.VISIBLE);
        } else {
            fabActionAgenda.setVisibility(View.GONE);
            fabActionGroup.setVisibility(View.GONE);
        }

        setupViews(rootView, true);
        setupViews(rl_menu, false);
        overrideBoldFonts(fabMenu);
        if (getArguments() != null) {
            loungeObject = getArguments().getParcelable("chasseObject");
            loungeID = getArguments().getInt("chasseID", 0);
            // Only an id and no parcelled object means the screen was opened from a notification.
            // The lounge then has to be loaded, and the live discussion is opened once after that.
            if (loungeObject == null && loungeID > 0)
                isFromPush = true;
            parseArguments(0, new BaseFragment.GetObjectListener() {

                @Override
                public void onFailed(String message) {
                }

                @Override
                public void onCompleted(String jsonobj) {
                    // A null payload means nothing was fetched, and loungeObject may still have
                    // come from the arguments. Everything below depends only on loungeObject.
                    if (jsonobj != null) {
                        parseObject(0, jsonobj);
                    }
                    if (loungeObject != null) {
                        loungeID = loungeObject.getLoungeId();
                        setupHeaderView(rootView, loungeObject);
                        loungeTag = loungeObject.getLoungeTag();
                        //Verify limit chat
                        MesLounges lounges = HuntDB.getInstance().get(loungeID);
                        if (lounges != null) {
                            // A non-admin in a lounge that disallows chat gets a read-only chat:
                            // the send button and input are disabled and the hint explains the
                            // limit. isLocked keeps that state for later checks.
                            if (lounges.getIsAdmin() == 0 && lounges.getAllowAddChat() == 0) {
                                isLocked = true;
                                btn_messenger_send.setEnabled(false);
                                comment_ediitext.setEnabled(false);
                                comment_ediitext.setHint(R.string.chasses_chat_hint_limit_chat);
                            }
                            if (lounges.getIsAdmin() == 0 && lounges.getAllowAdd() == 0) {
                                fabActionPublication.setVisibility(View.GONE);
                            } else {
                                fabActionPublication.setVisibility(View.VISIBLE);
                            }
                            loungeObject.setAllowAdd(lounges.getAllowAdd());
                            loungeObject.setAllowAddChat(lounges.getAllowAddChat());
                        }
                        //Load local live discussion
                        new GetLiveDiscussionInLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        initSocketIO();
                        // Reset before opening the discussion so a later completion does not open
                        // it again.
                        if (isFromPush) {
                            isFromPush = false;
                            callLiveDiscussionFragment();
                        }
                        boolean isAdmin = false;
                        // Subscriber access 3 counts as admin for publishing.
                        if (loungeObject.getSubscriberAccess() == 3) {
                            isAdmin = true;
                        }
                        // This decides the final visibility of the publication action and
                        // overrides the HuntDB-based choice above. By this point allowAdd has
                        // already been copied from the local record when one exists.
                        if (loungeObject.getAllowAdd() == 1 || isAdmin) {
                            fabActionPublication.setVisibility(View.VISIBLE);
                        } else {
                            fabActionPublication.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
        lsDiscussion.setMode(PullToRefreshBase.Mode.BOTH);
        lsDiscussion
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

                    @Override
                    public void onPullDownToRefresh(final PullToRefreshBase<ListView> refreshView) {
                        refresh(false);
                    }

                    @Override
                    public void onPullUpToRefresh(final PullToRefreshBase<ListView> refreshView) {
                        refresh(true);
                    }

                    // isResetData is false for pull-down and true for pull-up.
                    public void refresh(boolean isResetData) {
                        // Offline, the refresh has to be ended explicitly, or the pull-to-refresh
                        // indicator keeps spinning.
                        if (!ConnectivityUtils.isConnected(mActivity)) {
                            lsDiscussion.onRefreshComplete();
                        } else {
                            new GetLiveDiscussion(false, isResetData)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }

                    }

                });
        // The second argument makes this a timed event. Its duration runs until the matching end
        // call.
        FlurryAgent.logEvent(HMapFragment.class.getName(), true);
        // Sets the initial switch state from the stored filters. A programmatic check here is
        // absorbed by the isFirstLoadButton flag and does not reach the dialog.
        updateFilterStatus(true);
        overrideBoldFonts(fabMenuMain);
        return mTouchView;
    }

    private void updateFilterStatus(boolean updateStatus) {
        // filterCount runs from 0 to 4, one point each for QUI, QUOI, QUAND and a non-empty search
        // text. For example, QUI plus a search text gives 2, which selects the "many" status text
        // and the detail "QUI ? MOTS-CLES".
        filterCount = 0;
        isFilterQui = PreferenceUtils.getBoolean("filter_value", false, mActivity);
        isFilterQuoi = PreferenceUtils.getBoolean("filter_category_enabled", false, mActivity);
        isFilterQuand = PreferenceUtils.getBoolean("filter_quand", false, mActivity);
        search = PreferenceUtils.getString("tmp_filter_search_value", "", mActivity);
        if (isFilterQui) {
            filterCount++;
        }
        if (isFilterQuoi) {
            filterCount++;
        }
        if (isFilterQuand) {
            filterCount++;
        }
        if (!TextUtils.isEmpty(search)) {
            filterCount++;
        }
        // Captured before setChecked so the code below can tell whether this call flipped the
        // switch. setChecked only fires the listener when the state actually changes.
        boolean isButtonStatus = filter_enabled.isChecked();
        if (filterCount > 0) {
            filter_enabled.setChecked(true);
            if (filterCount > 1) {
                tvfilter_text_status.setText(mActivity.getString(R.string.txt_map_filter_enabled_many));
            } else {
                tvfilter_text_status.setText(mActivity.getString(R.string.txt_map_filter_enabled));
            }
            // The labels are joined in a fixed order (QUI, QUOI, QUAND, MOTS-CLES), with " ? "
            // between two labels and no separator before the first.
            String detail = "";
            if (isFilterQui) {
                detail += "QUI";
            }
            if (isFilterQuoi) {
                if (TextUtils.isEmpty(detail)) {
                    detail += "QUOI";
                } else {
                    detail += " ? QUOI";
                }
            }
            if (isFilterQuand) {
                if (TextUtils.isEmpty(detail)) {
                    detail += "QUAND";
                } else {
                    detail += " ? QUAND";
                }
            }
            if (!TextUtils.isEmpty(search)) {
                if (TextUtils.isEmpty(detail)) {
                    detail += "MOTS-CLES";
                } else {
                    detail += " ? MOTS-CLES";
                }
            }
            tvfilter_detail.setText(detail);
        } else {
            filter_enabled.setChecked(false);
            tvfilter_text_status.setText(mActivity.getString(R.string.txt_map_filter_disabled));
            tvfilter_detail.setVisibility(View.GONE);
        }
        // Ignore the next switch callback when this update changed the switch state itself
        if (updateStatus) {
            if (isButtonStatus != filter_enabled.isChecked()) {
                isFirstLoadButton = true;
            } else {
                isFirstLoadButton = false;
            }
        } else {
            isFirstLoadButton = false;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The map fragment is expected to be declared in live_map_fragment. If it is absent,
        // getMapAsync throws a NullPointerException.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.mapFragment);
        // onMapReady on this fragment receives the map once it is available.
        mapFragment.getMapAsync(this);

    }

}
