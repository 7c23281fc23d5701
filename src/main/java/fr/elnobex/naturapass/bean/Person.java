/*
 * Holds one phone contact for a pick list: name, e-mail and photo are fixed by the constructor,
 * and only the selected flag changes afterwards.
 */
package fr.elnobex.naturapass.bean;

import android.net.Uri;

/**
 * A phone contact with an e-mail address; photo may be null.
 */
public class Person {
    private String name;
    private String email;
    private Uri photo;
    /**
     * Starts false until setSelected is called.
     */
    private boolean selected;

    public Person(String name, String email, Uri photo) {
        this.name = name;
        this.email = email;
        this.photo = photo;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhoto() {
        return photo;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
