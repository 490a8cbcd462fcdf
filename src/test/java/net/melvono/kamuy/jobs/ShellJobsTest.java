/*
 * Exercises MainActivity's shell: the notification alarm at start and at boot, the bottom bar, the
 * drawer's sign-in, sign-out and default-source entries, external pages, debug screens, and
 * CrashCatcher's chaining. Most tests sign in to MAL with AppDriver, then select menu items with
 * RoboMenuItem. They read the outcome from Robolectric's record of started activities or from the
 * default SharedPreferences keys SETTINGS_DEFAULT_SOURCE and SETTINGS_SOURCE_MAL_USER. Robolectric
 * does not deliver results from one activity to another, so sign-in results are handed back with
 * receiveResult.
 */
package net.melvono.kamuy.jobs;

import static net.melvono.kamuy.AppDriver.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.bravotra.sdk.logging.CrashCatcher;

import net.melvono.kamuy.AppDriver;
import net.melvono.kamuy.R;
import net.melvono.kamuy.activity.MainActivity;
import net.melvono.kamuy.activity.SignInActivity;
import net.melvono.kamuy.broadcastreceiver.DeviceBootReceiver;
import net.melvono.kamuy.fragment.LibraryMangaFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import sites.Catalogue;
import sites.SdkLogs;

