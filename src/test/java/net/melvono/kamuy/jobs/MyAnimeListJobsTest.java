package net.melvono.kamuy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.google.android.material.textfield.TextInputLayout;

import net.melvono.kamuy.AppDriver;
import net.melvono.kamuy.R;
import net.melvono.kamuy.activity.MainActivity;
import net.melvono.kamuy.activity.SignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sites.Catalogue;

@RunWith(RobolectricTestRunner.class)
public class MyAnimeListJobsTest {

    @Test
    public void signInStoresTheUserAndOpensTheLibrary() {
        MainActivity main = AppDriver.signIn(R.id.mal_sign_in, Catalogue.USER, Catalogue.PASSWORD);
        assertEquals("MAL", PreferenceManager.getDefaultSharedPreferences(main).getString("SETTINGS_DEFAULT_SOURCE", null));
        assertEquals(Catalogue.USER, PreferenceManager.getDefaultSharedPreferences(main).getString("SETTINGS_SOURCE_MAL_USER", null));
        assertFalse(main.isFinishing());
        assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.main_activity_fragment_container));
    }

    @Test
    public void wrongPasswordShowsTheErrorOnThePasswordField() {
        MainActivity main = AppDriver.launch();
        SignInActivity signIn = AppDriver.signIn(main, R.id.mal_sign_in, Catalogue.USER, "wrong");
        assertFalse(signIn.isFinishing());
        assertTrue(((TextInputLayout) signIn.findViewById(R.id.password_t_container)).getError().length() > 0);
    }
}
