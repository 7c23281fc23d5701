/*
 * An invite step that offers two routes for adding people to a hunt: inviting them by email
 * (ChasseInviteNonMemberFragment) or entering them by hand (CreateParticipantFictifStep1). It
 * reads "chasseID" and "from" from its arguments and passes both unchanged to whichever screen the
 * user picks. Each screen is added on top of this one in content_frame and pushed onto the back
 * stack, so Back returns here.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;

public class ChasseInviteNonNatiz extends CreateChasseBaseFragment {

    private TextView etape_title_tv, etape_desc_tv, amis_tv, invite_mes_group_tv;
    private RelativeLayout email_layout, inscription_layout;
    /**
     * Hunt id forwarded to the next step; it stays 0 when no arguments are given.
     */
    private int objectID = 0;
    private View rootView;
    private TextView number_amis_tv, publier_tv;
    private RelativeLayout layout_publier;
    private int TotalFriend = 0;
    private String from = "";
    private String membersJSONString = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.chasse_invite_non_natiz, container, false);

		/*
         * Get Control Instance
		 */
        etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);
        etape_desc_tv = (TextView) rootView.findViewById(R.id.etape_desc_tv);

        amis_tv = (TextView) rootView.findViewById(R.id.invite_mes_amis);
        invite_mes_group_tv = (TextView) rootView.findViewById(R.id.invite_mes_group);

        email_layout = (RelativeLayout) rootView.findViewById(R.id.amis_layout);
        inscription_layout = (RelativeLayout) rootView.findViewById(R.id.mes_group_layout);
        publier_tv = (TextView) rootView.findViewById(R.id.continue_tv);
        layout_publier = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);

        /**
         * Get the Bundle Data
         */
        if (getArguments() != null) {
            // getInt without a default yields 0 when the key is missing.
            objectID = getArguments().getInt("chasseID");
            from = getArguments().getString("from");
        }

        publier_tv.setTypeface(helevita_bold);

        // The row with id mes_group_layout opens manual participant entry.
        inscription_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showCreateInscriptionManuelle();
            }
        });

        // The row with id amis_layout opens the email invite screen.
        email_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showInviteEmail();
            }
        });

        // Common interfaces
        handleHeaderBotton(rootView, loungeID > 0);
        setupViews(rootView, true);

        etape_title_tv.setTypeface(helevita_bold);

        amis_tv.setTypeface(helevita_bold);
        invite_mes_group_tv.setTypeface(helevita_bold);

        return rootView;
    }

    private void showInviteEmail() {
        Bundle args = new Bundle();
        args.putInt("chasseID", objectID);
        args.putString("from", from);
        ChasseInviteNonMemberFragment gf = new ChasseInviteNonMemberFragment();
        gf.setArguments(args);

        FragmentTransaction fr = mActivity.getSupportFragmentManager().beginTransaction();
        // add rather than replace keeps this fragment under the new one. Together with
        // addToBackStack, Back pops straight back to this choice screen.
        fr.add(R.id.content_frame, gf, "CreateChasseInviteNonMemberFragment");
        fr.addToBackStack(null);
        fr.commit();
    }

    private void showCreateInscriptionManuelle() {
        Bundle args = new Bundle();
        args.putInt("chasseID", objectID);
        args.putString("from", from);

        FragmentTransaction fr = mActivity.getSupportFragmentManager().beginTransaction();
        CreateParticipantFictifStep1 fg = new CreateParticipantFictifStep1();
        fg.setArguments(args);
        fr.add(R.id.content_frame, fg, "CreateParticipantFictifStep1");
        fr.addToBackStack(null);
        fr.commit();
    }


    /**
     * Cancel behaves like Back, popping this step.
     */
    @Override
    protected void onCancelClick() {
        onBackPress();
    }


}
