package com.meldaro.library.utils;

import java.io.Closeable;

public final class IoUtils {

    /**
     * Null is ignored, and any failure while closing is swallowed.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                // Catches Exception, not only IOException, so runtime failures while closing are
                // swallowed too.
                closeable.close();
            } catch (Exception ignored) {

            }
        }
    }
}
