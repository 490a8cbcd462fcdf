/*
 * Lists the anime currently airing by plugging into AbstractAnimeListFragment: getLoadAsyncTask
 * supplies the task and getTitle supplies the label. The task fetches a ranking page for
 * MY_ANIME_LIST and stores it in the inherited loadedAnimes field.
 */
package net.melvono.kamuy.fragment;

import android.content.Context;

import java.io.IOException;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.R;
import net.melvono.kamuy.provider.MyAnimeListProvider;

public class AnimeListAiringFragment extends AbstractAnimeListFragment {

    @Override
    public AbstractAnimeListFragment.AbstractLoadAsyncTask getLoadAsyncTask() {
        return new LoadAsyncTask(getActivity());
    }

    @Override
    public CharSequence getTitle() {
        // Returns null while the fragment is not attached to an activity.
        return getActivity() == null ? null : getActivity().getString(R.string.nav_airing_now);
    }

    public class LoadAsyncTask extends AbstractAnimeListFragment.AbstractLoadAsyncTask {
        public LoadAsyncTask(Context context) {
            super(context);
        }

        @Override
        public Integer doInBackground(Constants.Source... params) {
            // Only MY_ANIME_LIST is fetched; other sources and an IOException leave -1 and
            // loadedAnimes unchanged.
            Integer returnCode = -1;
            if (params[0] == Constants.Source.MY_ANIME_LIST) {
                try {
                    loadedAnimes = MyAnimeListProvider.fetchAnimeRanking(context, "https://myanimelist.net/topanime.php?type=airing");
                    returnCode = 1;
                } catch (IOException e) {
                    e.getMessage();
                }
            }
            return returnCode;
        }
    }
}
