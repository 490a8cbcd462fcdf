package net.melvono.kamuy.fragment;

import java.util.HashMap;

/**
 * This update payload holds only the rating, taken from the task's score.
 */
public class AnimeDetailFragment$ScoreLibraryAsyncTask$1 extends HashMap<String, Object> {
    public final AnimeDetailFragment.ScoreLibraryAsyncTask this$1;

    public AnimeDetailFragment$ScoreLibraryAsyncTask$1(AnimeDetailFragment.ScoreLibraryAsyncTask scoreLibraryAsyncTask) {
        super();
        this.this$1 = scoreLibraryAsyncTask;
        put("rating", this.this$1.score);
    }
}
