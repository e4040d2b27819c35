package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

/**
 * A progress screen: a gauge, a line of text and a cancel command.
 */
public final class ProgressDialog extends Form {
    public Command cancelCommand;
    private Gauge gauge;
    private StringItem text;

    public ProgressDialog(String title, String label, int max, int initial, String text, String cancelLabel) {
        super(title);
        gauge = new Gauge(label, false, max, initial);
        this.text = new StringItem(null, text);
        append(gauge);
        append(this.text);
        cancelCommand = new Command(cancelLabel, Command.CANCEL, 1);
        addCommand(cancelCommand);
    }

    public void setProgress(int value) {
        gauge.setValue(value);
    }

    public void setText(String value) {
        text.setText(value);
    }

    public void show(ScreenManager screens) {
        screens.show(this);
    }

    /** Ends the dialog: its cancel command no longer reaches the listener. */
    public void dismiss() {
        removeCommand(cancelCommand);
        setCommandListener(null);
    }
}
