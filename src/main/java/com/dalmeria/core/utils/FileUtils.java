package com.dalmeria.core.utils;

import java.io.Closeable;

public class FileUtils {

    /**
     * Closes quietly: null is ignored, and so is a failure to close.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            // nothing left to do with a stream that will not close
        }
    }
}
