/*
 * Robolectric tests that drive the app's screens against a MyDramaList site model held in
 * MyDramaList.state(), for the user Catalogue.USER. Each test signs in through AppDriver, acts on
 * the library, bottom sheet, detail screen, drawer lists or dialogs, then checks the same change
 * in three places: the site entry, the local database row read with dbAnime, and the visible list
 * row. setUp must run before every test so each starts from the unchanged catalogue with
 * MyDramaList chosen as a sign-in source. The private helpers at the end wrap opening a drawer
 * list, opening a detail screen and finding a row by title.
 */
package net.melvono.kamuy.jobs;

import static net.melvono.kamuy.AppDriver.alertDialog;
import static net.melvono.kamuy.AppDriver.animeLibrary;
import static net.melvono.kamuy.AppDriver.bottomSheet;
import static net.melvono.kamuy.AppDriver.clickPositive;
import static net.melvono.kamuy.AppDriver.current;
import static net.melvono.kamuy.AppDriver.dbAnime;
import static net.melvono.kamuy.AppDriver.headerUser;
import static net.melvono.kamuy.AppDriver.layOut;
import static net.melvono.kamuy.AppDriver.pick;
import static net.melvono.kamuy.AppDriver.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Collections;

import net.melvono.kamuy.AppDriver;
import net.melvono.kamuy.Constants;
import net.melvono.kamuy.R;
import net.melvono.kamuy.activity.MainActivity;
import net.melvono.kamuy.activity.SignInActivity;
import net.melvono.kamuy.fragment.AbstractAnimeListFragment;
import net.melvono.kamuy.fragment.AnimeDetailFragment;
import net.melvono.kamuy.fragment.AnimeListJustAddedFragment;
import net.melvono.kamuy.fragment.AnimeListPopularFragment;
import net.melvono.kamuy.fragment.AnimeListRecommendationsFragment;
import net.melvono.kamuy.fragment.AnimeReviewsListFragment;
import net.melvono.kamuy.fragment.LibraryAnimeFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import sites.Catalogue;
import sites.MyDramaList;

@RunWith(RobolectricTestRunner.class)
public class MyDramaListJobsTest {

    /**
     * Titles used to find rows by text; the assertions below show Steel Meadow has site id 102 and
     * Lantern Street id 106.
     */
    private static final String STEEL_MEADOW = "Steel Meadow";
    private static final String LANTERN_STREET = "Lantern Street";

    /** The site starts from its catalogue; the user has chosen MyDramaList in the sign-in sources setting. */
    @Before
    public void setUp() {
        // Clears site changes left by an earlier test, so counts like "5 / 24" hold at the start
        // of every test.
        MyDramaList.state().reset();
        // commit() rather than apply() writes the setting synchronously, so it is in place before
        // the test launches the activity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putStringSet("setting_db_default", Collections.singleton("MDL")).commit();
    }

    // ---- sign-in, default library, drawer header ----

    @Test
    public void signInWithTheEmailStoresTheSitesUserAndOpensTheLibraryByStatus() {
        // This overload signs in with explicit credentials; the other tests use the overload that
        // takes only the button id.
        MainActivity main = AppDriver.signIn(R.id.mydramalist_sign_in, Catalogue.EMAIL, Catalogue.PASSWORD);
        // Sign-in records MDL as the default source and the site's user id under its own key.
        assertEquals("MDL", PreferenceManager.getDefaultSharedPreferences(main).getString("SETTINGS_DEFAULT_SOURCE", null));
        assertEquals(Catalogue.USER, PreferenceManager.getDefaultSharedPreferences(main).getString("SETTINGS_SOURCE_MY_DRAMA_LIST_USER_ID", null));
        assertEquals(Catalogue.USER, headerUser(main));

        LibraryAnimeFragment library = animeLibrary(main);
        // The library holds exactly as many titles as the site lists for the user.
        assertEquals(MyDramaList.state().entries(Catalogue.USER).size(), library.libraryBean.animes.size());
        // The third row argument picks a page of the library pager: Steel Meadow shows on page 1
        // with 5 of 24 episodes, is absent from page 2, and a movie entry sits on page 3.
        assertEquals("5 / 24", ((TextView) row(library, 1, STEEL_MEADOW).findViewById(R.id.count)).getText().toString());
        assertNull(row(library, 2, STEEL_MEADOW));
        assertNotNull(row(library, 3, "Harbor Lights: Afterglow"));
        // The database stores the site id as the string "102", while the site model is keyed by
        // the number 102.
        assertEquals(Integer.valueOf(5), dbAnime(main, Constants.Source.MY_DRAMA_LIST, "102").episodesWatched);

        // The next start opens the library at once, without the sign-in screen
        MainActivity again = AppDriver.launch();
        // No activity was started for a result, meaning the sign-in screen was not shown on this
        // launch.
        assertNull(shadowOf(again).getNextStartedActivityForResult());
        assertEquals(MyDramaList.state().entries(Catalogue.USER).size(), animeLibrary(again).libraryBean.animes.size());
        assertEquals(Catalogue.USER, headerUser(again));
    }

