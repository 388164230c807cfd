package com.ralvelix.app.util;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {

    /**
     * Closes each stream, skipping nulls and ignoring errors.
     */
    public static void closeQuietly(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    // Nothing to do: the stream is done with either way.
                }
            }
        }
    }
}
