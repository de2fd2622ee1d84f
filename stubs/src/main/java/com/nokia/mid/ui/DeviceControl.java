/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui): device control. The emulated device has no
 * lights, so switching them does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
    }
}
