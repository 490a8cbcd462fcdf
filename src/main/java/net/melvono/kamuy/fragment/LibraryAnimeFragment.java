/*
 * Shows the user's anime library for one source as a six-page ViewPager: page 0 lists everything
 * and pages 1–5 each list one watch status, every page being a RecyclerView grid filled by
 * LibraryPagerAdapter.listForPage. LoadAsyncTask fetches the library from the source's provider
 * when online, falls back to the local database, then filters and sorts it using values in default
 * SharedPreferences before passing it to showLibrary. The filter dialog, grid toggle,
 * remove-by-status task and RefreshLibraryEvent all write those preferences or call refresh, so
 * each of them goes back through the same load, filter, sort and show path. libraryBean is the
 * shared state: showLibrary stores it, and the pager adapter reads it for page contents and tab
 * counts. Per-page scroll positions are saved in the fragment's arguments bundle across pauses. A
 * searchable source also gets a SearchView whose suggestions come from a cursor that queries the
 * provider.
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
import android.text.Spannable;
import android.text.SpannableString;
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

import net.melvono.kamuy.R;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.DbManager;
import net.melvono.kamuy.DialogHelper;
import net.melvono.kamuy.HtmlCompat;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.activity.MainActivity;
import net.melvono.kamuy.adapter.RecyclerViewLibraryAnimeAdapter;
import net.melvono.kamuy.bean.AnimeDetailBean;
import net.melvono.kamuy.bean.LibraryAnimeBean;
import net.melvono.kamuy.bean.LibraryAnimeDetailBean;
import net.melvono.kamuy.event.RefreshLibraryEvent;
import net.melvono.kamuy.provider.AniListProvider;
import net.melvono.kamuy.provider.AnimePlanetProvider;
import net.melvono.kamuy.provider.KitsuProvider;
import net.melvono.kamuy.provider.MyAnimeListProvider;
import net.melvono.kamuy.provider.MyDramaListProvider;
import net.melvono.kamuy.widget.ISlidingTabIcon;
import net.melvono.kamuy.widget.KamuyToggleButton;
import net.melvono.kamuy.widget.SlidingTabLayout;
import net.melvono.kamuy.widget.SlidingTabStrip;
import net.melvono.kamuy.widget.SpacesItemDecoration;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LibraryAnimeFragment extends Fragment implements IRefreshable, ITitle, IChanged {

    /**
     * showLibrary sets this to GONE every time a library is bound, and makes the pager and tabs
     * visible instead.
     */
    public TextView emptyView;
    /**
     * Holds the six status pages. Its adapter is a LibraryPagerAdapter, which the grid toggle,
     * onPause and showLibrary all cast to without checking.
     */
    public ViewPager viewPager;
    /**
     * Shows one tab per pager page. showLibrary re-attaches it after the adapter changes so that
     * the titles, which include item counts, are rebuilt.
     */
    public SlidingTabLayout tabLayout;
    /**
     * Resolved from the PARAM_SOURCE argument in onCreateView. It picks the provider used by
     * LoadAsyncTask, the removal task and the suggestion cursor, and its searchable flag decides
     * which menu items appear.
     */
    public Constants.Source source;
    /**
     * The last library passed to showLibrary. The pager adapter builds every page and tab count
     * from its animes list, so it must be set before any page is instantiated. It outlives view
     * recreation, which lets onCreateView rebind without fetching again.
     */
    public LibraryAnimeBean libraryBean;
    /**
     * Assigned in onPrepareOptionsMenu only for searchable sources. The suggestion click listener
     * reads it back to reach the suggestions adapter.
     */
    public SearchView searchView;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_library_anime_menu, menu);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Delegate calls
        setHasOptionsMenu(true);

        // Inflate layout
        View view = inflater.inflate(R.layout.fragment_library_anime, null, false);

        // UI references
        emptyView = view.findViewById(R.id.fragment_library_anime_empty);
        viewPager = view.findViewById(R.id.fragment_library_anime_pager);
        tabLayout = view.findViewById(R.id.fragment_library_anime_tabs);

        // Remember selected page and toggle swipe refresh while paging
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i1) {}

            @Override
            public void onPageSelected(int position) {
                // The listener can fire after the fragment has detached, when there is no activity
                // to take preferences from, so the save is skipped.
                FragmentActivity activity = LibraryAnimeFragment.this.getActivity();
                if (activity == null) {
                    return;
                }
                // Saves the selected page index (0 = all, 1–5 = statuses) under the key that
                // showLibrary and onCreateView read back, so the same tab is shown on return.
                // commit writes synchronously.
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("SETTINGS_LIBRARY_ANIME_DEFAULT", position).commit();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // Only a live MainActivity exposes swipeRefreshLayout, so every other host is
                // ignored.
                if (LibraryAnimeFragment.this.getActivity() != null && !LibraryAnimeFragment.this.getActivity().isFinishing() && LibraryAnimeFragment.this.getActivity() instanceof MainActivity) {
                    MainActivity activity = (MainActivity) LibraryAnimeFragment.this.getActivity();
                    // Pull-to-refresh is on only in SCROLL_STATE_IDLE. While a page is being
                    // dragged or is settling it stays off, and it is turned back on when the pager
                    // comes to rest.
                    boolean enableSwipeRefresh = (i == ViewPager.SCROLL_STATE_IDLE);
                    activity.swipeRefreshLayout.setEnabled(enableSwipeRefresh);
                }
            }
        });
        // Seeds the pager with the remembered page. showLibrary applies the same preference again
        // once an adapter has been set.
        viewPager.setCurrentItem(PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("SETTINGS_LIBRARY_ANIME_DEFAULT", 0));

        // Activity relaunch
        source = Constants.Source.getSourceFromCode(getArguments().getString("PARAM_SOURCE"));
        // source must be resolved before this branch, because refresh hands it to LoadAsyncTask. A
        // brand-new fragment fetches with page rebuilding and a network attempt. A recreated view
        // that kept libraryBean only rebinds it, still with reload = true, because the freshly
        // inflated ViewPager has no adapter yet.
        if (libraryBean == null) {
            refresh(true, false);
        } else {
            showLibrary(libraryBean, true);
        }

        // Return
        return view;
    }

    /** Refreshes the library, optionally rebuilding the pages */
    @Override
    public void refresh(boolean showProgressIfNoInformationToShow) {
        // forceRefreshLibrary = false, so LoadAsyncTask tries the network first whenever the
        // device is online.
        refresh(showProgressIfNoInformationToShow, false);
    }

    @Override
    public void resync() {
        // Reloads from the local database only (localOnly = true) and keeps the existing pages,
        // refilling their lists in place.
        refresh(false, true);
    }

    @Override
    public boolean wasUpdated() {
        // Always reports false, whatever has been loaded.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.fragment_library_menu_grid) {
            // Grid/list preferences
            int previousGrid = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("settings_library_anime_grid", 1);
            // The span count cycles by doubling: 1 becomes 2, 2 becomes 4, and 4 doubles to 8,
            // which is over the limit and wraps back to 1.
            int newGrid = previousGrid * 2;
            // Any stored value above 4 also resets to 1. Values 1, 2 and 4 are the only ones that
            // updateGridIcon and the adapters' list mode handle.
            if (newGrid > 4) {
                newGrid = 1;
            }

            // Save option
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("settings_library_anime_grid", newGrid).commit();

            // Update icon
            updateGridIcon(getActivity(), item);

            // Iterate every Library view
            if (viewPager != null) {
                // The adapter is missing until showLibrary has run once, and in that case there
                // are no pages to update.
                PagerAdapter pagerAdapter = viewPager.getAdapter();
                if (pagerAdapter != null) {
                    // Iterate every page
                    LibraryPagerAdapter adapter = (LibraryPagerAdapter) pagerAdapter;
                    // Only pages the pager has instantiated are in pageViews. Pages created later
                    // read the new span count from preferences in instantiateItem.
                    for (Map.Entry<Integer, View> entry : adapter.pageViews.entrySet()) {
                        // Apply span count
                        RecyclerView recyclerView = entry.getValue().findViewById(R.id.fragment_library_array_adapter_recycler);
                        ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(newGrid);

                        // Notify changes
                        ((RecyclerViewLibraryAnimeAdapter) recyclerView.getAdapter()).setListMode(getContext(), newGrid);
                        // The adapter's list mode changes how items bind, so every visible row has
                        // to be rebound, not just relaid out.
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                }
            }
        } else if (item.getItemId() == R.id.fragment_library_menu_display) {
            // Remove by status dialog
            final CharSequence items[] = new CharSequence[] {
                    Utils.wordCap(getString(R.string.watching)),
                    Utils.wordCap(getString(R.string.completed)),
                    Utils.wordCap(getString(R.string.onhold)),
                    Utils.wordCap(getString(R.string.dropped)),
                    Utils.wordCap(getString(R.string.plantowatch))
            };
            // Holds the indices of the checked rows. It starts with all five because every box
            // starts checked. The index order matches the items array and the status mapping in
            // the OK handler.
            final ArrayList<Integer> values = new ArrayList<>(5);
            values.add(0);
            values.add(1);
            values.add(2);
            values.add(3);
            values.add(4);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.remove_by_status_title);
            // The initial checked array must stay in step with the prefilled values list above, or
            // the dialog would show boxes that disagree with what gets removed.
            builder.setMultiChoiceItems(items, new boolean[]{true,true,true,true,true}, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    if (isChecked) {
                        // Checking a row adds its index again, but only contains() is used later,
                        // so a repeated entry does not change the result.
                        values.add(which);
                    } else if (values.contains(which)) {
                        // The cast selects List.remove(Object). With a bare int, remove(int index)
                        // would delete by position instead; for example which = 4 on a
                        // four-element list would throw.
                        values.remove((Integer) which);
                    }
                }
            });
            // Inside this lambda, this is the fragment, so the task receives the fragment's
            // current source and library.
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                // Remove only statuses checked
                ArrayList<Constants.AnimeStatus> statuses = new ArrayList<>(5);
                // Turns the checked indices into statuses: 0 is WATCHING, 1 COMPLETED, 2 ONHOLD, 3
                // DROPPED and 4 PLANTOWATCH.
                if (values.contains(0)) {
                    statuses.add(Constants.AnimeStatus.WATCHING);
                }
                if (values.contains(1)) {
                    statuses.add(Constants.AnimeStatus.COMPLETED);
                }
                if (values.contains(2)) {
                    statuses.add(Constants.AnimeStatus.ONHOLD);
                }
                if (values.contains(3)) {
                    statuses.add(Constants.AnimeStatus.DROPPED);
                }
                if (values.contains(4)) {
                    statuses.add(Constants.AnimeStatus.PLANTOWATCH);
                }

                // Remove selected
                if (!statuses.isEmpty()) {
                    // Pressing OK with nothing checked starts no task and sends no network calls.
                    RemoveByStatusesAsyncTask task = new RemoveByStatusesAsyncTask(getActivity());
                    // The argument order (source, library, statuses) is what
                    // RemoveByStatusesAsyncTask.doInBackground casts params[0..2] to.
                    // THREAD_POOL_EXECUTOR runs it in parallel instead of on AsyncTask's serial
                    // executor.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.source, this.libraryBean, statuses);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.create().show();
        } else if (item.getItemId() == R.id.fragment_library_menu_filter) {
            // Get activity
            final FragmentActivity activity = getActivity();
            // The dialog cannot be built without a host activity, so a detached fragment returns
            // without handling the item.
            if (activity == null) {
                return false;
            }

            // Data structure
            final LayoutInflater inflater = LayoutInflater.from(activity);
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

            // Create view
            final View dialogView = inflater.inflate(R.layout.dialog_library_sort, null, false);

            // Load remembered filter
            TextView filterTitle = dialogView.findViewById(R.id.fragment_library_sort_layout_searchby_title);
            // Pre-fills the title filter. The OK handler removes this key when the text is blank,
            // so an empty default means no filter.
            String filterTitleString = preferences.getString("SETTINGS_LIBRARY_ANIME_FILTER_NAME", "");
            filterTitle.setText(filterTitleString);
            // Each type checkbox's tag is the string stored in this set, so a box is checked again
            // when its tag was saved. A box without a tag is never restored.
            Set<String> savedTypes = preferences.getStringSet("SETTINGS_LIBRARY_ANIME_FILTER_TYPES", null);
            if (savedTypes != null && !savedTypes.isEmpty()) {
                CompoundButton typeTv = dialogView.findViewById(R.id.fragment_library_sort_layout_type_tv);
                CompoundButton typeOva = dialogView.findViewById(R.id.fragment_library_sort_layout_type_ova);
                CompoundButton typeOna = dialogView.findViewById(R.id.fragment_library_sort_layout_type_ona);
                CompoundButton typeMovie = dialogView.findViewById(R.id.fragment_library_sort_layout_type_movie);
                CompoundButton typeSpecial = dialogView.findViewById(R.id.fragment_library_sort_layout_type_special);
                CompoundButton[] checkboxes = { typeTv, typeOva, typeOna, typeMovie, typeSpecial };
                for (CompoundButton checkbox : checkboxes) {
                    if (checkbox.getTag() != null && savedTypes.contains(checkbox.getTag().toString())) {
                        checkbox.setChecked(true);
                    }
                }
            }
            // Restores the status checkboxes by matching tags in the same way as the types. The
            // stored tags are the words LoadAsyncTask compares against: finished, airing and
            // notstarted.
            Set<String> savedStatuses = preferences.getStringSet("SETTINGS_LIBRARY_ANIME_FILTER_STATUSES", null);
            if (savedStatuses != null && !savedStatuses.isEmpty()) {
                CompoundButton statusFinished = dialogView.findViewById(R.id.fragment_library_sort_layout_status_finished);
                CompoundButton statusAiring = dialogView.findViewById(R.id.fragment_library_sort_layout_status_airing);
                CompoundButton statusNotstarted = dialogView.findViewById(R.id.fragment_library_sort_layout_status_notstarted);
                CompoundButton[] checkboxes = { statusFinished, statusAiring, statusNotstarted };
                for (CompoundButton checkbox : checkboxes) {
                    if (checkbox.getTag() != null && savedStatuses.contains(checkbox.getTag().toString())) {
                        checkbox.setChecked(true);
                    }
                }
            }
            // These buttons are held in final locals so that the sort preference can be applied to
            // them below. The OK handler looks the views up again from dialogView.
            final CompoundButton sortTitle = dialogView.findViewById(R.id.fragment_library_sort_layout_sortby_title);
            final CompoundButton sortProgress = dialogView.findViewById(R.id.fragment_library_sort_layout_sortby_progress);
            final CompoundButton sortEpisodes = dialogView.findViewById(R.id.fragment_library_sort_layout_sortby_episodes);
            final CompoundButton sortRating = dialogView.findViewById(R.id.fragment_library_sort_layout_sortby_rating);
            final CompoundButton sortUpdatedAt = dialogView.findViewById(R.id.fragment_library_sort_layout_sortby_updatedat);
            // Groups the five sort fields under KamuyToggleButton.Group. The two direction buttons
            // get their own group below.
            KamuyToggleButton.Group sortByGroup = new KamuyToggleButton.Group();
            sortByGroup.add(sortTitle);
            sortByGroup.add(sortProgress);
            sortByGroup.add(sortEpisodes);
            sortByGroup.add(sortRating);
            sortByGroup.add(sortUpdatedAt);
            final CompoundButton sortAsc = dialogView.findViewById(R.id.fragment_library_sort_layout_ascdesc_asc);
            final CompoundButton sortDesc = dialogView.findViewById(R.id.fragment_library_sort_layout_ascdesc_desc);
            KamuyToggleButton.Group sortAscDescGroup = new KamuyToggleButton.Group();
            sortAscDescGroup.add(sortAsc);
            sortAscDescGroup.add(sortDesc);
            // Load remembered sort
            String sort = preferences.getString("SETTINGS_LIBRARY_ANIME_SORT", "NAME-ASC");
            // Sort preferences have the form FIELD-ORDER. For example "RATING-DESC" splits into
            // RATING and DESC, which checks the rating and descending buttons.
            String[] sortData = sort.split("-");
            // A stored value that does not split into exactly two parts leaves both groups
            // unchecked. The OK handler then falls back to NAME-ASC.
            if (sortData != null && sortData.length == 2) {
                // An unrecognised field part falls back to checking the title button, so the field
                // group always shows a selection.
                switch (sortData[0]) {
                    case "NAME":
                        sortTitle.setChecked(true);
                        break;
                    case "PROGRESS":
                        sortProgress.setChecked(true);
                        break;
                    case "EPISODES":
                        sortEpisodes.setChecked(true);
                        break;
                    case "RATING":
                        sortRating.setChecked(true);
                        break;
                    case "UPDATEDAT":
                        sortUpdatedAt.setChecked(true);
                        break;
                    default:
                        sortTitle.setChecked(true);
                        break;
                }
                // An unrecognised direction part defaults to ascending.
                switch (sortData[1]) {
                    case "ASC":
                        sortAsc.setChecked(true);
                        break;
                    case "DESC":
                        sortDesc.setChecked(true);
                        break;
                    default:
                        sortAsc.setChecked(true);
                        break;
                }
            }

            // Create dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.dialog_library_filter_title);
            builder.setView(dialogView);
            builder.setNegativeButton(android.R.string.cancel, null);
            // Clear removes the title, type, status and sort keys. Each reader then falls back to
            // its default: no filtering and NAME-ASC.
            builder.setNeutralButton(R.string.clear, (dialog, which) -> {
                // Clear user preferences and set default
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                        .remove("SETTINGS_LIBRARY_ANIME_FILTER_NAME")
                        .remove("SETTINGS_LIBRARY_ANIME_FILTER_TYPES")
                        .remove("SETTINGS_LIBRARY_ANIME_FILTER_STATUSES")
                        .remove("SETTINGS_LIBRARY_ANIME_SORT").commit();
                // Refresh
                refresh(false, true);
            });
            // OK reads the dialog state back through dialogView, writes every key in one editor,
            // commits it, and then reloads from the local database so the new filter and sort are
            // applied.
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                // Commit to preferences
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                // Title
                TextView filterTitleView = dialogView.findViewById(R.id.fragment_library_sort_layout_searchby_title);
                // The text is trimmed, so input made only of spaces becomes empty and removes the
                // title key instead of storing blanks.
                String filterTitleText = filterTitleView.getText().toString().trim();
                // Types
                CompoundButton typeTv = dialogView.findViewById(R.id.fragment_library_sort_layout_type_tv);
                CompoundButton typeOva = dialogView.findViewById(R.id.fragment_library_sort_layout_type_ova);
                CompoundButton typeOna = dialogView.findViewById(R.id.fragment_library_sort_layout_type_ona);
                CompoundButton typeMovie = dialogView.findViewById(R.id.fragment_library_sort_layout_type_movie);
                CompoundButton typeSpecial = dialogView.findViewById(R.id.fragment_library_sort_layout_type_special);
                CompoundButton[] types = { typeTv, typeOva, typeOna, typeMovie, typeSpecial };
                // Only checked boxes add their tags. An empty set is still stored, and
                // LoadAsyncTask treats an empty set the same as no type filter.
                HashSet<String> typesArray = new HashSet<>(5);
                for (CompoundButton type : types) {
                    if (type.isChecked()) {
                        typesArray.add(type.getTag().toString());
                    }
                }
                // Statuses
                CompoundButton statusFinished = dialogView.findViewById(R.id.fragment_library_sort_layout_status_finished);
                CompoundButton statusAiring = dialogView.findViewById(R.id.fragment_library_sort_layout_status_airing);
                CompoundButton statusNotstarted = dialogView.findViewById(R.id.fragment_library_sort_layout_status_notstarted);
                CompoundButton[] statuses = { statusFinished, statusAiring, statusNotstarted };
                // Status tags are collected like the types. If all three boxes are unchecked the
                // stored set is empty, so no status filtering is done.
                HashSet<String> statusesArray = new HashSet<>(5);
                for (CompoundButton status : statuses) {
                    if (status.isChecked()) {
                        statusesArray.add(status.getTag().toString());
                    }
                }
                // Sort
                CompoundButton sortTitleButton = dialogView.findViewById(R.id.fragment_library_sort_layout_sortby_title);
                CompoundButton sortProgressButton = dialogView.findViewById(R.id.fragment_library_sort_layout_sortby_progress);
                CompoundButton sortEpisodesButton = dialogView.findViewById(R.id.fragment_library_sort_layout_sortby_episodes);
                CompoundButton sortRatingButton = dialogView.findViewById(R.id.fragment_library_sort_layout_sortby_rating);
                CompoundButton sortUpdatedAtButton = dialogView.findViewById(R.id.fragment_library_sort_layout_sortby_updatedat);
                CompoundButton[] sortByOptions = { sortTitleButton, sortProgressButton, sortEpisodesButton, sortRatingButton, sortUpdatedAtButton };
                CompoundButton sortAscButton = dialogView.findViewById(R.id.fragment_library_sort_layout_ascdesc_asc);
                CompoundButton sortDescButton = dialogView.findViewById(R.id.fragment_library_sort_layout_ascdesc_desc);
                CompoundButton[] sortAscDescOptions = { sortAscButton, sortDescButton };
                // Each stays null if no button in its group is checked. That case makes the saved
                // sort fall back to NAME-ASC.
                String selectedSort = null;
                String selectedSortOrder = null;
                // If more than one field button were checked, the one later in this array would
                // win, since each match overwrites selectedSort.
                for (CompoundButton checkBox : sortByOptions) {
                    if (checkBox.isChecked()) {
                        selectedSort = checkBox.getTag().toString();
                    }
                }
                // The direction tag becomes the part after the dash. The full value must equal one
                // of the ten FIELD-ORDER cases in LoadAsyncTask, or no sort is applied.
                for (CompoundButton checkbox : sortAscDescOptions) {
                    if (checkbox.isChecked()) {
                        selectedSortOrder = checkbox.getTag().toString();
                    }
                }

                // Save/remove title
                if (filterTitleText.isEmpty()) {
                    // A blank title removes the key instead of saving an empty string.
                    // LoadAsyncTask treats a missing key and an empty one alike.
                    edit.remove("SETTINGS_LIBRARY_ANIME_FILTER_NAME");
                } else {
                    edit.putString("SETTINGS_LIBRARY_ANIME_FILTER_NAME", filterTitleText);
                }

                // Save filters and sort
                edit.putStringSet("SETTINGS_LIBRARY_ANIME_FILTER_TYPES", typesArray)
                        .putStringSet("SETTINGS_LIBRARY_ANIME_FILTER_STATUSES", statusesArray)
                        .putString("SETTINGS_LIBRARY_ANIME_SORT", (selectedSort == null || selectedSortOrder == null) ? "NAME-ASC" : selectedSort + "-" + selectedSortOrder);

                // Commit
                edit.commit();

                // Refresh
                refresh(false, true);
            });
            // The neutral and positive handlers both call refresh(false, true): a local-only
            // reload that keeps the existing pages.
            builder.show();
        }

        // Return
        return false;
    }

    @Override
    public void onPause() {
        // Unregister for events
        if (eventSubscriber != null && getActivity() != null) {
            // onResume registers the subscriber only when the host is MainActivity. Here it is
            // unregistered whenever an activity is attached.
            EventBus.getDefault().unregister(eventSubscriber);
        }

        // Cache adapters position
        if (viewPager != null) {
            // Nothing is saved before the first library has been bound, because until then the
            // pager has no adapter.
            PagerAdapter pagerAdapter = viewPager.getAdapter();
            if (pagerAdapter != null) {
                // Page scroll states are saved in the arguments bundle, which instantiateItem
                // reads when it recreates each page.
                LibraryPagerAdapter adapter = (LibraryPagerAdapter) pagerAdapter;

                // Collect individual positions
                HashMap<Integer, String> positions = new HashMap<>(3);
                // pageViews holds only the pages that are currently instantiated, so only their
                // positions are recorded.
                if (adapter.pageViews != null && !adapter.pageViews.isEmpty()) {
                    for (Map.Entry<Integer, View> entry : adapter.pageViews.entrySet()) {
                        // The pageViews key is the page index (0–5). It becomes the suffix of the
                        // RecyclerViewPosition- key.
                        Integer position = entry.getKey();
                        RecyclerView recyclerView = entry.getValue().findViewById(R.id.fragment_library_array_adapter_recycler);
                        // GridLayoutManager extends LinearLayoutManager, so the grid managers
                        // created in instantiateItem pass this check. Any other manager is
                        // skipped.
                        if (recyclerView.getLayoutManager() == null || !(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
                            continue;
                        }

                        // First visible item and its offset
                        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        // Position of the first visible adapter item. findViewByPosition below
                        // gives the view used to measure how far it is scrolled.
                        int pos = manager.findFirstVisibleItemPosition();
                        // The view may be null, for example when the page is empty. In that case
                        // the offset is stored as 0.
                        View child = manager.findViewByPosition(pos);
                        // The child's y position inside the recycler, which is negative when the
                        // item is partly scrolled off the top. For example, item 12 at y = -40 is
                        // saved as "12/-40".
                        int offset = child == null ? 0 : (int) child.getY();

                        // Put
                        positions.put(position, pos + "/" + offset);
                    }
                }

                // Clear individual entries
                HashSet<String> currentKeys = new HashSet<>(getArguments().keySet());
                // Iterates a copy of the key set so that entries can be removed from the bundle
                // during the loop.
                for (String key : currentKeys) {
                    // Entries from earlier pauses are cleared first, so a page that is no longer
                    // instantiated does not keep an old position.
                    if (key.startsWith("RecyclerViewPosition-")) {
                        // Only the RecyclerViewPosition- entries are removed. Other arguments,
                        // such as PARAM_SOURCE, stay in the bundle.
                        getArguments().remove(key);
                    }
                }

                // Save
                for (Map.Entry<Integer, String> entry : positions.entrySet()) {
                    // instantiateItem reads this key and deletes it, so each saved position is
                    // restored once at most.
                    getArguments().putString("RecyclerViewPosition-" + entry.getKey(), entry.getValue());
                }
            }
        }

        // The superclass call comes after the save so that the page views are still available
        // while it runs.
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Check source capabilities
        if (source.searchable) {
            // Search action bar item
            MenuItem searchItem = menu.findItem(R.id.fragment_library_menu_search);
            // The search item is shown only here, after source.searchable has been checked, so it
            // appears only for searchable sources.
            searchItem.setVisible(true);
            // The action view is stored in the field so the suggestion click listener can reach
            // the adapter through it.
            searchView = (SearchView) searchItem.getActionView();
            // Integer.MAX_VALUE removes the width cap, so the expanded search field can take the
            // whole action bar.
            searchView.setMaxWidth(Integer.MAX_VALUE);
            // A new adapter is attached on every menu preparation. It runs provider searches
            // through SuggestionsCursor.
            searchView.setSuggestionsAdapter(new SearchSuggestionsAdapter(getActivity()));
            searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                @Override
                public boolean onSuggestionSelect(int position) {
                    // Returning false leaves selection, such as keyboard focus moving over a
                    // suggestion, to SearchView's default handling.
                    return false;
                }

                @Override
                public boolean onSuggestionClick(int position) {
                    // The adapter is checked for null before its cursor row is read.
                    if (searchView.getSuggestionsAdapter() != null) {
                        // Get selected item
                        Object selectedItem = searchView.getSuggestionsAdapter().getItem(position);
                        // For a CursorAdapter, getItem returns the cursor moved to the clicked
                        // row, which is why the cast below works.
                        if (selectedItem != null) {
                            // Read out basic information
                            Cursor selectedItemCursor = (Cursor) selectedItem;
                            // Column indexes follow SuggestionsCursor.getString. Index 1 returns
                            // the result's animeId and index 2 its title.
                            final String id = selectedItemCursor.getString(1);
                            final String name = selectedItemCursor.getString(2);
                            // Column 8 returns the result's imageUrl field and column 7 its type
                            // field. Both are passed on as PARAM_URL and PARAM_COVER_URL
                            // respectively.
                            final String url = selectedItemCursor.getString(8);
                            final String coverUrl = selectedItemCursor.getString(7);

                            // Open searched title
                            HashMap<String, String> params = new HashMap<String, String>(1) {
                                {
                                    // The detail screen is opened with the source code plus the
                                    // four values read from the row. An anonymous HashMap subclass
                                    // fills the map inline.
                                    put("PARAM_SOURCE", source.code);
                                    put("PARAM_ID", id);
                                    put("PARAM_NAME", name);
                                    put("PARAM_URL", url);
                                    put("PARAM_COVER_URL", coverUrl);
                                }
                            };
                            // The detail screen can only be opened through
                            // MainActivity.openFragment, so other hosts ignore the click.
                            if (getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof MainActivity) {
                                MainActivity activity = (MainActivity) getActivity();
                                activity.openFragment(AnimeDetailFragment.class, null, params);
                            }
                        }
                    }

                    // The search is collapsed and loses focus whether or not a detail screen was
                    // opened.
                    searchItem.collapseActionView();
                    searchView.clearFocus();
                    // Returning true tells SearchView the click has been handled, so it does not
                    // apply its default suggestion behaviour.
                    return true;
                }
            });

            // Remove by status action bar item
            menu.findItem(R.id.fragment_library_menu_display).setVisible(true);
        }
        // The grid toggle and the filter item are shown for every source. Search and
        // remove-by-status appear only for searchable sources.
        MenuItem gridMenu = menu.findItem(R.id.fragment_library_menu_grid);
        gridMenu.setVisible(true);
        // Sets the grid item's title and icon from the stored span count, so the menu matches the
        // current layout.
        updateGridIcon(getActivity(), gridMenu);
        menu.findItem(R.id.fragment_library_menu_filter).setVisible(true);

        // Delegate calls
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // This runs on every resume, after the superclass call. It undoes any swipe-refresh
        // disabling left by paging or fast scrolling.
        super.onResume();

        // Set activity subtitle
        if (getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof MainActivity) {
            // Only a live MainActivity gets swipe refresh, the navigation view and the subtitle.
            // The event subscriber is also registered only in this case, which pairs it with the
            // unregister in onPause.
            MainActivity activity = (MainActivity) getActivity();
            activity.swipeRefreshLayout.setEnabled(true);
            activity.showNavigationView(true);
            // The subtitle is re-read from the activity here, so returning from another screen
            // restores it.
            activity.getSupportActionBar().setSubtitle(getActivity() == null ? null : getActivity().getString(R.string.drawer_title_anime));

            // Register for events
            EventBus.getDefault().register(eventSubscriber);
        }
    }

    /** Method to display or load a new library */
    public final void showLibrary(LibraryAnimeBean libraryAnimeBean, boolean reload) {
        // Keep reference
        this.libraryBean = libraryAnimeBean;

        // Apply adapter
        if (reload) {
            // The field is updated before any adapter call, because listForPage and getPageTitle
            // read libraryBean. Rebuilding creates a new adapter, so every page is re-instantiated
            // from the new data.
            LibraryPagerAdapter adapter = new LibraryPagerAdapter();
            viewPager.setAdapter(adapter);
            // Re-attaching the tab layout rebuilds the tabs from the new adapter's six titles and
            // icons.
            tabLayout.setViewPager(viewPager);
            // The colorizer draws a white selection indicator and transparent dividers for every
            // tab.
            SlidingTabLayout.TabColorizer colorizer = new SlidingTabLayout.TabColorizer() {
                @Override
                public int getIndicatorColor(int position) {
                    return Color.WHITE;
                }
                @Override
                public int getDividerColor(int position) {
                    return Color.TRANSPARENT;
                }
            };
            // The colorizer is set directly on the tab strip. invalidate forces a redraw with the
            // new colors.
            SlidingTabStrip tabStrip = tabLayout.tabStrip;
            tabStrip.customTabColorizer = colorizer;
            tabStrip.invalidate();
        } else {
            // Without rebuilding, the existing pages keep their views and only their lists are
            // swapped. This keeps the scroll position and the RecyclerView instances.
            if (viewPager != null) {
                PagerAdapter pagerAdapter = viewPager.getAdapter();
                // The adapter is checked for null here because this path can run before any
                // adapter has been set.
                if (pagerAdapter != null && pagerAdapter instanceof PagerAdapter) {
                    // Notify adapter
                    pagerAdapter.notifyDataSetChanged();
                    tabLayout.setViewPager(viewPager);

                    // Update fragment lists
                    LibraryPagerAdapter adapter = (LibraryPagerAdapter) viewPager.getAdapter();
                    // The sort preference is read once for all pages. Only NAME sorts turn on the
                    // fast scroller below.
                    String defaultSort = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("SETTINGS_LIBRARY_ANIME_SORT", "NAME-ASC");
                    // Only instantiated pages are refilled here. Pages created later get fresh
                    // data from listForPage in instantiateItem.
                    for (Map.Entry<Integer, View> entry : adapter.pageViews.entrySet()) {
                        // Retrieve filtered data
                        ArrayList<LibraryAnimeDetailBean> pageLibraryList = adapter.listForPage(entry.getKey());

                        // Bind to UI
                        RecyclerView libraryAnimeRecyclerView = entry.getValue().findViewById(R.id.fragment_library_array_adapter_recycler);
                        // Each page has its own empty view, separate from the fragment-level
                        // emptyView.
                        View libraryAnimeRecyclerEmptyView = entry.getValue().findViewById(R.id.fragment_library_empty);
                        ((RecyclerViewLibraryAnimeAdapter) libraryAnimeRecyclerView.getAdapter()).animes.clear();
                        ((RecyclerViewLibraryAnimeAdapter) libraryAnimeRecyclerView.getAdapter()).animes.addAll(pageLibraryList);
                        // The adapter's existing animes list is cleared and refilled in place
                        // rather than replaced. The full rebind then redraws every row.
                        libraryAnimeRecyclerView.getAdapter().notifyDataSetChanged();

                        // Visibility
                        ((RecyclerView) entry.getValue().findViewById(R.id.fragment_library_array_adapter_recycler)).setVisibility(((RecyclerView) entry.getValue().findViewById(R.id.fragment_library_array_adapter_recycler)).getAdapter().getItemCount() > 0 ? View.VISIBLE : View.GONE);
                        // The recycler and the page's empty view switch visibility on the item
                        // count: at count 0 only the empty view shows.
                        libraryAnimeRecyclerEmptyView.setVisibility(((RecyclerView) entry.getValue().findViewById(R.id.fragment_library_array_adapter_recycler)).getAdapter().getItemCount() == 0 ? View.VISIBLE : View.GONE);

                        // Fast scroll setting, only for name sorting
                        FastScrollRecyclerView recyclerView = (FastScrollRecyclerView) libraryAnimeRecyclerView;
                        // Fast scrolling is on only for the two name sorts. It is re-evaluated
                        // here because the sort may have changed since the page was created.
                        if (defaultSort.equals("NAME-ASC") || defaultSort.equals("NAME-DESC")) {
                            recyclerView.setFastScrollEnabled(true);
                        } else {
                            recyclerView.setFastScrollEnabled(false);
                        }
                    }
                }
            }
        }

        // Show the page
        final int pos = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("SETTINGS_LIBRARY_ANIME_DEFAULT", 0);

        // Force views refresh
        int scrollX = tabLayout.getScrollX();
        // Moves to a different page first so that the next call always changes the page, even when
        // the saved index equals the current one. For example, current 0 and saved 0 jump to 1 and
        // then back to 0.
        viewPager.setCurrentItem(viewPager.getCurrentItem() > 0 ? 0 : 1);
        // Selects the remembered tab. The page change listener then writes the same index back to
        // preferences.
        viewPager.setCurrentItem(pos);
        // The tab strip's horizontal scroll saved before the two page changes is restored, so the
        // strip ends where it started.
        tabLayout.setScrollX(scrollX);

        // Display
        emptyView.setVisibility(View.GONE);
        // The pager and tabs are made visible, and emptyView hidden, on both the rebuild path and
        // the refill path.
        viewPager.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.VISIBLE);
    }

    /** Method to start the background refreshing process */
    public void refresh(boolean showProgressIfNoInformationToShow, boolean forceRefreshLibrary) {
        // The constructor's parameters are (context, reload, localOnly).
        // showProgressIfNoInformationToShow therefore decides whether showLibrary rebuilds the
        // pages, and forceRefreshLibrary decides whether the network is skipped.
        LoadAsyncTask task = new LoadAsyncTask(getActivity(), showProgressIfNoInformationToShow, forceRefreshLibrary);
        // source is passed as params[0]. Running on THREAD_POOL_EXECUTOR lets several loads run at
        // once instead of queueing.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, source);
    }

    /**
     * Other grid values leave the item's title and icon unchanged.
     */
    public final void updateGridIcon(Context context, MenuItem item) {
        // Grid/list option
        int grid = PreferenceManager.getDefaultSharedPreferences(context).getInt("settings_library_anime_grid", 1);

        // Update icon
        switch (grid) {
            // Each span count the toggle can store has its own label and icon: 1 is list, 2 and 4
            // are grids.
            case 1:
                item.setTitle(R.string.list);
                item.setIcon(R.drawable.ic_view_carousel_white_24dp);
                break;
            case 2:
                item.setTitle(R.string.grid2);
                item.setIcon(R.drawable.ic_grid_on_white_24dp);
                break;
            case 4:
                item.setTitle(R.string.grid4);
                item.setIcon(R.drawable.ic_dashboard_white_24dp);
                break;
        }
    }

    /** AsyncTask to load/refresh the Library */
    public class LoadAsyncTask extends AsyncTask<Constants.Source, Void, Integer> {

        /**
         * The loaded library, kept separate from the Integer status code that doInBackground
         * returns. It stays null when no source or database load succeeds.
         */
        public LibraryAnimeBean result = null;
        /**
         * When true, onPostExecute makes showLibrary build a new pager adapter. It is also passed
         * through again by the retry action on the connectivity message.
         */
        public boolean reload;
        /**
         * When true, the network branch is skipped and the local database is read. A successful
         * local read then counts as success instead of a connectivity problem.
         */
        public boolean localOnly;
        public Dialog progressDialog;
        /**
         * Used for preferences, connectivity checks, the providers and the database. onPostExecute
         * casts it to Activity.
         */
        public Context context;

        public LoadAsyncTask(Context context, boolean reload, boolean localOnly) {
            super();
            this.context = context;
            this.reload = reload;
            this.localOnly = localOnly;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Show progress dialog
            this.progressDialog = DialogHelper.createIndeterminateProgressDialog(LibraryAnimeFragment.this.getActivity(), getString(R.string.loading_library));
            // The progress dialog is shown on every load, whatever the reload flag says.
            this.progressDialog.show();
        }

        @Override
        public Integer doInBackground(Constants.Source... params) {
            // Result
            Integer result = -1;

            // Check if local only state
            if (!localOnly && Utils.isOnline(context)) {
                // Retrieve user settings
                if (params[0] == Constants.Source.MY_ANIME_LIST) {
                    // Get user settings
                    String user = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_USER", null);
                    // Inside doInBackground, result is the local status code and this.result is
                    // the library bean. A missing username sets -2, which skips the database
                    // fallback, leaves this.result null and shows the no-user message.
                    if (user == null) {
                        // User not configured
                        result = -2;
                    } else {
                        // Read user library
                        try {
                            // Success sets status 1. An IOException leaves -1, which sends the
                            // load to the local database.
                            this.result = MyAnimeListProvider.getLibraryAnime(context, user);
                            result = 1;
                        } catch (IOException ioe) {
                            // The exception is dropped, and the -1 status alone carries the
                            // failure to onPostExecute.
                            ioe.getMessage();
                        }
                    }
                } else if (params[0] == Constants.Source.KITSU) {
                    // Get user settings
                    String user = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_USER", null);
                    String accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                    String refreshToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                    // A Kitsu user needs all three of username, access token and refresh token
                    // stored. Only the two tokens are sent to the provider.
                    if (user == null || accessToken == null || refreshToken == null) {
                        // User not configured
                        result = -2;
                    } else {
                        // Read user library
                        try {
                            this.result = KitsuProvider.getLibraryAnime(context, accessToken, refreshToken);
                            result = 1;
                        } catch (IOException ioe) {
                            ioe.getMessage();
                        }
                    }
                } else if (params[0] == Constants.Source.ANILIST) {
                    // Get user settings
                    String accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                    String userId = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANILIST_USER_ID", null);
                    // AniList needs both an access token and a user id. If either is missing,
                    // status -2 is set.
                    if (accessToken == null || userId == null) {
                        // User not configured
                        result = -2;
                    } else {
                        // Read user library
                        try {
                            this.result = AniListProvider.getLibraryAnime(context, accessToken, userId);
                            result = 1;
                        } catch (IOException ioe) {
                            ioe.getMessage();
                        }
                    }
                } else if (params[0] == Constants.Source.ANIME_PLANET) {
                    // Get user settings
                    String user = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANIME_PLANET_USER", null);
                    String password = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANIME_PLANET_PASSWORD", null);
                    // Anime-Planet needs both the username and the password stored. The provider
                    // receives both with the context.
                    if (user == null || password == null) {
                        // User not configured
                        result = -2;
                    } else {
                        // Read user library
                        try {
                            this.result = AnimePlanetProvider.getLibraryAnime(context, user, password);
                            result = 1;
                        } catch (IOException ioe) {
                            ioe.getMessage();
                        }
                    }
                } else if (params[0] == Constants.Source.MY_DRAMA_LIST) {
                    // Get user settings
                    String userId = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MY_DRAMA_LIST_USER_ID", null);
                    String user = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MY_DRAMA_LIST_USER", null);
                    String password = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MY_DRAMA_LIST_PASSWORD", null);
                    // The check covers only the username and the password. The stored user id is
                    // still passed to the provider, even if it is null.
                    if (user == null || password == null) {
                        // User not configured
                        result = -2;
                    } else {
                        // Read user library
                        try {
                            this.result = MyDramaListProvider.getLibraryAnime(context, userId, user, password);
                            result = 1;
                        } catch (IOException ioe) {
                            ioe.getMessage();
                        }
                    }
                }
            }
            // Runs when the status is still -1: offline, local-only, a failed fetch, or a source
            // none of the branches handle. Status -2 (no user configured) does not reach this
            // database read.
            if (result.equals(-1)) {
                // Read local database
                DbManager dbHelper = new DbManager(context);
                try {
                    dbHelper.open();
                    // The library is read for the current source only. close is called directly
                    // after the read on success.
                    this.result = dbHelper.getLibraryAnime(params[0]);
                    dbHelper.close();

                    // A local only load is not an error
                    if (localOnly) {
                        // Only a local-only load is promoted to success. An offline load keeps -1,
                        // so the connectivity message appears even though the local data is shown.
                        result = 1;
                    }
                } catch (Exception e) {
                    // Close database on failure
                    if (dbHelper.isOpen()) {
                        // On failure the database is closed if it was opened. this.result is left
                        // as it was when the failure happened.
                        dbHelper.close();
                    }
                }
            }

            // Filter and sort result
            if (this.result != null && this.result.animes != null && this.result.animes.size() > 0) {
                // Read sort options
                boolean filterByName = false, filterByType = false, filterByStatus = false;
                // Filtering and sorting run on the background thread and change this.result.animes
                // in place before the main thread sees it.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                // Each of the three filters is active only when its preference exists and is
                // non-empty.
                String savedTitle = preferences.getString("SETTINGS_LIBRARY_ANIME_FILTER_NAME", null);
                if (savedTitle != null && !savedTitle.isEmpty()) {
                    filterByName = true;
                }
                // Saved type tags are matched later as substrings of each item's lowercased url.
                Set<String> savedTypes = preferences.getStringSet("SETTINGS_LIBRARY_ANIME_FILTER_TYPES", null);
                if (savedTypes != null && !savedTypes.isEmpty()) {
                    filterByType = true;
                }
                // Saved status tags, each one of finished, airing or notstarted, are tested
                // against each item's lowercased type field.
                Set<String> savedStatuses = preferences.getStringSet("SETTINGS_LIBRARY_ANIME_FILTER_STATUSES", null);
                if (savedStatuses != null && !savedStatuses.isEmpty()) {
                    filterByStatus = true;
                }

                // Trim down library
                if (filterByName || filterByType || filterByStatus) {
                    // Iterate over library
                    String searchTerm = savedTitle == null ? null : savedTitle.trim().toUpperCase();
                    // Items are removed by index during the loop. See the i-- below for why no
                    // item is skipped.
                    for (int i = 0; i < this.result.animes.size(); i++) {
                        // Whether to keep this item
                        boolean keepItem = true;
                        // The three filters are applied in order, and each one only runs if the
                        // item is still kept.
                        LibraryAnimeDetailBean anime = this.result.animes.get(i);

                        // Apply name filter
                        if (filterByName && !anime.title.toUpperCase().contains(searchTerm)) {
                            // The name test uppercases both sides, so it ignores case. For
                            // example, the term "NARU" keeps "Naruto". Trimming applies only to
                            // the saved term.
                            keepItem = false;
                        }

                        // Apply type filter
                        if (keepItem && filterByType && anime.url != null && !anime.url.trim().isEmpty()) {
                            // The type filter runs only for items with a non-blank url. Items
                            // without one skip this test and are kept.
                            String mediaType = anime.url.toLowerCase();
                            boolean found = false;
                            for (String type : savedTypes) {
                                // Any one matching tag is enough. For example, a url containing
                                // "movie" passes when "movie" is among the saved tags.
                                if (mediaType.contains(type)) {
                                    found = true;
                                }
                            }
                            if (!found) {
                                keepItem = false;
                            }
                        }

                        // Apply status filter
                        if (keepItem && filterByStatus && anime.type != null && !anime.type.trim().isEmpty()) {
                            // Items with a null or blank type field skip the status filter and are
                            // kept.
                            String airingStatus = anime.type.toLowerCase();
                            boolean found = false;
                            for (String status : savedStatuses) {
                                // For example, "Currently Airing" lowercases to "currently
                                // airing", which fails the finished test but passes the airing
                                // test through "currently".
                                if ("finished".equals(status) && airingStatus.contains("finished")) {
                                    found = true;
                                } else if ("airing".equals(status) && (airingStatus.contains("currently") || airingStatus.contains("releasing") || airingStatus.equalsIgnoreCase("airing"))) {
                                    found = true;
                                } else if ("notstarted".equals(status) && (airingStatus.contains("not started") || airingStatus.contains("not yet"))) {
                                    found = true;
                                }
                            }
                            if (!found) {
                                keepItem = false;
                            }
                        }

                        // Check result
                        if (!keepItem) {
                            // Removing shifts later items left by one. Stepping i back means the
                            // next pass looks at the same index again. For example, removing at i
                            // = 2 rechecks index 2, which now holds the former third item.
                            this.result.animes.remove(i);
                            i--;
                        }
                    }
                }

                // Apply sort
                Comparator comparator = null;
                // The key holds one of the ten FIELD-ORDER strings written by the filter dialog.
                // The default is NAME-ASC.
                String saved = preferences.getString("SETTINGS_LIBRARY_ANIME_SORT", "NAME-ASC");
                if (saved != null) {
                    switch (saved) {
                        case "NAME-ASC":
                            // Each comparator takes a descending flag: false for the ASC variant,
                            // true for DESC.
                            comparator = new LibraryAnimeBean.NameComparator(false);
                            break;
                        case "NAME-DESC":
                            comparator = new LibraryAnimeBean.NameComparator(true);
                            break;
                        case "PROGRESS-ASC":
                            comparator = new LibraryAnimeBean.ProgressionComparator(false);
                            break;
                        case "PROGRESS-DESC":
                            comparator = new LibraryAnimeBean.ProgressionComparator(true);
                            break;
                        case "EPISODES-ASC":
                            comparator = new LibraryAnimeBean.EpisodesComparator(false);
                            break;
                        case "EPISODES-DESC":
                            comparator = new LibraryAnimeBean.EpisodesComparator(true);
                            break;
                        case "RATING-ASC":
                            comparator = new LibraryAnimeBean.RatingComparator(false);
                            break;
                        case "RATING-DESC":
                            comparator = new LibraryAnimeBean.RatingComparator(true);
                            break;
                        case "UPDATEDAT-ASC":
                            comparator = new LibraryAnimeBean.UpdatedAtComparator(false);
                            break;
                        case "UPDATEDAT-DESC":
                            comparator = new LibraryAnimeBean.UpdatedAtComparator(true);
                            break;
                        default:
                            // An unrecognised value leaves comparator null, so the list keeps the
                            // order the provider or database returned.
                            comparator = null;
                            break;
                    }
                }
                if (comparator != null) {
                    // A raw Comparator is used, so the sort compiles without generic checks on the
                    // list's element type.
                    Collections.sort(this.result.animes, comparator);
                }
            }

            // Return status code
            return result;
        }

        @Override
        public void onPostExecute(Integer result) {
            // Bind new data
            if (LibraryAnimeFragment.this.isAdded()) {
                // A null library is replaced with an empty bean for this source, dated now, so
                // pages and tabs still render with zero items. Binding is skipped if the fragment
                // is no longer attached.
                showLibrary(this.result == null ? new LibraryAnimeBean(source, Calendar.getInstance().getTime(), new ArrayList<LibraryAnimeDetailBean>(0)) : this.result, this.reload);
            }

            // Check many things
            if (result == null) {
                // Message
                Utils.showMessage(context, R.string.no_user_set);
            } else if (result.equals(-1)) {
                // Message
                Utils.showMessage(context, R.string.connectivity_problems, R.string.error_refresh, view -> refresh(reload, false));
            } else if (result.equals(-2)) {
                // Message
                Utils.showMessage(context, R.string.no_user_set);
            }

            // Dismiss dialog
            if (this.context != null && !((Activity) this.context).isFinishing() && progressDialog.isShowing()) {
                // The dialog is dismissed only if the activity is still alive and the dialog is
                // showing. Any exception from dismiss is dropped.
                try {
                    // The snackbar for status -1 offers a retry that calls refresh(reload, false),
                    // which tries the network again with the same rebuild flag.
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.getMessage();
                }
            }

            // Do the rest
            super.onPostExecute(result);
        }
    }

    /**
     * Deletes from the remote source every entry of the given library whose status is in the given
     * list. Progress is shown per title, and the library is reloaded from the network when done.
     * Deletions run one after another with a pause between them.
     */
    public class RemoveByStatusesAsyncTask extends AsyncTask<Object, String, Integer> {

        public ProgressDialog progressDialog;
        public Context context;
        /**
         * Theme accent color used to tint the title in each progress message. It is 0 when the
         * attribute cannot be resolved.
         */
        public int accentColor = 0;

        public RemoveByStatusesAsyncTask(Context context) {
            super();
            this.context = context;

            // Colors
            TypedValue value = new TypedValue();
            int[] attrs = new int[] {R.attr.colorAccent};
            // The accent is read from a TypedArray, which must be recycled after use, as done on
            // the next lines.
            TypedArray ta = context.obtainStyledAttributes(value.data, attrs);
            this.accentColor = ta.getColor(0, 0);
            ta.recycle();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Show progress dialog
            this.progressDialog = (ProgressDialog) DialogHelper.createIndeterminateProgressDialog(LibraryAnimeFragment.this.getActivity(), getString(R.string.refreshing_title));
            // The dialog is cast to ProgressDialog because onProgressUpdate calls setMessage on
            // it.
            this.progressDialog.show();
        }

        @Override
        public Integer doInBackground(Object... params) {
            // Result
            Integer result = -1;

            // Decompose params
            Constants.Source source = (Constants.Source) params[0];
            // The library is the fragment's libraryBean at the moment the dialog's OK was pressed.
            // Entries already filtered out by LoadAsyncTask are not in it, so they are not
            // deleted.
            LibraryAnimeBean libraryAnimeBean = (LibraryAnimeBean) params[1];
            // This unchecked cast relies on the caller passing an ArrayList of AnimeStatus as the
            // third argument.
            ArrayList<Constants.AnimeStatus> statuses = (ArrayList<Constants.AnimeStatus>) params[2];

            // Only when online and a library is loaded
            if (Utils.isOnline(context) && libraryAnimeBean != null && libraryAnimeBean.animes != null) {
                // Retrieve user settings
                if (source == Constants.Source.MY_ANIME_LIST) {
                    // Get user settings
                    String user = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_USER", null);
                    // MyAnimeList removal needs both the username and the password, while loading
                    // the library needs only the username.
                    String password = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);
                    if (user == null || password == null) {
                        // User not configured
                    } else {
                        // Iterate library items
                        for (LibraryAnimeDetailBean anime : libraryAnimeBean.animes) {
                            // Check if removable
                            if (statuses.contains(anime.status)) {
                                // publishProgress sends the title to onProgressUpdate on the main
                                // thread before each delete call.
                                publishProgress(anime.title);
                                // Each matching entry is deleted by animeId and is followed by a 5
                                // s pause. For example, 12 matching titles take at least a minute.
                                net.melvono.kamuy.provider.MyAnimeListProvider.deleteAnime(anime.animeId, user, password);

                                // Wait for 5s
                                try { Thread.sleep(5000); } catch (InterruptedException ie) {}
                            }
                        }
                    }
                } else if (source == Constants.Source.KITSU) {
                    // Get user settings
                    String accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                    String refreshToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                    if (accessToken == null || refreshToken == null) {
                        // User not configured
                    } else {
                        // Iterate library items
                        for (LibraryAnimeDetailBean anime : libraryAnimeBean.animes) {
                            // Check status
                            if (statuses.contains(anime.status)) {
                                publishProgress(anime.title);
                                // Kitsu deletes by the library entry id (sourceLibraryId), not by
                                // animeId, with a 500 ms pause after each call.
                                net.melvono.kamuy.provider.KitsuProvider.deleteAnime(context, anime.sourceLibraryId, accessToken, refreshToken);

                                // Wait for 500ms
                                try { Thread.sleep(500); } catch (InterruptedException ie) {}
                            }
                        }
                    }
                } else if (source == Constants.Source.ANILIST) {
                    // Get user settings
                    String accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                    if (accessToken == null) {
                        // User not configured
                    } else {
                        // Iterate library items
                        for (LibraryAnimeDetailBean anime : libraryAnimeBean.animes) {
                            // Check status
                            if (statuses.contains(anime.status)) {
                                publishProgress(anime.title);
                                // AniList also deletes by sourceLibraryId, and needs only the
                                // access token.
                                net.melvono.kamuy.provider.AniListProvider.deleteAnime(anime.sourceLibraryId, accessToken);

                                // Wait for 500ms
                                try { Thread.sleep(500); } catch (InterruptedException ie) {}
                            }
                        }
                    }
                } else if (source == Constants.Source.ANIME_PLANET) {
                    // Get user settings
                    String user = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANIME_PLANET_USER", null);
                    String password = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANIME_PLANET_PASSWORD", null);
                    if (user == null || password == null) {
                        // User not configured
                    } else {
                        // Iterate library items
                        for (LibraryAnimeDetailBean anime : libraryAnimeBean.animes) {
                            // Check status
                            if (statuses.contains(anime.status)) {
                                publishProgress(anime.title);
                                try {
                                    // Anime-Planet deletion needs a token taken from a detail
                                    // fetch for the same title. Any exception skips that title and
                                    // moves on to the next.
                                    AnimeDetailBean animeDetail = AnimePlanetProvider.getAnimeDetail(context, user, password, anime.animeId, anime.englishTitle);
                                    // The token from the detail fetch just above is passed to the
                                    // delete call, so the two calls must stay in this order.
                                    AnimePlanetProvider.deleteAnime(anime.animeId, user, password, animeDetail.token);
                                } catch (Exception e) {
                                    e.getMessage();
                                }

                                // Wait for 500ms
                                try { Thread.sleep(500); } catch (InterruptedException ie) {}
                            }
                        }
                    }
                } else if (source == Constants.Source.MY_DRAMA_LIST) {
                    // Get user settings
                    String userId = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MY_DRAMA_LIST_USER_ID", null);
                    String user = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MY_DRAMA_LIST_USER", null);
                    String password = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MY_DRAMA_LIST_PASSWORD", null);
                    if (userId == null || user == null || password == null) {
                        // User not configured
                    } else {
                        // Iterate library items
                        for (LibraryAnimeDetailBean anime : libraryAnimeBean.animes) {
                            // Check status
                            if (statuses.contains(anime.status)) {
                                publishProgress(anime.title);
                                try {
                                    // An exception here is dropped and the loop goes on to the
                                    // next matching entry.
                                    net.melvono.kamuy.provider.MyDramaListProvider.deleteAnime(anime.animeId, userId, user, password);
                                } catch (Exception e) {
                                    e.getMessage();
                                }

                                // Wait for 500ms
                                try { Thread.sleep(500); } catch (InterruptedException ie) {}
                            }
                        }
                    }
                }
            }

            // Return status code
            return result;
        }

        @Override
        public void onProgressUpdate(String... values) {
            // The message is updated only while the fragment is attached and the dialog is
            // showing. Late updates after the dialog is gone are ignored.
            if (LibraryAnimeFragment.this.isAdded() && progressDialog != null && progressDialog.isShowing()) {
                String text = LibraryAnimeFragment.this.getString(R.string.removing_anime, values[0]);
                SpannableString spannable = new SpannableString(text);
                // The title is located in the formatted text so only it is tinted. For example, if
                // the text is "Removing Bleach…", the span covers the six characters of "Bleach".
                int start = text.indexOf(values[0]);
                int end = start + values[0].length();
                spannable.setSpan(new ForegroundColorSpan(this.accentColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                progressDialog.setMessage(spannable);
            }
            super.onProgressUpdate(values);
        }

        @Override
        public void onPostExecute(Integer result) {
            // Dismiss dialog
            if (this.context != null && !((Activity) this.context).isFinishing() && progressDialog.isShowing()) {
                // The same alive-and-showing check as LoadAsyncTask guards the dismiss, and any
                // exception from it is dropped.
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.getMessage();
                }
            }

            // Reload
            if (LibraryAnimeFragment.this.isAdded()) {
                // Reloads with no page rebuild and a network attempt, so the remaining entries
                // come from the source rather than from the old local copy.
                refresh(false, false);
            }

            // Do the rest
            super.onPostExecute(result);
        }
    }

    /***** ADAPTERS *****/

    public class LibraryPagerAdapter extends PagerAdapter implements ISlidingTabIcon {

        /**
         * Maps page index to the view inflated for it. instantiateItem adds entries and
         * destroyItem removes them, so the map holds only live pages, which the grid toggle,
         * onPause and showLibrary iterate.
         */
        public HashMap<Integer, View> pageViews = new HashMap<>(6);

        public LibraryPagerAdapter() {
            super();
        }

        @Override
        public int getCount() {
            // One "all" page followed by five status pages. listForPage, getPageTitle and
            // getPageIcon all handle indices 0–5.
            return 6;
        }

        @Override
        public boolean isViewFromObject(View layout, Object object) {
            // instantiateItem returns the page layout itself as the key object, so this identity
            // check is enough.
            return object == layout;
        }

        public final ArrayList<LibraryAnimeDetailBean> listForPage(int position) {
            // Page 0, or any index without a case, leaves the filter null and gets the whole
            // library. Pages 1–5 follow the status order used by the remove dialog.
            Constants.AnimeStatus filterStatus = null;
            switch (position) {
                case 1:
                    filterStatus = Constants.AnimeStatus.WATCHING;
                    break;
                case 2:
                    filterStatus = Constants.AnimeStatus.COMPLETED;
                    break;
                case 3:
                    filterStatus = Constants.AnimeStatus.ONHOLD;
                    break;
                case 4:
                    filterStatus = Constants.AnimeStatus.DROPPED;
                    break;
                case 5:
                    filterStatus = Constants.AnimeStatus.PLANTOWATCH;
                    break;
            }

            // Temp list for page
            ArrayList<LibraryAnimeDetailBean> pageLibraryList = new ArrayList<>(libraryBean.animes.size());
            // Builds a new list on every call, so each page adapter and tab count works on its own
            // copy rather than on libraryBean.animes.
            if (filterStatus == null) {
                // Add all
                pageLibraryList.addAll(libraryBean.animes);
            } else {
                // Iterate every item to find those with the indicated status
                for (LibraryAnimeDetailBean anime : libraryBean.animes) {
                    // Check status
                    if (anime.status == filterStatus) {
                        // Statuses are compared by identity, which works because AnimeStatus
                        // values are enum constants.
                        pageLibraryList.add(anime);
                    }
                }
            }

            // Return
            return pageLibraryList;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflate list for position
            View layout = getActivity().getLayoutInflater().inflate(R.layout.fragment_library_anime_screenslide, container, false);
            RecyclerView recyclerView = layout.findViewById(R.id.fragment_library_array_adapter_recycler);
            // setHasFixedSize tells the RecyclerView that changes to its contents do not change
            // its own size.
            recyclerView.setHasFixedSize(true);
            // The span count comes from the grid preference at inflation time. The grid toggle
            // updates pages that are already live.
            int spanCount = PreferenceManager.getDefaultSharedPreferences(LibraryAnimeFragment.this.getActivity()).getInt("settings_library_anime_grid", 1);
            GridLayoutManager layoutManager = new GridLayoutManager(LibraryAnimeFragment.this.getActivity(), spanCount);
            recyclerView.setLayoutManager(layoutManager);
            // Adds a 4-unit spacing decoration to every page, whatever the span count.
            SpacesItemDecoration itemDecoration = new SpacesItemDecoration(LibraryAnimeFragment.this.getActivity(), 4);
            recyclerView.addItemDecoration(itemDecoration);

            // Retrieve data
            final ArrayList<LibraryAnimeDetailBean> pageLibraryList = listForPage(position);

            // Apply adapter
            RecyclerViewLibraryAnimeAdapter adapter = new RecyclerViewLibraryAnimeAdapter(pageLibraryList, position);
            // The page index is passed to the adapter, and list mode is set from the same span
            // count used for the layout manager.
            adapter.setListMode(getContext(), spanCount);
            recyclerView.setAdapter(adapter);
            // This cast requires the page layout's recycler to be a FastScrollRecyclerView.
            FastScrollRecyclerView recycler = (FastScrollRecyclerView) recyclerView;

            // Fast scroll setting, only for name sorting
            String defaultSort = PreferenceManager.getDefaultSharedPreferences(LibraryAnimeFragment.this.getActivity()).getString("SETTINGS_LIBRARY_ANIME_SORT", "NAME-ASC");
            // Fast scrolling is on only for the name sorts, the same rule showLibrary applies when
            // it refills pages.
            if (defaultSort.equals("NAME-ASC") || defaultSort.equals("NAME-DESC")) {
                recycler.setFastScrollEnabled(true);
            } else {
                recycler.setFastScrollEnabled(false);
            }

            // Disable swipe refresh while fast scrolling
            FastScroller.FastScrollListener listener = new FastScroller.FastScrollListener() {
                // Pull-to-refresh is turned off while the fast-scroll handle is dragged and turned
                // back on when the drag ends, the same way the pager does while paging.
                @Override
                public void onFastScrollStart(FastScroller fastScroller) {
                    FragmentActivity activity = getActivity();
                    if (activity != null && !activity.isFinishing() && activity instanceof MainActivity) {
                        ((MainActivity) activity).swipeRefreshLayout.setEnabled(false);
                    }
                }

                @Override
                public void onFastScrollStop(FastScroller fastScroller) {
                    FragmentActivity activity = getActivity();
                    if (activity != null && !activity.isFinishing() && activity instanceof MainActivity) {
                        ((MainActivity) activity).swipeRefreshLayout.setEnabled(true);
                    }
                }
            };
            // The listener has to be attached here, for each page's recycler, because every page
            // inflates its own fast scroller.
            recycler.setFastScrollListener(listener);

            // Visibility
            recyclerView.setVisibility(adapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
            // With zero items the page shows its own empty view and hides the recycler.
            layout.findViewById(R.id.fragment_library_empty).setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);

            // Remember position
            if (getArguments().containsKey("RecyclerViewPosition-" + position)) {
                // The saved "position/offset" string is read and its key removed at once, so the
                // same state is not restored again on a later instantiation.
                String savedRecyclerLayoutState = getArguments().getString("RecyclerViewPosition-" + position);
                getArguments().remove("RecyclerViewPosition-" + position);
                if (savedRecyclerLayoutState != null) {
                    // Restore recycler scrolling state
                    LinearLayoutManager recyclerLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    // The string is split on "/". For example, "12/-40" scrolls so that item 12
                    // sits 40 px above the top.
                    String[] positionInfo = savedRecyclerLayoutState.split("/");
                    if (positionInfo.length == 2) {
                        // Values that do not parse as integers are ignored, and the page opens at
                        // its default position.
                        try {
                            // Scroll to position
                            recyclerLayoutManager.scrollToPositionWithOffset(Integer.parseInt(positionInfo[0]), Integer.parseInt(positionInfo[1]));
                        } catch (Exception e) {
                            e.getMessage();
                        }
                    }
                }
            }

            // Keep page view
            pageViews.put(position, layout);

            // Return
            container.addView(layout);
            // The page is registered in pageViews and added to the container before being
            // returned, and the returned layout also serves as the key for isViewFromObject.
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view and its pageViews entry together, so the map never refers to a
            // detached page.
            container.removeView((View) object);
            pageViews.remove(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are fixed per index. Each one is then extended with the filtered item count
            // when that count is above zero.
            CharSequence title = null;
            switch (position) {
                case 0:
                    title = getString(R.string.library_range_all);
                    break;
                case 1:
                    title = getString(R.string.watching);
                    break;
                case 2:
                    title = getString(R.string.completed);
                    break;
                case 3:
                    title = getString(R.string.onhold);
                    break;
                case 4:
                    title = getString(R.string.dropped);
                    break;
                case 5:
                    title = getString(R.string.plantowatch);
                    break;
            }

            // Get filtered list size
            int libraryCollectionSize = listForPage(position).size();
            // A page with no items keeps its plain title. Otherwise two spaces and the count are
            // appended, for example "Watching  7".
            if (libraryCollectionSize > 0) {
                // Add superscript
                SpannableString spannable = new SpannableString(title + "  " + libraryCollectionSize);
                // The span runs from the end of the title to the end of the text, so it covers the
                // two spaces and the count, such as "  7" in "Watching  7".
                int start = title.length();
                int end = spannable.length();
                spannable.setSpan(new SuperscriptSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The count is shown as a superscript at 90% of the normal text size.
                spannable.setSpan(new RelativeSizeSpan(0.9f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                title = spannable;
            }

            // Return
            return title;
        }

        @Override
        public int getPageIcon(int index) {
            // Indices outside 0–5 return 0, which means no icon resource.
            int resId = 0;

            switch(index) {
                case 0:
                    resId = R.drawable.ic_schedule;
                    break;
                case 1:
                    resId = R.drawable.ic_airplay;
                    break;
                case 2:
                    resId = R.drawable.ic_check;
                    break;
                case 3:
                    resId = R.drawable.ic_pause;
                    break;
                case 4:
                    resId = R.drawable.ic_not_interested;
                    break;
                case 5:
                    resId = R.drawable.ic_watch_later;
                    break;
            }

            return resId;
        }
    }

    public class SearchSuggestionsAdapter extends CursorAdapter {

        /**
         * The array index of each name is the column number the cursor getters switch on. "_id" is
         * column 0, as CursorAdapter requires.
         */
        public final String[] columnNames = {
                "_id",
                "id",
                "name",
                "episodes",
                "synopsis",
                "type",
                "status",
                "coverUrl",
                "url"
        };

        /**
         * Starts with no cursor. The first cursor is created by the filter query provider once the
         * SearchView asks to filter.
         */
        public SearchSuggestionsAdapter(Context context) {
            // Use sub-class to implement proper CursorAdapter with custom columns
            super(context, null, 0);

            // Implement FilterQueryProvider
            setFilterQueryProvider(new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence query) {
                    // Every query builds a new SuggestionsCursor, and its constructor performs the
                    // provider search synchronously. The CursorAdapter filter normally runs this
                    // off the main thread.
                    return new SuggestionsCursor(query);
                }
            });
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Create suggestion view
            LayoutInflater inflater = LayoutInflater.from(context);
            // The row layout is inflated without attaching to parent, and bindView fills it.
            View v = inflater.inflate(R.layout.fragment_library_anime_search_suggestion_child, parent, false);

            // Return
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Extract properties from cursor
            String name = cursor.getString(2);
            // Column 3 comes from getInt, which returns 0 for a null episode count. That 0 is
            // shown as "?" below.
            Integer episodes = cursor.getInt(3);
            String synopsis = cursor.getString(4);
            String airingType = cursor.getString(5);
            // Columns 5 and 6 are the result's season and animeStatus fields. The status part is
            // left out when it is null.
            String airingStatus = cursor.getString(6);

            // Format relaxed information
            StringBuilder info = new StringBuilder();
            // For example, column 5 "TV", status "Finished" and 12 episodes give "TV - Finished -
            // 12 episodes". A zero count gives "TV - Finished - ? episodes".
            info.append(airingType);
            if (airingStatus != null) {
                info.append(" - ").append(airingStatus);
            }
            info.append(" - ");
            if (episodes == null || episodes.equals(0)) {
                info.append("?");
            } else {
                info.append(episodes);
            }
            info.append(" episodes");

            // Bind data to view
            ((TextView) view.findViewById(R.id.fragment_library_anime_search_suggestion_child_layout_title)).setText(name);
            ((TextView) view.findViewById(R.id.fragment_library_anime_search_suggestion_child_layout_info)).setText(info.toString());
            ((TextView) view.findViewById(R.id.fragment_library_anime_search_suggestion_child_layout_synopsis)).setText(synopsis == null ? "" : HtmlCompat.fromHtml(synopsis));

            // Set image
            AnimeDetailBean animeDetailBean = new AnimeDetailBean();
            // A bean is filled from the cursor row. Its type field takes column 7 and supplies the
            // image address loaded below.
            animeDetailBean.source = source;
            animeDetailBean.animeId = cursor.getString(1);
            animeDetailBean.type = cursor.getString(7);
            // No image load is started when column 7 is null.
            if (animeDetailBean.type != null) {
                // Try network image
                RequestCreator requestCreator = Picasso.get().load(animeDetailBean.type);
                // Picasso loads with RGB_565 and no fade, sized by fit and centerCrop to the
                // poster view. The placeholder shows until the image arrives.
                requestCreator.config(Bitmap.Config.RGB_565);
                requestCreator.placeholder(R.drawable.ic_placeholder);
                requestCreator.noFade();
                requestCreator.fit();
                requestCreator.centerCrop();
                requestCreator.into((ImageView) view.findViewById(R.id.fragment_library_anime_search_suggestion_child_layout_poster), null);
            }
        }

        /**
         * A read-only cursor over provider search results. The constructor picks the provider from
         * the fragment's source and stores the results list that every getter reads through
         * getPosition.
         */
        public class SuggestionsCursor extends AbstractCursor {

            /**
             * Left null when credentials are missing or the query is blank, which getCount turns
             * into zero rows. It is set to an empty list when the provider throws IOException.
             */
            public ArrayList<AnimeDetailBean> results;

            public SuggestionsCursor(CharSequence query) {
                super();

                // Perform pre-fetching
                if (Constants.Source.MY_ANIME_LIST == source) {
                    // MyAnimeList search needs a stored username and password, although only the
                    // username is passed to the provider.
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                    final String user = preferences.getString("SETTINGS_SOURCE_MAL_USER", null);
                    final String password = preferences.getString("SETTINGS_SOURCE_MAL_PASSWORD", null);
                    // A query that is null or blank after trimming searches nothing, so the cursor
                    // has no rows.
                    if (user == null || password == null || query == null || query.toString().trim().length() <= 0) {
                        // User not configured or nothing to search
                    } else {
                        try {
                            // Searches with the trimmed query text.
                            this.results = MyAnimeListProvider.searchAnime(user, query.toString().trim());
                        } catch (IOException ioe) {
                            this.results = new ArrayList<>(0);
                        }
                    }
                } else if (Constants.Source.KITSU == source) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                    final String accessToken = preferences.getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                    final String refreshToken = preferences.getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                    // Kitsu search needs both tokens and passes the context to the provider.
                    if (accessToken == null || refreshToken == null || query == null || query.toString().trim().length() <= 0) {
                        // User not configured or nothing to search
                    } else {
                        try {
                            this.results = KitsuProvider.searchAnime(getContext(), accessToken, refreshToken, query.toString().trim());
                        } catch (IOException ioe) {
                            this.results = new ArrayList<>(0);
                        }
                    }
                } else if (Constants.Source.ANILIST == source) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                    final String accessToken = preferences.getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                    // AniList search needs only the access token.
                    if (accessToken == null || query == null || query.toString().trim().length() <= 0) {
                        // User not configured or nothing to search
                    } else {
                        try {
                            this.results = AniListProvider.searchAnime(accessToken, query.toString().trim());
                        } catch (IOException ioe) {
                            this.results = new ArrayList<>(0);
                        }
                    }
                } else if (Constants.Source.ANIME_PLANET == source) {
                    // Anime-Planet and MyDramaList search without credentials, but still skip
                    // blank queries.
                    if (query == null || query.toString().trim().length() <= 0) {
                        // Nothing to search
                    } else {
                        try {
                            this.results = AnimePlanetProvider.searchAnime(query.toString().trim());
                        } catch (IOException ioe) {
                            this.results = new ArrayList<>(0);
                        }
                    }
                } else if (Constants.Source.MY_DRAMA_LIST == source) {
                    if (query == null || query.toString().trim().length() <= 0) {
                        // Nothing to search
                    } else {
                        try {
                            this.results = MyDramaListProvider.searchAnime(query.toString().trim());
                        } catch (IOException ioe) {
                            this.results = new ArrayList<>(0);
                        }
                    }
                }
            }

            @Override
            public int getCount() {
                // A null results list is counted as zero rows, so AbstractCursor never positions
                // itself onto a row that does not exist.
                return this.results == null ? 0 : this.results.size();
            }

            @Override
            public String[] getColumnNames() {
                return columnNames;
            }

            @Override
            public long getLong(int column) {
                switch (column) {
                    case 0:
                        // The _id column is the hash of animeId, which gives CursorAdapter a
                        // stable long id for each row.
                        return this.results.get(getPosition()).animeId.hashCode();
                }
                // Only column 0 is readable as a long. Any other column throws.
                throw new UnsupportedOperationException("unimplemented");
            }

            @Override
            public int getInt(int column) {
                switch (column) {
                    case 3:
                        // Episode counts are served only from column 3, with null returned as 0.
                        return this.results.get(getPosition()).episodes == null ? 0 : this.results.get(getPosition()).episodes;
                }
                throw new UnsupportedOperationException("unimplemented");
            }

            @Override
            public String getString(int column) {
                // Columns 1, 2 and 4–8 are readable as strings. Columns 0 and 3 throw here even
                // though they have names.
                switch (column) {
                    case 1:
                        return this.results.get(getPosition()).animeId;
                    case 2:
                        return this.results.get(getPosition()).title;
                    case 4:
                        return this.results.get(getPosition()).synopsis;
                    case 5:
                        return this.results.get(getPosition()).season;
                    case 6:
                        return this.results.get(getPosition()).animeStatus;
                    case 7:
                        return this.results.get(getPosition()).type;
                    case 8:
                        return this.results.get(getPosition()).imageUrl;
                }
                // Any column without a case in this switch ends up throwing
                // UnsupportedOperationException.
                throw new UnsupportedOperationException("unimplemented");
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
                // isNull reports false for every column, so a null value shows up only as a null
                // return from getString.
                return false;
            }
        }
    }

    public final Object eventSubscriber = new Object() {
        // ThreadMode.MAIN delivers RefreshLibraryEvent on the main thread, where starting an
        // AsyncTask is allowed.
        @SuppressWarnings("unused")
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMessageEvent(RefreshLibraryEvent event) {
            // Each event triggers a local-only reload that keeps the current pages.
            refresh(false, true);
        }
    };
}
