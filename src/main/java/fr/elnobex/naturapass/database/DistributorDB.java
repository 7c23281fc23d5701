/*
 * Caches distributor records in a table reached through a content URI, turning Distributor beans
 * into ContentValues on the way in and cursor rows back into beans on the way out. One shared
 * instance holds the URI and a provider object, and every method sends its insert, update, query
 * or delete to that provider. Lookups go either by id or by a latitude and longitude box. Errors
 * in update and both get methods are printed and end as -1, null or an empty list instead of being
 * thrown.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.elnobex.naturapass.bean.Distributor;
import fr.jaldalia.siti.providers.CacheDatabaseProvider;

import java.util.ArrayList;

public class DistributorDB {
    private static DistributorDB db = null;
    private Uri uri = Uri.parse("content://fr.jaldalia.siti.cache.database/tb_distributor");
    /**
     * Created along with the single instance, so all calls go through this one provider object.
     */
    private CacheDatabaseProvider provider = new CacheDatabaseProvider();

    private DistributorDB() {

    }

    public static DistributorDB getInstance() {
        if (db == null)
            db = new DistributorDB();
        return db;
    }

    /**
     * Every column, c_id included, is written, so the caller supplies the id. The result is the
     * last path segment of the returned URI parsed as an int: a segment of "15" gives 15, and a
     * missing or non-numeric one gives -1.
     */
    public int add(Distributor distributor) {
        int result = -1;

        ContentValues values = new ContentValues();
        values.put("c_id", distributor.getId());
        values.put("c_name", distributor.getName());
        values.put("c_address", distributor.getAddress());
        values.put("c_email", distributor.getEmail());
        values.put("c_logo", distributor.getThubmnail());
        values.put("c_tel", distributor.getTelephone());
        values.put("c_lat", distributor.getLatitude());
        values.put("c_lon", distributor.getLongitude());
        Uri rsUri = provider.insert(uri, values);
        String id = rsUri.getLastPathSegment();
        try{
            result = Integer.parseInt(id);
        }catch (Exception e){}
        return result;
    }

    /**
     * c_id is used only to select the row, never rewritten; returns what the provider's update
     * returns, or -1 if it throws.
     */
    public int update(Distributor distributor) {
        int result = -1;

        ContentValues values = new ContentValues();
        values.put("c_name", distributor.getName());
        values.put("c_address", distributor.getAddress());
        values.put("c_email", distributor.getEmail());
        values.put("c_logo", distributor.getThubmnail());
        values.put("c_tel", distributor.getTelephone());
        values.put("c_lat", distributor.getLatitude());
        values.put("c_lon", distributor.getLongitude());
        try {
            result = provider.update(uri, values, "c_id=?", new String[]{distributor.getId() + ""});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the first matching row, or null when none matches or the query fails. Values are
     * read by position, so each index must match the projection order; c_updated is fetched at 11
     * but not copied.
     */
    public Distributor get(int id){
        Distributor distributor = null;
        try {
            Cursor cursor = provider
                    .query(uri, new String[]{
                            "c_id", "c_name", "c_address", "c_email", "c_logo", "c_tel", "c_lat", "c_lon",
                            "c_brands", "c_cp", "c_city", "c_updated"}, "c_id=?",
                            new String[]{"" + id}, null);
            if (cursor.moveToNext()) {
                distributor = new Distributor();
                distributor.setId(cursor.getInt(0));
                distributor.setName(cursor.getString(1));
                distributor.setAddress(cursor.getString(2));
                distributor.setEmail(cursor.getString(3));
                distributor.setThubmnail(cursor.getString(4));
                distributor.setTelephone(cursor.getString(5));
                distributor.setLatitude(cursor.getString(6));
                distributor.setLongitude(cursor.getString(7));
                distributor.setBandJson(cursor.getString(8));
                distributor.setCp(cursor.getString(9));
                distributor.setCity(cursor.getString(10));
            }
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return distributor;
    }

    /**
     * Bounds are inclusive, and each south-west value must be the smaller one, since BETWEEN
     * matches nothing when its first bound is larger. For swLat 43.5, neLat 44.0, swLng 1.2, neLng
     * 1.8 the filter reads (c_lat BETWEEN 43.5 AND 44.0) AND (c_lon BETWEEN 1.2 AND 1.8).
     */
    public ArrayList<Distributor> get(double swLat, double neLat, double swLng, double neLng){
        ArrayList<Distributor> toReturn = new ArrayList<Distributor>();
        String selectionB = "(c_lat BETWEEN " + swLat + " AND " + neLat + ")"
                        + " AND " + "(c_lon BETWEEN " + swLng + " AND " + neLng + ") ";
        try {
            Cursor cursor = provider.query(uri, new String[]{
                            "c_id", "c_name", "c_address", "c_email", "c_logo", "c_tel", "c_lat", "c_lon",
                            "c_brands", "c_cp", "c_city", "c_updated"}, selectionB,
                    null, null);
            // moveToFirst is false on an empty result, so the loop never runs and an empty list
            // comes back.
            if (cursor.moveToFirst()){
                do{
                    Distributor distributor = new Distributor();
                    distributor.setId(cursor.getInt(0));
                    distributor.setName(cursor.getString(1));
                    distributor.setAddress(cursor.getString(2));
                    distributor.setEmail(cursor.getString(3));
                    distributor.setThubmnail(cursor.getString(4));
                    distributor.setTelephone(cursor.getString(5));
                    distributor.setLatitude(cursor.getString(6));
                    distributor.setLongitude(cursor.getString(7));
                    distributor.setBandJson(cursor.getString(8));
                    distributor.setCp(cursor.getString(9));
                    distributor.setCity(cursor.getString(10));
                    toReturn.add(distributor);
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
     * count(*) gives one row whose first column is the total; the getCount check avoids reading a
     * row that is not there. There is no try block, so provider errors reach the caller.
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
     * No selection is passed, so the delete is not limited to any id.
     */
    public int delete() {
        return provider.delete(uri, null, null);
    }
}
