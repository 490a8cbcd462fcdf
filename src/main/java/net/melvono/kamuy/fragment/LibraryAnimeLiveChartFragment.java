/*
 * Shows the user's LiveChart anime library as five swipeable status pages (all, watching, plan to
 * watch, skipping, completed), each a grid RecyclerView filled from one shared LibraryAnimeBean.
 * LoadAsyncTask syncs online when the source is LIVECHART and credentials are stored, or falls
 * back to the local DbManager cache, then calls applyLibrary to build or update the pager.
 * LibraryPagerAdapter keeps the live page views in pageViews so the grid toggle, applyLibrary and
 * onPause can reach them. onPause saves each page's scroll position into the fragment arguments,
 * and instantiateItem restores it once. A search action offers live suggestions through a custom
 * cursor, and a bus listener registered between onResume and onPause reloads from cache when a
 * RefreshLibraryEvent arrives.
 */
package net.melvono.kamuy.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.l4digital.fastscroll.FastScrollRecyclerView;
import com.l4digital.fastscroll.FastScroller;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.DbManager;
import net.melvono.kamuy.DialogHelper;
import net.melvono.kamuy.HtmlCompat;
import net.melvono.kamuy.R;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.activity.MainActivity;
import net.melvono.kamuy.adapter.RecyclerViewLibraryAnimeAdapter;
import net.melvono.kamuy.bean.AnimeBean;
import net.melvono.kamuy.bean.AnimeDetailBean;
import net.melvono.kamuy.bean.LibraryAnimeBean;
import net.melvono.kamuy.bean.LibraryAnimeDetailBean;
import net.melvono.kamuy.event.RefreshLibraryEvent;
import net.melvono.kamuy.provider.LiveChartProvider;
import net.melvono.kamuy.widget.ISlidingTabIcon;
import net.melvono.kamuy.widget.SlidingTabLayout;
import net.melvono.kamuy.widget.SlidingTabStrip;
import net.melvono.kamuy.widget.SpacesItemDecoration;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * User's anime library (LiveChart).
 */
public class LibraryAnimeLiveChartFragment extends Fragment implements IRefreshable, ITitle, IChanged {

    /**
     * Last loaded library. It is kept on the fragment, so a recreated view reuses it instead of
     * reloading. LibraryPagerAdapter.getAnimesByStatus reads it and needs it non-null.
     */
    public LibraryAnimeBean library;
    public TextView messageView;
    public ViewPager viewPager;
    public SlidingTabLayout tabLayout;
    /**
     * Parsed from the PARAM_SOURCE argument in onCreateView. It decides whether search is shown,
     * whether the loader tries an online sync, and which cached rows are read.
     */
    public Constants.Source source;
    /**
     * Set in onPrepareOptionsMenu only when the source is searchable; the suggestion click
     * listener reads its adapter.
     */
    public SearchView searchView;

