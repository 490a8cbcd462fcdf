/*
 * On each alarm, fetches pending notifications from MyAnimeList and then AniList in a background
 * task, each pass only if its credentials are stored, the device is online and the notification
 * setting is on. Both passes share one counter for notification ids. The first pass that gets a
 * non-empty list clears the old notifications before posting, so a run's notifications replace the
 * previous run's. The second pass adds to them.
 */
package net.melvono.kamuy.broadcastreceiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Iterator;

import net.melvono.kamuy.R;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.bean.NotificationBean;
import net.melvono.kamuy.provider.AniListProvider;
import net.melvono.kamuy.provider.MyAnimeListProvider;

public class NotificationAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        // onReceive returns as soon as the task is queued; all network and notification work
        // happens on the background thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                long currentTimeMillis = System.currentTimeMillis();
                // A null value means that source has not been set up, and its pass is skipped.
                String malUser = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_USER", null);
                String malPassword = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);
                String aniListToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                // Shared by both passes, so AniList ids follow the MyAnimeList ones. For example,
                // three MyAnimeList beans get ids 1 to 3, and the first AniList bean gets 4. Each
                // run starts again at 1, which is why the old notifications are cancelled first.
                int notificationId = 1;
                // Stays true unless the MyAnimeList pass has already cleared the old notifications
                boolean cancelPending = true;
                if (malUser != null && malPassword != null && Utils.isOnline(context) && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("setting_notification", false)) {
                    try {
                        ArrayList<NotificationBean> notifications = MyAnimeListProvider.getNotifications(context, malUser, malPassword);
                        // An empty result leaves the notifications from the last run on screen.
                        if (!notifications.isEmpty()) {
                            NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
                            // Cleared only once there is something new to show, so a failed or
                            // empty fetch does not wipe the previous batch.
                            notificationManager.cancelAll();
                            cancelPending = false;
                            Iterator<NotificationBean> it = notifications.iterator();
                            while (it.hasNext()) {
                                NotificationBean bean = it.next();
                                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Default");
                                PendingIntent pendingIntent;
                                // A bean with a link gets a tap action that opens the link with a
                                // VIEW intent. A null link, or any failure while building the
                                // intent, leaves the notification without one.
                                if (bean.link != null) {
                                    try {
                                        // Every bean uses request code 0, but the intents differ
                                        // in their data URI, so each link gets its own
                                        // PendingIntent.
                                        pendingIntent = PendingIntent.getActivity(context, 0, new Intent("android.intent.action.VIEW", Uri.parse(bean.link)), PendingIntent.FLAG_IMMUTABLE);
                                    } catch (Exception e) {
                                        e.getMessage();
                                        pendingIntent = null;
                                    }
                                } else {
                                    pendingIntent = null;
                                }
                                builder.setContentTitle(bean.title);
                                builder.setSmallIcon(R.drawable.ic_stat_notification);
                                builder.setWhen(System.currentTimeMillis());
                                builder.setContentText(bean.message);
                                builder.setTicker(bean.message);
                                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                                bigTextStyle.bigText(bean.message);
                                bigTextStyle.setBigContentTitle(bean.title);
                                builder.setStyle(bigTextStyle);
                                // setColor takes a packed ARGB int. Both passes use the same
                                // accent value.
                                builder.setColor(-4128768);
                                // 0 is the default priority.
                                builder.setPriority(0);
                                // Auto-cancel is set only together with a tap action, so a
                                // notification without a link stays until it is cleared.
                                if (pendingIntent != null) {
                                    builder.setContentIntent(pendingIntent);
                                    builder.setAutoCancel(true);
                                }
                                // Post-increment: this notification takes the current id, and the
                                // next one gets the id after it.
                                notificationManager.notify(notificationId++, builder.build());
                            }
                        }
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
                // The same three conditions are checked again, because the MyAnimeList pass may
                // have been skipped or may have failed.
                if (aniListToken != null && Utils.isOnline(context) && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("setting_notification", false)) {
                    try {
                        ArrayList<NotificationBean> notifications = AniListProvider.getNotifications(context, aniListToken);
                        if (!notifications.isEmpty()) {
                            NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
                            // Skipped when the MyAnimeList pass already cleared the old
                            // notifications, so its fresh ones are kept next to these.
                            if (cancelPending) {
                                notificationManager.cancelAll();
                            }
                            Iterator<NotificationBean> it = notifications.iterator();
                            while (it.hasNext()) {
                                NotificationBean bean = it.next();
                                // AniList notifications get no tap action and no auto-cancel.
                                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Default");
                                builder.setContentTitle(bean.title);
                                builder.setSmallIcon(R.drawable.ic_stat_notification);
                                builder.setWhen(System.currentTimeMillis());
                                builder.setContentText(bean.message);
                                builder.setTicker(bean.message);
                                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                                bigTextStyle.bigText(bean.message);
                                bigTextStyle.setBigContentTitle(bean.title);
                                builder.setStyle(bigTextStyle);
                                builder.setColor(-4128768);
                                builder.setPriority(0);
                                // Ids continue from where the MyAnimeList loop stopped.
                                notificationManager.notify(notificationId, builder.build());
                                notificationId++;
                            }
                        }
                        return null;
                    } catch (Exception e) {
                        e.getMessage();
                        return null;
                    }
                }
                return null;
            }
        }.execute(new Void[0]);
    }
}
