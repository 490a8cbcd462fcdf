/*
 * Bundles a source, an update date and a list of manga entries into one Parcelable, and provides
 * comparators for sorting those entries. Source and date go to the base class. The entry list is
 * written to the parcel after the base fields, so reading must follow the same order. Each
 * comparator casts both arguments to LibraryMangaDetailBean, so the collection being sorted may
 * hold only those. NameComparator has no tie-break; every other comparator falls back to a
 * case-insensitive title comparison when its main key ties, and that fallback ignores descending.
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

/**
 * Hold a list of MngaList values thet can be passed via Intents
 */
public class LibraryMangaBean extends AbstractLibraryBean
{
    /**
     * Holds the list passed to the constructor itself, or a new list filled from the parcel after
     * unparceling.
     */
    public ArrayList<LibraryMangaDetailBean> entries;

    /**
     * Constructor
     *
     */
    public LibraryMangaBean(final Source                          source,
                                   final Date                    lastUpdated,
                                   final ArrayList<LibraryMangaDetailBean> mangaDetails)
    {
        super(source, lastUpdated);
        this.entries = mangaDetails;
    }

    /**
     * Receiving constructor for writeToParcel().
     */
    public LibraryMangaBean(final Parcel in)
    {
        // The base fields are read first because writeToParcel writes them before the list.
        super(in);
        // readTypedList fills an existing list, so an empty one is created first; the capacity
        // only sizes the first allocation.
        this.entries = new ArrayList<>(1);
        in.readTypedList(this.entries, LibraryMangaDetailBean.CREATOR);
    }

    /**
     * Save object to destination Parcel
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        super.writeToParcel(dest, flags);
        // Each entry is written through its own writeToParcel, and the list is read back through
        // LibraryMangaDetailBean.CREATOR.
        dest.writeTypedList(this.entries);
    }

    /**
     * Creates {@link LibraryMangaBean} instances from a source Parcel
     */
    public static final Parcelable.Creator<LibraryMangaBean> CREATOR = new Creator<LibraryMangaBean>()
    {
        @Override
        public LibraryMangaBean createFromParcel(final Parcel in)
        {
            return new LibraryMangaBean(in);
        }

        @Override
        public LibraryMangaBean[] newArray(final int size)
        {
            return new LibraryMangaBean[size];
        }
    };

    /**
     * Comparator to comparing MangaBeans by last update date
     */
    public static class UpdatedAtComparator implements Comparator
    {
        /**
         * Decides the direction of the date order. compare shows which dates sort first for each
         * value.
         */
        public boolean descending = false;

        public UpdatedAtComparator(final boolean descending)
        {
            this.descending = descending;
        }

        /**
         * Entries without updatedAt sort after dated ones whatever descending is. When both dates
         * are set and descending is false, the compareTo result is negated, so the later date
         * sorts first; when descending is true, the earlier date sorts first. Example: for dates
         * on the 1st and the 5th with descending false, compareTo is negative and is negated to
         * positive, so the 5th comes first.
         */
        @Override
        public int compare(final Object one, final Object two)
        {
            final LibraryMangaDetailBean entryOne = (LibraryMangaDetailBean)one;
            final LibraryMangaDetailBean entryTwo = (LibraryMangaDetailBean)two;

            int rc = -1;
            final Date updatedAtOne = entryOne.updatedAt;
            final Date updatedAtTwo = entryTwo.updatedAt;
            if (updatedAtOne == null && updatedAtTwo == null) rc = 0;
            else if (updatedAtOne == null && updatedAtTwo != null) rc = 1;
            else if (updatedAtOne != null && updatedAtTwo == null) rc = -1;
            else
            {
                rc = updatedAtOne.compareTo(updatedAtTwo);
                //noinspection PointlessBooleanExpression
                if (descending == false) rc *= -1;
            }

            // Equal dates, or two missing ones, fall back to a case-insensitive title comparison
            // with null treated as the empty string.
            if (rc == 0)
            {
                final String titleOne = entryOne.title != null ? entryOne.title : "";
                final String titleTwo = entryTwo.title != null ? entryTwo.title : "";
                rc = titleOne.compareToIgnoreCase(titleTwo);
            }

            return rc;
        }
    }

        /**
     * Comparator to comparing MangaBeans by title
     */
    public static class NameComparator implements Comparator
    {
        public boolean descending = false;
        /**
         * Created once per comparator and reused for every compare call.
         */
        public Collator collator = null;

