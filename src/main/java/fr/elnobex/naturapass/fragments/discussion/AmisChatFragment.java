/*
 * Shows the user's friends as a checkable list so several can be picked to start a new chat. On
 * creation, GetAmisLocal reads a cached friends JSON file and shows it. It then starts
 * GetAmisDoInBackround, which fetches the list from the server, rewrites that cache and replaces
 * the rows only when ids or names differ. A search of at least four characters runs SearchData
 * against the server's user search and replaces the shown rows; clearing the field brings the
 * friend list back. Selection is kept on each FriendsList object, and the isSelected flag gates
 * the next button, which packs the checked people into a JSON array for ChatFragment.
 */
package fr.elnobex.naturapass.fragments.discussion;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.FriendsList;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AmisChatFragment extends BaseFragment implements View.OnClickListener {

    private RelativeLayout btnBack;
    private EditText etSearch;
    private ImageView icon_search;
    private RecyclerView lstAmis;
    /**
     * Next button. Its background is gray while nothing is checked and the action-bar color once a
     * row is checked; clicks only act when isSelected is true.
     */
    private RelativeLayout btnSuivant;

    /**
     * Holds the same list instance as tempSearchUserList, so clear/addAll on that list followed by
     * updateList redraws the new content.
     */
    private UserAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Rows currently shown, either friends or search results. It is emptied and refilled in place,
     * never reassigned.
     */
    private ArrayList<FriendsList> tempSearchUserList;
    private DisplayImageOptions options;

    /**
     * Full friend list from the cache or the server. It is used to restore the rows after a search
     * and is also scanned when building participants.
     */
    private ArrayList<FriendsList> listFriend;
    /**
     * True while at least one row is checked. Checking a row sets it; unchecking recomputes it by
     * scanning only the rows currently shown in the adapter.
     */
    private boolean isSelected = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.discussion_add_amis_to_chat, container, false);
        TextView tvTitle = (TextView) rootView.findViewById(R.id.pub_un_msg);
        btnBack = (RelativeLayout) rootView.findViewById(R.id.btn_back);

        btnSuivant = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);
        etSearch = (EditText) rootView.findViewById(R.id.et_search);
        icon_search = (ImageView) rootView.findViewById(R.id.icon_search);
        lstAmis = (RecyclerView) rootView.findViewById(R.id.lst_amis_chat);



        // Row size does not depend on adapter content, so RecyclerView can skip relayout of itself
        // when items change.
        lstAmis.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(mActivity);
        lstAmis.setLayoutManager(mLayoutManager);

        btnBack.setOnClickListener(this);
        btnSuivant.setOnClickListener(this);
        // Starts gray because no row is checked yet.
        btnSuivant.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.gray_bg_color));


        // The keyboard's search action runs the same search as the icon. Returning true consumes
        // the action; other actions keep default handling.
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    callSearchFunction();
                    return true;
                }
                return false;
            }
        });

        icon_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callSearchFunction();
            }
        });

        // Avatars are drawn rounded with a radius of half the avatar size, for example 80px gives
        // 40px, which makes a circle. The circle placeholder covers loading, empty URL and
        // failure. Images are cached in memory and on disk, and RGB_565 uses 2 bytes per pixel.
        options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(
                        R.dimen.choix_image_width_height) / 2)).showImageOnLoading(R.drawable.avatar_circle)
                .showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle)
                .cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        // Both lists must exist before the adapter is built, since the adapter keeps a reference
        // to tempSearchUserList.
        tempSearchUserList = new ArrayList<FriendsList>();
        listFriend = new ArrayList<FriendsList>();

        // specify an adapter
        mAdapter = new UserAdapter(tempSearchUserList);
        lstAmis.setAdapter(mAdapter);


        // Typing does not filter the rows; searching waits for an explicit action. Only when the
        // trimmed text becomes empty (so spaces alone count) is the full friend list restored. If
        // no friends are loaded yet, the last search results stay.
        etSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String searchText = etSearch.getText().toString().trim();
                if (TextUtils.isEmpty(searchText)) {
                    if (listFriend.size() > 0) {
                        tempSearchUserList.clear();
                        tempSearchUserList.addAll(listFriend);
                        mAdapter.updateList(tempSearchUserList);
                        lstAmis.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        setupViews(rootView, true);
        tvTitle.setTypeface(helevita_bold);

        // Runs on the thread pool rather than the default serial executor, so it is not queued
        // behind other AsyncTasks. It starts the cache-then-network chain.
        new GetAmisLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return rootView;
    }

    /**
     * Needs at least four characters after trimming; for example "  abc " trims to 3, so only a
     * toast is shown and no request is made.
     */
    private void callSearchFunction() {
        if (etSearch.getText().toString().trim().length() < 4) {
            Toast.makeText(mActivity, R.string.search_input_min_letter, Toast.LENGTH_SHORT).show();
            return;
        }

        // Hides the keyboard from whichever view holds focus; getCurrentFocus can return null when
        // nothing is focused.
        View view = mActivity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) mActivity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        String searchKey = etSearch.getText().toString().trim();
        if (!TextUtils.isEmpty(searchKey)) {
            // Plain execute() uses the serial executor, so overlapping searches run one after
            // another.
            new SearchData(etSearch.getText().toString().trim()).execute();
        } else {
            if (listFriend.size() > 0) {
                tempSearchUserList.clear();
                tempSearchUserList.addAll(listFriend);
                mAdapter.updateList(tempSearchUserList);
                lstAmis.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPress();
                break;
            case R.id.btn_suivant:
                // Merges shown rows and the full friend list, then keeps one entry per id in
                // first-seen order. Example: shown [A checked, B], friends [A checked, C checked]
                // gives candidates A, B, A, C and output A, C.
                if (isSelected) {
                    try {
                        JSONArray arrayPendingParticipants = new JSONArray();
                        ArrayList<FriendsList> candidates = new ArrayList<FriendsList>(tempSearchUserList);
                        candidates.addAll(listFriend);
                        ArrayList<String> addedIds = new ArrayList<String>();
                        for (FriendsList friends : candidates) {
                            if (friends.isSelected() && !addedIds.contains(friends.getId())) {
                                addedIds.add(friends.getId());
                                JSONObject object = new JSONObject();
                                // The id is sent as a number; a non-numeric id throws and is
                                // caught below. This happens before onBackPress, so a failure
                                // leaves the user on this screen.
                                object.put("id", Integer.parseInt(friends.getId()));
                                object.put("text", friends.getFullname());
                                object.put("usertag", friends.getUserTag());
                                arrayPendingParticipants.put(object);
                            }
                        }
                        // Pops this fragment first, then adds the chat fragment over content_frame
                        // with the participants array as a JSON string, on the back stack.
                        onBackPress();
                        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                        ft.addToBackStack(null);
                        ft.add(R.id.content_frame, ChatFragment.getInstance(arrayPendingParticipants.toString(), null), "ChatFragment").commit();

                    } catch (Exception e) {
                        Logger.d(getClass().getName(), "", e);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Binds FriendsList rows to avatar, name, checkbox and divider. The check state is read from
     * and written to the model objects, so it survives view recycling and list swaps that reuse
     * the same objects.
     */
    class UserAdapter extends RecyclerView.Adapter<UserAdapter.ViewHolder> {
        private ArrayList<FriendsList> values;

        public UserAdapter(ArrayList<FriendsList> data) {
            this.values = data;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.discussion_chat_item, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            final FriendsList item = values.get(position);

            imageLoader.displayImage(BaseWebService.getBaseImageUrl() + item.getProfilepicture(),
                    holder.ivIcon, options);
            holder.tvTitle.setText(item.getFullname());

            // Drawn from the model every bind, because a recycled holder may still show the
            // previous row's checkbox.
            holder.ivCheckBox.setImageResource(item.isSelected() ? R.drawable.discussion_bg_checkbox_selected : R.drawable.check);
            // A new listener is set on each bind so it captures this row's item and holder.
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This is a color resource id, resolved by ContextCompat.getColor below.
                    int defaultColor = R.color.discussion_actionbar;
                    if (item.isSelected()) {
                        item.setSelected(false);
                        holder.ivCheckBox.setImageResource(R.drawable.check);
                        // After unchecking, the shown rows are scanned for any still checked. For
                        // example, with two rows checked, unchecking one finds the other and the
                        // button stays enabled.
                        isSelected = false;
                        for (FriendsList friend : values) {
                            if (friend.isSelected()) {
                                isSelected = true;
                                break;
                            }
                        }
                        btnSuivant.setBackgroundColor(ContextCompat.getColor(mActivity, isSelected ? defaultColor : R.color.gray_bg_color));
                    } else {
                        item.setSelected(true);
                        holder.ivCheckBox.setImageResource(R.drawable.discussion_bg_checkbox_selected);
                        btnSuivant.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.discussion_actionbar));
                        isSelected = true;
                    }
                }
            });

            // The divider is hidden under the last row; with 3 rows, positions 0 and 1 show it and
            // position 2 does not.
            holder.line.setVisibility(position < values.size() - 1 ? View.VISIBLE : View.GONE);
        }

        /**
         * Swaps the backing list and redraws every row. Callers pass tempSearchUserList itself.
         */
        public void updateList(ArrayList<FriendsList> data) {
            this.values = data;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return values == null ? 0 : values.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public View view;
            public ImageView ivIcon;
            public TextView tvTitle;
            public ImageView ivCheckBox;
            public View line;

            public ViewHolder(View v) {
                super(v);
                view = v;
                ivIcon = (ImageView) v.findViewById(R.id.icon);
                tvTitle = (TextView) v.findViewById(R.id.title);
                ivCheckBox = (ImageView) v.findViewById(R.id.dis_checkbox);
                line = v.findViewById(R.id.line);
            }
        }
    }

    /**
     * Runs one server user search off the main thread. It collects parsed users in tmp, and
     * onPostExecute puts them on screen in place of the current rows.
     */
    private class SearchData extends AsyncTask<Void, Void, Void> {

        private JSONObject jsonObj;
        private ArrayList<FriendsList> tmp;
        private String mKeyword;
        /**
         * Set only when an exception escapes the request or parsing, and used to choose the
         * no-network toast over an empty result.
         */
        private boolean failed;
        /**
         * Limits the re-login-and-retry path to one retry per task, so a session that keeps
         * failing cannot recurse forever.
         */
        private boolean retried;

        public SearchData(String mKeyword) {
            this.mKeyword = mKeyword;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created on the UI thread before doInBackground runs, so the background code and
            // onPostExecute share it.
            tmp = new ArrayList<FriendsList>();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        private void getWebserviceDetails() {
            // The keyword is percent-encoded with Uri.encode, so for example "jean dupont" is sent
            // as "jean%20dupont".
            String url = getString(R.string.users_url) + "/"
                    + getString(R.string.search_user_url) + "q=" + Uri.encode(mKeyword);
            try {
                WebResponse response = BaseWebService.getInstance().get(url);
                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        jsonObj = new JSONObject(response.content);

                        if (jsonObj != null && jsonObj.has("users")) {
                            // The "users" value is read as a string and parsed again as an array.
                            // Entries that parse to null are skipped.
                            JSONArray jArr = new JSONArray(jsonObj.getString("users"));
                            for (int i = 0; i < jArr.length(); i++) {
                                JSONObject objFriend = jArr.getJSONObject(i);
                                final FriendsList friend = DataParseUtils.parseFriendsList(objFriend);
                                if (friend != null) {
                                    tmp.add(friend);
                                }
                            }
                        }
                        break;
                    // On 401 with no saved login, the session is cleared and deConnect runs on the
                    // UI thread. With a saved login, it logs in again through Facebook or email
                    // and may retry the search.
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
                            WebResponse response1;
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
                            // A 503 from the login call sends the user to the maintenance screen,
                            // as a 503 on the search itself does.
                            if (response1.code == 503) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                // NEW_TASK plus CLEAR_TASK leaves the maintenance activity as the
                                // only one in a fresh task.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                break;
                            }
                            // After a successful login the profile data is saved, then the search
                            // is repeated once. If that retry still gets 401, it logs in again but
                            // does not retry further.
                            if (response1.code == HttpURLConnection.HTTP_OK) {
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                    if (!retried) {
                                        retried = true;
                                        getWebserviceDetails();
                                    }
                                }
                            } else if (response1.code == HttpURLConnection.HTTP_UNAUTHORIZED
                                    || response1.code == HttpURLConnection.HTTP_FORBIDDEN || response1.code == HttpURLConnection.HTTP_NOT_FOUND) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            }
                        }
                        break;
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    // NO_CONNECTION is the web service's own code; the message to show is carried
                    // in the response content.
                    case BaseWebService.NO_CONNECTION:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                failed = true;
                Logger.e(getClass().getName(), "", e);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // The task can finish after the fragment is detached, when views and resources are
            // unusable, so nothing is touched then.
            if (isAdded()) {
                showProgressDialog(false);
                // Non-empty results replace the rows. An exception gives the network toast.
                // Otherwise (no match, or a non-200 path) the list is hidden and the old rows stay
                // in the adapter.
                if (tmp.size() > 0) {
                    tempSearchUserList.clear();
                    tempSearchUserList.addAll(tmp);
                    mAdapter.updateList(tempSearchUserList);
                    lstAmis.setVisibility(View.VISIBLE);
                } else if (failed) {
                    showToastNoNetwork();
                } else {
                    lstAmis.setVisibility(View.GONE);
                }
            }
            super.onPostExecute(result);
        }

    }

    /**
     * Fetches the friend list from the server, rewrites the local cache and updates both lists
     * only if the result differs. showLoading tells it whether it must close the progress dialog
     * left open by GetAmisLocal.
     */
    private class GetAmisDoInBackround extends AsyncTask<Void, Void, Void> {

        private WebResponse response;
        private ArrayList<FriendsList> tmpFriends;
        private boolean showLoading;
        private Intent intent;
        private WebResponse response1;
        private boolean retried;

        public GetAmisDoInBackround(boolean showLoading) {
            this.showLoading = showLoading;
        }

        @Override
        protected void onPreExecute() {
            tmpFriends = new ArrayList<FriendsList>();
            // Preset to 400 so runPostExecute ignores the result if the request throws before
            // response is assigned.
            response = new WebResponse();
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                runPostExecute();
                if (showLoading) showProgressDialog(false);
            }

        }

        public void getWebserviceDetails() {
            try {
                // The user id is read from preferences. The path is relative, so BaseWebService
                // supplies the base URL.
                String url = "v2/users/" + PreferenceManager.getUserId(mActivity) + "/friends";
                response = BaseWebService.getInstance().get(url);
                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        // called webservices success
                        if (!TextUtils.isEmpty(response.content)) {
                            JSONObject jsonObj = new JSONObject(response.content);
                            // getJSONArray throws when "friends" is missing. The catch below then
                            // logs it, and nothing is added to the list.
                            JSONArray jArr = jsonObj.getJSONArray("friends");
                            for (int i = 0; i < jArr.length(); i++) {
                                final JSONObject objFriend = jArr.getJSONObject(i);
                                FriendsList MFriends = DataParseUtils.parseFriendsList(objFriend);
                                if (MFriends != null) {
                                    tmpFriends.add(MFriends);
                                }
                            }

                            // The raw body is cached only after parsing succeeds, under the same
                            // key GetAmisLocal reads, so both parse the same format.
                            writeJsonfile("user_friend_value", response.content);
                        }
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
                            // Maintenance redirect when the server is down during re-login.
                            if (response1.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                break;
                            }
                            if (response1.code == HttpURLConnection.HTTP_OK) {
                                // Save user data after login
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                    // The single retry reassigns the response field, so
                                    // runPostExecute sees the retried request's code and
                                    // tmpFriends gets that request's friends.
                                    if (!retried) {
                                        retried = true;
                                        getWebserviceDetails();
                                    }
                                }
                            } else if (response1.code == HttpURLConnection.HTTP_UNAUTHORIZED
                                    || response1.code == HttpURLConnection.HTTP_FORBIDDEN
                                    || response1.code == HttpURLConnection.HTTP_NOT_FOUND) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                // Login codes not handled above are reported with the response
                                // content as a toast.
                                showToast(response1.content);
                            }
                        }
                        break;
                    // maintenance mode Activity
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    case BaseWebService.NO_CONNECTION:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }

        /**
         * Compares in order by id and full name only. The same friends in a different order count
         * as different, and a change in any other field, such as the picture, counts as the same.
         */
        private boolean sameFriends(ArrayList<FriendsList> a, ArrayList<FriendsList> b) {
            if (a.size() != b.size()) return false;
            for (int i = 0; i < a.size(); i++) {
                if (!TextUtils.equals(a.get(i).getId(), b.get(i).getId())
                        || !TextUtils.equals(a.get(i).getFullname(), b.get(i).getFullname())) return false;
            }
            return true;
        }

        /**
         * Acts only on a 200 result. When the friend list changed, both lists are refilled with
         * the newly parsed objects, which replaces any shown search results. When it is unchanged,
         * the existing objects and their check states stay in place.
         */
        public void runPostExecute() {
            if (response.code == HttpURLConnection.HTTP_OK) {
                if (tmpFriends != null) {
                    if (!sameFriends(tmpFriends, listFriend)) {
                        listFriend.clear();
                        listFriend.addAll(tmpFriends);
                        tempSearchUserList.clear();
                        tempSearchUserList.addAll(tmpFriends);
                        mAdapter.updateList(tempSearchUserList);
                        lstAmis.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

    }

    /**
     * Reads the cached friend list from a local file in the background, shows it at once if there
     * is any, then starts the server refresh when the device is online.
     */
    private class GetAmisLocal extends AsyncTask<Void, Void, Void> {

        private ArrayList<FriendsList> tmpFriends;

        @Override
        protected void onPreExecute() {
            tmpFriends = new ArrayList<FriendsList>();
            // The dialog stays open until cached rows appear or the network task finishes.
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                // When the cache had rows, the dialog is closed now and the server refresh runs
                // without a spinner. When the cache is empty, GetAmisDoInBackround is told to
                // close the dialog itself.
                boolean showLoading = true;
                if (tmpFriends != null && tmpFriends.size() > 0) {
                    listFriend.clear();
                    listFriend.addAll(tmpFriends);

                    tempSearchUserList.clear();
                    tempSearchUserList.addAll(tmpFriends);
                    mAdapter.updateList(tempSearchUserList);

                    showProgressDialog(false);
                    showLoading = false;
                    lstAmis.setVisibility(View.VISIBLE);
                }
                // Offline, the cached rows (if any) stay shown, and the dialog is closed here
                // because no follow-up task will close it.
                if (ConnectivityUtils.isConnected(mActivity)) {
                    new GetAmisDoInBackround(showLoading).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showToastNoNetwork();
                    showProgressDialog(false);
                }
            }
        }

        public void getWebserviceDetails() {
            try {
                // The same file key GetAmisDoInBackround writes after a successful fetch. An empty
                // or missing file leaves tmpFriends empty.
                String json = loadJsonFile("user_friend_value");
                if (!TextUtils.isEmpty(json)) {
                    JSONObject jsonObj = new JSONObject(json);
                    JSONArray jArr = jsonObj.getJSONArray("friends");
                    for (int i = 0; i < jArr.length(); i++) {
                        final JSONObject objFriend = jArr.getJSONObject(i);
                        FriendsList MFriends = DataParseUtils.parseFriendsList(objFriend);
                        if (MFriends != null) {
                            tmpFriends.add(MFriends);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }

    }

}
