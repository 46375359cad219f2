/*
 * Recap screen for the initial test. It replaces the base attempt loading with every stored
 * attempt whose source type is InitialTest, and shows no options menu. The debrief action opens
 * the review screen for the session of the first attempt. The next-lesson view is made visible and
 * labelled with the continue-practice text.
 */
package com.EvmeVan.ui.initialtest;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.ui.test.TestRecapActivity;

public class InitialTestRecapActivity extends TestRecapActivity
{
    @Override
    protected void loadAttempts( Bundle savedInstanceState )
    {
        DbElement.DbField source_type = Attempt.table.getFields().source_type;
        Integer type = Attempt.AttemptSourceType.InitialTest.ordinal();
        attempts = Attempt.table.getBy( source_type, type );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // Returns true without calling super or adding items, so none of the base menu items
        // appear.
        return true;
    }

    @Override
    public void showDebrief( View v )
    {
        // Initial test debrief clicked - Analytics event
        new AnalyticsEvent( "Initial Test Recap Screen" ).increment( "Initial Test Debrief" ) .send();

        // Requires at least one stored InitialTest attempt, because get(0) fails on an empty list.
        // The first attempt's session uuid is passed as "extra_session_uuid" to select the session
        // to review.
        String session_uuid = attempts.get( 0 ).source_session_uuid.getValue();

        Intent reviewIntent = new Intent( this, InitialTestReviewActivity.class );
        reviewIntent.putExtra( "extra_session_uuid", session_uuid );
        startActivity( reviewIntent );
    }

    @Override
    protected void initButtons()
    {
        super.initButtons();

        View nextLessonLayout = findViewById( R.id.next_lesson );

        nextLessonLayout.setVisibility( View.VISIBLE );

        ( (TextView) findViewById( R.id.next_lesson ) ).setText( getString( R.string.continue_practice ) );
    }
}
