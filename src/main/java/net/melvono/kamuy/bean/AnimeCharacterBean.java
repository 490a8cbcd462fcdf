/*
 * Character data for an anime that adds nickname and anime-title lists to the inherited character
 * fields. writeToParcel lets the superclass write its fields first and appends the two lists; the
 * Parcel constructor mirrors that order, so any new field must go at the same position in both.
 */
package net.melvono.kamuy.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import net.melvono.kamuy.Constants.Source;

public class AnimeCharacterBean extends AbstractCharacterBean {
	public ArrayList<String> nicknames;
	public ArrayList<String> animeTitles;

	public AnimeCharacterBean() {
		super();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeStringList(nicknames);
		dest.writeStringList(animeTitles);
	}

	public AnimeCharacterBean(Source source, String characterId, String name, String imageUrl, String category, ArrayList<String> nicknames, ArrayList<String> animeTitles) {
		this.source = source;
		this.characterId = characterId;
		this.name = name;
		this.imageUrl = imageUrl;
		// The category argument is kept in the inherited subtitle field.
		this.subtitle = category;
		this.nicknames = nicknames;
		this.animeTitles = animeTitles;
	}

	public AnimeCharacterBean(Parcel in) {
		super(in);
		// Each list is created empty and then filled in place by readStringList, in the order the
		// lists were written.
		nicknames = new ArrayList<>(1);
		in.readStringList(nicknames);
		animeTitles = new ArrayList<>(1);
		in.readStringList(animeTitles);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<AnimeCharacterBean> CREATOR = new Parcelable.Creator<AnimeCharacterBean>() {
		@Override
		public AnimeCharacterBean createFromParcel(Parcel in) {
			return new AnimeCharacterBean(in);
		}

		@Override
		public AnimeCharacterBean[] newArray(int size) {
			return new AnimeCharacterBean[size];
		}
	};
}
