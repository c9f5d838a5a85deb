package com.meldaro.diaries.badge

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

object BitmapSaver {
    /**
     * Any existing file is replaced. The stream is closed even if compress or flush throws.
     */
    fun saveBitmap(bitmap: Bitmap, file: File) {
        if (file.exists()) {
            file.delete()
        }
        FileOutputStream(file).use { outputStream ->
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            outputStream.flush()
        }
    }
}
