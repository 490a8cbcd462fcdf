/*
 * Drives the settings screen under Robolectric and checks that each change shows up where the app
 * reads it. Each test signs in through AppDriver and opens SettingsActivity from MainActivity's
 * drawer with openSettings. It flips preferences by clicking them, then checks the result in one
 * of three places: a newly launched MainActivity, the tabs of SignInActivity, or the notifications
 * posted when the scheduled alarm is fired by hand. AppDriver.idle runs queued work between a
 * click and the next read, so dialogs exist and choices are saved before assertions look at them.
 * The About test follows the feedback mail intent and the terms dialog down to a bundled asset.
 */
package net.melvono.kamuy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.anggrayudi.materialpreference.MultiSelectListPreference;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.InputStream;

import net.melvono.kamuy.AppDriver;
import net.melvono.kamuy.R;
import net.melvono.kamuy.activity.AboutActivity;
import net.melvono.kamuy.activity.MainActivity;
import net.melvono.kamuy.activity.SettingsActivity;
import net.melvono.kamuy.activity.SignInActivity;
import net.melvono.kamuy.fragment.LibraryMangaFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import sites.Catalogue;
import sites.MyAnimeList;

/** What a user changes on the settings screen takes effect where the app reads it; the About entries. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Every test signs in through the mal_sign_in tab, so the MyAnimeList state is reset first to
     * keep one test's changes out of the next.
     */
    @Before
    public void resetSite() {
        MyAnimeList.state().reset();
    }

    @After
    public void dayModeAgain() {
        // Night mode is the process's, not the test's
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void nightModeLibraryDefaultBottomBarAndToolbarApplyAtTheNextStart() {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in, Catalogue.USER, Catalogue.PASSWORD);
        // This is checked before the change, so the GONE asserted after the restart can only come
        // from the setting and not from the layout default.
        assertEquals(View.VISIBLE, main.bottomNavigationView.getVisibility());
        SettingsActivity settings = openSettings(main);
        // A click on each of these three preferences flips its stored value; the relaunch below
        // expects night mode on, the bottom bar hidden and the toolbar scroll flags cleared.
        preference(settings, "setting_night_mode").performClick();
        preference(settings, "setting_hide_bottom_view").performClick();
        preference(settings, "setting_scroll_toolbar").performClick();
        ListPreference library = preference(settings, "setting_library_default");
        library.performClick();
        // Idle lets the list dialog opened by the click show, so getLatestDialog returns it and
        // not an older dialog.
        AppDriver.idle();
        // Looking up the stored value "M" finds its row, so the click picks the manga entry
        // whatever order the entries have; the list row index is passed as both position and id.
        int manga = library.findIndexOfValue("M");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, manga, manga);
        AppDriver.idle();

        // The old activity keeps its state, so only a fresh MainActivity proves the saved values
        // are read at start.
        MainActivity again = AppDriver.launch();
        AppDriver.idle();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The library default "M" shows up twice: as the fragment in the main container and as the
        // checked bottom bar item.
        assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.main_activity_fragment_container) instanceof LibraryMangaFragment);
        assertTrue(again.bottomNavigationView.getMenu().findItem(R.id.manga_navigation_item).isChecked());
        assertEquals(View.GONE, again.bottomNavigationView.getVisibility());
        assertEquals(0, ((AppBarLayout.LayoutParams) again.toolbar.getLayoutParams()).getScrollFlags());
    }

    @Test
    public void signInOffersOnlyTheSourcesChosenInSettings() {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in, Catalogue.USER, Catalogue.PASSWORD);
        SettingsActivity settings = openSettings(main);
        // The click opens a dialog of checkable rows; each row click below toggles that value in a
        // pending selection, and nothing is saved until the positive button.
        MultiSelectListPreference sources = preference(settings, "setting_db_default");
        sources.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (String code : new String[] {"KITSU", "MDL"}) {
            int index = sources.findIndexOfValue(code);
            dialog.getListView().performItemClick(null, index, index);
        }
        // OK passes the selection to the change listener and stores it only if the listener
        // returns true.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();

        // The drawer starts sign-in for a result, which is why the intent is read with
        // getNextStartedActivityForResult.
        main.onNavigationItemSelected(new RoboMenuItem(R.id.navigation_item_sign_in));
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, started).setup().get();
        Menu tabs = ((BottomNavigationView) signIn.findViewById(R.id.bottom_nav_bar)).getMenu();
        // Exactly two tabs, and they are the two chosen sources, so the sign-in tabs follow the
        // saved set.
        assertEquals(2, tabs.size());
        assertNotNull(tabs.findItem(R.id.kitsu_sign_in));
        assertNotNull(tabs.findItem(R.id.mydramalist_sign_in));
    }

    @Test
    public void theAlarmPostsNotificationsOnlyOnceTheyAreSwitchedOn() throws Exception {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in, Catalogue.USER, Catalogue.PASSWORD);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first fire comes while the notification setting is still at its starting value, and
        // nothing may be posted.
        fireAlarm(main);
        assertEquals(0, shadowOf(notifications).size());

        // Flipping setting_notification is all that changes between the two fires.
        preference(openSettings(main), "setting_notification").performClick();
        fireAlarm(main);
        assertTrue(shadowOf(notifications).size() > 0);
    }

    // ---- About ----

    @Test
    public void aboutWritesTheFeedbackMailAndShowsTheBundledTerms() throws Exception {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in, Catalogue.USER, Catalogue.PASSWORD);
        // About is started with plain startActivity, not for a result, so getNextStartedActivity
        // holds its intent.
        main.onNavigationItemSelected(new RoboMenuItem(R.id.navigation_item_about));
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        // The view is found by its visible label, so this depends on the default-locale string.
        find(about.getWindow().getDecorView(), TextView.class, "Send feedback").performClick();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The feedback action wraps the mail in a chooser; the real send intent is the chooser's
        // EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // message/rfc822 is the MIME type used to target mail apps; exactly one recipient is
        // expected.
        assertEquals("message/rfc822", mail.getType());
        assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);

        find(about.getWindow().getDecorView(), TextView.class, "Terms & Conditions").performClick();
        AppDriver.idle();
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        // With null text, find returns the first WebView in the dialog's view tree.
        String page = shadowOf(find(terms.getWindow().getDecorView(), WebView.class, null)).getLastLoadedUrl();
        assertTrue(page, page.startsWith("file:///android_asset/"));
        try (InputStream asset = about.getAssets().open(page.substring("file:///android_asset/".length()))) {
            assertTrue(asset.read() >= 0);
        }
    }

    /**
     * Depth-first, pre-order search that returns the first match or null. A non-null text is
     * compared after a cast to TextView, so it only works when type is TextView or a subclass;
     * null text matches any view of the type.
     */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The drawer item starts SettingsActivity; building it from that intent with setup() runs
     * create, start and resume, and idle runs posted work before callers look up preferences.
     */
    private static SettingsActivity openSettings(MainActivity main) {
        main.onNavigationItemSelected(new RoboMenuItem(R.id.navigation_item_settings));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AppDriver.idle();
        return settings;
    }

    /**
     * The return type is inferred by the caller, so a wrong type fails with ClassCastException at
     * the call site, and an unknown key gives null.
     */
    private static <T extends Preference> T preference(SettingsActivity settings, String key) {
        return settings.settingsFragment.findPreference(key);
    }

    /**
     * Sends the PendingIntent of the next scheduled alarm directly instead of moving the clock, so
     * an alarm must already be scheduled or this throws; idle then runs what the broadcast queued.
     */
    private static void fireAlarm(Context context) throws Exception {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        AppDriver.idle();
    }
}
