// Stand-in for the Siemens device API (com.siemens.mp.game), compile-time only: not in the MIDlet jar.
// It collects the notes that a Siemens phone would turn into a melody.
package com.siemens.mp.game;

public class MelodyComposer {
    private int bpm;
    private int notes;

    public void setBPM(int bpm) {
        this.bpm = bpm;
    }

    public void appendNote(int note, int length) {
        notes++;
    }

    public Melody getMelody() {
        return new Melody(notes, bpm);
    }
}
