/*
 * Lists titles related to one anime or manga, using the identifiers passed in the arguments.
 * onCreateView stores PARAM_ID, PARAM_URL and the type decoded from PARAM_TYPE on the fragment,
 * and the inner LoadAsyncTask reads them through the outer instance. MyAnimeList is queried by
 * page URL, while Kitsu and AniList are queried by id with tokens kept in the default shared
 * preferences. The task returns 1 after a fetch, and -1 for a missing token, an IOException or an
 * unsupported source.
 */
package net.melvono.kamuy.fragment;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import java.io.IOException;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.R;
import net.melvono.kamuy.provider.AniListProvider;
import net.melvono.kamuy.provider.KitsuProvider;
import net.melvono.kamuy.provider.MyAnimeListProvider;

/**
 * Anime list corresponding to the "related" anime on the anime details page.
 */
public class AnimeListRelatedFragment extends AbstractAnimeListFragment
{
	/**
	 * relatedUrl feeds only the MyAnimeList branch; relatedId and contentType feed the Kitsu and
	 * AniList branches.
	 */
	public String relatedId = null;
	public String relatedUrl = null;
	public Constants.Type contentType = null;

	@Override
	public AbstractLoadAsyncTask getLoadAsyncTask()
	{
		return new LoadAsyncTask(getActivity());
	}

	@Override
	public CharSequence getTitle()
	{
		return (getActivity() == null) ? null : getActivity().getString(R.string.related);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.relatedId = getArguments().getString("PARAM_ID");
		this.relatedUrl = getArguments().getString("PARAM_URL");
		// Bundle.getInt returns 0 when PARAM_TYPE is absent, so 0 is the code getTypeFromCode
		// receives then.
		this.contentType = Constants.Type.getTypeFromCode(getArguments().getInt("PARAM_TYPE"));

		// must be declared after arguments and variables
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Load the list of related anime in background.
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
		    // MAL
			if (params[0].equals(Constants.Source.MY_ANIME_LIST))
			{
				try
				{
					this.loadedAnimes = MyAnimeListProvider.getAnimeRelated(this.context, AnimeListRelatedFragment.this.relatedUrl);
				}
				catch (IOException e)
				{
					e.getMessage();
					return -1;
				}
			}
			// Kitsu
			else if (params[0].equals(Constants.Source.KITSU))
			{
				String kitsuAccessToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
				String kitsuRefreshToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
				// Both tokens must be saved; if either is missing, the task returns -1 before any
				// request is made.
				if (kitsuAccessToken == null || kitsuRefreshToken == null)
					return -1;

				try
				{
					// contentType selects the Kitsu endpoint; for a type other than ANIME or MANGA
					// neither call runs, loadedAnimes is not assigned here, and the task still
					// returns 1.
					if (contentType == Constants.Type.ANIME)
						this.loadedAnimes = KitsuProvider.getAnimeRelatedAnime(this.context, AnimeListRelatedFragment.this.relatedId, kitsuAccessToken, kitsuRefreshToken);
					else if (contentType == Constants.Type.MANGA)
						this.loadedAnimes = KitsuProvider.getMangaRelatedAnime(this.context, AnimeListRelatedFragment.this.relatedId, kitsuAccessToken, kitsuRefreshToken);
				}
				catch (IOException e)
				{
					e.getMessage();
					return -1;
				}
			}
			else if (params[0].equals(Constants.Source.ANILIST))
			{
				String anilistAccessToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
				// AniList needs only the access token, and receives contentType as an argument
				// rather than through a separate method per type.
				if (anilistAccessToken == null)
					return -1;

				try
				{
					this.loadedAnimes = AniListProvider.getAnimeRelated(this.context, AnimeListRelatedFragment.this.relatedId, contentType, anilistAccessToken);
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
