/*
 * Robolectric tests that drive the app's Kitsu integration end to end. Each test signs in through
 * AppDriver, then works real fragments, dialogs, list rows and menu items. It checks the outcome
 * in up to three places: the fake site's state from Kitsu.state(), the local database rows read by
 * dbAnime and dbManga, and the views on screen. The fake site state holds library entries, access
 * tokens, favorites and a refresh counter, and it is reset before every test. AppDriver.idle()
 * follows clicks and menu selections so queued work runs before the asserts. The private helpers
 * at the end gather titles and reviewer names and drive the search suggestions.
 */
package net.melvono.kamuy.jobs;

import static net.melvono.kamuy.AppDriver.alertDialog;
import static net.melvono.kamuy.AppDriver.animeDetail;
import static net.melvono.kamuy.AppDriver.animeLibrary;
import static net.melvono.kamuy.AppDriver.bottomSheet;
import static net.melvono.kamuy.AppDriver.clickPositive;
import static net.melvono.kamuy.AppDriver.current;
import static net.melvono.kamuy.AppDriver.dbAnime;
import static net.melvono.kamuy.AppDriver.dbManga;
import static net.melvono.kamuy.AppDriver.headerUser;
import static net.melvono.kamuy.AppDriver.layOut;
import static net.melvono.kamuy.AppDriver.mangaDetail;
import static net.melvono.kamuy.AppDriver.mangaLibrary;
import static net.melvono.kamuy.AppDriver.pick;
import static net.melvono.kamuy.AppDriver.picker;
import static net.melvono.kamuy.AppDriver.row;
import static net.melvono.kamuy.AppDriver.tapSuggestion;
import static net.melvono.kamuy.AppDriver.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import net.melvono.kamuy.AppDriver;
import net.melvono.kamuy.Constants;
import net.melvono.kamuy.R;
import net.melvono.kamuy.activity.MainActivity;
import net.melvono.kamuy.activity.SignInActivity;
import net.melvono.kamuy.bean.AnimeBean;
import net.melvono.kamuy.bean.AnimeCharacterBean;
import net.melvono.kamuy.bean.MangaBean;
import net.melvono.kamuy.bean.MangaCharacterBean;
import net.melvono.kamuy.fragment.AnimeCharacterDetailFragment;
import net.melvono.kamuy.fragment.AnimeCharactersListFragment;
import net.melvono.kamuy.fragment.AnimeDetailFragment;
import net.melvono.kamuy.fragment.AnimeListRelatedFragment;
import net.melvono.kamuy.fragment.AnimeListUpcomingSeasonFragment;
import net.melvono.kamuy.fragment.AnimeReviewsListFragment;
import net.melvono.kamuy.fragment.KitsuProfileFragment;
import net.melvono.kamuy.fragment.LibraryAnimeFragment;
import net.melvono.kamuy.fragment.LibraryMangaFragment;
import net.melvono.kamuy.fragment.MangaCharacterDetailFragment;
import net.melvono.kamuy.fragment.MangaCharactersListFragment;
import net.melvono.kamuy.fragment.MangaDetailFragment;
import net.melvono.kamuy.fragment.MangaListRelatedFragment;
import net.melvono.kamuy.fragment.MangaReviewsListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import sites.Catalogue;
import sites.Kitsu;

@RunWith(RobolectricTestRunner.class)
public class KitsuJobsTest {

    /**
     * Titles of the fixture anime and manga that most tests open or edit; rows and library entries
     * are looked up by these exact strings.
     */
    private static final String STEEL_MEADOW = "Steel Meadow";
    private static final String HARBOR_LIGHTS = "Harbor Lights";
    /**
     * Local database key of catalogue manga 201, in the string form that dbManga expects; it is
     * derived from the fake site's id so the two stay in step.
     */
    private static final String HARBOR_MANGA_ID = String.valueOf(Kitsu.id(Catalogue.manga(201)));
    /**
     * Local database key of catalogue anime 102, the entry titled Steel Meadow, built the same way
     * as the manga key.
     */
    private static final String MEADOW_ID = String.valueOf(Kitsu.id(Catalogue.anime(102)));

    /**
     * The fake site's state outlives a single test and the tests change it (progress, status,
     * removals, favorites), so it is reset first. Every test then starts from the same fixture
     * library, with the refresh counter at zero.
     */
    @Before
    public void resetSite() {
        Kitsu.state().reset();
    }

    // ---- sign-in, default library, drawer header ----

    @Test
    public void signInStoresTheUserAndOpensTheLibrary() {
        // Signing in with the Kitsu button must store four preferences: the default source, the
        // user name, the numeric user id and an access token. The fake site must also be able to
        // map that token back to the same user.
        MainActivity main = AppDriver.signIn(R.id.kitsu_sign_in);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertEquals("KITSU", prefs.getString("SETTINGS_DEFAULT_SOURCE", null));
        assertEquals(Catalogue.USER, prefs.getString("SETTINGS_SOURCE_KITSU_USER", null));
        assertEquals(String.valueOf(Kitsu.userId(Catalogue.USER)), prefs.getString("SETTINGS_SOURCE_KITSU_USER_ID", null));
        assertEquals(Catalogue.USER, Kitsu.state().tokenUser(prefs.getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null)));
        assertFalse(main.isFinishing());
        assertTrue(current(main) instanceof LibraryAnimeFragment);
        assertEquals(Catalogue.USER, headerUser(main));

