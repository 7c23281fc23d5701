/*
 * Stores the signed-in user's profile fields, session and login data, and a set of boolean flags
 * in Android SharedPreferences, with one static setter and getter per key. Every pair uses the
 * file named by SETTINGS_REF except two, which use TEMP_REF. The class holds no state. Each call
 * reopens the file from the Context it is given, then writes with a synchronous commit or reads
 * with a per-key default. A value set through one Context is therefore read back through any other
 * Context of the same app.
 */
package fr.elnobex.naturapass.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;

public class PreferenceManager {

    /**
     * Name of the main preference file used by every pair except the two TEMP_REF ones; renaming
     * this text would leave values already stored under the old name unread.
     */
    private final static String SETTINGS_REF = "settings";
    /**
     * Second file holding only the comment-notification post ID and the updated group chasse ID,
     * so clearing either file leaves the other's keys intact.
     */
    private final static String TEMP_REF = "temp_values";

    /**
     * The mode 0 equals Context.MODE_PRIVATE, so this opens the same file the getters open.
     * commit() writes before returning, and its boolean result is discarded. Passing null removes
     * the key, after which getUserId again returns its "null" text default.
     */
    public static void setUserId(final String data, final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        config.edit().putString("UserId", data).commit();
    }

    /**
     * Returns false until setAppOpened(true) has been committed at least once; the flag is never
     * cleared by reading it.
     */
    public static boolean getAppOpened(Context context) {
        SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        return config.getBoolean("AppOpen", false);
    }

    public static void setAppOpened(boolean data, Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        config.edit().putBoolean("AppOpen", data).commit();
    }


    /**
     * Returns the four-character string "null" when no ID is stored, not a null reference;
     * getIntegerUserId treats that text the same as a missing value.
     */
    public static String getUserId(final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return config.getString("UserId", "null");
    }

    public static void setSessionID(final String data, final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        config.edit().putString("SessionID", data).commit();
    }

    /**
     * Unlike most string getters here, this returns a real null when no session ID is stored, so
     * callers comparing against the text "null" will not detect the unset case.
     */
    public static String getSessionID(final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return config.getString("SessionID", null);
    }

    public static void setUserTag(final String data, final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        config.edit().putString("UserTag", data).commit();
    }

    /**
     * Defaults to the string "0" rather than "null" when no tag is stored.
     */
    public static String getUsertag(final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return config.getString("UserTag", "0");
    }

    public static void setFirstName(final String data, final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        config.edit().putString("FirstName", data).commit();
    }

    /**
     * Like every profile getter from here through getCourtesy, returns the text "null" when the
     * key is absent, so an empty-string check alone does not detect an unset field.
     */
    public static String getFirstName(final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return config.getString("FirstName", "null");
    }

    public static void setLastName(final String data, final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        config.edit().putString("LastName", data).commit();

    }

    public static String getLastName(final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return config.getString("LastName", "null");
    }

    public static void setEmail(final String email, final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        config.edit().putString("Email", email).commit();
    }

    public static String getEmail(final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return config.getString("Email", "null");
    }

    /**
     * Stored under the lower-case key "photo", unlike the capitalised keys above; the setter and
     * getter must keep the same literal because keys are case-sensitive.
     */
    public static void setProfilePhoto(final String photo, final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        config.edit().putString("photo", photo).commit();
    }

    public static String getProfilePhoto(final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return config.getString("photo", "null");
    }

    public static void setBirthday(final String birthday, final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        config.edit().putString("birthday", birthday).commit();
    }

    public static String getBirthday(final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return config.getString("birthday", "null");
    }

    public static void setPhoneNumber(final String phone, final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        config.edit().putString("phone", phone).commit();
    }

    public static String getPhoneNumber(final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return config.getString("phone", "null");
    }

    public static void setStatut(final String statut, final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        config.edit().putString("statut", statut).commit();
    }

    public static String getStatut(final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return config.getString("statut", "null");
    }

    public static void setAddress(final String address, final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        config.edit().putString("address", address).commit();
    }

    public static String getAddress(final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return config.getString("address", "null");
    }

    public static void setOrganization(final String organization, final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        config.edit().putString("organization", organization).commit();
    }

    public static String getOrganization(final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return config.getString("organization", "null");
    }

    public static void setCourtesy(final String courtesy, final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        config.edit().putString("courtesy", courtesy).commit();

    }

    public static String getCourtesy(final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return config.getString("courtesy", "null");
    }

    /**
     * Defaults to false, so a fresh install or a cleared file reads as a non-admin user.
     */
    public static boolean getIsAdminUser(final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return config.getBoolean("IsAdminUser", false);
    }

    public static void setIsAdminUser(final boolean data, final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        config.edit().putBoolean("IsAdminUser", data).commit();
    }

    /**
     * Stored under the short key "pubshare"; the getter returns the text "null" while it is unset.
     */
    public static void setPublicationSettingShareOption(final String pubshare, final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        config.edit().putString("pubshare", pubshare).commit();
    }

