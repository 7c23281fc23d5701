/*
 * Hosts the signed-in screens in one container, R.id.content_frame, and sends menu choices and
 * notification types to them. Each area screen is opened by first popping the back stack down to
 * the wall and then adding the new fragment on top, so after a menu choice the stack holds at most
 * two entries. Back with one entry or fewer finishes the activity. A chat socket opened in
 * onCreate lives until onDestroy. A local broadcast receiver raises the unread count kept in
 * preferences, and onCreateOptionsMenu reads that count whenever the menu is rebuilt. Publications
 * fetched in the background wait in mPendingPublication while the activity is paused and are
 * opened in onPostResume; mCanCommit tells which of the two applies.
 */
package fr.elnobex.naturapass.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import io.socket.client.IO;
import io.socket.client.Socket;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Notifications;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.GetCacheDataInBackground;
import fr.elnobex.naturapass.fragments.AcceptInvitationChasseGroup;
import fr.elnobex.naturapass.fragments.AmisFragment;
import fr.elnobex.naturapass.fragments.FriendMurFragment;
import fr.elnobex.naturapass.fragments.FriendRequestFragment;
import fr.elnobex.naturapass.fragments.PostDetaiFragment;
import fr.elnobex.naturapass.fragments.SearchFragment;
import fr.elnobex.naturapass.fragments.carte.MapFragment;
import fr.elnobex.naturapass.fragments.chasses.LoungeRequestFragment;
import fr.elnobex.naturapass.fragments.chasses.MesChasseFragment;
import fr.elnobex.naturapass.fragments.chasses.livecarte.HMapFragment;
import fr.elnobex.naturapass.fragments.discussion.DiscussionFragment;
import fr.elnobex.naturapass.fragments.groups.MesGroupFragment;
import fr.elnobex.naturapass.fragments.mur.MurFragment;
import fr.elnobex.naturapass.fragments.mur.NotificationFragment;
import fr.elnobex.naturapass.fragments.parametres.MyProfileListFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;

import java.net.URISyntaxException;

/**
 * The signed-in screen: a toolbar whose menu opens each area, over R.id.content_frame, where the
 * fragments are added on a back stack whose first entry is the wall.
 */
public class MainActivity extends BaseActivity {
    /**
     * Menu item ids and orders are indexes into this array, because onCreateOptionsMenu passes i
     * for both. onOptionsItemSelected turns an id back into its string resource, so reordering
     * entries reorders the menu without breaking the mapping.
     */
    private static final int[] MENU_TITLES = {R.string.menu_mur, R.string.menu_carte, R.string.menu_amis,
            R.string.menu_recherche, R.string.menu_notifications, R.string.menu_demandes, R.string.menu_discussions,
            R.string.menu_groupes, R.string.menu_chasses, R.string.menu_profil, R.string.menu_deconnexion};

