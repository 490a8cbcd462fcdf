/*
 * Base fragment that shows a list of anime loaded from one source. The source is named by the
 * PARAM_SOURCE argument. On view creation, it either shows the cached list or starts a load. A
 * subclass supplies the title and a load task. The task runs on the thread pool behind a progress
 * dialog. When the task finishes, any list it loaded goes through onLoadFinished, which caches it
 * and copies it into the adapter. A status code decides which message to show.
 */
package net.melvono.kamuy.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.DialogHelper;
import net.melvono.kamuy.R;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.activity.MainActivity;
import net.melvono.kamuy.adapter.RecyclerViewAnimeAdapter;
import net.melvono.kamuy.bean.AnimeBean;
import net.melvono.kamuy.widget.SpacesItemDecoration;

public abstract class AbstractAnimeListFragment extends Fragment implements IRefreshable, IChanged, ITitle {
    /**
     * Outlives the view, so a rebuilt view can show this list without loading it again.
     */
    public ArrayList<AnimeBean> animes;
    public View emptyView;
    public RecyclerView recyclerView;
    public Constants.Source source;
    /**
     * Set by resync and reported by wasUpdated. It is never reset here.
     */
    public boolean resyncRequested = false;

    /**
     * Called on every refresh. An AsyncTask can only be executed once, so this must return a new
     * instance each time.
     */
    public abstract AbstractLoadAsyncTask getLoadAsyncTask();

    @Override
    @Nullable
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_list_anime, viewGroup, false);
        this.emptyView = view.findViewById(R.id.empty);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        this.recyclerView.addItemDecoration(new SpacesItemDecoration(getActivity(), 4));
        // Starts with an empty adapter list. onLoadFinished fills it later.
        this.recyclerView.setAdapter(new RecyclerViewAnimeAdapter(new ArrayList(50)));
        // getArguments must be non-null and contain PARAM_SOURCE, or this line fails before the
        // view is returned.
        this.source = Constants.Source.getSourceFromCode(getArguments().getString("PARAM_SOURCE"));
        if (this.animes != null) {
            onLoadFinished(this.animes);
        } else {
            refresh(true);
        }
        return view;
    }

    /**
     * Always caches the list. It updates the adapter only when the view exists and the adapter has
     * the expected type, so a load that finishes without a view is kept for the next onCreateView.
     */
    public void onLoadFinished(ArrayList<AnimeBean> list) {
        this.animes = list;
        if (this.recyclerView != null && this.recyclerView.getAdapter() != null && (this.recyclerView.getAdapter() instanceof RecyclerViewAnimeAdapter)) {
            ((RecyclerViewAnimeAdapter) this.recyclerView.getAdapter()).animes.clear();
            ((RecyclerViewAnimeAdapter) this.recyclerView.getAdapter()).animes.addAll(list);
            this.recyclerView.getAdapter().notifyDataSetChanged();
            // 0 is VISIBLE and 8 is GONE: the empty view shows only when the list has no items.
            this.emptyView.setVisibility((list == null || list.size() == 0) ? 0 : 8);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast and the activity calls run only for a live MainActivity host.
        if (getActivity() != null && !getActivity().isFinishing() && (getActivity() instanceof MainActivity)) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.swipeRefreshLayout.setEnabled(true);
            mainActivity.showNavigationView(false);
            mainActivity.getSupportActionBar().setSubtitle(getTitle());
        }
    }

    @Override
    public void refresh(boolean z) {
        // The thread-pool executor lets loads run in parallel. Each call starts a new task, even
        // while an earlier one is still running.
        getLoadAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.source);
    }

    @Override
    public void resync() {
        this.resyncRequested = true;
        // The flag is raised before the load starts, so wasUpdated returns true from this point
        // on.
        refresh(true);
    }

    @Override
    public boolean wasUpdated() {
        return this.resyncRequested;
    }

    /**
     * A subclass's doInBackground is expected to set loadedAnimes and return a status code.
     * onPostExecute maps null and -2 to a network error and -1 to a retry prompt, and shows
     * nothing for any other value.
     */
    public abstract class AbstractLoadAsyncTask extends AsyncTask<Constants.Source, Void, Integer> {
        public Context context;
        public Dialog progressDialog;
        public ArrayList<AnimeBean> loadedAnimes = null;

        public AbstractLoadAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Built from the fragment's activity, not from the context field.
            this.progressDialog = DialogHelper.createIndeterminateProgressDialog(AbstractAnimeListFragment.this.getActivity(), AbstractAnimeListFragment.this.getString(R.string.progress_dialog_synchronizing));
            this.progressDialog.show();
        }

        @Override
        public void onPostExecute(Integer num) {
            // A null result keeps the current list on screen, for example after a failed load.
            if (this.loadedAnimes != null) {
                AbstractAnimeListFragment.this.onLoadFinished(this.loadedAnimes);
            }
            if (num == null) {
                Utils.showMessage(this.context, R.string.message_network_error);
            } else if (num.equals(-1)) {
                // The retry action calls refresh, which starts a new task and a new dialog.
                Utils.showMessage(this.context, R.string.message_last_chance, Integer.valueOf(R.string.text_retry),
                        view -> AbstractAnimeListFragment.this.refresh(true));
            } else if (num.equals(-2)) {
                Utils.showMessage(this.context, R.string.message_network_error);
            }
            // The context must be an Activity for this cast. The dialog is dismissed only while
            // that activity is not finishing, and any failure to dismiss is swallowed.
            if (this.context != null && !((Activity) this.context).isFinishing() && this.progressDialog.isShowing()) {
                try {
                    this.progressDialog.dismiss();
                } catch (Exception e) {
                    e.getMessage();
                }
            }
            super.onPostExecute(num);
        }
    }

    public abstract CharSequence getTitle();
}
