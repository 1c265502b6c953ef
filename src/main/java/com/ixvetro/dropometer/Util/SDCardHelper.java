/*
 * Resolves the folder where the app keeps its DropAngle data. The SD card's app-specific folder is
 * used when the stored preference asks for it and a removable volume is mounted; otherwise the
 * primary app-specific external folder is used. getSDDir reads PrefManager, asks StorageSpace
 * about removable media, then creates the root before naming the optional child.
 */
package com.ixvetro.dropometer.Util;

import android.content.Context;
import android.os.Environment;

import com.ixvetro.libdropometer.service.IxvetroLogger;

import java.io.File;

/**
 * Locates the app's data root, DropAngle, inside the external files dir of the chosen volume.
 */
public class SDCardHelper {
    private static final String TAG = "SDCardHelper";
    public static final String ROOT = "DropAngle";

    /**
     * The data root on the SD card when the "sd status key" switch is on and a card is mounted,
     * else on the primary external volume. The root is created when missing.
     * @param context Context
     * @param sub child folder of the root, or null for the root itself (the child is not created)
     * @return the folder, or null when the volume is unavailable
     */
    public static File getSDDir(Context context, String sub) {
        File base = null;
        // Both tests must pass, so a card switched on in settings but not inserted falls back to
        // the primary volume.
        if (new PrefManager(context).getSdcard() && StorageSpace.externalMemoryAvailable()) {
            // Index 0 is the primary volume, 1 the first secondary one (the SD card).
            File[] dirs = context.getExternalFilesDirs(null);
            // The secondary entry can be null when that volume is not ready, so it is checked
            // before its state is read; only the first secondary entry is ever tried.
            if (dirs != null && dirs.length > 1 && dirs[1] != null
                    && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dirs[1]))) {
                base = dirs[1];
            } else {
                IxvetroLogger.writeLine(TAG, "SD card not usable, using the primary volume");
            }
        }
        // Reached when the card was not requested, no removable volume is mounted, or the card
        // entry was unusable.
        if (base == null) {
            base = context.getExternalFilesDir(null);
        }
        if (base == null) {
            IxvetroLogger.writeLine(TAG, "No external files dir available");
            return null;
        }
        File root = new File(base, ROOT);
        // isDirectory is tested first so an existing root is reused; a plain file named DropAngle
        // in its place makes mkdirs fail and the method return null.
        if (!root.isDirectory() && !root.mkdirs()) {
            IxvetroLogger.writeLine(TAG, "Cannot create " + root.getAbsolutePath());
            return null;
        }
        return sub == null ? root : new File(root, sub);
    }
}
