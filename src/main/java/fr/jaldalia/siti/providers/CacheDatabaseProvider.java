/*
 * Keeps server data cached in cache_siti.db and answers questions about what the device holds.
 * Most tables hold rows for several users, keyed by c_user_id. The helpers limit reads and resets
 * to the id from getCurrentUserId, while tb_distributor and tb_color are read across all users.
 * The getLastUpdatedTime* and getAll*Id methods report what is stored, and the updateAll* methods
 * hand their batch to runAll, so a batch either lands whole or not at all. upgradeDB uses the same
 * path for schema statements, then stores the version string that getLastVersion reads back.
 */
package fr.jaldalia.siti.providers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.CacheDatabaseHelper;

import org.json.JSONArray;

/**
 * Content provider over CacheDatabaseHelper (cache_siti.db): the server's map, group, hunt and
 * profile data cached per user. The server sends its changes as SQL statements ("sqlite" arrays),
 * which the updateAll* methods run in one transaction.
 */
public class CacheDatabaseProvider extends DatabaseContentProvider {

    /**
     * Points the base class at the cache database instead of siti.db, so the inherited query,
     * insert, update and delete also work on the cache tables.
     */
    @Override
    protected SQLiteDatabase db() {
        return CacheDatabaseHelper.getInstance(context()).getHelper();
    }

