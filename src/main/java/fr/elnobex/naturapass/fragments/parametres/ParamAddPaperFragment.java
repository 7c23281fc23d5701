/*
 * Lets the user create a new profile paper or edit an existing one, made of a name, a text and at
 * most one photo. The Paper comes from the fragment arguments or the saved state. When it is
 * present, display() fills the fields, shows its first document's photo and locks fields according
 * to paper.type. A dialog starts the camera or the gallery; onActivityResult keeps a picked photo
 * that passes the size check in selectedMediaPath, and displayPhoto shows it. The validate button
 * runs PostPager with no paper or EditPaper with one; each posts the fields and file, updates the
 * "paper_cache" JSON file, saves a scaled copy of the photo under ROOT_PATH/profiles and goes back
 * on HTTP 200.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Paper;
import fr.elnobex.naturapass.bean.WeaponAlbum;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.services.BaseWebService;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParamAddPaperFragment extends ParamBaseFragment
        implements View.OnClickListener {

    /**
     * Used as the tag for every Logger.e call in this class.
     */
    private static final String TAG = "ParamAddPagerFragment";
    private TextView tvTitle, tv_title_pager, tv_des_pager;
    private EditText et_name_paper, et_des_paper;
    private LinearLayout btnInsertPhoto, rlPhoto;

    /**
     * Holds either a server-relative path taken from paper.documents or an absolute local path
     * from the camera or gallery; the flag passed to displayPhoto tells which. PostPager and
     * EditPaper read it to decide whether a file is uploaded.
     */
    private String selectedMediaPath;
    /**
     * Camera output path kept until the camera result arrives, so a cancelled or oversized capture
     * leaves the current selection untouched.
     */
    private String pendingMediaPath;
    private static final int CAMERA_PHOTO_REQUEST = 1889;
    /**
     * Gives 2889, so onActivityResult can tell gallery results from camera results (1889).
     */
    private static final int GALLERY_PHOTO_REQUEST = CAMERA_PHOTO_REQUEST + 1000;

    private DisplayImageOptions imageOptions;

    private RelativeLayout rlValider, rlPhotoSelected, rlEditPhoto;

    /**
     * Null means create mode and a non-null paper means edit mode; onClick picks the upload task
     * from this.
     */
    private Paper paper;

    private ImageView ivSelectedPhoto;

    private Uri mImageCaptureUri;
    private final String file_path = "file:///";

    /**
     * Stores the paper under the "paper" key that onCreate reads back; passing null yields a
     * fragment in create mode.
     */
    public static ParamAddPaperFragment getInstance(Paper paper) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("paper", paper);
        ParamAddPaperFragment frag = new ParamAddPaperFragment();
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, so a paper kept by onSaveInstanceState survives
        // recreation under the same "paper" key.
        if (savedInstanceState != null) {
            paper = savedInstanceState.getParcelable("paper");
        } else {
            paper = getArguments() != null ? (Paper) getArguments()
                    .getParcelable("paper") : null;
        }

        // pdf_bg stands in while loading, for an empty URI and on failure; RGB_565 stores 2 bytes
        // per pixel instead of 4 for ARGB_8888, halving bitmap memory.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.pdf_bg)
                .showImageForEmptyUri(R.drawable.pdf_bg)
                .showImageOnFail(R.drawable.pdf_bg).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .build();

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes the same key onCreate restores from.
        savedInstanceState.putParcelable("paper", paper);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.param_add_pager, container,
                false);

        setupMenuBar(rootView, 5);
        et_name_paper = (EditText) rootView.findViewById(R.id.et_name_pager);
        et_des_paper = (EditText) rootView.findViewById(R.id.et_des);
        tv_title_pager = (TextView) rootView.findViewById(R.id.tv_title_pager);
        tv_des_pager = (TextView) rootView.findViewById(R.id.tv_des_pager);
        rlValider = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);
        ivSelectedPhoto = (ImageView) rootView.findViewById(R.id.photo_selected);

        btnInsertPhoto = (LinearLayout) rootView.findViewById(R.id.insert_photo);
        rlPhotoSelected = (RelativeLayout) rootView.findViewById(R.id.rl_photo_selected);
        rlPhoto = (LinearLayout) rootView.findViewById(R.id.rl_photo);

        tvTitle = (TextView) rootView.findViewById(R.id.edit_title_tv);
        rlEditPhoto = (RelativeLayout) rootView.findViewById(R.id.rl_edit_photo);

        // The preview starts hidden with the insert area shown; the loading listeners in
        // displayPhoto swap the two once an image has loaded.
        rlPhotoSelected.setVisibility(View.GONE);
        rlPhoto.setVisibility(View.VISIBLE);

        btnInsertPhoto.setOnClickListener(this);
        rlEditPhoto.setOnClickListener(this);
        rlValider.setOnClickListener(this);

        // In edit mode the fields are filled from the paper before setupViews runs.
        if (paper != null) {
            display();
            tvTitle.setText(mActivity.getString(R.string.param_edit_pager));
        } else {
            tvTitle.setText(mActivity.getString(R.string.param_add_pager));
        }
        setupViews(rootView, true);

        tvTitle.setTypeface(helevita_bold);
        tv_des_pager.setTypeface(helevita_bold);
        tv_title_pager.setTypeface(helevita_bold);
        return rootView;
    }

    /**
     * Requires paper to be non-null and the views to be bound. Only the first document's data is
     * used as the photo, and false tells displayPhoto that this is a server path rather than a
     * local file.
     */
    public void display(){

        et_name_paper.setText(paper.name);
        et_des_paper.setText(paper.text);
        tv_des_pager.setText(paper.title);

        ArrayList<WeaponAlbum> documents = paper.documents;
        if(documents!=null && documents.size()>0) {
            String path = documents.get(0).data;
            if (!TextUtils.isEmpty(path)) {
                selectedMediaPath = path;
                displayPhoto(false);
            }
        }

        // Type 1 locks both fields, 2 leaves only the name editable, 3 leaves only the text
        // editable, and any other type leaves both editable; EditPaper follows the same name rule
        // when it builds its request.
        switch (paper.type){
            case 1: // Pas de modification possible
                et_name_paper.setEnabled(false);
                et_des_paper.setEnabled(false);
                break;
            case 2:
                et_name_paper.setEnabled(true);
                et_des_paper.setEnabled(false);
                break;

            case 3:
                et_name_paper.setEnabled(false);
                et_des_paper.setEnabled(true);
                break;

            default:
                et_name_paper.setEnabled(true);
                et_des_paper.setEnabled(true);
                break;
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_suivant:
                InputMethodManager imm;
                // Hides the keyboard for whichever view has focus; with no focused view there is
                // nothing to hide.
                View view = mActivity.getCurrentFocus();
                if (view != null) {
                    imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // Create or edit is chosen by whether a paper was given. THREAD_POOL_EXECUTOR lets
                // the task run alongside other AsyncTasks instead of queuing on the default serial
                // executor.
                if (paper == null) {
                    new PostPager().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                } else {
                    new EditPaper().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                }

                break;
            // The insert button and the edit area over an existing photo open the same picker.
            case R.id.insert_photo:
                showDialogToSelectMedia();
                break;

            case R.id.rl_edit_photo:
                showDialogToSelectMedia();
                break;


            default:
                break;
        }
    }

    /**
     * Position 0 of the alert_post_photo_dropdown array opens the camera and position 1 the
     * gallery; any other position just closes the dialog.
     */
    public void showDialogToSelectMedia() {
        final Dialog dialog = new Dialog(mActivity);
        dialog.getWindow();
        // Must come before setContentView, since Android rejects window features requested after
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.custom_dialog);
        dialog.setCancelable(true);

        ListView lv = (ListView) dialog.findViewById(R.id.listview);

        String[] arr = getResources().getStringArray(R.array.alert_post_photo_dropdown);
        lv.setAdapter(new DialogListAdapter(new ArrayList<>(Arrays.asList(arr))));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                switch (pos) {
                    case 0:
                        /*Create media file*/
                        File imageFile = CommonMethods.getOutputMediaFile();
                        // The path goes to pendingMediaPath, not selectedMediaPath, so the current
                        // selection is replaced only after onActivityResult accepts the capture.
                        pendingMediaPath = imageFile.getAbsolutePath();

                        mImageCaptureUri = Uri
                                .fromFile(CommonMethods.getOutputMediaFile());

                        /* Start Intent */
                        Intent cameraIntent = new Intent(
                                MediaStore.ACTION_IMAGE_CAPTURE);
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                mImageCaptureUri);
                        // Started from the fragment so the result is delivered to this fragment's
                        // onActivityResult with the same request code.
                        startActivityForResult(cameraIntent, CAMERA_PHOTO_REQUEST);
                        break;
                    case 1:
                        /* Start Intent for phone storage */
                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                        // Limits the picker to image content.
                        photoPickerIntent.setType("image/*");
                        startActivityForResult(photoPickerIntent, GALLERY_PHOTO_REQUEST);
                        break;
                    default:
                        break;
                }
                // The dialog closes after any item, including unhandled positions.
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * The camera and gallery branches are checked separately and each is wrapped in its own try,
     * so a failure in one is logged without skipping the super call at the end.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            if (requestCode == CAMERA_PHOTO_REQUEST) {
                // Any result other than RESULT_CANCELED is taken as success, RESULT_OK included.
                if (resultCode != Activity.RESULT_CANCELED) {
                    // pendingMediaPath was set before the camera started; the photo is selected and
                    // shown only if it passes the upload size check.
                    if (CommonMethods.checkMediaSizeBeforeUpload(mActivity, pendingMediaPath)) {
                        selectedMediaPath = pendingMediaPath;
                        displayPhoto(true);
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "Exception", e);
        }

        // The gallery returns a content URI that CommonMethods.getPath turns into a file path; a
        // null path skips display, and an exception such as a missing data intent is logged.
        if (requestCode == GALLERY_PHOTO_REQUEST) {
            if (resultCode != Activity.RESULT_CANCELED) {
                try {
                    Uri selectedImageUri = data.getData();
                    selectedMediaPath = CommonMethods.getPath(
                            selectedImageUri, mActivity);
                    Logger.d(TAG, "GALLERY_PHOTO_REQUEST >> " + selectedMediaPath);
                    Logger.d("uri", "" + selectedMediaPath);
                    if (selectedMediaPath != null) {
                        if (CommonMethods.checkMediaSizeBeforeUpload(
                                mActivity, selectedMediaPath)) {
                            displayPhoto(true);
                        }
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "Exception", e);
                }
            }
        }

        // Called after this fragment's handling, whatever the request code.
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * True means selectedMediaPath is a local file shown directly. False means a server path: its
     * file name is looked up under ROOT_PATH/profiles, e.g. "a/b/doc.jpg" gives ROOT_PATH +
     * "/profiles/doc.jpg". If that file exists it is shown; otherwise the image is downloaded,
     * saved there and then shown.
     */
    private void displayPhoto(boolean isSDCard) {
        if (!isSDCard) {
            String name = selectedMediaPath.substring(
                    selectedMediaPath.lastIndexOf("/") + 1,
                    selectedMediaPath.length());
            final String path = Utils.ROOT_PATH + "/profiles/"
                    + name;
            final File profil = new File(path);
            // Cache hit: the file is shown without a download.
            if (profil.exists()) {

                imageLoader.displayImage(file_path + path,
                        ivSelectedPhoto, imageOptions,
                        new SimpleImageLoadingListener() {

                            @Override
                            public void onLoadingComplete(String imageUri,
                                                          View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view,
                                        loadedImage);

                                rlPhoto.setVisibility(View.GONE);
                                rlPhotoSelected.setVisibility(View.VISIBLE);
                            }

                        });
            } else {
                // Same file as path, so the downloaded copy lands exactly where the cache check
                // above looks next time.
                final String path_thumb = profil.getPath();
                imageLoader.loadImage(
                        BaseWebService.getBaseImageUrl() + selectedMediaPath,
                        new SimpleImageLoadingListener() {

                            @Override
                            public void onLoadingComplete(String imageUri,
                                                          View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view,
                                        loadedImage);
                                // The downloaded bitmap goes through Utils.scaleDown before being
                                // written to the cache file.
                                loadedImage = Utils.scaleDown(
                                        loadedImage,
                                        500F,
                                        false);
                                Utils.saveBitmapToFile(loadedImage,
                                        path_thumb);

                                // The view is filled from the file just written, the same URI the
                                // cache-hit branch uses.
                                imageLoader.displayImage(
                                        file_path + path,
                                        ivSelectedPhoto, imageOptions,
                                        new SimpleImageLoadingListener() {

                                            @Override
                                            public void onLoadingComplete(
                                                    String imageUri,
                                                    View view,
                                                    Bitmap loadedImage) {
                                                super.onLoadingComplete(
                                                        imageUri, view,
                                                        loadedImage);
                                                rlPhoto.setVisibility(View.GONE);
                                                rlPhotoSelected.setVisibility(View.VISIBLE);
                                            }

                                        });

                            }
                        });
            }
        } else {

            // Local camera or gallery file, shown directly without caching.
            String urlDisplay = file_path + selectedMediaPath;
            imageLoader.displayImage(urlDisplay, ivSelectedPhoto, imageOptions, new SimpleImageLoadingListener() {

                        @Override
                        public void onLoadingComplete(String imageUri,
                                                      View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view,
                                    loadedImage);
                            rlPhoto.setVisibility(View.GONE);
                            rlPhotoSelected.setVisibility(View.VISIBLE);
                        }

                    });
        }
    }

    /**
     * Each of these four overrides runs the base method, returns to "MyProfileListFragment" by
     * name, then adds its target fragment over content_frame with a back stack entry.
     */
    @Override
    protected void callParamEmail() {
        super.callParamEmail();
        mActivity.returnFragmentByName("MyProfileListFragment");
        GeneralEmailFragment fg = new GeneralEmailFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, GeneralEmailFragment.class.getSimpleName());
        ft.addToBackStack(GeneralEmailFragment.class.getSimpleName());
        ft.commit();
    }

    @Override
    protected void callParamSmartphone() {
        super.callParamSmartphone();
        mActivity.returnFragmentByName("MyProfileListFragment");
        GeneralSmartPhoneFragment fg = new GeneralSmartPhoneFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, GeneralSmartPhoneFragment.class.getSimpleName());
        ft.addToBackStack(GeneralSmartPhoneFragment.class.getSimpleName());
        ft.commit();
    }

    @Override
    protected void callParamAddress() {
        super.callParamAddress();
        mActivity.returnFragmentByName("MyProfileListFragment");
        ParamFavoriteFragment fg = new ParamFavoriteFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, ParamFavoriteFragment.class.getSimpleName());
        ft.addToBackStack(ParamFavoriteFragment.class.getSimpleName());
        ft.commit();
    }

    @Override
    protected void callParamPublication() {
        super.callParamPublication();
        mActivity.returnFragmentByName("MyProfileListFragment");
        ParamPublicationFragment fg = new ParamPublicationFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, ParamPublicationFragment.class.getSimpleName());
        // Unlike the other three, this entry has no name, so a pop by name cannot target it.
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * One row per string of the dropdown array; getView inflates a fresh alert_list_row for every
     * call and does not reuse the recycled view.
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
            // The id is the position, matching the switch positions in showDialogToSelectMedia.
            return i;
        }

        @Override
        public View getView(int position, View recycle, ViewGroup parent) {

            final LayoutInflater inflater = mActivity.getLayoutInflater();
            View rowView = inflater.inflate(R.layout.alert_list_row, parent, false);
            TextView text = (TextView) rowView.findViewById(R.id.spinnerText);
            text.setTypeface(helevita_regular);
            text.setText(data.get(position));
            return text;
        }
    }


    /**
     * Creates a paper. onPreExecute runs on the UI thread, so the field texts are read there for
     * doInBackground to use.
     */
    class PostPager extends AsyncTask<Void, Void, Void> {
        WebResponse response;
        JSONObject jsonObj;
        String name, desc;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
            response = new WebResponse();
            // Preset to 400 so onPostExecute stays on this screen when the request throws before
            // response is reassigned.
            response.code = HttpURLConnection.HTTP_BAD_REQUEST;

            name = et_name_paper.getText().toString();
            desc = et_des_paper.getText().toString();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            String url = "v2/users/profiles/papers";
            // LinkedHashMap keeps the fields in the order they are put, name, then text, then
            // media.
            HashMap<String, String> values = new LinkedHashMap<>();

            values.put("paper[name]", name);
            values.put("paper[text]", desc);

            if (!TextUtils.isEmpty(selectedMediaPath)) {
                // The media key uses the fixed index 1000, and the value joins getFileName() and
                // the local path with "--"; nothing is added when no photo is selected.
                values.put("paper[medias][" + 1000 + "][file]", getFileName() + "--" + selectedMediaPath);

            }

            try {
                response = BaseWebService.getInstance().postFile(url, values);

                // Any code other than 200 shows an error toast; exceptions, including JSON parse
                // errors, are only logged.
                if (response.code == HttpURLConnection.HTTP_OK) {
                    if (!TextUtils.isEmpty(response.content)) {
                        jsonObj = new JSONObject(response.content);
                        if (jsonObj.has("paper")) {
                            JSONObject js = jsonObj.getJSONObject("paper");
                            // paper_cache holds a JSON array of papers; the new paper object from
                            // the server is appended, starting from an empty array when the file
                            // has no content. The param_paper_added flag is then set to true.
                            String content = loadJsonFile("paper_cache");
                            JSONArray array;
                            if (!TextUtils.isEmpty(content)) {
                                array = new JSONArray(content);
                            } else {
                                array = new JSONArray();
                            }
                            array.put(js);
                            writeJsonfile("paper_cache", array.toString());
                            PreferenceUtils.saveBoolean("param_paper_added", true, mActivity);

                            // The file name from the first media's server path matches the name
                            // display(false) later derives from that path, so the local photo
                            // saved here under ROOT_PATH/profiles is found by the cache branch
                            // without a download.
                            if (js.has("medias")) {
                                JSONArray jsMedias = js.getJSONArray("medias");
                                if (jsMedias != null && jsMedias.length() > 0) {

                                    JSONObject jsPhoto = jsMedias.getJSONObject(0);
                                    if (jsPhoto.has("path")) {
                                        String path = jsPhoto.getString("path");
                                        String name = path.substring(path.lastIndexOf("/") + 1, path.length());
                                        final File dic = new File(Utils.ROOT_PATH + "/profiles", name);

                                        // loadImage is asynchronous, so the save may finish after
                                        // the task returns; a null bitmap is skipped.
                                        imageLoader.loadImage(file_path  + selectedMediaPath, new SimpleImageLoadingListener() {
                                            @Override
                                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                                super.onLoadingComplete(imageUri, view, loadedImage);
                                                if (loadedImage != null) {
                                                    loadedImage = Utils.scaleDown(
                                                            loadedImage,
                                                            500F,
                                                            false);
                                                    Utils.saveBitmapToFile(loadedImage, dic.getPath());
                                                }
                                            }
                                        });
                                    }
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
            showProgressDialog(false);
            // The screen is left only on 200; otherwise the entries stay for another attempt.
            if (response.code == HttpURLConnection.HTTP_OK) {
                onBackPress();
            }

        }
    }


    /**
     * Edits an existing paper with the same steps as PostPager, but posts to a URL built from
     * paper.id and replaces the cached entry instead of appending.
     */
    class EditPaper extends AsyncTask<Void, Void, Void> {
        WebResponse response;
        JSONObject jsonObj;
        String name, desc;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
            response = new WebResponse();
            response.code = HttpURLConnection.HTTP_BAD_REQUEST;

            name = et_name_paper.getText().toString();
            desc = et_des_paper.getText().toString();

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // For paper.id 42 this gives "v2/users/42/profiles/papers/media".
            String url = "v2/users/" + paper.id + "/profiles/papers/media";
            try {
                HashMap<String, String> values = new LinkedHashMap<>();
                // Types whose name field is editable (all but 1 and 3) send the typed name; types
                // 1 and 3 resend the stored paper.name, whatever the name field shows.
                if(paper.type!=1 && paper.type!=3)
                    values.put("paper[name]", name);
                else
                    values.put("paper[name]", paper.name);
                // The text is always sent as typed, even when its field is disabled for types 1
                // and 2.
                values.put("paper[text]", desc);

                // With existing documents, media is sent only when the selection differs, ignoring
                // case, from the first document's stored path, so an unchanged photo is not
                // uploaded again; with no documents any non-empty selection is sent.
                ArrayList<WeaponAlbum> documents = paper.documents;
                if (documents != null && documents.size() > 0) {
                    String path = documents.get(0).data;
                    if (!TextUtils.isEmpty(selectedMediaPath)) {

                        if(!selectedMediaPath.equalsIgnoreCase(path))
                        values.put("paper[medias][" + 1000 + "][file]", getFileName() + "--" + selectedMediaPath);
                    }

                } else {
                    if (!TextUtils.isEmpty(selectedMediaPath)) {
                        values.put("paper[medias][" + 1000 + "][file]", getFileName() + "--" + selectedMediaPath);
                    }
                }


                response = BaseWebService.getInstance(10).postFile(url, values);

                if (response.code == HttpURLConnection.HTTP_OK) {
                    if (!TextUtils.isEmpty(response.content)) {
                        jsonObj = new JSONObject(response.content);
                        if (jsonObj.has("paper")) {
                            JSONObject js = jsonObj.getJSONObject("paper");
                            // Cache entries whose id matches the returned paper are replaced in
                            // place and the rest kept in order; if no entry matches, the edited
                            // paper is not added, and an empty cache becomes an array holding just
                            // this paper.
                            int id = js.getInt("id");
                            String content = loadJsonFile("paper_cache");
                            JSONArray array = new JSONArray();
                            if (!TextUtils.isEmpty(content)) {
                                JSONArray temp = new JSONArray(content);
                                for (int i = 0; i < temp.length(); i++) {

                                    JSONObject jsCache = temp.getJSONObject(i);
                                    if (jsCache.getInt("id") == id) {
                                        array.put(js);
                                    }else{
                                        array.put(jsCache);
                                    }
                                }
                            } else {
                                array.put(js);
                            }
                            writeJsonfile("paper_cache", array.toString());
                            PreferenceUtils.saveBoolean("param_paper_added", true, mActivity);

                            // Same local thumbnail save as in PostPager, under the file name from
                            // the first media's server path.
                            if (js.has("medias")) {
                                JSONArray jsMedias = js.getJSONArray("medias");
                                if (jsMedias != null && jsMedias.length() > 0) {

                                    JSONObject jsPhoto = jsMedias.getJSONObject(0);
                                    if (jsPhoto.has("path")) {
                                        String path = jsPhoto.getString("path");
                                        String name = path.substring(path.lastIndexOf("/") + 1, path.length());
                                        final File dic = new File(Utils.ROOT_PATH + "/profiles", name);
                                        imageLoader.loadImage(file_path  + selectedMediaPath, new SimpleImageLoadingListener() {
                                            @Override
                                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                                super.onLoadingComplete(imageUri, view, loadedImage);
                                                if(loadedImage!=null){
                                                    loadedImage = Utils.scaleDown(
                                                            loadedImage,
                                                            500F,
                                                            false);
                                                    Utils.saveBitmapToFile(loadedImage, dic.getPath());
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                } else {
                    showToast(R.string.common_request_error);
                }
            } catch (Exception ex) {
                // Logged at debug level with the task's class name as tag, unlike PostPager's
                // error-level log.
                Logger.d(getClass().getName(), "", ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            showProgressDialog(false);
            // Goes back only on 200, leaving the form open after a failed edit.
            if (response.code == HttpURLConnection.HTTP_OK) {
                onBackPress();
            }
        }
    }
}
