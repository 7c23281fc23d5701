/*
 * Provides generic typed save and read calls over one private SharedPreferences file, plus a
 * catalogue of key-name constants that callers pass in. Each save opens the file, puts one value
 * and commits synchronously. Each read returns the stored value or the caller's default. The class
 * keeps no state and does not bind a key to a type, so a key must be written and read with the
 * matching typed pair. Many constants come in TMP_ and non-TMP_ forms that are stored as
 * independent keys.
 */
package fr.elnobex.naturapass.common;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {

	/**
	 * A separate file from the ones PreferenceManager uses, so a key string here never collides
	 * with one there even if the text matches.
	 */
	private static final String COMMON_PREFERENCE = "common_preference";
	
	/**
	 * These constants only name keys. A key's value type is set by whichever save method the
	 * caller uses with it.
	 */
	public static final String ADDED_PUBLICATIONS = "added_publications";
	public static final String DELETED_PUBLICATION_ID = "deleted_publication_id";
	public static final String UPDATED_PUBLICATION_ID = "updated_publication_id";

    public static final String PARAM_ALBUM_CHANGE = "param_album_change";
    public static final String PARAM_WEAPON_ADDED = "param_weapon_added";
    public static final String PARAM_DOG_ADDED = "param_dog_added";
    public static final String PARAM_PAPER_ADDED = "param_paper_added";
	
	public static final String HUNT_COUNTRY_CHANGE = "hunt_country_change";
	public static final String HUNT_CITY_CHANGE = "hunt_city_change";
    public static final String GROUP_FILTER = "group_filter_value";
    public static final String PERSON_FILTER = "person_filter_value";
    public static final String HUNT_FILTER = "hunt_filter_value";
	
	public static final String FILTER_VALUE = "filter_value";
    public static final String FILTER_TIME_VALUE = "filter_time_value";
    public static final String FILTER_QUAND = "filter_quand";
    public static final String FILTER_CATEGORY_VALUE = "filter_category_value";

    /**
     * The key text starts with "tmp_" although the constant name has no TMP_ prefix; changing the
     * text would lose values already stored under it.
     */
    public static final String FILTER_TIME_CUSTOMIZE_VALUE = "tmp_filter_time_value";
    public static final String FILTER_SEARCH_VALUE = "tmp_filter_search_value";
    public static final String FILTER_CATEGORY_ENABLED = "filter_category_enabled";
    public static final String FILTER_CATEGORY_GROUP_ENABLED = "filter_category_group_enabled";
    public static final String FILTER_CATEGORY_HUNT_ENABLED = "filter_category_hunt_enabled";

	public static final String LIVE_FILTER_VALUE = "live_filter_value";
	
	public static final String FILTER_DATA_CHANGE = "filter_data_change";
	
	/**
	 * Each TMP_ key is a separate entry from its non-TMP_ counterpart, and nothing in this class
	 * copies one into the other.
	 */
	public static final String TMP_FILTER_VALUE = "tmp_filter_value";
    public static final String TMP_FILTER_QUAND = "tmp_filter_quand";
    public static final String TMP_FILTER_CATEGORY_VALUE = "tmp_filter_category_value";
    public static final String TMP_FILTER_CATEGORY_ENABLED = "tmp_filter_category_enabled";

    public static final String OBSER_VALUE = "obser_value";
    public static final String OBSER_SELECTED_CARD = "obser_selected_card";
    public static final String OBSER_SELECTED_PARENT = "obser_selected_parent";

    public static final String PUBLICATION_PERSONS = "publication_person_ids";
    public static final String PUBLICATION_PERSONS_FAVORITE = "publication_person_favorite_ids";
    public static final String PUBLICATION_GROUPS = "publication_group_ids";
    public static final String PUBLICATION_HUNTS = "publication_hunt_ids";
	
	public static final String SHARE_FILTER = "displayshare";
	
	public static final String TMP_HUNT_FILTER = "tmp_hunt_filter_value";
	public static final String TMP_GROUP_FILTER = "tmp_group_filter_value";
	public static final String TMP_PERSON_FILTER = "tmp_person_filter_value";
	
	public static final String MOI_FILTER = "moi_displayshare";
	public static final String TMP_MOI_FILTER = "tmp_moi_displayshare";
	
	public static final String AMIS_FILTER = "amis_displayshare";
	public static final String TMP_AMIS_FILTER = "tmp_amis_displayshare";
	
	/***
	 * For Map Type
	 */
	public static final String MAP_TYPE = "MAP_TYPE";
	public static final String MAP_PARACELING = "MAP_PARACELING";
	public static final String GOOGLE_MAP_TYPE = "GOOGLE_MAP_TYPE";
	
	public static final String CONVERSION_NEW = "conversion_new";
	public static final String CONVERSION_REFRESH = "conversion_refresh";
	public static final String CONVERSION_UPDATED = "conversion_updated";
	
	public static final String MEMBER_CHASSE_REFRESH = "member_chasse_refresh";
	public static final String MEMBER_GROUP_REFRESH = "member_group_refresh";

	public static final String GROUP_NOTIFY_COUNT = "GROUP_NOTIFY_COUNT";
	public static final String CHASSE_NOTIFY_COUNT = "CHASSE_NOTIFY_COUNT";
    public static final String DISCUSSION_NOTIFY_COUNT = "DISCUSSION_NOTIFY_COUNT";
	public static final String IS_DISPLAY_TUTS= "IS_DISPLAY_TUTS";
	public static final String NOTIFICATION_COUNT = "notification_count";
	public static final String FRIEND_REQUEST_COUNT = "friend_request_count";
    public static final String LIVE_MUR_REQUEST_COUNT = "live_mur_request_count";
    public static final String LIVE_DISCUSSION_REQUEST_COUNT = "live_discussion_request_count";

    public static final String CONNECTION_COUNTER_TO_SHOW_GAME_FAIR = "connection_counter_to_show_game_fair";
    public static final String NEED_TO_SHOW_GAME_FAIR = "need_to_show_game_fair";
    public static final String SHOW_GAME_FAIR_COUNTER = "show_game_fair_counter";
    public static final String SHOW_GEOTAG_ENABLE_OFFER = "show_geotag_enable_offer";

	/**
	 * The stored key text ends in "_FCM" while the constant name does not, so code must pass the
	 * constant rather than retype its name.
	 */
	public static final String IS_REGISTERED_DEVICE = "IS_REGISTERED_DEVICE_FCM";

	public static final String PROFILE_REFRESH = "profile_refresh";
    public static final String BLACKLIST_UPDATE = "blacklist_update";
    public static final String UPDATE_IDENTIFIER = "update_identifier";
    public static final String UPDATE_AMIS = "update_amis_value";
    public static final String REFRESH_INVITER_AMIS = "refresh_inviter_amis";
    public static final String ACTIONBAR_CLICK = "actionbar_click";
    public static final String REFRESH_COUNT = "refresh_count";
    public static final String DELETE_PUBLICATION_ON_MAP = "delete_publication_on_map";
    public static final String ADDRESS_REFRESH = "address_refresh";
    public static final String FAV_COLOR_CHANGE = "fav_color_change";
    public static final String FAV_CARD_CHANGE = "fav_card_change";
    public static final String FAV_LEGENDE_CHANGE = "fav_legende_change";
    public static final String FAV_OBSERVATION_CHANGE = "fav_observation_change";
    public static final String FAV_PARTAGE_CHANGE = "fav_partage_change";

    public static final String ST_PUB_VISIBLE_FRIEND = "st_pub_visible_friend";
    public static final String PREVIOUS_NOTIFICATION = "previous_notification";

    public static final String HUNT_TYPE_CHANGE = "HUNT_TYPE_CHANGE";

    /**
     * The key text is mixed case; SharedPreferences keys are case-sensitive, so "last_lat" would
     * be a different entry.
     */
    public static final String LAST_LAT = "Last_Lat";
    public static final String LAST_LNG = "Last_Lng";
	
	/**
	 * A null value removes the key, after which getString returns whatever default the caller
	 * supplies.
	 */
	public static void saveString(String key, String value, Context context) {
		SharedPreferences commonPreference = context.getSharedPreferences(COMMON_PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor configEditor = commonPreference.edit();
		configEditor.putString(key, value);
		// commit() writes before returning, so a read right after this call sees the new value;
		// its boolean result is discarded.
		configEditor.commit();
	}

	/**
	 * defaultVal is returned only when the key is absent. If the key was saved as an int, long or
	 * boolean, getString throws ClassCastException instead.
	 */
	public static String getString(String key, String defaultVal, Context context) {
		SharedPreferences commonPreference = context.getSharedPreferences(COMMON_PREFERENCE, Context.MODE_PRIVATE);
		return commonPreference.getString(key, defaultVal);
	}
	
	public static void saveInt(String key, int value, Context context) {
		SharedPreferences commonPreference = context.getSharedPreferences(COMMON_PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor configEditor = commonPreference.edit();
		configEditor.putInt(key, value);
		configEditor.commit();
	}

	/**
	 * int and long are stored as distinct types, so reading a key written by saveLong or
	 * saveString throws ClassCastException rather than returning defaultVal.
	 */
	public static int getInt(String key, int defaultVal, Context context) {
		SharedPreferences commonPreference = context.getSharedPreferences(COMMON_PREFERENCE, Context.MODE_PRIVATE);
		return commonPreference.getInt(key, defaultVal);
	}

	/**
	 * A value saved here must be read with getLong, not getInt.
	 */
	public static void saveLong(String key, long value, Context context) {
		SharedPreferences commonPreference = context.getSharedPreferences(COMMON_PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor configEditor = commonPreference.edit();
		configEditor.putLong(key, value);
		configEditor.commit();
	}
	
	public static long getLong(String key, long defaultVal, Context context) {
		SharedPreferences commonPreference = context.getSharedPreferences(COMMON_PREFERENCE, Context.MODE_PRIVATE);
		return commonPreference.getLong(key, defaultVal);
	}
	
	public static void saveBoolean(String key, boolean value, Context context) {
		SharedPreferences commonPreference = context.getSharedPreferences(COMMON_PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor configEditor = commonPreference.edit();
		configEditor.putBoolean(key, value);
		configEditor.commit();
	}
	
	/**
	 * Returns defaultVal only for a missing key; a key written by another typed save method throws
	 * ClassCastException.
	 */
	public static boolean getBoolean(String key, boolean defaultVal, Context context) {
		SharedPreferences commonPreference = context.getSharedPreferences(COMMON_PREFERENCE, Context.MODE_PRIVATE);
		return commonPreference.getBoolean(key, defaultVal);
	}

	/**
	 * Removing an absent key is harmless. Afterwards every typed getter returns the caller's
	 * default for that key.
	 */
	public static void remove(String key, Context context) {
		SharedPreferences commonPreference = context.getSharedPreferences(COMMON_PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor configEditor = commonPreference.edit();
		configEditor.remove(key);
		configEditor.commit();
	}
}
