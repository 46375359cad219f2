package com.EvmeVan.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.UserNotification;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Schedules the local reminders of the UserNotification rows with AlarmManager: one weekly alarm
 * per enabled day of each notification whose local flag is set. The rows keep hour and minute in
 * GMT; the alarms fire at that moment in local time.
 */
public class LtgLocalNotification {
    public static final String ACTION_NOTIFY = "com.EvmeVan.notifications.NOTIFY";
    public static final String EXTRA_NOTIFICATION_TYPE = "notification_type";

    private static LtgLocalNotification instance;

    public static synchronized LtgLocalNotification getInstance() {
        if (instance == null)
            instance = new LtgLocalNotification();
        return instance;
    }

    public void scheduleAll() {
        for (UserNotification.NotificationType type : UserNotification.NotificationType.values())
            schedule(type);
    }

    /**
     * Cancels the type's alarms, then sets one for each enabled day when the notification is local.
     */
    public void schedule(UserNotification.NotificationType type) {
        cancel(type);

        UserNotification notification = UserNotification.table.getBy(type);
        if (notification.local.getValue() == null || !notification.local.getValue())
            return;

        Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        gmt.set(Calendar.HOUR_OF_DAY, notification.hour.getValue());
        gmt.set(Calendar.MINUTE, notification.minute.getValue());
        Calendar local = Calendar.getInstance();
        local.setTimeInMillis(gmt.getTimeInMillis());
        int localHour = local.get(Calendar.HOUR_OF_DAY);
        int localMinute = local.get(Calendar.MINUTE);

        AlarmManager alarmManager = getAlarmManager();
        for (int day : notification.getNotificationDays()) {
            Calendar time = Calendar.getInstance();
            time.set(Calendar.DAY_OF_WEEK, day);
            time.set(Calendar.HOUR_OF_DAY, localHour);
            time.set(Calendar.MINUTE, localMinute);
            time.set(Calendar.SECOND, 0);
            time.set(Calendar.MILLISECOND, 0);
            if (time.getTimeInMillis() <= System.currentTimeMillis())
                time.add(Calendar.WEEK_OF_YEAR, 1);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY * 7, getPendingIntent(type, day));
        }
    }

    public void cancelAll() {
        for (UserNotification.NotificationType type : UserNotification.NotificationType.values())
            cancel(type);
    }

    private void cancel(UserNotification.NotificationType type) {
        AlarmManager alarmManager = getAlarmManager();
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++)
            alarmManager.cancel(getPendingIntent(type, day));
    }

    private AlarmManager getAlarmManager() {
        return (AlarmManager) LtgApp.getInstance().getSystemService(Context.ALARM_SERVICE);
    }

    private PendingIntent getPendingIntent(UserNotification.NotificationType type, int day) {
        Context context = LtgApp.getInstance();
        Intent intent = new Intent(ACTION_NOTIFY);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_NOTIFICATION_TYPE, type.ordinal());
        return PendingIntent.getBroadcast(context, type.ordinal() * 10 + day, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
