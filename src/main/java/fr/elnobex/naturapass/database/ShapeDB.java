/*
 * Reads and deletes cached map shapes in tb_shape through one shared CacheDatabaseProvider. Every
 * query and the single-row delete are limited to rows whose c_user_id equals the provider's
 * current user. Two queries pick shapes whose stored centre lies inside a map window, one of them
 * narrowed to a hunt or group id. The filter query instead picks shapes whose bounding box
 * overlaps the window, then applies owner, friend, person, group and hunt filters. Each row
 * becomes a Shape bean that DataParseUtils.parseShapeBoundData processes before it is added to the
 * result list.
 */
package fr.elnobex.naturapass.database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import fr.elnobex.naturapass.bean.CircleShape;
import fr.elnobex.naturapass.bean.PolygonShape;
import fr.elnobex.naturapass.bean.PolylineShape;
import fr.elnobex.naturapass.bean.RectangleShape;
import fr.elnobex.naturapass.bean.Shape;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.jaldalia.siti.providers.CacheDatabaseProvider;

import java.util.ArrayList;

public class ShapeDB {

	/**
	 * Created on the first getInstance call and reused afterwards, so every caller shares the same
	 * provider.
	 */
	private static ShapeDB				shapeDB	= null;
	private Uri							uri		= Uri.parse("content://fr.jaldalia.siti.cache.database/tb_shape");
	private CacheDatabaseProvider	provider;

	private ShapeDB() {
		provider = new CacheDatabaseProvider();
	}

	public static ShapeDB getInstance() {
		if (shapeDB == null) {
			shapeDB = new ShapeDB();
		}
		return shapeDB;
	}

