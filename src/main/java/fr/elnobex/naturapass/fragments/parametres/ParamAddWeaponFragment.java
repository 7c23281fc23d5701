/*
 * Lets the user create or edit a weapon and send it to the web service: a name, a type, an
 * optional calibre and brand chosen from local tables, one photo, and a list of attached
 * documents. The server's reply is mirrored into the local "weapons_cache" JSON file. The photo
 * and documents come back through onActivityResult from the camera, the gallery or an album
 * screen, and WeaponAdapter shows the documents and starts deletes. A new weapon is saved by
 * PostWeapon, whose result starts one PostWeaponMedia per document. An edited weapon first uploads
 * the documents not yet on the server, and pendingUploadIds counts them so that EditWeapon runs
 * only after the last upload succeeds. The selection fields selectedtype, selectedCalibre,
 * selectedBrand and selectedMediaPath are shared state read by all three upload tasks.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.Brand;
import fr.elnobex.naturapass.bean.Calibre;
import fr.elnobex.naturapass.bean.Weapon;
import fr.elnobex.naturapass.bean.WeaponAlbum;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.database.WeaponBrandDB;
import fr.elnobex.naturapass.database.WeaponCalibreDB;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Form screen built on ParamBaseFragment. mActivity, imageLoader, the typefaces, the progress
 * dialog, the toasts, getFileName and the weapons_cache read and write helpers are not declared
 * here, so they come from that base class.
 */
public class ParamAddWeaponFragment extends ParamBaseFragment implements View.OnClickListener {

    private static final String TAG = "ParamAddWeaponFragment";
    private RelativeLayout rlValider;
    private EditText et_name_weapon;
    private ImageView ivSelectedPhoto;
    private LinearLayout btnInsertPhoto, rlPhoto;
    /**
     * Output Uris handed to the camera. The document Uri is a media-store row inserted before
     * capture, and onActivityResult queries that same row to read the captured image back.
     */
    private Uri mImageCaptureUri, mImageCaptureUriDocument;
    /**
     * Path of the weapon photo. After a camera or gallery pick it is a local file path. When
     * editing, display() sets it to the server path from etWeapon.photo. EditWeapon compares it
     * with etWeapon.photo to decide whether the photo must be sent again.
     */
    private String selectedMediaPath;
    /**
     * Camera target path kept until the capture returns and passes the size check, so a cancelled
     * or oversized capture leaves selectedMediaPath as it was.
     */
    private String pendingMediaPath;
    private RelativeLayout rlPhotoSelected, rlEditPhoto;
    /**
     * Prefix that turns an absolute file path into a URL the image loader can read from disk.
     */
    private final String file_path = "file:///";
    /**
     * These request codes tell apart the three activity results handled in onActivityResult. Each
     * one must stay distinct from the others.
     */
    private static final int CAMERA_PHOTO_REQUEST = 1889;
    private static final int GALLERY_PHOTO_REQUEST = 2889;
    private static final int CAMERA_DOCUMENT_REQUEST = 3889;
    /**
     * Weapon being edited, or null when adding. This null check chooses between PostWeapon and the
     * upload-then-EditWeapon path, and it also decides how WeaponAdapter deletes a document.
     */
    private Weapon etWeapon;
    private Spinner spTypeArme, spinner_calibre, spinner_brand;
    /**
     * Spinner labels. typeCalibre and typeBrand carry a hint at index 0, so each has one more
     * entry than its table has rows.
     */
    private String[] typeArme, typeCalibre, typeBrand;
    private TextView tvTitle, tvDocument;
    private ArrayList<WeaponAlbum> listDocuments;
    private ExpandableHeightListView lsDocuments;
    private WeaponAdapter adapter;
    private RelativeLayout rl_insert_documents, rl_spinner_calibre, rl_spinner_brand;
    private DisplayImageOptions imageOptions;
    /**
     * -1 means no type was chosen, and then weapon[type] is left out of every request. Any other
     * value is the spinner position minus one.
     */
    private int selectedtype = -1;
    /**
     * Raw spinner positions, where 0 is the hint entry. A value of 0 keeps weapon[calibre] or
     * weapon[brand] out of the request, and any other value is sent unchanged.
     */
    private int selectedCalibre = 0, selectedBrand = 0;

    /**
     * Local ids of documents whose upload is still running. Each successful PostWeaponMedia
     * removes its own id, and the task that empties the list ends the save.
     */
    private ArrayList<String> pendingUploadIds;

    /**
     * Passes the weapon through the fragment arguments so onCreate can read it back. A null weapon
     * puts the screen in add mode.
     */
    public static ParamAddWeaponFragment getInstance(Weapon weapon) {
        Bundle args = new Bundle();
        args.putParcelable("weapon", weapon);
        ParamAddWeaponFragment frag = new ParamAddWeaponFragment();
        frag.setArguments(args);
        return frag;
    }

