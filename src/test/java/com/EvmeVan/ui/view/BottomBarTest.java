/*
 * Builds a BottomBar from an attribute set holding a label and an icon. It checks the title text,
 * the icon placed above it, and the text colour following the selected state both ways.
 */
package com.EvmeVan.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.TextView;

import com.EvmeVan.LtgTestCase;
import com.EvmeVan.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BottomBarTest extends LtgTestCase {

    @Test
    public void showsItsLabelUnderItsIconInTheColourOfItsSelectedState() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The icon attribute refers to a drawable by its full resource name.
        BottomBar bar = new BottomBar(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.label, "Learn")
                .addAttribute(R.attr.icon, "@com.EvmeVan:drawable/ic_calendar")
                .build());
        TextView title = (TextView) bar.findViewById(R.id.title);

        assertEquals("Learn", title.getText().toString());
        // Index 1 of the relative compound drawables is the top one, so the icon sits above the
        // label.
        assertNotNull(title.getCompoundDrawablesRelative()[1]);
        // The unselected colour. Selecting switches to the primary colour, and deselecting
        // switches back.
        assertEquals(activity.getResources().getColor(R.color.darken_opacity_50), title.getCurrentTextColor());

        bar.setSelected(true);
        assertEquals(activity.getResources().getColor(R.color.primary), title.getCurrentTextColor());
        bar.setSelected(false);
        assertEquals(activity.getResources().getColor(R.color.darken_opacity_50), title.getCurrentTextColor());
    }
}
