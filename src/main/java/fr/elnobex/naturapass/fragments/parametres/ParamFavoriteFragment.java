/*
 * Shows a settings menu with two entries, favorite publications and favorite addresses, each
 * opening its own screen on top of content_frame. The menu-bar overrides call onBackPress first to
 * leave this screen, then add the chosen settings screen in its place.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;

/**
 * The fragment is its own click listener for both rows, and onClick tells them apart by view id.
 */
public class ParamFavoriteFragment extends ParamBaseFragment implements View.OnClickListener {
    private RelativeLayout rl_publication_favorite, rl_address_favorite;
    private TextView tvTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.param_favorite_layout, container, false);

        tvTitle = (TextView) rootView.findViewById(R.id.pub_un_msg);
        rl_publication_favorite = (RelativeLayout) rootView.findViewById(R.id.rl_publication_favorite);
        rl_address_favorite = (RelativeLayout) rootView.findViewById(R.id.rl_address_favorite);

        rl_publication_favorite.setOnClickListener(this);
        rl_address_favorite.setOnClickListener(this);

        setupMenuBar(rootView, 4);
        setupViews(rootView, true);

        tvTitle.setTypeface(helevita_bold);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // The transaction is started for every click, but it is committed only for the two known
        // ids.
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();

        switch (v.getId()) {
            case R.id.rl_publication_favorite:

                ParamFavoritePubFragment paramFavoritePubFragment = new ParamFavoritePubFragment();
                ft.add(R.id.content_frame, paramFavoritePubFragment,
                        ParamFavoritePubFragment.class.getSimpleName());
                // Each entry goes on the back stack under its class name, so Back returns to this
                // menu.
                ft.addToBackStack(ParamFavoritePubFragment.class.getSimpleName());
                ft.commit();
                break;

            case R.id.rl_address_favorite:
                ParamAdressFragment fg = new ParamAdressFragment();
                ft.add(R.id.content_frame, fg, ParamAdressFragment.class.getSimpleName());
                ft.addToBackStack(ParamAdressFragment.class.getSimpleName());
                ft.commit();
                break;

            default:
                break;
        }

    }

    /**
     * Leaves this screen with onBackPress before the profile screen is added, so it is not left
     * underneath.
     */
    @Override
    protected void callParamProfile() {
        super.callParamProfile();
        onBackPress();
        MyProfileListFragment fg = new MyProfileListFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, MyProfileListFragment.class.getSimpleName());
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void callParamPublication() {
        super.callParamPublication();
        onBackPress();
        ParamPublicationFragment fg = new ParamPublicationFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, ParamPublicationFragment.class.getSimpleName());
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void callParamEmail() {
        super.callParamEmail();
        onBackPress();
        GeneralEmailFragment fg = new GeneralEmailFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, GeneralEmailFragment.class.getSimpleName());
        // The email screen gets a named back-stack entry; the other screens look it up by that
        // name with returnFragmentByName.
        ft.addToBackStack(GeneralEmailFragment.class.getSimpleName());
        ft.commit();
    }

    @Override
    protected void callParamSmartphone() {
        super.callParamSmartphone();
        onBackPress();

        GeneralSmartPhoneFragment fg = new GeneralSmartPhoneFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, GeneralSmartPhoneFragment.class.getSimpleName());
        ft.addToBackStack(GeneralSmartPhoneFragment.class.getSimpleName());
        ft.commit();
    }


}
