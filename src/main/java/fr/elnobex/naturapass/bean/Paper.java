/*
 * Makes a profile paper Parcelable so it can be passed between Android components, with its
 * attached documents written as a typed list of WeaponAlbum.
 */
package fr.elnobex.naturapass.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A paper (permit, insurance...) of the user's profile. deletable is 1 when the user may delete it.
 */
public class Paper implements Parcelable {
    public int id;
    public String name;
    public String text;
    public int type;
    public String title;
    public int deletable;
    public ArrayList<WeaponAlbum> documents;

    public Paper() {
    }

    /**
     * Reads the fields back in the exact order writeToParcel wrote them; a field added on one side
     * only, or moved, makes every later field read from the wrong bytes.
     */
    private Paper(Parcel in) {
        id = in.readInt();
        name = in.readString();
        text = in.readString();
        type = in.readInt();
        title = in.readString();
        deletable = in.readInt();
        // writeTypedList writes a null list as a marker that createTypedArrayList reads back as
        // null, so a paper without documents keeps a null list after the trip.
        documents = in.createTypedArrayList(WeaponAlbum.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // same order as Paper(Parcel)
        out.writeInt(id);
        out.writeString(name);
        out.writeString(text);
        out.writeInt(type);
        out.writeString(title);
        out.writeInt(deletable);
        out.writeTypedList(documents);
    }

    public static final Parcelable.Creator<Paper> CREATOR = new Parcelable.Creator<Paper>() {
        public Paper createFromParcel(Parcel in) {
            return new Paper(in);
        }

        public Paper[] newArray(int size) {
            return new Paper[size];
        }
    };
}
