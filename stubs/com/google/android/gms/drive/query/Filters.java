// Stands in for the Drive Android API's Filters (com.google.android.gms.drive.query.Filters), not
// served here: eq builds a Filter that a file matches when the field's value equals the given one.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.metadata.SearchableMetadataField;

public final class Filters {

    private Filters() {
    }

    public static <T> Filter eq(SearchableMetadataField<T> field, T value) {
        return metadata -> value.equals(field.readFrom(metadata));
    }
}
