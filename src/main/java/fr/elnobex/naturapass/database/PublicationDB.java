/*
 * Keeps a local cache of map publications (CarteLocal) in the tb_carte table, reached through a
 * content provider. Rows are written and read under the current user id. Inserts and updates map
 * CarteLocal fields to columns. Every read selects the same 19 columns in a fixed order and builds
 * CarteLocal from positions 0 to 18, so the projections and the constructor's argument order must
 * change together. Map reads first restrict rows to a latitude/longitude box. The filtered variant
 * builds a full SELECT statement and runs it through customQuery instead of the provider's query.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import fr.elnobex.naturapass.bean.CarteLocal;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.jaldalia.siti.providers.CacheDatabaseProvider;

import java.util.ArrayList;

/**
 * Only one instance is created, through getInstance, so every caller shares one provider.
 */
public class PublicationDB {

    /**
     * Content URI of the tb_carte table, passed to every provider call except customQuery, whose
     * SQL names tb_carte itself.
     */
    private Uri uri = Uri.parse("content://fr.jaldalia.siti.cache.database/tb_carte");
    /**
     * Created once in the constructor; besides running queries it supplies the current user id
     * that scopes rows.
     */
    private CacheDatabaseProvider provider;
    /**
     * Created lazily on the first getInstance call and then reused.
     */
    private static PublicationDB carteDB = null;

    private PublicationDB() {
        provider = new CacheDatabaseProvider();
    }

    /**
     * Splits a comma-separated list, trims each item, escapes it as an SQL string literal and
     * joins the results with commas. For example "3, 7" becomes "'3','7'" and "3,,7" becomes
     * "'3','','7'". String.split drops trailing empty items, so "3,7," yields "'3','7'". A null
     * list throws, so every caller checks TextUtils.isEmpty first.
     */
    private static String quoteList(String list) {
        StringBuilder quoted = new StringBuilder();
        for (String item : list.split(",")) {
            if (quoted.length() > 0) {
                quoted.append(",");
            }
            quoted.append(DatabaseUtils.sqlEscapeString(item.trim()));
        }
        return quoted.toString();
    }

    /**
     * Returns the same instance on every call after the first.
     */
    public static PublicationDB getInstance() {
        if (carteDB == null) {
            carteDB = new PublicationDB();
        }
        return carteDB;
    }

