/*
 * Shows the signed-in user's name and photo from the stored preferences, then refreshes them from
 * the server. onCreateView builds the menu list, displays the stored values, and when online
 * starts GetUserInfoDoInBackground plus a cache load of profile form data. onResume fetches the
 * profile again only when the photo screen has set PROFILE_REFRESH. The menu rows and the four
 * callParam overrides each open their screen through openOverProfileMenu. The background task
 * saves the fetched profile with DataParseUtils and then calls displayUser, so the header updates
 * in place.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.net.Uri;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.GetCacheDataInBackground;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

/**
 * The profile menu (tab 5), added under the tag "MyProfileListFragment": the user's photo and name,
 * then one row per profile screen. The profile screens and the other tabs are added on top of it,
 * so they come back here with returnFragmentByName("MyProfileListFragment").
 */
public class MyProfileListFragment extends ParamBaseFragment {

    private final String TAG = this.getClass().getName();
    private ImageView ivProfile;
    private TextView tvName;
    private DisplayImageOptions options;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.param_my_profile_list, container, false);
        setupMenuBar(rootView, 5);

        if (!mActivity.getSupportActionBar().isShowing()) {
            mActivity.getSupportActionBar().show();
        }
        setToolbarColorTitle(R.color.mur_actionbar_background, R.string.param_my_profile);

        ivProfile = (ImageView) rootView.findViewById(R.id.iv_profile);
        tvName = (TextView) rootView.findViewById(R.id.tv_name);
        TextView tvTitle = (TextView) rootView.findViewById(R.id.etape_title_tv);
        ExpandableHeightListView lstProfile = (ExpandableHeightListView) rootView.findViewById(R.id.lst_profile);
        lstProfile.setExpanded(true);
        lstProfile.setAdapter(new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.param_profile_menu)));
        lstProfile.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the order of R.array.param_profile_menu.
                switch (position) {
                    // Only positions 0 to 8 open a screen; any later row of the array does
                    // nothing.
                    case 0:
                        openOverProfileMenu(new ParamProfileFragment());
                        break;
                    case 1:
                        openOverProfileMenu(new ParamUpdateMyPhotoFragment());
                        break;
                    case 2:
                        openOverProfileMenu(new ParamUpdateMyPasswordFragment());
                        break;
                    case 3:
                        openOverProfileMenu(new ParamWeaponFragment());
                        break;
                    case 4:
                        openOverProfileMenu(new ParamDogsFragment());
                        break;
                    case 5:
                        openOverProfileMenu(new ParamPaperFragment());
                        break;
                    case 6:
                        openOverProfileMenu(new ProfileCityFragment());
                        break;
                    case 7:
                        openOverProfileMenu(new ProfileAddCountryFragment());
                        break;
                    case 8:
                        openOverProfileMenu(new ProfileHuntTypeListFragment());
                        break;
                    default:
                        break;
                }
            }
        });

        // The corner radius is half the image size, which turns the image into a circle. For
        // example, a size of 101 px becomes 101 / 2 = 50 in integer division.
        options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer((int) getResources().getDimension(R.dimen.choix_image_width_height) / 2))
                .showImageOnLoading(R.drawable.profile_noimg_new).showImageForEmptyUri(R.drawable.profile_noimg_new)
                .showImageOnFail(R.drawable.profile_noimg_new).cacheInMemory(true).cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).build();

        setupViews(rootView, true);
        tvTitle.setTypeface(helevita_bold);
        tvName.setTypeface(helevita_bold);
        // The stored name and photo are shown before any request, so the header is filled even
        // offline.
        displayUser();
        if (ConnectivityUtils.isConnected(mActivity)) {
            new GetUserInfoDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // The weapon brands and calibres, dog breeds and types the profile forms offer.
            new GetCacheDataInBackground(mActivity, GetCacheDataInBackground.CacheDataType.PROFILE_DATA, null)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set by the photo screen after an upload.
        if (PreferenceUtils.getBoolean(PreferenceUtils.PROFILE_REFRESH, false, mActivity)) {
            // The flag is removed before the connectivity check, so it works once; when offline,
            // the refresh is dropped rather than retried later.
            PreferenceUtils.remove(PreferenceUtils.PROFILE_REFRESH, mActivity);
            if (ConnectivityUtils.isConnected(mActivity)) {
                new GetUserInfoDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    private void displayUser() {
        tvName.setText(PreferenceManager.getFirstName(mActivity) + " " + PreferenceManager.getLastName(mActivity));
        String photo = PreferenceManager.getProfilePhoto(mActivity);
        // The stored photo is a path relative to the base image URL. When it is empty or "null",
        // the view keeps the image it already had.
        if (!TextUtils.isEmpty(photo) && !photo.equals("null")) {
            imageLoader.displayImage(BaseWebService.getBaseImageUrl() + photo, ivProfile, options);
        }
    }

    @Override
    protected void callParamPublication() {
        super.callParamPublication();
        // Runs the base class step first, then opens this screen over the menu.
        openOverProfileMenu(new ParamPublicationFragment());
    }

    @Override
    protected void callParamEmail() {
        super.callParamEmail();
        openOverProfileMenu(new GeneralEmailFragment());
    }

    @Override
    protected void callParamSmartphone() {
        super.callParamSmartphone();
        openOverProfileMenu(new GeneralSmartPhoneFragment());
    }

    @Override
    protected void callParamAddress() {
        super.callParamAddress();
        openOverProfileMenu(new ParamFavoriteFragment());
    }

    /** Reloads the signed-in user's profile (GET v2/user/connected) into the preferences. */
    private class GetUserInfoDoInBackground extends AsyncTask<Void, Void, Void> {
        /**
         * Starts as an empty response, so onPostExecute's check fails if the request throws before
         * one is stored.
         */
        WebResponse response = new WebResponse();
        /**
         * Answer of the re-login request, used only after a 401.
         */
        WebResponse response1;
        /**
         * Limits the fetch to one resend after a re-login.
         */
        boolean retried;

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
        protected void onPostExecute(Void unused) {
            // The profile is saved and redisplayed only for a 200 answer with content, and only
            // while the fragment is attached.
            if (isAdded() && response.code == 200 && !TextUtils.isEmpty(response.content)) {
                DataParseUtils.saveUserProfileData(response.content, mActivity);
                displayUser();
            }
        }

        public void getWebserviceDetails() {
            try {
                response = BaseWebService.getInstance().get("v2/user/connected");

                switch (response.code) {
                    case 200:
                        break;
                    case 401:
                        // Without saved credentials the session is cleared, and deConnect is
                        // posted to the UI thread because this runs in the background.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            String urlLogin;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                urlLogin = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid=" + PreferenceManager.getFBUserId(mActivity)
                                        + "&device=" + getString(R.string.android)
                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                            } else {
                                urlLogin = getString(R.string.login_url)
                                        + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity))
                                        + "&password=" + PreferenceManager.getLoginPassword(mActivity)
                                        + "&device=" + getString(R.string.android)
                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                            }
                            // The login goes out without the expired session. Facebook accounts
                            // use their Facebook id; other accounts use the stored email and
                            // password.
                            response1 = BaseWebService.getInstance().getWithoutSession(urlLogin);

                            // The server is in maintenance: this activity closes and the
                            // maintenance screen starts in a cleared task.
                            if (response1.code == 503) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response1.code == 200) {
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                    // Worked case: the fetch gets 401, the login succeeds, and the
                                    // fetch runs once more. If that second fetch also gets 401,
                                    // the login runs again, but retried stops a third fetch, so
                                    // there are at most two fetches and two logins.
                                    if (!retried) {
                                        retried = true;
                                        getWebserviceDetails();
                                    }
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
                                // Any other login code shows the login response's message.
                                showToast(response1.content);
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
                        // Any other code of the profile request shows its response content as a
                        // toast.
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }
    }
}
