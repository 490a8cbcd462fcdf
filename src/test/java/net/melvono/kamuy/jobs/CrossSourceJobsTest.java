/*
 * Drives the app through Robolectric for jobs that cross sources: which drawer groups show for
 * each signed-in source and type, pulling the library to reload it, and linking an anime or manga
 * entry from MyAnimeList to AniList so progress changes reach both sources until the link is
 * removed. Each test acts through views, menu items and activity results. It then checks the
 * screens, the link records in the database and the entries that the MyAnimeList and AniList site
 * states keep per user. Both site states are reset before every test, and steps call
 * AppDriver.idle() so queued work has run before anything is read.
 */
package net.melvono.kamuy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Calendar;

import net.melvono.kamuy.AppDriver;
import net.melvono.kamuy.Constants;
import net.melvono.kamuy.DbManager;
import net.melvono.kamuy.R;
import net.melvono.kamuy.activity.MainActivity;
import net.melvono.kamuy.activity.SignInActivity;
import net.melvono.kamuy.bean.AnimeDetailBean;
import net.melvono.kamuy.bean.LibraryAnimeDetailBean;
import net.melvono.kamuy.bean.MangaDetailBean;
import net.melvono.kamuy.bean.SyncBean;
import net.melvono.kamuy.fragment.AnimeDetailFragment;
import net.melvono.kamuy.fragment.AnimeListUpcomingSeasonFragment;
import net.melvono.kamuy.fragment.LibraryAnimeFragment;
import net.melvono.kamuy.fragment.LibraryMangaFragment;
import net.melvono.kamuy.fragment.MangaDetailFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import sites.AniList;
import sites.Catalogue;
import sites.MyAnimeList;

/** Jobs that join the shell and more than one source: the drawer per source, pull to refresh, links between sources. */
@RunWith(RobolectricTestRunner.class)
public class CrossSourceJobsTest {

    /**
     * Anime title matched exactly against list rows and search results; the manga title below
     * starts with these same words, so matching must stay exact equality rather than a prefix or
     * contains check.
     */
    private static final String LANTERN_STREET = "Lantern Street";
    private static final String DIARIES = "Lantern Street Diaries";

    /**
     * JUnit runs this before every test method, so entries added or progress changed by one test
     * are reset before the next test runs.
     */
    @Before
    public void resetSites() {
        MyAnimeList.state().reset();
        AniList.state().reset();
    }

    // ---- the drawer shows the signed-in source's groups ----

    @Test
    public void drawerShowsTheDefaultSourcesGroupsForTheTypeAndItsCurrentSeason() {
        // Signing in to MyAnimeList alone makes it the only source, so only its groups for the
        // anime type show and changing the default source is disabled until a second source is
        // signed in.
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in, Catalogue.USER, Catalogue.PASSWORD);
        Menu drawer = main.navigationView.getMenu();
        assertTrue(drawer.findItem(R.id.navigation_item_anime_top_mal).isVisible());
        assertFalse(drawer.findItem(R.id.navigation_item_manga_top_mal).isVisible());
        assertFalse(drawer.findItem(R.id.navigation_item_upcoming_season_anilist).isVisible());
        assertFalse(drawer.findItem(R.id.navigation_item_change_default_source).isEnabled());

        ((BottomNavigationView) main.findViewById(R.id.main_activity_bottom_navigation_view)).setSelectedItemId(R.id.manga_navigation_item);
        AppDriver.idle();
        assertFalse(drawer.findItem(R.id.navigation_item_anime_top_mal).isVisible());
        assertTrue(drawer.findItem(R.id.navigation_item_manga_top_mal).isVisible());

        // Choosing sign-in from the drawer starts the sign-in activity for a result, which
        // signInToAniList then takes from the shadow and completes.
        main.onNavigationItemSelected(drawer.findItem(R.id.navigation_item_sign_in));
        signInToAniList(main);
        assertFalse(drawer.findItem(R.id.navigation_item_anime_top_mal).isVisible());
        assertFalse(drawer.findItem(R.id.navigation_item_manga_top_mal).isVisible());
        assertTrue(drawer.findItem(R.id.navigation_item_change_default_source).isEnabled());
        String[] seasons = main.getResources().getStringArray(R.array.upcoming_season_arrays__quarter_names);
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH runs from 0 to 11, so dividing by 3 gives a quarter index from 0 to 3.
        // For example, May is month 4 and 4 / 3 = 1, so the title is the second quarter name
        // followed by a space and the year.
        String season = seasons[now.get(Calendar.MONTH) / 3] + " " + now.get(Calendar.YEAR);
        assertTrue(drawer.findItem(R.id.navigation_item_upcoming_season_anilist).isVisible());
        assertEquals(season, drawer.findItem(R.id.navigation_item_upcoming_season_anilist).getTitle().toString());

