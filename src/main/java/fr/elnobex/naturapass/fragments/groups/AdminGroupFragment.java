/*
 * Lets a group admin edit a group's name, description, access level and photo, delete the group,
 * and open GroupAdminBannirManagement. onCreateView fills the form inside the callback from
 * parseArguments. Every click handler is also wired inside that callback, so none of the buttons
 * respond until the group has been parsed into groupObject. Each server action runs through
 * UpdateGroupDoInBackround, whose task number selects a PUT, a photo upload or a DELETE; the task
 * logs in again once on a 401, then applies the result on the UI thread. Photos come from the
 * camera or gallery through onActivityResult, which stores the file path in sdcardfile for the
 * upload task to send.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses groupObject, groupID, mActivity, imageLoader, the typefaces and the progress and toast
 * helpers from BaseFragment, and overrides showMurTab and showCarteTab to open GroupMurFragment
 * and GroupMapFragment for the same group.
 */
public class AdminGroupFragment extends BaseFragment {


    private TextView delete_tv, admin_title_tv, admin_tv,access_tv;
    private EditText groupe_name_tv, groupe_desc_tv;
    private LinearLayout layout_publier,layout_delete,bannir_layout;
    private TextView publier_tv;
    private ImageView checkBox1, checkBox2, checkBox3;
    private ImageView groupImage;
    private ProgressBar progressBar;
    private DisplayImageOptions options;
    private LinearLayout imageLayout;
    
    private SimpleDateFormat sdf_input;
    private SimpleDateFormat sdf_output;
    
