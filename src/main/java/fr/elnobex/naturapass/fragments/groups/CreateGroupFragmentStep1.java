/*
 * Runs the first step of a group form: a name, a description and an optional photo taken with the
 * camera or picked from the gallery. Without arguments, the continue button passes the trimmed
 * text and photo path to the next fragment. When a "groupObject" argument is present, the fields
 * are prefilled and the same button starts a background task instead. That task uploads any new
 * photo, PUTs the changed details and then leaves the screen. The path in sdcardfile is shared by
 * the camera, gallery, close-photo, next-step and upload code, and decides whether a photo is
 * sent.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.services.BaseWebService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds on CreateGroupBaseFragment, which supplies mActivity, groupObject, groupID,
 * isUpdateGroup, the typefaces, imageLoader, the permission check and the progress and toast
 * helpers used here.
 */
public class CreateGroupFragmentStep1 extends CreateGroupBaseFragment {

    /**
     * Continue button; its selected state is kept in step with whether both text fields hold at
     * least one character.
     */
    private RelativeLayout layout_publier;
    private TextView continue_tv;
    private EditText groupe_name_tv;
    private EditText groupe_desc_tv;
    private TextView etape_one_tv;
    private LinearLayout imageLayout;
    /**
     * Placeholder shown while no photo is chosen; it is swapped with rl_photo_selected each time a
     * photo is set or cleared.
     */
    private LinearLayout rl_photo;
    private RelativeLayout rl_photo_selected;
    private RoundedImageView groupImage;
    /**
     * Tag passed to Logger.e by every catch block in this fragment.
     */
    private final String TAG = CreateGroupFragmentStep1.class.getName();

