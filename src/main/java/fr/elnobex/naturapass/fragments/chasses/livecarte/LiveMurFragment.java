/*
 * Shows the publication wall of one hunt in a pull-to-refresh list: a cached JSON copy is shown
 * first, then pages of 20 posts come from the server. Once the fragment arguments are parsed,
 * onCreateView starts GetPostLocal, which fills postList from the cache file and, when online,
 * hands over to GetPostDoInBackground. Both tasks parse into the shared tmpPostList on a
 * background thread and merge it into postList on the UI thread. PublicationAdapater renders each
 * post and wires likes, reports, blacklisting, editing and deleting to AsyncTasks that call the
 * web service and then update postList, the local database and the cache. onResume uses preference
 * flags to pick up changes made on other screens.
 */
package fr.elnobex.naturapass.fragments.chasses.livecarte;

import android.net.Uri;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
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
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.AddBlacklistInBackround;
import fr.elnobex.naturapass.database.PublicationDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.FriendMurFragment;
import fr.elnobex.naturapass.fragments.PostDetaiFragment;
import fr.elnobex.naturapass.fragments.ViewMapFragment;
import fr.elnobex.naturapass.fragments.mur.EditListFragment;
import fr.elnobex.naturapass.fragments.mur.LikesAmisFragment;
import fr.elnobex.naturapass.fragments.pubication.SignalezDialog;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wall of one hunt. loungeObject, loungeID, mActivity, imageLoader and helevita_bold come from
 * HMapBaseFragment and are used here as given.
 */
@SuppressWarnings("deprecation")
public class LiveMurFragment extends HMapBaseFragment {

    /**
     * Rows the adapter renders. getCount and getView read this list directly, so every change must
     * be followed by notifyDataSetChanged on the UI thread. GetPostDoInBackground also reads its
     * size on a background thread to compute the paging offset.
     */
    private ArrayList<Publications> postList = new ArrayList<Publications>();
    private PullToRefreshListView pull_to_refresh_publication_lv;
    private ListView publicationListView;
    RelativeLayout whole_layout;
    private TextView no_data_tv;
    private PublicationAdapater publicationAdapter;
    private SimpleDateFormat sdf_input;
    private SimpleDateFormat sdf_output;
    private SimpleDateFormat sdf;
    /**
     * Staging list that parseJsonPostContents appends to on background threads. The tasks clear it
     * in onPreExecute, and the UI thread copies it into postList afterwards. Tasks running at the
     * same time all use this one instance.
     */
    private ArrayList<Publications> tmpPostList = new ArrayList<Publications>();
    /**
     * When true, startPostDetailScreen does nothing, so taps on a post no longer open its detail
     * screen.
     */
    boolean isSearch = false;
    private final String TAG = LiveMurFragment.class.getName();
    private DisplayImageOptions options;
    private DisplayImageOptions avatarOptions;
    /**
     * Turns coordinates into a readable address for posts that have a location but no stored
     * address. getView uses it.
     */
    private AddressLoader addressloader = null;

    /**
     * Starts from the "isAdmin" argument. Once the hunt object is parsed, it is replaced by the
     * value derived from its subscriber access.
     */
    private boolean isAdmin = false;
    /**
     * Set by the refresh listener before each server load. When true, or on a first load, the
     * request asks for offset 0 and replaces postList. When false, it asks from postList.size()
     * and appends.
     */
    private boolean isPulldown = false;
    /**
     * Name of this hunt's JSON cache file. It stays empty until onCompleted builds it from
     * loungeID, so the tasks must only run after that point.
     */
    private String mCacheFileName = "";

