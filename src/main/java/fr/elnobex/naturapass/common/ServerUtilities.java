package fr.elnobex.naturapass.common;

import android.content.Context;
import android.text.TextUtils;

import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;

/**
 * Registers this device's push token with the server for the signed-in session.
 */
public final class ServerUtilities {

    /**
     * Sends the stored token unless sign-in already sent it (IS_REGISTERED_DEVICE_FCM); the flag is
     * set after a 200 answer, so a failure is tried again at the next sign-in.
     */
    public static void register(Context context, String sessionId) {
        String token = PreferenceManager.getDeviceToken(context);
        if (TextUtils.isEmpty(sessionId) || TextUtils.isEmpty(token)
                || PreferenceUtils.getBoolean("IS_REGISTERED_DEVICE_FCM", false, context)) {
            return;
        }
        try {
            JSONObject device = new JSONObject();
            device.put("identifier", token);
            device.put("device", "android");
            device.put("name", PreferenceManager.getDeviceName(context));
            if (BaseWebService.getInstance().put("user/identifier", device.toString()).code == 200) {
                PreferenceUtils.saveBoolean("IS_REGISTERED_DEVICE_FCM", true, context);
            }
        } catch (Exception e) {
            Logger.d(ServerUtilities.class.getName(), "", e);
        }
    }
}
