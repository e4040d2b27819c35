/*
 * Wraps the LCDUI Display. show registers the screen with the app through setReturnScreen before
 * making it current, while showDirect switches screens without registering it.
 */
package unnamed;

import alnomex.AlnoMexMobile;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class ScreenManager {
    public Display display;
    public AlnoMexMobile app;

    public ScreenManager(Display display, AlnoMexMobile app) {
        this.app = app;
        this.display = display;
    }

    public final void show(Displayable screen) {
        if (this.app != null) {
            this.app.setReturnScreen(screen);
        }
        this.display.setCurrent(screen);
    }

    public final Displayable getCurrent() {
        return this.display.getCurrent();
    }

    /**
     * callSerially queues the action to run on the event thread after the UI events already
     * pending.
     */
    public final void postRunnable(Runnable action) {
        this.display.callSerially(action);
    }

    public final void showDirect(Displayable screen) {
        this.display.setCurrent(screen);
    }
}
