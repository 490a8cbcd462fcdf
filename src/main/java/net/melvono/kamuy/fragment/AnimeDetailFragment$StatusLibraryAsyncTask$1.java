package net.melvono.kamuy.fragment;

import java.util.HashMap;

/**
 * This is the update payload for a status change. Episodes watched, start date and finish date are
 * added only when updates is present.
 */
public class AnimeDetailFragment$StatusLibraryAsyncTask$1 extends HashMap<String, Object> {
    public final AnimeDetailFragment.StatusLibraryAsyncTask this$1;

    public AnimeDetailFragment$StatusLibraryAsyncTask$1(AnimeDetailFragment.StatusLibraryAsyncTask statusLibraryAsyncTask) {
        super();
        this.this$1 = statusLibraryAsyncTask;
        put("status", this.this$1.status);
        if (this.this$1.updates != null) {
            put("episodes_watched", this.this$1.updates.episodesWatched);
            put("start_date", this.this$1.updates.startDate);
            put("finish_date", this.this$1.updates.finishDate);
        }
    }
}
