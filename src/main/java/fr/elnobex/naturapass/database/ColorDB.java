/*
 * Singleton over the cache database's color table, mapping an id to a name and a color string.
 * Unlike the address store, add inserts without checking for an existing id, and update matches on
 * id alone, so callers choose which one to use. Rows are not tied to a user, so get(), the count
 * and delete() cover the whole table. Read failures are printed and give null or the rows read so
 * far.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.elnobex.naturapass.bean.ColorItem;
import fr.jaldalia.siti.providers.CacheDatabaseProvider;

import java.util.ArrayList;

public class ColorDB {
	private static ColorDB db = null;
	private Uri uri = null;
	private CacheDatabaseProvider provider;

	private ColorDB() {
		uri = Uri.parse("content://fr.jaldalia.siti.cache.database/tb_color");
		provider = new CacheDatabaseProvider();
	}

	public static ColorDB getInstance() {
		if (db == null) {
			db = new ColorDB();
		}

		return db;
	}

	/**
	 * Returns the row id from the insert URI's last segment, or -1 when that segment is not an
	 * integer; a duplicate id is passed straight to the provider.
	 */
	public int add(final ColorItem color) {
		ContentValues values = new ContentValues();
		values.put("c_id", color.id);
		values.put("c_name", color.name);
		values.put("c_color", color.color);

		int result = -1;

		Uri rsUri = provider.insert(uri, values);
		String id = rsUri.getLastPathSegment();

		try {
			result = Integer.parseInt(id);
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Rewrites the row whose c_id equals color.id, writing c_id back with the same value, and
	 * returns the affected count, or -1 if the provider throws.
	 */
	public int update(ColorItem color) {
		ContentValues values = new ContentValues();
		values.put("c_id", color.id);
		values.put("c_name", color.name);
		values.put("c_color", color.color);

		int result = -1;

		try {
			result = provider.update(uri, values, "c_id=?", new String[] { "" + color.id });
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Null when no row has this id or when the query throws.
	 */
	public ColorItem get(int id) {
		ColorItem color = null;
		try {
			Cursor cursor = provider.query(uri, new String[] { "c_id", "c_name", "c_color" }, "c_id=?",
					new String[] { "" + id }, null);

			// Only the first matching row is read.
			if (cursor.moveToNext()) {
				color = new ColorItem();

				color.id = cursor.getInt(0);
				color.name = cursor.getString(1);
				color.color = cursor.getString(2);
			}

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return color;
	}

	/**
	 * Returns every stored color in cursor order; empty when the table is empty.
	 */
	public ArrayList<ColorItem> get() {
		ArrayList<ColorItem> result = new ArrayList<ColorItem>();
		try {
			Cursor cursor = provider.query(uri, new String[] { "c_id", "c_name", "c_color" }, null, null, null);

			if (cursor.moveToFirst()) {
				do {
					ColorItem color = new ColorItem();

					color.id = cursor.getInt(0);
					color.name = cursor.getString(1);
					color.color = cursor.getString(2);

					result.add(color);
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
	 * Total row count; 0 when the count query yields no row.
	 */
	public int getTotalRowsinTable() {
		Cursor cursor = provider.query(uri, new String[] { "count(*)" }, null, null, null);
		if (cursor.getCount() == 0) {
			cursor.close();
			return 0;
		}

		cursor.moveToFirst();
		int count = cursor.getInt(0);

		cursor.close();
		return count;
	}

	/**
	 * Removes all colors and returns the provider's count.
	 */
	public int delete() {
		return provider.delete(uri, null, null);
	}
}
