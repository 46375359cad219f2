/*
 * Checks the study reminder screen end to end under Robolectric. A logged-in user with loaded
 * content toggles Monday, makes sure reminders are local, and saves. The saved reminder row must
 * then hold the flipped Monday flag, and the alarm manager must hold one alarm per notification
 * day. One of those alarms is delivered by hand to the broadcast receiver, and the notification it
 * posts must open the pre-notification screen.
 */
package com.EvmeVan.ui.studyreminders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.EvmeVan.LtgTestCase;
import com.EvmeVan.R;
import com.EvmeVan.db.user.UserNotification;
import com.EvmeVan.notifications.LocalNotificationReceiver;
import com.EvmeVan.notifications.PreNotificationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class StudyRemindersActivityTest extends LtgTestCase {

    @Test
    public void savedReminderDaysAreScheduledAndTheAlarmPostsANotificationOpeningTheApp() throws Exception {
        logIn("ann@mail.example");
        loadContent();
        StudyRemindersActivity activity = Robolectric.buildActivity(StudyRemindersActivity.class).setup().get();
        UserNotification before = UserNotification.table.getBy(UserNotification.NotificationType.Reminder);
        // Read before the click so the assertion holds whichever value the content starts with:
        // true before means false after.
        boolean monday = before.monday.getValue();
        activity.findViewById(R.id.monday).performClick();
        // Clicked only when local reminders are off, so that after saving, local is expected to be
        // true either way.
        if (!before.local.getValue())
            activity.findViewById(R.id.text_button).performClick();
        activity.findViewById(R.id.save_button).performClick();
        // Lets the save finish before the row and alarms are read.
        idle();

        UserNotification saved = UserNotification.table.getBy(UserNotification.NotificationType.Reminder);
        assertEquals(!monday, saved.monday.getValue());
        assertTrue(saved.local.getValue());
        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // One scheduled alarm is expected per chosen day.
        assertEquals(saved.getNotificationDays().size(), alarms.getScheduledAlarms().size());

        // Robolectric records alarms without firing them, so the next alarm's saved broadcast
        // intent is handed straight to the receiver.
        Intent broadcast = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        new LocalNotificationReceiver().onReceive(context, broadcast);
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // The notification's content intent must target the pre-notification screen.
        assertEquals(PreNotificationActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
