/*
 * Shows a pending invitation to join a group or a lounge and lets the user accept or decline it,
 * using three background tasks started from onCreateView. The fragment arguments supply the target
 * id, the invitation type string, a fallback message, an optional notification id and optional
 * sender details. These are copied into fields that every task reads. When a sender id is present,
 * GetObjectInfoInBackground loads the target and builds a sentence with tappable names; otherwise
 * the plain message is shown at once. Accept and cancel each start AcceptInvitationInBackround,
 * which sends PUT or DELETE and then closes the screen, and a valid notification id separately
 * marks that notification read.
 */
package fr.elnobex.naturapass.fragments;

import android.net.Uri;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.chasses.ChasseMurFragment;
import fr.elnobex.naturapass.fragments.groups.GroupInfoFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ClickableTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds the invitation arguments in fields so the non-static inner AsyncTask classes can read and
 * write them directly.
 */
public class AcceptInvitationChasseGroup  extends BaseFragment {
    private final String TAG = AcceptInvitationChasseGroup.class.getName();
    private TextView desc;
    private LinearLayout btn_accept;
    private Typeface helvitica_light;
    private RelativeLayout main_layout;
    private ClickableTextView text_desc_span;
    /**
     * Id of the invited group or lounge; it stays 0 when no arguments are given and is put into
     * the join and fetch URLs as is.
     */
    private int objectID=0;
    /**
     * type selects group or lounge handling by case-insensitive comparison with fixed strings. The
     * sender fields stay null unless a sender id was passed, and objectName is filled only by
     * showDetails.
     */
    private String message = "",type = "",objectName="",notificationID,senderName,senderUserTag,senderId,senderProfilePicture;
    /**
     * Filled by GetObjectInfoInBackground on a successful fetch and reset to null on any
     * exception; only the one matching the type is set.
     */
    private MesGroupItem groupItem =null;
    private MesLounges loungeItem = null;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.accept_invite_to_chasse_group,    container, false);

        // Without arguments every field keeps its initial value (objectID 0, empty message and
        // type, null ids), so only the plain message branch below runs.
        if (getArguments() != null) {
            objectID = getArguments().getInt("objectID");
            message = getArguments().getString("message");
            type = getArguments().getString("type");
            notificationID = getArguments().getString("notificationID");
            senderId = getArguments().getString("senderId");
            // The sender's name, tag and photo are read only when a sender id exists, because they
            // feed the clickable sentence and the profile screen opened from it.
            if(senderId!=null){
                senderName = getArguments().getString("senderName");
                senderUserTag = getArguments().getString("senderTag");
                senderProfilePicture = getArguments().getString("senderPhoto");
            }
        }

        main_layout = (RelativeLayout) rootView.findViewById(R.id.main_layout);
        desc = (TextView) rootView.findViewById(R.id.text_desc);
        text_desc_span = (ClickableTextView) rootView.findViewById(R.id.text_desc_span);
        btn_accept = (LinearLayout) rootView.findViewById(R.id.btn_accept);
        LinearLayout btn_cancel = (LinearLayout) rootView.findViewById(R.id.btn_cancel);
        // The font is loaded from the app assets on each view creation and applied only to the
        // plain message text.
        helvitica_light = Typeface.createFromAsset(mActivity.getAssets(),"HelveticaNeueLTCom-Lt.ttf");
        desc.setTypeface(helvitica_light);
        desc.setText(message);

        btn_accept.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Accept and cancel share one task class, and the boolean picks PUT or DELETE.
                // THREAD_POOL_EXECUTOR lets it run in parallel with the detail and notification
                // tasks instead of queuing behind them on the serial executor.
                new AcceptInvitationInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                new AcceptInvitationInBackround(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // With a sender, the whole content is hidden until showDetails runs after the fetch and
        // makes main_layout visible again; desc stays hidden unless no description can be built.
        // Without a sender, the plain message shows at once and the clickable line is never used.
        if(senderId!=null){
            desc.setVisibility(View.GONE);
            main_layout.setVisibility(View.GONE);
            new GetObjectInfoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else{
            desc.setVisibility(View.VISIBLE);
            main_layout.setVisibility(View.VISIBLE);
            text_desc_span.setVisibility(View.GONE);
        }


        // Only an id that is non-empty and is not the text "null" or "0" triggers the read call.
        // For example, an argument of "0" skips it, so no count is decremented.
        if(notificationID!=null && notificationID.length()>0&&
                !notificationID.equalsIgnoreCase("null")&& !notificationID.equalsIgnoreCase("0")){
            new PutUserNotificationDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        setupViews(rootView,false);

        return rootView;

    }

    /*
     * Accepts or declines the invitation to the chasse/groupe
     */
    private class AcceptInvitationInBackround extends AsyncTask<Void, Void, Void>{

        /**
         * response is replaced by each request, including the retried one, so runPostExecute sees
         * the code of the last attempt; response1 holds only the re-login reply.
         */
        WebResponse response,response1;
        JSONObject jsonObj;
        boolean isAccept;
        /**
         * Limits the re-login retry to one extra request per task, so a server that keeps
         * answering 401 cannot cause endless recursion.
         */
        private boolean retried;

        public AcceptInvitationInBackround(boolean isAccept) {
            this.isAccept = isAccept;
        }

        @Override
        protected void onPreExecute() {
            // Pre-set to an empty response so runPostExecute can read response.code even if
            // getWebserviceDetails returns early or throws before assigning it.
            response = new WebResponse();
            showProgressDialog(true);

        }

        @Override
        protected Void doInBackground(Void... params) {

            try{
                getWebserviceDetails();
            }catch(Exception e){
                // Any exception is only logged; onPostExecute still runs and closes the screen
                // with whatever response holds.
                Logger.e(TAG,"",e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // UI work is skipped when the fragment was detached while the request ran, since the
            // progress dialog and onBackPressed need the host activity.
            if(isAdded()){
                showProgressDialog(false);
                runPostExecute();
            }else{
                return;
            }
        }

        public void getWebserviceDetails(){
            // Fragment getString needs an attached fragment, so a detached one returns here with
            // response still empty.
            if(!isAdded()){
                return;
            }
            try{
                String url;
                // Path is groups or lounges, then the object id, users, the current user id and
                // the join segment. Any type other than the group invitation is treated as a
                // lounge.
                if(type.equalsIgnoreCase("group.join.invited")){
                    url = getString(R.string.groupes_url)+"/"+objectID+"/"+getString(R.string.users_url)+"/"
                            +PreferenceManager.getUserId(mActivity)+"/"+getString(R.string.join_url1);
                }else{
                    url = getString(R.string.lounges_url)+"/"+objectID+"/"+getString(R.string.users_url)+"/"
                            +PreferenceManager.getUserId(mActivity)+"/"+getString(R.string.join_url1);
                }

                // PUT with no body accepts the invitation; DELETE on the same membership URL
                // declines it.
                if(isAccept){
                    response = BaseWebService.getInstance().put(url, null);
                }
                else{
                    response = BaseWebService.getInstance().delete(url);
                }

                // 200 returns at once with no toast, and 503 opens the maintenance screen. 401
                // tries a re-login. Every other code, and a 401 that cannot be recovered, breaks
                // to the toast that shows the server content.
                switch (response.code) {

                    case 200:
                        return;

                    case 401:
                        // Without a saved login there are no credentials to retry with, so the
                        // session id is cleared and deConnect runs on the UI thread.
                        if(!PreferenceManager.isSaveLogin(mActivity)){
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }

                            });
                            break;
                        }
                        // Re-login uses either the Facebook id or the stored email and password,
                        // plus device token and name, in a request sent without the current
                        // session.
                        if(PreferenceManager.isFBLogin(mActivity)){
                            url = getString(R.string.getUserFacebookLoginAction_url)
                                    + "facebookid="+PreferenceManager.getFBUserId(mActivity)
                                    + "&device="+getString(R.string.android)
                                    + "&identifier="+PreferenceManager.getDeviceToken(mActivity)
                                    + "&authorized=1"
                                    + "&name="+PreferenceManager.getDeviceName(mActivity);
                            response1 = BaseWebService.getInstance().getWithoutSession(url);

                        }else{
                            url = getString(R.string.login_url)
                                    + "email="+Uri.encode(PreferenceManager.getLoginUserName(mActivity))
                                    + "&password="+PreferenceManager.getLoginPassword(mActivity)
                                    + "&device="+getString(R.string.android)
                                    + "&identifier="+PreferenceManager.getDeviceToken(mActivity)
                                    + "&authorized=1"
                                    + "&name="+PreferenceManager.getDeviceName(mActivity);
                            response1 = BaseWebService.getInstance().getWithoutSession(url);

                        }
                        // A 503 on the re-login also leads to maintenance. The new-task and
                        // clear-task flags replace the existing activity stack.
                        if(response1.code == 503){
                            mActivity.finish();
                            Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            break;
                        }
                        else if(response1.code == 200 ){
                            // After the returned profile data is saved, the original PUT or DELETE
                            // is sent once more through recursion. That call's own switch handles
                            // its result, so this level returns without a second toast. An empty
                            // body breaks to the toast with the 401 content.
                            if(!TextUtils.isEmpty(response1.content)){
                                DataParseUtils.saveUserProfileData(response1.content,mActivity);
                                if (!retried) {
                                    retried = true;
                                    getWebserviceDetails();
                                }
                                return;
                            }
                            break;
                        }else
                            break;
                    case 503 :
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        return;
                    default:
                        break;
                }

                // Reached only through a break, showing whatever text the failed request returned.
                showToast(response.content);
            }catch(Exception e){
                Logger.e(TAG,"",e);
            }
        }

        private void runPostExecute(){
            // Local flags change only on a 200 when accepting: the object id is recorded, and
            // either the group-update or the lounge-created flag is set by type. Either way the
            // screen is closed with onBackPressed.
            if(response.code==200){

                if(isAccept){
                    PreferenceManager.setUpdatedGroupChasseID(objectID,mActivity);
                    if(type.equalsIgnoreCase("group.join.invited")){
                        PreferenceManager.setUpdateGroupes(true,mActivity);
                    }else{
                        PreferenceManager.setLoungeCreated(true, mActivity);
                    }
                }
                mActivity.onBackPressed();
            }else{
                mActivity.onBackPressed();
            }
        }
    }

    /*
     * Loads the invited chasse/groupe to describe the invitation
     */
    private class GetObjectInfoInBackground extends AsyncTask<Void, Void, Void>{

        WebResponse response,response1;
        JSONObject jsonObj;
        /**
         * Same single-retry guard as in the accept task, kept per task instance.
         */
        private boolean retried;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            response = new WebResponse();
            showProgressDialog(true);

        }

        @Override
        protected Void doInBackground(Void... params) {

            // No try/catch is needed here because getWebserviceDetails catches every exception
            // itself.
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if(isAdded()){
                showProgressDialog(false);
                showDetails();
            }
        }

        public void getWebserviceDetails(){
            try{
                String url = getString(R.string.groupes_url)+"/"+objectID;
                // Only the lounge invitation type reads from the lounges endpoint. Anything else,
                // including an empty type, fetches a group.
                if(type.equalsIgnoreCase("lounge.join.invited"))
                    url = getString(R.string.lounges_url)+"/"+objectID;
                //Get the data
                response = BaseWebService.getInstance().get(url);

                switch (response.code) {
                    case 200:
                        // The reply is read for a "lounge" or "group" object; a missing key throws
                        // JSONException, which the catch turns into both items being null.
                        JSONObject jsonobj = new JSONObject(response.content);
                        if(type.equalsIgnoreCase("lounge.join.invited")) {
                            JSONObject jObj = jsonobj.getJSONObject("lounge");
                            loungeItem = DataParseUtils.parseLounges(jObj);

                        }
                        else {
                            JSONObject jObj = jsonobj.getJSONObject("group");
                            groupItem = DataParseUtils.parseGroupItem(jObj);
                        }
                        break;

                    case 401:
                        if(!PreferenceManager.isSaveLogin(mActivity)){
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }

                            });
                            break;
                        }
                        if(PreferenceManager.isFBLogin(mActivity)){
                            url = getString(R.string.getUserFacebookLoginAction_url)
                                    + "facebookid="+PreferenceManager.getFBUserId(mActivity)
                                    + "&device="+getString(R.string.android)
                                    + "&identifier="+PreferenceManager.getDeviceToken(mActivity)
                                    + "&authorized=1"
                                    + "&name="+PreferenceManager.getDeviceName(mActivity);
                            response1 = BaseWebService.getInstance().getWithoutSession(url);

                        }else{
                            url = getString(R.string.login_url)
                                    + "email="+Uri.encode(PreferenceManager.getLoginUserName(mActivity))
                                    + "&password="+PreferenceManager.getLoginPassword(mActivity)
                                    + "&device="+getString(R.string.android)
                                    + "&identifier="+PreferenceManager.getDeviceToken(mActivity)
                                    + "&authorized=1"
                                    + "&name="+PreferenceManager.getDeviceName(mActivity);
                            response1 = BaseWebService.getInstance().getWithoutSession(url);

                        }
                        if(response1.code == 503){
                            mActivity.finish();
                            Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            break;
                        }
                        else if(response1.code == 200 ){
                            if(!TextUtils.isEmpty(response1.content)){
                                DataParseUtils.saveUserProfileData(response1.content,mActivity);
                                if (!retried) {
                                    retried = true;
                                    getWebserviceDetails();
                                }
                                // After a retry, the recursive call has already set response and
                                // the item, so breaking here keeps its result.
                                break;
                            }
                            break;
                        }else
                            break;

                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;

                    // No connection is the only code that shows a toast here. Other failures leave
                    // the item null, and showDetails falls back to the plain message.
                    case BaseWebService.NO_CONNECTION:
                        showToast(response.content);
                        break;

                    default:
                        break;
                }


            }catch(Exception e){
                Logger.e(TAG,"",e);
                // Clearing both items makes showDetails use the plain message instead of a partly
                // built sentence.
                groupItem = null;
                loungeItem = null;
            }
        }

        /**
         * Runs on the UI thread from onPostExecute. It formats the sentence from the sender name
         * and the object name, and falls back to desc when no item was loaded; a failed fetch
         * leaves descText empty.
         */
        public void showDetails() {

            String descText = "";
            if (type.equalsIgnoreCase("group.join.invited")) {
                if (groupItem != null) {
                    objectName = groupItem.getGroupName();
                     descText = getString(R.string.accept_group_desc, senderName, objectName);
                }
            } else {
                if (loungeItem != null) {
                    objectName = loungeItem.getLoungeName();
                    descText = getString(R.string.accept_chasse_desc, senderName, objectName);
                }
            }
            // The object name and the sender name become the two clickable words handed to
            // ClickableTextView along with the sentence.
            if(descText.length() > 0) {
                List<ClickableTextView.ClickableWord> listOfClickables = new ArrayList<ClickableTextView.ClickableWord>();

                ClickableTextView.ClickableWord objectNameClickable = new ClickableTextView.ClickableWord(objectName, new ClickableSpan() {

                    @Override
                    public void onClick(View widget) {
                        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                        if (type.equalsIgnoreCase("group.join.invited")) {
                            // Group info opens only when getAccess returns 2; otherwise a toast
                            // asks the user to accept first. The fragment is added on top with a
                            // back-stack entry, so back returns to this invitation.
                            if (groupItem.getAccess() == 2)
                            {
                                Bundle args = new Bundle();
                                args.putInt("groupID", groupItem.getGroupID());
                                args.putString("from", "AcceptInvitationChasseGroup");
                                args.putBoolean("isAdmin", false);
                                args.putParcelable("groupObject", groupItem);
                                args.putInt("TotalGroup", 0);
                                GroupInfoFragment fg = new GroupInfoFragment();
                                fg.setArguments(args);
                                ft.add(R.id.content_frame, fg, "GroupInfoFragment");
                                ft.addToBackStack(null);
                                ft.commit();
                            } else {
                                Toast.makeText(mActivity, R.string.accept_to_join, Toast.LENGTH_SHORT).show();

                            }

                        } else {
                            // Same access check for a lounge, which opens its wall with the
                            // lounge's geolocation and participation values passed along.
                            if (loungeItem.getAccess() == 2) {

                                Bundle args = new Bundle();
                                args.putInt("chasseID", loungeItem.getLoungeId());
                                args.putBoolean("isAdmin", false);
                                args.putParcelable("chasseObject", loungeItem);
                                args.putString("from", "AcceptInvitationChasseGroup");
                                args.putBoolean("geolocation", loungeItem.getGeoLocation());
                                args.putBoolean("userGeolocation", loungeItem.getSubscriberGeoLocation());
                                args.putInt("participation", loungeItem.getSubscriberparticipation());
                                ChasseMurFragment fg = new ChasseMurFragment();
                                fg.setArguments(args);
                                ft.add(R.id.content_frame, fg, "ChasseMurFragment");
                                ft.addToBackStack(null);
                                ft.commit();
                            } else {
                                Toast.makeText(mActivity, R.string.accept_to_join, Toast.LENGTH_SHORT).show();

                            }


                        }

                    }
                });
                // Opens the sender's wall, passing zero friend counts, an empty state,
                // isNeedUpdate set and the sender fields read from the arguments.
                ClickableTextView.ClickableWord userNameClickable = new ClickableTextView.ClickableWord(senderName, new ClickableSpan() {

                    @Override
                    public void onClick(View widget) {
                        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                        FriendMurFragment frag = new FriendMurFragment();
                        Bundle args = new Bundle();
                        args.putString("userId", senderId);
                        args.putString("userName", senderName);
                        args.putString("userPhoto", senderProfilePicture);
                        args.putInt("mutualFriend", 0);
                        args.putInt("totalFriend", 0);
                        args.putString("state", "");
                        args.putBoolean("isNeedUpdate", true);
                        args.putString("userTag", senderUserTag);
                        frag.setArguments(args);
                        ft.addToBackStack(null);
                        ft.add(R.id.content_frame, frag, "FriendMurFragment")
                                .commit();
                    }
                });

                listOfClickables.add(objectNameClickable);
                listOfClickables.add(userNameClickable);
                text_desc_span.setTextWithClickableWords(descText, listOfClickables);
                text_desc_span.setVisibility(View.VISIBLE);
            }else{
                text_desc_span.setVisibility(View.GONE);
                desc.setVisibility(View.VISIBLE);
            }
            // The container is shown in both branches, ending the hidden state set in
            // onCreateView.
            main_layout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Marks the notification as read on the server and, on success, updates the badge count and
     * cancels the system notification. It shows no progress dialog and does nothing afterwards.
     */
    private class PutUserNotificationDoInBackround extends AsyncTask<Void, Void, Void>{

        WebResponse response;
        JSONObject jsonObj;


        @Override
        protected void onPreExecute() {
            response = new WebResponse();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try{
                getWebserviceDetails();
            }catch(Exception e){
                Logger.e(TAG,"",e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if(isAdded()){
                runPostExecute();
            }else{
                return;
            }
        }

        public void getWebserviceDetails(){
            try{
                // URL is users, then the notification id and the read segment, sent as a PUT with
                // no body.
                String url = getString(R.string.users_url)+"/"+notificationID
                        +"/"+getString(R.string.read_notification_url);

                response = BaseWebService.getInstance().put(url, null);
                if(response.code==200){

                    //Decrement the notification count
                    int oldCount = PreferenceUtils.getInt("notification_count",0,mActivity);
                    // The stored count drops by one and refreshNotificationCount receives the new
                    // value; for example, 3 becomes 2.
                    oldCount = oldCount-1;
                    mActivity.refreshNotificationCount(oldCount);

                    //Dismiss the system notification
                    NotificationManager notificationManager = (NotificationManager)
                            mActivity.getSystemService(mActivity.NOTIFICATION_SERVICE);
                    // The notification id string is parsed to an int and used as the id to cancel.
                    // A non-numeric id throws NumberFormatException, which the catch logs.
                    notificationManager.cancel(Integer.valueOf(notificationID));
                }
            }catch(Exception e){
                Logger.e(TAG,"",e);
            }
        }

        /**
         * Nothing runs after the request; all its effects happen inside getWebserviceDetails.
         */
        public void runPostExecute(){

        }
    }
}
