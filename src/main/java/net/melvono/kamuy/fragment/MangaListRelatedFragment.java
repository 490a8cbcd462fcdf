/*
 * Lists manga related to one anime or manga on top of AbstractMangaListFragment. onCreateView
 * reads the id, url and type arguments before the inherited view setup runs. The load task then
 * picks a provider from the source parameter. MY_ANIME_LIST looks up by url, while KITSU and
 * ANILIST look up by id using access tokens stored in default shared preferences. Success returns
 * 1; missing tokens, an unsupported source or an IOException return -1.
 */
package net.melvono.kamuy.fragment;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.R;
import net.melvono.kamuy.provider.AniListProvider;
import net.melvono.kamuy.provider.KitsuProvider;
import net.melvono.kamuy.provider.MyAnimeListProvider;

public class MangaListRelatedFragment extends AbstractMangaListFragment {

    //Parameters
    public String id = null;
    public String url = null;
    public Constants.Type type = null;

    @Override
    public CharSequence getTitle() {
        if (getActivity() == null) {
            return null;
        }
        return getActivity().getString(R.string.related);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        id = args.getString("PARAM_ID");
        url = args.getString("PARAM_URL");
        // The int code is mapped to a Type. Bundle.getInt returns 0 when PARAM_TYPE is absent, and
        // that 0 is passed on as the code.
        type = Constants.Type.getTypeFromCode(args.getInt("PARAM_TYPE"));

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public AbstractLoadAsyncTask getLoadAsyncTask() {
        return new LoadAsyncTask(getActivity());
    }

    public class LoadAsyncTask extends AbstractLoadAsyncTask {

        public LoadAsyncTask(Context context) {
            super(context);
        }

        @Override
        public Integer doInBackground(Constants.Source... params) {
            if (params[0] == Constants.Source.MY_ANIME_LIST) {
                try {
                    loadedMangas = MyAnimeListProvider.getMangaRelated(context, url);
                    return 1;
                } catch (IOException e) {
                    e.getMessage();
                }
            } else if (params[0] == Constants.Source.KITSU) {
                // KITSU needs both tokens. If either is missing, the task returns -1 without any
                // network call.
                String accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                String refreshToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                if (accessToken == null || refreshToken == null) {
                    return -1;
                }

                try {
                    // For KITSU, type chooses the endpoint: ANIME looks up manga related to an
                    // anime, and MANGA looks up manga related to a manga.
                    if (MangaListRelatedFragment.this.type == Constants.Type.ANIME) {
                        loadedMangas = KitsuProvider.getAnimeRelatedManga(context, id, accessToken, refreshToken);
                    } else {
                        if (MangaListRelatedFragment.this.type == Constants.Type.MANGA) {
                            loadedMangas = KitsuProvider.getMangaRelatedManga(context, id, accessToken, refreshToken);
                        }
                    }
                    return 1;
                } catch (IOException e) {
                    e.getMessage();
                }
            } else if (params[0] == Constants.Source.ANILIST) {
                // ANILIST needs only the access token. type is passed through so the provider
                // knows which kind of item id names.
                String accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                if (accessToken == null) {
                    return -1;
                }

                try {
                    loadedMangas = AniListProvider.getMangaRelated(context, id, type, accessToken);
                    return 1;
                } catch (IOException e) {
                    e.getMessage();
                }
            }
            return -1;
        }

    }

}
