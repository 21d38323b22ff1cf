/*
 * Lets a row's front view be dragged horizontally between 0 and minus the width of the button row,
 * using a ViewDragHelper whose callback captures only the front view and clamps its position.
 * While swiping is enabled, touches go through the helper, a release settles the view fully open
 * or closed, and computeScroll drives the settle animation. Each position change passes through
 * updateState, which flips opened and tells the listener only at the two end positions.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

/**
 * A list row whose front view can be dragged to the left to uncover the action buttons behind it.
 * The first child is the button row (aligned to the right edge), the last child the front view.
 * Opened means the front view is moved left by the width of the button row.
 */
public class SwipeLayout extends FrameLayout {

    /**
     * Told when a row has been swiped fully open or back closed.
     */
    public interface SwipeListener {
        void onOpened(SwipeLayout layout);

        void onClosed(SwipeLayout layout);
    }

    private final ViewDragHelper dragHelper;
    private SwipeListener swipeListener;
    private boolean swipeEnabled = true;
    private boolean opened;
    private float downX;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dragHelper = ViewDragHelper.create(this, 1.0f, new DragCallback());
    }

    public void setSwipeEnabled(boolean enabled) {
        this.swipeEnabled = enabled;
        if (!enabled && opened) {
            // Closing without animation snaps a disabled row shut at once, since its touches no
            // longer reach the helper.
            close(false);
        }
    }

    public void setSwipeListener(SwipeListener listener) {
        this.swipeListener = listener;
    }

    private View getFrontView() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private int getDragRange() {
        // The range is zero when there is only one child, which clamps the front view at 0 and
        // keeps updateState from ever reporting open.
        return getChildCount() > 1 ? getChildAt(0).getWidth() : 0;
    }

    public void open() {
        open(true);
    }

    public void open(boolean animate) {
        moveTo(-getDragRange(), animate);
    }

    public void close() {
        close(true);
    }

    public void close(boolean animate) {
        moveTo(0, animate);
    }

    private void moveTo(int left, boolean animate) {
        View front = getFrontView();
        if (front == null) {
            return;
        }
        // smoothSlideViewTo returns false when the view is already at the target. In that case the
        // offset is applied directly and updateState runs by hand, since no drag callback fires
        // for a direct offset.
        if (animate && dragHelper.smoothSlideViewTo(front, left, front.getTop())) {
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            front.offsetLeftAndRight(left - front.getLeft());
            updateState(front.getLeft());
        }
    }

    private void updateState(int left) {
        int range = getDragRange();
        // Only the two end positions change the state, and each fires once. With a 200px range,
        // left -120 changes nothing, -200 opens and 0 closes.
        if (range > 0 && left == -range && !opened) {
            opened = true;
            if (swipeListener != null) {
                swipeListener.onOpened(this);
            }
        } else if (left == 0 && opened) {
            opened = false;
            if (swipeListener != null) {
                swipeListener.onClosed(this);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getChildCount() > 1) {
            View buttons = getChildAt(0);
            int width = buttons.getMeasuredWidth();
            // FrameLayout places the buttons by gravity; this pins them to the right edge at their
            // measured width and keeps their vertical place.
            buttons.layout(getWidth() - width, buttons.getTop(), getWidth(), buttons.getBottom());
        }
        View front = getFrontView();
        if (front != null && opened) {
            // Layout puts the front view back at its laid-out position, so an open row is moved
            // left to -range again to stay open.
            front.offsetLeftAndRight(-getDragRange() - front.getLeft());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When swiping is disabled, touches pass to the children as in a plain FrameLayout. When
        // it is enabled, a down event over the front view is intercepted, so the whole gesture
        // comes to this layout and its children never get it.
        if (!swipeEnabled) {
            return super.onInterceptTouchEvent(ev);
        }
        // A touch on the front view is the row's (a tap or a swipe), not the buttons' behind it.
        return dragHelper.shouldInterceptTouchEvent(ev) || (ev.getActionMasked() == MotionEvent.ACTION_DOWN
                && dragHelper.isViewUnder(getFrontView(), (int) ev.getX(), (int) ev.getY()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipeEnabled) {
            return super.onTouchEvent(event);
        }
        dragHelper.processTouchEvent(event);
        // A touch that ends where it began (within the touch slop) is a tap: a click on the row.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(event.getX() - downX) <= dragHelper.getTouchSlop()) {
            performClick();
        }
        return true;
    }

    @Override
    public void computeScroll() {
        // Advances a settle started by moveTo or onViewReleased by one frame and asks for another
        // frame until it ends.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return swipeEnabled && child == getFrontView();
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return getDragRange();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Keeps left between -range and 0: with range 200, a drag to -250 stops at -200 and
            // one to 30 stops at 0.
            return Math.max(-getDragRange(), Math.min(0, left));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return child.getTop();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int range = getDragRange();
            // Any leftward fling opens and any rightward one closes. With no velocity the row
            // opens past half the range, so left -120 of 200 is past -100 and opens.
            boolean open = xvel < 0 || (xvel == 0 && releasedChild.getLeft() < -range / 2);
            if (dragHelper.settleCapturedViewAt(open ? -range : 0, releasedChild.getTop())) {
                ViewCompat.postInvalidateOnAnimation(SwipeLayout.this);
            }
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            updateState(left);
        }
    }
}