    /**
     * Handles the three request codes in turn, each in its own try block, so a failure in one
     * branch is logged without stopping the other branches or the call to super. Any result code
     * other than RESULT_CANCELED is treated as a success.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            if (requestCode == CAMERA_PHOTO_REQUEST && resultCode != Activity.RESULT_CANCELED) {
                // pendingMediaPath was set before the camera was launched, so the check applies
                // to the captured file, which only then becomes the selected photo.
                if (CommonMethods.checkMediaSizeBeforeUpload(mActivity, pendingMediaPath)) {
                    selectedMediaPath = pendingMediaPath;
                    displayPhoto(true);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "Exception", e);
        }

        // The captured document is read back from the media-store row created before the camera
        // was launched. Its id, file path, date and title become a new WeaponAlbum.
        if (requestCode == CAMERA_DOCUMENT_REQUEST && resultCode != Activity.RESULT_CANCELED) {
            try {
                WeaponAlbum document;

                // Column order matters: the reads below use indexes 0 to 3 for _ID, DATA,
                // DATE_ADDED and TITLE.
                String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.TITLE};

                Cursor cursor = mActivity.getContentResolver().query(mImageCaptureUriDocument, projection, null, null, null);

                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        // The size check and the delete use the file path (DATA), not the
                        // content Uri. A document that is too large is deleted instead of being
                        // listed.
                        String dataPath = cursor.getString(1);
                        if (CommonMethods.checkMediaSizeBeforeUpload(mActivity, dataPath)) {

                            document = new WeaponAlbum();

                            document.id = cursor.getString(0);
                            document.data = dataPath;
                            document.dateAdd = cursor.getString(2);
                            document.title = cursor.getString(3);
                            // mediaType "1" marks an image. WeaponAdapter and
                            // DeleteMediaDoInBackground use this value to choose the images folder
                            // and the thumbnail source.
                            document.mediaType = "1";
                            listDocuments.add(document);
                            // refill hands the adapter a fresh copy of the list, so it has to be
                            // called after every change to listDocuments or the rows go stale.
                            adapter.refill(listDocuments);

                        } else {
                            // Too large to upload: drop the captured file
                            try {
                                new File(dataPath).delete();
                            } catch (Exception e2) {
                            }
                        }
                    }
                } finally {
                    // The cursor is closed on every path, including when the size check or the
                    // delete throws.
                    if (cursor != null) {
                        cursor.close();
                    }
                }

            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }

        if (requestCode == GALLERY_PHOTO_REQUEST && resultCode != Activity.RESULT_CANCELED) {
            try {
                // The picked image arrives as a content Uri and is turned into a file path. The
                // photo is displayed only when that path is not null and passes the size check.
                Uri selectedImageUri = data.getData();
                selectedMediaPath = CommonMethods.getPath(selectedImageUri, mActivity);
                Logger.d(TAG, "GALLERY_PHOTO_REQUEST >> " + selectedMediaPath);
                Logger.d("uri", "" + selectedMediaPath);
                if (selectedMediaPath != null && CommonMethods.checkMediaSizeBeforeUpload(mActivity, selectedMediaPath)) {
                    displayPhoto(true);
                }

            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }

        // Passed on so the base fragment also receives every result.
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Inflates the form, wires the clicks and fills the three spinners before calling display() in
     * edit mode. display() sets spinner selections and fills the document adapter, so both must
     * exist first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.param_add_edit_weapon, container, false);

        // Shared by the photo preview and the document thumbnails. The pdf background is shown
        // while loading, for an empty Uri and on failure. Images are cached in memory and on disk,
        // decoded as RGB_565, and turned according to their EXIF data.
        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.pdf_bg)
                .showImageForEmptyUri(R.drawable.pdf_bg).showImageOnFail(R.drawable.pdf_bg).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        setupMenuBar(rootView, 5);

        et_name_weapon = (EditText) rootView.findViewById(R.id.et_name_weapon);
        rlValider = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);
        ivSelectedPhoto = (ImageView) rootView.findViewById(R.id.photo_selected);
        btnInsertPhoto = (LinearLayout) rootView.findViewById(R.id.insert_photo);
        rlPhotoSelected = (RelativeLayout) rootView.findViewById(R.id.rl_photo_selected);
        rlPhoto = (LinearLayout) rootView.findViewById(R.id.rl_photo);
        spTypeArme = (Spinner) rootView.findViewById(R.id.spinner_type_arme);
        tvTitle = (TextView) rootView.findViewById(R.id.edit_title_tv);
        tvDocument = (TextView) rootView.findViewById(R.id.tv_document);
        lsDocuments = (ExpandableHeightListView) rootView.findViewById(R.id.lst_documents);
        rl_insert_documents = (RelativeLayout) rootView.findViewById(R.id.insert_button);
        rlEditPhoto = (RelativeLayout) rootView.findViewById(R.id.rl_edit_photo);
        spinner_calibre = (Spinner) rootView.findViewById(R.id.spinner_calibre);
        spinner_brand = (Spinner) rootView.findViewById(R.id.spinner_brand);
        rl_spinner_calibre = (RelativeLayout) rootView.findViewById(R.id.rl_spinner_calibre);
        rl_spinner_brand = (RelativeLayout) rootView.findViewById(R.id.rl_spinner_brand);

        lsDocuments.setExpanded(true);

        // The insert-photo button is shown at first. displayPhoto swaps it for the preview once an
        // image has finished loading.
        rlPhotoSelected.setVisibility(View.GONE);
        rlPhoto.setVisibility(View.VISIBLE);

        rl_insert_documents.setOnClickListener(this);
        btnInsertPhoto.setOnClickListener(this);
        rlEditPhoto.setOnClickListener(this);
        rlValider.setOnClickListener(this);

        // The adapter is built on this list, but refill later swaps the adapter's list for a copy.
        // listDocuments therefore remains the list that every change is made to.
        listDocuments = new ArrayList<>();
        adapter = new WeaponAdapter(mActivity, listDocuments);
        lsDocuments.setAdapter(adapter);

        // Type labels come from a string array resource. display() selects etWeapon.type + 1 to
        // undo the shift applied in the listener below.
        typeArme = mActivity.getResources().getStringArray(R.array.param_type_arme);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mActivity, R.layout.param_spinner_item, typeArme);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spTypeArme.setAdapter(dataAdapter);
        spTypeArme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first entry is the hint, so the type index is shifted by one
                if (position == 0) {
                    selectedtype = -1;
                } else {
                    selectedtype = position - 1;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Calibre labels come from the local table, with a hint at index 0. With 3 calibres the
        // array has 4 entries, and picking the first calibre sets selectedCalibre to 1. A null or
        // empty table hides the whole calibre row, so selectedCalibre stays 0 and is never sent.
        WeaponCalibreDB calibreDB = WeaponCalibreDB.getInstance();
        ArrayList<Calibre> list = calibreDB.get();
        if (list != null && list.size() > 0) {
            int size = list.size();
            typeCalibre = new String[size + 1];
            typeCalibre[0] = mActivity.getString(R.string.weapon_calibre_spinner_hint);
            for (int i = 0; i < size; i++) {
                Calibre calibre = list.get(i);
                typeCalibre[i + 1] = calibre.name;

            }
            ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(mActivity, R.layout.param_spinner_item, typeCalibre);

            dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spinner_calibre.setAdapter(dataAdapter1);
            spinner_calibre.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectedCalibre = position;

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } else {
            rl_spinner_calibre.setVisibility(View.GONE);
        }

        // Built the same way as the calibre spinner. With no brands the brand row is hidden and
        // selectedBrand stays 0.
        WeaponBrandDB brandDB = WeaponBrandDB.getInstance();
        ArrayList<Brand> listBrand = brandDB.get();
        if (listBrand != null && listBrand.size() > 0) {
            int size = listBrand.size();
            typeBrand = new String[size + 1];
            typeBrand[0] = mActivity.getString(R.string.weapon_marque_spinner_hint);
            for (int i = 0; i < size; i++) {
                Brand brand = listBrand.get(i);
                typeBrand[i + 1] = brand.name;

            }

            ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(mActivity, R.layout.param_spinner_item, typeBrand);
            dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spinner_brand.setAdapter(dataAdapter1);
            spinner_brand.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectedBrand = position;

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } else {
            rl_spinner_brand.setVisibility(View.GONE);
        }

        // onCreate runs before onCreateView, so etWeapon is already known here and decides the
        // title and whether the form is prefilled.
        if (etWeapon != null) {
            tvTitle.setText(mActivity.getString(R.string.param_edit_armes));
            display();
        } else {
            tvTitle.setText(mActivity.getString(R.string.param_add_armes));
        }
        setupViews(rootView, true);

        tvTitle.setTypeface(helevita_bold);
        tvDocument.setTypeface(helevita_bold);

        return rootView;
    }

    /**
     * Only the weapon is saved. After recreation the form is refilled from it by display(), so any
     * selections, photo or documents that were not yet saved come back as the weapon holds them.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        savedInstanceState.putParcelable("weapon", etWeapon);
        super.onSaveInstanceState(savedInstanceState);

    }

    /**
     * Reads the weapon from the saved state when there is one, and otherwise from the arguments
     * set by getInstance. Either source may give null, which means add mode.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            etWeapon = savedInstanceState.getParcelable("weapon");
        } else {
            etWeapon = (Weapon) (getArguments() != null ? getArguments().getParcelable("weapon") : null);
        }
    }

    /**
     * When the param_album_change preference flag is raised, it is removed first and the document
     * list is then redrawn from listDocuments, so each raised flag causes one redraw. If the
     * adapter does not exist yet, it is created and attached.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (PreferenceUtils.getBoolean("param_album_change", false, mActivity)) {
            PreferenceUtils.remove("param_album_change", mActivity);
            if (adapter == null) {
                adapter = new WeaponAdapter(mActivity, listDocuments);
                lsDocuments.setAdapter(adapter);
            } else {
                adapter.refill(listDocuments);
            }
        }
    }

    /**
     * Copies etWeapon into the form. The type is selected at type + 1 because of the hint entry,
     * so type 2 shows at position 3. Calibre and brand ids are used directly both as spinner
     * positions and as the values later sent. The weapon's documents are appended to
     * listDocuments, and a stored photo is shown through displayPhoto(false), which treats it as a
     * server path.
     */
    public void display() {
        et_name_weapon.setText(etWeapon.name);
        spTypeArme.setSelection(etWeapon.type + 1);
        selectedtype = etWeapon.type;

        if (etWeapon.calibre != null) {
            Calibre calibre = etWeapon.calibre;
            spinner_calibre.setSelection(calibre.id);
            selectedCalibre = calibre.id;
        }

        if (etWeapon.brand != null) {
            Brand brand = etWeapon.brand;
            spinner_brand.setSelection(brand.id);
            selectedBrand = brand.id;
        }

        if (etWeapon.documents != null) {
            listDocuments.addAll(etWeapon.documents);
            adapter.refill(listDocuments);
        }
        if (!TextUtils.isEmpty(etWeapon.photo)) {
            selectedMediaPath = etWeapon.photo;
            displayPhoto(false);
        }
    }

