/*
 * Caches weapon brands as c_id/c_name rows in tb_weapon_brand through one shared
 * CacheDatabaseProvider. Callers add or update Brand beans, read one brand by id or all of them,
 * count rows, or clear the table. Reads and updates catch exceptions and fall back to null, the
 * list built so far, or -1.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.elnobex.naturapass.bean.Brand;
import fr.jaldalia.siti.providers.CacheDatabaseProvider;

import java.util.ArrayList;

public class WeaponBrandDB {

	private static WeaponBrandDB	db	= null;
	private Uri						uri	= Uri.parse("content://fr.jaldalia.siti.cache.database/tb_weapon_brand");
	private CacheDatabaseProvider	provider;

	private WeaponBrandDB() {
		provider = new CacheDatabaseProvider();
	}

	public static WeaponBrandDB getInstance() {
		if (db == null) {
			db = new WeaponBrandDB();
		}
		return db;
	}

	/**
	 * Returns the number parsed from the last segment of the URI the provider returns, or -1 when
	 * that segment is not a number. The brand's own id is what is stored in c_id.
	 */
	public int add(Brand weaponBrand) {
		ContentValues values = new ContentValues();
		values.put("c_id", weaponBrand.id);
		values.put("c_name", weaponBrand.name);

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
	 * Rewrites the row whose c_id equals the brand's id; c_id is written back with the same value.
	 * Returns the provider's changed-row count, or -1 when an exception is caught.
	 */
	public int update(Brand weaponBrand) {

		ContentValues values = new ContentValues();
		values.put("c_id", weaponBrand.id);
		values.put("c_name", weaponBrand.name);
		int result = -1;
		try {
			result = provider.update(uri, values, "c_id=?", new String[] { weaponBrand.id + "" });
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns the first matching row as a Brand, or null when no row matches or the query throws.
	 */
	public Brand get(int id) {
		Brand weaponBrand = null;
		try {
			Cursor cursor = provider.query(uri, new String[] { "c_id", "c_name" }, "c_id=?", new String[] { id + "" }, null);
			if (cursor.moveToNext()) {
				weaponBrand = new Brand();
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

	public ArrayList<Brand> get() {
		ArrayList<Brand> result = new ArrayList<Brand>();
		try {
			Cursor cursor = provider.query(uri, new String[] { "c_id", "c_name" }, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					Brand weaponBrand = new Brand();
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
	 * Reads the single count(*) row; a cursor with no rows yields 0. Unlike the other reads,
	 * exceptions here are not caught.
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
	 * Deletes every brand row and returns the provider's deleted-row count.
	 */
	public int delete() {
		return provider.delete(uri, null, null);
	}
}