    public static String getPublicationSettingShareOption(final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return config.getString("pubshare", "null");
    }

    /**
     * Uses the bare key "group" in the shared settings file, so no other pair here may reuse that
     * key.
     */
    public static void setgroupOption(final String group, final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        config.edit().putString("group", group).commit();
    }

    public static String getgroupOption(final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return config.getString("group", "null");
    }

    /**
     * Like the other boolean flags below, this stays at the last committed value until the setter
     * is called again; reading it never resets it, so a flag set true remains true across restarts
     * until explicitly set false.
     */
    public static void setPostMessageAdded(final boolean val, final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        config.edit().putBoolean("message", val).commit();
    }

    public static boolean isPostMessageAdded(final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        return config.getBoolean("message", false);
    }

    /**
     * Kept under its own key "message_edited", independent of the "message" flag, so both can be
     * true at once.
     */
    public static void setPostMessageEdited(final boolean val, final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        config.edit().putBoolean("message_edited", val).commit();
    }

    public static boolean isPostMessageEdited(final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        return config.getBoolean("message_edited", false);
    }

    public static void setLoginUserName(final String username, final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        config.edit().putString("username", username).commit();
    }

    public static String getLoginUserName(final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return config.getString("username", "null");
    }

    public static void setLoginPassword(final String password, final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        config.edit().putString("password", password).commit();
    }

    public static String getLoginPassword(final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return config.getString("password", "null");
    }

    public static void setWithOutID(final String withoutid, final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        config.edit().putString("withoutid", withoutid).commit();
    }

    /**
     * Defaults to an empty string, unlike the "null" text used by most other string getters, so
     * TextUtils.isEmpty detects the unset case here but a "null" comparison does not.
     */
    public static String getWithOutID(final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return config.getString("withoutid", "");
    }

    public static void setWithOutName(final String withoutname, final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        config.edit().putString("withoutname", withoutname).commit();
    }

    /**
     * Same empty-string default as getWithOutID.
     */
    public static String getWithOutName(final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return config.getString("withoutname", "");
    }

    public static void setParticipated(final boolean participate, final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        config.edit().putBoolean("participated", participate).commit();
    }

    public static boolean isParticipated(final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        return config.getBoolean("participated", false);
    }


    /**
     * Stored under "participated_updated", a separate key from the "participated" flag, so setting
     * one leaves the other unchanged.
     */
    public static void setSubscriberParticipationUpdated(boolean participate, Context context) {

        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        config.edit().putBoolean("participated_updated", participate).commit();
    }

    public static boolean isSubscriberParticipationUpdated(Context context) {

        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        return config.getBoolean("participated_updated", false);
    }


    public static void setLoungeCreated(boolean lounge, Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        config.edit().putBoolean("lounge_created", lounge).commit();
    }

    public static boolean isLoungeCreated(Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        return config.getBoolean("lounge_created", false);
    }



    /**
     * Independent of the "lounge_created" flag; each of these lounge booleans has its own key.
     */
    public static void setLoungeUpdated(boolean lounge, Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        config.edit().putBoolean("lounge_updated", lounge).commit();
    }

    public static boolean isLoungeUpdated(Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        return config.getBoolean("lounge_updated", false);
    }



    /**
     * Stores under "from_comment_view", a key that does not follow the method name;
     * isCommentAddedInMembres reads that same key, so a rename must change both literals together.
     */
    public static void setCommentAddedInMembres(final boolean from_tous_les, final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        config.edit().putBoolean("from_comment_view", from_tous_les).commit();
    }

    public static boolean isCommentAddedInMembres(final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        return config.getBoolean("from_comment_view", false);
    }

    /**
     * Writes the "fcm_devicetoken" key that getDeviceToken checks before its fallback.
     */
    public static void setDeviceToken(final String credential, final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        config.edit().putString("fcm_devicetoken", credential).commit();
    }