        public NameComparator(final boolean descending)
        {
            this.descending = descending;
            // A US collator at PRIMARY strength compares base letters only, so case and accent
            // differences are ignored: "Ecole" and "école" compare equal.
            collator = Collator.getInstance(Locale.US);
            collator.setStrength(Collator.PRIMARY);
        }

        @Override
        public int compare(final Object one, final Object two)
        {
            final LibraryMangaDetailBean entryOne = (LibraryMangaDetailBean)one;
            final LibraryMangaDetailBean entryTwo = (LibraryMangaDetailBean)two;

            final String titleOne = entryOne.title != null ? entryOne.title : "";
            final String titleTwo = entryTwo.title != null ? entryTwo.title : "";
            // A null title compares as the empty string, which the collator places before any
            // non-empty title when ascending.
            int rc = collator.compare(titleOne, titleTwo);

            //noinspection ConstantConditions
            if (descending == true) rc *= -1;

            // There is no tie-break here, so titles that are equal at primary strength return 0.
            return rc;
        }
    }

    /**
     * Comparator to comparing MangaBeans by progression
     */
    public static class ProgressionComparator implements Comparator
    {
        public boolean descending = false;

        public ProgressionComparator(final boolean descending)
        {
            this.descending = descending;
        }

        @Override
        public int compare(final Object one, final Object two)
        {
            final LibraryMangaDetailBean entryOne = (LibraryMangaDetailBean)one;
            final LibraryMangaDetailBean entryTwo = (LibraryMangaDetailBean)two;

            // An entry's chapter progress is chaptersRead divided by chapters. It counts only when
            // both are non-zero and read does not exceed the total; otherwise it stays 0.
            float progressOne = 0.0F;
            final int  chaptersReadOne = Utils.getInt(entryOne.chaptersRead);
            final int  totalChaptersOne = Utils.getInt(entryOne.chapters);
            //noinspection RedundantCast
            if (chaptersReadOne != 0 && totalChaptersOne != 0 && chaptersReadOne <= totalChaptersOne)
                progressOne = ((float)chaptersReadOne * 1.0F)/((float)totalChaptersOne);
            final int  volumesReadOne = Utils.getInt(entryOne.volumesRead);
            final int  totalVolumesOne = Utils.getInt(entryOne.volumes);
            // Volume progress follows the same rule, using volumesRead and volumes.
            float volumesProgressOne = 0.0F;
            //noinspection RedundantCast
            if (volumesReadOne != 0 && totalVolumesOne != 0 && volumesReadOne <= totalVolumesOne)
                volumesProgressOne = ((float)volumesReadOne * 1.0F)/((float)totalVolumesOne);
            // The larger ratio is used. Example: 5 of 10 chapters gives 0.5 and 1 of 4 volumes
            // gives 0.25, so progress is 0.5. A reading of 12 of 10 chapters counts as 0.
            progressOne = Math.max(progressOne, volumesProgressOne);

            // The second entry gets the same computation as the first.
            float progressTwo = 0.0F;
            final int  chaptersReadTwo = Utils.getInt(entryTwo.chaptersRead);
            final int  totalChaptersTwo = Utils.getInt(entryTwo.chapters);
            //noinspection RedundantCast
            if (chaptersReadTwo != 0 && totalChaptersTwo != 0 && chaptersReadTwo <= totalChaptersTwo)
                progressTwo = ((float)chaptersReadTwo * 1.0F)/((float)totalChaptersTwo);
            final int  volumesReadTwo = Utils.getInt(entryTwo.volumesRead);
            final int  totalVolumesTwo = Utils.getInt(entryTwo.volumes);
            float volumesProgressTwo = 0.0F;
            //noinspection RedundantCast
            if (volumesReadTwo != 0 && totalVolumesTwo != 0 && volumesReadTwo <= totalVolumesTwo)
                volumesProgressTwo = ((float)volumesReadTwo * 1.0F)/((float)totalVolumesTwo);
            progressTwo = Math.max(progressTwo, volumesProgressTwo);

            //noinspection ConstantConditions
            final int rc = Float.compare(progressOne, progressTwo) * (descending ? -1 : 1);
            // Float.compare orders the two ratios and descending flips the sign. Equal progress,
            // including two entries that are both at 0, falls back to ascending title order.
            if (rc == 0)
            {
                final String titleOne = (entryOne.title != null ? entryOne.title : "");
                final String titleTwo = (entryTwo.title != null ? entryTwo.title : "");
                return titleOne.compareToIgnoreCase(titleTwo);
            }
            return rc;
        }
    }

