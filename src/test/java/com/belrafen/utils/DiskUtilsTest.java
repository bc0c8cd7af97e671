package com.belrafen.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiskUtilsTest {
    // Other programs may write to the disk between two calls.
    private static final double SLACK = 64 * 1024 * 1024;

    @Test
    public void figuresAreThoseOfTheDataDirectory() {
        long total = DiskUtils.getTotalSpace();
        assertEquals(Environment.getDataDirectory().getTotalSpace(), total);
        assertTrue(total > 0);
        assertEquals(Environment.getDataDirectory().getUsableSpace(), DiskUtils.getFreeSpace(), SLACK);
        assertEquals(Environment.getDataDirectory().getFreeSpace(), DiskUtils.getUsableSpace(), SLACK);
        // Space that the filesystem holds back from apps is unusable, not occupied.
        assertEquals(total - Environment.getDataDirectory().getFreeSpace(), DiskUtils.getOccupiedSpace(), SLACK);
        assertEquals(total - Environment.getDataDirectory().getUsableSpace(), DiskUtils.getUnusableSpace(), SLACK);
    }
}
