/*
 * Shows the about screen with the installed version, a mail button and a rate button. The user's
 * rated flag is read once when the activity is constructed and cached in isAlreadyRated.
 * goToRateUsPage opens rating, and onRestart re-reads the stored flag when the user returns.
 * Points and a toast are granted only on the change from not rated to rated.
 */
package com.EvmeVan.ui.flatpages;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.db.user.User;
import com.EvmeVan.points.PointsActivity;

public class AboutusActivity extends PointsActivity {
    /**
     * Read at construction; null is treated as not rated throughout.
     */
    private Boolean isAlreadyRated = User.singleton.get().is_rate_us.getValue();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aboutus);
        setTitle(getResources().getString(R.string.about_us));
        PackageInfo pinfo;
        // If the package lookup fails, the version text is left as the layout defines it.
        try {
            pinfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            String versionName = pinfo.versionName;
            ((TextView) findViewById(R.id.version)).setText(getResources().getString(R.string.version) + " " + versionName);

        } catch (PackageManager.NameNotFoundException e) {
        }

        // if the user has rated the app - disable the button
        if (isAlreadyRated != null && isAlreadyRated == true)
            disableRateUsButton();
    }

    public void openMail(View view) {

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"info@company.example"});
        startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.send_mail)));
    }

    public void goToRateUsPage(View view) {
        // Automatic point updating is switched off only before the first rating. onRestart then
        // calls updateUserPoints itself once the flag turns true.
        if (isAlreadyRated == null || isAlreadyRated == false)
            setChangePointsAutomatically(false);
        disableRateUsButton();
        getUserInfo().rateTheApp(this);
        new AnalyticsEvent("Rate")
                    .set("Source", "About Us")
                    .send();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Runs only while not yet rated. Setting isAlreadyRated to true stops the points from
        // being granted again on later restarts.
        if (isAlreadyRated == null || isAlreadyRated == false) {
            Boolean isNowRated = User.singleton.get().is_rate_us.getValue();
            if (isNowRated != null && isNowRated == true) {
                // the user has rated the app for the first time
                isAlreadyRated = true;
                updateUserPoints(true);
                Toast.makeText(this, getString(R.string.extra_points_for_rating), Toast.LENGTH_LONG).show();

            }
        }
    }

    /**
     * Dims the button to half opacity and stops clicks; nothing here re-enables it.
     */
    private void disableRateUsButton() {
        findViewById(R.id.rate_us_button).setAlpha(.5f);
        findViewById(R.id.rate_us_button).setClickable(false);
    }
}
