package fr.jaldalia.siti;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.ServerUtilities;

/**
 * Stores each refreshed FCM token and registers it with the server while a session exists.
 */
public class FCMInstanceIdService extends FirebaseInstanceIdService {
    private static final String TAG = "MyFirebaseIIDService";
    private static final String FRIENDLY_ENGAGE_TOPIC = "friendly_engage";

    /**
     * Called when the InstanceID token is updated; stores the new token and
     * registers the device with the server.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // The token is saved before registering, because ServerUtilities.register reads it back from
        // preferences.
        Context context = getBaseContext();
        PreferenceManager.setDeviceToken(refreshedToken, context);
        // A new token is not registered yet, even when an older one was.
        PreferenceUtils.saveBoolean("IS_REGISTERED_DEVICE_FCM", false, context);
        ServerUtilities.register(context, PreferenceManager.getSessionID(context));
    }


}
