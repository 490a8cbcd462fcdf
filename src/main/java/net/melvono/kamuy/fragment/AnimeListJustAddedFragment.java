/*
 * Lists newly added titles by plugging into AbstractAnimeListFragment. An optional argument,
 * PARAM_NEW_EXTRA_PARAM, is read into extraParam before the base view is built. The task fetches
 * the newest entries for MY_ANIME_LIST, or for MY_DRAMA_LIST either the movies page or the shows
 * page, chosen by extraParam. It stores the result in the inherited loadedAnimes field.
 */
package net.melvono.kamuy.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import java.io.IOException;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.R;
import net.melvono.kamuy.provider.MyAnimeListProvider;
import net.melvono.kamuy.provider.MyDramaListProvider;

public class AnimeListJustAddedFragment extends AbstractAnimeListFragment {
    /**
     * Stays null unless the arguments carry PARAM_NEW_EXTRA_PARAM; the MY_DRAMA_LIST branch needs
     * it.
     */
    public String extraParam = null;

    @Override
    public AbstractAnimeListFragment.AbstractLoadAsyncTask getLoadAsyncTask() {
        return new LoadAsyncTask(getActivity());
    }

    @Override
    public CharSequence getTitle() {
        return getActivity() == null ? null : getActivity().getString(R.string.nav_just_added);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The argument is read before delegating to the base onCreateView, so the field is already
        // set when that call runs.
        Bundle arguments = getArguments();
        if (arguments.containsKey("PARAM_NEW_EXTRA_PARAM")) {
            this.extraParam = arguments.getString("PARAM_NEW_EXTRA_PARAM");
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public class LoadAsyncTask extends AbstractAnimeListFragment.AbstractLoadAsyncTask {
        public LoadAsyncTask(Context context) {
            super(context);
        }

        @Override
        public Integer doInBackground(Constants.Source... params) {
            Integer returnCode = -1;
            if (params[0] == Constants.Source.MY_ANIME_LIST) {
                try {
                    // MY_ANIME_LIST ignores extraParam.
                    loadedAnimes = MyAnimeListProvider.getAnimeJustAdded(context);
                    returnCode = 1;
                } catch (IOException e) {
                    e.getMessage();
                }
            } else if (params[0] == Constants.Source.MY_DRAMA_LIST) {
                // Without extraParam the task returns -1 without a request.
                if (extraParam == null) {
                    return returnCode;
                }
                try {
                    // Only the exact value "PARAM_VALUE_MOVIE" picks the movies page; any other
                    // non-null value, such as "SHOW", picks the shows page.
                    if ("PARAM_VALUE_MOVIE".equals(extraParam)) {
                        loadedAnimes = MyDramaListProvider.getAnimeListFromPage(context, "https://mydramalist.com/movies/newest");
                    } else {
                        loadedAnimes = MyDramaListProvider.getAnimeListFromPage(context, "https://mydramalist.com/shows/newest");
                    }
                    returnCode = 1;
                } catch (IOException e) {
                    // The exception is dropped, so loadedAnimes is left unset by this call and the
                    // task reports -1.
                    e.getMessage();
                }
            }
            return returnCode;
        }
    }
}
