/*
 * Welcome screen before the initial test. It counts the questions whose source type is InitialTest
 * and puts that count and the test name into the welcome text. startInitialTest then opens
 * InitialTestActivity with the dashboard extra set to true and closes itself.
 */
package com.EvmeVan.ui.initialtest;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.db.content.Question;

public class InitialTestWelcomeActivity extends LtgActivity
{

    /** {@inheritDoc} */
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_initial_test_welcome );
        // The action bar title is blanked, so only the welcome text identifies the screen.
        getActionBar().setTitle( "" );

        //GET NUM OF QUESTIONS
        int size = Question.table.getIds().getBy( Question.table.getFields().source_type, Question.SourceType.InitialTest.ordinal() ).size();

        TextView txtWelcome = (TextView) findViewById( R.id.initial_test_welcome );
        // The format string receives the question count as its first argument and the test name as
        // its second.
        txtWelcome.setText( getString( R.string.initial_test_welcome , size ,  getString( R.string.test_name ) ) );

    }

    public void startInitialTest(View v)
    {
        Intent intent = new Intent( this, InitialTestActivity.class );
        intent.putExtra( InitialTestWelcomeActivity.EXTRA_INITIAL_TEST_FROM_DASHBOARD, true );
        startActivity( intent );
        // Close welcome activity
        finish();
    }

    /**
     * Intent key read by InitialTestActivity to choose the recap screen over onboarding and to
     * choose which analytics values are recorded.
     */
    public static final String EXTRA_INITIAL_TEST_FROM_DASHBOARD = "initial_test_from_dashboard";

}
