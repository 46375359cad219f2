/*
 * Checks the tutor screens against fixture content and the stub server, with the device placed at
 * a fixed location and given a US SIM. The shadow stands in for the fused location provider's
 * last-location call, and tests call onConnected themselves to start the location work. The tests
 * cover the list's featured pager and distance-sorted rows, and connecting to a tutor by code
 * along with the popup's refusals. They also cover the profile's visit and contact requests, the
 * list without a location, and the connection card closing after a trip through the background.
 */
package com.EvmeVan.ui.tutors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.EvmeVan.LtgTestCase;
import com.EvmeVan.R;
import com.EvmeVan.db.content.Tutor;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserTutorConnection;
import com.EvmeVan.ui.view.LtgViewPager;
import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/**
 * Robolectric has no Play services: the location client fails to connect. Each test calls
 * onConnected as Play services would, and the fused location provider reports lastLocation.
 */
@Config(shadows = TutorsTest.ShadowFusedLocationProvider.class,
        instrumentedPackages = "com.google.android.gms.internal.location")
public class TutorsTest extends LtgTestCase {
    /**
     * The connect code given to every tutor built by tutor(). It has nine digits, the length the
     * popup requires.
     */
    private static final String CODE = "100200300";

    /** Play services' fused location provider (version 15.0.1). */
    @Implements(className = "com.google.android.gms.internal.location.zzq")
    public static class ShadowFusedLocationProvider {
        static Location lastLocation;

        @Implementation
        public Location getLastLocation(GoogleApiClient client) {
            return lastLocation;
        }
    }

    @Before
    public void inBostonWithContent() throws Exception {
        Location boston = new Location("fused");
        boston.setLatitude(42.3601);
        boston.setLongitude(-71.0589);
        ShadowFusedLocationProvider.lastLocation = boston;
        // A US SIM makes distances show in miles, and a "de" SIM switches them to kilometres.
        setSimCountry("us");
        // Loads the fixture content, whose tutors include the featured one and the regular tutor
        // that the tests find in the list.
        loadContent();
    }

    private static void setSimCountry(String country) {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimCountryIso(country);
    }

    /**
     * Builds a tutor in the server's JSON form: active, approved, not featured and carrying CODE.
     * The id sets resource_uri, which becomes the local tutor id.
     */
    private static JSONObject tutor(int id, String firstName, String city, double latitude, double longitude) throws Exception {
        return new JSONObject().put("resource_uri", "/api/v1/tutor/" + id + "/").put("first_name", firstName)
                .put("last_name", "Doe").put("city", city).put("country", "USA").put("speciality", "GRE")
                .put("rate", "50").put("description", "").put("avatar", "").put("video_url", "")
                .put("latitude", String.valueOf(latitude)).put("longitude", String.valueOf(longitude))
                .put("connect_code", CODE).put("tutor_groups", false).put("is_featured", false)
                .put("is_active", true).put("is_approved", true);
    }

    /** The tutors list, opened from the menu and told its location. */
    private static TutorListActivity openList() {
        TutorListActivity list = Robolectric.buildActivity(TutorListActivity.class).setup().get();
        idle();
        // Called after idle(), once the activity's start-up work has run. It starts the location
        // lookup that sorts the list by distance.
        list.onConnected(null);
        return list;
    }

