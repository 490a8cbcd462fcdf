/*
 * Shows the user's manga library for one list source in six status tabs, and lets the user filter,
 * sort, search and bulk-remove entries. LoadAsyncTask fetches the library from the source's
 * server, or from the local database when offline or when asked to. It filters and sorts the
 * entries on a worker thread. bindLibrary then stores the result in the libraryManga field and
 * either builds a LibraryPagerAdapter or refreshes the pages that adapter keeps in pageViews.
 * Filter, sort, grid and selected-tab choices live in default SharedPreferences, so changing them
 * means writing the keys and calling refresh. RemoveByStatusesAsyncTask deletes matching entries
 * on the server and then starts a new load, while onPause saves each page's scroll position into
 * the fragment arguments for instantiateItem to restore once.
 */
package net.melvono.kamuy.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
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
import com.squareup.picasso.RequestCreator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.melvono.kamuy.Constants.MangaStatus;
import net.melvono.kamuy.Constants.Source;
import net.melvono.kamuy.DbManager;
import net.melvono.kamuy.DialogHelper;
import net.melvono.kamuy.HtmlCompat;
import net.melvono.kamuy.R;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.activity.MainActivity;
import net.melvono.kamuy.adapter.RecyclerViewLibraryMangaAdapter;
import net.melvono.kamuy.bean.LibraryMangaBean;
import net.melvono.kamuy.bean.LibraryMangaDetailBean;
import net.melvono.kamuy.bean.MangaBean;
import net.melvono.kamuy.bean.MangaDetailBean;
import net.melvono.kamuy.event.RefreshLibraryEvent;
import net.melvono.kamuy.provider.AniListProvider;
import net.melvono.kamuy.provider.AnimePlanetProvider;
import net.melvono.kamuy.provider.KitsuProvider;
import net.melvono.kamuy.provider.MyAnimeListProvider;
import net.melvono.kamuy.widget.ISlidingTabIcon;
import net.melvono.kamuy.widget.KamuyToggleButton;
import net.melvono.kamuy.widget.SlidingTabLayout;
import net.melvono.kamuy.widget.SlidingTabStrip;
import net.melvono.kamuy.widget.SpacesItemDecoration;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fragment holds the state that every task and adapter in this class reads: source picks the
 * provider branch and libraryManga is the data behind all tabs. source must be set in onCreateView
 * before any refresh, menu preparation or search runs.
 */
public class LibraryMangaFragment extends Fragment implements IRefreshable, ITitle, IChanged {
    /**
     * Set from the PARAM_SOURCE argument in onCreateView. It selects the provider branch in the
     * load, remove and search code, and its searchable flag decides whether search and
     * remove-by-status are offered.
     */
    public Source source;
    /**
     * The library currently shown by the pager, replaced only by bindLibrary on the main thread.
     * Its entries list has already been filtered and sorted by the load task, so every tab and the
     * remove-by-status task work from this reduced list.
     */
    public LibraryMangaBean libraryManga;
    public SlidingTabLayout tabLayout;
    public ViewPager viewPager;
    public TextView emptyView;
    /**
     * Assigned in onPrepareOptionsMenu only when the source is searchable; it stays null
     * otherwise.
     */
    public SearchView searchView;

