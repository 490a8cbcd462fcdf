/*
 * Minimal anime record (source, id, title, episodes, image and type) that can be parcelled.
 * Episodes travel as a string so a null count survives, and the private Parcel constructor,
 * reachable only through CREATOR, reads fields back in write order.
 */
package net.melvono.kamuy.bean;

import android.os.Parcel;
import android.os.Parcelable;

import net.melvono.kamuy.Constants.Source;

public class AnimeHistoryBean implements Parcelable {
	public Source source;
	public String animeId;
	public String title;
	public Integer episodes;
	public String imageUrl;
	public String type;

	public AnimeHistoryBean() {
		super();
	}

	public AnimeHistoryBean(Source source, String animeId, String title, Integer episodes, String imageUrl, String type) {
		super();
		this.source = source;
		this.animeId = animeId;
		this.title = title;
		this.episodes = episodes;
		this.imageUrl = imageUrl;
		this.type = type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The source is stored by its code and restored with Source.getSourceFromCode.
		dest.writeString(source.code);
		dest.writeString(animeId);
		dest.writeString(title);
		dest.writeString(episodes == null ? null : episodes.toString());
		dest.writeString(imageUrl);
		dest.writeString(type);
	}

	private AnimeHistoryBean(Parcel in) {
		source = Source.getSourceFromCode(in.readString());
		animeId = in.readString();
		title = in.readString();
		// Parses the episode string inline: null input or a non-numeric value such as 12a leaves
		// episodes null instead of throwing.
		String str = in.readString();
		Integer ep = null;
		if (str != null) {
			try {
				ep = Integer.valueOf(str);
			} catch (Exception e) {
				// Do nothing
			}
		}
		episodes = ep;
		imageUrl = in.readString();
		type = in.readString();
	}

	public static final Creator<AnimeHistoryBean> CREATOR = new Creator<AnimeHistoryBean>() {
		@Override
		public AnimeHistoryBean createFromParcel(Parcel in) {
			return new AnimeHistoryBean(in);
		}

		@Override
		public AnimeHistoryBean[] newArray(int size) {
			return new AnimeHistoryBean[size];
		}
	};
}
