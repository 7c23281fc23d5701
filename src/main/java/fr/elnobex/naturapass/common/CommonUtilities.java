package fr.elnobex.naturapass.common;

import android.content.Context;
import android.content.Intent;

/**
 * Class for Common Static variables
 *
 */
public final class CommonUtilities {

    public static final String TAG = "Naturapass";
    public static final String DISPLAY_MESSAGE_ACTION = "fr.elnobex.naturapass.DISPLAY_MESSAGE";
    public static final String EXTRA_MESSAGE = "message";
    public static final String INTENT_GROUP_ID = "i_group_id";
    public static final int LIMIT_GET_POST = 5;
    public static final int LIMIT = 20;
    public static final String MESSAGE_TYPE = "messagetype";
    public static final Boolean DEVELOPMENT =  false;

    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    public static void displayMessage(Context context, String message) {
        System.out.println("message:" + message);
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }

}
