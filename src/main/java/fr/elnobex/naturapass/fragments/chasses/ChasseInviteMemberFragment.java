/*
 * Lets the user search other users by keyword, tick some of them and invite the ticked ones to the
 * lounge whose id is in loungeID, or invite people by e-mail with a message. onCreateView wires
 * the listeners. A search (button or keyboard search action, at least 4 trimmed characters) goes
 * through doSearchAction to GetMembersDoInBackround, which fills friendsList on a background
 * thread and then, on the UI thread, copies it into searchFriendsList, the list the adapter shows.
 * Scrolling to the end raises postLimit by 10 and repeats the search from offset 0, so each page
 * reloads the whole longer list. The continue layout posts the ticked rows through
 * InviteFriendDoInBackground, and the send layout posts the e-mail form through
 * InviteToGroupByMailDoInBackround. Each task answers a 401 by logging in again with saved
 * credentials and retrying once, and a 503 by opening MaintenanceActivity.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.net.Uri;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.FriendsList;
import fr.elnobex.naturapass.bean.TousLesMembers;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChasseInviteMemberFragment extends CreateChasseBaseFragment {

    private ImageView close_icon;
    private TextView etape_title_tv, etape_desc_tv, no_data_tv, suivant_tv, nodata_desc_tv, envoyer_tv;
    private ListView friendsListView;
    private EditText search_editext, emails_edt, message_edt;
    private RelativeLayout list_layout, layout_publier;
    private FriendsListAdapter listAdapter;
    private InputMethodManager imm;
    /**
     * Raw result page of the latest search, rebuilt and sorted by name on the background thread;
     * the adapter never reads it directly.
     */
    private ArrayList<FriendsList> friendsList = new ArrayList<FriendsList>();
    /**
     * Rows the adapter shows and the list handed to the invite task; replaced only on the UI
     * thread, from friendsList, after a search returns 200.
     */
    private ArrayList<FriendsList> searchFriendsList = new ArrayList<FriendsList>();
    /**
     * True while the soft keyboard is judged open by the global layout listener; the close icon
     * reads it to decide whether toggling the keyboard would close it or open it.
     */
    private boolean keyBoard = false;
    private DisplayImageOptions avatarOptions;
    private LinearLayout no_data_layout, layout_send;
    private final int SELECT_ALL = -1;
    /**
     * Number of results asked of the server; it starts at 10 and grows by 10 each time the list is
     * scrolled to its end. doSearchAction does not reset it, so a new keyword is fetched with
     * whatever limit earlier scrolling reached.
     */
    private int postLimit = 10;
    private RelativeLayout myLayout;
    private String from = "";

    /**
     * JSON passed in the fragment arguments; getMembers reads its "subscribers" array into
     * membersList.
     */
    private String membersJSONString = "";
    private ArrayList<TousLesMembers> membersList = new ArrayList<TousLesMembers>();
    /**
     * Makes getMembers run only once per fragment, on the first search task, rather than on every
     * search or page.
     */
    private boolean isLoadedMember = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.create_chasse_invite_member_layout, container, false);

        etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);
        etape_desc_tv = (TextView) rootView.findViewById(R.id.etape_desc_tv);
        no_data_tv = (TextView) rootView.findViewById(R.id.no_data_tv);
        suivant_tv = (TextView) rootView.findViewById(R.id.suivant_tv);
        nodata_desc_tv = (TextView) rootView.findViewById(R.id.nodata_desc_tv);
        envoyer_tv = (TextView) rootView.findViewById(R.id.envoyer_tv);
        friendsListView = (ListView) rootView.findViewById(R.id.friends_listview);
        search_editext = (EditText) rootView.findViewById(R.id.search_editext);
        emails_edt = (EditText) rootView.findViewById(R.id.emails_edt);
        message_edt = (EditText) rootView.findViewById(R.id.message_edt);
        close_icon = (ImageView) rootView.findViewById(R.id.close_icon);
        ImageView btn_search = (ImageView) rootView.findViewById(R.id.btn_search);
        list_layout = (RelativeLayout) rootView.findViewById(R.id.listlayout);
        no_data_layout = (LinearLayout) rootView.findViewById(R.id.no_data_layout);
        layout_publier = (RelativeLayout) rootView.findViewById(R.id.layout_continue);
        layout_send = (LinearLayout) rootView.findViewById(R.id.layout_send);

        // Shows the round avatar placeholder while loading, for an empty URL and on failure,
        // rounds the picture with radius 90, and caches in memory and on disk; RGB_565 stores 2
        // bytes per pixel instead of the 4 of ARGB_8888.
        avatarOptions = new DisplayImageOptions.Builder()//
                .showImageOnLoading(R.drawable.avatar_circle)//
                .showImageForEmptyUri(R.drawable.avatar_circle)//
                .showImageOnFail(R.drawable.avatar_circle)//
                .cacheInMemory(true)//
                .displayer(new RoundedBitmapDisplayer(90))//
                .imageScaleType(ImageScaleType.EXACTLY)//
                .cacheOnDisk(true)//
                .considerExifParams(true)//
                .bitmapConfig(Bitmap.Config.RGB_565)//
                .build();

        // loungeID is read from the "chasseID" key and falls back to 0 when absent; the invite
        // URLs and the flag passed to handleHeaderBotton below both use it.
        if (getArguments() != null) {
            loungeID = getArguments().getInt("chasseID", 0);
            from = getArguments().getString("from");
            membersJSONString = getArguments().getString("membersJSONString");
        }

        listAdapter = new FriendsListAdapter();
        friendsListView.setAdapter(listAdapter);
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Loads the next page when the list stops at its end. With 10 rows shown, count is 10 and
        // the last visible position 9 meets 9 >= 9, so postLimit becomes 20 and the search is
        // re-sent with limit=20&offset=0, replacing the list with up to 20 rows.
        friendsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fewer than 10 results means the server had no more to give, so no further page
                // is requested.
                if (scrollState == SCROLL_STATE_IDLE && friendsList.size() >= 10) {
                    if (view.getLastVisiblePosition() >= view.getCount() - 1) {
                        if (InternetConnection.isConnected(getActivity())) {
                            postLimit += 10;
                            // Uses the text currently in the box, which may have been edited since
                            // the last search ran.
                            String search_text = search_editext.getText().toString().trim();
                            new GetMembersDoInBackround(search_text).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            CommonMethods.showAlertNoNetwork(getActivity(), false);
                        }
                    }
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        search_editext.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                search_editext.setCursorVisible(true);
                imm.showSoftInput(search_editext, 0);

            }
        });

        // Returning false leaves the touch to the EditText's own handling, so focus and cursor
        // placement still happen.
        search_editext.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                search_editext.setCursorVisible(true);
                imm.showSoftInput(search_editext, 0);
                return false;
            }
        });

        // Handles the keyboard's search key; it returns true only when a search is started, so a
        // rejected input falls back to the default action handling.
        search_editext.setOnEditorActionListener(new OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The length is taken after trimming: " abc " counts as 3 and is refused with
                    // a toast, "abcd" counts as 4 and is searched.
                    if (search_editext.getText().toString().trim().length() < 4) {
                        Toast.makeText(mActivity, R.string.search_input_min_letter, Toast.LENGTH_SHORT).show();
                    } else {
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        doSearchAction();
                        handled = true;
                    }
                }
                return handled;
            }
        });

        btn_search.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (search_editext.getText().toString().trim().length() < 4) {
                    Toast.makeText(mActivity, R.string.search_input_min_letter, Toast.LENGTH_SHORT).show();
                } else {
                    // Unlike the keyboard action, this path hides the keyboard explicitly rather
                    // than toggling it, since the button may be pressed while the keyboard is
                    // already closed.
                    imm.hideSoftInputFromWindow(search_editext.getWindowToken(), 0);
                    doSearchAction();
                }
            }
        });

        // Clears only the search text and icon; the rows of the last search stay in the list.
        close_icon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                search_editext.getText().clear();
                close_icon.setVisibility(View.GONE);
                // A toggle would open the keyboard if it were closed, so it is sent only while
                // keyBoard says it is open.
                if (keyBoard) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
                search_editext.setCursorVisible(false);
            }
        });

        myLayout = (RelativeLayout) rootView.findViewById(R.id.myLayout);
        myLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Compares the whole window height with this layout's height. With a root of 1920
                // px and a layout of 1000 px the difference 920 exceeds 640, so the keyboard
                // counts as open; a layout of 1800 px gives 120 and counts as closed.
                int heightDiff = myLayout.getRootView().getHeight() - myLayout.getHeight();
                if (heightDiff > myLayout.getRootView().getHeight() / 3) {
                    keyBoard = true;
                } else {
                    keyBoard = false;
                }
            }
        });

        // The selected state of this layout acts as the enable flag for sending: it starts off,
        // turns on after a non-empty search or any tick change, and turns off after an empty
        // search.
        layout_publier.setSelected(false);
        layout_publier.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (layout_publier.isSelected()) {
                    if (InternetConnection.isConnected(getActivity())) {
                        // Passes searchFriendsList itself, the list the adapter shows, so the task
                        // sees the ticks as they stand when it runs.
                        new InviteFriendDoInBackground(searchFriendsList).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        CommonMethods.showToastNoNetwork(mActivity);
                    }
                }
            }
        });

        layout_send.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                executeInviteByEmail();
            }
        });

        // Base class helpers build the shared header and views; the boolean passed first is true
        // only when a lounge id was received.
        handleHeaderBotton(rootView, loungeID > 0);
        setupViews(rootView, true);

        etape_title_tv.setTypeface(helevita_bold);
        suivant_tv.setTypeface(helevita_bold);
        envoyer_tv.setTypeface(helevita_bold);

        return rootView;
    }

    /**
     * Rebuilds membersList from membersJSONString on the background thread. An empty string leaves
     * the list empty; entries the parser returns as null are skipped; a JSON error is printed and
     * keeps the members parsed before it.
     */
    private void getMembers() {
        membersList.clear();
        if (!TextUtils.isEmpty(membersJSONString)) {
            try {
                JSONObject jobj = new JSONObject(membersJSONString);
                JSONArray jar1 = jobj.getJSONArray("subscribers");
                for (int k = 0; k < jar1.length(); k++) {
                    JSONObject jObj = jar1.getJSONObject(k);
                    TousLesMembers member = DataParseUtils.parseTousLesGroupMember(jObj);
                    if (member != null) {
                        membersList.add(member);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true at the first member whose user id equals the friend's id, ignoring case, and as
     * a side effect ticks that friend; with no match the friend is left as it was.
     */
    private boolean checkIfAlreadyMember(FriendsList friend) {
        for (int i = 0; i < membersList.size(); i++) {
            TousLesMembers member = membersList.get(i);
            if (member.getUserId().equalsIgnoreCase(friend.getId())) {
                friend.setSelected(true);
                return true;
            }
        }
        return false;
    }

    // -----------------------------------------------------------------------------
    // Method handling the search button
    // -----------------------------------------------------------------------------
    private void doSearchAction() {
        // Both lists are cleared and the adapter notified before the request starts, so old rows
        // disappear at once instead of staying until the reply.
        String search_text = search_editext.getText().toString().trim();
        searchFriendsList.clear();
        friendsList.clear();
        listAdapter.notifyDataSetChanged();
        if (search_text.length() >= 1) {
            close_icon.setVisibility(View.VISIBLE);
            if (InternetConnection.isConnected(getActivity())) {
                new GetMembersDoInBackround(search_text).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                CommonMethods.showAlertNoNetwork(getActivity(), false);
            }
        } else {
            // With no text, the box is reset instead of sending an empty query.
            search_editext.getText().clear();
            close_icon.setVisibility(View.GONE);
            search_editext.setCursorVisible(false);
        }
    }

    // ------------------------------------------------------------------------
    // Execute invite user by email
    // ------------------------------------------------------------------------
    private void executeInviteByEmail() {
        // Both fields are checked after trimming; a message of only spaces counts as empty. The
        // address text is sent as one string, with no splitting or checking here.
        if (emails_edt.getText().toString().trim().length() == 0 || message_edt.getText().toString().trim().length() == 0) {
            CommonMethods.showAlertMessage(getActivity(), R.string.app_name, R.string.enter_all_fields, false);
        } else {
            if (InternetConnection.isConnected(getActivity())) {
                new InviteToGroupByMailDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                CommonMethods.showAlertNoNetwork(getActivity(), false);
            }
        }
    }

    /********************************************************
     * Adapter listing the found users with a selection check box.
     ******************************************************/
    public class FriendsListAdapter extends BaseAdapter {
        /**
         * Inflater is fetched once when the adapter is built, from the host activity held by the
         * base class.
         */
        private LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            // Counts searchFriendsList, so the list only changes after runPostExecute copies a new
            // page into it.
            return searchFriendsList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the row object; callers needing the row read
            // searchFriendsList.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are recycled through ViewHolder tags so findViewById runs only when a new
            // row is inflated.
            final ViewHolder mViewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.chasse_members_list_item, parent, false);
                mViewHolder = new ViewHolder();
                mViewHolder.userImage = (ImageView) convertView.findViewById(R.id.user_profile_image);
                mViewHolder.username_tv = (TextView) convertView.findViewById(R.id.username_tv);
                mViewHolder.check_box = (ImageView) convertView.findViewById(R.id.check_box);
                mViewHolder.username_tv.setTypeface(helevita_bold);
                convertView.setTag(mViewHolder);

            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }

            final FriendsList friend = searchFriendsList.get(position);
            mViewHolder.username_tv.setText(friend.getFullname());

            // Picture paths are relative and get the base image URL prefixed; the image is loaded
            // only when the path is non-null, non-empty and not the literal text "null".
            String userImageUrl = BaseWebService.getBaseImageUrl() + friend.getProfilepicture();
            if (friend.getProfilepicture() != null && friend.getProfilepicture().length() != 0 && !friend.getProfilepicture().equals("null")) {
                imageLoader.displayImage(userImageUrl, mViewHolder.userImage, avatarOptions);
            }

            // The tick is redrawn from the model on every bind, so a recycled row shows the state
            // of its current friend.
            mViewHolder.check_box.setSelected(friend.isSelected());
            // Tapping the box flips the friend's tick and enables sending. Sending is enabled even
            // when the last tick is removed; the invite task then finds no ticked row, sends
            // nothing and leaves the screen.
            mViewHolder.check_box.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    friend.setSelected(!friend.isSelected());
                    layout_publier.setSelected(true);
                    listAdapter.notifyDataSetChanged();
                }
            });

            // A tap anywhere on the row has the same effect as tapping its check box.
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    friend.setSelected(!friend.isSelected());
                    layout_publier.setSelected(true);
                    listAdapter.notifyDataSetChanged();
                }
            });

            return convertView;
        }

        class ViewHolder {
            ImageView userImage, check_box;
            TextView username_tv;
        }
    }

    // ---------------------------------------------------------------
    // Webservice call searching users by keyword
    // ---------------------------------------------------------------
    private class GetMembersDoInBackround extends AsyncTask<Void, Void, Void> {
        JSONObject jsonObj;
        WebResponse response;
        WebResponse loginResponse;
        String keyword = "";
        /**
         * Limits the re-login retry to one per task, so a session that keeps failing cannot loop.
         */
        private boolean retried;

        public GetMembersDoInBackround(String keyword) {
            this.keyword = keyword;
        }

        @Override
        protected void onPreExecute() {
            // A fresh response object means runPostExecute never reads null even if the background
            // work throws before the request is made.
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The member list is parsed here, off the UI thread, and only by the first search
                // task.
                if (!isLoadedMember) {
                    getMembers();
                    isLoadedMember = true;
                }
                getWebserviceDetails();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The fragment may have been detached while the request ran; its views and resources
            // are then not touched.
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }

        /**
         * Sends the search request and, for a 200, replaces friendsList with the sorted results.
         * It is re-entered once after a successful re-login, and each call overwrites response, so
         * runPostExecute sees the last attempt.
         */
        public void getWebserviceDetails() {
            if (isAdded()) {
                try {
                    // URLEncoder turns spaces into "+": keyword "chasse bois" with postLimit 20
                    // gives users_url + "/search?q=chasse+bois&limit=20&offset=0".
                    String url = getString(R.string.users_url) + "/search" + "?q=" + URLEncoder.encode(keyword, "UTF-8") + "&limit=" + postLimit + "&offset=0";
                    response = BaseWebService.getInstance().get(url);
                    switch (response.code) {
                        case 200:

                            JSONObject jObj = new JSONObject(response.content);
                            // The "users" value is read as a string and parsed again as an array.
                            JSONArray jArr = new JSONArray(jObj.getString("users"));
                            // Cleared on the background thread; the list view is unaffected
                            // because the adapter reads searchFriendsList.
                            friendsList.clear();
                            for (int i = 0; i < jArr.length(); i++) {
                                JSONObject jObjFriends = jArr.getJSONObject(i);
                                FriendsList friend = DataParseUtils.parseFriendsList(jObjFriends);
                                if (friend != null) {
                                    friendsList.add(friend);
                                }
                            }

                            if (friendsList.size() > 0) {
                                Comparator<FriendsList> nameComparator = new Comparator<FriendsList>() {
                                    public int compare(FriendsList s1, FriendsList s2) {
                                        // First and last names are upper-cased in Locale.US and
                                        // joined with no separator, so "Ann Eby" and "Anne By"
                                        // both give "ANNEBY" and compare equal; Collections.sort
                                        // is stable, so such ties keep the server's order.
                                        String name1 = s1.getFirstName().toUpperCase(Locale.US) + s1.getLastName().toUpperCase(Locale.US);
                                        String name2 = s2.getFirstName().toUpperCase(Locale.US) + s2.getLastName().toUpperCase(Locale.US);
                                        return name1.compareTo(name2);
                                    }
                                };
                                Collections.sort(friendsList, nameComparator);
                            }

                            break;

                        // Session rejected. Without saved login the session is cleared and the
                        // user signed out on the UI thread; with saved login the app logs in again
                        // by Facebook id or by e-mail and password, without a session.
                        case 401:
                            // Check if User login details are saved
                            if (!PreferenceManager.isSaveLogin(getActivity())) {
                                // Delete Session When Not getting Success Response from Server
                                PreferenceManager.setSessionID(null, getActivity());
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                if (PreferenceManager.isFBLogin(mActivity)) {

                                    String loadUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);

                                    loginResponse = BaseWebService.getInstance().getWithoutSession(loadUrl);
                                } else {

                                    String loadUrl = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);

                                    loginResponse = BaseWebService.getInstance().getWithoutSession(loadUrl);
                                }
                                // Server in maintenance during re-login: the activity is closed
                                // and MaintenanceActivity opened in a new, cleared task.
                                if (loginResponse.code == 503) {
                                    mActivity.finish();
                                    Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                } else if (loginResponse.code == 200) {
                                    if (!TextUtils.isEmpty(loginResponse.content)) {
                                        DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                        // Retry the search with the renewed session
                                        if (!retried) {
                                            retried = true;
                                            getWebserviceDetails();
                                        }
                                    }

                                } else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
                                    // Delete Session When Not getting Success
                                    // Response from Server
                                    PreferenceManager.setSessionID(null, mActivity);
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mActivity.deConnect();
                                        }
                                    });
                                } else {
                                    // Any other re-login code shows the server's content as a
                                    // toast.
                                    showToast(loginResponse.content);
                                }
                            }
                            break;
                        // Maintenance on the search itself is handled as for re-login: close this
                        // activity and open MaintenanceActivity in a cleared task.
                        case 503:
                            mActivity.finish();
                            Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            break;
                        case BaseWebService.NO_CONNECTION:
                            showToast(response.content);
                            break;
                        // Other codes leave the list as it was, since runPostExecute only acts on
                        // 200.
                        default:
                            break;
                    }

                } catch (Exception e) {
                    Logger.e(this.getClass().getName(), "", e);
                }
            }
        }

        /**
         * Runs on the UI thread after a search. Only a 200 changes the screen: ticks on shown rows
         * are carried to matching ids in the new page, the page replaces searchFriendsList, and
         * the empty-result or list layout is shown.
         */
        public void runPostExecute() {
            try {
                if (response.code == 200) {

                    for (FriendsList friend : friendsList) {// a longer page keeps the ticks of the rows shown
                        // Matching is by id; if row 5 is ticked and the new page of 20 also
                        // contains id 5, that row stays ticked, while ticks on rows not in the new
                        // page are dropped.
                        for (FriendsList shown : searchFriendsList) {
                            if (shown.isSelected() && shown.getId().equals(friend.getId())) {
                                friend.setSelected(true);
                            }
                        }
                    }
                    // The copy happens here, on the UI thread, so the adapter's list never changes
                    // while the background work runs.
                    searchFriendsList.clear();
                    searchFriendsList.addAll(friendsList);

                    // An empty page shows the no-data view and disables sending; a non-empty one
                    // enables sending even when no row is ticked.
                    if (friendsList.size() == 0) {
                        no_data_layout.setVisibility(View.VISIBLE);
                        list_layout.setVisibility(View.GONE);
                        layout_publier.setSelected(false);
                    } else {
                        no_data_layout.setVisibility(View.GONE);
                        list_layout.setVisibility(View.VISIBLE);
                        listAdapter.notifyDataSetChanged();
                        layout_publier.setSelected(true);
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // ---------------------------------------------------------------
    // Webservice call inviting the selected users to the lounge
    // ---------------------------------------------------------------
    public class InviteFriendDoInBackground extends AsyncTask<Void, Integer, Void> {
        WebResponse response;
        WebResponse loginResponse;
        JSONObject jsonObj, jsonobj;
        /**
         * Same list object as searchFriendsList when started from the continue button.
         */
        ArrayList<FriendsList> friends;

        /**
         * Marks that no request was made; showDetails then leaves the screen. The value stays when
         * no row is ticked or when building the request throws.
         */
        private final int DO_NOTHING = -100;
        /**
         * Count of ticked ids put in the request, shown in the success message.
         */
        int sentNum = 0;
        private boolean retried;

        public InviteFriendDoInBackground(ArrayList<FriendsList> friends) {
            this.friends = friends;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
            response = new WebResponse();
            response.code = DO_NOTHING;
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
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                showDetails();
                showProgressDialog(false);
            }
        }

        /**
         * Ticks the row at the given index of friendsList, appends a member with that user id and
         * access 0 to membersList, and redraws the list; an index out of range is caught and
         * printed.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            try {
                friendsList.get(progress[0]).setSelected(true);

                TousLesMembers member = new TousLesMembers();
                member.setUserId(friendsList.get(progress[0]).getId());
                member.setAccess(0);
                membersList.add(member);

                listAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Builds the body from the ticked rows and posts it. Ticked ids "12" and "40" give
         * {"lounge":{"subscribers":[12,40]}} and sentNum 2. An id that is not a number throws
         * NumberFormatException, caught below, which leaves the response at DO_NOTHING.
         */
        public void getWebserviceDetails() {
            try {
                // Counted anew when retried after a re-login
                sentNum = 0;
                JSONObject lounge = new JSONObject();
                JSONObject loungeBody = new JSONObject();

                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < friends.size(); i++) {
                    if (friends.get(i).isSelected()) {
                        jsonArray.put(Integer.valueOf(friends.get(i).getId()));
                        sentNum++;
                    }
                }

                /* set jsonarray */
                if (jsonArray.length() > 0) {

                    loungeBody.put("subscribers", jsonArray);
                    lounge.put("lounge", loungeBody);

                    // The join endpoint is lounges_url + "/" + loungeID + "/" + join_url +
                    // "/multiples".
                    String url = getString(R.string.lounges_url) + "/" + loungeID + "/" + getString(R.string.join_url) + "/multiples";
                    response = BaseWebService.getInstance().post(url, lounge.toString());

                    switch (response.code) {
                        case 200:
                            break;

                        // Same session recovery as the search task; a successful re-login rebuilds
                        // the body and posts it once more.
                        case 401:
                            // Check if User login details are saved
                            if (!PreferenceManager.isSaveLogin(getActivity())) {
                                // Delete Session When Not getting Success Response from Server
                                PreferenceManager.setSessionID(null, getActivity());
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                if (PreferenceManager.isFBLogin(mActivity)) {

                                    String loadUrl = getString(R.string.getUserFacebookLoginAction_url) +
                                            "facebookid=" + PreferenceManager.getFBUserId(mActivity) +
                                            "&device=" + getString(R.string.android) +
                                            "&identifier=" + PreferenceManager.getDeviceToken(mActivity) +
                                            "&authorized=1" +
                                            "&name=" + PreferenceManager.getDeviceName(mActivity);

                                    loginResponse = BaseWebService.getInstance().getWithoutSession(loadUrl);
                                } else {

                                    String loadUrl = getString(R.string.login_url) +
                                            "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) +
                                            "&password=" + PreferenceManager.getLoginPassword(mActivity) +
                                            "&device=" + getString(R.string.android) +
                                            "&identifier=" + PreferenceManager.getDeviceToken(mActivity) +
                                            "&authorized=1" +
                                            "&name=" + PreferenceManager.getDeviceName(mActivity);

                                    loginResponse = BaseWebService.getInstance().getWithoutSession(loadUrl);
                                }
                                if (loginResponse.code == 503) {
                                    mActivity.finish();
                                    Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                } else if (loginResponse.code == 200) {
                                    if (!TextUtils.isEmpty(loginResponse.content)) {
                                        DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                        if (!retried) {
                                            retried = true;
                                            getWebserviceDetails();
                                        }
                                    }
                                } else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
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
                            }
                            break;
                        // Maintenance mode: close this activity and open MaintenanceActivity in a
                        // cleared task.
                        case 503:
                            mActivity.finish();
                            Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            break;
                        // Unlike the search task, any other code is reported to the user with the
                        // server's content.
                        default:
                            showToast(response.content);
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs on the UI thread. A 200 shows the count of invited users, using the singular string
         * when sentNum is 1; DO_NOTHING leaves the screen; other codes show nothing here, having
         * been reported during the request.
         */
        public void showDetails() {
            try {
                if (response.code == 200) {
                    String msg = getString(R.string.sent_invite, sentNum);
                    if(sentNum == 1){
                        msg = getString(R.string.sent_invite_1_person);
                    }
                    CommonMethods.showAlertMessage(mActivity, getString(R.string.app_name), msg, true);

                    // Flag the hunt members list for refresh
                    PreferenceUtils.saveBoolean("member_chasse_refresh", true, mActivity);

                } else if (response.code == DO_NOTHING) {
                    // Nothing was sent, so the screen is closed as if the user pressed back.
                    mActivity.onBackPressed();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // *******************************************************************************
    // Webservice call inviting people to the lounge by e-mail
    // *******************************************************************************
    private class InviteToGroupByMailDoInBackround extends AsyncTask<Void, Void, Void> {
        WebResponse response;
        WebResponse loginResponse;
        JSONObject jsonObj;
        /**
         * Limits the re-login retry to one per task.
         */
        private boolean retried;

        public InviteToGroupByMailDoInBackround() {
        }

        @Override
        protected void onPreExecute() {
            // A fresh response keeps runPostExecute from reading null when the request is never
            // made.
            response = new WebResponse();
            showProgressDialog(true);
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
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }

        public void getWebserviceDetails() {
            if (isAdded()) {
                try {
                    // The mail endpoint is lounges_url + "/" + loungeID + "/" + invites_url + "/"
                    // + lounge_invite_mail_url.
                    String url = getString(R.string.lounges_url) + "/" + loungeID + "/" + getString(R.string.invites_url) + "/" + getString(R.string.lounge_invite_mail_url);
                    // The trimmed address text and message are sent unchanged as "to" and "body".
                    JSONObject data = new JSONObject();
                    data.put("to", emails_edt.getText().toString().trim());
                    data.put("body", message_edt.getText().toString().trim());

                    response = BaseWebService.getInstance().post(url, data.toString());

                    switch (response.code) {
                        case 200:
                            break;

                        // Same session recovery as the other tasks: sign out when login isn't
                        // saved, otherwise log in again and retry once.
                        case 401:
                            // Check if User login details are saved
                            if (!PreferenceManager.isSaveLogin(getActivity())) {
                                // Delete Session When Not getting Success Response from Server
                                PreferenceManager.setSessionID(null, getActivity());
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                if (PreferenceManager.isFBLogin(mActivity)) {
                                    String loadUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                    loginResponse = BaseWebService.getInstance().getWithoutSession(loadUrl);
                                } else {

                                    String loadUrl = getString(R.string.login_url) +
                                            "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) +
                                            "&password=" + PreferenceManager.getLoginPassword(mActivity) +
                                            "&device=" + getString(R.string.android) +
                                            "&identifier=" + PreferenceManager.getDeviceToken(mActivity) +
                                            "&authorized=1" +
                                            "&name=" + PreferenceManager.getDeviceName(mActivity);
                                    loginResponse = BaseWebService.getInstance().getWithoutSession(loadUrl);
                                }
                                if (loginResponse.code == 503) {
                                    mActivity.finish();
                                    Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                } else if (loginResponse.code == 200) {
                                    if (!TextUtils.isEmpty(loginResponse.content)) {
                                        DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                        // Retry the invitation with the renewed session
                                        if (!retried) {
                                            retried = true;
                                            getWebserviceDetails();
                                        }
                                    }
                                } else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
                                    // Delete Session When Not getting Success Response from Server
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
                            }
                            break;
                        case 503:
                            mActivity.finish();
                            Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            break;
                        // Any other code shows the server's content as a toast.
                        default:
                            showToast(response.content);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * A 200 alone is not enough: the body must hold "success" set to true before the success
         * alert appears. A missing key or false shows nothing, and a body that is not JSON throws
         * and is printed.
         */
        public void runPostExecute() {
            try {
                if (response.code == 200) {
                    JSONObject object = new JSONObject(response.content);
                    if (object.has("success")) {
                        boolean isSuccess = object.getBoolean("success");
                        if (isSuccess) {
                            CommonMethods.showAlertMessage(getActivity(), R.string.app_name, R.string.invitation_bravo, true);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
