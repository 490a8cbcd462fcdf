/*
 * Base for parcelable library snapshots holding a source and a date; subclasses write these two
 * first, append their own fields, and read everything back through the Parcel constructor in that
 * same order.
 */
package net.melvono.kamuy.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import net.melvono.kamuy.Constants.Source;

public abstract class AbstractLibraryBean implements Parcelable {
	public Source source;
	public Date date;

	public AbstractLibraryBean() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(source.code);
		dest.writeLong(date == null ? 0 : date.getTime());
	}

	public AbstractLibraryBean(Source source, Date date) {
		this.source = source;
		this.date = date;
	}

	public AbstractLibraryBean(Parcel in) {
		source = Source.getSourceFromCode(in.readString());
		long millis = in.readLong();
		// Zero stands for a missing date.
		date = millis == 0 ? null : new Date(millis);
	}
}
