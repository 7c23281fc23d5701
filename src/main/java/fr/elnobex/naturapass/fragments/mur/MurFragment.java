/*
 * Runs the wall screen: a paged, pull-to-refresh list of publications with a filter switch, a
 * floating action menu and per-post actions such as like, delete, report and blacklist. Posts load
 * from a JSON cache file first (GetPostLocal), which then starts a network load
 * (GetPostDoInBackground). The network load fetches pages of 20 and writes the first page back to
 * the cache file chosen by the current sharing filter. The filter state lives in shared
 * preferences and is re-read by checkFilterStatus into the isFilterQui/Quoi/Quand flags, search
 * and isFilterOn, which decide both the request URL and which cache file is used. Every background
 * task fills its own list or response off the main thread and only changes postList and the
 * adapter in onPostExecute, after checking isAdded.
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.kyleduo.switchbutton.SwitchButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.activity.VideoActivity;
import fr.elnobex.naturapass.activity.ViewPhotoActivity;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.Receiver;
import fr.elnobex.naturapass.bean.ShareUser;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.AddressLoader;
import fr.elnobex.naturapass.common.AddressLoader.AddressLoadingListener;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.GPSUtility;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.AddBlacklistInBackround;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.database.PublicationDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.FriendMurFragment;
import fr.elnobex.naturapass.fragments.PostDetaiFragment;
import fr.elnobex.naturapass.fragments.ViewMapFragment;
import fr.elnobex.naturapass.fragments.carte.FilterDialogFragment;
import fr.elnobex.naturapass.fragments.carte.FilterDialogFragment.MapFilterListener;
import fr.elnobex.naturapass.fragments.pubication.PublierFragment;
import fr.elnobex.naturapass.fragments.pubication.SignalezDialog;
import fr.elnobex.naturapass.fragments.pubication.SignalezDialog.SignalezListener;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase.Mode;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.floatbutton.FloatingActionButton;
import fr.jaldalia.widget.floatbutton.FloatingActionMenu;
import fr.jaldalia.widget.floatbutton.FloatingActionMenu.OnMenuToggleListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnClickListener so that the creation buttons, the floating menu actions and the
 * filter status bar all go through one switch in onClick.
 */
public class MurFragment extends BaseFragment implements OnClickListener {

	/**
	 * Pull-to-refresh wrapper; the real ListView inside it is kept in publicationListView for the
	 * adapter and for scrolling.
	 */
	private PullToRefreshListView pull_to_refresh_publication_lv;

	private ListView publicationListView;

	/**
	 * Renders postList directly; any change to postList must be followed by notifyDataSetChanged
	 * on this adapter.
	 */
	private  PublicationAdapater publicationAdapter;

	/**
	 * The list shown on screen. Background tasks never add to it from their worker thread; they
	 * fill a temporary list that onPostExecute clears and merges in, or that it appends to when
	 * loading a further page.
	 */
	private  ArrayList<Publications> postList = new ArrayList<>();
	private final String TAG = MurFragment.class.getName();

	/**
	 * There are four cache files, one per sharing filter value. GetPostDoInBackground writes them
	 * and GetPostLocal reads them, using the same mapping from the "displayshare" preference, so
	 * the two mappings must stay in step.
	 */
	private  String POSTS_JSON_CACHE_FILE = "POSTS_JSON_CACHE_FILE.json";
	private  String MY_POSTS_JSON_CACHE_FILE = "MY_POSTS_JSON_CACHE_FILE.json";
	private  String AMIS_POSTS_JSON_CACHE_FILE = "AMIS_POSTS_JSON_CACHE_FILE.json";
	private String MOI_AMIS_POSTS_JSON_CACHE_FILE = "MOI_AMIS_POSTS_JSON_CACHE_FILE.json";
	/**
	 * Resolves an address for geolocated posts that arrive without one; getView uses it to fill
	 * the row's address text.
	 */
	private  AddressLoader addressloader = null;

	private RelativeLayout btn_add_photo, btn_add_video, btn_add_geo, btn_favorite;
	private SwitchButton filter_enabled;
	private TextView tvfilter_detail, tvfilter_text_status, tvNofilterSelected;
	private View filter_status;
	/**
	 * Options for post images, with transparent placeholders while loading or on failure.
	 */
	private DisplayImageOptions options;
	/**
	 * Options for owner avatars, drawn round with a circle placeholder.
	 */
	private DisplayImageOptions avatarOptions;
    ProgressBar progressBar;

	/**
	 * Which filter groups are active, as last read from preferences by checkFilterStatus;
	 * isFilterQui also switches the endpoint between "publications" and "publication/filteroff".
	 */
	private boolean isFilterQuand, isFilterQui, isFilterQuoi;

    /**
     * Set by the last pull gesture. While true, the next network load restarts at offset 0 and
     * replaces postList instead of appending to it.
     */
    private boolean isPulldown = false;

	/**
	 * Holds the most recently started network load, so that onDestroyView can cancel it; earlier
	 * tasks are not tracked.
	 */
	GetPostDoInBackground getPostDoInBackground = null;

	private FloatingActionMenu fabMenu;
	private FloatingActionButton fabActionAmis, fabActionAgenda, fabActionGroup, fabActionDiscussion,
            fabActionPublication, fabActionFavorite;

	/**
	 * Keyword filter text. A non-empty value counts as a filter and is sent as the "filter" query
	 * parameter.
	 */
	private String search = "";

	/**
	 * Swallows the first change callback of the filter switch, so that setting the switch state
	 * from code does not act like a user toggle.
	 */
	private boolean isFirstLoadButton = true;
	/**
	 * Number of active filter groups (who, what, when, keywords), from 0 to 4; any value above 1
	 * selects the plural status text.
	 */
	private int filterCount = 0;
	/**
	 * Guards against opening a second filter dialog while one is already showing; the guard is
	 * reset in the dialog's dismiss listener.
	 */
	private boolean isShowDialogFragment = false;

	/**
	 * Builds the wall: binds views and listeners, sets up image options and pull-to-refresh, shows
	 * the admin-only menu actions, then starts the first load based on the saved filter state.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.mur_fragment, container, false);

		// Brings back and recolours the action bar when an earlier screen left it hidden.
		if (!mActivity.getSupportActionBar().isShowing()) {
			mActivity.getSupportActionBar().show();
            setToolbarColorTitle(R.color.mur_green, R.string.mur);
		}

		filter_enabled = (SwitchButton) rootView.findViewById(R.id.filter_enabled);
		tvfilter_detail = (TextView) rootView.findViewById(R.id.filter_detail);
		tvfilter_text_status = (TextView) rootView.findViewById(R.id.filter_text_status);
		filter_status = rootView.findViewById(R.id.filter_status);

		pull_to_refresh_publication_lv = (PullToRefreshListView) rootView.findViewById(R.id.listView);
		tvNofilterSelected = (TextView) rootView.findViewById(R.id.no_filter_selected);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

		// The adapter is attached before any load starts, so the tasks' notifyDataSetChanged calls
		// always reach a bound list.
		publicationAdapter = new PublicationAdapater(mActivity);
		publicationListView = pull_to_refresh_publication_lv.getRefreshableView();
		addressloader = new AddressLoader(mActivity);
		publicationListView.setAdapter(publicationAdapter);

		// Clears the new-post flag, so that the first onResume does not also prepend a publication
		// while the full list is being loaded.
		PreferenceManager.setPostMessageAdded(false, mActivity);
		pull_to_refresh_publication_lv.setShowIndicator(false);

		btn_add_photo = (RelativeLayout) rootView.findViewById(R.id.btn_add_photo);
		btn_add_video = (RelativeLayout) rootView.findViewById(R.id.btn_add_video);
		btn_add_geo = (RelativeLayout) rootView.findViewById(R.id.btn_add_geo);
		btn_favorite = (RelativeLayout) rootView.findViewById(R.id.btn_favorite);

		filter_status.setOnClickListener(this);
		btn_add_photo.setOnClickListener(this);
		btn_add_video.setOnClickListener(this);
		btn_add_geo.setOnClickListener(this);
		btn_favorite.setOnClickListener(this);

		fabActionAmis = (FloatingActionButton) rootView.findViewById(R.id.action_amis);
		fabActionAgenda = (FloatingActionButton) rootView.findViewById(R.id.action_agenda);
		fabActionGroup = (FloatingActionButton) rootView.findViewById(R.id.action_groupe);
		fabActionDiscussion = (FloatingActionButton) rootView.findViewById(R.id.action_discussion);
		fabActionFavorite = (FloatingActionButton) rootView.findViewById(R.id.action_favorite);
		fabActionPublication = (FloatingActionButton) rootView.findViewById(R.id.action_publication);

		fabActionAmis.setOnClickListener(this);
		fabActionAgenda.setOnClickListener(this);
		fabActionGroup.setOnClickListener(this);
		fabActionDiscussion.setOnClickListener(this);
		fabActionFavorite.setOnClickListener(this);
		fabActionPublication.setOnClickListener(this);

		fabMenu = (FloatingActionMenu) rootView.findViewById(R.id.menu_float);
		fabMenu.setMenuButtonColorNormal(ContextCompat.getColor(mActivity, R.color.mur_actionbar_background));
		fabMenu.setMenuButtonColorPressed(ContextCompat.getColor(mActivity, R.color.mur_actionbar_background));

		// Darkens the screen behind the menu while it is open and restores a transparent
		// background when it closes.
		fabMenu.setOnMenuToggleListener(new OnMenuToggleListener() {
			@Override
			public void onMenuToggle(boolean opened) {
				fabMenu.setBackgroundColor(ContextCompat.getColor(mActivity,
						opened ? R.color.alpha_black_bg : android.R.color.transparent));
			}
		});

		// A tap outside the open menu closes it.
		fabMenu.setClosedOnTouchOutside(true);
		fabMenu.setAnimated(true);

		// User toggles of the filter switch. Turning it off wipes every saved filter and reloads;
		// turning it on opens the filter dialog.
		filter_enabled.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The first callback is ignored and only clears the guard, so that later callbacks
				// are treated as user actions.
				if (!isFirstLoadButton) {
					if (!isChecked) {

						/* Make sure we clear all the search values */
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
						PreferenceUtils.remove("tmp_filter_search_value", mActivity);
						// Clears the in-memory keyword too, because checkFilterStatus re-reads it
						// from the preference removed just above.
						search = "";

