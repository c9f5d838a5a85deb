// Stands in for the Drive Android API's DriveContents (com.google.android.gms.drive.DriveContents),
// not served here. The contents are a local file: for new contents (createContents) a scratch file
// that createFile moves into the stand-in app folder (see Drive); for an opened file the file
// itself. Each stream is opened on first request and the same stream is handed out after that.
package com.google.android.gms.drive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public final class DriveContents {

    final File file;
    private InputStream inputStream;
    private OutputStream outputStream;

    DriveContents(File file) {
        this.file = file;
    }

    /**
     * Works in any open mode here; the real one throws unless opened read-only.
     */
    public synchronized InputStream getInputStream() {
        if (inputStream == null) {
            try {
                inputStream = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        }
        return inputStream;
    }

    public synchronized OutputStream getOutputStream() {
        if (outputStream == null) {
            try {
                outputStream = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        }
        return outputStream;
    }
}
