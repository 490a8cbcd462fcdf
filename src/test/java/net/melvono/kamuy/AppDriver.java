package net.melvono.kamuy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import net.melvono.kamuy.activity.MainActivity;
import net.melvono.kamuy.activity.SignInActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Runs the app as a user does: starts it from the launcher, signs in, taps, and lets its work finish. */
public final class AppDriver {

    private AppDriver() {
    }

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Runs what the main thread has been handed, including posted and delayed messages. */
    public static void idle() {
        for (int i = 0; i < 20; i++) {
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            looper.idle();
            looper.runToEndOfTasks();
            if (looper.isIdle()) {
                return;
            }
        }
    }

    /**
     * Starts the app as the launcher does. AsyncTasks then run their background part at once, so a test goes on
     * when their work is done.
     */
    public static MainActivity launch() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
    }

    /** Starts the app from the launcher and signs in on its sign-in screen, as a user types and taps. */
    public static MainActivity signIn(int sourceItemId, String user, String password) {
        MainActivity main = launch();
        signIn(main, sourceItemId, user, password);
        return main;
    }

    /** Signs in on the sign-in screen that MAIN has just started, and hands its result back to MAIN. */
    public static SignInActivity signIn(MainActivity main, int sourceItemId, String user, String password) {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(100, started.requestCode);
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, started.intent).setup().get();
        ((BottomNavigationView) signIn.findViewById(R.id.bottom_nav_bar)).setSelectedItemId(sourceItemId);
        ((TextView) signIn.findViewById(R.id.username)).setText(user);
        ((TextView) signIn.findViewById(R.id.password)).setText(password);
        signIn.findViewById(R.id.sign_in_button).performClick();
        idle();
        if (signIn.isFinishing()) {
            shadowOf(main).receiveResult(started.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
            idle();
        }
        return signIn;
    }

    /** The result an activity finished with. */
    public static int resultCode(Activity activity) {
        return shadowOf(activity).getResultCode();
    }
}
