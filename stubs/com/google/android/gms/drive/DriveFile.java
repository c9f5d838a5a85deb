// Stands in for the Drive Android API's DriveFile (com.google.android.gms.drive.DriveFile), not
// served here: a file of the local stand-in app folder (see Drive). MODE_READ_ONLY has the real
// value.
package com.google.android.gms.drive;

public interface DriveFile extends DriveResource {
    int MODE_READ_ONLY = 268435456;
}
