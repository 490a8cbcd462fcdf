/*
 * Lists the characters of one manga in a RecyclerView. onCreateView sets up a linear list with
 * spacing and an empty adapter, and reads the source, id, URL and name from the arguments. It then
 * either starts LoadAsyncTask or, if this instance already holds a loaded list, redisplays that
 * list. The task shows a progress dialog, fetches the list from MyAnimeList, Kitsu, AniList or
 * Anime-Planet by source, and passes a non-null result to onLoadFinished. onLoadFinished keeps the
 * list in the characters field and copies it into the adapter's own list. onResume shows the name
 * followed by the characters label as MainActivity's subtitle.
 */
package net.melvono.kamuy.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.DialogHelper;
import net.melvono.kamuy.R;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.activity.MainActivity;
import net.melvono.kamuy.adapter.RecyclerViewMangaCharacterAdapter;
import net.melvono.kamuy.bean.MangaCharacterBean;
import net.melvono.kamuy.provider.AniListProvider;
import net.melvono.kamuy.provider.AnimePlanetProvider;
import net.melvono.kamuy.provider.KitsuProvider;
import net.melvono.kamuy.provider.MyAnimeListProvider;
import net.melvono.kamuy.widget.SpacesItemDecoration;

/**
 * Characters list fragment
 */

public class MangaCharactersListFragment extends Fragment implements ITitle {
    /**
     * Made visible by onLoadFinished when the loaded list is empty.
     */
    public View emptyView;
    public RecyclerView recyclerView;

    /* Characters list */
    public ArrayList<MangaCharacterBean> characters;

    /* List url and id */
    public String listUrl, listId;

    /* Characters list source */
    public Constants.Source source;

    /* Title */
    public String title;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /* Inflate view */
        View view = inflater.inflate(R.layout.fragment_manga_characterlist, container, false);
        emptyView = view.findViewById(R.id.empty_layout);
        recyclerView = view.findViewById(R.id.recycler_view);

        /* Set recyclerview as fixed size */
        recyclerView.setHasFixedSize(true);

        /* Use a linear layout manager */
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        /* Add items decoration */
        recyclerView.addItemDecoration(new SpacesItemDecoration(getActivity(), 4));

        /* Use adapter */
        RecyclerViewMangaCharacterAdapter mAdapter = new RecyclerViewMangaCharacterAdapter(new ArrayList<>(50));
        // The adapter starts with its own empty list with capacity 50. onLoadFinished refills that
        // list rather than replacing the adapter.
        recyclerView.setAdapter(mAdapter);

        /* Get characters list source from arguments */
        Bundle arguments = getArguments();
        // The fragment needs an argument Bundle, because getArguments() is used without a null
        // check.
        source = Constants.Source.getSourceFromCode(arguments.getString("PARAM_SOURCE"));

        /* Get list id */
        listId = arguments.getString("PARAM_ID");

        /* Get list url */
        listUrl = arguments.getString("PARAM_URL");

        /* Get list name */
        title = arguments.getString("PARAM_NAME");

