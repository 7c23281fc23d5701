/*
 * Turns a publication being created into a PendingPublication record holding the endpoint URL,
 * location, caption, tags, colour and creation time. Text-only publications carry a JSON body that
 * createJSON builds from the publication and the sharing preferences. Photo and video publications
 * instead carry the media path and the sharing values as separate fields. Both methods return null
 * rather than throwing when input is missing or building fails.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.text.TextUtils;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.EmojiTextUtils;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.syncadapter.provider.PendingPublication;

import java.util.UUID;

import org.json.JSONObject;

public class PublierHelper {

	private PendingPublication pendingPost;
	
	/**
	 * Builds {"publication": {...}} with content, a fresh guid, creation time, colour id, group,
	 * hunt and user id lists, sharing and geolocation sub-objects, and the legend when it is
	 * non-empty. Any exception is printed and makes the method return null.
	 */
	private static JSONObject createJSON(MainActivity mActivity, Publications mPublications) {
		try {
			 JSONObject _root        = new JSONObject();
		        JSONObject _publication = new JSONObject();
		        JSONObject sharing      = new JSONObject();
		        JSONObject geolocation  = new JSONObject();

		        // These preferences are read with a null default, and an empty or missing value
		        // becomes "[]" below. The lists are put as strings, so the JSON holds the text of
		        // each list rather than a nested array.
		        String  _observationArray   =   PreferenceUtils.getString("publication_group_ids", null, mActivity);
		        String  _observationHuntArray   =   PreferenceUtils.getString("publication_hunt_ids", null, mActivity);
		        String  _userObservationArray   =   PreferenceUtils.getString("publication_person_ids", null, mActivity);

		        // put root level data into jsonobject
		        _root.put("publication", _publication);


		        // publication level data
		        _publication.put("content", EmojiTextUtils.encodeEmoji(mPublications.getContent()));
		        String identifer = UUID.randomUUID().toString();
		        _publication.put("guid", identifer);
		        _publication.put("created",DateUtils.getCurrentFrDateTime());

		        if(mPublications.getColor() != null )
		        	_publication.put("publicationcolor",String.valueOf(mPublications.getColor().id));
		        else 
		        	_publication.put("publicationcolor","");
		        
		        if(TextUtils.isEmpty(_observationArray)){
		            _publication.put("groups","[]");
		        }else{
		            _publication.put("groups",_observationArray);
		        }
		        if(TextUtils.isEmpty(_observationHuntArray)){
		            _publication.put("hunts","[]");
		        }else{
		            _publication.put("hunts",_observationHuntArray);
		        }
		        if( TextUtils.isEmpty(_userObservationArray) ){
		            _publication.put("users","[]");
		        }else{
		            _publication.put("users",_userObservationArray);
		        }

		        // The nested objects are added while still empty. Because org.json keeps a
		        // reference to them, the sharing and geolocation fields put later still appear in
		        // the output.
		        _publication.put("sharing", sharing);
		        _publication.put("geolocation", geolocation);

		        if( !TextUtils.isEmpty(mPublications.getLegend())){
		        	_publication.put("legend", mPublications.getLegend());
		        }

		        // sharing data
		        String _exclu = PreferenceManager.getWithOutID(mActivity);

		        // Excluded ids fall back to "[]" when the stored value is empty or is the literal
		        // text "null".
		        if( !TextUtils.isEmpty(_exclu) && !_exclu.equals("null"))
		            sharing.put("withouts",_exclu);
		        else
		            sharing.put("withouts","[]");

		        String _share =   PreferenceManager.getPublicationSettingShareOption(mActivity);

		        // An empty share option defaults to "0".
		        if(TextUtils.isEmpty(_share))
		            _share  =   "0";

		        sharing.put("share",_share);

		        //Geo data
		        geolocation.put("longitude", mPublications.getLongi());
		        geolocation.put("latitude", mPublications.getLati());
		        geolocation.put("altitude", mPublications.getAltitude());
		        geolocation.put("address", mPublications.getAddress());


				return _root;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}	
	
	/**
	 * Returns null when either argument is null or when any step throws. The record's id is its
	 * own random UUID, separate from the guid placed inside a text publication's JSON.
	 */
	public static PendingPublication createPublicationObject(MainActivity mActivity, Publications mPublications){
		
		if( mPublications == null || mActivity == null) return null;
		
		PendingPublication pendingPost	=	null;
		try {
			pendingPost						=	new PendingPublication();
			String	URL						=	mActivity.getString(R.string.getpublications_url);
			
			String identifer = UUID.randomUUID().toString();
			
			pendingPost.setId(identifer);
			pendingPost.setUrlString(URL);
			pendingPost.setAddress(mPublications.getAddress());
			pendingPost.setLat(mPublications.getLati());
			pendingPost.setLon(mPublications.getLongi());
			pendingPost.setAltitude(mPublications.getAltitude());
			pendingPost.setLegend(mPublications.getLegend());
			pendingPost.setTags(mPublications.getTag());
			pendingPost.setCreatedTime(DateUtils.getCurrentFrDateTime());
			
			if( mPublications.getColor() != null )
				pendingPost.setColor(String.valueOf(mPublications.getColor().id));			
			
			// A null or empty media type marks a text publication. If createJSON returns null,
			// toString throws and the catch turns the whole result into null.
			if(TextUtils.isEmpty(mPublications.getMediaType()) ) {  // simple publication
				JSONObject contentObject = 	createJSON(mActivity, mPublications);
				pendingPost.setContent(contentObject.toString());
				pendingPost.setType("MESSAGE_TYPE");
			} else {  // image or video publication
				pendingPost.setFileName(mPublications.getMediaPath());
				pendingPost.setContent(EmojiTextUtils.encodeEmoji(mPublications.getContent()));
				pendingPost.setShare(PreferenceManager.getPublicationSettingShareOption(mActivity));
				pendingPost.setWithouts(PreferenceManager.getWithOutID(mActivity));
				// Unlike createJSON, group and hunt ids here default to an empty string and are
				// stored without substituting "[]".
				pendingPost.setPublicationGroup(PreferenceUtils.getString("publication_group_ids", "", mActivity));
				pendingPost.setPublicationChasse((PreferenceUtils.getString("publication_hunt_ids", "", mActivity)));
				
				// Only a case-insensitive match with PHOTO_TYPE gives a photo; any other non-empty
				// media type is treated as video.
				if(mPublications.getMediaType().equalsIgnoreCase(Publications.PHOTO_TYPE)){
			    	pendingPost.setType("PHOTO_TYPE");
			    }else{
			    	pendingPost.setType("VIDEO_TYPE");
			    }
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			pendingPost	=	null;
		}
		
		return pendingPost;
	}

}
