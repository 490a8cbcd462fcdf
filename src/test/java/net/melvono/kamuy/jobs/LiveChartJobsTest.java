package net.melvono.kamuy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import net.melvono.kamuy.AppDriver;
import net.melvono.kamuy.Constants;
import net.melvono.kamuy.DbManager;
import net.melvono.kamuy.R;
import net.melvono.kamuy.activity.MainActivity;
import net.melvono.kamuy.activity.SignInActivity;
import net.melvono.kamuy.adapter.RecyclerViewLibraryAnimeAdapter;
import net.melvono.kamuy.bean.AnimeBean;
import net.melvono.kamuy.bean.LibraryAnimeDetailBean;
import net.melvono.kamuy.fragment.AnimeDetailLiveChartFragment;
import net.melvono.kamuy.fragment.AnimeListUpcomingSeasonFragment;
import net.melvono.kamuy.fragment.LibraryAnimeLiveChartFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import sites.Catalogue;
import sites.LiveChart;

@RunWith(RobolectricTestRunner.class)
public class LiveChartJobsTest {

    private static final String STEEL_MEADOW = "102";

    @Before
    public void resetSite() {
        LiveChart.state().reset();
    }

    private static MainActivity signIn() {
        return AppDriver.signIn(R.id.livechart_sign_in, Catalogue.EMAIL, Catalogue.PASSWORD);
    }

    private static LibraryAnimeLiveChartFragment library(MainActivity main) {
        return (LibraryAnimeLiveChartFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_activity_fragment_container);
    }

