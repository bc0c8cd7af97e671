package com.belrafen.utils;

import android.os.Environment;

/**
 * Utility functions for getting disk info on Android.
 */
public class DiskUtils {
    /**
     * Returns the total size of the filesystem in bytes.
     */
    public static long getTotalSpace() {
        return Environment.getDataDirectory().getTotalSpace();
    }
    
    /**
     * Returns the nb of available bytes on this filesystem.
     */
    public static long getFreeSpace() {
        // Backed by File.getUsableSpace, the bytes this app can actually use.
        return Environment.getDataDirectory().getUsableSpace();
    }
    
    /**
     * Returns the number of bytes that are free on the filesystem, but
     * that might not be available to ordinary apps.
     */
    public static long getUsableSpace() {
        // Backed by File.getFreeSpace, which also counts space held back from ordinary apps.
        return Environment.getDataDirectory().getFreeSpace();
    }

    /**
     * Returns the occupied space of data directory.
     */
    public static long getOccupiedSpace() {
        // Total minus the usable figure; e.g. 64 GB total with 20 GB usable gives 44 GB.
        return getTotalSpace() - getFreeSpace();
    }

    /**
     * Returns the unusable space of data directory.
     */
    public static long getUnusableSpace() {
        // Total minus the File.getFreeSpace figure returned by getUsableSpace.
        return getTotalSpace() - getUsableSpace();
    }
}