    /**
     * Created and connected in onCreate, disconnected in onDestroy. It stays null if the chat url
     * can't be parsed, so callers of getSocketIO must allow for null.
     */
    private Socket mSocket;
    /**
     * Both start as empty strings, not null, until setFavoriteAddress sets them.
     */
    private String mFavoriteLat = "", mFavoriteLng = "";
    /** A publication loaded while paused, shown once the screen is resumed. */
    private Publications mPendingPublication;
    /**
     * True only between onPostResume and onPause. A fragment commit after the state is saved
     * throws IllegalStateException, so OpenPublication stores its result in mPendingPublication
     * when this is false.
     */
    private boolean mCanCommit;
    /** A push message with a new notification (FCMMessagingService) adds one to the unread count. */
    private final BroadcastReceiver newNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the stored count, adds one and saves it through refreshNotificationCount,
            // which also rebuilds the menu. For example, a stored 3 becomes 4 and the menu shows
            // "(4)".
            refreshNotificationCount(PreferenceUtils.getInt("notification_count", 0, context) + 1);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        try {
            // IO.socket only builds the client, and connect() starts the connection
            // asynchronously. A malformed url throws URISyntaxException, which is logged and
            // leaves mSocket null.
            mSocket = IO.socket(BaseWebService.getBaseChatUrl());
            mSocket.connect();
        } catch (URISyntaxException e) {
            Logger.e(getClass().getName(), "", e);
        }
        // Registered here and unregistered in onDestroy, so pushes raise the count for as long as
        // the activity exists, even while it is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(newNotification,
                new IntentFilter("fr.jaldalia.siti.notification"));
        // Screens are added over each other, so the one shown again after Back is resumed here.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            // The entry count seen at the previous change; a lower count now means an entry was
            // popped.
            private int depth;

            @Override
            public void onBackStackChanged() {
                FragmentManager manager = getSupportFragmentManager();
                Fragment top = manager.findFragmentById(R.id.content_frame);
                // Acts only on a pop whose new top fragment is still resumed. Popping a screen
                // added over another leaves the lower one's lifecycle untouched, so its onResume
                // is called by hand to refresh it. For example, Back going from 2 entries to 1
                // re-runs the wall's onResume.
                if (manager.getBackStackEntryCount() < depth && top != null && top.isResumed()) {
                    top.onResume();
                }
                // Recorded after the check, so the next change is compared with this one.
                depth = manager.getBackStackEntryCount();
            }
        });
        // Skipped on recreation, because the fragment manager restores the stack itself. Otherwise
        // the cache loads, the game fair screen and the push handling would run a second time.
        if (savedInstanceState == null) {
            // The cache (the map's data, then groups, hunts, agenda and lists) is brought up to date at start.
            new GetCacheDataInBackground(this, GetCacheDataInBackground.CacheDataType.MAP_DATA, null).execute();
            new GetCacheDataInBackground(this, GetCacheDataInBackground.CacheDataType.SMALL_DATA, null).execute();
            // The wall is the first back-stack entry. returnToDashboard and onBackPressed both
            // rely on it sitting at level 1.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, new MurFragment(), "MurFragment").addToBackStack(null).commit();
            // Defaults to true, so the game fair screen appears on the first start. The flag is
            // cleared before the launch, so the screen is shown once.
            if (PreferenceUtils.getBoolean(PreferenceUtils.NEED_TO_SHOW_GAME_FAIR, true, this)) {
                PreferenceUtils.saveBoolean(PreferenceUtils.NEED_TO_SHOW_GAME_FAIR, false, this);
                startActivityForResult(new Intent(this, GameFairActivity.class), NPConstants.GAME_FAIR_ID);
            }
            // A push (FCMMessagingService, or Splash when the system showed it): a confirmed friend is
            // its userInfo, as the list's is its sender.
            Intent intent = getIntent();
            String type = intent.getStringExtra("type");
            if (!TextUtils.isEmpty(type)) {
                // For a confirmed friendship the object id comes from the userInfo extra; for
                // every other type it comes from postId. No Notifications object is passed, so
                // navigateView reads message and notificationID from this intent.
                navigateView(type, type.equalsIgnoreCase("user.friendship.confirmed") ? intent.getStringExtra("userInfo")
                        : intent.getStringExtra("postId"), intent.getStringExtra("liveId"), null);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate before the activity goes away.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(newNotification);
        // Null when the chat url failed to parse in onCreate.
        if (mSocket != null) {
            mSocket.disconnect();
        }
        super.onDestroy();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Set after super.onPostResume, once fragment state is restored and commits are allowed
        // again.
        mCanCommit = true;
        if (mPendingPublication != null) {
            // The pending field is cleared before opening, so the publication is shown only once.
            Publications publication = mPendingPublication;
            mPendingPublication = null;
            openScreen(PostDetaiFragment.getInstance(publication, null, null, NPConstants.FROM_MUR, true), "PostDetaiFragment");
        }
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so a task finishing afterwards stores its result instead
        // of committing.
        mCanCommit = false;
        super.onPause();
    }

    /**
     * May return null; see mSocket.
     */
    public Socket getSocketIO() {
        return mSocket;
    }

    /** The screens ask for permissions through this activity; the answer goes to the one on top. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // findFragmentById gives the fragment added last to content_frame. Only that one receives
        // the result; screens below it do not.
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (top != null) {
            top.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int i = 0; i < MENU_TITLES.length; i++) {
            String title = getString(MENU_TITLES[i]);
            // The count is read from preferences for each item. refreshNotificationCount saves it
            // and invalidates the menu so that this runs again. For example, a count of 2 adds "
            // (2)" to the notifications title, and 0 leaves the bare title.
            int count = PreferenceUtils.getInt("notification_count", 0, this);
            if (MENU_TITLES[i] == R.string.menu_notifications && count > 0) {
                title += " (" + count + ")";
            }
            menu.add(Menu.NONE, i, i, title);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids at or beyond the array length map to 0. That matches no title, so they fall through
        // to super.
        int title = item.getItemId() < MENU_TITLES.length ? MENU_TITLES[item.getItemId()] : 0;
        if (title == R.string.menu_deconnexion) {
            deConnect();
        } else if (title == R.string.menu_mur) {
            // The wall has no openScreen call; popping to level 1 is what shows it.
            returnToDashboard();
        } else if (title == R.string.menu_carte) {
            openScreen(new MapFragment(), "MapFragment");
        } else if (title == R.string.menu_amis) {
            openScreen(new AmisFragment(), "AmisFragment");
        } else if (title == R.string.menu_recherche) {
            openScreen(new SearchFragment(), "SearchFragment");
        } else if (title == R.string.menu_notifications) {
            openScreen(new NotificationFragment(), "NotificationFragment");
        } else if (title == R.string.menu_demandes) {
            openScreen(new FriendRequestFragment(), "FriendRequestFragment");
        } else if (title == R.string.menu_discussions) {
            openScreen(new DiscussionFragment(), "DiscussionFragment");
        } else if (title == R.string.menu_groupes) {
            openScreen(new MesGroupFragment(), "MesGroupFragment");
        } else if (title == R.string.menu_chasses) {
            openScreen(new MesChasseFragment(), "MesChasseFragment");
        } else if (title == R.string.menu_profil) {
            openScreen(new MyProfileListFragment(), "MyProfileListFragment");
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /** Opens an area's screen over the wall. */
    private void openScreen(Fragment fragment, String tag) {
        // Pops to the wall first, so screens never pile up. For example, with the wall, the map
        // and a post detail on the stack, opening friends leaves the wall and friends. The pop is
        // immediate, while the add is committed asynchronously after it.
        returnToDashboard();
        getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment, tag)
                .addToBackStack(null).commit();
    }

    /**
     * Rebuilds the options menu, which rereads the stored notification count.
     */
    public void invalidOptionMenuBaseTargetSDK() {
        supportInvalidateOptionsMenu();
    }

    /** Shows the area's colour and title in the toolbar. */
    public void setToolbarColorTitle(int toolbarColor, int title) {
        // toolbarColor is a colour resource id, resolved through ContextCompat; title is a string
        // resource id.
        toolbar.setBackgroundColor(ContextCompat.getColor(this, toolbarColor));
        toolbar.setTitle(title);
    }

    public String getmFavoriteLat() {
        return mFavoriteLat;
    }

    public String getmFavoriteLng() {
        return mFavoriteLng;
    }

    /** A favourite address picked for the next map screen, which clears it once used. */
    public void setFavoriteAddress(String lat, String lng) {
        mFavoriteLat = lat;
        mFavoriteLng = lng;
    }

    /** The unread notifications, shown in the menu. */
    public void refreshNotificationCount(int count) {
        // Clamped at 0, so for example -2 is stored as 0. The menu is then invalidated so that
        // onCreateOptionsMenu shows the new count.
        PreferenceUtils.saveInt("notification_count", Math.max(count, 0), this);
        supportInvalidateOptionsMenu();
    }

    /**
     * This and the next two methods store per-area counts under their own keys, clamped at 0. None
     * of them rebuilds the menu, whose titles read only notification_count.
     */
    public void updateNotificationsConversion(int count) {
        PreferenceUtils.saveInt("DISCUSSION_NOTIFY_COUNT", Math.max(count, 0), this);
    }

    public void updateNotificationsGroups(int count) {
        PreferenceUtils.saveInt("GROUP_NOTIFY_COUNT", Math.max(count, 0), this);
    }

    public void updateNotificationsChasses(int count) {
        PreferenceUtils.saveInt("CHASSE_NOTIFY_COUNT", Math.max(count, 0), this);
    }

    /**
     * Opens what a notification (or a push message) is about: a publication, a friend, a request,
     * an invitation, a hunt or group, a conversation.
     */
    public void navigateView(String type, String objectId, String liveId, Notifications notification) {
        // A null or empty type opens nothing.
        if (TextUtils.isEmpty(type)) {
            return;
        }
        // The checks run top to bottom and the first match wins. For example,
        // "user.friendship.asked" is tested before the general "user." prefix, and
        // "lounge.join.invited" or "group.join.invited" is caught by the invitation branch before
        // the lounge and group branches.
        if (type.startsWith("publication.") || type.endsWith(".publication.new")) {
            // Runs on the thread pool executor, so it does not queue behind tasks started with
            // execute() on the serial executor.
            new OpenPublication(objectId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (type.equals("user.friendship.asked")) {
            openScreen(new FriendRequestFragment(), "FriendRequestFragment");
        } else if (type.startsWith("user.")) {
            Bundle args = new Bundle();
            args.putString("userId", objectId);
            // A push passes no Notifications object, so only userId goes to the friend's wall.
            if (notification != null) {
                args.putString("userName", notification.getSenderFirstName() + " " + notification.getSendLastName());
                args.putString("userPhoto", notification.getSenderProfilePicture());
                args.putString("userTag", notification.getSenderUserTag());
            }
            openScreen(FriendMurFragment.getInstance(args, null, null, NPConstants.FROM_MUR), "FriendMurFragment");
        } else if (type.endsWith(".join.invited")) {
            // The screen marks read the notificationID it is given: a push's, or a listed one still
            // unread (the list marks the others itself), so each is marked once.
            Bundle args = new Bundle();
            args.putString("type", type);
            // objectId must be numeric here; a null or non-numeric id throws
            // NumberFormatException.
            args.putInt("objectID", Integer.parseInt(objectId));
            if (notification == null) {
                Intent push = getIntent();
                args.putString("message", push.getStringExtra("message"));
                // A missing notificationID extra is passed as "0".
                args.putString("notificationID", String.valueOf(push.getIntExtra("notificationID", 0)));
            } else {
                args.putString("message", notification.getContent());
                if (!notification.getReaded()) {
                    args.putString("notificationID", String.valueOf(notification.getId()));
                }
                args.putString("senderId", notification.getSenderId());
                args.putString("senderName", notification.getSenderFirstName() + " " + notification.getSendLastName());
                args.putString("senderPhoto", notification.getSenderProfilePicture());
                args.putString("senderTag", notification.getSenderUserTag());
            }
            AcceptInvitationChasseGroup fragment = new AcceptInvitationChasseGroup();
            fragment.setArguments(args);
            openScreen(fragment, "AcceptInvitationChasseGroup");
        } else if (type.equals("lounge.join.asked")) {
            Bundle args = new Bundle();
            args.putString("loungeId", objectId);
            LoungeRequestFragment fragment = new LoungeRequestFragment();
            fragment.setArguments(args);
            openScreen(fragment, "LoungeRequestFragment");
        } else if (type.equals("chat.new_message") || type.startsWith("conversation.")) {
            Bundle args = new Bundle();
            // An empty id becomes 0; a non-empty, non-numeric one throws NumberFormatException.
            args.putInt("discussionID", TextUtils.isEmpty(objectId) ? 0 : Integer.parseInt(objectId));
            DiscussionFragment fragment = new DiscussionFragment();
            fragment.setArguments(args);
            openScreen(fragment, "DiscussionFragment");
        } else if (type.startsWith("group.")) {
            openScreen(new MesGroupFragment(), "MesGroupFragment");
        } else if (!TextUtils.isEmpty(liveId)) {
            openScreen(HMapFragment.getInstance(null, Integer.parseInt(liveId)), "HMapFragment");
        } else if (type.startsWith("lounge.") || type.startsWith("live.")) {
            openScreen(new MesChasseFragment(), "MesChasseFragment");
        } else {
            // Types not matched by any branch fall back to the notification list.
            openScreen(new NotificationFragment(), "NotificationFragment");
        }
    }

    /** Loads a publication from the server, then shows it. */
    private class OpenPublication extends AsyncTask<Void, Void, Publications> {
        private final String postId;

        OpenPublication(String postId) {
            this.postId = postId;
        }

        @Override
        protected Publications doInBackground(Void... params) {
            // Runs off the main thread. The path is "v2/", then the publications path resource,
            // then the post id.
            WebResponse response = BaseWebService.getInstance()
                    .get("v2/" + getString(R.string.getpublications_url) + "/" + postId);
            try {
                // Only a 200 answer is parsed. Any other code, or a failed parse (which is
                // logged), yields null, and then nothing is opened.
                if (response.code == 200) {
                    return DataParseUtils.parsePublication(new JSONObject(response.content).getJSONObject("publication"));
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Publications publication) {
            // Nothing is opened once the activity is finishing.
            if (publication != null && !isFinishing()) {
                // While paused, the latest result replaces any earlier pending one, and
                // onPostResume opens it.
                if (!mCanCommit) {
                    mPendingPublication = publication;
                    return;
                }
                openScreen(PostDetaiFragment.getInstance(publication, null, null, NPConstants.FROM_MUR, true), "PostDetaiFragment");
            }
        }
    }

    /** Pops the back stack until it holds `level` entries. */
    public void returnToLevel(int level) {
        FragmentManager manager = getSupportFragmentManager();
        // Negative levels act as 0. Each immediate pop removes one entry, so for example 4 entries
        // with level 1 take three passes.
        while (manager.getBackStackEntryCount() > Math.max(level, 0)) {
            manager.popBackStackImmediate();
        }
    }

    /** Pops back to the screen added under that tag, if it is on the stack. */
    public void returnFragmentByName(String name) {
        FragmentManager manager = getSupportFragmentManager();
        // Nothing is popped when no fragment has that tag, so an unknown name can't empty the
        // stack.
        if (manager.findFragmentByTag(name) == null) {
            return;
        }
        Fragment top = manager.findFragmentById(R.id.content_frame);
        // Pops until the top fragment carries the tag or the stack is empty. For example, with
        // tags wall, A, B, C and name A, it pops C and then B.
        while (manager.getBackStackEntryCount() > 0 && (top == null || !name.equals(top.getTag()))) {
            manager.popBackStackImmediate();
            top = manager.findFragmentById(R.id.content_frame);
        }
    }

    /** Back to the first screen, the wall: level 1 of the back stack. */
    public void returnToDashboard() {
        returnToLevel(1);
    }

    @Override
    public void onBackPressed() {
        // With only the wall left, or nothing, Back closes the activity instead of popping the
        // wall and leaving an empty container.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /** Signs out: the session is forgotten and the sign-in screen replaces this one. */
    public void deConnect() {
        // The session id is cleared before startLoginActivity, inherited from BaseActivity, runs.
        PreferenceManager.setSessionID(null, this);
        startLoginActivity();
    }
}
