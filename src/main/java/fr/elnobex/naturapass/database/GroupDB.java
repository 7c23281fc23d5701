/*
 * Keeps a per-user local cache of group records behind a content URI, turning MesGroupItem objects
 * into column values and back. Every read, update and single delete filters on c_user_id, using
 * the provider's current user id. The one exception is deleteAll, which passes no selection. add
 * checks for an existing row through get(int) and then either inserts or hands off to update, so
 * both write paths set the same columns.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.jaldalia.siti.providers.CacheDatabaseProvider;

import java.util.ArrayList;

/**
 * Reached only through getInstance, so every caller shares one provider and one URI.
 */
public class GroupDB {

	private static GroupDB db = null;

	/**
	 * Every query, insert, update and delete in this class targets this single table URI.
	 */
	private Uri uri = Uri.parse("content://fr.jaldalia.siti.cache.database/tb_group");
	private CacheDatabaseProvider provider;
	
	private GroupDB(){
		provider = new CacheDatabaseProvider();
	}
	
	/**
	 * Creates the shared instance on the first call and returns that same object on later calls.
	 */
	public static GroupDB getInstance(){
		if ( db == null)
			db = new GroupDB();
		return db;
	}
	
	/**
	 * Upserts a group for the current user and returns the new row id after an insert, or the
	 * result of update when the group is already cached.
	 */
	public int add(MesGroupItem mesGroupItem) {

		ContentValues values = new ContentValues();
		
		values.put("c_id", mesGroupItem.getGroupID());
		values.put("c_user_id", provider.getCurrentUserId());
		
		values.put("c_name", mesGroupItem.getGroupName());
		values.put("c_description", mesGroupItem.getDesc());
		
		values.put("c_access", mesGroupItem.getAccess());
		// un accès abonné de 3 correspond à un administrateur
		values.put("c_admin", mesGroupItem.getSubscriberAccess() == 3 ?  1 : 0);
		
		values.put("c_allow_show", mesGroupItem.getAllowshow());
		values.put("c_allow_add", mesGroupItem.getAllowAdd());
	
		values.put("c_allow_chat_show", mesGroupItem.getAllowshowChat());
		values.put("c_allow_chat_add", mesGroupItem.getAllowAddChat());		

		values.put("c_nb_member", mesGroupItem.getNbSubscribers());
		// Both add and update reset c_updated to 0, so a group written here reads back with an
		// update time of 0.
		values.put("c_updated", 0);
		
		// The existing-row check is scoped to the current user, so the same c_id cached under
		// another user still leads to an insert.
		MesGroupItem groupItem = get(mesGroupItem.getGroupID());
		
		int groupId = -1;
		if(groupItem == null  ) {
			Uri insertUri = provider.insert(uri, values);
			// The inserted row id is read from the last segment of the returned URI. If that
			// segment is not a number, the exception is swallowed and -1 is returned.
			String insertId = insertUri.getLastPathSegment();
			try {
				groupId = Integer.parseInt(insertId);
			} catch (Exception ex) {
	
			}
		} else {
			groupId = update(mesGroupItem);
		}

		return groupId;
	}
	
	/**
	 * Rewrites every column except c_id on the row matching the group id and current user. If the
	 * provider throws, it returns -1.
	 */
	public int update(MesGroupItem mesGroupItem) {
		ContentValues values = new ContentValues();
		
	
		values.put("c_user_id", provider.getCurrentUserId());
		
		values.put("c_name", mesGroupItem.getGroupName());
		values.put("c_description", mesGroupItem.getDesc());
		
		values.put("c_access", mesGroupItem.getAccess());
		// Same admin mapping as in add: subscriber access 3 gives c_admin 1, and any other value,
		// for example 2, gives 0.
		values.put("c_admin", mesGroupItem.getSubscriberAccess() == 3 ?  1 : 0);
		
		values.put("c_allow_show", mesGroupItem.getAllowshow());
		values.put("c_allow_add", mesGroupItem.getAllowAdd());
		
		values.put("c_allow_chat_show", mesGroupItem.getAllowshowChat());
		values.put("c_allow_chat_add", mesGroupItem.getAllowAddChat());
		
		values.put("c_nb_member", mesGroupItem.getNbSubscribers());
		values.put("c_updated", 0);

		int groupId = -1;
		
		try{
			
			// Both selection arguments are passed as strings through string concatenation.
			groupId = provider.update(
					uri,
					values,
					"c_id=? AND c_user_id=?",
					new String[] { mesGroupItem.getGroupID() + "", provider.getCurrentUserId() +"" });

		}catch(Exception e){
			e.printStackTrace();
		}
		
		return groupId;
	}