    @Test
    public void wrongPasswordShowsTheErrorOnThePasswordField() {
        MainActivity main = AppDriver.launch();
        // A wrong password leaves the sign-in activity open rather than returning to the main
        // screen.
        SignInActivity signIn = AppDriver.signIn(main, R.id.mydramalist_sign_in, Catalogue.USER, "wrong");
        assertFalse(signIn.isFinishing());
        // The error appears on the password field's container and must be non-empty.
        assertTrue(((TextInputLayout) signIn.findViewById(R.id.password_t_container)).getError().length() > 0);
    }

    // ---- episodes, status, rating and +1 from the library list ----

    @Test
    public void episodesFromTheBottomSheetReachTheSiteTheDatabaseAndTheList() {
        // The second bottomSheet argument selects the sheet's action; 1 opens the episode picker,
        // where pick chooses 9.
        MainActivity main = AppDriver.signIn(R.id.mydramalist_sign_in);
        bottomSheet(animeLibrary(main), STEEL_MEADOW, 1);
        pick(9);

        // One pick updates the site entry, the database row and the count text on page 0 together.
        assertEquals(9, MyDramaList.state().entry(Catalogue.USER, 102).episodeSeen);
        assertEquals(Integer.valueOf(9), dbAnime(main, Constants.Source.MY_DRAMA_LIST, "102").episodesWatched);
        assertEquals("9 / 24", ((TextView) row(animeLibrary(main), 0, STEEL_MEADOW).findViewById(R.id.count)).getText().toString());

        // A completed entry keeps the count that the app sends
        bottomSheet(animeLibrary(main), "Harbor Lights", 1);
        // Harbor Lights, id 101, is completed on the site, yet a pick of 4 is stored as 4 rather
        // than being kept at the full count.
        pick(4);
        assertEquals(4, MyDramaList.state().entry(Catalogue.USER, 101).episodeSeen);
    }

    @Test
    public void statusFromTheBottomSheetReachesTheSiteAndMovesTheRow() {
        MainActivity main = AppDriver.signIn(R.id.mydramalist_sign_in);
        // Action 2 of the sheet opens the status dialog.
        bottomSheet(animeLibrary(main), STEEL_MEADOW, 2);
        // The assertions below expect list item 2 to be On Hold; the positive button then confirms
        // the choice.
        alertDialog().getListView().performItemClick(null, 2, 2);
        clickPositive();

        MyDramaList.ListEntry entry = MyDramaList.state().entry(Catalogue.USER, 102);
        assertEquals(MyDramaList.statusCode(Catalogue.ListStatus.ON_HOLD), entry.status);
        // A status change leaves the episode count at 5.
        assertEquals(5, entry.episodeSeen);
        assertEquals(Constants.AnimeStatus.ONHOLD, dbAnime(main, Constants.Source.MY_DRAMA_LIST, "102").status);
        // After the move the row is found on page 3 of the library.
        assertNotNull(row(animeLibrary(main), 3, STEEL_MEADOW));
    }

    @Test
    public void ratingFromTheBottomSheetReachesTheSiteAndTheDatabase() {
        MainActivity main = AppDriver.signIn(R.id.mydramalist_sign_in);
        // Action 3 opens the rating picker; 7 is stored as the double 7.0 on the site and the
        // integer 7 locally.
        bottomSheet(animeLibrary(main), STEEL_MEADOW, 3);
        pick(7);

        // A delta of 0.0 demands an exact score match.
        assertEquals(7.0, MyDramaList.state().entry(Catalogue.USER, 102).score, 0.0);
        assertEquals(Integer.valueOf(7), dbAnime(main, Constants.Source.MY_DRAMA_LIST, "102").rating);
    }

