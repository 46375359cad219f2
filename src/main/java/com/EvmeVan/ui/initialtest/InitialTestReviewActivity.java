/*
 * Review screen for the initial test that keeps the base review behaviour but hides the practice
 * duration and clock menu items after the base menu is built.
 */
package com.EvmeVan.ui.initialtest;

import android.view.Menu;
import android.view.MenuItem;

import com.EvmeVan.R;
import com.EvmeVan.ui.test.TestReviewActivity;

public class InitialTestReviewActivity extends TestReviewActivity
{

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        super.onCreateOptionsMenu( menu );

        MenuItem timerViewItem = menu.findItem( R.id.practice_duration );
        MenuItem timerViewClockItem = menu.findItem( R.id.practice_clock );

        timerViewItem.setVisible( false );
        timerViewClockItem.setVisible( false );

        return true;
    }
}
