package com.EvmeVan.ui.practice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.EvmeVan.LtgTestCase;
import com.EvmeVan.R;
import com.EvmeVan.db.LtgDatabase;
import com.EvmeVan.db.content.Choice;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.content.QuestionSet;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.ui.view.LtgViewPager;
import com.EvmeVan.user.UserProgress;
import com.EvmeVan.util.LtgUtilities;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Base of the practice and flashcard tests: a signed-in user and the bundled content, as the app
 * has them after its first start. The screens' web pages are played by hand, as the WebView
 * would: the page finishes loading and its script reports that typesetting is done.
 */
public abstract class PracticeTestCase extends LtgTestCase {

    @Before
    public void signInWithContent() throws Exception {
        // The recaps play their bundled sounds: let the player take them.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        logIn("ann@mail.example");
        final boolean[] loaded = {false};
        LtgDatabase.getInstance().loadStaticContent(() -> loaded[0] = true);
        waitFor(() -> loaded[0]);
    }

    /** Moves the main looper's clock on, running what falls due. */
    protected static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the practice of a set, as the practice selector does, and waits out the countdown. */
    protected static PracticeQuestionsActivity startPractice(String questionSetId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PracticeQuestionsActivity.class)
                .putExtra(PracticeQuestionsActivity.EXTRA_QUESTION_SET, QuestionSet.table.getById(questionSetId));
        PracticeQuestionsActivity activity = Robolectric.buildActivity(PracticeQuestionsActivity.class, intent).setup().get();
        advance(4000);
        return activity;
    }

    /** The page of a question finishes loading, and its script reports typesetting done. */
    protected static void pageLoads(QuestionView view) {
        shadowOf(view.getWebView()).getWebViewClient().onPageFinished(view.getWebView(), "file:///android_asset/");
        page(view).mathjaxMessage("begin");
        page(view).mathjaxMessage("end");
        advance(300);
    }

    /** What the page's script calls ("Android"). */
    protected static QuestionView.QuestionInterface page(QuestionView view) {
        return (QuestionView.QuestionInterface) shadowOf(view.getWebView()).getJavascriptInterface("Android");
    }

    /** Swipes to the question at the index. */
    protected static void swipeTo(PracticeQuestionsActivity activity, int index) {
        ((LtgViewPager) activity.findViewById(R.id.practice_questions_pager)).setCurrentItem(index);
        advance(700);
    }

    /**
     * A finished practice of a set as the practice screen saves it: one attempt per question in
     * the set's order, with the given durations; an answer of null is a skipped question, else it
     * is whether the picked choice is right. Returns the session's uuid.
     */
    protected static String finishedPractice(String questionSetId, int[] durations, Boolean[] answers) {
        QuestionSet questionSet = QuestionSet.table.getById(questionSetId);
        String sessionUuid = UUID.randomUUID().toString();
        ArrayList<Attempt> attempts = new ArrayList<>();
        ArrayList<Question> questions = Question.table.getBy(questionSet);
        for (int i = 0; i < questions.size(); i++) {
            Attempt attempt = new Attempt(questions.get(i));
            attempt.source_session_uuid.set(sessionUuid);
            attempt.question_set.setElement(questionSet);
            attempt.lesson.setId(questionSet.lesson.getId());
            attempt.source_type.set(Attempt.AttemptSourceType.QuestionSet.ordinal());
            attempt.source_uuid.set(questionSet.uuid.getValue());
            attempt.client_creation_date.set(LtgUtilities.getUtcDate());
            attempt.is_not_sure.set(false);
            attempt.duration.set(durations[i]);
            attempt.is_answered.set(answers[i] != null);
            attempt.is_correct.set(answers[i] != null && answers[i]);
            if (answers[i] != null)
                for (Choice choice : Choice.table.getBy(questions.get(i)))
                    if (choice.is_correct.getValue() == answers[i]) {
                        attempt.answer.setElement(choice);
                        break;
                    }
            attempts.add(attempt);
        }
        Attempt.table.addAll(attempts);
        UserProgress.getInstance().update(attempts);
        return sessionUuid;
    }

    protected static boolean isShown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
