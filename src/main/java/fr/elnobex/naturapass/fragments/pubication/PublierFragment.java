/*
 * Builds the form for writing a wall post or editing one: text, one photo or one video from the
 * camera or the gallery, and a chosen document. When a Publications object arrives through
 * getInstance the form edits that post; otherwise any map coordinates passed in fill the location.
 * Capture and pick requests first pass permission checks. onActivityResult then rotates or copies
 * the image, reads GPS EXIF tags through ShowExif into metaDataLatitude and metaDataLongitude, and
 * calls displayPhoto or displayVideo, which set photoUrl or videoUrl. The next button reads those
 * fields to build a draft for the geolocation step, or to send a content update for an edited
 * post.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.RegisterActivity;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.WeaponAlbum;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.common.task.GetCacheDataInBackground;
import fr.elnobex.naturapass.common.task.UpdatePublicationDoInBackground;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class PublierFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Values for add_param that make onCreateView start a capture at once: ADD_PHOTO calls
	 * addPhoto and ADD_VIDEO calls addVideo. ADD_GEO has no case in that switch, so it starts
	 * nothing there.
	 */
	public final static int ADD_PHOTO = 100;
	public final static int ADD_VIDEO = 101;
	public final static int ADD_GEO = 102;

	private final String TAG = getClass().getName();

	/**
	 * The post being edited; null means a new post is being written. Many handlers check it: the
	 * media insert and close buttons do nothing while it is set, and the next button updates
	 * instead of creating.
	 */
	private Publications publication;

	private RelativeLayout btnSuivant;
	private TextView txtPublier;
	private LinearLayout btnInsertPhoto, btnInsertVideo;
	private ImageView icPhoto, icVideo, icDocument;
	private LinearLayout btnInsertDocument;
	private TextView tvDocument, tvPhoto, tvVideo;

	private RelativeLayout rlPhotoSelected, rlPhoto;
	private RelativeLayout rlDocument;
	private RelativeLayout rlVideoSelected, rlVideo;
	private RelativeLayout rlInsertButtonPhoto, rlInsertButtonVideo, rlInsertButtonDocument;
	private ImageButton btnClosePhoto, btnCloseVideo;
	private ImageView ivSelectedPhoto, ivSelectedVideo;
	private EditText etContent;
	/**
	 * File URI given to the camera as its output in addPhoto. It is a field so the dialog's OK
	 * callback, which runs later, can still read it.
	 */
	private Uri mImageCaptureUri;
	private RelativeLayout btnCancel, btnBack;

	/**
	 * The file the camera writes to, or the file the Picasso target saves into. onActivityResult
	 * rebuilds it from selectedMediaPath when it is null.
	 */
	private File imageFile;
	/**
	 * Once a preview has loaded, at most one of these is non-null: displayPhoto's callback clears
	 * videoUrl and displayVideo's callback clears photoUrl. When building a draft the next button
	 * checks videoUrl first.
	 */
	private String photoUrl, videoUrl;
	/**
	 * Prefix that displayPhoto and displayVideo put before a local path so the image loader reads
	 * it as a file URI.
	 */
	private final String file_path = "file:///";
	/**
	 * Path of the current captured or picked media. For camera captures it is set before the
	 * camera starts, so onActivityResult knows where the result was written.
	 */
	private String selectedMediaPath;
	/**
	 * Picasso target created in onCreateView. It is used when a gallery pick resolves to a remote
	 * URL or to no path at all.
	 */
	private Target target;
	/**
	 * Set to true once a photo or video preview finishes loading. While true, insert_photo and
	 * insert_video clicks return early, until a close button resets it.
	 */
	private boolean isHasMedia = false;
	/**
	 * Location held as decimal-degree strings. It comes from the edited post or from the map
	 * arguments, and ShowExif overwrites it when a media file carries all four GPS tags.
	 */
	private String metaDataLatitude;
	private String metaDataLongitude;

	private TextView txt_btn_suivant;
	/**
	 * Code of the screen that opened this form. It decides which selection preferences
	 * onCreateView clears, and it is passed to the cancel alert and to the geolocation step.
	 */
	private int from = NPConstants.FROM_MUR;
	private int add_param = 0;
	private ExpandableHeightListView lsPhotos;
	private PhotoAdapter adapter;
	private ArrayList<WeaponAlbum> listPhotos;
	private LinearLayout all_button;
	/**
	 * Document chosen through SelectDocumentFragment. A fresh WeaponAlbum with an empty id means
	 * no document is chosen.
	 */
	private WeaponAlbum document;
	private RelativeLayout rl_delete;
	private TextView document_name;
	private RelativeLayout rl_document_value;
	private RelativeLayout rl_photo_value;

	/**
	 * Builds the form for a new post from the given origin or, when publication is non-null, for
	 * editing that post. add_param can request an immediate capture. onCreate reads the same keys
	 * back.
	 */
	public static PublierFragment getInstance(Publications publication, int from, int add_param) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("post", publication);
		bundle.putInt("from", from);
		bundle.putInt("add_param", add_param);
		PublierFragment frag = new PublierFragment();
		frag.setArguments(bundle);
		return frag;
	}


	/**
	 * Builds the form for a new post placed at a map point. Only the coordinates and the origin
	 * are stored, so onCreate finds no publication and add_param falls back to 0.
	 */
	public static PublierFragment getInstance(double lat, double lng, int from) {
		Bundle b = new Bundle();
		b.putDouble("MAP_LAT", lat);
		b.putDouble("MAP_LNG", lng);
		b.putInt("from", from);
		PublierFragment frag = new PublierFragment();
		frag.setArguments(b);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state takes priority over arguments, so a recreated fragment keeps the edited post
		// and its origin. The saved bundle never holds the map coordinates; those are always read
		// from the arguments.
		if(savedInstanceState != null ) {
			publication = savedInstanceState.getParcelable("post");
			from = savedInstanceState.getInt("from",NPConstants.FROM_MUR);
			add_param = savedInstanceState.getInt("add_param",0);
		} else {
			publication = getArguments()!=null?(Publications)getArguments().getParcelable("post"):null;
			from = getArguments()!=null?getArguments().getInt("from",NPConstants.FROM_MUR):NPConstants.FROM_MUR;
			add_param = getArguments()!=null?getArguments().getInt("add_param",0):0;
		}

		// An edited post's own coordinates win; map coordinates apply only to new posts.
		if(publication !=null) {
			metaDataLatitude = publication.getLati();
			metaDataLongitude = publication.getLongi();
		} else if(getArguments()!=null) {
			// -100000 marks a missing key because it lies outside any valid latitude or longitude.
			// Only a real value becomes a string, e.g. 48.85 becomes "48.85".
			double temLat = getArguments().getDouble("MAP_LAT", -100000);
			if(temLat!=-100000)
				metaDataLatitude = "" + temLat;
			double temLng = getArguments().getDouble("MAP_LNG", -100000);
			if(temLng!=-100000)
				metaDataLongitude = "" + temLng;
		}

		// Starts with an empty document; onResume tests its id before showing a selection row.
		document = new WeaponAlbum();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("post", publication);
		outState.putInt("from", from);
		outState.putInt("add_param", add_param);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();

		mActivity.getSupportActionBar().show();
		setToolbarColorTitle(R.color.mur_actionbar_background, R.string.mur);

		// The param_album_change flag is removed before use, so a later resume does not show the
		// document again. The document row appears only if document holds a non-empty id.
		if (PreferenceUtils.getBoolean("param_album_change", false, mActivity)) {

			PreferenceUtils.remove("param_album_change", mActivity);
			if (document != null && !TextUtils.isEmpty(document.id)) {
				showDocumentValue();
			}
		}
	}

	/**
	 * Replaces the insert buttons with a row that names the chosen document. A title of 50 or more
	 * characters keeps its first 25 and last 25 characters around five dots, so a 60-character
	 * title becomes 55 characters. The shown extension comes from the MIME type: the two Word
	 * types give .doc and .docx, the two Excel types give .xls and .xlsx, and any other type is
	 * shown as .pdf. The delete button resets document to an empty WeaponAlbum and brings back the
	 * buttons.
	 */
	public void showDocumentValue() {
		all_button.setVisibility(View.GONE);
		rl_document_value.setVisibility(View.GONE);
		rl_document_value.setVisibility(View.VISIBLE);

		String name = document.title;
		if (!TextUtils.isEmpty(name) && name.length() >= 50) {
			String tmpName = name.substring(0, 25) + "....."
					+ name.substring(name.length() - 25, name.length());
			name = tmpName;
		}

		if (document.mineType.equalsIgnoreCase("application/msword")) {
			document_name.setText(name + ".doc");
		} else if (document.mineType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
			document_name.setText(name + ".docx");
		} else if (document.mineType.equalsIgnoreCase("application/vnd.ms-excel")) {
			document_name.setText(name + ".xls");
		} else if (document.mineType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
			document_name.setText(name + ".xlsx");
		} else {
			document_name.setText(name + ".pdf");
		}

		rl_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				document = new WeaponAlbum();
				all_button.setVisibility(View.VISIBLE);
				rl_document_value.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates the layout, binds the views, clears old selection preferences, and wires the
		// listeners and the Picasso target. It then either fills the form from the edited post, or
		// registers the origin with the application for a new post and may start a capture at
		// once.
		View rootView = inflater.inflate(R.layout.publier_un_message, container,
				false);

		txtPublier = (TextView) rootView.findViewById(R.id.txt_publier);

		btnSuivant = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);
		btnInsertPhoto = (LinearLayout) rootView.findViewById(R.id.insert_photo);
		btnInsertVideo = (LinearLayout) rootView.findViewById(R.id.insert_video);
		btnInsertDocument = (LinearLayout) rootView.findViewById(R.id.insert_document);

		icPhoto = (ImageView) rootView.findViewById(R.id.ic_photo);
		icVideo = (ImageView) rootView.findViewById(R.id.ic_video);
		icDocument = (ImageView) rootView.findViewById(R.id.ic_document);

		tvDocument = (TextView) rootView.findViewById(R.id.tv_document);
		tvPhoto = (TextView) rootView.findViewById(R.id.tv_photo);
		tvVideo = (TextView) rootView.findViewById(R.id.tv_video);

		rlPhotoSelected = (RelativeLayout) rootView
				.findViewById(R.id.rl_photo_selected);
		rlPhoto = (RelativeLayout) rootView.findViewById(R.id.rl_photo);
		rlVideoSelected = (RelativeLayout) rootView
				.findViewById(R.id.rl_video_selected);
		rlVideo = (RelativeLayout) rootView.findViewById(R.id.rl_video);
		rlDocument = (RelativeLayout) rootView.findViewById(R.id.rl_document);

		btnClosePhoto = (ImageButton) rootView.findViewById(R.id.btn_close_photo);
		btnCloseVideo = (ImageButton) rootView.findViewById(R.id.btn_close_video);

		ivSelectedPhoto = (ImageView) rootView.findViewById(R.id.photo_selected);
		ivSelectedVideo = (ImageView) rootView.findViewById(R.id.video_selected);
		etContent = (EditText) rootView.findViewById(R.id.et_content);

		btnBack = (RelativeLayout) rootView.findViewById(R.id.btn_back);
		btnCancel = (RelativeLayout) rootView.findViewById(R.id.btn_cancel);

		txt_btn_suivant = (TextView) rootView.findViewById(R.id.txt_btn_suivant);

		rlInsertButtonPhoto = (RelativeLayout) rootView.findViewById(R.id.btn_insert_photo);
		rlInsertButtonVideo = (RelativeLayout) rootView.findViewById(R.id.btn_insert_video);
		rlInsertButtonDocument = (RelativeLayout) rootView.findViewById(R.id.btn_insert_document);

		all_button = (LinearLayout) rootView.findViewById(R.id.all_button);
		rl_document_value = (RelativeLayout) rootView.findViewById(R.id.rl_document_value);
		rl_photo_value = (RelativeLayout) rootView.findViewById(R.id.rl_photo_value);
		document_name = (TextView) rootView.findViewById(R.id.document_name);
		rl_delete = (RelativeLayout) rootView.findViewById(R.id.rl_delete);
		
		
		lsPhotos = (ExpandableHeightListView) rootView.findViewById(R.id.lst_photo);
		lsPhotos.setExpanded(true);

		all_button.setVisibility(View.VISIBLE);
		rl_document_value.setVisibility(View.GONE);


		// listPhotos is shared with the adapter; removePhotos edits this same list and then
		// refills the adapter.
		listPhotos = new ArrayList<WeaponAlbum>();
		adapter = new PhotoAdapter(mActivity, listPhotos);
		lsPhotos.setAdapter(adapter);
		// Person selection is cleared for every new form, whatever its origin.
		PreferenceUtils.saveString("publication_person_ids", "", mActivity);
		// Depending on the origin, only the hunt or only the group selection is reset
		if (from == NPConstants.FROM_GROUP || from == NPConstants.FROM_GROUP_MAP
				|| from == NPConstants.FROM_CHASSE || from == NPConstants.FROM_CHASSE_MAP
				|| from == NPConstants.FROM_MAP_LIVE) {
			if (from == NPConstants.FROM_GROUP || from == NPConstants.FROM_GROUP_MAP) {
				PreferenceUtils.saveString("publication_hunt_ids", "", mActivity);
			} else if (from == NPConstants.FROM_CHASSE || from == NPConstants.FROM_CHASSE_MAP
					|| from == NPConstants.FROM_MAP_LIVE) {
				PreferenceUtils.saveString("publication_group_ids", "", mActivity);
			}
		} else {
			// Any other origin clears both the group and the hunt selections.
			PreferenceUtils.saveString("publication_group_ids", "", mActivity);
			PreferenceUtils.saveString("publication_hunt_ids", "", mActivity);
		}
		setupViews(rootView, true);

		txtPublier.setTypeface(helevita_bold);

		btnSuivant.setSelected(true);
		btnSuivant.setOnClickListener(this);

		btnInsertPhoto.setOnClickListener(this);
		btnInsertVideo.setOnClickListener(this);
		btnInsertDocument.setOnClickListener(this);
		btnCloseVideo.setOnClickListener(this);
		btnClosePhoto.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		btnCancel.setOnClickListener(this);

		// Both media slots start empty. displayData or a capture result later switches one of them
		// to its preview.
		rlVideoSelected.setVisibility(View.GONE);
		rlPhotoSelected.setVisibility(View.GONE);
		rlPhoto.setVisibility(View.VISIBLE);
		rlVideo.setVisibility(View.VISIBLE);

		Logger.i(TAG, "from = " + from);
		// Saves a bitmap loaded by Picasso as a JPEG at quality 100, in a folder on external
		// storage named after the app string. It points selectedMediaPath at that file, reads its
		// EXIF, and shows it as the selected photo. Any exception is only printed. Load failures
		// and the prepare callback do nothing.
		target = new Target() {
			@Override
			public void onBitmapLoaded(Bitmap bmp, Picasso.LoadedFrom arg1) {
				try {
					File myDir = new File(Environment.getExternalStorageDirectory()
							.getAbsolutePath(), getString(R.string.app_name));
					if (!myDir.isDirectory()) {
						myDir.mkdir();
					}

					String fileName = RegisterActivity.getFileName();

					imageFile = new File(myDir, fileName);
					selectedMediaPath = imageFile.getAbsolutePath();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
					byte[] bitmapdata = bos.toByteArray();
					FileOutputStream fos = new FileOutputStream(imageFile);
					try {
						fos.write(bitmapdata);
					} finally {
						fos.close();
					}

					// ShowExif changes the coordinates only if the saved file holds all four GPS
					// tags.
					ExifInterface exifReader = new ExifInterface(selectedMediaPath);
					ShowExif(exifReader);
					displayPhoto(true);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onBitmapFailed(Drawable arg0) {
			}

			@Override
			public void onPrepareLoad(Drawable arg0) {
			}
		};

		// Clears leftover state kept under new_tree and under the obser_* preference keys before
		// the form is used.
		Utils.deleteFile(mActivity, "new_tree");
		PreferenceUtils.remove("obser_selected_parent", mActivity);
		PreferenceUtils.remove("obser_selected_card", mActivity);
		PreferenceUtils.remove("obser_value", mActivity);
		// Editing: the form is filled from the post, and the next button is relabelled with
		// R.string.valider in upper case, using the default locale.
		if (publication != null) {
			displayData();
			txt_btn_suivant.setText(mActivity.getString(R.string.valider).toUpperCase(
					Locale.getDefault()));
		} else {
			((NaturapassApplication) mActivity.getApplicationContext())
			.setShowAlertExist(from);
			// Only the first getInstance can set add_param; the map variant leaves it at 0, so no
			// capture starts.
			if (add_param > 0) {
				switch (add_param) {
				case ADD_PHOTO:
					addPhoto();
					break;
				case ADD_VIDEO:
					addVideo();
					break;
				}
			}
		}
		return rootView;
	}

	/**
	 * Once both storage permissions are granted, starts a camera capture into a new output file;
	 * otherwise asks for them with PERMISSION_PHOTO_REQUEST_CODE. The path and URI are fixed
	 * before the camera starts, so onActivityResult can find the image.
	 */
	@Override
	public void addPhoto() {
		super.addPhoto();
		if (checkPermission(mActivity, "android.permission.READ_EXTERNAL_STORAGE") && checkPermission(mActivity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
			imageFile = CommonMethods.getOutputMediaFile();
			selectedMediaPath = imageFile.getAbsolutePath();
			mImageCaptureUri = Uri.fromFile(imageFile);

			// While the preference is still 0, a notice about geolocation is shown that cannot be
			// dismissed by cancelling. The camera opens only from its OK button, which stores 1,
			// so later calls open the camera directly.
			if (PreferenceUtils.getInt("show_geotag_enable_offer", 0, mActivity) == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle(getResources().getString(R.string.active_geolocalize_title));
				builder.setMessage(getResources().getString(R.string.active_geolocalize_text));
				builder.setCancelable(false);
				builder.setPositiveButton(getResources().getString(R.string.ok).toUpperCase(), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						PreferenceUtils.saveInt("show_geotag_enable_offer", 1, mActivity);
						// If starting the camera throws a SecurityException, the camera permission
						// is requested at runtime with request code 1003.
						try {
							Intent cameraIntent = new Intent(
									"android.media.action.IMAGE_CAPTURE");
							cameraIntent.putExtra("output", mImageCaptureUri);
							startActivityForResult(cameraIntent, CAMERA_PHOTO_REQUEST);
						} catch (SecurityException se) {
							ActivityCompat.requestPermissions(mActivity, new String[] { "android.permission.CAMERA" }, 1003);
						}
					}
				});

				AlertDialog dialog = builder.create();
				dialog.show();
			} else {
				try {
					Intent cameraIntent = new Intent(
							"android.media.action.IMAGE_CAPTURE");
					cameraIntent.putExtra("output", mImageCaptureUri);
					startActivityForResult(cameraIntent, CAMERA_PHOTO_REQUEST);
				} catch (SecurityException se) {
					ActivityCompat.requestPermissions(mActivity, new String[] { "android.permission.CAMERA" }, 1003);
				}

			}
		} else {
			ActivityCompat.requestPermissions(mActivity, new String[] { "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE" }, PERMISSION_PHOTO_REQUEST_CODE);
		}
	}

	/**
	 * Same flow as addPhoto but without the geolocation notice: a new video output file, then the
	 * video capture intent. Both permission requests here use PERMISSION_VIDEO_REQUEST_CODE.
	 */
	@Override
	public void addVideo() {
		super.addVideo();
		if (checkPermission(mActivity, "android.permission.READ_EXTERNAL_STORAGE") && checkPermission(mActivity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
			imageFile = CommonMethods.getVideoOutputMediaFile();
			selectedMediaPath = imageFile.getAbsolutePath();
			try {
				Intent cameraIntent = new Intent(
						"android.media.action.VIDEO_CAPTURE");
				cameraIntent.putExtra("output", Uri.fromFile(imageFile));
				startActivityForResult(cameraIntent, CAMERA_VIDEO_REQUEST);
			} catch (SecurityException se) {
				ActivityCompat.requestPermissions(mActivity, new String[] { "android.permission.CAMERA" }, PERMISSION_VIDEO_REQUEST_CODE);
			}
		} else {
			ActivityCompat.requestPermissions(mActivity, new String[] { "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE" }, PERMISSION_VIDEO_REQUEST_CODE);
		}
	}

	/**
	 * Fills the form from the edited post. selectedMediaPath must be set first, because
	 * displayPhoto and displayVideo read it. A known media type shows the remote preview (false
	 * means the server base image URL is put before the path). A missing or unknown type greys out
	 * both insert buttons.
	 */
	private void displayData() {
		etContent.setText(publication.getContent());
		selectedMediaPath = publication.getMediaPath();
		if (!TextUtils.isEmpty(publication.getMediaType())) {
			if (publication.getMediaType().equals(Publications.VIDEO_TYPE)) {
				displayVideo(false);
			} else if (publication.getMediaType().equals(Publications.PHOTO_TYPE)) {
				displayPhoto(false);
			} else {
				enablePhotoButton(false);
				enableVideoButton(false);
			}
		} else {
			enablePhotoButton(false);
			enableVideoButton(false);
		}
	}

	/**
	 * Handles every button of the form by view id. The media insert and close buttons act only for
	 * new posts.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel: {
			// The result of the alert is not used here.
			showAlertPublication(from, new AlertListener() {

				@Override
				public void finish(boolean isFinish) {
				}
			});
		}
		break;
		case R.id.btn_suivant: {
			// Hides the keyboard before leaving the form. The message is trimmed, so text made
			// only of spaces counts as empty.
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isAcceptingText()) {
				imm.hideSoftInputFromWindow(etContent.getWindowToken(), 0);
			}
			final String message = etContent.getText().toString().trim();

			FragmentTransaction ft = mActivity
					.getSupportFragmentManager()
					.beginTransaction();
			// The back-stack entry lets back navigation return to this form from the geolocation
			// step.
			ft.addToBackStack(null);

			if (publication == null) {

				// New post: builds a draft with the text, at most one media item (video first,
				// then photo, otherwise no type) and any known coordinates. The draft is stored on
				// the application object and GeolocalisationFragment opens over this form. E.g.
				// photoUrl set and videoUrl null gives PHOTO_TYPE with photoUrl as the path.
				Publications mPublications = new Publications();
				mPublications.setContent(message);
				if (!TextUtils.isEmpty(videoUrl)) {
					mPublications.setMediaType(Publications.VIDEO_TYPE);
					mPublications.setMediaPath(videoUrl);
				} else if (!TextUtils.isEmpty(photoUrl)) {
					mPublications.setMediaType(Publications.PHOTO_TYPE);
					mPublications.setMediaPath(photoUrl);
				} else {
					mPublications.setMediaType(null);
				}

				if (!TextUtils.isEmpty(metaDataLatitude))
					mPublications.setLati(metaDataLatitude);

				if (!TextUtils.isEmpty(metaDataLongitude))
					mPublications.setLongi(metaDataLongitude);

				((NaturapassApplication) mActivity.getApplicationContext())
				.setPublications(mPublications);
				ft.add(R.id.content_frame, GeolocalisationFragment.getInstance(null, from), "GeolocalisationFragment")
				.commit();

				// Only when a connection is available, GROUP_HUNT cache data is fetched on the
				// thread-pool executor; offline this is skipped.
				if (ConnectivityUtils.isConnected(mActivity)) {
					new GetCacheDataInBackground(mActivity, GetCacheDataInBackground.CacheDataType.GROUP_HUNT, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			} else {
				// Editing: empty text keeps the old content instead of clearing it. The update is
				// sent as TYPE_CONTENT.
				if (!TextUtils.isEmpty(message)) {
					publication.setContent(message);
				}
				new UpdatePublicationDoInBackground(mActivity, publication, new UpdatePublicationDoInBackground.UpdateListener() {

					@Override
					public void finish(boolean isfinish, Publications publications) {
						// After a successful update and the confirmation alert, pops back-stack
						// entries from the top down to the index getIndex gives for
						// EditListFragment. It then clears the application's alert origin, edit
						// and draft state. E.g. with 5 entries and an index of 2, the loop runs
						// for i = 4, 3 and 2, so there are three pops.
						if (isfinish) {
							showAlertEditPublication(new AlertListener() {

								@Override
								public void finish(boolean isFinish) {
									int mainEditList = getIndex("EditListFragment");
									FragmentManager manager = mActivity
											.getSupportFragmentManager();
									int fragmentCount = manager.getBackStackEntryCount();
									for (int i = fragmentCount - 1; i >= mainEditList; i--) {
										manager.popBackStack();
									}
									((NaturapassApplication) mActivity.getApplicationContext())
									.setShowAlertExist(-1);
									((NaturapassApplication) mActivity.getApplicationContext())
									.setmEditPublications(null);
									((NaturapassApplication) mActivity.getApplicationContext())
									.setPublications(null);
								}
							});
						}
					}
				}, UpdatePublicationDoInBackground.TYPE_CONTENT).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
		break;
		case R.id.btn_back: {
			onBackPress();
		}
		break;
		case R.id.insert_photo: {
			// A shown photo or video blocks any further insert until a close button clears it.
			if (isHasMedia) {
				return;
			}
			if (publication == null) {
				showDialogToSelectMedia(true);
			}
		}
		break;
		case R.id.btn_close_photo: {
			// Close resets the photo slot and all media state, then re-enables both insert
			// buttons. It does nothing while a post is being edited.
			if (publication == null) {
				rlPhotoSelected.setVisibility(View.GONE);
				rlPhoto.setVisibility(View.VISIBLE);
				ivSelectedPhoto.setBackgroundResource(0);
				ivSelectedPhoto.setImageDrawable(null);
				ivSelectedPhoto.destroyDrawingCache();
				photoUrl = null;
				selectedMediaPath = null;
				isHasMedia = false;
				enablePhotoButton(true);
				enableVideoButton(true);
			}
		}
		break;
		case R.id.insert_video: {
			if (isHasMedia) {
				return;
			}
			if (publication == null) {
				showDialogToSelectMedia(false);
			}
		}
		break;
		case R.id.btn_close_video: {
			if (publication == null) {
				rlVideoSelected.setVisibility(View.GONE);
				rlVideo.setVisibility(View.VISIBLE);
				ivSelectedVideo.setBackgroundResource(0);
				ivSelectedVideo.setImageDrawable(null);
				ivSelectedVideo.destroyDrawingCache();
				videoUrl = null;
				selectedMediaPath = null;
				isHasMedia = false;
				enablePhotoButton(true);
				enableVideoButton(true);
			}
		}
		break;
		case R.id.insert_document:
			// Opens the document picker over this form with the current document object, adding a
			// back-stack entry. When that picker is popped, onResume checks the change flag.
			SelectDocumentFragment fg = SelectDocumentFragment.getInstance(document);
			FragmentTransaction ft = mActivity
					.getSupportFragmentManager()
					.beginTransaction();
			ft.add(R.id.content_frame, fg, "SelectDocumentFragment");
			ft.addToBackStack(null);
			ft.commit();
			break;
		default:
			break;
		}
	}

	/**
	 * After the base back handling, resets the alert origin set in onCreateView to -1 and clears
	 * both draft objects held by the application.
	 */
	@Override
	public void onBackPress() {
		super.onBackPress();
		((NaturapassApplication) mActivity.getApplicationContext())
		.setShowAlertExist(-1);
		((NaturapassApplication) mActivity.getApplicationContext())
		.setmEditPublications(null);
		((NaturapassApplication) mActivity.getApplicationContext())
		.setPublications(null);
	}

	/**
	 * Shows a dialog without a title listing photo or video source options, and only while the
	 * fragment is attached. Rows are handled by position: 0 captures with the camera, 1 picks from
	 * the gallery with the matching MIME filter and request code, and 2 only closes. The order of
	 * the string array must match these positions.
	 */
	public void showDialogToSelectMedia(final boolean isPhoto) {
		if (isAdded()) {
			final Dialog dialog = new Dialog(mActivity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.custom_dialog);
			dialog.setCancelable(true);

			ListView lv = (ListView) dialog.findViewById(R.id.listview);

			if (isPhoto) {
				final String[] arr = getResources().getStringArray(R.array.alert_post_photo_dropdown);
				lv.setAdapter(new DialogListAdapter(new ArrayList<String>(Arrays.asList(arr))));
			} else {
				String[] arr = getResources().getStringArray(R.array.alert_post_video_dropdown);
				lv.setAdapter(new DialogListAdapter(new ArrayList<String>(Arrays.asList(arr))));
			}

			dialog.show();

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int which, long arg3) {

					if (isPhoto) {
						switch (which) {
						case 0:
							dialog.cancel();
							addPhoto();
							break;
						case 1:
							addFromGallery("image/*", GALLERY_PHOTO_REQUEST);
							dialog.cancel();
							break;
						case 2:
							dialog.cancel();
							break;
						}
					} else {
						switch (which) {
						case 0:
							addVideo();
							dialog.cancel();
							break;
						case 1:
							addFromGallery("video/*", GALLERY_VIDEO_REQUEST);
							dialog.cancel();
							break;
						case 2:
							dialog.cancel();
							break;
						}
					}
				}
			});
		}
	}

	/**
	 * Opens a picker for the given MIME type once the storage permissions are granted. Otherwise
	 * it asks for them with PERMISSION_PHOTO_GALLERY_REQUEST_CODE for photo picks, and with 1002
	 * for any other request code.
	 */
	@Override
	public void addFromGallery(String pathType, int requestCode) {
		super.addFromGallery(pathType, requestCode);
		if (checkPermission(mActivity, "android.permission.READ_EXTERNAL_STORAGE") && checkPermission(mActivity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			photoPickerIntent.setType(pathType);
			startActivityForResult(photoPickerIntent, requestCode);
		} else {
			int PERMIT = 1002;
			if (requestCode == GALLERY_PHOTO_REQUEST){
				PERMIT =PERMISSION_PHOTO_GALLERY_REQUEST_CODE;
			}
			ActivityCompat.requestPermissions(mActivity, new String[] { "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE" }, PERMIT);
		}
	}

	/**
	 * Handles the four capture and pick results separately. Each runs only when the result is not
	 * RESULT_CANCELED. Any exception is logged and the preview is left as it was.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CAMERA_PHOTO_REQUEST
				&& resultCode != Activity.RESULT_CANCELED) {
			try {

				// If imageFile is null but a path is known, the file is rebuilt from the path.
				if (imageFile == null && selectedMediaPath != null) {
					imageFile = new File(selectedMediaPath);
				}
				// Decodes a downsampled copy for a 600 by 600 request and rotates it by the EXIF
				// orientation (90, 180 or 270; normal or missing means no rotation). It then
				// overwrites the original file with this copy as a JPEG at quality 100.
				Bitmap photo = CommonMethods.decodeSampledBitmapFromFile(selectedMediaPath, 600, 600);
				Matrix rotateMatrix = new Matrix();
				ExifInterface exifReader = new ExifInterface(selectedMediaPath);
				// GPS is read from the camera's original EXIF before the file is overwritten.
				ShowExif(exifReader);

				int orientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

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

				photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), rotateMatrix, false);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				photo.compress(Bitmap.CompressFormat.JPEG, 100, bos);

				// The original file and its EXIF are replaced. The GPS tags are copied back below
				// from exifReader, which still holds the values it read earlier.
				imageFile.delete();
				imageFile = new File(selectedMediaPath);
				byte[] bitmapdata = bos.toByteArray();
				FileOutputStream fos = new FileOutputStream(imageFile);
				Logger.d(TAG, "CAMERA_PHOTO_REQUEST >> " + selectedMediaPath);
				try {
					fos.write(bitmapdata);
				} finally {
					fos.close();
				}

				ExifInterface rewrittenExifReader = new ExifInterface(selectedMediaPath);

				// GPS is copied only when all four tags exist. Orientation is not copied because
				// the pixels are already rotated.
				if (exifReader.getAttribute(ExifInterface.TAG_GPS_LATITUDE) != null
						&& exifReader.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) != null
						&& exifReader.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF) != null
						&& exifReader.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF) != null) {

					rewrittenExifReader.setAttribute(ExifInterface.TAG_GPS_LATITUDE, exifReader.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
					rewrittenExifReader.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, exifReader.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
					rewrittenExifReader.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, exifReader.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
					rewrittenExifReader.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, exifReader.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
					rewrittenExifReader.saveAttributes();
				}
				ShowExif(rewrittenExifReader);

				// The preview is shown only if checkMediaSizeBeforeUpload accepts the file;
				// otherwise nothing is displayed.
				if (CommonMethods.checkMediaSizeBeforeUpload(mActivity, selectedMediaPath)) {
					displayPhoto(true);
				}

			} catch (Exception e) {
				Logger.e(TAG, "Exception", e);
			}
		}
		if (requestCode == GALLERY_PHOTO_REQUEST
				&& resultCode != Activity.RESULT_CANCELED) {
			try {
				// Gallery pick: the URI is resolved to a path. A path starting with http:/ or
				// https:/, or no path at all, is loaded through Picasso into target, which saves a
				// local copy. Any other path is used where it is, after the size check.
				Uri selectedImageUri = data.getData();
				selectedMediaPath = CommonMethods.getPath(selectedImageUri, mActivity);
				Logger.d(TAG, "GALLERY_PHOTO_REQUEST >> " + selectedMediaPath);
				if (selectedMediaPath != null) {
					ExifInterface exifReader = new ExifInterface(selectedMediaPath);
					ShowExif(exifReader);
				}
				Logger.d("uri", "" + selectedMediaPath);
				if (selectedMediaPath != null
						&& (selectedMediaPath.startsWith("http:/") || selectedMediaPath
								.startsWith("https:/"))) {
					Picasso.with(mActivity)
					.load(selectedImageUri)
					.placeholder(
							ContextCompat.getDrawable(mActivity, R.drawable.tick_dummy))
							.error(ContextCompat.getDrawable(mActivity, R.drawable.tick_dummy))
							.noFade()
							.into(target);
				} else if (selectedMediaPath != null && (!selectedMediaPath.startsWith("http:/") && !selectedMediaPath
						.startsWith("https:/"))) {
					if (CommonMethods.checkMediaSizeBeforeUpload(mActivity, selectedMediaPath)) {
						displayPhoto(true);
					}
				} else if (selectedMediaPath == null) {
					Picasso.with(mActivity)
					.load(selectedImageUri)
					.placeholder(
							ContextCompat.getDrawable(mActivity, R.drawable.tick_dummy))
							.error(ContextCompat.getDrawable(mActivity, R.drawable.tick_dummy))
							.noFade()
							.into(target);
				}
			} catch (Exception e) {
				Logger.e(TAG, "Exception", e);
			}
		}

		if (requestCode == CAMERA_VIDEO_REQUEST
				&& resultCode != Activity.RESULT_CANCELED) {
			try {
				// selectedMediaPath was set in addVideo before the capture started; when it is
				// null, a failure toast is shown instead.
				Logger.i("selectedMediaPath", "" + selectedMediaPath);
				if (selectedMediaPath != null) {
					if (CommonMethods.checkMediaSizeBeforeUpload(mActivity, selectedMediaPath)) {
						displayVideo(true);
					}
				} else {
					Toast.makeText(mActivity, R.string.failed_to_capture_video, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Logger.e(TAG, "Exception", e);
			}
		}

		if (requestCode == GALLERY_VIDEO_REQUEST
				&& resultCode != Activity.RESULT_CANCELED) {
			try {
				// Runs the same EXIF coordinate lookup as for photos on the picked file, then
				// checks its size before showing it.
				Uri selectedImageUri = data.getData();
				selectedMediaPath = CommonMethods.getPath(selectedImageUri, mActivity);
				ExifInterface exifReader = new ExifInterface(selectedMediaPath);
				ShowExif(exifReader);
				Logger.d("uri", "" + selectedMediaPath);
				if(CommonMethods.checkMediaSizeBeforeUpload(mActivity, selectedMediaPath)) {
					displayVideo(true);
				}

			} catch (Exception e) {
				Logger.e(TAG, "Exception", e);
			}
		}
	}

	/**
	 * Turns the EXIF GPS tags into signed decimal-degree strings and stores them as the post
	 * location. All four tags must be present; otherwise nothing changes. A reference other than N
	 * makes the latitude negative, and one other than E makes the longitude negative, e.g.
	 * 10/1,30/1,0/1 with S gives -10.5.
	 */
	private void ShowExif(ExifInterface exif) {
		String latitude = getTagString(ExifInterface.TAG_GPS_LATITUDE, exif);
		String longitude = getTagString(ExifInterface.TAG_GPS_LONGITUDE, exif);

		String lat_ref = getTagString(ExifInterface.TAG_GPS_LATITUDE_REF, exif);
		String lon_ref = getTagString(ExifInterface.TAG_GPS_LONGITUDE_REF, exif);

		Logger.d(TAG, "ShowExif >>  latitude = " + latitude + " longitude = " + longitude);

		String modifiedLat = null;
		String modifiedLon = null;
		if (latitude != null && lat_ref != null && longitude != null
				&& lon_ref != null) {
			if (lat_ref.equals("N")) {
				modifiedLat = Float.toString(convertToDegree(latitude));
			} else {
				modifiedLat = Float.toString(0 - convertToDegree(latitude));
			}

			if (lon_ref.equals("E")) {
				modifiedLon = Float.toString(convertToDegree(longitude));
			} else {
				modifiedLon = Float.toString(0 - convertToDegree(longitude));
			}
		}

		if (!TextUtils.isEmpty(modifiedLat))
			metaDataLatitude = modifiedLat;

		if (!TextUtils.isEmpty(modifiedLon))
			metaDataLongitude = modifiedLon;
	}

	/**
	 * Parses an EXIF triple of degrees, minutes and seconds, each written as
	 * numerator/denominator, and returns D + M/60 + S/3600. E.g. 48/1,51/1,2400/100 gives 48 +
	 * 0.85 + 0.00667 = 48.8567. Fewer than three parts, or a part without a slash, throws an
	 * exception; every caller runs inside a try block that logs it.
	 */
	private Float convertToDegree(String stringDMS) {
		Float result = null;
		String[] DMS = stringDMS.split(",", 3);

		String[] stringD = DMS[0].split("/", 2);
		Double D0 = new Double(stringD[0]);
		Double D1 = new Double(stringD[1]);
		Double FloatD = D0 / D1;

		String[] stringM = DMS[1].split("/", 2);
		Double M0 = new Double(stringM[0]);
		Double M1 = new Double(stringM[1]);
		Double FloatM = M0 / M1;

		String[] stringS = DMS[2].split("/", 2);
		Double S0 = new Double(stringS[0]);
		Double S1 = new Double(stringS[1]);
		Double FloatS = S0 / S1;

		result = new Float(FloatD + (FloatM / 60) + (FloatS / 3600));

		return result;

	}

	/**
	 * Returns null when the tag is absent; ShowExif relies on that null to skip the coordinates.
	 */
	private String getTagString(String tag, ExifInterface exif) {
		return exif.getAttribute(tag);
	}

	/**
	 * Loads the photo preview from a local file URI when isSDCard is true, or else from the server
	 * base image URL plus the stored path. photoUrl is set at once. The slot switches to the
	 * preview, videoUrl is cleared, isHasMedia is set and the video button is greyed only when
	 * loading completes.
	 */
	private void displayPhoto(boolean isSDCard) {
		photoUrl = selectedMediaPath;
		String s = isSDCard ? file_path + photoUrl : BaseWebService
				.getBaseImageUrl() + photoUrl;
				imageLoader.displayImage(s,
						ivSelectedPhoto, new SimpleImageLoadingListener() {
					public void onLoadingComplete(String imageUri,
							View view, Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						rlPhoto.setVisibility(View.GONE);
						rlPhotoSelected.setVisibility(View.VISIBLE);
						videoUrl = null;
						isHasMedia = true;
						enableVideoButton(false);
					};
				});
	}

	/**
	 * Mirrors displayPhoto for the video slot. The image loader is given the video's path, and on
	 * success photoUrl is cleared and the photo button is greyed.
	 */
	private void displayVideo(boolean isSDCard) {
		videoUrl = selectedMediaPath;
		String s = isSDCard ? file_path + videoUrl : BaseWebService
				.getBaseImageUrl() + videoUrl;
				imageLoader.displayImage(s,
						ivSelectedVideo, new SimpleImageLoadingListener() {
					public void onLoadingComplete(String imageUri,
							View view, Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						rlVideo.setVisibility(View.GONE);
						rlVideoSelected.setVisibility(View.VISIBLE);
						isHasMedia = true;
						photoUrl = null;
						enablePhotoButton(false);
					};
				});
	}

	/**
	 * List adapter for the media source dialog; each item id is its position.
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
		public View getView(int i, View recycle, ViewGroup parent) {

			// Applies the regular typeface and the option text, and returns the text view as the
			// row.
			View itemLayout = mActivity.getLayoutInflater()
					.inflate(R.layout.alert_list_row, parent, false);

			TextView spinnerText = (TextView) itemLayout
					.findViewById(R.id.spinnerText);
			spinnerText.setTypeface(helevita_regular);

			spinnerText.setText(data.get(i));
			return spinnerText;
		}
	}

	/**
	 * Background and label turn green when enabled and grey when disabled. The icon is marked
	 * selected when the button is disabled.
	 */
	private void enablePhotoButton(boolean isEnable) {
		icPhoto.setSelected(!isEnable);
		rlInsertButtonPhoto.setBackgroundColor(ContextCompat.getColor(mActivity,
				isEnable ? R.color.mur_green : R.color.mur_gray));

		tvPhoto.setTextColor(isEnable ? mActivity.getResources().getColor(
				R.color.mur_green) : mActivity.getResources().getColor(
						R.color.mur_gray));
	}

	/**
	 * Same styling as enablePhotoButton, applied to the video button.
	 */
	private void enableVideoButton(boolean isEnable) {
		icVideo.setSelected(!isEnable);

		rlInsertButtonVideo.setBackgroundColor(ContextCompat.getColor(mActivity,
				isEnable ? R.color.mur_green : R.color.mur_gray));

		tvVideo.setTextColor(isEnable ? mActivity.getResources().getColor(
				R.color.mur_green) : mActivity.getResources().getColor(
						R.color.mur_gray));
	}

	/**
	 * Same styling as enablePhotoButton, applied to the document button.
	 */
	private void enableDocumentButton(boolean isEnable) {
		icDocument.setSelected(!isEnable);

		rlInsertButtonDocument.setBackgroundColor(ContextCompat.getColor(mActivity,
				isEnable ? R.color.mur_green : R.color.mur_gray));

		tvDocument.setTextColor(isEnable ? mActivity.getResources().getColor(
				R.color.mur_green) : mActivity.getResources().getColor(
						R.color.mur_gray));
	}

	/**
	 * When Utils.outSite judges the touch to be outside etContent, hides the keyboard and removes
	 * focus from the field.
	 */
	public void dispatchTouchEvent(MotionEvent ev) {
		if (Utils.outSite(ev, etContent)) {
			InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (etContent != null) {
				imm.hideSoftInputFromWindow(etContent.getWindowToken(), 0);
				etContent.clearFocus();
			}
		}
	}

	/**
	 * Lists WeaponAlbum items, each row with a numbered title and a delete button. getCount and
	 * getView read only values, which refill replaces with a copy of the given list.
	 */
	public class PhotoAdapter extends ArrayAdapter<WeaponAlbum> {
		private Context context;
		private ArrayList<WeaponAlbum> values = new ArrayList<WeaponAlbum>();

		public PhotoAdapter(Context context, ArrayList<WeaponAlbum> list) {
			// -1 is passed as the row resource because getView inflates its own layout.
			super(context, -1, list);
			this.context = context;
			this.values = list;

		}

		@Override
		public int getCount() {
			return values.size();
		}

		/**
		 * Replaces values with a copy of albums and redraws the list.
		 */
		public void refill(ArrayList<WeaponAlbum> albums) {
			values = new ArrayList<WeaponAlbum>(albums);

			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// The two child views are looked up once per new row view and cached in the tag;
			// reused views get their holder from that tag.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				convertView = inflater.inflate(R.layout.photo_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.title = (TextView) convertView.findViewById(R.id.title);
				viewHolder.rlDetele = (RelativeLayout) convertView.findViewById(R.id.rl_delete);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			WeaponAlbum document = values.get(position);
			if (document != null) {
				// Rows are numbered from 1, and single digits get a leading zero: position 0 gives
				// "01. " and position 9 gives "10. ".
				String order = position + 1 + ". ";
				if (position < 9) {
					order = "0" + order;
				}

				viewHolder.title.setText(order + document.title);
				// The listener keeps this row's position. A delete removes that index from
				// listPhotos; if the adapter is then empty, the insert buttons come back and the
				// photo row is hidden.
				viewHolder.rlDetele.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						removePhotos(position);
						if (values.size() == 0) {
							all_button.setVisibility(View.VISIBLE);
							rl_photo_value.setVisibility(View.GONE);
						}
					}
				});
			}
			return convertView;
		}

		class ViewHolder {
			RelativeLayout rlDetele;
			TextView title;
		}
	}

	/**
	 * Removes the item at this index from the shared list, then refills the adapter so it redraws
	 * from a new copy. An index outside the list throws.
	 */
	public void removePhotos(int position) {
		listPhotos.remove(position);
		adapter.refill(listPhotos);
	}
}
