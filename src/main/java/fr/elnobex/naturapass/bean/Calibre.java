package fr.elnobex.naturapass.bean;

import java.io.Serializable;

/**
 * A weapon calibre. Serializable so the parcel of its owner can carry it.
 */
public class Calibre implements Serializable {
    public int id;
    public String name;
}
