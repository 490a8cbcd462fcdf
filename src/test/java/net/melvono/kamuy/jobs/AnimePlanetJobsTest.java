/*
 * Robolectric tests that drive the app through AppDriver, with AnimePlanet.state() holding the
 * site's data, and check that each action reaches three places: the site's list entry, the
 * database row and the bean on screen. Each test signs in, which loads the anime and manga
 * libraries from the Catalogue fixtures. It then clicks rows, bottom sheets, dialogs or menu items
 * and calls AppDriver.idle() so queued work finishes before asserting. The private helpers find a
 * row on the visible pager page, open its bottom sheet, read a stored manga or run a search
 * suggestion. Ratings are halved on the site (picker 7 becomes 3.5), and status choices become
 * site status strings.
 */
package net.melvono.kamuy.jobs;

import static net.melvono.kamuy.AppDriver.anime;
import static net.melvono.kamuy.AppDriver.animeLibrary;
import static net.melvono.kamuy.AppDriver.choose;
import static net.melvono.kamuy.AppDriver.current;
import static net.melvono.kamuy.AppDriver.dbAnimeDetail;
import static net.melvono.kamuy.AppDriver.drawer;
import static net.melvono.kamuy.AppDriver.find;
import static net.melvono.kamuy.AppDriver.headerUser;
import static net.melvono.kamuy.AppDriver.keepOnlyChoice;
import static net.melvono.kamuy.AppDriver.mangaLibrary;
import static net.melvono.kamuy.AppDriver.pick;
import static net.melvono.kamuy.AppDriver.tapSuggestion;
import static net.melvono.kamuy.AppDriver.text;
import static net.melvono.kamuy.AppDriver.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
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
import net.melvono.kamuy.adapter.RecyclerViewLibraryMangaAdapter;
import net.melvono.kamuy.adapter.RecyclerViewReviewAdapter;
import net.melvono.kamuy.bean.LibraryAnimeDetailBean;
import net.melvono.kamuy.bean.LibraryMangaDetailBean;
import net.melvono.kamuy.fragment.AnimeCharacterDetailFragment;
import net.melvono.kamuy.fragment.AnimeCharactersListFragment;
import net.melvono.kamuy.fragment.AnimeDetailFragment;
import net.melvono.kamuy.fragment.AnimeListRecommendationsFragment;
import net.melvono.kamuy.fragment.AnimeListTopFragment;
import net.melvono.kamuy.fragment.AnimeListUpcomingSeasonFragment;
import net.melvono.kamuy.fragment.AnimeReviewsListFragment;
import net.melvono.kamuy.fragment.LibraryAnimeFragment;
import net.melvono.kamuy.fragment.LibraryMangaFragment;
import net.melvono.kamuy.fragment.MangaCharacterDetailFragment;
import net.melvono.kamuy.fragment.MangaCharactersListFragment;
import net.melvono.kamuy.fragment.MangaDetailFragment;
import net.melvono.kamuy.fragment.MangaListRecommendationsFragment;
import net.melvono.kamuy.fragment.MangaListTopFragment;
import net.melvono.kamuy.fragment.MangaReviewsListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import sites.AnimePlanet;
import sites.Catalogue;

@RunWith(RobolectricTestRunner.class)
public class AnimePlanetJobsTest {

    /**
     * Id of the fixture anime titled "Steel Meadow", as the string the database and bean lookups
     * take; lookups against the site use the number 102 instead.
     */
    private static final String STEEL_MEADOW = "102";

    @Before
    public void resetSite() {
        // The site state is reached through a static call, and tests change it (progress, ratings,
        // removals), so it is reset before each test; without this a result would depend on which
        // tests ran earlier.
        AnimePlanet.state().reset();
    }

    /** The row of the library's shown page that holds TITLE. */
    private static View libraryRow(LibraryAnimeFragment library, String title) {
        // The pager keeps one view per page in pageViews, and indexing it by getCurrentItem()
        // hands only the visible page's list to AppDriver.libraryRow.
        LibraryAnimeFragment.LibraryPagerAdapter pages = (LibraryAnimeFragment.LibraryPagerAdapter) library.viewPager.getAdapter();
        return AppDriver.libraryRow(pages.pageViews.get(library.viewPager.getCurrentItem()).findViewById(R.id.fragment_library_array_adapter_recycler), title);
    }

