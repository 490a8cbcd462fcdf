/*
 * Library snapshot that adds a list of LibraryAnimeDetailBean entries to the base source and date,
 * plus comparators for sorting those entries. Parcelling writes the base fields first and then the
 * entries as a typed list, which the Parcel constructor reads back with
 * LibraryAnimeDetailBean.CREATOR. Each comparator takes a descending flag; the progress, episode,
 * rating and update-time comparators fall back to a case-insensitive A to Z title order on ties,
 * whatever that flag says.
 */
package net.melvono.kamuy.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import net.melvono.kamuy.Constants.Source;
import net.melvono.kamuy.Utils;

public class LibraryAnimeBean extends AbstractLibraryBean {
	public ArrayList<LibraryAnimeDetailBean> animes;

	public LibraryAnimeBean(Source source, Date date, ArrayList<LibraryAnimeDetailBean> animes) {
		super(source, date);
		this.animes = animes;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeTypedList(animes);
	}

	public LibraryAnimeBean(Parcel in) {
		super(in);
		animes = new ArrayList<>(1);
		// readTypedList fills the freshly made list in place, so the list must be created first.
		in.readTypedList(animes, LibraryAnimeDetailBean.CREATOR);
	}

	public static final Parcelable.Creator<LibraryAnimeBean> CREATOR = new Parcelable.Creator<LibraryAnimeBean>() {
		public LibraryAnimeBean createFromParcel(Parcel in) {
			return new LibraryAnimeBean(in);
		}

		public LibraryAnimeBean[] newArray(int size) {
			return new LibraryAnimeBean[size];
		}
	};

	/**
	 * Orders entries by title with a US-locale collator; a null title sorts as an empty string.
	 */
	public static class NameComparator implements Comparator {
		public boolean descending = false;
		public Collator collator = null;
		public NameComparator(boolean descending) {
			this.descending = descending;
			collator = Collator.getInstance(Locale.US);
			// PRIMARY strength compares base letters only, so case and accents do not separate
			// titles, e.g. Resume and résumé compare equal.
			collator.setStrength(Collator.PRIMARY);
		}

		@Override
		public int compare(Object o1, Object o2) {
			LibraryAnimeDetailBean anime1 = (LibraryAnimeDetailBean)o1;
			LibraryAnimeDetailBean anime2 = (LibraryAnimeDetailBean)o2;
			return collator.compare(anime1.title == null ? "" : anime1.title, anime2.title == null ? "" : anime2.title) * (descending ? -1 : 1);
		}
	}

	public static class ProgressionComparator implements Comparator {
		public boolean descending = false;
		public ProgressionComparator(boolean descending) {
			this.descending = descending;
		}

		@Override
		public int compare(Object o1, Object o2) {
			LibraryAnimeDetailBean anime1 = (LibraryAnimeDetailBean) o1;
			LibraryAnimeDetailBean anime2 = (LibraryAnimeDetailBean) o2;

			float progress1 = 0;
			float progress2 = 0;

			int episodesWatched1 = Utils.getInt(anime1.episodesWatched);
			int episodesTotal1 = Utils.getInt(anime1.episodes);

			// Progress counts only when both counts are non-zero and watched does not exceed
			// total, e.g. 6 of 12 gives 0.5 while 13 of 12 or 5 of 0 gives 0.
			if (episodesWatched1 != 0 && episodesTotal1 != 0 && episodesWatched1 <= episodesTotal1) {
				progress1 = (episodesWatched1 * 1.0f) / (episodesTotal1 * 1.0f);
			}

			int episodesWatched2 = Utils.getInt(anime2.episodesWatched);
			int episodesTotal2 = Utils.getInt(anime2.episodes);
			if (episodesWatched2 != 0 && episodesTotal2 != 0 && episodesWatched2 <= episodesTotal2) {
				progress2 = (episodesWatched2 * 1.0f) / (episodesTotal2 * 1.0f);
			}

			// Entries with progress 0, whether unwatched or with unusable counts, tie with each
			// other and fall through to the title order.
			int result = Float.compare(progress1, progress2) * (descending ? -1 : 1);
			// Fallback to name
			if (result == 0) {
				result = (anime1.title == null ? "" : anime1.title).compareToIgnoreCase(anime2.title == null ? "" : anime2.title);
			}

			return result;
		}
	}

	public static class EpisodesComparator implements Comparator {
		public boolean descending = false;
		public EpisodesComparator(boolean descending) {
			this.descending = descending;
		}

		@Override
		public int compare(Object o1, Object o2) {
			LibraryAnimeDetailBean anime1 = (LibraryAnimeDetailBean)o1;
			LibraryAnimeDetailBean anime2 = (LibraryAnimeDetailBean)o2;
			int episodes1 = Utils.getInt(anime1.episodes);
			int episodes2 = Utils.getInt(anime2.episodes);
			// A zero episode count is treated as the largest value, so such entries sort after
			// every known count in ascending order and before them when descending.
			if (episodes1 == 0) {
				episodes1 = Integer.MAX_VALUE;
			}
			if (episodes2 == 0) {
				episodes2 = Integer.MAX_VALUE;
			}
			int result = Integer.compare(episodes1, episodes2) * (descending ? -1 : 1);
			if (result == 0) {
				result = (anime1.title == null ? "" : anime1.title).compareToIgnoreCase(anime2.title == null ? "" : anime2.title);
			}
			return result;
		}
	}

	public static class RatingComparator implements Comparator {
		public boolean descending = false;
		public RatingComparator(boolean descending) {
			this.descending = descending;
		}

		@Override
		public int compare(Object o1, Object o2) {
			LibraryAnimeDetailBean anime1 = (LibraryAnimeDetailBean)o1;
			LibraryAnimeDetailBean anime2 = (LibraryAnimeDetailBean )o2;
			int rating1 = Utils.getInt(anime1.rating);
			int rating2 = Utils.getInt(anime2.rating);
			// Ratings are compared as ints via Utils.getInt, lowest first unless descending.
			int result = Integer.compare(rating1, rating2) * (descending ? -1 : 1);
			if (result == 0) {
				result = (anime1.title == null ? "" : anime1.title).compareToIgnoreCase(anime2.title == null ? "" : anime2.title);
			}
			return result;
		}
	}

	public static class UpdatedAtComparator implements Comparator {
		public boolean descending = false;
		public UpdatedAtComparator(boolean descending) {
			this.descending = descending;
		}

		@Override
		public int compare(Object o1, Object o2) {
			LibraryAnimeDetailBean anime1 = (LibraryAnimeDetailBean)o1;
			LibraryAnimeDetailBean anime2 = (LibraryAnimeDetailBean)o2;
			int result = -1;
			Date date1 = anime1.updatedAt;
			Date date2 = anime2.updatedAt;
			// Entries without updatedAt sort after dated ones whichever way the flag is set.
			if (date1 == null && date2 == null) {
				result = 0;
			} else if (date1 == null && date2 != null) {
				result = 1;
			} else if (date1 != null && date2 == null) {
				result = -1;
			} else {
				// The sign is reversed here compared with the other comparators: with descending
				// false the newest date comes first, and true puts the oldest first.
				result = date1.compareTo(date2) * (descending ? 1 : -1);
			}

			if (result == 0) {
				result = (anime1.title == null ? "" : anime1.title).compareToIgnoreCase(anime2.title == null ? "" : anime2.title);
			}
			return result;
		}
	}
}
