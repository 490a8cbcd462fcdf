/*
 * Lists the reviews of one anime from the source named in the fragment arguments. onCreateView
 * sets up an empty adapter, reads the source, id, URL and name from the arguments, and starts
 * LoadAsyncTask on the thread pool. The task shows a progress dialog, fetches the reviews in the
 * background, then fills the adapter, shows an error message on failure and closes the dialog.
 * onResume turns off the activity's swipe refresh and navigation view and sets the subtitle from
 * the anime name.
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
import net.melvono.kamuy.provider.MyDramaListProvider;
import net.melvono.kamuy.widget.SpacesItemDecoration;

public class AnimeReviewsListFragment extends Fragment implements ITitle
{
    public Source source;
    public String animeId;
    public String animeUrl;
    public String animeName;
    public RecyclerView reviewsView;
    public View emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_anime_reviews_list, container, false);

        // Initialize the list view
        this.emptyView = view.findViewById(R.id.empty);
        this.reviewsView = view.findViewById(R.id.list);
        this.reviewsView.setHasFixedSize(true);
        this.reviewsView.setLayoutManager(new LinearLayoutManager(getActivity()));
        this.reviewsView.addItemDecoration(new SpacesItemDecoration(getActivity(), 4));
        // The adapter starts with an empty list of capacity 50, which onPostExecute fills in
        // place.
        final RecyclerViewReviewAdapter adapter = new RecyclerViewReviewAdapter(new ArrayList<ReviewBean>(50));
        this.reviewsView.setAdapter(adapter);

        // Load the data
        Bundle bundle = getArguments();
        this.source = Source.getSourceFromCode(bundle.getString("PARAM_SOURCE"));
        this.animeId = bundle.getString("PARAM_ID");
        this.animeUrl = bundle.getString("PARAM_URL");
        this.animeName = bundle.getString("PARAM_NAME");
        // The source goes in as the task parameter, while the id and URL go to the constructor;
        // only KITSU uses the id, and the other sources use the URL.
        new LoadAsyncTask(getActivity(), this.animeId, this.animeUrl).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                this.source);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof MainActivity)
        {
            MainActivity activity = (MainActivity) getActivity();
            activity.swipeRefreshLayout.setEnabled(false);
            activity.showNavigationView(false);
            // Example: for an anime named Foo, the subtitle is Foo, a spaced hyphen, and the
            // reviews label.
            activity.getSupportActionBar().setSubtitle(this.animeName + " - " + getText(R.string.animeReviews));
        }
    }

    public class LoadAsyncTask extends AsyncTask
    {
        /**
         * Stays null unless a fetch succeeds, so a failed load leaves the list as it was.
         */
        public ArrayList<ReviewBean> result = null;
        public Context context;
        public Dialog progressDialog;
        public String animeId;
        public String animeUrl;

        public LoadAsyncTask(Context context, String id, String url)
        {
            this.context = context;
            this.animeId = id;
            this.animeUrl = url;
        }

        @Override
        public Object doInBackground(Object... params)
        {
            // Returns 1 on a successful fetch and -1 otherwise, including for a source with no
            // branch here.
            Integer retValue = -1;

            if (params[0] == Source.MY_ANIME_LIST)
            {
                try
                {
                    this.result = MyAnimeListProvider.getAnimeReviews(this.animeUrl);
                    retValue = 1;
                }
                catch (IOException e)
                {
                    e.getMessage();
                }
            }
            else if (params[0] == Source.KITSU)
            {
                // Make sure we are logged in
                String accessToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString(
                        "SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                String refreshToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString(
                        "SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                // KITSU requires both stored tokens and an anime id; if one is missing, the task
                // ends with -1 before any request.
                if (accessToken == null || refreshToken == null)
                {
                    return retValue;
                }

                if (this.animeId == null)
                {
                    return retValue;
                }

                try
                {
                    this.result = KitsuProvider.getAnimeReviews(this.context, this.animeId, accessToken, refreshToken);
                    retValue = 1;
                }
                catch (IOException e)
                {
                    e.getMessage();
                }
            }
            else if (params[0] == Source.ANIME_PLANET)
            {
                try
                {
                    this.result = AnimePlanetProvider.getAnimeReviews(this.context, this.animeUrl);
                    retValue = 1;
                }
                catch (IOException e)
                {
                    e.getMessage();
                }
            }
            else if (params[0] == Source.MY_DRAMA_LIST)
            {
                try
                {
                    this.result = MyDramaListProvider.getAnimeReviews(this.context, this.animeUrl);
                    retValue = 1;
                }
                catch (IOException e)
                {
                    e.getMessage();
                }
            }

            return retValue;
        }

        @Override
        public void onPostExecute(Object result1)
        {
            // The return value decides the message and the result field decides the list, so a
            // successful fetch of zero reviews shows the empty view without an error.
            Integer data = (Integer) result1;

            // Update the list view
            if (this.result != null)
            {
                if (reviewsView != null
                        && reviewsView.getAdapter() != null
                        && reviewsView.getAdapter() instanceof RecyclerViewReviewAdapter)
                {
                    ((RecyclerViewReviewAdapter) reviewsView.getAdapter()).reviews.clear();
                    ((RecyclerViewReviewAdapter) reviewsView.getAdapter()).reviews.addAll(this.result);
                    reviewsView.getAdapter().notifyDataSetChanged();
                    emptyView.setVisibility(this.result.size() == 0 ? View.VISIBLE : View.GONE);
                }
            }

            // Show feedback to the user
            if (data == null)
            {
                Utils.showMessage(this.context, R.string.animeSearchResults_Error);
            }
            else if (data.equals(-1))
            {
                Utils.showMessage(this.context, R.string.animeSearchResults_Error);
            }

            // Close the progress dialog
            if (this.context != null && !((Activity) context).isFinishing())
            {
                if (progressDialog.isShowing())
                {
                    try
                    {
                        progressDialog.dismiss();
                    }
                    catch (Exception e)
                    {
                        e.getMessage();
                    }
                }
            }

            super.onPostExecute(result1);
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();

            // Runs on the main thread before the background fetch, so the dialog exists by the
            // time onPostExecute closes it.
            this.progressDialog = DialogHelper.createIndeterminateProgressDialog(getActivity(),
                    getString(R.string.animeReviews_Loading));
            this.progressDialog.show();
        }
    }
}
