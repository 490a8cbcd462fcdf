/*
 * Drives the app's MyAnimeList screens under Robolectric the way a signed-in user would. Each test
 * signs in through AppDriver, then reaches a screen by the drawer, a toolbar item, a row tap or a
 * dialog, and reads what the current fragment shows. After each action, AppDriver.idle() lets
 * queued main-thread work land, such as fragment transactions and list loads, before anything is
 * asserted. The helpers rows, title and row read list rows, texts walks a view tree, menu and
 * choose drive toolbar items and choice dialogs, and waitFor polls for image-loader work. The
 * @Before reset gives every test the same starting data, so the tests do not depend on their
 * order.
 */
package net.melvono.kamuy.jobs;

import static net.melvono.kamuy.AppDriver.current;
import static net.melvono.kamuy.AppDriver.drawer;
import static net.melvono.kamuy.AppDriver.find;
import static net.melvono.kamuy.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.melvono.kamuy.AppDriver;
import net.melvono.kamuy.Constants;
import net.melvono.kamuy.DbManager;
import net.melvono.kamuy.R;
import net.melvono.kamuy.activity.MainActivity;
import net.melvono.kamuy.activity.PopupImageActivity;
import net.melvono.kamuy.bean.AnimeDetailBean;
import net.melvono.kamuy.bean.KeyValuePair;
import net.melvono.kamuy.fragment.AnimeDetailFragment;
import net.melvono.kamuy.fragment.AnimeListUpcomingSeasonFragment;
import net.melvono.kamuy.fragment.MangaDetailFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import sites.Catalogue;
import sites.MyAnimeList;

