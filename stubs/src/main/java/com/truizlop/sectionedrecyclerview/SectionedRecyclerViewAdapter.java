/*
 * Replacement for the sectioned RecyclerView adapter library (not served), with the members
 * AlbumAdapter overrides. The list is, per section: one header, its items, then a footer if
 * hasFooterInSection; adapter positions are mapped to (section, position in section) here.
 */
package com.truizlop.sectionedrecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public abstract class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected static final int TYPE_SECTION_HEADER = -1;
    protected static final int TYPE_SECTION_FOOTER = -2;
    protected static final int TYPE_ITEM = -3;

    protected abstract int getSectionCount();

    protected abstract int getItemCountForSection(int section);

    protected abstract boolean hasFooterInSection(int section);

    protected abstract RecyclerView.ViewHolder onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType);

    protected abstract RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType);

    protected abstract RecyclerView.ViewHolder onCreateSectionFooterViewHolder(ViewGroup parent, int viewType);

    protected abstract void onBindSectionHeaderViewHolder(RecyclerView.ViewHolder holder, int section);

    protected abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int section, int position);

    protected abstract void onBindSectionFooterViewHolder(RecyclerView.ViewHolder holder, int section);

    /**
     * {section, index}: index -1 is the section's header, index == its item count its footer,
     * anything else the item at that index.
     */
    private int[] locate(int position) {
        // Unlike the library, which works out each position's section and index once when the data
        // changes, this stub walks the sections on every call, so each lookup costs time in
        // proportion to the section count but always sees the current counts.
        for (int section = 0; section < getSectionCount(); section++) {
            int items = getItemCountForSection(section);
            int size = 1 + items + (hasFooterInSection(section) ? 1 : 0);
            if (position < size) return new int[]{section, position - 1};
            position -= size;
        }
        throw new IndexOutOfBoundsException("no row at this position");
    }

    public boolean isSectionHeaderPosition(int position) {
        return locate(position)[1] == -1;
    }

    public boolean isSectionFooterPosition(int position) {
        int[] at = locate(position);
        return at[1] == getItemCountForSection(at[0]);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            count += 1 + getItemCountForSection(section) + (hasFooterInSection(section) ? 1 : 0);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Unlike the library, where subclasses can override per-section header, item and footer
        // view types, this stub always returns one of the three fixed constants.
        if (isSectionHeaderPosition(position)) return TYPE_SECTION_HEADER;
        return isSectionFooterPosition(position) ? TYPE_SECTION_FOOTER : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_SECTION_HEADER) return onCreateSectionHeaderViewHolder(parent, viewType);
        if (viewType == TYPE_SECTION_FOOTER) return onCreateSectionFooterViewHolder(parent, viewType);
        return onCreateItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] at = locate(position);
        if (at[1] == -1) onBindSectionHeaderViewHolder(holder, at[0]);
        else if (at[1] == getItemCountForSection(at[0])) onBindSectionFooterViewHolder(holder, at[0]);
        else onBindItemViewHolder(holder, at[0], at[1]);
    }
}
