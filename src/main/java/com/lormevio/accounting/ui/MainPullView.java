/*
 * Lets the user pull the content of this FrameLayout down when nothing inside it can scroll up.
 * onInterceptTouchEvent takes over a gesture once a downward move passes the touch slop and
 * canScrollUp is false. onTouchEvent then moves every child by half the finger's travel and
 * reports that distance. On up or cancel it reports whether the trigger distance was reached, and
 * springBack animates setPullProgress from 0 to 1, scaling the released offset down to zero.
 */
package com.lormevio.accounting.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The record list container of the main page. When the list is at its top, pulling down moves
 * the content with the finger (at half speed); letting go past the trigger distance counts as
 * "pull to add a record". The content then springs back.
 */
public class MainPullView extends FrameLayout {

    public interface PullListener {
        void onPullStart();

        /**
         * @param percent the current pull distance in pixels
         */
        void onPull(float percent);

        void onPullEnd(boolean triggered);
    }

    private final int touchSlop;
    /**
     * 80 dp in pixels, compared with the halved offset, so the finger must travel about 160 dp
     * past the point where the pull began.
     */
    private final float triggerDistance;
    private PullListener pullListener;
    private float downY;
    private boolean pulling;
    private float offset;
    /**
     * Snapshot of the offset at release; setPullProgress scales from it, so the spring-back starts
     * where the finger let go.
     */
    private float releaseOffset;
    private ValueAnimator backAnimator;

    public MainPullView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = 80 * getResources().getDisplayMetrics().density;
    }

    public void setPullListener(PullListener pullListener) {
        this.pullListener = pullListener;
    }

    /**
     * Moves the content back towards rest: 0 leaves it where it was let go, 1 puts it at rest.
     */
    public void setPullProgress(float progress) {
        // For example, releaseOffset 200 and progress 0.25 give an offset of 150.
        setOffset(releaseOffset * (1f - progress));
    }

    private void setOffset(float offset) {
        this.offset = offset;
        for (int i = 0; i < getChildCount(); i++) {
            // translationY moves the children only when drawn; their layout positions stay the
            // same.
            getChildAt(i).setTranslationY(offset);
        }
    }

    /**
     * Checks the view itself and then recurses into visible children. Any scrollable child, at any
     * depth, that is not at its top blocks the pull.
     */
    private static boolean canScrollUp(View view) {
        if (view.canScrollVertically(-1)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == VISIBLE && canScrollUp(child)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                // Each new gesture starts out not pulling.
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a downward move beyond the slop counts. An upward move, or a child that can
                // still scroll up, leaves the events to the children.
                if (!pulling && ev.getY() - downY > touchSlop && !canScrollUp(this)) {
                    startPull(ev.getY());
                }
                break;
        }
        // Once this returns true the rest of the gesture is taken from the children and goes to
        // onTouchEvent.
        return pulling;
    }

    private void startPull(float y) {
        pulling = true;
        // Resetting downY to where the pull began makes the offset start at 0, so the slop
        // distance does not show up as a jump.
        downY = y;
        if (backAnimator != null) {
            // A new pull during the spring-back stops the animation so it does not fight the
            // finger.
            backAnimator.cancel();
        }
        if (pullListener != null) {
            pullListener.onPullStart();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Claiming DOWN keeps moves coming here when no child consumed the touch.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!pulling) {
                    // The same start check as in interception, for gestures that reach this view
                    // directly.
                    if (event.getY() - downY > touchSlop && !canScrollUp(this)) {
                        startPull(event.getY());
                    }
                    return true;
                }
                // Half the finger travel; the max keeps a move back above the start at 0. For
                // example, 100 px down gives an offset of 50.
                setOffset(Math.max(0f, (event.getY() - downY) / 2f));
                if (pullListener != null) {
                    pullListener.onPull(offset);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    pulling = false;
                    // A cancel never triggers. An up triggers only when the offset is at least
                    // triggerDistance.
                    boolean triggered = event.getActionMasked() == MotionEvent.ACTION_UP && offset >= triggerDistance;
                    releaseOffset = offset;
                    if (pullListener != null) {
                        pullListener.onPullEnd(triggered);
                    }
                    springBack();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void springBack() {
        // A new animator is made on each release and kept in the field so startPull can cancel it.
        backAnimator = ValueAnimator.ofFloat(0f, 1f);
        backAnimator.setDuration(300);
        backAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setPullProgress((float) animation.getAnimatedValue());
            }
        });
        backAnimator.start();
    }
}
