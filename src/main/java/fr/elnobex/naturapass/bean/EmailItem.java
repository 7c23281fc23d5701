package fr.elnobex.naturapass.bean;

/**
 * A choice of the agenda e-mail notification setting.
 */
public class EmailItem {
    public int val;
    public String label;
    public boolean active;
}
