/*
 * Holds one anime entry of a library and carries it between Android components inside a Parcel.
 * Instances are filled through the twelve-argument constructor, through the setters, or by writing
 * the public fields directly; the constructor leaves the library-side fields such as
 * sourceLibraryId, the dates, tags, note, privacy and rewatch count at null or false.
 * writeToParcel and the private Parcel constructor must handle the same fields in the same order.
 * Counts travel as strings so that null survives, and dates travel as epoch milliseconds with 0
 * standing for null.
 */
package net.melvono.kamuy.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import net.melvono.kamuy.Constants.AnimeStatus;
import net.melvono.kamuy.Constants.Source;

/**
 * Anime details on an AbstractLibraryBean
 *
 */
public class LibraryAnimeDetailBean implements Parcelable
{
    /**
     * Written first to the parcel as its code and needed again to encode and decode status, so
     * writeToParcel requires it to be non-null.
     */
    public Source source;
    public String animeId;
    public String title;
    public Integer episodesWatched;
    public Integer episodes;
    /**
     * Kept as an enum but parcelled as the code returned by status.getCode(source), so the same
     * status can be written as a different string for a different source.
     */
    public AnimeStatus status;
    public String englishTitle;
    public String japaneseTitle;
    public Integer rating;
    public String type;
    public String url;
    public Date updatedAt;

    public String sourceLibraryId;
    public Date startDate;
    public Date finishDate;
    public String tags;
    public String note;
    /**
     * Parcelled as an int, 1 for true and 0 for false.
     */
    public boolean privateEntry;
    public Integer rewatched;

    /**
     * Constructor
     *
     */
    public LibraryAnimeDetailBean()
    {
    }

    /**
     * Constructor
     *
     */
    public LibraryAnimeDetailBean(final Source source,
                                  final String   animeId,
                                  final String   title,
                                  final Integer  episodesWatched,
                                  final Integer  episodes,
                                  final AnimeStatus   status,
                                  final String   englishTitle,
                                  final String   japaneseTitle,
                                  final Integer  rating,
                                  final String   type,
                                  final String   url,
                                  final Date     updatedAt)
    {
        this.source         = source;
        this.animeId        = animeId;
        this.title          = title;
        this.episodesWatched   = episodesWatched;
        this.episodes       = episodes;
        this.status         = status;
        this.englishTitle   = englishTitle;
        this.japaneseTitle  = japaneseTitle;
        this.rating         = rating;
        this.type           = type;
        this.url            = url;
        this.updatedAt      = updatedAt;
    }

    /**
     * Constructor
     *
     */
    private LibraryAnimeDetailBean(final Parcel in)
    {
        // Fields are read in exactly the order writeToParcel writes them. Source comes first
        // because the status string read below is decoded with it.
        this.source         = Source.getSourceFromCode(in.readString());
        this.animeId        = in.readString();
        this.title          = in.readString();
        // Counts were written as strings, so a null count comes back as null rather than as 0.
        this.episodesWatched   = parseInteger(in.readString());
        this.episodes       = parseInteger(in.readString());
        this.status         = AnimeStatus.getStatusFromCode(source, in.readString());
        this.englishTitle   = in.readString();
        this.japaneseTitle  = in.readString();
        this.rating         = parseInteger(in.readString());
        this.type           = in.readString();
        this.url            = in.readString();

        // A value of 0 marks a missing date, so a date exactly at the epoch also comes back as
        // null.
        long time = in.readLong();
        this.updatedAt = (time == 0L ? null : new Date(time));

        this.sourceLibraryId = in.readString();

        time = in.readLong();
        this.startDate = (time == 0L ? null : new Date(time));
        time = in.readLong();
        this.finishDate = (time == 0L ? null : new Date(time));

        this.tags           = in.readString();
        this.note           = in.readString();
        // Any positive int reads as true, although writeToParcel only ever writes 1 or 0.
        this.privateEntry   = in.readInt() > 0;
        this.rewatched      = parseInteger(in.readString());
    }

    /**
     * Turns a parcelled string back into an Integer. Null stays null, and any text that
     * Integer.valueOf rejects also gives null: "12" gives 12, while "abc" or "1.5" give null.
     */
    public static Integer parseInteger(final String piValue)
    {
        if (piValue == null) return null;
        try
        {
            return Integer.valueOf(piValue);
        }
        catch (final Exception ignored) { }
        return null;
    }

    public Integer getEpisodesWatched()
    {
        return this.episodesWatched;
    }

    public Date getFinishDate()
    {
        return this.finishDate;
    }

    public String getNote()
    {
        return this.note;
    }

    public Integer getRating()
    {
        return this.rating;
    }

    public Integer getRewatched()
    {
        return this.rewatched;
    }

    public String getSourceLibraryId()
    {
        return this.sourceLibraryId;
    }

    public Date getStartDate()
    {
        return this.startDate;
    }

    public AnimeStatus getStatus()
    {
        return this.status;
    }

    public boolean isPrivate()
    {
        return this.privateEntry;
    }

    public void setFinishDate(final Date date)
    {
        this.finishDate = date;
    }

    public void setNote(final String note)
    {
        this.note = note;
    }

    public void setPrivate(final boolean priv)
    {
        this.privateEntry = priv;
    }

    public void setRewatched(final Integer rewatched)
    {
        this.rewatched = rewatched;
    }

    public void setSourceLibraryId(final String id)
    {
        this.sourceLibraryId = id;
    }

    public void setStartDate(final Date date)
    {
        this.startDate = date;
    }

    @Override
    public int describeContents()
    {
        // No file descriptors or other special objects are written, so the content flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        // The order of these writes defines the layout that the Parcel constructor reads back. A
        // new field has to be added at the same position in both places.
        dest.writeString(this.source.code);
        dest.writeString(this.animeId);
        dest.writeString(this.title);
        dest.writeString(this.episodesWatched == null  ? null : this.episodesWatched.toString());
        dest.writeString(this.episodes     == null  ? null : this.episodes.toString());
        // Status is written as the source-specific code, so the reader has to decode it with the
        // same source.
        dest.writeString(this.status       == null  ? null : this.status.getCode(this.source));
        dest.writeString(this.englishTitle);
        dest.writeString(this.japaneseTitle);
        dest.writeString(this.rating       == null  ? null : this.rating.toString());
        dest.writeString(this.type);
        dest.writeString(this.url);
        // Null dates become 0 here, matching the 0-means-null check in the Parcel constructor.
        dest.writeLong(this.updatedAt      == null  ? 0L : this.updatedAt.getTime());
        dest.writeString(this.sourceLibraryId);
        dest.writeLong(this.startDate      == null  ? 0L : this.startDate.getTime());
        dest.writeLong(this.finishDate     == null  ? 0L : this.finishDate.getTime());
        dest.writeString(this.tags);
        dest.writeString(this.note);
        dest.writeInt(this.privateEntry ? 1 : 0);
        dest.writeString(this.rewatched  == null   ? null : this.rewatched.toString());
    }

    /**
     * Android finds this static field by name to rebuild instances from a Parcel and to allocate
     * arrays of them.
     */
    public static final Parcelable.Creator<LibraryAnimeDetailBean> CREATOR = new Creator<LibraryAnimeDetailBean>()
    {
        @Override
        public LibraryAnimeDetailBean createFromParcel(final Parcel in)
        {
            return new LibraryAnimeDetailBean(in);
        }

        @Override
        public LibraryAnimeDetailBean[] newArray(final int size)
        {
            return new LibraryAnimeDetailBean[size];
        }
    };
}
// eof
