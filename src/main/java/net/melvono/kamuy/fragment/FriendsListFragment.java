/*
 * Lists a user's friends in a RecyclerView, with the source and user name taken from the fragment
 * arguments. Each refresh call starts a new LoadAsyncTask on the thread pool. The task shows a
 * wait dialog and fetches friends only when the source is MyAnimeList. On completion the adapter's
 * list is replaced in place and the empty view is toggled. A failure shows a message with a retry
 * that calls refresh again.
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
import android.widget.TextView;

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
import net.melvono.kamuy.adapter.RecyclerViewFriendAdapter;
import net.melvono.kamuy.bean.FriendBean;
import net.melvono.kamuy.provider.MyAnimeListProvider;
import net.melvono.kamuy.widget.SpacesItemDecoration;

public class FriendsListFragment extends Fragment implements IRefreshable, ITitle {

    public RecyclerView recyclerView;
    public TextView emptyView;

    public Constants.Source source;
    public String userName;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_friends, container, false);

        emptyView = rootView.findViewById(R.id.friendsEmptyView);

        recyclerView = rootView.findViewById(R.id.recyclerView);
        // Tells RecyclerView that content changes don't change its own size, so updates skip a
        // full relayout.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        recyclerView.addItemDecoration(new SpacesItemDecoration(getActivity(), 4));
        // Starts with an empty adapter; onPostExecute later clears and refills the adapter's own
        // friends list instead of replacing the adapter.
        recyclerView.setAdapter(new RecyclerViewFriendAdapter(new ArrayList<>(50)));

        Bundle args = getArguments();
        // Arguments must be set and carry PARAM_SOURCE and PARAM_USER; the user name is read by
        // the task and by the subtitle.
        source = Constants.Source.getSourceFromCode(args.getString("PARAM_SOURCE"));
        userName = args.getString("PARAM_USER");

        // Load
        refresh(true);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof MainActivity) {
            MainActivity a = (MainActivity) getActivity();
            // Pull-to-refresh is enabled here, matching this fragment's refresh method.
            a.swipeRefreshLayout.setEnabled(true);
            a.showNavigationView(false);
            a.getSupportActionBar().setSubtitle(getResources().getString(R.string.activity_profile_friends, userName));
        }
    }

    @Override
    public void refresh(boolean showProgress) {
        // showProgress is not read: every call shows the wait dialog. The thread pool executor
        // lets several loads run at once, each with its own task and dialog.
        new LoadAsyncTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, source);
    }

    public class LoadAsyncTask extends AsyncTask<Constants.Source, Void, Integer> {
        public Context context;
        public Dialog progressDialog;

        /**
         * Stays null unless the fetch succeeds, which is how onPostExecute tells whether to touch
         * the list.
         */
        public ArrayList<FriendBean> friends = null;

        public LoadAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = DialogHelper.createIndeterminateProgressDialog(FriendsListFragment.this.getActivity(), FriendsListFragment.this.getString(R.string.message_wait));
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Constants.Source... arr) {
            int ret = -1;
            if (Utils.isOnline(context)) {
                // Any other source leaves ret at -1 and friends null, so a non-MyAnimeList source
                // keeps the list unchanged and shows the retry message.
                if (arr[0] == Constants.Source.MY_ANIME_LIST) {
                    // MyAnimeList
                    try {
                        friends = MyAnimeListProvider.getFriends(userName);
                        ret = 1;
                    } catch (IOException e) {
                        e.getMessage();
                    }
                }
            }
            return ret;
        }

        @Override
        protected void onPostExecute(final Integer success) {
            // POST
            if (friends != null && recyclerView != null) {
                // The instanceof check also excludes a null adapter before the cast.
                if (recyclerView.getAdapter() != null && recyclerView.getAdapter() instanceof RecyclerViewFriendAdapter) {
                    ((RecyclerViewFriendAdapter) recyclerView.getAdapter()).friends.clear();
                    ((RecyclerViewFriendAdapter) recyclerView.getAdapter()).friends.addAll(friends);
                    recyclerView.getAdapter().notifyDataSetChanged();

                    // A successful but empty result, size 0, shows the empty view; any friends
                    // hide it.
                    emptyView.setVisibility(friends.size() == 0 ? View.VISIBLE : View.GONE);
                }
            }

            // Result codes map to messages: -1 offers a retry that calls refresh(true) again,
            // while null and -2 show a general error; 1 shows nothing.
            if (success == null) {
                Utils.showMessage(context, R.string.message_general_error);
            } else if (success == -1) {
                Utils.showMessage(context, R.string.message_error_getting_info, R.string.button_retry, v -> FriendsListFragment.this.refresh(true));
            } else if (success == -2) {
                Utils.showMessage(context, R.string.message_general_error);
            }

            // The dialog is dismissed only while the activity given at creation is not finishing;
            // an exception from dismiss is caught.
            if (context != null && !((Activity) context).isFinishing()) {
                if (progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (final Exception e) {
                        e.getMessage();
                    }
                }
            }
            super.onPostExecute(success);
        }
    }
}
