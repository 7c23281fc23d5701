/*
 * Holds one user search result as a content row of a sectioned list. Every field comes in through
 * the constructor; the friendship state is the only one with a setter, so it alone can change
 * after the row is built.
 */
package fr.elnobex.naturapass.bean;

/**
 * A user found by a search. total and term describe the search it came from; state is the
 * friendship state as sent by the server ("0": none).
 */
public class SearchUsers implements Item {
    private int total;
    private String term;
    private String userId;
    private String fullName;
    private String firstName;
    private String lastName;
    private String userTag;
    private String state;
    private String profilePicture;
    private int mutualFriends;
    /**
     * Kind of result, returned by getType; kept apart from getItemType, which gives 1 for every
     * result.
     */
    private int type;

    public SearchUsers(int total, String term, String userId, String fullName, String firstName,
                       String lastName, String userTag, String state, String profilePicture,
                       int mutualFriends, int type) {
        this.total = total;
        this.term = term;
        this.userId = userId;
        this.fullName = fullName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.userTag = userTag;
        this.state = state;
        this.profilePicture = profilePicture;
        this.mutualFriends = mutualFriends;
        this.type = type;
    }

    public int getTotal() {
        return total;
    }

    public String getUserId() {
        return userId;
    }

    public String getFullName() {
        return fullName;
    }

    public String getUserTag() {
        return userTag;
    }

    public String getState() {
        return state;
    }

    /**
     * Lets the state change in place, e.g. from "0" to another server state, without building a
     * new result.
     */
    public void setState(String state) {
        this.state = state;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public int getMutualFriends() {
        return mutualFriends;
    }

    /**
     * Kind of result (0: a user).
     */
    public int getType() {
        return type;
    }

    @Override
    public int getItemType() {
        // Always 1, so a sectioned list treats every search result as a content row and never as a
        // header.
        return 1;
    }
}
