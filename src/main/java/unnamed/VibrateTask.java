/*
 * Vibrates three times when run. It uses com.siemens.mp.game.Vibrator for 500 ms pulses 600 ms
 * apart; if that class or any call fails, it makes three startVibra calls via
 * com.nokia.mid.ui.DeviceControl. The sleeps block the calling thread for about 1.2 s.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;
import com.siemens.mp.game.Vibrator;

public final class VibrateTask implements Runnable {
    public final void run() {
        try {
            Class.forName("com.siemens.mp.game.Vibrator");
            Vibrator.triggerVibrator(500);
            Thread.sleep(600L);
            Vibrator.triggerVibrator(500);
            Thread.sleep(600L);
            Vibrator.triggerVibrator(500);
        } catch (Throwable ignored) {
            try {
                vibrateDeviceControl();
            } catch (Throwable ignoredToo) {
            }
        }
    }

    private static void vibrateDeviceControl() throws Throwable {
        Class.forName("com.nokia.mid.ui.DeviceControl");
        DeviceControl.startVibra(100, 500L);
        // The 100 ms gaps are shorter than the 500 ms duration, so each call starts while the
        // previous pulse is still running.
        Thread.sleep(100L);
        DeviceControl.startVibra(100, 500L);
        Thread.sleep(100L);
        DeviceControl.startVibra(100, 500L);
    }
}