    private static View row(TutorListActivity list, int position) {
        ListView tutors = (ListView) list.findViewById(R.id.regular_tutors);
        // Binds a fresh row view on each call, so the row reflects any setting changed since the
        // last call.
        return tutors.getAdapter().getView(position, null, tutors);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Opens the connect popup from the action bar button and sends the code. */
    private static PopupWindow connect(TutorListActivity list, String code) {
        // The connect button is the action bar's custom view.
        View button = list.getActionBar().getCustomView();
        button.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // When the first click leaves the latest popup hidden, as when one from an earlier call
        // was still open, a second click shows it. Each call therefore works on an open popup.
        if (!popup.isShowing()) {
            button.performClick();
        }
        View content = popup.getContentView();
        ((EditText) content.findViewById(R.id.tutor_enter_code)).setText(code);
        // A code that is too short leaves connect disabled, so the click is skipped and the
        // popup's own error is read.
        if (content.findViewById(R.id.tutor_connect).isEnabled()) {
            content.findViewById(R.id.tutor_connect).performClick();
        }
        return popup;
    }

    private static String errorOf(PopupWindow popup) throws Exception {
        View content = popup.getContentView();
        // Waits until the request has ended, which re-enables connect, or until an error is
        // showing. The error text is read in either case.
        waitFor(() -> content.findViewById(R.id.tutor_connect).isEnabled()
                || content.findViewById(R.id.error_text).getVisibility() == View.VISIBLE);
        return text(content, R.id.error_text);
    }

    @Test
    public void theListShowsTheFeaturedTutorAndTheOthersByDistanceInMilesOrKilometres() throws Exception {
        // Adds a New York tutor to the local table. New York lies nearer the set location than
        // Toronto, so that tutor sorts first.
        Tutor.table.addAll(Tutor.table.createElements(new JSONArray().put(tutor(3, "Nora", "New York", 40.7128, -74.006))), false);

        TutorListActivity list = openList();
        // The loading indicator is hidden once the location has been handled.
        assertEquals(View.GONE, list.findViewById(R.id.tutors_loading_progress).getVisibility());
        LtgViewPager featured = (LtgViewPager) list.findViewById(R.id.featured_tutors);
        assertEquals(1, featured.getAdapter().getCount());
        // The pager holds only the fixture's featured tutor.
        assertEquals("Dana Whitfield", text(featured.getChildAt(0), R.id.name));

        assertEquals(2, ((ListView) list.findViewById(R.id.regular_tutors)).getAdapter().getCount());
        assertEquals("Nora Doe", text(row(list, 0), R.id.name));
        assertEquals("Ravi Menon", text(row(list, 1), R.id.name));
        assertEquals("Toronto, Canada", text(row(list, 1), R.id.place));
        // From the set location, Toronto falls between 400 and 499.9 miles. With the SIM switched
        // and the row rebound, the same distance reads 600 to 699.9 km, since one mile is about
        // 1.609 km.
        assertTrue(text(row(list, 1), R.id.distance).matches("4\\d\\d(\\.\\d)? mi"));
        setSimCountry("de");
        assertTrue(text(row(list, 1), R.id.distance).matches("6\\d\\d(\\.\\d)? km"));
    }

    @Test
    public void aCodeConnectsTheTutorWithASyncedConnectionAndTheListMarksIt() throws Exception {
        // Logged in, so the new connection can sync to the server.
        logIn("ann@example.com");
        int userId = server.getUserId("ann@example.com");
        // Put on the server, so the code lookup finds it there.
        server.putRow("tutor", tutor(3, "Nora", "New York", 40.7128, -74.006));
        TutorListActivity list = openList();

        connect(list, CODE);
        // The connection card fragment appears once the connection has been made.
        waitFor(() -> list.getFragmentManager().findFragmentByTag("connection") != null);
        UserTutorConnection connection = UserTutorConnection.table.getAll().get(0);
        assertEquals("/api/v1/tutor/3/", connection.tutor.getId());
        assertEquals(CODE, connection.connect_code.getValue());
        List<JSONObject> synced = server.getRows("usertutorconnection", userId);
        assertEquals(1, synced.size());
        assertEquals(CODE, synced.get(0).getString("connect_code"));

        DialogFragment card = (DialogFragment) list.getFragmentManager().findFragmentByTag("connection");
        assertEquals(list.getString(R.string.connection_dialog_text, "Nora"), text(card.getView(), R.id.tutor_connection_text));
        assertEquals("Nora Doe", text(row(list, 0), R.id.name));
        // Only the connected tutor's row shows the connect icon.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.connect_icon).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.connect_icon).getVisibility());
    }

    @Test
    public void theConnectPopupRefusesShortUnknownInactiveAndRepeatedCodesAndAFailedSync() throws Exception {
        // An inactive tutor with its own code, used to reach the inactive-tutor refusal.
        JSONObject inactive = tutor(4, "Omar", "Boston", 42.36, -71.06).put("connect_code", "999888777").put("is_active", false);
        server.putRow("tutor", inactive);
        server.putRow("tutor", tutor(3, "Nora", "New York", 40.7128, -74.006));
        TutorListActivity list = openList();

        // a six-digit code is under the popup's minimum
        PopupWindow popup = connect(list, "482913");
        // The error names nine as the minimum length, and connect stays disabled.
        assertEquals(list.getString(R.string.minimum_error_message, 9), errorOf(popup));
        assertFalse(popup.getContentView().findViewById(R.id.tutor_connect).isEnabled());

        // A nine-digit code that no tutor has.
        assertEquals(list.getString(R.string.no_tutor), errorOf(connect(list, "000000000")));
        // The inactive tutor's code is found but refused.
        assertEquals(list.getString(R.string.tutor_no_longer_active), errorOf(connect(list, "999888777")));

        // not logged in: the server refuses the connection, which is then dropped
        assertEquals(list.getString(R.string.social_network_failed_text), errorOf(connect(list, CODE)));
        assertEquals(0, UserTutorConnection.table.getAll().size());

        logIn("ann@example.com");
        connect(list, CODE);
        // Once logged in, the same code succeeds, and the popup closes after the connection is
        // saved.
        waitFor(() -> UserTutorConnection.table.getAll().size() == 1 && !popup.isShowing());
        // The same code again is refused because the connection already exists.
        assertEquals(list.getString(R.string.tutor_already), errorOf(connect(list, CODE)));
    }

    @Test
    public void aTutorsProfileRecordsTheVisitAndContactMeSendsTutorContact() throws Exception {
        logIn("ann@example.com");
        int userId = server.getUserId("ann@example.com");
        TutorListActivity list = openList();
        // With no tutors added, position 0 is the fixture's regular tutor.
        View ravi = row(list, 0);
        String distance = text(ravi, R.id.distance);
        ravi.performClick();
        Intent profile = shadowOf(list).getNextStartedActivity();
        // The row starts the profile with the tutor's resource id.
        assertEquals("/api/v1/tutor/2/", profile.getStringExtra(TutorActivity.EXTRA_TUTOR_ID));

        TutorActivity tutor = Robolectric.buildActivity(TutorActivity.class, profile).setup().get();
        assertEquals("Ravi Menon", text(tutor, R.id.name));
        // The profile must show the same distance as the list row.
        assertEquals(distance, text(tutor, R.id.distance));
        // The rate resource is formatted with the tutor's rate and given a dollar sign in front.
        assertEquals("$" + tutor.getString(R.string.tutor_rate, "55"), text(tutor, R.id.rate));
        // Opening the profile stores the visited tutor on the user at once; the server copy
        // follows after sync.
        assertEquals("/api/v1/tutor/2/", User.singleton.get().tutor_visited.getValue());
        waitFor(() -> "/api/v1/tutor/2/".equals(server.getRows("user", userId).get(0).optString("tutor_visited")));

        // Opens a confirmation dialog, whose positive button sends the contact request.
        tutor.contactTutor(null);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> tutor.getString(R.string.contact_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.getTutorContacts().size());
        assertEquals("/api/v1/tutor/2/", server.getTutorContacts().get(0).getString("tutor"));
        // A successful contact also records the tutor and the date on the user.
        assertNotNull(User.singleton.get().tutor_contacted_date.getValue());
        assertEquals("/api/v1/tutor/2/", User.singleton.get().tutor_contacted.getValue());
    }

    @Test
    public void theListIsShownWhenTheLocationClientFailsToConnect() throws Exception {
        // No onConnected call is made here. Without Play services the client fails to connect, and
        // the list must still load and show its tutors.
        TutorListActivity list = Robolectric.buildActivity(TutorListActivity.class).setup().get();
        idle();
        assertEquals(View.GONE, list.findViewById(R.id.tutors_loading_progress).getVisibility());
        assertEquals("Ravi Menon", text(row(list, 0), R.id.name));
    }

    @Test
    public void theConnectionCardClosesItselfAfterTheListComesBackFromTheBackground() throws Exception {
        ActivityController<TutorListActivity> controller = Robolectric.buildActivity(TutorListActivity.class).setup();
        TutorListActivity list = controller.get();
        // Opens the connection card directly for the first non-featured tutor.
        list.onConnect(Tutor.table.getBy(Tutor.table.getFields().is_featured, false).get(0));
        idle();
        // Sends the list to the background with its state saved.
        controller.pause().stop().saveInstanceState(new Bundle());
        // Five seconds pass in the background, and the card must still be there on return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        controller.start().resume();
        assertNotNull(list.getFragmentManager().findFragmentByTag("connection"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Within five seconds of returning, the card has closed itself.
        assertNull(list.getFragmentManager().findFragmentByTag("connection"));
    }
}
