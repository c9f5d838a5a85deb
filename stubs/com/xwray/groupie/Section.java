// Stand-in for the groupie library (com.xwray.groupie), which is not served here: a Group made of
// child groups, flattened in the order they were added.
package com.xwray.groupie;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class Section implements Group {

    private final List<Group> children = new ArrayList<>();

    public Section() {
    }

    public void add(@NonNull Group group) {
        // Groupie notifies of the new child; this stub does not.
        children.add(group);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Group group : children) {
            count += group.getItemCount();
        }
        return count;
    }

    @NonNull
    @Override
    public Item getItem(int position) {
        int previous = 0;
        for (Group group : children) {
            int size = group.getItemCount();
            if (position < previous + size) {
                return group.getItem(position - previous);
            }
            previous += size;
        }
        throw new IndexOutOfBoundsException("Wanted item at " + position + " but there are only " + getItemCount() + " items");
    }
}
