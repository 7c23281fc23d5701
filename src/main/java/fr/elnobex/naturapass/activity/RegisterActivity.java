/*
 * Runs an account sign-up screen. It collects courtesy and status choices, names, email, password,
 * optional phone and organisation, an address with live city suggestions, and an optional profile
 * photo from the camera, the gallery or a built-in avatar list. Camera and gallery results are
 * written as a resized JPEG in the cache directory, and sdcardfile holds its path, while isAvatar
 * decides where a valid form goes next. validateInput then either opens the avatar screen or runs
 * RegisterDoInBackgrd, which posts the form with the photo; an avatar-less reply runs
 * AvatarRegisterDoInBackgrd, which posts JSON only. A reply carrying a user_id chains into
 * LoginDoInBackgrd, which signs in, stores the profile and opens the main screen.
 */
package fr.elnobex.naturapass.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PlaceJSONParser;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.ServerUtilities;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.PlaceAutoCompleteTextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * setupShortToolbar, showProgressDialog, showToast and startLoginActivity are called here but
 * defined in BaseActivity or above it, so their behaviour comes from there.
 */
public class RegisterActivity extends BaseActivity {

    private EditText nom_editext, lastname_editext, email_editext, password_editext, reg_phone_etxt,reg_organ_etxt;
    private PlaceAutoCompleteTextView address_ediText;
    private ImageView myImage, arrow_sex, arrow_status;
    private Button register_button;
    /**
     * Courtesy choice 0 to 2, set by showSexDialog and sent as user[courtesy] or courtesy; it is 0
     * until a menu item is picked.
     */
    private int index;
    private TextView sex_spinner, btn_reg_top_txt, reg_bottom_txt,statut_spinner;
    /**
     * Scratch copies of the form, overwritten by each task's postData just before a request;
     * password ends up holding the prefixed and encrypted value, not what the user typed.
     */
    private String first_name, last_name, email, password,phone,nameoforag,address;
    private Typeface robo_light, helevita_bold, helevita_regular;
    private String[] sexStrArray;
    private String[] statutArray;
    private Uri mImageCaptureUri;
    private Activity activity;
    /**
     * These codes are passed to both startActivityForResult and requestPermissions, so
     * onActivityResult and onRequestPermissionsResult can tell which photo flow to resume.
     */
    private static final int CAMERA_PHOTO_REQUEST = 1889;
    private static final int GALLERY_PHOTO_REQUEST = 1890;
    private static final int AVATAR_PHOTO_REQUEST = 1891;
    private File myFile = null;
    private Bitmap myBitMap = null;
    /**
     * -1 means no status chosen yet; validateInput refuses to register until showStatutDialog sets
     * a value from 0 to 3.
     */
    private int statusIndex = -1;
    private PlacesTask placesTask;
    private ParserTask parserTask;
    /**
     * Stays true until a camera or gallery result arrives; while true, a valid form is sent to the
     * avatar screen instead of being registered directly.
     */
    private boolean isAvatar = true;
    /**
     * Avatar index returned by the avatar screen, or -1 when none was chosen.
     */
    private int imagePosition = -1;