    @Test
    public void plusOneFromTheListAndTheBottomSheet() {
        MainActivity main = AppDriver.signIn(R.id.mydramalist_sign_in);
        // The row's increment button adds one episode, 5 to 6; idle lets the update finish before
        // checking.
        row(animeLibrary(main), 0, STEEL_MEADOW).findViewById(R.id.increment_button).performClick();
        AppDriver.idle();
        assertEquals(6, MyDramaList.state().entry(Catalogue.USER, 102).episodeSeen);
        assertEquals("6 / 24", ((TextView) row(animeLibrary(main), 0, STEEL_MEADOW).findViewById(R.id.count)).getText().toString());

        // Action 4 of the sheet applies another +1 at once with no picker, so the count goes 6 to
        // 7.
        bottomSheet(animeLibrary(main), STEEL_MEADOW, 4);
        assertEquals(7, MyDramaList.state().entry(Catalogue.USER, 102).episodeSeen);
        assertEquals(Integer.valueOf(7), dbAnime(main, Constants.Source.MY_DRAMA_LIST, "102").episodesWatched);
    }

    // ---- detail opened from the library ----

    @Test
    public void detailFromTheLibraryShowsTheTitleAndItsListEntry() {
        MainActivity main = AppDriver.signIn(R.id.mydramalist_sign_in);
        // openDetail waits until the detail is loaded, so title, synopsis and promo video can be
        // read at once.
        AnimeDetailFragment detail = openDetail(main, row(animeLibrary(main), 0, STEEL_MEADOW));
        assertEquals(STEEL_MEADOW, detail.detail.title);
        assertNotNull(detail.detail.synopsis);
        assertEquals("https://www.youtube.com/watch?v=sm2026pv01", detail.detail.promoVideo);
        // For a title already in the list, the remove button is visible.
        assertEquals(View.VISIBLE, detail.getView().findViewById(R.id.buttonRemoveLibrary).getVisibility());
        assertEquals("5 / 24", ((Button) detail.getView().findViewById(R.id.buttonEpisodesWatched)).getText().toString());
    }

    @Test
    public void statusRatingAndEpisodesFromTheDetail() {
        MainActivity main = AppDriver.signIn(R.id.mydramalist_sign_in);
        AnimeDetailFragment detail = openDetail(main, row(animeLibrary(main), 0, STEEL_MEADOW));

        // The status, rating and episode buttons of the detail reuse the same dialogs and pickers
        // as the bottom sheet, in that order: On Hold, then 8, then 11 episodes.
        detail.getView().findViewById(R.id.buttonStatus).performClick();
        alertDialog().getListView().performItemClick(null, 2, 2);
        clickPositive();
        assertEquals(MyDramaList.statusCode(Catalogue.ListStatus.ON_HOLD), MyDramaList.state().entry(Catalogue.USER, 102).status);
        assertEquals(Constants.AnimeStatus.ONHOLD, dbAnime(main, Constants.Source.MY_DRAMA_LIST, "102").status);

        detail.getView().findViewById(R.id.buttonRating).performClick();
        pick(8);
        assertEquals(8.0, MyDramaList.state().entry(Catalogue.USER, 102).score, 0.0);
        assertEquals(Integer.valueOf(8), dbAnime(main, Constants.Source.MY_DRAMA_LIST, "102").rating);

        detail.getView().findViewById(R.id.buttonEpisodesWatched).performClick();
        pick(11);
        assertEquals(11, MyDramaList.state().entry(Catalogue.USER, 102).episodeSeen);
        assertEquals(Integer.valueOf(11), dbAnime(main, Constants.Source.MY_DRAMA_LIST, "102").episodesWatched);
        // The detail's episode button text is refreshed in place after the pick.
        assertEquals("11 / 24", ((Button) detail.getView().findViewById(R.id.buttonEpisodesWatched)).getText().toString());

        // Back in the library, the row shows the changes
        main.onBackPressed();
        // Going back reloads the library; the On Hold row now sits on page 3 with the count set in
        // the detail.
        View row = row(animeLibrary(main), 3, STEEL_MEADOW);
        assertNotNull(row);
        assertEquals("11 / 24", ((TextView) row.findViewById(R.id.count)).getText().toString());
    }

