/*
 * Copies a packaged asset into the app cache as a real file and holds the stream-to-file copy it
 * uses.
 */
package com.joanzapata.pdfview.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    public static File fileFromAsset(Context context, String asset) throws IOException {
        // The suffix keeps the cached name apart from the asset name. mkdirs creates any
        // subfolders in an asset path such as "docs/a.pdf", and an existing file is overwritten.
        File output = new File(context.getCacheDir(), asset + "-pdfview.pdf");
        output.getParentFile().mkdirs();
        InputStream input = context.getAssets().open(asset);
        copy(input, output);
        return output;
    }

    public static void copy(InputStream input, File output) throws IOException {
        OutputStream fos = null;
        try {
            fos = new FileOutputStream(output);
            // Copies in 1 KB chunks until read returns -1.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                fos.write(buffer, 0, read);
            }
        } finally {
            // The nested finally closes the output even when closing the input throws. This method
            // takes ownership of the input and closes it.
            try {
                if(input != null) input.close();
            } finally { if (fos != null) fos.close(); }
        }
    }

}
