/*
 * Presents one lesson as a carousel of practice buttons: position 0 opens flashcards and each
 * later position opens one question set, while a strength bar and an intro text reflect the user's
 * progress. onCreateView tints the icons and builds a four-button carousel. setLesson rebuilds the
 * carousel when its size is not the set count plus one, resets every button, and then unlocks the
 * buttons in order from UserProgress. The lesson field keeps the last lesson shown, so onResume
 * can run setLesson again and setFullScreen can read the lesson's section.
 */
package com.EvmeVan.ui.main;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.content.QuestionSet;
import com.EvmeVan.db.content.Section;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.ui.flashcard.FlashcardsActivity;
import com.EvmeVan.ui.practice.PracticeQuestionsActivity;
import com.EvmeVan.ui.practice.PracticeRecapActivity;
import com.EvmeVan.ui.view.LtgViewPager;
import com.EvmeVan.user.UserProgress;
import com.EvmeVan.util.LtgUtilities;

import java.util.ArrayList;

public class PracticeSelectorFragment extends Fragment {
	/**
	 * Stays null until setLesson first runs. onResume checks it, and setLesson compares against it
	 * by reference to decide whether to jump back to the first page.
	 */
	private Lesson lesson;
    
    /**
     * Read once from integer resources through the application instance when the class loads;
     * setStrengthProgress compares the lesson score with these thresholds to light the middle and
     * top segments.
     */
    private final static int STRENGTH_SCORE_MEDIUM = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_score_medium);
    private final static int STRENGTH_SCORE_HIGH = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_score_high);

    private LtgViewPager viewPager;

    /**
     * Position of the flashcards button in the carousel; question set n sits at position n + 1.
     */
    private final int FLASHCARD_SET_INDEX = 0;

    /**
     * The same views are shared by the pager adapter and setLesson, and a view's index in the list
     * is its pager position.
     */
    private ArrayList<View> practiceTaskButtons;

    /**
     * Each drawable is mutated before tinting, so its colour filter applies to its own copy rather
     * than to state shared with other drawables from the same resource.
     */
    private Drawable blueBookIcon;
    private Drawable blueFlashcardsIcon;
    private Drawable whiteBookIcon;
    private Drawable whiteFlashcardsIcon;

    public PracticeSelectorFragment() {
        practiceTaskButtons = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_practice_selector, container, false);

        blueBookIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.book_closed, null).mutate();
        blueBookIcon.setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.SRC_ATOP);

        blueFlashcardsIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.flashcards, null).mutate();
        blueFlashcardsIcon.setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.SRC_ATOP);

        whiteBookIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.book, null).mutate();
        whiteBookIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        whiteFlashcardsIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.flashcards, null).mutate();
        whiteFlashcardsIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        // Starts with four blank buttons before any lesson is known; setLesson resizes the
        // carousel when the lesson needs a different count.
        initCarousel(v, inflater, 4);

        return v;
    }

    /**
     * Replaces whatever is in the practice_task_carousel frame with a new pager holding numButtons
     * blank buttons; their text, icons and listeners come later from initPracticeTaskButtons and
     * setLesson.
     */
    private void initCarousel(View view, LayoutInflater inflater, final int numButtons) {
        viewPager = new LtgViewPager( getActivity() );
        viewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        viewPager.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT ) );

        ( (FrameLayout)view.findViewById(R.id.practice_task_carousel)).removeAllViews();
        ( (FrameLayout)view.findViewById(R.id.practice_task_carousel)).addView( viewPager );

        // Drops the buttons of an earlier build so that index 0 is once more the flashcards
        // button.
        practiceTaskButtons.clear();

        for(int i=0;i<numButtons;i++) {
            View buttonView = inflater.inflate(R.layout.button_practice_carousel, viewPager, false);
            practiceTaskButtons.add( buttonView );
        }

        viewPager.setOffscreenPageLimit(numButtons);
        // Converts 50 dp to pixels and sets the page margin to a tenth of that, e.g. at a density
        // of 2 the padding is 100 px and the margin 10 px.
        int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        viewPager.setPadding(padding, 0, padding, 0);
        viewPager.setClipToPadding(false);
        viewPager.setPageMargin(padding / 10);

        PagerAdapter pagerAdapter = new PagerAdapter() {

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(final View container, final int position) {
                ( (LtgViewPager)container ).addView( practiceTaskButtons.get(position), 0 );
                return practiceTaskButtons.get(position);
            }

            @Override
            public int getCount() {
                // Returns the count captured when the carousel was built; setLesson compares it
                // with the set count plus one.
                return numButtons;
            }
        };

        viewPager.setAdapter(pagerAdapter);
    }
    
    public void setLesson(final Lesson lesson)
    {
        final ArrayList<QuestionSet> questionSets = QuestionSet.table.getBy(lesson);

        // A lesson with three question sets needs four buttons and fits the initial carousel,
        // while five sets force a rebuild with six. getView must be non-null here, so this method
        // can only run after onCreateView.
        if( viewPager.getAdapter().getCount() != questionSets.size() + 1 ) {
            initCarousel(getView(), getActivity().getLayoutInflater(), questionSets.size() + 1);
        }

        // The buttons are reused across calls, so they are returned to their default look first:
        // blue, unchecked and, apart from flashcards, disabled.
        initPracticeTaskButtons();

        ( (TextView)getView().findViewById(R.id.lesson_title)).setText( lesson.title.translate() );

        setStrengthProgress(lesson);

        // The flashcards button is clickable whatever the progress, and it passes the lesson id as
        // a string extra.
        practiceTaskButtons.get(FLASHCARD_SET_INDEX).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // starts the flashcards activity
                Intent flashcardIntent = new Intent( getActivity(), FlashcardsActivity.class );

                // transfer lesson id through extra
                flashcardIntent.putExtra("extra_lesson_id", lesson.getId().toString());

                startActivity(flashcardIntent);
            }
        });

        // Question sets unlock only once the lesson is learned; until then only flashcards are
        // marked and the pager shows that button.
        if (UserProgress.getInstance().isLearned(lesson)) {
            setButtonAsStudied(FLASHCARD_SET_INDEX);

            // Counts question sets from zero, and the matching button is at this index plus one.
            Integer currentSetIndex = 0;
            for( final QuestionSet questionSet : questionSets ) {
                View currentTaskButton = practiceTaskButtons.get(currentSetIndex + 1);

                // Only the first three sets are evaluated; later ones only advance the counter and
                // keep their disabled reset state.
                if( currentSetIndex >= 3 ) {
                    currentSetIndex++;
                    continue;
                }

                final boolean isSolved = UserProgress.getInstance().isSolved( questionSet );
                // A set is current when it is unsolved and is either the first set or follows a
                // solved one. For example, with set 0 solved and set 1 unsolved, set 1 is current,
                // and sets after it stay disabled.
                boolean isPrevSetSolved = (currentSetIndex > 0) ? UserProgress.getInstance().isSolved( questionSets.get(currentSetIndex-1) ) : false;
                boolean isCurrent = (!isSolved && currentSetIndex == 0) || (!isSolved && isPrevSetSolved);

                if( isSolved || isCurrent ) {
                    currentTaskButton.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i;

                            if (isSolved) {
                                i = new Intent( getActivity(), PracticeRecapActivity.class );

                                // The recap uses the last entry in this set's attempts, filtered
                                // to the question-set source type and ordered by creation date;
                                // that entry's session uuid is passed with extra_no_points.
                                String attemptSourceType = String.valueOf(Attempt.AttemptSourceType.QuestionSet.ordinal());
                                ArrayList<Attempt> attempts = Attempt.table.addOrder( Attempt.table.getFields().client_creation_date )
                                        .getBy( questionSet, Attempt.table.getFields().source_type, attemptSourceType );

                                String questionSetSessionUuid = attempts.get(attempts.size() - 1).source_session_uuid.getValue();
                                i.putExtra("extra_session_uuid", questionSetSessionUuid);
                                i.putExtra("extra_no_points", true);
                            } else {
                                i = new Intent( getActivity(), PracticeQuestionsActivity.class );
                                i.putExtra( "question_set", questionSet );
                            }

                            startActivity(i);
                        }
                    } );

                    currentTaskButton.setEnabled(true);

                    if (isSolved) {
                        setButtonAsStudied(currentSetIndex + 1);
                    } else {
                        // For the current set, the intro text is taken from carousel_text at the
                        // button index and the pager scrolls there. For example, with set 0
                        // solved, set 1 shows carousel_text[2]. The break leaves every later
                        // button disabled.
                        int taskToScroll = currentSetIndex + 1;
                        ( (TextView)getView().findViewById(R.id.practice_intro)).setText( getResources().getStringArray(R.array.carousel_text)[taskToScroll] );
                        viewPager.setCurrentItem(taskToScroll, false);
                        break;
                    }
                }

                currentSetIndex++;
            }

            // This condition holds only when the loop finished without breaking, meaning each of
            // the first three sets (or all of them, if there are fewer) is solved, including the
            // case of no sets; then the final intro text is shown.
            if( currentSetIndex == 3 || currentSetIndex == questionSets.size() ) {
                ( (TextView)getView().findViewById(R.id.practice_intro)).setText(getResources().getStringArray(R.array.carousel_text)[4]);

                // When the same lesson object is shown again, as from onResume, the user's page is
                // kept; a different lesson starts at flashcards.
                if (this.lesson != lesson) {
                    viewPager.setCurrentItem(FLASHCARD_SET_INDEX, false);
                }
            }
        }
        else {
            // Not learned yet, so the first intro text is shown with the flashcards button in
            // view.
            viewPager.setCurrentItem(FLASHCARD_SET_INDEX, false);

            String text = getResources().getStringArray(R.array.carousel_text)[0];
            ( (TextView)getView().findViewById(R.id.practice_intro)).setText(text);
        }
        
        // Stored last so that the comparison above still sees the previous lesson.
        this.lesson = lesson;
    }
    
    /**
     * Must run after setLesson because it reads the stored lesson's section. It hides the
     * triangle, stretches the frame to full height in the primary colour and shows the section
     * title with this lesson's position.
     */
    public void setFullScreen()
    {
        getView().findViewById(R.id.triangle_container).setVisibility(View.GONE);
    	getView().findViewById(R.id.frame).getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        getView().findViewById(R.id.frame).setBackgroundColor( getResources().getColor(R.color.primary) );
        getView().findViewById(R.id.lesson_intro).setPadding(100, 100, 100, 100);

        // The carousel height depends on its width, which is known only after layout. The listener
        // sets the height once, for example 1000 px wide minus 200 px from the conversion gives
        // 800 px, and then removes itself so later layout passes leave it alone.
        getView().findViewById(R.id.practice_task_carousel).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				getView().findViewById(R.id.practice_task_carousel).getLayoutParams().height = getView().findViewById(R.id.practice_task_carousel).getWidth() - LtgUtilities.convertToPixels(100);


                getView().findViewById(R.id.practice_task_carousel).getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
        
        getView().findViewById(R.id.section_title).setVisibility(View.VISIBLE);
        
        Section section = lesson.section.get();
        ArrayList<Lesson> sectionLessons = Lesson.table.getBy(section);
        
        // Finds the 1-based position by comparing ids as strings, so the second of six lessons
        // reads "title 2/6"; if no id matches, the position ends at the list size plus one.
        int i=1;
        for (Lesson sectionLesson : sectionLessons)
        {
        	if (lesson.getId().toString().equals(sectionLesson.getId().toString()))
        		break;
        	i++;
        }
        String sectionTitle = section.title.translate() + " " + i + "/" + sectionLessons.size();
        ((TextView)getView().findViewById(R.id.section_title)).setText(sectionTitle);
    }

    /**
     * Marks a button as solved: solved background, white title and icon, and a visible checkmark;
     * the flashcards button gets the flashcards icon.
     */
    private void setButtonAsStudied(int index) {
        practiceTaskButtons.get(index).setBackgroundResource( R.drawable.carousel_button_solved );
        ( (TextView)practiceTaskButtons.get(index).findViewById( R.id.title ) ).setTextColor( Color.WHITE );

        practiceTaskButtons.get(index).findViewById( R.id.checkmark ).setVisibility(View.VISIBLE);
        if( index == FLASHCARD_SET_INDEX ) {
            ( (ImageView)practiceTaskButtons.get(index).findViewById( R.id.image ) ).setImageDrawable( whiteFlashcardsIcon );
        } else {
            ( (ImageView)practiceTaskButtons.get(index).findViewById( R.id.image ) ).setImageDrawable( whiteBookIcon );
        }
    }

    /**
     * The bar is hidden when the lesson has no sets. The bottom segment lights once any set is
     * solved, and the middle and top segments also need the score to reach their thresholds. For
     * example, one solved set with a score between medium and high lights the bottom and middle
     * segments only.
     */
    private void setStrengthProgress(Lesson lesson) {
        int totalSets = UserProgress.getInstance().getNumSets(lesson);

        if (totalSets > 0) {
            getView().findViewById(R.id.strength_bar).setVisibility(View.VISIBLE);

            int solvedSets = UserProgress.getInstance().getNumSolvedSets(lesson);
            int strengthScore = UserProgress.getInstance().getScore(lesson);

            if (solvedSets > 0) {
                getView().findViewById(R.id.strength_bottom).setBackground( ResourcesCompat.getDrawable( getResources(), R.drawable.background_strength_bottom_yellow, null ) );
            } else {
                getView().findViewById(R.id.strength_bottom).setBackground( ResourcesCompat.getDrawable( getResources(), R.drawable.background_strength_bottom, null ) );
            }

            if (solvedSets > 0 && strengthScore >= STRENGTH_SCORE_MEDIUM) {
                getView().findViewById(R.id.strength_middle).setBackground( ResourcesCompat.getDrawable( getResources(), R.drawable.background_strength_middle_yellow, null ) );
            } else {
                getView().findViewById(R.id.strength_middle).setBackground( ResourcesCompat.getDrawable( getResources(), R.drawable.background_strength_middle, null ) );
            }

            if (solvedSets > 0 && strengthScore >= STRENGTH_SCORE_HIGH) {
                getView().findViewById(R.id.strength_top).setBackground( ResourcesCompat.getDrawable( getResources(), R.drawable.background_strength_top_yellow, null ) );
            } else {
                getView().findViewById(R.id.strength_top).setBackground( ResourcesCompat.getDrawable( getResources(), R.drawable.background_strength_top, null ) );
            }
        }
        else {
            getView().findViewById(R.id.strength_bar).setVisibility(View.GONE);
        }
    }

    private void initPracticeTaskButtons() {
        for( int i=0;i<practiceTaskButtons.size();i++ ) {
            View buttonView = practiceTaskButtons.get(i);

            buttonView.setBackgroundResource( R.drawable.carousel_button );
            buttonView.findViewById( R.id.checkmark ).setVisibility(View.GONE);
            ( (TextView)practiceTaskButtons.get(i).findViewById( R.id.title ) ).setTextColor( getResources().getColor(R.color.primary) );

            // Question buttons are labelled by their button index, so button 2, which is question
            // set 1, reads the practice text followed by " 2".
            if( i == FLASHCARD_SET_INDEX ) { // FLASHCARDS
                ( (ImageView)buttonView.findViewById( R.id.image ) ).setImageDrawable( blueFlashcardsIcon );
                ( (TextView)buttonView.findViewById( R.id.title ) ).setText( getResources().getString(R.string.theory) );
            }
            else { // QUESTION SETS
                // Kept disabled until setLesson finds the set solved or current.
                buttonView.setEnabled(false);
                ( (ImageView)buttonView.findViewById( R.id.image ) ).setImageDrawable( blueBookIcon );
                ( (TextView)buttonView.findViewById( R.id.title ) ).setText( getResources().getString(R.string.practice) + " " + i );
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // re-initialize carousel (in case user solved any question sets in this lesson)
        if( lesson != null ) {
            // Applies the progress again for the same lesson; the reference comparison inside
            // setLesson keeps the current page.
            setLesson( lesson );
        }
    }
}
