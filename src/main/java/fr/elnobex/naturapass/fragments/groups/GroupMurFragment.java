/*
 * Shows the wall of publications for one group in a pull-to-refresh list and keeps it in step with
 * a JSON cache file, the server, other screens and a socket. Once the arguments yield groupObject
 * and groupID, GetPostLocal copies the cached JSON into postList and then starts
 * GetPostDoInBackground, which shows the cached posts through publishProgress and then replaces or
 * extends them with a page of 20 from the server. PublicationAdapater reads postList directly, so
 * the tasks that like, report or delete a post change postList or its items on the UI thread and
 * then call notifyDataSetChanged. onResume reads preference flags left by other screens to insert,
 * refresh or drop posts without a full reload. A socket listener, registered in onViewCreated and
 * removed in onDestroyView, updates the group's posting rights for non-admins.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.net.Uri;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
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
import fr.elnobex.naturapass.fragments.mur.EditListFragment;
import fr.elnobex.naturapass.fragments.mur.LikesAmisFragment;
import fr.elnobex.naturapass.fragments.pubication.PublierFragment;
import fr.elnobex.naturapass.fragments.pubication.SignalezDialog;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.floatbutton.FloatingActionButton;
import fr.jaldalia.widget.floatbutton.FloatingActionMenu;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupMurFragment extends BaseFragment implements OnClickListener {

	/**
	 * Pull-to-refresh wrapper around the list; publicationListView is the inner ListView it hands
	 * out, and onRefreshComplete must be called on it to end each refresh animation.
	 */
	private PullToRefreshListView pull_to_refresh_publication_lv;
	private PublicationAdapater publicationAdapter;
	/**
	 * Single source for the adapter: getCount and getView index this list live, so any add, remove
	 * or clear must run on the UI thread and be followed by notifyDataSetChanged.
	 */
	private ArrayList<Publications> postList = new ArrayList<Publications>();
	/**
	 * Scratch list that GetPostLocal fills from the cache on a background thread and that
	 * onPostExecute copies into postList; cleared before each fill because parsing only appends.
	 */
	private ArrayList<Publications> tmpPostList = new ArrayList<Publications>();
	private TextView tv_nodata;
	private ListView publicationListView;
	private View rootView;
	private DisplayImageOptions options;
	private DisplayImageOptions avatarOptions;

	/**
	 * While true, startPostDetailScreen does nothing, so taps on a post's text or row do not open
	 * its detail.
	 */
	boolean isSearch = false;

	/**
	 * Formats the "last updated" label of the pull-to-refresh header in 12-hour time with an AM/PM
	 * marker.
	 */
	private SimpleDateFormat sdf;
	private SimpleDateFormat sdf_output;
	/**
	 * Parses the server's created timestamps, which carry a numeric zone offset; sdf_output then
	 * prints them as day-month-year and 24-hour time in the device's zone.
	 */
	private SimpleDateFormat sdf_input;
	private final String TAG = GroupMurFragment.class.getName();
	private FloatingActionButton fabActionDiscussion;
	private FloatingActionButton fabActionPublication;
	private FloatingActionButton fabActionAgenda;
	private FloatingActionButton fabActionAmis;
	private FloatingActionButton fabActionGroup;
	private FloatingActionButton fabActionFavoritePlace;
	private FloatingActionMenu fabMenuMain;
	private RelativeLayout btn_add_geo;
	private RelativeLayout btn_add_photo;
	private RelativeLayout btn_add_video;
	private RelativeLayout btn_favorite;
	/**
	 * Looks up a street address from latitude and longitude for geolocated posts whose address
	 * field is empty, writing the result into the row's address view.
	 */
	private AddressLoader addressloader = null;
	RelativeLayout whole_layout;
	/**
	 * Read from the fragment arguments; an admin keeps the publication button whatever allow_add
	 * says, and socket permission changes are ignored for admins.
	 */
	private boolean isAdmin = false;
	/**
	 * Set by the refresh listener before each fetch; true means the next server request starts at
	 * offset 0 and replaces postList, false means it starts at postList.size() and appends.
	 */
	private boolean isPulldown = false;
	/**
	 * Empty until the argument callback builds it from group_mur_cache_file and groupID, so each
	 * group has its own cache; GetPostLocal only runs after that point.
	 */
	private String mCacheFileName = "";

	/**
	 * True only when this fragment created its own socket; such a socket is connected here and
	 * disconnected in destroySocketIO, while one borrowed from the activity is only subscribed and
	 * unsubscribed.
	 */
	private boolean isNeedToReleaseSocket = false;
	private Socket mSocket;

	/**
	 * Handles group permission changes pushed over the socket; the Socket.IO client calls
	 * listeners on its own thread, so view changes are posted with runOnUiThread.
	 */
	private Emitter.Listener onGroupChangedEvent = new Emitter.Listener() {
		@Override
		public void call(final Object... args) {
			try {
				// The payload is the first argument; anything that is not a JSONObject is ignored,
				// and a missing key makes getInt throw into the catch below, so a partial payload
				// changes nothing.
				Object data = args[0];
				Log.i("npevent-group:change ", data.toString());
				if (data instanceof JSONObject) {
					JSONObject change = (JSONObject) data;
					final int id = change.getInt("id");
					final int allow_add = change.getInt("allow_add");
					final int allow_show_chat = change.getInt("allow_show_chat");
					final int allow_show = change.getInt("allow_show");
					final int allow_add_chat = change.getInt("allow_add_chat");
					// Only events for the group on screen matter, and admins are skipped because
					// their rights do not depend on these flags.
					if (id == groupID) {
						if (!isAdmin) {
							// The model is updated before the UI runnable is posted, so the header
							// bar rebuilt below reads the new permissions.
							groupObject.setAllowAdd(allow_add);
							groupObject.setAllowAddChat(allow_add_chat);
							groupObject.setAllowshow(allow_show);
							groupObject.setAllowshowChat(allow_show_chat);
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// allow_add of 0 hides the button to publish in this group;
									// any other value shows it again.
									if (allow_add == 0)
										fabActionPublication.setVisibility(View.GONE);
									else
										fabActionPublication.setVisibility(View.VISIBLE);
									handleInsideGroupHeaderBar(rootView);
								}
							});
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Builds the views, date formats and image options, wires the refresh and menu listeners,
		// then starts loading only once the arguments have been parsed.
		rootView = inflater.inflate(R.layout.group_mur_fragment, container, false);

		pull_to_refresh_publication_lv = (PullToRefreshListView) rootView.findViewById(R.id.listView);
		tv_nodata = (TextView) rootView.findViewById(R.id.no_data);
		tv_nodata.setVisibility(View.GONE);
		whole_layout = (RelativeLayout) rootView.findViewById(R.id.whole_layout);
		// The adapter is created before any data exists; it reads postList on each draw, so
		// filling the list later is enough as long as notifyDataSetChanged follows.
		publicationAdapter = new PublicationAdapater(mActivity);
		sdf_input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ", Locale.US);
		sdf_output = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US);
		publicationListView = pull_to_refresh_publication_lv.getRefreshableView();
		sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US);
		addressloader = new AddressLoader(mActivity);

		publicationListView.setAdapter(publicationAdapter);

		// Clears the post-added flag at creation so that onResume only inserts publications added
		// after this view exists.
		PreferenceManager.setPostMessageAdded(false, mActivity);
		pull_to_refresh_publication_lv.setShowIndicator(false);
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

		fabMenuMain = (FloatingActionMenu) rootView.findViewById(R.id.menu_float);
		fabMenuMain.setMenuButtonColorNormal(ContextCompat.getColor(mActivity, R.color.group_actionbar));
		fabMenuMain.setMenuButtonColorPressed(ContextCompat.getColor(mActivity, R.color.group_actionbar));

		// Opening the floating menu dims the screen behind it; when the wall is empty the "no
		// data" text is hidden while the menu is open and shown again when it closes.
		fabMenuMain.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
			@Override
			public void onMenuToggle(boolean opened) {

				fabMenuMain.setBackgroundColor(ContextCompat.getColor(mActivity,
						opened ? R.color.alpha_black_bg : android.R.color.transparent));
				if (postList != null && postList.size() == 0) {
					tv_nodata.setVisibility(opened ? View.GONE : View.VISIBLE);
				}

			}
		});

		fabMenuMain.setClosedOnTouchOutside(true);
		fabMenuMain.setAnimated(true);

		btn_add_photo = (RelativeLayout) rootView.findViewById(R.id.btn_add_photo);
		btn_add_video = (RelativeLayout) rootView.findViewById(R.id.btn_add_video);
		btn_add_geo = (RelativeLayout) rootView.findViewById(R.id.btn_add_geo);
		btn_favorite = (RelativeLayout) rootView.findViewById(R.id.btn_favorite);

		btn_add_photo.setOnClickListener(this);
		btn_add_video.setOnClickListener(this);
		btn_add_geo.setOnClickListener(this);
		btn_favorite.setOnClickListener(this);

		// Options for post images: a transparent placeholder while loading, on empty URL and on
		// failure, memory and disk caching, and RGB_565 which uses two bytes per pixel instead of
		// four.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.transparn)
				.showImageForEmptyUri(R.drawable.transparn).showImageOnFail(R.drawable.transparn).cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		// Avatar options round the corners with a radius of half the image size, which gives a
		// circle; for a dimension of 81.5 px the cast gives 81 and the integer division a radius
		// of 40.
		avatarOptions = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(
				(int) mActivity.getResources().getDimension(R.dimen.choix_image_width_height) / 2))
				.showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle)
				.showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY)
				.cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		// BOTH enables pull-down to reload the first page and pull-up to load the next page.
		pull_to_refresh_publication_lv.setMode(PullToRefreshBase.Mode.BOTH);
		pull_to_refresh_publication_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				isPulldown = true;
				refreshData(refreshView);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				isPulldown = false;
				refreshData(refreshView);
			}

			// Shared by both pull directions; isPulldown has already been set by the caller.
			// Online, a server fetch runs with isFirstLoad false, so there is no progress dialog
			// and no cache re-read. Offline with an empty list, a task that neither reads the
			// cache nor calls the server still runs, and its showDetails only ends the refresh
			// animation.
			public void refreshData(PullToRefreshBase<ListView> refreshView) {
				String label = sdf.format(new Date());
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				if (InternetConnection.isConnected(mActivity)) {
					Logger.i(TAG, "Refresh top data [group tab]");
					// isLoadFromServer true, isFirstLoad false: the query offset is chosen by
					// isPulldown.
					new GetPostDoInBackground(true, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					showToastNoNetwork();
					if (postList.size() == 0) {
						new GetPostDoInBackground(false, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						refreshView.onRefreshComplete();
					}
				}
			}
		});

		// Without arguments groupID and the cache name stay unset and no load is started.
		if (getArguments() != null) {
			isAdmin = getArguments().getBoolean("isAdmin");
			// The callback receives a JSON string or null; a non-null string goes to parseObject
			// before groupObject is read, and onFailed leaves the wall unloaded.
			parseArguments(1, new GetObjectListener() {
				@Override
				public void onCompleted(String jsonobj) {
					if (jsonobj != null) {
						parseObject(1, jsonobj);
					}
					if (groupObject != null) {
						groupID = groupObject.getGroupID();
						mCacheFileName = getString(R.string.group_mur_cache_file, groupID);
						// Members may publish when allow_add is 1; group admins may publish in any
						// case.
						if (groupObject.getAllowAdd() == 1 || isAdmin) {
							fabActionPublication.setVisibility(View.VISIBLE);
						} else {
							fabActionPublication.setVisibility(View.GONE);
						}
					}
					// Started only here, after groupID and mCacheFileName are known, because it
					// reads the cache file and then starts a server request that uses groupID.
					new GetPostLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}

				@Override
				public void onFailed(String message) {

				}
			});
		}

		// The agenda and group buttons depend on the app-wide admin flag stored in preferences,
		// which is separate from the per-group isAdmin above.
		boolean isAdminUser = PreferenceManager.getIsAdminUser(getActivity());
		if (isAdminUser) {
			fabActionAgenda.setVisibility(View.VISIBLE);
			fabActionGroup.setVisibility(View.VISIBLE);
		} else {
			fabActionAgenda.setVisibility(View.GONE);
			fabActionGroup.setVisibility(View.GONE);
		}

		setupViews(rootView, true);
		overrideBoldFonts(fabMenuMain);
		handleInsideGroupHeaderBar(rootView);
		setActiveInsideGroupBar(1);
		// Resets the map-deletion flag so that the first onResume after creation does not reload
		// the cache a second time.
		PreferenceUtils.saveBoolean("delete_publication_on_map", false, mActivity);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The socket listener is tied to the view's lifetime: subscribed here and removed in
		// onDestroyView.
		initSocketIO();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unsubscribes before the fragment's views go away, so no permission event touches
		// destroyed views.
		destroySocketIO();
	}

	/**
	 * Applies changes made on other screens using preference flags. The first five checks form an
	 * else-if chain, so one is handled per resume and any other set flag waits for the next
	 * resume; for example, with both a new post and an edited comment pending, this resume inserts
	 * the post and the comment flag stays set. The blacklist check runs independently.
	 */
	public void onResume() {
		super.onResume();
		Logger.i(TAG, "call onResume");
		if (PreferenceManager.isPostMessageAdded(mActivity)) {
			PreferenceManager.setPostMessageAdded(false, mActivity);
			updatePublicationLocally();
		} else if (PreferenceManager.isCommentUpdated(mActivity)) {
			PreferenceManager.setCommentUpdated(false, mActivity);
			updateDataAfterCommentUpdated();
		} else if (PreferenceManager.isPostMessageEdited(mActivity)) {
			PreferenceManager.setPostMessageEdited(false, mActivity);
			updateDataAfterCommentUpdated();
		} else if (!TextUtils.isEmpty(PreferenceUtils.getString("deleted_publication_id", null, mActivity))) {
			String postId = PreferenceUtils.getString("deleted_publication_id", null, mActivity);
			for (Publications pub : postList) {
				if (pub.getPostId().equals(postId)) {
					postList.remove(pub);
					publicationAdapter.notifyDataSetChanged();
					// Stopping right after the removal avoids the ConcurrentModificationException
					// that continuing a for-each loop over a modified ArrayList would raise.
					break;
				}
			}
			// Cleared whether or not a matching post was found, so the same id is not looked for
			// again.
			PreferenceUtils.saveString("deleted_publication_id", null, mActivity);
		} else if (PreferenceUtils.getBoolean("delete_publication_on_map", false, mActivity)) {
			PreferenceUtils.saveBoolean("delete_publication_on_map", false, mActivity);
			// A deletion from the map screen triggers a reload from the cache, which then chains a
			// server fetch when online.
			new GetPostLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		// After a blacklist change the wall is reloaded from cache and server; the flag is removed
		// even when offline, in which case no reload happens.
		if (PreferenceUtils.getBoolean("blacklist_update", false, mActivity)) {
			PreferenceUtils.remove("blacklist_update", mActivity);
			if (InternetConnection.isConnected(mActivity))
				new GetPostDoInBackground(true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	public void onClick(View v) {

		// The current group id is stored for every click, before the switch, so a publish screen
		// opened from any branch targets this group.
		PreferenceUtils.saveString("publication_group_ids", String.valueOf(groupID), mActivity);

		FragmentManager manager = mActivity.getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();

		switch (v.getId()) {
		case R.id.btn_add_photo:
			// Each add action opens the publish screen on top of this fragment with add, keeping
			// the wall underneath, and puts it on the back stack so Back returns here.
			PublierFragment gf = PublierFragment.getInstance(null, NPConstants.FROM_GROUP, PublierFragment.ADD_PHOTO);
			ft.add(R.id.content_frame, gf, "PublierFragment");
			ft.addToBackStack(null);
			ft.commit();
			break;
		case R.id.btn_add_video:
			PublierFragment gf2 = PublierFragment.getInstance(null, NPConstants.FROM_GROUP, PublierFragment.ADD_VIDEO);
			ft.add(R.id.content_frame, gf2, "PublierFragment");
			ft.addToBackStack(null);
			ft.commit();
			break;
		// Adding a location needs GPS on and both coarse and fine location permissions; if either
		// permission is missing both are requested with PERMISSION_LOCATION_REQUEST_CODE and
		// nothing else happens on this click.
		case R.id.btn_add_geo: {
			if (GPSUtility.isGPSOn(mActivity)) {
				if (checkPermission(mActivity, "android.permission.ACCESS_COARSE_LOCATION")
						&& checkPermission(mActivity, "android.permission.ACCESS_FINE_LOCATION")) {
					addLocation();
				} else {
					String[] permissions = new String[2];
					permissions[0] = "android.permission.ACCESS_COARSE_LOCATION";
					permissions[1] = "android.permission.ACCESS_FINE_LOCATION";
					ActivityCompat.requestPermissions(mActivity, permissions, PERMISSION_LOCATION_REQUEST_CODE);
				}
			} else {
				CommonMethods.showAlert(mActivity, getString(R.string.error_gps_off));
			}
			break;
		}
		// The menu actions below pass the floating menu to their helpers.
		case R.id.action_amis:
			addAmis(fabMenuMain);
			break;
		case R.id.action_agenda:
			addAgenda(fabMenuMain);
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
			// The group id is stored again after addNewPublication, then the menu closes with
			// animation.
			addNewPublication(NPConstants.FROM_GROUP);
			PreferenceUtils.saveString("publication_group_ids", String.valueOf(groupID), mActivity);
			fabMenuMain.close(true);

			break;

		default:
			break;
		}
	}

	/**
	 * Convenience overload that appends into tmpPostList, used by GetPostLocal.
	 */
	private void parseJsonPostContents(String jsonContent) throws JSONException {
		parseJsonPostContents(jsonContent, tmpPostList);
	}

	/**
	 * Expects an object with a "publications" array and appends each parsed item to the given list
	 * without clearing it, so callers clear first. Items for which parsePublication returns null
	 * are skipped: an array of three with one unparsable entry adds two. A JSONException is logged
	 * and rethrown, leaving already-added items in the list; other exceptions are logged and
	 * swallowed.
	 */
	private void parseJsonPostContents(String jsonContent, ArrayList<Publications> list) throws JSONException {
		try {
			JSONObject json = new JSONObject(jsonContent);

			JSONArray publicationsArray = json.getJSONArray("publications");
			for (int k = 0; k < publicationsArray.length(); k++) {

				JSONObject jPublicationObj = publicationsArray.getJSONObject(k);

				Publications pub = DataParseUtils.parsePublication(jPublicationObj);
				if (pub != null)
					list.add(pub);
			}
		} catch (JSONException e) {
			Logger.e(TAG, "", e);
			throw e;
		} catch (Exception e) {
			Logger.e(TAG, "", e);
		}
	}

	/**
	 * Loads the cached wall in the background, shows it, then hands over to a server fetch or to
	 * the offline empty state.
	 */
	private class GetPostLocal extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog opened here is closed either offline below or by the
			// GetPostDoInBackground started in onPostExecute.
			showProgressDialog(true);
			if (tmpPostList.size() != 0)
				tmpPostList.clear();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// An empty or missing cache leaves tmpPostList empty; parse errors are only
				// logged.
				String cache = loadCommonJsonFile(mCacheFileName);
				if (!TextUtils.isEmpty(cache))
					parseJsonPostContents(cache);
			} catch (Exception e) {
				Logger.e(this.getClass().getName(), "Exception", e);
			}
			return null;

		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// Skipped when the fragment is no longer attached, since the views and resources may
			// be gone.
			if (isAdded()) {
				// Cached posts replace postList only when there are some, so an empty cache does
				// not wipe what is already shown.
				if (tmpPostList != null && tmpPostList.size() > 0) {
					postList.clear();
					postList.addAll(tmpPostList);
					publicationAdapter.notifyDataSetChanged();
					publicationListView.setSelectionAfterHeaderView();
				}

				if (ConnectivityUtils.isConnected(mActivity)) {
					// isFirstLoad true makes the fetch re-read the cache, show it through
					// publishProgress, request offset 0 and save the server answer back to the
					// cache.
					new GetPostDoInBackground(true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					showToastNoNetwork();
					showProgressDialog(false);
					// Offline with nothing to show, the list is swapped for the "no data" text.
					if (postList.size() == 0) {
						tv_nodata.setVisibility(View.VISIBLE);
						pull_to_refresh_publication_lv.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * Opens the detail of a post on top of this fragment; the last argument is false here, while
	 * the comment area of a row passes true.
	 */
	private void startPostDetailScreen(Publications post) {
		if (!isSearch) {
			PostDetaiFragment frag = PostDetaiFragment.getInstance(post, groupObject, null, NPConstants.FROM_GROUP, false);
			FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
			ft.addToBackStack(null);
			ft.add(R.id.content_frame, frag, "DetailFragment").commit();
		}
	}

	/**
	 * The adapter redraws from postList, whose items other screens may have changed in place.
	 */
	public void updateDataAfterCommentUpdated() {
		if (publicationAdapter != null)
			publicationAdapter.notifyDataSetChanged();
	}

	/**
	 * Each tab hook below passes the same argument bundle (group id, origin "GroupMur", group
	 * model, admin flag) to the next screen; agenda and map also pass the group count.
	 */
	@Override
	protected void showAgendaTab() {
		Bundle args = new Bundle();
		args.putInt("groupID", groupID);
		args.putString("from", "GroupMur");
		args.putParcelable("groupObject", groupObject);
		args.putBoolean("isAdmin", isAdmin);
		args.putInt("TotalGroup", TotalMyGroup);

		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		GroupAgendaFragment fg = new GroupAgendaFragment();
		fg.setArguments(args);
		ft.add(R.id.content_frame, fg, "GroupAgendaFragment");
		// The agenda entry is named on the back stack, unlike the other tabs, which use a null
		// name.
		ft.addToBackStack("GroupAgendaFragment");
		ft.commit();
	}

	@Override
	protected void showCarteTab() {
		Bundle args = new Bundle();
		args.putInt("groupID", groupID);
		args.putString("from", "GroupMur");
		args.putParcelable("groupObject", groupObject);
		args.putBoolean("isAdmin", isAdmin);
		args.putInt("TotalGroup", TotalMyGroup);

		// An existing map fragment found by tag has clearMapInstance called before a new map
		// fragment is added on top.
		GroupMapFragment currFrag = (GroupMapFragment) mActivity.getSupportFragmentManager()
				.findFragmentByTag("GroupMapFragment");
		if (currFrag != null) {
			currFrag.clearMapInstance();
		}

		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		GroupMapFragment fg = new GroupMapFragment();
		fg.setArguments(args);
		ft.add(R.id.content_frame, fg, "GroupMapFragment");
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	protected void showInsideGroupSetting() {
		Bundle args = new Bundle();
		args.putInt("groupID", groupID);
		args.putString("from", "GroupMur");
		args.putParcelable("groupObject", groupObject);
		args.putBoolean("isAdmin", isAdmin);

		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		GroupSettings fg = new GroupSettings();
		fg.setArguments(args);
		ft.add(R.id.content_frame, fg, "GroupSettings");
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	protected void showGroupChat() {
		// The superclass handler runs first, then the chat screen is added with the group
		// arguments.
		super.showGroupChat();
		Bundle args = new Bundle();
		args.putInt("groupID", groupID);
		args.putString("from", "GroupMur");
		args.putParcelable("groupObject", groupObject);
		args.putBoolean("isAdmin", isAdmin);

		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		GroupChatFragment fg = new GroupChatFragment();
		fg.setArguments(args);
		ft.add(R.id.content_frame, fg, "GroupChatFragment");
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Inserts a publication just created elsewhere at the top of the wall, using the JSON left in
	 * the "added_publications" preference. It is shown only if the post's group ids include this
	 * group as a string: for ids "4" and "12" and groupID 12, "12" matches. Geolocated posts are
	 * also written to the local database, either from the "sqlite" array when present or from the
	 * parsed post.
	 */
	public void updatePublicationLocally() {
		String pub = PreferenceUtils.getString("added_publications", null, mActivity);
		if (pub != null) {
			try {
				tmpPostList.clear();
				JSONObject jsonObject = new JSONObject(pub);
				JSONObject pubJson = jsonObject.getJSONObject("publication");
				Publications publication = DataParseUtils.parsePublication(pubJson);
				if (publication != null) {
					String[] groupIds = publication.getGroupIDs();
					if (groupIds != null && groupIds.length > 0) {
						ArrayList<String> shareGroup = new ArrayList<>(Arrays.asList(groupIds));
						if (shareGroup.contains(String.valueOf(groupID))) {
							// Index 0 puts the new post first; the list is then scrolled to the
							// top and the empty state is replaced by the list.
							postList.add(0, publication);
							publicationAdapter.notifyDataSetChanged();
							publicationListView.setSelectionAfterHeaderView();
							publicationListView.setSelection(0);

							tv_nodata.setVisibility(View.GONE);
							pull_to_refresh_publication_lv.setVisibility(View.VISIBLE);
							if (publication.getGeoLoc().equalsIgnoreCase("true")) {
								// check sqlite
								if (jsonObject.has("sqlite")) {
									CommonCacheDB.getInstance().updateAllPublicationsOnMap(
											jsonObject.getJSONArray("sqlite"), false);
								} else {
									addPublicationToDB(publication);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}

			// Cleared after the attempt, even when parsing failed, so the same payload is not
			// applied twice.
			PreferenceUtils.saveString("added_publications", null, mActivity);
		}
	}

	/**
	 * Renders postList rows; it holds no data of its own, so getCount follows the fragment's list.
	 */
	public class PublicationAdapater extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;

		public PublicationAdapater(Context context) {
			this.context = context;

			inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return postList.size();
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
		 * Shows the per-post options menu under the gear icon. The owner of the post, compared
		 * case-insensitively with the stored user id, sees edit and delete; anyone else sees
		 * report and blacklist. Every option dismisses the popup first. While open, the gear shows
		 * its active icon and the row its highlighted background; the dismiss listener restores
		 * both.
		 */
		public void displayPopupWindow(final View parent, final ImageView anchorView, final Publications pubs) {
			final PopupWindow popupWindow = new PopupWindow(mActivity);
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(R.layout.mur_popup_window, null);
			view.setBackgroundResource(R.drawable.group_ic_bg_popup);

			RelativeLayout rlEditer = (RelativeLayout) view.findViewById(R.id.rl_editer);
			RelativeLayout rlSupprimer = (RelativeLayout) view.findViewById(R.id.rl_supprimer);
			RelativeLayout rlSigaler = (RelativeLayout) view.findViewById(R.id.rl_sigaler);
			RelativeLayout rlBlacklister = (RelativeLayout) view.findViewById(R.id.rl_blacklist);

			OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
					switch (v.getId()) {
					case R.id.rl_editer:
						FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
						EditListFragment fg = EditListFragment.getInstance(pubs, groupObject, null, NPConstants.FROM_GROUP);
						ft.addToBackStack("EditListFragment");
						ft.add(R.id.content_frame, fg, "EditListFragment").commit();
						break;
					case R.id.rl_supprimer:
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
										// Deletion runs on AsyncTask's default serial executor,
										// while the other tasks here use the thread pool.
										new DeletePublication(pubs).execute();
									}
								});
						AlertDialog dialogDetele = builderDelete.create();
						dialogDetele.show();
						break;
					case R.id.rl_sigaler:
						SignalezDialog signalezDialog = new SignalezDialog(mActivity,
								new SignalezDialog.SignalezListener() {
									@Override
									public void postData(String data) {
										// The text entered in the report dialog becomes the
										// explanation sent with the report.
										new SignalPostDoInBackround(pubs, data).executeOnExecutor(
												AsyncTask.THREAD_POOL_EXECUTOR);
									}
								}, NPConstants.FROM_GROUP);
						signalezDialog.show();
						break;

					case R.id.rl_blacklist:
						// The confirmation names the owner with first and last names upper-cased
						// in the default locale.
						String msg = getString(R.string.add_blacklist_msg,
								pubs.getOwnerFirstName().toUpperCase(Locale.getDefault()) + " "
										+ pubs.getOwnerLastName().toUpperCase(Locale.getDefault()));
						CommonMethods.showConfirmMessageYesNo(mActivity, getString(R.string.add_backlist_title), msg,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										new AddBlacklistInBackround(pubs.getOwnerId(), mActivity,
												new AddBlacklistInBackround.AddBlacklistListener() {
													@Override
													public void finish(boolean isfinish) {
														// After a successful blacklist the wall is rebuilt
														// from cache and server, and only when a connection
														// is available.
														if (isfinish && ConnectivityUtils.isConnected(mActivity)) {
															new GetPostDoInBackground(true, true)
																	.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
														}
													}
												}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
									}
								});
						break;

					default:
						break;
					}
				}
			};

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
			// Alpha 0 hides the popup window's own background so only the inflated view's
			// background shows.
			popupWindow.getBackground().setAlpha(0);
			int width = (int) mActivity.getResources().getDimension(R.dimen.popup_with);
			int margin = (int) mActivity.getResources().getDimension(R.dimen.popup_margin);
			popupWindow.setWidth(width);
			popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
			popupWindow.setOutsideTouchable(true);
			popupWindow.setFocusable(true);
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					parent.setBackgroundColor(mActivity.getResources().getColor(android.R.color.transparent));
					anchorView.setImageResource(R.drawable.group_ic_setting);
				}
			});
			// The x offset shifts the popup left by its width less the margin: for a width of 200
			// and a margin of 40 it spans from 160 px left of the gear's left edge to 40 px right
			// of it.
			popupWindow.showAsDropDown(anchorView, -width + margin, 0);
			anchorView.setImageResource(R.drawable.mur_ic_action_setting_post_active);
			parent.setBackgroundResource(R.drawable.group_ic_bg_setting);
		}

		/**
		 * Caches the row's child views so recycled rows skip findViewById.
		 */
		class ViewHolder {
			TextView user_name_tv, like_bottom_tv, comment_bottom_tv, desc_tv, date_tv, address_tv, latLon_tv,
					total_likes_tv, total_comments_tv;
			TextView tv_share, txtShareTitle;
			RelativeLayout like_layout, post_layout, publication_comment_layout, rl_group, rl_hunts, rl_federation,
					rl_person;
			LinearLayout rl_setting_button, btn_aller, ll_obs_content;
			ImageView profile_image, post_image, like_image, play_btn, setting_button, iconShare;
			ProgressBar progressBar2;
			TextView txtAller;
			LinearLayout llMainContent, geo_layout, geo_layout_lat_lon, ll_obs, ll_obs_attachments;
			TextView tv_obs, tv_groups, tv_groups_value, tv_hunts, tv_hunts_value, tv_federation_value, tv_federation,
					tv_person, tv_person_value;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder vHolder;
			// Inflation and fixed styling (group colours, fonts, the Aller background) happen once
			// per row view, because they do not depend on the post.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.publication_listitem, null);
				vHolder = new ViewHolder();

				vHolder.like_layout = (RelativeLayout) convertView.findViewById(R.id.like_layout);
				vHolder.publication_comment_layout = (RelativeLayout) convertView
						.findViewById(R.id.publication_comment_layout);
				vHolder.user_name_tv = (TextView) convertView.findViewById(R.id.username_tv);
				vHolder.desc_tv = (TextView) convertView.findViewById(R.id.desc_tv);
				vHolder.date_tv = (TextView) convertView.findViewById(R.id.date_tv);
				vHolder.address_tv = (TextView) convertView.findViewById(R.id.address_tv);
				vHolder.latLon_tv = (TextView) convertView.findViewById(R.id.tv_geo);
				vHolder.geo_layout = (LinearLayout) convertView.findViewById(R.id.layout_geolocation_address);
				vHolder.geo_layout_lat_lon = (LinearLayout) convertView.findViewById(R.id.layout_geolocation);

				vHolder.total_likes_tv = (TextView) convertView.findViewById(R.id.total_likes_tv);
				vHolder.total_comments_tv = (TextView) convertView.findViewById(R.id.total_comments_tv);
				vHolder.like_bottom_tv = (TextView) convertView.findViewById(R.id.like_bottom_tv);
				vHolder.comment_bottom_tv = (TextView) convertView.findViewById(R.id.comment_bottom_tv);
				vHolder.profile_image = (ImageView) convertView.findViewById(R.id.profile_image);
				vHolder.like_image = (ImageView) convertView.findViewById(R.id.like_image);
				vHolder.post_image = (ImageView) convertView.findViewById(R.id.post_image);
				vHolder.play_btn = (ImageView) convertView.findViewById(R.id.play_btn);
				vHolder.progressBar2 = (ProgressBar) convertView.findViewById(R.id.progressBar1);
				vHolder.post_layout = (RelativeLayout) convertView.findViewById(R.id.post_layout);
				vHolder.rl_setting_button = (LinearLayout) convertView.findViewById(R.id.rl_setting_button);
				vHolder.setting_button = (ImageView) convertView.findViewById(R.id.setting_button);
				vHolder.llMainContent = (LinearLayout) convertView.findViewById(R.id.second);

				vHolder.ll_obs = (LinearLayout) convertView.findViewById(R.id.ll_obs);
				vHolder.tv_obs = (TextView) convertView.findViewById(R.id.tv_obs);
				vHolder.tv_share = (TextView) convertView.findViewById(R.id.tv_share);
				vHolder.tv_groups_value = (TextView) convertView.findViewById(R.id.tv_groups_value);
				vHolder.tv_hunts_value = (TextView) convertView.findViewById(R.id.tv_hunts_value);
				vHolder.rl_group = (RelativeLayout) convertView.findViewById(R.id.rl_group);
				vHolder.rl_hunts = (RelativeLayout) convertView.findViewById(R.id.rl_hunts);
				vHolder.tv_groups = (TextView) convertView.findViewById(R.id.tv_groups);
				vHolder.tv_hunts = (TextView) convertView.findViewById(R.id.tv_hunts);
				vHolder.ll_obs_attachments = (LinearLayout) convertView.findViewById(R.id.ll_obs_attachments);
				vHolder.ll_obs_content = (LinearLayout) convertView.findViewById(R.id.ll_obs_content);
				vHolder.rl_federation = (RelativeLayout) convertView.findViewById(R.id.rl_federation);
				vHolder.tv_federation_value = (TextView) convertView.findViewById(R.id.tv_federation_value);
				vHolder.tv_federation = (TextView) convertView.findViewById(R.id.tv_federation);
				vHolder.iconShare = (ImageView) convertView.findViewById(R.id.icon_share);
				vHolder.txtShareTitle = (TextView) convertView.findViewById(R.id.share_title);

				vHolder.rl_person = (RelativeLayout) convertView.findViewById(R.id.rl_person);
				vHolder.tv_person = (TextView) convertView.findViewById(R.id.tv_person);
				vHolder.tv_person_value = (TextView) convertView.findViewById(R.id.tv_person_value);

				vHolder.user_name_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.group_actionbar));
				vHolder.address_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.group_actionbar));
				vHolder.latLon_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.group_actionbar));
				vHolder.tv_obs.setTextColor(ContextCompat.getColor(mActivity, R.color.group_actionbar));

				vHolder.btn_aller = (LinearLayout) convertView.findViewById(R.id.layout_button_aller);
				vHolder.txtAller = (TextView) convertView.findViewById(R.id.aller_tv);

				vHolder.btn_aller.setBackgroundResource(R.drawable.aller_group_bg);

				overrideFonts(convertView);
				vHolder.tv_person.setTypeface(helevita_bold);
				vHolder.tv_hunts.setTypeface(helevita_bold);
				vHolder.tv_groups.setTypeface(helevita_bold);
				vHolder.tv_federation.setTypeface(helevita_bold);
				vHolder.txtAller.setTypeface(helevita_bold);

				convertView.setTag(vHolder);
			} else {
				vHolder = (ViewHolder) convertView.getTag();
			}

			// Everything from here on depends on the post and runs on each bind, including reuse.
			final Publications post = postList.get(position);
			String fullName = "", firstName = post.getOwnerFirstName(), lastName = post.getOwnerLastName(), dateString = post
					.getAddress();
			String profileImgUrl = BaseWebService.getBaseImageUrl() + post.getOwnerProfilePicture();

			vHolder.user_name_tv.setTypeface(helevita_bold);
			vHolder.like_bottom_tv.setTypeface(helevita_bold);
			vHolder.comment_bottom_tv.setTypeface(helevita_bold);

			vHolder.setting_button.setImageResource(R.drawable.group_ic_setting);

			int totalcomment = post.getTotalcomments();

			// The comment label gets an "s" only for more than one comment: 0 or 1 keep the
			// singular, 2 gives the plural.
			String commentaires = getString(R.string.comment_ln);
			if (totalcomment > 1) {
				commentaires += "s";
			}
			vHolder.total_likes_tv.setText(post.getLikesCount() + " " + getString(R.string.like));
			// The likes count opens the list of people who liked, and only when there is at least
			// one like.
			vHolder.total_likes_tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (post.getLikesCount() > 0) {
						FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
						LikesAmisFragment frag = LikesAmisFragment.getInstance(post.getPostId(), groupObject, null,
								NPConstants.FROM_GROUP);
						ft.addToBackStack(null);
						ft.add(R.id.content_frame, frag, "LikesAmisFragment").commit();
					}
				}
			});
			vHolder.total_comments_tv.setText(String.valueOf(totalcomment) + " " + commentaires);
			// The name is built from first then " " plus last; with only a last name it starts
			// with a space, and with neither the view is cleared.
			if (firstName != null) {
				fullName = firstName;
			}
			if (lastName != null) {
				fullName = fullName + " " + lastName;
			}
			if (fullName != null && fullName.length() > 0) {
				vHolder.user_name_tv.setText(fullName);
			} else {
				vHolder.user_name_tv.setText("");
			}

			// Tapping the name or the avatar opens the owner's wall with the same arguments,
			// counters set to zero and a refresh requested.
			vHolder.user_name_tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle args = new Bundle();
					args.putString("userId", post.getOwnerId());
					args.putString("userName", post.getOwnerFirstName() + " " + post.getOwnerLastName());
					args.putString("userPhoto", post.getOwnerProfilePicture());
					args.putInt("mutualFriend", 0);
					args.putInt("totalFriend", 0);
					args.putString("state", "0");
					args.putBoolean("isNeedUpdate", true);
					args.putString("userTag", post.getOwnerUserTag());

					FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
					FriendMurFragment frag = FriendMurFragment.getInstance(args, groupObject, null, NPConstants.FROM_GROUP);
					ft.addToBackStack(null);
					ft.add(R.id.content_frame, frag, "FriendMurFragment").commit();
				}
			});
			if (post.getContent() != null) {
				String content = post.getContent();
				// Newlines become br tags because Html.fromHtml treats a plain newline as
				// whitespace.
				content = content.replaceAll("\n", "<br/>");
				try {
					// Java-style escape sequences in the content are turned into characters first;
					// if unescapeJava throws on a malformed sequence, the raw content is used
					// instead.
					vHolder.desc_tv.setText(Html.fromHtml(StringEscapeUtils.unescapeJava(content)));
				} catch (RuntimeException e) {
					vHolder.desc_tv.setText(Html.fromHtml(content));
				}
				// LinkMovementMethod makes links in the rendered HTML clickable; a tap elsewhere
				// on the text opens the post's detail.
				vHolder.desc_tv.setMovementMethod(LinkMovementMethod.getInstance());
				vHolder.desc_tv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startPostDetailScreen(post);
					}
				});
			} else {
				vHolder.desc_tv.setText("");
			}
			if (post.getGeoLoc() != null && !post.getGeoLoc().equals("false")) {
				post.getGeoLoc();
			}

			if (profileImgUrl.length() != 0 && profileImgUrl != null && !profileImgUrl.equals("null")) {
				imageLoader.displayImage(profileImgUrl, vHolder.profile_image, avatarOptions);
			}

			vHolder.profile_image.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle args = new Bundle();
					args.putString("userId", post.getOwnerId());
					args.putString("userName", post.getOwnerFirstName() + " " + post.getOwnerLastName());
					args.putString("userPhoto", post.getOwnerProfilePicture());
					args.putInt("mutualFriend", 0);
					args.putInt("totalFriend", 0);
					args.putString("state", "0");
					args.putBoolean("isNeedUpdate", true);
					args.putString("userTag", post.getOwnerUserTag());

					FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
					FriendMurFragment frag = FriendMurFragment.getInstance(args, groupObject, null, NPConstants.FROM_GROUP);
					ft.addToBackStack(null);
					ft.add(R.id.content_frame, frag, "FriendMurFragment").commit();
				}
			});
			// Liking needs a connection; offline only a toast is shown.
			vHolder.like_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (InternetConnection.isConnected(mActivity)) {
						new LikeDoInBackround(post).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						showToastNoNetwork();
					}
				}
			});
			// A final copy of the holder for use inside the listeners and image callbacks.
			final ViewHolder holder = vHolder;
			vHolder.rl_setting_button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					displayPopupWindow(holder.rl_setting_button, holder.setting_button, post);
				}
			});
			// Liked posts use the group like icon and blue label; others use the grey unlike
			// style.
			if (post.isUserLike()) {
				vHolder.like_image.setImageResource(R.drawable.group_ic_like);
				vHolder.like_bottom_tv.setTextColor(getResources().getColor(R.color.group_blue));

			} else {
				vHolder.like_image.setImageResource(R.drawable.mur_ic_post_unlike);
				vHolder.like_bottom_tv.setTextColor(getResources().getColor(R.color.mur_gray_black));
			}
			// Photos load their own image; any other media type is treated as a video whose
			// thumbnail has the same path with the extension replaced by .jpeg, so "v/clip.mov"
			// loads "v/clip.jpeg" and a path without a dot just gets ".jpeg" appended.
			if (post.getMediaPath() != null && post.getMediaPath().length() > 0) {
				if (post.getMediaType().equals(Publications.PHOTO_TYPE)) {

					String postImgUrl = BaseWebService.getBaseImageUrl() + (post.getMediaPath());
					vHolder.post_layout.setVisibility(View.VISIBLE);
					imageLoader.displayImage(postImgUrl, vHolder.post_image, options, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							// The spinner is shown for the duration of the load and hidden on
							// completion, failure or cancel.
							holder.progressBar2.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							holder.progressBar2.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							holder.progressBar2.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							holder.progressBar2.setVisibility(View.GONE);
						}
					});

					vHolder.play_btn.setVisibility(View.GONE);
				} else {

					String fileName = post.getMediaPath();
					int dotIndex = fileName.lastIndexOf('.');
					if (dotIndex >= 0) {
						fileName = fileName.substring(0, dotIndex);
					}
					fileName += ".jpeg";

					String postImgUrl = BaseWebService.getBaseImageUrl() + fileName;
					vHolder.post_layout.setVisibility(View.VISIBLE);
					imageLoader.displayImage(postImgUrl, vHolder.post_image, options, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							holder.progressBar2.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							holder.progressBar2.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							holder.progressBar2.setVisibility(View.GONE);
							// For videos the play button appears only once the thumbnail has
							// loaded.
							holder.play_btn.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							holder.progressBar2.setVisibility(View.GONE);
						}
					});

				}
			} else {
				vHolder.post_layout.setVisibility(View.GONE);
			}

			// An unparsable created date throws into the catch below, which also skips the geo
			// binding that follows for this row.
			try {
				String createdDate = post.getCreated();
				if (createdDate != null && createdDate.length() != 0 && !createdDate.equals("null")) {
					Date parsedDate = sdf_input.parse(createdDate);
					createdDate = sdf_output.format(parsedDate);
					vHolder.date_tv.setText(createdDate);
				}

				// Both location rows start hidden and are shown only when the post has the data
				// for them.
				vHolder.geo_layout.setVisibility(View.GONE);
				vHolder.geo_layout_lat_lon.setVisibility(View.GONE);

				// A location is shown only when geolocation is "true" and both latitude and
				// longitude are non-empty.
				if ((post.getGeoLoc().equals("true") && post.getLati() != null && post.getLati().length() > 0 && post
						.getLongi() != null && post.getLongi().length() > 0)) {

					View.OnClickListener l = new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
							ViewMapFragment mapFrag = ViewMapFragment.createInstance(post, NPConstants.FROM_GROUP);
							ft.addToBackStack(null);
							ft.add(R.id.content_frame, mapFrag, "ViewMapFragment").commit();
						}
					};
					// Builds the coordinate line, skipping empty or "0.0" values and cutting
					// altitude to 6 characters and latitude and longitude to 8. Altitude
					// "123.4567", latitude "45.1234567" and longitude "5.9876543" give "Alt.
					// 123.45m Lat. 45.12345  Lng. 5.987654".
					String latLon = "";
					if (!TextUtils.isEmpty(post.getAltitude()) && !post.getAltitude().equals("0.0")) {
						latLon += "Alt. ";
						latLon += ((post.getAltitude().length() > 6) ? post.getAltitude().substring(0, 6) : post
								.getAltitude());
						latLon += "m ";
					}

					if (!TextUtils.isEmpty(post.getLati()) && !post.getLati().equals("0.0")) {
						latLon += "Lat. ";
						latLon += ((post.getLati().length() > 8) ? post.getLati().substring(0, 8) : post.getLati());
					}
					if (!TextUtils.isEmpty(post.getLongi()) && !post.getLongi().equals("0.0")) {
						latLon += "  Lng. ";
						latLon += ((post.getLongi().length() > 8) ? post.getLongi().substring(0, 8) : post.getLongi());
					}
					if (!TextUtils.isEmpty(latLon)) {
						vHolder.latLon_tv.setText(latLon);
						vHolder.geo_layout_lat_lon.setVisibility(View.VISIBLE);
						vHolder.geo_layout_lat_lon.setOnClickListener(l);
					} else {
						vHolder.geo_layout_lat_lon.setVisibility(View.GONE);
					}

					// A stored address is shown directly; otherwise the row stays hidden while
					// AddressLoader looks one up, and its callbacks show or hide the row.
					String address1 = post.getAddress();
					if (address1 != null && address1.length() > 0) {
						vHolder.address_tv.setText(address1);
						vHolder.geo_layout.setOnClickListener(l);
						vHolder.geo_layout.setVisibility(View.VISIBLE);
					} else {
						vHolder.geo_layout.setVisibility(View.GONE);
						addressloader.DisplayAddress(post.getLati(), post.getLongi(), vHolder.address_tv,
								new AddressLoader.AddressLoadingListener() {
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
			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}

			// Starts as the number of receivers of the first observation; it is part of the "not
			// shared" test below and is reused as a loop bound afterwards.
			int size = 0;
			ArrayList<Observation> observations = post.getObservation();
			if (observations != null && observations.size() > 0) {
				Observation observation = post.getObservation().get(0);
				ArrayList<Receiver> federation = observation.listReceiver;
				size = federation.size();
			}

			ArrayList<MesGroupItem> groups = post.getGroupes();
			ArrayList<MesLounges> hunts = post.getHunts();
			ArrayList<ShareUser> persons = post.getUsers();

			// The post's groups and hunts are filtered with isAddGroupToList and
			// isAddAgendaToList, and the filtered lists are stored back on the post, so later
			// binds filter already-filtered lists.
			ArrayList<MesGroupItem> newGroups = new ArrayList<>();
			for (MesGroupItem item : groups) {
				if (isAddGroupToList(item)) {
					newGroups.add(item);
				}
			}
			post.setGroupes(newGroups);
			groups.clear();
			groups = post.getGroupes();

			ArrayList<MesLounges> newMesLounges = new ArrayList<>();
			for (MesLounges item : hunts) {
				if (isAddAgendaToList(item)) {
					newMesLounges.add(item);
				}
			}
			post.setHunts(newMesLounges);
			hunts.clear();
			hunts = post.getHunts();

			// A post counts as not shared when share is "0" and it has no groups, hunts, persons
			// or observation receivers; it then shows the "non partagée" label and hides every
			// share row.
			if (post.getShare().equals("0")
					&& (groups == null || groups.size() == 0) && (hunts == null || hunts.size() == 0)
					&& (persons == null || persons.size() == 0) && size == 0) {
				vHolder.iconShare.setImageResource(R.drawable.ic_non_patageee);
				vHolder.txtShareTitle.setVisibility(View.VISIBLE);
				vHolder.txtShareTitle.setText(mActivity.getString(R.string.non_partagee));
				vHolder.txtShareTitle.setTypeface(helevita_bold);

				vHolder.tv_share.setVisibility(View.GONE);
				vHolder.rl_group.setVisibility(View.GONE);
				vHolder.rl_hunts.setVisibility(View.GONE);
				vHolder.rl_person.setVisibility(View.GONE);
				vHolder.rl_federation.setVisibility(View.GONE);
			} else {
				vHolder.iconShare.setImageResource(R.drawable.ic_share_mur);
				vHolder.txtShareTitle.setVisibility(View.GONE);
				vHolder.tv_share.setVisibility(View.VISIBLE);
				// Share "1" shows the second entry of the display array and "3" the third; "0"
				// hides the label because the post is shared only through its lists.
				String[] values = mActivity.getResources().getStringArray(R.array.publication_share_display);
				if (post.getShare().equals("0"))
					vHolder.tv_share.setVisibility(View.GONE);
				else if (post.getShare().equals("1")) {
					vHolder.tv_share.setText(values[1]);
				} else if (post.getShare().equals("3")) {
					vHolder.tv_share.setText(values[2]);
				}

				// Names are joined with a comma and a space, so "A", "B", "C" give "A, B, C"; the
				// row is shown only when the result is non-empty.
				String personNames = "";
				if (persons != null) {
					size = persons.size();
					for (int j = 0; j < size; j++) {
						if (j == size - 1) {
							personNames += persons.get(j).name;
						} else {
							personNames += persons.get(j).name + "," + " ";
						}
					}
				}
				if (!TextUtils.isEmpty(personNames)) {
					vHolder.tv_person_value.setText(personNames);
					vHolder.rl_person.setVisibility(View.VISIBLE);
					vHolder.tv_person.setText(mActivity.getString(R.string.txt_person, "(s)"));
				} else {
					vHolder.rl_person.setVisibility(View.GONE);
				}

				String groupNames = "";
				size = groups.size();
				for (int i = 0; i < size; i++) {
					if (i == size - 1) {
						groupNames += groups.get(i).getGroupName();
					} else {
						groupNames += groups.get(i).getGroupName() + "," + " ";
					}
				}

				if (!TextUtils.isEmpty(groupNames)) {
					vHolder.tv_groups_value.setText(groupNames);
					vHolder.rl_group.setVisibility(View.VISIBLE);
					vHolder.tv_groups.setText(mActivity.getString(R.string.txt_groupe, "(s)"));

				} else {
					vHolder.rl_group.setVisibility(View.GONE);
				}

				String huntNames = "";
				size = hunts.size();
				for (int i = 0; i < size; i++) {
					if (i == size - 1) {
						huntNames += hunts.get(i).getLoungeName();
					} else {
						huntNames += hunts.get(i).getLoungeName() + "," + " ";
					}
				}

				if (!TextUtils.isEmpty(huntNames)) {
					vHolder.tv_hunts_value.setText(huntNames);
					vHolder.rl_hunts.setVisibility(View.VISIBLE);
					vHolder.tv_hunts.setText(mActivity.getString(R.string.txt_chasse, "(s)"));

				} else {
					vHolder.rl_hunts.setVisibility(View.GONE);
				}
			}

			// obs

			String federationName = "", obsText = "";
			// Only the first observation is shown: its receivers are joined into federationName
			// and its tree entries with " / ".
			if (post.getObservation() != null && post.getObservation().size() > 0) {
				vHolder.ll_obs.setVisibility(View.VISIBLE);
				vHolder.ll_obs_content.setVisibility(View.VISIBLE);

				Observation observation = post.getObservation().get(0);
				ArrayList<Receiver> federation = observation.listReceiver;
				size = federation.size();

				for (int i = 0; i < size; i++) {
					if (i == size - 1) {
						federationName += federation.get(i).name;
					} else {
						federationName += federation.get(i).name + "," + " ";
					}
				}

				size = observation.trees.size();
				for (int i = 0; i < size; i++) {
					if (i == size - 1) {
						obsText += observation.trees.get(i);
					} else {
						obsText += observation.trees.get(i) + " / ";
					}
				}

				// Attachment rows are rebuilt from scratch, removing the views of the previously
				// bound post first, with one HTML line per key and value.
				if (!TextUtils.isEmpty(obsText)) {
					vHolder.tv_obs.setText(obsText);
					if (observation.attachments.size() > 0) {
						vHolder.ll_obs_content.removeAllViews();
						vHolder.ll_obs_attachments.setVisibility(View.VISIBLE);
						for (Map.Entry<String, String> entry : observation.attachments.entrySet()) {
							String key = entry.getKey();
							String value = entry.getValue();
							TextView tv = new TextView(mActivity);
							Spanned sp = Html.fromHtml(mActivity.getString(R.string.obs_group, key, value));
							tv.setText(sp);
							vHolder.ll_obs_content.addView(tv);
						}
					} else {
						vHolder.ll_obs_attachments.setVisibility(View.GONE);
					}
				} else {
					vHolder.ll_obs.setVisibility(View.GONE);
					vHolder.ll_obs_content.setVisibility(View.GONE);
				}
			} else {
				vHolder.ll_obs.setVisibility(View.GONE);
				vHolder.ll_obs_content.setVisibility(View.GONE);
			}

			// The federation row follows federationName, which stays empty when there is no
			// observation.
			if (!TextUtils.isEmpty(federationName)) {
				vHolder.tv_federation_value.setText(federationName);
				vHolder.rl_federation.setVisibility(View.VISIBLE);
			} else {
				vHolder.rl_federation.setVisibility(View.GONE);
			}

			// Taps on the row, the comment count and the main content all open the detail; the
			// comment area opens it with its last argument true.
			View.OnClickListener listener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					startPostDetailScreen(post);
				}
			};
			convertView.setOnClickListener(listener);
			vHolder.total_comments_tv.setOnClickListener(listener);
			vHolder.llMainContent.setOnClickListener(listener);
			vHolder.publication_comment_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					PostDetaiFragment frag = PostDetaiFragment.getInstance(post, groupObject, null, NPConstants.FROM_GROUP, true);
					FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
					ft.addToBackStack(null);
					ft.add(R.id.content_frame, frag, "DetailFragment").commit();
				}
			});
			// A photo opens full screen with the owner's name and avatar; for a video every
			// "resize" in the path becomes "mp4" and the extension ".mp4", so "a/resize/b.jpeg"
			// plays "a/mp4/b.mp4".
			vHolder.post_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (post.getMediaType().equals(Publications.PHOTO_TYPE)) {
						String firstName = post.getOwnerFirstName(), lastName = post.getOwnerLastName();
						String fullName = "";
						if (!TextUtils.isEmpty(firstName)) {
							fullName += firstName;
						}
						if (!TextUtils.isEmpty(lastName)) {
							fullName += " " + lastName;
						}
						Intent intent = new Intent(mActivity, ViewPhotoActivity.class);

						intent.putExtra("postImgUrl", BaseWebService.getBaseImageUrl() + post.getMediaPath());
						intent.putExtra("profileImgUrl",
								BaseWebService.getBaseImageUrl() + post.getOwnerProfilePicture());
						intent.putExtra("fullName", fullName);
						intent.putExtra("createdDate", post.getCreated());

						startActivity(intent);
					} else {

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
			// Reported posts lose the options button, so they cannot be reported, edited or
			// deleted again from here.
			if (post.isReported()) {
				vHolder.rl_setting_button.setVisibility(View.GONE);
			} else {
				vHolder.rl_setting_button.setVisibility(View.VISIBLE);
			}
			// Geolocated posts get the Aller button, which opens the dialog for going to the
			// post's location.
			if (post.getGeoLoc().equalsIgnoreCase("true")) {
				vHolder.btn_aller.setVisibility(View.VISIBLE);
				vHolder.btn_aller.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						showAllerDialog(post, NPConstants.FROM_GROUP);

					}
				});
			} else {
				vHolder.btn_aller.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

	/**
	 * Fetches one page of publications. With isFirstLoad the cache is read first and shown through
	 * publishProgress, and the server answer is saved back to the cache; isLoadFromServer controls
	 * whether the server is called at all. Cached posts go through cachePostList in
	 * onProgressUpdate and server posts through serverPostList in onPostExecute, and shownPostList
	 * tells showDetails which one to merge.
	 */
	private class GetPostDoInBackground extends AsyncTask<Void, Void, Void> {

		private WebResponse response, response1;
		private Intent intent;
		private boolean isLoadFromServer = true, isFirstLoad = true;
		private final ArrayList<Publications> cachePostList = new ArrayList<Publications>();
		private final ArrayList<Publications> serverPostList = new ArrayList<Publications>();
		private ArrayList<Publications> shownPostList = serverPostList;

		public GetPostDoInBackground(boolean isLoadFromServer, boolean isFirstLoad) {
			this.isLoadFromServer = isLoadFromServer;
			this.isFirstLoad = isFirstLoad;
		}

		@Override
		protected void onPreExecute() {
			if (serverPostList.size() != 0)
				serverPostList.clear();
			if (isFirstLoad)
				showProgressDialog(true);
			response = new WebResponse();
			// Preset to a non-200 code so that, when neither the cache nor the server supplies an
			// answer, showDetails does not treat the empty result as a confirmed empty wall.
			response.code = 400;
		}

		@Override
		protected Void doInBackground(Void... params) {
			getWebserviceDetails();
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			if (isAdded()) {
				shownPostList = serverPostList;
				showDetails();
				showProgressDialog(false);
			}
			super.onPostExecute(unused);
		}

		/**
		 * Shows cached posts while the server request is still running; the lock matches the one
		 * held while the background thread fills cachePostList.
		 */
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			if (isAdded()) {
				synchronized (cachePostList) {
					shownPostList = cachePostList;
					showDetails();
					// The progress dialog is closed early only when something is on screen;
					// otherwise it stays until onPostExecute.
					if (postList.size() > 0)
						showProgressDialog(false);
					if (cachePostList.size() != 0)
						cachePostList.clear();
				}
			}
		}

		/**
		 * Runs on the background thread. The cache step sets code 200 and publishes progress only
		 * for a non-empty cache; the server response then replaces that response object. A
		 * pull-down or first load asks for offset 0; a pull-up asks from the current list size, so
		 * with 20 posts shown the query ends with limit=20 and offset=20.
		 */
		public void getWebserviceDetails() {
			try {
				if (isFirstLoad) {
					response.content = loadCommonJsonFile(mCacheFileName);
					if (!TextUtils.isEmpty(response.content)) {
						synchronized (cachePostList) {
							parseJsonPostContents(response.content, cachePostList);
						}
						response.code = 200;
						publishProgress();
					}
				}
				if (isLoadFromServer) {
					String query = "";
					if (isPulldown || isFirstLoad) {
						query = "v2/" + getString(R.string.groupes_url) + "/" + groupID + "/"
								+ getString(R.string.getpublications_url) + "?limit=20&offset=0";
					} else {
						query = "v2/" + getString(R.string.groupes_url) + "/" + groupID + "/"
								+ getString(R.string.getpublications_url) + "?limit=20&offset=" + postList.size();
					}
					Logger.i(TAG, "Query get publication [group tab]: " + query);
					response = BaseWebService.getInstance().get(query);
					switch (response.code) {
					case 200:
						if (!TextUtils.isEmpty(response.content)) {
							parseJsonPostContents(response.content, serverPostList);
							if (isFirstLoad) {
								Logger.i(TAG, "Save data from query");
								// The cache is rewritten only on a first load, so it holds the
								// first page of the latest full load, not pages added by pull-up.
								writeCommonJsonfile(mCacheFileName, response.content);
							}
						}
						break;
					// An expired session is cleared and the user logged out, unless a login is
					// saved; then the app logs in again by Facebook id or by email and password. A
					// successful login saves the new profile data and repeats this whole method,
					// cache step included.
					case 401:
						if (!PreferenceManager.isSaveLogin(getActivity())) {
							PreferenceManager.setSessionID(null, getActivity());
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mActivity.deConnect();
								}
							});

						} else {
							String url;
							if (PreferenceManager.isFBLogin(mActivity)) {
								url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
										+ PreferenceManager.getFBUserId(mActivity) + "&device="
										+ getString(R.string.android) + "&identifier="
										+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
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
								// Clearing the task leaves the maintenance screen as the only
								// activity.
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
					case 503:
						mActivity.finish();
						intent = new Intent(mActivity, MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						break;
					// Without a connection the response content holds the message shown in the
					// toast.
					case BaseWebService.NO_CONNECTION:
						showToast(response.content);
						break;
					default:
						break;
					}
				}

			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}
		}

		/**
		 * Merges the chosen list into postList on the UI thread. On a first load the cache posts
		 * are shown, then the server posts clear and replace them; if the server fails,
		 * serverPostList is empty and the cached posts remain. Pull-up appends. The empty state is
		 * shown only on a first load when nothing is on screen or the server answered 200 with no
		 * posts. The refresh animation is ended in every case.
		 */
		public void showDetails() {
			if (shownPostList != null && shownPostList.size() > 0) {
				tv_nodata.setVisibility(View.GONE);
				pull_to_refresh_publication_lv.setVisibility(View.VISIBLE);
				if (isPulldown || isFirstLoad) {
					if (postList != null)
						postList.clear();
				}
				postList.addAll(shownPostList);
				publicationAdapter.notifyDataSetChanged();
				if (isFirstLoad)
					publicationListView.setSelectionAfterHeaderView();
			} else {
				if (isFirstLoad && (postList.size() == 0 || response.code == 200)) {
					tv_nodata.setVisibility(View.VISIBLE);
					pull_to_refresh_publication_lv.setVisibility(View.GONE);
				}
			}
			Logger.i(TAG, "Show detail: onRefreshcomplete");
			pull_to_refresh_publication_lv.onRefreshComplete();
		}
	}

	/**
	 * Toggles the current user's like on a post and updates the count from the server's answer.
	 */
	private class LikeDoInBackround extends AsyncTask<Void, Void, Void> {
		private Intent intent;
		private WebResponse response, response1;
		private JSONObject jsonobj;
		private Publications post;

		public LikeDoInBackround(Publications post) {
			this.post = post;
		}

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
				Logger.e(TAG, "", e);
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
				// Not yet liked posts a like to the v2 likes path; liked posts delete it on the
				// older path.
				if (!post.isUserLike()) {
					String url = "v2/" + getString(R.string.getpublications_url) + "/" + post.getPostId() + "/"
							+ getString(R.string.v2_likes_url);
					response = BaseWebService.getInstance().post(url, null);
				} else {
					String url = getString(R.string.getpublications_url) + "/" + post.getPostId() + "/"
							+ getString(R.string.delete_like_url);
					response = BaseWebService.getInstance().delete(url);
				}
				switch (response.code) {
				case 200:
					break;

				// Same session recovery as the wall fetch: logout without a saved login, otherwise
				// a new login and a repeat of this request.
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
						String url;
						if (PreferenceManager.isFBLogin(mActivity)) {
							url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
									+ PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android)
									+ "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
									+ PreferenceManager.getDeviceName(mActivity);
							response1 = BaseWebService.getInstance().getWithoutSession(url);

						} else {
							url = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity))
									+ "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device="
									+ getString(R.string.android) + "&identifier="
									+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
									+ PreferenceManager.getDeviceName(mActivity);
							response1 = BaseWebService.getInstance().getWithoutSession(url);
						}
						if (response1.code == 503) {
							mActivity.finish();
							intent = new Intent(mActivity, MaintenanceActivity.class);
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
				case 503:
					mActivity.finish();
					intent = new Intent(mActivity, MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					break;
				default:
					// Any code other than 200, 401 and 503 shows the response content as a toast.
					showToast(response.content);
					break;
				}
			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}

		}

		/**
		 * Applies the count only when it moved the expected way: for a local count of 3, liking
		 * with a server answer of 4 stores 4 and marks the post liked, while an answer of 3 leaves
		 * everything unchanged. The post object is changed in place and put back at the same
		 * index.
		 */
		public void runPostExecute() {
			if (isAdded()) {
				try {
					if (response.code == 200) {
						jsonobj = new JSONObject(response.content);
						if (!post.isUserLike()) {

							if (jsonobj.has("likes")) {
								int likes = jsonobj.getInt("likes");
								if (post.getLikesCount() < likes) {
									Publications new_post = post;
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
								if (post.getLikesCount() > likes) {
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
					Logger.e(TAG, "", e);
				}
			}
		}
	}

	/**
	 * Reports a post with the text from the report dialog and marks it reported on success.
	 */
	private class SignalPostDoInBackround extends AsyncTask<Void, Void, Void> {

		private WebResponse response, response1;
		private Intent intent;
		private Publications post;
		private String content;

		public SignalPostDoInBackround(Publications post, String content) {
			this.post = post;
			this.content = content;
		}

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
				Logger.e(TAG, "", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			if (isAdded()) {
				runPostExecute();
				showProgressDialog(false);
			}
			super.onPostExecute(unused);
		}

		public void getWebserviceDetails() {
			try {
				String url = getString(R.string.getpublications_url) + "/" + post.getPostId() + "/"
						+ getString(R.string.signal_url);
				// The body is an object with "publication" holding signal 1 and the explanation
				// text.
				JSONObject data = new JSONObject();
				JSONObject param = new JSONObject();
				param.put("signal", 1);
				param.put("explanation", content);
				data.put("publication", param);

				response = BaseWebService.getInstance().post(url, data.toString());
				switch (response.code) {
				case 200:
					break;
				// Same session recovery as the other tasks; a successful new login repeats the
				// report.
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
						String url1;
						if (PreferenceManager.isFBLogin(mActivity)) {
							url1 = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
									+ PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android)
									+ "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
									+ PreferenceManager.getDeviceName(mActivity);
							response1 = BaseWebService.getInstance().getWithoutSession(url1);

						} else {
							url1 = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity))
									+ "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device="
									+ getString(R.string.android) + "&identifier="
									+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
									+ PreferenceManager.getDeviceName(mActivity);
							response1 = BaseWebService.getInstance().getWithoutSession(url1);
						}
						if (response1.code == 503) {
							mActivity.finish();
							intent = new Intent(mActivity, MaintenanceActivity.class);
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
				case 503:
					mActivity.finish();
					intent = new Intent(mActivity, MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					break;
				default:
					showToast(response.content);
					break;
				}
			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}
		}

		public void runPostExecute() {

			// A reported post hides its options button at the next redraw.
			if (response.code == 200) {
				post.setReported(true);
				publicationAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Deletes a post on the server, then removes it from the wall, the local publication database
	 * and the cache file.
	 */
	class DeletePublication extends AsyncTask<Void, Void, Void> {
		private WebResponse response;
		private Publications publications;

		public DeletePublication(Publications publications) {
			this.publications = publications;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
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

				String url = getString(R.string.getpublications_url) + "/" + publications.getPostId();
				response = BaseWebService.getInstance().delete(url);
				switch (response.code) {
				case 200:
					break;

				// Same session recovery as the other tasks; a successful new login repeats the
				// delete.
				case 401:

					if (!PreferenceManager.isSaveLogin(getActivity())) {
						PreferenceManager.setSessionID(null, getActivity());
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mActivity.deConnect();
							}
						});

					} else {
						String url2;
						WebResponse response1;
						if (PreferenceManager.isFBLogin(mActivity)) {
							url2 = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
									+ PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android)
									+ "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
									+ PreferenceManager.getDeviceName(mActivity);
							response1 = BaseWebService.getInstance().getWithoutSession(url2);

						} else {
							url2 = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity))
									+ "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device="
									+ getString(R.string.android) + "&identifier="
									+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
									+ PreferenceManager.getDeviceName(mActivity);
							response1 = BaseWebService.getInstance().getWithoutSession(url2);
						}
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
					// When the last post goes, the cache is emptied so the next load does not show
					// the deleted post; otherwise only that entry is removed from the cache file.
					if (postList.size() == 0) {
						tv_nodata.setVisibility(View.VISIBLE);
						pull_to_refresh_publication_lv.setVisibility(View.GONE);
						writeCommonJsonfile(mCacheFileName, "");
					} else {
						removePubFromCommonJsonCacheFile(mCacheFileName, publications.getPostId());
					}
				}
			}
		}
	}

	/**
	 * Reuses the activity's socket when it has one; otherwise creates one on the chat URL and owns
	 * it. A bad URL leaves mSocket null, so no listener is registered.
	 */
	public void initSocketIO() {
		mSocket = mActivity.getSocketIO();
		if (mSocket == null) {
			try {
				mSocket = IO.socket(BaseWebService.getBaseChatUrl());
				isNeedToReleaseSocket = true;
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
		if (mSocket != null) {
			mSocket.on("npevent-group:change-allow", onGroupChangedEvent);
			// Only a socket created here is connected here; a shared socket is assumed to be
			// managed by the activity.
			if (isNeedToReleaseSocket)
				mSocket.connect();
		}
	}

	/**
	 * The listener is removed in every case so this fragment stops receiving events, but only a
	 * socket created by this fragment is disconnected.
	 */
	public void destroySocketIO() {
		if (mSocket != null) {
			if (isNeedToReleaseSocket) {
				mSocket.disconnect();
			}
			mSocket.off("npevent-group:change-allow", onGroupChangedEvent);
		}
	}

}
