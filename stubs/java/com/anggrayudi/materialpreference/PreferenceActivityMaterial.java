// Stand-in for com.anggrayudi.materialpreference.PreferenceActivityMaterial of the
// materialpreference library (not served): an AppCompatActivity that hosts a
// PreferenceFragmentMaterial and hears its fragment back stack changes. The action bar comes from
// the activity's theme.
package com.anggrayudi.materialpreference;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

public abstract class PreferenceActivityMaterial extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }
}
