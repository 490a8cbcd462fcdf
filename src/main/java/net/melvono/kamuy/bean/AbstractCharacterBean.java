/*
 * Sends the shared fields of a character through a Parcel: writeToParcel writes the source's code
 * and then seven strings, and the Parcel constructor reads them back in exactly that order, so
 * both lists must change together or every later field shifts.
 */
package net.melvono.kamuy.bean;

import android.os.Parcel;
import android.os.Parcelable;

import net.melvono.kamuy.Constants;

/**
 * Fields shared by anime and manga characters. Subclasses write their own fields after these, and
 * read them back after super(in).
 */
public abstract class AbstractCharacterBean implements Parcelable {

    public Constants.Source source;
    public String characterId;
    public String name;
    public String nativeName;
    public String imageUrl;
    public String url;
    public String description;
    public String subtitle;

    public AbstractCharacterBean() {
    }

    public AbstractCharacterBean(Parcel in) {
        // A code that matches no Source gives a null source here.
        source = Constants.Source.getSourceFromCode(in.readString());
        characterId = in.readString();
        name = in.readString();
        nativeName = in.readString();
        imageUrl = in.readString();
        url = in.readString();
        description = in.readString();
        subtitle = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Source must be set before writing.
        dest.writeString(source.code);
        dest.writeString(characterId);
        dest.writeString(name);
        dest.writeString(nativeName);
        dest.writeString(imageUrl);
        dest.writeString(url);
        dest.writeString(description);
        dest.writeString(subtitle);
    }
}
