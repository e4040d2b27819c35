// Stand-in for the Nokia UI API (com.nokia.mid.ui), compile-time only: not in the MIDlet jar.
// It prints what the phone would do.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void startVibra(int frequency, long duration) {
        System.out.println("[device] Nokia vibra at " + frequency + "% for " + duration + " ms");
    }
}
