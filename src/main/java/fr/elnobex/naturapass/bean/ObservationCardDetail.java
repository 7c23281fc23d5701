/*
 * Holds one field of an observation card: its id, name, type and required flag, value slots for
 * text, int, real and long values, a checked flag, and an optional list of CardContent entries. It
 * moves across Android parcels through writeToParcel and CREATOR.
 */
package fr.elnobex.naturapass.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ObservationCardDetail implements Parcelable {
	public int id;
	public String name;
	public int type;
	public int required;
	public String valueText = "";
	public int valueInt = 0;
	public double valueReal = 0;
	public long valueLong = 0;
	public boolean isChecked = false;
	public ArrayList<CardContent> contents;

	public int describeContents() {
		return 0;
	}

	/**
	 * The Parcel constructor reads fields in this same order. contents is written with Java
	 * serialization, so each CardContent must be Serializable, and a null list is read back as
	 * null.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeString(name);
		out.writeInt(type);
		out.writeInt(required);
		out.writeString(valueText);
		out.writeInt(valueInt);
		out.writeDouble(valueReal);
		out.writeLong(valueLong);
		out.writeInt(isChecked ? 1 : 0);
		out.writeSerializable(contents);
	}

	public static final Parcelable.Creator<ObservationCardDetail> CREATOR = new Parcelable.Creator<ObservationCardDetail>() {
		public ObservationCardDetail createFromParcel(Parcel in) {
			return new ObservationCardDetail(in);
		}

		public ObservationCardDetail[] newArray(int size) {
			return new ObservationCardDetail[size];
		}
	};

	private ObservationCardDetail(Parcel in) {
		id = in.readInt();
		name = in.readString();
		type = in.readInt();
		required = in.readInt();
		valueText = in.readString();
		valueInt = in.readInt();
		valueReal = in.readDouble();
		valueLong = in.readLong();
		isChecked = (in.readInt() == 1);
		contents = (ArrayList<CardContent>) in.readSerializable();
	}
	
	public ObservationCardDetail(){
		
	}
}
