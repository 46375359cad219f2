package com.EvmeVan.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LtgAppTest {

    @Test
    public void theManifestsApplicationIsCreatedAndItsOnCreateRunsWhole() {
        // Robolectric creates the Application named in the manifest and runs onCreate; any throw
        // there fails the test before this line.
        assertSame(RuntimeEnvironment.getApplication(), LtgApp.getInstance());
        assertNotNull(LtgApp.googleAnalyticsTracker);
    }
}