/** The MyAnimeList browse lists, searches, detail sub-screens, profile and notifications, run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class MyAnimeListListsTest {

    /** The stand-in keeps its lists across tests: each test starts from the seeded ones. */
    @Before
    public void seededLists() {
        // Without this call, whatever one test leaves in MyAnimeList.state() would carry into the
        // next, and the exact row orders asserted below would then depend on which test ran first.
        MyAnimeList.state().reset();
    }

    /** The titles the list's rows show, anime rows and manga rows alike. */
    private static List<String> rows(Fragment screen) {
        // getChildCount counts only the rows the RecyclerView has laid out, not every adapter
        // item, so the result is the visible rows. This is why some tests compare only subList(0,
        // 3).
        RecyclerView list = screen.getView().findViewById(R.id.my_recycler_view);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(title(list.getChildAt(i)));
        }
        return titles;
    }

    private static String title(View row) {
        TextView title = row.findViewById(R.id.series_title);
        // Anime rows carry series_title and manga rows carry item_title, so the lookup falls back
        // from one to the other. A row with neither id throws a NullPointerException here.
        return (title != null ? title : (TextView) row.findViewById(R.id.item_title)).getText().toString();
    }

    private static View row(Fragment screen, String title) {
        RecyclerView list = screen.getView().findViewById(R.id.my_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            // The match is exact and the first one wins, so asking for "Harbor Lights" skips a
            // "Harbor Lights: Afterglow" row.
            if (title.equals(title(list.getChildAt(i)))) {
                return list.getChildAt(i);
            }
        }
        // The message lists the visible titles, so a failure shows what the screen held instead.
        throw new AssertionError("no row " + title + " in " + rows(screen));
    }

    @Test
    public void topAnimeListsTheRankingAndOpensTheDetail() {
        // Every test starts by signing in through the MyAnimeList button; the drawer items used
        // below are reached only from the resulting MainActivity.
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in);
        Fragment top = drawer(main, R.id.navigation_item_anime_top_mal);
        List<String> titles = rows(top);
        assertEquals("Harbor Lights: Afterglow", titles.get(0));
        assertEquals("Harbor Lights", titles.get(1));

        row(top, "Harbor Lights").performClick();
        // The tap queues the detail screen's transaction, and current(main) would still return the
        // list until the looper runs it.
        AppDriver.idle();
        AnimeDetailFragment detail = (AnimeDetailFragment) current(main);
        // The title is read from the fragment's loaded bean, while the synopsis is compared
        // against the catalogue entry the list row points to.
        assertEquals("Harbor Lights", detail.detail.title);
        assertEquals(Catalogue.anime(101).synopsis, text(detail, R.id.tvSynopsis));
    }

    @Test
    public void airingAndPopularAnimeListTheirRankings() {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in);
        assertEquals(Arrays.asList("Steel Meadow", "Lantern Street"), rows(drawer(main, R.id.navigation_item_anime_airing_mal)));
        List<String> popular = rows(drawer(main, R.id.navigation_item_anime_popular_mal));
        // Only the first three popular rows are checked, because the visible list may hold more.
        assertEquals(Arrays.asList("Harbor Lights", "Steel Meadow", "Harbor Lights: Afterglow"), popular.subList(0, 3));
    }

    @Test
    public void justAddedAnimeListsTheNewestFirst() {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in);
        List<String> titles = rows(drawer(main, R.id.navigation_item_anime_just_added_mal));
        assertEquals(Arrays.asList("Lantern Street", "Paper Foxes", "Comet Relay"), titles.subList(0, 3));
    }

    @Test
    public void topPopularAndJustAddedMangaListAndOpenTheDetail() {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in);
        assertEquals(Arrays.asList("Harbor Lights", "Lantern Street Diaries", "Steel Meadow Gaiden", "Quiet Orbit"),
                rows(drawer(main, R.id.navigation_item_manga_top_mal)));
        assertEquals(Arrays.asList("Harbor Lights", "Lantern Street Diaries", "Quiet Orbit", "Steel Meadow Gaiden"),
                rows(drawer(main, R.id.navigation_item_manga_popular_mal)));
        Fragment justAdded = drawer(main, R.id.navigation_item_manga_just_added_mal);
        assertEquals("Quiet Orbit", rows(justAdded).get(0));

        row(justAdded, "Quiet Orbit").performClick();
        AppDriver.idle();
        MangaDetailFragment detail = (MangaDetailFragment) current(main);
        assertEquals(Catalogue.manga(204).synopsis, text(detail, R.id.item_description));
    }

    @Test
    public void upcomingSeasonOpensTheCurrentSeasonAndMovesGoesToAndFilters() {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in);
        // Calendar.MONTH is zero-based, so dividing by 3 maps each quarter to a season. For
        // example, January (0) and March (2) give 0, which is Winter, and October (9) gives 3,
        // which is Fall.
        Calendar now = Calendar.getInstance();
        String[] seasons = {"Winter", "Spring", "Summer", "Fall"};
        AnimeListUpcomingSeasonFragment season = (AnimeListUpcomingSeasonFragment) drawer(main, R.id.navigation_item_upcoming_season_mal);
        // The fragment opens on the season of today's date, shown as the action bar subtitle.
        assertEquals(seasons[now.get(Calendar.MONTH) / 3] + " " + now.get(Calendar.YEAR), main.getSupportActionBar().getSubtitle().toString());

        season.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_goto));
        AlertDialog goTo = (AlertDialog) ShadowDialog.getLatestDialog();
        CompoundButton fall = goTo.findViewById(R.id.fragmentQuarterSelector_quarter4);
        // The box is clicked only when unchecked, so the test works whichever quarter the dialog
        // preselects.
        if (!fall.isChecked()) {
            fall.performClick();
        }
        // The year selector opens a second dialog on top of the first. getLatestDialog then
        // returns that one, which is why goTo was kept in a variable beforehand.
        goTo.findViewById(R.id.fragmentQuarterSelector_yearSelector).performClick();
        AlertDialog yearPicker = (AlertDialog) ShadowDialog.getLatestDialog();
        find(yearPicker.getWindow().getDecorView(), NumberPicker.class).setValue(2026);
        // The inner year dialog must be confirmed before the outer one, so that the outer dialog's
        // positive button applies the chosen year.
        yearPicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        goTo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals("Fall 2026", main.getSupportActionBar().getSubtitle().toString());
        assertEquals(Arrays.asList("Lantern Street", "Steel Meadow"), rows(season));

        // Going to the next season from Fall 2026 rolls over the year to Winter 2027, and going to
        // the previous one returns to Fall 2026 with its two rows.
        season.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_next));
        AppDriver.idle();
        assertEquals("Winter 2027", main.getSupportActionBar().getSubtitle().toString());
        assertEquals(Arrays.asList("Comet Relay"), rows(season));
        season.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_previous));
        AppDriver.idle();
        assertEquals(Arrays.asList("Lantern Street", "Steel Meadow"), rows(season));

        // Hide what the user is watching: Steel Meadow is on the list as watching.
        season.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_filter));
        AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = filter.getListView();
        // On the filter's choice list, this click toggles the item at position 1, and the positive
        // button then applies the changed set.
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals(Arrays.asList("Lantern Street"), rows(season));
        // The filter choice is stored as a string set under SEASONAL_FILTER in the default
        // preferences, and after unticking, the entry for that status is gone.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getStringSet("SEASONAL_FILTER", null).contains("W"));
    }

    /** Opens Harbor Lights from the top anime list, as a user reaches an anime's detail. */
    private static AnimeDetailFragment harborLights(MainActivity main) {
        // Exact matching in row picks the plain title over the "Harbor Lights: Afterglow" row
        // above it.
        row(drawer(main, R.id.navigation_item_anime_top_mal), "Harbor Lights").performClick();
        AppDriver.idle();
        return (AnimeDetailFragment) current(main);
    }

    /** Taps an item of the toolbar menu, which must be shown, and returns the screen it opened. */
    private static Fragment menu(MainActivity main, int itemId) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        MenuItem item = toolbar.getMenu().findItem(itemId);
        // A hidden item fails here, rather than running a handler the user could not reach from
        // the toolbar.
        assertTrue(item.isVisible());
        // Passing FEATURE_OPTIONS_PANEL routes the item as a tap on the options menu would, so the
        // activity and its fragments get to handle it.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        AppDriver.idle();
        // For items that open no new screen, such as the browser, share or copy items, this
        // returns the screen that was already showing.
        return current(main);
    }

    /** Every text the screen shows, in order. */
    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        // Only visible TextViews are collected, and buttons count because they are TextViews. The
        // visibility check does not apply to ViewGroups, so a hidden container's children are
        // still walked.
        if (root instanceof TextView && root.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            // The walk is depth-first in child order, so the list follows the layout's order, as
            // the exact list compared in the manga characters test relies on.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void animeCharactersListTheCastAndOpenACharacter() {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in);
        harborLights(main);
        Fragment characters = menu(main, R.id.action_a_characters);
        List<String> shown = texts(characters.getView());
        // The full list of texts is the failure message, so a missing name shows what was on
        // screen instead.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Kaori Minase", "Daichi Sato", "Umi Kurose", "Hanazawa, Rin")));

        RecyclerView list = characters.getView().findViewById(R.id.reyclerview_message_list);
        // Tapping the first cast row opens that character's detail screen.
        list.getChildAt(0).performClick();
        AppDriver.idle();
        Fragment character = current(main);
        // The description is trimmed before comparing, so whitespace around the text does not
        // matter.
        assertEquals("A ferry captain at twenty-two.\nShe keeps every letter she ever got.",
                text(character, R.id.anime_character_detail_description).trim());
        assertTrue(texts(character.getView()).contains("Miller, Jess"));
    }

    @Test
    public void animeRecommendationsListTheRecommendedAnime() {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in);
        harborLights(main);
        assertEquals(Arrays.asList("Paper Foxes", "Lantern Street"), rows(menu(main, R.id.action_a_recommendations)));
    }

    @Test
    public void relatedAnimeAndRelatedMangaListTheRelations() {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in);
        harborLights(main);
        assertEquals(Arrays.asList("Harbor Lights: Afterglow"), rows(menu(main, R.id.action_a_related_anime)));
        main.onBackPressed();
        AppDriver.idle();
        assertEquals(Arrays.asList("Harbor Lights"), rows(menu(main, R.id.action_a_related_manga)));
    }

    @Test
    public void animeReviewsListTheReviewsAndATapShowsTheWholeText() {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in);
        harborLights(main);
        Fragment reviews = menu(main, R.id.action_a_reviews);
        RecyclerView list = reviews.getView().findViewById(R.id.list);
        // getItemCount counts every review in the adapter, not just the laid-out rows that rows()
        // would see.
        assertEquals(2, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        assertEquals("mirei", ((TextView) first.findViewById(R.id.list_item_review_author)).getText().toString());
        TextView content = first.findViewById(R.id.list_item_review_content);
        assertTrue(content.getText().toString().contains("The ferry scenes are worth the whole season"));
        // A review starts collapsed to three lines, and tapping the row sets its maximum lines to
        // unlimited.
        assertEquals(3, content.getMaxLines());
        first.performClick();
        AppDriver.idle();
        // The child is looked up again after the tap, so the check reads whatever view the list
        // now shows at position 0.
        assertEquals(Integer.MAX_VALUE, ((TextView) list.getChildAt(0).findViewById(R.id.list_item_review_content)).getMaxLines());
    }

    @Test
    public void profileFromTheDrawerHeaderWithAnimeAndMangaHistory() {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in);
        ((NavigationView) main.findViewById(R.id.navigation_view)).getHeaderView(0).findViewById(R.id.profileHeaderLayout).performClick();
        AppDriver.idle();
        Fragment profile = current(main);
        List<String> shown = texts(profile.getView());
        assertTrue(shown.toString(), shown.contains("Birthday: Apr 2, 1996"));
        assertEquals("4", text(profile, R.id.anime_total_entries_label_id));
        assertEquals("64", text(profile, R.id.manga_chapters_read_label_id));

        profile.getView().findViewById(R.id.anime_history_cardview_id).performClick();
        AppDriver.idle();
        assertTrue(texts(current(main).getView()).contains("Steel Meadow - 5"));
        // After going back, current(main) is read again instead of reusing profile, so the click
        // lands on whatever fragment is showing now.
        main.onBackPressed();
        AppDriver.idle();
        current(main).getView().findViewById(R.id.manga_history_cardview_id).performClick();
        AppDriver.idle();
        assertTrue(texts(current(main).getView()).contains("Harbor Lights - 40"));
    }

    @Test
    public void leavingTheProfileBeforeItLoadsKeepsTheApp() {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in);
        // The lambda is the tap that starts the profile load, and the only check is that main is
        // not finishing afterwards.
        AppDriver.leaveBeforeItLoads(main, () -> ((NavigationView) main.findViewById(R.id.navigation_view)).getHeaderView(0).findViewById(R.id.profileHeaderLayout).performClick());
        assertFalse(main.isFinishing());
    }

    /** Picks the item labelled LABEL in the choice dialog that a SelectListButton opens. */
    private static void choose(View button, String label) {
        // Clicking the button opens its choice dialog, which getLatestDialog then returns.
        button.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            // Items are matched by their toString. The item is clicked and then confirmed, so the
            // choice applies only after the positive button.
            if (label.equals(choices.getAdapter().getItem(i).toString())) {
                choices.performItemClick(choices.getAdapter().getView(i, null, choices), i, i);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                AppDriver.idle();
                return;
            }
        }
        // If no item has the label, the test fails here instead of going on with the button's
        // earlier value.
        throw new AssertionError("no choice " + label);
    }

    @Test
    public void searchAnimeOnTheCriteriaScreen() {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in);
        Fragment form = drawer(main, R.id.navigation_item_anime_search_mal);
        // The type choices are read from the app's stored search criteria, not from the form.
        assertEquals(7, criteria(main, Constants.Type.ANIME).get("type").size());
        assertTrue(texts(form.getView()).contains("Slice of Life"));

        ((TextView) form.getView().findViewById(R.id.query_name)).setText("harbor");
        choose(form.getView().findViewById(R.id.query_type), "Movie");
        // A chosen genre selects, with "Include adult entries" left unticked
        ViewGroup genres = form.getView().findViewById(R.id.query_genre_container);
        for (int i = 0; i < genres.getChildCount(); i++) {
            ((CompoundButton) genres.getChildAt(i)).setChecked("Romance".equals(((CompoundButton) genres.getChildAt(i)).getText().toString()));
        }
        form.getView().findViewById(R.id.query_search).performClick();
        AppDriver.idle();
        // The search replaces the form with a results list, read through current(main).
        assertEquals(Arrays.asList("Harbor Lights: Afterglow"), rows(current(main)));
    }

    @Test
    public void searchMangaOnTheCriteriaScreen() {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in);
        Fragment form = drawer(main, R.id.navigation_item_manga_search_mal);
        assertEquals(9, criteria(main, Constants.Type.MANGA).get("type").size());

        ((TextView) form.getView().findViewById(R.id.manga_name)).setText("lantern");
        choose(form.getView().findViewById(R.id.typeSpinner), "Light Novel");
        form.getView().findViewById(R.id.searchButton).performClick();
        AppDriver.idle();
        assertEquals(Arrays.asList("Lantern Street Diaries"), rows(current(main)));
    }

    @Test
    public void leavingTheMangaCriteriaBeforeTheyLoadKeepsTheApp() {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in);
        AppDriver.leaveBeforeItLoads(main, () -> drawer(main, R.id.navigation_item_manga_search_mal));
        assertFalse(main.isFinishing());
    }

    /** The search criteria the app keeps in kamuy_search_values. */
    private static Map<String, ArrayList<KeyValuePair>> criteria(MainActivity main, Constants.Type type) {
        DbManager db = new DbManager(main);
        // The database is opened for this one read, and the finally block closes it even if
        // getSearchCriteria throws.
        db.open();
        try {
            return db.getSearchCriteria(Constants.Source.MY_ANIME_LIST, type);
        } finally {
            db.close();
        }
    }

    @Test
    public void theAlarmPostsTheMyAnimeListNotifications() throws Exception {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in);
        // commit writes the setting synchronously, so notifications are already enabled when the
        // alarm fires below.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("setting_notification", true).commit();

        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // The test relies on an alarm already being scheduled once signed in; if there is none,
        // alarm is null and the next line throws.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // Sending the PendingIntent runs what the alarm would start, and idle then lets the
        // resulting work post its notifications.
        alarm.operation.send();
        AppDriver.idle();

        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        List<String> texts = new ArrayList<>();
        for (Notification n : posted) {
            // Each notification's body is read from EXTRA_TEXT. A notification without one would
            // throw here.
            texts.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("hana sent you a friend request",
                "mirei commented: See you at the Afterglow screening!")));
        // Two of the three posted texts are checked by content, and the third is covered only by
        // the count.
        assertEquals(3, posted.size());
    }

    /** Opens the Harbor Lights manga from the top manga list. */
    private static MangaDetailFragment harborLightsManga(MainActivity main) {
        row(drawer(main, R.id.navigation_item_manga_top_mal), "Harbor Lights").performClick();
        AppDriver.idle();
        return (MangaDetailFragment) current(main);
    }

    @Test
    public void mangaCharactersListTheCastAndOpenACharacter() {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in);
        harborLightsManga(main);
        Fragment characters = menu(main, R.id.action_search_characters);
        List<String> shown = texts(characters.getView());
        assertEquals(Arrays.asList("Kaori Minase", "Main", "Daichi Sato", "Main", "Umi Kurose", "Supporting"), shown);

        RecyclerView list = characters.getView().findViewById(R.id.recycler_view);
        // Child 1 is the second cast row, and its description is what the next assertion expects.
        list.getChildAt(1).performClick();
        AppDriver.idle();
        assertEquals("The harbor master's son, who never left town.",
                text(current(main), R.id.anime_character_detail_description).trim());
    }

    @Test
    public void mangaReviewsRecommendationsAndRelated() {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in);
        harborLightsManga(main);
        // Reviews are checked through texts, because the review list is not read with rows().
        List<String> reviews = texts(menu(main, R.id.action_search_reviews).getView());
        assertTrue(reviews.toString(), reviews.contains("hana"));
        // Going back between items returns to the manga detail, so each menu call finds its item
        // on the detail's toolbar.
        main.onBackPressed();
        AppDriver.idle();
        assertEquals(Arrays.asList("Quiet Orbit", "Lantern Street Diaries"), rows(menu(main, R.id.action_search_recommendations)));
        main.onBackPressed();
        AppDriver.idle();
        assertEquals(Arrays.asList("Harbor Lights"), rows(menu(main, R.id.action_search_related_anime)));
        main.onBackPressed();
        AppDriver.idle();
        assertEquals(Arrays.asList("Lantern Street Diaries"), rows(menu(main, R.id.action_search_related_mangas)));
    }

    private static String clipboard(MainActivity main) {
        // Only the first item of the primary clip is read. If nothing was copied, getPrimaryClip
        // returns null and this throws.
        return ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Lets the main thread run until CONDITION holds, for work that the image loader does on its own threads. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // There are at most 200 rounds, each sleeping 50 ms of real time and advancing the main
        // looper by 250 ms. That is about 10 s real and 50 s of looper time before the final
        // assertion fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            // The loader batches its results on its own thread by the clock that the test runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void animeDetailOpensInTheBrowserSharesAndCopies() {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in);
        harborLights(main);
        String page = "https://myanimelist.net/anime/101/Harbor_Lights";
        menu(main, R.id.action_a_browser);
        // getNextStartedActivity removes the intent it returns, so each later call sees the next
        // intent started, here the share chooser.
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(page, browser.getDataString());

        menu(main, R.id.action_a_share);
        // The share action starts a chooser whose EXTRA_INTENT holds the actual send intent
        // carrying the page and title.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(page, share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Harbor Lights", share.getStringExtra(Intent.EXTRA_SUBJECT));

        // The copy items change only the clipboard, so menu returns the same detail screen and
        // clipboard reads what each one put there.
        menu(main, R.id.context_a_name);
        assertEquals("Harbor Lights", clipboard(main));
        menu(main, R.id.context_a_link);
        assertEquals(page, clipboard(main));
        menu(main, R.id.context_a_cover);
        // The cover's address is checked only by its prefix, and the clip is the failure message.
        assertTrue(clipboard(main), clipboard(main).startsWith("https://cdn.myanimelist.net/"));
    }

    @Test
    public void mangaDetailOpensInTheBrowserSharesAndCopies() {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in);
        harborLightsManga(main);
        String page = "https://myanimelist.net/manga/201/Harbor_Lights";
        menu(main, R.id.action_toolbar_view);
        assertEquals(page, shadowOf(main).getNextStartedActivity().getDataString());

        menu(main, R.id.action_toolbar_share);
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(page, share.getStringExtra(Intent.EXTRA_TEXT));

        menu(main, R.id.action_toolbar_copy_name);
        assertEquals("Harbor Lights", clipboard(main));
        menu(main, R.id.action_toolbar_copy_link);
        assertEquals(page, clipboard(main));
        menu(main, R.id.action_toolbar_copy_item_url);
        assertTrue(clipboard(main), clipboard(main).startsWith("https://cdn.myanimelist.net/"));
    }

    @Test
    public void animeCoverOpensFullScreenAndTheSynopsisExpands() throws InterruptedException {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in);
        AnimeDetailFragment detail = harborLights(main);
        TextView synopsis = detail.getView().findViewById(R.id.tvSynopsis);
        // The synopsis starts collapsed to three lines, and the tap expands it, with no looper
        // work needed between them.
        assertEquals(3, synopsis.getMaxLines());
        synopsis.performClick();
        assertEquals(Integer.MAX_VALUE, synopsis.getMaxLines());

        View cover = detail.getView().findViewById(R.id.ivCover);
        // The cover gains its click listener only after the image loader finishes, so tapping
        // earlier would do nothing.
        waitFor(cover::hasOnClickListeners);
        cover.performClick();
        Intent popup = shadowOf(main).getNextStartedActivity();
        assertEquals(PopupImageActivity.class.getName(), popup.getComponent().getClassName());
        // The popup receives the detail bean under "params", and the test compares its type
        // against the detail's own type.
        AnimeDetailBean shown = popup.getParcelableExtra("params");
        assertEquals(detail.detail.type, shown.type);
        // The started intent is only recorded, so the popup activity is built from it here to
        // check that it loads the image.
        PopupImageActivity image = Robolectric.buildActivity(PopupImageActivity.class, popup).setup().get();
        AppDriver.idle();
        ImageView full = image.findViewById(R.id.image);
        // The popup's image counts as loaded once its drawable is a BitmapDrawable, which again
        // waits on the loader's threads.
        waitFor(() -> full.getDrawable() instanceof BitmapDrawable);
    }
}
