/*
 * Drives the app under Robolectric through the LiveChart sign-in and its library, detail, search
 * and upcoming-season screens. Each test checks that an edit lands in three places: the site
 * entries held by `LiveChart.state()`, the local database read through `dbAnime` or
 * `dbAnimeDetail`, and the in-memory list or the detail the fragment shows. The `AppDriver`
 * helpers open screens, pick from dialogs and wait with `idle()`. Tests that edit first sign in,
 * then find a row or open a detail, and only then act on it.
 */
package net.melvono.kamuy.jobs;

import static net.melvono.kamuy.AppDriver.anime;
import static net.melvono.kamuy.AppDriver.choose;
import static net.melvono.kamuy.AppDriver.current;
import static net.melvono.kamuy.AppDriver.dbAnime;
import static net.melvono.kamuy.AppDriver.dbAnimeDetail;
import static net.melvono.kamuy.AppDriver.headerUser;
import static net.melvono.kamuy.AppDriver.pick;
import static net.melvono.kamuy.AppDriver.tapSuggestion;
import static net.melvono.kamuy.AppDriver.text;
import static net.melvono.kamuy.AppDriver.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import net.melvono.kamuy.AppDriver;
import net.melvono.kamuy.Constants;
import net.melvono.kamuy.R;
import net.melvono.kamuy.activity.MainActivity;
import net.melvono.kamuy.activity.SignInActivity;
import net.melvono.kamuy.fragment.AnimeDetailLiveChartFragment;
import net.melvono.kamuy.fragment.AnimeListUpcomingSeasonFragment;
import net.melvono.kamuy.fragment.LibraryAnimeLiveChartFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import sites.Catalogue;
import sites.LiveChart;

