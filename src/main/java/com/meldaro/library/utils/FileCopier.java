/*
 * Copies a stream into a file and derives file names from URIs. copyStream deletes an existing
 * destination or creates its parent directories, then copies in 4096-byte blocks. It closes the
 * input in every path. copy adds a null guard, and deleteFile removes a path quietly.
 */
package com.meldaro.library.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileCopier {

    /**
     * Null URI or path gives "". Content URIs use the display name column; otherwise, or when that
     * is null, the part after the last '/' is used, so "/docs/report.pdf" gives "report.pdf".
     */
    public static final String getFileName(final Context context, final Uri uri) {
        String result = null;
        if (uri != null && uri.getPath() != null) {
            if ("content".equals(uri.getScheme())) {
                // The query asks for all columns, but only _display_name is read, from the first
                // row.
                Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

                try {
                    if(cursor != null && cursor.moveToFirst()) {
                        result = cursor.getString(cursor.getColumnIndex("_display_name"));
                    }
                } finally {
                    // The cursor is closed even if reading the column throws.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            if (result == null) {
                result = uri.getPath();
                int cut = result.lastIndexOf('/');
                if (cut != -1) {
                    result = result.substring(cut + 1);
                }
            }

            return result;
        } else {
            return "";
        }
    }

    public static boolean copyStream(final InputStream inputStream, final File destination) throws IOException {
        OutputStream outputStream;
        try {
            if(destination.exists()) {
                destination.delete();
            } else {
                File parentFile = destination.getParentFile();
                if (parentFile != null) {
                    parentFile.mkdirs();
                }
            }
            destination.getParentFile().mkdirs();
            outputStream = new FileOutputStream(destination);
        } catch (Throwable t) {
            // failures while preparing the destination are rethrown
            IoUtils.close(inputStream);
            // Setup failures, such as a FileOutputStream that cannot be opened, close the input
            // and propagate instead of returning false.
            throw t;
        }

        boolean copied;
        try {
            try {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, count);
                }

                outputStream.flush();
            } finally {
                // The output is closed in this inner finally, so it is released even when a read
                // or write throws.
                IoUtils.close(outputStream);
            }
            copied = true;
        } catch (Exception e){
            // Read or write failures are reported as false rather than thrown.
            copied = false;
        } finally {
            // The input is closed here whatever the copy outcome, so callers must not reuse the
            // stream.
            IoUtils.close(inputStream);
        }

        return copied;
    }

    /**
     * Same as copyStream, except that a null stream copies nothing and gives false.
     */
    public static boolean copy(final InputStream inputStream, final File destination) throws IOException {
        return inputStream != null && copyStream(inputStream, destination);
    }

    public static void deleteFile(String path){
        try{
            // Blank paths and missing files are skipped and any exception is swallowed, so the
            // result of delete is never reported.
            if(StringUtils.isNotBlank(path)){
                File file = new File(path);
                if(file.exists()){
                    file.delete();
                }
            }
        } catch (Exception ignored){

        }
    }
}
