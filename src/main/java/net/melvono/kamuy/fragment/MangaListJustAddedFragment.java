/*
 * Supplies the just-added tab's title and its load task to AbstractMangaListFragment. The task
 * fills the inherited loadedMangas field and returns 1 on success or -1 otherwise.
 */
package net.melvono.kamuy.fragment;

import android.content.Context;

import java.io.IOException;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.R;
import net.melvono.kamuy.provider.MyAnimeListProvider;

public class MangaListJustAddedFragment extends AbstractMangaListFragment {

    @Override
    public CharSequence getTitle() {
        // Returns null while detached, because the string is resolved through the activity.
        if (getActivity() == null) {
            return null;
        }
        return getActivity().getString(R.string.fragment_tab_title_just_added);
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
            // Only MY_ANIME_LIST is handled. Any other source, or an IOException, leaves
            // loadedMangas unset and yields -1.
            if (params[0] == Constants.Source.MY_ANIME_LIST) {
                try {
                    loadedMangas = MyAnimeListProvider.getMangaJustAdded(context);
                    return 1;
                } catch (IOException e) {
                    e.getMessage();
                }
            }
            return -1;
        }

    }

}
