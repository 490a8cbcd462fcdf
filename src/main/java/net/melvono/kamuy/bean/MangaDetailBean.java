/*
 * Extends MangaBean with the user's library progress, start and finish dates, extra titles and
 * statistics, and a nested SyncBean. Parcelling is layered: super.writeToParcel writes the
 * MangaBean fields first, then this class appends its own in a fixed order. The Parcel constructor
 * calls super(in) and then reads them back in that same order. Integers travel as strings so that
 * null survives. Dates travel as epoch milliseconds, with 0 standing for null.
 */
package net.melvono.kamuy.bean;

import android.os.Parcel;

import java.util.Date;

import net.melvono.kamuy.Constants;

public class MangaDetailBean extends MangaBean {

    public String notes;
    public Integer repeatCount;
    public String startedText;
    public String finishedText;
    public String personalTag;
    public String publisher;
    public String author;
    public String artist;
    public String originalTitle;
    public String englishTitle;
    public String synonyms;
    public Integer chaptersRead;
    public Integer volumesRead;
    public Integer userScore;
    /**
     * Defaults to false for beans built without a parcel.
     */
    public boolean isInLibrary = false;
    public String sourceLibraryId;
    public String token;
    public Date startDate;
    public Date finishDate;
    public String note;
    public String syncState;
    public boolean isPrivate;
    public String language;
    public String format;
    public Integer lastReadChapter;
    public SyncBean syncBean;
    public String publishingStatus;
    public String ranking;
    public String popularity;
    public String members;
    public String favorites;
    public Integer rereadCount;

    public MangaDetailBean() {
        super();
    }

    public MangaDetailBean(Constants.Source source, String seriesId, String title, Integer chapterCount,
                           String coverUrl, String url, Float rating, String summary, boolean isAdult) {
        super(source, seriesId, title, chapterCount, coverUrl, url, rating, summary, isAdult);
    }

    public MangaDetailBean(Parcel in) {
        // Must run first, because MangaBean's fields sit ahead of this class's fields in the
        // parcel.
        super(in);
        notes = in.readString();
        // Each Integer field is read from its string form. Null or unparseable text becomes null.
        repeatCount = stringToInteger(in.readString());
        startedText = in.readString();
        finishedText = in.readString();
        personalTag = in.readString();
        publisher = in.readString();
        author = in.readString();
        artist = in.readString();
        originalTitle = in.readString();
        englishTitle = in.readString();
        synonyms = in.readString();
        chaptersRead = stringToInteger(in.readString());
        volumesRead = stringToInteger(in.readString());
        userScore = stringToInteger(in.readString());
        // Booleans are stored as ints, 1 for true and 0 for false. Any positive value reads as
        // true.
        isInLibrary = in.readInt() > 0;
        sourceLibraryId = in.readString();
        token = in.readString();
        // A stored 0 means no date. A Date whose getTime() is exactly 0 also reads back as null.
        long startLong = in.readLong();
        startDate = (startLong == 0L ? null : new Date(startLong));
        long finishLong = in.readLong();
        finishDate = (finishLong == 0L ? null : new Date(finishLong));
        note = in.readString();
        syncState = in.readString();
        isPrivate = in.readInt() > 0;
        language = in.readString();
        format = in.readString();
        lastReadChapter = stringToInteger(in.readString());
        // Uses this class's loader so the nested SyncBean can be found. A syncBean written as null
        // reads back as null.
        syncBean = (SyncBean) in.readParcelable(MangaDetailBean.class.getClassLoader());
        publishingStatus = in.readString();
        ranking = in.readString();
        popularity = in.readString();
        members = in.readString();
        favorites = in.readString();
        rereadCount = stringToInteger(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the MangaBean part first, mirroring super(in) in the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeString(notes);
        dest.writeString(repeatCount == null ? null : repeatCount.toString());
        dest.writeString(startedText);
        dest.writeString(finishedText);
        dest.writeString(personalTag);
        dest.writeString(publisher);
        dest.writeString(author);
        dest.writeString(artist);
        dest.writeString(originalTitle);
        dest.writeString(englishTitle);
        dest.writeString(synonyms);
        dest.writeString(chaptersRead == null ? null : chaptersRead.toString());
        dest.writeString(volumesRead == null ? null : volumesRead.toString());
        dest.writeString(userScore == null ? null : userScore.toString());
        dest.writeInt((isInLibrary ? 1 : 0));
        dest.writeString(sourceLibraryId);
        dest.writeString(token);
        // Writes 0 for a missing date, which the constructor turns back into null.
        dest.writeLong(startDate == null ? 0L : startDate.getTime());
        dest.writeLong(finishDate == null ? 0L : finishDate.getTime());
        dest.writeString(note);
        dest.writeString(syncState);
        dest.writeInt((isPrivate ? 1 : 0));
        dest.writeString(language);
        dest.writeString(format);
        dest.writeString(lastReadChapter == null ? null : lastReadChapter.toString());
        // The flags are passed through to the nested SyncBean.
        dest.writeParcelable(syncBean, flags);
        dest.writeString(publishingStatus);
        dest.writeString(ranking);
        dest.writeString(popularity);
        dest.writeString(members);
        dest.writeString(favorites);
        // Last field in the layout. A new field goes after it, and it must also be read after
        // rereadCount.
        dest.writeString(rereadCount == null ? null : rereadCount.toString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MangaDetailBean> CREATOR = new Creator<MangaDetailBean>() {
        @Override
        public MangaDetailBean createFromParcel(Parcel in) {
            return new MangaDetailBean(in);
        }

        @Override
        public MangaDetailBean[] newArray(int size) {
            return new MangaDetailBean[size];
        }
    };

    public String getSourceLibraryId() {
        return sourceLibraryId;
    }

    public String getToken() {
        return token;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getFinishDate() {
        return finishDate;
    }

    public Integer getChaptersRead() {
        return chaptersRead;
    }

    public Integer getVolumesRead() {
        return volumesRead;
    }
}
