/*
 * Extends the anime listing with descriptive detail and the user's own list entry, such as
 * progress, rating, dates, notes and sync state. Serialization chains onto AnimeBean: its fields
 * go first, then this class appends its own in a fixed order that the Parcel constructor must
 * mirror exactly. Nullable Integers travel as strings and dates as epoch milliseconds, and
 * AnimeBean.stringToInteger turns the strings back into numbers.
 */
package net.melvono.kamuy.bean;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.Date;

import net.melvono.kamuy.Constants.Source;

public class AnimeDetailBean extends AnimeBean {
	public String alternativeNames;
	public String animeStatus;
	public String synopsis;
	public String background;
	public String duration;
	public String aired;
	public String broadcastTime;
	public String studios;
	public String directors;
	public String rating;
	public String ranking;
	public String popularity;
	public String promoVideo;
	public ArrayList<String> openings;
	public ArrayList<String> endings;
	public String sourceMaterial;
	public String producers;
	public String writers;
	public String ageRating;
	public String premiered;
	public String licensors;
	public String members;
	public String favorites;

	// My List props
	public Integer episodesWatched;
	public Integer myRating;
	public Integer rewatched;
	public Date startDate;
	public Date finishDate;
	public String customTags;
	public String note;
	public boolean privateEntry;
	public String review;
	/**
	 * Defaults to false and crosses the parcel as 1 or 0.
	 */
	public boolean linked = false;
	public String sourceLibraryId;
	public String token;
	/**
	 * Parcelled as a nested Parcelable at the very end of the record.
	 */
	public SyncBean syncBean;

	public String favoriteId;

	public AnimeDetailBean() {
		super();
	}

	/**
	 * Passes everything to AnimeBean; the detail and list fields stay unset until the setters are
	 * called.
	 */
	public AnimeDetailBean(Source source, String animeId, String title, Integer episodes, String imageUrl, String type, Float score, String season, boolean airing) {
		super(source, animeId, title, episodes, imageUrl, type, score, season, airing);
	}

	// Start getters and setters
	public Integer getEpisodesWatched() {
		return episodesWatched;
	}

	public Date getFinishDate() {
		return finishDate;
	}

	public String getSourceLibraryId() {
		return sourceLibraryId;
	}

	public Date getStartDate() {
		return startDate;
	}

	public String getToken() {
		return token;
	}

	public void setAired(String aired) {
		this.aired = aired;
	}

	public void setAlternativeNames(String alternativeNames) {
		this.alternativeNames = alternativeNames;
	}

