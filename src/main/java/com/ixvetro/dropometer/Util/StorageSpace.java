/*
 * Answers whether any removable storage is mounted. It first checks the primary external volume's
 * flags, then scans the mount points under /storage; SDCardHelper relies on it before looking for
 * the SD card.
 */
package com.ixvetro.dropometer.Util;

import android.os.Environment;

import java.io.File;

/**
 * Storage checks that need no context.
 */
public class StorageSpace {

    /**
     * Tells whether a removable volume (SD card) is mounted: either the primary external storage
     * is itself removable and mounted, or a secondary volume under /storage (other than the
     * emulated one) is mounted.
     */
    public static boolean externalMemoryAvailable() {
        if (Environment.isExternalStorageRemovable()
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        File[] volumes = new File("/storage").listFiles();
        // listFiles gives null when /storage is missing or unreadable, which counts as no card.
        if (volumes == null) return false;
        for (File volume : volumes) {
            String name = volume.getName();
            // Skips plain files and the emulated internal entries so only real secondary volumes
            // are tested.
            if (!volume.isDirectory() || name.equals("emulated") || name.equals("self")) continue;
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(volume))) {
                return true;
            }
        }
        return false;
    }
}
