/*
 * Holds the constants shared across the app: cache file names, content URIs, JSON and intent keys,
 * dotted event type strings, integer filter, mode and origin codes, and map defaults. Nothing here
 * runs; other classes read these fields directly, so each value is a contract between the code
 * that writes it and the code that reads it. Java copies static final primitives and Strings into
 * every class that uses them, so changing one needs those classes rebuilt too.
 */
package fr.elnobex.naturapass.common;

public class NPConstants {

    /**
     * Unlike the fields below, this one is not final, so any code can reassign it at runtime,
     * every later reader sees the new value, and Java does not copy it into other classes.
     */
    public static String REFRESH_GROUP_DATA = "refresh_group_data";

    public final static String CACHE_CONTENT_URL = "content://fr.jaldalia.siti.cache.database";

    public final static String CONTENT_URL = "content://fr.jaldalia.siti.database";
    /**
     * Each cache file name is distinct and ends in .json, while USER_FRIEND_VALUE and the
     * publication favorite keys carry no suffix.
     */
    public final static String COLOR_VALUE_CACHE_FILE = "color_value.json";
    public final static String WEATHER_CACHE_FILE = "weather_cache_file.json";
    public final static String MES_CHASSE_CACHE_FILE = "mes_chasse_cache_file.json";
    public final static String MES_GROUPE_CACHE_FILE = "mes_groupe_cache_file.json";
    public final static String MES_ADMIN_GROUP_CACHE_FILE = "mes_admin_group_cache_file.json";
    public final static String USER_FRIEND_VALUE = "user_friend_value";
    public final static String CHASSE_FRIEND_SUBSCRIBER_CACHE_FILE = "chasse_friend_subscriber_cache_file.json";
    public final static String GROUP_FRIEND_SUBSCRIBER_CACHE_FILE = "group_friend_subscriber_cache_file.json";
    public final static String CONVERSATION_LIST_CACHE_FILE = "conversation_list_cache_file.json";
    public final static String JSON_PUBLICATION_FAVORITE = "publication_favorite";
    public final static String JSON_PUBLICATION_FAVORITE_TMP = "publication_favorite_tmp";
    public final static String GROUP_HUNT_DATA = "group_hunt_data";
    public static final String WIND_SPEED_CACHE = "wind_speed_cache.json";

    // USER
    public final static String PUBLICATION_LAST_UPDATED = "publication_last_updated";
    /**
     * Several value keys have a matching time key, e.g. OBSER_ANIMAL_VALUE with
     * OBSER_ANIMAL_UPDATE_TIME and COLOR_VALUE_CACHE_FILE with COLOR_VALUE_UPDATE_TIME.
     */
    public final static String PUBLICATION_LAST_ID = "publication_last_id";
    public final static String PUBLICATION_UPDATE_TIME = "publication_update_time";
    public final static String COLOR_VALUE_UPDATE_TIME = "color_update_time";
    public final static String OBSER_ANIMAL_VALUE = "obser_animal_value";
    public final static String OBSER_ANIMAL_UPDATE_TIME = "obser_animal_update_time";
    public final static String CONVERSATION = "conversation";
    public final static String ALL_CONVERSATIONS = "all_conversations";
    public final static String EXPECT_AMIS = "expect_amis";

    public final static int DAY_UPDATE_CACHE = 0; // Number of day to change
                                                  // the cache.
    public final static String JSON_HUNTS = "hunts";
    /**
     * The stored strings differ from the field names: JSON_DISCUSSION reads and writes the key
     * "messages", not "discussion".
     */
    public final static String JSON_DISCUSSION = "messages";
    public final static String JSON_DISCUSSION_HUNT = "messagesHunt";
    public final static String JSON_DISCUSSION_GROUP = "messagesGroup";

