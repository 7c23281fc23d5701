/*
 * Runs one step of creating a group or lounge, where the user invites people in two ways: by
 * searching site users and ticking them, or by typing email addresses suggested from the device
 * contacts. A search task queries the user search endpoint, sorts the users by name and publishes
 * them into friendsList and searchFriendsList, which back the list adapter. Scrolling to the end
 * raises the limit by ten and repeats the search. The publish button posts the ids of ticked rows
 * as group subscribers, and the send button posts the token emails, joined by semicolons, to an
 * invite endpoint. All three network tasks share one 401 flow: disconnect, or log in again and
 * retry once.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.tokenautocomplete.FilteredArrayAdapter;
import com.tokenautocomplete.TokenCompleteTextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.FriendsList;
import fr.elnobex.naturapass.bean.Person;
import fr.elnobex.naturapass.bean.TousLesMembers;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ContactsCompletionView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own token listener, so adding or removing an email token keeps the Person's selected
 * flag and the send button's selected state in step with the completion field.
 */
public class CreateGroupInviteMemberFragment extends CreateGroupBaseFragment implements TokenCompleteTextView.TokenListener {

    private RelativeLayout list_layout;
    private LinearLayout no_data_layout;
    private ListView friendsListView;
    private EditText search_editext;
    private EditText message_edt;
    private TextView envoyer_tv;
    private ImageView close_icon;
    /**
     * Holds the latest search page exactly as applied by runPostExecute. The scroll listener reads
     * its size, and onProgressUpdate indexes into it.
     */
    private ArrayList<FriendsList> friendsList = new ArrayList<FriendsList>();
    /**
     * Holds the rows the adapter shows and the publish task reads. After each successful search it
     * is refilled as a copy of friendsList, with earlier ticks carried over.
     */
    private ArrayList<FriendsList> searchFriendsList = new ArrayList<FriendsList>();
    private FriendsListAdapter listAdapter;
    /**
     * Written by the global layout listener on every layout pass. The close icon reads it so that
     * it toggles the keyboard only while the keyboard is showing.
     */
    private boolean keyBoard = false;
    private RelativeLayout layout_publier;
    private InputMethodManager imm;

    private DisplayImageOptions avatarOptions;

    /**
     * Number of users asked for in one search request; starts at ten and grows by ten each time
     * the list is scrolled to its last row.
     */
    private int postLimit = 10;
    private String from = "";
    /**
     * JSON passed in the arguments; getMembers parses its "subscribers" array into membersList.
     */
    private String membersJSONString="";
    private ArrayList<TousLesMembers> membersList = new ArrayList<TousLesMembers>();
    /**
     * Makes getMembers run once, inside the first member search task, rather than on every search
     * or page.
     */
    private boolean isLoadedMember = false;
    /**
     * Set by each member search task in onPreExecute on the UI thread. runPostExecute applies
     * results only from the task still stored here, so a slower earlier search cannot overwrite
     * the rows of a later one.
     */
    private GetMembersDoInBackround currentMembersTask;

    private ContactsCompletionView completionView;
    private ArrayAdapter<Person> adapter;
    /**
     * Device contacts that have an email address; replaced by the contacts task and handed to the
     * completion adapter.
     */
    private ArrayList<Person> emaiList = new ArrayList<Person>();
    private LinearLayout layout_send;
    /**
     * Refers to this fragment so the contacts task can register it as the token listener after
     * building the adapter.
     */
    private TokenCompleteTextView.TokenListener listener;

