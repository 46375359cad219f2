/*
 * Lists the available questions of the day in the reverse of the order getAvailableQuestions
 * returns. Each row shows a date label, a section icon found by name through reflection, a
 * "category: section" title and a solved or unsolved indicator. Tapping a solved row opens
 * QuestionOfTheDayReviewActivity with the session uuid of its attempt. Tapping an unsolved row
 * opens QuestionOfTheDayActivity with the question parcelable. onResume redraws the rows so a
 * question solved meanwhile shows as answered, and the settings item opens StudyRemindersActivity.
 */
package com.EvmeVan.ui.questionoftheday;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.db.content.QuestionOfTheDay;
import com.EvmeVan.db.content.Section;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.ui.studyreminders.StudyRemindersActivity;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class QuestionOfTheDayListActivity extends LtgActivity {
    /**
     * Filled once in onCreate and read by the adapter through the outer instance. onResume does
     * not reload it, so only the solved state of the existing rows can change on refresh.
     */
    ArrayList<QuestionOfTheDay> questionOfTheDayList;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_of_the_day);
        setTitle(getResources().getString(R.string.question_of_the_day));
        initQuestionOfTheDayList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.question_of_the_day, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isItemHandled = true;
        if (item.getItemId() == R.id.settings) {
            Intent i = new Intent(this, StudyRemindersActivity.class);
            this.startActivity(i);
        } else {
            isItemHandled = super.onOptionsItemSelected(item);
        }

        return isItemHandled;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // notifyDataSetChanged makes getView run again, which re-checks isSolved after the user
        // returns from answering. It relies on onCreate having set the adapter.
        ListView questionsList = this.findViewById(R.id.question_of_the_day_list);
        ((QuestionOfTheDayAdapter) questionsList.getAdapter()).notifyDataSetChanged();
    }

    private void initQuestionOfTheDayList() {
        this.questionOfTheDayList = QuestionOfTheDay.table.getAvailableQuestions();
        Collections.reverse(this.questionOfTheDayList);
        ListView questionsList = (ListView)this.findViewById(R.id.question_of_the_day_list);
        questionsList.setAdapter(new QuestionOfTheDayAdapter());
    }

    private class QuestionOfTheDayAdapter extends BaseAdapter {
        /**
         * Keyed by the section id string, so each section is loaded through section.get() at most
         * once for the adapter's lifetime, however often rows are redrawn.
         */
        private HashMap<String, Section> uriToSection = new HashMap<>();

        @Override
        public int getCount() {
            return QuestionOfTheDayListActivity.this.questionOfTheDayList.size();
        }

        @Override
        public QuestionOfTheDay getItem(int position) {
            return QuestionOfTheDayListActivity.this.questionOfTheDayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, and clicks are handled by per-row listeners rather than by
            // id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            // A recycled view is reused as is, and every field below, including the click
            // listener, is set again for the current position.
            if (convertView == null) {
                convertView = QuestionOfTheDayListActivity.this.getLayoutInflater().inflate(R.layout.component_question_of_the_day, parent, false);
            }

            final QuestionOfTheDay questionOfTheDay = this.getItem(position);

            try {
                // Stored dates are parsed as year-month-day. Today's entry shows the localized
                // "today" string, and other dates show an abbreviated month and the day without a
                // leading zero, for example "Mar 5".
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date date = sdf.parse(questionOfTheDay.date.getValue());
                String questionDate;
                if (DateUtils.isToday(date.getTime())) {
                    questionDate = QuestionOfTheDayListActivity.this.getString(R.string.today);
                } else {
                    questionDate = new SimpleDateFormat("MMM d").format(date);
                }
                ((TextView)convertView.findViewById(R.id.question_date)).setText(questionDate);
            } catch (Exception e) {
                // A bad date is only logged, and the rest of the row is still filled in.
                Log.e("LTG", "can't parse date: " + e.getMessage());
            }

            String sectionUri = questionOfTheDay.section.getId().toString();
            if (!uriToSection.containsKey(sectionUri)) {
                uriToSection.put(sectionUri, questionOfTheDay.section.get());
            }

            Section section = uriToSection.get(sectionUri);

            try {
                // The drawable name is built from the translated section title, with spaces and
                // hyphens turned into underscores and the result lowercased, so "Multi-Step
                // Problems" looks for multi_step_problems. getInt reads the static resource id. If
                // no such field exists, the error is logged and the icon is left as it was.
                Field field = R.drawable.class.getField(section.title.translate().replaceAll("[ -]", "_").toLowerCase(Locale.US));
                ((ImageView)convertView.findViewById(R.id.section_icon)).setImageResource(field.getInt(field));
            } catch (Exception e) {
                Log.e("LTG", "dont find icon file:" + e.getMessage());
            }

            String title = section.category.get().title.getValue() + ": " + section.title.translate();
            ((TextView)convertView.findViewById(R.id.title)).setText(title);

            // The question id plus the question-of-the-day source type match the tags that
            // QuestionOfTheDayActivity.createAttempts puts on its attempts.
            boolean isSolved = QuestionOfTheDayListActivity.this.getUserProgress().isSolved(questionOfTheDay.question.getId().toString(), Attempt.AttemptSourceType.QuestionOfTheDay);
            if (isSolved) {
                ((ImageView)convertView.findViewById(R.id.question_indicator)).setImageResource(R.drawable.answered);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(QuestionOfTheDayListActivity.this, QuestionOfTheDayReviewActivity.class);
                        // Evaluated on click, not at bind time. It takes the first attempt whose
                        // source_uuid equals this question of the day's uuid and relies on
                        // isSolved having confirmed that such an attempt exists.
                        String sessionUuid = Attempt.table.getBy(Attempt.table.getFields().source_uuid, questionOfTheDay.uuid.getValue()).get(0).source_session_uuid.getValue();
                        intent.putExtra("extra_session_uuid", sessionUuid);
                        QuestionOfTheDayListActivity.this.startActivity(intent);
                    }
                });
            } else {
                ((ImageView)convertView.findViewById(R.id.question_indicator)).setImageResource(R.drawable.small_arrow);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(QuestionOfTheDayListActivity.this, QuestionOfTheDayActivity.class);
                        // This is the parcelable that QuestionOfTheDayActivity.loadQuestions
                        // reads. No notification flag is set, so quitting there simply returns
                        // here.
                        intent.putExtra(QuestionOfTheDayActivity.EXTRA_QUESTION_OF_THE_DAY, questionOfTheDay);
                        QuestionOfTheDayListActivity.this.startActivity(intent);
                    }
                });
            }

            return convertView;
        }
    }
}
