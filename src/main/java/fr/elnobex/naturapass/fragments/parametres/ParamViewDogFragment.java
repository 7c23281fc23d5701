/*
 * Shows a read-only detail screen for one Dog: its name, sex, breed, type and birthday, a profile
 * photo, and a grid of attached documents. The Dog arrives in the fragment arguments under "dog"
 * and is saved and restored under the same key when the fragment is recreated. onCreateView finds
 * the views, builds the image options and the grid adapter, and then calls display() to bind the
 * data, so display() needs all of them set first. Photos and grid items use a local copy under
 * Utils.ROOT_PATH when one exists; otherwise they load from BaseWebService's image URL, and
 * tapping an item downloads the full file before opening a viewer. The callParam overrides go back
 * to the profile list and then add another settings fragment to content_frame.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.VideoActivity;
import fr.elnobex.naturapass.activity.ViewPhotoActivity;
import fr.elnobex.naturapass.bean.Dog;
import fr.elnobex.naturapass.bean.WeaponAlbum;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.Downloader;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightGridView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Read-only dog screen inside the settings flow; menu handling and the shared imageLoader, fonts
 * and mActivity come from ParamBaseFragment.
 */
public class ParamViewDogFragment extends ParamBaseFragment {

    private TextView tvTitle;
    private TextView tvDocument;
    private TextView tvType;

    private TextView tvTypeValue;

    private TextView tvBreed;

    private TextView tvBreedValue;

    private ImageView ivImage;

    private TextView tvSex;

    private TextView tvSexValue;

    private TextView tvBirthdayValue;

    private TextView tvBirthday;

    private ExpandableHeightGridView gridView;
    /**
     * Created empty in onCreateView and filled once by display(); the adapter gets a copy of it
     * through refill.
     */
    private ArrayList<WeaponAlbum> listDocuments;
    private WeaponAdapter adapter;

    /**
     * Shared by the profile photo and every grid cell, and built in onCreateView, so it is null
     * before the view exists.
     */
    private DisplayImageOptions imageOptions;

    /**
     * Source of all bound data. display() reads etDog.name without a null check, so the fragment
     * must be given a non-null Dog.
     */
    private Dog etDog;


    /**
     * Prefix that turns an absolute local path into the URI passed to the image loader and to
     * ViewPhotoActivity.
     */
    private final String file_path = "file:///";

    /**
     * Stores the Dog as a Parcelable under "dog", the same key that onCreate and
     * onSaveInstanceState read and write.
     */
    public static ParamViewDogFragment getInstance(Dog dog) {
        Bundle args = new Bundle();
        args.putParcelable("dog", dog);

        ParamViewDogFragment frag = new ParamViewDogFragment();
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is read before the arguments, so the restored Dog is used after recreation;
        // with no arguments etDog stays null.
        if (savedInstanceState != null) {
            etDog = savedInstanceState.getParcelable("dog");
        } else {
            etDog = getArguments() != null ? getArguments().getParcelable("dog") : null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putParcelable("dog", etDog);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.param_view_dog_layout, container, false);

        gridView = (ExpandableHeightGridView) rootView.findViewById(R.id.lst_documents);

        tvTitle = (TextView) rootView.findViewById(R.id.edit_title_tv);
        tvDocument = (TextView) rootView.findViewById(R.id.tv_document);
        tvType = (TextView) rootView.findViewById(R.id.tv_type_dog);
        tvTypeValue = (TextView) rootView.findViewById(R.id.type_value);
        ivImage = (ImageView) rootView.findViewById(R.id.image);
        tvBreed = (TextView) rootView.findViewById(R.id.breed);
        tvBreedValue = (TextView) rootView.findViewById(R.id.breed_value);
        tvSex = (TextView) rootView.findViewById(R.id.tv_sex);
        tvSexValue = (TextView) rootView.findViewById(R.id.sex_value);

        tvBirthday = (TextView) rootView.findViewById(R.id.tv_birthday);
        tvBirthdayValue = (TextView) rootView.findViewById(R.id.birtday_value);

        gridView.setExpanded(true);

        // Every failure case shows empty_photo. Images are cached in memory and on disk, and
        // RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4, which halves bitmap memory.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.empty_photo)
                .showImageForEmptyUri(R.drawable.empty_photo)
                .showImageOnFail(R.drawable.empty_photo)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();


        setupMenuBar(rootView, 5);
        // The grid adapter starts with an empty list; display() adds the dog's documents later.
        listDocuments = new ArrayList<WeaponAlbum>();
        adapter = new WeaponAdapter(mActivity, listDocuments);
        gridView.setAdapter(adapter);

        setupViews(rootView, true);


        tvTitle.setTypeface(helevita_bold);
        tvDocument.setTypeface(helevita_bold);
        tvType.setTypeface(helevita_bold);
        tvSex.setTypeface(helevita_bold);
        tvBreed.setTypeface(helevita_bold);
        tvBirthday.setTypeface(helevita_bold);
        // Must run last, because display() uses the views, imageOptions, listDocuments and the
        // adapter set up above.
        display();

        return rootView;
    }


