package fr.elnobex.naturapass.bean;

import java.io.Serializable;

/**
 * A user a publication is shared with.
 */
public class ShareUser implements Serializable {
    public String id;
    public String name;
    public boolean selected;
}
