/*
 * Holds the format of project created dates and makes PNG thumbnails of trial images.
 * createThumbFile only checks the folder and names dir/name.png without creating anything.
 * createThumbnail then scales the bitmap down to fit and writes the file.
 */
package com.ixvetro.libdropometer.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Library utilities: project dates and trial thumbnails.
 */
public class Util {

    // Format of the project created date
    public static final SimpleDateFormat PROJECT_DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);

    // Width of a thumbnail, in pixels
    private static final int THUMB_WIDTH = 200;

    /**
     * Names the thumbnail file of an image: dir/name.png. The file is written by createThumbnail.
     * @param name Image name without extension
     * @param dir Folder of the thumbnail
     * @return The thumbnail file
     * @throws IOException when dir is not a writable folder
     */
    public static File createThumbFile(String name, File dir) throws IOException {
        if (dir == null || !dir.isDirectory() || !dir.canWrite()) {
            throw new IOException("Cannot write a thumbnail in " + dir);
        }
        return new File(dir, name + ".png");
    }

    /**
     * Writes a PNG of the image, scaled down to at most THUMB_WIDTH pixels wide.
     * @param bitmap Image
     * @param file Thumbnail file
     * @throws IOException when there is no image or the file can't be written
     */
    public static void createThumbnail(Bitmap bitmap, File file) throws IOException {
        if (bitmap == null) {
            throw new IOException("No image for thumbnail " + file);
        }
        Bitmap thumb = bitmap;
        // Images 200 pixels wide or less are written as they are and never scaled up.
        if (bitmap.getWidth() > THUMB_WIDTH) {
            // The height keeps the aspect ratio: 1000x750 gives 750*200/1000 = 150. A 4000x10
            // strip would round to 0, which createScaledBitmap rejects, so it is raised to 1.
            int height = Math.max(1, bitmap.getHeight() * THUMB_WIDTH / bitmap.getWidth());
            thumb = Bitmap.createScaledBitmap(bitmap, THUMB_WIDTH, height, true);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            if (!thumb.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("Cannot encode thumbnail " + file);
            }
        } finally {
            // Only the scaled copy is recycled; the bitmap passed in still belongs to the caller.
            if (thumb != bitmap) {
                thumb.recycle();
            }
        }
    }
}
