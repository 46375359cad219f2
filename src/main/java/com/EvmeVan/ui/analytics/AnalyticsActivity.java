/*
 * Builds an analytics screen that lists one expandable row per section, whose child panel holds
 * that section's lessons, plus a final pace row whose child panel holds each section's pace. Each
 * row is inflated from the same list-item layout, and its progress bar is given a range and a
 * colour band from the user's score or mean duration. After the list is filled, a delayed task
 * animates the section and overall pace bars to their values. Tap listeners fade row headers
 * between their collapsed and expanded looks. The list is rebuilt on resume only when the number
 * of stored attempts has grown.
 */
package com.EvmeVan.ui.analytics;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.content.Section;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.points.PointsActivity;
import com.EvmeVan.ui.main.PracticeSelectorActivity;
import com.EvmeVan.ui.main.TopPanelFragment;
import com.EvmeVan.ui.view.LtgList;
import com.EvmeVan.ui.view.LtgProgressBar;
import com.EvmeVan.ui.view.LtgScrollView;
import com.EvmeVan.util.LtgUtilities;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Header indexes in the list follow insertion order: sections first, in the order of the sections
 * field, then the pace row at index sections.size(); the delayed animation and tap handlers depend
 * on this.
 */
public class AnalyticsActivity extends PointsActivity {
    private TopPanelFragment topPanel;
    /**
     * Loaded once per activity instance, so sections added later are not shown until the activity
     * is recreated.
     */
    private ArrayList<Section> sections = Section.table.getAll();
    /**
     * Lesson and section-pace panels taller than this many rows get a fixed height and scroll
     * inside the outer list.
     */
    private static final int MAX_LESSONS_TO_SHOW = 3;
    private static final int LESSON_ITEM_HEIGHT = 80;
    /**
     * Attempt count at the last rebuild; null until the first resume.
     */
    private Integer prevAttemptsNumber;
    /**
     * These thresholds are read from integer resources when the class is first loaded, so the
     * application instance must already exist at that point.
     */
    private static final int MIN_SCORE = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_score_min);
    private static final int MAX_SCORE = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_score_max);
    private static final int STRENGTH_SCORE_MEDIUM = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_score_medium);
    private static final int STRENGTH_SCORE_HIGH = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_score_high);
    private static final int PACE_HIGH = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_pace_fast);
    private static final int PACE_MEDIUM = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_pace_medium);
    private static final int MAX_PACE = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_pace_slowest);

    /**
     * The home (up) button closes this screen; every other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * The top panel is attached here, but the list itself is filled in onResume, which always
     * follows onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analytics);
        setTitle(getResources().getString(R.string.analytics));
        initTopPanel();
    }

    @Override
    protected void onResume() {
        super.onResume();

        int currentAttemptsNumber = Attempt.table.getSize();
        // The first resume always rebuilds. After that, a rebuild happens only if the count grew:
        // for example, 5 then 5 skips, and 5 then 6 rebuilds.
        if(prevAttemptsNumber == null || prevAttemptsNumber < currentAttemptsNumber) {
            prevAttemptsNumber = currentAttemptsNumber;
            updateActivity();
        }
    }

    /**
     * Clears the list and re-adds every header and child pair, so repeated calls do not duplicate
     * rows.
     */
    protected void updateActivity() {
        LtgList itemList = (LtgList) findViewById(R.id.item_list);
        itemList.clear();
        for (Section section : sections) {
            View sectionItem = createSectionItem(section, itemList);
            View lessonListItem = createLessonListItem(section, itemList);
            itemList.addItem(sectionItem, lessonListItem);
        }

        View paceItem = createPaceItem(itemList);
        View sectionPaceListItem = createSectionPaceListItem(itemList);
        itemList.addItem(paceItem, sectionPaceListItem);

        // Runs 500 ms later so the bars first draw at their starting value and then visibly
        // animate to the score.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                for(int i=0; i<sections.size(); i++) {
                    Section section = sections.get(i);
                    // Header i is the row for sections.get(i), because updateActivity added them
                    // in the same order.
                    View sectionItem = ((LtgList)findViewById(R.id.item_list)).getItemHeader(i);

                    Integer _sectionScore = getUserProgress().getScore(section);
                    // A score of 0 means no score; its bar was left unconfigured in
                    // createSectionItem, so it is not animated.
                    if(_sectionScore != 0) {
                        ((LtgProgressBar)sectionItem.findViewById(R.id.section_score_progressbar)).setProgress(_sectionScore, 1200);
                    }
                }

                // Duration above MAX_PACE is clamped so the bar never passes its maximum. A 0
                // duration skips the animation, as in createPaceItem.
                int pace = getUserProgress().getMeanDuration();
                if(pace != 0) {
                    if(pace > MAX_PACE) {
                        pace = MAX_PACE;
                    }

                    // The pace row was added last, so its header index equals the number of
                    // sections.
                    View paceItem = ((LtgList)findViewById(R.id.item_list)).getItemHeader(sections.size());
                    ((LtgProgressBar)paceItem.findViewById(R.id.section_score_progressbar)).setProgress(pace, 1200);
                }
            }
        }, 500);

        // Called on every rebuild, so a new listener is registered on the list each time.
        initTapEffects();
    }

    /**
     * The expand and collapse handlers are mirror images: the same views get the same colours with
     * the from and to arguments swapped, and the background transition runs forward or in reverse.
     */
    private void initTapEffects() {
        ((LtgList)findViewById(R.id.item_list)).addOnItemSelectedListener(new LtgList.OnItemSelected() {
            @Override
            public void startExpanded(int itemIndex) {
                View sectionTopic = ((LtgList)findViewById(R.id.item_list)).getItemHeader(itemIndex);

                LtgUtilities.changeTextColor(((TextView)sectionTopic.findViewById(R.id.section_title)),
                        getResources().getColor(R.color.gray), -1);
                LtgUtilities.changeColorFilter(((ImageView) sectionTopic.findViewById(R.id.section_icon)),
                        getResources().getColor(R.color.gray), -1);
                LtgUtilities.changeTextColor(((TextView)sectionTopic.findViewById(R.id.section_score_text)),
                        getResources().getColor(R.color.primary), -1);
                ((LtgProgressBar)sectionTopic.findViewById(R.id.section_score_progressbar)).setSplitLinesColor(
                        -1, getResources().getColor(R.color.primary));
                LtgUtilities.changeBackgroundColor(sectionTopic.findViewById(R.id.section_score_progressbar),
                        getResources().getColor(R.color.lighter_gray), getResources().getColor(R.color.light));

                // This cast holds only because createSectionItem and createPaceItem set a
                // TransitionDrawable background on every header.
                TransitionDrawable transition = (TransitionDrawable) sectionTopic.getBackground();
                transition.startTransition(300);
            }

            @Override
            public void endExpanded(int itemIndex) {
            }

            // Restores the header changed by startExpanded, reversing the 300 ms background fade.
            @Override
            public void startCollapse(int itemIndex) {
                View prevSectionTopicView = ((LtgList)findViewById(R.id.item_list)).getItemHeader(itemIndex);

                LtgUtilities.changeTextColor(((TextView)prevSectionTopicView.findViewById(R.id.section_title)),
                        -1, getResources().getColor(R.color.gray));
                LtgUtilities.changeColorFilter(((ImageView) prevSectionTopicView.findViewById(R.id.section_icon)),
                        -1, getResources().getColor(R.color.gray));
                LtgUtilities.changeTextColor(((TextView)prevSectionTopicView.findViewById(R.id.section_score_text)),
                        -1, getResources().getColor(R.color.primary));
                ((LtgProgressBar)prevSectionTopicView.findViewById(R.id.section_score_progressbar)).setSplitLinesColor(
                        getResources().getColor(R.color.primary), -1);
                LtgUtilities.changeBackgroundColor(prevSectionTopicView.findViewById(R.id.section_score_progressbar),
                        getResources().getColor(R.color.light), getResources().getColor(R.color.lighter_gray));

                TransitionDrawable transition = (TransitionDrawable) prevSectionTopicView.getBackground();
                transition.reverseTransition(300);
            }

            @Override
            public void endCollapse(int itemIndex) {
            }
        });
    }

    /**
     * The list's top margin must equal the panel's height, which is known only after layout. A
     * one-shot global-layout listener applies it.
     */
    protected void initTopPanel() {
        topPanel = new TopPanelFragment();
        topPanel.setAnalyticsPanel();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.top_panel_container, topPanel);
        ft.commit();

        findViewById(R.id.top_panel_container).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) findViewById(R.id.item_list).getLayoutParams();
                params.setMargins(0, topPanel.getHeight(), 0, 0);
                // Removed after the first layout, so later layouts do not reset the margin.
                findViewById(R.id.top_panel_container).getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Builds a section header. The icon is looked up by name, and the score bar is set up with its
     * range and colour band but left at MIN_SCORE so the delayed task in updateActivity can
     * animate it.
     */
    protected View createSectionItem(Section section, ViewGroup root) {
        View sectionItem = getLayoutInflater().inflate(R.layout.component_list_item, root, false);

        // A fresh drawable per row, reset to its first layer so every header starts in the
        // collapsed look.
        TransitionDrawable transitionDrawable = (TransitionDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.background_list_item, null);
        sectionItem.setBackground(transitionDrawable);
        transitionDrawable.resetTransition();

        String sectionTitle = section.title.translate();

        try {
            // The drawable name comes from the translated title with spaces and hyphens turned
            // into underscores and lower-cased. For example, "Word Order-Basics" becomes
            // word_order_basics. If no such field exists, the error is logged and the layout's
            // default icon stays.
            Field res = R.drawable.class.getField(sectionTitle.replaceAll("[ -]", "_").toLowerCase(Locale.US));
            // For a static field, Field.getInt ignores its object argument.
            int drawable = res.getInt(res);
            ((ImageView)sectionItem.findViewById(R.id.section_icon)).setImageResource(drawable);
        } catch (Exception e) {
            Log.e("LTG", "error to load drawable field: " + e.getMessage());
        }
        ((TextView)sectionItem.findViewById(R.id.section_title)).setText(sectionTitle);
        ((TextView)sectionItem.findViewById(R.id.section_title)).setTextColor(getResources().getColor(R.color.gray));
        ((ImageView) sectionItem.findViewById(R.id.section_icon)).setColorFilter(getResources().getColor(R.color.gray));

        sectionItem.findViewById(R.id.section_percentage).setVisibility(View.GONE);
        sectionItem.findViewById(R.id.section_score).setVisibility(View.VISIBLE);
        LtgProgressBar sectionScoreProgressBar = (LtgProgressBar)sectionItem.findViewById(R.id.section_score_progressbar);
        sectionScoreProgressBar.setIsSplitBar(true);
        // 0 means no score: the bar keeps its layout defaults and the score text is not set.
        Integer _sectionScore = getUserProgress().getScore(section);
        if(_sectionScore != 0) {
            sectionScoreProgressBar.setMin(MIN_SCORE);
            sectionScoreProgressBar.setMax(MAX_SCORE);
            sectionScoreProgressBar.setProgress(MIN_SCORE);
            // Colour band: below STRENGTH_SCORE_MEDIUM is low, below STRENGTH_SCORE_HIGH is
            // medium, anything else is high. With, say, thresholds 50 and 75, a score of 60 is
            // medium and a score of 75 is high.
            if(_sectionScore < STRENGTH_SCORE_MEDIUM) {
                sectionScoreProgressBar.setProgressDrawable(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.progressbar_analytics_low, null));
            } else if(_sectionScore < STRENGTH_SCORE_HIGH) {
                sectionScoreProgressBar.setProgressDrawable(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.progressbar_analytics_medium, null));
            } else {
                sectionScoreProgressBar.setProgressDrawable(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.progressbar_analytics_high, null));
            }
            ((TextView)sectionItem.findViewById(R.id.section_score_text)).setText(" " + _sectionScore + " ");
        }

        return sectionItem;
    }

    /**
     * Builds the child panel of one section: a row per lesson that opens PracticeSelectorActivity
     * for that lesson on click.
     */
    private View createLessonListItem(final Section section, ViewGroup root) {
        View view = getLayoutInflater().inflate(R.layout.component_analytics_lesson_list, root, false);
        LinearLayout lessonsContainer = (LinearLayout)view.findViewById(R.id.lessons_container);
        ArrayList<Lesson> lessons = Lesson.table.getBy(section);
        for(Lesson lesson : lessons) {
            // indexOf returns the first equal element, so the numbering below assumes each lesson
            // appears once in the list.
            int index = lessons.indexOf(lesson);
            View lessonItem = createLessonItem(lesson, index, lessonsContainer);
            lessonsContainer.addView(lessonItem);
            lessonItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AnalyticsActivity.this, PracticeSelectorActivity.class);
                    intent.putExtra("lesson_id", lesson.getId().toString());
                    startActivity(intent);
                }
            });
            // Stops the outer list from intercepting the gesture, so the inner lesson scroller can
            // scroll. Returning false lets the click listener still fire.
            lessonItem.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ((LtgScrollView)findViewById(R.id.item_list)).requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });
        }

        // Caps the panel at three row heights plus the container's vertical padding: 80 × 3 = 240
        // units, converted to pixels by LtgUtilities.convertToPixels.
        if(lessons.size() > MAX_LESSONS_TO_SHOW) {
            int paddingLessonList = view.findViewById(R.id.lessons_container).getPaddingTop() +
                    view.findViewById(R.id.lessons_container).getPaddingBottom();
            view.findViewById(R.id.lessons_scroller).getLayoutParams().height =
                    LtgUtilities.convertToPixels(LESSON_ITEM_HEIGHT*MAX_LESSONS_TO_SHOW) + paddingLessonList;
        }

        return view;
    }

    /**
     * Unlike section headers, lesson rows set their score directly with no animation, and they get
     * no transition background.
     */
    private View createLessonItem(Lesson lesson, int lessonIndex, ViewGroup root) {
        View lessonItem = getLayoutInflater().inflate(R.layout.component_list_item, root, false);
        String lessonTitle = lesson.title.translate();

        // The header shows the lesson_header string followed by the 1-based position: index 0
        // gives " 1".
        lessonItem.findViewById(R.id.header).setVisibility(View.VISIBLE);
        ((TextView)lessonItem.findViewById(R.id.header)).setText(
                getResources().getString(R.string.lesson_header) + " " + (lessonIndex+1));

        ((TextView)lessonItem.findViewById(R.id.section_title)).setText(lessonTitle);
        ((TextView)lessonItem.findViewById(R.id.section_title)).setTextSize((float) 15.0);
        ((TextView)lessonItem.findViewById(R.id.section_title)).setTextColor(getResources().getColor(R.color.dark));

        lessonItem.findViewById(R.id.section_percentage).setVisibility(View.GONE);
        lessonItem.findViewById(R.id.section_score).setVisibility(View.VISIBLE);
        LtgProgressBar lessonScoreProgressBar = (LtgProgressBar)lessonItem.findViewById(R.id.section_score_progressbar);
        lessonScoreProgressBar.setIsSplitBar(true);

        Integer _lessonScore = getUserProgress().getScore(lesson);
        if(_lessonScore != 0) {
            lessonScoreProgressBar.setMin(MIN_SCORE);
            lessonScoreProgressBar.setMax(MAX_SCORE);
            lessonScoreProgressBar.setProgress(_lessonScore);
            if(_lessonScore < STRENGTH_SCORE_MEDIUM) {
                lessonScoreProgressBar.setProgressDrawable(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.progressbar_analytics_low, null));
            } else if(_lessonScore < STRENGTH_SCORE_HIGH) {
                lessonScoreProgressBar.setProgressDrawable(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.progressbar_analytics_medium, null));
            } else {
                lessonScoreProgressBar.setProgressDrawable(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.progressbar_analytics_high, null));
            }
            ((TextView)lessonItem.findViewById(R.id.section_score_text)).setText(" " + _lessonScore + " ");
        }

        return lessonItem;
    }

    /**
     * Builds the overall pace header. Its bar ranges from 0 to MAX_PACE and starts at 0; the
     * delayed task in updateActivity animates it to the mean duration.
     */
    @SuppressWarnings("deprecation")
    private View createPaceItem(ViewGroup root) {
        View paceItem = getLayoutInflater().inflate(R.layout.component_list_item, root, false);

        TransitionDrawable transitionDrawable = (TransitionDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.background_list_item, null);
        paceItem.setBackground(transitionDrawable);
        transitionDrawable.resetTransition();

        ((TextView)paceItem.findViewById(R.id.section_title)).setText(getResources().getString(R.string.pace));
        ((TextView)paceItem.findViewById(R.id.section_title)).setTextColor(getResources().getColor(R.color.gray));
        ((ImageView)paceItem.findViewById(R.id.section_icon)).setImageResource(R.drawable.ic_pace);
        ((ImageView) paceItem.findViewById(R.id.section_icon)).setColorFilter(getResources().getColor(R.color.gray));

        paceItem.findViewById(R.id.section_percentage).setVisibility(View.GONE);
        paceItem.findViewById(R.id.section_score).setVisibility(View.VISIBLE);
        LtgProgressBar paceProgressBar = (LtgProgressBar)paceItem.findViewById(R.id.section_score_progressbar);
        paceProgressBar.setIsSplitBar(true);
        // A mean duration of 0 means no data: the bar and text keep their layout defaults.
        int pace = getUserProgress().getMeanDuration();
        if(pace != 0) {
            paceProgressBar.setMin(0);
            paceProgressBar.setMax(MAX_PACE);
            paceProgressBar.setProgress(0);
            // Longer durations rank lower: above PACE_MEDIUM is low and above PACE_HIGH is medium.
            // Anything at or below PACE_HIGH is high, so the bands are ordered only if PACE_HIGH
            // is below PACE_MEDIUM.
            if(pace > PACE_MEDIUM) {
                paceProgressBar.setProgressDrawable(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.progressbar_analytics_low, null));
            } else if(pace > PACE_HIGH) {
                paceProgressBar.setProgressDrawable(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.progressbar_analytics_medium, null));
            } else {
                paceProgressBar.setProgressDrawable(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.progressbar_analytics_high, null));
            }

            // Formatted as minutes:seconds with zero-padded seconds: 125 gives " 2:05 " (125/60 =
            // 2, 125%60 = 5).
            String durationString = " " + pace/60 + ":" + String.format("%02d", pace%60) + " ";
            ((TextView)paceItem.findViewById(R.id.section_score_text)).setText(durationString);
        }

        return paceItem;
    }

    /**
     * Builds the pace row's child panel, one row per section, with the same inner-scroll touch
     * handling and height cap as the lesson panel.
     */
    private View createSectionPaceListItem(final ViewGroup root) {
        View view = getLayoutInflater().inflate(R.layout.component_analytics_lesson_list, root, false);
        LinearLayout sectionsPacesContainer = (LinearLayout)view.findViewById(R.id.lessons_container);

        for(Section section : sections) {
            View sectionPaceItem = createSectionPaceItem(section, sectionsPacesContainer);
            sectionsPacesContainer.addView(sectionPaceItem);
            sectionPaceItem.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ((LtgScrollView)findViewById(R.id.item_list)).requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });
        }

        // The height cap uses the section count here, the same rule as the lesson count in
        // createLessonListItem.
        if(sections.size() > MAX_LESSONS_TO_SHOW) {
            int paddingLessonList = view.findViewById(R.id.lessons_container).getPaddingTop() +
                    view.findViewById(R.id.lessons_container).getPaddingBottom();
            view.findViewById(R.id.lessons_scroller).getLayoutParams().height =
                    LtgUtilities.convertToPixels(LESSON_ITEM_HEIGHT*MAX_LESSONS_TO_SHOW) + paddingLessonList;
        }

        return view;
    }

    /**
     * Same header-style setup as createSectionItem, but the bar shows this section's mean
     * duration, set directly without animation.
     */
    private View createSectionPaceItem(Section section, ViewGroup root) {
        View sectionPaceItem = getLayoutInflater().inflate(R.layout.component_list_item, root, false);

        TransitionDrawable transitionDrawable = (TransitionDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.background_list_item, null);
        sectionPaceItem.setBackground(transitionDrawable);
        transitionDrawable.resetTransition();

        String sectionTitle = section.title.translate();

        // Same title-to-drawable-name lookup as in createSectionItem; a missing field is only
        // logged.
        try {
            Field res = R.drawable.class.getField(sectionTitle.replaceAll("[ -]", "_").toLowerCase(Locale.US));
            int drawable = res.getInt(res);
            ((ImageView)sectionPaceItem.findViewById(R.id.section_icon)).setImageResource(drawable);
        } catch (Exception e) {
            Log.e("LTG", "error to load drawable field: " + e.getMessage());
        }
        ((TextView)sectionPaceItem.findViewById(R.id.section_title)).setText(sectionTitle);
        ((TextView)sectionPaceItem.findViewById(R.id.section_title)).setTextColor(getResources().getColor(R.color.gray));
        ((ImageView) sectionPaceItem.findViewById(R.id.section_icon)).setColorFilter(getResources().getColor(R.color.gray));

        sectionPaceItem.findViewById(R.id.section_percentage).setVisibility(View.GONE);
        sectionPaceItem.findViewById(R.id.section_score).setVisibility(View.VISIBLE);
        LtgProgressBar sectionPaceProgressBar = (LtgProgressBar)sectionPaceItem.findViewById(R.id.section_score_progressbar);
        sectionPaceProgressBar.setIsSplitBar(true);
        // Per-section mean duration; 0 leaves the bar and text at their layout defaults.
        int pace = getUserProgress().getMeanDuration(section);
        if(pace != 0) {
            sectionPaceProgressBar.setMin(0);
            sectionPaceProgressBar.setMax(MAX_PACE);
            // The value is passed as is, not clamped to MAX_PACE as in the delayed overall pace
            // animation.
            sectionPaceProgressBar.setProgress(pace);
            if(pace > PACE_MEDIUM) {
                sectionPaceProgressBar.setProgressDrawable(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.progressbar_analytics_low, null));
            } else if(pace > PACE_HIGH) {
                sectionPaceProgressBar.setProgressDrawable(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.progressbar_analytics_medium, null));
            } else {
                sectionPaceProgressBar.setProgressDrawable(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.progressbar_analytics_high, null));
            }

            String durationString = " " + pace/60 + ":" + String.format("%02d", pace%60) + " ";
            ((TextView)sectionPaceItem.findViewById(R.id.section_score_text)).setText(durationString);
        }

        return sectionPaceItem;
    }
}
