/*
 * Lists manga recommendations for one title, given by the PARAM_URL and PARAM_NAME arguments, on
 * top of AbstractMangaListFragment. onCreateView stores both arguments before the inherited view
 * setup runs. getLoadAsyncTask hands the url to a new task, which picks a provider from the source
 * parameter and fills loadedMangas. The task returns 1 on success; unsupported sources and
 * IOException give -1.
 */
package net.melvono.kamuy.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.R;
import net.melvono.kamuy.provider.AnimePlanetProvider;
import net.melvono.kamuy.provider.MyAnimeListProvider;

public class MangaListRecommendationsFragment extends AbstractMangaListFragment {

    //Parameters
    public String url;
    public String name;

    @Override
    public CharSequence getTitle() {
        // Builds the title as the stored name, a hyphen, and the localized recommendations label.
        // name comes from the arguments read in onCreateView.
        return name + " - " + getText(R.string.manga_recommendations);
    }

    @Override
    public AbstractLoadAsyncTask getLoadAsyncTask() {
        // The task receives the url at construction rather than reading the fragment field later.
        return new LoadAsyncTask(getActivity(), url);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Both fields are set before calling super.onCreateView, so they are already available to
        // the title and task factory when the inherited setup uses them.
        url = args.getString("PARAM_URL");
        name = args.getString("PARAM_NAME");

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public class LoadAsyncTask extends AbstractLoadAsyncTask {

        /**
         * This is the task's own copy of the url, captured when the task was created.
         */
        public String url;

        public LoadAsyncTask(Context context, String url) {
            super(context);
            this.url = url;
        }

        @Override
        public Integer doInBackground(Constants.Source... params) {
            // Two sources are supported, and both use the same url. The first successful fetch
            // returns 1.
            if (params[0] == Constants.Source.MY_ANIME_LIST) {
                try {
                    loadedMangas = MyAnimeListProvider.getMangaRecommendations(context, url);
                    return 1;
                } catch (IOException e) {
                    e.getMessage();
                }
            } else if (params[0] == Constants.Source.ANIME_PLANET) {
                try {
                    loadedMangas = AnimePlanetProvider.getMangaRecommendations(context, url);
                    return 1;
                } catch (IOException e) {
                    e.getMessage();
                }
            }
            return -1;
        }

    }

}