    /** The row of the library's shown page that holds TITLE. */
    private static View libraryRow(LibraryAnimeLiveChartFragment library, String title) {
        LibraryAnimeLiveChartFragment.LibraryPagerAdapter pages = (LibraryAnimeLiveChartFragment.LibraryPagerAdapter) library.viewPager.getAdapter();
        RecyclerView list = pages.pageViews.get(library.viewPager.getCurrentItem()).findViewById(R.id.libraryRecyclerView);
        RecyclerViewLibraryAnimeAdapter adapter = (RecyclerViewLibraryAnimeAdapter) list.getAdapter();
        for (int i = 0; i < adapter.animes.size(); i++) {
            if (adapter.animes.get(i).title.equals(title)) {
                list.scrollToPosition(i);
                AppDriver.idle();
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError(title + " is not in the library");
    }

    private static LibraryAnimeDetailBean shown(LibraryAnimeLiveChartFragment library, String id) {
        for (LibraryAnimeDetailBean anime : library.library.animes) {
            if (anime.animeId.equals(id)) {
                return anime;
            }
        }
        return null;
    }

    private static LibraryAnimeDetailBean stored(MainActivity main, String id) {
        DbManager db = new DbManager(main).open();
        try {
            return db.getLibraryAnimeDetail(Constants.Source.LIVECHART, id);
        } finally {
            db.close();
        }
    }

    @Test
    public void signInWithTheEmailShowsTheUserIdAndTheLibrary() {
        MainActivity main = signIn();
        assertEquals("LC", PreferenceManager.getDefaultSharedPreferences(main).getString("SETTINGS_DEFAULT_SOURCE", null));
        assertEquals(Catalogue.USER, PreferenceManager.getDefaultSharedPreferences(main).getString("SETTINGS_SOURCE_LIVECHART_USER_ID", null));
        assertEquals(Catalogue.USER, ((TextView) main.navigationView.getHeaderView(0).findViewById(R.id.usernameTextView)).getText().toString());
        LibraryAnimeLiveChartFragment library = library(main);
        assertNotNull(library.library);
        assertEquals(Constants.AnimeStatus.WATCHING, shown(library, STEEL_MEADOW).status);
        assertEquals(Integer.valueOf(5), stored(main, STEEL_MEADOW).episodesWatched);

        MainActivity nextStart = AppDriver.launch();
        AppDriver.idle();
        assertEquals(Constants.AnimeStatus.WATCHING, shown(library(nextStart), STEEL_MEADOW).status);
    }

    @Test
    public void wrongPasswordShowsTheErrorOnThePasswordField() {
        MainActivity main = AppDriver.launch();
        SignInActivity signIn = AppDriver.signIn(main, R.id.livechart_sign_in, Catalogue.EMAIL, "wrong");
        assertFalse(signIn.isFinishing());
        assertTrue(((TextInputLayout) signIn.findViewById(R.id.password_t_container)).getError().length() > 0);
    }

    @Test
    public void plusOneFromTheListKeepsStatusAndRating() {
        LiveChart.state().entry(Catalogue.USER, 102).rating = 7;
        MainActivity main = signIn();
        LibraryAnimeLiveChartFragment library = library(main);
        libraryRow(library, "Steel Meadow").findViewById(R.id.increment_button).performClick();
        AppDriver.idle();
        LiveChart.LibraryEntry entry = LiveChart.state().entry(Catalogue.USER, 102);
        assertEquals(6, entry.episodesWatched);
        assertEquals("watching", entry.status);
        assertEquals(Integer.valueOf(7), entry.rating);
        assertEquals(Integer.valueOf(6), stored(main, STEEL_MEADOW).episodesWatched);
        assertEquals(Integer.valueOf(6), shown(library, STEEL_MEADOW).episodesWatched);
    }

    // ---- detail ----

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void pick(int value) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), NumberPicker.class).setValue(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    private static void choose(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(dialog.getListView().getAdapter().getView(which, null, dialog.getListView()), which, which);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    private static AnimeDetailLiveChartFragment openDetail(MainActivity main, String title) {
        libraryRow(library(main), title).performClick();
        AppDriver.idle();
        AnimeDetailLiveChartFragment detail = (AnimeDetailLiveChartFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_activity_fragment_container);
        assertNotNull(detail.animeDetail);
        return detail;
    }

    private static String text(AnimeDetailLiveChartFragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void detailShowsTheAnimeAndChangesEpisodesAndRating() {
        MainActivity main = signIn();
        AnimeDetailLiveChartFragment detail = openDetail(main, "Steel Meadow");
        assertEquals("Steel Meadow", detail.animeDetail.title);
        assertTrue(detail.animeDetail.linked);
        assertEquals("5 / 24", text(detail, R.id.buttonEpisodesWatched));

        detail.getView().findViewById(R.id.buttonEpisodesWatched).performClick();
        pick(9);
        assertEquals(9, LiveChart.state().entry(Catalogue.USER, 102).episodesWatched);
        assertEquals(Integer.valueOf(9), stored(main, STEEL_MEADOW).episodesWatched);
        assertEquals("9 / 24", text(detail, R.id.buttonEpisodesWatched));

        detail.getView().findViewById(R.id.buttonRating).performClick();
        pick(8);
        LiveChart.LibraryEntry entry = LiveChart.state().entry(Catalogue.USER, 102);
        assertEquals(Integer.valueOf(8), entry.rating);
        assertEquals(9, entry.episodesWatched);
        assertEquals("watching", entry.status);
        assertEquals(Integer.valueOf(8), stored(main, STEEL_MEADOW).rating);
        assertEquals("8", text(detail, R.id.buttonRating));

        main.onBackPressed();
        AppDriver.idle();
        assertEquals(Integer.valueOf(9), shown(library(main), STEEL_MEADOW).episodesWatched);
    }

    @Test
    public void statusFromTheDetail() {
        MainActivity main = signIn();
        AnimeDetailLiveChartFragment detail = openDetail(main, "Steel Meadow");
        detail.getView().findViewById(R.id.buttonStatus).performClick();
        choose(3);
        assertEquals("completed", LiveChart.state().entry(Catalogue.USER, 102).status);
        assertEquals(Constants.AnimeStatus.COMPLETED, stored(main, STEEL_MEADOW).status);
        assertEquals(Constants.AnimeStatus.COMPLETED, detail.animeDetail.status);
    }

    @Test
    public void removeAndAddAgainFromTheDetail() {
        MainActivity main = signIn();
        AnimeDetailLiveChartFragment detail = openDetail(main, "Steel Meadow");
        detail.getView().findViewById(R.id.buttonRemoveLibrary).performClick();
        AppDriver.idle();
        assertNull(LiveChart.state().entry(Catalogue.USER, 102));
        assertNull(stored(main, STEEL_MEADOW));
        assertFalse(detail.animeDetail.linked);

        detail.getView().findViewById(R.id.buttonAddLibrary).performClick();
        AppDriver.idle();
        assertEquals("considering", LiveChart.state().entry(Catalogue.USER, 102).status);
        assertTrue(detail.animeDetail.linked);
        assertEquals(Constants.AnimeStatus.PLANTOWATCH, stored(main, STEEL_MEADOW).status);
    }

    @Test
    public void browserShareAndCopyFromTheDetail() {
        MainActivity main = signIn();
        AnimeDetailLiveChartFragment detail = openDetail(main, "Steel Meadow");
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_a_browser));
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.livechart.me/anime/102", browser.getDataString());

        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_a_share));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.livechart.me/anime/102", share.getStringExtra(Intent.EXTRA_TEXT));

