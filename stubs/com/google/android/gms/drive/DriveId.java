// Stands in for the Drive Android API's DriveId (com.google.android.gms.drive.DriveId), not served
// here. It names a file of the local stand-in app folder (see Drive) by its local path.
package com.google.android.gms.drive;

import java.io.File;

public final class DriveId {

    final File file;

    DriveId(File file) {
        this.file = file;
    }

    public DriveFile asDriveFile() {
        return () -> this;
    }
}
