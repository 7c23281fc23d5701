/*
 * Shows a dialog that summarizes one publication: the owner's avatar and name, the address, the
 * creation date and the coordinates. It then lets the user open that location either in the app's
 * own map fragment or in an external maps app. The constructor stores the publication, the host
 * activity and an origin code. onCreate fills the views from the publication and uses the origin
 * code to pick the colours. onClick handles the two buttons, dismisses the dialog after either
 * one, and passes the same origin code to the map fragment.
 */
package fr.elnobex.naturapass.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.fragments.carte.BaseDialog;
import fr.elnobex.naturapass.services.BaseWebService;

import java.text.ParseException;
import java.util.Date;

public class PostAllerDialog extends BaseDialog implements View.OnClickListener {

    private Publications pub;

    private ImageView profileImg;
    private TextView addressTv;
    private TextView firstNameTv;
    private TextView lastNameTv;
    private TextView dateTv;
    private TextView geoTv;

    private LinearLayout btnViewNatura, btnViewGPS;

    private DisplayImageOptions avatarOptions;
    /**
     * Kept as an AppCompatActivity because onClick needs its support fragment manager and its
     * startActivity.
     */
    private AppCompatActivity mContext;
    /**
     * Origin code: FROM_GROUP and FROM_CHASSE get their own colour schemes, and any other value
     * falls to the default scheme.
     */
    private int from;

    public PostAllerDialog(AppCompatActivity context, Publications publications, int from) {
        super(context);
        pub = publications;
        mContext = context;
        this.from = from;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before content is set, so this runs ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.post_aller_dialog_layout);

        // The corner radius is half the avatar's dimension, so a square image is drawn as a
        // circle; for example, an 80px dimension gives a 40px radius. The same circle placeholder
        // covers loading, an empty URI and a failed load.
        avatarOptions = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer((int) mContext.getResources().getDimension(R.dimen.choix_image_width_height) / 2)).showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        profileImg = (ImageView) findViewById(R.id.profile_image);
        // The picture path from the publication is relative and is appended to the web service's
        // base image URL.
        String profileImgUrl = BaseWebService.getBaseImageUrl() + pub.getOwnerProfilePicture();
        imageLoader.displayImage(profileImgUrl, profileImg, avatarOptions);

        addressTv = (TextView) findViewById(R.id.address_tv);
        addressTv.setText(pub.getAddress());

        firstNameTv = (TextView) findViewById(R.id.username_tv);
        firstNameTv.setText(pub.getOwnerFirstName() + " " + pub.getOwnerLastName());

        // If the created string does not parse, the trace is printed and parsedDate stays null, so
        // the date view shows an empty string.
        Date parsedDate = null;
        try {
            parsedDate = DateUtils.sdf_input.parse(pub.getCreated());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String createdDate = parsedDate != null ? DateUtils.sdf_output.format(parsedDate) : "";
        dateTv = (TextView) findViewById(R.id.date_tv);
        dateTv.setText(createdDate);

        geoTv = (TextView) findViewById(R.id.geo_tv);
        String latLon = "";
        // A latitude that is empty or exactly "0.0" is left out. A longer value is cut to its
        // first 8 characters, so "48.856613" shows as "48.85661".
        if (!TextUtils.isEmpty(pub.getLati()) && !pub.getLati().equals("0.0")) {
            latLon += "Lat. " + (pub.getLati().length() > 8 ? pub.getLati().substring(0, 8) : pub.getLati());
        }
        // The two leading spaces separate it from the latitude. If the latitude was skipped, the
        // text starts with those spaces, e.g. "  Lng. 2.352222".
        if (!TextUtils.isEmpty(pub.getLongi()) && !pub.getLongi().equals("0.0")) {
            latLon += "  Lng. " + (pub.getLongi().length() > 8 ? pub.getLongi().substring(0, 8) : pub.getLongi());
        }

        geoTv.setText(latLon);

        btnViewNatura = (LinearLayout) findViewById(R.id.btn_view_by_natura);
        btnViewNatura.setOnClickListener(this);
        btnViewGPS = (LinearLayout) findViewById(R.id.btn_view_by_gps_app);
        btnViewGPS.setOnClickListener(this);

        // Colour scheme depends on the screen the dialog was opened from
        switch (from) {
            case NPConstants.FROM_GROUP:
                firstNameTv.setTextColor(ContextCompat.getColor(mContext, R.color.group_actionbar));
                addressTv.setTextColor(ContextCompat.getColor(mContext, R.color.group_actionbar));
                btnViewNatura.setBackgroundResource(R.drawable.btn_view_location_group_bg);
                btnViewGPS.setBackgroundResource(R.drawable.btn_view_location_group_bg);
                break;
            case NPConstants.FROM_CHASSE:
                firstNameTv.setTextColor(ContextCompat.getColor(mContext, R.color.chasse_actionbar));
                addressTv.setTextColor(ContextCompat.getColor(mContext, R.color.chasse_actionbar));
                btnViewNatura.setBackgroundResource(R.drawable.btn_view_rendez_vous_bg);
                btnViewGPS.setBackgroundResource(R.drawable.btn_view_rendez_vous_bg);
                break;
            default:
                firstNameTv.setTextColor(ContextCompat.getColor(mContext, R.color.mur_actionbar_background));
                addressTv.setTextColor(ContextCompat.getColor(mContext, R.color.mur_actionbar_background));
                btnViewNatura.setBackgroundResource(R.drawable.btn_view_location_mur_bg);
                btnViewGPS.setBackgroundResource(R.drawable.btn_view_location_mur_bg);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_view_by_natura:
                // The map fragment is added on top of content_frame rather than replacing it, and
                // the back stack entry lets Back remove it. The dialog is dismissed only after the
                // commit is queued.
                FragmentTransaction ft = mContext.getSupportFragmentManager().beginTransaction();
                ViewMapFragment mapFrag = ViewMapFragment.createInstance(pub, from);
                ft.addToBackStack(null);
                ft.add(R.id.content_frame, mapFrag, "ViewMapFragment").commit();
                dismiss();

                break;
            case R.id.btn_view_by_gps_app:


                // Uses the full, untruncated latitude and longitude strings as the daddr
                // destination, unlike the shortened text shown in geoTv.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + pub.getLati() + "," + pub.getLongi()));
                mContext.startActivity(intent);
                dismiss();


                break;
        }
    }
}