	/**
	 * Turns a comma-separated id string into a quoted list for SQL IN (...): each piece is trimmed
	 * and escaped, so "4, 9" becomes '4', '9'.
	 */
	private static String toSqlList(String ids) {
		StringBuilder sb = new StringBuilder();
		for (String id : ids.split(",")) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(DatabaseUtils.sqlEscapeString(id.trim()));
		}
		return sb.toString();
	}

	/**
	 * Arguments come as lat, lat, lng, lng, unlike getAllShapeOnMapFilter. BETWEEN is inclusive
	 * and needs sw below ne, so a window with swLng greater than neLng matches nothing. Only id,
	 * owner, type, title, description, sharing, bounds, centre and update time are set; the hunt,
	 * group, friend and member columns are fetched but not copied. On an exception the stack trace
	 * is printed and the shapes collected so far are returned.
	 */
	public ArrayList<Shape> getAllShapeOnMap(double swLat, double neLat, double swLng, double neLng) {
		ArrayList<Shape> result = new ArrayList<Shape>();
		String selection = "(c_lat_center BETWEEN " + swLat + " AND " + neLat + ") AND (c_lng_center BETWEEN " + swLng
				+ " AND " + neLng + ") " + " AND c_user_id = " + provider.getCurrentUserId();

		Logger.i(ShapeDB.class.getCanonicalName(), selection);

		try {
			Cursor cursor = provider.query(uri, new String[] { "c_id", "c_owner_id", "c_type", "c_title",
					"c_description", "c_hunts", "c_groups", "c_friend", "c_member", "c_sharing", "c_data",
					"c_lat_center", "c_lng_center", "c_updated" }, selection, null, null);

			if (cursor.moveToFirst()) {
				do {
					Shape shape = new Shape();
					shape.setId(cursor.getInt(0));
					shape.setOwnerId(cursor.getInt(1));
					shape.setType(cursor.getString(2));
					shape.setTitle(cursor.getString(3));
					shape.setDescription(cursor.getString(4));
					shape.setSharing(cursor.getInt(9));
					shape.setBoundJson(cursor.getString(10));
					shape.setLatCenter(cursor.getDouble(11));
					shape.setLngCenter(cursor.getDouble(12));
					shape.setUpdated(cursor.getString(13));
					DataParseUtils.parseShapeBoundData(shape);
					result.add(shape);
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
	 * Arguments come as sw lat, sw lng, ne lat, ne lng. Builds a raw SELECT DISTINCT that is run
	 * through customQuery. Unlike the centre-based queries, it creates the concrete shape subclass
	 * from c_type and copies all fourteen columns.
	 */
	public ArrayList<Shape> getAllShapeOnMapFilter(double swLat, double swLng, double neLat, double neLng,
			boolean moiFilter, boolean amisFilter, String groupIDs, String huntIDs, String personIds) {
		ArrayList<Shape> result = new ArrayList<Shape>();

		String fields = "c_id,c_owner_id,c_type,c_title,c_description,c_hunts,c_groups,c_friend,c_member,c_sharing,c_data,c_lat_center,c_lng_center,c_updated";

		// Two ranges overlap when a window edge falls in the shape's range or a shape edge falls
		// in the window. For example, window lat 48..49 against shape lat 47.5..48.2 matches on 48
		// BETWEEN 47.5 AND 48.2. The same four tests are repeated for longitude, and both axes
		// must match.
		StringBuilder selection = new StringBuilder();
		// SQL BETWEEN is inclusive and matches nothing when its first bound is larger: c_sw_* is
		// the shape's smaller bound, as swLat/swLng is the window's.
		selection.append("SELECT DISTINCT ").append(fields).append(" FROM tb_shape")
				.append(" WHERE (( " + "(" + swLat + " BETWEEN  c_sw_lat AND c_ne_lat) OR  " + "(" + neLat
						+ " BETWEEN  c_sw_lat AND c_ne_lat) OR " + " (c_ne_lat BETWEEN " + swLat + " AND "
						+ neLat + ") OR " + " (c_sw_lat BETWEEN " + swLat + " AND " + neLat
						+ ")) AND ( " + "(" + swLng + " BETWEEN c_sw_lng AND c_ne_lng) OR " + " ("
						+ neLng + " BETWEEN c_sw_lng AND c_ne_lng) OR " + " (c_ne_lng BETWEEN "
						+ swLng + " AND " + neLng + ") OR  " + "(c_sw_lng BETWEEN " + swLng + " AND "
						+ neLng + ")")
				.append(")) AND c_user_id = " + provider.getCurrentUserId());

		// With no owner or person filter, group and hunt ids alone narrow the result. When neither
		// is given, only the window and user clauses apply.
		if (!moiFilter && !amisFilter && TextUtils.isEmpty(personIds)) {
			StringBuilder orClauses = new StringBuilder();
			if (!TextUtils.isEmpty(groupIDs)) {
				String[] groups = groupIDs.split(",");
				if (groups.length > 0) {
					for (int i = 0; i < groups.length; i++) {
						// Ids are matched inside c_groups as bracketed tokens, so "3,7" adds OR
						// c_groups LIKE '%[3]%' OR c_groups LIKE '%[7]%'; the whole pattern is
						// escaped.
						orClauses.append(" OR c_groups LIKE " + DatabaseUtils.sqlEscapeString("%[" + groups[i] + "]%"));
					}
				}
			}

			if (!TextUtils.isEmpty(huntIDs)) {
				String[] hunts = huntIDs.split(",");
				if (hunts.length > 0) {
					for (int i = 0; i < hunts.length; i++) {
						orClauses.append(" OR c_hunts LIKE " + DatabaseUtils.sqlEscapeString("%[" + hunts[i] + "]%"));
					}
				}
			}

			if (orClauses.length() > 0) {
				// The leading 0 is false, so "( 0 OR a OR b )" holds only when some LIKE test
				// matches, and every collected clause can start with OR.
				selection.append(" AND ( 0 ").append(orClauses).append(" ) ");
			}
		}
		else {
			// These seven branches cover every combination of moiFilter, amisFilter and a
			// non-empty personIds left in this branch. Exactly one of them opens the parenthesis
			// that the final append closes.
			if (moiFilter && !amisFilter && TextUtils.isEmpty(personIds)) {
				selection.append(" AND ( c_owner_id = " + provider.getCurrentUserId());
			}
			else if (!moiFilter && amisFilter && TextUtils.isEmpty(personIds)) {
				// Friends only: c_friend = 1 and an owner other than the current user.
				selection.append(" AND ( (c_friend = 1 AND c_owner_id != " + provider.getCurrentUserId() + ")");
			}
			else if (!moiFilter && !amisFilter && !TextUtils.isEmpty(personIds)) {
				selection.append(" AND ( c_owner_id IN (" + toSqlList(personIds) + ")");
			}
			else if (moiFilter && amisFilter && TextUtils.isEmpty(personIds)) {
				// With both flags set, the test is c_friend = 1 alone, with no owner condition.
				selection.append(" AND ( c_friend = 1");
			}
			else if (moiFilter && !amisFilter && !TextUtils.isEmpty(personIds)) {
				selection.append(" AND ( c_owner_id IN (" + provider.getCurrentUserId() + ", " + toSqlList(personIds) + ")");
			}
			else if (!moiFilter && amisFilter && !TextUtils.isEmpty(personIds)) {
				selection.append(" AND ( (c_friend = 1 AND c_owner_id != " + provider.getCurrentUserId() + ") OR c_owner_id IN (" + toSqlList(personIds) + ")");
			}
			else if (moiFilter && amisFilter && !TextUtils.isEmpty(personIds)) {
				selection.append(" AND ( c_friend = 1 OR c_owner_id IN (" + toSqlList(personIds) + ")");
			}

			// Here group and hunt tests are ORed onto the owner clause inside the same
			// parentheses, which widens the result. For example: "( c_owner_id = 5 OR c_groups
			// LIKE '%[3]%' )".
			if (!TextUtils.isEmpty(groupIDs)) {
				String[] groups = groupIDs.split(",");
				if (groups.length > 0) {
					for (int i = 0; i < groups.length; i++) {
						selection.append(" OR c_groups LIKE " + DatabaseUtils.sqlEscapeString("%[" + groups[i] + "]%"));
					}
				}
			}

			if (!TextUtils.isEmpty(huntIDs)) {
				String[] hunts = huntIDs.split(",");
				if (hunts.length > 0) {
					for (int i = 0; i < hunts.length; i++) {
						selection.append(" OR c_hunts LIKE " + DatabaseUtils.sqlEscapeString("%[" + hunts[i] + "]%"));
					}
				}
			}
			selection.append(" ) ");
		}

		Logger.i(ShapeDB.class.getCanonicalName(), selection.toString());

		Cursor cursor = null;
		try {
			cursor = provider.customQuery(selection.toString());
			// The type test ignores case; any c_type other than circle, rectangle or polygon
			// becomes a PolylineShape.
			if (cursor.moveToFirst()) {
				do {
					String type = cursor.getString(2);
					Shape shape;
					if (type.equalsIgnoreCase(Shape.TYPE_CIRCLE)) {
						shape = new CircleShape();
					}
					else if (type.equalsIgnoreCase(Shape.TYPE_RECTANGLE)) {
						shape = new RectangleShape();
					}
					else if (type.equalsIgnoreCase(Shape.TYPE_POLYGON)) {
						shape = new PolygonShape();
					}
					else {
						shape = new PolylineShape();
					}

					shape.setId(cursor.getInt(0));
					shape.setOwnerId(cursor.getInt(1));
					shape.setTitle(cursor.getString(3));
					shape.setDescription(cursor.getString(4));
					shape.setHuntIds(cursor.getString(5));
					shape.setGroupIds(cursor.getString(6));
					shape.setShareFriend(cursor.getInt(7));
					shape.setShareMember(cursor.getInt(8));
					shape.setSharing(cursor.getInt(9));
					shape.setBoundJson(cursor.getString(10));
					shape.setLatCenter(cursor.getDouble(11));
					shape.setLngCenter(cursor.getDouble(12));
					shape.setUpdated(cursor.getString(13));
					DataParseUtils.parseShapeBoundData(shape);
					result.add(shape);
				} while (cursor.moveToNext());
			}

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// Closes the cursor when an exception skipped the close inside the try; the isClosed
			// check keeps a normal run from closing it twice.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Removes one shape by id only if it belongs to the current user, and returns the provider's
	 * deleted-row count.
	 */
	public int delete(int postId) {
		return provider.delete(uri, "c_id=? AND c_user_id =? ", new String[] { postId + "", provider.getCurrentUserId() + "" });
	}

	/**
	 * Clears the whole table, rows of every user included.
	 */
	public int delete() {
		return provider.delete(uri, null, null);
	}

	/**
	 * Returns an empty list without querying when Id is empty. Otherwise it adds to the
	 * centre-in-window query a test for [Id] in c_hunts or c_groups, chosen by mapType. For any
	 * other mapType no clause or argument is added, so all of the user's shapes in the window come
	 * back.
	 */
	public ArrayList<Shape> getAllShapeOnMap(double swLat, double neLat, double swLng, double neLng, String Id, int mapType) {
		ArrayList<Shape> result = new ArrayList<Shape>();
		StringBuilder selection = new StringBuilder();
		selection.append(
				"(c_lat_center BETWEEN " + swLat + " AND " + neLat + ") AND (c_lng_center BETWEEN " + swLng + " AND " + neLng + ") ");
		selection.append(" AND c_user_id = " + provider.getCurrentUserId());

		if (!TextUtils.isEmpty(Id)) {
			// 107: hunt map, 106: group map
			String[] selectionArgs = null;
			if (mapType == NPConstants.FROM_CHASSE_MAP) {
				selection.append(" AND c_hunts " + "LIKE ?");
				// Unlike the filter query, the pattern is bound as a selection argument; Id "12"
				// binds %[12]%.
				selectionArgs = new String[] { "%[" + Id + "]%" };
			}
			else if (mapType == NPConstants.FROM_GROUP_MAP) {
				selection.append(" AND c_groups " + "LIKE ?");
				selectionArgs = new String[] { "%[" + Id + "]%" };
			}
			Logger.i(ShapeDB.class.getCanonicalName(), selection.toString());

			try {
				Cursor cursor = provider.query(uri, new String[] { "c_id", "c_owner_id", "c_type", "c_title",
						"c_description", "c_hunts", "c_groups", "c_friend", "c_member", "c_sharing", "c_data",
						"c_lat_center", "c_lng_center", "c_updated" }, selection.toString(), selectionArgs, null);

				if (cursor.moveToFirst()) {
					do {
						Shape shape = new Shape();
						shape.setId(cursor.getInt(0));
						shape.setOwnerId(cursor.getInt(1));
						shape.setType(cursor.getString(2));
						shape.setTitle(cursor.getString(3));
						shape.setDescription(cursor.getString(4));
						shape.setSharing(cursor.getInt(9));
						shape.setBoundJson(cursor.getString(10));
						shape.setLatCenter(cursor.getDouble(11));
						shape.setLngCenter(cursor.getDouble(12));
						shape.setUpdated(cursor.getString(13));
						DataParseUtils.parseShapeBoundData(shape);
						result.add(shape);
					} while (cursor.moveToNext());
				}

				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

}
