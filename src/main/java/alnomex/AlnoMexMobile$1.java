package alnomex;

import java.io.InputStream;

import javax.microedition.lcdui.AlertType;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class AlnoMexMobile$1 implements Runnable {
    public Player player;
    public VolumeControl volumeControl;

    // $FF: synthetic field
    private final AlnoMexMobile owner;

    public AlnoMexMobile$1(AlnoMexMobile owner) {
        this.owner = owner;

        InputStream playStream = null;

        playStream = getClass().getResourceAsStream(owner.soundFile);

        try {
            player = Manager.createPlayer(playStream, owner.soundType);
            player.realize();
            player.prefetch();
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

            playStream = null;
        }
    }

    public void run() {
        System.out.println("PLAYING SOUND!");

        try {
            if (player == null) {
                return;
            }

            // play at full volume, then restore the previous level

            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            int perDeviceCompensation = volumeControl.getLevel();

            volumeControl.setLevel(100);
            player.start();
            volumeControl.setLevel(perDeviceCompensation);

            volumeControl = null;
        } catch (Throwable thr) {
            System.err.println("Cannot play sound: " + thr.getMessage());
            AlnoMexMobile.showAlert(
                "Error", "Cannot play sound: " + thr.getMessage(), AlertType.ERROR
            );
            thr.printStackTrace();
        }
    }
}
