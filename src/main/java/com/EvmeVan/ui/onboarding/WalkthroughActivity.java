/*
 * Splash step that plays a frame animation while LtgDatabase loads static content. When loading is
 * done it sets walkthrough_flag in local storage, opens OnBoardingMainActivity and finishes.
 */
package com.EvmeVan.ui.onboarding;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.db.LtgDatabase;

public class WalkthroughActivity extends LtgActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_walkthrough);
        new AnalyticsEvent("Walk Through").send();

        showBrainAnimation();
        // Navigation happens only in the completion callback, so the flag is set and the screen
        // leaves only after loading has completed.
        LtgDatabase.getInstance().loadStaticContent(new Runnable() {
            @Override
            public void run() {
                getLocalStorage().set("walkthrough_flag", true);
                Intent intent = new Intent(WalkthroughActivity.this, OnBoardingMainActivity.class);
                startActivity(intent);
                finish();
            }
        });



    }

    private void showBrainAnimation() {
        ImageView img = (ImageView) findViewById(R.id.loading_image);
        // The loading_image drawable must be an AnimationDrawable, or this cast throws.
        final AnimationDrawable frameAnimation = (AnimationDrawable) img.getDrawable();
        frameAnimation.start();
    }
}