    private void display() {

        // Bind data
        tvTitle.setText(etDog.name);
        // A negative sex leaves the layout's default text. Otherwise the array index is shifted by
        // one: sex 0 reads element 1 and sex 1 reads element 2, so element 0 is never shown here.
        if (etDog.sex >= 0) {
            String[] sexValue = mActivity.getResources().getStringArray(R.array.sex_dog_dropdown);
            tvSexValue.setText(sexValue[etDog.sex + 1]);
        }

        // Documents are appended to listDocuments, and refill gives the adapter its own copy.
        // Because listDocuments is new on each onCreateView, entries are not duplicated.
        if (etDog.documents != null) {
            listDocuments.addAll(etDog.documents);
            adapter.refill(listDocuments);
        }


        final String selectedMediaPath = etDog.photo;

        if (!TextUtils.isEmpty(selectedMediaPath)) {
            // Takes the text after the last '/': "/uploads/abc.jpg" gives "abc.jpg", which is
            // cached as ROOT_PATH + "/profiles/abc.jpg". With no '/', lastIndexOf returns -1, so
            // the whole string is used.
            String name = selectedMediaPath.substring
                    (selectedMediaPath.lastIndexOf("/") + 1, selectedMediaPath.length());
            final String path = Utils.ROOT_PATH + "/profiles/" + name;
            final File profile = new File(path);
            // A cached copy is shown directly; otherwise the photo is fetched from the server and
            // cached before it is shown.
            if (profile.exists()) {
                imageLoader.displayImage(file_path + path, ivImage, imageOptions);
            } else {
                // Same location as path, taken from the File built from it.
                final String path_thumb = profile.getPath();
                imageLoader.loadImage(BaseWebService.getBaseImageUrl()
                        + selectedMediaPath, new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        // Scales the downloaded bitmap with Utils.scaleDown(…, 500, false) and
                        // writes it to the profile path, so later visits find it locally; it is
                        // then shown from that local file.
                        Utils.saveBitmapToFile(Utils.scaleDown(loadedImage, 500, false), path_thumb);
                        imageLoader.displayImage(file_path + path,
                                ivImage, imageOptions);
                    }
                });
            }


