package com.dalvatra.meiliwenhua.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A row of contribute.ActionSheetActivity. Callers put the list both as Parcelable and as
 * Serializable under one key, so it is both.
 */
public class ActionItem implements Parcelable, Serializable {
	private static final long serialVersionUID = 1L;

	public int id;
	public String title = "";
	/** 1 = highlighted row. */
	public int style;

	public ActionItem(int id, String title, int style) {
		this.id = id;
		this.title = title == null ? "" : title;
		this.style = style;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(title);
		dest.writeInt(style);
	}

	public static final Parcelable.Creator<ActionItem> CREATOR = new Parcelable.Creator<ActionItem>() {
		@Override
		public ActionItem createFromParcel(Parcel in) {
			return new ActionItem(in.readInt(), in.readString(), in.readInt());
		}

		@Override
		public ActionItem[] newArray(int size) {
			return new ActionItem[size];
		}
	};
}
