/*
 * Shows the character list of one anime entry in a RecyclerView. onCreateView reads the source,
 * id, url and name from the arguments. If no list is cached in the fragment yet, it starts
 * LoadAsyncTask; otherwise it replays the cached list through onLoadFinished. The task shows a
 * progress dialog, fetches on a pool thread from the provider that matches the source, then passes
 * a non-null list to onLoadFinished. onLoadFinished copies the list into the adapter and toggles
 * the empty view. onResume sets up MainActivity with swipe refresh off, the navigation view hidden
 * and a subtitle built from the name.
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
import net.melvono.kamuy.adapter.RecyclerViewAnimeCharacterAdapter;
import net.melvono.kamuy.bean.AnimeCharacterBean;
import net.melvono.kamuy.provider.AniListProvider;
import net.melvono.kamuy.provider.AnimePlanetProvider;
import net.melvono.kamuy.provider.KitsuProvider;
import net.melvono.kamuy.provider.MyAnimeListProvider;
import net.melvono.kamuy.widget.SpacesItemDecoration;

public class AnimeCharactersListFragment extends Fragment implements ITitle {
    public RecyclerView recyclerView;
    public View emptyView;

    public Constants.Source source;
    public String itemId;
    public String url;
    public String name;

    /**
     * Cached result that outlives the fragment's view; null means nothing has loaded yet, and once
     * it is set a new onCreateView shows it without another request.
     */
    public ArrayList<AnimeCharacterBean> characters = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_common_list, container, false);
        emptyView = view.findViewById(R.id.empty);
        recyclerView = view.findViewById(R.id.reyclerview_message_list);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new SpacesItemDecoration(getActivity(), 4));
        // The adapter starts on its own empty list (initial capacity 50), and onLoadFinished later
        // refills that same list in place.
        ArrayList<AnimeCharacterBean> charactersDefault = new ArrayList<>(50);
        recyclerView.setAdapter(new RecyclerViewAnimeCharacterAdapter(charactersDefault));

        // getArguments() is null when the fragment was created without a Bundle, so these four
        // keys must be supplied at creation; PARAM_SOURCE is converted to a Source value through
        // getSourceFromCode.
        Bundle arguments = getArguments();
        source = Constants.Source.getSourceFromCode(arguments.getString("PARAM_SOURCE"));
        itemId = arguments.getString("PARAM_ID");
        url = arguments.getString("PARAM_URL");
        name = arguments.getString("PARAM_NAME");

        if (this.characters == null) {
            // The task gets the activity as its context and this fragment's id and url;
            // THREAD_POOL_EXECUTOR lets it run alongside other AsyncTasks instead of queueing
            // behind them on the default serial executor.
            new LoadAsyncTask(getActivity(), this.itemId, this.url)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, source);
        } else {
            this.onLoadFinished(this.characters);
        }

        return view;
    }

    /**
     * Keeps the list for later view recreation, then replaces the adapter's contents rather than
     * swapping adapters; if the view is not built yet only the field is set. Both callers pass a
     * non-null list.
     */
    public final void onLoadFinished(ArrayList<AnimeCharacterBean> characters) {
        this.characters = characters;
        if (recyclerView != null) {
            if (recyclerView.getAdapter() != null) {
                if (recyclerView.getAdapter() instanceof RecyclerViewAnimeCharacterAdapter) {
                    ((RecyclerViewAnimeCharacterAdapter) recyclerView.getAdapter()).characters.clear();
                    ((RecyclerViewAnimeCharacterAdapter) recyclerView.getAdapter()).characters.addAll(characters);
                    recyclerView.getAdapter().notifyDataSetChanged();
                    // A provider that returns an empty list, for example, leaves size 0, so the
                    // empty view becomes VISIBLE over the blank list.
                    emptyView.setVisibility(characters == null || characters.size() == 0 ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (getActivity() instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.swipeRefreshLayout.setEnabled(false);
                mainActivity.showNavigationView(false);
                // With name "X", the subtitle reads "X - " followed by the characters label.
                mainActivity.getSupportActionBar().setSubtitle(name + " - " + getText(R.string.nav_characters));
            }
        }
    }

    /**
     * Inner (non-static) class so that onPostExecute can call back into the enclosing fragment;
     * its itemId and url are copies taken when the task is built and shadow the fragment's fields.
     */
    public class LoadAsyncTask extends AsyncTask<Constants.Source, Void, Integer> {
        public Context context;
        public Dialog progressDialog;

        public String itemId;
        public String url;

        /**
         * Written on the background thread in doInBackground and read on the main thread in
         * onPostExecute; it stays null when no provider call succeeds.
         */
        public ArrayList<AnimeCharacterBean> characters = null;

        public LoadAsyncTask(Context context, String itemId, String url) {
            this.context = context;
            this.itemId = itemId;
            this.url = url;
        }

        // Returns 1 on success, -1 on failure
        @Override
        public Integer doInBackground(Constants.Source... params) {
            // Only a provider call that returns without an IOException sets 1; a source that
            // matches no branch falls through with -1.
            Integer returnCode = -1;
            if (params[0] == Constants.Source.MY_ANIME_LIST) {
                try {
                    characters = MyAnimeListProvider.getAnimeCharacters(url);
                    returnCode = 1;
                } catch (IOException e) {
                    // The exception is dropped, so characters stays null and the task reports -1.
                    e.getMessage();
                }
            } else if (params[0] == Constants.Source.KITSU) {
                // KITSU needs both stored tokens; the value under the refresh-token key is what
                // gets passed as clientToken. If either token or itemId is missing, the task
                // returns -1 without making a request.
                String accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                String clientToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                if (accessToken == null || clientToken == null) {
                    return returnCode;
                }
                if (itemId == null) {
                    return returnCode;
                }
                try {
                    characters = KitsuProvider.getAnimeCharacters(context, itemId, accessToken, clientToken);
                    returnCode = 1;
                } catch (IOException e) {
                    e.getMessage();
                }
            } else if (params[0] == Constants.Source.ANILIST) {
                // ANILIST needs only the access token, plus itemId.
                String accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                if (accessToken == null) {
                    return returnCode;
                }
                if (itemId == null) {
                    return returnCode;
                }
                try {
                    characters = AniListProvider.getAnimeCharacters(itemId, accessToken);
                    returnCode = 1;
                } catch (IOException e) {
                    e.getMessage();
                }
            } else if (params[0] == Constants.Source.ANIME_PLANET) {
                if (url == null) {
                    return returnCode;
                }
                try {
                    // Only the part of url that Utils.getUrlPart selects with index 3 is passed,
                    // not the whole URL; a null url returns -1 first.
                    characters = AnimePlanetProvider.getAnimeCharacters(Utils.getUrlPart(url, 3));
                    returnCode = 1;
                } catch (IOException e) {
                    e.getMessage();
                }
            }
            return returnCode;
        }

        @Override
        public void onPostExecute(final Integer result) {
            // On failure the adapter keeps whatever it showed before, since onLoadFinished is not
            // called.
            if (this.characters != null) {
                AnimeCharactersListFragment.this.onLoadFinished(this.characters);
            }
            // A null result and -1 show the same load-error message.
            if (result == null) {
                Utils.showMessage(this.context, R.string.msg_error_load);
            } else if (result.equals(-1)) {
                Utils.showMessage(this.context, R.string.msg_error_load);
            }
            // Casting to Activity holds because the fragment builds the task with getActivity().
            // The dialog is dismissed only while that activity is still alive, and any exception
            // from dismiss is swallowed.
            if (this.context != null && !((Activity) this.context).isFinishing() && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ignored) {
                    ignored.getMessage();
                }
            }
            super.onPostExecute(result);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Created on the main thread before doInBackground runs; onPostExecute calls isShowing
            // on it and relies on it being non-null.
            progressDialog = DialogHelper.createIndeterminateProgressDialog(AnimeCharactersListFragment.this.getActivity(), AnimeCharactersListFragment.this.getString(R.string.msg_loading));
            progressDialog.show();
        }
    }
}
