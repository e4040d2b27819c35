// Stand-in for the Nokia sound API (com.nokia.mid.sound), compile-time only: not in the MIDlet jar.
// It prints what the phone would play.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;
    private final int length;
    private int gain = 255;

    public Sound(byte[] data, int type) {
        this.length = data.length;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loop) {
        System.out.println("[device] Nokia tone sequence of " + length + " bytes at gain " + gain + ", " + loop + " time(s)");
    }
}
