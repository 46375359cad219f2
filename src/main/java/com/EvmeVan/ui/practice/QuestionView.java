/*
 * Builds a question as an HTML page inside a WebView and connects that page's JavaScript to the
 * app. createQuestionHtml fills a shared template in a fixed order of steps, each filling its own
 * placeholders, and subclasses change the output by overriding single steps. While the choices are
 * built, choiceIdList records each choice id at its position on the page, so indexes sent from the
 * page map back to ids and ids sent to the page map back to indexes. isLoaded tracks the load,
 * which load starts, the page-finished event completes and clear resets. Native calls into the
 * page run as javascript: URLs on the WebView's thread.
 */
package com.EvmeVan.ui.practice;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Choice;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.content.QuestionMeta;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.ui.view.LtgWebView;
import com.EvmeVan.util.LtgUtilities;

import java.util.ArrayList;

public class QuestionView {
    private LtgWebView questionWebView;
    /**
     * The position in this list is the index used in page element ids and in JS calls, for example
     * answer-0 for the first entry.
     */
    private ArrayList<String> choiceIdList = new ArrayList<String>();
    private boolean isEliminable = false;
    /**
     * Three states: null means not loaded or cleared, false means loading, and true means the page
     * has finished.
     */
    private Boolean isLoaded;

    protected Question question;
    protected Attempt attempt;
    private IQuestionsJsInterface questionJsInterface;

    /**
     * Static, so each template is read from assets once and then shared by every view.
     */
    private static String questionTemplate = null;
    private static String questionAnswerTemplate = null;

    public void setEliminable(boolean eliminable) {
        isEliminable = eliminable;
    }

    public boolean isReady(){
        return (isLoaded != null && isLoaded);
    }
    public boolean isLoading(){
        return (isLoaded != null && !isLoaded);
    }

