/*
 * Lets the user choose the hunt's access level by tapping one of three rows. In edition the
 * current level's check is made visible, and a tap saves the new level through updateLounge with
 * the four rights read from the hunt. In creation the level is added to the forwarded arguments as
 * "access" and the meeting place step opens.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.elnobex.naturapass.R;

/**
 * Access of the hunt: 2 public, 1 semi-private, 0 private. A tap chooses: the creation goes on to
 * the meeting place step, the edition saves it.
 */
public class CreateChasseFragmentStep2 extends CreateChasseBaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.create_chasse_step2_layout, container, false);
        TextView etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);

        if (getArguments() != null) {
            loungeObject = getArguments().getParcelable("chasseObject");
            if (loungeObject != null) {
                isUpdateChasse = true;
                loungeID = loungeObject.getLoungeId();
                // Indexed by access value: 0 private, 1 semi-private, 2 public. Access 1 shows
                // semi_private_check, and a value outside 0..2 marks nothing.
                int[] checks = {R.id.private_check, R.id.semi_private_check, R.id.public_check};
                int access = loungeObject.getAccess();
                if (access >= 0 && access < checks.length) {
                    rootView.findViewById(checks[access]).setVisibility(View.VISIBLE);
                }
            }
        }

        rootView.findViewById(R.id.public_layout).setOnClickListener(this);
        rootView.findViewById(R.id.semi_private_layout).setOnClickListener(this);
        rootView.findViewById(R.id.private_layout).setOnClickListener(this);

        handleHeaderBotton(rootView, isUpdateChasse);
        setupViews(rootView, true);
        etape_title_tv.setTypeface(helevita_bold);
        overrideBoldFonts(rootView.findViewById(R.id.public_tv));
        overrideBoldFonts(rootView.findViewById(R.id.semi_private_tv));
        overrideBoldFonts(rootView.findViewById(R.id.private_tv));
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Public is the fallback: the public row, or any other view, gives 2.
        int access = 2;
        if (v.getId() == R.id.semi_private_layout) {
            access = 1;
        } else if (v.getId() == R.id.private_layout) {
            access = 0;
        }

        if (isUpdateChasse) {
            updateLounge(access, loungeObject.getAllowAdd(), loungeObject.getAllowshow(), loungeObject.getAllowAddChat(), loungeObject.getAllowshowChat());
        } else {
            Bundle args = nextArguments();
            args.putInt("access", access);
            showStep(new CreateChasseFragmentStep3(), args);
        }
    }
}
