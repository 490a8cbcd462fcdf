/*
 * On boot completion, schedules a repeating, inexact alarm that broadcasts to
 * NotificationAlarmReceiver about every two hours, with the first run due right away.
 */
package net.melvono.kamuy.broadcastreceiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class DeviceBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && "android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            createNotificationAlarmReceiver(context);
        }
    }

    public static void createNotificationAlarmReceiver(Context context) {
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, new Intent(context, NotificationAlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(System.currentTimeMillis());
        AlarmManager alarmManager = (AlarmManager) context.getSystemService("alarm");
        // Type 0 is RTC_WAKEUP, so the alarm can wake the device, and 7200000 ms is two hours.
        // Setting an alarm again with an equal PendingIntent replaces the earlier one instead of
        // adding a second.
        alarmManager.setInexactRepeating(0, instance.getTimeInMillis(), 7200000, broadcast);
    }
}
