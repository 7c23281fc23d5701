/*
 * Shows the details of one hunt (name, access level, description, photo, owner, start and end
 * dates, meeting place, participant count) and, when the user is an admin, the pending-request and
 * admin counts with the edit, invite and delete actions. onCreateView reads the "isAdmin"
 * argument, then receives the hunt JSON through a GetObjectListener callback and fills the screen
 * via showChasseInfo once loungeObject is set; onResume fills it again when the update-lounge-info
 * preference is on. Action buttons and header tabs push other hunt screens through showScreen,
 * which hands on loungeID, loungeObject and isAdmin. Deleting runs DeleteLoungeDoInBackground,
 * which sends a DELETE and, on an expired session with a saved login, logs in again and resends
 * the DELETE once.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.net.Uri;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.ViewMapFragment;
import fr.elnobex.naturapass.services.BaseWebService;

/**
 * Hunt information, opened from the hunt settings. Admins (access 3) also get the pending
 * requests, the admins, and the edit, invite and delete actions.
 */
public class ChassseInfoFragment extends BaseFragment {

    /**
     * Inflated in onCreateView. showChasseInfo looks up every view it fills from here, so it must
     * be set before that method runs.
     */
    private View rootView;
    /**
     * Starts from the "isAdmin" argument and is overwritten once the hunt object arrives: true
     * only for subscriber access 3. It is passed on to every screen opened through showScreen.
     */
    private boolean isAdmin = false;
    /**
     * Photo loading options: the no-image drawable while loading, for an empty URI and on failure.
     * Cached in memory and on disk, decoded as RGB_565 (2 bytes per pixel instead of 4 for
     * ARGB_8888).
     */
    private DisplayImageOptions options;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.chassse_info_layout, container, false);

        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.profile_noimg_new)
                .showImageForEmptyUri(R.drawable.profile_noimg_new).showImageOnFail(R.drawable.profile_noimg_new)
                .cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        // Without arguments no hunt is loaded, and the header bar below is set up with isAdmin
        // false and the current loungeID.
        if (getArguments() != null) {
            isAdmin = getArguments().getBoolean("isAdmin");
            // onFailed does nothing, so a failed load leaves the layout's default texts in place.
            parseArguments(CHASSE_TYPE, new GetObjectListener() {

                @Override
                public void onFailed(String message) {
                }

                @Override
                public void onCompleted(String jsonobj) {
                    // A null JSON skips parsing, but if loungeObject is already set the screen is
                    // still filled from it.
                    if (jsonobj != null) {
                        parseObject(CHASSE_TYPE, jsonobj);
                    }
                    if (loungeObject != null) {
                        loungeID = loungeObject.getLoungeId();
                        // The subscriber access overrides the argument flag. Whether
                        // handleInsideChasseHeaderBar below sees this value depends on whether the
                        // callback has already run by then.
                        isAdmin = loungeObject.getSubscriberAccess() == 3;
                        showChasseInfo();
                    }
                }
            });
        }

        setupViews(rootView, true);
        handleInsideChasseHeaderBar(rootView, isAdmin, loungeID);

        // Marks the settings tab as the active one: its icon uses the active drawable and its
        // label the action bar colour, while all other labels are grey.
        ic_chasse_mur.setImageResource(R.drawable.ic_chasse_mur_inactive);
        ic_chasse_info.setImageResource(R.drawable.ic_non_admin_info_inactive);
        ic_chasse_setting.setImageResource(R.drawable.ic_chasse_setting_active);
        tv_chasse_mur.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_map.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_chat.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_member.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_info.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_setting.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is refilled only when the update flag is on and a hunt is loaded. Clearing
        // the flag first means later resumes do not redraw until the flag is set again.
        if (PreferenceManager.isUpdateLoungeInfo(mActivity) && loungeObject != null) {
            PreferenceManager.setUpdateLoungeInfo(false, mActivity);
            showChasseInfo();
        }
    }

    @SuppressWarnings("deprecation")
    private void showChasseInfo() {
        // Views are looked up on every call because onResume can call this method again on the
        // same root view.
        TextView chassename_tv = (TextView) rootView.findViewById(R.id.chassename_tv);
        TextView share_tv = (TextView) rootView.findViewById(R.id.share_tv);
        TextView desc_tv = (TextView) rootView.findViewById(R.id.desc_tv);
        TextView admin_title_tv = (TextView) rootView.findViewById(R.id.admin_title_tv);
        TextView debut_date = (TextView) rootView.findViewById(R.id.debut_date);
        TextView finle_date = (TextView) rootView.findViewById(R.id.finle_date);
        TextView address_tv = (TextView) rootView.findViewById(R.id.address_tv);
        TextView members_tv = (TextView) rootView.findViewById(R.id.members_tv);
        TextView waiting_tv = (TextView) rootView.findViewById(R.id.waiting_tv);
        TextView admin_number_tv = (TextView) rootView.findViewById(R.id.admin_number_tv);
        ImageView profile_image = (ImageView) rootView.findViewById(R.id.profile_image);
        LinearLayout admin_actions_layout = (LinearLayout) rootView.findViewById(R.id.admin_actions_layout);

        chassename_tv.setText(loungeObject.getLoungeName());
        chassename_tv.setTypeface(helevita_bold);
        // Access 0, 1 and 2 map to private, semi-private and public. Any other value leaves
        // share_tv with its previous text.
        if (loungeObject.getAccess() == 0) {
            share_tv.setText(getString(R.string.mes_private));
        } else if (loungeObject.getAccess() == 1) {
            share_tv.setText(getString(R.string.mes_semi_private));
        } else if (loungeObject.getAccess() == 2) {
            share_tv.setText(getString(R.string.mes_public));
        }
        // The literal text "null" counts as missing here and in the date and address checks below,
        // so a description of "null" keeps the layout's default.
        if (!TextUtils.isEmpty(loungeObject.getDescription()) && !loungeObject.getDescription().equals("null")) {
            desc_tv.setText(loungeObject.getDescription());
        }
        String photo = loungeObject.getPhoto();
        if (!TextUtils.isEmpty(photo) && !photo.equals("null")) {
            // A photo value starting with "http" is used as is. Any other value is treated as a
            // path and prefixed with the base image URL.
            imageLoader.displayImage(photo.startsWith("http") ? photo : BaseWebService.getBaseImageUrl() + photo, profile_image, options);
        } else {
            profile_image.setImageResource(R.drawable.profile_noimg_new);
        }

        admin_title_tv.setVisibility(View.VISIBLE);
        admin_title_tv.setText(Html.fromHtml(getString(R.string.admin_by) + " <b>" + loungeObject.getOwnerFirstName() + " " + loungeObject.getOwnerLastName() + "</b>"));

        if (!TextUtils.isEmpty(loungeObject.getMeetingDate()) && !loungeObject.getMeetingDate().equals("null")) {
            // Dates are converted from France time to the device's local time before they are put
            // into the "start" and "end" strings.
            debut_date.setText(getString(R.string.chasse_info_start, DateUtils.convertFranceToLocalTime(loungeObject.getMeetingDate())));
        }
        if (!TextUtils.isEmpty(loungeObject.getEndDate()) && !loungeObject.getEndDate().equals("null")) {
            finle_date.setText(getString(R.string.chasse_info_end, DateUtils.convertFranceToLocalTime(loungeObject.getEndDate())));
        }
        // The meeting address is preferred. Otherwise coordinates are shown as "Lat. 48.1 Long.
        // 2.3". If neither is present the text is left unchanged, but tapping still opens the map.
        if (!TextUtils.isEmpty(loungeObject.getMeetingAddress()) && !loungeObject.getMeetingAddress().equals("null")) {
            address_tv.setText(loungeObject.getMeetingAddress());
        } else if (!TextUtils.isEmpty(loungeObject.getMeetingLat()) && !TextUtils.isEmpty(loungeObject.getMeetingLon())) {
            address_tv.setText("Lat. " + loungeObject.getMeetingLat() + " Long. " + loungeObject.getMeetingLon());
        }
        address_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOnMap();
            }
        });

        int nb = loungeObject.getNbParticipants();
        // Only counts above 1 use the plural, so 0 and 1 both take the singular string, e.g. "0 "
        // plus the singular participant string.
        members_tv.setText(nb + " " + getString(nb > 1 ? R.string.participant_plur : R.string.participant_single));

        // Non-admins return here, so the pending and admin counts and the action click listeners
        // are never set for them.
        admin_actions_layout.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
        if (!isAdmin) {
            return;
        }
        int pending = loungeObject.getNbPending();
        // The pending text is hidden when nothing is pending, but it is still set so a later
        // redraw with pending requests shows the right count.
        waiting_tv.setVisibility(pending > 0 ? View.VISIBLE : View.GONE);
        waiting_tv.setText(pending + " " + getString(pending > 1 ? R.string.person_en_attente : R.string.person_en_attente_single));
        int admins = loungeObject.getNbAdmins();
        admin_number_tv.setText(admins + " " + getString(admins > 1 ? R.string.admin_plur : R.string.admin_single));

        waiting_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScreen(new ChasseMembersManagement(), "ChasseMembersManagement", null);
            }
        });
        admin_number_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "isShowAdmin" flag is added as true so the management screen opens on its
                // admin list.
                showScreen(new ChasseAdminBannirManagement(), "ChasseAdminBannirManagement", "isShowAdmin");
            }
        });
        rootView.findViewById(R.id.edit_chasse_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScreen(new EditChasseMainFragment(), "EditChasseMainFragment", null);
            }
        });
        rootView.findViewById(R.id.invite_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScreen(new ChasseInvitationFragment(), "ChasseInvitationFragment", null);
            }
        });
        rootView.findViewById(R.id.delete_chasse_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked before the confirmation dialog is shown. On confirm, the
                // task runs on the thread pool executor, so it does not wait behind other
                // AsyncTasks.
                if (InternetConnection.isConnected(mActivity)) {
                    CommonMethods.showConfirmMessage(mActivity, getString(R.string.chasse_delete), getString(R.string.alert_lounge_delete),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    new DeleteLoungeDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            });
                } else {
                    CommonMethods.showAlertNoNetwork(mActivity, false);
                }
            }
        });
    }

    /**
     * Builds a Publications holding the meeting coordinates, with the hunt name as its address.
     * The map screen is added over content_frame with slide animations, and the back stack entry
     * lets back return here.
     */
    private void openOnMap() {
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
        Publications pubs = new Publications();
        pubs.setLati(loungeObject.getMeetingLat());
        pubs.setLongi(loungeObject.getMeetingLon());
        pubs.setAddress(loungeObject.getLoungeName());
        ft.addToBackStack(null);
        ft.add(R.id.content_frame, ViewMapFragment.createInstance(pubs, NPConstants.FROM_CHASSE), "ViewMapFragment").commit();
    }

    /**
     * Opens a hunt screen on top of this one; a non-null flag is passed as true.
     */
    private void showScreen(BaseFragment fg, String tag, String flag) {
        // Every screen receives the hunt ID, the hunt object, the admin flag and "from" naming
        // this screen. add is used rather than replace, so this fragment stays underneath.
        Bundle args = new Bundle();
        args.putInt("chasseID", loungeID);
        args.putString("from", "ChassseInfoFragment");
        args.putParcelable("chasseObject", loungeObject);
        args.putBoolean("isAdmin", isAdmin);
        if (flag != null) {
            args.putBoolean(flag, true);
        }
        fg.setArguments(args);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, tag);
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showMurTab() {
        // Each tab handler first calls onBackPress to leave this screen. The wall is opened only
        // if no fragment tagged "ChasseMurFragment" is already present.
        onBackPress();
        if (mActivity.getSupportFragmentManager().findFragmentByTag("ChasseMurFragment") == null) {
            showScreen(new ChasseMurFragment(), "ChasseMurFragment", null);
        }
    }

    @Override
    protected void showCarteTab() {
        onBackPress();
        // An existing map fragment has its map instance cleared before a new map screen is pushed.
        ChasseMapFragment currFrag = (ChasseMapFragment) mActivity.getSupportFragmentManager().findFragmentByTag("ChasseMapFragment");
        if (currFrag != null) {
            currFrag.clearMapInstance();
        }
        showScreen(new ChasseMapFragment(), "ChasseMapFragment", null);
    }

    @Override
    protected void showDiscussion() {
        onBackPress();
        showScreen(new ChasseDiscussionFragment(), "ChasseDiscussionFragment", null);
    }

    @Override
    protected void showMembers() {
        onBackPress();
        // Admins go to member management. Other users get ChasseNonAdminInfoFragment instead.
        if (isAdmin) {
            showScreen(new ChasseMembersManagement(), "ChasseMembersManagement", null);
        } else {
            showScreen(new ChasseNonAdminInfoFragment(), "ChasseNonAdminInfoFragment", null);
        }
    }

    @Override
    protected void showInsideChasseSetting() {
        // The settings tab only goes back.
        onBackPress();
    }

    /**
     * Deletes the hunt on the server. The result is stored in response and read on the UI thread
     * in onPostExecute.
     */
    private class DeleteLoungeDoInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response, response1;
        private Intent intent;
        private boolean retried;

        @Override
        protected void onPreExecute() {
            // Preset to 400 so that, if the request throws before response is replaced,
            // onPostExecute sees a failure and stays on this screen.
            response = new WebResponse();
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
            // The fragment may be detached while the request runs. In that case the progress
            // dialog and navigation are left untouched.
            if (isAdded()) {
                showProgressDialog(false);
                if (response.code == 200) {
                    // On success, the lounge-created flag is set and the app returns to the
                    // dashboard.
                    PreferenceManager.setLoungeCreated(true, mActivity);
                    mActivity.returnToDashboard();
                }
            }
        }

        public void getWebserviceDetails() {
            try {
                String url = getString(R.string.lounges_url) + "/" + loungeID;
                response = BaseWebService.getInstance().delete(url);
                switch (response.code) {
                    case 200:
                        // On success, the hunt's row is also removed from the local hunt database.
                        HuntDB.getInstance().delete(loungeID);
                        break;
                    case 401:
                        // The request runs on a background thread, so deConnect is posted to the
                        // UI thread. Without a saved login, the session is cleared and the user is
                        // logged out.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            // With a saved login, a login URL is rebuilt from the stored Facebook
                            // ID or the stored email and password, plus the device token and name.
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity)
                                        + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                            } else {
                                url = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity))
                                        + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android)
                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                            }
                            response1 = BaseWebService.getInstance().getWithoutSession(url);
                            if (response1.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response1.code == 200) {
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                    // The recursive call resends the DELETE with the refreshed
                                    // session. retried limits this to one resend. Trace: DELETE
                                    // 401, login 200, resend gives 401 again, login 200, retried
                                    // is already true, so it stops and response keeps 401.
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
                                showToast(response1.content);
                            }
                        }
                        break;
                    case 503:
                        // On 503 the activity is finished and the maintenance screen opens in a
                        // new task that clears the old one.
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
                // Any exception is only logged, and response keeps whatever value it last held.
                Logger.e(getClass().getName(), "", e);
            }
        }
    }
}
