/*
 * Shows the scholarship step, counted as done once LocalStorage holds a non-empty
 * scholarship_taken_date value. Finishing either spins the view once around the Y axis for 600 ms,
 * swapping to the check icon from 270 degrees on, or sets the icon at once when not animating or
 * already finished. The not-passed cube and title are drawn in the mastered green, the icon
 * background is rounded at 1.0 at creation and at CIRCLE_ROUNDED after each reach-step change, and
 * no circle animator is supplied.
 */
package com.EvmeVan.ui.main.roadviewsteps;

import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.EvmeVan.R;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.util.RoundedRectangle;

public class ScholarshipStep extends SnakeElementStep {

	@Override
	public void updateIfFinish(boolean withAnimation) {
		updateIfFinish(isDone(), withAnimation);
	}

	/**
	 * Open and pass updates do nothing for this step.
	 */
	@Override
	public void updateIfOpen(boolean withAnimation) {
	}

	@Override
	public void updateIfPass(boolean withAnimation) {
	}

	public boolean isDone() {
		// Any non-empty stored date counts as done; a null or empty value means not done.
		return !TextUtils.isEmpty(LocalStorage.getInstance().get("scholarship_taken_date"));
	}


	@Override
	public void updateIfFinish(boolean isFinish, boolean withAnimation) {
		// Animates only on a false-to-true change of the stored flag; otherwise the icon is simply
		// set from isFinish.
		if(withAnimation && isFinish && !this.isFinish) {
			PointF pivot = new PointF();
			getPivot(pivot);
			getView().setPivotX(pivot.x);
			getView().setPivotY(pivot.y);
			ValueAnimator animator = ValueAnimator.ofObject(new IntEvaluator(), 0, 360);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animator) {
					int current = (Integer) animator.getAnimatedValue();
					getView().setRotationY(current);
					// The view is edge-on at 270 degrees, hiding the image change, which repeats
					// on each later frame.
					if(current >= 270) {
						iconView.setImageResource(R.drawable.scholarship_check_snake);
					}
				}
			});
			animator.setDuration(600);
			animator.setInterpolator(new AccelerateDecelerateInterpolator());
			animator.start();
		} else {
			iconView.setImageResource(isFinish ? R.drawable.scholarship_check_snake : R.drawable.scholarship_snake);
		}
		this.isFinish = isFinish;
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup parent) {
        Context context = parent.getContext();
        View stepView = super.onCreateView(inflater, parent);
        int green = ContextCompat.getColor(context, R.color.mastered);
        // Set after super.onCreateView returns, so both not-passed parts use the mastered green
        // even before the step is passed.
        stepPartColors[StepPartColor.NOT_PASS_STEP_CUBE.ordinal()] = green;
        stepPartColors[StepPartColor.NOT_PASS_STEP_TITLE.ordinal()] = green;
        ((RoundedRectangle)iconView.getBackground()).setRounded(1.0f);
		// Zero padding lets the icon image fill its rounded background.
		iconView.setPadding(0,0,0,0);
		titleView.setText(context.getString(R.string.scholarship));
		titleView.setTextSize(14.f);
		updateIfFinish(false);
		return stepView;
	}

    @Override
    protected void onReachStepChanged(int position, int prevReachStepPosition, int currentReachStepPosition) {
        super.onReachStepChanged(position, prevReachStepPosition, currentReachStepPosition);
        RoundedRectangle iconDrawable = ((RoundedRectangle)iconView.getBackground());
        // Each reach-step change replaces the 1.0 rounding set at creation with CIRCLE_ROUNDED,
        // after the superclass handling.
        iconDrawable.setRounded(CIRCLE_ROUNDED);
    }

    @Override
	protected ValueAnimator createCircleAnimator(boolean toCircle) {
		// Callers get null here, so this step supplies no circle animation of its own.
		return null;
	}
}
