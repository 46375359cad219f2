/*
 * Renders an already answered question for review as HTML, reusing the page-building steps of
 * QuestionView and overriding several of them. Instead of click handlers and instructions, it
 * marks each choice or passage selection as correct, wrong or missed, based on the attempt. For
 * numeric entry it shows the user's wrong answer next to the expected answer, writing fractions as
 * MathML. It also fills the review block with the translated explanation and any embedded video
 * markup taken out of that explanation.
 */
package com.EvmeVan.ui.practice;

import android.text.TextUtils;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Choice;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.util.LtgUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuestionReviewView extends QuestionView {
    /**
     * Shared by every instance and read from assets only on the first template load; later
     * instances reuse it.
     */
    private static String reviewTemplate = null;

    public QuestionReviewView(Question question, Attempt attempt) {
        super(question, attempt);
    }

    /**
     * Adds the review template to the base templates that the parent reads, so createQuestionHtml
     * can fill the review placeholder.
     */
    protected void loadTemplates() {
        super.loadTemplates();

        if(reviewTemplate==null)
            reviewTemplate = LtgUtilities.readFile("html_templates/review");
    }

    /**
     * In review mode no instruction is shown, whatever QuestionMeta holds, so both instruction
     * placeholders are emptied.
     */
    protected String addQuestionInstruction(String questionHtml) {
        return questionHtml.replace("<<instructionClass>>", "").replace("<<instructionText>>", "");
    }

    /**
     * Only numeric entry questions get an open-answer area; the user's answer is written only when
     * the attempt was answered and is not correct, together with the status class "wrong".
     */
    protected String addQuestionOpenAnswer(String questionHtml) {
        String mathML="";
        if(question.type.getValue() == Question.QuestionType.NumericEntry.ordinal()) {
            if (question.answer_type.getValue() == Question.AnswerType.Fraction.ordinal()) {
                if (!attempt.is_correct.getValue() && attempt.is_answered.getValue()) {
                    // An answer such as "-3/4" splits into "-3" and "4"; the minus is moved in
                    // front of the math element, giving "-" followed by a fraction of 3 over 4.
                    String[] fraction = attempt.open_answer.getValue().split("/");
                    mathML = (fraction[0].contains("-")) ? "-" : "";
                    mathML += "<math><mrow><mfrac><mi>" + TextUtils.htmlEncode(fraction[0].replace("-", ""))
                            + "</mi><mi>" + TextUtils.htmlEncode(fraction[1]) + "</mi></mfrac></mrow></math>";
                    questionHtml = questionHtml.replace("<<userAnswer>>", mathML).replace("<<openAnswerStatus>>", "wrong");
                }
                // The expected answer goes through the same sign handling, so "5/2" becomes a
                // fraction of 5 over 2 with no leading minus.
                String[] questionFraction = question.answer.getValue().split("/");

                mathML = (questionFraction[0].contains("-")) ? "-" : "";
                mathML += "<math><mrow><mfrac><mi>" + questionFraction[0].replace("-", "")
                        + "</mi><mi>" + questionFraction[1] + "</mi></mfrac></mrow></math>";

                questionHtml = questionHtml.replace("<<questionAnswer>>", mathML);
            } else if (question.answer_type.getValue() == Question.AnswerType.Discrete.ordinal()) {
                // Discrete answers are inserted as plain text, with the user's answer
                // HTML-encoded.
                if (!attempt.is_correct.getValue() && attempt.is_answered.getValue())
                    questionHtml = questionHtml.replace("<<userAnswer>>", TextUtils.htmlEncode(attempt.open_answer.getValue())).replace("<<openAnswerStatus>>", "wrong");
                questionHtml = questionHtml.replace("<<questionAnswer>>", question.answer.getValue());
            }
            // An empty class shows the open-answer area; other question types get "no-open-answer"
            // instead.
            questionHtml = questionHtml.replace("<<openAnswerClass>>", "");
        }
        else
            questionHtml = questionHtml.replace("<<openAnswerClass>>", "no-open-answer");

        return questionHtml;
    }
    /**
     * Unlike the parent version, this adds no click handlers and no entries to choiceIdList, so
     * passage selections cannot be changed in review.
     */
    protected String getSelectInPassageText(){
        String passage = question.passage.get().body.getValue();
        ArrayList<Choice> choices = Choice.table.getBy(question);
        for(int i=0; i<choices.size(); i++) {
            if(choices.get(i).is_correct.getValue()) {
                String choiceUuid = choices.get(i).uuid.getValue();
                // Each correct choice's tag, for example "<sip-abc", becomes "<sip-abc
                // class='checked correct'"; String.replace changes every occurrence.
                passage = passage.replace("<sip-" + choiceUuid,
                        "<sip-" + choiceUuid + " class='checked correct'");
            }
        }

        // Only the first of the attempt's answers is marked wrong, and only after the correct
        // choices are marked.
        if(attempt.is_answered.getValue() && !attempt.is_correct.getValue()) {
            String choiceUuid = attempt.answers.getAll().get(0).uuid.getValue();
            passage = passage.replace("<sip-" + choiceUuid,
                    "<sip-" + choiceUuid + " class='checked wrong'");
        }

        return passage;
    }
    /**
     * Sets the answerStatus class to "review success" when a correct choice was picked, "review
     * correct" when it was missed, "review wrong" when a wrong choice was picked, and just "review
     * " otherwise.
     */
    protected String addChoiceStatus(Choice choice, String choiceString) {
        String answerStatus = "review ";
        List<Object> selectedChoiceIds = null;


        if (attempt.is_answered.getValue()) {
            // A single stored answer takes precedence; the list of answer ids is used only when it
            // is null and not empty. Unanswered attempts leave the list null, so nothing counts as
            // selected.
            if (attempt.answer.getValue() != null)
                selectedChoiceIds = Arrays.asList(attempt.answer.getValue());
            else
            if(attempt.answers.getSize() > 0)
                selectedChoiceIds = Arrays.asList(attempt.answers.getIds());
        }

        if (choice.is_correct.getValue()) {
            if (selectedChoiceIds != null && selectedChoiceIds.contains(choice.getId().getValue()))
                answerStatus += "success";
            else
                answerStatus += "correct";
        } else {
            if (selectedChoiceIds != null && selectedChoiceIds.contains(choice.getId().getValue()))
                answerStatus += "wrong";
        }

        return choiceString.replace("<<answerStatus>>",answerStatus);
    }

    protected String addReviewSection(String questionHtml) {
        String explanation = question.explanation.translate();
        QuestionWithVideo questionWithVideo=getQuestionWithVideo(explanation);
        // The label list is shown only when the question has flashcards.
        String showLabels = (question.flashcards.getSize() > 0) ? "show" : "";
        String review = reviewTemplate
                .replace("<<eliminateHistoryTitle>>", "")
                .replace("<<eliminationBody>>", "")
                .replace("<<showLabels>>", showLabels)
                .replace("<<showHistory>>", "")
                .replace("<<labelListTitle>>", LtgApp.getInstance().getResources().getString(R.string.label_list_title))
                .replace("<<explanationTitle>>", LtgApp.getInstance().getResources().getString(R.string.explanation_title))
                .replace("<<explanationBody>>", LtgUtilities.getLatexFromImages(LtgUtilities.safeHtml(questionWithVideo.questionExplanation))+((questionWithVideo.videoURL==null)?"":questionWithVideo.videoURL));

        return questionHtml.replace("<<review>>",review);
    }
    /**
     * Splits the explanation into text and one block of video markup, removing all matched youku
     * and youtube blocks from the text.
     */
    public QuestionWithVideo getQuestionWithVideo(String questionExplanation){
        QuestionWithVideo retVal = new QuestionWithVideo();
        String youku="",youtube="";
        // With DOTALL and a greedy pattern, one match runs from the first opening tag to the last
        // closing tag, even across line breaks.
        Pattern youtube_pattern = Pattern.compile ("<youtube>(?s).*[\\n\\r]?.*</youtube>",Pattern.DOTALL);
        Pattern youku_pattern = Pattern.compile ("<youku>(?s).*[\\n\\r]?.*</youku>",Pattern.DOTALL);
        Matcher youku_matcher = youku_pattern.matcher(questionExplanation);
        Matcher youtube_matcher = youtube_pattern.matcher(questionExplanation);
        // move embedded video frames out of the explanation text
        while(youku_matcher.find()) {
            youku+=youku_matcher.group(0);
            questionExplanation = questionExplanation.replace(youku, "");
        }
        while(youtube_matcher.find()) {
            youtube+=youtube_matcher.group(0);
            questionExplanation = questionExplanation.replace(youtube, "");
        }
        // Youku markup is used only for the "cn" country code.
        if(LtgUtilities.getCountryCode().equals("cn") && !TextUtils.isEmpty(youku))
            retVal.videoURL=youku;

        // Youtube markup, when present, replaces any youku choice, so with both present youtube
        // wins.
        if(!TextUtils.isEmpty(youtube))
            retVal.videoURL=youtube;
        retVal.questionExplanation = questionExplanation;
        return retVal;
    }
    /**
     * Result holder: videoURL holds the matched tag markup, or stays null when no video was
     * chosen.
     */
    class QuestionWithVideo{
        String videoURL;
        String questionExplanation;
    }

}
