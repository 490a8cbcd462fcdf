/*
 * Opens SettingsActivity, clicks the multi-select preference of sign-in sites, ticks the KITSU
 * entry in its dialog and confirms. The default shared preferences must then hold exactly that one
 * value, and the preference summary must show that entry's display name.
 */
package net.melvono.kamuy.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.anggrayudi.materialpreference.MultiSelectListPreference;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void choosingSignInSitesSavesThemAndShowsTheirNames() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        // The settings fragment is added through a fragment transaction; idling the main looper
        // lets it exist before its preference is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        MultiSelectListPreference preference = activity.settingsFragment.findPreference("setting_db_default");
        // The dialog lists entries in the same order as the values, so the value's index is also
        // its row in the list.
        int index = preference.findIndexOfValue("KITSU");

        preference.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // A null view is enough for the list's item click to toggle the check at that position.
        list.performItemClick(null, index, list.getItemIdAtPosition(index));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the positive button lets the saved value and the summary update before they
        // are read.
        shadowOf(Looper.getMainLooper()).idle();

        // A set holding only KITSU also proves no site was ticked before the click.
        assertEquals(Collections.singleton("KITSU"), PreferenceManager.getDefaultSharedPreferences(activity).getStringSet("setting_db_default", null));
        assertEquals(preference.getEntries()[index].toString(), preference.getSummary().toString());
    }
}
