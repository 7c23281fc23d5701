/*
 * Keeps one SQLite cache database file for the process and defines its schema. getInstance lazily
 * builds a single helper that wraps an SQLiteOpenHelper, and getHelper returns the writable
 * database from it. On first open, onCreate runs a CREATE TABLE IF NOT EXISTS for each of fourteen
 * tables: a version table, the per-user cached entities and several id-to-name lookup lists.
 * onUpgrade handles only the move from version 1 to 2, where it adds the agenda table. The nested
 * *Table classes hold the table and column name strings that the DDL is built from, so renaming a
 * constant renames the column for new files only.
 */
package fr.elnobex.naturapass.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import fr.elnobex.naturapass.common.Logger;

/**
 * Singleton front for the cache database, so the whole process shares one SQLiteOpenHelper and one
 * open connection to the file.
 */
public class CacheDatabaseHelper {
	/**
	 * Null until the first getInstance call, then holds the one helper for the life of the
	 * process.
	 */
	public static CacheDatabaseHelper instance;
	/**
	 * Created once in the constructor; getHelper delegates every request to it.
	 */
	protected OpenHelper openHelper;

	/**
	 * File name under the app's database directory; changing it makes the app open a new empty
	 * file and leaves the old one on disk.
	 */
	private static final String DATABASE_NAME = "cache_siti.db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file: a higher value triggers
	 * onUpgrade and a lower one reaches the default onDowngrade, which throws. A bump to 3 would
	 * call onUpgrade with pairs such as (2, 3) that its only branch does not match, so no
	 * statement would run for them.
	 */
	private static final int DATABASE_VERSION = 2;

