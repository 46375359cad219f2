package com.EvmeVan.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.EvmeVan.R;
import com.EvmeVan.db.content.QuestionOfTheDay;
import com.EvmeVan.db.user.UserNotification;
import com.EvmeVan.ui.questionoftheday.QuestionOfTheDayActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Posts the notification of an alarm set by LtgLocalNotification. A tap opens
 * PreNotificationActivity, which routes on the extras: today's question of the day for a QOD
 * alarm, the dashboard for a study reminder. A QOD alarm with no question dated today posts
 * nothing.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "reminders";

    @Override
    public void onReceive(Context context, Intent intent) {
        int typeIndex = intent.getIntExtra(LtgLocalNotification.EXTRA_NOTIFICATION_TYPE, -1);
        if (typeIndex < 0 || typeIndex >= UserNotification.NotificationType.values().length)
            return;
        UserNotification.NotificationType type = UserNotification.NotificationType.values()[typeIndex];

        Intent openIntent = new Intent(context, PreNotificationActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String title;
        String text;
        if (type == UserNotification.NotificationType.QOD) {
            // Dates are stored as yyyy-MM-dd, and today is taken in the device's time zone, as
            // the question of the day list does.
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
            ArrayList<QuestionOfTheDay> questions = QuestionOfTheDay.table.getBy(QuestionOfTheDay.table.getFields().date, today);
            if (questions == null || questions.isEmpty())
                return;
            QuestionOfTheDay questionOfTheDay = questions.get(0);
            openIntent.putExtra(QuestionOfTheDayActivity.EXTRA_QUESTION_OF_THE_DAY, questionOfTheDay);
            openIntent.putExtra(QuestionOfTheDayActivity.EXTRA_ARRIVED_FROM_NOTIFICATION, true);
            title = context.getString(R.string.question_of_the_day);
            text = TextUtils.isEmpty(questionOfTheDay.intro.getValue())
                    ? context.getString(R.string.notification_qotd_text) : questionOfTheDay.intro.getValue();
        } else {
            title = context.getString(R.string.app_name);
            text = context.getString(R.string.notification_reminder_text);
        }

        PendingIntent contentIntent = PendingIntent.getActivity(context, type.ordinal(), openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notifications), NotificationManager.IMPORTANCE_DEFAULT));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        notificationManager.notify(type.ordinal(), builder.build());
    }
}
