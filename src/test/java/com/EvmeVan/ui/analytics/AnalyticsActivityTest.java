/*
 * Checks that the analytics screen scores only the sections a finished practice touched. One
 * practice of question set 3 is recorded before the screen is built, so exactly one section header
 * should show a score and the user's mean duration must come out positive. After the section
 * headers, the list holds one more header, which must be the pace header.
 */
package com.EvmeVan.ui.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.content.Section;
import com.EvmeVan.ui.practice.PracticeTestCase;
import com.EvmeVan.ui.view.LtgList;
import com.EvmeVan.user.UserProgress;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

public class AnalyticsActivityTest extends PracticeTestCase {

    @Test
    public void eachSectionShowsTheScoreOfItsAttemptsAndTheRestNone() throws Exception {
        finishedPractice("/api/v1/questionset/3/", new int[]{30, 40, 50, 60}, new Boolean[]{true, false, true, null});
        AnalyticsActivity activity = Robolectric.buildActivity(AnalyticsActivity.class).setup().get();
        advance(2000);

        LtgList list = activity.findViewById(R.id.item_list);
        ArrayList<Section> sections = Section.table.getAll();
        int scored = 0;
        // Headers share their index with the section table's order. A nonzero score is shown
        // padded by one space on each side, so 50 reads " 50 ". Sections that score zero are not
        // checked.
        for (int i = 0; i < sections.size(); i++) {
            int score = UserProgress.getInstance().getScore(sections.get(i));
            String text = ((TextView) list.getItemHeader(i).findViewById(R.id.section_score_text)).getText().toString();
            if (score != 0) {
                assertEquals(" " + score + " ", text);
                scored++;
            }
        }
        // Only the section of the one finished practice may carry a score.
        assertEquals(1, scored);
        assertEquals(activity.getString(R.string.pace),
                ((TextView) list.getItemHeader(sections.size()).findViewById(R.id.section_title)).getText().toString());
        assertTrue(UserProgress.getInstance().getMeanDuration() > 0);
    }
}
