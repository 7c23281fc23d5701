/*
 * Lets the user name a favorite and posts it to the server. The caller supplies a JSON string and
 * an origin code. On a tap of the "suivant" button, the typed name is merged into that JSON's
 * "favorite" object, or into a new one, and the result is posted to "v2/publications/favorites" by
 * a background task. On an HTTP 200 reply, any "sqlite" array in the body goes to CommonCacheDB,
 * and the origin code decides which screen the activity returns to. A text watcher keeps the
 * button's selected state in step with the field, and that state gates submission.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class AddFavoriteNameFragment extends BaseFragment implements View.OnClickListener {
    private String content;
    /**
     * Origin code, defaulting to FROM_MUR when none is given; it is read only after a successful
     * post to choose the return screen.
     */
    private int from = NPConstants.FROM_MUR;
    private EditText etAddress;
    private RelativeLayout btnSuivant;
    private RelativeLayout btnBack;
    private TextView tvLine1;

    /**
     * Packs both values into the argument Bundle so they are restored in onCreate even after the
     * fragment is recreated.
     */
    public static AddFavoriteNameFragment getInstance(String content, int from) {
        Bundle args = new Bundle();
        args.putString("content", content);
        args.putInt("from", from);
        AddFavoriteNameFragment frg = new AddFavoriteNameFragment();
        frg.setArguments(args);
        return frg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over arguments; with neither present, content stays null and a fresh
        // favorite object is built on submit.
        if (savedInstanceState != null) {
            content = savedInstanceState.getString("content");
            from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
        } else {
            content = getArguments() != null ? getArguments().getString("content") : null;
            from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("content", content);
        outState.putInt("from", from);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ajout_favoris_add_name, container, false);
        // init
        btnBack = (RelativeLayout) rootView.findViewById(R.id.btn_back);
        tvLine1 = (TextView) rootView.findViewById(R.id.tv_line_1);
        etAddress = (EditText) rootView.findViewById(R.id.edit_address);
        btnSuivant = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);
        // add event
        btnBack.setOnClickListener(this);
        btnSuivant.setOnClickListener(this);
        // Starts unselected, so tapping the button does nothing until the field holds text.
        btnSuivant.setSelected(false);
        etAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The check uses the untrimmed text, so input of three spaces selects the button,
                // but onClick trims it to "" and takes the toast branch instead of posting.
                if (!TextUtils.isEmpty(etAddress.getText().toString())) {
                    btnSuivant.setSelected(true);
                } else {
                    btnSuivant.setSelected(false);
                }
            }
        });
        setupViews(rootView, true);
        tvLine1.setTypeface(helevita_bold);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_suivant:
                if (btnSuivant.isSelected()) {
                    String title = etAddress.getText().toString().trim();
                    if (!TextUtils.isEmpty(title)) {// register
                        JSONObject fav = new JSONObject();
                        // If content parses but has no "favorite" key, or fails to parse, fav
                        // stays {} and that empty object is still posted.
                        if (!TextUtils.isEmpty(content)) {
                            try {
                                JSONObject jsonObject = new JSONObject(content);
                                if (jsonObject.has("favorite")) {
                                    JSONObject favContent = jsonObject.getJSONObject("favorite");
                                    favContent.put("name", title);
                                    fav.put("favorite", favContent);

                                }
                            } catch (JSONException e) {
                                Logger.d(getClass().getName(), "", e);
                            }
                        } else {
                            try {
                                JSONObject favContent = new JSONObject();
                                favContent.put("name", title);

                                fav.put("favorite", favContent);
                            } catch (JSONException e) {
                                Logger.d(getClass().getName(), "", e);
                            }
                        }

                        // THREAD_POOL_EXECUTOR runs the task alongside other AsyncTasks rather
                        // than queuing it on the default serial executor.
                        new PostFavoriteDoInBackground(fav.toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        showToast(mActivity.getString(R.string.carte_address_not_empty));
                        // Dismisses any progress dialog left visible, since no request is started
                        // on this path.
                        showProgressDialog(false);
                    }
                }
                break;
            case R.id.btn_back:
                onBackPress();
                break;
            default:
                break;
        }
    }

    /**
     * Hides the soft keyboard and drops focus from the field when Utils.outSite reports the touch
     * as outside etAddress; the InputMethodManager is fetched before the null check on the field.
     */
    public void dispatchTouchEvent(MotionEvent ev) {
        if (Utils.outSite(ev, etAddress)) {
            // hide softkey
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (etAddress != null) {
                imm.hideSoftInputFromWindow(etAddress.getWindowToken(), 0);
                etAddress.clearFocus();
            }
        }
    }

    /**
     * Runs the post in three steps: onPreExecute shows progress on the UI thread, doInBackground
     * performs the request, and onPostExecute reacts on the UI thread.
     */
    private class PostFavoriteDoInBackground extends AsyncTask<Void, Void, Void> {
        WebResponse response;
        String jsonPost;

        public PostFavoriteDoInBackground(String jsonPost) {
            this.jsonPost = jsonPost;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
            // Gives response a value before the request, so onPostExecute can read response.code
            // even if the post throws before reassigning it.
            response = new WebResponse();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getWebserviceDetails();

            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skips all UI work if the fragment was detached while the request was running.
            if (isAdded()) {
                showProgressDialog(false);
                // On any other code the screen stays open; error toasts and the maintenance
                // redirect were already handled in getWebserviceDetails.
                if (response.code == 200) {

                    try {
                        JSONObject newFavorite = new JSONObject(response.content);
                        if (newFavorite.has("sqlite")) {
                            JSONArray sqlite = newFavorite.getJSONArray("sqlite");
                            CommonCacheDB db = CommonCacheDB.getInstance();
                            // Passes only a non-empty array to the cache.
                            if (sqlite != null && sqlite.length() > 0)
                                db.updateAllFavorite(sqlite);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // Maps the origin to a back-stack target: for example, FROM_CHASSE_MAP returns
                    // to level 4, FROM_MAP_LIVE returns to the fragment named "HMapFragment", and
                    // any unlisted code falls through to level 3.
                    switch (from) {
                        case NPConstants.FROM_DASHBOARD:
                            mActivity.returnToDashboard();
                            break;
                        case NPConstants.FROM_MUR:
                        case NPConstants.FROM_MAP:
                            mActivity.returnToLevel(2);
                            break;

                        case NPConstants.FROM_CHASSE_MAP:
                        case NPConstants.FROM_GROUP_MAP:
                            mActivity.returnToLevel(4);
                            break;
                        case NPConstants.FROM_MAP_LIVE:
                            mActivity.returnFragmentByName("HMapFragment");
                            break;
                        case NPConstants.FROM_CHAT:
                        case NPConstants.FROM_CHASSE:
                        default:
                            mActivity.returnToLevel(3);
                            break;
                    }
                }
            }
        }

        /**
         * Called from doInBackground, so it runs on the worker thread; it replaces response with
         * the server's reply and reacts to the status code.
         */
        public void getWebserviceDetails() {
            try {
                String queryUrl = "v2/publications/favorites";
                response = BaseWebService.getInstance().post(queryUrl, jsonPost);

                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        break;
                    // HTTP 503 ends the current activity and starts MaintenanceActivity as the
                    // root of a new, cleared task.
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                        break;
                    default:
                        // Shows the server's body text as the toast when there is one, otherwise
                        // the generic request-error string.
                        if (!TextUtils.isEmpty(response.content))
                            showToast(response.content);
                        else
                            showToast(mActivity.getString(R.string.common_request_error));
                }

            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
        }
    }

}
