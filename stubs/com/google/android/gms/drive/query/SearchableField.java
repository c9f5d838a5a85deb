// Stands in for the Drive Android API's SearchableField
// (com.google.android.gms.drive.query.SearchableField), not served here: the fields a query can
// filter on; TITLE is the file's title (its local file name in the stand-in app folder).
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.metadata.SearchableMetadataField;

public final class SearchableField {

    public static final SearchableMetadataField<String> TITLE = Metadata::getTitle;

    private SearchableField() {
    }
}
