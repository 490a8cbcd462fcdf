/*
 * Shows MyAnimeList's ranking page filtered with type=upcoming, loaded in the background by the
 * inner LoadAsyncTask. MyAnimeList is the only supported source. Any other source, or an
 * IOException while fetching, makes doInBackground return -1, and a successful fetch returns 1.
 */
package net.melvono.kamuy.fragment;

import android.content.Context;

import java.io.IOException;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.R;
import net.melvono.kamuy.provider.MyAnimeListProvider;

/**
 * Displays the upcoming anime list.
 */
public class AnimeListUpcomingFragment extends AbstractAnimeListFragment
{
	@Override
	public AbstractLoadAsyncTask getLoadAsyncTask()
	{
		return new LoadAsyncTask(getActivity());
	}

	@Override
	public CharSequence getTitle()
	{
		return (getActivity() == null) ? null : getActivity().getString(R.string.anime_upcoming);
	}

	/**
	 * Load the list of the upcoming anime in background.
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
					this.loadedAnimes = MyAnimeListProvider.fetchAnimeRanking(this.context, "https://myanimelist.net/topanime.php?type=upcoming");
				}
				catch (IOException e)
				{
					e.getMessage();
					return -1;
				}
			}
			else
			{
				// Every source other than MyAnimeList ends here without assigning loadedAnimes.
				return -1;
			}
			return 1;
		}
	}
}
