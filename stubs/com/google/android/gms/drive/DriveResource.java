// Stands in for the Drive Android API's DriveResource (com.google.android.gms.drive.DriveResource),
// not served here: a file or folder of the local stand-in app folder (see Drive), known by its
// DriveId.
package com.google.android.gms.drive;

public interface DriveResource {
    DriveId getDriveId();
}
