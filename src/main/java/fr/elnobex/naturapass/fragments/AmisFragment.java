/*
 * Shows the signed-in user's friends in a searchable list where each row can be ticked, then acts
 * on the ticked friends in one of two modes. Without an "isFromLounge" argument, the ticked ids
 * and names are saved to preferences, and ids saved earlier come back pre-ticked. With the
 * argument, a join request is posted for each ticked friend to the given lounge. friendsList holds
 * every fetched friend in sorted order, and searchFriendsList holds the same objects narrowed by
 * the search text; the adapter only reads the second list. Both background tasks handle a 401 by
 * logging in again and retrying their request once.
 */
package fr.elnobex.naturapass.fragments;

import android.net.Uri;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.FriendsList;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AmisFragment extends BaseFragment {

    private final String TAG = AmisFragment.class.getName();
    private ListView friendsListView;
    private FriendsListAdapter listAdapter;
    private TextView no_data_tv,partager_sauf,suivant_tv;
    /**
     * Only whether isFromLounge is null matters: null means preference mode, any value means
     * lounge-invite mode; loungeId is used only in the invite URL.
     */
    private String isFromLounge,loungeId;
    private LinearLayout layout_publier;
    /**
     * Friend ids loaded from preferences at view creation; GetFriendsDoInBackround ticks any
     * fetched friend whose id appears here.
     */
    private String withoutId[];
    private EditText search_editext;
    private ImageView close_icon;
    private RelativeLayout list_layout;
    private InputMethodManager imm;

    /**
     * Full friend list, cleared and refilled by GetFriendsDoInBackround and sorted by name;
     * selection flags live on these objects.
     */
    private ArrayList<FriendsList> friendsList = new ArrayList<FriendsList>();
    /**
     * Rows the adapter shows, rebuilt from friendsList by filter(); it holds the same objects, so
     * ticking a filtered row also ticks it in friendsList.
     */
    private ArrayList<FriendsList> searchFriendsList = new ArrayList<FriendsList>();
    /**
     * Set by the global layout listener below; the close icon reads it to decide whether the
     * keyboard needs hiding.
     */
    boolean keyBoard = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.friends_layout, container,
                false);
        no_data_tv = (TextView)rootView.findViewById(R.id.no_data_tv);
        partager_sauf = (TextView)rootView.findViewById(R.id.partager_sauf);
        suivant_tv = (TextView)rootView.findViewById(R.id.suivant_tv);
        friendsListView = (ListView)rootView.findViewById(R.id.friends_listview);
        search_editext = (EditText)rootView.findViewById(R.id.search_editext);
        close_icon = (ImageView)rootView.findViewById(R.id.close_icon);
        list_layout = (RelativeLayout)rootView.findViewById(R.id.list_layout);
        layout_publier = (LinearLayout)rootView.findViewById(R.id.layout_publier);
        listAdapter = new FriendsListAdapter();
        friendsListView.setAdapter(listAdapter);
        imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Arguments are optional; with none, both mode fields stay null and the fragment runs in
        // preference mode.
        if (getArguments() != null) {
            isFromLounge = getArguments().getString("isFromLounge");
            loungeId = getArguments().getString("loungeId");
        }
        // In lounge mode the "partager sauf" label is hidden and the saved preference ids are not
        // loaded, so nothing starts ticked.
        if (isFromLounge != null) {
            partager_sauf.setVisibility(View.GONE);
        }else
        {
            String val = PreferenceManager.getWithOutID(mActivity);
            if(val!=null)
            {
                // For "12,34" this gives ["12","34"]; the next test appends a comma before
                // checking, so it holds for any non-null value and a single id such as "12"
                // becomes ["12"].
                if(val.contains(","))
                {
                    withoutId = val.split(",");
                }else if((PreferenceManager.getWithOutID(mActivity) + ",").contains(","))
                {
                    withoutId = val.split(",");
                }
            }
        }


        // Tapping the field shows the cursor and asks for the soft keyboard; the cursor is hidden
        // again whenever the text becomes empty.
        search_editext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                search_editext.setCursorVisible(true);
                imm.showSoftInput(search_editext, 0);


            }
        });

        // Returns false so the touch still reaches the EditText's own handling (focus, caret
        // placement) after the keyboard is requested.
        search_editext.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                search_editext.setCursorVisible(true);
                imm.showSoftInput(search_editext, 0);
                return false;
            }
        });

        // Returning false lets the default editor action run unchanged.
        search_editext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });

        search_editext.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {


            }

            @SuppressLint("DefaultLocale")
            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit: a non-empty query shows the close icon, and an empty one
                // hides it, hides the keyboard when it is taking input, and hides the cursor; the
                // list is re-filtered in both cases.
                int textlength = search_editext.getText().length();
                String search_text = search_editext.getText().toString();
                if (textlength >= 1) {
                    close_icon.setVisibility(View.VISIBLE);
                } else{
                    search_editext.getText().clear();
                    close_icon.setVisibility(View.GONE);
                    if(imm.isAcceptingText()){
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    }
                    search_editext.setCursorVisible(false);
                }

                listAdapter.filter(search_text);


            }

        });

        // Clears the query and restores the full list; the keyboard is toggled only when the
        // layout listener has seen it open, since toggling a closed keyboard would open it.
        close_icon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                search_editext.getText().clear();
                close_icon.setVisibility(View.GONE);
                if (keyBoard) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
                search_editext.setCursorVisible(false);
                listAdapter.filter("");
            }
        });

        final RelativeLayout view = (RelativeLayout) rootView.findViewById(R.id.myLayout);
        // Example: root height 1800 and layout height 1100 give a difference of 700, which is
        // above 600 (1800 / 3), so keyBoard becomes true.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // The keyboard is considered open when it takes more than a third of the screen
                int heightDiff = view.getRootView().getHeight() - view.getHeight();
                if (heightDiff > view.getRootView().getHeight() / 3) {
                    keyBoard = true;
                } else {
                    keyBoard =false;
                }
            }
        });

        // The friend list is fetched only when a connection exists; otherwise the no-network alert
        // is shown and no rows are loaded.
        if (InternetConnection.isConnected(mActivity)){
            new GetFriendsDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else{
            CommonMethods.showAlertNoNetwork(mActivity, true);
        }

        // In preference mode the current ticks are written to preferences and the screen closes at
        // once; in lounge mode InviteFriendDoInBackround posts the joins and decides afterwards
        // whether to close.
        layout_publier.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if(isFromLounge==null)
                {
                    saveData();
                    mActivity.onBackPressed();
                }else
                    new InviteFriendDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        });
        setupViews(rootView,true);

        partager_sauf.setTypeface(helevita_bold);
        suivant_tv.setTypeface(helevita_bold);

        return rootView;
    }

    /**
     * List adapter over searchFriendsList; each row shows the name, an optional profile picture
     * and a tick mark bound to the friend's selected flag.
     */
    public class FriendsListAdapter extends BaseAdapter {

        private LayoutInflater inflater = (LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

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

        @SuppressLint("DefaultLocale")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            // Rows are recycled: a new row is inflated only when none is handed in, and its views
            // are cached in a ViewHolder tag so later calls skip the findViewById lookups.
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.friends_list_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.user_name_tv = (TextView) convertView.findViewById(R.id.username_tv);
                viewHolder.prof_image = (ImageView)convertView.findViewById(R.id.profile_image);
                viewHolder.profile_layout = (RelativeLayout)convertView.findViewById(R.id.profile_layout);
                viewHolder.checkBox = (ImageView) convertView.findViewById(R.id.checkbox);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final FriendsList friend = searchFriendsList.get(position);

            String firstName = friend.getFirstName();
            String secondName = friend.getLastName();
            viewHolder.user_name_tv.setTypeface(helevita_regular);

            // Example: "Anne" and "Martin" give "Anne Martin"; a null first name with "Martin"
            // gives " Martin"; two nulls give "", which is not written to the view.
            String fullName = "";
            if(firstName!=null)
            {
                fullName = firstName;
            }
            if(secondName!=null)
            {
                fullName = fullName + " " +secondName;
            }
            if(fullName!=null)
                if(!fullName.equals("null"))
                    if(fullName.length()>0)
                        viewHolder.user_name_tv.setText(fullName);

            // The picture is loaded only when its path is non-empty and not the text "null";
            // otherwise the whole picture area is hidden.
            String profileImgUrl = BaseWebService.getBaseImageUrl()+friend.getProfilepicture();
            if(friend.getProfilepicture()!=null && friend.getProfilepicture().length()!=0 && !friend.getProfilepicture().equals("null")){
                viewHolder.profile_layout.setVisibility(View.VISIBLE);
                imageLoader.displayImage(profileImgUrl, viewHolder.prof_image);
            }else{
                viewHolder.profile_layout.setVisibility(View.GONE);
            }

            // The tick state is re-applied on every bind because a recycled row may have shown a
            // different friend.
            viewHolder.checkBox.setSelected(friend.isSelected());

            // The click toggles the flag on the shared FriendsList object and updates the tick
            // directly without notifying the adapter; saveData and the invite task later read this
            // flag.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if(friend.isSelected())
                        friend.setSelected(false);
                    else
                        friend.setSelected(true);
                    viewHolder.checkBox.setSelected(friend.isSelected());
                }
            });
            return convertView;
        }

        class ViewHolder {
            TextView user_name_tv;
            ImageView prof_image;
            RelativeLayout profile_layout;

            ImageView checkBox;
        }

        /**
         * Lowercases the query and both names with the default locale and keeps friends whose
         * first or last name contains the query; e.g. "mar" keeps "Anne Martin". An empty query
         * restores every friend in friendsList order.
         */
        @SuppressLint("DefaultLocale")
        public void filter(String charText) {
            charText = charText.toLowerCase(Locale.getDefault());
            searchFriendsList.clear();
            if (charText.length() == 0) {
                searchFriendsList.addAll(friendsList);
            } else {
                for (FriendsList wp : friendsList) {
                    if (wp.getFirstName().toLowerCase(Locale.getDefault()).contains(charText) || wp.getLastName().toLowerCase(Locale.getDefault()).contains(charText)) {
                        searchFriendsList.add(wp);
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Writes the ticked friends to preferences as comma-separated lists, e.g. ids 12 and 34 give
     * "12,34" and names "Anne Martin,Paul Roy". An empty or null friendsList returns before
     * writing, so the saved values stay as they were.
     */
    public void saveData() {
        if(friendsList==null)
            return;
        if(friendsList.size()==0)
            return;
        String finalValue ="";
        String finalValueName ="";
        ArrayList<String> shareList = new ArrayList<String>();
        for (FriendsList friend : friendsList) {
            if(friend.isSelected())
            {
                finalValue = finalValue+friend.getId()+",";
                finalValueName = finalValueName+friend.getFirstName()+ " "+friend.getLastName()+",";

                shareList.add(friend.getId());
            }
        }

        // Each entry is appended with a trailing comma, so the last character is removed; when
        // nothing is ticked both strings stay empty and those empty values are stored.
        if(finalValue.length()!=0)
            finalValue = finalValue.substring(0, finalValue.length() - 1);
        if(finalValueName.length()!=0)
            finalValueName = finalValueName.substring(0, finalValueName.length() - 1);
        PreferenceManager.setWithOutID(finalValue, mActivity);
        PreferenceManager.setWithOutName(finalValueName, mActivity);
    }

    /**
     * Posts a lounge join for every ticked friend in friendsList, then closes the screen on
     * success or shows a dialog otherwise.
     */
    private class InviteFriendDoInBackround extends AsyncTask<Void, Void, Void> {

        /**
         * response ends as the last server answer, or keeps the "DoNothing" marker set in
         * onPreExecute when no friend is ticked; response1 holds the re-login answer.
         */
        WebResponse response = null;
        WebResponse response1 = null;
        /**
         * Limits the re-login-and-retry path to a single extra pass.
         */
        boolean reloginTried = false;
        JSONObject jsonObj;

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            response.content = "DoNothing";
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
        protected void onPostExecute(Void result) {
            // UI work runs only while the fragment is still attached, because runPostExecute
            // builds dialogs and calls back into the activity; the progress dialog is also hidden
            // only in that case.
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }


        /**
         * Runs on the background thread; a failure anywhere is logged and leaves response holding
         * whatever it had at that point.
         */
        public void getWebserviceDetails() {

            try {

                String Webservice_url = null;

                // Each request goes to a URL built from lounges_url, the friend id, join_url and
                // loungeId; the loop stops at the first non-200 answer, so friends after that one
                // are not sent.
                for (int i = 0; i < friendsList.size(); i++) {
                    final FriendsList friend = friendsList.get(i);
                    if (friend.isSelected()) {

                        Webservice_url = getString(R.string.lounges_url)+"/"+friend.getId()+"/"+getString(R.string.join_url)+"/"+loungeId;
                        response = BaseWebService.getInstance().post(Webservice_url, null);
                        if (response.code != 200) {
                            break;
                        }

                    }
                }



                // Only the last answer is examined: 200 does nothing here, 401 triggers a
                // re-login, 503 opens maintenance, and any other code shows the server text unless
                // no request was made.
                switch (response.code) {
                    case 200:
                        break;

                    case 401:
                        // Without a saved login the session is cleared and the user is
                        // disconnected on the UI thread, with no retry.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(
                                    null,
                                    mActivity);
                            mActivity
                                    .runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            mActivity.deConnect();

                                        }
                                    });
                            return;
                        }

                        // The re-login uses the Facebook endpoint for Facebook accounts and the
                        // email and password endpoint otherwise; both send the device type, token
                        // and name and are made without the current session.
                        if(PreferenceManager.isFBLogin(mActivity))
                        {
                            Webservice_url = getString(R.string.getUserFacebookLoginAction_url)
                                    + "facebookid="+PreferenceManager.getFBUserId(mActivity)+"&device=" + getString(R.string.android) + "&identifier="
                                    + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="+PreferenceManager.getDeviceName(mActivity);
                            response1 = BaseWebService.getInstance().getWithoutSession(Webservice_url);
                        }else
                        {
                            Webservice_url = getString(R.string.login_url) + "email="
                                    + Uri.encode(PreferenceManager.getLoginUserName(mActivity))
                                    + "&password="
                                    + PreferenceManager.getLoginPassword(mActivity)
                                    + "&device=" + getString(R.string.android) + "&identifier="
                                    + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="+PreferenceManager.getDeviceName(mActivity);
                            response1 = BaseWebService.getInstance().getWithoutSession(Webservice_url);
                        }
                        // A 503 during re-login closes this activity and starts
                        // MaintenanceActivity as the only task.
                        if (response1.code== 503){
                            mActivity.finish();
                            Intent intent = new Intent(mActivity, MaintenanceActivity.class );
                            intent
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            return;
                        }else if (response1.code == 200) {

                            // An empty re-login body stops here, so response still holds the 401
                            // and runPostExecute shows its text.
                            if (TextUtils.isEmpty(response1.content)) {
                                return;
                            }
                            // The new profile data is saved before the retry, so the retried
                            // requests use the refreshed login; the retry walks the whole ticked
                            // list again and overwrites response.
                            DataParseUtils.saveUserProfileData(
                                    response1.content, mActivity);
                            if (!reloginTried) {
                                reloginTried = true;
                                getWebserviceDetails();
                            }
                        } else if (response1.code == 401
                                || response1.code == 403
                                || response1.code == 404) {
                            PreferenceManager.setSessionID(
                                    null,
                                    mActivity);
                            mActivity
                                    .runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            mActivity.deConnect();

                                        }
                                    });
                            return;
                        } else {
                            showToast(response1.content);
                        }


                        break;
                    // The NEW_TASK and CLEAR_TASK flags make the maintenance screen the only
                    // activity left, so Back cannot return here.
                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class );
                        intent
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;

                    default:
                        if (!"DoNothing".equals(response.content))
                            showToast(response.content);
                        break;

                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

        /**
         * The "DoNothing" marker is checked first because it means no request was sent: the user
         * is told to pick a friend and stays on the screen. A 200 closes the screen at once, and
         * any other answer shows the server text and closes when OK is pressed.
         */
        public void runPostExecute() {
            try {
                if(response.content.equals("DoNothing")){

                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(mActivity.getResources().getString(R.string.app_name));
                    builder.setMessage(getString(R.string.no_friend_selected));
                    builder.setCancelable(true);
                    builder.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }else if (response.code == 200) {

                    mActivity.onBackPressed();
                }else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(mActivity.getResources().getString(R.string.app_name));
                    builder.setMessage(response.content);
                    builder.setCancelable(true);
                    builder.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mActivity.onBackPressed();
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

    /**
     * Fetches the user's friends, pre-ticks saved ids in preference mode, sorts by name and then
     * shows the list or the empty-state text.
     */
    private class GetFriendsDoInBackround extends AsyncTask<Void, Void, Void> {

        /**
         * response holds the friends request and response1 the re-login answer.
         */
        WebResponse response = null;WebResponse response1 = null;
        JSONObject jsonObj;
        /**
         * Limits the 401 re-login path to one retry of the fetch.
         */
        private boolean retried;

        @Override
        protected void onPreExecute() {
            // friendsList is cleared on the UI thread before the background fill, so a repeated
            // load does not keep old entries.
            friendsList.clear();
            response = new WebResponse();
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
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }


        public void getWebserviceDetails() {
            try {
                // The URL is built from users_url, the stored user id and friends_url.
                String Webservice_url = getString(R.string.users_url) + "/" + PreferenceManager.getUserId(mActivity)+"/"+ getString(R.string.friends_url);
                response = BaseWebService.getInstance().get(Webservice_url);
                switch (response.code) {
                    case 200:

                        JSONObject jObj = new JSONObject(response.content);
                        // The "friends" value is parsed again as an array; a missing key or bad
                        // JSON throws and ends up in the catch, leaving friendsList as filled so
                        // far.
                        JSONArray jArr = new JSONArray(jObj.getString("friends"));
                        for (int i = 0; i < jArr.length(); i++) {
                            JSONObject jObjFriends = jArr.getJSONObject(i);
                            FriendsList friend = DataParseUtils.parseFriendsList(jObjFriends);
                            // Entries the parser rejects are skipped; pre-ticking is done only in
                            // preference mode, stopping at the first matching saved id.
                            if(friend!=null)
                            {
                                if(isFromLounge==null)
                                {
                                    if(withoutId!=null)
                                    {
                                        if(withoutId.length>0)
                                        {
                                            for(int j=0;j<withoutId.length;j++)
                                            {
                                                if(friend.getId().equals(withoutId[j]))
                                                {
                                                    friend.setSelected(true);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                friendsList.add(friend);
                            }
                        }

                        if(friendsList.size()>0){

                            // Friends are ordered by uppercase first name joined to last name,
                            // e.g. "ANNEMARTIN" comes before "ANNIEBLANC" because 'E' sorts before
                            // 'I' at the fourth letter.
                            Comparator<FriendsList> nameComparator = new Comparator<FriendsList>() {

                                public int compare(FriendsList s1, FriendsList s2) {
                                    String name1 = s1.getFirstName().toUpperCase(Locale.US)+s1.getLastName().toUpperCase(Locale.US);
                                    String name2 = s2.getFirstName().toUpperCase(Locale.US)+s2.getLastName().toUpperCase(Locale.US);

                                    //ascending order
                                    return name1.compareTo(name2);
                                }};

                            Collections.sort(friendsList, nameComparator);
                        }

                        break;

                    case 401:
                        // Without a saved login the session is cleared and the user is
                        // disconnected without retrying.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager
                                    .setSessionID(
                                            null,
                                            mActivity);
                            mActivity
                                    .runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            mActivity.deConnect();

                                        }
                                    });
                            return;
                        }

                        if(PreferenceManager.isFBLogin(mActivity))
                        {
                            Webservice_url = getString(R.string.getUserFacebookLoginAction_url)
                                    + "facebookid="+PreferenceManager.getFBUserId(mActivity)+"&device=" + getString(R.string.android) + "&identifier="
                                    + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="+PreferenceManager.getDeviceName(mActivity);
                            response1 = BaseWebService.getInstance().getWithoutSession(Webservice_url);
                        }else
                        {
                            Webservice_url = getString(R.string.login_url) + "email="
                                    + Uri.encode(PreferenceManager.getLoginUserName(mActivity))
                                    + "&password="
                                    + PreferenceManager.getLoginPassword(mActivity)
                                    + "&device=" + getString(R.string.android) + "&identifier="
                                    + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="+PreferenceManager.getDeviceName(mActivity);
                            response1 = BaseWebService.getInstance().getWithoutSession(Webservice_url);
                        }
                        // A 503 during re-login switches to the maintenance screen and ends the
                        // task's work.
                        if (response1.code== 503){
                            mActivity.finish();
                            Intent intent = new Intent(mActivity, MaintenanceActivity.class );
                            intent
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            return;
                        }else if (response1.code == 200) {

                            // An empty re-login body leaves response at 401, so runPostExecute
                            // shows nothing.
                            if (TextUtils.isEmpty(response1.content)) {
                                return;
                            }
                            // After the new profile data is stored, the fetch runs once more; the
                            // first pass added no friends on a 401, so the retry fills the list
                            // from scratch.
                            DataParseUtils.saveUserProfileData(
                                    response1.content, mActivity);
                            if (!retried) {
                                retried = true;
                                getWebserviceDetails();
                            }
                        }


                        break;
                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class );
                        intent
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;

                    // With no connection the message carried in the response is shown as a toast
                    // and the list stays unloaded.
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

        /**
         * Only a 200 fills the adapter's list: the fetched friends are copied into
         * searchFriendsList, then either the empty-state text or the list layout is shown.
         */
        public void runPostExecute() {
            try {
                if(response.code==200)
                {
                    searchFriendsList.addAll(friendsList);
                    if(friendsList.size()==0)
                        no_data_tv.setVisibility(View.VISIBLE);
                    else
                    {
                        list_layout.setVisibility(View.VISIBLE);
                        listAdapter.notifyDataSetChanged();
                    }
                }

            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }
    }
}
