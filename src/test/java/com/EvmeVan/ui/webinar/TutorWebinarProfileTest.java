/*
 * Builds the profile screen for the tutor with id 1 from the webinars the API returns. The test
 * then checks the header, the list and the live-class entry, enrols in one listed class and
 * follows the live class. The webinars are fetched on the test thread with
 * getWebinars(true).blockingFirst(), filtered by tutor id and passed in through newTutorProfile.
 * The screen receives three webinars but lists two; the third appears as the live course.
 */
package com.EvmeVan.ui.webinar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.ui.webinar.data.Webinar;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class TutorWebinarProfileTest extends WebinarTestCase {

    /**
     * Reads a TextView child's text; an id that is missing or not a TextView throws here.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void aTutorsProfileListsTheTutorsClassesAndEnrolsFromThere() throws Exception {
        // the tutor's webinars, as the webinar screen fetches them
        List<Webinar> dana = new ArrayList<>();
        // blockingFirst waits for the first list the API emits. Webinars without a tutor are
        // skipped before tutor.id is read.
        for (Webinar w : WebinarFactory.INSTANCE.getWebinarApi().getWebinars(true).blockingFirst())
            if (w.getTutor() != null && w.getTutor().id.getValue() == 1) dana.add(w);
        assertEquals(3, dana.size());

        TutorWebinarProfileActivity activity = Robolectric.buildActivity(TutorWebinarProfileActivity.class,
                TutorWebinarProfileActivity.newTutorProfile(LtgApp.getInstance(), dana)).setup().get();

        assertEquals("Dana Whitfield", activity.getActionBar().getTitle().toString());
        assertEquals("Dana Whitfield has coached GRE quant for eight years.", text(activity.getWindow().getDecorView(), R.id.tutorSubtitle));
        // the free classes in the list, the course as the live class
        RecyclerView list = activity.findViewById(R.id.webinar_list);
        // Children appear only after layout, so the test polls until there are two. getChildAt
        // only indexes attached rows, so both rows must fit on screen.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("Ratios, Rates and Mixtures", text(list.getChildAt(0), R.id.webinar_title).trim());
        assertEquals("Geometry Without Fear", text(list.getChildAt(1), R.id.webinar_title).trim());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.liveClass).getVisibility());
        assertEquals("GRE Quant Live Course", text(activity.getWindow().getDecorView(), R.id.className).trim());

        // Enrolling from the second row (Geometry) must register with the server and change only
        // that row's button; the first row keeps "Enroll".
        list.getChildAt(1).findViewById(R.id.enroll).performClick();
        waitFor(() -> webinarServer.getRegistrants("7284019336650123779").size() == 1);
        waitFor(() -> text(list.getChildAt(1), R.id.enroll).equals("Cancel enrollment"));
        assertEquals("Enroll", text(list.getChildAt(0), R.id.enroll));

        // the live class opens the online-course tab of the webinar screen
        activity.findViewById(R.id.liveClass).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(activity, WebinarActivity.class), next.getComponent());
        // The tab must arrive in the "selected_tab" extra; -1 is only the fallback the test uses
        // when the extra is absent.
        assertEquals(WebinarActivity.getONLINE_COURSE_TAB(), next.getIntExtra("selected_tab", -1));
    }
}
