package fr.elnobex.naturapass.bean;

import java.io.Serializable;

/**
 * A receiver (federation) of an observation.
 */
public class Receiver implements Serializable {
    public int id;
    public String name;
}
