/*
 * Collects the list's adapter, its RecyclerView and the section header adapter through chained
 * setters. build then creates the header decoration from the view and the header adapter.
 */
package org.belrito.iris.customviews;

import androidx.recyclerview.widget.RecyclerView;

import org.belrito.iris.adapters.SectionHeaderAdapter;

/**
 * Builds the section-header decoration of a list from its adapter, its view and its header adapter.
 */
public class HeaderDecorationBuilder {

    private RecyclerView.Adapter<?> adapter;
    private RecyclerView recyclerView;
    private SectionHeaderAdapter headerAdapter;

    public HeaderDecorationBuilder setAdapter(RecyclerView.Adapter<?> adapter) {
        this.adapter = adapter;
        return this;
    }

    public HeaderDecorationBuilder setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        return this;
    }

    public HeaderDecorationBuilder setHeaderAdapter(SectionHeaderAdapter headerAdapter) {
        this.headerAdapter = headerAdapter;
        return this;
    }

    public HeaderItemDecoration build() {
        // All three must be set before build. A missing one fails at once with
        // IllegalStateException instead of later while the list draws.
        if (adapter == null || recyclerView == null || headerAdapter == null) {
            throw new IllegalStateException("adapter, recycler view and header adapter are required");
        }
        return new HeaderItemDecoration(recyclerView, headerAdapter);
    }
}
