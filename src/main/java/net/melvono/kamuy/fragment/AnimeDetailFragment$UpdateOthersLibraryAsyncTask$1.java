package net.melvono.kamuy.fragment;

import java.util.Date;
import java.util.HashMap;

/**
 * This update payload is built from the captured values. Every key is always put, so a null finish
 * date, tags, note or rewatched value is sent as an entry with a null value.
 */
public class AnimeDetailFragment$UpdateOthersLibraryAsyncTask$1 extends HashMap<String, Object> {
    public final boolean val$isPrivate;
    public final Date val$finishDate;
    public final String val$tags;
    public final String val$note;
    public final Integer val$rewatched;

    public AnimeDetailFragment$UpdateOthersLibraryAsyncTask$1(AnimeDetailFragment.UpdateOthersLibraryAsyncTask updateOthersLibraryAsyncTask, boolean isPrivate, Date finishDate, String tags, String note, Integer rewatched) {
        super();
        this.val$isPrivate = isPrivate;
        this.val$finishDate = finishDate;
        this.val$tags = tags;
        this.val$note = note;
        this.val$rewatched = rewatched;
        put("private", Boolean.valueOf(this.val$isPrivate));
        put("finish_date", this.val$finishDate);
        put("tags", this.val$tags);
        put("note", this.val$note);
        put("rewatched", this.val$rewatched);
    }
}
