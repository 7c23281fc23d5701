/*
 * Builds two title-less, non-cancelable dialogs and reports the user's choice through a listener
 * interface with int option codes. The publish dialog reports one of three codes as soon as a
 * button is tapped. The filter dialog works like a two-way radio group: taps only move a static
 * selection, and the selection is reported when the validate area is tapped. In both dialogs the
 * cancel area and close icon only dismiss, so the listener is not called. A null listener is
 * allowed; choices are then dropped after dismissal.
 */
package fr.jaldalia.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import fr.jaldalia.siti.R;

public class NPCustomDialog {

    /**
     * This field is shared by every filter dialog, and each showFilterOnGroupDialog call resets it
     * from defaultOption. It starts as SELECT_MEMBER_GROUP.
     */
    private static int mFilterOption = FilterOnGroupListener.SELECT_MEMBER_GROUP;

    /**
     * Each of the three buttons dismisses first and then calls onSelectClick with SELECT_TEXT (0),
     * SELECT_PHOTO (1) or SELECT_VIDEO (2).
     */
    public static void showPublishOptionDialog(Context context, final PublishOptionDialogListener listener) {
        final Dialog myDialog = new Dialog(context);
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	/* On désactive le titre de la fenètre */
        myDialog.setContentView(R.layout.dialog_publish_option);
        // With cancelable off, the back key and outside touches do not close the dialog, so the
        // cancel area and close icon below are the only ways out without a choice.
        myDialog.setCancelable(false);

        LinearLayout btnText = (LinearLayout) myDialog.findViewById(R.id.btn_select_text);
        LinearLayout btnPhoto = (LinearLayout) myDialog.findViewById(R.id.btn_select_photo);
        LinearLayout btnVideo = (LinearLayout) myDialog.findViewById(R.id.btn_select_video);
        LinearLayout layout_cancel = (LinearLayout)myDialog.findViewById(R.id.layout_cancel);
        ImageView btnClose = (ImageView) myDialog.findViewById(R.id.btn_close);

        layout_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });

        btnText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                myDialog.dismiss();
                if(listener!= null){
                    listener.onSelectClick(PublishOptionDialogListener.SELECT_TEXT);
                }
            }
        });
        btnPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                myDialog.dismiss();
                if(listener!= null){
                    listener.onSelectClick(PublishOptionDialogListener.SELECT_PHOTO);
                }
            }
        });
        btnVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                myDialog.dismiss();
                if(listener!= null){
                    listener.onSelectClick(PublishOptionDialogListener.SELECT_VIDEO);
                }
            }
        });

        myDialog.show();
    }

    /**
     * defaultOption decides which checkbox is drawn active at first. A value other than SELECT_MOI
     * or SELECT_MEMBER_GROUP leaves both images as the layout defines them, and that value is
     * reported unchanged if validate is tapped before either checkbox. For example, defaultOption
     * 3 shows member-group active; tapping moi then validate passes 0 to the listener.
     */
    public static void showFilterOnGroupDialog(Context context, final FilterOnGroupListener listener, int defaultOption) {
        final Dialog myDialog = new Dialog(context);
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	/* On désactive le titre de la fenètre */
        myDialog.setContentView(R.layout.dialog_filter_option);
        myDialog.setCancelable(false);

        final ImageView btnMoi = (ImageView) myDialog.findViewById(R.id.checkbox_moi);
        final ImageView btnMemberGroup = (ImageView) myDialog.findViewById(R.id.checkbox_member_group);
        LinearLayout layout_cancel = (LinearLayout)myDialog.findViewById(R.id.layout_cancel);
        LinearLayout layout_validate = (LinearLayout)myDialog.findViewById(R.id.layout_validate);
        ImageView btnClose = (ImageView) myDialog.findViewById(R.id.btn_close);

        layout_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });
        // This must run before the check at the next if, which reads mFilterOption to choose the
        // initial images. Cancelling leaves any tapped value in the field until the next call
        // overwrites it.
        mFilterOption = defaultOption;
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });
        if(mFilterOption == FilterOnGroupListener.SELECT_MOI){
            btnMoi.setImageResource(R.drawable.check_active);
            btnMemberGroup.setImageResource(R.drawable.check);
        }else if(mFilterOption == FilterOnGroupListener.SELECT_MEMBER_GROUP){
            btnMoi.setImageResource(R.drawable.check);
            btnMemberGroup.setImageResource(R.drawable.check_active);
        }
        // Every checkbox tap sets both images, so exactly one is shown active after any tap.
        btnMoi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                mFilterOption = FilterOnGroupListener.SELECT_MOI;
                btnMoi.setImageResource(R.drawable.check_active);
                btnMemberGroup.setImageResource(R.drawable.check);
            }
        });
        btnMemberGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                mFilterOption = FilterOnGroupListener.SELECT_MEMBER_GROUP;
                btnMoi.setImageResource(R.drawable.check);
                btnMemberGroup.setImageResource(R.drawable.check_active);
            }
        });

        // Only this handler passes mFilterOption to the listener, after the dialog is dismissed.
        layout_validate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                myDialog.dismiss();
                if(listener!= null){
                    listener.onSelectClick(mFilterOption);
                }
            }
        });

        myDialog.show();
    }

    public interface PublishOptionDialogListener {
        public static final int SELECT_TEXT = 0;
        public static final int SELECT_PHOTO = 1;
        public static final int SELECT_VIDEO = 2;

        public void onSelectClick(int option);
    }

    /**
     * The option codes are 0 and 3, not consecutive values, so callers must compare against these
     * constants rather than assume a range.
     */
    public interface FilterOnGroupListener {
        public static final int SELECT_MOI = 0;
        public static final int SELECT_MEMBER_GROUP = 3;

        public void onSelectClick(int option);
    }
}
