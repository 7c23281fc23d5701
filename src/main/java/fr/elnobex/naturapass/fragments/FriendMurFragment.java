/*
 * Shows another user's wall: a header with the user's name, photo, friend counts and add, delete
 * and message controls, above a paged list of that user's publications with like, comment, report,
 * edit, delete and blacklist actions. getInstance packs the arguments and onCreate copies them
 * into fields. onCreateView picks a layout by the from value, wires every listener, fills the
 * header from the arguments through displayInfo and starts GetPostDoInBackground through loadData.
 * That task fetches one page of publications into temppostList and, when isNeedUpdate is set,
 * refreshes the friend fields from the profile endpoint; it then merges the page into postList on
 * the UI thread, and PublicationAdapater renders postList directly. Network actions run as
 * AsyncTasks; on a 401 each request task defined here logs in again from stored credentials and
 * retries its request at most once, and deletions made elsewhere reach this screen through the
 * deleted_publication_id preference read in onResume.
 */
package fr.elnobex.naturapass.fragments;

import android.net.Uri;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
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

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import fr.elnobex.naturapass.NaturapassApplication;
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
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.AddBlacklistInBackround;
import fr.elnobex.naturapass.database.PublicationDB;
import fr.elnobex.naturapass.fragments.chasses.ChasseDiscussionFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseMapFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseMembersManagement;
import fr.elnobex.naturapass.fragments.chasses.ChasseNonAdminInfoFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseSettings;
import fr.elnobex.naturapass.fragments.discussion.ChatFragment;
import fr.elnobex.naturapass.fragments.groups.GroupAgendaFragment;
import fr.elnobex.naturapass.fragments.groups.GroupChatFragment;
import fr.elnobex.naturapass.fragments.groups.GroupMapFragment;
import fr.elnobex.naturapass.fragments.groups.GroupSettings;
import fr.elnobex.naturapass.fragments.mur.EditListFragment;
import fr.elnobex.naturapass.fragments.mur.FilterFragment;
import fr.elnobex.naturapass.fragments.mur.LikesAmisFragment;
import fr.elnobex.naturapass.fragments.mur.MurAmisFragment;
import fr.elnobex.naturapass.fragments.mur.SettingFragment;
import fr.elnobex.naturapass.fragments.pubication.SignalezDialog;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseFragment, whose members mActivity, imageLoader, groupObject, loungeObject, the
 * typefaces and the dialog and toast helpers are used throughout. All views are bound in
 * onCreateView, so no method that touches them may run before it.
 */
public class FriendMurFragment extends BaseFragment {
    /**
     * Argument keys for the group item and the calling context; getInstance writes them and
     * onCreate reads them back, so both sides must use the same constants. The lounge key is the
     * literal "chasseObject" in both places instead of a constant.
     */
    private static final String GROUP_ITEM = "groupInfo";
    private static final String FROM_FRAGMENT = "from_fragment";

    private PullToRefreshListView pull_to_refresh_publication_lv;
    private PublicationAdapater publicationAdapter;
    private LinearLayout request_layout;
    private LinearLayout message_layout;

    private TextView no_data;
    private TextView message_tv;
    private TextView request_tv;
    private TextView supprimer_tv;
    private TextView username_tv;
    private TextView total_friend_tv;
    private TextView mutual_friend_tv;

    private ImageView profile_image;

    private RelativeLayout rl_back;
    private RelativeLayout rl_add_friend;
    private RelativeLayout rl_total_friends;
    private RelativeLayout rl_delete_friend;
    private RelativeLayout control_layout;
    private RelativeLayout members_layout;

    private View tab_bar;
    private ListView publicationListView;

    private DisplayImageOptions options;
    private DisplayImageOptions avatarOptions;

    /**
     * postList is the list the adapter shows and is changed only on the UI thread; temppostList
     * receives the page parsed in the background and is merged into postList by
     * GetPostDoInBackground.showDetails. Keeping them apart lets a failed request leave the
     * visible list untouched.
     */
    private ArrayList<Publications> postList = new ArrayList<>();
    private ArrayList<Publications> temppostList = new ArrayList<>();
    /**
     * When true, startPostDetailScreen does nothing, so taps on a post row no longer open the
     * detail screen.
     */
    private boolean isSearch = false;
    private final String TAG = FriendMurFragment.class.getName();

    private AddressLoader addressloader = null;
    /**
     * The viewed user's id, name, relation state and photo path; they start from the arguments and
     * are overwritten by getFriendRelationship when the profile is refreshed. friendState "0"
     * shows the add button; any other value, null included, shows the delete button.
     */
    private String friendId = null;
    private String friendName = null;
    private String friendState = null;
    private String friendPhoto = null;

    /**
     * Set from the profile's parameters.friend flag; total-friends taps open the friend list only
     * when it is true and the total is not zero, and displayInfo writes the total label only when
     * it is true.
     */
    private boolean friendShow = false;
    private String userTag = null;

    /**
     * Friend counts shown in the header; they start from the arguments (0 when absent) and are
     * replaced by the profile response.
     */
    private int mutualFriends = 0;
    private int totalFriends = 0;

    /**
     * Decides whether GetPostDoInBackground also fetches the profile. onCreate overwrites this
     * initializer with the "isNeedUpdate" argument, which reads as false when absent, so the
     * profile is refreshed only when the caller asks for it.
     */
    private boolean isNeedUpdate = true;
    /**
     * Set by the pull listener just before a refresh task starts and read by that task in the
     * background: true reloads from offset 0 and replaces the list, false fetches the next page
     * and appends.
     */
    private boolean isPulldown = false;

    /**
     * Calling context, one of the NPConstants FROM_ values; it selects the layout, the colours and
     * drawables of rows and popups, and the tab actions, and is passed on to most fragments opened
     * from here.
     */
    private int from = NPConstants.FROM_MUR;


    /**
     * Puts the group, the lounge and the from value into the caller's bundle and attaches that
     * bundle as arguments. The bundle must be non-null and should already hold the user keys read
     * in onCreate: userId, userName, userPhoto, mutualFriend, totalFriend, state, userTag and
     * isNeedUpdate. Either parcelable may be null.
     */
    public static FriendMurFragment getInstance(Bundle bundle, MesGroupItem ref_groupObj, MesLounges ref_chasseObj,int _from_fragment) {
        bundle.putParcelable(GROUP_ITEM, ref_groupObj);
        bundle.putParcelable("chasseObject", ref_chasseObj);
        bundle.putInt(FROM_FRAGMENT, _from_fragment);
        FriendMurFragment fragment = new FriendMurFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Copies every argument into fields before any view exists; with no arguments at all each
     * field takes its default, from becomes FROM_MUR and the friend id stays null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // groupObject and loungeObject are inherited fields; the group and hunt tab methods below
        // read them without checks, so a caller opening this screen from a group or hunt must pass
        // the matching object.
        groupObject = bundle != null ? (MesGroupItem) getArguments().getParcelable(GROUP_ITEM) : null;
        loungeObject = bundle != null ? (MesLounges) getArguments().getParcelable("chasseObject") : null;
        // bundle.getInt falls back to FROM_MUR when the key is absent, just as the whole
        // expression does when there are no arguments.
        from = getArguments() != null ? bundle.getInt(FROM_FRAGMENT, NPConstants.FROM_MUR) : NPConstants.FROM_MUR;

        friendId = bundle != null ? bundle.getString("userId") : null;
        friendName = bundle != null ? bundle.getString("userName") : null;
        friendPhoto = bundle != null ? bundle.getString("userPhoto") : null;
        mutualFriends = bundle != null ? bundle.getInt("mutualFriend", 0) : 0;
        totalFriends = bundle != null ? bundle.getInt("totalFriend", 0) : 0;
        friendState = bundle != null ? bundle.getString("state") : null;
        userTag = bundle != null ? bundle.getString("userTag") : null;
        // getBoolean returns false for an absent key, so leaving it out skips the profile request
        // entirely and the header keeps the argument values.
        isNeedUpdate = bundle != null ?bundle.getBoolean("isNeedUpdate") : false;

    }

