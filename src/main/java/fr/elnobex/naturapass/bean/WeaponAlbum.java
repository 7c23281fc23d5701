/*
 * Public-field record for an album media entry that can be passed between Android components as a
 * Parcelable. writeToParcel and the private Parcel constructor, reached through CREATOR, handle
 * the same eight fields in the same order.
 */
package fr.elnobex.naturapass.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class WeaponAlbum implements Parcelable{
	
	public String id;
	public String id_server;
	public String data;
	public String dateAdd;
	public String mediaType;
	public String mineType;
	public String title;
	public boolean selected;
	
	/**
	 * Leaves every string null and selected false; callers fill the public fields directly.
	 */
	public WeaponAlbum() {
	}
	
	

	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		
		
		// The order here must match the reading constructor exactly, or every later field is read
		// into the wrong slot.
		out.writeString(this.id);
		out.writeString(this.id_server);
		out.writeString(this.data);
		out.writeString(this.dateAdd);
		out.writeString(this.mediaType);
		out.writeString(this.mineType);
		out.writeString(this.title);
		// selected is sent as 1 or 0.
		out.writeInt(selected ?1:0);
	}
	
	private WeaponAlbum(Parcel in) {
		this.id = in.readString();
		this.id_server = in.readString();
		this.data= in.readString();
		this.dateAdd = in.readString();
		this.mediaType = in.readString();
		this.mineType = in.readString();
		this.title = in.readString();
		// Any int other than 1 reads back as false.
		this.selected= in.readInt() == 1;
	}
	
	
	public static final Parcelable.Creator<WeaponAlbum> CREATOR = new Parcelable.Creator<WeaponAlbum>() {
		public WeaponAlbum createFromParcel(Parcel in) {
			return new WeaponAlbum(in);
		}

		public WeaponAlbum[] newArray(int size) {
			return new WeaponAlbum[size];
		}
	};

}
