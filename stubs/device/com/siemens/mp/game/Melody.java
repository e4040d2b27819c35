// Stand-in for the Siemens device API (com.siemens.mp.game), compile-time only: not in the MIDlet jar.
// It prints what the phone would play.
package com.siemens.mp.game;

public class Melody {
    private final int notes;
    private final int bpm;

    Melody(int notes, int bpm) {
        this.notes = notes;
        this.bpm = bpm;
    }

    public void play() {
        System.out.println("[device] Siemens melody: " + notes + " notes at " + bpm + " bpm");
    }
}
