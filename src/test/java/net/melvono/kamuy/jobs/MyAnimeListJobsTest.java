/*
 * Drives the app under Robolectric through the MyAnimeList sign-in and the anime and manga
 * libraries, details, menus, search and edit dialogs. Each edit is checked in three places: the
 * entries held by `MyAnimeList.state()`, the local database through `dbAnime`, `dbManga` or
 * `DbManager`, and the text or widgets on screen. Library rows are found by title on a page index,
 * and row edits go through the row's bottom sheet by option number. The private helpers at the end
 * read counts from rows, pick dates and numbers in dialogs, and run a search until suggestions
 * arrive.
 */
package net.melvono.kamuy.jobs;

import static net.melvono.kamuy.AppDriver.current;
import static net.melvono.kamuy.AppDriver.alertDialog;
import static net.melvono.kamuy.AppDriver.animeDetail;
import static net.melvono.kamuy.AppDriver.animeLibrary;
import static net.melvono.kamuy.AppDriver.bottomSheet;
import static net.melvono.kamuy.AppDriver.clickPositive;
import static net.melvono.kamuy.AppDriver.dbAnime;
import static net.melvono.kamuy.AppDriver.dbManga;
import static net.melvono.kamuy.AppDriver.headerUser;
import static net.melvono.kamuy.AppDriver.keepOnlyChoice;
import static net.melvono.kamuy.AppDriver.mangaDetail;
import static net.melvono.kamuy.AppDriver.mangaLibrary;
import static net.melvono.kamuy.AppDriver.pick;
import static net.melvono.kamuy.AppDriver.row;
import static net.melvono.kamuy.AppDriver.tapSuggestion;
import static net.melvono.kamuy.AppDriver.text;
import static net.melvono.kamuy.AppDriver.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import net.melvono.kamuy.AppDriver;
import net.melvono.kamuy.Constants;
import net.melvono.kamuy.DbManager;
import net.melvono.kamuy.R;
import net.melvono.kamuy.activity.MainActivity;
import net.melvono.kamuy.activity.SignInActivity;
import net.melvono.kamuy.bean.LibraryAnimeDetailBean;
import net.melvono.kamuy.bean.LibraryMangaDetailBean;
import net.melvono.kamuy.fragment.AnimeDetailFragment;
import net.melvono.kamuy.fragment.LibraryAnimeFragment;
import net.melvono.kamuy.fragment.LibraryMangaFragment;
import net.melvono.kamuy.fragment.MangaDetailFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.Arrays;

import sites.Catalogue;
import sites.MyAnimeList;

@RunWith(RobolectricTestRunner.class)
public class MyAnimeListJobsTest {

    /**
     * These names are titles used to find rows; the site is addressed by ids instead, 102 for this
     * anime and 201 for the manga.
     */
    private static final String STEEL_MEADOW = "Steel Meadow";
    private static final String HARBOR_LIGHTS = "Harbor Lights";

    /**
     * Tests remove, re-add and change site entries, so the site is reset before each test to keep
     * the results of one test out of the next.
     */
    @Before
    public void resetSite() {
        MyAnimeList.state().reset();
    }

    // ---- sign-in, default library, drawer header ----

    @Test
    public void signInStoresTheUserAndOpensTheLibrary() {
        // MyAnimeList signs in with the user name, not an email, and stores that name as the
        // source user.
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in, Catalogue.USER, Catalogue.PASSWORD);
        assertEquals("MAL", PreferenceManager.getDefaultSharedPreferences(main).getString("SETTINGS_DEFAULT_SOURCE", null));
        assertEquals(Catalogue.USER, PreferenceManager.getDefaultSharedPreferences(main).getString("SETTINGS_SOURCE_MAL_USER", null));
        assertFalse(main.isFinishing());
        assertTrue(current(main) instanceof LibraryAnimeFragment);
        assertEquals(Catalogue.USER, headerUser(main));
        // After sign-in the anime library is open, and the bottom navigation marks the anime item.
        assertEquals(R.id.anime_navigation_item, main.bottomNavigationView.getSelectedItemId());