	/**
	 * Synchronized on the class so two threads can't both see null and build two helpers. Only the
	 * first caller's context is kept; later callers get the same instance whatever context they
	 * pass.
	 */
	public static synchronized CacheDatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new CacheDatabaseHelper(context);
		}

		return instance;
	}

	/**
	 * Private, so getInstance is the only way to get a helper.
	 */
	private CacheDatabaseHelper(Context context) {
		openHelper = new OpenHelper(context);
	}

	/**
	 * getWritableDatabase opens the file on the first call, creating it through onCreate or
	 * migrating it through onUpgrade, and returns the already open database on later calls. The
	 * lock on the instance keeps two threads from running that first open at the same time. The
	 * open can throw if the file can't be created or written.
	 */
	public synchronized SQLiteDatabase getHelper() {
		return openHelper.getWritableDatabase();
	}

	/**
	 * Binds the file name and schema version to the creation and upgrade callbacks below;
	 * SQLiteOpenHelper decides which callback runs from the version stored in the file.
	 */
	static class OpenHelper extends SQLiteOpenHelper {

		// DROP TABLE_NAME
		private static final String SQL_DELETE_CARTETABLE = "DROP TABLE IF EXISTS " + CarteTable.TABLE_NAME;
		/**
		 * DROP with IF EXISTS does nothing when the shape table is absent, instead of failing.
		 */
		private static final String SQL_DELETE_SHAPE_TABLE = "DROP TABLE IF EXISTS " + ShapeTable.TABLE_NAME;

		/**
		 * The null cursor factory makes queries return the platform's default cursors.
		 */
		public OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Runs when the file has no schema version yet, inside a transaction opened by
		 * SQLiteOpenHelper, so if any execSQL below throws, every table already made here rolls
		 * back and the version is not stored. IF NOT EXISTS on each statement keeps a rerun from
		 * failing on tables that already exist.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// A single TEXT column with no key; nothing in this method inserts a row into it.
			StringBuilder sqlDbVersion = new StringBuilder();
			sqlDbVersion.append("CREATE TABLE IF NOT EXISTS ");
			sqlDbVersion.append(DBVersionTable.TABLE_NAME);
			sqlDbVersion.append("(");
			sqlDbVersion.append(DBVersionTable.VERSION_COL);
			sqlDbVersion.append(" TEXT ");
			sqlDbVersion.append(")");
			db.execSQL(sqlDbVersion.toString());
			// The map item table is keyed on (c_id, c_user_id), so the same item can be cached
			// once for each user: item 42 for users 1 and 2 makes two rows, while a second insert
			// of 42 for user 1 breaks the key. The order of the appends here, not the order of the
			// constants, sets the column order that positional cursor reads see.
			StringBuilder sqlCarte = new StringBuilder();
			sqlCarte.append("CREATE TABLE IF NOT EXISTS ");
			sqlCarte.append(CarteTable.TABLE_NAME);
			sqlCarte.append("(");
			sqlCarte.append(CarteTable.C_ID_COL);
			sqlCarte.append(" INTEGER,");
			sqlCarte.append(CarteTable.C_USER_ID_COL);
			sqlCarte.append(" INTEGER,");
			sqlCarte.append(CarteTable.C_OWNER_ID_COL);
			sqlCarte.append(" INTEGER,");
			sqlCarte.append(CarteTable.C_TYPE_COL);
			sqlCarte.append(" TEXT,");
			sqlCarte.append(CarteTable.C_LAT_COL);
			sqlCarte.append(" REAL,");
			sqlCarte.append(CarteTable.C_LON_COL);
			sqlCarte.append(" REAL,");
			sqlCarte.append(CarteTable.C_LEGEND_COL);
			sqlCarte.append(" TEXT,");
			sqlCarte.append(CarteTable.C_MARKER_PICTO_COL);
			sqlCarte.append(" TEXT,");
			sqlCarte.append(CarteTable.C_SHARING_COL);
			sqlCarte.append(" INTEGER,");
			sqlCarte.append(CarteTable.C_GROUPS_COL);
			sqlCarte.append(" TEXT,");
			sqlCarte.append(CarteTable.C_HUNTS_COL);
			sqlCarte.append(" TEXT,");
			sqlCarte.append(CarteTable.C_FRIEND_COL);
			sqlCarte.append(" INTEGER,");
			sqlCarte.append(CarteTable.C_MEMBER_COL);
			sqlCarte.append(" INTEGER,");
			sqlCarte.append(CarteTable.C_CATEGORY_ID_COL);
			sqlCarte.append(" INTEGER,");
			sqlCarte.append(CarteTable.C_UPDATED_COL);
			sqlCarte.append(" INTEGER,");
			sqlCarte.append(CarteTable.C_OWNER_NAME_COL);
			sqlCarte.append(" TEXT,");
			sqlCarte.append(CarteTable.C_TEXT_COL);
			sqlCarte.append(" TEXT,");
			sqlCarte.append(CarteTable.C_CREATED_COL);
			sqlCarte.append(" INTEGER,");
			sqlCarte.append(CarteTable.C_SEARCH_COL);
			sqlCarte.append(" TEXT,");
			sqlCarte.append(CarteTable.C_SHARED_USERS_COL);
			sqlCarte.append(" TEXT,");
			// Each column piece above ends with a comma, so the key clause can follow directly;
			// the closing "))" ends both the key list and the column list, and a missing comma or
			// parenthesis makes execSQL throw.
			sqlCarte.append(" PRIMARY KEY(");
			sqlCarte.append(CarteTable.C_ID_COL);
			sqlCarte.append(",");
			sqlCarte.append(CarteTable.C_USER_ID_COL);
			sqlCarte.append("))");
			db.execSQL(sqlCarte.toString());
			
			// A one-column INTEGER PRIMARY KEY makes c_id the rowid alias, so distributors are one
			// row per id with no user scoping, unlike the per-user tables.
			StringBuilder sqlDistributor = new StringBuilder();
			sqlDistributor.append("CREATE TABLE IF NOT EXISTS ");
			sqlDistributor.append(DistributorTable.TABLE_NAME);
			sqlDistributor.append("(");
			sqlDistributor.append(DistributorTable.C_ID_COL);
			sqlDistributor.append(" INTEGER PRIMARY KEY,");
			sqlDistributor.append(DistributorTable.C_NAME_COL);
			sqlDistributor.append(" TEXT,");
			sqlDistributor.append(DistributorTable.C_ADDRESS_COL);
			sqlDistributor.append(" TEXT,");
			sqlDistributor.append(DistributorTable.C_TEL_COL);
			sqlDistributor.append(" TEXT,");
			sqlDistributor.append(DistributorTable.C_EMAIL_COL);
			sqlDistributor.append(" TEXT,");
			sqlDistributor.append(DistributorTable.C_LAT_COL);
			sqlDistributor.append(" REAL,");
			sqlDistributor.append(DistributorTable.C_LON_COL);
			sqlDistributor.append(" REAL,");
			sqlDistributor.append(DistributorTable.C_BRANDS_COL);
			sqlDistributor.append(" TEXT,");
			sqlDistributor.append(DistributorTable.C_LOGO_COL);
			sqlDistributor.append(" TEXT,");
			sqlDistributor.append(DistributorTable.C_CP_COL);
			sqlDistributor.append(" TEXT,");
			sqlDistributor.append(DistributorTable.C_CITY_COL);
			sqlDistributor.append(" TEXT,");
			sqlDistributor.append(DistributorTable.C_UPDATED_COL);
			// The last column has no trailing comma because no key clause follows it, which is the
			// difference from the composite-key tables.
			sqlDistributor.append(" INTEGER");
			sqlDistributor.append(")");
			db.execSQL(sqlDistributor.toString());
			// Colour lookup keyed by id alone; the colour value is kept as TEXT.
			StringBuilder sqlColor = new StringBuilder();
			sqlColor.append("CREATE TABLE IF NOT EXISTS ");
			sqlColor.append(ColorTable.TABLE_NAME);
			sqlColor.append("(");
			sqlColor.append(ColorTable.C_ID_COL);
			sqlColor.append(" INTEGER PRIMARY KEY,");
			sqlColor.append(ColorTable.C_NAME_COL);
			sqlColor.append(" TEXT,");
			sqlColor.append(ColorTable.C_COLOR_COL);
			sqlColor.append(" TEXT");
			sqlColor.append(")");
			db.execSQL(sqlColor.toString());
			// Besides the shared ownership and sharing columns, each shape stores its south-west
			// and north-east corners and a centre point as REAL values, plus the raw shape in
			// c_data as TEXT. Rows are keyed on (c_id, c_user_id) as in the map item table.
			StringBuilder sqlShape = new StringBuilder();
			sqlShape.append("CREATE TABLE IF NOT EXISTS ");
			sqlShape.append(ShapeTable.TABLE_NAME);
			sqlShape.append("(");
			sqlShape.append(ShapeTable.C_ID_COL);
			sqlShape.append(" INTEGER,");
			sqlShape.append(ShapeTable.C_USER_ID_COL);
			sqlShape.append(" INTEGER,");
			sqlShape.append(ShapeTable.C_OWNER_ID_COL);
			sqlShape.append(" INTEGER,");
			sqlShape.append(ShapeTable.C_TYPE_COL);
			sqlShape.append(" TEXT,");
			sqlShape.append(ShapeTable.C_TITLE_COL);
			sqlShape.append(" TEXT,");
			sqlShape.append(ShapeTable.C_DESCRIPTION_COL);
			sqlShape.append(" TEXT,");
			sqlShape.append(ShapeTable.C_SHARING_COL);
			sqlShape.append(" INTEGER,");
			sqlShape.append(ShapeTable.C_GROUPS_COL);
			sqlShape.append(" TEXT,");
			sqlShape.append(ShapeTable.C_HUNTS_COL);
			sqlShape.append(" TEXT,");
			sqlShape.append(ShapeTable.C_FRIEND_COL);
			sqlShape.append(" INTEGER,");
			sqlShape.append(ShapeTable.C_MEMBER_COL);
			sqlShape.append(" INTEGER,");
			sqlShape.append(ShapeTable.C_DATA_COL);
			sqlShape.append(" TEXT,");
			sqlShape.append(ShapeTable.C_SW_LAT);
			sqlShape.append(" REAL,");
			sqlShape.append(ShapeTable.C_SW_LNG);
			sqlShape.append(" REAL,");
			sqlShape.append(ShapeTable.C_NE_LAT);
			sqlShape.append(" REAL,");
			sqlShape.append(ShapeTable.C_NE_LNG);
			sqlShape.append(" REAL,");
			sqlShape.append(ShapeTable.C_LAT_CENTER);
			sqlShape.append(" REAL,");
			sqlShape.append(ShapeTable.C_LNG_CENTER);
			sqlShape.append(" REAL,");
			sqlShape.append(ShapeTable.C_UPDATED_COL);
			sqlShape.append(" INTEGER,");
			sqlShape.append(" PRIMARY KEY(");
			sqlShape.append(ShapeTable.C_ID_COL);
			sqlShape.append(",");
			sqlShape.append(ShapeTable.C_USER_ID_COL);
			sqlShape.append("))");
			db.execSQL(sqlShape.toString());

			// Groups are cached per user with the composite key; the four allow columns and access
			// and admin are INTEGER values.
			StringBuilder sqlGroup = new StringBuilder();
			sqlGroup.append("CREATE TABLE IF NOT EXISTS ");
			sqlGroup.append(GroupTable.TABLE_NAME);
			sqlGroup.append("(");
			sqlGroup.append(GroupTable.C_ID_COL);
			sqlGroup.append(" INTEGER,");
			sqlGroup.append(GroupTable.C_USER_ID_COL);
			sqlGroup.append(" INTEGER,");
			sqlGroup.append(GroupTable.C_NAME_COL);
			sqlGroup.append(" TEXT,");
			sqlGroup.append(GroupTable.C_DESCRIPTION_COL);
			sqlGroup.append(" TEXT,");
			sqlGroup.append(GroupTable.C_ACCESS_COL);
			sqlGroup.append(" INTEGER,");
			sqlGroup.append(GroupTable.C_ADMIN_COL);
			sqlGroup.append(" INTEGER,");
			sqlGroup.append(GroupTable.C_NB_MEMBER_COL);
			sqlGroup.append(" INTEGER,");
			sqlGroup.append(GroupTable.C_ALLOWADD_COL);
			sqlGroup.append(" INTEGER,");
			sqlGroup.append(GroupTable.C_ALLOWSHOW_COL);
			sqlGroup.append(" INTEGER,");
			sqlGroup.append(GroupTable.C_ALLOWADD_CHAT_COL);
			sqlGroup.append(" INTEGER,");
			sqlGroup.append(GroupTable.C_ALLOWSHOW_CHAT_COL);
			sqlGroup.append(" INTEGER,");
			sqlGroup.append(GroupTable.C_UPDATED_COL);
			sqlGroup.append(" INTEGER,");
			sqlGroup.append(" PRIMARY KEY(");
			sqlGroup.append(GroupTable.C_ID_COL);
			sqlGroup.append(",");
			sqlGroup.append(GroupTable.C_USER_ID_COL);
			sqlGroup.append("))");
			db.execSQL(sqlGroup.toString());

			// Hunts are cached per user; start and end dates are INTEGER columns and the meeting
			// point is an address with REAL latitude and longitude.
			StringBuilder sqlHunt = new StringBuilder();
			sqlHunt.append("CREATE TABLE IF NOT EXISTS ");
			sqlHunt.append(HuntTable.TABLE_NAME);
			sqlHunt.append("(");
			sqlHunt.append(HuntTable.C_ID_COL);
			sqlHunt.append(" INTEGER,");
			sqlHunt.append(HuntTable.C_USER_ID_COL);
			sqlHunt.append(" INTEGER,");
			sqlHunt.append(HuntTable.C_NAME_COL);
			sqlHunt.append(" TEXT,");
			sqlHunt.append(HuntTable.C_DESCRIPTION_COL);
			sqlHunt.append(" TEXT,");
			sqlHunt.append(HuntTable.C_ACCESS_COL);
			sqlHunt.append(" INTEGER,");
			sqlHunt.append(HuntTable.C_ADMIN_COL);
			sqlHunt.append(" INTEGER,");
			sqlHunt.append(HuntTable.C_NB_PARTICIPANT_COL);
			sqlHunt.append(" INTEGER,");
			sqlHunt.append(HuntTable.C_START_DATE);
			sqlHunt.append(" INTEGER,");
			sqlHunt.append(HuntTable.C_END_DATE);
			sqlHunt.append(" INTEGER,");
			sqlHunt.append(HuntTable.C_MEETING_ADDRESS);
			sqlHunt.append(" TEXT,");
			sqlHunt.append(HuntTable.C_MEETING_LAT);
			sqlHunt.append(" REAL,");
			sqlHunt.append(HuntTable.C_MEETING_LON);
			sqlHunt.append(" REAL,");
			sqlHunt.append(HuntTable.C_ALLOWADD_COL);
			sqlHunt.append(" INTEGER,");
			sqlHunt.append(HuntTable.C_ALLOWSHOW_COL);
			sqlHunt.append(" INTEGER,");
			sqlHunt.append(HuntTable.C_ALLOWADD_CHAT_COL);
			sqlHunt.append(" INTEGER,");
			sqlHunt.append(HuntTable.C_ALLOWSHOW_CHAT_COL);
			sqlHunt.append(" INTEGER,");
			sqlHunt.append(HuntTable.C_UPDATED_COL);
			sqlHunt.append(" INTEGER,");
			sqlHunt.append(" PRIMARY KEY(");
			sqlHunt.append(HuntTable.C_ID_COL);
			sqlHunt.append(",");
			sqlHunt.append(HuntTable.C_USER_ID_COL);
			sqlHunt.append("))");
			db.execSQL(sqlHunt.toString());

			// Same columns as the hunt table plus c_subscribers and c_photo as TEXT. onUpgrade
			// repeats this DDL, so a column change here must be made there as well or files
			// upgraded from version 1 and newly created files end up with different agenda tables.
			StringBuilder sqlAgenda = new StringBuilder();
			sqlAgenda.append("CREATE TABLE IF NOT EXISTS ");
			sqlAgenda.append(AgendaTable.TABLE_NAME);
			sqlAgenda.append("(");
			sqlAgenda.append(AgendaTable.C_ID_COL);
			sqlAgenda.append(" INTEGER,");
			sqlAgenda.append(AgendaTable.C_USER_ID_COL);
			sqlAgenda.append(" INTEGER,");
			sqlAgenda.append(AgendaTable.C_NAME_COL);
			sqlAgenda.append(" TEXT,");
			sqlAgenda.append(AgendaTable.C_DESCRIPTION_COL);
			sqlAgenda.append(" TEXT,");
			sqlAgenda.append(AgendaTable.C_ACCESS_COL);
			sqlAgenda.append(" INTEGER,");
			sqlAgenda.append(AgendaTable.C_ADMIN_COL);
			sqlAgenda.append(" INTEGER,");
			sqlAgenda.append(AgendaTable.C_NB_PARTICIPANT_COL);
			sqlAgenda.append(" INTEGER,");
			sqlAgenda.append(AgendaTable.C_START_DATE);
			sqlAgenda.append(" INTEGER,");
			sqlAgenda.append(AgendaTable.C_END_DATE);
			sqlAgenda.append(" INTEGER,");
			sqlAgenda.append(AgendaTable.C_MEETING_ADDRESS);
			sqlAgenda.append(" TEXT,");
			sqlAgenda.append(AgendaTable.C_MEETING_LAT);
			sqlAgenda.append(" REAL,");
			sqlAgenda.append(AgendaTable.C_MEETING_LON);
			sqlAgenda.append(" REAL,");
			sqlAgenda.append(AgendaTable.C_SUBSCRIBERS_COL);
			sqlAgenda.append(" TEXT,");
			sqlAgenda.append(AgendaTable.C_PHOTO_COL);
			sqlAgenda.append(" TEXT,");
			sqlAgenda.append(AgendaTable.C_ALLOWADD_COL);
			sqlAgenda.append(" INTEGER,");
			sqlAgenda.append(AgendaTable.C_ALLOWSHOW_COL);
			sqlAgenda.append(" INTEGER,");
			sqlAgenda.append(AgendaTable.C_ALLOWADD_CHAT_COL);
			sqlAgenda.append(" INTEGER,");
			sqlAgenda.append(AgendaTable.C_ALLOWSHOW_CHAT_COL);
			sqlAgenda.append(" INTEGER,");
			sqlAgenda.append(AgendaTable.C_UPDATED_COL);
			sqlAgenda.append(" INTEGER,");
			sqlAgenda.append(" PRIMARY KEY(");
			sqlAgenda.append(AgendaTable.C_ID_COL);
			sqlAgenda.append(",");
			sqlAgenda.append(AgendaTable.C_USER_ID_COL);
			sqlAgenda.append("))");
			db.execSQL(sqlAgenda.toString());

			// Favorites are keyed per user; c_color is INTEGER here while the colour lookup table
			// keeps c_color as TEXT, so values copied between the two change type.
			StringBuilder sqlFavorite = new StringBuilder();
			sqlFavorite.append("CREATE TABLE IF NOT EXISTS ");
			sqlFavorite.append(FavoriteTable.TABLE_NAME);
			sqlFavorite.append("(");
			sqlFavorite.append(FavoriteTable.C_ID_COL);
			sqlFavorite.append(" INTEGER,");
			sqlFavorite.append(FavoriteTable.C_USER_ID_COL);
			sqlFavorite.append(" INTEGER,");
			sqlFavorite.append(FavoriteTable.C_NAME_COL);
			sqlFavorite.append(" TEXT,");
			sqlFavorite.append(FavoriteTable.C_LEGEND);
			sqlFavorite.append(" TEXT,");
			sqlFavorite.append(FavoriteTable.C_COLOR);
			sqlFavorite.append(" INTEGER,");
			sqlFavorite.append(FavoriteTable.C_CATEGORY);
			sqlFavorite.append(" INTEGER,");
			sqlFavorite.append(FavoriteTable.C_SHARING_COL);
			sqlFavorite.append(" INTEGER,");
			sqlFavorite.append(FavoriteTable.C_GROUPS_COL);
			sqlFavorite.append(" TEXT,");
			sqlFavorite.append(FavoriteTable.C_HUNTS_COL);
			sqlFavorite.append(" TEXT,");
			sqlFavorite.append(FavoriteTable.C_TREE);
			sqlFavorite.append(" TEXT,");
			sqlFavorite.append(FavoriteTable.C_CARD);
			sqlFavorite.append(" INTEGER,");
			sqlFavorite.append(FavoriteTable.C_ANIMAL);
			sqlFavorite.append(" INTEGER,");
			sqlFavorite.append(FavoriteTable.C_SPECIFIC);
			sqlFavorite.append(" INTEGER,");
			sqlFavorite.append(FavoriteTable.C_ATTCHMENTS);
			sqlFavorite.append(" TEXT,");
			sqlFavorite.append(FavoriteTable.C_DEFAULT);
			sqlFavorite.append(" INTEGER,");
			sqlFavorite.append(FavoriteTable.C_UPDATED_COL);
			sqlFavorite.append(" INTEGER,");
			sqlFavorite.append(FavoriteTable.C_SHAREUSERS);
			sqlFavorite.append(" TEXT,");
			sqlFavorite.append(" PRIMARY KEY(");
			sqlFavorite.append(FavoriteTable.C_ID_COL);
			sqlFavorite.append(",");
			sqlFavorite.append(FavoriteTable.C_USER_ID_COL);
			sqlFavorite.append("))");
			db.execSQL(sqlFavorite.toString());

			// Saved addresses keyed per user; the longitude column is named c_lon because that is
			// the value of FavoriteAddressTable.C_LNG.
			StringBuilder sqlFavoriteAddress = new StringBuilder();
			sqlFavoriteAddress.append("CREATE TABLE IF NOT EXISTS ");
			sqlFavoriteAddress.append(FavoriteAddressTable.TABLE_NAME);
			sqlFavoriteAddress.append("(");
			sqlFavoriteAddress.append(FavoriteAddressTable.C_ID_COL);
			sqlFavoriteAddress.append(" INTEGER,");
			sqlFavoriteAddress.append(FavoriteAddressTable.C_USER_ID_COL);
			sqlFavoriteAddress.append(" INTEGER,");
			sqlFavoriteAddress.append(FavoriteAddressTable.C_TITLE_COL);
			sqlFavoriteAddress.append(" TEXT,");
			sqlFavoriteAddress.append(FavoriteAddressTable.C_FAVORITE);
			sqlFavoriteAddress.append(" TEXT,");
			sqlFavoriteAddress.append(FavoriteAddressTable.C_LAT);
			sqlFavoriteAddress.append(" REAL,");
			sqlFavoriteAddress.append(FavoriteAddressTable.C_LNG);
			sqlFavoriteAddress.append(" REAL,");
			sqlFavoriteAddress.append(" PRIMARY KEY(");
			sqlFavoriteAddress.append(FavoriteAddressTable.C_ID_COL);
			sqlFavoriteAddress.append(",");
			sqlFavoriteAddress.append(FavoriteAddressTable.C_USER_ID_COL);
			sqlFavoriteAddress.append("))");
			db.execSQL(sqlFavoriteAddress.toString());

			// Four id-to-name lookup tables follow, each with a rowid-alias key and one TEXT name,
			// and none scoped by user.
			StringBuilder sqlDogBreed = new StringBuilder();
			sqlDogBreed.append("CREATE TABLE IF NOT EXISTS ");
			sqlDogBreed.append(DogBreedTable.TABLE_NAME);
			sqlDogBreed.append("(");
			sqlDogBreed.append(DogBreedTable.C_ID_COL);
			sqlDogBreed.append(" INTEGER PRIMARY KEY,");
			sqlDogBreed.append(DogBreedTable.C_NAME_COL);
			sqlDogBreed.append(" TEXT");
			sqlDogBreed.append(")");
			db.execSQL(sqlDogBreed.toString());

			StringBuilder sqlDogType = new StringBuilder();
			sqlDogType.append("CREATE TABLE IF NOT EXISTS ");
			sqlDogType.append(DogTypeTable.TABLE_NAME);
			sqlDogType.append("(");
			sqlDogType.append(DogTypeTable.C_ID_COL);
			sqlDogType.append(" INTEGER PRIMARY KEY,");
			sqlDogType.append(DogTypeTable.C_NAME_COL);
			sqlDogType.append(" TEXT");
			sqlDogType.append(")");
			db.execSQL(sqlDogType.toString());

			StringBuilder sqlWeaponBrand = new StringBuilder();
			sqlWeaponBrand.append("CREATE TABLE IF NOT EXISTS ");
			sqlWeaponBrand.append(WeaponBrandTable.TABLE_NAME);
			sqlWeaponBrand.append("(");
			sqlWeaponBrand.append(WeaponBrandTable.C_ID_COL);
			sqlWeaponBrand.append(" INTEGER PRIMARY KEY,");
			sqlWeaponBrand.append(WeaponBrandTable.C_NAME_COL);
			sqlWeaponBrand.append(" TEXT");
			sqlWeaponBrand.append(")");
			db.execSQL(sqlWeaponBrand.toString());

			StringBuilder sqlWeaponCalibre = new StringBuilder();
			sqlWeaponCalibre.append("CREATE TABLE IF NOT EXISTS ");
			sqlWeaponCalibre.append(WeaponCalibreTable.TABLE_NAME);
			sqlWeaponCalibre.append("(");
			sqlWeaponCalibre.append(WeaponCalibreTable.C_ID_COL);
			sqlWeaponCalibre.append(" INTEGER PRIMARY KEY,");
			sqlWeaponCalibre.append(WeaponCalibreTable.C_NAME_COL);
			sqlWeaponCalibre.append(" TEXT");
			sqlWeaponCalibre.append(")");
			db.execSQL(sqlWeaponCalibre.toString());

		}

		/**
		 * Called inside a transaction when the stored version is lower than DATABASE_VERSION.
		 * Example: a file at version 1 opened with version 2 gives oldVersion 1 and newVersion 2,
		 * so the agenda table is created and every other table keeps its rows and its columns as
		 * they were.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Logger.d("", "onUpgrade oldVersion= " + oldVersion + " newVersion=" + newVersion);

			// Exact match on both numbers; any other pair runs nothing, and SQLiteOpenHelper still
			// records the new version afterwards.
			if (oldVersion == 1 && newVersion == 2) {

				// Same text as the agenda block in onCreate; IF NOT EXISTS makes this a no-op if
				// the table is already present.
				StringBuilder sqlAgenda = new StringBuilder();
				sqlAgenda.append("CREATE TABLE IF NOT EXISTS ");
				sqlAgenda.append(AgendaTable.TABLE_NAME);
				sqlAgenda.append("(");
				sqlAgenda.append(AgendaTable.C_ID_COL);
				sqlAgenda.append(" INTEGER,");
				sqlAgenda.append(AgendaTable.C_USER_ID_COL);
				sqlAgenda.append(" INTEGER,");
				sqlAgenda.append(AgendaTable.C_NAME_COL);
				sqlAgenda.append(" TEXT,");
				sqlAgenda.append(AgendaTable.C_DESCRIPTION_COL);
				sqlAgenda.append(" TEXT,");
				sqlAgenda.append(AgendaTable.C_ACCESS_COL);
				sqlAgenda.append(" INTEGER,");
				sqlAgenda.append(AgendaTable.C_ADMIN_COL);
				sqlAgenda.append(" INTEGER,");
				sqlAgenda.append(AgendaTable.C_NB_PARTICIPANT_COL);
				sqlAgenda.append(" INTEGER,");
				sqlAgenda.append(AgendaTable.C_START_DATE);
				sqlAgenda.append(" INTEGER,");
				sqlAgenda.append(AgendaTable.C_END_DATE);
				sqlAgenda.append(" INTEGER,");
				sqlAgenda.append(AgendaTable.C_MEETING_ADDRESS);
				sqlAgenda.append(" TEXT,");
				sqlAgenda.append(AgendaTable.C_MEETING_LAT);
				sqlAgenda.append(" REAL,");
				sqlAgenda.append(AgendaTable.C_MEETING_LON);
				sqlAgenda.append(" REAL,");
				sqlAgenda.append(AgendaTable.C_SUBSCRIBERS_COL);
				sqlAgenda.append(" TEXT,");
				sqlAgenda.append(AgendaTable.C_PHOTO_COL);
				sqlAgenda.append(" TEXT,");
				sqlAgenda.append(AgendaTable.C_ALLOWADD_COL);
				sqlAgenda.append(" INTEGER,");
				sqlAgenda.append(AgendaTable.C_ALLOWSHOW_COL);
				sqlAgenda.append(" INTEGER,");
				sqlAgenda.append(AgendaTable.C_ALLOWADD_CHAT_COL);
				sqlAgenda.append(" INTEGER,");
				sqlAgenda.append(AgendaTable.C_ALLOWSHOW_CHAT_COL);
				sqlAgenda.append(" INTEGER,");
				sqlAgenda.append(AgendaTable.C_UPDATED_COL);
				sqlAgenda.append(" INTEGER,");
				sqlAgenda.append(" PRIMARY KEY(");
				sqlAgenda.append(AgendaTable.C_ID_COL);
				sqlAgenda.append(",");
				sqlAgenda.append(AgendaTable.C_USER_ID_COL);
				sqlAgenda.append("))");
				db.execSQL(sqlAgenda.toString());
			}
		}
	}

	/**
	 * Name strings for the single-column version table built in onCreate.
	 */
	public static class DBVersionTable {

		public static final String TABLE_NAME = "tb_db_version";
		public static final String VERSION_COL = "version";
	}

	/**
	 * Name constants for tb_carte.
	 */
	public static class CarteTable {

		public static final String TABLE_NAME = "tb_carte";

		/**
		 * c_id together with c_user_id forms this table's primary key.
		 */
		public static final String C_ID_COL = "c_id";
		public static final String C_TYPE_COL = "c_type";
		public static final String C_LAT_COL = "c_lat";
		public static final String C_LON_COL = "c_lon";
		public static final String C_LEGEND_COL = "c_legend";
		public static final String C_OWNER_NAME_COL = "c_owner_name";
		public static final String C_OWNER_ID_COL = "c_owner_id";
		public static final String C_MARKER_PICTO_COL = "c_marker_picto";
		public static final String C_SHARING_COL = "c_sharing";
		public static final String C_GROUPS_COL = "c_groups";
		public static final String C_HUNTS_COL = "c_hunts";
		public static final String C_CATEGORY_ID_COL = "c_category_id";
		public static final String C_TEXT_COL = "c_text";
		public static final String C_CREATED_COL = "c_created";
		public static final String C_UPDATED_COL = "c_updated";
		public static final String C_FRIEND_COL = "c_friend";
		public static final String C_SEARCH_COL = "c_search";
		public static final String C_MEMBER_COL = "c_member";
		public static final String C_USER_ID_COL = "c_user_id";
		/**
		 * The string is the same as FavoriteTable.C_SHAREUSERS, so both tables have a column named
		 * c_shareusers.
		 */
		public static final String C_SHARED_USERS_COL = "c_shareusers";
	}
	
	/**
	 * c_id is the only key here, so a distributor row is shared by all users.
	 */
	public static class DistributorTable {

		public static final String TABLE_NAME = "tb_distributor";

		public static final String C_ID_COL = "c_id";
		public static final String C_NAME_COL = "c_name";
		public static final String C_ADDRESS_COL = "c_address";
		public static final String C_TEL_COL = "c_tel";
		public static final String C_EMAIL_COL = "c_email";
		/**
		 * Coordinates are stored as REAL, so they come back as doubles from a cursor.
		 */
		public static final String C_LAT_COL = "c_lat";
		public static final String C_LON_COL = "c_lon";
		public static final String C_BRANDS_COL = "c_brands";
		public static final String C_LOGO_COL = "c_logo";
		public static final String C_CP_COL = "c_cp";
		public static final String C_CITY_COL = "c_city";
		public static final String C_UPDATED_COL = "c_updated";

	}

	/**
	 * Column names for the colour lookup; c_color holds TEXT.
	 */
	public static class ColorTable {

		public static final String TABLE_NAME = "tb_color";

		public static final String C_ID_COL = "c_id";
		public static final String C_NAME_COL = "c_name";
		public static final String C_COLOR_COL = "c_color";

	}

	/**
	 * Column names for the shape table, keyed on c_id and c_user_id.
	 */
	public static class ShapeTable {

		public static final String TABLE_NAME = "tb_shape";

		public static final String C_ID_COL = "c_id";
		public static final String C_USER_ID_COL = "c_user_id";
		public static final String C_OWNER_ID_COL = "c_owner_id";
		public static final String C_TYPE_COL = "c_type";

		public static final String C_TITLE_COL = "c_title";
		public static final String C_DESCRIPTION_COL = "c_description";
		public static final String C_SHARING_COL = "c_sharing";
		public static final String C_GROUPS_COL = "c_groups";
		public static final String C_HUNTS_COL = "c_hunts";
		public static final String C_FRIEND_COL = "c_friend";
		public static final String C_MEMBER_COL = "c_member";
		public static final String C_DATA_COL = "c_data";

		/**
		 * The two corners give the shape's bounding box as south-west and north-east latitude and
		 * longitude, and the centre columns give one point; all six are REAL.
		 */
		public static final String C_SW_LAT = "c_sw_lat";
		public static final String C_SW_LNG = "c_sw_lng";
		public static final String C_NE_LAT = "c_ne_lat";
		public static final String C_NE_LNG = "c_ne_lng";
		public static final String C_LAT_CENTER = "c_lat_center";
		public static final String C_LNG_CENTER = "c_lng_center";
		public static final String C_UPDATED_COL = "c_updated";

	}

	/**
	 * Column names for the per-user group table.
	 */
	public static class GroupTable {

		public static final String TABLE_NAME = "tb_group";

		public static final String C_ID_COL = "c_id";
		public static final String C_USER_ID_COL = "c_user_id";
		public static final String C_NAME_COL = "c_name";
		public static final String C_DESCRIPTION_COL = "c_description";
		public static final String C_ACCESS_COL = "c_access";
		public static final String C_ADMIN_COL = "c_admin";
		public static final String C_NB_MEMBER_COL = "c_nb_member";
		/**
		 * The column strings put "chat" before the action, as in c_allow_chat_add, although the
		 * constant names put it after.
		 */
		public static final String C_ALLOWADD_COL = "c_allow_add";
		public static final String C_ALLOWSHOW_COL = "c_allow_show";
		public static final String C_ALLOWADD_CHAT_COL = "c_allow_chat_add";
		public static final String C_ALLOWSHOW_CHAT_COL = "c_allow_chat_show";
		public static final String C_UPDATED_COL = "c_updated";

	}

	/**
	 * Column names for the per-user hunt table.
	 */
	public static class HuntTable {

		public static final String TABLE_NAME = "tb_hunt";

		public static final String C_ID_COL = "c_id";
		public static final String C_USER_ID_COL = "c_user_id";
		public static final String C_NAME_COL = "c_name";
		public static final String C_DESCRIPTION_COL = "c_description";
		public static final String C_ACCESS_COL = "c_access";
		public static final String C_ADMIN_COL = "c_admin";
		public static final String C_NB_PARTICIPANT_COL = "c_nb_participant";
		/**
		 * Start and end dates are INTEGER columns.
		 */
		public static final String C_START_DATE = "c_start_date";
		public static final String C_END_DATE = "c_end_date";
		public static final String C_MEETING_ADDRESS = "c_meeting_address";
		public static final String C_MEETING_LAT = "c_meeting_lat";
		public static final String C_MEETING_LON = "c_meeting_lon";
		public static final String C_ALLOWADD_COL = "c_allow_add";
		public static final String C_ALLOWSHOW_COL = "c_allow_show";
		public static final String C_ALLOWADD_CHAT_COL = "c_allow_chat_add";
		public static final String C_ALLOWSHOW_CHAT_COL = "c_allow_chat_show";
		public static final String C_UPDATED_COL = "c_updated";

	}
	/**
	 * Shares every column string with HuntTable and adds c_subscribers and c_photo; the tables
	 * stay separate because their names differ.
	 */
	public static class AgendaTable {

		public static final String TABLE_NAME = "tb_agenda";

		public static final String C_ID_COL = "c_id";
		public static final String C_USER_ID_COL = "c_user_id";
		public static final String C_NAME_COL = "c_name";
		public static final String C_DESCRIPTION_COL = "c_description";
		public static final String C_ACCESS_COL = "c_access";
		public static final String C_ADMIN_COL = "c_admin";
		public static final String C_NB_PARTICIPANT_COL = "c_nb_participant";
		public static final String C_START_DATE = "c_start_date";
		public static final String C_END_DATE = "c_end_date";
		public static final String C_MEETING_ADDRESS = "c_meeting_address";
		public static final String C_MEETING_LAT = "c_meeting_lat";
		public static final String C_MEETING_LON = "c_meeting_lon";
		public static final String C_SUBSCRIBERS_COL = "c_subscribers";
		public static final String C_PHOTO_COL = "c_photo";
		public static final String C_ALLOWADD_COL = "c_allow_add";
		public static final String C_ALLOWSHOW_COL = "c_allow_show";
		public static final String C_ALLOWADD_CHAT_COL = "c_allow_chat_add";
		public static final String C_ALLOWSHOW_CHAT_COL = "c_allow_chat_show";
		public static final String C_UPDATED_COL = "c_updated";

	}
	
	/**
	 * Column names for the per-user favorite table, keyed on c_id and c_user_id.
	 */
	public static class FavoriteTable {

		public static final String TABLE_NAME = "tb_favorite";

		public static final String C_ID_COL = "c_id";
		public static final String C_USER_ID_COL = "c_user_id";
		public static final String C_NAME_COL = "c_name";
		public static final String C_LEGEND = "c_legend";
		/**
		 * Stored as INTEGER by onCreate.
		 */
		public static final String C_COLOR = "c_color";
		public static final String C_CATEGORY = "c_category";
		public static final String C_TREE = "c_tree";
		public static final String C_SHARING_COL = "c_sharing";
		public static final String C_GROUPS_COL = "c_groups";
		public static final String C_HUNTS_COL = "c_hunts";
		public static final String C_SHAREUSERS = "c_shareusers";
		public static final String C_CARD = "c_card";
		public static final String C_ANIMAL = "c_animal";
		public static final String C_SPECIFIC = "c_specific";
		/**
		 * The column is spelled c_attchments, so queries must use that exact string, best through
		 * this constant.
		 */
		public static final String C_ATTCHMENTS = "c_attchments";
		public static final String C_DEFAULT = "c_default";
		public static final String C_UPDATED_COL = "c_updated";
	}
	
	/**
	 * Column names for saved addresses, keyed on c_id and c_user_id.
	 */
	public static class FavoriteAddressTable {

		public static final String TABLE_NAME = "tb_favorite_address";

		public static final String C_ID_COL = "c_id";
		public static final String C_USER_ID_COL = "c_user_id";
		public static final String C_TITLE_COL = "c_title";
		public static final String C_FAVORITE = "c_favorite";
		public static final String C_LAT = "c_lat";
		/**
		 * The constant is named LNG but its value is c_lon, which is the column name created in
		 * the table.
		 */
		public static final String C_LNG = "c_lon";
		
	}
	
	/**
	 * Names for the dog breed lookup, id to name.
	 */
	public static class DogBreedTable {

		public static final String TABLE_NAME = "tb_dog_breed";

		public static final String C_ID_COL = "c_id";
		public static final String C_NAME_COL = "c_name";

	}
	
	/**
	 * Names for the dog type lookup, id to name.
	 */
	public static class DogTypeTable {

		public static final String TABLE_NAME = "tb_dog_type";

		public static final String C_ID_COL = "c_id";
		public static final String C_NAME_COL = "c_name";

	}
	
	/**
	 * Names for the weapon brand lookup, id to name.
	 */
	public static class WeaponBrandTable {

		public static final String TABLE_NAME = "tb_weapon_brand";

		public static final String C_ID_COL = "c_id";
		public static final String C_NAME_COL = "c_name";

	}
	
	/**
	 * Names for the weapon calibre lookup, id to name.
	 */
	public static class WeaponCalibreTable {

		public static final String TABLE_NAME = "tb_weapon_calibre";

		public static final String C_ID_COL = "c_id";
		public static final String C_NAME_COL = "c_name";

	}

}
