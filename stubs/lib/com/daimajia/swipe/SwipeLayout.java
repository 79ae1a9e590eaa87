// Stand-in for daimajia's SwipeLayout (AndroidSwipeLayout, not served here): a FrameLayout whose
// last child (the surface) slides left, by a horizontal drag or by open()/close(), to uncover its
// first child (the bottom view) at the right edge, the library's default drag edge. In LayDown mode
// the bottom view lies still under the surface; in PullOut mode it is pulled in beside it.
// Listeners hear the start of opening and closing, each move, the release of a drag, and the open
// and closed ends.
package com.daimajia.swipe;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {
    public enum ShowMode { LayDown, PullOut }

    private enum Status { Close, Middle, Open }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);
        void onOpen(SwipeLayout layout);
        void onStartClose(SwipeLayout layout);
        void onClose(SwipeLayout layout);
        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);
        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private ShowMode showMode = ShowMode.PullOut;
    private Status status = Status.Close;
    /** How far left the surface has slid, 0 (closed) to the bottom view's width (open). */
    private int offset;
    private ValueAnimator slide;
    private int slideTarget;
    private VelocityTracker velocity;
    private float downX, downY;
    private int downOffset;
    private boolean dragging;

    public SwipeLayout(Context context) { this(context, null); }

    /**
     * The attributes go only to FrameLayout here; the library also reads its own swipe settings,
     * such as show mode and drag edge, from them.
     */
    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public ShowMode getShowMode() { return showMode; }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        requestLayout();
    }

    public void addSwipeListener(SwipeListener listener) { listeners.add(listener); }

    public void open(boolean smooth) { slideTo(bottomWidth(), smooth); }

    public void close(boolean smooth) { slideTo(0, smooth); }

    private View surface() { return getChildAt(getChildCount() - 1); }

    private View bottom() { return getChildAt(0); }

    private int bottomWidth() { return getChildCount() < 2 ? 0 : bottom().getMeasuredWidth(); }

    private void slideTo(int target, boolean smooth) {
        if (getChildCount() < 2) return;
        if (slide != null && slide.isRunning() && slideTarget == target && smooth) return;
        if (slide != null) slide.cancel();
        slide = null;
        if (!smooth || target == offset) {
            moveTo(target);
            return;
        }
        slideTarget = target;
        slide = ValueAnimator.ofInt(offset, target);
        slide.addUpdateListener(a -> moveTo((Integer) a.getAnimatedValue()));
        slide.start();
    }

    /** Slides the surface, places the bottom view, then tells the listeners what changed. */
    private void moveTo(int newOffset) {
        offset = Math.max(0, Math.min(bottomWidth(), newOffset));
        place();
        Status now = offset == 0 ? Status.Close : offset == bottomWidth() ? Status.Open : Status.Middle;
        Status before = status;
        status = now;
        List<SwipeListener> heard = new ArrayList<>(listeners);
        if (before == Status.Close && now != Status.Close) for (SwipeListener l : heard) l.onStartOpen(this);
        if (before == Status.Open && now != Status.Open) for (SwipeListener l : heard) l.onStartClose(this);
        for (SwipeListener l : heard) l.onUpdate(this, -offset, 0);
        if (now != before && now == Status.Open) for (SwipeListener l : heard) l.onOpen(this);
        if (now != before && now == Status.Close) for (SwipeListener l : heard) l.onClose(this);
    }

    private void place() {
        if (getChildCount() < 2) return;
        View s = surface(), b = bottom();
        s.offsetLeftAndRight(getPaddingLeft() - offset - s.getLeft());
        int left = showMode == ShowMode.LayDown ? getWidth() - b.getMeasuredWidth() : s.getRight();
        b.layout(left, b.getTop(), left + b.getMeasuredWidth(), b.getBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        offset = Math.min(bottomWidth(), offset);
        place();
    }

    /** Takes the gesture over once it moves sideways past the touch slop. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (getChildCount() < 2) return false;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            downOffset = offset;
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = ev.getX() - downX, dy = ev.getY() - downY;
            dragging = Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy);
            if (dragging && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }

    /** Follows the drag; on release, opens when more than half of the bottom view shows. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getChildCount() < 2) return super.onTouchEvent(event);
        if (velocity == null) velocity = VelocityTracker.obtain();
        velocity.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onInterceptTouchEvent(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (slide != null) slide.cancel();
                slide = null;
                moveTo(downOffset - Math.round(event.getX() - downX));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocity.computeCurrentVelocity(1000);
                float xvel = velocity.getXVelocity(), yvel = velocity.getYVelocity();
                velocity.recycle();
                velocity = null;
                for (SwipeListener l : new ArrayList<>(listeners)) l.onHandRelease(this, xvel, yvel);
                // Decides by distance alone, opening past half the bottom width, while the library
                // also weighs the fling's speed when a drag is let go.
                if (status == Status.Middle) slideTo(offset * 2 > bottomWidth() ? bottomWidth() : 0, true);
                dragging = false;
                return true;
            default:
                return true;
        }
    }
}
