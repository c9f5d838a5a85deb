// Stand-in for the groupie library (com.xwray.groupie), which is not served here: a Group is a
// run of adapter items, either a single Item or a Section of nested groups.
package com.xwray.groupie;

import android.support.annotation.NonNull;

public interface Group {

    int getItemCount();

    @NonNull
    Item getItem(int position);
}
