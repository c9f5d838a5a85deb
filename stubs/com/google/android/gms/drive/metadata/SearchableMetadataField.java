// Stands in for the Drive Android API's SearchableMetadataField
// (com.google.android.gms.drive.metadata.SearchableMetadataField), not served here. In the
// stand-in a field reads its value from a file's Metadata (readFrom), which is how query Filters
// are checked against the local stand-in app folder (see Drive).
package com.google.android.gms.drive.metadata;

import com.google.android.gms.drive.Metadata;

public interface SearchableMetadataField<T> {
    T readFrom(Metadata metadata);
}
