package fr.elnobex.naturapass.bean;

import java.util.ArrayList;

/**
 * An observation card: its labels are the fields to fill in.
 */
public class ObservationCard {
    public int id;
    public String name;
    public ArrayList<ObservationCardDetail> labels;
}
