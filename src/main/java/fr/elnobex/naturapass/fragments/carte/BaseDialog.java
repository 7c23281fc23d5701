/*
 * Base Dialog that gives subclasses shared typefaces, avatar image options, a font override for a
 * view tree, screen-relative sizing and a reusable progress spinner. Both constructors set up the
 * same state; only the theme argument differs. setSizeforDialog() casts the context to
 * MainActivity, so it needs a dialog built from that activity. showProgressDialog(true) and
 * showProgressDialog(false) share one lazily created ProgressDialog.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.Logger;

public class BaseDialog extends Dialog {
    protected ProgressDialog mProgressDialog;
    protected Context mContext;

    // image loader
    protected DisplayImageOptions avatarOptions;
    protected ImageLoader imageLoader;

    // fonts
    protected Typeface helevita_regular;
    protected Typeface helevita_bold;

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;

        helevita_regular = Typeface.createFromAsset(mContext.getAssets(), "HelveticaNeue-Roman.otf");
        helevita_bold = Typeface.createFromAsset(mContext.getAssets(), "helveticaneue-bold-webfont.ttf");

        // profile_noimg_new is shown while loading, for an empty URI and on failure, so an avatar
        // view is never left blank.
        avatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.profile_noimg_new)
                .showImageForEmptyUri(R.drawable.profile_noimg_new)
                .showImageOnFail(R.drawable.profile_noimg_new)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        imageLoader = ImageLoader.getInstance();
    }

    public BaseDialog(Context context) {
        super(context);
        mContext = context;

        helevita_regular = Typeface.createFromAsset(mContext.getAssets(), "HelveticaNeue-Roman.otf");
        helevita_bold = Typeface.createFromAsset(mContext.getAssets(), "helveticaneue-bold-webfont.ttf");

        avatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.profile_noimg_new)
                .showImageForEmptyUri(R.drawable.profile_noimg_new)
                .showImageOnFail(R.drawable.profile_noimg_new)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Recursively sets the regular face on every TextView under v. Any exception is logged rather
     * than thrown.
     */
    public void overrideFonts(View v) {
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    overrideFonts(child);
                }
            } else if (v instanceof TextView) {
                ((TextView) v).setTypeface(helevita_regular);
            } else if (v instanceof EditText) {
                ((EditText) v).setTypeface(helevita_regular);
            } else if (v instanceof Button) {
                ((Button) v).setTypeface(helevita_regular);
            }
        } catch (Exception e) {
            Logger.e(getClass().getName(), "", e);
        }
    }

    /**
     * Width is always a percentage of the screen width. Height 0 means MATCH_PARENT, 1 means
     * WRAP_CONTENT, and other values are percentages, so a height of exactly 1% cannot be
     * requested.
     */
    public void setSizeforDialog(int width, int height) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((MainActivity) mContext).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Copying the current attributes first keeps everything except width and height unchanged.
        lp.copyFrom(getWindow().getAttributes());
        // Multiplying before dividing keeps integer precision: width 90 on a 1080-pixel screen
        // gives 97200 / 100 = 972.
        lp.width = displaymetrics.widthPixels * width / 100;
        switch (height) {
            case 0:
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                break;
            case 1:
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                break;
            default:
                lp.height = displaymetrics.heightPixels * height / 100;

        }
        getWindow().setAttributes(lp);
    }

    /**
     * Passing true creates the spinner once, as non-cancelable, and reuses it afterwards. Passing
     * false dismisses it only if it is showing. Exceptions from show or dismiss are logged.
     */
    public void showProgressDialog(boolean isShow) {
        try {
            if (isShow) {
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(mContext, R.style.DialogTransparent);
                    mProgressDialog.setCancelable(false);
                }
                mProgressDialog.show();
                // The custom layout is set after show(), because ProgressDialog installs its own
                // content while it is first shown and would replace an earlier one.
                mProgressDialog.setContentView(R.layout.progress_bar_layout);
            } else {
                if (mProgressDialog != null && mProgressDialog.isShowing())
                    mProgressDialog.dismiss();
            }

        } catch (Exception ex) {
            Logger.e(getClass().getName(), "", ex);
        }
    }

    public void showToastNoNetwork() {
        Toast.makeText(mContext, R.string.no_internet, Toast.LENGTH_SHORT).show();
    }
}