    /** Long-presses the row and taps the bottom sheet's item at POSITION. */
    private static void sheetItem(View row, int position) {
        row.performLongClick();
        // getLatestDialog() picks up the sheet that the long-press just opened, so nothing else
        // may be shown between the click and this call.
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The sheet's items sit in a GridView inside the dialog's view tree, and find searches the
        // decor view for it.
        GridView grid = find(sheet.getWindow().getDecorView(), GridView.class);
        // performItemClick needs an item view, so one is built from the adapter for POSITION;
        // POSITION is also passed as the row id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        // Lets the chosen action finish, including any picker or dialog it opens, before the
        // caller goes on; for example, item 0 on an anime row is followed by pick(10) in
        // episodesFromTheBottomSheet.
        AppDriver.idle();
    }

    @Test
    public void signInKeepsTheSitesNameAndOpensTheLibrary() {
        // The sign-in types "KAMUY", but the checks below compare the stored preference and the
        // header against Catalogue.USER rather than the typed text.
        MainActivity main = AppDriver.signIn(R.id.anime_planet_sign_in, "KAMUY", Catalogue.PASSWORD);
        // Signing in through this button must record "AP" as the default source in the shared
        // preferences.
        assertEquals("AP", PreferenceManager.getDefaultSharedPreferences(main).getString("SETTINGS_DEFAULT_SOURCE", null));
        assertEquals(Catalogue.USER, PreferenceManager.getDefaultSharedPreferences(main).getString("SETTINGS_SOURCE_ANIME_PLANET_USER", null));
        assertEquals(Catalogue.USER, headerUser(main));
        LibraryAnimeFragment library = animeLibrary(main);
        assertNotNull(library.libraryBean);
        assertEquals(4, library.libraryBean.animes.size());
        // Starting point from the fixture: 5 episodes of Steel Meadow are watched, the base that
        // the +1 and picker tests move from.
        assertEquals(Integer.valueOf(5), dbAnimeDetail(main, Constants.Source.ANIME_PLANET, STEEL_MEADOW).episodesWatched);

        // A fresh launch with no new sign-in must still show four entries, so the library has to
        // come back from what the first run stored rather than from that activity's objects.
        MainActivity nextStart = AppDriver.launch();
        AppDriver.idle();
        assertEquals(4, animeLibrary(nextStart).libraryBean.animes.size());
    }

    @Test
    public void wrongPasswordShowsTheErrorOnThePasswordField() {
        MainActivity main = AppDriver.launch();
        SignInActivity signIn = AppDriver.signIn(main, R.id.anime_planet_sign_in, Catalogue.USER, "wrong");
        // A rejected password keeps the sign-in screen open, and the error has to sit on the
        // password field's container, not on the user field.
        assertFalse(signIn.isFinishing());
        assertTrue(((TextInputLayout) signIn.findViewById(R.id.password_t_container)).getError().length() > 0);
    }

    @Test
    public void plusOneFromTheListReachesTheSiteAndTheList() {
        MainActivity main = AppDriver.signIn(R.id.anime_planet_sign_in);
        LibraryAnimeFragment library = animeLibrary(main);
        // The row's increment button adds one episode, so 5 becomes 6.
        libraryRow(library, "Steel Meadow").findViewById(R.id.increment_button).performClick();
        AppDriver.idle();
        assertEquals(6, AnimePlanet.state().entry(Catalogue.USER, "anime", 102).progress);
        assertEquals(Integer.valueOf(6), dbAnimeDetail(main, Constants.Source.ANIME_PLANET, STEEL_MEADOW).episodesWatched);
        // The bean check shows the list's own data is updated in place, as well as the site and
        // the database.
        assertEquals(Integer.valueOf(6), anime(library.libraryBean, STEEL_MEADOW).episodesWatched);
    }

    @Test
    public void episodesFromTheBottomSheet() {
        MainActivity main = AppDriver.signIn(R.id.anime_planet_sign_in);
        LibraryAnimeFragment library = animeLibrary(main);
        // Sheet item 0 on an anime row opens the episode picker; pick(10) jumps straight from 5 to
        // 10 rather than stepping.
        sheetItem(libraryRow(library, "Steel Meadow"), 0);
        pick(10);
        assertEquals(10, AnimePlanet.state().entry(Catalogue.USER, "anime", 102).progress);
        assertEquals(Integer.valueOf(10), anime(library.libraryBean, STEEL_MEADOW).episodesWatched);
    }

