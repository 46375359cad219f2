/*
 * Shows the outcome of one finished practice session and, unless the intent opts out, plays a
 * timed points recap for it. loadAttempts fills the attempts list and derives questionSet and
 * lesson from it, and initDetails, initButtons and the points stages all read those three fields,
 * so it must run first. The four points stages each append matching entries to a PointsEvent list
 * and a uuid list, schedule one title per category at a growing delay, and return that delay. The
 * lists go to PointsSystem in one call. pointsRecapAnimationsEnd is shared by every scheduled
 * runnable, and the recap ends by timer, tap, back press or state restore, after which the final
 * stats, buttons, popup and user points appear.
 */
package com.EvmeVan.ui.practice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.content.QuestionMeta;
import com.EvmeVan.db.content.QuestionSet;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.points.PointsActivity;
import com.EvmeVan.points.PointsSystem;
import com.EvmeVan.util.LtgUtilities;
import com.EvmeVan.util.SoundUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Calls getUserProgress, getUserInfo and updateUserPoints unqualified, so they come from its
 * superclass chain rather than from this class.
 */
public class PracticeRecapActivity extends PointsActivity {

    /**
     * Bundle key for the attempts list, so a recreated activity reads the attempts back instead of
     * querying the table again.
     */
    private static final String BUNDLE_ATTEMPTS = "bundle_attempts";

    /**
     * Request code for the debrief screen; onActivityResult grants the review bonus only for
     * results carrying this code.
     */
    public static final int DEBRIEF_CODE = 100;

    /**
     * Result extra holding how many questions the debrief reviewed; it is compared with
     * attempts.size() to decide the bonus.
     */
    public static final String NUM_QUESTIONS_REVIEWED = "num_questions_reviewed";

    /**
     * Milliseconds between successive points titles. Each stage adds it to the delay once per
     * title it shows, and showCurrentPointsAnimation divides by it to turn a delay into a count of
     * title steps for stacking circles.
     */
    private static final int TIME_BETWEEN_POINTS_TITLES = 2000;
    /**
     * When true, initPointsRecap skips the recap, so showPointsAnimations never runs, no points
     * events are submitted here, and showPopup shows nothing.
     */
    public static final String EXTRA_NO_POINTS = "extra_no_points";

    /**
     * Stays false while the recap is running. Tap, back, the end timer and state restore set it
     * true, and every scheduled title checks it, so titles due after a skip are dropped.
     */
    protected boolean pointsRecapAnimationsEnd = false;

    /**
     * Session identifier used to select this session's attempts and passed on unchanged to the
     * debrief screen.
     */
    public static final String EXTRA_SESSION_UUID = "extra_session_uuid";

    /**
     * Attempts of this session; every count, duration and points stage in this class iterates over
     * this list.
     */
    protected ArrayList<Attempt> attempts = new ArrayList<>();
    /**
     * Taken from the first attempt with a question set id, together with lesson. Both stay null if
     * no attempt has one; sendEvents is the only method that checks for this.
     */
    private QuestionSet questionSet;
    private Lesson lesson;
    /**
     * Reset and recounted by initDetails; only answered attempts marked correct add to it.
     */
    protected int numCorrectQuestions = 0;

    /**
     * Takes a View so it can serve as a layout click handler; it only closes the recap and starts
     * nothing itself.
     */
    public void goNextLesson(View view) {
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practice_recap);
        getActionBar().setTitle(getResources().getString(R.string.quit));