    /**
     * Polls every 100 ms on the current thread's Handler until the page is ready, then calls done
     * once; it keeps polling for as long as the page is not ready.
     */
    public void isReady(final LtgUtilities.LtgCallback callback) {
        if(isReady())
            callback.done();
        else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isReady(callback);
                }
            }, 100);
        }
    }
    public LtgWebView getWebView(){
        return questionWebView;
    }

    /**
     * JavaScript must be enabled for the template's scripts, and QuestionInterface is exposed to
     * them as the global object "Android".
     */
    @SuppressLint("SetJavaScriptEnabled")
    public QuestionView(Question question, Attempt attempt) {
        this.question = question;
        this.attempt = attempt;

        questionWebView = new LtgWebView(LtgApp.getInstance());
        questionWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        WebSettings questionWebSettings = questionWebView.getSettings();
        questionWebSettings.setJavaScriptEnabled(true);
        questionWebView.addJavascriptInterface(new QuestionInterface(), "Android");
    }

    public QuestionView(Question question) {
        this(question, null);
    }

    /**
     * Runs only when isLoaded is null, so repeated calls while loading or after loading do
     * nothing, and their callbacks are never called.
     */
    public void load(final LtgUtilities.LtgCallback callback) {
        if(isLoaded == null) {
            isLoaded = false;

            String questionHtml = createQuestionHtml();
            // The asset base URL lets relative paths in the template resolve to files in the app's
            // assets.
            questionWebView.loadDataWithBaseURL("file:///android_asset/", questionHtml, "text/html", null, null);

            questionWebView.setWebViewClient(new WebViewClient() {
                public void onPageFinished(WebView view, String str) {
                    isLoaded = true;
                    // The client is removed after the first finish, so later loads such as clear's
                    // about:blank do not flip the state or call the callback again.
                    questionWebView.setWebViewClient(null);
                    callback.done();
                }
            });
        }
    }

    /**
     * Blanks the page and returns to the not-loaded state so load can build the page again.
     */
    public void clear(){
        if(isLoaded  != null) {
            questionWebView.loadUrl("about:blank");
            isLoaded = null;
        }
    }

    public void setQuestionJsInterface(IQuestionsJsInterface questionJsInterface) {
        this.questionJsInterface = questionJsInterface;
    }

    public void removePrevHighlights() {
        runJsFunction("removePrevHighlights()");
    }
    public void setPadding(int bottomPadding) {
        runJsFunction("setPadding(" + bottomPadding + ")");
    }
    public void highlight(String keywordUuid, String color) {
        runJsFunction("highlight(" + keywordUuid + ",'" + color + "')");
    }
    /**
     * indexOf returns -1 for an unknown id, and that -1 is passed to the page unchanged.
     */
    public void markAnswer(String choiceId, boolean selected) {
        Integer choiceIndex = choiceIdList.indexOf(choiceId);

        runJsFunction("markAnswer(" + choiceIndex + "," + selected + ")");
    }
    public void setDisabled(String choiceId, boolean disabled) {
        Integer choiceIndex = choiceIdList.indexOf(choiceId);
        runJsFunction("setDisabled(" + choiceIndex + "," + disabled + ")");
    }
    public void eliminateAnswer(String choiceId) {
        Integer choiceIndex = choiceIdList.indexOf(choiceId);
        runJsFunction("eliminateAnswer(" + choiceIndex + ")");
    }

    /**
     * Both templates are reloaded together if either is missing.
     */
    protected void loadTemplates() {
        if(questionTemplate == null || questionAnswerTemplate == null) {
            questionTemplate = LtgUtilities.readFile("html_templates/question");
            questionAnswerTemplate = LtgUtilities.readFile("html_templates/question_answer");
        }
    }
    protected String initQuestionHtml() {

        // substring(3) drops the first three characters, so a resource string in #AARRGGBB form
        // such as "#ff112233" becomes "#112233", keeping only the RGB part for the page's CSS.
        String blueColor = "#" + LtgApp.getInstance().getResources().getString(R.color.primary).substring(3);
        String redColor = "#" + LtgApp.getInstance().getResources().getString(R.color.red).substring(3);
        String greenColor = "#" + LtgApp.getInstance().getResources().getString(R.color.green).substring(3);
        String greyBackground = "#" + LtgApp.getInstance().getResources().getString(R.color.very_light_gray).substring(3);
        String greenOpacityColor = "#" + LtgApp.getInstance().getResources().getString(R.color.green_light).substring(3);
        String highlightColor = "#" + LtgApp.getInstance().getResources().getString(R.color.highlight1).substring(3);

        String questionHtml = questionTemplate
                .replace("<<blueColor>>",blueColor)
                .replace("<<redColor>>",redColor)
                .replace("<<greenColor>>",greenColor)
                .replace("<<greyBackground>>",greyBackground)
                .replace("<<highlightColor>>",highlightColor)
                .replace("<<greenOpacityColor>>",greenOpacityColor);

        return questionHtml;
    }

    protected String addQuestionBody(String questionHtml) {
        // The stored type is an ordinal, so it indexes straight into the enum values.
        Question.QuestionType type = Question.QuestionType.values()[question.type.getValue()];
        // The passage-selection type gets a background only, Blank1 to Blank3 leave the
        // placeholder untouched, and every other type gets background and margin.
        if(type == Question.QuestionType.SelectInPassage)
            questionHtml = questionHtml.replace("<<backgroundClass>>", "have-background");
        else{
            if(type!=Question.QuestionType.Blank1 && type!=Question.QuestionType.Blank2 && type!=Question.QuestionType.Blank3)
                questionHtml = questionHtml.replace("<<backgroundClass>>", "have-background have-margin");
        }
        String questionBody = (type != Question.QuestionType.SelectInPassage ) ? question.body.getValue() : getSelectInPassageText();
        // strip inline background color and line height styles
        questionBody = questionBody.replace("BACKGROUND-COLOR:", "").replace("background-color:", "").replace("line-height:", "");
        return questionHtml.replace("<<questionBody>>", questionBody);
    }
    /**
     * Turns the passage into the question body by tagging each choice's sip element with an id and
     * a click handler carrying its index, and records the ids in the same order.
     */
    protected String getSelectInPassageText(){
        String passage = question.passage.get().body.getValue();
        ArrayList<Choice> choices = Choice.table.getBy(question);
        for(int i=0; i<choices.size(); i++) {
            choiceIdList.add(choices.get(i).getId().toString());
            String choiceUuid = choices.get(i).uuid.getValue();
            passage = passage.replace("<sip-" + choiceUuid,
                    "<sip-" + choiceUuid + " id='answer-" + i + "' onclick='selectAnswer(" + i + ")'");
        }
        return passage;
    }
    /**
     * A null or empty preface empties the placeholder; otherwise it is wrapped in a question-intro
     * paragraph.
     */
    protected String addQuestionIntro(String questionHtml) {
        String questionIntro = question.preface.getValue();

        if(questionIntro == null || questionIntro.isEmpty())
            questionHtml = questionHtml.replace("<<questionIntro>>","");
        else {
            questionIntro = "<p class='question-intro'>" + questionIntro + "</p>";
            questionHtml = questionHtml.replace("<<questionIntro>>", questionIntro);
        }

        return questionHtml;
    }
    protected String addQuestionInstruction(String questionHtml) {
        // The stored instruction is an ordinal into QuestionInstruction; null means no instruction
        // is shown.
        Integer instructionId = QuestionMeta.get(question).instruction.getValue();
        if(instructionId != null) {
            String instructionText = QuestionMeta.QuestionInstruction.values()[instructionId].getTitle();
            questionHtml = questionHtml.replace("<<instructionClass>>", "show-instruction");
            questionHtml = questionHtml.replace("<<instructionText>>", instructionText);
        }
        else
            questionHtml = questionHtml.replace("<<instructionClass>>", "").replace("<<instructionText>>", "");

        return questionHtml;
    }

    /**
     * In normal mode choices get only the "eliminable" class, and only when elimination is
     * enabled.
     */
    protected String addChoiceStatus(Choice choice, String choiceString) {
        return choiceString.replace("<<answerStatus>>", isEliminable?"eliminable":"");
    }

    /**
     * Choice rows are built only for types other than the blanks, numeric entry and passage
     * selection; those types get an empty choices block.
     */
    protected String addQuestionChoices(String questionHtml) {
        String questionAnswers = "";
        Question.QuestionType type = Question.QuestionType.values()[question.type.getValue()];
        if(type!=Question.QuestionType.Blank1 && type!=Question.QuestionType.Blank2 && type!=Question.QuestionType.Blank3 && type!=Question.QuestionType.NumericEntry && type!=Question.QuestionType.SelectInPassage){
            ArrayList<Choice> choices = Choice.table.getBy(question);
            for(Integer i=0; i<choices.size(); i++) {
                Choice choice = choices.get(i);

                choiceIdList.add(choice.getId().toString());

                String answerBody = choice.body.toString().replace("BACKGROUND-COLOR:", "").replace("background-color:", "").replace("line-height:", "");
                // The index is turned into a letter, so 0 gives 'A' and 2 gives 'C'.
                Character choiceCharacter = (char) (i + 65);
                // Questions that allow more than one answer get square-cornered choice markers.
                String choiceClassStatus = (type == Question.QuestionType.MultipleChoiceSelectOneOrMore) ? "square_corners" : "";

                String questionHtml2 = questionAnswerTemplate
                        .replace("<<choiceIndex>>", i.toString())
                        .replace("<<choiceCharacter>>", choiceCharacter.toString())
                        .replace("<<answerBody>>", answerBody)
                        .replace("<<choiceClass>>", choiceClassStatus);

                questionHtml2 = addChoiceStatus(choice, questionHtml2);
                questionAnswers += questionHtml2;
            }
        }
        questionHtml = questionHtml.replace("<<questionAnswers>>", questionAnswers);

        return questionHtml;
    }

    /**
     * The base view has no open-answer area, so the class hides it and both answer placeholders
     * are emptied.
     */
    protected String addQuestionOpenAnswer(String questionHtml) {
        return questionHtml.replace("<<openAnswerClass>>", "no-open-answer").replace("<<userAnswer>>", "").replace("<<questionAnswer>>", "");
    }

    protected String addReviewSection(String questionHtml) {
        return questionHtml.replace("<<review>>", "");
    }

    /**
     * The passage link is shown only when a passage is attached and the type is not passage
     * selection, which already shows the passage as its body.
     */
    protected String addPassageSection(String questionHtml) {
        if(question.passage.getId() == null || question.type.getValue() == Question.QuestionType.SelectInPassage.ordinal())
            return questionHtml.replace("<<passageStatus>>", "");
        else
            return questionHtml.replace("<<passageStatus>>", "show");
    }
    /**
     * Templates must be loaded before initQuestionHtml reads them; after the steps, the whole page
     * goes through LaTeX conversion and then safeHtml.
     */
    protected String createQuestionHtml() {
        loadTemplates();
        String questionHtml = initQuestionHtml();

        questionHtml = addQuestionIntro(questionHtml);

        questionHtml = addQuestionInstruction(questionHtml);

        questionHtml = addQuestionBody(questionHtml);

        questionHtml = addQuestionChoices(questionHtml);

        questionHtml = addQuestionOpenAnswer(questionHtml);

        questionHtml = addReviewSection(questionHtml);

        questionHtml = LtgUtilities.safeHtml(LtgUtilities.getLatexFromImages(addPassageSection(questionHtml)));

        return questionHtml;
    }

    /**
     * Posting to the WebView runs the script on the view's thread, whichever thread calls this.
     */
    public void runJsFunction(final String scriptSrc) {
        questionWebView.post(new Runnable() {
            @Override
            public void run() {
                questionWebView.loadUrl("javascript:" + scriptSrc);
            }
        });
    }

    /**
     * Callbacks that receive page events after indexes have been turned into choice ids; an
     * implementation must be set before the page calls in.
     */
    public interface IQuestionsJsInterface {
        void selectAnswer(String choiceId);
        void eliminateAnswer(String choiceId);
        void reinstateAnswer(String choiceId);
        void startSwipeAnswer();
        void endSwipeAnswer();
        void startLongPress();
        void endLongPress();
        void showMessage(String message);
        void goToPassage();
        void goToFlashcards();
        void mathjaxMessage(String status);
    }

    /**
     * Bridge called from page scripts; choice indexes are turned into ids through choiceIdList
     * before being passed on.
     */
    public class QuestionInterface {
        @JavascriptInterface
        public void selectAnswer(int choiceIndex) {
            String choiceId = choiceIdList.get(choiceIndex);
            questionJsInterface.selectAnswer(choiceId);
        }

        @JavascriptInterface
        public void mathjaxMessage(String status) {
            questionJsInterface.mathjaxMessage(status);
        }

        @JavascriptInterface
        public void eliminateAnswer(int choiceIndex) {
            String choiceId = choiceIdList.get(choiceIndex);
            questionJsInterface.eliminateAnswer(choiceId);
        }

        @JavascriptInterface
        public void reinstateAnswer(int choiceIndex) {
            String choiceId = choiceIdList.get(choiceIndex);
            questionJsInterface.reinstateAnswer(choiceId);
        }

        @JavascriptInterface
        public void startSwipeAnswer() {}

        @JavascriptInterface
        public void endSwipeAnswer() {}

        @JavascriptInterface
        public void startLongPress() {
            questionJsInterface.startLongPress();
        }

        @JavascriptInterface
        public void endLongPress() {
            questionJsInterface.endLongPress();
        }

        @JavascriptInterface
        public void showMessage(String message) {
            questionJsInterface.showMessage(message);
        }

        @JavascriptInterface
        public void goToPassage() {
            questionJsInterface.goToPassage();
        }

        @JavascriptInterface
        public void goToFlashcards() {
            questionJsInterface.goToFlashcards();
        }


    }
}
