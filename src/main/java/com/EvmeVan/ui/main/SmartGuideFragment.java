/*
 * Shows the study path as a scrollable snake of lesson buttons and animates it as the user's
 * progress changes. Lessons load in study-guide order, and their views are built once into
 * alternating rows of two and three. The first lesson that is neither studied nor hidden by the
 * category filter is highlighted. Tapping a lesson slides up a practice selector from the bottom,
 * a dialog filters lessons by category, and scrolling shows or hides the top panel and the
 * location buttons. The methods share the current lesson index, the set of lessons already colored
 * as studied, and several flags that lock input while animations run. onViewCreated must build
 * lessonViews before onResume calls update, because every later method indexes into that list.
 */
package com.EvmeVan.ui.main;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Category;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.initialtest.InitialTestRecapActivity;
import com.EvmeVan.ui.initialtest.InitialTestWelcomeActivity;
import com.EvmeVan.ui.view.LtgScrollView;
import com.EvmeVan.ui.view.ScrollViewListener;
import com.EvmeVan.ui.view.SnakeLayout;
import com.EvmeVan.user.UserProgress;
import com.EvmeVan.util.LtgUtilities;
import com.EvmeVan.util.SelectorDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/**
 * Implements ScrollViewListener to get two callbacks from the lessons scroller:
 * onUserScrollChanged for drags and onScrollChanged for any scroll.
 */
public class SmartGuideFragment extends Fragment implements ScrollViewListener {

    /**
     * Bundle key under which onSaveInstanceState stores topPanelHeight and onViewCreated reads it
     * back.
     */
    public static final String TOP_PANEL_HEIGHT_ARGUMENT = "top_panel";
    /**
     * A learned lesson counts as studied once this many sets are solved, or once all its sets are
     * solved if it has fewer. For example, 2 of 2 sets is enough, but 2 of 5 is not.
     */
    public static final int MIN_NUM_QUESTION_SETS = 3;

