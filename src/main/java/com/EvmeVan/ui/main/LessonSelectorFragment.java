/*
 * Shows the lessons of one section as a swipeable carousel of buttons, and each button opens
 * PracticeSelectorActivity for its lesson. newInstance puts the section into the argument bundle,
 * and onSaveInstanceState writes it again under the same key, so onViewCreated can restore it from
 * either. createLessonButtons builds every button before the pager is set up, and the pager
 * adapter only attaches these prebuilt views.
 */
package com.EvmeVan.ui.main;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.content.Section;
import com.EvmeVan.ui.view.LtgViewPager;
import com.EvmeVan.util.LtgUtilities;

import java.util.ArrayList;

public class LessonSelectorFragment extends Fragment {
    private static final String ARGUMENT_SECTION = "section_arg";

    private Section section;

    /**
     * The section travels under the same key that onViewCreated and onSaveInstanceState use, so an
     * instance created without this factory has no arguments to read.
     */
    public static LessonSelectorFragment newInstance(Section section) {
        LessonSelectorFragment fragment = new LessonSelectorFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARGUMENT_SECTION, section);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lesson_selector, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Saved state takes priority over the original arguments; both hold the section under the
        // same key.
        if (savedInstanceState != null) {
            section = savedInstanceState.getParcelable(ARGUMENT_SECTION);
        } else {
            section = getArguments().getParcelable(ARGUMENT_SECTION);
        }

        final ArrayList<View> buttons = createLessonButtons(view);

        LtgViewPager vp = (LtgViewPager)view.findViewById(R.id.lesson_carousel);
        // Setting the offscreen limit to the button count keeps every lesson page attached once it
        // has been instantiated.
        vp.setOffscreenPageLimit(buttons.size());
        // With clipToPadding off, the side padding lets neighbouring cards show at both edges; the
        // gap between pages is a sixteenth of the padding, e.g. 160 px of padding gives a 10 px
        // margin.
        int padding = LtgUtilities.convertToPixels(80);
        vp.setPadding(padding, 0, padding, 0);
        vp.setClipToPadding(false);
        vp.setPageMargin(padding / 16);

        PagerAdapter pagerAdapter = new PagerAdapter() {

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            // Adds the prebuilt button at index 0 of the pager and returns that same view as the
            // page key, which isViewFromObject matches by identity.
            @Override
            public Object instantiateItem(final View container, final int position) {
                ( (LtgViewPager)container ).addView(buttons.get(position), 0);

                return buttons.get(position);
            }

            @Override
            public int getCount() {
                return buttons.size();
            }
        };

        vp.setAdapter(pagerAdapter);
    }

   

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(ARGUMENT_SECTION, section);
    }

    // Utility methods

    private ArrayList<View> createLessonButtons(View view) {
        ArrayList<View> buttons = new ArrayList<>();

        LtgViewPager viewPager = (LtgViewPager)view.findViewById(R.id.lesson_carousel);
        // The order of this list sets both the carousel order and the "n of m" indicator on each
        // button.
        final ArrayList<Lesson> lessons = Lesson.table.getBy(section);

        for(final Lesson lesson : lessons) {
            View button = LayoutInflater.from(getActivity()).inflate(R.layout.button_lesson_selector, viewPager, false);
            TextView buttonTitle = (TextView)button.findViewById(R.id.lesson_title);
            buttonTitle.setText(lesson.title.translate());

            // The position shown is 1-based, found with indexOf, so the third of five lessons
            // formats 3 and 5 into tasks_indicator.
            String lessonText = String.format(getResources().getString(R.string.tasks_indicator),  lessons.indexOf(lesson)+1, lessons.size());
            TextView tasksIndicator = (TextView)button.findViewById(R.id.tasks_indicator);
            tasksIndicator.setText(lessonText);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), PracticeSelectorActivity.class);
                    // Passes the id as a string; PracticeSelectorActivity looks the lesson up
                    // again from it.
                    intent.putExtra(PracticeSelectorActivity.EXTRA_LESSON_ID, lesson.getId().toString());
                    startActivity(intent);
                }
            });

            buttons.add(button);
        }

        return buttons;
    }
}
