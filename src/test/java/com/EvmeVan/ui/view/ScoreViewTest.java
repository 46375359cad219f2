/*
 * Builds a ScoreView straight from an attribute set and checks that each attribute reaches its
 * child view. name goes to the title text, score to the score text, showDivider to the divider's
 * visibility, scoreTextSize to the score's size in pixels and titleGravity to the title's
 * horizontal gravity. The setters must then update the same child views that were looked up at
 * construction.
 */
package com.EvmeVan.ui.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.EvmeVan.LtgTestCase;
import com.EvmeVan.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ScoreViewTest extends LtgTestCase {

    @Test
    public void showsTheScoreWithTheTitleAndDividerItsAttributesAsk() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the view reads its attributes by position, so each must land at its index
        ScoreView scoreView = new ScoreView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.name, "Verbal")
                .addAttribute(R.attr.score, "160")
                .addAttribute(R.attr.showDivider, "true")
                .addAttribute(R.attr.scoreTextSize, "30px")
                .addAttribute(R.attr.titleGravity, String.valueOf(Gravity.RIGHT))
                .build());
        TextView title = (TextView) scoreView.findViewById(R.id.estimated_score_title);
        TextView score = (TextView) scoreView.findViewById(R.id.estimated_score);
        View divider = scoreView.findViewById(R.id.score_divider);

        assertEquals("Verbal", title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());
        // Masking with HORIZONTAL_GRAVITY_MASK drops any vertical gravity the layout adds, so only
        // the RIGHT that was passed in is compared.
        assertEquals(Gravity.RIGHT, title.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals("160", score.getText().toString());
        // A size given in px is not scaled by density, so getTextSize must return exactly 30; the
        // zero delta requires an exact match.
        assertEquals(30f, score.getTextSize(), 0f);
        assertEquals(View.VISIBLE, divider.getVisibility());

        // each setter redraws: an empty name hides the title
        scoreView.setName("");
        scoreView.setShowDivider(false);
        scoreView.setScore(165);
        // The views checked here are the ones fetched before the setters ran, so each setter must
        // change those same views in place.
        assertEquals(View.GONE, title.getVisibility());
        assertEquals(View.GONE, divider.getVisibility());
        assertEquals("165", score.getText().toString());
    }
}
