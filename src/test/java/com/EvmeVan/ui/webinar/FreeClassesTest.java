/*
 * Tests the free-classes tab of WebinarActivity against webinarServer, which serves the webinar
 * list and records registrations. Each test opens the activity and waits for the progress layout
 * to go away. It then reads the WebinarLayout's data and the rows of its RecyclerView. An enrol
 * click is checked on the server's registrant list and in the row's button text and seat count.
 * The first test uses the server's data file as it stands; the others clear it and add webinars
 * timed relative to now, to reach the join window, the title-metadata rule and the error view.
 */
package com.EvmeVan.ui.webinar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.ui.webinar.data.Webinar;
import com.EvmeVan.ui.webinar.view.WebinarLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class FreeClassesTest extends WebinarTestCase {
    /**
     * Id of the Ratios webinar, used to look up its registrants on the server.
     */
    private static final String RATIOS = "5081452735217316099";

    /**
     * Starts the activity on the free-webinar tab with the banner as its source; setup() creates,
     * starts and resumes it.
     */
    private WebinarActivity openFreeClasses() {
        return Robolectric.buildActivity(WebinarActivity.class, WebinarActivity.newInstance(LtgApp.getInstance(),
                WebinarActivity.getFREE_WEBINAR_TAB(), WebinarActivity.getSOURCE_BANNER())).setup().get();
    }

    /**
     * Rows are bound asynchronously, so this waits until the adapter position has a view holder.
     * The cast assumes that the layout's first child is the RecyclerView.
     */
    private static View row(WebinarActivity activity, int position) throws Exception {
        RecyclerView list = (RecyclerView) ((WebinarLayout) activity.findViewById(R.id.webinar_layout)).getChildAt(0);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theUpcomingFreeClassesAreListedInTheUsersZoneAndTheUserEnrolsAndUnEnrols() throws Exception {
        WebinarActivity activity = openFreeClasses();
        waitFor(() -> activity.findViewById(R.id.progress_layout).getVisibility() == View.GONE);

        // only the free classes of this app's test; the course, the other test's, the rehearsal
        // and the one without metadata are left out
        List<String> ids = new ArrayList<>();
        for (Webinar w : ((WebinarLayout) activity.findViewById(R.id.webinar_layout)).getWebinars()) ids.add(w.getId());
        // The order is part of the assertion: the ids must come in the order the layout holds its
        // webinars.
        assertEquals(Arrays.asList(RATIOS, "6126364912834710275", "7284019336650123779"), ids);

        // the data file starts it in two days at 17:00 UTC
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        start.add(Calendar.DAY_OF_MONTH, 2);
        start.set(Calendar.HOUR_OF_DAY, 17);
        start.set(Calendar.MINUTE, 0);
        // The expected text formats the same instant in USER_ZONE with the default locale and then
        // appends " PST". For example, 17:00 UTC appears as 9:00 AM while the zone is at UTC−8.
        // Seconds and milliseconds are left at the current time, which the minute-level pattern
        // never shows.
        SimpleDateFormat pacific = new SimpleDateFormat("EEE, MMM d h:mm a", Locale.getDefault());
        pacific.setTimeZone(USER_ZONE);
        View row = row(activity, 0);
        assertEquals("Ratios, Rates and Mixtures", text(row, R.id.webinar_title).trim());
        assertEquals(pacific.format(start.getTime()) + " PST", text(row, R.id.date));
        // The seat count drops by one for each registrant: 50 here, then 49 after enrolling.
        assertEquals("50 seats left", text(row, R.id.left_seats));
        assertEquals("Enroll", text(row, R.id.enroll));

        row.findViewById(R.id.enroll).performClick();
        // Enrolment reaches the server asynchronously, so the test polls until there is exactly
        // one registrant. It then checks the registrant's email and first name, which setup stored
        // on the user, and an empty phone.
        waitFor(() -> webinarServer.getRegistrants(RATIOS).size() == 1);
        JSONObject registrant = webinarServer.getRegistrants(RATIOS).get(0);
        assertEquals(EMAIL, registrant.getString("email"));
        assertEquals("Ann", registrant.getString("firstName"));
        assertEquals("", registrant.getString("phone"));
        // The row is looked up again on every poll, so the check always reads whatever view
        // currently holds position 0.
        waitFor(() -> text(row(activity, 0), R.id.enroll).equals("Cancel enrollment"));
        Webinar ratios = ((WebinarLayout) activity.findViewById(R.id.webinar_layout)).getWebinars().get(0);
        // The Webinar held by the layout takes the joinUrl the server issued, and after cancelling
        // it holds null again.
        assertEquals(registrant.getString("joinUrl"), ratios.getJoinUrl());
        assertEquals("49 seats left", text(row(activity, 0), R.id.left_seats));

        // A second click on the same button cancels the enrolment.
        row(activity, 0).findViewById(R.id.enroll).performClick();
        waitFor(() -> webinarServer.getRegistrants(RATIOS).isEmpty());
        waitFor(() -> text(row(activity, 0), R.id.enroll).equals("Enroll"));
        assertNull(ratios.getJoinUrl());
    }

    @Test
    public void aClassTheUserIsEnrolledInOpensItsJoinLinkOnceInSession() throws Exception {
        // Webinar 42 starts in 5 minutes and lasts an hour, and 43 starts in 7 days. The user is
        // registered in both and a second person only in 42, so 42 has two registrants.
        long now = System.currentTimeMillis();
        webinarServer.clearWebinars();
        webinarServer.addWebinar("42", "Last-minute Review [GRE-0-2-32]", "Bring questions.",
                Collections.singletonList(new long[]{now + 5 * 60_000, now + 65 * 60_000}));
        webinarServer.addWebinar("43", "Next Week [GRE-0-2-32]", "Bring questions.",
                Collections.singletonList(new long[]{now + 7 * 86_400_000L, now + 7 * 86_400_000L + 3_600_000}));
        String joinUrl = webinarServer.register("42", "Ann", "Lee", EMAIL).getString("joinUrl");
        webinarServer.register("42", "Bo", "Kim", "bo@example.com");
        webinarServer.register("43", "Ann", "Lee", EMAIL);

        WebinarActivity activity = openFreeClasses();
        waitFor(() -> activity.findViewById(R.id.progress_layout).getVisibility() == View.GONE);

        // registered, starting within 15 minutes: join; registered later: cancel
        assertEquals("48 seats left", text(row(activity, 0), R.id.left_seats));
        // 48 seats left with two registrants is consistent with the 50-to-49 drop of one per
        // registrant in the first test. A registered class starting within 15 minutes shows "Join
        // now", while the later one still offers cancelling.
        assertEquals("Join now", text(row(activity, 0), R.id.enroll));
        assertEquals("Cancel enrollment", text(row(activity, 1), R.id.enroll));
        row(activity, 0).findViewById(R.id.enroll).performClick();
        // Clicking "Join now" must start an ACTION_VIEW intent whose data is the joinUrl that was
        // returned when the user registered for 42.
        Intent join = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, join.getAction());
        assertEquals(joinUrl, join.getDataString());
    }

    @Test
    public void aTitleWithABracketButNoMetadataLeavesTheOtherClassesListed() throws Exception {
        // Both classes start two days ahead, so both are upcoming; only the bracketed tag in the
        // title differs.
        long start = System.currentTimeMillis() + 2 * 86_400_000L;
        webinarServer.clearWebinars();
        webinarServer.addWebinar("44", "Q&A [live]", "Bring questions.",
                Collections.singletonList(new long[]{start, start + 3_600_000}));
        webinarServer.addWebinar("45", "Geometry [GRE-0-1-32]", "Bring questions.",
                Collections.singletonList(new long[]{start, start + 3_600_000}));
        WebinarActivity activity = openFreeClasses();
        waitFor(() -> activity.findViewById(R.id.progress_layout).getVisibility() == View.GONE);

        // The error view stays hidden, so a tag without metadata drops only that class and the
        // load goes on. Geometry becomes row 0, and its shown title has the bracketed tag removed.
        assertEquals(View.GONE, activity.findViewById(R.id.webinar_error).getVisibility());
        assertEquals("Geometry", text(row(activity, 0), R.id.webinar_title).trim());
    }

    @Test
    public void noClassesOrAFailedRequestShowTheErrorView() throws Exception {
        webinarServer.clearWebinars();
        WebinarActivity empty = openFreeClasses();
        // An empty webinar list shows the error view and hides the progress layout.
        waitFor(() -> empty.findViewById(R.id.webinar_error).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, empty.findViewById(R.id.progress_layout).getVisibility());

        // Stopping the server makes the list request fail. The error view then shows, and the
        // layout holds no webinars.
        webinarServer.stop();
        WebinarActivity failed = openFreeClasses();
        waitFor(() -> failed.findViewById(R.id.webinar_error).getVisibility() == View.VISIBLE);
        assertTrue(((WebinarLayout) failed.findViewById(R.id.webinar_layout)).getWebinars().isEmpty());
    }
}
