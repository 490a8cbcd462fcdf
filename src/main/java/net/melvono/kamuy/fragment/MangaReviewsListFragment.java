/*
 * Shows a list of manga reviews fetched from one of three sources, chosen by the fragment
 * arguments. onCreateView sets up the RecyclerView with an empty adapter, reads the source, id,
 * url and title from the arguments, and starts LoadAsyncTask. The task fetches the reviews off the
 * UI thread, copies them into the adapter's own list, toggles the empty view and dismisses its
 * progress dialog. onResume sets the host MainActivity's toolbar subtitle and turns off its
 * pull-to-refresh and navigation view.
 */
package net.melvono.kamuy.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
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

import net.melvono.kamuy.Constants.Source;
import net.melvono.kamuy.DialogHelper;
import net.melvono.kamuy.R;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.activity.MainActivity;
import net.melvono.kamuy.adapter.RecyclerViewReviewAdapter;
import net.melvono.kamuy.bean.ReviewBean;
import net.melvono.kamuy.provider.AnimePlanetProvider;
import net.melvono.kamuy.provider.KitsuProvider;
import net.melvono.kamuy.provider.MyAnimeListProvider;
import net.melvono.kamuy.widget.SpacesItemDecoration;

public class MangaReviewsListFragment extends Fragment implements ITitle {

    /**
     * Parsed from "PARAM_SOURCE" in onCreateView and passed to LoadAsyncTask to pick which
     * provider is called.
     */
    public Source source;
    public String id;
    public String url;
    /**
     * Used only to build the toolbar subtitle in onResume.
     */
    public String title;

    public RecyclerView recyclerView;
    /**
     * Made visible only when a load returns a non-null list with zero reviews, and hidden when the
     * list has items.
     */
    public View emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.reviews_list, container, false);

        emptyView = rootView.findViewById(R.id.empty_view);

        recyclerView = rootView.findViewById(R.id.recycler_view);

        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        SpacesItemDecoration itemDecoration = new
                SpacesItemDecoration(getActivity(), 4);
        recyclerView.addItemDecoration(itemDecoration);

        // Starts with an empty list that onPostExecute clears and refills in place, so this
        // adapter instance must stay attached to the RecyclerView.
        RecyclerViewReviewAdapter mAdapter = new RecyclerViewReviewAdapter(new ArrayList<>(50));
        recyclerView.setAdapter(mAdapter);

        // getArguments() is used without a null check, so the fragment must be created with a
        // bundle carrying these four keys.
        Bundle args = getArguments();
        source = Source.getSourceFromCode(args.getString("PARAM_SOURCE"));
        id = args.getString("PARAM_ID");
        url = args.getString("PARAM_URL");
        title = args.getString("PARAM_NAME");

        // The thread pool executor lets this load run alongside other AsyncTasks instead of
        // queueing behind them on the default serial executor.
        new LoadAsyncTask(getActivity(), id, url).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, source);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null && !getActivity().isFinishing()) {
            if (getActivity() instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.swipeRefreshLayout.setEnabled(false);
                mainActivity.showNavigationView(false);

                // A title of "Foo", for example, gives a subtitle of "Foo - " followed by the
                // reviews option label.
                mainActivity.getSupportActionBar().setSubtitle(title + " - " + getText(R.string.option_reviews));
            }
        }
    }

    /**
     * Stores the fetched list in reviews and returns 1 when a provider call completes, or -1
     * otherwise.
     */
    public class LoadAsyncTask extends AsyncTask<Source, Void, Integer> {

        public Context context;
        public String url;
        public String id;
        /**
         * Stays null unless a provider call returns, and onPostExecute skips the adapter update
         * while it is null.
         */
        public ArrayList<ReviewBean> reviews = null;
        public Dialog progressDialog;

        public LoadAsyncTask(Context pContext, String pId, String pUrl) {
            context = pContext;
            id = pId;
            url = pUrl;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog = DialogHelper.createIndeterminateProgressDialog(getActivity(), getString(R.string.dialog_please_wait_processing));

            progressDialog.show();
        }

        @Override
        public Integer doInBackground(Source... params) {
            // The value -1 marks failure and stays set on an IOException, for a source outside the
            // three branches, and on the Kitsu path when a token or the id is missing.
            Integer result = -1;
            try {
                if (params[0] == Source.MY_ANIME_LIST) {
                    reviews = MyAnimeListProvider.getMangaReviews(url);
                    result = 1;
                } else if (params[0] == Source.KITSU) {
                    // The Kitsu path needs both stored tokens and the id, and does not use url.
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    String authToken = preferences.getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                    String refreshToken = preferences.getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);

                    if (authToken != null && refreshToken != null) {
                        if (id != null) {
                            reviews = KitsuProvider.getMangaReviews(context, id, authToken, refreshToken);
                            result = 1;
                        }
                    }
                } else if (params[0] == Source.ANIME_PLANET) {
                    reviews = AnimePlanetProvider.getMangaReviews(context, url);
                    result = 1;
                }
            } catch (IOException ioe) {
                // An IOException leaves result at -1, which onPostExecute reports as an error
                // message.
                ioe.getMessage();
            }

            return result;
        }

        @Override
        public void onPostExecute(Integer result) {
            // Set data on adapter
            if (reviews != null && recyclerView != null && recyclerView.getAdapter() != null &&
                    recyclerView.getAdapter() instanceof RecyclerViewReviewAdapter) {
                ((RecyclerViewReviewAdapter) recyclerView.getAdapter()).reviews.clear();
                ((RecyclerViewReviewAdapter) recyclerView.getAdapter()).reviews.addAll(reviews);
                recyclerView.getAdapter().notifyDataSetChanged();

                // Shows the empty view for a zero-length list and hides it otherwise.
                emptyView.setVisibility(reviews.size() == 0 ? View.VISIBLE : View.GONE);
            }

            // Show a toast or message with the results if needed
            if (result == null) {
                // A null result and -1 show the same error. A result of 1 shows no message even
                // when the list is empty, because the empty view covers that case.
                Utils.showMessage(context, R.string.error_occurred);
            } else if (result.equals(-1)) {
                Utils.showMessage(context, R.string.error_occurred);
            }

            // The cast requires the task to be built with an Activity, as onCreateView does with
            // getActivity(). The dialog is left alone when that activity is finishing.
            if (context != null && !((Activity)context).isFinishing()) {
                // Hide progress dialog
                if (progressDialog.isShowing()) {
                    // Any exception from dismiss is caught, so onPostExecute still reaches the
                    // super call.
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
            }

            super.onPostExecute(result);
        }
    }
}
