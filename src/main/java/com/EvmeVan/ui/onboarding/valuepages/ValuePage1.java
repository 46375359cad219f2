/*
 * Plays an animated onboarding graphic in which a dotted path snakes down through four squares and
 * a bike slides in. The FrameLayout holds the bike ImageView and a ContentView that draws the path
 * and the squares. When ContentView is measured, it positions the squares, builds the path and
 * records how far along the path each square lies, and it places the bike. startAnimation posts
 * playAnimation, which reveals the path by shrinking a white eraser dash, pops each square in as
 * the revealed length reaches it, and slides the bike to its measured position. Layout must happen
 * before playback, because playAnimation reads pathSquareLengths and the bike's translation, which
 * are both set during measuring.
 */
package com.EvmeVan.ui.onboarding.valuepages;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.EvmeVan.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Onboarding page that draws a dotted path snaking through four squares placed alternately left
 * and right. Each square pops in as the path reaches it, and a bike rides in from the left.
 */
public class ValuePage1 extends FrameLayout implements ValuePage {

    /**
     * Durations are in milliseconds, and the sizes below are in dp that init converts to pixels.
     */
    private static final int SQUARE_ANIMATION_DURATION = 400;
    private static final int PATH_ANIMATION_DURATION = 1500;
    private static final int NUM_SQUARES = 4;
    private static final int SQUARE_SIZE = 110;
    private static final int PATH_WIDTH = 2;
    private static final int MARGIN_TOP = 50;
    private static final int HORIZONTAL_SPACE = 40;
    /**
     * The custom drawing layer; it is added after bikeView, so the FrameLayout draws it above the
     * bike.
     */
    private ContentView contentView;

    /** Animation Delays **/

    /**
     * Delayed start for pre-Marshmallow
     */
    private static final int INIT_DELAY = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 0 : 1000;
    /**
     * Only the first start waits INIT_DELAY. Once clearAnimation has run with a non-null animators
     * list, it sets this to 0.
     */
    private long delay = INIT_DELAY;

    /**
     * Dimension values
     */
    private float squareSize, marginTop, horizontalSpace, pathWidth;

    /**
     * Paths for main path, eraser path and
     * length until path reaches particular box.
     */
    private Path path;
    private Paint pathPaint;
    private Paint eraserPathPaint;
    /**
     * Holds NUM_SQUARES + 1 entries: the path length up to each square's center, then the total
     * length. It stays null until ContentView is first measured.
     */
    private float[] pathSquareLengths;

    /**
     * Drawables that are the backgrounds and images of boxes
     */
    private Drawable[] squareImageDrawables;
    private Drawable[] squareDrawables;
    private ImageView bikeView;
    /**
     * Keeps onDraw blank until playAnimation has started, and clearAnimation turns it off again.
     */
    private boolean toDraw;

    private List<ValueAnimator> animators;

    /**
     * Posting through the handler lets clearAnimation drop a pending start with removeCallbacks.
     */
    private final Handler handler = new Handler();
    private final Runnable playRunnable = new Runnable() {
        @Override
        public void run() {
            playAnimation();
        }
    };

    /**
     * Holds the current scale of each square. Entries stay 0 until that square's pop animation
     * starts, so onDraw scales the square to nothing and it is hidden until then.
     */
    private float[] squareScales;

    public ValuePage1(Context context) {
        super(context);
        init(context);
    }

