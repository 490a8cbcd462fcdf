// Stand-in for com.anggrayudi.materialpreference.PreferenceFragmentMaterial of the
// materialpreference library (not served), handing on to androidx.preference.PreferenceFragmentCompat
// (the subclass loads its XML in onCreatePreferences). When the preference screen is set, each
// Preference whose XML names a change handler (see Preference) gets that method of this fragment as
// its change listener.
package com.anggrayudi.materialpreference;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import java.lang.reflect.Method;

public abstract class PreferenceFragmentMaterial extends PreferenceFragmentCompat {

    @Override
    public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
        super.setPreferenceScreen(preferenceScreen);
        if (preferenceScreen != null) {
            bindChangeHandlers(preferenceScreen);
        }
    }

    private void bindChangeHandlers(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            androidx.preference.Preference preference = group.getPreference(i);
            if (preference instanceof PreferenceGroup) {
                bindChangeHandlers((PreferenceGroup) preference);
            } else if (preference instanceof Preference && ((Preference) preference).onChange != null) {
                final Method handler;
                try {
                    handler = getClass().getMethod(((Preference) preference).onChange, Preference.class, Object.class);
                } catch (NoSuchMethodException e) {
                    throw new IllegalStateException("No change handler " + ((Preference) preference).onChange + " in " + getClass().getName(), e);
                }
                preference.setOnPreferenceChangeListener(new androidx.preference.Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(androidx.preference.Preference changed, Object newValue) {
                        try {
                            return Boolean.TRUE.equals(handler.invoke(PreferenceFragmentMaterial.this, changed, newValue));
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                });
            }
        }
    }
}
