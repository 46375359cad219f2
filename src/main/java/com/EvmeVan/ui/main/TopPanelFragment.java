/*
 * Shows the user's score or two category scores, avatar and task progress at the top of a screen,
 * with buttons that open the analytics, news feed and test screens, and can slide its parent
 * container up or down. onViewCreated wires the buttons and picks either the analytics variant
 * (score range labels, progress section hidden) or the normal variant, so setAnalyticsPanel has to
 * be called before the view is created. onResume calls updateUserDetails, which fills scores and
 * avatar and, outside the analytics variant, animates the progress bar. After the parent's first
 * layout the panel reports its height, minus a 5dp shadow, to a host activity that implements
 * TopPanelInteractions.
 */
package com.EvmeVan.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Category;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.analytics.AnalyticsActivity;
import com.EvmeVan.ui.newsfeed.NewsfeedActivity;
import com.EvmeVan.ui.test.TestIntroActivity;
import com.EvmeVan.ui.view.LtgProgressBar;
import com.EvmeVan.user.UserProgress;
import com.EvmeVan.util.LtgUtilities;
import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.view.SimpleDraweeView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

public class TopPanelFragment extends Fragment {
    /**
     * Read in onViewCreated and updateUserDetails; only setAnalyticsPanel sets it.
     */
    private boolean isAnalyticsPanel = false;
    /**
     * Stays null when the host activity does not implement TopPanelInteractions, in which case no
     * height is reported.
     */
    private TopPanelInteractions mCallback;

    /**
     * Implemented by the host activity; of its methods, only onTopPanelHeight is called from this
     * fragment.
     */
    public interface TopPanelInteractions {
        void onTopPanelHeight(int height);
        void toggleVisibility(boolean isVisible, boolean animate);
    }