    @Test
    public void statusAndRatingFromTheBottomSheet() {
        MainActivity main = AppDriver.signIn(R.id.anime_planet_sign_in);
        LibraryAnimeFragment library = animeLibrary(main);
        // Sheet item 1 opens the status choice; choose(0) is expected to reach the site as "2" and
        // the app as WATCHING.
        sheetItem(libraryRow(library, "Paper Foxes"), 1);
        choose(0);
        assertEquals("2", AnimePlanet.state().entry(Catalogue.USER, "anime", 105).status);
        assertEquals(Constants.AnimeStatus.WATCHING, dbAnimeDetail(main, Constants.Source.ANIME_PLANET, "105").status);
        assertEquals(Constants.AnimeStatus.WATCHING, anime(library.libraryBean, "105").status);

        // Sheet item 2 opens the rating picker; the app keeps 7 while the site gets 7 / 2 = 3.5.
        sheetItem(libraryRow(library, "Steel Meadow"), 2);
        pick(7);
        assertEquals(3.5, AnimePlanet.state().entry(Catalogue.USER, "anime", 102).rating, 0.0);
        assertEquals(Integer.valueOf(7), anime(library.libraryBean, STEEL_MEADOW).rating);
    }

    /** Signs in and taps TITLE in the anime library: the detail screen it opens, loaded. */
    private static AnimeDetailFragment openDetail(MainActivity main, String title) {
        libraryRow(animeLibrary(main), title).performClick();
        // current returns the fragment now on top, typed as the detail screen.
        AnimeDetailFragment detail = current(main, AnimeDetailFragment.class);
        // Fails here, before any detail field is read, if the tapped row did not load a detail.
        assertNotNull(detail.detail);
        return detail;
    }

    @Test
    public void detailShowsTheEntryAndChangesEpisodes() {
        MainActivity main = AppDriver.signIn(R.id.anime_planet_sign_in);
        AnimeDetailFragment detail = openDetail(main, "Steel Meadow");
        assertEquals("Steel Meadow", detail.detail.title);
        // A title taken from the library opens with linked set, and the remove button is then
        // shown.
        assertTrue(detail.detail.linked);
        assertEquals(View.VISIBLE, detail.getView().findViewById(R.id.buttonRemoveLibrary).getVisibility());
        // The button text is episodes watched over the total: 5 of 24.
        assertEquals("5 / 24", text(detail, R.id.buttonEpisodesWatched));

        // The same button opens the episode picker; 8 must then show on the site, in the database
        // and in the button text as "8 / 24".
        detail.getView().findViewById(R.id.buttonEpisodesWatched).performClick();
        pick(8);
        assertEquals(8, AnimePlanet.state().entry(Catalogue.USER, "anime", 102).progress);
        assertEquals(Integer.valueOf(8), dbAnimeDetail(main, Constants.Source.ANIME_PLANET, STEEL_MEADOW).episodesWatched);
        assertEquals("8 / 24", text(detail, R.id.buttonEpisodesWatched));

        // After going back, the library's bean must also hold 8, so a change made on the detail
        // reaches the list screen.
        main.onBackPressed();
        AppDriver.idle();
        assertEquals(Integer.valueOf(8), anime(animeLibrary(main).libraryBean, STEEL_MEADOW).episodesWatched);
    }

    @Test
    public void ratingAndStatusFromTheDetail() {
        MainActivity main = AppDriver.signIn(R.id.anime_planet_sign_in);
        AnimeDetailFragment detail = openDetail(main, "Steel Meadow");
        // Picker value 6 reaches the site as 6 / 2 = 3.0, while the database keeps 6.
        detail.getView().findViewById(R.id.buttonRating).performClick();
        pick(6);
        assertEquals(3.0, AnimePlanet.state().entry(Catalogue.USER, "anime", 102).rating, 0.0);
        assertEquals(Integer.valueOf(6), dbAnimeDetail(main, Constants.Source.ANIME_PLANET, STEEL_MEADOW).rating);

        detail.getView().findViewById(R.id.buttonStatus).performClick();
        // Status index 3 is expected as "3" on the site and DROPPED in the app.
        choose(3);
        assertEquals("3", AnimePlanet.state().entry(Catalogue.USER, "anime", 102).status);
        assertEquals(Constants.AnimeStatus.DROPPED, dbAnimeDetail(main, Constants.Source.ANIME_PLANET, STEEL_MEADOW).status);
    }

