// Stand-in for the Nokia UI API's DeviceControl (no registry serves that API). The vibrator is a
// device this host does not have, so a vibration does nothing.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void startVibra(int frequency, long duration) {
    }
}
