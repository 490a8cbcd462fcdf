// Stand-in for com.anggrayudi.materialpreference.MultiSelectListPreference of the materialpreference
// library (not served): a preference saved as a string set, chosen in a dialog of checkable entries
// (android:entries labels, android:entryValues stored values, android:defaultValue an array of
// values). The change handler gets the new selection as a HashSet<String>.
package com.anggrayudi.materialpreference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MultiSelectListPreference extends Preference {

    private final CharSequence[] entries;
    private final String[] entryValues;
    private Set<String> values = Collections.emptySet();

    public MultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // obtainStyledAttributes needs the attribute ids in ascending order.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.entries, android.R.attr.entryValues });
        CharSequence[] labels = a.getTextArray(0);
        CharSequence[] stored = a.getTextArray(1);
        a.recycle();
        entries = labels != null ? labels : new CharSequence[0];
        entryValues = new String[stored != null ? stored.length : 0];
        for (int i = 0; i < entryValues.length; i++) {
            entryValues[i] = stored[i].toString();
        }
    }

    public CharSequence[] getEntries() {
        return entries;
    }

    public String[] getEntryValues() {
        return entryValues;
    }

    public int findIndexOfValue(String value) {
        for (int i = 0; i < entryValues.length; i++) {
            if (entryValues[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        Set<String> defaults = new HashSet<>();
        CharSequence[] array = a.getTextArray(index);
        if (array != null) {
            for (CharSequence value : array) {
                defaults.add(value.toString());
            }
        }
        return defaults;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onSetInitialValue(Object defaultValue) {
        Set<String> persisted = getPersistedStringSet((Set<String>) defaultValue);
        values = persisted != null ? persisted : Collections.<String>emptySet();
    }

    @Override
    protected void onClick() {
        final HashSet<String> selection = new HashSet<>(values);
        boolean[] checked = new boolean[entryValues.length];
        for (int i = 0; i < entryValues.length; i++) {
            checked[i] = selection.contains(entryValues[i]);
        }
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setMultiChoiceItems(entries, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        if (isChecked) {
                            selection.add(entryValues[which]);
                        } else {
                            selection.remove(entryValues[which]);
                        }
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callChangeListener(selection)) {
                            values = selection;
                            persistStringSet(selection);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
