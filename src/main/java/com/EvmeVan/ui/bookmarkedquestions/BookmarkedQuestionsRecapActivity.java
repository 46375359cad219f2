/*
 * Shows the recap after a bookmarked-question session, reusing the practice recap with its special
 * title, strength bar and session point animations switched off. The debrief button is styled as
 * primary, review opens TestReviewActivity, and redoSession restarts the bookmarked session. When
 * the debrief returns, points are awarded per reviewed question and the user's points are
 * refreshed.
 */
package com.EvmeVan.ui.bookmarkedquestions;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.EvmeVan.R;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.user.BookmarkedQuestion;
import com.EvmeVan.points.PointsSystem;
import com.EvmeVan.ui.practice.PracticeRecapActivity;
import com.EvmeVan.ui.test.TestReviewActivity;

import java.util.ArrayList;

public class BookmarkedQuestionsRecapActivity extends PracticeRecapActivity {

    @Override
    protected void initButtons() {
        View debriefBtn = findViewById(R.id.debrief);
        debriefBtn.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_primary, null));
        ((TextView)findViewById(R.id.debrief)).setTextColor(Color.WHITE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, not once at creation, so bookmarks removed on another screen
        // hide the redo button when the user comes back.
        if (BookmarkedQuestion.table.getAll().size() == 0) {
            findViewById(R.id.redo_session).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.redo_session).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void showSpecialTitle() {
    }

    @Override
    protected boolean toShowStrengthBar() {
        return false;
    }

    @Override
    public void redoSession(View view) {
        Intent intent = new Intent(this, BookmarkedQuestionsActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public Intent getPracticeReviewIntent() {
        return new Intent(this, TestReviewActivity.class);
    }

    @Override
    protected int showSessionPointsAnimations(ArrayList<PointsEvent> events, ArrayList<String> uuidList, int delay) {
        // Returns the incoming delay unchanged, so no animation time is added for session points.
        return delay;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // Only DEBRIEF_CODE is handled. Other results are ignored.
            case DEBRIEF_CODE: {
                // Only a successful debrief with at least one reviewed question earns points, at
                // one QUESTIONS_REVIEWED event per question; 3 reviewed questions add 3 events in
                // a single addPointsEvents call.
                if (resultCode == RESULT_OK) {
                    int numQuestionsReviewed = data.getIntExtra("num_questions_reviewed", 0);

                    if (numQuestionsReviewed > 0) {

                        PointsEvent.PointsEvents[] eventsTypes = new PointsEvent.PointsEvents[numQuestionsReviewed];

                        for (int i = 0; i < numQuestionsReviewed; i++) {
                            eventsTypes[i] = PointsEvent.PointsEvents.QUESTIONS_REVIEWED;
                        }

                        PointsSystem.getInstance().addPointsEvents(eventsTypes, null);
                        updateUserPoints(true);

                        Toast.makeText(this, getString(R.string.extra_points_for_questions_reviewed), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

}
