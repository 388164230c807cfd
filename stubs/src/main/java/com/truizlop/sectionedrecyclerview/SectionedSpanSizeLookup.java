/*
 * Replacement for the sectioned RecyclerView adapter library's span lookup (not served): in a
 * grid, section headers and footers take the whole row, items one span.
 */
package com.truizlop.sectionedrecyclerview;

import android.support.v7.widget.GridLayoutManager;

public class SectionedSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

    private final SectionedRecyclerViewAdapter adapter;
    private final GridLayoutManager layoutManager;

    public SectionedSpanSizeLookup(SectionedRecyclerViewAdapter adapter, GridLayoutManager layoutManager) {
        this.adapter = adapter;
        this.layoutManager = layoutManager;
    }

    @Override
    public int getSpanSize(int position) {
        boolean wholeRow = adapter.isSectionHeaderPosition(position) || adapter.isSectionFooterPosition(position);
        return wholeRow ? layoutManager.getSpanCount() : 1;
    }
}
