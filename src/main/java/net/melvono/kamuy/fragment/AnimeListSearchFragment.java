/*
 * Runs a MyAnimeList search built from criteria passed as fragment arguments. onCreateView copies
 * each known key from the arguments into searchParams, storing null for keys that are absent. The
 * inner LoadAsyncTask later reads that map through the outer instance. Date criteria are held as
 * epoch milliseconds and turned into Calendar objects just before the call to
 * MyAnimeListProvider.searchAnime. Only the MyAnimeList source yields 1; every other source, and
 * an IOException, yields -1.
 */
package net.melvono.kamuy.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.R;
import net.melvono.kamuy.provider.MyAnimeListProvider;

/**
 * Search anime fragment.
 */
public class AnimeListSearchFragment extends AbstractAnimeListFragment
{
	/**
	 * Values are of mixed types: Strings for most keys, a boxed Long for start_date and end_date,
	 * and an ArrayList<String> for genre, matching the casts in doInBackground.
	 */
	public HashMap<String, Object> searchParams = new HashMap<>(10);

	@Override
	public AbstractLoadAsyncTask getLoadAsyncTask()
	{
		return new LoadAsyncTask(getActivity());
	}

	@Override
	public CharSequence getTitle()
	{
		return (getActivity() == null) ? null : getActivity().getString(R.string.search);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Every key is put even when absent, so a later get returns null rather than a value left
		// from an earlier view creation.
		this.searchParams.put("name", (getArguments().containsKey("name")) ? getArguments().getString("name") : null);
		this.searchParams.put("type", (getArguments().containsKey("type")) ? getArguments().getString("type") : null);
		this.searchParams.put("score", (getArguments().containsKey("score")) ? getArguments().getString("score") : null);
		this.searchParams.put("status", (getArguments().containsKey("status")) ? getArguments().getString("status") : null);
		this.searchParams.put("producer", (getArguments().containsKey("producer")) ? getArguments().getString("producer") : null);
		this.searchParams.put("rated", (getArguments().containsKey("rated")) ? getArguments().getString("rated") : null);
		this.searchParams.put("type", (getArguments().containsKey("type")) ? getArguments().getString("type") : null);
		// getLong autoboxes to Long here, which is the type the later (Long) cast expects.
		this.searchParams.put("start_date", (getArguments().containsKey("start_date")) ? getArguments().getLong("start_date") : null);
		this.searchParams.put("end_date", (getArguments().containsKey("end_date")) ? getArguments().getLong("end_date") : null);
		this.searchParams.put("include", (getArguments().containsKey("include")) ? getArguments().getString("include") : null);
		this.searchParams.put("genre", (getArguments().containsKey("genre")) ? getArguments().getStringArrayList("genre") : null);
		this.searchParams.put("order", (getArguments().containsKey("order")) ? getArguments().getString("order") : null);

		// must be declared after arguments and variables
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Load the search list of anime in background.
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
					// get the dates
					Calendar startDate = null;
					Calendar endDate = null;
					// A start_date of 0 counts as unset, like null, so startDate stays null; for
					// example, 86400000 gives a Calendar set one day after the epoch in the
					// default time zone.
					if (AnimeListSearchFragment.this.searchParams.get("start_date") != null && !Long.valueOf(0).equals(AnimeListSearchFragment.this.searchParams.get("start_date")))
					{
						startDate = Calendar.getInstance();
						startDate.setTimeInMillis((Long) AnimeListSearchFragment.this.searchParams.get("start_date"));
					}
					if (AnimeListSearchFragment.this.searchParams.get("end_date") != null && !Long.valueOf(0).equals(AnimeListSearchFragment.this.searchParams.get("end_date")))
					{
						endDate = Calendar.getInstance();
						endDate.setTimeInMillis((Long) AnimeListSearchFragment.this.searchParams.get("end_date"));
					}

					// These casts must match the types stored in onCreateView; a value of another
					// type under one of these keys would throw ClassCastException in the
					// background task.
					this.loadedAnimes = MyAnimeListProvider.searchAnime(this.context,
							(String) AnimeListSearchFragment.this.searchParams.get("name"),
							(String) AnimeListSearchFragment.this.searchParams.get("type"),
							(String) AnimeListSearchFragment.this.searchParams.get("score"),
							(String) AnimeListSearchFragment.this.searchParams.get("status"),
							(String) AnimeListSearchFragment.this.searchParams.get("producer"),
							(String) AnimeListSearchFragment.this.searchParams.get("rated"),
							startDate,
							endDate,
							(String) AnimeListSearchFragment.this.searchParams.get("include"),
							(ArrayList<String>) AnimeListSearchFragment.this.searchParams.get("genre"),
							(String) AnimeListSearchFragment.this.searchParams.get("order"));
					
					return 1;
				}
				catch (IOException e)
				{
					e.getMessage();
					return -1;
				}
			}
			else if (params[0].equals(Constants.Source.ANIME_PLANET))
			{
				
			}
            // Reached for every source except MyAnimeList, whose branch returns on its own.
            return -1;
		}
	}
}
