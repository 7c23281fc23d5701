package fr.elnobex.naturapass.bean;

/**
 * A hunting city of the user's profile; added is 1 when it is in the profile.
 */
public class ProfileCity {
    public int id;
    public String name;
    public int added;
}
