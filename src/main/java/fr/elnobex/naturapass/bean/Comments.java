/*
 * Comment on a post, holding its content, its creation time as text, owner details and like and
 * unlike state, passed between Android components as a Parcelable and sorted by creation time.
 * writeToParcel and the Parcel constructor must write and read the fields in exactly the same
 * order, with booleans carried as ints. compareTo parses both creation strings with the shared
 * DateUtils.sdf_input formatter. An empty or unparseable date on either side yields 0.
 */
package fr.elnobex.naturapass.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import fr.elnobex.naturapass.common.DateUtils;

import java.text.ParseException;
import java.util.Date;

public class Comments implements Parcelable, Comparable<Comments> {

    private String postId;
    private String commentId;
    /**
     * Creation time as text in the form DateUtils.sdf_input parses; compareTo depends on it, and
     * an empty or badly formed value makes this comment compare as equal to the other.
     */
    private String created;
    private String content;
    private String ownerId;
    private String ownerFirstName;
    private String ownerLastName;
    private String ownerProfilePicture;
    private String ownerUserTag;
    private boolean isUserLike;
    private boolean isUserUnLike;
    private int unLikesCount;
    private int likesCount;
    /**
     * Starts false and is written to and read from the parcel, so the edit state survives being
     * passed between components.
     */
    private boolean isEdit = false;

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
     * @return the commentId
     */
    public String getCommentId() {
        return commentId;
    }

    /**
     * @param commentId
     *            the commentId to set
     */
    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    /**
     * @return the created
     */
    public String getCreated() {
        return created;
    }

    /**
     * @param comm_created
     *            the created to set
     */
    public void setCreated(String comm_created) {
        this.created = comm_created;
    }

    /**
     * @return the content
     */
    public String getContent() {
        return content;
    }

    /**
     * @param comm_content
     *            the content to set
     */
    public void setContent(String comm_content) {
        this.content = comm_content;
    }

    /**
     * @return the ownerId
     */
    public String getOwnerId() {
        return ownerId;
    }

    /**
     * @param ownerId
     *            the ownerId to set
     */
    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    /**
     * @return the ownerFirstName
     */
    public String getOwnerFirstName() {
        return ownerFirstName;
    }

    /**
     * @param ownerFirstName
     *            the ownerFirstName to set
     */
    public void setOwnerFirstName(String ownerFirstName) {
        this.ownerFirstName = ownerFirstName;
    }

    /**
     * @return the ownerLastName
     */
    public String getOwnerLastName() {
        return ownerLastName;
    }

    /**
     * @param ownerLastName
     *            the ownerLastName to set
     */
    public void setOwnerLastName(String ownerLastName) {
        this.ownerLastName = ownerLastName;
    }

    /**
     * @return the ownerProfilePicture
     */
    public String getOwnerProfilePicture() {
        return ownerProfilePicture;
    }

    /**
     * @param ownerProfilePicture
     *            the ownerProfilePicture to set
     */
    public void setOwnerProfilePicture(String ownerProfilePicture) {
        this.ownerProfilePicture = ownerProfilePicture;
    }

    /**
     * @return the ownerUserTag
     */
    public String getOwnerUserTag() {
        return ownerUserTag;
    }

    /**
     * @param ownerUserTag
     *            the ownerUserTag to set
     */
    public void setOwnerUserTag(String ownerUserTag) {
        this.ownerUserTag = ownerUserTag;
    }

    /**
     * @return the isUserUnLike
     */
    public boolean isUserUnLike() {
        return isUserUnLike;
    }

    /**
     * @param isUserUnLike
     *            the isUserUnLike to set
     */
    public void setUserUnLike(boolean isUserUnLike) {
        this.isUserUnLike = isUserUnLike;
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
     * @return the isUserLike
     */
    public boolean isUserLike() {
        return isUserLike;
    }

    /**
     * @param isUserLike
     *            the isUserLike to set
     */
    public void setUserLike(boolean isUserLike) {
        this.isUserLike = isUserLike;
    }

    public boolean isEdit() {
        return isEdit;
    }

    public void setIsEdit(boolean isEdit) {
        this.isEdit = isEdit;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order is the wire format: isUserUnLike, the two counts, content, created,
        // commentId, isUserLike, the owner fields, postId, then isEdit. The Parcel constructor
        // reads in the same order, so adding or moving a field here without matching it there
        // shifts every later value.
        out.writeInt(isUserUnLike ? 1 : 0);
        out.writeInt(unLikesCount);
        out.writeInt(likesCount);
        out.writeString(content);
        out.writeString(created);
        out.writeString(commentId);
        out.writeInt(isUserLike ? 1 : 0);
        out.writeString(ownerId);
        out.writeString(ownerFirstName);
        out.writeString(ownerLastName);
        out.writeString(ownerProfilePicture);
        out.writeString(ownerUserTag);
        out.writeString(postId);
        out.writeInt(isEdit ? 1 : 0);
    }

    /**
     * Android finds this public static field by the name CREATOR when unmarshalling; it hands the
     * parcel straight to the Parcel constructor.
     */
    public static final Parcelable.Creator<Comments> CREATOR = new Creator<Comments>() {

        @Override
        public Comments createFromParcel(Parcel source) {
            return new Comments(source);
        }

        @Override
        public Comments[] newArray(int size) {
            return new Comments[size];
        }
    };

    public Comments(Parcel in) {
        // Booleans travel as ints: 1 or 0 is written, and any nonzero value reads back as true.
        isUserUnLike = in.readInt() == 0 ? false : true;
        unLikesCount = in.readInt();
        likesCount = in.readInt();
        content = in.readString();
        created = in.readString();
        commentId = in.readString();
        isUserLike = in.readInt() == 0 ? false : true;
        ownerId = in.readString();
        ownerFirstName = in.readString();
        ownerLastName = in.readString();
        ownerProfilePicture = in.readString();
        ownerUserTag = in.readString();
        postId = in.readString();
        isEdit = in.readInt() == 0 ? false : true;
    }

    /**
     * Empty constructor for callers that build the comment through setters; every field stays
     * null, zero or false until set.
     */
    public Comments() {

    };

    @Override
    public int compareTo(Comments another) {
        // Result used when no ordering can be found, so both comments are treated as equal.
        int dataCreated = 0;
        // Both timestamps must be non-empty; if either is null or blank, parsing is skipped and
        // the method returns 0.
        if (!TextUtils.isEmpty(getCreated()) && !TextUtils.isEmpty(another.getCreated())) {
            try {
                Date date1 = DateUtils.sdf_input.parse(getCreated());
                Date date2 = DateUtils.sdf_input.parse(another.getCreated());

                // Ascending by creation time: a comment created earlier than the other gives a
                // negative value, so a sort puts older comments first.
                return date1.compareTo(date2);
            } catch (ParseException e) {

            }
        }
        return dataCreated;
    }

}
