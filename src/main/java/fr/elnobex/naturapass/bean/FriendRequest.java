/*
 * Holds one incoming request as plain fields, set one by one. First, last and full name are stored
 * separately, and none is derived from the others here. Only added is boolean state: it starts
 * false and changes only through setAdded.
 */
package fr.elnobex.naturapass.bean;

/**
 * A friend request received by the user.
 */
public class FriendRequest {
    private String userId;
    private String userCourtesy;
    private String userFirstName;
    private String userLastName;
    private String userFullName;
    private String userProfilePicture;
    private String userTag;
    /**
     * Starts false; only setAdded changes it.
     */
    private boolean added;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserCourtesy(String userCourtesy) {
        this.userCourtesy = userCourtesy;
    }

    public String getUserFirstName() {
        return userFirstName;
    }

    public void setUserFirstName(String userFirstName) {
        this.userFirstName = userFirstName;
    }

    public String getUserLastName() {
        return userLastName;
    }

    public void setUserLastName(String userLastName) {
        this.userLastName = userLastName;
    }

    public String getUserFullName() {
        return userFullName;
    }

    public void setUserFullName(String userFullName) {
        this.userFullName = userFullName;
    }

    public String getUserProfilePicture() {
        return userProfilePicture;
    }

    public void setUserProfilePicture(String userProfilePicture) {
        this.userProfilePicture = userProfilePicture;
    }

    public String getUserTag() {
        return userTag;
    }

    public void setUserTag(String userTag) {
        this.userTag = userTag;
    }

    public boolean isAdded() {
        return added;
    }

    public void setAdded(boolean added) {
        this.added = added;
    }
}
