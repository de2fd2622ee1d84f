/*
 * Collects garbage, reads free heap and toggles Settings.imagesDisabled with hysteresis: on below
 * 60 KB, off above 100 KB, unchanged in between. It returns the free bytes.
 */
package com.calrelin.vtones;

class MemoryMonitor
{
    static public int checkMemory()
    {
        System.gc();
        int free = (int) Runtime.getRuntime().freeMemory();
        if (free < 60 * 1024)
            Settings.imagesDisabled = true;
        else if (free > 100 * 1024)
            Settings.imagesDisabled = false;
        return free;
    }
}
