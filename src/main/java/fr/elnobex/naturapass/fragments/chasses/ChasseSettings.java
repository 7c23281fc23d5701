/*
 * Settings tab inside a hunt, with rows that open notifications, hunt info, and admin or ban
 * management, each added to content_frame on the back stack with chasseID, loungeObject and
 * isAdmin. The admin and ban rows are shown only when the loaded hunt's subscriber access equals
 * 3. It marks the settings tab as active in the inherited header bar, and the other tab actions
 * pop this fragment before opening their own screen. While the view exists, it listens on a
 * socket.io socket for permission changes to the hunt and redraws the header for non-admins.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

import org.json.JSONObject;

public class ChasseSettings extends BaseFragment {

    private View rootView;
    /**
     * Starts from the "isAdmin" argument and is recomputed from loungeObject once the hunt data
     * arrives.
     */
    private boolean isAdmin = false;
    private Socket mSocket;

    /**
     * True only when this fragment created the socket itself. Only then does it connect and later
     * disconnect it; a socket borrowed from the activity is left connected.
     */
    private boolean isNeedToReleaseSocket = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.chasse_settings_layout, container, false);

        TextView etape_one_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);
        RelativeLayout info_layout = (RelativeLayout) rootView.findViewById(R.id.info_layout);
        final RelativeLayout admin_layout = (RelativeLayout) rootView.findViewById(R.id.admin_layout);
        RelativeLayout notification_layout = (RelativeLayout) rootView.findViewById(R.id.notification_layout);

        setupViews(rootView, true);

        // Customize Typeface
        etape_one_tv.setTypeface(helevita_bold);

        notification_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showNotification();
            }
        });

        info_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showGroupInfo();
            }
        });
        admin_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showAdminBannirManage(true);
            }
        });
        rootView.findViewById(R.id.bannir_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAdminBannirManage(false);
            }
        });

        if (getArguments() != null) {

            isAdmin = getArguments().getBoolean("isAdmin");


            // When the hunt data arrives, loungeID and isAdmin are refreshed from loungeObject.
            // For example, subscriber access 2 makes isAdmin false and hides the admin row.
            parseArguments(0, new GetObjectListener() {

                @Override
                public void onFailed(String msg) {

                }

                @Override
                public void onCompleted(String jsonobj) {
                    if (jsonobj != null)
                        parseObject(0, jsonobj);

                    if (loungeObject != null) {
                        loungeID = loungeObject.getLoungeId();
                        isAdmin = loungeObject.getSubscriberAccess() == 3;
                        if (isAdmin) {
                            admin_layout.setVisibility(View.VISIBLE);
                        } else {
                            admin_layout.setVisibility(View.GONE);
                        }
                        // The ban row always mirrors the admin row's visibility.
                        rootView.findViewById(R.id.bannir_layout).setVisibility(admin_layout.getVisibility());
                    }
                }
            });
        }

        // The header is built right away, before the callback may have run, so it uses
        // loungeObject's id if the object is already set and falls back to loungeID otherwise.
        if (loungeObject != null) {
            handleInsideChasseHeaderBar(rootView, isAdmin, loungeObject.getLoungeId());
        } else {
            handleInsideChasseHeaderBar(rootView, isAdmin, loungeID);
        }

        // Every tab icon and label is greyed except settings, which marks this screen as the
        // active tab.
        ic_chasse_mur.setImageResource(R.drawable.ic_chasse_mur_inactive);
        ic_chasse_map.setImageResource(R.drawable.ic_chasse_map_inactive);
        ic_chasse_chat.setImageResource(R.drawable.ic_chasse_chat_inactive);
        ic_chasse_member.setImageResource(R.drawable.ic_chasse_member_inactive);
        ic_chasse_info.setImageResource(R.drawable.ic_non_admin_info_inactive);
        ic_chasse_setting.setImageResource(R.drawable.ic_chasse_setting_active);

        tv_chasse_mur.setTextColor(ContextCompat.getColor(mActivity,R.color.grey));
        tv_chasse_map.setTextColor(ContextCompat.getColor(mActivity,R.color.grey));
        tv_chasse_chat.setTextColor(ContextCompat.getColor(mActivity,R.color.grey));
        tv_chasse_member.setTextColor(ContextCompat.getColor(mActivity,R.color.grey));
        tv_chasse_info.setTextColor(ContextCompat.getColor(mActivity,R.color.grey));
        tv_chasse_setting.setTextColor(ContextCompat.getColor(mActivity,R.color.chasse_actionbar));

        // Paired with destroySocketIO in onDestroyView, so the listener lives only as long as this
        // view.
        initSocketIO();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroySocketIO();
    }

    @Override
    protected void showMurTab() {
        // If the wall fragment is still in the fragment manager, Back returns to it. Otherwise a
        // new one is added, which reads loungeObject directly and so needs it to be set.
        ChasseMurFragment currFrag = (ChasseMurFragment) mActivity
                .getSupportFragmentManager().findFragmentByTag(
                        "ChasseMurFragment");
        if (currFrag == null) {
            Bundle args = new Bundle();
            args.putInt("chasseID", loungeObject.getLoungeId());
            args.putBoolean("isAdmin", isAdmin);

            FragmentTransaction fr1 = mActivity.getSupportFragmentManager().beginTransaction();

            ChasseMurFragment fg = new ChasseMurFragment();
            fg.setArguments(args);
            fr1.add(R.id.content_frame, fg, "ChasseMurFragment");
            fr1.addToBackStack(null);
            fr1.commit();
        } else {
            onBackPress();
        }
    }

    @Override
    protected void showCarteTab() {
        // Pops this fragment first. Any existing map fragment has its map instance cleared before
        // a fresh map fragment is added.
        onBackPress();

        Bundle args = new Bundle();
        args.putInt("chasseID", loungeID);
        args.putString("from", "GroupSettings");
        args.putParcelable("chasseObject", loungeObject);
        args.putBoolean("isAdmin", isAdmin);
        // Clear MapView
        ChasseMapFragment currFrag = (ChasseMapFragment) mActivity
                .getSupportFragmentManager().findFragmentByTag(
                        "ChasseMapFragment");
        if (currFrag != null) {
            currFrag.clearMapInstance();
        }
        FragmentTransaction fr = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseMapFragment fg = new ChasseMapFragment();
        fg.setArguments(args);
        fr.add(R.id.content_frame, fg, "ChasseMapFragment");
        fr.addToBackStack(null);
        fr.commit();
    }

    @Override
    protected void showDiscussion() {
        // Pops this fragment, then opens the hunt chat with "from" set to "GroupMur".
        onBackPress();
        Bundle args = new Bundle();
        args.putInt("chasseID", loungeID);
        args.putString("from", "GroupMur");
        args.putParcelable("chasseObject", loungeObject);
        args.putBoolean("isAdmin", isAdmin);

        FragmentTransaction fr = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseDiscussionFragment fg = new ChasseDiscussionFragment();
        fg.setArguments(args);
        fr.add(R.id.content_frame, fg, "ChasseDiscussionFragment");
        fr.addToBackStack(null);
        fr.commit();
    }

    private void showNotification() {
        Bundle args = new Bundle();
        args.putInt("chasseID", loungeID);
        args.putString("from", "GroupSettings");
        args.putParcelable("chasseObject", loungeObject);
        args.putBoolean("isAdmin", isAdmin);
        AgendaNotificationFragment fg = new AgendaNotificationFragment();
        fg.setArguments(args);
        FragmentTransaction fr = mActivity.getSupportFragmentManager().beginTransaction();
        fr.add(R.id.content_frame, fg, "AgendaNotificationFragment");
        fr.addToBackStack(null);
        fr.commit();
    }

    private void showGroupInfo() {
        Bundle args = new Bundle();
        args.putInt("chasseID", loungeID);
        args.putString("from", "GroupSettings");
        args.putParcelable("chasseObject", loungeObject);
        args.putBoolean("isAdmin", isAdmin);
        ChassseInfoFragment fg = new ChassseInfoFragment();
        fg.setArguments(args);
        FragmentTransaction fr = mActivity.getSupportFragmentManager().beginTransaction();
        fr.add(R.id.content_frame, fg, "ChassseInfoFragment");
        fr.addToBackStack(null);
        fr.commit();
    }

    @Override
    protected void showMembers() {
        onBackPress();
        Bundle args = new Bundle();
        args.putInt("chasseID", loungeID);
        args.putString("from", "GroupSettings");
        args.putParcelable("chasseObject", loungeObject);
        args.putBoolean("isAdmin", isAdmin);
        FragmentTransaction fr = mActivity.getSupportFragmentManager().beginTransaction();
        // Admins get the member management screen; everyone else gets the non-admin info screen,
        // with the same arguments.
        if (isAdmin) {
            ChasseMembersManagement fg = new ChasseMembersManagement();
            fg.setArguments(args);
            fr.add(R.id.content_frame, fg, "ChasseMembersManagement");
            fr.addToBackStack(null);
            fr.commit();
        } else {
            ChasseNonAdminInfoFragment fg = new ChasseNonAdminInfoFragment();
            fg.setArguments(args);
            fr.add(R.id.content_frame, fg, "ChasseNonAdminInfoFragment");
            fr.addToBackStack(null);
            fr.commit();
        }
    }

    /**
     * One management fragment serves both lists: isShowAdmin true comes from the admin row, false
     * from the ban row.
     */
    protected void showAdminBannirManage(boolean isAdminManage) {
        Bundle args = new Bundle();
        args.putInt("chasseID", loungeID);
        args.putBoolean("isShowAdmin", isAdminManage);
        args.putParcelable("chasseObject", loungeObject);
        args.putBoolean("isAdmin", isAdmin);
        FragmentTransaction fr = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseAdminBannirManagement fg = new ChasseAdminBannirManagement();
        fg.setArguments(args);
        fr.add(R.id.content_frame, fg, "ChasseAdminBannirManagement");
        fr.addToBackStack(null);
        fr.commit();
    }

    private void initSocketIO() {
        // Reuses the activity's socket when it has one, and creates a new socket from the chat
        // base URL only when it does not.
        mSocket = mActivity.getSocketIO();
        if (mSocket == null) {
            try {
                mSocket = IO.socket(BaseWebService.getBaseChatUrl());
                isNeedToReleaseSocket = true;
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        if (mSocket != null) {
            // The listener is attached in both cases, but connect is called only on a socket this
            // fragment owns.
            mSocket.on("npevent-lounge:change-allow", onHuntChangedEvent);
            if (isNeedToReleaseSocket) {
                mSocket.connect();
            }
        }
    }

    private void destroySocketIO() {
        if (mSocket != null) {
            if (isNeedToReleaseSocket) {
                mSocket.disconnect();
            }

            // The listener is always removed, so a shared activity socket stops calling into this
            // destroyed view.
            mSocket.off("npevent-lounge:change-allow", onHuntChangedEvent);
        }
    }

    /**
     * Runs on the socket's thread. If any of the five keys is missing, getInt throws, and the
     * event is dropped in the catch.
     */
    private Emitter.Listener onHuntChangedEvent = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                Object argument = args[0];
                Log.i("npevent-lounge:change ", argument.toString());
                if (argument instanceof JSONObject) {
                    final JSONObject data = (JSONObject) argument;
                    final int id = data.getInt("id");
                    final int allow_add = data.getInt("allow_add");
                    final int allow_show_chat = data.getInt("allow_show_chat");
                    final int allow_show = data.getInt("allow_show");
                    final int allow_add_chat = data.getInt("allow_add_chat");

                    // Only events for this hunt and only non-admin users update the stored
                    // permission flags. The header redraw is posted to the UI thread because views
                    // cannot be touched from here.
                    if (id == loungeID) {
                        if (!isAdmin) {
                            loungeObject.setAllowAdd(allow_add);
                            loungeObject.setAllowAddChat(allow_add_chat);
                            loungeObject.setAllowshow(allow_show);
                            loungeObject.setAllowshowChat(allow_show_chat);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    handleInsideChasseHeaderBar(rootView, isAdmin, loungeID);
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
