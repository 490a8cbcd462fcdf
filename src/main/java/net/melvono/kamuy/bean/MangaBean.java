/*
 * Holds one manga entry from a source and carries it across Android parcels. writeToParcel writes
 * the fields in a fixed order, and the Parcel constructor reads them back in that same order. Both
 * integer counts travel as strings, so a null count comes back as null rather than 0.
 * MangaDetailBean adds its own fields after these, so any change to the order here has to be made
 * on both sides at once.
 */
package net.melvono.kamuy.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import net.melvono.kamuy.Constants;

public class MangaBean implements Parcelable {

    public Constants.Source source;
    public String seriesId;
    public String title;
    public Integer chapterCount;
    public String coverUrl;
    public String url;
    public Float rating;
    public String summary;
    public boolean isAdult;
    public Constants.MangaStatus status;
    public Integer volumeCount;
    public ArrayList<String> genres;
    public int recommendations;

    public MangaBean() {
    }

    public MangaBean(Constants.Source source, String seriesId, String title, Integer chapterCount,
                     String coverUrl, String url, Float rating, String summary, boolean isAdult) {
        this.source = source;
        this.seriesId = seriesId;
        this.title = title;
        this.chapterCount = chapterCount;
        this.coverUrl = coverUrl;
        this.url = url;
        this.rating = rating;
        this.summary = summary;
        this.isAdult = isAdult;
    }

    public MangaBean(Parcel in) {
        // The source is read first because the status decoding below depends on it.
        source = Constants.Source.getSourceFromCode(in.readString());
        seriesId = in.readString();
        title = in.readString();
        // chapterCount was written as its decimal string or null. stringToInteger turns that back
        // into an Integer, or into null.
        chapterCount = stringToInteger(in.readString());
        coverUrl = in.readString();
        url = in.readString();
        // A null rating was written as 0, so it reads back as 0.0 and not as null.
        rating = in.readFloat();
        summary = in.readString();
        isAdult = in.readInt() > 0;
        // The status code is decoded against the source read above, matching
        // status.getCode(source) on the write side.
        status = Constants.MangaStatus.getStatusFromCode(source, in.readString());
        volumeCount = stringToInteger(in.readString());
        // readStringList fills an existing list, so a fresh one is created here first.
        genres = new ArrayList<>(1);
        in.readStringList(genres);
    }

    /**
     * Returns null for a null input or for any text that Integer.valueOf rejects. For example,
     * "12" gives 12, while "12a" or "" gives null.
     */
    public static Integer stringToInteger(String s) {
        if (s == null) {
            return null;
        }
        try {
            return Integer.valueOf(s);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // source must be set before writing, because source.code is dereferenced without a null
        // check.
        dest.writeString(source.code);
        dest.writeString(seriesId);
        dest.writeString(title);
        dest.writeString((chapterCount == null ? null : chapterCount.toString()));
        dest.writeString(coverUrl);
        dest.writeString(url);
        dest.writeFloat((rating == null ? 0 : rating));
        dest.writeString(summary);
        dest.writeInt((isAdult ? 1 : 0));
        dest.writeString(status == null ? null : status.getCode(source));
        dest.writeString(volumeCount == null ? null : volumeCount.toString());
        dest.writeStringList(genres);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MangaBean> CREATOR = new Creator<MangaBean>() {
        @Override
        public MangaBean createFromParcel(Parcel in) {
            return new MangaBean(in);
        }

        @Override
        public MangaBean[] newArray(int size) {
            return new MangaBean[size];
        }
    };

    public Constants.MangaStatus getStatus() {
        return status;
    }
}
