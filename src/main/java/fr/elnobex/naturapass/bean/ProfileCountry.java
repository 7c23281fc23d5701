package fr.elnobex.naturapass.bean;

/**
 * A hunting country of the user's profile; added is 1 when it is in the profile.
 */
public class ProfileCountry {
    public int id;
    public String name;
    public int added;
}
