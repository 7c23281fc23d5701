/*
 * Describes one person in friend or participant lists: an id and names as text, a picture, a tag,
 * two flags and a mutual-friends count. fullname is stored on its own, not built from firstName
 * and lastName, so the two forms can differ if they are set apart.
 */
package fr.elnobex.naturapass.bean;

import java.io.Serializable;

/**
 * A friend of a user, or a participant of a conversation. Serializable because Conversation is.
 */
public class FriendsList implements Serializable {
    private String id;
    private String firstName;
    private String lastName;
    private String fullname;
    private String profilepicture;
    private String userTag;
    /**
     * Starts false and changes only through setSelected.
     */
    private boolean selected;
    /**
     * Read through isfriendship and written through setIsfriendship, whose names differ from the
     * field's.
     */
    private boolean friendship;
    /**
     * Starts at 0 and can only be set.
     */
    private int mutualFriends;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getProfilepicture() {
        return profilepicture;
    }

    public void setProfilepicture(String profilepicture) {
        this.profilepicture = profilepicture;
    }

    public String getUserTag() {
        return userTag;
    }

    public void setUserTag(String userTag) {
        this.userTag = userTag;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isfriendship() {
        return friendship;
    }

    public void setIsfriendship(boolean friendship) {
        this.friendship = friendship;
    }

    public void setMutualFriends(int mutualFriends) {
        this.mutualFriends = mutualFriends;
    }
}
