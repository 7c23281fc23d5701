/*
 * Shows a group's settings menu, where each row opens a child screen: notifications, info,
 * members, or admin and banned management. Each child is added over content_frame with a
 * back-stack entry and receives groupID, groupObject and isAdmin. Group data comes from the
 * fragment arguments through the base-class parseArguments and parseObject calls. Admin status is
 * then recomputed from subscriber access, and the admin and ban rows are hidden for non-admins.
 * The header tab overrides (wall, map, agenda, chat) add their target fragment, and most call
 * onBackPress first. A Socket.IO listener is registered in onViewCreated and removed in
 * onDestroyView; it applies "change-allow" permission updates to groupObject and redraws the
 * header bar.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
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

/**
 * This class is used to display group setting details.
 *
 */
public class GroupSettings extends BaseFragment {

    private View rootView;
    /**
     * Starts false, is first set from the "isAdmin" argument, and is overwritten from the
     * subscriber access level once groupObject is available.
     */
    private boolean isAdmin = false;
    private Socket mSocket;
    /**
     * True only when this fragment created its own socket, in which case it connects and
     * disconnects it itself. A socket borrowed from the activity only has its listener added and
     * removed.
     */
    private boolean isNeedToReleaseSocket = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.group_settings_layout, container, false);

        TextView etape_one_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);
        RelativeLayout info_layout = (RelativeLayout) rootView.findViewById(R.id.info_layout);
        RelativeLayout member_layout = (RelativeLayout) rootView.findViewById(R.id.member_layout);
        // Declared final because the argument callback below hides this row and the ban row.
        final RelativeLayout admin_layout = (RelativeLayout) rootView.findViewById(R.id.admin_layout);
        final RelativeLayout bannir_layout = (RelativeLayout) rootView.findViewById(R.id.bannir_layout);
        RelativeLayout notification_layout = (RelativeLayout) rootView.findViewById(R.id.notification_layout);
        setupViews(rootView, true);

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
        member_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showMemberSettings();
            }
        });
        admin_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showAdminBannirManage(true);
            }
        });
        bannir_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showAdminBannirManage(false);
            }
        });
        if (getArguments() != null) {

            // The argument flag is only a fallback; the callback below replaces it whenever
            // groupObject is set.
            isAdmin = getArguments().getBoolean("isAdmin");

            parseArguments(1, new GetObjectListener() {

                @Override
                public void onCompleted(String jsonobj) {
                    // Any JSON string handed back is parsed before groupObject is read. If
                    // groupObject is still null, groupID, isAdmin and row visibility keep their
                    // earlier values.
                    if (jsonobj != null) {
                        parseObject(1, jsonobj);
                    }
                    if (groupObject != null) {
                        groupID = groupObject.getGroupID();

                        // Only access level 3 counts as admin. For example, access 2 gives isAdmin
                        // false and hides both the admin and ban rows; with a null groupObject the
                        // rows stay visible.
                        isAdmin = groupObject.getSubscriberAccess() == 3 ? true : false;
                        if (!isAdmin) {
                            admin_layout.setVisibility(View.GONE);
                            bannir_layout.setVisibility(View.GONE);
                        }
                    }

                }

                // Failures are ignored, so isAdmin keeps the argument value and every row stays
                // visible.
                @Override
                public void onFailed(String message) {

                }
            });
        }

        // Sets up the inside-group header and marks index 5 as the active tab for this screen.
        handleInsideGroupHeaderBar(rootView);
        setActiveInsideGroupBar(5);

        return rootView;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The socket is set up only after the view exists, because the event listener redraws the
        // header from rootView.
        initSocketIO();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with initSocketIO so the listener stops receiving events once this view is gone.
        destroySocketIO();
    }


    @Override
    protected void showMurTab() {

        // If a wall fragment is already registered under its tag, onBackPress is used to return to
        // it instead of adding a second one.
        GroupMurFragment currFrag = (GroupMurFragment) mActivity.getSupportFragmentManager()
                .findFragmentByTag("GroupMurFragment");
        if (currFrag != null) {
            onBackPress();
        } else {


            Bundle args = new Bundle();

            args.putInt("groupID", groupID);
            args.putString("from", "GroupChatFragment");
            args.putBoolean("isAdmin", isAdmin);
            args.putParcelable("groupObject", groupObject);

            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

            // add FRAGMENT
            GroupMurFragment fg = new GroupMurFragment();
            fg.setArguments(args);
            ft.add(R.id.content_frame, fg, "GroupMurFragment");
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    @Override
    protected void showCarteTab() {
        // onBackPress runs before the new map fragment is built, and any existing map fragment has
        // clearMapInstance called without being removed here.
        onBackPress();

        Bundle args = new Bundle();
        args.putInt("groupID", groupID);
        args.putString("from", "GroupSettings");
        args.putParcelable("groupObject", groupObject);
        args.putBoolean("isAdmin", isAdmin);

        GroupMapFragment currFrag = (GroupMapFragment) mActivity.getSupportFragmentManager()
                .findFragmentByTag("GroupMapFragment");
        if (currFrag != null) {
            currFrag.clearMapInstance();
        }

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        GroupMapFragment fg = new GroupMapFragment();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "GroupMapFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showAgendaTab() {

        onBackPress();

        Bundle args = new Bundle();
        args.putInt("groupID", groupID);
        args.putString("from", "GroupMur");
        args.putParcelable("groupObject", groupObject);
        args.putBoolean("isAdmin", isAdmin);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        GroupAgendaFragment fg = new GroupAgendaFragment();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "GroupAgendaFragment");
        // Unlike the other transactions, this back-stack entry is named "GroupAgendaFragment", so
        // it can be found or popped by that name.
        ft.addToBackStack("GroupAgendaFragment");
        ft.commit();
    }

    /**
     * Each row launcher builds the same four arguments and adds its screen on top with a
     * back-stack entry, so Back returns to these settings.
     */
    private void showNotification() {
        Bundle args = new Bundle();
        args.putInt("groupID", groupID);
        args.putString("from", "GroupSettings");
        args.putParcelable("groupObject", groupObject);
        args.putBoolean("isAdmin", isAdmin);

        GroupNotificationFragment fg = new GroupNotificationFragment();
        fg.setArguments(args);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, "GroupNotificationFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    private void showGroupInfo() {
        Bundle args = new Bundle();
        args.putInt("groupID", groupID);
        args.putString("from", "GroupSettings");
        args.putParcelable("groupObject", groupObject);
        args.putBoolean("isAdmin", isAdmin);
        GroupInfoFragment fg = new GroupInfoFragment();
        fg.setArguments(args);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, "GroupInfoFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    private void showMemberSettings() {
        Bundle args = new Bundle();
        args.putInt("groupID", groupID);
        args.putString("from", "GroupSettings");
        args.putParcelable("groupObject", groupObject);
        args.putBoolean("isAdmin", isAdmin);

        GroupMembersManagement fg = new GroupMembersManagement();
        fg.setArguments(args);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, "GroupMembersManagement");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * One fragment serves both lists: "isShowAdmin" is true from the admin row and false from the
     * ban row. No "from" key is passed.
     */
    protected void showAdminBannirManage(boolean isAdminManage) {
        Bundle args = new Bundle();

        args.putInt("groupID", groupID);
        args.putBoolean("isShowAdmin", isAdminManage);
        args.putParcelable("groupObject", groupObject);
        args.putBoolean("isAdmin", isAdmin);
        // add FRAGMENT
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        GroupAdminBannirManagement fg = new GroupAdminBannirManagement();

        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "GroupAdminBannirManagement");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showGroupChat() {
        // Runs the base behaviour first, then onBackPress, and only then adds the chat fragment.
        super.showGroupChat();
        onBackPress();

        Bundle args = new Bundle();
        args.putInt("groupID", groupID);
        args.putString("from", "GroupMur");
        args.putParcelable("groupObject", groupObject);
        args.putBoolean("isAdmin", isAdmin);

        // add FRAGMENT
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        GroupChatFragment fg = new GroupChatFragment();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "GroupChatFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    private void initSocketIO() {
        // Reuses the activity's shared socket when there is one, and creates a private socket only
        // otherwise.
        mSocket = mActivity.getSocketIO();

        if (mSocket == null) {
            try {
                // If the chat URL is malformed, the exception leaves mSocket null and no listener
                // is registered.
                mSocket = IO.socket(BaseWebService.getBaseChatUrl());
                isNeedToReleaseSocket = true;
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        if (mSocket != null) {
            mSocket.on("npevent-group:change-allow", onGroupChangedEvent);
            if (isNeedToReleaseSocket) {
                // Only a socket created here is connected here; the shared socket's connection
                // state is left as the activity has it.
                mSocket.connect();
            }
        }
    }

    private void destroySocketIO() {
        if (mSocket != null) {
            if (isNeedToReleaseSocket) {
                // A private socket is disconnected before its listener is removed, while a shared
                // one is only unsubscribed.
                mSocket.disconnect();
            }
            mSocket.off("npevent-group:change-allow", onGroupChangedEvent);
        }
    }

    /**
     * Handles "change-allow" events off the UI thread. All five integer fields must be present,
     * because a missing one throws from getInt and the event is dropped by the catch. Updates
     * apply only when the event id equals groupID and the user is not an admin; for example, id 12
     * on group 12 for a non-admin copies the four allow flags into groupObject.
     */
    private Emitter.Listener onGroupChangedEvent = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            try {
                // An event with no arguments throws here and is swallowed by the catch below.
                Object ob = args[0];
                Log.i("npevent-group:change ", ob.toString());
                if (ob instanceof JSONObject) {
                    JSONObject codeObject = (JSONObject) args[0];
                    int id = codeObject.getInt("id");
                    int allow_add = codeObject.getInt("allow_add");
                    int allow_show_chat = codeObject.getInt("allow_show_chat");
                    int allow_show = codeObject.getInt("allow_show");
                    int allow_add_chat = codeObject.getInt("allow_add_chat");
                    if (id == groupID && !isAdmin) {
                        groupObject.setAllowAdd(allow_add);
                        groupObject.setAllowAddChat(allow_add_chat);
                        groupObject.setAllowshow(allow_show);
                        groupObject.setAllowshowChat(allow_show_chat);
                        // The header is redrawn on the UI thread because Socket.IO callbacks run
                        // on the socket's event thread. A null groupObject or activity throws
                        // before or here, and the update is dropped.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handleInsideGroupHeaderBar(rootView);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

}
