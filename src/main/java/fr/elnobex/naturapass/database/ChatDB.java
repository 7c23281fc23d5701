/*
 * Singleton that keeps one row per conversation in the main database's chat table, holding the
 * other member's id, the current user's id and the messages as a single text value. add looks the
 * conversation up through get(int) and inserts when absent, otherwise calls update, which rewrites
 * only the messages. Lookups by conversation id ignore the user, while getByMemberId filters on
 * both member and current user. Errors in update and the readers are printed and become 0 or null.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import fr.elnobex.naturapass.bean.ChatItem;
import fr.jaldalia.siti.providers.DatabaseContentProvider;

public class ChatDB {
	private static ChatDB db = null;
	private Uri uri = null;
	private DatabaseContentProvider provider;

	private ChatDB() {
		uri = Uri.parse("content://fr.jaldalia.siti.database/" + DatabaseHelper.ChatTable.TABLE_NAME);
		provider = new DatabaseContentProvider();
	}

	public static ChatDB getInstance() {
		if (db == null) {
			db = new ChatDB();
		}

		return db;
	}

	/**
	 * Returns the new row id or the update count; for an existing conversation the member and
	 * current ids passed in are not written.
	 */
	public int add(final int con_id, final int member_id, final int current_id, final String messages) {
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper.ChatTable.CONVERSATION_ID_COL, con_id);
		values.put(DatabaseHelper.ChatTable.MEMBER_ID_COL, member_id);
		values.put(DatabaseHelper.ChatTable.MESSAGERS_COL, messages);
		values.put(DatabaseHelper.ChatTable.CURRENT_ID_COL, current_id);

		int result = -1;

		ChatItem chatItem = get(con_id);

		if (chatItem == null) {
			Uri rsUri = provider.insert(uri, values);
			// -1 is kept when the URI's last segment is not an integer.
			String id = rsUri.getLastPathSegment();

			try {
				result = Integer.parseInt(id);
			} catch (Exception e) {
			}
		} else {
			result = update(con_id, messages);
		}

		return result;
	}

	/**
	 * Null or empty messages skip the write and return 0, so stored messages are never cleared
	 * through this method.
	 */
	public int update(int con_id, String messages) {
		ContentValues values = new ContentValues();

		int result = 0;

		if (!TextUtils.isEmpty(messages)) {
			values.put(DatabaseHelper.ChatTable.MESSAGERS_COL, messages);

			try {
				result = provider.update(uri, values, DatabaseHelper.ChatTable.CONVERSATION_ID_COL + "=?", new String[] { "" + con_id });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Finds the conversation by its id alone; null when absent or when the query throws.
	 */
	public ChatItem get(int id) {
		ChatItem mChatItem = null;
		try {
			Cursor c = provider.query(uri, new String[] { DatabaseHelper.ChatTable.CONVERSATION_ID_COL, DatabaseHelper.ChatTable.MEMBER_ID_COL, DatabaseHelper.ChatTable.MESSAGERS_COL, DatabaseHelper.ChatTable.CURRENT_ID_COL },
					DatabaseHelper.ChatTable.CONVERSATION_ID_COL + "=?", new String[] { String.valueOf(id) }, null);

			if (c.moveToNext()) {
				// The projection order must match the ChatItem constructor arguments: conversation
				// id, member id, messages, current id.
				mChatItem = new ChatItem(c.getInt(0), c.getInt(1), c.getString(2), c.getInt(3));
			}

			if (c != null && !c.isClosed()) {
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mChatItem;
	}

	/**
	 * The current user's conversation with that one other member.
	 */
	public ChatItem getByMemberId(int id, int current_id) {
		ChatItem mChatItem = null;
		try {

			String colsSelection = DatabaseHelper.ChatTable.MEMBER_ID_COL + " = ? AND " + DatabaseHelper.ChatTable.CURRENT_ID_COL + " = ? ";

			Cursor c = provider.query(uri, new String[] { DatabaseHelper.ChatTable.CONVERSATION_ID_COL, DatabaseHelper.ChatTable.MEMBER_ID_COL, DatabaseHelper.ChatTable.MESSAGERS_COL, DatabaseHelper.ChatTable.CURRENT_ID_COL },
					colsSelection, new String[] { String.valueOf(id), String.valueOf(current_id) }, null);

			// If several conversations exist for this pair, only the first one is returned.
			if (c.moveToNext()) {
				mChatItem = new ChatItem(c.getInt(0), c.getInt(1), c.getString(2), c.getInt(3));
			}

			if (c != null && !c.isClosed()) {
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mChatItem;
	}

	/**
	 * Counts all chat rows for every user; 0 when the query yields no row.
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
	 * Clears the whole chat table and returns the deleted count.
	 */
	public int delete() {
		return provider.delete(uri, null, null);
	}
}
