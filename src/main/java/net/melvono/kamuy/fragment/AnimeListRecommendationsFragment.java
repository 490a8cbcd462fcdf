/*
 * Lists recommendations for one title, whose page URL and display name arrive as the PARAM_URL and
 * PARAM_NAME arguments. onCreateView stores both before calling the base class. getTitle joins the
 * name with the localized recommendations label, and getLoadAsyncTask passes the URL into a new
 * LoadAsyncTask. The task picks the provider by source (MyAnimeList, Anime-Planet or MyDramaList)
 * and hands each the same URL. It returns 1 on success, or -1 on IOException or any other source.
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
import net.melvono.kamuy.provider.MyDramaListProvider;

/**
 * Recommended anime list.
 */
public class AnimeListRecommendationsFragment extends AbstractAnimeListFragment
{
	public String url;
	public String name;
	
	@Override
	public AbstractLoadAsyncTask getLoadAsyncTask()
	{
		return new LoadAsyncTask(getActivity(), this.url);
	}
	
	@Override
	public CharSequence getTitle()
	{
		return this.name + " - " + getText(R.string.recommendations);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.url = getArguments().getString("PARAM_URL");
		this.name = getArguments().getString("PARAM_NAME");
		// Arguments are read before the base call, so url and name are already set if getTitle or
		// getLoadAsyncTask runs during it.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	
	/**
	 * Load the list of recommended anime in background.
	 */
	public class LoadAsyncTask extends AbstractAnimeListFragment.AbstractLoadAsyncTask
	{
		/**
		 * Captured at construction, so a later change to the fragment's url field does not reach a
		 * task already created.
		 */
		public String url;
		
		public LoadAsyncTask(Context context, String url)
		{
			super(context);
			this.url = url;
		}
		
		@Override
		public Integer doInBackground(Constants.Source... params)
		{
			if (params[0].equals(Constants.Source.MY_ANIME_LIST))
			{
				try
				{
					this.loadedAnimes = MyAnimeListProvider.getAnimeRecommendations(this.context, this.url);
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
					this.loadedAnimes = AnimePlanetProvider.getAnimeRecommendations(this.context, this.url);
				}
				catch (IOException e)
				{
					e.getMessage();
					return -1;
				}
			}
			else if (params[0].equals(Constants.Source.MY_DRAMA_LIST))
			{
			    try
                {
                    this.loadedAnimes = MyDramaListProvider.getAnimeRecommendations(this.context, this.url);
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