        // The next start opens the library at once; a token that expired meanwhile is refreshed on the way
        Kitsu.state().expireAccessTokens();
        MainActivity again = AppDriver.launch();
        AppDriver.idle();
        assertEquals(1, Kitsu.state().refreshes());
        // No activity started for a result means the sign-in screen was not opened again on the
        // second start.
        assertNull(shadowOf(again).getNextStartedActivityForResult());
        assertTrue(current(again) instanceof LibraryAnimeFragment);
        assertEquals(Catalogue.USER, headerUser(again));
        assertEquals(View.VISIBLE, again.navigationView.getHeaderView(0).findViewById(R.id.profileImageView).getVisibility());
    }

    @Test
    public void wrongPasswordShowsTheErrorOnThePasswordField() {
        // Here the activity is launched first and the sign-in runs against it, so the wrong
        // password is tried on a fresh start.
        MainActivity main = AppDriver.launch();
        SignInActivity signIn = AppDriver.signIn(main, R.id.kitsu_sign_in, Catalogue.USER, "wrong");
        // On a rejected password the sign-in screen stays open and the error sits on the password
        // field. No token reaches the preferences, so a later start would not count as signed in.
        assertFalse(signIn.isFinishing());
        assertTrue(((TextInputLayout) signIn.findViewById(R.id.password_t_container)).getError().length() > 0);
        assertNull(PreferenceManager.getDefaultSharedPreferences(main).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null));
    }

    // ---- anime library ----

    @Test
    public void animeLibraryShowsTheSitesListByStatus() {
        MainActivity main = AppDriver.signIn(R.id.kitsu_sign_in);
        LibraryAnimeFragment library = animeLibrary(main);
        // The library must hold exactly as many entries as the fake site lists for the user, so
        // none are dropped or doubled on the way in.
        assertEquals(Kitsu.state().entries(Catalogue.USER, "anime").size(), library.libraryBean.animes.size());
        // row(library, tab, title) returns the row for the title on the given page, or null when
        // it is absent. Steel Meadow is expected on pages 0 and 1 and not on page 2, which checks
        // that entries are split by status. The count reads progress over total episodes, 5 of 24.
        View row = row(library, 0, STEEL_MEADOW);
        assertEquals("5 / 24", ((TextView) row.findViewById(R.id.count)).getText().toString());
        assertNotNull(row(library, 1, STEEL_MEADOW));
        assertNull(row(library, 2, STEEL_MEADOW));
        assertEquals(Integer.valueOf(5), dbAnime(main, Constants.Source.KITSU, MEADOW_ID).episodesWatched);
    }

    // ---- edits from the library list ----

    @Test
    public void episodesFromTheBottomSheetReachTheSiteTheDatabaseAndTheList() {
        MainActivity main = AppDriver.signIn(R.id.kitsu_sign_in);
        // The last argument of bottomSheet picks the sheet action by position. In this file 1
        // opens the progress picker, 2 the status list, 3 the rating picker and 4 a direct plus
        // one, as the asserts of each test show.
        bottomSheet(animeLibrary(main), STEEL_MEADOW, 1);
        NumberPicker picker = picker();
        picker.setValue(9);
        // Confirming the picker must write the same value, 9, to three places: the site entry's
        // progress, the local episodesWatched, and the row text, which becomes 9 / 24.
        clickPositive();

        assertEquals(9, Kitsu.state().entry(Catalogue.USER, "anime", 102).progress);
        assertEquals(Integer.valueOf(9), dbAnime(main, Constants.Source.KITSU, MEADOW_ID).episodesWatched);
        assertEquals("9 / 24", ((TextView) row(animeLibrary(main), 0, STEEL_MEADOW).findViewById(R.id.count)).getText().toString());
    }

    @Test
    public void statusFromTheBottomSheetKeepsTheProgress() {
        MainActivity main = AppDriver.signIn(R.id.kitsu_sign_in);
        bottomSheet(animeLibrary(main), STEEL_MEADOW, 2);
        // Item 2 of the status list is expected to be on hold. The entry must keep its progress of
        // 5, since only the status field may change.
        alertDialog().getListView().performItemClick(null, 2, 2);
        clickPositive();

        Kitsu.LibraryEntry entry = Kitsu.state().entry(Catalogue.USER, "anime", 102);
        assertEquals(Kitsu.statusCode(Catalogue.ListStatus.ON_HOLD), entry.status);
        assertEquals(5, entry.progress);
        assertEquals(Constants.AnimeStatus.ONHOLD, dbAnime(main, Constants.Source.KITSU, MEADOW_ID).status);
        // After the change the row is expected on page 3, so the library moved the entry to the
        // page for its new status.
        assertNotNull(row(animeLibrary(main), 3, STEEL_MEADOW));
    }

    @Test
    public void ratingFromTheBottomSheetReachesTheSiteAndTheDatabase() {
        MainActivity main = AppDriver.signIn(R.id.kitsu_sign_in);
        bottomSheet(animeLibrary(main), STEEL_MEADOW, 3);
        NumberPicker picker = picker();
        // The picker works on a 1 to 10 scale, while the site entry stores ratingTwenty. A pick of
        // 7 must reach the site as 14 and stay 7 in the local row, so the value is doubled on the
        // way out.
        picker.setValue(7);
        clickPositive();

        assertEquals(Integer.valueOf(14), Kitsu.state().entry(Catalogue.USER, "anime", 102).ratingTwenty);
        assertEquals(Integer.valueOf(7), dbAnime(main, Constants.Source.KITSU, MEADOW_ID).rating);
    }

    @Test
    public void plusOneFromTheListAndTheBottomSheet() {
        MainActivity main = AppDriver.signIn(R.id.kitsu_sign_in);
        // The row's increment button adds one episode without a dialog (5 to 6). Idling lets the
        // update finish before the site entry and the redrawn row are read.
        row(animeLibrary(main), 0, STEEL_MEADOW).findViewById(R.id.increment_button).performClick();
        AppDriver.idle();
        assertEquals(6, Kitsu.state().entry(Catalogue.USER, "anime", 102).progress);
        assertEquals("6 / 24", ((TextView) row(animeLibrary(main), 0, STEEL_MEADOW).findViewById(R.id.count)).getText().toString());

        // Sheet action 4 adds one more episode, again with no dialog to confirm. It takes the
        // progress from 6 to 7 on the site and in the database.
        bottomSheet(animeLibrary(main), STEEL_MEADOW, 4);
        AppDriver.idle();
        assertEquals(7, Kitsu.state().entry(Catalogue.USER, "anime", 102).progress);
        assertEquals(Integer.valueOf(7), dbAnime(main, Constants.Source.KITSU, MEADOW_ID).episodesWatched);
    }

    // ---- anime detail and its library buttons ----

    @Test
    public void detailShowsTheSitesAnimeAndTheLibraryState() {
        AnimeDetailFragment detail = animeDetail(AppDriver.signIn(R.id.kitsu_sign_in), STEEL_MEADOW);
        View root = detail.getView();
        // The detail screen shows the synopsis from the catalogue and the same 5 / 24 progress as
        // the library row. The add button is hidden because the anime is already in the library.
        assertEquals(Catalogue.anime(102).synopsis, ((TextView) root.findViewById(R.id.tvSynopsis)).getText().toString());
        assertEquals("5 / 24", ((TextView) root.findViewById(R.id.buttonEpisodesWatched)).getText().toString());
        assertEquals(View.GONE, root.findViewById(R.id.buttonAddLibrary).getVisibility());
        // sourceLibraryId must be the site's id for the library entry, not the anime id; later
        // edits from the detail screen depend on it.
        assertEquals(String.valueOf(Kitsu.state().entry(Catalogue.USER, "anime", 102).id), detail.detail.sourceLibraryId);
    }

    @Test
    public void removeFromTheDetailThenAddItBack() {
        MainActivity main = AppDriver.signIn(R.id.kitsu_sign_in);
        AnimeDetailFragment detail = animeDetail(main, STEEL_MEADOW);
        // Removing from the detail screen must delete both the site entry and the local row, then
        // show the add button in place of the library controls.
        detail.getView().findViewById(R.id.buttonRemoveLibrary).performClick();
        AppDriver.idle();
        assertNull(Kitsu.state().entry(Catalogue.USER, "anime", 102));
        assertNull(dbAnime(main, Constants.Source.KITSU, MEADOW_ID));
        assertEquals(View.VISIBLE, detail.getView().findViewById(R.id.buttonAddLibrary).getVisibility());

        // Adding it back creates a new site entry with the planned status. The detail must then
        // carry the new entry's id, because the old id no longer exists on the site.
        detail.getView().findViewById(R.id.buttonAddLibrary).performClick();
        AppDriver.idle();
        Kitsu.LibraryEntry entry = Kitsu.state().entry(Catalogue.USER, "anime", 102);
        assertEquals("planned", entry.status);
        assertEquals(String.valueOf(entry.id), detail.detail.sourceLibraryId);
        assertEquals(View.VISIBLE, detail.getView().findViewById(R.id.buttonStatus).getVisibility());
    }

    @Test
    public void statusFromTheDetail() {
        MainActivity main = AppDriver.signIn(R.id.kitsu_sign_in);
        AnimeDetailFragment detail = animeDetail(main, STEEL_MEADOW);
        detail.getView().findViewById(R.id.buttonStatus).performClick();
        AppDriver.idle();
        // In the status list opened from the detail screen, item 1 is expected to be completed.
        // The new status must reach the site, the local row and the detail's own bean.
        alertDialog().getListView().performItemClick(null, 1, 1);
        clickPositive();
        assertEquals("completed", Kitsu.state().entry(Catalogue.USER, "anime", 102).status);
        assertEquals(Constants.AnimeStatus.COMPLETED, dbAnime(main, Constants.Source.KITSU, MEADOW_ID).status);
        assertEquals(Constants.AnimeStatus.COMPLETED, detail.detail.status);
    }

    @Test
    public void ratingAndEpisodesFromTheDetail() {
        MainActivity main = AppDriver.signIn(R.id.kitsu_sign_in);
        AnimeDetailFragment detail = animeDetail(main, STEEL_MEADOW);
        detail.getView().findViewById(R.id.buttonRating).performClick();
        AppDriver.idle();
        // pick(value) sets the open picker and confirms it. Rating 8 must become 16 on the site's
        // twenty scale, the same doubling as in the bottom-sheet test.
        pick(8);
        assertEquals(Integer.valueOf(16), Kitsu.state().entry(Catalogue.USER, "anime", 102).ratingTwenty);
        assertEquals(Integer.valueOf(8), dbAnime(main, Constants.Source.KITSU, MEADOW_ID).rating);

        detail.getView().findViewById(R.id.buttonEpisodesWatched).performClick();
        AppDriver.idle();
        // The episodes button opens a picker as well. Picking 11 updates the site, the database
        // and the button text, which becomes 11 / 24.
        pick(11);
        assertEquals(11, Kitsu.state().entry(Catalogue.USER, "anime", 102).progress);
        assertEquals(Integer.valueOf(11), dbAnime(main, Constants.Source.KITSU, MEADOW_ID).episodesWatched);
        assertEquals("11 / 24", ((TextView) detail.getView().findViewById(R.id.buttonEpisodesWatched)).getText().toString());
    }

    @Test
    public void editFromTheDetailSetsNotesPrivateAndFavourite() {
        MainActivity main = AppDriver.signIn(R.id.kitsu_sign_in);
        AnimeDetailFragment detail = animeDetail(main, STEEL_MEADOW);
        // Tokens are expired before the edit, so the save must first renew them. The refresh count
        // of exactly 1 below shows that the several changes made by one save share one renewal.
        Kitsu.state().expireAccessTokens();
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_a_edit));
        AppDriver.idle();
        View edit = alertDialog().getWindow().getDecorView();
        ((EditText) edit.findViewById(R.id.edit_sync_state)).setText("Watch with \"friends\"");
        ((CompoundButton) edit.findViewById(R.id.edit_private_toggle)).setChecked(true);
        ((CompoundButton) edit.findViewById(R.id.edit_favorite_toggle)).setChecked(true);
        clickPositive();
        Kitsu.LibraryEntry entry = Kitsu.state().entry(Catalogue.USER, "anime", 102);
        assertEquals("Watch with \"friends\"", entry.notes);
        assertTrue(entry.isPrivate);
        assertTrue(Kitsu.state().isFavorite(Catalogue.USER, Catalogue.anime(102)));
        // Marking a favorite must leave its site id on the detail bean. The next edit needs that
        // id, as it turns the favorite off below.
        assertNotNull(detail.detail.favoriteId);
        assertEquals(1, Kitsu.state().refreshes());

        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_a_edit));
        AppDriver.idle();
        ((CompoundButton) alertDialog().getWindow().getDecorView().findViewById(R.id.edit_favorite_toggle)).setChecked(false);
        clickPositive();
        assertFalse(Kitsu.state().isFavorite(Catalogue.USER, Catalogue.anime(102)));
        assertEquals("Watch with \"friends\"", Kitsu.state().entry(Catalogue.USER, "anime", 102).notes);

        // A note of two lines is saved as written
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_a_edit));
        AppDriver.idle();
        ((EditText) alertDialog().getWindow().getDecorView().findViewById(R.id.edit_sync_state)).setText("Watch with friends\nand snacks");
        clickPositive();
        assertEquals("Watch with friends\nand snacks", Kitsu.state().entry(Catalogue.USER, "anime", 102).notes);
    }

    // ---- manga library and its edits ----

    @Test
    public void mangaLibraryShowsTheSitesListByStatus() {
        MainActivity main = AppDriver.signIn(R.id.kitsu_sign_in);
        LibraryMangaFragment library = mangaLibrary(main);
        // The manga library must hold exactly as many entries as the fake site lists for the user.
        assertEquals(Kitsu.state().entries(Catalogue.USER, "manga").size(), library.libraryManga.entries.size());
        View row = row(library, 0, HARBOR_LIGHTS);
        // Only the chapters read (40) are pinned here. The text after the slash is left unchecked.
        assertTrue(((TextView) row.findViewById(R.id.card_volume)).getText().toString().startsWith("40 / "));
        assertNotNull(row(library, 1, HARBOR_LIGHTS));
        assertNull(row(library, 2, HARBOR_LIGHTS));
        assertEquals(Integer.valueOf(40), dbManga(main, Constants.Source.KITSU, HARBOR_MANGA_ID).chaptersRead);
    }

    @Test
    public void chaptersAndVolumesFromTheBottomSheet() {
        MainActivity main = AppDriver.signIn(R.id.kitsu_sign_in);
        // For manga, bottomSheet takes the row itself. Action 1 opens a dialog with two pickers:
        // the first holds chapters and the second volumes.
        bottomSheet(row(mangaLibrary(main), 0, HARBOR_LIGHTS), 1);
        View picker = alertDialog().getWindow().getDecorView();
        ((NumberPicker) picker.findViewById(R.id.number_picker_first)).setValue(44);
        ((NumberPicker) picker.findViewById(R.id.number_picker_second)).setValue(6);
        clickPositive();
        Kitsu.LibraryEntry entry = Kitsu.state().entry(Catalogue.USER, "manga", 201);
        assertEquals(44, entry.progress);
        // Volumes are stored on the site as volumesOwned and locally as volumesRead, so both names
        // must carry the same 6.
        assertEquals(6, entry.volumesOwned);
        assertEquals(Integer.valueOf(44), dbManga(main, Constants.Source.KITSU, HARBOR_MANGA_ID).chaptersRead);
        assertEquals(Integer.valueOf(6), dbManga(main, Constants.Source.KITSU, HARBOR_MANGA_ID).volumesRead);

        // The card's update button adds one chapter (44 to 45) with no dialog.
        row(mangaLibrary(main), 0, HARBOR_LIGHTS).findViewById(R.id.card_update_button).performClick();
        AppDriver.idle();
        assertEquals(45, Kitsu.state().entry(Catalogue.USER, "manga", 201).progress);
        // Sheet action 5 adds one volume (6 to 7) with no dialog and needs no idle before the
        // asserts.
        bottomSheet(row(mangaLibrary(main), 0, HARBOR_LIGHTS), 5);
        assertEquals(7, Kitsu.state().entry(Catalogue.USER, "manga", 201).volumesOwned);
        assertEquals(Integer.valueOf(7), dbManga(main, Constants.Source.KITSU, HARBOR_MANGA_ID).volumesRead);
    }

    @Test
    public void mangaStatusAndRatingFromTheBottomSheet() {
        MainActivity main = AppDriver.signIn(R.id.kitsu_sign_in);
        bottomSheet(row(mangaLibrary(main), 0, HARBOR_LIGHTS), 2);
        // As for anime, item 2 of the manga status list is on hold, and the row then shows on page
        // 3.
        alertDialog().getListView().performItemClick(null, 2, 2);
        clickPositive();
        assertEquals("on_hold", Kitsu.state().entry(Catalogue.USER, "manga", 201).status);
        assertEquals(Constants.MangaStatus.ONHOLD, dbManga(main, Constants.Source.KITSU, HARBOR_MANGA_ID).status);
        assertNotNull(row(mangaLibrary(main), 3, HARBOR_LIGHTS));

        bottomSheet(row(mangaLibrary(main), 0, HARBOR_LIGHTS), 3);
        // A manga rating of 6 is stored as 12 on the site's twenty scale and as 6 locally.
        pick(6);
        assertEquals(Integer.valueOf(12), Kitsu.state().entry(Catalogue.USER, "manga", 201).ratingTwenty);
        assertEquals(Integer.valueOf(6), dbManga(main, Constants.Source.KITSU, HARBOR_MANGA_ID).rating);
    }

    // ---- manga detail and its library buttons ----

    @Test
    public void mangaDetailShowsTheSitesMangaAndTheLibraryState() {
        MangaDetailFragment detail = mangaDetail(AppDriver.signIn(R.id.kitsu_sign_in), HARBOR_LIGHTS);
        View root = detail.getView();
        assertEquals(Catalogue.manga(201).synopsis, ((TextView) root.findViewById(R.id.item_description)).getText().toString());
        // The progress button shows chapters read over total chapters, then volumes over total
        // volumes. The two parts are separated by exactly three spaces, so the format must stay as
        // written.
        assertEquals("40 / 82   5 / 10", ((TextView) root.findViewById(R.id.button_action_episodes)).getText().toString());
        assertEquals(View.GONE, root.findViewById(R.id.button_action_add).getVisibility());
    }

    @Test
    public void removeTheMangaThenAddItBack() {
        MainActivity main = AppDriver.signIn(R.id.kitsu_sign_in);
        MangaDetailFragment detail = mangaDetail(main, HARBOR_LIGHTS);
        // Removing and re-adding a manga follows the anime case. The new entry must be planned,
        // and the detail must take up the new entry's id.
        detail.getView().findViewById(R.id.button_action_remove).performClick();
        AppDriver.idle();
        assertNull(Kitsu.state().entry(Catalogue.USER, "manga", 201));
        assertNull(dbManga(main, Constants.Source.KITSU, HARBOR_MANGA_ID));
        assertEquals(View.VISIBLE, detail.getView().findViewById(R.id.button_action_add).getVisibility());

        detail.getView().findViewById(R.id.button_action_add).performClick();
        AppDriver.idle();
        Kitsu.LibraryEntry entry = Kitsu.state().entry(Catalogue.USER, "manga", 201);
        assertEquals("planned", entry.status);
        assertEquals(String.valueOf(entry.id), detail.mangaDetail.sourceLibraryId);
        assertEquals(View.VISIBLE, detail.getView().findViewById(R.id.button_action_progress).getVisibility());
    }

    @Test
    public void mangaStatusRatingAndChaptersFromTheDetail() {
        MainActivity main = AppDriver.signIn(R.id.kitsu_sign_in);
        MangaDetailFragment detail = mangaDetail(main, HARBOR_LIGHTS);
        detail.getView().findViewById(R.id.button_action_progress).performClick();
        AppDriver.idle();
        // The manga detail's progress button opens a status list in which item 3 is dropped.
        alertDialog().getListView().performItemClick(null, 3, 3);
        clickPositive();
        assertEquals("dropped", Kitsu.state().entry(Catalogue.USER, "manga", 201).status);
        assertEquals(Constants.MangaStatus.DROPPED, dbManga(main, Constants.Source.KITSU, HARBOR_MANGA_ID).status);

        detail.getView().findViewById(R.id.button_action_rating).performClick();
        AppDriver.idle();
        pick(9);
        assertEquals(Integer.valueOf(18), Kitsu.state().entry(Catalogue.USER, "manga", 201).ratingTwenty);
        assertEquals(Integer.valueOf(9), dbManga(main, Constants.Source.KITSU, HARBOR_MANGA_ID).rating);

        detail.getView().findViewById(R.id.button_action_episodes).performClick();
        AppDriver.idle();
        // The detail's read dialog uses its own picker ids, m_form_read_c for chapters and
        // m_form_read_v for volumes. These differ from the bottom sheet's pickers.
        View read = alertDialog().getWindow().getDecorView();
        ((NumberPicker) read.findViewById(R.id.m_form_read_c)).setValue(50);
        ((NumberPicker) read.findViewById(R.id.m_form_read_v)).setValue(6);
        clickPositive();
        Kitsu.LibraryEntry entry = Kitsu.state().entry(Catalogue.USER, "manga", 201);
        assertEquals(50, entry.progress);
        assertEquals(6, entry.volumesOwned);
        assertEquals(Integer.valueOf(50), dbManga(main, Constants.Source.KITSU, HARBOR_MANGA_ID).chaptersRead);
        // The button text must pick up both new numbers, 50 chapters and 6 volumes, in the same
        // three-space format.
        assertEquals("50 / 82   6 / 10", ((TextView) detail.getView().findViewById(R.id.button_action_episodes)).getText().toString());
    }

    @Test
    public void editTheMangaSetsNotesPrivateAndFavourite() {
        MainActivity main = AppDriver.signIn(R.id.kitsu_sign_in);
        MangaDetailFragment detail = mangaDetail(main, HARBOR_LIGHTS);
        // Unlike the anime edit test, tokens are not expired here, so this test covers only the
        // saved fields.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        AppDriver.idle();
        View edit = alertDialog().getWindow().getDecorView();
        ((EditText) edit.findViewById(R.id.edit_sync_state)).setText("Reread the ferry arc");
        ((CompoundButton) edit.findViewById(R.id.edit_private_toggle)).setChecked(true);
        ((CompoundButton) edit.findViewById(R.id.edit_favorite_toggle)).setChecked(true);
        clickPositive();
        Kitsu.LibraryEntry entry = Kitsu.state().entry(Catalogue.USER, "manga", 201);
        assertEquals("Reread the ferry arc", entry.notes);
        assertTrue(entry.isPrivate);
        assertTrue(Kitsu.state().isFavorite(Catalogue.USER, Catalogue.manga(201)));

        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        AppDriver.idle();
        ((CompoundButton) alertDialog().getWindow().getDecorView().findViewById(R.id.edit_favorite_toggle)).setChecked(false);
        ((EditText) alertDialog().getWindow().getDecorView().findViewById(R.id.edit_sync_state)).setText("Reread the ferry arc\nthen the epilogue");
        clickPositive();
        assertFalse(Kitsu.state().isFavorite(Catalogue.USER, Catalogue.manga(201)));
        assertEquals("Reread the ferry arc\nthen the epilogue", Kitsu.state().entry(Catalogue.USER, "manga", 201).notes);
    }

    // ---- upcoming season ----

    @Test
    public void upcomingSeasonListsTheSeasonsAnimeAndMovesBetweenSeasons() {
        MainActivity main = AppDriver.signIn(R.id.kitsu_sign_in);
        AppDriver.idle();
        // The upcoming-season page is opened through the navigation drawer's menu item, the same
        // path a user takes.
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.navigation_item_upcoming_season_kitsu));
        AppDriver.idle();
        AnimeListUpcomingSeasonFragment season = current(main, AnimeListUpcomingSeasonFragment.class);
        // The loop below assumes the page opens on the quarter that holds today. The code counts
        // quarters as year × 4 + month / 3, with months counted from 0, and measures the distance
        // to 2026 × 4 + 3, the quarter named fall-2026 below. For example, in March 2025 the count
        // is 8100 + 0, against 8107, so steps is −7 and the loop presses next seven times.
        Calendar now = Calendar.getInstance();
        int steps = now.get(Calendar.YEAR) * 4 + now.get(Calendar.MONTH) / 3 - (2026 * 4 + 3);
        for (int i = 0; i < Math.abs(steps); i++) {
            season.onOptionsItemSelected(new RoboMenuItem(steps > 0 ? R.id.menu_item_previous : R.id.menu_item_next));
            AppDriver.idle();
        }
        assertEquals("fall-2026", season.quarterCode);
        assertEquals(new HashSet<>(Arrays.asList(STEEL_MEADOW, "Lantern Street")), animeTitles(season.animes));

        // One more step forward must roll the year over, from fall-2026 to winter-2027, with that
        // season's own anime list.
        season.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_next));
        AppDriver.idle();
        assertEquals("winter-2027", season.quarterCode);
        assertEquals(Collections.singleton("Comet Relay"), animeTitles(season.animes));
    }

    // ---- anime characters, related and reviews ----

    @Test
    public void animeCharactersAndACharactersDetail() {
        MainActivity main = AppDriver.signIn(R.id.kitsu_sign_in);
        // The characters list is opened from the anime detail's menu. The asserts compare names as
        // a set, so the order of the list does not matter here.
        animeDetail(main, HARBOR_LIGHTS).onOptionsItemSelected(new RoboMenuItem(R.id.action_a_characters));
        AppDriver.idle();
        AnimeCharactersListFragment list = current(main, AnimeCharactersListFragment.class);
        Set<String> names = new HashSet<>();
        for (AnimeCharacterBean c : list.characters) {
            names.add(c.name);
        }
        assertEquals(new HashSet<>(Arrays.asList("Kaori Minase", "Daichi Sato", "Umi Kurose")), names);

        // The first row is tapped after a forced layout. The detail's name only has to end with
        // the first character's name, which allows text before it, and this relies on the first
        // row showing list element 0.
        firstRow(list.recyclerView).performClick();
        AppDriver.idle();
        AnimeCharacterDetailFragment character = current(main, AnimeCharacterDetailFragment.class);
        assertTrue(character.nameView.getText().toString().endsWith(list.characters.get(0).name));
        assertTrue(character.descriptionView.getText().length() > 0);
    }

    @Test
    public void relatedAnimeAndMangaOfAnAnime() {
        MainActivity main = AppDriver.signIn(R.id.kitsu_sign_in);
        AnimeDetailFragment detail = animeDetail(main, HARBOR_LIGHTS);
        // Related anime and related manga are opened from the same detail fragment one after the
        // other. Each list is read from the fragment that is current at that point.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_a_related_anime));
        AppDriver.idle();
        assertEquals(Collections.singleton("Harbor Lights: Afterglow"),
                animeTitles(current(main, AnimeListRelatedFragment.class).animes));

        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_a_related_manga));
        AppDriver.idle();
        assertEquals(Collections.singleton(HARBOR_LIGHTS),
                mangaTitles(current(main, MangaListRelatedFragment.class).mangas));
    }

    @Test
    public void animeReviews() {
        MainActivity main = AppDriver.signIn(R.id.kitsu_sign_in);
        animeDetail(main, HARBOR_LIGHTS).onOptionsItemSelected(new RoboMenuItem(R.id.action_a_reviews));
        AppDriver.idle();
        AnimeReviewsListFragment reviews = current(main, AnimeReviewsListFragment.class);
        // Reviewers are read from the rows laid out on screen, not from a data list (see the
        // reviewers helper).
        assertEquals(new HashSet<>(Arrays.asList("mirei", "tobias")), reviewers(reviews.reviewsView));
    }

    // ---- manga characters, related and reviews ----

    @Test
    public void mangaCharactersAndACharactersDetail() {
        MainActivity main = AppDriver.signIn(R.id.kitsu_sign_in);
        // The manga detail uses its own menu ids for characters, reviews and related items, which
        // differ from the anime ones.
        mangaDetail(main, HARBOR_LIGHTS).onOptionsItemSelected(new RoboMenuItem(R.id.action_search_characters));
        AppDriver.idle();
        MangaCharactersListFragment list = current(main, MangaCharactersListFragment.class);
        Set<String> names = new HashSet<>();
        for (MangaCharacterBean c : list.characters) {
            names.add(c.name);
        }
        assertEquals(new HashSet<>(Arrays.asList("Kaori Minase", "Daichi Sato", "Umi Kurose")), names);

        firstRow(list.recyclerView).performClick();
        AppDriver.idle();
        MangaCharacterDetailFragment character = current(main, MangaCharacterDetailFragment.class);
        assertTrue(character.nameView.getText().toString().endsWith(list.characters.get(0).name));
        assertTrue(character.descriptionView.getText().length() > 0);
    }

    @Test
    public void leavingAMangaCharacterBeforeItLoadsKeepsTheApp() {
        MainActivity main = AppDriver.signIn(R.id.kitsu_sign_in);
        mangaDetail(main, HARBOR_LIGHTS).onOptionsItemSelected(new RoboMenuItem(R.id.action_search_characters));
        AppDriver.idle();
        // leaveBeforeItLoads runs the tap on the first character and leaves before its detail has
        // loaded. The activity must still be running afterward.
        AppDriver.leaveBeforeItLoads(main, () -> firstRow(current(main, MangaCharactersListFragment.class).recyclerView).performClick());
        assertFalse(main.isFinishing());
    }

    @Test
    public void mangaReviewsAndRelatedAnimeAndManga() {
        MainActivity main = AppDriver.signIn(R.id.kitsu_sign_in);
        MangaDetailFragment detail = mangaDetail(main, HARBOR_LIGHTS);
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_search_reviews));
        AppDriver.idle();
        assertEquals(Collections.singleton("hana"),
                reviewers(current(main, MangaReviewsListFragment.class).recyclerView));

        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_search_related_anime));
        AppDriver.idle();
        assertEquals(Collections.singleton(HARBOR_LIGHTS),
                animeTitles(current(main, AnimeListRelatedFragment.class).animes));

        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_search_related_mangas));
        AppDriver.idle();
        assertEquals(Collections.singleton("Lantern Street Diaries"),
                mangaTitles(current(main, MangaListRelatedFragment.class).mangas));
    }

    // ---- profile ----

    @Test
    public void profileFromTheDrawerHeader() {
        MainActivity main = AppDriver.signIn(R.id.kitsu_sign_in);
        AppDriver.idle();
        // The profile opens from a tap on the drawer header. The gender and join year come from
        // the fake site's profile of the signed-in user.
        main.navigationView.getHeaderView(0).findViewById(R.id.profileHeaderLayout).performClick();
        AppDriver.idle();
        View profile = current(main, KitsuProfileFragment.class).getView();
        assertEquals(Catalogue.USER, ((TextView) profile.findViewById(R.id.profile_name)).getText().toString());
        assertEquals("female", ((TextView) profile.findViewById(R.id.profile_gender)).getText().toString());
        assertTrue(((TextView) profile.findViewById(R.id.profile_joined)).getText().toString().contains("2019"));

        // Offline, the profile says so
        main.onBackPressed();
        AppDriver.idle();
        // A null active network makes the device look offline to the connectivity service. A
        // second tap on the header must then show the connectivity error in a snackbar.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.navigationView.getHeaderView(0).findViewById(R.id.profileHeaderLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The snackbar text view is looked up by id and may be absent. Mapping null through the
        // ternary turns a missing snackbar into a plain assertion failure rather than a null
        // pointer error.
        TextView message = main.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(main.getString(R.string.message_connectivity_error), message == null ? null : message.getText().toString());
    }

    // ---- remove by status and search from the anime library ----

    @Test
    public void removeByStatusRemovesOnlyTheCheckedStatuses() {
        MainActivity main = AppDriver.signIn(R.id.kitsu_sign_in);
        LibraryAnimeFragment library = animeLibrary(main);
        // The display menu item opens the remove-by-status dialog. Items 0 to 3 are checked, and
        // the test expects entry 105 to be gone and entry 102 to survive.
        library.onOptionsItemSelected(new RoboMenuItem(R.id.fragment_library_menu_display));
        AppDriver.idle();
        for (int i = 0; i < 4; i++) {
            alertDialog().getListView().performItemClick(null, i, i);
        }
        clickPositive();
        assertNull(Kitsu.state().entry(Catalogue.USER, "anime", 105));
        assertNotNull(Kitsu.state().entry(Catalogue.USER, "anime", 102));
        // Both the site and page 0 of the rebuilt library are checked, so the list must drop only
        // the removed entry.
        assertNull(row(animeLibrary(main), 0, "Paper Foxes"));
        assertNotNull(row(animeLibrary(main), 0, STEEL_MEADOW));
    }

    @Test
    public void librarySearchOpensTheFoundAnime() {
        MainActivity main = AppDriver.signIn(R.id.kitsu_sign_in);
        LibraryAnimeFragment library = animeLibrary(main);
        // A search for "lantern" must offer the title as a suggestion. Tapping it opens a detail
        // that is not in the library, so the add button shows.
        suggestionClick(library.searchView, "lantern", "Lantern Street");
        AnimeDetailFragment detail = current(main, AnimeDetailFragment.class);
        assertNotNull(detail.detail);
        assertEquals(String.valueOf(Kitsu.id(Catalogue.anime(106))), detail.animeId);
        assertEquals(View.VISIBLE, detail.getView().findViewById(R.id.buttonAddLibrary).getVisibility());
    }

    // ---- remove by status and search from the manga library ----

    @Test
    public void removeMangaByStatusRemovesOnlyTheCheckedStatuses() {
        MainActivity main = AppDriver.signIn(R.id.kitsu_sign_in);
        LibraryMangaFragment library = mangaLibrary(main);
        library.onOptionsItemSelected(new RoboMenuItem(R.id.menu_removebystatus));
        AppDriver.idle();
        // Index 1 is the one left unchecked. Manga 204 must be removed, while 201, which the
        // earlier test shows on page 1, must be kept.
        for (int i : new int[] {0, 2, 3, 4}) {
            alertDialog().getListView().performItemClick(null, i, i);
        }
        clickPositive();
        assertNull(Kitsu.state().entry(Catalogue.USER, "manga", 204));
        assertNotNull(Kitsu.state().entry(Catalogue.USER, "manga", 201));
        assertNull(row(mangaLibrary(main), 0, "Quiet Orbit"));
        assertNotNull(row(mangaLibrary(main), 0, HARBOR_LIGHTS));
    }

    @Test
    public void mangaSearchOpensTheFoundManga() {
        MainActivity main = AppDriver.signIn(R.id.kitsu_sign_in);
        LibraryMangaFragment library = mangaLibrary(main);
        // The manga library's search works like the anime one. The suggestion opens manga 203,
        // which is not in the library.
        suggestionClick(library.searchView, "diaries", "Lantern Street Diaries");
        MangaDetailFragment detail = current(main, MangaDetailFragment.class);
        assertNotNull(detail.mangaDetail);
        assertEquals(String.valueOf(Kitsu.id(Catalogue.manga(203))), detail.mangaId);
        assertEquals(View.VISIBLE, detail.getView().findViewById(R.id.button_action_add).getVisibility());
    }

    // ---- grid and filter & sort of the anime library ----

    @Test
    public void gridCyclesTheColumnsOfTheLibrary() {
        MainActivity main = AppDriver.signIn(R.id.kitsu_sign_in);
        LibraryAnimeFragment library = animeLibrary(main);
        // The row is fetched only for its effect: the first page and its list are built before
        // pageViews.get(0) is read.
        row(library, 0, STEEL_MEADOW);
        RecyclerView list = ((LibraryAnimeFragment.LibraryPagerAdapter) library.viewPager.getAdapter()).pageViews.get(0)
                .findViewById(R.id.fragment_library_array_adapter_recycler);
        // Each press of the grid item moves the span count to the next of 1, 2 and 4, wrapping
        // from 4 back to 1. The same RecyclerView keeps its GridLayoutManager throughout.
        library.onOptionsItemSelected(new RoboMenuItem(R.id.fragment_library_menu_grid));
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        library.onOptionsItemSelected(new RoboMenuItem(R.id.fragment_library_menu_grid));
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        library.onOptionsItemSelected(new RoboMenuItem(R.id.fragment_library_menu_grid));
        assertEquals(1, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void filterAndSortTheAnimeLibrary() {
        MainActivity main = AppDriver.signIn(R.id.kitsu_sign_in);
        LibraryAnimeFragment library = animeLibrary(main);
        library.onOptionsItemSelected(new RoboMenuItem(R.id.fragment_library_menu_filter));
        AppDriver.idle();
        View filter = alertDialog().getWindow().getDecorView();
        ((CompoundButton) filter.findViewById(R.id.fragment_library_sort_layout_type_tv)).setChecked(true);
        ((CompoundButton) filter.findViewById(R.id.fragment_library_sort_layout_sortby_episodes)).setChecked(true);
        ((CompoundButton) filter.findViewById(R.id.fragment_library_sort_layout_ascdesc_desc)).setChecked(true);
        clickPositive();
        assertEquals(Arrays.asList(STEEL_MEADOW, HARBOR_LIGHTS), titles(animeLibrary(main), 0));

        animeLibrary(main).onOptionsItemSelected(new RoboMenuItem(R.id.fragment_library_menu_filter));
        AppDriver.idle();
        // The neutral button clears the filter, so page 0 must again list every site entry.
        alertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppDriver.idle();
        assertEquals(Kitsu.state().entries(Catalogue.USER, "anime").size(), titles(animeLibrary(main), 0).size());
    }

    // ---- grid and filter & sort of the manga library ----

    @Test
    public void gridCyclesTheColumnsOfTheMangaLibrary() {
        MainActivity main = AppDriver.signIn(R.id.kitsu_sign_in);
        LibraryMangaFragment library = mangaLibrary(main);
        // As in the anime grid test, the row is fetched only so the first page's list exists
        // before it is read.
        row(library, 0, HARBOR_LIGHTS);
        RecyclerView list = ((LibraryMangaFragment.LibraryPagerAdapter) library.viewPager.getAdapter()).pageViews.get(0)
                .findViewById(R.id.list_manga);
        library.onOptionsItemSelected(new RoboMenuItem(R.id.menu_grid));
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        library.onOptionsItemSelected(new RoboMenuItem(R.id.menu_grid));
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        library.onOptionsItemSelected(new RoboMenuItem(R.id.menu_grid));
        assertEquals(1, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void filterAndSortTheMangaLibrary() {
        MainActivity main = AppDriver.signIn(R.id.kitsu_sign_in);
        LibraryMangaFragment library = mangaLibrary(main);
        library.onOptionsItemSelected(new RoboMenuItem(R.id.menu_filter_library));
        AppDriver.idle();
        View filter = alertDialog().getWindow().getDecorView();
        ((CompoundButton) filter.findViewById(R.id.sort_chapters_toggle)).setChecked(true);
        ((CompoundButton) filter.findViewById(R.id.sort_desc_toggle)).setChecked(true);
        clickPositive();
        assertEquals(Arrays.asList(HARBOR_LIGHTS, "Quiet Orbit"), titles(mangaLibrary(main), 0));

        mangaLibrary(main).onOptionsItemSelected(new RoboMenuItem(R.id.menu_filter_library));
        AppDriver.idle();
        ((TextView) alertDialog().getWindow().getDecorView().findViewById(R.id.editText_name)).setText("orbit");
        clickPositive();
        assertEquals(Collections.singletonList("Quiet Orbit"), titles(mangaLibrary(main), 0));
    }

    // ---- helpers ----

    private static View firstRow(RecyclerView list) {
        // layOut forces a measure and layout pass, because a RecyclerView has no child views until
        // it is laid out. getChildAt returns null when the list is empty.
        layOut(list);
        return list.getChildAt(0);
    }

    private static Set<String> animeTitles(List<AnimeBean> animes) {
        // Titles are collected into a set, so duplicates collapse and order is lost; callers
        // compare against sets.
        Set<String> titles = new HashSet<>();
        for (AnimeBean a : animes) {
            titles.add(a.title);
        }
        return titles;
    }

    private static Set<String> mangaTitles(List<MangaBean> mangas) {
        Set<String> titles = new HashSet<>();
        for (MangaBean m : mangas) {
            titles.add(m.title);
        }
        return titles;
    }

    /** The authors that a review list shows. */
    private static Set<String> reviewers(RecyclerView list) {
        firstRow(list);
        Set<String> names = new HashSet<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.list_item_review_author)).getText().toString());
        }
        return names;
    }

    /** Types QUERY into SEARCH, as its suggestion list does, and taps the suggestion named NAME. */
    private static void suggestionClick(SearchView search, String query, String name) {
        assertNotNull(search);
        CursorAdapter suggestions = search.getSuggestionsAdapter();
        Cursor cursor = suggestions.runQueryOnBackgroundThread(query);
        suggestions.changeCursor(cursor);
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            if (name.equals(cursor.getString(2))) {
                tapSuggestion(search, i);
                return;
            }
        }
        throw new AssertionError("no suggestion " + name + " among " + cursor.getCount());
    }
}
