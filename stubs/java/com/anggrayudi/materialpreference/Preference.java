// Stand-in for com.anggrayudi.materialpreference.Preference of the materialpreference library (not
// served), handing on to androidx.preference.Preference. A preference in the XML may name the
// method of its PreferenceFragmentMaterial that handles its changes, the way android:onClick names
// a click handler:
//   xmlns:material="urn:com.anggrayudi.materialpreference"  ...  material:onChange="onMultiSelectChange"
// The method takes (Preference, Object newValue) and returns a Boolean: true saves the new value.
package com.anggrayudi.materialpreference;

import android.content.Context;
import android.util.AttributeSet;

public class Preference extends androidx.preference.Preference {

    public static final String NAMESPACE = "urn:com.anggrayudi.materialpreference";

    final String onChange;

    public Preference(Context context, AttributeSet attrs) {
        super(context, attrs);
        onChange = attrs != null ? attrs.getAttributeValue(NAMESPACE, "onChange") : null;
    }
}
