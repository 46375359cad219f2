package com.EvmeVan;

import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.LtgDatabase;
import com.EvmeVan.user.UserProgress;

import org.junit.Before;

/** The app as it stands before its dashboard opens: the bundled content loaded, progress computed. */
public abstract class StartedAppTestCase extends LtgTestCase {

    @Before
    public void setDeviceId() {
        // Robolectric's Settings.Secure has no ANDROID_ID, which a device has
        LtgApp.ANDROID_UID = "5d2f0c7a9e41b3aa";
    }

    protected void loadContent() throws Exception {
        final boolean[] done = {false};
        LtgDatabase.getInstance().loadStaticContent(() -> done[0] = true);
        waitFor(() -> done[0]);
        UserProgress.getInstance().update(false);
    }
}
