/*
 * Keeps a panel hidden by translating it off-screen past the edge it sticks to, and brings it back
 * by setting the translation to zero, with or without a short animation. The opened flag decides
 * whether a size change or a new edge pushes the panel out again. The listener is told on each
 * open and close call.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A panel that slides in from one edge of its parent and out again. Stick-to values:
 * -1 right, -2 left, -3 top, -4 bottom.
 */
public class SlidingLayer extends FrameLayout {

    public static final int STICK_TO_RIGHT = -1;
    public static final int STICK_TO_LEFT = -2;
    public static final int STICK_TO_TOP = -3;
    public static final int STICK_TO_BOTTOM = -4;

    private static final long ANIMATION_MS = 250;

    /**
     * Told when the layer opens (the content behind gets a gradient) and when it has closed.
     */
    public interface OnInteractListener {
        void showGradient();

        void onClose();
    }

    /**
     * Bottom is the default, and moveOut also treats any value other than the four constants as
     * bottom.
     */
    private int stickTo = STICK_TO_BOTTOM;
    private boolean opened;
    private OnInteractListener listener;

    public SlidingLayer(Context context) {
        super(context);
    }

    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStickTo(int stickTo) {
        this.stickTo = stickTo;
        if (!opened) {
            moveOut(false);
        }
    }

    public boolean isOpened() {
        return opened;
    }

    public void openLayer(boolean smooth) {
        opened = true;
        setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.showGradient();
        }
        if (smooth) {
            animate().translationX(0).translationY(0).setDuration(ANIMATION_MS).start();
        } else {
            setTranslationX(0);
            setTranslationY(0);
        }
    }

    public void closeLayer(boolean smooth) {
        opened = false;
        moveOut(smooth);
        // This runs right after the slide-out starts, not when a smooth animation ends, and opened
        // is already false by then.
        if (listener != null) {
            listener.onClose();
        }
    }

    private void moveOut(boolean smooth) {
        float dx = 0;
        float dy = 0;
        switch (stickTo) {
            case STICK_TO_RIGHT:
                // The offset equals the layer's own size, enough to move it fully past its edge: a
                // 300px wide right-stuck layer moves 300px right.
                dx = getWidth();
                break;
            case STICK_TO_LEFT:
                dx = -getWidth();
                break;
            case STICK_TO_TOP:
                dy = -getHeight();
                break;
            default:
                dy = getHeight();
        }
        if (smooth) {
            animate().translationX(dx).translationY(dy).setDuration(ANIMATION_MS).start();
        } else {
            setTranslationX(dx);
            setTranslationY(dy);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Before the first layout the size is 0, so an earlier moveOut moved nothing. Repeating it
        // with the real size keeps a closed layer out of view.
        if (!opened) {
            moveOut(false);
        }
    }
}