        // The next start opens the library at once, without the sign-in screen
        MainActivity again = AppDriver.launch();
        AppDriver.idle();
        // Nothing is started for a result, so the second launch does not go back to sign-in.
        assertNull(shadowOf(again).getNextStartedActivityForResult());
        assertTrue(current(again) instanceof LibraryAnimeFragment);
        assertEquals(Catalogue.USER, headerUser(again));
        // The drawer header of the relaunched app shows the profile image.
        assertEquals(View.VISIBLE, again.navigationView.getHeaderView(0).findViewById(R.id.profileImageView).getVisibility());
    }

    @Test
    public void wrongPasswordShowsTheErrorOnThePasswordField() {
        MainActivity main = AppDriver.launch();
        SignInActivity signIn = AppDriver.signIn(main, R.id.mal_sign_in, Catalogue.USER, "wrong");
        assertFalse(signIn.isFinishing());
        // A rejected password keeps the sign-in screen open and puts a non-empty error on the
        // password field.
        assertTrue(((TextInputLayout) signIn.findViewById(R.id.password_t_container)).getError().length() > 0);
    }

    // ---- anime library and its list edits ----

    @Test
    public void animeLibraryShowsTheListAndItsEditsReachTheSiteTheDatabaseAndTheList() {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in);
        LibraryAnimeFragment library = animeLibrary(main);
        // The library holds exactly as many anime as the user's list on the site.
        assertEquals(MyAnimeList.state().entries(Catalogue.USER, "anime").size(), library.libraryBean.animes.size());
        // The second argument of `row` is a page index: here Steel Meadow is on page 0 and page 1
        // but not on page 2, and the later moves show page 3 for on hold and page 2 for completed.
        assertEquals("5 / 24", count(row(library, 0, STEEL_MEADOW)));
        assertNotNull(row(library, 1, STEEL_MEADOW));
        assertNull(row(library, 2, STEEL_MEADOW));
        assertEquals(Integer.valueOf(5), dbAnime(main, Constants.Source.MY_ANIME_LIST, "102").episodesWatched);

        // Option 1 of the row's bottom sheet opens the episode picker; 9 reaches the site, the
        // database and the row count.
        bottomSheet(row(animeLibrary(main), 0, STEEL_MEADOW), 1);
        pick(9);
        assertEquals(9, MyAnimeList.state().entry(Catalogue.USER, "anime", 102).progress);
        assertEquals(Integer.valueOf(9), dbAnime(main, Constants.Source.MY_ANIME_LIST, "102").episodesWatched);
        assertEquals("9 / 24", count(row(animeLibrary(main), 0, STEEL_MEADOW)));

        // The row's +1 button takes progress from 9 to 10.
        row(animeLibrary(main), 0, STEEL_MEADOW).findViewById(R.id.increment_button).performClick();
        AppDriver.idle();
        assertEquals(10, MyAnimeList.state().entry(Catalogue.USER, "anime", 102).progress);
        assertEquals("10 / 24", count(row(animeLibrary(main), 0, STEEL_MEADOW)));
        // Sheet option 4 is also +1, from 10 to 11, and the database follows.
        bottomSheet(row(animeLibrary(main), 0, STEEL_MEADOW), 4);
        assertEquals(11, MyAnimeList.state().entry(Catalogue.USER, "anime", 102).progress);
        assertEquals(Integer.valueOf(11), dbAnime(main, Constants.Source.MY_ANIME_LIST, "102").episodesWatched);

        // Sheet option 3 sets the score to 7, which the row's `RatingBar` shows as progress 7.
        bottomSheet(row(animeLibrary(main), 0, STEEL_MEADOW), 3);
        pick(7);
        assertEquals(7, MyAnimeList.state().entry(Catalogue.USER, "anime", 102).score);
        assertEquals(Integer.valueOf(7), dbAnime(main, Constants.Source.MY_ANIME_LIST, "102").rating);
        assertEquals(7, ((RatingBar) row(animeLibrary(main), 0, STEEL_MEADOW).findViewById(R.id.anime_rating)).getProgress());

        bottomSheet(row(animeLibrary(main), 0, STEEL_MEADOW), 2);
        // Sheet option 2 opens the status list; item 2 is on hold, the progress stays at 11, and
        // the row moves from page 1 to page 3.
        alertDialog().getListView().performItemClick(null, 2, 2);
        clickPositive();
        MyAnimeList.ListEntry entry = MyAnimeList.state().entry(Catalogue.USER, "anime", 102);
        assertEquals(MyAnimeList.statusCode(Catalogue.ListStatus.ON_HOLD), entry.status);
        assertEquals(11, entry.progress);
        assertEquals(Constants.AnimeStatus.ONHOLD, dbAnime(main, Constants.Source.MY_ANIME_LIST, "102").status);
        assertNull(row(animeLibrary(main), 1, STEEL_MEADOW));
        assertNotNull(row(animeLibrary(main), 3, STEEL_MEADOW));
    }

    // ---- anime detail ----

    @Test
    public void animeDetailOpensFromTheLibraryAndChangesStatusRatingAndEpisodes() {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in);
        // Opens Steel Meadow's detail from the library by title; its id "102" and catalogue
        // synopsis must match.
        AnimeDetailFragment detail = animeDetail(main, STEEL_MEADOW);
        View root = detail.getView();
        assertEquals("102", detail.animeId);
        assertEquals(Catalogue.anime(102).synopsis, text(root, R.id.tvSynopsis));
        assertEquals("5 / 24", text(root, R.id.buttonEpisodesWatched));
        // Both texts are lower-cased, so the button must carry the watching label whatever its
        // case.
        assertEquals(main.getString(R.string.watching).toLowerCase(), text(root, R.id.buttonStatus).toLowerCase());

        root.findViewById(R.id.buttonEpisodesWatched).performClick();
        pick(10);
        assertEquals(10, MyAnimeList.state().entry(Catalogue.USER, "anime", 102).progress);
        assertEquals(Integer.valueOf(10), dbAnime(main, Constants.Source.MY_ANIME_LIST, "102").episodesWatched);
        assertEquals("10 / 24", text(root, R.id.buttonEpisodesWatched));

        root.findViewById(R.id.buttonRating).performClick();
        pick(8);
        assertEquals(8, MyAnimeList.state().entry(Catalogue.USER, "anime", 102).score);
        assertEquals(Integer.valueOf(8), dbAnime(main, Constants.Source.MY_ANIME_LIST, "102").rating);
        // The rating button shows the `entries_my_score` label at the index equal to the score, 8
        // here.
        assertEquals(main.getResources().getStringArray(R.array.entries_my_score)[8], text(root, R.id.buttonRating));

        root.findViewById(R.id.buttonStatus).performClick();
        // Choosing completed, item 1, also raises progress to the episode total, from 10 to 24, on
        // the site, in the database and on the button.
        alertDialog().getListView().performItemClick(null, 1, 1);
        clickPositive();
        MyAnimeList.ListEntry entry = MyAnimeList.state().entry(Catalogue.USER, "anime", 102);
        assertEquals(MyAnimeList.statusCode(Catalogue.ListStatus.COMPLETED), entry.status);
        assertEquals(24, entry.progress);
        assertEquals(Constants.AnimeStatus.COMPLETED, dbAnime(main, Constants.Source.MY_ANIME_LIST, "102").status);
        assertEquals(Integer.valueOf(24), dbAnime(main, Constants.Source.MY_ANIME_LIST, "102").episodesWatched);
        assertEquals("24 / 24", text(root, R.id.buttonEpisodesWatched));

        // Back in the library, the list shows the changes
        main.onBackPressed();
        AppDriver.idle();
        // Back in the library, the row is on the completed page, 2, and shows 24 of 24.
        assertEquals("24 / 24", count(row(animeLibrary(main), 2, STEEL_MEADOW)));
    }

    @Test
    public void animeDetailRemovesAndAddsTheEntry() {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in);
        View root = animeDetail(main, STEEL_MEADOW).getView();

        // Removing deletes the site entry and the database row, and the detail then offers the add
        // button.
        root.findViewById(R.id.buttonRemoveLibrary).performClick();
        AppDriver.idle();
        assertNull(MyAnimeList.state().entry(Catalogue.USER, "anime", 102));
        assertNull(dbAnime(main, Constants.Source.MY_ANIME_LIST, "102"));
        assertEquals(View.VISIBLE, root.findViewById(R.id.buttonAddLibrary).getVisibility());

        // Adding creates a planned site entry, stored as `PLANTOWATCH`; the remove button comes
        // back and the status reads plan to watch.
        root.findViewById(R.id.buttonAddLibrary).performClick();
        AppDriver.idle();
        assertEquals(MyAnimeList.statusCode(Catalogue.ListStatus.PLANNED), MyAnimeList.state().entry(Catalogue.USER, "anime", 102).status);
        assertEquals(Constants.AnimeStatus.PLANTOWATCH, dbAnime(main, Constants.Source.MY_ANIME_LIST, "102").status);
        assertEquals(View.VISIBLE, root.findViewById(R.id.buttonRemoveLibrary).getVisibility());
        assertEquals(main.getString(R.string.plan_to_watch).toLowerCase(), text(root, R.id.buttonStatus).toLowerCase());
    }

    // ---- manga library and its list edits ----

    @Test
    public void mangaLibraryShowsTheListAndItsEditsReachTheSiteTheDatabaseAndTheList() {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in);
        LibraryMangaFragment library = mangaLibrary(main);
        // The manga library holds exactly as many entries as the user's manga list on the site.
        assertEquals(MyAnimeList.state().entries(Catalogue.USER, "manga").size(), library.libraryManga.entries.size());
        // The first half, from `card_volume`, tracks chapters against 82 and the second, from
        // `card_chapter`, tracks volumes against 10, as the later change to "50 / 82 | 6 / 10"
        // shows.
        assertEquals("40 / 82 | 5 / 10", mangaCount(row(library, 0, HARBOR_LIGHTS)));
        assertNotNull(row(library, 1, HARBOR_LIGHTS));

        bottomSheet(row(library, 0, HARBOR_LIGHTS), 1);
        // Option 1 opens a dialog with two pickers: the first sets chapters to 50, the second
        // volumes to 6.
        View pickers = alertDialog().getWindow().getDecorView();
        ((NumberPicker) pickers.findViewById(R.id.number_picker_first)).setValue(50);
        ((NumberPicker) pickers.findViewById(R.id.number_picker_second)).setValue(6);
        clickPositive();
        MyAnimeList.ListEntry entry = MyAnimeList.state().entry(Catalogue.USER, "manga", 201);
        assertEquals(50, entry.progress);
        assertEquals(6, entry.volumes);
        assertEquals(Integer.valueOf(50), dbManga(main, Constants.Source.MY_ANIME_LIST, "201").chaptersRead);
        assertEquals(Integer.valueOf(6), dbManga(main, Constants.Source.MY_ANIME_LIST, "201").volumesRead);
        assertEquals("50 / 82 | 6 / 10", mangaCount(row(mangaLibrary(main), 0, HARBOR_LIGHTS)));

        // The row's update button adds one chapter, from 50 to 51.
        row(mangaLibrary(main), 0, HARBOR_LIGHTS).findViewById(R.id.card_update_button).performClick();
        AppDriver.idle();
        assertEquals(51, MyAnimeList.state().entry(Catalogue.USER, "manga", 201).progress);
        // Sheet option 4 adds a chapter, 51 to 52, and option 5 adds a volume, 6 to 7, without
        // touching chapters.
        bottomSheet(row(mangaLibrary(main), 0, HARBOR_LIGHTS), 4);
        assertEquals(52, MyAnimeList.state().entry(Catalogue.USER, "manga", 201).progress);
        bottomSheet(row(mangaLibrary(main), 0, HARBOR_LIGHTS), 5);
        assertEquals(7, MyAnimeList.state().entry(Catalogue.USER, "manga", 201).volumes);
        assertEquals(52, MyAnimeList.state().entry(Catalogue.USER, "manga", 201).progress);
        assertEquals("52 / 82 | 7 / 10", mangaCount(row(mangaLibrary(main), 0, HARBOR_LIGHTS)));
        assertEquals(Integer.valueOf(7), dbManga(main, Constants.Source.MY_ANIME_LIST, "201").volumesRead);

        // On hold, item 2, keeps 52 chapters and moves the manga to page 3.
        bottomSheet(row(mangaLibrary(main), 0, HARBOR_LIGHTS), 2);
        alertDialog().getListView().performItemClick(null, 2, 2);
        clickPositive();
        entry = MyAnimeList.state().entry(Catalogue.USER, "manga", 201);
        assertEquals(MyAnimeList.statusCode(Catalogue.ListStatus.ON_HOLD), entry.status);
        assertEquals(52, entry.progress);
        assertEquals(Constants.MangaStatus.ONHOLD, dbManga(main, Constants.Source.MY_ANIME_LIST, "201").status);
        assertNotNull(row(mangaLibrary(main), 3, HARBOR_LIGHTS));

        // Option 3 sets the score to 9, shown on the row's `card_rate_bar`.
        bottomSheet(row(mangaLibrary(main), 0, HARBOR_LIGHTS), 3);
        pick(9);
        assertEquals(9, MyAnimeList.state().entry(Catalogue.USER, "manga", 201).score);
        assertEquals(Integer.valueOf(9), dbManga(main, Constants.Source.MY_ANIME_LIST, "201").rating);
        assertEquals(9, ((RatingBar) row(mangaLibrary(main), 0, HARBOR_LIGHTS).findViewById(R.id.card_rate_bar)).getProgress());
    }

    // ---- manga detail ----

    @Test
    public void mangaDetailOpensFromTheLibraryAndChangesReadRatingAndStatus() {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in);
        MangaDetailFragment detail = mangaDetail(main, HARBOR_LIGHTS);
        View root = detail.getView();
        assertEquals("201", detail.mangaId);
        assertEquals(Catalogue.manga(201).synopsis, text(root, R.id.item_description));
        // The seeded score picks index 8 of `rating_values` for the rating button.
        assertEquals(main.getResources().getStringArray(R.array.rating_values)[8], text(root, R.id.button_action_rating));
        // The detail shows the same counts as the row but separated by three spaces: chapters 40
        // of 82, then volumes 5 of 10.
        assertEquals("40 / 82   5 / 10", text(root, R.id.button_action_episodes));
        // The chapter total sits next to its label in one row, so the label is read as the row's
        // first child and joined with a space to the value "82".
        ViewGroup chaptersRow = (ViewGroup) root.findViewById(R.id.item_repeat).getParent();
        assertEquals(main.getString(R.string.chapters) + " 82",
                ((TextView) chaptersRow.getChildAt(0)).getText() + " " + text(root, R.id.item_repeat));

        root.findViewById(R.id.button_action_episodes).performClick();
        View pickers = alertDialog().getWindow().getDecorView();
        ((NumberPicker) pickers.findViewById(R.id.m_form_read_c)).setValue(60);
        ((NumberPicker) pickers.findViewById(R.id.m_form_read_v)).setValue(7);
        clickPositive();
        MyAnimeList.ListEntry entry = MyAnimeList.state().entry(Catalogue.USER, "manga", 201);
        assertEquals(60, entry.progress);
        assertEquals(7, entry.volumes);
        assertEquals(Integer.valueOf(60), dbManga(main, Constants.Source.MY_ANIME_LIST, "201").chaptersRead);
        assertEquals(Integer.valueOf(7), dbManga(main, Constants.Source.MY_ANIME_LIST, "201").volumesRead);
        assertEquals("60 / 82   7 / 10", text(root, R.id.button_action_episodes));

        root.findViewById(R.id.button_action_rating).performClick();
        pick(6);
        assertEquals(6, MyAnimeList.state().entry(Catalogue.USER, "manga", 201).score);
        assertEquals(Integer.valueOf(6), dbManga(main, Constants.Source.MY_ANIME_LIST, "201").rating);
        assertEquals(main.getResources().getStringArray(R.array.rating_values)[6], text(root, R.id.button_action_rating));

        root.findViewById(R.id.button_action_progress).performClick();
        // Choosing completed, item 1, fills chapters to 82 and volumes to 10 and shows the
        // completed label on the status button.
        alertDialog().getListView().performItemClick(null, 1, 1);
        clickPositive();
        entry = MyAnimeList.state().entry(Catalogue.USER, "manga", 201);
        assertEquals(MyAnimeList.statusCode(Catalogue.ListStatus.COMPLETED), entry.status);
        assertEquals(82, entry.progress);
        assertEquals(10, entry.volumes);
        assertEquals(Constants.MangaStatus.COMPLETED, dbManga(main, Constants.Source.MY_ANIME_LIST, "201").status);
        assertEquals(main.getString(R.string.status_completed), text(root, R.id.button_action_progress));
        assertEquals("82 / 82   10 / 10", text(root, R.id.button_action_episodes));

        main.onBackPressed();
        AppDriver.idle();
        // Back in the library, the manga row is on the completed page, 2, with full counts.
        assertEquals("82 / 82 | 10 / 10", mangaCount(row(mangaLibrary(main), 2, HARBOR_LIGHTS)));
    }

    @Test
    public void mangaDetailRemovesAndAddsTheEntry() {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in);
        View root = mangaDetail(main, HARBOR_LIGHTS).getView();

        // Removing clears the site entry and the database row and shows the add button.
        root.findViewById(R.id.button_action_remove).performClick();
        AppDriver.idle();
        assertNull(MyAnimeList.state().entry(Catalogue.USER, "manga", 201));
        assertNull(dbManga(main, Constants.Source.MY_ANIME_LIST, "201"));
        assertEquals(View.VISIBLE, root.findViewById(R.id.button_action_add).getVisibility());

        // Adding creates a planned entry, stored as `PLANTOREAD`, and the status button reads plan
        // to read.
        root.findViewById(R.id.button_action_add).performClick();
        AppDriver.idle();
        assertEquals(MyAnimeList.statusCode(Catalogue.ListStatus.PLANNED), MyAnimeList.state().entry(Catalogue.USER, "manga", 201).status);
        assertEquals(Constants.MangaStatus.PLANTOREAD, dbManga(main, Constants.Source.MY_ANIME_LIST, "201").status);
        assertEquals(View.VISIBLE, root.findViewById(R.id.button_action_remove).getVisibility());
        assertEquals(main.getString(R.string.status_plan_to_read), text(root, R.id.button_action_progress));

        // A title planned to read is started from its status button
        assertTrue(root.findViewById(R.id.button_action_progress).isEnabled());
        root.findViewById(R.id.button_action_progress).performClick();
        alertDialog().getListView().performItemClick(null, 0, 0);
        clickPositive();
        assertEquals(MyAnimeList.statusCode(Catalogue.ListStatus.CURRENT), MyAnimeList.state().entry(Catalogue.USER, "manga", 201).status);
        assertEquals(Constants.MangaStatus.READING, dbManga(main, Constants.Source.MY_ANIME_LIST, "201").status);
    }

    // ---- library menus ----

    @Test
    public void libraryGridCyclesOneTwoFourColumns() {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in);
        LibraryAnimeFragment library = animeLibrary(main);
        // Each press of the grid item moves the anime list from 1 to 2, then to 4, then back to 1
        // columns.
        library.onOptionsItemSelected(new RoboMenuItem(R.id.fragment_library_menu_grid));
        View row = row(library, 0, STEEL_MEADOW);
        assertEquals(2, ((GridLayoutManager) ((RecyclerView) row.getParent()).getLayoutManager()).getSpanCount());
        // With 2 columns the row shows its status panel and hides the +1 button; back at 1 column
        // the +1 button returns.
        assertEquals(View.VISIBLE, row.findViewById(R.id.gridStatusPanel).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.increment_button).getVisibility());
        library.onOptionsItemSelected(new RoboMenuItem(R.id.fragment_library_menu_grid));
        assertEquals(4, ((GridLayoutManager) ((RecyclerView) row(library, 0, STEEL_MEADOW).getParent()).getLayoutManager()).getSpanCount());
        library.onOptionsItemSelected(new RoboMenuItem(R.id.fragment_library_menu_grid));
        row = row(library, 0, STEEL_MEADOW);
        assertEquals(1, ((GridLayoutManager) ((RecyclerView) row.getParent()).getLayoutManager()).getSpanCount());
        assertEquals(View.VISIBLE, row.findViewById(R.id.increment_button).getVisibility());

        LibraryMangaFragment manga = mangaLibrary(main);
        // In the manga library one press gives 2 columns and hides the row's update button.
        manga.onOptionsItemSelected(new RoboMenuItem(R.id.menu_grid));
        row = row(manga, 0, HARBOR_LIGHTS);
        assertEquals(2, ((GridLayoutManager) ((RecyclerView) row.getParent()).getLayoutManager()).getSpanCount());
        assertEquals(View.GONE, row.findViewById(R.id.card_update_button).getVisibility());
    }

    @Test
    public void libraryFilterAndSort() {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in);
        LibraryAnimeFragment library = animeLibrary(main);
        // Filtering by "harbor" with sort by rating checked leaves the two Harbor titles,
        // Afterglow first.
        library.onOptionsItemSelected(new RoboMenuItem(R.id.fragment_library_menu_filter));
        View dialog = alertDialog().getWindow().getDecorView();
        ((TextView) dialog.findViewById(R.id.fragment_library_sort_layout_searchby_title)).setText("harbor");
        ((CompoundButton) dialog.findViewById(R.id.fragment_library_sort_layout_sortby_rating)).setChecked(true);
        clickPositive();
        assertEquals(Arrays.asList("Harbor Lights: Afterglow", HARBOR_LIGHTS), titles(library, 0));

        library.onOptionsItemSelected(new RoboMenuItem(R.id.fragment_library_menu_filter));
        dialog = alertDialog().getWindow().getDecorView();
        ((TextView) dialog.findViewById(R.id.fragment_library_sort_layout_searchby_title)).setText("");
        ((CompoundButton) dialog.findViewById(R.id.fragment_library_sort_layout_status_airing)).setChecked(true);
        clickPositive();
        assertEquals(Arrays.asList(STEEL_MEADOW), titles(library, 0));

        LibraryMangaFragment manga = mangaLibrary(main);
        manga.onOptionsItemSelected(new RoboMenuItem(R.id.menu_filter_library));
        dialog = alertDialog().getWindow().getDecorView();
        // The checkbox with the id `checkBox_type_voice_actor` carries the label "Novel" in the
        // manga filter.
        assertEquals("Novel", ((TextView) dialog.findViewById(R.id.checkBox_type_voice_actor)).getText().toString());
        ((TextView) dialog.findViewById(R.id.editText_name)).setText("orbit");
        clickPositive();
        assertEquals(Arrays.asList("Quiet Orbit"), titles(manga, 0));

        manga.onOptionsItemSelected(new RoboMenuItem(R.id.menu_filter_library));
        dialog = alertDialog().getWindow().getDecorView();
        ((TextView) dialog.findViewById(R.id.editText_name)).setText("");
        ((CompoundButton) dialog.findViewById(R.id.sort_rating_toggle)).setChecked(true);
        clickPositive();
        assertEquals(Arrays.asList("Quiet Orbit", HARBOR_LIGHTS), titles(manga, 0));
    }

    @Test
    public void libraryFilterHidesTheOnlyEntryThatDoesNotMatch() {
        // Signs in as another user; after Harbor Lights is removed from that anime list, one title
        // is left on page 0.
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in, "mirei", "mirei-pass");
        animeDetail(main, HARBOR_LIGHTS).getView().findViewById(R.id.buttonRemoveLibrary).performClick();
        AppDriver.idle();
        // Back from the detail so the anime library is on screen again before it is looked up.
        main.onBackPressed();
        LibraryAnimeFragment library = animeLibrary(main);
        assertEquals(1, titles(library, 0).size());
        library.onOptionsItemSelected(new RoboMenuItem(R.id.fragment_library_menu_filter));
        ((TextView) alertDialog().getWindow().getDecorView().findViewById(R.id.fragment_library_sort_layout_searchby_title)).setText("harbor");
        clickPositive();
        assertEquals(Arrays.asList(), titles(library, 0));

        LibraryMangaFragment manga = mangaLibrary(main);
        assertEquals(1, titles(manga, 0).size());
        manga.onOptionsItemSelected(new RoboMenuItem(R.id.menu_filter_library));
        ((TextView) alertDialog().getWindow().getDecorView().findViewById(R.id.editText_name)).setText("orbit");
        clickPositive();
        assertEquals(Arrays.asList(), titles(manga, 0));
    }

    @Test
    public void libraryRemovesByStatus() {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in);
        // The display menu leads to a status list where only choice 2 stays ticked; confirming
        // removes anime 103 from the site, the database and the list, while 102 stays.
        animeLibrary(main).onOptionsItemSelected(new RoboMenuItem(R.id.fragment_library_menu_display));
        keepOnlyChoice(2);
        assertNull(MyAnimeList.state().entry(Catalogue.USER, "anime", 103));
        assertNotNull(MyAnimeList.state().entry(Catalogue.USER, "anime", 102));
        assertNull(dbAnime(main, Constants.Source.MY_ANIME_LIST, "103"));
        assertNull(row(animeLibrary(main), 0, "Harbor Lights: Afterglow"));
        assertNotNull(row(animeLibrary(main), 0, STEEL_MEADOW));

        mangaLibrary(main).onOptionsItemSelected(new RoboMenuItem(R.id.menu_removebystatus));
        // With only choice 1 ticked, manga 204 goes from the site, the database and the list,
        // while 201 stays.
        keepOnlyChoice(1);
        assertNull(MyAnimeList.state().entry(Catalogue.USER, "manga", 204));
        assertNotNull(MyAnimeList.state().entry(Catalogue.USER, "manga", 201));
        assertNull(dbManga(main, Constants.Source.MY_ANIME_LIST, "204"));
        assertNull(row(mangaLibrary(main), 0, "Quiet Orbit"));
    }

    @Test
    public void librarySearchOpensTheDetailToAdd() {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in);
        LibraryAnimeFragment library = animeLibrary(main);
        // The first suggestion for "lantern" is Lantern Street, and tapping it opens its detail
        // with id "106".
        View suggestion = search(library.searchView, "lantern");
        assertEquals("Lantern Street", text(suggestion, R.id.fragment_library_anime_search_suggestion_child_layout_title));
        assertTrue(text(suggestion, R.id.fragment_library_anime_search_suggestion_child_layout_info).startsWith("TV - "));
        AnimeDetailFragment detail = current(main, AnimeDetailFragment.class);
        assertEquals("106", detail.animeId);
        assertNotNull(detail.detail);
        // Adding from the search detail creates a planned entry; after going back, the title can
        // be opened from the library.
        detail.getView().findViewById(R.id.buttonAddLibrary).performClick();
        AppDriver.idle();
        assertEquals(MyAnimeList.statusCode(Catalogue.ListStatus.PLANNED), MyAnimeList.state().entry(Catalogue.USER, "anime", 106).status);
        main.onBackPressed();
        AppDriver.idle();
        assertEquals("106", animeDetail(main, "Lantern Street").detail.animeId);

        LibraryMangaFragment manga = mangaLibrary(main);
        // A manga search for "diaries" opens manga 203, which is not in the list, so its detail
        // offers the add button.
        suggestion = search(manga.searchView, "diaries");
        assertEquals("Lantern Street Diaries", text(suggestion, R.id.text_view_manga_name));
        MangaDetailFragment mangaDetail = current(main, MangaDetailFragment.class);
        assertEquals("203", mangaDetail.mangaId);
        assertNotNull(mangaDetail.mangaDetail);
        assertEquals(View.VISIBLE, mangaDetail.getView().findViewById(R.id.button_action_add).getVisibility());
    }

    // ---- edit dates, tags and repeats from the detail ----

    @Test
    public void animeDetailEditsStartDateTagsAndRewatches() {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in);
        AnimeDetailFragment detail = animeDetail(main, HARBOR_LIGHTS);
        // Harbor Lights starts with the `entries_my_score` label at index 9.
        assertEquals(main.getResources().getStringArray(R.array.entries_my_score)[9], text(detail.getView(), R.id.buttonRating));
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_a_edit));
        AlertDialog edit = alertDialog();
        // Calendar months count from 0, so month 3 saves as 1 April 2023.
        pickDate(edit.findViewById(R.id.manga_start_date), 2023, 3, 1);
        ((TextView) edit.findViewById(R.id.edit_note)).setText("favourite, summer");
        // Picking 2 through `manga_last_read_chapter` sets the rewatch count, which the site
        // stores as `repeats` and the database as `rewatched`.
        pickNumber(edit.findViewById(R.id.manga_last_read_chapter), 2);
        // The dialog's own positive button is clicked and the queue drained before anything is
        // read.
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();

        MyAnimeList.ListEntry entry = MyAnimeList.state().entry(Catalogue.USER, "anime", 101);
        assertEquals(LocalDate.of(2023, 4, 1), entry.start);
        // The dialog does not set a finish date here, yet the entry must hold 25 June 2023 after
        // saving.
        assertEquals(LocalDate.of(2023, 6, 25), entry.finish);
        assertEquals("favourite, summer", entry.tags);
        assertEquals(2, entry.repeats);
        // The stored detail is read straight from `DbManager`, opened for this read and closed
        // right after.
        DbManager db = new DbManager(main).open();
        LibraryAnimeDetailBean stored = db.getLibraryAnimeDetail(Constants.Source.MY_ANIME_LIST, "101");
        db.close();
        assertEquals("favourite, summer", stored.tags);
        assertEquals(Integer.valueOf(2), stored.rewatched);
    }

    @Test
    public void mangaDetailEditsStartDateTagsAndRereads() {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in);
        MangaDetailFragment detail = mangaDetail(main, HARBOR_LIGHTS);
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        AlertDialog edit = alertDialog();
        // Month 0 is January, so the start saves as 12 January 2022, and the finish stays null.
        pickDate(edit.findViewById(R.id.manga_start_date), 2022, 0, 12);
        ((TextView) edit.findViewById(R.id.edit_note)).setText("ferry");
        // Picking 1 sets the reread count, `repeats` on the site and `reread` in the database.
        pickNumber(edit.findViewById(R.id.manga_last_read_chapter), 1);
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();

        MyAnimeList.ListEntry entry = MyAnimeList.state().entry(Catalogue.USER, "manga", 201);
        assertEquals(LocalDate.of(2022, 1, 12), entry.start);
        assertNull(entry.finish);
        assertEquals("ferry", entry.tags);
        assertEquals(1, entry.repeats);
        DbManager db = new DbManager(main).open();
        LibraryMangaDetailBean stored = db.getLibraryMangaDetail(Constants.Source.MY_ANIME_LIST, "201");
        db.close();
        assertEquals("ferry", stored.tags);
        assertEquals(Integer.valueOf(1), stored.reread);
    }

    // ---- helpers ----

    private static String mangaCount(View row) {
        // Joins the row's two counters with " | " so a test compares both in one string, such as
        // "40 / 82 | 5 / 10".
        return text(row, R.id.card_volume) + " | " + text(row, R.id.card_chapter);
    }

    /** Taps a date button and picks the date (MONTH from 0) in its calendar. */
    private static void pickDate(View button, int year, int month, int day) {
        button.performClick();
        // The date button opens the newest dialog, read here as a `DatePickerDialog`; its date is
        // set, confirmed, and the queue drained.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    /** Taps a number button and picks VALUE. */
    private static void pickNumber(View button, int value) {
        button.performClick();
        pick(value);
    }

    /** Types QUERY into the library's search field, taps the first suggestion and returns how it was shown. */
    private static View search(SearchView searchView, String query) {
        assertNotNull(searchView);
        // The field is expanded first; the query is set without submitting, so only the
        // suggestions run.
        searchView.setIconified(false);
        searchView.setQuery(query, false);
        CursorAdapter suggestions = searchView.getSuggestionsAdapter();
        // Suggestions arrive later, so the loop drains the queue and sleeps 50 ms up to 100 times,
        // about 5 seconds, until the cursor has rows; the assert fails if none came.
        for (int i = 0; i < 100 && (suggestions.getCursor() == null || suggestions.getCursor().getCount() == 0); i++) {
            AppDriver.idle();
            SystemClock.sleep(50);
        }
        assertTrue(suggestions.getCount() > 0);
        // The first row is built before the tap, which opens the detail, so the caller can still
        // check what the suggestion showed.
        View first = suggestions.getView(0, null, new FrameLayout(searchView.getContext()));
        tapSuggestion(searchView, 0);
        return first;
    }

    private static String count(View animeRow) {
        // Reads the row's watched count, such as "5 / 24".
        return text(animeRow, R.id.count);
    }
}
