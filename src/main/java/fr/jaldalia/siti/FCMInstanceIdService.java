package fr.jaldalia.siti;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;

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
        // The token is saved before registering, because registerDeviceToken reads it back from
        // preferences.
        Context context = getBaseContext();
        PreferenceManager.setDeviceToken(refreshedToken, context);
        // A new token is not registered yet, even when an older one was.
        PreferenceUtils.saveBoolean("IS_REGISTERED_DEVICE_FCM", false, context);
        registerDeviceToken(context);
    }


    private void registerDeviceToken(Context context) {
        // Without a session nothing is sent and the flag stays false, so a later call can
        // register.
        if(PreferenceManager.getSessionID(getApplicationContext())!=null) {
            // This flag is set only after a 200 reply. Once it is true, this method sends nothing
            // until onTokenRefresh clears it for a new token.
            boolean isRegisterDevice = PreferenceUtils.getBoolean("IS_REGISTERED_DEVICE_FCM", false, context);

            String deviceToken = PreferenceManager.getDeviceToken(context);
            // If the stored token is empty, the current Firebase token is used instead.
            if (TextUtils.isEmpty(deviceToken)) {
                deviceToken = FirebaseInstanceId.getInstance().getToken();
            }
            if (!isRegisterDevice && !TextUtils.isEmpty(deviceToken)) {
                try {
                    String url = "user/identifier";
                    JSONObject obj = new JSONObject();
                    obj.put("identifier", deviceToken);
                    obj.put("device", "android");
                    obj.put("name", PreferenceManager.getDeviceName(context));
                    BaseWebService webServices = BaseWebService.getInstance();
                    WebResponse devicetokenResponse = webServices.put(url, obj.toString());
                    if (devicetokenResponse.code == 200) {
                        PreferenceUtils.saveBoolean("IS_REGISTERED_DEVICE_FCM", true, context);
                    }
                } catch (Exception e) {
                    // Failures are only logged. The flag stays false, so the next call tries
                    // again.
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Runs registerDeviceToken on a background thread through AsyncTask.
     */
    private class UpdateDevicetoken extends AsyncTask<Void, Void, Void> {

        Context context;

        UpdateDevicetoken(Context context) {
            super();
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {

            registerDeviceToken(context);
            return null;
        }

    }

}
