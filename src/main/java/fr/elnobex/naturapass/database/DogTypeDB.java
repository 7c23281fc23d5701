/*
 * Keeps dog types as id and name pairs in a cached table, reached through a provider object owned
 * by one shared instance. Beans go in as ContentValues and come back from cursor rows read by
 * column position, and the table can be counted or cleared.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.elnobex.naturapass.bean.TypeDog;
import fr.jaldalia.siti.providers.CacheDatabaseProvider;

import java.util.ArrayList;

public class DogTypeDB {
    private static DogTypeDB db = null;
    private Uri uri = Uri.parse("content://fr.jaldalia.siti.cache.database/tb_dog_type");
    private CacheDatabaseProvider provider = new CacheDatabaseProvider();

    private DogTypeDB() {

    }

    public static DogTypeDB getInstance() {
        if (db == null)
            db = new DogTypeDB();
        return db;
    }

    /**
     * The new row's key is read from the returned URI's last segment; a segment "8" yields 8, and
     * a segment that does not parse leaves -1.
     */
    public int add(TypeDog dogType) {
        int result = -1;

        ContentValues values = new ContentValues();
        values.put("c_id", dogType.id);
        values.put("c_name", dogType.name);
        Uri rsUri = provider.insert(uri, values);
        String id = rsUri.getLastPathSegment();
        try{
            result = Integer.parseInt(id);
        }catch (Exception e){}
        return result;
    }

    /**
     * Selects the row by c_id and returns the provider's result, or -1 if the call throws.
     */
    public int update(TypeDog distributor) {
        int result = -1;
        ContentValues values = new ContentValues();
        values.put("c_id", distributor.id);
        values.put("c_name", distributor.name);
        try {
            result = provider.update(uri, values, "c_id=?", new String[]{distributor.id + ""});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Only the first row for this id is read; the result is null if none exists or an exception
     * occurs.
     */
    public TypeDog get(int id){
        TypeDog dog = null;
        try {
            Cursor cursor = provider.query(uri, new String[]{"c_id", "c_name"}, "c_id=?",
                            new String[]{"" + id}, null);
            if (cursor.moveToNext()) {
                dog = new TypeDog();
                dog.id = cursor.getInt(0);
                dog.name = cursor.getString(1);
            }
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dog;
    }

    /**
     * Unfiltered read; the do-while runs only after moveToFirst has found a row.
     */
    public ArrayList<TypeDog> get(){
        ArrayList<TypeDog> result = new ArrayList<>();
        try {
            Cursor cursor = provider.query(uri, new String[]{"c_id", "c_name"}, null, null, null);
            if (cursor.moveToFirst()) {
                do{
                    TypeDog dog = new TypeDog();
                    dog.id = cursor.getInt(0);
                    dog.name = cursor.getString(1);
                    result.add(dog);
                }while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Total comes from column 0 of the count(*) row; a cursor with no rows leaves 0.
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
     * No selection or arguments are given, so the delete is not limited to any id.
     */
    public int delete() {
        return provider.delete(uri, null, null);
    }
}