						// Recomputes isFilterOn, which is now false, and sets the switch off; the
						// switch is already off, so CompoundButton does not fire this listener
						// again.
						updateFilterStatus(true);

						// Empties the list before reloading, so that results from the old filter
						// are not shown while the new load runs.
						if (postList != null) {
							postList.clear();
						}
						publicationAdapter.notifyDataSetChanged();

						// Uses isFilterOn as just recomputed: a filtered view goes to the network
						// when connected, otherwise the cache is read, and GetPostLocal itself
						// moves on to the network when a connection exists.
						if (isFilterOn) {
							if (InternetConnection.isConnected(mActivity)) {
								getPostDoInBackground = new GetPostDoInBackground(true, true);
								getPostDoInBackground.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
							} else {
								(new GetPostLocal()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
							}
						} else {
							(new GetPostLocal()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
						}
					} else {
						// Opening the dialog does not save a filter by itself; if the dialog is
						// dismissed without one, its dismiss handler resets the switch from the
						// saved state.
						showFilterDialogFragment();
					}
				} else {
					isFirstLoadButton = false;
				}
			}
		});

		// RGB_565 uses two bytes per pixel instead of the four of ARGB_8888, which halves the
		// bitmap memory for list images.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.transparn)
				.showImageForEmptyUri(R.drawable.transparn).showImageOnFail(R.drawable.transparn).cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		// The corner radius is half the avatar dimension, which makes the image a circle; for
		// example an 80 px image gets a 40 px radius.
		avatarOptions = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer((int) mActivity.getResources()
						.getDimension(R.dimen.choix_image_width_height) / 2))
				.showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle)
				.showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY)
				.cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		// Set a listener to be invoked when the list should be refreshed.
		pull_to_refresh_publication_lv.setMode(Mode.BOTH);
		// BOTH mode: pulling down reloads the first page, and pulling up at the end of the list
		// loads the next page.
		pull_to_refresh_publication_lv.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Marks the reload as a restart, so that getWebserviceDetails uses offset 0 and
				// showDetails replaces the list.
				isPulldown = true;
				refreshData(refreshView);
			}

			@Override
			public void onPullUpToRefresh(final PullToRefreshBase<ListView> refreshView) {
				// Marks the load as the next page, so that the offset becomes the current postList
				// size and the results are appended.
				isPulldown = false;
				refreshData(refreshView);
			}

			// Shared by both pull directions; always starts the task with isFirstLoad and
			// isShowLoading false, so the pull header is the only loading indicator.
			public void refreshData(PullToRefreshBase<ListView> refreshView) {
				// Shows the time of this refresh in the pull header.
				String label = DateUtils.sdf_output_short_time.format(new Date());
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				if (InternetConnection.isConnected(mActivity)) {
					Logger.i(TAG, "Refresh top data");
					getPostDoInBackground = new GetPostDoInBackground(false, false);
					getPostDoInBackground.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
				} else {
					Logger.i(TAG, "Refresh without network");
					// Offline with an empty list, the request is still started, so that
					// showDetails runs and ends the refresh; with posts on screen the refresh is
					// simply closed.
					if (postList.size() == 0) {
						getPostDoInBackground = new GetPostDoInBackground(false, false);
						getPostDoInBackground.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
					} else {
						Logger.i(TAG, "Refresh without network onRefreshComplete");
						// Without this call the pull header would keep spinning, because no task
						// runs to close it.
						pull_to_refresh_publication_lv.onRefreshComplete();
					}
					showToastNoNetwork();
				}
			}
		});

		// The agenda and group creation actions appear only for admin users; the other menu
		// actions always show.
		boolean isAdminUser = PreferenceManager.getIsAdminUser(getActivity());

		if (isAdminUser) {
			fabActionAgenda.setVisibility(View.VISIBLE);
			fabActionGroup.setVisibility(View.VISIBLE);
		} else {
			fabActionAgenda.setVisibility(View.GONE);
			fabActionGroup.setVisibility(View.GONE);
		}

		setupViews(rootView, true);

		overrideBoldFonts(fabMenu);

		// Must run before the load choice below, because isFilterOn and the filter flags are only
		// filled in by checkFilterStatus.
		checkFilterStatus();

		// Initial load. A filtered view goes straight to the network when connected; otherwise the
		// matching cache file is shown first.
		if (isFilterOn) {
			if (InternetConnection.isConnected(mActivity)) {
				getPostDoInBackground = new GetPostDoInBackground(true, true);
				getPostDoInBackground.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			} else {
				(new GetPostLocal()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			}
		} else {
			(new GetPostLocal()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		}

		// Starts a timed analytics event, which onDestroyView ends with endTimedEvent under the
		// same name.
		FlurryAgent.logEvent(MurFragment.class.getName(), true);

		return rootView;

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Reads the saved filter groups into fields and counts them. For example, with the who filter
	 * on and a keyword "cerf", filterCount is 2 and isFilterOn is true; with nothing saved both
	 * stay at 0 and false.
	 */
	private void checkFilterStatus() {
		filterCount = 0;
		isFilterQui = PreferenceUtils.getBoolean("filter_value", false, mActivity);
		isFilterQuoi = PreferenceUtils.getBoolean("filter_category_enabled", false, mActivity);
		isFilterQuand = PreferenceUtils.getBoolean("filter_quand", false, mActivity);
		// The keyword comes from the temporary search key, which the switch-off handler also
		// removes.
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

		isFilterOn = filterCount > 0 ? true : false;
	}

	/**
	 * Syncs the filter bar with the saved state. The switch is set on or off, the status text
	 * becomes singular or plural, and the detail line lists active groups in the fixed order QUI,
	 * QUOI, QUAND, MOTS-CLES, joined by the separator string.
	 */
	private void updateFilterStatus(boolean updateStatus) {

		checkFilterStatus();

		// Records the switch state before setChecked below, which may fire the change listener.
		boolean isButtonStatus = filter_enabled.isChecked();

		if (isFilterOn) {
			filter_enabled.setChecked(true);
			if (filterCount > 1)
				tvfilter_text_status.setText(mActivity.getString(R.string.txt_map_filter_enabled_many));
			else
				tvfilter_text_status.setText(mActivity.getString(R.string.txt_map_filter_enabled));

			// Example: with the who filter and a keyword active, detail starts as "QUI" and the
			// separator plus "MOTS-CLES" is appended; the first active group is added without a
			// separator.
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
			tvfilter_detail.setVisibility(View.VISIBLE);
		} else {
			filter_enabled.setChecked(false);
			tvfilter_text_status.setText(mActivity.getString(R.string.txt_map_filter_disabled));
			tvfilter_detail.setVisibility(View.GONE);
		}

		// Every path ends with isFirstLoadButton false, so any later toggle by the user reaches
		// the real branches of the switch listener.
		if (updateStatus) {
			if (isButtonStatus != filter_enabled.isChecked()) {
				isFirstLoadButton = false; // setChecked above has already called the listener
			} else {
				isFirstLoadButton = false;
			}
		} else {
			isFirstLoadButton = false;
		}
	}

	/**
	 * Applies changes made on other screens: it re-syncs the filter bar, reloads after a blacklist
	 * change, and then handles at most one of: a new post, an updated comment, an edited post or a
	 * deleted post, in that priority.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Logger.i(TAG, "call onResume");

        setToolbarColorTitle(R.color.mur_green, R.string.mur);
		updateFilterStatus(true);

		// The flag is removed before reloading, so the reload happens once; when offline the flag
		// is still dropped and no reload runs.
		final boolean isBlacklistUpdate = PreferenceUtils.getBoolean("blacklist_update", false, mActivity);
		if (isBlacklistUpdate) {
			PreferenceUtils.remove("blacklist_update", mActivity);
			if (InternetConnection.isConnected(mActivity)) {
				getPostDoInBackground = new GetPostDoInBackground(true, true);
				getPostDoInBackground.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			}
		}

		// Each flag is reset before it is acted on, so a later resume does not repeat the same
		// update.
		if (PreferenceManager.isPostMessageAdded(mActivity)) {
			PreferenceManager.setPostMessageAdded(false, mActivity);
			updatePublicationLocally();
		} else if (PreferenceManager.isCommentUpdated(mActivity)) {
			PreferenceManager.setCommentUpdated(false, mActivity);
			updateview();
		} else if (PreferenceManager.isPostMessageEdited(mActivity)) {
			PreferenceManager.setPostMessageEdited(false, mActivity);
			updateview();
		} else if (!TextUtils.isEmpty(PreferenceUtils.getString("deleted_publication_id", null, mActivity))) {
			final String postId = PreferenceUtils.getString("deleted_publication_id", null, mActivity);
			// Leaving the loop with break right after remove keeps the for-each iterator from
			// being advanced over a list that has just been changed, which would throw
			// ConcurrentModificationException.
			for (Publications pub : postList) {
				if (pub.getPostId().equals(postId)) {
					postList.remove(pub);
					publicationAdapter.notifyDataSetChanged();
					break;
				}
			}

			removePubFromJsonCacheFile(POSTS_JSON_CACHE_FILE, postId);
			PreferenceUtils.saveString("deleted_publication_id", null, mActivity);
		}
	}

	/**
	 * Opens the filter dialog with the current keyword. Applying a filter reloads the list;
	 * dismissing it, whether applied or not, clears the dialog's temporary keys and re-syncs the
	 * filter bar.
	 */
	private void showFilterDialogFragment() {

		if (!isShowDialogFragment) {
			isShowDialogFragment = true;
			FilterDialogFragment dFragment = new FilterDialogFragment(mActivity, new MapFilterListener() {
				@Override
				public void isFilterData(boolean isFilter, String searchText) {
					search = searchText;

					if (isFilter) {
						// Re-reads the filters the dialog saved, so that isFilterOn and the flags
						// match before the load below builds its URL.
						updateFilterStatus(true);
						if (postList != null) {
							postList.clear();
						}
						publicationAdapter.notifyDataSetChanged();
						if (isFilterOn) {
							if (InternetConnection.isConnected(mActivity)) {
								getPostDoInBackground = new GetPostDoInBackground(true, true);
								getPostDoInBackground.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
							} else {
								(new GetPostLocal()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
							}
						} else {
							(new GetPostLocal()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
						}
					}
				}
			}, R.style.CustomDialog, NPConstants.FROM_MUR, search);
			dFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					isShowDialogFragment = false;
					// The tmp_ keys are the dialog's working copies of the filter values; they are
					// removed here so a later dialog starts from the saved values.
					PreferenceUtils.remove("tmp_filter_value", mActivity);
					PreferenceUtils.remove("tmp_moi_displayshare", mActivity);
					PreferenceUtils.remove("tmp_amis_displayshare", mActivity);
					PreferenceUtils.remove("tmp_person_filter_value", mActivity);
					PreferenceUtils.remove("tmp_group_filter_value", mActivity);
					PreferenceUtils.remove("tmp_hunt_filter_value", mActivity);
					PreferenceUtils.remove("tmp_filter_category_enabled", mActivity);
					PreferenceUtils.remove("tmp_filter_category_value", mActivity);
					PreferenceUtils.remove("tmp_filter_quand", mActivity);
					// Brings the switch back in line with the saved filters; if the user toggled
					// it on and then cancelled with nothing saved, it is set back off.
					updateFilterStatus(false);
				}
			});
			dFragment.show();
		}
	}

	/**
	 * Routes taps on the creation buttons, the menu actions and the filter bar. A transaction is
	 * begun for every tap but only committed in the photo and video cases.
	 */
	@Override
	public void onClick(View v) {
		FragmentManager manager = mActivity.getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		switch (v.getId()) {

		case R.id.btn_add_photo:
			Fragment gf = PublierFragment.getInstance(null, NPConstants.FROM_MUR, PublierFragment.ADD_PHOTO);
			// add with addToBackStack keeps this fragment and its list under the new screen, and
			// back returns to them as they were.
			ft.add(R.id.content_frame, gf, "PublierFragment");
			ft.addToBackStack(null);
			ft.commit();
			break;

		case R.id.btn_add_video:
			gf = PublierFragment.getInstance(null, NPConstants.FROM_MUR, PublierFragment.ADD_VIDEO);
			ft.add(R.id.content_frame, gf, "PublierFragment");
			ft.addToBackStack(null);
			ft.commit();

			break;

		case R.id.btn_add_geo:
			// Adding a location needs GPS on and both coarse and fine location permission;
			// otherwise permission is requested, and the result is delivered through the
			// activity's permission callback.
			if (GPSUtility.isGPSOn(mActivity)) {
				if (checkPermission(mActivity, "android.permission.ACCESS_COARSE_LOCATION")
						&& checkPermission(mActivity, "android.permission.ACCESS_FINE_LOCATION")) {
					addLocation();
				} else {
					ActivityCompat
							.requestPermissions(mActivity,
									new String[] { "android.permission.ACCESS_COARSE_LOCATION",
											"android.permission.ACCESS_FINE_LOCATION" },
									PERMISSION_LOCATION_REQUEST_CODE);
				}
			} else {
				CommonMethods.showAlert(mActivity, getString(R.string.error_gps_off));
			}
			break;

		// Each of these menu actions receives the menu so that it can be closed after the action.
		case R.id.action_amis:
			addAmis(fabMenu);
			break;

		case R.id.action_agenda:
			addAgenda(fabMenu);
			break;

		case R.id.action_groupe:
			addGroup(fabMenu);
			break;

		case R.id.action_discussion:
			addDiscussion(fabMenu);
			break;

		case R.id.action_favorite:
			addFavoritePlace(fabMenu);
			break;

		case R.id.action_publication:
			addNewPublication(NPConstants.FROM_DASHBOARD); // the flow ends back on the wall
			fabMenu.close(true);
			break;

		// Tapping the filter status bar opens the same dialog as turning the switch on.
		case R.id.filter_status:
			showFilterDialogFragment();
			break;

		default:
			break;
		}
	}
	/**
	 * Appends each parsed item of the "publications" array to tmpPostList and skips nulls. A parse
	 * error is only printed, so the items parsed before it stay in the list.
	 */
	private void parseJsonPost(String jsonContent, ArrayList<Publications> tmpPostList) {
		try {
			JSONObject jobj = new JSONObject(jsonContent);
			JSONArray publicationArray = jobj.getJSONArray("publications");

			for (int k = 0; k < publicationArray.length(); k++) {
				JSONObject jPublicationObj = publicationArray.getJSONObject(k);

				Publications pub = DataParseUtils.parsePublication(jPublicationObj);

				if (pub != null) {
					tmpPostList.add(pub);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the post detail over the wall, passing false as the last flag; the comment area of a
	 * row opens it with true instead.
	 */
	private void startPostDetailScreen(Publications post) {
		PostDetaiFragment frag = PostDetaiFragment.getInstance(post, null, null, NPConstants.FROM_MUR, false);
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.addToBackStack(null);
		ft.add(R.id.content_frame, frag, "DetailFragment").commit();
	}

	// Converts a "d/d,m/m,s/s" rational coordinate into decimal degrees
	private Float convertToDegree(String stringDMS) {
		String[] DMS = stringDMS.split(",", 3);

		String[] stringD = DMS[0].split("/", 2);
		Double D0 = new Double(stringD[0]);
		Double D1 = new Double(stringD[1]);
		Double FloatD = D0 / D1;

		String[] stringM = DMS[1].split("/", 2);
		Double M0 = new Double(stringM[0]);
		Double M1 = new Double(stringM[1]);
		Double FloatM = M0 / M1;

		String[] stringS = DMS[2].split("/", 2);
		Double S0 = new Double(stringS[0]);
		Double S1 = new Double(stringS[1]);
		Double FloatS = S0 / S1;

		return new Float(FloatD + (FloatM / 60) + (FloatS / 3600));
	}

	/**
	 * Copies comment and like data from a post received elsewhere onto the first post in the list
	 * with the same id (compared ignoring case), then redraws. A null post, or an id not found,
	 * changes nothing.
	 */
	public void updateviewFromNotification(Publications post) {
		if (post != null) {
			for (Publications pubs : postList) {
				if (pubs.getPostId().equalsIgnoreCase(post.getPostId())) {
					pubs.setComments(post.getComments());
					pubs.setTotalComments(post.getTotalcomments());
					pubs.setUnLikesCount(post.getUnLikesCount());
					pubs.setLikesCount(post.getLikesCount());
					break;
				}
			}
			if (publicationAdapter != null) {
				publicationAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Binds postList to rows of publication_listitem and owns the per-post popup menu. Every row
	 * action works on the Publications object captured for that row.
	 */
	public class PublicationAdapater extends BaseAdapter {

		private LayoutInflater inflater = null;
		private Context context;

		public PublicationAdapater(Context context) {
			this.context = context;
			inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Reads the outer postList on each call, so the row count follows any change once
			// notifyDataSetChanged is called.
			return postList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the Publications object; code that needs the post
			// reads postList directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Shows the per-post menu next to the settings icon. The owner of a post sees edit and
		 * delete; other users see report and blacklist. While it is open the icon is shown active
		 * and the row is highlighted.
		 */
		public void displayPopupWindow(final View parent, final ImageView anchorView, final Publications pubs) {
			final PopupWindow popupWindow = new PopupWindow(mActivity);
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(R.layout.mur_popup_window, null);
			view.setBackgroundResource(R.drawable.bg_popup_post);

			RelativeLayout rlEditer = (RelativeLayout) view.findViewById(R.id.rl_editer);
			RelativeLayout rlSupprimer = (RelativeLayout) view.findViewById(R.id.rl_supprimer);
			RelativeLayout rlSigaler = (RelativeLayout) view.findViewById(R.id.rl_sigaler);
			RelativeLayout rlBlacklister = (RelativeLayout) view.findViewById(R.id.rl_blacklist);
			OnClickListener onClickListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The popup is closed before each action, so that the dialog or screen it
					// opens is not drawn under it.
					popupWindow.dismiss();
					switch (v.getId()) {
					case R.id.rl_editer:
						FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
						EditListFragment fg = EditListFragment.getInstance(pubs, null, null, NPConstants.FROM_MUR);
						ft.addToBackStack("EditListFragment");
						ft.add(R.id.content_frame, fg, "EditListFragment").commit();
						break;

					case R.id.rl_supprimer:
						// Deletion needs a yes in a dialog that cannot be cancelled by tapping
						// outside; only the positive button starts DeletePublication.
						AlertDialog.Builder builderDelete = new AlertDialog.Builder(mActivity);
						builderDelete.setTitle(getResources().getString(R.string.app_name));
						builderDelete.setMessage(getString(R.string.delete_publication));
						builderDelete.setCancelable(false);
						builderDelete.setNegativeButton(getResources().getString(R.string.no),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}
								});
						builderDelete.setPositiveButton(getResources().getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										new DeletePublication(pubs).execute();
									}
								});
						AlertDialog dialogDetele = builderDelete.create();
						dialogDetele.show();
						break;

					case R.id.rl_sigaler:
						// The report dialog passes the user's explanation text to
						// SignalPostDoInBackround.
						SignalezDialog signalezDialog = new SignalezDialog(mActivity, new SignalezListener() {
							@Override
							public void postData(String data) {
								new SignalPostDoInBackround(pubs, data)
										.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
							}
						}, NPConstants.FROM_MUR);
						signalezDialog.show();
						break;

					case R.id.rl_blacklist:
						// The confirmation shows the owner's first and last names in upper case,
						// using the default locale.
						String msg = getString(R.string.add_blacklist_msg,
								pubs.getOwnerFirstName().toUpperCase(Locale.getDefault()) + " "
										+ pubs.getOwnerLastName().toUpperCase(Locale.getDefault()));

						CommonMethods.showConfirmMessageYesNo(mActivity,
								getString(R.string.add_backlist_title), msg, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										new AddBlacklistInBackround(pubs.getOwnerId(), mActivity,
												new AddBlacklistInBackround.AddBlacklistListener() {
													@Override
													public void finish(boolean isfinish) {
														// After a successful blacklist, the first page is
														// reloaded when online, so that the blacklisted
														// owner's posts disappear.
														if (isfinish
																&& ConnectivityUtils.isConnected(mActivity)) {
															new GetPostDoInBackground(true, true)
																	.executeOnExecutor(
																			AsyncTask.THREAD_POOL_EXECUTOR,
																			(Void[]) null);
														}
													}
												}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
									}
								});
						break;
					}

				}
			};

			// Ownership is decided by comparing the owner id with the logged-in user id, ignoring
			// case.
			if (!pubs.getOwnerId().equalsIgnoreCase(PreferenceManager.getUserId(mActivity))) {
				rlEditer.setVisibility(View.GONE);
				rlSupprimer.setVisibility(View.GONE);
			} else {
				rlSigaler.setVisibility(View.GONE);
				rlBlacklister.setVisibility(View.GONE);
			}

			rlEditer.setOnClickListener(onClickListener);
			rlSupprimer.setOnClickListener(onClickListener);
			rlSigaler.setOnClickListener(onClickListener);
			rlBlacklister.setOnClickListener(onClickListener);

			setupViews(view, true);

			popupWindow.setContentView(view);
			// Makes the PopupWindow's own background fully transparent, so only the inflated
			// layout's background shows.
			popupWindow.getBackground().setAlpha(0);

			int width = (int) mActivity.getResources().getDimension(R.dimen.popup_with);
			int margin = (int) mActivity.getResources().getDimension(R.dimen.popup_margin);

			popupWindow.setWidth(width);
			popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			// Outside-touchable and focusable together let a tap outside or the back key dismiss
			// the popup.
			popupWindow.setOutsideTouchable(true);
			popupWindow.setFocusable(true);
			// Undoes the highlight and active icon set when the popup was shown.
			popupWindow.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss() {
					parent.setBackgroundColor(mActivity.getResources().getColor(android.R.color.transparent));
					anchorView.setImageResource(R.drawable.mur_ic_action_setting_post);

				}
			});
			// The negative x offset moves the popup left from the anchor; for example a width of
			// 200 px and a margin of 30 px shift it 170 px, so it opens toward the inside of the
			// screen.
			popupWindow.showAsDropDown(anchorView, -width + margin, 0);
			anchorView.setImageResource(R.drawable.mur_ic_action_setting_post_active);
			parent.setBackgroundResource(R.drawable.bg_setting_post);
		}

		/**
		 * Fills one row. Rows are recycled, so each part is set for its visible state and for its
		 * hidden state, and click listeners are rebound to the current post every time.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;

			String fullName = "";
			// A new row inflates the layout and looks up its views once into a ViewHolder;
			// recycled rows get the holder back from the tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.publication_listitem, null);

				holder = new ViewHolder();

				holder.like_layout = (RelativeLayout) convertView.findViewById(R.id.like_layout);
				holder.publication_comment_layout = (RelativeLayout) convertView
						.findViewById(R.id.publication_comment_layout);
				holder.user_name_tv = (TextView) convertView.findViewById(R.id.username_tv);
				holder.desc_tv = (TextView) convertView.findViewById(R.id.desc_tv);
				holder.date_tv = (TextView) convertView.findViewById(R.id.date_tv);
				holder.address_tv = (TextView) convertView.findViewById(R.id.address_tv);
				holder.latLon_tv = (TextView) convertView.findViewById(R.id.tv_geo);

				holder.geo_layout = (LinearLayout) convertView.findViewById(R.id.layout_geolocation_address);
				holder.geo_layout_lat_lon = (LinearLayout) convertView.findViewById(R.id.layout_geolocation);
				holder.total_likes_tv = (TextView) convertView.findViewById(R.id.total_likes_tv);
				holder.total_comments_tv = (TextView) convertView.findViewById(R.id.total_comments_tv);
				holder.like_bottom_tv = (TextView) convertView.findViewById(R.id.like_bottom_tv);
				holder.comment_bottom_tv = (TextView) convertView.findViewById(R.id.comment_bottom_tv);

				holder.profile_image = (ImageView) convertView.findViewById(R.id.profile_image);
				holder.like_image = (ImageView) convertView.findViewById(R.id.like_image);

				holder.post_image = (ImageView) convertView.findViewById(R.id.post_image);
				holder.play_btn = (ImageView) convertView.findViewById(R.id.play_btn);
				holder.progressBar2 = (ProgressBar) convertView.findViewById(R.id.progressBar1);

				holder.post_layout = (RelativeLayout) convertView.findViewById(R.id.post_layout);

				holder.rl_setting_button = (LinearLayout) convertView.findViewById(R.id.rl_setting_button);
				holder.setting_button = (ImageView) convertView.findViewById(R.id.setting_button);

				holder.llMainContent = (LinearLayout) convertView.findViewById(R.id.second);

				holder.ll_obs = (LinearLayout) convertView.findViewById(R.id.ll_obs);
				holder.tv_obs = (TextView) convertView.findViewById(R.id.tv_obs);
				holder.tv_share = (TextView) convertView.findViewById(R.id.tv_share);

				holder.tv_groups_value = (TextView) convertView.findViewById(R.id.tv_groups_value);
				holder.tv_hunts_value = (TextView) convertView.findViewById(R.id.tv_hunts_value);

				holder.rl_group = (RelativeLayout) convertView.findViewById(R.id.rl_group);
				holder.rl_hunts = (RelativeLayout) convertView.findViewById(R.id.rl_hunts);

				holder.tv_groups = (TextView) convertView.findViewById(R.id.tv_groups);
				holder.tv_hunts = (TextView) convertView.findViewById(R.id.tv_hunts);

				holder.ll_obs_attachments = (LinearLayout) convertView.findViewById(R.id.ll_obs_attachments);
				holder.ll_obs_content = (LinearLayout) convertView.findViewById(R.id.ll_obs_content);

				holder.rl_federation = (RelativeLayout) convertView.findViewById(R.id.rl_federation);
				holder.tv_federation_value = (TextView) convertView.findViewById(R.id.tv_federation_value);

				holder.tv_federation = (TextView) convertView.findViewById(R.id.tv_federation);

				holder.iconShare = (ImageView) convertView.findViewById(R.id.icon_share);
				holder.txtShareTitle = (TextView) convertView.findViewById(R.id.share_title);

				holder.rl_person = (RelativeLayout) convertView.findViewById(R.id.rl_person);
				holder.tv_person = (TextView) convertView.findViewById(R.id.tv_person);
				holder.tv_person_value = (TextView) convertView.findViewById(R.id.tv_person_value);

				// These colours and the bold fonts do not depend on the post, so they are set only
				// when the row is created.
				holder.user_name_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.mur_actionbar_background));
				holder.address_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.mur_actionbar_background));
				holder.latLon_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.mur_actionbar_background));
				holder.tv_obs.setTextColor(ContextCompat.getColor(mActivity, R.color.mur_actionbar_background));

				holder.btn_aller = (LinearLayout) convertView.findViewById(R.id.layout_button_aller);
				holder.txtAller = (TextView) convertView.findViewById(R.id.aller_tv);
				overrideFonts(convertView);
				holder.tv_person.setTypeface(helevita_bold);
				holder.tv_hunts.setTypeface(helevita_bold);
				holder.tv_groups.setTypeface(helevita_bold);
				holder.tv_federation.setTypeface(helevita_bold);
				holder.txtAller.setTypeface(helevita_bold);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Publications post = postList.get(position);

			String firstName = post.getOwnerFirstName();
			String lastName = post.getOwnerLastName();
			// The avatar URL is the base image URL followed by the owner's picture path.
			String profileImgUrl = BaseWebService.getBaseImageUrl() + post.getOwnerProfilePicture();

			holder.user_name_tv.setTypeface(helevita_bold);
			holder.date_tv.setTypeface(helevita_regular);
			holder.desc_tv.setTypeface(helevita_regular);
			holder.like_bottom_tv.setTypeface(helevita_bold);
			holder.comment_bottom_tv.setTypeface(helevita_bold);

			// Resets the settings icon, because a recycled row may still show the active icon left
			// by a popup.
			holder.setting_button.setImageResource(R.drawable.mur_ic_action_setting_post);

			// The word becomes plural only above 1; for example 0 and 1 keep the singular and 2
			// adds "s".
			int totalComment = post.getTotalcomments();
			String commentaires = getString(R.string.comment_ln);
			if (totalComment > 1) {
				commentaires += "s";
			}

			holder.total_likes_tv.setText(post.getLikesCount() + " " + getString(R.string.like));

			holder.total_likes_tv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The likers list opens only when there is at least one like.
					if (post.getLikesCount() > 0) {
						FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
						LikesAmisFragment frag = LikesAmisFragment.getInstance(post.getPostId(), null, null, NPConstants.FROM_MUR);
						ft.addToBackStack(null);
						ft.add(R.id.content_frame, frag, "LikesAmisFragment").commit();
					}
				}
			});

			holder.total_comments_tv.setText(String.valueOf(totalComment) + " " + commentaires);

			// Builds "first last" from whichever parts are present; with only a last name the text
			// starts with a space.
			if (!TextUtils.isEmpty(firstName)) {
				fullName = firstName;
			}

			if (!TextUtils.isEmpty(lastName)) {
				fullName += " " + lastName;
			}

			if (!TextUtils.isEmpty(fullName)) {
				holder.user_name_tv.setText(fullName);
			} else {
				holder.user_name_tv.setText("");
			}

			// Opens the owner's own wall with zeroed friend counts and state "0", and asks that
			// screen to refresh.
			holder.user_name_tv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
					Bundle args = new Bundle();
					args.putString("userId", post.getOwnerId());
					args.putString("userName", post.getOwnerFirstName() + " " + post.getOwnerLastName());
					args.putString("userPhoto", post.getOwnerProfilePicture());
					args.putInt("mutualFriend", 0);
					args.putInt("totalFriend", 0);
					args.putString("state", "0");
					args.putBoolean("isNeedUpdate", true);
					args.putString("userTag", post.getOwnerUserTag());
					FriendMurFragment frag = FriendMurFragment.getInstance(args, null, null, NPConstants.FROM_MUR);
					ft.addToBackStack(null);
					ft.add(R.id.content_frame, frag, "FriendMurFragment").commit();
				}
			});

			if (post.getContent() != null) {
				String content = post.getContent();
				// Newlines become <br/> because Html.fromHtml treats raw newlines as ordinary
				// white space.
				content = content.replaceAll("\n", "<br/>");
				// unescapeJava turns escaped sequences in the stored text back into characters; if
				// it throws on malformed input, the raw text is rendered instead.
				try {
					holder.desc_tv.setText(Html.fromHtml(StringEscapeUtils.unescapeJava(content)));
				} catch (RuntimeException e) {
					holder.desc_tv.setText(Html.fromHtml(content));
				}
				// LinkMovementMethod makes links in the rendered HTML clickable.
				holder.desc_tv.setMovementMethod(LinkMovementMethod.getInstance());

				holder.desc_tv.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						startPostDetailScreen(post);
					}
				});
			} else {
				holder.desc_tv.setText("");
			}

			// A picture path of "null" gives a URL ending in "null", which is skipped, so the
			// circle placeholder stays.
			if (!TextUtils.isEmpty(profileImgUrl) && !profileImgUrl.equals("null")) {

				imageLoader.displayImage(profileImgUrl, holder.profile_image, avatarOptions);
			}

			holder.profile_image.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
					Bundle args = new Bundle();
					args.putString("userId", post.getOwnerId());
					args.putString("userName", post.getOwnerFirstName() + " " + post.getOwnerLastName());
					args.putString("userPhoto", post.getOwnerProfilePicture());
					args.putInt("mutualFriend", 0);
					args.putInt("totalFriend", 0);
					args.putString("state", "0");
					args.putBoolean("isNeedUpdate", true);
					args.putString("userTag", post.getOwnerUserTag());
					FriendMurFragment frag = FriendMurFragment.getInstance(args, null, null, NPConstants.FROM_MUR);
					ft.addToBackStack(null);
					ft.add(R.id.content_frame, frag, "FriendMurFragment").commit();
				}
			});

			holder.like_layout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Liking needs a connection; LikeDoInBackround likes or unlikes depending on
					// the current state of the post.
					if (InternetConnection.isConnected(mActivity)) {
						new LikeDoInBackround(post).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
					} else {
						showToastNoNetwork();
					}
				}
			});

			holder.rl_setting_button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					displayPopupWindow(holder.rl_setting_button, holder.setting_button, post);
				}
			});

			// The icon and label colour show whether the current user likes the post.
			if (post.isUserLike()) {
				holder.like_image.setImageResource(R.drawable.mur_ic_post_like);
				holder.like_bottom_tv.setTextColor(getResources().getColor(R.color.mur_green));
			} else {
				holder.like_image.setImageResource(R.drawable.mur_ic_post_unlike);
				holder.like_bottom_tv.setTextColor(getResources().getColor(R.color.mur_gray_black));
			}

			// A post with no media path hides the whole media area.
			if (post.getMediaPath() != null && post.getMediaPath().length() > 0) {
				String postImgUrl;
				// A photo is shown from its own path, with a spinner while it loads and no play
				// button.
				if (post.getMediaType().equals(Publications.PHOTO_TYPE)) {
					postImgUrl = BaseWebService.getBaseImageUrl() + post.getMediaPath();

					holder.post_layout.setVisibility(View.VISIBLE);

					imageLoader.displayImage(postImgUrl, holder.post_image, options, new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String arg0, View arg1) {
							holder.progressBar2.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
							holder.progressBar2.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
							holder.progressBar2.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingCancelled(String arg0, View arg1) {
							holder.progressBar2.setVisibility(View.GONE);
						}
					});
					holder.play_btn.setVisibility(View.GONE);
				} else {
					// Any non-photo media is treated as video: its thumbnail is the media path
					// with the extension replaced by ".jpeg", so "clips/v.mp4" becomes
					// "clips/v.jpeg"; a path with no dot simply gets ".jpeg" added.
					String fileName = post.getMediaPath();
					int dotIndex = fileName.lastIndexOf('.');
					if (dotIndex >= 0) {
						fileName = fileName.substring(0, dotIndex);
					}
					fileName += ".jpeg";
					postImgUrl = BaseWebService.getBaseImageUrl() + fileName;
					holder.post_layout.setVisibility(View.VISIBLE);

					imageLoader.displayImage(postImgUrl, holder.post_image, options, new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String arg0, View arg1) {
							holder.progressBar2.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
							holder.progressBar2.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
							holder.progressBar2.setVisibility(View.GONE);
							// The play button appears only after the thumbnail has loaded.
							holder.play_btn.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingCancelled(String arg0, View arg1) {
							holder.progressBar2.setVisibility(View.GONE);
						}
					});

				}
			} else {
				holder.post_layout.setVisibility(View.GONE);
			}

			// Date formatting and the location block share one try, so a date parse error also
			// skips the location setup for this row.
			try {
				String createdDate = post.getCreated();
				// Missing dates, including the literal "null", hide the date text; otherwise the
				// date is parsed with sdf_input and shown with sdf_output.
				if (createdDate != null && createdDate.length() != 0 && !createdDate.equals("null")) {
					Date parsedDate = DateUtils.sdf_input.parse(createdDate);
					createdDate = DateUtils.sdf_output.format(parsedDate);
					holder.date_tv.setText(createdDate);
				} else {
					holder.date_tv.setVisibility(View.INVISIBLE);
				}

				// Both location blocks are hidden first and shown again only when this post has
				// the data, which clears what a recycled row showed.
				holder.geo_layout.setVisibility(View.GONE);
				holder.geo_layout_lat_lon.setVisibility(View.GONE);
				// The geolocation flag is the string "true", compared here with case; the Aller
				// button further down compares it ignoring case.
				if (post.getGeoLoc().equals("true")) {
					if (post.getLati() != null && post.getLati().length() > 0 && post.getLongi() != null
							&& post.getLongi().length() > 0) {

						// The coordinates line and the address line both open the post on a map.
						OnClickListener l = new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
								ViewMapFragment mapFrag = ViewMapFragment.createInstance(post, NPConstants.FROM_MUR);
								ft.addToBackStack(null);

								ft.add(R.id.content_frame, mapFrag, "ViewMapFragment").commit();
							}
						};

						String latLon = "";
						// Values of "0.0" are left out and long values are cut, altitude to 6
						// characters and latitude or longitude to 8; for example an altitude of
						// "123.456789" becomes "Alt. 123.45m ".
						if (!TextUtils.isEmpty(post.getAltitude()) && !post.getAltitude().equals("0.0")) {
							latLon += "Alt. "
									+ ((post.getAltitude().length() > 6) ? post.getAltitude().substring(0, 6) : post
											.getAltitude()) + "m ";
						}

						// For example a latitude of "45.1234567" becomes "Lat. 45.12345".
						if (!TextUtils.isEmpty(post.getLati()) && !post.getLati().equals("0.0")) {
							latLon += "Lat. "
									+ ((post.getLati().length() > 8) ? post.getLati().substring(0, 8) : post.getLati());
						}

						if (!TextUtils.isEmpty(post.getLongi()) && !post.getLongi().equals("0.0")) {
							latLon += "  Lng. "
									+ ((post.getLongi().length() > 8) ? post.getLongi().substring(0, 8) : post
											.getLongi());
						}

						final String fLatLon = latLon;

						if (!TextUtils.isEmpty(fLatLon)) {
							holder.latLon_tv.setText(latLon);
							holder.geo_layout_lat_lon.setVisibility(View.VISIBLE);
							holder.geo_layout_lat_lon.setOnClickListener(l);
						} else {
							holder.geo_layout_lat_lon.setVisibility(View.GONE);
						}

						// A stored address is shown directly; otherwise it is looked up from the
						// coordinates, and the address line is shown only after the lookup
						// succeeds.
						final String address = post.getAddress();

						if (!TextUtils.isEmpty(address)) {
							holder.address_tv.setText(address);
							holder.geo_layout.setOnClickListener(l);
							holder.geo_layout.setVisibility(View.VISIBLE);
						} else {
							holder.geo_layout.setVisibility(View.GONE);
							addressloader.DisplayAddress(post.getLati(), post.getLongi(), holder.address_tv,
									new AddressLoadingListener() {

										@Override
										public void onLoadFailed() {
											holder.geo_layout.setVisibility(View.GONE);
										}

										@Override
										public void onLoadCompleted() {
											holder.geo_layout.setVisibility(View.VISIBLE);
										}
									});
						}
					}
				}
			} catch (Exception e) {
				Logger.e(TAG, "Exception", e);
			}

			// Counts the receivers of the first observation; a non-zero count alone is enough for
			// the post to be shown as shared.
			int size = 0;
			ArrayList<Observation> observations = post.getObservation();
			if (observations != null) {
				if (observations != null && observations.size() > 0) {
					Observation observation = post.getObservation().get(0);
					ArrayList<Receiver> federation = observation.listReceiver;
					size = federation.size();
				}
			}

			ArrayList<MesGroupItem> groups = post.getGroupes();
			ArrayList<MesLounges> hunts = post.getHunts();
			ArrayList<ShareUser> persons = post.getUsers();

			ArrayList<MesGroupItem> newGroups = new ArrayList<>();

			// Keeps only the groups accepted by isAddGroupToList and stores the filtered list back
			// on the post, so later redraws start from the filtered list.
			for (MesGroupItem item : groups) {
				if (isAddGroupToList(item)) {
					newGroups.add(item);
				}
			}

			post.setGroupes(newGroups);

			// Empties the list the post held before and reads groups back from the post, so the
			// code below uses the filtered list.
			groups.clear();
			groups = post.getGroupes();

            ArrayList<MesLounges> newMesLounges = new ArrayList<>();

            // Same filtering for hunts, using isAddAgendaToList.
            for (MesLounges item : hunts) {
				if (isAddAgendaToList(item)) {
                    newMesLounges.add(item);
				}
			}

            post.setHunts(newMesLounges);

			hunts.clear();
			hunts = post.getHunts();

			// A post counts as shared when its share code is not "0" or when it has groups, hunts,
			// persons or observation receivers; otherwise the not-shared icon and title are shown
			// and all share details are hidden.
			if (!post.getShare().equals("0") || (groups != null && groups.size() > 0)
					|| (hunts != null && hunts.size() > 0) || (persons != null && persons.size() > 0) || size != 0) {
				holder.iconShare.setImageResource(R.drawable.ic_share_mur);
				holder.txtShareTitle.setVisibility(View.GONE);
				holder.tv_share.setVisibility(View.VISIBLE);

				// Share code "1" shows the second entry of the display array and "3" shows the
				// third; "0" hides the label.
				String[] values = mActivity.getResources().getStringArray(R.array.publication_share_display);
				if (post.getShare().equals("0"))
					holder.tv_share.setVisibility(View.GONE);
				else if (post.getShare().equals("1"))
					holder.tv_share.setText(values[1]);
				else if (post.getShare().equals("3"))
					holder.tv_share.setText(values[2]);

				// Names are joined with ", " and nothing follows the last one; for example A, B
				// and C become "A, B, C". An empty list leaves the text empty, which hides that
				// block.
				String personNames = "";
				if (persons != null) {
					size = persons.size();
					for (int i = 0; i < size; i++) {
						if (i == size - 1)
							personNames += persons.get(i).name;
						else
							personNames += persons.get(i).name + "," + " ";
					}
				}
				if (!TextUtils.isEmpty(personNames)) {
					holder.tv_person_value.setText(personNames);
					holder.rl_person.setVisibility(View.VISIBLE);
					// The label receives "(s)" as its format argument, as do the group and hunt
					// labels below.
					holder.tv_person.setText(mActivity.getString(R.string.txt_person, "(s)"));
				} else {
					holder.rl_person.setVisibility(View.GONE);
				}

				String groupNames = "";
				if (groups != null) {
					size = groups.size();
                    for (int i = 0; i < size; i++) {
						if (i == size - 1)
							groupNames += groups.get(i).getGroupName();
						else
							groupNames += groups.get(i).getGroupName() + "," + " ";
					}
				}

				if (!TextUtils.isEmpty(groupNames)) {
					holder.tv_groups_value.setText(groupNames);
					holder.rl_group.setVisibility(View.VISIBLE);
					holder.tv_groups.setText(mActivity.getString(R.string.txt_groupe, "(s)"));
				} else {
					holder.rl_group.setVisibility(View.GONE);
				}

				String huntNames = "";
				if (hunts != null) {
					size = hunts.size();
                    for (int i = 0; i < size; i++) {
						if (i == size - 1)
							huntNames += hunts.get(i).getLoungeName();
						else
							huntNames += hunts.get(i).getLoungeName() + "," + " ";
					}
				}

				if (!TextUtils.isEmpty(huntNames)) {
					holder.tv_hunts_value.setText(huntNames);
					holder.rl_hunts.setVisibility(View.VISIBLE);
					holder.tv_hunts.setText(mActivity.getString(R.string.txt_chasse, "(s)"));
				} else {
					holder.rl_hunts.setVisibility(View.GONE);
				}
			} else {
				holder.iconShare.setImageResource(R.drawable.ic_non_patageee);
				holder.txtShareTitle.setVisibility(View.VISIBLE);
				holder.txtShareTitle.setText(mActivity.getString(R.string.non_partagee));
				holder.txtShareTitle.setTypeface(helevita_bold);
				holder.tv_share.setVisibility(View.GONE);

				holder.rl_group.setVisibility(View.GONE);
				holder.rl_hunts.setVisibility(View.GONE);
				holder.rl_person.setVisibility(View.GONE);
				holder.rl_federation.setVisibility(View.GONE);
			}

			// The observation block uses only the first observation: its receivers fill the
			// federation line and its trees are joined with " / ".
			String federationName = "";
			if (post.getObservation() != null && post.getObservation().size() > 0) {
				holder.ll_obs.setVisibility(View.VISIBLE);
				holder.ll_obs_content.setVisibility(View.VISIBLE);

				Observation observation = post.getObservation().get(0);
				ArrayList<Receiver> federation = observation.listReceiver;
				size = federation.size();
				for (int i = 0; i < size; i++) {
					if (i == size - 1)
						federationName += federation.get(i).name;
					else
						federationName += federation.get(i).name + "," + " ";
				}

				String obsText = "";
				// For example, trees of "Mammal" and "Deer" give "Mammal / Deer". Without trees
				// the whole observation block is hidden, even if it has attachments.
				size = observation.trees.size();
				for (int i = 0; i < size; i++) {
					if (i == size - 1)
						obsText += observation.trees.get(i);
					else
						obsText += observation.trees.get(i) + " / ";
				}

				if (!TextUtils.isEmpty(obsText)) {
					holder.tv_obs.setText(obsText);
					if (observation.attachments.size() > 0) {
						// Clears the attachment views first, because a recycled row would
						// otherwise keep the previous post's lines and add new ones below them.
						holder.ll_obs_content.removeAllViews();
						holder.ll_obs_attachments.setVisibility(View.VISIBLE);
						// Each attachment becomes one TextView, formatted with its key and value
						// through the obs_mur string and rendered as HTML.
						for (Map.Entry<String, String> entry : observation.attachments.entrySet()) {
							String key = entry.getKey();
							String value = entry.getValue();
							TextView tv = new TextView(mActivity);
							Spanned sp = Html.fromHtml(mActivity.getString(R.string.obs_mur, key, value));
							tv.setText(sp);
							holder.ll_obs_content.addView(tv);
						}
					} else {
						holder.ll_obs_attachments.setVisibility(View.GONE);
					}
				} else {
					holder.ll_obs.setVisibility(View.GONE);
					holder.ll_obs_content.setVisibility(View.GONE);
				}

			} else {
				holder.ll_obs.setVisibility(View.GONE);
				holder.ll_obs_content.setVisibility(View.GONE);
			}

			if (!TextUtils.isEmpty(federationName)) {
				holder.tv_federation_value.setText(federationName);
				holder.rl_federation.setVisibility(View.VISIBLE);
			} else {
				holder.rl_federation.setVisibility(View.GONE);
			}

			// One listener opens the detail screen from the row, the comment count and the main
			// content area.
			OnClickListener listener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					startPostDetailScreen(post);
				}
			};
			convertView.setOnClickListener(listener);
			holder.total_comments_tv.setOnClickListener(listener);
			holder.llMainContent.setOnClickListener(listener);

			holder.publication_comment_layout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					PostDetaiFragment frag = PostDetaiFragment.getInstance(post, null, null, NPConstants.FROM_MUR, true);
					FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
					ft.addToBackStack(null);
					ft.add(R.id.content_frame, frag, "DetailFragment").commit();
				}
			});

			holder.post_layout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// A photo opens the full-screen viewer with the image URL, the owner's avatar
					// and name, and the raw creation date.
					if (post.getMediaType().equals(Publications.PHOTO_TYPE)) {
						String firstName = post.getOwnerFirstName();
						String lastName = post.getOwnerLastName();
						String fullName = "";

						if (!TextUtils.isEmpty(firstName)) {
							fullName = firstName;
						}

						if (!TextUtils.isEmpty(lastName)) {
							fullName += " " + lastName;
						}

						Intent intent = new Intent(mActivity, ViewPhotoActivity.class);
						intent.putExtra("postImgUrl", BaseWebService.getBaseImageUrl() + post.getMediaPath());
						intent.putExtra("profileImgUrl", BaseWebService.getBaseImageUrl()
								+ post.getOwnerProfilePicture());
						intent.putExtra("fullName", fullName);
						intent.putExtra("createdDate", post.getCreated());
						startActivity(intent);
					} else {
						// The video URL replaces every "resize" in the path with "mp4" and then
						// sets the extension to ".mp4"; for example "a/resize/v.jpeg" becomes
						// "a/mp4/v.mp4".
						String fileName = post.getMediaPath().replace("resize", "mp4");

						int dotIndex = fileName.lastIndexOf('.');

						if (dotIndex >= 0) {
							fileName = fileName.substring(0, dotIndex);
						}
						fileName += ".mp4";

						String videoUrl = BaseWebService.getBaseImageUrl() + fileName;
						Logger.i("VIDEO_URL", videoUrl);
						Intent intent = new Intent(mActivity, VideoActivity.class);
						intent.putExtra("url", videoUrl);
						startActivity(intent);
					}

				}
			});

			// Posts marked reported have no settings menu; SignalPostDoInBackround sets this mark
			// after a successful report.
			if (post.isReported()) {
				holder.rl_setting_button.setVisibility(View.GONE);
			} else {
				holder.rl_setting_button.setVisibility(View.VISIBLE);
			}

			// The Aller button appears only on geolocated posts and opens the dialog for getting
			// to the post's location.
			if (post.getGeoLoc().equalsIgnoreCase("true")) {
				holder.btn_aller.setVisibility(View.VISIBLE);
				holder.btn_aller.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						showAllerDialog(post, NPConstants.FROM_MUR);
					}
				});
			} else {
				holder.btn_aller.setVisibility(View.GONE);
			}

			return convertView;
		}

		/**
		 * Cached view references for one row, filled once in getView and read back from the row's
		 * tag.
		 */
		class ViewHolder {
			TextView user_name_tv, desc_tv, total_likes_tv, total_comments_tv, like_bottom_tv, comment_bottom_tv;
			TextView date_tv, address_tv, latLon_tv;
			ImageView profile_image, like_image, post_image, play_btn, setting_button, iconShare;
			ProgressBar progressBar2;
			RelativeLayout post_layout, like_layout, publication_comment_layout, rl_federation, rl_group, rl_hunts,
					rl_person;
			LinearLayout geo_layout, geo_layout_lat_lon, rl_setting_button, llMainContent, ll_obs, ll_obs_content,
					ll_obs_attachments;
			LinearLayout btn_aller;
			TextView tv_obs, tv_share, tv_person, tv_person_value, tv_groups, tv_groups_value, tv_hunts,
					tv_hunts_value, tv_federation, tv_federation_value, txtShareTitle, txtAller;
		}
	}

	/**
	 * Deletes one post on the server and then removes it from the list, the local database and the
	 * main cache file. On 401 it logs in again with the stored credentials and retries once.
	 */
	class DeletePublication extends AsyncTask<Void, Void, Void> {
		private WebResponse response;
		private Publications publications;
		/**
		 * Limits the retry after a new login to one, so that repeated 401 answers cannot recurse
		 * without end.
		 */
		private boolean retried;

		public DeletePublication(Publications publications) {
			this.publications = publications;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Creates an empty response before the request, so that onPostExecute can read a code
			// even if the request throws.
			response = new WebResponse();
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			getWebserviceDetails();
			return null;
		}

		public void getWebserviceDetails() {
			try {
				// The delete URL is the publications path followed by "/" and the post id.
				String url = getString(R.string.getpublications_url) + "/" + publications.getPostId();

				response = BaseWebService.getInstance().delete(url);

				switch (response.code) {
				case 200:

					break;
				// On 401, a user without saved login is logged out. Otherwise the user is logged
				// in again through the social-login action when isFBLogin is true, or with the
				// stored login name and credentials.
				case 401:
					if (!PreferenceManager.isSaveLogin(mActivity)) {
						PreferenceManager.setSessionID(null, mActivity);
						// doInBackground runs off the main thread, so logging out, which touches
						// the UI, is posted to the UI thread.
						mActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mActivity.deConnect();
							}
						});
						break;
					}

					WebResponse response1;
					if (PreferenceManager.isFBLogin(mActivity)) {

						url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
								+ PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android)
								+ "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1"
								+ "&name=" + PreferenceManager.getDeviceName(mActivity);
						response1 = BaseWebService.getInstance().getWithoutSession(url);
					} else {

						url = getString(R.string.login_url) + "email="
								+ Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password="
								+ PreferenceManager.getLoginPassword(mActivity) + "&device="
								+ getString(R.string.android) + "&identifier="
								+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name="
								+ PreferenceManager.getDeviceName(mActivity);
						response1 = BaseWebService.getInstance().getWithoutSession(url);
					}

					// A 503 from the login sends the user to the maintenance screen, with flags
					// that clear the existing task.
					if (response1.code == 503) {
						mActivity.finish();
						Intent intent = new Intent(mActivity, MaintenanceActivity.class);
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
					} else if ((response1.code == 401 || response1.code == 403 || response1.code == 404)) {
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
					break;
				case 503:
					mActivity.finish();
					Intent intent = new Intent(mActivity, MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					break;

				default:
					showToast(response.content);
					break;
				}
			} catch (Exception e) {
				Logger.e(TAG, "Exception", e);
			}
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			if (isAdded()) {
				showProgressDialog(false);
				if (response.code == 200) {
					postList.remove(publications);
					publicationAdapter.notifyDataSetChanged();
					// The local database is keyed by the numeric form of the post id.
					PublicationDB.getInstance().delete(Integer.parseInt(publications.getPostId()));
					removePubFromJsonCacheFile(POSTS_JSON_CACHE_FILE, publications.getPostId());
				}
			}
		}
	}

	/**
	 * Reports a post with the user's explanation. It uses the same re-login and single retry on
	 * 401 as DeletePublication, and on success marks the post reported so the row hides its menu.
	 */
	private class SignalPostDoInBackround extends AsyncTask<Void, Void, Void> {
		WebResponse response, response1;
		JSONObject jsonObj;
		Publications post;
		String content;
		private boolean retried;

		public SignalPostDoInBackround(Publications post, String content) {
			this.post = post;
			this.content = content;
		}

		@Override
		protected void onPreExecute() {
			response = new WebResponse();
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
		protected void onPostExecute(Void unused) {
			if (isAdded()) {
				runPostExecute();
				showProgressDialog(false);
			}
		}

		public void getWebserviceDetails() {
			try {
				String url = getString(R.string.getpublications_url) + "/" + post.getPostId() + "/"
						+ getString(R.string.signal_url);

				// The body is {"publication":{"signal":1,"explanation":<text>}}, posted to the
				// publication's signal URL.
				JSONObject data = new JSONObject();
				JSONObject param = new JSONObject();
				param.put("signal", 1);
				param.put("explanation", content);
				data.put("publication", param);

				response = BaseWebService.getInstance().post(url, data.toString());

				switch (response.code) {
				case 200:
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
						break;
					}

					if (PreferenceManager.isFBLogin(mActivity)) {

						url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
								+ PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android)
								+ "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1"
								+ "&name=" + PreferenceManager.getDeviceName(mActivity);
						response1 = BaseWebService.getInstance().getWithoutSession(url);
					} else {

						url = getString(R.string.login_url) + "email="
								+ Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password="
								+ PreferenceManager.getLoginPassword(mActivity) + "&device="
								+ getString(R.string.android) + "&identifier="
								+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name="
								+ PreferenceManager.getDeviceName(mActivity);
						response1 = BaseWebService.getInstance().getWithoutSession(url);
					}

					if (response1.code == 503) {
						mActivity.finish();
						Intent intent = new Intent(mActivity, MaintenanceActivity.class);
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
					} else if ((response1.code == 401 || response1.code == 403 || response1.code == 404)) {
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
					break;
				case 503:
					mActivity.finish();
					Intent intent = new Intent(mActivity, MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					break;

				default:
					showToast(response.content);
					break;
				}
			} catch (Exception e) {
				Logger.e(TAG, "Exception", e);
			}
		}

		/**
		 * Runs on the main thread from onPostExecute; only a 200 answer marks the post.
		 */
		public void runPostExecute() {
			if (response.code == 200) {
				post.setReported(true);
				publicationAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Likes or unlikes a post depending on its current isUserLike state, with the same re-login
	 * and single retry on 401, then applies the like count returned by the server.
	 */
	private class LikeDoInBackround extends AsyncTask<Void, Void, Void> {
		WebResponse response, response1;
		JSONObject jsonObj, jsonobj;
		private boolean retried;
		Publications post;

		public LikeDoInBackround(Publications post) {
			this.post = post;
		}

		@Override
		protected void onPreExecute() {
			response = new WebResponse();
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
		protected void onPostExecute(Void unused) {
			if (isAdded()) {
				runPostExecute();
				showProgressDialog(false);
			}
		}

		public void getWebserviceDetails() {
			try {
				String url = "";
				// Liking posts to the v2 likes URL; unliking sends a DELETE to the older like URL,
				// whose path has no "v2/" prefix.
				if (!post.isUserLike()) {
					url = "v2/" + getString(R.string.getpublications_url) + "/" + post.getPostId() + "/"
							+ getString(R.string.v2_likes_url);
					response = BaseWebService.getInstance().post(url, null);
				} else {
					url = getString(R.string.getpublications_url) + "/" + post.getPostId() + "/"
							+ getString(R.string.delete_like_url);
					response = BaseWebService.getInstance().delete(url);
				}

				switch (response.code) {
				case 200:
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
						break;
					}

					if (PreferenceManager.isFBLogin(mActivity)) {

						url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
								+ PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android)
								+ "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1"
								+ "&name=" + PreferenceManager.getDeviceName(mActivity);
						response1 = BaseWebService.getInstance().getWithoutSession(url);
					} else {

						url = getString(R.string.login_url) + "email="
								+ Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password="
								+ PreferenceManager.getLoginPassword(mActivity) + "&device="
								+ getString(R.string.android) + "&identifier="
								+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name="
								+ PreferenceManager.getDeviceName(mActivity);
						response1 = BaseWebService.getInstance().getWithoutSession(url);
					}

					if (response1.code == 503) {
						mActivity.finish();
						Intent intent = new Intent(mActivity, MaintenanceActivity.class);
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
					} else if ((response1.code == 401 || response1.code == 403 || response1.code == 404)) {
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
					break;
				case 503:
					mActivity.finish();
					Intent intent = new Intent(mActivity, MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					break;

				default:
					showToast(response.content);
					break;
				}
			} catch (Exception e) {
				Logger.e(TAG, "Exception", e);
			}
		}

		/**
		 * The count changes only when the server's "likes" moved in the expected direction: for
		 * example, liking with 4 likes and an answer of 5 sets 5 and marks the post liked, while
		 * an answer of 4 changes nothing.
		 */
		public void runPostExecute() {
			try {
				if (response.code == 200) {
					jsonobj = new JSONObject(response.content);

					if (!post.isUserLike()) {
						if (jsonobj.has("likes")) {
							int likes = jsonobj.getInt("likes");
							int oldLikesCount = post.getLikesCount();
							if (oldLikesCount < likes) {
								Publications new_post = post;

								// The post is removed and put back at the same index, so its
								// position in the list does not change.
								int index = postList.indexOf(post);
								postList.remove(post);
								new_post.setLikesCount(likes);
								new_post.setIsUserlike(true);
								postList.add(index, new_post);

								publicationAdapter.notifyDataSetChanged();
							}
						}
					} else {
						if (jsonobj.has("likes")) {
							int likes = jsonobj.getInt("likes");
							int oldLikesCount = post.getLikesCount();
							if (oldLikesCount > likes) {
								Publications new_post = post;
								int index = postList.indexOf(post);
								postList.remove(post);
								new_post.setLikesCount(likes);
								new_post.setIsUserlike(false);
								postList.add(index, new_post);
								publicationAdapter.notifyDataSetChanged();
							}
						}
					}
				}
			} catch (Exception e) {
				Logger.e(TAG, "Exception", e);
			}
		}
	}

	/**
	 * Prepends a post just created elsewhere, stored as JSON under "added_publications", then
	 * scrolls to the top. A geolocated post also updates the map cache, from a "sqlite" array when
	 * present or else from the single post.
	 */
	public void updatePublicationLocally() {
		final String pub = PreferenceUtils.getString("added_publications", null, mActivity);

		if (pub != null) {
			try {

				JSONObject jsonObject = new JSONObject(pub);
				final JSONObject pubJson = jsonObject.getJSONObject("publication");

				final Publications publication = DataParseUtils.parsePublication(pubJson);
				if (publication != null) {
					// Index 0 puts the new post first, matching the newest-first order of a fresh
					// load.
					postList.add(0, publication);
					publicationAdapter.notifyDataSetChanged();
					publicationListView.setSelectionAfterHeaderView();
					publicationListView.setSelection(0);

					if (publication.getGeoLoc().equalsIgnoreCase("true")) {
						if (jsonObject.has("sqlite"))
							CommonCacheDB.getInstance().updateAllPublicationsOnMap(jsonObject.getJSONArray("sqlite"),
									false);
						else
							addPublicationToDB(publication);
					}
				}

			} catch (Exception e) {
				Logger.e(TAG, "Exception", e);
			}

			// The stored post is cleared even when parsing failed, so a bad payload is not retried
			// on every resume.
			PreferenceUtils.saveString("added_publications", null, mActivity);
		}
	}



	/**
	 * Redraws the rows after a post's comments or content were changed in place by another screen.
	 */
	public void updateview() {
		if (publicationAdapter != null)
			publicationAdapter.notifyDataSetChanged();
	}

	/**
	 * Loads one page of 20 posts from the server. A first load or a pull-down replaces postList,
	 * and a pull-up appends; only the first load writes the page to a cache file.
	 */
	private class GetPostDoInBackground extends AsyncTask<Void, Void, Void> {
		/**
		 * When false, the central progress bar stays hidden; used when cached posts are already on
		 * screen or the pull header shows progress.
		 */
		private boolean isShowLoading = true;
		/**
		 * Cleared when the who filter is on but resolves to no selection; then no request is sent
		 * and the "no filter selected" message is shown.
		 */
		private boolean isHasFilterValue = true;
		/**
		 * Marks a load that replaces the whole list, scrolls to the top and saves the page to the
		 * cache.
		 */
		private boolean isFirstLoad;
		private final ArrayList<Publications> tmpPostList = new ArrayList<>();
		private boolean retried;
		/**
		 * Set on any 200 answer, even an empty one, so that showDetails still replaces the list
		 * with an empty page.
		 */
		private boolean isLoaded;

		public GetPostDoInBackground(boolean isFirstLoad, boolean isShowLoading) {
			this.isShowLoading = isShowLoading;
			this.isFirstLoad = isFirstLoad;
		}

		/**
		 * Runs on the main thread before the request; shows the spinner when asked and hides the
		 * no-filter message.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (isAdded()) {
				if (tmpPostList != null) {
					tmpPostList.clear();
				}
				if (isShowLoading) {
					progressBar.setVisibility(View.VISIBLE);
				}
				tvNofilterSelected.setVisibility(View.GONE);
			}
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
		protected void onPostExecute(Void unused) {
			if (isAdded()) {
				showDetails();
				progressBar.setVisibility(View.GONE);
			}
			super.onPostExecute(unused);
		}

		/**
		 * Merges the result on the main thread. Any page or empty 200 result clears the list first
		 * on a pull-down or first load, then appends; for example, a pull-up with 40 posts shown
		 * adds the next page after them.
		 */
		public void showDetails() {
			if (tmpPostList != null && (tmpPostList.size() > 0 || isLoaded)) {
				if (isPulldown || isFirstLoad) {
					if (postList != null) {
						postList.clear();
					}
				}
				postList.addAll(tmpPostList);
				publicationAdapter.notifyDataSetChanged();
				if (isFirstLoad) {
					publicationListView.setSelectionAfterHeaderView();
				}
			} else {
				// With no result, the list is only cleared when the who filter had no selection; a
				// failed request leaves the shown posts in place.
				if (!isHasFilterValue) {
					if (postList != null) {
						postList.clear();
					}
					publicationAdapter.notifyDataSetChanged();
				}
			}

			Logger.i(TAG, "Show detail: onRefreshcomplete");
			// Always closes the pull header, whatever the outcome.
			pull_to_refresh_publication_lv.onRefreshComplete();
			tvNofilterSelected.setVisibility(isHasFilterValue ? View.GONE : View.VISIBLE);
		}

		/**
		 * Builds the request URL from the filter link, the endpoint, the paging and the keyword,
		 * sends it, and puts the parsed posts in tmpPostList.
		 */
		public void getWebserviceDetails() {
			try {
				String filterLink = getFilterLink();
				String sharing = "";
				// The sharing value is only read when a filter is on; it picks the cache file
				// written after a first load.
				if (isFilterOn) {
					sharing = PreferenceUtils.getString("displayshare", null, mActivity);

					if (isFilterQui) {
						// A who filter with no groups, people or hunts chosen stops the load
						// before any request is sent.
						String groupFilterLink = getQuiFilterLink();
						if (TextUtils.isEmpty(groupFilterLink)) {
							isHasFilterValue = false;
							return;
						}
					}
				}

				String filterString = "";
				if (!TextUtils.isEmpty(filterLink)) {
					filterString = "&" + filterLink;
				}

				// For example, a first load with no filter and no filter link requests
				// "v2/publication/filteroff?limit=20&offset=0"; with the who filter on the
				// endpoint is "v2/publications?".
				String query = "v2/";

				if (isPulldown || isFirstLoad) {
					query += (isFilterQui ? "publications?" : "publication/filteroff?") + "limit=" + 20 + "&offset=0"
							+ filterString;
				} else {
					// A page after the shown posts: with 40 posts on screen the offset is 40.
					query += (isFilterQui ? "publications?" : "publication/filteroff?") + "limit=" + 20 + "&offset="
							+ postList.size() + filterString;
				}

				// Uri.encode percent-encodes the keyword; for example "cerf rouge" is sent as
				// "&filter=cerf%20rouge".
				WebResponse response = BaseWebService.getInstance().get(
						query + (!TextUtils.isEmpty(search) ? "&filter=" + Uri.encode(search) : ""));
				switch (response.code) {

                    case 200:
                        isLoaded = true;
                        if (!TextUtils.isEmpty(response.content)) {
                            parseJsonPost(response.content, tmpPostList);
                            // Only first-load pages are cached. Sharing "0" goes to the own-posts
                            // file, "1" or "5" to the moi-amis file, "6" to the friends file and
                            // other values to the main file; a filter with no sharing value writes
                            // nothing.
                            if (isFirstLoad) {
                                Logger.i(TAG, "Save data from query");
                                if (!isFilterOn) {
                                    writeJsonfile(POSTS_JSON_CACHE_FILE, response.content);
                                } else {
                                    if (sharing != null) {
                                        if (sharing.equalsIgnoreCase("0"))
                                            writeJsonfile(MY_POSTS_JSON_CACHE_FILE, response.content);
                                        else if (sharing.equalsIgnoreCase("1") || sharing.equalsIgnoreCase("5"))
                                            writeJsonfile(MOI_AMIS_POSTS_JSON_CACHE_FILE, response.content);
                                        else if (sharing.equalsIgnoreCase("6"))
                                            writeJsonfile(AMIS_POSTS_JSON_CACHE_FILE, response.content);
                                        else
                                            writeJsonfile(POSTS_JSON_CACHE_FILE, response.content);
                                    }

                                }
                            }
                        }
                        break;
                    // Same re-login and single retry as DeletePublication; the retry rebuilds the
                    // URL and refills tmpPostList.
                    case 401:
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                            break;
                        }

                        WebResponse response1;
                        if (PreferenceManager.isFBLogin(mActivity)) {

                            String url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                    + PreferenceManager.getFBUserId(mActivity) + "&device="
                                    + getString(R.string.android) + "&identifier="
                                    + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name="
                                    + PreferenceManager.getDeviceName(mActivity);
                            response1 = BaseWebService.getInstance().getWithoutSession(url);
                        } else {

                            String url = getString(R.string.login_url) + "email="
                                    + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password="
                                    + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                    + getString(R.string.android) + "&identifier="
                                    + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name="
                                    + PreferenceManager.getDeviceName(mActivity);
                            response1 = BaseWebService.getInstance().getWithoutSession(url);
                        }

                        if (response1.code == 503) {
                            mActivity.finish();
                            Intent intent = new Intent(mActivity, MaintenanceActivity.class);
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
                        } else if ((response1.code == 401 || response1.code == 403 || response1.code == 404)) {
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
                        break;
                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;

                    // A missing connection is reported with the message carried by the response,
                    // like any other unhandled code.
                    case BaseWebService.NO_CONNECTION:
                    default:
                        showToast(response.content);
                        break;
				}
			} catch (Exception e) {
				Logger.e(TAG, "Exception", e);
			}
		}
	}

	/**
	 * Shows the cached posts matching the current filter right away, then starts a network first
	 * load when connected, or reports that no network is available.
	 */
	private class GetPostLocal extends AsyncTask<Void, Void, Void> {
		private final ArrayList<Publications> tmpPostList = new ArrayList<>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
			if (tmpPostList.size() != 0) {
				tmpPostList.clear();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				String cache = "";
				// Without a filter the main cache is read. With a filter, the file is picked by
				// sharing value using the same mapping as the writer; an empty sharing value reads
				// nothing.
				if (!isFilterOn) {
					cache = loadJsonFile(POSTS_JSON_CACHE_FILE);
				} else {
					String sharing = PreferenceUtils.getString("displayshare", null, mActivity);
					if (!TextUtils.isEmpty(sharing)) {
						if (sharing.equalsIgnoreCase("0")) {
							cache = loadJsonFile(MY_POSTS_JSON_CACHE_FILE);
						} else if (sharing.equalsIgnoreCase("1") || sharing.equalsIgnoreCase("5")) {
							cache = loadJsonFile(MOI_AMIS_POSTS_JSON_CACHE_FILE);
						} else if (sharing.equalsIgnoreCase("6")) {
							cache = loadJsonFile(AMIS_POSTS_JSON_CACHE_FILE);
						} else {
							cache = loadJsonFile(POSTS_JSON_CACHE_FILE);
						}
					}
				}
				// An empty or missing cache leaves tmpPostList empty, so the list is left as it
				// was.
				if (!TextUtils.isEmpty(cache)) {
					parseJsonPost(cache, tmpPostList);
				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "Exception", e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			if (isAdded()) {
				boolean isShowLoading = true;
				// When cached posts are shown, the spinner is hidden and the following network
				// load runs without it, so the cached rows stay visible while they are refreshed.
				if (tmpPostList != null && tmpPostList.size() > 0) {
					isShowLoading = false;
					progressBar.setVisibility(View.GONE);
					postList.clear();
					postList.addAll(tmpPostList);
					publicationAdapter.notifyDataSetChanged();
					publicationListView.setSelectionAfterHeaderView();
				}

				// The network load replaces the cached rows with the fresh first page.
				if (ConnectivityUtils.isConnected(mActivity)) {
					getPostDoInBackground = new GetPostDoInBackground(true, isShowLoading);
					getPostDoInBackground.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
				} else {
					showToastNoNetwork();
					progressBar.setVisibility(View.GONE);
					if (postList.size() == 0) {
						// Offline with nothing to show, the no-filter message appears only when
						// the who filter is on without any selection.
						if (isFilterQui && TextUtils.isEmpty(getQuiFilterLink())) {
							tvNofilterSelected.setVisibility(View.VISIBLE);
						} else {
							tvNofilterSelected.setVisibility(View.GONE);
						}
					}
				}

			}
		}
	}

	/**
	 * Opens the filter screen over the wall and adds it to the back stack.
	 */
	@Override
	public void callFilterFragment() {
		super.callFilterFragment();
		FilterFragment fg = new FilterFragment();
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, fg, "FilterFragment");
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Opens the settings screen over the wall in the same way.
	 */
	@Override
	public void callSettingFragment() {
		super.callSettingFragment();
		SettingFragment fg = new SettingFragment();
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, fg, "SettingFragment");
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Cancels the latest network load, so that its result is not applied after the views are gone;
	 * a cancelled AsyncTask runs onCancelled instead of onPostExecute. Also ends the timed
	 * analytics event started in onCreateView.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (getPostDoInBackground != null) {
			getPostDoInBackground.cancel(true);
		}
		FlurryAgent.endTimedEvent(MurFragment.class.getName());
	}
}
