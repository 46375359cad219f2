/*
 * Checks the date helpers and the array concatenation in LtgUtilities. getUtcDate writes ISO-8601
 * with milliseconds and a Z suffix, and convertToDate reads several server forms as UTC. Null or
 * unparsable input turns into the epoch.
 */
package com.EvmeVan.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class LtgUtilitiesTest {

    @Test
    public void utcDatesRoundTripAndServerFormsParseAsUtc() {
        String now = LtgUtilities.getUtcDate();
        assertTrue(now, now.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}Z"));
        // The round trip (format, parse, format again) must give back the same string, so no
        // millisecond precision is lost.
        assertEquals(now, LtgUtilities.getUtcDate(LtgUtilities.convertToDate(now)));

        // Worked cases: microseconds .123456 are cut to .123, 05:06:07+02:00 becomes 03:06:07Z,
        // and a bare date is read as midnight UTC.
        assertEquals("2017-03-04T05:06:07.123Z", LtgUtilities.getUtcDate(LtgUtilities.convertToDate("2017-03-04T05:06:07.123456")));
        assertEquals("2017-03-04T03:06:07.000Z", LtgUtilities.getUtcDate(LtgUtilities.convertToDate("2017-03-04T05:06:07+02:00")));
        assertEquals("2027-01-15T00:00:00.000Z", LtgUtilities.getUtcDate(LtgUtilities.convertToDate("2027-01-15")));
    }

    @Test
    public void missingOrBrokenDatesBecomeTheEpoch() {
        assertEquals(new Date(0), LtgUtilities.convertToDate(null));
        assertEquals(new Date(0), LtgUtilities.convertToDate("not a date"));
    }

    @Test
    public void concatenateTakesANullSide() {
        String[] left = {"a"};
        String[] right = {"b", "c"};
        assertArrayEquals(new String[]{"a", "b", "c"}, LtgUtilities.concatenate(left, right));
        // assertSame requires that when one side is null, the other array itself is returned
        // rather than a copy.
        assertSame(right, LtgUtilities.concatenate(null, right));
        assertSame(left, LtgUtilities.concatenate(left, null));
    }
}
