/*
 * Turns JSON sent by the server, and a few locally stored records, into the app's bean objects,
 * and builds several JSON strings that are sent back or stored. Every method is static and keeps
 * no state of its own. Most reads are guarded by has(), so a missing key leaves the bean's default
 * in place. Nested data reuses the smaller parsers: parsePublication calls parseComment,
 * parserObservation, parseGroupItem and parseLounges, and parserDiscussion calls parseGroupItem
 * and parseLounges. Most methods catch their own exceptions and return null or a partly filled
 * bean, but parsePublication and parsePublicationFav let a JSONException reach the caller.
 */
package fr.elnobex.naturapass.common;

import android.content.Context;
import android.text.TextUtils;

import fr.elnobex.naturapass.bean.AddressFavorite;
import fr.elnobex.naturapass.bean.Brand;
import fr.elnobex.naturapass.bean.BreedDog;
import fr.elnobex.naturapass.bean.Calibre;
import fr.elnobex.naturapass.bean.CardContent;
import fr.elnobex.naturapass.bean.CarteLocal;
import fr.elnobex.naturapass.bean.CircleShape;
import fr.elnobex.naturapass.bean.ColorItem;
import fr.elnobex.naturapass.bean.Comments;
import fr.elnobex.naturapass.bean.Conversation;
import fr.elnobex.naturapass.bean.Discussion;
import fr.elnobex.naturapass.bean.Dog;
import fr.elnobex.naturapass.bean.FriendRequest;
import fr.elnobex.naturapass.bean.FriendsList;
import fr.elnobex.naturapass.bean.Group;
import fr.elnobex.naturapass.bean.GroupValidation;
import fr.elnobex.naturapass.bean.MapPoint;
import fr.elnobex.naturapass.bean.MediaTags;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.NewsData;
import fr.elnobex.naturapass.bean.Notifications;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.ObservationCard;
import fr.elnobex.naturapass.bean.ObservationCardDetail;
import fr.elnobex.naturapass.bean.Paper;
import fr.elnobex.naturapass.bean.PolygonShape;
import fr.elnobex.naturapass.bean.PolylineShape;
import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.Receiver;
import fr.elnobex.naturapass.bean.RectangleShape;
import fr.elnobex.naturapass.bean.Shape;
import fr.elnobex.naturapass.bean.ShareUser;
import fr.elnobex.naturapass.bean.TousLesMembers;
import fr.elnobex.naturapass.bean.TypeDog;
import fr.elnobex.naturapass.bean.UserLocked;
import fr.elnobex.naturapass.bean.Weapon;
import fr.elnobex.naturapass.bean.WeaponAlbum;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.database.HuntDB;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Add speific method to parse data into specific entity
 */
public class DataParseUtils {

    /**
     * Builds a Publications from one server publication object. Unlike most parsers here, it does
     * not catch JSONException, so one mistyped field aborts the whole publication and the caller
     * must handle it. Keys that can hold more than one JSON form (media, geolocation, comments,
     * groups, hunts, shareusers, color) are type-checked first, so the unexpected form is skipped
     * instead of throwing. Nested comments, observations, groups and hunts go through the matching
     * parsers in this class.
     */
    public static Publications parsePublication(JSONObject jPublicationObj) throws JSONException {
        Publications pub = new Publications();
        // Comments are collected here and passed to setComments further down whether or not a
        // comments key exists, so the publication always gets a list, empty when there are none.
        ArrayList<Comments> tmpCommentList = new ArrayList<>();

        // The post id is read first because parseComment receives it below and stamps it on every
        // comment of this publication.
        if (jPublicationObj.has("id"))
            pub.setPostId(jPublicationObj.getString("id"));
        // A JSON null is skipped on purpose: org.json's getString turns a null value into the text
        // "null", which would otherwise be shown as content.
        if (jPublicationObj.has("content") && !jPublicationObj.isNull("content"))
            pub.setContent(jPublicationObj.getString("content"));

        if (jPublicationObj.has("media")) {

            // Media can arrive as an object or in some other form; only the object form fills the
            // media fields, and any other form leaves all of them unset without error.
            Object obj = jPublicationObj.get("media");
            if (obj instanceof JSONObject) {
                JSONObject jMediaObj = jPublicationObj.getJSONObject("media");
                if (jMediaObj.has("id"))
                    pub.setMediaId(jMediaObj.getString("id"));

                if (jMediaObj.has("name"))
                    pub.setMediaName(jMediaObj.getString("name"));

                if (jMediaObj.has("type"))
                    pub.setMediaType(jMediaObj.getString("type"));

                if (jMediaObj.has("state"))
                    pub.setMediaState(jMediaObj.getString("state"));

                if (jMediaObj.has("path"))
                    pub.setMediaPath(jMediaObj.getString("path"));

                if (jMediaObj.has("created"))
                    pub.setMediaCreated(jMediaObj.getString("created"));

                if (jMediaObj.has("updated"))
                    pub.setMediaUpdated(jMediaObj.getString("updated"));

                if (jMediaObj.has("tags")) {

                    JSONArray jTagsarray = jMediaObj.getJSONArray("tags");
                    for (int j = 0; j < jTagsarray.length(); j++) {

                        MediaTags pub_media_tags = new MediaTags();

                        JSONObject jTagsObj = jTagsarray.getJSONObject(j);
                        if (jTagsObj.has("id"))
                            pub_media_tags.setId(jTagsObj.getString("id"));

                        if (jTagsObj.has("name"))
                            pub_media_tags.setName(jTagsObj.getString("name"));

                        if (jTagsObj.has("created"))
                            pub_media_tags.setCreated(jTagsObj.getString("created"));

                        if (jTagsObj.has("checked"))
                            pub_media_tags.setChecked(jTagsObj.getString("checked"));
                    }
                }
            }
        }

        // likes is read as text and then parsed, so both 12 and "12" give 12. Text that is not a
        // plain integer, such as "12.0", raises NumberFormatException, which is not caught in this
        // method.
        if (jPublicationObj.has("likes"))
            pub.setLikesCount(Integer.parseInt(jPublicationObj.getString("likes")));

        // isUserLike arrives either as a boolean or as an integer. For the integer form only 1
        // counts as liked, so 0 or 2 both give false; any other JSON type, such as a string,
        // leaves the flag untouched.
        if (jPublicationObj.has("isUserLike")) {
            Object isUserLike = jPublicationObj.get("isUserLike");

            if (isUserLike instanceof Boolean)
                pub.setIsUserlike(jPublicationObj.getBoolean("isUserLike"));
            else if (isUserLike instanceof Integer)
                pub.setIsUserlike(jPublicationObj.getInt("isUserLike") == 1);

        }

        if (jPublicationObj.has("created"))
            pub.setCreated(jPublicationObj.getString("created"));


        // Same null guard as for content, so a JSON null legend is not stored as the text "null".
        if (jPublicationObj.has("legend") && !jPublicationObj.isNull("legend"))
            pub.setLegend(jPublicationObj.getString("legend"));

        if (jPublicationObj.has("sharing")) {
            // sharing is read with getJSONObject, so a value that is not an object here throws and
            // aborts the whole publication.
            JSONObject jSharingObj = jPublicationObj.getJSONObject("sharing");

            if (jSharingObj.has("share"))
                pub.setShare(jSharingObj.getString("share"));

            if (jSharingObj.has("withouts")) {
                JSONArray jWithoutArray = jSharingObj.getJSONArray("withouts");
                for (int w = 0; w < jWithoutArray.length(); w++) {
                }
            }
        }

        if (jPublicationObj.has("owner")) {
            JSONObject jOwnerObj = jPublicationObj.getJSONObject("owner");

            if (jOwnerObj.has("id"))
                pub.setOwnerId(jOwnerObj.getString("id"));

            if (jOwnerObj.has("firstname"))
                pub.setOwnerFirstName(jOwnerObj.getString("firstname"));

            if (jOwnerObj.has("lastname"))
                pub.setOwnerLastName(jOwnerObj.getString("lastname"));

            // For the owner picture, photo wins when both photo and profilepicture are present;
            // profilepicture is only a fallback.
            if (jOwnerObj.has("photo"))
                pub.setOwnerProfilePicture(jOwnerObj.getString("photo"));
            else if (jOwnerObj.has("profilepicture"))
                pub.setOwnerProfilePicture(jOwnerObj.getString("profilepicture"));

            if (jOwnerObj.has("usertag"))
                pub.setOwnerUserTag(jOwnerObj.getString("usertag"));
        }

        if (jPublicationObj.has("geolocation")) {

            // Only an object geolocation is used; the coordinates, address and altitude are kept
            // as the strings the server sent, without numeric conversion.
            Object geo = jPublicationObj.get("geolocation");
            if (geo instanceof JSONObject) {
                JSONObject jObj = jPublicationObj.getJSONObject("geolocation");

                if (jObj.has("latitude"))
                    pub.setLati(jObj.getString("latitude"));

                if (jObj.has("longitude"))
                    pub.setLongi(jObj.getString("longitude"));

                if (jObj.has("address"))
                    pub.setAddress(jObj.getString("address"));

                if (jObj.has("altitude"))
                    pub.setAltitude(jObj.getString("altitude"));

                // The geolocated flag is set to "true" as soon as geolocation is an object, even
                // if latitude and longitude are missing from it.
                pub.setGeoLoc("true");
            }
        }

        if (jPublicationObj.has("comments")) {
            // Comments come in two shapes: an object with total and a data array, or a bare array
            // whose count sits in a sibling totalComments key. For example
            // {"comments":[...],"totalComments":7} sets the total to 7 and parses each array
            // element.
            Object objComment = jPublicationObj.get("comments");
            if (objComment instanceof JSONObject) { // it is JSONObject

                JSONObject jsoncomment = jPublicationObj.getJSONObject("comments");

                if (jsoncomment.has("total"))
                    pub.setTotalComments(jsoncomment.getInt("total"));

                if (jsoncomment.has("data")) {
                    JSONArray jCommentArray = jsoncomment.getJSONArray("data");

                    int size = jCommentArray.length();
                    for (int com = 0; com < size; com++) {
                        JSONObject jComObj = jCommentArray.getJSONObject(com);
                        // parseComment returns null when a comment fails to parse; such a comment
                        // is dropped so that one broken entry does not fail the publication.
                        Comments pub_comments = parseComment(jComObj, pub.getPostId());

                        if (pub_comments != null)
                            tmpCommentList.add(pub_comments);
                    }
                }
            } else if (objComment instanceof JSONArray) { // it is JSONArray
                if (jPublicationObj.has("totalComments"))
                    pub.setTotalComments(jPublicationObj.getInt("totalComments"));

                JSONArray jCommentArray = jPublicationObj.getJSONArray("comments");
                for (int com = 0; com < jCommentArray.length(); com++) {
                    JSONObject jComObj = jCommentArray.getJSONObject(com);
                    // Same per-comment handling as in the object form above; the count here comes
                    // from totalComments, not from the array length.
                    Comments pub_comments = parseComment(jComObj, pub.getPostId());

                    if (pub_comments != null)
                        tmpCommentList.add(pub_comments);
                }
            }
        }

        pub.setComments(tmpCommentList);

        if (jPublicationObj.has("reported"))
            pub.setReported(jPublicationObj.getBoolean("reported"));

        if (jPublicationObj.has("observations")) {
            JSONArray arrObservations = jPublicationObj.getJSONArray("observations");
            int size = arrObservations.length();

            for (int i = 0; i < size; i++) {
                JSONObject jsonObservation = arrObservations.getJSONObject(i);

                // Each observation goes through parserObservation, and the result is appended to
                // the list returned by getObservation(), so a new Publications must already hold
                // that list.
                Observation observation = parserObservation(jsonObservation);

                if (observation != null)
                    pub.getObservation().add(observation);
            }
        }
        // Add groupe , Lounges and users
        if (jPublicationObj.has("groups")) {

            // A fresh list is filled and set only when groups is an array; for any other form
            // setGroupes is not called at all.
            ArrayList<MesGroupItem> groupes = new ArrayList<MesGroupItem>();

            Object objGroup = jPublicationObj.get("groups");
            if (objGroup instanceof JSONArray) {
                JSONArray jGroupArray = jPublicationObj.getJSONArray("groups");

                int size = jGroupArray.length();
                for (int com = 0; com < size; com++) {
                    JSONObject jComObj = jGroupArray.getJSONObject(com);
                    // parseGroupItem returns null on a JSONException, and such groups are left out
                    // of the list.
                    MesGroupItem group = parseGroupItem(jComObj);

                    if (group != null)
                        groupes.add(group);
                }
                pub.setGroupes(groupes);
            }
        }

        if (jPublicationObj.has("hunts")) {
            ArrayList<MesLounges> hunts = new ArrayList<MesLounges>();

            Object objHunts = jPublicationObj.get("hunts");
            if (objHunts instanceof JSONArray) {
                JSONArray jHunts = jPublicationObj.getJSONArray("hunts");

                int size = jHunts.length();
                for (int com = 0; com < size; com++) {
                    JSONObject jComObj = jHunts.getJSONObject(com);
                    // parseLounges returns null on a JSONException, so a malformed hunt is skipped
                    // rather than failing the publication.
                    MesLounges hunt = parseLounges(jComObj);

                    if (hunt != null)
                        hunts.add(hunt);
                }
                pub.setHunts(hunts);
            }
        }

        if (jPublicationObj.has("shareusers")) {
            ArrayList<ShareUser> users = new ArrayList<ShareUser>();

            Object objUser = jPublicationObj.get("shareusers");
            if (objUser instanceof JSONArray) {
                JSONArray jUsers = jPublicationObj.getJSONArray("shareusers");

                int size = jUsers.length();
                for (int com = 0; com < size; com++) {
                    JSONObject jComObj = jUsers.getJSONObject(com);

                    // Every array entry yields a ShareUser, even one without id or fullname;
                    // missing fields keep the defaults of a new ShareUser.
                    ShareUser user = new ShareUser();
                    if (jComObj.has("id"))
                        user.id = jComObj.getString("id");

                    if (jComObj.has("fullname"))
                        user.name = jComObj.getString("fullname");

                    users.add(user);
                }
                pub.setUsers(users);
            }
        }

        if (jPublicationObj.has("mobile_markers")) {
            // mobile_markers is read with getJSONObject, so a non-object value here throws out of
            // the method.
            JSONObject mobile_markers = jPublicationObj.getJSONObject("mobile_markers");

            if (mobile_markers.has("picto"))
                pub.setMarkerPicto(mobile_markers.getString("picto"));

            if (mobile_markers.has("photo"))
                pub.setMarkerPhoto(mobile_markers.getString("photo"));
        }

        if (jPublicationObj.has("color")) {
            // color is used only when it is an object; an id, a name and the color text are copied
            // into a new ColorItem.
            Object obj = jPublicationObj.get("color");
            if (obj instanceof JSONObject) {
                JSONObject color = jPublicationObj.getJSONObject("color");
                ColorItem item = new ColorItem();
                if (color.has("id"))
                    item.id = color.getInt("id");
                if (color.has("name"))
                    item.name = color.getString("name");
                if (color.has("color"))
                    item.color = color.getString("color");

                pub.setColor(item);
            }
        }


        if (jPublicationObj.has("c_updated"))
            pub.setUpdatedTime(jPublicationObj.getLong("c_updated"));
        else
            pub.setUpdatedTime(0L);

        return pub;
    }

