/*
 * Test-mode recap screen built on the bookmarked-questions recap. It hides the redo-session button
 * and suppresses the exception-time display. It also decides which points event the finished test
 * earns: the first-time reward, credited to the current user, or the redone-test event when an
 * audit for the first-time reward already exists.
 */
package com.EvmeVan.ui.test;

import android.view.View;

import com.EvmeVan.R;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.user.PointsAudit;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.bookmarkedquestions.BookmarkedQuestionsRecapActivity;

import java.util.ArrayList;
import java.util.List;

public class TestRecapActivity extends BookmarkedQuestionsRecapActivity {
	@Override
	protected void onResume() {
		super.onResume();
		findViewById(R.id.redo_session).setVisibility(View.GONE);
	}

	@Override
    protected void initButtons() {
        findViewById(R.id.redo_session).setVisibility(View.GONE);
    }

    /**
     * Left empty so test sessions show no exception time.
     */
    @Override
    protected void showExceptionTime(int totalTime) {

    }

	/**
	 * Appends exactly one event to points_event and one matching entry to by_user_uuid, keeping
	 * the two lists index-aligned for the caller.
	 */
	@Override
	protected int showSessionPointsAnimations(ArrayList<PointsEvent> points_event, ArrayList<String> by_user_uuid, int totalTime) {
		PointsEvent pointsEvent = PointsEvent.table.getBy(PointsEvent.table.getFields().event, PointsEvent.PointsEvents.FINISHED_TEST.ordinal()).get(0);
		List<PointsAudit> pointsAudits = PointsAudit.table.getBy(pointsEvent);

		// No audit rows for the finished-test event mean it has not been awarded yet, so the full
		// reward goes to the current user's uuid.
		if (pointsAudits.size() == 0) {
			points_event.add(pointsEvent);
			by_user_uuid.add(User.singleton.get().uuid.getValue());
			showCurrentPointsAnimation(getString(R.string.finished_test), pointsEvent.points.getValue(), totalTime);
		} else {
			PointsEvent pointsEventRedone = PointsEvent.table.getBy(PointsEvent.table.getFields().event, PointsEvent.PointsEvents.TEST_REDONE.ordinal()).get(0);
			points_event.add(pointsEventRedone);
			// Null uuid is paired with the redone event, unlike the first-time branch.
			by_user_uuid.add(null);
			showCurrentPointsAnimation(getString(R.string.test_redone), pointsEventRedone.points.getValue(), totalTime);
		}

		// Pushes the timeline on by 2000 for this one animation, e.g. 3000 in gives 5000 out.
		return totalTime + 2000;
	}
}
