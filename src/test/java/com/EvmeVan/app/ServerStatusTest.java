/*
 * These tests cover how the app answers the server's status. A version the server does not support
 * brings up the "update version" fragment. A supported version goes on to download data. The
 * maintenance probe shows the maintenance dialog and does not call its connected callback. Each
 * test builds an activity, then uses waitFor to run the main looper until the expected result
 * appears.
 */
package com.EvmeVan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.EvmeVan.BuildConfig;
import com.EvmeVan.LtgTestCase;
import com.EvmeVan.R;
import com.EvmeVan.stubserver.StubServer;
import com.EvmeVan.ui.leaderboard.LeaderBoardActivity;
import com.EvmeVan.ui.schools.TopSchoolsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ServerStatusTest extends LtgTestCase {

    @Test
    public void anUnsupportedVersionShowsTheUpdateDialog() throws Exception {
        logIn("ann@example.com");
        // The server is told that this build's version name is unsupported.
        server.setVersionSupported(BuildConfig.VERSION_NAME, false);
        final LeaderBoardActivity activity = Robolectric.buildActivity(LeaderBoardActivity.class).setup().get();

        // The dialog is found by the fragment tag "update version", which is the same tag the next
        // test expects to be absent.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("update version") != null);
    }

    @Test
    public void aSupportedVersionGoesOnToLoadTheData() throws Exception {
        logIn("ann@example.com");
        // A single concept row gives the download something to fetch.
        server.putRow("concept", new JSONObject().put("title", new JSONObject().put("english", "Ratios")));
        // With load-data turned on, the app downloads data once the version check passes, and the
        // test waits on isDataDownloaded for that.
        LtgApp.getInstance().setLoadData(true);
        LeaderBoardActivity activity = Robolectric.buildActivity(LeaderBoardActivity.class).setup().get();

        waitFor(() -> LtgApp.getInstance().isDataDownloaded());
        assertNull(activity.getFragmentManager().findFragmentByTag("update version"));
    }

    @Test
    public void theMaintenanceProbeShowsTheMaintenanceDialogOn503() throws Exception {
        Robolectric.buildActivity(TopSchoolsActivity.class).setup();
        // Maintenance is a static server setting, set here after the activity is up and before the
        // probe runs; the test's name ties it to a 503 status.
        StubServer.setMaintenance(true);
        final boolean[] connected = {false};
        LtgApp.getInstance().checkServerStatus(new LtgApp.OnServerMaintenanceListener() {
            @Override
            public void onServerConnected() {
                connected[0] = true;
            }
        });

        // The probe answers asynchronously, so the looper is run until some alert dialog exists.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(LtgApp.getInstance().getString(R.string.dialog_maintanance_title), shadowOf(dialog).getTitle().toString());
        // The connected callback must not have run while the server is in maintenance.
        assertEquals(false, connected[0]);
    }
}