    /**
     * Inflates the layout, reads the arguments, builds the avatar options and wires every
     * listener. It then either starts loading contacts or asks for the contacts permission.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.create_group_invite_member_layout, container, false);

        TextView etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);
        TextView etape_desc_tv = (TextView) rootView.findViewById(R.id.etape_desc_tv);
        envoyer_tv = (TextView) rootView.findViewById(R.id.envoyer_tv);
        friendsListView = (ListView) rootView.findViewById(R.id.friends_listview);
        search_editext = (EditText) rootView.findViewById(R.id.search_editext);
        message_edt = (EditText) rootView.findViewById(R.id.message_edt);

        completionView = (ContactsCompletionView) rootView.findViewById(R.id.emails_edt);
        listener = this;

        close_icon = (ImageView) rootView.findViewById(R.id.close_icon);
        ImageView btn_search = (ImageView) rootView.findViewById(R.id.btn_search);
        list_layout = (RelativeLayout) rootView.findViewById(R.id.listlayout);
        no_data_layout = (LinearLayout) rootView.findViewById(R.id.no_data_layout);
        layout_publier = (RelativeLayout) rootView.findViewById(R.id.layout_continue);
        layout_send = (LinearLayout) rootView.findViewById(R.id.layout_send);

        // Avatars load as rounded images with avatar_circle shown while loading, for empty URIs
        // and on failure. They are cached in memory and on disk, and decoded as RGB_565, which
        // uses two bytes per pixel instead of four.
        avatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar_circle)
                .showImageForEmptyUri(R.drawable.avatar_circle)
                .showImageOnFail(R.drawable.avatar_circle)
                .cacheInMemory(true)
                .displayer(new RoundedBitmapDisplayer(90))
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // objectID defaults to 0 when absent, and groupID > 0 later chooses the header mode.
        // getString returns null for a missing key, which is why from is null-checked before use.
        if (getArguments() != null) {
            groupID = getArguments().getInt("objectID", 0);
            from = getArguments().getString("from");
            membersJSONString = getArguments().getString("membersJSONString");
        }
        // Coming from "SalonDiscussionFragment" changes the step description here and, later,
        // makes the email invite go to the lounge endpoint instead of the group one.
        if (from != null && from.equalsIgnoreCase("SalonDiscussionFragment"))
            etape_desc_tv.setText(R.string.salon_invite_member_etape2_desc);

        listAdapter = new FriendsListAdapter();
        friendsListView.setAdapter(listAdapter);

        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Handles paging: each page re-requests the whole list with a larger limit instead of
        // fetching the next offset.
        friendsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Pages only when scrolling stops, the current page has at least ten rows and the
                // last row is visible. A shorter page is taken to mean there are no more users.
                // Example: limit 10 with ten rows at the bottom gives limit 20, and the new result
                // replaces all rows.
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (friendsList.size() >= 10) {
                        if (view.getLastVisiblePosition() >= view.getCount() - 1) {
                            if (InternetConnection.isConnected(getActivity())) {
                                postLimit = postLimit + 10;
                                // The field is read again here, so text edited since the last
                                // search changes the query of the next page.
                                String search_text = search_editext.getText().toString().trim();
                                // A new task becomes currentMembersTask, so any page request still
                                // running is ignored when it finishes.
                                new GetMembersDoInBackround(search_text).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                CommonMethods.showAlertNoNetwork(getActivity(), false);
                            }
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // Tapping the search field shows its cursor and opens the keyboard for it.
        search_editext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search_editext.setCursorVisible(true);
                imm.showSoftInput(search_editext, 0);
            }
        });

        search_editext.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                search_editext.setCursorVisible(true);
                imm.showSoftInput(search_editext, 0);

                return false;
            }


        });

        search_editext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // The keyboard's search action needs at least four non-blank characters; shorter
                // text shows a toast and returns false so the action is not consumed. Longer text
                // toggles the keyboard closed and starts the search.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    if (search_editext.getText().toString().trim().length() < 4) {
                        Toast.makeText(mActivity, R.string.search_input_min_letter, Toast.LENGTH_SHORT).show();
                    } else {
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        doSearchAction();
                        return true;
                    }
                }
                return false;
            }

        });

        // The search icon applies the same four-character rule but hides the keyboard through the
        // field's window token instead of toggling it.
        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (search_editext.getText().toString().trim().length() < 4) {
                    Toast.makeText(mActivity, R.string.search_input_min_letter, Toast.LENGTH_SHORT).show();
                } else {
                    imm.hideSoftInputFromWindow(search_editext.getWindowToken(), 0);
                    doSearchAction();
                }
            }
        });

        // Clears the query and hides the icon. The keyboard is toggled only when keyBoard says it
        // is showing, because a toggle would otherwise open it.
        close_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search_editext.getText().clear();
                close_icon.setVisibility(View.GONE);
                if (keyBoard)
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                search_editext.setCursorVisible(false);
            }
        });

        final RelativeLayout view = (RelativeLayout) rootView.findViewById(R.id.myLayout);

        // the soft keyboard is taken as shown when it covers more than a third of the root view
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Treats a root view much taller than this layout as a shown keyboard. Example:
                // root 1800 px and layout 1100 px gives a difference of 700, which is above 600,
                // so keyBoard becomes true.
                int heightDiff = view.getRootView().getHeight() - view.getHeight();
                if (heightDiff > view.getRootView().getHeight() / 3) {
                    keyBoard = true;
                } else {
                    keyBoard = false;
                }
            }
        });


        // Publishing starts disabled. It becomes selected when a search returns rows or a row is
        // toggled, and clicks do nothing while it is unselected.
        layout_publier.setSelected(false);
        layout_publier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (layout_publier.isSelected()) {
                    if (InternetConnection.isConnected(getActivity())) {
                        // Passes the adapter's own list, so the task reads the selected flags as
                        // they are at the moment it runs.
                        InviteFriendDoInBackground doInBackgroundPublish = new InviteFriendDoInBackground(searchFriendsList);
                        doInBackgroundPublish.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        CommonMethods.showToastNoNetwork(mActivity);
                    }
                }
            }
        });

        // Sends email invites for the tokens currently in the completion field.
        layout_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executeInviteByEmail();
            }
        });
        // Tells the base class whether a group id was supplied, and applies the common view setup
        // and fonts.
        handleHeaderBotton(rootView, (groupID > 0));
        setupViews(rootView, true);
        etape_title_tv.setTypeface(helevita_bold);
        envoyer_tv.setTypeface(helevita_bold);

        // Contacts are read only when READ_CONTACTS is already granted; otherwise the permission
        // is requested with PERMISSION_CONTACT_REQUEST_CODE and no contacts task is started from
        // here.
        if (checkPermission(mActivity, Manifest.permission.READ_CONTACTS)) {
            GetContactsInBackround getContactsInBackround = new GetContactsInBackround(true);
            getContactsInBackround.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_CONTACTS}, PERMISSION_CONTACT_REQUEST_CODE);
        }
        return rootView;
    }

    /**
     * Rebuilds membersList from the "subscribers" array of membersJSONString and skips entries
     * that parse to null. A null or empty string leaves the list empty. A JSON error stops the
     * loop, keeps the members added so far and prints the trace. It runs on a background thread
     * from the member search task.
     */
    private void getMembers() {
        membersList.clear();
        if (!TextUtils.isEmpty(membersJSONString)) {
            try {
                JSONObject jb = new JSONObject(membersJSONString);
                JSONArray subscribersArray = jb.getJSONArray("subscribers");
                for (int k = 0; k < subscribersArray.length(); k++) {
                    JSONObject jObj = subscribersArray.getJSONObject(k);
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
     * Tokens come from an adapter of Person, hence the cast. Marking the Person selected makes
     * keepObject drop it from the suggestions, and the send button is then refreshed.
     */
    @Override
    public void onTokenAdded(Object token) {
        Person p = (Person) token;
        if (p != null)
            if (!p.isSelected()) {
                p.setSelected(true);
            }
        updateTokenConfirmation();
    }

    /**
     * Clearing the flag lets the contact appear in the suggestions again once its token is
     * removed.
     */
    @Override
    public void onTokenRemoved(Object token) {
        Person p = (Person) token;
        if (p != null)
            if (p.isSelected()) {
                p.setSelected(false);
            }
        updateTokenConfirmation();
    }

    /**
     * The send button is selected exactly when the field holds at least one token; a null object
     * list counts as zero.
     */
    private void updateTokenConfirmation() {
        List<Object> objects = completionView.getObjects();
        int size = objects != null && objects.size() > 0 ? objects.size() : 0;
        if (size == 0) {
            layout_send.setSelected(false);
        } else {
            layout_send.setSelected(true);
        }
    }

    /**
     * Clears both lists and refreshes the adapter before the request, so old rows disappear at
     * once. Because both lists are emptied, ticks from an earlier search are not carried into a
     * fresh one; only paging keeps them.
     */
    private void doSearchAction() {
        String search_text = search_editext.getText().toString().trim();
        searchFriendsList.clear();
        friendsList.clear();
        listAdapter.notifyDataSetChanged();

        // Non-blank text shows the close icon and starts the search when online. Blank text resets
        // the field, icon and cursor instead.
        if (search_text.length() >= 1) {
            close_icon.setVisibility(View.VISIBLE);

            if (InternetConnection.isConnected(getActivity())) {
                new GetMembersDoInBackround(search_text).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                CommonMethods.showAlertNoNetwork(getActivity(), false);
            }
        } else {
            search_editext.getText().clear();
            close_icon.setVisibility(View.GONE);
            search_editext.setCursorVisible(false);
        }
    }

    /**
     * Needs at least one token. With none, an enter_all_fields alert is shown and no request is
     * made.
     */
    private void executeInviteByEmail() {
        List<Object> objects = completionView.getObjects();
        if (objects != null && objects.size() > 0) {
            if (InternetConnection.isConnected(getActivity())) {
                new InviteToGroupByMailDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                CommonMethods.showAlertNoNetwork(getActivity(), false);
            }
        } else {
            CommonMethods.showAlertMessage(getActivity(), R.string.app_name, R.string.enter_all_fields, false);
        }
    }

    /**
     * Reads the device's email contacts off the UI thread, then installs the suggestion adapter on
     * the completion field back on the UI thread.
     */
    private class GetContactsInBackround extends AsyncTask<Void, Void, Void> {

        /**
         * When true, a progress dialog is shown for the whole load and hidden after the adapter is
         * set.
         */
        private boolean isShowLoading = false;

        public GetContactsInBackround(boolean isShowLoading) {
            this.isShowLoading = isShowLoading;
        }

        @Override
        protected void onPreExecute() {

            if (isShowLoading) {
                showProgressDialog(true);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            getWebserviceDetails();


            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {

            // The UI work is skipped once the fragment is detached; in that case the progress
            // dialog is not hidden by this task either.
            if (isAdded()) {
                runPostExecute();

                showProgressDialog(false);
            }
        }

        /**
         * Replaces emaiList with a fresh query. Any exception, such as a SecurityException from
         * the provider, is printed and leaves the previous list, initially empty, in place.
         */
        public void getWebserviceDetails() {
            if (isAdded()) {
                try {
                    emaiList = getNameEmailDetails();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Builds a filtering adapter over emaiList and hooks this fragment in as the token
         * listener. A null list leaves the field without suggestions.
         */
        public void runPostExecute() {
            if (emaiList != null) {

                adapter = new FilteredArrayAdapter<Person>(getActivity(), R.layout.person_layout, emaiList) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {

                        // Reuses the recycled row when one is given and inflates person_layout
                        // only for new rows, then fills in the name and email.
                        if (convertView == null) {

                            LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            convertView = l.inflate(R.layout.person_layout, parent, false);
                        }

                        Person p = getItem(position);
                        ((TextView) convertView.findViewById(R.id.name)).setText(p.getName());
                        ((TextView) convertView.findViewById(R.id.email)).setText(p.getEmail());

                        return convertView;
                    }

                    // Keeps a contact when it is not already a token and its name or email
                    // contains the typed text, ignoring case under Locale.US. Example: the mask
                    // "Mar" becomes "mar" and matches the name "Marie" until Marie is added as a
                    // token.
                    @Override
                    protected boolean keepObject(Person obj, String mask) {
                        mask = mask.toLowerCase(Locale.US);
                        return !obj.isSelected() && (obj.getName().toLowerCase(Locale.US).contains(mask) || obj.getEmail().toLowerCase(Locale.US).contains(mask));
                    }

                };

                // The listener is set after the adapter, so token callbacks begin once suggestions
                // exist.
                completionView.setAdapter(adapter);
                completionView.setTokenListener(listener);
            }
        }
    }

    /**
     * Returns one Person per contact email row. The column indices read below follow PROJECTION
     * order: 1 is the display name, 2 the thumbnail URI and 3 the address.
     */
    public ArrayList<Person> getNameEmailDetails() throws SecurityException {
        ArrayList<Person> emlRecs = new ArrayList<Person>();
        Context context = getActivity();
        ContentResolver cr = context.getContentResolver();
        final String[] PROJECTION = new String[]{
                ContactsContract.CommonDataKinds.Email._ID,
                ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI,
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,};
        // Sorts rows whose display name has no '@' first (key 1) and those that look like
        // addresses last (key 2), then by name. The NOCASE collation applies only to the final
        // address term.
        final String order = "CASE WHEN "
                + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
                + " NOT LIKE '%@%' THEN 1 ELSE 2 END, "
                + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
                + ", "
                + ContactsContract.CommonDataKinds.Email.DATA
                + " COLLATE NOCASE";
        // Skips rows whose address is an empty string.
        final String filter = ContactsContract.CommonDataKinds.Email.DATA + " <> ''";
        final Cursor cur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, filter,
                null, order);

        // loop through cursor
        if (cur.moveToFirst()) {
            // Declared outside the loop, so photo is reset to null for each row without a
            // thumbnail; otherwise the previous row's picture would carry over.
            Uri photo = null;
            String photoUri = null;
            do {
                String name = cur.getString(1);
                String emlAddr = cur.getString(3);
                photoUri = cur.getString(2);

                if (!TextUtils.isEmpty(photoUri)) {
                    try {
                        photo = Uri.parse(photoUri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    photo = null;
                }
                Logger.i(getClass().getName(), "photo =" + photo);

                // place data in person
                if (emlAddr != null && emlAddr.length() >= 5) {
                    {
                        // Only addresses of at least five characters reach this point; shorter or
                        // null ones are dropped.
                        Person p = new Person(name, emlAddr, photo);
                        emlRecs.add(p);
                    }

                }
            } while (cur.moveToNext());
        }
        // Closed after the loop whether or not any row was read.
        cur.close();
        return emlRecs;
    }

    /**
     * Posts the ticked users of the given list as subscribers of the group, then reports the count
     * or leaves the step.
     */
    public class InviteFriendDoInBackground extends AsyncTask<Void, Integer, Void> {
        WebResponse response, response1;
        boolean reloginDone = false;
        JSONObject jsonObj, jsonobj;
        ArrayList<FriendsList> friends;
        /**
         * Sentinel left in response.code when no request is sent, because nothing was ticked;
         * showDetails then goes back instead of alerting.
         */
        private final int DO_NOTHING = -100;
        /**
         * Number of ticked rows in the last request body, used for the success message.
         */
        int sentNum = 0;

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
        protected void onPostExecute(Void unused) {

            if (isAdded()) {
                showDetails();
                showProgressDialog(false);
            }
        }

        /**
         * Marks the friendsList row at the given index as selected and records it in membersList
         * as a member with access 0. Any error, such as an index outside the list, is printed and
         * ignored.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            try {

                friendsList.get(values[0]).setSelected(true);

                TousLesMembers member = new TousLesMembers();
                member.setUserId(friendsList.get(values[0]).getId());
                member.setAccess(0);
                membersList.add(member);

                listAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void getWebserviceDetails() {
            try {
                // Builds {"group":{"subscribers":[ids]}} from the ticked rows. Example: two ticked
                // rows give a two-element array and sentNum 2.
                JSONObject groupe = new JSONObject();
                JSONObject groupe2 = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                // Reset because a retry after logging in again runs this whole method again, which
                // would otherwise double the count.
                sentNum = 0;
                for (int i = 0; i < friends.size(); i++) {
                    if (friends.get(i).isSelected()) {
                        sentNum++;
                        jsonArray.put(friends.get(i).getId());
                    }
                }

                if (jsonArray.length() > 0) {
                    groupe2.put("subscribers", jsonArray);
                    groupe.put("group", groupe2);
                    // Target is groupes_url/groupID/join_url/multiples; it is reached only when at
                    // least one row is ticked.
                    String url = getString(R.string.groupes_url) + "/" + groupID + "/" + getString(R.string.join_url) + "/multiples";
                    response = BaseWebService.getInstance().post(url, groupe.toString());

                    // A 200 needs nothing here; showDetails builds the message on the UI thread.
                    switch (response.code) {
                        case 200:
                            // success
                            break;
                        // On 401 without a saved login, the session is cleared and deConnect runs
                        // on the UI thread. With a saved login, the task logs in again, by
                        // Facebook id or by saved email and password, and the outcome decides what
                        // follows.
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
                                if (PreferenceManager.isFBLogin(mActivity)) {
                                    url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                    response1 = BaseWebService.getInstance().getWithoutSession(url);
                                } else {
                                    url = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                    response1 = BaseWebService.getInstance().getWithoutSession(url);
                                }

                                // The login answering 503 closes the activity and starts
                                // MaintenanceActivity as the only task.
                                if (response1.code == 503) {
                                    mActivity.finish();
                                    final Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                } else if (response1.code == 200) {
                                    // A successful login saves the profile and reruns the request.
                                    // reloginDone caps this to one retry per task, so a second 401
                                    // cannot loop.
                                    if (!TextUtils.isEmpty(response1.content) && !reloginDone) {
                                        reloginDone = true;
                                        // save login user information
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
                                    // Any other login status shows the server's text.
                                    showToast(response1.content);
                                }
                            }
                            break;
                        // Maintenance mode: closes this activity and opens MaintenanceActivity in
                        // a cleared task.
                        case 503:
                            mActivity.finish();
                            final Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            break;
                        // Other statuses show the server's response text as a toast.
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
         * On 200, shows the sent_invite text formatted with the count, or the singular string when
         * exactly one was sent. Example: sentNum 3 formats sent_invite with 3. DO_NOTHING goes
         * back; other codes were already reported in the background.
         */
        public void showDetails() {
            try {
                if (response.code == 200) {
                    String msg = getString(R.string.sent_invite, sentNum);
                    if (sentNum == 1) {
                        msg = getString(R.string.sent_invite_1_person);
                    }
                    CommonMethods.showAlertMessage(mActivity, getString(R.string.app_name), msg, true);
                } else if (response.code == DO_NOTHING) {
                    mActivity.onBackPressed();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Searches site users by keyword, sorts them by name and, if this is still the latest search,
     * shows them with earlier ticks kept.
     */
    private class GetMembersDoInBackround extends AsyncTask<Void, Void, Void> {
        WebResponse response, response1;
        boolean reloginDone = false;
        JSONObject jsonObj;
        String keyword = "";
        /**
         * Created per task, so each page replaces the shown rows instead of adding to them.
         */
        ArrayList<FriendsList> results = new ArrayList<FriendsList>();

        public GetMembersDoInBackround(String keyword) {
            this.keyword = keyword;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            // Registered before the background work starts, so a task started later always wins
            // the check in runPostExecute.
            currentMembersTask = this;
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The members passed in the arguments are parsed lazily, in the first search, off
                // the UI thread.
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
        protected void onPostExecute(Void unused) {
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }

        public void getWebserviceDetails() {
            if (isAdded()) {
                try {
                    // Always asks from offset 0 with the current limit. Example: after two scrolls
                    // postLimit is 30, so one request returns up to thirty users.
                    String url = getString(R.string.users_url) + "/search?q=" + Uri.encode(keyword) + "&limit=" + postLimit + "&offset=0";
                    response = BaseWebService.getInstance().get(url);

                    switch (response.code) {
                        case 200:
                            // success
                            JSONObject jObj = new JSONObject(response.content);
                            // The "users" value is read as a string and reparsed as an array;
                            // entries that parse to null are skipped.
                            JSONArray jArr = new JSONArray(jObj.getString("users"));

                            for (int i = 0; i < jArr.length(); i++) {
                                final JSONObject jObjFriends = jArr.getJSONObject(i);
                                FriendsList friend = DataParseUtils.parseFriendsList(jObjFriends);
                                if (friend != null) {
                                    results.add(friend);
                                }
                            }

                            if (results.size() > 0) {

                                // Compares uppercased first name plus last name with no separator.
                                // Example: "ANN"+"LEE" gives ANNLEE and "ANNA"+"BELL" gives
                                // ANNABELL; at the fourth letter 'A' is before 'L', so Anna Bell
                                // sorts first.
                                Comparator<FriendsList> nameComparator = new Comparator<FriendsList>() {

                                    @Override
                                    public int compare(FriendsList s1, FriendsList s2) {
                                        String name1 = s1.getFirstName().toUpperCase(
                                                Locale.US) + s1.getLastName().toUpperCase(Locale.US);
                                        String name2 = s2.getFirstName().toUpperCase(
                                                Locale.US) + s2.getLastName().toUpperCase(Locale.US);

                                        return name1.compareTo(name2);
                                    }

                                };

                                Collections.sort(results, nameComparator);
                            }

                            break;
                        // Same 401 flow as the group invite: disconnect, or log in again and retry
                        // at most once. The retry's results are added to the same results list.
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
                                if (PreferenceManager.isFBLogin(mActivity))
                                {
                                    url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                    response1 = BaseWebService.getInstance().getWithoutSession(url);
                                } else {
                                    url = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                    response1 = BaseWebService.getInstance().getWithoutSession(url);
                                }

                                if (response1.code == 503) {
                                    mActivity.finish();
                                    final Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                } else if (response1.code == 200) {
                                    if (!TextUtils.isEmpty(response1.content) && !reloginDone) {
                                        reloginDone = true;
                                        // save login user information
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
                            final Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            break;
                        // Only a missing connection is reported; other unexpected statuses are
                        // silent, and response.code then prevents any rows from being applied.
                        case BaseWebService.NO_CONNECTION:
                            showToast(response.content);
                            break;

                        default:
                            break;
                    }
                } catch (Exception e) {
                    // Parse or network errors are logged and leave results as collected so far;
                    // without a 200, runPostExecute changes nothing.
                    Logger.e(getClass().getName(), "", e);
                }
            }
        }

        public void runPostExecute() {
            try {
                // Results are applied only for a 200 from the task that is still current. Ticks
                // are copied from rows of the same id in the previous list before that list is
                // replaced. For example, a ticked user from page one stays ticked on the longer
                // page two.
                if (response.code == 200 && currentMembersTask == this) {
                    friendsList.clear();
                    friendsList.addAll(results);
                    for (FriendsList friend : friendsList) {// a longer page keeps the ticks of the rows shown
                        for (FriendsList shown : searchFriendsList) {
                            if (shown.isSelected() && shown.getId().equals(friend.getId())) {
                                friend.setSelected(true);
                            }
                        }
                    }
                    searchFriendsList.clear();
                    searchFriendsList.addAll(friendsList);

                    // An empty result shows the no-data view and disables publishing; otherwise
                    // the list is shown, redrawn and publishing is enabled.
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

    /**
     * Emails every token in the completion field, with the typed message, through the lounge or
     * the group invite endpoint.
     */
    private class InviteToGroupByMailDoInBackround extends AsyncTask<Void, Void, Void> {
        WebResponse response, response1;
        boolean reloginDone = false;
        JSONObject jsonObj;

        public InviteToGroupByMailDoInBackround() {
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
                e.printStackTrace();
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
            if (isAdded()) {
                try {
                    // Joins the token addresses with semicolons and no trailing separator.
                    // Example: three tokens give three addresses separated by two semicolons.
                    List<Object> objects = completionView.getObjects();
                    String emails = "";
                    for (int i = 0; i < objects.size(); i++) {
                        Person person = (Person) objects.get(i);
                        if (i < objects.size() - 1)
                            emails += person.getEmail().toString() + ";";
                        else
                            emails += person.getEmail().toString();
                    }
                    String url = null;
                    // Lounges take {"to","body"} at the top level; groups wrap
                    // {"to","subject":"Invitation","body"} inside "email". Both trim the message
                    // text.
                    if (from != null && from.equalsIgnoreCase("SalonDiscussionFragment")) {
                        url = getString(R.string.lounges_url) + "/" + groupID + "/" + getString(R.string.invites_url) + "/" + getString(R.string.lounge_invite_mail_url);
                        JSONObject data = new JSONObject();
                        data.put("to", emails);
                        data.put("body", message_edt.getText().toString().trim());

                        response = BaseWebService.getInstance().post(url, data.toString());
                    } else {
                        url = getString(R.string.groupes_url) + "/" + groupID + "/" + getString(R.string.invites_url) + "/" + getString(R.string.lounge_invite_mail_url);
                        JSONObject param = new JSONObject();
                        JSONObject emailParam = new JSONObject();
                        emailParam.put("to", emails);
                        emailParam.put("subject", "Invitation");
                        emailParam.put("body", message_edt.getText().toString().trim());
                        param.put("email", emailParam);
                        response = BaseWebService.getInstance().post(url, param.toString());
                    }

                    // Same status handling as the other tasks, including a single retry after
                    // logging in again.
                    switch (response.code) {
                        case 200:
                            // success
                            break;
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
                                if (PreferenceManager.isFBLogin(mActivity)) {
                                    url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                    response1 = BaseWebService.getInstance().getWithoutSession(url);
                                } else {
                                    url = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                    response1 = BaseWebService.getInstance().getWithoutSession(url);
                                }

                                if (response1.code == 503) {
                                    mActivity.finish();
                                    final Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                } else if (response1.code == 200) {
                                    if (!TextUtils.isEmpty(response1.content) && !reloginDone) {
                                        reloginDone = true;
                                        // save login user information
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
                            final Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            break;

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
         * The bravo alert appears only for a 200 whose JSON body has "success" set to true; other
         * bodies show nothing, and unparsable ones are printed.
         */
        public void runPostExecute() {
            try {
                if (response.code == 200) {
                    JSONObject object = new JSONObject(response.content);
                    if (object.has("success") && object.getBoolean("success"))
                        CommonMethods.showAlertMessage(getActivity(), R.string.app_name, R.string.invitation_bravo, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws searchFriendsList with avatar, full name and a tick that reflects each row's selected
     * flag.
     */
    public class FriendsListAdapter extends BaseAdapter {

        private LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(mActivity.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            return searchFriendsList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mViewHolder;

            // Inflates and caches the row's views in a ViewHolder only for new rows; recycled rows
            // reuse the holder from their tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.group_members_list_item, parent, false);
                mViewHolder = new ViewHolder();
                mViewHolder.userImage = (ImageView) convertView.findViewById(R.id.user_profile_image);
                mViewHolder.username_tv = (TextView) convertView.findViewById(R.id.username_tv);
                mViewHolder.check_box = (ImageView) convertView.findViewById(R.id.check_box);

                mViewHolder.username_tv.setTypeface(helevita_bold);
                convertView.setTag(mViewHolder);
            } else
                mViewHolder = (ViewHolder) convertView.getTag();


            final FriendsList friend = searchFriendsList.get(position);
            mViewHolder.username_tv.setText(friend.getFullname());

            // Builds the avatar URL from the service's base image URL and the user's picture path,
            // and displays it with the rounded avatar options.
            final String userImageUrl = BaseWebService.getBaseImageUrl() + friend.getProfilepicture();

            if (userImageUrl.length() != 0 && userImageUrl != null && !userImageUrl.equals("null")) {
                imageLoader.displayImage(userImageUrl, mViewHolder.userImage, avatarOptions);
            }
            // The tick mirrors the flag. Listeners are attached on every bind because a recycled
            // row now stands for a different user.
            mViewHolder.check_box.setSelected(friend.isSelected());
            mViewHolder.check_box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tick and the whole row both flip the same flag, enable publishing and
                    // redraw the list so the tick updates.
                    friend.setSelected(!friend.isSelected());
                    layout_publier.setSelected(true);
                    listAdapter.notifyDataSetChanged();
                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    friend.setSelected(!friend.isSelected());
                    layout_publier.setSelected(true);
                    listAdapter.notifyDataSetChanged();
                }
            });
            return convertView;
        }

        /**
         * Caches the three child views of a row so getView avoids repeated findViewById calls.
         */
        class ViewHolder {
            ImageView userImage;
            TextView username_tv;
            ImageView check_box;
        }
    }

}