    @Test
    public void removeAndAddAgainFromTheDetail() {
        MainActivity main = AppDriver.signIn(R.id.anime_planet_sign_in);
        AnimeDetailFragment detail = openDetail(main, "Steel Meadow");
        // Removing deletes the site entry (entry returns null) and the database row, and the open
        // detail switches linked to false.
        detail.getView().findViewById(R.id.buttonRemoveLibrary).performClick();
        AppDriver.idle();
        assertNull(AnimePlanet.state().entry(Catalogue.USER, "anime", 102));
        assertNull(dbAnimeDetail(main, Constants.Source.ANIME_PLANET, STEEL_MEADOW));
        assertFalse(detail.detail.linked);

        // Adding from the same detail creates a site entry with status "4", which the app reads as
        // PLANTOWATCH in both the bean and the database.
        detail.getView().findViewById(R.id.buttonAddLibrary).performClick();
        AppDriver.idle();
        assertEquals("4", AnimePlanet.state().entry(Catalogue.USER, "anime", 102).status);
        assertTrue(detail.detail.linked);
        assertEquals(Constants.AnimeStatus.PLANTOWATCH, detail.detail.status);
        assertEquals(Constants.AnimeStatus.PLANTOWATCH, dbAnimeDetail(main, Constants.Source.ANIME_PLANET, STEEL_MEADOW).status);
    }

    // ---- manga library ----

    private static View mangaRow(LibraryMangaFragment library, String title) {
        // As in libraryRow, only the visible page of the manga pager is searched.
        LibraryMangaFragment.LibraryPagerAdapter pages = (LibraryMangaFragment.LibraryPagerAdapter) library.viewPager.getAdapter();
        RecyclerView list = pages.pageViews.get(library.viewPager.getCurrentItem()).findViewById(R.id.list_manga);
        RecyclerViewLibraryMangaAdapter adapter = (RecyclerViewLibraryMangaAdapter) list.getAdapter();
        // Titles are matched against the adapter's list rather than the views, because rows off
        // screen have no view to read.
        for (int i = 0; i < adapter.mangaList.size(); i++) {
            if (adapter.mangaList.get(i).title.equals(title)) {
                // Scrolling and then idling lets the RecyclerView bind position i;
                // findViewHolderForAdapterPosition returns null for a position with no bound
                // holder.
                list.scrollToPosition(i);
                AppDriver.idle();
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        // A missing title fails the test with its name here, rather than as a null pointer later.
        throw new AssertionError(title + " is not in the manga library");
    }

    private static LibraryMangaDetailBean storedManga(MainActivity main, String id) {
        // Opens a separate DbManager to read what the app wrote, and closes it in finally even if
        // the read throws. Returns null when no row exists, which the remove tests rely on.
        DbManager db = new DbManager(main).open();
        try {
            return db.getLibraryMangaDetail(Constants.Source.ANIME_PLANET, id);
        } finally {
            db.close();
        }
    }

    @Test
    public void mangaLibraryWithPlusOneChapterAndPlusOneVolume() {
        MainActivity main = AppDriver.signIn(R.id.anime_planet_sign_in);
        LibraryMangaFragment library = mangaLibrary(main);
        // Manga fixture: two entries, among them Harbor Lights (201) at 40 chapters, 5 volumes,
        // READING.
        assertEquals(2, library.libraryManga.entries.size());
        LibraryMangaDetailBean harbor = storedManga(main, "201");
        assertEquals(Integer.valueOf(40), harbor.chaptersRead);
        assertEquals(Integer.valueOf(5), harbor.volumesRead);
        assertEquals(Constants.MangaStatus.READING, harbor.status);

        // card_update_button adds one chapter only: 40 becomes 41 while volumes stay at 5.
        mangaRow(library, "Harbor Lights").findViewById(R.id.card_update_button).performClick();
        AppDriver.idle();
        AnimePlanet.ListEntry entry = AnimePlanet.state().entry(Catalogue.USER, "manga", 201);
        assertEquals(41, entry.progress);
        assertEquals(5, entry.volumes);
        assertEquals(Integer.valueOf(41), storedManga(main, "201").chaptersRead);
        // Index 0 of the shown entries is Harbor Lights in this fixture.
        assertEquals(Integer.valueOf(41), library.libraryManga.entries.get(0).chaptersRead);

        // Sheet item 4 adds one volume: 5 becomes 6 with chapters left at 41. The ListEntry read
        // earlier is checked again, so the site is expected to change that same object in place.
        sheetItem(mangaRow(library, "Harbor Lights"), 4);
        assertEquals(41, entry.progress);
        assertEquals(6, entry.volumes);
        assertEquals(Integer.valueOf(6), storedManga(main, "201").volumesRead);
    }

    @Test
    public void chaptersAndVolumesFromTheMangaSheet() {
        MainActivity main = AppDriver.signIn(R.id.anime_planet_sign_in);
        LibraryMangaFragment library = mangaLibrary(main);
        sheetItem(mangaRow(library, "Harbor Lights"), 0);
        // Sheet item 0 opens a dialog with two pickers, chapters in the first and volumes in the
        // second; both are set and confirmed together, giving 45 chapters and 6 volumes in one
        // update.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.number_picker_first)).setValue(45);
        ((NumberPicker) dialog.findViewById(R.id.number_picker_second)).setValue(6);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        AnimePlanet.ListEntry entry = AnimePlanet.state().entry(Catalogue.USER, "manga", 201);
        assertEquals(45, entry.progress);
        assertEquals(6, entry.volumes);
        assertEquals(Integer.valueOf(6), storedManga(main, "201").volumesRead);
    }

    @Test
    public void statusAndRatingFromTheMangaSheet() {
        MainActivity main = AppDriver.signIn(R.id.anime_planet_sign_in);
        LibraryMangaFragment library = mangaLibrary(main);
        sheetItem(mangaRow(library, "Harbor Lights"), 1);
        // choose(1) is expected as "1" on the site and COMPLETED in the app.
        choose(1);
        assertEquals("1", AnimePlanet.state().entry(Catalogue.USER, "manga", 201).status);
        assertEquals(Constants.MangaStatus.COMPLETED, storedManga(main, "201").status);
        sheetItem(mangaRow(library, "Harbor Lights"), 2);
        // Rating 9 reaches the site as 9 / 2 = 4.5; the database keeps 9.
        pick(9);
        assertEquals(4.5, AnimePlanet.state().entry(Catalogue.USER, "manga", 201).rating, 0.0);
        assertEquals(Integer.valueOf(9), storedManga(main, "201").rating);
    }

    // ---- anime detail menu ----

    @Test
    public void charactersOfTheAnimeAndACharacter() {
        // Menu items here go straight to onOptionsItemSelected as RoboMenuItem, so no menu has to
        // be inflated or opened.
        MainActivity main = AppDriver.signIn(R.id.anime_planet_sign_in);
        AnimeDetailFragment detail = openDetail(main, "Steel Meadow");
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_a_characters));
        AppDriver.idle();
        AnimeCharactersListFragment characters = (AnimeCharactersListFragment) current(main);
        // Steel Meadow has two characters in the fixture, the first being Ryo Tachibana.
        assertEquals(2, characters.characters.size());
        assertEquals("Ryo Tachibana", characters.characters.get(0).name);

        // Tapping the first row opens that character's detail; name and description are checked
        // with contains, so extra text around them does not fail the test.
        characters.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        AppDriver.idle();
        AnimeCharacterDetailFragment character = (AnimeCharacterDetailFragment) current(main);
        assertTrue(character.nameView.getText().toString().contains("Ryo Tachibana"));
        assertTrue(character.descriptionView.getText().toString().contains("harvester named Bess"));
    }

