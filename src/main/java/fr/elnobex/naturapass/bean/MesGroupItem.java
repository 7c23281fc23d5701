/*
 * Group entry holding the group's details, member counts, owner, one subscriber's data and
 * permission ints. It is passed between components as a Parcelable and shown in lists as an Item.
 * The five access constants run from -1 to 3. writeToParcel and CREATOR.createFromParcel must keep
 * the same field order and types. The selected flag is not parcelled, so it is false again after
 * unmarshalling.
 */
package fr.elnobex.naturapass.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class MesGroupItem implements Parcelable, Item {

    private String groupName;
    private String groupTag;

    private String desc;
    private String photo;
    private int groupID;

    /**
     * Consecutive levels from -1 to 3; setters take any int, so a value outside this range matches
     * none of them.
     */
    public static final int NOT_CONNECTED = -1;
    public static final int INVITED_TO_JOIN = 0;
    public static final int ASKED_TO_JOIN = 1;
    public static final int NORMAL_ACCESS = 2;
    public static final int ADMIN_ACCESS = 3;
    /**
     * Defaults to 0, which is the same number as INVITED_TO_JOIN, not NOT_CONNECTED.
     */
    private int access;

    private int nbAdmins;
    private int nbSubscribers;
    private int nbPending;
    private int nbBannir;

    private int ownerId;
    private String ownerFirstName;
    private String ownerLastName;
    private String ownerUserTag;
    private String ownerUserPhoto;


    // subscriber
    private int subscriberId;
    private String subscriberFName;
    private String subscriberuserLName;
    /**
     * Unlike access, this starts at NOT_CONNECTED (-1); after unmarshalling it holds whatever
     * value was written, since the parcel always carries it.
     */
    private int subscriberAccess = NOT_CONNECTED;
    private String subscriberuserTag;
    private int subscriberMailable;
    private String subsLastActivity;
    private String subscriberCreated;
    private String subscriberUpdated;


    /**
     * The four allow values are plain ints, each written and read as one int in the parcel; no
     * accessor here gives them meaning beyond storage.
     */
    private int allowAdd;
    private int allowshow;


    private int allowAddChat;
    private int allowshowChat;

    /**
     * Stored as a long and parcelled with writeLong and readLong; using an int call on either side
     * would misalign every field that follows.
     */
    private long updateTime;

    /**
     * Kept as an int rather than a boolean, so callers compare it against numbers; it is written
     * last in the parcel.
     */
    private int isAdmin;


    /**
     * List selection state only: it is left out of the parcel, so a copy made through CREATOR
     * always starts unselected.
     */
    private boolean selected = false;


    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupTag() {
        return groupTag;
    }

    public void setGroupTag(String groupTag) {
        this.groupTag = groupTag;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public int getGroupID() {
        return groupID;
    }

    public void setGroupID(int groupID) {
        this.groupID = groupID;
    }

    public int getAccess() {
        return access;
    }

    /**
     * Accepts any int without checking it against the access constants.
     */
    public void setAccess(int access) {
        this.access = access;
    }

    public int getNbAdmins() {
        return nbAdmins;
    }

    public void setNbAdmins(int nbAdmins) {
        this.nbAdmins = nbAdmins;
    }

    public int getNbSubscribers() {
        return nbSubscribers;
    }

    public void setNbSubscribers(int nbSubscribers) {
        this.nbSubscribers = nbSubscribers;
    }

    public int getNbPending() {
        return nbPending;
    }

    public void setNbPending(int nbPending) {
        this.nbPending = nbPending;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(int ownerId) {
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

    public int getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(int subscriberId) {
        this.subscriberId = subscriberId;
    }

    public String getSubscriberFName() {
        return subscriberFName;
    }

    public void setSubscriberFName(String subscriberFName) {
        this.subscriberFName = subscriberFName;
    }

    public String getSubscriberuserLName() {
        return subscriberuserLName;
    }

    public void setSubscriberuserLName(String subscriberuserLName) {
        this.subscriberuserLName = subscriberuserLName;
    }

    public String getSubscriberuserTag() {
        return subscriberuserTag;
    }

    public void setSubscriberuserTag(String subscriberuserTag) {
        this.subscriberuserTag = subscriberuserTag;
    }

    public String getSubsLastActivity() {
        return subsLastActivity;
    }

    public void setSubsLastActivity(String subsLastActivity) {
        this.subsLastActivity = subsLastActivity;
    }

    public String getSubscriberCreated() {
        return subscriberCreated;
    }

    public void setSubscriberCreated(String subscriberCreated) {
        this.subscriberCreated = subscriberCreated;
    }

    public String getSubscriberUpdated() {
        return subscriberUpdated;
    }

    public void setSubscriberUpdated(String subscriberUpdated) {
        this.subscriberUpdated = subscriberUpdated;
    }

    public int getSubscriberMailable() {
        return subscriberMailable;
    }

    public void setSubscriberMailable(int subscriberMailable) {
        this.subscriberMailable = subscriberMailable;
    }

    public int getSubscriberAccess() {
        return subscriberAccess;
    }

    public void setSubscriberAccess(int subscriberAccess) {
        this.subscriberAccess = subscriberAccess;
    }

    public int getNbBannir() {
        return nbBannir;
    }

    public void setNbBannir(int nbBannir) {
        this.nbBannir = nbBannir;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public int getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(int isAdmin) {
        this.isAdmin = isAdmin;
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

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order is the wire format, in groups: access and the group details, the four
        // counts, the owner, the subscriber, the four allow values, then updateTime and isAdmin.
        // createFromParcel reads the same sequence, so any change here needs the matching change
        // there.
        out.writeInt(access);
        out.writeString(desc);
        out.writeInt(groupID);
        out.writeString(groupName);
        out.writeString(groupTag);
        out.writeString(photo);

        out.writeInt(nbAdmins);
        out.writeInt(nbBannir);
        out.writeInt(nbPending);
        out.writeInt(nbSubscribers);

        out.writeInt(ownerId);
        out.writeString(ownerFirstName);
        out.writeString(ownerLastName);
        out.writeString(ownerUserTag);
        // ownerUserPhoto is parcelled with the other owner fields even though its accessors sit
        // lower in the class.
        out.writeString(ownerUserPhoto);

        out.writeInt(subscriberId);
        out.writeString(subscriberFName);
        out.writeString(subscriberuserLName);
        out.writeInt(subscriberAccess);
        out.writeString(subscriberuserTag);
        out.writeInt(subscriberMailable);
        out.writeString(subsLastActivity);
        out.writeString(subscriberCreated);
        out.writeString(subscriberUpdated);

        out.writeInt(allowAdd);
        out.writeInt(allowshow);
        out.writeInt(allowAddChat);
        out.writeInt(allowshowChat);

        // The only long in the parcel; its position between allowshowChat and isAdmin must match
        // the read side exactly.
        out.writeLong(updateTime);
        out.writeInt(isAdmin);


    }

    /**
     * Android finds this public static field by the name CREATOR. It builds an item with the empty
     * constructor and assigns the private fields directly, which the nested class may do. Reading
     * subscriberAccess overwrites its NOT_CONNECTED default, while selected keeps its false
     * default.
     */
    public static final Parcelable.Creator<MesGroupItem> CREATOR = new Creator<MesGroupItem>() {

        @Override
        public MesGroupItem createFromParcel(Parcel source) {
            // Created with defaults first: access 0, subscriberAccess -1 and selected false,
            // before the parcel values replace all but selected.
            MesGroupItem item = new MesGroupItem();
            item.access = source.readInt();
            item.desc = source.readString();
            item.groupID = source.readInt();
            item.groupName = source.readString();
            item.groupTag = source.readString();
            item.photo = source.readString();
            item.nbAdmins = source.readInt();
            item.nbBannir = source.readInt();
            item.nbPending = source.readInt();
            item.nbSubscribers = source.readInt();

            item.ownerId = source.readInt();
            item.ownerFirstName = source.readString();
            item.ownerLastName = source.readString();
            item.ownerUserTag = source.readString();
            item.ownerUserPhoto = source.readString();


            item.subscriberId = source.readInt();
            item.subscriberFName = source.readString();
            item.subscriberuserLName = source.readString();
            // subscriberAccess is read between the two subscriber names and subscriberuserTag,
            // mirroring its write position.
            item.subscriberAccess = source.readInt();
            item.subscriberuserTag = source.readString();
            item.subscriberMailable = source.readInt();
            item.subsLastActivity = source.readString();
            item.subscriberCreated = source.readString();
            item.subscriberUpdated = source.readString();

            item.allowAdd = source.readInt();
            item.allowshow = source.readInt();
            item.allowAddChat = source.readInt();
            item.allowshowChat = source.readInt();

            // updateTime must be read with readLong because it was written with writeLong; an int
            // read would shift isAdmin and return wrong values.
            item.updateTime = source.readLong();
            item.isAdmin = source.readInt();
            return item;
        }

        @Override
        public MesGroupItem[] newArray(int size) {
            // Array factory required by the Parcelable contract; its slots start as null.
            return new MesGroupItem[size];
        }
    };

    /**
     * Owner photo string; it has no default, so it is null unless set or restored from a parcel.
     */
    public String getOwnerUserPhoto() {
        return ownerUserPhoto;
    }

    public void setOwnerUserPhoto(String ownerUserPhoto) {
        this.ownerUserPhoto = ownerUserPhoto;
    }

    /**
     * Reflects only local selection and, since it is not parcelled, it is lost when the item
     * passes through a Parcel.
     */
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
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

    @Override
    public int getItemType() {
        // Returns 1, the same item type Conversation reports.
        return 1;
    }
}
