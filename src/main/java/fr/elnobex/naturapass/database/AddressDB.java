/*
 * Singleton that stores the current user's favorite addresses in the cache database's
 * favorite-address table through a content URI. Lookups, updates and per-id deletes are filtered
 * on the user id the provider reports, while the row count and delete() cover every user. add
 * calls get(int) to choose between inserting and delegating to update, so both paths write the
 * same columns apart from the id. Latitude and longitude arrive as strings, are parsed to doubles
 * for storage and turned back into strings on read. Failures in update and the readers are printed
 * and yield -1, null or the rows read so far.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.elnobex.naturapass.bean.AddressFavorite;
import fr.jaldalia.siti.providers.CacheDatabaseProvider;

import java.util.ArrayList;

public class AddressDB {
	private static AddressDB db = null;
	private Uri uri = null;
	private CacheDatabaseProvider provider;

	private AddressDB() {
		uri = Uri.parse("content://fr.jaldalia.siti.cache.database/tb_favorite_address");
		provider = new CacheDatabaseProvider();
	}

	/**
	 * Lazily creates the single instance on the first call and returns that same instance
	 * afterwards.
	 */
	public static AddressDB getInstance() {
		if (db == null) {
			db = new AddressDB();
		}

		return db;
	}

	/**
	 * Inserts when the current user has no row with this id, otherwise updates. Returns the new row
	 * id, the updated row count, or -1.
	 */
	public int add(final AddressFavorite address) {
		ContentValues values = new ContentValues();
		values.put("c_id", address.id);
		values.put("c_user_id", provider.getCurrentUserId());
		values.put("c_favorite", address.favorite ? 1 : 0);
		values.put("c_title", address.title);
		// Double.parseDouble throws on a null or non-numeric coordinate, and nothing here catches
		// it, so the call fails before any database access.
		values.put("c_lat", Double.parseDouble(address.latitude));
		values.put("c_lon", Double.parseDouble(address.longitude));

		int result = -1;

		// The lookup is scoped to the current user, so a row with this id owned by another user is
		// not found here and the insert path is taken.
		AddressFavorite favorite = get(address.id);

		if (favorite == null) {
			Uri rsUri = provider.insert(uri, values);
			// The new row id is read from the returned URI's last segment; a URI ending in /42
			// gives 42, and a non-numeric segment leaves -1.
			String id = rsUri.getLastPathSegment();

			try {
				result = Integer.parseInt(id);
			} catch (Exception e) {
			}
		} else {
			result = update(address);
		}

		return result;
	}

	/**
	 * Rewrites flag, title and coordinates of the row matching both the address id and the current
	 * user, returning the provider's affected-row count, or -1 if the provider throws.
	 */
	public int update(AddressFavorite address) {
		ContentValues values = new ContentValues();
		values.put("c_user_id", provider.getCurrentUserId());
		values.put("c_favorite", address.favorite ? 1 : 0);
		values.put("c_title", address.title);
		values.put("c_lat", Double.parseDouble(address.latitude));
		values.put("c_lon", Double.parseDouble(address.longitude));

		int result = -1;

		try {
			result = provider.update(uri, values, "c_id=? AND c_user_id=?",
					new String[] { "" + address.id, "" + provider.getCurrentUserId() });
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns the current user's row with this id, or null when none matches or the query throws.
	 */
	public AddressFavorite get(int id) {
		AddressFavorite address = null;
		try {
			Cursor cursor = provider
					.query(uri,
							new String[] { "c_id", "c_user_id", "c_favorite", "c_title",
									"c_lat", "c_lon" }, "c_id=? AND c_user_id=?",
							new String[] { String.valueOf(id), String.valueOf(provider.getCurrentUserId()) }, null);

			// Only the first row is read, so duplicate ids for one user still give a single entry.
			if (cursor.moveToNext()) {
				address = new AddressFavorite();

				address.id = cursor.getInt(0);
				address.userId = cursor.getInt(1);
				// Stored as 1 or 0; any other stored value reads as false.
				address.favorite = cursor.getInt(2) == 1;
				address.title = cursor.getString(3);
				address.latitude = String.valueOf(cursor.getDouble(4));
				address.longitude = String.valueOf(cursor.getDouble(5));
			}

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return address;
	}

	/**
	 * Collects every favorite of the current user in cursor order; the list is empty when there
	 * are none.
	 */
	public ArrayList<AddressFavorite> get() {
		ArrayList<AddressFavorite> result = new ArrayList<AddressFavorite>();
		try {
			Cursor cursor = provider.query(
					uri,
					new String[] { "c_id", "c_user_id", "c_favorite", "c_title",
							"c_lat", "c_lon" }, "c_user_id=?",
					new String[] { String.valueOf(provider.getCurrentUserId()) }, null);

			if (cursor.moveToFirst()) {
				do {
					AddressFavorite address = new AddressFavorite();

					address.id = cursor.getInt(0);
					address.userId = cursor.getInt(1);
					address.favorite = cursor.getInt(2) == 1;
					address.title = cursor.getString(3);
					address.latitude = String.valueOf(cursor.getDouble(4));
					address.longitude = String.valueOf(cursor.getDouble(5));

					result.add(address);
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
	 * Counts all rows regardless of user; returns 0 when the count query yields no row.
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
	 * Deletes every row in the table for all users and returns the provider's count.
	 */
	public int delete() {
		return provider.delete(uri, null, null);
	}

	/**
	 * Deletes only the current user's row with this id.
	 */
	public int delete(int id) {
		int result = provider.delete(uri, "c_id=? AND c_user_id=?",
				new String[] { "" + id, "" + provider.getCurrentUserId() });

		return result;
	}
}
