/*
 * Shows the assessment-test step, whose icon changes from the initial-test image to the done image
 * once UserProgress reports the initial test done. When the step newly becomes finished and
 * animation is requested, the view spins once around the Y axis about the pivot from getPivot and
 * swaps the icon late in the turn; otherwise the icon is set at once.
 */
package com.EvmeVan.ui.main.roadviewsteps;

import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.EvmeVan.R;
import com.EvmeVan.user.UserProgress;

public class AssessmentTestStep extends SnakeElementStep {

	@Override
	public void updateIfFinish(boolean withAnimation) {
		updateIfFinish(isFinished(), withAnimation);
	}

	@Override
	public void updateIfOpen(boolean withAnimation) {
	}

	@Override
	public void updateIfPass(boolean withAnimation) {
		// Ignores withAnimation and always passes true and false to the two-argument overload.
		updateIfPass(true, false);
	}

	public boolean isFinished() {
		return UserProgress.getInstance().isDoneInitialTest();
	}



	@Override
	public void updateIfFinish(boolean isFinish, boolean withAnimation) {
		// Animates only on a false-to-true change of the stored isFinish flag, so repeated calls
		// while already finished just set the image again.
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
					// At 270 degrees the view is edge-on, so the swap is hidden; it is applied
					// again on each later frame up to 360.
					if(current >= 270) {
						iconView.setImageResource(R.drawable.initial_test_done);
					}
				}
			});
			animator.setDuration(600);
			animator.setInterpolator(new AccelerateDecelerateInterpolator());
			animator.start();
		} else {
			iconView.setImageResource(isFinish ? R.drawable.initial_test_done : R.drawable.initial_test);
		}
		// Stored after the branch so the check above compares against the previous state.
		this.isFinish = isFinish;
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup parent) {
		View stepView = super.onCreateView(inflater, parent);
		titleView.setText(parent.getContext().getString(R.string.assessment_test));
		iconView.setImageResource(R.drawable.initial_test);
		// Sets the icon from current progress, never animated at creation.
		updateIfFinish(false);
		return stepView;
	}

}
