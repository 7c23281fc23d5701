/*
 * Owns the SQLite file named by DATABASE_NAME at schema version 13 through a nested
 * SQLiteOpenHelper, and declares table and column names for the animal, notification and chat
 * tables. getInstance builds a single helper on first call, and getHelper hands out the writable
 * database; both are synchronized. onCreate uses CREATE TABLE IF NOT EXISTS, so onUpgrade can call
 * it to add missing tables without touching existing ones. ChatDB builds its content URI and
 * projections from the ChatTable names.
 */
package fr.elnobex.naturapass.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import fr.elnobex.naturapass.common.Logger;

public class DatabaseHelper {
	/**
	 * Instance de la classe
	 */
	public static DatabaseHelper instance = null;

	/**
	 * Version de la base de donnees
	 */
	private static final int DATABASE_VERSION = 13;

	/**
	 * Nom de la base de donnees
	 */
	private static final String DATABASE_NAME = "siti.db";

	/**
	 * Created once in the private constructor; getHelper opens the database through it.
	 */
	protected OpenHelper openHelper;

	/**
	 * Builds the instance from the first context passed in; contexts passed in later calls are
	 * ignored.
	 */
	public static synchronized DatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseHelper(context);
		}
		return instance;
	}

	private DatabaseHelper(Context context) {
		openHelper = new OpenHelper(context);
	}

	/**
	 * Returns the helper's writable database, creating the file or upgrading it through onCreate
	 * or onUpgrade on first open.
	 */
	public synchronized SQLiteDatabase getHelper() {
		return openHelper.getWritableDatabase();
	}

	// /////////////////////////////////////////////////////////////////////////////
	// SQLITE OPEN HELPER
	static class OpenHelper extends SQLiteOpenHelper {

		/**
		 * SQL pour vider les tables des animaux et du chat
		 */
		private static final String SQL_DELETE_ANIMAL_TABLE = "DELETE FROM " + AnimalTable.TABLE_ANIMAL;
		private static final String SQL_DELETE_CHAT_TABLE = "DELETE FROM " + ChatTable.TABLE_NAME;

		public OpenHelper(Context context) {
			// Passing DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade when the stored file
			// has a lower version.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// Animal table: integer id as primary key, plus a display name and a normalized name.
			StringBuilder builder1 = new StringBuilder();
			builder1.append("CREATE TABLE IF NOT EXISTS ").append(AnimalTable.TABLE_ANIMAL).append("(")
					.append(AnimalTable.A_ID_COL).append(" INTEGER PRIMARY KEY,")
					.append(AnimalTable.A_NAME_COL).append(" TEXT,")
					.append(AnimalTable.A_NAME_NORMALIZER_COL).append(" TEXT")

					.append(")");

			db.execSQL(builder1.toString());

			StringBuilder builder = new StringBuilder();
			builder.append("CREATE TABLE IF NOT EXISTS ").append(NotificationTable.TABLE_NAME).append("(")
					.append(NotificationTable.C_ID_COL).append(" INTEGER PRIMARY KEY,")
					.append(NotificationTable.C_CONTENT_COL).append(" TEXT,")
					.append(NotificationTable.C_LINK_COL).append(" TEXT,")
					.append(NotificationTable.C_READ_COL).append(" INTEGER,")
					.append(NotificationTable.C_UPDATED_COL).append(" INTEGER,")
					.append(NotificationTable.C_TYPE_COL).append(" TEXT,")
					.append(NotificationTable.C_SEND_ID_COL).append(" TEXT,")
					.append(NotificationTable.C_SEND_FNAME_COL).append(" TEXT,")
					.append(NotificationTable.C_SEND_LNAME_COL).append(" TEXT,")
					.append(NotificationTable.C_SEND_USERTAG_COL).append(" TEXT,")
					.append(NotificationTable.C_SEND_PHOTO_COL).append(" TEXT,")
					.append(NotificationTable.C_POSTID_COL).append(" TEXT")

					.append(")");

			db.execSQL(builder.toString());

			StringBuilder chatBuilder = new StringBuilder();
			// One row per conversation; the conversation id is the primary key, so SQLite rejects
			// a second insert with the same id.
			chatBuilder.append("CREATE TABLE IF NOT EXISTS ").append(ChatTable.TABLE_NAME).append("(")
					.append(ChatTable.CONVERSATION_ID_COL).append(" INTEGER PRIMARY KEY,")
					.append(ChatTable.MEMBER_ID_COL).append(" INTEGER,")
					.append(ChatTable.CURRENT_ID_COL).append(" INTEGER,")
					.append(ChatTable.MESSAGERS_COL).append(" TEXT")

					.append(")");

			db.execSQL(chatBuilder.toString());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, final int oldVersion, final int newVersion) {
			// Exactly one branch runs per upgrade: below 10, 10 or 11, or 12; upgrading from 11 to
			// 13 runs only onCreate.
			Logger.d("", "onUpgrade oldVersion= " + oldVersion + " newVersion=" + newVersion);
			// Adds the normalized-name column and then empties the animal table, so no row is left
			// without a normalized name, then creates any missing table.
			if (oldVersion < 10) {
				// UPDATE NORMALIZATION
				final String ALTER_QUERY = "ALTER TABLE " + AnimalTable.TABLE_ANIMAL + " ADD COLUMN " + AnimalTable.A_NAME_NORMALIZER_COL + " TEXT ";
				// ADD COLUMN fails if the column already exists, so this step requires a table
				// that lacks it.
				db.execSQL(ALTER_QUERY);
				db.execSQL(SQL_DELETE_ANIMAL_TABLE);
				onCreate(db);

			} else {
				if (oldVersion < 12) {
					// For versions 10 and 11, this only creates tables that do not yet exist;
					// existing tables keep their columns.
					onCreate(db);
				} else {
					if (oldVersion < 13) {
						// Adds the current-user column to the chat table and then deletes every
						// chat row, so no conversation is left without a current id.
						final String ALTER_QUERY = "ALTER TABLE " + ChatTable.TABLE_NAME + " ADD COLUMN " + ChatTable.CURRENT_ID_COL + " INTEGER ";
						db.execSQL(ALTER_QUERY);
						db.execSQL(SQL_DELETE_CHAT_TABLE);
					}
				}
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////////////
	// TABLES DECLARATIONS

	public static class AnimalTable {

		/**
		 * Nom de la table
		 */
		public static final String TABLE_ANIMAL = "tb_animal";

		/**
		 * Colonnes de la table
		 */
		public static final String A_ID_COL = "c_id";
		public static final String A_NAME_COL = "c_name";
		public static final String A_NAME_NORMALIZER_COL = "c_name_normalizer";
	}

	/**
	 * Column names for the notification table created in onCreate.
	 */
	public static class NotificationTable {
		public static final String TABLE_NAME = "tb_notification";

		public static final String C_ID_COL = "c_id";
		public static final String C_CONTENT_COL = "c_content";
		public static final String C_LINK_COL = "c_link";
		public static final String C_READ_COL = "c_read";
		public static final String C_UPDATED_COL = "c_updated";
		public static final String C_TYPE_COL = "c_type";

		public static final String C_SEND_ID_COL = "c_send_id";
		public static final String C_SEND_FNAME_COL = "c_send_fname";
		public static final String C_SEND_LNAME_COL = "c_send_lname";
		public static final String C_SEND_USERTAG_COL = "c_send_usertag";
		public static final String C_SEND_PHOTO_COL = "c_send_photo";
		public static final String C_POSTID_COL = "c_postid";

	}

	/**
	 * Names shared by onCreate, onUpgrade and ChatDB. Renaming a constant changes the SQL on every
	 * side, while an existing database file keeps the old column name.
	 */
	public static final class ChatTable {
		public static final String TABLE_NAME = "tb_chat";
		public static final String CONVERSATION_ID_COL = "c_conver_id";
		public static final String MEMBER_ID_COL = "c_member_id";
		public static final String MESSAGERS_COL = "c_js_messengers";
		public static final String CURRENT_ID_COL = "c_current_id";

	}
}
