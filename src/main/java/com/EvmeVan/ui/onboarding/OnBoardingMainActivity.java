/*
 * Drives the three-stage on-boarding screen and routes the user on to the next activity. onResume
 * derives the stage from the user record (on-boarding finished, logged in) and passes it to
 * setStep. setStep updates the visible texts and buttons for that stage and then plays a
 * frame-by-frame drawing animation. The three show*Animation methods step through numbered
 * drawable frames by reflection, one frame every 25 ms, and chain through callbacks so the line,
 * circle, centre fill and check mark play in order. The public button handlers send analytics
 * events and start the welcome, account, user-info or dashboard activities.
 */
package com.EvmeVan.ui.onboarding;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.account.UserAccountActivity;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.util.LtgUtilities;

import java.lang.reflect.Field;

public class OnBoardingMainActivity extends LtgActivity {

    public static final String EVENT_ONBOARDING_PROCESS_CATEGORY = "On-boarding process";

    /**
     * Frame counts for the drawable sequences. At 25 ms per frame, the 33 circle frames take 825
     * ms and the 11 centre frames take 275 ms, ending on frame 44.
     */
    private final int CIRCLE_PAINTING_ANIMATION_FRAMES = 33;
    private final int CENTER_CIRCLE_ANIMATION_FRAMES = 11;
    private final int LINE_PAINTING_ANIMATION_FRAMES = 15;
    private final int CIRCLE_CHECKED_ANIMATION_FRAMES = 21;
    private final int COURSE_LOADING_ANIMATION_FRAMES = 90;