    /**
     * All keys here are plain lower-case strings, so lookups must match their exact case and
     * underscores.
     */
    public final static String OBSERVATION_KEY = "observation";
    public final static String OBSER_SPEC_CARD_KEY = "specific_card";
    public final static String OBSER_ANIMALS_KEY = "animals";
    public final static String OBSER_CARD_KEY = "cards";
    public final static String OBSER_NEW_TREE_KEY = "new_tree";
    public final static String OBSER_TREE_KEY = "tree";

    // Map
    public final static float MAX_LEVEL_SHOW_POINT = 200000f;
    /**
     * These map thresholds are floats (note the f suffix); comparing them with doubles widens them
     * without changing their value.
     */
    public final static float MAX_LEVEL_SHOW_LEGEND = 550f;
    public static final float MIN_ZOOM_LEVEL_WITH_CLUSTER = 9.0f;
    /**
     * The three modes take the distinct values 0, 1 and 2, so a switch on them can tell each
     * apart.
     */
    public static final int MAP_MODE_NORMAL = 0;
    public static final int MAP_MODE_MY_LOCATION = 1;
    public static final int MAP_MODE_COMPASS = 2;

    public static final String PENDING_PARTICIPANTS = "pendingParticipants";

    public final static String JSON_GROUPS = "groups";

    /**
     * PHOTO_TYPE and VIDEO_TYPE ("100", "101") are a separate code set from TYPE_PHOTO and
     * TYPE_VIDEO ("1", "3"), so a value must be compared against the set it came from.
     */
    public final static String PHOTO_TYPE = "100";
	public final static String VIDEO_TYPE = "101";
    public final static String FOLDER_PHOTO = "images";
    public final static String FOLDER_PDF = "pdfs";
    public final static String FOLDER_PROFILE = "profiles";
    public final static String FOLDER_VIDEO = "videos";
    /**
     * A relative path with no leading or trailing slash.
     */
    public final static String DEFAULT_SHARING_URL = "users/parameters/sharing";



    
    /**
     * The time filters use each integer from 0 to 7 once, but are declared out of numeric order:
     * YESTERDAY is 1 and CUSTOMIZE is 6.
     */
    public final static int FILTER_TIME_TODAY = 0;
    public final static int FILTER_TIME_THIS_MONTH = 2;
    public final static int FILTER_TIME_LAST_MONTH = 3;
    public final static int FILTER_TIME_THIS_SEASON = 4;
    public final static int FILTER_TIME_LAST_SEASON = 5;
    public final static int FILTER_TIME_YESTERDAY = 1;
    public final static int FILTER_TIME_LAST_MONTH_30 = 7;

    public final static int FILTER_TIME_CUSTOMIZE = 6;

    /**
     * Filter types start at 1, so 0 matches none of them.
     */
    public final static int FILTER_TYPE_PERSONAL = 1;
    public final static int FILTER_TYPE_AGENDA = 2;
    public final static int FILTER_TYPE_GROUP = 3;

    public final static String PUBLICATION_KEY = "post";


    /**
     * Standard MIME type strings for PDF and for legacy and Open XML Word and Excel documents.
     */
    public final static String PUB_MIMETYPE_PDF = "application/pdf";
    public final static String PUB_MIMETYPE_DOC = "application/msword";
    public final static String PUB_MIMETYPE_DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    public final static String PUB_MIMETYPE_XLS = "application/vnd.ms-excel";
    public final static String PUB_MIMETYPE_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    /**
     * These string codes skip "2": PDF is "0", PHOTO "1", VIDEO "3".
     */
    public final static String TYPE_PDF = "0";
    public final static String TYPE_PHOTO = "1";
    public final static String TYPE_VIDEO = "3";

    // GEOLOCATION
    public final static String PUSH_GEOLOCATION_TYPE = "geolocation";
    /**
     * Type strings nest, e.g. "geolocation" is a prefix of "geolocation.user", so a startsWith
     * test on the shorter one would also match the longer one; equals tells them apart.
     */
    public final static String PUSH_GEOLOCATION_USER_TYPE = "geolocation.user";
    public final static String PUSH_LOUNGE_GEOLOCATION_TYPE = "lounge.geolocation";
    public final static String PUSH_LOUNGE_GEOLOCATION_USER_TYPE = "lounge.geolocation.user";

