/*
 * Caches hunts for the signed-in user in two tables behind a content provider: a hunt table and an
 * agenda table that also stores subscriber access and a photo. Each write or delete on the hunt
 * table first applies the same change to the agenda row with the same c_id. Every query, update
 * and per-id delete is limited to provider.getCurrentUserId(); only deleteAll is not. Dates are
 * kept in the tables as the DateUtils millisecond value divided by 1000, and multiplied by 1000
 * again when rows are turned back into MesLounges objects.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.common.DateUtils;
import fr.jaldalia.siti.providers.CacheDatabaseProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Single shared instance giving access to both cache tables through one CacheDatabaseProvider.
 */
public class HuntDB {
	/**
	 * Set by the first getInstance call; every later call returns the same object.
	 */
	private static HuntDB db = null;
	/**
	 * Content URI of the hunt table; the agenda methods parse their own local URI for the agenda
	 * table instead.
	 */
	private Uri uri = Uri.parse("content://fr.jaldalia.siti.cache.database/tb_hunt");
	private CacheDatabaseProvider provider = new CacheDatabaseProvider();
	
	
	private HuntDB(){}
	
	
	/**
	 * Creates the instance on first use only, so callers always share one provider and table URI.
	 */
	public static HuntDB getInstance() {
		 if (db == null) {

			 db = new HuntDB();

        }
       return db;
    }
	
