package net.melvono.kamuy.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sites.Catalogue;
import sites.Kitsu;
import sites.SitesServer;

/**
 * The provider's own token rule, against the Kitsu stand-in: a change that Kitsu refuses with 401
 * is followed by one refresh of the token and one retry with the new token, and the new token is
 * kept for the next jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class KitsuProviderTest {

    @Before
    public void startSites() {
        SitesServer.start();
        Kitsu.state().reset();
    }

    @Test
    public void expiredTokenIsRefreshedOnceAndTheChangeRetriedWithTheNewOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        KitsuProvider.Tokens tokens = KitsuProvider.getToken(Catalogue.USER, Catalogue.PASSWORD);
        assertNotNull(tokens);
        Kitsu.LibraryEntry entry = Kitsu.state().entries(Catalogue.USER, "anime").get(0);
        Kitsu.state().expire(tokens.accessToken);

        KitsuProvider.Result result = KitsuProvider.updateAnimeScore(context, String.valueOf(entry.id),
                tokens.accessToken, tokens.refreshToken, 8);

        assertEquals(KitsuProvider.Result.SUCCESS, result);
        assertEquals(1, Kitsu.state().refreshes());
        assertEquals(Integer.valueOf(16), entry.ratingTwenty);
        String storedToken = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
        assertNotEquals(tokens.accessToken, storedToken);
        assertEquals(Catalogue.USER, Kitsu.state().tokenUser(storedToken));
    }
}
