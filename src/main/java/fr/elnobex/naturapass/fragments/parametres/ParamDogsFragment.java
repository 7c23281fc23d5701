/*
 * Shows the user's dogs in a settings list, filling it first from a local JSON cache file and
 * then, when online, from the server. onCreateView builds the adapter over the shared dogs list
 * and starts GetMyDogOffline, which parses the cache and, when asked, chains GetMyDogDoInBackround
 * to fetch the list, rewrite the cache and replace the rows. Tapping a row opens a dialog to view,
 * edit or delete that dog. Deleting runs DeleteWeaponDoInBackground, which calls the server and
 * then drops the dog from the list, deletes its local media files and removes its entry from the
 * cache. The callParam overrides switch to other settings screens.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.net.Uri;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.Dog;
import fr.elnobex.naturapass.bean.WeaponAlbum;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParamDogsFragment extends ParamBaseFragment{

    /**
     * Name of the cache file read through loadJsonFile and written through writeJsonfile; it holds
     * the JSON array found under "dogs" in the server reply, one object per dog with an integer
     * "id".
     */
    public static final String FILE_CACHE = "dog_cache";
    private TextView title;
    private ExpandableHeightListView lstDogs;
    private WeaponAdapter adapter;
    /**
     * List shared by the three tasks; it is only changed in their onPostExecute, which runs on the
     * UI thread, and each change is followed by adapter.refill so the rows follow it.
     */
    private ArrayList<Dog> dogs;
    private FloatingActionButton btn_add_new_weapon;

    public ParamDogsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.param_weapon_fragment, container, false);
        setupMenuBar(rootView, 5);
        title = (TextView) rootView.findViewById(R.id.edit_title_tv);
        lstDogs = (ExpandableHeightListView) rootView.findViewById(R.id.lst_vos_armes);
        btn_add_new_weapon = (FloatingActionButton) rootView.findViewById(R.id.btn_add_new_weapon);
        // The adapter starts out over this same list instance, but refill later gives it a copy,
        // so any change to dogs only shows after another refill.
        dogs = new ArrayList<>();
        adapter = new WeaponAdapter(mActivity, dogs);
        lstDogs.setAdapter(adapter);
        lstDogs.setExpanded(true);

        // Passing true makes the cache load chain a network fetch once it finishes, so cached rows
        // appear first and are then replaced by the server's list.
        new GetMyDogOffline(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        btn_add_new_weapon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing null opens the add screen, while the row dialog's edit action passes the
                // chosen dog to the same factory.
                ParamAddDogFragment fg = ParamAddDogFragment.getInstance(null);
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                // The screen is added on top of this one with a back stack entry, so Back returns
                // to the list.
                ft.add(R.id.content_frame, fg, ParamAddDogFragment.class.getSimpleName());
                ft.addToBackStack(ParamAddDogFragment.class.getSimpleName());
                ft.commit();
            }
        });
        setupViews(rootView, true);
        title.setText(mActivity.getString(R.string.param_vos_chiens));
        title.setTypeface(helevita_bold);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before reloading so that it triggers only one reload; passing false
        // reloads from the cache alone, with no network fetch.
        if (PreferenceUtils.getBoolean("param_dog_added", false, mActivity)) {
            PreferenceUtils.remove("param_dog_added", mActivity);
            new GetMyDogOffline(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Binds each dog to a weapon_row view showing its name, and attaches the tap handler that
     * opens the view, edit and delete dialog.
     */
    public class WeaponAdapter extends ArrayAdapter<Dog> {

        private final Context context;
        private ArrayList<Dog> values;
        private Dialog dialog;

        public WeaponAdapter(Context context, ArrayList<Dog> values) {
            // The -1 layout id is never used by the superclass because getView inflates its own
            // row layout.
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public int getCount() {
            // The count and the row data in getView both come from values, so once refill has
            // swapped in a copy, the list first handed to the superclass no longer drives the
            // rows.
            return values.size();
        }

        public void refill(ArrayList<Dog> newData) {
            // A copy is taken, so later edits to the caller's list do not reach the rows until
            // refill is called again, as every task does after changing dogs.
            values = new ArrayList<Dog>(newData);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            // Rows are recycled: a new view is inflated and its child views cached in a ViewHolder
            // only when no old view is offered; otherwise the cached holder is reused.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.weapon_row, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.title);
                viewHolder.rlMenu = (RelativeLayout) convertView.findViewById(R.id.rl_menu);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final Dog dog = values.get(position);

            if (dog != null) {
                viewHolder.tvTitle.setText(dog.name);
                // The listener is set again on every bind so a recycled row always acts on the dog
                // at its current position, not on the dog it showed before.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        View view = mActivity.getLayoutInflater().inflate(R.layout.custom_alert_weapon, null);
                        RelativeLayout rlDelete = (RelativeLayout) view.findViewById(R.id.rl_supprimer);
                        rlDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // dialog holds the AlertDialog created at the end of this same tap
                                // handler, so it is assigned before any of its actions can be
                                // tapped.
                                dialog.dismiss();
                                CommonMethods.showConfirmMessage(mActivity, 0, mActivity.getString(R.string.param_delete_dog_confirm, dog.name), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Connectivity is checked when the user confirms, not when
                                        // the dialog opens; with no network only a toast is shown
                                        // and nothing is deleted.
                                        if (ConnectivityUtils.isConnected(mActivity)) {
                                            new DeleteWeaponDoInBackground(dog).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        } else {
                                            showToastNoNetwork();
                                        }
                                    }
                                });
                            }
                        });
                        RelativeLayout rlEdit = (RelativeLayout) view.findViewById(R.id.rl_modifier);
                        rlEdit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                // Unlike the add button, the chosen dog is passed in, so the same
                                // screen opens on that dog's data.
                                ParamAddDogFragment fg = ParamAddDogFragment.getInstance(dog);
                                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                                ft.add(R.id.content_frame, fg, ParamAddDogFragment.class.getSimpleName());
                                ft.addToBackStack(ParamAddDogFragment.class.getSimpleName());
                                ft.commit();
                            }
                        });

                        RelativeLayout rlView = (RelativeLayout) view.findViewById(R.id.rl_voir);
                        rlView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                ParamViewDogFragment fg = ParamViewDogFragment.getInstance(dog);
                                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                                ft.add(R.id.content_frame, fg, ParamViewDogFragment.class.getSimpleName());
                                ft.addToBackStack(ParamViewDogFragment.class.getSimpleName());
                                ft.commit();
                            }
                        });

                        builder.setView(view);
                        // The dialog's only button, labelled cancel, just closes it; the real
                        // actions are the three rows in the custom layout.
                        builder.setPositiveButton(mActivity.getString(R.string.annuler_caps), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        // Stored in the field before show so the row actions above can dismiss it.
                        dialog = builder.create();
                        dialog.show();

                    }
                });

            }
            return convertView;
        }

        /**
         * Caches the row's child views in the row's tag so findViewById runs once per inflated
         * row.
         */
        class ViewHolder {
            TextView tvTitle;
            RelativeLayout rlMenu;

        }

    }

    /**
     * Deletes one dog on the server and, on HTTP 200, removes it from the list, its local media
     * files and the JSON cache.
     */
    private class DeleteWeaponDoInBackground extends AsyncTask<Void, Void, Void> {

        Dog dog;
        /**
         * Set on the background thread by getWebserviceDetails and read in onPostExecute to decide
         * whether local cleanup happens.
         */
        WebResponse response;


        public DeleteWeaponDoInBackground(Dog dog) {
            super();
            this.dog = dog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The fragment may be detached by the time the request ends; without this guard the
            // view and activity calls below would act on a fragment no longer on screen.
            if (isAdded()) {
                showProgressDialog(false);
                if (response.code == HttpURLConnection.HTTP_OK) {
                    // The object removed is the very instance the row was bound to, so the
                    // matching entry leaves the shared list before the adapter is refilled.
                    dogs.remove(dog);
                    adapter.refill(dogs);
                    // Hides the list when its last dog is deleted, matching the visibility rule of
                    // the load tasks.
                    if (dogs.size() == 0)
                        lstDogs.setVisibility(View.GONE);
                    try {

                        //delete the dog's local media files
                        ArrayList<WeaponAlbum> docs = dog.documents;
                        if (docs != null && docs.size() > 0) {
                            int size = docs.size();
                            for (int i = 0; i < size; i++) {
                                WeaponAlbum album = dog.documents.get(i);
                                String path = album.data;
                                // Takes the file name without its extension: for
                                // "/uploads/x/pic.png" the last slash is at 10 and the last dot at
                                // 14, giving "pic"; for "/a.b/pic" the dot lies before the last
                                // slash, so the end falls at the string length and the result is
                                // also "pic".
                                String name = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".") > path.lastIndexOf("/") ? path.lastIndexOf(".") : path.length());
                                File dic = null;
                                File dic_thumb = null;
                                // mediaType "1" maps to a jpeg and its jpeg thumbnail under
                                // images, "3" to an mp4 and its jpeg thumbnail under videos, and
                                // "0" to a pdf under pdfs with no thumbnail; any other value
                                // deletes nothing.
                                if (album.mediaType.equalsIgnoreCase("1")) {
                                    dic = new File(Utils.ROOT_PATH + "/images", name + ".jpeg");
                                    dic_thumb = new File(Utils.ROOT_PATH + "/images", name + "_thumb.jpeg");

                                } else if (album.mediaType.equalsIgnoreCase("3")) {
                                    dic = new File(Utils.ROOT_PATH + "/videos", name + ".mp4");
                                    dic_thumb = new File(Utils.ROOT_PATH + "/videos", name + "_thumb.jpeg");
                                } else if (album.mediaType.equalsIgnoreCase("0")) {
                                    dic = new File(Utils.ROOT_PATH + "/pdfs", name + ".pdf");

                                }
                                if (dic != null) {
                                    // The result of delete is ignored, so a file that was never
                                    // downloaded just returns false and the loop goes on.
                                    dic.delete();
                                }

                                if (dic_thumb != null) {
                                    dic_thumb.delete();
                                }

                            }


                        }
                        String photo = dog.photo;
                        if (!TextUtils.isEmpty(photo)) {
                            // The profile photo keeps its extension, unlike the media files above,
                            // because the whole last path segment is used as the file name.
                            String name = photo.substring(photo.lastIndexOf("/") + 1, photo.length());
                            File dic = new File(Utils.ROOT_PATH + "/profiles", name);
                            if (dic != null) {
                                dic.delete();
                            }

                        }


                        //write json
                        String content = loadJsonFile(FILE_CACHE);
                        // The cache is rebuilt without any object whose "id" equals the deleted
                        // dog's id; for a cache with ids 4, 7, 9 and dog id 7, the written array
                        // holds 4 and 9.
                        if (!TextUtils.isEmpty(content)) {
                            JSONArray array = new JSONArray(content);
                            JSONArray newArray = new JSONArray();
                            // An empty cached array is left as it is, since there is nothing to
                            // remove.
                            if (array != null && array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject jsObject = array.getJSONObject(i);
                                    if (jsObject.getInt("id") != dog.id) {
                                        newArray.put(jsObject);
                                    }
                                }
                                writeJsonfile(FILE_CACHE, newArray.toString());

                            }
                        }
                    } catch (Exception ex) {
                        Logger.e(getClass().getName(), "Exception", ex);
                    }
                }
            }
        }

        /**
         * Runs on the background thread; it only fills response and handles the error codes,
         * leaving the list and cache updates to onPostExecute.
         */
        public void getWebserviceDetails() {
            try {
                String queryUrl = "v2/users/" + dog.id + "/profile/dog";
                response = BaseWebService.getInstance().delete(queryUrl);
                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        break;
                    // HTTP 503 closes the current activity and starts the maintenance screen in a
                    // new, cleared task.
                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;

                    default:
                        // Any other code shows the server's body as a message, or the generic
                        // request error when the body is empty.
                        if (!TextUtils.isEmpty(response.content)) {
                            showToast(response.content);
                        } else {
                            showToast(mActivity.getString(R.string.common_request_error));
                        }

                        break;
                }

            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
        }
    }

    /**
     * Fetches the dogs from the server, rewrites the cache with them and, if the session has
     * expired, logs in again with stored credentials and retries once.
     */
    private class GetMyDogDoInBackround extends AsyncTask<Void, Void, ArrayList<Dog>> {

        JSONObject jsonObj;
        WebResponse response;
        /**
         * Guards the single retry after a fresh login, so a server that keeps answering 401 cannot
         * make getWebservice recurse without end.
         */
        boolean retried;

        public GetMyDogDoInBackround() {
            super();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<Dog> doInBackground(Void... arg0) {
            return getWebservice();
        }

        private ArrayList<Dog> getWebservice() {
            ArrayList<Dog> tmp = new ArrayList<Dog>();
            try {
                // All dogs are asked for in one page of up to 1000, so the result is taken as the
                // full list and replaces the cache as a whole.
                String url = "v2/user/profile/dogs?limit=1000&offset=0";
                response = BaseWebService.getInstance().get(url);
                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        jsonObj = new JSONObject(response.content);
                        if (jsonObj.has("dogs")) {
                            JSONArray array = jsonObj.getJSONArray("dogs");
                            if (array != null && array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject jsObject = array.getJSONObject(i);
                                    Dog dog = DataParseUtils.parseDog(jsObject);
                                    tmp.add(dog);
                                }
                            }
                            // The cache is rewritten whenever the reply has a "dogs" key, even
                            // with an empty array, so dogs deleted elsewhere also vanish from the
                            // cache.
                            writeJsonfile(FILE_CACHE, array.toString());
                        }
                        break;
                    // A 401 bails out when the activity is gone or finishing, because everything
                    // below needs it.
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        if (mActivity == null || mActivity.isFinishing())
                            break;
                        // Without saved credentials the session is cleared and deConnect runs on
                        // the UI thread, since this code is on the background thread.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            String url1 = null;
                            WebResponse response1 = null;
                            // Saved credentials are replayed through either the Facebook login URL
                            // or the email login URL, with the device token and name added as
                            // query parameters.
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url1 = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url1);
                            } else {
                                url1 = getString(R.string.login_url)
                                        + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url1);
                            }
                            if (response1.code == 503) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                            } else if (response1.code == HttpURLConnection.HTTP_OK) {
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                    // After the profile data from the login reply is saved, the
                                    // fetch is repeated once and its list replaces tmp; an empty
                                    // body skips the retry and leaves tmp empty.
                                    if (!retried) {
                                        retried = true;
                                        tmp = getWebservice();
                                    }
                                }
                            } else if (response1.code == HttpURLConnection.HTTP_UNAUTHORIZED || response1.code == HttpURLConnection.HTTP_FORBIDDEN) {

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

                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                        break;

                    default:
                         // Other codes show the raw response body as a message.
                         showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            // On any failure tmp is still an empty list rather than null, which onPostExecute
            // tells apart from a real empty reply by checking the response code.
            return tmp;
        }

        @Override
        protected void onPostExecute(ArrayList<Dog> result) {
            super.onPostExecute(result);
            if (isAdded()) {
                showProgressDialog(false);
                // Rows are replaced when the result has dogs or the last reply was HTTP 200, so a
                // 200 with an empty array clears the list, while a failed call with no dogs keeps
                // the cached rows; after a retry, response holds the retried request's reply.
                if (result != null && (result.size() > 0 || (response != null && response.code == HttpURLConnection.HTTP_OK))) {
                    dogs.clear();
                    dogs.addAll(result);
                    adapter.refill(dogs);

                    lstDogs.setVisibility(dogs.size() > 0 ? View.VISIBLE : View.GONE);
                }
            }
        }

    }

    private class GetMyDogOffline extends AsyncTask<Void, Void, ArrayList<Dog>> {

        /**
         * When true, the cache load is followed by GetMyDogDoInBackround if a network is
         * available.
         */
        private boolean isLoadFromInternet;

        public GetMyDogOffline(boolean isLoadFromInternet) {
            super();
            this.isLoadFromInternet = isLoadFromInternet;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog opened here is closed in onPostExecute when the cache had dogs
            // or no fetch is chained, and otherwise by the chained fetch when it ends.
            showProgressDialog(true);
        }

        @Override
        protected ArrayList<Dog> doInBackground(Void... arg0) {
            // An unreadable or missing cache yields an empty list: parse errors are logged and
            // whatever was parsed before the error is kept.
            ArrayList<Dog> tmp = new ArrayList<Dog>();
            try {
                String content = loadJsonFile(FILE_CACHE);
                if (!TextUtils.isEmpty(content)) {
                    JSONArray array = new JSONArray(content);
                    if (array != null && array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsObject = array.getJSONObject(i);
                            Dog dog = DataParseUtils.parseDog(jsObject);
                            tmp.add(dog);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return tmp;
        }

        @Override
        protected void onPostExecute(ArrayList<Dog> result) {
            super.onPostExecute(result);
            if (isAdded()) {
                // An empty cache leaves the current rows and visibility untouched rather than
                // clearing them.
                if (result != null && result.size() > 0) {
                    showProgressDialog(false);
                    dogs.clear();
                    dogs.addAll(result);
                    adapter.refill(dogs);
                    lstDogs.setVisibility(View.VISIBLE);
                }
                if (isLoadFromInternet) {
                    if (ConnectivityUtils.isConnected(mActivity)) {
                        // The network fetch starts only after the cache has been shown, and the
                        // progress dialog stays up until it ends.
                        new GetMyDogDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    } else {
                        showProgressDialog(false);
                        showToastNoNetwork();
                    }
                } else {
                    showProgressDialog(false);

                }
            }
        }

    }

    @Override
    protected void callParamEmail() {
        super.callParamEmail();
        // Each of these settings overrides calls returnFragmentByName with "MyProfileListFragment"
        // before adding its own screen on top with a back stack entry.
        mActivity.returnFragmentByName("MyProfileListFragment");
        GeneralEmailFragment fg = new GeneralEmailFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager()
                .beginTransaction();
        ft.add(R.id.content_frame, fg, GeneralEmailFragment.class.getSimpleName());
        ft.addToBackStack(GeneralEmailFragment.class.getSimpleName());
        ft.commit();
    }

    @Override
    protected void callParamSmartphone() {
        super.callParamSmartphone();
        mActivity.returnFragmentByName("MyProfileListFragment");
        GeneralSmartPhoneFragment fg = new GeneralSmartPhoneFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager()
                .beginTransaction();
        ft.add(R.id.content_frame, fg, GeneralSmartPhoneFragment.class.getSimpleName());
        ft.addToBackStack(GeneralSmartPhoneFragment.class.getSimpleName());
        ft.commit();
    }

    @Override
    protected void callParamAddress() {
        super.callParamAddress();
        mActivity.returnFragmentByName("MyProfileListFragment");
        ParamFavoriteFragment fg = new ParamFavoriteFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager()
                .beginTransaction();
        ft.add(R.id.content_frame, fg, ParamFavoriteFragment.class.getSimpleName());
        ft.addToBackStack(ParamFavoriteFragment.class.getSimpleName());
        ft.commit();
    }

    @Override
    protected void callParamPublication() {
        super.callParamPublication();
        mActivity.returnFragmentByName("MyProfileListFragment");
        ParamPublicationFragment fg = new ParamPublicationFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager()
                .beginTransaction();
        ft.add(R.id.content_frame, fg, ParamPublicationFragment.class.getSimpleName());
        // This back stack entry is added with a null name, unlike the other settings screens,
        // which use their class's simple name.
        ft.addToBackStack(null);
        ft.commit();
    }


}
