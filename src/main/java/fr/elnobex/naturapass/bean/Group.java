package fr.elnobex.naturapass.bean;

import java.io.Serializable;

/**
 * A group an observation category is limited to.
 */
public class Group implements Serializable {
    public int id;
    public String text;
}
