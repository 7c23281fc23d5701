/*
 * Shared base for the app's screens hosted by MainActivity, holding the activity, the typefaces
 * and the image loader set up in onCreate, plus helpers that subclasses call from their own view
 * setup. Header bars (a three-tab menu bar plus group and hunt bars) are bound by setup/handle
 * methods that find views in a root and send taps to empty hook methods a subclass overrides,
 * while currentTabs records the active tab of whichever bar was set up. getFilterLink turns
 * filters saved in preferences into a query string, and parseArguments obtains a hunt or group
 * object either from fragment arguments or from the server through GetObjectInfoInBackground.
 * Permission results, queuing pending publications for sync, pruning JSON cache files,
 * confirmation dialogs and floating-menu navigation complete the set.
 */
package fr.elnobex.naturapass.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.BitmapAjaxCallback;
import com.nostra13.universalimageloader.core.ImageLoader;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.CarteLocal;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.database.PublicationDB;
import fr.elnobex.naturapass.fragments.amis.AmisInvitePrepareEmailFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseMurFragment;
import fr.elnobex.naturapass.fragments.chasses.CreateChasseSuccess;
import fr.elnobex.naturapass.fragments.chasses.MesChasseFragment;
import fr.elnobex.naturapass.fragments.discussion.DiscussionFragment;
import fr.elnobex.naturapass.fragments.groups.CreateGroupSuccess;
import fr.elnobex.naturapass.fragments.groups.GroupMurFragment;
import fr.elnobex.naturapass.fragments.groups.MesGroupFragment;
import fr.elnobex.naturapass.fragments.parametres.ParamCarteAddressFragment;
import fr.elnobex.naturapass.fragments.pubication.PublierFragment;
import fr.elnobex.naturapass.fragments.pubication.PublierHelper;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.elnobex.naturapass.syncadapter.SyncUtils;
import fr.elnobex.naturapass.syncadapter.provider.PendingPublication;
import fr.elnobex.naturapass.syncadapter.provider.PublishcationEntry;
import fr.jaldalia.widget.floatbutton.FloatingActionMenu;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseFragment extends Fragment {

    /**
     * Request codes for runtime permission prompts. onRequestPermissionsResult maps each one back
     * to the action that needed the permission, so each must stay distinct from the others.
     */
    public static final int PERMISSION_LOCATION_REQUEST_CODE = 1001;
    public static final int PERMISSION_PHOTO_REQUEST_CODE = 1002;
    public static final int PERMISSION_VIDEO_REQUEST_CODE = 1003;
    public static final int PERMISSION_CONTACT_REQUEST_CODE = 1004;
    public static final int PERMISSION_VIDEO_GALLERY_REQUEST_CODE = 1005;
    public static final int PERMISSION_PHOTO_GALLERY_REQUEST_CODE = 1006;
    public static final int PERMISSION_LOCATION_BUTTON_REQUEST_CODE = 1007;
    public static final int PERMISSION_LOCATION_MAP_REQUEST_CODE = 1008;

    /**
     * Codes for camera and picker results. The gallery codes are passed to addFromGallery once a
     * gallery permission is granted.
     */
    public static final int GALLERY_VIDEO_REQUEST = 3000;
    public static final int CAMERA_VIDEO_REQUEST = 2000;
    public static final int GALLERY_PHOTO_REQUEST = 2889;
    public static final int CAMERA_PHOTO_REQUEST = 1889;
    public static final String CHASSE_OBJECT_KEY = "chasseObject";
    public static final String GROUP_OBJECT_KEY = "groupObject";
    public static final String CHASSE_ID_KEY = "chasseID";
    public static final String GROUP_ID_KEY = "groupID";
    public static final String CHASSE_TAG_KEY = "chasseTag";
    public static final String DISCUSSION_ID_KEY = "discussionID";
    public static final int CHASSE_TYPE = 0;
    public static final int GROUP_TYPE = 1;
    /**
     * Static, so a single count is shared by every instance of every subclass rather than kept per
     * fragment.
     */
    protected static int TotalMyGroup = 0;
    protected static int TotalMyChasse = 0;
    /**
     * Tab ids for the group list bar used by setActiveGroupBar. Their values overlap with G_* and
     * with MUR/FILTER/SETTING, so a value in currentTabs only has meaning relative to the bar the
     * subclass set up.
     */
    protected static final int MES_G = 1;
    protected static final int SEARCH_G = 2;
    protected static final int INVITE_G = 3;
    /**
     * Tab ids inside a single group, compared by setActiveInsideGroupBar.
     */
    protected static final int G_MUR = 1;
    protected static final int G_MAP = 2;
    protected static final int G_CHAT = 3;
    protected static final int G_AGENDA = 4;
    protected static final int G_SETTING = 5;
    /**
     * MUR, FILTER (declared further down) and SETTING are the three tabs of the menu bar built by
     * setupMenuBar.
     */
    protected static final int MUR = 1;
    protected static final int SETTING = 3;
    /**
     * Hunt header views, bound by handleChasseHeaderBar or handleInsideChasseHeaderBar. Each stays
     * null until the matching handler runs on a root that contains it.
     */
    protected TextView tv_request_chasse_count, tv_my_chasse, tv_search_chasse, tv_history_chasse, tv_invite_chasse, tv_chasse_mur, tv_chasse_map,
            tv_chasse_chat, tv_chasse_member, tv_chasse_info, tv_chasse_setting;
    protected ImageView ic_my_chasse, ic_search_chasse, ic_history_chasse, ic_chasse_invite, ic_chasse_chat, ic_chasse_map, ic_chasse_member,
            ic_chasse_info, ic_chasse_setting, ic_chasse_mur;
    protected LinearLayout btn_my_chasse, btn_search_chasse, btn_history_chasse, btn_setting_chasse, btn_chasse_chat, btn_chasse_map, btn_chasse_member,
            btn_chasse_info, btn_chasse_mur;
    protected RelativeLayout btn_invite_chasse;
    protected Typeface helevita_regular;
    protected Typeface helevita_bold;
    protected TextView tvGroupInviteCount;
    protected ImageView ic_my_group, ic_search_group, ic_group_setting, ic_invite_group, ic_group_chat, ic_group_event, ic_group_mur, ic_group_map;
    protected LinearLayout btn_back, btn_my_group, btn_search_group, btn_setting_group, btn_group_event, btn_group_chat, btn_group_map, btn_group_mur;
    protected RelativeLayout btn_invite_group;
    protected TextView tv_my_group, tv_search_group, tv_invite_group, tv_group_event, tv_group_chat, tv_group_setting, tv_group_map, tv_group_mur;
    /**
     * One progress dialog reused by all three showProgressDialog overloads and dismissed in
     * onDetach.
     */
    protected ProgressDialog mProgressDialog;
    protected ProgressDialog mProgressDialogCancelable;
    /**
     * Host activity, cast in onCreate. Almost every helper dereferences it, so they are only
     * usable after onCreate.
     */
    protected MainActivity mActivity;
    protected ImageLoader imageLoader;
    /**
     * Countdown state from addLocation, kept in fields so onDetach can cancel the timer and
     * dismiss the dialog.
     */
    private CountDownTimer countDownTimer;
    private Dialog countDownDialog;
    /**
     * Highlighted tab of whichever bar this fragment set up. Click handlers compare against it so
     * that tapping the current tab does nothing.
     */
    protected int currentTabs = 0;
    protected RelativeLayout btnSetting;
    protected RelativeLayout btnFilter;
    protected RelativeLayout btnMur;
    protected RelativeLayout btnBack;
    /**
     * Selects whether the menu bar's filter icon uses its "on" or "off" drawable; setFilter
     * changes it.
     */
    protected boolean isFilterOn = false;
    protected boolean isFilterCategoryOn = false;
    protected ImageView icFilter;
    protected ImageView icMur;
    protected ImageView icSetting;
    protected TextView txtFilter;
    protected TextView txtMur;
    protected TextView txtSetting;

    protected static final int FILTER = 2;

    /**
     * Hunt and group ids filled by parseArguments. They stay 0 until then, or when the arguments
     * carry no id.
     */
    protected int loungeID = 0;
    protected int groupID = 0;
    protected MesLounges loungeObject;
    protected MesGroupItem groupObject;

    /**
     * Only the "who" part of the last link from getFilterLink (groups, hunts, users, sharing). It
     * is set only while the who-filter is enabled.
     */
    private String quiFilterLink = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Start with empty objects, so code that reads them before parseArguments gets an instance
        // instead of null.
        loungeObject = new MesLounges();
        groupObject = new MesGroupItem();
        // Fails with ClassCastException if the host is not MainActivity; every helper below relies
        // on this reference.
        mActivity = (MainActivity) getActivity();
        // Fonts are loaded from app assets for each fragment instance and applied by
        // overrideFonts, overrideBoldFonts and the countdown dialog.
        helevita_regular = Typeface.createFromAsset(mActivity.getAssets(), "HelveticaNeue-Roman.otf");
        helevita_bold = Typeface.createFromAsset(mActivity.getAssets(), "helveticaneue-bold-webfont.ttf");

        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Shows a non-cancelable prompt when Wi-Fi is off and does nothing when it is on.
     */
    public void checkWifiEnableorNot() {
        WifiManager wifi = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
        if (!wifi.isWifiEnabled()) {
            buildAlertMessageNoWifi();
        }
    }

    private void buildAlertMessageNoWifi() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
        alertDialogBuilder.setTitle(R.string.app_name).setMessage(mActivity.getString(R.string.no_gps)).setCancelable(false)
                .setPositiveButton(mActivity.getString(R.string.geo_oui), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        // The positive answer opens the system Wi-Fi settings screen.
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                }).setNegativeButton(mActivity.getString(R.string.geo_non), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.dismiss();
            }
        });
        final AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /***
     * set up action has to be use in all views
     *
     * @param root
     * @param isSetFont
     */
    public void setupViews(View root, boolean isSetFont) {
        Logger.i(getClass().getName(), "setupViews");
        if (root != null) {
            // set up onclick in root layout
            root.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Logger.i(getClass().getName(), "onClick root");
                    return true;
                }
            });

            // Set up  fonts
            if (isSetFont) {
                overrideFonts(root);
            }
        }
    }

    /**
     * Expands a comma list into repeated array-style query parameters. Example: ("groups", "3,7")
     * builds "groups[]=3&groups[]=7&", and the substring drops the trailing '&'. Empty or null
     * input returns "".
     */
    public String buildGroupParams(String paramName, String filterGroupValue) {
        String groupsFilter = "";
        if (!TextUtils.isEmpty(filterGroupValue)) {
            String[] groupIds = filterGroupValue.split(",");
            StringBuilder builder = new StringBuilder();
            boolean hasData = false;
            for (String value : groupIds) {
                builder.append(paramName + "[]=" + value);
                builder.append("&");
                hasData = true;
            }
            if (hasData) {
                groupsFilter = builder.toString().substring(0, builder.toString().length() - 1);
            }
        }
        return groupsFilter;
    }


    /**
     * Keeps the text before the first '_' of each comma-separated entry and joins the results with
     * commas, so "12_x,15_y" gives "12,15". Each entry must contain '_': when it is missing
     * indexOf returns -1 and substring(0, -1) throws. Empty or null input returns "".
     */
    public String getIds(String data) {
        String result = "";
        if (!TextUtils.isEmpty(data)) {
            String[] ids = data.split(",");
            if (ids.length > 0) {
                for (int i = 0; i < ids.length; i++) {
                    String tmp = ids[i];
                    int index = tmp.indexOf("_");
                    String id = tmp.substring(0, index);
                    // The first id is appended bare and later ones after a comma, so the result
                    // never starts with a separator.
                    if (TextUtils.isEmpty(result))
                        result += id;
                    else result += "," + id;
                }
            }
        }
        return result;
    }

    /**
     * Builds the query string for saved filters in a fixed order: groups, hunts, users, sharing,
     * categories, startTime, endTime. Each part is joined with '&' only when something precedes
     * it. Example: who-filter on, groups stored as "3_a", Moi and Amis both checked, no category
     * or time filter, gives "groups[]=3&sharing=5". With every filter disabled it returns "".
     */
    public String getFilterLink() {
        String filterLink = "";
        // These locals come from preferences and shadow the fields of the same name; the fields
        // are not changed here.
        boolean isFilterCategoryOn = PreferenceUtils.getBoolean("filter_category_enabled", false, mActivity);
        boolean isFilterOn = PreferenceUtils.getBoolean("filter_value", false, mActivity);
        boolean isFilterQuand = PreferenceUtils.getBoolean("filter_quand", false, mActivity);
        long startTime = 0;
        long endTime = 0;
        if (isFilterOn) {
            // Stored selections are "id_label" lists. getIds reduces them to bare ids before
            // buildGroupParams expands them.
            String groups = getIds(PreferenceUtils.getString("group_filter_value", null, mActivity));
            String hunts = getIds(PreferenceUtils.getString("hunt_filter_value", null, mActivity));
            String persons = getIds(PreferenceUtils.getString("person_filter_value", null, mActivity));
            boolean moiFilter = PreferenceUtils.getBoolean("moi_displayshare", false, mActivity);
            boolean amisFilter = PreferenceUtils.getBoolean("amis_displayshare", false, mActivity);
            if (!TextUtils.isEmpty(groups)) {
                String groupsFilter = buildGroupParams("groups", groups);
                if (!TextUtils.isEmpty(groupsFilter)) {
                    filterLink += groupsFilter;
                }
            }
            if (!TextUtils.isEmpty(hunts)) {
                String huntsFilter = buildGroupParams("hunts", hunts);
                if (!TextUtils.isEmpty(huntsFilter)) {
                    if(!TextUtils.isEmpty(filterLink))
                        filterLink += "&" + huntsFilter;
                    else filterLink += huntsFilter;
                }
            }
            if (!TextUtils.isEmpty(persons)) {
                String usersFilter = buildGroupParams("users", persons);
                if (!TextUtils.isEmpty(usersFilter)) {
                    if(!TextUtils.isEmpty(filterLink))
                        filterLink += "&" + usersFilter;
                    else filterLink += usersFilter;
                }
            }

            // get Moi Amis
            String share = "";
            // Both boxes give 5, only Moi gives 0, only Amis gives 6. Neither checked adds no
            // sharing parameter and saves nothing.
            if (moiFilter && amisFilter) {
                share = "5";
            } else if (moiFilter)
                share = "0";
            else if (amisFilter)
                share = "6";
            if (!TextUtils.isEmpty(share)) {
                if(TextUtils.isEmpty(filterLink))
                    filterLink += "sharing=" + share;
                else filterLink +=  "&sharing=" + share;
                // Building the link also persists the chosen sharing code under "displayshare".
                PreferenceUtils.saveString("displayshare", share, mActivity);
            }

            // Captured before categories and time are appended. When the who-filter is off, the
            // previous value is kept unchanged.
            quiFilterLink = filterLink;
        }
        if (isFilterCategoryOn) {
            String filterCategoryValue = PreferenceUtils.getString("filter_category_value", null, mActivity);
            if (!TextUtils.isEmpty(filterCategoryValue)) {
                String categoriesFilter = buildGroupParams("categories", filterCategoryValue);
                if (!TextUtils.isEmpty(categoriesFilter)) {
                    if(!TextUtils.isEmpty(filterLink))
                        filterLink += "&" + categoriesFilter;
                    else filterLink += categoriesFilter;
                }
            }
        }
        // When the time filter is on, startTime is always appended, as 0 if the saved type matches
        // no case. endTime is appended only when positive, so 0 leaves the range open-ended.
        if (isFilterQuand) {
            int type = PreferenceUtils.getInt("filter_time_value", -1, mActivity);
            Calendar c = Calendar.getInstance();
            // Day, month and year below are read in Paris time rather than the device zone.
            c.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
            switch (type) {
                // Type 0 starts at midnight today and is open-ended.
                case 0:
                    startTime = DateUtils.getFranceTimeMillis(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR), 0, 0, true);
                    endTime = 0;
                    break;
                // Type 1 covers yesterday from 00:00 to 23:59.
                case 1:
                    c.add(Calendar.DAY_OF_MONTH, -1);
                    startTime = DateUtils.getFranceTimeMillis(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR), 0, 0, true);
                    endTime = DateUtils.getFranceTimeMillis(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR), 23, 59, true);
                    break;
                // Type 2 starts on the first of the current month and is open-ended.
                case 2:
                    startTime = DateUtils.getFranceTimeMillis(1, c.get(Calendar.MONTH), c.get(Calendar.YEAR), 0, 0, true);
                    endTime = 0;
                    break;
                case 3:
                    // Type 3 covers the whole previous month. getActualMaximum is read after
                    // stepping back, so stepping from March gives February's 28 or 29. Stepping
                    // back from January also moves the year back.
                    c.add(Calendar.MONTH, -1);
                    int monthMaxDays = c.getActualMaximum(Calendar.DATE);

                    startTime = DateUtils.getFranceTimeMillis(1, c.get(Calendar.MONTH), c.get(Calendar.YEAR), 0, 0, true);
                    endTime = DateUtils.getFranceTimeMillis(monthMaxDays, c.get(Calendar.MONTH), c.get(Calendar.YEAR), 23, 59, true);
                    break;
                case 4:
                    // Types 4 and 5 span from day 1 of month index 6 in the season year to day 30
                    // of month index 5 the following year. The month numbers use the same form the
                    // other cases pass from Calendar.MONTH. Type 5 uses the season before.
                    int seasonYear = DateUtils.seasonYear(c);
                    startTime = DateUtils.getFranceTimeMillis(1, 6, seasonYear, 0, 0, true);
                    endTime = DateUtils.getFranceTimeMillis(30, 5, seasonYear + 1, 23, 59, true);
                    break;
                case 5:
                    int prevSeasonYear = DateUtils.seasonYear(c) - 1;
                    startTime = DateUtils.getFranceTimeMillis(1, 6, prevSeasonYear, 0, 0, true);
                    endTime = DateUtils.getFranceTimeMillis(30, 5, prevSeasonYear + 1, 23, 59, true);
                    break;
                case 6:
                    // Type 6 is a custom range saved as "start_end" in millis: "1000_2000" gives
                    // startTime 1000 and endTime 2000. An empty value leaves both at 0; a
                    // non-empty value must contain '_'.
                    String time = PreferenceUtils.getString("tmp_filter_time_value", "", mActivity);
                    if (!TextUtils.isEmpty(time)) {
                        int index = time.indexOf("_");
                        startTime = Long.parseLong(time.substring(0, index));
                        endTime = Long.parseLong(time.substring(index + 1, time.length()));
                    }
                    break;
                case 7:
                    // Type 7 covers the last 30 days, starting at midnight, and is open-ended.
                    c.add(Calendar.DAY_OF_MONTH, -30);
                    startTime = DateUtils.getFranceTimeMillis(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR), 0, 0, true);
                    endTime = 0;
                    break;
            }
            if(TextUtils.isEmpty(filterLink))
                filterLink += "startTime=" + startTime;
            else filterLink += "&startTime=" + startTime;
            if (endTime > 0) {
                filterLink += "&endTime=" + endTime;
            }
        }
        return filterLink;
    }

    /**
     * Scans the back stack from the top and returns the position of the topmost entry whose name
     * matches case-insensitively. It returns 0 both for a match at the bottom and when nothing
     * matches or there is no manager, so callers cannot tell these cases apart.
     */
    public int getIndex(String tagname) {
        FragmentManager manager = getFragmentManager();
        if (manager != null) {

            for (int i = manager.getBackStackEntryCount() - 1; i >= 0; i--) {
                String stackName = manager.getBackStackEntryAt(i).getName();
                if (!TextUtils.isEmpty(stackName) && stackName.equalsIgnoreCase(tagname)) {
                    return i;
                }
            }
            return 0;
        }
        return 0;

    }

    /**
     * Pops until `level` entries remain. With 5 entries and level 2 the loop runs for i = 4, 3, 2
     * and queues three pops. popBackStack is asynchronous, so the stack shrinks after this
     * returns. A level at or above the current count pops nothing.
     */
    public void returnToLevel(int level) {
        FragmentManager manager = getFragmentManager();
        for (int i = manager.getBackStackEntryCount() - 1; i >= level; i--) {
            manager.popBackStack();
        }
    }

    /**
     * Pops the activity's support fragment manager, i.e. the top of the whole stack, not this
     * fragment's own manager.
     */
    public void onBackPress() {
        FragmentManager fm = mActivity.getSupportFragmentManager();
        fm.popBackStack();
    }

    /**
     * Non-cancelable alert. With isClose set, OK also pops the back stack and leaves this screen;
     * otherwise OK only closes the alert.
     */
    public void showAlert(int message, final boolean isClose) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
        alertDialogBuilder.setTitle(R.string.app_name);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setPositiveButton(mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                if (isClose) {
                    onBackPress();
                }
            }
        });

        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
    }

    public void showToastNoNetwork() {
        Toast.makeText(mActivity, R.string.no_internet, Toast.LENGTH_SHORT).show();
    }

    /**
     * Posts to the UI thread, so background work such as GetObjectInfoInBackground can call it.
     * Empty text or a detached fragment shows nothing.
     */
    public void showToast(final String message) {
        if (!TextUtils.isEmpty(message) && isAdded()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public void showToast(final int message) {
        if (isAdded()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Walks the view tree recursively and gives every TextView the regular face. EditText and
     * Button are TextView subclasses, so they take the first text branch. Exceptions are logged,
     * not thrown.
     */
    public void overrideFonts(final View v) {
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    overrideFonts(child);
                }
            } else if (v instanceof TextView) {
                ((TextView) v).setTypeface(helevita_regular);
            } else if (v instanceof EditText) {
                ((EditText) v).setTypeface(helevita_regular);
            } else if (v instanceof Button) {
                ((Button) v).setTypeface(helevita_regular);
            }
        } catch (Exception e) {
            Logger.e(getClass().getName(), "", e);
        }
    }


    /**
     * Same recursive walk as overrideFonts, but applies the bold face.
     */
    public void overrideBoldFonts(final View v) {
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    overrideBoldFonts(child);
                }
            } else if (v instanceof TextView) {
                ((TextView) v).setTypeface(helevita_bold);
            }
        } catch (Exception e) {
            Logger.e(getClass().getName(), "", e);
        }
    }

    /**
     * Reuses one dialog: it is created on the first show with the transparent style, and later
     * calls show the same instance again. The spinner layout is set after show(), replacing the
     * default progress content. Does nothing when the fragment is not attached.
     */
    public void showProgressDialog(final boolean isShow) {
        if (mActivity != null && isAdded()) {
            try {
                if (isShow) {
                    if (mProgressDialog == null) {
                        mProgressDialog = new ProgressDialog(mActivity, R.style.DialogTransparent);
                        mProgressDialog.setCancelable(false);
                    }
                    mProgressDialog.show();
                    mProgressDialog.setContentView(R.layout.progress_bar_layout);
                } else {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                }
            } catch (final Exception ex) {
                Logger.e(getClass().getName(), "", ex);
            }
        }
    }

    /**
     * Cancelable only takes effect when this call creates the dialog. A dialog kept from an
     * earlier call keeps its earlier setting.
     */
    public void showProgressDialog(final boolean isShow, final boolean cancelable) {
        if (mActivity != null && isAdded()) {
            try {
                if (isShow) {
                    if (mProgressDialog == null) {
                        mProgressDialog = new ProgressDialog(mActivity, R.style.DialogTransparent);
                        mProgressDialog.setCancelable(cancelable);
                    }
                    mProgressDialog.show();
                    mProgressDialog.setContentView(R.layout.progress_bar_layout);
                } else {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                }
            } catch (final Exception ex) {
                Logger.e(getClass().getName(), "", ex);
            }
        }
    }

    /**
     * Uses a plain-styled dialog with a message. If another overload already created the dialog,
     * that instance and its custom layout are reused and only setMessage is applied.
     */
    public void showProgressDialog(final boolean isShow, String message, final boolean cancelable) {
        if (mActivity != null && isAdded()) {
            try {
                if (isShow) {
                    if (mProgressDialog == null) {
                        mProgressDialog = new ProgressDialog(mActivity);
                        mProgressDialog.setCancelable(cancelable);
                    }
                    mProgressDialog.show();
                    mProgressDialog.setMessage(message);
                } else {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                }
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            // countdown
            if (countDownDialog != null && countDownDialog.isShowing()) {
                countDownDialog.dismiss();
                countDownDialog = null;
            }
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
        } catch (final Exception ex) {
            Logger.e(getClass().getName(), "", ex);
        }
    }

    /**
     * Toolbar setting
     *
     * @param toolbarColor
     * @param title
     */
    public void setToolbarColorTitle(int toolbarColor, int title) {
        mActivity.setToolbarColorTitle(toolbarColor, title);
    }

    /**
     * Sorts in ascending numeric post id order. Ids must parse as integers, or Integer.valueOf
     * throws NumberFormatException during the sort.
     */
    protected Comparator<Publications> postIdComparator = new Comparator<Publications>() {
        @Override
        public int compare(Publications p1, Publications p2) {
            Logger.d(getClass().getName(), "p1.getPostId()=" + p1.getPostId() + ", p2.getPostId()=" + p2.getPostId());
            return (Integer.valueOf(p1.getPostId())).compareTo(Integer.valueOf(p2.getPostId()));
        }
    };

    /***
     * Menu action
     */
    public void setVisibleMenuBar(int selected) {
        currentTabs = selected;

        // set up Mur
        icMur.setImageResource(selected == MUR ? R.drawable.mur_ic_action_mur_active : R.drawable.mur_ic_action_mur);
        txtMur.setTextColor(ContextCompat.getColor(mActivity, selected == MUR ? R.color.mur_actionbar_background : R.color.mur_gray_black));

        // set up Filter
        icFilter.setImageResource(selected == FILTER ? (isFilterOn ? R.drawable.mur_ic_action_filter_active  : R.drawable.mur_ic_filter_off_active ) : (isFilterOn ? R.drawable.mur_ic_action_filter : R.drawable.mur_ic_filter_off));
        txtFilter.setTextColor(ContextCompat.getColor(mActivity, selected == FILTER ? R.color.mur_actionbar_background : R.color.mur_gray_black));

        // set up Setting
        icSetting.setImageResource(selected == SETTING ? R.drawable.mur_ic_action_setting_active : R.drawable.mur_ic_action_setting);
        txtSetting.setTextColor(ContextCompat.getColor(mActivity, selected == SETTING ? R.color.mur_actionbar_background : R.color.mur_gray_black));
    }

    /**
     * Shared by the four menu bar buttons. A tap on the tab already shown is ignored, so its
     * fragment is not opened a second time.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_back:
                    onBackPress();
                    break;
                case R.id.btn_mur:
                    if (currentTabs != MUR)
                        callMurFragment();
                    break;
                case R.id.btn_filter:
                    if (currentTabs != FILTER)
                        callFilterFragment();
                    break;
                case R.id.btn_setting:
                    if (currentTabs != SETTING)
                        callSettingFragment();
                    break;
                default:
                    break;

            }
        }
    };

    /**
     * Empty hooks for the menu bar's filter, setting and Mur taps; a subclass overrides the ones
     * it uses.
     */
    public void callFilterFragment() {

    }

    /** The filter switch changed: the menu bar's filter icon follows it. */
    public void setFilter(boolean isFilterOn) {
        // Restyles with the remembered tab, so only the filter icon variant changes.
        this.isFilterOn = isFilterOn;
        setVisibleMenuBar(currentTabs);
    }

    public void callSettingFragment() {
    }

    public void callMurFragment() {
    }

    /**
     * Binds the menu bar from the given root, styles it for currentTags, then attaches the shared
     * click listener. Every id must exist in the layout, or the listener calls dereference null.
     */
    public void setupMenuBar(View root, int currentTags) {
        btnBack = (RelativeLayout) root.findViewById(R.id.btn_back);
        btnMur = (RelativeLayout) root.findViewById(R.id.btn_mur);
        btnFilter = (RelativeLayout) root.findViewById(R.id.btn_filter);
        btnSetting = (RelativeLayout) root.findViewById(R.id.btn_setting);

        // set up icon
        icMur = (ImageView) root.findViewById(R.id.ic_mur);
        icFilter = (ImageView) root.findViewById(R.id.ic_filter);
        icSetting = (ImageView) root.findViewById(R.id.ic_setting);

        // set up text
        txtMur = (TextView) root.findViewById(R.id.txt_btn_mur);
        txtFilter = (TextView) root.findViewById(R.id.txt_btn_filter);
        txtSetting = (TextView) root.findViewById(R.id.txt_btn_setting);

        setVisibleMenuBar(currentTags);

        btnBack.setOnClickListener(onClickListener);
        btnMur.setOnClickListener(onClickListener);
        btnFilter.setOnClickListener(onClickListener);
        btnSetting.setOnClickListener(onClickListener);
    }

    /**
     * Confirmation for leaving the publication screen. Yes reports true to the listener, then,
     * unless from is -1, unwinds navigation by origin: depth 2 for Mur and map, depth 4 for group
     * and hunt maps, by name for the live map, to the dashboard, or depth 3 otherwise. It then
     * clears the publication state held on the application object. No only reports false.
     */
    public void showAlertPublication(final int from, final AlertListener listener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
        alertDialogBuilder.setTitle(mActivity.getString(R.string.pub_alert_title, mActivity.getString(R.string.alert_from_pub)));
        alertDialogBuilder.setMessage(R.string.pub_alert_contennt);
        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setPositiveButton(mActivity.getString(R.string.geo_oui), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                listener.finish(true);
                if (from != -1) {
                    Logger.d(getClass().getName(), "from: " + from);
                    switch (from) {
                        case NPConstants.FROM_MUR:
                        case NPConstants.FROM_MAP:
                            mActivity.returnToLevel(2);
                            break;
                        case NPConstants.FROM_GROUP_MAP:
                        case NPConstants.FROM_CHASSE_MAP:
                            mActivity.returnToLevel(4);
                            break;
                        case NPConstants.FROM_MAP_LIVE:
                            mActivity.returnFragmentByName("HMapFragment");
                            break;
                        case NPConstants.FROM_DASHBOARD:
                            mActivity.returnToDashboard();
                            break;
                        default:
                            mActivity.returnToLevel(3);
                            break;
                    }
                }
                dialog.dismiss();
                ((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(-1);
                ((NaturapassApplication) mActivity.getApplicationContext()).setmEditPublications(null);
                ((NaturapassApplication) mActivity.getApplicationContext()).setPublications(null);
            }
        }).setNegativeButton(mActivity.getString(R.string.geo_non), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                listener.finish(false);
                dialog.dismiss();
            }
        });

        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
    }

    /**
     * Confirmation for an edit. Yes returns to the fragment named "EditListFragment" without
     * calling the listener; No dismisses and reports true.
     */
    public void showAlertEditPublication(final AlertListener listener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
        alertDialogBuilder.setTitle(mActivity.getString(R.string.edit_confirm_title));
        alertDialogBuilder.setMessage(R.string.edit_confirm_content);
        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setPositiveButton(mActivity.getString(R.string.geo_oui), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
                mActivity.returnFragmentByName("EditListFragment");
            }
        }).setNegativeButton(mActivity.getString(R.string.geo_non), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
                listener.finish(true);
            }
        });

        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
    }

    /**
     * Exit confirmation for creating or editing a hunt or group. If the application's alert marker
     * is -1 and this is not an update, the creation wording is used and Yes opens the matching
     * success screen. Otherwise Yes navigates back and resets the marker to -1.
     */
    public void showAlertChasseGroup(final int from, final boolean isUpdate) {
        int existFrom = ((NaturapassApplication) mActivity.getApplicationContext()).getShowAlertExist();
        String title = mActivity.getString(R.string.pub_alert_title, mActivity.getString(R.string.alert_from_chasse));
        if (from == NPConstants.FROM_GROUP)
            title = mActivity.getString(R.string.pub_alert_title, mActivity.getString(R.string.alert_from_group));

        String content = mActivity.getString(R.string.pub_alert_contennt);
        // Any from value other than these two keeps the generic publication wording.
        if (existFrom == -1 && !isUpdate) {
            switch (from) {
                case NPConstants.FROM_GROUP:
                    content = mActivity.getString(R.string.group_cancel_step);
                    break;
                case NPConstants.FROM_CHASSE:
                    content = mActivity.getString(R.string.chasse_cancel_step);
                    break;
            }
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(content);
        alertDialogBuilder.setCancelable(false);
        // Copied into a final local so the anonymous listener sees the value read when the dialog
        // was built.
        final int finalExistFrom = existFrom;
        alertDialogBuilder.setNegativeButton(mActivity.getString(R.string.geo_non), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setPositiveButton(mActivity.getString(R.string.geo_oui), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                if (finalExistFrom == -1 && !isUpdate) {
                    FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                    switch (from) {
                        case NPConstants.FROM_GROUP:
                            CreateGroupSuccess gf = new CreateGroupSuccess();
                            ft.add(R.id.content_frame, gf, "CreateGroupSuccess");
                            ft.addToBackStack(null);
                            ft.commit();
                            break;
                        case NPConstants.FROM_CHASSE:
                            CreateChasseSuccess cf = new CreateChasseSuccess();
                            ft.add(R.id.content_frame, cf, "CreateChasseSuccess");
                            ft.addToBackStack(null);
                            ft.commit();
                            break;
                    }
                } else {
                    // A hunt started from a group screen returns to the group agenda. Otherwise
                    // updates return to their edit screens, and anything else goes back to depth
                    // 2.
                    if (((NaturapassApplication) mActivity.getApplicationContext()).getCurrentScreen() == NPConstants.FROM_GROUP && from == NPConstants.FROM_CHASSE) {
                        mActivity.returnFragmentByName("GroupAgendaFragment");
                    } else if (isUpdate) {
                        if (from == NPConstants.FROM_CHASSE)
                            mActivity.returnFragmentByName("EditChasseMainFragment");
                        else
                            mActivity.returnFragmentByName("EditGroupListFragment");
                    } else
                        mActivity.returnToLevel(2);
                    ((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(-1);
                }
                dialog.dismiss();
            }
        });

        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
    }

    /**
     * Highlights one of the three group-list tabs and greys the others. Requires
     * handleGroupHeaderBar to have bound these views.
     */
    public void setActiveGroupBar(int selected) {
        currentTabs = selected;
        ic_my_group.setImageResource(selected == MES_G ? R.drawable.ic_my_group : R.drawable.ic_my_group_inactive);
        tv_my_group.setTextColor(ContextCompat.getColor(mActivity, selected == MES_G ? R.color.group_actionbar : R.color.grey));

        ic_search_group.setImageResource(selected == SEARCH_G ? R.drawable.ic_search_group_active : R.drawable.ic_search_group);
        tv_search_group.setTextColor(ContextCompat.getColor(mActivity, selected == SEARCH_G ? R.color.group_actionbar : R.color.grey));

        ic_invite_group.setImageResource(selected == INVITE_G ? R.drawable.group_ic_invite : R.drawable.group_ic_invite_inactive);
        tv_invite_group.setTextColor(ContextCompat.getColor(mActivity, selected == INVITE_G ? R.color.group_actionbar : R.color.grey));
    }

    /**
     * Binds the group list header and routes taps to overridable hooks. The settings button is
     * hidden but still gets its listener.
     */
    protected void handleGroupHeaderBar(View rootView) {
        btn_back = (LinearLayout) rootView.findViewById(R.id.btn_back);
        btn_my_group = (LinearLayout) rootView.findViewById(R.id.btn_my_group);
        btn_search_group = (LinearLayout) rootView.findViewById(R.id.btn_search_group);
        btn_setting_group = (LinearLayout) rootView.findViewById(R.id.btn_setting_group);
        btn_invite_group = (RelativeLayout) rootView.findViewById(R.id.btn_invite_group);
        btn_setting_group.setVisibility(View.GONE);

        ic_my_group = (ImageView) rootView.findViewById(R.id.ic_my_group);
        ic_search_group = (ImageView) rootView.findViewById(R.id.ic_search_group);
        ic_group_setting = (ImageView) rootView.findViewById(R.id.ic_group_setting);
        ic_invite_group = (ImageView) rootView.findViewById(R.id.ic_invite_group);
        tvGroupInviteCount = (TextView) rootView.findViewById(R.id.tvGroupInviteCount);

        tv_my_group = (TextView) rootView.findViewById(R.id.tv_my_group);
        tv_search_group = (TextView) rootView.findViewById(R.id.tv_search_group);
        tv_invite_group = (TextView) rootView.findViewById(R.id.tv_invite_group);


        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPress();
            }
        });

        btn_my_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMyGroup();
            }
        });

        btn_search_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllGroup();
            }
        });

        btn_setting_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGroupCommonSettings();
            }
        });

        btn_invite_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInviteScreen();
            }
        });
    }

    /**
     * Highlights one of the five in-group tabs; handleInsideGroupHeaderBar must run first.
     */
    public void setActiveInsideGroupBar(int selected) {
        currentTabs = selected;
        ic_group_mur.setImageResource(selected == G_MUR ? R.drawable.ic_group_mur_active : R.drawable.ic_group_mur_inactive);
        tv_group_mur.setTextColor(ContextCompat.getColor(mActivity, selected == G_MUR ? R.color.group_actionbar : R.color.grey));

        ic_group_map.setImageResource(selected == G_MAP ? R.drawable.ic_group_map_active : R.drawable.ic_group_map_inactive);
        tv_group_map.setTextColor(ContextCompat.getColor(mActivity, selected == G_MAP ? R.color.group_actionbar : R.color.grey));

        ic_group_event.setImageResource(selected == G_AGENDA ? R.drawable.ic_group_event_active : R.drawable.ic_group_event_inactive);
        tv_group_event.setTextColor(ContextCompat.getColor(mActivity, selected == G_AGENDA ? R.color.group_actionbar : R.color.grey));

        ic_group_chat.setImageResource(selected == G_CHAT ? R.drawable.ic_group_chat_active : R.drawable.discusstion_ic_chat);
        tv_group_chat.setTextColor(ContextCompat.getColor(mActivity, selected == G_CHAT ? R.color.group_actionbar : R.color.grey));

        ic_group_setting.setImageResource(selected == G_SETTING ? R.drawable.ic_group_setting_active : R.drawable.ic_group_setting);
        tv_group_setting.setTextColor(ContextCompat.getColor(mActivity, selected == G_SETTING ? R.color.group_actionbar : R.color.grey));
    }

    /**
     * Binds the in-group header and routes taps to hooks. btn_back and btn_setting_group are the
     * same fields the group list header uses, so whichever handler runs last owns them.
     */
    protected void handleInsideGroupHeaderBar(View rootView) {
        btn_back = (LinearLayout) rootView.findViewById(R.id.btn_back);
        btn_group_mur = (LinearLayout) rootView.findViewById(R.id.btn_group_mur);
        btn_group_map = (LinearLayout) rootView.findViewById(R.id.btn_group_map);
        btn_group_event = (LinearLayout) rootView.findViewById(R.id.btn_group_event);
        btn_group_chat = (LinearLayout) rootView.findViewById(R.id.btn_group_chat);
        btn_setting_group = (LinearLayout) rootView.findViewById(R.id.btn_setting_group);

        ic_group_mur = (ImageView) rootView.findViewById(R.id.ic_group_mur);
        ic_group_map = (ImageView) rootView.findViewById(R.id.ic_group_map);
        ic_group_event = (ImageView) rootView.findViewById(R.id.ic_group_event);
        ic_group_setting = (ImageView) rootView.findViewById(R.id.ic_group_setting);
        ic_group_chat = (ImageView) rootView.findViewById(R.id.ic_group_chat);

        tv_group_mur = (TextView) rootView.findViewById(R.id.tv_group_mur);
        tv_group_map = (TextView) rootView.findViewById(R.id.tv_group_map);
        tv_group_chat = (TextView) rootView.findViewById(R.id.tv_group_chat);
        tv_group_event = (TextView) rootView.findViewById(R.id.tv_group_event);
        tv_group_setting = (TextView) rootView.findViewById(R.id.tv_group_setting);

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPress();
            }
        });

        btn_group_mur.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMurTab();
            }
        });

        btn_group_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCarteTab();
            }
        });

        btn_group_event.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAgendaTab();
            }
        });

        btn_setting_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInsideGroupSetting();
            }
        });

        btn_group_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGroupChat();
            }
        });
        // Chat shows for admins or when the group allows it. If parseArguments is still waiting on
        // the server, groupObject is null and the layout's default visibility stays.
        if (groupObject != null) {
            if (groupObject.getIsAdmin() == 1 || groupObject.getAllowshowChat() == 1) {
                btn_group_chat.setVisibility(View.VISIBLE);
            } else
                btn_group_chat.setVisibility(View.GONE);
        }

    }

    /**
     * A count of 0 hides the badge; any other count shows the number. With isSaveData the count is
     * also passed to the activity. Nothing happens before handleGroupHeaderBar binds the badge,
     * and errors are only logged.
     */
    public void showGroupRequestCount(int count, boolean isSaveData) {
        try {
            if (tvGroupInviteCount != null) {
                if (count == 0)
                    tvGroupInviteCount.setVisibility(View.GONE);
                else {
                    tvGroupInviteCount.setVisibility(View.VISIBLE);
                    tvGroupInviteCount.setText(String.valueOf(count));
                }

                // save count lastUpdateRequest
                if (isSaveData)
                    mActivity.updateNotificationsGroups(count);
            }
        } catch (final Exception ex) {
            Logger.d(getClass().getName(), "", ex);
        }
    }

    /**
     * Empty tap hooks for the group headers; the subclass that shows those headers overrides them.
     */
    protected void showInviteScreen() {

    }

    protected void showMyGroup() {

    }

    protected void showAllGroup() {

    }

    protected void showGroupCommonSettings() {

    }

    protected void showMurTab() {

    }

    protected void showAgendaTab() {

    }

    protected void showCarteTab() {

    }

    protected void showInsideGroupSetting() {

    }

    protected void showGroupChat() {

    }

    /**
     * Same badge rule as showGroupRequestCount, applied to the hunt invite count.
     */
    public void showChasseRequestCount(int count, boolean isSaveData) {
        try {
            if (tv_request_chasse_count != null) {
                if (count == 0)
                    tv_request_chasse_count.setVisibility(View.GONE);
                else {
                    tv_request_chasse_count.setVisibility(View.VISIBLE);
                    tv_request_chasse_count.setText(String.valueOf(count));
                }

                // save count lastUpdateRequest
                if (isSaveData)
                    mActivity.updateNotificationsChasses(count);
            }
        } catch (final Exception ex) {
            Logger.d(getClass().getName(), "", ex);
        }
    }

    /**
     * Binds the hunt list header. As with the group header, settings is hidden but still wired.
     */
    protected void handleChasseHeaderBar(View rootView) {
        btn_back = (LinearLayout) rootView.findViewById(R.id.btn_back);
        btn_my_chasse = (LinearLayout) rootView.findViewById(R.id.btn_my_chasse);
        btn_search_chasse = (LinearLayout) rootView.findViewById(R.id.btn_search_chasse);
        btn_history_chasse = (LinearLayout) rootView.findViewById(R.id.btn_history_chasse);
        btn_invite_chasse = (RelativeLayout) rootView.findViewById(R.id.btn_invite_chasse);
        tv_request_chasse_count = (TextView) rootView.findViewById(R.id.tv_chasse_invite_count);
        btn_setting_chasse = (LinearLayout) rootView.findViewById(R.id.btn_setting_chasse);
        btn_setting_chasse.setVisibility(View.GONE);

        ic_my_chasse = (ImageView) rootView.findViewById(R.id.ic_my_chasse);
        ic_search_chasse = (ImageView) rootView.findViewById(R.id.ic_search_chasse);
        ic_history_chasse = (ImageView) rootView.findViewById(R.id.ic_history_chasse);
        ic_chasse_setting = (ImageView) rootView.findViewById(R.id.ic_chasse_setting);
        ic_chasse_invite = (ImageView) rootView.findViewById(R.id.ic_invite_chasse);

        tv_my_chasse = (TextView) rootView.findViewById(R.id.tv_my_chasse);
        tv_search_chasse = (TextView) rootView.findViewById(R.id.tv_search_chasse);
        tv_history_chasse = (TextView) rootView.findViewById(R.id.tv_history_chasse);
        tv_invite_chasse = (TextView) rootView.findViewById(R.id.tv_invite_chasse);

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPress();
            }
        });

        btn_my_chasse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMyChasse();
            }
        });

        btn_search_chasse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllChasse();
            }
        });

        btn_history_chasse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHistoryChasse();
            }
        });

        btn_setting_chasse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChasseCommonSettings();
            }
        });

        btn_invite_chasse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChasseIntiveScreen();
            }
        });
    }

    /**
     * Binds the in-hunt header. Admins get the members tab and the chat; others get the info tab
     * instead. Both tabs open showMembers.
     */
    protected void handleInsideChasseHeaderBar(View rootView, boolean isAdmin, int huntId) {
        btn_back = (LinearLayout) rootView.findViewById(R.id.btn_back);
        btn_chasse_mur = (LinearLayout) rootView.findViewById(R.id.btn_chasse_mur);
        btn_chasse_map = (LinearLayout) rootView.findViewById(R.id.btn_chasse_map);
        btn_chasse_chat = (LinearLayout) rootView.findViewById(R.id.btn_chasse_chat);
        btn_chasse_member = (LinearLayout) rootView.findViewById(R.id.btn_chasse_member);
        btn_chasse_info = (LinearLayout) rootView.findViewById(R.id.btn_chasse_info);
        btn_setting_chasse = (LinearLayout) rootView.findViewById(R.id.btn_setting_chasse);

        ic_chasse_mur = (ImageView) rootView.findViewById(R.id.ic_chasse_mur);
        ic_chasse_map = (ImageView) rootView.findViewById(R.id.ic_chasse_map);
        ic_chasse_chat = (ImageView) rootView.findViewById(R.id.ic_chasse_chat);
        ic_chasse_member = (ImageView) rootView.findViewById(R.id.ic_chasse_member);
        ic_chasse_info = (ImageView) rootView.findViewById(R.id.ic_chasse_info);
        ic_chasse_setting = (ImageView) rootView.findViewById(R.id.ic_chasse_setting);

        tv_chasse_mur = (TextView) rootView.findViewById(R.id.tv_chasse_mur);
        tv_chasse_map = (TextView) rootView.findViewById(R.id.tv_chasse_map);
        tv_chasse_chat = (TextView) rootView.findViewById(R.id.tv_chasse_chat);
        tv_chasse_member = (TextView) rootView.findViewById(R.id.tv_chasse_member);
        tv_chasse_info = (TextView) rootView.findViewById(R.id.tv_chasse_info);
        tv_chasse_setting = (TextView) rootView.findViewById(R.id.tv_chasse_setting);

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPress();
            }
        });

        btn_chasse_mur.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMurTab();
            }
        });

        btn_chasse_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCarteTab();
            }
        });

        btn_chasse_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDiscussion();
            }
        });

        btn_chasse_member.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMembers();
            }
        });

        btn_chasse_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMembers();
            }
        });

        btn_setting_chasse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInsideChasseSetting();
            }
        });

        if (isAdmin) {
            btn_chasse_member.setVisibility(View.VISIBLE);
            btn_chasse_info.setVisibility(View.GONE);
            btn_chasse_chat.setVisibility(View.VISIBLE);
        } else {
            btn_chasse_member.setVisibility(View.GONE);
            btn_chasse_info.setVisibility(View.VISIBLE);

            // For non-admins, chat visibility comes from the locally stored hunt with this id.
            // Chat is hidden when no record exists, or when the record neither allows chat nor
            // marks the user as admin.
            MesLounges mesLounges = HuntDB.getInstance().get(huntId);
            if (mesLounges != null){
                if(mesLounges.getAllowshowChat() == 0 && mesLounges.getIsAdmin() == 0) {
                    btn_chasse_chat.setVisibility(View.GONE);
                } else btn_chasse_chat.setVisibility(View.VISIBLE);

            } else btn_chasse_chat.setVisibility(View.GONE);


        }
    }

    /**
     * Empty hooks for hunt header taps. showMurTab and showCarteTab above are shared with the
     * group header.
     */
    protected void showChasseIntiveScreen() {

    }

    protected void showMyChasse() {

    }

    protected void showAllChasse() {

    }

    protected void showHistoryChasse() {

    }

    protected void showChasseCommonSettings() {

    }

    protected void showDiscussion() {

    }

    protected void showMembers() {

    }

    protected void showInsideChasseSetting() {

    }

    /**
     * Opens the hunt wall on top of the current screen and adds it to the back stack. Subscriber
     * access 3 sets isAdmin. Without the object, only the id and origin are passed.
     */
    protected void enterMurChasse(MesLounges lounges, int loungeID) {
        Bundle args = new Bundle();
        args.putInt(CHASSE_ID_KEY, loungeID);
        args.putString("from", "MesChasse");
        if (lounges != null) {
            args.putBoolean("isAdmin", lounges.getSubscriberAccess() == 3);
            args.putParcelable(CHASSE_OBJECT_KEY, lounges);
        }

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseMurFragment fg = new ChasseMurFragment();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "ChasseMurFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Opens the group wall the same way. A null item opens nothing.
     */
    protected void enterGroup(MesGroupItem item, int groupID) {
        if (item != null) {
            Bundle args = new Bundle();
            args.putInt(GROUP_ID_KEY, groupID);
            args.putString("from", "MesGroup");
            if (item != null) {
                args.putBoolean("isAdmin", item.getSubscriberAccess() == 3);
                args.putParcelable(GROUP_OBJECT_KEY, item);
            }


            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            GroupMurFragment fg = new GroupMurFragment();
            fg.setArguments(args);
            ft.addToBackStack(null);
            ft.add(R.id.content_frame, fg, "GroupMurFragment");
            ft.commit();
        }
    }

    /**
     * Replaces loungeObject or groupObject from a server reply wrapped as {"lounge": ...} or
     * {"group": ...}. Malformed JSON is printed and leaves the field as it was.
     */
    protected void parseObject(int type, String json) {
        try {
            JSONObject jsonobj = new JSONObject(json);
            if (type == CHASSE_TYPE) {
                JSONObject jObj = jsonobj.getJSONObject("lounge");
                loungeObject = DataParseUtils.parseLounges(jObj);
            } else if (type == GROUP_TYPE) {
                JSONObject jObj = jsonobj.getJSONObject("group");
                groupObject = DataParseUtils.parseGroupItem(jObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires fragment arguments. A parcelled object wins and supplies the id. Otherwise the id
     * is read, the object field is left null, and a background fetch fills it later through
     * parseObject.
     */
    protected void parseArguments(int objectType) {
        if (objectType == CHASSE_TYPE) {
            loungeObject = (MesLounges) getArguments().getParcelable(CHASSE_OBJECT_KEY);
            if (loungeObject != null) {
                loungeID = loungeObject.getLoungeId();
            } else {
                // An id of 0, meaning none was supplied, still starts a fetch.
                loungeID = getArguments().getInt(CHASSE_ID_KEY, 0);
                getObjectInfo(objectType, loungeID, null);
            }
        } else if (objectType == GROUP_TYPE) {
            groupObject = (MesGroupItem) getArguments().getParcelable(GROUP_OBJECT_KEY);
            if (groupObject != null) {
                groupID = groupObject.getGroupID();
            } else {
                groupID = getArguments().getInt(GROUP_ID_KEY, 0);
                getObjectInfo(objectType, groupID, null);
            }
        }
    }

    /**
     * With no listener, a default one parses the reply into the object field and ignores failures.
     * A caller's listener replaces that default, so the caller must parse the JSON itself.
     */
    private void getObjectInfo(final int objectType, int Id, GetObjectListener listener) {
        final GetObjectListener listener1 = listener == null ? new GetObjectListener() {
            @Override
            public void onCompleted(String jsonobj) {
                if (jsonobj != null) {
                    parseObject(objectType, jsonobj);
                }
            }

            @Override
            public void onFailed(String message) {

            }
        } : listener;
        // Runs on the thread pool rather than the default serial executor, so it does not wait
        // behind other AsyncTasks.
        new GetObjectInfoInBackground(objectType, Id, listener1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Listener variant. A parcelled object triggers onCompleted(null) at once, on the calling
     * thread. A fetch instead delivers raw, unparsed JSON, or onFailed, later. The listener must
     * not be null.
     */
    protected void parseArguments(int objectType, GetObjectListener listener) {
        if (objectType == CHASSE_TYPE) {
            loungeObject = (MesLounges) getArguments().getParcelable(CHASSE_OBJECT_KEY);
            if (loungeObject != null) {
                loungeID = loungeObject.getLoungeId();
                listener.onCompleted(null);
            } else {
                loungeID = getArguments().getInt(CHASSE_ID_KEY, 0);
                getObjectInfo(objectType, loungeID, listener);
            }
        } else if (objectType == GROUP_TYPE) {
            groupObject = (MesGroupItem) getArguments().getParcelable(GROUP_OBJECT_KEY);
            if (groupObject != null) {
                groupID = groupObject.getGroupID();
                listener.onCompleted(null);
            } else {
                groupID = getArguments().getInt(GROUP_ID_KEY, 0);
                getObjectInfo(objectType, groupID, listener);
            }
        }
    }

    public MesLounges getLoungeObject() {
        return loungeObject;
    }

    public void setLoungeObject(MesLounges loungeObject) {
        this.loungeObject = loungeObject;
    }

    public MesGroupItem getGroupObject() {
        return groupObject;
    }

    public void setGroupObject(MesGroupItem groupObject) {
        this.groupObject = groupObject;
    }

    public int getLoungeID() {
        return loungeID;
    }

    public void setLoungeID(int loungeID) {
        this.loungeID = loungeID;
    }

    public int getGroupID() {
        return groupID;
    }

    public void setGroupID(int groupID) {
        this.groupID = groupID;
    }

    /**
     * Callback for the publication confirmation dialogs; each dialog decides which button reports
     * true.
     */
    public interface AlertListener {
        public void finish(boolean isConfirmed);
    }

    /**
     * Opens the publication screen for the given origin on top of the current one and shows the
     * support action bar.
     */
    protected void addNewPublication(final int from) {
        FragmentManager manager = mActivity.getSupportFragmentManager();
        PublierFragment gf = PublierFragment.getInstance(null, from, 0);
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(R.id.content_frame, gf, "PublierFragment");
        ft.addToBackStack(null);
        ft.commit();
        mActivity.getSupportActionBar().show();
    }

    /**
     * Same as addNewPublication, but the screen starts from the given map coordinates.
     */
    protected void addNewPublicationOnMap(double lat, double lng, int from) {
        FragmentManager manager = mActivity.getSupportFragmentManager();
        PublierFragment gf = PublierFragment.getInstance(lat, lng, from);
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(R.id.content_frame, gf, "PublierFragment");
        ft.addToBackStack(null);
        ft.commit();
        mActivity.getSupportActionBar().show();
    }

    /**
     * Thin wrappers over Utils file helpers, using the host activity as context; the "common" pair
     * goes through Utils' common variants.
     */
    protected String loadJsonFile(String fileName ) {
        return Utils.loadJsonFile(mActivity, fileName);
    }

    protected void writeJsonfile(String fileName, String content) {
        Utils.writeJsonfile(mActivity, fileName, content);
    }

    protected String loadCommonJsonFile(String fileName) {
        return Utils.loadCommonJsonFile(mActivity, fileName);
    }

    protected void writeCommonJsonfile(String fileName, String content) {
        Utils.writeCommonJsonfile(mActivity, fileName, content);
    }

    /**
     * Stores a geolocated publication in the local map table unless one with its post id already
     * exists. getGeoLoc must be non-null, and the ids, coordinates and share must parse as
     * numbers, or the parse exception reaches the caller.
     */
    public void addPublicationToDB(Publications pub) {
        if (pub.getGeoLoc().equalsIgnoreCase("true")) {
            PublicationDB db = PublicationDB.getInstance();
            CarteLocal local = db.getCarteLocal(Integer.parseInt(pub.getPostId()));
            if (local == null) {
                CarteLocal newLocal = new CarteLocal();
                newLocal.postId = Integer.parseInt(pub.getPostId());
                newLocal.ownerId = Integer.parseInt(pub.getOwnerId());
                newLocal.type = pub.getMediaType();
                newLocal.lat = Double.parseDouble(pub.getLati());
                newLocal.lon = Double.parseDouble(pub.getLongi());
                newLocal.legend = pub.getLegend();
                newLocal.picto = pub.getMarkerPicto();
                newLocal.sharing = Integer.valueOf(pub.getShare());
                newLocal.groups = pub.getStringGroupIDsWithQuote();
                newLocal.hunts = pub.getStringHuntIDsWithQuote();
                // Both sharing flags are set to 1 for every entry added here.
                newLocal.isSharingFriend = 1;
                newLocal.isSharingMember = 1;
                newLocal.updateTime = pub.getUpdatedTime();
                // Only the first observation's category is kept.
                if (pub.getObservation() != null && pub.getObservation().size() > 0)
                    newLocal.category_id = pub.getObservation().get(0).category_id;
                db.add(newLocal);
            }
        }
    }

    /**
     * Two modes. With isSubTime false, different is an epoch time shown as "<day> <H>h<MM>" in the
     * device zone; the day name comes from R.array.day_of_week indexed so Sunday is 0. With
     * isSubTime true, different is a duration: days fold into hours and minutes are rounded.
     * Example: 1 d 2 h 59 m 40 s rounds to 60 min, carries to 3 h, and gives "27h00"; 90 000 ms
     * gives "2 mn".
     */
    public String getStringTime(long different, boolean isSubTime) {
        String s;
        if (!isSubTime) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(different);
            long elapsedHours = calendar.get(Calendar.HOUR_OF_DAY);
            long elapsedMinutes = calendar.get(Calendar.MINUTE);
            int dayofweek = calendar.get(Calendar.DAY_OF_WEEK);
            String[] frenchDay = mActivity.getResources().getStringArray(R.array.day_of_week);

            if (elapsedHours > 0) {
                s = frenchDay[dayofweek - 1] + " " + elapsedHours + "h" + (elapsedMinutes < 10 ? "0" + elapsedMinutes : elapsedMinutes);
            } else {
                s = frenchDay[dayofweek - 1] + " 0h" + (elapsedMinutes < 10 ? "0" + elapsedMinutes : elapsedMinutes);
            }
        } else {
            final long secondsInMilli = 1000;
            final long minutesInMilli = secondsInMilli * 60;
            final long hoursInMilli = minutesInMilli * 60;
            final long daysInMilli = hoursInMilli * 24;

            long elapsedDays = different / daysInMilli;
            different = different % daysInMilli;

            long elapsedHours = different / hoursInMilli;

            long elapsedMinutes = Math.round((different % hoursInMilli) / (double) minutesInMilli);
            // Rounding can reach 60 (from 59.5 min upward). It is carried into the hour so "2h60"
            // never appears.
            if (elapsedMinutes == 60) {
                elapsedMinutes = 0;
                elapsedHours++;
            }

            if (elapsedDays > 0) {
                s = (elapsedDays * 24 + elapsedHours) + "h" + (elapsedMinutes < 10 ? "0" + elapsedMinutes : elapsedMinutes);
            } else {
                if (elapsedHours > 0)
                    s = elapsedHours + "h" + (elapsedMinutes < 10 ? "0" + elapsedMinutes : elapsedMinutes);
                else
                    s = elapsedMinutes + " mn";
            }
        }

        return s;
    }

    /**
     * Rewrites the cached file, keeping only "publications" entries whose id differs
     * (case-insensitively) from Id. Entries without "id" and any other top-level keys are dropped.
     * Empty or missing content leaves the file untouched; errors are printed.
     */
    protected void removePubFromCommonJsonCacheFile(String filename, String Id) {
        try {
            String jsonContent = loadCommonJsonFile(filename);
            if (!TextUtils.isEmpty(jsonContent)) {

                JSONObject jobj = new JSONObject(jsonContent);
                JSONArray jar1 = jobj.getJSONArray("publications");
                JSONArray jar2 = new JSONArray();
                JSONObject jsonobj2 = new JSONObject();
                for (int k = 0; k < jar1.length(); k++) {
                    JSONObject jPublicationObj = jar1.getJSONObject(k);
                    if (jPublicationObj.has("id")) {
                        String postId = jPublicationObj.getString("id");
                        if (!Id.equalsIgnoreCase(postId)) {
                            jar2.put(jPublicationObj);
                        }
                    }
                }
                jsonobj2.put("publications", jar2);
                writeCommonJsonfile(filename, jsonobj2.toString());
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as removePubFromCommonJsonCacheFile, but on the plain cache through loadJsonFile and
     * writeJsonfile.
     */
    protected void removePubFromJsonCacheFile(String filename, String Id) {
        try {
            String jsonContent = loadJsonFile(filename);
            if (!TextUtils.isEmpty(jsonContent)) {

                JSONObject jobj = new JSONObject(jsonContent);
                JSONArray jar1 = jobj.getJSONArray("publications");
                JSONArray jar2 = new JSONArray();
                JSONObject jsonobj2 = new JSONObject();
                for (int k = 0; k < jar1.length(); k++) {
                    JSONObject jPublicationObj = jar1.getJSONObject(k);
                    if (jPublicationObj.has("id")) {
                        String postId = jPublicationObj.getString("id");
                        if (!Id.equalsIgnoreCase(postId)) {
                            jar2.put(jPublicationObj);
                        }
                    }
                }
                jsonobj2.put("publications", jar2);
                writeJsonfile(filename, jsonobj2.toString());
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The timestamp has second resolution, so two calls within the same second return the same
     * name.
     */
    public String getFileName() {
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        return timeStamp + ".jpg";
    }

    public String getFileNameNoExtension() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

    /**
     * Asks the VM to finalize and collect, which is a hint, not a guarantee. With isclearCache it
     * also empties the memory caches of both image libraries.
     */
    public void freeMemory(boolean isclearCache) {
        System.runFinalization();
        System.gc();
        if (isclearCache) {
            try {
                ImageLoader.getInstance().clearMemoryCache();
                BitmapAjaxCallback.clearCache();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * True only when the context holds the given permission.
     */
    public static boolean checkPermission(Context context, String permistion) {
        return (ActivityCompat.checkSelfPermission(context, permistion)
                == PackageManager.PERMISSION_GRANTED) && (
                ActivityCompat.checkSelfPermission(context, permistion)
                        == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Groups denied permissions into readable names (camera, storage, location, contacts), each
     * named once even if several of its permissions were refused. Denying CAMERA and
     * WRITE_EXTERNAL_STORAGE gives one alert listing "<camera label>, <storage label>". Only when
     * every permission is granted does the request code trigger its action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        List<String> permissionsDenied = new ArrayList<String>();
        // An empty result, as from an interrupted request, starts false, so no action runs.
        boolean allGranted = grantResults.length > 0;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                if (permissions[i].equalsIgnoreCase(Manifest.permission.CAMERA)) {
                    if (!permissionsDenied.contains(getString(R.string.access_camera)))
                        permissionsDenied.add(getString(R.string.access_camera));
                } else if (permissions[i].equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE) || permissions[i].equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (!permissionsDenied.contains(getString(R.string.access_storage)))
                        permissionsDenied.add(getString(R.string.access_storage));
                } else if (permissions[i].equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION) || permissions[i].equalsIgnoreCase(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    if (!permissionsDenied.contains(getString(R.string.access_location)))
                        permissionsDenied.add(getString(R.string.access_location));
                } else if (permissions[i].equalsIgnoreCase(Manifest.permission.GET_ACCOUNTS) || permissions[i].equalsIgnoreCase(Manifest.permission.READ_CONTACTS)) {
                    if (!permissionsDenied.contains(getString(R.string.access_contact)))
                        permissionsDenied.add(getString(R.string.access_contact));
                }
            }
        }
        // A denied permission outside the four groups clears allGranted but adds no name, so
        // neither the alert nor an action follows.
        if (permissionsDenied.size() > 0) {
            String message = "";
            for (int i = 0; i < permissionsDenied.size(); i++) {
                message += permissionsDenied.get(i);
                if (i < (permissionsDenied.size() - 1))
                    message += ", ";
            }
            String newMessage = getString(R.string.access_denied_notify,
                    getString(R.string.app_name), message);
            CommonMethods.showAlertMessage(mActivity, "", newMessage, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                }
            });
        } else if (allGranted) {
            switch (requestCode) {
                case PERMISSION_PHOTO_REQUEST_CODE:
                    addPhoto();
                    break;
                case PERMISSION_VIDEO_REQUEST_CODE:
                    addVideo();
                    break;
                case PERMISSION_LOCATION_REQUEST_CODE:
                    addLocation();
                    break;
                case PERMISSION_CONTACT_REQUEST_CODE:
                    getContact();
                    break;
                case PERMISSION_LOCATION_BUTTON_REQUEST_CODE:
                    setupMyLocationButton(false);
                    break;
                case PERMISSION_LOCATION_MAP_REQUEST_CODE:
                    setupMyLocation();
                    break;
                case PERMISSION_PHOTO_GALLERY_REQUEST_CODE:
                    // Choose file dialog
                    addFromGallery("image/*", GALLERY_PHOTO_REQUEST);
                    break;
                case PERMISSION_VIDEO_GALLERY_REQUEST_CODE:
                    // Choose file dialog
                    addFromGallery("video/*", GALLERY_VIDEO_REQUEST);
                    break;
            }
        }
    }

    /**
     * Empty actions run after a permission grant; subclasses that request that permission override
     * them.
     */
    public void addPhoto() {

    }

    public void addVideo() {

    }

    public void addFromGallery(String type, int galleryRequest) {

    }

    public void getContact() {

    }

    public void setupMyLocation() {

    }

    public void setupMyLocationButton(boolean isShowVR) {

    }

    /**
     * Posts the current location as an empty publication. It clears the observation preferences,
     * resets the share option to "0", queues the post through savePendingPost, then shows a
     * 10-second countdown dialog. Without a location, only a toast appears.
     */
    public void addLocation() {
        try {

            Publications mPublications = new Publications();

            mPublications.setContent("");
            mPublications.setMediaType(null);

            Location location = Utils.getCurrentLocation(mActivity);
            if (location != null) {
                String metaDataLatitude = String.valueOf(location.getLatitude());
                String metaDataLongitude = String.valueOf(location.getLongitude());
                mPublications.setLati(metaDataLatitude);
                mPublications.setLongi(metaDataLongitude);
                Utils.deleteFile(mActivity, "new_tree");

                // Removed before createPublicationObject and savePendingPost, so the stored
                // observation is the default "".
                PreferenceUtils.remove("obser_selected_parent", mActivity);
                PreferenceUtils.remove("obser_selected_card", mActivity);
                PreferenceUtils.remove("obser_value", mActivity);
                PreferenceManager.setPublicationSettingShareOption("0", mActivity);

                PendingPublication pendingPost = PublierHelper.createPublicationObject(mActivity, mPublications);
                savePendingPost(pendingPost);

                // Popup and start count down 10s
                countDownDialog = new Dialog(mActivity);
                countDownDialog.setContentView(R.layout.post_geo_finish_dialog);
                countDownDialog.setTitle(mActivity.getString(R.string.post_geo_finish_title));
                TextView tvDes = (TextView) countDownDialog.findViewById(R.id.txt_dia);
                TextView tvYes = (TextView) countDownDialog.findViewById(R.id.tv_yes);
                final TextView tvRemain = (TextView) countDownDialog.findViewById(R.id.txt_remain);
                LinearLayout ll_yes = (LinearLayout) countDownDialog.findViewById(R.id.btn_yes);
                tvDes.setTypeface(helevita_regular);
                tvRemain.setTypeface(helevita_regular);
                tvYes.setTypeface(helevita_bold);

                // Closing early only dismisses the dialog; the timer keeps running until it
                // finishes or onDetach cancels it.
                ll_yes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        countDownDialog.dismiss();

                    }
                });
                countDownDialog.show();
                // 10 s in total with a tick about every second. Each tick shows whole seconds left
                // by integer division. onFinish checks isShowing because the user may already have
                // closed the dialog.
                countDownTimer = new CountDownTimer(10000, 1000) {
                    public void onTick(long millisUntilFinished) {
                        tvRemain.setText(mActivity.getString(R.string.post_geo_value, String.valueOf(millisUntilFinished / 1000)));
                    }

                    public void onFinish() {
                        if (countDownDialog != null && countDownDialog.isShowing())
                            countDownDialog.dismiss();
                    }
                };
                countDownTimer.start();
            } else {
                showToast(mActivity.getString(R.string.cannot_get_location));
            }

        } catch (final SecurityException e) {
            if (!checkPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Requests both location permissions under PERMISSION_LOCATION_REQUEST_CODE; on a
                // full grant, onRequestPermissionsResult calls addLocation again.
                ActivityCompat.requestPermissions(mActivity, new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                }, PERMISSION_LOCATION_REQUEST_CODE);
                return;
            }
        } catch (final Exception e) {
            e.printStackTrace();
            showToast(mActivity.getString(R.string.common_request_error));
        }
    }

    /**
     * Inserts the post as a row into the publication content provider, then asks the sync adapter
     * to run for the account stored as the user's email. The observation is read from preferences,
     * not from the post. On any exception, the error is printed and the post may not be queued.
     */
    public void savePendingPost(PendingPublication post) {
        try {
            Logger.d(" savePendingPost ", "savePendingPost OBSER_VALUE=\n " + PreferenceUtils.getString("obser_value", "", mActivity));
            ContentResolver contentResolver = mActivity.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("entry_id", post.getId());
            values.put("address", post.getAddress());
            values.put("content", post.getContent());

            values.put("observation", PreferenceUtils.getString("obser_value", "", mActivity));

            values.put("fileName", post.getFileName());
            values.put("lat", post.getLat());
            values.put("legend", post.getLegend());
            values.put("lng", post.getLon());
            values.put("altitude", post.getAltitude());
            values.put("publicationGroup", post.getPublicationGroup());
            values.put("chasses", post.getPublicationChasse());
            values.put("share", post.getShare());
            values.put("tags", post.getTags());
            values.put("urlString", post.getUrlString());
            values.put("withouts", post.getWithouts());
            values.put("mediaType", post.getType());
            values.put("retryCount", post.getRetryCount());
            values.put("accountName", PreferenceManager.getEmail(mActivity));

            values.put("createdTime", post.getCreatedTime());
            values.put("color", post.getColor());
            contentResolver.insert(PublishcationEntry.Entry.CONTENT_URI, values);

            // Triggered after the insert, so the new row is already in the provider when sync
            // runs.
            SyncUtils.TriggerRefresh(PreferenceManager.getEmail(mActivity));
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /***
     * FLOATING ADD BUTTON
     *
     * @param fabMenu
     */
    public void addAmis(FloatingActionMenu fabMenu) {
        // The transaction is opened before returnToDashboard and committed after it, so the new
        // screen goes on top of the stack returnToDashboard leaves. Naming the back stack entry
        // lets getIndex and name lookups find it.
        FragmentManager manager = mActivity.getSupportFragmentManager();

        FragmentTransaction ft = manager.beginTransaction();
        mActivity.returnToDashboard();
        ft.addToBackStack("AmisInvitePrepareEmailFragment");
        ft.add(R.id.content_frame, new AmisInvitePrepareEmailFragment(), "AmisInvitePrepareEmailFragment").commit();
        fabMenu.close(true);
    }

    /**
     * Opens the hunt list with "Add_New" set, using the same dashboard-first order as addAmis.
     */
    public void addAgenda(FloatingActionMenu fabMenu) {
        FragmentManager manager = mActivity.getSupportFragmentManager();

        FragmentTransaction ft = manager.beginTransaction();
        mActivity.returnToDashboard();
        MesChasseFragment gf = new MesChasseFragment();
        Bundle args = new Bundle();
        args.putBoolean("Add_New", true);
        gf.setArguments(args);
        ft.addToBackStack("MesChasseFragment");
        ft.add(R.id.content_frame, gf, "MesChasseFragment").commit();
        fabMenu.close(true);
    }

    /**
     * Group counterpart of addAgenda, also passing "Add_New".
     */
    public void addGroup(FloatingActionMenu fabMenu) {

        FragmentManager manager = mActivity.getSupportFragmentManager();

        FragmentTransaction ft = manager.beginTransaction();
        mActivity.returnToDashboard();
        MesGroupFragment gf = new MesGroupFragment();
        Bundle args = new Bundle();
        args.putBoolean("Add_New", true);
        gf.setArguments(args);
        ft.addToBackStack("MesGroupFragment");
        ft.add(R.id.content_frame, gf, "MesGroupFragment").commit();
        fabMenu.close(true);
    }

    /**
     * Opens the discussion list after returning to the dashboard, as a named back stack entry.
     */
    public void addDiscussion(FloatingActionMenu fabMenu) {
        FragmentManager manager = mActivity.getSupportFragmentManager();

        FragmentTransaction ft = manager.beginTransaction();
        mActivity.returnToDashboard();
        ft.addToBackStack("DiscussionFragment");
        ft.add(R.id.content_frame, new DiscussionFragment(), "DiscussionFragment").commit();
        fabMenu.close(true);
    }

    /**
     * Unlike the other floating actions, this opens the publication screen on top of the current
     * one without returning to the dashboard.
     */
    public void addPublication(FloatingActionMenu fabMenu) {
        FragmentManager manager = mActivity.getSupportFragmentManager();

        FragmentTransaction ft = manager.beginTransaction();
        ft.add(R.id.content_frame, new PublierFragment(), "PublierFragment");
        ft.addToBackStack(null);
        ft.commit();
        fabMenu.close(true);
    }

    /**
     * Opens the address screen with its origin marked as the floating menu.
     */
    public void addFavoritePlace(FloatingActionMenu fabMenu) {
        FragmentManager manager = mActivity.getSupportFragmentManager();

        FragmentTransaction ft = manager.beginTransaction();
        Bundle args = new Bundle();
        args.putInt("from", NPConstants.FROM_FLOAT_MENU);
        ParamCarteAddressFragment fragment = new ParamCarteAddressFragment();
        fragment.setArguments(args);
        ft.add(R.id.content_frame, fragment, "ParamCarteAddressFragment");
        ft.addToBackStack(null);
        ft.commit();
        fabMenu.close(true);
    }

    /**
     * Returns the who-only part captured by the last getFilterLink call while the who-filter was
     * on; it is empty until then.
     */
    protected String getQuiFilterLink() {
        return quiFilterLink;
    }

    /**
     * Shows a toast and stops when either coordinate is missing; otherwise opens PostAllerDialog
     * for the publication.
     */
    public void showAllerDialog(Publications posts, int from) {
        if (posts.getLati() == null || posts.getLongi() == null) {
            Toast.makeText(mActivity, "Cette publication n'est pas g\u00e9olocalis\u00e9e", Toast.LENGTH_SHORT).show();
            return;
        }
        PostAllerDialog postAllerDialog = new PostAllerDialog(mActivity, posts, from);
        postAllerDialog.show();
    }

    /**
     * Null gives false and access other than 0 gives true. Access 0 needs the user to be admin or
     * to have subscriber access 2.
     */
    public boolean isAddGroupToList(MesGroupItem group) {
        boolean result = false;
        if (group != null) {
            if (group.getAccess() == 0) {
                if (group.getIsAdmin() == 1 || group.getSubscriberAccess() == 2)
                    result = true;
            } else result = true;
        }
        return result;
    }

    /**
     * Same rule as isAddGroupToList, applied to hunts.
     */
    public boolean isAddAgendaToList(MesLounges mesLounges) {
        boolean result = false;
        if (mesLounges != null) {
            if (mesLounges.getAccess() == 0) {
                if (mesLounges.getIsAdmin() == 1 || mesLounges.getSubscriberAccess() == 2)
                    result = true;
            } else result = true;
        }
        return result;
    }

    /**
     * Fetches one hunt or group by id. Progress is shown before the request and hidden after it,
     * and the listener is called only if the fragment is still attached. A 401 triggers one
     * re-login and a single retry whose reply replaces response. A 503 finishes the activity and
     * opens the maintenance screen.
     */
    public class GetObjectInfoInBackground extends AsyncTask<Void, Void, Void> {
        int objectType = 0;
        int objectId = 0;
        GetObjectListener listener;
        WebResponse response;
        JSONObject jsonObj;
        WebResponse response1;
        /**
         * Limits the re-login retry to one round, so repeated 401 replies do not recurse.
         */
        private boolean retried;

        public GetObjectInfoInBackground(int objectType, int objectId, GetObjectListener listener) {
            this.objectId = objectId;
            this.objectType = objectType;
            this.listener = listener;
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

        @Override
        protected void onPostExecute(Void aVoid) {

            // Skipped when the fragment is detached; onDetach has already dismissed the progress
            // dialog then.
            if (isAdded()) {
                showProgressDialog(false);
                // Any code other than 200, including NO_CONNECTION and a 401 the re-login did not
                // clear, goes to onFailed with the response content.
                if (response.code == 200) {
                    if (listener != null)
                        listener.onCompleted(response.content);
                } else {
                    if (listener != null)
                        listener.onFailed(response.content);
                }
            }
        }

        public void getWebserviceDetails() {
            try {
                // An objectType other than CHASSE_TYPE or GROUP_TYPE leaves the url empty.
                String url = "";
                if (objectType == CHASSE_TYPE) {
                    url = getString(R.string.lounges_url) + "/" + objectId;
                } else if (objectType == GROUP_TYPE) {
                    url = getString(R.string.groupes_url) + "/" + objectId;
                }
                response = BaseWebService.getInstance().get(url);
                switch (response.code) {
                    case 401:
                        // Re-login happens only when credentials are saved: Facebook users log in
                        // by Facebook id, others by email and password URL-encoded as UTF-8.
                        // Without a saved login, the session is cleared and the activity
                        // disconnects.
                        if (PreferenceManager.isSaveLogin(mActivity)) {
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity)
                                        + "&device=" + getString(R.string.android)
                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1"
                                        + "&name=" + PreferenceManager.getDeviceName(mActivity);

                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                            } else {
                                url = getString(R.string.login_url)
                                        + "email=" + URLEncoder.encode(PreferenceManager.getLoginUserName(mActivity), "UTF-8")
                                        + "&password=" + URLEncoder.encode(PreferenceManager.getLoginPassword(mActivity), "UTF-8")
                                        + "&device=" + getString(R.string.android)
                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1"
                                        + "&name=" + PreferenceManager.getDeviceName(mActivity);

                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                            }

                            // A 503 from login also goes to maintenance. A 200 with a body stores
                            // the profile and retries once. 401, 403 or 404 clears the session and
                            // disconnects. Other codes leave response as the original 401.
                            if (response1.code == 503) {
                                mActivity.finish();

                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                // NEW_TASK with CLEAR_TASK starts maintenance in a fresh task,
                                // removing the app's existing activities.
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
                                // deConnect works on the UI, so it is posted from this background
                                // thread.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            }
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
                    case 503:
                        mActivity.finish();

                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    // Allowed from the background because showToast posts itself to the UI thread.
                    case BaseWebService.NO_CONNECTION:
                        showToast(response.content);
                        break;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Result callback for object fetches. onCompleted receives null when the object came from the
     * arguments, as in the listener variant of parseArguments.
     */
    public interface GetObjectListener {
        void onCompleted(String jsonobj);

        void onFailed(String message);
    }
}
