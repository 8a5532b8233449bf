package com.nokia.mid.ui;

/**
 * Stand-in for Nokia's device control, which no registry serves. The backlight is the phone's
 * own hardware, so setting it does nothing here.
 */
public class DeviceControl {

    public static void setLights(int num, int level) {
    }
}
