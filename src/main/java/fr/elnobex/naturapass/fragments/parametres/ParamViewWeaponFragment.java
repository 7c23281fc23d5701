/*
 * Shows a read-only detail page for one Weapon handed over as a Parcelable: its name, type label,
 * calibre, brand, photo and a grid of attached media. onCreate restores the weapon from saved
 * state or the arguments, then onCreateView binds every view, builds the image options and the
 * adapter, and only then calls display, which needs all of them. Each photo, video or document is
 * looked up first as a local file under Utils.ROOT_PATH and otherwise fetched from the base image
 * URL. Tapping a grid item downloads the file into the matching local folder when it is missing
 * and then opens a viewer, while the menu-bar callbacks return to the profile list fragment and
 * add a settings fragment over it.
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
import fr.elnobex.naturapass.bean.Weapon;
import fr.elnobex.naturapass.bean.WeaponAlbum;
import fr.elnobex.naturapass.common.Downloader;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightGridView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ParamViewWeaponFragment extends ParamBaseFragment {

    private ImageView ivImage;
    private TextView tvTitle, tvDocument;
    private TextView tvType, tvTypeValue;
    private WeaponAdapter adapter;
    private ExpandableHeightGridView gridView;
    private ArrayList<WeaponAlbum> listDocuments;

    private TextView calibre_text, calibre_value, brand_text, brand_value;

    /**
     * Prefix that turns a local filesystem path into a file URI for the image loader and for the
     * photo viewer's "postImgUrl" extra.
     */
    private final String file_path = "file:///";

    private Weapon etWeapon;

    private DisplayImageOptions imageOptions;


    /**
     * Stores the weapon under the key "weapon", the same key that onCreate reads and
     * onSaveInstanceState writes, so the weapon survives the fragment being recreated.
     */
    public static ParamViewWeaponFragment getInstance(Weapon weapon) {
        Bundle args = new Bundle();
        args.putParcelable("weapon", weapon);
        ParamViewWeaponFragment frag = new ParamViewWeaponFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is checked before the arguments; if neither holds a weapon, etWeapon stays
        // null, and display dereferences it without a check, so this fragment needs a weapon to be
        // supplied.
        if (savedInstanceState != null) {
            etWeapon = savedInstanceState.<Weapon>getParcelable("weapon");
        } else {
            etWeapon = getArguments() != null ? getArguments().<Weapon>getParcelable("weapon") : null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The weapon is written back under the same key, so a later onCreate finds it in
        // savedInstanceState.
        savedInstanceState.putParcelable("weapon", etWeapon);
        super.onSaveInstanceState(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.param_view_weapon, container, false);
        gridView = (ExpandableHeightGridView) rootView.findViewById(R.id.lst_documents);
        tvTitle = (TextView) rootView.findViewById(R.id.edit_title_tv);
        tvDocument = (TextView) rootView.findViewById(R.id.tv_document);
        tvType = (TextView) rootView.findViewById(R.id.type);
        tvTypeValue = (TextView) rootView.findViewById(R.id.type_value);
        ivImage = (ImageView) rootView.findViewById(R.id.image);
        calibre_text = (TextView) rootView.findViewById(R.id.calibre_text);
        calibre_value = (TextView) rootView.findViewById(R.id.calibre_value);
        brand_text = (TextView) rootView.findViewById(R.id.brand_text);
        brand_value = (TextView) rootView.findViewById(R.id.brand_value);
        gridView.setExpanded(true);
        // The same placeholder is shown while loading, for an empty URI and on failure; RGB_565
        // stores 2 bytes per pixel instead of 4, halving bitmap memory for cached images.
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
        // The list starts empty and is filled by display(); the adapter is built on it first so
        // the grid is attached before any data arrives.
        listDocuments = new ArrayList<WeaponAlbum>();
        adapter = new WeaponAdapter(mActivity, listDocuments);
        gridView.setAdapter(adapter);
        setupViews(rootView, true);
        tvTitle.setTypeface(helevita_bold);
        tvDocument.setTypeface(helevita_bold);
        tvType.setTypeface(helevita_bold);
        calibre_text.setTypeface(helevita_bold);
        brand_text.setTypeface(helevita_bold);

        // Must run last, because it writes into every view bound above and uses imageOptions and
        // the adapter.
        display();
        return rootView;
    }


    private void display() {

        tvTitle.setText(etWeapon.name);
        // A negative type hides both type labels; otherwise the index is shifted by one, so type 0
        // shows types[1] and type 2 shows types[3], and entry 0 of the array is never reached from
        // here.
        if (etWeapon.type >= 0) {
            String[] types = mActivity.getResources().getStringArray(R.array.param_type_arme);
            tvTypeValue.setText(types[etWeapon.type + 1]);
        } else {
            tvTypeValue.setVisibility(View.GONE);
            tvType.setVisibility(View.GONE);
        }


        if (etWeapon.calibre != null) {
            calibre_value.setText(etWeapon.calibre.name);
        } else {
            calibre_text.setVisibility(View.GONE);
            calibre_value.setVisibility(View.GONE);
        }
        if (etWeapon.brand != null) {
            brand_value.setText(etWeapon.brand.name);
        } else {
            brand_text.setVisibility(View.GONE);
            brand_value.setVisibility(View.GONE);
        }

        // After the documents are appended, refill gives the adapter its own copy, so the adapter
        // no longer reads listDocuments itself.
        if (etWeapon.documents != null) {
            listDocuments.addAll(etWeapon.documents);
            adapter.refill(listDocuments);
        }

        String selectedMediaPath = etWeapon.photo;
        if (!TextUtils.isEmpty(selectedMediaPath)) {
            // Keeps only the part after the last slash, e.g. "users/12/photo.jpg" gives
            // "photo.jpg"; with no slash, lastIndexOf returns -1, the start becomes 0 and the
            // whole string is kept.
            String name = selectedMediaPath.substring(selectedMediaPath.lastIndexOf("/") + 1, selectedMediaPath.length());
            final String path = Utils.ROOT_PATH + "/profiles/" + name;
            final File profile = new File(path);
            // A photo already cached under profiles/ is shown straight from disk; otherwise the
            // remote image is fetched, scaled with Utils.scaleDown using 500f, written to that
            // same file, and then shown from the file, so the next visit takes the cached branch.
            if (profile.exists()) {
                imageLoader.displayImage(file_path + path, ivImage, imageOptions);
            } else {
                final String path_thumb = profile.getPath();
                imageLoader.loadImage(BaseWebService.getBaseImageUrl() + selectedMediaPath, new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingComplete(String imageUri,
                                                                  View view, final Bitmap loadedImage) {
                                        super.onLoadingComplete(imageUri, view, loadedImage);
                                        Utils.saveBitmapToFile(Utils.scaleDown(loadedImage, 500f, false), path_thumb);
                                        imageLoader.displayImage(file_path + path, ivImage, imageOptions);
                                    }
                                }
                );
            }

            // The click always passes the local file URI, whichever branch loaded the image.
            ivImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, ViewPhotoActivity.class);
                    intent.putExtra("postImgUrl", file_path + path);
                    startActivity(intent);
                }
            });

        } else {
            // With no photo path at all, the image view is removed from the layout.
            ivImage.setVisibility(View.GONE);
        }
    }


    /* menu Bar */
    @Override
    protected void callParamEmail() {
        super.callParamEmail();
        // Each menu action first asks the activity to go back to the profile list fragment, then
        // adds the chosen screen on top of it.
        mActivity.returnFragmentByName("MyProfileListFragment");
        GeneralEmailFragment fg = new GeneralEmailFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        // add rather than replace keeps the fragment underneath, and the tag plus the back-stack
        // entry let Back return to it.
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
        // Unlike the other three actions, this entry is pushed without a back-stack name.
        ft.addToBackStack(null);
        ft.commit();
    }


    /**
     * Backs the document grid with its own values list; getCount and getItem read values instead
     * of ArrayAdapter's internal list, because refill swaps values without updating the list
     * passed to super. The resource id -1 is harmless because getView inflates its own layout.
     */
    public class WeaponAdapter extends ArrayAdapter<WeaponAlbum> {

        /**
         * Holds the views of one grid item
         */
        class ViewHolder {
            ImageView image;
            ImageView icon_video;
            ImageView icon_pdf;
            View selectedView;
        }

        private Context context;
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

        public void refill(ArrayList<WeaponAlbum> newData) {
            // The data is copied, so later changes to the caller's list do not show until refill
            // is called again.
            this.values = new ArrayList<WeaponAlbum>(newData);
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // A holder is created once per inflated view and kept in its tag, so recycled views
            // skip the findViewById lookups.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.album_gridview_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.image = (ImageView) convertView.findViewById(R.id.grid_item_image);
                viewHolder.icon_video = (ImageView) convertView.findViewById(R.id.icon_video);
                viewHolder.icon_pdf = (ImageView) convertView.findViewById(R.id.icon_pdf);
                viewHolder.selectedView = convertView.findViewById(R.id.item_selected);
                viewHolder.selectedView.setVisibility(View.GONE);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final WeaponAlbum album = values.get(position);
            if (album != null) {
                // Both icons are reset on every bind, because a recycled view may still show the
                // icon of the item it held before.
                viewHolder.icon_video.setVisibility(View.GONE);
                viewHolder.icon_pdf.setVisibility(View.GONE);
                // mediaType "1" is shown as a photo, "3" as a video with its icon, and any other
                // value as a document with the pdf icon.
                if (album.mediaType.equalsIgnoreCase("1")) {
                    final String path = album.data;

                    // The thumbnail name swaps the extension for "_thumb.jpeg", e.g.
                    // "media/abc.jpg" gives "abc_thumb.jpeg"; the path needs a dot after its last
                    // slash, or substring throws StringIndexOutOfBoundsException.
                    String name_thumb = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".")) + "_thumb" + ".jpeg";
                    File dic = new File(Utils.ROOT_PATH + "/images/" + name_thumb);

                    // A local thumbnail in images/ is preferred; otherwise the grid shows the
                    // remote file at its own path.
                    if (dic.exists()) {
                        imageLoader.displayImage(file_path + Utils.ROOT_PATH + "/images/" + name_thumb, viewHolder.image, imageOptions);
                    } else {
                        imageLoader.displayImage(BaseWebService.getBaseImageUrl() + path, viewHolder.image, imageOptions);
                    }

                    viewHolder.image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The full-size local copy is "abc.jpeg" in images/; if it is missing,
                            // an empty file is created, the Downloader fills it, and the viewer
                            // opens only when the listener reports true.
                            String name = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".")) + ".jpeg";
                            final String imageUrl = Utils.ROOT_PATH + "/images/" + name;
                            final File fileDic = new File(imageUrl);
                            if (fileDic.exists()) {
                                Intent intent = new Intent(mActivity, ViewPhotoActivity.class);
                                intent.putExtra("postImgUrl", file_path + imageUrl);
                                startActivity(intent);
                            } else {
                                String url = BaseWebService.getBaseImageUrl() + path;
                                try {
                                    fileDic.createNewFile();
                                    new Downloader(mActivity, url, fileDic, new Downloader.Listener() {
                                        @Override
                                        public void onDownloadComplete(boolean onFinish) {
                                            if (onFinish) {
                                                Intent intent = new Intent(mActivity, ViewPhotoActivity.class);
                                                intent.putExtra("postImgUrl", file_path + imageUrl);
                                                startActivity(intent);
                                            }
                                        }
                                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } catch (IOException e) {
                                    // An IOException from creating the file is only printed, so
                                    // neither the download nor the viewer starts.
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else if (album.mediaType.equalsIgnoreCase("3")) {
                    final String path = album.data;
                    String name_thumb = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".")) + "_thumb" + ".jpeg";
                    File dic = new File(Utils.ROOT_PATH + "/videos/" + name_thumb);
                    if (dic.exists()) {
                        imageLoader.displayImage(file_path + Utils.ROOT_PATH + "/videos/" + name_thumb, viewHolder.image, imageOptions);
                    } else {
                        imageLoader.displayImage(BaseWebService.getBaseImageUrl() + path, viewHolder.image, imageOptions);
                    }
                    viewHolder.icon_video.setVisibility(View.VISIBLE);
                    viewHolder.image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The local video is "abc.mp4" in videos/, and unlike the photo case
                            // its path goes to VideoActivity without the file URI prefix.
                            String name = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".")) + ".mp4";
                            final String videoUrl = Utils.ROOT_PATH + "/videos/" + name;
                            final File fileDic = new File(videoUrl);
                            if (fileDic.exists()) {
                                Intent intent = new Intent(mActivity, VideoActivity.class);
                                intent.putExtra("url", videoUrl);
                                startActivity(intent);
                            } else {
                                // The remote video URL replaces every "resize" in the path with
                                // "mp4" and swaps the extension, e.g. "media/resize/abc.jpg"
                                // becomes "media/mp4/abc.mp4".
                                String path_bis = path.replace("resize", "mp4");
                                String url = BaseWebService.getBaseImageUrl() + path_bis.substring(0, path_bis.lastIndexOf(".")) + ".mp4";
                                try {
                                    fileDic.createNewFile();
                                    new Downloader(mActivity, url, fileDic, new Downloader.Listener() {
                                        @Override
                                        public void onDownloadComplete(boolean onFinish) {
                                            if (onFinish) {
                                                Intent intent = new Intent(mActivity, VideoActivity.class);
                                                intent.putExtra("url", videoUrl);
                                                startActivity(intent);
                                            }
                                        }
                                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } catch (IOException e) {
                                    // As with photos, a failure to create the file is only printed
                                    // and no player opens.
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else {
                    viewHolder.icon_pdf.setVisibility(View.VISIBLE);
                    imageLoader.displayImage("drawable://" + R.drawable.bg_doc, viewHolder.image);
                    viewHolder.image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String path = album.data;
                            // The pdf is stored as "abc.pdf" in pdfs/; the remote URL keeps the
                            // directory and swaps only the extension, e.g. "docs/abc.png" gives
                            // "docs/abc.pdf".
                            String name = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".")) + ".pdf";
                            final String filePath = Utils.ROOT_PATH + "/pdfs/" + name;
                            final File fileDic = new File(filePath);
                            if (fileDic.exists()) {
                                showPdf(filePath);
                            } else {
                                String url = BaseWebService.getBaseImageUrl() + path.substring(0, path.lastIndexOf(".")) + ".pdf";
                                try {
                                    fileDic.createNewFile();
                                    new Downloader(mActivity, url, fileDic, new Downloader.Listener() {
                                        @Override
                                        public void onDownloadComplete(boolean onFinish) {
                                            if (onFinish) {
                                                // showPdf runs only after a download that reports
                                                // success, and is used the same way for a file
                                                // already on disk.
                                                showPdf(filePath);
                                            }
                                        }
                                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
                // The selection overlay follows album.selected on every bind; a null album skips
                // the whole block, leaving the recycled view's previous contents.
                viewHolder.selectedView.setVisibility((album.selected) ? View.VISIBLE : View.GONE);
            }
            return convertView;
        }

        @Override
        public WeaponAlbum getItem(int position) {
            // Out-of-range positions return null instead of throwing, and values is read so the
            // result matches the data used by getCount.
            if (position < 0 || position >= values.size()) return null;
            return values.get(position);
        }
    }

}