    /**
     * Builds the list, date formats and image options, and sets up the two-way refresh listener.
     * After the arguments are parsed, it starts the cache-then-server load chain. Views and
     * formatters are created before any task is started, because the tasks' UI-thread callbacks
     * use them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.live_mur_fragment, container, false);
        pull_to_refresh_publication_lv = (PullToRefreshListView) rootView.findViewById(R.id.listView);
        addressloader = new AddressLoader(mActivity);
        whole_layout = (RelativeLayout) rootView.findViewById(R.id.whole_layout);
        publicationAdapter = new PublicationAdapater(mActivity);
        // Parses the server's "created" timestamps, which carry a numeric zone offset. Locale.US
        // keeps digits and field parsing the same on every device language.
        sdf_input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ", Locale.US);
        // Display format used in each row: day-month-year, then 24-hour hours and minutes.
        sdf_output = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US);
        publicationListView = pull_to_refresh_publication_lv.getRefreshableView();
        // 12-hour format with AM/PM. It is used only for the "last updated" label of the
        // pull-to-refresh header.
        sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US);
        publicationListView.setAdapter(publicationAdapter);
        // Clears the "post added" flag. After this, onResume inserts only publications created
        // after this screen opened, not one left over from earlier.
        PreferenceManager.setPostMessageAdded(false, mActivity);
        pull_to_refresh_publication_lv.setShowIndicator(false);
        no_data_tv = (TextView) rootView.findViewById(R.id.no_data_tv);
        // Options for post images: a transparent drawable while loading, for an empty URI and on
        // failure, with memory and disk caching. RGB_565 stores 2 bytes per pixel instead of 4 for
        // ARGB_8888, which halves bitmap memory.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.transparn)
                .showImageForEmptyUri(R.drawable.transparn).showImageOnFail(R.drawable.transparn).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        // Avatar corners are rounded with a radius of half the avatar size, which turns a square
        // image into a circle. For example, an 80 px avatar gets a 40 px radius. The circle
        // placeholder covers loading, empty and failed loads.
        avatarOptions = new DisplayImageOptions.Builder()
                .displayer(
                        new RoundedBitmapDisplayer((int) (mActivity.getResources()
                                .getDimension(R.dimen.choix_image_width_height) / 2)))
                .showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle)
                .showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        // BOTH enables pull-down, which reloads the first page, and pull-up, which fetches the
        // next page after the posts already shown.
        pull_to_refresh_publication_lv.setMode(PullToRefreshBase.Mode.BOTH);
        pull_to_refresh_publication_lv
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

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

                    // Shared by both pull directions; isPulldown has already been set by the
                    // caller. Online, it runs a server-only load (isLoadFromServer true,
                    // isFirstLoad false), so there is no progress dialog, no cache read and no
                    // cache write. Offline with an empty list, it runs a cache-only load (false,
                    // true).
                    public void refreshData(PullToRefreshBase<ListView> refreshView) {
                        String label = sdf.format(new Date());
                        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                        if (InternetConnection.isConnected(mActivity)) {
                            Logger.i(TAG, "Refresh top data [group tab]");
                            new GetPostDoInBackground(true, false).executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            showToastNoNetwork();
                            if (postList.size() == 0) {
                                // load data cached
                                new GetPostDoInBackground(false, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                // Offline with posts already shown, no task is started.
                                // onRefreshComplete is otherwise only called from
                                // GetPostDoInBackground.showDetails, so without this call the
                                // refresh indicator would keep spinning.
                                refreshView.onRefreshComplete();
                            }
                        }
                    }
                });
        // Clears the map-delete flag so that a value left from an earlier screen does not make
        // onResume reload the list.
        PreferenceUtils.saveBoolean("delete_publication_on_map", false, mActivity);
        setupViews(rootView, true);
        // Without arguments, no load is started at all: no cache read, no server request, and
        // mCacheFileName stays empty.
        if (getArguments() != null) {
            isAdmin = getArguments().getBoolean("isAdmin");
            // Index 0 is passed both here and to parseObject. onCompleted receives the JSON and
            // fills loungeObject through parseObject before the hunt fields are read from it.
            parseArguments(0, new BaseFragment.GetObjectListener() {

                @Override
                public void onFailed(String message) {

                }

                @Override
                public void onCompleted(String jsonobj) {
                    if (jsonobj != null) {
                        parseObject(0, jsonobj);
                    }
                    // loungeID and mCacheFileName must be set before GetPostLocal runs, because
                    // the cache path and the server URL are both built from them. If loungeObject
                    // is null, both keep their previous values.
                    if (loungeObject != null) {
                        loungeID = loungeObject.getLoungeId();
                        mCacheFileName = getString(R.string.chasse_mur_cache_file, loungeID);
                        // Subscriber access 3 sets isAdmin; any other value clears it, overriding
                        // the argument read earlier.
                        isAdmin = loungeObject.getSubscriberAccess() == 3 ? true : false;
                        setupHeaderView(rootView, loungeObject);
                    }

                    // first load data from cache , then server.
                    new GetPostLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }

        FloatingActionButton btn_add_new_publication = (FloatingActionButton) rootView
                .findViewById(R.id.btn_add_new_publication);
        btn_add_new_publication.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the publication editor with the hunt origin, then stores loungeID as a
                // string under "publication_hunt_ids" in preferences.
                addNewPublication(NPConstants.FROM_CHASSE);
                PreferenceUtils.saveString("publication_hunt_ids", String.valueOf(loungeID), mActivity);
            }
        });
        setupMenuBarHMap(rootView, 10);
        return rootView;
    }

    /**
     * Acts on at most one sync flag per resume, in this order: a post was added, a comment was
     * updated, a post was edited, a post id was deleted, a post was deleted from the map. Each
     * flag is cleared before it is handled, so every change is applied only once. The blacklist
     * check below runs regardless of which flag fired.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.i(TAG, "call onResume");
        // sync data , add, edit, delete
        if (PreferenceManager.isPostMessageAdded(mActivity)) {
            PreferenceManager.setPostMessageAdded(false, mActivity);
            // Inserts the publication that the editor left in preferences at the top of the list,
            // without a server round trip.
            updatePublicationLocally();
        } else if (PreferenceManager.isCommentUpdated(mActivity)) {
            PreferenceManager.setCommentUpdated(false, mActivity);
            updateDataAfterCommentUpdated();
        } else if (PreferenceManager.isPostMessageEdited(mActivity)) {
            PreferenceManager.setPostMessageEdited(false, mActivity);
            // An edit only redraws the rows from postList as they are; nothing is reloaded or
            // parsed.
            updateDataAfterCommentUpdated();
        } else if (!TextUtils.isEmpty(PreferenceUtils.getString("deleted_publication_id", null, mActivity))) {
            // Removes the first post whose id matches. The loop breaks right after the removal, so
            // the for-each iterator is never advanced over the changed list, which would otherwise
            // throw ConcurrentModificationException.
            String postId = PreferenceUtils.getString("deleted_publication_id", null, mActivity);
            for (Publications pub : postList) {
                if (pub.getPostId().equals(postId)) {
                    postList.remove(pub);
                    publicationAdapter.notifyDataSetChanged();
                    break;
                }
            }
            // Clears the stored id so the same deletion is not applied again on the next resume.
            PreferenceUtils.saveString("deleted_publication_id", null, mActivity);
        } else if (PreferenceUtils.getBoolean("delete_publication_on_map", false, mActivity)) {
            PreferenceUtils.saveBoolean("delete_publication_on_map", false, mActivity);
            // Reloads from the cache file. When online, GetPostLocal then continues with a full
            // server load.
            new GetPostLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // update blacklist
        if (PreferenceUtils.getBoolean("blacklist_update", false, mActivity)) {
            // The flag is removed even when offline, so a blacklist change made without network is
            // not applied on a later resume. When online, the full reload (cache, then server
            // first page) drops the posts of newly blacklisted users.
            PreferenceUtils.remove("blacklist_update", mActivity);
            if (InternetConnection.isConnected(mActivity)) {
                new GetPostDoInBackground(true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Expects an object with a "publications" array and appends each element parsed by
     * DataParseUtils.parsePublication to tmpPostList. Elements that parse to null are skipped; for
     * example, 3 elements with the second returning null add 2 posts. Nothing is cleared here, so
     * callers must empty tmpPostList first. A JSONException is logged and rethrown so the caller
     * stops. Any other exception is only logged, leaving the posts added before it in place.
     */
    private void parseJsonPostContents(String jsonContent) throws JSONException {
        try {
            JSONObject contectJsonObj = new JSONObject(jsonContent);
            JSONArray jar1 = contectJsonObj.getJSONArray("publications");
            for (int k = 0; k < jar1.length(); k++) {
                JSONObject jPublicationObj = jar1.getJSONObject(k);
                Publications pub = DataParseUtils.parsePublication(jPublicationObj);
                if (pub != null)
                    tmpPostList.add(pub);
            }
        } catch (JSONException e) {
            Logger.e(TAG, "", e);
            throw e;
        } catch (Exception e) {
            Logger.e(TAG, "", e);
        }
    }

    /**
     * The detail fragment is added on top of this one with a back-stack entry, so Back returns to
     * this list with its scroll position and rows intact. The last argument is false here, while
     * the comment area of a row passes true.
     */
    private void startPostDetailScreen(Publications post) {
        if (!isSearch) {
            PostDetaiFragment frag = PostDetaiFragment.getInstance(post, null, loungeObject, NPConstants.FROM_MUR_LIVE, false);
            FragmentTransaction ft;
            ft = mActivity.getSupportFragmentManager().beginTransaction();
            ft.addToBackStack(null);
            ft.add(R.id.content_frame, frag, "DetailFragment").commit();
        }
    }

    /**
     * Adapter over the fragment's postList. As an inner class it reads postList, the image options
     * and the formatters directly, so it only works while the fragment is attached.
     */
    public class PublicationAdapater extends BaseAdapter {

        private LayoutInflater inflater;
        private Context context;

        public PublicationAdapater(Context context) {
            this.context = context;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return postList.size();
        }

