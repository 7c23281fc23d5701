/*
 * Lets the user pick a new profile picture from the camera or the gallery, previews it cropped,
 * and uploads the chosen local file when the publish button is tapped. The image taps open a
 * three-option dialog, which leads to the camera or the gallery picker. onActivityResult, or the
 * Picasso target for remote gallery images, leaves an image file on disk and records its path in
 * sdcardfile. UpdateProfileDoInBackgrd later posts that path, re-logs in once on a 401, sends the
 * user to maintenance on a 503, and on success confirms, sets a refresh flag and navigates back.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.activity.RegisterActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.services.BaseWebService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class ParamUpdateMyPhotoFragment extends ParamBaseFragment{

    /**
     * Tag passed to Logger.e by every catch block in this class.
     */
    private final String TAG = ParamUpdateMyPhotoFragment.class.getName();

    private TextView top_title_txt,edit_image_txt;
    private ImageView profile_image;

    private RelativeLayout layout_publier;
    /**
     * Latest decoded image, replaced in turn by the rotated, resized or cropped version before it
     * is shown in profile_image.
     */
    private Bitmap myBitMap=null;
    /**
     * Kept in a field because Picasso holds its targets weakly; a target referenced only locally
     * could be collected before onBitmapLoaded runs.
     */
    private Target target;
    /**
     * Absolute path of the image to upload, set by addPhoto, by the gallery result or by the
     * Picasso target. Null or empty makes postData skip the upload, and it is reset to null after
     * a confirmed success.
     */
    private String sdcardfile;
    private String profileImgUrl;
    /**
     * File behind sdcardfile for camera captures and Picasso downloads; onActivityResult rebuilds
     * it from sdcardfile when it is null.
     */
    private File imageFile;

    private DisplayImageOptions avatarOptions;

    /**
     * Request codes that let onActivityResult tell camera results from gallery results.
     */
    private static final int CAMERA_PHOTO_REQUEST = 1889;
    private static final int GALLERY_PHOTO_REQUEST = 1890;

    /**
     * File URI handed to the camera as EXTRA_OUTPUT, so the full-size photo is written to
     * imageFile instead of being returned as a thumbnail.
     */
    private Uri mImageCaptureUri;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.edit_my_photo_layout, container, false);
        setupMenuBar(rootView,5);
        top_title_txt = (TextView) rootView.findViewById(R.id.edit_title_tv);
        profile_image = (ImageView) rootView.findViewById(R.id.profile_image);
        layout_publier = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);
        edit_image_txt=(TextView) rootView.findViewById(R.id.edit_image_txt);

        // A retained instance survives configuration changes, such as a rotation while the camera
        // activity is open, so sdcardfile and imageFile are still set when the result arrives.
        setRetainInstance(true);

        // The same placeholder is shown while loading, for an empty URI and on failure. Results
        // are cached in memory and on disk, EXIF orientation is honoured, and RGB_565 uses 2 bytes
        // per pixel instead of 4.
        avatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.profile_noimg_new)
                .showImageForEmptyUri(R.drawable.profile_noimg_new)
                .showImageOnFail(R.drawable.profile_noimg_new)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        profile_image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pickImageDialog();
            }
        });

        edit_image_txt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pickImageDialog();
            }
        });

        // Used for gallery images that have no plain local path: the downloaded bitmap is written
        // as a JPEG into an app-named folder on external storage, so the upload always has a real
        // file.
        target = new Target() {

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                try {
                    File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),
                            ParamUpdateMyPhotoFragment.this.getString(R.string.app_name));
                    // mkdir creates only the last folder level and its result is not checked; if
                    // the folder is missing, the write below throws and the exception is logged.
                    if (!dir.isDirectory()) {
                        dir.mkdir();
                    }
                    String filename= RegisterActivity.getFileName();
                    imageFile = new File(dir,filename);
                    // Recording the new path here is what makes the next publish upload this saved
                    // copy instead of the path taken from the gallery.
                    sdcardfile=imageFile.getAbsolutePath();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    byte[] bitmapdata = bos.toByteArray();
                    FileOutputStream fos = new FileOutputStream(imageFile);
                    try {
                        fos.write(bitmapdata);
                    } finally {
                        fos.close();
                    }
                    // The preview is decoded back from the written file and then resized and
                    // cropped to 300 before display.
                    myBitMap = BitmapFactory.decodeFile(sdcardfile);
                    myBitMap= CommonMethods.getResizedandCropBitmap(myBitMap, 300);
                    if (myBitMap != null) {
                        profile_image.setImageBitmap(myBitMap);
                    }
                } catch (Exception e) {
                    Logger.e(TAG,"",e);
                }
            }

            // Failures are ignored, so sdcardfile keeps whatever value the gallery branch of
            // onActivityResult assigned.
            @Override
            public void onBitmapFailed(Drawable arg0) {
            }

            @Override
            public void onPrepareLoad(Drawable arg0) {
            }
        };

        layout_publier.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The task only starts when a connection is available. THREAD_POOL_EXECUTOR lets
                // it run alongside other AsyncTasks instead of queuing behind them on the serial
                // executor.
                if(ConnectivityUtils.isConnected(mActivity)) {
                    new UpdateProfileDoInBackgrd().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }else {
                    showToastNoNetwork();
                }
            }
        });

        setupViews(rootView, true);
        top_title_txt.setTypeface(helevita_bold);

        displayData();

        return rootView;
    }

    /**
     * Shows the stored profile photo by appending its relative path to the image base URL. An
     * empty value or the literal string "null" leaves the current image untouched. It is also
     * called after a successful re-login in postData.
     */
    public void displayData() {

        profileImgUrl=PreferenceManager.getProfilePhoto(mActivity);
        if(!TextUtils.isEmpty(profileImgUrl) && !profileImgUrl.equals("null")) {
            imageLoader.displayImage(BaseWebService.getBaseImageUrl() +profileImgUrl,
                    profile_image, avatarOptions);
        }
    }

    /**
     * This function displays the dialog having option to add photos either from
     * camera or gallery.
     **/
    public void showDialog() {
        // The option position picks the action: 0 starts the camera, 1 opens the gallery, and 2
        // only closes the dialog.
        final Dialog dialog = new Dialog(mActivity);
        dialog.getWindow();
        // requestWindowFeature has to come before setContentView, because Android rejects window
        // features requested after content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog);
        dialog.setCancelable(true);
        ListView lv = (ListView) dialog.findViewById(R.id.listview);
        final String[] arr = getResources().getStringArray(R.array.alert_post_photo_dropdown);
        lv.setAdapter(new DialogListAdapter(new ArrayList<String>(Arrays.asList(arr))));
        dialog.show();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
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

    @Override
    public void addFromGallery(String type,int galleryRequest){
        super.addFromGallery(type,galleryRequest);
        if(checkPermission(mActivity,"android.permission.READ_EXTERNAL_STORAGE")
                && checkPermission(mActivity,"android.permission.WRITE_EXTERNAL_STORAGE")){
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType(type);
            startActivityForResult(photoPickerIntent, galleryRequest);
        } else {
            ActivityCompat.requestPermissions(mActivity,
                    new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"},
                    PERMISSION_PHOTO_GALLERY_REQUEST_CODE);
        }
    }

    @Override
    public void addPhoto(){
        super.addPhoto();
        if(checkPermission(mActivity,"android.permission.READ_EXTERNAL_STORAGE")
                && checkPermission(mActivity,"android.permission.WRITE_EXTERNAL_STORAGE")){
            imageFile = CommonMethods.getOutputMediaFile();
            sdcardfile=imageFile.getAbsolutePath();
            mImageCaptureUri = Uri.fromFile(imageFile);
            try {
                Intent cameraIntent = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                startActivityForResult(cameraIntent, CAMERA_PHOTO_REQUEST);
            } catch (SecurityException e) {
                showPermissionDialog(PERMISSION_PHOTO_REQUEST_CODE);
            }
        } else {
            ActivityCompat.requestPermissions(mActivity,
                    new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"},
                    PERMISSION_PHOTO_REQUEST_CODE);
        }
    }

    /**
     * Requests the CAMERA permission under the given request code, and only when it is not already
     * granted.
     */
    private void showPermissionDialog(int requestCode) {
        if(!checkPermission(mActivity,"android.permission.CAMERA")){
            ActivityCompat.requestPermissions(mActivity, new String[]{"android.permission.CAMERA"},
                    requestCode);
        }
    }

    /**
     * Feeds the option strings to the dialog's ListView, one row per string in array order, so a
     * row's position matches the branches in showDialog.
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
        public long getItemId(int i) {
            // The id is simply the position.
            return i;
        }

        // Returns the text view of a freshly inflated row for each dialog option
        @Override
        public View getView(int position, View recycle, ViewGroup parent) {
            View row = mActivity.getLayoutInflater().inflate(R.layout.alert_list_row, parent, false);
            TextView text = (TextView) row.findViewById(R.id.spinnerText);

            text.setTypeface(helevita_regular);

            text.setText(data.get(position));

            return text;
        }
    }

    /**
     * Method to call dialog
     */
    public void pickImageDialog() {
        showDialog();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == CAMERA_PHOTO_REQUEST
                && resultCode != Activity.RESULT_CANCELED) {
            try {
                // Rebuilds the File from the saved path when the field has been lost but the path
                // is still known.
                if(imageFile==null && sdcardfile!=null)
                    imageFile=new File(sdcardfile);
                Matrix rotateMatrix = new Matrix();
                ExifInterface exif = new ExifInterface(sdcardfile);
                // A missing tag yields -1, and orientations outside the three rotations below
                // leave the matrix at identity.
                int orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, -1);
                if(orientation==ExifInterface.ORIENTATION_NORMAL){
                    Logger.d("ORIENTATION-->", "Normal");
                }else if(orientation==ExifInterface.ORIENTATION_ROTATE_90){
                    Logger.d("ORIENTATION-->", "Rotate 90");
                    rotateMatrix.postRotate(90);
                }else if(orientation==ExifInterface.ORIENTATION_ROTATE_180){
                    Logger.d("ORIENTATION-->", "Rotate 180");
                    rotateMatrix.postRotate(180);
                }else if(orientation==ExifInterface.ORIENTATION_ROTATE_270){
                    Logger.d("ORIENTATION-->", "Rotate 270");
                    rotateMatrix.postRotate(270);
                }

                // The photo is decoded with sampling requested at 600 by 600 and then rotated
                // upright; for example, a 600x450 bitmap with ROTATE_90 becomes 450x600.
                myBitMap = CommonMethods.decodeSampledBitmapFromFile(sdcardfile, 600, 600);
                myBitMap = Bitmap.createBitmap(myBitMap, 0, 0, myBitMap.getWidth(),
                        myBitMap.getHeight(), rotateMatrix, false);
                // The upright version overwrites the camera file at JPEG quality 100, so the
                // upload sends the corrected image instead of the raw capture.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                myBitMap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                imageFile.delete();
                imageFile = new File(sdcardfile);
                byte[] bitmapdata = bos.toByteArray();
                FileOutputStream fos = new FileOutputStream(imageFile);
                try {
                    fos.write(bitmapdata);
                } finally {
                    fos.close();
                }
                if (myBitMap != null) {
                    // Only the preview is cropped to 300; the file on disk keeps the larger
                    // upright image.
                    myBitMap = CommonMethods.getResizedandCropBitmap(myBitMap, 300);
                    profile_image.setImageBitmap(myBitMap);
                }

            } catch (Exception e) {
                Logger.e(TAG,"",e);
            }
        }

        if (requestCode == GALLERY_PHOTO_REQUEST
                && resultCode != Activity.RESULT_CANCELED) {
            try {

                Uri selectedImageUri = data.getData();
                // The content URI is resolved to a path and stored as the upload source before any
                // branch runs.
                String selectedImagePath = CommonMethods.getPath(selectedImageUri, mActivity);
                sdcardfile=selectedImagePath;

                if (selectedImagePath!=null && (selectedImagePath.startsWith("http:/") || selectedImagePath.startsWith("https:/"))) {
                    Picasso.with(mActivity).load(selectedImageUri).placeholder(getResources().getDrawable(R.drawable.tick_dummy)).error(getResources().getDrawable(R.drawable.tick_dummy)).noFade().into(target);
                } else if(selectedImagePath !=null && !selectedImagePath.startsWith("http:/") && !selectedImagePath.startsWith("https:/")){
                    // A local path is decoded directly and uploaded as it is; only the preview is
                    // resized and cropped.
                    myBitMap = BitmapFactory.decodeFile(selectedImagePath);
                    myBitMap = CommonMethods.getResizedandCropBitmap(myBitMap, 300);
                    if (myBitMap != null) {
                        profile_image.setImageBitmap(myBitMap);
                    }
                } else if (selectedImagePath == null) {
                    Picasso.with(mActivity).load(selectedImageUri).placeholder(getResources().getDrawable(R.drawable.tick_dummy)).error(getResources().getDrawable(R.drawable.tick_dummy)).noFade().into(target);
                }
            } catch (Exception e) {
                Logger.e(TAG,"",e);
            }
        }

    }

    /**
     * Each menu callback below calls returnFragmentByName with "MyProfileListFragment", then adds
     * its fragment on content_frame with a tag equal to the class name. It pushes a back-stack
     * entry named the same way, except the publication entry, which has no name.
     */
    @Override
    protected void callParamEmail() {
        super.callParamEmail();
        mActivity.returnFragmentByName("MyProfileListFragment");
        GeneralEmailFragment fg=new GeneralEmailFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager()
                .beginTransaction();
        ft.add(R.id.content_frame, fg, "GeneralEmailFragment");
        ft.addToBackStack("GeneralEmailFragment");
        ft.commit();
    }

    @Override
    protected void callParamSmartphone() {
        super.callParamSmartphone();
        mActivity.returnFragmentByName("MyProfileListFragment");
        GeneralSmartPhoneFragment fg=new GeneralSmartPhoneFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager()
                .beginTransaction();
        ft.add(R.id.content_frame, fg, "GeneralSmartPhoneFragment");
        ft.addToBackStack("GeneralSmartPhoneFragment");
        ft.commit();
    }

    @Override
    protected void callParamAddress() {
        super.callParamAddress();
        mActivity.returnFragmentByName("MyProfileListFragment");
        ParamFavoriteFragment fg=new ParamFavoriteFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager()
                .beginTransaction();
        ft.add(R.id.content_frame, fg, "ParamFavoriteFragment");
        ft.addToBackStack("ParamFavoriteFragment");
        ft.commit();
    }

    @Override
    protected void callParamPublication() {
        super.callParamPublication();
        mActivity.returnFragmentByName("MyProfileListFragment");
        ParamPublicationFragment fg=new ParamPublicationFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager()
                .beginTransaction();
        ft.add(R.id.content_frame, fg, "ParamPublicationFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Uploads the photo path off the UI thread and handles the session or maintenance responses.
     * onPreExecute gives response a default so runPostExecute never reads null if postData throws
     * before assigning it.
     */
    class UpdateProfileDoInBackgrd extends AsyncTask<Void, Void, Void> {

        /**
         * response1 holds the re-login reply. reloggedIn limits the upload retry after a 401 to
         * one attempt.
         */
        WebResponse response,response1;
        boolean reloggedIn = false;

        @Override
        protected void onPreExecute() {

            showProgressDialog(true);
            response=new WebResponse();
        }

        @Override
        protected Void doInBackground(Void... unused) {
            try {
                postData();
            }catch (Exception e){
                Logger.e(TAG,"",e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            showProgressDialog(false);
            runPostExecute();

        }

        /**
         * Runs on the worker thread, so the UI work inside it is posted with runOnUiThread. With
         * no file path it builds a local response carrying the failure message and sends it
         * through the same switch.
         */
        public void postData() {

            try {

                if (sdcardfile != null && sdcardfile.length() != 0) {

                    String imgurl =getString(R.string.edit_profile_picture_url);

                    HashMap<String, String> values = new LinkedHashMap<String, String>();

                    // The form value joins a freshly generated file name and the local path with
                    // "--".
                    values.put("user[photo]",RegisterActivity.getFileName()+"--"+sdcardfile);
                    response = BaseWebService.getInstance().postFile(imgurl,values);
                } else {
                    response=new WebResponse();
                    response.content=getString(R.string.photo_upload_failed);
                }

                switch (response.code) {

                    // Nothing to do here; the success dialog is shown by runPostExecute on the UI
                    // thread.
                    case 200:

                        break;

                    case 401:

                        // Without saved credentials the session is cleared and the user is
                        // disconnected. With saved credentials it logs in again through Facebook
                        // or email, depending on how the user signed in.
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
                                String url = getString(R.string.getUserFacebookLoginAction_url)+"facebookid="+ PreferenceManager.getFBUserId(mActivity)+"&device="+getString(R.string.android)+"&identifier="+ PreferenceManager.getDeviceToken(mActivity)+"&authorized=1&name="+PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                            }else{

                                // Only the user name is URI-encoded; the other query values are
                                // appended as they are stored.
                                String url = getString(R.string.login_url) +  "email="+ Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password=" + PreferenceManager.getLoginPassword(mActivity) +"&device="+getString(R.string.android)+"&identifier="+ PreferenceManager.getDeviceToken(mActivity)+"&authorized=1&name="+PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                            }
                            // A 503 sends the user to maintenance. A 200 saves the new profile,
                            // refreshes the photo and retries the upload once, and that retry
                            // replaces response. Any other code ends the session.
                            if (response1.code == 503) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                // NEW_TASK with CLEAR_TASK discards the existing task, so Back
                                // cannot return to the closed screens.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response1.code == 200) {
                                if (!reloggedIn) {
                                    reloggedIn = true;
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                    displayData();
                                    postData();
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
                        }
                        break;
                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity,MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    // Any other code, including the no-file case built above, shows the response
                    // content as a toast.
                    default:
                        showToast(response.content);

                }

            } catch (Exception e) {
                Logger.e(TAG,"",e);
            }
        }

        /**
         * Runs on the UI thread after doInBackground and reacts only to a final code of 200.
         * Tapping OK sets the "profile_refresh" flag, closes the dialog and goes back.
         */
        public void runPostExecute(){

            try{
                if(response.code == 200){

                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(mActivity.getResources().getString(R.string.app_name));
                    builder.setMessage(getResources().getString(R.string.photo_upload_success));
                    builder.setCancelable(true);
                    builder.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PreferenceUtils.saveBoolean("profile_refresh",true,mActivity);
                            dialog.dismiss();
                            onBackPress();
                            // Clearing the path means a later publish on this instance skips the
                            // upload instead of sending the same file again.
                            sdcardfile=null;
                        }

                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }catch(Exception e){
                Logger.e(TAG,"",e);
            }
        }
    }
}