    /**
     * Binds the views, switches to edit mode when a group is passed in, then wires the help,
     * continue, text, photo-picker and close-photo listeners before the shared header setup.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.create_group_step1_layout, container,
                false);
        ((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(NPConstants.FROM_GROUP);
        groupe_name_tv = (EditText) rootView.findViewById(R.id.lounge_name_tv);
        groupe_desc_tv = (EditText) rootView.findViewById(R.id.lounge_desc_tv);
        continue_tv = (TextView) rootView.findViewById(R.id.continue_tv);
        TextView help_tv = (TextView) rootView.findViewById(R.id.help_tv);
        etape_one_tv = (TextView) rootView.findViewById(R.id.etape_one_tv);
        layout_publier = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);
        imageLayout = (LinearLayout) rootView.findViewById(R.id.insert_photo);
        rl_photo = (LinearLayout) rootView.findViewById(R.id.rl_photo);
        rl_photo_selected = (RelativeLayout) rootView.findViewById(R.id.rl_photo_selected);
        groupImage = (RoundedImageView) rootView.findViewById(R.id.group_image);
        ImageView btn_close_photo = (ImageView) rootView.findViewById(R.id.btn_close_photo);
        LinearLayout help_info_layout = (LinearLayout) rootView.findViewById(R.id.help_info_layout);

        // In edit mode the group's id is stored for the update URLs, and the button label becomes
        // the upper-cased validate string.
        if (getArguments() != null) {
            groupObject = (MesGroupItem) getArguments().getParcelable("groupObject");
            if (groupObject != null) {
                groupID = groupObject.getGroupID();
                continue_tv.setText(mActivity.getString(R.string.valider).toUpperCase(Locale.getDefault()));
            }
        }

        help_info_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CommonMethods.showAlertMessage(mActivity, R.string.info_group_plus, R.string.group_help_content, false);
            }
        });

        // Connectivity is checked first, then both fields must be non-empty; length is measured on
        // the raw text, while trimming happens only in showStep2 and the update request.
        layout_publier.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (InternetConnection.isConnected(mActivity)) {
                    if (groupe_name_tv.getText().toString().length() != 0 && groupe_desc_tv.getText().toString().length() != 0) {
                        showStep2();
                    } else {
                        CommonMethods.showAlert(mActivity,getString(R.string.enter_all_fields));
                    }
                } else {
                    CommonMethods.showAlertNoNetwork(mActivity, false);
                }
            }
        });
        // Both watchers run the same test over both fields, so editing either one re-evaluates the
        // button's selected state.
        groupe_name_tv.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (groupe_name_tv.getText().toString().length() > 0 && groupe_desc_tv.getText().toString().length() > 0) {
                    layout_publier.setSelected(true);
                } else {
                    layout_publier.setSelected(false);
                }
            }
        });
        groupe_desc_tv.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (groupe_name_tv.getText().toString().length() > 0 && groupe_desc_tv.getText().toString().length() > 0) {
                    layout_publier.setSelected(true);
                } else {
                    layout_publier.setSelected(false);
                }
            }
        });

        // Tapping the insert-photo area opens the three-option chooser built in showDialog.
        imageLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialog();
            }

        });

        // Clearing sets sdcardfile to null, and TextUtils.isEmpty treats null as empty, so the
        // upload is skipped and showStep2 passes a null photo.
        btn_close_photo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rl_photo.setVisibility(View.VISIBLE);
                rl_photo_selected.setVisibility(View.GONE);
                myBitMap = null;
                sdcardfile = null;
            }
        });

        // Runs after the watchers are attached, so filling the fields in updateGroupInfo also
        // selects the continue button when both values are non-empty.
        if (groupObject != null) {
            isUpdateGroup = true;
            updateGroupInfo();
        }

        // Passes whether an existing group id was received, which is only true in edit mode since
        // groupID comes from groupObject.
        handleHeaderBotton(rootView, groupID > 0);
        setupViews(rootView, true);
        help_tv.setTypeface(helevita_bold);
        etape_one_tv.setTypeface(helevita_bold);
        return rootView;
    }

    /**
     * Shows a title-less, cancelable list dialog built from the alert_post_photo_dropdown array;
     * item 0 opens the camera, item 1 the gallery, item 2 only closes.
     */
    public void showDialog() {
        final Dialog dialog = new Dialog(mActivity);
        dialog.getWindow();

        // Android requires requestWindowFeature before setContentView, so this order must be kept.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog);
        dialog.setCancelable(true);

        ListView lv = (ListView) dialog.findViewById(R.id.listview);
        String[] arr = getResources().getStringArray(R.array.alert_post_photo_dropdown);
        DialogListAdapter lvAdapter = new DialogListAdapter(new ArrayList<>(Arrays.asList(arr)));
        lv.setAdapter(lvAdapter);

        dialog.show();
        // The listener is attached after show(), which works because no item can be tapped before
        // the next UI event is handled.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int pos, long arg3) {
                if (pos == 0) {
                    addPhoto();
                    dialog.cancel();
                } else if (pos == 1) {
                    addFromGallery("image/*", GALLERY_PHOTO_REQUEST);
                    dialog.cancel();
                } else if (pos == 2) {
                    dialog.cancel();
                }
            }
        });

    }

    /**
     * Minimal adapter over the option strings; each item's id is simply its position.
     */
    private class DialogListAdapter extends BaseAdapter {

        private final ArrayList<String> data;

        public DialogListAdapter(ArrayList<String> data) {
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View recycle, ViewGroup parent) {
            // A fresh row is inflated on each call and the recycled view is ignored, which is
            // acceptable for the short option list.
            View v = mActivity.getLayoutInflater().inflate(R.layout.alert_list_row, parent, false);
            TextView text = (TextView) v.findViewById(R.id.spinnerText);
            text.setTypeface(helevita_regular);
            text.setText(data.get(position));
            return text;
        }
    }

    /*
     * WEBSERVICE CALL TO UPDATE THE GROUP PHOTO AND DETAILS
     */
    private class UpdateLoungeDoInBackround extends AsyncTask<Void, String, Void> {

        /**
         * Fields shared by the background and UI phases: response is read by runPostExecute, and
         * reloginDone lets a session refresh trigger only one retry.
         */
        JSONObject jsonObj;
        WebResponse response;
        boolean reloginDone = false;
        WebResponse response1;

        @Override
        protected void onPreExecute() {
            // Initialised before the background work, so runPostExecute still has an object to
            // read if the request throws before assigning one.
            response = new WebResponse();
            showProgressDialog(true);

        }

        @Override
        protected Void doInBackground(Void... params) {
            // All failures are caught and logged; results reach the UI phase only through the
            // task's fields.
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(TAG,"", e);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Progress values carry message strings from getWebserviceDetails, shown as a toast on
            // the UI thread; used for a failed photo upload.
            if (values != null && values.length > 0) {
                showToast(values[0]);

            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // The fragment may have been detached while the request ran, so the UI work is skipped
            // in that case.
            if (CreateGroupFragmentStep1.this.isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }
        /**
         * Makes an optional photo upload, then the detail update, then branches on the status
         * code; it may call itself once after a successful re-login.
         */
        public void getWebserviceDetails() {
            try {
                // An upload runs only when a path is set, for example after a camera or gallery
                // pick in this session; a non-200 upload is only toasted and the detail update
                // still goes ahead.
                if(!TextUtils.isEmpty(sdcardfile)) {
                    String url = getString(R.string.groupes_url) + "/" + groupID + "/photos";
                    HashMap<String, String> values = new LinkedHashMap<>();
                    // The value joins a time-based name, "--" and the local path, e.g.
                    // "<name>--/storage/.../img.jpg"; postFile receives it under the
                    // "group[photo]" key.
                    values.put("group[photo]", CommonMethods.getFileNameBaseOnTime() + "--" + sdcardfile);
                    response = BaseWebService.getInstance().postFile(url, values);
                    if (response.code != 200) {
                        this.publishProgress(getString(R.string.photo_upload_failed));
                    }
                }
                // Resets response so the upload's status cannot be mistaken for the update's
                // status below.
                response = new WebResponse();
                String url = getString(R.string.groupes_url) + "/" + groupID;
                JSONObject group = new JSONObject();
                JSONObject groupParam = new JSONObject();
                // The body sent is {"group":{"name":...,"description":...,"access":...}}, with
                // access copied unchanged from the group being edited.
                groupParam.put("name", groupe_name_tv.getText().toString().trim());
                groupParam.put("description", groupe_desc_tv.getText().toString().trim());
                groupParam.put("access", groupObject.getAccess());
                group.put("group", groupParam);
                response = BaseWebService.getInstance().put(url, group.toString());

                // On success the local name and description come from the text fields, and only
                // the photo is taken from the server's parsed group, so a new upload's URL reaches
                // groupObject.
                if (response.code == 200) {
                    jsonObj = new JSONObject(response.content);
                    if (jsonObj.has("group")) {
                        PreferenceManager.setUpdateGroupInfo(true, mActivity);
                        MesGroupItem updatedGroup = DataParseUtils.parseGroupItem(jsonObj.getJSONObject("group"));
                        groupObject.setGroupName(groupe_name_tv.getText().toString().trim());
                        groupObject.setDesc(groupe_desc_tv.getText().toString().trim());
                        groupObject.setPhoto(updatedGroup.getPhoto());
                    }
                    // A non-empty "sqlite" array from the reply is handed to the shared cache
                    // database to refresh stored groups.
                    if (jsonObj.has("sqlite")) {
                        JSONArray sqlite = jsonObj.getJSONArray("sqlite");
                        if (sqlite != null && sqlite.length() > 0) {
                            CommonCacheDB db = CommonCacheDB.getInstance();
                            db.updateAllGroup(sqlite);
                        }
                    }
                } else if (response.code == 401) {
                    // Session id has been expired, relogin and load again...
                    if (!PreferenceManager.isSaveLogin(mActivity)) {
                        PreferenceManager.setSessionID(null, mActivity);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.deConnect();
                            }
                        });
                    } else {
                        // With a saved login, the same device details are sent either with the
                        // stored Facebook id or with the stored email and password, using a
                        // request that carries no session.
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            url = getString(R.string.getUserFacebookLoginAction_url)
                                    + "facebookid="
                                    + PreferenceManager.getFBUserId(mActivity)
                                    + "&device="
                                    + getString(R.string.android)
                                    + "&identifier="
                                    + PreferenceManager.getDeviceToken(mActivity)
                                    + "&authorized=" + 1 + "&name="
                                    + PreferenceManager.getDeviceName(mActivity);
                            response1 = BaseWebService.getInstance().getWithoutSession(url);
                        } else {
                            // Only the email is passed through Uri.encode; the other query values
                            // are appended as stored.
                            url = getString(R.string.login_url) + "email="
                                    + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password="
                                    + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                    + getString(R.string.android) + "&identifier="
                                    + PreferenceManager.getDeviceToken(mActivity) + "&authorized="
                                    + 1 + "&name=" + PreferenceManager.getDeviceName(mActivity);
                            response1 = BaseWebService.getInstance().getWithoutSession(url);
                        }
                        // A 503 from the login finishes the activity and opens MaintenanceActivity
                        // as the root of a fresh task.
                        if (response1.code == 503) {// when server is under
                            // maintenance
                            mActivity.finish();
                            Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else if (response1.code == 200) {
                            // After saving the new profile data the whole method runs again,
                            // including any photo upload. A second 401 still sends the login
                            // request, but reloginDone stops another retry, so the call depth is
                            // at most two.
                            if (!TextUtils.isEmpty(response1.content) && !reloginDone) {
                                reloginDone = true;
                                // Save User Profile Data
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
                        }
                    }
                } else if (response.code == 503) {
                    mActivity.finish();
                    Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }

            } catch (Exception e) {
                Logger.e(TAG,"", e);
            }
        }

        /**
         * Leaves the screen only when the last request made, which may be the retried one,
         * returned 200.
         */
        public void runPostExecute() {
            try {
                if (response.code == 200) {
                    onBackPress();
                }
            } catch (Exception e) {
                Logger.e(TAG,"", e);
            }
        }
    }

    @Override
    public void addFromGallery(String type, int galleryRequest){
        super.addFromGallery(type, galleryRequest);
        if (checkPermission(mActivity, android.Manifest.permission.READ_EXTERNAL_STORAGE) &&
                checkPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType("image/*");
            startActivityForResult(photoPickerIntent, GALLERY_PHOTO_REQUEST);
        } else {
            // Otherwise it asks for both storage permissions under
            // PERMISSION_PHOTO_GALLERY_REQUEST_CODE; the picker is not opened in this call.
            ActivityCompat.requestPermissions(mActivity, new String[]{
                    android.Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_PHOTO_GALLERY_REQUEST_CODE);
        }
    }

    /**
     * Creates the output file and stores its path in sdcardfile before the camera starts. Through
     * EXTRA_OUTPUT the camera writes the full image there, and onActivityResult finds it by that
     * path.
     */
    @Override
    public void addPhoto() {
        super.addPhoto();
        if (checkPermission(mActivity, android.Manifest.permission.READ_EXTERNAL_STORAGE) &&
                checkPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            imageFile = CommonMethods.getOutputMediaFile();
            sdcardfile = imageFile.getAbsolutePath();
            mImageCaptureUri = Uri.fromFile(imageFile);
            try {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                startActivityForResult(cameraIntent, CAMERA_PHOTO_REQUEST);
            } catch (SecurityException e) {
                ActivityCompat.requestPermissions(mActivity, new String[]{
                        Manifest.permission.CAMERA}, PERMISSION_PHOTO_REQUEST_CODE);
            }
        } else {
            ActivityCompat.requestPermissions(mActivity, new String[]{
                    android.Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_PHOTO_REQUEST_CODE);
        }
    }

    /**
     * Shared photo state: sdcardfile starts as "" (no photo), is set by the camera or gallery
     * flow, and is nulled by the close button; myBitMap holds the latest preview bitmap.
     */
    private File imageFile;
    private Uri mImageCaptureUri;
    boolean photo = false;
    /**
     * Distinct request codes let onActivityResult tell camera results from gallery results.
     */
    private final static int CAMERA_PHOTO_REQUEST = 1889, GALLERY_PHOTO_REQUEST = 1890;
    private String sdcardfile = "";
    private File myFile = null;
    private Bitmap myBitMap = null;

    /**
     * For the camera, the photo is decoded small, turned upright from its EXIF tag, re-encoded as
     * JPEG at quality 100 over the same path, and shown as a 250x250 preview. For the gallery, the
     * picked file's path becomes sdcardfile and it is decoded and resized for the preview.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAMERA_PHOTO_REQUEST && resultCode == Activity.RESULT_OK) {
            try {
                photo = true;
                // Rebuilds the file handle from the stored path when the field is null, since it
                // is deleted and rewritten below.
                if (imageFile == null && sdcardfile != null) {
                    imageFile = new File(sdcardfile);
                }

                Matrix rotateMatrix = new Matrix();

                // A missing tag yields -1 and any other value leaves the matrix as identity. For
                // example, ROTATE_90 adds a 90-degree turn, so a 600x400 decode becomes 400x600.
                int orientation = new ExifInterface(sdcardfile).getAttributeInt("Orientation",
                        -1);
                if (orientation == ExifInterface.ORIENTATION_NORMAL) {
                    Logger.d("ORIENTATION-->", "Normal");
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    Logger.d("ORIENTATION-->", "Rotate 90");
                    rotateMatrix.postRotate(90);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    Logger.d("ORIENTATION-->", "Rotate 180");
                    rotateMatrix.postRotate(180);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    Logger.d("ORIENTATION-->", "Rotate 270");
                    rotateMatrix.postRotate(270);
                }
                // When decoding fails the method stops early: the camera file stays as written and
                // the preview is not changed.
                myBitMap = CommonMethods.decodeSampledBitmapFromFile(sdcardfile, 600,600);
                if (myBitMap == null) {
                    return;
                }

                // Applies the rotation matrix to the whole bitmap without filtering.
                myBitMap = Bitmap.createBitmap(myBitMap, 0, 0, myBitMap.getWidth(),
                        myBitMap.getHeight(), rotateMatrix, false);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                myBitMap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

                // Replacing the file at the same path keeps sdcardfile valid, so a later upload
                // sends the upright, reduced image.
                imageFile.delete();
                imageFile = new File(sdcardfile);
                byte[] bitmapdata = bos.toByteArray();
                FileOutputStream fos = new FileOutputStream(imageFile);
                try {
                    fos.write(bitmapdata);
                } finally {
                    fos.close();
                }
                // The saved file keeps the decoded size, while only the on-screen copy is reduced
                // to 250x250.
                if (myBitMap != null) {
                    myBitMap = CommonMethods.getResizedBitmap(myBitMap, 250, 250);
                    groupImage.setImageBitmap(myBitMap);
                    rl_photo_selected.setVisibility(View.VISIBLE);
                    rl_photo.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Logger.e(TAG,"", e);
            }
        } else if (requestCode == GALLERY_PHOTO_REQUEST && resultCode == Activity.RESULT_OK) {

            try {
                photo = true;

                // The content URI is resolved to a file path, which is stored even when no file
                // exists there; the preview changes only when it is a real file.
                Uri selectedImageUri = data.getData();

                String selectedImagePath = CommonMethods.getPath(selectedImageUri, mActivity);
                sdcardfile = selectedImagePath;
                Logger.d("uri", "" + selectedImagePath);
                myFile = new File(selectedImagePath);

                if (myFile != null && myFile.isFile()) {

                    myBitMap = BitmapFactory.decodeFile(myFile.getPath());

                    myBitMap = CommonMethods.getResizedBitmap(myBitMap, 250, 250);
                    if (myBitMap != null) {
                        groupImage.setImageBitmap(myBitMap);
                        rl_photo_selected.setVisibility(View.VISIBLE);
                        rl_photo.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG,"", e);
            }
        }
    }

    /**
     * Both modes read the same form values. Create mode adds the next fragment on content_frame
     * and puts it on the back stack, so Back returns here with the fields intact. Edit mode leaves
     * the bundle unused and runs the update task on the thread pool.
     */
    private void showStep2() {
        Bundle mBundle = new Bundle();
        mBundle.putString("name", groupe_name_tv.getText().toString().trim());
        mBundle.putString("description", groupe_desc_tv.getText().toString().trim());
        mBundle.putString("photo", sdcardfile);
        mBundle.putString("from", "CreateGroupFragmentStep1");
        if (groupObject == null) {
            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            CreateGroupOptionPostFragment fg = new CreateGroupOptionPostFragment();
            fg.setArguments(mBundle);
            ft.add(R.id.content_frame, fg, "CreateGroupOptionPostFragment");
            ft.addToBackStack(null);
            ft.commit();
        } else {
            new UpdateLoungeDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Prefills the text from the group. An existing photo is loaded with an empty-photo
     * placeholder for loading, empty and failed states, disk and memory caching, EXIF handling and
     * RGB_565 decoding.
     */
    private void updateGroupInfo() {
        groupe_name_tv.setText(groupObject.getGroupName());
        groupe_desc_tv.setText(groupObject.getDesc());
        if (!TextUtils.isEmpty(groupObject.getPhoto())) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.empty_photo)
                    .showImageForEmptyUri(R.drawable.empty_photo)
                    .showImageOnFail(R.drawable.empty_photo)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheOnDisk(true)
                    .considerExifParams(true).cacheInMemory(true)
                    .bitmapConfig(Bitmap.Config.RGB_565).build();
            // Only a completed load swaps in the photo area. Because sdcardfile stays "", the
            // existing photo is not uploaded again unless a new one is picked.
            imageLoader.displayImage(groupObject.getPhoto(), groupImage, options,
                    new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                FailReason failReason) {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                Bitmap loadedImage) {
                            rl_photo_selected.setVisibility(View.VISIBLE);
                            rl_photo.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                    });
        }
    }
}
