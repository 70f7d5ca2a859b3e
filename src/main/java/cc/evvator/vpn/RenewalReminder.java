/*
 * Reminds the user to renew the subscription one day before it expires. schedule() sets the alarm
 * from the saved expiry; the alarm comes back here and posts a notification that opens the main
 * screen.
 */
package cc.evvator.vpn;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class RenewalReminder extends BroadcastReceiver {
    private static final long DAY = 24L * 60L * 60L * 1000L;
    private static final int NOTICE = 22;
    private static final String CHANNEL = "renewal";

    /**
     * Without a saved subscription, with an expired one or without a future expiry the alarm is
     * cancelled.
     */
    static void schedule(Context context) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        PendingIntent alarm = PendingIntent.getBroadcast(context, 0, new Intent(context, RenewalReminder.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        long expiresAt;
        try {
            var profiles = Profiles.load(context);
            expiresAt = profiles.optBoolean("expired") ? -1 : Profiles.expiry(profiles) * 1000L;
        } catch (Exception missing) {
            expiresAt = -1;
        }
        if (expiresAt <= System.currentTimeMillis()) alarms.cancel(alarm);
        else alarms.set(AlarmManager.RTC_WAKEUP, expiresAt - DAY, alarm);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notifications.createNotificationChannel(
                    new NotificationChannel(CHANNEL, "Продление подписки", NotificationManager.IMPORTANCE_DEFAULT));
        }
        PendingIntent main = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        notifications.notify(NOTICE, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context))
                .setContentTitle("EVVATOR")
                .setContentText("Подписка заканчивается через сутки. Продли её, чтобы VPN не отключился.")
                .setSmallIcon(android.R.drawable.ic_lock_lock).setAutoCancel(true).setContentIntent(main)
                .build());
    }
}