    /**
     * Rebuilds a Publications from a locally stored map point. A null point gives null. The
     * owner's single stored name goes into the first-name field and the last name is set to an
     * empty string. Group and hunt membership is stored as id lists and resolved against the local
     * GroupDB and HuntDB.
     */
    public static Publications parsePublicationOnMap(CarteLocal point) {
        Publications pub = new Publications();
        if (point == null)
            pub = null;
        else {
            // Numeric fields of the point become strings by concatenation with an empty string,
            // matching the string setters used by parsePublication.
            pub.setPostId(point.postId + "");
            pub.setOwnerId(point.ownerId + "");
            pub.setMarkerPicto(point.picto);
            pub.setLegend(point.legend);
            pub.setLati(point.lat + "");
            pub.setLongi(point.lon + "");
            pub.setGeoLoc("true");
            pub.setMediaType(point.type);
            pub.setShare(point.sharing + "");
            pub.setOwnerFirstName(point.ownerName);
            pub.setOwnerLastName("");
            pub.setContent(point.text);
            try {
                // createdTime is multiplied by 1000L so the product is computed in long arithmetic
                // before formatting. If formatting throws, the exception is printed and
                // setUpdatedTime is skipped too, because both calls share this try block.
                pub.setCreated(DateUtils.longToStringDateTime("yyyy-MM-dd'T'HH:mm:ssZZZZ", point.createdTime * 1000L));
                pub.setUpdatedTime(point.updateTime);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            //Add groups, hunt part
            if (!TextUtils.isEmpty(point.groups)) {
                ArrayList<MesGroupItem> groupItems = new ArrayList<>();
                GroupDB groupDB = GroupDB.getInstance();

                // The stored list can look like "[12,34]": splitting on commas gives "[12" and
                // "34]", and removing the brackets leaves 12 and 34. A token that is still not an
                // integer makes Integer.parseInt throw out of this method, since this loop is
                // outside any try.
                String[] groupIds = point.groups.split(",");
                for (int i = 0; i < groupIds.length; i++) {
                    String id = groupIds[i].replace("[", "").replace("]", "");

                    // Ids with no matching local group are skipped, so the list only holds groups
                    // found in GroupDB.
                    MesGroupItem groupItem = groupDB.get(Integer.parseInt(id));
                    if (groupItem != null)
                        groupItems.add(groupItem);
                }
                pub.setGroupes(groupItems);
            }

            if (!TextUtils.isEmpty(point.hunts)) {
                ArrayList<MesLounges> agendaItems = new ArrayList<>();
                HuntDB agendaDB = HuntDB.getInstance();

                // Same bracket stripping as for groups, resolved against HuntDB; ids with no
                // stored hunt are dropped.
                String[] agendaIds = point.hunts.split(",");
                for (int i = 0; i < agendaIds.length; i++) {
                    String id = agendaIds[i].replace("[", "").replace("]", "");
                    MesLounges agendaItem = agendaDB.get(Integer.parseInt(id));
                    if (agendaItem != null)
                        agendaItems.add(agendaItem);
                }
                pub.setHunts(agendaItems);
            }
        }
        return pub;
    }

    /**
     * Wraps a hunt's meeting point as a Publications. Only the id, owner and meeting coordinates
     * are copied; mediaType "AGENDA_TYPE" is the field that marks the object as built from a hunt,
     * and share is fixed at "0". A null input gives null.
     */
    public static Publications parseAgendaOnMap(MesLounges point) {
        Publications pub = new Publications();
        if (point == null)
            pub = null;
        else {
            pub.setPostId(point.getLoungeId() + "");
            pub.setOwnerId(point.getOwnerId() + "");
            pub.setLati(point.getMeetingLat() + "");
            pub.setLongi(point.getMeetingLon() + "");
            pub.setMediaType("AGENDA_TYPE");
            pub.setShare("0");
        }
        return pub;
    }

    /**
     * Parses one comment and stamps it with the given publication id, which the comment JSON
     * itself does not need to carry. Likes and isUserLike follow the same rules as in
     * parsePublication. A JSONException is logged and gives null, which the callers in this class
     * drop; a NumberFormatException from likes is not caught here.
     */
    public static Comments parseComment(JSONObject jComObj, String post_id) {
        try {
            Comments pub_comments = new Comments();

            if (jComObj.has("id"))
                pub_comments.setCommentId(jComObj.getString("id"));

            if (jComObj.has("created"))
                pub_comments.setCreated(jComObj.getString("created"));

            if (jComObj.has("content"))
                pub_comments.setContent(jComObj.getString("content"));

            if (jComObj.has("likes"))
                pub_comments.setLikesCount(Integer.parseInt(jComObj.getString("likes")));

            if (jComObj.has("isUserLike")) {
                Object objIsUserLike = jComObj.get("isUserLike");

                if (objIsUserLike instanceof Boolean)
                    pub_comments.setUserLike(jComObj.getBoolean("isUserLike"));
                else if (objIsUserLike instanceof Integer)
                    pub_comments.setUserLike(jComObj.getInt("isUserLike") == 1);

            }

            if (jComObj.has("owner")) {
                JSONObject jComments_OwnerObj = jComObj.getJSONObject("owner");
                if (jComments_OwnerObj.has("id"))
                    pub_comments.setOwnerId(jComments_OwnerObj.getString("id"));

                if (jComments_OwnerObj.has("firstname"))
                    pub_comments.setOwnerFirstName(jComments_OwnerObj.getString("firstname"));

                if (jComments_OwnerObj.has("lastname"))
                    pub_comments.setOwnerLastName(jComments_OwnerObj.getString("lastname"));

                // As for publications, photo is preferred over profilepicture for the comment
                // owner's picture.
                if (jComments_OwnerObj.has("photo"))
                    pub_comments.setOwnerProfilePicture(jComments_OwnerObj.getString("photo"));
                else if (jComments_OwnerObj.has("profilepicture")) {
                    pub_comments.setOwnerProfilePicture(jComments_OwnerObj.getString("profilepicture"));
                }

                if (jComments_OwnerObj.has("usertag"))
                    pub_comments.setOwnerUserTag(jComments_OwnerObj.getString("usertag"));
            }

            pub_comments.setPostId(post_id);

            return pub_comments;
        } catch (JSONException e) {
            Logger.d("DataParseUtils.parseComment", "", e);
        }
        return null;
    }

    /**
     * Builds a MesLounges from a hunt object. The meeting place may come as meetingAddress or as a
     * nested meeting object. The connected block describes the user under connected.user and must
     * be parsed before the admin test below, which reads the subscriber access set there. Any
     * JSONException discards the result and returns null.
     */
    public static MesLounges parseLounges(JSONObject jObj) {

        MesLounges lounges = new MesLounges();

        try {
            if (jObj.has("id"))
                lounges.setLoungeId(jObj.getInt("id"));

            if (jObj.has("owner")) {
                JSONObject jOwnerObj = jObj.getJSONObject("owner");
                if (jOwnerObj.has("id"))
                    lounges.setOwnerId(jOwnerObj.getString("id"));

                if (jOwnerObj.has("firstname"))
                    lounges.setOwnerFirstName(jOwnerObj.getString("firstname"));

                if (jOwnerObj.has("lastname"))
                    lounges.setOwnerLastName(jOwnerObj.getString("lastname"));

                if (jOwnerObj.has("fullname"))
                    lounges.setOwnerFullName(jOwnerObj.getString("fullname"));

                if (jOwnerObj.has("usertag"))
                    lounges.setOwnerUserTag(jOwnerObj.getString("usertag"));

                // Here profilepicture wins over photo, the reverse of the owner rule in
                // parsePublication.
                if (jOwnerObj.has("profilepicture"))
                    lounges.setOwnerUserPhoto(jOwnerObj.getString("profilepicture"));
                else if (jOwnerObj.has("photo"))
                    lounges.setOwnerUserPhoto(jOwnerObj.getString("photo"));
            }

            if (jObj.has("geolocation")) {
                Object aObj = jObj.get("geolocation");
                // geolocation may be an integer or a boolean. Integers other than 1 and 0 change
                // nothing, so a value of 2 leaves the flag as it was.
                if (aObj instanceof Integer) {
                    int val = jObj.getInt("geolocation");
                    if (val == 1)
                        lounges.setGeoLocation(true);
                    else if (val == 0)
                        lounges.setGeoLocation(false);
                } else if (aObj instanceof Boolean) {
                    lounges.setGeoLocation(jObj.getBoolean("geolocation"));
                }


            }

            // meetingAddress takes precedence; the nested meeting form, with its address object
            // and begin and end dates, is read only when meetingAddress is absent.
            if (jObj.has("meetingAddress")) {
                JSONObject jmeetingAddressObj = jObj.getJSONObject("meetingAddress");
                if (jmeetingAddressObj.has("address"))
                    lounges.setMeetingAddress(jmeetingAddressObj.getString("address"));
                if (jmeetingAddressObj.has("latitude"))
                    lounges.setMeetingLat(jmeetingAddressObj.getString("latitude"));
                if (jmeetingAddressObj.has("longitude"))
                    lounges.setMeetingLon(jmeetingAddressObj.getString("longitude"));
            } else if (jObj.has("meeting")) {
                JSONObject jsMeeting = jObj.getJSONObject("meeting");
                if (jsMeeting.has("address")) {
                    JSONObject jsAddress = jsMeeting.getJSONObject("address");
                    if (jsAddress.has("address"))
                        lounges.setMeetingAddress(jsAddress.getString("address"));
                    if (jsAddress.has("latitude"))
                        lounges.setMeetingLat(jsAddress.getString("latitude"));
                    if (jsAddress.has("longitude"))
                        lounges.setMeetingLon(jsAddress.getString("longitude"));
                }

                if (jsMeeting.has("date_begin"))
                    lounges.setMeetingDate(jsMeeting.getString("date_begin"));

                if (jsMeeting.has("date_end"))
                    lounges.setEndDate(jsMeeting.getString("date_end"));
            }

            if (jObj.has("access"))
                lounges.setAccess(jObj.getInt("access"));

            if (jObj.has("name"))
                lounges.setLoungeName(jObj.getString("name"));

            if (jObj.has("loungetag"))
                lounges.setLoungeTag(jObj.getString("loungetag"));

            if (jObj.has("description"))
                lounges.setDescription(jObj.getString("description"));

            if (jObj.has("nbSubscribers"))
                lounges.setNbSubscribers(jObj.getInt("nbSubscribers"));

            if (jObj.has("nbParticipants"))
                lounges.setNbParticipants(jObj.getInt("nbParticipants"));

            if (jObj.has("photo"))
                lounges.setPhoto(jObj.getString("photo"));

            // Top-level meetingDate and endDate are read after the meeting block, so when both
            // forms are present these values overwrite date_begin and date_end.
            if (jObj.has("meetingDate"))
                lounges.setMeetingDate(jObj.getString("meetingDate"));

            if (jObj.has("endDate"))
                lounges.setEndDate(jObj.getString("endDate"));

            if (jObj.has("connected")) {
                Object connected = jObj.get("connected");
                // An object means there is a connected user and sets connected to true. Any other
                // value, such as false or null, sets it to false, while a missing key leaves the
                // flag untouched.
                if (connected instanceof JSONObject) {
                    JSONObject jConnObj = jObj.getJSONObject("connected");
                    if (jConnObj.has("user")) {
                        JSONObject jsubUserObj = jConnObj.getJSONObject("user");
                        if (jsubUserObj.has("id"))
                            lounges.setSubscriberId(jsubUserObj.getString("id"));
                        if (jsubUserObj.has("fullname"))
                            lounges.setSubscriberFullName(jsubUserObj.getString("fullname"));
                        if (jsubUserObj.has("usertag"))
                            lounges.setSubscriberuserTag(jsubUserObj.getString("usertag"));
                        if (jsubUserObj.has("profilepicture"))
                            lounges.setSubscriberProfilePicture(jsubUserObj.getString("profilepicture"));
                    }

                    if (jConnObj.has("quiet")) {
                        Object aObj = jConnObj.get("quiet");
                        // quiet follows the same integer-or-boolean rule as geolocation: only 1
                        // and 0 are mapped, other integers are ignored.
                        if (aObj instanceof Integer) {
                            int val = jConnObj.getInt("quiet");
                            if (val == 1)
                                lounges.setSubscriberQuiet(true);
                            else if (val == 0)
                                lounges.setSubscriberQuiet(false);

                        } else if (aObj instanceof Boolean) {
                            lounges.setSubscriberQuiet(jConnObj.getBoolean("quiet"));
                        }

                    }

                    if (jConnObj.has("geolocation")) {

                        Object aObj = jConnObj.get("geolocation");
                        if (aObj instanceof Integer) {

                            int val = jConnObj.getInt("geolocation");
                            if (val == 1)
                                lounges.setSubscriberGeoLocation(true);
                            else if (val == 0)
                                lounges.setSubscriberGeoLocation(false);

                        } else if (aObj instanceof Boolean) {
                            lounges.setSubscriberGeoLocation(jConnObj.getBoolean("geolocation"));
                        }

                    }

                    if (jConnObj.has("publicComment"))
                        lounges.setSubscriberPublicComment(jConnObj.getString("publicComment"));
                    if (jConnObj.has("participation"))
                        lounges.setSubscriberparticipation(jConnObj.getInt("participation"));
                    if (jConnObj.has("access"))
                        lounges.setSubscriberAccess(jConnObj.getInt("access"));

                    // isAdmin is derived from the subscriber access rather than read from the
                    // JSON: access 3 gives 1 and any other access gives 0.
                    if (lounges.getSubscriberAccess() == 3)
                        lounges.setIsAdmin(1);
                    else
                        lounges.setIsAdmin(0);

                    lounges.setConnected(true);
                } else
                    lounges.setConnected(false);
            }

            if (jObj.has("nbAdmins"))
                lounges.setNbAdmins(jObj.getInt("nbAdmins"));

            if (jObj.has("nbPending"))
                lounges.setNbPending(jObj.getInt("nbPending"));

            // This reads the access set inside the connected block; when connected was missing or
            // not an object, it is whatever access the new bean starts with.
            boolean isAdmin = lounges.getSubscriberAccess() == 3;

            // Permissions come from the nested limitation object when the subscriber access is 3,
            // and from top-level allow_* keys otherwise. For example, access 3 with limitation
            // {"allow_add":1} sets allowAdd to 1 and ignores any top-level allow_add.
            if (isAdmin) {
                if (jObj.has("limitation")) {
                    JSONObject jsLimitation = jObj.getJSONObject("limitation");

                    if (jsLimitation.has("allow_show"))
                        lounges.setAllowshow(jsLimitation.getInt("allow_show"));

                    if (jsLimitation.has("allow_add"))
                        lounges.setAllowAdd(jsLimitation.getInt("allow_add"));

                    if (jsLimitation.has("allow_show_chat"))
                        lounges.setAllowshowChat(jsLimitation.getInt("allow_show_chat"));

                    if (jsLimitation.has("allow_add_chat"))
                        lounges.setAllowAddChat(jsLimitation.getInt("allow_add_chat"));
                }

            } else {
                if (jObj.has("allow_show"))
                    lounges.setAllowshow(jObj.getInt("allow_show"));

                if (jObj.has("allow_add"))
                    lounges.setAllowAdd(jObj.getInt("allow_add"));

                if (jObj.has("allow_show_chat"))
                    lounges.setAllowshowChat(jObj.getInt("allow_show_chat"));

                if (jObj.has("allow_add_chat"))
                    lounges.setAllowAddChat(jObj.getInt("allow_add_chat"));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            // Any failure discards the whole lounge, so callers get either a complete parse or
            // null.
            lounges = null;
        }

        return lounges;
    }

    /**
     * Parses a hunt in the layout where the meeting place and dates sit only inside a nested
     * meeting object. It reads the same owner and subscriber fields as parseLounges, using photo
     * as a fallback for the subscriber picture. allow_* keys come only from the top level, and
     * isAdmin, nbAdmins, nbPending and publicComment are not read. A JSONException yields null.
     */
    public static MesLounges parseHuntAgenda(JSONObject jObj) {
        MesLounges lounges = new MesLounges();
        try {
            if (jObj.has("id"))
                lounges.setLoungeId(jObj.getInt("id"));

            if (jObj.has("owner")) {
                JSONObject jOwnerObj = jObj.getJSONObject("owner");
                if (jOwnerObj.has("id"))
                    lounges.setOwnerId(jOwnerObj.getString("id"));

                if (jOwnerObj.has("firstname"))
                    lounges.setOwnerFirstName(jOwnerObj.getString("firstname"));

                if (jOwnerObj.has("lastname"))
                    lounges.setOwnerLastName(jOwnerObj.getString("lastname"));

                if (jOwnerObj.has("fullname"))
                    lounges.setOwnerFullName(jOwnerObj.getString("fullname"));

                if (jOwnerObj.has("usertag"))
                    lounges.setOwnerUserTag(jOwnerObj.getString("usertag"));

                if (jOwnerObj.has("profilepicture"))
                    lounges.setOwnerUserPhoto(jOwnerObj.getString("profilepicture"));
                else if (jOwnerObj.has("photo"))
                    lounges.setOwnerUserPhoto(jOwnerObj.getString("photo"));
            }

            if (jObj.has("meeting")) {
                JSONObject jmeetingAddressObj = jObj.getJSONObject("meeting");
                // The meeting address is itself an object holding latitude, longitude and address
                // text, read with getJSONObject, so a flat string here throws and the result
                // becomes null.
                if (jmeetingAddressObj.has("address")) {
                    JSONObject addressObj = jmeetingAddressObj.getJSONObject("address");

                    if (addressObj.has("latitude"))
                        lounges.setMeetingLat(addressObj.getString("latitude"));

                    if (addressObj.has("longitude"))
                        lounges.setMeetingLon(addressObj.getString("longitude"));

                    if (addressObj.has("address"))
                        lounges.setMeetingAddress(addressObj.getString("address"));
                }
                if (jmeetingAddressObj.has("date_begin"))
                    lounges.setMeetingDate(jmeetingAddressObj.getString("date_begin"));

                if (jmeetingAddressObj.has("date_end"))
                    lounges.setEndDate(jmeetingAddressObj.getString("date_end"));

            }

            if (jObj.has("access"))
                lounges.setAccess(jObj.getInt("access"));

            if (jObj.has("name"))
                lounges.setLoungeName(jObj.getString("name"));

            if (jObj.has("loungetag"))
                lounges.setLoungeTag(jObj.getString("loungetag"));

            if (jObj.has("description"))
                lounges.setDescription(jObj.getString("description"));

            if (jObj.has("nbSubscribers"))
                lounges.setNbSubscribers(jObj.getInt("nbSubscribers"));

            if (jObj.has("nbParticipants"))
                lounges.setNbParticipants(jObj.getInt("nbParticipants"));

            if (jObj.has("photo"))
                lounges.setPhoto(jObj.getString("photo"));

            // Same rule as in parseLounges: an object sets connected to true, any other value sets
            // false, and a missing key leaves it untouched.
            if (jObj.has("connected")) {
                Object connected = jObj.get("connected");
                if (connected instanceof JSONObject) {
                    JSONObject jConnObj = jObj.getJSONObject("connected");
                    if (jConnObj.has("user")) {
                        JSONObject jsubUserObj = jConnObj.getJSONObject("user");

                        if (jsubUserObj.has("id"))
                            lounges.setSubscriberId(jsubUserObj.getString("id"));

                        if (jsubUserObj.has("fullname"))
                            lounges.setSubscriberFullName(jsubUserObj.getString("fullname"));

                        if (jsubUserObj.has("usertag"))
                            lounges.setSubscriberuserTag(jsubUserObj.getString("usertag"));

                        if (jsubUserObj.has("profilepicture"))
                            lounges.setSubscriberProfilePicture(jsubUserObj.getString("profilepicture"));
                        else if (jsubUserObj.has("photo"))
                            lounges.setSubscriberProfilePicture(jsubUserObj.getString("photo"));
                    }

                    if (jConnObj.has("quiet")) {
                        Object aObj = jConnObj.get("quiet");

                        if (aObj instanceof Integer) {
                            int val = jConnObj.getInt("quiet");

                            if (val == 1)
                                lounges.setSubscriberQuiet(true);
                            else if (val == 0)
                                lounges.setSubscriberQuiet(false);

                        } else if (aObj instanceof Boolean) {
                            lounges.setSubscriberQuiet(jConnObj.getBoolean("quiet"));
                        }

                    }

                    if (jConnObj.has("geolocation")) {

                        Object aObj = jConnObj.get("geolocation");
                        if (aObj instanceof Integer) {

                            int val = jConnObj.getInt("geolocation");
                            if (val == 1)
                                lounges.setSubscriberGeoLocation(true);
                            else if (val == 0)
                                lounges.setSubscriberGeoLocation(false);

                        } else if (aObj instanceof Boolean) {
                            lounges.setSubscriberGeoLocation(jConnObj.getBoolean("geolocation"));
                        }

                    }

                    if (jConnObj.has("participation"))
                        lounges.setSubscriberparticipation(jConnObj.getInt("participation"));

                    if (jConnObj.has("access"))
                        lounges.setSubscriberAccess(jConnObj.getInt("access"));

                    lounges.setConnected(true);
                } else
                    lounges.setConnected(false);
            }

            if (jObj.has("allow_show"))
                lounges.setAllowshow(jObj.getInt("allow_show"));

            if (jObj.has("allow_add"))
                lounges.setAllowAdd(jObj.getInt("allow_add"));

            if (jObj.has("allow_show_chat"))
                lounges.setAllowshowChat(jObj.getInt("allow_show_chat"));

            if (jObj.has("allow_add_chat"))
                lounges.setAllowAddChat(jObj.getInt("allow_add_chat"));
        } catch (JSONException ex) {
            ex.printStackTrace();
            lounges = null;
        }
        return lounges;
    }

    /**
     * Parses an entry pairing a user object with a group object into a GroupValidation. Any
     * exception, including a user or group value that is not an object, returns null instead of a
     * partly filled result.
     */
    public static GroupValidation parseGroupValidation(JSONObject jsObject) {
        GroupValidation validation = null;

        try {
            validation = new GroupValidation();

            if (jsObject.has("user")) {
                JSONObject jsUser = jsObject.getJSONObject("user");

                if (jsUser.has("id"))
                    validation.userId = jsUser.getString("id");

                if (jsUser.has("fullname"))
                    validation.userFullname = jsUser.getString("fullname");

                if (jsUser.has("usertag"))
                    validation.userTag = jsUser.getString("usertag");

                if (jsUser.has("photo"))
                    validation.userPhoto = jsUser.getString("photo");
            }

            if (jsObject.has("group")) {
                JSONObject jsGroup = jsObject.getJSONObject("group");

                if (jsGroup.has("id"))
                    validation.groupId = jsGroup.getString("id");

                if (jsGroup.has("access"))
                    validation.groupAccess = jsGroup.getInt("access");

                if (jsGroup.has("name"))
                    validation.groupName = jsGroup.getString("name");

                if (jsGroup.has("grouptag"))
                    validation.groupTag = jsGroup.getString("grouptag");

                if (jsGroup.has("description"))
                    validation.groupDesc = jsGroup.getString("description");

                if (jsGroup.has("nbSubscribers"))
                    validation.groupNbSubscribers = jsGroup.getInt("nbSubscribers");

                if (jsGroup.has("photo"))
                    validation.groupPhoto = jsGroup.getString("photo");

                if (jsGroup.has("nbAdmins"))
                    validation.groupNbAdmins = jsGroup.getInt("nbAdmins");

                if (jsGroup.has("nbPending"))
                    validation.groupNbPending = jsGroup.getInt("nbPending");
            }
        } catch (Exception ex) {
            validation = null;
        }
        return validation;
    }

    /**
     * Builds a MesGroupItem. Owner and subscriber ids are read as integers, unlike the string ids
     * used for lounges. As in parseLounges, subscriber access 3 selects the limitation object for
     * the allow_* values and sets isAdmin to 1, while any other access uses top-level keys and
     * sets 0. A JSONException is printed and gives null.
     */
    public static MesGroupItem parseGroupItem(JSONObject jObjGroup) {
        try {
            MesGroupItem groupItem = new MesGroupItem();

            if (jObjGroup.has("id"))
                groupItem.setGroupID(jObjGroup.getInt("id"));

            if (jObjGroup.has("owner")) {
                JSONObject jOwnerObj = jObjGroup.getJSONObject("owner");
                if (jOwnerObj.has("id"))
                    groupItem.setOwnerId(jOwnerObj.getInt("id"));

                if (jOwnerObj.has("firstname"))
                    groupItem.setOwnerFirstName(jOwnerObj.getString("firstname"));

                if (jOwnerObj.has("lastname"))
                    groupItem.setOwnerLastName(jOwnerObj.getString("lastname"));

                if (jOwnerObj.has("usertag"))
                    groupItem.setOwnerUserTag(jOwnerObj.getString("usertag"));

                if (jOwnerObj.has("profilepicture"))
                    groupItem.setOwnerUserPhoto(jOwnerObj.getString("profilepicture"));
            }

            if (jObjGroup.has("access"))
                groupItem.setAccess(jObjGroup.getInt("access"));

            if (jObjGroup.has("name"))
                groupItem.setGroupName(jObjGroup.getString("name"));

            if (jObjGroup.has("grouptag"))
                groupItem.setGroupTag(jObjGroup.getString("grouptag"));

            if (jObjGroup.has("description"))
                groupItem.setDesc(jObjGroup.getString("description"));

            if (jObjGroup.has("nbSubscribers"))
                groupItem.setNbSubscribers(jObjGroup.getInt("nbSubscribers"));

            if (jObjGroup.has("photo"))
                groupItem.setPhoto(jObjGroup.getString("photo"));

            if (jObjGroup.has("connected")) {
                Object connected = jObjGroup.get("connected");
                // A connected value that is not an object is ignored, leaving every subscriber
                // field at its default.
                if (connected instanceof JSONObject) {
                    JSONObject jConnObj = jObjGroup.getJSONObject("connected");
                    if (jConnObj.has("user")) {
                        JSONObject jsubUserObj = jConnObj.getJSONObject("user");
                        if (jsubUserObj.has("id"))
                            groupItem.setSubscriberId(jsubUserObj.getInt("id"));

                        if (jsubUserObj.has("firstname"))
                            groupItem.setSubscriberFName(jsubUserObj.getString("firstname"));

                        if (jsubUserObj.has("lastname"))
                            groupItem.setSubscriberuserLName(jsubUserObj.getString("lastname"));

                        if (jsubUserObj.has("usertag"))
                            groupItem.setSubscriberuserTag(jsubUserObj.getString("usertag"));
                    }

                    if (jConnObj.has("access"))
                        groupItem.setSubscriberAccess(jConnObj.getInt("access"));

                    if (jConnObj.has("mailable"))
                        groupItem.setSubscriberMailable(jConnObj.getInt("mailable"));

                    if (jConnObj.has("created"))
                        groupItem.setSubscriberCreated(jConnObj.getString("created"));

                    if (jConnObj.has("updated"))
                        groupItem.setSubscriberUpdated(jConnObj.getString("updated"));
                }
            }

            if (jObjGroup.has("nbAdmins"))
                groupItem.setNbAdmins(jObjGroup.getInt("nbAdmins"));

            if (jObjGroup.has("nbPending"))
                groupItem.setNbPending(jObjGroup.getInt("nbPending"));

            if (jObjGroup.has("nbSubscribers"))
                groupItem.setNbSubscribers(jObjGroup.getInt("nbSubscribers"));


            // Must follow the connected block, which sets the subscriber access this test reads.
            boolean isAdmin = groupItem.getSubscriberAccess() == 3;

            if (isAdmin) {
                if (jObjGroup.has("limitation")) {
                    JSONObject jsLimitation = jObjGroup.getJSONObject("limitation");

                    if (jsLimitation.has("allow_show"))
                        groupItem.setAllowshow(jsLimitation.getInt("allow_show"));

                    if (jsLimitation.has("allow_add"))
                        groupItem.setAllowAdd(jsLimitation.getInt("allow_add"));

                    if (jsLimitation.has("allow_show_chat"))
                        groupItem.setAllowshowChat(jsLimitation.getInt("allow_show_chat"));

                    if (jsLimitation.has("allow_add_chat"))
                        groupItem.setAllowAddChat(jsLimitation.getInt("allow_add_chat"));
                }
            } else {
                if (jObjGroup.has("allow_show"))
                    groupItem.setAllowshow(jObjGroup.getInt("allow_show"));

                if (jObjGroup.has("allow_add"))
                    groupItem.setAllowAdd(jObjGroup.getInt("allow_add"));

                if (jObjGroup.has("allow_show_chat"))
                    groupItem.setAllowshowChat(jObjGroup.getInt("allow_show_chat"));

                if (jObjGroup.has("allow_add_chat"))
                    groupItem.setAllowAddChat(jObjGroup.getInt("allow_add_chat"));
            }

            // isAdmin is written on every successful parse, as 1 or 0, derived from the same test
            // that chose where the allow_* values came from.
            groupItem.setIsAdmin(isAdmin ? 1 : 0);

            return groupItem;
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Parses a membership entry whose user data sits under user. Participation is -1 when absent.
     * The friend flag depends on the presence of isFriend or friendship, whatever value they hold.
     * Any exception is printed and gives null.
     */
    public static TousLesMembers parseTousLesMember(JSONObject jObj) {
        try {
            TousLesMembers member = new TousLesMembers();
            if (jObj.has("user")) {
                JSONObject jUserObj = jObj.getJSONObject("user");
                if (jUserObj.has("id"))
                    member.setUserId(jUserObj.getString("id"));

                if (jUserObj.has("fullname"))
                    member.setUserFullName(jUserObj.getString("fullname"));

                if (jUserObj.has("usertag"))
                    member.setUserTag(jUserObj.getString("usertag"));

                if (jUserObj.has("profilepicture"))
                    member.setUserPhoto(jUserObj.getString("profilepicture"));
            }

            if (jObj.has("access"))
                member.setAccess(jObj.getInt("access"));

            if (jObj.has("geolocation"))
                member.setGeolocation(jObj.getString("geolocation"));

            if (jObj.has("participation"))
                member.setParticipation(jObj.getInt("participation"));
            else
                member.setParticipation(-1);

            if (jObj.has("created"))
                member.setCreated(jObj.getString("created"));

            if (jObj.has("updated"))
                member.setUpdated(jObj.getString("updated"));

            // Only the presence of either key is tested, not its value.
            if (jObj.has("isFriend") || jObj.has("friendship"))
                member.setFriend(true);
            else
                member.setFriend(false);

            return member;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Variant that takes the picture from user.photo and decides friendship from user.relation,
     * where only an object counts as a friend. When there is no user object, the friend flag is
     * never set. It also reads private and public comments; participation defaults to -1 and any
     * exception gives null.
     */
    public static TousLesMembers parseTousLesMemberV2(JSONObject jObj) {
        try {
            TousLesMembers member = new TousLesMembers();

            if (jObj.has("user")) {
                JSONObject jUserObj = jObj.getJSONObject("user");

                if (jUserObj.has("id"))
                    member.setUserId(jUserObj.getString("id"));

                if (jUserObj.has("fullname"))
                    member.setUserFullName(jUserObj.getString("fullname"));

                if (jUserObj.has("usertag"))
                    member.setUserTag(jUserObj.getString("usertag"));

                if (jUserObj.has("photo"))
                    member.setUserPhoto(jUserObj.getString("photo"));

                if (jUserObj.has("relation")) {
                    Object relation = jUserObj.get("relation");
                    // A relation that is present but not an object, such as false or null, gives
                    // false.
                    if (relation instanceof JSONObject)
                        member.setFriend(true);
                    else
                        member.setFriend(false);
                } else
                    member.setFriend(false);
            }

            if (jObj.has("access"))
                member.setAccess(jObj.getInt("access"));

            if (jObj.has("geolocation"))
                member.setGeolocation(jObj.getString("geolocation"));

            if (jObj.has("participation"))
                member.setParticipation(jObj.getInt("participation"));
            else
                member.setParticipation(-1);

            if (jObj.has("privateComment"))
                member.setPrivateComment(jObj.getString("privateComment"));

            if (jObj.has("publicComment"))
                member.setPublicComment(jObj.getString("publicComment"));

            return member;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Parses a flat entry with id and fullname at the top level. Every such entry is marked as a
     * friend, and participation is -1 when absent. Any exception gives null.
     */
    public static TousLesMembers parseNonMember(JSONObject jObj) {
        try {
            TousLesMembers members = new TousLesMembers();

            if (jObj.has("id"))
                members.setUserId(jObj.getString("id"));

            if (jObj.has("fullname"))
                members.setUserFullName(jObj.getString("fullname"));

            if (jObj.has("participation"))
                members.setParticipation(jObj.getInt("participation"));
            else
                members.setParticipation(-1);

            if (jObj.has("privateComment"))
                members.setPrivateComment(jObj.getString("privateComment"));

            if (jObj.has("publicComment"))
                members.setPublicComment(jObj.getString("publicComment"));

            members.setFriend(true);

            return members;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Group-member form of parseTousLesMember without participation, geolocation or dates; the
     * friend flag again depends only on whether isFriend or friendship is present.
     */
    public static TousLesMembers parseTousLesGroupMember(JSONObject jObj) {
        try {
            TousLesMembers members = new TousLesMembers();
            if (jObj.has("user")) {
                JSONObject jUserObj = jObj.getJSONObject("user");
                if (jUserObj.has("id"))
                    members.setUserId(jUserObj.getString("id"));

                if (jUserObj.has("fullname"))
                    members.setUserFullName(jUserObj.getString("fullname"));

                if (jUserObj.has("usertag"))
                    members.setUserTag(jUserObj.getString("usertag"));

                if (jUserObj.has("profilepicture"))
                    members.setUserPhoto(jUserObj.getString("profilepicture"));
            }

            if (jObj.has("access"))
                members.setAccess(jObj.getInt("access"));

            if (jObj.has("isFriend") || jObj.has("friendship"))
                members.setFriend(true);
            else
                members.setFriend(false);


            return members;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Reads a user entry into FriendsList. With a relation object, mutualFriends comes from it,
     * and friendship is true for an object, the boolean itself for a boolean, and false for
     * anything else. A relation that is not an object resets mutual friends to 0 and friendship to
     * false. Without relation, a top-level mutualFriends is used. Errors are logged and give null.
     */
    public static FriendsList parseFriendsList(JSONObject jObjFriends) {
        try {
            FriendsList friend = new FriendsList();

            if (jObjFriends.has("id"))
                friend.setId(jObjFriends.getString("id"));

            if (jObjFriends.has("firstname"))
                friend.setFirstName(jObjFriends.getString("firstname"));

            if (jObjFriends.has("lastname"))
                friend.setLastName(jObjFriends.getString("lastname"));

            if (jObjFriends.has("fullname"))
                friend.setFullname(jObjFriends.getString("fullname"));

            // photo is preferred, with profilepicture as the fallback picture.
            if (jObjFriends.has("photo"))
                friend.setProfilepicture(jObjFriends.getString("photo"));
            else if (jObjFriends.has("profilepicture"))
                friend.setProfilepicture(jObjFriends.getString("profilepicture"));

            if (jObjFriends.has("usertag"))
                friend.setUserTag(jObjFriends.getString("usertag"));

            if (jObjFriends.has("relation")) {

                Object objRelation = jObjFriends.get("relation");
                if (objRelation instanceof JSONObject) {
                    JSONObject relation = jObjFriends.getJSONObject("relation");
                    if (relation.has("mutualFriends")) {
                        friend.setMutualFriends(relation.getInt("mutualFriends"));
                    }

                    // A friendship key missing from the relation object leaves the friendship flag
                    // at its default rather than setting false.
                    if (relation.has("friendship")) {
                        Object obj = relation.get("friendship");
                        if (obj instanceof JSONObject) {
                            friend.setIsfriendship(true);
                        } else if (obj instanceof Boolean) {
                            friend.setIsfriendship(relation.getBoolean("friendship"));
                        } else
                            friend.setIsfriendship(false);
                    }
                } else {
                    friend.setMutualFriends(0);
                    friend.setIsfriendship(false);
                }
            } else if (jObjFriends.has("mutualFriends"))
                friend.setMutualFriends(jObjFriends.getInt("mutualFriends"));


            return friend;
        } catch (Exception ex) {
            Logger.d("DataParseUtils.parseFriendsList", "", ex);
        }
        return null;
    }

    /**
     * Copies the identity fields of a user entry into a FriendRequest; any exception is printed
     * and gives null rather than a partial request.
     */
    public static FriendRequest parseFriendRequest(JSONObject currentObj) {
        FriendRequest request = null;

        try {
            request = new FriendRequest();
            if (currentObj.has("id"))
                request.setUserId(currentObj.getString("id"));

            if (currentObj.has("courtesy"))
                request.setUserCourtesy(currentObj.getString("courtesy"));

            if (currentObj.has("fullname"))
                request.setUserFullName(currentObj.getString("fullname"));

            if (currentObj.has("firstname"))
                request.setUserFirstName(currentObj.getString("firstname"));

            if (currentObj.has("lastname"))
                request.setUserLastName(currentObj.getString("lastname"));

            if (currentObj.has("usertag"))
                request.setUserTag(currentObj.getString("usertag"));

            if (currentObj.has("profilepicture"))
                request.setUserProfilePicture(currentObj.getString("profilepicture"));
        } catch (Exception ex) {
            ex.printStackTrace();
            request = null;
        }

        return request;
    }

    /**
     * Parses one chat message. The admin flag is read first from the top-level isUserAdmin and
     * then from owner.isAdmin, so when both are present the owner's value is the one kept. Both
     * keys accept an integer, where only 1 and 0 are mapped, or a boolean. Any exception is
     * printed and gives null.
     */
    public static Discussion parseLoungeMessage(JSONObject jObj) {
        Discussion discussion = new Discussion();
        try {

            if (jObj.has("id"))
                discussion.setMessageId(jObj.getString("id"));

            if (jObj.has("content"))
                discussion.setContent(jObj.getString("content"));

            if (jObj.has("created"))
                discussion.setCreated(jObj.getString("created"));

            if (jObj.has("isUserAdmin")) {
                Object aObj = jObj.get("isUserAdmin");

                if (aObj instanceof Integer) {
                    int val = jObj.getInt("isUserAdmin");

                    if (val == 1)
                        discussion.setUserAdmin(true);
                    else if (val == 0)
                        discussion.setUserAdmin(false);

                } else if (aObj instanceof Boolean) {
                    discussion.setUserAdmin(jObj.getBoolean("isUserAdmin"));
                }
            }

            if (jObj.has("owner")) {
                JSONObject jOwnerObj = jObj.getJSONObject("owner");
                for (int own = 0; own < jOwnerObj.length(); own++) {

                    if (jOwnerObj.has("id"))
                        discussion.setOwnerId(jOwnerObj.getString("id"));

                    if (jOwnerObj.has("isAdmin")) {
                        Object aObj = jOwnerObj.get("isAdmin");

                        if (aObj instanceof Integer) {
                            int val = jOwnerObj.getInt("isAdmin");
                            if (val == 1)
                                discussion.setUserAdmin(true);
                            else if (val == 0)
                                discussion.setUserAdmin(false);

                        } else if (aObj instanceof Boolean) {
                            discussion.setUserAdmin(jOwnerObj.getBoolean("isAdmin"));
                        }

                    }

                    if (jOwnerObj.has("fullname"))
                        discussion.setOwnerFullName(jOwnerObj.getString("fullname"));

                    if (jOwnerObj.has("profilepicture"))
                        discussion.setOwnerProfilePicture(jOwnerObj.getString("profilepicture"));

                    if (jOwnerObj.has("usertag"))
                        discussion.setOwnerUserTag(jOwnerObj.getString("usertag"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            discussion = null;
        }

        return discussion;
    }

    /**
     * Splits a top-level JSON object by key and passes each key, with its value's JSON text, to
     * Utils.writeCommonJsonfile. For example {"a":[1],"b":{}} leads to calls with "a","[1]" and
     * "b","{}". Text that is not a JSON object is logged and no call is made.
     */
    public static void parserAndSaveObservation(String strJson, Context mContext) {
        try {
            JSONObject json = new JSONObject(strJson);
            for (int i = 0; i < json.names().length(); i++) {
                String key = json.names().getString(i);
                Object value = json.get(key);
                Utils.writeCommonJsonfile(mContext, key, value.toString());
            }
        } catch (JSONException ex) {
            Logger.e("DataParseUtils.parserAndSaveObservation", "", ex);
        }
    }

    /**
     * Parses a JSON array of category nodes into Observation trees, recursing into children. An
     * item is added only after all its keys are read, so a JSONException drops the failing item
     * and every later one at that level, returning the items parsed before it. A failure inside
     * children is caught by the recursive call, which returns the children parsed so far.
     */
    public static ArrayList<Observation> getAllObservation(String json) {
        ArrayList<Observation> result = new ArrayList<>();

        try {
            JSONArray array = new JSONArray(json);

            for (int i = 0; i < array.length(); i++) {

                JSONObject object = array.getJSONObject(i);

                Observation observation = new Observation();
                if (object.has("id"))
                    observation.id = object.getInt("id");

                if (object.has("name"))
                    observation.name = object.getString("name");

                if (object.has("photo"))
                    observation.iconPath = object.getString("photo");

                if (object.has("search"))
                    observation.search = object.getInt("search");

                if (object.has("children")) {
                    Object jsArr = object.get("children");
                    // children that is not an array gives an empty list; a missing children key
                    // leaves childs unset rather than empty.
                    if (jsArr instanceof JSONArray)
                        observation.childs = DataParseUtils.getAllObservation(jsArr.toString());
                    else
                        observation.childs = new ArrayList<>();
                }

                if (object.has("card")) {
                    // card is read with getJSONObject, so a non-object value here throws and ends
                    // the parse at this item.
                    JSONObject card = object.getJSONObject("card");
                    if (card.has("id"))
                        observation.cardId = card.getInt("id");
                }

                if (object.has("groups")) {
                    Object objGroups = object.get("groups");
                    // Each group element becomes a Group with id and text; a groups value that is
                    // not an array leaves listGroups unset.
                    if (objGroups instanceof JSONArray) {
                        JSONArray groups = object.getJSONArray("groups");
                        ArrayList<Group> listGroup = new ArrayList<>();
                        for (int x = 0; x < groups.length(); x++) {
                            JSONObject jsGroup = groups.getJSONObject(x);
                            Group group = new Group();

                            if (jsGroup.has("id"))
                                group.id = jsGroup.getInt("id");

                            if (jsGroup.has("text"))
                                group.text = jsGroup.getString("text");

                            listGroup.add(group);
                        }
                        observation.listGroups = listGroup;
                    }
                }

                if (object.has("receivers")) {
                    Object objReceivers = object.get("receivers");
                    // Receivers are read the same way, id and name per element, and set only when
                    // the value is an array.
                    if (objReceivers instanceof JSONArray) {
                        JSONArray receivers = object.getJSONArray("receivers");

                        ArrayList<Receiver> listReceiver = new ArrayList<>();
                        for (int x = 0; x < receivers.length(); x++) {
                            JSONObject jsReceiver = receivers.getJSONObject(x);
                            Receiver receiver = new Receiver();

                            if (jsReceiver.has("id"))
                                receiver.id = jsReceiver.getInt("id");

                            if (jsReceiver.has("name"))
                                receiver.name = jsReceiver.getString("name");

                            listReceiver.add(receiver);
                        }
                        observation.listReceiver = listReceiver;
                    }
                }

                result.add(observation);
            }

        } catch (JSONException ex) {
            Logger.e("DataParseUtils.getAllObservation", "", ex);
        }

        return result;
    }

    /**
     * Parses an array of cards, each with labels that may carry a contents list. Contents entries
     * must hold both id and name: a missing one throws, which ends the whole parse and returns
     * only the cards completed before it. Malformed text is logged and gives an empty list.
     */
    public static ArrayList<ObservationCard> getCardData(String strJson) {

        ArrayList<ObservationCard> listCard = new ArrayList<>();

        try {
            JSONArray jsonCards = new JSONArray(strJson);
            for (int i = 0; i < jsonCards.length(); i++) {

                ObservationCard observationCard = new ObservationCard();

                JSONObject jsonChild = jsonCards.getJSONObject(i);

                if (jsonChild.has("id"))
                    observationCard.id = jsonChild.getInt("id");

                if (jsonChild.has("name"))
                    observationCard.name = jsonChild.getString("name");

                if (jsonChild.has("labels")) {

                    ArrayList<ObservationCardDetail> listDetails = new ArrayList<>();

                    JSONArray array = jsonChild.getJSONArray("labels");
                    for (int j = 0; j < array.length(); j++) {
                        ObservationCardDetail detail = new ObservationCardDetail();
                        JSONObject obj = array.getJSONObject(j);
                        if (obj.has("id"))
                            detail.id = obj.getInt("id");

                        if (obj.has("type"))
                            detail.type = obj.getInt("type");

                        if (obj.has("required"))
                            detail.required = obj.getInt("required");

                        if (obj.has("name"))
                            detail.name = obj.getString("name");

                        if (obj.has("contents")) {

                            JSONArray arrContents = obj.getJSONArray("contents");

                            int size = arrContents.length();
                            ArrayList<CardContent> contents = new ArrayList<>();

                            for (int x = 0; x < size; x++) {
                                JSONObject jsonObject = arrContents.getJSONObject(x);

                                CardContent cardContent = new CardContent();
                                // Unlike the keys around it, id and name of a content entry are
                                // read without a has() check.
                                cardContent.id = jsonObject.getInt("id");
                                cardContent.name = jsonObject.getString("name");

                                contents.add(cardContent);
                            }
                            detail.contents = contents;
                        }
                        listDetails.add(detail);
                    }
                    observationCard.labels = listDetails;
                }

                listCard.add(observationCard);
            }

        } catch (JSONException ex) {
            Logger.e("DataParseUtils.getCardData", "", ex);
        }
        return listCard;
    }

    /**
     * Reads the same card layout as getCardData, field for field, with the same failure rules, and
     * logs under its own tag.
     */
    public static ArrayList<ObservationCard> getSpecificCardData(String strJson) {
        ArrayList<ObservationCard> listCard = new ArrayList<>();
        try {
            JSONArray jsonCards = new JSONArray(strJson);

            for (int i = 0; i < jsonCards.length(); i++) {
                ObservationCard observationCard = new ObservationCard();
                JSONObject jsonChild = jsonCards.getJSONObject(i);

                if (jsonChild.has("id"))
                    observationCard.id = jsonChild.getInt("id");

                if (jsonChild.has("name"))
                    observationCard.name = jsonChild.getString("name");

                if (jsonChild.has("labels")) {

                    ArrayList<ObservationCardDetail> listDetails = new ArrayList<>();

                    JSONArray array = jsonChild.getJSONArray("labels");
                    for (int j = 0; j < array.length(); j++) {
                        ObservationCardDetail detail = new ObservationCardDetail();
                        JSONObject obj = array.getJSONObject(j);

                        if (obj.has("id"))
                            detail.id = obj.getInt("id");

                        if (obj.has("type"))
                            detail.type = obj.getInt("type");

                        if (obj.has("required"))
                            detail.required = obj.getInt("required");

                        if (obj.has("name"))
                            detail.name = obj.getString("name");

                        if (obj.has("contents")) {

                            JSONArray arrContents = obj.getJSONArray("contents");

                            int size = arrContents.length();
                            ArrayList<CardContent> contents = new ArrayList<>();

                            for (int x = 0; x < size; x++) {
                                JSONObject jsonObject = arrContents.getJSONObject(x);

                                CardContent cardContent = new CardContent();
                                cardContent.id = jsonObject.getInt("id");
                                cardContent.name = jsonObject.getString("name");

                                contents.add(cardContent);
                            }
                            detail.contents = contents;
                        }
                        listDetails.add(detail);
                    }
                    observationCard.labels = listDetails;
                }

                listCard.add(observationCard);
            }
        } catch (JSONException ex) {
            Logger.e("DataParseUtils.getSpecificCardData", "", ex);
        }
        return listCard;
    }

    /**
     * Reads the animals array of a search response. Each id goes into animalId, not id, and
     * getObservationJson later sends animalId as animal when it is positive. A missing animals key
     * gives an empty list, and malformed text is logged and returns what was read so far.
     */
    public static ArrayList<Observation> getObservationFromSearch(String json) {
        ArrayList<Observation> result = new ArrayList<>();

        try {
            JSONObject jsonObject = new JSONObject(json);

            if (jsonObject.has("animals")) {
                JSONArray array = jsonObject.getJSONArray("animals");

                for (int i = 0; i < array.length(); i++) {

                    JSONObject object = array.getJSONObject(i);

                    Observation observation = new Observation();

                    if (object.has("id"))
                        observation.animalId = object.getInt("id");

                    if (object.has("name"))
                        observation.name = object.getString("name");

                    if (object.has("photo"))
                        observation.iconPath = object.getString("photo");

                    result.add(observation);
                }
            }
        } catch (JSONException ex) {
            Logger.e("DataParseUtils.getObservationFromSearch", "", ex);
        }
        return result;
    }

    /**
     * Serialises filled-in card labels and the chosen observation as
     * {"observation":{"attachments":[...],"category":...,"specific":...}}, adding animal and
     * receivers when present. Each attachment carries the label id and a value formatted by label
     * type; a numeric or time value of 0 or less is sent as an empty string. obs must not be null,
     * since its id is read outside any null guard and only JSONException is caught.
     */
    public static String getObservationJson(ArrayList<ObservationCardDetail> details, Observation obs, int specific, boolean isAddReceivers) {

        JSONObject root = new JSONObject();
        JSONObject child = new JSONObject();
        JSONArray arr = new JSONArray();
        JSONObject subChild;
        try {
            // A null details list is allowed and simply produces an empty attachments array.
            if (details != null) {
                for (ObservationCardDetail detail : details) {

                    subChild = new JSONObject();
                    subChild.put("label", detail.id);

                    // The label type picks the format: 10 sends the integer, 11 the decimal as
                    // text, 20 a dd/MM/yyyy date, 21 the result of DateUtils.getHour, 22 a date
                    // with hours and minutes; 31, 32 and 40 split text into several entries, and
                    // every other type sends valueText unchanged.
                    switch (detail.type) {

                        case 10:
                            if (detail.valueInt > 0)
                                subChild.put("value", detail.valueInt);
                            else
                                subChild.put("value", "");
                            arr.put(subChild);
                            break;

                        case 11:
                            // valueReal is sent through String.valueOf, so 2.5 becomes the text
                            // "2.5".
                            if (detail.valueReal > 0)
                                subChild.put("value", String.valueOf(detail.valueReal));
                            else
                                subChild.put("value", "");
                            arr.put(subChild);
                            break;

                        case 20:
                            if (detail.valueLong > 0)
                                subChild.put("value", DateUtils.longToStringDateTime("dd/MM/yyyy", detail.valueLong));
                            else
                                subChild.put("value", "");
                            arr.put(subChild);
                            break;

                        case 21:
                            if (detail.valueLong > 0)
                                subChild.put("value", DateUtils.getHour(detail.valueLong));
                            else
                                subChild.put("value", "");
                            arr.put(subChild);
                            break;

                        case 22:
                            if (detail.valueLong > 0)
                                subChild.put("value", DateUtils.longToStringDateTime("dd/MM/yyyy HH:mm", detail.valueLong));
                            else
                                subChild.put("value", "");
                            arr.put(subChild);
                            break;

                        case 31:
                        case 32:
                        case 40:
                            // one attachment entry per comma-separated value
                            if (!TextUtils.isEmpty(detail.valueText)) {
                                String[] list = detail.valueText.split(",");
                                // For label 12 and valueText "4,9" this adds
                                // {"label":12,"value":"4"} and {"label":12,"value":"9"}; the
                                // subChild created before the switch is replaced and never added.
                                for (int i = 0; i < list.length; i++) {
                                    subChild = new JSONObject();
                                    subChild.put("label", detail.id);
                                    subChild.put("value", list[i]);

                                    arr.put(subChild);
                                }
                            } else {
                                subChild.put("value", "");
                                arr.put(subChild);
                            }

                            break;

                        default:
                            subChild.put("value", detail.valueText);
                            arr.put(subChild);
                            break;
                    }
                }
            }

            child.put("attachments", arr);
            child.put("category", obs.id);
            child.put("specific", specific);

            // animal is included only for a positive animalId, as filled by
            // getObservationFromSearch.
            if (obs.animalId > 0)
                child.put("animal", obs.animalId);

            // Receivers are sent only when the caller asks for them and the observation has at
            // least one; each keeps its id and name.
            if (isAddReceivers && obs.listReceiver != null && obs.listReceiver.size() > 0) {
                JSONArray jsarr = new JSONArray();

                for (int i = 0; i < obs.listReceiver.size(); i++) {
                    JSONObject objChild = new JSONObject();
                    Receiver receiver = obs.listReceiver.get(i);
                    objChild.put("id", receiver.id);
                    objChild.put("name", receiver.name);

                    jsarr.put(objChild);
                }

                child.put("receivers", jsarr);
            }

            root.put("observation", child);

        } catch (JSONException ex) {
            Logger.e("DataParseUtils.getSpecificCardData", "", ex);
        }

        return root.toString();
    }

    /**
     * Builds the attachment array for a favourite, labelled by detail name instead of id, in the
     * label/value/values layout that parserObservation also reads. Types 30, 31, 32, 40 and 50
     * become a single values array rather than separate entries. Any exception, including a null
     * list, is swallowed and the entries built so far are returned, so a null list gives "[]".
     */
    public static String getAttachmentsForFavorite(ArrayList<ObservationCardDetail> details) {
        JSONArray arr = new JSONArray();
        JSONObject subChild;
        try {
            for (ObservationCardDetail detail : details) {

                subChild = new JSONObject();
                subChild.put("label", detail.name);

                switch (detail.type) {

                    case 10:
                        if (detail.valueInt > 0)
                            subChild.put("value", detail.valueInt);
                        else
                            subChild.put("value", "");
                        break;

                    case 11:
                        if (detail.valueReal > 0) {
                            String value = String.valueOf(detail.valueReal);
                            if (!TextUtils.isEmpty(value))
                                subChild.put("value", value.substring(0, value.indexOf(".") + 2));
                            else
                                subChild.put("value", "");
                        } else
                            subChild.put("value", "");
                        break;

                    case 20:
                        if (detail.valueLong > 0)
                            subChild.put("value", DateUtils.longToStringDateTime("dd/MM/yyyy", detail.valueLong));
                        else
                            subChild.put("value", "");
                        break;

                    case 21:
                        if (detail.valueLong > 0)
                            subChild.put("value", DateUtils.getHour(detail.valueLong));
                        else
                            subChild.put("value", "");
                        break;

                    case 22:
                        if (detail.valueLong > 0)
                            subChild.put("value", DateUtils.longToStringDateTime("dd/MM/yyyy HH:mm", detail.valueLong));
                        else
                            subChild.put("value", "");
                        break;

                    case 30:
                    case 31:
                    case 32:
                    case 40:
                    case 50:

                        if (!TextUtils.isEmpty(detail.valueText)) {
                            // For example "4,9" gives {"label":name,"values":["4","9"]}; empty
                            // text gives a single value "" instead of an empty array.
                            String[] list = detail.valueText.split(",");
                            JSONArray jsonArray = new JSONArray();
                            for (int i = 0; i < list.length; i++) {
                                jsonArray.put(list[i]);
                            }
                            subChild.put("values", jsonArray);
                        } else {
                            subChild.put("value", "");
                        }

                        break;

                    default:
                        subChild.put("value", detail.valueText);
                        break;
                }
                // Every detail adds exactly one entry here, unlike getObservationJson, which may
                // add several per detail.
                arr.put(subChild);
            }
        } catch (Exception ex) {
        }
        return arr.toString();
    }

    /**
     * Parses a saved address and stamps it with the current user's id from PreferenceManager,
     * which is why a context is needed. favorite accepts a boolean or an integer, where only 1 is
     * true, and any other type leaves it unset. Any exception discards the whole result and
     * returns null.
     */
    public static AddressFavorite parseJsonAddressFavorite(JSONObject address, Context context) {
        AddressFavorite addressFavorite = new AddressFavorite();
        try {
            if (address.has("id"))
                addressFavorite.id = address.getInt("id");

            addressFavorite.userId = PreferenceManager.getIntegerUserId(context);

            if (address.has("address"))
                addressFavorite.address = address.getString("address");

            if (address.has("latitude"))
                addressFavorite.latitude = address.getString("latitude");

            if (address.has("longitude"))
                addressFavorite.longitude = address.getString("longitude");

            if (address.has("favorite")) {
                Object obj = address.get("favorite");
                if (obj instanceof Boolean)
                    addressFavorite.favorite = address.getBoolean("favorite");
                else if (obj instanceof Integer)
                    addressFavorite.favorite = address.getInt("favorite") == 1;

            }

            if (address.has("title"))
                addressFavorite.title = address.getString("title");

        } catch (Exception ex) {
            addressFavorite = null;
        }
        return addressFavorite;
    }

    /**
     * Builds a Conversation from a last-message object: the message fields, its owner, an optional
     * group or hunt that gives the conversation its name, and its participants. Participants come
     * from conversation.participants, or from pendingParticipants only when no conversation object
     * exists. Any exception is logged and the partly filled conversation is still returned, never
     * null.
     */
    public static Conversation parserDiscussion(JSONObject discussion) {
        Conversation con = new Conversation();

        try {
            if (discussion.has("messageId"))
                con.lastMessageId = discussion.getInt("messageId");

            if (discussion.has("content"))
                con.lastMessage = discussion.getString("content");

            if (discussion.has("created"))
                con.createdTime = discussion.getString("created");

            // unreadCount is compared as text: "0" means read, any other count means unread, and a
            // missing count counts as read.
            if (discussion.has("unreadCount"))
                con.isRead = discussion.getString("unreadCount").equals("0");
            else
                con.isRead = true;

            if (discussion.has("owner")) {
                JSONObject owner = discussion.getJSONObject("owner");
                if (owner.has("profilepicture"))
                    con.lastUserImage = owner.getString("profilepicture");
                else if (owner.has("photo"))
                    con.lastUserImage = owner.getString("photo");

                // ownerId, the key buildConversionJson writes, is preferred over id.
                if (owner.has("ownerId"))
                    con.lastOwnerId = owner.getInt("ownerId");
                else if (owner.has("id"))
                    con.lastOwnerId = owner.getInt("id");

                if (owner.has("fullname"))
                    con.lastOwnerFullName = owner.getString("fullname");

                if (owner.has("firstname"))
                    con.lastOwnerFirstName = owner.getString("firstname");

                if (owner.has("lastname"))
                    con.lastOwnerLastName = owner.getString("lastname");

                if (owner.has("usertag"))
                    con.lastOwnerUserTag = owner.getString("usertag");
            }

            // A group takes precedence over a hunt. The name is read from the parsed item, so if
            // the parser returns null the name lookup throws and the rest of the object, including
            // participants, is left unread.
            if (discussion.has("group")) {

                JSONObject jsGroup = discussion.getJSONObject("group");
                MesGroupItem groupItem = DataParseUtils.parseGroupItem(jsGroup);

                con.groupItem = groupItem;
                con.name = groupItem.getGroupName();

            } else if (discussion.has("hunt")) {
                JSONObject jsHunt = discussion.getJSONObject("hunt");
                MesLounges mesLounges = DataParseUtils.parseLounges(jsHunt);

                con.mesLounges = mesLounges;
                con.name = mesLounges.getLoungeName();
            }

            if (discussion.has("conversation")) {
                JSONObject conversation = discussion.getJSONObject("conversation");

                if (conversation.has("id"))
                    con.id = conversation.getInt("id");

                if (conversation.has("updated"))
                    con.updatedTime = conversation.getString("updated");

                if (conversation.has("participants")) {
                    Object object = conversation.get("participants");
                    if (object instanceof JSONArray) {
                        JSONArray array = conversation.getJSONArray("participants");
                        ArrayList<FriendsList> list = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            FriendsList friend = new FriendsList();
                            JSONObject friendObj = array.getJSONObject(i);
                            // Participant ids are read as integers and stored as their decimal
                            // text, e.g. 42 becomes "42".
                            if (friendObj.has("id"))
                                friend.setId(String.valueOf(friendObj.getInt("id")));

                            if (friendObj.has("fullname"))
                                friend.setFullname(friendObj.getString("fullname"));

                            if (friendObj.has("firstname"))
                                friend.setFirstName(friendObj.getString("firstname"));

                            if (friendObj.has("lastname"))
                                friend.setLastName(friendObj.getString("lastname"));

                            if (friendObj.has("usertag"))
                                friend.setUserTag(friendObj.getString("usertag"));

                            if (friendObj.has("usertag"))
                                friend.setUserTag(friendObj.getString("usertag"));

                            if (friendObj.has("profilepicture"))
                                friend.setProfilepicture(friendObj.getString("profilepicture"));
                            else if (friendObj.has("photo"))
                                friend.setProfilepicture(friendObj.getString("photo"));

                            list.add(friend);
                        }
                        // Participants are appended to the list the Conversation already holds, so
                        // a new Conversation must start with that list in place.
                        con.participants.addAll(list);
                    }
                }
            } else if (discussion.has("pendingParticipants")) {
                // Read only when there is no conversation object; pending entries are parsed with
                // the same fields as regular participants.
                Object object = discussion.get("pendingParticipants");
                if (object instanceof JSONArray) {
                    JSONArray array = discussion.getJSONArray("pendingParticipants");
                    ArrayList<FriendsList> list = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        FriendsList friend = new FriendsList();
                        JSONObject friendObj = array.getJSONObject(i);
                        if (friendObj.has("id"))
                            friend.setId(String.valueOf(friendObj.getInt("id")));

                        if (friendObj.has("fullname"))
                            friend.setFullname(friendObj.getString("fullname"));

                        if (friendObj.has("firstname"))
                            friend.setFirstName(friendObj.getString("firstname"));

                        if (friendObj.has("lastname"))
                            friend.setLastName(friendObj.getString("lastname"));

                        if (friendObj.has("usertag"))
                            friend.setUserTag(friendObj.getString("usertag"));

                        if (friendObj.has("usertag"))
                            friend.setUserTag(friendObj.getString("usertag"));

                        if (friendObj.has("profilepicture"))
                            friend.setProfilepicture(friendObj.getString("profilepicture"));
                        else if (friendObj.has("photo"))
                            friend.setProfilepicture(friendObj.getString("photo"));

                        list.add(friend);
                    }
                    con.participants.addAll(list);
                }
            }

            // With no updated time, the created time is copied in, so updatedTime is empty only
            // when createdTime is empty too.
            if (TextUtils.isEmpty(con.updatedTime))
                con.updatedTime = con.createdTime;

        } catch (Exception ex) {
            Logger.d("parserDiscussion", "", ex);
        }

        return con;
    }

    /**
     * Serialises a Conversation back into the last-message layout that parserDiscussion reads,
     * writing the owner id under ownerId, which parserDiscussion prefers. createdTime fills
     * created, updated and conversation.updated alike. Group and hunt are not written. Returns
     * null if a JSONException occurs.
     */
    public static String buildConversionJson(Conversation conversion) {
        String s = null;
        try {
            JSONObject message = new JSONObject();
            JSONArray array = new JSONArray();

            // Each participant is written with the same six keys that parserDiscussion reads back.
            for (FriendsList friend : conversion.participants) {
                JSONObject jsFriend = new JSONObject();
                jsFriend.put("id", friend.getId());
                jsFriend.put("firstname", friend.getFirstName());
                jsFriend.put("lastname", friend.getLastName());
                jsFriend.put("fullname", friend.getFullname());
                jsFriend.put("usertag", friend.getUserTag());
                jsFriend.put("profilepicture", friend.getProfilepicture());
                array.put(jsFriend);
            }

            JSONObject jsConversation = new JSONObject();
            jsConversation.put("id", conversion.id);
            jsConversation.put("updated", conversion.createdTime);
            jsConversation.put("participants", array);

            JSONObject jsOwner = new JSONObject();
            jsOwner.put("ownerId", conversion.lastOwnerId);
            jsOwner.put("firstname", conversion.lastOwnerFirstName);
            jsOwner.put("lastname", conversion.lastOwnerLastName);
            jsOwner.put("fullname", conversion.lastOwnerFullName);
            jsOwner.put("usertag", conversion.lastOwnerUserTag);
            jsOwner.put("profilepicture", conversion.lastUserImage);

            message.put("userId", conversion.lastOwnerId);
            message.put("messageId", conversion.lastMessageId);
            message.put("content", conversion.lastMessage);
            message.put("updated", conversion.createdTime);
            message.put("created", conversion.createdTime);
            message.put("owner", jsOwner);
            message.put("conversation", jsConversation);

            s = message.toString();
        } catch (JSONException ex) {
            Logger.d("buildConversionJson", "", ex);
        }
        return s;
    }

    /**
     * Copies title, content, date and the path of a nested photo object. A photo value that is not
     * an object, a photo without path, or any other error gives null rather than a partial result.
     */
    public static NewsData parseNewsData(JSONObject currentObj) {
        NewsData data = null;
        try {
            data = new NewsData();

            if (currentObj.has("title"))
                data.setTitle(currentObj.getString("title"));

            if (currentObj.has("content"))
                data.setContent(currentObj.getString("content"));

            if (currentObj.has("date"))
                data.setTime(currentObj.getString("date"));

            if (currentObj.has("photo")) {
                JSONObject photo = currentObj.getJSONObject("photo");
                if (photo != null)
                    data.setPhoto(photo.getString("path"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            data = null;
        }
        return data;
    }

    /**
     * Stores each present field of the user object through PreferenceManager, which needs the
     * context; fields that are absent keep their stored values. Each field is written as soon as
     * it is read, so fields saved before a parse failure stay saved, and the failure is only
     * logged.
     */
    public static void saveUserProfileData(String strUser, Context mContext) {
        try {
            JSONObject user = new JSONObject(strUser);

            if (user.has("user")) {
                JSONObject userObj = user.getJSONObject("user");

                if (userObj.has("id"))
                    PreferenceManager.setUserId(userObj.getString("id"), mContext);

                if (userObj.has("sid"))
                    PreferenceManager.setSessionID(userObj.getString("sid"), mContext);

                if (userObj.has("usertag"))
                    PreferenceManager.setUserTag(userObj.getString("usertag"), mContext);

                if (userObj.has("firstname"))
                    PreferenceManager.setFirstName(userObj.getString("firstname"), mContext);

                if (userObj.has("lastname"))
                    PreferenceManager.setLastName(userObj.getString("lastname"), mContext);

                if (userObj.has("email"))
                    PreferenceManager.setEmail(userObj.getString("email"), mContext);

                if (userObj.has("photo"))
                    PreferenceManager.setProfilePhoto(userObj.getString("photo"), mContext);

                if (userObj.has("birthday"))
                    PreferenceManager.setBirthday(userObj.getString("birthday"), mContext);

                if (userObj.has("courtesy"))
                    PreferenceManager.setCourtesy(userObj.getString("courtesy"), mContext);

                if (userObj.has("phonenumber"))
                    PreferenceManager.setPhoneNumber(userObj.getString("phonenumber"), mContext);

                if (userObj.has("businessname"))
                    PreferenceManager.setOrganization(userObj.getString("businessname"), mContext);

                if (userObj.has("addresscomplete"))
                    PreferenceManager.setAddress(userObj.getString("addresscomplete"), mContext);

                if (userObj.has("status"))
                    PreferenceManager.setStatut(userObj.getString("status"), mContext);

                // isadmin is read with getBoolean, so a value that is neither a boolean nor
                // "true"/"false" text throws and stops the remaining fields.
                if (userObj.has("isadmin"))
                    PreferenceManager.setIsAdminUser(userObj.getBoolean("isadmin"), mContext);
            }

        } catch (JSONException e) {
            Logger.d("saveUserProfileData", "", e);
        }
    }

    /**
     * Parses an observation attached to a publication: its ids, the category tree as a list of
     * strings, attachments merged into an ordered label-to-text map, and the sharing receivers.
     * Any exception is swallowed and the object is returned with whatever was read before it, so
     * this method never returns null.
     */
    public static Observation parserObservation(JSONObject jsonObservation) {
        Observation observation = new Observation();
        try {
            if (jsonObservation.has("id"))
                observation.id = jsonObservation.getInt("id");

            if (jsonObservation.has("name"))
                observation.name = jsonObservation.getString("name");

            if (jsonObservation.has("category_id"))
                observation.category_id = jsonObservation.getInt("category_id");

            if (jsonObservation.has("tree")) {
                ArrayList<String> treeList = new ArrayList<>();
                JSONArray trees = jsonObservation.getJSONArray("tree");
                int sizeTrees = trees.length();

                for (int j = 0; j < sizeTrees; j++) {
                    // Tree elements are taken with getString, so numeric elements are stored as
                    // their text.
                    String item = trees.getString(j);
                    treeList.add(item);
                }
                observation.trees = treeList;
            }

            if (jsonObservation.has("attachments")) {
                JSONArray arrAttachments = jsonObservation.getJSONArray("attachments");
                int sizeAttachments = arrAttachments.length();

                // A LinkedHashMap keeps labels in the order they first appear in the attachments
                // array.
                Map<String, String> values = new LinkedHashMap<>();

                for (int x = 0; x < sizeAttachments; x++) {
                    JSONObject object = arrAttachments.getJSONObject(x);

                    String value = "";
                    String key = "";

                    if (object.has("label"))
                        key = object.getString("label");

                    if (object.has("value"))
                        value = object.getString("value");

                    // A values array is joined with ", ": ["a","b","c"] becomes "a, b, c", with no
                    // separator after the last item.
                    if (object.has("values")) {
                        JSONArray arrValue = object.getJSONArray("values");
                        int size = arrValue.length();

                        for (int y = 0; y < size; y++) {
                            value = value + arrValue.getString(y);
                            if (y < (size - 1))
                                value = value + ", ";
                        }
                    }

                    // Repeated labels are merged: entries for label "L" with values "x" and "y"
                    // end as "L" mapped to "x, y", which matches how getObservationJson sends one
                    // entry per selected value.
                    if (values.containsKey(key)) {
                        String oldValue = values.get(key);
                        oldValue = oldValue + ", " + value;
                        values.put(key, oldValue);

                    } else
                        values.put(key, value);
                }

                observation.attachments = values;
            }

            if (jsonObservation.has("sharing_receiver")) {
                ArrayList<Receiver> listReceiver = new ArrayList<>();
                JSONArray receivers = jsonObservation.getJSONArray("sharing_receiver");

                int sizeReceivers = receivers.length();

                // Each receiver keeps its id and name; elements missing either key still produce a
                // Receiver with defaults.
                for (int x = 0; x < sizeReceivers; x++) {
                    JSONObject object = receivers.getJSONObject(x);

                    Receiver receiver = new Receiver();
                    if (object.has("id"))
                        receiver.id = object.getInt("id");

                    if (object.has("name"))
                        receiver.name = object.getString("name");

                    listReceiver.add(receiver);
                }

                observation.listReceiver = listReceiver;
            }
        } catch (Exception ex) {
        }
        return observation;
    }

    /**
     * Collects the id of every group stored in GroupDB, in the order db.get() returns them; a null
     * or empty result gives an empty list.
     */
    public static ArrayList<Integer> getIdofMyGroup() {
        ArrayList<Integer> result = new ArrayList<>();

        GroupDB db = GroupDB.getInstance();
        ArrayList<MesGroupItem> groupItems = db.get();

        if (groupItems != null && groupItems.size() > 0) {
            for (MesGroupItem groupItem : groupItems) {

                result.add(groupItem.getGroupID());
            }
        }

        return result;
    }

    /**
     * Reads the notifications array of the response. A missing array or any later error is
     * swallowed and the notifications collected so far are returned. Only entries that carry a
     * sender object are added to the result.
     */
    public static ArrayList<Notifications> parserNotification(JSONObject json) {
        ArrayList<Notifications> result = new ArrayList<>();

        try {
            JSONArray jArr = json.getJSONArray("notifications");

            for (int i = 0; i < jArr.length(); i++) {

                JSONObject jObj = jArr.getJSONObject(i);

                Notifications notifications = new Notifications();

                if (jObj.has("id"))
                    notifications.setId(jObj.getInt("id"));

                if (jObj.has("read"))
                    notifications.setReaded(jObj.getInt("read"));

                if (jObj.has("content"))
                    notifications.setContent(jObj.getString("content"));

                if (jObj.has("link"))
                    notifications.setLink(jObj.getString("link"));

                if (jObj.has("updated"))
                    notifications.setUpdated(jObj.getString("updated"));

                String type = "";
                if (jObj.has("type")) {
                    type = jObj.getString("type");
                    notifications.setType(type);
                }

                // object_id gives the default post id; for group.publication.new and
                // lounge.publication.new, a publication_id, when present, replaces it. The type
                // comparison ignores case.
                if (jObj.has("object_id"))
                    notifications.setPostId(jObj.getString("object_id"));

                if (type.equalsIgnoreCase("group.publication.new") || type.equalsIgnoreCase("lounge.publication.new")) {

                    if (jObj.has("publication_id"))
                        notifications.setPostId(jObj.getString("publication_id"));
                }

                if (jObj.has("sender")) {

                    JSONObject jSenderObj = jObj.getJSONObject("sender");

                    if (jSenderObj.has("id"))
                        notifications.setSenderId(jSenderObj.getString("id"));

                    if (jSenderObj.has("firstname"))
                        notifications.setSenderFirstName(jSenderObj.getString("firstname"));

                    if (jSenderObj.has("lastname"))
                        notifications.setSendLastName(jSenderObj.getString("lastname"));

                    if (jSenderObj.has("usertag"))
                        notifications.setSenderUserTag(jSenderObj.getString("usertag"));

                    if (jSenderObj.has("photo"))
                        notifications.setSenderProfilePicture(jSenderObj.getString("photo"));

                    // This add sits inside the sender block, so a notification without sender is
                    // parsed and then left out.
                    result.add(notifications);
                }
            }
        } catch (Exception ex) {

        }
        return result;
    }

    /**
     * Creates the Shape subclass named by type, matched case-insensitively against the four Shape
     * type constants, fills its common fields and then reads geometry from data according to that
     * type. An unknown or missing type gives null. Once the shape exists, any exception is printed
     * and the partly filled shape is returned, e.g. a shape without id comes back with only its
     * type set.
     */
    public static Shape parseShapeData(JSONObject jsonShape) {
        Shape shape = null;
        try {
            if (jsonShape.has("type")) {
                String type = jsonShape.getString("type");
                if (type.equalsIgnoreCase(Shape.TYPE_CIRCLE))
                    shape = new CircleShape();
                else if (type.equalsIgnoreCase(Shape.TYPE_POLYGON))
                    shape = new PolygonShape();
                else if (type.equalsIgnoreCase(Shape.TYPE_RECTANGLE))
                    shape = new RectangleShape();
                else if (type.equalsIgnoreCase(Shape.TYPE_POLYLINE))
                    shape = new PolylineShape();
            }

            if (shape == null)
                return null;

            // id is read without a has() check, so this is the first point where a shape can fail.
            shape.setId(jsonShape.getInt("id"));

            if (jsonShape.has("title"))
                shape.setTitle(jsonShape.getString("title"));

            if (jsonShape.has("description"))
                shape.setDescription(jsonShape.getString("description"));

            if (jsonShape.has("isOwner"))
                shape.setIsOwner(jsonShape.getBoolean("isOwner"));

            if (jsonShape.has("sharing"))
                shape.setSharing(jsonShape.getInt("sharing"));

            if (jsonShape.has("created"))
                shape.setCreated(jsonShape.getString("created"));

            if (jsonShape.has("updated"))
                shape.setUpdated(jsonShape.getString("updated"));

            if (jsonShape.has("owner")) {
                JSONObject owner = jsonShape.getJSONObject("owner");
                // The owner's id is read without a has() check inside the owner object.
                shape.setOwnerId(owner.getInt("id"));
            }

            if (jsonShape.has("data")) {
                JSONObject data = jsonShape.getJSONObject("data");

                // The branch follows shape.getType(), so the subclass created above decides how
                // data is read. Polygons and polylines share one layout: a paths array of {lat,
                // lng} points.
                if (shape.getType().equalsIgnoreCase(Shape.TYPE_POLYGON) || shape.getType().equalsIgnoreCase(Shape.TYPE_POLYLINE)) {
                    if (data.has("paths")) {
                        JSONArray paths = data.getJSONArray("paths");


                        ArrayList<MapPoint> points = new ArrayList<>();

                        if (paths != null && paths.length() > 0)
                            for (int i = 0; i < paths.length(); i++) {
                                JSONObject jsonPoint = paths.getJSONObject(i);
                                MapPoint point = new MapPoint();
                                // Coordinates are read with getDouble, so numeric text is accepted
                                // and a missing lat or lng throws.
                                point.setLat(jsonPoint.getDouble("lat"));
                                point.setLng(jsonPoint.getDouble("lng"));

                                points.add(point);
                            }

                        if (shape.getType().equalsIgnoreCase(Shape.TYPE_POLYGON))
                            ((PolygonShape) shape).setPaths(points);
                        else
                            ((PolylineShape) shape).setPaths(points);

                    }
                } else if (shape.getType().equalsIgnoreCase(Shape.TYPE_CIRCLE)) {
                    if (data.has("center")) {
                        MapPoint point = new MapPoint();
                        JSONObject center = data.getJSONObject("center");
                        point.setLat(center.getDouble("lat"));
                        point.setLng(center.getDouble("lng"));

                        ((CircleShape) shape).setCenter(point);
                    }

                    // The radius is used as given, without unit conversion.
                    if (data.has("radius"))
                        ((CircleShape) shape).setRadius(data.getDouble("radius"));
                } else if (shape.getType().equalsIgnoreCase(Shape.TYPE_RECTANGLE)) {
                    if (data.has("bounds")) {
                        // A rectangle stores its bounds as a list of {lat, lng} points, read the
                        // same way as polygon paths.
                        JSONArray bounds = data.getJSONArray("bounds");

                        ArrayList<MapPoint> points = new ArrayList<>();

                        if (bounds != null && bounds.length() > 0)
                            for (int i = 0; i < bounds.length(); i++) {
                                JSONObject jsonPoint = bounds.getJSONObject(i);
                                MapPoint point = new MapPoint();
                                point.setLat(jsonPoint.getDouble("lat"));
                                point.setLng(jsonPoint.getDouble("lng"));

                                points.add(point);
                            }

                        ((RectangleShape) shape).setBounds(points);
                    }
                }


                if (data.has("options")) {
                    JSONObject options = data.getJSONObject("options");
                    // color is read without a has() check once options exists.
                    shape.setColor(options.getString("color"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return shape;
    }

    /**
     * Fills the geometry of an existing shape from its stored bound JSON, which uses the same
     * layout as the data object in parseShapeData. Returns at once for a null shape or empty bound
     * text. A JSONException is printed, and the geometry set before it stays on the shape.
     */
    public static void parseShapeBoundData(Shape shape) {
        if (shape == null || TextUtils.isEmpty(shape.getBoundJson()))
            return;

        try {
            JSONObject data = new JSONObject(shape.getBoundJson());

            if (shape.getType().equalsIgnoreCase(Shape.TYPE_POLYGON) || shape.getType().equalsIgnoreCase(Shape.TYPE_POLYLINE)) {
                if (data.has("paths")) {
                    JSONArray paths = data.getJSONArray("paths");


                    ArrayList<MapPoint> points = new ArrayList<>();

                    if (paths != null && paths.length() > 0)
                        for (int i = 0; i < paths.length(); i++) {
                            JSONObject jsonPoint = paths.getJSONObject(i);
                            MapPoint point = new MapPoint();
                            point.setLat(jsonPoint.getDouble("lat"));
                            point.setLng(jsonPoint.getDouble("lng"));

                            points.add(point);
                        }

                    if (shape.getType().equalsIgnoreCase(Shape.TYPE_POLYGON))
                        ((PolygonShape) shape).setPaths(points);
                    else
                        ((PolylineShape) shape).setPaths(points);

                }
            } else if (shape.getType().equalsIgnoreCase(Shape.TYPE_CIRCLE)) {
                if (data.has("center")) {
                    MapPoint point = new MapPoint();
                    JSONObject center = data.getJSONObject("center");
                    point.setLat(center.getDouble("lat"));
                    point.setLng(center.getDouble("lng"));

                    ((CircleShape) shape).setCenter(point);
                }

                if (data.has("radius"))
                    ((CircleShape) shape).setRadius(data.getDouble("radius"));
            } else if (shape.getType().equalsIgnoreCase(Shape.TYPE_RECTANGLE)) {
                if (data.has("bounds")) {
                    JSONArray bounds = data.getJSONArray("bounds");

                    ArrayList<MapPoint> points = new ArrayList<>();

                    if (bounds != null && bounds.length() > 0)
                        for (int i = 0; i < bounds.length(); i++) {
                            JSONObject jsonPoint = bounds.getJSONObject(i);
                            MapPoint point = new MapPoint();
                            point.setLat(jsonPoint.getDouble("lat"));
                            point.setLng(jsonPoint.getDouble("lng"));

                            points.add(point);
                        }

                    ((RectangleShape) shape).setBounds(points);
                }
            }


            if (data.has("options")) {
                JSONObject options = data.getJSONObject("options");
                shape.setColor(options.getString("color"));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Reads a favourite publication into PublicationFavorite, flattening hunts and groups into
     * comma-separated id text and share users into id_name pairs. Attachments are kept as their
     * raw JSON array text. A JSONException anywhere except inside one share user propagates to the
     * caller.
     */
    public static PublicationFavorite parsePublicationFav(JSONObject jPublicationObj) throws JSONException {
        PublicationFavorite pub = new PublicationFavorite();
        if (jPublicationObj.has("id"))
            pub.id = jPublicationObj.getInt("id");

        if (jPublicationObj.has("name"))
            pub.name = jPublicationObj.getString("name");

        if (jPublicationObj.has("legend"))
            pub.legend = jPublicationObj.getString("legend");

        if (jPublicationObj.has("sharing")) {
            JSONObject jSharingObj = jPublicationObj.getJSONObject("sharing");

            if (jSharingObj.has("share"))
                pub.share = jSharingObj.getInt("share");

            if (jSharingObj.has("withouts")) {
                JSONArray jWithoutArray = jSharingObj.getJSONArray("withouts");
                for (int w = 0; w < jWithoutArray.length(); w++) {
                }
            }
        }

        if (jPublicationObj.has("color")) {
            Object obj = jPublicationObj.get("color");
            if (obj instanceof JSONObject) {
                JSONObject color = jPublicationObj.getJSONObject("color");
                if (color.has("id"))
                    pub.color = color.getInt("id");

            }
        }

        if (jPublicationObj.has("hunts")) {

            Object objHunts = jPublicationObj.get("hunts");
            if (objHunts instanceof JSONArray) {
                JSONArray jHunts = jPublicationObj.getJSONArray("hunts");

                int size = jHunts.length();
                // For example hunts [{"id":3},{"id":7}] gives "3,7"; entries without id are
                // skipped and an empty array gives "".
                String hunts = "";
                for (int com = 0; com < size; com++) {
                    JSONObject jComObj = jHunts.getJSONObject(com);

                    if (jComObj.has("id")) {
                        String id = String.valueOf(jComObj.getInt("id"));

                        if (TextUtils.isEmpty(hunts))
                            hunts = id;
                        else
                            hunts = hunts + "," + id;
                    }
                }
                pub.hunts = hunts;
            }
        }

        if (jPublicationObj.has("groups")) {

            Object objGroup = jPublicationObj.get("groups");
            if (objGroup instanceof JSONArray) {
                JSONArray jGroupArray = jPublicationObj.getJSONArray("groups");

                int size = jGroupArray.length();
                // Groups are flattened the same way as hunts, e.g. two groups with ids 4 and 8
                // give "4,8".
                String groupes = "";
                for (int com = 0; com < size; com++) {
                    JSONObject jComObj = jGroupArray.getJSONObject(com);

                    if (jComObj.has("id")) {
                        String id = String.valueOf(jComObj.getInt("id"));

                        if (TextUtils.isEmpty(groupes))
                            groupes = id;
                        else
                            groupes = groupes + "," + id;
                    }
                }
                pub.groups = groupes;
            }
        }

        if (jPublicationObj.has("category_id"))
            pub.category_id = jPublicationObj.getInt("category_id");

        if (jPublicationObj.has("card_id"))
            pub.card_id = jPublicationObj.getInt("card_id");

        if (jPublicationObj.has("category_tree"))
            pub.category_tree = jPublicationObj.getString("category_tree");

        if (jPublicationObj.has("specific"))
            pub.specific = jPublicationObj.getInt("specific");

        if (jPublicationObj.has("animal"))
            pub.animal = jPublicationObj.getInt("animal");
        else
            pub.animal = -1;

        if (jPublicationObj.has("attachments")) {
            JSONArray array = jPublicationObj.getJSONArray("attachments");
            // The attachments array is kept as JSON text; it matches the layout
            // getAttachmentsForFavorite produces.
            pub.attachments = array.toString();
        }

        if (jPublicationObj.has("receivers")) {
            JSONArray arrayReceivers = jPublicationObj.getJSONArray("receivers");
            ArrayList<Receiver> list = new ArrayList<Receiver>();
            for (int i = 0; i < arrayReceivers.length(); i++) {
                JSONObject jsonObject = arrayReceivers.getJSONObject(i);

                Receiver receiver = new Receiver();
                if (jsonObject.has("id"))
                    receiver.id = jsonObject.getInt("id");

                if (jsonObject.has("name"))
                    receiver.name = jsonObject.getString("name");

                list.add(receiver);
            }
            pub.receivers = list;
        }

        if (jPublicationObj.has("shareusers")) {
            String shareUsers = "";
            Object objUser = jPublicationObj.get("shareusers");
            if (objUser instanceof JSONArray) {
                JSONArray jUsers = jPublicationObj.getJSONArray("shareusers");

                int size = jUsers.length();
                for (int com = 0; com < size; com++) {
                    try {
                        JSONObject jComObj = jUsers.getJSONObject(com);

                        String id = jComObj.getString("id");
                        String name = jComObj.getString("fullname");

                        // Each user is stored as id, underscore, fullname, e.g. "5_Name" and
                        // "9_Other" join to "5_Name,9_Other". A user missing either key is skipped
                        // by the inner catch without failing the others.
                        String save = id + "_" + name;

                        if (!TextUtils.isEmpty(shareUsers))
                            shareUsers = shareUsers + "," + save;
                        else
                            shareUsers = shareUsers + save;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }


                }
                pub.shareUsers = shareUsers;
            }
        }
        return pub;
    }

    /**
     * Parses a weapon with optional calibre, brand, photo and attached media. Although it declares
     * JSONException, it catches every exception, logs it and returns the weapon as filled up to
     * the failure point, never null.
     */
    public static Weapon parseWeapon(JSONObject jsWeapon) throws JSONException {
        Weapon weapon = new Weapon();
        try {
            if (jsWeapon.has("id"))
                weapon.id = jsWeapon.getInt("id");

            if (jsWeapon.has("name"))
                weapon.name = jsWeapon.getString("name");

            if (jsWeapon.has("type"))
                weapon.type = jsWeapon.getInt("type");
            else
                weapon.type = -1;

            if (jsWeapon.has("calibre")) {
                JSONObject jsCalibre = jsWeapon.getJSONObject("calibre");

                Calibre calibre = new Calibre();
                // Calibre and brand both require id and name; a missing one throws and ends the
                // weapon parse at this point.
                calibre.id = jsCalibre.getInt("id");
                calibre.name = jsCalibre.getString("name");

                weapon.calibre = calibre;
            }

            if (jsWeapon.has("brand")) {
                JSONObject jsBrand = jsWeapon.getJSONObject("brand");

                Brand brand = new Brand();
                brand.id = jsBrand.getInt("id");
                brand.name = jsBrand.getString("name");

                weapon.brand = brand;
            }

            if (jsWeapon.has("photo")) {
                JSONObject js = jsWeapon.getJSONObject("photo");

                if (js.has("path"))
                    weapon.photo = js.getString("path");
            }

            if (jsWeapon.has("medias")) {
                JSONArray array = jsWeapon.getJSONArray("medias");

                // documents is created only when medias holds at least one element, so it stays
                // unset for an empty array.
                if (array != null && array.length() > 0) {

                    weapon.documents = new ArrayList<>();

                    for (int i = 0; i < array.length(); i++) {

                        JSONObject js = array.getJSONObject(i);
                        WeaponAlbum document = new WeaponAlbum();

                        // The local id is blanked and the server's id goes into id_server, keeping
                        // the two apart.
                        document.id = "";
                        if (js.has("id"))
                            document.id_server = js.getString("id");

                        if (js.has("type")) {
                            int type = js.getInt("type");
                            // Server type 100 is stored as "1", 101 as "3", and every other value
                            // as "0".
                            if (type == 100)
                                document.mediaType = "1";
                            else if (type == 101)
                                document.mediaType = "3";
                            else
                                document.mediaType = "0";
                        }

                        if (js.has("path")) {
                            document.data = js.getString("path");
                            // The title is the file name without extension: "/a/b/report.pdf"
                            // gives "report". A path with no dot after its last slash makes
                            // substring throw, which ends the parse and keeps only the documents
                            // added before it.
                            document.title = document.data.substring(document.data.lastIndexOf("/") + 1, document.data.lastIndexOf("."));
                        }

                        weapon.documents.add(document);
                    }
                }
            }

        } catch (Exception ex) {
            Logger.e("DataParseUtils.parseWeapon", "", ex);
        }
        return weapon;
    }

    /**
     * Parses a dog like parseWeapon parses a weapon, with type and breed read by parseTypeDog and
     * parseBreedDog and media mapped the same way. A missing sex is stored as -1. Errors are
     * logged and the partly filled dog is returned, never null.
     */
    public static Dog parseDog(JSONObject jsDog) throws JSONException {
        Dog dog = new Dog();
        try {
            if (jsDog.has("id"))
                dog.id = jsDog.getInt("id");

            if (jsDog.has("name"))
                dog.name = jsDog.getString("name");

            if (jsDog.has("type")) {
                // type and breed are read with getJSONObject, so a non-object value throws here
                // and stops the remaining fields.
                TypeDog typeDog = parseTypeDog(jsDog.getJSONObject("type"));
                dog.type = typeDog;
            }

            if (jsDog.has("breed")) {
                BreedDog breedDog = parseBreedDog(jsDog.getJSONObject("breed"));
                dog.breedDog = breedDog;
            }

            if (jsDog.has("sex"))
                dog.sex = jsDog.getInt("sex");
            else
                dog.sex = -1;

            if (jsDog.has("birthday"))
                dog.birthday = jsDog.getString("birthday");

            if (jsDog.has("photo")) {
                JSONObject js = jsDog.getJSONObject("photo");

                if (js.has("path"))
                    dog.photo = js.getString("path");
            }

            if (jsDog.has("medias")) {
                JSONArray array = jsDog.getJSONArray("medias");

                if (array != null && array.length() > 0) {

                    dog.documents = new ArrayList<>();

                    for (int i = 0; i < array.length(); i++) {

                        JSONObject js = array.getJSONObject(i);
                        WeaponAlbum document = new WeaponAlbum();

                        document.id = "";
                        if (js.has("id"))
                            document.id_server = js.getString("id");

                        if (js.has("type")) {
                            int type = js.getInt("type");
                            if (type == 100)
                                document.mediaType = "1";
                            else if (type == 101)
                                document.mediaType = "3";
                            else
                                document.mediaType = "0";
                        }

                        if (js.has("path")) {
                            document.data = js.getString("path");
                            // Same title rule as for weapons: the text between the last slash and
                            // the last dot of the path.
                            document.title = document.data.substring(document.data.lastIndexOf("/") + 1, document.data.lastIndexOf("."));
                        }

                        dog.documents.add(document);
                    }
                }
            }

        } catch (Exception ex) {
            Logger.e("DataParseUtils.parseDog", "", ex);
        }
        return dog;
    }

    /**
     * Reads id and name; if one has the wrong type the error is swallowed and the breed is
     * returned with what was read.
     */
    public static BreedDog parseBreedDog(JSONObject json) {
        BreedDog breedDog = new BreedDog();
        try {
            if (json.has("id"))
                breedDog.id = json.getInt("id");

            if (json.has("name"))
                breedDog.name = json.getString("name");
        } catch (Exception ex) {

        }
        return breedDog;
    }

    /**
     * Same as parseBreedDog for the dog type: id and name, with errors swallowed.
     */
    public static TypeDog parseTypeDog(JSONObject json) {
        TypeDog typeDog = new TypeDog();
        try {
            if (json.has("id"))
                typeDog.id = json.getInt("id");

            if (json.has("name"))
                typeDog.name = json.getString("name");
        } catch (Exception e) {
        }
        return typeDog;
    }

    /**
     * Parses a paper with its text, type, title, deletable flag and media. Unlike the weapon and
     * dog parsers it stores no server id on its documents and swallows errors silently, returning
     * the partly filled paper.
     */
    public static Paper parsePaperData(JSONObject json) {
        Paper paper = new Paper();

        try {
            if (json.has("id"))
                paper.id = json.getInt("id");

            if (json.has("name"))
                paper.name = json.getString("name");

            if (json.has("text"))
                paper.text = json.getString("text");

            if (json.has("type"))
                paper.type = json.getInt("type");

            if (json.has("title"))
                paper.title = json.getString("title");

            if (json.has("deletable"))
                paper.deletable = json.getInt("deletable");

            if (json.has("medias")) {
                JSONArray array = json.getJSONArray("medias");

                if (array != null && array.length() > 0) {
                    paper.documents = new ArrayList<>();

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject js = array.getJSONObject(i);

                        WeaponAlbum document = new WeaponAlbum();
                        // Media are mapped with the same type codes and title rule as for weapons,
                        // and a failing path likewise ends the parse.
                        document.id = "";

                        if (js.has("type")) {
                            int type = js.getInt("type");
                            if (type == 100)
                                document.mediaType = "1";
                            else if (type == 101)
                                document.mediaType = "3";
                            else
                                document.mediaType = "0";
                        }

                        if (js.has("path")) {
                            document.data = js.getString("path");
                            document.title = document.data.substring(document.data.lastIndexOf("/") + 1, document.data.lastIndexOf("."));
                        }

                        paper.documents.add(document);
                    }
                }
            }

        } catch (Exception ex) {
        }
        return paper;
    }

    /**
     * Copies id, fullname, usertag and photo, the last into image; a mistyped field stops reading
     * but the object is still returned.
     */
    public static UserLocked parseUserLock(JSONObject json) {
        UserLocked userLocked = new UserLocked();

        try {
            if (json.has("id"))
                userLocked.id = json.getInt("id");

            if (json.has("fullname"))
                userLocked.fullname = json.getString("fullname");

            if (json.has("usertag"))
                userLocked.usertag = json.getString("usertag");

            if (json.has("photo"))
                userLocked.image = json.getString("photo");
        } catch (Exception ex) {
        }
        return userLocked;
    }
}
