// Stand-in for the groupie library (com.xwray.groupie), which is not served here: a RecyclerView
// adapter over a list of Groups, flattened into Items. An item's layout is its view type; the
// view holder is made by the last item seen with that layout, then bound to the item.
package com.xwray.groupie;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class GroupAdapter<VH extends ViewHolder> extends RecyclerView.Adapter<VH> {

    private final List<Group> groups = new ArrayList<>();
    private Item lastItemForViewTypeLookup;

    public GroupAdapter() {
    }

    /**
     * Unlike groupie, whose add also registers the adapter as the group's observer, this stub
     * registers nothing, so items added to the group afterwards reach the adapter with no notify
     * call.
     */
    public void add(@NonNull Group group) {
        int itemCountBeforeGroup = getItemCount();
        groups.add(group);
        notifyItemRangeInserted(itemCountBeforeGroup, group.getItemCount());
    }

    public void clear() {
        groups.clear();
        notifyDataSetChanged();
    }

    @NonNull
    public Item getItem(int position) {
        int previous = 0;
        for (Group group : groups) {
            int size = group.getItemCount();
            if (position < previous + size) {
                return group.getItem(position - previous);
            }
            previous += size;
        }
        throw new IndexOutOfBoundsException("Requested position " + position + " in group adapter but there are only " + previous + " items");
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Group group : groups) {
            count += group.getItemCount();
        }
        return count;
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        lastItemForViewTypeLookup = getItem(position);
        return lastItemForViewTypeLookup.getLayout();
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int layoutResId) {
        Item<VH> item = getItemForViewType(layoutResId);
        View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return item.createViewHolder(itemView);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(@NonNull VH holder, int position) {
        Item<VH> item = getItem(position);
        item.bind(holder, position);
    }

    @SuppressWarnings("unchecked")
    private Item<VH> getItemForViewType(int layoutResId) {
        if (lastItemForViewTypeLookup != null && lastItemForViewTypeLookup.getLayout() == layoutResId) {
            return lastItemForViewTypeLookup;
        }
        for (int i = 0; i < getItemCount(); i++) {
            Item item = getItem(i);
            if (item.getLayout() == layoutResId) {
                return item;
            }
        }
        throw new IllegalStateException("Could not find model for view type: " + layoutResId);
    }
}
