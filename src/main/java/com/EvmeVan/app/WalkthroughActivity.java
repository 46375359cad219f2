/*
 * Shows a frame animation while static content loads, then sets a walkthrough flag in local
 * storage and opens onboarding. If the database is still loading static content, a listener waits
 * for the load to finish; otherwise the screen moves on at once. The listener removes itself when
 * it fires, and onDestroy removes it if the activity closes first.
 */
package com.EvmeVan.app;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.db.LtgDatabase;
import com.EvmeVan.ui.onboarding.OnBoardingMainActivity;

public class WalkthroughActivity extends LtgActivity {

    /**
     * Kept so onDestroy can detach the listener; stays null when no wait was needed.
     */
    private LtgDatabase.OnStaticLoadListener staticLoadListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walkthrough);
        new AnalyticsEvent("Walk Through").send();
        showBrainAnimation();
        if(LtgDatabase.getInstance().isLoadingStaticContent()) {
            staticLoadListener = new LtgDatabase.OnStaticLoadListener() {
                @Override
                public void onLoad() {
                    // Detaches itself before navigating so a later load notification cannot start
                    // onboarding again.
                    LtgDatabase.getInstance().removeOnStaticLoadListener(this);
                    goToNextPage();
                }
            };
            LtgDatabase.getInstance().addOnStaticLoadListener(staticLoadListener);
        } else {
            goToNextPage();
        }
    }

    @Override
    protected void onDestroy() {
        if (staticLoadListener != null) {
            LtgDatabase.getInstance().removeOnStaticLoadListener(staticLoadListener);
            staticLoadListener = null;
        }
        super.onDestroy();
    }

    private void goToNextPage() {
        // Set before leaving so the flag is stored even though this activity finishes right after.
        getLocalStorage().set("walkthrough_flag", true);
        Intent intent = new Intent(this, OnBoardingMainActivity.class);
        startActivity(intent);
        finish();
    }

    private void showBrainAnimation(){
        ImageView img = (ImageView) findViewById(R.id.loading_image);
        AnimationDrawable frameAnimation = (AnimationDrawable) img.getDrawable();
        frameAnimation.start();
    }

    /**
     * Left empty so no update dialog appears over this screen.
     */
    @Override
    public void showUpdateVersionDialog() {
        // do nothing
    }
}
