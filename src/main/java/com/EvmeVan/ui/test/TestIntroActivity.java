/*
 * Sets up a test before it starts. The user picks one category or all of them and a question count
 * on a seek bar, and startTest builds a list of question IDs off the main thread and opens
 * TestActivity with it. The chosen category ID and the all-categories default count persist in
 * local storage, while a single category's default count is saved on its Category record. Each
 * selection rebinds the start button and the seek bar listener, so both act on the current choice.
 * Question counts are split across categories and sections by weight, unsolved questions come
 * first, and the result is trimmed to the requested count.
 */
package com.EvmeVan.ui.test;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.db.content.Category;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.content.Section;
import com.EvmeVan.ui.view.LoaderDialog;

import java.util.ArrayList;
import java.util.Collections;

public class TestIntroActivity extends LtgActivity
{
    /**
     * Kept in a field so onPostExecute can wait for its dismissal before navigating.
     */
    private LoaderDialog createTestloader;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                ret = true;
                finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_test_intro);
        setTitle(getResources().getString(R.string.test));

        initCategoryButtons();
        SeekBar seekBar = (SeekBar) findViewById(R.id.questions_number_seekbar);
        seekBar.getThumb().setColorFilter(getResources().getColor(R.color.highlight1), PorterDuff.Mode.SRC_ATOP);
    }

    private void initCategoryButtons() {
        // ID of the category chosen last time, or null after the all-categories button was chosen.
        String prevCategoryId = getLocalStorage().get("test_selected_category_id");
        Button prevButton = null;
        Category prevCategory = null;
        LinearLayout categoryButtons = (LinearLayout) findViewById(R.id.category_buttons);
        int defaultNumQuestions = 0;

        for (final Category category : Category.table.getAll()) {
            Button categoryButton = new Button(this);
            // Zero width with weight 1 makes each button, including the all-categories one, share
            // the row equally.
            categoryButton.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            categoryButton.setText(category.title.getValue());
            categoryButton.setPadding(0, 0, 0, 0);
            categoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectCategory(v, category);
                }
            });
            // Sums the per-category defaults (for example, 10 and 15 give 25) as the first
            // all-categories default.
            defaultNumQuestions += category.default_number_of_questions.getValue();
            categoryButtons.addView(categoryButton);

            // Restores the earlier choice only if that ID still matches a loaded category.
            if (prevCategoryId != null && prevCategoryId.equals(category.getId().toString())) {
                prevButton = categoryButton;
                prevCategory = category;
            }
        }

        // Seeded only when absent, so a count the user later sets for all categories is not
        // overwritten.
        if (getLocalStorage().getInteger("test_default_number_of_questions") == null) {
            getLocalStorage().set("test_default_number_of_questions", defaultNumQuestions);
        }

        Button categoryButton = new Button(this);
        categoryButton.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        categoryButton.setText(getResources().getString(R.string.all_categories));
        categoryButton.setPadding(0, 0, 0, 0);
        categoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAllCategory(v);
            }
        });
        categoryButtons.addView(categoryButton);

        // Falls back to all categories when nothing was stored or the stored ID matched no
        // category.
        if (prevButton != null && prevCategory != null) {
            selectCategory(prevButton, prevCategory);
        } else {
            selectAllCategory(categoryButton);
        }
    }

    /**
     * Remembers this category, highlights its button, binds start to it, and sets the seek bar
     * from the category's own max and default counts.
     */
    private void selectCategory(View buttonView, final Category category) {
        getLocalStorage().set("test_selected_category_id", category.getId().toString());

        resetAllButtons();
        setButtonSelected((Button) buttonView);

        findViewById(R.id.start_test_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTest(category);
            }
        });

        int maxNumQuestions = category.max_number_of_questions.getValue();
        int defaultNumQuestions = category.default_number_of_questions.getValue();
        setQuestionsSeekBar(category, defaultNumQuestions, maxNumQuestions);
        setNumQuestions(defaultNumQuestions);
    }

    /**
     * Clears the stored category, binds start to null, and uses the sum of all category maxima as
     * the upper bound.
     */
    private void selectAllCategory(View buttonView) {
        getLocalStorage().remove("test_selected_category_id");

        resetAllButtons();
        setButtonSelected((Button) buttonView);

        findViewById(R.id.start_test_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTest(null);
            }
        });

        int maxNumQuestions = 0;
        for (Category category : Category.table.getAll()) {
            maxNumQuestions += category.max_number_of_questions.getValue();
        }

        // Unboxed directly; initCategoryButtons seeds this key before its first call here, so the
        // value is present.
        int defaultNumQuestions = getLocalStorage().getInteger("test_default_number_of_questions");
        setQuestionsSeekBar(null, defaultNumQuestions, maxNumQuestions);
        setNumQuestions(defaultNumQuestions);
    }

    private void resetAllButtons() {
        LinearLayout categoryButtons = (LinearLayout) findViewById(R.id.category_buttons);

        // Every child of the row is cast to Button, so the row must hold only buttons; color 0
        // makes the background transparent.
        for (int i = 0; i < categoryButtons.getChildCount(); i++) {
            ((Button) categoryButtons.getChildAt(i)).setTextColor(getResources().getColor(R.color.primary));
            categoryButtons.getChildAt(i).setBackgroundColor(0);
        }
    }

    private void setButtonSelected(Button buttonView) {
        buttonView.setTextColor(Color.WHITE);
        buttonView.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_onboarding_highlight1, null));
    }

    private void setQuestionsSeekBar(final Category category, int defaultNumQuestions, int maxNumQuestions) {
        SeekBar seekBar = (SeekBar) findViewById(R.id.questions_number_seekbar);
        // Progress is the count minus one, so the bar starts at one question: a max of 30 gives
        // setMax(29), and a progress of 9 means 10 questions.
        seekBar.setMax(maxNumQuestions - 1);
        seekBar.setProgress(defaultNumQuestions - 1);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int numQuestions = progress + 1;
                setNumQuestions(numQuestions);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The count is saved when the drag ends, not on every step. It goes into local
                // storage for all categories, or onto the category record otherwise.
                if (category == null) {
                    getLocalStorage().set("test_default_number_of_questions", seekBar.getProgress() + 1);
                } else {
                    category.default_number_of_questions.set(seekBar.getProgress() + 1);
                    Category.table.save(category, false);
                }
            }
        });
    }

    private void setNumQuestions(int numQuestions) {
        String numQuestionsString;

        // One question uses its own string; any other count fills the num_questions format.
        if (numQuestions == 1) {
            numQuestionsString = getResources().getString(R.string.one_question);
        } else {
            numQuestionsString = String.format(getResources().getString(R.string.num_questions), numQuestions);
        }

        ((TextView) findViewById(R.id.num_questions)).setText(numQuestionsString);
    }

    public void startTest(final Category category)
    {
        // Disabled so the test cannot start twice while the list is built; onStop enables it
        // again.
        findViewById(R.id.start_test_button).setEnabled(false);

        createTestloader = LoaderDialog.newInstance(getResources().getString(R.string.create_test));
        createTestloader.show(getSupportFragmentManager(), "create test");

        SeekBar questionsSeekbar = (SeekBar) findViewById(R.id.questions_number_seekbar);
        // Both values undo the seek bar's minus-one offset. For all categories, maxQuestions is
        // the sum of category maxima.
        final int numQuestions = ((SeekBar) findViewById(R.id.questions_number_seekbar)).getProgress() + 1;
        final int maxQuestions = questionsSeekbar.getMax() + 1;

        new AsyncTask<Void, Void, Object[]>() {

            @Override
            protected Object[] doInBackground(Void... voids) {
                ArrayList<Category> categories = new ArrayList<>();

                if (category == null) {
                    categories = Category.table.getAll();
                } else {
                    categories.add(category);
                }

                ArrayList<String> allQuestionUris = new ArrayList<>();
                int num = numQuestions;

                for (Category tmpCategory : categories) {
                    // This category's share of the whole test, by its max count; with a single
                    // category it is 1.0.
                    float categoryPercentage = (float) tmpCategory.max_number_of_questions.getValue() / maxQuestions;
                    ArrayList<Section> sections = Section.table.getBy(tmpCategory);
                    float sectionsPercentages = 0;
                    for (Section section : sections) {
                        sectionsPercentages += section.test_percentage.getValue();
                    }

                    for (Section section : sections) {
                        // Each section but the very last gets a rounded-up share. With categories
                        // of max 40 and 60 out of 100, 20 questions, and first-category sections
                        // weighted 30 and 70, they get ceil(2.4)=3 and ceil(5.6)=6. The remaining
                        // 11 go to the second category; if it has one section, that section takes
                        // all 11.
                        int questionsPerSection = num;
                        // the last section of the last category gets whatever is left
                        if (categories.indexOf(tmpCategory) < (categories.size() - 1) || sections.indexOf(section) < (sections.size() - 1)) {
                            questionsPerSection = (int) Math.ceil((section.test_percentage.getValue() / sectionsPercentages) * categoryPercentage * numQuestions);
                        }
                        num -= questionsPerSection;

                        // Rounding up can use up the remainder before the last section, so a quota
                        // of zero or less is raised to one; the trim below brings the total back
                        // to the request.
                        if (questionsPerSection <= 0) {
                            questionsPerSection = 1;
                        }

                        ArrayList<String> sectionQuestionUris = new ArrayList<>();
                        // IDs of this section's standard-test questions; unsolved ones are taken
                        // first, in the order returned.
                        ArrayList<Question> questionsIds = Question.table.getIds().getBy(section, Question.table.getFields().source_type, Question.SourceType.StandardTest.ordinal());

                        for (Question question : questionsIds) {
                            if (sectionQuestionUris.size() >= questionsPerSection) {
                                break;
                            }

                            boolean solved = getUserProgress().isSolved(question);

                            if (!solved) {
                                sectionQuestionUris.add(question.getId().toString());
                            }
                        }

                        // If unsolved questions fall short, solved ones are added in random order,
                        // skipping any already chosen. A section with too few questions gives all
                        // it has.
                        if (sectionQuestionUris.size() < questionsPerSection) {
                            Collections.shuffle(questionsIds);
                            for (Question question : questionsIds) {
                                if (sectionQuestionUris.size() >= questionsPerSection) {
                                    break;
                                }
                                if (! sectionQuestionUris.contains(question.getId().toString())) {
                                    sectionQuestionUris.add(question.getId().toString());
                                }
                            }
                        }

                        allQuestionUris.addAll(sectionQuestionUris);
                    }
                }

                String[] questionArray = new String[allQuestionUris.size()];
                Object[] array = allQuestionUris.toArray(questionArray);
                // When rounding picked too many, the list is shuffled and cut to numQuestions.
                // Otherwise it keeps section order and may hold fewer than asked.
                if (allQuestionUris.size() > numQuestions) {
                    Collections.shuffle(allQuestionUris);
                    questionArray = new String[numQuestions];
                    array = allQuestionUris.subList(0, numQuestions).toArray(questionArray);
                }

                return array;
            }

            @Override
            protected void onPostExecute(Object[] questionIds) {
                super.onPostExecute(questionIds);

                // Navigation waits for the loader's dismissal callback when there is a loader.
                if (createTestloader != null) {
                    createTestloader.dismiss(true, new LoaderDialog.LoaderDialogListener() {
                        @Override
                        public void onDismissed() {
                            goToNextPage(questionIds);
                        }
                    });
                } else {
                    goToNextPage(questionIds);
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void goToNextPage(Object[] questionIds) {
        Intent intent = new Intent(TestIntroActivity.this, TestActivity.class);
        // The array built in the background is a String[], which TestActivity reads back by this
        // key with getStringArrayExtra.
        intent.putExtra(TestActivity.EXTRA_QUESTION_IDS, questionIds);
        startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Re-enables start when leaving the screen, so returning from the test allows another one.
        findViewById(R.id.start_test_button).setEnabled(true);
    }

}