        // On a restore, initActivity skips the recap and analytics, and the next lines jump
        // straight to the final layout so the recap is never replayed after rotation.
        initActivity(savedInstanceState);
        if (savedInstanceState != null) {
            pointsRecapAnimationsEnd = true;
            finishPointsAnimations();
        }
    }

    protected void initActivity(Bundle savedInstanceState) {

        // Must come first, because initDetails and initButtons read the lesson and question set it
        // sets.
        loadAttempts(savedInstanceState);
        initDetails();
        initButtons();
        // Restricted to a fresh start so that recreating the activity neither submits the points
        // events again nor sends the analytics event twice.
        if (savedInstanceState == null) {
            initPointsRecap();
            sendEvents();
        }
    }

    /**
     * Sends the lesson-end analytics event if this session finished set number 3 or the last set of the lesson.
     */
    protected void sendEvents() {

        if (questionSet != null) {
            int numSolvedSets = getUserProgress().getNumSolvedSets(lesson);
            int numSets = getUserProgress().getNumSets(lesson);

            // Example: in a lesson of five sets the event fires when three sets are solved and
            // again at five. In a two-set lesson it fires at two.
            if (numSolvedSets == 3 || numSolvedSets == numSets) {
                new AnalyticsEvent("Studying Parts")
                        .set("Value", "Lesson End", false)
                        .increment("Lessons Finished")
                        .send();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the loaded list itself. putParcelableArrayList requires Attempt to be Parcelable.
        outState.putParcelableArrayList(BUNDLE_ATTEMPTS, attempts);
    }

    protected void initPointsRecap() {
        // The extra defaults to false, so the recap plays unless the caller explicitly turns it
        // off.
        boolean showPoints = !getIntent().getBooleanExtra(EXTRA_NO_POINTS, false);
        if (showPoints) {
            // Hidden for the recap; finishPointsAnimations shows it again once the buttons have
            // appeared.
            getActionBar().hide();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    // appear animations
                    LtgUtilities.showView(findViewById(R.id.tap_anywhere), 1000);
                    LtgUtilities.showView(findViewById(R.id.nice_job_section), 1000);

                    findViewById(R.id.num_correct_section).setVisibility(View.VISIBLE);
                    int offsetYfromTop = LtgUtilities.convertToPixels(30f);
                    // Slides the correct-count section by a 30dp offset over one second, while
                    // points_circles below uses a 200dp offset, both starting together 600 ms
                    // after setup.
                    LtgUtilities.moveView(findViewById(R.id.num_correct_section), 0, 0, -offsetYfromTop, 0, 1000);

                    int offsetYfromBottom = LtgUtilities.convertToPixels(200f);
                    LtgUtilities.moveView(findViewById(R.id.points_circles), 0, 0, offsetYfromBottom, 0, 1000);

                    // Nested delays are counted from the outer run: the frame animation starts
                    // about 1200 ms after setup and the sound plays about 900 ms after it.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ImageView img = (ImageView) findViewById(R.id.points_animation);
                            img.setVisibility(View.VISIBLE);

                            // The cast requires the points_animation image to hold a frame
                            // animation drawable.
                            AnimationDrawable animation = (AnimationDrawable) img.getDrawable();
                            animation.start();
                        }
                    }, 600);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playCircleSound();
                        }
                    }, 300);

                    // Called at the same moment as the appear animations, so the first title
                    // (delay 0) shows together with them.
                    showPointsAnimations();
                }
            }, 600);
        } else {
            // Marked finished at once, so onBackPressed leaves immediately and no points title
            // ever plays.
            pointsRecapAnimationsEnd = true;

            findViewById(R.id.buttons_section).setVisibility(View.VISIBLE);
            if (toShowStrengthBar()) {
                findViewById(R.id.strength_bar).setVisibility(View.VISIBLE);
            }
            findViewById(R.id.statistics_section).setVisibility(View.VISIBLE);
            findViewById(R.id.special_title).setVisibility(View.VISIBLE);
            findViewById(R.id.num_correct_section).setVisibility(View.VISIBLE);
            findViewById(R.id.finish_lesson_section).setVisibility(View.VISIBLE);
            // Sets the final visibility directly with no fades, matching what
            // finishPointsAnimations produces at the end of a recap.
            findViewById(R.id.points_recap).setVisibility(View.GONE);
        }
    }

    /**
     * Tolerates a null view. Disabling the tapped view stops a second tap from starting the
     * closing animations again.
     */
    public void stopPointsRecap(View view) {
        if (view != null) {
            view.setEnabled(false);
        }
        pointsRecapAnimationsEnd = true;
        finishPointsAnimations();
    }

    @Override
    public void onBackPressed() {
        // A first back press during the recap only skips it; a later one runs the normal back
        // behaviour.
        if (!pointsRecapAnimationsEnd) {
            stopPointsRecap(findViewById(R.id.points_recap));
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Runs the points stages in a fixed order, passing the running delay through. Example: two
     * first-time questions, a first-time session, some correct answers and a pace bonus give
     * titles at 0, 2000, 4000 and 6000 ms, and the end timer fires at 8000 ms.
     */
    protected void showPointsAnimations() {

        ArrayList<PointsEvent> events = new ArrayList<>();
        ArrayList<String> uuidList = new ArrayList<>();

        // Add question completed
        int delay = 0;
        delay = showQuestionsPointsAnimations(events, uuidList, delay);
        delay = showSessionPointsAnimations(events, uuidList, delay);
        delay = showPerformancePointsAnimations(events, uuidList, delay);

        // Skip mode grants a pace bonus on the total time of the session; otherwise each correct
        // answer is timed against its own limit.
        if (getResources().getBoolean(R.bool.ltg_property_practice_can_skip)) {
            delay = showPacePointsAnimationsInSkipMode(events, uuidList, delay);
        } else {
            delay = showPacePointsAnimations(events, uuidList, delay);
        }

        // Each stage adds one uuid for every event, or adds both lists together, so the two arrays
        // stay index-aligned. A null uuid marks a redone event.
        PointsEvent[] eventsArray = new PointsEvent[events.size()];
        String[] uuidArray = new String[uuidList.size()];

        events.toArray(eventsArray);
        uuidList.toArray(uuidArray);

        // Submitted before any title plays, so the points count even if the user skips the recap.
        PointsSystem.getInstance().addPointsEvents(eventsArray, uuidArray);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Guard against a tap or back press that already ended the recap, which would
                // otherwise run the closing animations twice.
                if (!pointsRecapAnimationsEnd) {
                    pointsRecapAnimationsEnd = true;
                    finishPointsAnimations();
                }
            }
        }, delay);
    }

    /**
     * Chains the closing steps through callbacks. It fades out the recap, then shows the buttons,
     * then restores the action bar and the stats sections. Also runs on state restore, where the
     * recap views were never shown.
     */
    protected void finishPointsAnimations() {
        LtgUtilities.hideView(findViewById(R.id.nice_job_section), 300);
        LtgUtilities.hideView(findViewById(R.id.tap_anywhere), 300);

        LtgUtilities.hideView(findViewById(R.id.points_recap), 300, new LtgUtilities.LtgCallback() {
            @Override
            public void done() {
                LtgUtilities.showView(findViewById(R.id.buttons_section), 300, new LtgUtilities.LtgCallback() {
                    @Override
                    public void done() {
                        // Null-checked because this also runs after a restore, where the action
                        // bar may be absent.
                        if (getActionBar() != null) {
                            getActionBar().show();
                        }

                        if (toShowStrengthBar()) {
                            LtgUtilities.showView(findViewById(R.id.strength_bar));
                        }
                        LtgUtilities.showView(findViewById(R.id.statistics_section));
                        LtgUtilities.showView(findViewById(R.id.special_title));
                        LtgUtilities.showView(findViewById(R.id.finish_lesson_section));
                        // Posted to run after the views shown above, and skipped in showPopup if
                        // the activity is finishing by then.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                showPopup();
                                updateUserPoints(true);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Returns true in this class. Being protected, it lets a subclass drop the strength bar in
     * initDetails, initPointsRecap and finishPointsAnimations together.
     */
    protected boolean toShowStrengthBar() {
        return true;
    }

    /**
     * Counts only attempts with a positive duration. The solved map gives, per question id, how
     * many times it was solved: 1 earns the completed event with the question uuid, more than 1
     * the redone event with a null uuid, and 0 earns nothing. Example: three first solves with a
     * completed event worth 10 show 30, and one redo shows its own title 2000 ms later.
     */
    protected int showQuestionsPointsAnimations(ArrayList<PointsEvent> events, ArrayList<String> uuidList, int delay) {

        int numSolvedUniqueQuestions = 0;
        int numResolvedQuestions = 0;
        HashMap<String, Integer> solvedQuestionIds = getUserProgress().getSolvedQuestionIds();

        // Reads the event row whose event column equals the enum ordinal and takes the first
        // match; its points value sets the award.
        PointsEvent questionCompleteEvent = PointsEvent.table.getBy(PointsEvent.table.getFields().event, PointsEvent.PointsEvents.QUESTIONS_COMPLETED.ordinal()).get(0);
        PointsEvent questionRedoneEvent = PointsEvent.table.getBy(PointsEvent.table.getFields().event, PointsEvent.PointsEvents.QUESTIONS_REDONE.ordinal()).get(0);

        for (Attempt attempt : attempts) {
            if (attempt.duration.getValue() > 0) {
                Question question = attempt.question.get();

                // The map is keyed by the question id value, matching getId().getValue().
                int numAttempts = solvedQuestionIds.get(question.getId().getValue());
                if (numAttempts == 1) {
                    numSolvedUniqueQuestions++;
                    events.add(questionCompleteEvent);
                    uuidList.add(question.uuid.getValue());
                } else if (numAttempts > 1) {
                    numResolvedQuestions++;
                    events.add(questionRedoneEvent);
                    uuidList.add(null);
                }
            }
        }

        if (numSolvedUniqueQuestions > 0) {
            int pointsCount = numSolvedUniqueQuestions * questionCompleteEvent.points.getValue();
            showCurrentPointsAnimation(getString(R.string.questions_completed), pointsCount, delay);
            delay += TIME_BETWEEN_POINTS_TITLES;
        }

        if (numResolvedQuestions > 0) {
            int pointsCount = numResolvedQuestions * questionRedoneEvent.points.getValue();
            showCurrentPointsAnimation(getString(R.string.questions_redone), pointsCount, delay);
            delay += TIME_BETWEEN_POINTS_TITLES;
        }
        return delay;
    }

    // finished-practice (and finished-lesson-set) points for a first-time session, practice-redone points otherwise
    protected int showSessionPointsAnimations(ArrayList<PointsEvent> events, ArrayList<String> uuidList, int delay) {

        // One redone question among the timed attempts makes the whole session count as redone.
        int numResolvedQuestions = 0;
        HashMap<String, Integer> solvedQuestionIds = getUserProgress().getSolvedQuestionIds();
        for (Attempt attempt : attempts) {
            if (attempt.duration.getValue() > 0) {
                Question question = attempt.question.get();
                if (solvedQuestionIds.get(question.getId().getValue()) > 1) {
                    numResolvedQuestions++;
                }
            }
        }

        // Example: a lesson's third set finished first time shows finished-practice at the
        // incoming delay, finished-lesson-set 2000 ms later, and returns the delay plus 4000.
        // Other sets return the delay plus 2000.
        if (numResolvedQuestions == 0) { // finish session
            PointsEvent pointsEvent = PointsEvent.table.getBy(PointsEvent.table.getFields().event, PointsEvent.PointsEvents.FINISHED_PRACTICE.ordinal()).get(0);

            events.add(pointsEvent);
            // The finished-practice event is tied to the question set, and the lesson-set event
            // below to the lesson.
            uuidList.add(questionSet.uuid.getValue());

            showCurrentPointsAnimation(getString(R.string.finished_practice), pointsEvent.points.getValue(), delay);

            int numSolvedSets = getUserProgress().getNumSolvedSets(lesson);
            int numSets = getUserProgress().getNumSets(lesson);

            if (numSolvedSets == 3 || numSolvedSets == numSets) {
                delay += TIME_BETWEEN_POINTS_TITLES;
                PointsEvent pointsEvent1 = PointsEvent.table.getBy(PointsEvent.table.getFields().event, PointsEvent.PointsEvents.FINISHED_LESSON_SET.ordinal()).get(0);

                events.add(pointsEvent1);
                uuidList.add(lesson.uuid.getValue());

                showCurrentPointsAnimation(getString(R.string.finished_lesson_set), pointsEvent1.points.getValue(), delay);
            }
        } else {
            // A redone session gets a single practice-redone event with no uuid and no lesson-set
            // bonus.
            PointsEvent pointsEvent = PointsEvent.table.getBy(PointsEvent.table.getFields().event, PointsEvent.PointsEvents.PRACTICE_REDONE.ordinal()).get(0);
            events.add(pointsEvent);
            uuidList.add(null);
            showCurrentPointsAnimation(getString(R.string.practice_redone), pointsEvent.points.getValue(), delay);
        }
        // Applies on both branches, since this stage always shows at least one title.
        delay += TIME_BETWEEN_POINTS_TITLES;

        return delay;
    }

    /**
     * Unlike the questions stage, this does not filter on duration. A null is_correct counts as
     * wrong.
     */
    protected int showPerformancePointsAnimations(ArrayList<PointsEvent> events, ArrayList<String> uuidList, int delay) {
        HashMap<String, Integer> solvedQuestionIds = getUserProgress().getSolvedQuestionIds();
        int numPoints = 0;
        for (Attempt attempt : attempts) {

            if (attempt.is_correct.getValue() != null && attempt.is_correct.getValue()) {

                PointsEvent pointsEvent;
                Question question = attempt.question.get();
                int numAttempts = solvedQuestionIds.get(question.getId().getValue());
                // Thresholds are inclusive. Example, if the medium value is 50 and the high value
                // is 80: difficulty 50 is low, 65 is medium and 90 is high.
                if (question.estimated_difficulty.getValue() <= getResources().getInteger(R.integer.ltg_property_score_medium)) {
                    // Any count other than 1, including 0, falls to the redone variant.
                    if (numAttempts == 1) {
                        pointsEvent = PointsEvent.table.getBy(PointsEvent.table.getFields().event, PointsEvent.PointsEvents.CORRECT_ANSWERS_LOW.ordinal()).get(0);
                    } else {
                        pointsEvent = PointsEvent.table.getBy(PointsEvent.table.getFields().event, PointsEvent.PointsEvents.CORRECT_ANSWERS_LOW_REDONE.ordinal()).get(0);
                    }
                } else if (question.estimated_difficulty.getValue() <= getResources().getInteger(R.integer.ltg_property_score_high)) {
                    if (numAttempts == 1) {
                        pointsEvent = PointsEvent.table.getBy(PointsEvent.table.getFields().event, PointsEvent.PointsEvents.CORRECT_ANSWERS_MEDIUM.ordinal()).get(0);
                    } else {
                        pointsEvent = PointsEvent.table.getBy(PointsEvent.table.getFields().event, PointsEvent.PointsEvents.CORRECT_ANSWERS_MEDIUM_REDONE.ordinal()).get(0);
                    }
                } else {
                    if (numAttempts == 1) {
                        pointsEvent = PointsEvent.table.getBy(PointsEvent.table.getFields().event, PointsEvent.PointsEvents.CORRECT_ANSWERS_HIGH.ordinal()).get(0);
                    } else {
                        pointsEvent = PointsEvent.table.getBy(PointsEvent.table.getFields().event, PointsEvent.PointsEvents.CORRECT_ANSWERS_HIGH_REDONE.ordinal()).get(0);
                    }
                }

                events.add(pointsEvent);
                if (numAttempts == 1) {
                    uuidList.add(question.uuid.getValue());
                } else {
                    uuidList.add(null);
                }
                // All bands add into one total, shown under a single correct-answers title.
                numPoints += pointsEvent.points.getValue();
            }
        }

        if (numPoints > 0) {
            showCurrentPointsAnimation(getString(R.string.correct_answers), numPoints, delay);
            delay += TIME_BETWEEN_POINTS_TITLES;
        }

        return delay;
    }

    /**
     * Times each correct answer against the expected duration of its section. Answers over the
     * limit earn nothing. Titles appear in the order regular, extra, super, each present only if
     * its total is positive.
     */
    protected int showPacePointsAnimations(ArrayList<PointsEvent> events, ArrayList<String> uuidList, int delay) {
        HashMap<String, Integer> solvedQuestionIds = getUserProgress().getSolvedQuestionIds();
        int numPacePoints = 0;
        int numExtraPacePoints = 0;
        int numSuperPacePoints = 0;
        HashMap<String, Integer> sectionToDuration = new HashMap<>();

        for (Attempt attempt : attempts) {
            Question question = attempt.question.get();
            // Caches the first question's meta duration for each section, so later questions in
            // that section reuse it rather than reading their own meta.
            String sectionId = question.section.toString();
            if (!sectionToDuration.containsKey(sectionId)) {
                sectionToDuration.put(sectionId, QuestionMeta.get(question).duration.getValue());
            }
            int questionDuration = sectionToDuration.get(sectionId);
            int currentDuration = attempt.duration.getValue();

            if (attempt.is_correct.getValue() != null && attempt.is_correct.getValue()
                    && currentDuration <= questionDuration) {

                PointsEvent pointsEvent;
                int numAttempts = solvedQuestionIds.get(question.getId().getValue());
                // Integer halving, then a 0.75 fraction, both inclusive. Example, with 120 as the
                // limit: 50 is super (up to 60), 85 is extra (up to 90), 110 is regular, and 130
                // gets nothing.
                if (currentDuration <= questionDuration / 2) { // super duration
                    if (numAttempts == 1) {
                        pointsEvent = PointsEvent.table.getBy(PointsEvent.table.getFields().event, PointsEvent.PointsEvents.SUPER_PACE_BONUS.ordinal()).get(0);
                    } else {
                        pointsEvent = PointsEvent.table.getBy(PointsEvent.table.getFields().event, PointsEvent.PointsEvents.SUPER_PACE_BONUS_REDO.ordinal()).get(0);
                    }
                    numSuperPacePoints += pointsEvent.points.getValue();
                } else if (currentDuration <= questionDuration * 0.75) {
                    if (numAttempts == 1) {
                        pointsEvent = PointsEvent.table.getBy(PointsEvent.table.getFields().event, PointsEvent.PointsEvents.EXTRA_PACE_BONUS.ordinal()).get(0);
                    } else {
                        pointsEvent = PointsEvent.table.getBy(PointsEvent.table.getFields().event, PointsEvent.PointsEvents.EXTRA_PACE_BONUS_REDO.ordinal()).get(0);
                    }
                    numExtraPacePoints += pointsEvent.points.getValue();
                } else {
                    if (numAttempts == 1) {
                        pointsEvent = PointsEvent.table.getBy(PointsEvent.table.getFields().event, PointsEvent.PointsEvents.PACE_BONUS.ordinal()).get(0);
                    } else {
                        pointsEvent = PointsEvent.table.getBy(PointsEvent.table.getFields().event, PointsEvent.PointsEvents.PACE_BONUS_REDO.ordinal()).get(0);
                    }
                    numPacePoints += pointsEvent.points.getValue();
                }
                events.add(pointsEvent);
                if (numAttempts == 1) {
                    uuidList.add(question.uuid.getValue());
                } else {
                    uuidList.add(null);
                }
            }
        }

        if (numPacePoints > 0) {
            showCurrentPointsAnimation(getString(R.string.pace_bonus), numPacePoints, delay);
            delay += TIME_BETWEEN_POINTS_TITLES;
        }

        if (numExtraPacePoints > 0) {
            showCurrentPointsAnimation(getString(R.string.extra_pace_bonus), numExtraPacePoints, delay);
            delay += TIME_BETWEEN_POINTS_TITLES;
        }
        if (numSuperPacePoints > 0) {
            showCurrentPointsAnimation(getString(R.string.super_pace_bonus), numSuperPacePoints, delay);
            delay += TIME_BETWEEN_POINTS_TITLES;
        }
        return delay;
    }

    /**
     * Judges pace on the whole session. Every attempt, answered or not, adds its section's
     * expected duration and its own duration to the totals. Every correct answer then earns a pace
     * event, but only if the total actual time is at most the total expected.
     */
    protected int showPacePointsAnimationsInSkipMode(ArrayList<PointsEvent> events, ArrayList<String> uuidList, int delay) {
        HashMap<String, Integer> solvedQuestionIds = getUserProgress().getSolvedQuestionIds();
        HashMap<String, Integer> sectionToDuration = new HashMap<>();

        int totalUserDuration = 0;
        int totalRequestDuration = 0;
        int numPacePoints = 0;

        // Events are collected aside and merged only when the bonus is granted, so a slow session
        // leaves the shared lists untouched.
        ArrayList<PointsEvent> newEvents = new ArrayList<>();
        ArrayList<String> newUuidList = new ArrayList<>();

        for (Attempt attempt : attempts) {
            Question question = attempt.question.get();
            String sectionId = question.section.toString();
            if (!sectionToDuration.containsKey(sectionId)) {
                sectionToDuration.put(sectionId, QuestionMeta.get(question).duration.getValue());
            }
            totalRequestDuration += sectionToDuration.get(sectionId);
            totalUserDuration += attempt.duration.getValue();

            if (attempt.is_correct.getValue() != null && attempt.is_correct.getValue()) {
                if (solvedQuestionIds.get(question.getId().getValue()) == 1) {
                    PointsEvent pointsEvent = PointsEvent.table.getBy(PointsEvent.table.getFields().event, PointsEvent.PointsEvents.PACE_BONUS.ordinal()).get(0);
                    newEvents.add(pointsEvent);
                    newUuidList.add(question.uuid.getValue());
                    numPacePoints += pointsEvent.points.getValue();
                } else {
                    PointsEvent pointsEvent = PointsEvent.table.getBy(PointsEvent.table.getFields().event, PointsEvent.PointsEvents.PACE_BONUS_REDO.ordinal()).get(0);
                    newEvents.add(pointsEvent);
                    newUuidList.add(null);
                    numPacePoints += pointsEvent.points.getValue();
                }
            }
        }

        // Example: three attempts expecting 100 each total 300; times of 90, 150 and 40 total 280,
        // so each correct answer gets the bonus even though one was slow.
        if (numPacePoints > 0 && totalUserDuration <= totalRequestDuration) {
            events.addAll(newEvents);
            uuidList.addAll(newUuidList);

            showCurrentPointsAnimation(getString(R.string.pace_bonus), numPacePoints, delay);
            delay += TIME_BETWEEN_POINTS_TITLES;
        }

        return delay;
    }

    /**
     * Schedules one title and one points circle. The delay decides both when it runs and how high
     * the circle is stacked above the first. Runs nothing once the recap has ended.
     */
    protected void showCurrentPointsAnimation(final String pointsTitle, final int pointsCount, final int delay) {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!pointsRecapAnimationsEnd) {

                    TextView currentPointsTitle = (TextView) findViewById(R.id.current_points_title);

                    currentPointsTitle.setText(pointsTitle);
                    // Scales the title from 0.8 to full size around its own centre over one
                    // second.
                    LtgUtilities.scaleView(currentPointsTitle, new float[] {0.8f, 1f}, new int[] {1000}, currentPointsTitle.getWidth() / 2, currentPointsTitle.getHeight() / 2);

                    // add circle to the points circles and animate
                    FrameLayout pointsCircles = (FrameLayout) findViewById(R.id.points_circles);
                    // Inflated without attaching, then added explicitly, so the new circle becomes
                    // the last child of points_circles.
                    View currentPointsCircle = getLayoutInflater().inflate(R.layout.component_points_circle, pointsCircles, false);
                    TextView numPointsText = (TextView) currentPointsCircle.findViewById(R.id.num_points);
                    numPointsText.setText(String.valueOf(pointsCount));

                    pointsCircles.addView(currentPointsCircle);

                    // The delay-0 circle only fades in without sound, because initPointsRecap
                    // already plays the sound at 300 ms.
                    if (delay == 0) {
                        LtgUtilities.showView(currentPointsCircle, 1000);
                    } else {
                        playCircleSound();
                        currentPointsCircle.setVisibility(View.VISIBLE);

                        AnimationSet animationSet = new AnimationSet(true);
                        animationSet.setFillAfter(true);
                        animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
                        animationSet.setDuration(1000);

                        int offsetYfrom = LtgUtilities.convertToPixels(7f);

                        // Integer arithmetic. Example: if 7dp converts to 21 px, a delay of 4000
                        // gives 4000 * 21 / 2000 = 42 px, so each later circle sits one 7dp step
                        // higher.
                        int offsetYto = delay * offsetYfrom / TIME_BETWEEN_POINTS_TITLES;

                        TranslateAnimation translateAnimation = new TranslateAnimation(
                                Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
                                Animation.ABSOLUTE, offsetYfrom, Animation.ABSOLUTE, 0f
                        );
                        // The translation animation slides the circle in from a 7dp offset, while
                        // this fixed translation sets where it finally rests.
                        currentPointsCircle.setTranslationY(-offsetYto);

                        animationSet.addAnimation(translateAnimation);

                        // Add scale
                        ScaleAnimation scaleAnimation = new ScaleAnimation(0.9f, 1f, 0.9f, 1f, pointsCircles.getWidth() / 2, pointsCircles.getHeight() / 2);
                        animationSet.addAnimation(scaleAnimation);

                        // Add fade
                        AlphaAnimation alphaAnim = new AlphaAnimation(0, 1);
                        animationSet.addAnimation(alphaAnim);

                        currentPointsCircle.startAnimation(animationSet);

                        // The second-to-last child is the circle added just before this one; it
                        // dims to half opacity and stays dimmed because fill-after is set.
                        View prevCircle = pointsCircles.getChildAt(pointsCircles.getChildCount() - 2);
                        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0.5f);
                        alphaAnimation.setDuration(1000);
                        alphaAnimation.setFillAfter(true);
                        alphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                        prevCircle.startAnimation(alphaAnimation);
                    }
                }
            }
        }, delay);
    }

    protected void playCircleSound() {
        SoundUtils.getInstance().play(this, R.raw.single);
    }

    /**
     * A restore reuses the saved list. Otherwise it loads every attempt whose source session
     * matches the intent's uuid; a missing extra passes null to the query.
     */
    protected void loadAttempts(Bundle savedInstanceState) {
        // get questions
        if (savedInstanceState != null) {
            attempts = savedInstanceState.getParcelableArrayList(BUNDLE_ATTEMPTS);
        } else {
            String sessionUuid = getIntent().getStringExtra(EXTRA_SESSION_UUID);
            attempts = Attempt.table.getBy(Attempt.table.getFields().source_session_uuid, sessionUuid);
        }

        for (Attempt attempt : attempts) {
            // Attempts without a question set id are skipped; the first one that has an id decides
            // questionSet and lesson for the whole screen.
            if (attempt.question_set.getId() != null) {
                questionSet = attempt.question_set.get();
                lesson = questionSet.lesson.get();
                break;
            }
        }
    }

    /**
     * Sets the stub's layout and inflates it. A ViewStub can be inflated only once, and
     * initDetails calls this once per activity creation.
     */
    protected void initStub() {
        ViewStub viewStub = (ViewStub) findViewById(R.id.num_correct_stub);
        viewStub.setLayoutResource(R.layout.practice_num_correct_section);
        viewStub.inflate();
    }

    protected void initDetails() {
        initStub();
        numCorrectQuestions = 0;
        Integer numAnsweredQuestions = 0;
        int duration = 0;
        int numQuestionsForDuration = 0;
        // Answered attempts count toward the correct ratio. Answered or timed attempts count
        // toward the mean time, so a skipped attempt with time spent still counts.
        for (Attempt attempt : attempts) {

            if (attempt.is_answered.getValue()) {
                numAnsweredQuestions++;
                if (attempt.is_correct.getValue()) {
                    numCorrectQuestions++;
                }
            }
            if (attempt.is_answered.getValue() || attempt.duration.getValue() > 0) {
                numQuestionsForDuration++;
                duration += attempt.duration.getValue();
            }
        }

        // Example: 8 of 10 correct gives exactly 0.8 and shows the label; 7 of 10 does not. With
        // no attempts the ratio is NaN and the comparison is false.
        if ((double) numCorrectQuestions / attempts.size() >= 0.8) {
            findViewById(R.id.nice_job).setVisibility(View.VISIBLE);
        }

        if (toShowStrengthBar()) {
            Integer lessonScore = getUserProgress().getScore(lesson);
            setStrengthProgress(lessonScore);
        }

        // Attempts never answered count as skipped, but the count is shown only when skipping is
        // enabled.
        Integer numSkippedQuestions = attempts.size() - numAnsweredQuestions;

        if (getResources().getBoolean(R.bool.ltg_property_practice_can_skip)
                && numSkippedQuestions > 0) {
            findViewById(R.id.skipped_questions_section).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.skipped_questions)).setText(numSkippedQuestions.toString());
        }
        ((TextView) findViewById(R.id.points_num_correct)).setText(numCorrectQuestions + "/" + attempts.size());

        showSpecialTitle();

        String meanDurationString = "-";
        if (numQuestionsForDuration > 0) {
            // Rounds the mean before formatting it as m:ss. Example: 250 over 3 attempts is 83.33,
            // rounded to 83, shown as 1:23.
            int meanDuration = Math.round(duration / (float) numQuestionsForDuration);
            meanDurationString = meanDuration / 60 + ":" + String.format("%02d", meanDuration % 60);
        }
        ((TextView) findViewById(R.id.mean_time)).setText(meanDurationString + " " + getResources().getString(R.string.minute));

        // Passes only the time of answered or timed attempts, while the expected side counts every
        // attempt.
        showExceptionTime(duration);
    }

    protected void showSpecialTitle() {
        ArrayList<QuestionSet> questionSets = QuestionSet.table.getBy(lesson);

        // Defaults to 1 when the current set is not found, and stores a 1-based position found by
        // comparing id strings.
        int questionSetIndex = 1;
        for (int i = 0; i < questionSets.size(); i++) {
            if (questionSets.get(i).getId().toString().equals(questionSet.getId().toString())) {
                questionSetIndex = i + 1;
                break;
            }
        }
        // Uses the set's position in the lesson, not the solved count used elsewhere. Example: the
        // second set of a two-set lesson gets the lesson-finished title, and so does the only set
        // of a one-set lesson.
        if (questionSetIndex == 3 || questionSetIndex == questionSets.size()) {
            ((TextView) findViewById(R.id.special_title)).setText(getString(R.string.lesson_finished));
            findViewById(R.id.finish_lesson_image).setVisibility(View.VISIBLE);
        }
    }

    protected void showExceptionTime(int totalDuration) {
        int requestTotalDuration = 0;
        HashMap<String, Integer> sectionToDuration = new HashMap<>();

        for (Attempt attempt : attempts) {
            Question question = attempt.question.get();
            // Keyed by the attempt's section string, so each section's expected time comes from
            // the first attempt seen in it.
            String sectionId = attempt.section.toString();
            if (!sectionToDuration.containsKey(sectionId)) {
                sectionToDuration.put(sectionId, QuestionMeta.get(question).duration.getValue());
            }

            requestTotalDuration += sectionToDuration.get(sectionId);
        }

        // Only an overrun is shown. Example: 400 spent against 300 expected gives 100, shown as
        // 1:40.
        int exceptionDuration = totalDuration - requestTotalDuration;
        if (exceptionDuration > 0) {
            findViewById(R.id.exception_time_section).setVisibility(View.VISIBLE);

            String exceptionDurationStr = exceptionDuration / 60 + ":" +
                    String.format("%02d", exceptionDuration % 60) +
                    " " + getString(R.string.minute);
            ((TextView) findViewById(R.id.exception_time)).setText(exceptionDurationStr);
        }
    }

    protected void initButtons() {

        int numSolvedSets = getUserProgress().getNumSolvedSets(lesson);
        int numSets = getUserProgress().getNumSets(lesson);

        // Same finished rule as sendEvents. Otherwise only the next-set button is offered.
        if (numSolvedSets == 3 || numSolvedSets == numSets) {
            findViewById(R.id.next_lesson).setVisibility(View.VISIBLE);
        } else { // next set mode
            findViewById(R.id.next_set).setVisibility(View.VISIBLE);
            final ArrayList<QuestionSet> questionSets = QuestionSet.table.getBy(lesson);
            // With n sets solved, index n is the next set in list order. Example: one solved set
            // picks index 1, the second set.
            final QuestionSet nextQuestionSet = questionSets.get(numSolvedSets);
            // The target set is fixed here when the screen is built, not when the button is
            // tapped.
            findViewById(R.id.next_set).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goNextSet(nextQuestionSet);
                }
            });
        }
    }

    /**
     * Each threshold only turns its segment yellow and never resets it. A score at or above both
     * thresholds colours both segments.
     */
    protected void setStrengthProgress(int score) {
        if (score >= getResources().getInteger(R.integer.ltg_property_score_high)) {
            findViewById(R.id.strength_top).setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.background_strength_top_yellow, null));
        }
        if (score >= getResources().getInteger(R.integer.ltg_property_score_medium)) {
            findViewById(R.id.strength_middle).setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.background_strength_middle_yellow, null));
        }

    }

    public void showDebrief(View view) {
        new AnalyticsEvent("Recap Screen")
                .set("Button Type", "Debrief")
                .send();
        // Forwards the same session uuid so the debrief covers the same attempts; its result
        // returns through onActivityResult under DEBRIEF_CODE.
        String sessionUuid = getIntent().getStringExtra(EXTRA_SESSION_UUID);
        Intent intent = getPracticeReviewIntent();
        intent.putExtra(EXTRA_SESSION_UUID, sessionUuid);
        startActivityForResult(intent, DEBRIEF_CODE);
    }

    /**
     * Public so a subclass can send the debrief button to a different activity.
     */
    public Intent getPracticeReviewIntent() {
        return new Intent(this, PracticeReviewActivity.class);
    }

    protected void showPopup() {
        // Checked because this runs from a posted runnable that may fire after the activity has
        // started finishing.
        if (!isFinishing()) {
            boolean showPoints = !getIntent().getBooleanExtra(EXTRA_NO_POINTS, false);

            if (showPoints && getUserInfo().needToShowPopup()) {
                getUserInfo().showPopup(getFragmentManager());
            }
        }
    }

    public void redoSession(View view) {
        new AnalyticsEvent("Recap Screen")
                .set("Button Type", "Redo")
                .send();
        // Restarts the same question set and finishes this screen, so back does not return to this
        // recap.
        Intent intent = new Intent(this, PracticeQuestionsActivity.class);
        intent.putExtra("question_set", questionSet);
        startActivity(intent);
        finish();
    }

    private void goNextSet(QuestionSet questionSet) {
        // Same launch as redoSession but with the set chosen in initButtons.
        Intent intent = new Intent(this, PracticeQuestionsActivity.class);
        intent.putExtra("question_set", questionSet);
        startActivity(intent);
        finish();
    }

    // this is result after complete debrief review
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == DEBRIEF_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // A missing extra reads as 0, so the bonus needs an explicit count equal to the
                // full number of attempts.
                int numQuestionsReviewed = data.getIntExtra(NUM_QUESTIONS_REVIEWED, 0);
                if (numQuestionsReviewed == attempts.size()) {
                    // Adds the bonus with no uuid and refreshes the shown points right away,
                    // outside the recap.
                    PointsSystem.getInstance().addPointsEvent(PointsEvent.PointsEvents.SET_QUESTIONS_REVIEWED, null);
                    updateUserPoints(true);
                    Toast.makeText(this, getString(R.string.extra_points_for_questions_reviewed), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