        /* Start task to load listed characters */
        if(characters == null) {
            // The characters field belongs to the fragment instance, so when only the view is
            // recreated, the stored list is shown without another request.
            new LoadAsyncTask(getActivity(), listId, listUrl)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, source);
        } else
            onLoadFinished(characters);

        /* Return view */
        return  view;
    }

    @Override
    public void onResume() {
        super.onResume();

        /* Disable refresh, hide navigation view and set subtitle */
        if(getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).swipeRefreshLayout.setEnabled(false);
            ((MainActivity) getActivity()).showNavigationView(false);
            ((MainActivity) getActivity()).getSupportActionBar().setSubtitle(title + " - " + getText(R.string.characters_label));
        }
    }

    public class LoadAsyncTask extends AsyncTask<Constants.Source, Void, Integer> {
        /**
         * Shadows the fragment's characters field. onPostExecute hands this task-local list to
         * onLoadFinished, which stores it on the fragment.
         */
        public ArrayList<MangaCharacterBean> characters = null;

        public Dialog progressDialog;
        public Context context;
        public String listId;
        public String listUrl;

        public LoadAsyncTask(Context context, String listId, String listUrl) {
            this.context = context;
            this.listId = listId;
            this.listUrl = listUrl;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            /* Create progress dialog */
            progressDialog = DialogHelper.createIndeterminateProgressDialog(getActivity(), getString(R.string.loading_label));
            progressDialog.show();
        }

        @Override
        public Integer doInBackground(Constants.Source... params) {
            // MyAnimeList is queried by listUrl alone, with no token and no null check in this
            // branch.
            if(params[0] == Constants.Source.MY_ANIME_LIST) {
                /* Get characters */
                try {
                    characters = MyAnimeListProvider.getMangaCharacters(listUrl);
                } catch (IOException e) {
                    e.getMessage();
                    return -1;
                }
            } else if(params[0] == Constants.Source.KITSU) {
                /* Get auth token */
                String accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                String refreshToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                // Kitsu requires both stored tokens; missing either returns -1 before any request.
                if(accessToken == null || refreshToken == null)
                    return -1;

                if(listId == null)
                    return -1;

                /* Get characters */
                try {
                    characters = KitsuProvider.getMangaCharacters(context, listId, accessToken, refreshToken);
                } catch (IOException e) {
                    e.getMessage();
                    return -1;
                }
            } else if(params[0] == Constants.Source.ANILIST) {
                /* Get auth token */
                String accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                // AniList needs only the access token and the list id.
                if(accessToken == null)
                    return -1;

                if(listId == null)
                    return -1;

                /* Get characters */
                try {
                    characters = AniListProvider.getMangaCharacters(listId, accessToken);
                } catch (IOException e) {
                    e.getMessage();
                    return -1;
                }
            } else if(params[0] == Constants.Source.ANIME_PLANET) {
                // Anime-Planet is keyed by the URL rather than by listId, so it checks listUrl.
                if(listUrl == null)
                    return -1;

                /* Get characters */
                try {
                    // Passes the URL part selected by index 3, as returned by Utils.getUrlPart,
                    // rather than the full URL.
                    characters = AnimePlanetProvider.getMangaCharacters(Utils.getUrlPart(listUrl, 3));
                } catch (IOException e) {
                    e.getMessage();
                    return -1;
                }
            } else {
                // Any other source, or a null source, ends with -1.
                return -1;
            }

            return 1;
        }

        /**
         * Runs on the main thread. The list is applied before the error message, and a partially
         * failed load that still produced a list is shown.
         */
        @Override
        public void onPostExecute(Integer result) {
            /* Show characters list */
            if(characters != null)
                onLoadFinished(characters);

            /* Show error */
            if(result == null || result.equals(-1)) {
                Utils.showMessage(context, R.string.unknown_error_label);
            }

            /* Hide progress dialog */
            if(context != null
                    && !((Activity)context).isFinishing()
                    && progressDialog.isShowing()) {
                // dismiss is wrapped so that an exception from it does not escape onPostExecute.
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.getMessage();
                }
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Can run before or after the view exists. It always stores the list, but touches the views
     * only when the RecyclerView has the expected adapter.
     */
    public final void onLoadFinished(ArrayList<MangaCharacterBean> characters) {
        this.characters = characters;

        if (recyclerView != null
                && recyclerView.getAdapter() != null
                && recyclerView.getAdapter() instanceof RecyclerViewMangaCharacterAdapter) {
            /* Update adapter */
            ((RecyclerViewMangaCharacterAdapter) recyclerView.getAdapter()).characters.clear();
            ((RecyclerViewMangaCharacterAdapter) recyclerView.getAdapter()).characters.addAll(characters);
            // A full rebind, because the adapter list was replaced wholesale.
            recyclerView.getAdapter().notifyDataSetChanged();

            /* Update empty view */
            emptyView.setVisibility(characters == null || characters.size() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Takes a raw ArrayList, so the element type is not checked at compile time before it reaches
     * onLoadFinished.
     */
    public static void showCharacters(MangaCharactersListFragment fragment, ArrayList characters) {
        fragment.onLoadFinished(characters);
    }
}
