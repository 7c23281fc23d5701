/*
 * Shared base for the friends screens: setupMenuBar binds the tab views and the five buttons, then
 * colours the tab matching the given code. setVisibleMenuBar stores that code in currentTabs,
 * which the shared click listener reads so that a tap on any other tab calls one of four hooks
 * that each screen overrides. setupMenuBar must run before setVisibleMenuBar is called on its own,
 * because setVisibleMenuBar recolours the views it binds. showRequestCount reads the count from
 * preferences, and the enterFriendMur overloads turn either friend bean into the same arguments
 * for the wall fragment.
 */
package fr.elnobex.naturapass.fragments.amis;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.FriendRequest;
import fr.elnobex.naturapass.bean.FriendsList;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.FriendMurFragment;

/**
 * Base of the friends screens: their tab bar (layout bar_amis), the pending request count and the
 * opening of a friend's wall.
 */
public class AmisBaseFragment extends BaseFragment {

    /**
     * Tab codes passed to setupMenuBar and setVisibleMenuBar and compared with currentTabs; each
     * matches one tab view and one button.
     */
    protected static final int AMIS_ADD = 1;
    protected static final int AMIS_ACCEPT = 2;
    protected static final int AMIS_SEARCH = 3;
    protected static final int AMIS_LIST = 4;

    /**
     * Bound in setupMenuBar; tvRequestCount stays null until then, which showRequestCount checks
     * for.
     */
    protected TextView tvAmis, tvAccept, tvSearch, tvAdd, tvRequestCount;

    @Override
    public void setVisibleMenuBar(int currentTags) {
        // Kept so the click listener can ignore taps on the tab that is already shown.
        currentTabs = currentTags;
        // Exactly one of the four tabs is coloured when the code is 1 to 4; any other code leaves
        // all four grey.
        setTabColor(tvAdd, currentTags == AMIS_ADD);
        setTabColor(tvAccept, currentTags == AMIS_ACCEPT);
        setTabColor(tvSearch, currentTags == AMIS_SEARCH);
        setTabColor(tvAmis, currentTags == AMIS_LIST);
    }

    /**
     * Active tab gets the friends action bar colour, every other tab grey.
     */
    private void setTabColor(TextView tv, boolean active) {
        tv.setTextColor(ContextCompat.getColor(mActivity, active ? R.color.amis_actionbar : R.color.grey));
    }

    @Override
    public void setupMenuBar(View view, int currentTags) {
        tvAmis = (TextView) view.findViewById(R.id.tv_amis_list);
        tvAccept = (TextView) view.findViewById(R.id.tv_amis_accept);
        tvSearch = (TextView) view.findViewById(R.id.tv_amis_search);
        tvAdd = (TextView) view.findViewById(R.id.tv_amis_add);
        tvRequestCount = (TextView) view.findViewById(R.id.tv_amis_request_count);

        // Must come after the findViewById calls above, since setTabColor dereferences these
        // views.
        setVisibleMenuBar(currentTags);

        view.findViewById(R.id.btn_back).setOnClickListener(onClickListener);
        view.findViewById(R.id.btn_amis_list).setOnClickListener(onClickListener);
        view.findViewById(R.id.btn_amis_accept).setOnClickListener(onClickListener);
        view.findViewById(R.id.btn_amis_search).setOnClickListener(onClickListener);
        view.findViewById(R.id.btn_amis_add).setOnClickListener(onClickListener);
    }

    /**
     * One listener for all five buttons, dispatched on the clicked view's id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Tapping the active tab does nothing.
            switch (view.getId()) {
                case R.id.btn_back:
                    onBackPress();
                    break;
                case R.id.btn_amis_list:
                    if (currentTabs != AMIS_LIST) callAmisFragment();
                    break;
                case R.id.btn_amis_accept:
                    if (currentTabs != AMIS_ACCEPT) callAmisAcceptFragment();
                    break;
                case R.id.btn_amis_search:
                    if (currentTabs != AMIS_SEARCH) callSearchAmisFragment();
                    break;
                case R.id.btn_amis_add:
                    if (currentTabs != AMIS_ADD) callAmisAddFragment();
                    break;
            }
        }
    };

    /**
     * Tab hooks for the screens to override; without an override the tab does nothing.
     */
    protected void callAmisFragment() {
    }

    protected void callAmisAcceptFragment() {
    }

    protected void callSearchAmisFragment() {
    }

    protected void callAmisAddFragment() {
    }

    /**
     * Shows the saved count of pending friend requests on the accept tab.
     */
    protected void showRequestCount() {
        // Called before setupMenuBar or with no activity, this does nothing.
        if (tvRequestCount == null || mActivity == null) {
            return;
        }
        // A missing preference reads as 0. For example, 3 shows the badge with "3", while 0 hides
        // it.
        int count = PreferenceUtils.getInt(PreferenceUtils.FRIEND_REQUEST_COUNT, 0, mActivity);
        tvRequestCount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        tvRequestCount.setText(String.valueOf(count));
    }

    protected void enterFriendMur(FriendRequest friend) {
        // The two overloads copy the same four fields from different beans, so both open an
        // identical wall.
        enterFriendMur(friend.getUserId(), friend.getUserFullName(), friend.getUserProfilePicture(), friend.getUserTag());
    }

    protected void enterFriendMur(FriendsList friend) {
        enterFriendMur(friend.getId(), friend.getFullname(), friend.getProfilepicture(), friend.getUserTag());
    }

    /**
     * Mutual and total friend counts start at 0 with state "0", and isNeedUpdate asks the wall to
     * reload its data.
     */
    private void enterFriendMur(String id, String name, String photo, String tag) {
        Bundle args = new Bundle();
        args.putString("userId", id);
        args.putString("userName", name);
        args.putString("userPhoto", photo);
        args.putInt("mutualFriend", 0);
        args.putInt("totalFriend", 0);
        args.putString("state", "0");
        args.putBoolean("isNeedUpdate", true);
        args.putString("userTag", tag);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        // Added over content_frame rather than replacing it, so the friends screen stays
        // underneath.
        ft.add(R.id.content_frame, FriendMurFragment.getInstance(args, null, null, NPConstants.FROM_AMIS), "FriendMurFragment");
        // Back-stacked so that Back pops the wall and returns to the friends screen.
        ft.addToBackStack(null);
        ft.commit();
    }
}
