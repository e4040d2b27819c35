package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * A command and the screen it came from, queued by CommandDispatcher.
 */
public final class CommandEvent {
    public final Command command;
    public final Displayable displayable;

    public CommandEvent(Command command, Displayable displayable) {
        this.command = command;
        this.displayable = displayable;
    }
}
