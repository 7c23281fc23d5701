/*
 * Shows two pairs of exclusive choices, held as 1 or 0 in allowAdd and allowShow: one for who may
 * add content, one for who may see it. onCreateView finds the views, reads the edition data, then
 * calls initValues and display. Each row tap changes one value and redraws the checks, and the
 * bottom button calls next. CreateChasseFragmentStep1_2 reuses the whole form by overriding
 * initValues and next, so the title views and both values are protected.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;

/**
 * Who may publish on the hunt wall and who may read it (allow_add / allow_show: 1 every
 * participant, 0 the administrators). Creation passes the choice on to the discussion step;
 * edition (a "chasseObject" argument) saves it.
 */
public class CreateChasseFragmentStep1_1 extends CreateChasseBaseFragment implements View.OnClickListener {

    /**
     * Protected so the subclass can retitle the form in its initValues.
     */
    protected TextView etape_title_tv, add_title_tv, show_title_tv, continue_tv;
    private ImageView add_members_check, add_admin_check, show_members_check, show_admin_check;
    /**
     * Defaults of 1 mean a new hunt starts open to every participant.
     */
    protected int allowAdd = 1;
    protected int allowShow = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.create_chasse_limit_layout, container, false);

        etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);
        add_title_tv = (TextView) rootView.findViewById(R.id.add_title_tv);
        show_title_tv = (TextView) rootView.findViewById(R.id.show_title_tv);
        continue_tv = (TextView) rootView.findViewById(R.id.continue_tv);
        add_members_check = (ImageView) rootView.findViewById(R.id.add_members_check);
        add_admin_check = (ImageView) rootView.findViewById(R.id.add_admin_check);
        show_members_check = (ImageView) rootView.findViewById(R.id.show_members_check);
        show_admin_check = (ImageView) rootView.findViewById(R.id.show_admin_check);
        RelativeLayout btn_suivant = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);

        if (getArguments() != null) {
            loungeObject = getArguments().getParcelable("chasseObject");
            if (loungeObject != null) {
                isUpdateChasse = true;
                loungeID = loungeObject.getLoungeId();
                continue_tv.setText(R.string.valider);
            }
        }
        // Must run after the views are found, since an override sets their texts, and before
        // display, which draws the values it loads.
        initValues();
        display();

        rootView.findViewById(R.id.add_members_layout).setOnClickListener(this);
        rootView.findViewById(R.id.add_admin_layout).setOnClickListener(this);
        rootView.findViewById(R.id.show_members_layout).setOnClickListener(this);
        rootView.findViewById(R.id.show_admin_layout).setOnClickListener(this);
        btn_suivant.setSelected(true);
        btn_suivant.setOnClickListener(this);

        handleHeaderBotton(rootView, isUpdateChasse);
        setupViews(rootView, true);
        etape_title_tv.setTypeface(helevita_bold);
        add_title_tv.setTypeface(helevita_bold);
        show_title_tv.setTypeface(helevita_bold);
        continue_tv.setTypeface(helevita_bold);
        return rootView;
    }

    /**
     * Reads the values being edited; the creation keeps the defaults (every participant).
     */
    protected void initValues() {
        if (loungeObject != null) {
            allowAdd = loungeObject.getAllowAdd();
            allowShow = loungeObject.getAllowshow();
        }
    }

    private void display() {
        // Each pair shows exactly one check: value 1 marks the members row, any other value the
        // administrators row.
        add_members_check.setVisibility(allowAdd == 1 ? View.VISIBLE : View.INVISIBLE);
        add_admin_check.setVisibility(allowAdd == 1 ? View.INVISIBLE : View.VISIBLE);
        show_members_check.setVisibility(allowShow == 1 ? View.VISIBLE : View.INVISIBLE);
        show_admin_check.setVisibility(allowShow == 1 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_members_layout:
                allowAdd = 1;
                break;
            case R.id.add_admin_layout:
                allowAdd = 0;
                break;
            case R.id.show_members_layout:
                allowShow = 1;
                break;
            case R.id.show_admin_layout:
                allowShow = 0;
                break;
            case R.id.btn_suivant:
                next();
                // Returns so that leaving the screen skips the redraw.
                return;
            default:
                // Unknown views neither change a value nor redraw.
                return;
        }
        display();
    }

    protected void next() {
        if (isUpdateChasse) {
            // Edition saves the new publication rights together with the hunt's current access and
            // discussion rights, so only this pair changes.
            updateLounge(loungeObject.getAccess(), allowAdd, allowShow, loungeObject.getAllowAddChat(), loungeObject.getAllowshowChat());
        } else {
            // Creation adds both values to the forwarded arguments under the _pub keys and opens
            // the discussion form.
            Bundle args = nextArguments();
            args.putInt("allow_add_pub", allowAdd);
            args.putInt("allow_show_pub", allowShow);
            showStep(new CreateChasseFragmentStep1_2(), args);
        }
    }
}