        // Opening the AniList upcoming season group must pass the AniList source code in the
        // fragment's arguments and put the season title in the action bar subtitle.
        main.onNavigationItemSelected(drawer.findItem(R.id.navigation_item_upcoming_season_anilist));
        AppDriver.idle();
        Fragment shown = current(main);
        assertTrue(String.valueOf(shown), shown instanceof AnimeListUpcomingSeasonFragment);
        assertEquals(Constants.Source.ANILIST.code, shown.getArguments().getString("PARAM_SOURCE"));
        assertEquals(season, main.getSupportActionBar().getSubtitle().toString());
    }

    // ---- pull to refresh ----

    @Test
    public void pullingTheLibraryDownReloadsItFromTheSite() {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in, Catalogue.USER, Catalogue.PASSWORD);
        LibraryAnimeFragment library = (LibraryAnimeFragment) current(main);
        // Entry 102 starts with 5 episodes watched; the next step changes only the site's copy, so
        // the value of 11 afterwards can only come from a reload.
        assertEquals(Integer.valueOf(5), libraryAnime(library, "102").episodesWatched);

        // Watched on the site from elsewhere
        MyAnimeList.state().entry(Catalogue.USER, "anime", 102).progress = 11;
        pullDown(main.swipeRefreshLayout);
        // pullDown sets the spinner on before it calls the listener, so this shows that the app
        // itself turned refreshing off when the reload ended.
        assertFalse(main.swipeRefreshLayout.isRefreshing());
        assertEquals(Integer.valueOf(11), libraryAnime((LibraryAnimeFragment) current(main), "102").episodesWatched);
    }

    // ---- link an anime to the same title on another source, mirror changes, unlink ----

    @Test
    public void animeLinkedToAniListIsAddedThereAndGetsTheEpisodesUntilUnlinked() {
        MainActivity main = signInToAniListThenMyAnimeList();

        // Lantern Street is on neither list: add it on MyAnimeList from the airing list
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.navigation_item_anime_airing_mal));
        // The airing list shows each title in its series_title view; clicking the row opens the
        // detail screen that current() returns next.
        listRow(current(main), R.id.series_title, LANTERN_STREET).performClick();
        AnimeDetailFragment detail = (AnimeDetailFragment) current(main);
        detail.getView().findViewById(R.id.buttonAddLibrary).performClick();
        AppDriver.idle();
        assertNotNull(MyAnimeList.state().entry(Catalogue.USER, "anime", 106));

        assertTrue(menuItem(main, R.id.action_a_link_anilist).isVisible());
        // The link action opens a search dialog as a child fragment tagged SEARCH; confirming a
        // result stores the link and adds the entry on AniList.
        detail.onOptionsItemSelected(menuItem(main, R.id.action_a_link_anilist));
        AppDriver.idle();
        confirmSearchResult(detail.getChildFragmentManager().findFragmentByTag("SEARCH"), LANTERN_STREET);
        // The stored link keeps the AniList id as a string, so the expected value is the AniList
        // id of catalogue anime 106 turned into a string.
        assertEquals(String.valueOf(AniList.id(Catalogue.anime(106))), sync(main, Constants.Type.ANIME, "106").aniListSeriesId);
        assertNotNull(AniList.state().entry(Catalogue.USER, "anime", 106));
        assertTrue(menuItem(main, R.id.action_a_unlink_anilist).isVisible());

        // Setting episodes on the detail screen must write the same count to both sources while
        // the link exists.
        setEpisodes(detail, 3);
        assertEquals(3, MyAnimeList.state().entry(Catalogue.USER, "anime", 106).progress);
        assertEquals(3, AniList.state().entry(Catalogue.USER, "anime", 106).progress);

        // +1 from the library list goes to the linked source too
        main.onBottomNavigationItemSelected(new RoboMenuItem(R.id.anime_navigation_item));
        LibraryAnimeFragment library = (LibraryAnimeFragment) current(main);
        libraryRow(library, LANTERN_STREET).findViewById(R.id.increment_button).performClick();
        AppDriver.idle();
        assertEquals(4, MyAnimeList.state().entry(Catalogue.USER, "anime", 106).progress);
        assertEquals(4, AniList.state().entry(Catalogue.USER, "anime", 106).progress);

        libraryRow(library, LANTERN_STREET).performClick();
        detail = (AnimeDetailFragment) current(main);
        assertTrue(menuItem(main, R.id.action_a_unlink_anilist).isVisible());
        detail.onOptionsItemSelected(menuItem(main, R.id.action_a_unlink_anilist));
        AppDriver.idle();
        // After unlinking, the database holds no link for entry 106, so the next change reaches
        // MyAnimeList only and AniList keeps the 4 it had.
        assertNull(sync(main, Constants.Type.ANIME, "106"));
        assertTrue(menuItem(main, R.id.action_a_link_anilist).isVisible());
        setEpisodes(detail, 6);
        assertEquals(6, MyAnimeList.state().entry(Catalogue.USER, "anime", 106).progress);
        assertEquals(4, AniList.state().entry(Catalogue.USER, "anime", 106).progress);
    }

    // ---- the same for a manga ----

    @Test
    public void mangaLinkedToAniListIsAddedThereAndGetsTheChaptersUntilUnlinked() {
        MainActivity main = signInToAniListThenMyAnimeList();

        // Lantern Street Diaries is on neither list: add it on MyAnimeList from the top manga list
        main.onBottomNavigationItemSelected(new RoboMenuItem(R.id.manga_navigation_item));
        // The bottom navigation switches to manga first, because the drawer shows the top manga
        // group only for the manga type.
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.navigation_item_manga_top_mal));
        listRow(current(main), R.id.item_title, DIARIES).performClick();
        MangaDetailFragment detail = (MangaDetailFragment) current(main);
        detail.getView().findViewById(R.id.button_action_add).performClick();
        AppDriver.idle();
        assertNotNull(MyAnimeList.state().entry(Catalogue.USER, "manga", 203));

        assertTrue(menuItem(main, R.id.action_add_sync_anilist).isVisible());
        detail.onOptionsItemSelected(menuItem(main, R.id.action_add_sync_anilist));
        AppDriver.idle();
        confirmSearchResult(detail.getChildFragmentManager().findFragmentByTag("SEARCH"), DIARIES);
        assertEquals(String.valueOf(AniList.id(Catalogue.manga(203))), sync(main, Constants.Type.MANGA, "203").aniListSeriesId);
        assertNotNull(AniList.state().entry(Catalogue.USER, "manga", 203));
        assertTrue(menuItem(main, R.id.action_remove_sync_anilist).isVisible());

        // The chapter form sets 10 chapters and 1 volume; only the chapter count is checked on
        // both sources.
        setChapters(detail, 10, 1);
        assertEquals(10, MyAnimeList.state().entry(Catalogue.USER, "manga", 203).progress);
        assertEquals(10, AniList.state().entry(Catalogue.USER, "manga", 203).progress);

        // +1 chapter from the library list goes to the linked source too
        main.onBottomNavigationItemSelected(new RoboMenuItem(R.id.manga_navigation_item));
        LibraryMangaFragment library = (LibraryMangaFragment) current(main);
        libraryRow(library, DIARIES).findViewById(R.id.card_update_button).performClick();
        AppDriver.idle();
        assertEquals(11, MyAnimeList.state().entry(Catalogue.USER, "manga", 203).progress);
        assertEquals(11, AniList.state().entry(Catalogue.USER, "manga", 203).progress);

        libraryRow(library, DIARIES).performClick();
        detail = (MangaDetailFragment) current(main);
        assertTrue(menuItem(main, R.id.action_remove_sync_anilist).isVisible());
        detail.onOptionsItemSelected(menuItem(main, R.id.action_remove_sync_anilist));
        AppDriver.idle();
        assertNull(sync(main, Constants.Type.MANGA, "203"));
        assertTrue(menuItem(main, R.id.action_add_sync_anilist).isVisible());
        // With the link removed, 20 chapters reach MyAnimeList while AniList keeps the 11 from the
        // library update.
        setChapters(detail, 20, 2);
        assertEquals(20, MyAnimeList.state().entry(Catalogue.USER, "manga", 203).progress);
        assertEquals(11, AniList.state().entry(Catalogue.USER, "manga", 203).progress);
    }

    // ---- helpers ----

    private static Fragment current(MainActivity main) {
        // Idling first lets pending fragment transactions commit, so the container holds the
        // screen that the last action opened.
        AppDriver.idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.main_activity_fragment_container);
    }

    /**
     * On the sign-in screen that MAIN has just started: taps the AniList button, does the browser's part at the
     * authorize page and hands the redirect back, as AniList sends the user back to the app.
     */
    private static void signInToAniList(MainActivity main) {
        // Takes, and so consumes, the intent that MAIN last started for a result; the caller must
        // have just started the sign-in screen. That intent is later used to hand the result back.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        ActivityController<SignInActivity> controller = Robolectric.buildActivity(SignInActivity.class, started.intent).setup();
        SignInActivity signIn = controller.get();
        ((BottomNavigationView) signIn.findViewById(R.id.bottom_nav_bar)).setSelectedItemId(R.id.aniLisit_sign_in);
        signIn.findViewById(R.id.al_sign_in).performClick();
        String authorize = shadowOf(signIn).getNextStartedActivityForResult().intent.getDataString();
        // Delivers the redirect carrying the authorization code as a new VIEW intent to the
        // running sign-in activity, as a browser returning to the app would.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(AniList.authorizationCode(authorize, Catalogue.USER, Catalogue.PASSWORD))));
        AppDriver.idle();
        assertTrue(signIn.isFinishing());
        // Passes the sign-in screen's result code and data to MAIN as the result of the original
        // request, so MAIN handles it as a finished sign-in.
        shadowOf(main).receiveResult(started.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        AppDriver.idle();
    }

    /** Signs in to AniList at the first start, then to MyAnimeList from the drawer, which becomes the default. */
    private static MainActivity signInToAniListThenMyAnimeList() {
        // signInToAniList expects the launch to have started the sign-in screen, which the helper
        // comment describes as happening at the first start.
        MainActivity main = AppDriver.launch();
        signInToAniList(main);
        main.onNavigationItemSelected(new RoboMenuItem(R.id.navigation_item_sign_in));
        AppDriver.signIn(main, R.id.mal_sign_in, Catalogue.USER, Catalogue.PASSWORD);
        return main;
    }

    /**
     * Searches the library fragment's loaded animes linearly by string id and fails the test with
     * an AssertionError when no entry has that id.
     */
    private static LibraryAnimeDetailBean libraryAnime(LibraryAnimeFragment library, String id) {
        for (LibraryAnimeDetailBean anime : library.libraryBean.animes) {
            if (anime.animeId.equals(id)) {
                return anime;
            }
        }
        throw new AssertionError("no " + id + " in the library");
    }

    /**
     * Pulls LAYOUT down as a user does: what a finished pull calls. (The pull gesture ends in the layout's spinner
     * animation, whose end Robolectric does not deliver to the layout; the app's part starts at this listener.)
     */
    private static void pullDown(SwipeRefreshLayout layout) {
        // Reads the private listener field by reflection because SwipeRefreshLayout offers no
        // getter; if that field name changes, the listener comes back null and the refresh call
        // fails.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(layout, "mListener");
        // The layout is set refreshing before the listener runs, matching the state a finished
        // pull leaves, so the app's code sees a spinner it has to turn off.
        layout.setRefreshing(true);
        listener.onRefresh();
        AppDriver.idle();
    }

    /** The row of a list screen whose view TITLE_ID shows TITLE. */
    private static View listRow(Fragment screen, int titleId, String title) {
        return row(screen.getView().findViewById(R.id.my_recycler_view), titleId, title);
    }

    /** The row showing TITLE on the anime library's first page (all entries). */
    private static View libraryRow(LibraryAnimeFragment library, String title) {
        // Selects the first page and idles so its page view exists before the helper reads it from
        // the adapter's pageViews.
        library.viewPager.setCurrentItem(0);
        AppDriver.idle();
        View page = ((LibraryAnimeFragment.LibraryPagerAdapter) library.viewPager.getAdapter()).pageViews.get(0);
        return row(page.findViewById(R.id.fragment_library_array_adapter_recycler), R.id.title, title);
    }

    /** The row showing TITLE on the manga library's first page (all entries). */
    private static View libraryRow(LibraryMangaFragment library, String title) {
        library.viewPager.setCurrentItem(0);
        AppDriver.idle();
        View page = ((LibraryMangaFragment.LibraryPagerAdapter) library.viewPager.getAdapter()).pageViews.get(0);
        return row(page.findViewById(R.id.list_manga), R.id.card_title, title);
    }

    /**
     * Only children the RecyclerView has laid out can be searched, so it is measured and laid out
     * at exactly 1080 by 4000 pixels first; rows beyond that height are not found. Each child must
     * contain a TextView with titleId, or the cast or getText call fails.
     */
    private static View row(RecyclerView list, int titleId, String title) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(((TextView) list.getChildAt(i).findViewById(titleId)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** In the link dialog SEARCH, checks the result TITLE and confirms it. */
    private static void confirmSearchResult(Fragment search, String title) {
        // The search fragment is taken to be a DialogFragment whose dialog has already been shown,
        // and its results list is read from that dialog.
        Dialog dialog = ((DialogFragment) search).getDialog();
        ListView results = dialog.findViewById(R.id.list_results);
        for (int i = 0; i < results.getCount(); i++) {
            Object result = results.getItemAtPosition(i);
            // Each result is read as an AnimeDetailBean if it is one and otherwise cast to
            // MangaDetailBean, so one helper serves both the anime and manga link dialogs.
            if (title.equals(result instanceof AnimeDetailBean ? ((AnimeDetailBean) result).title : ((MangaDetailBean) result).title)) {
                // The row view is built from the adapter rather than taken from the list's
                // children, since the list may not be laid out; the position is also passed as the
                // row id.
                results.performItemClick(results.getAdapter().getView(i, null, results), i, i);
                dialog.findViewById(R.id.button_confirm).performClick();
                AppDriver.idle();
                return;
            }
        }
        // Reports how many results the dialog held when no title matches.
        throw new AssertionError("no result " + title + " of " + results.getCount());
    }

    /** The toolbar's item ID as the screen's menu shows it now. */
    private static MenuItem menuItem(MainActivity main, int id) {
        // Invalidating and idling rebuilds the toolbar menu from the current screen state, so link
        // and unlink items show their current visibility; assertNotNull fails the test if the item
        // is absent.
        main.invalidateOptionsMenu();
        AppDriver.idle();
        MenuItem item = main.toolbar.getMenu().findItem(id);
        assertNotNull(item);
        return item;
    }

    private static void setEpisodes(AnimeDetailFragment detail, int episodes) {
        detail.getView().findViewById(R.id.buttonEpisodesWatched).performClick();
        // The click opens the episodes dialog, which becomes the latest dialog known to
        // ShadowDialog; the first NumberPicker under its decor view is taken as the episode count.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findPicker(dialog.getWindow().getDecorView()).setValue(episodes);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    private static void setChapters(MangaDetailFragment detail, int chapters, int volumes) {
        detail.getView().findViewById(R.id.button_action_episodes).performClick();
        // The chapter and volume pickers are looked up by id in the dialog, and both are set
        // before the positive button saves them together.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.m_form_read_c)).setValue(chapters);
        ((NumberPicker) dialog.findViewById(R.id.m_form_read_v)).setValue(volumes);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    /**
     * Depth-first search that returns the first NumberPicker in child order, or null when the tree
     * has none, in which case setEpisodes fails on setValue.
     */
    private static NumberPicker findPicker(View root) {
        if (root instanceof NumberPicker) {
            return (NumberPicker) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                NumberPicker found = findPicker(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The link that the database keeps for the MyAnimeList entry MAL_ID, or null. */
    private static SyncBean sync(MainActivity main, Constants.Type type, String malId) {
        // Opens a fresh database handle for each lookup; the finally block closes it even when
        // findSync throws, so handles do not pile up across calls.
        DbManager db = new DbManager(main).open();
        try {
            return db.findSync(Constants.Source.MY_ANIME_LIST, type, malId);
        } finally {
            db.close();
        }
    }
}
