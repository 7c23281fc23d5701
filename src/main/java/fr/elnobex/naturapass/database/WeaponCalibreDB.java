/*
 * Caches weapon calibres as c_id/c_name rows in tb_weapon_calibre through one shared
 * CacheDatabaseProvider. Calibre beans can be added, updated, read singly by id or all together,
 * counted, or cleared. Reads and updates catch exceptions and fall back to null, the list built so
 * far, or -1.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.elnobex.naturapass.bean.Calibre;
import fr.jaldalia.siti.providers.CacheDatabaseProvider;

import java.util.ArrayList;

public class WeaponCalibreDB {
	/**
	 * Built lazily by getInstance and then shared, so all callers use one provider.
	 */
	private static WeaponCalibreDB	db	= null;
	private Uri						uri	= Uri.parse("content://fr.jaldalia.siti.cache.database/tb_weapon_calibre");
	private CacheDatabaseProvider	provider;

	private WeaponCalibreDB() {
		provider = new CacheDatabaseProvider();
	}

	public static WeaponCalibreDB getInstance() {
		if (db == null) {
			db = new WeaponCalibreDB();
		}
		return db;
	}

	/**
	 * Gives back the number in the last path segment of the inserted-row URI, or -1 if that
	 * segment does not parse. Exceptions from the insert itself are not caught.
	 */
	public int add(Calibre weaponCalibre) {
		ContentValues values = new ContentValues();
		values.put("c_id", weaponCalibre.id);
		values.put("c_name", weaponCalibre.name);

		Uri rsUri = provider.insert(uri, values);

		String id = rsUri.getLastPathSegment();

		int result = -1;
		try {
			result = Integer.parseInt(id);
		}
		catch (Exception e) {
		}
		return result;
	}

	/**
	 * Matches on the calibre's id and rewrites its name, putting the same c_id back. The result is
	 * the changed-row count, or -1 after a caught exception.
	 */
	public int update(Calibre weaponCalibre) {

		ContentValues values = new ContentValues();
		values.put("c_id", weaponCalibre.id);
		values.put("c_name", weaponCalibre.name);
		int result = -1;
		try {
			result = provider.update(uri, values, "c_id=?", new String[] { weaponCalibre.id + "" });
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Only the first matching row is read; null means no match or a failed query.
	 */
	public Calibre get(int id) {
		Calibre weaponBrand = null;
		try {
			Cursor cursor = provider.query(uri, new String[] { "c_id", "c_name" }, "c_id=?", new String[] { id + "" }, null);
			if (cursor.moveToNext()) {
				weaponBrand = new Calibre();
				weaponBrand.id = cursor.getInt(0);
				weaponBrand.name = cursor.getString(1);
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return weaponBrand;
	}

	public ArrayList<Calibre> get() {
		ArrayList<Calibre> result = new ArrayList<Calibre>();
		try {
			Cursor cursor = provider.query(uri, new String[] { "c_id", "c_name" }, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					Calibre weaponBrand = new Calibre();
					weaponBrand.id = cursor.getInt(0);
					weaponBrand.name = cursor.getString(1);

					result.add(weaponBrand);
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * A count(*) query yields one row holding the total; an empty cursor leaves the result at 0.
	 */
	public int getTotalRowsinTable() {
		int result = 0;
		Cursor cursor = provider.query(uri, new String[] { "count(*)" }, null, null, null);
		if (cursor.getCount() == 0) {
			cursor.close();
		}
		else {
			cursor.moveToFirst();
			result = cursor.getInt(0);
			cursor.close();
		}
		return result;
	}

	/**
	 * Clears all calibre rows and returns how many were removed.
	 */
	public int delete() {
		return provider.delete(uri, null, null);
	}
}
