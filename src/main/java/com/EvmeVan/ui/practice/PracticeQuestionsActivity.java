/*
 * Runs a timed practice session over a question set: it loads the questions and their choices,
 * creates one Attempt per question, and builds one pager page per question holding a web view plus
 * an answers bank, numeric fields or a passage as the type needs. Most lists and flag arrays are
 * indexed by question position and must stay aligned with attempts. A ready-set-go countdown comes
 * first, then a per-second clock charges time to the current attempt and to the remaining total.
 * Choices arrive through QuestionJsInterface, and finishPractice grades attempts off the main
 * thread, saves them and opens the recap.
 */
package com.EvmeVan.ui.practice;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Choice;
import com.EvmeVan.db.content.Passage;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.content.QuestionMeta;
import com.EvmeVan.db.content.QuestionSet;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.BookmarkedQuestion;
import com.EvmeVan.db.user.Elimination;
import com.EvmeVan.ui.view.LoaderDialog;
import com.EvmeVan.ui.view.LtgScrollView;
import com.EvmeVan.ui.view.LtgViewPager;
import com.EvmeVan.ui.view.TextDrawable;
import com.EvmeVan.util.LtgUtilities;
import com.EvmeVan.util.SelectorDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity for practice questions screen
 */
public class PracticeQuestionsActivity extends LtgActivity {

    /**
     * Most digits a discrete answer field accepts; one decimal point may come on top, so
     * "12345678" and "1234.5678" pass but "123456789" is refused.
     */
    private static final int DISCRETE_NUMBER_MAX_LENGTH = 8;
    /**
     * Most digits each fraction part accepts; fraction fields take no decimal point, so "1234"
     * passes and "12345" is refused.
     */
    private static final int FRACTION_NUMBER_MAX_LENGTH = 4;

    /**
     * How many questions on each side of the current one keep a loaded web view; loadQuestionViews
     * clears the rest, and the pager keeps 2 * 2 + 1 = 5 pages offscreen to match.
     */
    protected static final Integer OFFSET_LOADED_QUESTIONS = 2;
    public static final String EXTRA_QUESTION_SET = "question_set";
    /**
     * Bundle keys under which attempts and eliminations are saved in onSaveInstanceState and read
     * back in onCreate.
     */
    public static final String ATTEMPT_BUNDLE_NAME = "attempt";
    public static final String ELIMINATION_BUNDLE_NAME = "elimination";

    public static final String EVENT_PRACTICE_CATEGORY = "Practice";

    /**
     * Bookmark action icons, outline and chosen, resolved from the application's resources when
     * the activity is constructed; showIfBookmarked and onOptionsItemSelected swap between them.
     */
    final Drawable bookmark = ResourcesCompat.getDrawable(LtgApp.getInstance().getResources(), R.drawable.ic_bookmark, LtgApp.getInstance().getTheme());
    final Drawable bookmarkChosen = ResourcesCompat.getDrawable(LtgApp.getInstance().getResources(), R.drawable.ic_bookmark_chosen, LtgApp.getInstance().getTheme());

    protected Menu actionBarMenu;
    protected XrayFragment xrayFragment;
    protected LoaderDialog calculatingLoader;
    protected SelectorDialog endDialog;

    /**
     * Per-question flags indexed like attempts, where null means not yet known: isMathJaxReady is
     * set by mathjaxMessage, isPassageReady by loadPassage, and isPassageOpen by
     * updatePassageSection, which treats null as open.
     */
    protected Boolean[] isMathJaxReady;
    protected Boolean[] isPassageReady;
    /**
     * Line count of a passage text seen on the previous layout pass; loadPassage waits until two
     * passes agree before computing line references, then resets the entry to null.
     */
    protected Integer[] passageLineCount;
    protected Boolean[] isPassageOpen;
    protected Boolean[] isAnswersBankOpen;

    /**
     * Parallel lists with one entry per question in load order: the page view holding the web
     * view, the question view, the choices (empty for types without a bank or multi-select) and
     * the attempt. eliminations is a log of events, not one entry per question.
     */
    protected ArrayList<View> questionContainerViews = new ArrayList<>();
    protected ArrayList<QuestionView> questionViews = new ArrayList<>();
    protected ArrayList<ArrayList<Choice>> choicesArrays = new ArrayList<>();
    protected ArrayList<Attempt> attempts = new ArrayList<>();
    protected ArrayList<Elimination> eliminations = new ArrayList<>();

    /**
     * True while the activity is paused or the end dialog is showing; the duration clock skips its
     * tick then.
     */
    protected boolean isPaused = false;

    /**
     * Countdown stage: 0 before it starts, 1 to 3 during ready, set and go, and 4 once the
     * practice container is shown; isCountdownFinished tests for 4.
     */
    protected Integer countdownStep = 0;
    protected int questionIndex = 0;
    protected Handler handler = new Handler();
    /**
     * Seconds left for the whole set, decremented once per counted second; it goes negative once
     * time runs out, and showTotalDuration then draws it in red.
     */
    protected int totalDurationRemained = 0;
    protected int totalDuration = 0;
    /**
     * Set once finishPractice starts; it stops the duration clock and makes further finishPractice
     * calls do nothing.
     */
    protected boolean isPracticeFinished = false;
    /**
     * isSwipePopupShown mirrors the stored swipe-tip flag so setShowSwipePopup writes it only
     * once; isPracticeStart makes onPracticeStart run only for the first question that becomes
     * ready.
     */
    private boolean isSwipePopupShown = false;
    private boolean isPracticeStart = false;

    private QuestionSet questionSet;

    /**
     * Only one of the two timer items is visible: the clock item when the stored hide flag is set,
     * the remaining-time text otherwise. The timer text and bookmark icon are filled here because
     * setNextQuestion refreshes them only once the menu exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.practice, menu);
        actionBarMenu = menu;
        boolean hidePracticeTimer = getLocalStorage().getBoolean("hide_practice_timer");
        actionBarMenu.findItem(R.id.practice_clock).setVisible(hidePracticeTimer);
        actionBarMenu.findItem(R.id.practice_duration).setVisible(!hidePracticeTimer);
        showTotalDuration(actionBarMenu);
        showIfBookmarked();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();

        // The home button opens the end dialog anchored to the home view's parent and pauses the
        // clock; the dialog's dismiss listener clears the pause again.
        if (id == android.R.id.home) {
            endDialog.show((View) findViewById(android.R.id.home).getParent());
            isPaused = true;
        } else if (id == R.id.practice_clock) {
            new AnalyticsEvent("Questions Buttons").set("Button Type", "Switch Clock").send();
            // Tapping the clock item clears the stored hide flag, so the remaining-time text shows
            // from now on; the choice stays in local storage for later sessions.
            getLocalStorage().set("hide_practice_timer", false);
            actionBarMenu.findItem(R.id.practice_clock).setVisible(false);
            actionBarMenu.findItem(R.id.practice_duration).setVisible(true);
        } else if (id == R.id.practice_duration) {
            new AnalyticsEvent("Questions Buttons").set("Button Type", "Switch Clock").send();
            getLocalStorage().set("hide_practice_timer", true);
            actionBarMenu.findItem(R.id.practice_clock).setVisible(true);
            actionBarMenu.findItem(R.id.practice_duration).setVisible(false);
        } else if (id == R.id.bookmark) {
            // The item's checked state records whether the current question is bookmarked, so a
            // tap toggles: unchecked adds the bookmark, checked removes it, and the state is
            // flipped afterwards.
            boolean isBookmarkClicked = actionBarMenu.findItem(R.id.bookmark).isChecked();
            if (!isBookmarkClicked) {
                bookmarkQuestion();
                actionBarMenu.findItem(R.id.bookmark).setIcon(bookmarkChosen);
            } else {
                unbookmarkQuestion();
                actionBarMenu.findItem(R.id.bookmark).setIcon(bookmark);
            }
            actionBarMenu.findItem(R.id.bookmark).setChecked(!isBookmarkClicked);
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practice);
        // The soft keyboard is kept hidden whenever the window takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Restored attempts keep their durations, so the time already spent is subtracted first;
        // calcTotalDuration then adds the full budget, leaving the time left. Example: a 600 s
        // budget with 45 s already spent gives 555.
        if (savedInstanceState != null) {
            attempts = savedInstanceState.getParcelableArrayList(ATTEMPT_BUNDLE_NAME);
            eliminations = savedInstanceState.getParcelableArrayList(ELIMINATION_BUNDLE_NAME);
            if (attempts == null)
                attempts = new ArrayList<>();
            else
                for (Attempt attempt : attempts)
                    totalDurationRemained -= attempt.duration.getValue();

            if(eliminations == null)
                eliminations = new ArrayList<>();
        }

        // The order below matters: the flag arrays must exist before views use them,
        // initQuestionViewPager builds the pages that initAnswersBanks, initNumericEntry and
        // initSelectInPassage look up, and goToFirstQuestion reads the bank and passage flags set
        // before it.
        ArrayList<Question> questions = loadQuestions();

        loadChoices(questions);
        calcTotalDuration(questions);

        initMathjax(questions);
        initPassage(questions);

        // Attempts are created only on a fresh start; restored ones keep their answers and session
        // uuid.
        if (attempts.size() <= 0) createAttempts(questions);

        initQuestionViews(questions);
        initQuestionIndicator();
        initXrayFragment(questions);
        initQuestionViewPager();
        initAnswersBanks();
        initNumericEntry();
        initSelectInPassage();

        initTopBar();
        initLoader();

        goToFirstQuestion();

        // The start event is sent only on a fresh start, not after recreation.
        if (savedInstanceState == null) {
            sendStartEvents();
        }

    }

    /**
     * Fetches choices only for answers-bank and multi-select questions; every other question gets
     * an empty list so choicesArrays stays index-aligned with attempts and questionViews.
     */
    protected void loadChoices(ArrayList<Question> questions) {
        choicesArrays = new ArrayList<>();
        for (int i = 0; i < questions.size(); ++i) {
            Question question = questions.get(i);
            if(isAnswersBank(question) ||
                    question.type.getValue() == Question.QuestionType.MultipleChoiceSelectOneOrMore.ordinal()) {
                ArrayList<Choice> choices = Choice.table.getBy(question);
                choicesArrays.add(choices);
            } else {
                choicesArrays.add(new ArrayList<Choice>());
            }
        }
    }

    /**
     * Attempts and eliminations are the only saved state; everything else is rebuilt in onCreate
     * from the question set.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(ATTEMPT_BUNDLE_NAME, attempts);
        outState.putParcelableArrayList(ELIMINATION_BUNDLE_NAME, eliminations);
    }

    /**
     * Answers-bank questions start with the bank open; every other entry is set to false so
     * showCurrentBigButton can read any index without a null check.
     */
    protected void initAnswersBanks() {
        isAnswersBankOpen = new Boolean[questionViews.size()];
        for(int i = 0; i < questionViews.size(); ++i) {
            if (isAnswersBank(i)) {
                isAnswersBankOpen[i] = true;
                initAnswersBank(i);
            } else {
                isAnswersBankOpen[i] = false;
            }
        }
    }

