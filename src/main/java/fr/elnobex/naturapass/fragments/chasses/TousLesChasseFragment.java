/*
 * Shows a paged, searchable list of hunting lounges from the server, and lets the user join one,
 * confirm an invitation, open its meeting point on a map, expand its member list and send friend
 * requests. onCreateView wires the list and search box, then calls loadData. loadData starts
 * GetTousLoungesAsyncTask, which parses server pages (and, on an unfiltered first load, a cached
 * JSON copy) into the staging list allTousLoungesList; the main thread then copies that into
 * tousLoungesList, which the adapter reads. Row clicks start the join, validate, members and
 * add-friend tasks. All five tasks share one pattern: on 401 they log in again and retry once, and
 * on 503 they open the maintenance screen.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.net.Uri;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.TousLesMembers;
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

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TousLesChasseFragment extends BaseFragment {

    /**
     * Log tag passed to every Logger call in this fragment and its inner tasks.
     */
    private final String TAG = this.getClass().getName();
    private ListView tousLounges_listView;
    private PullToRefreshListView pull_to_refresh_publication_lv;
    private EditText tous_search_editext;
    /**
     * Current search filter, already URL-encoded, or null for the full list. loadData sets it on
     * the main thread; GetTousLoungesAsyncTask reads it on a worker thread to build the URL and to
     * decide whether to use the cache.
     */
    private String query;
    private View rootView;
    private ImageView close_icon;
    private InputMethodManager imm;
    /**
     * Single adapter instance; every task calls notifyDataSetChanged on it after changing shared
     * state.
     */
    private TousLoungesAdapter tousLoungesAdapter;
    private DisplayImageOptions options;
    private DisplayImageOptions avatarOptions;
    /**
     * Rows the adapter displays. A first load replaces its contents and a pull from the bottom
     * appends to it; it is only changed on the main thread, in showDetails.
     */
    private ArrayList<MesLounges> tousLoungesList = new ArrayList<>();
    /**
     * Staging list that parseData fills on the worker thread. It is cleared in onPreExecute and
     * again after the cached rows are published, so server rows are not appended on top of cached
     * ones.
     */
    private ArrayList<MesLounges> allTousLoungesList = new ArrayList<>();
    /**
     * Members of the lounge whose row is expanded. GetMembersDoInBackground empties it on start
     * and fills it on success, and getView renders it under the row at selectedPosition.
     */
    private ArrayList<TousLesMembers> membersList = new ArrayList<>();
    /**
     * Index of the expanded row in tousLoungesList, or -1 when no row shows its member panel.
     */
    private int selectedPosition = -1;

    /**
     * Internal file holding the raw JSON of the last non-empty unfiltered server response, read
     * back to show something before the network answers.
     */
    private final String ALL_CHASSE_CACHE_FILE = "all_chasse_cache_file.json";
    private String currentUserId = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.tous_les_layout, container, false);
        TextView all_chasse_tv = (TextView) rootView.findViewById(R.id.all_chasse_tv);
        currentUserId = PreferenceManager.getUserId(getActivity());

        close_icon = (ImageView) rootView.findViewById(R.id.close_icon);
        tous_search_editext = (EditText) rootView.findViewById(R.id.search_editext);
        pull_to_refresh_publication_lv = (PullToRefreshListView) rootView.findViewById(R.id.tousListView);
        // Pulling from the bottom edge only, so the refresh gesture loads the next page (offset =
        // rows shown) instead of reloading from the top.
        pull_to_refresh_publication_lv.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        tousLounges_listView = pull_to_refresh_publication_lv.getRefreshableView();
        tousLoungesAdapter = new TousLoungesAdapter(mActivity);
        tousLounges_listView.setAdapter(tousLoungesAdapter);

        pull_to_refresh_publication_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The two flags are cleared before fetching the next page. Offline, the pull
                // indicator must be stopped here by hand, because no task will call
                // onRefreshComplete.
                if (InternetConnection.isConnected(mActivity)) {
                    PreferenceManager.setParticipated(false, mActivity);
                    PreferenceManager.setLoungeCreated(false, mActivity);
                    // (false, true) means append the next page from the server, with no progress
                    // dialog and no cache read.
                    new GetTousLoungesAsyncTask(false, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    pull_to_refresh_publication_lv.onRefreshComplete();
                    CommonMethods.showToastNoNetwork(mActivity);
                }

            }
        });
        // Initial unfiltered load. options and avatarOptions are built after this call, but rows
        // render only from main-thread task callbacks, which run after onCreateView returns, so
        // both are set by then.
        loadData(null);
        imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Lounge photos: a circular placeholder while loading, for a missing URL and on failure;
        // corner radius 90; memory and disk caching. RGB_565 uses two bytes per pixel instead of
        // four.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty_circle_placeholder)
                .showImageForEmptyUri(R.drawable.empty_circle_placeholder)
                .showImageOnFail(R.drawable.empty_circle_placeholder).displayer(new RoundedBitmapDisplayer(90))
                .cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        // Same setup for member avatars in the expanded panel, with the avatar drawable as
        // placeholder.
        avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_circle)
                .showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle)
                .cacheInMemory(true).displayer(new RoundedBitmapDisplayer(90)).imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        // Clearing the search text also reloads the unfiltered list from offset 0, which shows the
        // cached copy first.
        close_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tous_search_editext.getText().clear();
                loadData(null);
            }
        });

        // Tapping the field shows the cursor and takes focus, in addition to the touch handling
        // below.
        tous_search_editext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tous_search_editext.setCursorVisible(true);
                tous_search_editext.requestFocus();
            }
        });

        tous_search_editext.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                tous_search_editext.setCursorVisible(true);
                tous_search_editext.requestFocus();
                return false;
            }
        });

        tous_search_editext.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        // Searches need at least 4 characters after trimming. Example: "abc "
                        // trims to 3 and only shows the toast, while "ab c" has 4 and is searched.
                        if (tous_search_editext.getText().toString().trim().length() < 4) {
                            Toast.makeText(mActivity, R.string.search_input_min_letter, Toast.LENGTH_SHORT).show();
                        } else {
                            imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
                            String query = null;
                            try {
                                // Form-style UTF-8 encoding of the untrimmed text, so spaces
                                // become "+" and non-ASCII characters become percent escapes. If
                                // encoding throws, query stays null and loadData fetches the
                                // unfiltered list.
                                query = URLEncoder.encode(tous_search_editext.getText().toString(), "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                Logger.e(TAG, "", e);
                            }
                            loadData(query);
                            // Marks the action as consumed only when a search actually started;
                            // short input returns false.
                            handled = true;
                        }
                        break;
                    default:
                        break;
                }
                return handled;
            }
        });

        tous_search_editext.addTextChangedListener(new TextWatcher() {

            // count is the number of characters just inserted, so the clear icon appears after
            // typing or pasting and is hidden after a deletion, even if text remains.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count > 0) {
                    close_icon.setVisibility(View.VISIBLE);
                } else {
                    close_icon.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Base-class setup of the common views and the lounge header bar. The lines below then
        // mark the search tab as the active one and the others as inactive.
        setupViews(rootView, true);
        handleChasseHeaderBar(rootView);

        all_chasse_tv.setTypeface(helevita_bold);

        ic_my_chasse.setImageResource(R.drawable.ic_mes_chasse_inactive);
        ic_search_chasse.setImageResource(R.drawable.ic_search_chasse_active);
        ic_history_chasse.setImageResource(R.drawable.ic_chasse_history_inactive);
        ic_chasse_setting.setImageResource(R.drawable.ic_chasse_setting_inactive);
        ic_chasse_invite.setImageResource(R.drawable.ic_invite_chasse_inactive);

        tv_my_chasse.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_search_chasse.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
        tv_history_chasse.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_invite_chasse.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Pending count read from preferences (0 when unset) and passed to the base class badge
        // each time the fragment returns to the foreground.
        int count = PreferenceUtils.getInt("CHASSE_NOTIFY_COUNT", 0, mActivity);
        showChasseRequestCount(count, false);
    }



    /**
     * Stores the filter before starting the task, because the task reads this.query. Offline, the
     * task still runs with isLoadFromServer false, so only the cache step can fill the list; that
     * step is skipped when a query is set, so an offline search shows nothing new.
     */
    private void loadData(String query) {
        this.query = query;
        if (ConnectivityUtils.isConnected(mActivity)) {
            new GetTousLoungesAsyncTask(true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new GetTousLoungesAsyncTask(true, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            CommonMethods.showToastNoNetwork(mActivity);
        }
    }

    @Override
    protected void showMyChasse() {
        onBackPress();
    }

    @Override
    protected void showChasseCommonSettings() {
        // Pops this fragment first, then adds the settings screen over content_frame with a
        // back-stack entry, so Back returns to the screen below rather than to this list. The
        // history and invite handlers below follow the same order.
        onBackPress();
        FragmentManager fm = mActivity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.content_frame, new ChasseCommonSettings(), "ChasseCommonSettings");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showHistoryChasse() {
        onBackPress();
        FragmentManager fm = mActivity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.content_frame, new MesChasseHistoryFragment(), "MesChasseHistoryFragment");
        ft.addToBackStack(null);
        ft.commit();
    }


    @Override
    protected void showChasseIntiveScreen() {
        onBackPress();
        FragmentManager fm = mActivity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.content_frame, new ChasseAcceptInviteFragment(), "ChasseAcceptInviteFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Reuses ViewMapFragment by wrapping the coordinates in a Publications object, with the lounge
     * name as the address label. The map is added, not replaced, so this list stays underneath and
     * comes back on Back.
     */
    private void openOnMap(String lat, String lng, String name) {
        FragmentManager fm = mActivity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
        Publications pubs = new Publications();
        pubs.setLati(lat);
        pubs.setLongi(lng);
        pubs.setAddress(name);
        ViewMapFragment mapFrag = ViewMapFragment.createInstance(pubs, NPConstants.FROM_CHASSE);
        ft.addToBackStack(null);
        ft.add(R.id.content_frame, mapFrag, "ViewMapFragment").commit();
    }

    /**
     * Reads the outer tousLoungesList and membersList directly, so both must only change on the
     * main thread and be followed by notifyDataSetChanged.
     */
    public class TousLoungesAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;

        public TousLoungesAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return tousLoungesList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the lounge; callers that need the lounge read
            // tousLoungesList themselves.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder viewHolder;
            // View-holder pattern: fonts are set once when a row is inflated, and recycled rows
            // only get their contents rebound below.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.tous_chasse_listitem, null);
                viewHolder = new ViewHolder();
                viewHolder.chassename_tv = (TextView) convertView.findViewById(R.id.chassename_tv);
                viewHolder.share_tv = (TextView) convertView.findViewById(R.id.share_tv);
                viewHolder.members_tv = (TextView) convertView.findViewById(R.id.members_tv);
                viewHolder.desc_tv = (TextView) convertView.findViewById(R.id.desc_tv);
                viewHolder.meet_date_title_tv = (TextView) convertView.findViewById(R.id.meet_date_title_tv);
                viewHolder.fin_date_title_tv = (TextView) convertView.findViewById(R.id.fin_date_title_tv);
                viewHolder.location_title_tv = (TextView) convertView.findViewById(R.id.location_title_tv);
                viewHolder.meet_date_tv = (TextView) convertView.findViewById(R.id.meet_date_tv);
                viewHolder.fin_date_tv = (TextView) convertView.findViewById(R.id.fin_date_tv);
                viewHolder.map_tv = (TextView) convertView.findViewById(R.id.map_tv);
                viewHolder.map_layout = (LinearLayout) convertView.findViewById(R.id.map_layout);
                viewHolder.participant_tv = (TextView) convertView.findViewById(R.id.participant_tv);
                viewHolder.rejoin_tv = (TextView) convertView.findViewById(R.id.rejoin_tv);
                viewHolder.profile_image = (ImageView) convertView.findViewById(R.id.profile_image);
                viewHolder.join_icon = (ImageView) convertView.findViewById(R.id.join_icon);
                viewHolder.members_layout = (LinearLayout) convertView.findViewById(R.id.members_layout);
                viewHolder.join_lounge_layout = (RelativeLayout) convertView.findViewById(R.id.join_lounge_layout);
                viewHolder.participant_layout = (RelativeLayout) convertView.findViewById(R.id.participant_layout);
                viewHolder.dynamic_layout = (RelativeLayout) convertView.findViewById(R.id.dynamic_layout);
                viewHolder.members_dynamicview = (LinearLayout) convertView.findViewById(R.id.members_dynamicview);
                viewHolder.map_layout = (LinearLayout) convertView.findViewById(R.id.map_layout);
                viewHolder.view6Layout = (RelativeLayout) convertView.findViewById(R.id.view6);

                viewHolder.chassename_tv.setTypeface(helevita_bold);
                viewHolder.meet_date_title_tv.setTypeface(helevita_bold);
                viewHolder.fin_date_title_tv.setTypeface(helevita_bold);
                viewHolder.location_title_tv.setTypeface(helevita_bold);
                viewHolder.map_tv.setTypeface(helevita_regular);
                viewHolder.share_tv.setTypeface(helevita_regular);
                viewHolder.desc_tv.setTypeface(helevita_regular);
                viewHolder.participant_tv.setTypeface(helevita_bold);
                viewHolder.rejoin_tv.setTypeface(helevita_bold);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // final so the click listeners created below can capture this row's lounge.
            final MesLounges lounges = tousLoungesList.get(position);
            String loungeName = lounges.getLoungeName();
            String loungeDesc = lounges.getDescription();
            String profileImgUrl = lounges.getPhoto();

            // Picks the join button's look and stores a tag that the click handler at the end of
            // getView switches on. Not connected gives "false" (ask to join). When connected,
            // subscriberAccess 0 gives "post lounge" (confirm, then validate), 1 gives "no action"
            // (grey, inert), and 2 or 3 give "true" (enter the lounge).
            if (lounges.isConnected() == true) {
                if (lounges.getSubscriberAccess() == 0) {
                    viewHolder.join_lounge_layout.setBackgroundResource(R.drawable.btn_chasse_bg);
                    viewHolder.rejoin_tv.setTextColor(Color.parseColor("#f3f3f3"));
                    viewHolder.rejoin_tv.setText(getString(R.string.tous_access_0_text));
                    viewHolder.rejoin_tv.setTag("post lounge");
                } else if (lounges.getSubscriberAccess() == 1) {
                    viewHolder.join_lounge_layout.setBackgroundResource(R.drawable.gray_btn_bg);
                    viewHolder.rejoin_tv.setText(getString(R.string.tous_access_1_text));
                    viewHolder.rejoin_tv.setTextColor(Color.parseColor("#787c7e"));
                    viewHolder.rejoin_tv.setTag("no action");
                } else if (lounges.getSubscriberAccess() == 2) {
                    viewHolder.join_lounge_layout.setBackgroundResource(R.drawable.btn_chasse_bg);
                    viewHolder.rejoin_tv.setTextColor(Color.parseColor("#f3f3f3"));
                    viewHolder.rejoin_tv.setText(getString(R.string.joined));
                    viewHolder.rejoin_tv.setTag("true");
                } else if (lounges.getSubscriberAccess() == 3) {
                    viewHolder.join_lounge_layout.setBackgroundResource(R.drawable.btn_chasse_bg);
                    viewHolder.rejoin_tv.setTextColor(Color.parseColor("#f3f3f3"));
                    viewHolder.rejoin_tv.setText(getString(R.string.joined));
                    viewHolder.rejoin_tv.setTag("true");
                }
            } else {
                viewHolder.join_lounge_layout.setBackgroundResource(R.drawable.btn_chasse_bg);
                viewHolder.rejoin_tv.setTextColor(Color.parseColor("#f3f3f3"));
                viewHolder.rejoin_tv.setText(getString(R.string.rejoindre));
                viewHolder.rejoin_tv.setTag("false");
            }

            if (loungeName != null) {
                // The server may send the literal text "null", which is treated the same as a
                // missing name.
                if (!loungeName.equals("null") && loungeName.length() > 0) {
                    viewHolder.chassename_tv.setText(loungeName);
                } else {
                    viewHolder.chassename_tv.setText("");
                }
            } else {
                viewHolder.chassename_tv.setText("");
            }
            if (loungeDesc != null) {
                viewHolder.desc_tv.setText(loungeDesc);
            } else {
                viewHolder.desc_tv.setText("");
            }

            // Prefers the meeting address text; falls back to "Lat. x Long. y" when only
            // coordinates exist, and hides the block when neither is present. Both variants open
            // the map with the stored coordinates.
            if (!TextUtils.isEmpty(lounges.getMeetingAddress()) && !lounges.getMeetingAddress().equals("null")) {
                viewHolder.map_layout.setVisibility(View.VISIBLE);
                viewHolder.map_tv.setText(lounges.getMeetingAddress());
                viewHolder.map_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openOnMap(lounges.getMeetingLat(), lounges.getMeetingLon(), lounges.getLoungeName());
                    }
                });
            } else if (!TextUtils.isEmpty(lounges.getMeetingLon()) && !TextUtils.isEmpty(lounges.getMeetingLat())) {
                viewHolder.map_layout.setVisibility(View.VISIBLE);
                viewHolder.map_tv.setText("Lat. " + lounges.getMeetingLat() + " Long. " + lounges.getMeetingLon());
                viewHolder.map_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openOnMap(lounges.getMeetingLat(), lounges.getMeetingLon(), lounges.getLoungeName());
                    }
                });
            } else {
                viewHolder.map_layout.setVisibility(View.GONE);
            }
            // Label chosen from the lounge's access level; other values leave the text as it was.
            if (lounges.getAccess() == 0) {
                viewHolder.share_tv.setText(getString(R.string.mes_private)); /*Private*/
            } else if (lounges.getAccess() == 1) {
                viewHolder.share_tv.setText(getString(R.string.mes_semi_private)); /*Semi private*/
            } else if (lounges.getAccess() == 2) {
                viewHolder.share_tv.setText(getString(R.string.mes_public));  /*Public*/
            }

            // Passing null for a missing photo still makes the loader show the empty-URI
            // placeholder, which replaces the image a recycled row was showing.
            if (profileImgUrl != null && profileImgUrl.length() != 0 && !profileImgUrl.equals("null"))
                imageLoader.displayImage(profileImgUrl, viewHolder.profile_image, options);
            else
                imageLoader.displayImage(null, viewHolder.profile_image, options);

            convertView.setPadding(0, 0, 0, getResources()
                    .getDimensionPixelSize(R.dimen.margin));

            // A date that fails to convert is logged here, so one bad value does not stop the rest
            // of the row from binding.
            try {

                String createdDate = lounges.getEndDate();

                // Empty, null or literal "null" dates clear the field; other values go through the
                // time-zone conversion before display.
                if (createdDate != null && createdDate.length() != 0 && createdDate != null && !createdDate.equals("null")) {
                    createdDate = DateUtils.convertFranceToLocalTime(createdDate);
                    viewHolder.fin_date_tv.setText(createdDate);
                } else {
                    viewHolder.fin_date_tv.setText("");
                }

                String meetDate = lounges.getMeetingDate();
                if (meetDate != null && meetDate.length() != 0 && meetDate != null && !meetDate.equals("null")) {
                    meetDate = DateUtils.convertFranceToLocalTime(meetDate);
                    viewHolder.meet_date_tv.setText(meetDate);
                } else {
                    viewHolder.meet_date_tv.setText("");
                }


            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
            // The expanded row is rebuilt on each bind: removeAllViews first, otherwise every
            // notifyDataSetChanged would stack another copy of the member views.
            if (position == selectedPosition) {
                viewHolder.view6Layout.setVisibility(View.VISIBLE);
                viewHolder.dynamic_layout.setVisibility(View.VISIBLE);
                viewHolder.members_dynamicview.removeAllViews();
                Logger.i(TAG, "Members size:" + membersList.size());
                for (int i = 0; i < membersList.size(); i++) {

                    // Copy of the loop index, needed because the click listener can only capture a
                    // final variable.
                    final int pos = i;
                    View inflate_view = inflater.inflate(R.layout.members_list_item, parent, false);
                    ImageView userImage = (ImageView) inflate_view.findViewById(R.id.user_profile_image);
                    ProgressBar progressBar = (ProgressBar) inflate_view.findViewById(R.id.progressBar);
                    TextView username_tv = (TextView) inflate_view.findViewById(R.id.username_tv);
                    final RelativeLayout ajouter_layout = (RelativeLayout) inflate_view.findViewById(R.id.ajouter_layout);
                    final ImageView ivAddIcon = (ImageView) inflate_view.findViewById(R.id.add_icon);

                    username_tv.setTypeface(helevita_bold);
                    username_tv.setText(membersList.get(i).getUserFullName());
                    username_tv.setTextColor(mActivity.getResources().getColor(R.color.chasse_actionbar));
                    ivAddIcon.setImageResource(R.drawable.chasse_ic_add_friend);
                    // The member photo path is relative, so the base image URL is prepended.
                    String userImageUrl = BaseWebService.getBaseImageUrl() + membersList.get(i).getUserPhoto();
                    progressBar.setVisibility(View.GONE);

                    if (userImageUrl.length() != 0 && userImageUrl != null && !userImageUrl.equals("null"))
                        imageLoader.displayImage(userImageUrl, userImage, avatarOptions);

                    ajouter_layout.setVisibility(View.GONE);
                    ajouter_layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A friend request is sent only for a member not yet marked as a
                            // friend; the member is looked up by the index captured at bind time.
                            if (!membersList.get(pos).isFriend()) {
                                if (InternetConnection.isConnected(getActivity())) {
                                    new AddFriendDoInBackground(membersList.get(pos).getUserId(), membersList.get(pos)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    showToastNoNetwork();
                                }
                            }
                        }
                    });
                    viewHolder.members_dynamicview.addView(inflate_view);
                }
            } else {
                viewHolder.view6Layout.setVisibility(View.GONE);
                viewHolder.dynamic_layout.setVisibility(View.GONE);
            }
            // viewHolder is assigned in two branches, so it is not effectively final; this final
            // copy lets the listeners below capture it.
            final ViewHolder holder = viewHolder;
            // Toggle: an open panel is hidden and the selection cleared; a closed one becomes the
            // selection and its members are fetched. The fetch task's notifyDataSetChanged then
            // rebinds this row with the members.
            viewHolder.participant_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.dynamic_layout.isShown()) {
                        holder.dynamic_layout.setVisibility(View.GONE);
                        selectedPosition = -1;
                    } else {
                        selectedPosition = position;
                        if (InternetConnection.isConnected(getActivity())) {
                            new GetMembersDoInBackground(lounges.getLoungeId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            showToastNoNetwork();
                        }
                    }
                }
            });
            viewHolder.join_lounge_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The tag set during binding decides the action; "no action" matches no
                    // branch, so a grey button does nothing.
                    if (holder.rejoin_tv.getTag().equals("false")) {
                        if (InternetConnection.isConnected(mActivity)) {
                            new AskToJoinLoungeAsyncTask(lounges).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            showToastNoNetwork();
                            return;
                        }
                    } else if (holder.rejoin_tv.getTag().equals("true")) {
                        enterMurChasse(lounges, lounges.getLoungeId());
                    } else if (holder.rejoin_tv.getTag().equals("post lounge")) {
                        // Asks the user to confirm before validating. Yes starts
                        // ValidateInvitationToLounge when online; No only closes the dialog.
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setTitle(getResources().getString(R.string.app_name));
                        builder.setMessage(getString(R.string.a_valider_alert_text, lounges.getLoungeName()));
                        builder.setCancelable(true);
                        builder.setPositiveButton(
                                getResources().getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (InternetConnection.isConnected(mActivity)) {
                                            new ValidateInvitationToLounge(lounges).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        } else {
                                            showToastNoNetwork();
                                            return;
                                        }
                                    }
                                }).setNegativeButton(
                                getResources().getString(R.string.no),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }

                }
            });

            return convertView;
        }

        /**
         * Caches the row's child views so findViewById runs only once per inflated row.
         */
        class ViewHolder {
            TextView chassename_tv, share_tv, desc_tv, meet_date_title_tv, fin_date_title_tv,
                    location_title_tv, meet_date_tv, fin_date_tv, map_tv, participant_tv, rejoin_tv, members_tv;
            ImageView profile_image, join_icon;
            LinearLayout members_layout, members_dynamicview, map_layout;
            RelativeLayout join_lounge_layout, participant_layout, dynamic_layout, view6Layout;
        }
    }


    /**
     * The two flags set the mode: (true, true) is a fresh load with the progress dialog, cache
     * first and then offset 0 from the server; (true, false) is cache only; (false, true) appends
     * the next page.
     */
    public class GetTousLoungesAsyncTask extends AsyncTask<Void, Void, Void> {

        private WebResponse response, loginResponse;
        private JSONObject jsonObj, jsonobj;
        private Intent intent;
        private boolean isFirstLoad;
        private boolean isLoadFromServer;
        /**
         * Lets the worker thread wait until onProgressUpdate has moved the cached rows into the
         * adapter list and cleared the staging list, before parseData refills that same list with
         * server rows.
         */
        private CountDownLatch progressShown;
        /**
         * Limits the after-login retry to one, so a second 401 does not start another recursive
         * call.
         */
        private boolean retried;


        public GetTousLoungesAsyncTask(boolean isFirstLoad, boolean isLoadFromServer) {
            this.isFirstLoad = isFirstLoad;
            this.isLoadFromServer = isLoadFromServer;
        }

        @Override
        protected void onPreExecute() {
            if (isFirstLoad)
                showProgressDialog(true, true);

            // Empties the staging list left over from an earlier task before this one fills it.
            if (allTousLoungesList.size() != 0) {
                allTousLoungesList.clear();
            }
            response = new WebResponse();
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // isAdded prevents touching views or resources after the fragment has been detached
            // while the request was running.
            if (isAdded()) {
                showDetails(isFirstLoad);
                showProgressDialog(false);
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            if (isAdded()) {
                // Shows the cached rows. The progress dialog is hidden only if something is now
                // visible, and the staging list is cleared so the server page replaces the cached
                // rows instead of being added to them.
                showDetails(isFirstLoad);
                if (tousLoungesList.size() > 0)
                    showProgressDialog(false);
                if (allTousLoungesList.size() != 0)
                    allTousLoungesList.clear();
            }
            // Counted down outside the isAdded check, so the waiting worker thread is released
            // even if the fragment was detached.
            progressShown.countDown();
        }

        public void getWebserviceDetails() {
            try {
                // Cache step, only for a first load without a filter. The cached JSON is parsed
                // and published, then the worker blocks until the main thread has shown it.
                if (isFirstLoad && TextUtils.isEmpty(query))
                {
                    response.content =loadCommonJsonFile(ALL_CHASSE_CACHE_FILE);
                    // A missing or empty cache file skips publishing, so the progress dialog stays
                    // until the server answers.
                    if(!TextUtils.isEmpty(response.content))
                    {
                        parseData();
                        progressShown = new CountDownLatch(1);
                        publishProgress();
                        progressShown.await();
                    }
                }

                if(isLoadFromServer) {

                    String url = getString(R.string.lounges_url);

                    // Pages of 20. A first load starts at offset 0; a later pull starts at the
                    // number of rows shown. Example: after two pages, 40 rows, the next request
                    // uses offset=40.
                    if (isFirstLoad) {
                        url += "?limit=" + 20 + "&offset=" + 0;
                    } else {
                        url += "?limit=" + 20 + "&offset=" + tousLoungesList.size();
                    }

                    if (!TextUtils.isEmpty(query))
                        url += "&filter=" + query; // already encoded when searched

                    response = BaseWebService.getInstance().get(url);

                    switch (response.code) {
                        case HttpURLConnection.HTTP_OK:

                            // An empty body leaves the staging list empty, which showDetails
                            // treats as no results.
                            if (!TextUtils.isEmpty(response.content)) {
                                parseData();

                                // Only a non-empty, unfiltered response is written to the cache
                                // file, so search results and empty pages never replace it.
                                if(isLoadFromServer && TextUtils.isEmpty(query) && allTousLoungesList.size()>0) {
                                    writeCommonJsonfile(ALL_CHASSE_CACHE_FILE,response.content);
                                }
                            }

                            break;
                        // Session expired. With saved credentials, log in again (Facebook or email
                        // form), save the returned profile, and re-run this whole method once. The
                        // re-run repeats the cache step as well.
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                            if (PreferenceManager.isSaveLogin(mActivity)) {
                                String loginUrl = null;
                                if (PreferenceManager.isFBLogin(mActivity)) {
                                    loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                            + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                    loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);

                                } else {
                                    loginUrl = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                            + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                    loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                                }

                                // A 503 during re-login means maintenance: this activity is closed
                                // and the maintenance screen opens in a fresh task.
                                if (loginResponse.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                                    mActivity.finish();
                                    Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    return;
                                }

                                if (loginResponse.code == HttpURLConnection.HTTP_OK) {
                                    if (!TextUtils.isEmpty(loginResponse.content)) {
                                        DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                        if (!retried) {
                                            retried = true;
                                            getWebserviceDetails();
                                        }
                                    }
                                } else if (loginResponse.code == HttpURLConnection.HTTP_UNAUTHORIZED || loginResponse.code == HttpURLConnection.HTTP_FORBIDDEN || loginResponse.code == HttpURLConnection.HTTP_NOT_FOUND) {
                                    PreferenceManager.setSessionID(null, mActivity);
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            mActivity.deConnect();
                                        }
                                    });
                                }

                            } else {
                                // Without saved credentials the user cannot be re-authenticated
                                // silently, so the session is cleared and deConnect is called.
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            }
                            break;
                        case HttpURLConnection.HTTP_UNAVAILABLE:
                            // finish plus NEW_TASK|CLEAR_TASK leaves only the maintenance screen
                            // in the back stack.
                            mActivity.finish();
                            intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            break;
                        case BaseWebService.NO_CONNECTION:
                            // For NO_CONNECTION, response.content carries the message to show.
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
         * Expects an object with a "lounges" array. Entries that parseLounges returns null for are
         * skipped, and rows are appended without clearing the list first.
         */
        private void parseData() throws JSONException {
            jsonobj = new JSONObject(response.content);
            JSONArray loungesArray = jsonobj.getJSONArray("lounges");
            for (int k = 0; k < loungesArray.length(); k++) {

                JSONObject jObj = loungesArray.getJSONObject(k);
                MesLounges lounges = DataParseUtils.parseLounges(jObj);
                if (lounges != null) {
                    allTousLoungesList.add(lounges);
                }
            }
        }

        /**
         * A first load replaces the list and scrolls to the top; a page load appends. With no
         * rows, a filtered first load clears the list so a search with no match shows empty, while
         * an unfiltered one keeps the current rows.
         */
        public void showDetails(boolean isFirstLoad) {
            if (allTousLoungesList != null && allTousLoungesList.size() > 0) {
                if (isFirstLoad) {
                    tousLoungesList.clear();
                }
                tousLoungesList.addAll(allTousLoungesList);
                tousLoungesAdapter.notifyDataSetChanged();
                if (isFirstLoad)
                    tousLounges_listView.setSelectionAfterHeaderView();
            } else if (isFirstLoad && !TextUtils.isEmpty(query)) {
                tousLoungesList.clear();
                tousLoungesAdapter.notifyDataSetChanged();
            }
            // Stops the pull indicator in every case, including empty results.
            pull_to_refresh_publication_lv.onRefreshComplete();
            Logger.i(TAG, "showDetails in TousLesGroupFragment: " + allTousLoungesList.size());
        }

    }

    /**
     * Confirms a pending invitation by sending a PUT with no body to lounges/{id}/users/{current
     * user id}/join. On success the lounge's subscriberAccess becomes 2, so its button switches to
     * enter, and the lounge is stored in HuntDB.
     */
    private class ValidateInvitationToLounge extends AsyncTask<Void, Void, Void> {
        private WebResponse response, loginResponse;
        private MesLounges lounges;
        private JSONObject jsonObj;
        private Intent intent;
        private boolean retried;


        public ValidateInvitationToLounge(MesLounges lounges) {
            this.lounges = lounges;

        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            // Starts at 400 so that, if the request throws before response is reassigned,
            // runPostExecute sees a non-OK code and changes nothing.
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
            // The dialog is hidden before the result is applied; both steps are skipped if the
            // fragment is gone.
            if (isAdded()) {
                showProgressDialog(false);
                runPostExecute();

            }
        }

        public void getWebserviceDetails() {
            try {
                String url = mActivity.getString(R.string.lounges_url) + "/" + lounges.getLoungeId() + "/" + mActivity.getString(R.string.users_url) + "/"
                        + PreferenceManager.getUserId(mActivity) + "/" + mActivity.getString(R.string.join_url1);
                response = BaseWebService.getInstance().put(url, null);
                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        if (PreferenceManager.isSaveLogin(mActivity)) {
                            String loginUrl = null;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);

                            } else {
                                loginUrl = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            }

                            if (loginResponse.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                return;
                            }

                            // Successful re-login saves the profile and repeats the PUT once;
                            // retried blocks a second round.
                            if (loginResponse.code == HttpURLConnection.HTTP_OK) {
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    if (!retried) {
                                        retried = true;
                                        getWebserviceDetails();
                                    }
                                }
                            } else if (loginResponse.code == HttpURLConnection.HTTP_UNAUTHORIZED || loginResponse.code == HttpURLConnection.HTTP_FORBIDDEN || loginResponse.code == HttpURLConnection.HTTP_NOT_FOUND) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                // Any other login result is shown as a toast using the login
                                // response body.
                                showToast(loginResponse.content);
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
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        // Any other status shows the server body as a toast.
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }

        }

        private void runPostExecute() {
            // On OK, the lounge object is changed in place; since the adapter list holds that same
            // object, notifyDataSetChanged redraws its row as joined.
            if (response.code == HttpURLConnection.HTTP_OK) {
                lounges.setSubscriberAccess(2);
                tousLoungesAdapter.notifyDataSetChanged();
                PreferenceManager.setLoungeCreated(true, mActivity);
                HuntDB.getInstance().add(lounges);
            }
        }
    }


    /**
     * Asks to join a lounge by sending a POST with no body to lounges/{current user
     * id}/join/{lounge id}. The result decides whether the lounge becomes pending or joined.
     */
    public class AskToJoinLoungeAsyncTask extends AsyncTask<Void, Void, Void> {
        private WebResponse response, loginResponse;
        private MesLounges lounges;
        private JSONObject jsonObj;
        private Intent intent;
        private boolean retried;

        public AskToJoinLoungeAsyncTask(MesLounges lounges) {
            this.lounges = lounges;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            // Non-OK default, so a failed or interrupted request leaves the lounge unchanged in
            // runPostExecute.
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
                // Applies the result before hiding the dialog, unlike ValidateInvitationToLounge.
                runPostExecute();
                showProgressDialog(false);
            }
        }

        public void getWebserviceDetails() {
            try {
                // The user id comes before the join segment and the lounge id after it, unlike the
                // validate URL, where the lounge id comes first.
                String url = getString(R.string.lounges_url) + "/" + PreferenceManager.getUserId(mActivity) + "/" + getString(R.string.join_url) + "/" + lounges.getLoungeId();
                response = BaseWebService.getInstance().post(url, null);
                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        if (PreferenceManager.isSaveLogin(mActivity)) {
                            String loginUrl = null;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);

                            } else {
                                loginUrl = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            }

                            if (loginResponse.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                return;
                            }

                            // After a successful re-login the POST is repeated once; a second 401
                            // does not loop because retried is already true.
                            if (loginResponse.code == HttpURLConnection.HTTP_OK) {
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    if (!retried) {
                                        retried = true;
                                        getWebserviceDetails();
                                    }
                                }
                            } else if (loginResponse.code == HttpURLConnection.HTTP_UNAUTHORIZED || loginResponse.code == HttpURLConnection.HTTP_FORBIDDEN || loginResponse.code == HttpURLConnection.HTTP_NOT_FOUND) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                showToast(loginResponse.content);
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
                    case HttpURLConnection.HTTP_UNAVAILABLE:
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
            try {
                if (response.code == HttpURLConnection.HTTP_OK) {

                    // Only reached from a "false" tag, so the lounge was not connected. A
                    // semi-private lounge (access 1) becomes pending: subscriberAccess 1, which
                    // the adapter shows as grey "no action". Any other access becomes joined (2)
                    // and is stored in HuntDB.
                    if (lounges.isConnected() == false && lounges.getAccess() == 1) {
                        lounges.setSubscriberAccess(1);
                        lounges.setConnected(true);
                    } else {
                        lounges.setSubscriberAccess(2);
                        lounges.setConnected(true);
                        HuntDB.getInstance().add(lounges);
                    }
                    tousLoungesAdapter.notifyDataSetChanged();

                    // Semi-private lounges get the pending alert. Others get the joined alert with
                    // the lounge name, and the created flag is set; example: a public lounge shows
                    // the joined message and sets the flag.
                    if (lounges.getAccess() == 1) {
                        CommonMethods.showAlertMessage(mActivity, R.string.join_alert_semi_prive_title, R.string.join_alert_semi_prive, false);
                    } else {
                        CommonMethods.showAlertMessage(mActivity, getString(R.string.joined_alert_title), getString(R.string.joined_alert_text, lounges.getLoungeName()), false);
                        PreferenceManager.setLoungeCreated(true, mActivity);
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }
    }

    /**
     * Loads the lounge's subscribers (GET lounges/{id}/subscribers/friend?all=1, reading the
     * "subscribers" array) for the row expanded in the adapter.
     */
    public class GetMembersDoInBackground extends AsyncTask<Void, Void, Void> {

        private WebResponse response, loginResponse;
        private JSONObject jsonObj, jsonobj;
        private Intent intent;
        private int loungeID;
        /**
         * Filled on the worker thread and copied into membersList only on the main thread, so the
         * adapter never reads a list being changed in the background.
         */
        private ArrayList<TousLesMembers> fetchedMembers = new ArrayList<>();
        private boolean retried;
        public GetMembersDoInBackground(int loungeID) {
            this.loungeID=loungeID;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
            // Emptied immediately, so a failed fetch leaves the expanded panel with no members
            // rather than those of a previously opened lounge.
            membersList.clear();
            response = new WebResponse();
            response.code = 400;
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
                String url = getString(R.string.lounges_url) + "/"+loungeID+"/"+getString(R.string.subscribers_url) + "/friend?all=1";
                response = BaseWebService.getInstance().get(url);
                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        // A malformed body throws into the outer catch. The members parsed so far
                        // are kept, and since the code is still 200 they are shown.
                        jsonobj = new JSONObject(response.content);
                        JSONArray subscribersArray = jsonobj.getJSONArray("subscribers");
                        for (int k = 0; k < subscribersArray.length(); k++) {

                            JSONObject jObj = subscribersArray.getJSONObject(k);
                            TousLesMembers member = DataParseUtils.parseTousLesMember(jObj);
                            // Entries that parseTousLesMember returns null for are skipped.
                            if (member != null)
                                fetchedMembers.add(member);

                        }
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        if (PreferenceManager.isSaveLogin(mActivity)) {
                            String loginUrl = null;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);

                            } else {
                                loginUrl = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            }

                            if (loginResponse.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                return;
                            }

                            if (loginResponse.code == HttpURLConnection.HTTP_OK) {
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    if (!retried) {
                                        retried = true;
                                        // Re-running repeats the GET; fetchedMembers is not
                                        // cleared, so the retry appends to anything already
                                        // collected, which is nothing after a 401.
                                        getWebserviceDetails();
                                    }
                                }
                            } else if (loginResponse.code == HttpURLConnection.HTTP_UNAUTHORIZED || loginResponse.code == HttpURLConnection.HTTP_FORBIDDEN || loginResponse.code == HttpURLConnection.HTTP_NOT_FOUND) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                showToast(loginResponse.content);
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
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    case BaseWebService.NO_CONNECTION:
                        showToast(response.content);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

        public void showDetails() {
            // Only an OK response publishes members; the rebind then renders them under the row at
            // selectedPosition.
            if (response.code == HttpURLConnection.HTTP_OK) {
                membersList.addAll(fetchedMembers);
                tousLoungesAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sends a friend request with a POST to users/{id}/friendship/ask and the JSON body
     * {"type":"1"}. After success it confirms with a dialog, and marks the member as a friend when
     * the user taps OK.
     */
    public class AddFriendDoInBackground extends AsyncTask<Void, Void, Void> {

        private WebResponse response, loginResponse;
        private JSONObject jsonObj, jsonobj;
        private Intent intent;
        private String userID;
        private TousLesMembers members;
        private boolean retried;

        /**
         * The member object is kept so its friend flag can be updated in place after success.
         */
        public AddFriendDoInBackground(String userID, TousLesMembers member) {
            this.userID = userID;
            this.members = member;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
            response = new WebResponse();
            response.code = 400;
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
                String url = getString(R.string.users_url) + "/" + userID + "/" + getString(R.string.friendship_url) + "/" + getString(R.string.ask_url);
                // The body is built with JSONObject, so the value is sent as the string "1".
                JSONObject data = new JSONObject();
                data.put("type", "1");
                response = BaseWebService.getInstance().post(url, data.toString());
                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        if (PreferenceManager.isSaveLogin(mActivity)) {
                            String loginUrl = null;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);

                            } else {
                                loginUrl = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            }

                            if (loginResponse.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                return;
                            }

                            // After a successful re-login the request is sent again once, guarded
                            // by retried.
                            if (loginResponse.code == HttpURLConnection.HTTP_OK) {
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    if (!retried) {
                                        retried = true;
                                        getWebserviceDetails();
                                    }
                                }
                            } else if (loginResponse.code == HttpURLConnection.HTTP_UNAUTHORIZED || loginResponse.code == HttpURLConnection.HTTP_FORBIDDEN || loginResponse.code == HttpURLConnection.HTTP_NOT_FOUND) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                showToast(loginResponse.content);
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
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        // Any other status shows the server body as a toast.
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

        public void showDetails() {
            try {
                // Nothing is shown for non-OK codes; the error toast was already raised in
                // getWebserviceDetails.
                if (response.code == HttpURLConnection.HTTP_OK) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(getResources().getString(R.string.app_name));
                    builder.setMessage(getResources().getString(R.string.add_friend_alert));
                    // Cancelable, so closing without tapping OK leaves the member's friend flag
                    // false, and a later tap can send the request again.
                    builder.setCancelable(true);
                    builder.setPositiveButton(
                            getResources().getString(R.string.ok).toUpperCase(),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The flag changes only when OK is tapped; the adapter refresh
                                    // then rebuilds the expanded panel with the updated member.
                                    members.setFriend(true);
                                    tousLoungesAdapter.notifyDataSetChanged();

                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();



                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }
    }
}