    /**
     * Inflates one of three layouts that share the same view ids, so everything after the switch
     * binds the same widgets whichever layout was chosen. It then configures the image options,
     * fills the header, starts the first load and wires the remaining listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView;

        // Group and hunt contexts get their own layouts and only a back button; every other from
        // value uses the wall layout and also updates the toolbar or the current-screen marker
        // kept by the application object.
        switch (from) {
            case NPConstants.FROM_GROUP:
                rootView = inflater.inflate(R.layout.friend_group_mur_fragment, container, false);
                rl_back = (RelativeLayout) rootView.findViewById(R.id.rl_back);
                rl_back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPress();
                    }
                });
                break;
            case NPConstants.FROM_CHASSE:
                rootView = inflater.inflate(R.layout.friend_chasse_mur_fragment, container, false);
                rl_back = (RelativeLayout) rootView.findViewById(R.id.rl_back);
                rl_back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPress();
                    }
                });
                break;
            default:
                rootView = inflater.inflate(R.layout.friend_mur_fragment, container, false);
                rl_back = (RelativeLayout) rootView.findViewById(R.id.rl_back);
                rl_back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPress();
                    }
                });
                // Only the friends context recolours the toolbar and records itself; any other
                // default-branch value, FROM_MUR included, records FROM_MUR as the current screen.
                if (from == NPConstants.FROM_AMIS) {
                    setToolbarColorTitle(R.color.amis_actionbar,R.string.dashboard_amis);
                    ((NaturapassApplication) mActivity.getApplicationContext()).setCurrentScreen(NPConstants.FROM_AMIS);
                } else {
                    ((NaturapassApplication) mActivity.getApplicationContext()).setCurrentScreen(NPConstants.FROM_MUR);
                }
                break;
        }

        pull_to_refresh_publication_lv = (PullToRefreshListView) rootView.findViewById(R.id.listView);

        username_tv = (TextView) rootView.findViewById(R.id.username_tv);
        total_friend_tv = (TextView) rootView.findViewById(R.id.total_friend_tv);
        mutual_friend_tv = (TextView) rootView.findViewById(R.id.mutual_friend_tv);
        request_tv = (TextView) rootView.findViewById(R.id.request_tv);
        profile_image = (ImageView) rootView.findViewById(R.id.profile_image);
        rl_add_friend = (RelativeLayout) rootView.findViewById(R.id.rl_ajouter);
        rl_delete_friend = (RelativeLayout) rootView.findViewById(R.id.rl_supprimer);
        request_layout = (LinearLayout) rootView.findViewById(R.id.request_layout);

        // The request row stays hidden; displayInfo and showDetails hide it again each time they
        // refresh the header.
        request_layout.setVisibility(View.GONE);

        message_layout = (LinearLayout) rootView.findViewById(R.id.message_layout);
        message_tv = (TextView) rootView.findViewById(R.id.message_tv);
        supprimer_tv = (TextView) rootView.findViewById(R.id.supprimer_tv);
        rl_total_friends = (RelativeLayout) rootView.findViewById(R.id.rl_total_friends);
        control_layout = (RelativeLayout) rootView.findViewById(R.id.control_layout);
        members_layout = (RelativeLayout) rootView.findViewById(R.id.members_layout);

        no_data = (TextView) rootView.findViewById(R.id.no_data);
        // The controls start visible; displayInfo hides them again when the viewed user is the
        // logged-in user.
        control_layout.setVisibility(View.VISIBLE);
        no_data.setVisibility(View.GONE);

        // The adapter reads postList directly, so it can be created before any data arrives and
        // simply reports zero rows until the first page is merged.
        publicationAdapter = new PublicationAdapater(mActivity);

        pull_to_refresh_publication_lv.setShowIndicator(false);
        // BOTH enables pull-down, which reloads from the start, and pull-up, which loads the next
        // page; the listener below tells them apart through isPulldown.
        pull_to_refresh_publication_lv.setMode(PullToRefreshBase.Mode.BOTH);
        // The adapter goes on the inner ListView returned by the pull-to-refresh wrapper, not on
        // the wrapper itself.
        publicationListView = pull_to_refresh_publication_lv.getRefreshableView();
        // Used by getView to resolve an address for located posts that arrive without one.
        addressloader = new AddressLoader(mActivity);

        publicationListView.setAdapter(publicationAdapter);

        // Opens the full-screen photo viewer. A path containing "drawable" is passed unchanged,
        // any other path gets the server image base URL in front; with no photo the activity still
        // starts, without the postImgUrl extra.
        profile_image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, ViewPhotoActivity.class);
                if (!TextUtils.isEmpty(friendPhoto)) {
                    if (friendPhoto.contains("drawable")) {
                        intent.putExtra("postImgUrl", friendPhoto);
                    } else {
                        intent.putExtra("postImgUrl", BaseWebService.getBaseImageUrl() + friendPhoto);
                    }
                }
                startActivity(intent);
            }
        });
        // Sends a friend request only when a connection is present; the task itself swaps the add
        // button for the delete button on success.
        rl_add_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (InternetConnection.isConnected(mActivity)) {
                    new AddFriendDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showToastNoNetwork();
                }

            }
        });
        rl_delete_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation, naming the friend, before DeleteFriend runs; the
                // connection is checked only after the user confirms.
                CommonMethods.showConfirmMessage(mActivity, getString(R.string.popup_supprimer), getString(R.string.delete_friend_msg, friendName), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (InternetConnection.isConnected(mActivity)) {
                            new DeleteFriend().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            showToastNoNetwork();
                        }
                    }
                });
            }
        });
        // Opens the full friend list, third argument true, stacked over this screen; taps do
        // nothing when the total is 0 or the profile's friend flag is off.
        total_friend_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (totalFriends != 0 && friendShow) {
                    FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                    ft.addToBackStack(null);
                    ft.add(R.id.content_frame, MurAmisFragment.getInstance(friendId, friendName, true, from), "AllFriends").commit();
                }
            }
        });
        // Opens the list of friends in common, third argument false; this only needs a non-zero
        // count.
        mutual_friend_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mutualFriends != 0) {
                    FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                    ft.addToBackStack(null);
                    ft.add(R.id.content_frame, MurAmisFragment.getInstance(friendId, friendName, false, from), "CommonFriends").commit();
                }
            }
        });
        // Post images use transparent placeholders and RGB_565, which takes two bytes per pixel
        // instead of four, and are cached in memory and on disk; EXACTLY decodes them down to the
        // target view size.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.transparn)
                .showImageForEmptyUri(R.drawable.transparn)
                .showImageOnFail(R.drawable.transparn).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Avatars are drawn rounded with a corner radius of half the configured avatar dimension,
        // so an avatar of that size appears as a circle: a 96 px dimension gives a radius of 48.
        // The circle drawable also stands in while loading, for an empty address and on failure.
        avatarOptions = new DisplayImageOptions.Builder()
                .displayer(
                        new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.choix_image_width_height) / 2))
                .showImageOnLoading(R.drawable.avatar_circle)
                .showImageForEmptyUri(R.drawable.avatar_circle)
                .showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Shows the values passed in the arguments at once, so the header is filled before the
        // network answers; the profile request may later overwrite them.
        displayInfo();

        // Runs the first page load with the progress dialog; without a connection only the
        // no-network alert appears and the list stays empty.
        loadData();

        // Both pull directions share refreshData; only the isPulldown value set first differs.
        pull_to_refresh_publication_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                isPulldown = true;
                refreshData(refreshView);
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                isPulldown = false;
                refreshData(refreshView);

            }

            public void refreshData(
                    PullToRefreshBase<ListView> refreshView) {

                // The label is the current time in DateUtils' short time format, shown as the
                // last-updated text of the pull header.
                String label = DateUtils.sdf_output_short_time.format(new Date());

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                // Do work to refresh the list here.
                if (InternetConnection.isConnected(mActivity)) {
                    // false here means no progress dialog and, for a pull-up, an offset equal to
                    // the current list size.
                    new GetPostDoInBackground(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    CommonMethods.showAlertNoNetwork(mActivity, true);
                }

            }
        });
        // Opens a new chat with the viewed user as its only pending participant, handed to
        // ChatFragment as a JSON array string such as [{"id":42,"text":"name","usertag":"tag"}].
        message_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONArray arrayPendingParticipants = new JSONArray();

                    JSONObject object = new JSONObject();
                    // Integer.parseInt throws when friendId is null or not numeric; the catch
                    // below then only logs, so no chat opens.
                    object.put("id", Integer.parseInt(friendId));
                    object.put("text", friendName);
                    object.put("usertag", userTag);

                    arrayPendingParticipants.put(object);

                    FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                    ft.addToBackStack(null);
                    // The participant list travels as a string, so ChatFragment must parse it
                    // back; the second argument is null here.
                    ft.add(R.id.content_frame,ChatFragment.getInstance(arrayPendingParticipants.toString(), null), "ChatFragment").commit();
                    setToolbarColorTitle(R.color.discussion_actionbar,R.string.discussion);

                } catch (Exception ex) {
                    Logger.d(getClass().getName(), "", ex);
                }
            }
        });

        // setupViews runs on the root view with its flag true, the same call displayPopupWindow
        // makes on the popup view, before the header labels are set to bold.
        setupViews(rootView, true);
        username_tv.setTypeface(helevita_bold);
        request_tv.setTypeface(helevita_bold);
        message_tv.setTypeface(helevita_bold);
        supprimer_tv.setTypeface(helevita_bold);
        // Starts a timed analytics event named after this class; onDestroyView ends it, so the two
        // calls must stay paired.
        FlurryAgent.logEvent(FriendMurFragment.class.getName(), true);
        return rootView;
    }

    /**
     * Applies at most one change made by another screen while this one was hidden: a new comment
     * or an edited post only triggers a redraw, while a deleted publication id removes that post
     * from postList. The checks are chained with else-if, so a second pending change waits for the
     * next resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        mActivity.getSupportActionBar().hide();

        // The flag is reset before redrawing so the same change is not handled twice.
        if (PreferenceManager.isCommentUpdated(mActivity)) {
            PreferenceManager.setCommentUpdated(false, mActivity);
            updateview();
        } else if (PreferenceManager.isPostMessageEdited(mActivity)) {
            PreferenceManager.setPostMessageEdited(false, mActivity);
            updateview();
        } else if (!TextUtils.isEmpty(PreferenceUtils.getString("deleted_publication_id", null, mActivity))) {
            String postId = PreferenceUtils.getString("deleted_publication_id", null, mActivity);
            // The loop breaks right after removing, which keeps the for-each from advancing over a
            // modified ArrayList and throwing ConcurrentModificationException.
            for (Publications pub : postList) {
                if ((pub.getPostId().equals(postId))) {
                    postList.remove(pub);
                    publicationAdapter.notifyDataSetChanged();
                    break;
                }
            }
            // The key is cleared whether or not a matching post was found, so a stale id is not
            // applied again later.
            PreferenceUtils.saveString("deleted_publication_id", null, mActivity);

        }

        mActivity.invalidOptionMenuBaseTargetSDK();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        FlurryAgent.endTimedEvent(FriendMurFragment.class.getName());
    }

    /**
     * Writes the current field values into the header; called from onCreateView with the argument
     * values and again from onProgressUpdate after the profile request. Any exception is logged
     * and leaves the remaining header steps undone.
     */
    private void displayInfo(){
        try{

            // On one's own wall the friend counts and controls are hidden, but INVISIBLE, unlike
            // GONE, keeps the space they take in the layout.
            if ((PreferenceManager.getUserId(mActivity).equals(friendId))) {
                members_layout.setVisibility(View.INVISIBLE);
                control_layout.setVisibility(View.INVISIBLE);
            }

            if (!TextUtils.isEmpty(friendName)) {
                username_tv.setText(friendName);
            }
            // The total-friends row is hidden in both branches; friendShow only decides whether
            // its label is written.
            if (friendShow) {
                total_friend_tv.setText(totalFriends + " " + getString(R.string.amis));
                rl_total_friends.setVisibility(View.GONE);
            } else {
                rl_total_friends.setVisibility(View.GONE);
            }
            // Labels are the count followed by a localized word, for example "3 " followed by the
            // friends_in_common string.
            mutual_friend_tv.setText(mutualFriends + " " + getString(R.string.friends_in_common));
            request_layout.setVisibility(View.GONE);
            // friendState "0" shows the add button; any other value, null included, shows the
            // delete button.
            updateAddDeleteButton("0".equalsIgnoreCase(friendState));

            if (!TextUtils.isEmpty(friendPhoto)) {
                // Paths containing "drawable" go to the image loader as they are; server paths get
                // the base image URL in front.
                if (friendPhoto.contains("drawable")) {
                    imageLoader.displayImage(friendPhoto, profile_image, options);
                } else {
                    imageLoader.displayImage(BaseWebService.getBaseImageUrl() + friendPhoto, profile_image, options);
                }
            }

            // The empty-list message is prepared here with the friend's name but only made visible
            // by showDetails after a first load returns no posts.
            no_data.setText(mActivity.getString(R.string.friend_mur_empty, friendName));
        }catch (Exception e){
            Logger.e(TAG, "Exception", e);
        }
    }


