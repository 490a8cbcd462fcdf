package net.melvono.kamuy;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

/**
 * The application as the tests start it: does the part of the host that Robolectric leaves out, creating the
 * manifest's content providers before {@link KamuyApplication#onCreate()}, and starts the stand-in sites.
 */
public class TestKamuyApplication extends KamuyApplication {

    @Override
    public void onCreate() {
        Robolectric.setupContentProvider(PicassoProvider.class, "net.melvono.kamuy.com.squareup.picasso");
        sites.SitesServer.start();
        ArtSubscriberIndex.install();
        super.onCreate();
    }
}
