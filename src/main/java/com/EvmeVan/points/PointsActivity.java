/*
 * Shows the user's point total in a custom action bar view; tapping it opens the leaderboard. The
 * total comes from the points system. It is either written straight in or counted up from the
 * number on screen in 20 ms steps. The flag changePointsAutomatically decides whether onResume
 * refreshes the view, and the counting animation sets it back to true when it ends.
 */
package com.EvmeVan.points;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.ui.leaderboard.LeaderBoardActivity;
import com.EvmeVan.util.SoundUtils;

import java.text.DecimalFormat;

/**
 * Screen contains functionality to show user points
 */
public class PointsActivity extends LtgActivity {

    /**
     * Totals above this are shown as "999,999+".
     */
    private final int MAX_POINTS_TO_SHOW = 999999;

    /**
     * onResume refreshes the view only while this is true.
     */
    private boolean changePointsAutomatically = true;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar bar = getActionBar();
        bar.setDisplayShowCustomEnabled(true);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        View pointsAndBadgesView = LayoutInflater.from(this).inflate(R.layout.action_bar_points, null);
        bar.setCustomView(pointsAndBadgesView, layoutParams);
        // after the view initialized, update the text views with the values
        updateUserPoints(false);
        pointsAndBadgesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PointsActivity.this, LeaderBoardActivity.class);
                startActivity(intent);
            }
        });
        return true;
    }

    /**
     * Plays the points sound whenever the change is animated.
     */
    public void updateUserPoints(boolean withSwitchAnimation) {
        updateUserPoints(withSwitchAnimation, true);
    }

    public void updateUserPoints(boolean withSwitchAnimation, boolean withSound) {
        // The custom view exists only after onCreateOptionsMenu has run.
        TextView pointsView = (TextView) getActionBar().getCustomView().findViewById(R.id.user_points);
        int userPoints = getPointsSystem().getTotalPoints();
        boolean showExceededPoints = false;
        // Example: 1,250,000 is capped to 999999 and displayed as "999,999+".
        if (userPoints > MAX_POINTS_TO_SHOW) {
            userPoints = MAX_POINTS_TO_SHOW;
            showExceededPoints = true;
        }
        if (!withSwitchAnimation) {
            // "#,###" groups thousands, so 12345 becomes "12,345" using the locale's separator.
            String formattedTotalPoints = new DecimalFormat("#,###").format(userPoints);
            if(showExceededPoints) {formattedTotalPoints += "+";}
            pointsView.setText(formattedTotalPoints);
        } else {
            // Strips separators and any "+" to get back the number shown now, e.g. "12,345"
            // becomes 12345.
            String current = pointsView.getText().toString().replaceAll("[^0-9]+", "");
            int currentPoints = Integer.parseInt(current);
            // If the display is already at the cap, there is no count-up.
            if(currentPoints < MAX_POINTS_TO_SHOW) {
                int diffPoints = userPoints - currentPoints;
                // The step count grows with the log of the gap. For a gap of 1000: log10 gives 3,
                // so 3000/20 = 150 steps of about 6.67 points, taking roughly 3 s at 20 ms per
                // step.
                double steps = (Math.log10(diffPoints) * 1000) / 20;
                double addPointsPerStep = diffPoints / steps;
                updateUserPoints(pointsView, currentPoints, userPoints, addPointsPerStep, showExceededPoints);
            }
            if(withSound) {
                // The sound is scheduled separately and starts 20 ms later, whether or not a
                // count-up runs.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SoundUtils.getInstance().play(PointsActivity.this, R.raw.points);
                    }
                }, 20);
            }
        }
    }


    /**
     * A double keeps fractional increments adding up; each frame floors it for display.
     */
    private void updateUserPoints(final TextView pointsView, final double currentPoints, final int userPoints, final double addPointsPerStep, final boolean showExceededPoints) {
        // The final frame shows the exact target, and only it gets the "+" suffix.
        if(currentPoints >= userPoints) {
            String formattedTotalPoints = new DecimalFormat("#,###").format(userPoints);
            if(showExceededPoints) {formattedTotalPoints += "+";}
            pointsView.setText(formattedTotalPoints);
            setChangePointsAutomatically(true);
        } else {
            String formattedTotalPoints = new DecimalFormat("#,###").format((int) currentPoints);
            pointsView.setText(formattedTotalPoints);
            // The next frame is posted to the current thread's looper, normally the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateUserPoints(pointsView, currentPoints+addPointsPerStep, userPoints, addPointsPerStep, showExceededPoints);
                }
            }, 20);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The custom view exists only once the options menu has been created.
        if (changePointsAutomatically && getActionBar() != null && getActionBar().getCustomView() != null) {
            updateUserPoints(false);
        }
    }

    public void setChangePointsAutomatically(boolean changePointsAutomatically) {
        this.changePointsAutomatically = changePointsAutomatically;
    }
}
