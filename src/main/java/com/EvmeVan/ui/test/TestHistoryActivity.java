/*
 * Lists past standard-test sessions, one row per session, built from stored attempts, and opens a
 * recap screen for the tapped session. initList loads attempts of the StandardTest source type and
 * groups them by session UUID into TestInfo records. It sorts those records by date and hands them
 * to a BaseAdapter that renders the date, category icon, title and question count. A session whose
 * attempts span more than one category is shown under the all-categories label, and the header
 * shows the number of sessions.
 */
package com.EvmeVan.ui.test;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.db.content.Category;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.util.LtgUtilities;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TestHistoryActivity extends LtgActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_history);

        setTitle(getResources().getString(R.string.test_history_title));

        initList();
    }

    private void initList() {

        // The source type is stored as the enum ordinal, so reordering AttemptSourceType changes
        // which attempts match.
        int type = Attempt.AttemptSourceType.StandardTest.ordinal();
        List<Attempt> attempts = Attempt.table.getBy(
                Attempt.table.getFields().source_type, type);

        // Keys are session UUIDs, so every attempt of one session lands in one TestInfo. HashMap
        // values come out in no set order, hence the sort below.
        Map<String, TestInfo> sessionToTestInfo = new HashMap<>();

        for (Attempt attempt : attempts) {
            String sessionUuid = attempt.source_session_uuid.getValue();

            if (!sessionToTestInfo.containsKey(sessionUuid))
                sessionToTestInfo.put(sessionUuid, new TestInfo());

            TestInfo testInfo = sessionToTestInfo.get(sessionUuid);
            testInfo.attempts.add(attempt);
            Category category = attempt.section.get().category.get();
            String categoryTitle = category.title.getValue();
            // The first attempt's category becomes the title. When a later attempt's category
            // differs, the title switches to the all-categories string. The flag then stops
            // further checks, which would otherwise compare against that label.
            if (testInfo.categoryTitle == null) {
                testInfo.categoryTitle = categoryTitle;
            }
            else if (!testInfo.isAllCategories && !testInfo.categoryTitle.equals(categoryTitle)) {
                testInfo.isAllCategories = true;
                testInfo.categoryTitle = getString(R.string.all_categories);
            }

            // Date and session UUID come from whichever attempt of the session is seen first, so
            // they follow the order getBy returns.
            if (testInfo.date == null) {
                testInfo.date = LtgUtilities.convertToDate(attempt.client_creation_date.getValue());
                testInfo.sessionUuid = sessionUuid;
            }
        }

        List<TestInfo> testInfoList = new ArrayList<>(sessionToTestInfo.values());
        // Ascending by date, so the oldest session is listed first.
        Collections.sort(testInfoList, new Comparator<TestInfo>() {
            @Override
            public int compare(TestInfo testInfo1, TestInfo testInfo2) {
                return testInfo1.date.compareTo(testInfo2.date);
            }
        });

        ListView questionsList = (ListView)findViewById(R.id.test_history_list);
        questionsList.setAdapter(new TestHistoryAdapter(testInfoList));
        questionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                TestInfo testInfo = (TestInfo) parent.getItemAtPosition(position);
                Intent intent = new Intent(TestHistoryActivity.this, TestRecapActivity.class);
                // Passes the session to TestRecapActivity. extra_no_points is always true from
                // this screen.
                intent.putExtra("extra_session_uuid", testInfo.sessionUuid);
                intent.putExtra("extra_no_points", true);
                startActivity(intent);
            }

        });

        TextView headerTitle = (TextView)findViewById(R.id.header_title);
        // The header's count is the number of sessions, not attempts.
        headerTitle.setText(getString(R.string.test_history_header, testInfoList.size()));
    }

    private class TestHistoryAdapter extends BaseAdapter {
        private List<TestInfo> testInfoList;

        public TestHistoryAdapter(List<TestInfo> testInfoList) {
            this.testInfoList = testInfoList;
        }

        @Override
        public int getCount() {
            return testInfoList.size();
        }

        @Override
        public TestInfo getItem(int position) {
            return testInfoList.get(position);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0. The click handler finds its TestInfo by position, not id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled, so each part of the row below is set again on every call.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.component_test_history_item, parent, false);
            }

            TestInfo testInfo = getItem(position);

            try {
                // The month name uses the default locale. Sessions from today show the today
                // string instead.
                SimpleDateFormat sdf = new SimpleDateFormat("MMM d");
                String s = DateUtils.isToday(testInfo.date.getTime()) ? getString(R.string.today) : sdf.format(testInfo.date);
                TextView date = (TextView)convertView.findViewById(R.id.test_date);
                date.setText(s);
            } catch (Exception e) {
                // A failure here is only logged, and the rest of the row is still filled.
                Log.e("Ready4", "can't parse date: " + e.getMessage());
            }

            // icon is looked up by name: "category_" + normalized category title
            try {
                // Runs of hyphens, spaces and ampersands become one underscore, and the result is
                // lowercased with the US locale. For example, "Reading & Writing" looks up
                // R.drawable.category_reading_writing. getInt reads a static field, so its
                // argument is ignored.
                Field field = R.drawable.class.getField("category_" + testInfo.categoryTitle.replaceAll("[- &]+", "_").toLowerCase(Locale.US));
                ImageView imageView = (ImageView)convertView.findViewById(R.id.test_icon);
                imageView.setImageResource(field.getInt(field));
            } catch (Exception e) {
                // Any lookup failure clears the image, so a recycled row does not keep the
                // previous session's icon.
                Log.e("Ready4", "dont find icon file:" + e.getMessage());
                ((ImageView)convertView.findViewById(R.id.test_icon)).setImageDrawable(null);
            }

            TextView title = (TextView)convertView.findViewById(R.id.title);
            title.setText(testInfo.categoryTitle);

            // The question count is the number of attempts grouped into the session.
            String numQuestions = getString(R.string.test_num_questions, testInfo.attempts.size());
            TextView questions = (TextView)convertView.findViewById(R.id.test_num_questions);
            questions.setText(numQuestions);

            return convertView;
        }
    }

    /**
     * Per-session summary filled by initList. attempts holds every attempt found for the session.
     */
    private class TestInfo {
        public String categoryTitle;
        public Date date;
        public String sessionUuid;
        public boolean isAllCategories = false;
        public List<Attempt> attempts = new ArrayList<>();
    }
}
