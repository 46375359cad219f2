/*
 * Replays a finished practice session read-only. loadQuestions fetches the attempts saved under
 * the session uuid from the intent and builds the question list in the same order, so index i
 * refers to the same question in attempts, questions, views and the indicator. The class overrides
 * PracticeQuestionsActivity hooks: it leaves answer selection, numeric entry, elimination, attempt
 * creation and finishing empty, colours answer-bank choices by correctness, and puts the progress
 * bar into debrief mode. It counts the distinct questions reached by navigation and returns that
 * count when the user leaves through home. A report dialog lets the user queue an email about the
 * current question.
 */
package com.EvmeVan.ui.practice;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Choice;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.Email;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.flashcard.FlashcardViewActivity;
import com.EvmeVan.util.LtgUtilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class PracticeReviewActivity  extends PracticeQuestionsActivity {
    /**
     * A set, so a revisited question is counted once; the starting question is counted only if
     * setNextQuestion later lands on it.
     */
    private HashSet<Integer> questionsReviewedIndexes = new HashSet<Integer>();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Home exits through quitPractice so the reviewed count reaches the caller; every
            // other item goes to the superclass.
            case android.R.id.home:
                quitPractice();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        findViewById(R.id.report_button).setVisibility(View.VISIBLE);
    }

    /**
     * Takes a View, matching an onClick handler. It builds a dialog with a hint and a free-text
     * field, and the positive button stays disabled until something is typed.
     */
    public void reportButtonClick(View view) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.report_title));
        final LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        TextView description = new TextView(this);
        description.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        description.setText(getResources().getString(R.string.report_hint));
        int padding = LtgUtilities.convertToPixels(5);
        description.setPadding(padding, padding, padding, padding);
        description.setTextColor(getResources().getColor(R.color.gray));
        final EditText messageText = new EditText(this);
        messageText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.addView(description);
        linearLayout.addView(messageText);
        alertDialogBuilder.setView(linearLayout);
        alertDialogBuilder.setIcon(R.drawable.ic_flag);
        alertDialogBuilder.setPositiveButton(R.string.report,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // add report to stack to be upload

                User user = User.singleton.get();
                // The sender address is built from the user's first and last name and lowercased
                // with Locale.ENGLISH, so the result does not change with the device locale.
                String fromEmail = (user.first_name + "." + user.last_name + "@mail.example").toLowerCase(Locale.ENGLISH);
                String toEmail = "support@mail.example";
                String subject = getResources().getString(R.string.email_report_title);

                // The report concerns whichever question is at questionIndex when the button is
                // pressed.
                Question question = attempts.get(questionIndex).question.get();

                StringBuilder message = new StringBuilder();
                message.append("<h4><b>Name:</b> " + user.first_name.getValue() + " " + user.last_name.getValue());
                message.append("<br><b>Email:</b> " + User.singleton.get().email.getValue());
                message.append("<br><b>Test:</b> " + getResources().getString(R.string.test_name));
                message.append("<br><b>Section name:</b> "+question.section.get().title.translate());
                // The lesson line is added only when the question belongs to a question set.
                if (question.question_set.getId() != null) {
                    message.append("<br>Lesson name: "+question.question_set.get().lesson.get().title.translate());
                }
                message.append("<br><b>Question uuid:</b> "+question.uuid.getValue());
                message.append("<br><b>Question ID:</b>"+question.getId().toString());
                // The stored platform value is an ordinal, turned into an enum name through
                // values().
                message.append("<br><b>Platform:</b> "+User.PLATFORM.values()[User.singleton.get().platform_last_logged_in.getValue()].name());
                // If the version lookup fails, only the version line is dropped and the report
                // still goes out.
                try {
                    message.append("<br><b>Version:</b> " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                message.append("<br><b>Device:</b> "+ Build.BRAND+" "+Build.MODEL);
                // Locale.US and a fixed EST zone keep the timestamp format and zone the same
                // whatever the device settings.
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("EST"));
                message.append("<br><b>Date:</b> "+sdf.format(new Date())+" EST");
                // The user's typed text follows the header block unchanged.
                message.append("</h4><br>" + messageText.getText().toString());

                Email email = new Email();
                email.from_email.set(fromEmail);
                email.to_email.set(toEmail);
                email.subject.set(subject);
                email.html.set(message.toString());
                // Two emails are queued, a report to support and an acknowledgement to the user,
                // and flush is called once after both are added.
                Email.table.add(email);

                Email emailToUser = new Email();
                emailToUser.from_email.set(toEmail);
                emailToUser.to_email.set(User.singleton.get().email.getValue());
                // The acknowledgement body comes from report_email_back_body with the user's first
                // name filled in, then passes through Html.fromHtml.
                emailToUser.html.set(Html.fromHtml(getString(R.string.report_email_back_body, user.first_name.getValue())));
                Email.table.add(emailToUser);
                Email.table.flush();

                // show Toast for report sent
                Toast.makeText(LtgApp.getInstance(), getResources().getString(R.string.report_success), Toast.LENGTH_SHORT).show();
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The dialog is created before the watcher is attached so the watcher can reach its
        // positive button.
        final AlertDialog alertDialog = alertDialogBuilder.create();
        messageText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // -1 is DialogInterface.BUTTON_POSITIVE; the button is enabled only while the
                // field is non-empty.
                alertDialog.getButton(-1).setEnabled(s.length() > 0);
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
        // AlertDialog creates its buttons during show, so disabling the button has to come after
        // it.
        alertDialog.getButton(-1).setEnabled(false);
    }

    @Override
    protected ArrayList<Question> loadQuestions() {
        String sessionUuid = getIntent().getStringExtra("extra_session_uuid");
        // The order in which the table returns attempts sets the order of the questions and of
        // every index-aligned list.
        attempts =  Attempt.table.getBy(Attempt.table.getFields().source_session_uuid, sessionUuid);

        ArrayList<Question> questions = new ArrayList<Question>();
        for (Attempt a : attempts) {
            questions.add(a.question.get());
        }
        return questions;
    }

    @Override
    protected void initSelectInPassage() {

    }

    @Override
    protected void initPassage(ArrayList<Question> questions) {
        super.initPassage(questions);
        // Every passage starts closed in review, whatever the superclass set.
        for (int i=0; i < this.isPassageOpen.length; ++i) {
            this.isPassageOpen[i] = false;
        }
    }

    @Override
    protected void initLoader() {
        // There is no loading countdown in review, so the container is shown fully opaque and the
        // countdown is hidden.
        findViewById(R.id.practice_container).setAlpha(1);
        findViewById(R.id.countdown).setVisibility(View.GONE);
    }

    @Override
    protected void initAnswersBanks() {
        super.initAnswersBanks();
        // For each answer-bank question, all choices become unclickable, correct choices turn
        // green and selected wrong choices turn red. A selected correct choice is already green
        // from the first pass and stays green.
        for (int i=0; i<this.questionViews.size(); ++i) {
            if (this.isAnswersBank(i)) {
                ArrayList<Choice> choices = this.choicesArrays.get(i);
                ArrayList<Choice> selectedChoices = attempts.get(i).answers.getAll();
                List<Integer> idList = new ArrayList<Integer>();
                idList.add(R.id.blank1_answers);
                idList.add(R.id.blank2_answers);
                idList.add(R.id.blank3_answers);

                for (Integer id : idList) {
                    LinearLayout choicesLayout = (LinearLayout) this.questionContainerViews.get(i).findViewById(id);
                    // The child at index 0 is skipped; the others are matched to choices by
                    // comparing their tag with the choice id as a string.
                    for (int c = 1; c < choicesLayout.getChildCount(); ++c) {
                        choicesLayout.getChildAt(c).setClickable(false);

                        for (Choice choice : choices) {
                            if (choice.getId().toString().equals(choicesLayout.getChildAt(c).getTag())) {
                                if (choice.is_correct.getValue() == true) {
                                    ((TextView) choicesLayout.getChildAt(c).findViewById(R.id.answer_text)).setTextColor(getResources().getColor(R.color.green));
                                }
                            }
                        }
                        for (Choice choice : selectedChoices) {
                            if (choice.getId().toString().equals(choicesLayout.getChildAt(c).getTag())) {
                                if (choice.is_correct.getValue() == false) {
                                    ((TextView) choicesLayout.getChildAt(c).findViewById(R.id.answer_text)).setTextColor(getResources().getColor(R.color.red));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void initNumericEntry() {

    }

    @Override
    protected void showTotalDuration(Menu menu) {
        // Shows the recorded duration of the current question instead of a running timer, split by
        // 60 and zero-padded: 125 becomes "02:05".
        int duration = attempts.get(this.questionIndex).duration.getValue();
        String durationString = String.format("%02d", duration / 60) + ":" + String.format("%02d", duration % 60);
        this.actionBarMenu.findItem(R.id.practice_duration).setTitle(durationString);
    }

    @Override
    protected void createAttempts(ArrayList<Question> questions) {

    }

    @Override
    protected void initQuestionIndicator() {
        super.initQuestionIndicator();
        PracticeProgressBar questionsProgressBar = (PracticeProgressBar) findViewById(R.id.questions_progress);
        // Debrief mode makes the bar colour each marker by its attempt's answered and correct
        // flags.
        questionsProgressBar.setDebrief(this.attempts);
    }

    @Override
    protected void showCurrentBigButton() {
        // Submit and finish are always hidden; then the question button shows while a passage is
        // open, the hide button shows while an answer bank is open, and the show button shows for
        // any answer-bank question.
        findViewById(R.id.submit_button).setVisibility(View.GONE);
        findViewById(R.id.finish_practice_button).setVisibility(View.GONE);

        findViewById(R.id.question_button).setVisibility(View.GONE);
        findViewById(R.id.hide_button).setVisibility(View.GONE);
        findViewById(R.id.show_button).setVisibility(View.GONE);

        if(this.isPassageOpen[questionIndex]) {
            findViewById(R.id.question_button).setVisibility(View.VISIBLE);
        } else if (this.isAnswersBankOpen[questionIndex]) {
            findViewById(R.id.hide_button).setVisibility(View.VISIBLE);
        }

        if (this.isAnswersBank(questionIndex)) {
            findViewById(R.id.show_button).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void initQuestionViews(ArrayList<Question> questions) {
        for (int i=0; i<questions.size(); ++i) {
            // Each review view pairs a question with its attempt at the same index, which relies
            // on both lists sharing the order from loadQuestions.
            QuestionView questionView = new QuestionReviewView(questions.get(i), attempts.get(i));
            questionView.setQuestionJsInterface(new QuestionViewJsInterface(i));
            this.questionViews.add(questionView);
        }
    }

    @Override
    protected boolean isPracticeCanSwipe(){
        return true;
    }

    @Override
    protected void showEliminationPopup() {

    }

    /**
     * A JavaScript bridge in which every answer interaction does nothing; only goToFlashcards
     * acts.
     */
    public class QuestionViewJsInterface extends QuestionJsInterface{
        public QuestionViewJsInterface(int index) {
            super(index);
        }
        @Override
        public void startSwipeAnswer(){
        }
        @Override
        public void endSwipeAnswer(){
        }
        @Override
        public void selectAnswer(final String choiceId) {
        }

        @Override
        public void eliminateAnswer(String choiceId) {}

        @Override
        public void reinstateAnswer(String answer) {}

        @Override
        public void startLongPress() {}

        @Override
        public void endLongPress() {}

        @Override
        public void goToFlashcards() {
            Intent intent = new Intent(PracticeReviewActivity.this, FlashcardViewActivity.class);
            // Uses the flashcard ids of the question at this bridge's own index, not the current
            // questionIndex.
            String[] flashcardIds = (String[]) attempts.get(index).question.get().flashcards.getIds();
            intent.putExtra("extra_flashcard_ids", flashcardIds);
            startActivity(intent);
        }
    }

    protected void updatePassageSection() {
        // The question button shows only when the current question has a passage; the superclass
        // update runs afterwards.
        Question currentQuestion = attempts.get(questionIndex).question.get();
        if (currentQuestion.passage.getId() != null) {
            findViewById(R.id.question_button).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.question_button).setVisibility(View.GONE);
        }
        super.updatePassageSection();
    }

    @Override
    protected void setNextQuestion(int incAmount) {
        super.setNextQuestion(incAmount);
        // Records the index after the superclass has moved, so it counts the question just
        // reached.
        questionsReviewedIndexes.add(questionIndex);
    }

    protected void quitPractice() {
        Intent resultIntent = new Intent();
        // The count of distinct questions reached is returned with RESULT_OK before the activity
        // finishes.
        resultIntent.putExtra("num_questions_reviewed", questionsReviewedIndexes.size());
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected void initTopBar() {
        ActionBar actionBar = getActionBar();
        // The action bar title is replaced with the "done" string; no other top-bar setup happens
        // in review.
        actionBar.setTitle(getResources().getString(R.string.done));
    }

    @Override
    protected void finishAttempt(Attempt attempt) {

    }

    @Override
    protected void updateSelections(Attempt attempt, QuestionView questionView) {

    }
}
