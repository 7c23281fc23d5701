package fr.elnobex.naturapass.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An observation category (a node of the category tree) or the observation attached to a
 * publication. Serializable: it travels in Bundles, in Publications' parcel and through
 * SerializationUtils.clone.
 */
public class Observation implements Serializable {
    public int id;
    public String name;
    public int category_id;
    public String iconPath;
    public int search;
    public int cardId = -1; // -1: no card to fill in
    public int animalId;
    public boolean isSelected;
    public ArrayList<Observation> childs = new ArrayList<>();
    public ArrayList<Group> listGroups;
    public ArrayList<Receiver> listReceiver = new ArrayList<>();
    public ArrayList<String> trees = new ArrayList<>();
    // label -> value, in the order the labels were read
    public Map<String, String> attachments = new LinkedHashMap<>();
}
