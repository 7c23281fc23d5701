/*
 * Holds one shop for the map, filled through setters, with coordinates kept as text. Its brands
 * come in two forms: bandJson keeps the raw JSON text, and getBrands returns the list itself. That
 * list has no setter, so it changes only by adding to what getBrands returns.
 */
package fr.elnobex.naturapass.bean;

import java.util.ArrayList;

/**
 * A distributor (shop) shown on the map. Latitude and longitude are kept as text.
 */
public class Distributor {
    private int id;
    private String name;
    private String address;
    private String cp;
    private String city;
    private String email;
    private String telephone;
    private String thubmnail;
    private String latitude;
    private String longitude;
    // the brands as a JSON array of {name, partner, logo}
    private String bandJson;
    /**
     * Created empty, never null, so callers can iterate over it or add to it at once.
     */
    private ArrayList<DistributorBrand> brands = new ArrayList<>();

    // zoom the marker was last drawn at
    public float zoomLevel;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCp() {
        return cp;
    }

    public void setCp(String cp) {
        this.cp = cp;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getThubmnail() {
        return thubmnail;
    }

    public void setThubmnail(String thubmnail) {
        this.thubmnail = thubmnail;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getBandJson() {
        return bandJson;
    }

    public void setBandJson(String bandJson) {
        this.bandJson = bandJson;
    }

    public ArrayList<DistributorBrand> getBrands() {
        // Returns the field itself, not a copy, so changes made by the caller show up in this
        // object.
        return brands;
    }
}
