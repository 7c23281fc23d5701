/*
 * Keeps a searchable list of animal names in tb_animal, keyed by c_id and reached through a
 * DatabaseContentProvider. add() and update() both write the name together with the key from
 * getStandardKey. search() strips the user query the same way before a LIKE match, so accents and
 * punctuation are ignored on both sides.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.common.Logger;
import fr.jaldalia.siti.providers.DatabaseContentProvider;

import java.text.Normalizer;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

/**
 * Stores each name alongside a copy stripped as search() strips its query (getStandardKey) in
 * c_name_normalizer, which is the column search() matches against.
 */
public class ObservationDB {
    private static ObservationDB db = null;
    private Uri uri = Uri.parse("content://fr.jaldalia.siti.database/tb_animal");
    private DatabaseContentProvider provider = new DatabaseContentProvider();

    private ObservationDB() {

    }

    public static ObservationDB getInstance() {
        if (db == null) {
            db = new ObservationDB();
        }
        return db;
    }

    /**
     * Uses get() to decide between insert and update. It returns the new row id on insert, the
     * updated row count otherwise, and -1 if the inserted uri does not end in an integer. A null
     * name throws from the normalizer before the provider is called.
     */
    public int add(final Observation observation) {

        ContentValues values = new ContentValues();
        values.put("c_id", observation.animalId);
        values.put("c_name", observation.name);
        values.put("c_name_normalizer", getStandardKey(observation.name));
        Observation existing = get(observation.animalId);

        int result = -1;
        if (existing == null) {
            Uri rsUri = provider.insert(uri, values);
            String id = rsUri.getLastPathSegment();
            try {
                result = Integer.parseInt(id);
            } catch (Exception e) {
                // move on
            }
        } else {
            result = update(observation);
        }

        return result;
    }

    /**
     * Returns 0 both when no row matches and when the provider throws.
     */
    public int update(Observation observation) {

        ContentValues values = new ContentValues();
        values.put("c_name", observation.name);
        values.put("c_name_normalizer", getStandardKey(observation.name));

        int result = 0;
        try {
            result = provider.update(uri, values, "c_id=?",
                    new String[] {observation.animalId + ""});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns up to 50 names per call, starting at offset. An empty or all-punctuation query
     * strips to an empty key, which gives like '%%' and matches every row.
     */
    public ArrayList<Observation> search(String q, int offset) {

        String standardQuery = getStandardKey(q);
        Logger.d(getClass().getName(), standardQuery + "");
        ArrayList<Observation> result = new ArrayList<Observation>();
        uri = Uri.parse("content://fr.jaldalia.siti.database/tb_animal");
        Uri pagedUri = uri.buildUpon().appendQueryParameter("limit", offset + ", 50").build();
        try {
            // standardQuery only holds letters, digits and whitespace
            Cursor cursor = provider.query(pagedUri, new String[] {"c_id",
                    "c_name"}, "c_name_normalizer like '%"
                    + standardQuery + "%'", null, null);
            if (cursor.moveToFirst()) {
                do {
                    Observation observation = new Observation();
                    observation.animalId = cursor.getInt(0);
                    observation.name = cursor.getString(1);
                    result.add(observation);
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
     * For example, "Écureuil roux!" becomes "Ecureuil roux!" after accent removal and then
     * "Ecureuil roux" here; letter case is left unchanged.
     */
    private String getStandardKey(String q) {
        String result = getNormalizerString(q).replaceAll("[^a-zA-Z0-9\\s]", "");
        return StringUtils.isEmpty(result) ? "" : result.trim();
    }

    /**
     * NFD splits each accented letter into a base letter plus combining marks, and dropping every
     * non-ASCII character then removes those marks along with any other non-ASCII symbol.
     */
    private String getNormalizerString(String name) {
        return Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
    }

    public Observation get(int id) {
        Observation observation = null;
        try {
            Cursor cursor = provider.query(uri, new String[] {"c_id",
                    "c_name"}, "c_id=?", new String[] {id + ""}, null);
            if (cursor.moveToNext()) {
                observation = new Observation();
                observation.animalId = cursor.getInt(0);
                observation.name = cursor.getString(1);
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return observation;
    }

    /**
     * Returns 0 when the count query yields no row.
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
     * With no selection, every row is removed; the result is the provider's count of deleted rows.
     */
    public int delete() {
        int result;

        result = provider.delete(uri, null, null);

        return result;
    }

}
