/*
 * Builds HamburgerMenuItem views from HamburgerDataItem entries in a bare activity. It checks the
 * shown title and subtitle, that both select() and a click run the entry's listener, and the look
 * of a variant built with an image and a true flag.
 */
package com.EvmeVan.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.EvmeVan.LtgTestCase;
import com.EvmeVan.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class HamburgerMenuItemTest extends LtgTestCase {

    @Test
    public void showsItsEntryAndSelectingItRunsTheEntrysListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<View> clicked = new ArrayList<>();
        // Built from an icon, a title string resource, a subtitle and a click listener; the
        // listener records each view it receives.
        HamburgerMenuItem.HamburgerDataItem entry = new HamburgerMenuItem.HamburgerDataItem(R.drawable.ic_calendar,
                R.string.leaderboard_top_school_tab, "3 chosen", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked.add(v);
            }
        });
        HamburgerMenuItem item = new HamburgerMenuItem(activity, entry);

        assertEquals("Top Schools", ((TextView) item.findViewById(R.id.title)).getText().toString());
        assertEquals("3 chosen", ((TextView) item.findViewById(R.id.sub_title)).getText().toString());
        item.select();
        item.performClick();
        // Both select() and performClick reach the listener, so there are two calls; the second,
        // from the click, receives the item itself.
        assertEquals(2, clicked.size());
        assertSame(item, clicked.get(1));
    }

    @Test
    public void aLightEntryWithAnImageUsesTheImageRowOnWhite() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HamburgerMenuItem.HamburgerDataItem entry = new HamburgerMenuItem.HamburgerDataItem(R.drawable.ic_calendar,
                R.string.leaderboard_top_school_tab, null,
                new HamburgerMenuItem.HamburgerImage(null, R.drawable.ic_leaderboard_no_uni), null);
        // With the true flag, the item shows the image row, a white background and the light title
        // color, as the checks below require.
        HamburgerMenuItem item = new HamburgerMenuItem(activity, null, 0, true, entry);

        assertNotNull(item.findViewById(R.id.hamburger_img));
        assertEquals(activity.getResources().getColor(android.R.color.white), ((ColorDrawable) item.getBackground()).getColor());
        assertEquals(activity.getResources().getColor(R.color.light), ((TextView) item.findViewById(R.id.title)).getCurrentTextColor());
    }
}
