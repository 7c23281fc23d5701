/*
 * Shows one publication in full and lets the user act on it: the author, text, photo or video,
 * location, share targets, observation data, like count and a paged comment list, plus like,
 * comment, edit, delete, report and blacklist actions. The Publications object in posts is the
 * shared state. onCreate restores it, displayData paints the screen from it, and the AsyncTask
 * subclasses change it on worker threads and repaint in onPostExecute. The from code is fixed at
 * creation; it picks a colour and icon theme in each view-building path and decides which screens
 * the tab and map callbacks open. All network tasks except the comment-page loader react to a 401
 * by logging in again from stored credentials and retrying the request once.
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
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.activity.VideoActivity;
import fr.elnobex.naturapass.activity.ViewPhotoActivity;
import fr.elnobex.naturapass.bean.Comments;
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
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.EmojiTextUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.database.PublicationDB;
import fr.elnobex.naturapass.fragments.carte.AgendaView;
import fr.elnobex.naturapass.fragments.carte.GroupView;
import fr.elnobex.naturapass.fragments.chasses.ChasseDiscussionFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseMapFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseMembersManagement;
import fr.elnobex.naturapass.fragments.chasses.ChasseNonAdminInfoFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseSettings;
import fr.elnobex.naturapass.fragments.chasses.livecarte.HMapBaseFragment;
import fr.elnobex.naturapass.fragments.chasses.livecarte.HMapDiscussionFragment;
import fr.elnobex.naturapass.fragments.chasses.livecarte.LiveMurFragment;
import fr.elnobex.naturapass.fragments.groups.GroupAgendaFragment;
import fr.elnobex.naturapass.fragments.groups.GroupChatFragment;
import fr.elnobex.naturapass.fragments.groups.GroupMapFragment;
import fr.elnobex.naturapass.fragments.groups.GroupSettings;
import fr.elnobex.naturapass.fragments.mur.EditListFragment;
import fr.elnobex.naturapass.fragments.mur.FilterFragment;
import fr.elnobex.naturapass.fragments.mur.LikesAmisFragment;
import fr.elnobex.naturapass.fragments.mur.SettingFragment;
import fr.elnobex.naturapass.fragments.pubication.SignalezDialog;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Inherits mActivity, imageLoader, groupObject, loungeObject, groupID, TotalMyChasse, the helevita
 * fonts, the progress, toast and alert helpers, setupViews, onBackPress and the tab callbacks
 * overridden near the end; none of these are declared in this class, so their behaviour comes from
 * HMapBaseFragment or above.
 */
public class PostDetaiFragment extends HMapBaseFragment {

    /**
     * Class name used as the log tag. The same class-name string also names the Flurry timed event
     * that onCreateView starts and onDestroyView ends, so both calls must keep using the identical
     * string or the event never closes.
     */
    private static final String TAG = PostDetaiFragment.class.getName();

    /**
     * Bundle keys shared by getInstance, onCreate and onSaveInstanceState. The keys "post",
     * "chasseObject" and "isCommentShow" are written as string literals in the same three places,
     * so renaming any key means changing all three sites together or restored state will come back
     * empty.
     */
    private static final String FROM_FRAGMENT = "from_fragment";
    private static final String GROUP_ITEM = "groupInfo";

    /**
     * Hidden in onCreateView and made visible by displayData only inside the branch that has a
     * non-empty author name, so the post body stays invisible until a named post has been painted.
     */
    private RelativeLayout whole_layout;
    private TextView date_tv;
    private TextView desc_tv, address_tv, latLon_tv;
    /**
     * btn_aller opens showAllerDialog for the post. displayData shows it only for geolocated posts
     * opened from FROM_MUR, FROM_CHASSE or FROM_GROUP. The two geo layouts hold the address row
     * and the coordinates row, each hidden until it has text.
     */
    private LinearLayout geo_layout, geo_layout_lat_lon, btn_aller;
    private TextView user_name_tv;
    private ImageView post_image, play_btn;
    private ImageView profile_image, like_image;

    private ImageView iconShare;
    private TextView tv_federation, tv_share, tv_obs, tv_person;
    private TextView tv_person_value;
    private RelativeLayout rl_person;
    private TextView tv_groups, tv_hunts, tv_federation_value, tv_groups_value, tv_hunts_value;
    private RelativeLayout rl_group, rl_hunts, rl_federation;
    /**
     * Observation block: ll_obs holds the tree path in tv_obs, and ll_obs_content receives one
     * TextView per attachment, rebuilt from scratch on each displayData so repeated repaints do
     * not stack duplicate rows.
     */
    private LinearLayout ll_obs, ll_obs_attachments, ll_obs_content;
    private TextView txtAller, txtShareTitle;
    private TextView error_message;
    private RelativeLayout post_layout;
    private LinearLayout comment_layout, ll_setting_button;
    private ImageButton envoyer_tv;
    private EditText comment_editext;
    /**
     * total_likes_comments_tv holds the combined like and comment counts; showLikePostCount
     * rewrites it, and AddCommentDoInBackround rewrites it after a new comment is posted.
     */
    private TextView like_bottom_tv, comment_bottom_tv, total_likes_comments_tv;
    private RelativeLayout like_layout;
    private InputMethodManager imm;
    /**
     * Image loader options built once in onCreateView: options for the post media, avatarOptions
     * for the round author pictures in the post header and in every comment row.
     */
    private DisplayImageOptions options, avatarOptions;
    private ScrollView mScrollView;
    private ImageView setting_button;
    /**
     * Comment list inside the scroll view. Its adapter reads commentList, and mHeaderView sits
     * above it only while the server holds more comments than are loaded.
     */
    private ExpandableHeightListView commentListView;
    private CommentListAdapater commentListAdapter;
    /**
     * Load-more header and its children, inflated by setupsListView. GetCommentDoInBackground
     * swaps the icon for the progress bar and changes the text while a page loads, then restores
     * them.
     */
    private ViewGroup mHeaderView;
    private ProgressBar mloadingProgressBar;
    private ImageView mLoadingIcon;
    private TextView mTextView;
    /**
     * Trimmed text of the comment being sent. The send button sets it on the main thread before
     * postComment starts AddCommentDoInBackround, which reads it on a worker thread, so it must be
     * assigned before the task starts.
     */
    private String postCommentText = "";
    private RelativeLayout top_content, rl_back, publication_comment_layout;
    private AddressLoader addressloader = null;
    /**
     * Screen the post was opened from, one of the NPConstants FROM_ codes. Every theme switch and
     * the navigation callbacks read it; it is assigned only here and in onCreate, so it stays
     * fixed for the fragment's life.
     */
    private int from = NPConstants.FROM_MUR;
    /**
     * True when the group or lounge item has subscriber access 3. It is passed on to the group and
     * hunt screens opened from here and chooses between the two member screens in showMembers.
     */
    private boolean isAdmin = false;
    /**
     * Whether the comment input and list are shown. The comment button toggles it, and
     * updateGroupHuntShare forces it true when there is no group or agenda panel to show instead.
     */
    private boolean isCommentShow = true;
    /**
     * The publication on screen. It arrives as a Parcelable, is updated in place by
     * GetPostDoInBackground and the like and comment tasks, and its comment list doubles as the
     * adapter's data once displayComments runs.
     */
    private Publications posts;

    /**
     * Formatted creation date, author full name and image URLs kept from the last displayData so
     * the photo viewer can be opened with them when the media is tapped.
     */
    private String createdDate;
    private String firstName, id_comment;
    private String fullName = "";
    private View tab_bar, group_bar, agenda_bar;
    private String postImgUrl, profileImgUrl;

    private RelativeLayout group_hunt_share, agenda_button, group_button;
    private ImageView icon_arrow_group, icon_arrow_agenda;
    private LinearLayout group_value, agenda_value;
    /**
     * Open state of the agenda and group panels; opening one closes the other, so at most one of
     * the two is true at any time.
     */
    private boolean isAgendaActivate = false, isGroupActivate = false;