        /**
         * Returns the position itself, not the post. getView and the click listeners read postList
         * directly instead.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Shows the action menu of one post below its settings icon. The post's owner sees edit
         * and delete; everyone else sees report and blacklist. While the menu is open, the icon
         * and its row are highlighted, and the dismiss listener restores both.
         */
        public void displayPopupWindow(final View parent, final ImageView anchorView, final Publications pubs) {
            final PopupWindow popupWindow = new PopupWindow(mActivity);
            LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View view = inflate.inflate(R.layout.mur_popup_window, null);
            view.setBackgroundResource(R.drawable.live_bg_popup);
            RelativeLayout rlEditer = (RelativeLayout) view.findViewById(R.id.rl_editer);
            RelativeLayout rlSupprimer = (RelativeLayout) view.findViewById(R.id.rl_supprimer);
            RelativeLayout rlSigaler = (RelativeLayout) view.findViewById(R.id.rl_sigaler);
            RelativeLayout rlBlacklister = (RelativeLayout) view.findViewById(R.id.rl_blacklist);

            View.OnClickListener onClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The menu is dismissed before any action, so it is already gone when a dialog
                    // or fragment opens on top.
                    popupWindow.dismiss();
                    switch (v.getId()) {
                        // Edit opens EditListFragment on the back stack with the hunt origin;
                        // EditListFragment handles the changes, and onResume picks them up through
                        // the edited flag.
                        case R.id.rl_editer:
                            FragmentTransaction ft;
                            ft = mActivity.getSupportFragmentManager().beginTransaction();
                            EditListFragment fg = EditListFragment.getInstance(pubs, null, loungeObject, NPConstants.FROM_CHASSE);
                            ft.addToBackStack("EditListFragment");
                            ft.add(R.id.content_frame, fg, "EditListFragment").commit();
                            break;
                        // Delete asks for confirmation first. Only "yes" starts DeletePublication,
                        // which removes the post from the list, the database and the cache once
                        // the server answers 200.
                        case R.id.rl_supprimer:
                            AlertDialog.Builder builderDelete = new AlertDialog.Builder(mActivity);
                            builderDelete.setTitle(getResources().getString(R.string.app_name));
                            builderDelete.setMessage(getString(R.string.delete_publication));
                            builderDelete.setCancelable(false);
                            builderDelete.setNegativeButton(getResources().getString(R.string.no),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });
                            builderDelete.setPositiveButton(getResources().getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // execute() runs on AsyncTask's default serial
                                            // executor, whereas the other tasks in this class use
                                            // THREAD_POOL_EXECUTOR.
                                            new DeletePublication(pubs).execute();
                                        }
                                    });
                            AlertDialog dialogDetele = builderDelete.create();
                            dialogDetele.show();
                            break;
                        case R.id.rl_sigaler:
                            // The report dialog collects an explanation and hands it to postData,
                            // which sends it with SignalPostDoInBackround.
                            SignalezDialog signalezDialog = new SignalezDialog(mActivity, new SignalezDialog.SignalezListener() {

                                @Override
                                public void postData(String data) {
                                    new SignalPostDoInBackround(pubs, data).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }, NPConstants.FROM_CHASSE);
                            signalezDialog.show();
                            break;
                        case R.id.rl_blacklist:
                            // The confirmation message names the owner in upper case, using the
                            // device locale, as first name, a space, then last name.
                            String msg = getString(R.string.add_blacklist_msg,
                                    pubs.getOwnerFirstName().toUpperCase(Locale.getDefault()) + " " + pubs.getOwnerLastName().toUpperCase(Locale.getDefault()));
                            CommonMethods.showConfirmMessageYesNo(mActivity, getString(R.string.add_backlist_title), msg, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Blacklists the post owner. After the task reports success
                                    // and the device is online, a full reload runs so the owner's
                                    // posts leave the wall.
                                    new AddBlacklistInBackround(pubs.getOwnerId(), mActivity, new AddBlacklistInBackround.AddBlacklistListener() {

                                        @Override
                                        public void finish(boolean isfinish) {
                                            if (isfinish && ConnectivityUtils.isConnected(mActivity)) {
                                                new GetPostDoInBackground(true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
            // The owner check ignores case when comparing the post owner id with the logged-in
            // user id.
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
            // Sets the popup window's own background to fully transparent, so only the
            // live_bg_popup drawable of the content view is visible.
            popupWindow.getBackground().setAlpha(0);
            int width = (int) mActivity.getResources().getDimension(R.dimen.popup_with);
            int margin = (int) mActivity.getResources().getDimension(R.dimen.popup_margin);
            popupWindow.setWidth(width);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    parent.setBackgroundColor(mActivity.getResources().getColor(android.R.color.transparent));
                    anchorView.setImageResource(R.drawable.live_ic_setting);

                }
            });

            // The x offset moves the popup left by its width minus the margin, so its right edge
            // sits margin pixels right of the anchor's left edge. For example, width 200 and
            // margin 30 give an offset of -170.
            popupWindow.showAsDropDown(anchorView, -width + margin, 0);
            // The highlight is applied after showing; the dismiss listener restores the normal
            // icon and a transparent row background.
            anchorView.setImageResource(R.drawable.mur_ic_action_setting_post_active);
            parent.setBackgroundResource(R.drawable.live_bg_setting);

        }

        /**
         * Holds the row's views, found once when the row is inflated and stored in its tag, so
         * recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView user_name_tv;
            TextView desc_tv;
            TextView date_tv;
            TextView address_tv;
            TextView latLon_tv;
            LinearLayout llMainContent;
            TextView total_likes_tv;
            TextView total_comments_tv;
            TextView like_bottom_tv;
            TextView comment_bottom_tv;
            ImageView profile_image;
            ImageView like_image;
            ImageView post_image;
            ImageView play_btn;
            ImageView setting_button;
            ProgressBar progressBar2;
            RelativeLayout post_layout;
            RelativeLayout like_layout;
            RelativeLayout publication_comment_layout;
            LinearLayout geo_layout;
            LinearLayout geo_layout_lat_lon;
            LinearLayout rl_setting_button;
            LinearLayout ll_obs_attachments;
            LinearLayout ll_obs;
            TextView tv_obs;
            TextView tv_share;
            TextView tv_groups_value;
            TextView tv_hunts_value;
            RelativeLayout rl_group;
            RelativeLayout rl_hunts;
            TextView tv_groups;
            TextView tv_hunts;
            LinearLayout ll_obs_content;
            RelativeLayout rl_federation;
            TextView tv_federation_value;
            TextView tv_federation;

            ImageView iconShare;
            TextView txtShareTitle;
            RelativeLayout rl_person;
            TextView tv_person;
            TextView tv_person_value;

        }

        /**
         * Inflates a row only when there is no view to recycle, and otherwise reuses the holder
         * from the tag. It then rebinds every post field. A recycled row keeps the text,
         * visibility and listeners of the post it showed before, so each field must be set again
         * here for every post.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder vHolder = null;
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

                // Colors and bold fonts that are the same for every post are applied only when the
                // row is created.
                vHolder.user_name_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.map_live_actionbar));
                vHolder.address_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.map_live_actionbar));
                vHolder.latLon_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.map_live_actionbar));
                vHolder.tv_obs.setTextColor(ContextCompat.getColor(mActivity, R.color.map_live_actionbar));

                // setting font Helevita for textview
                overrideFonts(convertView);

                vHolder.tv_person.setTypeface(helevita_bold);
                vHolder.tv_hunts.setTypeface(helevita_bold);
                vHolder.tv_groups.setTypeface(helevita_bold);
                vHolder.tv_federation.setTypeface(helevita_bold);

                convertView.setTag(vHolder);

            } else {
                vHolder = (ViewHolder) convertView.getTag();
            }
            final ViewHolder holder = vHolder;
            final Publications post = postList.get(position);

            String fullName = "";
            String firstName = post.getOwnerFirstName();
            String lastName = post.getOwnerLastName();
            post.getAddress();
            String profileImgUrl = BaseWebService.getBaseImageUrl() + post.getOwnerProfilePicture();
            vHolder.user_name_tv.setTypeface(helevita_bold);
            vHolder.like_bottom_tv.setTypeface(helevita_bold);
            vHolder.comment_bottom_tv.setTypeface(helevita_bold);
            vHolder.setting_button.setImageResource(R.drawable.live_ic_setting);
            // The comment label gets a plural "s" only above one: 2 comments give the label plus
            // "s", while 0 and 1 stay singular.
            int totalcomment = post.getTotalcomments();
            String commentaires = getString(R.string.comment_ln);
            if (totalcomment > 1) {
                commentaires = commentaires + "s";
            }
            // The like label is the count, a space and the like string, with no plural form.
            vHolder.total_likes_tv.setText((post.getLikesCount() + " " + getString(R.string.like)));

            vHolder.total_likes_tv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The list of people who liked the post opens only when there is at least one
                    // like.
                    if (post.getLikesCount() > 0) {
                        FragmentTransaction ft;
                        ft = mActivity.getSupportFragmentManager().beginTransaction();
                        LikesAmisFragment frag = LikesAmisFragment
                                .getInstance(post.getPostId(), null, loungeObject, NPConstants.FROM_CHASSE);
                        ft.addToBackStack(null);
                        ft.add(R.id.content_frame, frag, "LikesAmisFragment").commit();
                    }

                }
            });

            vHolder.total_comments_tv.setText((String.valueOf(totalcomment) + " " + commentaires));
            // A missing first name leaves a leading space: first null and last "B" gives " B".
            // Both missing gives an empty name.
            if (firstName != null) {
                fullName = firstName;
            }
            if (lastName != null) {
                fullName = fullName + " " + lastName;
            }
            if ((fullName != null) && (fullName.length() > 0)) {
                vHolder.user_name_tv.setText(fullName);
            } else {
                vHolder.user_name_tv.setText("");
            }

            vHolder.user_name_tv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping one's own name does nothing. For other owners, the friend wall opens
                    // with zero friend counts, state "0" and isNeedUpdate true.
                    if (!post.getOwnerId().equalsIgnoreCase(PreferenceManager.getUserId(mActivity))) {
                        Bundle args = new Bundle();
                        args.putString("userId", post.getOwnerId());
                        args.putString("userName", post.getOwnerFirstName() + " " + post.getOwnerLastName());
                        args.putString("userPhoto", post.getOwnerProfilePicture());
                        args.putInt("mutualFriend", 0);
                        args.putInt("totalFriend", 0);
                        args.putString("state", "0");
                        args.putBoolean("isNeedUpdate", true);
                        args.putString("userTag", post.getOwnerUserTag());

                        FragmentTransaction ft;
                        ft = mActivity.getSupportFragmentManager().beginTransaction();
                        FriendMurFragment frag = FriendMurFragment.getInstance(args, null, loungeObject, NPConstants.FROM_CHASSE);
                        ft.addToBackStack(null);
                        ft.add(R.id.content_frame, frag, "FriendMurFragment").commit();
                    }
                }
            });
            if (post.getContent() != null) {
                // Newlines become <br/> before Html.fromHtml, because HTML rendering would
                // otherwise collapse them. LinkMovementMethod makes the links in the text
                // clickable.
                String content = post.getContent();
                content = content.replaceAll("\n", "<br/>");
                vHolder.desc_tv.setText(Html.fromHtml(content));
                vHolder.desc_tv.setMovementMethod(LinkMovementMethod.getInstance());
                vHolder.desc_tv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startPostDetailScreen(post);
                    }
                });
            } else {
                vHolder.desc_tv.setText("");
            }
            if ((post.getGeoLoc() != null) && (!post.getGeoLoc().equals("false"))) {
                post.getGeoLoc();
            }
            if (!(profileImgUrl.length() == 0) && !(profileImgUrl == null) && !(profileImgUrl.equals("null"))) {
                // The avatar goes through the circular options; placeholders cover loading and
                // failure.
                imageLoader.displayImage(profileImgUrl, vHolder.profile_image, avatarOptions);
            }
            vHolder.profile_image.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!post.getOwnerId().equalsIgnoreCase(PreferenceManager.getUserId(mActivity))) {
                        Bundle args = new Bundle();
                        args.putString("userId", post.getOwnerId());
                        args.putString("userName", post.getOwnerFirstName() + " " + post.getOwnerLastName());
                        args.putString("userPhoto", post.getOwnerProfilePicture());
                        args.putInt("mutualFriend", 0);
                        args.putInt("totalFriend", 0);
                        args.putString("state", "0");
                        args.putBoolean("isNeedUpdate", true);
                        args.putString("userTag", post.getOwnerUserTag());
                        FragmentTransaction ft;

                        ft = mActivity.getSupportFragmentManager().beginTransaction();
                        FriendMurFragment frag = FriendMurFragment.getInstance(args, null, loungeObject, NPConstants.FROM_CHASSE);
                        ft.addToBackStack(null);
                        ft.add(R.id.content_frame, frag, "FriendMurFragment").commit();
                    }
                }
            });
            // The like action toggles: LikeDoInBackround sends a like or removes it depending on
            // the post's current isUserLike. Offline, it only shows the no-network toast.
            vHolder.like_layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (InternetConnection.isConnected(mActivity)) {
                        new LikeDoInBackround(post).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        showToastNoNetwork();
                    }
                }
            });
            vHolder.rl_setting_button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Passes the row's settings container and icon so the popup can highlight them
                    // and restore them when it closes.
                    displayPopupWindow(holder.rl_setting_button, holder.setting_button, post);

                }
            });
            if (post.isUserLike()) {
                vHolder.like_image.setImageResource(R.drawable.live_ic_like);
                vHolder.like_bottom_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.map_live_actionbar));
            } else {
                vHolder.like_image.setImageResource(R.drawable.mur_ic_post_unlike);
                vHolder.like_bottom_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.mur_gray_black));
            }
            // A post with a non-empty media path shows the media block. The photo type loads base
            // URL plus path and keeps the play button hidden. Any other type counts as a video:
            // its thumbnail path drops the last extension and adds ".jpeg", so "a/b.mp4" becomes
            // "a/b.jpeg". A path with no dot simply gets ".jpeg" appended.
            if ((post.getMediaPath() != null) && (post.getMediaPath().length() > 0)) {
                if (post.getMediaType().equals(Publications.PHOTO_TYPE)) {
                    String postImgUrl = BaseWebService.getBaseImageUrl() + post.getMediaPath();
                    vHolder.post_layout.setVisibility(View.VISIBLE);
                    imageLoader.displayImage(postImgUrl, vHolder.post_image, options, new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String arg0, View arg1) {
                            // The spinner is visible while the image loads and is hidden on
                            // success, failure and cancel alike.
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

                    vHolder.play_btn.setVisibility(View.GONE);
                } else {
                    String fileName = post.getMediaPath();
                    int dotIndex = fileName.lastIndexOf('.');
                    if (dotIndex >= 0) {
                        fileName = fileName.substring(0, dotIndex);
                    }
                    fileName = fileName + ".jpeg";
                    String postImgUrl = BaseWebService.getBaseImageUrl() + fileName;
                    vHolder.post_layout.setVisibility(View.VISIBLE);
                    imageLoader.displayImage(postImgUrl, vHolder.post_image, options, new ImageLoadingListener() {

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
                            // The play button appears only once the video thumbnail has loaded, so
                            // a failed thumbnail shows no play control.
                            holder.play_btn.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingCancelled(String arg0, View arg1) {
                            holder.progressBar2.setVisibility(View.GONE);
                        }
                    });

                }

            } else {
                vHolder.post_layout.setVisibility(View.GONE);
            }

            // Date formatting and the location rows share this try block, so a date that fails to
            // parse skips the location code below. The error is logged.
            try {

                String createdDate = post.getCreated();
                if (!(createdDate == null) && !(createdDate.length() == 0) && !(createdDate.equals("null"))) {
                    Date parsedDate = sdf_input.parse(createdDate);
                    createdDate = sdf_output.format(parsedDate);
                    vHolder.date_tv.setText(createdDate);
                }
                // Both location rows start hidden. They appear only when geoLoc is "true" and both
                // latitude and longitude are non-empty.
                vHolder.geo_layout.setVisibility(View.GONE);
                vHolder.geo_layout_lat_lon.setVisibility(View.GONE);
                if (post.getGeoLoc().equals("true") && post.getLati() != null && post.getLati().length() > 0
                        && post.getLongi() != null && post.getLongi().length() > 0) {
                    // One listener serves both the coordinate row and the address row; it adds
                    // ViewMapFragment for this post on the back stack.
                    View.OnClickListener l = new View.OnClickListener() {
                        public void onClick(View arg0) {
                            FragmentTransaction ft = mActivity.getSupportFragmentManager()
                                    .beginTransaction();
                            ViewMapFragment mapFrag = ViewMapFragment.createInstance(post, NPConstants.FROM_MUR_LIVE);
                            ft.addToBackStack(null);
                            ft.add(R.id.content_frame, mapFrag, "ViewMapFragment").commit();
                        }
                    };
                    String latLon = "";
                    // Values are cut, not rounded, and values equal to "0.0" are left out.
                    // Altitude keeps 6 characters, latitude and longitude keep 8. For example,
                    // altitude "123.45678" and latitude "45.1234567" give "Alt. 123.45m Lat.
                    // 45.12345". Longitude follows after two spaces.
                    if (!TextUtils.isEmpty(post.getAltitude()) && !post.getAltitude().equals("0.0")) {
                        latLon = "Alt. " + (post.getAltitude().length() > 6 ? post.getAltitude().substring(0, 6) : post.getAltitude()) + "m ";
                    }
                    if (!TextUtils.isEmpty(post.getLati()) && !post.getLati().equals("0.0")) {
                        latLon = latLon + "Lat. " + (post.getLati().length() > 8 ? post.getLati().substring(0, 8) : post.getLati());
                    }
                    if (!TextUtils.isEmpty(post.getLongi()) && !post.getLongi().equals("0.0")) {
                        latLon = latLon + "  Lng. " + (post.getLongi().length() > 8 ? post.getLongi().substring(0, 8) : post.getLongi());
                    }
                    if (!TextUtils.isEmpty(latLon)) {
                        vHolder.latLon_tv.setText(latLon);
                        vHolder.geo_layout_lat_lon.setVisibility(View.VISIBLE);
                        vHolder.geo_layout_lat_lon.setOnClickListener(l);
                    } else {
                        vHolder.geo_layout_lat_lon.setVisibility(View.GONE);
                    }
                    String address1 = post.getAddress();
                    // A stored address is shown right away and made clickable. Without one,
                    // AddressLoader resolves the coordinates into address_tv, and its listener
                    // shows the row on success and hides it on failure. In that branch no click
                    // listener is set on the address row.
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
            // size starts as the receiver count of the first observation and feeds the "not
            // shared" test below. It is reused as a loop bound later on.
            int size = 0;
            ArrayList<Observation> observations = post.getObservation();
            if (observations != null && observations.size() > 0) {
                Observation observation = post.getObservation().get(0);
                size = observation.listReceiver.size();
            }

            ArrayList<MesGroupItem> groups = post.getGroupes();
            ArrayList<MesLounges> hunts = post.getHunts();
            ArrayList<ShareUser> persons = post.getUsers();

            // The groups are filtered through isAddGroupToList into a new list that is stored back
            // on the post. The original list object is then cleared, and groups is read back from
            // the post. Later binds of the same post therefore filter the list that was already
            // filtered.
            ArrayList<MesGroupItem> newGroups = new ArrayList<>();
            for (MesGroupItem item : groups) {
                if (isAddGroupToList(item)) {
                    newGroups.add(item);
                }
            }
            post.setGroupes(newGroups);
            groups.clear();
            groups = post.getGroupes();

            // The hunts go through the same filter-and-replace step, using isAddAgendaToList.
            ArrayList<MesLounges> newMesLounges = new ArrayList<>();
            for (MesLounges item : hunts) {
                if (isAddAgendaToList(item)) {
                    newMesLounges.add(item);
                }
            }
            post.setHunts(newMesLounges);
            hunts.clear();
            hunts = post.getHunts();

            // A post counts as not shared only when share is "0" and it has no groups, hunts,
            // persons or observation receivers. In that case the not-shared icon and title are
            // shown and every sharing row is hidden.
            if (post.getShare().equals("0") && (groups == null || groups.size() == 0) && (hunts == null || hunts.size() == 0) && (persons == null || persons.size() == 0) && size == 0) {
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
                // Share "1" shows entry 1 of the display array and "3" shows entry 2; "0" hides
                // the line, because the post still has recipients listed in the rows below.
                String[] values = mActivity.getResources().getStringArray(R.array.publication_share_display);
                if (post.getShare().equals("0")) {
                    vHolder.tv_share.setVisibility(View.GONE);
                } else if (post.getShare().equals("1")) {
                    vHolder.tv_share.setText(values[1]);
                } else if (post.getShare().equals("3")) {
                    vHolder.tv_share.setText(values[2]);
                }

                // Names are joined with ", " and no separator after the last one, so three persons
                // give "a, b, c". An empty result hides the persons row.
                String personNames = "";
                if (persons != null) {

                    size = persons.size();
                    for (int i = 0; i < size; i++) {
                        if (i == (size - 1))
                            personNames = personNames + persons.get(i).name;
                        else
                            personNames = personNames + persons.get(i).name + "," + " ";
                    }
                }

                if (!TextUtils.isEmpty(personNames)) {
                    vHolder.tv_person_value.setText(personNames);
                    vHolder.rl_person.setVisibility(View.VISIBLE);
                    vHolder.tv_person.setText(mActivity.getString(R.string.txt_person, "(s)"));
                } else {
                    vHolder.rl_person.setVisibility(View.GONE);
                }

                // Group names are joined the same way from the filtered list, and an empty result
                // hides the row.
                groups = post.getGroupes();
                String groupNames = "";
                size = groups.size();
                for (int i = 0; i < size; i++) {
                    if (i == (size - 1))
                        groupNames = groupNames + groups.get(i).getGroupName();
                    else
                        groupNames = groupNames + groups.get(i).getGroupName() + "," + " ";
                }
                if (!TextUtils.isEmpty(groupNames)) {
                    vHolder.tv_groups_value.setText(groupNames);
                    vHolder.rl_group.setVisibility(View.VISIBLE);
                    vHolder.tv_groups.setText(mActivity.getString(R.string.txt_groupe, "(s)"));
                } else {
                    vHolder.rl_group.setVisibility(View.GONE);
                }

                // Hunt names are built the same way from the filtered hunts.
                hunts = post.getHunts();
                String huntNames = "";
                size = hunts.size();
                for (int i = 0; i < size; i++) {
                    if (i == (size - 1))
                        huntNames = huntNames + hunts.get(i).getLoungeName();
                    else
                        huntNames = huntNames + hunts.get(i).getLoungeName() + "," + " ";
                }

                if (!TextUtils.isEmpty(huntNames)) {
                    vHolder.tv_hunts_value.setText(huntNames);
                    vHolder.rl_hunts.setVisibility(View.VISIBLE);
                    vHolder.tv_hunts.setText(mActivity.getString(R.string.txt_chasse, "(s)"));
                } else {
                    vHolder.rl_hunts.setVisibility(View.GONE);
                }

            }

            // The first observation provides both the receivers, which become federationName, and
            // the tree path. The tree entries are joined with " / ", so ["A","B","C"] gives "A / B
            // / C". With an empty tree path, the observation block is hidden.
            String federationName = "";
            if (post.getObservation() != null && post.getObservation().size() > 0) {
                vHolder.ll_obs.setVisibility(View.VISIBLE);
                vHolder.ll_obs_content.setVisibility(View.VISIBLE);
                String obsText = "";
                Observation observation = post.getObservation().get(0);
                ArrayList<Receiver> federation = observation.listReceiver;
                size = federation.size();
                for (int i = 0; i < size; i++) {
                    if (i == (size - 1))
                        federationName = federationName + federation.get(i).name;
                    else
                        federationName = federationName + federation.get(i).name + "," + " ";
                }

                size = observation.trees.size();
                for (int i = 0; i < size; i++) {
                    if (i == (size - 1)) {
                        obsText = obsText + observation.trees.get(i);
                    } else {
                        obsText = obsText + observation.trees.get(i) + " / ";
                    }
                }
                if (!TextUtils.isEmpty(obsText)) {
                    vHolder.tv_obs.setText(obsText);
                    if (observation.attachments.size() > 0) {
                        // Attachment views are built in code, so the container is emptied first;
                        // otherwise a recycled row would keep the previous post's entries. Each
                        // key and value pair becomes one HTML-formatted line.
                        vHolder.ll_obs_content.removeAllViews();
                        vHolder.ll_obs_attachments.setVisibility(View.VISIBLE);
                        for (Map.Entry<String, String> entry : observation.attachments.entrySet()) {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            TextView tv = new TextView(mActivity);
                            tv.setText(Html.fromHtml(mActivity.getString(R.string.obs_live_hunt, key, value)));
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

            // The federation row depends only on the receiver names, not on whether the
            // observation text was shown.
            if (!TextUtils.isEmpty(federationName)) {
                vHolder.tv_federation_value.setText(federationName);
                vHolder.rl_federation.setVisibility(View.VISIBLE);
            } else {
                vHolder.rl_federation.setVisibility(View.GONE);
            }

            // One detail listener is shared by the row, the comment count and the main content.
            // The row's own listener is replaced at the end of getView by one with the same
            // action, and the later one is kept.
            View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    startPostDetailScreen(post);
                }
            };
            convertView.setOnClickListener(listener);
            vHolder.total_comments_tv.setOnClickListener(listener);
            vHolder.llMainContent.setOnClickListener(listener);
            vHolder.publication_comment_layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // The comment area opens the same detail fragment, but with true as the last
                    // argument instead of false.
                    PostDetaiFragment frag = PostDetaiFragment.getInstance(post, null, loungeObject, NPConstants.FROM_MUR_LIVE, true);
                    FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                    ft.addToBackStack(null);
                    ft.add(R.id.content_frame, frag, "DetailFragment").commit();
                }
            });
            // Tapping a photo opens ViewPhotoActivity with the full image URL, the avatar URL, the
            // owner name built only from non-empty parts, and the raw created string. Tapping a
            // video rewrites every "resize" in the path to "mp4" and the extension to ".mp4", so
            // "resize/a.jpeg" becomes "mp4/a.mp4", then plays it in VideoActivity.
            vHolder.post_layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (post.getMediaType().equals(Publications.PHOTO_TYPE)) {
                        String firstName = post.getOwnerFirstName();
                        String lastName = post.getOwnerLastName();
                        String fullName = "";
                        if (!TextUtils.isEmpty(firstName)) {
                            fullName = firstName;
                        }
                        if (!TextUtils.isEmpty(lastName)) {
                            fullName = fullName + " " + lastName;
                        }
                        Intent intent = new Intent(mActivity, ViewPhotoActivity.class);
                        intent.putExtra("postImgUrl", BaseWebService.getBaseImageUrl() + post.getMediaPath());
                        intent.putExtra(
                                "profileImgUrl",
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
                        fileName = fileName + ".mp4";
                        String videoUrl = BaseWebService.getBaseImageUrl() + fileName;
                        Logger.i("VIDEO_URL", videoUrl);

                        Intent intent = new Intent(mActivity, VideoActivity.class);
                        intent.putExtra("url", videoUrl);
                        startActivity(intent);
                    }
                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    startPostDetailScreen(post);
                }
            });
            return convertView;

        }
    }

    /**
     * Toggles the current user's like on one post. A post not yet liked gets a v2 POST to its
     * likes endpoint; a liked one gets a DELETE on its like endpoint. The UI changes only after
     * the server answers 200 with a "likes" count.
     */
    private class LikeDoInBackround extends AsyncTask<Void, Void, Void> {

        private WebResponse response;
        private WebResponse response1;
        private JSONObject jsonobj;
        private Intent intent;
        private Publications post;
        private boolean retried;

        public LikeDoInBackround(Publications post) {
            this.post = post;
        }

        protected void onPreExecute() {
            response = new WebResponse();
            // Code 400 is the default, so if the request throws before response is reassigned,
            // runPostExecute sees a failure and changes nothing.
            response.code = 400;
            showProgressDialog(true);

        }

        protected Void doInBackground(Void... arg0) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            // The fragment may have been detached while the request ran, and views, resources and
            // the adapter must not be touched then. The progress dialog is hidden only inside this
            // guard.
            if (LiveMurFragment.this.isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }

        }

        /**
         * Runs on the background thread. A 401 with "save login" off clears the session and
         * disconnects on the UI thread. With save login on, it logs in again with the stored
         * Facebook id or stored login. A 200 from that login saves the profile and repeats the
         * like request once. A 503 goes to the maintenance screen; a 401, 403 or 404 from the
         * login disconnects.
         */
        public void getWebserviceDetails() {
            try {
                if (!post.isUserLike()) {
                    String url = "v2/" + getString(R.string.getpublications_url) + "/" + post.getPostId() + "/" + getString(R.string.v2_likes_url);
                    response = BaseWebService.getInstance().post(url, null);
                } else {
                    String url = getString(R.string.getpublications_url) + "/" + post.getPostId() + "/" + getString(R.string.delete_like_url);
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
                        } else {
                            String url = "";
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                            } else {
                                url = getString(R.string.login_url) + "email="
                                        + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                            }
                            if (response1.code == 503) {
                                // 503 : maintenance
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response1.code == 200) {
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                    // retried limits the repeat to one. If the repeated request
                                    // gets 401 again, the login runs once more but the request is
                                    // not sent a third time.
                                    if (!retried) {
                                        retried = true;
                                        getWebserviceDetails();
                                    }
                                }
                            } else if (response1.code == 401 || response1.code == 403 || response1.code == 404) {
                                // 401: session lost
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
                    // Maintenance: the current activity is finished and MaintenanceActivity starts
                    // in a cleared task, so Back cannot return to this screen.
                    case 503:
                        // 503 : maintenance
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

        /**
         * The local post changes only if the server count moved the expected way. For a like,
         * local 4 and server 5 give 5 and liked; server 4 changes nothing. For an unlike, the
         * server count must be lower. The same object is removed and put back at its old index,
         * then the rows are redrawn.
         */
        public void runPostExecute() {

            if (LiveMurFragment.this.isAdded()) {
                try {
                    if (response.code == 200) {
                        jsonobj = new JSONObject(response.content);

                        int likes;
                        if (!post.isUserLike()) {
                            if (jsonobj.has("likes")) {
                                likes = jsonobj.getInt("likes");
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
                                likes = jsonobj.getInt("likes");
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
     * Reports a post with an explanation. The body is
     * {"publication":{"signal":1,"explanation":text}}, and the 401, 503 and other status handling
     * follows the same pattern as the like task.
     */
    private class SignalPostDoInBackround extends AsyncTask<Void, Void, Void> {

        private WebResponse response;
        private WebResponse response1;
        private String content;
        private Publications post;
        private boolean retried;

        public SignalPostDoInBackround(Publications post, String content) {
            this.post = post;
            this.content = content;
        }

        protected void onPreExecute() {
            response = new WebResponse();
            // Code 400 is the default, so a request that throws leaves the post unreported in
            // runPostExecute.
            response.code = 400;
            showProgressDialog(true);

        }

        protected Void doInBackground(Void... arg0) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            // The progress dialog is hidden only while the fragment is attached; the base
            // onPostExecute runs in either case.
            if (LiveMurFragment.this.isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }

            super.onPostExecute(result);
        }

        public void getWebserviceDetails() {
            try {
                String url = getString(R.string.getpublications_url) + "/" + post.getPostId() + "/" + getString(R.string.signal_url);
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
                        } else {
                            String url1 = "";
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url1 = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url1);
                            } else {
                                url1 = getString(R.string.login_url) + "email="
                                        + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url1);
                            }
                            if (response1.code == 503) {
                                // 503 : maintenance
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
                            } else if (response1.code == 401 || response1.code == 403 || response1.code == 404) {
                                // 401: session lost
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
                        // 503 : maintenance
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
                Logger.e(TAG, "", e);
            }
        }

        public void runPostExecute() {
            // Only a 200 marks the post as reported and redraws the rows. Any other code has
            // already been handled in the background step.
            if (response.code == 200) {
                post.setReported(true);
                publicationAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Deletes one publication on the server. On 200 it also removes the post from postList, the
     * local PublicationDB and the JSON cache. The response is created without setting a code,
     * unlike the other tasks, so a request that throws keeps WebResponse's default code.
     */
    class DeletePublication extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private Publications publications;
        private boolean retried;

        public DeletePublication(Publications publications) {
            this.publications = publications;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
            response = new WebResponse();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Unlike the other tasks, there is no try around this call; getWebserviceDetails
            // catches its own exceptions.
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

                            WebResponse response1;
                            String url1 = "";
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url1 = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url1);
                            } else {
                                url1 = getString(R.string.login_url) + "email="
                                        + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url1);
                            }
                            if (response1.code == 503) {
                                // 503 : maintenance
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response1.code == 200) {
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                    // As in the other tasks, retried allows only one repeat of the
                                    // delete after a successful login.
                                    if (!retried) {
                                        retried = true;
                                        getWebserviceDetails();
                                    }
                                }
                            } else if (response1.code == 401 || response1.code == 403 || response1.code == 404) {
                                // 401: session lost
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
                        // 503 : maintenance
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
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (LiveMurFragment.this.isAdded()) {
                showProgressDialog(false);
                if (response.code == 200) {
                    postList.remove(publications);
                    publicationAdapter.notifyDataSetChanged();
                    // The database key is the post id parsed as an int, so the post id must be
                    // numeric.
                    PublicationDB.getInstance().delete(Integer.parseInt(publications.getPostId()));
                    // When the last post is removed, the no-data text replaces the list and the
                    // cache file is overwritten with an empty string. Otherwise only this post is
                    // removed from the cache JSON, so a later offline start does not bring it
                    // back.
                    if (postList.size() == 0) {
                        no_data_tv.setVisibility(View.VISIBLE);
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
     * First stage of a full load: reads this hunt's cache file in the background and shows its
     * posts. It then starts a server load when online, or shows the no-data text when offline with
     * nothing to show. The progress dialog opened here is closed by whichever of those two paths
     * runs.
     */
    private class GetPostLocal extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);

            // parseJsonPostContents appends, so the staging list is emptied before the cache is
            // parsed into it.
            if (tmpPostList.size() != 0) {
                tmpPostList.clear();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String cache = loadCommonJsonFile(mCacheFileName);
                if (!TextUtils.isEmpty(cache)) {
                    parseJsonPostContents(cache);
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (LiveMurFragment.this.isAdded()) {

                // postList is replaced only when the cache produced posts. An empty or unreadable
                // cache leaves the current rows untouched.
                if (tmpPostList != null && tmpPostList.size() > 0) {
                    postList.clear();
                    postList.addAll(tmpPostList);
                    publicationAdapter.notifyDataSetChanged();
                    publicationListView.setSelectionAfterHeaderView();
                }

                if (ConnectivityUtils.isConnected(mActivity)) {
                    // The dialog stays open. The server task shows it again in onPreExecute
                    // because isFirstLoad is true, and hides it when it finishes.
                    new GetPostDoInBackground(true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showToastNoNetwork();
                    showProgressDialog(false);
                    if (postList.size() == 0) {
                        // show no content textview
                        no_data_tv.setVisibility(View.VISIBLE);
                        pull_to_refresh_publication_lv.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Loads posts in up to two stages. With isFirstLoad, the cache file is parsed and published
     * first; with isLoadFromServer, one page of 20 is then requested. The calls use three
     * combinations: (true, true) for the initial or forced reload, (true, false) for a pull
     * refresh, and (false, true) for an offline pull with an empty list.
     */
    private class GetPostDoInBackground extends AsyncTask<Void, Void, Void> {

        private WebResponse response;
        private WebResponse response1;
        private Intent intent;
        private boolean isLoadFromServer = true;
        private boolean isFirstLoad = true;
        /**
         * Makes the background thread wait until onProgressUpdate has merged the cached posts and
         * cleared tmpPostList on the UI thread. Without the wait, the server parse could append to
         * tmpPostList while the UI thread copies or clears it. It is volatile because the
         * background thread creates it and the UI thread counts it down.
         */
        private volatile CountDownLatch progressLatch;
        private boolean retried;

        public GetPostDoInBackground(boolean isLoadFromServer, boolean isFirstLoad) {
            this.isLoadFromServer = isLoadFromServer;
            this.isFirstLoad = isFirstLoad;
        }

        @Override
        protected void onPreExecute() {
            if (tmpPostList.size() != 0) {
                tmpPostList.clear();
            }
            // Only first loads show the progress dialog and hide the no-data text; pull refreshes
            // rely on the refresh indicator instead.
            if (isFirstLoad) {
                showProgressDialog(true);
                no_data_tv.setVisibility(View.GONE);
            }
            response = new WebResponse();
            response.code = 400;

        }

        protected Void doInBackground(Void... arg0) {
            getWebserviceDetails();
            return null;
        }

        protected void onPostExecute(Void result) {
            if (LiveMurFragment.this.isAdded()) {
                showDetails();
                showProgressDialog(false);
            }
            super.onPostExecute(result);
        }

        /**
         * Runs on the UI thread for the cache stage. It shows the cached posts, hides the dialog
         * if any posts are present, and empties the staging list so the server page starts fresh.
         * countDown sits outside the isAdded check, so the background thread is released even when
         * the fragment has been detached.
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            if (LiveMurFragment.this.isAdded()) {
                showDetails();
                if (postList.size() > 0) {
                    showProgressDialog(false);
                }
                if (tmpPostList.size() != 0) {
                    tmpPostList.clear();
                }
            }
            progressLatch.countDown();
        }

        public void getWebserviceDetails() {
            try {
                // When the cache stage throws a JSONException, control jumps to the outer catch,
                // so the server request of this run is skipped as well.
                if (isFirstLoad) {
                    response = new WebResponse();
                    response.content = loadCommonJsonFile(mCacheFileName);
                    if (!TextUtils.isEmpty(response.content)) {
                        parseJsonPostContents(response.content);
                        response.code = 200;
                        progressLatch = new CountDownLatch(1);
                        publishProgress();
                        progressLatch.await();
                    }
                }
                if (isLoadFromServer) {
                    // Builds "v2/hunts/{loungeID}/publications?limit=20&offset=N". A pull-down or
                    // first load uses offset 0; a pull-up uses the number of posts already shown,
                    // so with 40 rows shown the third page starts at offset 40.
                    String url1 = "v2/" + "hunts/" + loungeID + "/publications?";
                    if (isPulldown || isFirstLoad) {
                        url1 += "limit=20&offset=0";
                    } else {
                        url1 += "limit=20&offset=" + postList.size();
                    }
                    response = BaseWebService.getInstance().get(url1);
                    switch (response.code) {
                        case 200:
                            if (!TextUtils.isEmpty(response.content)) {
                                parseJsonPostContents(response.content);
                                // Only first loads write the cache, so the file holds the latest
                                // first page as the server returned it. Pull refreshes and later
                                // pages are never written.
                                if (isFirstLoad) {
                                    Logger.i(TAG, "Save data from query");
                                    writeCommonJsonfile(mCacheFileName, response.content);
                                }
                            }
                            break;
                        // Unlike the other tasks, this one logs in again on 401 without checking
                        // the save-login setting first.
                        case 401:
                            String url;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                            } else {
                                url = getString(R.string.login_url) + "email="
                                        + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                            }
                            if (response1.code == 503) {
                                // 503 : maintenance
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response1.code == 200) {
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                    // The repeat runs the whole method again. On a first load,
                                    // this reads and publishes the cache a second time before
                                    // requesting the page again.
                                    if (!retried) {
                                        retried = true;
                                        getWebserviceDetails();
                                    }
                                }
                            } else if (response1.code == 401 || response1.code == 403 || response1.code == 404) {
                                // 401: session lost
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
                            // 503 : maintenance
                            mActivity.finish();
                            intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            break;
                        // Without a connection, the response text is shown as a toast. Other codes
                        // fall through silently and leave tmpPostList empty, so showDetails treats
                        // them as "no new posts".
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
         * Runs on the UI thread after each stage. New posts replace the list on a pull-down or
         * first load and are appended otherwise; for example, a pull-up with 20 rows shown and 20
         * returned leaves 40. The refresh indicator is always stopped at the end.
         */
        public void showDetails() {
            if (tmpPostList != null && tmpPostList.size() > 0) {
                if (isPulldown || isFirstLoad) {
                    if (postList != null) {
                        postList.clear();
                    }
                }
                no_data_tv.setVisibility(View.GONE);
                pull_to_refresh_publication_lv.setVisibility(View.VISIBLE);
                postList.addAll(tmpPostList);
                publicationAdapter.notifyDataSetChanged();
                if (isFirstLoad) {
                    publicationListView.setSelectionAfterHeaderView();
                }
            } else {
                // Posts already shown from the cache stay unless the server answered with none.
                if (isFirstLoad && (postList.size() == 0 || (isLoadFromServer && response.code == 200))) {
                    no_data_tv.setVisibility(View.VISIBLE);
                    pull_to_refresh_publication_lv.setVisibility(View.GONE);
                }
            }
            Logger.i(TAG, "Show detail: onRefreshcomplete");
            pull_to_refresh_publication_lv.onRefreshComplete();
        }
    }

    /**
     * Only redraws the rows from postList; the post objects are not reloaded from the server or
     * the cache.
     */
    public void updateDataAfterCommentUpdated() {
        if (publicationAdapter != null) {
            publicationAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the JSON that the editor left under "added_publications", parses its "publication"
     * object, and inserts the result at the top. It then scrolls to the top, shows the list
     * instead of the no-data text, and stores the post with addPublicationToDB. The key is cleared
     * even when parsing fails, so a bad entry is not tried again on every resume.
     */
    public void updatePublicationLocally() {
        String pub = PreferenceUtils.getString("added_publications", null, mActivity);
        if (pub != null) {
            try {
                tmpPostList.clear();
                JSONObject pubJson = new JSONObject(pub).getJSONObject("publication");
                Publications publication = DataParseUtils.parsePublication(pubJson);
                if (publication != null) {
                    postList.add(0, publication);
                    publicationAdapter.notifyDataSetChanged();
                    publicationListView.setSelectionAfterHeaderView();
                    publicationListView.setSelection(0);
                    no_data_tv.setVisibility(View.GONE);
                    pull_to_refresh_publication_lv.setVisibility(View.VISIBLE);
                    addPublicationToDB(publication);
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }

            PreferenceUtils.saveString("added_publications", null, mActivity);
        }
    }

    /**
     * Leaves this wall with onBackPress, then adds the hunt discussion on the back stack with the
     * hunt id and object. loungeObject must be set by this point.
     */
    @Override
    protected void callLiveDiscussionFragment() {
        onBackPress();
        Bundle args = new Bundle();
        args.putInt("chasseID", loungeObject.getLoungeId());
        args.putParcelable("chasseObject", loungeObject);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        HMapDiscussionFragment fg = new HMapDiscussionFragment();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "HMapDiscussionFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void callLiveMapFragment() {
        // Runs the base map navigation first, then leaves this wall with onBackPress.
        super.callLiveMapFragment();
        onBackPress();
    }
}