	public void setAnimeStatus(String animeStatus) {
		this.animeStatus = animeStatus;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public void setEpisodesWatched(Integer episodesWatched) {
		this.episodesWatched = episodesWatched;
	}

	public void setFavoriteId(String favoriteId) { this.favoriteId = favoriteId; }

	public void setFinishDate(Date finishDate) {
		this.finishDate = finishDate;
	}

	public void setLinked(boolean linked) {
		this.linked = linked;
	}

	public void setMyRating(Integer myRating) {
		this.myRating = myRating;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setPopularity(String popularity) { this.popularity = popularity; }

	public void setPrivate(boolean privateEntry) {
		this.privateEntry = privateEntry;
	}

	public void setProducers(String producers) { this.producers = producers; }

	public void setPromoVideo(String url) { this.promoVideo = url; }

	public void setRewatched(Integer rewatched) { this.rewatched = rewatched; }

	public void setSourceLibraryId(String sourceLibraryId) {
		this.sourceLibraryId = sourceLibraryId;
	}

	/**
	 * Stores the original material, not the data Source held in source.
	 */
	public void setSourceMaterial(String source) { this.sourceMaterial = source; }

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setStudios(String studios) {
		this.studios = studios;
	}

	public void setSyncBean(SyncBean syncBean) {
		this.syncBean = syncBean;
	}

	public void setSynopsis(String synopsis) {
		this.synopsis = synopsis;
	}
	// End getters and setters

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Superclass fields come first; the Parcel constructor calls super(in) before reading
		// anything, so this call must stay first.
		super.writeToParcel(dest, flags);
		dest.writeString(alternativeNames);
		dest.writeString(animeStatus);
		dest.writeString(aired);
		dest.writeString(broadcastTime);
		dest.writeString(directors);
		dest.writeString(producers);
		dest.writeString(writers);
		dest.writeString(studios);
		dest.writeString(sourceMaterial);
		dest.writeString(duration);
		dest.writeString(rating);
		dest.writeString(ranking);
		dest.writeString(popularity);
		dest.writeString(ageRating);
		dest.writeString(background);
		dest.writeString(synopsis);
		// Null Integers are written as null strings so the reader can tell a missing value from
		// zero; stringToInteger turns them back.
		dest.writeString(episodesWatched == null ? null : episodesWatched.toString());
		dest.writeString(myRating == null ? null : myRating.toString());
		dest.writeInt(linked ? 1 : 0);
		dest.writeString(sourceLibraryId);
		dest.writeString(token);
		// Dates are written as epoch milliseconds with 0 meaning null.
		dest.writeLong(startDate == null ? 0 : startDate.getTime());
		dest.writeLong(finishDate == null ? 0 : finishDate.getTime());
		dest.writeString(customTags);
		dest.writeString(note);
		dest.writeInt(privateEntry ? 1 : 0);
		dest.writeString(review);
		dest.writeString(favoriteId);
		dest.writeString(rewatched == null ? null : rewatched.toString());
		dest.writeStringList(openings);
		dest.writeStringList(endings);
		dest.writeString(promoVideo);
		// The flags are passed through to the nested bean.
		dest.writeParcelable(syncBean, flags);
	}

	public AnimeDetailBean(Parcel in) {
		// Reads must follow writeToParcel exactly, one call per written value; a skipped or
		// swapped read shifts every later field.
		super(in);
		alternativeNames = in.readString();
		animeStatus = in.readString();
		aired = in.readString();
		broadcastTime = in.readString();
		directors = in.readString();
		producers = in.readString();
		writers = in.readString();
		studios = in.readString();
		sourceMaterial = in.readString();
		duration = in.readString();
		rating = in.readString();
		ranking = in.readString();
		popularity = in.readString();
		ageRating = in.readString();
		background = in.readString();
		synopsis = in.readString();
		episodesWatched = AnimeBean.stringToInteger(in.readString());
		myRating = AnimeBean.stringToInteger(in.readString());
		// Any positive int means linked, matching the 1 written.
		linked = in.readInt() > 0;
		sourceLibraryId = in.readString();
		token = in.readString();
		long millis = in.readLong();
		// A stored 0 becomes null, so a Date of exactly the epoch also reads back as null.
		startDate = millis == 0 ? null : new Date(millis);
		millis = in.readLong();
		finishDate = millis == 0 ? null : new Date(millis);
		customTags = in.readString();
		note = in.readString();
		privateEntry = in.readInt() > 0;
		review = in.readString();
		favoriteId = in.readString();
		// rewatched was written late in the record, after favoriteId, so it is read here rather
		// than next to the other counters.
		rewatched = AnimeBean.stringToInteger(in.readString());
		// Each list is created empty and filled in place by readStringList.
		openings = new ArrayList<>(1);
		in.readStringList(openings);
		endings = new ArrayList<>(1);
		in.readStringList(endings);
		promoVideo = in.readString();
		// Uses this class's class loader to find the SyncBean Creator; the result is null when
		// null was written.
		syncBean = in.readParcelable(AnimeDetailBean.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Android uses this to rebuild the bean from a parcel and to size typed arrays.
	 */
	public static final Creator<AnimeDetailBean> CREATOR = new Creator<AnimeDetailBean>() {
		@Override
		public AnimeDetailBean createFromParcel(Parcel in) {
			return new AnimeDetailBean(in);
		}

		@Override
		public AnimeDetailBean[] newArray(int size) {
			return new AnimeDetailBean[size];
		}
	};
}
