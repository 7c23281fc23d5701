/*
 * Shows a dialog listing members with an avatar, a name and a tick, and lets the user flip each
 * member's selection. onCreate binds the close, cancel and confirm areas, loads the list from
 * getMembers, attaches FriendAdapter and then sizes the window to the screen. The adapter reads
 * and writes the shared friendList, so a row click changes the member's isSelected flag and its
 * tick together.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;

public class FilterParticipantsDialog extends BaseDialog implements View.OnClickListener {

    private RelativeLayout llRoot;
    private RelativeLayout rlClose, valider_layout, annuler_layout;
    private ExpandableHeightListView listview;

    private TextView valider_bottom_tv, annuler_bottom_tv, title_dialog;
    private ArrayList<Member> friendList;

    private FriendAdapter adapater;

    public FilterParticipantsDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_participants_dialog);

        llRoot = (RelativeLayout) findViewById(R.id.root);
        valider_layout = (RelativeLayout)  findViewById(R.id.valider_layout);
        annuler_layout = (RelativeLayout)  findViewById(R.id.annuler_layout);

        listview = (ExpandableHeightListView) findViewById(R.id.lst_amis);
        valider_bottom_tv = (TextView) findViewById(R.id.valider_bottom_tv);
        annuler_bottom_tv = (TextView) findViewById(R.id.annuler_bottom_tv);
        title_dialog = (TextView) findViewById(R.id.title_dialog);
        rlClose = (RelativeLayout)findViewById(R.id.close);

        listview.setExpanded(false);

        rlClose.setOnClickListener(this);
        annuler_layout.setOnClickListener(this);
        valider_layout.setOnClickListener(this);

        // friendList must be filled before the adapter is attached, since getCount and getView
        // read it directly; each onCreate takes a fresh list, so every member starts unselected.
        friendList = getMembers();
        adapater = new FriendAdapter();
        listview.setAdapter(adapater);

        overrideFonts(llRoot);
        annuler_bottom_tv.setTypeface(helevita_bold);
        valider_bottom_tv.setTypeface(helevita_bold);
        title_dialog.setTypeface(helevita_bold);
        setSizeforDialog();
    }

    public void setSizeforDialog() {

        // On a 1080 by 1920 pixel screen, 1080 * 95 / 100 gives 1026 and 1920 * 80 / 100 gives
        // 1536; multiplying before dividing leaves truncation to the last step. The cast requires
        // mContext to be a MainActivity.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((MainActivity) mContext).getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Copying the current attributes first means only width and height change when they are
        // written back.
        lp.copyFrom(getWindow().getAttributes());
        lp.width = displayMetrics.widthPixels * 95 / 100;
        lp.height = displayMetrics.heightPixels * 80 / 100;
        getWindow().setAttributes(lp);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // Close and cancel share one dismiss; any other id does nothing here.
            case R.id.close:
            case R.id.annuler_layout:

                dismiss();
                break;

            default:
                break;

        }

    }

    public class FriendAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public FriendAdapter() {
            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return friendList.size();
        }


        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the Member, so callers must index friendList
            // to reach the member.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            TextView tvTitle;
            ImageView ivLogo, cbState;
            RelativeLayout mRelativeLayoutMain;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ViewHolder viewHolder;
            // New rows are inflated and their views cached in a ViewHolder on the tag; recycled
            // rows reuse that holder.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.carte_friend_filter_item, parent,
                        false);
                viewHolder = new ViewHolder();
                viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.text_tv);
                viewHolder.ivLogo = (ImageView) convertView.findViewById(R.id.logo_image);
                viewHolder.cbState = (ImageView) convertView.findViewById(R.id.chkState);
                viewHolder.mRelativeLayoutMain = (RelativeLayout) convertView.findViewById(R.id.text_layout);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }


            // Every field is rebound because a recycled row may still show another member.
            final Member friend = friendList.get(position);
            imageLoader.displayImage(friend.imagePath, viewHolder.ivLogo, avatarOptions);
            viewHolder.tvTitle.setText(friend.name);
            viewHolder.cbState.setSelected(friend.isSelected);


            // A new listener on each bind captures this row's member and holder; flipping both the
            // flag and the view keeps the tick right after scrolling and recycling.
            viewHolder.mRelativeLayoutMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (friend.isSelected) {
                        viewHolder.cbState.setSelected(false);
                        friend.isSelected = false;
                    } else {
                        viewHolder.cbState.setSelected(true);
                        friend.isSelected = true;
                    }

                }
            });

            return convertView;
        }

    }

    class Member {
        public Member(int id, String name, String imagePath, boolean isSelected) {
            super();
            this.id = id;
            this.name = name;
            this.imagePath = imagePath;
            this.isSelected = isSelected;
        }

        public int id;

        public String name;

        public String imagePath;

        public boolean isSelected = false;
    }

    /**
     * Builds a new list of three members with ids 0 to 2, all unselected.
     */
    public ArrayList<Member> getMembers() {
        ArrayList<Member> list = new ArrayList<Member>();
        list.add(new Member(0, "Anne Durand", "assets://samples/amis_1.png", false));
        list.add(new Member(1, "Paul Lefort", "assets://samples/amis_2.png", false));
        list.add(new Member(2, "Louis Garnier", "assets://samples/amis_3.png", false));
        return list;
    }

}