    public ValuePage1(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ValuePage1(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public Drawable[] getSquareDrawables() {
        return squareDrawables;
    }

    public Drawable[] getSquareImageDrawables() {
        return squareImageDrawables;
    }

    @Override
    public void startAnimation() {
        // Clearing first means a repeated start cannot stack a second set of animators or a second
        // pending post.
        clearAnimation();
        handler.postDelayed(playRunnable, delay);
    }

    @Override
    public void clearAnimation() {
        handler.removeCallbacks(playRunnable);
        if ( animators != null ) {
            for (ValueAnimator animator : animators) {
                // Cancelling the bike animator runs its onAnimationCancel, which moves the bike
                // back to its resting position before the next run.
                animator.cancel();
            }
            delay = 0;
        }
        animators = new ArrayList<>();
        // A fresh zero-filled array hides every square again until its pop animation runs.
        squareScales = new float[squareScales.length];

        bikeView.setVisibility(INVISIBLE);
        toDraw = false;
        contentView.invalidate();
    }

    /**
     * Draws the path, pops up the boxes one after another
     * and rides the bike in.
     */
    private void playAnimation() {
        // Animates the revealed length from 0 to the total path length, for example from 0 to 1200
        // px over 1.5 s.
        ValueAnimator animator = ValueAnimator.ofFloat(0, pathSquareLengths[NUM_SQUARES]);
        animator.setDuration(PATH_ANIMATION_DURATION);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());

        // Acts as a mutable counter that the anonymous listener can update. It holds the index of
        // the next square still waiting to pop.
        final AtomicInteger currentSquarePosition = new AtomicInteger();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float length = (float) animation.getAnimatedValue();
                float eraserLength = pathSquareLengths[NUM_SQUARES] - length;
                // Dash intervals are on, off, on, off: nothing for the first `length` pixels, then
                // white over the remainder. With a total of 1000 and a length of 300, the first
                // 300 px of blue dots show and the other 700 are covered.
                eraserPathPaint.setPathEffect(new DashPathEffect(new float[]{0, length, eraserLength, 0}, 0));

                int squareIndex = currentSquarePosition.get();
                // At most one square starts per frame. If a single frame passes two thresholds,
                // the second square starts on the next frame.
                if (squareIndex < NUM_SQUARES && length >= pathSquareLengths[squareIndex]) {
                    // Overshoots to 1.1 and settles at 1, so the square pops slightly larger than
                    // its final size.
                    ValueAnimator animator = ValueAnimator.ofFloat(0.4f, 1.1f, 1f);
                    animator.setDuration(SQUARE_ANIMATION_DURATION);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            squareScales[squareIndex] = (float) animation.getAnimatedValue();
                            // Alpha rises from 155 to 255 as the pop progresses, and squareIndex
                            // is the captured index of this square.
                            int alpha = (int) (155 + 100 * animation.getAnimatedFraction());
                            squareImageDrawables[squareIndex].setAlpha(alpha);
                            squareDrawables[squareIndex].setAlpha(alpha);
                            contentView.invalidate();
                        }
                    });
                    animators.add(animator);
                    animator.start();

