/*
 * Supplies the top-ranked tab's title and its load task to AbstractMangaListFragment. The task
 * fills the inherited loadedMangas field and returns 1 on success or -1 otherwise.
 */
package net.melvono.kamuy.fragment;

import android.content.Context;

import java.io.IOException;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.R;
import net.melvono.kamuy.provider.AnimePlanetProvider;
import net.melvono.kamuy.provider.MyAnimeListProvider;

public class MangaListTopFragment extends AbstractMangaListFragment {

    @Override
    public CharSequence getTitle() {
        // Returns null while detached, because the title string is resolved through the activity.
        if (getActivity() == null) {
            return null;
        }
        return getActivity().getString(R.string.fragment_tab_title_top);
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
            // Two sources are supported. MY_ANIME_LIST uses the general ranking fetch that
            // MangaListPopularFragment also uses, here on the unsorted top page.
            if (params[0] == Constants.Source.MY_ANIME_LIST) {
                try {
                    loadedMangas = MyAnimeListProvider.fetchMangaRanking(context, "https://myanimelist.net/topmanga.php");
                    return 1;
                } catch (IOException e) {
                    e.getMessage();
                }
            } else if (params[0] == Constants.Source.ANIME_PLANET) {
                try {
                    // ANIME_PLANET has a dedicated top list call that needs no url. An IOException
                    // falls through to -1.
                    loadedMangas = AnimePlanetProvider.getMangaTop(context);
                    return 1;
                } catch (IOException e) {
                    e.getMessage();
                }
            }
            return -1;
        }

    }

}
