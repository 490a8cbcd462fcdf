/*
 * Holds one user review of a series and carries it across parcels in a fixed field order. A null
 * score or like count is written as 0, so neither comes back as null after unparcelling.
 */
package net.melvono.kamuy.bean;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import net.melvono.kamuy.Constants;

public class ReviewBean implements Parcelable {

    public Constants.Source source;
    public String seriesId;
    public String reviewerName;
    public Double score;
    public Integer likeCount;
    public String text;
    public boolean hasSpoiler;

    public ReviewBean() {
    }

    /**
     * Requires a source, a series id and a reviewer name. The other fields stay unset until
     * assigned.
     */
    public ReviewBean(@NonNull Constants.Source source, @NonNull String seriesId, @NonNull String reviewerName) {
        this.source = source;
        this.seriesId = seriesId;
        this.reviewerName = reviewerName;
    }

    public ReviewBean(Parcel in) {
        source = Constants.Source.getSourceFromCode(in.readString());
        seriesId = in.readString();
        reviewerName = in.readString();
        // Reads the value written as 0 for a null score, so a missing score arrives as 0.0.
        score = in.readDouble();
        likeCount = in.readInt();
        text = in.readString();
        hasSpoiler = in.readInt() > 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // source must be non-null, because its code is dereferenced without a check.
        dest.writeString(source.code);
        dest.writeString(seriesId);
        dest.writeString(reviewerName);
        dest.writeDouble(score == null ? 0 : score);
        // A null like count is written as 0, so it cannot be told apart from a real zero after the
        // round trip.
        dest.writeInt(likeCount == null ? 0 : likeCount);
        dest.writeString(text);
        dest.writeInt(hasSpoiler ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ReviewBean> CREATOR = new Creator<ReviewBean>() {
        @Override
        public ReviewBean createFromParcel(Parcel in) {
            return new ReviewBean(in);
        }

        @Override
        public ReviewBean[] newArray(int size) {
            return new ReviewBean[size];
        }
    };
}
