/*
 * Holds one manga entry of a library, including both chapter and volume progress, and carries it
 * between Android components inside a Parcel. The fourteen-argument constructor sets the fields
 * that describe the entry and leaves the library-side fields such as dates, tags, note, privacy
 * and reread count at null or false. These are then set through the setters or directly.
 * writeToParcel and the private Parcel constructor must keep the same field order. Counts are sent
 * as strings so that null is kept, and dates are sent as epoch milliseconds with 0 meaning null.
 */
package net.melvono.kamuy.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import net.melvono.kamuy.Constants.MangaStatus;
import net.melvono.kamuy.Constants.Source;

/**
 * Manga details on an LibraryMangaBean
 *
 */
public class LibraryMangaDetailBean implements Parcelable
{
    /**
     * Written first as its code and used to encode and decode status, so it must be non-null when
     * writing.
     */
    public Source source;
    public String mangaId;
    public String title;
    public Integer chaptersRead;
    public Integer chapters;
    public Integer volumesRead;
    public Integer volumes;
    /**
     * Parcelled as the source-specific code from status.getCode(source), so it is read back only
     * after source.
     */
    public MangaStatus status;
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
     * Travels as an int, 1 for true and 0 for false.
     */
    public boolean privateEntry;
    public Integer reread;

    /**
     * Constructor
     *
     */
    public LibraryMangaDetailBean()
    {
    }

    /**
     * Constructor
     *
     */
    public LibraryMangaDetailBean(final Source      source,
                                  final String      mangaId,
                                  final String      title,
                                  final Integer     chaptersRead,
                                  final Integer     chapters,
                                  final Integer     volumesRead,
                                  final Integer     volumes,
                                  final MangaStatus   status,
                                  final String      englishTitle,
                                  final String      japaneseTitle,
                                  final Integer     rating,
                                  final String      type,
                                  final String      url,
                                  final Date        updatedAt)
    {
        this.source         = source;
        this.mangaId        = mangaId;
        this.title          = title;
        this.chaptersRead   = chaptersRead;
        this.chapters       = chapters;
        this.volumesRead    = volumesRead;
        this.volumes        = volumes;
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
    private LibraryMangaDetailBean(final Parcel in)
    {
        // Fields are read in exactly the order writeToParcel writes them. Source must come before
        // status because status is decoded with it.
        this.source         = Source.getSourceFromCode(in.readString());
        this.mangaId        = in.readString();
        this.title          = in.readString();
        // Chapter and volume counts were written as strings, so null counts come back as null
        // rather than 0.
        this.chaptersRead   = parseInteger(in.readString());
        this.chapters       = parseInteger(in.readString());
        this.volumesRead    = parseInteger(in.readString());
        this.volumes        = parseInteger(in.readString());
        this.status         = MangaStatus.getStatusFromCode(source, in.readString());
        this.englishTitle   = in.readString();
        this.japaneseTitle  = in.readString();
        this.rating         = parseInteger(in.readString());
        this.type           = in.readString();
        this.url            = in.readString();

        // A value of 0 is read as a missing date, so a date exactly at the epoch also comes back
        // as null.
        long time = in.readLong();
        this.updatedAt = (time == 0L ? null : new Date(time));

        this.sourceLibraryId = in.readString();

        time = in.readLong();
        this.startDate = (time == 0L ? null : new Date(time));
        time = in.readLong();
        this.finishDate = (time == 0L ? null : new Date(time));

        this.tags           = in.readString();
        this.note           = in.readString();
        // Any positive int is read as true.
        this.privateEntry   = in.readInt() > 0;
        this.reread         = parseInteger(in.readString());
    }

    /**
     * Converts a parcelled string to an Integer. Null gives null, unparseable text gives null ("x"
     * or "2.5"), and "7" gives 7.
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

    public void setReread(final Integer reread)
    {
        this.reread = reread;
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
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        // This write order is the layout that the Parcel constructor reads, so adding a field
        // means inserting it at the same spot in both.
        dest.writeString(this.source.code);
        dest.writeString(this.mangaId);
        dest.writeString(this.title);
        dest.writeString(this.chaptersRead == null  ? null : this.chaptersRead.toString());
        dest.writeString(this.chapters     == null  ? null : this.chapters.toString());
        dest.writeString(this.volumesRead  == null  ? null : this.volumesRead.toString());
        dest.writeString(this.volumes      == null  ? null : this.volumes.toString());
        // A null status is written as a null string, and the reader passes that on to
        // getStatusFromCode.
        dest.writeString(this.status       == null  ? null : this.status.getCode(this.source));
        dest.writeString(this.englishTitle);
        dest.writeString(this.japaneseTitle);
        dest.writeString(this.rating       == null  ? null : this.rating.toString());
        dest.writeString(this.type);
        dest.writeString(this.url);
        // Null dates are written as 0, matching the reader's 0-means-null rule.
        dest.writeLong(this.updatedAt      == null  ? 0L : this.updatedAt.getTime());
        dest.writeString(this.sourceLibraryId);
        dest.writeLong(this.startDate      == null  ? 0L : this.startDate.getTime());
        dest.writeLong(this.finishDate     == null  ? 0L : this.finishDate.getTime());
        dest.writeString(this.tags);
        dest.writeString(this.note);
        dest.writeInt(this.privateEntry ? 1 : 0);
        dest.writeString(this.reread  == null      ? null : this.reread.toString());
    }

    /**
     * Android looks up this static field by name to recreate instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<LibraryMangaDetailBean> CREATOR = new Creator<LibraryMangaDetailBean>()
    {
        @Override
        public LibraryMangaDetailBean createFromParcel(final Parcel in)
        {
            return new LibraryMangaDetailBean(in);
        }

        @Override
        public LibraryMangaDetailBean[] newArray(final int size)
        {
            return new LibraryMangaDetailBean[size];
        }
    };
}
// eof
