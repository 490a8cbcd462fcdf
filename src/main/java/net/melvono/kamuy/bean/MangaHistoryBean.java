/*
 * Records one read event: which series, which chapter, its cover, and when it was read. The entry
 * is parcelled with a fixed field order shared by writeToParcel and the private Parcel
 * constructor. A null chapter number survives the trip as null.
 */
package net.melvono.kamuy.bean;

import android.os.Parcel;
import android.os.Parcelable;

import net.melvono.kamuy.Constants;

public class MangaHistoryBean implements Parcelable {

    public Constants.Source source;
    public String seriesId;
    public String title;
    public Integer chapterNumber;
    public String coverUrl;
    /**
     * Kept as the raw text supplied by the caller and never parsed.
     */
    public String readAt;

    public MangaHistoryBean() {
    }

    public MangaHistoryBean(Constants.Source source, String seriesId, String title, Integer chapterNumber, String coverUrl, String readAt) {
        this.source = source;
        this.seriesId = seriesId;
        this.title = title;
        this.chapterNumber = chapterNumber;
        this.coverUrl = coverUrl;
        this.readAt = readAt;
    }

    /**
     * Private, so parcels are turned into beans only through CREATOR.
     */
    private MangaHistoryBean(Parcel in) {
        source = Constants.Source.getSourceFromCode(in.readString());
        seriesId = in.readString();
        title = in.readString();
        // Parses the chapter number inline. Null text or text that Integer.valueOf rejects leaves
        // chapterNumber null, so "7" gives 7 and "7.5" gives null.
        String chapterNumberString = in.readString();
        Integer chapterNumber = null;
        if (chapterNumberString != null) {
            try {
                chapterNumber = Integer.valueOf(chapterNumberString);
            } catch (Exception ignored) {
            }
        }
        this.chapterNumber = chapterNumber;
        coverUrl = in.readString();
        readAt = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // source must be non-null here, because its code is dereferenced without a check.
        dest.writeString(source.code);
        dest.writeString(seriesId);
        dest.writeString(title);
        dest.writeString(this.chapterNumber == null ? null : this.chapterNumber.toString());
        dest.writeString(coverUrl);
        dest.writeString(readAt);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MangaHistoryBean> CREATOR = new Creator<MangaHistoryBean>() {
        @Override
        public MangaHistoryBean createFromParcel(Parcel in) {
            return new MangaHistoryBean(in);
        }

        @Override
        public MangaHistoryBean[] newArray(int size) {
            return new MangaHistoryBean[size];
        }
    };
}
