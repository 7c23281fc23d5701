package fr.elnobex.naturapass.bean;

/**
 * A row of a sectioned list: 0 for a section header, 1 for a content row; lists may use other
 * values for their own rows.
 */
public interface Item {
    int getItemType();
}
