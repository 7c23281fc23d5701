/*
 * Holds one lounge as seen by the current user: lounge data, owner data, the user's own subscriber
 * settings, member counts and several int flags, all in private fields behind getters and setters.
 * An object is built either with the empty constructor and setters, or from an Android Parcel
 * through CREATOR, which calls the private Parcel constructor. writeToParcel and that constructor
 * handle the same forty fields in the same order, and must keep doing so. Meeting coordinates are
 * stored as doubles but can also be set and read as strings. copy overwrites every field with
 * another instance's values, so one object can be refreshed in place.
 */
package fr.elnobex.naturapass.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class MesLounges implements Parcelable {

    private int loungeId;
    private String loungeName;
    private String description;
    private int access;
    private String meetingDate;
    private String endDate;
    private String loungeTag;
    private String ownerId;
    private String ownerFirstName;
    private String ownerLastName;
    private String ownerFullName;
    private String ownerUserTag;
    /**
     * This field has no private modifier, so classes in the same package can read or change it
     * directly without going through setParticipation.
     */
    int participation;
    private String photo;
    private String meetingAddress;
    /**
     * Stored as a double. The string setter parses it as a float and stores 0 when the text cannot
     * be parsed, so 0 here can mean either unset or unparsable.
     */
    private double meetingLat;
    private double meetingLon;

    private String subscriberId;
    private String subscriberFullName;
    private String subscriberuserTag;
    private String subscriberProfilePicture;
    private boolean subscriberGeoLocation;
    private boolean subscriberQuiet;
    private String subscriberPublicComment;
    private int subscriberparticipation;
    private int subscriberAccess;
    private int nbSubscribers;
    private int nbParticipants;
    private int nbAdmins;
    private int nbPending;
    private String subscriberCreated;
    private String ownerUserPhoto;
    /**
     * This and the other booleans travel through the parcel as int 1 or 0.
     */
    private boolean geoLocation;
    private boolean isConnected;
    private long updateTime;
    private int allowAdd;
    private int allowshow;
    private int allowAddChat;
    private int allowshowChat;
    private int isAdmin;

    public boolean getGeoLocation() {
        return geoLocation;
    }

    public void setGeoLocation(boolean geoLocation) {
        this.geoLocation = geoLocation;
    }

    public int getNbSubscribers() {
        return nbSubscribers;
    }

    public void setNbSubscribers(int nbSubscribers) {
        this.nbSubscribers = nbSubscribers;
    }

    public int getNbParticipants() {
        return nbParticipants;
    }

    public void setNbParticipants(int nbParticipants) {
        this.nbParticipants = nbParticipants;
    }

    public int getSubscriberAccess() {
        return subscriberAccess;
    }

    public void setSubscriberAccess(int subscriberAccess) {
        this.subscriberAccess = subscriberAccess;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    public String getSubscriberuserTag() {
        return subscriberuserTag;
    }

    public void setSubscriberuserTag(String subscriberuserTag) {
        this.subscriberuserTag = subscriberuserTag;
    }

    public int getSubscriberparticipation() {
        return subscriberparticipation;
    }

    public void setSubscriberparticipation(int subscriberparticipation) {
        this.subscriberparticipation = subscriberparticipation;
    }

    public int getLoungeId() {
        return loungeId;
    }

    public void setLoungeId(int loungeId) {
        this.loungeId = loungeId;
    }

    public String getLoungeName() {
        return loungeName;
    }

    public void setLoungeName(String loungeName) {
        this.loungeName = loungeName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getAccess() {
        return access;
    }

    public void setAccess(int access) {
        this.access = access;
    }

    public String getMeetingDate() {
        return meetingDate;
    }

    public void setMeetingDate(String meetingDate) {
        this.meetingDate = meetingDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getLoungeTag() {
        return loungeTag;
    }

    public void setLoungeTag(String loungeTag) {
        this.loungeTag = loungeTag;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getOwnerFirstName() {
        return ownerFirstName;
    }

    public void setOwnerFirstName(String ownerFirstName) {
        this.ownerFirstName = ownerFirstName;
    }

    public String getOwnerLastName() {
        return ownerLastName;
    }

    public void setOwnerLastName(String ownerLastName) {
        this.ownerLastName = ownerLastName;
    }

    public String getOwnerUserTag() {
        return ownerUserTag;
    }

    public void setOwnerUserTag(String ownerUserTag) {
        this.ownerUserTag = ownerUserTag;
    }

    public int getParticipation() {
        return participation;
    }

    public void setParticipation(int participation) {
        this.participation = participation;
    }


    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }


    public String getOwnerFullName() {
        return ownerFullName;
    }

    public void setOwnerFullName(String ownerFullName) {
        this.ownerFullName = ownerFullName;
    }

    public String getSubscriberFullName() {
        return subscriberFullName;
    }

    public void setSubscriberFullName(String subscriberFullName) {
        this.subscriberFullName = subscriberFullName;
    }

    public String getSubscriberProfilePicture() {
        return subscriberProfilePicture;
    }

    public void setSubscriberProfilePicture(
            String subscriberProfilePicture) {
        this.subscriberProfilePicture = subscriberProfilePicture;
    }

    public boolean getSubscriberGeoLocation() {
        return subscriberGeoLocation;
    }

    public void setSubscriberGeoLocation(boolean subscriberGeoLocation) {
        this.subscriberGeoLocation = subscriberGeoLocation;
    }

    public boolean getSubscriberQuiet() {
        return subscriberQuiet;
    }

    public void setSubscriberQuiet(boolean subscriberQuiet) {
        this.subscriberQuiet = subscriberQuiet;
    }

    public String getSubscriberPublicComment() {
        return subscriberPublicComment;
    }

    public void setSubscriberPublicComment(String subscriberPublicComment) {
        this.subscriberPublicComment = subscriberPublicComment;
    }

    public String getMeetingAddress() {
        return meetingAddress;
    }

    public void setMeetingAddress(String meetingAddress) {
        this.meetingAddress = meetingAddress;
    }

    /**
     * Returns the double as Java text, so an unset latitude gives "0.0" and 45.5 gives "45.5". Use
     * getMeetingLatDouble for arithmetic.
     */
    public String getMeetingLat() {
        return String.valueOf(meetingLat);
    }

    /**
     * Parses with Float.parseFloat and widens the result to double, so only float precision
     * survives and getMeetingLat may show more digits than were passed in. Text such as "abc"
     * raises NumberFormatException, which is caught; 0 is then stored instead of keeping the
     * previous value.
     */
    public void setMeetingLat(String meetingLat) {
        try {
            this.meetingLat = Float.parseFloat(meetingLat);
        } catch (NumberFormatException nfe) {
            this.meetingLat = 0;
        }
    }

    /**
     * Gives the raw latitude with no text conversion. copy uses it so the value is not changed on
     * the way.
     */
    public double getMeetingLatDouble() {
        return this.meetingLat;
    }

    /**
     * Unlike the string overload, this stores the value exactly, with no float parsing and no
     * fallback to 0.
     */
    public void setMeetingLat(double meetingLat) {
        this.meetingLat = meetingLat;
    }

    /**
     * Same text conversion as getMeetingLat: 0 gives "0.0".
     */
    public String getMeetingLon() {
        return String.valueOf(meetingLon);
    }

    public void setMeetingLon(double meetingLon) {
        this.meetingLon = meetingLon;
    }

    public double getMeetingLonDouble() {
        return this.meetingLon;
    }

    /**
     * Uses the same float parse and 0 fallback as the string setter for latitude, so precision is
     * limited to float here too.
     */
    public void setMeetingLon(String meetingLon) {
        try {
            this.meetingLon = Float.parseFloat(meetingLon);
        } catch (NumberFormatException nfe) {
            this.meetingLon = 0;
        }
    }

    public String getSubscriberCreated() {
        return subscriberCreated;
    }

    public void setSubscriberCreated(String subscriberCreated) {
        this.subscriberCreated = subscriberCreated;
    }

    public int getNbAdmins() {
        return nbAdmins;
    }

    public void setNbAdmins(int nbAdmins) {
        this.nbAdmins = nbAdmins;
    }

    public int getNbPending() {
        return nbPending;
    }

    public void setNbPending(int nbPending) {
        this.nbPending = nbPending;
    }


    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getOwnerUserPhoto() {
        return ownerUserPhoto;
    }

    public void setOwnerUserPhoto(String ownerUserPhoto) {
        this.ownerUserPhoto = ownerUserPhoto;
    }

    public int getAllowAdd() {
        return allowAdd;
    }

    public void setAllowAdd(int allowAdd) {
        this.allowAdd = allowAdd;
    }

    public int getAllowshow() {
        return allowshow;
    }

    public void setAllowshow(int allowshow) {
        this.allowshow = allowshow;
    }

    public int getAllowAddChat() {
        return allowAddChat;
    }

    public void setAllowAddChat(int allowAddChat) {
        this.allowAddChat = allowAddChat;
    }

    public int getAllowshowChat() {
        return allowshowChat;
    }

    public void setAllowshowChat(int allowshowChat) {
        this.allowshowChat = allowshowChat;
    }

    public int getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(int isAdmin) {
        this.isAdmin = isAdmin;
    }

    /**
     * Rebuilds an object from a parcel that writeToParcel produced. Values are read by position
     * only, with no field names, so each read must match the write at the same position in both
     * type and order. Otherwise every later field is shifted or misread. Only CREATOR calls this
     * constructor.
     */
    private MesLounges(Parcel in) {
        loungeId = in.readInt();
        loungeName = in.readString();
        description = in.readString();
        meetingDate = in.readString();
        endDate = in.readString();
        loungeTag = in.readString();
        ownerId = in.readString();
        ownerFirstName = in.readString();
        ownerLastName = in.readString();
        ownerFullName = in.readString();
        ownerUserTag = in.readString();
        photo = in.readString();
        meetingAddress = in.readString();
        // Coordinates are read as raw doubles rather than through the string setters, so no float
        // rounding and no 0 fallback apply here.
        meetingLat = in.readDouble();
        meetingLon = in.readDouble();
        subscriberId = in.readString();
        subscriberFullName = in.readString();
        subscriberuserTag = in.readString();
        subscriberProfilePicture = in.readString();
        subscriberPublicComment = in.readString();
        subscriberCreated = in.readString();
        participation = in.readInt();
        subscriberparticipation = in.readInt();
        subscriberAccess = in.readInt();
        nbSubscribers = in.readInt();
        nbParticipants = in.readInt();
        nbAdmins = in.readInt();
        nbPending = in.readInt();
        // access is read after the counts, not at the point where it is declared. This matches
        // writeToParcel, so moving it means changing both methods.
        access = in.readInt();
        ownerUserPhoto = in.readString();
        // A boolean comes back true only when the stored int is exactly 1; any other value gives
        // false.
        geoLocation = (in.readInt() == 1);
        subscriberQuiet = (in.readInt() == 1);
        subscriberGeoLocation = (in.readInt() == 1);
        isConnected = (in.readInt() == 1);
        updateTime = in.readLong();
        allowAdd = in.readInt();
        allowshow = in.readInt();
        allowAddChat = in.readInt();
        allowshowChat = in.readInt();
        isAdmin = in.readInt();
    }

    /**
     * Used to build an object field by field with setters. Ints, longs and doubles start at 0,
     * booleans at false and strings at null.
     */
    public MesLounges() {

    }

    /**
     * Returns 0 because no file descriptors are written, so there are no content flags to report.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(loungeId);
        out.writeString(loungeName);
        out.writeString(description);
        out.writeString(meetingDate);
        out.writeString(endDate);
        out.writeString(loungeTag);
        out.writeString(ownerId);
        out.writeString(ownerFirstName);
        out.writeString(ownerLastName);
        out.writeString(ownerFullName);
        out.writeString(ownerUserTag);
        out.writeString(photo);
        out.writeString(meetingAddress);
        out.writeDouble(meetingLat);
        out.writeDouble(meetingLon);
        out.writeString(subscriberId);
        out.writeString(subscriberFullName);
        out.writeString(subscriberuserTag);
        out.writeString(subscriberProfilePicture);
        out.writeString(subscriberPublicComment);
        out.writeString(subscriberCreated);
        out.writeInt(participation);
        out.writeInt(subscriberparticipation);
        out.writeInt(subscriberAccess);
        out.writeInt(nbSubscribers);
        out.writeInt(nbParticipants);
        out.writeInt(nbAdmins);
        out.writeInt(nbPending);
        out.writeInt(access);
        out.writeString(ownerUserPhoto);
        // Parcel gets no boolean writes here, so each boolean is written as 1 for true and 0 for
        // false.
        out.writeInt(geoLocation ? 1 : 0);
        out.writeInt(subscriberQuiet ? 1 : 0);
        out.writeInt(subscriberGeoLocation ? 1 : 0);
        out.writeInt(isConnected ? 1 : 0);
        out.writeLong(updateTime);
        out.writeInt(allowAdd);
        out.writeInt(allowshow);
        out.writeInt(allowAddChat);
        out.writeInt(allowshowChat);
        out.writeInt(isAdmin);
    }

    /**
     * Android finds this static field by the exact name CREATOR when it rebuilds objects from a
     * parcel. newArray only allocates an array of the given size, filled with nulls.
     */
    public static final Parcelable.Creator<MesLounges> CREATOR = new Parcelable.Creator<MesLounges>() {
        public MesLounges createFromParcel(Parcel in) {
            return new MesLounges(in);
        }

        public MesLounges[] newArray(int size) {
            return new MesLounges[size];
        }
    };

    /**
     * Overwrites all forty fields of this object with the values from source, read through its
     * getters. Strings are shared by reference, which is harmless because String is immutable.
     * source must not be null, or the first getter call throws NullPointerException. A field added
     * to the class must also be added here, or it keeps its old value after a copy.
     */
    public void copy(MesLounges source) {
        this.loungeId = source.getLoungeId();
        this.loungeName = source.getLoungeName();
        this.description = source.getDescription();
        this.meetingDate = source.getMeetingDate();
        this.endDate = source.getEndDate();
        this.loungeTag = source.getLoungeTag();
        this.ownerId = source.getOwnerId();
        this.ownerFirstName = source.getOwnerFirstName();
        this.ownerLastName = source.getOwnerLastName();
        this.ownerFullName = source.getOwnerFullName();
        this.ownerUserTag = source.getOwnerUserTag();
        this.photo = source.getPhoto();
        this.meetingAddress = source.getMeetingAddress();
        // The double getters are used instead of getMeetingLat and getMeetingLon so the
        // coordinates pass over unchanged, not through text and float parsing.
        this.meetingLat = source.getMeetingLatDouble();
        this.meetingLon = source.getMeetingLonDouble();
        this.subscriberId = source.getSubscriberId();
        this.subscriberFullName = source.getSubscriberFullName();
        this.subscriberuserTag = source.getSubscriberuserTag();
        this.subscriberProfilePicture = source.getSubscriberProfilePicture();
        this.subscriberPublicComment = source.getSubscriberPublicComment();
        this.subscriberCreated = source.getSubscriberCreated();
        this.participation = source.getParticipation();
        this.subscriberparticipation = source.getSubscriberparticipation();
        this.subscriberAccess = source.getSubscriberAccess();
        this.nbSubscribers = source.getNbSubscribers();
        this.nbParticipants = source.getNbParticipants();
        this.nbAdmins = source.getNbAdmins();
        this.nbPending = source.getNbPending();
        this.access = source.getAccess();
        this.ownerUserPhoto = source.getOwnerUserPhoto();
        this.geoLocation = source.getGeoLocation();
        this.subscriberQuiet = source.getSubscriberQuiet();
        this.subscriberGeoLocation = source.getSubscriberGeoLocation();
        this.isConnected = source.isConnected();
        this.updateTime = source.getUpdateTime();
        // The allow flags are copied in a different order from their declarations. The order does
        // not matter because each assignment is independent.
        this.allowshow = source.getAllowshow();
        this.allowAdd = source.getAllowAdd();
        this.allowshowChat = source.getAllowshowChat();
        this.allowAddChat = source.getAllowAddChat();
        this.isAdmin = source.getIsAdmin();
    }
}
