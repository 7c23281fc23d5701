package fr.elnobex.naturapass.bean;

import java.io.Serializable;

/**
 * A weapon brand. Serializable so the parcel of its owner can carry it.
 */
public class Brand implements Serializable {
    public int id;
    public String name;
}
