/*
 * Turns raw touches on a RecyclerView into row click and long-click callbacks. A GestureDetector
 * is fed from an item-touch listener; a finished tap reports the adapter row under the finger to
 * the click listener, and a held press reports it to the long-click listener. A static weak map
 * ties each RecyclerView to its helper so addTo hands back the same one, and a listener set later
 * replaces the earlier one.
 */
package org.belrito.iris.util;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Adds row click and long-click callbacks to a RecyclerView. One helper per RecyclerView:
 * addTo returns the one already attached.
 */
public class RecyclerHelper {

    public interface ItemClickListener {
        void onItemClick(RecyclerView parent, int position, View view);
    }

    public interface ItemLongClickListener {
        boolean onItemLongClick(RecyclerView parent, int position, View view);
    }

    /**
     * Key and value are both weak: the helper holds its RecyclerView, so a strong value would keep
     * the key alive for ever. The touch listener registered on the view reads this helper's
     * fields, which keeps the helper reachable for as long as the view is.
     */
    private static final Map<RecyclerView, WeakReference<RecyclerHelper>> HELPERS = new WeakHashMap<>();

    private final RecyclerView recyclerView;
    private ItemClickListener clickListener;
    private ItemLongClickListener longClickListener;

    private RecyclerHelper(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        final GestureDetector detector = new GestureDetector(recyclerView.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        // Returning true makes the detector's onTouchEvent return true on the
                        // finger-up of a tap, which is the signal the intercept below waits for; a
                        // long press does not end in this callback, so it never also clicks.
                        return true;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        View child = RecyclerHelper.this.recyclerView.findChildViewUnder(e.getX(), e.getY());
                        if (child != null && longClickListener != null) {
                            int position = RecyclerHelper.this.recyclerView.getChildAdapterPosition(child);
                            if (position != RecyclerView.NO_POSITION) {
                                longClickListener.onItemLongClick(RecyclerHelper.this.recyclerView, position, child);
                            }
                        }
                    }
                });
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                View child = rv.findChildViewUnder(e.getX(), e.getY());
                if (child != null && detector.onTouchEvent(e) && clickListener != null) {
                    int position = rv.getChildAdapterPosition(child);
                    if (position != RecyclerView.NO_POSITION) {
                        clickListener.onItemClick(rv, position, child);
                    }
                }
                // Returning false never takes the gesture away from the RecyclerView, so scrolling
                // and the rows' own touch handling go on as usual.
                return false;
            }
        });
        HELPERS.put(recyclerView, new WeakReference<>(this));
    }

    public static RecyclerHelper addTo(RecyclerView recyclerView) {
        WeakReference<RecyclerHelper> ref = HELPERS.get(recyclerView);
        RecyclerHelper existing = ref != null ? ref.get() : null;
        if (existing != null) {
            return existing;
        }
        return new RecyclerHelper(recyclerView);
    }

    public RecyclerHelper setOnItemClickListener(ItemClickListener listener) {
        this.clickListener = listener;
        return this;
    }

    public RecyclerHelper setOnItemLongClickListener(ItemLongClickListener listener) {
        this.longClickListener = listener;
        return this;
    }
}
