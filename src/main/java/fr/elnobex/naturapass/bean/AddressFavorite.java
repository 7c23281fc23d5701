/*
 * Mutable holder for one saved address: title, coordinates kept as strings, a favourite flag and
 * the owning user id.
 */
package fr.elnobex.naturapass.bean;

public class AddressFavorite {
    public String imagePath = "drawable://2130838399";
    public String address;
    public boolean favorite;
    public int id;
    public String longitude;
    public String latitude;
    public int userId;
    public String title;
}
