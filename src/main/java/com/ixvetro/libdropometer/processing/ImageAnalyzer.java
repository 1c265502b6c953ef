/*
 * Decodes a trial image file into a Bitmap with BitmapFactory and writes a log line through
 * IxvetroLogger whenever the path is null or the file can't be decoded.
 */
package com.ixvetro.libdropometer.processing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixvetro.libdropometer.service.IxvetroLogger;

/**
 * Reads the trial images.
 */
public class ImageAnalyzer {

    private static final String TAG = "ImageAnalyzer";

    /**
     * Decodes a trial image (TIFF, PNG, JPEG).
     * @param path Image file
     * @param opts Decoding options, may be null
     * @return The image, or null when it can't be read
     */
    public static Bitmap readImage(String path, BitmapFactory.Options opts) {
        // A null path skips decoding, so the caller gets null and the same log line as for an
        // unreadable file.
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path, opts);
        if (bitmap == null) {
            IxvetroLogger.writeLine(TAG, "Cannot read image " + path);
        }
        return bitmap;
    }
}
