/*
 * Compound view that inflates score_view into itself and shows an optional title, a numeric score
 * and an optional divider. Values come from XML attributes at construction or from setters. Each
 * setter re-runs drawViews, so the child views always mirror the fields.
 */
package com.EvmeVan.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.EvmeVan.R;

public class ScoreView extends RelativeLayout {

    private String name;
    private int score;
    private String diffScore;
    private boolean showDivider;
    private float textSize;
    private int titleGravity;

    private TextView titleView;
    private TextView scoreView;
    private View dividerView;

    public ScoreView(Context context) {
        super(context);
        // Without attributes every field keeps its Java default: no title, score 0, divider
        // hidden, no text size override and title gravity 0.
        init(null);
    }

    public ScoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ScoreView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            // Attributes are read by position 0 to 5, so the ScoreView styleable must keep this
            // order: name, score, diffScore, showDivider, textSize, titleGravity.
            TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.ScoreView,
                    0, 0);
            try {
                name = typedArray.getString(0);
                score = typedArray.getInt(1, 0);
                diffScore = typedArray.getString(2);
                showDivider = typedArray.getBoolean(3, false);
                // -1 means no size was given; drawViews overrides the score text size only when
                // this value is positive.
                textSize  = typedArray.getDimensionPixelSize(4,-1);
                titleGravity  = typedArray.getInteger(5,Gravity.LEFT);
            } finally {
                // Recycled in finally so the TypedArray is returned even if a read throws.
                typedArray.recycle();
            }
        }
        // Must run before the findViewById calls, which look up children of the inflated layout.
        inflate(getContext(), R.layout.score_view, this);

        dividerView = findViewById(R.id.score_divider);
        titleView = (TextView) findViewById(R.id.estimated_score_title);
        scoreView = (TextView) findViewById(R.id.estimated_score);

        drawViews();
    }

    private void drawViews() {
        if (showDivider){
            dividerView.setVisibility(VISIBLE);
        } else {
            dividerView.setVisibility(GONE);
        }

        // A null or empty name removes the title with GONE instead of leaving blank space.
        if (TextUtils.isEmpty(name)) {
            titleView.setVisibility(GONE);
        } else {
            titleView.setText(name);
            titleView.setVisibility(VISIBLE);
        }
        titleView.setGravity(titleGravity);

        scoreView.setText(String.valueOf(score));
        if (textSize > 0) {
            // Applied in raw pixels because getDimensionPixelSize has already converted the
            // attribute.
            scoreView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        drawViews();
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
        drawViews();
    }

    public boolean isShowDivider() {
        return showDivider;
    }

    public void setShowDivider(boolean showDivider) {
        this.showDivider = showDivider;
        drawViews();
    }

    public String getDiffScore() {
        return diffScore;
    }

    public void setDiffScore(String diffScore) {
        this.diffScore = diffScore;
        drawViews();
    }
    public void setTitleGravity(int gravity){
        this.titleGravity = gravity;
        drawViews();
    }
}