    /**
     * Dispatches the four clickable views. Inserting and editing the photo both open the same
     * media dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.insert_photo:
                showDialogToSelectMedia();
                break;
            case R.id.btn_suivant:
                // Saving needs a name that is not blank after trimming, and a network connection.
                // Otherwise a toast tells which of the two is missing.
                if (!TextUtils.isEmpty(et_name_weapon.getText().toString().trim())) {
                    if (ConnectivityUtils.isConnected(mActivity)) {
                        showProgressDialog(true);
                        if (etWeapon == null) {
                            new PostWeapon().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            // Edit mode. Each document not yet under /uploads/ starts its own
                            // PostWeaponMedia on the thread pool, and EditWeapon waits until the
                            // last of them succeeds. For example, with 3 documents of which 1 is
                            // already uploaded, two uploads start and pendingUploadIds holds their
                            // two ids.
                            int size = listDocuments.size();
                            if (size > 0) {
                                pendingUploadIds = new ArrayList<String>();
                                boolean isPostMedia = false;
                                for (int i = 0; i < size; i++) {
                                    WeaponAlbum album = listDocuments.get(i);
                                    // Only documents not yet on the server are uploaded
                                    if (!album.data.contains("/uploads/")) {
                                        isPostMedia = true;
                                        new PostWeaponMedia(etWeapon.id, album).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        pendingUploadIds.add(album.id);
                                    }
                                }
                                // No document needed uploading, so the remaining edits are sent at
                                // once.
                                if (!isPostMedia) {
                                    new EditWeapon().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            } else {
                                new EditWeapon().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                    } else {
                        showToastNoNetwork();
                    }
                } else {
                    showToast(mActivity.getString(R.string.param_add_name_weapon));
                }
                break;
            case R.id.rl_edit_photo:
                showDialogToSelectMedia();
                break;
            case R.id.insert_button:
                showDialogToSelectDocuments();
                break;
            default:
                break;
        }

    }

    /**
     * Reuses the photo dropdown labels. Position 0 captures a new image with the camera, and
     * position 1 opens WeaponAlbumFragment on top of this screen. The dialog is cancelled after
     * any choice.
     */
    public void showDialogToSelectDocuments() {
        final Dialog dialog = new Dialog(mActivity);
        dialog.getWindow();

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog);
        dialog.setCancelable(true);