    // CHAT
    public final static String PUSH_CHAT_TYPE = "chat";
    /**
     * "chat" is likewise a prefix of "chat.new_message".
     */
    public final static String PUSH_DISCUSSION_TYPE = "chat.new_message";

    //live
    public final static String PUSH_LIVE_CHAT_TYPE = "live.hunt.chat";
    /**
     * Both live types share the prefix "live.hunt.", followed by the item kind.
     */
    public final static String PUSH_LIVE_PUBLICATION_TYPE = "live.hunt.publication";

    public final static String PUSH_TYPE_GROUP_NEW_PUB = "group.publication.new";
    public final static String PUSH_TYPE_GROUP_CHAT = "group.chat.new_message";
    public final static String PUSH_TYPE_LOUNGE_CHAT = "lounge.chat.new_message";

    // Publications
    public final static String PUSH_PUBLICATION_LIKED = "publication.liked";
    public final static String PUSH_PUBLICATION_SAME_COMMENTED = "publication.same_commented";
    public final static String PUSH_PUBLICATION_COMMENT_LIKED = "publication.comment.liked";
    public final static String PUSH_PUBLICATION_COMMENTED = "publication.commented";
    public final static String PUSH_PUBLICATION_PUBLISHED_SUCCESS = "publication.processed.success";
    public final static String PUSH_PUBLICATION_SHARED = "publication.shared";

    public final static String PUSH_USER_FRIENDSHIP_ASKED = "user.friendship.asked";
    public final static String PUSH_USER_FRIENDSHIP_CONFIRMED = "user.friendship.confirmed";

    // Actions on groupes
    public final static String PUSH_TYPE_GROUP_JOIN_ACCEPTED = "group.join.accepted";
    public final static String PUSH_TYPE_GROUP_JOIN_REFUSED = "group.join.refused";
    public final static String PUSH_TYPE_GROUP_JOIN_ASK = "group.join.asked";
    public final static String PUSH_TYPE_GROUP_JOIN_VALID_ASK = "group.join.valid-asked";
    public final static String PUSH_TYPE_GROUP_JOIN_ADMIN_REFUSED = "group.subscriber.banned";
    public final static String PUSH_TYPE_GROUP_JOIN_INVITED = "group.join.invited";

    // Actions on lounges
    public final static String PUSH_TYPE_LOUNGE_JOIN_ACCEPTED = "lounge.join.accepted";
    public final static String PUSH_TYPE_LOUNGE_JOIN_REFUSED = "lounge.join.refused";
    public final static String PUSH_TYPE_LOUNGE_JOIN_ASK = "lounge.join.asked";
    public final static String PUSH_TYPE_LOUNGE_JOIN_VALID_ASK = "lounge.join.valid-asked";
    public final static String PUSH_TYPE_LOUNGE_JOIN_ADMIN_REFUSED = "lounge.subscriber.banned";
    public final static String PUSH_TYPE_LOUNGE_STATUS_CHANGED = "lounge.status.changed";

    // Actions on open Lounge URL
    public final static String TYPE_OPEN_LOUNGE_URL = "open.lounge.url";
    public final static String PUSH_TYPE_LOUNGE_JOIN_INVITED = "lounge.join.invited";

    public final static String PUSH_TYPE_LOUNGE_NEW_PUB = "lounge.publication.new";

    // Notification
    public final static String NOTIFICATION_ACTION = "fr.jaldalia.siti.notification";


    // Parameter data keys
    public final static String JSON_PARAM_CALIBRES_WEAPON = "json_param_calibres_weapon";
    public final static String JSON_PARAM_BRAND_WEAPON = "json_param_brand_weapon";
    public final static String JSON_PARAM_BREED_DOGS = "json_param_breed_dogs";
    public final static String JSON_PARAM_TYPE_DOGS = "json_param_type_dogs";