    /**
     * Last stage applied by setStep. It starts at 0, so the first onResume always applies a stage.
     */
    private int currentStep = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_boarding_main);
    }

    private void setStep(int step) {
        // Repeated onResume calls at the same stage return here, so the animations and analytics
        // events are not replayed.
        if (step == currentStep) return;
        currentStep = step;

        if (step == 1) new AnalyticsEvent("Stage 1").send();

        // Stage 2 replaces the stage 1 buttons with next_button and shows circle 1 as already
        // painted, using its last outline frame.
        if (step == 2) {
            new AnalyticsEvent("Stage 2").send();
            ((TextView)findViewById(R.id.center_text)).setText(getResources().getString(R.string.onboarding_center_text_2));
            findViewById(R.id.center_text_2).setVisibility(View.VISIBLE);
            findViewById(R.id.step1_buttons).setVisibility(View.GONE);
            findViewById(R.id.next_button).setVisibility(View.VISIBLE);
            ((ImageView)findViewById(R.id.circle1)).setImageResource(R.drawable.steps_circle_outline0044); // final outline of circle 1
            ((TextView)findViewById(R.id.circle_text1)).setTextColor(getResources().getColor(R.color.highlight1));
        }

        // Stage 3 hides the centre texts and buttons and shows the course loading view and the
        // go_to_course button. Circle 1 is set to its last check frame and circle 2 to its last
        // outline frame.
        if (step == 3) {
            new AnalyticsEvent("Stage 3").send();
            findViewById(R.id.center_text).setVisibility(View.GONE);
            findViewById(R.id.center_text_2).setVisibility(View.GONE);
            findViewById(R.id.next_button).setVisibility(View.GONE);
            findViewById(R.id.step1_buttons).setVisibility(View.GONE);
            findViewById(R.id.course_loading).setVisibility(View.VISIBLE);
            ((ImageView)findViewById(R.id.circle1)).setImageResource(R.drawable.steps_circle_on0021); // final frame of on circle 1
            ((ImageView)findViewById(R.id.circle2)).setImageResource(R.drawable.steps_circle_outline0044); // final outline of circle 2
            ((TextView)findViewById(R.id.circle_text2)).setTextColor(getResources().getColor(R.color.highlight1));

            findViewById(R.id.go_to_course).setVisibility(View.VISIBLE);
        }

        // The animation starts 500 ms after the static updates. Stage 1 paints circle1, stage 2
        // paints line1 then circle2, and any later stage paints line2 then circle3.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final ImageView circle = (ImageView)(step == 1 ? findViewById(R.id.circle1) : (step == 2 ? findViewById(R.id.circle2) : findViewById(R.id.circle3)));
                final TextView circleText = (TextView)findViewById(R.id.circle_text1);

                if (step == 1) {
                    showCirclePaintingAnimation(circle, 1, 1, CIRCLE_PAINTING_ANIMATION_FRAMES, new Runnable() {
                        @Override
                        public void run() {
                            // This second pass plays frames 34 to 44, the centre fill, so the
                            // circle ends on steps_circle_outline0044.
                            showCirclePaintingAnimation(circle, CIRCLE_PAINTING_ANIMATION_FRAMES + 1, CIRCLE_PAINTING_ANIMATION_FRAMES + 1, CIRCLE_PAINTING_ANIMATION_FRAMES + CENTER_CIRCLE_ANIMATION_FRAMES, null);
                        }
                    });

                    // 1100 ms equals the 44 circle frames at 25 ms each.
                    LtgUtilities.changeTextColor(circleText, Color.WHITE, getResources().getColor(R.color.highlight1), 1100);
                }
                else {
                    final ImageView line = (ImageView)(step == 2 ? findViewById(R.id.line1) : findViewById(R.id.line2));

                    final TextView prevCircleText = (TextView)(step == 2 ? findViewById(R.id.circle_text1) : findViewById(R.id.circle_text2));
                    final TextView nextCircleText = (TextView)(step == 2 ? findViewById(R.id.circle_text2) : findViewById(R.id.circle_text3));
                    // lasts as long as the line and circle animations together (25ms per frame)
                    int textDuration = (LINE_PAINTING_ANIMATION_FRAMES + CIRCLE_PAINTING_ANIMATION_FRAMES + CENTER_CIRCLE_ANIMATION_FRAMES) * 25;
                    // (15 + 33 + 11) * 25 gives 1475 ms, during which the previous label fades to
                    // white and the next one fades to highlight1.
                    LtgUtilities.changeTextColor(prevCircleText, getResources().getColor(R.color.highlight1), Color.WHITE, textDuration);
                    LtgUtilities.changeTextColor(nextCircleText, Color.WHITE, getResources().getColor(R.color.highlight1), textDuration);
                    showLinePaintingAnimation(line, 1, 1, LINE_PAINTING_ANIMATION_FRAMES, new Runnable() {
                        @Override
                        public void run() {
                            showCirclePaintingAnimation(circle, 1, 1, CIRCLE_PAINTING_ANIMATION_FRAMES, new Runnable() {
                                @Override
                                public void run() {
                                    ImageView prevCircle = (ImageView)(step == 2 ? findViewById(R.id.circle1) : findViewById(R.id.circle2));

                                    showCirclePaintingAnimation(circle, CIRCLE_PAINTING_ANIMATION_FRAMES + 1, CIRCLE_PAINTING_ANIMATION_FRAMES + 1, CIRCLE_PAINTING_ANIMATION_FRAMES + CENTER_CIRCLE_ANIMATION_FRAMES, null);

                                    // The previous circle gets its check animation only if the
                                    // user has finished the initial test.
                                    if (User.singleton.get().is_done_initial_test.getValue())
                                        showCircleCheckedAnimation(prevCircle, 1, 1, CIRCLE_CHECKED_ANIMATION_FRAMES, null);
                                }
                            });
                        }
                    });
                }
            }
        }, 500);
    }

    /**
     * Sets one frame per 25 ms tick and recurses with frameIndex + 1 until it passes to, then runs
     * callback if one was given. Frame names are a prefix plus two digits; for example, frameIndex
     * 7 gives steps_circle_outline0007. The field is looked up on the generated R.drawable class
     * and read as a static int. If a name is missing, the exception is swallowed and the chain
     * stops without running callback.
     */
    private void showCirclePaintingAnimation(final ImageView circle, final int frameIndex, final int from, final int to, final Runnable callback) {
        if (frameIndex <= to)
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Field field = R.drawable.class.getField("steps_circle_outline00" + String.format("%02d", frameIndex));
                        circle.setImageResource(field.getInt(field));

                        showCirclePaintingAnimation(circle, frameIndex + 1, from, to, callback);
                    }
                    catch (Exception e) { }
                }
            }, 25);
        else if (callback != null)
            callback.run();
    }

    /**
     * Same loop as the painting animation, but over steps_circle_on frames: 21 frames run from
     * steps_circle_on0001 to steps_circle_on0021 over 525 ms, ending on the image stage 3 sets
     * directly.
     */
    private void showCircleCheckedAnimation(final ImageView circle, final int frameIndex, final int from, final int to, final Runnable callback) {
        if (frameIndex <= to)
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Field field = R.drawable.class.getField("steps_circle_on00" + String.format("%02d", frameIndex));
                        circle.setImageResource(field.getInt(field));

                        showCircleCheckedAnimation(circle, frameIndex + 1, from, to, callback);
                    }
                    catch (Exception e) { }
                }
            }, 25);
        else if (callback != null)
            callback.run();
    }

    /**
     * Same loop over line frames: the 15 frames run from line0001 to line0015 in 375 ms before the
     * circle animation starts.
     */
    private void showLinePaintingAnimation(final ImageView line, final int frameIndex, final int from, final int to, final Runnable callback) {
        if (frameIndex <= to)
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Field field = R.drawable.class.getField("line00" + String.format("%02d", frameIndex));
                        line.setImageResource(field.getInt(field));

                        showLinePaintingAnimation(line, frameIndex + 1, from, to, callback);
                    }
                    catch (Exception e) { }
                }
            }, 25);
        else if (callback != null)
            callback.run();
    }

    public void startTest(View view) {
        // go to initial test
        Intent i = new Intent(this, OnBoardingWelcomeActivity.class);

        // if user isn't logged in, go to registration
        if (!getUserInfo().isUserLoggedIn())
            i = new Intent(this, UserAccountActivity.class);

        startActivity(i);
    }

    public void goToSignIn(View view) {
        new AnalyticsEvent("Signup Buttons")
                .set("Button Type", "Already have an account", false)
                .send();
        Intent i = new Intent(this, UserAccountActivity.class);
        // Same target as the registration path in startTest, but with extra_is_login_tab set to
        // true.
        i.putExtra("extra_is_login_tab", true);
        startActivity(i);
    }

    public void goToCourse(View view) {
        new AnalyticsEvent("Snake screen").send();
        LtgApp.getInstance().initBeforeGoDashboard(false);
        Intent i = new Intent(this, DashboardActivity.class);
        startActivity(i);
        // Finishing after starting the dashboard removes this screen from the back stack, so Back
        // from the dashboard does not return here.
        finish();
    }

    public void startOnboarding(View view) {
        // go to on-boarding: gather information from user
        Intent i = new Intent(this, OnBoardingUserInfoActivity.class);
        startActivity(i);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The stage is 1 by default, 2 once on-boarding is done, and 3 if the user is also logged
        // in. A logged-in user who has not finished on-boarding still gets stage 1.
        int step = 1;
        User user = User.singleton.get();
        if (user.is_done_onboarding.getValue()) {
            step++;
            if (getUserInfo().isUserLoggedIn())
                step++;
        }

        setStep(step);
    }
}
