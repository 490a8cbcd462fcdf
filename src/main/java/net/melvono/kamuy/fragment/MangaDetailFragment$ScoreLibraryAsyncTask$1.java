package net.melvono.kamuy.fragment;

import java.util.HashMap;

public class MangaDetailFragment$ScoreLibraryAsyncTask$1 extends HashMap<String, Object> {
    public final MangaDetailFragment.ScoreLibraryAsyncTask scoreTask;

    public MangaDetailFragment$ScoreLibraryAsyncTask$1(MangaDetailFragment.ScoreLibraryAsyncTask scoreTask) {
        this.scoreTask = scoreTask;
        // Only the rating key is sent.
        put("rating", this.scoreTask.score);
    }
}