        ListView lv = (ListView) dialog.findViewById(R.id.listview);

        String arr[] = getResources().getStringArray(R.array.alert_post_photo_dropdown);

        lv.setAdapter(new DialogListAdapter(new ArrayList<String>(Arrays.asList(arr))));

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {

                switch (pos) {
                    case 0:
                        // A media-store row is created first so the camera writes into it.
                        // onActivityResult can then query the id, path and title through the same
                        // Uri.
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.TITLE, getFileNameNoExtension());
                        mImageCaptureUriDocument = mActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUriDocument);
                        startActivityForResult(cameraIntent, CAMERA_DOCUMENT_REQUEST);
                        break;

                    case 1:

                        // The album screen is added over this one with a back-stack entry, so Back
                        // returns to this form.
                        WeaponAlbumFragment fg = WeaponAlbumFragment.getInstance(listDocuments);
                        final FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();

                        ft.add(R.id.content_frame, fg, "WeaponAlbumFragment");
                        ft.addToBackStack(null);
                        ft.commit();
                        break;

                    default:
                        break;
                }
                dialog.cancel();
            }
        });
        dialog.show();

    }

    /**
     * Position 0 takes a photo with the camera and position 1 picks one from the gallery. The
     * results arrive in onActivityResult under CAMERA_PHOTO_REQUEST or GALLERY_PHOTO_REQUEST.
     */
    public void showDialogToSelectMedia() {
        final Dialog dialog = new Dialog(mActivity);
        dialog.getWindow();

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog);
        dialog.setCancelable(true);

        ListView lv = (ListView) dialog.findViewById(R.id.listview);

        String arr[] = getResources().getStringArray(R.array.alert_post_photo_dropdown);

        lv.setAdapter(new DialogListAdapter(new ArrayList<String>(Arrays.asList(arr))));

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {

                switch (pos) {
                    case 0:
                        File imageFile = CommonMethods.getOutputMediaFile();
                        pendingMediaPath = imageFile.getAbsolutePath();

                        mImageCaptureUri = Uri.fromFile(CommonMethods.getOutputMediaFile());

                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                        startActivityForResult(cameraIntent, CAMERA_PHOTO_REQUEST);

                        break;

                    case 1:
                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                        photoPickerIntent.setType("image/*");
                        startActivityForResult(photoPickerIntent, GALLERY_PHOTO_REQUEST);
                        break;

                    default:
                        break;
                }
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * When isSDCard is true, selectedMediaPath is a local file and is shown directly. When it is
     * false, the path is a server path: its file name is looked up under ROOT_PATH/profiles and
     * shown from there if present. Otherwise it is downloaded from the base image URL, scaled to
     * 500, saved there and then shown. For example, a path ending in w7.jpg is cached as
     * profiles/w7.jpg.
     */
    private void displayPhoto(boolean isSDCard) {
        if (!isSDCard) {
            String name = selectedMediaPath.substring(selectedMediaPath.lastIndexOf("/") + 1, selectedMediaPath.length());
            final String path = Utils.ROOT_PATH + "/profiles/" + name;
            File profile = new File(path);
            if (profile.exists()) {
                imageLoader.displayImage(file_path + path, ivSelectedPhoto, imageOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        // The insert button is swapped for the preview only when loading
                        // completes, so a failed load keeps the button visible.
                        rlPhoto.setVisibility(View.GONE);
                        rlPhotoSelected.setVisibility(View.VISIBLE);
                    }
                });
            } else {

                final String path_thumb = profile.getPath();
                // The download uses the server path appended to the base image URL, and the saved
                // file becomes the disk cache for the next display.
                imageLoader.loadImage(BaseWebService.getBaseImageUrl() + selectedMediaPath, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        // Save Bitmap to file
                        Utils.saveBitmapToFile(Utils.scaleDown(loadedImage, 500, false), path_thumb);
                        imageLoader.displayImage(file_path + path, ivSelectedPhoto, imageOptions, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                rlPhoto.setVisibility(View.GONE);
                                rlPhotoSelected.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                });
            }
        } else {
            String urlDisplay = "file:///" + selectedMediaPath;
            imageLoader.displayImage(urlDisplay, ivSelectedPhoto, imageOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    rlPhoto.setVisibility(View.GONE);
                    rlPhotoSelected.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Shows each document with a thumbnail and a delete button. The adapter keeps its own list,
     * which refill replaces with a copy of the given one, so getCount, getView and getItem read
     * that copy. Positions still match listDocuments because every change is followed by a refill.
     */
    public class WeaponAdapter extends ArrayAdapter<WeaponAlbum> {
        private Context context;
        private ArrayList<WeaponAlbum> values;

        public WeaponAdapter(Context context, ArrayList<WeaponAlbum> values) {
            // The base class never inflates the -1 resource because getView is overridden here.
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public int getCount() {
            return values.size();
        }

        /**
         * Copies newData, so later changes to the caller's list do not show until the next refill.
         */
        public void refill(ArrayList<WeaponAlbum> newData) {
            values = new ArrayList<WeaponAlbum>(newData);
            notifyDataSetChanged();
        }

        class ViewHolder {
            ImageView image;
            TextView title;
            RelativeLayout rlDetele;
        }

        /**
         * Rows are recycled through a ViewHolder. A mediaType of 0 shows a fixed pdf drawable. A
         * local image (1) or video (3) loads from the media store by its id. An image or video
         * with an empty id loads a cached _thumb.jpeg from ROOT_PATH/images or /videos,
         * downloading and caching it first when the file is absent.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.document_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.image = (ImageView) convertView.findViewById(R.id.imageThumbnail);
                viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                viewHolder.rlDetele = (RelativeLayout) convertView.findViewById(R.id.rl_delete);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final WeaponAlbum album = values.get(position);
            if (album != null) {
                String link = album.data;

                // The scale type is reset on every bind because a recycled row may still carry
                // CENTER_INSIDE from a pdf row.
                viewHolder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (album.mediaType.equalsIgnoreCase("0")) {
                    viewHolder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    viewHolder.title.setText(album.title + ".pdf");
                    // Every pdf shows the same fixed drawable rather than a preview of its pages.
                    imageLoader.displayImage("drawable://2130838228", viewHolder.image);
                } else {
                    // A non-empty id is used as a media-store row id for the thumbnail Uri.
                    if (!TextUtils.isEmpty(album.id)) {
                        // Local media: thumbnail comes from the media store
                        viewHolder.title.setText(album.title + link.substring(link.lastIndexOf("."), link.length()));
                        String path = "content://media/external/";
                        if (album.mediaType.equalsIgnoreCase("1")) {
                            imageLoader.displayImage(path + "images/media/" + album.id, viewHolder.image, imageOptions);
                        } else if (album.mediaType.equalsIgnoreCase("3")) {
                            imageLoader.displayImage(path + "video/media/" + album.id, viewHolder.image, imageOptions);
                        }
                    } else {
                        final String path = album.data;
                        // The thumbnail name is the file name of the server path with its
                        // extension replaced. For example, "/uploads/x/pic12.jpg" becomes
                        // "pic12_thumb.jpeg". A path with no "." after its last "/" keeps its name.
                        String name_thumb = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".") > path.lastIndexOf("/") ? path.lastIndexOf(".") : path.length());
                        name_thumb += "_thumb.jpeg";
                        if (album.mediaType.equalsIgnoreCase("1")) {
                            viewHolder.title.setText(album.title + link.substring(link.lastIndexOf("."), link.length()));
                            final String photoPath = Utils.ROOT_PATH + "/images/" + name_thumb;
                            File thumb = new File(photoPath);
                            // A cached thumbnail on disk skips the network entirely.
                            if (thumb.exists()) {
                                imageLoader.displayImage(file_path + photoPath, viewHolder.image, imageOptions);
                            } else {
                                final String path_thumb = thumb.getPath();
                                final ViewHolder holder = viewHolder;
                                // The download is scaled to 500, written to the thumbnail path and
                                // then shown from disk, so the next bind finds the file. The
                                // listener writes into the holder captured here.
                                imageLoader.loadImage(BaseWebService.getBaseImageUrl() + path, new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        super.onLoadingComplete(imageUri, view, loadedImage);
                                        // Save Bitmap to file
                                        Utils.saveBitmapToFile(Utils.scaleDown(loadedImage, 500, false), path_thumb);
                                        imageLoader.displayImage(file_path + photoPath, holder.image, imageOptions);
                                    }
                                });

                            }
                        } else if (album.mediaType.equalsIgnoreCase("3")) {
                            // Videos always get the .mp4 suffix in the title, whatever their path
                            // ends with.
                            viewHolder.title.setText(album.title + ".mp4");
                            final String videoPath = Utils.ROOT_PATH + "/videos/" + name_thumb;
                            File thumb = new File(videoPath);
                            if (thumb.exists()) {
                                imageLoader.displayImage(file_path + videoPath, viewHolder.image, imageOptions);
                            } else {
                                final String path_thumb = thumb.getPath();
                                final ViewHolder holder = viewHolder;
                                // The video thumbnail is requested from the base URL with the
                                // video's own server path, then scaled and stored under the videos
                                // folder.
                                imageLoader.loadImage(BaseWebService.getBaseImageUrl() + path, new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        super.onLoadingComplete(imageUri, view, loadedImage);
                                        Utils.saveBitmapToFile(Utils.scaleDown(loadedImage, 500, false), path_thumb);
                                        imageLoader.displayImage(file_path + videoPath, holder.image, imageOptions);
                                    }
                                });
                            }
                        }
                    }
                }

                // The listener is replaced on every bind so it captures this row's current
                // position and album. A document not yet on the server is dropped locally; one on
                // the server is confirmed first and then deleted there.
                viewHolder.rlDetele.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (etWeapon == null || !album.data.contains("/uploads/")) {
                            removeDocument(position);
                        } else {
                            CommonMethods.showConfirmMessage(mActivity, 0, mActivity.getString(R.string.param_delete_media),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (ConnectivityUtils.isConnected(mActivity)) {
                                                new DeleteMediaDoInBackground(position, album).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            } else {
                                                showToastNoNetwork();
                                            }
                                        }
                                    });
                        }
                    }
                });
            }

            return convertView;
        }

        /**
         * Returns null instead of throwing for a position outside the adapter's copy, such as -1
         * or one past the end.
         */
        @Override
        public WeaponAlbum getItem(int position) {
            return position >= 0 && position < values.size() ? values.get(position) : null;
        }
    }

    /**
     * Removes by position from listDocuments and refreshes the adapter. The position must be valid
     * for listDocuments, which holds because both lists match after each refill.
     */
    public void removeDocument(int position) {
        listDocuments.remove(position);
        adapter.refill(listDocuments);
    }

    /**
     * Also hides the progress dialog, since the save tasks leave the screen through this method
     * once they succeed.
     */
    @Override
    public void onBackPress() {
        super.onBackPress();
        showProgressDialog(false);
    }

    /**
     * Sends the edited fields of etWeapon and, when it changed, its photo. On success it replaces
     * the weapon's entry in weapons_cache, caches a scaled copy of the photo under the server's
     * file name, and leaves the screen in onPostExecute. response starts with code 400, so a
     * request that throws is handled as a failure.
     */
    class EditWeapon extends AsyncTask<Void, Void, Void> {
        WebResponse response;
        JSONObject jsonObj;
        String name;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
            response = new WebResponse();
            response.code = 400;
            // The name is read here on the UI thread, before doInBackground starts.
            name = et_name_weapon.getText().toString();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String url = "v2/users/" + etWeapon.id + "/profiles/weapons/media";
            try {
                HashMap<String, String> values = new LinkedHashMap<String, String>();
                values.put("weapon[name]", this.name);

                // The same optional-field rules as in PostWeapon and PostWeaponMedia apply: -1 for
                // the type and 0 for the calibre or brand mean the field is left out.
                if (selectedtype != -1) {
                    values.put("weapon[type]", String.valueOf(selectedtype));
                }
                if (selectedCalibre != 0) {
                    values.put("weapon[calibre]", String.valueOf(selectedCalibre));
                }
                if (selectedBrand != 0) {
                    values.put("weapon[brand]", String.valueOf(selectedBrand));
                }

                // Send the photo only when it differs from the one already stored
                if (!TextUtils.isEmpty(selectedMediaPath)) {
                    if (TextUtils.isEmpty(etWeapon.photo) || !etWeapon.photo.equalsIgnoreCase(selectedMediaPath)) {
                        // The file value is a name and a local path joined by "--". Documents are
                        // sent in the same form in PostWeaponMedia.
                        values.put("weapon[photo][file]", getFileName() + "--" + selectedMediaPath);
                    }
                }

                response = BaseWebService.getInstance(10).postFile(url, values);
                if (response.code == 200) {
                    if (!TextUtils.isEmpty(response.content)) {
                        jsonObj = new JSONObject(response.content);
                        if (jsonObj.has("weapon")) {
                            final JSONObject js = jsonObj.getJSONObject("weapon");
                            int id = js.getInt("id");

                            // The server's copy replaces the cached object with the same id, and
                            // the other entries keep their order. For a cache of [{id:4},{id:9}]
                            // and a reply with id 9, the result is [{id:4}, reply]. An empty or
                            // missing cache becomes a one-entry array.
                            String content = loadJsonFile("weapons_cache");

                            JSONArray array = new JSONArray();
                            if (!TextUtils.isEmpty(content)) {
                                JSONArray temp = new JSONArray(content);
                                for (int i = 0; i < temp.length(); i++) {
                                    JSONObject jsCache = temp.getJSONObject(i);
                                    int id_cache = jsCache.getInt("id");
                                    if (id_cache == id) {
                                        array.put(js);
                                    } else {
                                        array.put(jsCache);
                                    }
                                }
                            } else {
                                array.put(js);
                            }

                            writeJsonfile("weapons_cache", array.toString());
                            PreferenceUtils.saveBoolean("param_weapon_added", true, mActivity);

                            // The local photo is stored as a scaled copy under the server file
                            // name in ROOT_PATH/profiles. displayPhoto(false) looks in that same
                            // place, so the new photo later shows without a download.
                            if (js.has("photo")) {
                                JSONObject jsPhoto = js.getJSONObject("photo");
                                if (jsPhoto.has("path")) {
                                    final String path = jsPhoto.getString("path");
                                    String name = path.substring(path.lastIndexOf("/") + 1, path.length());
                                    final File dic = new File(Utils.ROOT_PATH + "/profiles", name);
                                    imageLoader.loadImage(file_path + selectedMediaPath, new SimpleImageLoadingListener() {
                                        @Override
                                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                            super.onLoadingComplete(imageUri, view, loadedImage);
                                            if (loadedImage != null) {
                                                Utils.saveBitmapToFile(Utils.scaleDown(loadedImage, 500, false), dic.getPath());
                                            }
                                        }
                                    });

                                }
                            }
                        }
                    }
                } else {
                    showToast(R.string.common_request_error);
                }

            } catch (Exception ex) {
                Logger.d(getClass().getName(), "", ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            showProgressDialog(false);
            // Only a 200 response leaves the screen. On any other result the form keeps its values
            // for another try.
            if (response.code == 200) {
                onBackPress();
            }
        }
    }

    /**
     * Uploads one document for the given weapon id, sending the form fields again with it. On
     * success it copies the local file and a media-store thumbnail into ROOT_PATH under the
     * server's file name. It then appends the server's media entry to the weapon in weapons_cache
     * and removes its own id from pendingUploadIds.
     */
    class PostWeaponMedia extends AsyncTask<Void, Void, Void> {
        private int id = 0;
        private WeaponAlbum album;
        WebResponse response;
        JSONObject jsonObj;
        String name;

        public PostWeaponMedia(int id, WeaponAlbum album) {
            this.id = id;
            this.album = album;
            // The name is read when the task is built, which both callers do on the UI thread.
            this.name = et_name_weapon.getText().toString();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String url = "v2/users/" + id + "/profiles/addpicweapons/media";
            HashMap<String, String> values = new LinkedHashMap<String, String>();
            values.put("weapon[name]", this.name);

            if (selectedtype != -1) {
                values.put("weapon[type]", String.valueOf(selectedtype));
            }
            if (selectedCalibre != 0) {
                values.put("weapon[calibre]", String.valueOf(selectedCalibre));
            }
            if (selectedBrand != 0) {
                values.put("weapon[brand]", String.valueOf(selectedBrand));
            }

            // Each task sends a single document under the fixed index 1000, with its title and
            // local path joined by "--".
            values.put("weapon[medias][1000][file]", album.title + "--" + album.data);
            try {
                response = BaseWebService.getInstance(10).postFile(url, values);
                if (response.code == 200) {
                    if (!TextUtils.isEmpty(response.content)) {
                        jsonObj = new JSONObject(response.content);
                        if (jsonObj.has("weapon")) {
                            JSONObject js = jsonObj.getJSONObject("weapon");
                            if (js.has("medias")) {
                                JSONObject obj = js.getJSONObject("medias");
                                if (obj.has("lastpic")) {
                                    JSONObject lastpic = obj.getJSONObject("lastpic");
                                    if (lastpic.has("path")) {
                                        String path = lastpic.getString("path");
                                        // The server file name without its extension is used for
                                        // every local copy. For the path "/uploads/a/doc3.pdf"
                                        // this gives "doc3".
                                        String name = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".") > path.lastIndexOf("/") ? path.lastIndexOf(".") : path.length());

                                        String pathThumb = "content://media/external/";

                                        File dic = null, dic_thumb = null;
                                        int type = lastpic.getInt("type");
                                        // 100: image, 101: video, anything else: pdf
                                        if (type == 100) {
                                            dic = new File(Utils.ROOT_PATH + "/images", name + ".jpeg");
                                            pathThumb += "images/media/" + album.id;
                                            dic_thumb = new File(Utils.ROOT_PATH + "/images", name + "_thumb.jpeg");
                                        } else if (type == 101) {
                                            dic = new File(Utils.ROOT_PATH + "/videos", name + ".mp4");
                                            pathThumb += "video/media/" + album.id;
                                            dic_thumb = new File(Utils.ROOT_PATH + "/videos", name + "_thumb.jpeg");
                                        } else {
                                            dic = new File(Utils.ROOT_PATH + "/pdfs", name + ".pdf");
                                        }

                                        // The original local file is copied under the server name
                                        // so it can be shown without the network. The thumbnail is
                                        // taken from the media-store row of album.id, and only for
                                        // images and videos.
                                        Utils.copyFile(album.data, dic.getPath());
                                        if (dic_thumb != null) {
                                            final String path_thumb = dic_thumb.getPath();
                                            imageLoader.loadImage(pathThumb, new SimpleImageLoadingListener() {
                                                @Override
                                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                                    super.onLoadingComplete(imageUri, view, loadedImage);
                                                    Utils.saveBitmapToFile(Utils.scaleDown(loadedImage, 500, false), path_thumb);
                                                }
                                            });
                                        }

                                        // Several uploads can finish at once on the thread pool,
                                        // and each one reads, edits and rewrites weapons_cache.
                                        // The class lock lets each read-modify-write finish before
                                        // the next begins, so no media entry is lost.
                                        synchronized (ParamAddWeaponFragment.class) {
                                            String content = loadJsonFile("weapons_cache");
                                            JSONArray arrWeapons = new JSONArray(content);

                                            for (int i = 0; i < arrWeapons.length(); i++) {
                                                JSONObject jsWeapon = arrWeapons.getJSONObject(i);
                                                if (jsWeapon.has("id")) {
                                                    int dogId = jsWeapon.getInt("id");
                                                    // The new entry is added only to a cached weapon
                                                    // with the same id that already has a medias array.
                                                    if (id == dogId && jsWeapon.has("medias")) {
                                                        jsWeapon.getJSONArray("medias").put(lastpic);
                                                    }
                                                }
                                            }

                                            writeJsonfile("weapons_cache", arrWeapons.toString());
                                        }

                                    }
                                }
                            }
                            PreferenceUtils.saveBoolean("param_weapon_added", true, mActivity);
                        }
                    }
                } else {
                    showToast(R.string.common_request_error);
                }
            } catch (Exception ex) {
                ex.printStackTrace();

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // response is null when postFile threw. That case, like any code other than 200,
            // changes nothing here, so pendingUploadIds keeps this id.
            if (response != null && response.code == 200) {
                // Once every pending upload has finished, save the other edits when editing,
                // else leave the screen
                if (pendingUploadIds != null && pendingUploadIds.size() > 0) {
                    System.out.println("Remove Id file: " + album.id);
                    // Removes only the first matching id, so documents with the same id each need
                    // their own finished task.
                    pendingUploadIds.remove(album.id);
                    if (pendingUploadIds.size() == 0) {
                        if (etWeapon != null) {
                            new EditWeapon().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            onBackPress();
                        }
                    }
                } else {
                    onBackPress();
                }
            }
        }
    }

    /**
     * Creates a new weapon. The id in the reply is the weapon the following media uploads are
     * attached to. On success the weapon is appended to weapons_cache, and its photo is cached the
     * same way as in EditWeapon.
     */
    class PostWeapon extends AsyncTask<Void, Void, Void> {
        WebResponse response;
        JSONObject jsonObj;
        String name;
        /**
         * Stays 0 unless the reply carries a weapon object, and onPostExecute treats 0 as a
         * failure.
         */
        private int id = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            response = new WebResponse();
            response.code = 400;
            name = et_name_weapon.getText().toString();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String url = "v2/users/profiles/weapons";
            HashMap<String, String> values = new LinkedHashMap<String, String>();
            values.put("weapon[name]", this.name);

            if (selectedtype != -1) {
                values.put("weapon[type]", String.valueOf(selectedtype));
            }

            if (selectedCalibre != 0) {
                values.put("weapon[calibre]", String.valueOf(selectedCalibre));
            }

            if (selectedBrand != 0) {
                values.put("weapon[brand]", String.valueOf(selectedBrand));
            }

            // In add mode any chosen photo is sent, since there is no stored photo to compare
            // with.
            if (!TextUtils.isEmpty(selectedMediaPath)) {
                values.put("weapon[photo][file]", getFileName() + "--" + selectedMediaPath);
            }

            try {
                response = BaseWebService.getInstance(10).postFile(url, values);
                if (response.code == 200) {
                    if (!TextUtils.isEmpty(response.content)) {
                        jsonObj = new JSONObject(response.content);
                        if (jsonObj.has("weapon")) {
                            JSONObject js = jsonObj.getJSONObject("weapon");
                            id = js.getInt("id");

                            String content = loadJsonFile("weapons_cache");
                            JSONArray array;
                            if (!TextUtils.isEmpty(content)) {
                                array = new JSONArray(content);
                            } else {
                                array = new JSONArray();
                            }
                            // The weapon is appended rather than merged, because it is new and no
                            // cached entry can have its id yet.
                            array.put(js);
                            writeJsonfile("weapons_cache", array.toString());

                            if (js.has("photo")) {
                                JSONObject jsPhoto = js.getJSONObject("photo");
                                if (jsPhoto.has("path")) {
                                    String path = jsPhoto.getString("path");
                                    String name = path.substring(path.lastIndexOf("/") + 1, path.length());
                                    final File dic = new File(Utils.ROOT_PATH + "/profiles", name);
                                    imageLoader.loadImage(file_path + selectedMediaPath, new SimpleImageLoadingListener() {
                                        @Override
                                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                            super.onLoadingComplete(imageUri, view, loadedImage);
                                            if (loadedImage != null) {
                                                Utils.saveBitmapToFile(Utils.scaleDown(loadedImage, 500, false), dic.getPath());
                                            }
                                        }
                                    });

                                }
                            }

                        }
                    }
                } else {
                    showToast(R.string.common_request_error);
                }
            } catch (Exception ex) {
                Logger.e(TAG, "Exception", ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Needs both a 200 code and a weapon id. A 200 reply without a weapon object only
            // hides the progress dialog.
            if (response.code == 200 && id != 0) {
                PreferenceUtils.saveBoolean("param_weapon_added", true, mActivity);
                int size = listDocuments.size();
                if (size > 0) {
                    // pendingUploadIds is filled with every document before any upload result can
                    // reach onPostExecute, since those results are delivered later on the UI
                    // thread.
                    pendingUploadIds = new ArrayList<String>();
                    for (int i = 0; i < size; i++) {
                        WeaponAlbum album = listDocuments.get(i);
                        // A new weapon has nothing on the server yet, so every document is
                        // uploaded, each tracked in pendingUploadIds.
                        new PostWeaponMedia(id, album).executeOnExecutor(THREAD_POOL_EXECUTOR);
                        pendingUploadIds.add(album.id);
                    }
                } else {
                    onBackPress();
                }
            } else {
                showProgressDialog(false);
            }
        }
    }

    /**
     * String list for the two choice dialogs. getView inflates a new row on every call and does
     * not reuse the recycled view.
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
            return i;
        }

        @Override
        public View getView(int position, View recycle, ViewGroup parent) {
            final TextView text = (TextView) mActivity.getLayoutInflater().inflate(R.layout.alert_list_row, parent, false).findViewById(
                    R.id.spinnerText);
            text.setTypeface(helevita_regular);
            text.setText(data.get(position));
            return text;
        }
    }

    /**
     * Each menu callback first returns the stack to MyProfileListFragment and then adds the chosen
     * screen on top with a back-stack entry. The entry is named after the fragment, except for the
     * publication screen, whose entry has no name.
     */
    @Override
    protected void callParamEmail() {
        super.callParamEmail();
        mActivity.returnFragmentByName("MyProfileListFragment");

        GeneralEmailFragment fg = new GeneralEmailFragment();
        final FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();

        ft.add(R.id.content_frame, fg, "GeneralEmailFragment");
        ft.addToBackStack("GeneralEmailFragment");
        ft.commit();
    }

    @Override
    protected void callParamSmartphone() {
        super.callParamSmartphone();
        mActivity.returnFragmentByName("MyProfileListFragment");

        GeneralSmartPhoneFragment fg = new GeneralSmartPhoneFragment();
        final FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();

        ft.add(R.id.content_frame, fg, "GeneralSmartPhoneFragment");
        ft.addToBackStack("GeneralSmartPhoneFragment");
        ft.commit();
    }

    @Override
    protected void callParamAddress() {
        super.callParamAddress();
        mActivity.returnFragmentByName("MyProfileListFragment");

        ParamFavoriteFragment fg = new ParamFavoriteFragment();
        final FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();

        ft.add(R.id.content_frame, fg, "ParamFavoriteFragment");
        ft.addToBackStack("ParamFavoriteFragment");
        ft.commit();
    }

    @Override
    protected void callParamPublication() {
        super.callParamPublication();
        mActivity.returnFragmentByName("MyProfileListFragment");

        ParamPublicationFragment fg = new ParamPublicationFragment();
        final FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();

        ft.add(R.id.content_frame, fg, "ParamPublicationFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Deletes one server-side document by its id_server. On a 200 reply it removes the row at the
     * given position and deletes the local copies written by PostWeaponMedia. It also strips the
     * media entry with that server id from the edited weapon in weapons_cache.
     */
    private class DeleteMediaDoInBackground extends AsyncTask<Void, Void, Void> {

        WebResponse response;
        int position;
        WeaponAlbum album;

        public DeleteMediaDoInBackground(int position, WeaponAlbum album) {
            this.album = album;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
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

            // The fragment may have been detached while the request ran, and then nothing is
            // touched, not even the progress dialog.
            if (isAdded()) {
                showProgressDialog(false);

                if (response != null && response.code == 200) {
                    removeDocument(position);
                    String path = album.data;
                    // These names match those written by PostWeaponMedia, so the same local copy
                    // and thumbnail are deleted. data with no "." after its last "/" keeps its name.
                    String name = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".") > path.lastIndexOf("/") ? path.lastIndexOf(".") : path.length());

                    File dic = null, dic_thumb = null;

                    // Remove the locally cached copies of the deleted media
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
                        dic.delete();
                    }

                    if (dic_thumb != null) {
                        dic_thumb.delete();
                    }

                    try {
                        String content = loadJsonFile("weapons_cache");
                        if (!TextUtils.isEmpty(content)) {

                            JSONArray array = new JSONArray(content);
                            JSONArray newArray = new JSONArray();

                            if (array != null && array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject jsObject = array.getJSONObject(i);
                                    // Only the entry of the weapon being edited is rewritten, and
                                    // every other cached weapon is copied unchanged. Media ids are
                                    // compared as strings with id_server, ignoring case.
                                    if (jsObject.getInt("id") == etWeapon.id) {
                                        JSONArray newMedias = new JSONArray();
                                        JSONArray medias = jsObject.getJSONArray("medias");
                                        for (int j = 0; j < medias.length(); j++) {
                                            JSONObject jsMedia = medias.getJSONObject(j);
                                            if (!jsMedia.getString("id").equalsIgnoreCase(album.id_server)) {
                                                newMedias.put(jsMedia);
                                            }

                                        }

                                        jsObject.put("medias", newMedias);
                                    }
                                    newArray.put(jsObject);

                                }

                                writeJsonfile("weapons_cache", newArray.toString());
                                PreferenceUtils.saveBoolean("param_weapon_added", true, mActivity);

                            }
                        }
                    } catch (Exception e) {
                        Logger.e(getClass().getName(), "Exception", e);
                    }
                }
            }

        }

        /**
         * Runs on the background thread. A 503 replaces the whole task with MaintenanceActivity.
         * Any other code except 200 shows the server's message when there is one, and a generic
         * error otherwise.
         */
        public void getWebserviceDetails() {

            try {
                // The URL is keyed by the document's server id, not by the weapon id.
                String queryUrl = "v2/users/" + album.id_server + "/profile/weapon/media";

                response = BaseWebService.getInstance().delete(queryUrl);

                switch (response.code) {
                    case 200:

                        break;

                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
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

}
