/*
 * Runs the first step of creating or editing a hunt: it collects a name, a description, a start
 * and an end date-time (each picked with a date dialog and then a time dialog), and an optional
 * photo from the camera or the gallery. Text watchers keep the continue button selected only while
 * the name and both dates are filled, and its click handler rejects an end earlier than the start.
 * When creating, the values go as arguments to CreateChasseFragmentStep1_1. When an existing hunt
 * arrives in the "chasseObject" argument, a background task uploads any newly picked photo, PUTs
 * the edited lounge, and then refreshes the local caches. The picker fields (mS*, mE*, noofTime),
 * the photo path and the photo flag are shared between the click handlers, the dialogs and the
 * activity result.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateChasseFragmentStep1 extends CreateChasseBaseFragment {

    private EditText chasse_name_tv;
    private EditText chasse_desc_tv;
    private TextView meet_date_tv;
    private TextView fin_date_tv;
    private TextView publier_tv;
    private TextView etape_one_tv;
    /**
     * Start date parts as the last date and time dialogs left them. The month is zero-based, as
     * Calendar and DatePickerDialog use it.
     */
    private int mSYear;
    private int mSMonth;
    private int mSDay;
    private int mSHour;
    private int mSMinute;
    /**
     * End date parts. mEYear stays 0 until a start date is picked or the end picker seeds it, and
     * the end picker tests mEYear <= 0 to decide whether to seed.
     */
    private int mEYear;
    private int mEMonth;
    private int mEDay;
    private int mEHour;
    private int mEMinute;
    private RelativeLayout layout_publier;
    private RoundedImageView groupImage;
    private LinearLayout imageLayout;
    /**
     * Counts date callbacks for the open date dialog. Each click resets it to 0, and the listener
     * acts only while it is even, so one dialog opens at most one time dialog.
     */
    private int noofTime;
    /**
     * Epoch milliseconds parsed from the edited hunt's meeting date and end date in
     * updateChasseInfo. In edit mode they seed the start and end pickers instead of the current
     * time.
     */
    private long mDateTime;
    private long mEndDateTime;
    private final String TAG = CreateChasseFragmentStep1.class.getName();
    /**
     * Local path of the photo to send. addPhoto sets it to the camera output file and the gallery
     * result sets it to the picked file, while the close button sets it to null. TextUtils.isEmpty
     * treats both "" and null as no photo.
     */
    private String sdcardfile = "";
    private File myFile = null;
    private LinearLayout rl_photo;
    private RelativeLayout rl_photo_selected;
    private Bitmap myBitMap = null;
    /**
     * Request codes that onActivityResult uses to tell a camera capture from a gallery pick.
     */
    private static final int CAMERA_PHOTO_REQUEST = 1889;
    private static final int GALLERY_PHOTO_REQUEST = 1890;
    /**
     * Output file handed to the camera. The camera result may rebuild it from sdcardfile when it
     * is null.
     */
    private File imageFile;
    private Uri mImageCaptureUri;
    /**
     * Set to true only when a camera or gallery result arrives, so in edit mode the update uploads
     * a photo only when the user picked a new one. A photo shown from the server leaves it false.
     */
    boolean photo = false;
    private LinearLayout date_debut_layout;
    private LinearLayout date_fin_layout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The application-level alert flag set here is reset to -1 in onBackPress, and the stored
        // current location is cleared for this flow.
        View rootView = inflater.inflate(R.layout.create_chasse_step1_layout, container, false);
        ((NaturapassApplication)mActivity.getApplicationContext()).setShowAlertExist(NPConstants.FROM_CHASSE);
        ((NaturapassApplication)mActivity.getApplicationContext()).setCurrentLocation(null);

        chasse_name_tv = (EditText) rootView.findViewById(R.id.lounge_name_tv);
        chasse_desc_tv = (EditText) rootView.findViewById(R.id.lounge_desc_tv);
        meet_date_tv = (TextView) rootView.findViewById(R.id.meet_date_tv);
        fin_date_tv = (TextView) rootView.findViewById(R.id.fin_date_tv);
        publier_tv = (TextView) rootView.findViewById(R.id.continue_tv);
        TextView help_tv = (TextView) rootView.findViewById(R.id.help_tv);
        etape_one_tv = (TextView) rootView.findViewById(R.id.etape_one_tv);
        layout_publier = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);
        imageLayout = (LinearLayout) rootView.findViewById(R.id.insert_photo);
        rl_photo = (LinearLayout)rootView.findViewById(R.id.rl_photo);
        date_debut_layout = (LinearLayout)rootView.findViewById(R.id.date_debut_layout);
        date_fin_layout = (LinearLayout)rootView.findViewById(R.id.date_fin_layout);
        rl_photo_selected = (RelativeLayout) rootView.findViewById(R.id.rl_photo_selected);
        groupImage = (RoundedImageView) rootView.findViewById(R.id.group_image);
        ImageView btn_close_photo = (ImageView) rootView.findViewById(R.id.btn_close_photo);
        // The button acts only when it is selected, which the text watchers below keep in line
        // with the three required fields. The checks are repeated here before the dates are
        // parsed.
        layout_publier.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (layout_publier.isSelected()) {
                    if ((chasse_name_tv.getText().toString().trim().length() != 0) && (meet_date_tv.getText().toString().trim().length() != 0)
                            && (fin_date_tv.getText().toString().trim().length() != 0)) {
                        Logger.i("", meet_date_tv.getText().toString() + " endDate = " + fin_date_tv.getText().toString().trim());
                        // The pattern matches the zero-padded text that callTimeDialog writes. For
                        // example, a start at 14:30 and an end at 09:00 on the same day parse to
                        // end < start, so the alert is shown, while equal start and end are
                        // accepted.
                        String format = "dd-MM-yyyy HH:mm";
                        long startDate = DateUtils.dateTimeStringToLong(format, meet_date_tv.getText().toString().trim());
                        long end = DateUtils.dateTimeStringToLong(format, fin_date_tv.getText().toString().trim());

                        if (end < startDate) {
                            CommonMethods.showAlert(mActivity, getString(R.string.startdate_must_before_endate));
                        } else {


                            // Editing sends the changes straight to the server, while creating
                            // moves on to the next step with the values in a Bundle.
                            if (isUpdateChasse) {
                                new PutLoungeDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                showStep2();
                            }


                        }

                    } else {
                        CommonMethods.showAlert(mActivity, getString(R.string.enter_all_fields));
                    }

                }

            }
        });

        // Re-evaluates the button state after each edit of the name.
        chasse_name_tv.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }


            @Override
            public void afterTextChanged(Editable s) {

                if (chasse_name_tv.getText().toString().trim().length() > 0 && meet_date_tv.getText().toString().trim().length() > 0
                        && fin_date_tv.getText().toString().trim().length() > 0) {
                    layout_publier.setSelected(true);
                } else {
                    layout_publier.setSelected(false);
                }

            }
        });
        // Any non-empty start text is copied into the end field, so the end defaults to the start
        // and every later change of the start overwrites it. When the start text becomes empty,
        // the button state is left as it was.
        meet_date_tv.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }


            @Override
            public void afterTextChanged(Editable s) {

                String meetDate = meet_date_tv.getText().toString().trim();
                if (!TextUtils.isEmpty(meetDate)) {
                    fin_date_tv.setText(meetDate);
                    if (chasse_name_tv.getText().toString().trim().length() > 0 && fin_date_tv.getText().toString().trim().length() > 0) {
                        layout_publier.setSelected(true);
                    } else {
                        layout_publier.setSelected(false);
                    }
                }

            }
        });

        // The end watcher uses the same all-three-filled rule as the name watcher.
        fin_date_tv.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }


            @Override
            public void afterTextChanged(Editable s) {


                if (chasse_name_tv.getText().toString().trim().length() > 0 && meet_date_tv.getText().toString().trim().length() > 0
                        && fin_date_tv.getText().toString().trim().length() > 0) {
                    layout_publier.setSelected(true);
                } else {
                    layout_publier.setSelected(false);
                }

            }
        });

        // Seeds the start picker from the current time, or in edit mode from the stored meeting
        // time. Picking a date also copies it into the end fields, so the end picker later opens
        // on the same day.
        date_debut_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                if (isUpdateChasse) {
                    Date date = new Date();
                    date.setTime(mDateTime);
                    c.setTime(date);
                    Logger.e(TAG, "mDateTime = " + date.getTime());
                }
                mSYear = c.get(Calendar.YEAR);
                mSMonth = c.get(Calendar.MONTH);
                mSDay = c.get(Calendar.DAY_OF_MONTH);
                mSHour = c.get(Calendar.HOUR_OF_DAY);
                mSMinute = c.get(Calendar.MINUTE);
                noofTime = 0;
                DatePickerDialog dpd = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        if (noofTime % 2 == 0) {
                            mSYear = mEYear = year;
                            mSMonth = mEMonth = monthOfYear;
                            mSDay = mEDay = dayOfMonth;
                            callTimeDialog(year, monthOfYear, dayOfMonth, true);
                            noofTime++;
                        }
                    }
                }, mSYear, mSMonth, mSDay);
                // The minimum is one second before now, which keeps earlier days out of reach.
                dpd.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                dpd.show();
            }
        });

        // Opens the end picker. In edit mode it seeds from the stored end time on the first use,
        // and in create mode it seeds from now only if no start date has been picked yet (mEYear
        // <= 0).
        date_fin_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noofTime = 0;
                Calendar c = Calendar.getInstance();
                if (isUpdateChasse) {
                    Date date = new Date();
                    date.setTime(mEndDateTime);
                    c.setTime(date);
                    Logger.e(TAG, "mEndDateTime = " + date.getTime());
                }
                if (mEYear <= 0) {
                    mEYear = c.get(Calendar.YEAR);
                    mEMonth = c.get(Calendar.MONTH);
                    mEDay = c.get(Calendar.DAY_OF_MONTH);
                    mEHour = c.get(Calendar.HOUR_OF_DAY);
                    mEMinute = c.get(Calendar.MINUTE);
                }
                DatePickerDialog dpd = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        if (noofTime % 2 == 0) {
                            callTimeDialog(year, monthOfYear, dayOfMonth, false);
                            noofTime++;
                        }
                    }
                }, mEYear, mEMonth, mEDay);
                try {
                    // The end picker cannot go below the start moment minus one second, which is
                    // computed from the mS* fields. If that conversion throws, the dialog is shown
                    // with no minimum.
                    dpd.getDatePicker().setMinDate(DateUtils.getLocalTimeMillis(mSDay, mSMonth, mSYear, mSHour, mSMinute, false) - 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dpd.show();
            }
        });

        // Case Chasse update
        isUpdateChasse = false;
        if (getArguments() != null) {
            loungeObject = (MesLounges) getArguments().getParcelable("chasseObject");
            loungeID = 0;

            if (loungeObject != null) {
                isUpdateChasse = true;
                // An existing hunt already has its required fields, so the button starts out
                // selected and shows the validate label.
                layout_publier.setSelected(true);
                publier_tv.setText(R.string.valider);
                loungeID = loungeObject.getLoungeId();
                updateChasseInfo();
            }

        }

        imageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });

        // Restores the empty photo area and forgets the picked image. The null path means no photo
        // is uploaded in edit mode, and step 2 receives a null "photo".
        btn_close_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rl_photo.setVisibility(View.VISIBLE);
                rl_photo_selected.setVisibility(View.GONE);
                myBitMap = null;
                sdcardfile = null;
            }
        });

        // Passes whether an existing hunt is being edited.
        handleHeaderBotton(rootView, loungeID > 0);
        setupViews(rootView, true);
        help_tv.setTypeface(helevita_bold);
        etape_one_tv.setTypeface(helevita_bold);
        publier_tv.setTypeface(helevita_bold);
        return rootView;
    }

    /**
     * Shows a title-less, cancelable list built from the photo-choice string array. Position 0
     * opens the camera, position 1 opens the gallery and position 2 only closes the dialog, while
     * any other position does nothing.
     */
    public void showDialog() {

        final Dialog dialog = new Dialog(mActivity);
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog);
        dialog.setCancelable(true);
        ListView lv = (ListView) dialog.findViewById(R.id.listview);
        String[] arr = getResources().getStringArray(R.array.alert_post_photo_dropdown);
        lv.setAdapter(new DialogListAdapter(new ArrayList<>(Arrays.asList(arr))));
        dialog.show();

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (position == 0) {
                    addPhoto();
                    dialog.cancel();
                } else if (position == 1) {
                    addFromGallery("image/*", GALLERY_PHOTO_REQUEST);
                    dialog.cancel();
                } else if (position == 2) {
                    dialog.cancel();
                }

            }
        });
    }

    /**
     * Opens a picker filtered by the given MIME type once both storage permissions are granted.
     * Otherwise it only requests them with the gallery request code and opens no picker in this
     * call.
     */
    @Override
    public void addFromGallery(String type, int galleryRequest) {
        super.addFromGallery(type, galleryRequest);

        if (checkPermission(mActivity, "android.permission.READ_EXTERNAL_STORAGE")
                && checkPermission(mActivity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType(type);
            startActivityForResult(photoPickerIntent, galleryRequest);
        } else {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_PHOTO_GALLERY_REQUEST_CODE);
        }
    }

    /**
     * Records the output path in sdcardfile before the camera starts, so onActivityResult can find
     * the file even if imageFile is null by then. A SecurityException from the launch leads to a
     * request for the camera permission.
     */
    @Override
    public void addPhoto() {
        super.addPhoto();
        if (checkPermission(mActivity, "android.permission.READ_EXTERNAL_STORAGE")
                && checkPermission(mActivity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            imageFile = CommonMethods.getOutputMediaFile();
            sdcardfile = imageFile.getAbsolutePath();
            mImageCaptureUri = Uri.fromFile(imageFile);
            try {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                startActivityForResult(cameraIntent, CAMERA_PHOTO_REQUEST);
            } catch (SecurityException e) {
                ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CAMERA}, PERMISSION_PHOTO_REQUEST_CODE);
            }
        } else {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_PHOTO_REQUEST_CODE);
        }
    }

    /**
     * Handles results for the two photo request codes. Cancelled results and other codes are
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        int orientation;
        ExifInterface exif;
        if ((requestCode == CAMERA_PHOTO_REQUEST) && resultCode == Activity.RESULT_OK) {
            try {
                photo = true;

                // Rebuilds the file handle from the saved path when imageFile is gone but the path
                // survives.
                if ((imageFile == null) && (sdcardfile != null)) {
                    imageFile = new File(sdcardfile);
                }
                Matrix mtx = new Matrix();
                exif = new ExifInterface(sdcardfile);
                // Only the three rotated EXIF values add a rotation. Normal, missing (-1) or any
                // other value leaves the identity matrix.
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                if (orientation == ExifInterface.ORIENTATION_NORMAL) {
                    Logger.d("ORIENTATION-->", "Normal");
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    Logger.d("ORIENTATION-->", "Rotate 90");
                    mtx.postRotate(90);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    Logger.d("ORIENTATION-->", "Rotate 180");
                    mtx.postRotate(180);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    Logger.d("ORIENTATION-->", "Rotate 270");
                    mtx.postRotate(270);
                }

                // The image is decoded sampled against a 600x600 request, then redrawn through the
                // matrix. For example, a bitmap tagged ROTATE_90 and decoded 4:3 wide comes out
                // 3:4 tall.
                myBitMap = CommonMethods.decodeSampledBitmapFromFile(sdcardfile, 600, 600);
                myBitMap = Bitmap.createBitmap(myBitMap, 0, 0, myBitMap.getWidth(), myBitMap.getHeight(), mtx, false);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                myBitMap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

                // The camera file is replaced in place by the upright, downsampled JPEG at quality
                // 100, so a later upload of sdcardfile sends that version.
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
                    // The preview is shrunk to 250x250 after the file is written, so the shrinking
                    // does not affect the saved image.
                    myBitMap = CommonMethods.getResizedBitmap(myBitMap, 250, 250);
                    groupImage.setImageBitmap(myBitMap);
                    rl_photo_selected.setVisibility(View.VISIBLE);
                    rl_photo.setVisibility(View.GONE);
                }

            } catch (Exception e) {
                // Any failure only logs. photo has already been set to true and sdcardfile still
                // holds the path, but the preview is not switched on.
                Logger.e(TAG, "", e);
            }
        } else if (requestCode == GALLERY_PHOTO_REQUEST && resultCode == Activity.RESULT_OK) {
            try {
                photo = true;

                // A null intent or an unresolvable URI throws here and is caught below. The picked
                // file itself is never modified; only a 250x250 preview is made from it.
                Uri selectedImageUri = data.getData();
                String selectedImagePath = CommonMethods.getPath(selectedImageUri, mActivity);
                sdcardfile = selectedImagePath;
                Logger.d("uri", "" + selectedImagePath);
                myFile = new File(selectedImagePath);
                if ((myFile != null) && (myFile.isFile())) {
                    myBitMap = BitmapFactory.decodeFile(myFile.getPath());
                    myBitMap = CommonMethods.getResizedBitmap(myBitMap, 250, 250);
                    if (myBitMap != null) {
                        groupImage.setImageBitmap(myBitMap);
                        rl_photo_selected.setVisibility(View.VISIBLE);
                        rl_photo.setVisibility(View.GONE);
                    }
                }

            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }
    }

    /**
     * Bundles the step-1 values, with both dates converted by DateUtils.convertLocalToFranceTime,
     * and a null "chasseObject" marking a new hunt. The next fragment is added over this one with
     * a back-stack entry, so going back returns here with the fields intact.
     */
    private void showStep2() {
        Bundle args = new Bundle();
        args.putString("name", chasse_name_tv.getText().toString().trim());
        args.putString("description", chasse_desc_tv.getText().toString().trim());
        args.putString("photo", sdcardfile);

        String meetingDate = DateUtils.convertLocalToFranceTime(meet_date_tv.getText().toString().trim());
        String endDate = DateUtils.convertLocalToFranceTime(fin_date_tv.getText().toString().trim());

        args.putString("meetingDate", meetingDate);
        args.putString("endDate", endDate);
        args.putParcelable("chasseObject", null);
        args.putString("from", "CreateChasseFragmentStep1");
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        CreateChasseFragmentStep1_1 fg = new CreateChasseFragmentStep1_1();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "CreateChasseFragmentStep1_1");
        ft.addToBackStack(null);
        ft.commit();

    }

    /**
     * Writes a date-only, unpadded text first (the month is shown +1), so for a start the meet
     * watcher copies it into the end field. It then opens a 24-hour time dialog seeded with the
     * stored hour and minute.
     */
    public void callTimeDialog(final int year, final int monthOfYear, final int dayOfMonth, final boolean isDebut) {
        int hour, minute;
        if (isDebut) {
            meet_date_tv.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
            hour = mSHour;
            minute = mSMinute;
        } else {
            fin_date_tv.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
            hour = mEHour;
            minute = mEMinute;
        }

        TimePickerDialog tpd = new TimePickerDialog(mActivity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                if (isDebut) {
                    // A start time is also copied into the end time, so the end picker opens at
                    // the same hour.
                    mSHour = mEHour = hourOfDay;
                    mSMinute = mEMinute = minute;
                } else {
                    mEHour = hourOfDay;
                    mEMinute = minute;
                }
                // Zero-pads each part to the pattern parsed on submit. For example, day 5,
                // monthOfYear 2, hour 9 and minute 7 become "05-03-<year> 09:07".
                int month = monthOfYear + 1;
                String formattedMonth = "" + month;
                String formattedDayOfMonth = "" + dayOfMonth;
                String formattedHour = "" + hourOfDay;
                String formattedMinute = "" + minute;

                if (month < 10) {
                    formattedMonth = "0" + month;
                }
                if (dayOfMonth < 10) {
                    formattedDayOfMonth = "0" + dayOfMonth;
                }
                if (hourOfDay < 10) {
                    formattedHour = "0" + hourOfDay;
                }
                if (minute < 10) {
                    formattedMinute = "0" + minute;
                }
                if (isDebut) {
                    meet_date_tv.setText(formattedDayOfMonth + "-" + formattedMonth + "-" + year + " " + formattedHour + ":" + formattedMinute);
                } else {
                    fin_date_tv.setText(formattedDayOfMonth + "-" + formattedMonth + "-" + year + " " + formattedHour + ":" + formattedMinute);
                }
            }
        }, hour, minute, true);
        tpd.show();

    }

    /**
     * Fills the form from the hunt being edited. The end date is parsed only inside the
     * meeting-date check, so without a meeting date neither date field is set.
     */
    private void updateChasseInfo() {
        chasse_name_tv.setText(loungeObject.getLoungeName());
        chasse_desc_tv.setText(loungeObject.getDescription());

        try {
            String createdDate = loungeObject.getMeetingDate();
            String endDate = loungeObject.getEndDate();
            // The literal "null" string is treated like a missing date.
            if (createdDate != null && createdDate.length() != 0 && !createdDate.equals("null")) {
                Date meetDate = DateUtils.sdf_input.parse(createdDate);
                mDateTime = meetDate.getTime();
                createdDate = DateUtils.sdf_output.format(meetDate);

                meetDate = DateUtils.sdf_input.parse(endDate);
                mEndDateTime = meetDate.getTime();

                endDate = DateUtils.sdf_output.format(meetDate);

                // When the output format splits into four space-separated parts, the "to" string
                // is inserted before the time and the colon is replaced by the "h" string.
                String[] date1 = createdDate.split(" ");
                String[] date2 = endDate.split(" ");

                if (date1.length == 4) {
                    createdDate = date1[0] + " " + date1[1] + " " + date1[2] + " " + getString(R.string.to) + " " + date1[3].replace(":", getString(R.string.h));
                }
                if (date2.length == 4) {
                    endDate = date2[0] + " " + date2[1] + " " + date2[2] + " " + getString(R.string.to) + " " + date2[3].replace(":", getString(R.string.h));
                }
                Logger.e(TAG, "mDateTime = " + mDateTime + " mEndDateTime = " + mEndDateTime);
                // The start is written before the end because the start watcher copies the start
                // text into the end field, and the end text then overwrites it.
                meet_date_tv.setText(createdDate);
                fin_date_tv.setText(endDate);
            }
        } catch (Exception e) {
            // A parse failure leaves the fields that were already set as they are.
            Logger.e(TAG, "Exception", e);
        }

        if ((loungeObject.getPhoto() != null) && (loungeObject.getPhoto().length() > 0)) {
            // The remote photo loads with a placeholder for loading, empty and failure states, is
            // cached in memory and on disk, and is decoded as RGB_565. The preview area is
            // switched on only when loading completes.
            DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty_photo)
                .showImageForEmptyUri(R.drawable.empty_photo).showImageOnFail(R.drawable.empty_photo).imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheOnDisk(true)
                .considerExifParams(true).cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565).build();

            imageLoader.displayImage(loungeObject.getPhoto(), groupImage, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }


                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }


                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    rl_photo_selected.setVisibility(View.VISIBLE);
                    rl_photo.setVisibility(View.GONE);
                }


                @Override
                public void onLoadingCancelled(String s, View view) {
                }
            });
        }

    }

    /**
     * Clears the alert flag set in onCreateView before the inherited back handling.
     */
    @Override
    public void onBackPress() {
        ((NaturapassApplication)mActivity.getApplicationContext()).setShowAlertExist(-1);
        super.onBackPress();
    }

    /**
     * Each row is inflated from alert_list_row with the regular typeface, and the text view found
     * inside it is returned. Recycled views are not reused.
     */
    private class DialogListAdapter extends BaseAdapter {
        private final ArrayList<String> data;

        public DialogListAdapter(final ArrayList<String> data) {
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
        public View getView(final int position, final View recycle, final ViewGroup parent) {
            View view = mActivity.getLayoutInflater().inflate(R.layout.alert_list_row, parent, false);
            TextView text = (TextView) view.findViewById(R.id.spinnerText);
            text.setTypeface(helevita_regular);
            text.setText(data.get(position));
            return text;
        }
    }

    /**
     * Sends the edit of an existing hunt off the UI thread. response starts as an empty
     * WebResponse in onPreExecute, so runPostExecute can read a code even when no request was
     * made. retried limits re-login to one retry per task.
     */
    private class PutLoungeDoInBackround extends AsyncTask<Void, String, Void> {

        WebResponse response;
        WebResponse response1;
        JSONObject jsonObj;
        JSONObject jsonObj1;
        private boolean retried;

        public PutLoungeDoInBackround() {

        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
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
            // UI work is skipped once the fragment is no longer attached.
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }


        /**
         * Shows as a toast the messages that the background step publishes, such as a failed photo
         * upload.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            if ((values != null) && (values.length > 0)) {
                showToast(values[0]);
            }
        }

        /**
         * Runs on the background thread. With a positive loungeID it first uploads a newly picked
         * photo, then PUTs {"lounge": {...}}, so the later checks see the PUT response. A photo
         * upload that fails only posts a toast and does not stop the PUT.
         */
        public void getWebserviceDetails() {
            try {

                String url;
                if (loungeID > 0) {
                    isUpdateChasse = true;

                    if ((!TextUtils.isEmpty(sdcardfile)) && (photo)) {
                        url = getString(R.string.lounges_url) + "/" + loungeID + "/photos";
                        /*
                         * Create Hashmap Object to send parameters to web service
                         */
                        HashMap<String, String> values = new LinkedHashMap<>();
                        values.put("lounge[photo]", CommonMethods.getFileNameBaseOnTime() + "--" + sdcardfile);
                        response = BaseWebService.getInstance().postFile(url, values);
                        if (response.code != 200) {
                            response.content = getString(R.string.photo_upload_failed);
                            publishProgress(response.content);
                        }
                    }

                    url = getString(R.string.lounges_url) + "/" + loungeID;
                    JSONObject lounge = new JSONObject();
                    JSONObject loungeParam = new JSONObject();
                    JSONObject mettingAddress = new JSONObject();

                    loungeParam.put("name", chasse_name_tv.getText().toString().trim());
                    loungeParam.put("description", chasse_desc_tv.getText().toString().trim());
                    // Geolocation is always sent as "1". Access, the meeting address and the four
                    // allow flags are copied unchanged from the edited hunt as strings.
                    loungeParam.put("geolocation", "1");
                    loungeParam.put("access", "" + loungeObject.getAccess());

                    String meetingDate = DateUtils.convertLocalToFranceTime(meet_date_tv.getText().toString().trim());
                    loungeParam.put("meetingDate", meetingDate);


                    String endDate = DateUtils.convertLocalToFranceTime(fin_date_tv.getText().toString().trim());
                    loungeParam.put("endDate", endDate);

                    mettingAddress.put("address", loungeObject.getMeetingAddress());
                    mettingAddress.put("latitude", loungeObject.getMeetingLat());
                    mettingAddress.put("longitude", loungeObject.getMeetingLon());

                    loungeParam.put("meetingAddress", mettingAddress);

                    loungeParam.put("allow_add", "" + loungeObject.getAllowAdd());
                    loungeParam.put("allow_show", "" + loungeObject.getAllowshow());
                    loungeParam.put("allow_add_chat", "" + loungeObject.getAllowAddChat());
                    loungeParam.put("allow_show_chat", "" + loungeObject.getAllowshowChat());

                    lounge.put("lounge", loungeParam);

                    response = BaseWebService.getInstance().put(url, lounge.toString());
                }
                // On success the server's lounge is copied into the hunt passed in. If the new end
                // is already in the past, the hunt-updated preference is set and the hunt is
                // dropped from the cache file; otherwise the lounge-updated preference is set.
                if (response.code == 200) {

                    jsonObj = new JSONObject(response.content);
                    CommonCacheDB db = CommonCacheDB.getInstance();
                    if (isUpdateChasse) {
                        if (jsonObj.has("lounge")) {
                            MesLounges tmp = DataParseUtils.parseLounges(jsonObj.getJSONObject("lounge"));
                            loungeObject.copy(tmp);
                            String format = "dd-MM-yyyy HH:mm";
                            long end = DateUtils.dateTimeStringToLong(format, fin_date_tv.getText().toString().trim());
                            long currentTime = System.currentTimeMillis();
                            if (end < currentTime) {
                                PreferenceManager.setHuntUpdatedTime(true, mActivity);

                                // A finished hunt is dropped from the cached list
                                try {

                                    String content = loadJsonFile("mes_chasse_cache_file.json");
                                    if (!TextUtils.isEmpty(content)) {
                                        JSONObject jObj = new JSONObject(content);
                                        if ((jObj.has("lounges"))) {

                                            JSONArray jArr = jObj.getJSONArray("lounges");
                                            int size = jArr.length();
                                            if (size > 0) {
                                                JSONArray newArray = new JSONArray();
                                                for (int i = 0; i < size; i++) {
                                                    JSONObject currentObj = jArr.getJSONObject(i);
                                                    String id = currentObj.getString("id");
                                                    // The ids are compared as strings, ignoring case,
                                                    // against the parsed lounge id. Any error while
                                                    // rewriting the cache file is swallowed.
                                                    if (!id.equalsIgnoreCase(String.valueOf(tmp.getLoungeId()))) {
                                                        newArray.put(currentObj);
                                                    }
                                                }
                                                jObj.put("lounges", newArray);
                                                writeJsonfile("mes_chasse_cache_file.json", jObj.toString());
                                            }
                                        }
                                    }

                                } catch (Exception e) {
                                }
                            } else {
                                PreferenceManager.setLoungeUpdated(true, mActivity);
                            }
                        }

                    }

                    // Both the "sqlite" and the "sqlite_agenda" arrays are handed to
                    // updateAllHunt, but only when they are non-empty.
                    if (jsonObj.has("sqlite")) {

                        if (jsonObj.has("sqlite")) {

                            JSONArray sqlite = jsonObj.getJSONArray("sqlite");
                            if (sqlite != null && sqlite.length() > 0) {
                                db.updateAllHunt(sqlite);
                            }
                        }
                    }

                    if (jsonObj.has("sqlite_agenda")) {
                        if (jsonObj.has("sqlite_agenda")) {
                            JSONArray sqlite = jsonObj.getJSONArray("sqlite_agenda");
                            if (sqlite != null && sqlite.length() > 0) {
                                db.updateAllHunt(sqlite);
                            }
                        }
                    }
                } else if (response.code == 503) {
                    mActivity.finish();
                    Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else if (response.code == 401) {
                    if (PreferenceManager.isSaveLogin(mActivity)) {
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                + PreferenceManager.getDeviceName(mActivity);
                            response1 = BaseWebService.getInstance().getWithoutSession(url);
                        } else {
                            url = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password="
                                + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                            response1 = BaseWebService.getInstance().getWithoutSession(url);
                        }

                        if (response1.code == 503) {
                            mActivity.finish();
                            Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);

                        } else if (response1.code == 200) {
                            if (!TextUtils.isEmpty(response1.content)) {
                                DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                if (!retried) {
                                    retried = true;
                                    getWebserviceDetails();
                                }
                            }
                        } else if ((response1.code == 401) || (response1.code == 403) || (response1.code == 404)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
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
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * On 200 the code leaves through this fragment's onBackPress, which also resets the alert
         * flag. On 400 it shows the server content as a toast, and other codes do nothing here.
         */
        public void runPostExecute() {
            try {

                if (response.code == 200) {
                    onBackPress();
                } else if (response.code == 400) {
                    showToast(response.content);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
