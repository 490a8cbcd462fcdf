/*
 * Hosts a single settings fragment built from an XML preference resource and keeps multi-select
 * summaries readable. The activity swaps the fragment into its content area on create, and it
 * closes on the up button or on any back-stack change. updateSummary turns the chosen values into
 * a short label list, using a different limit rule for the setting_db_default key than for other
 * keys.
 */
package net.melvono.kamuy.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import com.anggrayudi.materialpreference.MultiSelectListPreference;
import com.anggrayudi.materialpreference.Preference;
import com.anggrayudi.materialpreference.PreferenceActivityMaterial;
import com.anggrayudi.materialpreference.PreferenceFragmentMaterial;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import net.melvono.kamuy.R;
import net.melvono.kamuy.Utils;

public class SettingsActivity extends PreferenceActivityMaterial {

    public SettingsFragment settingsFragment;

    /**
     * Any change to the back stack closes the activity.
     */
    @Override
    public void onBackStackChanged() {
        finish();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Utils.applyTheme(this);
        super.onCreate(savedInstanceState);
        settingsFragment = new SettingsFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(android.R.id.content, settingsFragment, "Settings");
        fragmentTransaction.commit();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.kamuy_app_name);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        final int id = menuItem.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }

    public static class SettingsFragment extends PreferenceFragmentMaterial {

        public SettingsFragment() {
            // An empty arguments bundle means getArguments returns a bundle rather than null
            // unless it is replaced.
            setArguments(new Bundle());
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.preferences);
        }

        public final void updateSummary(MultiSelectListPreference preference, Object newValue) {
            // newValue is expected to be a HashSet of selected entry values or null; both paths
            // handle null and empty.
            HashSet<String> entries = (HashSet<String>) newValue;
            StringBuilder summary = new StringBuilder(100);
            if ("setting_db_default".equals(preference.getKey())) {
                CharSequence[] prefEntries = preference.getEntries();
                String[] prefValues = preference.getEntryValues();
                // Walks all declared values in order, treating no selection as all selected, and
                // stops adding after five names; for example, with nothing chosen among seven
                // values, the first five entry labels are listed with no count of the rest.
                for (int i = 0, c = 0, size = prefValues.length; i < size; i++) {
                    if ((entries == null || entries.size() == 0 || entries.contains(prefValues[i])) && (c < 5)) {
                        if (summary.length() > 0) {
                            summary.append(", ");
                        }
                        summary.append(prefEntries[i]);
                        c++;
                    }
                }
                preference.setSummary(summary.toString());
            } else {
                List<String> prefValues = new ArrayList<>(10);
                if (entries != null && entries.size() > 0) {
                    prefValues.addAll(entries);
                }
                // Other keys list the selected values sorted by value string, not by declared
                // order.
                Collections.sort(prefValues);
                // Indexes 0 to 3 add labels and index 4 adds the remainder count, so six
                // selections give four labels then " + 2 more", and exactly five give " + 1 more".
                // A value with no matching entry is skipped but still uses one of the four slots.
                for (int i = 0, limit = 4, size = prefValues.size(); i < size && i <= limit; i++) {
                    if (i < 4) {
                        CharSequence entry = null;
                        int index = preference.findIndexOfValue(prefValues.get(i));
                        if (index >= 0) {
                            entry = preference.getEntries()[index];
                        }
                        if (entry != null) {
                            if (summary.length() > 0) {
                                summary.append(", ");
                            }
                            summary.append(entry);
                        }
                    } else {
                        summary.append(" + ").append(size - i).append(" more");
                    }
                }
                preference.setSummary(summary.toString());
            }
        }

        @SuppressWarnings("unused")
        public Boolean onMultiSelectChange(Preference preference, Object newValue) {
            updateSummary((MultiSelectListPreference) preference, newValue);
            return true;
        }

        @SuppressWarnings("unused")
        public Boolean onMultiSelectChange2(Preference preference, Object newValue) {
            updateSummary((MultiSelectListPreference) preference, newValue);
            return true;
        }

        @SuppressWarnings("unused")
        public Boolean onMultiSelectChange3(Preference preference, Object newValue) {
            updateSummary((MultiSelectListPreference) preference, newValue);
            return true;
        }
    }

}
