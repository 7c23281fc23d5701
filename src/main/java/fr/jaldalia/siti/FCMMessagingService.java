/*
 * Turns incoming Firebase data messages into local broadcasts and system notifications, but only
 * while a session id is stored. Known data keys are copied into a broadcast intent; location types
 * are only broadcast, while other types with a non-empty message get a notification that opens
 * MainActivity. The notify id comes from notification_id, the object or publication id, or the
 * sender user id, depending on type. The last notification_id is kept in preferences so that
 * repeats do not re-send the notification broadcast, and every failure is caught and printed,
 * ending the handling of that message.
 */
package fr.jaldalia.siti;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;

import java.util.Map;

public class FCMMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCMMessagingService";
    /**
     * Fallback notify id and PendingIntent request code, used when the payload has no parseable
     * notification_id.
     */
    private final int NOTIFCATION_ID = 1001;
    /**
     * Reassigned to the application context on each received message.
     */
    private Context context;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        context = getApplicationContext();

        // Any exception below, such as a non-numeric id or user parsed for the notify id, is
        // caught and printed, so the remaining steps for that message are skipped.
        try {

            Log.d(TAG, "FCM Message Id: " + remoteMessage.getMessageId());
            Log.d(TAG, "FCM Data Message: " + remoteMessage.getData().toString());
            Log.d(TAG, "FCM Data getMessageType: " + remoteMessage.getMessageType());
            // Data-only messages carry no notification payload
            if (remoteMessage.getNotification() != null) {
                Log.d(TAG, "FCM Data getBody: " + remoteMessage.getNotification().getBody());
                Log.d(TAG, "FCM Data getTitle: " + remoteMessage.getNotification().getTitle());
            }

            // Messages are handled only while a session id is stored; otherwise nothing is shown
            // or broadcast.
            if (!(PreferenceManager.getSessionID(context) == null)) {


                String loggedInUserID = PreferenceManager.getUserId(context);

                // Title defaults to the app name and text to the message; chat and comment types
                // later replace both with message and content.
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
                mBuilder.setSmallIcon(CommonMethods.getNotificationIcon());
                mBuilder.setContentTitle(getString(R.string.app_name));
                mBuilder.setAutoCancel(true);
                // Vibration pattern: wait 1000 ms, then vibrate for 1000 ms.
                long[] pattern = {1000, 1000};
                mBuilder.setVibrate(pattern);
                // LED blinks red, 1000 ms on and 1000 ms off.
                mBuilder.setLights(Color.RED, 1000, 1000);
                mBuilder.setColor(Color.argb(100, 141, 187, 27));

                String type = "";
                String id = "";
                String message = "";
                String liveId = "";
                String notification_id = "";
                String content = "";
                String user = "";
                Map<String, String> value = remoteMessage.getData();
                // Collects every known data key as an extra; it is the payload of the local
                // broadcasts, not the intent opened on tap.
                Intent intent = new Intent();
                if (value != null) {
                    if (value.containsKey("type")) {
                        type = value.get("type");
                        intent.putExtra("type", type);
                    }
                    if (value.containsKey("message")) {
                        message = value.get("message");
                        intent.putExtra("message", message);
                    }
                    if (value.containsKey("object_id")) {
                        id = value.get("object_id");
                        intent.putExtra("object_id", id);
                    }
                    // For new lounge or group publications, publication_id overwrites object_id in
                    // id, so postId and the later notify id use the publication; e.g. object_id
                    // "5" and publication_id "42" give id "42".
                    if (!TextUtils.isEmpty(type) && (type.equalsIgnoreCase("lounge.publication.new")
                            || type.equalsIgnoreCase("group.publication.new")) && value.containsKey("publication_id")) {
                        id = value.get("publication_id");
                        intent.putExtra("publication_id", id);
                    }
                    if (value.containsKey("live")) {
                        liveId = value.get("live");
                        intent.putExtra("live", liveId);
                    }
                    if (value.containsKey("notification_id")) {
                        notification_id = value.get("notification_id");
                        intent.putExtra("notification_id", notification_id);
                    }
                    if (value.containsKey("content")) {
                        content = value.get("content");
                        intent.putExtra("content", content);
                    }
                    if (value.containsKey("user")) {
                        user = value.get("user");
                        intent.putExtra("user", user);
                    }
                }


                mBuilder.setContentText(message);

                if (!TextUtils.isEmpty(type)) {
                    Log.d(TAG, "PUSH Type------" + type);
                    // Location pushes only reach in-app receivers through a local broadcast with
                    // action siti.push_intent_filter; no system notification is posted.
                    if (type.equalsIgnoreCase("geolocation") || type.equalsIgnoreCase("geolocation.user")
                            ||type.equalsIgnoreCase("lounge.geolocation") || type.equalsIgnoreCase("lounge.geolocation.user")) {
                        intent.setAction("siti.push_intent_filter");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    } else if (!TextUtils.isEmpty(message)) {


                        // Reached only for non-location types with a non-empty message; other
                        // pushes are ignored. This intent opens MainActivity when the notification
                        // is tapped.
                        Intent _intent = new Intent(context, MainActivity.class);

                        _intent.putExtra("type", type);
                        _intent.putExtra("postId", id);
                        _intent.putExtra("message", message);

                        if (!TextUtils.isEmpty(liveId)) {
                            _intent.putExtra("liveId", liveId);
                        }
                        if (type.equalsIgnoreCase("user.friendship.confirmed")) {
                            _intent.putExtra("userInfo", user);
                        }


                        int notificationID = NOTIFCATION_ID;

                        // Last notification_id seen, stored in preferences, defaulting to 0.
                        int previousNotifyID = PreferenceUtils.getInt("previous_notification", 0, this);

                        Log.d(TAG, "PUSH ID PRE------" + previousNotifyID);

                        if (!TextUtils.isEmpty(notification_id)) {
                            try {
                                notificationID = Integer.valueOf(notification_id);

                                Log.d(TAG, "PUSH ID NEW------" + notificationID);
                                // A notification_id that differs from the stored one sends one
                                // broadcast with action fr.jaldalia.siti.notification and becomes
                                // the stored value; e.g. stored 7, payload "8" broadcasts and
                                // stores 8, while a second "8" posts the notification without
                                // broadcasting.
                                if (notificationID != previousNotifyID) {
                                    intent.setAction("fr.jaldalia.siti.notification");
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                    PreferenceUtils.saveInt("previous_notification", notificationID, this);
                                }
                                _intent.putExtra("notificationID", notificationID);
                                intent.putExtra("notificationID", notificationID);

                            } catch (Exception e) {
                                e.printStackTrace();
                                // A non-numeric notification_id, e.g. "abc", leaves the id at 1001
                                // and skips the broadcast.
                                notificationID = NOTIFCATION_ID;
                            }
                        }
                        // The notification id is the request code, so each notification keeps its
                        // own PendingIntent and extras (1001 when notification_id is absent).
                        PendingIntent notificationIntent = PendingIntent.getActivity(this, notificationID, _intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        mBuilder.setContentIntent(notificationIntent);

                        // Chat, friendship request and join invitation types may replace the
                        // notify id with the user or object id.
                        if (type.equalsIgnoreCase("chat.new_message") || type.equals("user.friendship.asked") || type.equals("group.join.invited") || type.equals("lounge.join.invited")
                                || type.equalsIgnoreCase("group.chat.new_message") || type.equalsIgnoreCase("lounge.chat.new_message")
                                || type.equalsIgnoreCase("chat")) {

                            // When content is present, message becomes the title and content the
                            // body.
                            if (content != null && content.length() > 0) {
                                mBuilder.setContentTitle(message);
                                mBuilder.setContentText(content);
                            }
                            Notification mNotification = mBuilder.build();

                            int flag = Notification.FLAG_AUTO_CANCEL;
                            mNotification.flags |= flag;
                            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            // When the user field equals the logged-in user id and is not the text
                            // "null", only chat.new_message posts, with the user id as notify id,
                            // and no broadcast is sent; other types from that user post nothing.
                            if (user != null && user.equalsIgnoreCase(loggedInUserID) && !user.equalsIgnoreCase("null")) {
                                if (type.equalsIgnoreCase("chat.new_message")) {
                                    notificationID = Integer.valueOf(user);
                                    mNotificationManager.notify(notificationID, mNotification);
                                }
                            } else {
                                // Otherwise chat.new_message keeps the notification_id-based id
                                // while other chat-like types are keyed by id, so a later push for
                                // the same object replaces the earlier notification; e.g.
                                // object_id "42" posts as notification 42. A local broadcast with
                                // action siti.push_intent_filter follows.
                                if (!type.equalsIgnoreCase("chat.new_message")) {
                                    notificationID = Integer.valueOf(id);
                                }
                                mNotificationManager.notify(notificationID, mNotification);

                                intent.setAction("siti.push_intent_filter");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }

                        } else {

                            // Comment and processed-publication pushes also show content, with
                            // message as the title.
                            if (type.equalsIgnoreCase("publication.commented") || type.equalsIgnoreCase("publication.processed.success")) {
                                if (!TextUtils.isEmpty(content)) {
                                    mBuilder.setContentTitle(message);
                                    mBuilder.setContentText(content);
                                }
                            }
                            Notification mNotification = mBuilder.build();


                            int flag = Notification.FLAG_AUTO_CANCEL;
                            mNotification.flags |= flag;

                            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            // Posts under the notification_id value or 1001, so pushes without
                            // notification_id replace one another.
                            mNotificationManager.notify(notificationID, mNotification);
                        }

                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