    protected void initNumericEntry() {
        for(int i = 0; i < questionViews.size(); ++i) {
            if (isNumericEntry(i)) {
                initNumericEntry(i);
            }
        }
    }

    /**
     * Inflates the numeric entry component into the question's page and shows the fraction section
     * for Fraction answers; any other answer type gets the discrete section.
     */
    protected void initNumericEntry(int index) {
        Question question = attempts.get(index).question.get();
        // Answer type and symbol are stored as enum ordinals and mapped back through values().
        Question.AnswerType answerType = Question.AnswerType.values()[question.answer_type.getValue()];
        LinearLayout viewContainer = (LinearLayout) questionContainerViews.get(index).findViewById(R.id.question_container);
        View numericEntryView = getLayoutInflater().inflate(R.layout.component_numeric_entry, viewContainer, false);

        if (answerType == Question.AnswerType.Fraction) {
            initFraction(numericEntryView, attempts.get(index));
        } else {
            initDiscrete(numericEntryView, attempts.get(index));
        }
        viewContainer.addView(numericEntryView);
    }

    /**
     * Shows at most one unit sign (degree, dollar or percentage) next to the field, then wires the
     * field so every edit rewrites the attempt's open answer.
     */
    protected void initDiscrete(View numericEntryView, final Attempt attempt) {
        final View discreteSection = numericEntryView.findViewById(R.id.discrete_section);
        discreteSection.setVisibility(View.VISIBLE);

        Question.AnswerSymbol answerSymbol = Question.AnswerSymbol.values()[attempt.question.get().symbol.getValue()];
        if (answerSymbol == Question.AnswerSymbol.Degree){
            discreteSection.findViewById(R.id.degree_sign).setVisibility(View.VISIBLE);
        } else if (answerSymbol == Question.AnswerSymbol.Dollar){
            discreteSection.findViewById(R.id.dollar_sign).setVisibility(View.VISIBLE);
        } else if (answerSymbol == Question.AnswerSymbol.Percentage){
            discreteSection.findViewById(R.id.percentage_sign).setVisibility(View.VISIBLE);
        }

        final View minusSign = discreteSection.findViewById(R.id.discrete_minus_sign);
        final EditText discreteEditText = (EditText) discreteSection.findViewById(R.id.discrete);
        initNumberEditText(discreteEditText, minusSign, DISCRETE_NUMBER_MAX_LENGTH, true, new Runnable() {
            @Override
            public void run() {
                // The minus state lives on the sign view, not in the text. A trailing point is
                // padded, so minus on with "3." stores "-3.0"; an empty field with minus on stores
                // just "-".
                String openAnswer = (isMinusSignEnabled(minusSign) ? "-" : "") + discreteEditText.getText();

                if (openAnswer.length() > 0 && openAnswer.charAt(openAnswer.length() - 1) == '.')
                    openAnswer += "0";

                attempt.open_answer.set(openAnswer);
            }
        });
    }

    /**
     * Both parts share one minus sign and one rewrite of the open answer, so editing either field
     * rebuilds the whole stored fraction.
     */
    protected void initFraction(View numericEntryView, final Attempt attempt) {
        View fractionSection = numericEntryView.findViewById(R.id.fraction_section);
        fractionSection.setVisibility(View.VISIBLE);

        final View minusSign = fractionSection.findViewById(R.id.fraction_minus_sign);
        final EditText numerator = (EditText) fractionSection.findViewById(R.id.numerator);
        final EditText denominator = (EditText) fractionSection.findViewById(R.id.denominator);
        for (final EditText editText : new EditText[]{numerator, denominator}) {
            initNumberEditText(editText, minusSign, FRACTION_NUMBER_MAX_LENGTH, false, new Runnable() {
                @Override
                public void run() {
                    // Stored as sign, numerator, slash, denominator, for example "-3/4". An empty
                    // part gives "3/" or "/4". finishAttempt does not grade those, because a part
                    // has no digits.
                    String s = isMinusSignEnabled(minusSign) ? "-" : "";
                    attempt.open_answer.set(s + numerator.getText() + "/" + denominator.getText());
                }
            });
        }
    }

