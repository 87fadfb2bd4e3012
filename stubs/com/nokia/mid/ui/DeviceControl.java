// Stand-in for the Nokia UI API's DeviceControl, which no registry serves; a phone has the real one.
// There are no lights here: it keeps the last level set for each light, so a run can see it.
package com.nokia.mid.ui;

public class DeviceControl {
    public static int[] lights = new int[] { -1 };

    public static void setLights(int num, int level) {
        lights[num] = level;
        // Prints each call, which the phone's class does not.
        System.out.println("DeviceControl.setLights(" + num + ", " + level + ")");
    }
}