/**
 * Robolectric gives these tests working views, shared preferences, intents and a clipboard on the
 * JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveChartJobsTest {

    /**
     * The app keys LiveChart anime by this string, while `LiveChart.state().entry` takes the same
     * id as the int 102.
     */
    private static final String STEEL_MEADOW = "102";

    /**
     * Tests change, rate and remove entry 102 on the site, so the entries are reset before each
     * test and every test starts from the same library.
     */
    @Before
    public void resetSite() {
        LiveChart.state().reset();
    }

    /**
     * Returns the fragment `main` shows now, read as the LiveChart library; tests call it only
     * while the library is on screen.
     */
    private static LibraryAnimeLiveChartFragment library(MainActivity main) {
        return current(main, LibraryAnimeLiveChartFragment.class);
    }

    /** The row of the library's shown page that holds TITLE. */
    private static View libraryRow(LibraryAnimeLiveChartFragment library, String title) {
        // The pager adapter keeps one view per page in `pageViews`, indexed by pager position, so
        // the current item picks the page whose `RecyclerView` is searched for the title.
        LibraryAnimeLiveChartFragment.LibraryPagerAdapter pages = (LibraryAnimeLiveChartFragment.LibraryPagerAdapter) library.viewPager.getAdapter();
        return AppDriver.libraryRow(pages.pageViews.get(library.viewPager.getCurrentItem()).findViewById(R.id.libraryRecyclerView), title);
    }

    @Test
    public void signInWithTheEmailShowsTheUserIdAndTheLibrary() {
        // Signing in with the catalogue email returns the main activity once the library has
        // loaded.
        MainActivity main = AppDriver.signIn(R.id.livechart_sign_in, Catalogue.EMAIL, Catalogue.PASSWORD);
        // After sign-in, LiveChart becomes the default source, stored as "LC", and the user id is
        // stored next to it.
        assertEquals("LC", PreferenceManager.getDefaultSharedPreferences(main).getString("SETTINGS_DEFAULT_SOURCE", null));
        assertEquals(Catalogue.USER, PreferenceManager.getDefaultSharedPreferences(main).getString("SETTINGS_SOURCE_LIVECHART_USER_ID", null));
        assertEquals(Catalogue.USER, headerUser(main));
        LibraryAnimeLiveChartFragment library = library(main);
        assertNotNull(library.library);
        assertEquals(Constants.AnimeStatus.WATCHING, anime(library.library, STEEL_MEADOW).status);
        // The database holds the watched count apart from the list, so both are checked: 5
        // episodes for entry 102.
        assertEquals(Integer.valueOf(5), dbAnimeDetail(main, Constants.Source.LIVECHART, STEEL_MEADOW).episodesWatched);
        // The on-hold entry (Harbor Lights: Afterglow) is on the site as skipping
        assertEquals(4, library.library.animes.size());
        // Entry "103" is read from the database to show that the site's skipping status is stored
        // as `SKIPPING`.
        assertEquals(Constants.AnimeStatus.SKIPPING, dbAnime(main, Constants.Source.LIVECHART, "103").status);

        // A fresh launch must rebuild the library from what sign-in stored, without signing in
        // again.
        MainActivity nextStart = AppDriver.launch();
        AppDriver.idle();
        assertEquals(Constants.AnimeStatus.WATCHING, anime(library(nextStart).library, STEEL_MEADOW).status);
    }

    @Test
    public void wrongPasswordShowsTheErrorOnThePasswordField() {
        MainActivity main = AppDriver.launch();
        SignInActivity signIn = AppDriver.signIn(main, R.id.livechart_sign_in, Catalogue.EMAIL, "wrong");
        // A wrong password leaves the sign-in screen open and puts a non-empty error on the
        // password field.
        assertFalse(signIn.isFinishing());
        assertTrue(((TextInputLayout) signIn.findViewById(R.id.password_t_container)).getError().length() > 0);
    }

    @Test
    public void plusOneFromTheListKeepsStatusAndRating() {
        // The rating is seeded before sign-in so the loaded entry carries 7; the asserts below
        // prove that +1 sends the rating back unchanged instead of dropping it.
        LiveChart.state().entry(Catalogue.USER, 102).rating = 7;
        MainActivity main = AppDriver.signIn(R.id.livechart_sign_in, Catalogue.EMAIL, Catalogue.PASSWORD);
        LibraryAnimeLiveChartFragment library = library(main);
        // +1 on the row takes entry 102 from 5 to 6 watched episodes.
        libraryRow(library, "Steel Meadow").findViewById(R.id.increment_button).performClick();
        // Waits for the queued update to finish before the site, database and list are read.
        AppDriver.idle();
        LiveChart.LibraryEntry entry = LiveChart.state().entry(Catalogue.USER, 102);
        assertEquals(6, entry.episodesWatched);
        assertEquals("watching", entry.status);
        assertEquals(Integer.valueOf(7), entry.rating);
        assertEquals(Integer.valueOf(6), dbAnimeDetail(main, Constants.Source.LIVECHART, STEEL_MEADOW).episodesWatched);
        assertEquals(Integer.valueOf(6), anime(library.library, STEEL_MEADOW).episodesWatched);
    }

    // ---- detail ----

    private static AnimeDetailLiveChartFragment openDetail(MainActivity main, String title) {
        // Tapping a row opens its detail; the assert makes sure the detail data has loaded before
        // the caller uses it.
        libraryRow(library(main), title).performClick();
        AnimeDetailLiveChartFragment detail = current(main, AnimeDetailLiveChartFragment.class);
        assertNotNull(detail.animeDetail);
        return detail;
    }

    @Test
    public void detailShowsTheAnimeAndChangesEpisodesAndRating() {
        MainActivity main = AppDriver.signIn(R.id.livechart_sign_in, Catalogue.EMAIL, Catalogue.PASSWORD);
        AnimeDetailLiveChartFragment detail = openDetail(main, "Steel Meadow");
        assertEquals("Steel Meadow", detail.animeDetail.title);
        assertTrue(detail.animeDetail.linked);
        // The button shows watched episodes over the total, 5 of 24.
        assertEquals("5 / 24", text(detail, R.id.buttonEpisodesWatched));

        detail.getView().findViewById(R.id.buttonEpisodesWatched).performClick();
        // The click opens a number picker, and `pick(9)` confirms 9, which reaches the site, the
        // database and the button.
        pick(9);
        assertEquals(9, LiveChart.state().entry(Catalogue.USER, 102).episodesWatched);
        assertEquals(Integer.valueOf(9), dbAnimeDetail(main, Constants.Source.LIVECHART, STEEL_MEADOW).episodesWatched);
        assertEquals("9 / 24", text(detail, R.id.buttonEpisodesWatched));

        detail.getView().findViewById(R.id.buttonRating).performClick();
        pick(8);
        LiveChart.LibraryEntry entry = LiveChart.state().entry(Catalogue.USER, 102);
        assertEquals(Integer.valueOf(8), entry.rating);
        // Changing the rating to 8 must leave the 9 episodes and the watching status as they were.
        assertEquals(9, entry.episodesWatched);
        assertEquals("watching", entry.status);
        assertEquals(Integer.valueOf(8), dbAnimeDetail(main, Constants.Source.LIVECHART, STEEL_MEADOW).rating);
        assertEquals("8", text(detail, R.id.buttonRating));

        // Back returns to the library, whose in-memory list must already show the 9 episodes set
        // in the detail.
        main.onBackPressed();
        AppDriver.idle();
        assertEquals(Integer.valueOf(9), anime(library(main).library, STEEL_MEADOW).episodesWatched);
    }

    @Test
    public void statusFromTheDetail() {
        MainActivity main = AppDriver.signIn(R.id.livechart_sign_in, Catalogue.EMAIL, Catalogue.PASSWORD);
        AnimeDetailLiveChartFragment detail = openDetail(main, "Steel Meadow");
        detail.getView().findViewById(R.id.buttonStatus).performClick();
        // The status choice at index 3 becomes "completed" on the site and `COMPLETED` in the
        // database and the detail.
        choose(3);
        assertEquals("completed", LiveChart.state().entry(Catalogue.USER, 102).status);
        assertEquals(Constants.AnimeStatus.COMPLETED, dbAnimeDetail(main, Constants.Source.LIVECHART, STEEL_MEADOW).status);
        assertEquals(Constants.AnimeStatus.COMPLETED, detail.animeDetail.status);
    }

    @Test
    public void removeAndAddAgainFromTheDetail() {
        MainActivity main = AppDriver.signIn(R.id.livechart_sign_in, Catalogue.EMAIL, Catalogue.PASSWORD);
        AnimeDetailLiveChartFragment detail = openDetail(main, "Steel Meadow");
        // Removing deletes the site entry and the database row and marks the detail as unlinked.
        detail.getView().findViewById(R.id.buttonRemoveLibrary).performClick();
        AppDriver.idle();
        assertNull(LiveChart.state().entry(Catalogue.USER, 102));
        assertNull(dbAnimeDetail(main, Constants.Source.LIVECHART, STEEL_MEADOW));
        assertFalse(detail.animeDetail.linked);

        // Adding again creates a site entry with status "considering", which the app stores as
        // `PLANTOWATCH`.
        detail.getView().findViewById(R.id.buttonAddLibrary).performClick();
        AppDriver.idle();
        assertEquals("considering", LiveChart.state().entry(Catalogue.USER, 102).status);
        assertTrue(detail.animeDetail.linked);
        assertEquals(Constants.AnimeStatus.PLANTOWATCH, dbAnimeDetail(main, Constants.Source.LIVECHART, STEEL_MEADOW).status);
    }

    @Test
    public void browserShareAndCopyFromTheDetail() {
        MainActivity main = AppDriver.signIn(R.id.livechart_sign_in, Catalogue.EMAIL, Catalogue.PASSWORD);
        AnimeDetailLiveChartFragment detail = openDetail(main, "Steel Meadow");
        // The browser item starts an `ACTION_VIEW` intent for the anime's page on livechart.me.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_a_browser));
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.livechart.me/anime/102", browser.getDataString());

        // Share starts a chooser; the share intent itself sits in the chooser's `EXTRA_INTENT` and
        // carries the same URL as text.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_a_share));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.livechart.me/anime/102", share.getStringExtra(Intent.EXTRA_TEXT));

        // The copy-name item puts the title into the primary clip.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.context_a_name));
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Steel Meadow", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    // ---- library menu, upcoming season ----

    @Test
    public void gridOfTheLibrary() {
        MainActivity main = AppDriver.signIn(R.id.livechart_sign_in, Catalogue.EMAIL, Catalogue.PASSWORD);
        LibraryAnimeLiveChartFragment library = library(main);
        // One press of the grid item stores 2 columns; the default 1 passed to `getInt` is
        // returned only if nothing was stored.
        library.onOptionsItemSelected(new RoboMenuItem(R.id.menuLibraryGrid));
        AppDriver.idle();
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(main).getInt("settings_library_anime_grid", 1));
        LibraryAnimeLiveChartFragment.LibraryPagerAdapter pages = (LibraryAnimeLiveChartFragment.LibraryPagerAdapter) library.viewPager.getAdapter();
        // The visible page's list must also switch to a `GridLayoutManager` with 2 spans, not only
        // the setting.
        RecyclerView list = pages.pageViews.get(library.viewPager.getCurrentItem()).findViewById(R.id.libraryRecyclerView);
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void searchFromTheLibraryOpensTheAnime() {
        MainActivity main = AppDriver.signIn(R.id.livechart_sign_in, Catalogue.EMAIL, Catalogue.PASSWORD);
        LibraryAnimeLiveChartFragment library = library(main);
        SearchView search = library.searchView;
        LibraryAnimeLiveChartFragment.SearchSuggestionsAdapter suggestions = (LibraryAnimeLiveChartFragment.SearchSuggestionsAdapter) search.getSuggestionsAdapter();
        // The query is run directly for a cursor, without typing into the field; "lantern" matches
        // exactly one catalogue title.
        Cursor found = suggestions.runQueryOnBackgroundThread("lantern");
        assertEquals(1, found.getCount());
        // The cursor has to be set on the adapter first, because `getView(0, ...)` binds from the
        // adapter's current cursor.
        suggestions.changeCursor(found);
        View row = suggestions.getView(0, null, new FrameLayout(main));
        assertEquals("Lantern Street", ((TextView) row.findViewById(R.id.suggestionAnimeName)).getText().toString());
        assertEquals("TV - 12 episodes", ((TextView) row.findViewById(R.id.suggestionAnimeInfo)).getText().toString());
        // Tapping the suggestion opens the detail of Lantern Street, which is not in the user's
        // list, so it is not linked.
        tapSuggestion(search, 0);
        AnimeDetailLiveChartFragment detail = current(main, AnimeDetailLiveChartFragment.class);
        assertEquals("Lantern Street", detail.animeDetail.title);
        assertFalse(detail.animeDetail.linked);
    }

    /** The catalogue's anime of the season named by a quarter code such as "fall-2026". */
    private static List<String> season(String quarterCode) {
        // "fall-2026" splits into "fall" and "2026"; an anime counts when its season equals the
        // first part and its year equals the second part parsed as an int. A code without a dash
        // gives one part, and `parts[1]` then throws `ArrayIndexOutOfBoundsException`.
        String[] parts = quarterCode.split("-");
        List<String> titles = new ArrayList<>();
        for (Catalogue.Anime anime : Catalogue.ANIME) {
            if (parts[0].equals(anime.season) && Integer.parseInt(parts[1]) == anime.seasonYear) {
                titles.add(anime.title);
            }
        }
        return titles;
    }

    @Test
    public void upcomingSeasonAndTheNextOne() {
        MainActivity main = AppDriver.signIn(R.id.livechart_sign_in, Catalogue.EMAIL, Catalogue.PASSWORD);
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.navigation_item_upcoming_season_live_chart));
        AppDriver.idle();
        AnimeListUpcomingSeasonFragment upcoming = current(main, AnimeListUpcomingSeasonFragment.class);
        assertNotNull(upcoming.quarterCode);
        List<String> expected = season(upcoming.quarterCode);
        // The expected titles are put in natural string order, so the assert holds only if
        // `titles(upcoming.animes)` returns that order too.
        expected.sort(null);
        assertEquals(expected, titles(upcoming.animes));

        // The next item moves the fragment to another quarter, so the expected titles are worked
        // out again from the new `quarterCode`.
        upcoming.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_next));
        AppDriver.idle();
        expected = season(upcoming.quarterCode);
        expected.sort(null);
        assertEquals(expected, titles(upcoming.animes));
    }
}