    @Test
    public void removeFromTheDetail() {
        MainActivity main = AppDriver.signIn(R.id.mydramalist_sign_in);
        AnimeDetailFragment detail = openDetail(main, row(animeLibrary(main), 0, STEEL_MEADOW));
        // Removing calls the site and the database; idle lets both finish before the checks.
        detail.getView().findViewById(R.id.buttonRemoveLibrary).performClick();
        AppDriver.idle();
        assertNull(MyDramaList.state().entry(Catalogue.USER, 102));
        assertNull(dbAnime(main, Constants.Source.MY_DRAMA_LIST, "102"));
        // Once removed, the detail swaps to showing the add button.
        assertEquals(View.VISIBLE, detail.getView().findViewById(R.id.buttonAddLibrary).getVisibility());
    }

    // ---- the drawer's lists, and adding from a list's detail ----

    @Test
    public void newestShowsAndAddingOneToTheList() {
        MainActivity main = AppDriver.signIn(R.id.mydramalist_sign_in);
        // The newest-shows list puts Comet Relay first.
        AbstractAnimeListFragment list = drawerList(main, R.id.navigation_item_show_just_added_my_drama_list, AnimeListJustAddedFragment.class);
        assertEquals("Comet Relay", list.animes.get(0).title);

        // Lantern Street is not yet in the user's list, so its detail shows the add button.
        AnimeDetailFragment detail = openDetail(main, listRow(list, LANTERN_STREET));
        assertEquals(View.VISIBLE, detail.getView().findViewById(R.id.buttonAddLibrary).getVisibility());
        detail.getView().findViewById(R.id.buttonAddLibrary).performClick();
        AppDriver.idle();
        // Adding gives the PLANNED status on the site and PLANTOWATCH in the database, with id
        // 106.
        assertEquals(MyDramaList.statusCode(Catalogue.ListStatus.PLANNED), MyDramaList.state().entry(Catalogue.USER, 106).status);
        assertEquals(Constants.AnimeStatus.PLANTOWATCH, dbAnime(main, Constants.Source.MY_DRAMA_LIST, "106").status);
        assertEquals(View.VISIBLE, detail.getView().findViewById(R.id.buttonRemoveLibrary).getVisibility());
    }

    @Test
    public void newestMoviesAndTopMoviesAndShows() {
        MainActivity main = AppDriver.signIn(R.id.mydramalist_sign_in);
        // The newest-movies list opens with the movie Harbor Lights: Afterglow.
        assertEquals("Harbor Lights: Afterglow", drawerList(main, R.id.navigation_item_movie_just_added_my_drama_list, AnimeListJustAddedFragment.class).animes.get(0).title);
        AbstractAnimeListFragment topMovies = drawerList(main, R.id.navigation_item_movie_popular_my_drama_list, AnimeListPopularFragment.class);
        // The top-movies list holds a single title.
        assertEquals(1, topMovies.animes.size());
        AbstractAnimeListFragment topShows = drawerList(main, R.id.navigation_item_show_popular_my_drama_list, AnimeListPopularFragment.class);
        assertEquals("Harbor Lights", topShows.animes.get(0).title);
        // List items carry the user's own status, here Completed for Harbor Lights.
        assertEquals(Constants.AnimeStatus.COMPLETED, topShows.animes.get(0).status);
    }

    // ---- the library's grid, filter and sort, remove by status, search ----

