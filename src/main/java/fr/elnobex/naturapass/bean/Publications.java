/*
 * Holds one publication as the app receives it: post text, like and comment counts, location and
 * map marker data, media details, owner details, and the groups, hunts, users, observations and
 * comments it is linked to. Besides the plain accessors, helper methods turn the linked groups,
 * hunts and users into id arrays or comma-joined strings. The Parcelable pair, writeToParcel and
 * the private Parcel constructor reached through CREATOR, moves an instance between Android
 * components by writing and reading fields in one fixed order. compareTo orders publications by
 * their numeric post id.
 */
package fr.elnobex.naturapass.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Publications implements Parcelable , Comparable<Publications>{

	public static final String AGENDA_TYPE = "AGENDA_TYPE";
	public static final String GROUP_TYPE = "AGENDA_TYPE";

	/**
	 * PHOTO_TYPE and VIDEO_TYPE are string codes for a media type. MediaType starts as an empty
	 * string rather than null, so it matches neither code until a type is set.
	 */
	public static final String PHOTO_TYPE = "100";
	public static final String VIDEO_TYPE = "101";

	private String postId;
	private String content;
	private String legend;
	private String tag;
	/**
	 * isUserLike and isUserUnlike are package-private, while every other instance field is
	 * private. Both travel through the parcel as the ints 1 or 0.
	 */
	boolean isUserLike;
	boolean isUserUnlike;
	private int likesCount;
	private int unLikesCount;
	private String created;
	/**
	 * totalComments is set on its own and is not derived from commentList, so the two can
	 * disagree.
	 */
	private int totalComments;

	/**
	 * The "false" default applies only to instances made with the no-argument constructor. The
	 * parcel constructor overwrites it with whatever string was written, which may be null.
	 */
	private String geolocation = "false";
	private String lati;
	private String longi;
	private String altitude;
	private String address;
	private String markerPicto;
	private String markerPhoto;

	private String MediaId;
	private String MediaName;
	private String MediaType = "";
	private String MediaState;
	private String MediaPath;
	private String MediaCreated2;
	private String MediaUpdated;

	private String ShareName;

	private String OwnerId;
	private String OwnerFirstName;
	private String OwnerLastName;
	private String OwnerProfilePicture;
	private String OwnerUserTag;

	private boolean reported;

	/**
	 * color, like observation and users, goes through Java serialization in the parcel rather than
	 * through its own Parcelable code.
	 */
	private ColorItem color;
	private long updatedTime;
	private float zoomlevel;

	/**
	 * Leaves every string null except geolocation ("false") and MediaType (""), leaves every
	 * number at zero and both flags false, and starts every list empty.
	 */
	public Publications() {
		super();
	}

	/**
	 * The linked lists start empty rather than null, so the id helpers return an empty array or
	 * empty string for a fresh instance. The parcel constructor also depends on groupes, hunts and
	 * commentList already existing, because readTypedList fills a list it is given.
	 */
	private ArrayList<MesGroupItem> groupes = new ArrayList<>();
	private ArrayList<MesLounges> hunts = new ArrayList<>();
	private ArrayList<ShareUser> users = new ArrayList<>();
	private ArrayList<Observation> observation = new ArrayList<>();
	private ArrayList<Comments> commentList = new ArrayList<>();

	public String getLati() {
		return lati;
	}

	public void setLati(String lati) {
		this.lati = lati;
	}

	public String getLongi() {
		return longi;
	}

	public void setLongi(String longi) {
		this.longi = longi;
	}

	public String getAltitude() {
		return altitude;
	}

	public void setAltitude(String altitude) {
		this.altitude = altitude;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public boolean isUserLike() {
		return isUserLike;
	}

	public void setIsUserlike(boolean isUserLike) {
		this.isUserLike = isUserLike;
	}

	public boolean isUserUnlike() {
		return isUserUnlike;
	}

	public void setIsUserUnlike(boolean isUserUnlike) {
		this.isUserUnlike = isUserUnlike;
	}

	/**
	 * @return the postId
	 */
	public String getPostId() {
		return postId;
	}

	/**
	 * @param postId
	 *            the postId to set
	 */
	public void setPostId(String postId) {
		this.postId = postId;
	}

	/**
	 * @return the content
	 */
	public String getContent() {
		return content;
	}

	/**
	 * @param content
	 *            the content to set
	 */
	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * @return the likesCount
	 */
	public int getLikesCount() {
		return likesCount;
	}

	/**
	 * @param likesCount
	 *            the likesCount to set
	 */
	public void setLikesCount(int likesCount) {
		this.likesCount = likesCount;
	}

	/**
	 * @return the unLikesCount
	 */
	public int getUnLikesCount() {
		return unLikesCount;
	}

	/**
	 * @param unLikesCount
	 *            the unLikesCount to set
	 */
	public void setUnLikesCount(int unLikesCount) {
		this.unLikesCount = unLikesCount;
	}

	/**
	 * @return the created
	 */
	public String getCreated() {
		return created;
	}

	/**
	 * @param created
	 *            the created to set
	 */
	public void setCreated(String created) {
		this.created = created;
	}

	/**
	 * @return the geolocation
	 */
	public String getGeoLoc() {
		return geolocation;
	}

	/**
	 * @param geolocation
	 *            the geolocation to set
	 */
	public void setGeoLoc(String geolocation) {
		this.geolocation = geolocation;
	}

	/**
	 * @return the totalComments
	 */
	public int getTotalcomments() {
		return totalComments;
	}

	/**
	 * @param totalComments
	 *            the totalComments to set
	 */
	public void setTotalComments(int totalComments) {
		this.totalComments = totalComments;
	}

	/**
	 * @return the MediaId
	 */
	public String getMediaId() {
		return MediaId;
	}

	/**
	 * @param mediaId
	 *            the MediaId to set
	 */
	public void setMediaId(String mediaId) {
		MediaId = mediaId;
	}

	/**
	 * @return the MediaName
	 */
	public String getMediaName() {
		return MediaName;
	}

	/**
	 * @param name
	 *            the MediaName to set
	 */
	public void setMediaName(String name) {
		this.MediaName = name;
	}

	/**
	 * @return the MediaType
	 */
	public String getMediaType() {
		return MediaType;
	}

	/**
	 * @param type
	 *            the MediaType to set
	 */
	public void setMediaType(String type) {
		this.MediaType = type;
	}

	/**
	 * @return the MediaState
	 */
	public String getMediaState() {
		return MediaState;
	}

	/**
	 * @param state
	 *            the MediaState to set
	 */
	public void setMediaState(String state) {
		this.MediaState = state;
	}

	/**
	 * @return the MediaPath
	 */
	public String getMediaPath() {
		return MediaPath;
	}

	/**
	 * @param path
	 *            the MediaPath to set
	 */
	public void setMediaPath(String path) {
		this.MediaPath = path;
	}

	/**
	 * @return the MediaCreated2
	 */
	public String getMediaCreated() {
		return MediaCreated2;
	}

	/**
	 * @param created2
	 *            the MediaCreated2 to set
	 */
	public void setMediaCreated(String created2) {
		this.MediaCreated2 = created2;
	}

	/**
	 * @return the MediaUpdated
	 */
	public String getMediaUpdated() {
		return MediaUpdated;
	}

	/**
	 * @param updated
	 *            the MediaUpdated to set
	 */
	public void setMediaUpdated(String updated) {
		this.MediaUpdated = updated;
	}

	/**
	 * @return the Share
	 */
	public String getShare() {
		return ShareName;
	}

	/**
	 * @param share
	 *            the Share to set
	 */
	public void setShare(String share) {
		this.ShareName = share;
	}

	/**
	 * @return the OwnerId
	 */
	public String getOwnerId() {
		return OwnerId;
	}

	/**
	 * @param owner_id
	 *            the OwnerId to set
	 */
	public void setOwnerId(String owner_id) {
		this.OwnerId = owner_id;
	}

	/**
	 * @return the OwnerFirstName
	 */
	public String getOwnerFirstName() {
		return OwnerFirstName;
	}

	/**
	 * @param owner_firstname
	 *            the OwnerFirstName to set
	 */
	public void setOwnerFirstName(String owner_firstname) {
		this.OwnerFirstName = owner_firstname;
	}

	/**
	 * @return the OwnerLastName
	 */
	public String getOwnerLastName() {
		return OwnerLastName;
	}

	/**
	 * @param owner_lastname
	 *            the OwnerLastName to set
	 */
	public void setOwnerLastName(String owner_lastname) {
		this.OwnerLastName = owner_lastname;
	}

	/**
	 * @return the OwnerProfilePicture
	 */
	public String getOwnerProfilePicture() {
		return OwnerProfilePicture;
	}

	/**
	 * @param owner_profilepicture
	 *            the OwnerProfilePicture to set
	 */
	public void setOwnerProfilePicture(String owner_profilepicture) {
		this.OwnerProfilePicture = owner_profilepicture;
	}

	/**
	 * @return the OwnerUserTag
	 */
	public String getOwnerUserTag() {
		return OwnerUserTag;
	}

	/**
	 * @param owner_usertag
	 *            the OwnerUserTag to set
	 */
	public void setOwnerUserTag(String owner_usertag) {
		this.OwnerUserTag = owner_usertag;
	}

	/**
	 * @return the reported
	 */
	public boolean isReported() {
		return reported;
	}

	/**
	 * @param reported
	 *            the reported to set
	 */
	public void setReported(boolean reported) {
		this.reported = reported;
	}

	/**
	 * @return the legend
	 */
	public String getLegend() {
		return legend;
	}

	/**
	 * @param legend
	 *            the legend to set
	 */
	public void setLegend(String legend) {
		this.legend = legend;
	}

	/**
	 * @return the tag
	 */
	public String getTag() {
		return tag;
	}

	/**
	 * @param tag
	 *            the tag to set
	 */
	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * @return the markerPicto
	 */
	public String getMarkerPicto() {
		return markerPicto;
	}

	/**
	 * @param markerPicto
	 *            the markerPicto to set
	 */
	public void setMarkerPicto(String markerPicto) {
		this.markerPicto = markerPicto;
	}

	/**
	 * @return the markerPhoto
	 */
	public String getMarkerPhoto() {
		return markerPhoto;
	}

	/**
	 * @param markerPhoto
	 *            the markerPhoto to set
	 */
	public void setMarkerPhoto(String markerPhoto) {
		this.markerPhoto = markerPhoto;
	}

	/**
	 * Builds one entry per hunt, in list order, by passing each lounge id through String.valueOf.
	 * An empty hunt list gives a zero-length array.
	 */
	public String[] getHuntIDs() {
		int size = hunts.size();
		String[] huntIds = new String[size];
		for (int i = 0; i < size; i++) {
			huntIds[i] = String.valueOf(hunts.get(i).getLoungeId());
		}
		return huntIds;
	}

	/**
	 * Gives one "id_name" string per shared user, in list order. For example, a user with id 7 and
	 * name "fox" yields "7_fox". A null id or name shows up as the text "null" because of string
	 * concatenation.
	 */
	public ArrayList<String> getUserIDs() {
		ArrayList<String> result = new ArrayList<>();
		int size = users.size();

		for (int i = 0; i < size; i++) {
			result.add(users.get(i).id+"_"+users.get(i).name);
		}

		return result;
	}

	/**
	 * The getters return the stored list itself, so a caller's changes show up in this
	 * publication. The setters keep the caller's list as given. A null passed to a setter makes
	 * the matching id helpers throw NullPointerException when they call size().
	 */
	public ArrayList<MesLounges> getHunts() {
		return hunts;
	}

	public ArrayList<MesGroupItem> getGroupes() {
		return groupes;
	}

	public void setGroupes(ArrayList<MesGroupItem> groupes) {
		this.groupes = groupes;
	}

	public void setHunts(ArrayList<MesLounges> lounges) {
		this.hunts = lounges;
	}

	public ArrayList<ShareUser> getUsers() {
		return users;
	}

	public void setUsers(ArrayList<ShareUser> users) {
		this.users = users;
	}

	/**
	 * @return the Groups ids
	 */
	public String[] getGroupIDs() {
		// Works like getHuntIDs but reads getGroupID from each group, for example giving {"3",
		// "5"} for groups 3 and 5.
		int size = groupes.size();
		String[] groupIds = new String[size];
		for (int i = 0; i < size; i++) {
			groupIds[i] = String.valueOf(groupes.get(i).getGroupID());
		}
		return groupIds;
	}

	/**
	 * @return the StringGroupIDs (String with ",")
	 */
	public String getStringGroupIDs() {
		// Joins group ids with commas and no spaces: ids 3 and 5 give "3,5", a single id 3 gives
		// "3", and an empty list gives "". The last-index check is what keeps a trailing comma
		// off.
		String groupIds = "";
		int size = groupes.size();
		for (int i = 0; i < size; i++) {
			if (i == size - 1) {
				groupIds += groupes.get(i).getGroupID();
			} else {
				groupIds += groupes.get(i).getGroupID() + ",";
			}
		}

		return groupIds;
	}

	/**
	 * @return the StringGroupIDs (String with ",[ ]")
	 */
	public String getStringGroupIDsWithQuote() {
		// Wraps each group id in square brackets before joining: ids 3 and 5 give "[3],[5]", and
		// an empty list gives "".
		String groupIds = "";
		int size = groupes.size();
		for (int i = 0; i < size; i++) {
			if (i == size - 1) {
				groupIds += "[" + groupes.get(i).getGroupID() + "]";
			} else {
				groupIds += "[" + groupes.get(i).getGroupID() + "]" + ",";
			}
		}

		return groupIds;
	}

	/**
	 * @return the StringHuntIDs (String with ",")
	 */
	public String getStringHuntIDs() {
		// Does for lounge ids what getStringGroupIDs does for group ids: hunts 12 and 40 give
		// "12,40".
		String huntIds = "";
		int size = hunts.size();
		for (int i = 0; i < size; i++) {
			if (i == size - 1) {
				huntIds += hunts.get(i).getLoungeId();
			} else {
				huntIds += hunts.get(i).getLoungeId() + ",";
			}
		}

		return huntIds;
	}

	/**
	 * @return the StringHuntIDs (String with ",[ ]")
	 */
	public String getStringHuntIDsWithQuote() {
		// Hunts 12 and 40 give "[12],[40]". The last entry gets no trailing comma.
		String huntIds = "";
		int size = hunts.size();
		for (int i = 0; i < size; i++) {
			if (i == size - 1) {
				huntIds += "[" + hunts.get(i).getLoungeId() + "]";
			} else {
				huntIds += "[" + hunts.get(i).getLoungeId() + "]" + ",";
			}
		}

		return huntIds;
	}

	/**
	 * @return the StringUserIDs (String with ",[ ]")
	 */
	public String getStringUserIDsWithQuote() {
		// Uses only each user's id and drops the name: users 7 and 9 give "[7],[9]", and no users
		// gives "".
		String userIds = "";
		int size = users.size();
		for (int i = 0; i < size; i++) {
			if (i == size - 1) {
				userIds += "[" + users.get(i).id + "]";
			} else {
				userIds += "[" + users.get(i).id + "]" + ",";
			}
		}

		return userIds;
	}

	public ArrayList<Comments> getComments() {
		return commentList;
	}

	public ArrayList<Observation> getObservation() {
		return observation;
	}

	public void setObservation(ArrayList<Observation> observation) {
		this.observation = observation;
	}

	/**
	 * When the held list is empty, the incoming comments are copied into it, so the same list
	 * object is kept. Otherwise the field is switched to the caller's list. Passing null while the
	 * held list is empty throws NullPointerException from addAll.
	 */
	public void setComments(ArrayList<Comments> commentList) {
		if (this.commentList.size() == 0) {
			this.commentList.addAll(commentList);
		} else {
			this.commentList = commentList;
		}
	}

	public ColorItem getColor() {
		return color;
	}

	public void setColor(ColorItem color) {
		this.color = color;
	}

	public long getUpdatedTime() {
		return updatedTime;
	}

	public void setUpdatedTime(long updatedTime) {
		this.updatedTime = updatedTime;
	}

	public float getZoomlevel() {
		return zoomlevel;
	}

	public void setZoomlevel(float zoomlevel) {
		this.zoomlevel = zoomlevel;
	}

	@Override
	public int describeContents() {
		// Returns 0 because nothing written to the parcel is a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Fields are written in an order that the Parcel constructor reads back with the same
		// types in the same sequence. Adding, removing or reordering a field on only one side
		// shifts every later read and corrupts the rebuilt object.
		out.writeString(this.postId);
		out.writeString(this.content);
		out.writeInt(this.likesCount);
		out.writeInt(this.unLikesCount);
		out.writeString(this.created);
		out.writeString(this.geolocation);
		out.writeString(this.lati);
		out.writeString(this.longi);
		out.writeString(this.altitude);
		out.writeString(this.address);
		out.writeString(this.MediaId);
		out.writeString(this.MediaName);
		out.writeString(this.MediaType);
		out.writeString(this.MediaState);
		out.writeString(this.MediaPath);
		out.writeString(this.MediaCreated2);
		out.writeString(this.MediaUpdated);
		out.writeString(this.ShareName);
		out.writeString(this.OwnerId);
		out.writeString(this.OwnerFirstName);
		out.writeString(this.OwnerLastName);
		out.writeString(this.OwnerProfilePicture);
		out.writeString(this.OwnerUserTag);
		out.writeString(this.markerPicto);
		out.writeString(this.markerPhoto);
		out.writeInt(this.totalComments);
		// groupes, hunts and commentList are written through each element's own Parcelable code.
		// The matching reads use MesGroupItem.CREATOR, MesLounges.CREATOR and Comments.CREATOR.
		out.writeTypedList(groupes);
		out.writeTypedList(hunts);
		out.writeTypedList(commentList);
		// Booleans are written as 1 or 0 and read back by comparing with 1.
		out.writeInt(this.reported ? 1 : 0);
		// observation, color and users are written with writeSerializable. Every object they hold
		// must be Serializable, or the write throws at runtime.
		out.writeSerializable(observation);
		out.writeSerializable(color);
		out.writeLong(updatedTime);
		out.writeFloat(zoomlevel);
		out.writeSerializable(users);
		out.writeString(this.legend);
		out.writeString(this.tag);
		out.writeInt(this.isUserLike ? 1 : 0);
		out.writeInt(this.isUserUnlike ? 1 : 0);
	}

	/**
	 * The Android framework finds this static CREATOR field to rebuild instances from a parcel.
	 * newArray only allocates an array whose slots are null.
	 */
	public static final Parcelable.Creator<Publications> CREATOR = new Parcelable.Creator<Publications>() {
		public Publications createFromParcel(Parcel in) {
			return new Publications(in);
		}

		public Publications[] newArray(int size) {
			return new Publications[size];
		}
	};

	/**
	 * Field initializers have already created the empty lists before this body runs, which is why
	 * readTypedList can fill groupes, hunts and commentList in place.
	 */
	private Publications(Parcel in) {
		this.postId = in.readString();
		this.content = in.readString();
		this.likesCount = in.readInt();
		this.unLikesCount = in.readInt();
		this.created = in.readString();
		// This may replace the "false" default with null if null was written.
		this.geolocation = in.readString();
		this.lati = in.readString();
		this.longi = in.readString();
		this.altitude = in.readString();
		this.address = in.readString();
		this.MediaId = in.readString();
		this.MediaName = in.readString();
		this.MediaType = in.readString();
		this.MediaState = in.readString();
		this.MediaPath = in.readString();
		this.MediaCreated2 = in.readString();
		this.MediaUpdated = in.readString();
		this.ShareName = in.readString();
		this.OwnerId = in.readString();
		this.OwnerFirstName = in.readString();
		this.OwnerLastName = in.readString();
		this.OwnerProfilePicture = in.readString();
		this.OwnerUserTag = in.readString();
		this.markerPicto = in.readString();
		this.markerPhoto = in.readString();
		this.totalComments = in.readInt();
		in.readTypedList(groupes, MesGroupItem.CREATOR);
		in.readTypedList(hunts, MesLounges.CREATOR);
		in.readTypedList(commentList, Comments.CREATOR);
		this.reported = in.readInt() == 1;
		// observation, color and users are replaced by the deserialized objects, which are null if
		// null was written. The casts are unchecked, so a wrong element type would only surface
		// when an element is used.
		this.observation = ((ArrayList<Observation>) in.readSerializable());
		this.color = ((ColorItem) in.readSerializable());
		this.updatedTime = in.readLong();
		this.zoomlevel = in.readFloat();
		this.users = ((ArrayList<ShareUser>) in.readSerializable());
		this.legend = in.readString();
		this.tag = in.readString();
		this.isUserLike = in.readInt() == 1;
		this.isUserUnlike = in.readInt() == 1;
	}

	@Override
	public int compareTo(Publications publications) {
		// Compares post ids as decimal ints, so "9" sorts before "10", unlike a string comparison.
		// Integer.parseInt throws NumberFormatException if either id is null, empty or not a valid
		// int. A negative result means this post id is smaller.
		int postId1 = Integer.parseInt(this.getPostId());
		int postId2 = Integer.parseInt(publications.getPostId());
		return (postId1 - postId2);
	}
}
