/*
 * Runs one-time, process-wide setup when the application starts: vector-drawable support, a
 * default cookie handler, a notification channel, TLS and security-provider updates for older
 * releases, and Picasso settings. Each step is guarded by an API-level check or a prior-state
 * check, and failing steps are caught so startup continues.
 */
package net.melvono.kamuy;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.security.ProviderInstaller;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class KamuyApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        // Support Vector Drawables in older API Versions
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        }

        // Initialize the default Cookie Manager
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL) {
                @Override
                public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
                    super.put(uri, responseHeaders);
                }
            });
        }

        // Notification Channels for Android Oreo
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel creation is wrapped so that any failure leaves the app running without the
            // channel; "Default" is the id that notifications name to post on this channel.
            try {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel notificationChannel = new NotificationChannel("Default", "Default", NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setDescription("Default");
                notificationChannel.setShowBadge(true);
                //noinspection ConstantConditions
                notificationManager.createNotificationChannel(notificationChannel);
            } catch (Exception e) {
                e.getMessage();
            }
        }

        // Set the TLS socket factory on older API versions
        try {
            // Applies only to KitKat and earlier, where the socket factory from Utils becomes the
            // default for every HttpsURLConnection.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                HttpsURLConnection.setDefaultSSLSocketFactory(new Utils.TLSSocketFactory());
            }
        } catch (Exception e) {
            // Ignore
        }

        // Use Google Play Services to update the security provider
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            try {
                ProviderInstaller.installIfNeeded(this);
            } catch (Exception e) {
                // Ignore
            }
        }

        // Disable Picasso Indicators
        Picasso.get().setIndicatorsEnabled(false);
    }

}
