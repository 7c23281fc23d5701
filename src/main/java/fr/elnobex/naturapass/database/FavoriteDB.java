/*
 * Caches publication favorites per user in a table reached through a shared provider object, whose
 * current user id is written into every saved row. add either inserts or, when a row with the same
 * id is already cached, forwards to update, which matches on both id and current user. Reads
 * return one favorite by id, all of the current user's favorites, or only those flagged as
 * default, each built by reading the cursor's seventeen columns by position. Rows can be deleted
 * all at once or one at a time for the current user.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.jaldalia.siti.providers.CacheDatabaseProvider;

import java.util.ArrayList;

public class FavoriteDB {
    private static FavoriteDB db = null;
    private Uri uri = Uri.parse("content://fr.jaldalia.siti.cache.database/tb_favorite");
    private CacheDatabaseProvider provider = new CacheDatabaseProvider();

    private FavoriteDB() {

    }

    public static FavoriteDB getInstance() {
        if (db == null)
            db = new FavoriteDB();
        return db;
    }

    /**
     * Builds the full column set first, but it is only used on the insert path; the update path
     * rebuilds its own values from the bean.
     */
    public int add(PublicationFavorite favorite) {
        int result = -1;
        ContentValues values = new ContentValues();
        values.put("c_id", favorite.id);
        // The owner comes from the provider, not from the bean, so the row always belongs to the
        // user current at the time of the call.
        values.put("c_user_id", provider.getCurrentUserId());
        values.put("c_name", favorite.name);
        values.put("c_legend", favorite.legend);
        values.put("c_color", favorite.color);
        values.put("c_tree", favorite.category_tree);
        values.put("c_card", favorite.card_id);
        values.put("c_animal", favorite.animal);
        values.put("c_specific", favorite.specific);
        values.put("c_sharing", favorite.share);
        values.put("c_category", favorite.category_id);
        values.put("c_attchments", favorite.attachments);
        values.put("c_groups", favorite.groups);
        values.put("c_hunts", favorite.hunts);
        values.put("c_default", favorite.defaultTree);
        values.put("c_shareusers", favorite.shareUsers);
        // Every save resets c_updated to 0, and get reads this column back into updateTime.
        values.put("c_updated", 0);
        // Insert when the favorite is not cached yet, otherwise update it
        PublicationFavorite toSearch = get(favorite.id);
        // get matches on c_id alone, so any cached row with this id, whatever its user, sends the
        // call down the update branch.
        if(toSearch == null){
            Uri rsUri = provider.insert(uri, values);
            String id = rsUri.getLastPathSegment();
            try {
                // For a returned URI ending in "21" the result is 21; a missing or non-numeric
                // segment leaves -1.
                result = Integer.parseInt(id);
            } catch (Exception e) {
            }
        }else{
            result = update(favorite);
        }
        return result;
    }

    /**
     * c_id is left out of the values and used only in the selection, together with the current
     * user id, so only that user's row with this id is changed. Returns the provider's result, or
     * -1 if it throws.
     */
    public int update(PublicationFavorite favorite) {
        int result = -1;
        ContentValues values = new ContentValues();
        values.put("c_user_id", provider.getCurrentUserId());
        values.put("c_name", favorite.name);
        values.put("c_legend", favorite.legend);
        values.put("c_color", favorite.color);
        values.put("c_tree", favorite.category_tree);
        values.put("c_card", favorite.card_id);
        values.put("c_animal", favorite.animal);
        values.put("c_specific", favorite.specific);
        values.put("c_sharing", favorite.share);
        values.put("c_category", favorite.category_id);
        values.put("c_attchments", favorite.attachments);
        values.put("c_groups", favorite.groups);
        values.put("c_hunts", favorite.hunts);
        values.put("c_default", favorite.defaultTree);
        values.put("c_shareusers", favorite.shareUsers);
        values.put("c_updated", 0);
        try {
            result = provider.update(uri, values, "c_id=? AND c_user_id=?",
                    new String[]{favorite.id + "", provider.getCurrentUserId() + ""});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Filters by c_id only, not by user, and builds a bean from the first matching row; returns
     * null when nothing matches or an exception is printed.
     */
    public PublicationFavorite get(int id){
        PublicationFavorite favorite = null;
        try {
            Cursor cursor = provider
                    .query(uri, new String[]{
                                    "c_id", "c_user_id", "c_name", "c_legend", "c_color",
                                    "c_tree", "c_card", "c_animal", "c_specific", "c_sharing",
                                    "c_category", "c_attchments", "c_updated", "c_groups", "c_hunts",
                                    "c_default", "c_shareusers"}, "c_id=?",
                            new String[]{"" + id}, null);
            // Column indexes follow the projection order, not the order used when saving, so
            // c_updated is at 12 and c_groups at 13.
            if (cursor.moveToNext()) {
                favorite = new PublicationFavorite();
                favorite.id = cursor.getInt(0);
                favorite.userId = cursor.getInt(1);
                favorite.name = cursor.getString(2);
                favorite.legend = cursor.getString(3);
                favorite.color = cursor.getInt(4);
                favorite.category_tree = cursor.getString(5);
                favorite.card_id = cursor.getInt(6);
                favorite.animal = cursor.getInt(7);
                favorite.specific = cursor.getInt(8);
                favorite.share = cursor.getInt(9);
                favorite.category_id = cursor.getInt(10);
                favorite.attachments = cursor.getString(11);
                favorite.updateTime = cursor.getLong(12);
                favorite.groups = cursor.getString(13);
                favorite.hunts = cursor.getString(14);
                favorite.defaultTree = cursor.getInt(15);
                favorite.shareUsers = cursor.getString(16);
            }
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        } catch (Exception e) {
            System.out.println(e);
        }

        return favorite;
    }

    /**
     * Same projection and mapping as get(int), but filtered on the current user id and returning
     * every matching row; an empty list means none or a failed query.
     */
    public ArrayList<PublicationFavorite> get(){
        ArrayList<PublicationFavorite> toReturn = new ArrayList<PublicationFavorite>();
        try {
            Cursor cursor = provider.query(uri, new String[]{
                            "c_id", "c_user_id", "c_name", "c_legend", "c_color",
                            "c_tree", "c_card", "c_animal", "c_specific", "c_sharing",
                            "c_category", "c_attchments", "c_updated", "c_groups", "c_hunts",
                            "c_default", "c_shareusers"}, "c_user_id=?",
                    new String[]{"" + provider.getCurrentUserId()}, null);
            if (cursor.moveToFirst()) {
                do{
                    PublicationFavorite favorite = new PublicationFavorite();
                    favorite.id = cursor.getInt(0);
                    favorite.userId = cursor.getInt(1);
                    favorite.name = cursor.getString(2);
                    favorite.legend = cursor.getString(3);
                    favorite.color = cursor.getInt(4);
                    favorite.category_tree = cursor.getString(5);
                    favorite.card_id = cursor.getInt(6);
                    favorite.animal = cursor.getInt(7);
                    favorite.specific = cursor.getInt(8);
                    favorite.share = cursor.getInt(9);
                    favorite.category_id = cursor.getInt(10);
                    favorite.attachments = cursor.getString(11);
                    favorite.updateTime = cursor.getLong(12);
                    favorite.groups = cursor.getString(13);
                    favorite.hunts = cursor.getString(14);
                    favorite.defaultTree = cursor.getInt(15);
                    favorite.shareUsers = cursor.getString(16);
                    toReturn.add(favorite);
                }while(cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toReturn;
    }

    /**
     * Adds c_default = 1 to the user filter, so only favorites saved with defaultTree equal to 1
     * are returned.
     */
    public ArrayList<PublicationFavorite> getDefault(){
        ArrayList<PublicationFavorite> toReturn = new ArrayList<PublicationFavorite>();
        try {
            Cursor cursor = provider.query(uri, new String[]{
                            "c_id", "c_user_id", "c_name", "c_legend", "c_color",
                            "c_tree", "c_card", "c_animal", "c_specific", "c_sharing",
                            "c_category", "c_attchments", "c_updated", "c_groups", "c_hunts",
                            "c_default", "c_shareusers"}, "c_user_id=? AND c_default = 1",
                    new String[]{"" + provider.getCurrentUserId()}, null);
            if (cursor.moveToFirst()) {
                do{
                    PublicationFavorite favorite = new PublicationFavorite();
                    favorite.id = cursor.getInt(0);
                    favorite.userId = cursor.getInt(1);
                    favorite.name = cursor.getString(2);
                    favorite.legend = cursor.getString(3);
                    favorite.color = cursor.getInt(4);
                    favorite.category_tree = cursor.getString(5);
                    favorite.card_id = cursor.getInt(6);
                    favorite.animal = cursor.getInt(7);
                    favorite.specific = cursor.getInt(8);
                    favorite.share = cursor.getInt(9);
                    favorite.category_id = cursor.getInt(10);
                    favorite.attachments = cursor.getString(11);
                    favorite.updateTime = cursor.getLong(12);
                    favorite.groups = cursor.getString(13);
                    favorite.hunts = cursor.getString(14);
                    favorite.defaultTree = cursor.getInt(15);
                    favorite.shareUsers = cursor.getString(16);
                    toReturn.add(favorite);
                }while(cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toReturn;
    }

    /**
     * Counts every row in the table, whatever its user; the total is read only when the count(*)
     * cursor has a row.
     */
    public int getTotalRowsinTable() {
        int numRows = 0;
        Cursor cursor = provider.query(uri, new String[]{"count(*)"}, null, null, null);
        if (cursor.getCount() == 0) {
            cursor.close();
        } else {
            cursor.moveToFirst();
            numRows = cursor.getInt(0);
            cursor.close();
        }
        return numRows;
    }

    /**
     * Passes no selection, so rows of every user are removed, not just those of the current user.
     */
    public int delete() {
        return provider.delete(uri, null, null);
    }

    /**
     * Removes the favorite only if it belongs to the current user; for favoriteId 5 and user 9 the
     * arguments are "5" and "9".
     */
    public int delete(int favoriteId) {
        int result = provider.delete(uri, "c_id=? AND c_user_id=?",
                new String[]{favoriteId + "", provider.getCurrentUserId() + ""});
        return result;
    }
}
