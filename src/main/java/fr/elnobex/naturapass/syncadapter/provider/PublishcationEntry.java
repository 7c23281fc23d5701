/*
 * Defines the naming contract for stored publication entries: the provider authority and base
 * content Uri, the MIME types for multi-row and single-row cursors, the table name, its column
 * names, and media and message type labels. Entry extends BaseColumns, so it also carries the
 * standard _ID and _COUNT column names. The outer class has a private constructor and only holds
 * constants.
 */
package fr.elnobex.naturapass.syncadapter.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class PublishcationEntry {

    public static final String CONTENT_AUTHORITY = "fr.jaldalia.siti.syncadapter";
    public static final String CHAT_MESSAGE_TYPE = "CHAT_MESSAGE_TYPE";
    public static final String DISCUSSION_MESSAGE_TYPE = "DISCUSSION_MESSAGE_TYPE";
    public static final String GROUP_CHAT_MESSAGE_TYPE = "GROUP_CHAT_MESSAGE_TYPE";
    public static final String MESSAGE_TYPE = "MESSAGE_TYPE";
    public static final String PHOTO_TYPE = "PHOTO_TYPE";
    public static final String VIDEO_TYPE = "VIDEO_TYPE";
    private static final String PATH_ENTRIES = "entries";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * Static nested holder for the entries table; as a BaseColumns it also inherits the _ID and
     * _COUNT column names used by cursors.
     */
    public static class Entry implements BaseColumns {
        //Content Uri
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ENTRIES).build();

        //Content Type
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.naturapass.syncadapter.entries";
        /**
         * Single-row counterpart of CONTENT_TYPE, following the vnd.android.cursor.item and
         * vnd.android.cursor.dir convention for a row versus a set of rows.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.naturapass.syncadapter.entry";

        //Table Name
        public static final String TABLE_NAME = "publishcation_entry";

        //Columns
        public static final String COLUMN_NAME_ENTRY_ID = "entry_id";
        public static final String COLUMN_NAME_TYPE = "mediaType";
        public static final String COLUMN_NAME_CONTENT = "content";
        public static final String COLUMN_NAME_FILENAME = "fileName";
        public static final String COLUMN_NAME_URLSTRING = "urlString";
        public static final String COLUMN_NAME_ACCOUNT = "accountName";
        public static final String COLUMN_NAME_RETRY_COUNT = "retryCount";
        public static final String COLUMN_NAME_OBSERVATION = "observation";
        public static final String COLUMN_NAME_TAGS = "tags";
        public static final String COLUMN_NAME_CHASSES = "chasses";
        public static final String COLUMN_NAME_LEGEND = "legend";
        public static final String COLUMN_NAME_SHARE = "share";
        public static final String COLUMN_NAME_LAT = "lat";
        public static final String COLUMN_NAME_LNG = "lng";
        public static final String COLUMN_NAME_ALTITUE = "altitude";
        public static final String COLUMN_NAME_ADDRESS = "address";
        public static final String COLUMN_NAME_COLOR = "color";
        public static final String COLUMN_NAME_PUBLICATIONGROUP = "publicationGroup";
        public static final String COLUMN_NAME_CREATEDTIME = "createdTime";
        public static final String COLUMN_NAME_WITHOUTS = "withouts";




    }

    /**
     * Private so the class is used only for its static constants and cannot be instantiated from
     * other classes.
     */
    private PublishcationEntry() {
    }
}
