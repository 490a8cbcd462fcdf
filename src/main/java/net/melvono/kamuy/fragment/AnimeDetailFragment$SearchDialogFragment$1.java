package net.melvono.kamuy.fragment;

import android.os.AsyncTask;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;

import java.io.IOException;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.provider.AniListProvider;
import net.melvono.kamuy.provider.KitsuProvider;
import net.melvono.kamuy.provider.MyAnimeListProvider;

/**
 * Adds the anime in params[1] to the library of the source whose code is in params[0], then ends
 * the dialog's loading state.
 */
public class AnimeDetailFragment$SearchDialogFragment$1 extends AsyncTask<String, Void, Void> {
    public final AnimeDetailFragment.SearchDialogFragment this$0;

    public AnimeDetailFragment$SearchDialogFragment$1(AnimeDetailFragment.SearchDialogFragment searchDialogFragment) {
        super();
        this.this$0 = searchDialogFragment;
    }

    @Override
    public Void doInBackground(String... params) {
        Constants.Source sourceFromCode = Constants.Source.getSourceFromCode(params[0]);
        String animeId = params[1];
        if (sourceFromCode == Constants.Source.MY_ANIME_LIST) {
            // getActivity is null once the dialog is detached. The stored credentials cannot be
            // read then, so that branch sends nothing.
            FragmentActivity activity = this.this$0.getActivity();
            if (activity != null) {
                MyAnimeListProvider.addAnime(animeId, PreferenceManager.getDefaultSharedPreferences(activity).getString("SETTINGS_SOURCE_MAL_USER", null), PreferenceManager.getDefaultSharedPreferences(activity).getString("SETTINGS_SOURCE_MAL_PASSWORD", null));
            }
        } else if (sourceFromCode == Constants.Source.KITSU) {
            FragmentActivity activity = this.this$0.getActivity();
            if (activity != null) {
                String userId = PreferenceManager.getDefaultSharedPreferences(activity).getString("SETTINGS_SOURCE_KITSU_USER_ID", null);
                String accessToken = PreferenceManager.getDefaultSharedPreferences(activity).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                String refreshToken = PreferenceManager.getDefaultSharedPreferences(activity).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                try {
                    // The library is checked first so that an entry already present is not added
                    // again. Only a null lookup result leads to addAnime.
                    if (KitsuProvider.getLibraryEntryAnime(activity, userId, animeId, accessToken, refreshToken) == null) {
                        KitsuProvider.addAnime(activity, animeId, userId, Boolean.valueOf(false), accessToken, refreshToken, null);
                    }
                } catch (IOException e) {
                    e.getMessage();
                }
            }
        } else if (sourceFromCode == Constants.Source.ANILIST) {
            FragmentActivity activity = this.this$0.getActivity();
            if (activity != null) {
                String accessToken = PreferenceManager.getDefaultSharedPreferences(activity).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                String userId = PreferenceManager.getDefaultSharedPreferences(activity).getString("SETTINGS_SOURCE_ANILIST_USER_ID", null);
                try {
                    if (AniListProvider.getEntryAnime(accessToken, userId, animeId) == null) {
                        AniListProvider.addAnime(animeId, Boolean.valueOf(false), accessToken, null);
                    }
                } catch (IOException e) {
                    e.getMessage();
                }
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        // This runs on the main thread whatever the branch did, including an IO failure or an
        // unknown source, so the loading state always ends.
        this.this$0.setLoading(false, false);
        super.onPostExecute(result);
    }
}
