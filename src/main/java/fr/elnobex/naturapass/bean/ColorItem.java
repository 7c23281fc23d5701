package fr.elnobex.naturapass.bean;

import java.io.Serializable;

/**
 * A publication color; color holds the hex value.
 */
public class ColorItem implements Serializable {
    public int id;
    public String name;
    public String color;
    public boolean selected;
}
