/*
 * Shows a detail card for either a lounge or a group, chosen by whichever parcelable the fragment
 * was created with, and links from it to a map or to the matching wall. getInstance stores both
 * objects in the arguments, and onCreate reads them back into the loungeObject and groupObject
 * fields. onCreateView binds every view, builds two image option sets and calls displayData, which
 * reveals one layout and fills it through displayAgenda or displayGroup. The click handlers set
 * there either push a new fragment onto content_frame with a back stack entry, or hand the
 * coordinates to an external map app through openOnMap.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.ViewMapFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseMurFragment;
import fr.elnobex.naturapass.fragments.groups.GroupMurFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.text.ParseException;
import java.util.Date;

public class ShowAgendaInfoFragment extends BaseFragment {

    /**
     * Back button in the header; since onResume hides the action bar, this is the way out of the
     * screen.
     */
    private RelativeLayout rl_back;


    /**
     * The RoundedBitmapDisplayer radius is half of mur_detail_post_image_wh, so a lounge photo
     * drawn at that size appears as a circle; both option sets show empty_photo while loading, for
     * an empty URI and on failure.
     */
    private DisplayImageOptions optionsAgenda;
    private DisplayImageOptions optionsGroup;


    //Group info layout
    private RelativeLayout group_layout;
    private TextView members_tv, username_tv, desc_tv, share_tv;
    private ImageView profile_image;
    private LinearLayout enter_group_layout;

    //Agenda info layout
    private RelativeLayout agenda_layout;
    private TextView chassename_tv, desc_tv_agenda, address_tv, geo_tv, share_tv_agenda, debut_date, debut_time, tv_finle_date, finle_time,
            rendez_vous_a;
    private LinearLayout btn_view_by_gps_app, btn_view_by_natura;
    private TextView txt_start_Time, txt_end_Time;
    private ImageView profile_image_agenda;

    /**
     * Header whose background displayData recolours to the lounge or group action bar colour.
     */
    private RelativeLayout top_content;

    public ShowAgendaInfoFragment() {
    }

    /**
     * Either object may be null. The bundle keys here must match the ones onCreate reads, or the
     * matching field ends up null and its layout is never shown.
     */
    public static ShowAgendaInfoFragment getInstance(MesGroupItem groupItem, MesLounges mesItem) {
        Bundle args = new Bundle();
        args.putParcelable("chasseObject", mesItem);
        args.putParcelable("groupObject", groupItem);
        ShowAgendaInfoFragment frag = new ShowAgendaInfoFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state takes precedence over the arguments; with no arguments at all both fields
        // become null and displayData changes nothing.
        if (savedInstanceState != null) {
            groupObject = savedInstanceState.getParcelable("groupObject");
            loungeObject = savedInstanceState.getParcelable("chasseObject");
        } else {
            groupObject = getArguments() != null ? getArguments().getParcelable("groupObject") : null;
            loungeObject = getArguments() != null ? getArguments().getParcelable("chasseObject") : null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.show_agenda_info_fragment, container, false);
        agenda_layout = (RelativeLayout) rootView.findViewById(R.id.agenda_layout);
        group_layout = (RelativeLayout) rootView.findViewById(R.id.group_layout);
        top_content = (RelativeLayout) rootView.findViewById(R.id.top_content);
        rl_back = (RelativeLayout) rootView.findViewById(R.id.rl_back);
        //Agenda
        chassename_tv = (TextView) rootView.findViewById(R.id.chassename_tv);
        desc_tv_agenda = (TextView) rootView.findViewById(R.id.desc_tv_agenda);
        debut_date = (TextView) rootView.findViewById(R.id.debut_date);
        debut_time = (TextView) rootView.findViewById(R.id.debut_time);
        tv_finle_date = (TextView) rootView.findViewById(R.id.tv_finle_date);
        finle_time = (TextView) rootView.findViewById(R.id.finle_time);
        address_tv = (TextView) rootView.findViewById(R.id.address_tv);
        geo_tv = (TextView) rootView.findViewById(R.id.geo_tv);
        share_tv_agenda = (TextView) rootView.findViewById(R.id.share_tv_agenda);
        profile_image_agenda = (ImageView) rootView.findViewById(R.id.profile_image_agenda);
        txt_start_Time = (TextView) rootView.findViewById(R.id.txt_start_Time);
        txt_end_Time = (TextView) rootView.findViewById(R.id.txt_end_Time);
        rendez_vous_a = (TextView) rootView.findViewById(R.id.rendez_vous_a);
        //Agenda button
        btn_view_by_gps_app = (LinearLayout) rootView.findViewById(R.id.btn_view_by_gps_app);
        btn_view_by_natura = (LinearLayout) rootView.findViewById(R.id.btn_view_by_natura);
        //Group
        members_tv = (TextView) rootView.findViewById(R.id.members_tv);
        username_tv = (TextView) rootView.findViewById(R.id.username_tv);
        desc_tv = (TextView) rootView.findViewById(R.id.desc_tv);
        share_tv = (TextView) rootView.findViewById(R.id.share_tv);
        profile_image = (ImageView) rootView.findViewById(R.id.profile_image);
        enter_group_layout = (LinearLayout) rootView.findViewById(R.id.enter_group_layout);

        rl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPress();
            }
        });


        //Agenda
        optionsAgenda = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.mur_detail_post_image_wh) / 2))
                .showImageOnLoading(R.drawable.empty_photo).showImageForEmptyUri(R.drawable.empty_photo)
                .showImageOnFail(R.drawable.empty_photo).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        //Group
        optionsGroup = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.empty_photo).showImageForEmptyUri(R.drawable.empty_photo)
                .showImageOnFail(R.drawable.empty_photo).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
                .considerExifParams(true).cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        // Must run after every findViewById above and after both option sets are built, because
        // displayAgenda and displayGroup use the views and options immediately.
        displayData();

        // The bold typefaces are set after overrideFonts has walked the whole view tree, so they
        // are the last typeface these views receive.
        overrideFonts(rootView);
        chassename_tv.setTypeface(helevita_bold);
        geo_tv.setTypeface(helevita_bold);
        txt_start_Time.setTypeface(helevita_bold);
        txt_end_Time.setTypeface(helevita_bold);
        rendez_vous_a.setTypeface(helevita_bold);
        username_tv.setTypeface(helevita_bold);
        debut_time.setTypeface(helevita_bold);
        finle_time.setTypeface(helevita_bold);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including on return from a wall or map that was added on top, so
        // the action bar stays hidden while this screen is visible.
        mActivity.getSupportActionBar().hide();
    }


    public void displayData() {

        // A lounge takes priority when both objects are present; the header colour follows
        // whichever type is shown.
        if (loungeObject != null) {
            agenda_layout.setVisibility(View.VISIBLE);
            group_layout.setVisibility(View.GONE);
            top_content.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
            displayAgenda();
        } else if (groupObject != null) {
            agenda_layout.setVisibility(View.GONE);
            group_layout.setVisibility(View.VISIBLE);
            top_content.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.group_actionbar));
            displayGroup();
        }
    }


    public void displayAgenda() {
        // A name that is empty or the literal string null is shown as empty text rather than as
        // the word null.
        if (!TextUtils.isEmpty(loungeObject.getLoungeName()) && !loungeObject.getLoungeName().equals("null")) {
            chassename_tv.setText(loungeObject.getLoungeName());
        } else
            chassename_tv.setText("");
        if (!TextUtils.isEmpty(loungeObject.getDescription())) {
            desc_tv_agenda.setText(loungeObject.getDescription());
        } else
            desc_tv_agenda.setText("");

        // Access 0, 1 and 2 map to the private, semi-private and public labels; any other value
        // leaves the label as inflated.
        if (loungeObject.getAccess() == 0) {
            share_tv_agenda.setText(mActivity.getString(R.string.mes_private));
        }
        if (loungeObject.getAccess() == 1) {
            share_tv_agenda.setText(mActivity.getString(R.string.mes_semi_private));
        }
        if (loungeObject.getAccess() == 2) {
            share_tv_agenda.setText(mActivity.getString(R.string.mes_public));
        }

        String profileImgUrl = "";
        profileImgUrl = BaseWebService.getBaseImageUrl() + loungeObject.getPhoto();

        if (!TextUtils.isEmpty(profileImgUrl) && !profileImgUrl.equals("null")) {
            imageLoader.displayImage(profileImgUrl, profile_image_agenda, optionsAgenda);
        }
        // Both dates are parsed with sdf_input and reformatted with sdf_output_hunt_time; the
        // formatted text is then split on spaces to separate the date from the time.
        String createdDate = loungeObject.getMeetingDate();
        String endDate = loungeObject.getEndDate();
        try {
            Date parsedDate = DateUtils.sdf_input.parse(createdDate);
            createdDate = DateUtils.sdf_output_hunt_time.format(parsedDate);
            Date parsedEndDate = DateUtils.sdf_input.parse(endDate);
            endDate = DateUtils.sdf_output_hunt_time.format(parsedEndDate);

            // With exactly two tokens, such as D and 08:30, the date view gets D and the time view
            // gets the to string, a space, then 08, the h string and 30. With any other token
            // count the whole formatted text goes to the date view and the time view keeps its
            // inflated text.
            String[] date1 = createdDate.split(" ");
            String[] date2 = endDate.split(" ");
            if (date1.length == 2) {
                createdDate = date1[0];
                String createTime = mActivity.getString(R.string.to) + " " + date1[1].replace(":", mActivity.getString(R.string.h));
                debut_time.setText(createTime);
            }

            debut_date.setText(createdDate);
            if (date2.length == 2) {
                endDate = date2[0];
                String enTime = mActivity.getString(R.string.to) + " " + date2[1].replace(":", mActivity.getString(R.string.h));
                finle_time.setText(enTime);
            }

            tv_finle_date.setText(endDate);

        } catch (ParseException e) {
            debut_date.setText(createdDate);
            tv_finle_date.setText(endDate);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Tapping the address opens the in-app map, while the GPS button below opens an external
        // app. With no usable address, the row is hidden and no listener is set.
        if (!TextUtils.isEmpty(loungeObject.getMeetingAddress()) && !loungeObject.getMeetingAddress().equalsIgnoreCase("null")) {
            address_tv.setText(loungeObject.getMeetingAddress());
            address_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openOnMap(loungeObject.getMeetingLat(), loungeObject.getMeetingLon(), true, loungeObject.getLoungeName());
                }
            });
        } else address_tv.setVisibility(View.GONE);
        // Coordinates are displayed cut to their first 10 characters, so 48.85661400 shows as
        // 48.8566140; both click handlers still pass the full strings to openOnMap.
        String lat = "", lng = "";

        if (loungeObject.getMeetingLat().length() > 10) {
            lat = loungeObject.getMeetingLat().substring(0, 10);
        } else {
            lat = loungeObject.getMeetingLat();
        }

        if (loungeObject.getMeetingLon().length() > 10) {
            lng = loungeObject.getMeetingLon().substring(0, 10);
        } else {
            lng = loungeObject.getMeetingLon();
        }

        geo_tv.setText("Lat. " + lat + " Lng. " + lng);
        btn_view_by_gps_app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOnMap(loungeObject.getMeetingLat(), loungeObject.getMeetingLon(), false, loungeObject.getLoungeName());
            }
        });

        // Opens the lounge wall by adding it over this fragment instead of replacing it, so Back
        // pops the transaction and returns here.
        btn_view_by_natura.setOnClickListener(new View.OnClickListener()

               {
                   @Override
                   public void onClick(View v) {

                       Bundle args = new Bundle();
                       args.putInt("chasseID", loungeObject.getLoungeId());
                       args.putString("from", "MesChasse");
                       if (loungeObject != null) {
                           // isAdmin is true only when getSubscriberAccess returns 3.
                           args.putBoolean("isAdmin", loungeObject.getSubscriberAccess() == 3);
                           args.putParcelable("chasseObject", loungeObject);
                       }
                       FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                       ChasseMurFragment fg = new ChasseMurFragment();
                       fg.setArguments(args);
                       ft.add(R.id.content_frame, fg, "ChasseMurFragment");
                       ft.addToBackStack(null);
                       ft.commit();
                   }
               }

        );

    }

    /**
     * With isInApp, the coordinates and name go into a Publications object for ViewMapFragment,
     * tagged FROM_CHASSE and slid in over this fragment. Otherwise an ACTION_VIEW intent with a
     * Google Maps directions URL, destination Lat,Lng, lets the system pick the app that handles
     * it.
     */
    private void openOnMap(String Lat, String Lng, boolean isInApp, String name) {
        if (isInApp) {
            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
            Publications pubs = new Publications();
            pubs.setLati(Lat);
            pubs.setLongi(Lng);
            pubs.setAddress(name);
            ViewMapFragment mapFrag = ViewMapFragment.createInstance(pubs, NPConstants.FROM_CHASSE);
            ft.addToBackStack(null);
            ft.add(R.id.content_frame, mapFrag, "ViewMapFragment").commit();
        } else {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse("http://maps.google.com/maps?daddr=" + Lat + "," + Lng));
            mActivity.startActivity(intent);
        }
    }

    /**
     * Fills the group layout in the same way displayAgenda fills the lounge one, adding a member
     * count and an entry point to the group wall.
     */
    public void displayGroup() {
        if (!TextUtils.isEmpty(groupObject.getGroupName()) && !groupObject.getGroupName().equals("null")) {
            username_tv.setText(groupObject.getGroupName());
        } else
            username_tv.setText("");
        if (!TextUtils.isEmpty(groupObject.getDesc())) {
            desc_tv.setText(groupObject.getDesc());
        } else
            desc_tv.setText("");

        // Access 0, 1 and 2 select the private, semi-private and public labels; any other value
        // leaves share_tv unchanged.
        if (groupObject.getAccess() == 0) {
            share_tv.setText(mActivity.getString(R.string.mes_private));
        } else if (groupObject.getAccess() == 1) {
            share_tv.setText(mActivity.getString(R.string.mes_semi_private));
        } else if (groupObject.getAccess() == 2) {
            share_tv.setText(mActivity.getString(R.string.mes_public));
        }

        // Only counts above 1 use the plural label, so both 0 and 1 are followed by member_single.
        if (groupObject.getNbSubscribers() > 1) {
            members_tv.setText(groupObject.getNbSubscribers() + " " + mActivity.getString(R.string.members_plur));
        } else
            members_tv.setText(groupObject.getNbSubscribers() + " " + mActivity.getString(R.string.member_single));

        String profileImgUrl = "";
        profileImgUrl = BaseWebService.getBaseImageUrl() + groupObject.getPhoto();

        if (!TextUtils.isEmpty(profileImgUrl) && !profileImgUrl.equals("null")) {
            imageLoader.displayImage(profileImgUrl, profile_image, optionsGroup);
        }

        // Adds GroupMurFragment over this fragment with a back stack entry, so Back returns to
        // this card.
        enter_group_layout.setOnClickListener(new View.OnClickListener()

              {
                  public void onClick(View v) {

                      Bundle args = new Bundle();
                      args.putInt("groupID", groupObject.getGroupID());
                      args.putString("from", "MesGroup");
                      if (groupObject != null) {
                          // isAdmin is true only when getSubscriberAccess returns 3; the group
                          // object itself is passed along under groupObject.
                          args.putBoolean("isAdmin", groupObject.getSubscriberAccess() == 3);
                          args.putParcelable("groupObject", groupObject);
                      }

                      FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                      GroupMurFragment fg = new GroupMurFragment();
                      fg.setArguments(args);
                      ft.addToBackStack(null);
                      ft.add(R.id.content_frame, fg, "GroupMurFragment").commit();
                  }
              }

        );


    }

}