    /**
     * Request codes passed to startActivityForResult so that onActivityResult can tell a camera
     * capture from a gallery pick; the two values only need to differ.
     */
    private static final int CAMERA_PHOTO_REQUEST = 1889;
    private static final int GALLERY_PHOTO_REQUEST = 1890;
    LinearLayout layout_partage;
    /**
     * mImageCaptureUri is handed to the camera as its output target, and sdcardfile holds the
     * absolute path of the photo to upload, whether captured or picked. The upload task reads
     * sdcardfile, so it must be set before task 1 starts.
     */
    private Uri mImageCaptureUri;
    private File imageFile;
    private String sdcardfile = "";
    private File dir;
    private File myFile = null;
    private Bitmap myBitMap = null;
    /**
     * Task numbers for UpdateGroupDoInBackround; getWebserviceDetails and runPostExecute compare
     * against the literals 0, 1 and 2, so these values must stay in step with those branches.
     */
    private final int UPDATE_GROUP_INFO = 0, UPDATE_GROUP_PHOTO = 1, CLOSE_GROUP = 2;
    private boolean photo = false;
    private String groupName = "";
    private String from = "";
    private boolean isAdmin = false;
    /**
     * Selected access level, 0, 1 or 2, matching checkBox1, checkBox2 and checkBox3; it is sent as
     * text in the update request and copied back into groupObject when the update succeeds.
     */
    private int access = 0;
    /**
     * Text for the admin row; at load it is the owner's first and last name joined by a space.
     */
    private String adminMembers ="";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.admin_group_layout, container, false);
        delete_tv = (TextView) rootView.findViewById(R.id.delete_tv);
        admin_title_tv = (TextView) rootView.findViewById(R.id.admin_title_tv);
        admin_tv = (TextView) rootView.findViewById(R.id.admin_tv);
        groupe_name_tv = (EditText) rootView.findViewById(R.id.lounge_name_tv);
        groupe_desc_tv = (EditText) rootView.findViewById(R.id.lounge_desc_tv);
        access_tv = (TextView) rootView.findViewById(R.id.access_tv);
        TextView bannir_tv = (TextView) rootView.findViewById(R.id.bannir_tv);
        publier_tv = (TextView) rootView.findViewById(R.id.publier_tv);
        checkBox1 = (ImageView) rootView.findViewById(R.id.imageView1);
        checkBox2 = (ImageView) rootView.findViewById(R.id.imageView2);
        checkBox3 = (ImageView) rootView.findViewById(R.id.imageView3);
        layout_publier = (LinearLayout) rootView.findViewById(R.id.layout_publier);
        layout_delete = (LinearLayout) rootView.findViewById(R.id.layout_delete);
        layout_partage = (LinearLayout) rootView.findViewById(R.id.layout_partage);
        bannir_layout = (LinearLayout) rootView.findViewById(R.id.bannir_layout);
        imageLayout = (LinearLayout) rootView.findViewById(R.id.image_layout);
        groupImage = (ImageView) rootView.findViewById(R.id.lounge_image);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        sdf_input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ", Locale.US);
        sdf_output = new SimpleDateFormat("dd/MM/yyyy HH:mm a", Locale.US);

        // Shows the empty_photo placeholder while loading, for an empty URI and on failure. Caches
        // in memory and on disk, honours EXIF rotation and decodes as RGB_565, which takes two
        // bytes per pixel instead of four.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.empty_photo)
                .showImageForEmptyUri(R.drawable.empty_photo)
                .showImageOnFail(R.drawable.empty_photo).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Without arguments no group is parsed, so the form stays empty and no click handler is
        // attached; only setupViews and the typefaces below run.
        if (getArguments() != null) {
            isAdmin = getArguments().getBoolean("isAdmin");
            from = getArguments().getString("from");
            // Everything that fills and wires the screen depends on this callback completing;
            // onFailed does nothing, which leaves the screen without handlers.
            parseArguments(1, new GetObjectListener() {

                @Override
                public void onFailed(String mesg) {

                }

                @Override
                public void onCompleted(String jsonobj) {
                    if (jsonobj != null) {
                        parseObject(1, jsonobj);
                    }
                    // groupObject is read from the base fragment after parseObject; if it is still
                    // null, nothing on the screen is filled or wired.
                    if (groupObject != null) {
                        groupID = groupObject.getGroupID();

                        groupName = groupObject.getGroupName();
                        String gropDesc = groupObject.getDesc();

                        // Name and description are copied into the fields only when they are
                        // non-null, non-empty and not the literal text "null"; otherwise the field
                        // keeps its inflated content.
                        if (groupName != null && !groupName.equals("null")
                                && groupName.length() != 0)
                            groupe_name_tv.setText(groupName);

                        if (gropDesc != null && !gropDesc.equals("null")
                                && gropDesc.length() != 0)
                            groupe_desc_tv.setText(gropDesc);


                        String imageURL = groupObject
                                .getPhoto();

                        if (imageURL != null
                                && imageURL.length() != 0
                                && !imageURL.equals("null")) {
                            // The progress bar is hidden when the load completes, fails or is
                            // cancelled. With no usable URL the loader is not called at all.
                            imageLoader.displayImage(imageURL,
                                    groupImage, options,
                                    new ImageLoadingListener() {
                                        @Override
                                        public void onLoadingStarted(
                                                String imageUri, View view) {

                                        }

                                        @Override
                                        public void onLoadingFailed(
                                                String imageUri, View view,
                                                FailReason failReason) {
                                            progressBar.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onLoadingComplete(
                                                String imageUri, View view,
                                                Bitmap loadedImage) {
                                            progressBar.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onLoadingCancelled(
                                                String imageUri, View view) {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    });
                        }
                        access = groupObject
                                .getAccess();

                        // Seeds the admin row with the owner's name; updateAdminMembers also
                        // resets the admin list kept in preferences.
                        adminMembers = groupObject.getOwnerFirstName() + " " + groupObject.getOwnerLastName();
                        updateAdminMembers(adminMembers);

                        // Each box carries the tag "true" or "false" so that the click listener
                        // can tell which one is selected. Any access value other than 0 or 1, such
                        // as 5 or -1, selects the third box.
                        if (access == 0) {
                            checkBox1.setImageResource(R.drawable.check_active);
                            checkBox2.setImageResource(R.drawable.check);
                            checkBox3.setImageResource(R.drawable.check);
                            checkBox1.setTag("true");
                            checkBox2.setTag("false");
                            checkBox3.setTag("false");
                        } else if (access == 1) {
                            checkBox1.setImageResource(R.drawable.check);
                            checkBox2.setImageResource(R.drawable.check_active);
                            checkBox3.setImageResource(R.drawable.check);
                            checkBox1.setTag("false");
                            checkBox2.setTag("true");
                            checkBox3.setTag("false");
                        } else {
                            checkBox1.setImageResource(R.drawable.check);
                            checkBox2.setImageResource(R.drawable.check);
                            checkBox3.setImageResource(R.drawable.check_active);
                            checkBox1.setTag("false");
                            checkBox2.setTag("false");
                            checkBox3.setTag("true");
                        }
                        // Opens GroupAdminBannirManagement with isShowAdmin true from
                        // layout_partage and false from bannir_layout, so the same fragment is
                        // reached in either mode.
                        layout_partage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showBannirAdminManage(true);
                            }
                        });
                        bannir_layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showBannirAdminManage(false);
                            }
                        });

                        // One listener serves all three boxes. Clicking an unselected box sets
                        // access to that box's value and makes it the only active one. Clicking
                        // the box that is already selected changes nothing, so exactly one box
                        // stays selected.
                        View.OnClickListener listener = new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                switch (v.getId()) {
                                    case R.id.imageView1:
                                        if (checkBox1.getTag().equals("false")) {
                                            access = 0;
                                            checkBox1
                                                    .setImageResource(R.drawable.check_active);
                                            checkBox2.setImageResource(R.drawable.check);
                                            checkBox3.setImageResource(R.drawable.check);
                                            checkBox1.setTag("true");
                                            checkBox2.setTag("false");
                                            checkBox3.setTag("false");

                                        }
                                        break;
                                    case R.id.imageView3:
                                        if (checkBox3.getTag().equals("false")) {
                                            access = 2;
                                            checkBox1.setImageResource(R.drawable.check);
                                            checkBox2.setImageResource(R.drawable.check);
                                            checkBox3
                                                    .setImageResource(R.drawable.check_active);
                                            checkBox1.setTag("false");
                                            checkBox2.setTag("false");
                                            checkBox3.setTag("true");
                                        }
                                        break;
                                    case R.id.imageView2:
                                        if (checkBox2.getTag().equals("false")) {
                                            access = 1;
                                            checkBox1.setImageResource(R.drawable.check);
                                            checkBox2
                                                    .setImageResource(R.drawable.check_active);
                                            checkBox3.setImageResource(R.drawable.check);
                                            checkBox1.setTag("false");
                                            checkBox2.setTag("true");
                                            checkBox3.setTag("false");
                                        }

                                        break;
                                    default:
                                        break;
                                }
                            }
                        };

                        checkBox1.setOnClickListener(listener);
                        checkBox2.setOnClickListener(listener);
                        checkBox3.setOnClickListener(listener);
                        // Saving needs a network connection and both text fields non-empty. The
                        // check runs on the raw text, and the values are trimmed only when the
                        // request is built.
                        layout_publier.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (InternetConnection
                                        .isConnected(getActivity())) {
                                    if (groupe_name_tv.getText()
                                            .toString().length() == 0
                                            || groupe_desc_tv.getText()
                                            .toString().length() == 0) {
                                        CommonMethods
                                                .showAlert(
                                                        getActivity(),
                                                        getString(R.string.enter_all_fields));
                                    } else {
                                        new UpdateGroupDoInBackround(UPDATE_GROUP_INFO)
                                                .executeOnExecutor(
                                                        AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                } else
                                    CommonMethods
                                            .showAlertNoNetwork(
                                                    getActivity(),
                                                    false);
                            }
                        });

                        // Deleting needs a network connection and a confirmation whose message
                        // includes the group name. Only the dialog's positive callback starts the
                        // CLOSE_GROUP task, which goes back on success.
                        layout_delete.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (InternetConnection
                                        .isConnected(getActivity())) {
                                    String msg = getString(R.string.delete_group_content,groupName);
                                    CommonMethods.showConfirmMessage(getActivity(), getString(R.string.delete_group_title), msg,new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            new UpdateGroupDoInBackround(CLOSE_GROUP)
                                                    .executeOnExecutor(
                                                            AsyncTask.THREAD_POOL_EXECUTOR);
                                        }
                                    });


                                } else
                                    CommonMethods
                                            .showAlertNoNetwork(
                                                    getActivity(),
                                                    false);
                            }
                        });
                        imageLayout.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                showDialog();
                            }
                        });
                    }
                }
            });

        }
        // Runs whether or not arguments were given; the typeface calls after it rely on the views
        // found above.
        setupViews(rootView, true);
        admin_title_tv.setTypeface(helevita_bold);
        delete_tv.setTypeface(helevita_bold);
        access_tv.setTypeface(helevita_bold);
        bannir_tv.setTypeface(helevita_bold);
        publier_tv.setTypeface(helevita_bold);
        return rootView;
    }

    /**
     * Applies an admin list left in preferences while this screen was not visible.
     * updateAdminMembers then clears it, so each stored value is shown once, and a null value
     * leaves the current text.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.i(getClass().getName(), "call onResume");
        String admins = PreferenceManager.getAdminMembers(mActivity);
        if(admins!= null)
            updateAdminMembers(admins);
    }

    /**
     * Writes the text into admin_tv and resets the stored admin list to null; admin_tv must
     * already be inflated, so this works only after onCreateView.
     */
    public void updateAdminMembers(String admins){
        admin_tv.setText(admins);
        PreferenceManager.setAdminMembers(null,getActivity());
    }
    /**
     * Builds a title-less, cancelable dialog listing alert_post_photo_dropdown. By position, 0
     * starts the camera, 1 opens the gallery picker and 2 just closes; any further entry does
     * nothing.
     */
    public void showDialog() {
        final Dialog dialog = new Dialog(getActivity());
        Window window = dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog);
        dialog.setCancelable(true);

        ListView lv = (ListView) dialog.findViewById(R.id.listview);
        String[] arr = getResources().getStringArray(R.array.alert_post_photo_dropdown);
        ArrayList<String> allValues = new ArrayList<String>(Arrays.asList(arr));
        lv.setAdapter(new DialogListAdapter(allValues));
        dialog.show();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int pos,
                                    long id) {

                if (pos == 0) {
                    // The camera writes its image to this file through EXTRA_OUTPUT, so its path
                    // is saved in sdcardfile first. onActivityResult rebuilds imageFile from that
                    // path when the field is null.
                    imageFile = CommonMethods.getOutputMediaFile();
                    sdcardfile = imageFile.getAbsolutePath();
                    mImageCaptureUri = Uri.fromFile(imageFile);
                    Intent cameraIntent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                    startActivityForResult(cameraIntent,
                            CAMERA_PHOTO_REQUEST);
                    dialog.cancel();
                } else if (pos == 1) {
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                    photoPickerIntent.setType("image/*");
                    startActivityForResult(photoPickerIntent, GALLERY_PHOTO_REQUEST);
                    dialog.cancel();
                } else if (pos == 2) {
                    dialog.cancel();
                }
            }
        });
    }

    /**
     * Adapter for the chooser list. getView inflates a new alert_list_row on every call and
     * returns its spinnerText view without reusing the recycled view, and getItemId is simply the
     * position.
     */
    private class DialogListAdapter extends BaseAdapter {
        private final ArrayList<String> data;
        public DialogListAdapter(ArrayList<String> data) {
            this.data = data;
        }

        public int getCount() {
            return data.size();
        }

        public Object getItem(int position) {
            return data.get(position);
        }
        public long getItemId(int position) {
            return position;
        }
        public View getView(int position, View recycle, ViewGroup parent) {
            TextView text = (TextView) getActivity().getLayoutInflater().inflate(R.layout.alert_list_row, parent, false).findViewById(R.id.spinnerText);
            text.setTypeface(helevita_regular);
            text.setText(data.get(position));
            return text;
        }
    }
    /**
     * Each source branch prepares myBitMap as a 250x250 preview and starts UPDATE_GROUP_PHOTO,
     * which uploads the file at sdcardfile rather than the bitmap. Any exception logs, shows
     * photo_upload_failed and starts no upload.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Any result other than RESULT_CANCELED counts as a capture. The intent is not read,
        // because the image was already written to sdcardfile.
        if (requestCode == CAMERA_PHOTO_REQUEST && resultCode != Activity.RESULT_CANCELED) {
            try {
                photo = true;
                if (imageFile == null && sdcardfile != null) {
                    imageFile = new File(sdcardfile);
                }
                Matrix mat = new Matrix();
                // The EXIF orientation is read from the saved file. A missing tag gives -1 and
                // leaves the matrix unrotated, as with ORIENTATION_NORMAL; orientations other than
                // the three rotations are also left unrotated.
                int orintation = new ExifInterface(sdcardfile).getAttributeInt("Orientation", -1);

                if (orintation == ExifInterface.ORIENTATION_NORMAL) {
                    Log.d("ORIENTATION-->", "Normal");
                } else if (orintation == ExifInterface.ORIENTATION_ROTATE_90) {
                    Log.d("ORIENTATION-->", "Rotate 90");
                    mat.postRotate(90);
                } else if (orintation == ExifInterface.ORIENTATION_ROTATE_180) {
                    Log.d("ORIENTATION-->", "Rotate 180");
                    mat.postRotate(180);
                } else if (orintation == ExifInterface.ORIENTATION_ROTATE_270) {
                    Log.d("ORIENTATION-->", "Rotate 270");
                    mat.postRotate(270);
                }

                // The file is decoded with 600 by 600 as the requested size, then redrawn through
                // the matrix. For example, a bitmap 450 wide and 600 high tagged ROTATE_90 comes
                // out 600 wide and 450 high.
                myBitMap = CommonMethods.decodeSampledBitmapFromFile(sdcardfile, 600, 600);
                myBitMap = Bitmap.createBitmap(myBitMap, 0, 0, myBitMap.getWidth(), myBitMap.getHeight(), mat, false);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Re-encodes at JPEG quality 100 and overwrites the file at the same path, so the
                // later upload sends the rotated image; the stream is closed even if the write
                // throws.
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
                    // The 250x250 bitmap only feeds the preview that runPostExecute shows after a
                    // successful upload.
                    myBitMap = CommonMethods.getResizedBitmap(myBitMap, 250, 250);
                    new UpdateGroupDoInBackround(UPDATE_GROUP_PHOTO).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);
                }

            } catch (Exception e) {
                e.printStackTrace();
                showToast(getString(R.string.photo_upload_failed));
            }
        }

        // The picked URI is resolved to a file path and stored in sdcardfile, so the chosen file
        // itself is uploaded without rotation or re-encoding. A null intent or a null path throws
        // here and ends in the failure toast; a path that is not a regular file uploads nothing
        // and shows nothing.
        if (requestCode == GALLERY_PHOTO_REQUEST && resultCode != Activity.RESULT_CANCELED) {
            try {
                photo = true;
                Uri selectedImageUri = intent.getData();
                String selectedImagePath = CommonMethods.getPath(selectedImageUri, mActivity);


                sdcardfile = selectedImagePath;
                Log.d("uri", "" + selectedImagePath);
                myFile = new File(selectedImagePath);
                if (myFile != null && myFile.isFile()) {
                    myBitMap = BitmapFactory.decodeFile(myFile.getPath());
                    myBitMap = CommonMethods.getResizedBitmap(myBitMap, 250, 250);
                    // The upload starts only when a preview bitmap was produced.
                    if (myBitMap != null) {
                        new UpdateGroupDoInBackround(UPDATE_GROUP_PHOTO).executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                showToast(getString(R.string.photo_upload_failed));
            }
        }

    }

    /**
     * Opens GroupMurFragment with from set to GroupInfoFragment. When the back stack holds more
     * than one entry, the top one is popped first, so switching tabs replaces an entry instead of
     * adding another.
     */
    @Override
    protected void showMurTab() {
        Bundle args = new Bundle();
        args.putInt("groupID", groupID);
        args.putString("from", "GroupInfoFragment");
        args.putBoolean("isAdmin", isAdmin);
        args.putParcelable("groupObject", groupObject);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 1)
            fm.popBackStack();
        FragmentTransaction ft = getActivity().getSupportFragmentManager()
                .beginTransaction();
        GroupMurFragment fg = new GroupMurFragment();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "GroupMurFragment");
        ft.addToBackStack(null);
        ft.commit();

    }

    @Override
    protected void showCarteTab() {
        Bundle args = new Bundle();
        args.putInt("groupID", groupID);
        args.putString("from", "GroupInfoFragment");
        args.putBoolean("isAdmin", isAdmin);
        args.putParcelable("groupObject", groupObject);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 1)
            fm.popBackStack();
        // An existing GroupMapFragment has its map instance cleared before a new one is added
        // under the same tag.
        GroupMapFragment currFrag = (GroupMapFragment) getActivity().getSupportFragmentManager()
                .findFragmentByTag("GroupMapFragment");
        if (currFrag != null) {
            currFrag.clearMapInstance();
        }
        FragmentTransaction ft = getActivity().getSupportFragmentManager()
                .beginTransaction();
        GroupMapFragment fg = new GroupMapFragment();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "GroupMapFragment");
        ft.addToBackStack(null);
        ft.commit();

    }

    /**
     * Pops the top back stack entry only when more than three entries exist, then adds
     * GroupAdminBannirManagement with the group, its ID, the mode flag and isAdmin.
     */
    private void showBannirAdminManage(boolean isShowAdmin) {
        Bundle args = new Bundle();
        args.putInt("groupID", groupID);
        args.putBoolean("isShowAdmin",isShowAdmin);
        args.putParcelable("groupObject", groupObject);
        args.putBoolean("isAdmin", isAdmin);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 3)
            fm.popBackStack();
        FragmentTransaction ft = getActivity().getSupportFragmentManager()
                .beginTransaction();
        GroupAdminBannirManagement fg = new GroupAdminBannirManagement();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "GroupAdminBannirManagement");
        ft.addToBackStack(null);
        ft.commit();

    }

    /**
     * 0 = UPDATE_GROUP_INFO,1 = UPDATE_GROUP_PHOTO, 2 = CLOSE_GROUP
     */
    private class UpdateGroupDoInBackround extends AsyncTask<Void, Void, Void> {

        /**
         * response holds the result of the group request and is read by runPostExecute; response1
         * holds only the reply to a re-login.
         */
        WebResponse response;
        WebResponse response1;
        JSONObject jsonObj;
        int task;
        /**
         * Limits the retry after a re-login to one per task instance, so a second 401 cannot start
         * another retry.
         */
        boolean reloggedIn;

        public UpdateGroupDoInBackround(int task) {
            this.task = task;
        }

        @Override
        protected void onPreExecute() {
            // Starts with an empty WebResponse so that response is never null when the switch
            // reads it, for example when the task number is outside 0 to 2.
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Exceptions are caught here, so a failing request still reaches onPostExecute.
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), "",
                        e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // UI work is skipped once the fragment is detached, because getActivity returns null
            // then; in that case the progress dialog is not dismissed here.
            if (AdminGroupFragment.this.isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }

        /**
         * Builds and sends the request for the task, then acts on the status code. It runs on the
         * worker thread and calls itself once more after a successful re-login.
         */
        public void getWebserviceDetails() {
            try {

                // Task 0 PUTs to the groups URL plus the group ID with a body shaped like
                // {"group":{"name":…,"description":…,"access":"1"}}, where access is text, for
                // example "1" for the second box.
                if (task == 0) {
                    String url = getString(R.string.groupes_url) + "/"
                            + groupObject.getGroupID();
                    JSONObject group = new JSONObject();
                    JSONObject groupParam = new JSONObject();
                    groupParam.put("name", groupe_name_tv
                            .getText().toString().trim());
                    groupParam.put("description", groupe_desc_tv
                            .getText().toString().trim());
                    groupParam.put("access", access + "");
                    group.put("group", groupParam);
                    response = BaseWebService.getInstance().put(url, group.toString());
                }
                else if(task ==1){
                    // Task 1 posts to the group's /photos URL one form field whose value joins a
                    // time-based name from CommonMethods and the local path with "--". Without a
                    // path, response is replaced by one carrying only the photo_upload_failed
                    // text.
                    if (!TextUtils.isEmpty(sdcardfile)) {
                        String url = getString(R.string.groupes_url) + "/"
                                + groupObject.getGroupID()+"/photos";
                        HashMap<String, String> values = new LinkedHashMap<String, String>();
                        values.put("group[photo]", CommonMethods.getFileNameBaseOnTime() + "--" + sdcardfile);
                        response = BaseWebService.getInstance().postFile(url, values);
                    } else {
                        response = new WebResponse();
                        response.content = getString(R.string.photo_upload_failed);
                    }
                } else if (task == 2) {
                    String url = getString(R.string.groupes_url) + "/"
                            + groupObject.getGroupID();
                    response = BaseWebService.getInstance().delete(url);
                }

                // A 200 needs nothing here, because runPostExecute handles success on the UI
                // thread. A 503 finishes the host activity and starts MaintenanceActivity in a
                // cleared task.
                switch (response.code) {

                    case 200:

                        break;
                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    case 401:

                        // Without the remember-me option, the session ID is dropped and the user
                        // is disconnected on the UI thread. With it, the stored credentials are
                        // used to log in again.
                        if (!PreferenceManager.isSaveLogin(getActivity())) { // IF
                            // user
                            // does
                            // not
                            // select
                            // remember
                            // me
                            // checkbox.
                            PreferenceManager.setSessionID(null, getActivity());
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });

                        } else {
                            // Facebook accounts log in with the stored Facebook ID, others with
                            // the URL-encoded email and stored password. Both send the device
                            // token, device name and authorized=1, and use getWithoutSession
                            // because the current session was rejected.
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                String url = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid=" + PreferenceManager.getFBUserId(mActivity)
                                        + "&device=" + getString(R.string.android)
                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1"
                                        + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);

                            } else {
                                String url = getString(R.string.login_url)
                                        + "email="
                                        + Uri.encode(PreferenceManager.getLoginUserName(mActivity))
                                        + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity)
                                        + "&device=" + getString(R.string.android)
                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1"
                                        + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                            }

                            // A 503 goes to maintenance. A 200 with a body saves the profile and
                            // repeats the request once. A 401, 403 or 404 clears the session and
                            // disconnects. Any other code, or an empty body, leaves the first 401
                            // in response, so runPostExecute does nothing.
                            if (response1.code == 503) {
                                mActivity.finish();
                                Intent intent1 = new Intent(mActivity,
                                        MaintenanceActivity.class);
                                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent1);
                            } else if (response1.code == 200) {
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                    if (!reloggedIn) {
                                        reloggedIn = true;
                                        // The nested call overwrites response, so runPostExecute
                                        // sees the retried result.
                                        getWebserviceDetails();
                                    }
                                }
                            } else {
                                if (response1.code == 401 || response1.code == 403
                                        || response1.code == 404) {
                                    PreferenceManager.setSessionID(null, mActivity);
                                    mActivity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            mActivity.deConnect();
                                        }
                                    });
                                }
                            }
                        }
                        break;
                    // Any other code shows a toast: the fixed upload-failed text for photos,
                    // otherwise the server's response content.
                    default:
                        if (task == 1) {
                            showToast(mActivity
                                    .getString(R.string.photo_upload_failed));
                        } else
                            showToast(response.content);
                        break;

                }
            } catch (Exception e1) {
                Logger.e(getClass().getName(), "",
                        e1);
            }
        }

        /**
         * Applies a 200 result on the UI thread; failures were already reported by
         * getWebserviceDetails. A photo success stays on this screen, while an info update or a
         * delete goes back.
         */
        public void runPostExecute() {
            try {
                if (task == 1) {
                    if (response.code == 200) {
                        PreferenceManager.setUpdateGroupInfo(true,getActivity());
                        showToast(mActivity.getString(R.string.photo_upload_success));
                        if (myBitMap != null) {
                            groupImage.setImageBitmap(myBitMap);
                        }
                        try {
                            JSONObject jsonObj = new JSONObject(response.content);
                            // The new path is read from group.photo.path, its "resize/" segment is
                            // swapped for "thumb/" and the base image URL is prefixed, so
                            // ".../resize/a.jpg" becomes ".../thumb/a.jpg". A missing key only
                            // logs, after the preview is already shown.
                            String imgURL = jsonObj.getJSONObject("group").
                                    getJSONObject("photo").getString("path");
                            imgURL = imgURL.replace("resize/","thumb/");
                            groupObject.setPhoto(BaseWebService.getBaseImageUrl() + imgURL);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                } else {
                    if (response.code == 200){
                        // Task 0 copies the saved values into groupObject and sets the group-info
                        // flag. Task 2 sets the groups flag instead. Both then leave the screen
                        // through onBackPressed.
                        if (task == 0) {
                            PreferenceManager.setUpdateGroupInfo(true,getActivity());
                            groupObject.setGroupName(groupe_name_tv
                                    .getText().toString().trim());
                            groupObject.setDesc(groupe_desc_tv
                                    .getText().toString().trim());
                            groupObject.setAccess(access);
                        }
                        else {
                            PreferenceManager.setUpdateGroupes(true, getActivity());
                        }
                        getActivity().onBackPressed();
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }
}
