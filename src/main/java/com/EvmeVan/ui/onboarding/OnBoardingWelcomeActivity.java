/*
 * Welcome screen shown before the initial test. It greets the user by first name and avatar, and
 * summarizes the initial test by counting its questions and summing their durations. One button
 * handler starts InitialTestActivity and closes this screen. The other closes it with RESULT_OK
 * and a "step" extra of 2 for the calling activity to act on.
 */
package com.EvmeVan.ui.onboarding;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.content.QuestionMeta;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.initialtest.InitialTestActivity;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class OnBoardingWelcomeActivity extends LtgActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_boarding_welcome);
        new AnalyticsEvent("Welcome Screen").send();
        User user = User.singleton.get();
        String imageUrl = user.avatar.getValue();
        // The photo is set only for a non-empty avatar URL; otherwise the view keeps its layout
        // default.
        if (!TextUtils.isEmpty(imageUrl))
          ((SimpleDraweeView)findViewById(R.id.user_profile_photo)).setImageURI(Uri.parse(imageUrl));
        ((TextView)findViewById(R.id.welcome_title)).setText(
                String.format(getResources().getString(R.string.onboarding_welcome_text1), user.first_name.toString()));

        // The initial test is made of the questions whose source_type equals the InitialTest
        // ordinal.
        ArrayList<Question> questions = Question.table.getBy(
                Question.table.getFields().source_type,
                Question.SourceType.InitialTest.ordinal());
        int numOfQuestions = questions.size();
        int seconds = 0;
        for (Question question:questions)
        {
            // Durations are summed as seconds and then divided using integer division, so 170
            // seconds shows as 2 minutes.
            seconds += (QuestionMeta.get(question)).duration.getValue();
        }
        int minutes = seconds / 60;
        ((TextView)findViewById(R.id.start_test_title)).setText(
                getString(R.string.onboarding_welcome_text3, minutes));

        ((TextView)findViewById(R.id.welcome_text)).setText(
                String.format(getResources().getString(R.string.onboarding_welcome_text2), numOfQuestions));

    }

    /**
     * Starting the test finishes this activity without setting a result.
     */
    public void startTest(View view) {
        Intent intent = new Intent(this, InitialTestActivity.class);
        startActivity(intent);
        finish();
    }
    /**
     * Hands step 2 back to the activity that started this one for a result.
     */
    public void skipTest(View view) {
        Intent intent = new Intent();
        intent.putExtra("step", 2);
        setResult(RESULT_OK, intent);
        finish();
    }
}
