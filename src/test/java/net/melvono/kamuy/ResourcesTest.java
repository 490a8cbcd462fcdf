/*
 * Inflates every layout and menu that the app itself defines, in the app theme, and checks that
 * the two pairs of season arrays match. Resource ids are read by reflection from R's nested
 * classes, filtered to those with an XML file under src/main/res, and each broken resource is
 * collected rather than thrown. One run therefore reports every failing layout or menu at once.
 */
package net.melvono.kamuy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.PopupMenu;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /**
     * Every layout and menu of src/main/res inflates in the app theme: the view classes the
     * layouts name load, and every attribute resolves. Library resources in the same R class are
     * skipped.
     */
    @Test
    public void everyLayoutAndMenuOfTheAppInflates() throws Exception {
        // Inflating against AppTheme makes theme attributes referenced by the layouts resolve as
        // they do on the app's screens.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        List<String> failures = new ArrayList<>();
        int count = 0;

        for (Field field : R.layout.class.getFields()) {
            // The path is relative to the working directory, so the test must run from the module
            // root; from anywhere else no file is found, nothing is counted and the final count
            // check fails.
            if (!new File("src/main/res/layout", field.getName() + ".xml").exists()) {
                continue;
            }
            count++;
            try {
                // A parent with attachToRoot false lets the root element's layout attributes be
                // read without adding the view to anything.
                LayoutInflater.from(context).inflate(field.getInt(null), new FrameLayout(context), false);
            } catch (RuntimeException e) {
                failures.add("layout/" + field.getName() + ": " + e);
            }
        }
        for (Field field : R.menu.class.getFields()) {
            if (!new File("src/main/res/menu", field.getName() + ".xml").exists()) {
                continue;
            }
            count++;
            try {
                // The PopupMenu supplies both a MenuInflater and an empty Menu to inflate into;
                // its anchor view is never shown.
                PopupMenu popupMenu = new PopupMenu(context, new View(context));
                popupMenu.getMenuInflater().inflate(field.getInt(null), popupMenu.getMenu());
                // A menu file that inflates without error but yields no items is also reported.
                if (popupMenu.getMenu().size() == 0) {
                    failures.add("menu/" + field.getName() + ": no items");
                }
            } catch (RuntimeException e) {
                failures.add("menu/" + field.getName() + ": " + e);
            }
        }

        // Comparing with an empty list prints every collected message when anything failed.
        assertEquals(new ArrayList<String>(), failures);
        // Guards against a run that checked nothing, for instance from a wrong working directory.
        assertEquals(true, count > 0);
    }

    /**
     * MainActivity writes the drawer's season code from one pair of arrays and
     * AnimeListUpcomingSeasonFragment reads it back with the other pair.
     */
    @Test
    public void bothSeasonArraysAgree() {
        Context context = RuntimeEnvironment.getApplication();
        // assertArrayEquals compares element by element, so each pair must list the same quarters
        // in the same order, not just the same set.
        assertArrayEquals(context.getResources().getStringArray(R.array.upcoming_season_arrays__quarter_codes),
                context.getResources().getStringArray(R.array.quarters_codes));
        assertArrayEquals(context.getResources().getStringArray(R.array.upcoming_season_arrays__quarter_names),
                context.getResources().getStringArray(R.array.quarters_values));
    }
}
