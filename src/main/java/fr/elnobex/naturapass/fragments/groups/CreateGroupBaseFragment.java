/*
 * Base for group creation steps that wires the header's previous and cancel buttons. Previous
 * calls onBackPress, and cancel calls onCancelClick, which shows the group alert using the stored
 * fromEdit flag.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.view.View;
import android.widget.RelativeLayout;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.fragments.BaseFragment;

public class CreateGroupBaseFragment extends BaseFragment {

    protected boolean isUpdateGroup = false;
    protected boolean fromEdit = false;
    protected RelativeLayout btn_back, btn_cancel;

    protected void handleHeaderBotton(View v, boolean fromEdit) {
        // With a null view nothing is bound and fromEdit keeps its old value.
        if (v != null) {
            btn_back = (RelativeLayout) v.findViewById(R.id.btn_previous);
            btn_cancel = (RelativeLayout) v.findViewById(R.id.btn_cancel);

            btn_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPress();
                }
            });
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCancelClick();
                }
            });
            // Stored for onCancelClick, which reads it on each cancel click.
            this.fromEdit = fromEdit;
        }
    }

    protected void onCancelClick() {
        showAlertChasseGroup(NPConstants.FROM_GROUP, fromEdit);
    }
}
