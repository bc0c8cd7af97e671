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
        // Total minus every free byte (File.getFreeSpace, returned by getUsableSpace), so space held back
        // from ordinary apps is not counted as occupied; e.g. 64 GB total with 24 GB free gives 40 GB.
        return getTotalSpace() - getUsableSpace();
    }

    /**
     * Returns the unusable space of data directory.
     */
    public static long getUnusableSpace() {
        // Total minus the bytes this app can use (File.getUsableSpace, returned by getFreeSpace), so it
        // counts the occupied space and the space held back from ordinary apps.
        return getTotalSpace() - getFreeSpace();
    }
}
