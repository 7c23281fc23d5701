/*
 * Singleton facade whose data methods each forward to one CacheDatabaseProvider, grouped by kind
 * of cached data: publications, shapes, schema version, distributors, groups, hunts, addresses,
 * favorites, colors, profile lists and agenda. It keeps no state beyond that provider, so results
 * and failures are the provider's own. Update methods take a JSONArray and return the provider's
 * boolean; publications, shapes and distributors also pass a reset flag through unchanged.
 */
package fr.elnobex.naturapass.database;

import android.net.Uri;

import fr.jaldalia.siti.providers.CacheDatabaseProvider;

import org.json.JSONArray;

public class CommonCacheDB {
	private static CommonCacheDB commonDB = null;
	private Uri uri = null;
	private CacheDatabaseProvider provider;

	private CommonCacheDB() {
		uri = Uri.parse("content://fr.jaldalia.siti.cache.database/tb_shape");
		provider = new CacheDatabaseProvider();
	}

	/**
	 * Lazily creates the single instance; later calls return the same one.
	 */
	public static CommonCacheDB getInstance() {
		if (commonDB == null) {
			commonDB = new CommonCacheDB();
		}

		return commonDB;
	}

	// 1. PUBLICATION
	/** For Publications */
	public boolean updateAllPublicationsOnMap(JSONArray sql, boolean isReset) {
		return provider.updateAllPublicationsOnMap(sql, isReset);
	}

	/**
	 * Clears cached publications through the provider; besides this, only distributors have a
	 * delete method here.
	 */
	public void deleteAllPublicationOnMap() {
		provider.deleteAllPublicationOnMap();
	}

	public int getLastPostId() {
		return provider.getLastPostId();
	}

	public long getLastUpdatedTimePublication() {
		return provider.getLastUpdatedTimePublication();
	}

	public String getAllPublicationId() {
		return provider.getAllPublicationId();
	}

	// 2. SHAPE
	/** For Shape */
	public boolean updateAllShapeOnMap(JSONArray sql, boolean isReset) {
		return provider.updateAllShapeOnMap(sql, isReset);
	}

	public long getLastUpdatedTimeShape() {
		return provider.getLastUpdatedTimeShape();
	}

	public String getAllShapeId() {
		return provider.getAllShapeId();
	}

	// 3. DATABASE VERSION
	public boolean upgradeDB(JSONArray sql, String ver) {
		// The version string is handed to the provider together with the array.
		return provider.upgradeDB(sql, ver);
	}

	public String getLastVersion() {
		return provider.getLastVersion();
	}

	// 4. DISTRIBUTOR

	public boolean updateAllDistributors(JSONArray insertSql, boolean isReset) {
		return provider.updateAllDistributors(insertSql, isReset);
	}

	public long getLastUpdatedTimeDistributor() {
		return provider.getLastUpdatedTimeDistributor();
	}

	public void deleteAllDistributors() {
		provider.deleteAllDistributors();
	}

	// 5. GROUP

	public long getLastUpdatedTimeGroup() {
		return provider.getLastUpdatedTimeGroup();
	}

	public String getAllGroupId() {
		return provider.getAllGroupId();
	}

	/**
	 * Groups, hunts, addresses, favorites, colors, profile lists and agenda take no reset flag.
	 */
	public boolean updateAllGroup(JSONArray sql) {
		return provider.updateAllGroup(sql);
	}

	// 5'. HUNT

	public long getLastUpdatedTimeHunt() {
		return provider.getLastUpdatedTimeHunt();
	}

	public String getAllHuntId() {
		return provider.getAllHuntId();
	}

	public boolean updateAllHunt(JSONArray sql) {
		return provider.updateAllHunt(sql);
	}

	// 6. ADDRESS

	public String getAllAddressId() {
		return provider.getAllAddressId();
	}

	public boolean updateAllAddress(JSONArray sql) {
		return provider.updateAllAddress(sql);
	}

	// 7. FAVORITE

	public long getLastUpdatedTimeFavorite() {
		return provider.getLastUpdatedTimeFavorite();
	}

	public String getAllFavoriteId() {
		return provider.getAllFavoriteId();
	}

	public boolean updateAllFavorite(JSONArray sql) {
		return provider.updateAllFavorite(sql);
	}

	// 8. COLOR

	public String getAllColorId() {
		return provider.getAllColorId();
	}

	public boolean updateAllColor(JSONArray sql) {
		return provider.updateAllColor(sql);
	}

	// 9. BREED
	public boolean updateAllBreed(JSONArray sql) {
		// Breed, dog type, brand and calibre all forward to the same updateAllProfileData call, so
		// they differ only in the array the caller passes.
		return provider.updateAllProfileData(sql);
	}

	// 10. DOGTYPE
	public boolean updateAllDogType(JSONArray sql) {
		// Same provider call as updateAllBreed.
		return provider.updateAllProfileData(sql);
	}

	// 11. BRAND
	public boolean updateAllBrand(JSONArray sql) {
		// Same provider call as updateAllBreed.
		return provider.updateAllProfileData(sql);
	}

	// 12. CALIBRE
	public boolean updateAllCalibre(JSONArray sql) {
		// Same provider call as updateAllBreed.
		return provider.updateAllProfileData(sql);
	}

	/**
	 * Agenda has its own provider method and no reset flag.
	 */
	public boolean updateAllAgenda(JSONArray sql) {
		return provider.updateAllAgenda(sql);
	}
}
