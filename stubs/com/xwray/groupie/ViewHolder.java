// Stand-in for the groupie library (com.xwray.groupie), which is not served here: the view holder
// GroupAdapter creates for every Item.
package com.xwray.groupie;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ViewHolder extends RecyclerView.ViewHolder {

    public ViewHolder(@NonNull View rootView) {
        super(rootView);
    }
}
