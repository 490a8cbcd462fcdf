/*
 * Holds one anime's listing data and parcels it field by field. Nullable Integers and the status
 * are written as strings so a null survives the trip, and the Parcel constructor must read values
 * in exactly the order writeToParcel writes them. stringToInteger is shared with subclasses to
 * turn those strings back into numbers.
 */
package net.melvono.kamuy.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import net.melvono.kamuy.Constants.AnimeStatus;
import net.melvono.kamuy.Constants.Source;

public class AnimeBean implements Parcelable {
	public Source source;
	public String animeId;
	public String title;
	public Integer episodes;
	public String imageUrl;
	public String season;
	public Float score;
	public String type;
	public boolean airing;
	public AnimeStatus status;
	public ArrayList<String> genres;
	public Integer progress;
	public int recommendations;

	public AnimeBean() {
		super();
	}

	public AnimeBean(Source source, String animeId, String title, Integer episodes, String imageUrl, String type, Float score, String season, boolean airing) {
		super();
		this.source = source;
		this.animeId = animeId;
		this.title = title;
		this.episodes = episodes;
		this.imageUrl = imageUrl;
		this.type = type;
		this.score = score;
		this.season = season;
		this.airing = airing;
	}

	public void setGenreList(ArrayList<String> genres) {
		this.genres = genres;
	}

	// Start getters and setters
	public void setStatus(AnimeStatus status) {
		this.status = status;
	}

	public AnimeStatus getStatus() {
		return status;
	}
	// End getters and setters

	public static Integer stringToInteger(String str) {
		Integer number = null;
		if (str != null) {
		try {
			number = Integer.valueOf(str);
		} catch (Exception e) {
			// Ignore
		}
		}

		return number;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(source.code);
		dest.writeString(animeId);
		dest.writeString(title);
		dest.writeString(episodes == null ? null : episodes.toString());
		dest.writeString(imageUrl);
		dest.writeString(type);
		// A null score is written as 0, so it reads back as 0 rather than null.
		dest.writeFloat(score == null ? 0 : score);
		dest.writeString(season);
		dest.writeInt(airing ? 1 : 0);
		// The status code depends on the source, which is why the constructor reads source first
		// and passes it to getStatusFromCode.
		dest.writeString(status == null ? null : status.getCode(source));
		dest.writeString(progress == null ? null : progress.toString());
		dest.writeStringList(genres);
	}

	public AnimeBean(Parcel in) {
		source = Source.getSourceFromCode(in.readString());
		animeId = in.readString();
		title = in.readString();
		episodes = stringToInteger(in.readString());
		imageUrl = in.readString();
		type = in.readString();
		score = in.readFloat();
		season = in.readString();
		// Any positive int means true, matching the 1 written for airing.
		airing = in.readInt() > 0;
		status = AnimeStatus.getStatusFromCode(source, in.readString());
		progress = stringToInteger(in.readString());
		// Filled in place by readStringList; the initial capacity is only a hint.
		genres = new ArrayList<>(1);
		in.readStringList(genres);
	}

	public static final Creator<AnimeBean> CREATOR = new Creator<AnimeBean>() {
		@Override
		public AnimeBean createFromParcel(Parcel in) {
			return new AnimeBean(in);
		}

		@Override
		public AnimeBean[] newArray(int size) {
			return new AnimeBean[size];
		}
	};
}
