/*
 * Shows one Paper on a settings screen: its name, an optional title in upper case, optional text,
 * and the first attached document as an image. The Paper comes in as an argument from getInstance
 * and is restored from saved state when the fragment is recreated. onCreateView binds the views,
 * builds the image options and then calls display. The image is read from a file under
 * Utils.ROOT_PATH/profiles if one exists; otherwise it is downloaded, scaled, saved there and
 * shown from disk. Each of the four menu callbacks calls returnFragmentByName with
 * "MyProfileListFragment", then adds another settings fragment over the content frame.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.ViewPhotoActivity;
import fr.elnobex.naturapass.bean.Paper;
import fr.elnobex.naturapass.bean.WeaponAlbum;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.services.BaseWebService;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class ParamViewPaperFragment extends ParamBaseFragment {

    private TextView tvTitle;
    private ImageView ivImage;
    private TextView tvTypeValue;
    private TextView tv_description_title;
    private Paper paper;
    private DisplayImageOptions imageOptions;
    /**
     * Prefix put in front of absolute local paths so the image loader reads them as file URIs
     * instead of network URLs.
     */
    private final String file_path = "file:///";


    /**
     * Stores the Paper under the "paper" key, the same key onCreate and onSaveInstanceState use.
     */
    public static ParamViewPaperFragment getInstance(Paper paper) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("paper", paper);
        ParamViewPaperFragment fg = new ParamViewPaperFragment();
        fg.setArguments(arguments);
        return fg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is checked before arguments, so a recreated fragment keeps the Paper written
        // by onSaveInstanceState. display needs a non-null paper, so the fragment must be built
        // through getInstance.
        if (savedInstanceState != null) {
            paper = savedInstanceState.getParcelable("paper");
        } else {
            paper = (Paper) (getArguments() != null ? getArguments().getParcelable("paper") : null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("paper", paper);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.param_view_paper_fragment, container, false);

        tvTitle = (TextView) rootView.findViewById(R.id.title_tv);
        tvTypeValue = (TextView) rootView.findViewById(R.id.type_value);
        tv_description_title = (TextView) rootView.findViewById(R.id.tv_description_title);
        ivImage = (ImageView) rootView.findViewById(R.id.image);

        // Every failure state shows the same placeholder, and results are cached in memory and on
        // disk. RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888.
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
        setupViews(rootView, true);
        tvTitle.setTypeface(helevita_bold);
        tv_description_title.setTypeface(helevita_bold);

        // Must run after the view lookups and the imageOptions build above, because display uses
        // both.
        display();

        return rootView;
    }

    private void display() {
        tvTitle.setText(paper.name);

        // A null or empty title or text sets its view to GONE, so it takes no space in the layout.
        if (!TextUtils.isEmpty(paper.title)) {
            tv_description_title.setText(paper.title.toUpperCase(Locale.getDefault()));
            tv_description_title.setVisibility(View.VISIBLE);
        } else {
            tv_description_title.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(paper.text)) {
            tvTypeValue.setText(paper.text);
            tvTypeValue.setVisibility(View.VISIBLE);
        } else {
            tvTypeValue.setVisibility(View.GONE);
        }


        // Only the first document is shown. A null or empty list hides the image.
        final ArrayList<WeaponAlbum> lstDocuments = paper.documents;
        if (lstDocuments != null && lstDocuments.size() > 0) {
            final String selectedMediaPath = lstDocuments.get(0).data;
            if (!TextUtils.isEmpty(selectedMediaPath)) {

                // Keeps the part after the last slash: "docs/p/abc.jpg" gives "abc.jpg". With no
                // slash, lastIndexOf returns -1 and the whole string is kept. Documents with the
                // same file name share one local file.
                final String imgName = selectedMediaPath.substring(selectedMediaPath.lastIndexOf("/") + 1, selectedMediaPath.length());
                final String path = Utils.ROOT_PATH + "/profiles/" + imgName;
                File profile = new File(path);

                // A cached local copy avoids any network request.
                if (profile.exists()) {
                    imageLoader.displayImage(file_path + path, ivImage, imageOptions);
                } else {
                    // Download the image, keep a scaled-down local copy, then show that copy
                    final String path_thumb = profile.getPath();
                    // The remote URL is the base image URL followed by the document path. Only
                    // onLoadingComplete is overridden, so a failed download writes no file and
                    // never calls displayImage. On success the bitmap is scaled with
                    // Utils.scaleDown(…, 500f, false), saved to path_thumb (the same string as
                    // path), and then shown from that file.
                    imageLoader.loadImage(BaseWebService.getBaseImageUrl() + selectedMediaPath, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            Utils.saveBitmapToFile(Utils.scaleDown(loadedImage, 500f, false), path_thumb);
                            imageLoader.displayImage(file_path + path, ivImage, imageOptions);
                        }
                    });

                }

                // The viewer always gets the local file URI, even while the download is still
                // running.
                ivImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mActivity, ViewPhotoActivity.class);
                        intent.putExtra("postImgUrl", file_path + path);
                        startActivity(intent);
                    }
                });

            } else {
                ivImage.setVisibility(View.GONE);
            }
        } else {
            ivImage.setVisibility(View.GONE);
        }
    }

    @Override
    protected void callParamEmail() {
        super.callParamEmail();
        // The new fragment is added, not replaced, over whatever returnFragmentByName leaves in
        // the frame. The back stack entry is named after its tag.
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
        // Unlike the other three callbacks, this back stack entry has no name, so it cannot be
        // popped by name.
        ft.addToBackStack(null);
        ft.commit();
    }
}
