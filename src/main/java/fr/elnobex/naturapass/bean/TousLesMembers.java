/*
 * Holds one hunt member, built field by field through setters: identity (id, name, photo, tag),
 * access and participation levels, public and private comments, location, timestamps and whether
 * the member is a friend. Nothing is checked or converted, so geolocation, created and updated
 * stay as the text given.
 */
package fr.elnobex.naturapass.bean;

/**
 * A member of a hunt.
 */
public class TousLesMembers {
    /**
     * The user id is kept as text, like the other string fields here.
     */
    private String userId;
    private String userFullName;
    private String userPhoto;
    private String userTag;
    /**
     * Access and participation are raw integers with no range check; any int is accepted.
     */
    private int access;
    private int participation;
    private String publicComment;
    private String privateComment;
    /**
     * Location kept as one string, not split into latitude and longitude.
     */
    private String geolocation;
    private String created;
    private String updated;
    /**
     * Defaults to false until setFriend is called.
     */
    private boolean friend;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserFullName() {
        return userFullName;
    }

    public void setUserFullName(String userFullName) {
        this.userFullName = userFullName;
    }

    public String getUserPhoto() {
        return userPhoto;
    }

    public void setUserPhoto(String userPhoto) {
        this.userPhoto = userPhoto;
    }

    public String getUserTag() {
        return userTag;
    }

    public void setUserTag(String userTag) {
        this.userTag = userTag;
    }

    public int getAccess() {
        return access;
    }

    public void setAccess(int access) {
        this.access = access;
    }

    public int getParticipation() {
        return participation;
    }

    public void setParticipation(int participation) {
        this.participation = participation;
    }

    public String getPublicComment() {
        return publicComment;
    }

    public void setPublicComment(String publicComment) {
        this.publicComment = publicComment;
    }

    public void setPrivateComment(String privateComment) {
        this.privateComment = privateComment;
    }

    public void setGeolocation(String geolocation) {
        this.geolocation = geolocation;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public boolean isFriend() {
        return friend;
    }

    public void setFriend(boolean friend) {
        this.friend = friend;
    }
}
