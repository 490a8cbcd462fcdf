/*
 * Shows the top-ranked anime for the active source, loaded in the background by the inner
 * LoadAsyncTask. MyAnimeList is read from its overall ranking page, and Anime-Planet through
 * AnimePlanetProvider.getAnimeTop. doInBackground returns 1 after either fetch, and -1 on
 * IOException or any other source.
 */
package net.melvono.kamuy.fragment;

import android.content.Context;

import java.io.IOException;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.R;
import net.melvono.kamuy.provider.AnimePlanetProvider;
import net.melvono.kamuy.provider.MyAnimeListProvider;

/**
 * Top anime list.
 */
public class AnimeListTopFragment extends AbstractAnimeListFragment
{
	@Override
	public AbstractLoadAsyncTask getLoadAsyncTask()
	{
		return new LoadAsyncTask(getActivity());
	}
	
	@Override
	public CharSequence getTitle()
	{
		return (getActivity() == null) ? null : getActivity().getString(R.string.top_anime);
	}
	
	/**
	 * Load the list of the top anime in background.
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
					// Unlike the popularity and upcoming lists, this ranking URL carries no type
					// query, so it fetches the overall ranking.
					this.loadedAnimes = MyAnimeListProvider.fetchAnimeRanking(this.context, "https://myanimelist.net/topanime.php");
				}
				catch (IOException e)
				{
					e.getMessage();
					return -1;
				}
			}
			else if (params[0].equals(Constants.Source.ANIME_PLANET))
			{
				try
				{
					this.loadedAnimes = AnimePlanetProvider.getAnimeTop(this.context);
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