    /**
     * Comparator to comparing MangaBeans by number of chapters
     */
    public static class ChaptersComparator implements Comparator
    {
        public boolean descending = false;

        public ChaptersComparator(final boolean descending)
        {
            this.descending = descending;
        }

        @Override
        public int compare(final Object one, final Object two)
        {
            final LibraryMangaDetailBean entryOne = (LibraryMangaDetailBean)one;
            final LibraryMangaDetailBean entryTwo = (LibraryMangaDetailBean)two;

            // A chapter count of 0 becomes Integer.MAX_VALUE, so unknown totals sort after every
            // known total when ascending and before them when descending. The comparison is done
            // explicitly rather than by subtraction, which would overflow with MAX_VALUE. Example:
            // 0 against 24 becomes MAX_VALUE against 24 and gives 1.
            int chaptersOne = Utils.getInt(entryOne.chapters);
            int chaptersTwo = Utils.getInt(entryTwo.chapters);
            if (chaptersOne == 0) chaptersOne = Integer.MAX_VALUE;
            if (chaptersTwo == 0) chaptersTwo = Integer.MAX_VALUE;
            //noinspection ConstantConditions
            final int rc = (chaptersOne < chaptersTwo ? -1 : chaptersOne == chaptersTwo ? 0 : 1) * (descending ? -1 : 1);
            // Ties, such as two entries that both have 0 chapters, fall back to ascending title.
            if (rc == 0)
            {
                final String titleOne = (entryOne.title != null ? entryOne.title : "");
                final String titleTwo = (entryTwo.title != null ? entryTwo.title : "");
                return titleOne.compareToIgnoreCase(titleTwo);
            }
            return rc;
        }
    }

    /**
     * Comparator to comparing MangaBeans by number of volumes
     */
    public static class VolumesComparator implements Comparator
    {
        public boolean descending = false;

        public VolumesComparator(final boolean descending)
        {
            this.descending = descending;
        }

        @Override
        public int compare(final Object one, final Object two)
        {
            final LibraryMangaDetailBean entryOne = (LibraryMangaDetailBean)one;
            final LibraryMangaDetailBean entryTwo = (LibraryMangaDetailBean)two;

            // A volume count of 0 becomes Integer.MAX_VALUE, using the same overflow-free
            // comparison as ChaptersComparator, so unknown totals sort last when ascending.
            int volumesOne = Utils.getInt(entryOne.volumes);
            int volumesTwo = Utils.getInt(entryTwo.volumes);
            if (volumesOne == 0) volumesOne = Integer.MAX_VALUE;
            if (volumesTwo == 0) volumesTwo = Integer.MAX_VALUE;
            //noinspection ConstantConditions
            final int rc = (volumesOne < volumesTwo ? -1 : volumesOne == volumesTwo ? 0 : 1) * (descending ? -1 : 1);
            // Equal volume counts fall back to ascending title, whatever descending is.
            if (rc == 0)
            {
                final String titleOne = (entryOne.title != null ? entryOne.title : "");
                final String titleTwo = (entryTwo.title != null ? entryTwo.title : "");
                return titleOne.compareToIgnoreCase(titleTwo);
            }
            return rc;
        }
    }

    /**
     * Comparator to comparing MangaBeans by rating
     */
    public static class RatingComparator implements Comparator
    {
        public boolean descending = false;

        public RatingComparator(final boolean descending)
        {
            this.descending = descending;
        }

        @Override
        public int compare(final Object one, final Object two)
        {
            final LibraryMangaDetailBean entryOne = (LibraryMangaDetailBean)one;
            final LibraryMangaDetailBean entryTwo = (LibraryMangaDetailBean)two;

            // Unlike the chapter and volume comparators, 0 is not remapped, so a rating of 0 sorts
            // lowest when ascending and highest when descending.
            final int ratingOne = Utils.getInt(entryOne.rating);
            final int ratingTwo = Utils.getInt(entryTwo.rating);
            final int rc = (ratingOne < ratingTwo ? -1 : ratingOne == ratingTwo ? 0 : 1) * (descending ? -1 : 1);
            // Equal ratings fall back to ascending title, whatever descending is.
            if (rc == 0)
            {
                final String titleOne = (entryOne.title != null ? entryOne.title : "");
                final String titleTwo = (entryTwo.title != null ? entryTwo.title : "");
                return titleOne.compareToIgnoreCase(titleTwo);
            }
            return rc;
        }
    }
}
// eof
