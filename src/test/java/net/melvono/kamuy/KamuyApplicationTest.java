/*
 * Starts the app under Robolectric and checks two things its start must leave behind: the
 * application object is a KamuyApplication, and a notification channel with the id "Default" is
 * registered.
 */
package net.melvono.kamuy;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KamuyApplicationTest {

    @Test
    public void startsAndCreatesTheDefaultNotificationChannel() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof KamuyApplication);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotificationChannel returns null when no channel has this id, so a renamed or missing
        // channel fails here.
        assertNotNull(manager.getNotificationChannel("Default"));
    }
}
