/*
 * Holds a series id and title, its Type, and three per-service series ids: mal, kitsu and aniList.
 * It is parcelled in a fixed order, and MangaDetailBean carries it as a nested parcelable. The
 * type travels as its integer code and is decoded on read, while every id stays a nullable string.
 */
package net.melvono.kamuy.bean;

import android.os.Parcel;
import android.os.Parcelable;

import net.melvono.kamuy.Constants;

public class SyncBean implements Parcelable {

    public String seriesId;
    public String seriesTitle;
    /**
     * Stored in the parcel as type.code, so it must be set before writeToParcel.
     */
    public Constants.Type type;
    public String malSeriesId;
    public String kitsuSeriesId;
    public String aniListSeriesId;

    public SyncBean() {
    }

    public SyncBean(String seriesId, String seriesTitle, Constants.Type type, String malSeriesId,
                    String kitsuSeriesId, String aniListSeriesId) {
        this.seriesId = seriesId;
        this.seriesTitle = seriesTitle;
        this.type = type;
        this.malSeriesId = malSeriesId;
        this.kitsuSeriesId = kitsuSeriesId;
        this.aniListSeriesId = aniListSeriesId;
    }

    public SyncBean(Parcel in) {
        seriesId = in.readString();
        seriesTitle = in.readString();
        // Decodes the integer written from type.code back into a Type through getTypeFromCode.
        type = Constants.Type.getTypeFromCode(in.readInt());
        malSeriesId = in.readString();
        kitsuSeriesId = in.readString();
        aniListSeriesId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(seriesId);
        dest.writeString(seriesTitle);
        // Dereferences type without a null check, so a SyncBean with no type cannot be written.
        dest.writeInt(type.code);
        dest.writeString(malSeriesId);
        dest.writeString(kitsuSeriesId);
        dest.writeString(aniListSeriesId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SyncBean> CREATOR = new Creator<SyncBean>() {
        @Override
        public SyncBean createFromParcel(Parcel in) {
            return new SyncBean(in);
        }

        @Override
        public SyncBean[] newArray(int size) {
            return new SyncBean[size];
        }
    };

    public String getMalSeriesId() {
        return malSeriesId;
    }

    public String getKitsuSeriesId() {
        return kitsuSeriesId;
    }

    public String getAniListSeriesId() {
        return aniListSeriesId;
    }
}
