package net.melvono.kamuy.fragment;

import java.util.HashMap;

/**
 * This is the update payload for an episode change. When updates is set, both episodes watched and
 * status come from it. Otherwise only the task's episode is sent.
 */
public class AnimeDetailFragment$EpisodeLibraryAsyncTask$1 extends HashMap<String, Object> {
    public final AnimeDetailFragment.EpisodeLibraryAsyncTask this$1;

    public AnimeDetailFragment$EpisodeLibraryAsyncTask$1(AnimeDetailFragment.EpisodeLibraryAsyncTask episodeLibraryAsyncTask) {
        super();
        this.this$1 = episodeLibraryAsyncTask;
        put("episodes_watched", Integer.valueOf(this.this$1.updates == null ? this.this$1.episode : this.this$1.updates.episodesWatched.intValue()));
        if (this.this$1.updates != null) {
            put("status", this.this$1.updates.status);
        }
    }
}
