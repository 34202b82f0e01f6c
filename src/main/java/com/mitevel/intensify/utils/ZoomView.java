/*
 * Zooms and pans the first child by writing scale, pivot and translation on that child. Every
 * event is fed to a ScaleGestureDetector from both onInterceptTouchEvent and onTouchEvent; its
 * onScale changes the shared scale and offsets, and one-finger moves add to the offsets in
 * onTouchEvent. Every change goes through applyToChild, which clamps the offsets before setting
 * them. As a result the child never moves right of or below its laid-out start, and while it is
 * larger its far edge never comes inside ours.
 */
package com.mitevel.intensify.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A FrameLayout that zooms its child with two fingers and pans it with one when it is larger than
 * the view. The child
 * is scaled and moved through its own view properties, so taps on it still hit what is drawn.
 */
public class ZoomView extends FrameLayout {

    /**
     * Scale bounds: 1 keeps the child at its laid-out size, and 4 is the most zoom allowed.
     */
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;

    private final ScaleGestureDetector scaleDetector;
    /**
     * Distance in pixels that a finger must travel before a drag is taken from the child.
     */
    private final int touchSlop;
    /**
     * Current scale, read and written by onScale, canPan and applyToChild.
     */
    private float mScaleFactor = MIN_SCALE;
    /**
     * Child translation in pixels; applyToChild keeps it at or below 0.
     */
    private float translateX;
    private float translateY;
    /**
     * Last pointer position, used for the per-move pan delta.
     */
    private float lastX;
    private float lastY;
    /**
     * Where the gesture went down, so the drag distance can be measured against touchSlop.
     */
    private float downX;
    private float downY;

    public ZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                View child = getChildAt(0);
                if (child == null) {
                    return false;
                }
                // The scale is multiplied by this step's factor and then clamped: at scale 3.5 a
                // factor of 1.5 would give 5.25, which is kept at 4.
                float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, mScaleFactor * detector.getScaleFactor()));
                // Keep the point between the fingers where it is.
                float focusX = detector.getFocusX() - child.getLeft();
                float focusY = detector.getFocusY() - child.getTop();
                // The content point under the focus, (focus - translate) / oldScale, stays under
                // it: with focus 500, translate 0 and scale going from 1 to 2, translate becomes
                // 500 - 2·500 = -500.
                translateX = focusX - newScale * (focusX - translateX) / mScaleFactor;
                translateY = focusY - newScale * (focusY - translateY) / mScaleFactor;
                mScaleFactor = newScale;
                applyToChild();
                return true;
            }
        });
    }

    /**
     * Back to the unzoomed, unmoved child.
     */
    public void resetmScaleFactor() {
        mScaleFactor = MIN_SCALE;
        translateX = 0;
        translateY = 0;
        applyToChild();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The detector also sees events here, because while the child consumes a gesture
        // onTouchEvent gets nothing until this method intercepts.
        scaleDetector.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The down is not intercepted, so a tap can still reach the child; its position is
                // kept for the slop check.
                downX = lastX = ev.getX();
                downY = lastY = ev.getY();
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger takes the gesture from the child, so the pinch continues in
                // onTouchEvent.
                return true;
            case MotionEvent.ACTION_MOVE:
                // A drag over a child larger than us (zoomed or not) is ours; a tap stays with
                // the child.
                return canPan()
                        && Math.hypot(ev.getX() - downX, ev.getY() - downY) > touchSlop;
            default:
                return false;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // This is also reached directly when no child took the down.
        scaleDetector.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && ev.getPointerCount() == 1) {
                    // Keeps ancestors, such as a scrolling list, from taking the pan away
                    // mid-drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    translateX += ev.getX() - lastX;
                    translateY += ev.getY() - lastY;
                    applyToChild();
                }
                // Updated even during a pinch, so a pan that follows does not jump.
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left on screen goes on panning from where it is.
                int remaining = ev.getActionIndex() == 0 ? 1 : 0;
                lastX = ev.getX(remaining);
                lastY = ev.getY(remaining);
                break;
            default:
                break;
        }
        // Always consumes, so the rest of the gesture stream keeps coming here.
        return true;
    }

    private boolean canPan() {
        View child = getChildAt(0);
        // Includes the child's left and top offset, so a child placed with a margin can pan even
        // at scale 1 when it reaches past our edge.
        return child != null && (child.getLeft() + child.getWidth() * mScaleFactor > getWidth()
                || child.getTop() + child.getHeight() * mScaleFactor > getHeight());
    }

    private void applyToChild() {
        View child = getChildAt(0);
        if (child == null) {
            return;
        }
        // The scaled child may move left/up until its far edge reaches ours, never past its
        // own start.
        translateX = Math.max(Math.min(0f, getWidth() - child.getLeft() - child.getWidth() * mScaleFactor), Math.min(0f, translateX));
        // Worked example on x: with a view width of 1000 and a child at 0 with width 1000 at scale
        // 2, the bound is min(0, 1000 - 2000) = -1000, so translateX stays in -1000..0; at scale 1
        // the bound is 0 and the child cannot move.
        translateY = Math.max(Math.min(0f, getHeight() - child.getTop() - child.getHeight() * mScaleFactor), Math.min(0f, translateY));
        // A pivot of 0 scales from the child's top-left, which is what the translation math in
        // onScale and the bounds above assume.
        child.setPivotX(0);
        child.setPivotY(0);
        child.setScaleX(mScaleFactor);
        child.setScaleY(mScaleFactor);
        child.setTranslationX(translateX);
        child.setTranslationY(translateY);
    }
}
