package fr.elnobex.naturapass.bean;

import java.io.Serializable;

/**
 * A dog type. Serializable so the parcel of its owner can carry it.
 */
public class TypeDog implements Serializable {
    public int id;
    public String name;
}