    public TopPanelFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_top_panel, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUserDetails();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A failed cast is swallowed on purpose, leaving mCallback null.
        try {
            mCallback = (TopPanelInteractions)activity;
        } catch (ClassCastException e) { }
    }

    /**
     * Subtracts the 5dp shadow, converted to pixels, from the view height: at density 2.0 the
     * shadow is 10px, so a 130px view reports 120. The view must already exist.
     */
    public int getHeight() {
        int topPanelShadowHeight = (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

        return getView().getHeight() - topPanelShadowHeight;
    }

    public void updateUserDetails() {
        if (getView() == null)
            return;

        // The boolean resource chooses between two per-category scores and one overall score.
        if (getResources().getBoolean(R.bool.ltg_property_score_categories)) {
            getView().findViewById(R.id.score2_section).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.score_divider).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.left_space).setVisibility(View.VISIBLE);

            // Only the first two categories are shown, so the table must hold at least two.
            ArrayList<Category> categories = Category.table.getAll();

            setScore((TextView) getView().findViewById(R.id.score1), (TextView) getView().findViewById(R.id.score_title1), categories.get(0));
            setScore((TextView) getView().findViewById(R.id.score2), (TextView) getView().findViewById(R.id.score_title2), categories.get(1));
        } else {
            TextView score = (TextView) getView().findViewById(R.id.score1);
            score.setText(UserProgress.getInstance().getScore().toString());
        }

        final User user = User.singleton.get();

        // Without an avatar value the image from the layout stays in place.
        if (!TextUtils.isEmpty(user.avatar.getValue())) {
            ((SimpleDraweeView) getView().findViewById(R.id.user_photo)).setImageURI(Uri.parse(user.avatar.getValue()));
        }

        // The listener is set again on each update and replaces the previous one.
        getView().findViewById(R.id.user_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startActivity(new Intent(getActivity(), ProfileActivity.class));
            }
        });

        // The analytics variant hides the progress section, so its animation is skipped.
        if (!isAnalyticsPanel)
            updateUserProgressPercentage();
    }

    /**
     * Sets the title, then the category score; a score of 0 is replaced by an integer resource
     * named after the lowercased title, found by reflection on R.integer. A title "Math" looks up
     * "ltg_property_score_default_math"; if no such field exists the error is logged and 0 is
     * shown.
     */
    private void setScore(TextView scoreText, TextView scoreTitle, Category category) {
        scoreTitle.setVisibility(View.VISIBLE);
        scoreTitle.setText(category.title.getValue());

        int score = UserProgress.getInstance().getScore(category);
        if (getResources().getBoolean(R.bool.ltg_property_score_categories)) {
            try {
                Field defaultScoreProperty = R.integer.class.getField("ltg_property_score_default_" + category.title.getValue().toLowerCase(Locale.US));
                // The field is static, so getInt ignores its argument; the value read is the
                // resource id passed to getInteger.
                int scoreDefault = getResources().getInteger(defaultScoreProperty.getInt(defaultScoreProperty));
                if (score == 0)
                    score = scoreDefault;
            } catch (Exception e) {
                Log.e("LTG", "can't find property score default: " + e.getMessage());
            }
        }

        scoreText.setText(String.valueOf(score));
    }

    /**
     * Moves the parent container back to translationY 0, doing nothing when it is already there.
     */
    public void showTopPanel(boolean animate) {
        if (getView() == null)
            return;

        final View animatedView = (View)getView().getParent();
        int animationHeight = getView().findViewById(R.id.user_section).getHeight();
        if (animatedView.getTranslationY() == 0)
            return;

        if (animate) {
            // Translation is set to 0 right after the animation starts, so the animation's
            // starting offset of minus the section height keeps the view where it was and slides
            // it down to rest.
            TranslateAnimation translateAnimation = new TranslateAnimation(
                    Animation.ABSOLUTE, 0f,
                    Animation.ABSOLUTE, 0f,
                    Animation.ABSOLUTE, -animationHeight,
                    Animation.ABSOLUTE, 0f);
            // fillAfter holds the final transform, which has zero offset, until onAnimationEnd
            // clears it, so clearing causes no jump.
            translateAnimation.setDuration(300);
            translateAnimation.setFillAfter(true);
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationRepeat(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    ((View)getView().getParent()).clearAnimation();
                }
            });
            animatedView.startAnimation(translateAnimation);
            animatedView.setTranslationY(0);
        } else {
            animatedView.setTranslationY(0);
        }
    }

    /**
     * Shifts the parent container up by the height of the user section, doing nothing when it
     * already sits there.
     */
    public void hideTopPanel(boolean animate) {
        final View animatedView = (View)getView().getParent();
        int animationHeight = getView().findViewById(R.id.user_section).getHeight();
        if (animatedView.getTranslationY() == -animationHeight)
            return;

        if (animate) {
            // With translation set to minus the height just after starting, the starting offset of
            // plus the height keeps the view in place visually while it slides up.
            TranslateAnimation translateAnimation = new TranslateAnimation(
                    Animation.ABSOLUTE, 0f,
                    Animation.ABSOLUTE, 0f,
                    Animation.ABSOLUTE, animationHeight,
                    Animation.ABSOLUTE, 0f);
            translateAnimation.setDuration(300);
            translateAnimation.setFillAfter(true);
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationRepeat(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    ((View)getView().getParent()).clearAnimation();
                }
            });
            animatedView.startAnimation(translateAnimation);
            animatedView.setTranslationY(-animationHeight);
        } else {
            animatedView.setTranslationY(-animationHeight);
        }
    }

    /**
     * Only takes full effect if called before onViewCreated; called later it only stops the
     * progress update.
     */
    public void setAnalyticsPanel() {
        this.isAnalyticsPanel = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.analytics_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AnalyticsEvent("Top Bar")
                        .set("Tab", "Analytics", false)
                        .send();

                Intent intent = new Intent(getActivity(), AnalyticsActivity.class);
                startActivity(intent);
            }
        });
        view.findViewById(R.id.news_feed_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AnalyticsEvent("Top Bar")
                        .set("Tab", "News Feed", false)
                        .send();

                Intent intent = new Intent(getActivity(), NewsfeedActivity.class);
                startActivity(intent);
            }
        });
        view.findViewById(R.id.test_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AnalyticsEvent("Top Bar")
                        .set("Tab", "Test", false)
                        .send();

                Intent intent = new Intent(getActivity(), TestIntroActivity.class);
                startActivity(intent);
            }
        });

        if (isAnalyticsPanel) {  // set analytics stuff only (hide the navigation bar)
            view.findViewById(R.id.navigation_bar).setVisibility(View.GONE);
            view.findViewById(R.id.analytics_bar).setVisibility(View.VISIBLE);
            view.findViewById(R.id.user_progress_section).setVisibility(View.GONE);

            String lowScores, mediumScores, highScores;
            int minScore = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_score_min);
            int mediumScore = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_score_medium);
            int highScore = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_score_high);
            int maxScore = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_score_max);

            int offsetScore = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_score_offset);

            // The offset separates adjacent ranges: with min 200, medium 400, high 600, max 800
            // and offset 10 the labels read "200-390", "400-590" and "600-800".
            lowScores = minScore + "-" + (mediumScore - offsetScore);
            mediumScores = mediumScore + "-" + (highScore - offsetScore);
            highScores = highScore + "-" + maxScore;

            ((TextView)view.findViewById(R.id.low_scores)).setText(lowScores);
            ((TextView)view.findViewById(R.id.medium_scores)).setText(mediumScores);
            ((TextView)view.findViewById(R.id.high_scores)).setText(highScores);
        } else {  // general case, not analytics
            LtgProgressBar progressBar = ((LtgProgressBar) view.findViewById(R.id.progress_bar));
            progressBar.setProgressColor(getResources().getColor(R.color.highlight2));
        }

        // Heights are only known after layout, so the report waits for the parent's global layout.
        if (mCallback != null) {
            ((View)getView().getParent()).getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The listener can fire after the fragment is detached; it removes
                            // itself only once it has reported, so a later layout retries.
                            if (isAdded() && getView() != null) {
                                if (mCallback != null)
                                    mCallback.onTopPanelHeight(getHeight());
                                ((View) getView().getParent()).getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                            }
                        }
                    });
        }
    }

    /**
     * Resets bar and percentage label to zero, then after 500ms animates both to the current share
     * of solved sets over 600ms.
     */
    private void updateUserProgressPercentage() {
        int numDoneTasks = UserProgress.getInstance().getNumSolvedSets();
        int numTasks = UserProgress.getInstance().getNumSets();

        Crashlytics.getInstance().core.log("TopPanelFragment updateUserProgressPercentage");

        // 3 of 8 sets gives 37.5, rounded to 38; with 0 of 0 the quotient is NaN and Math.round
        // yields 0.
        final int progress = (int) Math.round(100.0 * ((double)numDoneTasks / numTasks));

        if (progress > 0) // only show a percentage once there is some progress
            ((TextView)getView().findViewById(R.id.progress_bar_percentage)).setText(progress + "%");
        ((LtgProgressBar)getView().findViewById(R.id.progress_bar)).setProgress(0);
        // Puts the label back at the left edge so the slide starts from zero each time.
        getView().findViewById(R.id.progress_bar_percentage).setTranslationX(0);

        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed run can outlive the fragment's view, so it stops when detached.
                if (!isAdded() || getView() == null)
                    return;

                int translationX = getPercentagePosition(progress);

                LtgUtilities.moveView(getView().findViewById(R.id.progress_bar_percentage), 0, translationX, 0, 0, 600, new LtgUtilities.LtgCallback() {
                    @Override
                    public void done() {
                        // The position is computed again when the move ends and set explicitly, so
                        // the label ends exactly at the clamped spot.
                        int translationX = getPercentagePosition(progress);
                        getView().findViewById(R.id.progress_bar_percentage).setTranslationX(translationX);
                    }
                });

                ((LtgProgressBar)getView().findViewById(R.id.progress_bar)).setProgress(progress, 600);
            }
        }, 500);
    }

    /**
     * Centres the label over the progress point and clamps it inside the bar: with a 300px bar and
     * 40px label, 50% gives 150-20=130, 5% gives -5 clamped to 0, and 100% gives 280 clamped to
     * 260.
     */
    private int getPercentagePosition(int progress) {
        int translationX = getView().findViewById(R.id.progress_bar).getWidth() * progress / 100 - getView().findViewById(R.id.progress_bar_percentage).getWidth() / 2;

        if (translationX < 0)
            translationX = 0;

        int maxTranslation = getView().findViewById(R.id.progress_bar).getWidth() - getView().findViewById(R.id.progress_bar_percentage).getWidth();
        if (translationX > maxTranslation)
            translationX = maxTranslation;

        return translationX;
    }
}
