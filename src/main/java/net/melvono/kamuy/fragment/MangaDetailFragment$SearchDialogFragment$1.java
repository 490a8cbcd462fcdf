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
 * Background task: params[0] is a source code and params[1] the searchTitle to add to that
 * source's library. The dialog always closes afterwards.
 */
public class MangaDetailFragment$SearchDialogFragment$1 extends AsyncTask<String, Void, Void> {
    public final MangaDetailFragment.SearchDialogFragment searchFragment;

    public MangaDetailFragment$SearchDialogFragment$1(MangaDetailFragment.SearchDialogFragment searchDialogFragment) {
        this.searchFragment = searchDialogFragment;
    }

    @Override
    public Void doInBackground(String... params) {
        FragmentActivity activity;
        Constants.Source source = Constants.Source.getSourceFromCode(params[0]);
        // False is passed as the status to both the Kitsu and AniList add calls.
        Boolean status = Boolean.valueOf(false);
        String searchTitle = params[1];
        if (source == Constants.Source.MY_ANIME_LIST) {
            activity = this.searchFragment.getActivity();
            // A detached fragment has no activity, and then nothing is added.
            if (activity != null) {
                MyAnimeListProvider.addManga(searchTitle, PreferenceManager.getDefaultSharedPreferences(activity).getString("SETTINGS_SOURCE_MAL_USER", null), PreferenceManager.getDefaultSharedPreferences(activity).getString("SETTINGS_SOURCE_MAL_PASSWORD", null));
            }
        } else if (source == Constants.Source.KITSU) {
            activity = this.searchFragment.getActivity();
            if (activity != null) {
                String userId = PreferenceManager.getDefaultSharedPreferences(activity).getString("SETTINGS_SOURCE_KITSU_USER_ID", null);
                String accessToken = PreferenceManager.getDefaultSharedPreferences(activity).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                String refreshToken = PreferenceManager.getDefaultSharedPreferences(activity).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                try {
                    // Kitsu and AniList look for an existing library entry first, so a title
                    // already present is not added twice; MyAnimeList adds without checking.
                    if (KitsuProvider.getLibraryEntryManga(activity, userId, searchTitle, accessToken, refreshToken) == null) {
                        KitsuProvider.addManga(activity, searchTitle, userId, status, accessToken, refreshToken, null);
                    }
                } catch (IOException e) {
                    // Errors are swallowed, so a failed add still closes the dialog normally.
                    e.getMessage();
                }
            }
        } else if (source == Constants.Source.ANILIST) {
            activity = this.searchFragment.getActivity();
            if (activity != null) {
                String accessToken = PreferenceManager.getDefaultSharedPreferences(activity).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                String userIdString = PreferenceManager.getDefaultSharedPreferences(activity).getString("SETTINGS_SOURCE_ANILIST_USER_ID", null);
                try {
                    if (AniListProvider.getEntryManga(accessToken, userIdString, searchTitle) == null) {
                        AniListProvider.addManga(searchTitle, status, accessToken, null);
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
        // Runs on the UI thread after every outcome, including a skipped or failed add.
        this.searchFragment.dismiss();
        super.onPostExecute(result);
    }
}
