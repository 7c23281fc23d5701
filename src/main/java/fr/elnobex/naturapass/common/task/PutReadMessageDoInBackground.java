/*
 * Tells the server a conversation has been read and, on a 200, works out how many conversations
 * remain unread. doInBackground sends the request and computes the count into unreadCount, which
 * onPostExecute passes to the listener on the main thread with the success flag.
 */
package fr.elnobex.naturapass.common.task;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.Conversation;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;

/**
 * Marks a conversation read (PUT v2/conversations/{id}/read). On success the listener gets the
 * number of conversations still unread: the server's "unreadCount" when it sends one, else the
 * saved count less this conversation if it was unread.
 */
public class PutReadMessageDoInBackground extends AsyncTask<Void, Void, Boolean> {

    private final Conversation conversation;
    private final MainActivity mActivity;
    private final PutReadMessageListener listener;
    /**
     * Written in doInBackground, read in onPostExecute; stays 0 when the request fails.
     */
    private int unreadCount;

    public PutReadMessageDoInBackground(Conversation conversation, MainActivity activity, PutReadMessageListener listener) {
        this.conversation = conversation;
        this.mActivity = activity;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            WebResponse response = BaseWebService.getInstance().put("v2/conversations/" + conversation.id + "/read", null);
            switch (response.code) {
                case 200:
                    unreadCount = PreferenceUtils.getInt(PreferenceUtils.DISCUSSION_NOTIFY_COUNT, 0, mActivity);
                    // Example: a saved count of 3 and an unread conversation give 2; an already
                    // read one keeps 3, and the count never drops below 0.
                    if (!conversation.isRead && unreadCount > 0) {
                        unreadCount--;
                    }
                    if (!TextUtils.isEmpty(response.content)) {
                        // A server count wins: {"unreadCount": 5} gives 5 whatever the local
                        // value. A body that is not JSON throws here, and the task then reports
                        // false.
                        unreadCount = new JSONObject(response.content).optInt("unreadCount", unreadCount);
                    }
                    return true;
                case 503:
                    // 503 closes this activity and opens the maintenance screen in a cleared task.
                    mActivity.finish();
                    Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    mActivity.startActivity(intent);
                    break;
                default:
                    Logger.d(getClass().getName(), response.code + " " + response.content);
                    break;
            }
        } catch (Exception e) {
            Logger.e(getClass().getName(), "", e);
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean update) {
        if (listener != null) {
            listener.finish(unreadCount, update);
        }
    }

    public interface PutReadMessageListener {
        void finish(int readCount, boolean update);
    }
}