    /**
     * Both thresholds are read once, when the class loads, from integer resources through the app
     * singleton. setStrengthProgress fills the middle bar segment at the medium score and the top
     * segment at the high score.
     */
    private static final int STRENGTH_SCORE_MEDIUM =  LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_score_medium);
    private static final int STRENGTH_SCORE_HIGH = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_score_high);

    /**
     * Stays null when the activity does not implement the interface. Every use below checks for
     * null first.
     */
    private TopPanelFragment.TopPanelInteractions topPanelInteractions;

    /**
     * lessons and lessonViews are parallel lists indexed by study-guide order. studiedLessons
     * holds the indices already drawn as studied, so updateStudiedLessons animates each lesson
     * only once.
     */
    private ArrayList<Lesson> lessons = new ArrayList<>();
    private ArrayList<View> lessonViews = new ArrayList<>();
    private HashSet<Integer> studiedLessons = new HashSet<>();

    /**
     * Can equal lessons.size() once every lesson is studied, so callers check "< lessons.size()"
     * before indexing. During a move, updateStudyGuideLessons assigns the new value only after the
     * delay and the animation duration have both passed.
     */
    private Integer currentStudyGuideLessonIndex;
    /**
     * Cleared while the selector slides or the highlight moves between lessons, so lesson taps and
     * selector toggles cannot start an overlapping animation.
     */
    private boolean canMovePracticeSelector = true;
    private boolean isStudyPracticeSelectorOpen = false;
    /**
     * The value seen at the last update. Comparing it with the user's current value tells
     * updateInitialTestElement that the test was just finished.
     */
    private boolean isDoneInitialTest = false;
    /**
     * Cleared while the filter's scale animations run. Further filter taps are ignored until a
     * done callback sets it again.
     */
    private boolean canFilter = true;
    /**
     * True while circle_buttons_section sits at translation 0 (shown), false while it is pushed
     * down by 50 dp. It starts true.
     */
    private boolean isLocationShown = true;

    /**
     * Id string of the category being shown, or null when all categories are shown.
     * getCurrentLessonIndex, the click listeners and the filter methods all compare against it.
     */
    private String filteredCategoryId;
    private PracticeSelectorFragment studyPracticeSelector;
    /**
     * Used as the top padding of the scroller content and added to every scroll target, so lessons
     * are not covered by the top panel.
     */
    private int topPanelHeight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here (false), because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_smart_guide, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // If the activity does not implement the interface, the ClassCastException is
            // swallowed and topPanelInteractions stays null.
            topPanelInteractions = (TopPanelFragment.TopPanelInteractions) activity;
        } catch (ClassCastException e) {}

        ((DashboardActivity) activity).smartGuide = this;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every return to the fragment, for example after a practice session, so new
        // progress is animated here.
        update();
        // Set only after update() has run, so on the very first resume updateInitialTestElement
        // still sees no earlier visit and plays the intro animation.
        LocalStorage.getInstance().set("already_visited_dashboard", true);
    }

    public void update() {
        // Waits 500 ms, then animates for 2000 ms. newSetStudied=true means nothing happens when
        // the current lesson has not changed.
        updateStudyGuideLessons(500, 2000, true);
        updateInitialTestElement(getView());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restores the top panel height kept by onSaveInstanceState, so the padding can be applied
        // at the end of this method.
        if (savedInstanceState != null) {
            topPanelHeight = savedInstanceState.getInt(TOP_PANEL_HEIGHT_ARGUMENT);
        }

        // Snapshot compared later in updateInitialTestElement to detect that the test was
        // completed while the user was away.
        isDoneInitialTest = User.singleton.get().is_done_initial_test.getValue();

        // Initialize study guide lessons
        lessons = Lesson.table.addOrder(Lesson.table.getFields().study_guide_order).getAll();
        // Must be computed before initStudyGuideLessons, because createStudyGuideLesson uses it to
        // pick the highlighted lesson.
        currentStudyGuideLessonIndex = getCurrentLessonIndex();

        // The selector goes into the study_practice_selector container through the activity's
        // framework FragmentManager (android.app), not the support one.
        studyPracticeSelector = new PracticeSelectorFragment();
        FragmentTransaction ft =  getActivity().getFragmentManager().beginTransaction();
        ft.replace(R.id.study_practice_selector, studyPracticeSelector);
        ft.commit();

        ((LtgScrollView) view.findViewById(R.id.lessons_scroller)).setScrollViewListener(this);

        // Builds lessonViews, which every later method indexes by lesson position.
        initStudyGuideLessons(view);
        // Attaches the category dialog to the activity's filter_button and marks the button
        // matching filteredCategoryId as selected.
        initFilterDialog();

        // The height is known here only when it was restored from saved state. Otherwise
        // setTopPanelHeight applies it later.
        if (topPanelHeight > 0) {
            initTopPanelHeight();
        }
    }

    /**
     * Draws the initial-test marker in one of three ways: test just completed, first visit to the
     * dashboard, or a plain redraw. It also rebinds the marker's click action.
     */
    private void updateInitialTestElement(View view) {
        final RelativeLayout initialTestElement = (RelativeLayout) view.findViewById(R.id.initial_test_element);
        final FrameLayout initialTestCircle = (FrameLayout) view.findViewById(R.id.initial_test_circle);
        final TextView initialTestTitle = (TextView) view.findViewById(R.id.initial_test_title);
        final ImageView initialTestIcon = (ImageView) view.findViewById(R.id.initial_test_icon);

        // highlight marks the current lesson, primary marks finished items, and light_gray marks
        // items not reached yet.
        final int highlight = getResources().getColor(R.color.highlight1);
        final int grey = getResources().getColor(R.color.light_gray);
        final int primary = getResources().getColor(R.color.primary);

        boolean isFirstTimeInDashboard = !LocalStorage.getInstance().getBoolean("already_visited_dashboard", false);
        boolean nowDoneInitialTest = User.singleton.get().is_done_initial_test.getValue();

        // Completed since the last update: after 500 ms the icon shrinks, swaps to the checkmark
        // and grows back, and then goToCurrentLocation opens the selector on the current lesson.
        if (nowDoneInitialTest && !isDoneInitialTest) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LtgUtilities.hideViewWithScaling(initialTestIcon, 0.3f, 0.1f, 600, new LtgUtilities.LtgCallback() {
                        @Override
                        public void done() {
                            initialTestIcon.setImageResource(R.drawable.initial_checkmark);
                            LtgUtilities.showViewWithScaling(initialTestIcon, 0.3f, 0.1f, 600, new LtgUtilities.LtgCallback() {
                                @Override
                                public void done() {
                                    goToCurrentLocation();
                                }
                            });
                        }
                    });
                }
            }, 500);
        } else {
            // No change in test state: the icon is set directly to match the stored flag.
            if (isDoneInitialTest) {
                initialTestIcon.setImageResource(R.drawable.initial_checkmark);
            } else {
                initialTestIcon.setImageResource(R.drawable.initial_notcomplete);
            }

            // First dashboard visit: the marker starts grey and then fades to primary. After the
            // icon finishes scaling in, the current lesson fades from grey to highlight.
            // createStudyGuideLesson leaves that lesson uncolored on a first visit so this
            // animation can supply the color.
            if (isFirstTimeInDashboard) {
                LtgUtilities.changeShapeBackgroundColor(initialTestCircle, grey);
                initialTestTitle.setTextColor(grey);

                initialTestIcon.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Global layout can fire before the icon is measured. Waiting for a
                        // nonzero width makes the animations start from real sizes.
                        if (initialTestIcon.getWidth() != 0) {
                            LtgUtilities.changeShapeBackgroundColor(initialTestCircle, grey, primary, 2000);
                            LtgUtilities.changeTextColor(initialTestTitle, grey, primary, 2000);

                            LtgUtilities.showViewWithScaling(initialTestIcon, 0.5f, 0.0f, 2000, new LtgUtilities.LtgCallback() {
                                @Override
                                public void done() {
                                    View currentLessonView = lessonViews.get(SmartGuideFragment.this.currentStudyGuideLessonIndex);
                                    TextView currentLessonTitle = (TextView) currentLessonView.findViewById(R.id.lesson_title);
                                    FrameLayout currentLessonContent = (FrameLayout) currentLessonView.findViewById(R.id.button_content);

                                    LtgUtilities.changeShapeBackgroundColor(currentLessonContent, grey, highlight, 2000);
                                    LtgUtilities.changeTextColor(currentLessonTitle, grey, highlight, 2000);
                                }
                            });

                            // Removed only after the measured pass, so the intro plays once even
                            // if layout runs several times.
                            initialTestIcon.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });
            } else {
                // Later visits show the marker immediately in its final primary color, with no
                // animation.
                initialTestIcon.setVisibility(View.VISIBLE);
                LtgUtilities.changeShapeBackgroundColor(initialTestCircle, primary);
                initialTestTitle.setTextColor(primary);
            }
        }

        // Stored after the branch has been chosen, so the next update compares against this value.
        // The click listener below reads the field at click time.
        isDoneInitialTest = nowDoneInitialTest;

        initialTestElement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the selector is open, a tap on the marker only closes the selector.
                if (isStudyPracticeSelectorOpen) {
                    hideStudyPracticeSelector();
                } else if (isDoneInitialTest) {
                    Intent intent = new Intent(getActivity(), InitialTestRecapActivity.class);
                    // The recap screen is opened with the extra_no_points flag set to true.
                    intent.putExtra("extra_no_points", true);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), InitialTestWelcomeActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Does nothing until the fragment is attached and has a view, so setTopPanelHeight may be
     * called early. onViewCreated then applies the kept height.
     */
    private void initTopPanelHeight() {
        if (isAdded() && getView() != null) {

            RelativeLayout scrollerContainer = (RelativeLayout) getView().findViewById(R.id.scroller_content);
            scrollerContainer.setPadding(0, topPanelHeight, 0, 0);

            // Waits one layout pass after the padding changes so that row positions include it. It
            // then jumps to the current lesson and sets the location buttons without animation,
            // and removes itself so it runs once.
            scrollerContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    scrollToCurrentLesson(0);
                    showHideLocationButton(false);
                    scrollerContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    /**
     * Stores the height reported for the top panel and applies it to the scroller right away.
     */
    public void setTopPanelHeight(int topPanelHeight) {
        this.topPanelHeight = topPanelHeight;
        initTopPanelHeight();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the height so onViewCreated can restore the padding after recreation.
        outState.putInt(TOP_PANEL_HEIGHT_ARGUMENT, topPanelHeight);
    }


    @Override
    public void onUserScrollChanged(LtgScrollView scrollView, int y, int oldy) {
        // Needs a change of more than 1 px. For example, y=100 and oldy=98 hide the panel, while
        // y=100 and oldy=99 are ignored.
        if (y - oldy > 1 && topPanelInteractions != null) {
            topPanelInteractions.toggleVisibility(false, true); // scrolling to down
        } else if (oldy - y > 1 && topPanelInteractions != null) {
            topPanelInteractions.toggleVisibility(true, true); // scrolling to up
        }
    }

    @Override
    public void onScrollChanged(LtgScrollView scrollView, int y, int oldy) {
        // While the selector is open it owns the bottom area and has already hidden the circle
        // buttons, so their state is left alone.
        if (!isStudyPracticeSelectorOpen) {
            showHideLocationButton(true);
        }
    }

    /**
     * Shows circle_buttons_section when the current lesson is scrolled out of sight and hides it,
     * 50 dp down, when the lesson is visible. isLocationShown makes each transition run only when
     * the state actually changes.
     */
    private void showHideLocationButton(boolean withAnimation) {
        final int offsetY = LtgUtilities.convertToPixels(50);

        // With no current lesson (every lesson studied), the section is always kept hidden.
        if (currentStudyGuideLessonIndex < lessons.size()) {

            Rect scrollBounds = new Rect();
            SnakeLayout layout = (SnakeLayout) getView().findViewById(R.id.lessons_content);
            layout.getHitRect(scrollBounds);

            View currentLessonView = lessonViews.get(currentStudyGuideLessonIndex);
            // getLocalVisibleRect reports whether any part of the current lesson view is visible
            // on screen.
            boolean isVisible = currentLessonView.getLocalVisibleRect(scrollBounds);

            if (!isVisible && !isLocationShown) {
                isLocationShown = true;
                final View view = getActivity().findViewById(R.id.circle_buttons_section);

                if (withAnimation) {
                    // Any running move is cancelled so the new one starts from where the section
                    // is now instead of competing with the old animation.
                    if (view.getAnimation() != null) {
                        view.getAnimation().cancel();
                    }

                    LtgUtilities.moveView(view, 0, 0, 0, -offsetY, new LtgUtilities.LtgCallback() {
                        @Override
                        public void done() {
                            // Once the move animation ends, the translation is pinned to 0, the
                            // shown position.
                            view.setTranslationY(0);
                        }
                    });
                } else {
                    // The no-animation path just sets the final translation. It is used after
                    // layout and after the selector hides the buttons.
                    view.setTranslationY(0);
                }
            } else if (isVisible && isLocationShown) {
                isLocationShown = false;
                final View view = getActivity().findViewById(R.id.circle_buttons_section);

                if (withAnimation) {
                    if (view.getAnimation() != null) {
                        view.getAnimation().cancel();
                    }

                    LtgUtilities.moveView(view, 0, 0, 0, offsetY, new LtgUtilities.LtgCallback() {
                        @Override
                        public void done() {
                            // Once the move animation ends, the translation is pinned to offsetY,
                            // the hidden position.
                            view.setTranslationY(offsetY);
                        }
                    });
                } else {
                    view.setTranslationY(offsetY);
                }
            }
        } else {
            getActivity().findViewById(R.id.circle_buttons_section).setTranslationY(offsetY);
        }
    }

    /**
     * Recomputes the current lesson and colors any newly studied lessons. If the highlight must
     * move, it locks scrolling and the selector and closes the selector at once. After delay it
     * animates colors and the scroll over duration, then commits the new index and unlocks.
     */
    public void updateStudyGuideLessons(int delay, final int duration, boolean newSetStudied) {
        final int newLessonIndex = getCurrentLessonIndex();

        // Checks the lessons between the old and new current ones and all lessons after the new
        // one. For example, old 2 and new 5 check 3, 4 and then 6 to the end.
        updateStudiedLessons(currentStudyGuideLessonIndex + 1, newLessonIndex - 1);
        updateStudiedLessons(newLessonIndex + 1);

        final boolean isMoveToNewLesson = newLessonIndex != currentStudyGuideLessonIndex;

        // On resume with no change there is nothing to animate. Filter changes pass false, so they
        // always continue and redraw.
        if (!isMoveToNewLesson && newSetStudied) {
            return;
        }

        ((SnakeLayout)getView().findViewById(R.id.lessons_content)).setCurrentChild(newLessonIndex);
        // Redraws the snake so its active line reaches the new current child.
        getView().findViewById(R.id.lessons_content).invalidate();

        ((LtgScrollView) getView().findViewById(R.id.lessons_scroller)).setScrollingEnabled(false);

        // Closed instantly (no animation) so it does not stay over a lesson that is about to move.
        hideStudyPracticeSelector(false);

        if (isMoveToNewLesson && newLessonIndex < lessons.size()) {
            // The new current lesson may have been grey with no listener, so it is made clickable
            // here.
            addStudyGuideLessonClickEvent(lessonViews.get(newLessonIndex), lessons.get(newLessonIndex));
        }

        if (newSetStudied) {
            // Shows the top panel without animation and jumps to the old current lesson, so the
            // animated scroll starts from it.
            if (topPanelInteractions != null) {
                topPanelInteractions.toggleVisibility(true, false);
            }
            scrollToLessonCenter(currentStudyGuideLessonIndex);
        }

        canMovePracticeSelector = false;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Either index may equal lessons.size() when no lesson is current, and the view is
                // then null and skipped.
                final View prevLessonView = currentStudyGuideLessonIndex >= lessons.size() ? null : lessonViews.get(currentStudyGuideLessonIndex);
                final View newLessonView = newLessonIndex >= lessons.size() ? null : lessonViews.get(newLessonIndex);
                final boolean isMoveToNewLesson = currentStudyGuideLessonIndex != newLessonIndex;

                final int yellow = getResources().getColor(R.color.highlight1);
                final int blue = getResources().getColor(R.color.primary);
                final int grey = getResources().getColor(R.color.light_gray);

                // The new lesson fades grey to yellow. The old lesson fades yellow to blue with
                // its strength bar after a completed set, or yellow to grey and loses its listener
                // after a filter change.
                if (isMoveToNewLesson) {
                    if (newLessonView != null) {
                        LtgUtilities.changeShapeBackgroundColor(newLessonView.findViewById(R.id.button_content), grey, yellow, duration);
                        LtgUtilities.changeTextColor((TextView) newLessonView.findViewById(R.id.lesson_title), grey, yellow, duration);
                    }

                    if (prevLessonView != null) {
                        if (newSetStudied) {
                            LtgUtilities.changeShapeBackgroundColor(prevLessonView.findViewById(R.id.button_content), yellow, blue, duration);
                            LtgUtilities.changeTextColor((TextView) prevLessonView.findViewById(R.id.lesson_title), yellow, blue, duration);

                            Lesson prevLesson = lessons.get(currentStudyGuideLessonIndex);

                            // The strength bar is shown only once at least one set of the lesson
                            // is solved.
                            if (UserProgress.getInstance().getNumSolvedSets(prevLesson) > 0) {
                                setStrengthProgress(prevLessonView, prevLesson, duration);
                            }
                        } else {
                            LtgUtilities.changeShapeBackgroundColor(prevLessonView.findViewById(R.id.button_content), yellow, grey, duration);
                            LtgUtilities.changeTextColor((TextView) prevLessonView.findViewById(R.id.lesson_title), yellow, grey, duration);
                            prevLessonView.setOnClickListener(null);
                        }
                    }
                }

                // The scroll runs over the same duration as the color fades so they finish
                // together.
                SmartGuideFragment.this.scrollToLessonCenter(newLessonIndex, duration);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Until this runs, currentStudyGuideLessonIndex still holds the old value,
                        // and taps and scrolling stay locked.
                        canMovePracticeSelector = true;
                        ((LtgScrollView) getView().findViewById(R.id.lessons_scroller)).setScrollingEnabled(true);

                        currentStudyGuideLessonIndex = newLessonIndex;
                    }
                }, duration);
            }
        }, delay);
    }

    /**
     * Checks from the given index to the last lesson.
     */
    private void updateStudiedLessons(int currentLessonIndex) {
        updateStudiedLessons(currentLessonIndex, lessons.size() - 1);
    }

    /**
     * No iteration happens when fromLessonIndex > toLessonIndex, for example with adjacent old and
     * new indices. The "i < lessons.size()" test keeps a large range inside the list. Each newly
     * studied lesson fades grey to blue over 2000 ms and becomes clickable.
     */
    private void updateStudiedLessons(int fromLessonIndex, int toLessonIndex) {
        for (int i = fromLessonIndex; i <= toLessonIndex && i < lessons.size(); i++) {
            Lesson lesson = lessons.get(i);
            if (!studiedLessons.contains(i) && isStudiedLesson(lesson)) {
                View lessonView = lessonViews.get(i);

                int blue = getResources().getColor(R.color.primary);
                int gray = getResources().getColor(R.color.light_gray);
                int duration = 2000;

                LtgUtilities.changeShapeBackgroundColor(lessonView.findViewById(R.id.button_content), gray, blue, duration);
                LtgUtilities.changeTextColor((TextView) lessonView.findViewById(R.id.lesson_title), gray, blue, duration);

                if (UserProgress.getInstance().getNumSolvedSets(lesson) > 0) {
                    setStrengthProgress(lessonView, lesson, duration);
                }

                addStudyGuideLessonClickEvent(lessonView, lesson);

                // Recording the index stops later updates from animating the same lesson again.
                studiedLessons.add(i);
            }
        }
    }

    public boolean isPracticeSelectorOpened() {
        // Checks the container's visibility rather than isStudyPracticeSelectorOpen, and returns
        // false when the fragment has no view.
        return isAdded() && getView() != null && getView().findViewById(R.id.study_practice_selector).getVisibility() == View.VISIBLE;
    }

    public void hideStudyPracticeSelector() {
        // Public entry that slides the selector down over 300 ms.
        hideStudyPracticeSelector(true);
    }

    /**
     * Opens the selector on the current lesson and scrolls to it over 300 ms. It does nothing once
     * every lesson is studied.
     */
    public void goToCurrentLocation() {
        if (currentStudyGuideLessonIndex < lessons.size()) {
            View lessonView = lessonViews.get(currentStudyGuideLessonIndex);
            studyPracticeSelector.setLesson(lessons.get(currentStudyGuideLessonIndex));
            showStudyPracticeSelector(lessonView);
            scrollToCurrentLesson(300);
        }
    }

    /**
     * Runs only when the selector is open and not already moving. A duration of 0 closes it
     * instantly. When the slide ends, the bottom padding goes back to 0, scrolling is re-enabled
     * and the lock is released.
     */
    public void hideStudyPracticeSelector(boolean withAnimation) {
        if (isStudyPracticeSelectorOpen && canMovePracticeSelector) {
            isStudyPracticeSelectorOpen = false;
            canMovePracticeSelector = false;

            int duration = withAnimation ? 300 : 0;

            LtgUtilities.hideToBottom(getView().findViewById(R.id.study_practice_selector), duration, new LtgUtilities.LtgCallback() {
                @Override
                public void done() {
                    getView().findViewById(R.id.scroller_content).setPadding(0, topPanelHeight, 0, 0);
                    ((LtgScrollView) getView().findViewById(R.id.lessons_scroller)).setScrollingEnabled(true);
                    canMovePracticeSelector = true;
                }
            });

            // The bottom buttons that showStudyPracticeSelector hid slide back in.
            LtgUtilities.showFromBottom(getActivity().findViewById(R.id.update_content_button_container));
            LtgUtilities.showFromBottom(getActivity().findViewById(R.id.circle_buttons_section));
        }
    }

    /**
     * Locks input, disables scrolling and pads the scroller bottom by the selector's height so the
     * last rows can scroll above it. It then slides the selector up, scrolls the tapped lesson
     * into place, hides the top panel and hides the bottom buttons.
     */
    private void showStudyPracticeSelector(View lessonButton) {
        if (!isStudyPracticeSelectorOpen) {
            isStudyPracticeSelectorOpen = true;
            canMovePracticeSelector = false;

            ((LtgScrollView) getView().findViewById(R.id.lessons_scroller)).setScrollingEnabled(false);

            // Add padding on lessons scroller equal the size of practice selector
            int paddingBottom = getView().findViewById(R.id.study_practice_selector).getHeight();
            // The top padding is kept, so content still clears the top panel.
            getView().findViewById(R.id.scroller_content).setPadding(0, topPanelHeight, 0, paddingBottom);

            LtgUtilities.showFromBottom(getView().findViewById(R.id.study_practice_selector), new LtgUtilities.LtgCallback() {
                @Override
                public void done() {
                    // The lock is released only after the slide finishes.
                    canMovePracticeSelector = true;
                }
            });

            scrollToLesson(lessonButton);

            if (topPanelInteractions != null) {
                topPanelInteractions.toggleVisibility(false, true);
            }

            LtgUtilities.hideToBottom(getActivity().findViewById(R.id.update_content_button_container));
            LtgUtilities.hideToBottom(getActivity().findViewById(R.id.circle_buttons_section), new LtgUtilities.LtgCallback() {
                @Override
                public void done() {
                    // Resets the location flag without animation once the circle buttons are
                    // hidden.
                    showHideLocationButton(false);
                }
            });
        }
    }

    /**
     * Builds one dialog button per category plus an "All" button. Each click dismisses the dialog,
     * applies the choice, clears every selection mark and then marks the clicked button.
     */
    private void initFilterDialog() {
        final SelectorDialog filterDialog = new SelectorDialog(getActivity());
        filterDialog.attach(getActivity().findViewById(R.id.filter_button), 0);
        filterDialog.setOnShowListener(new SelectorDialog.OnShowListener() {
            @Override
            public void onShow() {
                // The analytics event is sent each time the dialog is shown.
                new AnalyticsEvent("Bottom Bar").set("Button Type", "Filter").send();

                filterDialog.darkForground();
            }
        });

        ArrayList<Category> categories = Category.table.getAll();

        for (final Category category : categories) {
            Button categoryButton = filterDialog.createDailogButton();
            categoryButton.setText(category.title.getValue());
            categoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AnalyticsEvent("Filtter Buttons").set("Button Type", category.title.getValue()).send();

                    filterDialog.dismiss();
                    filterLessonsByCategory(category);

                    resetCategoryButtons(filterDialog);

                    v.setSelected(true);
                }
            });

            // Marks the button of the category that is already filtered, so the dialog matches the
            // current state.
            if (filteredCategoryId != null && filteredCategoryId.equals(category.getId().toString())) {
                categoryButton.setSelected(true);
            }
        }

        Button allButton = filterDialog.createDailogButton();
        allButton.setText(getResources().getString(R.string.all_categories));
        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AnalyticsEvent("Filtter Buttons").set("Button Type", "All").send();

                filterDialog.dismiss();
                showAllLessons();

                resetCategoryButtons(filterDialog);

                v.setSelected(true);
            }
        });

        // With no filter active, "All" starts out selected.
        if (filteredCategoryId == null) {
            allButton.setSelected(true);
        }
    }

    /**
     * Clears every selection mark so that only the button clicked next stays selected.
     */
    private void resetCategoryButtons(SelectorDialog filterDialog) {
        for (Button button : filterDialog.getButtons()) {
            button.setSelected(false);
        }
    }

    /**
     * Ignored while a filter animation runs or when no filter is set. Lessons outside the filtered
     * category grow back from 0.2 to full size with a 1.1 overshoot and are re-enabled.
     */
    private void showAllLessons() {
        if (!canFilter || filteredCategoryId == null) {
            return;
        }
        canFilter = false;
        boolean isScaling = false;

        for (int i = 0; i < lessons.size(); i++) {
            final View lessonView = lessonViews.get(i);
            String categoryId = lessons.get(i).section.get().category.getId().toString();
            // Lessons of the filtered category were never shrunk, so only the others are scaled.
            if (categoryId != null && !filteredCategoryId.equals(categoryId)) {
                lessonView.setEnabled(true);
                isScaling = true;

                // The pivot is the view's horizontal center and the vertical center of its
                // button_content, so the button scales around its own middle.
                float pivotX = lessonView.getWidth() / 2;
                float pivotY = lessonView.findViewById(R.id.button_content).getHeight() / 2;

                LtgUtilities.scaleView(lessonView, new float[]{0.2f, 0.1f, 1.1f, 1}, new int[]{100, 300, 200}, pivotX, pivotY, new DecelerateInterpolator(), new LtgUtilities.LtgCallback() {
                    @Override
                    public void done() {
                        canFilter = true; // Should only perform one time - will be called for all views
                    }
                });
            }
        }

        // If no view was scaled, no callback will release the lock, so it is released here.
        if (!isScaling) {
            canFilter = true;
        }

        // Cleared before the index is recomputed, because getCurrentLessonIndex skips lessons
        // outside the filter.
        this.filteredCategoryId = null;

        // Moves the highlight with a 600 ms animation if the current lesson changed, and otherwise
        // only re-centers on it.
        if (currentStudyGuideLessonIndex != getCurrentLessonIndex()) {
            updateStudyGuideLessons(0, 600, false);
        } else {
            scrollToLessonCenter(currentStudyGuideLessonIndex, 600);
        }
    }

    /**
     * Hides or reveals lessons when switching to a category. With no filter before, every lesson
     * outside the new category shrinks. With a filter before, the old category's lessons shrink
     * and the new category's lessons grow back. For example, filtering A and then B shrinks A's
     * lessons, grows B's and leaves C's small.
     */
    private void filterLessonsByCategory(final Category category) {
        if (!canFilter || (filteredCategoryId != null && filteredCategoryId.equals(category.getId().toString()))) {
            return; // category is already filtered
        }
        canFilter = false;
        boolean isScaling = false;

        for (int i = 0; i < lessons.size(); i++) {
            final View lessonView = lessonViews.get(i);

            String categoryId = lessons.get(i).section.get().category.getId().toString();
            float pivotX = lessonView.getWidth() / 2;
            float pivotY = lessonView.findViewById(R.id.button_content).getHeight() / 2;

            boolean filteredBefore = filteredCategoryId != null && categoryId.equals(filteredCategoryId);
            boolean isFilteredNow = categoryId.equals(category.getId().toString());

            if (!isFilteredNow && (filteredCategoryId == null || filteredBefore)) {
                lessonView.setEnabled(false);
                isScaling = true;
                // Scales 1 to 1.1 to 0.1 to 0.2 over 100, 300 and 200 ms, leaving a disabled dot.
                LtgUtilities.scaleView(lessonView, new float[]{1, 1.1f, 0.1f, 0.2f}, new int[]{100, 300, 200}, pivotX, pivotY, new DecelerateInterpolator(), new LtgUtilities.LtgCallback() {
                    @Override
                    public void done() {
                        canFilter = true; // Should only perform one time - will be called for all views
                    }
                });
            } else if (filteredCategoryId != null && !filteredBefore && isFilteredNow) {
                lessonView.setEnabled(true);
                isScaling = true;
                LtgUtilities.scaleView(lessonView, new float[]{0.2f, 0.1f, 1.1f, 1}, new int[]{100, 300, 200}, pivotX, pivotY, new DecelerateInterpolator(), new LtgUtilities.LtgCallback() {
                    @Override
                    public void done() {
                        canFilter = true;
                    }
                });
            }
        }
        // If no view was scaled, no callback will release the lock, so it is released here.
        if (!isScaling) {
            canFilter = true;
        }
        // Set before the index is recomputed so getCurrentLessonIndex skips lessons of other
        // categories.
        this.filteredCategoryId = category.getId().toString();

        if (currentStudyGuideLessonIndex != getCurrentLessonIndex()) {
            updateStudyGuideLessons(0, 600, false);
        } else {
            scrollToLessonCenter(currentStudyGuideLessonIndex, 600);
        }
    }

    /**
     * Places lessons in rows that alternate two and three. Three-rows insert at position 0, so
     * their order runs right to left and the path snakes. For example, 7 lessons give rows [0,1],
     * [4,3,2], [5,6]. lessonViews stays in lesson order whatever the row layout.
     */
    private void initStudyGuideLessons(View view) {
        boolean isThreeInLine = false;
        LinearLayout ll = new LinearLayout(getActivity());
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setGravity(Gravity.CENTER_HORIZONTAL);

        for (int i = 0; i < lessons.size(); i++) {
            // The row is passed only so the inflated view gets matching layout params. It is not
            // attached until the branch below.
            View lessonView = createStudyGuideLesson(i, ll);
            lessonViews.add(lessonView);

            if (isThreeInLine) {
                // Inserting at the front reverses this row's order, which makes the snake turn
                // back.
                ll.addView(lessonView, 0);
                if (ll.getChildCount() == 3) {
                    ((SnakeLayout)view.findViewById(R.id.lessons_content)).addView(ll);
                    ll = new LinearLayout(getActivity());
                    ll.setOrientation(LinearLayout.HORIZONTAL);
                    ll.setGravity(Gravity.CENTER_HORIZONTAL);
                    isThreeInLine = false;
                }
            } else {
                if (!isThreeInLine) {
                    ll.addView(lessonView);
                    if (ll.getChildCount() == 2) {
                        ((SnakeLayout)view.findViewById(R.id.lessons_content)).addView(ll);
                        ll = new LinearLayout(getActivity());
                        ll.setOrientation(LinearLayout.HORIZONTAL);
                        ll.setGravity(Gravity.CENTER_HORIZONTAL);
                        isThreeInLine = true;
                    }
                }
            }
        }
        // A final partial row is still added, so no lesson is dropped.
        if (ll.getChildCount() > 0) {
            ((SnakeLayout)view.findViewById(R.id.lessons_content)).addView(ll);
        }

        ((SnakeLayout)view.findViewById(R.id.lessons_content)).setActiceLineColor(getResources().getColor(R.color.primary));
        ((SnakeLayout)view.findViewById(R.id.lessons_content)).setCurrentChild(currentStudyGuideLessonIndex);
    }

    /**
     * Inflates one lesson button with its translated title, its abbreviated section title and a
     * section icon, then colors it as current, studied or neither.
     */
    private View createStudyGuideLesson(int lessonIndex, ViewGroup root) {
        Lesson lesson = lessons.get(lessonIndex);
        String lessonTitle = lesson.title.translate();
        View lessonView = getActivity().getLayoutInflater().inflate(R.layout.component_smart_guide_lesson, root, false);
        String sectionTitle = lesson.section.get().title.translate();

        ((TextView) lessonView.findViewById(R.id.lesson_title)).setText(lessonTitle);
        ((TextView) lessonView.findViewById(R.id.section_title)).setText(LtgUtilities.getAbbreviation(sectionTitle));

        try {
            // The icon is found by reflection: the section title's spaces and hyphens become
            // underscores and the result is lowercased, so "Word Problems" looks up word_problems.
            // A missing drawable is only logged.
            Field f = R.drawable.class.getField(sectionTitle.replaceAll("[ -]", "_").toLowerCase(Locale.US));
            ((ImageView) lessonView.findViewById(R.id.section_icon)).setImageResource(f.getInt(f));
            ((ImageView) lessonView.findViewById(R.id.section_icon)).setColorFilter(Color.WHITE);
        } catch (Exception ex) {
            Log.e("LTG", "cant find the section icon:" + ex.getMessage());
        }

        // The current lesson gets the highlight color only if the dashboard was visited before. On
        // a first visit, updateInitialTestElement fades it in. It is clickable either way.
        if (lessonIndex == currentStudyGuideLessonIndex) {
            if (LocalStorage.getInstance().getBoolean("already_visited_dashboard", false)) {
                LtgUtilities.changeShapeBackgroundColor(lessonView.findViewById(R.id.button_content), getResources().getColor(R.color.highlight1));
                ((TextView) lessonView.findViewById(R.id.lesson_title)).setTextColor(getResources().getColor(R.color.highlight1));
            }

            addStudyGuideLessonClickEvent(lessonView, lesson);
        } else if (isStudiedLesson(lesson)) {
            LtgUtilities.changeShapeBackgroundColor(lessonView.findViewById(R.id.button_content), getResources().getColor(R.color.primary));
            ((TextView) lessonView.findViewById(R.id.lesson_title)).setTextColor(getResources().getColor(R.color.primary));

            if (UserProgress.getInstance().getNumSolvedSets(lesson) > 0) {
                setStrengthProgress(lessonView, lesson, 0);
            }

            addStudyGuideLessonClickEvent(lessonView, lesson);

            studiedLessons.add(lessonIndex);
        }

        return lessonView;
    }

    /**
     * Fills a three-part bar. The bottom is always yellow. The middle and top stay yellow at the
     * medium and high scores, and otherwise fade to grey over duration. A score between medium and
     * high therefore leaves only the top grey.
     */
    private void setStrengthProgress(View lessonView, Lesson lesson, int duration) {
        int yellow = getResources().getColor(R.color.highlight1);
        int grey = getResources().getColor(R.color.white_opacity_33);
        int lessonScore = UserProgress.getInstance().getScore(lesson);

        lessonView.findViewById(R.id.strength_bar).setVisibility(View.VISIBLE);
        lessonView.findViewById(R.id.strength_bottom).setBackgroundColor(yellow);

        if (lessonScore >= STRENGTH_SCORE_MEDIUM) {
            lessonView.findViewById(R.id.strength_middle).setBackgroundColor(yellow);
        } else {
            LtgUtilities.changeBackgroundColor(lessonView.findViewById(R.id.strength_middle), yellow, grey, duration);
        }

        if (lessonScore >= STRENGTH_SCORE_HIGH) {
            lessonView.findViewById(R.id.strength_top).setBackgroundColor(yellow);
        } else {
            LtgUtilities.changeBackgroundColor(lessonView.findViewById(R.id.strength_top), yellow, grey, duration);
        }
    }

    /**
     * A tap toggles the selector only when nothing is moving and the lesson belongs to the shown
     * category, or no filter is active.
     */
    private void addStudyGuideLessonClickEvent(View lessonView, final Lesson lesson) {
        final String categoryId = lesson.section.get().category.getId().toString();

        lessonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canMovePracticeSelector && (filteredCategoryId == null || categoryId.equals(filteredCategoryId))) {
                    if (!isStudyPracticeSelectorOpen) {
                        studyPracticeSelector.setLesson(lesson);
                        showStudyPracticeSelector(v);
                    } else {
                        hideStudyPracticeSelector();
                    }
                }
            }
        });
    }

    /**
     * After the selector's next layout pass, it scrolls so the lesson's bottom sits just above the
     * selector's top. The lesson's top comes from its parent row, because lessons are positioned
     * inside row layouts.
     */
    private void scrollToLesson(final View lessonButton) {
        getView().findViewById(R.id.study_practice_selector).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int buttonTopPosition = ((View) lessonButton.getParent()).getTop();
                int buttonHeight = lessonButton.getHeight();
                int buttonPadding = lessonButton.getPaddingBottom();
                int studyPracticeSelectorPosition = getView().findViewById(R.id.study_practice_selector).getTop();
                int initialTestElementHeight = getView().findViewById(R.id.initial_test_element).getHeight();

                // All terms are in scroller content coordinates, counting the top padding and the
                // initial-test element above the snake.
                int toScrollY = topPanelHeight + buttonTopPosition + buttonHeight + initialTestElementHeight - buttonPadding - studyPracticeSelectorPosition;
                ((LtgScrollView) getView().findViewById(R.id.lessons_scroller)).animatedScrollTo(toScrollY, 300);

                // Removed after the first pass so later layouts do not scroll again.
                getView().findViewById(R.id.study_practice_selector).getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });


        // Centers the selector's triangle under the lesson. For example, left 120 and width 80
        // give a center of 160, and a 20 px arrow gets left padding 150.
        int arrowPosition = lessonButton.getLeft() + lessonButton.getWidth() / 2;
        int arrowWidth = getView().findViewById(R.id.study_practice_selector).findViewById(R.id.triangle).getWidth();
        getView().findViewById(R.id.study_practice_selector).findViewById(R.id.triangle_container).setPadding(arrowPosition - arrowWidth / 2, 0, 0, 0);
    }

    /**
     * Jumps with no animation.
     */
    private void scrollToLessonCenter(int lessonIndex) {
        scrollToLessonCenter(lessonIndex, 0);
    }

    /**
     * Scrolls so the lesson's bottom lands two-thirds of the way down the display. For example,
     * panel 100, row top 900, height 150 and a display height of 1800 give a target of -50. A
     * duration of 0 jumps, and any other duration animates.
     */
    private void scrollToLessonCenter(int lessonIndex, int duration) {
        if (lessonIndex < lessons.size()) {
            View lessonButton = lessonViews.get(lessonIndex);

            int buttonTopPosition = ((View) lessonButton.getParent()).getTop();
            int buttonHeight = lessonButton.getHeight();
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int initialTestElementHeight = getView().findViewById(R.id.initial_test_element).getHeight();

            int toScrollY = topPanelHeight + buttonTopPosition + buttonHeight - size.y * 2 / 3;
            // The initial-test element height is added only when the current lesson index is above
            // 2, whichever lesson is the target.
            if(currentStudyGuideLessonIndex > 2){
                toScrollY += initialTestElementHeight;
            }

            if (duration == 0) {
                getView().findViewById(R.id.lessons_scroller).scrollTo(0, toScrollY);
            } else {
                ((LtgScrollView) getView().findViewById(R.id.lessons_scroller)).animatedScrollTo(toScrollY, duration);
            }
        }
    }

    /**
     * Scrolls to the current lesson using the given duration.
     */
    private void scrollToCurrentLesson(int duration) {
        scrollToLessonCenter(currentStudyGuideLessonIndex, duration);
    }

    /**
     * Counts the leading lessons that are studied or outside the active filter and stops at the
     * first one that must still be studied. For example, [studied, other category, unstudied]
     * gives 2. It returns lessons.size() when none remains.
     */
    private int getCurrentLessonIndex() {
        int currentLessonIndex = 0;

        for (Lesson lesson : lessons) {
            boolean isLessonStudied = isStudiedLesson(lesson);
            String categoryId = lesson.section.get().category.getId().toString();

            if (isLessonStudied || (filteredCategoryId != null && !filteredCategoryId.equals(categoryId))) {
                currentLessonIndex++;
            } else {
                break;
            }
        }

        return currentLessonIndex;
    }

    /**
     * A lesson is studied only when it is learned and enough of its question sets are solved.
     */
    private boolean isStudiedLesson(Lesson lesson) {
        boolean isLearned = UserProgress.getInstance().isLearned(lesson);
        Integer numSolvedSets = UserProgress.getInstance().getNumSolvedSets(lesson);
        Integer numSets = UserProgress.getInstance().getNumSets(lesson);

        // For example, learned with 3 of 5 sets solved is true, learned with 2 of 2 is true, and
        // not learned is always false.
        return isLearned && (numSolvedSets >= MIN_NUM_QUESTION_SETS || numSolvedSets >= numSets);
    }
}
