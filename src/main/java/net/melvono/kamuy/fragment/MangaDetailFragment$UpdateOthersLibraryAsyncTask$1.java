package net.melvono.kamuy.fragment;

import java.util.Date;
import java.util.HashMap;

public class MangaDetailFragment$UpdateOthersLibraryAsyncTask$1 extends HashMap<String, Object> {
    public final boolean isPrivate;
    public final Date finishDate;
    public final String tags;
    public final String note;
    public final Integer reread;

    /**
     * All five keys are always put, even with null values, which HashMap accepts; readers must
     * treat a present key with a null value as a valid entry.
     */
    public MangaDetailFragment$UpdateOthersLibraryAsyncTask$1(MangaDetailFragment.UpdateOthersLibraryAsyncTask updateOthersLibraryAsyncTask, boolean isPrivate, Date date, String tags, String note, Integer reread) {
        this.isPrivate = isPrivate;
        this.finishDate = date;
        this.tags = tags;
        this.note = note;
        this.reread = reread;
        put("private", this.isPrivate);
        put("finish_date", this.finishDate);
        put("tags", this.tags);
        put("note", this.note);
        put("reread", this.reread);
    }
}