        detail.onOptionsItemSelected(new RoboMenuItem(R.id.context_a_name));
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Steel Meadow", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    // ---- library menu, upcoming season ----

    @Test
    public void gridOfTheLibrary() {
        MainActivity main = signIn();
        LibraryAnimeLiveChartFragment library = library(main);
        library.onOptionsItemSelected(new RoboMenuItem(R.id.menuLibraryGrid));
        AppDriver.idle();
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(main).getInt("settings_library_anime_grid", 1));
        LibraryAnimeLiveChartFragment.LibraryPagerAdapter pages = (LibraryAnimeLiveChartFragment.LibraryPagerAdapter) library.viewPager.getAdapter();
        RecyclerView list = pages.pageViews.get(library.viewPager.getCurrentItem()).findViewById(R.id.libraryRecyclerView);
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void searchFromTheLibraryOpensTheAnime() {
        MainActivity main = signIn();
        LibraryAnimeLiveChartFragment library = library(main);
        SearchView search = library.searchView;
        LibraryAnimeLiveChartFragment.SearchSuggestionsAdapter suggestions = (LibraryAnimeLiveChartFragment.SearchSuggestionsAdapter) search.getSuggestionsAdapter();
        Cursor found = suggestions.runQueryOnBackgroundThread("lantern");
        assertEquals(1, found.getCount());
        suggestions.changeCursor(found);
        View row = suggestions.getView(0, null, new FrameLayout(main));
        assertEquals("Lantern Street", ((TextView) row.findViewById(R.id.suggestionAnimeName)).getText().toString());
        SearchView.SearchAutoComplete field = search.findViewById(androidx.appcompat.R.id.search_src_text);
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        AppDriver.idle();
        AnimeDetailLiveChartFragment detail = (AnimeDetailLiveChartFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_activity_fragment_container);
        assertEquals("Lantern Street", detail.animeDetail.title);
        assertFalse(detail.animeDetail.linked);
    }

    /** The catalogue's anime of the season named by a quarter code such as "fall-2026". */
    private static List<String> season(String quarterCode) {
        String[] parts = quarterCode.split("-");
        List<String> titles = new ArrayList<>();
        for (Catalogue.Anime anime : Catalogue.ANIME) {
            if (parts[0].equals(anime.season) && Integer.parseInt(parts[1]) == anime.seasonYear) {
                titles.add(anime.title);
            }
        }
        return titles;
    }

    private static List<String> titles(List<AnimeBean> animes) {
        List<String> titles = new ArrayList<>();
        for (AnimeBean anime : animes) {
            titles.add(anime.title);
        }
        titles.sort(null);
        return titles;
    }

    @Test
    public void upcomingSeasonAndTheNextOne() {
        MainActivity main = signIn();
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.navigation_item_upcoming_season_live_chart));
        AppDriver.idle();
        AnimeListUpcomingSeasonFragment upcoming = (AnimeListUpcomingSeasonFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_activity_fragment_container);
        assertNotNull(upcoming.quarterCode);
        List<String> expected = season(upcoming.quarterCode);
        expected.sort(null);
        assertEquals(expected, titles(upcoming.animes));

        upcoming.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_next));
        AppDriver.idle();
        expected = season(upcoming.quarterCode);
        expected.sort(null);
        assertEquals(expected, titles(upcoming.animes));
    }
}
