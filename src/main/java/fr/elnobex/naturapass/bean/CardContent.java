package fr.elnobex.naturapass.bean;

import java.io.Serializable;

/**
 * A choice of an observation card label.
 */
public class CardContent implements Serializable {
    public int id;
    public String name;
    public boolean selected;
}
