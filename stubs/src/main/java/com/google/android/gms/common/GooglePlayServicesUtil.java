// Stand-in for the Google Play services class of the same name: the stand-in services are always there.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    /** Null for SUCCESS, as in the SDK; otherwise a plain dialog. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return errorCode == ConnectionResult.SUCCESS ? null : new AlertDialog.Builder(activity).create();
    }
}
