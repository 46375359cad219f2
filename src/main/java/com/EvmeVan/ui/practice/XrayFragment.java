/*
 * Runs a keyword "x-ray" bar for a list of questions: it gathers the flashcards linked to each
 * question's keywords, renders all of them into one WebView page, and lets the user step through
 * one question's flashcards. While it does this it highlights the matching keywords in that
 * question's QuestionView and recolours the bar. onViewCreated builds the question-to-flashcard
 * and flashcard-to-keyword tables first. The host must then call setQuestionsArgument, which reads
 * those tables to build the page, before calling start or close. goToKeyword is the single path
 * that moves the display, driven by start and the arrow buttons.
 */
package com.EvmeVan.ui.practice;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.EvmeVan.R;
import com.EvmeVan.db.content.Concept;
import com.EvmeVan.db.content.Flashcard;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.content.Xray;
import com.EvmeVan.util.LtgUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;

public class XrayFragment extends Fragment {
    public static final String QUESTIONS_ARGUMENT = "questions";

    /**
     * Colours cycle by flashcard position modulo 6, so position 7 gets index 1, "#67cfc6". The
     * same entry colours the bar, the open button and the keyword highlights.
     */
    private static final String[] XRAY_COLORS = new String[]{"#99cc66","#67cfc6","#fd6e6e","#ac90be","#ccc113","#f19167"};

    private ArrayList<Question> mQuestions;
    private FrameLayout flashcardSectionContainer;
    private FrameLayout darkSection;
    private ArrayList<QuestionView> questionViews;

    /**
     * Boxed so that null can mean nothing is shown. goToKeyword sets both, and the close callback
     * clears them only if the bar is still closed.
     */
    private Integer questionIndex;
    private Integer flashcardIndex;

    /**
     * One list per question, in mQuestions order, holding that question's distinct flashcards in
     * first-seen order. A (question, position) pair also names that flashcard's block in the
     * WebView page.
     */
    private ArrayList<ArrayList<Flashcard>> questionIndexToFlashcards = new ArrayList<ArrayList<Flashcard>>();
    /**
     * Each keyword link appends its uuid, so a flashcard reached from two keywords maps to both
     * uuids, and a pair seen in two questions is appended twice.
     */
    private HashMap<String,ArrayList<String>> flashcardIdToKeywords = new HashMap<String,ArrayList<String>>();

    private boolean isXrayOpen = false;
    private boolean isXrayFlashcardOpen = false;

    /**
     * Passing the questions through the arguments bundle lets the framework rebuild the fragment
     * with them.
     */
    public static XrayFragment newInstance(ArrayList<Question> questions){
        XrayFragment fragment =  new XrayFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(QUESTIONS_ARGUMENT, questions);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.component_xray, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After recreation the list comes from the copy stored by onSaveInstanceState.
        if(savedInstanceState==null){
            mQuestions=getArguments().getParcelableArrayList(QUESTIONS_ARGUMENT);
        }
        else {
            mQuestions=savedInstanceState.getParcelableArrayList(QUESTIONS_ARGUMENT);
        }

        for (Question question : mQuestions) {
            ArrayList<Xray> keywords = question.keywords.getAll();
            ArrayList<String> flashcardIds = new ArrayList<String>();
            ArrayList<Flashcard> currentFlashcards = new ArrayList<Flashcard>();
            for (Xray keyword : keywords) {
                String keywordUuid = keyword.keyword_uuid.getValue();
                ArrayList<Flashcard> flashcards = keyword.flashcards.getAll();
                for (Flashcard flashcard : flashcards) {
                    String flashcardId = flashcard.getId().toString();
                    if (!flashcardIdToKeywords.containsKey(flashcardId)) {
                        flashcardIdToKeywords.put(flashcardId, new ArrayList<String>());
                    }
                    flashcardIdToKeywords.get(flashcardId).add(keywordUuid);

                    // A flashcard linked by two keywords of the same question is listed once, but
                    // both uuids are still recorded in the map above.
                    if (!flashcardIds.contains(flashcardId)) {
                        flashcardIds.add(flashcardId);
                        currentFlashcards.add(flashcard);
                    }
                }

            }
            // Added even when empty so list indices stay aligned with question indices, which
            // haveKeyword and goToKeyword rely on.
            questionIndexToFlashcards.add(currentFlashcards);
        }

        initXrayView(view);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(QUESTIONS_ARGUMENT, mQuestions);
    }
    private void initXrayView(View view) {
        initConceptTitleSwitcher(view);
        initOpenButton(view);
        initArrowButtons(view);
    }

