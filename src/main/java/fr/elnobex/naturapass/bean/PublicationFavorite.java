/*
 * Holds the settings of a favorite publication: name, legend, color, sharing values, groups and
 * hunts, category and card ids, attachments, receivers and an update time. It passes between
 * Android components as a Parcelable; writeToParcel writes the fields and the private Parcel
 * constructor reads them back in the same order.
 */
package fr.elnobex.naturapass.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PublicationFavorite implements Parcelable {

	public int id;
	public int userId;
	public String name;
	public String legend;
	public int color;
	public int share;
	public String groups;
	public String hunts;
	public int card_id;
	public String category_tree;
	public int category_id;
	public int specific;
	public int animal;
	public int defaultTree;
	public String attachments;
	public ArrayList<Receiver> receivers;
	public long updateTime;
	public String shareUsers;

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeInt(userId);
		out.writeString(name);
		out.writeString(legend);
		out.writeInt(color);
		out.writeInt(share);
		out.writeString(groups);
		out.writeString(hunts);
		// category_id is written before card_id, the reverse of their declaration order. The
		// reader follows the same order, so the two methods must always change together.
		out.writeInt(category_id);
		out.writeInt(card_id);
		out.writeString(category_tree);
		out.writeInt(specific);
		out.writeInt(animal);
		out.writeInt(defaultTree);
		out.writeString(attachments);
		// receivers is written with Java serialization, so each Receiver must be Serializable. A
		// null list is read back as null.
		out.writeSerializable(receivers);
		out.writeLong(updateTime);
		out.writeString(shareUsers);
	}

	public static final Parcelable.Creator<PublicationFavorite> CREATOR = new Parcelable.Creator<PublicationFavorite>() {
		public PublicationFavorite createFromParcel(Parcel in) {
			return new PublicationFavorite(in);
		}

		public PublicationFavorite[] newArray(int size) {
			return new PublicationFavorite[size];
		}
	};

	public PublicationFavorite() {

	}

	private PublicationFavorite(Parcel in) {
		id = in.readInt();
		userId = in.readInt();
		name = in.readString();
		legend = in.readString();
		color = in.readInt();
		share = in.readInt();
		groups = in.readString();
		hunts = in.readString();
		category_id = in.readInt();
		card_id = in.readInt();
		category_tree = in.readString();
		specific = in.readInt();
		animal = in.readInt();
		defaultTree = in.readInt();
		attachments = in.readString();
		receivers = (ArrayList<Receiver>) in.readSerializable();
		updateTime = in.readLong();
		shareUsers = in.readString();
	}
}
