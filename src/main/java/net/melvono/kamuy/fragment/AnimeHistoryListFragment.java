/*
 * Shows one user's anime history in a RecyclerView. onCreateView installs an adapter over an empty
 * list, reads the source and user from the arguments, and calls refresh. refresh starts a new
 * LoadAsyncTask, and it also serves as the retry action of the network message. The task checks
 * connectivity, then fetches the history for the MY_ANIME_LIST source on a pool thread. On the
 * main thread it copies the result into the adapter, toggles the empty view, reports errors and
 * closes its progress dialog. onResume enables MainActivity's swipe refresh and shows the user in
 * the subtitle.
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

import java.io.IOException;
import java.util.ArrayList;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.DialogHelper;
import net.melvono.kamuy.R;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.activity.MainActivity;
import net.melvono.kamuy.adapter.RecyclerViewAnimeHistoryAdapter;
import net.melvono.kamuy.bean.AnimeHistoryBean;
import net.melvono.kamuy.provider.MyAnimeListProvider;
import net.melvono.kamuy.widget.SpacesItemDecoration;

public class AnimeHistoryListFragment extends Fragment implements IRefreshable, ITitle {
    public RecyclerView recyclerView;
    public View emptyView;

    public Constants.Source source;
    /**
     * Read by the task's doInBackground through the outer instance and used in the subtitle.
     */
    public String user;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_anime_history_list, container, false);
        emptyView = view.findViewById(R.id.empty);
        recyclerView = view.findViewById(R.id.reyclerview_message_list);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new SpacesItemDecoration(getActivity(), 4));
        // The adapter keeps this list, and onPostExecute refills it in place.
        ArrayList<AnimeHistoryBean> histories = new ArrayList<>(50);
        recyclerView.setAdapter(new RecyclerViewAnimeHistoryAdapter(histories));

        Bundle arguments = getArguments();
        source = Constants.Source.getSourceFromCode(arguments.getString("PARAM_SOURCE"));
        user = arguments.getString("PARAM_USER");

        // Nothing is cached in the fragment, so every view creation fetches again.
        refresh(true);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (getActivity() instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.swipeRefreshLayout.setEnabled(true);
                mainActivity.showNavigationView(false);
                // The user name fills the argument of the nav_history_of format string.
                mainActivity.getSupportActionBar().setSubtitle(getResources().getString(R.string.nav_history_of, user));
            }
        }
    }

    @Override
    public void refresh(boolean loadAll) {
        // Each call builds a new task, because an AsyncTask instance can execute only once; a call
        // made while a load is running starts a second task with its own dialog.
        new LoadAsyncTask(getActivity())
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, source);
    }

    public class LoadAsyncTask extends AsyncTask<Constants.Source, Void, Integer> {
        public Context context;
        public Dialog progressDialog;

        public ArrayList<AnimeHistoryBean> history = null;

        public LoadAsyncTask(Context context) {
            this.context = context;
        }

        // Returns 1 on success, -1 on failure
        @Override
        public Integer doInBackground(Constants.Source... params) {
            Integer returnCode = -1;

            // Offline is checked first and returns -1 without a request.
            if (!Utils.isOnline(context)) {
                return returnCode;
            }
            // Only MY_ANIME_LIST is handled; any other source returns -1.
            if (params[0] == Constants.Source.MY_ANIME_LIST) {
                try {
                    history = MyAnimeListProvider.getAnimeHistory(user);
                    returnCode = 1;
                } catch (IOException e) {
                    // The exception is dropped, so history stays null and the task reports -1.
                    e.getMessage();
                }
            }

            return returnCode;
        }

        @Override
        public void onPostExecute(final Integer result) {
            // The adapter is touched only when a list arrived and the view still holds the
            // expected adapter type.
            if (this.history != null) {
                if (recyclerView != null) {
                    if (recyclerView.getAdapter() != null) {
                        if (recyclerView.getAdapter() instanceof RecyclerViewAnimeHistoryAdapter) {
                            ((RecyclerViewAnimeHistoryAdapter) recyclerView.getAdapter()).histories.clear();
                            ((RecyclerViewAnimeHistoryAdapter) recyclerView.getAdapter()).histories.addAll(history);
                            recyclerView.getAdapter().notifyDataSetChanged();
                            // An empty history (size 0) shows the empty view; any entry hides it.
                            emptyView.setVisibility(history.size() == 0 ? View.VISIBLE : View.GONE);
                        }
                    }
                }
            }
            if (result == null) {
                Utils.showMessage(this.context, R.string.msg_error_load);
            } else if (result.equals(-1)) {
                // -1 covers both the offline case and a failed fetch, and both show the network
                // message; its retry action calls refresh(true), which starts a new task.
                Utils.showMessage(this.context,  R.string.msg_network_not_available, R.string.retry, view -> refresh(true));
            } else if (result.equals(-2)) {
                Utils.showMessage(this.context, R.string.msg_error_load);
            }
            // The dialog is dismissed even while the activity is finishing. The catch covers a dismiss
            // on a window that is already gone.
            if (progressDialog.isShowing()) {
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
            // Attached to the fragment's activity and shown before doInBackground runs.
            progressDialog = DialogHelper.createIndeterminateProgressDialog(AnimeHistoryListFragment.this.getActivity(), AnimeHistoryListFragment.this.getString(R.string.msg_loading));
            progressDialog.show();
        }
    }
}
