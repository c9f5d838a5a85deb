// Stands in for the Google Drive Android API entry point (com.google.android.gms.drive.Drive),
// whose artifact (play-services-drive) is not served here and whose service was shut down. The
// clients it hands out keep the app folder as real files in a local folder,
// context.getFilesDir()/drive-appfolder (one folder whatever account is given), so creating,
// querying, opening, reading, writing and deleting files work for real; every call returns a
// play-services Task that completes with its result.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.io.File;

public final class Drive {

    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");

    /** The local folder standing in for the Drive app folder. */
    static final String APP_FOLDER = "drive-appfolder";

    private Drive() {
    }

    public static DriveClient getDriveClient(Context context, GoogleSignInAccount account) {
        return new DriveClient();
    }

    public static DriveResourceClient getDriveResourceClient(Context context, GoogleSignInAccount account) {
        return new DriveResourceClient(new File(context.getFilesDir(), APP_FOLDER), context.getCacheDir());
    }
}
