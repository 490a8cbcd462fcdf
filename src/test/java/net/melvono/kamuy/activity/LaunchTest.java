/*
 * Starts MainActivity with the launcher intent, follows the sign-in screen it opens for a result,
 * and checks that cancelling sign-in finishes the main screen. The public static show helper
 * measures and lays out a window at a fixed 1080 by 1920 pixels, gathers texts depth first through
 * collectTexts and saves the drawn window as a PNG; other test classes can call it too.
 */
package net.melvono.kamuy.activity;

import static net.melvono.kamuy.AppDriver.launcherIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import net.melvono.kamuy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app started as a launcher starts it. Also the README's start command: it prints the visible texts of each
 * screen it reaches and writes a screenshot of it under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    @Test
    public void launchWithoutAccountShowsSignInAndBackFinishes() throws IOException {
        // setup() runs create, start and resume; with no stored account MainActivity starts
        // sign-in for a result.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // 100 is the request code MainActivity uses for sign-in; the AniList helper signInScreen
        // checks the same value.
        assertEquals(100, started.requestCode);
        assertEquals(SignInActivity.class.getName(), started.intent.getComponent().getClassName());

        // Building sign-in from the very intent main started gives it the same extras.
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, started.intent).setup().get();
        Menu sources = ((BottomNavigationView) signIn.findViewById(R.id.bottom_nav_bar)).getMenu();
        assertTrue(sources.size() > 0);
        assertTrue(sources.findItem(R.id.mal_sign_in).isVisible());
        show(signIn, "sign-in");

        // A cancelled result with no data is what pressing back on sign-in sends; main must then
        // finish instead of showing an empty library.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    /** Prints the visible texts of the activity's window and writes it to target/screens/NAME.png. */
    public static void show(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The decor view has no size until measured and laid out; EXACTLY fixes it at the bitmap's
        // 1080 by 1920 whatever the content asks for.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("== Screen " + name + ":" + texts);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        // With GraphicsMode NATIVE the Canvas draws real pixels, so the PNG shows the screen.
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // mkdirs returns false when the directory already exists; the result is ignored and
        // opening the file fails if it truly could not be made.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // Both INVISIBLE and GONE end the walk here, so a hidden group's children are skipped even
        // when they are visible themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out so that unused text views add no blank lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Children are visited in index order, so the printed texts follow the layout's
            // drawing order, depth first.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