    /**
     * Queries Firebase for its current token on every call, before looking at storage and even
     * when a stored token exists. Any exception from that query is printed and leaves the fallback
     * as null. The result is the stored token if present, else the Firebase token, else null.
     */
    public static String getDeviceToken(final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        // Falls back to the current FCM token when none is stored
        String token = null;
        try {
            token = FirebaseInstanceId.getInstance().getToken();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // getString uses the supplied token only when the key is absent; a stored value, even an
        // old one, always wins over the freshly fetched token.
        return config.getString("fcm_devicetoken", token);
    }

    public static void setCommentUpdated(final boolean commentUpdate, final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        config.edit().putBoolean("commentUpdated", commentUpdate).commit();
    }

    /**
     * Reads with Context.MODE_PRIVATE, the same value as the 0 used by setCommentUpdated, so both
     * reach the same file.
     */
    public static boolean isCommentUpdated(final Context context) {
        return context.getSharedPreferences(SETTINGS_REF,
                Context.MODE_PRIVATE).getBoolean("commentUpdated", false);
    }

    /**
     * A setter without the set prefix; isSaveLogin reads back the "save_login" key written here.
     */
    public static void saveLogin(final boolean save_login, final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        config.edit().putBoolean("save_login", save_login).commit();
    }

    public static boolean isSaveLogin(final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        return config.getBoolean("save_login", false);
    }

    /**
     * Same pattern for the "fb_login" flag, which isFBLogin reads with a false default.
     */
    public static void FBLogin(final boolean fb_login, final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        config.edit().putBoolean("fb_login", fb_login).commit();
    }

    public static boolean isFBLogin(final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        return config.getBoolean("fb_login", false);
    }

    public static void setDeviceName(final String deviceName, final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        config.edit().putString("deviceName", deviceName).commit();
    }

    /**
     * Returns null, not the text "null", when unset, as do getFBUserId and getAdminMembers.
     */
    public static String getDeviceName(final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        return config.getString("deviceName", null);
    }

    public static void setFBUserId(final String fb_user_id, final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        config.edit().putString("fb_user_id", fb_user_id).commit();
    }

    public static String getFBUserId(final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        return config.getString("fb_user_id", null);
    }


    /**
     * Any int is accepted and stored without a range check.
     */
    public static void setDefaultSharing(final int mode, final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        config.edit().putInt("default_sharing", mode).commit();
    }

    /**
     * Returns 3 when no mode has been stored, so callers cannot tell an unset value from an
     * explicit 3.
     */
    public static int getDefaultSharing(final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        return config.getInt("default_sharing", 3);
    }

    public static void setUpdateGroupes(boolean updated, Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        config.edit().putBoolean("update_groupe", updated).commit();
    }

    public static boolean isUpdateGroupes(Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        return config.getBoolean("update_groupe", false);
    }

    /**
     * Uses the key "update_groupe_info", distinct from "update_groupe", so the two group flags are
     * set and read independently.
     */
    public static void setUpdateGroupInfo(boolean updated, Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        config.edit().putBoolean("update_groupe_info", updated).commit();

    }

    public static boolean isUpdateGroupInfo(Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        return config.getBoolean("update_groupe_info", false);
    }

    public static void setUpdateLoungeInfo(boolean updated, Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        config.edit().putBoolean("update_lounge_info", updated).commit();
    }

    public static boolean isUpdateLoungeInfo(Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        return config.getBoolean("update_lounge_info", false);
    }

    public static void setAdminMembers(final String admins, final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        config.edit().putString("admin_members", admins).commit();
    }

    public static String getAdminMembers(final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        return config.getString("admin_members", null);
    }

    /**
     * Written to TEMP_REF, so code reading SETTINGS_REF under the same key would not see it.
     */
    public static void setCommentNotificationPostID(final String Id, final Context context) {
        final SharedPreferences config = context.getSharedPreferences(TEMP_REF, 0);
        config.edit().putString("CommentNotificationPostID", Id).commit();
    }

    public static String getCommentNotificationPostID(final Context context) {
        final SharedPreferences config = context.getSharedPreferences(TEMP_REF, 0);
        return config.getString("CommentNotificationPostID", null);
    }

    public static void setUpdatedGroupChasseID(final int Id, final Context context) {
        final SharedPreferences config = context.getSharedPreferences(TEMP_REF, 0);
        config.edit().putInt("UpdatedGroupChasseID", Id).commit();
    }

    /**
     * Returns 0 when unset, so a stored ID of 0 looks the same as no ID.
     */
    public static int getUpdatedGroupChasseID(final Context context) {
        final SharedPreferences config = context.getSharedPreferences(TEMP_REF, 0);
        return config.getInt("UpdatedGroupChasseID", 0);
    }

    /**
     * Converts the "UserId" string that setUserId writes into an int. A missing or empty value
     * gives 0, the text "null" in any letter case gives 0, and "42" gives 42. A non-numeric value
     * such as "abc", or a number beyond int range, makes Integer.valueOf throw
     * NumberFormatException.
     */
    public static int getIntegerUserId(final Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        // The default here is a real null, unlike getUserId's "null" text, so both a missing key
        // and a stored "null" string reach the check below.
        final String data = config.getString("UserId", null);
        // isEmpty runs first and returns true for null, so equalsIgnoreCase is only reached with a
        // non-null string.
        if (!TextUtils.isEmpty(data) && !data.equalsIgnoreCase("null"))
            return Integer.valueOf(data);

        return 0;
    }

    /**
     * Stores a boolean under the key "HuntUpdatedTime"; isHuntUpdatedTime returns false until it
     * has been set true.
     */
    public static void setHuntUpdatedTime(boolean lounge, Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        config.edit().putBoolean("HuntUpdatedTime", lounge).commit();
    }

    public static boolean isHuntUpdatedTime(Context context) {
        final SharedPreferences config = context.getSharedPreferences(SETTINGS_REF, 0);
        return config.getBoolean("HuntUpdatedTime", false);
    }
}
