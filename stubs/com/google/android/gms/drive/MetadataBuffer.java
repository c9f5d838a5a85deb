// Stands in for the Drive Android API's MetadataBuffer (com.google.android.gms.drive.MetadataBuffer),
// not served here: a plain list of the Metadata a listing or query of the local stand-in app
// folder (see Drive) found. It holds no native data, so release() has nothing to free.
package com.google.android.gms.drive;

import java.util.List;

public final class MetadataBuffer {

    private final List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Metadata get(int index) {
        return items.get(index);
    }

    public void release() {
    }
}