                    // increase the square position
                    currentSquarePosition.set(squareIndex + 1);
                }

                // Redraws on every frame so the moving eraser dash shows, even when no square
                // pops.
                contentView.invalidate();
            }
        });

        animators.add(animator);
        animator.start();

        // Slides from one bike width off the left edge to the translationX set during measuring,
        // so layout must already have run.
        animator = ValueAnimator.ofFloat(- bikeView.getWidth(), bikeView.getTranslationX());
        animator.setDuration(2250);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                bikeView.setTranslationX((float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new Animator.AnimatorListener() {

            // Captured when the listener is created, so it equals the target; a cancel restores it
            // and the next run aims at the same spot.
            float stopPosition = bikeView.getTranslationX();
            AnimationDrawable bikeAnimation = (AnimationDrawable) bikeView.getDrawable();

            @Override
            public void onAnimationStart(Animator animation) {
                // The bike was hidden by clearAnimation and appears only once the slide begins.
                bikeView.setVisibility(VISIBLE);
                bikeAnimation.start();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                bikeAnimation.stop();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                bikeAnimation.stop();
                bikeView.setTranslationX(stopPosition);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animators.add(animator);
        animator.start();

        // Enables onDraw now that the eraser effect and scales are in place for the first frame.
        toDraw = true;
    }

    private void init(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The dp constants become pixels for this display's density.
        marginTop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MARGIN_TOP, metrics);
        horizontalSpace = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HORIZONTAL_SPACE, metrics);
        pathWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PATH_WIDTH, metrics);
        // Dots and gaps are both three stroke widths; a 2 dp stroke at density 2 gives 4 px, so
        // the dots and gaps are 12 px.
        float pointSpace = pathWidth * 3;

        path = new Path();
        pathPaint = new Paint();
        pathPaint.setColor(ContextCompat.getColor(context, R.color.light_blue));
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeWidth(pathWidth);
        pathPaint.setPathEffect(new DashPathEffect(new float[]{pointSpace, pointSpace}, pointSpace));

        eraserPathPaint = new Paint();
        eraserPathPaint.setColor(Color.WHITE);
        eraserPathPaint.setStyle(Paint.Style.STROKE);
        // Twice the blue stroke width, so the white eraser covers the dotted line entirely where
        // it is drawn.
        eraserPathPaint.setStrokeWidth(pathWidth * 2);

        squareSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SQUARE_SIZE, metrics);

        squareDrawables = new Drawable[NUM_SQUARES];
        for (int i = 0; i < NUM_SQUARES; i++) {
            // mutate gives each square its own drawable state, so setAlpha on one square does not
            // change the other squares.
            squareDrawables[i] = ContextCompat.getDrawable(context, R.drawable.snake_element).mutate();
        }

        squareImageDrawables = new Drawable[NUM_SQUARES];
        squareImageDrawables[0] = ContextCompat.getDrawable(context, R.drawable.snake_icon);
        squareImageDrawables[1] = ContextCompat.getDrawable(context, R.drawable.tutor_snake);
        squareImageDrawables[2] = ContextCompat.getDrawable(context, R.drawable.test_snake_small).mutate();
        squareImageDrawables[3] = ContextCompat.getDrawable(context, R.drawable.school_snake);

        squareScales = new float[NUM_SQUARES];

        bikeView = new ImageView(context);
        bikeView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bikeView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.animation_bike));
        this.addView(bikeView);

        contentView = new ContentView(context);
        bikeView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.addView(contentView);
    }

    /**
     * Draws from the outer ValuePage1 fields and computes their layout whenever it is measured.
     */
    public class ContentView extends View {

        public ContentView(Context context) {
            super(context);
        }

        public ContentView(@Nullable Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public ContentView(@Nullable Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The white eraser is drawn over the blue dotted path, so only the revealed start of
            // the path shows.
            if (toDraw) {
                canvas.drawPath(path, pathPaint);
                canvas.drawPath(path, eraserPathPaint);

                for (int i = 0; i < NUM_SQUARES; i++) {
                    float scale = squareScales[i];

                    // Scales around the image's center, which update also places at the square's
                    // center. Canvas save and restore are skipped once a square has settled at
                    // exactly 1.
                    if (scale != 1) {
                        canvas.save();
                        float cx = squareImageDrawables[i].getBounds().centerX();
                        float cy = squareImageDrawables[i].getBounds().centerY();
                        canvas.scale(scale, scale, cx, cy);
                    }

                    squareDrawables[i].draw(canvas);
                    squareImageDrawables[i].draw(canvas);
                    if (scale != 1) {
                        canvas.restore();
                    }
                }
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // A zero size would give a meaningless layout, so update runs only for a positive
            // measured size.
            if (getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
                update(getMeasuredWidth(), getMeasuredHeight());
            }
        }

        private void update(int width, int height) {
            // Splits the height below the margin into 4.25 row spacings, one for each square plus
            // a quarter for the tail. With a height of 1000 and a margin of 100, vSpace ≈ 211.8
            // and halfVSpace ≈ 105.9.
            float vSpace = (height - marginTop) / 4.25f;
            float halfVSpace = vSpace / 2;

            // Gives the length of each straight run, with room for horizontalSpace plus a
            // half-spacing curve on both sides. With a width of 800 and a horizontalSpace of 80,
            // hSpace ≈ 800 − 2·185.9 = 428.2.
            float hSpace = width - 2 * (horizontalSpace + halfVSpace);

            // Caps the square at 4/3 of the row spacing, so squares in neighbouring rows never
            // overlap. With vSpace ≈ 211.8 the cap is ≈ 282.4, and scale shrinks the images by the
            // same ratio.
            float maxSize = vSpace * 4 / 3;
            float finalSquareSize = squareSize > maxSize ? maxSize : squareSize;
            float scale = finalSquareSize / squareSize;
            float halfSquareSize = finalSquareSize / 2;

            // Centers each square vertically on its row's line, which for row i lies at marginTop
            // + halfVSpace + i·vSpace.
            float top = marginTop + halfVSpace - halfSquareSize;
            for (int i = 0; i < NUM_SQUARES; i++) {
                float left = horizontalSpace + halfVSpace;
                // Even rows sit on the left and odd rows on the right, matching the path direction
                // d in the loop below.
                if (i % 2 == 1) {
                    // Right-hand squares end where the straight run ends, at horizontalSpace +
                    // halfVSpace + hSpace.
                    left += hSpace - finalSquareSize;
                }
                int rWidth = (int) (left + finalSquareSize);
                int rHeight = (int) (top + finalSquareSize);
                squareDrawables[i].setBounds((int) left, (int) top, rWidth, rHeight);

                // The icon keeps its intrinsic aspect ratio, is scaled like the square and is
                // centered inside it.
                float finalWidth = squareImageDrawables[i].getIntrinsicWidth() * scale;
                float finalHeight = squareImageDrawables[i].getIntrinsicHeight() * scale;
                int dx = (int) ((finalSquareSize - finalWidth) / 2 + left);
                rWidth = (int) (dx + finalWidth);
                int dy = (int) ((finalSquareSize - finalHeight) / 2 + top);
                rHeight = (int) (dy + finalHeight);
                squareImageDrawables[i].setBounds(dx, dy, rWidth, rHeight);

                // vertically space out squares
                top += vSpace;
            }

            PathMeasure pathMeasure = new PathMeasure();
            pathSquareLengths = new float[NUM_SQUARES + 1];
            path.reset();
            // Starts at the left edge on row 0's line, then runs to the start of the squares'
            // column.
            path.moveTo(0, marginTop + halfVSpace);
            path.rLineTo(horizontalSpace + halfVSpace, 0);

            for (int i = 0; i < NUM_SQUARES; i++) {
                float d = (i % 2 == 0) ? 1 : -1;
                float halfVSpaceDirected = halfVSpace * d;

                // move by half a square size
                path.rLineTo(halfSquareSize * d, 0);

                // measure length and store its value
                pathMeasure.setPath(path, false);
                // Records the length at the square's center, so each square pops when the revealed
                // path reaches its middle.
                pathSquareLengths[i] = pathMeasure.getLength();

                // continue to the end of the horizontal line
                path.rLineTo((hSpace - halfSquareSize) * d, 0);

                // curve down, then back toward the next row
                path.rQuadTo(halfVSpaceDirected, 0, halfVSpaceDirected, halfVSpace);
                // The two curves together move down one vSpace and back by halfVSpace. On the last
                // row only the first curve is drawn, leaving the path heading downward.
                if (i < NUM_SQUARES - 1) path.rQuadTo(0, halfVSpace, -halfVSpaceDirected, halfVSpace);
            }

            // measure the total length of the path
            path.rLineTo(0, halfVSpace / 2);
            pathMeasure.setPath(path, false);
            pathSquareLengths[NUM_SQUARES] = pathMeasure.getLength();

            // Places the bike's bottom on the top edge of row 0's stroke.
            float bikeY = marginTop + halfVSpace - bikeView.getMeasuredHeight() - pathWidth / 2;
            // Centers the bike horizontally over the first square, and playAnimation later reads
            // this value as its target.
            float bikeX = squareDrawables[0].getBounds().centerX() - bikeView.getMeasuredWidth() / 2;
            bikeView.setTranslationY(bikeY);
            bikeView.setTranslationX(bikeX);
        }
    }
}