            // The viewer always receives the local file URI, never the server URL.
            ivImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity,
                            ViewPhotoActivity.class);
                    intent.putExtra("postImgUrl", file_path + path);
                    startActivity(intent);


                }
            });

        } else {
            // Without a photo path, the image view is removed from the layout instead of showing a
            // placeholder.
            ivImage.setVisibility(View.GONE);
        }



        // A null breed or type leaves that value text as the layout set it.
        if (etDog.breedDog != null)
            tvBreedValue.setText(etDog.breedDog.name);

        if (etDog.type != null)
            tvTypeValue.setText(etDog.type.name);

        if (!TextUtils.isEmpty(etDog.birthday)) {
            // Parses the stored timestamp with its zone offset and reformats it as day/month/year,
            // for example 7 March 2015 is shown as 07/03/2015.
            long birthDay = DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", etDog.birthday);
            tvBirthdayValue.setText(DateUtils.longToStringDateTime("dd/MM/yyyy", birthDay));
        }
    }

    @Override
    protected void callParamEmail() {
        super.callParamEmail();
        // Returns to MyProfileListFragment through the activity first, then adds the email screen
        // on top. The transaction uses add, not replace, and names the back-stack entry after the
        // tag.
        this.mActivity.returnFragmentByName("MyProfileListFragment");

        GeneralEmailFragment fg = new GeneralEmailFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager()
                .beginTransaction();
        ft.add(R.id.content_frame, fg, "GeneralEmailFragment");
        ft.addToBackStack("GeneralEmailFragment");
        ft.commit();
    }

    @Override
    protected void callParamSmartphone() {
        super.callParamSmartphone();
        // Same sequence as the email screen, but for the smartphone settings fragment.
        this.mActivity.returnFragmentByName("MyProfileListFragment");

        GeneralSmartPhoneFragment fg = new GeneralSmartPhoneFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager()
                .beginTransaction();
        ft.add(R.id.content_frame, fg, "GeneralSmartPhoneFragment");
        ft.addToBackStack("GeneralSmartPhoneFragment");
        ft.commit();
    }

    @Override
    protected void callParamAddress() {
        super.callParamAddress();
        // Same sequence, opening ParamFavoriteFragment for the address entry.
        this.mActivity.returnFragmentByName("MyProfileListFragment");

        ParamFavoriteFragment fg = new ParamFavoriteFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager()
                .beginTransaction();
        ft.add(R.id.content_frame, fg, "ParamFavoriteFragment");
        ft.addToBackStack("ParamFavoriteFragment");
        ft.commit();

    }

    @Override
    protected void callParamPublication() {
        super.callParamPublication();
        this.mActivity.returnFragmentByName("MyProfileListFragment");

        ParamPublicationFragment fg = new ParamPublicationFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager()
                .beginTransaction();
        ft.add(R.id.content_frame, fg, "ParamPublicationFragment");
        // Unlike the other three screens, this entry is added to the back stack without a name, so
        // it cannot be popped by the name "ParamPublicationFragment".
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Keeps its own values list. getCount, getItem and getView all read values rather than
     * ArrayAdapter's internal list, so replacing values in refill is what changes the grid.
     */
    public class WeaponAdapter extends ArrayAdapter<WeaponAlbum> {
        private Context context;
        private ArrayList<WeaponAlbum> values;

        public WeaponAdapter(Context context, ArrayList<WeaponAlbum> values) {
            // The resource id -1 is never used, because getView inflates album_gridview_item
            // itself.
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }



        @Override
        public int getCount() {
            return values.size();
        }

        public void refill(ArrayList<WeaponAlbum> newData) {
            // Copies newData, so later changes to the caller's list appear only after another
            // refill.
            values = new ArrayList<WeaponAlbum>(newData);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            // A new cell is inflated and its child views are cached in a ViewHolder tag; a
            // recycled cell reuses the holder it already has.
            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.album_gridview_item,
                        parent, false);

                viewHolder = new ViewHolder();
                viewHolder.image = (ImageView) convertView
                        .findViewById(R.id.grid_item_image);

                viewHolder.icon_video = (ImageView) convertView.findViewById(R.id.icon_video);
                viewHolder.icon_pdf = (ImageView) convertView.findViewById(R.id.icon_pdf);

                viewHolder.selectedView = convertView.findViewById(R.id.item_selected);
                // Hidden at creation; each bind sets the final visibility from album.selected.
                viewHolder.selectedView.setVisibility(View.GONE);


                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final WeaponAlbum album = values.get(position);

            // A null album skips binding, so a recycled cell keeps its previous contents.
            if (album != null) {

                // Both overlay icons are reset on each bind because the cell may be recycled from
                // another media type.
                viewHolder.icon_video.setVisibility(View.GONE);
                viewHolder.icon_pdf.setVisibility(View.GONE);

                // mediaType "1" is treated as an image, "3" as a video, and anything else as a
                // PDF. mediaType must be non-null, because equalsIgnoreCase is called on it.
                if (album.mediaType.equalsIgnoreCase("1")) {

                    final String path = album.data;

                    // "/media/resize/p42.jpg" gives "p42_thumb.jpeg". The path needs a '.' after
                    // its last '/', because lastIndexOf(".") returning -1 makes substring throw.
                    final String name_thumb = path.substring(path.lastIndexOf("/") + 1,
                            path.lastIndexOf(".")) + "_thumb.jpeg";


                    final File dic = new File(Utils.ROOT_PATH
                            + "/images/" + name_thumb);

                    // A local thumbnail is used when present; otherwise the server file is loaded
                    // and scaled by imageOptions.
                    if (dic.exists()) {
                        imageLoader.displayImage(file_path + Utils.ROOT_PATH
                                + "/images/" + name_thumb, viewHolder.image, imageOptions);

                    } else {

                        imageLoader.displayImage(
                                BaseWebService.getBaseImageUrl() + path,
                                viewHolder.image, imageOptions);
                    }


                    viewHolder.image.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // The full-size local name drops the "_thumb" part: "p42.jpg" becomes
                            // "p42.jpeg" under /images.
                            String name = path.substring(path.lastIndexOf("/") + 1,
                                    path.lastIndexOf(".")) + ".jpeg";

                            final String imageUrl = Utils.ROOT_PATH
                                    + "/images/" + name;

                            final File fileDic = new File(imageUrl);

                            if (fileDic.exists()) {

                                Intent intent = new Intent(mActivity,
                                        ViewPhotoActivity.class);
                                intent.putExtra("postImgUrl", file_path + imageUrl);
                                startActivity(intent);

                            } else {

                                final String url = BaseWebService.getBaseImageUrl()
                                        + path;

                                try {
                                    // Creates the empty target file first, and the Downloader
                                    // writes into it on the thread pool, so several downloads can
                                    // run in parallel.
                                    fileDic.createNewFile();
                                    new Downloader(mActivity, url,
                                            fileDic, new Downloader.Listener() {

                                        @Override
                                        public void onDownloadComplete(boolean onFinish) {
                                            // The viewer opens only when the download reports
                                            // success.
                                            if (onFinish) {
                                                Intent intent = new Intent(mActivity,
                                                        ViewPhotoActivity.class);
                                                intent.putExtra("postImgUrl", file_path + imageUrl);
                                                startActivity(intent);
                                            }

                                        }
                                    })
                                            .executeOnExecutor(
                                                    AsyncTask.THREAD_POOL_EXECUTOR);

                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }

                            }

                        }
                    });

                } else if (album.mediaType.equalsIgnoreCase("3")) {

                    final String path = album.data;

                    final String name_thumb = path.substring(path.lastIndexOf("/") + 1,
                            path.lastIndexOf(".")) + "_thumb.jpeg";


                    // Video thumbnails use the same naming as images but are stored under /videos.
                    final File dic = new File(Utils.ROOT_PATH
                            + "/videos/" + name_thumb);

                    if (dic.exists()) {
                        imageLoader.displayImage(file_path + Utils.ROOT_PATH
                                + "/videos/" + name_thumb, viewHolder.image, imageOptions);

                    } else {

                        imageLoader.displayImage(
                                BaseWebService.getBaseImageUrl() + path,
                                viewHolder.image, imageOptions);

                    }

                    // The play icon marks the cell as a video.
                    viewHolder.icon_video.setVisibility(View.VISIBLE);
                    viewHolder.image.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {


                            // Copied into a local variable because the else branch rewrites it for
                            // the server URL.
                            String path = album.data;

                            // "p42.jpg" becomes "p42.mp4" in the local videos folder.
                            String name = path.substring(path.lastIndexOf("/") + 1,
                                    path.lastIndexOf(".")) + ".mp4";


                            final String videoUrl = Utils.ROOT_PATH
                                    + "/videos/" + name;

                            final File fileDic = new File(videoUrl);

                            if (fileDic.exists()) {
                                Intent intent = new Intent(mActivity,
                                        VideoActivity.class);
                                intent.putExtra("url", videoUrl);
                                startActivity(intent);

                            } else {

                                // The server keeps the video under an "mp4" folder instead of "resize"
                                path = path.replace("resize", "mp4");
                                // "/media/resize/p42.jpg" becomes "/media/mp4/p42.jpg" and then
                                // the base URL plus "/media/mp4/p42.mp4". replace changes every
                                // occurrence of "resize", not only the first.
                                final String url = BaseWebService.getBaseImageUrl() + path.substring(0, path.lastIndexOf("."))
                                        + ".mp4";

                                try {
                                    fileDic.createNewFile();
                                    new Downloader(mActivity, url,
                                            fileDic, new Downloader.Listener() {

                                        @Override
                                        public void onDownloadComplete(boolean onFinish) {
                                            if (onFinish) {

                                                Intent intent = new Intent(mActivity,
                                                        VideoActivity.class);
                                                intent.putExtra("url", videoUrl);
                                                startActivity(intent);

                                            }

                                        }
                                    })
                                            .executeOnExecutor(
                                                    AsyncTask.THREAD_POOL_EXECUTOR);

                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }


                            }

                        }
                    });

                } else {

                    // Cells that are neither image nor video show the PDF icon and a fixed
                    // drawable, loaded without imageOptions so the loader's default options apply.
                    viewHolder.icon_pdf.setVisibility(View.VISIBLE);

                    imageLoader.displayImage("drawable://2130838463", viewHolder.image);

                    viewHolder.image.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            String path = album.data;
                            String name = path.substring(path.lastIndexOf("/") + 1,
                                    path.lastIndexOf(".")) + ".pdf";
                            // The local name swaps the extension: "f.jpg" becomes "f.pdf" under
                            // /pdfs.
                            final String filePath = Utils.ROOT_PATH
                                    + "/pdfs/" + name;

                            final File fileDic = new File(filePath);

                            if (fileDic.exists()) {

                                showPdf(filePath);

                            } else {

                                // Unlike the video case, the path keeps its folders and only the
                                // extension changes to ".pdf".
                                String url = BaseWebService.getBaseImageUrl()
                                        + path.substring(0, path.lastIndexOf("."))
                                        + ".pdf";

                                try {
                                    fileDic.createNewFile();
                                    new Downloader(mActivity, url,
                                            fileDic, new Downloader.Listener() {

                                        @Override
                                        public void onDownloadComplete(boolean onFinish) {
                                            if (onFinish) {
                                                // showPdf receives the local file path once the
                                                // download succeeds, the same path used when the
                                                // file already exists.
                                                showPdf(filePath);
                                            }

                                        }
                                    })
                                            .executeOnExecutor(
                                                    AsyncTask.THREAD_POOL_EXECUTOR);

                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }


                            }


                        }
                    });
                }

                // Selection marker follows album.selected on every bind, since the view may be
                // recycled.
                viewHolder.selectedView.setVisibility(album.selected ? View.VISIBLE : View.GONE);

            }

            return convertView;
        }

        /**
         * Holds the cell's child views so recycled cells skip findViewById.
         */
        class ViewHolder {
            ImageView image;
            ImageView icon_video;
            ImageView icon_pdf;
            View selectedView;

        }

        @Override
        public WeaponAlbum getItem(int position) {
            // An out-of-range position returns null instead of throwing.
            return position >= 0 && position < values.size() ? values.get(position) : null;
        }
    }
}
