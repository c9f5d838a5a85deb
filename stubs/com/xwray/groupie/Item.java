// Stand-in for the groupie library (com.xwray.groupie), which is not served here: one adapter row.
// Its layout resource is also its view type; the id is what GroupAdapter.getItemId returns.
package com.xwray.groupie;

import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.View;

public abstract class Item<VH extends ViewHolder> implements Group {

    private final long id;

    public Item(long id) {
        this.id = id;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public VH createViewHolder(@NonNull View itemView) {
        return (VH) new ViewHolder(itemView);
    }

    public abstract void bind(@NonNull VH viewHolder, int position);

    @LayoutRes
    public abstract int getLayout();

    public long getId() {
        return id;
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @NonNull
    @Override
    public Item getItem(int position) {
        if (position != 0) {
            throw new IndexOutOfBoundsException("Wanted item at position " + position + " but an Item is a Group of size 1");
        }
        return this;
    }
}
