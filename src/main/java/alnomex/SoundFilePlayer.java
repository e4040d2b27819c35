/*
 * Loads a bundled sound resource, named by the owner, into an MMAPI player once at construction,
 * then plays it at volume level 100 each time run is called. When playback ends or stops,
 * playerUpdate puts back the earlier volume. A failed load is reported on the console and in an
 * error alert, and player stays null, so every later run returns at once. While volumeControl is
 * non-null, a playback has raised the volume, and restoreLevel holds the level to restore.
 */
package alnomex;

import java.io.InputStream;

import javax.microedition.lcdui.AlertType;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the JAD's Sound-file as the alert sound, at full volume.
 */
public class SoundFilePlayer implements Runnable, PlayerListener {
    public Player player;
    public VolumeControl volumeControl;
    private int restoreLevel;

    private final AlnoMexMobile owner;

    public SoundFilePlayer(AlnoMexMobile owner) {
        this.owner = owner;

        InputStream playStream = getClass().getResourceAsStream(owner.soundFile);

        try {
            player = Manager.createPlayer(playStream, owner.soundType);
            player.realize();
            player.prefetch();
            // Registering this object as listener lets playerUpdate see END_OF_MEDIA and STOPPED
            // and undo the volume change made in run.
            player.addPlayerListener(this);
        } catch (Throwable thr) {
            System.err.println("Cannot load sound: " + thr.getMessage());
            AlnoMexMobile.showAlert(
                "Error", "Cannot load sound: " + thr.getMessage(), AlertType.ERROR
            );
        } finally {
            if (playStream != null) {
                try {
                    playStream.close();
                } catch (Throwable thr) {
                    // do nothing
                }
            }
        }
    }

    public void run() {
        System.out.println("PLAYING SOUND!");

        try {
            if (player == null) {
                return;
            }

            // play at full volume; playerUpdate restores the previous level when playback ends

            // while a sound still plays, the level saved at its start is kept
            if (volumeControl == null) {
                // Setting volumeControl here also marks that restoreLevel is valid; playerUpdate
                // clears it again.
                volumeControl = (VolumeControl) player.getControl("VolumeControl");
                restoreLevel = volumeControl.getLevel();
            }

            // The saved level is read before this call, so a player first at level 40 plays at 100
            // and then goes back to 40.
            volumeControl.setLevel(100);
            player.start();
        } catch (Throwable thr) {
            System.err.println("Cannot play sound: " + thr.getMessage());
            AlnoMexMobile.showAlert(
                "Error", "Cannot play sound: " + thr.getMessage(), AlertType.ERROR
            );
            thr.printStackTrace();
        }
    }

    public void playerUpdate(Player p, String event, Object data) {
        // STOPPED is handled as well as END_OF_MEDIA, so a playback stopped early also restores
        // the level.
        if ((PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.STOPPED.equals(event)) && volumeControl != null) {
            volumeControl.setLevel(restoreLevel);
            // Clearing the field makes the next run read the then-current level again, not reuse
            // an old restoreLevel.
            volumeControl = null;
        }
    }
}
