package org.belrito.iris.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.belrito.iris.adapters.ItemSelectionCallback;

/**
 * RecyclerView.ItemDecoration that applies a divider after each item in a RecyclerView
 */
public class ListDividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * Filter that decides, by item position, whether to leave out the divider space
     */
    private ItemDecorationFilter decorationFilter;

    /**
     * Drawable used as the divider
     */
    private Drawable divider;

    /**
     * Constructor
     *
     * @param context Current context
     * @param resId Drawable to be used as the divider
     */
    public ListDividerDecoration(Context context, int resId) {
        this(context, resId, null);
    }

    /**
     * Constructor with an ItemSelectionCallback to add additional
     * control onto whether or not a divider should be drawn
     *
     * @param context Current context
     * @param resId Resource to be used to draw the drawable
     * @param dividerFilter Filter that decides whether to draw the divider or not
     */
    public ListDividerDecoration(Context context, int resId, ItemSelectionCallback dividerFilter) {

        // This filter only decides what onDraw paints. getItemOffsets still reserves space for
        // every item.
        this.dividerFilter = dividerFilter;

        divider = ContextCompat.getDrawable(context, resId);
    }

    public ListDividerDecoration(Context context, int resId, int dpResId, ItemDecorationFilter decorationFilter) {
        this(context, resId, dpResId);
        this.decorationFilter = decorationFilter;
    }

    public ListDividerDecoration(Context context, int resId, int dpResId) {
        context.getResources().getDimension(dpResId);
        divider = ContextCompat.getDrawable(context, resId);
    }

    /**
     * When null, onDraw paints a divider under every child.
     */
    private ItemSelectionCallback dividerFilter;

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        if (decorationFilter != null) {
            int distance = parent.getChildAdapterPosition(view);
            // The filter receives the adapter position plus one, so the first item is 1. A
            // filtered item reserves no divider space.
            boolean filterResult = decorationFilter.isFiltered(distance + 1);
            if (filterResult) {
                outRect.set(0, 0, 0, 0);
                return;
            }
        }

        // Reserves space below each item equal to the drawable's intrinsic height. onDraw paints
        // the divider into that space.
        outRect.set(0, 0, 0, divider.getIntrinsicHeight());
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

        int left = parent.getPaddingLeft();

        int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {

            final View child = parent.getChildAt(i);

            int position = parent.getChildAdapterPosition(child);

            if (position == RecyclerView.NO_POSITION) {
                continue;
            }

            if (decorationFilter != null && decorationFilter.isFiltered(position + 1)) {
                continue;
            }

            if (dividerFilter == null || (dividerFilter != null && dividerFilter.isSelectable(child, position))) {

                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // The divider starts just below the child's bottom margin and spans the parent's
                // width inside its padding.
                final int top = child.getBottom() + params.bottomMargin;

                final int bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);

                divider.draw(c);
            }
        }
    }

}