    @Test
    public void reviewsAndRecommendationsOfTheAnime() {
        MainActivity main = AppDriver.signIn(R.id.anime_planet_sign_in);
        // Harbor Lights is also a title in the anime library, so openDetail finds it there.
        AnimeDetailFragment detail = openDetail(main, "Harbor Lights");
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_a_reviews));
        AppDriver.idle();
        AnimeReviewsListFragment reviews = (AnimeReviewsListFragment) current(main);
        assertEquals(2, ((RecyclerViewReviewAdapter) reviews.reviewsView.getAdapter()).reviews.size());
        // Going back returns to the detail, and the same detail object then serves the next menu
        // item.
        main.onBackPressed();
        AppDriver.idle();

        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_a_recommendations));
        AppDriver.idle();
        AnimeListRecommendationsFragment recommendations = (AnimeListRecommendationsFragment) current(main);
        // The recommendations are compared as an ordered list, so their order matters as well as
        // their titles.
        assertEquals(Arrays.asList("Lantern Street", "Paper Foxes"), titles(recommendations.animes));
    }

    // ---- manga detail ----

    private static MangaDetailFragment openManga(MainActivity main, String title) {
        mangaRow(mangaLibrary(main), title).performClick();
        // Unlike openDetail, this runs an idle before reading the fragment on top.
        AppDriver.idle();
        MangaDetailFragment detail = (MangaDetailFragment) current(main);
        assertNotNull(detail.mangaDetail);
        return detail;
    }

    @Test
    public void mangaDetailAndChaptersAndVolumes() {
        MainActivity main = AppDriver.signIn(R.id.anime_planet_sign_in);
        MangaDetailFragment detail = openManga(main, "Harbor Lights");
        assertEquals("Harbor Lights", detail.mangaDetail.title);
        assertTrue(detail.mangaDetail.isInLibrary);
        // Chapters read come from the fixture: 40 before any change.
        assertEquals(Integer.valueOf(40), detail.mangaDetail.chaptersRead);

        // This button opens a two-picker dialog; the asserts show m_form_read_c carries chapters
        // (45) and m_form_read_v carries volumes (6), both sent in one update.
        detail.getView().findViewById(R.id.button_action_episodes).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.m_form_read_c)).setValue(45);
        ((NumberPicker) dialog.findViewById(R.id.m_form_read_v)).setValue(6);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        AnimePlanet.ListEntry entry = AnimePlanet.state().entry(Catalogue.USER, "manga", 201);
        assertEquals(45, entry.progress);
        assertEquals(6, entry.volumes);
        assertEquals(Integer.valueOf(45), storedManga(main, "201").chaptersRead);
    }

    @Test
    public void mangaRatingAndStatusFromTheDetail() {
        MainActivity main = AppDriver.signIn(R.id.anime_planet_sign_in);
        MangaDetailFragment detail = openManga(main, "Harbor Lights");
        // Rating 6 reaches the site as 3.0 and stays 6 in the database.
        detail.getView().findViewById(R.id.button_action_rating).performClick();
        pick(6);
        assertEquals(3.0, AnimePlanet.state().entry(Catalogue.USER, "manga", 201).rating, 0.0);
        assertEquals(Integer.valueOf(6), storedManga(main, "201").rating);

        // button_action_progress opens the status choice; index 2 is expected as "5" on the site
        // and ONHOLD in the app.
        detail.getView().findViewById(R.id.button_action_progress).performClick();
        choose(2);
        assertEquals("5", AnimePlanet.state().entry(Catalogue.USER, "manga", 201).status);
        assertEquals(Constants.MangaStatus.ONHOLD, storedManga(main, "201").status);
    }

    @Test
    public void mangaRemoveAndAddAgainFromTheDetail() {
        MainActivity main = AppDriver.signIn(R.id.anime_planet_sign_in);
        MangaDetailFragment detail = openManga(main, "Harbor Lights");
        // Removing deletes both the site entry and the database row, and clears isInLibrary on the
        // open detail.
        detail.getView().findViewById(R.id.button_action_remove).performClick();
        AppDriver.idle();
        assertNull(AnimePlanet.state().entry(Catalogue.USER, "manga", 201));
        assertNull(storedManga(main, "201"));
        assertFalse(detail.mangaDetail.isInLibrary);

        // Adding again creates a site entry with status "4" and sets isInLibrary back.
        detail.getView().findViewById(R.id.button_action_add).performClick();
        AppDriver.idle();
        assertEquals("4", AnimePlanet.state().entry(Catalogue.USER, "manga", 201).status);
        assertTrue(detail.mangaDetail.isInLibrary);
    }

    @Test
    public void mangaCharactersAndACharacter() {
        MainActivity main = AppDriver.signIn(R.id.anime_planet_sign_in);
        MangaDetailFragment detail = openManga(main, "Harbor Lights");
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_search_characters));
        AppDriver.idle();
        MangaCharactersListFragment characters = (MangaCharactersListFragment) current(main);
        // The fixture manga has three characters; the detail opened for the first one must show
        // its name and a non-empty description.
        assertEquals(3, characters.characters.size());
        characters.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        AppDriver.idle();
        MangaCharacterDetailFragment character = (MangaCharacterDetailFragment) current(main);
        assertTrue(character.nameView.getText().toString().contains(characters.characters.get(0).name));
        assertTrue(character.descriptionView.getText().length() > 0);
    }

    @Test
    public void mangaReviewsAndRecommendations() {
        MainActivity main = AppDriver.signIn(R.id.anime_planet_sign_in);
        MangaDetailFragment detail = openManga(main, "Harbor Lights");
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_search_reviews));
        AppDriver.idle();
        MangaReviewsListFragment reviews = (MangaReviewsListFragment) current(main);
        // One review, read from the adapter behind the reviews list.
        assertEquals(1, ((RecyclerViewReviewAdapter) reviews.recyclerView.getAdapter()).reviews.size());
        main.onBackPressed();
        AppDriver.idle();

        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_search_recommendations));
        AppDriver.idle();
        MangaListRecommendationsFragment recommendations = (MangaListRecommendationsFragment) current(main);
        assertEquals(2, recommendations.mangas.size());
    }

    // ---- drawer lists ----

    @Test
    public void upcomingSeasonWithPreviousAndNext() {
        MainActivity main = AppDriver.signIn(R.id.anime_planet_sign_in);
        // drawer opens the list from the navigation drawer item and returns the fragment it shows.
        AnimeListUpcomingSeasonFragment upcoming = (AnimeListUpcomingSeasonFragment) drawer(main, R.id.navigation_item_upcoming_season_anime_planet);
        assertEquals(Arrays.asList("Comet Relay"), titles(upcoming.animes));

        upcoming.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_next));
        AppDriver.idle();
        // Subtitle after one step forward, kept to compare against after stepping back.
        String next = main.getSupportActionBar().getSubtitle().toString();
        upcoming.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_previous));
        // Two steps back from the next season land one before the start, so the subtitle must
        // differ from the recorded one; the test expects the same single title there too.
        upcoming.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_previous));
        AppDriver.idle();
        assertFalse(next.equals(main.getSupportActionBar().getSubtitle().toString()));
        assertEquals(Arrays.asList("Comet Relay"), titles(upcoming.animes));
    }

    @Test
    public void topAnimeAndOpeningOne() {
        MainActivity main = AppDriver.signIn(R.id.anime_planet_sign_in);
        AnimeListTopFragment top = (AnimeListTopFragment) drawer(main, R.id.navigation_item_anime_top_anime_planet);
        // Five top anime, with Harbor Lights: Afterglow first; tapping that row must open its
        // detail with the same title.
        assertEquals("Harbor Lights: Afterglow", top.animes.get(0).title);
        assertEquals(5, top.animes.size());

        top.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        AppDriver.idle();
        AnimeDetailFragment detail = (AnimeDetailFragment) current(main);
        assertEquals("Harbor Lights: Afterglow", detail.detail.title);
    }

    @Test
    public void topManga() {
        MainActivity main = AppDriver.signIn(R.id.anime_planet_sign_in);
        // Switches the bottom navigation to manga before opening the manga top list from the
        // drawer.
        main.onBottomNavigationItemSelected(new RoboMenuItem(R.id.manga_navigation_item));
        AppDriver.idle();
        MangaListTopFragment top = (MangaListTopFragment) drawer(main, R.id.navigation_item_manga_top_anime_planet);
        assertEquals("Harbor Lights", top.mangas.get(0).title);
        assertEquals(4, top.mangas.size());
    }

    // ---- library menus ----

    private static List<String> libraryTitles(LibraryAnimeFragment library) {
        // Collects titles in the bean's current order, so filter and sort results can be checked
        // as ordered lists.
        List<String> titles = new ArrayList<>();
        for (LibraryAnimeDetailBean anime : library.libraryBean.animes) {
            titles.add(anime.title);
        }
        return titles;
    }

    /**
     * Types QUERY into the search of the library's menu, checks that the one suggestion row shows TITLE in its
     * TITLE_VIEW, and taps it.
     */
    private static void searchAndTapFirst(SearchView search, String query, int titleView, String title) {
        // The query runs directly on the test thread to get the cursor at once; exactly one match
        // is required.
        Cursor found = search.getSuggestionsAdapter().runQueryOnBackgroundThread(query);
        assertEquals(1, found.getCount());
        // Hands the cursor to the adapter so getView can build row 0 from it.
        search.getSuggestionsAdapter().changeCursor(found);
        // The FrameLayout only serves as a parent for building the row view.
        View row = search.getSuggestionsAdapter().getView(0, null, new FrameLayout(search.getContext()));
        assertEquals(title, ((TextView) row.findViewById(titleView)).getText().toString());
        // The row is tapped through AppDriver, so the app's own suggestion handling opens the next
        // screen.
        tapSuggestion(search, 0);
    }

    @Test
    public void gridOfTheAnimeLibrary() {
        MainActivity main = AppDriver.signIn(R.id.anime_planet_sign_in);
        LibraryAnimeFragment library = animeLibrary(main);
        // The grid menu item switches the visible page's list to a two-column GridLayoutManager.
        library.onOptionsItemSelected(new RoboMenuItem(R.id.fragment_library_menu_grid));
        LibraryAnimeFragment.LibraryPagerAdapter pages = (LibraryAnimeFragment.LibraryPagerAdapter) library.viewPager.getAdapter();
        RecyclerView list = pages.pageViews.get(library.viewPager.getCurrentItem()).findViewById(R.id.fragment_library_array_adapter_recycler);
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void filterByTypeAndSortByRating() {
        MainActivity main = AppDriver.signIn(R.id.anime_planet_sign_in);
        LibraryAnimeFragment library = animeLibrary(main);
        // The filter dialog checks type TV, sort by rating and descending order; only two of the
        // four titles remain, Harbor Lights above Steel Meadow.
        library.onOptionsItemSelected(new RoboMenuItem(R.id.fragment_library_menu_filter));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CompoundButton) dialog.findViewById(R.id.fragment_library_sort_layout_type_tv)).setChecked(true);
        ((CompoundButton) dialog.findViewById(R.id.fragment_library_sort_layout_sortby_rating)).setChecked(true);
        ((CompoundButton) dialog.findViewById(R.id.fragment_library_sort_layout_ascdesc_desc)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals(Arrays.asList("Harbor Lights", "Steel Meadow"), libraryTitles(library));
    }

    @Test
    public void removeByStatusRemovesOnlyTheCheckedStatus() {
        MainActivity main = AppDriver.signIn(R.id.anime_planet_sign_in);
        LibraryAnimeFragment library = animeLibrary(main);
        library.onOptionsItemSelected(new RoboMenuItem(R.id.fragment_library_menu_display));
        // keepOnlyChoice(4) leaves one status checked in the remove-by-status dialog; Paper Foxes
        // (105) must go from the site and the list while Steel Meadow stays, taking 4 entries to
        // 3.
        keepOnlyChoice(4);
        assertNull(AnimePlanet.state().entry(Catalogue.USER, "anime", 105));
        assertNotNull(AnimePlanet.state().entry(Catalogue.USER, "anime", 102));
        assertFalse(libraryTitles(library).contains("Paper Foxes"));
        assertEquals(3, library.libraryBean.animes.size());
    }

    @Test
    public void searchFromTheAnimeLibraryOpensTheDetail() {
        MainActivity main = AppDriver.signIn(R.id.anime_planet_sign_in);
        LibraryAnimeFragment library = animeLibrary(main);
        // "lantern" must match exactly one suggestion, Lantern Street, which opens a detail that
        // is not linked to the library.
        searchAndTapFirst(library.searchView, "lantern", R.id.fragment_library_anime_search_suggestion_child_layout_title, "Lantern Street");
        AnimeDetailFragment detail = (AnimeDetailFragment) current(main);
        assertEquals("Lantern Street", detail.detail.title);
        assertFalse(detail.detail.linked);
    }

    @Test
    public void gridFilterRemoveAndSearchOfTheMangaLibrary() {
        MainActivity main = AppDriver.signIn(R.id.anime_planet_sign_in);
        LibraryMangaFragment library = mangaLibrary(main);
        library.onOptionsItemSelected(new RoboMenuItem(R.id.menu_grid));
        // The grid setting is stored as 2; the default of 1 makes the check fail if nothing was
        // stored.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(main).getInt("settings_library_manga_grid", 1));

        library.onOptionsItemSelected(new RoboMenuItem(R.id.menu_filter_library));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.editText_name)).setText("orbit");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals(1, library.libraryManga.entries.size());
        assertEquals("Quiet Orbit", library.libraryManga.entries.get(0).title);

        library.onOptionsItemSelected(new RoboMenuItem(R.id.menu_removebystatus));
        // keepOnlyChoice(1) removes 204 from the site and the database while 201 stays.
        keepOnlyChoice(1);
        assertNull(AnimePlanet.state().entry(Catalogue.USER, "manga", 204));
        assertNotNull(AnimePlanet.state().entry(Catalogue.USER, "manga", 201));
        assertNull(storedManga(main, "204"));

        // Manga suggestions use a different title view; "diaries" must match only Lantern Street
        // Diaries, which is not in the library.
        searchAndTapFirst(library.searchView, "diaries", R.id.text_view_manga_name, "Lantern Street Diaries");
        MangaDetailFragment detail = (MangaDetailFragment) current(main);
        assertEquals("Lantern Street Diaries", detail.mangaDetail.title);
        assertFalse(detail.mangaDetail.isInLibrary);
    }
}