    @Override
    public void onCreateOptionsMenu(final Menu menu, final android.view.MenuInflater inflater) {
        inflater.inflate(R.menu.library_option_menu, menu);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The menu callbacks below only run once the fragment declares it takes part in the
        // options menu.
        setHasOptionsMenu(true);
        final View rootView = inflater.inflate(R.layout.fragment_library_anime, container, false);

        this.messageView = rootView.findViewById(R.id.fragment_library_anime_empty);

        this.viewPager = rootView.findViewById(R.id.fragment_library_anime_pager);
        this.tabLayout = rootView.findViewById(R.id.fragment_library_anime_tabs);
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    // Each selected page index is stored, so the next visit and applyLibrary
                    // reopen the same tab.
                    PreferenceManager.getDefaultSharedPreferences(activity).edit()
                            .putInt("SETTINGS_LIBRARY_ANIME_LIVECHART_DEFAULT", position).commit();
                }
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
                if (getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof MainActivity) {
                    final MainActivity mainActivity = (MainActivity) getActivity();
                    // Pull-to-refresh is enabled only while the pager is idle, so a horizontal
                    // drag or settle cannot start a refresh.
                    mainActivity.swipeRefreshLayout.setEnabled(state == ViewPager.SCROLL_STATE_IDLE);
                }
            }

            @Override
            public void onPageScrolled(int p1, float p2, int p3) {
            }
        });
        this.viewPager.setCurrentItem(PreferenceManager
                .getDefaultSharedPreferences(this.getActivity())
                .getInt("SETTINGS_LIBRARY_ANIME_LIVECHART_DEFAULT", 0));
        // getArguments() must be non-null here; onPause and instantiateItem also keep scroll
        // positions in this same bundle.
        this.source = Constants.Source.getSourceFromCode(this.getArguments().getString("PARAM_SOURCE"));

        // On first creation the library is loaded with a full pager build. A view recreated after
        // a load rebuilds the pager from the kept bean without reloading.
        if (this.library == null) {
            this.refresh(true, false);
        } else {
            this.applyLibrary(this.library, true);
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.menuLibraryGrid) {
            // Cycles the column count by doubling the stored value: 1 becomes 2, 2 becomes 4, and
            // 4 gives 8, which wraps back to 1.
            int mod = PreferenceManager.getDefaultSharedPreferences(this.getActivity())
                    .getInt("settings_library_anime_grid", 1) * 2;
            mod = mod > 4 ? 1 : mod;
            PreferenceManager.getDefaultSharedPreferences(this.getActivity()).edit()
                    .putInt("settings_library_anime_grid", mod).commit();
            // After the change, the icon and title advertise the next step of the cycle.
            this.updateGridIcon(this.getActivity(), item);

            LibraryPagerAdapter pagerAdapter = (LibraryPagerAdapter) this.viewPager.getAdapter();
            // Only pages that are currently instantiated are updated in place; pages built later
            // read the new preference in instantiateItem.
            for (Map.Entry<Integer, View> pageView : pagerAdapter.pageViews.entrySet()) {
                final RecyclerView recyclerView = pageView.getValue().findViewById(R.id.libraryRecyclerView);
                ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(mod);
                ((RecyclerViewLibraryAnimeAdapter) recyclerView.getAdapter()).setListMode(this.getContext(), mod);
                ((RecyclerViewLibraryAnimeAdapter) recyclerView.getAdapter()).notifyDataSetChanged();
            }
        }
        // Returns false even when the grid item was handled.
        return false;
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume.
        if (this.busListener != null && this.getActivity() != null) {
            EventBus.getDefault().unregister(this.busListener);
        }

        if (this.viewPager != null && this.viewPager.getAdapter() != null) {
            LibraryPagerAdapter pagerAdapter = (LibraryPagerAdapter) this.viewPager.getAdapter();

            // Each entry becomes "index/offset": the first visible adapter position and the top of
            // its view in pixels. For example, item 12 whose row starts 40 px above the list top
            // saves "12/-40".
            Map<Integer, String> positions = new HashMap<>(3);
            if (pagerAdapter != null && pagerAdapter.pageViews != null && !pagerAdapter.pageViews.isEmpty()) {
                for (Map.Entry<Integer, View> pageView : pagerAdapter.pageViews.entrySet()) {
                    final Integer pagerPosition = pageView.getKey();
                    final RecyclerView recyclerView = pageView.getValue().findViewById(R.id.libraryRecyclerView);
                    // GridLayoutManager extends LinearLayoutManager, so grid pages pass this
                    // check.
                    if (recyclerView.getLayoutManager() != null && recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        final int position = linearLayoutManager.findFirstVisibleItemPosition();
                        final View field = linearLayoutManager.findViewByPosition(position);
                        positions.put(pagerPosition, position + "/" + (field == null ? 0 : (int) field.getY()));
                    }
                }
            }

            // We remove all previous position parameters.
            for (String key : new HashSet<>(this.getArguments().keySet())) {
                // Clearing old keys first means a page that is no longer instantiated gets no
                // outdated position restored.
                if (key.startsWith("RecyclerViewPosition-")) {
                    this.getArguments().remove(key);
                }
            }
            // And we put only filled ones.
            for (Map.Entry<Integer, String> entry : positions.entrySet()) {
                // instantiateItem reads and removes this key the next time that page is built.
                this.getArguments().putString("RecyclerViewPosition-" + entry.getKey(), entry.getValue());
            }
        }

        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // Search
        if (this.source.searchable) {
            final MenuItem searchItem = menu.findItem(R.id.menuSearch);
            searchItem.setVisible(true);
            this.searchView = (SearchView) searchItem.getActionView();
            this.searchView.setMaxWidth(Integer.MAX_VALUE);
            // Suggestions come from SearchSuggestionsAdapter, whose filter runs a LiveChart search
            // for each typed query.
            this.searchView.setSuggestionsAdapter(new SearchSuggestionsAdapter(this.getActivity()));
            this.searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

                @Override
                public boolean onSuggestionSelect(final int position) {
                    // Returning false leaves keyboard selection to the SearchView default
                    // behaviour.
                    return false;
                }

                @Override
                public boolean onSuggestionClick(final int position) {
                    if (LibraryAnimeLiveChartFragment.this.searchView.getSuggestionsAdapter() != null) {
                        // The item is the suggestion cursor moved to the clicked row, so the
                        // getString calls read that row by column index as mapped in
                        // SuggestionsCursor.getString.
                        final Object itemObj = LibraryAnimeLiveChartFragment.this.searchView.getSuggestionsAdapter().getItem(position);
                        if (itemObj != null) {
                            final Cursor item = (Cursor) itemObj;
                            final String animeId = item.getString(1);
                            final String animeName = item.getString(2);
                            // For MY_ANIME_LIST the page address is built from the id; otherwise
                            // the row's column 8 value is used.
                            final String animeUrl = LibraryAnimeLiveChartFragment.this.source == Constants.Source.MY_ANIME_LIST
                                    ? "https://myanimelist.net/anime/" + animeId : item.getString(8);
                            final String animeCoverUrl = item.getString(7);

                            // An anonymous HashMap subclass filled in its initializer; these keys
                            // are the parameters the detail fragment is opened with.
                            final HashMap<String, String> params = new HashMap<String, String>(1) {
                                {
                                    this.put("PARAM_SOURCE", LibraryAnimeLiveChartFragment.this.source.code);
                                    this.put("PARAM_ID", animeId);
                                    this.put("PARAM_NAME", animeName);
                                    this.put("PARAM_URL", animeUrl);
                                    this.put("PARAM_COVER_URL", animeCoverUrl);
                                }
                            };
                            if (LibraryAnimeLiveChartFragment.this.getActivity() != null && !LibraryAnimeLiveChartFragment.this.getActivity().isFinishing() && LibraryAnimeLiveChartFragment.this.getActivity() instanceof MainActivity) {
                                ((MainActivity) LibraryAnimeLiveChartFragment.this.getActivity())
                                        .openFragment(AnimeDetailLiveChartFragment.class, null, params);
                            }
                        }
                    }

                    // Collapsing and clearing focus closes the search field and keyboard.
                    // Returning true tells SearchView the click was handled, so it skips its own
                    // suggestion behaviour.
                    searchItem.collapseActionView();
                    LibraryAnimeLiveChartFragment.this.searchView.clearFocus();
                    return true;
                }
            });
        }

        // Grid
        final MenuItem gridItem = menu.findItem(R.id.menuLibraryGrid);
        // The grid toggle is offered for every source, unlike search.
        gridItem.setVisible(true);
        this.updateGridIcon(this.getActivity(), gridItem);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (this.getActivity() != null && !this.getActivity().isFinishing() && this.getActivity() instanceof MainActivity) {
            final MainActivity mainActivity = (MainActivity) this.getActivity();
            // Re-enables pull-to-refresh in case a pager drag or fast scroll left it off. It also
            // registers the bus listener that onPause unregisters.
            mainActivity.swipeRefreshLayout.setEnabled(true);
            mainActivity.showNavigationView(true);
            mainActivity.getSupportActionBar()
                    .setSubtitle(this.getActivity() == null ? null : this.getActivity().getString(R.string.label_livechart));
            EventBus.getDefault().register(this.busListener);
        }
    }

    @Override
    public boolean wasUpdated() {
        // Always reports no pending change.
        return false;
    }

    @Override
    public void refresh(final boolean force) {
        // A forced refresh rebuilds the pager and may sync online.
        this.refresh(force, false);
    }

    @Override
    public void resync() {
        // A resync reads the local cache only and updates the existing pages in place.
        this.refresh(false, true);
    }

    public final void updateGridIcon(final Context context, final MenuItem item) {
        // Maps the stored column count to the action for the next cycle step: 1 offers two
        // columns, 2 offers four, and 4 offers the single-column list. Any other value leaves the
        // item unchanged.
        switch (PreferenceManager.getDefaultSharedPreferences(context).getInt("settings_library_anime_grid", 1)) {
            case 1:
                item.setTitle(R.string.action_grid_2columns);
                item.setIcon(R.drawable.ic_action_grid_2_columns);
                break;
            case 2:
                item.setTitle(R.string.action_grid_4columns);
                item.setIcon(R.drawable.ic_action_grid_4_columns);
                break;
            case 4:
                item.setTitle(R.string.action_grid_single_column);
                item.setIcon(R.drawable.ic_action_list);
                break;
        }
    }

    public void refresh(final boolean rebuildPager, final boolean cacheOnly) {
        // Runs on the thread pool executor, so this load does not queue behind other AsyncTasks;
        // the source is the task's only parameter.
        new LoadAsyncTask(this.getActivity(), rebuildPager, cacheOnly).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.source);
    }

    /**
     * Stores the library, then either installs a fresh pager adapter (rebuildPager) or pushes the
     * new lists into the pages already instantiated. It then reselects the saved tab and shows the
     * pager in place of the message view. It must run on the main thread after the view is
     * created.
     */
    public final void applyLibrary(final LibraryAnimeBean myLibrary, final boolean rebuildPager) {
        this.library = myLibrary;

        if (rebuildPager) {
            final LibraryPagerAdapter adapter = new LibraryPagerAdapter();
            this.viewPager.setAdapter(adapter);
            this.tabLayout.setViewPager(this.viewPager);
            final SlidingTabStrip tabStrip = this.tabLayout.tabStrip;
            // White indicator and no dividers; the invalidate call redraws the strip with them.
            tabStrip.customTabColorizer = new SlidingTabLayout.TabColorizer() {

                @Override
                public int getIndicatorColor(final int position) {
                    return Color.WHITE;
                }

                @Override
                public int getDividerColor(final int position) {
                    return 0;
                }

            };
            tabStrip.invalidate();
        } else if (this.viewPager != null && this.viewPager.getAdapter() != null && this.viewPager.getAdapter() instanceof PagerAdapter) {
            ((PagerAdapter) this.viewPager.getAdapter()).notifyDataSetChanged();
            // Re-binding the tab layout refreshes the tab titles, whose counts come from the new
            // library.
            this.tabLayout.setViewPager(this.viewPager);

            LibraryPagerAdapter pagerAdapter = (LibraryPagerAdapter) this.viewPager.getAdapter();
            // Each live page's adapter list is replaced with the filtered list for its tab, and
            // the list or the empty view is shown depending on the new count.
            for (Map.Entry<Integer, View> pageView : pagerAdapter.pageViews.entrySet()) {
                ArrayList<LibraryAnimeDetailBean> animes = pagerAdapter.getAnimesByStatus(pageView.getKey());
                final RecyclerView recyclerView = pageView.getValue().findViewById(R.id.libraryRecyclerView);
                final View emptyView = pageView.getValue().findViewById(R.id.libraryEmptyView);
                ((RecyclerViewLibraryAnimeAdapter) recyclerView.getAdapter()).animes.clear();
                ((RecyclerViewLibraryAnimeAdapter) recyclerView.getAdapter()).animes.addAll(animes);
                ((RecyclerViewLibraryAnimeAdapter) recyclerView.getAdapter()).notifyDataSetChanged();
                recyclerView.setVisibility(recyclerView.getAdapter().getItemCount() > 0 ? View.VISIBLE : View.GONE);
                emptyView.setVisibility(recyclerView.getAdapter().getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }
        }

        // Read before the page changes below, because onPageSelected overwrites this preference
        // with every page it selects.
        final int current = PreferenceManager.getDefaultSharedPreferences(this.getActivity())
                .getInt("SETTINGS_LIBRARY_ANIME_LIVECHART_DEFAULT", 0);
        // The tab strip's horizontal scroll is saved and restored, so the page jumps do not move
        // the visible tabs.
        final int scrollX = this.tabLayout.getScrollX();
        // Moves first to page 0 or 1, whichever is not current, so the next call changes the page
        // even when the stored index equals the current one. Selection callbacks then fire and the
        // stored index is written back. Example: current 0 and stored 0 goes 0 to 1 to 0.
        this.viewPager.setCurrentItem(this.viewPager.getCurrentItem() > 0 ? 0 : 1);
        this.viewPager.setCurrentItem(current);
        this.tabLayout.setScrollX(scrollX);

        this.messageView.setVisibility(View.GONE);
        this.viewPager.setVisibility(View.VISIBLE);
        this.tabLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Registered in onResume and unregistered in onPause. A RefreshLibraryEvent, delivered on the
     * main thread, triggers a cache-only reload that updates the pages in place.
     */
    public final Object busListener = new Object() {
        @SuppressWarnings("unused")
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMessageEvent(final RefreshLibraryEvent event) {
            LibraryAnimeLiveChartFragment.this.refresh(false, true);
        }
    };

    /**
     * Loads the library off the main thread behind a progress dialog and reports through
     * doInBackground's return value: 1 for success, -1 when the sync was not done or failed, -2
     * when LiveChart credentials are missing. The loaded bean travels separately in the result
     * field. onPostExecute hands it, or an empty library, to applyLibrary.
     */
    public class LoadAsyncTask extends AsyncTask {

        public Dialog progressDialog;
        /**
         * Loaded library; stays null when neither the online sync nor the cache produced one.
         */
        public LibraryAnimeBean result = null;
        public boolean rebuildPager;
        public boolean cacheOnly;
        /**
         * The activity at construction time; onPostExecute casts it to Activity before dismissing
         * the dialog.
         */
        public Context context;

        public LoadAsyncTask(final Context context, final boolean rebuildPager, final boolean cacheOnly) {
            this.context = context;
            this.rebuildPager = rebuildPager;
            this.cacheOnly = cacheOnly;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            this.progressDialog = DialogHelper.createIndeterminateProgressDialog(
                    LibraryAnimeLiveChartFragment.this.getActivity(), LibraryAnimeLiveChartFragment.this.getString(R.string.msg_loading_please_wait_progress));
            this.progressDialog.show();
        }

        @Override
        public Object doInBackground(final Object... params) {
            final Constants.Source mySource = (Constants.Source) params[0];
            Integer result = -1;
            // A cache-only request or no connection skips the network entirely, leaving the code
            // at -1 so the cache branch runs.
            final boolean online = !this.cacheOnly && Utils.isOnline(this.context);

            // Other sources never sync here and also fall through to the cache with -1.
            if (online && mySource == Constants.Source.LIVECHART) {
                final String userName = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_LIVECHART_USER", null);
                final String passwordHash = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_LIVECHART_PASSWORD", null);
                final String userId = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_LIVECHART_USER_ID", null);

                // All three stored values are required. If any is missing the code becomes -2,
                // which skips the cache and ends with an empty library and an error message.
                if (userName != null && userId != null && passwordHash != null) {
                    try {
                        this.result = LiveChartProvider.getLibraryAnime(this.context, userId, userName, passwordHash);
                        result = 1;
                    } catch (final IOException e) {
                        // A network failure drops back to -1, so the cached library is used
                        // instead.
                        result = -1;
                        e.getMessage();
                    }
                } else {
                    result = -2;
                }
            }

            // If we couldn't sync, we try to load from cache.
            if (result.equals(-1)) {
                // The database is opened only for this read and closed again. If anything throws,
                // the code stays -1 and the result field is left as it was.
                final DbManager db = new DbManager(this.context);
                try {
                    db.open();
                    this.result = db.getLibraryAnime(mySource);
                    db.close();

                    // A cache-only load that did not fail counts as success, so no sync-failed
                    // message follows. A failed online attempt stays -1 even when the cache
                    // loaded, and the user is still offered a retry.
                    if (this.cacheOnly) {
                        result = 1;
                    }
                } catch (final Exception e) {
                    // Closes the connection only if it is still open. The exception is not
                    // reported, so the user sees the sync-failed message with its retry action.
                    if (db.isOpen()) {
                        db.close();
                    }
                }
            }

            return result;
        }

        @Override
        public void onPostExecute(final Object result) {
            final Integer resultCode = (Integer) result;
            // The library is applied only while the fragment is attached. A null result becomes an
            // empty library stamped with the current time, so the pages show their empty views.
            if (LibraryAnimeLiveChartFragment.this.isAdded()) {
                LibraryAnimeLiveChartFragment.this.applyLibrary(
                        this.result == null ? new LibraryAnimeBean(LibraryAnimeLiveChartFragment.this.source, Calendar.getInstance().getTime(),
                                new ArrayList<LibraryAnimeDetailBean>(0)) : this.result, this.rebuildPager);
            }
            // These branches follow doInBackground's codes; code 1 shows no message.
            if (resultCode == null) {
                Utils.showMessage(this.context, R.string.error_loading);
            } else if (resultCode.equals(-1)) {
                Utils.showMessage(this.context, R.string.msg_sync_failed, R.string.action_retry, (v) -> {
                    // Retry always asks for an online attempt and keeps this task's rebuild
                    // choice.
                    LibraryAnimeLiveChartFragment.this.refresh(this.rebuildPager, false);
                });
            } else if (resultCode.equals(-2)) {
                Utils.showMessage(this.context, R.string.error_loading);
            }

            // The dialog is dismissed only while the activity is still alive and the dialog is
            // showing; an exception from dismiss is caught.
            if (this.context != null && !((Activity) this.context).isFinishing() && this.progressDialog.isShowing()) {
                try {
                    this.progressDialog.dismiss();
                } catch (final Exception e) {
                    e.getMessage();
                }
            }
            super.onPostExecute(resultCode);
        }
    }

    /**
     * Cursor adapter behind the SearchView suggestions. Its filter query provider builds a
     * SuggestionsCursor for each typed constraint, and newView and bindView turn each row into a
     * suggestion item.
     */
    public class SearchSuggestionsAdapter extends CursorAdapter {

        /**
         * Column order matters: the cursor getters and the click handler address columns by index,
         * and CursorAdapter requires the _id column.
         */
        public final String[] columnNames = new String[]{
                "_id", "id", "name", "episodes", "synopsis", "type", "status", "coverUrl", "url"};

        public SearchSuggestionsAdapter(final Context context) {
            super(context, null, 0);
            // The adapter's filter calls this provider with the query text and swaps in the
            // returned cursor.
            this.setFilterQueryProvider((constraint) -> {
                return new SuggestionsCursor(constraint);
            });
        }

        /**
         * In-memory read-only cursor over the results of one LiveChart search. Only the typed
         * getters that bindView and the click handler use are implemented; the others throw.
         */
        public class SuggestionsCursor extends AbstractCursor {

            public ArrayList<AnimeDetailBean> animes;

            public SuggestionsCursor(final CharSequence constraint) {
                super();
                // Searches only for the LiveChart source with a non-blank query; otherwise animes
                // stays null and the cursor has no rows. A failed search gives an empty list.
                if (Constants.Source.LIVECHART == LibraryAnimeLiveChartFragment.this.source && constraint != null && constraint.toString().trim().length() > 0) {
                    try {
                        // The network call happens in the constructor, so it runs on whatever
                        // thread the filter calls the provider from.
                        this.animes = LiveChartProvider.searchAnime(constraint.toString().trim());
                    } catch (final IOException e) {
                        this.animes = new ArrayList<>(0);
                    }
                }
            }

            @Override
            public int getCount() {
                // A null list counts as zero rows.
                return this.animes == null ? 0 : this.animes.size();
            }

            @Override
            public String[] getColumnNames() {
                return SearchSuggestionsAdapter.this.columnNames;
            }

            @Override
            public String getString(int column) {
                String result = null;

                // Columns by index: 1 is the id, 2 the title, 4 the synopsis, 5 the season, 6 the
                // status, 7 the type field and 8 the image URL. Columns 0 and 3 are served by
                // getLong and getInt.
                switch (column) {
                    case 1:
                        result = this.animes.get(this.getPosition()).animeId;
                        break;
                    case 2:
                        result = ((AnimeBean) this.animes.get(this.getPosition())).title;
                        break;
                    case 4:
                        result = this.animes.get(this.getPosition()).synopsis;
                        break;
                    case 5:
                        result = ((AnimeBean) this.animes.get(this.getPosition())).season;
                        break;
                    case 6:
                        result = this.animes.get(this.getPosition()).animeStatus;
                        break;
                    case 7:
                        result = ((AnimeBean) this.animes.get(this.getPosition())).type;
                        break;
                    case 8:
                        result = ((AnimeBean) this.animes.get(this.getPosition())).imageUrl;
                        break;
                    default:
                        throw new UnsupportedOperationException("unimplemented");
                }

                return result;
            }

            @Override
            public int getInt(int column) {
                int result;

                switch (column) {
                    case 3:
                        // An unknown episode count becomes 0, which bindView shows as "?".
                        result = this.animes.get(this.getPosition()).episodes == null ? 0 : this.animes.get(this.getPosition()).episodes;
                        break;
                    default:
                        throw new UnsupportedOperationException("unimplemented");
                }

                return result;
            }

            @Override
            public long getLong(int column) {
                long result;

                switch (column) {
                    case 0:
                        // The _id row id is the hash of the anime id, so equal ids give equal row
                        // ids.
                        result = this.animes.get(this.getPosition()).animeId.hashCode();
                        break;
                    default:
                        throw new UnsupportedOperationException("unimplemented");
                }

                return result;
            }

            @Override
            public short getShort(int column) {
                throw new UnsupportedOperationException("unimplemented");
            }

            @Override
            public float getFloat(int column) {
                throw new UnsupportedOperationException("unimplemented");
            }

            @Override
            public double getDouble(int column) {
                throw new UnsupportedOperationException("unimplemented");
            }

            @Override
            public boolean isNull(int column) {
                // Always non-null, so callers read getString and getInt directly.
                return false;
            }
        }

        @Override
        public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.layout_search_suggestion_anime, parent, false);
        }

        @Override
        public void bindView(View view, final Context context, final Cursor cursor) {
            final String name = cursor.getString(2);
            // getInt returns a primitive, so episodes is never null here; 0 is the unknown case.
            Integer episodes = cursor.getInt(3);
            final String synopsis = cursor.getString(4);
            final String type = cursor.getString(5);
            final String status = cursor.getString(6);

            // Example: column 5 "A", status "Airing" and 12 episodes give "A - Airing - 12
            // episodes". With no status and 0 episodes the text is "A - ? episodes".
            String info = type;
            info += status == null ? "" : " - " + status;
            info += " - ";
            info += episodes == null || episodes.equals(0) ? "?" : episodes.toString();
            info += " episodes";

            ((TextView) view.findViewById(R.id.suggestionAnimeName)).setText(name);
            ((TextView) view.findViewById(R.id.suggestionAnimeInfo)).setText(info);
            ((TextView) view.findViewById(R.id.suggestionAnimeSynopsis))
                    .setText(synopsis != null ? HtmlCompat.fromHtml(synopsis) : "");

            final AnimeBean anime = new AnimeDetailBean();
            anime.source = LibraryAnimeLiveChartFragment.this.source;
            anime.animeId = cursor.getString(1);
            anime.type = cursor.getString(7);

            // The column 7 value, kept in anime.type, is the address Picasso loads as the
            // suggestion image. It is decoded as RGB_565, which uses half the memory per pixel of
            // ARGB_8888, then fitted and center-cropped, with a broken-image placeholder. A null
            // value skips loading.
            if (anime.type != null) {
                Picasso.get()
                        .load(anime.type)
                        .config(Bitmap.Config.RGB_565)
                        .placeholder(R.drawable.ic_action_image_broken)
                        .fit()
                        .centerCrop()
                        .into((ImageView) view.findViewById(R.id.suggestionAnimeImage));
            }
        }
    }

    /**
     * Five fixed pages, one per status filter. pageViews maps each instantiated position to its
     * root view and drops pages as they are destroyed, so callers only see live pages.
     */
    public class LibraryPagerAdapter extends PagerAdapter implements ISlidingTabIcon {

        public HashMap<Integer, View> pageViews = new HashMap<>(6);

        public LibraryPagerAdapter() {
            super();
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            final View pageView = LibraryAnimeLiveChartFragment.this.getActivity().getLayoutInflater()
                    .inflate(R.layout.fragment_library_anime_page, container, false);
            final RecyclerView recyclerView = pageView.findViewById(R.id.libraryRecyclerView);
            recyclerView.setHasFixedSize(true);
            // The span count comes from the grid preference (1, 2 or 4), and the adapter's list
            // mode is set to match.
            final int column = PreferenceManager.getDefaultSharedPreferences(LibraryAnimeLiveChartFragment.this.getActivity()).getInt("settings_library_anime_grid", 1);
            recyclerView.setLayoutManager(new GridLayoutManager(LibraryAnimeLiveChartFragment.this.getActivity(), column));
            recyclerView.addItemDecoration(new SpacesItemDecoration(LibraryAnimeLiveChartFragment.this.getActivity(), 4));
            // Each page gets its own filtered copy of the library list.
            final ArrayList<LibraryAnimeDetailBean> animes = this.getAnimesByStatus(position);
            RecyclerViewLibraryAnimeAdapter adapter = new RecyclerViewLibraryAnimeAdapter(animes, position);
            adapter.setListMode(LibraryAnimeLiveChartFragment.this.getContext(), column);
            recyclerView.setAdapter(adapter);

            ((FastScrollRecyclerView) recyclerView).setFastScrollEnabled(true);
            ((FastScrollRecyclerView) recyclerView).setFastScrollListener(new FastScroller.FastScrollListener() {
                // Pull-to-refresh is disabled while the fast-scroll thumb is dragged and
                // re-enabled on release.
                @Override
                public void onFastScrollStart(final FastScroller fastScroller) {
                    final Activity activity = LibraryAnimeLiveChartFragment.this.getActivity();
                    if (activity != null && !activity.isFinishing() && activity instanceof MainActivity) {
                        final MainActivity mainActivity = (MainActivity) activity;
                        mainActivity.swipeRefreshLayout.setEnabled(false);
                    }
                }

                @Override
                public void onFastScrollStop(final FastScroller fastScroller) {
                    final Activity activity = LibraryAnimeLiveChartFragment.this.getActivity();
                    if (activity != null && !activity.isFinishing() && activity instanceof MainActivity) {
                        final MainActivity mainActivity = (MainActivity) activity;
                        mainActivity.swipeRefreshLayout.setEnabled(true);
                    }
                }
            });
            // An empty page shows the empty view instead of the list.
            recyclerView.setVisibility(adapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
            pageView.findViewById(R.id.libraryEmptyView).setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);

            // A position saved by onPause is applied once and removed, so a later rebuild of the
            // same page starts at the top. Example: "12/-40" scrolls item 12 into view with its
            // top 40 px above the list edge.
            if (LibraryAnimeLiveChartFragment.this.getArguments().containsKey("RecyclerViewPosition-" + position)) {
                final String position_ = LibraryAnimeLiveChartFragment.this.getArguments().getString("RecyclerViewPosition-" + position);
                LibraryAnimeLiveChartFragment.this.getArguments().remove("RecyclerViewPosition-" + position);

                if (position_ != null) {
                    final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    final String[] splits = position_.split("/");
                    // Malformed values are ignored: a value that does not split into two parts is
                    // skipped, and a parse error is caught.
                    if (splits.length == 2) {
                        try {
                            linearLayoutManager.scrollToPositionWithOffset(
                                    Integer.parseInt(splits[0]),
                                    Integer.parseInt(splits[1]));
                        } catch (final Exception e) {
                            e.getMessage();
                        }
                    }
                }
            }

            // Recorded before the view is added, so the grid toggle and applyLibrary can find this
            // page.
            this.pageViews.put(position, pageView);
            container.addView(pageView);
            return pageView;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            container.removeView((View) object);
            // Keeps pageViews limited to the pages the ViewPager still holds.
            this.pageViews.remove(position);
        }

        @Override
        public int getCount() {
            // The page count is fixed; getPageIcon, getPageTitle and getAnimesByStatus handle
            // positions 0 to 4.
            return 5;
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            // instantiateItem returns the page view itself as the key object.
            return object == view;
        }

        /**
         * Icons for the sliding tab layout; an unknown position gives 0.
         */
        @Override
        public int getPageIcon(final int position) {
            int result = 0;

            switch (position) {
                case 0:
                    result = R.drawable.ic_activity;
                    break;
                case 1:
                    result = R.drawable.ic_action_play;
                    break;
                case 2:
                    result = R.drawable.ic_action_clock;
                    break;
                case 3:
                    result = R.drawable.ic_action_skip;
                    break;
                case 4:
                    result = R.drawable.ic_action_check;
                    break;
            }

            return result;
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            CharSequence title = null;

            switch (position) {
                case 0:
                    title = LibraryAnimeLiveChartFragment.this.getString(R.string.label_all);
                    break;
                case 1:
                    title = LibraryAnimeLiveChartFragment.this.getString(R.string.label_watching);
                    break;
                case 2:
                    title = LibraryAnimeLiveChartFragment.this.getString(R.string.label_plan_to_watch);
                    break;
                case 3:
                    title = LibraryAnimeLiveChartFragment.this.getString(R.string.label_skipping);
                    break;
                case 4:
                    title = LibraryAnimeLiveChartFragment.this.getString(R.string.label_completed);
                    break;
            }

            // The tab's entry count is added after two spaces as a smaller superscript. For
            // example, "Watching" with 7 entries renders "Watching  7", with the spans covering
            // the spaces and the digits. An empty tab shows the bare title.
            int count = this.getAnimesByStatus(position).size();
            if (count > 0) {
                SpannableString s = new SpannableString(title + "  " + count);
                s.setSpan(new SuperscriptSpan(), title.length(), s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                s.setSpan(new RelativeSizeSpan(0.9f), title.length(), s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                return s;
            }

            return title;
        }

        /**
         * Position 0 returns every entry; positions 1 to 4 keep the entries whose status equals
         * WATCHING, PLANTOWATCH, SKIPPING or COMPLETED. Each call returns a new list, so adapters
         * can clear and refill it without touching the library.
         */
        public final ArrayList<LibraryAnimeDetailBean> getAnimesByStatus(final int position) {
            Constants.AnimeStatus status = null;

            switch (position) {
                case 0:
                    status = null;
                    break;
                case 1:
                    status = Constants.AnimeStatus.WATCHING;
                    break;
                case 2:
                    status = Constants.AnimeStatus.PLANTOWATCH;
                    break;
                case 3:
                    status = Constants.AnimeStatus.SKIPPING;
                    break;
                case 4:
                    status = Constants.AnimeStatus.COMPLETED;
                    break;
            }

            // Sized for the whole library, which is the upper bound for any filter.
            final ArrayList<LibraryAnimeDetailBean> result = new ArrayList<>(LibraryAnimeLiveChartFragment.this.library.animes.size());

            if (status == null) {
                result.addAll(LibraryAnimeLiveChartFragment.this.library.animes);
            } else {
                for (LibraryAnimeDetailBean anime : LibraryAnimeLiveChartFragment.this.library.animes) {
                    if (anime.status == status) {
                        result.add(anime);
                    }
                }
            }
            return result;
        }
    }
}
