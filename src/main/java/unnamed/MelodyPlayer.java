/*
 * Plays a fixed alert tune when run, trying one sound API and then another. First it builds the
 * tune note by note with com.siemens.mp.game.MelodyComposer at 240 BPM and plays it. If any step
 * there throws, it plays fallbackSound through com.nokia.mid.sound.Sound at the app's volume
 * instead. If that also fails, run returns silently, so a caller gets no sign that nothing was
 * played.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.siemens.mp.game.MelodyComposer;

import alnomex.AlnoMexMobile;

public final class MelodyPlayer implements Runnable {
    /**
     * Tone data handed to Sound with FORMAT_TONE; it is read only in the fallback branch.
     */
    public byte[] fallbackSound = new byte[]{2, 74, 58, 125, -75, -67, -55, -51, -107, -47, -67, -71, -107, -52, -71, -71, -68, -75, -92, 4, 0, 43, 26, -122, 92, 53, 66, 20, 53, 66, 20, 53, 66, 17, 53, 18, 20, 53, 18, 20, 53, 18, 17, 53, 66, 20, 53, 66, 20, 53, 64, 0};

    public final void run() {
        try {
            // Loading both classes first makes a device without this API fail here and jump to the
            // fallback before any note is queued.
            Class.forName("com.siemens.mp.game.MelodyComposer");
            Class.forName("com.siemens.mp.game.Melody");
            MelodyComposer composer = new MelodyComposer();
            composer.setBPM(240);
            composer.appendNote(58, 3);
            composer.appendNote(31, 3);
            composer.appendNote(31, 3);
            composer.appendNote(31, 3);
            composer.appendNote(36, 2);
            composer.appendNote(58, 3);
            composer.appendNote(40, 3);
            composer.appendNote(40, 3);
            composer.appendNote(31, 3);
            composer.appendNote(31, 3);
            composer.appendNote(31, 3);
            composer.appendNote(36, 2);
            composer.appendNote(58, 3);
            composer.appendNote(40, 3);
            composer.appendNote(40, 2);
            composer.appendNote(58, 3);
            composer.appendNote(36, 2);
            composer.appendNote(36, 3);
            composer.appendNote(34, 3);
            composer.appendNote(34, 3);
            composer.appendNote(33, 3);
            composer.appendNote(33, 3);
            composer.appendNote(31, 1);
            composer.appendNote(58, 3);
            composer.appendNote(31, 3);
            composer.appendNote(31, 3);
            composer.appendNote(31, 3);
            composer.appendNote(34, 2);
            composer.appendNote(58, 3);
            composer.appendNote(38, 3);
            composer.appendNote(38, 3);
            composer.appendNote(31, 3);
            composer.appendNote(31, 3);
            composer.appendNote(31, 3);
            composer.appendNote(34, 2);
            composer.appendNote(58, 3);
            composer.appendNote(38, 3);
            composer.appendNote(38, 2);
            composer.appendNote(58, 3);
            composer.appendNote(43, 2);
            composer.appendNote(45, 3);
            composer.appendNote(43, 3);
            composer.appendNote(41, 3);
            composer.appendNote(40, 3);
            composer.appendNote(38, 3);
            composer.appendNote(36, 1);
            composer.getMelody().play();
        } catch (Throwable ignored) {
            try {
                Class.forName("com.nokia.mid.sound.Sound");
                Sound sound = new Sound(this.fallbackSound, Sound.FORMAT_TONE);
                // Scales the 0–100 volume setting to a 0–255 gain using integer division: 100 →
                // 255, 50 → 12750 / 100 = 127.
                sound.setGain(AlnoMexMobile.instance.settings.volume * 255 / 100);
                // play(1) plays the tone data once.
                sound.play(1);
            } catch (Throwable ignoredToo) {
            }
        }
    }
}
