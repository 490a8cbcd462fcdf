/*
 * Shows a user's manga history for a source taken from the fragment arguments, loading it off the
 * main thread. onCreateView sets up the RecyclerView with an empty history adapter, reads
 * PARAM_SOURCE and PARAM_USER, and then calls refresh. refresh starts a LoadAsyncTask on the
 * thread pool executor. The task shows a progress dialog, then fetches the history in the
 * background, but only when the device is online and the source is MY_ANIME_LIST. Back on the main
 * thread, it replaces the adapter's list in place, toggles the empty view and reports errors.
 * onResume adjusts the hosting MainActivity's swipe refresh, navigation view and subtitle.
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
import net.melvono.kamuy.adapter.RecyclerViewMangaHistoryAdapter;
import net.melvono.kamuy.bean.MangaHistoryBean;
import net.melvono.kamuy.provider.MyAnimeListProvider;
import net.melvono.kamuy.widget.SpacesItemDecoration;

public class MangaHistoryListFragment extends Fragment implements IRefreshable, ITitle {

    //Parameters
    public Constants.Source source;
    public String userName;

    //UI
    public RecyclerView recyclerView;
    public View emptyView;

    @Override
    public void refresh(boolean forceRefresh) {
        // Each call starts a separate task. source is passed as the task's single parameter and is
        // read there as params[0].
        new LoadAsyncTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, source);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stops early when the fragment is detached, the activity is finishing, or the host is
        // another activity type, because the cast below requires a MainActivity.
        if(getActivity() == null || getActivity().isFinishing() || !(getActivity() instanceof MainActivity)) {
            return;
        }
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.swipeRefreshLayout.setEnabled(true);
        mainActivity.showNavigationView(false);
        mainActivity.getSupportActionBar().setSubtitle(getResources().getString(R.string.fragment_sub_title_user_manga_history, userName));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manga_history_list, container, false);

        emptyView = view.findViewById(R.id.emptyView);

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new SpacesItemDecoration(getActivity(), 4));
        // The adapter starts with an empty list; 50 is only the initial capacity. onPostExecute
        // later fills the adapter's histories list in place, so this adapter instance is kept for
        // the fragment's view lifetime.
        recyclerView.setAdapter(new RecyclerViewMangaHistoryAdapter(new ArrayList<>(50)));

        Bundle args = getArguments();
        // getArguments must be non-null here and carry these keys. The fragment has to be created
        // with arguments.
        source = Constants.Source.getSourceFromCode(args.getString("PARAM_SOURCE"));
        userName = args.getString("PARAM_USER");

        // Must run after source and userName are set, because the task reads both fields.
        refresh(true);

        return view;
    }

    /**
     * Returns 1 on success. Returns -1 when offline, when the source is not MY_ANIME_LIST, or when
     * the fetch throws IOException; in those cases items stays null.
     */
    public class LoadAsyncTask extends AsyncTask<Constants.Source, Void, Integer> {

        /**
         * A null value tells onPostExecute to leave the displayed list untouched.
         */
        public ArrayList<MangaHistoryBean> items = null;
        public Dialog progressDialog;
        public Context context;

        public LoadAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        public Integer doInBackground(Constants.Source... params) {
            if (!Utils.isOnline(context)) {
                return -1;
            }

            // Any other source skips the fetch and ends with -1.
            if (params[0] == Constants.Source.MY_ANIME_LIST) {
                try {
                    items = MyAnimeListProvider.getMangaHistory(userName);
                    return 1;
                } catch (IOException e) {
                    e.getMessage();
                }
            }

            return -1;
        }

        @Override
        public void onPostExecute(Integer result) {
            // The list is updated only when items were loaded and the view still holds the
            // expected adapter. recyclerView can be null if the view was destroyed while the fetch
            // ran.
            if (items != null && MangaHistoryListFragment.this.recyclerView != null && MangaHistoryListFragment.this.recyclerView.getAdapter() != null
                    && MangaHistoryListFragment.this.recyclerView.getAdapter() instanceof RecyclerViewMangaHistoryAdapter) {
                ((RecyclerViewMangaHistoryAdapter) MangaHistoryListFragment.this.recyclerView.getAdapter()).histories.clear();
                ((RecyclerViewMangaHistoryAdapter) MangaHistoryListFragment.this.recyclerView.getAdapter()).histories.addAll(items);
                MangaHistoryListFragment.this.recyclerView.getAdapter().notifyDataSetChanged();
                // The empty view appears only after a successful fetch that returned zero entries;
                // after a failure its visibility is left as it was.
                emptyView.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
            }

            if (result == null) {
                Utils.showMessage(context, R.string.error_msg_no_result);
            } else if (result.equals(-1)) {
                // The retry action calls refresh again, which starts a fresh task with a new
                // progress dialog.
                Utils.showMessage(context, R.string.error_msg_connection_error, R.string.fragment_action_retry, v -> refresh(true));
            } else if (result.equals(-2)) {
                Utils.showMessage(context, R.string.error_msg_no_result);
            }

            // context is cast to Activity, so the task must be built with an activity context. The
            // dialog is not dismissed over a finishing activity, and any exception from dismiss is
            // swallowed.
            if (this.context != null && !((Activity) context).isFinishing() && this.progressDialog.isShowing()) {
                try {
                    this.progressDialog.dismiss();
                } catch (Exception e) {
                    e.getMessage();
                }
            }
            super.onPostExecute(result);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The dialog is created on the main thread before doInBackground runs, so
            // progressDialog is set by the time onPostExecute checks it.
            progressDialog = DialogHelper.createIndeterminateProgressDialog(MangaHistoryListFragment.this.getActivity(),
                    MangaHistoryListFragment.this.getString(R.string.activity_info_message_fetching_manga_history));
            progressDialog.show();
        }
    }

}
