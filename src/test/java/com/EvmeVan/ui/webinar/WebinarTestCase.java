package com.EvmeVan.ui.webinar;

import com.EvmeVan.LtgTestCase;
import com.EvmeVan.db.LtgDatabase;
import com.EvmeVan.db.user.User;
import com.EvmeVan.stubserver.WebinarServer;
import com.EvmeVan.ui.webinar.data.GoToWebinarApi;

import org.junit.After;
import org.junit.Before;

import java.util.TimeZone;

/**
 * A logged-in user with the bundled content (the tutors), the webinar provider's stand-in that
 * the app's webinar setting points at, and the user's time zone set to US Pacific.
 */
public abstract class WebinarTestCase extends LtgTestCase {
    protected static final String EMAIL = "ann@example.com";
    protected static final TimeZone USER_ZONE = TimeZone.getTimeZone("America/Los_Angeles");

    protected WebinarServer webinarServer;
    private TimeZone zone;

    @Before
    public void startWebinarServer() throws Exception {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(USER_ZONE);
        webinarServer = WebinarServer.start(0);
        System.setProperty(GoToWebinarApi.API_URL_PROPERTY, webinarServer.getBaseUrl());

        logIn(EMAIL);
        User user = User.singleton.get();
        user.first_name.set("Ann");
        user.last_name.set("Lee");
        User.singleton.save(false);
        final boolean[] loaded = {false};
        LtgDatabase.getInstance().loadStaticContent(() -> loaded[0] = true);
        waitFor(() -> loaded[0]);
    }

    @After
    public void stopWebinarServer() {
        webinarServer.stop();
        System.clearProperty(GoToWebinarApi.API_URL_PROPERTY);
        TimeZone.setDefault(zone);
    }
}
