package fr.elnobex.naturapass.fragments.chasses;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.elnobex.naturapass.R;

/**
 * After the invitations of a new hunt: asks whether to add it to the agenda of the user's groups
 * (yes: choice of the groups), else goes on to importing group publications.
 */
public class CreateChasseSelectGroupAgendaStep1 extends CreateChasseBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.create_chasse_agenda_step1, container, false);
        TextView etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);

        if (getArguments() != null) {
            loungeID = getArguments().getInt("chasseID");
        }

        rootView.findViewById(R.id.btn_oui).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStep(new CreateChasseSelectGroupAgendaStep2(), nextArguments());
            }
        });
        rootView.findViewById(R.id.btn_non).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStep(new CreateChasseChoiceGroupStep1(), nextArguments());
            }
        });

        handleHeaderBotton(rootView, false);
        setupViews(rootView, true);
        etape_title_tv.setTypeface(helevita_bold);
        return rootView;
    }
}