    /**
     * Inserts every CarteLocal field plus the current user id, then parses the last segment of the
     * URI the provider returns as the new row id. The result is -1 when that segment is not an
     * integer.
     */
    public int add(CarteLocal carteLocal) {
        Logger.i(PublicationDB.class.getCanonicalName(), "Add pub to local");
        ContentValues values = new ContentValues();
        values.put("c_id", carteLocal.postId);
        // Taken from the provider rather than from carteLocal, so the row belongs to whoever is
        // logged in at insert time; all reads filter on this column.
        values.put("c_user_id", provider.getCurrentUserId());
        values.put("c_owner_id", carteLocal.ownerId);
        values.put("c_type", carteLocal.type);
        values.put("c_lat", carteLocal.lat);
        values.put("c_lon", carteLocal.lon);
        values.put("c_legend", carteLocal.legend);
        values.put("c_marker_picto", carteLocal.picto);
        values.put("c_sharing", carteLocal.sharing);
        values.put("c_groups", carteLocal.groups);
        values.put("c_hunts", carteLocal.hunts);
        values.put("c_shareusers", carteLocal.sharedUsers);
        values.put("c_friend", carteLocal.isSharingFriend);
        values.put("c_member", carteLocal.isSharingMember);
        values.put("c_category_id", carteLocal.category_id);
        values.put("c_updated", carteLocal.updateTime);
        values.put("c_owner_name", carteLocal.ownerName);
        values.put("c_text", carteLocal.text);
        values.put("c_created", carteLocal.createdTime);

        Uri rsUri = provider.insert(uri, values);
        String id = rsUri.getLastPathSegment();
        int result = -1;
        try {
            // A non-numeric or null segment makes parseInt throw, which leaves result at -1.
            result = Integer.parseInt(id);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Looks up one publication by c_id and the current user. Returns null when no row matches or
     * when the query throws; the exception is only printed.
     */
    public CarteLocal getCarteLocal(int id) {
        CarteLocal carteLocal = null;
        try {
            Cursor cursor = provider.query(uri, new String[]{"c_id", "c_user_id", "c_owner_id", "c_type", "c_lat", "c_lon", "c_legend", "c_marker_picto",
                    "c_sharing", "c_groups", "c_hunts", "c_friend", "c_member", "c_category_id", "c_updated", "c_owner_name", "c_text", "c_shareusers", "c_created"}, "c_id=? AND c_user_id =? ",
                    new String[]{"" + id, "" + provider.getCurrentUserId()}, null);
            // Only the first matching row is used.
            if (cursor.moveToNext()) {
                // Positions follow the projection, not the order used in add. Here c_shareusers is
                // index 17, after c_owner_name (15) and c_text (16), and c_created is 18.
                carteLocal = new CarteLocal(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getString(3), cursor.getDouble(4),
                        cursor.getDouble(5), cursor.getString(6), cursor.getString(7), cursor.getInt(8), cursor.getString(9), cursor.getString(10),
                        cursor.getInt(11), cursor.getInt(12), cursor.getInt(13), cursor.getLong(14)
                        , cursor.getString(15), cursor.getString(16), cursor.getString(17), cursor.getLong(18));
            }
            if (cursor != null && (!cursor.isClosed())) {
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return carteLocal;
    }

    /**
     * Returns the current user's publications inside the box, optionally narrowed by a substring
     * match on c_search. BETWEEN is inclusive and needs its lower bound first, so swLat must not
     * exceed neLat and swLng must not exceed neLng, otherwise nothing matches. On an empty result
     * the list is empty.
     */
    public ArrayList<CarteLocal> getAllPublicationsOnMap(double swLat, double neLat, double swLng, double neLng, String search) {
        ArrayList<CarteLocal> result = new ArrayList<CarteLocal>();
        // Coordinates are written into the SQL with Java's double-to-string conversion, so the
        // clause reads like "(c_lat BETWEEN 45.1 AND 45.3)".
        String selection = "(c_lat BETWEEN " + swLat + " AND " + neLat + ") AND (c_lon BETWEEN " + swLng + " AND " + neLng + ") " + " AND (c_user_id = "
                + provider.getCurrentUserId() + ")";

        if (!TextUtils.isEmpty(search)) {
            // quotes are doubled so the search text stays inside the SQL literal
            selection += " AND (c_search LIKE '%" + search.replace("'", "''") + "%')";
        }
        Logger.i(PublicationDB.class.getCanonicalName(), selection);

        try {

            Cursor cursor = provider.query(uri, new String[]{"c_id", "c_user_id", "c_owner_id", "c_type", "c_lat", "c_lon", "c_legend", "c_marker_picto",
                    "c_sharing", "c_groups", "c_hunts", "c_friend", "c_member", "c_category_id", "c_updated", "c_owner_name", "c_text", "c_shareusers", "c_created"}, selection, null, null);
            if (cursor.moveToFirst()) {
                do {
                    CarteLocal carteLocal = new CarteLocal(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getString(3), cursor.getDouble(4),
                            cursor.getDouble(5), cursor.getString(6), cursor.getString(7), cursor.getInt(8), cursor.getString(9), cursor.getString(10),
                            cursor.getInt(11), cursor.getInt(12), cursor.getInt(13), cursor.getLong(14)
                            , cursor.getString(15), cursor.getString(16), cursor.getString(17), cursor.getLong(18));
                    result.add(carteLocal);
                    Logger.i(PublicationDB.class.getCanonicalName(), "carteLocal Id = " + carteLocal.postId + " lengend = " + carteLocal.legend);
                } while (cursor.moveToNext());

            }

            if (cursor != null && (!cursor.isClosed())) {
                cursor.close();
            }

        } catch (Exception e) {
            // If reading fails midway, the rows already added are still returned.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds one SELECT DISTINCT over the box and the current user, then adds owner, group and
     * hunt conditions, categories, a text search and a creation-date range. Rows come from
     * provider.customQuery and are mapped the same way as the other reads.
     */
    public ArrayList<CarteLocal> getAllPublicationsOnMapFilter(final double swLat,
                                                               final double neLat,
                                                               final double swLng,
                                                               final double neLng,
                                                               final boolean filterMoi,
                                                               final boolean filterAmis,
                                                               final String filterCategories,
                                                               final String filterGroups,
                                                               final String filterHunts,
                                                               final String filterPersons,
                                                               final String search,
                                                               long from,
                                                               long to) {

        ArrayList<CarteLocal> result = new ArrayList<CarteLocal>();

        String[] projection = {"c_id", "c_user_id", "c_owner_id", "c_type", "c_lat", "c_lon", "c_legend", "c_marker_picto",
                "c_sharing", "c_groups", "c_hunts", "c_friend", "c_member", "c_category_id", "c_updated", "c_owner_name", "c_text", "c_shareusers", "c_created"};

        StringBuilder sqlQuery = new StringBuilder();
        // DISTINCT drops identical result rows.
        sqlQuery.append("SELECT DISTINCT ");

        StringBuilder projectionColumns = new StringBuilder();
        for (int i = 0; i < projection.length; i++) {
            if (i > 0) {
                projectionColumns.append(",");
            }
            projectionColumns.append(projection[i]);
        }

        sqlQuery.append(projectionColumns);
        sqlQuery.append(" FROM tb_carte");
        sqlQuery.append(" WHERE (c_lat BETWEEN " + swLat + " AND " + neLat + ") AND (c_lon BETWEEN " + swLng + " AND " + neLng + ")" + "  AND c_user_id = "
                + provider.getCurrentUserId());

        // With no owner filter, group and hunt ids become alternatives ORed together. The clause
        // is seeded with the false constant 0, so groups "4,9" produce " AND ( 0  OR c_groups LIKE
        // '%[4]%' OR c_groups LIKE '%[9]%' ) ". If both lists are empty, no condition is added at
        // all.
        if (!filterMoi && !filterAmis && TextUtils.isEmpty(filterPersons)) { // all hunt and group take
            StringBuilder huntgroupQuery = new StringBuilder();
            // filter concat group
            if (!TextUtils.isEmpty(filterGroups)) {
                String[] groups = filterGroups.split(",");
                if (groups.length > 0) {
                    for (int k = 0; k < groups.length; k++) {
                        // The id is wrapped in brackets so that "[4]" does not match inside
                        // "[14]". Items are not trimmed here, so "4, 9" searches for "[ 9]".
                        huntgroupQuery.append(" OR " + "c_groups" + " LIKE '%[" + groups[k].replace("'", "''") + "]%'");
                    }
                }
            }

            // filter concat hunt
            if (!TextUtils.isEmpty(filterHunts)) {
                String[] hunts = filterHunts.split(",");
                if (hunts.length > 0) {
                    for (int k = 0; k < hunts.length; k++) {
                        huntgroupQuery.append(" OR " + "c_hunts" + " LIKE '%[" + hunts[k].replace("'", "''") + "]%'");
                    }
                }
            }

            if (huntgroupQuery.length() > 0) {
                /*
                 * add condition where
                 */
                sqlQuery.append(" AND ( 0 ");
                sqlQuery.append(huntgroupQuery);
                sqlQuery.append(" ) ");
            }

        } else { // have filter

            // The branches cover all seven combinations of filterMoi, filterAmis and a non-empty
            // filterPersons; the all-false case went to the block above. Exactly one branch runs,
            // and each opens a parenthesis that is closed after the group and hunt terms.
            if (filterMoi && (!filterAmis && TextUtils.isEmpty(filterPersons))) {
                sqlQuery.append(" AND ( " + "c_owner_id" + " = " + provider.getCurrentUserId());
            } else if (!filterMoi && (filterAmis && TextUtils.isEmpty(filterPersons))) {
                // Friends-only means rows shared with friends that the current user does not own.
                sqlQuery.append(" AND ( (" + "c_friend" + " = 1 AND " + "c_owner_id" + " != " + provider.getCurrentUserId() + ")");

            } else if (!filterMoi && !filterAmis && !TextUtils.isEmpty(filterPersons)) {
                sqlQuery.append(" AND ( " + "c_owner_id" + " IN (" + quoteList(filterPersons) + ")");

            } else if (filterMoi && filterAmis && TextUtils.isEmpty(filterPersons)) {
                // With both "me" and friends on, any friend-shared row counts, whoever owns it.
                sqlQuery.append(" AND ( " + "c_friend" + " = 1");

            } else if (filterMoi && !filterAmis && !TextUtils.isEmpty(filterPersons)) {
                // The user's own id is numeric, while the listed persons are quoted by quoteList.
                sqlQuery.append(" AND ( " + "c_owner_id" + " IN (" + provider.getCurrentUserId() + ", " + quoteList(filterPersons) + ")");

            } else if (!filterMoi && filterAmis && !TextUtils.isEmpty(filterPersons)) {
                sqlQuery.append(" AND ( (" + "c_friend" + " = 1 AND " + "c_owner_id" + " != " + provider.getCurrentUserId() + ")" + " OR " + "c_owner_id"
                        + " IN (" + quoteList(filterPersons) + ")");

            } else if (filterMoi && filterAmis && !TextUtils.isEmpty(filterPersons)) {
                sqlQuery.append(" AND ( " + "c_friend" + " = 1 OR " + "c_owner_id" + " IN (" + quoteList(filterPersons) + ")");

            }

            // Groups and hunts are ORed inside the open owner parenthesis, so they widen it. For
            // example, "me" plus group 4 gives " AND ( c_owner_id = U OR c_groups LIKE '%[4]%' )
            // ".
            if (!TextUtils.isEmpty(filterGroups)) {
                String[] groups = filterGroups.split(",");
                if (groups.length > 0) {
                    for (int k = 0; k < groups.length; k++) {
                        sqlQuery.append(" OR " + "c_groups" + " LIKE '%[" + groups[k].replace("'", "''") + "]%'");
                    }
                }
            }

            if (!TextUtils.isEmpty(filterHunts)) {
                String[] hunts = filterHunts.split(",");
                if (hunts.length > 0) {
                    for (int k = 0; k < hunts.length; k++) {
                        sqlQuery.append(" OR " + "c_hunts" + " LIKE '%[" + hunts[k].replace("'", "''") + "]%'");
                    }
                }
            }

            // Closes the parenthesis opened by whichever owner branch ran.
            sqlQuery.append(" ) ");
        }

        // Categories are ANDed outside the owner parentheses, so they narrow every branch.
        if (!TextUtils.isEmpty(filterCategories)) {
            sqlQuery.append(" AND " + "c_category_id" + " IN ( " + quoteList(filterCategories) + " )");
        }

        if (!TextUtils.isEmpty(search)) {
            // quotes are doubled so the search text stays inside the SQL literal
            sqlQuery.append(" AND (c_search LIKE '%" + search.replace("'", "''") + "%')");
        }

        /*
         * add query with date range
         */
        if (from > 0) {
            // The date range applies only when from is positive. When to is not after from
            // (including to = 0), only the lower bound is used: from=1000, to=0 gives c_created >=
            // 1000. from=1000, to=2000 gives an inclusive range.
            if (to <= from) {
                sqlQuery.append(" AND (" + "c_created" + " >= " + from  + ")");
            } else {
                sqlQuery.append(" AND (" + "c_created" + " >= " + from + " AND " + "c_created" + " <= " + to + ")");
            }
        }

        System.out.println(sqlQuery.toString());

        try {
            // customQuery takes the finished SQL string with no separate arguments, so every value
            // is already embedded in it.
            Cursor cursor = provider.customQuery(sqlQuery.toString());

            if (cursor.moveToFirst()) {
                do {
                    CarteLocal carteLocal = new CarteLocal(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getString(3), cursor.getDouble(4),
                            cursor.getDouble(5), cursor.getString(6), cursor.getString(7), cursor.getInt(8), cursor.getString(9), cursor.getString(10),
                            cursor.getInt(11), cursor.getInt(12), cursor.getInt(13), cursor.getLong(14)
                            , cursor.getString(15), cursor.getString(16), cursor.getString(17), cursor.getLong(18));
                    result.add(carteLocal);
                    Logger.i(PublicationDB.class.getCanonicalName(), "carteLocal Id = " + carteLocal.postId + " lengend = " + carteLocal.legend);
                } while (cursor.moveToNext());

            }

            if (cursor != null && (!cursor.isClosed())) {
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Deletes one publication of the current user and returns the provider's count of deleted
     * rows, 0 if none matched.
     */
    public int delete(int postId) {
        return provider.delete(uri, "c_id=? AND c_user_id =? ", new String[]{"" + postId, "" + provider.getCurrentUserId()});
    }

    /**
     * With no selection, this clears the whole table for all users.
     */
    public int delete() {
        return provider.delete(uri, null, null);
    }

    /**
     * Writes the editable fields back to the row. c_id, c_user_id, c_owner_name and c_text are not
     * written, so those columns keep their stored values. Returns the number of updated rows, or
     * -1 if the provider throws.
     */
    public int update(CarteLocal carteLocal) {
        Logger.i(PublicationDB.class.getCanonicalName(), "Update pub to local");

        ContentValues values = new ContentValues();
        values.put("c_owner_id", carteLocal.ownerId);
        values.put("c_type", carteLocal.type);
        values.put("c_lat", carteLocal.lat);
        values.put("c_lon", carteLocal.lon);
        values.put("c_legend", carteLocal.legend);
        values.put("c_marker_picto", carteLocal.picto);
        values.put("c_sharing", carteLocal.sharing);
        values.put("c_groups", carteLocal.groups);
        values.put("c_hunts", carteLocal.hunts);
        values.put("c_shareusers", carteLocal.sharedUsers);
        values.put("c_friend", carteLocal.isSharingFriend);
        values.put("c_member", carteLocal.isSharingMember);
        values.put("c_category_id", carteLocal.category_id);
        values.put("c_updated", carteLocal.updateTime);
        values.put("c_created", carteLocal.createdTime);
        int result = -1;
        try {
            // The match is on both the post id and the current user, so another user's copy of the
            // same post is left untouched.
            result = provider.update(uri, values, "c_id=? AND c_user_id=? ", new String[]{"" + carteLocal.postId, "" + provider.getCurrentUserId()});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns publications in the box that are tied to one hunt or group, chosen by mapType, and
     * optionally narrowed by categories and search. When Id is empty, no query runs and the list
     * is empty. When mapType is neither constant, the query still runs, without any hunt or group
     * condition.
     */
    public ArrayList<CarteLocal> getAllPublicationsOnMap(double swLat, double neLat, double swLng, double neLng, String Id, int mapType, String categories,
                                                         String search) {
        ArrayList<CarteLocal> result = new ArrayList<CarteLocal>();
        StringBuilder selection = new StringBuilder();
        selection.append("(c_lat BETWEEN " + swLat + " AND " + neLat + ") AND (c_lon BETWEEN " + swLng + " AND " + neLng + ") ");
        selection.append(" AND c_user_id = " + provider.getCurrentUserId());
        if (!TextUtils.isEmpty(Id)) {
            // 107: hunt map, 106: group map
            if (mapType == NPConstants.FROM_CHASSE_MAP) {
                // The bracketed form matches the id as a whole entry inside c_hunts, the same as
                // the filter method.
                selection.append(" AND c_hunts LIKE '%[" + Id.replace("'", "''") + "]%'");
            } else if (mapType == NPConstants.FROM_GROUP_MAP) {
                selection.append(" AND c_groups LIKE '%[" + Id.replace("'", "''") + "]%'");
            }
            if (!TextUtils.isEmpty(categories)) {
                // The category ids are quoted by quoteList, so "2,5" gives "c_category_id IN (
                // '2','5' )".
                selection.append(" AND c_category_id IN ( " + quoteList(categories) + " )");
            }
            if (!TextUtils.isEmpty(search)) {
                // quotes are doubled so the search text stays inside the SQL literal
                selection.append(" AND (c_search LIKE '%" + search.replace("'", "''") + "%')");
            }
            Logger.i(PublicationDB.class.getCanonicalName(), selection.toString());

            try {

                Cursor cursor = provider.query(uri, new String[]{"c_id", "c_user_id", "c_owner_id", "c_type", "c_lat", "c_lon", "c_legend", "c_marker_picto",
                        "c_sharing", "c_groups", "c_hunts", "c_friend", "c_member", "c_category_id", "c_updated", "c_owner_name", "c_text", "c_shareusers", "c_created"}, selection.toString(), null, null);
                if (cursor.moveToFirst()) {
                    do {
                        CarteLocal carteLocal = new CarteLocal(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getString(3), cursor.getDouble(4),
                                cursor.getDouble(5), cursor.getString(6), cursor.getString(7), cursor.getInt(8), cursor.getString(9), cursor.getString(10),
                                cursor.getInt(11), cursor.getInt(12), cursor.getInt(13), cursor.getLong(14)
                                , cursor.getString(15), cursor.getString(16), cursor.getString(17), cursor.getLong(18));
                        result.add(carteLocal);
                        Logger.i(PublicationDB.class.getCanonicalName(), "carteLocal Id = " + carteLocal.postId + " lengend = " + carteLocal.legend);
                    } while (cursor.moveToNext());

                }

                if (cursor != null && (!cursor.isClosed())) {
                    cursor.close();
                }

            } catch (Exception e) {
                // On failure, the rows read before the exception are still returned.
                e.printStackTrace();
            }
        }

        return result;
    }

}
