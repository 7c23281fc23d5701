package fr.elnobex.naturapass.bean;

import java.io.Serializable;

/**
 * A dog breed. Serializable so the parcel of its owner can carry it.
 */
public class BreedDog implements Serializable {
    public int id;
    public String name;
}
