/*
 * Shows the invitation step used when creating or editing a chasse. onCreateView reads chasseID
 * and from from the arguments, starts a background load when online, and wires four rows that each
 * push an invite fragment carrying chasseID, from and the fetched members JSON. The background
 * task fills TotalMyGroup from GroupDB when it is not yet positive and fetches the subscriber and
 * friend list for the chasse; its results reach the UI through the group label and
 * membersJSONString. The from value chooses the button label, the continue target, the back button
 * and the cancel action.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChasseInvitationFragment extends CreateChasseBaseFragment {

    private View rootView;
    private TextView etape_title_tv, publier_tv, amis_tv, invite_mes_group_tv;

    private RelativeLayout amis_layout, mes_group_layout, layout_publier, invite_non_member_layout, invite_member_layout;
    /**
     * Length of the myfriends array from the last successful fetch; it stays 0 otherwise.
     */
    private int TotalFriend = 0;
    /**
     * Name of the screen that opened this one. The argument replaces it and is null when the key
     * is missing, hence the null check before every comparison.
     */
    private String from = "";
    /**
     * Raw body of the subscriber request, written on the background thread after a 200 response.
     * Until then, or when offline, it stays empty and the invite screens receive an empty string.
     */
    private String membersJSONString = "";

    public ChasseInvitationFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.create_chasse_step_invite, container, false);

        etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);

        amis_tv = (TextView) rootView.findViewById(R.id.invite_mes_amis);
        invite_mes_group_tv = (TextView) rootView.findViewById(R.id.invite_mes_group);

        amis_layout = (RelativeLayout) rootView.findViewById(R.id.amis_layout);
        mes_group_layout = (RelativeLayout) rootView.findViewById(R.id.mes_group_layout);
        invite_non_member_layout = (RelativeLayout) rootView.findViewById(R.id.invite_non_member_layout);
        invite_member_layout = (RelativeLayout) rootView.findViewById(R.id.invite_member_layout);

        publier_tv = (TextView) rootView.findViewById(R.id.continue_tv);
        layout_publier = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);

        if (getArguments() != null) {
            // getInt yields 0 when chasseID is absent.
            loungeID = getArguments().getInt("chasseID");
            from = getArguments().getString("from");

            if (InternetConnection.isConnected(mActivity)) {
                // Run on the thread pool executor so that it does not wait behind other AsyncTasks
                // that run serially. With no connection nothing is fetched and membersJSONString
                // stays empty.
                new GetMyFriendsDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            if (from!=null && from.equalsIgnoreCase("EditChasseMainFragment")){
                publier_tv.setText(R.string.termine);
            }
        }

        // TotalMyGroup may already be positive from an earlier screen, so the label is set at
        // once; otherwise runPostExecute sets it after the count is loaded. With 3 groups the text
        // becomes the mes_group string followed by " (3)".
        if (TotalMyGroup > 0) {
            invite_mes_group_tv.setText(getString(R.string.mes_group) + " (" + TotalMyGroup + ")");
        }

        mes_group_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInviteGroup();
            }
        });

        amis_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInviteAmisToGroup();
            }
        });

        invite_member_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInviteMemberNaturapass();
            }
        });

        invite_non_member_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInviteNonMemberNaturapass();
            }
        });

        layout_publier.setSelected(true);
        layout_publier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The creation flow goes on to the group agenda step, the edit flow returns to the
                // EditChasseMainFragment entry, and any other or null origin just goes back.
                if(from!=null && from.equalsIgnoreCase("CreateChasseFragmentStep4")){
                    showSelectGroupAgenda();
                }else if (from != null && from.equalsIgnoreCase("EditChasseMainFragment")) {
                    mActivity.returnFragmentByName("EditChasseMainFragment");
                }else{
                    onBackPress();
                }
            }
        });

        // Only the creation flow hides the back button
        boolean fromEdit = (from != null && from.equalsIgnoreCase("CreateChasseFragmentStep4"))? false:true;
        // fromEdit is true for every origin except CreateChasseFragmentStep4, null included. The
        // cancel button is hidden in both cases.
        handleHeaderBotton(rootView, fromEdit);
        btn_cancel.setVisibility(View.GONE);
        btn_back.setVisibility(fromEdit?View.VISIBLE:View.GONE);
        setupViews(rootView, true);

        etape_title_tv.setTypeface(helevita_bold);

        // Only in the creation flow is the application-wide alert flag set to -1 and the current
        // location cleared.
        if(!fromEdit){
            ((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(-1);
            ((NaturapassApplication) mActivity.getApplicationContext()).setCurrentLocation(null);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void showInviteGroup() {
        Bundle args = new Bundle();
        args.putInt("chasseID", loungeID);
        args.putString("from", from);
        // The members JSON passed is the value held at tap time, which is empty if the fetch has
        // not finished yet.
        args.putString("membersJSONString", membersJSONString);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseInviteGroupFragment fg = new ChasseInviteGroupFragment();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "CreateChasseInviteGroupFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    private void showInviteAmisToGroup() {
        Bundle args = new Bundle();
        args.putInt("chasseID", loungeID);
        args.putString("from", from);
        args.putString("membersJSONString", membersJSONString);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseInviteAmisFragment fg = new ChasseInviteAmisFragment();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "CreateChasseInviteAmisFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    private void showInviteMemberNaturapass() {

        mActivity.getSupportFragmentManager();

        Bundle args = new Bundle();
        args.putInt("chasseID", loungeID);
        args.putString("from", from);
        args.putString("membersJSONString", membersJSONString);
        ChasseInviteMemberFragment gf = new ChasseInviteMemberFragment();
        gf.setArguments(args);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, gf, "CreateChasseInviteMemberFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    private void showInviteNonMemberNaturapass() {

        Bundle args = new Bundle();
        args.putInt("chasseID", loungeID);
        args.putString("from", from);
        args.putString("membersJSONString", membersJSONString);
        ChasseInviteNonNatiz gf = new ChasseInviteNonNatiz();
        gf.setArguments(args);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, gf, "ChasseInviteNonNatiz");
        ft.addToBackStack(null);
        ft.commit();
    }

    private void showSelectGroupAgenda() {
        Bundle args = new Bundle();
        args.putInt("chasseID", loungeID);
        // Unlike the invite rows, this passes a fixed origin name and no members JSON.
        args.putString("from", "InviteToChasseFragment");
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        CreateChasseSelectGroupAgendaStep1 fg = new CreateChasseSelectGroupAgendaStep1();
        fg.setArguments(args);
        ft.add(R.id.content_frame, fg, "CreateChasseSelectGroupAgendaStep1");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void onCancelClick() {
        // The creation flow uses the base cancel behaviour; every other origin returns the
        // activity to level 4.
        if(from!=null && from.equalsIgnoreCase("CreateChasseFragmentStep4")) {
            super.onCancelClick();
        } else {
            mActivity.returnToLevel(4);
        }
    }

    /**
     * onPreExecute shows the progress dialog on the UI thread. doInBackground loads the group
     * count and then the member list, and onPostExecute updates the label and hides the dialog.
     */
    private class GetMyFriendsDoInBackround extends AsyncTask<Void, Void, Void> {

        WebResponse response;

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // getWebserviceDetails catches its own exceptions, so a database failure still
                // lets the member fetch run.
                getWebserviceDetails();
                getMembersAndMyFriends();

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skipped once the fragment is detached, because getString and the views need it
            // attached.
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }


        private void getMembersAndMyFriends() {
            // Checked again on the background thread because getString needs an attached fragment.
            if (isAdded()) {
                try {
                    // With loungeID 42 the URL is lounges_url, then /42/, then subscribers_url,
                    // then /friend?all=1.
                    String url = getString(R.string.lounges_url) + "/" + loungeID + "/" + getString(R.string.subscribers_url) + "/friend?all=1";
                    response = BaseWebService.getInstance().get(url);
                    if (response.code == 200) {

                        // Stored before parsing, so a body that fails to parse is still handed to
                        // the invite screens while TotalFriend keeps its old value.
                        membersJSONString = response.content;

                        JSONObject jObj = new JSONObject(response.content);
                        // myfriends is read as a string and then parsed as an array; a missing key
                        // throws JSONException, which is caught below.
                        JSONArray jArr = new JSONArray(jObj.getString("myfriends"));

                        TotalFriend = jArr.length();

                    } else if (response.code == BaseWebService.NO_CONNECTION) {
                        // Only NO_CONNECTION shows a message; other non-200 codes leave the state
                        // unchanged.
                        showToast(response.content);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void getWebserviceDetails() {
            try {
                // GroupDB is queried only when no positive count is cached; a positive value is
                // reused.
                if (TotalMyGroup <= 0) {
                    GroupDB db = GroupDB.getInstance();
                    TotalMyGroup = db.getTotalRowsinTable();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        public void runPostExecute() {
            try {
                // A zero count leaves the default label text.
                if (TotalMyGroup > 0) {
                    invite_mes_group_tv.setText(getString(R.string.mes_group) + " (" + TotalMyGroup + ")");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
