// Stands in for the Drive Android API's DriveClient (com.google.android.gms.drive.DriveClient),
// not served here. The stand-in app folder is local (see Drive), so there is nothing to sync:
// requestSync() returns a Task that has already succeeded.
package com.google.android.gms.drive;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DriveClient {

    DriveClient() {
    }

    public Task<Void> requestSync() {
        return Tasks.forResult(null);
    }
}