    // Publishing
    public static final int PUBLISHING_NOTIFICAIION_ID = 10000001;
    /**
     * Keys and actions here share the "siti.publishing" prefix.
     */
    public static final String PUBLISHING_INTENT_FILTER   = "siti.publishing_intent_filter";
    public static final String PUBLISHING_CONTENT         = "siti.publishing_content";
    public static final String PUBLISHING_TYPE            = "siti.publishing_type";
    public static final String PUBLISHING_STATUS          = "siti.publishing_status";
    /**
     * Each status string is the PUBLISHING_STATUS key followed by a dot and a suffix, e.g.
     * "siti.publishing_status" plus ".completed".
     */
    public static final String PUBLISHING_STATUS_COMPLETED           = "siti.publishing_status.completed";
    public static final String PUBLISHING_STATUS_UPLOADING           = "siti.publishing_status.uploading";
    public static final String PUBLISHING_STATUS_FAILED              = "siti.publishing_status.failed";
    public static final String PUBLISHING_STATUS_SESSION_EXPIRED     = "siti.publishing_status.session_expired";
    public static final String PUBLISHING_STATUS_PARTIAL_COMPLETED = "siti.publishing_status.partialcompleted";
    public static final String PUBLISHING_LOCAL_ID = "siti.publishing.local_id";
    public static final String PUBLISHING_ACTION_OPEN = "siti.publishing.action_open";
    public static final String PUBLISHING_ACTION_DELETE = "siti.publishing.action_delete";
    public static final String PUBLISHING_ACTION_DISMISS = "siti.publishing.action_dismiss";
    public static final String PUBLISHED_ID = "siti.publishing.id";
    // Push Notification
    public static final String PUSH_INTENT_FILTER   = "siti.push_intent_filter";

    // AID and HELP

    public static final int AIDE_HELP_ID = 12;

    // game fair
    public static final int GAME_FAIR_ID = 516;


    // Type
    public final static int TYPE_HEADER = 0;
    /**
     * The three item types take the distinct values 0, 1 and 2.
     */
    public final static int TYPE_CONTENT = 1;
    public final static int TYPE_BOTTOM = 2;


    /**
     * These keys are identical to their field names.
     */
    public static final String MAP_LAT = "MAP_LAT";
    public static final String MAP_LNG = "MAP_LNG";

    /**
     * Fallback latitude and longitude in decimal degrees.
     */
    public static final double LAT_DEFAULT = 48.8588589;
    public static final double LON_DEFAULT = 2.3470599;

    public static final String FROM_ARGS = "from";
    /**
     * FROM_DASHBOARD is 99, and the other origin codes run from 100 to 113 without gaps or
     * repeats.
     */
    public static final int FROM_DASHBOARD = 99;

    public static final int FROM_MUR = 100;
    public static final int FROM_GROUP = 101;
    public static final int FROM_CHASSE = 102;
    public static final int FROM_CHAT = 103;
    public static final int FROM_AMIS = 104;
    public static final int FROM_MAP = 105;
    public static final int FROM_GROUP_MAP = 106;
    public static final int FROM_CHASSE_MAP = 107;
    public static final int FROM_PARAM = 108;
    public static final int FROM_MAP_LIVE = 109;
    public static final int FROM_MUR_LIVE = 110;
    public static final int FROM_HUNT_PRACTISE = 111;
    public static final int FROM_HUNT_LIKED = 112;
    public static final int FROM_FLOAT_MENU = 113;

    /**
     * A String key, unlike the int FROM_ codes above, so it cannot be compared with them directly.
     */
    public static final String FROM_SEARCH = "from_search";

    /**
     * Single-character separators, a comma and a space.
     */
    public static final String STRING_COMMA = ",";
    public static final String STRING_SPACE = " ";
}
