package net.melvono.kamuy;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/**
 * The application as the tests start it: does the part of the host that Robolectric leaves out, creating the
 * manifest's content providers before {@link KamuyApplication#onCreate()}, and starts the stand-in sites. Each test
 * starts the app as a new process would: with a new EventBus and no snackbar of an earlier test still queued.
 */
public class TestKamuyApplication extends KamuyApplication {

    @Override
    public void onCreate() {
        Robolectric.setupContentProvider(PicassoProvider.class, "net.melvono.kamuy.com.squareup.picasso");
        sites.SitesServer.start();
        ArtSubscriberIndex.install();
        try {
            Field snackbarManager = Class.forName(Snackbar.class.getPackage().getName() + ".SnackbarManager")
                    .getDeclaredField("snackbarManager");
            snackbarManager.setAccessible(true);
            snackbarManager.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