    /** The signed-in user's id, 0 when nobody is signed in. */
    public int getCurrentUserId() {
        // A missing or non-numeric id gives 0: "42" becomes 42, while "" or "abc" become 0, and
        // every per-user query is then limited to c_user_id 0.
        String id = PreferenceManager.getUserId(context());
        try {
            return TextUtils.isEmpty(id) ? 0 : Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public Cursor customQuery(String sql) {
        return db().rawQuery(sql, null);
    }

    /** Runs the statements in one transaction; a reset first empties the user's rows of the table. */
    private boolean runAll(JSONArray sql, String resetTable) {
        // If any statement throws, the transaction is never marked successful, so endTransaction
        // rolls back the reset delete and every statement that already ran. The error is logged
        // and false is returned.
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            if (resetTable != null) {
                db.delete(resetTable, "c_user_id=?", new String[]{String.valueOf(getCurrentUserId())});
            }
            // A null array runs nothing, so with a reset table the call only empties the user's
            // rows.
            for (int i = 0; sql != null && i < sql.length(); i++) {
                db.execSQL(sql.getString(i));
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            Logger.d(getClass().getName(), "", e);
            return false;
        } finally {
            db.endTransaction();
        }
    }

    private long lastUpdated(String table, boolean perUser) {
        // perUser adds the c_user_id filter and its argument together, so the placeholder and the
        // args always match.
        String where = perUser ? " WHERE c_user_id=?" : "";
        String[] args = perUser ? new String[]{String.valueOf(getCurrentUserId())} : null;
        Cursor c = db().rawQuery("SELECT MAX(c_updated) FROM " + table + where, args);
        try {
            // MAX is an aggregate, so the cursor holds a single row with the newest c_updated
            // among the selected rows.
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    /** The user's ids in the table, joined by commas. */
    private String allIds(String table, boolean perUser) {
        String where = perUser ? " WHERE c_user_id=?" : "";
        String[] args = perUser ? new String[]{String.valueOf(getCurrentUserId())} : null;
        // Ids 3, 7 and 9 give "3,7,9"; no matching rows give an empty string. The order is
        // whatever the query returns, since there is no ORDER BY.
        Cursor c = db().rawQuery("SELECT c_id FROM " + table + where, args);
        StringBuilder ids = new StringBuilder();
        try {
            while (c.moveToNext()) {
                if (ids.length() > 0) {
                    ids.append(",");
                }
                ids.append(c.getString(0));
            }
        } finally {
            c.close();
        }
        return ids.toString();
    }

    public boolean updateAllPublicationsOnMap(JSONArray sql, boolean isReset) {
        // With isReset the user's tb_carte rows are deleted inside the same transaction, so a
        // failed batch restores them too.
        return runAll(sql, isReset ? "tb_carte" : null);
    }

    public void deleteAllPublicationOnMap() {
        db().delete("tb_carte", "c_user_id=?", new String[]{String.valueOf(getCurrentUserId())});
    }

    public int getLastPostId() {
        // The largest publication id stored for the current user.
        Cursor c = db().rawQuery("SELECT MAX(c_id) FROM tb_carte WHERE c_user_id=?",
                new String[]{String.valueOf(getCurrentUserId())});
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    public long getLastUpdatedTimePublication() {
        return lastUpdated("tb_carte", true);
    }

    public String getAllPublicationId() {
        return allIds("tb_carte", true);
    }

    public boolean updateAllShapeOnMap(JSONArray sql, boolean isReset) {
        return runAll(sql, isReset ? "tb_shape" : null);
    }

    public long getLastUpdatedTimeShape() {
        return lastUpdated("tb_shape", true);
    }

    public String getAllShapeId() {
        return allIds("tb_shape", true);
    }

    /** Runs the schema statements, then records the version they bring. */
    public boolean upgradeDB(JSONArray sql, String ver) {
        if (!runAll(sql, null)) {
            return false;
        }
        // Runs only after the schema batch has committed. The version table is emptied first so it
        // ends up holding one row.
        db().execSQL("DELETE FROM " + CacheDatabaseHelper.DBVersionTable.TABLE_NAME);
        db().execSQL("INSERT INTO " + CacheDatabaseHelper.DBVersionTable.TABLE_NAME + " ("
                + CacheDatabaseHelper.DBVersionTable.VERSION_COL + ") VALUES (?)", new Object[]{ver});
        return true;
    }

    public String getLastVersion() {
        Cursor c = db().rawQuery("SELECT " + CacheDatabaseHelper.DBVersionTable.VERSION_COL + " FROM "
                + CacheDatabaseHelper.DBVersionTable.TABLE_NAME, null);
        try {
            // moveToLast takes the last row if several exist; an empty table gives an empty
            // string.
            return c.moveToLast() ? c.getString(0) : "";
        } finally {
            c.close();
        }
    }

    /** Distributors are shared by every user. */
    public boolean updateAllDistributors(JSONArray insertSql, boolean isReset) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        // This outer transaction wraps the one in runAll. If the inner run fails, the whole
        // transaction, the reset delete included, is rolled back when this one ends.
        try {
            if (isReset) {
                deleteAllDistributors();
            }
            if (!runAll(insertSql, null)) {
                return false;
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    public long getLastUpdatedTimeDistributor() {
        return lastUpdated("tb_distributor", false);
    }

    public void deleteAllDistributors() {
        db().delete("tb_distributor", null, null);
    }

    public long getLastUpdatedTimeGroup() {
        return lastUpdated("tb_group", true);
    }

    public String getAllGroupId() {
        return allIds("tb_group", true);
    }

    public boolean updateAllGroup(JSONArray sql) {
        return runAll(sql, null);
    }

    public long getLastUpdatedTimeHunt() {
        return lastUpdated("tb_hunt", true);
    }

    public String getAllHuntId() {
        return allIds("tb_hunt", true);
    }

    public boolean updateAllHunt(JSONArray sql) {
        return runAll(sql, null);
    }

    public String getAllAddressId() {
        return allIds("tb_favorite_address", true);
    }

    public boolean updateAllAddress(JSONArray sql) {
        return runAll(sql, null);
    }

    public long getLastUpdatedTimeFavorite() {
        return lastUpdated("tb_favorite", true);
    }

    public String getAllFavoriteId() {
        return allIds("tb_favorite", true);
    }

    public boolean updateAllFavorite(JSONArray sql) {
        return runAll(sql, null);
    }

    /** Colours are shared by every user. */
    public String getAllColorId() {
        return allIds("tb_color", false);
    }

    public boolean updateAllColor(JSONArray sql) {
        return runAll(sql, null);
    }

    public boolean updateAllProfileData(JSONArray sql) {
        return runAll(sql, null);
    }

    public boolean updateAllAgenda(JSONArray sql) {
        return runAll(sql, null);
    }
}
