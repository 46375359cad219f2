/*
 * Draws a row of question markers over a standard progress bar. onDraw spaces one circle per
 * question evenly across the progress drawable's width and colours each from the current index,
 * the per-question status map and, once set, a list of attempts. Callers set this state through
 * setNumberQuestions, setCurrentQuestion, setQuestionStatus, showPoints and setDebrief, and the
 * next draw reads it; all of them except setQuestionStatus call invalidate. onDraw unboxes
 * questionsNumber, so setNumberQuestions must run before the first draw. setDebrief switches to a
 * review mode in which each attempt's result decides the colours and the bar's drawable becomes a
 * flat colour.
 */
package com.EvmeVan.ui.practice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.EvmeVan.R;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.util.LtgUtilities;

import java.util.ArrayList;
import java.util.HashMap;

public class PracticeProgressBar extends ProgressBar {
    /**
     * When true, every marker gets a number label and init doubles the top padding to make room
     * for it; when false, only the first and last circles are drawn.
     */
    private boolean toShowPoints = false;
    /**
     * Boxed, so it stays null until setNumberQuestions runs.
     */
    private Integer questionsNumber;
    private int currentQuestionIndex;
    /**
     * Maps a question index to its completion flag; an entry of false greys out that marker, and a
     * missing key past the current index marks an upcoming question.
     */
    private HashMap<Integer, Boolean> questionsStatus = new HashMap<Integer, Boolean>();
    /**
     * When non-null, it must hold at least questionsNumber entries, because onDraw calls
     * attempts.get(i) for every marker.
     */
    private ArrayList<Attempt> attempts;

    public PracticeProgressBar(Context context) {
        super(context);
        init();
    }

    public PracticeProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PracticeProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getProgressDrawable().getBounds().width();
        int height = getProgressDrawable().getBounds().height();

        float part;
        // A single question would divide by zero, so its one marker stays at the left padding;
        // with width 300 and 4 questions, part is 100 and the centres fall at offsets 0, 100, 200
        // and 300.
        if (questionsNumber == 1){
            part = 0;
        }else{
            part = (float) width / (float) (questionsNumber - 1);
        }
        int top = getPaddingTop() + height / 2;
        // The first centre sits at the left padding, where the drawable starts.
        float x = getPaddingLeft();
        Paint strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(LtgUtilities.convertToPixels(1));
        strokePaint.setAntiAlias(true);

        Paint textPaint = new Paint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setStrokeWidth(LtgUtilities.convertToPixels(1));
        textPaint.setTextSize(LtgUtilities.convertToPixels(16));

        for (int i=0; i<questionsNumber; ++i) {
            Paint fillPaint = new Paint();
            int strokeSize = LtgUtilities.convertToPixels(4);
            int circleFillRadius = LtgUtilities.convertToPixels(4);
            // strokePaint is shared across iterations, so its colour is reset here on every pass
            // before the per-marker overrides.
            strokePaint.setColor(getResources().getColor(R.color.darken));
            fillPaint.setColor(getResources().getColor(R.color.sky));

            // The current question gets a filled halo drawn first, so the fill and the stroke ring
            // land on top of it.
            if (this.toShowPoints && i == this.currentQuestionIndex) {
                fillPaint.setColor(getResources().getColor(R.color.highlight1));
                circleFillRadius = LtgUtilities.convertToPixels(3);
                strokeSize = LtgUtilities.convertToPixels(10);
                strokePaint.setColor(getResources().getColor(R.color.sky));

                Paint circleFillPaint = new Paint();
                circleFillPaint.setColor(getResources().getColor(R.color.dark));
                if (attempts != null) {
                    circleFillPaint.setColor(getResources().getColor(R.color.dark_gray));
                }
                canvas.drawCircle(x, top, strokeSize, circleFillPaint);
            }

            textPaint.setColor(getResources().getColor(R.color.sky));

            if (this.toShowPoints) {
                // The colour blocks run in order and each can override the last; when attempts are
                // set, that block has the final say.
                if (!questionsStatus.containsKey(i) && i > this.currentQuestionIndex) {
                    fillPaint.setColor(getResources().getColor(R.color.primary_dark));
                    textPaint.setColor(getResources().getColor(R.color.primary_dark));
                }
                if (questionsStatus.containsKey(i) && questionsStatus.get(i) == false && i != this.currentQuestionIndex) {
                    fillPaint.setColor(getResources().getColor(R.color.darken));
                    strokePaint.setColor(getResources().getColor(R.color.lighter_gray));
                    textPaint.setColor(getResources().getColor(R.color.lighter_gray));
                }
            }

            if (attempts != null) {
                textPaint.setColor(getResources().getColor(R.color.lighter_gray));
                if (attempts.get(i).is_answered.getValue()) {
                    if  (attempts.get(i).is_correct.getValue()) {
                        fillPaint.setColor(getResources().getColor(R.color.green_light));
                    } else {
                        fillPaint.setColor(getResources().getColor(R.color.red));
                    }
                } else {
                    fillPaint.setColor(getResources().getColor(R.color.darken));
                    strokePaint.setColor(getResources().getColor(R.color.lighter_gray));
                    if (i == this.currentQuestionIndex) {
                        fillPaint.setColor(getResources().getColor(R.color.lighter_gray));
                    }
                }
                if (i == this.currentQuestionIndex) {
                    strokePaint.setColor(getResources().getColor(R.color.lighter_gray));
                }
            }

            // Without point labels, only the two end circles are drawn.
            if (i == 0 || i==questionsNumber-1 || toShowPoints) {
                canvas.drawCircle(x, top, circleFillRadius, fillPaint);
                canvas.drawCircle(x, top, strokeSize, strokePaint);
            }

            if (this.toShowPoints) {
                // The text baseline sits at half the circle's centre height, inside the top
                // padding that init doubles for labels.
                canvas.drawText(String.valueOf(i + 1), x, top / 2, textPaint);
            }

            x += part;
        }
    }

    public void showPoints(boolean toShowPoints) {
        this.toShowPoints = toShowPoints;
        // init runs again because the top padding depends on this flag; it also restores the
        // default progress drawable, replacing the flat colour that setDebrief applied.
        init();
    }

    public void setNumberQuestions(int number){
        // A max of number - 1 lets progress values 0 to n - 1 line up with the marker indices.
        this.setMax(number-1);
        this.questionsNumber = number;
        invalidate();
    }

    public void setCurrentQuestion(int index){
        this.setProgress(index);
        this.currentQuestionIndex = index;
        invalidate();
    }

    public void setQuestionStatus(int index, boolean complete) {
        // There is no invalidate here, so the change shows only on the next redraw.
        this.questionsStatus.put(index, complete);
    }

    public void setDebrief(ArrayList<Attempt> attempts) {
        this.attempts = attempts;
        // Setting progress to the last index fills the whole bar; the flat colour drawable below
        // replaces the drawable that init set.
        this.setProgress(attempts.size() - 1);
        ColorDrawable backgroundColor = new ColorDrawable();
        backgroundColor.setColor(getResources().getColor(R.color.lighter_gray));
        setProgressDrawable(backgroundColor);
        invalidate();
    }

    private void init(){
        int padding = LtgUtilities.convertToPixels(20);
        int topPadding = padding;
        if (toShowPoints) {
            // Labels are drawn above the circles, so the top padding doubles when they are shown.
            topPadding *= 2;
        }
        setPadding(padding, topPadding, padding, padding);
        setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_practice));
        invalidate();
    }
}
