/*
 * Full-screen viewer for a post photo with the author's avatar, name and date, all taken from
 * intent extras. It first tries an original-size URL rewritten from the given one and falls back
 * to the given URL if that load fails. Each header field whose value is missing is hidden.
 */
package fr.elnobex.naturapass.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import fr.elnobex.naturapass.R;
import fr.jaldalia.widget.TouchImageView;

public class ViewPhotoActivity extends Activity {

    /**
     * Also used by the failure callback for the fallback load.
     */
    ImageLoader imageLoader = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.post_fullscreen_layout);

        RelativeLayout close_layout = (RelativeLayout) findViewById(R.id.top_right);
        TextView close_tv = (TextView) findViewById(R.id.close_tv);
        TextView username_tv = (TextView) findViewById(R.id.username_tv);
        TextView date_dialog_tv = (TextView) findViewById(R.id.date_tv);
        final TouchImageView detail_image = (TouchImageView) findViewById(R.id.detail_image);
        ImageView dialog_profile_image = (ImageView) findViewById(R.id.dialog_profile_image);


        // The regular face goes to the close label and date, the bold face to the name.
        Typeface helevita_regular = Typeface.createFromAsset(getAssets(), "HelveticaNeue-Roman.otf");
        Typeface helevita_bold = Typeface.createFromAsset(getAssets(), "helveticaneue-bold-webfont.ttf");

        close_tv.setTypeface(helevita_regular);
        username_tv.setTypeface(helevita_bold);
        date_dialog_tv.setTypeface(helevita_regular);

        // Options for the full-size photo
        final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.empty_photo)
                .showImageForEmptyUri(R.drawable.empty_photo)
                .showImageOnFail(R.drawable.empty_photo)
                .cacheInMemory(false)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // A corner radius of half the avatar dimension makes a square view round. Unlike the
        // photo, the avatar is kept in memory.
        DisplayImageOptions avatarOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer((int) getResources().getDimension(R.dimen.mur_detail_post_image_wh) / 2))
                .showImageOnLoading(R.drawable.avatar_circle)
                .showImageForEmptyUri(R.drawable.avatar_circle)
                .showImageOnFail(R.drawable.avatar_circle)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        imageLoader = ImageLoader.getInstance();
        // getExtras() and postImgUrl must be non-null, since both are dereferenced unchecked; the
        // other three values may be missing.
        final String profileImgUrl = getIntent().getExtras().getString("profileImgUrl");
        final String postImgUrl = getIntent().getExtras().getString("postImgUrl");
        String fullName = getIntent().getExtras().getString("fullName");
        String createdDate = getIntent().getExtras().getString("createdDate");

        String orignalUrl = postImgUrl;
        // resize/ takes precedence over thumb/, and replace swaps every occurrence, e.g.
        // .../thumb/p.jpg becomes .../original/p.jpg. A URL with neither marker is used as is.
        if (postImgUrl.contains("resize/")) {
            orignalUrl = postImgUrl.replace("resize/", "original/");
        } else if (postImgUrl.contains("thumb/")) {
            orignalUrl = postImgUrl.replace("thumb/", "original/");
        }
        imageLoader.displayImage(orignalUrl, detail_image, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            // The fallback call has no listener, so at most one retry happens. When no rewrite
            // occurred, it retries the same address.
            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                // Fall back to the given url when the original can't be loaded
                imageLoader.displayImage(postImgUrl, detail_image, options);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {

            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });

        // The literal text "null" counts as missing, like an empty or absent value; the same rule
        // applies to the name and date.
        if (TextUtils.isEmpty(profileImgUrl) || profileImgUrl.equals("null")) {
            dialog_profile_image.setVisibility(View.GONE);
        } else {
            imageLoader.displayImage(profileImgUrl, dialog_profile_image, avatarOptions);
        }

        if (TextUtils.isEmpty(fullName) || fullName.equals("null")) {
            username_tv.setVisibility(View.GONE);
        } else {
            username_tv.setText(fullName);
        }

        if (TextUtils.isEmpty(createdDate) || createdDate.equals("null")) {
            date_dialog_tv.setVisibility(View.GONE);
        } else {
            date_dialog_tv.setText(createdDate);
        }

        close_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Activity's default back handling finishes the screen, the same as the back key.
                onBackPressed();
            }
        });
    }

    /**
     * onStart and onStop only delegate to Activity.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