	/**
	 * Returns the current user's cached group with this id, or null when no row matches or the
	 * query throws.
	 */
	public MesGroupItem get(int groupId) {

		MesGroupItem mesGroupItem = null;
		
		try {

			// The setters below read columns by position, so this projection order must stay the
			// same as the indexes used after it.
			Cursor cursor = provider.query(
					uri,
					new String[] { "c_id",
							"c_user_id",

							"c_name",
							"c_description", 

							"c_access",
							"c_admin",
							
							"c_allow_add",
							"c_allow_show",
							
							"c_nb_member",
							
							"c_updated",

							"c_allow_chat_add",
							"c_allow_chat_show"},
							"c_id=? AND c_user_id=?",
							new String[] { groupId + "", provider.getCurrentUserId()+ ""}, null);

			// On a new cursor, moveToNext lands on the first row. Only that first match is used.
			if (cursor.moveToNext()) {
				mesGroupItem = new MesGroupItem();
				mesGroupItem.setGroupID(cursor.getInt(0));
				mesGroupItem.setOwnerId(cursor.getInt(1));
				mesGroupItem.setGroupName(cursor.getString(2));
				mesGroupItem.setDesc(cursor.getString(3));
				mesGroupItem.setAccess(cursor.getInt(4));
				mesGroupItem.setIsAdmin(cursor.getInt(5));
				// Index 6 is c_allow_add and index 7 is c_allow_show, the reverse of the order add
				// writes them in. The same applies to the chat pair at 10 and 11.
				mesGroupItem.setAllowAdd(cursor.getInt(6));
				mesGroupItem.setAllowshow(cursor.getInt(7));
				mesGroupItem.setNbSubscribers(cursor.getInt(8));
				mesGroupItem.setUpdateTime(cursor.getLong(9));
				
				mesGroupItem.setAllowAddChat(cursor.getInt(10));
				mesGroupItem.setAllowshowChat(cursor.getInt(11));
			}
			
			// The cursor is closed only on the normal path. An exception thrown while reading rows
			// skips this close.
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return mesGroupItem;
	}
	
	//récupérer les groupes de l'utilisateur courant
	public ArrayList<MesGroupItem> get() {

		// Stays empty when the user has no cached groups or when the query fails.
		ArrayList<MesGroupItem> list = new ArrayList<MesGroupItem>();

		try{
			
			Cursor cursor = provider.query(
					uri,
					new String[] { "c_id",
							"c_user_id",
							
							"c_name",
							"c_description", 
							
							"c_access",
							"c_admin",
							
							"c_allow_add",
							"c_allow_show",
							
							"c_nb_member",
							
							"c_updated",
							
							"c_allow_chat_add",
							"c_allow_chat_show" },
									"c_user_id=?", new String[] { provider.getCurrentUserId()+"" }, null);
	
			// moveToFirst returns false on an empty result, so the do-while body never runs on a
			// row that does not exist.
			if (cursor.moveToFirst()) {
				do {
					MesGroupItem mesGroupItem = new MesGroupItem();
					mesGroupItem.setGroupID(cursor.getInt(0));
					mesGroupItem.setOwnerId(cursor.getInt(1));
					mesGroupItem.setGroupName(cursor.getString(2));
					mesGroupItem.setDesc(cursor.getString(3));
					mesGroupItem.setAccess(cursor.getInt(4));
					mesGroupItem.setIsAdmin(cursor.getInt(5));
					
					mesGroupItem.setAllowAdd(cursor.getInt(6));
					mesGroupItem.setAllowshow(cursor.getInt(7));
					
					mesGroupItem.setNbSubscribers(cursor.getInt(8));
					mesGroupItem.setUpdateTime(cursor.getLong(9));
					
					mesGroupItem.setAllowAddChat(cursor.getInt(10));
					mesGroupItem.setAllowshowChat(cursor.getInt(11));
					
					// Adding group to list
					list.add(mesGroupItem);
					
				} while (cursor.moveToNext());
			}
			
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Returns the current user's groups whose name contains the given text anywhere.
	 */
	public ArrayList<MesGroupItem> get(String groupName) {

		ArrayList<MesGroupItem> list = new ArrayList<MesGroupItem>();
		
		try {
			
			// The text is wrapped in wildcards for LIKE. For example, "club" becomes "%club%" and
			// matches "Le club des amis".
			groupName = "%" + groupName+"%";

			Cursor cursor = provider.query(
					uri,
					new String[] { "c_id",
							"c_user_id",
							
							"c_name",
							"c_description", 
							
							"c_access",
							"c_admin",
							
							"c_allow_add",
							"c_allow_show",
							
							"c_nb_member",
							
							"c_updated",
							
							"c_allow_chat_add",
							"c_allow_chat_show" },
							
							"c_user_id=? AND c_name LIKE ?",
							new String[] { provider.getCurrentUserId()+"", groupName}, null);

			if (cursor.moveToFirst()) {
				do {
					MesGroupItem mesGroupItem = new MesGroupItem();
					mesGroupItem.setGroupID(cursor.getInt(0));
					mesGroupItem.setOwnerId(cursor.getInt(1));
					mesGroupItem.setGroupName(cursor.getString(2));
					mesGroupItem.setDesc(cursor.getString(3));
					mesGroupItem.setAccess(cursor.getInt(4));
					mesGroupItem.setIsAdmin(cursor.getInt(5));
					mesGroupItem.setAllowAdd(cursor.getInt(6));
					mesGroupItem.setAllowshow(cursor.getInt(7));
					mesGroupItem.setNbSubscribers(cursor.getInt(8));
					mesGroupItem.setUpdateTime(cursor.getLong(9));
					
					mesGroupItem.setAllowAddChat(cursor.getInt(10));
					mesGroupItem.setAllowshowChat(cursor.getInt(11));
					
					// Adding group to list
					list.add(mesGroupItem);
				} while (cursor.moveToNext());
			}
			
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return list;
	}
	
	/**
	 * Returns the current user's groups where they are admin or hold the add right (true) or the
	 * show right (false).
	 */
	public ArrayList<MesGroupItem> get(boolean isAllowAdd) {

		ArrayList<MesGroupItem> list = new ArrayList<MesGroupItem>();
		
		// This fragment is appended after "c_user_id=? ", so it needs its leading AND to form a
		// valid selection.
		String QUERY = "";
		
		// groupes où l'utilisateur est admin ou a le droit d'ajouter / de voir
		if (isAllowAdd)
			QUERY = "AND (c_admin=1 OR c_allow_add=1)";
		else
			QUERY = "AND (c_admin=1 OR c_allow_show=1)";

		try {
			
			// The combined selection reads, for example, "c_user_id=? AND (c_admin=1 OR
			// c_allow_add=1)". Only the user id is bound as an argument.
			Cursor cursor = provider.query(
					uri,
					new String[] { "c_id",
							"c_user_id",
							
							"c_name",
							"c_description", 
							
							"c_access",
							"c_admin",
							
							"c_allow_add",
							"c_allow_show",
							
							"c_nb_member",
							"c_updated",
							
							"c_allow_chat_add",
							"c_allow_chat_show"},
							
							"c_user_id=? " + QUERY,
							
							new String[] { provider.getCurrentUserId() +""}, null);

			if (cursor.moveToFirst()) {
				do {
					MesGroupItem mesGroupItem = new MesGroupItem();
					mesGroupItem.setGroupID(cursor.getInt(0));
					mesGroupItem.setOwnerId(cursor.getInt(1));
					mesGroupItem.setGroupName(cursor.getString(2));
					mesGroupItem.setDesc(cursor.getString(3));
					mesGroupItem.setAccess(cursor.getInt(4));
					mesGroupItem.setIsAdmin(cursor.getInt(5));
					mesGroupItem.setAllowAdd(cursor.getInt(6));
					mesGroupItem.setAllowshow(cursor.getInt(7));
					mesGroupItem.setNbSubscribers(cursor.getInt(8));
					mesGroupItem.setUpdateTime(cursor.getLong(9));
					
					mesGroupItem.setAllowAddChat(cursor.getInt(10));
					mesGroupItem.setAllowshowChat(cursor.getInt(11));
					
					// Adding group to list
					list.add(mesGroupItem);
				} while (cursor.moveToNext());
			}
			
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Counts the current user's cached groups with a count(*) projection. Unlike the other reads,
	 * a provider exception here is not caught.
	 */
	public int getTotalRowsinTable() {

		int count = 0;
		
		Cursor cursor = provider.query(uri, new String[] { "count(*)" }, "c_user_id=?", new String[] { provider.getCurrentUserId()+""}, null);

		// A count(*) query normally returns one row. The zero-row branch just closes the cursor
		// and leaves the count at 0.
		if (cursor.getCount() == 0) {
			cursor.close();
		} else {
			cursor.moveToFirst();
			count = cursor.getInt(0);
			cursor.close();
		}

		return count;
	}

	/**
	 * Passes no selection, so it deletes every cached group for all users and returns the number
	 * of rows the provider reports as removed.
	 */
	public int deleteAll() {
		int nbGroupsDeleted = provider.delete(uri, null, null);
		return nbGroupsDeleted;
	}

	public int delete(int groupId) {
		// Removes only the current user's copy of the group and returns the provider's delete
		// result.
		return provider.delete(uri, "c_id=? AND c_user_id=?", new String[]{groupId+"",  provider.getCurrentUserId()+""});
	}
}
