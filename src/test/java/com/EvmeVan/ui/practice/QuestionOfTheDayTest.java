/*
 * Robolectric tests of the question-of-the-day flow, reached once from the list screen and once
 * from a local notification. The list row's click starts QuestionOfTheDayActivity, and answer()
 * drives that activity to its review intent. An Attempt row then ties the question's uuid to the
 * review's session uuid, which the solved row reopens. The notification test replays the posted
 * notification's intent through LoaderActivity and PreNotificationActivity, and checks that the
 * arrived-from-notification flag reaches both the question and its review.
 */
package com.EvmeVan.ui.practice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.EvmeVan.R;
import com.EvmeVan.app.LoaderActivity;
import com.EvmeVan.db.content.QuestionOfTheDay;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserNotification;
import com.EvmeVan.notifications.LocalNotificationReceiver;
import com.EvmeVan.notifications.LtgLocalNotification;
import com.EvmeVan.notifications.PreNotificationActivity;
import com.EvmeVan.ui.questionoftheday.QuestionOfTheDayActivity;
import com.EvmeVan.ui.questionoftheday.QuestionOfTheDayListActivity;
import com.EvmeVan.ui.questionoftheday.QuestionOfTheDayReviewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class QuestionOfTheDayTest extends PracticeTestCase {

    /**
     * Resource uri of the question both tests use, both to find its list row and to look it up in
     * QuestionOfTheDay.table by id.
     */
    private static final String FIRST = "/api/v1/questionoftheday/1/";

    /** The row of the question of the day in the list. */
    private static View row(ListView list, String resourceUri) {
        // Scans every adapter position for the matching resource_uri. Passing a null convertView
        // to getView builds a fresh row each call, so a second call shows what the adapter binds
        // at that moment.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (resourceUri.equals(((QuestionOfTheDay) list.getAdapter().getItem(i)).resource_uri.getValue()))
                return list.getAdapter().getView(i, null, list);
        // A missing question fails the test with its uri rather than returning null.
        throw new AssertionError("no row for " + resourceUri);
    }

    private static int indicator(View row) {
        // The shadow reports which drawable resource the indicator image was created from, so
        // tests compare it with R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(R.id.question_indicator)).getDrawable()).getCreatedFromResId();
    }

    /** Opens the question, answers its first choice and submits; returns the review's intent. */
    private static Intent answer(Intent questionIntent) throws Exception {
        // Steps run in a fixed order: set up the activity, let 4000 ms pass, wait for the first
        // page, select choice 0 and press finish. The activity finishes only after that, and its
        // next started intent is the review.
        QuestionOfTheDayActivity activity = Robolectric.buildActivity(QuestionOfTheDayActivity.class, questionIntent).setup().get();
        advance(4000);
        pageLoads(activity.questionViews.get(0));
        page(activity.questionViews.get(0)).selectAnswer(0);
        activity.findViewById(R.id.finish_practice_button).performClick();
        // Reading the started intent before the activity is finishing could miss the review's
        // start.
        waitFor(activity::isFinishing);
        return nextStartedActivity(activity);
    }

    @Test
    public void answerTheQuestionOfTheDayFromTheListThenReviewIt() throws Exception {
        User user = User.singleton.get();
        user.creation_date.set("2026-12-01T00:00:00");
        User.singleton.save(false);
        // The list is built only after the user row is saved, so it is created with that state
        // already stored.
        QuestionOfTheDayListActivity list = Robolectric.buildActivity(QuestionOfTheDayListActivity.class).setup().get();
        ListView listView = list.findViewById(R.id.question_of_the_day_list);
        View row = row(listView, FIRST);
        // An unanswered question shows the small arrow.
        assertEquals(R.drawable.small_arrow, indicator(row));

        row.performClick();
        Intent question = nextStartedActivity(list);
        assertEquals(QuestionOfTheDayActivity.class.getName(), question.getComponent().getClassName());
        Intent review = answer(question);
        assertEquals(QuestionOfTheDayReviewActivity.class.getName(), review.getComponent().getClassName());
        // get(0) fails if no attempt carries the question's uuid as source_uuid, so this lookup
        // also checks that an attempt was stored.
        Attempt attempt = Attempt.table.getBy(Attempt.table.getFields().source_uuid, QuestionOfTheDay.table.getById(FIRST).uuid.getValue()).get(0);
        assertEquals(Attempt.AttemptSourceType.QuestionOfTheDay.ordinal(), (int) attempt.source_type.getValue());
        assertEquals(attempt.source_session_uuid.getValue(), review.getStringExtra("extra_session_uuid"));
        // The review runs through setup only so that it starts without error; nothing on it is
        // asserted.
        Robolectric.buildActivity(QuestionOfTheDayReviewActivity.class, review).setup();

        // back on the list, the row is solved and opens the same review
        row = row(listView, FIRST);
        // After answering, the same question's row binds the answered drawable.
        assertEquals(R.drawable.answered, indicator(row));
        row.performClick();
        // The solved row opens a review for the same session uuid as the first one.
        assertEquals(review.getStringExtra("extra_session_uuid"), nextStartedActivity(list).getStringExtra("extra_session_uuid"));
    }

    @Test
    public void theNotificationOpensTodaysQuestionThroughTheLoader() throws Exception {
        // a user past the onboarding; the first question is today's
        User.singleton.get().is_done_onboarding.set(true);
        User.singleton.get().client_creation_date.set("2026-01-01T00:00:00.000Z");
        User.singleton.save(false);
        QuestionOfTheDay today = QuestionOfTheDay.table.getById(FIRST);
        // Today's date from the device clock in yyyy-MM-dd form makes this question the day's
        // question once it is written back.
        today.date.set(new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime()));
        QuestionOfTheDay.table.add(today, false);
        Context context = RuntimeEnvironment.getApplication();
        new LocalNotificationReceiver().onReceive(context, new Intent()
                .putExtra(LtgLocalNotification.EXTRA_NOTIFICATION_TYPE, UserNotification.NotificationType.QOD.ordinal()));
        // get(0) fails if the receiver posted nothing.
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // The pending intent's saved intent is what a tap on the notification would send.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();

        // when the local data is due an update, the tap goes through the loader, which hands
        // it back to the routing screen
        Activity loader = Robolectric.buildActivity(LoaderActivity.class, new Intent(tap)
                .setClass(context, LoaderActivity.class).putExtra(LoaderActivity.FROM_NOTIFICATION_ARGUMENT, true)).setup().get();
        // The loader is built from a copy of the tap intent, retargeted at LoaderActivity and
        // marked as coming from a notification. The test then waits for the activity the loader
        // starts.
        Intent handed = awaitNextStartedActivity(loader);
        assertEquals(PreNotificationActivity.class.getName(), handed.getComponent().getClassName());
        Activity pre = Robolectric.buildActivity(PreNotificationActivity.class, handed).setup().get();
        // Lets 600 ms pass before reading what the routing screen started.
        advance(600);
        Intent next = nextStartedActivity(pre);
        assertEquals(QuestionOfTheDayActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(QuestionOfTheDayActivity.EXTRA_ARRIVED_FROM_NOTIFICATION, false));
        Intent review = answer(next);
        // The flag from the notification is carried on from the question activity to its review
        // intent.
        assertTrue(review.getBooleanExtra(QuestionOfTheDayActivity.EXTRA_ARRIVED_FROM_NOTIFICATION, false));
        assertNotNull(review.getStringExtra("extra_session_uuid"));
    }
}
