/*
 * Undoes the orientation that an image's EXIF data records. The orientation tag is read from a
 * fresh stream of the content uri and mapped to a rotation and mirror matrix. The matrix is then
 * applied by copying the bitmap. The bitmap passed in should already hold the uri's pixels,
 * because only the stream's metadata is read here.
 */
package com.meldaro.library.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public final class ExifUtil {

    /**
     * Reads the EXIF orientation of the image behind the uri and returns the bitmap rotated or
     * flipped to match. A normal or unreadable orientation returns the bitmap as it is.
     */
    public static Bitmap fixOrientation(Context context, Bitmap bitmap, Uri uri) {
        int orientation;
        InputStream inputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
            // A provider that yields no stream leaves the bitmap unchanged.
            if (inputStream == null) {
                return bitmap;
            }
            orientation = new ExifInterface(inputStream).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            return bitmap;
        } finally {
            // Runs on the early returns as well, so the stream is closed on every path.
            IoUtils.close(inputStream);
        }

        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                // Rotating 180 degrees and then mirroring left to right turns the image upside
                // down without mirroring it, which is a vertical flip.
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                // postScale mirrors after the rotation, and this order is what separates transpose
                // from transverse.
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                return bitmap;
        }
        // Filtering smooths the transformed pixels. Because the matrix is never identity here, a
        // new bitmap comes back and the input is not modified.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
