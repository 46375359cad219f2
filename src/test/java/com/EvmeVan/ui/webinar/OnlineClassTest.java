/*
 * Opens WebinarActivity on the online-course tab with the hamburger menu as its source and checks
 * three things in order. The action bar must select that tab and the web view must load the
 * schedule page. Back must step through the web view's history before it finishes the activity.
 * Tearing the activity down must schedule seven alarms.
 */
package com.EvmeVan.ui.webinar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.ui.webinar.view.MyCustomWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

public class OnlineClassTest extends WebinarTestCase {

    @Test
    public void theOnlineCourseTabShowsTheLiveClassesAndBackStepsThroughItsPages() throws Exception {
        // The controller is kept after setup() so that the test can later pause, stop and destroy
        // this same instance.
        ActivityController<WebinarActivity> controller = Robolectric.buildActivity(WebinarActivity.class,
                WebinarActivity.newInstance(LtgApp.getInstance(), WebinarActivity.getONLINE_COURSE_TAB(),
                        WebinarActivity.getSOURCE_HAMBURGER())).setup();
        WebinarActivity activity = controller.get();
        assertEquals(WebinarActivity.getONLINE_COURSE_TAB(), activity.getActionBar().getSelectedNavigationIndex());
        MyCustomWebView page = activity.findViewById(R.id.onlineClassesList_web_view);
        ShadowWebView web = shadowOf(page);
        assertEquals("https://www.examprep.example/gre-live-courses-schedule", web.getLastLoadedUrl());

        // a link followed inside the page, then back: the web view goes back, the screen stays
        web.pushEntryToHistory("https://www.examprep.example/gre-live-courses-schedule");
        web.pushEntryToHistory("https://www.examprep.example/gre-live-courses-schedule/quant");
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // leaving the screen schedules the webinar reminder on every day of the week
        controller.pause().stop().destroy();
        AlarmManager alarms = (AlarmManager) LtgApp.getInstance().getSystemService(Context.ALARM_SERVICE);
        // Seven means one alarm per day of the week, read from the AlarmManager shadow of the
        // application context after destroy.
        assertEquals(7, shadowOf(alarms).getScheduledAlarms().size());
    }
}
