package fr.elnobex.naturapass.fragments.parametres;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.fragments.BaseFragment;

/**
 * Base of the profile and settings screens. Their menu bar (bar_param) has a back button and five
 * tabs: 1 publication sharing, 2 e-mail, 3 smartphone, 4 favourites, 5 profile. Tapping another
 * tab calls the matching callParam* hook, which each screen overrides to open that tab.
 */
public class ParamBaseFragment extends BaseFragment {

    private static final int[] TABS = {R.id.btn_param_publication, R.id.btn_param_email,
            R.id.btn_param_smartphone, R.id.btn_param_address, R.id.btn_param_profile};

    private final View.OnClickListener menuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_back) {
                onBackPress();
            } else if (currentTabs < 1 || currentTabs > TABS.length || id != TABS[currentTabs - 1]) {
                if (id == R.id.btn_param_publication) {
                    callParamPublication();
                } else if (id == R.id.btn_param_email) {
                    callParamEmail();
                } else if (id == R.id.btn_param_smartphone) {
                    callParamSmartphone();
                } else if (id == R.id.btn_param_address) {
                    callParamAddress();
                } else if (id == R.id.btn_param_profile) {
                    callParamProfile();
                }
            }
        }
    };

    private int stackSize;

    /**
     * Screens are added over one another, so the one a pop uncovers is not resumed again: its
     * onResume (which reloads what the screen above changed) is run then.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            FragmentManager fm = mActivity.getSupportFragmentManager();
            int size = fm.getBackStackEntryCount();
            if (size < stackSize && isResumed() && fm.findFragmentById(R.id.content_frame) == ParamBaseFragment.this) {
                onResume();
            }
            stackSize = size;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity.getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
    }

    @Override
    public void onDestroy() {
        mActivity.getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        super.onDestroy();
    }

    /** Sets up bar_param in root with the tab numbered currentTags (1 to 5) highlighted. */
    @Override
    public void setupMenuBar(View root, int currentTags) {
        currentTabs = currentTags;
        root.findViewById(R.id.btn_back).setOnClickListener(menuListener);
        for (int i = 0; i < TABS.length; i++) {
            TextView tab = (TextView) root.findViewById(TABS[i]);
            tab.setTextColor(ContextCompat.getColor(mActivity,
                    i + 1 == currentTags ? R.color.mur_actionbar_background : R.color.mur_gray_black));
            tab.setOnClickListener(menuListener);
        }
    }

    protected void callParamPublication() {
    }

    protected void callParamEmail() {
    }

    protected void callParamSmartphone() {
    }

    protected void callParamAddress() {
    }

    protected void callParamProfile() {
    }

    /**
     * Goes back to the profile menu when it is on the stack, then adds fg on top of it, tagged and
     * named after its class.
     */
    protected void openOverProfileMenu(Fragment fg) {
        String tag = fg.getClass().getSimpleName();
        mActivity.returnFragmentByName("MyProfileListFragment");
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, tag);
        ft.addToBackStack(tag);
        ft.commit();
    }

    /** Opens a downloaded PDF in the viewer app the device offers. */
    protected void showPdf(String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(filePath)), NPConstants.PUB_MIMETYPE_PDF);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        try {
            startActivity(intent);
        } catch (Exception e) {
            Logger.e(getClass().getName(), "", e);
            showToast(R.string.param_no_pdf_viewer);
        }
    }
}
