package fr.elnobex.naturapass.bean;

/**
 * A user on the blacklist; image is the photo path.
 */
public class UserLocked {
    public int id;
    public String fullname;
    public String usertag;
    public String image;
}
