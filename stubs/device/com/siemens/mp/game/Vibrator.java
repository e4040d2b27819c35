// Stand-in for the Siemens device API (com.siemens.mp.game), compile-time only: not in the MIDlet jar.
// It prints what the phone would do.
package com.siemens.mp.game;

public class Vibrator {
    public static void triggerVibrator(int duration) {
        System.out.println("[device] Siemens vibrator on for " + duration + " ms");
    }
}
