/*
 * Reserves space above each row that starts a section and draws that section's header view into
 * it. getItemOffsets asks the header adapter whether a position starts a section and, if so,
 * pushes the row down by the header's measured height. onDraw paints the same header in that gap.
 * Header views are built on first use and cached by section id for both passes until reset clears
 * them.
 */
package org.belrito.iris.customviews;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.belrito.iris.adapters.SectionHeaderAdapter;

/**
 * Draws a section header above each row that starts a section, in space reserved above that row.
 * The header views come from a {@link SectionHeaderAdapter} and are measured once per section.
 */
public class HeaderItemDecoration extends RecyclerView.ItemDecoration {

    private final RecyclerView recyclerView;
    private final SectionHeaderAdapter headerAdapter;
    private final SparseArray<View> headers = new SparseArray<>();

    /**
     * Rows that carry a header are reported as filtered, so a decoration that honours the filter
     * can skip them.
     */
    private final ItemDecorationFilter headerLookup = new ItemDecorationFilter() {
        @Override
        public boolean isFiltered(int position) {
            return headerAdapter.hasHeader(position);
        }
    };

    HeaderItemDecoration(RecyclerView recyclerView, SectionHeaderAdapter headerAdapter) {
        this.recyclerView = recyclerView;
        this.headerAdapter = headerAdapter;
    }

    /** Forgets the measured headers, so they are built again for the new content. */
    public void reset() {
        headers.clear();
    }

    /** Tells which positions start a section (and so carry a header). */
    public ItemDecorationFilter getHeaderLookup() {
        return headerLookup;
    }

    private View getHeader(RecyclerView parent, int position) {
        // The header is bound with the first position that asks for its section. Later rows of the
        // same section reuse that view as it is, which is why reset is needed when section
        // contents change.
        int sectionId = headerAdapter.getSectionId(position);
        View header = headers.get(sectionId);
        if (header == null) {
            header = headerAdapter.createHeaderView(parent);
            headerAdapter.bindHeaderView(header, position);
            // The width is the parent's inner width, fixed. The height is the header's own layout
            // height when that is positive, otherwise as tall as its content needs.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth()
                    - parent.getPaddingLeft() - parent.getPaddingRight(), View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            ViewGroup.LayoutParams params = header.getLayoutParams();
            int childHeightSpec = params != null && params.height > 0
                    ? View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY) : heightSpec;
            header.measure(widthSpec, childHeightSpec);
            // Laying the header out at the origin lets onDraw place it with a canvas translate
            // instead of moving the view.
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
            headers.put(sectionId, header);
        }
        return header;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && headerAdapter.hasHeader(position)) {
            outRect.set(0, getHeader(parent, position).getMeasuredHeight(), 0, 0);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || !headerAdapter.hasHeader(position)) {
                continue;
            }
            View header = getHeader(parent, position);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The header's bottom meets the top of the row's margin, so it fills exactly the
            // offset reserved above that row. A row at top 120 with no margin and a 40px header
            // draws the header from 80.
            int top = child.getTop() - params.topMargin - header.getMeasuredHeight();
            c.save();
            c.translate(parent.getPaddingLeft(), top);
            header.draw(c);
            c.restore();
        }
    }
}
