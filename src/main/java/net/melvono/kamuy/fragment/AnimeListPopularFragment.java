/*
 * Shows the popularity ranking for the active source, loaded in the background by the inner
 * LoadAsyncTask. onCreateView copies an optional extra argument into extraParam before handing off
 * to the base class. The task reads that field through the outer instance to pick the MyDramaList
 * page. doInBackground returns 1 after assigning loadedAnimes, and -1 when the source is
 * unsupported, a required argument is absent or the fetch throws IOException.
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

/**
 * Popular anime list.
 */
public class AnimeListPopularFragment extends AbstractAnimeListFragment
{
	/**
	 * Stays null unless the arguments carry PARAM_POPULAR_EXTRA_PARAM; only the MyDramaList branch
	 * reads it.
	 */
	public String extraParam = null;

	@Override
	public AbstractLoadAsyncTask getLoadAsyncTask()
	{
		return new LoadAsyncTask(getActivity());
	}

	@Override
	public CharSequence getTitle()
	{
		return (getActivity() == null) ? null : getActivity().getString(R.string.popular);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        // getArguments() is used without a null check, so this fragment must be created with an
        // arguments Bundle.
        if (getArguments().containsKey("PARAM_POPULAR_EXTRA_PARAM"))
            this.extraParam = getArguments().getString("PARAM_POPULAR_EXTRA_PARAM");

		// must be declared after arguments and variables
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Load the list of the popular anime in background.
	 */
	public class LoadAsyncTask extends AbstractAnimeListFragment.AbstractLoadAsyncTask
	{
		public LoadAsyncTask(Context context)
		{
			super(context);
		}

		@Override
		public Integer doInBackground(Constants.Source... params)
		{
			if (params[0].equals(Constants.Source.MY_ANIME_LIST))
			{
				try
				{
					this.loadedAnimes = MyAnimeListProvider.fetchAnimeRanking(this.context, "https://myanimelist.net/topanime.php?type=bypopularity");
				}
				catch (IOException e)
				{
					e.getMessage();
					return -1;
				}
			}
			else if (params[0].equals(Constants.Source.MY_DRAMA_LIST))
			{
				// MyDramaList needs the extra argument to choose a page, so without it the task
				// fails before any request.
				if (AnimeListPopularFragment.this.extraParam == null)
					return -1;
				try
				{
                    // Only the exact value PARAM_VALUE_MOVIE selects the movie ranking; any other
                    // non-null value falls to the shows ranking.
                    if ("PARAM_VALUE_MOVIE".equals(AnimeListPopularFragment.this.extraParam))
                        this.loadedAnimes = MyDramaListProvider.getAnimeListFromPage(this.context, "https://mydramalist.com/movies/top");
                    else
                        this.loadedAnimes = MyDramaListProvider.getAnimeListFromPage(this.context, "https://mydramalist.com/shows/top");
                }
				catch (IOException e)
				{
					e.getMessage();
					return -1;
				}
			}
			else
			{
				return -1;
			}
			return 1;
		}
	}
}
