/*
 * Supplies the popular tab's title and its load task to AbstractMangaListFragment. The task fills
 * the inherited loadedMangas field from a ranking page and returns 1 on success or -1 otherwise.
 */
package net.melvono.kamuy.fragment;

import android.content.Context;

import java.io.IOException;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.R;
import net.melvono.kamuy.provider.MyAnimeListProvider;

public class MangaListPopularFragment extends AbstractMangaListFragment {

    @Override
    public CharSequence getTitle() {
        // Returns null while detached, because the title string is resolved through the activity.
        if (getActivity() == null) {
            return null;
        }
        return getActivity().getString(R.string.fragment_tab_title_popular);
    }

    @Override
    public AbstractLoadAsyncTask getLoadAsyncTask() {
        return new LoadAsyncTask(getActivity());
    }

    public class LoadAsyncTask extends AbstractLoadAsyncTask {

        public LoadAsyncTask(Context context) {
            super(context);
        }

        @Override
        public Integer doInBackground(Constants.Source... params) {
            if (params[0] == Constants.Source.MY_ANIME_LIST) {
                try {
                    // Uses the same ranking fetch as MangaListTopFragment, but on the ranking page
                    // sorted by popularity. Only MY_ANIME_LIST is handled; other sources fall
                    // through to -1.
                    loadedMangas = MyAnimeListProvider.fetchMangaRanking(context, "https://myanimelist.net/topmanga.php?type=bypopularity");
                    return 1;
                } catch (IOException e) {
                    e.getMessage();
                }
            }
            return -1;
        }

    }

}