@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

    @Test
    public void notificationAlarmIsArmedAtStartAndAgainAtBoot() {
        Context context = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        AppDriver.launch();
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());

        // Clearing the launch alarm means the next peek can only find the one armed by the boot
        // receiver.
        shadowOf(alarms).getScheduledAlarms().clear();
        // The receiver is called directly with a BOOT_COMPLETED intent; no broadcast is sent.
        new DeviceBootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void mangaItemOfTheBottomBarOpensTheMangaLibrary() {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in);
        main.onBottomNavigationItemSelected(new RoboMenuItem(R.id.manga_navigation_item));
        AppDriver.idle();
        assertTrue(current(main) instanceof LibraryMangaFragment);
    }

    @Test
    public void signingOutOfTheOnlySourceOpensSignIn() {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in);
        main.onNavigationItemSelected(new RoboMenuItem(R.id.navigation_item_sign_out));
        AppDriver.idle();
        // After signing out of the only source, the stored MAL user is gone and sign-in is started
        // for a result.
        assertNull(PreferenceManager.getDefaultSharedPreferences(main).getString("SETTINGS_SOURCE_MAL_USER", null));
        Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void backToTheDefaultSourceFromSignInOpensItsLibrary() {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in);
        main.onNavigationItemSelected(new RoboMenuItem(R.id.navigation_item_sign_in));
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        SignInActivity signIn = org.robolectric.Robolectric.buildActivity(SignInActivity.class, started).setup().get();
        // This button must finish SignInActivity; its result code is then delivered to main by
        // hand, and main must show a fragment afterwards.
        signIn.findViewById(R.id.open_default_activity).performClick();
        assertTrue(signIn.isFinishing());
        shadowOf(main).receiveResult(started, AppDriver.resultCode(signIn), null);
        AppDriver.idle();
        assertNotNull(current(main));
    }

    @Test
    public void leavingSignInFromTheDrawerKeepsTheSignedInApp() {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in);
        main.onNavigationItemSelected(new RoboMenuItem(R.id.navigation_item_sign_in));
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        // A cancelled sign-in that main started from the drawer must not close main while a source
        // is still signed in.
        shadowOf(main).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertFalse(main.isFinishing());
    }

    @Test
    public void withTwoSourcesTheDefaultCanChangeAndSignOutFallsBackToTheOther() {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in);
        main.onNavigationItemSelected(new RoboMenuItem(R.id.navigation_item_sign_in));
        AppDriver.signIn(main, R.id.anime_planet_sign_in, Catalogue.USER, Catalogue.PASSWORD);
        // Signing in to a second source makes it the default, here "AP".
        assertEquals("AP", defaultSource(main));

        main.onNavigationItemSelected(new RoboMenuItem(R.id.navigation_item_change_default_source));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 0 of the change-default dialog is expected to be MAL, since the default reads "MAL"
        // afterwards.
        dialog.getListView().performItemClick(null, 0, 0);
        AppDriver.idle();
        assertEquals("MAL", defaultSource(main));

        // Signing out leaves "AP" as the default, the one source still signed in.
        main.onNavigationItemSelected(new RoboMenuItem(R.id.navigation_item_sign_out));
        AppDriver.idle();
        assertEquals("AP", defaultSource(main));
    }

    @Test
    public void reportAndPatreonOpenTheirPages() {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in);
        main.onNavigationItemSelected(new RoboMenuItem(R.id.navigation_item_report));
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());

        // Patreon opens only where a browser answers the link
        Intent patreon = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.patreon.com/join/example_creator"));
        // Clears the report intent so the null check below covers only the patreon item.
        shadowOf(main).clearNextStartedActivities();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.navigation_item_patreon));
        // Nothing resolves the link yet, so the patreon item must start nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Browser";
        // Registers a browser for the very intent the item sends; the second select must then
        // start a view of the same URI.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(patreon, browser);
        main.onNavigationItemSelected(new RoboMenuItem(R.id.navigation_item_patreon));
        assertEquals(patreon.getData(), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void debugScreensOpenByIntent() {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in);
        main.onNavigationItemSelected(new RoboMenuItem(R.id.navigation_item_logcat));
        Intent logcat = shadowOf(main).getNextStartedActivity();
        // Building the activity from the started intent shows the intent names a class that can be
        // created and resumed.
        assertNotNull(org.robolectric.Robolectric.buildActivity(io.leftshift.logcat.LogcatActivity.class, logcat).setup().get());
        main.onNavigationItemSelected(new RoboMenuItem(R.id.navigation_item_sqlite));
        assertEquals(net.melvono.kamuy.activity.SQLiteActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void crashCatcherReportsAnSdkErrorAndHandsEveryErrorOn() throws InterruptedException {
        List<Throwable> handedOn = new ArrayList<>();
        List<Integer> reportsBefore = new ArrayList<>();
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        // This handler stands for whatever handled crashes before CrashCatcher. It records each
        // error handed on and how many SDK log messages existed at that moment.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            handedOn.add(error);
            reportsBefore.add(SdkLogs.messages().size());
        });
        try {
            CrashCatcher catcher = new CrashCatcher(RuntimeEnvironment.getApplication());
            // CrashCatcher is chained in front of the recording handler, then installed as the
            // default.
            catcher.setDefaultHandler(Thread.getDefaultUncaughtExceptionHandler());
            Thread.setDefaultUncaughtExceptionHandler(catcher);

            Throwable app = new IllegalStateException("net.melvono.kamuy failed");
            Throwable sdk = new IllegalStateException("com.bravotra.sdk failed");
            // Only the message tells the two errors apart: one names the app package, the other
            // the SDK package.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("app-crash"), app);
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("sdk-crash"), sdk);
            assertEquals(Arrays.asList(app, sdk), handedOn);
            // The SDK error is reported before the previous handler, which may end the process, runs
            assertEquals(reportsBefore.get(0) + 1, (int) reportsBefore.get(1));

            Map<String, Object> report = null;
            // The report may appear after uncaughtException returns, so the log is polled every 50
            // ms for up to 10 seconds, stopping once the sdk-crash report is found.
            for (long end = System.currentTimeMillis() + 10000; report == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
                for (Map<String, Object> message : SdkLogs.messages()) {
                    // Any message from the app-crash thread fails at once, whichever poll sees it.
                    assertFalse(String.valueOf(message.get("thread")).contains("app-crash"));
                    report = String.valueOf(message.get("thread")).contains("sdk-crash") ? message : report;
                }
            }
            assertNotNull(report);
            assertEquals("CRASH", report.get("facility"));
        } finally {
            // Restores the process-wide handler even when an assertion fails, so later tests keep
            // the runner's handler.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    private static String defaultSource(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_DEFAULT_SOURCE", null);
    }
}
