/*
 * Holds anime and manga profile statistics plus three text fields, and carries them between
 * Android components inside a Parcel. writeToParcel and the private Parcel constructor handle the
 * fields in one fixed order: the anime block, then the manga block, then the strings. Numbers are
 * written as primitives, so a null number is sent as 0 or 0.0 and comes back as a non-null zero.
 * Only the strings keep null across a round trip.
 */
package net.melvono.kamuy.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Profile statistics for MyAnimeList
 *
 */
public class MalProfileBean implements Parcelable
{
    /**
     * Each field's declared type decides whether writeDouble and readDouble or writeInt and
     * readInt move it, and the two sides must agree.
     */
    public Double  animeDaysWatched   = null;
    public Double  animeMeanScore     = null;
    public Integer animeWatching      = null;
    public Integer animeCompleted     = null;
    public Integer animeOnHold        = null;
    public Integer animeDropped       = null;
    public Integer animePlanToWatch   = null;
    public Integer animeTotalEntries  = null;
    public Integer animeRewatched     = null;
    public Integer animeEpisodesWatched = null;

    public Double  mangaDaysRead      = null;
    public Double  mangaMeanScore     = null;
    public Integer mangaReading       = null;
    public Integer mangaCompleted     = null;
    public Integer mangaOnHold        = null;
    public Integer mangaDropped       = null;
    public Integer mangaPlanToRead    = null;
    public Integer mangaTotalEntries  = null;
    public Integer mangaReread        = null;
    public Integer mangaChaptersRead  = null;
    public Integer mangaVolumesRead   = null;

    /**
     * Written with writeString and read with readString.
     */
    public String  location           = null;
    public String  avatarUrl          = null;
    public String  birthday           = null;

    public MalProfileBean()
    {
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
                      // The order must match the Parcel constructor exactly. A null is replaced by
                      // 0.0 here because writeDouble takes a primitive, and unboxing null would
                      // throw a NullPointerException.
                      dest.writeDouble(animeDaysWatched   == null ? 0.0 : animeDaysWatched);
                      dest.writeDouble(animeMeanScore     == null ? 0.0 : animeMeanScore);
                      // Null Integers become 0 the same way, so after unparceling a count of 0 and
                      // a missing count look the same.
                      dest.writeInt(animeWatching         == null ? 0 : animeWatching);
                      dest.writeInt(animeCompleted        == null ? 0 : animeCompleted);
                      dest.writeInt(animeOnHold           == null ? 0 : animeOnHold);
                      dest.writeInt(animeDropped          == null ? 0 : animeDropped);
                      dest.writeInt(animePlanToWatch      == null ? 0 : animePlanToWatch);
                      dest.writeInt(animeTotalEntries     == null ? 0 : animeTotalEntries);
                      dest.writeInt(animeRewatched        == null ? 0 : animeRewatched);
                      dest.writeInt(animeEpisodesWatched  == null ? 0 : animeEpisodesWatched);

                      // The manga block follows the anime block and has one more field,
                      // mangaVolumesRead, so its reads must also number eleven.
                      dest.writeDouble(mangaDaysRead      == null ? 0.0 : mangaDaysRead);
                      dest.writeDouble(mangaMeanScore     == null ? 0.0 : mangaMeanScore);
                      dest.writeInt(mangaReading          == null ? 0 : mangaReading);
                      dest.writeInt(mangaCompleted        == null ? 0 : mangaCompleted);
                      dest.writeInt(mangaOnHold           == null ? 0 : mangaOnHold);
                      dest.writeInt(mangaDropped          == null ? 0 : mangaDropped);
                      dest.writeInt(mangaPlanToRead       == null ? 0 : mangaPlanToRead);
                      dest.writeInt(mangaTotalEntries     == null ? 0 : mangaTotalEntries);
                      dest.writeInt(mangaReread           == null ? 0 : mangaReread);
                      dest.writeInt(mangaChaptersRead     == null ? 0 : mangaChaptersRead);
                      dest.writeInt(mangaVolumesRead      == null ? 0 : mangaVolumesRead);

                      // Strings are written last and keep null across the round trip.
                      dest.writeString(location);
                      dest.writeString(avatarUrl);
                      dest.writeString(birthday);
    }

    /**
     * Android finds this static field by name to rebuild profiles from a Parcel and to allocate
     * arrays of them.
     */
    public static final Parcelable.Creator<MalProfileBean> CREATOR = new Creator<MalProfileBean>()
    {
        @Override
        public MalProfileBean createFromParcel(final Parcel in)
        {
            return new MalProfileBean(in);
        }

        @Override
        public MalProfileBean[] newArray(final int size)
        {
            return new MalProfileBean[size];
        }
    };

    /**
     * Receiving constructor for writeToParcel(). Only called from the CREATOR in this file.
     */
    private MalProfileBean(final Parcel in)
    {
        // Values are read in the order writeToParcel wrote them. Autoboxing turns each primitive
        // into a non-null Double or Integer.
        animeDaysWatched  = in.readDouble();
        animeMeanScore    = in.readDouble();
        animeWatching     = in.readInt();
        animeCompleted    = in.readInt();
        animeOnHold       = in.readInt();
        animeDropped      = in.readInt();
        animePlanToWatch  = in.readInt();
        animeTotalEntries = in.readInt();
        animeRewatched    = in.readInt();
        animeEpisodesWatched = in.readInt();

        // The manga values come after the ten anime values and in the same order as they were
        // written.
        mangaDaysRead    = in.readDouble();
        mangaMeanScore   = in.readDouble();
        mangaReading     = in.readInt();
        mangaCompleted   = in.readInt();
        mangaOnHold      = in.readInt();
        mangaDropped     = in.readInt();
        mangaPlanToRead  = in.readInt();
        mangaTotalEntries= in.readInt();
        mangaReread       = in.readInt();
        mangaChaptersRead = in.readInt();
        mangaVolumesRead  = in.readInt();

        // The three strings are read last, matching their position in writeToParcel.
        location = in.readString();
        avatarUrl= in.readString();
        birthday = in.readString();
    }
}
// eof
