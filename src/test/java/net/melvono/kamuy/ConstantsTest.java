package net.melvono.kamuy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The codes stored in preferences, bundles and the database must read back as what was written;
 * MainActivity opens sign-in when the stored source code gives null and keeps ANIME when the
 * stored type code gives null.
 */
public class ConstantsTest {

    @Test
    public void sourceCodesReadBack() {
        for (Constants.Source source : Constants.Source.values()) {
            assertEquals(source, Constants.Source.getSourceFromCode(source.code));
        }
        assertEquals(Constants.Source.MY_ANIME_LIST, Constants.Source.getSourceFromCode("MAL"));
        assertNull(Constants.Source.getSourceFromCode(null));
        assertNull(Constants.Source.getSourceFromCode("NOT_A_SOURCE"));
    }

    @Test
    public void typeCodesReadBack() {
        for (Constants.Type type : Constants.Type.values()) {
            assertEquals(type, Constants.Type.getTypeFromCode(type.code));
        }
        // SETTINGS_DEFAULT_TYPE is read with -1 as its default
        assertNull(Constants.Type.getTypeFromCode(-1));
    }

    @Test
    public void statusCodesReadBackForEachSourceThatKeepsThem() {
        for (Constants.Source source : Constants.Source.values()) {
            for (Constants.AnimeStatus status : Constants.AnimeStatus.values()) {
                String code = status.getCode(source);
                if (status != Constants.AnimeStatus.SKIPPING || source == Constants.Source.LIVECHART) {
                    assertNotNull(status + " on " + source, code);
                }
                if (code != null) {
                    assertEquals(status, Constants.AnimeStatus.getStatusFromCode(source, code));
                }
            }
            if (source.supportsManga != null) {
                for (Constants.MangaStatus status : Constants.MangaStatus.values()) {
                    String code = status.getCode(source);
                    assertNotNull(status + " on " + source, code);
                    assertEquals(status, Constants.MangaStatus.getStatusFromCode(source, code));
                }
            }
        }
        assertNull(Constants.AnimeStatus.getStatusFromCode(Constants.Source.MY_ANIME_LIST, null));
    }
}
