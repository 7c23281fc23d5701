/*
 * Carries a profile dog between screens as a Parcelable. Type and breed travel as Serializable
 * objects, and the documents travel as a typed list of WeaponAlbum. writeToParcel and the private
 * Parcel constructor mirror each other field by field, so a new field must be added to both at the
 * same position.
 */
package fr.elnobex.naturapass.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A dog of the user's profile. A sex of -1 means none; birthday is the server's date text.
 */
public class Dog implements Parcelable {
    public int id;
    public String name;
    public TypeDog type;
    public BreedDog breedDog;
    public int sex;
    public String birthday;
    public String photo;
    public ArrayList<WeaponAlbum> documents;

    public Dog() {
    }

    private Dog(Parcel in) {
        id = in.readInt();
        name = in.readString();
        type = (TypeDog) in.readSerializable();
        breedDog = (BreedDog) in.readSerializable();
        sex = in.readInt();
        birthday = in.readString();
        photo = in.readString();
        // A null list written by writeTypedList reads back as null, not as an empty list.
        documents = in.createTypedArrayList(WeaponAlbum.CREATOR);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the result is 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // same order as Dog(Parcel)
        out.writeInt(id);
        out.writeString(name);
        out.writeSerializable(type);
        out.writeSerializable(breedDog);
        out.writeInt(sex);
        out.writeString(birthday);
        out.writeString(photo);
        out.writeTypedList(documents);
    }

    public static final Parcelable.Creator<Dog> CREATOR = new Parcelable.Creator<Dog>() {
        public Dog createFromParcel(Parcel in) {
            return new Dog(in);
        }

        public Dog[] newArray(int size) {
            return new Dog[size];
        }
    };
}
