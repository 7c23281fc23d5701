package fr.elnobex.naturapass.common;

import android.content.Context;

/**
 * The connectivity check under the name the background tasks use.
 */
public class ConnectivityUtils {

    public static boolean isConnected(Context context) {
        return InternetConnection.isConnected(context);
    }
}