    /**
     * Must be called after onViewCreated, because initFlashcardFrame reads
     * questionIndexToFlashcards.
     */
    public void setQuestionsArgument(ArrayList<QuestionView> questionViews, FrameLayout flashcardSectionContainer, FrameLayout darkSection) {
        this.questionViews=questionViews;
        this.flashcardSectionContainer=flashcardSectionContainer;
        this.darkSection=darkSection;
        initFlashcardFrame();
    }

    /**
     * Repeated calls while open do nothing. Requires haveKeyword(questionIndex) to be true,
     * because goToKeyword reads position 0 of that question's list.
     */
    public void start(final int questionIndex){
        if(!isXrayOpen) {
            isXrayOpen = true;
            goToKeyword(questionIndex, 0, null);

            // Waits for layout so the bar and button have measured heights. It then divides the
            // summed pixel height by convertToPixels(1) before padding the question, and removes
            // itself so this runs once.
            getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int xrayBottomBarHeight = getView().findViewById(R.id.xray_bar).getHeight() + getView().findViewById(R.id.open_button).getHeight();
                    xrayBottomBarHeight /= LtgUtilities.convertToPixels(1);
                    questionViews.get(questionIndex).setPadding(xrayBottomBarHeight);
                    getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
            LtgUtilities.showFromBottom((View) getView().getParent());
        }
    }

    public void close(){
        if(isXrayOpen) {
            isXrayOpen = false;
            questionViews.get(questionIndex).removePrevHighlights();
            // Copied because start may change questionIndex before the hide animation finishes.
            final int closedQuestionIndex = questionIndex;
            LtgUtilities.hideToBottom((View) getView().getParent(), new LtgUtilities.LtgCallback() {
                @Override
                public void done() {
                    // If the bar was reopened on the same question, its padding stays. If it was
                    // reopened on another question, or is still closed, the old question loses its
                    // padding. The indices are cleared only when nothing reopened it.
                    if (!isXrayOpen || closedQuestionIndex != questionIndex) {
                        questionViews.get(closedQuestionIndex).setPadding(0);
                    }
                    if (!isXrayOpen) {
                        questionIndex = null;
                        flashcardIndex = null;
                    }
                }
            });
            // Slides both the flashcard frame and its container down. Once the container is hidden
            // it is shown again instantly, so it returns to place while the frame inside stays
            // hidden for the next open.
            if (isXrayFlashcardOpen) {
                lightForground();
                LtgUtilities.hideToBottom(flashcardSectionContainer.findViewById(R.id.flashcard_frame), 1200);
                LtgUtilities.hideToBottom(flashcardSectionContainer, 1200, new LtgUtilities.LtgCallback() {
                    @Override
                    public void done() {
                        LtgUtilities.showFromBottom(flashcardSectionContainer, 0);
                    }
                });
            }
            isXrayFlashcardOpen = false;
        }
    }

    /**
     * Throws if questionIndex is outside the question list.
     */
    public boolean haveKeyword(int questionIndex){
        return questionIndexToFlashcards.get(questionIndex).size()>0;
    }

    public boolean isOpen(){
        return isXrayOpen;
    }

