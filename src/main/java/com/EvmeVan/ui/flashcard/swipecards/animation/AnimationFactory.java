package com.EvmeVan.ui.flashcard.swipecards.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ViewAnimator;

/**
 * Animations of the flashcards: a card turns over around its vertical axis.
 */
public class AnimationFactory {

    /**
     * Which way a card turns; the deck's cards turn one way only.
     */
    public enum FlipDirection {
        LEFT_RIGHT
    }

    private static final int HALF_FLIP_DURATION = 250;
    private static final float EDGE_ON_DEGREES = 90;

    /**
     * Turns the animator over to its next child (after the last one, the first): the shown side
     * turns away to its edge, then the next side turns in from its edge.
     */
    public static void flipTransition(ViewAnimator viewAnimator, FlipDirection direction) {
        Animation outAnimation = new FlipAnimation(0, EDGE_ON_DEGREES);
        outAnimation.setDuration(HALF_FLIP_DURATION);
        outAnimation.setInterpolator(new AccelerateInterpolator());

        Animation inAnimation = new FlipAnimation(-EDGE_ON_DEGREES, 0);
        inAnimation.setDuration(HALF_FLIP_DURATION);
        inAnimation.setStartOffset(HALF_FLIP_DURATION);
        inAnimation.setInterpolator(new DecelerateInterpolator());

        viewAnimator.setOutAnimation(outAnimation);
        viewAnimator.setInAnimation(inAnimation);
        viewAnimator.showNext();
    }

    /**
     * Rotates a view around the vertical line through its centre.
     */
    private static class FlipAnimation extends Animation {
        private final float fromDegrees;
        private final float toDegrees;
        private final Camera camera = new Camera();
        private float centerX;
        private float centerY;

        FlipAnimation(float fromDegrees, float toDegrees) {
            this.fromDegrees = fromDegrees;
            this.toDegrees = toDegrees;
            setFillAfter(false);
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            centerX = width / 2f;
            centerY = height / 2f;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
            Matrix matrix = t.getMatrix();
            camera.save();
            camera.rotateY(degrees);
            camera.getMatrix(matrix);
            camera.restore();
            matrix.preTranslate(-centerX, -centerY);
            matrix.postTranslate(centerX, centerY);
        }
    }
}
