/*
 * Hosts the practice selector full screen: it reads the lesson id sent by the lesson carousel,
 * loads that lesson, hands it to the fragment declared in the layout and then switches that
 * fragment to full-screen mode. Both Back and the home button simply finish the activity.
 */
package com.EvmeVan.ui.main;

import android.os.Bundle;
import android.view.MenuItem;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.db.content.Lesson;

public class PracticeSelectorActivity extends LtgActivity {
    public static final String EXTRA_LESSON_ID = "lesson_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_practice_selector);

    	setTitle(getResources().getString(R.string.close));

        String lessonId = getIntent().getStringExtra(EXTRA_LESSON_ID);
        Lesson lesson = Lesson.table.getById(lessonId);
        // The fragment exists only after setContentView has inflated the layout, and setLesson
        // must run before setFullScreen, which reads the stored lesson's section.
        PracticeSelectorFragment practiceSelector = (PracticeSelectorFragment)getFragmentManager().findFragmentById(R.id.practice_selector_fragment);
        practiceSelector.setLesson(lesson);
        practiceSelector.setFullScreen();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
