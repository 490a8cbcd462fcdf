/*
 * End-to-end tests of the AniList source. Each test signs in through the browser flow, then drives
 * screens through AppDriver helpers and checks that an edit lands in three places: the user's
 * entry in AniList.state(), the app's database row read by dbAnime or dbManga, and the visible
 * list or detail. Catalogue supplies the titles and numeric ids, and AniList.id turns them into
 * the media ids the app stores as strings. The site state is reset before every test, and the
 * private helpers at the end perform sign-in, open the sign-in tab, read snackbars and wait for
 * search suggestions.
 */
package net.melvono.kamuy.jobs;

import static net.melvono.kamuy.AppDriver.alertDialog;
import static net.melvono.kamuy.AppDriver.animeLibrary;
import static net.melvono.kamuy.AppDriver.bottomSheet;
import static net.melvono.kamuy.AppDriver.clickPositive;
import static net.melvono.kamuy.AppDriver.current;
import static net.melvono.kamuy.AppDriver.dbAnime;
import static net.melvono.kamuy.AppDriver.dbManga;
import static net.melvono.kamuy.AppDriver.headerUser;
import static net.melvono.kamuy.AppDriver.keepOnlyChoice;
import static net.melvono.kamuy.AppDriver.mangaLibrary;
import static net.melvono.kamuy.AppDriver.pick;
import static net.melvono.kamuy.AppDriver.row;
import static net.melvono.kamuy.AppDriver.tapSuggestion;
import static net.melvono.kamuy.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import net.melvono.kamuy.AppDriver;
import net.melvono.kamuy.Constants;
import net.melvono.kamuy.R;
import net.melvono.kamuy.activity.MainActivity;
import net.melvono.kamuy.activity.SignInActivity;
import net.melvono.kamuy.fragment.AnimeCharactersListFragment;
import net.melvono.kamuy.fragment.AnimeDetailFragment;
import net.melvono.kamuy.fragment.AnimeListRelatedFragment;
import net.melvono.kamuy.fragment.AnimeListUpcomingSeasonFragment;
import net.melvono.kamuy.fragment.LibraryAnimeFragment;
import net.melvono.kamuy.fragment.LibraryMangaFragment;
import net.melvono.kamuy.fragment.MangaCharactersListFragment;
import net.melvono.kamuy.fragment.MangaDetailFragment;
import net.melvono.kamuy.fragment.MangaListRelatedFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import sites.AniList;
import sites.Catalogue;

@RunWith(RobolectricTestRunner.class)
public class AniListJobsTest {

    /**
     * Titles as the rows show them; row() looks rows up by this text.
     */
    private static final String STEEL_MEADOW = "Steel Meadow";
    private static final String HARBOR_LIGHTS = "Harbor Lights";
    /** The Harbor Lights manga's AniList media id, as the app keeps it. */
    private static final String HARBOR_LIGHTS_MANGA_ID = String.valueOf(AniList.id(Catalogue.manga(201)));
    /** Steel Meadow's AniList media id, as the app keeps it. */
    private static final String STEEL_MEADOW_ID = String.valueOf(AniList.id(Catalogue.anime(102)));

    @Before
    public void resetSite() {
        // Tests change progress, scores and statuses and delete entries, so each one must start
        // from the catalogue's initial entries.
        AniList.state().reset();
    }

    // ---- sign-in through the browser, default library, drawer header ----

    @Test
    public void signInThroughTheBrowserStoresTheTokenAndOpensTheLibrary() {
        // After this call main has received the sign-in result and loaded the library.
        MainActivity main = signIn();
        // The stored token must belong to the catalogue user on the site, not merely be present.
        String token = PreferenceManager.getDefaultSharedPreferences(main).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
        assertEquals(Catalogue.USER, AniList.state().tokenUser(token));
        // After AniList sign-in the default source is stored as the code AL, which the next start
        // reads to skip sign-in.
        assertEquals("AL", PreferenceManager.getDefaultSharedPreferences(main).getString("SETTINGS_DEFAULT_SOURCE", null));
        // The user id is stored as a string of the site's numeric user id.
        assertEquals(String.valueOf(AniList.userId(Catalogue.USER)),
                PreferenceManager.getDefaultSharedPreferences(main).getString("SETTINGS_SOURCE_ANILIST_USER_ID", null));
        assertTrue(current(main) instanceof LibraryAnimeFragment);

        // The next start opens the library at once, with the user and avatar in the drawer header
        MainActivity again = AppDriver.launch();
        AppDriver.idle();
        // No sign-in started for a result means the stored account was accepted.
        assertNull(shadowOf(again).getNextStartedActivityForResult());
        assertTrue(current(again) instanceof LibraryAnimeFragment);
        assertEquals(Catalogue.USER, headerUser(again));
        // The avatar view is made visible only once the profile has loaded into header 0.
        assertEquals(View.VISIBLE, again.navigationView.getHeaderView(0).findViewById(R.id.profileImageView).getVisibility());
    }

