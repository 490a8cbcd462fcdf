package net.melvono.kamuy.bean;

import android.os.Parcel;

import net.melvono.kamuy.Constants;

/**
 * Parcels entirely through AbstractCharacterBean, so the parcel layout is the superclass's.
 */
public class MangaCharacterBean extends AbstractCharacterBean {

    public MangaCharacterBean() {
        super();
    }

    /**
     * Fills the inherited fields directly instead of calling a superclass constructor with
     * arguments.
     */
    public MangaCharacterBean(Constants.Source source, String id, String name, String imageUrl, String description) {
        this.source = source;
        this.characterId = id;
        this.name = name;
        this.imageUrl = imageUrl;
        this.description = description;
    }

    public MangaCharacterBean(Parcel in) {
        super(in);
    }

    public static final Creator<MangaCharacterBean> CREATOR = new Creator<MangaCharacterBean>() {
        @Override
        public MangaCharacterBean createFromParcel(Parcel in) {
            return new MangaCharacterBean(in);
        }

        @Override
        public MangaCharacterBean[] newArray(int size) {
            return new MangaCharacterBean[size];
        }
    };

    /**
     * Only delegates. Any field added here must be written after super and read after super(in) in
     * the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