    @Test
    public void gridCyclesTheColumnsOfTheShownPages() {
        MainActivity main = AppDriver.signIn(R.id.mydramalist_sign_in);
        LibraryAnimeFragment library = animeLibrary(main);
        // One press of the grid item moves the column setting from its default 1 to 2.
        library.onOptionsItemSelected(new RoboMenuItem(R.id.fragment_library_menu_grid));
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(main).getInt("settings_library_anime_grid", 1));
        // The first page view of the pager's adapter must show the new column count in its grid
        // layout manager.
        View pageView = ((LibraryAnimeFragment.LibraryPagerAdapter) library.viewPager.getAdapter()).pageViews.get(0);
        assertEquals(2, ((GridLayoutManager) ((RecyclerView) pageView.findViewById(R.id.fragment_library_array_adapter_recycler)).getLayoutManager()).getSpanCount());
    }

    @Test
    public void filterByTypeAndSortThenClear() {
        MainActivity main = AppDriver.signIn(R.id.mydramalist_sign_in);
        animeLibrary(main).onOptionsItemSelected(new RoboMenuItem(R.id.fragment_library_menu_filter));
        ((CompoundButton) alertDialog().findViewById(R.id.fragment_library_sort_layout_type_movie)).setChecked(true);
        clickPositive();
        LibraryAnimeFragment library = animeLibrary(main);
        assertEquals(1, library.libraryBean.animes.size());
        assertNotNull(row(library, 0, "Harbor Lights: Afterglow"));

        library.onOptionsItemSelected(new RoboMenuItem(R.id.fragment_library_menu_filter));
        // The neutral button clears the filter; idle lets the library reload with every entry.
        alertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppDriver.idle();
        assertEquals(MyDramaList.state().entries(Catalogue.USER).size(), animeLibrary(main).libraryBean.animes.size());

        // The library fragment is fetched again because the filter may have replaced it.
        library = animeLibrary(main);
        library.onOptionsItemSelected(new RoboMenuItem(R.id.fragment_library_menu_filter));
        ((CompoundButton) alertDialog().findViewById(R.id.fragment_library_sort_layout_sortby_progress)).setChecked(true);
        ((CompoundButton) alertDialog().findViewById(R.id.fragment_library_sort_layout_ascdesc_desc)).setChecked(true);
        clickPositive();
        assertEquals("Harbor Lights", animeLibrary(main).libraryBean.animes.get(0).title);
    }

    @Test
    public void removeByStatusRemovesOnlyTheCheckedStatuses() {
        MainActivity main = AppDriver.signIn(R.id.mydramalist_sign_in);
        // The display menu item opens a dialog listing statuses whose checked ones are removed on
        // confirm.
        animeLibrary(main).onOptionsItemSelected(new RoboMenuItem(R.id.fragment_library_menu_display));
        ListView statuses = alertDialog().getListView();
        // The list view is laid out first so getChildAt returns real rows for the clicks below.
        layOut(statuses);
        // All five start checked: uncheck all but plan to watch
        for (int i = 0; i < 4; i++) {
            // Clicking rows 0 to 3 unchecks them, leaving only the fifth checked.
            statuses.performItemClick(statuses.getChildAt(i), i, i);
        }
        clickPositive();

        // Entry 105 is removed from the site and the database, 102 stays, and the library shrinks
        // to match the site.
        assertNull(MyDramaList.state().entry(Catalogue.USER, 105));
        assertNotNull(MyDramaList.state().entry(Catalogue.USER, 102));
        assertEquals(MyDramaList.state().entries(Catalogue.USER).size(), animeLibrary(main).libraryBean.animes.size());
        assertNull(dbAnime(main, Constants.Source.MY_DRAMA_LIST, "105"));
    }

    @Test
    public void searchSuggestsTitlesAndOpensTheChosenOne() throws InterruptedException {
        MainActivity main = AppDriver.signIn(R.id.mydramalist_sign_in);
        LibraryAnimeFragment library = animeLibrary(main);
        Menu menu = new MenuBuilder(main);
        // The options menu is built by hand so the search view exists and has its suggestions
        // adapter.
        library.onCreateOptionsMenu(menu, main.getMenuInflater());
        library.onPrepareOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.fragment_library_menu_search).getActionView();
        search.setQuery("lantern", false);
        CursorAdapter suggestions = search.getSuggestionsAdapter();
        // Suggestions load asynchronously; the loop polls every 25 ms, idling the main looper, for
        // at most 200 tries, about five seconds, and stops as soon as any suggestion appears.
        for (int i = 0; i < 200 && suggestions.getCount() == 0; i++) {
            Thread.sleep(25);
            AppDriver.idle();
        }
        // The query "lantern" matches only Lantern Street.
        assertEquals(1, suggestions.getCount());
        View suggestion = suggestions.getView(0, null, new FrameLayout(main));
        assertEquals(LANTERN_STREET, ((TextView) suggestion.findViewById(R.id.fragment_library_anime_search_suggestion_child_layout_title)).getText().toString());
        // The info line joins country type and episode count, here "Japanese Drama - 12 episodes".
        assertEquals("Japanese Drama - 12 episodes", ((TextView) suggestion.findViewById(R.id.fragment_library_anime_search_suggestion_child_layout_info)).getText().toString());

        SearchView.SearchAutoComplete field = search.findViewById(R.id.search_src_text);
        // The suggestion's click listener is called directly with position 0, which opens that
        // title's detail.
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        Fragment f = current(main);
        assertTrue(String.valueOf(f), f instanceof AnimeDetailFragment);
        assertEquals(LANTERN_STREET, ((AnimeDetailFragment) f).detail.title);
    }

    // ---- recommendations and reviews from the detail ----

    @Test
    public void recommendationsAndReviewsFromTheDetailMenu() {
        MainActivity main = AppDriver.signIn(R.id.mydramalist_sign_in);
        AnimeDetailFragment detail = openDetail(main, row(animeLibrary(main), 0, "Harbor Lights"));

        // The recommendations menu item replaces the detail with a recommendations list of two
        // titles.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_a_recommendations));
        Fragment f = current(main);
        assertTrue(String.valueOf(f), f instanceof AnimeListRecommendationsFragment);
        AbstractAnimeListFragment recommendations = (AbstractAnimeListFragment) f;
        assertEquals(2, recommendations.animes.size());
        assertEquals("Paper Foxes", recommendations.animes.get(0).title);
        // Paper Foxes comes first, recommended 3 times, and shows the user's planned status.
        assertEquals(3, recommendations.animes.get(0).recommendations);
        assertEquals(Constants.AnimeStatus.PLANTOWATCH, recommendations.animes.get(0).status);

        // Popping the back stack returns to the detail, which is read again from the current
        // fragment before use.
        main.getSupportFragmentManager().popBackStackImmediate();
        detail = (AnimeDetailFragment) current(main);
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_a_reviews));
        f = current(main);
        assertTrue(String.valueOf(f), f instanceof AnimeReviewsListFragment);
        // The reviews list holds two reviews; the row helper here matches the author view's text.
        assertEquals(2, ((AnimeReviewsListFragment) f).reviewsView.getAdapter().getItemCount());
        RecyclerView list = ((AnimeReviewsListFragment) f).reviewsView;
        View first = row(list, R.id.list_item_review_author, "mirei");
        assertTrue(((TextView) first.findViewById(R.id.list_item_review_content)).getText().length() > 0);

        // Tapping a review shows its whole text
        assertEquals(3, ((TextView) first.findViewById(R.id.list_item_review_content)).getMaxLines());
        // Tapping the review expands its content from three lines.
        first.performClick();
        AppDriver.idle();
        // The row is looked up again after idle, since the list may have rebound its views; the
        // text now has no line limit.
        assertEquals(Integer.MAX_VALUE, ((TextView) row(list, R.id.list_item_review_author, "mirei").findViewById(R.id.list_item_review_content)).getMaxLines());
    }

    // ---- helpers ----

    /** Opens a list of the drawer's MyDramaList group. */
    private static AbstractAnimeListFragment drawerList(MainActivity main, int itemId, Class<?> type) {
        // Selecting the drawer item swaps in the list fragment for that entry.
        main.onNavigationItemSelected(new RoboMenuItem(itemId));
        Fragment f = current(main);
        // The fragment's string is the failure message, so a wrong screen shows which one opened.
        assertTrue(String.valueOf(f), type.isInstance(f));
        // A non-null list of titles means the list has loaded.
        assertNotNull(((AbstractAnimeListFragment) f).animes);
        return (AbstractAnimeListFragment) f;
    }

    /** Taps ROW and returns the detail screen it opened, once loaded. */
    private static AnimeDetailFragment openDetail(MainActivity main, View row) {
        row.performClick();
        // current with a class waits for and returns a fragment of that type.
        AnimeDetailFragment detail = current(main, AnimeDetailFragment.class);
        // A null detail would mean the title's data had not loaded.
        assertNotNull(detail.detail);
        return detail;
    }

    private static View listRow(AbstractAnimeListFragment list, String title) {
        // Finds the row of the list's recycler view whose text matches the title, through the same
        // row helper used for reviews.
        return row(list.recyclerView, 2131362525, title);
    }
}
