/*
 * Checks that a program property row built through ProgramPropertyView's view holder shows the
 * title as plain text and renders the description from HTML into styled text. A bare Activity
 * supplies the context the row is inflated in.
 */
package com.EvmeVan.ui.schools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.ViewGroup;

import com.EvmeVan.LtgTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ProgramPropertyViewTest extends LtgTestCase {

    @Test
    public void aRowShowsThePropertysTitleAndItsHtmlDescriptionAcrossTheWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProgramPropertyView.ProgramPropertyViewHolder holder = ProgramPropertyView.newViewHolder(activity);
        holder.setProgramProperty(new ProgramPropertyView.ProgramProperty("Tuition", "<b>$40,000</b> a year"));
        ProgramPropertyView row = holder.programPropertyView;

        assertEquals("Tuition", row.title.getText().toString());
        // the description is rendered from HTML, not shown as markup
        CharSequence description = row.description.getText();
        assertEquals("$40,000 a year", description.toString());
        StyleSpan[] spans = ((Spanned) description).getSpans(0, description.length(), StyleSpan.class);
        // Exactly one span and it is bold, so the b tag became styling rather than text.
        assertTrue(spans.length == 1 && spans[0].getStyle() == Typeface.BOLD);
        // The row fills the width of its parent.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, row.getLayoutParams().width);
    }
}