	/**
	 * Writes or refreshes the agenda copy, then inserts the hunt row if get(id) finds none for the
	 * current user, or updates it otherwise. Returns the new row id on insert, the update result
	 * on update, or -1 if either step throws.
	 */
	public int add(MesLounges mesLounges) {
		
		//On l'ajoute à la table agenda
		addAgenda(mesLounges);
		
		ContentValues values = new ContentValues();
		values.put("c_id", mesLounges.getLoungeId());
		values.put("c_user_id", provider.getCurrentUserId());
		
		values.put("c_name", 	 mesLounges.getLoungeName());
		values.put("c_description", 	 mesLounges.getDescription());
		values.put("c_admin", 	 mesLounges.getIsAdmin());
		values.put("c_access", 	 mesLounges.getAccess());
		values.put("c_nb_participant", 	 mesLounges.getNbParticipants());
		// Stores the parsed date divided by 1000; get multiplies by 1000 before formatting, so a
		// stored 1700000000 is formatted from 1700000000000.
		values.put("c_start_date",    	 DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", mesLounges.getMeetingDate()) / 1000);
		values.put("c_end_date",    	 DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", mesLounges.getEndDate())  / 1000);
		values.put("c_meeting_address", 	 mesLounges.getMeetingAddress());
		
		values.put("c_meeting_lat", mesLounges.getMeetingLatDouble());
		values.put("c_meeting_lon", mesLounges.getMeetingLonDouble()); //Longitude of meeting point
		
		// Always written as 0; get reads this column back through setUpdateTime.
		values.put("c_updated", 	 0);
		
		values.put("c_allow_add", 	 mesLounges.getAllowAdd());
		values.put("c_allow_show", 	 mesLounges.getAllowshow());
		
		values.put("c_allow_chat_add", 	 mesLounges.getAllowAddChat());
		values.put("c_allow_chat_show", 	 mesLounges.getAllowshowChat());
		
		// The lookup is scoped to the current user, so the same c_id cached for another user still
		// leads to an insert here.
		MesLounges existing = get(mesLounges.getLoungeId());

		int rowID=-1;
		try {
		// When the row exists, update runs updateAgenda again, so the agenda row is written a
		// second time after addAgenda.
		if(existing==null){
			Uri rsUri = provider.insert(uri, values);
			// The insert result URI ends with the new row id; Integer.parseInt fails on a
			// non-numeric segment and the catch then leaves -1.
			String id = rsUri.getLastPathSegment();
			rowID=Integer.parseInt(id);
		}else{
			rowID = update(mesLounges);
		}
			
		} catch (Exception e) { }

		return rowID;
	}
	
	/**
	 * Overwrites the hunt row matching the lounge id and current user, after updating the agenda
	 * row the same way. c_id is left out of the values, so the key never changes. Returns the
	 * provider's update result, or -1 if it throws.
	 */
	public int update(MesLounges mesLounges) {
		
		//Update it in the agenda table
		updateAgenda(mesLounges);
		
		ContentValues values = new ContentValues();
		
		values.put("c_user_id", provider.getCurrentUserId());

		values.put("c_name", 	 mesLounges.getLoungeName());
		values.put("c_description", 	 mesLounges.getDescription());
		values.put("c_admin", 	 mesLounges.getIsAdmin());
		values.put("c_access", 	 mesLounges.getAccess());
		values.put("c_nb_participant", 	 mesLounges.getNbParticipants());
		values.put("c_start_date",    	 DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", mesLounges.getMeetingDate()) / 1000);
		values.put("c_end_date",    	 DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", mesLounges.getEndDate()) / 1000);
		values.put("c_meeting_address", 	 mesLounges.getMeetingAddress());
		values.put("c_meeting_lat", mesLounges.getMeetingLatDouble());
		values.put("c_meeting_lon", mesLounges.getMeetingLonDouble()); //Longitude of meeting point
		values.put("c_updated", 	 0);
		
		values.put("c_allow_add", 	 mesLounges.getAllowAdd());
		values.put("c_allow_show", 	 mesLounges.getAllowshow());
		
		values.put("c_allow_chat_add", 	 mesLounges.getAllowAddChat());
		values.put("c_allow_chat_show", 	 mesLounges.getAllowshowChat());
		
		int rowID = -1;
		try {

			// Both selection arguments are bound as strings, in the same order as the two
			// placeholders.
			rowID = provider.update(uri, values, "c_id=? AND c_user_id=?", new String[]{mesLounges.getLoungeId() + "", provider.getCurrentUserId()+""});
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rowID;
	}
	
	/**
	 * Reads one hunt row by id for the current user. Returns null when no row matches or the query
	 * throws.
	 */
	public MesLounges get(int id) {
		MesLounges mesLounges = null;
		
		
		try {
			
			// Column order here fixes the cursor indices used below: index 0 is c_id, 7 and 8 are
			// the dates, 16 is c_allow_chat_show.
			Cursor c = provider.query(uri, new String[] { "c_id", "c_user_id", "c_name", "c_description", "c_admin", "c_access", "c_nb_participant", 
					"c_start_date", "c_end_date", "c_meeting_address", "c_meeting_lat", "c_meeting_lon", "c_updated", 
					"c_allow_add", "c_allow_show", "c_allow_chat_add", "c_allow_chat_show"}, "c_id=? AND c_user_id =?", new String[] { id+"" , provider.getCurrentUserId()+""}, null);
			
			if (c.moveToNext()) {
				mesLounges = new MesLounges();
				
				mesLounges.setLoungeId(c.getInt(0));
				// The user id column is read as an int and kept on the object as an owner id
				// string.
				mesLounges.setOwnerId(String.valueOf(c.getInt(1)));
				mesLounges.setLoungeName(c.getString(2));
				mesLounges.setDescription(c.getString(3));
				mesLounges.setIsAdmin(c.getInt(4));
				mesLounges.setAccess(c.getInt(5));
				// Column 6 holds the value written from getNbParticipants and is read back through
				// setParticipation.
				mesLounges.setParticipation(c.getInt(6));
				long start = c.getLong(7);
				final String patternDataBase = "yyyy-MM-dd'T'HH:mm:ssZZZZ";
				// A stored 0 or negative start leaves the meeting date unset rather than
				// formatting the epoch.
				if(start>0) {
						mesLounges.setMeetingDate(DateUtils.longToStringDateTime(patternDataBase, start * 1000));
					
				}
				long end = c.getLong(8);
				if(end>0){
						mesLounges.setEndDate(DateUtils.longToStringDateTime(patternDataBase, end * 1000));
					
				}
				mesLounges.setMeetingAddress(c.getString(9));
				mesLounges.setMeetingLat(c.getDouble(10));
				mesLounges.setMeetingLon(c.getDouble(11));
				
				// Receives the c_updated value, which add and update always write as 0.
				mesLounges.setUpdateTime(c.getLong(12));
				
				mesLounges.setAllowAdd(c.getInt(13));
				mesLounges.setAllowshow(c.getInt(14));
				
				mesLounges.setAllowAddChat(c.getInt(15));
				mesLounges.setAllowshowChat(c.getInt(16));
			}
			
			// Closes the cursor once the single row has been read, whether or not one matched.
			if (null != c && !c.isClosed()) {
			    c.close();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return mesLounges;
	}
	
	/**
	 * Return current and forthcoming hunts
	 */
	public ArrayList<MesLounges> get(){
		ArrayList<MesLounges> rs = new ArrayList<MesLounges>();
		
		// Current instant in epoch seconds, the same unit stored in c_end_date, used as the lower
		// bound for hunts that have not ended.
		final long nowInSec = Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris")).getTimeInMillis() / 1000;
		
		try {
			
			// Keeps only rows whose end lies strictly after now, so a row stored with end date 0
			// is never listed.
			Cursor c = provider.query(uri, new String[] { "c_id", "c_user_id", "c_name", "c_description", 
					"c_admin", "c_access", "c_nb_participant" , 
					"c_start_date", "c_end_date" , "c_meeting_address", 
					"c_meeting_lat", "c_meeting_lon", "c_updated", 
					"c_allow_add", "c_allow_show" , "c_allow_chat_add", 
					"c_allow_chat_show"},
					"c_end_date > ? AND c_user_id = ?" ,
					new String[] { String.valueOf(nowInSec), String.valueOf(provider.getCurrentUserId())}, null);	
			
			// moveToFirst returns false on an empty result, leaving the list empty instead of
			// reading a missing row.
			if (c.moveToFirst()) {
			     do {
					MesLounges element = new MesLounges();
					
					
					element.setLoungeId(c.getInt(0));
					element.setOwnerId(String.valueOf(c.getInt(1)));
					element.setLoungeName(c.getString(2));
					element.setDescription(c.getString(3));
					element.setIsAdmin(c.getInt(4));
					element.setAccess(c.getInt(5));
					element.setParticipation(c.getInt(6));
					long start = c.getLong(7);
					final String patternDataBase = "yyyy-MM-dd'T'HH:mm:ssZZZZ";
					if(start>0){
						element.setMeetingDate(DateUtils.longToStringDateTime(patternDataBase, start * 1000));
					 
					}
					long end = c.getLong(8);
					if(end>0){
						element.setEndDate(DateUtils.longToStringDateTime(patternDataBase, end*1000));
						
					}
					element.setMeetingAddress(c.getString(9));
					element.setMeetingLat(c.getDouble(10));
					element.setMeetingLon(c.getDouble(11));
					
					element.setUpdateTime(c.getLong(12));
					
					element.setAllowAdd(c.getInt(13));
					element.setAllowshow(c.getInt(14));
					
					element.setAllowAddChat(c.getInt(15));
					element.setAllowshowChat(c.getInt(16));
					
					rs.add(element);
		
		         } while(c.moveToNext());
		     }
			
			if (null != c && !c.isClosed()) {
			    c.close();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return rs;
	}
	
	
	/**
	 * Same filter as get() plus a name match. The search text is wrapped in % on both sides, so an
	 * empty string matches every name, a null search looks for the text "null", and any % or _
	 * typed by the user acts as a wildcard.
	 */
	public ArrayList<MesLounges> get(String search){
		ArrayList<MesLounges> rs = new ArrayList<MesLounges>();
		
		final long nowInSec = Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris")).getTimeInMillis() / 1000;
		
		try {
			
			Cursor c = provider.query(uri, new String[] { "c_id", "c_user_id", "c_name", "c_description", 
					"c_admin", "c_access", "c_nb_participant" , 
					"c_start_date", "c_end_date" , "c_meeting_address", 
					"c_meeting_lat", "c_meeting_lon", "c_updated", 
					"c_allow_add", "c_allow_show" , "c_allow_chat_add", 
					"c_allow_chat_show"},
					"c_end_date > ? AND c_user_id = ? AND c_name LIKE ?" ,
					new String[] { String.valueOf(nowInSec), String.valueOf(provider.getCurrentUserId()), "%"+search+"%"}, null);	
			
			if (c.moveToFirst()) {
			     do {
					MesLounges element = new MesLounges();
					
					
					element.setLoungeId(c.getInt(0));
					element.setOwnerId(String.valueOf(c.getInt(1)));
					element.setLoungeName(c.getString(2));
					element.setDescription(c.getString(3));
					element.setIsAdmin(c.getInt(4));
					element.setAccess(c.getInt(5));
					element.setParticipation(c.getInt(6));
					long start = c.getLong(7);
					final String patternDataBase = "yyyy-MM-dd'T'HH:mm:ssZZZZ";
					if(start > 0){
						element.setMeetingDate(DateUtils.longToStringDateTime(patternDataBase, start * 1000));
					  
					}
					long end = c.getLong(8);
					if(end>0){
						element.setEndDate(DateUtils.longToStringDateTime(patternDataBase, end*1000));
					}
					element.setMeetingAddress(c.getString(9));
					element.setMeetingLat(c.getDouble(10));
					element.setMeetingLon(c.getDouble(11));
					
					element.setUpdateTime(c.getLong(12));
					
					element.setAllowAdd(c.getInt(13));
					element.setAllowshow(c.getInt(14));
					
					element.setAllowAddChat(c.getInt(15));
					element.setAllowshowChat(c.getInt(16));
					
					rs.add(element);
		
		         } while(c.moveToNext());
		     }
			
			if (null != c && !c.isClosed()) {
			    c.close();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return rs;
	}
	
	
	/**
	 * To find number of rows in the table for the current user
	 * @return row count
	 */
	public  int getTotalRowsinTable() {

		// count(*) returns one row with the number of hunt rows for the current user.
		Cursor c = provider.query(uri, new String[]{"count(*)"}, "c_user_id=?", new String[]{provider.getCurrentUserId()+""}, null);

		int rowCount = 0;

		// An empty cursor is closed and 0 is returned, without reading a value.
		if (c.getCount() == 0) {
			c.close();
		} else {
			c.moveToFirst();
			rowCount = c.getInt(0);
			c.close();
		}
		return rowCount;
	}
	
	
	/**
	 * Delete all records from table
	 */
	public int deleteAll() {
		
		return provider.delete(uri, null, null);
	}
	
	/**
	 * Deletes the agenda row before the hunt row for this id and user; the returned value covers
	 * only the hunt table.
	 */
	public int delete(int idHunt) {
		//Delete it from the table agenda
		deleteAgenda(idHunt);
		return provider.delete(uri, "c_id=? AND c_user_id=?", new String[]{idHunt + "", provider.getCurrentUserId() + ""});
	}
	
	
	/**
	 * Same current-and-forthcoming filter as get(), but reads the agenda table, which adds
	 * subscriber access and photo at indices 17 and 18.
	 */
	public ArrayList<MesLounges> getAllAgenda(){
		ArrayList<MesLounges> rs = new ArrayList<MesLounges>();
		// Local URI shadowing the hunt table field, so this query goes to the agenda table.
		Uri uri = Uri.parse("content://fr.jaldalia.siti.cache.database/tb_agenda");
		final long nowInSec = Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris")).getTimeInMillis() / 1000;
		
		try {
			
			Cursor c = provider.query(uri, new String[] { "c_id", "c_user_id", "c_name", "c_description", 
					"c_admin", "c_access", "c_nb_participant" , 
					"c_start_date", "c_end_date" , "c_meeting_address", 
					"c_meeting_lat", "c_meeting_lon", "c_updated", 
					"c_allow_add", "c_allow_show" , "c_allow_chat_add", 
					"c_allow_chat_show", "c_subscribers", "c_photo"},
					"c_end_date > ? AND c_user_id = ?" ,
					new String[] { String.valueOf(nowInSec), String.valueOf(provider.getCurrentUserId())}, null);	
			
			if (c.moveToFirst()) {
			     do {
					MesLounges element = new MesLounges();
					
					
					element.setLoungeId(c.getInt(0));
					element.setOwnerId(String.valueOf(c.getInt(1)));
					element.setLoungeName(c.getString(2));
					element.setDescription(c.getString(3));
					element.setIsAdmin(c.getInt(4));
					element.setAccess(c.getInt(5));
					element.setParticipation(c.getInt(6));
					long start = c.getLong(7);
					final String patternDataBase = "yyyy-MM-dd'T'HH:mm:ssZZZZ";
					if(start>0){
						element.setMeetingDate(DateUtils.longToStringDateTime(patternDataBase, start * 1000));
					 
					}
					long end = c.getLong(8);
					if(end>0){
						element.setEndDate(DateUtils.longToStringDateTime(patternDataBase, end*1000));
						
					}
					element.setMeetingAddress(c.getString(9));
					element.setMeetingLat(c.getDouble(10));
					element.setMeetingLon(c.getDouble(11));
					
					element.setUpdateTime(c.getLong(12));
					
					element.setAllowAdd(c.getInt(13));
					element.setAllowshow(c.getInt(14));
					
					element.setAllowAddChat(c.getInt(15));
					element.setAllowshowChat(c.getInt(16));
					
					// Column 17 holds the value written from getSubscriberAccess.
					element.setSubscriberAccess(c.getInt(17));
					
					element.setPhoto(c.getString(18));
					
					rs.add(element);
		
		         } while(c.moveToNext());
		     }
			
			if (null != c && !c.isClosed()) {
			    c.close();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return rs;
	}
	
	
	/**
	 * Reads one agenda row by id for the current user, including subscriber access and photo;
	 * returns null when none matches or the query throws.
	 */
	public MesLounges getAgenda(int id) {
		MesLounges mesLounges = null;
		Uri uri = Uri.parse("content://fr.jaldalia.siti.cache.database/tb_agenda");
		
		try {
			
			Cursor c = provider.query(uri, new String[] {  "c_id", "c_user_id", "c_name", "c_description", "c_admin", "c_access", "c_nb_participant", 
					"c_start_date", "c_end_date", "c_meeting_address", "c_meeting_lat", "c_meeting_lon", "c_updated", 
					"c_allow_add", "c_allow_show", "c_allow_chat_add", "c_allow_chat_show", "c_subscribers", "c_photo"}, "c_id=? AND c_user_id =?", new String[] { id+"", provider.getCurrentUserId()+""}, null);
			
			if (c.moveToNext()) {
				mesLounges = new MesLounges();
				
				mesLounges.setLoungeId(c.getInt(0));
				mesLounges.setOwnerId(String.valueOf(c.getInt(1)));
				mesLounges.setLoungeName(c.getString(2));
				mesLounges.setDescription(c.getString(3));
				mesLounges.setIsAdmin(c.getInt(4));
				mesLounges.setAccess(c.getInt(5));
				mesLounges.setParticipation(c.getInt(6));
				long start = c.getLong(7);
				final String patternDataBase = "yyyy-MM-dd'T'HH:mm:ssZZZZ";
				if(start>0){
						mesLounges.setMeetingDate(DateUtils.longToStringDateTime(patternDataBase, start * 1000));
				}
				long end = c.getLong(8);
				if(end>0){
						mesLounges.setEndDate(DateUtils.longToStringDateTime(patternDataBase, end * 1000));
				}
				mesLounges.setMeetingAddress(c.getString(9));
				mesLounges.setMeetingLat(c.getDouble(10));
				mesLounges.setMeetingLon(c.getDouble(11));
				
				mesLounges.setUpdateTime(c.getLong(12));
				
				mesLounges.setAllowAdd(c.getInt(13));
				mesLounges.setAllowshow(c.getInt(14));
				
				mesLounges.setAllowAddChat(c.getInt(15));
				mesLounges.setAllowshowChat(c.getInt(16));
				
				mesLounges.setSubscriberAccess(c.getInt(17));
				
				mesLounges.setPhoto(c.getString(18));
			}
			
			if (null != c && !c.isClosed()) {
			    c.close();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return mesLounges;
	}
	
	/**
	 * Inserts the agenda row when getAgenda finds none for this id and user, otherwise rewrites it
	 * through updateAgenda. Returns the inserted row id, the update result, or -1 if either step
	 * throws.
	 */
	public int addAgenda(MesLounges mesLounges) {
		
		Uri uri = Uri.parse("content://fr.jaldalia.siti.cache.database/tb_agenda");

		ContentValues values = new ContentValues();
		values.put("c_id", mesLounges.getLoungeId());
		values.put("c_user_id", provider.getCurrentUserId());
		
		values.put("c_name", 	 mesLounges.getLoungeName());
		values.put("c_description", 	 mesLounges.getDescription());
		values.put("c_admin", 	 mesLounges.getIsAdmin());
		values.put("c_access", 	 mesLounges.getAccess());
		values.put("c_nb_participant", 	 mesLounges.getNbParticipants());
		// Dates use the same divide-by-1000 storage as the hunt table so both tables are read back
		// the same way.
		values.put("c_start_date",    	 DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", mesLounges.getMeetingDate()) / 1000);
		values.put("c_end_date",    	 DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", mesLounges.getEndDate()) / 1000);
		values.put("c_meeting_address", 	 mesLounges.getMeetingAddress());
		
		values.put("c_meeting_lat", mesLounges.getMeetingLatDouble());
		values.put("c_meeting_lon", mesLounges.getMeetingLonDouble()); //Longitude of meeting point
		
		values.put("c_updated", 	 0);
		
		values.put("c_allow_add", 	 mesLounges.getAllowAdd());
		values.put("c_allow_show", 	 mesLounges.getAllowshow());
		
		values.put("c_allow_chat_add", 	 mesLounges.getAllowAddChat());
		values.put("c_allow_chat_show", 	 mesLounges.getAllowshowChat());
		
		values.put("c_subscribers", 	mesLounges.getSubscriberAccess());
		
		values.put("c_photo", 	 mesLounges.getPhoto());
		
		MesLounges existing = getAgenda(mesLounges.getLoungeId());

		int rowID=-1;
		try {
		if(existing == null){
			// The new row id is taken from the last segment of the URI returned by the insert.
			Uri rsUri = provider.insert(uri, values);
			String id = rsUri.getLastPathSegment();
			rowID = Integer.parseInt(id);
		}else{
			rowID = updateAgenda(mesLounges);
		  }
		} catch (Exception e) { }
		return rowID;
	}
	
	/**
	 * Rewrites every agenda column except c_id for the row matching the lounge id and current
	 * user, without touching the hunt table. Returns the update result, or -1 if it throws.
	 */
	public int updateAgenda(MesLounges mesLounges) {
		
		ContentValues values = new ContentValues();
		Uri uri = Uri.parse("content://fr.jaldalia.siti.cache.database/tb_agenda");
		
		values.put("c_user_id", provider.getCurrentUserId());

		values.put("c_name", 	 mesLounges.getLoungeName());
		values.put("c_description", 	 mesLounges.getDescription());
		values.put("c_admin", 	 mesLounges.getIsAdmin());
		values.put("c_access", 	 mesLounges.getAccess());
		values.put("c_nb_participant", 	 mesLounges.getNbParticipants());
		values.put("c_start_date",    	 DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", mesLounges.getMeetingDate()) / 1000);
		values.put("c_end_date",    	 DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", mesLounges.getEndDate()) / 1000);
		values.put("c_meeting_address", 	 mesLounges.getMeetingAddress());
		values.put("c_meeting_lat", mesLounges.getMeetingLatDouble());
		values.put("c_meeting_lon", mesLounges.getMeetingLonDouble()); //Longitude of meeting point
		values.put("c_updated", 	 0);
		
		values.put("c_allow_add", 	 mesLounges.getAllowAdd());
		values.put("c_allow_show", 	 mesLounges.getAllowshow());
		
		values.put("c_allow_chat_add", 	 mesLounges.getAllowAddChat());
		values.put("c_allow_chat_show", 	 mesLounges.getAllowshowChat());
		
		values.put("c_subscribers", 	mesLounges.getSubscriberAccess());
		
		values.put("c_photo", 	 mesLounges.getPhoto());
		
		int rowID = -1;
		try {

			rowID = provider.update(uri, values, "c_id=? AND c_user_id=?", new String[]{mesLounges.getLoungeId() + "", provider.getCurrentUserId()+""});
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rowID;
	}
	
	/**
	 * Deletes only the agenda row for this id and the current user and returns the provider's
	 * delete result; delete calls this before removing the hunt row.
	 */
	public int deleteAgenda(int id) {
		Uri uri = Uri.parse("content://fr.jaldalia.siti.cache.database/tb_agenda");
		return provider.delete(uri, "c_id=? AND c_user_id=?", new String[]{id + "", provider.getCurrentUserId()+""});
	}
	
}