    /**
     * Camera output file created by addPhoto and rewritten in place once the photo is rotated
     * upright.
     */
    private File imageFile;
    /**
     * Path shared by every photo flow and the upload: addPhoto sets it to the camera output, the
     * result handlers repoint it to the resized cache copy, and a non-empty value makes
     * RegisterDoInBackgrd attach the photo.
     */
    private String sdcardfile;
    /**
     * App indexing client, connected and disconnected with the activity's visible lifetime in
     * onStart and onStop.
     */
    private GoogleApiClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_layout);
        setupShortToolbar(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoginActivity();
            }
        });

        // One entry of search_map_keys is picked at random each time the screen is created, and
        // PlacesTask appends it to every autocomplete request; with three entries nextInt(3)
        // yields 0, 1 or 2.
        String[] urlSearchMaps  =   getResources().getStringArray(R.array.search_map_keys);
        Random rand = new Random();
        int  n = rand.nextInt(urlSearchMaps.length);
        key  = urlSearchMaps[n];
        // Kept so the anonymous listeners and inner tasks can pass the activity as a Context.
        activity = this;
        reg_phone_etxt = (EditText) findViewById(R.id.reg_phone_etxt);
        reg_organ_etxt = (EditText) findViewById(R.id.reg_organ_etxt);
        arrow_sex = (ImageView) findViewById(R.id.arrow_sex);
        arrow_status = (ImageView) findViewById(R.id.arrow_statut);
        statut_spinner = (TextView) findViewById(R.id.reg_statut_select);
        address_ediText = (PlaceAutoCompleteTextView) findViewById(R.id.address_etxt);
        myImage = (ImageView) findViewById(R.id.reg_image_imgview);
        sex_spinner = (TextView) findViewById(R.id.reg_sex_select);
        nom_editext = (EditText) findViewById(R.id.reg_name_etxt);
        lastname_editext = (EditText) findViewById(R.id.reg_prenom_etxt);
        email_editext = (EditText) findViewById(R.id.reg_email_etxt);
        password_editext = (EditText) findViewById(R.id.reg_password_etxt);
        btn_reg_top_txt = (TextView) findViewById(R.id.reg_top_txt);
        reg_bottom_txt = (TextView) findViewById(R.id.reg_bottom_txt);
        register_button = (Button) findViewById(R.id.reg_suivant_btn);

        robo_light = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
        helevita_regular = Typeface.createFromAsset(getAssets(), "HelveticaNeue-Roman.otf");
        helevita_bold = Typeface.createFromAsset(getAssets(), "helveticaneue-bold-webfont.ttf");
        // The dialogs index these arrays by fixed positions, so their order must match the menu
        // items: sex0 to sex2 and the four status items.
        sexStrArray = getResources().getStringArray(R.array.sex_dropdown);
        statutArray = getResources().getStringArray(R.array.arr_statut);

        statut_spinner.setTypeface(helevita_regular);
        sex_spinner.setTypeface(helevita_regular);
        btn_reg_top_txt.setTypeface(robo_light);
        reg_bottom_txt.setTypeface(robo_light);
        nom_editext.setTypeface(helevita_regular);
        lastname_editext.setTypeface(helevita_regular);
        email_editext.setTypeface(helevita_regular);
        password_editext.setTypeface(helevita_regular);
        register_button.setTypeface(helevita_bold);


        myImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                pickImageDialog();
            }
        });

        sex_spinner.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showSexDialog();
            }
        });

        statut_spinner.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showStatutDialog();
            }
        });


        register_button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                validateInput();
            }
        });
        // A threshold of 1 lets the suggestion dropdown open after the first typed character.
        address_ediText.setThreshold(1);
        address_ediText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every text change starts its own PlacesTask on the thread pool, and each one
                // finishes by replacing the dropdown adapter.
                placesTask = new PlacesTask();
                placesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }



    /**
     * Single entry point for the photo image view; the source choice itself is made in showDialog.
     */
    public void pickImageDialog() {
        showDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than cancel counts as success, and the photo is read from sdcardfile,
        // the path addPhoto gave the camera, rather than from data.
        if (requestCode == CAMERA_PHOTO_REQUEST && resultCode != Activity.RESULT_CANCELED) {
            try {
                isAvatar = false;
                // If imageFile is null but a path is known, the file object is rebuilt from it so
                // the delete and rewrite below have a target.
                if (imageFile == null && sdcardfile != null) {
                    imageFile = new File(sdcardfile);
                }
                Matrix rotateMatrix = new Matrix();

                ExifInterface exif = new ExifInterface(sdcardfile);
                // getAttributeInt returns -1 when the tag is missing; that matches no branch below
                // and leaves the matrix as the identity, so no rotation is applied.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);


                if (orientation == ExifInterface.ORIENTATION_NORMAL) {
                    Log.d("ORIENTATION-->", "Normal");
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    Log.d("ORIENTATION-->", "Rotate 90");
                    rotateMatrix.postRotate(90);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    Log.d("ORIENTATION-->", "Rotate 180");
                    rotateMatrix.postRotate(180);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    Log.d("ORIENTATION-->", "Rotate 270");
                    rotateMatrix.postRotate(270);
                }

                // The bitmap is decoded at the 600 by 600 size requested from CommonMethods, then
                // rotated; with ROTATE_90, a 600 by 450 bitmap becomes 450 by 600.
                myBitMap = CommonMethods.decodeSampledBitmapFromFile(sdcardfile, 600, 600);
                myBitMap = Bitmap.createBitmap(myBitMap, 0, 0, myBitMap.getWidth(), myBitMap.getHeight(), rotateMatrix, false);


                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                myBitMap.compress(CompressFormat.JPEG, 100, bos);
                // The upright image replaces the camera's file as a quality-100 JPEG, so anything
                // reading that path later sees the corrected orientation.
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
                    // A 250 by 250 copy is shown and saved under a fresh cache name; sdcardfile
                    // then points there, so the upload sends this small copy rather than the
                    // capture file.
                    myBitMap = CommonMethods.getResizedBitmap(myBitMap, 250, 250);
                    sdcardfile = getCacheDir() + File.separator + getFileName();
                    myImage.setImageBitmap(myBitMap);
                    try {
                        FileOutputStream out = new FileOutputStream(sdcardfile);
                        myBitMap.compress(CompressFormat.JPEG, 100, out);
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The picked content URI is turned into a file path by CommonMethods.getPath, and the
        // image is used only if that path names an existing file.
        if (requestCode == GALLERY_PHOTO_REQUEST && resultCode != Activity.RESULT_CANCELED) {
            try {
                isAvatar = false;
                Uri selectedImageUri = data.getData();
                String selectedImagePath = CommonMethods.getPath(selectedImageUri, this);
                Log.d("uri", "" + selectedImagePath);
                myFile = new File(selectedImagePath);
                if (myFile != null && myFile.isFile()) {
                    myBitMap = BitmapFactory.decodeFile(myFile.getPath());
                    // The full-size decode is resized to 250 by 250 before display; the null check
                    // skips display and saving when decoding gave nothing usable.
                    myBitMap = CommonMethods.getResizedBitmap(myBitMap, 250, 250);
                    if (myBitMap != null) {
                        myImage.setImageBitmap(myBitMap);
                        sdcardfile = getCacheDir() + File.separator + getFileName();
                        try {
                            FileOutputStream out = new FileOutputStream(sdcardfile);
                            myBitMap.compress(CompressFormat.JPEG, 100, out);
                            out.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The avatar screen always answers 2: a chosen avatar is uploaded as the photo, none registers without one.
        if (requestCode == AVATAR_PHOTO_REQUEST && resultCode == 2) {
            // -1 when the reply carries no "image" extra; any other value is used as an index into
            // AvatarActivity.imageIDs.
            imagePosition = data.getIntExtra("image", -1);
            if (imagePosition == -1) {
                // With no avatar chosen, the JSON-only task registers without a photo, and the
                // return keeps the photo-writing steps below from running.
                new AvatarRegisterDoInBackgrd().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;
            }
            try {
                // The chosen avatar drawable is decoded and saved as a cache JPEG, so
                // RegisterDoInBackgrd sends it the same way as a camera or gallery photo.
                sdcardfile = getCacheDir() + File.separator + getFileName();
                FileOutputStream out = new FileOutputStream(sdcardfile);
                BitmapFactory.decodeResource(getResources(), AvatarActivity.imageIDs[imagePosition])
                        .compress(CompressFormat.JPEG, 100, out);
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            new RegisterDoInBackgrd().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Builds a name from the current time to the second, such as fourteen digits followed by
     * ".jpg"; two calls within the same second give the same name.
     */
    public static String getFileName()
    {
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        return  timeStamp+".jpg";
    }

    /**
     * Describes this screen as a completed view action for the app indexing calls in onStart and
     * onStop.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("Register Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The client is connected before start is called, so the indexing call has a client to
        // use.
        client.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    public void onStop() {
        super.onStop();

        // The view is ended while the client is still connected; disconnecting first would leave
        // the end call without a connection.
        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }

    /**
     * Shows the photo source choices from the alert_photo array in a title-less dialog that can be
     * dismissed with back.
     */
    public void showDialog(){
        final Dialog dialog = new Dialog(this);
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);


        dialog.setContentView(R.layout.custom_dialog);

        dialog.setCancelable(true);

        ListView lv = (ListView) dialog.findViewById(R.id.listview);

        String[] arr = getResources().getStringArray(R.array.alert_photo);
        lv.setAdapter(new DialogListAdapter(new ArrayList<String>(Arrays.asList(arr))));

        dialog.show();

        // Position 0 starts the camera, 1 the gallery, and 2 only closes the dialog; the order
        // must match alert_photo.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int pos, long id) {

                if (pos==0){
                    addPhoto();
                    dialog.cancel();
                }else if (pos==1){
                    addPhotoFromGallery();
                    dialog.cancel();
                }else if (pos==2){
                    dialog.cancel();
                }
            }
        });
    }

    private void addPhotoFromGallery() {
        // The picker opens only when both storage permissions are granted; otherwise both are
        // requested under the gallery code so the grant reruns this method.
        if (checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) && checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType("image/*");
            startActivityForResult(photoPickerIntent, GALLERY_PHOTO_REQUEST);
        }else {
            String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // Reusing GALLERY_PHOTO_REQUEST as the permission code lets onRequestPermissionsResult
            // call addPhotoFromGallery again once every permission is granted.
            ActivityCompat.requestPermissions(RegisterActivity.this, permissions, GALLERY_PHOTO_REQUEST);
        }
    }


    private void addPhoto() {
        if (checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) && checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            try {
                // The output file comes from CommonMethods and its path is stored in sdcardfile,
                // which the camera branch of onActivityResult reads back.
                imageFile = CommonMethods.getOutputMediaFile();
                sdcardfile = imageFile.getAbsolutePath();
                mImageCaptureUri = Uri.fromFile(imageFile);
                final Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                startActivityForResult(cameraIntent, CAMERA_PHOTO_REQUEST);
            } catch (SecurityException securityException) {
                showPermissionDialog(CAMERA_PHOTO_REQUEST);
            }
        }else {
            String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(RegisterActivity.this, permissions, CAMERA_PHOTO_REQUEST);
        }

    }

    /**
     * Requests the camera permission only if it is not yet granted; when it is already granted,
     * nothing happens.
     */
    private void showPermissionDialog(int iRequestCode) {
        if (!checkPermission(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(RegisterActivity.this,
                    new String[]{Manifest.permission.CAMERA}, iRequestCode);
        }
    }

    public static boolean checkPermission(final Context context, String strPermission) {
        return ActivityCompat.checkSelfPermission(context, strPermission) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, strPermission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int iRequestCode, String[] strPermissions, int[] iGrantResults) {
        super.onRequestPermissionsResult(iRequestCode, strPermissions, iGrantResults);
        // Collects one readable label per kind of denied permission, not one per permission.
        List<String> permissionsDenied = new ArrayList<>();
        for (int i = 0; i < strPermissions.length; i++) {
            if (iGrantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // READ and WRITE storage denials map to the same label, and the contains checks
                // keep each label once; for example, both denied gives a single access_storage
                // entry.
                if (strPermissions[i].equalsIgnoreCase(Manifest.permission.CAMERA) && !permissionsDenied.contains(getString(R.string.access_camera))) {
                    permissionsDenied.add(getString(R.string.access_camera));
                } else if ((strPermissions[i].equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE) || strPermissions[i].equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) && !permissionsDenied.contains(getString(R.string.access_storage))) {
                    permissionsDenied.add(getString(R.string.access_storage));
                } else if ((strPermissions[i].equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION) || strPermissions[i].equalsIgnoreCase(Manifest.permission.ACCESS_COARSE_LOCATION)) && !permissionsDenied.contains(getString(R.string.access_location))) {
                    permissionsDenied.add(getString(R.string.access_location));
                } else if ((strPermissions[i].equalsIgnoreCase(Manifest.permission.GET_ACCOUNTS) || strPermissions[i].equalsIgnoreCase(Manifest.permission.READ_CONTACTS)) && !permissionsDenied.contains(getString(R.string.access_contact))) {
                    permissionsDenied.add(getString(R.string.access_contact));
                }
            }
        }
        // Labels are joined with ", ", so denied camera and storage give "camera label, storage
        // label" inside the access_denied_notify text together with the app name.
        if (permissionsDenied.size() > 0) {
            String message = "";
            for (int j = 0; j < permissionsDenied.size(); j++) {
                message += permissionsDenied.get(j);
                if (j < permissionsDenied.size() - 1) {
                    message += ", ";
                }
            }
            final String newMessage = getString(R.string.access_denied_notify, getString(R.string.app_name), message);
            CommonMethods.showAlertMessage(RegisterActivity.this, "", newMessage, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else {
            // With nothing denied, the request code picks the flow to resume; any other code, such
            // as AVATAR_PHOTO_REQUEST, does nothing.
            switch (iRequestCode) {
                case CAMERA_PHOTO_REQUEST: {
                    addPhoto();
                }
                break;

                case GALLERY_PHOTO_REQUEST: {
                    addPhotoFromGallery();
                }
                break;
            }
        }
    }


    /**
     * Shows the courtesy menu anchored on its arrow and writes the choice into index and the
     * sex_spinner text.
     */
    public void showSexDialog() {
        PopupMenu popup = new PopupMenu(this, arrow_sex);
        Menu popupMenu = popup.getMenu();
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_sex, popupMenu);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                String text = "";

                // Each menu item sets index to its position in sexStrArray; for example, sex1
                // gives index 1 and the label sexStrArray[1].
                switch (item.getItemId()){
                    case R.id.sex0:
                        index = 0;
                        text = sexStrArray[index];
                        break;
                    case R.id.sex1:
                        index = 1;
                        text = sexStrArray[index];
                        break;

                    case R.id.sex2:
                        index = 2;
                        text = sexStrArray[index];
                        break;
                }

                // Text stays empty only for an item none of the cases match, which restores the
                // placeholder and its grey colour; validateInput treats that placeholder as no
                // choice.
                if (!TextUtils.isEmpty(text)){
                    sex_spinner.setText(text);
                    sex_spinner.setTextColor(ContextCompat.getColor(activity, R.color.app_green));
                }else {
                    sex_spinner.setText(getString(R.string.register_cicilite));
                    sex_spinner.setTextColor(ContextCompat.getColor(activity, R.color.login_editext));
                }

                // Returning false reports the click as not consumed, and the popup still closes
                // after the selection.
                return false;
            }
        });

        popup.show();
    }

    /**
     * Shows the status menu anchored on its arrow and writes the choice into statusIndex and the
     * statut_spinner text.
     */
    public void showStatutDialog() {
        PopupMenu popup = new PopupMenu(this, arrow_status);

        Menu popupMenu = popup.getMenu();
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_status, popupMenu);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {


                String text = "";

                // Items map to statusIndex 0 to 3 in menu order; for example, status_org gives
                // statusIndex 3, which the tasks send as the string "3".
                switch (item.getItemId()){
                    case R.id.status_par:
                        statusIndex = 0;
                        text = statutArray[statusIndex];
                        break;
                    case R.id.status_pri:
                        statusIndex = 1;
                        text = statutArray[statusIndex];
                        break;

                    case R.id.status_col:
                        statusIndex = 2;
                        text = statutArray[statusIndex];
                        break;
                    case R.id.status_org:
                        statusIndex = 3;
                        text = statutArray[statusIndex];
                        break;
                }

                if (!TextUtils.isEmpty(text)) {
                    statut_spinner.setText(text);
                    statut_spinner.setTextColor(ContextCompat.getColor(activity, R.color.app_green));
                } else {
                    statut_spinner.setText(getString(R.string.txt_statut));
                    statut_spinner.setTextColor(ContextCompat.getColor(activity, R.color.login_editext));
                }

                return false;
            }
        });

        popup.show();
    }
    /**
     * Autocomplete key chosen at random in onCreate and appended to each PlacesTask request.
     */
    String key;

    /**
     * Checks fields in a fixed order and stops at the first failure: courtesy, first name, last
     * name, email, password and status all show the same enter_all_fields alert, and only then is
     * the email format checked.
     */
    public void validateInput() {
        if (sex_spinner.getText().length() == 0 || sex_spinner.getText().equals(getString(R.string.register_cicilite))) {
            CommonMethods.showAlert(RegisterActivity.this,
                    getString(R.string.enter_all_fields));
        }else if (nom_editext.getText().toString().length() == 0) {
            CommonMethods.showAlert(RegisterActivity.this,
                    getString(R.string.enter_all_fields));
        } else if (lastname_editext.getText().toString().length() == 0) {
            CommonMethods.showAlert(RegisterActivity.this,
                    getString(R.string.enter_all_fields));
        } else if (email_editext.getText().toString().length() == 0) {
            CommonMethods.showAlert(RegisterActivity.this,
                    getString(R.string.enter_all_fields));
        } else if (password_editext.getText().toString().length() == 0) {
            CommonMethods.showAlert(RegisterActivity.this,
                    getString(R.string.enter_all_fields));
        } else if (statusIndex == -1) {
            CommonMethods.showAlert(RegisterActivity.this,
                    getString(R.string.enter_all_fields));
        } else if (email_editext.getText().toString().trim().length() != 0 && !(CommonMethods.validateEmail(email_editext.getText().toString().trim()))) {
            CommonMethods.showAlert(RegisterActivity.this,
                    getString(R.string.enter_valid_email));
        } else {
            // Nothing is sent without a connection; with one, a form that has no photo yet goes to
            // the avatar screen, and one with a photo registers directly.
            if (InternetConnection.isConnected(activity)) {
                if (isAvatar) {
                    startActivityForResult(new Intent(activity, AvatarActivity.class), AVATAR_PHOTO_REQUEST);
                } else {
                    new RegisterDoInBackgrd().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else {
                CommonMethods.showAlert(activity,
                        getString(R.string.no_internet));
            }
        }
    }

    @Override
    public void onBackPressed() {
        startLoginActivity();
    }


    /**
     * Registers the account with the form and an optional photo file, then chains into the login
     * task when the server returns a user id.
     */
    class RegisterDoInBackgrd extends AsyncTask<Void, Void, Void> {
        WebResponse response;
        JSONObject jsonObj;

        public RegisterDoInBackgrd() {
        }

        @Override
        protected void onPreExecute() {
            // Starts with an empty WebResponse, so onPostExecute can read its code even when
            // postData fails before any reply.
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... unused) {
            try {
                postData();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            showProgressDialog(false);
            // 400 shows the server text, 503 swaps the whole task for the maintenance screen, 200
            // proceeds to login, and any other code only hides the progress dialog.
            if (response.code == 400) {
                showToast(response.content);
            } else if (response.code == 503) {
                finish();
                Intent i = new Intent(activity, MaintenanceActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            } else if (response.code == 200) {
                try {
                    // A reply whose user_id is empty or the text "null" is treated as no account,
                    // so no login starts; a missing key throws JSONException and is only logged.
                    jsonObj = new JSONObject(response.content);
                    String user_id = jsonObj.getString("user_id");
                    if (user_id.length() != 0 && user_id != null && !user_id.equals("null")) {
                        new LoginDoInBackgrd().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        /**
         * Runs on the worker thread; reads the form, builds the field map and stores the server
         * reply in response for onPostExecute.
         */
        public void postData() {
            try {
                first_name = nom_editext.getText().toString().trim();
                last_name = lastname_editext.getText().toString().trim();
                email = email_editext.getText().toString().trim();
                password = password_editext.getText().toString().trim();
                // The password_key resource is prefixed before LoginActivity.encryptPassword, and
                // LoginDoInBackgrd repeats the same steps, so both requests send the same value.
                password = getString(R.string.password_key) + password;
                password = LoginActivity.encryptPassword(password);
                phone = reg_phone_etxt.getText().toString();
                nameoforag = reg_organ_etxt.getText().toString();
                address = address_ediText.getText().toString();

                String url = getString(R.string.users_url);

                // A LinkedHashMap keeps the fields in insertion order for postFile.
                final HashMap<String, String> values = new LinkedHashMap<>();
                values.put("user[email]", email);
                values.put("user[password]", password);
                values.put("user[firstname]", first_name);
                values.put("user[lastname]", last_name);
                values.put("user[addresscomplete]", address);
                values.put("user[businessname]", nameoforag);
                values.put("user[phonenumber]", phone);
                values.put("user[status]", Integer.toString(statusIndex));
                values.put("user[courtesy]", Integer.toString(index));


                if (!TextUtils.isEmpty(sdcardfile)) {
                    // The photo entry combines a fresh file name and the cache path, separated by
                    // two dashes, and is added only when sdcardfile is set.
                    values.put("user[photo][file]", getFileName() +"--"+sdcardfile);
                }

                response = BaseWebService.getInstance().postFile(url, values);

                // The cache copy is removed only after a 200, so a failed attempt keeps the file
                // for the next try.
                if (response.code == 200 && !TextUtils.isEmpty(sdcardfile)) {
                    FileUtils.deleteQuietly(new File(sdcardfile));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Signs in with the credentials just registered, saves the session and profile, and opens the
     * main screen.
     */
    class LoginDoInBackgrd extends AsyncTask<Void, Void, Void> {
        WebResponse response;

        public LoginDoInBackgrd() {
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... unused) {
            try {
                postData();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // The outcome is handled before the progress dialog is hidden, so an alert or a new
            // screen appears while the dialog is still up.
            runPostExecute();
            showProgressDialog(false);
        }

        public void postData() {
            try {


                // The password is rebuilt from the field with the same prefix and encryption as
                // registration, and the result is what setLoginPassword stores.
                email = email_editext.getText().toString().trim();
                password = password_editext.getText().toString().trim();
                password = getString(R.string.password_key) + password;
                password = LoginActivity.encryptPassword(password);
                // Both flags are saved as false before the request.
                PreferenceManager.FBLogin(false, activity);
                PreferenceManager.saveLogin(false, activity);

                String strDeviceToken = PreferenceManager.getDeviceToken(activity);
                // A token of at least 10 characters counts as registered; anything shorter,
                // including an empty one, is replaced by the literal "null" and the flag is saved
                // as false.
                if (!TextUtils.isEmpty(strDeviceToken) && strDeviceToken.length() >= 10) {
                    PreferenceUtils.saveBoolean("IS_REGISTERED_DEVICE_FCM", true, activity);
                } else {
                    strDeviceToken = "null";
                    PreferenceUtils.saveBoolean("IS_REGISTERED_DEVICE_FCM", false, activity);
                }

                // Every user value is URL-encoded in UTF-8; authorized=1 is fixed, and the device
                // name goes through String.valueOf, so a null becomes "null".
                String url = getString(R.string.login_url)
                        + "email=" + URLEncoder.encode(email, "UTF-8")
                        + "&password=" + URLEncoder.encode(password, "UTF-8")
                        + "&device=" + getString(R.string.android)
                        + "&identifier=" + URLEncoder.encode(strDeviceToken, "UTF-8")
                        + "&authorized=1"
                        + "&name=" + URLEncoder.encode(String.valueOf(PreferenceManager.getDeviceName(activity)), "UTF-8");
                        response = BaseWebService.getInstance().getWithoutSession(url);

                switch (response.code) {
                    case 200:
                        // Credentials and profile are saved only for a 200 with a body, and the
                        // push registration uses the session id that saveUserProfileData has just
                        // stored.
                        if (!TextUtils.isEmpty(response.content)) {
                            PreferenceManager.setLoginUserName(email, activity);
                            PreferenceManager.setEmail(email, activity);
                            PreferenceManager.setLoginPassword(password, activity);
                            DataParseUtils.saveUserProfileData(response.content, activity);

                            ServerUtilities.register(activity, PreferenceManager.getSessionID(activity));
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }

        /**
         * A 200 with a body opens MainActivity, lets TutorialActivity decide about the first-run
         * tutorial, and closes this screen; a 200 with an empty body does nothing, and unlisted
         * codes show the raw server text.
         */
        public void runPostExecute() {
            switch (response.code) {
                case 200:
                    if (!TextUtils.isEmpty(response.content)) {
                        startActivity(new Intent(activity, MainActivity.class));
                        TutorialActivity.startOnFirstRun(activity);
                        finish();
                    }
                    break;
                case 401:
                    CommonMethods.showAlert(activity,
                            getString(R.string.error_401));
                    break;
                case 503: {
                    finish();
                    Intent intent = new Intent(activity, MaintenanceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                break;
                default:
                    CommonMethods.showAlert(activity, response.content);
                    break;
            }
        }
    }

    /**
     * Registers without any photo by posting the form as JSON; used when the avatar screen returns
     * no choice.
     */
    class AvatarRegisterDoInBackgrd extends AsyncTask<Void, Void, Void> {
        WebResponse response;
        JSONObject jsonObj;

        public AvatarRegisterDoInBackgrd() {
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... unused) {
            try {
                postData();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            showProgressDialog(false);
            try {
                // Unlike RegisterDoInBackgrd, any code other than 200 and 503 shows the server
                // text, and a JSONException is ignored without logging.
                if (response.code == 200) {
                    jsonObj = new JSONObject(response.content);
                    String user_id = jsonObj.getString("user_id");
                    if (user_id.length() != 0 && user_id != null && !user_id.equals("null")) {
                        new LoginDoInBackgrd().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else if (response.code == 503) {
                    finish();
                    Intent i = new Intent(activity, MaintenanceActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                } else {
                    showToast(response.content);
                }
            } catch (JSONException e) {
            }
        }

        public void postData() {
            try {
                imagePosition = imagePosition + 1;
                first_name = nom_editext.getText().toString().trim();
                last_name = lastname_editext.getText().toString().trim();
                email = email_editext.getText().toString().trim();
                password = password_editext.getText().toString().trim();
                password = getString(R.string.password_key) + password;
                password = LoginActivity.encryptPassword(password);
                phone = reg_phone_etxt.getText().toString();
                nameoforag = reg_organ_etxt.getText().toString();
                address = address_ediText.getText().toString();

                String url = getString(R.string.users_url);

                // The body has the form {"user":{...}}; courtesy is sent as a number and status as
                // a string, for example "status":"2".
                JSONObject data = new JSONObject();
                JSONObject param = new JSONObject();
                param.put("email", email);
                param.put("password", password);
                param.put("firstname", first_name);
                param.put("lastname", last_name);
                param.put("courtesy", index);
                param.put("addresscomplete", address);
                param.put("businessname", nameoforag);
                param.put("phonenumber", phone);
                param.put("status", Integer.toString(statusIndex));
                data.put("user", param);

                // Goes through postWithoutSession with the JSON string, not the postFile path, so
                // no photo entry is sent.
                response = BaseWebService.getInstance().postWithoutSession(url, data.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Fetches a URL with GET and returns the body as one string; any failure is printed and yields
     * "" instead of throwing.
     */
    private String downloadUrl(String strUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            iStream = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuffer sb = new StringBuffer();
            String line = "";
            // Lines are appended without separators, which keeps JSON valid since its line breaks
            // are only whitespace.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            data = sb.toString();
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (iStream != null) {
                iStream.close();
            }
        }
        return data;
    }


    /**
     * Asks the places server for French city suggestions for the typed text, then hands the raw
     * JSON to ParserTask.
     */
    private class PlacesTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... place) {
            String data = "";
            String input = "";
            try {
                // If encoding fails, input stays "" and the request is sent without an input
                // parameter.
                input = "input=" + URLEncoder.encode(place[0], "utf-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            String types = "&types=(cities)";
            String sensor = "&sensor=false";
            String components = "&components=country:fr&language=fr";
            // Typing "Lyo" gives
            // input=Lyo&types=(cities)&components=country:fr&language=fr&sensor=false, then "&"
            // and the key as stored.
            String parameters = input + types + components + sensor + "&" + key;
            String output = "json";
            String url = getString(R.string.places_server) + "autocomplete/" + output + "?" + parameters;
            try {
                data = downloadUrl(url);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Parse the Places autocomplete JSON on a worker thread
            parserTask = new ParserTask();
            parserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
        }
    }

    /**
     * Turns the autocomplete JSON into rows for the address dropdown through PlaceJSONParser.
     */
    private class ParserTask extends
            AsyncTask<String, Integer, List<HashMap<String, String>>> {
        JSONObject jObject;

        @Override
        protected List<HashMap<String, String>> doInBackground(
                String... jsonData) {

            List<HashMap<String, String>> places = null;

            PlaceJSONParser placeJsonParser = new PlaceJSONParser();

            try {
                // An empty string from a failed download makes the JSONObject constructor throw,
                // so places stays null.
                jObject = new JSONObject(jsonData[0]);
                places = placeJsonParser.parse(jObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return places;
        }

        @Override
        protected void onPostExecute(List<HashMap<String, String>> result) {
            // Only each row's "description" value is shown, placed in the standard text1 view.
            String[] from = new String[]{"description"};
            int[] to = new int[]{android.R.id.text1};

            // A null result leaves the previous adapter and suggestions in place.
            if (result != null) {
                SimpleAdapter adapter = new SimpleAdapter(RegisterActivity.this, result, android.R.layout.simple_list_item_1, from, to);
                address_ediText.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Feeds the photo choices into the showDialog list, one row per string, with position used as
     * the item id.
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
            // A new row is inflated on every call, without reusing the recycle view, and given the
            // regular Helvetica typeface.
            View v = getLayoutInflater().inflate(R.layout.alert_list_row, parent, false);
            TextView text = (TextView) v.findViewById(R.id.spinnerText);
            text.setTypeface(helevita_regular);
            text.setText(data.get(position));
            return text;
        }
    }
}
