// Stands in for the Drive Android API's DriveFolder (com.google.android.gms.drive.DriveFolder),
// not served here: the local stand-in app folder (see Drive).
package com.google.android.gms.drive;

public interface DriveFolder extends DriveResource {
}