    /**
     * Titles crossfade over 300 ms each way. The factory supplies the two TextViews the switcher
     * alternates between.
     */
    private void initConceptTitleSwitcher(View view){
        AlphaAnimation inAnimation = new AlphaAnimation(0, 1);
        inAnimation.setDuration(300);
        AlphaAnimation outAnimation = new AlphaAnimation(1, 0);
        outAnimation .setDuration(300);
        ((TextSwitcher) view.findViewById(R.id.title)).setInAnimation(inAnimation);
        ((TextSwitcher) view.findViewById(R.id.title)).setOutAnimation (outAnimation);

        ((TextSwitcher) view.findViewById(R.id.title)).setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView text = new TextView(getActivity());
                text.setHeight(LtgUtilities.convertToPixels(60));
                text.setTextSize(20);
                text.setTextColor(Color.WHITE);
                text.setGravity(Gravity.CENTER);
                return text;
            }
        });
    }

    /**
     * Toggles the flashcard frame, fading the dark overlay in step over the same 600 ms.
     */
    private void initOpenButton(View view){
        view.findViewById(R.id.open_button).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(isXrayFlashcardOpen){
                    isXrayFlashcardOpen=false;
                    lightForground();
                    LtgUtilities.hideToBottom(flashcardSectionContainer.findViewById(R.id.flashcard_frame), 600);
                }
                else{
                    isXrayFlashcardOpen=true;
                    darkForground();
                    LtgUtilities.showFromBottom(flashcardSectionContainer.findViewById(R.id.flashcard_frame), 600);
                }
            }
        });
    }
    /**
     * Animates the overlay drawable's alpha from 125 to 0. darkForground runs the reverse, 0 to
     * 125.
     */
    private void lightForground(){
        ObjectAnimator animation = ObjectAnimator.ofInt(darkSection.getForeground(),"alpha", new int[]{125, 0});
        animation.setDuration(600);
        animation.start();
    }
    private void darkForground(){
        ObjectAnimator animation = ObjectAnimator.ofInt(darkSection.getForeground(),"alpha", new int[]{0, 125});
        animation.setDuration(600);
        animation.start();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initFlashcardFrame(){
        // Builds one HTML page holding every flashcard of every question. It fills the body
        // template's placeholders per card with literal String.replace, concatenates the results
        // and then places them into the frame template.
        String flashcardBodyTemplate = LtgUtilities.readFile("html_templates/xray_flashcard_body");
        String xrayFrameTemplate = LtgUtilities.readFile("html_templates/xray_frame");

        String xrayBody="";
        for(Integer i=0;i<questionIndexToFlashcards.size();i++) {
            for (Integer j = 0; j < questionIndexToFlashcards.get(i).size(); j++) {
                Flashcard flashcard = questionIndexToFlashcards.get(i).get(j);
                Concept concept = flashcard.concept.get();
                // The translated body is passed through safeHtml and then getLatexFromImages
                // before insertion.
                String flashcardBody = LtgUtilities.getLatexFromImages(LtgUtilities.safeHtml(flashcard.body.translate()));
                xrayBody+=flashcardBodyTemplate
                        .replace("<<questionIndex>>", i.toString())
                        .replace("<<flashcardIndex>>", j.toString())
                        .replace("<<flashcardBody>>", flashcardBody)
                        .replace("<<flashcardTitle>>", concept.title.translate());
            }
        }
        // The body may hold LaTeX backslashes or '$', so it must not be read as a regex replacement
        xrayBody=xrayFrameTemplate.replaceFirst("<<xrayBody>>", Matcher.quoteReplacement(xrayBody));

        FrameLayout flashcardSection = (FrameLayout) LayoutInflater.from(getActivity()).inflate(R.layout.component_xray_flashcard, flashcardSectionContainer, false);
        // Requires the container's layout params to be MarginLayoutParams. The 60 dp bottom margin
        // becomes 120 px at a density of 2.
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) flashcardSectionContainer.getLayoutParams();
        int marginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
        marginParams.setMargins(0, 0, 0, marginBottom);
        flashcardSectionContainer.setLayoutParams(marginParams);

        flashcardSectionContainer.addView(flashcardSection);
        // The overlay starts fully transparent, so it only appears once darkForground raises its
        // alpha.
        darkSection.setForeground(ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.foreground_dialog, null));
        darkSection.getForeground().setAlpha(0);

        WebView webView = (WebView) flashcardSectionContainer.findViewById(R.id.flashcard_content);
        // The asset base URL lets relative references in the templates resolve to the app's assets
        // folder.
        webView.loadDataWithBaseURL("file:///android_asset/", xrayBody, "text/html", null, null);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);

        // The frame starts hidden with no animation until the open button slides it up.
        LtgUtilities.hideToBottom(flashcardSectionContainer.findViewById(R.id.flashcard_frame), 0);
    }

    private void initArrowButtons(View view) {
        view.findViewById(R.id.left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both arrows check bounds before moving and pass the old position, so the colours
                // animate from the previous card's colour.
                if(flashcardIndex>0) {
                    goToKeyword(questionIndex, flashcardIndex - 1, flashcardIndex);
                }
            }
        });
        view.findViewById(R.id.right_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(flashcardIndex<questionIndexToFlashcards.get(questionIndex).size()-1) {
                    goToKeyword(questionIndex, flashcardIndex + 1, flashcardIndex);
                }
            }
        });
    }

    /**
     * Posting to the WebView's queue runs the script on the UI thread after pending work. The
     * javascript: URL evaluates scriptSrc inside the loaded page.
     */
    private void runJsFunction(final String scriptSrc) {
        flashcardSectionContainer.findViewById(R.id.flashcard_content).post(new Runnable() {

            @Override
            public void run() {
                ((WebView)flashcardSectionContainer.findViewById(R.id.flashcard_content)).loadUrl("javascript:"+scriptSrc);
            }
        });
    }

    /**
     * Updates both indices, asks the page to show block (questionIndex, flashcardIndex), then
     * updates the title, colours and keyword highlights to match.
     */
    private void goToKeyword(int questionIndex, int flashcardIndex, Integer prevFlashcardIndex) {
        this.questionIndex=questionIndex;
        this.flashcardIndex=flashcardIndex;
        runJsFunction("show(" + questionIndex + "," + flashcardIndex + ")");
        Flashcard flashcard = questionIndexToFlashcards.get(questionIndex).get(flashcardIndex);
        Concept concept = flashcard.concept.get();

        ((TextSwitcher) getView().findViewById(R.id.title)).setText(Html.fromHtml(concept.title.translate()));

        int currentColor = Color.parseColor(XRAY_COLORS[flashcardIndex % XRAY_COLORS.length]);
        // Replaces the '#' with "#dd" to add an alpha byte, so "#99cc66" becomes "#dd99cc66", a
        // partly transparent version of the same colour.
        int currentTransparentColor = Color.parseColor("#dd" + XRAY_COLORS[flashcardIndex % XRAY_COLORS.length].substring(1));
        // On the first show from start there is no previous colour, so the colour is set directly
        // instead of animated.
        if(prevFlashcardIndex!=null) {
            int prevColor = Color.parseColor(XRAY_COLORS[prevFlashcardIndex % XRAY_COLORS.length]);
            int prevTransparentColor = Color.parseColor("#dd" + XRAY_COLORS[prevFlashcardIndex % XRAY_COLORS.length].substring(1));

            LtgUtilities.changeShapeBackgroundColor(getView().findViewById(R.id.xray_bar),prevColor, currentColor);
            LtgUtilities.changeShapeBackgroundColor(getView().findViewById(R.id.open_button),prevTransparentColor, currentTransparentColor);
        }
        else{
            LtgUtilities.changeShapeBackgroundColor(getView().findViewById(R.id.xray_bar),currentColor);
            LtgUtilities.changeShapeBackgroundColor(getView().findViewById(R.id.open_button),currentTransparentColor);
        }

        // Clears the earlier highlights, then highlights every keyword uuid linked to this
        // flashcard in the card's colour.
        questionViews.get(questionIndex).removePrevHighlights();
        for(String keywordUuid : flashcardIdToKeywords.get(flashcard.getId().toString())){
            questionViews.get(questionIndex).highlight(keywordUuid,XRAY_COLORS[flashcardIndex%XRAY_COLORS.length]);
        }
    }
}
