/*
 * Shows a list of map markers in a dialog and opens the detail screen for whichever marker the
 * user taps. The constructor keeps the host activity and the marker list. onCreate reads the user
 * id and the HuntDB instance, then attaches the inner adapter, which draws one row per marker.
 * Rows and clicks split the same way: a marker whose media type is "AGENDA_TYPE" is looked up as a
 * MesLounges record in HuntDB, and any other marker is treated as a post. A click adds the
 * matching fragment into R.id.content_frame on the back stack and then dismisses the dialog.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.fragments.PostDetaiFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseNonAdminInfoFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

public class ListMarkerDialog extends BaseDialog {

    /**
     * Filled in onCreate from PreferenceManager; until then it holds the empty string.
     */
    private String currentUserId = "";
    private ListView markerListView;
    private List<Publications> markerList;
    private DisplayImageOptions markerEmpty;
    /**
     * Kept as an AppCompatActivity rather than a plain Context because clicks need its support
     * FragmentManager to add the detail fragments.
     */
    private AppCompatActivity context;
    private HuntDB huntDB;
    /**
     * The list is held by reference, and both the adapter and the click handler index into it by
     * position, so its size must not change while the dialog is showing.
     */
    public ListMarkerDialog(AppCompatActivity context, List<Publications> markerList) {
        super(context);
        this.markerList = markerList;
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before setContentView adds content to the
        // window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_marker_dialog);
        // A ColorDrawable of value 0 is fully transparent, so only what the layout itself draws is
        // visible around the list.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // huntDB is assigned before the adapter is attached because every agenda row looks up its
        // record through it.
        huntDB = HuntDB.getInstance();
        currentUserId = PreferenceManager.getUserId(context);
        markerListView = (ListView) findViewById(R.id.lv_markers);
        fillListView();
        markerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The media type is checked for null first, so a marker without a type goes to the
                // post branch instead of throwing.
                if (markerList.get(position).getMediaType() != null && markerList.get(position).getMediaType().equals("AGENDA_TYPE")) {
                    Publications post = markerList.get(position);
                    // The post id of an agenda marker is parsed as an int and used as the HuntDB
                    // key. When no record comes back, nothing is opened, but the dialog is still
                    // dismissed below.
                    MesLounges agenda = huntDB.getAgenda(Integer.parseInt(post.getPostId()));
                    if (agenda != null) {
                        Bundle args = new Bundle();
                        args.putInt("chasseID", agenda.getLoungeId());
                        args.putInt("from", NPConstants.FROM_MAP);
                        args.putParcelable("chasseObject", agenda);
                        // isAdmin is derived from an integer flag: 1 gives true and any other
                        // value gives false.
                        args.putBoolean("isAdmin", agenda.getIsAdmin() == 1);
                        FragmentTransaction ft = context.getSupportFragmentManager().beginTransaction();
                        ((NaturapassApplication) context.getApplicationContext()).setCurrentScreen(NPConstants.FROM_MAP);
                        ChasseNonAdminInfoFragment fg = new ChasseNonAdminInfoFragment();
                        fg.setArguments(args);
                        ft.add(R.id.content_frame, fg, "ChasseNonAdminInfoFragment");
                        ft.addToBackStack(null);
                        ft.commit();
                    }
                    System.out.println("show agenda info here");
                } else {
                    // A non-agenda marker opens a post detail built from the Publications object
                    // itself and tagged with FROM_MAP.
                    PostDetaiFragment frag = PostDetaiFragment.getInstance(markerList.get(position), null, null, NPConstants.FROM_MAP, false);

                    FragmentTransaction ft = context.getSupportFragmentManager().beginTransaction();
                    ft.addToBackStack(null);
                    ft.add(R.id.content_frame, frag, "DetailFragment").commit();
                }
                // This runs after both branches, so the dialog closes after every tap, even when
                // no fragment was added.
                dismiss();
            }
        });
    }

    private void fillListView() {
        markerListView.setAdapter(new StableArrayAdapter());
    }

    /**
     * The adapter reads straight from markerList. getItemId returns the position, so an id stays
     * tied to a marker only while the list order is unchanged.
     */
    private class StableArrayAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return markerList.size();
        }

        @Override
        public Object getItem(int position) {
            return markerList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and convertView is not reused, so each row's
            // child views are always looked up fresh.
            View rowView = inflater.inflate(R.layout.marker_item_list, parent, false);
            TextView tvFirst = (TextView) rowView.findViewById(R.id.firstLine);
            TextView tvSecond = (TextView) rowView.findViewById(R.id.secondLine);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);

            final Publications mediaPost = markerList.get(position);

            // The outer catch means a failure while filling a row, such as a non-numeric post id,
            // leaves that row with its layout defaults and the list keeps working.
            try {
                if (mediaPost.getMediaType() != null && mediaPost.getMediaType().equals("AGENDA_TYPE")) {
                    MesLounges agenda = huntDB.getAgenda(Integer.parseInt(mediaPost.getPostId()));
                    if (agenda != null) {
                        tvFirst.setText(agenda.getLoungeName());
                        String meetingDate = null, endDate = null;
                        try {
                            // Both dates are parsed with the shared input format and rewritten in
                            // the hunt-time format. The strings are only assigned after both
                            // parses succeed, so if either parse throws, both stay null and the
                            // line below shows "null - null".
                            Date parsedMDate = DateUtils.sdf_input.parse(agenda.getMeetingDate());
                            Date parsedEDate = DateUtils.sdf_input.parse(agenda.getEndDate());
                            meetingDate = DateUtils.sdf_output_hunt_time.format(parsedMDate);
                            endDate = DateUtils.sdf_output_hunt_time.format(parsedEDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        tvSecond.setText(meetingDate + " - " + endDate);
                    }
                    // The colour and the agenda icon are applied even when no agenda record was
                    // found, so the row still reads as an agenda entry.
                    tvSecond.setTextColor(ContextCompat.getColor(context, R.color.chasse_actionbar));
                    imageView.setImageResource(R.drawable.ic_agenda_on_map);
                } else {

                    mediaPost.getOwnerId().equalsIgnoreCase(currentUserId);
                    String createdDate = null;
                    try {
                        // The creation timestamp is reformatted. If parsing fails, createdDate
                        // stays null and the first line receives null.
                        Date parsedDate = DateUtils.sdf_input.parse(mediaPost.getCreated());
                        createdDate = DateUtils.sdf_output.format(parsedDate);

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    tvFirst.setText(createdDate);
                    // The first and last names are joined with no separator between them.
                    tvSecond.setText(mediaPost.getOwnerFirstName() + mediaPost.getOwnerLastName());
                    tvSecond.setTextColor(ContextCompat.getColor(context, R.color.mur_actionbar_background));
                    // The icon is chosen by comparing the media type to the photo and video string
                    // resources. For example, a type equal to R.string.video_type gives
                    // ic_my_video_on_map, while null or any other type gives the text icon.
                    int resImageId = 0;
                    if (mediaPost.getMediaType() != null && mediaPost.getMediaType().equals(context.getString(R.string.photo_type))) {
                        resImageId = R.drawable.ic_my_photo_on_map ;
                    } else if (mediaPost.getMediaType() != null && mediaPost.getMediaType().equals(context.getString(R.string.video_type))) {
                        resImageId = R.drawable.ic_my_video_on_map ;
                    } else {
                        resImageId = R.drawable.ic_my_text_on_map ;
                    } 

                    // The local icon is set first, so the row shows something even when there is
                    // no picto to load.
                    imageView.setImageResource(resImageId);
                    // A remote load starts only for a non-empty picto path. The URL is
                    // BaseWebService's base image URL followed by that path.
                    if (!TextUtils.isEmpty(mediaPost.getMarkerPicto())) {
                        // The options are rebuilt for each row, so the loading, empty and failure
                        // placeholders are that row's own type icon. Images are cached in memory
                        // and on disk, scaled exactly and decoded as RGB_565.
                        markerEmpty = new DisplayImageOptions.Builder()
                                .showImageOnLoading(resImageId)
                                .showImageForEmptyUri(resImageId)
                                .showImageOnFail(resImageId)
                                .cacheInMemory(true)
                                .imageScaleType(ImageScaleType.EXACTLY)
                                .cacheOnDisk(true).considerExifParams(true)
                                .bitmapConfig(Bitmap.Config.RGB_565)
                                .build();
                        try{
                            // imageLoader comes from BaseDialog. An exception here is caught
                            // locally, so the icon already set stays in place.
                            imageLoader.displayImage(BaseWebService.getBaseImageUrl() + mediaPost.getMarkerPicto(), imageView, markerEmpty);

                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return rowView;
        }
    }
}
