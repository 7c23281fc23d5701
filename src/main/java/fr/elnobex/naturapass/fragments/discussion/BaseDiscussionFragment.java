/*
 * Base fragment for discussion screens that runs a shared header bar with back, chat and setting
 * buttons and highlights the active tab. setupMenuBar looks up the bar's views in the given
 * layout, applies the starting tab through setVisibleMenuBar, then attaches one shared click
 * listener. currentTabs stores the tab last shown, so the listener can ignore clicks on the tab
 * already open. callChatFragment and callDiscussionSettingFragment are empty here, so chat and
 * setting clicks do nothing unless a subclass overrides them.
 */
package fr.elnobex.naturapass.fragments.discussion;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.fragments.BaseFragment;

public class BaseDiscussionFragment extends BaseFragment {

    /**
     * Starts at 0, which matches neither CHAT nor SETTING, so both buttons respond until a tab is
     * set.
     */
    protected int currentTabs = 0;

    protected final int TYPE_DISCUSSIONS = 0;
    protected final int TYPE_DISCUSSIONS_GROUP = 1;
    protected final int TYPE_DISCUSSIONS_HUNT = 2;

    protected static final int CHAT = 1;
    protected static final int SETTING = 2;

    protected RelativeLayout btnBack;
    protected RelativeLayout btnChat;
    protected RelativeLayout btnSetting;

    protected ImageView icChat;
    protected TextView tvChat;
    protected ImageView icSetting;

    /**
     * Must be called only after setupMenuBar, because it uses the views found there. Any value
     * other than CHAT or SETTING shows both tabs as inactive.
     */
    @Override
    public void setVisibleMenuBar(int currentTags) {
        currentTabs = currentTags;

        icChat.setImageResource((currentTags == CHAT) ? R.drawable.discusstion_ic_chat_active : R.drawable.discusstion_ic_chat);
        tvChat.setTextColor(ContextCompat.getColor(mActivity, (currentTags == CHAT) ? R.color.discussion_actionbar : R.color.mur_gray_black));
        icSetting.setImageResource((currentTags == SETTING) ? R.drawable.discusstion_ic_setting_active : R.drawable.ic_chasse_setting_inactive);
    }

    @Override
    public void setupMenuBar(View view, int currentTags) {
        btnBack = (RelativeLayout) view.findViewById(R.id.btn_back);
        btnChat = (RelativeLayout) view.findViewById(R.id.btn_chat);
        btnSetting = (RelativeLayout) view.findViewById(R.id.btn_setting);

        icChat = (ImageView) view.findViewById(R.id.ic_chat);
        icSetting = (ImageView) view.findViewById(R.id.ic_setting);
        tvChat = (TextView) view.findViewById(R.id.txt_btn_chat);


        // Runs after the lookups so the icons and text it changes are non-null.
        setVisibleMenuBar(currentTags);

        btnBack.setOnClickListener(onClickListener);
        btnChat.setOnClickListener(onClickListener);
        btnSetting.setOnClickListener(onClickListener);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_back:
                    onBackPress();
                    break;
                case R.id.btn_chat:
                    // With currentTabs equal to CHAT, a chat click is ignored and no new screen
                    // opens.
                    if (currentTabs != CHAT) callChatFragment();
                    break;
                case R.id.btn_setting:
                    if (currentTabs != SETTING) callDiscussionSettingFragment();
                    break;
            }
        }
    };

    public void callChatFragment(){}

    public void callDiscussionSettingFragment(){}
}
