/*
 * Screen for creating or editing a dog profile. The form holds name, breed, type, sex, birthday, a
 * profile photo and a list of attached documents; saving sends them to the server and mirrors the
 * reply into a local JSON cache named "dog_cache". Breed and type lists are read from local
 * databases in onCreate, before onCreateView builds the spinners, and an existing dog passed
 * through getInstance fills the form through display(). A new dog is saved by PostDog, which then
 * starts one PostDogMedia per document with the returned id. An edit runs PostDogMedia only for
 * documents not yet on the server, then EditDog. The shared pendingUploadIds list counts
 * outstanding uploads, so the screen closes only after the last one succeeds.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.app.Activity;
import android.app.DatePickerDialog;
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
import android.widget.DatePicker;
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
import fr.elnobex.naturapass.bean.BreedDog;
import fr.elnobex.naturapass.bean.Dog;
import fr.elnobex.naturapass.bean.TypeDog;
import fr.elnobex.naturapass.bean.WeaponAlbum;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.database.DogBreedDB;
import fr.elnobex.naturapass.database.DogTypeDB;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParamAddDogFragment extends ParamBaseFragment implements View.OnClickListener {
	private static final String TAG = "ParamAddDogFragment";
	/**
	 * The dog travels as a parcelable argument under the key "dog". Passing null opens the screen
	 * in add mode, because onCreate then leaves etDog null.
	 */
	public static ParamAddDogFragment getInstance(Dog dog) {

		Bundle arg = new Bundle();
		arg.putParcelable("dog", dog);

		ParamAddDogFragment frag = new ParamAddDogFragment();
		frag.setArguments(arg);

		return frag;
	}

	/**
	 * The dog being edited, or null when adding. The title, the task that saves, and how a
	 * document delete behaves all branch on this field.
	 */
	private Dog etDog;
	private EditText et_name_dog;
	private RelativeLayout rlValider;
	private LinearLayout rlPhoto;
	private RelativeLayout rl_spinner_type_dog, rl_spinner_breed_dog;
	private Spinner spBreedDog, spSex, spTypeDog;
	private ImageView ivSelectedPhoto;
	private LinearLayout btnInsertPhoto;
	private RelativeLayout rlPhotoSelected;
	private Uri mImageCaptureUri, mImageCaptureUriDocument;
	private TextView tvTitle, tvDateDog, tvDocument;
	private RelativeLayout rl_date_dog, rlEditPhoto, rl_insert_documents;
	private WeaponAdapter adapter;
	private ArrayList<WeaponAlbum> listDocuments;
	private ExpandableHeightListView lsDocuments;
	private DisplayImageOptions imageOptions;

	private ArrayList<BreedDog> breeds;
	private ArrayList<TypeDog> typeDogs;
	private String[] arrSex;
	/**
	 * Spinner choices stored as indexes into arrSex, breeds and typeDogs, after skipping the hint
	 * row at spinner position 0. A value of -1 means nothing is chosen, and the matching dog[...]
	 * field is then left out of every request.
	 */
	private int selectedSex = -1;
	private int selectedBreed = -1, selectedType = -1;
	/**
	 * Birthday in epoch milliseconds. 0 means unset: the date picker then opens on today, and no
	 * request sends dog[birthday].
	 */
	private long birthDay = 0;
	/**
	 * Album ids of the document uploads started by the latest save. Each successful PostDogMedia
	 * removes its id, and emptying the list triggers the final step (EditDog or closing the
	 * screen).
	 */
	private ArrayList<String> pendingUploadIds;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A restored state takes precedence over the arguments, so the dog kept in
		// onSaveInstanceState is the one used after recreation.
		if (savedInstanceState != null) {
			etDog = savedInstanceState.getParcelable("dog");
		} else {
			etDog = getArguments() != null ? (Dog) getArguments().getParcelable("dog") : null;
		}

		// Runs here, before onCreateView, because the spinner setup reads breeds and typeDogs to
		// build its entries and to hide a spinner whose list is empty.
		loadCacheData();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Only etDog survives recreation. The form fields, the selections and listDocuments are
		// rebuilt from it by display() in the next onCreateView.
		savedInstanceState.putParcelable("dog", etDog);

		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Request codes that tell the three launches apart when onActivityResult receives their
	 * results.
	 */
	private static final int CAMERA_PHOTO_REQUEST = 1889;
	private static final int GALLERY_PHOTO_REQUEST = 2889;
	private static final int CAMERA_DOCUMENT_REQUEST = 3889;
	/**
	 * selectedMediaPath is the photo shown and sent with the dog, either a local file path or the
	 * server path copied from etDog.photo. pendingMediaPath holds a candidate until the size check
	 * accepts it.
	 */
	private String selectedMediaPath;
	private String pendingMediaPath;
	/**
	 * Serialises the read-modify-write of dog_cache among PostDogMedia tasks, which run in
	 * parallel on the thread pool.
	 */
	private final Object cacheLock = new Object();
	private final String file_path = "file:///";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.param_add_edit_dog, container, false);

		// One set of options for the profile photo and the document thumbnails. The same
		// placeholder is used while loading, for an empty URI and on failure, and decoded images
		// are cached in memory and on disk.
		imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.pdf_bg)
				.showImageForEmptyUri(R.drawable.pdf_bg).showImageOnFail(R.drawable.pdf_bg).cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		setupMenuBar(rootView, 5);

		et_name_dog = (EditText) rootView.findViewById(R.id.et_name_weapon);

		rlValider = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);
		ivSelectedPhoto = (ImageView) rootView.findViewById(R.id.photo_selected);

		btnInsertPhoto = (LinearLayout) rootView.findViewById(R.id.insert_photo);

		rlPhotoSelected = (RelativeLayout) rootView.findViewById(R.id.rl_photo_selected);
		rlPhoto = (LinearLayout) rootView.findViewById(R.id.rl_photo);

		spBreedDog = (Spinner) rootView.findViewById(R.id.spinner_breed_dog);
		spSex = (Spinner) rootView.findViewById(R.id.spinner_sex_dog);
		spTypeDog = (Spinner) rootView.findViewById(R.id.spinner_type_dog);

		tvDateDog = (TextView) rootView.findViewById(R.id.tv_date);

		rl_date_dog = (RelativeLayout) rootView.findViewById(R.id.value20);

		tvTitle = (TextView) rootView.findViewById(R.id.edit_title_tv);
		tvDocument = (TextView) rootView.findViewById(R.id.tv_document);

		lsDocuments = (ExpandableHeightListView) rootView.findViewById(R.id.lst_documents);
		rl_insert_documents = (RelativeLayout) rootView.findViewById(R.id.insert_button);
		rlEditPhoto = (RelativeLayout) rootView.findViewById(R.id.rl_edit_photo);

		rl_spinner_breed_dog = (RelativeLayout) rootView.findViewById(R.id.rl_spinner_breed_dog);
		rl_spinner_type_dog = (RelativeLayout) rootView.findViewById(R.id.rl_spinner_type_dog);


		lsDocuments.setExpanded(true);

		// The empty-photo placeholder stays visible until an image finishes loading. displayPhoto
		// swaps the two layouts only in its load-complete callback.
		rlPhotoSelected.setVisibility(View.GONE);
		rlPhoto.setVisibility(View.VISIBLE);

		rl_insert_documents.setOnClickListener(this);
		btnInsertPhoto.setOnClickListener(this);
		rlEditPhoto.setOnClickListener(this);
		rlValider.setOnClickListener(this);
		rl_date_dog.setOnClickListener(this);

		// The adapter is built on this list, and the rest of the screen mutates the same list. The
		// adapter shows changes only after a refill() call, because refill keeps its own copy.
		listDocuments = new ArrayList<WeaponAlbum>();
		adapter = new WeaponAdapter(mActivity, listDocuments);
		lsDocuments.setAdapter(adapter);

		// Spinner position 0 is a hint row, so breeds.get(i) sits at position i + 1. The listener
		// below and display() both depend on this offset.
		if(breeds != null && breeds.size() > 0){

			ArrayList<String> listBreed = new ArrayList<String>();
			listBreed.add(mActivity.getString(R.string.param_hint_dropdow_breed));

			for (BreedDog breedDog:breeds){
				listBreed.add(breedDog.name);
			}

			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mActivity, R.layout.param_spinner_item, listBreed);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spBreedDog.setAdapter(dataAdapter);

			spBreedDog.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

					if( position == 0 ){
						selectedBreed = -1;
					} else {
						// For example, choosing spinner position 3 stores selectedBreed 2, and the
						// requests then send breeds.get(2).id.
						selectedBreed = (position-1);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}else{
			// With no cached breeds the whole spinner row is hidden, and selectedBreed stays -1,
			// so no breed is ever sent.
			rl_spinner_breed_dog.setVisibility(View.GONE);
		}

		if(typeDogs != null && typeDogs.size() > 0){

			ArrayList<String> listType = new ArrayList<String>();
			listType.add(mActivity.getString(R.string.param_hint_dropdow_type));

			for (TypeDog typeDog : typeDogs){
				listType.add(typeDog.name);
			}

			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mActivity, R.layout.param_spinner_item, listType);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spTypeDog.setAdapter(dataAdapter);

			spTypeDog.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

					if( position == 0 ){
						selectedType = -1;
					} else {
						selectedType = (position-1);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}else{
			rl_spinner_type_dog.setVisibility(View.GONE);
		}

		// The first entry of the sex array is treated as a hint, like the other spinners. Position
		// p maps to selectedSex p - 1, which is the value sent as dog[sex].
		arrSex = mActivity.getResources().getStringArray(R.array.sex_dog_dropdown);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mActivity, R.layout.param_spinner_item, arrSex);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spSex.setAdapter(dataAdapter);

		spSex.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				if( position == 0 ){
					selectedSex = -1;
				} else {
					selectedSex = (position-1);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// display() must run after all three spinner adapters are set, because it selects rows by
		// position in them.
		if (etDog != null) {
			tvTitle.setText(mActivity.getString(R.string.param_edit_chien));
			display();

		} else {
			tvTitle.setText(mActivity.getString(R.string.param_add_chien));
		}

		setupViews(rootView, true);

		tvTitle.setTypeface(helevita_bold);
		tvDocument.setTypeface(helevita_bold);

		return rootView;
	}

	/**
	 * Fills breeds and typeDogs from the local breed and type tables. The spinner indexes stored
	 * in selectedBreed and selectedType point into these lists.
	 */
	public void loadCacheData(){
		DogBreedDB dogBreedDB = DogBreedDB.getInstance();
		breeds = dogBreedDB.get();
		DogTypeDB dogTypeDB = DogTypeDB.getInstance();
		typeDogs = dogTypeDB.get();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A one-shot preference flag. It is removed before refilling so the refresh happens once
		// per change, and the rows are rebuilt from listDocuments.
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
	 * Copies etDog into the form. Spinner selections reuse the hint offset, and the existing photo
	 * and documents become the starting state that a save compares against.
	 */
	public void display() {
		et_name_dog.setText(etDog.name);

		if(etDog.sex >= 0 ) {
			// The stored sex is the zero-based value sent to the server, so it is shown one row
			// lower. For example, sex 0 selects position 1.
			spSex.setSelection(etDog.sex + 1);
		}

		if (!TextUtils.isEmpty(etDog.birthday)) {
			// The server birthday is parsed with a time zone pattern into epoch milliseconds, then
			// shown as day/month/year.
			birthDay = DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", etDog.birthday);
			tvDateDog.setText(DateUtils.longToStringDateTime("dd/MM/yyyy", birthDay));
		}

		if( etDog.breedDog != null ){
			BreedDog breedDog = etDog.breedDog;
			// Breeds are matched by id, not by position, and the matching index i is selected at i
			// + 1 because of the hint row. If no id matches, the hint stays selected.
			for(int i=0; i<breeds.size(); i++){
				if(breedDog.id == breeds.get(i).id){
					spBreedDog.setSelection(i+1);
					break;
				}
			}
		}

		if( etDog.type != null ){
			TypeDog typeDog = etDog.type;
			for(int i=0; i<typeDogs.size(); i++){
				if(typeDog.id == typeDogs.get(i).id){
					spTypeDog.setSelection(i+1);
					break;
				}
			}
		}

		if (etDog.documents != null) {
			// Server documents are appended to the shared list. Their data paths contain
			// "/uploads/", which is how saving and deleting later tell them from new local files.
			listDocuments.addAll(etDog.documents);
			adapter.refill(listDocuments);
		}

		if (!TextUtils.isEmpty(etDog.photo)) {
			// selectedMediaPath starts equal to etDog.photo, so EditDog only sends a photo when
			// the user picked a different one.
			selectedMediaPath = etDog.photo;
			displayPhoto(false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_suivant:
				// With no network nothing is started and no progress dialog is shown. The dialog
				// opened here is closed by whichever task ends the save.
				if (ConnectivityUtils.isConnected(mActivity)) {
					showProgressDialog(true);
					if (etDog == null) {
						new PostDog().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						// Only documents not yet uploaded are posted
						int size = listDocuments.size();
						if (size > 0) {
							// A fresh list for each click. Only uploads started by this click are
							// counted toward closing the screen.
							pendingUploadIds = new ArrayList<String>();
							boolean isPostMedia = false;
							for (int i = 0; i < size; i++) {
								WeaponAlbum album = listDocuments.get(i);

								// Documents whose data path contains "/uploads/" count as already
								// on the server and are not posted again. Their ids are not added
								// to pendingUploadIds.
								if(!album.data.contains("/uploads/")){
									isPostMedia = true;
									new PostDogMedia(etDog.id, album).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
									pendingUploadIds.add(album.id);
								}
							}
							// PostDogMedia also sends name, breed, type, sex and birthday with
							// each document, but not the photo, so EditDog runs here when no
							// document needed uploading, else once the uploads are done.
							if(!isPostMedia){
								new EditDog().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						} else {
							new EditDog().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				} else {
					showToastNoNetwork();
				}
				break;
			case R.id.value20:
				final Calendar c = Calendar.getInstance();
				// The picker opens on the stored birthday if one is set, otherwise on today.
				if (birthDay > 0) {
					c.setTimeInMillis(birthDay);
				}
				int mYear = c.get(Calendar.YEAR);
				int mMonth = c.get(Calendar.MONTH);
				int mDay = c.get(Calendar.DAY_OF_MONTH);
				// Launch Date Picker Dialog
				DatePickerDialog dpd = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

						// The picker's month is zero-based, hence the +1. The text is then parsed
						// back with "dd/MM/yyyy" to refresh birthDay, so the label and the stored
						// value come from the same string.
						tvDateDog.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
						birthDay = DateUtils.dateTimeStringToLong("dd/MM/yyyy", tvDateDog.getText().toString());
					}
				}, mYear, mMonth, mDay);
				dpd.show();
				break;
			case R.id.insert_photo:
				showDialogToSelectMedia();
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
	 * Offers two sources for a document: camera capture into a new MediaStore image, or the album
	 * screen, which receives listDocuments.
	 */
	public void showDialogToSelectDocuments() {

		final Dialog dialog = new Dialog(mActivity);
		dialog.getWindow();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_dialog);
		dialog.setCancelable(true);

		ListView lv = (ListView) dialog.findViewById(R.id.listview);
		String[] arr = getResources().getStringArray(R.array.alert_post_photo_dropdown);
		lv.setAdapter(new DialogListAdapter(new ArrayList<String>(Arrays.asList(arr))));

		lv.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				FragmentTransaction ft;

				switch (pos) {
					case 0:
						// The MediaStore row is created before the camera starts, so the camera
						// writes into it. onActivityResult then queries this same URI for the file
						// path, id, date and title.
						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.Media.TITLE, getFileNameNoExtension());
						mImageCaptureUriDocument = mActivity.getContentResolver().insert(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

						Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUriDocument);
						startActivityForResult(cameraIntent, CAMERA_DOCUMENT_REQUEST);
						break;
					case 1:
						WeaponAlbumFragment fg = WeaponAlbumFragment.getInstance(listDocuments);
						ft = mActivity.getSupportFragmentManager().beginTransaction();
						ft.add(R.id.content_frame, fg, "WeaponAlbumFragment");
						ft.addToBackStack(null);
						ft.commit();
						break;
					default:
						break;
				}
				// The dialog closes after any tap, including positions with no action.
				dialog.cancel();
			}
		});
		dialog.show();
	}

	/**
	 * Offers camera or gallery for the profile photo. Both results reach onActivityResult, which
	 * validates the file and then calls displayPhoto(true).
	 */
	public void showDialogToSelectMedia() {
		final Dialog dialog = new Dialog(mActivity);
		dialog.getWindow();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_dialog);
		dialog.setCancelable(true);

		ListView lv = (ListView) dialog.findViewById(R.id.listview);
		String[] arr = getResources().getStringArray(R.array.alert_post_photo_dropdown);
		lv.setAdapter(new DialogListAdapter(new ArrayList<String>(Arrays.asList(arr))));

		lv.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

				switch (pos) {
					case 0:
						File imageFile = CommonMethods.getOutputMediaFile();
						// pendingMediaPath is set before the camera starts because
						// onActivityResult reads it when CAMERA_PHOTO_REQUEST returns. The camera
						// result carries no path.
						pendingMediaPath = imageFile.getAbsolutePath();
						mImageCaptureUri = Uri.fromFile(CommonMethods.getOutputMediaFile());

						Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
						startActivityForResult(cameraIntent, CAMERA_PHOTO_REQUEST);
						break;
					case 1:
						// The gallery returns a content URI in the result intent, which
						// onActivityResult turns into a file path with CommonMethods.getPath.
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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The three request codes are handled in separate try blocks, so an exception in one is
		// logged without skipping the others or the super call at the end.
		try {
			if (requestCode == CAMERA_PHOTO_REQUEST) {

				// Any result other than RESULT_CANCELED is accepted.
				if (resultCode != Activity.RESULT_CANCELED) {
					// A file that fails the upload size check is ignored, and the previously
					// selected photo stays.
					if(CommonMethods.checkMediaSizeBeforeUpload(mActivity, pendingMediaPath)){
						selectedMediaPath = pendingMediaPath;
						displayPhoto(true);
					}

				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "Exception", e);
		}

		try {
			if (requestCode == CAMERA_DOCUMENT_REQUEST) {
				if (resultCode != Activity.RESULT_CANCELED) {
					// The column order fixes the cursor indexes used below: 0 is the MediaStore
					// id, 1 the file path, 2 the date added, 3 the title.
					String[] projection = {MediaStore.Images.Media._ID,
							MediaStore.Images.Media.DATA,
							MediaStore.Images.Media.DATE_ADDED,
							MediaStore.Images.Media.TITLE};
					Cursor cursor = mActivity.getContentResolver().query(mImageCaptureUriDocument, projection, null, null, null);
					try {
						if (cursor != null && cursor.moveToFirst()) {
							String dataPath = cursor.getString(1);
							if(CommonMethods.checkMediaSizeBeforeUpload(mActivity, dataPath)){
								WeaponAlbum document = new WeaponAlbum();

								// The MediaStore id is non-empty, which makes the adapter load
								// this row's thumbnail from the content URI instead of from the
								// app's folders.
								document.id = cursor.getString(0);
								document.data = dataPath;
								document.dateAdd = cursor.getString(2);
								document.title = cursor.getString(3);
								// mediaType "1" makes the adapter and the later delete treat this
								// document as an image.
								document.mediaType = "1";

								listDocuments.add(document);
								adapter.refill(listDocuments);
							}else{
								// Discard the captured file when it is too large
								try {
									File file = new File(dataPath);
									file.delete();
								}catch (Exception e){

								}
							}
						}
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}

				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "Exception", e);
		}

		try {
			if (requestCode == GALLERY_PHOTO_REQUEST && resultCode != Activity.RESULT_CANCELED) {
				Uri selectedImageUri = data.getData();
				pendingMediaPath = CommonMethods.getPath(selectedImageUri, mActivity);
				Logger.d(TAG, "GALLERY_PHOTO_REQUEST >> " + pendingMediaPath);
				Logger.d("uri", ""+pendingMediaPath);

				// getPath can return null for a URI it cannot resolve, and then the selection is
				// ignored.
				if(pendingMediaPath != null && CommonMethods.checkMediaSizeBeforeUpload(mActivity, pendingMediaPath)){
					selectedMediaPath = pendingMediaPath;
					displayPhoto(true);
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "Exception", e);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * With isSDCard false, selectedMediaPath is a server path. The photo is shown from a scaled
	 * copy under ROOT_PATH/profiles named after the path's last segment, and the copy is
	 * downloaded first if missing. With true, the local file is shown directly.
	 */
	private void displayPhoto(boolean isSDCard){
		if (!isSDCard) {
			// Takes the last path segment as the file name. For example, ".../dogs/abc.jpg"
			// becomes "abc.jpg".
			String name = selectedMediaPath.substring(selectedMediaPath.lastIndexOf("/") + 1, selectedMediaPath.length());

			final String path = Utils.ROOT_PATH + "/profiles/" + name;
			File profile = new File(path);

			if (profile.exists()) {
				imageLoader.displayImage(file_path + path, ivSelectedPhoto, imageOptions, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						rlPhoto.setVisibility(View.GONE);
						rlPhotoSelected.setVisibility(View.VISIBLE);
					}
				});
			} else {

				final String path_thumb = profile.getPath();
				// Downloads the full image from the base image URL plus the server path and saves
				// a copy scaled with Utils.scaleDown at 500. It then shows that local file, so
				// later openings take the cached branch above.
				imageLoader.loadImage(BaseWebService.getBaseImageUrl() + selectedMediaPath, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						Bitmap thumbnail = Utils.scaleDown(loadedImage, 500, false);
						Utils.saveBitmapToFile(thumbnail, path_thumb);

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
			String urlDisplay = file_path + selectedMediaPath;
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
	 * Document list adapter. Each row shows a thumbnail and a title chosen by mediaType and by
	 * whether the document has a MediaStore id, plus a delete control.
	 */
	public class WeaponAdapter extends ArrayAdapter<WeaponAlbum> {
		private Context context;
		/**
		 * The adapter reads only this list. getCount and getItem are overridden to use it instead
		 * of the list given to the superclass.
		 */
		private ArrayList<WeaponAlbum> values;

		public WeaponAdapter(Context context, ArrayList<WeaponAlbum> values) {
			super(context, -1, values);
			this.context = context;
			this.values = values;
		}

		@Override
		public int getCount() {
			return values.size();
		}

		/**
		 * Copies newData, so later changes to listDocuments stay invisible until the next refill.
		 * Removing a row and refilling therefore keeps rows and listDocuments aligned by position.
		 */
		public void refill(ArrayList<WeaponAlbum> newData) {
			values = new ArrayList<WeaponAlbum>(newData);
			notifyDataSetChanged();
		}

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
				final String link = album.data;
				viewHolder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// mediaType "0" gets a fixed drawable and a ".pdf" title with no thumbnail lookup.
				if (album.mediaType.equalsIgnoreCase("0")) {
					viewHolder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					viewHolder.title.setText(album.title + ".pdf");
					imageLoader.displayImage("drawable://2130838228", viewHolder.image);
				} else if (TextUtils.isEmpty(album.id)) {

					String path = album.data;
					// Builds the thumbnail name from the file stem. For example, ".../x/abc.jpg"
					// gives "abc_thumb.jpeg", and a path with no extension after its last '/'
					// keeps the whole segment.
					String name_thumb = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".") > path.lastIndexOf("/") ? path.lastIndexOf(".") : path.length()) + "_thumb.jpeg";
					if (album.mediaType.equalsIgnoreCase("1")) {
						// The title gets the extension of the data path. For example, title
						// "Vaccin" with data ".../p.jpg" shows "Vaccin.jpg".
						viewHolder.title.setText(album.title + link.substring(link.lastIndexOf("."), link.length()));
						final String photoPath = Utils.ROOT_PATH + "/images/" + name_thumb;
						File thumb = new File(photoPath);
						if (thumb.exists()) {
							imageLoader.displayImage(file_path + photoPath, viewHolder.image, imageOptions);
						} else {
							final String path_thumb = thumb.getPath();
							// The holder is captured in a final local so the async callback can
							// reach the row's image view.
							final ViewHolder holder = viewHolder;
							imageLoader.loadImage(BaseWebService.getBaseImageUrl() + path, new SimpleImageLoadingListener() {
								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
									super .onLoadingComplete(imageUri, view, loadedImage);
									Bitmap thumbnail = Utils.scaleDown(loadedImage, 500, false);
									Utils.saveBitmapToFile(thumbnail, path_thumb);

									imageLoader.displayImage(file_path + photoPath, holder.image, imageOptions);
								}
							});
						}
					} else if (album.mediaType.equalsIgnoreCase("3")) {
						viewHolder.title.setText(album.title + ".mp4");
						final String videoPath = Utils.ROOT_PATH + "/videos/" + name_thumb;
						File thumb = new File(videoPath);
						if (thumb.exists()) {
							imageLoader.displayImage(file_path + videoPath, viewHolder.image, imageOptions);
						} else {
							final String path_thumb = thumb.getPath();
							final ViewHolder holder = viewHolder;
							imageLoader.loadImage(BaseWebService.getBaseImageUrl() + path, new SimpleImageLoadingListener() {
								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
									super .onLoadingComplete(imageUri, view, loadedImage);
									Bitmap thumbnail = Utils.scaleDown(loadedImage, 500, false);
									Utils.saveBitmapToFile(thumbnail, path_thumb);

									imageLoader.displayImage(file_path + videoPath, holder.image, imageOptions);
								}
							});
						}
					}
				} else {
					// Documents with a MediaStore id, such as camera captures, load their
					// thumbnail from the external media content URI built from that id.
					viewHolder.title.setText(album.title + link.substring(link.lastIndexOf("."), link.length()));
					String path = "content://media/external/";
					if (album.mediaType.equalsIgnoreCase("1")) {
						imageLoader.displayImage(path + "images/media/" + album.id, viewHolder.image, imageOptions);
					} else if (album.mediaType.equalsIgnoreCase("3")) {
						imageLoader.displayImage(path + "video/media/" + album.id, viewHolder.image, imageOptions);
					}
				}

				viewHolder.rlDetele.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A dog not yet created, or a document not yet uploaded, has no server
						// copy, so the row is only removed locally. Otherwise the user is asked for
						// confirmation and the document is deleted on the server first.
						if (etDog == null || !album.data.contains("/uploads/")) {
							removeDocument(position);
						} else {
							CommonMethods.showConfirmMessage(mActivity, 0, mActivity.getString(R.string.param_delete_media),
									new DialogInterface.OnClickListener() {
										@Override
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

		@Override
		public WeaponAlbum getItem(int position) {
			// Returns null for an index outside the list instead of throwing.
			return position >= 0 && position < values.size() ? values.get(position) : null;
		}

		class ViewHolder {
			public ImageView image;
			public TextView title;
			public RelativeLayout rlDetele;
		}
	}

	/**
	 * Removes from the shared list, then refills, so the adapter copy matches listDocuments again.
	 */
	public void removeDocument(int position) {
		listDocuments.remove(position);
		adapter.refill(listDocuments);
	}

	/**
	 * Saves an edited dog's fields and photo. On success it replaces the dog's entry in dog_cache,
	 * caches a scaled copy of a newly chosen photo, and closes the screen.
	 */
	class EditDog extends AsyncTask<Void, Void, Void> {

		WebResponse response;
		JSONObject jsonObj;
		String name;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			response = new WebResponse();
			// Preset to a non-200 code, so if the request throws before a response is assigned,
			// onPostExecute keeps the screen open instead of closing.
			response.code = 400;
			// The name is read in onPreExecute, which runs on the main thread, rather than in
			// doInBackground.
			name = et_name_dog.getText().toString();
		}

		@Override
		protected Void doInBackground(Void... params) {
			String url = "v2/users/" + etDog.id + "/profiles/dogs/media";

			try {

				HashMap<String, String> values = new LinkedHashMap<String, String>();
				values.put("dog[name]", name);

				if(selectedBreed >= 0){
					values.put("dog[breed]", String.valueOf(breeds.get(selectedBreed).id));
				}

				if(selectedType >= 0){
					values.put("dog[type]", String.valueOf(typeDogs.get(selectedType).id));
				}

				if( selectedSex >= 0 ) {
					values.put("dog[sex]", String.valueOf(selectedSex));
				}

				if(birthDay > 0) {
					values.put("dog[birthday]", DateUtils.longToStringDateTime("yyyy-MM-dd'T'HH:mm:ssZZZZ", birthDay));
				}

				// The photo is sent only when one is selected and it differs, ignoring case, from
				// etDog.photo. An unchanged server photo is not sent again.
				if (!TextUtils.isEmpty(selectedMediaPath) && (TextUtils.isEmpty(etDog.photo) || !(etDog.photo.equalsIgnoreCase(selectedMediaPath)))) {
					// The file field value joins getFileName() and the local path with "--".
					// PostDogMedia uses the same "--" form with the document title.
					values.put("dog[photo][file]", getFileName() + "--" + selectedMediaPath);
				}


				response = BaseWebService.getInstance(10).postFile(url, values);

				if (response.code == 200) {
					if (!TextUtils.isEmpty(response.content)) {

						jsonObj = new JSONObject(response.content);
						if (jsonObj.has("dog")) {
							JSONObject js = jsonObj.getJSONObject("dog");
							int id = js.getInt("id");
							// Rebuilds the cache, swapping in the server's copy of the entry whose
							// id matches. When the cache is empty, it holds only this dog
							// afterwards.
							String content = loadJsonFile("dog_cache");
							JSONArray array = new JSONArray();
							if (!TextUtils.isEmpty(content)) {
								JSONArray temp = new JSONArray(content);
								for (int i = 0; i < temp.length(); i++) {
									JSONObject jsCache = temp.getJSONObject(i);
									if (jsCache.getInt("id") == id) {
										array.put(js);
									} else {
										array.put(jsCache);
									}
								}
							} else {
								array.put(js);
							}

							writeJsonfile("dog_cache", array.toString());
							PreferenceUtils.saveBoolean("param_dog_added", true, mActivity);

							// The reply's photo path names the file under ROOT_PATH/profiles. A
							// scaled copy of the local photo saved there is what
							// displayPhoto(false) finds next time, with no download.
							if (js.has("photo")) {
								final JSONObject jsPhoto = js.getJSONObject("photo");
								if (jsPhoto.has("path")) {
									String path = jsPhoto.getString("path");
									String name = path.substring(path.lastIndexOf("/") + 1, path.length());
									final File dic = new File(Utils.ROOT_PATH + "/profiles", name);
									imageLoader.loadImage(file_path + selectedMediaPath, new SimpleImageLoadingListener() {
										@Override
										public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
											super.onLoadingComplete(imageUri, view, loadedImage);
											if (loadedImage != null) {
												Bitmap thumbnail = Utils.scaleDown(loadedImage, 500, false);
												Utils.saveBitmapToFile(thumbnail, dic.getPath());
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
			// Only a 200 reply closes the screen. On failure the progress dialog stays up here.
			if (response.code == 200) {
				onBackPress();
			}
		}
	}

	/**
	 * Creates a new dog. On success it appends the reply to dog_cache, then either uploads every
	 * document with the new id or closes the screen.
	 */
	class PostDog extends AsyncTask<Void, Void, Void> {

		private int id = 0;
		WebResponse response;
		JSONObject jsonObj;
		String name;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			name = et_name_dog.getText().toString();
		}

		@Override
		protected Void doInBackground(Void... params) {
			String url = "v2/users/profiles/dogs";

			HashMap<String, String> values = new LinkedHashMap<String, String>();
			values.put("dog[name]", name);

			if(selectedBreed >= 0){
				values.put("dog[breed]", String.valueOf(breeds.get(selectedBreed).id));
			}

			if(selectedType >= 0){
				values.put("dog[type]", String.valueOf(typeDogs.get(selectedType).id));
			}

			if( selectedSex >= 0 ) {
				values.put("dog[sex]", String.valueOf(selectedSex));
			}

			if(birthDay > 0) {
				values.put("dog[birthday]", DateUtils.longToStringDateTime("yyyy-MM-dd'T'HH:mm:ssZZZZ", birthDay));
			}

			if (!TextUtils.isEmpty(selectedMediaPath)) {
				values.put("dog[photo][file]", getFileName() + "--" + selectedMediaPath);
			}

			try {
				response = BaseWebService.getInstance().postFile(url, values);

				if (response.code == 200) {
					if (!TextUtils.isEmpty(response.content)) {
						jsonObj = new JSONObject(response.content);
						if (jsonObj.has("dog")) {
							JSONObject js = jsonObj.getJSONObject("dog");
							// id stays 0 when the reply has no "dog" object, and onPostExecute
							// then treats the save as failed.
							id = js.getInt("id");
							String content = loadJsonFile("dog_cache");
							JSONArray array;
							if (!TextUtils.isEmpty(content)) {
								array = new JSONArray(content);
							} else {
								array = new JSONArray();
							}
							// A new dog is appended without checking for an existing entry with
							// the same id.
							array.put(js);

							writeJsonfile("dog_cache", array.toString());

							if (js.has("photo")) {
								final JSONObject jsPhoto = js.getJSONObject("photo");
								if (jsPhoto.has("path")) {
									String path = jsPhoto.getString("path");
									String name = path.substring(path.lastIndexOf("/") + 1, path.length());
									final File dic = new File(Utils.ROOT_PATH + "/profiles", name);
									imageLoader.loadImage(file_path + selectedMediaPath, new SimpleImageLoadingListener() {
										@Override
										public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
											super.onLoadingComplete(imageUri, view, loadedImage);
											if (loadedImage != null) {
												Bitmap thumbnail = Utils.scaleDown(loadedImage, 500, false);
												Utils.saveBitmapToFile(thumbnail, dic.getPath());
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

			} catch (Exception e) {
				Logger.e(TAG, "Exception", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// With documents to send, the progress dialog stays up, and the last successful
			// PostDogMedia closes the screen. Every document is uploaded here, since a new dog has
			// none on the server.
			if (response != null && response.code == 200 && id != 0) {
				PreferenceUtils.saveBoolean("param_dog_added", true, mActivity);
				int size = listDocuments.size();
				if (size > 0) {
					pendingUploadIds = new ArrayList<String>();
					for (int i = 0; i < size; i++) {
						WeaponAlbum album = listDocuments.get(i);
						new PostDogMedia(id, album).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						// Ids are added right after each task starts. The tasks' onPostExecute
						// runs on the main thread, after this loop has finished, so every id is in
						// the list before any is removed.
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
	 * Uploads one document for the dog with the given id, resending the form fields with it. It
	 * then stores a local copy and thumbnail under the app's folders and appends the server's
	 * media entry to dog_cache.
	 */
	class PostDogMedia extends AsyncTask<Void, Void, Void> {

		private WeaponAlbum album;
		WebResponse response;
		JSONObject jsonObj;
		String name;
		private int id = 0;

		public PostDogMedia(int id, WeaponAlbum album) {
			this.id = id;
			this.album = album;
			// Runs in the constructor, on the main thread, because doInBackground may not touch
			// the EditText.
			name = et_name_dog.getText().toString();
		}

		@Override
		protected Void doInBackground(Void... params) {
			String url = "v2/users/" + id + "/profiles/addpicdogs/media";

			HashMap<String, String> values = new LinkedHashMap<String, String>();
			values.put("dog[name]", name);

			if(selectedBreed >= 0){
				values.put("dog[breed]", String.valueOf(breeds.get(selectedBreed).id));
			}

			if(selectedType >= 0){
				values.put("dog[type]", String.valueOf(typeDogs.get(selectedType).id));
			}

			if( selectedSex >= 0 ) {
				values.put("dog[sex]", String.valueOf(selectedSex));
			}

			if(birthDay > 0) {
				values.put("dog[birthday]", DateUtils.longToStringDateTime("yyyy-MM-dd'T'HH:mm:ssZZZZ", birthDay));
			}
			values.put("dog[medias][1000][file]", album.title + "--" + album.data);

			try {
				response = BaseWebService.getInstance(10).postFile(url, values);
				if (response.code == 200) {
					if (!TextUtils.isEmpty(response.content)) {
						jsonObj = new JSONObject(response.content);
						if (jsonObj.has("dog")) {
							JSONObject js = jsonObj.getJSONObject("dog");
							if (js.has("medias")) {
								JSONObject obj = js.getJSONObject("medias");
								if (obj.has("lastpic")) {
									JSONObject lastpic = obj.getJSONObject("lastpic");
									if (lastpic.has("path")) {
										String path = lastpic.getString("path");
										// Name stem without extension, e.g. ".../abc123.jpg" gives
										// "abc123". A path with no '.' after its last '/' keeps
										// its whole last segment.
										String name = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".") > path.lastIndexOf("/") ? path.lastIndexOf(".") : path.length());
										File dic = null;
										File dic_thumb = null;
										String pathThumb = "content://media/external/";
										int type = lastpic.getInt("type");
										// The reply's type decides where the local copy goes. 100
										// gives images/<stem>.jpeg with a MediaStore image
										// thumbnail, 101 gives videos/<stem>.mp4 with a video
										// thumbnail, and any other type gives pdfs/<stem>.pdf with
										// no thumbnail.
										if (type == 100) {
											dic = new File(Utils.ROOT_PATH + "/images", name + ".jpeg");
											pathThumb = pathThumb + "images/media/" + album.id;
											dic_thumb = new File(Utils.ROOT_PATH + "/images", name + "_thumb.jpeg");
										} else if (type == 101) {
											dic = new File(Utils.ROOT_PATH + "/videos", name + ".mp4");
											pathThumb = pathThumb + "video/media/" + album.id;
											dic_thumb = new File(Utils.ROOT_PATH + "/videos", name + "_thumb.jpeg");
										} else {
											dic = new File(Utils.ROOT_PATH + "/pdfs", name + ".pdf");
										}

										// Copies the uploaded local file under the server's name,
										// so the adapter and the delete task find it by the server
										// path's stem.
										Utils.copyFile(album.data, dic.getPath());

										if (dic_thumb != null) {
											final String path_thumb = dic_thumb.getPath();
											imageLoader.loadImage(pathThumb, new SimpleImageLoadingListener() {
												@Override
												public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
													super.onLoadingComplete(imageUri, view, loadedImage);

													Bitmap thumbnail = Utils.scaleDown(loadedImage, 500, false);
													Utils.saveBitmapToFile(thumbnail, path_thumb);
												}
											});
										}

										// Several uploads can finish at once, and each reads,
										// changes and writes the whole cache file. Without the
										// lock, one write could drop another's appended media.
										synchronized (cacheLock) {
										String content = loadJsonFile("dog_cache");
										JSONArray arrDogs = new JSONArray(content);
										for (int i = 0; i < arrDogs.length(); i++) {
											JSONObject jsDogs = arrDogs.getJSONObject(i);
											if (jsDogs.has("id")) {
												int dogId = jsDogs.getInt("id");
												if (id == dogId) {
													// The media entry is appended only to a cached dog
													// that already has a "medias" array. An entry
													// without one is written back unchanged.
													if (jsDogs.has("medias")) {
														jsDogs.getJSONArray("medias").put(lastpic);
													}
												}
											}
										}
										writeJsonfile("dog_cache", arrDogs.toString());
										}
									}
								}
							}

							PreferenceUtils.saveBoolean("param_dog_added", true, mActivity);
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
			// The screen closes only once every upload started from the same click has succeeded.
			// Each success removes its album id from pendingUploadIds, and the last removal calls
			// onBackPress(), or EditDog first when editing. With no pending ids it closes right
			// away. A failed upload leaves its id in pendingUploadIds, so the screen stays open.
			if (response != null && response.code == 200) {
				if (pendingUploadIds != null && pendingUploadIds.size() > 0) {
					System.out.println("Remove Id file: " + album.id);
					pendingUploadIds.remove(album.id);

					if (pendingUploadIds.size() == 0) {
						if (etDog != null) {
							new EditDog().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
	 * Plain list adapter for the choice dialogs. It shows each string in its own row with the
	 * regular typeface.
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
			// A new row is inflated on every call, and the recycled view is not reused.
			View view = mActivity.getLayoutInflater().inflate(R.layout.alert_list_row, parent, false);
			TextView text = (TextView) view.findViewById(R.id.spinnerText);
			text.setTypeface(helevita_regular);
			text.setText(data.get(position));

			return text;
		}
	}

	@Override
	public void onBackPress() {
		// Used by the save tasks as their final step. It also hides the progress dialog they left
		// open.
		super.onBackPress();
		showProgressDialog(false);
	}

	@Override
	protected void callParamEmail() {
		super.callParamEmail();

		// The menu-bar callbacks below share one pattern: call
		// returnFragmentByName("MyProfileListFragment") first, then add the target fragment over
		// content_frame on the back stack under its own tag.
		mActivity.returnFragmentByName("MyProfileListFragment");
		GeneralEmailFragment fg = new GeneralEmailFragment();
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, fg, "GeneralEmailFragment");
		ft.addToBackStack("GeneralEmailFragment");
		ft.commit();
	}

	@Override
	protected void callParamSmartphone() {
		super.callParamSmartphone();

		mActivity.returnFragmentByName("MyProfileListFragment");
		GeneralSmartPhoneFragment fg = new GeneralSmartPhoneFragment();
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, fg, "GeneralSmartPhoneFragment");
		ft.addToBackStack("GeneralSmartPhoneFragment");
		ft.commit();
	}

	@Override
	protected void callParamAddress() {
		super.callParamAddress();

		mActivity.returnFragmentByName("MyProfileListFragment");
		ParamFavoriteFragment fg = new ParamFavoriteFragment();
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, fg, "ParamFavoriteFragment");
		ft.addToBackStack("ParamFavoriteFragment");
		ft.commit();
	}

	@Override
	protected void callParamPublication() {
		super.callParamPublication();

		mActivity.returnFragmentByName("MyProfileListFragment");
		ParamPublicationFragment fg = new ParamPublicationFragment();
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, fg, "ParamPublicationFragment");
		// Unlike the other menu targets, this one goes on the back stack with no name.
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Deletes one server document. On success it removes the row, deletes the local copy and
	 * thumbnail written by PostDogMedia, and drops the media from this dog's cache entry.
	 */
	private class DeleteMediaDoInBackground extends AsyncTask<Void, Void, Void> {

		WebResponse response;
		WeaponAlbum album;
		int position;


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

			// The fragment may have been removed while the request ran. Then no view or list is
			// touched, and the cache is not updated either.
			if (isAdded()) {
				showProgressDialog(false);
				if (response != null && response.code == 200) {
					removeDocument(position);
					String path = album.data;
					// Same stem rule and folders as PostDogMedia, so the deleted files are the
					// ones it created for this server path.
					String name = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".") > path.lastIndexOf("/") ? path.lastIndexOf(".") : path.length());
					File dic = null, dic_thumb = null;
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
						String content = loadJsonFile("dog_cache");
						if (!TextUtils.isEmpty(content)) {
							JSONArray array = new JSONArray(content);
							JSONArray newArray = new JSONArray();
							if (array != null && array.length() > 0) {
								for (int i = 0; i < array.length(); i++) {
									JSONObject jsObject = array.getJSONObject(i);
									// Only the entry whose id equals etDog.id is filtered. Every
									// other dog is copied over unchanged.
									if(jsObject.getInt("id") == etDog.id){
										JSONArray newMedias = new JSONArray();
										JSONArray medias = jsObject.getJSONArray("medias");
										for (int j = 0; j < medias.length(); j++){
											JSONObject jsMedia  = medias.getJSONObject(j);
											// Cached medias are matched by their server id
											// (id_server), not by the MediaStore id held in
											// album.id.
											if(!jsMedia.getString("id").equalsIgnoreCase(album.id_server)){
												newMedias.put(jsMedia);
											}
										}
										jsObject.put("medias", newMedias);
									}
									newArray.put(jsObject);
								}
								writeJsonfile("dog_cache", newArray.toString());
								PreferenceUtils.saveBoolean("param_dog_added", true, mActivity);
							}
						}
					}catch (Exception ex){
						System.out.println(ex.toString());
					}
				}
			}
		}

		public void getWebserviceDetails() {
			try {
				// The URL is built from album.id_server, the server's id for the document.
				String queryUrl = "v2/users/" + album.id_server + "/profile/dog/media";
				response = BaseWebService.getInstance().delete(queryUrl);

				switch (response.code) {
					case HttpURLConnection.HTTP_OK:
						break;
					// A 503 reply finishes the activity and starts MaintenanceActivity as a new
					// task that clears the old one.
					case HttpURLConnection.HTTP_UNAVAILABLE:
						mActivity.finish();
						Intent intent = new Intent(mActivity, MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						break;
					default:
						// Any other code shows the reply body as the message, or a generic error
						// when the body is empty.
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
