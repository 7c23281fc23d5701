/*
 * Wraps android.util.Log at debug, info and error levels, with and without a Throwable. Every call
 * forwards only while CommonUtilities.DEVELOPMENT is true, and with that flag false as shown
 * nothing is written.
 */
package fr.elnobex.naturapass.common;

import android.util.Log;

public class Logger {

    public static final String TEST_TAG = "";

    /**
     * The tag passed on is TEST_TAG followed by the caller's tag.
     */
    public static void d(String tag, String s) {
        if (CommonUtilities.DEVELOPMENT) {
            Log.d(TEST_TAG + tag, s);
        }
    }

    public static void i(String tag, String s) {
        if (CommonUtilities.DEVELOPMENT) {
            Log.i(TEST_TAG + tag, s);
        }
    }

    public static void e(String tag, String s) {
        if (CommonUtilities.DEVELOPMENT) {
            Log.e(TEST_TAG + tag, s);
        }
    }

    public static void d(String tag, String s, Throwable t) {
        if (CommonUtilities.DEVELOPMENT) {
            Log.d(TEST_TAG + tag, s, t);
        }
    }

    public static void i(String tag, String s, Throwable t) {
        if (CommonUtilities.DEVELOPMENT) {
            Log.i(TEST_TAG + tag, s, t);
        }
    }

    public static void e(String tag, String s, Throwable t) {
        if (CommonUtilities.DEVELOPMENT) {
            Log.e(TEST_TAG + tag, s, t);
        }
    }
}