    /**
     * Opens the post detail screen over this one with the context objects and from; the final
     * false is what taps on the post body pass, while the comment area passes true.
     */
    private void startPostDetailScreen(Publications post) {
        if (!isSearch) {

            PostDetaiFragment frag = PostDetaiFragment.getInstance(post, groupObject, loungeObject, from, false);

            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            ft.addToBackStack(null);

            ft.add(R.id.content_frame, frag, "DetailFragment").commit();

        }
    }

    /**
     * Starts the first load; the true flag makes the task show the progress dialog, request offset
     * 0 and replace postList.
     */
    private void loadData(){
        if (InternetConnection.isConnected(mActivity)) {
            new GetPostDoInBackground(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            CommonMethods.showAlertNoNetwork(mActivity, true);
        }
    }

    /**
     * Redraws the rows without reloading; it does nothing before onCreateView has created the
     * adapter.
     */
    public void updateview() {
        if (publicationAdapter != null) {
            publicationAdapter.notifyDataSetChanged();
        }
    }

    /**
     * This and the navigation methods below add a new fragment over this one in content_frame and
     * record it on the back stack, so Back returns here with this screen's list intact.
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
     * Opens the group agenda; groupObject must be set. Admin status here comes from comparing the
     * user id with the group owner's id as strings, while the other group methods use getIsAdmin()
     * == 1.
     */
    @Override
    protected void showAgendaTab() {
        Bundle bundle = new Bundle();
        bundle.putInt("groupID", groupObject.getGroupID());
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("groupInfo", groupObject);
        bundle.putBoolean("isAdmin", PreferenceManager.getUserId(mActivity).equalsIgnoreCase("" + groupObject.getOwnerId()));
        bundle.putInt("TotalGroup", TotalMyGroup);
        FragmentManager manager = mActivity.getSupportFragmentManager();
        // With more than two entries stacked, one is popped first, so switching tabs repeatedly
        // does not keep deepening the stack: with 3 entries the pop leaves 2 and the add brings it
        // back to 3.
        if (manager.getBackStackEntryCount() > 2) {
            manager.popBackStack();
        }

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        GroupAgendaFragment fg = new GroupAgendaFragment();
        fg.setArguments(bundle);
        ft.add(R.id.content_frame, fg, "GroupAgendaFragment");
        ft.addToBackStack("GroupAgendaFragment");
        ft.commit();
    }

    /**
     * Opens the map for the current hunt or group; the matching object must be set, since its id
     * is read before any check.
     */
    @Override
    protected void showCarteTab() {

        if (from == NPConstants.FROM_CHASSE) {

            Bundle bundle = new Bundle();
            bundle.putInt("chasseID", loungeObject.getLoungeId());
            bundle.putString("from", "GroupMur");
            bundle.putParcelable("chasseObject", loungeObject);
            bundle.putBoolean("isAdmin", loungeObject != null && loungeObject.getIsAdmin() == 1);
            ChasseMapFragment currFrag = (ChasseMapFragment) mActivity.getSupportFragmentManager().findFragmentByTag(
                    "ChasseMapFragment");

            // A map fragment already added under the same tag is told to clear its map before a
            // second one is added on top of it.
            if (currFrag != null) {
                currFrag.clearMapInstance();
            }

            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            ChasseMapFragment fg = new ChasseMapFragment();
            fg.setArguments(bundle);
            ft.add(R.id.content_frame, fg, "ChasseMapFragment");
            ft.addToBackStack(null);
            ft.commit();
        } else {

            Bundle bundle = new Bundle();
            bundle.putInt("groupID", groupObject.getGroupID());
            bundle.putString("from", "GroupMur");
            bundle.putParcelable("groupInfo", groupObject);
            bundle.putBoolean("isAdmin", groupObject != null && groupObject.getIsAdmin() == 1);
            bundle.putInt("TotalGroup", TotalMyGroup);

            GroupMapFragment currFrag = (GroupMapFragment) mActivity.getSupportFragmentManager().findFragmentByTag(
                    "GroupMapFragment");

            if (currFrag != null) {
                currFrag.clearMapInstance();
            }

            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            GroupMapFragment fg = new GroupMapFragment();
            fg.setArguments(bundle);
            ft.add(R.id.content_frame, fg, "GroupMapFragment");
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    /**
     * Uses the inherited groupID field for the id rather than groupObject, and stores the object
     * under "groupObject" instead of the "groupInfo" key the other group screens receive.
     */
    @Override
    protected void showGroupChat() {
        super.showGroupChat();
        Bundle bundle = new Bundle();
        bundle.putInt("groupID", groupID);
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("groupObject", groupObject);
        bundle.putBoolean("isAdmin", groupObject != null && groupObject.getIsAdmin() == 1);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        GroupChatFragment fg = new GroupChatFragment();
        fg.setArguments(bundle);
        ft.add(R.id.content_frame, fg, "GroupChatFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showInsideGroupSetting() {

        Bundle bundle = new Bundle();
        bundle.putInt("groupID", groupObject.getGroupID());
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("groupInfo", groupObject);
        bundle.putBoolean("isAdmin", groupObject != null && groupObject.getIsAdmin() == 1);
        bundle.putInt("TotalGroup", TotalMyGroup);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        GroupSettings fg = new GroupSettings();
        fg.setArguments(bundle);
        ft.add(R.id.content_frame, fg, "GroupSettings");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Opens the hunt discussion, trimming the back stack the same way as showAgendaTab.
     */
    @Override
    protected void showDiscussion() {
        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", loungeObject.getLoungeId());
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("chasseObject", loungeObject);
        bundle.putBoolean("isAdmin", loungeObject != null && loungeObject.getIsAdmin() == 1);
        bundle.putInt("TotalMyChasse", TotalMyChasse);

        FragmentManager manager =  mActivity.getSupportFragmentManager();
        if(manager.getBackStackEntryCount()>2){
            manager.popBackStack();
        }

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseDiscussionFragment fg = new ChasseDiscussionFragment();
        fg.setArguments(bundle);
        ft.add(R.id.content_frame, fg, "ChasseDiscussionFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showInsideChasseSetting() {
        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", loungeObject.getLoungeId());
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("chasseObject", loungeObject);
        bundle.putBoolean("isAdmin", loungeObject != null && loungeObject.getIsAdmin() == 1);
        bundle.putInt("TotalMyChasse", TotalMyChasse);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseSettings fg = new ChasseSettings();
        fg.setArguments(bundle);
        ft.add(R.id.content_frame, fg, "ChasseSettings");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * A subscriber access value of 3 counts as admin and opens member management; any other value
     * opens the non-admin info screen. loungeObject must be set.
     */
    @Override
    protected void showMembers() {

        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", loungeObject.getLoungeId());
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("chasseObject", loungeObject);

        boolean isAdmin = loungeObject.getSubscriberAccess() == 3 ? true : false;

        bundle.putBoolean("isAdmin", isAdmin);
        bundle.putInt("TotalMyChasse", TotalMyChasse);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        if (isAdmin) {
            ChasseMembersManagement fg = new ChasseMembersManagement();
            fg.setArguments(bundle);
            ft.add(R.id.content_frame, fg, "ChasseMembersManagement");
            ft.addToBackStack(null);
            ft.commit();
        } else {
            ChasseNonAdminInfoFragment fg = new ChasseNonAdminInfoFragment();
            fg.setArguments(bundle);
            ft.add(R.id.content_frame, fg, "ChasseNonAdminInfoFragment");
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    /**
     * Leaving from the friends context restores the friends toolbar colour and title, which
     * opening a chat from this screen replaces with the discussion style.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        if (from == NPConstants.FROM_AMIS) {
            setToolbarColorTitle(R.color.amis_actionbar,R.string.dashboard_amis);
        }
    }

    /**
     * Exactly one of the two buttons is visible after each call: true shows add, false shows
     * delete.
     */
    public void updateAddDeleteButton(boolean isAddEnable) {
        if (isAddEnable) {
            rl_add_friend.setVisibility(View.VISIBLE);
            rl_delete_friend.setVisibility(View.GONE);
        } else {
            rl_add_friend.setVisibility(View.GONE);
            rl_delete_friend.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads one page of the user's publications and, when asked, the profile, then merges the
     * result on the UI thread. A new instance is created for every load because an AsyncTask runs
     * only once.
     */
    private class GetPostDoInBackground extends
            AsyncTask<Void, Void, Void> {
        /**
         * response holds the publication request's result; response1 holds the re-login result
         * used only after a 401.
         */
        private WebResponse response;
        private WebResponse response1;
        private JSONObject jsonObj, jsonobj;

        /**
         * True for the initial load: shows the progress dialog, forces offset 0, scrolls to the
         * top and, on an empty result, clears the list and shows the empty message.
         */
        private boolean isFirstLoad = true;
        /**
         * Limits the re-login retry to one per task, so repeated 401 answers cannot make
         * getWebserviceDetails recurse without end.
         */
        private boolean retried;

        public GetPostDoInBackground(boolean isFirstLoad) {
            this.isFirstLoad = isFirstLoad;
        }

        /**
         * Runs on the UI thread before the background work, so temppostList is emptied before the
         * new page is parsed into it; the empty message is hidden while loading.
         */
        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            no_data.setVisibility(View.GONE);

            if (temppostList.size() != 0) {
                temppostList.clear();
            }
            if (isFirstLoad) {
                showProgressDialog(true);
            }

            super.onPreExecute();
        }

        /**
         * The two requests run one after the other on the same background thread; the profile step
         * posts its header update through publishProgress, so the header can change before the
         * list does.
         */
        @Override
        protected Void doInBackground(Void... params) {

            getWebserviceDetails();

            getFriendRelationship();

            return null;
        }

        /**
         * isAdded keeps the merge and dialog handling from touching views after the fragment has
         * been removed while the request was running.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                showDetails();
                showProgressDialog(false);
            }
        }

        /**
         * Builds the page URL with 20 items per page. Example: friend 42, 20 posts shown and a
         * pull-up gives "v2/publications/42/user?limit=20&offset=20"; pull-down or first load
         * always uses offset=0.
         */
        public void getWebserviceDetails() {
            try {
                String getMurPublicationTimeline_url = "v2/publications/" + friendId + "/user?";

                if (isPulldown || isFirstLoad) {
                    getMurPublicationTimeline_url += "limit=20&offset=0";

                } else {
                    getMurPublicationTimeline_url += "limit=20&offset=" + postList.size();
                }

                response = BaseWebService.getInstance().get(getMurPublicationTimeline_url);

                // Only a 200 is parsed; any other code leaves temppostList empty, so a refresh
                // keeps the current list and a first load shows the empty message.
                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        parseJsonPostContents(response.content);
                        break;
                    // Without saved login, a 401 clears the session id and disconnects; the
                    // disconnect is posted to the UI thread because this code runs in the
                    // background.
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {

                            // With saved login, the app logs in again without a session, either
                            // with the FB user id or with the stored e-mail and password, always
                            // sending the device token and name with authorized=1.
                            String getuserUrl = "";

                            if (PreferenceManager.isFBLogin(mActivity)) {
                                getuserUrl = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity)
                                        + "&device="
                                        + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);

                                response1 = BaseWebService.getInstance().getWithoutSession(getuserUrl);
                            } else {


                                // The e-mail goes through Uri.encode so characters such as + or @
                                // cannot break the query string.
                                getuserUrl = getString(R.string.login_url)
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

                                response1 = BaseWebService.getInstance().getWithoutSession(getuserUrl);

                            }

                            // A login answer of 503 finishes the activity and opens
                            // MaintenanceActivity in a fresh task, clearing everything stacked
                            // before it.
                            if (response1.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response1.code == HttpURLConnection.HTTP_OK) {

                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);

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
                            } else {
                                // Any other login outcome only shows the response body as a toast.
                                showToast(response1.content);
                            }

                        }
                        break;
                    // A 503 on the page request itself also switches to the maintenance screen.
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    // NO_CONNECTION is the web service's own code for a failed connection and its
                    // content is shown as a toast; any other code is ignored without a message.
                    case BaseWebService.NO_CONNECTION:
                        showToast(response.content);
                        break;
                    default:
                        break;
                }

            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }

        /**
         * Parses the "publications" array into Publications objects, skipping entries for which
         * parsePublication returns null. A JSONException is logged and rethrown to
         * getWebserviceDetails, which logs it again; posts added before the failure stay in
         * temppostList and are still merged.
         */
        private void parseJsonPostContents(String response) throws JSONException {
            try {
                jsonobj = new JSONObject(response);

                JSONArray jar1 = jsonobj.getJSONArray("publications");

                for (int k = 0; k < jar1.length(); k++) {
                    JSONObject jPublicationObj = jar1.getJSONObject(k);

                    Publications pub = DataParseUtils.parsePublication(jPublicationObj);
                    if (pub != null) {
                        temppostList.add(pub);
                    }
                }

            } catch (JSONException e) {
                Logger.e(TAG, "JSONException", e);
                throw e;
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }

        /**
         * Runs on the UI thread in answer to publishProgress, letting the header pick up the
         * profile fields before onPostExecute.
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

            displayInfo();
        }

        /**
         * Refreshes the friend fields from "v2/<users_url>/<friendId>"; skipped when isNeedUpdate
         * is false. Each field is read only if present, so a partial response keeps the earlier
         * values for the rest.
         */
        public void getFriendRelationship() {
            if (isNeedUpdate) {
                WebResponse responseProfile;
                try {
                    String url = "v2/" + getString(R.string.users_url) + "/" + friendId;
                    responseProfile = BaseWebService.getInstance().get(url);
                    switch (responseProfile.code) {
                        case HttpURLConnection.HTTP_OK:
                            JSONObject jsonObject = new JSONObject(responseProfile.content);
                            if (jsonObject.has("user")) {
                                JSONObject user = jsonObject.getJSONObject("user");

                                if (user.has("friends")) {
                                    totalFriends = user.getInt("friends");
                                }
                                if (user.has("fullname")) {
                                    friendName = user.getString("fullname");
                                }
                                if (user.has("photo")) {
                                    friendPhoto = user.getString("photo");
                                }
                                if (user.has("parameters")) {
                                    JSONObject parameters = user.getJSONObject("parameters");
                                    if (parameters.has("friend")) {
                                        friendShow = parameters.getBoolean("friend");
                                    }
                                }
                                if (user.has("relation")) {
                                    JSONObject relation = user.getJSONObject("relation");
                                    if (relation.has("mutualFriends")) {
                                        mutualFriends = relation.getInt("mutualFriends");
                                    }
                                    // friendship may be an object carrying a state string or a
                                    // plain boolean; the boolean is mapped to "1" or "0", so a
                                    // false relation shows the add button just like state "0".
                                    if (relation.has("friendship")) {
                                        Object fs = relation.get("friendship");
                                        if (fs instanceof JSONObject) {
                                            JSONObject friendship = relation.getJSONObject("friendship");
                                            if (friendship.has("state")) {
                                                friendState = friendship.getString("state");
                                            }
                                        } else if (fs instanceof Boolean) {
                                            friendState = relation.getBoolean("friendship") ? "1":"0";
                                        }
                                    }
                                }
                            }
                            // Called on every 200, even when "user" is absent, so the header is
                            // redrawn with whatever values the fields hold.
                            publishProgress();
                            break;
                        case BaseWebService.NO_CONNECTION:
                            showToast(responseProfile.content);
                            break;
                        default:
                            break;
                    }

                } catch (Exception e) {
                    Logger.e(TAG, "Exception", e);
                }
            }
        }

        /**
         * Merges the parsed page. With new posts, a first load or pull-down replaces postList and
         * a pull-up appends, so 20 shown plus 20 fetched gives 40. With no posts, only a first
         * load clears the list and shows the empty message; an empty refresh or last page leaves
         * the list as it was.
         */
        public void showDetails() {
            if (temppostList != null && temppostList.size() > 0) {
                if ((isPulldown || isFirstLoad) && postList != null) {
                    postList.clear();
                }
                postList.addAll(temppostList);
                publicationAdapter.notifyDataSetChanged();
                if (isFirstLoad) {
                    // Scrolls back to the first row only on the initial load, so a pull-up keeps
                    // the reading position.
                    publicationListView.setSelectionAfterHeaderView();
                }
            } else if (isFirstLoad) {
                if (postList != null) {
                    postList.clear();
                }
                publicationAdapter.notifyDataSetChanged();
                no_data.setVisibility(View.VISIBLE);
            }
            // Rewrites the counts and the add or delete button from the refreshed fields; name and
            // photo are written only by displayInfo from onProgressUpdate.
            if (isNeedUpdate) {
                total_friend_tv.setText(totalFriends + " " + getString(R.string.amis));
                mutual_friend_tv.setText(mutualFriends + " " + getString(R.string.friends_in_common));
                request_layout.setVisibility(View.GONE);
                updateAddDeleteButton("0".equalsIgnoreCase(friendState));
            }

            Logger.i(TAG, "Show detail: onRefreshcomplete");
            // Stops the pull indicator each time this method runs, first load included.
            pull_to_refresh_publication_lv.onRefreshComplete();

        }
    }

    /**
     * Sends a friend request to the viewed user with the body {"type":"1"}; on success the delete
     * button replaces the add button and a confirmation alert appears.
     */
    public class AddFriendDoInBackground extends
            AsyncTask<Void, Void, Void> {
        WebResponse response;
        WebResponse response1;
        private boolean retried;

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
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
                showDetails();
                showProgressDialog(false);
            }
        }

        public void getWebserviceDetails() {
            try {
                // The path is built from string resources as
                // <users_url>/<friendId>/<friendship_url>/<ask_url>.
                String getPublicationId_url = getString(R.string.users_url) + "/" + friendId + "/" + getString(R.string.friendship_url) + "/" + getString(R.string.ask_url);

                JSONObject postParam = new JSONObject();
                postParam.put("type", "1");

                // After a successful re-login and retry this field holds the retried request's
                // result, so showDetails reacts to the second answer.
                response = BaseWebService.getInstance().post(getPublicationId_url, postParam.toString());

                switch (response.code) {
                    // Nothing to do in the background on success; the visible change happens in
                    // showDetails.
                    case HttpURLConnection.HTTP_OK:
                        break;
                    // Same disconnect, re-login and single retry as the publication load.
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {

                            String getuserUrl = "";

                            if (PreferenceManager.isFBLogin(mActivity)) {
                                getuserUrl = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity)
                                        + "&device="
                                        + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);

                                response1 = BaseWebService.getInstance().getWithoutSession(getuserUrl);
                            } else {


                                getuserUrl = getString(R.string.login_url)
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

                                response1 = BaseWebService.getInstance().getWithoutSession(getuserUrl);

                            }

                            if (response1.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response1.code == HttpURLConnection.HTTP_OK) {

                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);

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
                            } else {
                                showToast(response1.content);
                            }

                        }
                        break;
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    // Unlike the publication load, any unexpected code is shown to the user as a
                    // toast with the response body.
                    default:
                        showToast(response.content);
                        break;
                }

            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }

        /**
         * Runs on the UI thread from onPostExecute; only a final 200 changes the buttons and shows
         * the alert.
         */
        public void showDetails() {
            try {
                if (response.code == HttpURLConnection.HTTP_OK) {
                    updateAddDeleteButton(false);
                    CommonMethods.showAlert(mActivity, getString(R.string.add_friend_alert));
                }

            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }
    }

    /**
     * Removes the friendship with a DELETE on "v2/users/<friendId>/friendship"; on success the add
     * button comes back and the "update_amis_value" flag is saved.
     */
    class DeleteFriend extends AsyncTask<Void, Void, Void> {
        private WebResponse response, response1;
        private boolean retried;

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
                String url = "v2/users/" + friendId + "/friendship";
                response = BaseWebService.getInstance().delete(url);

                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        break;
                    // On 401: disconnect without saved login, otherwise log in again and retry
                    // once, as the other request tasks do.
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {

                            String getuserUrl = "";

                            if (PreferenceManager.isFBLogin(mActivity)) {
                                getuserUrl = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity)
                                        + "&device="
                                        + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);

                                response1 = BaseWebService.getInstance().getWithoutSession(getuserUrl);
                            } else {


                                getuserUrl = getString(R.string.login_url)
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

                                response1 = BaseWebService.getInstance().getWithoutSession(getuserUrl);

                            }

                            if (response1.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response1.code == HttpURLConnection.HTTP_OK) {

                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);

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
                            } else {
                                showToast(response1.content);
                            }

                        }
                        break;
                    case HttpURLConnection.HTTP_UNAVAILABLE:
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
            // Dialog dismissal and the button swap happen only while the fragment is attached,
            // like in the other tasks here.
            if (isAdded()) {
                showProgressDialog(false);
                if (response.code == HttpURLConnection.HTTP_OK) {
                    updateAddDeleteButton(true);
                    // Stored as a preference rather than passed directly, so other screens can
                    // pick up the changed friend list when they read the flag.
                    PreferenceUtils.saveBoolean("update_amis_value", true, mActivity);
                }
            }
        }
    }

    /**
     * Deletes one of the listed publications with a DELETE on "<getpublications_url>/<postId>"; on
     * success it removes the post from this list and from the local PublicationDB and announces
     * its id to other screens.
     */
    class DeletePublication extends AsyncTask<Void, Void, Void> {
        private WebResponse response, response1;
        private Publications publications;
        private boolean retried;

        /**
         * Keeps the exact object taken from postList, so remove(publications) in onPostExecute,
         * which uses equals, finds that same entry.
         */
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
                String delete_publication_url = getString(R.string.getpublications_url) + "/" + publications.getPostId();
                response = BaseWebService.getInstance().delete(delete_publication_url);

                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:

                        break;
                    // Same 401 handling and single retry as the other request tasks.
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {

                            String getuserUrl = "";

                            if (PreferenceManager.isFBLogin(mActivity)) {
                                getuserUrl = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity)
                                        + "&device="
                                        + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);

                                response1 = BaseWebService.getInstance().getWithoutSession(getuserUrl);
                            } else {


                                getuserUrl = getString(R.string.login_url)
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

                                response1 = BaseWebService.getInstance().getWithoutSession(getuserUrl);

                            }

                            if (response1.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response1.code == HttpURLConnection.HTTP_OK) {

                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);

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
                            } else {
                                showToast(response1.content);
                            }

                        }
                        break;
                    case HttpURLConnection.HTTP_UNAVAILABLE:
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
                if (response.code == HttpURLConnection.HTTP_OK) {
                    // Removal runs on the UI thread and is followed by notifyDataSetChanged, so
                    // the ListView never sees a count different from the adapter's list.
                    postList.remove(publications);
                    publicationAdapter.notifyDataSetChanged();

                    // The id is parsed to int for the local database; the same string id is then
                    // saved under "deleted_publication_id", the key onResume reads to drop a
                    // deleted post.
                    PublicationDB.getInstance().delete(Integer.parseInt(publications.getPostId()));
                    PreferenceUtils.saveString("deleted_publication_id", publications.getPostId(), mActivity);
                }
            }
        }
    }

    /**
     * Renders postList rows; the count comes straight from the list, so every change to postList
     * must be followed by notifyDataSetChanged on the UI thread. getItem and getItemId both return
     * the position, and getView fetches its Publications from postList itself.
     */
    public class PublicationAdapater extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;

        public PublicationAdapater(Context context) {
            this.context = context;
            // The inflater is taken once from the context passed in and reused for every new row.
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
         * Shows the per-post action menu under the gear button. While it is open the gear and its
         * container take the context's active look, and onDismiss restores them; owners see edit
         * and delete, other users see report and blacklist.
         */
        public void displayPopupWindow(final View parent, final ImageView anchorView, final Publications pubs) {
            final PopupWindow popupWindow = new PopupWindow(mActivity);

            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View view = layoutInflater.inflate(R.layout.mur_popup_window, null);

            // Group and hunt contexts get their own container and popup backgrounds; the active
            // gear image is the same in all three cases.
            switch (from) {
                case NPConstants.FROM_GROUP:
                    anchorView.setImageResource(R.drawable.mur_ic_action_setting_post_active);
                    parent.setBackgroundResource(R.drawable.group_ic_bg_setting);
                    view.setBackgroundResource(R.drawable.group_ic_bg_popup);
                    break;
                case NPConstants.FROM_CHASSE:
                    anchorView.setImageResource(R.drawable.mur_ic_action_setting_post_active);
                    parent.setBackgroundResource(R.drawable.chasse_bg_setting);
                    view.setBackgroundResource(R.drawable.chasse_bg_popup);
                    break;
                default:
                    anchorView.setImageResource(R.drawable.mur_ic_action_setting_post_active);
                    parent.setBackgroundResource(R.drawable.bg_setting_post);
                    view.setBackgroundResource(R.drawable.bg_popup_post);
                    break;
            }

            RelativeLayout rlEditer = (RelativeLayout) view.findViewById(R.id.rl_editer);
            RelativeLayout rlSupprimer = (RelativeLayout) view.findViewById(R.id.rl_supprimer);
            RelativeLayout rlSigaler = (RelativeLayout) view.findViewById(R.id.rl_sigaler);
            RelativeLayout rlBlacklister = (RelativeLayout) view.findViewById(R.id.rl_blacklist);

            // One listener serves all four rows and tells them apart by view id; it dismisses the
            // popup first so the next dialog or screen is not covered by it.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    switch (v.getId()) {
                        case R.id.rl_editer:
                            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();

                            // Opens the edit screen under the named back-stack entry
                            // "EditListFragment".
                            EditListFragment fg = EditListFragment.getInstance(pubs, groupObject, loungeObject, from);
                            ft.addToBackStack("EditListFragment");
                            ft.add(R.id.content_frame, fg, "EditListFragment").commit();
                            break;
                        case R.id.rl_supprimer:
                            // The delete confirmation is not cancelable, so only its yes or no
                            // buttons close it.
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
                                    }
                            );

                            builderDelete.setPositiveButton(getResources().getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // execute() runs on AsyncTask's serial executor, while
                                            // the other tasks here use the thread pool executor.
                                            new DeletePublication(pubs).execute();
                                        }
                                    }
                            );
                            AlertDialog dialogDetele = builderDelete.create();
                            dialogDetele.show();
                            break;
                        case R.id.rl_sigaler:
                            // SignalezDialog collects the reason text and hands it to postData,
                            // which sends the report.
                            SignalezDialog signalezDialog = new SignalezDialog(mActivity, new SignalezDialog.SignalezListener() {
                                public void postData(String content) {
                                    new SignalPostDoInBackround(pubs, content).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }

                            }, from);
                            signalezDialog.show();
                            break;
                        case R.id.rl_blacklist:
                            // The message names the post owner in upper case using the device's
                            // default locale.
                            String msg = getString(R.string.add_blacklist_msg, pubs.getOwnerFirstName().toUpperCase(Locale.getDefault()) + " " + pubs.getOwnerLastName().toUpperCase(Locale.getDefault()));
                            CommonMethods.showConfirmMessageYesNo(mActivity,getString(R.string.add_backlist_title), msg, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new AddBlacklistInBackround(pubs.getOwnerId(), mActivity, new AddBlacklistInBackround.AddBlacklistListener() {
                                        @Override
                                        public void finish(boolean isfinish) {
                                            // After a successful blacklist the "blacklist_update"
                                            // flag is saved for other screens and this screen is
                                            // closed with onBackPress.
                                            if (isfinish) {
                                                PreferenceUtils.saveBoolean("blacklist_update", true, mActivity);
                                                onBackPress();
                                            }
                                        }
                                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            });
                            break;
                    }
                }
            };

            // Ownership is decided by comparing the post owner id with the logged-in user id,
            // ignoring case.
            if (!pubs.getOwnerId().equalsIgnoreCase(PreferenceManager.getUserId(mActivity))) {
                rlEditer.setVisibility(View.GONE);
                rlSupprimer.setVisibility(View.GONE);
                rlBlacklister.setVisibility(View.VISIBLE);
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
            // Just before show popupWindow
            popupWindow.getBackground().setAlpha(0);
            int width = (int) mActivity.getResources().getDimension(R.dimen.popup_with);
            int margin = (int) mActivity.getResources().getDimension(R.dimen.popup_margin);
            popupWindow.setWidth(width);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // Outside touches plus focus let a tap elsewhere or Back close the popup, which also
            // runs the dismiss listener below.
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    parent.setBackgroundColor(mActivity.getResources().getColor(android.R.color.transparent));
                    switch (from) {
                        case NPConstants.FROM_GROUP:
                            anchorView.setImageResource(R.drawable.group_ic_setting);
                            break;
                        case NPConstants.FROM_CHASSE:
                            anchorView.setImageResource(R.drawable.chasse_ic_setting);
                            break;
                        default:
                            anchorView.setImageResource(R.drawable.mur_ic_action_setting_post);
                            break;
                    }
                }
            });

            // The negative x offset shifts the popup left of the anchor: with a width of 200 px
            // and a margin of 30 px it is placed 170 px to the left, so its right edge ends 30 px
            // past the anchor's left edge.
            popupWindow.showAsDropDown(anchorView, -width + margin, 0);

        }

        /**
         * Uses the ViewHolder pattern: a row is inflated and its children looked up once, then
         * reused for other positions, so each part must be set or reset for every post or it keeps
         * an earlier post's data.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            if (convertView == null) {
                // Inflated without a parent, so the root layout parameters of publication_listitem
                // are not applied from a container.
                convertView = inflater.inflate(R.layout.publication_listitem, null);
                viewHolder = new ViewHolder();
                viewHolder.like_layout = (RelativeLayout) convertView.findViewById(R.id.like_layout);
                viewHolder.publication_comment_layout = (RelativeLayout) convertView.findViewById(R.id.publication_comment_layout);
                viewHolder.user_name_tv = (TextView) convertView.findViewById(R.id.username_tv);
                viewHolder.desc_tv = (TextView) convertView.findViewById(R.id.desc_tv);
                viewHolder.date_tv = (TextView) convertView.findViewById(R.id.date_tv);
                viewHolder.address_tv = (TextView) convertView.findViewById(R.id.address_tv);
                viewHolder.geo_layout = (LinearLayout) convertView.findViewById(R.id.layout_geolocation_address);
                viewHolder.geo_layout_lat_lon = (LinearLayout) convertView.findViewById(R.id.layout_geolocation);
                viewHolder.total_likes_tv = (TextView) convertView.findViewById(R.id.total_likes_tv);
                viewHolder.total_comments_tv = (TextView) convertView.findViewById(R.id.total_comments_tv);
                viewHolder.like_bottom_tv = (TextView) convertView.findViewById(R.id.like_bottom_tv);
                viewHolder.comment_bottom_tv = (TextView) convertView.findViewById(R.id.comment_bottom_tv);
                viewHolder.profile_image = (ImageView) convertView.findViewById(R.id.profile_image);
                viewHolder.latLon_tv = (TextView) convertView.findViewById(R.id.tv_geo);
                viewHolder.like_image = (ImageView) convertView.findViewById(R.id.like_image);
                viewHolder.post_image = (ImageView) convertView.findViewById(R.id.post_image);
                viewHolder.play_btn = (ImageView) convertView.findViewById(R.id.play_btn);
                viewHolder.progressBar2 = (ProgressBar) convertView.findViewById(R.id.progressBar1);
                viewHolder.post_layout = (RelativeLayout) convertView.findViewById(R.id.post_layout);
                viewHolder.rl_setting_button = (LinearLayout) convertView.findViewById(R.id.rl_setting_button);
                viewHolder.setting_button = (ImageView) convertView.findViewById(R.id.setting_button);
                viewHolder.llMainContent = (LinearLayout) convertView.findViewById(R.id.second);
                viewHolder.ll_obs = (LinearLayout) convertView.findViewById(R.id.ll_obs);
                viewHolder.tv_obs = (TextView) convertView.findViewById(R.id.tv_obs);

                viewHolder.tv_share = (TextView) convertView.findViewById(R.id.tv_share);
                viewHolder.tv_groups_value = (TextView) convertView.findViewById(R.id.tv_groups_value);
                viewHolder.tv_hunts_value = (TextView) convertView.findViewById(R.id.tv_hunts_value);

                viewHolder.rl_group = (RelativeLayout) convertView.findViewById(R.id.rl_group);
                viewHolder.rl_hunts = (RelativeLayout) convertView.findViewById(R.id.rl_hunts);

                viewHolder.tv_groups = (TextView) convertView.findViewById(R.id.tv_groups);
                viewHolder.tv_hunts = (TextView) convertView.findViewById(R.id.tv_hunts);

                viewHolder.ll_obs_attachments = (LinearLayout) convertView.findViewById(R.id.ll_obs_attachments);
                viewHolder.ll_obs_content = (LinearLayout) convertView.findViewById(R.id.ll_obs_content);

                viewHolder.rl_federation = (RelativeLayout) convertView.findViewById(R.id.rl_federation);
                viewHolder.tv_federation_value = (TextView) convertView.findViewById(R.id.tv_federation_value);
                viewHolder.tv_federation = (TextView) convertView.findViewById(R.id.tv_federation);

                viewHolder.btn_aller = (LinearLayout) convertView.findViewById(R.id.layout_button_aller);
                viewHolder.txtAller = (TextView) convertView.findViewById(R.id.aller_tv);

                viewHolder.iconShare = (ImageView) convertView.findViewById(R.id.icon_share);
                viewHolder.txtShareTitle = (TextView) convertView.findViewById(R.id.share_title);

                viewHolder.rl_person = (RelativeLayout) convertView.findViewById(R.id.rl_person);
                viewHolder.tv_person = (TextView) convertView.findViewById(R.id.tv_person);
                viewHolder.tv_person_value = (TextView) convertView.findViewById(R.id.tv_person_value);

                // The accent colour defaults to the wall colour; group and hunt contexts replace
                // it and give the aller button their own background. from is fixed for the
                // fragment, so setting these only at inflation is enough.
                int backgroundColor = R.color.mur_actionbar_background;
                switch (from) {
                    case NPConstants.FROM_GROUP:
                        backgroundColor = R.color.group_actionbar;
                        viewHolder.btn_aller.setBackgroundResource(R.drawable.aller_group_bg);
                        break;
                    case NPConstants.FROM_CHASSE:
                        backgroundColor = R.color.chasse_actionbar;
                        viewHolder.btn_aller.setBackgroundResource(R.drawable.aller_agenda_bg);
                        break;

                }
                viewHolder.user_name_tv.setTextColor(ContextCompat.getColor(mActivity, backgroundColor));
                viewHolder.address_tv.setTextColor(ContextCompat.getColor(mActivity, backgroundColor));
                viewHolder.latLon_tv.setTextColor(ContextCompat.getColor(mActivity, backgroundColor));
                viewHolder.tv_obs.setTextColor(ContextCompat.getColor(mActivity, backgroundColor));

                // overrideFonts sets the base typeface on the whole row first; the bold labels are
                // set afterwards so they are not overwritten.
                overrideFonts(convertView);
                viewHolder.tv_person.setTypeface(helevita_bold);
                viewHolder.tv_hunts.setTypeface(helevita_bold);
                viewHolder.tv_groups.setTypeface(helevita_bold);
                viewHolder.tv_federation.setTypeface(helevita_bold);
                viewHolder.txtAller.setTypeface(helevita_bold);

                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Each row reads its post straight from postList by position.
            final Publications post = postList.get(position);
            String fName = post.getOwnerFirstName(), lName = post.getOwnerLastName(), profileImgUrl = null;
            // The avatar URL is the server image base URL followed by the owner's picture path.
            profileImgUrl = BaseWebService.getBaseImageUrl() + post.getOwnerProfilePicture();
            viewHolder.user_name_tv.setTypeface(helevita_bold);
            viewHolder.date_tv.setTypeface(helevita_regular);
            viewHolder.desc_tv.setTypeface(helevita_regular);
            viewHolder.like_bottom_tv.setTypeface(helevita_bold);
            viewHolder.comment_bottom_tv.setTypeface(helevita_bold);

            switch (from) {
                case NPConstants.FROM_GROUP:
                    viewHolder.setting_button.setImageResource(R.drawable.group_ic_setting);
                    break;
                case NPConstants.FROM_CHASSE:
                    viewHolder.setting_button.setImageResource(R.drawable.chasse_ic_setting);
                    break;
                default:
                    viewHolder.setting_button.setImageResource(R.drawable.mur_ic_action_setting_post);
                    break;
            }

            final ViewHolder holder = viewHolder;
            // The comment label gets a trailing "s" only for more than one comment: 0 and 1 stay
            // singular, 2 gives the plural.
            int totalcomment = post.getTotalcomments();
            String commentaires = getString(R.string.comment_ln);
            if (totalcomment > 1) {
                commentaires += "s";
            }
            viewHolder.total_likes_tv.setText(post.getLikesCount() + " " + getString(R.string.like));
            viewHolder.total_likes_tv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The likers list opens only when there is at least one like.
                    if (post.getLikesCount() > 0) {
                        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();

                        LikesAmisFragment frag = LikesAmisFragment.getInstance(post.getPostId(), groupObject, loungeObject, from);
                        ft.addToBackStack(null);
                        ft.add(R.id.content_frame, frag, "LikesAmisFragment").commit();
                    }
                }
            });
            viewHolder.total_comments_tv.setText(String.valueOf(totalcomment) + " " + commentaires);

            // Builds "first last": "Anne" and "Roy" give "Anne Roy", a null first name gives "
            // Roy". When the result is empty or the literal "null", the name view is left as the
            // recycled row had it.
            String fullName = "";
            if (fName != null) {
                fullName = fName;
            }
            if (lName != null) {
                fullName += " " + lName;
            }
            if (!TextUtils.isEmpty(fullName) && !fullName.equals("null")) {
                viewHolder.user_name_tv.setText(fullName);
            }

            if (post.getContent() != null) {
                String content = post.getContent();
                content = content.replaceAll("\n", "<br/>");
                try {
                    viewHolder.desc_tv.setText(Html.fromHtml(StringEscapeUtils.unescapeJava(content)));
                } catch (RuntimeException e) {
                    viewHolder.desc_tv.setText(Html.fromHtml(content));
                }
                // LinkMovementMethod makes links in the text clickable; a tap elsewhere on the
                // text opens the post detail.
                viewHolder.desc_tv.setMovementMethod(LinkMovementMethod.getInstance());
                viewHolder.desc_tv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startPostDetailScreen(post);
                    }
                });
            } else {
                viewHolder.desc_tv.setText("");
            }

            String latitude = null, logitude = null;
            if (post.getGeoLoc() != null && !post.getGeoLoc().equals("false")) {
                latitude = post.getGeoLoc();
                logitude = post.getGeoLoc();
            }

            // The avatar is requested only when the URL is non-empty and not the literal "null".
            if (!TextUtils.isEmpty(profileImgUrl) && !profileImgUrl.equals("null")) {
                imageLoader.displayImage(profileImgUrl, viewHolder.profile_image, avatarOptions);
            }

            // Likes or unlikes depending on the post's current like state; the row is updated from
            // the server's count when the task finishes.
            viewHolder.like_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (InternetConnection.isConnected(mActivity)) {
                        new LikeDoInBackround(post).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        showToastNoNetwork();
                    }
                }
            });
            // holder is a final copy of viewHolder so the anonymous listeners and image callbacks
            // can reach this row's views.
            viewHolder.rl_setting_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displayPopupWindow(holder.rl_setting_button, holder.setting_button, post);
                }
            });

            // A liked post uses the context's accent for icon and label; an unliked one always
            // uses the grey wall style.
            if (post.isUserLike()) {
                switch (from) {
                    case NPConstants.FROM_GROUP:
                        viewHolder.like_image.setImageResource(R.drawable.group_ic_like);
                        viewHolder.like_bottom_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.group_blue));
                        break;
                    case NPConstants.FROM_CHASSE:
                        viewHolder.like_image.setImageResource(R.drawable.chasse_ic_like);
                        viewHolder.like_bottom_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
                        break;
                    default:
                        viewHolder.like_image.setImageResource(R.drawable.mur_ic_post_like);
                        viewHolder.like_bottom_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.mur_actionbar_background));
                        break;
                }
            } else {
                viewHolder.like_image.setImageResource(R.drawable.mur_ic_post_unlike);
                viewHolder.like_bottom_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.mur_gray_black));

            }

            // Photos load from the media path itself; any other media type is treated as video and
            // shows a still whose extension is replaced by .jpeg, so "video/abc.mp4" becomes
            // "video/abc.jpeg" and a path without a dot simply gains ".jpeg".
            if (!TextUtils.isEmpty(post.getMediaPath())) {
                Logger.i(TAG, "image_url: " + post.getMediaPath());
                if (post.getMediaType().equals(Publications.PHOTO_TYPE)) {
                    String postImgUrl = BaseWebService.getBaseImageUrl() + post.getMediaPath();
                    viewHolder.post_layout.setVisibility(View.VISIBLE);
                    imageLoader.displayImage(postImgUrl, viewHolder.post_image, options, new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            // The spinner is shown while loading and hidden on every outcome, so
                            // it does not stay visible after a failure or cancel.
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
                    // Photos never show the play button.
                    viewHolder.play_btn.setVisibility(View.GONE);
                } else {
                    String fileName = post.getMediaPath();
                    int dotIndex = fileName.lastIndexOf('.');
                    if (dotIndex >= 0) {
                        fileName = fileName.substring(0, dotIndex);
                    }
                    fileName += ".jpeg";
                    String postImgUrl = BaseWebService.getBaseImageUrl() + fileName;
                    viewHolder.post_layout.setVisibility(View.VISIBLE);
                    imageLoader.displayImage(postImgUrl, viewHolder.post_image, options, new ImageLoadingListener() {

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
                            // For videos, the play button appears only once the still has loaded.
                            holder.play_btn.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            holder.progressBar2.setVisibility(View.GONE);
                        }

                    });
                }
            } else {
                // Posts without media hide the whole media area.
                viewHolder.post_layout.setVisibility(View.GONE);
            }

            // Converts the creation date from the server format to the display format; a parse
            // error jumps to the catch below, which also skips the location part of this block for
            // that row.
            try {
                String createdDate = post.getCreated();
                if (createdDate.length() != 0) {
                    if (createdDate != null && !createdDate.equals("null")) {

                        Date d = DateUtils.sdf_input.parse(
                                createdDate);
                        createdDate = DateUtils.sdf_output.format(d);
                        viewHolder.date_tv.setText(createdDate);
                    }

                }

                // Both location rows are hidden first so a recycled row does not keep an earlier
                // post's location.
                viewHolder.geo_layout.setVisibility(View.GONE);
                viewHolder.geo_layout_lat_lon.setVisibility(View.GONE);

                // Location is shown only when geoLoc is exactly "true" and both coordinates are
                // non-empty.
                if ((post.getGeoLoc().equals("true")) && post.getLati() != null && post.getLati().length() > 0
                        && post.getLongi() != null && post.getLongi().length() > 0) {

                    View.OnClickListener l = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                            // The map always opens in the wall context, whatever from is.
                            ViewMapFragment mapFrag = ViewMapFragment.createInstance(post, NPConstants.FROM_MUR);
                            ft.addToBackStack(null);
                            ft.add(R.id.content_frame, mapFrag, "ViewMapFragment").commit();

                        }
                    };

                    // Each coordinate is cut to its first 8 characters and left out when it is
                    // exactly "0.0": "48.8566140" shows as "Lat. 48.85661", and latitude "0.0"
                    // with longitude "2.35" gives "  Long. 2.35".
                    String latLon = "";
                    if (!TextUtils.isEmpty(post.getLati()) && !post.getLati().equals("0.0")) {
                        latLon = "Lat. " + (post.getLati().length() > 8 ? post.getLati().substring(0, 8) : post.getLati());
                    }

                    if (!TextUtils.isEmpty(post.getLongi()) && !post.getLongi().equals("0.0")) {
                        latLon = latLon + "  Long. " + (post.getLongi().length() > 8 ? post.getLongi().substring(0, 8) : post.getLongi());
                    }

                    if (!TextUtils.isEmpty(latLon)) {
                        viewHolder.latLon_tv.setText(latLon);
                        viewHolder.geo_layout_lat_lon.setVisibility(View.VISIBLE);
                        viewHolder.geo_layout_lat_lon.setOnClickListener(l);
                    } else {
                        viewHolder.geo_layout_lat_lon.setVisibility(View.GONE);
                    }
                    // A stored address is shown directly; otherwise the row is hidden and
                    // AddressLoader looks the address up from the coordinates, showing the row
                    // only when the lookup completes.
                    String address = post.getAddress();
                    if (address != null && address.length() > 0) {
                        viewHolder.address_tv.setText(address);
                        viewHolder.geo_layout.setOnClickListener(l);
                        viewHolder.geo_layout.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.geo_layout.setVisibility(View.GONE);

                        addressloader.DisplayAddress(post.getLati(), post.getLongi(),
                                viewHolder.address_tv, new AddressLoader.AddressLoadingListener() {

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
                Logger.e(TAG, "Exception", e);
            }

            // Counts the receivers of the first observation; a post with receivers never falls
            // into the not-shared case below.
            int numeroOBS = 0;
            ArrayList<Observation> observations = post.getObservation();
            if (observations != null && observations.size() > 0) {
                Observation obs = post.getObservation().get(0);
                numeroOBS = obs.listReceiver.size();
            }

            ArrayList<MesGroupItem> groups = post.getGroupes();
            ArrayList<MesLounges> hunts = post.getHunts();
            ArrayList<ShareUser> persons = post.getUsers();

            // Groups and hunts are filtered with isAddGroupToList and isAddAgendaToList, the
            // filtered lists are stored back on the post and read again, and the names below are
            // built from the kept entries.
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


            // A post counts as not shared when share is "0" and it has no groups, hunts, users or
            // observation receivers; the row then shows only the not-shared label and hides every
            // audience row.
            if (post.getShare().equals("0") && (groups==null || groups.size()==0) && (hunts==null || hunts.size()==0) && (persons==null ||persons.size()==0) && numeroOBS==0) {
                viewHolder.iconShare.setImageResource(R.drawable.ic_non_patageee);
                viewHolder.txtShareTitle.setVisibility(View.VISIBLE);
                viewHolder.txtShareTitle.setText(mActivity.getString(R.string.non_partagee));
                viewHolder.txtShareTitle.setTypeface(helevita_bold);
                viewHolder.tv_share.setVisibility(View.GONE);
                viewHolder.rl_group.setVisibility(View.GONE);
                viewHolder.rl_hunts.setVisibility(View.GONE);
                viewHolder.rl_person.setVisibility(View.GONE);

                viewHolder.rl_federation.setVisibility(View.GONE);
            } else {
                viewHolder.iconShare.setImageResource(R.drawable.ic_share_mur);
                viewHolder.txtShareTitle.setVisibility(View.GONE);
                viewHolder.tv_share.setVisibility(View.VISIBLE);

                // Share codes map to entries of publication_share_display: "1" uses index 1 and
                // "3" uses index 2; "0" hides the label, and any other code leaves whatever text
                // this view held before.
                String[] values = mActivity.getResources().getStringArray(R.array.publication_share_display);

                if (post.getShare().equals("0")) {

                    viewHolder.tv_share.setVisibility(View.GONE);

                } else if (post.getShare().equals("1")) {

                    viewHolder.tv_share.setText(values[1]);
                } else if (post.getShare().equals("3")) {

                    viewHolder.tv_share.setText(values[2]);
                }

                // Names are joined with ", ", so A, B and C give "A, B, C"; a null or empty list
                // leaves the row hidden.
                String personNames = "";
                if (null != persons) {
                    int len1 = persons.size();
                    for (int i = 0; i < len1; i++) {
                        if (i == (len1 - 1)) {
                            personNames += persons.get(i).name;
                        } else {
                            String name_sep = persons.get(i).name + ",";
                            personNames += name_sep + " ";
                        }
                    }
                }

                if (!TextUtils.isEmpty(personNames)) {
                    viewHolder.tv_person_value.setText(personNames);
                    viewHolder.rl_person.setVisibility(View.VISIBLE);
                    // The label is formatted with "(s)" so one string covers singular and plural.
                    viewHolder.tv_person.setText(mActivity.getString(R.string.txt_person, "(s)"));
                } else {
                    viewHolder.rl_person.setVisibility(View.GONE);
                }

                String groupNames = "";
                int len = groups.size();

                for (int i = 0; i < len; i++) {
                    if (i == (len - 1)) {
                        groupNames += groups.get(i).getGroupName();
                    } else {
                        String name_sep = groups.get(i).getGroupName() + ",";
                        groupNames += name_sep + " ";
                    }
                }

                if (!TextUtils.isEmpty(groupNames)) {
                    viewHolder.tv_groups_value.setText(groupNames);
                    viewHolder.rl_group.setVisibility(View.VISIBLE);
                    viewHolder.tv_groups.setText(mActivity.getString(R.string.txt_groupe, "(s)"));
                } else {
                    viewHolder.rl_group.setVisibility(View.GONE);
                }

                String huntNames = "";
                len = hunts.size();
                for (int i = 0; i < len; i++) {
                    if (i == (len - 1)) {
                        huntNames += hunts.get(i).getLoungeName();
                    } else {
                        String name_sep = hunts.get(i).getLoungeName() + ",";
                        huntNames += name_sep + " ";
                    }
                }

                if (!TextUtils.isEmpty(huntNames)) {
                    viewHolder.tv_hunts_value.setText(huntNames);
                    viewHolder.rl_hunts.setVisibility(View.VISIBLE);
                    viewHolder.tv_hunts.setText(mActivity.getString(R.string.txt_chasse, "(s)"));
                } else {
                    viewHolder.rl_hunts.setVisibility(View.GONE);
                }
            }


            // Built from the first observation only: receiver names joined with ", " feed the
            // federation row, and its tree entries joined with " / " form the observation text, so
            // ["a","b"] gives "a / b".
            String federationNames = "";
            if (post.getObservation() != null && post.getObservation().size() > 0) {
                viewHolder.ll_obs.setVisibility(View.VISIBLE);
                viewHolder.ll_obs_content.setVisibility(View.VISIBLE);
                String obsText = "";
                Observation obs = post.getObservation().get(0);
                ArrayList<Receiver> federation = obs.listReceiver;
                int len = federation.size();

                for (int i = 0; i < len; i++) {
                    if (i == (len - 1)) {
                        federationNames += federation.get(i).name;
                    } else {
                        String name_sep = federation.get(i).name + ",";
                        federationNames += name_sep + " ";
                    }
                }

                int lenTrees = obs.trees.size();

                for (int i = 0; i < lenTrees; i++) {
                    if (i == (lenTrees - 1)) {
                        obsText += obs.trees.get(i);
                    } else {
                        String name_sep = obs.trees.get(i) + " / ";
                        obsText += name_sep;
                    }
                }

                // The observation block is shown only when there is tree text; without it both
                // observation views are hidden even if receivers exist.
                if (!TextUtils.isEmpty(obsText)) {
                    viewHolder.tv_obs.setText(obsText);
                    if (obs.attachments.size() > 0) {
                        // Old attachment views from a recycled row are removed before one TextView
                        // per attachment entry is added, each built from a context-specific HTML
                        // string filled with the entry's key and value.
                        viewHolder.ll_obs_content.removeAllViews();

                        viewHolder.ll_obs_attachments.setVisibility(View.VISIBLE);
                        for (Map.Entry<String, String> entry : obs.attachments.entrySet()) {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            TextView tv = new TextView(mActivity);
                            Spanned sp;
                            switch (from){
                                case NPConstants.FROM_GROUP:
                                    sp  = Html.fromHtml(mActivity.getString(R.string.obs_group,key,value));
                                    break;
                                case NPConstants.FROM_CHASSE:
                                    sp  = Html.fromHtml(mActivity.getString(R.string.obs_chasse,key,value));
                                    break;
                                default:
                                    sp  = Html.fromHtml(mActivity.getString(R.string.obs_mur,key,value));
                                    break;
                            }
                            tv.setText(sp);
                            viewHolder.ll_obs_content.addView(tv);
                        }
                    } else {
                        viewHolder.ll_obs_attachments.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.ll_obs.setVisibility(View.GONE);
                    viewHolder.ll_obs_content.setVisibility(View.GONE);
                }
            } else {
                viewHolder.ll_obs.setVisibility(View.GONE);
                viewHolder.ll_obs_content.setVisibility(View.GONE);
            }
            // The federation row depends only on receiver names, after both share branches; the
            // not-shared branch has no receivers, so it stays hidden there as well.
            if (!TextUtils.isEmpty(federationNames)) {
                viewHolder.tv_federation_value.setText(federationNames);
                viewHolder.rl_federation.setVisibility(View.VISIBLE);
            } else {
                viewHolder.rl_federation.setVisibility(View.GONE);
            }

            // One listener opens the post detail from the row itself, the comment count and the
            // main content.
            View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startPostDetailScreen(post);
                }
            };
            convertView.setOnClickListener(listener);
            viewHolder.total_comments_tv.setOnClickListener(listener);
            viewHolder.llMainContent.setOnClickListener(listener);
            // The comment area opens the same detail screen but with true as the last argument.
            viewHolder.publication_comment_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PostDetaiFragment frag = PostDetaiFragment.getInstance(post, groupObject, loungeObject, from, true);

                    FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                    ft.addToBackStack(null);

                    ft.add(R.id.content_frame, frag, "DetailFragment").commit();
                }
            });

            // Photos open the full-screen viewer with the owner's name and the date. Videos derive
            // the file URL: every "resize" in the path becomes "mp4" and the extension becomes
            // .mp4, so "media/resize/abc.jpeg" plays "media/mp4/abc.mp4".
            viewHolder.post_layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (post.getMediaType().equals(Publications.PHOTO_TYPE)) {
                        String firstName = post.getOwnerFirstName();
                        String lastName = post.getOwnerLastName();
                        // Blank name parts are left out here with TextUtils.isEmpty, unlike the
                        // row's name line, which only checks for null.
                        String fullName = "";
                        if (!TextUtils.isEmpty(firstName)) {
                            fullName = firstName;
                        }
                        if (!TextUtils.isEmpty(lastName)) {
                            fullName += " " + lastName;
                        }

                        Intent intent = new Intent(mActivity, ViewPhotoActivity.class);
                        intent.putExtra("postImgUrl", BaseWebService.getBaseImageUrl() + post.getMediaPath());
                        intent.putExtra("profileImgUrl", BaseWebService.getBaseImageUrl() + post.getOwnerProfilePicture());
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

            // A reported post hides its gear button, so it cannot be reported again from this
            // list.
            if (post.isReported()) {
                viewHolder.rl_setting_button.setVisibility(View.GONE);
            } else {
                viewHolder.rl_setting_button.setVisibility(View.VISIBLE);
            }

            // The aller button appears for geolocated posts; this check ignores case, while the
            // location block above needs exactly "true".
            if (post.getGeoLoc().equalsIgnoreCase("true")) {
                viewHolder.btn_aller.setVisibility(View.VISIBLE);
                viewHolder.btn_aller.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAllerDialog(post, NPConstants.FROM_MUR);
                    }
                });
            } else {
                viewHolder.btn_aller.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Holds the child views of one row so getView looks them up only when the row is first
         * inflated.
         */
        class ViewHolder {

            RelativeLayout like_layout;
            RelativeLayout publication_comment_layout;
            TextView user_name_tv;
            TextView desc_tv;
            TextView date_tv;
            TextView address_tv;
            LinearLayout geo_layout;
            LinearLayout geo_layout_lat_lon;
            TextView latLon_tv;
            TextView total_likes_tv;
            TextView total_comments_tv;
            TextView like_bottom_tv;
            TextView comment_bottom_tv;
            ImageView like_image;
            ImageView profile_image;
            ImageView post_image;
            ImageView play_btn;
            ProgressBar progressBar2;
            ImageView setting_button;
            LinearLayout rl_setting_button;
            RelativeLayout post_layout;
            LinearLayout llMainContent;

            LinearLayout ll_obs;

            TextView tv_obs, tv_share, tv_groups_value, tv_hunts_value, tv_groups, tv_hunts;

            LinearLayout ll_obs_attachments,ll_obs_content;

            RelativeLayout rl_group, rl_hunts;

            TextView tv_federation_value, tv_federation;
            RelativeLayout rl_federation;

            LinearLayout btn_aller;
            TextView txtAller;
            ImageView iconShare;
            TextView txtShareTitle;

            TextView tv_person, tv_person_value;
            RelativeLayout rl_person;

        }
    }

    /**
     * Toggles the user's like on one post: a post not yet liked sends a POST to
     * "v2/<getpublications_url>/<postId>/<v2_likes_url>", a liked one sends a DELETE to
     * "<getpublications_url>/<postId>/<delete_like_url>". The like state read before the request
     * also picks the branch in runPostExecute.
     */
    private class LikeDoInBackround extends
            AsyncTask<Void, Void, Void> {
        WebResponse response, response1;
        Publications post;
        JSONObject jsonobj;
        private boolean retried;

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
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
            super.onPostExecute(result);
        }

        public void getWebserviceDetails() {
            try {
                if (!post.isUserLike()) {

                    String like_url = "v2/" + getString(R.string.getpublications_url) + "/" + post.getPostId() + "/" + getString(R.string.v2_likes_url);
                    // The like POST is sent without a body.
                    response = BaseWebService.getInstance().post(like_url, null);
                } else {
                    String dislike_url = getString(R.string.getpublications_url) + "/" + post.getPostId() + "/" + getString(R.string.delete_like_url);
                    response = BaseWebService.getInstance().delete(dislike_url);
                }

                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:


                        break;
                    // Same 401 handling and single retry as the other tasks; the retry repeats the
                    // same branch because the post's like state has not changed yet.
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {

                            String getuserUrl = "";

                            if (PreferenceManager.isFBLogin(mActivity)) {
                                getuserUrl = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity)
                                        + "&device="
                                        + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);

                                response1 = BaseWebService.getInstance().getWithoutSession(getuserUrl);
                            } else {


                                getuserUrl = getString(R.string.login_url)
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

                                response1 = BaseWebService.getInstance().getWithoutSession(getuserUrl);

                            }

                            if (response1.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response1.code == HttpURLConnection.HTTP_OK) {

                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);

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
                            } else {
                                showToast(response1.content);
                            }

                        }
                        break;
                    case HttpURLConnection.HTTP_UNAVAILABLE:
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
         * Applies the server's "likes" count only if it moved the expected way: liking a post with
         * 4 likes and getting 5 sets 5 and marks it liked, while an answer of 4 changes nothing.
         * The post is removed and put back at its old index as the same object, so the row stays
         * where it was.
         */
        public void runPostExecute() {
            if (isAdded()) {
                try {
                    if (response.code == HttpURLConnection.HTTP_OK) {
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
                    Logger.e(TAG, "Exception", e);
                }
            }
        }
    }

    /**
     * Reports a post with the body {"publication":{"explanation":<text>}}; on a 200 the post is
     * marked reported, which hides its gear button on the next redraw.
     */
    private class SignalPostDoInBackround extends AsyncTask<Void, Void, Void> {

        JSONObject jsonObj;
        WebResponse response;
        WebResponse response1;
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
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
            super.onPostExecute(result);
        }

        public void getWebserviceDetails() {
            try {
                String signal_url = getString(R.string.getpublications_url) + "/" + post.getPostId() + "/" + getString(R.string.signal_url);
                JSONObject postParam = new JSONObject();
                JSONObject param = new JSONObject();
                param.put("explanation", content);


                postParam.put("publication", param);

                response = BaseWebService.getInstance().post(signal_url, postParam.toString());

                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:

                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {

                            String getuserUrl = "";

                            if (PreferenceManager.isFBLogin(mActivity)) {
                                getuserUrl = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity)
                                        + "&device="
                                        + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);

                                response1 = BaseWebService.getInstance().getWithoutSession(getuserUrl);
                            } else {


                                getuserUrl = getString(R.string.login_url)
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

                                response1 = BaseWebService.getInstance().getWithoutSession(getuserUrl);

                            }

                            if (response1.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response1.code == HttpURLConnection.HTTP_OK) {

                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);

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
                            } else {
                                showToast(response1.content);
                            }

                        }
                        break;
                    case HttpURLConnection.HTTP_UNAVAILABLE:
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

        public void runPostExecute() {

            // Only a final 200 marks the post; the adapter refresh then hides the gear button for
            // it.
            if (response.code == HttpURLConnection.HTTP_OK) {
                post.setReported(true);
                publicationAdapter.notifyDataSetChanged();
            }


        }

    }
}
