/*
 * Lists the user's groups so their publications can be imported into a hunt, and routes the taps.
 * The arguments give the hunt id, the hunt object in edition and the "from" tag. The tag is only
 * forwarded to the category step for the tapped group. The bottom button leaves the import, going
 * back in edition or on to the success step in creation.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.database.GroupDB;

/**
 * Import of a group's publications into the hunt: a tap on one of the user's groups opens the
 * choice of its categories. The bottom button ends the creation, or goes back in edition.
 */
public class CreateChasseChoiceGroupStep1 extends CreateChasseBaseFragment {

    /**
     * Name of the screen the import started from, passed on unchanged to
     * CreateChasseChoiceGroupStep2; null when the argument is absent.
     */
    private String from;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.create_chasse_groups_layout, container, false);
        TextView etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);
        TextView intro_tv = (TextView) rootView.findViewById(R.id.intro_tv);
        TextView continue_tv = (TextView) rootView.findViewById(R.id.continue_tv);
        ListView lst_groups = (ListView) rootView.findViewById(R.id.lst_groups);
        RelativeLayout btn_suivant = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);

        if (getArguments() != null) {
            loungeID = getArguments().getInt("chasseID");
            loungeObject = getArguments().getParcelable("chasseObject");
            from = getArguments().getString("from");
            // Edition is recognised only by the presence of a hunt object; without arguments the
            // flag keeps the value the base class holds.
            isUpdateChasse = loungeObject != null;
        }
        etape_title_tv.setText(R.string.chasse_import_group_title);
        intro_tv.setText(R.string.chasse_import_group_intro);
        continue_tv.setText(R.string.termine);

        final GroupAdapter adapter = new GroupAdapter(GroupDB.getInstance().get(false), false);
        lst_groups.setEmptyView(rootView.findViewById(R.id.tv_no_data));
        lst_groups.setAdapter(adapter);
        lst_groups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The group is read back from the adapter by list position, so the id always
                // matches the row tapped.
                int groupId = adapter.getItem(position).getGroupID();
                // The hunt id and the origin tag travel with the group id so the later import
                // steps can post for this hunt and return to the right screen.
                showStep(CreateChasseChoiceGroupStep2.getInstance(loungeID, groupId, from), null);
            }
        });

        // Shown as enabled from the start because no group has to be chosen before finishing.
        btn_suivant.setSelected(true);
        btn_suivant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isUpdateChasse) {
                    onBackPress();
                } else {
                    showStep(new CreateChasseSuccess(), null);
                }
            }
        });

        handleHeaderBotton(rootView, isUpdateChasse);
        setupViews(rootView, true);
        etape_title_tv.setTypeface(helevita_bold);
        continue_tv.setTypeface(helevita_bold);
        return rootView;
    }
}