    // EventBus subscriber for library refresh events
    public final Object eventReceiver = new Object()
    {
        // Delivered on the main thread. It reloads from the local database only (offlineOnly true)
        // and passes isLoad false, so the existing pages are updated in place instead of the pager
        // being rebuilt.
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMessageEvent(RefreshLibraryEvent event) {
            // Refresh library
            refresh(false, true);
        }
    };

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragment_library_manga, container, false);
        emptyView = view.findViewById(R.id.text_view_manga_empty);
        viewPager = view.findViewById(R.id.viewpager_library_manga);
        tabLayout = view.findViewById(R.id.tablayout_library_manga);

        // Swipe refresh enabled only while the pager is idle
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Persists the selected tab with commit, which writes synchronously, so the next bind
            // or view creation reopens it. The temporary page switch in bindLibrary also passes
            // through here and overwrites this key, which is why bindLibrary reads it first.
            @Override
            public void onPageSelected(int position) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
                    settings.edit().putInt("SETTINGS_LIBRARY_MANGA_DEFAULT", position).commit();
                }
            }

            // The swipe layout belongs to MainActivity, so nothing happens in another host. The
            // result is true only in SCROLL_STATE_IDLE and false while the pager is dragging or
            // settling.
            @Override
            public void onPageScrollStateChanged(int state) {
                if (getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity)getActivity();
                    mainActivity.swipeRefreshLayout.setEnabled(state == ViewPager.SCROLL_STATE_IDLE);
                }
            }
        });

        // Default open library
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        viewPager.setCurrentItem(settings.getInt("SETTINGS_LIBRARY_MANGA_DEFAULT", 0));

        // Param Source
        Bundle arguments = getArguments();
        // getArguments must be non-null and hold PARAM_SOURCE. The same Bundle is later reused to
        // store per-tab scroll positions in onPause.
        this.source = Source.getSourceFromCode(arguments.getString("PARAM_SOURCE"));

        setHasOptionsMenu(true);

        // When the fragment instance still holds a library (for example when only its view was
        // recreated), that library is bound with isLoad true to build a new pager adapter without
        // any network call. Otherwise a full load with network access starts, and isLoad true
        // makes it build the adapter when done.
        if (this.libraryManga == null) {
            // Load library
            refresh(true, false);
        } else {
            // Bind library
            bindLibrary(this.libraryManga, true);
        }

        return view;
    }

    /**
     * Always reports that nothing changed.
     */
    @Override
    public boolean wasUpdated() {
        return false;
    }

    /**
     * Async task for load library from server or local db
     */
    public class LoadAsyncTask extends AsyncTask<Source, Void, Integer> {

        /**
         * Must be an Activity, because onPostExecute casts it to check isFinishing. refresh passes
         * getActivity() here.
         */
        public Context context;
        public Dialog progressDialog;
        /**
         * Shadows the fragment's libraryManga field. doInBackground fills only this field, and the
         * fragment receives the value in onPostExecute through setLibrary on the main thread.
         */
        public LibraryMangaBean libraryManga = null;
        /**
         * True skips every server call and reads only the local database.
         */
        public boolean offlineOnly;
        /**
         * Forwarded to bindLibrary as isLoad: true creates a new pager adapter, false refreshes
         * the pages already cached.
         */
        public boolean reloadFlag;

        public LoadAsyncTask(Context context, boolean reloadFlag, boolean offlineOnly) {
            this.context = context;
            this.reloadFlag = reloadFlag;
            this.offlineOnly = offlineOnly;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is created on the main thread before the background work starts
            // and is dismissed in onPostExecute.
            progressDialog = DialogHelper.createIndeterminateProgressDialog(LibraryMangaFragment.this.getActivity(), getString(R.string.progress_loading_library));
            progressDialog.show();
        }

        @Override
        public Integer doInBackground(Source... params) {
            // Starts at -1 so that offline mode, no connectivity and an unhandled source all fall
            // through to the local database read below.
            Integer success = -1;

            // Check connectivity
            if (!offlineOnly && Utils.isOnline(context)) {
                // This branch needs only a stored user name to download the list.
                if (params[0] == Source.MY_ANIME_LIST) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                    String username = settings.getString("SETTINGS_SOURCE_MAL_USER", null);

                    // A result of -2 also skips the local database fallback, so libraryManga stays
                    // null and onPostExecute binds an empty library.
                    if (username == null) {
                        success = -2;
                    } else {
                        // Download library from server
                        try {
                            this.libraryManga = MyAnimeListProvider.getLibraryManga(context, username);
                            success = 1;
                        } catch (IOException e) {
                            e.getMessage();
                            success = -1;
                        }
                    }
                } else if (params[0] == Source.KITSU) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                    String user = settings.getString("SETTINGS_SOURCE_KITSU_USER", null);
                    String accessToken = settings.getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                    String refreshToken = settings.getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);

                    if (user == null || accessToken == null || refreshToken == null) {
                        success = -2;
                    } else {
                        // Download library from server
                        try {
                            this.libraryManga = KitsuProvider.getLibraryManga(context, accessToken, refreshToken);
                            success = 1;
                        } catch (IOException e) {
                            e.getMessage();
                            success = -1;
                        }
                    }
                } else if (params[0] == Source.ANILIST) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                    String accessToken = settings.getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                    String anilistId = settings.getString("SETTINGS_SOURCE_ANILIST_USER_ID", null);

                    if (accessToken == null || anilistId == null) {
                        success = -2;
                    } else {
                        // Download library from server
                        try {
                            this.libraryManga = AniListProvider.getLibraryManga(context, accessToken, anilistId);
                            success = 1;
                        } catch (IOException e) {
                            e.getMessage();
                            success = -1;
                        }
                    }
                } else if (params[0] == Source.ANIME_PLANET) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                    String user = settings.getString("SETTINGS_SOURCE_ANIME_PLANET_USER", null);
                    String password = settings.getString("SETTINGS_SOURCE_ANIME_PLANET_PASSWORD", null);

                    if (user == null || password == null) {
                        success = -2;
                    } else {
                        // Download library from server
                        try {
                            this.libraryManga = AnimePlanetProvider.getLibraryManga(context, user, password);
                            success = 1;
                        } catch (IOException e) {
                            e.getMessage();
                            success = -1;
                        }
                    }
                }
            }

            // Download ok?
            if (success.equals(-1)) {

                // No connection or server error, try loading of local db
                DbManager dbManager = new DbManager(context);

                // close is called after a successful read, and in the catch only if the database
                // is still open. Either way the DbManager is closed when the block ends.
                try {
                    dbManager.open();
                    // Even when this read succeeds, success stays -1 unless offlineOnly is set. An
                    // online load that failed therefore still shows the error with a retry action
                    // while the cached library is displayed.
                    libraryManga = dbManager.getLibraryManga(params[0]);
                    dbManager.close();

                    // Is offline mode?
                    if (this.offlineOnly) {
                        // In offline-only mode a local load that did not fail counts as success,
                        // so no error message appears even if the local db returned nothing.
                        success = 1;
                    }
                } catch (Exception e) {
                    // A database failure keeps success at -1, so the retry message appears.
                    // libraryManga keeps whatever value it had, possibly null.
                    if (dbManager.isOpen()) {
                        dbManager.close();
                    }
                }
            }

            // An empty list skips both filtering and sorting. Filtering removes entries from
            // libraryManga.entries itself, so the dropped entries are gone from memory until the
            // next load.
            if (libraryManga != null && libraryManga.entries != null && libraryManga.entries.size() > 0) {

                // Check filters and sort
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                // The name filter, type set and status set are written by the filter dialog. A
                // missing key, an empty string or an empty set each counts as an inactive filter.
                String filterName = settings.getString("SETTINGS_LIBRARY_MANGA_FILTER_NAME", null);
                boolean hasFilterName = (filterName != null && !filterName.isEmpty());

                Set<String> filterTypes = settings.getStringSet("SETTINGS_LIBRARY_MANGA_FILTER_TYPES", null);
                boolean hasFilterTypes = (filterTypes != null && !filterTypes.isEmpty());

                Set<String> filterStatuses = settings.getStringSet("SETTINGS_LIBRARY_MANGA_FILTER_STATUSES", null);
                boolean hasFilterStatuses = (filterStatuses != null && !filterStatuses.isEmpty());

                // An entry is kept only if it passes every active filter. Inactive filters are
                // skipped, and with none active the list is left untouched.
                if (hasFilterName || hasFilterTypes || hasFilterStatuses) {

                    // Trimmed and uppercased so the match ignores case and surrounding spaces.
                    // Example: '  nar ' becomes 'NAR', which is found in a title 'Dark Narrows'
                    // uppercased to 'DARK NARROWS'.
                    if (filterName != null) filterName = filterName.trim().toUpperCase();

                    // A manual index loop is used because entries are removed in place. After a
                    // removal, i stays put so the element shifted into slot i is tested next, and
                    // size shrinks with the list. Example: [A, B, C] with only B failing keeps A
                    // (i=1), removes B (size 2), tests C at i=1, keeps it, and stops at i=2.
                    int size = libraryManga.entries.size();
                    int i = 0;
                    while (i < size) {
                        LibraryMangaDetailBean detail = libraryManga.entries.get(i);
                        boolean matches = true;

                        if (hasFilterName && !detail.title.toUpperCase().contains(filterName)) {
                            matches = false;
                        }
                        if (matches && hasFilterTypes) {
                            // An entry with a null or blank format (url) passes the type filter.
                            // The same holds for a blank status (type) in the status filter below.
                            if (detail.url != null && !detail.url.trim().isEmpty()) {
                                // The format is lowercased but the tags are compared as stored. A
                                // tag containing uppercase letters can therefore never match here.
                                String testValue = detail.url.toLowerCase();

                                boolean typeMatches = false;
                                for (String filterType : filterTypes) {
                                    // Matches when the format contains any tag as a substring, or
                                    // when the tag is 'oneshot' and the format is exactly
                                    // 'one-shot' or 'one shot'. There is no early break, so all
                                    // tags are checked. Example: 'One-Shot' lowercases to
                                    // 'one-shot', which does not contain 'oneshot' but hits the
                                    // special case.
                                    if (testValue.contains(filterType) || ("oneshot".equals(filterType) && ("one-shot".equals(testValue) || "one shot".equals(testValue)))) {
                                        typeMatches = true;
                                    }
                                }

                                if (!typeMatches) {
                                    matches = false;
                                }
                            }
                        }
                        if (matches && hasFilterStatuses) {
                            if (detail.type != null && !detail.type.trim().isEmpty()) {
                                String testValue = detail.type.toLowerCase();

                                boolean statusMatches = false;
                                for (String filterStatus : filterStatuses) {
                                    // Only three tags have meaning. 'finished' matches any status
                                    // containing it; 'publishing' matches a status equal to
                                    // 'publishing' or 'releasing'; 'notpublished' matches a status
                                    // containing 'not started' or 'not yet'. Any other tag never
                                    // matches, so a set holding only unknown tags removes every
                                    // entry that has a status.
                                    if (("finished".equals(filterStatus) && testValue.contains(filterStatus))
                                            || ("publishing".equals(filterStatus) && (testValue.equals("publishing") || testValue.equals("releasing")))
                                            || ("notpublished".equals(filterStatus) && (testValue.contains("not started") || testValue.contains("not yet")))
                                            ) {
                                        statusMatches = true;
                                    }
                                }

                                if (!statusMatches) {
                                    matches = false;
                                }
                            }
                        }

                        // Only a kept entry advances i. A removed one shrinks size instead, so the
                        // loop still ends after each original entry has been seen once.
                        if (matches) {
                            i++;
                        } else {
                            libraryManga.entries.remove(i);
                            size--;
                        }
                    }
                }

                // The sort key has the form FIELD-ORDER and defaults to NAME-ASC. A value matching
                // no case leaves comparator null, and the entries keep the order the provider or
                // database returned.
                String sort = settings.getString("SETTINGS_LIBRARY_MANGA_SORT", "NAME-ASC");
                if (sort != null) {
                    Comparator<LibraryMangaDetailBean> comparator = null;

                    switch (sort) {
                        case "NAME-ASC":
                            // For every comparator here, the constructor flag is true for the
                            // -DESC keys and false for the -ASC keys.
                            comparator = new LibraryMangaBean.NameComparator(false);
                            break;
                        case "NAME-DESC":
                            comparator = new LibraryMangaBean.NameComparator(true);
                            break;
                        case "PROGRESS-ASC":
                            comparator = new LibraryMangaBean.ProgressionComparator(false);
                            break;
                        case "PROGRESS-DESC":
                            comparator = new LibraryMangaBean.ProgressionComparator(true);
                            break;
                        case "CHAPTERS-ASC":
                            comparator = new LibraryMangaBean.ChaptersComparator(false);
                            break;
                        case "CHAPTERS-DESC":
                            comparator = new LibraryMangaBean.ChaptersComparator(true);
                            break;
                        case "VOLUMES-ASC":
                            comparator = new LibraryMangaBean.VolumesComparator(false);
                            break;
                        case "VOLUMES-DESC":
                            comparator = new LibraryMangaBean.VolumesComparator(true);
                            break;
                        case "RATING-ASC":
                            comparator = new LibraryMangaBean.RatingComparator(false);
                            break;
                        case "RATING-DESC":
                            comparator = new LibraryMangaBean.RatingComparator(true);
                            break;
                        case "UPDATEDAT-ASC":
                            comparator = new LibraryMangaBean.UpdatedAtComparator(false);
                            break;
                        case "UPDATEDAT-DESC":
                            comparator = new LibraryMangaBean.UpdatedAtComparator(true);
                            break;
                    }

                    if (comparator != null) {
                        // Sorts libraryManga.entries in place, so the pager's tab lists, which are
                        // copied from it, inherit this order.
                        Collections.sort(libraryManga.entries, comparator);
                    }
                }
            }

            return success;
        }

        /**
         * Runs on the main thread. The isAdded check stops binding when the fragment is no longer
         * attached. A null library is replaced by an empty bean for the current source dated now,
         * so getMangaForTab always has a list to read.
         */
        @Override
        public void onPostExecute(final Integer success) {
            if (LibraryMangaFragment.this.isAdded()) {
                LibraryMangaFragment.setLibrary(LibraryMangaFragment.this,
                        libraryManga != null ? libraryManga :
                                new LibraryMangaBean(
                                        LibraryMangaFragment.this.source,
                                        Calendar.getInstance().getTime(),
                                        new ArrayList<LibraryMangaDetailBean>(0)
                                ),
                        reloadFlag);
            }

            if (success == null) {
                Utils.showMessage(context, R.string.error_not_connection);
            } else {
                // -1 shows an error with a retry action that repeats the load with the same
                // reloadFlag and network allowed. -2 shows the not-connected message, since
                // credentials are missing. 1 shows nothing.
                if (success.equals(-1)) {
                    Utils.showMessage(context, R.string.error_refresh, R.string.menu_refresh, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            refresh(reloadFlag, false);
                        }
                    });
                } else if (success.equals(-2)) {
                    Utils.showMessage(context, R.string.error_not_connection);
                }
            }

            // The dialog is dismissed only while the activity is still running. Errors thrown by
            // dismiss are caught and ignored.
            if (context != null && !((Activity) context).isFinishing()) {
                if (progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ex) {
                        ex.getMessage();
                    }
                }
            }

            super.onPostExecute(success);
        }
    }

    /**
     * Pager adapter fo sliding tabs
     */
    public class LibraryPagerAdapter extends PagerAdapter implements ISlidingTabIcon {

        /**
         * Views of the pages currently instantiated, keyed by tab position. Entries are added in
         * instantiateItem and dropped in destroyItem. The grid toggle, bindLibrary and onPause
         * walk this map, so they reach only live pages.
         */
        public HashMap<Integer, View> pageViews = new HashMap<Integer, View>(6);

        @Override
        public int getCount() {
            // Six fixed tabs: 0 shows all entries, and 1 to 5 map to statuses in getMangaForTab.
            // getPageTitle and getPageIcon must keep the same position order.
            return 6;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page View itself as the key object, so an identity check
            // is enough.
            return o == view;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence title = null;
            switch (position) {
                case 0:
                    title = getString(R.string.filter_all);
                    break;
                case 1:
                    title = getString(R.string.manga_status_reading);
                    break;
                case 2:
                    title = getString(R.string.manga_status_completed);
                    break;
                case 3:
                    title = getString(R.string.manga_status_onhold);
                    break;
                case 4:
                    title = getString(R.string.manga_status_dropped);
                    break;
                case 5:
                    title = getString(R.string.manga_status_plantoread);
                    break;
            }

            // Appends two spaces and the tab's entry count, shown smaller as a superscript.
            // Example: 'Reading' (7 characters) with 12 entries gives 'Reading  12', and both
            // spans cover indexes 7 to 11 (the spaces and the digits). With zero entries the plain
            // title is returned. Each call builds a full list just to count it.
            int numMangas = getMangaForTab(position).size();
            if (numMangas > 0) {
                SpannableString spanTitle = new SpannableString(title + "  " + numMangas);
                int start = title.length();
                int end = spanTitle.length();
                spanTitle.setSpan(new SuperscriptSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanTitle.setSpan(new RelativeSizeSpan(0.90f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                title = spanTitle;
            }

            return title;
        }

        @Override
        public int getPageIcon(int position) {
            // Positions outside 0 to 5 return 0.
            int icon = 0;
            switch (position) {
                case 0:
                    icon = R.drawable.ic_book_multiple;
                    break;
                case 1:
                    icon = R.drawable.ic_book_open;
                    break;
                case 2:
                    icon = R.drawable.ic_book;
                    break;
                case 3:
                    icon = R.drawable.ic_book_clock;
                    break;
                case 4:
                    icon = R.drawable.ic_book_remove;
                    break;
                case 5:
                    icon = R.drawable.ic_book_open_blank_variant;
                    break;
            }

            return icon;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_library_manga_view_pager, container, false);

            RecyclerView mRecyclerView = (RecyclerView) v.findViewById(R.id.list_manga);
            mRecyclerView.setHasFixedSize(true);

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Column count stored by the grid menu: 1, 2 or 4, default 1. It serves both as the
            // span count and as the adapter's list mode.
            int defaultListMode = settings.getInt("settings_library_manga_grid", 1);

            GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), defaultListMode);
            mRecyclerView.setLayoutManager(mLayoutManager);

            SpacesItemDecoration decoration = new SpacesItemDecoration(getActivity(), 4);
            mRecyclerView.addItemDecoration(decoration);

            // Each page gets its own list copy from getMangaForTab. bindLibrary later clears and
            // refills that same list inside the adapter.
            ArrayList<LibraryMangaDetailBean> mangaList = getMangaForTab(position);

            RecyclerViewLibraryMangaAdapter adapter = new RecyclerViewLibraryMangaAdapter(mangaList, position);
            adapter.setListMode(getContext(), defaultListMode);
            mRecyclerView.setAdapter(adapter);

            // Fast scroller flag is enabled only when sorted by name
            FastScrollRecyclerView fastScrollRecyclerView = (FastScrollRecyclerView)mRecyclerView;
            // Reads the same sort key as the load task. Fast scrolling is on only for NAME-ASC and
            // NAME-DESC, and bindLibrary repeats this rule for the pages it refreshes, so both
            // places must change together.
            String sort = settings.getString("SETTINGS_LIBRARY_MANGA_SORT", "NAME-ASC");
            if ( ! sort.equals("NAME-ASC") && ! sort.equals("NAME-DESC")) {
                fastScrollRecyclerView.setFastScrollEnabled(false);
            } else {
                fastScrollRecyclerView.setFastScrollEnabled(true);
            }
            // While the fast-scroll thumb is dragged, swipe-to-refresh is disabled. It is switched
            // back on when the drag stops.
            FastScroller.FastScrollListener fastScrollListener = new FastScroller.FastScrollListener() {
                @Override
                public void onFastScrollStart(FastScroller fastScroller) {
                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing() && activity instanceof MainActivity) {
                        ((MainActivity)activity).swipeRefreshLayout.setEnabled(false);
                    }
                }

                @Override
                public void onFastScrollStop(FastScroller fastScroller) {
                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing() && activity instanceof MainActivity) {
                        ((MainActivity)activity).swipeRefreshLayout.setEnabled(true);
                    }
                }
            };
            fastScrollRecyclerView.setFastScrollListener(fastScrollListener);

            // Exactly one of the list and its empty-text view is visible, depending on whether
            // this tab has any entries.
            mRecyclerView.setVisibility(adapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.empty_text_view_manga).setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);

            // Restore the saved list position
            Bundle arguments = getArguments();
            // A position saved by onPause under RecyclerViewPosition-<tab> is applied once and
            // then removed, so a later re-creation of the same page does not jump back to it.
            if (arguments.containsKey("RecyclerViewPosition-" + position)) {
                String value = arguments.getString("RecyclerViewPosition-" + position);
                arguments.remove("RecyclerViewPosition-" + position);

                if (value != null) {
                    // First visible position in the list
                    LinearLayoutManager layoutManager = (LinearLayoutManager)mRecyclerView.getLayoutManager();
                    // The value has the form 'index/top'. Anything other than exactly two
                    // slash-separated parts is ignored. Example: '14/-37' scrolls item 14 so its
                    // top sits 37 px above the list's top edge.
                    String[] values = value.split("/");
                    if (values.length == 2) {
                        try {
                            // Non-numeric parts make parseInt throw. The exception is caught and
                            // the list stays at its start.
                            layoutManager.scrollToPositionWithOffset(Integer.parseInt(values[0]), Integer.parseInt(values[1]));
                        } catch (Exception ex) {
                            ex.getMessage();
                        }

                    }
                }
            }

            // The cache entry lets later updates find this page's RecyclerView without going back
            // through the ViewPager.
            pageViews.put(position, v); // cache this page view
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view and its cache entry, so later updates skip pages the pager has
            // discarded.
            container.removeView((View) object);
            pageViews.remove(position);
        }

        /**
         * Returns a new list on each call. Position 0, or any position outside 1 to 5, keeps all
         * entries; the others keep entries whose status equals that tab's status. It requires
         * libraryManga to be non-null, and every call to bindLibrary in this class passes a
         * non-null library before an adapter exists.
         */
        public final ArrayList<LibraryMangaDetailBean> getMangaForTab(int position) {
            MangaStatus mangaStatus = null;
            switch (position) {
                case 1:
                    mangaStatus = MangaStatus.READING;
                    break;
                case 2:
                    mangaStatus = MangaStatus.COMPLETED;
                    break;
                case 3:
                    mangaStatus = MangaStatus.ONHOLD;
                    break;
                case 4:
                    mangaStatus = MangaStatus.DROPPED;
                    break;
                case 5:
                    mangaStatus = MangaStatus.PLANTOREAD;
                    break;
            }

            // Filter by status
            ArrayList<LibraryMangaDetailBean> mangaList = new ArrayList<LibraryMangaDetailBean>(libraryManga.entries.size());
            if (mangaStatus == null) {
                mangaList.addAll(libraryManga.entries);
            } else {
                for (LibraryMangaDetailBean manga : libraryManga.entries) {
                    // Statuses are enum constants, so identity comparison matches equal values.
                    if (manga.status == mangaStatus) {
                        mangaList.add(manga);
                    }
                }
            }
            return mangaList;
        }
    }

    /**
     * Async task for remove mangas from library by status
     */
    public class RemoveByStatusesAsyncTask extends AsyncTask<Object, String, Integer> {

        /**
         * Must be an Activity, because onPostExecute casts it to check isFinishing.
         */
        public Context context;
        public ProgressDialog progressDialog;
        public int accentColor = 0;

        public RemoveByStatusesAsyncTask(Context context) {
            this.context = context;

            // Reads colorAccent through the context's theme. getColor falls back to 0 when the
            // attribute does not resolve. The color highlights the entry title in progress
            // messages.
            TypedValue typedValue = new TypedValue();
            int[] attribute = new int[] { R.attr.colorAccent };
            TypedArray array = context.obtainStyledAttributes(typedValue.data, attribute);
            this.accentColor = array.getColor(0, 0);
            array.recycle();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The cast needs the helper to return a ProgressDialog, because onProgressUpdate later
            // calls setMessage on it.
            progressDialog = (ProgressDialog) DialogHelper.createIndeterminateProgressDialog(LibraryMangaFragment.this.getActivity(), getString(R.string.progress_working_library_multiple));
            progressDialog.show();
        }

        @Override
        public Integer doInBackground(Object... params) {
            Integer success = -1;
            Source source = (Source)params[0];
            LibraryMangaBean library = (LibraryMangaBean)params[1];
            @SuppressWarnings("unchecked")
            ArrayList<MangaStatus> statuses = (ArrayList<MangaStatus>)params[2];

            // Check connectivity
            if (Utils.isOnline(context) && library != null && library.entries != null) {
                if (source == Source.MY_ANIME_LIST) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                    String userName = settings.getString("SETTINGS_SOURCE_MAL_USER", null);
                    String password = settings.getString("SETTINGS_SOURCE_MAL_PASSWORD", null);

                    // This branch needs both a stored user name and a password, and skips every
                    // deletion when either is missing.
                    if (userName != null && password != null) {

                        // Remove all matches mangas in library
                        for (LibraryMangaDetailBean libraryManga : library.entries) {
                            // Each matching title is published before its delete call, so the
                            // dialog names the entry being removed.
                            if (statuses.contains(libraryManga.status)) {
                                publishProgress(libraryManga.title);

                                // Entries are identified by mangaId here, while the KITSU and
                                // ANILIST branches pass sourceLibraryId.
                                MyAnimeListProvider.deleteManga(libraryManga.mangaId, userName, password);

                                // Each deletion is followed by a 500 ms pause, so N matching
                                // entries take at least N × 0.5 s. An interrupt only ends the
                                // current pause early.
                                try {
                                    // Pause between requests
                                    Thread.sleep(500);
                                } catch (InterruptedException ignored) {
                                }
                            }
                        }
                    }
                } else if (source == Source.KITSU) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                    String accessToken = settings.getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                    String refreshToken = settings.getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);

                    // This branch needs both tokens. The provider is given the context as well.
                    if (accessToken != null && refreshToken != null) {

                        // Remove all matches mangas in library
                        for (LibraryMangaDetailBean libraryManga : library.entries) {
                            if (statuses.contains(libraryManga.status)) {
                                publishProgress(libraryManga.title);

                                KitsuProvider.deleteManga(context, libraryManga.sourceLibraryId, accessToken, refreshToken);

                                try {
                                    // Pause between requests
                                    Thread.sleep(500);
                                } catch (InterruptedException ignored) {
                                }
                            }
                        }
                    }
                } else if (source == Source.ANILIST) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                    String accessToken = settings.getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);

                    // This branch needs only the access token.
                    if (accessToken != null) {

                        // Remove all matches mangas in library
                        for (LibraryMangaDetailBean libraryManga : library.entries) {
                            if (statuses.contains(libraryManga.status)) {
                                publishProgress(libraryManga.title);

                                AniListProvider.deleteManga(libraryManga.sourceLibraryId, accessToken);

                                try {
                                    // Pause between requests
                                    Thread.sleep(500);
                                } catch (InterruptedException ignored) {
                                }
                            }
                        }
                    }
                } else if (source == Source.ANIME_PLANET) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                    String userName = settings.getString("SETTINGS_SOURCE_ANIME_PLANET_USER", null);
                    String password = settings.getString("SETTINGS_SOURCE_ANIME_PLANET_PASSWORD", null);

                    // This branch needs the stored user name and password.
                    if (userName != null && password != null) {

                        // Remove all matches mangas in library
                        for (LibraryMangaDetailBean libraryManga : library.entries) {
                            if (statuses.contains(libraryManga.status)) {
                                publishProgress(libraryManga.title);

                                try {
                                    // The delete call needs a token taken from the entry's detail,
                                    // so two requests go out per entry. A failure in either
                                    // request is caught, and the loop moves on to the next entry.
                                    MangaDetailBean mangaDetail = AnimePlanetProvider.getMangaDetail(context, userName, password, libraryManga.mangaId, libraryManga.englishTitle);
                                    AnimePlanetProvider.deleteManga(libraryManga.mangaId, userName, password, mangaDetail.token);
                                } catch (Exception ex) {
                                    ex.getMessage();
                                }

                                try {
                                    // Pause between requests
                                    Thread.sleep(500);
                                } catch (InterruptedException ignored) {
                                }
                            }
                        }
                    }
                }
            }

            return success;
        }

        @Override
        public void onProgressUpdate(String... values) {
            // Skipped once the fragment is detached or the dialog is closed, since getString needs
            // an attached fragment.
            if (LibraryMangaFragment.this.isAdded() && progressDialog != null && progressDialog.isShowing()) {
                // Formats the progress string with the title and colors only the first occurrence
                // of the title in it. Example: for a message 'Working on Foo…' and title 'Foo',
                // the span covers the three characters of 'Foo'.
                String msg = getString(R.string.progress_working_manga_info, values[0]);
                SpannableString styledMessage = new SpannableString(msg);
                int start = msg.indexOf(values[0]);
                int end = start + values[0].length();
                styledMessage.setSpan(new ForegroundColorSpan(this.accentColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                progressDialog.setMessage(styledMessage);
            }
            super.onProgressUpdate(values);
        }

        @Override
        public void onPostExecute(final Integer success) {
            // The dialog is dismissed only while the activity is still running, and any error from
            // dismiss is ignored.
            if (context != null && !((Activity)context).isFinishing()) {
                if (progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ex) {
                        ex.getMessage();
                    }
                }
            }

            // Reloads with network allowed so the list reflects the server after the deletions.
            // isLoad is false, so the existing pages are updated instead of the pager being
            // rebuilt.
            if (LibraryMangaFragment.this.isAdded()) {
                LibraryMangaFragment.this.refresh(false, false);
            }

            super.onPostExecute(success);
        }
    }

    /**
     * Search view adapter for auto complete suggestions list
     */
    public class SearchSuggestionsAdapter extends CursorAdapter {

        /**
         * Column layout of SuggestionsCursor, read by index in bindView and in the suggestion
         * click handler. '_id' at index 0 is the row id column that CursorAdapter requires.
         */
        public final String[] columnNames = new String[]{"_id",
                "id",
                "name",
                "chapters",
                "volumes",
                "synopsis",
                "type",
                "status",
                "coverUrl",
                "seriesUrl",
        };

        public SearchSuggestionsAdapter(Context context) {
            // Starts with no cursor. Each typed query gets its own cursor from the
            // FilterQueryProvider below.
            super(context, null, 0);

            // The adapter's filter calls runQuery on a background thread. This keeps the blocking
            // network search in the SuggestionsCursor constructor off the main thread.
            setFilterQueryProvider(new FilterQueryProvider() {
                @Override
                public Cursor runQuery(final CharSequence constraint) {
                    return new SuggestionsCursor(constraint);
                }
            });
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.list_item_manga, parent, false);

            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // Values are read by index: 2 is the title, 3 and 4 are the integers from getInt, 5 is
            // the summary, 6 the format and 7 the publishing status.
            String title = cursor.getString(2);
            Integer chapters = cursor.getInt(3);
            Integer volumes = cursor.getInt(4);
            String synopsis = cursor.getString(5);
            String type = cursor.getString(6);
            String status = cursor.getString(7);

            // Builds a detail line with ' - ' between parts. Example: type 'Manga', status
            // 'Finished', first count 0 and second count 12 give 'Manga - Finished - ? chapters -
            // 12 volumes'. With both type and status null the line starts at '? chapters'.
            StringBuilder sbDetailLine = new StringBuilder(100);
            sbDetailLine.append(type != null ? type : "");
            sbDetailLine.append(status != null ? (sbDetailLine.length() > 0 ? " - " : "") + status : "");

            sbDetailLine.append(sbDetailLine.length() > 0 ? " - " : "");
            // getInt returns a primitive, so the null check never fails. A count of 0 is what
            // produces '?'.
            sbDetailLine.append(chapters != null && !chapters.equals(0) ? chapters.toString() : "?").append(" chapters");

            sbDetailLine.append(sbDetailLine.length() > 0 ? " - " : "");
            sbDetailLine.append(volumes != null && !volumes.equals(0) ? volumes.toString() : "?").append(" volumes");

            ((TextView) view.findViewById(R.id.text_view_manga_name)).setText(title);
            ((TextView) view.findViewById(R.id.text_view_manga_detail)).setText(sbDetailLine.toString());
            ((TextView) view.findViewById(R.id.text_view_manga_synopsis)).setText(synopsis != null ? HtmlCompat.fromHtml(synopsis) : "");

            // A bean built from the source plus cursor indexes 1 and 8. Only its url is used
            // below, to load the cover.
            MangaBean manga = new MangaDetailBean();
            manga.source = source;
            manga.seriesId = cursor.getString(1);
            manga.url = cursor.getString(8);

            // No image request is made when index 8 is null.
            if (manga.url != null) {
                RequestCreator requestCreator = Picasso.get().load(manga.url);
                // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, halving bitmap
                // memory. fit waits for the ImageView's measured size, and centerCrop fills that
                // size.
                requestCreator.config(Bitmap.Config.RGB_565);
                requestCreator.placeholder(R.drawable.cover_default);
                requestCreator.fit();
                requestCreator.centerCrop();
                requestCreator.into(((ImageView) view.findViewById(R.id.image_view_manga_cover)), null);
            }
        }

        /**
         * Suggestions cursor implementation
         */
        public class SuggestionsCursor extends AbstractCursor {

            // async query fragments
            public ArrayList<MangaDetailBean> items;

            // constructor
            public SuggestionsCursor(CharSequence constraint) {

                // Download manga list from server (synchronous call)
                if (Source.MY_ANIME_LIST == LibraryMangaFragment.this.source) {
                    // This branch searches only when a user, a password and a non-blank query are
                    // all present. Otherwise items stays null, which getCount reports as zero
                    // rows.
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
                    String user = settings.getString("SETTINGS_SOURCE_MAL_USER", null);
                    String password = settings.getString("SETTINGS_SOURCE_MAL_PASSWORD", null);

                    if (user != null && password != null && constraint != null && constraint.toString().trim().length() > 0) {
                        try {
                            // An IOException yields an empty list, which also gives zero rows.
                            this.items = MyAnimeListProvider.searchManga(user, constraint.toString().trim());
                        } catch (IOException ex) {
                            this.items = new ArrayList<MangaDetailBean>(0);
                        }
                    }
                } else if (Source.KITSU == LibraryMangaFragment.this.source) {
                    // mContext is the context given to the CursorAdapter constructor, here the
                    // activity from onPrepareOptionsMenu.
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
                    String accessToken = settings.getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                    String refreshToken = settings.getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);

                    if (accessToken != null && refreshToken != null) {
                        try {
                            this.items = KitsuProvider.searchManga(LibraryMangaFragment.this.getContext(), accessToken, refreshToken, constraint.toString().trim());
                        } catch (IOException ex) {
                            this.items = new ArrayList<MangaDetailBean>(0);
                        }
                    }
                } else if (Source.ANILIST == LibraryMangaFragment.this.source) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
                    String accessToken = settings.getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);

                    if (accessToken != null) {
                        try {
                            this.items = AniListProvider.searchManga(accessToken, constraint.toString().trim());
                        } catch (IOException ex) {
                            this.items = new ArrayList<MangaDetailBean>(0);
                        }
                    }
                } else if (Source.ANIME_PLANET == LibraryMangaFragment.this.source) {
                    // This source's search needs no stored credentials, only a non-blank query.
                    if (constraint != null && constraint.toString().trim().length() > 0) {
                        try {
                            this.items = AnimePlanetProvider.searchManga(constraint.toString().trim());
                        } catch (IOException ex) {
                            this.items = new ArrayList<MangaDetailBean>(0);
                        }
                    }
                }
            }

            @Override
            public boolean isNull(int column) {
                return false;
            }

            @Override
            public String[] getColumnNames() {
                return columnNames;
            }

            @Override
            public double getDouble(int column) {
                throw new UnsupportedOperationException("unimplemented");
            }

            @Override
            public float getFloat(int column) {
                throw new UnsupportedOperationException("unimplemented");
            }

            /**
             * Supports only indexes 3 and 4, reading repeatCount and chapterCount of the row at
             * getPosition, with 0 for null. Any other index throws.
             */
            @Override
            public int getInt(int column) {
                int value = 0;

                switch (column) {
                    case 3:
                        value = items.get(this.getPosition()).repeatCount != null ? items.get(this.getPosition()).repeatCount : 0;
                        break;
                    case 4:
                        value = items.get(this.getPosition()).chapterCount != null ? items.get(this.getPosition()).chapterCount : 0;
                        break;
                    default:
                        throw new UnsupportedOperationException("unimplemented");
                }

                return value;
            }

            @Override
            public long getLong(int column) {
                // Index 0 returns the hash of seriesId as the row id, so two ids with equal hashes
                // share a row id. Other indexes throw.
                switch (column) {
                    case 0:
                        // hash code of the manga id
                        return items.get(this.getPosition()).seriesId.hashCode();
                }

                throw new UnsupportedOperationException("unimplemented");
            }

            @Override
            public short getShort(int column) {
                throw new UnsupportedOperationException("unimplemented");
            }

            @Override
            public String getString(int column) {
                // Indexes 1, 2 and 5 to 9 map to item fields; index 8 returns url and index 9
                // returns coverUrl. Indexes 0, 3 and 4 throw here and must be read through getLong
                // or getInt.
                String text = "";

                switch (column) {
                    case 1:
                        text = items.get(this.getPosition()).seriesId;
                        break;
                    case 2:
                        text = items.get(this.getPosition()).title;
                        break;
                    case 5:
                        text = items.get(this.getPosition()).summary;
                        break;
                    case 6:
                        text = items.get(this.getPosition()).format;
                        break;
                    case 7:
                        text = items.get(this.getPosition()).publishingStatus;
                        break;
                    case 8:
                        text = items.get(this.getPosition()).url;
                        break;
                    case 9:
                        text = items.get(this.getPosition()).coverUrl;
                        break;
                    default:
                        throw new UnsupportedOperationException("unimplemented");
                }

                return text;
            }

            @Override
            public int getCount() {
                return items == null ? 0 : items.size();
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Search and remove-by-status appear only for sources flagged searchable, while the grid
        // and filter items always appear. A new suggestions adapter is attached every time the
        // menu is prepared.
        if (source.searchable) {

            MenuItem searchItem = menu.findItem(R.id.action_search);
            searchItem.setVisible(true);
            searchView = (SearchView)searchItem.getActionView();
            // Lets the expanded search field take the full toolbar width.
            searchView.setMaxWidth(Integer.MAX_VALUE);

            searchView.setSuggestionsAdapter(new SearchSuggestionsAdapter(getActivity()));
            searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                @Override
                public boolean onSuggestionSelect(int position) {
                    return false;
                }

                @Override
                public boolean onSuggestionClick(int position) {
                    // CursorAdapter.getItem moves the cursor to the clicked row before returning
                    // it, so the getString calls below read that row.
                    if (searchView.getSuggestionsAdapter() != null) {
                        Object item = searchView.getSuggestionsAdapter().getItem(position);

                        if (item != null) {
                            Cursor cursor = (Cursor) item;
                            final String id = cursor.getString(1);
                            final String name = cursor.getString(2);
                            // For Source.MY_ANIME_LIST the page URL is built from the id. Other
                            // sources use cursor index 9, and index 8 is passed as the cover
                            // argument.
                            final String url = Source.MY_ANIME_LIST == source ? "https://myanimelist.net/manga/" + id : cursor.getString(9);
                            final String urlCover = cursor.getString(8);

                            // The detail fragment receives the source code, id, name and both
                            // URLs, and is opened only inside a running MainActivity.
                            HashMap<String, Object> args = new HashMap<String, Object>(1) {
                                {
                                    put("PARAM_SOURCE", LibraryMangaFragment.this.source.code);
                                    put("PARAM_ID", id);
                                    put("PARAM_NAME", name);
                                    put("PARAM_URL", url);
                                    put("PARAM_COVER_URL", urlCover);
                                }
                            };

                            Activity activity = getActivity();
                            if (activity != null && !activity.isFinishing() && activity instanceof MainActivity) {
                                ((MainActivity)activity).openFragment(MangaDetailFragment.class, null, args);
                            }
                        }
                    }

                    // Returning true marks the click as handled, so the SearchView does not also
                    // put the suggestion into its query. The action view then collapses and drops
                    // focus.
                    searchItem.collapseActionView();
                    searchView.clearFocus();
                    return true;
                }
            });

            menu.findItem(R.id.menu_removebystatus).setVisible(true);
        }

        MenuItem menuGrid = menu.findItem(R.id.menu_grid);
        menuGrid.setVisible(true);
        // The grid item's title and icon mirror the stored column count.
        updateGridMenuItem(getActivity(), menuGrid);

        menu.findItem(R.id.menu_filter_library).setVisible(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.menu_library_manga, menu);
    }

    /**
     * Handles the grid toggle, remove-by-status and the filter dialog. It returns false in every
     * case, so normal menu processing continues after these handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_grid) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Cycles the stored count by doubling: 1 → 2, 2 → 4, and 4 → 8, which exceeds 4 and
            // wraps to 1. The values in use are therefore 1, 2 and 4, matching the cases in
            // updateGridMenuItem.
            int defaultListMode = settings.getInt("settings_library_manga_grid", 1);

            // One -> Two -> Three -> One
            defaultListMode = defaultListMode * 2;
            if (defaultListMode > 4) {
                defaultListMode = 1;
            }
            settings.edit().putInt("settings_library_manga_grid", defaultListMode).commit();
            updateGridMenuItem(getActivity(), item);

            // Refresh UI
            if (viewPager != null && viewPager.getAdapter() != null) {
                // Only pages held in pageViews are updated here. Pages created later read the new
                // value in instantiateItem.
                LibraryPagerAdapter adapter = (LibraryPagerAdapter)viewPager.getAdapter();
                for (Map.Entry<Integer, View> viewEntry : adapter.pageViews.entrySet()) {
                    View view = viewEntry.getValue();

                    RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.list_manga);
                    GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
                    // The span count goes to the layout manager and the list mode to the adapter.
                    // The full rebind then redraws the items in the new mode.
                    layoutManager.setSpanCount(defaultListMode);
                    ((RecyclerViewLibraryMangaAdapter)recyclerView.getAdapter()).setListMode(getContext(), defaultListMode);
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        } else if (item.getItemId() == R.id.menu_removebystatus) {
            // The order of these five labels defines the index-to-status mapping used in the OK
            // handler.
            final CharSequence[] items = new CharSequence[] {
                    Utils.wordCap(getString(R.string.manga_status_reading)),
                    Utils.wordCap(getString(R.string.manga_status_completed)),
                    Utils.wordCap(getString(R.string.manga_status_onhold)),
                    Utils.wordCap(getString(R.string.manga_status_dropped)),
                    Utils.wordCap(getString(R.string.manga_status_plantoread))
            };

            // The selection starts with all five indexes, matching the all-true checked array
            // given to the dialog.
            final ArrayList<Integer> selected = new ArrayList<Integer>(5);
            selected.add(0);
            selected.add(1);
            selected.add(2);
            selected.add(3);
            selected.add(4);

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.selectstatuses_title);

            // Keeps the selected list in step with the checkboxes. remove gets an Integer object,
            // so the value is removed rather than the element at that index. Example: unchecking
            // index 1 removes value 1 even if it no longer sits at position 1.
            builder.setMultiChoiceItems(items, new boolean[]{ true, true, true, true, true }, new DialogInterface.OnMultiChoiceClickListener() {
                public void onClick(DialogInterface dialog, int item, boolean isChecked) {
                    if (isChecked) {
                        // If the user checked the item, add it to the selected items
                        selected.add(item);
                    } else if (selected.contains(item)){
                        // Else, if the item is already in the array, remove it
                        selected.remove(Integer.valueOf(item));
                    }
                }
            });
            // Maps indexes back to statuses in the same order as the labels, and starts no task
            // when nothing is checked. The task receives the current libraryManga, whose entries
            // are already filtered, so entries hidden by the filter are not removed.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Get a list of only statuses to proccess
                    ArrayList<MangaStatus> statuses = new ArrayList<MangaStatus>(5);
                    if (selected.contains(0)) statuses.add(MangaStatus.READING);
                    if (selected.contains(1)) statuses.add(MangaStatus.COMPLETED);
                    if (selected.contains(2)) statuses.add(MangaStatus.ONHOLD);
                    if (selected.contains(3)) statuses.add(MangaStatus.DROPPED);
                    if (selected.contains(4)) statuses.add(MangaStatus.PLANTOREAD);

                    if ( ! statuses.isEmpty()) {
                        RemoveByStatusesAsyncTask task = new RemoveByStatusesAsyncTask(LibraryMangaFragment.this.getActivity());
                        // The thread pool executor lets this task run alongside other AsyncTasks
                        // instead of waiting in the default serial queue.
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, source, libraryManga, statuses);
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else if (item.getItemId() == R.id.menu_filter_library) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                LayoutInflater inflater = LayoutInflater.from(activity);
                final View view = inflater.inflate(R.layout.dialog_library_manga_filter, null, false);

                // Get settings for current values
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);

                // Set settings
                ((TextView)view.findViewById(R.id.editText_name)).setText(settings.getString("SETTINGS_LIBRARY_MANGA_FILTER_NAME", ""));

                // Pre-checks the boxes whose tag is in the saved type set. With no saved set,
                // every box keeps its layout default.
                Set<String> settingTypes = settings.getStringSet("SETTINGS_LIBRARY_MANGA_FILTER_TYPES", null);
                if (settingTypes != null && !settingTypes.isEmpty()) {
                    CompoundButton[] listType = new CompoundButton[] {
                            view.findViewById(R.id.checkBox_type_tv),
                            view.findViewById(R.id.checkBox_type_tv_short),
                            view.findViewById(R.id.checkBox_type_voice_actor),
                            view.findViewById(R.id.checkBox_type_movie),
                            view.findViewById(R.id.checkBox_type_ova),
                            view.findViewById(R.id.checkBox_type_ona)
                    };
                    for (CompoundButton button : listType) {
                        if (button.getTag() != null && settingTypes.contains(button.getTag().toString())) {
                            button.setChecked(true);
                        }
                    }
                }

                // Pre-checks the status boxes the same way, using their tags.
                Set<String> settingStatuses = settings.getStringSet("SETTINGS_LIBRARY_MANGA_FILTER_STATUSES", null);
                if (settingStatuses != null && !settingStatuses.isEmpty()) {
                    CompoundButton[] listStatus = new CompoundButton[] {
                            view.findViewById(R.id.checkBox_status_finished),
                            view.findViewById(R.id.checkBox_status_publishing),
                            view.findViewById(R.id.checkBox_status_notpublished)
                    };
                    for (CompoundButton button : listStatus) {
                        if (button.getTag() != null && settingStatuses.contains(button.getTag().toString())) {
                            button.setChecked(true);
                        }
                    }
                }

                // Sort setting
                CompoundButton sortName = view.findViewById(R.id.sort_name_toggle);
                CompoundButton sortProgress = view.findViewById(R.id.sort_progress_toggle);
                CompoundButton sortChapters = view.findViewById(R.id.sort_chapters_toggle);
                CompoundButton sortVolumes = view.findViewById(R.id.sort_volumes_toggle);
                CompoundButton sortRating = view.findViewById(R.id.sort_rating_toggle);
                CompoundButton sortUpdated = view.findViewById(R.id.sort_updated_toggle);

                // The six sort-field toggles form one group and the two order toggles another.
                KamuyToggleButton.Group sortFieldGroup = new KamuyToggleButton.Group();
                sortFieldGroup.add(sortName);
                sortFieldGroup.add(sortProgress);
                sortFieldGroup.add(sortChapters);
                sortFieldGroup.add(sortVolumes);
                sortFieldGroup.add(sortRating);
                sortFieldGroup.add(sortUpdated);

                CompoundButton sortAsc = view.findViewById(R.id.sort_asc_toggle);
                CompoundButton sortDesc = view.findViewById(R.id.sort_desc_toggle);

                KamuyToggleButton.Group sortOrderGroup = new KamuyToggleButton.Group();
                sortOrderGroup.add(sortAsc);
                sortOrderGroup.add(sortDesc);

                // Splits the saved key on '-'; for example 'UPDATEDAT-DESC' gives 'UPDATEDAT' and
                // 'DESC'. Unknown parts check Name and Asc, and a key without exactly one dash
                // checks neither group.
                String settingSort = settings.getString("SETTINGS_LIBRARY_MANGA_SORT", "NAME-ASC");
                String[] settingSortSplit = settingSort.split("-");
                if (settingSortSplit != null && settingSortSplit.length == 2) {

                    switch (settingSortSplit[0]) {
                        case "NAME":
                            sortName.setChecked(true);
                            break;
                        case "PROGRESS":
                            sortProgress.setChecked(true);
                            break;
                        case "CHAPTERS":
                            sortChapters.setChecked(true);
                            break;
                        case "VOLUMES":
                            sortVolumes.setChecked(true);
                            break;
                        case "RATING":
                            sortRating.setChecked(true);
                            break;
                        case "UPDATEDAT":
                            sortUpdated.setChecked(true);
                            break;
                        default:
                            sortName.setChecked(true);
                    }

                    switch (settingSortSplit[1]) {
                        case "DESC":
                            sortDesc.setChecked(true);
                            break;
                        case "ASC":
                            sortAsc.setChecked(true);
                            break;
                        default:
                            sortAsc.setChecked(true);
                    }
                }

                // Create dialog and show
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.filter_library_title);
                builder.setView(view);
                builder.setNegativeButton(android.R.string.cancel, null);
                // Removes all four keys, so the load task falls back to NAME-ASC with no filters.
                // It then reloads from the local database only, because earlier filtering removed
                // entries from the in-memory list and only a reload brings them back.
                builder.setNeutralButton(R.string.dialaog_button_cleanfilter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Save settings and refresh
                        SharedPreferences.Editor editor = PreferenceManager
                                .getDefaultSharedPreferences(getActivity())
                                .edit();

                        editor.remove("SETTINGS_LIBRARY_MANGA_FILTER_NAME")
                                .remove("SETTINGS_LIBRARY_MANGA_FILTER_TYPES")
                                .remove("SETTINGS_LIBRARY_MANGA_FILTER_STATUSES")
                                .remove("SETTINGS_LIBRARY_MANGA_SORT")
                                .commit();

                        LibraryMangaFragment.this.refresh(false, true);
                    }
                });
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Save settings and refresh
                        SharedPreferences.Editor editor = PreferenceManager
                                .getDefaultSharedPreferences(getActivity())
                                .edit();

                        // The name is trimmed here and then trimmed and uppercased again by the
                        // load task.
                        String filterName = ((TextView)view.findViewById(R.id.editText_name)).getText().toString().trim();

                        CompoundButton[] listType = new CompoundButton[] {
                                view.findViewById(R.id.checkBox_type_tv),
                                view.findViewById(R.id.checkBox_type_tv_short),
                                view.findViewById(R.id.checkBox_type_voice_actor),
                                view.findViewById(R.id.checkBox_type_movie),
                                view.findViewById(R.id.checkBox_type_ova),
                                view.findViewById(R.id.checkBox_type_ona)
                        };
                        // The checked tags form the type set, which the load task tests against
                        // each entry's lowercased format.
                        Set<String> filterTypes = new HashSet<String>(6);
                        for (CompoundButton button : listType) {
                            if (button.isChecked()) {
                                filterTypes.add(button.getTag().toString());
                            }
                        }

                        CompoundButton[] listStatus = new CompoundButton[] {
                                view.findViewById(R.id.checkBox_status_finished),
                                view.findViewById(R.id.checkBox_status_publishing),
                                view.findViewById(R.id.checkBox_status_notpublished)
                        };
                        // The checked tags form the status set, which only the load task's three
                        // status rules interpret.
                        Set<String> filterStatuses = new HashSet<String>(5);
                        for (CompoundButton button : listStatus) {
                            if (button.isChecked()) {
                                filterStatuses.add(button.getTag().toString());
                            }
                        }

                        CompoundButton[] listSortFields = new CompoundButton[] {
                                view.findViewById(R.id.sort_name_toggle),
                                view.findViewById(R.id.sort_progress_toggle),
                                view.findViewById(R.id.sort_chapters_toggle),
                                view.findViewById(R.id.sort_volumes_toggle),
                                view.findViewById(R.id.sort_rating_toggle),
                                view.findViewById(R.id.sort_updated_toggle)
                        };
                        CompoundButton[] listSortOrders = new CompoundButton[] {
                                view.findViewById(R.id.sort_asc_toggle),
                                view.findViewById(R.id.sort_desc_toggle)
                        };
                        // When several toggles in a group are checked, the last one in array order
                        // wins. The key is built as 'field-order'; tags 'RATING' and 'DESC' would
                        // form 'RATING-DESC'. If no field or no order is checked, the key falls
                        // back to 'NAME-ASC'.
                        String sortField = null, sortOrder = null;
                        for (CompoundButton button : listSortFields) {
                            if (button.isChecked()) {
                                sortField = button.getTag().toString();
                            }
                        }
                        for (CompoundButton button : listSortOrders) {
                            if (button.isChecked()) {
                                sortOrder = button.getTag().toString();
                            }
                        }

                        // An empty name removes the key rather than storing an empty string.
                        if (filterName.isEmpty()) {
                            editor.remove("SETTINGS_LIBRARY_MANGA_FILTER_NAME");
                        } else editor.putString("SETTINGS_LIBRARY_MANGA_FILTER_NAME", filterName);
                        // Empty sets are stored as they are, and the load task treats them as
                        // inactive filters.
                        editor.putStringSet("SETTINGS_LIBRARY_MANGA_FILTER_TYPES", filterTypes)
                                .putStringSet("SETTINGS_LIBRARY_MANGA_FILTER_STATUSES", filterStatuses)
                                .putString("SETTINGS_LIBRARY_MANGA_SORT", (sortField != null && sortOrder != null ? sortField + "-" + sortOrder : "NAME-ASC"));
                        editor.commit();

                        // Reloads from the local database only, because the new filter must apply
                        // to the full cached list and not to the entries already filtered out in
                        // memory.
                        LibraryMangaFragment.this.refresh(false, true);
                    }
                });
                builder.show();
            }
        }

        return false;
    }

    /**
     * Update grid layout menu item
     *
     * @param context  Context.
     * @param menuItem Menu item.
     */
    public final void updateGridMenuItem(final Context context, final MenuItem menuItem) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        int defaultListMode = settings.getInt("settings_library_manga_grid", 1);

        // Only 1, 2 and 4 are produced by the toggle. Any other stored value leaves the item's
        // title and icon unchanged.
        switch (defaultListMode) {
            case 1:
                menuItem.setTitle(R.string.gridmode_one);
                menuItem.setIcon(R.drawable.ic_view_agenda);
                break;
            case 2:
                menuItem.setTitle(R.string.gridmode_two);
                menuItem.setIcon(R.drawable.ic_view_grid);
                break;
            case 4:
                menuItem.setTitle(R.string.gridmode_three);
                menuItem.setIcon(R.drawable.ic_view_module);
                break;
        }
    }

    /**
     * This single-argument refresh always allows network access.
     */
    @Override
    public void refresh(boolean isLoad) {
        refresh(isLoad, false);
    }

    /**
     * Starts a LoadAsyncTask on the thread pool with the current source. getActivity() becomes the
     * task's context, so this must run while the fragment is attached.
     */
    public void refresh(boolean isLoad, boolean offlineOnly) {
        LoadAsyncTask task = new LoadAsyncTask(getActivity(), isLoad, offlineOnly);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.source);
    }

    /**
     * The offlineOnly flag means no server call is made, and isLoad false keeps the current pager.
     */
    @Override
    public void resync() {
        // Reload library from local db
        refresh(false, true);
    }

    /**
     * Set the library to view
     */
    public static void setLibrary(LibraryMangaFragment fragment, LibraryMangaBean libraryManga, boolean isLoad) {
        // A static entry point used by the load task. It only forwards to bindLibrary.
        fragment.bindLibrary(libraryManga, isLoad);
    }

    /**
     * Must run on the main thread after onCreateView has assigned viewPager, tabLayout and
     * emptyView. The new library is stored first, so the pager adapter's getMangaForTab reads it
     * in either branch.
     */
    public final void bindLibrary(LibraryMangaBean libraryManga, boolean isLoad) {
        this.libraryManga = libraryManga;

        if (isLoad) {
            // A new adapter replaces every page, and instantiateItem builds each page's list from
            // the new library.
            LibraryPagerAdapter pagerAdapter = new LibraryPagerAdapter();
            viewPager.setAdapter(pagerAdapter);
            tabLayout.setViewPager(viewPager);
            // Tab color
            SlidingTabLayout.TabColorizer tabColorizer = new SlidingTabLayout.TabColorizer() {
                @Override
                public int getIndicatorColor(int position) {
                    return Color.WHITE;
                }

                @Override
                public int getDividerColor(int position) {
                    return 0;
                }
            };
            // Sets the tab strip's colorizer directly: white indicator, divider color 0 (fully
            // transparent). It then redraws the strip.
            SlidingTabStrip tabStrip = tabLayout.tabStrip;
            tabStrip.customTabColorizer = tabColorizer;
            tabStrip.invalidate();
        } else {
            // Check for update UI
            if (viewPager != null && viewPager.getAdapter() != null && viewPager.getAdapter() instanceof PagerAdapter) {
                PagerAdapter pagerAdapter = (PagerAdapter)viewPager.getAdapter();

                // Update UI
                pagerAdapter.notifyDataSetChanged();
                // getPageTitle includes each tab's entry count, so the pager is handed to the tab
                // layout again after the data change.
                tabLayout.setViewPager(viewPager);

                LibraryPagerAdapter libraryPagerAdapter = (LibraryPagerAdapter)viewPager.getAdapter();

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                final String sort = settings.getString("SETTINGS_LIBRARY_MANGA_SORT", "NAME-ASC");

                // Refills each cached page's adapter list in place with that tab's new entries. It
                // then updates list and empty-view visibility and applies the same fast-scroll
                // rule as instantiateItem.
                for (Map.Entry<Integer, View> viewEntry : libraryPagerAdapter.pageViews.entrySet()) {
                    ArrayList<LibraryMangaDetailBean> mangaList = libraryPagerAdapter.getMangaForTab(viewEntry.getKey());

                    View view = viewEntry.getValue();

                    RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.list_manga);
                    View viewEmpty = view.findViewById(R.id.empty_text_view_manga);

                    ((RecyclerViewLibraryMangaAdapter)recyclerView.getAdapter()).mangaList.clear();
                    ((RecyclerViewLibraryMangaAdapter)recyclerView.getAdapter()).mangaList.addAll(mangaList);
                    recyclerView.getAdapter().notifyDataSetChanged();

                    recyclerView.setVisibility(recyclerView.getAdapter().getItemCount() > 0 ? View.VISIBLE : View.GONE);
                    viewEmpty.setVisibility(recyclerView.getAdapter().getItemCount() == 0 ? View.VISIBLE : View.GONE);

                    FastScrollRecyclerView fastScrollRecyclerView = (FastScrollRecyclerView)recyclerView;
                    if ( ! sort.equals("NAME-ASC") && ! sort.equals("NAME-DESC")) {
                        fastScrollRecyclerView.setFastScrollEnabled(false);
                    } else {
                        fastScrollRecyclerView.setFastScrollEnabled(true);
                    }
                }
            }
        }

        // Read before the page switch below, because every setCurrentItem fires onPageSelected,
        // which overwrites this preference.
        int currentItem = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("SETTINGS_LIBRARY_MANGA_DEFAULT", 0);

        // Force default selected tab
        int scrollX = tabLayout.getScrollX();
        // Moves to a page other than the current one (0, or 1 when already at 0) and then to the
        // saved one, so a selection always occurs even when the saved tab is already current.
        // Example: current 2 and saved 2 go 2 → 0 → 2. The tab strip's horizontal scroll is
        // restored afterwards so the tabs do not jump.
        viewPager.setCurrentItem(viewPager.getCurrentItem() > 0 ? 0 : 1);
        viewPager.setCurrentItem(currentItem);
        tabLayout.setScrollX(scrollX);

        // A bound library, even an empty one, always shows the pager and tabs and hides the
        // fragment-level empty text.
        emptyView.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        // Unregisters before the position save below.
        if (eventReceiver != null && getActivity() != null) {
            EventBus.getDefault().unregister(eventReceiver);
        }

        // Save the current list position first visible
        if (viewPager != null && viewPager.getAdapter() != null) {
            LibraryPagerAdapter adapter = (LibraryPagerAdapter)viewPager.getAdapter();

            HashMap<String, String> positions = new HashMap<String, String>(3);
            if (adapter.pageViews != null && ! adapter.pageViews.isEmpty()) {
                for (Map.Entry<Integer, View> viewEntry : adapter.pageViews.entrySet()) {
                    Integer position = viewEntry.getKey();
                    View view = viewEntry.getValue();

                    RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.list_manga);
                    if (recyclerView.getLayoutManager() != null && recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                        LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();

                        // findFirstVisibleItemPosition returns NO_POSITION (-1) for an empty list.
                        // No view is then found and top becomes 0.
                        int firstPosition = layoutManager.findFirstVisibleItemPosition();
                        View v = layoutManager.findViewByPosition(firstPosition);
                        // getY is measured from the RecyclerView's top, so it is negative when the
                        // first row is partly scrolled off. That value is the offset
                        // instantiateItem passes back to scrollToPositionWithOffset.
                        int top = v == null ? 0 : (int)v.getY();

                        // Save first position idx / y of recycler
                        positions.put(position.toString(), firstPosition + "/" + top);
                    }
                }
            }

            // The arguments Bundle stays with the fragment instance, so positions survive a view
            // recreation. Keys are 'RecyclerViewPosition-' plus the tab index, and old ones are
            // removed while looping over a copy of the key set so the set being walked is not
            // changed.
            Bundle arguments = getArguments();

            // Remove always the last configurations
            for (String key : new HashSet<>(arguments.keySet())) {
                if (key.startsWith("RecyclerViewPosition-")) {
                    arguments.remove(key);
                }
            }

            // Only pages that were live at pause get a saved position. The other tabs open at the
            // top when they are next created.
            for (Map.Entry<String, String> entry : positions.entrySet()) {
                arguments.putString("RecyclerViewPosition-" + entry.getKey(), entry.getValue());
            }
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only inside a running MainActivity: swipe refresh is re-enabled, the navigation view is
        // shown, the subtitle is set, and the refresh event receiver is registered again after the
        // unregister in onPause.
        if (getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity)getActivity();
            mainActivity.swipeRefreshLayout.setEnabled(true);
            mainActivity.showNavigationView(true);
            mainActivity.getSupportActionBar().setSubtitle(getActivity() == null ? null : getActivity().getString(R.string.drawer_manga));
            EventBus.getDefault().register(eventReceiver);
        }
    }
}
