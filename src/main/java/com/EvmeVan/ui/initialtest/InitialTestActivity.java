/*
 * Runs the initial-test question set through the general test-screen flow. It switches off timing,
 * bookmarking, the swipe popup, the finish confirmation and the calculating dialog. Questions are
 * selected by the InitialTest source type, and each attempt the base class creates is re-tagged
 * with the InitialTest attempt source type. When the test ends, goToNextPage marks the user as
 * done, stores a creation date and the device id, persists them, and then opens either the
 * onboarding analytics screen or the recap screen. The same "from dashboard" intent extra also
 * decides which analytics profile attributes the submit and quit events record.
 */
package com.EvmeVan.ui.initialtest;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.onboarding.OnBoardingAnalyticsActivity;
import com.EvmeVan.ui.test.TestActivity;
import com.EvmeVan.util.LtgUtilities;

import java.util.ArrayList;

public class InitialTestActivity extends TestActivity
{
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // The base menu is built first, and the three items are then looked up in it and hidden.
        // The base menu must contain all three ids, or findItem returns null and setVisible fails.
        super.onCreateOptionsMenu( menu );

        MenuItem bookmarkItem = menu.findItem( R.id.bookmark );
        MenuItem timerViewItem = menu.findItem( R.id.practice_duration );
        MenuItem timerViewClockItem = menu.findItem( R.id.practice_clock );
        bookmarkItem.setVisible( false );
        timerViewItem.setVisible( false );
        timerViewClockItem.setVisible( false );

        return true;
    }

    /**
     * Left empty, so no start events are sent for this test.
     */
    @Override
    protected void sendStartEvents() {
    }

    @Override
    protected ArrayList<Question> loadQuestions()
    {
        // Filters the question table on source_type equal to the InitialTest enum position. The
        // stored value is an ordinal, so reordering SourceType would change which rows match.
        DbElement.DbField source_type = Question.table.getFields().source_type;
        Integer type = Question.SourceType.InitialTest.ordinal();
        return Question.table.getBy( source_type, type );
    }

    @Override
    protected void createAttempts( ArrayList<Question> questions )
    {
        // The base class builds the attempts list first. The loop then overwrites source_type on
        // every attempt, and InitialTestRecapActivity later selects attempts by that same value.
        super.createAttempts( questions );

        // Set InitialTest source type
        for ( Attempt attempt : attempts )
        {
            attempt.source_type.set( Attempt.AttemptSourceType.InitialTest.ordinal() );
        }
    }


    /**
     * There is no stoping the time while InitialTest
     * @return always false
     */
    @Override
    protected boolean isTimeEnd( )
    {
        return false;
    }

    @Override
    protected void calcTotalDuration( ArrayList<Question> questions )
    {
        // Both totals are zeroed so no duration is counted. Together with isTimeEnd returning
        // false, the test never ends because of time.
        totalDurationRemained = 0;
        totalDuration = 0;
    }

    @Override
    protected void goToNextPage()
    {
        // The done flag, UTC creation date and device id are written to the singleton user, then
        // saved and flushed before navigating, so the next screen reads persisted values.
        User user = User.singleton.get();
        user.is_done_initial_test.set( true );

        user.client_creation_date.set( LtgUtilities.getUtcDate() );

        user.device_uuid.set( LtgApp.ANDROID_UID );

        User.singleton.save();
        User.singleton.getTable().flush();

        // The default destination is onboarding analytics. When the welcome screen started this
        // test (extra set to true), the recap screen opens instead with "extra_no_points" true.
        // finish removes this screen from the back stack.
        Intent startOnBoardingAnalytics = new Intent( this, OnBoardingAnalyticsActivity.class );
        if ( getIntent().getBooleanExtra( InitialTestWelcomeActivity.EXTRA_INITIAL_TEST_FROM_DASHBOARD, false ) )
        {
            startOnBoardingAnalytics = new Intent( this , InitialTestRecapActivity.class );
            startOnBoardingAnalytics.putExtra( "extra_no_points", true );
        }

        startActivity( startOnBoardingAnalytics );
        finish();
    }

    @Override
    protected void showCalculatingDialog()
    {
        //Do nothing
    }

    /** {@inheritDoc} */
    @Override
    protected void onStop()
    {
        super.onStop();

        // calculatingLoader may never have been created, hence the null check.
        // dismissAllowingStateLoss is used because onStop can run after the activity state has
        // been saved, when a plain dismiss would throw.
        if ( calculatingLoader != null )
        {
            calculatingLoader.dismissAllowingStateLoss();
        }
    }

    @Override
    protected void setShowSwipePopup()
    {
        //Do nothing

    }

    /**
     * Returning false means no confirmation dialog is shown before the test finishes.
     */
    @Override
    protected boolean toShowFinishTestDialog()
    {
        return false;
    }

    @Override
    protected void showIfBookmarked()
    {
        //Do nothing
    }

    @Override
    protected void sendEndSubmitEvent()
    {
        // An attempt counts as skipped only when both its single answer is null and its answers
        // list is empty; a value in either counts as solved. Example: one attempt with an answer,
        // one with only answers entries and one with neither gives solved 2 and skipped 1.
        int solvedQuestionsCount = 0;
        int skippedQuestionsCount = 0;

        for (Attempt attempt : attempts)
        {
            if (attempt.answer.getValue() == null && attempt.answers.getSize() <= 0)
            {
                skippedQuestionsCount++;
            }
            else
            {
                solvedQuestionsCount++;
            }
        }

        // Records both counts as profile attributes. The status attribute below is "Snake" when
        // launched from the welcome screen's dashboard path and "Onboarding" otherwise.
        new AnalyticsEvent("Initial Test Questions").setProfileAttribute("Initial Test Questions - Solved", solvedQuestionsCount);
        new AnalyticsEvent("Initial Test Questions").setProfileAttribute("Initial Test Questions - Skipped", skippedQuestionsCount);

        // Initial test status - Analytics profile attribute
        if ( getIntent().getBooleanExtra( InitialTestWelcomeActivity.EXTRA_INITIAL_TEST_FROM_DASHBOARD, false ) )
            new AnalyticsEvent( "Initial Test Questions" ).setProfileAttribute( "Initial Test Status", "Snake" );
        else
            new AnalyticsEvent( "Initial Test Questions" ).setProfileAttribute("Initial Test Status", "Onboarding");
    }

    @Override
    protected void sendEndQuiteEvent() {

        // Initial test status - Analytics profile attribute
        new AnalyticsEvent( "Initial Test Questions" ).setProfileAttribute("Initial Test Status", "None");

        // On quit the status is always reset to "None". A separate quit flag is then set, keyed by
        // where the test was launched from.
        if ( getIntent().getBooleanExtra( InitialTestWelcomeActivity.EXTRA_INITIAL_TEST_FROM_DASHBOARD, false ) )
            new AnalyticsEvent( "Initial Test Questions" ).setProfileAttribute( "Initial Test Snake Quit", "TRUE" );
        else
            new AnalyticsEvent( "Initial Test Questions" ).setProfileAttribute( "Initial Test Onboarding Quit", "TRUE" );
    }

    @Override
    protected void showTotalDuration( Menu menu )
    {
        //Do nothing
    }

}
