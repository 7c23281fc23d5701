/*
 * Makes a profile weapon Parcelable; calibre and brand travel inside the parcel through Java
 * serialization, and its documents as a typed list of WeaponAlbum.
 */
package fr.elnobex.naturapass.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A weapon of the user's profile. A type of -1 means none.
 */
public class Weapon implements Parcelable {
    public int id;
    public String name;
    public int type;
    public Calibre calibre;
    public Brand brand;
    public String photo;
    public ArrayList<WeaponAlbum> documents;

    public Weapon() {
    }

    /**
     * Must read in the order writeToParcel writes; moving one line on either side shifts every
     * later field, so type would then be read from the bytes meant for another field.
     */
    private Weapon(Parcel in) {
        id = in.readInt();
        name = in.readString();
        type = in.readInt();
        // A null calibre or brand is written as null and read back as null, so these casts accept
        // it.
        calibre = (Calibre) in.readSerializable();
        brand = (Brand) in.readSerializable();
        photo = in.readString();
        documents = in.createTypedArrayList(WeaponAlbum.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // same order as Weapon(Parcel)
        out.writeInt(id);
        out.writeString(name);
        out.writeInt(type);
        out.writeSerializable(calibre);
        out.writeSerializable(brand);
        out.writeString(photo);
        out.writeTypedList(documents);
    }

    public static final Parcelable.Creator<Weapon> CREATOR = new Parcelable.Creator<Weapon>() {
        public Weapon createFromParcel(Parcel in) {
            return new Weapon(in);
        }

        public Weapon[] newArray(int size) {
            return new Weapon[size];
        }
    };
}
