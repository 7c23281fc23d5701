/*
 * Stores dog breeds, each just an id and a name, in a cached table through a shared provider
 * object. Callers insert, update, read one breed by id or all of them, count rows, or clear the
 * table, with the bean fields copied to and from cursor columns by position.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.elnobex.naturapass.bean.BreedDog;
import fr.jaldalia.siti.providers.CacheDatabaseProvider;

import java.util.ArrayList;

public class DogBreedDB {
    private static DogBreedDB db = null;
    private Uri uri = Uri.parse("content://fr.jaldalia.siti.cache.database/tb_dog_breed");
    private CacheDatabaseProvider provider = new CacheDatabaseProvider();

    private DogBreedDB() {

    }

    public static DogBreedDB getInstance() {
        if (db == null)
            db = new DogBreedDB();
        return db;
    }

    /**
     * Returns the last segment of the URI the provider gives back, parsed as an int, for example
     * "3" gives 3; when parsing fails the result stays -1.
     */
    public int add(BreedDog dogBreed) {
        int result = -1;

        ContentValues values = new ContentValues();
        values.put("c_id", dogBreed.id);
        values.put("c_name", dogBreed.name);
        Uri rsUri = provider.insert(uri, values);
        String id = rsUri.getLastPathSegment();
        try{
            result = Integer.parseInt(id);
        }catch (Exception e){}
        return result;
    }

    /**
     * c_id is both written and used in the selection, so the stored id is set to the value it
     * already has.
     */
    public int update(BreedDog dogBreed) {
        int result = -1;
        ContentValues values = new ContentValues();
        values.put("c_id", dogBreed.id);
        values.put("c_name", dogBreed.name);
        try {
            result = provider.update(uri, values, "c_id=?", new String[]{dogBreed.id + ""});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A fresh cursor's moveToNext reaches the first row; null comes back when no row has this id
     * or the query throws.
     */
    public BreedDog get(int id){
        BreedDog dog = null;
        try {
            Cursor cursor = provider.query(uri, new String[]{"c_id", "c_name"}, "c_id=?",
                            new String[]{"" + id}, null);
            if (cursor.moveToNext()) {
                dog = new BreedDog();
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
     * Reads every row with no filter; the list is empty when the table is empty or the query
     * fails.
     */
    public ArrayList<BreedDog> get(){
        ArrayList<BreedDog> result = new ArrayList<>();
        try {
            Cursor cursor = provider.query(uri, new String[]{"c_id", "c_name"}, null, null, null);
            if (cursor.moveToFirst()) {
                do{
                    BreedDog dog = new BreedDog();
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
     * The single count(*) row holds the total, read only when the cursor has a row; errors are not
     * caught here.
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
     * Runs with no selection, so it is not limited to any id.
     */
    public int delete() {
        return provider.delete(uri, null, null);
    }
}
