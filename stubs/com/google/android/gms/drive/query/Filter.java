// Stands in for the Drive Android API's query Filter (com.google.android.gms.drive.query.Filter),
// not served here. In the stand-in a filter is checked locally against a file's Metadata
// (matches) when DriveResourceClient.queryChildren runs over the local stand-in app folder.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public interface Filter {
    boolean matches(Metadata metadata);
}
