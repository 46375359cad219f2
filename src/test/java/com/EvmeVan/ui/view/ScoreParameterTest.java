/*
 * Writes a ScoreParameter into a Parcel and reads it back through CREATOR. Because 130, 170 and
 * 150 are all different, a swapped write or read order shows up as a wrong field.
 */
package com.EvmeVan.ui.view;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScoreParameterTest {

    @Test
    public void aParcelledParameterKeepsItsMinimumMaximumAndDefaultApart() {
        Parcel parcel = Parcel.obtain();
        new ScoreParameter(130, 170, 150).writeToParcel(parcel, 0);
        // Without rewinding to position 0, createFromParcel would start reading after the data
        // that was just written.
        parcel.setDataPosition(0);

        ScoreParameter read = ScoreParameter.CREATOR.createFromParcel(parcel);
        assertEquals(130, read.getMinNumber());
        assertEquals(170, read.getMaxNumber());
        assertEquals(150, read.getDefaultNumber());
        parcel.recycle();
    }
}
