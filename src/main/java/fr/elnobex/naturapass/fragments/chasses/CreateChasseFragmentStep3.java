/*
 * Shows the meeting place step and, in edition, the hunt's current meeting address when there is
 * one; the button forwards the nextArguments bundle to CreateChasseFragmentStep4 in both modes.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;

/**
 * Meeting place: tells what comes next (and, in edition, the current address), then opens the
 * map step with the same arguments. The map step saves the hunt.
 */
public class CreateChasseFragmentStep3 extends CreateChasseBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.create_chasse_step3_layout, container, false);
        TextView etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);
        TextView address_tv = (TextView) rootView.findViewById(R.id.address_tv);
        TextView continue_tv = (TextView) rootView.findViewById(R.id.continue_tv);
        RelativeLayout btn_suivant = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);

        if (getArguments() != null) {
            loungeObject = getArguments().getParcelable("chasseObject");
            if (loungeObject != null) {
                isUpdateChasse = true;
                loungeID = loungeObject.getLoungeId();
                // An empty or missing address leaves address_tv untouched.
                if (!TextUtils.isEmpty(loungeObject.getMeetingAddress())) {
                    address_tv.setText(getString(R.string.chasse_meeting_address, loungeObject.getMeetingAddress()));
                    address_tv.setVisibility(View.VISIBLE);
                }
            }
        }

        // Shown as enabled because nothing has to be chosen on this screen.
        btn_suivant.setSelected(true);
        btn_suivant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStep(new CreateChasseFragmentStep4(), nextArguments());
            }
        });

        handleHeaderBotton(rootView, isUpdateChasse);
        setupViews(rootView, true);
        etape_title_tv.setTypeface(helevita_bold);
        continue_tv.setTypeface(helevita_bold);
        return rootView;
    }
}
