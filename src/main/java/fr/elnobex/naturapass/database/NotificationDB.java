/*
 * Maps Notifications beans to and from rows of the tb_notification table through one
 * DatabaseContentProvider, addressed by the uri field that every query except the paged one
 * shares. add() decides between insert and update by first counting rows with the same c_id, so
 * adding a notification again overwrites it. Reads rebuild beans column by column in a fixed
 * projection order. c_updated is kept as a long and turned back into text with the same pattern
 * used when storing it.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.elnobex.naturapass.bean.Notifications;
import fr.elnobex.naturapass.common.DateUtils;
import fr.jaldalia.siti.providers.DatabaseContentProvider;

import java.util.ArrayList;

/**
 * A single shared instance is created on the first getInstance() call, and the private constructor
 * keeps other classes from making more.
 */
public class NotificationDB {
    private static NotificationDB db = null;
    private Uri uri = Uri.parse("content://fr.jaldalia.siti.database/tb_notification");
    private DatabaseContentProvider provider = new DatabaseContentProvider();

    private NotificationDB() {

    }

    public static NotificationDB getInstance() {
        if (db == null) {
            db = new NotificationDB();
        }
        return db;
    }

    /**
     * Returns the new row id on insert but the number of rows changed on update, so the value
     * alone does not tell callers which path ran. For example, an insert whose result uri ends in
     * /7 returns 7, while adding an existing c_id returns the update count, typically 1. The
     * result stays -1 if the last path segment is not an integer.
     */
    public int add(Notifications notifications) {

        ContentValues values = new ContentValues();
        values.put("c_id", notifications.getId());
        values.put("c_content", notifications.getContent());
        values.put("c_link", notifications.getLink());
        values.put("c_read", notifications.getReaded());
        // Stored as a number so rows can be ordered by c_updated in getByOffset; the pattern must
        // match the one the read methods use to turn it back into text.
        values.put("c_updated",
                DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", notifications.getUpdated()));
        values.put("c_type", notifications.getType());
        values.put("c_send_id", notifications.getSenderId());
        values.put("c_send_fname", notifications.getSenderFirstName());
        values.put("c_send_lname", notifications.getSendLastName());
        values.put("c_send_usertag", notifications.getSenderUserTag());
        values.put("c_send_photo", notifications.getSenderProfilePicture());
        values.put("c_postid", notifications.getPostId());

        // Existence is checked with a count rather than by letting a duplicate insert fail; any
        // count above zero sends the bean to update().
        int count = checkExistedRow(notifications.getId());
        int result = -1;
        if (count == 0) {
            Uri rsUri = provider.insert(uri, values);
            String id = rsUri.getLastPathSegment();
            try {
                result = Integer.parseInt(id);
            } catch (Exception e) {
                // move on
            }
        } else {
            result = update(notifications);
        }

        return result;
    }

    /**
     * Sets c_read to 1 for the row with this c_id and returns how many rows changed: 0 when the id
     * is absent, or -1 if the provider throws.
     */
    public int updateReadNotification(int notificationId) {

        ContentValues values = new ContentValues();
        values.put("c_read", 1);
        int result = -1;
        try {
            result = provider.update(uri, values, "c_id=?",
                    new String[] {notificationId + ""});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Writes every column except c_id, which only selects the row, so any new column has to be
     * added both here and in add() or it is saved only for new rows.
     */
    public int update(Notifications notifications) {

        ContentValues values = new ContentValues();
        values.put("c_content", notifications.getContent());
        values.put("c_link", notifications.getLink());
        values.put("c_read", notifications.getReaded());
        values.put("c_updated",
                DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", notifications.getUpdated()));
        values.put("c_type", notifications.getType());
        values.put("c_send_id", notifications.getSenderId());
        values.put("c_send_fname", notifications.getSenderFirstName());
        values.put("c_send_lname", notifications.getSendLastName());
        values.put("c_send_usertag", notifications.getSenderUserTag());
        values.put("c_send_photo", notifications.getSenderProfilePicture());
        values.put("c_postid", notifications.getPostId());

        int result = -1;
        try {
            result = provider.update(uri, values, "c_id=?",
                    new String[] {notifications.getId() + ""});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;

    }

    /**
     * Returns null when no row has this id or the query throws, and only the first matching row is
     * read.
     */
    public Notifications get(int id) {
        Notifications notifications = null;
        try {
            Cursor cursor = provider.query(uri, new String[] {"c_id",
                    "c_content", "c_link",
                    "c_read", "c_updated",
                    "c_type", "c_send_id",
                    "c_send_fname", "c_send_lname",
                    "c_send_usertag", "c_send_photo",
                    "c_postid"}, "c_id=?",
                    new String[] {id + ""}, null);
            // Column indexes follow the projection order above, so adding or moving a column means
            // changing both together.
            if (cursor.moveToNext()) {
                notifications = new Notifications();
                notifications.setId(cursor.getInt(0));
                notifications.setContent(cursor.getString(1));
                notifications.setLink(cursor.getString(2));
                notifications.setReaded(cursor.getInt(3));
                long update_time = cursor.getLong(4);
                // A stored value of 0 or less leaves updated unset instead of being formatted as a
                // date.
                if (update_time > 0) {
                    notifications.setUpdated(
                            DateUtils.longToStringDateTime("yyyy-MM-dd'T'HH:mm:ssZZZZ", update_time));
                }
                notifications.setType(cursor.getString(5));
                notifications.setSenderId(cursor.getString(6));
                notifications.setSenderFirstName(cursor.getString(7));
                notifications.setSendLastName(cursor.getString(8));
                notifications.setSenderUserTag(cursor.getString(9));
                notifications.setSenderProfilePicture(cursor.getString(10));
                notifications.setPostId(cursor.getString(11));

            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return notifications;
    }

    /**
     * Returns up to 20 notifications, newest first, after skipping offset rows; offset 40 sends
     * the limit value "40, 20", which is the third page. An empty list means either no more rows
     * or a failed query.
     */
    public ArrayList<Notifications> getByOffset(int offset) {
        ArrayList<Notifications> result = new ArrayList<Notifications>();
        // The paged uri is built from the base string so that the limit parameter stays off the
        // shared uri used by the other queries.
        Uri pageUri = Uri.parse("content://fr.jaldalia.siti.database/tb_notification");
        pageUri = pageUri.buildUpon().appendQueryParameter("limit", offset + ", 20").build();
        try {
            Cursor cursor = provider.query(pageUri, new String[] {"c_id",
                    "c_content", "c_link",
                    "c_read", "c_updated",
                    "c_type", "c_send_id",
                    "c_send_fname", "c_send_lname",
                    "c_send_usertag", "c_send_photo",
                    "c_postid"}, null, null,
                    "c_updated DESC");
            // moveToFirst returns false on an empty result, so the do-while never reads from an
            // empty cursor.
            if (cursor.moveToFirst()) {
                do {
                    Notifications notifications = new Notifications();
                    notifications.setId(cursor.getInt(0));
                    notifications.setContent(cursor.getString(1));
                    notifications.setLink(cursor.getString(2));
                    notifications.setReaded(cursor.getInt(3));
                    long update_time = cursor.getLong(4);
                    if (update_time > 0) {
                        notifications.setUpdated(
                                DateUtils.longToStringDateTime("yyyy-MM-dd'T'HH:mm:ssZZZZ", update_time));
                    }
                    notifications.setType(cursor.getString(5));
                    notifications.setSenderId(cursor.getString(6));
                    notifications.setSenderFirstName(cursor.getString(7));
                    notifications.setSendLastName(cursor.getString(8));
                    notifications.setSenderUserTag(cursor.getString(9));
                    notifications.setSenderProfilePicture(cursor.getString(10));
                    notifications.setPostId(cursor.getString(11));
                    result.add(notifications);
                } while (cursor.moveToNext());
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns every row whose c_read is 0, in whatever order the provider yields, since no sort
     * order is passed.
     */
    public ArrayList<Notifications> getNotReadedNotification() {
        ArrayList<Notifications> result = new ArrayList<Notifications>();
        try {
            Cursor cursor = provider.query(uri, new String[] {"c_id",
                    "c_content", "c_link",
                    "c_read", "c_updated",
                    "c_type", "c_send_id",
                    "c_send_fname", "c_send_lname",
                    "c_send_usertag", "c_send_photo",
                    "c_postid"}, "c_read=?",
                    new String[] {String.valueOf(0)}, null);
            if (cursor.moveToFirst()) {
                do {
                    Notifications notifications = new Notifications();
                    notifications.setId(cursor.getInt(0));
                    notifications.setContent(cursor.getString(1));
                    notifications.setLink(cursor.getString(2));
                    notifications.setReaded(cursor.getInt(3));
                    long update_time = cursor.getLong(4);
                    if (update_time > 0) {
                        notifications.setUpdated(
                                DateUtils.longToStringDateTime("yyyy-MM-dd'T'HH:mm:ssZZZZ", update_time));
                    }
                    notifications.setType(cursor.getString(5));
                    notifications.setSenderId(cursor.getString(6));
                    notifications.setSenderFirstName(cursor.getString(7));
                    notifications.setSendLastName(cursor.getString(8));
                    notifications.setSenderUserTag(cursor.getString(9));
                    notifications.setSenderProfilePicture(cursor.getString(10));
                    notifications.setPostId(cursor.getString(11));
                    result.add(notifications);
                } while (cursor.moveToNext());
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * count(*) yields a single row, so the getCount() check only guards against a cursor with no
     * rows, in which case 0 is returned.
     */
    public int getTotalRowsinTable() {
        int total = 0;

        Cursor cursor = provider.query(uri, new String[] {"count(*)"}, null, null, null);

        if (cursor.getCount() == 0) {
            cursor.close();
        } else {
            cursor.moveToFirst();

            total = cursor.getInt(0);
            cursor.close();
        }

        return total;
    }

    /**
     * Counts the rows with this c_id, and add() treats 0 as absent. Unlike the read methods, this
     * method does not catch exceptions from the provider.
     */
    public int checkExistedRow(int id) {
        int count = 0;

        Cursor cursor = provider.query(uri, new String[] {"count(*)"}, "c_id=?", new String[] {String.valueOf(id)},
                null);

        if (cursor.getCount() == 0) {
            cursor.close();
        } else {
            cursor.moveToFirst();

            count = cursor.getInt(0);
            cursor.close();
        }

        return count;
    }

    /**
     * With no selection, every notification is removed; the result is the provider's count of
     * deleted rows.
     */
    public int delete() {
        int result;

        result = provider.delete(uri, null, null);

        return result;
    }

}
