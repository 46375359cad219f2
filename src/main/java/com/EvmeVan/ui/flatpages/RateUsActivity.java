/*
 * Shows a rate-the-app screen with a gift image and three message sections: initial, already rated
 * and newly rated. The rated flag is cached at construction. onCreate switches to the
 * already-rated state when the flag is set, and goRateUs launches rating and disables the button.
 * onRestart re-reads the flag, so a first rating swaps in the success section, grants points and
 * shows a toast.
 */
package com.EvmeVan.ui.flatpages;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.db.user.User;
import com.EvmeVan.points.PointsActivity;

public class RateUsActivity extends PointsActivity {

    private ImageView mRateImage;
    private Button mRateButton;
    /**
     * Cached once; null means not rated.
     */
    private Boolean isAlreadyRated = User.singleton.get().is_rate_us.getValue();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_us);
        setTitle(getResources().getString(R.string.unlock_extra_content));
        mRateImage = (ImageView) findViewById(R.id.rate_gift);
        mRateButton = (Button) findViewById(R.id.rate_button);
        // After an earlier rating, the button is disabled and the already-rated section replaces
        // the initial one.
        if (isAlreadyRated != null && isAlreadyRated == true) {
            mRateButton.setEnabled(false);
            mRateImage.setImageResource(R.drawable.ic_gift_open);
            findViewById(R.id.rate_us_initial).setVisibility(View.GONE);
            findViewById(R.id.rate_us_already).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (isAlreadyRated == null || isAlreadyRated == false) {
            Boolean isNowRated = User.singleton.get().is_rate_us.getValue();
            if (isNowRated != null && isNowRated == true) {
                // the user has rated the app for the first time, so switch to the rated screen
                isAlreadyRated = true;
                mRateImage.setImageResource(R.drawable.ic_gift_stars);
                findViewById(R.id.rate_us_initial).setVisibility(View.GONE);
                findViewById(R.id.rate_us_success).setVisibility(View.VISIBLE);
                updateUserPoints(true);
                Toast.makeText(this, getString(R.string.extra_points_for_rating), Toast.LENGTH_LONG).show();

            }
        }
    }

    public void goRateUs(View view) {
        // Automatic point updates are turned off before rating, leaving the grant to the
        // updateUserPoints call in onRestart.
        setChangePointsAutomatically(false);
        getUserInfo().rateTheApp(this);
        mRateButton.setEnabled(false);
        new AnalyticsEvent("Rate")
                    .set("Source", "Hamburger Menu")
                    .send();
    }
}
