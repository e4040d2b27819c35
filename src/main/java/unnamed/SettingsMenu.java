/*
 * Drives the settings screens and writes the user's choices into AppSettings. setScreen stores the
 * target in screen and calls dispatch, which builds the matching Form or List and shows it through
 * ScreenManager with this object as its command listener. commandAction then reads each command
 * according to that same screen value. Form screens save to settings on Ok, empty the form and
 * return to the options list. Close on that list drops the cached fields and hands control back to
 * AlnoMexMobile. Because both paths read screen, changing it without showing the matching screen
 * makes commands be read for the wrong one.
 */
package unnamed;

import alnomex.AlnoMexMobile;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class SettingsMenu implements CommandListener {
    public static final int SCREEN_OPTIONS = 0;
    public static final int SCREEN_ACCOUNT = 1;
    public static final int SCREEN_NOTIFICATIONS = 3;
    public static final int SCREEN_NETWORK = 4;
    public static final int SCREEN_INFO = 8;

    /**
     * Selects both what dispatch builds and how commandAction reads the next command. Its values
     * are the SCREEN_ constants, which are not contiguous (0, 1, 3, 4, 8).
     */
    public int screen;
    public AppSettings settings;
    private ScreenManager screens;

    public List optionsList;

    private Command okCommand;
    private Command closeCommand;
    private Command cancelCommand;

    /**
     * These fields and connectionMode are created on the first visit and reused until clearFields.
     * They therefore keep their current contents between visits, while the notification choice
     * groups are rebuilt every time.
     */
    private TextField loginField;
    private TextField passwordField;
    private ChoiceGroup connectionMode;

    private ChoiceGroup gmailChoice;
    private ChoiceGroup notifyChoice;
    private Gauge volumeGauge;
    private Command playCommand;
    private Command stopCommand;

    /**
     * Text for SCREEN_INFO. A null or blank value makes dispatch fall back to the options list,
     * and showInfo resets it to null once shown.
     */
    public String pendingMessage = null;
    public ChoiceGroup soundTypeChoice;

    /**
     * Takes the screen manager from the running app instance, so AlnoMexMobile.instance must be set
     * up before this is constructed.
     */
    public SettingsMenu(AppSettings settings) {
        this.screen = SCREEN_OPTIONS;
        this.settings = settings;
        this.screens = AlnoMexMobile.instance.screens;
        this.okCommand = new Command("Ok", Command.SCREEN, 1);
        this.closeCommand = new Command("Close", Command.SCREEN, 10);
        this.cancelCommand = new Command("Cancel", Command.BACK, 10);
        this.playCommand = new Command("Play", Command.ITEM, 1);
        this.stopCommand = new Command("Stop playing", Command.STOP, 2);
    }

    /**
     * An unknown screen value shows nothing and leaves the current display as it is.
     */
    private void dispatch() {
        switch (this.screen) {
            case SCREEN_OPTIONS:
                showOptions();
                return;
            case SCREEN_ACCOUNT:
                showAccount();
                return;
            case SCREEN_NOTIFICATIONS:
                showNotifications();
                return;
            case SCREEN_NETWORK:
                showNetwork();
                return;
            case SCREEN_INFO:
                if (this.pendingMessage != null && this.pendingMessage.trim().length() > 0) {
                    showInfo(this.pendingMessage);
                    return;
                }
                setScreen(SCREEN_OPTIONS);
                return;
            default:
                return;
        }
    }

    private void showInfo(String message) {
        Form form = new Form("Information");
        form.append(message);
        form.addCommand(this.okCommand);
        form.setCommandListener(this);
        this.screens.show(form);
        this.pendingMessage = null;
    }

    /**
     * Rebuilds every choice group from the saved settings on each call. The order items are
     * appended fixes the indexes commandAction reads back: 0 sound, 1 vibration, 2 online.
     */
    private void showNotifications() {
        Form form = new Form("Notifications settings");
        this.notifyChoice = new ChoiceGroup("Notifications:", ChoiceGroup.MULTIPLE);
        this.notifyChoice.append("Sound", null);
        this.notifyChoice.append("Vibration", null);
        this.notifyChoice.append("Show when friends become online", null);
        this.notifyChoice.setSelectedIndex(0, this.settings.notifySound);
        this.notifyChoice.setSelectedIndex(1, this.settings.notifyVibration);
        this.notifyChoice.setSelectedIndex(2, this.settings.notifyOnline);
        form.append(this.notifyChoice);

        this.gmailChoice = new ChoiceGroup("Check GMail for new mail", ChoiceGroup.MULTIPLE);
        this.gmailChoice.append("Enable", null);
        this.gmailChoice.setSelectedIndex(0, this.settings.checkGmail);
        form.append(this.gmailChoice);

        this.soundTypeChoice = new ChoiceGroup("Sound type", ChoiceGroup.EXCLUSIVE);
        this.soundTypeChoice.append("Default GTM sound (beep)", null);
        this.soundTypeChoice.append("Your phone \"Info\" sound", null);
        this.soundTypeChoice.append("Your phone \"Alarm\" sound", null);
        this.soundTypeChoice.append("Your phone \"Warning\" sound", null);
        this.soundTypeChoice.append("Your phone \"Error\" sound", null);
        int soundType = this.settings.soundType;
        // soundType must be 0–4. A stored 5, for example, makes setSelectedIndex throw
        // IndexOutOfBoundsException, which setScreen catches by showing the options list instead.
        this.soundTypeChoice.setSelectedIndex(soundType, true);
        form.addCommand(this.playCommand);
        form.addCommand(this.stopCommand);
        form.append(this.soundTypeChoice);

        // The volume gauge is added only when com.siemens.mp.game.Melody cannot be loaded. That is
        // the same case in which MelodyPlayer falls back to the volume-scaled Sound.
        try {
            Class.forName("com.siemens.mp.game.Melody");
        } catch (Throwable ignored) {
            this.volumeGauge = new Gauge("Volume", true, 100, this.settings.volume);
            form.append(this.volumeGauge);
        }

        form.addCommand(this.okCommand);
        form.addCommand(this.cancelCommand);
        form.setCommandListener(this);
        this.screens.show(form);
    }

    private void showAccount() {
        Form form = new Form("Account settings");
        // A reused field keeps whatever was last typed into it, even after Cancel, until Close
        // runs clearFields.
        if (this.loginField == null) {
            this.loginField = new TextField(null, this.settings.login, 50, TextField.ANY);
        }
        if (this.passwordField == null) {
            this.passwordField = new TextField(null, this.settings.password, 50, TextField.PASSWORD);
        }
        form.append(new StringItem(null, "Login (if you have other than @gmail.com domain please append it like login@googlemail.com): "));
        form.append(this.loginField);
        form.append(new StringItem(null, "Password: "));
        form.append(this.passwordField);
        form.addCommand(this.okCommand);
        form.addCommand(this.cancelCommand);
        form.setCommandListener(this);
        this.screens.show(form);
    }

    private void showNetwork() {
        Form form = new Form("Network settings");
        if (this.connectionMode == null) {
            this.connectionMode = new ChoiceGroup("Connection mode: ", ChoiceGroup.EXCLUSIVE);
            this.connectionMode.append("Socket mode", null);
            this.connectionMode.append("Http (WAP) mode", null);
            // Index 1 is the Http (WAP) item, matching the useWap test in commandAction.
            this.connectionMode.setSelectedIndex(this.settings.useWap ? 1 : 0, true);
        }
        form.append(this.connectionMode);
        form.addCommand(this.okCommand);
        form.addCommand(this.cancelCommand);
        form.setCommandListener(this);
        this.screens.show(form);
    }

    /**
     * Built once and kept. The ticker is cleared each time before the list is shown again.
     */
    private void showOptions() {
        if (this.optionsList == null) {
            this.optionsList = new List("Options", List.IMPLICIT);
            this.optionsList.append("Account...", null);
            this.optionsList.append("Notifications...", null);
            this.optionsList.append("Network...", null);
            this.optionsList.addCommand(this.closeCommand);
            this.optionsList.setCommandListener(this);
        }
        this.optionsList.setTicker(null);
        this.screens.show(this.optionsList);
    }

    /**
     * Commands are interpreted by screen, not by source. Each form case detaches Ok and Cancel,
     * stores values only on Ok, empties the form and then falls through to
     * setScreen(SCREEN_OPTIONS) after the switch. Close, list selections, Play and Stop return
     * early instead.
     */
    public final void commandAction(Command command, Displayable source) {
        switch (this.screen) {
            case SCREEN_OPTIONS:
                if (command == this.closeCommand) {
                    clearFields();
                    // Clearing the cached fields makes the next visit reload them from settings.
                    // After that, control passes back through setFlagsAndRefresh.
                    AlnoMexMobile.instance.setFlagsAndRefresh(2048);
                    return;
                }
                if (command == List.SELECT_COMMAND) {
                    List list = (List) source;
                    int index = list.getSelectedIndex();
                    // List positions 0, 1 and 2 map to SCREEN_ACCOUNT, SCREEN_NOTIFICATIONS and
                    // SCREEN_NETWORK.
                    if (0 == index) {
                        setScreen(SCREEN_ACCOUNT);
                    }
                    if (1 == index) {
                        setScreen(SCREEN_NOTIFICATIONS);
                    }
                    if (2 == index) {
                        setScreen(SCREEN_NETWORK);
                    }
                    return;
                }
                return;
            case SCREEN_ACCOUNT:
                Form form = (Form) source;
                form.removeCommand(this.okCommand);
                form.removeCommand(this.cancelCommand);
                if (command == this.okCommand) {
                    this.settings.login = this.loginField.getString();
                    this.settings.password = this.passwordField.getString();
                    this.settings.save();
                }
                // An LCDUI Item may belong to only one Form, and the next showAccount appends
                // loginField and passwordField to a new Form. Emptying this one releases them;
                // without it, that append would throw IllegalStateException.
                UiUtils.clearForm(form);
                break;
            case SCREEN_NOTIFICATIONS:
                if (command == this.playCommand) {
                    // Preview the selected sound type, then restore the saved one
                    int saved = this.settings.soundType;
                    this.settings.soundType = this.soundTypeChoice.getSelectedIndex();
                    AlnoMexMobile.instance.resetNotifyTask();
                    AlnoMexMobile.instance.playAlertSound();
                    this.settings.soundType = saved;
                    return;
                }
                if (command == this.stopCommand) {
                    return;
                }
                Form form2 = (Form) source;
                form2.removeCommand(this.okCommand);
                form2.removeCommand(this.cancelCommand);
                if (command == this.okCommand) {
                    // Flags are copied by item position, in the order set by showNotifications.
                    boolean[] notifySettings = new boolean[this.notifyChoice.size()];
                    this.notifyChoice.getSelectedFlags(notifySettings);
                    this.settings.notifySound = notifySettings[0];
                    this.settings.notifyVibration = notifySettings[1];
                    this.settings.notifyOnline = notifySettings[2];
                    // volumeGauge is null when the Melody class exists; in that case the stored
                    // volume stays unchanged.
                    if (this.volumeGauge != null) {
                        this.settings.volume = this.volumeGauge.getValue();
                    }
                    this.settings.soundType = this.soundTypeChoice.getSelectedIndex();
                    this.volumeGauge = null;
                }
                // Runs on Ok and Cancel alike. It comes after the notification values above are
                // stored, but before checkGmail is read and settings are saved.
                AlnoMexMobile.instance.resetNotifyTask();

                if (command == this.okCommand) {
                    boolean[] gmailSettings = new boolean[1];
                    this.gmailChoice.getSelectedFlags(gmailSettings);
                    this.settings.checkGmail = gmailSettings[0];
                    this.settings.save();
                }
                UiUtils.clearForm(form2);
                break;
            case SCREEN_NETWORK:
                Form form3 = (Form) source;
                form3.removeCommand(this.okCommand);
                form3.removeCommand(this.cancelCommand);
                if (command == this.okCommand) {
                    // Only index 1, the Http (WAP) item, turns useWap on.
                    this.settings.useWap = this.connectionMode.getSelectedIndex() == 1;
                    this.settings.save();
                }
                UiUtils.clearForm(form3);
                break;
            case SCREEN_INFO:
                break;
            default:
                return;
        }
        setScreen(SCREEN_OPTIONS);
        return;
    }

    /**
     * Nulling these makes the next showAccount and showNetwork rebuild them from the saved
     * settings.
     */
    private void clearFields() {
        this.loginField = null;
        this.passwordField = null;
        this.connectionMode = null;
        this.gmailChoice = null;
    }

    /**
     * If building the requested screen throws, the options list is shown instead. A failure while
     * building the options list itself is not caught.
     */
    public final void setScreen(int screen) {
        this.screen = screen;
        try {
            dispatch();
        } catch (Throwable t) {
            this.screen = SCREEN_OPTIONS;
            dispatch();
        }
    }
}