    /**
     * Packs the post, group item, lounge item, origin code and comment flag into the arguments
     * onCreate reads. The log line calls post.getComments().size(), so post and its comment list
     * must not be null here; groupItem and mesItem may be null.
     */
    public static PostDetaiFragment getInstance(Publications post, MesGroupItem groupItem,
                                                MesLounges mesItem, int from, boolean isCommentShow) {
        Bundle args = new Bundle();
        args.putParcelable("post", post);
        args.putParcelable("chasseObject", mesItem);
        args.putParcelable(GROUP_ITEM, groupItem);
        args.putInt(FROM_FRAGMENT, from);
        args.putBoolean("isCommentShow", isCommentShow);
        PostDetaiFragment frag = new PostDetaiFragment();
        frag.setArguments(args);
        Logger.i(TAG, "call createInstance in PostDetaiFragment:" + post.getComments().size());
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a configuration change or process restart the saved state wins over the arguments,
        // using the keys onSaveInstanceState wrote. Both paths default isCommentShow to false when
        // the key is absent, unlike the field initialiser, which is true.
        if (savedInstanceState != null) {
            posts = savedInstanceState.getParcelable("post");
            groupObject = savedInstanceState.getParcelable(GROUP_ITEM);
            loungeObject = savedInstanceState.getParcelable("chasseObject");
            from = savedInstanceState.getInt(FROM_FRAGMENT, NPConstants.FROM_MUR);
            isCommentShow = savedInstanceState.getBoolean("isCommentShow", false);
        } else {
            // Each lookup guards against missing arguments. A null posts is not rejected here;
            // displayData later turns it into an error toast and a call to onBackPress.
            posts = getArguments() != null ? (Publications) getArguments().getParcelable("post") : null;
            groupObject = getArguments() != null ? (MesGroupItem) getArguments().getParcelable(GROUP_ITEM) : null;

            loungeObject = getArguments() != null ? (MesLounges) getArguments().getParcelable("chasseObject") : null;

            from = getArguments() != null ? getArguments().getInt(FROM_FRAGMENT, NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
            isCommentShow = getArguments() != null ? getArguments().getBoolean("isCommentShow", false) : false;
        }

        // Admin rights come from the subscriber access level. The lounge check runs second, so
        // when both objects are present the lounge's level decides. With neither object, isAdmin
        // keeps its false default.
        if (groupObject != null) {
            isAdmin = groupObject.getSubscriberAccess() == 3;
        }
        if (loungeObject != null) {
            isAdmin = loungeObject.getSubscriberAccess() == 3;
        }
        Logger.i(TAG, "call onCreate in PostDetaiFragment");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Logger.i(TAG, "call onSaveInstanceState in PostDetaiFragment");
        // Saves the same five values onCreate restores. The posts object saved here already
        // includes any changes the background tasks made to it, such as new comments or like
        // counts.
        savedInstanceState.putParcelable("post", posts);
        savedInstanceState.putParcelable(GROUP_ITEM, groupObject);
        savedInstanceState.putParcelable("chasseObject", loungeObject);
        savedInstanceState.putInt(FROM_FRAGMENT, from);
        savedInstanceState.putBoolean("isCommentShow", isCommentShow);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.i(TAG, "call onCreateView in PostDetaiFragment");
        View rootView = inflater.inflate(R.layout.publication_detail_layout, container, false);
        btn_aller = (LinearLayout) rootView.findViewById(R.id.layout_button_aller);
        // Hands the current post and origin code to showAllerDialog, which is inherited from the
        // base class.
        btn_aller.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showAllerDialog(posts, from);
            }
        });
        top_content = (RelativeLayout) rootView.findViewById(R.id.top_content);
        publication_comment_layout = (RelativeLayout) rootView.findViewById(R.id.publication_comment_layout);
        envoyer_tv = (ImageButton) rootView.findViewById(R.id.envoyer_tv);
        comment_editext = (EditText) rootView.findViewById(R.id.comment_ediitext);
        commentListView = (ExpandableHeightListView) rootView.findViewById(R.id.commentListView);
        // Expanded mode is switched on before any adapter is attached; displayComments attaches
        // the adapter later.
        commentListView.setExpanded(true);
        user_name_tv = (TextView) rootView.findViewById(R.id.username_tv);
        post_image = (ImageView) rootView.findViewById(R.id.post_image);
        play_btn = (ImageView) rootView.findViewById(R.id.play_btn);
        post_layout = (RelativeLayout) rootView.findViewById(R.id.post_layout);
        whole_layout = (RelativeLayout) rootView.findViewById(R.id.whole_layout);
        // Kept hidden until displayData fills it, so a half-bound layout is never shown while the
        // post is still being painted.
        whole_layout.setVisibility(View.GONE);
        date_tv = (TextView) rootView.findViewById(R.id.date_tv);
        desc_tv = (TextView) rootView.findViewById(R.id.desc_tv);
        address_tv = (TextView) rootView.findViewById(R.id.address_tv);
        geo_layout = (LinearLayout) rootView.findViewById(R.id.layout_geolocation_address);
        geo_layout_lat_lon = (LinearLayout) rootView.findViewById(R.id.layout_geolocation);
        latLon_tv = (TextView) rootView.findViewById(R.id.tv_geo);
        like_bottom_tv = (TextView) rootView.findViewById(R.id.like_bottom_tv);
        comment_bottom_tv = (TextView) rootView.findViewById(R.id.comment_bottom_tv);
        total_likes_comments_tv = (TextView) rootView.findViewById(R.id.total_likes_comments_tv);
        profile_image = (ImageView) rootView.findViewById(R.id.profile_image);
        like_image = (ImageView) rootView.findViewById(R.id.like_image);
        like_layout = (RelativeLayout) rootView.findViewById(R.id.like_layout);
        mScrollView = (ScrollView) rootView.findViewById(R.id.pull_to_refresh_sv);
        ll_setting_button = (LinearLayout) rootView.findViewById(R.id.rl_setting_button);
        setting_button = (ImageView) rootView.findViewById(R.id.setting_button);
        ll_obs = (LinearLayout) rootView.findViewById(R.id.ll_obs);
        tv_obs = (TextView) rootView.findViewById(R.id.tv_obs);
        tv_share = (TextView) rootView.findViewById(R.id.tv_share);

        tv_groups_value = (TextView) rootView.findViewById(R.id.tv_groups_value);
        tv_hunts_value = (TextView) rootView.findViewById(R.id.tv_hunts_value);

        rl_group = (RelativeLayout) rootView.findViewById(R.id.rl_group);
        rl_hunts = (RelativeLayout) rootView.findViewById(R.id.rl_hunts);

        tv_groups = (TextView) rootView.findViewById(R.id.tv_groups);
        tv_hunts = (TextView) rootView.findViewById(R.id.tv_hunts);

        ll_obs_attachments = (LinearLayout) rootView.findViewById(R.id.ll_obs_attachments);
        ll_obs_content = (LinearLayout) rootView.findViewById(R.id.ll_obs_content);

        rl_federation = (RelativeLayout) rootView.findViewById(R.id.rl_federation);
        tv_federation_value = (TextView) rootView.findViewById(R.id.tv_federation_value);
        tv_federation = (TextView) rootView.findViewById(R.id.tv_federation);
        error_message = (TextView) rootView.findViewById(R.id.error_message);
        comment_layout = (LinearLayout) rootView.findViewById(R.id.comment_layout);
        txtAller = (TextView) rootView.findViewById(R.id.aller_tv);
        iconShare = (ImageView) rootView.findViewById(R.id.icon_share);
        txtShareTitle = (TextView) rootView.findViewById(R.id.share_title);
        rl_person = (RelativeLayout) rootView.findViewById(R.id.rl_person);
        tv_person = (TextView) rootView.findViewById(R.id.tv_person);
        tv_person_value = (TextView) rootView.findViewById(R.id.tv_person_value);
        group_hunt_share = (RelativeLayout) rootView.findViewById(R.id.group_hunt_share);
        agenda_button = (RelativeLayout) rootView.findViewById(R.id.agenda_button);
        group_button = (RelativeLayout) rootView.findViewById(R.id.group_button);

        icon_arrow_agenda = (ImageView) rootView.findViewById(R.id.icon_arrow_agenda);
        icon_arrow_group = (ImageView) rootView.findViewById(R.id.icon_arrow_group);

        agenda_value = (LinearLayout) rootView.findViewById(R.id.agenda_value);
        group_value = (LinearLayout) rootView.findViewById(R.id.group_value);

        tab_bar = rootView.findViewById(R.id.nav_bar2);
        group_bar = rootView.findViewById(R.id.group_tab);
        agenda_bar = rootView.findViewById(R.id.chasse_tab);

        // The three navigation bars start hidden for this screen.
        tab_bar.setVisibility(View.GONE);
        group_bar.setVisibility(View.GONE);
        agenda_bar.setVisibility(View.GONE);

        // Applies the theme for the origin screen. The four branches differ only in drawables and
        // colours, and each wires rl_back to onBackPress. The live branches do not set a
        // background on btn_aller, so it keeps the one from the layout.
        switch (from) {
            case NPConstants.FROM_GROUP:
            case NPConstants.FROM_GROUP_MAP:
                rl_back = (RelativeLayout) rootView.findViewById(R.id.rl_back);
                rl_back.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onBackPress();
                    }
                });
                envoyer_tv.setImageResource(R.drawable.group_ic_send_post);
                setting_button.setImageResource(R.drawable.group_ic_setting);
                btn_aller.setBackgroundResource(R.drawable.aller_group_bg);
                top_content.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.group_actionbar));
                user_name_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.group_actionbar));
                address_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.group_actionbar));
                latLon_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.group_actionbar));
                tv_obs.setTextColor(ContextCompat.getColor(mActivity, R.color.group_actionbar));
                comment_editext.setTextColor(ContextCompat.getColor(mActivity, R.color.group_actionbar));
                break;
            case NPConstants.FROM_CHASSE:
            case NPConstants.FROM_CHASSE_MAP:
                rl_back = (RelativeLayout) rootView.findViewById(R.id.rl_back);
                rl_back.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onBackPress();
                    }
                });
                envoyer_tv.setImageResource(R.drawable.chasse_ic_sent_comment);
                setting_button.setImageResource(R.drawable.chasse_ic_setting);
                btn_aller.setBackgroundResource(R.drawable.aller_agenda_bg);
                top_content.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
                user_name_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
                address_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
                latLon_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
                tv_obs.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
                comment_editext.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
                break;
            case NPConstants.FROM_MAP_LIVE:
            case NPConstants.FROM_MUR_LIVE:
                rl_back = (RelativeLayout) rootView.findViewById(R.id.rl_back);
                rl_back.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onBackPress();
                    }
                });
                envoyer_tv.setImageResource(R.drawable.live_ic_send);
                setting_button.setImageResource(R.drawable.live_ic_setting);
                top_content.setBackgroundColor(ContextCompat
                        .getColor(mActivity, R.color.map_live_actionbar));
                user_name_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.map_live_actionbar));
                address_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.map_live_actionbar));
                latLon_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.map_live_actionbar));
                tv_obs.setTextColor(ContextCompat.getColor(mActivity, R.color.map_live_actionbar));
                comment_editext.setTextColor(ContextCompat
                        .getColor(mActivity, R.color.map_live_actionbar));
                break;
            default:
                rl_back = (RelativeLayout) rootView.findViewById(R.id.rl_back);
                rl_back.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onBackPress();
                    }
                });
                envoyer_tv.setImageResource(R.drawable.mur_ic_send);
                setting_button.setImageResource(R.drawable.mur_ic_action_setting_post);
                btn_aller.setBackgroundResource(R.drawable.aller_bg);
                top_content.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.mur_actionbar_background));
                user_name_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.mur_actionbar_background));
                address_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.mur_actionbar_background));
                latLon_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.mur_actionbar_background));
                tv_obs.setTextColor(ContextCompat.getColor(mActivity, R.color.mur_actionbar_background));
                comment_editext.setTextColor(ContextCompat.getColor(mActivity, R.color.mur_actionbar_background));
                break;
        }

        // Clears the comment-updated flag on entry. The like and add-comment tasks set it back to
        // true after a change, and displayData sets it when it refetches incomplete comments.
        PreferenceManager.setCommentUpdated(false, mActivity);
        addressloader = new AddressLoader(mActivity);
        imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Must run before displayData, because displayComments adds mHeaderView to the list and
        // expects it to exist.
        setupsListView();
        // Post media options: the same placeholder while loading, for an empty URI and on failure;
        // memory and disk caching; EXIF orientation honoured; RGB_565 stores two bytes per pixel
        // instead of the four of ARGB_8888.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.media_placeholder)
                .showImageForEmptyUri(R.drawable.media_placeholder)
                .showImageOnFail(R.drawable.media_placeholder).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        // Avatar options: RoundedBitmapDisplayer with a corner radius of half the avatar dimension
        // turns a square image of that size into a circle. For example a 96 px dimension gives a
        // 48 px radius.
        avatarOptions = new DisplayImageOptions.Builder()
                .displayer(
                        new RoundedBitmapDisplayer((int) mActivity.getResources()
                                .getDimension(R.dimen.mur_detail_post_image_wh) / 2))
                .showImageOnLoading(R.drawable.avatar_circle)
                .showImageForEmptyUri(R.drawable.avatar_circle)
                .showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        // Opens the post's action popup anchored to the settings icon; the popup decides which
        // actions to offer by comparing the post owner with the current user.
        ll_setting_button.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                displayPopupWindow(ll_setting_button, setting_button, posts);
            }
        });

        // Each tap toggles the like on the server. LikePostDoInBackround chooses like or unlike
        // from posts.isUserLike() at the moment it runs, and redraws the icon and counts itself.
        like_layout.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                if (InternetConnection.isConnected(mActivity)) {
                    new LikePostDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showAlert(R.string.network_error, false);
                }
            }
        });

        // Toggles the comment input and the list together and records the state in isCommentShow,
        // which updateGroupHuntShare reads on the next repaint.
        publication_comment_layout.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                if (!isCommentShow) {
                    isCommentShow = true;
                    comment_layout.setVisibility(View.VISIBLE);

                    commentListView.setVisibility(View.VISIBLE);
                } else {
                    isCommentShow = false;
                    comment_layout.setVisibility(View.GONE);
                    commentListView.setVisibility(View.GONE);
                }
            }
        });

        // Photos open full screen with the URL, avatar, name and date saved by displayData. Any
        // media type other than PHOTO_TYPE is treated as a video.
        post_image.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                if (posts.getMediaType().equals(Publications.PHOTO_TYPE)) {
                    Intent intent = new Intent(mActivity, ViewPhotoActivity.class);
                    intent.putExtra("postImgUrl", postImgUrl);
                    intent.putExtra("profileImgUrl", profileImgUrl);
                    intent.putExtra("fullName", fullName);
                    intent.putExtra("createdDate", createdDate);
                    startActivity(intent);
                } else {
                    // Derives the video URL from the media path: every "resize" becomes "mp4", the
                    // last extension is stripped and ".mp4" appended. For example
                    // "u/resize/abc.jpeg" gives "u/mp4/abc.jpeg", then "u/mp4/abc", then
                    // "u/mp4/abc.mp4", which is then prefixed with the base image URL.
                    String fileName = posts.getMediaPath().replace("resize", "mp4");
                    int dotIndex = fileName.lastIndexOf('.');
                    if (dotIndex >= 0) {
                        fileName = fileName.substring(0, dotIndex);
                    }
                    fileName = fileName + ".mp4";
                    final String VIDEO_URL = BaseWebService.getBaseImageUrl() + fileName;
                    Logger.i("VIDEO_URL", VIDEO_URL);
                    Intent intent = new Intent(mActivity, VideoActivity.class);
                    intent.putExtra("url", VIDEO_URL);
                    startActivity(intent);
                }
            }
        });

        // Blank or whitespace-only input sends nothing. postComment then checks connectivity
        // before starting the upload.
        envoyer_tv.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                postCommentText = comment_editext.getText().toString().trim();
                if (!TextUtils.isEmpty(postCommentText)) {
                    postComment();
                }
            }
        });

        // Clicks and touches on the input both show the cursor and take focus; dispatchTouchEvent
        // clears the focus again for touches outside comment_layout.
        OnClickListener listener = new OnClickListener() {

            public void onClick(View v) {
                comment_editext.setCursorVisible(true);
                comment_editext.requestFocus();
            }
        };

        OnTouchListener touch = new OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                comment_editext.setCursorVisible(true);
                comment_editext.requestFocus();
                // Returning false leaves the touch unconsumed, so the EditText still handles it
                // normally and the keyboard opens as usual.
                return false;
            }
        };

        comment_editext.setOnClickListener(listener);
        comment_editext.setOnTouchListener(touch);

        // Clears the stored notification post ID; displayData stores this post's ID again on a
        // first load with a connection.
        PreferenceManager.setCommentNotificationPostID(null, getActivity());
        setupViews(rootView, true);
        user_name_tv.setTypeface(helevita_bold);
        like_bottom_tv.setTypeface(helevita_bold);
        like_bottom_tv.setTypeface(helevita_bold);
        comment_bottom_tv.setTypeface(helevita_bold);

        tv_person.setTypeface(helevita_bold);
        tv_groups.setTypeface(helevita_bold);
        tv_hunts.setTypeface(helevita_bold);
        tv_federation.setTypeface(helevita_bold);
        txtAller.setTypeface(helevita_bold);

        // Starts a timed Flurry event that onDestroyView ends, so each view lifetime is measured
        // once.
        FlurryAgent.logEvent(PostDetaiFragment.class.getName(), true);
        // First paint from the passed-in post. With a connection this also starts a refetch from
        // the server, which repaints again when it finishes.
        displayData(true);
        return rootView;
    }

    /**
     * Builds the collapsible agenda and group panels from the post's hunts and groups and decides
     * whether comments show. It hides the comments first, then shows them again when isCommentShow
     * is set or when there is neither panel, so a post with nothing shared always shows its
     * comments. displayData calls it last, after the groups and hunts have been filtered.
     */
    private void updateGroupHuntShare() {
        if (posts != null) {
            ArrayList<MesGroupItem> groups = posts.getGroupes();
            ArrayList<MesLounges> agendas = posts.getHunts();

            comment_layout.setVisibility(View.GONE);
            commentListView.setVisibility(View.GONE);

            boolean isHasGroupAgenda = false;
            // A fresh AgendaView replaces whatever agenda_value held before, so repeated repaints
            // do not stack panels, and the panel state is reset to collapsed.
            if (agendas != null && agendas.size() > 0) {
                isHasGroupAgenda = true;
                AgendaView agendaView = new AgendaView(mActivity);
                agendaView.display(agendas);
                agenda_value.removeAllViews();
                agenda_value.addView(agendaView);
                agenda_button.setVisibility(View.VISIBLE);
                isAgendaActivate = false;
                agenda_button.setOnClickListener(new OnClickListener() {

                    public void onClick(View v) {
                        // Toggle: closing only hides this panel. Opening also closes the group
                        // panel, resets its arrow, and then scrolls to the bottom so the opened
                        // panel is in view.
                        if (isAgendaActivate) {
                            isAgendaActivate = false;
                            agenda_value.setVisibility(View.GONE);
                            icon_arrow_agenda.setImageResource(R.drawable.arrow_up_white);
                        } else {
                            isAgendaActivate = true;
                            isGroupActivate = false;
                            agenda_value.setVisibility(View.VISIBLE);
                            icon_arrow_agenda.setImageResource(R.drawable.arrow_down_white);
                            icon_arrow_group.setImageResource(R.drawable.arrow_up_white);
                            group_value.setVisibility(View.GONE);

                            // Posted so the scroll runs after the newly visible panel has been
                            // laid out; scrolling at once would use the height from before the
                            // panel appeared.
                            mScrollView.post(new Runnable() {
                                public void run() {
                                    mScrollView.scrollTo(0, mScrollView.getBottom());
                                }
                            });
                        }

                    }
                });
            } else {
                // INVISIBLE rather than GONE keeps the button's space in the layout so the
                // remaining button does not shift.
                agenda_button.setVisibility(View.INVISIBLE);
            }

            if (groups != null && groups.size() > 0) {
                isHasGroupAgenda = true;
                GroupView groupView = new GroupView(mActivity);
                groupView.display(groups);
                group_value.removeAllViews();
                group_value.addView(groupView);
                group_button.setVisibility(View.VISIBLE);
                // Mirror of the agenda panel above with the roles of the two panels swapped.
                isGroupActivate = false;
                group_button.setOnClickListener(new OnClickListener() {

                    public void onClick(View v) {
                        if (isGroupActivate) {
                            isGroupActivate = false;
                            group_value.setVisibility(View.GONE);
                            icon_arrow_group.setImageResource(R.drawable.arrow_up_white);
                        } else {
                            isGroupActivate = true;
                            isAgendaActivate = false;
                            group_value.setVisibility(View.VISIBLE);
                            icon_arrow_group.setImageResource(R.drawable.arrow_down_white);
                            icon_arrow_agenda.setImageResource(R.drawable.arrow_up_white);
                            agenda_value.setVisibility(View.GONE);

                            mScrollView.post(new Runnable() {
                                public void run() {
                                    mScrollView.scrollTo(0, mScrollView.getBottom());
                                }
                            });
                        }
                    }
                });
            } else {
                group_button.setVisibility(View.INVISIBLE);
            }

            // Comments show when the user chose them or when there is no panel to show instead; in
            // the second case the flag is set to match what is on screen.
            if (isCommentShow || !isHasGroupAgenda) {
                comment_layout.setVisibility(View.VISIBLE);
                commentListView.setVisibility(View.VISIBLE);
                isCommentShow = true;
            }

            // Shown when at least one panel exists; this method never hides the container again.
            if (isHasGroupAgenda) {
                group_hunt_share.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The action bar is hidden each time the screen returns. When the post-edited flag is set, for
     * example by SignalPostDoInBackround after a report, the flag is cleared and the post is
     * repainted and refetched.
     */
    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().hide();
        Logger.i(TAG, "call onResume");
        boolean isRefreshData = PreferenceManager.isPostMessageEdited(mActivity);
        // Clearing the flag before repainting stops the next resume from reloading a second time.
        if (isRefreshData) {
            PreferenceManager.setPostMessageEdited(false, mActivity);
            displayData(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the timed event begun in onCreateView.
        FlurryAgent.endTimedEvent(PostDetaiFragment.class.getName());
    }

    /**
     * Turns Java-style backslash escapes in server text into real characters, for example a
     * backslash followed by n becomes a newline. If the text holds a malformed escape, the library
     * throws a RuntimeException and the text is returned unchanged.
     */
    private static String unescape(String text) {
        try {
            return StringEscapeUtils.unescapeJava(text);
        } catch (RuntimeException e) {
            return text;
        }
    }

    /**
     * Inflates the load-more header once; it starts with the icon shown and the spinner hidden.
     * displayComments adds it to the list only when fewer comments are loaded than the total, and
     * removes it once all are loaded.
     */
    private void setupsListView() {
        LayoutInflater infalter = mActivity.getLayoutInflater();
        mHeaderView = (ViewGroup) infalter.inflate(R.layout.header_post_detail_list, commentListView, false);
        mloadingProgressBar = (ProgressBar) mHeaderView.findViewById(R.id.loading_more_comment);
        mLoadingIcon = (ImageView) mHeaderView.findViewById(R.id.image_load);
        mTextView = (TextView) mHeaderView.findViewById(R.id.textView);
        mLoadingIcon.setVisibility(View.VISIBLE);
        mloadingProgressBar.setVisibility(View.INVISIBLE);
        mTextView.setTypeface(helevita_regular);
        // Each tap loads the next page of five, counting from the number of comments already held
        // in posts.
        mHeaderView.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                if (InternetConnection.isConnected(mActivity)) {
                    new GetCommentDoInBackground(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showAlert(R.string.network_error, false);
                }
            }
        });

    }

    /**
     * Offline nothing is sent and the typed text stays in the input for a later try.
     */
    public void postComment() {
        if (InternetConnection.isConnected(mActivity)) {
            new AddCommentDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showToastNoNetwork();
        }
    }

    /**
     * Builds the counts line; the plural s is added only above one, so 0 and 1 stay singular. For
     * example 3 likes and 2 comments give "3 <like>    2 <comment_ln>s", with four spaces between
     * the two parts.
     */
    public void showLikePostCount() {
        int totalComment = posts.getTotalcomments();
        String commentaires = getString(R.string.comment_ln);
        if (totalComment > 1) {
            commentaires += "s";
        }
        total_likes_comments_tv.setText(posts.getLikesCount() + " " + getString(R.string.like)
                + "    " + String.valueOf(totalComment) + " " + commentaires);
    }

    /**
     * Shows the post's action menu under the settings icon. The owner, matched case-insensitively
     * on the stored user ID, sees edit and delete; everyone else sees report and blacklist. Each
     * action dismisses the popup first, then opens a screen, a confirmation or a dialog, and the
     * dismiss listener returns the anchor icon and background to the theme's resting state.
     */
    public void displayPopupWindow(final View parent, final ImageView anchorView,
                                   final Publications pubs) {
        final PopupWindow popupWindow = new PopupWindow(mActivity);
        LayoutInflater layoutInflater = (LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.mur_popup_window, null);
        // The active icon is the same in every theme; onDismiss puts the themed one back.
        anchorView.setImageResource(R.drawable.mur_ic_action_setting_post_active);
        switch (from) {
            case NPConstants.FROM_GROUP:
            case NPConstants.FROM_GROUP_MAP:
                view.setBackgroundResource(R.drawable.group_ic_bg_popup);
                parent.setBackgroundResource(R.drawable.group_ic_bg_setting);
                break;
            case NPConstants.FROM_CHASSE:
            case NPConstants.FROM_CHASSE_MAP:
                view.setBackgroundResource(R.drawable.chasse_bg_popup);
                parent.setBackgroundResource(R.drawable.chasse_bg_setting);
                break;
            case NPConstants.FROM_MAP_LIVE:
            case NPConstants.FROM_MUR_LIVE:
                view.setBackgroundResource(R.drawable.live_bg_popup);
                parent.setBackgroundResource(R.drawable.live_bg_setting);
                break;
            default:
                view.setBackgroundResource(R.drawable.bg_popup_post);
                parent.setBackgroundResource(R.drawable.bg_setting_post);
                break;
        }

        final RelativeLayout rlEditer = (RelativeLayout) view.findViewById(R.id.rl_editer);
        final RelativeLayout rlSupprimer = (RelativeLayout) view.findViewById(R.id.rl_supprimer);
        final RelativeLayout rlSigaler = (RelativeLayout) view.findViewById(R.id.rl_sigaler);
        final RelativeLayout rlBlacklister = (RelativeLayout) view.findViewById(R.id.rl_blacklist);
        OnClickListener onClickListener = new OnClickListener() {
            public void onClick(View v) {
                //close popup
                popupWindow.dismiss();

                switch (v.getId()) {
                    case R.id.rl_editer:
                        // Adds the edit screen on top under a named back-stack entry, passing the
                        // same post, group, lounge and origin.
                        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                        EditListFragment fg = EditListFragment.getInstance(pubs, groupObject, loungeObject,
                                from);
                        ft.addToBackStack("EditListFragment");
                        ft.add(R.id.content_frame, fg, "EditListFragment").commit();
                        break;
                    case R.id.rl_supprimer:
                        // Non-cancellable confirmation; only the yes button starts
                        // DeletePublication.
                        AlertDialog.Builder builderDelete = new AlertDialog.Builder(mActivity);
                        builderDelete.setTitle(getResources().getString(
                                R.string.app_name));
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
                                        // Started with execute(), which runs on AsyncTask's serial
                                        // executor, while the other tasks in this class use
                                        // THREAD_POOL_EXECUTOR.
                                        new DeletePublication(pubs).execute();
                                    }
                                });

                        AlertDialog dialogDetele = builderDelete.create();
                        dialogDetele.show();
                        break;
                    case R.id.rl_sigaler:
                        // The dialog hands back the user's explanation text, which
                        // SignalPostDoInBackround sends with the report.
                        SignalezDialog signalezDialog = new SignalezDialog(
                                mActivity,
                                new SignalezDialog.SignalezListener() {

                                    public void postData(String data) {
                                        new SignalPostDoInBackround(pubs, data)
                                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }, from);
                        signalezDialog.show();
                        break;
                    case R.id.rl_blacklist:
                        // The confirmation names the owner in upper case using the default locale;
                        // both name parts must be non-null or toUpperCase fails.
                        String msg = getString(R.string.add_blacklist_msg, pubs.getOwnerFirstName().toUpperCase(Locale.getDefault()) + " " + pubs.getOwnerLastName().toUpperCase(Locale.getDefault()));
                        CommonMethods.showConfirmMessageYesNo(mActivity, getString(R.string.add_backlist_title),
                                msg, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        // Uses the shared blacklist task from the common package.
                                        // On success it stores the blacklist_update flag in
                                        // preferences for other screens to read and calls
                                        // onBackPress.
                                        new fr.elnobex.naturapass.common.task.AddBlacklistInBackround(pubs.getOwnerId(), mActivity, new fr.elnobex.naturapass.common.task.AddBlacklistInBackround.AddBlacklistListener() {
                                            @Override
                                            public void finish(boolean isfinish) {
                                                if (isfinish) {
                                                    PreferenceUtils.saveBoolean("blacklist_update", true, mActivity);
                                                    onBackPress();
                                                }
                                            }
                                        })
                                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                });
                        break;

                    default:
                        break;
                }
            }
        };

        // getOwnerId() must not be null here. The owner ID is compared ignoring case with the
        // stored user ID to decide which pair of actions to hide.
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
        // Making the popup's own background fully transparent leaves the inflated layout's themed
        // background as the only visible one.
        popupWindow.getBackground().setAlpha(0);
        // Offset: shifting left by the width and back by the margin puts the popup's left edge
        // width minus margin to the left of the anchor's left edge. For example a width of 200 px
        // and a margin of 30 px give an x offset of -170.
        int width = (int) mActivity.getResources().getDimension(R.dimen.popup_with);
        int margin = (int) mActivity.getResources().getDimension(R.dimen.popup_margin);
        popupWindow.setWidth(width);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // With outside touches and focus enabled, a tap outside dismisses the popup, which
        // triggers the dismiss listener below.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            public void onDismiss() {
                parent.setBackgroundColor(mActivity.getResources().getColor(android.R.color.transparent));
                switch (from) {
                    case NPConstants.FROM_GROUP:
                    case NPConstants.FROM_GROUP_MAP:
                        anchorView.setImageResource(R.drawable.group_ic_setting);
                        break;
                    case NPConstants.FROM_CHASSE:
                    case NPConstants.FROM_CHASSE_MAP:
                        anchorView.setImageResource(R.drawable.chasse_ic_setting);
                        break;
                    case NPConstants.FROM_MAP_LIVE:
                    case NPConstants.FROM_MUR_LIVE:
                        anchorView.setImageResource(R.drawable.live_ic_setting);
                        break;
                    default:
                        anchorView.setImageResource(R.drawable.mur_ic_action_setting_post);
                        break;
                }
            }
        });
        popupWindow.showAsDropDown(anchorView, -width + margin, 0);

    }

    /**
     * Paints the whole screen from posts. isFirstLoad is true from onCreateView and onResume and
     * false when GetPostDoInBackground calls back, and it gates the refetches so a refresh does
     * not start another one. A post that is null or has an empty ID shows an error toast and calls
     * onBackPress.
     */
    public void displayData(boolean isFirstLoad) {
        if (posts != null && !TextUtils.isEmpty(posts.getPostId())) {
            // A post the user has already reported has no action menu.
            if (posts.isReported()) {
                ll_setting_button.setVisibility(View.GONE);
            } else {
                ll_setting_button.setVisibility(View.VISIBLE);
            }
            // The go-to button needs geoLoc equal to "true", ignoring case, and an origin of
            // FROM_MUR, FROM_CHASSE or FROM_GROUP; map and live origins never show it.
            if (posts.getGeoLoc().equalsIgnoreCase("true")
                    && (from == NPConstants.FROM_MUR || from == NPConstants.FROM_CHASSE || from == NPConstants.FROM_GROUP)) {
                btn_aller.setVisibility(View.VISIBLE);
            } else {
                btn_aller.setVisibility(View.GONE);
            }
            Logger.i(TAG, "Display data");
            firstName = posts.getOwnerFirstName();
            String lastName = posts.getOwnerLastName();
            // Name assembly: the first name, then a space and the last name when present. "Ann"
            // and "Lee" give "Ann Lee"; only "Lee" gives " Lee" with a leading space. When both
            // are empty the whole body below is skipped and whole_layout stays hidden.
            fullName = "";

            if (!TextUtils.isEmpty(firstName)) {
                fullName = firstName;
            }

            if (!TextUtils.isEmpty(lastName)) {
                fullName = fullName + " " + lastName;
            }

            if (!TextUtils.isEmpty(fullName)) {
                user_name_tv.setText(fullName);

                // Tapping the name opens the author's profile with zero friend counts and state
                // "0", exactly as the avatar tap below does.
                user_name_tv.setOnClickListener(new OnClickListener() {

                    public void onClick(View v) {

                        FragmentTransaction ft = mActivity.getSupportFragmentManager()
                                .beginTransaction();
                        Bundle args = new Bundle();
                        args.putString("userId", posts.getOwnerId());
                        args.putString("userName", posts.getOwnerFirstName() + " "
                                + posts.getOwnerLastName());
                        args.putString("userPhoto", posts.getOwnerProfilePicture());
                        args.putInt("mutualFriend", 0);
                        args.putInt("totalFriend", 0);
                        args.putString("state", "0");
                        args.putBoolean("isNeedUpdate", true);
                        args.putString("userTag", posts.getOwnerUserTag());
                        FriendMurFragment frag = FriendMurFragment.getInstance(args,
                                groupObject, loungeObject, from);
                        ft.addToBackStack(null);
                        ft.add(R.id.content_frame, frag, "FriendMurFragment").commit();
                    }
                });
                if (posts.getContent() != null) {
                    String content = posts.getContent();
                    // Newlines become <br/> before Html.fromHtml, which would otherwise fold them
                    // into spaces; unescape runs between those two steps. LinkMovementMethod then
                    // makes links in the text tappable.
                    content = content.replaceAll("\n", "<br/>");
                    desc_tv.setText(Html.fromHtml(unescape(content)));
                    desc_tv.setMovementMethod(LinkMovementMethod.getInstance());
                }

                // The avatar URL is the base image URL plus the server path; the circular
                // placeholder shows while loading and on failure.
                profileImgUrl = BaseWebService.getBaseImageUrl()
                        + posts.getOwnerProfilePicture();
                imageLoader.displayImage(profileImgUrl, profile_image, avatarOptions);

                profile_image.setOnClickListener(new OnClickListener() {

                    public void onClick(View v) {
                        FragmentTransaction ft = mActivity.getSupportFragmentManager()
                                .beginTransaction();
                        Bundle args = new Bundle();
                        args.putString("userId", posts.getOwnerId());
                        args.putString("userName", posts.getOwnerFirstName() + " "
                                + posts.getOwnerLastName());
                        args.putString("userPhoto", posts.getOwnerProfilePicture());
                        args.putInt("mutualFriend", 0);
                        args.putInt("totalFriend", 0);
                        args.putString("state", "0");
                        args.putBoolean("isNeedUpdate", true);
                        args.putString("userTag", posts.getOwnerUserTag());
                        FriendMurFragment frag = FriendMurFragment.getInstance(args,
                                groupObject, loungeObject, from);
                        ft.addToBackStack(null);
                        ft.add(R.id.content_frame, frag, "FriendMurFragment").commit();
                    }
                });

                // Media: a path that is present and not of VIDEO_TYPE is shown as an image with
                // the play button hidden. A load failure hides the whole media block.
                if (!TextUtils.isEmpty(posts.getMediaPath())) {
                    if (!posts.getMediaType().equals(Publications.VIDEO_TYPE)) {
                        postImgUrl = BaseWebService.getBaseImageUrl()
                                + posts.getMediaPath();
                        post_layout.setVisibility(View.VISIBLE);
                        play_btn.setVisibility(View.GONE);
                        imageLoader.displayImage(postImgUrl, post_image, options,
                                new SimpleImageLoadingListener() {

                                    @Override
                                    public void onLoadingComplete(String imageUri, View view,
                                                                  Bitmap loadedImage) {
                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view,
                                                                FailReason failReason) {
                                        super.onLoadingFailed(imageUri, view, failReason);
                                        post_layout.setVisibility(View.GONE);

                                    }
                                });
                    } else {
                        // video: show the .jpeg thumbnail next to the media file
                        String fileName = posts.getMediaPath();
                        // Thumbnail URL: the extension after the last dot becomes .jpeg, for
                        // example "m/abc.mp4" gives "m/abc.jpeg"; a path with no dot just gets
                        // .jpeg appended. The play button appears only after the thumbnail has
                        // loaded.
                        int dotIndex = fileName.lastIndexOf('.');
                        if (dotIndex >= 0) {
                            fileName = fileName.substring(0, dotIndex);
                        }
                        fileName = fileName + ".jpeg";
                        postImgUrl = BaseWebService.getBaseImageUrl() + fileName;

                        post_layout.setVisibility(View.VISIBLE);
                        imageLoader.displayImage(postImgUrl, post_image, options,
                                new SimpleImageLoadingListener() {

                                    @Override
                                    public void onLoadingComplete(String imageUri, View view,
                                                                  Bitmap loadedImage) {
                                        play_btn.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view,
                                                                FailReason failReason) {
                                        super.onLoadingFailed(imageUri, view, failReason);
                                        post_layout.setVisibility(View.GONE);

                                    }
                                });

                    }
                } else {
                    // No media path, so the media block is hidden.
                    post_layout.setVisibility(View.GONE);
                }

                // Everything in this try shares one catch: an exception such as a date that does
                // not match sdf_input skips the location setup as well and is only logged.
                try {
                    createdDate = posts.getCreated();
                    // The literal string "null" counts as no date. createdDate is then empty for
                    // the photo viewer, and date_tv keeps whatever text it had.
                    if (!TextUtils.isEmpty(createdDate) && !createdDate.equals("null")) {

                        Date parsedDate = DateUtils.sdf_input.parse(createdDate);
                        createdDate = DateUtils.sdf_output.format(parsedDate);
                        date_tv.setText(createdDate);

                    } else {
                        createdDate = "";
                    }

                    // Both location rows start hidden and are shown below only when they have
                    // something to display.
                    geo_layout.setVisibility(View.GONE);
                    geo_layout_lat_lon.setVisibility(View.GONE);
                    // Location needs geoLoc exactly "true" and both coordinates non-null.
                    if (posts.getGeoLoc().equals("true") && posts.getLati() != null
                            && posts.getLongi() != null) {

                        // One listener shared by the coordinates row and the address row; both
                        // open the full map for this post on top of this screen.
                        View.OnClickListener l = new OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                // go to full map
                                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                                ViewMapFragment mapFrag = ViewMapFragment.createInstance(posts, from);
                                ft.addToBackStack(null);
                                ft.add(R.id.content_frame, mapFrag, "ViewMapFragment").commit();
                            }
                        };

                        // Builds the coordinates line, skipping any value that is empty or exactly
                        // "0.0" and cutting altitude to 6 characters and latitude and longitude to
                        // 8. For example altitude "123.4567", latitude "45.1234567" and longitude
                        // "5.98765432" give "Alt. 123.45m Lat. 45.12345  Lng. 5.987654".
                        String latLon = "";
                        if (!TextUtils.isEmpty(posts.getAltitude())) {
                            if (!"0.0".equals(posts.getAltitude())) {
                                latLon = "Alt. " + (posts.getAltitude().length() > 6 ? posts.getAltitude().substring(0, 6) : posts.getAltitude()) + "m ";
                            }
                        }
                        if (!TextUtils.isEmpty(posts.getLati())) {
                            if (!"0.0".equals(posts.getLati())) {
                                latLon += "Lat. " + (posts.getLati().length() > 8 ? posts.getLati().substring(0, 8) : posts.getLati());
                            }
                        }
                        if (!TextUtils.isEmpty(posts.getLongi())) {
                            if (!"0.0".equals(posts.getLongi())) {
                                latLon += "  Lng. " + (posts.getLongi().length() > 8 ? posts.getLongi().substring(0, 8) : posts.getLongi());
                            }
                        }
                        if (!TextUtils.isEmpty(latLon)) {
                            latLon_tv.setText(latLon);
                            geo_layout_lat_lon.setVisibility(View.VISIBLE);
                            geo_layout_lat_lon.setOnClickListener(l);
                        } else {
                            geo_layout_lat_lon.setVisibility(View.GONE);
                        }

                        // A server-supplied address is shown directly. Otherwise the row stays
                        // hidden while AddressLoader looks the coordinates up and writes into
                        // address_tv, and its callbacks either show the row or keep it hidden.
                        String address = posts.getAddress();
                        if (!TextUtils.isEmpty(address)) {
                            address_tv.setText(address);
                            geo_layout.setOnClickListener(l);
                            geo_layout.setVisibility(View.VISIBLE);
                        } else {
                            geo_layout.setVisibility(View.GONE);

                            addressloader.DisplayAddress(posts.getLati(), posts.getLongi(),
                                    address_tv, new AddressLoader.AddressLoadingListener() {
                                        @Override
                                        public void onLoadFailed() {
                                            geo_layout.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onLoadCompleted() {
                                            geo_layout.setVisibility(View.VISIBLE);
                                        }
                                    });

                        }
                    }
                } catch (Exception ex) {
                    Logger.e(TAG, "Exception", ex);
                }
                // The liked state uses the theme's like icon and colour; the unliked state looks
                // the same in every theme. LikePostDoInBackround repeats this choice after a
                // toggle.
                if (posts.isUserLike()) {
                    switch (from) {
                        case NPConstants.FROM_GROUP:
                        case NPConstants.FROM_GROUP_MAP:
                            like_image.setImageResource(R.drawable.group_ic_like);
                            like_bottom_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.group_blue));
                            break;
                        case NPConstants.FROM_CHASSE:
                        case NPConstants.FROM_CHASSE_MAP:
                            like_image.setImageResource(R.drawable.chasse_ic_like);
                            like_bottom_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
                            break;
                        case NPConstants.FROM_MAP_LIVE:
                        case NPConstants.FROM_MUR_LIVE:
                            like_image.setImageResource(R.drawable.live_ic_like);
                            like_bottom_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.map_live_actionbar));
                            break;
                        default:
                            like_image.setImageResource(R.drawable.mur_ic_post_like);
                            like_bottom_tv.setTextColor(getResources().getColor(R.color.mur_green));
                            break;
                    }
                } else {
                    like_image.setImageResource(R.drawable.mur_ic_post_unlike);
                    like_bottom_tv.setTextColor(getResources().getColor(R.color.mur_gray_black));
                }

                showLikePostCount();
                // The counts line opens the list of users who liked the post, but only when there
                // is at least one like.
                total_likes_comments_tv.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (posts.getLikesCount() > 0) {
                            FragmentTransaction ft = mActivity.getSupportFragmentManager()
                                    .beginTransaction();
                            LikesAmisFragment frag = LikesAmisFragment.getInstance(posts.getPostId(),
                                    groupObject, loungeObject, from);
                            ft.addToBackStack(null);
                            ft.add(R.id.content_frame, frag, "LikesAmisFragment").commit();
                        }

                    }
                });
                whole_layout.setVisibility(View.VISIBLE);

                // size starts as the number of receivers on the first observation; it feeds the
                // not-shared test below and is then reused as a loop bound.
                int size = 0;
                ArrayList<Observation> observations = posts.getObservation();
                if (observations != null && observations.size() > 0) {
                    Observation observation = posts.getObservation().get(0);
                    size = observation.listReceiver.size();
                }

                // Groups and hunts are filtered through isAddGroupToList and isAddAgendaToList,
                // the filtered lists are stored in posts, and the local variables are re-read from
                // posts. The for-each loops need both lists from posts to be non-null.
                ArrayList<MesGroupItem> groups = posts.getGroupes();
                ArrayList<MesLounges> hunts = posts.getHunts();
                ArrayList<ShareUser> persons = posts.getUsers();
                ArrayList<MesGroupItem> newGroups = new ArrayList<MesGroupItem>();
                for (MesGroupItem item : groups) {
                    if (isAddGroupToList(item)) {
                        newGroups.add(item);
                    }
                }
                posts.setGroupes(newGroups);
                groups.clear();
                groups = posts.getGroupes();

                ArrayList<MesLounges> newMesLounges = new ArrayList<MesLounges>();
                for (MesLounges item : hunts) {
                    if (isAddAgendaToList(item)) {
                        newMesLounges.add(item);
                    }
                }
                posts.setHunts(newMesLounges);
                hunts.clear();
                hunts = posts.getHunts();

                // Not shared at all means share code "0" and no groups, hunts, users or
                // observation receivers. Then only the not-shared label shows and every share row
                // is hidden.
                if (posts.getShare().equals("0")
                        && (groups == null || groups.size() == 0)
                        && (hunts == null || hunts.size() == 0)
                        && (persons == null || persons.size() == 0) && size == 0) {
                    iconShare.setImageResource(R.drawable.ic_non_patageee);
                    txtShareTitle.setVisibility(View.VISIBLE);
                    txtShareTitle.setText(mActivity.getString(R.string.non_partagee));
                    txtShareTitle.setTypeface(helevita_bold);
                    tv_share.setVisibility(View.GONE);
                    rl_group.setVisibility(View.GONE);
                    rl_hunts.setVisibility(View.GONE);
                    rl_person.setVisibility(View.GONE);
                    rl_federation.setVisibility(View.GONE);


                } else {
                    iconShare.setImageResource(R.drawable.ic_share_mur);
                    txtShareTitle.setVisibility(View.GONE);

                    tv_share.setVisibility(View.VISIBLE);

                    // Share code mapping: "0" hides the share text, "1" shows entry 1 of the
                    // display array and "3" shows entry 2; any other code leaves tv_share with its
                    // previous text.
                    String[] values = mActivity.getResources().getStringArray(
                            R.array.publication_share_display);

                    if (posts.getShare().equals("0")) {
                        tv_share.setVisibility(View.GONE);
                    } else if (posts.getShare().equals("1")) {
                        tv_share.setText(values[1]);
                    } else if (posts.getShare().equals("3")) {
                        tv_share.setText(values[2]);
                    }

                    // Names are joined with a comma and a space, none after the last: ["Ann",
                    // "Bob"] gives "Ann, Bob". The group, hunt and receiver lists below are joined
                    // the same way, and an empty result hides the row.
                    String person = "";
                    int sizePerson = 0;
                    if (persons != null) {
                        sizePerson = persons.size();

                        for (int i = 0; i < sizePerson; i++) {
                            if (i == (sizePerson - 1)) {
                                person += persons.get(i).name;
                            } else {
                                person += persons.get(i).name + "," + " ";
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(person)) {
                        tv_person_value.setText(person);
                        rl_person.setVisibility(View.VISIBLE);
                        // The txt_ strings take one placeholder, filled with "(s)" whatever the
                        // count.
                        tv_person.setText(mActivity.getString(R.string.txt_person, "(s)"));
                    } else {
                        rl_person.setVisibility(View.GONE);
                    }

                    // set group
                    String group = "";
                    size = groups.size();
                    for (int i = 0; i < size; i++) {
                        if (i == (size - 1)) {
                            group += groups.get(i).getGroupName();
                        } else {
                            group += groups.get(i).getGroupName()
                                    + "," + " ";
                        }
                    }
                    if (!TextUtils.isEmpty(group)) {
                        tv_groups_value.setText(group);
                        rl_group.setVisibility(View.VISIBLE);

                        tv_groups.setText(mActivity.getString(R.string.txt_groupe, "(s)"));
                    } else {
                        rl_group.setVisibility(View.GONE);
                    }

                    // set hunt
                    String hunt = "";
                    size = hunts.size();
                    for (int i = 0; i < size; i++) {
                        if (i == (size - 1)) {
                            hunt += hunts.get(i).getLoungeName();
                        } else {
                            hunt += hunts.get(i).getLoungeName()
                                    + "," + " ";
                        }
                    }
                    if (!TextUtils.isEmpty(hunt)) {
                        tv_hunts_value.setText(hunt);
                        rl_hunts.setVisibility(View.VISIBLE);
                        tv_hunts.setText(mActivity.getString(R.string.txt_chasse, "(s)"));
                    } else {
                        rl_hunts.setVisibility(View.GONE);
                    }
                }

                // set observation
                String federationName = "";
                // Only the first observation is shown. Its receivers become the federation row and
                // its trees become the observation text.
                if (posts.getObservation() != null && posts.getObservation().size() > 0) {
                    ll_obs.setVisibility(View.VISIBLE);
                    ll_obs_content.setVisibility(View.VISIBLE);
                    String obs = "";
                    Observation observation = posts.getObservation().get(0);

                    // set federation
                    ArrayList<Receiver> federation = observation.listReceiver;

                    size = federation.size();
                    for (int i = 0; i < size; i++) {
                        if (i == (size - 1)) {
                            federationName += federation.get(i).name;
                        } else {
                            federationName += federation.get(i).name
                                    + "," + " ";
                        }
                    }

                    // set observation
                    size = observation.trees.size();
                    // Trees are joined with " / ", for example ["A", "B", "C"] gives "A / B / C".
                    // With no trees the observation block is hidden, though the receivers row can
                    // still show.
                    for (int i = 0; i < size; i++) {
                        if (i == (size - 1)) {
                            obs += observation.trees.get(i);
                        } else {
                            obs += observation.trees.get(i) + " / ";
                        }

                    }

                    if (!TextUtils.isEmpty(obs)) {
                        tv_obs.setText(obs);
                        // Attachment rows are rebuilt from scratch, one TextView per map entry,
                        // each formatted with the theme's HTML string taking the key and the
                        // value.
                        if (observation.attachments.size() > 0) {
                            ll_obs_content.removeAllViews();
                            ll_obs_attachments.setVisibility(View.VISIBLE);
                            Iterator<Map.Entry<String, String>> iPublic = observation.attachments
                                    .entrySet().iterator();
                            while (iPublic.hasNext()) {
                                Map.Entry<String, String> mapPublic = iPublic.next();
                                String key = mapPublic.getKey();
                                String value = mapPublic.getValue();

                                TextView tv = new TextView(mActivity);
                                Spanned sp;
                                switch (from) {
                                    case NPConstants.FROM_GROUP:
                                    case NPConstants.FROM_GROUP_MAP:
                                        sp = Html.fromHtml(mActivity.getString(
                                                R.string.obs_group, key, value));
                                        break;
                                    case NPConstants.FROM_CHASSE:
                                    case NPConstants.FROM_CHASSE_MAP:
                                        sp = Html.fromHtml(mActivity.getString(
                                                R.string.obs_chasse, key, value));
                                        break;
                                    case NPConstants.FROM_MAP_LIVE:
                                    case NPConstants.FROM_MUR_LIVE:
                                        sp = Html.fromHtml(mActivity.getString(
                                                R.string.obs_live_hunt, key, value));
                                        break;
                                    default:
                                        sp = Html.fromHtml(mActivity.getString(
                                                R.string.obs_mur, key, value));
                                        break;
                                }
                                tv.setText(sp);
                                ll_obs_content.addView(tv);
                            }
                        } else {
                            ll_obs_attachments.setVisibility(View.GONE);
                        }
                    } else {
                        ll_obs.setVisibility(View.GONE);
                        ll_obs_content.setVisibility(View.GONE);
                    }
                } else {
                    ll_obs.setVisibility(View.GONE);
                    ll_obs_content.setVisibility(View.GONE);
                }
                // The receivers row depends only on the joined names, whether or not the
                // observation text was shown.
                if (!TextUtils.isEmpty(federationName)) {
                    tv_federation_value.setText(federationName);
                    rl_federation.setVisibility(View.VISIBLE);
                } else {
                    rl_federation.setVisibility(View.GONE);
                }
                // With at least one cached comment: if the first has content, ID and creation
                // date, the cached list is trusted and drawn after 200 ms; otherwise a first load
                // with a connection refetches the post to get complete comments.
                if (posts.getTotalcomments() > 0 && !posts.getComments().isEmpty()) {
                    Comments frsComment = posts.getComments().get(0);
                    if (!TextUtils.isEmpty(frsComment.getContent())
                            && !TextUtils.isEmpty(frsComment.getCommentId())
                            && !TextUtils.isEmpty(frsComment.getCreated())) {
                        // A Timer runs its task on its own thread, so drawing is handed to the UI
                        // thread, and cancelling inside the task ends the timer thread after its
                        // single run. displayComments checks isAdded in case the fragment left
                        // during those 200 ms.
                        final Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                timer.cancel();
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        displayComments(false);
                                    }
                                });
                            }
                        }, 200);
                    } else {
                        if (isFirstLoad && ConnectivityUtils.isConnected(mActivity)) {
                            PreferenceManager.setCommentUpdated(true, mActivity);
                            new GetPostDoInBackground()
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
            }

            // On a first load with a connection, the post ID is stored as the notification post ID
            // and the post is refetched; the refetch calls displayData(false), which ends the
            // chain.
            if (isFirstLoad && ConnectivityUtils.isConnected(mActivity)) {
                PreferenceManager.setCommentNotificationPostID(posts.getPostId(), getActivity());
                new GetPostDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
            // Runs last so the panels use the groups and hunts filtered above.
            updateGroupHuntShare();

        } else {
            Logger.i(TAG, "Post is Empty");
            showToast(getString(R.string.common_request_error));
            onBackPress();
        }
    }

    /**
     * Points commentList at the post's current comment list, clears edit flags, sorts it in the
     * Comments natural order and shows it. The adapter is created on the first call; later calls
     * only notify it, and with isMoveToBottom they scroll down and refocus the input. The header
     * is added only when the adapter is created with fewer comments than the total, and removed
     * once the counts match: with 5 of 12 it shows, and once pages bring 12 it goes.
     */
    private void displayComments(boolean isMoveToBottom) {
        // Called from the timer and from task callbacks, which may run after the fragment has left
        // its activity.
        if (posts == null || posts.getComments() == null || !isAdded())
            return;

        Logger.i(TAG, "Display Comments");
        // The adapter reads commentList, so reassigning it here is what makes a new list from
        // GetCommentDoInBackground or GetPostDoInBackground visible.
        commentList = posts.getComments();
        if (commentList != null && commentList.size() > 0) {
            // A repaint always leaves inline edit mode on every comment.
            for (Comments comment : commentList) {
                comment.setIsEdit(false);
            }
            if (commentListAdapter == null) {
                if (posts != null && posts.getComments() != null
                        && posts.getComments().size() < posts.getTotalcomments()) {
                    commentListView.addHeaderView(mHeaderView);
                }
                // Sorting in place also reorders the post's own list, since commentList is that
                // same list.
                Collections.sort(commentList);
                commentListAdapter = new CommentListAdapater();
                commentListView.setAdapter(commentListAdapter);

            } else {
                Collections.sort(commentList);
                commentListAdapter.notifyDataSetChanged();
                if (isMoveToBottom) {
                    mScrollView.post(new Runnable() {
                        public void run() {
                            mScrollView.fullScroll(View.FOCUS_DOWN);
                            comment_editext.requestFocus();
                        }
                    });
                }
            }
        }
        if (commentList.size() == posts.getTotalcomments()) {
            commentListView.removeHeaderView(mHeaderView);
        }
    }

    /**
     * Trims the post's comment list before the fragment detaches. The loop walks from the last
     * index down to index 1 and keeps the first five it meets, highest index first: with 8
     * comments it keeps indexes 7, 6, 5, 4 and 3, in that order. Lists of five or fewer are left
     * as they are. posts must not be null here.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        ArrayList<Comments> comments = posts.getComments();
        if (comments != null) {
            if (comments.size() > 5) {
                int size = comments.size();
                ArrayList<Comments> tmp = new ArrayList<Comments>();
                for (int i = size - 1; i > 0; i--) {
                    tmp.add(comments.get(i));
                    if (tmp.size() >= 5) {
                        break;
                    }
                }
                posts.setComments(tmp);
            }
        }
    }

    /**
     * Backing list for CommentListAdapater. It starts empty, is set by displayComments to the
     * post's comment list, and is changed in place by the like and delete tasks.
     */
    private ArrayList<Comments> commentList = new ArrayList<Comments>();

    /**
     * Binds commentList rows to the comment layout. getItem returns the position rather than the
     * comment, so code needing the comment must index commentList itself.
     */
    public class CommentListAdapater extends BaseAdapter {

        private LayoutInflater inflater = (LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public int getCount() {
            return commentList.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Row view references, cached in the row's tag so recycled rows skip findViewById;
         * content_normal and content_edit alternate for inline editing.
         */
        class ViewHolder {
            TextView user_name_tv;
            TextView desc_tv;
            TextView comment_date, total_likes_tv;
            ProgressBar myProgressBar;
            ImageView prof_image, like_image;
            LinearLayout rl_setting_button;
            ImageView setting_button;
            View line;

            LinearLayout content_normal;
            LinearLayout content_edit;
            EditText content_comment;
            Button btn_cancel;
            Button btn_update;

        }

        /**
         * Comment action popup with the same layout and placement rules as the post popup, but
         * offering only edit and delete. Editing flips the comment's edit flag and redraws, so
         * getView shows the inline editor for that row.
         */
        public void displayPopupComment(final ViewHolder holder, final Comments comments) {
            final PopupWindow popupWindow = new PopupWindow(mActivity);
            LayoutInflater layoutInflater = (LayoutInflater) mActivity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.mur_popup_window, null);
            holder.setting_button.setImageResource(R.drawable.mur_ic_action_setting_post_active);
            switch (from) {
                case NPConstants.FROM_GROUP:
                case NPConstants.FROM_GROUP_MAP:
                    view.setBackgroundResource(R.drawable.group_ic_bg_popup);
                    holder.rl_setting_button.setBackgroundResource(R.drawable.group_ic_bg_setting);
                    break;
                case NPConstants.FROM_CHASSE:
                case NPConstants.FROM_CHASSE_MAP:
                    view.setBackgroundResource(R.drawable.chasse_bg_popup);
                    holder.rl_setting_button.setBackgroundResource(R.drawable.chasse_bg_setting);
                    break;
                case NPConstants.FROM_MAP_LIVE:
                case NPConstants.FROM_MUR_LIVE:
                    view.setBackgroundResource(R.drawable.live_bg_popup);
                    holder.rl_setting_button.setBackgroundResource(R.drawable.live_bg_setting);
                    break;
                default:
                    view.setBackgroundResource(R.drawable.bg_popup_post);
                    holder.rl_setting_button.setBackgroundResource(R.drawable.bg_setting_post);
                    break;
            }

            final RelativeLayout rlEditer = (RelativeLayout) view.findViewById(R.id.rl_editer);
            final RelativeLayout rlSupprimer = (RelativeLayout) view
                    .findViewById(R.id.rl_supprimer);
            final RelativeLayout rlSigaler = (RelativeLayout) view.findViewById(R.id.rl_sigaler);
            final RelativeLayout rlBlacklister = (RelativeLayout) view.findViewById(R.id.rl_blacklist);
            OnClickListener onClickListener = new OnClickListener() {
                public void onClick(View v) {
                    //close popup
                    popupWindow.dismiss();

                    switch (v.getId()) {
                        case R.id.rl_editer:
                            comments.setIsEdit(true);
                            // notifyDataSetChanged redraws every row, which is how the new edit
                            // flag reaches getView.
                            notifyDataSetChanged();
                            break;
                        case R.id.rl_supprimer:
                            AlertDialog.Builder builderDelete = new AlertDialog.Builder(mActivity);
                            builderDelete.setTitle(getResources().getString(
                                    R.string.app_name));
                            builderDelete.setMessage(getString(R.string.delete_comment));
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
                                            // Connectivity is checked when yes is pressed, not
                                            // when the popup opened.
                                            if (ConnectivityUtils.isConnected(mActivity)) {
                                                new DeleteComment(comments)
                                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            } else {
                                                showToastNoNetwork();
                                            }
                                        }
                                    });

                            AlertDialog dialogDetele = builderDelete.create();
                            dialogDetele.show();
                            break;


                        default:
                            break;
                    }
                }
            };
            // Report and blacklist rows are hidden for comments, leaving edit and delete.
            rlSigaler.setVisibility(View.GONE);
            rlEditer.setOnClickListener(onClickListener);
            rlSupprimer.setOnClickListener(onClickListener);
            rlBlacklister.setVisibility(View.GONE);
            setupViews(view, true);
            popupWindow.setContentView(view);
            popupWindow.getBackground().setAlpha(0);

            int width = (int) mActivity.getResources().getDimension(R.dimen.popup_with);
            int margin = (int) mActivity.getResources().getDimension(R.dimen.popup_margin);
            popupWindow.setWidth(width);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                public void onDismiss() {
                    holder.rl_setting_button.setBackgroundColor(mActivity.getResources().getColor(android.R.color.transparent));
                    switch (from) {
                        case NPConstants.FROM_GROUP:
                        case NPConstants.FROM_GROUP_MAP:
                            holder.setting_button.setImageResource(R.drawable.group_ic_setting);
                            break;
                        case NPConstants.FROM_CHASSE:
                        case NPConstants.FROM_CHASSE_MAP:
                            holder.setting_button.setImageResource(R.drawable.chasse_ic_setting);
                            break;
                        case NPConstants.FROM_MAP_LIVE:
                        case NPConstants.FROM_MUR_LIVE:
                            holder.setting_button.setImageResource(R.drawable.live_ic_setting);
                            break;
                        default:
                            holder.setting_button.setImageResource(R.drawable.mur_ic_action_setting_post);
                            break;
                    }
                }
            });
            popupWindow.showAsDropDown(holder.setting_button, -width + margin, 0);

        }

        /**
         * Binds one comment row. Theme colours and icons are applied only when a row is inflated,
         * which is enough because from never changes; everything else is rebound on each call
         * because rows are recycled across positions. Any exception while binding is logged and
         * the row is returned as far as binding got.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid
            // unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;
            // When convertView is not null, we can reuse it directly, there is
            // no need
            // to reinflate it. We only inflate a new View when the convertView
            // supplied
            // by ListView is null.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.comment_list_item, parent, false);
                // Creates a ViewHolder and store references to the children
                // views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.user_name_tv = (TextView) convertView.findViewById(R.id.username_tv);
                holder.desc_tv = (TextView) convertView.findViewById(R.id.desc_tv);
                holder.total_likes_tv = (TextView) convertView.findViewById(R.id.total_likes_tv);
                holder.prof_image = (ImageView) convertView.findViewById(R.id.profile_image);
                holder.myProgressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
                holder.comment_date = (TextView) convertView
                        .findViewById(R.id.comment_create_date);
                holder.like_image = (ImageView) convertView.findViewById(R.id.like_image);
                holder.rl_setting_button = (LinearLayout) convertView.findViewById(R.id.rl_setting_button);
                holder.setting_button = (ImageView) convertView.findViewById(R.id.setting_button);
                holder.line = convertView.findViewById(R.id.view1);
                holder.content_normal = (LinearLayout) convertView.findViewById(R.id.content_normal);
                holder.content_edit = (LinearLayout) convertView.findViewById(R.id.content_edit);
                holder.content_comment = (EditText) convertView.findViewById(R.id.content_comment);
                holder.btn_cancel = (Button) convertView.findViewById(R.id.btn_cancel);
                holder.btn_update = (Button) convertView.findViewById(R.id.btn_update);
                switch (from) {
                    case NPConstants.FROM_GROUP:
                    case NPConstants.FROM_GROUP_MAP:
                        holder.setting_button.setImageResource(R.drawable.group_ic_setting);
                        holder.user_name_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.group_actionbar));
                        holder.btn_update.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.group_actionbar));
                        break;
                    case NPConstants.FROM_CHASSE:
                    case NPConstants.FROM_CHASSE_MAP:
                        holder.setting_button.setImageResource(R.drawable.chasse_ic_setting);
                        holder.user_name_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
                        holder.btn_update.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
                        break;
                    case NPConstants.FROM_MAP_LIVE:
                    case NPConstants.FROM_MUR_LIVE:
                        holder.setting_button.setImageResource(R.drawable.live_ic_setting);
                        holder.user_name_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.map_live_actionbar));
                        holder.btn_update.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.map_live_actionbar));
                        break;
                    default:
                        holder.setting_button.setImageResource(R.drawable.mur_ic_action_setting_post);
                        holder.user_name_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.mur_actionbar_background));
                        holder.btn_update.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.mur_actionbar_background));
                        break;
                }
                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextViews
                holder = (ViewHolder) convertView.getTag();
            }
            String profileImgUrl;
            String createdDate;
            String firstName, lastName, fullName = "";
            holder.myProgressBar.setVisibility(View.GONE);
            try {
                final Comments comments = commentList.get(position);

                // Edit mode swaps the text for the editor; the settings button is hidden for the
                // same row further down.
                if (comments.isEdit()) {
                    holder.content_normal.setVisibility(View.GONE);
                    holder.content_edit.setVisibility(View.VISIBLE);
                } else {
                    holder.content_normal.setVisibility(View.VISIBLE);
                    holder.content_edit.setVisibility(View.GONE);
                }

                firstName = comments.getOwnerFirstName();
                lastName = comments.getOwnerLastName();

                id_comment = comments.getCommentId();
                profileImgUrl = BaseWebService.getBaseImageUrl()
                        + comments.getOwnerProfilePicture();
                holder.desc_tv.setTypeface(helevita_regular);
                holder.total_likes_tv.setTypeface(helevita_regular);
                holder.comment_date.setTypeface(helevita_regular);

                // Same name rules as the post header; an empty name hides only the name view, not
                // the row.
                if (!TextUtils.isEmpty(firstName)) {
                    fullName = firstName;
                }

                if (!TextUtils.isEmpty(lastName)) {
                    fullName = fullName + " " + lastName;
                }

                if (!TextUtils.isEmpty(fullName)) {
                    holder.user_name_tv.setText(fullName);
                    holder.user_name_tv.setVisibility(View.VISIBLE);
                    holder.user_name_tv.setOnClickListener(new OnClickListener() {

                        public void onClick(View v) {
                            FragmentTransaction ft = mActivity.getSupportFragmentManager()
                                    .beginTransaction();
                            Bundle args = new Bundle();
                            args.putString("userId", comments.getOwnerId());
                            args.putString("userName", comments.getOwnerFirstName() + " "
                                    + comments.getOwnerLastName());
                            args.putString("userPhoto", comments.getOwnerProfilePicture());
                            args.putInt("mutualFriend", 0);
                            args.putInt("totalFriend", 0);
                            args.putString("state", "0");
                            args.putBoolean("isNeedUpdate", true);
                            args.putString("userTag", comments.getOwnerUserTag());
                            FriendMurFragment frag = FriendMurFragment.getInstance(args,
                                    groupObject, loungeObject, from);
                            ft.addToBackStack(null);
                            ft.add(R.id.content_frame, frag, "FriendMurFragment").commit();
                        }
                    });
                } else {
                    holder.user_name_tv.setVisibility(View.GONE);
                }

                // The display text gets the same newline and unescape handling as the post body.
                // The editor gets the unescaped text without HTML conversion, so line breaks stay
                // real newlines while editing.
                if (comments.getContent() != null) {
                    String content = comments.getContent();
                    content = content.replaceAll("\n", "<br/>");
                    holder.desc_tv.setText(Html.fromHtml(unescape(content)));
                    holder.desc_tv.setMovementMethod(LinkMovementMethod.getInstance());
                    holder.content_comment.setText(unescape(comments.getContent()));
                }

                if (!TextUtils.isEmpty(profileImgUrl) && !profileImgUrl.equals("null")) {
                    imageLoader
                            .displayImage(profileImgUrl, holder.prof_image, avatarOptions);
                }
                holder.prof_image.setOnClickListener(new OnClickListener() {

                    public void onClick(View v) {
                        FragmentTransaction ft = mActivity.getSupportFragmentManager()
                                .beginTransaction();
                        Bundle args = new Bundle();
                        args.putString("userId", comments.getOwnerId());
                        args.putString("userName", comments.getOwnerFirstName() + " "
                                + comments.getOwnerLastName());
                        args.putString("userPhoto", comments.getOwnerProfilePicture());
                        args.putInt("mutualFriend", 0);
                        args.putInt("totalFriend", 0);
                        args.putString("state", "0");
                        args.putBoolean("isNeedUpdate", true);
                        args.putString("userTag", comments.getOwnerUserTag());
                        FriendMurFragment frag = FriendMurFragment.getInstance(args, groupObject,
                                loungeObject, from);
                        ft.addToBackStack(null);
                        ft.add(R.id.content_frame, frag, "FriendMurFragment").commit();
                    }
                });

                // Creation dates are shown in the relative form returned by DateUtils.prettyDate.
                // A date that does not parse throws and is caught by the outer catch, leaving the
                // rest of this row unbound.
                createdDate = comments.getCreated();
                if (!TextUtils.isEmpty(createdDate) && !createdDate.equals("null")) {

                    Date parsedDate = DateUtils.sdf_input.parse(createdDate);
                    createdDate = DateUtils.prettyDate(parsedDate, mActivity);
                    if (!TextUtils.isEmpty(createdDate)) {
                        holder.comment_date.setText(createdDate);
                        holder.comment_date.setVisibility(View.VISIBLE);
                    } else {
                        holder.comment_date.setVisibility(View.GONE);
                    }

                } else {
                    holder.comment_date.setVisibility(View.GONE);
                }
                if (comments.isUserLike()) {
                    switch (from) {
                        case NPConstants.FROM_GROUP:
                        case NPConstants.FROM_GROUP_MAP:
                            holder.like_image.setImageResource(R.drawable.group_ic_like);
                            holder.total_likes_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.group_actionbar));
                            break;
                        case NPConstants.FROM_CHASSE:
                        case NPConstants.FROM_CHASSE_MAP:
                            holder.like_image.setImageResource(R.drawable.chasse_ic_like);
                            holder.total_likes_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
                            break;
                        case NPConstants.FROM_MAP_LIVE:
                        case NPConstants.FROM_MUR_LIVE:
                            holder.like_image.setImageResource(R.drawable.live_ic_like);
                            holder.total_likes_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.map_live_actionbar));
                            break;
                        default:
                            holder.like_image.setImageResource(R.drawable.mur_ic_post_like);
                            holder.total_likes_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.mur_actionbar_background));
                            break;
                    }
                } else {
                    holder.like_image.setImageResource(R.drawable.mur_ic_post_unlike);
                    holder.total_likes_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.mur_gray_white));
                }
                // Shows the count with the like label and no plural, for example "2 <like>".
                holder.total_likes_tv.setText(Integer.toString(comments.getLikesCount()) + " "
                        + getString(R.string.like));

                // Tapping the count toggles this comment's like on the server.
                holder.total_likes_tv.setOnClickListener(new OnClickListener() {

                    public void onClick(View v) {
                        id_comment = comments.getCommentId();
                        if (InternetConnection.isConnected(mActivity)) {
                            new LikeCommentDoInBackround(comments)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            showAlert(R.string.network_error, false);
                        }
                    }
                });

                // The separator line is hidden under the last row only.
                if (position == commentList.size() - 1) {
                    holder.line.setVisibility(View.GONE);
                } else {
                    holder.line.setVisibility(View.VISIBLE);
                }
                // Only the current user's own comments get the settings button, and not while they
                // are being edited.
                if (PreferenceManager.getUserId(mActivity).equals(comments.getOwnerId())) {
                    holder.rl_setting_button.setVisibility(comments.isEdit() ? View.GONE : View.VISIBLE);
                } else {
                    holder.rl_setting_button.setVisibility(View.GONE);
                }
                // Final copy of holder so the listeners below can reach the row's views.
                final ViewHolder holder1 = holder;
                holder.rl_setting_button.setOnClickListener(new OnClickListener() {

                    public void onClick(View v) {
                        displayPopupComment(holder1, comments);
                    }
                });
                holder.btn_cancel.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        comments.setIsEdit(false);
                        notifyDataSetChanged();
                    }
                });
                // A request goes out only when online and the trimmed text differs from the stored
                // content. Otherwise edit mode simply ends, with a toast only when offline.
                holder.btn_update.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String new_comment = holder1.content_comment.getText().toString().trim();
                        if (ConnectivityUtils.isConnected(mActivity) && !comments.getContent().equals(new_comment)) {
                            new EditCommentDoInBackround(comments, new_comment).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            comments.setIsEdit(false);
                            notifyDataSetChanged();
                            if (!ConnectivityUtils.isConnected(mActivity)) {
                                showToastNoNetwork();
                            }
                        }
                    }
                });
            } catch (Exception ex) {
                Logger.e(TAG, "Exception", ex);
            }
            return convertView;
        }
    }

    /**
     * Deletes the post on the server. On 200 it removes the post from PublicationDB, stores its ID
     * under deleted_publication_id in preferences for other screens, and calls onBackPress.
     * getPostId() must parse as an int for the local delete.
     */
    class DeletePublication extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private Publications publications;
        private WebResponse response2;
        /**
         * Guards the re-login retry so the request is repeated at most once per task.
         */
        private boolean retried;

        public DeletePublication(Publications publications) {
            this.publications = publications;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            response = new WebResponse();
            showProgressDialog(true);
        }

        protected Void doInBackground(Void... arg0) {

            getWebserviceDetails();
            return null;

        }

        /**
         * Sends the DELETE and handles the status. 200 leaves the work to onPostExecute. 503
         * finishes the activity and starts MaintenanceActivity in a cleared, new task. Any other
         * code toasts the server text, and 401 follows the re-login scheme shared by the tasks
         * below.
         */
        public void getWebserviceDetails() {

            try {

                String url = getString(R.string.getpublications_url)
                        + "/" + publications.getPostId();

                response = BaseWebService.getInstance().delete(url);
                switch (response.code) {
                    case 200:
                        break;
                    case 401:
                        // 401 without a saved login: the session ID is cleared and the activity
                        // disconnects on the UI thread.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {

                            // With a saved login, a fresh login request is built from stored
                            // preferences: the FB user ID when the FB login flag is set, otherwise
                            // the URL-encoded email and the password, in both cases with the
                            // device token and device name.
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);

                                response2 = BaseWebService.getInstance().getWithoutSession(
                                        url);

                            } else {
                                url = getString(R.string.login_url) + "email="
                                        + Uri.encode(PreferenceManager.getLoginUserName(mActivity))
                                        + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity)
                                        + "&device=" + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response2 = BaseWebService.getInstance().getWithoutSession(
                                        url);
                            }

                            // Re-login outcomes: 503 goes to maintenance; 200 with a body saves
                            // the returned profile and repeats the original request once; 401, 403
                            // or 404 clears the session and disconnects; anything else toasts the
                            // reply.
                            if (response2.code == 503) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);

                            } else if (response2.code == 200) {
                                if (!TextUtils.isEmpty(response2.content)) {
                                    DataParseUtils.saveUserProfileData(response2.content,
                                            mActivity);
                                    // retried stays true after the first repeat, so a second 401
                                    // falls through without another login. The repeat overwrites
                                    // response, which onPostExecute then reads.
                                    if (!retried) {
                                        retried = true;
                                        getWebserviceDetails();
                                    }
                                }

                            } else if (response2.code == 401 || response2.code == 403
                                    || response2.code == 404) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });

                            } else {
                                showToast(response2.content);

                            }

                        }
                        break;
                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        break;

                    default:
                        showToast(response.content);
                        break;
                }

            } catch (Exception ex) {
                Logger.e(TAG, "Exception", ex);
            }

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Skips all UI work if the fragment has been detached in the meantime.
            if (isAdded()) {
                showProgressDialog(false);
                if (response.code == 200) {
                    PublicationDB.getInstance().delete(Integer.parseInt(publications.getPostId()));
                    PreferenceUtils.saveString("deleted_publication_id", publications.getPostId(), mActivity);
                    onBackPress();


                }

            }
        }
    }

    /**
     * Reports a post with the user's explanation. On 200 the post is marked reported, the settings
     * button is hidden and the post-edited flag is set, so the next onResume repaints from the
     * server.
     */
    private class SignalPostDoInBackround extends AsyncTask<Void, Void, Void> {
        WebResponse response;
        WebResponse response1;
        String content;
        Publications post;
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

        protected Void doInBackground(Void... arg0) {
            try {
                getWebserviceDetails();
            } catch (Exception ex) {
                Logger.e(TAG, "Exception", ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }

        public void getWebserviceDetails() {
            try {
                String url = getString(R.string.getpublications_url) + "/" + post.getPostId() + "/" + getString(R.string.signal_url);
                // Body: {"publication": {"signal": 1, "explanation": text}}, posted to the
                // publication's signal URL.
                JSONObject data = new JSONObject();

                JSONObject param = new JSONObject();
                param.put("signal", 1);
                param.put("explanation", content);
                data.put("publication", param);

                response = BaseWebService.getInstance().post(url, data.toString());
                // Status handling follows DeletePublication, including the single re-login retry.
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

                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);

                                response1 = BaseWebService.getInstance().getWithoutSession(
                                        url);

                            } else {
                                url = getString(R.string.login_url) + "email="
                                        + Uri.encode(PreferenceManager.getLoginUserName(mActivity))
                                        + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity)
                                        + "&device=" + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(
                                        url);
                            }

                            if (response1.code == 503) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);

                            } else if (response1.code == 200) {
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content,
                                            mActivity);

                                    if (!retried) {
                                        retried = true;
                                        getWebserviceDetails();
                                    }
                                }

                            } else if (response1.code == 401 || response1.code == 403
                                    || response1.code == 404) {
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
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        break;

                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception ex) {
                Logger.e(TAG, "Exception", ex);
            }
        }

        /**
         * Runs on the UI thread from onPostExecute, so it may touch views.
         */
        public void runPostExecute() {
            if (response.code == 200) {
                post.setReported(true);
                ll_setting_button.setVisibility(View.GONE);
                PreferenceManager.setPostMessageEdited(true, mActivity);
            }
        }

    }

    /**
     * Posts to the publication's signal URL and handles the status like SignalPostDoInBackround,
     * with the same single re-login retry.
     */
    private class AddBlacklistInBackround extends AsyncTask<Void, Void, Void> {
        WebResponse response;
        WebResponse response1;
        String content;
        Publications post;
        private boolean retried;

        public AddBlacklistInBackround(Publications post) {
            this.post = post;
            this.content = content;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            showProgressDialog(true);
        }

        protected Void doInBackground(Void... arg0) {
            try {
                getWebserviceDetails();
            } catch (Exception ex) {
                Logger.e(TAG, "Exception", ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }

        public void getWebserviceDetails() {
            try {
                String url = getString(R.string.getpublications_url) + "/" + post.getPostId() + "/" + getString(R.string.signal_url);
                JSONObject data = new JSONObject();

                JSONObject param = new JSONObject();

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

                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);

                                response1 = BaseWebService.getInstance().getWithoutSession(
                                        url);

                            } else {
                                url = getString(R.string.login_url) + "email="
                                        + Uri.encode(PreferenceManager.getLoginUserName(mActivity))
                                        + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity)
                                        + "&device=" + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(
                                        url);
                            }

                            if (response1.code == 503) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);

                            } else if (response1.code == 200) {
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content,
                                            mActivity);

                                    if (!retried) {
                                        retried = true;
                                        getWebserviceDetails();
                                    }
                                }

                            } else if (response1.code == 401 || response1.code == 403
                                    || response1.code == 404) {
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
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        break;

                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception ex) {
                Logger.e(TAG, "Exception", ex);
            }
        }

        public void runPostExecute() {
            if (response.code == 200) {
            }
        }

    }

    /**
     * Refetches the post and copies each field onto the existing posts object rather than
     * replacing it, then repaints with displayData(false). The repaint happens whatever the
     * status, using whatever posts then holds.
     */
    private class GetPostDoInBackground extends AsyncTask<Void, Void, Void> {
        private JSONObject jsonobj;
        private WebResponse response;
        private Intent intent;
        private WebResponse response2;
        private boolean retried;

        public GetPostDoInBackground() {

        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            response.code = 400;
            showProgressDialog(true, true);
        }

        protected Void doInBackground(Void... arg0) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                displayData(false);
                showProgressDialog(false);
            }
            super.onPostExecute(result);
        }

        public void getWebserviceDetails() {
            try {
                // Fixed v2 path built from the post ID.
                String url = "v2/publications/" + posts.getPostId();
                response = BaseWebService.getInstance().get(url);
                switch (response.code) {
                    case 200:
                        // The reply wraps the publication under "publication"; a missing key
                        // throws and is logged, leaving posts unchanged.
                        jsonobj = new JSONObject(response.content);

                        JSONObject jPublicationObj = jsonobj.getJSONObject("publication");
                        Publications post = DataParseUtils.parsePublication(jPublicationObj);
                        if (post != null) {
                            posts.setAddress(post.getAddress());
                            posts.setContent(post.getContent());
                            posts.setCreated(post.getCreated());
                            posts.setGeoLoc(post.getGeoLoc());
                            posts.setIsUserlike(post.isUserLike());
                            posts.setIsUserUnlike(post.isUserUnlike());
                            posts.setLati(post.getLati());
                            posts.setLongi(post.getLongi());
                            posts.setAltitude(post.getAltitude());
                            posts.setLikesCount(post.getLikesCount());
                            posts.setUnLikesCount(post.getUnLikesCount());
                            posts.setOwnerLastName(post.getOwnerLastName());
                            posts.setOwnerFirstName(post.getOwnerFirstName());
                            posts.setOwnerId(post.getOwnerId());
                            posts.setOwnerProfilePicture(post.getOwnerProfilePicture());
                            posts.setOwnerUserTag(post.getOwnerUserTag());
                            // Comments and total are replaced together; displayComments later
                            // points the adapter at the new list.
                            posts.setComments(post.getComments());

                            posts.setTotalComments(post.getTotalcomments());

                            posts.setShare(post.getShare());
                            posts.setMediaCreated(post.getMediaCreated());
                            posts.setMediaId(post.getMediaId());
                            posts.setMediaPath(post.getMediaPath());
                            posts.setMediaType(post.getMediaType());
                            posts.setMediaState(post.getMediaState());
                            posts.setMediaUpdated(post.getMediaUpdated());
                            posts.setMediaName(post.getMediaName());
                            posts.setObservation(post.getObservation());
                            posts.setUpdatedTime(post.getUpdatedTime());
                            posts.setHunts(post.getHunts());
                            posts.setGroupes(post.getGroupes());
                            posts.setColor(post.getColor());


                        }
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

                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);

                                response2 = BaseWebService.getInstance().getWithoutSession(
                                        url);

                            } else {
                                url = getString(R.string.login_url) + "email="
                                        + Uri.encode(PreferenceManager.getLoginUserName(mActivity))
                                        + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity)
                                        + "&device=" + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response2 = BaseWebService.getInstance().getWithoutSession(
                                        url);
                            }

                            if (response2.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);

                            } else if (response2.code == 200) {
                                if (!TextUtils.isEmpty(response2.content)) {
                                    DataParseUtils.saveUserProfileData(response2.content,
                                            mActivity);

                                    if (!retried) {
                                        retried = true;
                                        getWebserviceDetails();
                                    }
                                }

                            } else if (response2.code == 401 || response2.code == 403
                                    || response2.code == 404) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });

                            } else {
                                showToast(response2.content);

                            }

                        }
                        break;
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        break;
                    // No connection toasts the message; any other unexpected code is silent here.
                    case BaseWebService.NO_CONNECTION:
                        showToast(response.content);
                        break;

                    default:
                        break;
                }

            } catch (Exception ex) {
                Logger.e(TAG, "", ex);
            }
        }
    }

    /**
     * Toggles the current user's like on the post. The direction comes from posts.isUserLike()
     * when the request is sent: a POST to the v2 likes URL to like, a DELETE to the delete-like
     * URL to unlike.
     */
    private class LikePostDoInBackround extends AsyncTask<Void, Void, Void> {
        private JSONObject jsonobj;
        private WebResponse response;
        private WebResponse response1;
        private Intent intent;
        private boolean retried;

        public LikePostDoInBackround() {

        }

        @Override
        protected void onPreExecute() {

            response = new WebResponse();
            // Pre-set to 400 so runPostExecute ignores a task that failed before getting a
            // response.
            response.code = 400;
            showProgressDialog(true);
        }

        protected Void doInBackground(Void... arg0) {
            try {
                getWebserviceDetails();
            } catch (Exception ex) {
                Logger.e(TAG, "Exception", ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }

        public void getWebserviceDetails() {
            try {
                if (!posts.isUserLike()) {
                    String url = "v2/" + getString(R.string.getpublications_url) + "/"
                            + posts.getPostId() + "/" + getString(R.string.v2_likes_url);
                    response = BaseWebService.getInstance().post(url, null);
                } else {
                    String url = getString(R.string.getpublications_url) + "/"
                            + posts.getPostId() + "/" + getString(R.string.delete_like_url);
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
                            String url;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);

                                response1 = BaseWebService.getInstance().getWithoutSession(
                                        url);

                            } else {
                                url = getString(R.string.login_url) + "email="
                                        + Uri.encode(PreferenceManager.getLoginUserName(mActivity))
                                        + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity)
                                        + "&device=" + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(
                                        url);
                            }

                            if (response1.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);

                            } else if (response1.code == 200) {
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content,
                                            mActivity);

                                    if (!retried) {
                                        retried = true;
                                        getWebserviceDetails();
                                    }
                                }

                            } else if (response1.code == 401 || response1.code == 403
                                    || response1.code == 404) {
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
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        break;

                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception ex) {
                Logger.e(TAG, "Exception", ex);
            }
        }

        /**
         * Applies the server's "likes" count only when it moved the expected way: liking with 4
         * cached and 5 returned sets 5 and marks liked, while a reply of 4 changes nothing.
         * Unliking needs a smaller count. The icon is then redrawn from the resulting state and
         * the comment-updated flag set.
         */
        public void runPostExecute() {
            try {
                if (response.code == 200) {
                    jsonobj = new JSONObject(response.content);
                    if (!posts.isUserLike()) {
                        if (jsonobj.has("likes")) {
                            int likes = jsonobj.getInt("likes");
                            if (posts.getLikesCount() < likes) {
                                posts.setLikesCount(likes);
                                posts.setIsUserlike(true);
                                showLikePostCount();
                            }
                        }
                    } else {
                        if (jsonobj.has("likes")) {
                            int likes = jsonobj.getInt("likes");
                            if (posts.getLikesCount() > likes) {
                                posts.setLikesCount(likes);
                                posts.setIsUserlike(false);
                                showLikePostCount();
                            }
                        }
                    }

                    if (posts.isUserLike()) {
                        switch (from) {
                            case NPConstants.FROM_GROUP:
                            case NPConstants.FROM_GROUP_MAP:
                                like_image.setImageResource(R.drawable.group_ic_like);
                                like_bottom_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.group_blue));
                                break;
                            case NPConstants.FROM_CHASSE:
                            case NPConstants.FROM_CHASSE_MAP:
                                like_image.setImageResource(R.drawable.chasse_ic_like);
                                like_bottom_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
                                break;
                            case NPConstants.FROM_MAP_LIVE:
                            case NPConstants.FROM_MUR_LIVE:
                                like_image.setImageResource(R.drawable.live_ic_like);
                                like_bottom_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.map_live_actionbar));
                                break;
                            default:
                                like_image.setImageResource(R.drawable.mur_ic_post_like);
                                like_bottom_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.mur_green));
                                break;
                        }

                    } else {
                        like_image.setImageResource(R.drawable.mur_ic_post_unlike);
                        like_bottom_tv.setTextColor(getResources().getColor(R.color.mur_gray_black));
                    }

                    // Set on every 200, whether or not the count changed.
                    PreferenceManager.setCommentUpdated(true, mActivity);

                }
            } catch (Exception ex) {
                Logger.e(TAG, "Exception", ex);
            }
        }

    }

    /**
     * Posts the typed comment. On success it appends the returned comment to the post, increments
     * the total and redraws the list scrolled to the bottom with the input focused.
     */
    private class AddCommentDoInBackround extends AsyncTask<Void, Void, Void> {

        private WebResponse response;
        private Comments comments;
        private WebResponse response2;
        private Intent intent;
        private boolean retried;

        public AddCommentDoInBackround() {

        }

        @Override
        protected void onPreExecute() {

            showProgressDialog(true);
            response = new WebResponse();
            response.code = 400;

        }

        protected Void doInBackground(Void... arg0) {
            try {
                getWebserviceDetails();

            } catch (Exception ex) {
                Logger.e(TAG, "Exception", ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                showProgressDialog(false);
                runPostExecute();
            }

        }

        public void getWebserviceDetails() {
            try {
                String url = "v2/" + getString(R.string.getpublications_url) + "/"
                        + posts.getPostId() + "/" + getString(R.string.getcomments_url);

                JSONObject comment = new JSONObject();
                JSONObject data = new JSONObject();
                // Body: {"comment": {"content": text}}, with emoji encoded by EmojiTextUtils
                // before sending.
                data.put("content", EmojiTextUtils.encodeEmoji(postCommentText));
                comment.put("comment", data);
                response = BaseWebService.getInstance().post(url, comment.toString());
                switch (response.code) {
                    case 200:

                        JSONObject jsonObject = new JSONObject(response.content);
                        if (jsonObject.has("comment")) {
                            JSONObject jObj = jsonObject.getJSONObject("comment");
                            // The comment is parsed against this post's ID; only a non-null result
                            // sets the comment-updated flag.
                            comments = DataParseUtils.parseComment(jObj, posts.getPostId());
                            if (comments != null) {
                                PreferenceManager.setCommentUpdated(true, mActivity);
                            }

                        }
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

                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);

                                response2 = BaseWebService.getInstance().getWithoutSession(
                                        url);

                            } else {
                                url = getString(R.string.login_url) + "email="
                                        + Uri.encode(PreferenceManager.getLoginUserName(mActivity))
                                        + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity)
                                        + "&device=" + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response2 = BaseWebService.getInstance().getWithoutSession(
                                        url);
                            }

                            if (response2.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);

                            } else if (response2.code == 200) {
                                if (!TextUtils.isEmpty(response2.content)) {
                                    DataParseUtils.saveUserProfileData(response2.content,
                                            mActivity);

                                    if (!retried) {
                                        retried = true;
                                        getWebserviceDetails();
                                    }
                                }

                            } else if (response2.code == 401 || response2.code == 403
                                    || response2.code == 404) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });


                            } else {
                                showToast(response2.content);

                            }

                        }
                        break;
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        break;

                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception ex) {
                Logger.e(TAG, "Exception", ex);
            }

        }

        public void runPostExecute() {

            if (response.code == 200) {

                // The input is cleared on any 200, even when the reply held no usable comment.
                comment_editext.setText("");

                if (comments != null && !TextUtils.isEmpty(comments.getContent())) {
                    // The returned list is appended to directly; when it is the list commentList
                    // points at, the adapter sees the new row once notified.
                    ArrayList<Comments> tmp = posts.getComments();
                    tmp.add(comments);
                    posts.setComments(tmp);
                    int totalComment = posts.getTotalcomments();
                    // Pre-increment: a total of 2 becomes 3 and the line reads "<likes> <like> - 3
                    // <comment_ln>s".
                    posts.setTotalComments(++totalComment);
                    String commentaires = getString(R.string.comment_ln);
                    if (totalComment > 1) {
                        commentaires += "s";
                    }
                    total_likes_comments_tv.setText(posts.getLikesCount() + " "
                            + getString(R.string.like) + " - " + totalComment + " "
                            + commentaires);
                    displayComments(true);
                }
            }

        }

    }

    /**
     * Loads comments five at a time. A first load asks from offset 0 and replaces the post's list;
     * a later load asks from the count already held and appends. For example with 5 held, the
     * header tap requests limit=5&loaded=5 and up to 5 more make 10. There is no 401 handling; a
     * failed request leaves the list as it was.
     */
    private class GetCommentDoInBackground extends AsyncTask<Void, Void, Void> {

        private JSONObject jsonobj1;
        /**
         * Overwritten by the constructor; the header tap passes false.
         */
        private boolean isFirstLoad = true;
        private ArrayList<Comments> tempcommentList;
        private WebResponse response1;

        GetCommentDoInBackground(boolean isFirstLoad) {
            this.isFirstLoad = isFirstLoad;

        }

        @Override
        protected void onPreExecute() {

            response1 = new WebResponse();
            response1.code = 400;
            if (tempcommentList == null) {
                tempcommentList = new ArrayList<Comments>();
            }
            tempcommentList.clear();
            // A first load uses the full progress dialog; a page load swaps the header's icon for
            // its spinner and loading text.
            if (isFirstLoad) {
                showProgressDialog(true, true);
            } else {
                if (mLoadingIcon != null) {
                    mLoadingIcon.setVisibility(View.INVISIBLE);
                    mTextView.setText(mActivity.getString(R.string.load_text));
                    mloadingProgressBar.setVisibility(View.VISIBLE);
                }
            }

            super.onPreExecute();

        }

        protected Void doInBackground(Void... arg0) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                if (mLoadingIcon != null) {
                    // The header returns to its idle state whatever the result.
                    mLoadingIcon.setVisibility(View.VISIBLE);
                    mTextView.setText(mActivity.getString(R.string.load_more_text));
                    mloadingProgressBar.setVisibility(View.INVISIBLE);
                }

                showProgressDialog(false);
                // displayComments picks up the new list and removes the header once all comments
                // are loaded.
                displayComments(false);
            }
            super.onPostExecute(result);
        }

        public void getWebserviceDetails() {

            try {
                String url = getString(R.string.getpublications_url) + "/"
                        + posts.getPostId() + "/" + getString(R.string.getcomments_url)
                        + "?";
                if (isFirstLoad) {
                    url = url + "limit=5&loaded=0";
                } else {
                    url = url + "limit=5&loaded=" + posts.getComments().size();
                }

                response1 = BaseWebService.getInstance().get(url);

                if (response1.code == 200) {

                    jsonobj1 = new JSONObject(response1.content);
                    if (jsonobj1.has("comments")) {

                        JSONArray jCommentArray = jsonobj1.getJSONArray("comments");

                        for (int com = 0; com < jCommentArray.length(); com++) {
                            JSONObject jComObj = jCommentArray.getJSONObject(com);

                            Comments pub_comments = DataParseUtils.parseComment(jComObj,
                                    posts.getPostId());

                            if (pub_comments != null) {
                                tempcommentList.add(pub_comments);
                            }

                        }
                        if (!isFirstLoad) {

                            // A new list is built instead of appending to the current one, so the
                            // list the adapter is drawing is not changed from this worker thread;
                            // displayComments swaps it in on the UI thread.
                            ArrayList<Comments> tmp = new ArrayList<Comments>(posts.getComments());
                            tmp.addAll(tempcommentList);
                            posts.setComments(tmp);
                        } else {
                            posts.setComments(tempcommentList);
                        }

                    }
                } else if (response1.code == BaseWebService.NO_CONNECTION) {
                    showToast(response1.content);
                }
            } catch (Exception ex) {
                Logger.e(TAG, "Exception", ex);
            }
        }
    }

    /**
     * Toggles the user's like on one comment. Liking POSTs to the v2 comment likes URL and
     * unliking DELETEs the delete-like URL, both built from the comment ID.
     */
    private class LikeCommentDoInBackround extends AsyncTask<Void, Void, Void> {
        private JSONObject jsonobj;
        private WebResponse response;
        private WebResponse response1;
        private Intent intent;
        private Comments comments;
        private boolean retried;

        public LikeCommentDoInBackround(Comments comments) {
            this.comments = comments;
        }

        @Override
        protected void onPreExecute() {

            response = new WebResponse();
            response.code = 400;
            showProgressDialog(true);
        }

        protected Void doInBackground(Void... arg0) {
            try {
                getWebserviceDetails();
            } catch (Exception ex) {
                Logger.e(TAG, "Exception", ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }

        }

        public void getWebserviceDetails() {
            try {
                if (!comments.isUserLike()) {
                    String url = "v2/" + getString(R.string.getpublications_url) + "/"
                            + comments.getCommentId() + "/" + getString(R.string.getcomments_url) + "/"
                            + getString(R.string.v2_likes_url);
                    response = BaseWebService.getInstance().post(url, null);
                } else {
                    String url = getString(R.string.getpublications_url) + "/"
                            + comments.getCommentId() + "/" + getString(R.string.likecomments_url) + "/"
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
                        } else {
                            String url;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(
                                        url);

                            } else {
                                url = getString(R.string.login_url) + "email="
                                        + Uri.encode(PreferenceManager.getLoginUserName(mActivity))
                                        + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity)
                                        + "&device=" + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(
                                        url);
                            }

                            if (response1.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);

                            } else if (response1.code == 200) {
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content,
                                            mActivity);

                                    if (!retried) {
                                        retried = true;
                                        getWebserviceDetails();
                                    }
                                }

                            } else if (response1.code == 401 || response1.code == 403
                                    || response1.code == 404) {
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
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        break;

                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception ex) {
                Logger.e(TAG, "Exception", ex);
            }
        }

        public void runPostExecute() {
            try {
                if (response.code == 200) {
                    jsonobj = new JSONObject(response.content);
                    // Same direction rule as for posts: the server count must rise to mark liked
                    // or fall to mark unliked; otherwise nothing changes.
                    if (!comments.isUserLike()) {
                        if (jsonobj.has("likes")) {
                            int likes = jsonobj.getInt("likes");
                            if (comments.getLikesCount() < likes) {
                                // new_comments is the same object; removing it and adding it back
                                // at its old index updates it while keeping its position in the
                                // list.
                                Comments new_comments = comments;
                                int index = commentList.indexOf(comments);
                                commentList.remove(comments);
                                new_comments.setLikesCount(likes);
                                new_comments.setUserLike(true);
                                commentList.add(index, new_comments);
                            }
                        }
                    } else {
                        if (jsonobj.has("likes")) {
                            int likes = jsonobj.getInt("likes");
                            if (comments.getLikesCount() > likes) {
                                Comments new_comments = comments;
                                int index = commentList.indexOf(comments);
                                commentList.remove(comments);
                                new_comments.setLikesCount(likes);
                                new_comments.setUserLike(false);
                                commentList.add(index, new_comments);
                            }
                        }
                    }

                    commentListAdapter.notifyDataSetChanged();
                }
            } catch (Exception ex) {
                Logger.e(TAG, "Exception", ex);
            }

        }

    }

    /**
     * Deletes one comment on the server. On 200 it removes the comment from commentList, lowers
     * the total by one and refreshes the counts line and the rows.
     */
    class DeleteComment extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private Comments comments;
        private WebResponse response2;
        private boolean retried;

        public DeleteComment(Comments comments) {
            this.comments = comments;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            response = new WebResponse();
            showProgressDialog(true);
        }

        protected Void doInBackground(Void... arg0) {

            getWebserviceDetails();
            return null;

        }

        public void getWebserviceDetails() {

            try {

                // Fixed path built from the comment ID.
                String url = "publications/" + comments.getCommentId() + "/comment";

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

                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);

                                response2 = BaseWebService.getInstance().getWithoutSession(
                                        url);

                            } else {
                                url = getString(R.string.login_url) + "email="
                                        + Uri.encode(PreferenceManager.getLoginUserName(mActivity))
                                        + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity)
                                        + "&device=" + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response2 = BaseWebService.getInstance().getWithoutSession(
                                        url);
                            }

                            if (response2.code == 503) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);

                            } else if (response2.code == 200) {
                                if (!TextUtils.isEmpty(response2.content)) {
                                    DataParseUtils.saveUserProfileData(response2.content,
                                            mActivity);
                                    if (!retried) {
                                        retried = true;
                                        getWebserviceDetails();
                                    }
                                }

                            } else if (response2.code == 401 || response2.code == 403
                                    || response2.code == 404) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });


                            } else {
                                showToast(response2.content);
                            }

                        }
                        break;
                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        break;

                    default:
                        showToast(response.content);
                        break;
                }

            } catch (Exception ex) {
                Logger.e(TAG, "Exception", ex);
            }

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isAdded()) {
                showProgressDialog(false);
                if (response.code == 200) {
                    // The total drops by one, for example from 3 to 2, before showLikePostCount
                    // rewrites the line.
                    commentList.remove(comments);
                    int total = posts.getTotalcomments();
                    posts.setTotalComments(total - 1);
                    showLikePostCount();
                    commentListAdapter.notifyDataSetChanged();


                }
            }
        }
    }

    /**
     * Saves an edited comment with a PUT to the v2 comment URL, body {"comment": {"content":
     * text}} with emoji encoded. On 200 the local content is replaced; whatever the result, edit
     * mode ends and the rows redraw.
     */
    private class EditCommentDoInBackround extends AsyncTask<Void, Void, Void> {

        private WebResponse response;
        private Comments comments;
        private String content;
        private WebResponse response2;
        private Intent intent;
        private boolean retried;

        public EditCommentDoInBackround(Comments comments, String content) {
            this.comments = comments;
            this.content = content;

        }

        @Override
        protected void onPreExecute() {

            showProgressDialog(true);
            response = new WebResponse();
            response.code = 400;

        }

        protected Void doInBackground(Void... arg0) {
            try {
                getWebserviceDetails();

            } catch (Exception ex) {
                Logger.e(TAG, "Exception", ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                showProgressDialog(false);
                if (response.code == 200) {
                    comments.setContent(content);
                }
                // Edit mode ends even on failure, so the original text shows again.
                comments.setIsEdit(false);
                commentListAdapter.notifyDataSetChanged();
            }
        }

        public void getWebserviceDetails() {
            try {
                String url = "v2/publications/" + comments.getCommentId() + "/comment";

                JSONObject comment = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("content", EmojiTextUtils.encodeEmoji(content));
                comment.put("comment", data);
                response = BaseWebService.getInstance().put(url, comment.toString());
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

                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);

                                response2 = BaseWebService.getInstance().getWithoutSession(
                                        url);

                            } else {
                                url = getString(R.string.login_url) + "email="
                                        + Uri.encode(PreferenceManager.getLoginUserName(mActivity))
                                        + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity)
                                        + "&device=" + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response2 = BaseWebService.getInstance().getWithoutSession(
                                        url);
                            }

                            if (response2.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);

                            } else if (response2.code == 200) {
                                if (!TextUtils.isEmpty(response2.content)) {
                                    DataParseUtils.saveUserProfileData(response2.content,
                                            mActivity);
                                    if (!retried) {
                                        retried = true;
                                        getWebserviceDetails();
                                    }
                                }

                            } else if (response2.code == 401 || response2.code == 403
                                    || response2.code == 404) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });


                            } else {
                                showToast(response2.content);

                            }

                        }
                        break;
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        break;

                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception ex) {
                Logger.e(TAG, "Exception", ex);
            }


        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.i(TAG, "call onOptionsItemSelected");
        return super.onOptionsItemSelected(item);
    }

    /**
     * Base-class navigation callbacks: each adds its screen on top of this one in content_frame
     * with a back-stack entry, so back returns here.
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
     * Reads groupObject, so it needs the post to have been opened with a group item.
     */
    @Override
    protected void showAgendaTab() {
        Bundle args = new Bundle();
        args.putInt("groupID", groupObject.getGroupID());
        args.putString("from", "GroupMur");
        args.putParcelable("groupObject", groupObject);
        args.putBoolean("isAdmin", isAdmin);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        GroupAgendaFragment fg = new GroupAgendaFragment();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "GroupAgendaFragment");
        ft.addToBackStack("GroupAgendaFragment");
        ft.commit();
    }

    /**
     * Only FROM_GROUP and FROM_CHASSE open a map; other origins do nothing here.
     */
    @Override
    protected void showCarteTab() {
        if (from == NPConstants.FROM_GROUP) {
            showGroupCarteTab();
        } else if (from == NPConstants.FROM_CHASSE) {
            showChasseCarteTab();
        }
    }

    /**
     * Any existing group map fragment has its map cleared before a new one is added under the same
     * tag.
     */
    private void showGroupCarteTab() {
        Bundle args = new Bundle();
        args.putInt("groupID", groupObject.getGroupID());
        args.putString("from", "GroupMur");
        args.putParcelable("groupObject", groupObject);
        args.putBoolean("isAdmin", isAdmin);
        GroupMapFragment currFrag = (GroupMapFragment) mActivity.getSupportFragmentManager().findFragmentByTag("GroupMapFragment");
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

    /**
     * Uses the inherited groupID field rather than groupObject.getGroupID() as the sibling group
     * screens do.
     */
    @Override
    protected void showGroupChat() {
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

    @Override
    protected void showInsideGroupSetting() {
        Bundle args = new Bundle();
        args.putInt("groupID", groupObject.getGroupID());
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

    /**
     * Same pattern for a hunt, keyed by the lounge ID and carrying TotalMyChasse from the base
     * class; loungeObject must not be null.
     */
    protected void showChasseCarteTab() {
        Bundle args = new Bundle();
        args.putInt("chasseID", loungeObject.getLoungeId());
        args.putString("from", "GroupMur");
        args.putParcelable("chasseObject", loungeObject);
        args.putBoolean("isAdmin", isAdmin);
        args.putInt("TotalMyChasse", TotalMyChasse);
        ChasseMapFragment currFrag = (ChasseMapFragment) mActivity.getSupportFragmentManager().findFragmentByTag("ChasseMapFragment");
        if (currFrag != null) {
            currFrag.clearMapInstance();
        }

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseMapFragment fg = new ChasseMapFragment();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "ChasseMapFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showDiscussion() {
        Bundle args = new Bundle();
        args.putInt("chasseID", loungeObject.getLoungeId());
        args.putString("from", "GroupMur");
        args.putParcelable("chasseObject", loungeObject);
        args.putBoolean("isAdmin", isAdmin);
        args.putInt("TotalMyChasse", TotalMyChasse);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseDiscussionFragment fg = new ChasseDiscussionFragment();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "ChasseDiscussionFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showInsideChasseSetting() {
        Bundle args = new Bundle();
        args.putInt("chasseID", loungeObject.getLoungeId());
        args.putString("from", "GroupMur");
        args.putParcelable("chasseObject", loungeObject);
        args.putBoolean("isAdmin", isAdmin);
        args.putInt("TotalMyChasse", TotalMyChasse);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseSettings fg = new ChasseSettings();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "GroupSettings");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Calls onBackPress first, then opens member management for admins and the info screen for
     * everyone else.
     */
    @Override
    protected void showMembers() {
        onBackPress();
        Bundle args = new Bundle();
        args.putString("from", "GroupMur");
        args.putParcelable("chasseObject", loungeObject);
        args.putBoolean("isAdmin", isAdmin);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        if (isAdmin) {
            ChasseMembersManagement fg = new ChasseMembersManagement();
            fg.setArguments(args);
            ft.add(R.id.content_frame, fg, "ChasseMembersManagement");
            ft.addToBackStack(null);
            ft.commit();
        } else {
            ChasseNonAdminInfoFragment fg = new ChasseNonAdminInfoFragment();
            fg.setArguments(args);
            ft.add(R.id.content_frame, fg, "ChasseNonAdminInfoFragment");
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    /**
     * Calls onBackPress twice when opened from FROM_MUR_LIVE and once otherwise, then opens the
     * live discussion for the lounge.
     */
    @Override
    protected void callLiveDiscussionFragment() {
        if (from == NPConstants.FROM_MUR_LIVE) {
            onBackPress();
        }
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

    /**
     * After the base handling, calls onBackPress once from FROM_MAP_LIVE and twice from any other
     * origin; it adds no screen itself.
     */
    @Override
    protected void callLiveMapFragment() {
        super.callLiveMapFragment();
        if (from == NPConstants.FROM_MAP_LIVE) {
            onBackPress();
        } else {
            onBackPress();
            onBackPress();
        }
    }

    /**
     * From FROM_MUR_LIVE a single onBackPress is enough; otherwise it calls onBackPress once and
     * adds a LiveMurFragment for the lounge.
     */
    @Override
    public void callLiveMurFragment() {
        super.callLiveMurFragment();
        if (from == NPConstants.FROM_MUR_LIVE) {
            onBackPress();
        } else {
            onBackPress();
            Bundle args = new Bundle();
            args.putInt("chasseID", loungeObject.getLoungeId());
            args.putParcelable("chasseObject", loungeObject);

            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            LiveMurFragment fg = new LiveMurFragment();
            fg.setArguments(args);
            ft.add(R.id.content_frame, fg, "LiveMurFragment");
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    /**
     * Not an override. When given a touch that Utils.outSite places outside comment_layout, it
     * hides the keyboard and clears the input's focus so the cursor disappears.
     */
    public void dispatchTouchEvent(MotionEvent ev) {
        if (Utils.outSite(ev, comment_layout)) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (comment_editext != null) {
                imm.hideSoftInputFromWindow(comment_editext.getWindowToken(), 0);
                comment_editext.clearFocus();
            }
        }
    }

}
