// Stands in for the Drive Android API's Metadata (com.google.android.gms.drive.Metadata), not
// served here: the title (the local file name), DriveId and custom properties of a file of the
// local stand-in app folder (see Drive).
package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.CustomPropertyKey;

import java.util.Map;

public final class Metadata {

    private final DriveId driveId;
    private final String title;
    private final Map<CustomPropertyKey, String> customProperties;

    Metadata(DriveId driveId, String title, Map<CustomPropertyKey, String> customProperties) {
        this.driveId = driveId;
        this.title = title;
        this.customProperties = customProperties;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public String getTitle() {
        return title;
    }

    public Map<CustomPropertyKey, String> getCustomProperties() {
        return customProperties;
    }
}
