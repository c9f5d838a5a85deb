// Stand-in for sectionedrecyclerviewadapter (io.github.luizgrp.sectionedrecyclerviewadapter),
// which is not served here: a RecyclerView adapter made of tagged Sections, laid out in the order
// they were added. Each visible section takes its header, content items and footer positions;
// invisible sections take none. Every section gets its own block of view types (header, footer,
// item), so its layouts and view holders never mix with another section's. The notify methods
// turn a position inside a section into the adapter position.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_FOOTER = 1;
    private static final int VIEW_TYPE_ITEM_LOADED = 2;
    /**
     * Three view types per section here, where the library reserves six, adding loading, failed
     * and empty, so view type numbers differ from the library's.
     */
    private static final int VIEW_TYPE_QTY = 3;

    private final LinkedHashMap<String, Section> sections = new LinkedHashMap<>();
    private final LinkedHashMap<String, Integer> sectionViewTypeNumbers = new LinkedHashMap<>();
    // Never reset, so view types of removed sections are not handed to new ones.
    private int viewTypeCount = 0;

    public SectionedRecyclerViewAdapter() {
    }

    /**
     * Adds a section under a random tag and returns the tag.
     */
    public String addSection(Section section) {
        String tag = UUID.randomUUID().toString();
        addSection(tag, section);
        return tag;
    }

    public void addSection(String tag, Section section) {
        sections.put(tag, section);
        sectionViewTypeNumbers.put(tag, viewTypeCount);
        viewTypeCount += VIEW_TYPE_QTY;
    }

    /**
     * The section added under this tag, or null.
     */
    public Section getSection(String tag) {
        return sections.get(tag);
    }

    public void removeAllSections() {
        sections.clear();
        sectionViewTypeNumbers.clear();
    }

    public Map<String, Section> getCopyOfSectionsMap() {
        return new LinkedHashMap<>(sections);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : sections.values()) {
            if (section.isVisible()) {
                count += section.getSectionItemsTotal();
            }
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int currentPos = 0;
        for (Map.Entry<String, Section> entry : sections.entrySet()) {
            Section section = entry.getValue();
            if (!section.isVisible()) continue;
            int sectionTotal = section.getSectionItemsTotal();
            if (position >= currentPos && position <= currentPos + sectionTotal - 1) {
                int viewType = sectionViewTypeNumbers.get(entry.getKey());
                if (section.hasHeader() && position == currentPos) {
                    return viewType + VIEW_TYPE_HEADER;
                }
                if (section.hasFooter() && position == currentPos + sectionTotal - 1) {
                    return viewType + VIEW_TYPE_FOOTER;
                }
                return viewType + VIEW_TYPE_ITEM_LOADED;
            }
            currentPos += sectionTotal;
        }
        throw new IndexOutOfBoundsException("Invalid position");
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        for (Map.Entry<String, Integer> entry : sectionViewTypeNumbers.entrySet()) {
            int first = entry.getValue();
            if (viewType >= first && viewType < first + VIEW_TYPE_QTY) {
                Section section = sections.get(entry.getKey());
                switch (viewType - first) {
                    case VIEW_TYPE_HEADER:
                        return section.getHeaderViewHolder(inflate(section.getHeaderResourceId(), "header", parent));
                    case VIEW_TYPE_FOOTER:
                        return section.getFooterViewHolder(inflate(section.getFooterResourceId(), "footer", parent));
                    default:
                        return section.getItemViewHolder(inflate(section.getItemResourceId(), "item", parent));
                }
            }
        }
        throw new IllegalArgumentException("Invalid viewType");
    }

    private View inflate(Integer layoutResourceId, String part, ViewGroup parent) {
        if (layoutResourceId == null) {
            throw new NullPointerException("Missing '" + part + "' resource Id");
        }
        return LayoutInflater.from(parent.getContext()).inflate(layoutResourceId, parent, false);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int currentPos = 0;
        for (Section section : sections.values()) {
            if (!section.isVisible()) continue;
            int sectionTotal = section.getSectionItemsTotal();
            if (position >= currentPos && position <= currentPos + sectionTotal - 1) {
                if (section.hasHeader() && position == currentPos) {
                    section.onBindHeaderViewHolder(holder);
                    return;
                }
                if (section.hasFooter() && position == currentPos + sectionTotal - 1) {
                    section.onBindFooterViewHolder(holder);
                    return;
                }
                section.onBindItemViewHolder(holder, position - currentPos - (section.hasHeader() ? 1 : 0));
                return;
            }
            currentPos += sectionTotal;
        }
        throw new IndexOutOfBoundsException("Invalid position");
    }

    /**
     * Adapter position of the section's first row (its header, if it has one). The section must
     * be visible.
     */
    public int getSectionPosition(Section section) {
        int currentPos = 0;
        for (Section sec : sections.values()) {
            if (!sec.isVisible()) continue;
            if (sec == section) {
                return currentPos;
            }
            currentPos += sec.getSectionItemsTotal();
        }
        throw new IllegalArgumentException("Invalid section");
    }

    /**
     * Adapter position of the content item at this position in the section.
     */
    public int getPositionInAdapter(Section section, int position) {
        return getSectionPosition(section) + (section.hasHeader() ? 1 : 0) + position;
    }

    public void notifyItemInsertedInSection(Section section, int position) {
        notifyItemInserted(getPositionInAdapter(section, position));
    }

    public void notifyItemRangeInsertedInSection(Section section, int positionStart, int itemCount) {
        notifyItemRangeInserted(getPositionInAdapter(section, positionStart), itemCount);
    }

    public void notifyItemRemovedFromSection(Section section, int position) {
        notifyItemRemoved(getPositionInAdapter(section, position));
    }

    public void notifyItemRangeRemovedFromSection(Section section, int positionStart, int itemCount) {
        notifyItemRangeRemoved(getPositionInAdapter(section, positionStart), itemCount);
    }

    public void notifyItemChangedInSection(Section section, int position) {
        notifyItemChanged(getPositionInAdapter(section, position));
    }

    public void notifyItemRangeChangedInSection(Section section, int positionStart, int itemCount) {
        notifyItemRangeChanged(getPositionInAdapter(section, positionStart), itemCount);
    }

    public void notifyItemMovedInSection(Section section, int fromPosition, int toPosition) {
        notifyItemMoved(getPositionInAdapter(section, fromPosition), getPositionInAdapter(section, toPosition));
    }

    /**
     * To call after setVisible(true): the section's rows are inserted.
     */
    public void notifySectionChangedToVisible(Section section) {
        if (!section.isVisible()) {
            throw new IllegalStateException("This section is not visible.");
        }
        notifyItemRangeInserted(getSectionPosition(section), section.getSectionItemsTotal());
    }

    /**
     * To call after setVisible(false), with the section position read before: the section's rows
     * are removed.
     */
    public void notifySectionChangedToInvisible(Section section, int previousSectionPosition) {
        if (section.isVisible()) {
            throw new IllegalStateException("This section is not invisible.");
        }
        notifyItemRangeRemoved(previousSectionPosition, section.getSectionItemsTotal());
    }

    /**
     * A view holder that binds nothing, for rows whose view needs no binding.
     */
    public static class EmptyViewHolder extends RecyclerView.ViewHolder {

        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }
}
