package com.EvmeVan.ui.initialtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.EvmeVan.R;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.practice.PracticeTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InitialTestActivityTest extends PracticeTestCase {

    @Test
    public void theInitialTestFromTheWelcomeIsSavedMarkedDoneAndRecapped() throws Exception {
        InitialTestWelcomeActivity welcome = Robolectric.buildActivity(InitialTestWelcomeActivity.class).setup().get();
        welcome.startInitialTest(null);
        Intent testIntent = nextStartedActivity(welcome);
        assertEquals(InitialTestActivity.class.getName(), testIntent.getComponent().getClassName());

        InitialTestActivity test = Robolectric.buildActivity(InitialTestActivity.class, testIntent).setup().get();
        advance(4000);
        test.findViewById(R.id.finish_practice_button).performClick();
        idle();
        waitFor(test::isFinishing);

        assertTrue(User.singleton.get().is_done_initial_test.getValue());
        assertEquals(Attempt.AttemptSourceType.InitialTest.ordinal(), (int) Attempt.table.getAll().get(0).source_type.getValue());
        Intent recap = nextStartedActivity(test);
        assertEquals(InitialTestRecapActivity.class.getName(), recap.getComponent().getClassName());
        assertTrue(recap.getBooleanExtra("extra_no_points", false));
        Robolectric.buildActivity(InitialTestRecapActivity.class, recap).setup();
        advance(1000);
    }
}
