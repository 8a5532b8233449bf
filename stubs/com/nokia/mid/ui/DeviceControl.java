// Stand-in for Nokia's DeviceControl (Nokia UI API, served by no registry). The backlight is the
// phone's own hardware, so setting it does nothing here.
package com.nokia.mid.ui;

public class DeviceControl {

    /**
     * Unlike Nokia's, this accepts any num and level without a range check.
     */
    public static void setLights(int num, int level) {
    }
}