    @Test
    public void cancelOnTheAuthorizePageShowsTheSitesError() {
        MainActivity main = AppDriver.launch();
        // A null password makes the browser step cancel, so the redirect carries an error instead
        // of a code.
        SignInActivity signIn = signIn(main, null);
        // On an error the sign-in screen stays open so the user can try again.
        assertFalse(signIn.isFinishing());
        // The snackbar text starts with the OAuth error code the redirect carried; the text itself
        // is the failure message.
        assertTrue(snackbar(signIn), snackbar(signIn).startsWith("access_denied "));
        // Nothing is stored, so the next start would still ask for sign-in.
        assertNull(PreferenceManager.getDefaultSharedPreferences(main).getString("SETTINGS_DEFAULT_SOURCE", null));
    }

    @Test
    public void aCodeTheSiteRefusesShowsTheMessage() {
        MainActivity main = AppDriver.launch();
        ActivityController<SignInActivity> signIn = signInScreen(main);
        // A redirect with a code the site never issued; the code exchange is refused.
        signIn.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(AniList.REDIRECT_URI + "?code=0123abcd")));
        // Only tasks due now run, so the snackbar is still on the screen when read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(signIn.get().isFinishing());
        // The message is the app's generic OAuth string, not the site's own error text.
        assertEquals(signIn.get().getString(R.string.oauth_issue_cause), snackbar(signIn.get()));
    }

    // ---- anime library ----

    @Test
    public void animeLibraryShowsTheSitesListByStatus() {
        MainActivity main = signIn();
        LibraryAnimeFragment library = animeLibrary(main);
        // The library holds exactly as many entries as the site has for the user, so none is
        // dropped or duplicated.
        assertEquals(AniList.state().entries(Catalogue.USER, "anime").size(), library.libraryBean.animes.size());
        // The second argument selects one list of the library; Steel Meadow is in lists 0 and 1
        // but not in list 2.
        View row = row(library, 0, STEEL_MEADOW);
        // The count reads episodes watched over the total, 5 of 24.
        assertEquals("5 / 24", ((TextView) row.findViewById(R.id.count)).getText().toString());
        assertNotNull(row(library, 1, STEEL_MEADOW));
        assertNull(row(library, 2, STEEL_MEADOW));
        // The library load also writes the database copy, keyed by source and the media id string.
        assertEquals(Integer.valueOf(5), dbAnime(main, Constants.Source.ANILIST, STEEL_MEADOW_ID).episodesWatched);
    }

    // ---- edits from the library list ----

    @Test
    public void libraryListEditsReachTheSiteTheDatabaseAndTheList() {
        MainActivity main = signIn();
        // Option 1 of the row's sheet leads to a number picker, answered by pick(9).
        bottomSheet(animeLibrary(main), STEEL_MEADOW, 1);
        pick(9);
        assertEquals(9, AniList.state().entry(Catalogue.USER, "anime", 102).progress);
        assertEquals(Integer.valueOf(9), dbAnime(main, Constants.Source.ANILIST, STEEL_MEADOW_ID).episodesWatched);
        // The row is fetched anew after each edit so its text reflects the saved value.
        assertEquals("9 / 24", ((TextView) row(animeLibrary(main), 0, STEEL_MEADOW).findViewById(R.id.count)).getText().toString());

        // The increment button adds one episode: 9 becomes 10 on the site and in the row.
        row(animeLibrary(main), 0, STEEL_MEADOW).findViewById(R.id.increment_button).performClick();
        AppDriver.idle();
        assertEquals(10, AniList.state().entry(Catalogue.USER, "anime", 102).progress);
        assertEquals("10 / 24", ((TextView) row(animeLibrary(main), 0, STEEL_MEADOW).findViewById(R.id.count)).getText().toString());

        // Option 4 needs no dialog: progress goes straight from 10 to 11 on the site and in the
        // database.
        bottomSheet(animeLibrary(main), STEEL_MEADOW, 4);
        assertEquals(11, AniList.state().entry(Catalogue.USER, "anime", 102).progress);
        assertEquals(Integer.valueOf(11), dbAnime(main, Constants.Source.ANILIST, STEEL_MEADOW_ID).episodesWatched);

        bottomSheet(animeLibrary(main), STEEL_MEADOW, 3);
        pick(7);
        // A pick of 7 is held as 70 on the site while the database keeps 7; later picks show the
        // same factor of ten, 8 to 80, 9 to 90 and 10 to 100.
        assertEquals(70, AniList.state().entry(Catalogue.USER, "anime", 102).score);
        assertEquals(Integer.valueOf(7), dbAnime(main, Constants.Source.ANILIST, STEEL_MEADOW_ID).rating);

        bottomSheet(animeLibrary(main), STEEL_MEADOW, 2);
        // Item 2 of the status list becomes PAUSED on the site and ONHOLD in the app's database.
        alertDialog().getListView().performItemClick(null, 2, 2);
        clickPositive();
        assertEquals("PAUSED", AniList.state().entry(Catalogue.USER, "anime", 102).status);
        assertEquals(Constants.AnimeStatus.ONHOLD, dbAnime(main, Constants.Source.ANILIST, STEEL_MEADOW_ID).status);
        // After the status change the entry shows in list 3 of the library.
        assertNotNull(row(animeLibrary(main), 3, STEEL_MEADOW));
    }

    // ---- anime detail from the library ----

    @Test
    public void animeDetailChangesStatusRatingAndEpisodesAndRemoves() {
        MainActivity main = signIn();
        row(animeLibrary(main), 0, STEEL_MEADOW).performClick();
        View view = current(main, AnimeDetailFragment.class).getView();
        // The total episodes, the synopsis and the progress all come from the site's record of
        // this anime.
        assertEquals("24", text(view, R.id.tvEpisodes));
        assertTrue(text(view, R.id.tvSynopsis).startsWith("On a planet of farm machines"));
        assertEquals("5 / 24", text(view, R.id.buttonEpisodesWatched));

        view.findViewById(R.id.buttonStatus).performClick();
        // The detail's status list uses the same positions as the library's: item 2 is PAUSED.
        alertDialog().getListView().performItemClick(null, 2, 2);
        clickPositive();
        assertEquals("PAUSED", AniList.state().entry(Catalogue.USER, "anime", 102).status);
        assertEquals(Constants.AnimeStatus.ONHOLD, dbAnime(main, Constants.Source.ANILIST, STEEL_MEADOW_ID).status);

        view.findViewById(R.id.buttonRating).performClick();
        pick(8);
        assertEquals(80, AniList.state().entry(Catalogue.USER, "anime", 102).score);
        assertEquals(Integer.valueOf(8), dbAnime(main, Constants.Source.ANILIST, STEEL_MEADOW_ID).rating);

        // The episodes button opens a picker whose choice is written to the site, the database and
        // the button text.
        view.findViewById(R.id.buttonEpisodesWatched).performClick();
        pick(11);
        assertEquals(11, AniList.state().entry(Catalogue.USER, "anime", 102).progress);
        assertEquals(Integer.valueOf(11), dbAnime(main, Constants.Source.ANILIST, STEEL_MEADOW_ID).episodesWatched);
        assertEquals("11 / 24", text(view, R.id.buttonEpisodesWatched));

        // Removing deletes the site entry and the database row, and the detail then offers the add
        // button instead.
        view.findViewById(R.id.buttonRemoveLibrary).performClick();
        AppDriver.idle();
        assertNull(AniList.state().entry(Catalogue.USER, "anime", 102));
        assertNull(dbAnime(main, Constants.Source.ANILIST, STEEL_MEADOW_ID));
        assertEquals(View.VISIBLE, view.findViewById(R.id.buttonAddLibrary).getVisibility());
    }

    // ---- edit notes, private and favourite ----

    @Test
    public void animeDetailEditsNotesPrivateAndFavourite() {
        MainActivity main = signIn();
        row(animeLibrary(main), 0, STEEL_MEADOW).performClick();
        AnimeDetailFragment detail = current(main, AnimeDetailFragment.class);
        // The menu action is called directly with a RoboMenuItem; true means it was handled and
        // the edit dialog opened.
        assertTrue(detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_a_edit)));
        View dialog = alertDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.edit_sync_state)).setText("Episode 6 next.");
        ((CompoundButton) dialog.findViewById(R.id.edit_private_toggle)).setChecked(true);
        ((CompoundButton) dialog.findViewById(R.id.edit_favorite_toggle)).setChecked(true);
        clickPositive();

        // Notes and the private flag are read from the site's list entry after the dialog's
        // positive button.
        AniList.ListEntry entry = AniList.state().entry(Catalogue.USER, "anime", 102);
        assertEquals("Episode 6 next.", entry.notes);
        assertTrue(entry.isPrivate);
        // The favourite is not part of the list entry on the site, so it is checked with
        // isFavourite.
        assertTrue(AniList.state().isFavourite(Catalogue.USER, Catalogue.anime(102)));

        // A note of two lines is saved as written
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_a_edit));
        ((EditText) alertDialog().getWindow().getDecorView().findViewById(R.id.edit_sync_state)).setText("Episode 6 next.\nThen the finale.");
        // The line break must survive the request to the site unchanged.
        clickPositive();
        assertEquals("Episode 6 next.\nThen the finale.", AniList.state().entry(Catalogue.USER, "anime", 102).notes);
    }

    // ---- upcoming season and the next one, a detail from it, add to the library ----

    @Test
    public void upcomingSeasonOpensAnAnimeThatIsAddedToTheLibrary() {
        MainActivity main = signIn();
        animeLibrary(main);
        // The drawer item is passed to the listener directly; true means it was handled.
        assertTrue(main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.navigation_item_upcoming_season_anilist)));
        AppDriver.idle();
        AnimeListUpcomingSeasonFragment season = current(main, AnimeListUpcomingSeasonFragment.class);
        assertNotNull(row(season.recyclerView, R.id.series_title, STEEL_MEADOW));
        // Comet Relay belongs to the next season, so the current one must not list it.
        assertNull(row(season.recyclerView, R.id.series_title, "Comet Relay"));

        // The next season has the winter title only; back to this one for the rest
        season.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_next));
        AppDriver.idle();
        assertNotNull(row(season.recyclerView, R.id.series_title, "Comet Relay"));
        assertNull(row(season.recyclerView, R.id.series_title, STEEL_MEADOW));
        // Going back to the previous season lists the current titles again, where Lantern Street
        // is.
        season.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_previous));
        AppDriver.idle();
        row(season.recyclerView, R.id.series_title, "Lantern Street").performClick();
        View view = current(main, AnimeDetailFragment.class).getView();
        // Lantern Street is not in the user's library, so the detail offers add.
        assertEquals(View.VISIBLE, view.findViewById(R.id.buttonAddLibrary).getVisibility());

        view.findViewById(R.id.buttonAddLibrary).performClick();
        AppDriver.idle();
        // A newly added anime gets the status PLANNING on the site; 106 is Lantern Street's
        // catalogue id.
        assertEquals("PLANNING", AniList.state().entry(Catalogue.USER, "anime", 106).status);
        // After adding, the detail swaps the add button for remove without reopening.
        assertEquals(View.VISIBLE, view.findViewById(R.id.buttonRemoveLibrary).getVisibility());
    }

    // ---- characters of an anime, one character's detail ----

    @Test
    public void animeCharactersOpenACharacter() {
        MainActivity main = signIn();
        row(animeLibrary(main), 0, STEEL_MEADOW).performClick();
        // The characters action opens a list fetched from the site, so idling is needed before it
        // is read.
        current(main, AnimeDetailFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.action_a_characters));
        AppDriver.idle();
        AnimeCharactersListFragment characters = current(main, AnimeCharactersListFragment.class);
        row(characters.recyclerView, R.id.list_item_anime_character_name, "Ryo Tachibana").performClick();
        AppDriver.idle();
        View view = current(main).getView();
        // The detail's name field is the name label, two spaces and the character's name.
        assertEquals(main.getString(R.string.name) + "  Ryo Tachibana", text(view, R.id.anime_character_detail_name));
        // The description comes from the site's character record.
        assertTrue(text(view, R.id.anime_character_detail_description).contains("harvester named Bess"));
    }

    // ---- related manga of an anime, its detail, add it ----

    @Test
    public void relatedMangaOfAnAnimeIsAddedToTheLibrary() {
        MainActivity main = signIn();
        row(animeLibrary(main), 0, STEEL_MEADOW).performClick();
        // The related manga action lists manga linked to this anime on the site.
        current(main, AnimeDetailFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.action_a_related_manga));
        AppDriver.idle();
        MangaListRelatedFragment related = current(main, MangaListRelatedFragment.class);
        row(related.recyclerView, R.id.item_title, "Steel Meadow Gaiden").performClick();
        View view = current(main, MangaDetailFragment.class).getView();
        assertTrue(text(view, R.id.item_description).startsWith("Side stories of the valley guards"));

        view.findViewById(R.id.button_action_add).performClick();
        AppDriver.idle();
        // The related manga, catalogue id 202, is added with the status PLANNING.
        assertEquals("PLANNING", AniList.state().entry(Catalogue.USER, "manga", 202).status);
        assertEquals(View.VISIBLE, view.findViewById(R.id.button_action_remove).getVisibility());
    }

    // ---- manga library ----

    @Test
    public void mangaLibraryShowsTheSitesList() {
        MainActivity main = signIn();
        LibraryMangaFragment library = mangaLibrary(main);
        // Harbor Lights is in lists 0 and 1 of the manga library, and Quiet Orbit is not in list
        // 1.
        assertNotNull(row(library, 0, HARBOR_LIGHTS));
        assertNotNull(row(library, 1, HARBOR_LIGHTS));
        assertNull(row(library, 1, "Quiet Orbit"));
        // The manga's chapters read, 40, is copied into the database on load.
        assertEquals(Integer.valueOf(40), dbManga(main, Constants.Source.ANILIST, HARBOR_LIGHTS_MANGA_ID).chaptersRead);
    }

    // ---- manga edits from the library list ----

    @Test
    public void mangaListEditsReachTheSiteTheDatabaseAndTheList() {
        MainActivity main = signIn();
        // The row's update button adds one chapter: 40 becomes 41 on the site and in the database.
        row(mangaLibrary(main), 0, HARBOR_LIGHTS).findViewById(R.id.card_update_button).performClick();
        AppDriver.idle();
        assertEquals(41, AniList.state().entry(Catalogue.USER, "manga", 201).progress);
        assertEquals(Integer.valueOf(41), dbManga(main, Constants.Source.ANILIST, HARBOR_LIGHTS_MANGA_ID).chaptersRead);

        // For manga the sheet is opened from the row view itself; option 1 leads to the chapter
        // and volume dialog.
        bottomSheet(row(mangaLibrary(main), 0, HARBOR_LIGHTS), 1);
        View dialog = alertDialog().getWindow().getDecorView();
        ((NumberPicker) dialog.findViewById(R.id.number_picker_first)).setValue(45);
        ((NumberPicker) dialog.findViewById(R.id.number_picker_second)).setValue(6);
        // Both pickers are saved together: chapters as progress and volumes as progressVolumes.
        clickPositive();
        AniList.ListEntry entry = AniList.state().entry(Catalogue.USER, "manga", 201);
        assertEquals(45, entry.progress);
        assertEquals(6, entry.progressVolumes);
        assertEquals(Integer.valueOf(45), dbManga(main, Constants.Source.ANILIST, HARBOR_LIGHTS_MANGA_ID).chaptersRead);
        assertEquals(Integer.valueOf(6), dbManga(main, Constants.Source.ANILIST, HARBOR_LIGHTS_MANGA_ID).volumesRead);

        bottomSheet(row(mangaLibrary(main), 0, HARBOR_LIGHTS), 3);
        pick(9);
        // A pick of 9 is held as 90 on the site and as 9 in the database.
        assertEquals(90, AniList.state().entry(Catalogue.USER, "manga", 201).score);
        assertEquals(Integer.valueOf(9), dbManga(main, Constants.Source.ANILIST, HARBOR_LIGHTS_MANGA_ID).rating);

        bottomSheet(row(mangaLibrary(main), 0, HARBOR_LIGHTS), 2);
        // Item 2 of the status list is PAUSED on the site and ONHOLD in the app, and the row then
        // shows in list 3.
        alertDialog().getListView().performItemClick(null, 2, 2);
        clickPositive();
        assertEquals("PAUSED", AniList.state().entry(Catalogue.USER, "manga", 201).status);
        assertEquals(Constants.MangaStatus.ONHOLD, dbManga(main, Constants.Source.ANILIST, HARBOR_LIGHTS_MANGA_ID).status);
        assertNotNull(row(mangaLibrary(main), 3, HARBOR_LIGHTS));
    }

    // ---- manga detail from the library, its edits and remove ----

    @Test
    public void mangaDetailChangesStatusRatingAndChaptersAndRemoves() {
        MainActivity main = signIn();
        row(mangaLibrary(main), 0, HARBOR_LIGHTS).performClick();
        View view = current(main, MangaDetailFragment.class).getView();
        assertTrue(text(view, R.id.item_description).startsWith("The original story of Kaori Minase"));

        // In the manga detail the progress button opens the status list; item 1 is COMPLETED.
        view.findViewById(R.id.button_action_progress).performClick();
        alertDialog().getListView().performItemClick(null, 1, 1);
        clickPositive();
        assertEquals("COMPLETED", AniList.state().entry(Catalogue.USER, "manga", 201).status);
        assertEquals(Constants.MangaStatus.COMPLETED, dbManga(main, Constants.Source.ANILIST, HARBOR_LIGHTS_MANGA_ID).status);

        view.findViewById(R.id.button_action_rating).performClick();
        pick(10);
        // The top pick of 10 is held as 100 on the site.
        assertEquals(100, AniList.state().entry(Catalogue.USER, "manga", 201).score);
        assertEquals(Integer.valueOf(10), dbManga(main, Constants.Source.ANILIST, HARBOR_LIGHTS_MANGA_ID).rating);

        // The detail's chapter and volume pickers have their own ids, unlike the library dialog's.
        view.findViewById(R.id.button_action_episodes).performClick();
        View dialog = alertDialog().getWindow().getDecorView();
        ((NumberPicker) dialog.findViewById(R.id.m_form_read_c)).setValue(82);
        ((NumberPicker) dialog.findViewById(R.id.m_form_read_v)).setValue(10);
        clickPositive();
        AniList.ListEntry entry = AniList.state().entry(Catalogue.USER, "manga", 201);
        assertEquals(82, entry.progress);
        assertEquals(10, entry.progressVolumes);
        assertEquals(Integer.valueOf(82), dbManga(main, Constants.Source.ANILIST, HARBOR_LIGHTS_MANGA_ID).chaptersRead);

        // Removing deletes the site entry and the database row, and the detail offers add again.
        view.findViewById(R.id.button_action_remove).performClick();
        AppDriver.idle();
        assertNull(AniList.state().entry(Catalogue.USER, "manga", 201));
        assertNull(dbManga(main, Constants.Source.ANILIST, HARBOR_LIGHTS_MANGA_ID));
        assertEquals(View.VISIBLE, view.findViewById(R.id.button_action_add).getVisibility());
    }

    // ---- edit notes, private and favourite of a manga ----

    @Test
    public void mangaDetailEditsNotesPrivateAndFavourite() {
        MainActivity main = signIn();
        row(mangaLibrary(main), 0, HARBOR_LIGHTS).performClick();
        MangaDetailFragment detail = current(main, MangaDetailFragment.class);
        // The manga detail's edit action has its own id, action_edit, unlike the anime detail's
        // action_a_edit.
        assertTrue(detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit)));
        View dialog = alertDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.edit_sync_state)).setText("Volume 6 on order.");
        ((CompoundButton) dialog.findViewById(R.id.edit_private_toggle)).setChecked(true);
        ((CompoundButton) dialog.findViewById(R.id.edit_favorite_toggle)).setChecked(true);
        clickPositive();

        AniList.ListEntry entry = AniList.state().entry(Catalogue.USER, "manga", 201);
        assertEquals("Volume 6 on order.", entry.notes);
        assertTrue(entry.isPrivate);
        // The favourite is checked apart from the list entry, with isFavourite.
        assertTrue(AniList.state().isFavourite(Catalogue.USER, Catalogue.manga(201)));

        // Opened again, the edit starts from the entry as it is: still private
        main.onBackPressed();
        // Reopening from the library builds a new detail that reads the entry again.
        row(mangaLibrary(main), 0, HARBOR_LIGHTS).performClick();
        current(main, MangaDetailFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        assertTrue(((CompoundButton) alertDialog().getWindow().getDecorView().findViewById(R.id.edit_private_toggle)).isChecked());

        // A note of two lines is saved as written
        ((EditText) alertDialog().getWindow().getDecorView().findViewById(R.id.edit_sync_state)).setText("Volume 6 on order.\nVolume 7 in spring.");
        clickPositive();
        assertEquals("Volume 6 on order.\nVolume 7 in spring.", AniList.state().entry(Catalogue.USER, "manga", 201).notes);
    }

    // ---- characters and related entries of a manga ----

    @Test
    public void mangaCharactersAndRelatedEntries() {
        MainActivity main = signIn();
        row(mangaLibrary(main), 0, HARBOR_LIGHTS).performClick();
        MangaDetailFragment detail = current(main, MangaDetailFragment.class);
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_search_characters));
        AppDriver.idle();
        MangaCharactersListFragment characters = current(main, MangaCharactersListFragment.class);
        // The characters list reuses the anime character name id for its rows.
        row(characters.recyclerView, R.id.list_item_anime_character_name, "Kaori Minase").performClick();
        AppDriver.idle();
        // The manga character detail shows the name label, two spaces and the name.
        assertEquals(main.getString(R.string.name_label) + "  Kaori Minase", text(current(main).getView(), R.id.text_view_name));

        // Two backs leave the character detail and the character list, returning to the manga
        // detail.
        main.onBackPressed();
        main.onBackPressed();
        AppDriver.idle();
        current(main, MangaDetailFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.action_search_related_anime));
        AppDriver.idle();
        // The related anime list holds the anime of the same title.
        assertNotNull(row(current(main, AnimeListRelatedFragment.class).recyclerView, R.id.series_title, HARBOR_LIGHTS));

        // One back returns from the related anime list to the manga detail.
        main.onBackPressed();
        AppDriver.idle();
        current(main, MangaDetailFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.action_search_related_mangas));
        AppDriver.idle();
        // The related manga list holds the other manga linked on the site.
        assertNotNull(row(current(main, MangaListRelatedFragment.class).recyclerView, R.id.item_title, "Lantern Street Diaries"));
    }

    // ---- the AniList profile from the drawer header ----

    @Test
    public void drawerHeaderOpensTheProfile() {
        MainActivity main = signIn();
        animeLibrary(main);
        // Clicking the header's profile layout opens the AniList profile of the signed-in user.
        main.navigationView.getHeaderView(0).findViewById(R.id.profileHeaderLayout).performClick();
        View view = current(main).getView();
        assertEquals(Catalogue.USER, text(view, R.id.anilist_profile_user_name));
        // The counts come from the catalogue user's entries by status: one watching, one on hold,
        // four anime completed, two manga completed.
        assertEquals("1", text(view, R.id.anilist_profile_main_completed_is_watching));
        assertEquals("1", text(view, R.id.anilist_profile_main_completed_is_on_hold));
        assertEquals("4", text(view, R.id.anilist_profile_main_completed_animes_completed));
        assertEquals("2", text(view, R.id.anilist_profile_manga_completed_mangas_completed));
    }

    // ---- notifications of aired episodes, posted when the alarm goes off ----

    @Test
    public void theAlarmPostsTheAiredEpisodesOnce() {
        MainActivity main = signIn();
        // commit() writes synchronously, so the setting is on before the alarm fires.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("setting_notification", true).commit();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));

        // The alarm the app scheduled is fired by hand; idling lets the job fetch airing data and
        // post notifications.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        AppDriver.idle();
        assertFalse(notifications.getAllNotifications().isEmpty());
        String text = shadowOf(notifications.getAllNotifications().get(0)).getContentText().toString();
        // Each notification names one aired episode by number and title.
        assertTrue(text, text.matches("Episode \\d+ of Steel Meadow aired"));

        // A second firing must post nothing new, so each aired episode is notified once.
        int posted = notifications.size();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        AppDriver.idle();
        assertEquals(posted, notifications.size());
    }

    // ---- remove by status from the anime and the manga library ----

    @Test
    public void removeByStatusDeletesOnlyTheCheckedStatuses() {
        MainActivity main = signIn();
        // The display action of the anime library opens the remove-by-status choice;
        // keepOnlyChoice(4) leaves only status 4 checked and confirms.
        animeLibrary(main).onOptionsItemSelected(new RoboMenuItem(R.id.fragment_library_menu_display));
        keepOnlyChoice(4);
        assertNull(AniList.state().entry(Catalogue.USER, "anime", 105));
        // Only the one entry in that status, catalogue id 105, is deleted; three of the user's
        // anime remain.
        assertEquals(3, AniList.state().entries(Catalogue.USER, "anime").size());
        assertNull(dbAnime(main, Constants.Source.ANILIST, String.valueOf(AniList.id(Catalogue.anime(105)))));
        // Paper Foxes leaves list 0 while Steel Meadow stays, so only the checked status was
        // removed.
        assertNull(row(animeLibrary(main), 0, "Paper Foxes"));
        assertNotNull(row(animeLibrary(main), 0, STEEL_MEADOW));

        // The manga library has its own remove-by-status action; choice 1 removes entry 204 and
        // keeps 201.
        mangaLibrary(main).onOptionsItemSelected(new RoboMenuItem(R.id.menu_removebystatus));
        keepOnlyChoice(1);
        assertNull(AniList.state().entry(Catalogue.USER, "manga", 204));
        assertNotNull(AniList.state().entry(Catalogue.USER, "manga", 201));
        assertNull(dbManga(main, Constants.Source.ANILIST, String.valueOf(AniList.id(Catalogue.manga(204)))));
        assertNull(row(mangaLibrary(main), 0, "Quiet Orbit"));
    }

    // ---- search the site from the anime and the manga library, open a result ----

    @Test
    public void librarySearchOpensAResult() {
        MainActivity main = signIn();
        // The library's search field sends its query to the site for suggestions.
        SearchView search = animeLibrary(main).searchView;
        suggest(search, "lantern");
        // Exactly one title matches the query.
        assertEquals(1, search.getSuggestionsAdapter().getCount());
        // Tapping the suggestion opens its detail; the title is not in the library, so add is
        // shown.
        tapSuggestion(search, 0);
        View view = current(main, AnimeDetailFragment.class).getView();
        assertTrue(text(view, R.id.tvSynopsis).startsWith("Suzu Arima keeps the diary"));
        assertEquals(View.VISIBLE, view.findViewById(R.id.buttonAddLibrary).getVisibility());

        search = mangaLibrary(main).searchView;
        // The manga library has its own search field, searching the site's manga.
        suggest(search, "diaries");
        assertEquals(1, search.getSuggestionsAdapter().getCount());
        tapSuggestion(search, 0);
        view = current(main, MangaDetailFragment.class).getView();
        assertTrue(text(view, R.id.item_description).startsWith("The diary of a street of lantern makers"));
        assertEquals(View.VISIBLE, view.findViewById(R.id.button_action_add).getVisibility());
    }

    // ---- helpers ----

    /** Starts the app, signs in to AniList as the catalogue user and returns the main screen. */
    private static MainActivity signIn() {
        // Launching with no stored account starts sign-in for a result, which the helper below
        // picks up.
        MainActivity main = AppDriver.launch();
        SignInActivity signIn = signIn(main, Catalogue.PASSWORD);
        // Sign-in finishes only on success; the snackbar text is the failure message, so a failed
        // sign-in shows why.
        assertTrue(snackbar(signIn), signIn.isFinishing());
        return main;
    }

    /** The sign-in screen that MAIN has started, on its AniList tab. */
    private static ActivityController<SignInActivity> signInScreen(MainActivity main) {
        // Consumes the sign-in start; each MainActivity can hand it out once.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(100, started.requestCode);
        // setup() brings sign-in to resumed before its tab is switched to AniList.
        ActivityController<SignInActivity> controller = Robolectric.buildActivity(SignInActivity.class, started.intent).setup();
        ((BottomNavigationView) controller.get().findViewById(R.id.bottom_nav_bar)).setSelectedItemId(R.id.aniLisit_sign_in);
        return controller;
    }

    /**
     * Taps the AniList button, does the browser's part at the authorize URL that the app opened (signs in with
     * PASSWORD, or cancels when it is null) and hands the redirect back to the sign-in screen, which then hands its
     * result to MAIN.
     */
    private static SignInActivity signIn(MainActivity main, String password) {
        ActivityController<SignInActivity> controller = signInScreen(main);
        SignInActivity signIn = controller.get();
        // The AniList button opens the site's authorize URL in a browser, started for a result.
        signIn.findViewById(R.id.al_sign_in).performClick();
        Intent browser = shadowOf(signIn).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // authorizationCode plays the browser: given the authorize URL, user and password it
        // returns the redirect URL, holding a code or, with a null password, an error.
        String redirect = AniList.authorizationCode(browser.getDataString(), Catalogue.USER, password);
        assertNotNull(redirect);
        // newIntent delivers the redirect to the open sign-in activity, as the browser's return
        // would.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
        // Only what is due now, so that a message is still on the screen
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric does not hand one activity's result to another, so on success it is passed
        // to main by hand.
        if (signIn.isFinishing()) {
            shadowOf(main).receiveResult(signIn.getIntent(), shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
            // Full idle lets main finish sign-in work and load the library before the test reads
            // it.
            AppDriver.idle();
        }
        return signIn;
    }

    /** The text of the snackbar ACTIVITY shows, or null. */
    private static String snackbar(Activity activity) {
        // The id comes from the material library; null means no snackbar is showing.
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Types QUERY into SEARCH and waits for the suggestions, which the search field fetches on its filter thread. */
    private static void suggest(SearchView search, String query) {
        assertNotNull(search);
        // Expanding the field lets it take a query and show suggestions.
        search.setIconified(false);
        // false sets the text without submitting, which starts filtering for suggestions only.
        search.setQuery(query, false);
        // Waits up to ten seconds; on timeout it returns quietly and the caller's count check
        // fails.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Each pass delivers suggestion results posted to the main looper from the filter
            // thread.
            shadowOf(Looper.getMainLooper()).idle();
            if (search.getSuggestionsAdapter().getCount() > 0) {
                return;
            }
            try {
                // Sleeping 20 ms between checks gives the filter thread time to work.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