    /**
     * Filters what the user types into a number field, turns a typed minus into a toggle of the
     * separate sign view, and runs onTextChanged after each accepted or refused edit. isDcimal
     * allows one decimal point; maxNumberLength caps the digits.
     */
    protected void initNumberEditText(final EditText editNumberText, final View minusSign,
                                      final int maxNumberLength, final boolean isDcimal, final Runnable onTextChanged) {

        // The field's own key listener is kept and wrapped; the wrapper forwards every call to it
        // except clearMetaKeyState, which does nothing.
        final KeyListener keyListener = editNumberText.getKeyListener();

        editNumberText.setKeyListener(new KeyListener() {
            @Override
            public int getInputType() {
                return keyListener.getInputType();
            }

            @Override
            public boolean onKeyDown(View view, Editable text, int keyCode, KeyEvent event) {
                return keyListener.onKeyDown(view, text, keyCode, event);
            }

            @Override
            public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event) {
                return keyListener.onKeyUp(view, text, keyCode, event);
            }

            @Override
            public boolean onKeyOther(View view, Editable text, KeyEvent event) {
                return keyListener.onKeyOther(view, text, event);
            }

            @Override
            public void clearMetaKeyState(View view, Editable content, int states) {

            }
        });
        editNumberText.addTextChangedListener(new TextWatcher() {
            // userChange is cleared while the watcher rewrites the text itself, so the setText
            // calls below re-enter this watcher without being filtered again or overwriting
            // textBefore.
            boolean userChange = true;
            String textBefore = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Only text the user produced is remembered, so a refused edit can be rolled back
                // to the last accepted value.
                if (userChange) {
                    textBefore = s.toString();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (userChange) {
                    userChange = false;

                    // A minus typed anywhere flips the sign view and is removed from the text.
                    // Example: with the sign off, "12-" becomes "12" with the sign on.
                    if (s.toString().contains("-")) {
                        setMinusSignEnable(minusSign, !isMinusSignEnabled(minusSign));
                        editNumberText.setText(s.toString().replace("-", ""));
                        editNumberText.setSelection(start, start);
                    } else {
                        // Keeps only digits, plus points when decimals are allowed. Example:
                        // "1a2.5" becomes "12.5" in a decimal field and "125" in a fraction field.
                        String str = isDcimal ? s.toString().replaceAll("[^\\d.]", "") : s.toString().replaceAll("[^\\d]", "");

                        // The edit is refused, restoring textBefore, when digits exceed the cap
                        // without a point, there is more than one point, the text exceeds the cap
                        // plus one with a point, or a trailing point follows a full cap. With a
                        // cap of 8, "12345678." and "1.2.3" are refused and "1234.5678" is kept.
                        if ((!str.contains(".") && str.length() > maxNumberLength) ||
                                LtgUtilities.countMatches(str, ".") > 1 ||
                                (str.contains(".") && str.length() > maxNumberLength + 1) ||
                                (str.length() > 0 && str.charAt(str.length() - 1) == '.' && str.length() > maxNumberLength)) {
                            editNumberText.setText(textBefore);
                            editNumberText.setSelection(start, start);
                        } else if (str.indexOf(".") == 0) {
                            editNumberText.setText("0" + str);
                            editNumberText.setSelection(start + 2, start + 2);
                        } else {
                            editNumberText.setText(str);
                            // When the filtered text grew the cursor steps past the typed
                            // character; otherwise it stays at the edit position.
                            if (str.length() > textBefore.length())
                                editNumberText.setSelection(start + 1, start + 1);
                            else
                                editNumberText.setSelection(start, start);
                        }
                    }
                    // The flag is restored before the callback, and the callback runs for refused
                    // edits too, so the stored answer matches what the field now shows.
                    userChange = true;
                    onTextChanged.run();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        editNumberText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus hides the soft keyboard for this field's window.
                if (!hasFocus) {
                    InputMethodManager imm =  (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
        // Tapping the sign toggles it and rewrites the stored answer without touching the digits.
        minusSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMinusSignEnable(minusSign, !isMinusSignEnabled(minusSign));
                onTextChanged.run();
            }
        });
    }

    /**
     * The sign's on/off state is kept only in its alpha: fully opaque means on, 0.1 means off.
     */
    private void setMinusSignEnable(View minusSign, boolean isEnabled) {
        minusSign.setAlpha(isEnabled ? 1F : 0.1F);
    }

    /**
     * Reads the state back from the alpha that setMinusSignEnable writes; on means exactly 1.
     */
    private boolean isMinusSignEnabled(View minusSign) {
        return minusSign.getAlpha() == 1F;
    }

    protected void initSelectInPassage() {
        for(int i = 0; i < questionViews.size(); ++i) {
            if (isSelectInPassage(i)) {
                initSelectInPassage(i);
            }
        }
    }

    /**
     * The question body is shown as HTML in a TextView, and on every layout pass the question view
     * is padded by that text's height divided by LtgUtilities.convertToPixels(1f). The listener
     * stays registered, so the padding follows later size changes.
     */
    protected void initSelectInPassage(final int index) {
        final Question question = attempts.get(index).question.get();
        final TextView bodyText = (TextView) questionContainerViews.get(index).findViewById(R.id.select_in_passage_body);
        bodyText.setVisibility(View.VISIBLE);
        bodyText.setText(Html.fromHtml(question.body.getValue()));
        bodyText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                questionViews.get(index).setPadding(bodyText.getHeight() / LtgUtilities.convertToPixels(1f));
            }
        });
    }

    /**
     * Sends the set-start event only when the activity was opened with a question set.
     */
    protected void sendStartEvents() {
        if (questionSet != null) {
            new AnalyticsEvent("Studying Parts")
                    .set("Value", "Question Set Start", false)
                    .increment("Start Questions Set")
                    .send();
        }
    }

    /**
     * Read from a boolean resource; when false the pager cannot be swiped and the submit button
     * moves between questions instead.
     */
    protected boolean isPracticeCanSwipe() {
        return LtgApp.getInstance().getResources().getBoolean(R.bool.ltg_property_practice_can_skip);
    }

    /**
     * Keeps the question set for createAttempts and sendStartEvents, then loads its questions in
     * the order the table returns them.
     */
    protected ArrayList<Question> loadQuestions() {
        questionSet = getIntent().getParcelableExtra(PracticeQuestionsActivity.EXTRA_QUESTION_SET);
        return Question.table.getBy(questionSet);
    }

    /**
     * Adds one section duration per question, reading it from the QuestionMeta of the first
     * question met in each section and reusing it for the rest. Example: three questions in a
     * section whose first meta gives 90 add 270 seconds. totalDuration then takes the result.
     */
    protected void calcTotalDuration(ArrayList<Question> questions) {
        HashMap<String, Integer> sectionToDuration = new HashMap<>();
        for (Question question : questions) {
            String sectionId = question.section.toString();
            if (!sectionToDuration.containsKey(sectionId)) sectionToDuration.put(sectionId, QuestionMeta.get(question).duration.getValue());
            totalDurationRemained += sectionToDuration.get(sectionId);
        }
        totalDuration = totalDurationRemained;
    }

    /**
     * Only sizes the array; entries stay null until the question's MathJax reports begin or end.
     */
    protected void initMathjax(ArrayList<Question> questions) {
        isMathJaxReady = new Boolean[questions.size()];
    }

    /**
     * Entries stay null until loadPassage and updatePassageSection fill them.
     */
    protected void initPassage(ArrayList<Question> questions) {
        isPassageReady = new Boolean[questions.size()];
        passageLineCount = new Integer[questions.size()];
        isPassageOpen = new Boolean[questions.size()];
    }

    /**
     * All attempts of one session share a random session uuid, which goToNextPage hands to the
     * recap screen. Durations start at 0, and set links are filled only when a question set was
     * supplied.
     */
    protected void createAttempts(ArrayList<Question> questions) {
        String sessionUuid = UUID.randomUUID().toString();
        for (Question question : questions) {
            Attempt attempt = new Attempt(question);
            attempt.source_session_uuid.set(sessionUuid);
            attempt.duration.set(0);
            if (questionSet != null) {
                attempt.question_set.setElement(questionSet);
                attempt.lesson.setId(questionSet.lesson.getId());
                attempt.source_type.set(Attempt.AttemptSourceType.QuestionSet.ordinal());
                attempt.source_uuid.set(questionSet.uuid.getValue());
            }
            // The concept comes from the primary flashcard only when the reference has an id and
            // resolves to a row.
            if (question.primary_flashcard.getId() != null && question.primary_flashcard.get() != null) {
                attempt.concept.setId(question.primary_flashcard.get().concept.getId());
            }
            attempts.add(attempt);
        }
    }

    /**
     * Each question view gets a JavaScript bridge bound to its index, so callbacks from that page
     * update the matching attempt.
     */
    protected void initQuestionViews(ArrayList<Question> questions) {
        for (int i = 0; i < questions.size(); ++i) {
            QuestionView questionView = new QuestionView(questions.get(i));
            questionView.setQuestionJsInterface(new QuestionJsInterface(i));
            questionView.setEliminable(true);
            questionViews.add(questionView);
        }
    }

    /**
     * Fills the bank of an answers-bank question: choices are split evenly over one, two or three
     * blank lists in load order and lettered A, B, C across all lists. Example: Blank2 with 6
     * choices puts A to C in blank 1 and D to F in blank 2.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    protected void initAnswersBank(final int index) {
        final ArrayList<View> answerViews = new ArrayList<>();
        final ArrayList<Choice> choices = choicesArrays.get(index);
        int numChoicesInBlank = choices.size();

        final View answersBank = questionContainerViews.get(index).findViewById(R.id.answers_bank);
        answersBank.setVisibility(View.VISIBLE);

        final Question.QuestionType questionType =
                Question.QuestionType.values()[attempts.get(index).question.get().type.getValue()];

        if (questionType != Question.QuestionType.Blank1) {
            numChoicesInBlank = choices.size() / 2;
            answersBank.findViewById(R.id.blank1_answers_title).setVisibility(View.VISIBLE);
            answersBank.findViewById(R.id.blank2_answers).setVisibility(View.VISIBLE);
            if (questionType == Question.QuestionType.Blank3) {
                numChoicesInBlank = choices.size() / 3;
                answersBank.findViewById(R.id.blank3_answers).setVisibility(View.VISIBLE);
            }
        }

        // A choice goes to blank 1 while i is below the per-blank count, to blank 2 while below
        // twice that, and to blank 3 after that.
        for (int i = 0; i < choices.size(); ++i) {
            LinearLayout bankAnswersList = (LinearLayout) answersBank.findViewById(
                    i < numChoicesInBlank ? R.id.blank1_answers :
                            i < numChoicesInBlank * 2 ? R.id.blank2_answers :
                                    R.id.blank3_answers);

            final View answer = getLayoutInflater().inflate(R.layout.button_bank_answer, bankAnswersList, false);
            // The tag holds the choice id; the click handler and updateSelections use it to match
            // buttons with the attempt's answers.
            answer.setTag(choices.get(i).getId().getValue());

            ((TextView) answer.findViewById(R.id.answer_letter)).setText(String.valueOf((char) ('A' + i)));
            ((TextView) answer.findViewById(R.id.answer_text)).setText(Html.fromHtml(choices.get(i).body.getValue()).toString().trim());

            bankAnswersList.addView(answer);
            answerViews.add(answer);

            answer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selecting an answer deselects every other answer in the same blank list and
                    // removes their ids from the attempt, so each blank keeps one answer; children
                    // before firstAnswerChildIndex are left untouched.
                    Attempt attempt = attempts.get(index);
                    LinearLayout parentLayout = (LinearLayout) answer.getParent();
                    int firstAnswerChildIndex = questionType == Question.QuestionType.MultipleChoiceSelectOne ? 0 : 1;
                    for (int i = firstAnswerChildIndex; i < parentLayout.getChildCount(); ++i) {
                        parentLayout.getChildAt(i).setSelected(false);
                        attempt.answers.removeId(parentLayout.getChildAt(i).getTag());
                    }

                    answer.setSelected(true);
                    attempt.answers.addId(answer.getTag());

                    // On the last question, a fully answered bank shows the finish button and
                    // enables submit at once.
                    if (index == attempts.size() - 1 && isAnswerBankQuestionSolved(index)) {
                        showCurrentBigButton();
                        allowSubmit(true);
                    }
                }
            });
        }

        // After each layout, every answer button is given the height of the tallest one, so
        // buttons line up across blanks.
        answersBank.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int maxHeight = 0;
                for (View answerView : answerViews)
                    if (answerView.getHeight() > maxHeight)
                        maxHeight = answerView.getHeight();
                for (View answerView : answerViews) {
                    ViewGroup.LayoutParams params = answerView.getLayoutParams();
                    params.height = maxHeight;
                    answerView.setLayoutParams(params);
                }
            }
        });
    }

    protected void initQuestionIndicator() {
        PracticeProgressBar questionsProgressBar = (PracticeProgressBar) findViewById(R.id.questions_progress);

        questionsProgressBar.setNumberQuestions(attempts.size());
        questionsProgressBar.showPoints(true);
    }

    /**
     * The end dialog is built here, before any back or home press can open it.
     */
    protected void initTopBar() {
        getActionBar().setTitle(getResources().getString(R.string.end));

        initEndDialog();
    }

    /**
     * The action bar stays hidden during the countdown; showCountdown shows it again once go
     * finishes.
     */
    protected void initLoader() {
        getActionBar().hide();
        showCountdown();
    }

    /**
     * Offset 0 starts at the current index without marking a previous question; submit starts
     * disabled until an answer is chosen.
     */
    protected void goToFirstQuestion() {
        setNextQuestion(0);
        allowSubmit(false);
        loadQuestionViews();
    }

    /**
     * The fragment transaction runs later, so the views the fragment needs are handed over on the
     * container's first layout pass; the listener then removes itself so this runs once, moves the
     * container out of view at the bottom and sets the x-ray button state.
     */
    protected void initXrayFragment(final ArrayList<Question> questions) {
        final FrameLayout flashcardSectionContainer = (FrameLayout) findViewById(R.id.xray_flashcard_container);
        final FrameLayout darkSection = (FrameLayout) findViewById(R.id.question_pager_frame);

        xrayFragment = XrayFragment.newInstance(questions);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.x_ray_container, xrayFragment);
        ft.commit();

        findViewById(R.id.x_ray_container).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                xrayFragment.setQuestionsArgument(questionViews, flashcardSectionContainer, darkSection);
                LtgUtilities.hideToBottom(findViewById(R.id.x_ray_container), 0);
                findViewById(R.id.x_ray_container).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateXraySection();
            }
        });
    }

    /**
     * Initialize question view pager, sets pager adapter and question changed listener, which
     * loads the questions within {@value OFFSET_LOADED_QUESTIONS} of the current one
     */
    protected void initQuestionViewPager() {
        LtgViewPager mPager = (LtgViewPager) findViewById(R.id.practice_questions_pager);
        for (int i = 0; i < questionViews.size(); ++i) {
            View view = getLayoutInflater().inflate(R.layout.component_question, mPager, false);
            ((LinearLayout) view.findViewById(R.id.question_container)).addView(questionViews.get(i).getWebView());
            questionContainerViews.add(view);
        }
        mPager.setScrollDuration(600);
        mPager.setInterpolator(new DecelerateInterpolator());
        // When skipping is off, swiping is disabled and only submitClick moves the pager.
        if (!isPracticeCanSwipe()) mPager.setPagingEnabled(false);
        mPager.setOffscreenPageLimit(OFFSET_LOADED_QUESTIONS * 2 + 1);
        PagerAdapter mPagerAdapter = new QuestionViewPagerAdapter();
        mPager.setAdapter(mPagerAdapter);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // With swiping on, the question being left is finished here, since no submit does it.
            // position minus questionIndex becomes the offset: moving from 3 to 4 passes 1, a jump
            // from 4 back to 2 passes -2.
            @Override
            public void onPageSelected(int position) {
                if (isPracticeCanSwipe()) {
                    setShowSwipePopup();
                    updateBeforeGoNextQuestion(questionIndex);
                    finishAttempt(attempts.get(questionIndex));
                }
                setNextQuestion(position - questionIndex);
                loadQuestionViews();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Writes a discrete answer back into its field without dashes, the sign staying on the sign
     * view, so the field shows the normalised value. Example: typed "3." was stored as "3.0", and
     * the field now shows "3.0". The setText passes through the watcher, which stores the answer
     * again.
     */
    protected void updateBeforeGoNextQuestion(int index) {
        Attempt attempt = attempts.get(index);
        Question question = attempt.question.get();
        if (isNumericEntry(question) && !TextUtils.isEmpty(attempt.open_answer.getValue())
                && question.answer_type.getValue() == Question.AnswerType.Discrete.ordinal()) {
            View discreteSection = questionContainerViews.get(index).findViewById(R.id.discrete_section);
            if (discreteSection != null) {
                EditText discreteEditText = (EditText) discreteSection.findViewById(R.id.discrete);
                discreteEditText.setText(attempt.open_answer.getValue().replace("-", ""));
            }
        }
    }

    /**
     * Records in local storage that the swipe tip is no longer needed; onPracticeStart reads that
     * flag.
     */
    protected void setShowSwipePopup() {
        if (!isSwipePopupShown) {
            isSwipePopupShown = true;
            getLocalStorage().set("swipe_show_popup", true);
        }
    }

    /**
     * Marks the tip as seen, then shows it after 1 s and hides it 3 s later, each with a 600 ms
     * animation.
     */
    protected void showEliminationPopup() {
        getLocalStorage().set("eliminations_show_popup", true);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final View view = findViewById(R.id.eliminations_popup);
                LtgUtilities.showView(view, 600);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LtgUtilities.hideView(view, 600);
                    }
                }, 3000);
            }
        }, 1000);
    }

    /**
     * Same timing as showEliminationPopup, with its own seen flag, which eliminateAnswer checks
     * before calling this.
     */
    protected void showUnEliminationPopup() {
        getLocalStorage().set("un_eliminations_show_popup", true);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final View view = findViewById(R.id.un_eliminations_popup);
                LtgUtilities.showView(view, 600);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LtgUtilities.hideView(view, 600);
                    }
                }, 3000);
            }
        }, 1000);
    }

    /**
     * Same timing as the other tips, but this writes no seen flag; setShowSwipePopup does that on
     * the first page change.
     */
    protected void showSwipePopup() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final View view = findViewById(R.id.swipe_popup);
                LtgUtilities.showView(view, 600);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LtgUtilities.hideView(view, 600);
                    }
                }, 3000);
            }
        }, 1000);
    }

    /**
     * Shows simple countdown (ready, set, go) before start practice and shows practice container
     */
    private void showCountdown() {
        findViewById(R.id.countdown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // consumes clicks while the countdown is shown
            }
        });
        int duration = 600;
        // Each call advances countdownStep and schedules the next stage. Trace: the first call
        // shows ready for 1000 ms with step 1, then set and go get 600 ms each with steps 2 and 3;
        // step 3 runs the finish animation, and step 4 is reached only after the practice
        // container is switched in.
        if (countdownStep == 0) {
            LtgUtilities.switchViews(
                    findViewById(R.id.countdown_start), findViewById(R.id.countdown_ready)
            );
            duration = 1000;
        }

        ++countdownStep;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (countdownStep == 1) {
                    LtgUtilities.switchViews(findViewById(R.id.countdown_ready), findViewById(R.id.countdown_set));
                    showCountdown();
                } else if (countdownStep == 2) {
                    LtgUtilities.switchViews(findViewById(R.id.countdown_set), findViewById(R.id.countdown_go));
                    showCountdown();
                } else {
                    LtgUtilities.switchViews(findViewById(R.id.countdown_go), findViewById(R.id.countdown_finish), new LtgUtilities.LtgCallback() {
                        @Override
                        public void done() {
                            getActionBar().show();
                            LtgUtilities.switchViews(findViewById(R.id.countdown), findViewById(R.id.practice_container), 600, new LtgUtilities.LtgCallback() {
                                @Override
                                public void done() {
                                    // The overlay stops catching clicks and leaves the layout
                                    // before the step reaches 4, which lets the duration clock
                                    // start counting.
                                    findViewById(R.id.countdown).setClickable(false);
                                    findViewById(R.id.countdown).setVisibility(View.GONE);
                                    ++countdownStep;
                                }
                            });
                        }
                    });
                }
            }
        }, duration);
    }

    protected boolean isCountdownFinished() {
        return countdownStep == 4;
    }

    /**
     * Handler of press to xray button. Open and close xray fragment
     *
     * @param view X-ray button
     */
    public void xrayButtonClick(View view) {
        // Opening starts the fragment at the current question and marks the button selected;
        // closing gives the button its enabled look again.
        if (xrayFragment.isOpen()) {
            enableButton(R.id.xray_button);
            xrayFragment.close();
        } else {
            setSelectedButton(R.id.xray_button);
            xrayFragment.start(questionIndex);
            new AnalyticsEvent("Questions Buttons").set("Button Type", "X-ray").send();
        }
    }

    /**
     * Loads {@value OFFSET_LOADED_QUESTIONS} question before and after current question
     */
    protected void loadQuestionViews() {
        // The window is clamped to the list. Example: at index 0 of 10 questions, indexes 0 to 2
        // are loaded and 3 to 9 are cleared with their loader shown again.
        int startIndex = questionIndex - OFFSET_LOADED_QUESTIONS;
        int endIndex = questionIndex + OFFSET_LOADED_QUESTIONS;
        if (startIndex < 0) startIndex = 0;
        if (endIndex >= questionViews.size()) endIndex = questionViews.size() - 1;
        for (int i = 0; i < questionViews.size(); ++i) {
            if (i < startIndex || i > endIndex) {
                questionViews.get(i).clear();
                startLoader(i);
            } else {
                final int index = i;
                final Attempt attempt = attempts.get(i);
                final QuestionView questionView = questionViews.get(i);
                // A view already loading or ready is left alone; a fresh load restores the
                // attempt's selections when done and adds a layout listener that keeps the web
                // view padded while its answers bank is open.
                if (!questionView.isLoading() && !questionView.isReady()) {
                    questionView.load(new LtgUtilities.LtgCallback() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void done() {
                            questionViews.get(index).getWebView().getViewTreeObserver().addOnGlobalLayoutListener(
                                    new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @SuppressLint("NewApi")
                                        @Override
                                        public void onGlobalLayout() {
                                            if (isAnswersBankOpen[index])
                                                questionViews.get(index).setPadding(getAnswerBankPaddingRequest(index));
                                        }
                                    });
                            updateSelections(attempt, questionView);
                            tryStopLoader(index);
                        }
                    });
                }
                // The passage is processed for every index inside the window on each call; for one
                // already done, loadPassage only reruns its callback.
                loadPassage(i);
            }
        }
    }

    /**
     * Puts an attempt's stored state back on its page after a reload: the single answer, then the
     * answer list according to the question type, then each logged elimination for this question.
     */
    protected void updateSelections(Attempt attempt, QuestionView questionView) {
        if (attempt.answer.getId() != null) {
            String choiceId = (String) attempt.answer.getId();
            questionView.markAnswer(choiceId, true);
        }

        if (attempt.answers.getSize() > 0) {
            // This local questionIndex is the attempt's position and shadows the field, which
            // holds the page on screen.
            int questionIndex = attempts.indexOf(attempt);
            ArrayList<Object> choiceIds = new ArrayList<>(Arrays.asList(attempt.answers.getIds()));
            if (isAnswersBank(questionIndex)) {
                int[] blanksIds = {R.id.blank1_answers, R.id.blank2_answers, R.id.blank3_answers};
                for (int blankId : blanksIds) {
                    LinearLayout blankAnswers = (LinearLayout) questionContainerViews.get(questionIndex).findViewById(blankId);
                    // Selects every bank button whose tag is among the attempt's answer ids.
                    for (int i = 1; i < blankAnswers.getChildCount(); ++i)
                        if (choiceIds.contains(blankAnswers.getChildAt(i).getTag()))
                            blankAnswers.getChildAt(i).setSelected(true);
                }
            } else if (isNumericEntry(questionIndex)) {
                if (attempt.question.get().answer_type.getValue() == Question.AnswerType.Fraction.ordinal()) {
                    View fractionSection = questionContainerViews.get(questionIndex).findViewById(R.id.fraction_section);
                    fractionSection.setVisibility(View.VISIBLE);
                    final View minusSign = fractionSection.findViewById(R.id.fraction_minus_sign);
                    final EditText numerator = (EditText) fractionSection.findViewById(R.id.numerator);
                    final EditText denominator = (EditText) fractionSection.findViewById(R.id.denominator);
                    // The stored fraction is split on the slash: "-3/4" turns the sign on and
                    // fills 3 and 4.
                    String[] answerResults = attempt.open_answer.getValue().split("/");
                    setMinusSignEnable(minusSign, answerResults[0].contains("-"));
                    numerator.setText(answerResults[0].replace("-", ""));
                    denominator.setText(answerResults[1]);
                } else {
                    View discreteSection = questionContainerViews.get(questionIndex).findViewById(R.id.discrete_section);
                    discreteSection.setVisibility(View.VISIBLE);

                    Question.AnswerSymbol answerSymbol = Question.AnswerSymbol.values()[attempt.question.get().symbol.getValue()];
                    if (answerSymbol == Question.AnswerSymbol.Degree){
                        discreteSection.findViewById(R.id.degree_sign).setVisibility(View.VISIBLE);
                    } else if (answerSymbol == Question.AnswerSymbol.Dollar){
                        discreteSection.findViewById(R.id.dollar_sign).setVisibility(View.VISIBLE);
                    } else if (answerSymbol == Question.AnswerSymbol.Percentage){
                        discreteSection.findViewById(R.id.percentage_sign).setVisibility(View.VISIBLE);
                    }
                    EditText discreteEditText = (EditText) discreteSection.findViewById(R.id.discrete);
                    View minusSign = discreteSection.findViewById(R.id.discrete_minus_sign);
                    // The sign comes from any minus in the stored answer and the field gets the
                    // rest: "-3.0" shows 3.0 with the sign on.
                    setMinusSignEnable(minusSign, attempt.open_answer.getValue().contains("-"));
                    discreteEditText.setText(attempt.open_answer.getValue().replace("-", ""));
                }
            } else {
                for (Object choiceId : attempt.answers.getIds())
                    questionView.markAnswer((String) choiceId, true);

                // When the maximum number of answers is chosen, every unchosen choice is disabled,
                // as selectAnswer does during play.
                if (attempt.answers.getSize() == QuestionMeta.get(attempt.question.get()).max_selectable_answers.getValue()) {
                    List<Object> selectedChoices = Arrays.asList(attempt.answers.getIds());
                    for (Choice choice : choicesArrays.get(questionIndex))
                        if (!selectedChoices.contains(choice.getId().getValue()))
                            questionView.setDisabled(choice.getId().toString(), true);
                }
            }
        }

        // Each logged elimination for this question is applied to the page again, in log order.
        for (Elimination elimination : eliminations)
            if (elimination.question.getId().equals(attempt.question.getId()))
                questionView.eliminateAnswer(elimination.choice.toString().toString());
    }

    /**
     * Updates data in views to question by index
     *
     * @param offset offset of the new question from the current one
     */
    protected void setNextQuestion(int offset) {
        // Moves questionIndex by offset and refreshes everything tied to the current question. The
        // menu refresh is skipped until onCreateOptionsMenu has stored the menu.
        questionIndex += offset;

        if (actionBarMenu != null) {
            showTotalDuration(actionBarMenu);
            showIfBookmarked();
        }

        // The question left behind is questionIndex - offset; with offset 0 there is none, and -1
        // tells updateQuestionIndicator to mark nothing.
        int prevQuestionIndex = -1;
        if (offset != 0) {
            prevQuestionIndex = questionIndex - offset;
        }

        updateQuestionIndicator(questionIndex, prevQuestionIndex);

        if (offset != 0) updateXraySection();
        // A new clock starts for the new attempt; the old one stops on its next tick because
        // questionIndex no longer matches its attempt.
        promoteAttemptDurationClock(attempts.get(questionIndex));
        // updatePassageSection must run before showCurrentBigButton, which reads isPassageOpen for
        // this index.
        updatePassageSection();
        showCurrentBigButton();
    }

    /**
     * Hides all five bottom buttons, then shows at most one, checked in order: back-to-question
     * while a passage is open, show-bank while a bank is closed, hide-bank while a bank is open
     * and either not the last question or not fully answered, finish on the last question,
     * show-bank for a bank question, submit when swiping is off. With swiping on, submit is
     * INVISIBLE so it still takes its space.
     */
    protected void showCurrentBigButton() {
        findViewById(R.id.submit_button).setVisibility(View.GONE);
        findViewById(R.id.finish_practice_button).setVisibility(View.GONE);
        findViewById(R.id.show_button).setVisibility(View.GONE);
        findViewById(R.id.hide_button).setVisibility(View.GONE);
        findViewById(R.id.question_button).setVisibility(View.GONE);

        if (isPassageOpen[questionIndex]) {
            findViewById(R.id.question_button).setVisibility(View.VISIBLE);
        } else if (!isAnswersBankOpen[questionIndex] && isAnswersBank(questionIndex)) {
            findViewById(R.id.show_button).setVisibility(View.VISIBLE);
        } else if (isAnswersBankOpen[questionIndex] &&
                (questionIndex < questionViews.size() - 1 || !isAnswerBankQuestionSolved(questionIndex))) {
            findViewById(R.id.hide_button).setVisibility(View.VISIBLE);
        } else if (questionIndex == questionViews.size() - 1) {
            findViewById(R.id.finish_practice_button).setVisibility(View.VISIBLE);
        } else if (isAnswersBank(questionIndex)) {
            findViewById(R.id.show_button).setVisibility(View.VISIBLE);
        } else if (!isPracticeCanSwipe()) {
            findViewById(R.id.submit_button).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.submit_button).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A Blank1 bank needs one answer, Blank2 two and any other type three; the question counts as
     * solved once the attempt holds exactly that many ids, one per blank under the bank's click
     * rule.
     */
    private boolean isAnswerBankQuestionSolved(int index) {
        Attempt attempt = attempts.get(index);
        Question.QuestionType questionType =
                Question.QuestionType.values()[attempt.question.get().type.getValue()];
        int numCorrectChoices = questionType == Question.QuestionType.Blank1 ? 1 :
                questionType == Question.QuestionType.Blank2 ? 2 : 3;

        return isAnswersBank(index) && attempt.answers.getSize() == numCorrectChoices;
    }

    /**
     * A question with a passage keeps its last open state, or starts open when it has none yet; a
     * question without a passage is set to false.
     */
    protected void updatePassageSection() {
            isPassageOpen[questionIndex] = isHavePassage(questionIndex) &&
            (isPassageOpen[questionIndex] == null || isPassageOpen[questionIndex]);
    }

    /**
     * Updates current and last questions indicator in practice question progress
     *
     * @param questionIndex indicator of current question
     */
    protected void updateQuestionIndicator(int questionIndex, int prevQuestionIndex) {
        // Only the question left behind gets a status, answered or not from the is_answered value
        // finishAttempt set; the new index is only marked current.
        PracticeProgressBar questionsProgressBar = (PracticeProgressBar) findViewById(R.id.questions_progress);
        questionsProgressBar.setCurrentQuestion(questionIndex);
        if (prevQuestionIndex >= 0) {
            boolean isAnswered = attempts.get(prevQuestionIndex).is_answered.getValue();
            questionsProgressBar.setQuestionStatus(prevQuestionIndex, isAnswered);
        }
    }

    /**
     * Loads passage, add html containers to passage and passage numbering
     *
     * @param index of question for which need to load passage
     */
    protected void loadPassage(final int index) {
        // Renders the passage for one question once and reports readiness through
        // stopLoaderCallback, which marks the passage ready, moves a closed passage off screen and
        // tries to hide the loader.
        final LtgUtilities.LtgCallback stopLoaderCallback = new LtgUtilities.LtgCallback() {
            @Override
            public void done() {
                isPassageReady[index] = true;
                if (isHavePassage(index) && isPassageOpen[index] != null && !isPassageOpen[index]) {
                    View passageContainer = questionContainerViews.get(index).findViewById(R.id.passage_container);
                    Point size = new Point();
                    getWindowManager().getDefaultDisplay().getSize(size);
                    // A closed passage is moved right by the display width, where hidePassage
                    // leaves it.
                    passageContainer.setTranslationX(size.x);
                }
                tryStopLoader(index);
            }
        };

        // Three cases: already rendered, so only the callback runs; not rendered and the page
        // exists, so it is built now; otherwise the page is not built yet and this retries every
        // 50 ms.
        if (isPassageReady[index] != null && questionContainerViews.size() > index) {
            stopLoaderCallback.done();
        } else if (isPassageReady[index] == null && questionContainerViews.size() > index) {
            if (!isHavePassage(index)) {
                stopLoaderCallback.done();
            } else {
                final View container = questionContainerViews.get(index).findViewById(R.id.passage_container);
                container.setVisibility(View.VISIBLE);
                Question question = attempts.get(index).question.get();
                Passage passage = question.passage.get();
                String passageText = passage.body.getValue();
                String questionUuid = question.uuid.getValue();
                // Each highlight element tagged with this question's uuid is wrapped in a yellow
                // font tag. The greedy .* spans from the first opening tag to the last closing tag
                // on a line.
                Pattern pattern = Pattern.compile("<highlight-" + questionUuid + ".*>.*</highlight-" + questionUuid + ">");
                Matcher matcher = pattern.matcher(passageText);
                while (matcher.find()) {
                    String highlightText = matcher.group(0);
                    passageText = passageText.replace(highlightText, "<font color='#f9c24d'>" + highlightText + "</font>");
                }

                String passageIntro = passage.intro.getValue();
                // An intro is shown in italics above the passage only when it has text.
                if (passageIntro != null && !passageIntro.isEmpty()) {
                    container.findViewById(R.id.passage_intro).setVisibility(View.VISIBLE);
                    ((TextView) container.findViewById(R.id.passage_intro))
                            .setText(noTrailingwhiteLines(Html.fromHtml("<i>" + passageIntro + "</i><br>")));
                } else {
                    container.findViewById(R.id.passage_intro).setVisibility(View.GONE);
                }

                //regex for parsing <pair></pair>
                final String passages[] = passageText.split("<pair.*></pair>");
                // Splitting on an empty pair element gives two passages; only then are both titles
                // and the second container shown, and any other count shows the first part alone.
                container.findViewById(R.id.passage1_container).setVisibility(View.VISIBLE);
                ((TextView) container.findViewById(R.id.passage1_text)).setText(noTrailingwhiteLines(Html.fromHtml(passages[0].trim())));
                if (passages.length == 2) {
                    container.findViewById(R.id.passage1_title).setVisibility(View.VISIBLE);
                    container.findViewById(R.id.passage2_title).setVisibility(View.VISIBLE);
                    container.findViewById(R.id.passage2_container).setVisibility(View.VISIBLE);
                    ((TextView) container.findViewById(R.id.passage2_text)).setText(noTrailingwhiteLines(Html.fromHtml(passages[1].trim())));
                } else {
                    container.findViewById(R.id.passage1_title).setVisibility(View.GONE);
                    container.findViewById(R.id.passage2_title).setVisibility(View.GONE);
                    container.findViewById(R.id.passage2_container).setVisibility(View.GONE);
                }

                // Without line numbers the passage is ready now; with them, readiness waits for
                // the line-count passes below.
                if (!isPassageLines(index)) {
                    stopLoaderCallback.done();
                } else {
                    container.findViewById(R.id.passage1_text).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            addLinesNumbersToPassage(
                                    (TextView) container.findViewById(R.id.passage1_lines),
                                    (TextView) container.findViewById(R.id.passage1_text),
                                    1);

                            // Line labels are redrawn on every pass, but question line references
                            // are computed only once the count is positive and equal to the
                            // previous pass's count. Example: passes giving 0, 12, 12 proceed on
                            // the third.
                            final int numLines = ((TextView) container.findViewById(R.id.passage1_text)).getLineCount();
                            if (numLines > 0 && passageLineCount[index] != null && passageLineCount[index] == numLines) {
                                container.findViewById(R.id.passage1_text).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                addLinesNumbersToQuestion(index, passages[0], (TextView) container.findViewById(R.id.passage1_text), 1, stopLoaderCallback);
                                // Resetting the stored count lets the second passage run the same
                                // two-pass check.
                                passageLineCount[index] = null;
                                if (passages.length == 2) {
                                    final int startLine = numLines;
                                    container.findViewById(R.id.passage2_text).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @Override
                                        public void onGlobalLayout() {
                                            addLinesNumbersToPassage(
                                                    (TextView) container.findViewById(R.id.passage2_lines),
                                                    (TextView) container.findViewById(R.id.passage2_text),
                                                    startLine + 1);

                                            int numLines = ((TextView) container.findViewById(R.id.passage2_text)).getLineCount();
                                            if (numLines > 0 && passageLineCount[index] != null && passageLineCount[index] == numLines) {
                                                container.findViewById(R.id.passage2_text).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                                // stopLoaderCallback runs after each passage's
                                                // references; tryStopLoader hides the loader only
                                                // once every readiness flag holds.
                                                addLinesNumbersToQuestion(
                                                        index,
                                                        passages[1],
                                                        (TextView) container.findViewById(R.id.passage2_text),
                                                        startLine + 1,
                                                        stopLoaderCallback);
                                            } else {
                                                passageLineCount[index] = numLines;
                                            }
                                        }
                                    });
                                }
                            } else {
                                passageLineCount[index] = numLines;
                            }
                        }
                    });
                }
            }
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadPassage(index);
                }
            }, 50);
        }
    }

    private void addLinesNumbersToPassage(TextView passageLines, TextView passageText, int startLine) {
        passageLines.setVisibility(View.VISIBLE);
        String passage2LinesText = "<p>";
        int lineCount = passageText.getLineCount();
        for (int i = startLine; i <= startLine + lineCount - 1; ++i) {
            if(i % 5 == 0) {
                passage2LinesText += "Line " + i;
            }
            passage2LinesText += "<br>";
        }
        passageLines.setText(noTrailingwhiteLines(Html.fromHtml(passage2LinesText)));
    }

    private CharSequence noTrailingwhiteLines(CharSequence text) {
        // Strips the trailing newlines that Html.fromHtml leaves after closing tags and breaks.
        // Text made only of newlines becomes empty.
        while (text.length() > 0 && text.charAt(text.length() - 1) == '\n') {
            text = text.subSequence(0, text.length() - 1);
        }
        return text;
    }

    protected void addLinesNumbersToQuestion(final int index, final String passageText,
                                             final TextView passageTextView ,
                                             final int startLine, final LtgUtilities.LtgCallback callback) {
        questionViews.get(index).isReady(new LtgUtilities.LtgCallback() {
            @Override
            public void done() {
                Question currentQuestion = attempts.get(index).question.get();
                String questionUuid = currentQuestion.uuid.getValue();
                // Both associated-text tags become the uuid itself, so the markers survive the
                // conversion to plain text. start is the opening marker's index, which equals
                // where the text begins in the shown passage; end subtracts one marker length from
                // the closing marker's index, giving where it ends.
                String fixedPassage = passageText
                        .replaceAll("<associated[Tt]ext-" + questionUuid + ">", questionUuid)
                        .replaceAll("</associated[Tt]ext-" + questionUuid + ">", questionUuid);
                fixedPassage = Html.fromHtml(fixedPassage).toString();
                int start = fixedPassage.indexOf(questionUuid);
                int end = fixedPassage.lastIndexOf(questionUuid) - questionUuid.length();
                // Nothing is sent when either marker is missing or both positions coincide; the
                // callback still runs.
                if (start >= 0 && end >= 0 && start != end) {
                    String lineText = "";
                    for (int i = 0; i < passageTextView.getLineCount(); ++i) {
                        int lineStartChar = passageTextView.getLayout().getLineStart(i);
                        int lineEndChar = passageTextView.getLayout().getLineEnd(i);
                        if (start >= lineStartChar && end <= lineEndChar) {
                            lineText = "line " + (startLine + i);
                            break;
                        } else if (start >= lineStartChar && start <= lineEndChar) {
                            lineText = "lines " + (startLine + i);
                        } else if (end <= lineEndChar && end >= lineStartChar) {
                            lineText += "-" + (startLine + i);
                            break;
                        }
                    }
                    questionViews.get(index).runJsFunction("setLinesText('" + lineText + "')");
                }
                callback.done();
            }
        });
    }

    /**
     * Animates hiding passage container
     */
    public void hidePassage(View view) {
        // Slides the open passage right by the display width over 600 ms; at the end the animation
        // is cleared and a real translation set, so the container stays off screen. The bottom
        // button switches first, since isPassageOpen is already false.
        if (isPassageOpen[questionIndex] != null && isPassageOpen[questionIndex]) {
            isPassageOpen[questionIndex] = false;
            final View passageContainer = questionContainerViews.get(questionIndex).findViewById(R.id.passage_container);
            showCurrentBigButton();
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
            TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, size.x,
                    Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
            animation.setDuration(600);
            animation.setFillAfter(true);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    passageContainer.clearAnimation();
                    passageContainer.setTranslationX(size.x);
                }
            });
            passageContainer.startAnimation(animation);
        }
    }

    /**
     * Animates showing passage container
     */
    protected void showPassage() {
        // Expects the flag to be set, as updatePassageSection does on each question change. The
        // passage sits one display width to the right, so animating by minus that width brings it
        // back, and 0 is then set as the real translation.
        if (!isPassageOpen[questionIndex]) {
            isPassageOpen[questionIndex] = true;
            final View passageContainer = questionContainerViews.get(questionIndex).findViewById(R.id.passage_container);
            showCurrentBigButton();
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
            TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, -size.x,
                    Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
            animation.setDuration(600);
            animation.setFillAfter(true);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    passageContainer.findViewById(R.id.passage_container).clearAnimation();
                    passageContainer.findViewById(R.id.passage_container).setTranslationX(0);
                }
            });
            passageContainer.findViewById(R.id.passage_container).startAnimation(animation);
        }
    }

    /**
     * The bank slides up and only then pads the web view by getAnswerBankPaddingRequest, which
     * reads the bank's laid-out height.
     */
    public void showAnswersBank(View view) {
        if (!isAnswersBankOpen[questionIndex]) {
            isAnswersBankOpen[questionIndex] = true;
            final View answerBank = questionContainerViews.get(questionIndex).findViewById(R.id.answers_bank);
            LtgUtilities.showFromBottom(answerBank, new LtgUtilities.LtgCallback() {
                @Override
                public void done() {
                    questionViews.get(questionIndex).setPadding(getAnswerBankPaddingRequest(questionIndex));
                }
            });
            showCurrentBigButton();
        }
    }

    /**
     * Slides the bank down and removes the web view's padding once the animation is done.
     */
    public void hideAnswersBank(View view) {
        if (isAnswersBankOpen[questionIndex]) {
            isAnswersBankOpen[questionIndex] = false;
            final View answerBank = questionContainerViews.get(questionIndex).findViewById(R.id.answers_bank);
            LtgUtilities.hideToBottom(answerBank, new LtgUtilities.LtgCallback() {
                @Override
                public void done() {
                    questionViews.get(questionIndex).setPadding(0);
                }
            });
            showCurrentBigButton();
        }
    }

    /**
     * Pads only as much as the bank overlaps the question: bank height plus web view height minus
     * page height, kept between 0 and the bank height, then divided by
     * LtgUtilities.convertToPixels(1f). Example: bank 300, text 900 and page 1000 give 200, and if
     * that divisor is 2, setPadding gets 100.
     */
    protected int getAnswerBankPaddingRequest(int index) {
        int answerBankHeight = questionContainerViews.get(index).findViewById(R.id.answers_bank).getHeight();
        int questionTextHeight = questionViews.get(index).getWebView().getHeight();
        int questionViewHeight = questionContainerViews.get(index).getHeight();
        int paddingRequest = (answerBankHeight + questionTextHeight - questionViewHeight);
        if (paddingRequest < 0) paddingRequest = 0;
        if (paddingRequest > answerBankHeight) paddingRequest = answerBankHeight;
        return paddingRequest / LtgUtilities.convertToPixels(1f);
    }

    /**
     * Enables or disables the x-ray button after change of question, depending on whether
     * the current question has keywords
     *
     * @see com.EvmeVan.ui.practice.XrayFragment#haveKeyword(int)
     */
    protected void updateXraySection() {
        if (xrayFragment.haveKeyword(questionIndex)) {
            enableButton(R.id.xray_button);
        } else {
            disableButton(R.id.xray_button);
        }
    }

    /**
     * Pausing stops the duration clock from counting and pauses every question web view.
     */
    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
        if (questionViews != null) {
            for (QuestionView view : questionViews) {
                if (view != null && view.getWebView() != null) view.getWebView().onPause();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The clock resumes only when the end dialog is not showing; otherwise the dialog's
        // dismiss listener resumes it.
        if (endDialog != null && !endDialog.isShowing()) {
            isPaused = false;
        }
        if (questionViews != null) {
            for (QuestionView view : questionViews) {
                if (view != null && view.getWebView() != null) view.getWebView().onResume();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Bookmark changes made on this screen are flushed when it is destroyed.
        BookmarkedQuestion.table.flush();
    }

    @Override
    public void onBackPressed() {
        // Back first opens the end dialog; a back press while it shows falls through to the
        // default handling.
        if (endDialog != null && !endDialog.isShowing())
            endDialog.show((View) findViewById(android.R.id.home).getParent());
        else
            super.onBackPressed();
    }

    /**
     * Only acts when swiping is off. Disabling is immediate, while enabling is posted to the
     * handler and runs after the current message.
     */
    protected void allowSubmit(boolean isEnabled) {
        if (!isPracticeCanSwipe()) {
            if (!isEnabled) {
                findViewById(R.id.submit_button).setEnabled(false);
                findViewById(R.id.finish_practice_button).setEnabled(false);
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.submit_button).setEnabled(true);
                        findViewById(R.id.finish_practice_button).setEnabled(true);
                    }
                });
            }
        }
    }

    /**
     * Finishes the current attempt before moving the pager, whose page listener then calls
     * setNextQuestion; the x-ray panel closes for the new question.
     */
    public void submitClick(View view) {
        allowSubmit(false);
        updateBeforeGoNextQuestion(questionIndex);
        finishAttempt(attempts.get(questionIndex));
        ((LtgViewPager) findViewById(R.id.practice_questions_pager)).setCurrentItem(questionIndex + 1);
        if (xrayFragment != null) xrayFragment.close();
    }

    /**
     * Runs only once per activity. Attempts never finished (is_answered still null) and the
     * current one are graded on a thread-pool worker and saved with updateUserProgress; the recap
     * opens after the loader dialog is dismissed, or at once when there is none.
     */
    public void finishPractice(View view) {
        if (!isPracticeFinished) {
            isPracticeFinished = true;
            updateBeforeGoNextQuestion(questionIndex);
            showCalculatingDialog();

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    for (int i = 0; i < attempts.size(); ++i) {
                        Attempt currentAttempt = attempts.get(i);
                        // The current attempt is graded again so answers changed since the last
                        // move count.
                        if (currentAttempt.is_answered.getValue() == null || i == questionIndex)
                            finishAttempt(currentAttempt);
                    }
                    updateUserProgress();
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    if (calculatingLoader != null) {
                        calculatingLoader.dismiss(true, new LoaderDialog.LoaderDialogListener() {
                            @Override
                            public void onDismissed() {
                                goToNextPage();
                            }
                        });
                    } else {
                        goToNextPage();
                    }

                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Shows dialog until calculating score
     */
    protected void showCalculatingDialog() {
        calculatingLoader = LoaderDialog.newInstance(getResources().getString(R.string.calculating));
        calculatingLoader.show(getSupportFragmentManager(), "calculate practice score");
    }

    /**
     * Finishes attempt by setting its date and checking whether the user's answer is correct
     *
     * @param attempt will be finish
     */
    protected void finishAttempt(Attempt attempt) {
        // Grades in three independent steps, each of which marks the attempt answered when it
        // applies: a single answer, a list of answers, and a numeric open answer. If none applies
        // the attempt is skipped, and it is marked incorrect only when the skip resource says so.
        boolean isSkipped = true;

        attempt.client_creation_date.set(LtgUtilities.getUtcDate());
        attempt.is_not_sure.set(false);

        // A single answer takes its correctness straight from the chosen Choice.
        if (attempt.answer.getId() != null) {
            attempt.is_correct.set(attempt.answer.get().is_correct.getValue());
            isSkipped = false;
        }

        Question question = attempt.question.get();

        // Bank and multi-select answers are correct only when the chosen ids equal the correct ids
        // exactly: one missing correct choice or one extra wrong choice fails. Other types take
        // the first listed answer's correctness.
        if (attempt.answers.getSize() > 0) {
            if (isAnswersBank(question) ||
                    question.type.getValue() == Question.QuestionType.MultipleChoiceSelectOneOrMore.ordinal()) {
                ArrayList<Choice> choices = choicesArrays.get(attempts.indexOf(attempt));
                List<Object> selectedChoicesIds = Arrays.asList(attempt.answers.getIds());
                attempt.is_correct.set(true);

                for (Choice choice : choices)
                    if ((choice.is_correct.getValue() && !selectedChoicesIds.contains(choice.getId().getValue())) ||
                            (!choice.is_correct.getValue() && selectedChoicesIds.contains(choice.getId().getValue()))) {
                        attempt.is_correct.set(false);
                        break;
                    }
            } else {
                attempt.is_correct.set(attempt.answers.getAll().get(0).is_correct.getValue());
            }
            isSkipped = false;
        }

        // A lone minus sign is no answer, like an empty field.
        if (isNumericEntry(question) && !TextUtils.isEmpty(attempt.open_answer.getValue()) && !attempt.open_answer.getValue().equals("-")) {
            Question.AnswerType answerType = Question.AnswerType.values()[question.answer_type.getValue()];
            // A fraction is graded only when both its parts have digits, and it is graded by value:
            // "2/4" matches "1/2" because both parse to 0.5. The minus sign sits on the numerator.
            if (answerType == Question.AnswerType.Fraction && attempt.open_answer.getValue().matches("-?\\d+/\\d+")) {
                String[] questionAnswerArray = question.answer.getValue().split("/");
                String[] attemptAnswerArray = attempt.open_answer.getValue().split("/");
                Double questionAnswer = Double.parseDouble(questionAnswerArray[0]) /
                        Double.parseDouble(questionAnswerArray[1]);
                Double attemptAnswer = Double.parseDouble(attemptAnswerArray[0]) /
                        Double.parseDouble(attemptAnswerArray[1]);
                attempt.is_correct.set(questionAnswer.equals(attemptAnswer));
                isSkipped = false;
            } else if (answerType == Question.AnswerType.Discrete) {
                // Discrete answers compare as doubles, so a stored "3.0" matches a question answer
                // of "3".
                Double questionAnswer = Double.parseDouble(question.answer.getValue());
                Double attemptAnswer = Double.parseDouble(attempt.open_answer.getValue());
                attempt.is_correct.set(questionAnswer.equals(attemptAnswer));
                isSkipped = false;
            }
        }

        // A skipped attempt gets is_answered false, which differs from the null of an attempt
        // never finished; finishPractice uses that null to find unfinished attempts.
        if (isSkipped) {
            attempt.is_answered.set(false);
            if (getResources().getBoolean(R.bool.ltg_property_skip_is_incorrect))
                attempt.is_correct.set(false);
        } else {
            attempt.is_answered.set(true);
            // An answered attempt gets at least 1 second, so a quick answer still shows a nonzero
            // duration.
            if (attempt.duration.getValue() == 0) {
                attempt.duration.set(1);
            }
        }
    }

    /**
     * Recursive increase the duration of the current attempt once a second
     *
     * @param attempt increasing duration attempt
     */
    protected void promoteAttemptDurationClock(final Attempt attempt) {
        // Each tick reschedules itself while the practice runs and this attempt is current. A
        // second is counted only after the countdown, while not paused and with the question fully
        // loaded; it is added to the attempt and taken from the remaining total.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isPracticeFinished && questionIndex == attempts.indexOf(attempt)) {
                    if (isCountdownFinished() && !isPaused && isQuestionReady(questionIndex)) {
                        int newDuration = attempt.duration.getValue() + 1;
                        attempt.duration.set(newDuration);
                        --totalDurationRemained;
                        showTotalDuration(actionBarMenu);
                    }
                    promoteAttemptDurationClock(attempt);
                }
            }
        }, 1000);
    }

    protected boolean isQuestionReady(int index) {
        // A question is ready when its web view, MathJax typesetting and passage are all done; a
        // null flag counts as not ready.
        return questionViews.get(index).isReady() && isMathJaxReady[index] != null && isMathJaxReady[index] &&
                isPassageReady[index] != null && isPassageReady[index];
    }

    protected void goToNextPage() {
        // The recap screen gets the session uuid shared by the attempts, and this activity closes.
        Intent intent = new Intent(this, PracticeRecapActivity.class);
        intent.putExtra("extra_session_uuid", attempts.get(0).source_session_uuid.getValue());
        startActivity(intent);
        finish();
    }

    /**
     * Runs on the background worker from finishPractice: attempts are added and flushed,
     * eliminations are added, then the user's progress is updated from the attempts.
     */
    protected void updateUserProgress() {
        Attempt.table.addAll(attempts);
        Attempt.table.flush();
        Elimination.table.addAll(eliminations, false);

        getUserProgress().update(attempts);
    }

    /**
     * Builds the dialog with resume, quit and submit buttons whose width comes from
     * convertToPixels(120). Showing it dims the screen and pauses the clock; dismissing it
     * restores both.
     */
    protected void initEndDialog() {
        endDialog = new SelectorDialog(this);
        int buttonWidth = LtgUtilities.convertToPixels(120);

        Button resumeButton = endDialog.createDailogButton();
        resumeButton.getLayoutParams().width = buttonWidth;
        resumeButton.setText(getResources().getString(R.string.resume_practice));
        resumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endDialog.dismiss();
            }
        });

        Button quitButton = endDialog.createDailogButton();
        quitButton.getLayoutParams().width = buttonWidth;
        quitButton.setText(getResources().getString(R.string.quit_practice));
        quitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The quit button disables itself first, so a second tap cannot run quit again.
                v.setEnabled(false);
                endDialog.dismiss();
                sendEndQuiteEvent();
                quitPractice();
            }
        });

        Button submitButton = endDialog.createDailogButton();
        submitButton.getLayoutParams().width = buttonWidth;
        submitButton.setText(getResources().getString(R.string.submit));
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endDialog.dismiss();
                sendEndSubmitEvent();
                // finishPractice ignores repeated calls, so this button needs no guard of its own.
                finishPractice(v);
            }
        });

        endDialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                endDialog.lightForground();
                isPaused = false;
            }
        });

        endDialog.setOnShowListener(new SelectorDialog.OnShowListener() {
            @Override
            public void onShow() {
                endDialog.darkForground();
                isPaused = true;
            }
        });
    }

    protected void sendEndSubmitEvent() {
        new AnalyticsEvent("Questions Buttons").set("Button Type", "Submit Set").send();
    }

    protected void sendEndQuiteEvent() {
        new AnalyticsEvent("Questions Buttons").set("Button Type", "Quit Set").send();
    }

    protected void quitPractice() {
        finish();
    }

    /**
     * Formats the absolute remaining seconds as minutes and seconds with two digits each: 75 gives
     * "01:15" and 6000 gives "100:00". Over time, -75 also gives "01:15", and the same text is
     * drawn in red as the item's icon.
     */
    protected void showTotalDuration(Menu menu) {
        int absTotalDurationRemained = Math.abs(totalDurationRemained);
        String durationString = (String.format("%02d", absTotalDurationRemained / 60) + ":"
                + String.format("%02d", absTotalDurationRemained % 60));
        menu.findItem(R.id.practice_duration).setTitle(durationString);
        if (totalDurationRemained < 0) {
            TextDrawable textDrawable = new TextDrawable();
            textDrawable.setMargins(LtgUtilities.convertToPixels(-2), LtgUtilities.convertToPixels(7));
            textDrawable.setText(durationString);
            textDrawable.setSize(LtgUtilities.convertToPixels(18));
            textDrawable.setColor(getResources().getColor(R.color.red));
            menu.findItem(R.id.practice_duration).setIcon(textDrawable);
        }
    }

    /**
     * The checked state mirrors whether a bookmark row exists for the current question, since
     * onOptionsItemSelected toggles on it.
     */
    protected void showIfBookmarked() {
        Question currentQuestion = attempts.get(questionIndex).question.get();
        boolean bookmarked = BookmarkedQuestion.table.getBy(currentQuestion).size() != 0;
        if (bookmarked) {
            actionBarMenu.findItem(R.id.bookmark).setIcon(bookmarkChosen);
        } else {
            actionBarMenu.findItem(R.id.bookmark).setIcon(bookmark);
        }
        actionBarMenu.findItem(R.id.bookmark).setChecked(bookmarked);
    }

    /**
     * Reuses the first existing row for the question and marks it bookmarked again, or adds a new
     * one; both stamp the time and device id before saving.
     */
    public void bookmarkQuestion() {
        Question currentQuestion = attempts.get(questionIndex).question.get();
        ArrayList<BookmarkedQuestion> bookmarkedQuestions = BookmarkedQuestion.table.getBy(currentQuestion);

        if (bookmarkedQuestions.size() > 0) {
            BookmarkedQuestion bookmarkedQuestion = bookmarkedQuestions.get(0);
            bookmarkedQuestion.is_bookmarked.set(true);
            bookmarkedQuestion.client_creation_date.set(LtgUtilities.getUtcDate());
            bookmarkedQuestion.device_uuid.set(LtgApp.ANDROID_UID);
            BookmarkedQuestion.table.save(bookmarkedQuestion);
        } else {
            BookmarkedQuestion bookmarkedQuestion = new BookmarkedQuestion(currentQuestion);
            bookmarkedQuestion.is_bookmarked.set(true);
            bookmarkedQuestion.client_creation_date.set(LtgUtilities.getUtcDate());
            bookmarkedQuestion.device_uuid.set(LtgApp.ANDROID_UID);
            BookmarkedQuestion.table.add(bookmarkedQuestion);
        }

        Toast.makeText(this, getResources().getString(R.string.adding_to_bookmarks), Toast.LENGTH_SHORT).show();
        new AnalyticsEvent("Questions Buttons").set("Button Type", "Bookmark").send();
    }

    /**
     * The row is kept with is_bookmarked false rather than removed; nothing is saved when no row
     * exists, but the event is still sent.
     */
    public void  unbookmarkQuestion() {
        Question currentQuestion = attempts.get(questionIndex).question.get();
        ArrayList<BookmarkedQuestion> bookmarkedQuestions = BookmarkedQuestion.table.getBy(currentQuestion);

        if (bookmarkedQuestions.size() > 0) {
            BookmarkedQuestion bookmarkedQuestion = bookmarkedQuestions.get(0);
            bookmarkedQuestion.is_bookmarked.set(false);
            bookmarkedQuestion.client_creation_date.set(LtgUtilities.getUtcDate());
            bookmarkedQuestion.device_uuid.set(LtgApp.ANDROID_UID);
            BookmarkedQuestion.table.save(bookmarkedQuestion);
        }
        new AnalyticsEvent("Questions Buttons").set("Button Type", "Unbookmark").send();
    }

    /**
     * Looks up the text and icon children inside the given view and greys them; enableButton does
     * the same with the darker grey.
     */
    protected void disableButton(int resourceId) {
        findViewById(resourceId).setEnabled(false);
        ((TextView) findViewById(resourceId).findViewById(R.id.xray_button_text)).setTextColor(getResources().getColor(R.color.light_gray));
        ((ImageView) findViewById(resourceId).findViewById(R.id.xray_button_icon)).setColorFilter(getResources().getColor(R.color.light_gray));
    }

    protected void enableButton(int resourceId) {
        findViewById(resourceId).setEnabled(true);
        ((TextView) findViewById(resourceId).findViewById(R.id.xray_button_text)).setTextColor(getResources().getColor(R.color.gray));
        ((ImageView) findViewById(resourceId).findViewById(R.id.xray_button_icon)).setColorFilter(getResources().getColor(R.color.gray));
    }

    /**
     * Colours the x-ray button's text with the primary colour and clears its icon filter.
     */
    protected void setSelectedButton(int resourceId) {
        ((TextView) findViewById(R.id.xray_button_text)).setTextColor(getResources().getColor(R.color.primary));
        ((ImageView) findViewById(R.id.xray_button_icon)).setColorFilter(Color.TRANSPARENT);
    }

    /**
     * Hides the page loader once isQuestionReady holds; the first question to get there starts the
     * practice tips.
     */
    protected void tryStopLoader(final int index) {
        if (isQuestionReady(index)) {
            questionContainerViews.get(index).findViewById(R.id.question_loader).setVisibility(View.GONE);
            if (!isPracticeStart) {
                isPracticeStart = true;
                onPracticeStart();
            }
        }
    }

    /**
     * Shows at most one tip: the swipe tip if unseen and swiping is on, else the elimination tip
     * if unseen and the current question has no answers bank.
     */
    protected void onPracticeStart() {
        isSwipePopupShown = getLocalStorage().getBoolean("swipe_show_popup");
        boolean isEliminationsPopupShown = getLocalStorage().getBoolean("eliminations_show_popup");
        if (!isSwipePopupShown && isPracticeCanSwipe()) {
            showSwipePopup();
        } else if (!isEliminationsPopupShown && !isAnswersBank(questionIndex)) {
            showEliminationPopup();
        }
    }

    protected void startLoader(int index) {
        // Does nothing for an index whose page does not exist yet.
        if (questionContainerViews.size() > index)
            questionContainerViews.get(index).findViewById(R.id.question_loader).setVisibility(View.VISIBLE);
    }

    protected boolean isHavePassage(int index) {
        return isHavePassage(attempts.get(index).question.get());
    }

    /**
     * A passage counts only when it has a non-blank body; SelectInPassage questions are excluded,
     * as their text is shown by initSelectInPassage instead.
     */
    protected boolean isHavePassage(Question question) {
        Question.QuestionType questionType = Question.QuestionType.values()[question.type.getValue()];
        return question.passage.getValue() != null &&
                !TextUtils.isEmpty(question.passage.get().body.getValue().trim()) &&
                questionType != Question.QuestionType.SelectInPassage;
    }

    protected boolean isPassageLines(int index) {
        return isPassageLines(attempts.get(index).question.get());
    }

    protected boolean isPassageLines(Question question) {
        return question.passage.getValue() != null && question.passage.get().is_line_numbers.getValue();
    }

    protected boolean isAnswersBank(int index) {
        return isAnswersBank(attempts.get(index).question.get());
    }

    /**
     * Answers-bank questions are the three blank types; initAnswersBank and
     * isAnswerBankQuestionSolved size their blanks from the same types.
     */
    protected boolean isAnswersBank(Question question) {
        Question.QuestionType questionType = Question.QuestionType.values()[question.type.getValue()];
        return questionType == Question.QuestionType.Blank1 ||
                questionType == Question.QuestionType.Blank2 ||
                questionType == Question.QuestionType.Blank3;
    }

    protected boolean isNumericEntry(int index) {
        return isNumericEntry(attempts.get(index).question.get());
    }

    protected boolean isNumericEntry(Question question) {
        return question.type.getValue() == Question.QuestionType.NumericEntry.ordinal();
    }

    protected boolean isSelectInPassage(int index) {
        return isSelectInPassage(attempts.get(index).question.get());
    }

    protected boolean isSelectInPassage(Question question) {
        return question.type.getValue() == Question.QuestionType.SelectInPassage.ordinal();
    }


    /**
     * Adapter for question view pager
     */
    public class QuestionViewPagerAdapter extends PagerAdapter {
        /**
         * Pages are the prebuilt containers in questionContainerViews; instantiating adds the same
         * view back and destroying only detaches it, so a page keeps its state when it leaves the
         * pager.
         */
        @Override
        public int getCount() {
            return questionViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            View questionView = questionContainerViews.get(position);
            collection.addView(questionView, 0);
            return questionView;
        }

        @Override
        public void setPrimaryItem(View container, int position, Object object) {
            // Called with the page on screen on each primary-item update.
            questionViews.get(position).getWebView().applyAfterMoveFix();
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Returning null means the adapter saves no state; pages come from questionContainerViews
         * each time.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    /**
     * Bridge from one question's page to the activity, bound at creation to that question's index.
     */
    public class QuestionJsInterface implements QuestionView.IQuestionsJsInterface {
        protected int index;

        public QuestionJsInterface(int index) {
            this.index = index;
        }

        @Override
        public void startSwipeAnswer() {
        }

        @Override
        public void endSwipeAnswer() {
        }

        /**
         * Scrolling of the page's scroller is turned off when a long press starts and back on when
         * it ends.
         */
        @Override
        public void startLongPress() {
            ((LtgScrollView) questionContainerViews.get(index).findViewById(R.id.question_scroller)).setScrollingEnabled(false);
        }

        @Override
        public void endLongPress() {
            ((LtgScrollView) questionContainerViews.get(index).findViewById(R.id.question_scroller)).setScrollingEnabled(true);
        }

        @Override
        public void showMessage(String message) {
            // Messages from the page are only logged, tagged with the question index.
            Log.e("LTG", "JavaScript message (question - " + index + "): " + message);
        }

        /**
         * Three modes. Multi-select toggles the choice: removing re-enables all choices, adding
         * disables the rest once the maximum is reached, and submit is allowed while any is
         * chosen. With the practice_attempt_answers resource on, a choice replaces the one in the
         * answers list; otherwise it goes into the single answer field. Choosing the same single
         * choice again changes nothing.
         */
        @Override
        public void selectAnswer(String choiceId) {
            Attempt currentAttempt = attempts.get(index);
            Question question = currentAttempt.question.get();
            QuestionView currentQuestionView = questionViews.get(index);
            Question.QuestionType questionType =
                    Question.QuestionType.values()[question.type.getValue()];
            if (questionType == Question.QuestionType.MultipleChoiceSelectOneOrMore) {
                ArrayList<Choice> choices = choicesArrays.get(index);
                if (currentAttempt.answers.getSize() > 0 && Arrays.asList(currentAttempt.answers.getIds()).contains(choiceId)) {
                    currentQuestionView.markAnswer(choiceId, false);
                    currentAttempt.answers.removeId(choiceId);
                    for (Choice choice : choices)
                        currentQuestionView.setDisabled(choice.getId().toString(), false);
                } else {
                    int maxSelectable = QuestionMeta.get(question).max_selectable_answers.getValue();
                    currentAttempt.answers.addId(choiceId);
                    currentQuestionView.markAnswer(choiceId, true);
                    if (currentAttempt.answers.getSize() == maxSelectable) {
                        List<Object> selectedChoices = Arrays.asList(currentAttempt.answers.getIds());
                        for (Choice choice : choices)
                            if (!selectedChoices.contains(choice.getId().getValue()))
                                currentQuestionView.setDisabled(choice.getId().toString(), true);
                    }
                }
                allowSubmit(currentAttempt.answers.getSize() > 0);
            } else if (LtgApp.getInstance().getResources().getBoolean(R.bool.ltg_property_practice_attempt_answers)) {
                String prevChoiceId = currentAttempt.answers.getSize() > 0 ? (String) currentAttempt.answers.getIds()[0] : null;
                if (prevChoiceId == null || !prevChoiceId.equals(choiceId)) {
                    currentAttempt.answers.setId(choiceId);
                    currentQuestionView.markAnswer(prevChoiceId, false);
                    currentQuestionView.markAnswer(choiceId, true);
                    allowSubmit(true);
                }
            } else {
                String prevChoiceId = (String) currentAttempt.answer.getId();
                if (prevChoiceId == null || !prevChoiceId.equals(choiceId)) {
                    currentAttempt.answer.setId(choiceId);
                    currentQuestionView.markAnswer(prevChoiceId, false);
                    currentQuestionView.markAnswer(choiceId, true);
                    allowSubmit(true);
                }
            }
        }

        @Override
        public void mathjaxMessage(String message) {
            // begin marks MathJax busy, end marks it done and tries to hide the loader 300 ms
            // later.
            if (message.toLowerCase(Locale.ENGLISH).equals("begin")) {
                isMathJaxReady[index] = false;
            } else if (message.toLowerCase(Locale.ENGLISH).equals("end")) {
                isMathJaxReady[index] = true;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tryStopLoader(index);
                    }
                }, 300);
            }
        }

        /**
         * Logs the elimination with the session uuid and the seconds already spent on the attempt,
         * and shows the un-elimination tip when not yet seen.
         */
        @Override
        public void eliminateAnswer(final String choiceId) {
            Attempt currentAttempt = attempts.get(index);
            String sessionUuid = currentAttempt.source_session_uuid.getValue();
            Question question = currentAttempt.question.get();
            int time = currentAttempt.duration.getValue();
            Elimination elimination = new Elimination(question);
            elimination.sessionUuid.set(sessionUuid);
            elimination.isReinstate.set(false);
            elimination.choice.setId(choiceId);
            elimination.time.set(time);
            eliminations.add(elimination);
            if (!getLocalStorage().getBoolean("un_eliminations_show_popup")) showUnEliminationPopup();
        }

        /**
         * A reinstate is logged as a new elimination entry whose isReinstate is then set, so the
         * log keeps both events in order.
         */
        @Override
        public void reinstateAnswer(String answer) {
            eliminateAnswer(answer);
            eliminations.get(eliminations.size() - 1).isReinstate.set(true);
        }

        @Override
        public void goToPassage() {
            // showPassage animates views, so it is posted to the handler created with the activity
            // rather than run on the calling thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showPassage();
                }
            });
        }

        @Override
        public void goToFlashcards() {
        }
    }
}
