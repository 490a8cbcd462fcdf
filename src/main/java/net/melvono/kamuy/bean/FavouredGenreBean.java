/*
 * Per-genre statistics (name, count, score, rank, minutes watched) that can be parcelled.
 * writeToParcel and the private Parcel constructor handle the fields in the same order, the name
 * first and then the four ints; reordering one side without the other would mix up the values.
 */
package net.melvono.kamuy.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class FavouredGenreBean implements Parcelable {
    public String genreName;
    public int count;
    public int score;
    public int rank;
    public int minutesWatched;

    public FavouredGenreBean() {
        super();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(genreName);
        dest.writeInt(count);
        dest.writeInt(score);
        dest.writeInt(rank);
        dest.writeInt(minutesWatched);
    }

    /**
     * Private, so parcels become beans only through CREATOR.
     */
    private FavouredGenreBean(Parcel in) {
        genreName = in.readString();
        count = in.readInt();
        score = in.readInt();
        rank = in.readInt();
        minutesWatched = in.readInt();
    }

    public static final Creator<FavouredGenreBean> CREATOR = new Creator<FavouredGenreBean>() {
        @Override
        public FavouredGenreBean createFromParcel(Parcel in) {
            return new FavouredGenreBean(in);
        }

        @Override
        public FavouredGenreBean[] newArray(int size) {
            return new FavouredGenreBean[size];
        }
    };
}
