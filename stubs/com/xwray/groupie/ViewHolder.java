// Stand-in for the groupie library (com.xwray.groupie), which is not served here: the view holder
// GroupAdapter creates for every Item; it remembers the item bound to it.
package com.xwray.groupie;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ViewHolder extends RecyclerView.ViewHolder {

    private Item item;

    public ViewHolder(@NonNull View rootView) {
        super(rootView);
    }

    public Item getItem() {
        return item;
    }

    void bind(@NonNull Item item) {
        this.item = item;
    }
}
