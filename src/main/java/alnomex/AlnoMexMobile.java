/*
 * Runs a mobile instant-messaging client as a MIDlet. On first start it checks an update server,
 * then shows a license, settings or welcome screen, and it connects a TalkSession on request. UI
 * commands are handled in commandAction. Incoming messages, presence changes and notices are
 * pushed into the chatItems queue and into per-contact message queues, and refreshDisplay takes
 * the head of chatItems to pick the next screen. The int flags field, changed in this class only
 * through updateFlags, records what kind of screen is up and whether returnScreen must be kept, so
 * handlers usually pair a flags change with refreshDisplay. A separate postcardState value drives
 * the postcard wizard, including downloads reported back through handleEvent.
 */
package alnomex;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.AppSettings;
import unnamed.AutoConnectTask;
import unnamed.CatalogEntry;
import unnamed.ChatEntry;
import unnamed.ChatView;
import unnamed.ClientListener;
import unnamed.CommandDispatcher;
import unnamed.Diagnostics;
import unnamed.JidUtil;
import unnamed.MelodyPlayer;
import unnamed.MessageQueue;
import unnamed.Message;
import unnamed.MidiPostcard;
import unnamed.MediaTransfer;
import unnamed.ProgressDialog;
import unnamed.RosterItem;
import unnamed.RosterList;
import unnamed.ScreenManager;
import unnamed.SettingsMenu;
import unnamed.TalkSession;
import unnamed.UiUtils;
import unnamed.VibrateTask;

/**
 * Serves at once as the MIDlet entry point, the command listener, the body of the update-check
 * thread and the session listener. The static instance field lets the static showAlert and other
 * classes reach the single running object.
 */
public class AlnoMexMobile extends MIDlet
implements CommandListener, Runnable, ClientListener {

	private Command exitCommand;
	private Command optionsCommand;
	public Command connectCommand;
	/**
	 * Shared by every alert form. commandAction treats it as a close only when the displayable it
	 * came from is still the current screen.
	 */
	public static final Command closeCommand = new Command("Close", Command.OK, 0);
	public Command disconnectCommand;
	private Command okCommand;
	private Command sendCommand;
	private Command updateCommand;
	private Command checkMailCommand;
	private Command statusCommand;
	private Command offlineCommand;
	private Command confirmCommand;
	private Command sendMessageCommand;
	private Command okDialogCommand;
	private Command cancelCommand;
	private Command minimizeCommand;
	private Command inviteCommand;
	private Command cancelInviteCommand;
	private Command addFriendCommand;
	private TextField jidField;
	private TextField contactNameField;
	private Command yesCommand;
	private Command noCommand;
	private Command blockCommand;
	private Command removeCommand;
	private Command cancelBlockCommand;
	public ScreenManager screens;
	private Displayable welcomeScreen;
	private Form renameForm = null;
	private Command renameCommand;
	private Command cancelRenameCommand;
	private TextField renameField;
	private Form feedbackForm;
	private ChoiceGroup feedbackTypeGroup;
	/**
	 * Labels offered in the feedback form. sendFeedback indexes this same array with the chosen
	 * index, so the order of the entries decides the type tag that is sent.
	 */
	private String[] feedbackTypes = new String[] {
            "How to...?",
            "I have an error",
            "I've found a bug!",
            "I need new feature!",
            "Other..."
    };
	private Command feedbackCommand;
	private Command sendFeedbackCommand;
	private Command cancelFeedbackCommand;
	private TextField feedbackField;
	private Command updateNowCommand;
	private Command cancelUpdateCommand;
	private Gauge updateGauge;
	private Form updateForm;
	public AppSettings settings = null;
	public TalkSession session = null;
	public RosterList roster = null;
	private SettingsMenu settingsMenu = null;
	private TextBox chatBox = null;
	private Command statusOkCommand = null;
	private Command statusCancelCommand = null;
	private TextField statusField = null;
	private ChoiceGroup statusChoice = null;
	private Form statusForm = null;
	private Command agreeCommand = null;
	private Command disagreeCommand = null;
	private Command renameContactCommand;
	private Command discardCommand;
	private Command saveCommand;
	/**
	 * Presence text sent with every presence update and shown as the roster title. startMain loads
	 * it from settings when no roster exists.
	 */
	public String statusText = "";
	/**
	 * True sends an empty show value and false sends dnd. It also selects index 0 or 1 of
	 * statusChoice when the status form opens.
	 */
	private boolean statusAvailable;
	private Command openInboxCommand = null;
	private Command loadCommand;
	private Command cancelLoadCommand;
	/**
	 * Queue of pending ChatEntry and Message objects. refreshDisplay treats the first element as
	 * the next thing to present and removes it afterwards. Producers therefore append to defer an
	 * item and insert at index 0 to give it priority.
	 */
	public Vector chatItems;
	/**
	 * Outgoing message being composed, either text from chatBox or a postcard. It is set before
	 * showNewMessage or the wizard starts and cleared once the message is sent or cancelled.
	 */
	public Message pendingMessage;
	private Image infoIcon;
	/**
	 * Message shown by showMessage. The Send, Yes/No and Load commands read its id or fileName.
	 */
	public Message currentMessage;
	public String appVersion = "3.1.9";
	private String updateUrl;
	public Image[] statusIcons;
	public String pendingText = null;
	/**
	 * Host named in the update alerts. It is replaced by the wap-update-foruser descriptor
	 * property when that property is present.
	 */
	private static String wapHost = "wap.imclient.example";
	/**
	 * Auto-connect timer armed by startMain. Any command cancels it, so user input stops the
	 * automatic connection.
	 */
	public Timer startupTimer = null;
	private static String feedbackUrl;
	private Form blockForm = null;
    /**
     * Stored messages per contact, keyed by the JID with its resource stripped. It is created only
     * when the session reports state 1, so storeMessage and the send command need a session that
     * has reached that state.
     */
    private Hashtable messageQueues;
    private Command replyCommand;
    private Command hideCommand;
    /**
     * Bare JID of the open chat or compose box. onIncomingMessage uses it to avoid treating
     * messages for the open chat as new, and updateFlags clears it whenever the new flags lack bit
     * 2.
     */
    private String currentJid = null;
    private Form chatForm = null;
    public static AlnoMexMobile instance;
    private byte[] pendingImage = null;
    private String pendingImageType = null;
    private Image pendingPhoto = null;
    public Command backCommand;
    /**
     * Set only while a transfer shows its dialog. commandAction compares commands against its
     * cancel command, and onImageLoaded dismisses the dialog and clears this field.
     */
    public ProgressDialog progressDialog;
    public Command selectCommand;
    /**
     * Step of the postcard wizard. The values are 1 for the image list, 2 for the image preview, 3
     * for the sound list, 4 for the text box and 5 for the postcard preview. 11 and 51 mark
     * downloads of an image or postcard preview, and 0 means no wizard is active. The Back, OK and
     * progress-cancel handlers branch on this value.
     */
    private int postcardState = 0;
    private Command sendPostcardCommand;
    private Command viewCommand;
    private Command previewCommand;
    private Command postcardBackCommand;
    private Command playCommand;
    /**
     * Catalog currently listed. showCatalogImages and showSoundList both overwrite it, so
     * selectedEntry and selectedSound must hold the chosen entries across the switch between the
     * two lists.
     */
    public CatalogEntry[] catalog = null;
    public CatalogEntry selectedEntry;
    public CatalogEntry selectedSound;
    /**
     * List positions restored when the image or sound list is shown again. The range check in
     * those methods ignores stale values.
     */
    public int selectedImageIndex = 0;
    public int selectedSoundIndex = 0;
    public String postcardText = null;
    public MidiPostcard midiPostcard;
    public MediaTransfer downloader;
    public CommandDispatcher commandHandler;
    private boolean updateChecked;
    /**
     * Feature keys mapped to TRUE_VALUE when the feature is present. A missing key means the
     * feature is absent, which the hasMmapi check in the play handler relies on.
     */
    public Hashtable capabilities;
    public static final Boolean TRUE_VALUE = new Boolean(true);
    /**
     * Starts with bit 0x40 set, which refreshDisplay maps to the welcome screen. The bit stays
     * until updateFlags is called with a value carrying bit 1 or resolving to 1.
     */
    public int flags = 64;
    /**
     * Screen that refreshDisplay restores when bit 2 of flags is set and nothing is on display.
     * updateFlags clears it whenever the new flags lack bit 2.
     */
    public Displayable returnScreen = null;
    public boolean firstStart = true;
    public static final Object lock = new Object();
    public static final Command yesDialogCommand = new Command("Yes", Command.OK, 1);
    public static final Command noDialogCommand = new Command("No", Command.CANCEL, 2);
    public static Image infoImage = null;
    /**
     * A fresh task is created for every timed alert because a TimerTask cannot be scheduled twice,
     * while alertTimer is created once and reused.
     */
    public TimerTask alertTask;
    public Timer alertTimer;
    public Form alertForm;
    /**
     * Screen restored when the alert closes. A null value makes Close pick the next screen through
     * setFlagsAndRefresh(2048).
     */
    public Displayable alertReturnScreen;
	/**
	 * Set on the first state-3 callback so the roster is built only once per login. Disconnect
	 * clears it, and so does destroyApp.
	 */
	private boolean loggedIn = false;
	/**
	 * Cached player reused between notifications. resetNotifyTask drops it so the next alert
	 * builds a new one.
	 */
	public Runnable notifyTask;
	public String soundFile;
	public String soundType;
	public VibrateTask vibrateTask;

	static {
        char[] alphabet = new char[] {',', '!', '\n'};
    }

    public AlnoMexMobile() {
        // Reads the optional notification sound from the application descriptor. playAlertSound
        // uses a file-based player only when Sound-file is set.
        soundFile = getAppProperty("Sound-file");
        soundType = getAppProperty("Sound-file-type");
        // Assigned before anything else so static helpers such as showAlert can reach this object
        // while construction continues.
        instance = this;
        settings = new AppSettings();
        try {
            Image.createImage("/startupscreen.png");
        } catch (Throwable ex) {
        }
        screens = new ScreenManager(Display.getDisplay(this), this);
        commandHandler = new CommandDispatcher(this);

        if (getAppProperty("wap-update-url") != null) {
            getAppProperty("wap-update-url");
        }

        if (getAppProperty("wap-update-foruser") != null) {
            wapHost = getAppProperty("wap-update-foruser");
        }

        if (getAppProperty("feedbackurl") != null) {
            feedbackUrl = getAppProperty("feedbackurl");
        }

        // Icons must load before statusChoice is built below, because its entries take
        // statusIcons[4] and statusIcons[3]. A missing file leaves a null icon.
        loadIcons();

        connectCommand = new Command("Connect", Command.OK, 1);
        optionsCommand = new Command("Options...", Command.SCREEN, 2);
        updateCommand = new Command("Update", Command.SCREEN, 4);
        exitCommand = new Command("Exit", Command.EXIT, 5);
        backCommand = new Command("Back", Command.BACK, 1);
        openInboxCommand = new Command("Open Inbox", Command.SCREEN, 0);
        okCommand = new Command("OK", Command.OK, 2);
        cancelInviteCommand = new Command("Cancel", Command.CANCEL, 1);
        inviteCommand = new Command("Invite friend", Command.OK, 0);
        loadCommand = new Command("Load", Command.OK, 1);
        cancelLoadCommand = new Command("Cancel", Command.CANCEL, 2);
        sendCommand = new Command("Send...", Command.ITEM, 0);
        renameContactCommand = new Command("Rename contact...", Command.ITEM, 2);
        blockCommand = new Command("Remove & block...", Command.ITEM, 3);
        statusCommand = new Command("My status...", Command.SCREEN, 4);
        addFriendCommand = new Command("Add new friend...", Command.SCREEN, 5);
        checkMailCommand = new Command("Check new mail", Command.SCREEN, 6);
        feedbackCommand = new Command("Feedback...", Command.SCREEN, 7);
        // The label follows the saved setting. The offline toggle handler replaces this command
        // with one carrying the opposite label.
        String offline = settings.showOffline ? "Hide offline" : "Show offline";
        offlineCommand = new Command(offline, Command.SCREEN, 8);
        disconnectCommand = new Command("Disconnect", Command.EXIT, 11);
        minimizeCommand = new Command("Minimize", Command.BACK, 12);
        discardCommand = new Command("Discard", Command.BACK, 1);
        saveCommand = new Command("Save", Command.OK, 2);
        new Command("Attach", Command.OK, 1);
        new Command("Back", Command.BACK, 2);
        statusChoice = new ChoiceGroup("Status sign", ChoiceGroup.EXCLUSIVE);
        statusChoice.append("Available", statusIcons[4]);
        statusChoice.append("Busy", statusIcons[3]);
        statusField = new TextField("Status text", statusText, 30, TextField.ANY);
        statusOkCommand = new Command("OK", Command.OK, 1);
        statusCancelCommand = new Command("Cancel", Command.CANCEL, 2);
        confirmCommand = new Command("OK", Command.OK, 1);
        sendMessageCommand = new Command("Send", Command.SCREEN, 1);
        replyCommand = new Command("Reply", Command.SCREEN, 1);
        hideCommand = new Command("Hide", Command.BACK, 2);
        okDialogCommand = new Command("OK", Command.OK, 1);
        cancelCommand = new Command("Cancel", Command.BACK, 2);
        yesCommand = new Command("Yes", Command.OK, 0);
        noCommand = new Command("No", Command.CANCEL, 1);
        cancelUpdateCommand = new Command("Cancel", Command.CANCEL, 2);
        updateNowCommand = new Command("Update", Command.OK, 1);
        removeCommand = new Command("Remove", Command.OK, 1);
        cancelBlockCommand = new Command("Cancel", Command.BACK, 0);
        sendFeedbackCommand = new Command("Send", Command.OK, 1);
        cancelFeedbackCommand = new Command("Cancel", Command.CANCEL, 2);
        postcardBackCommand = new Command("Back", Command.BACK, 3);
        viewCommand = new Command("View...", Command.SCREEN, 2);
        selectCommand = new Command("OK", Command.OK, 1);
        previewCommand = new Command("Preview", Command.OK, 2);
        playCommand = new Command("Play", Command.SCREEN, 2);
        sendPostcardCommand = new Command("Send postcard...", Command.ITEM, 1);
        chatItems = new Vector(15);
        // Built after all commands exist, because the welcome form attaches the update, exit,
        // connect, options and feedback commands.
        welcomeScreen = buildWelcomeForm();
        checkCapabilities();
    }

	/**
	 * Probes device features once. It checks descriptor properties for snapshot and audio
	 * encodings, decodes a bundled test JPEG, and looks up the media API class. Each probe that
	 * succeeds adds its key, and failures are swallowed, so a missing feature only leaves its key
	 * absent. An audio.encodings value containing amr or AMR sets supports_amr and captures_amr,
	 * plus supports_amr-nb when amr-nb appears.
	 */
	private void checkCapabilities() {
        capabilities = new Hashtable();
        if (getAppProperty("video.snapshot.encodings") != null) {
            capabilities.put("canMadePhotos", TRUE_VALUE);
        }

        try {
            Image.createImage("/test.jpg");
            capabilities.put("canSupportJpeg", TRUE_VALUE);
        } catch (Throwable ex) {
        }

        String encodings;
        if ((encodings = getAppProperty("audio.encodings")) != null && (encodings.indexOf("amr") != -1 || encodings.indexOf("AMR") != -1)) {
            capabilities.put("supports_amr", TRUE_VALUE);
            if (encodings.indexOf("amr-nb") != -1) {
                capabilities.put("supports_amr-nb", TRUE_VALUE);
            }

            capabilities.put("captures_amr", TRUE_VALUE);
        }

        try {
            // Class.forName throws when the media API classes are absent, so reaching the next
            // line proves they exist.
            Class.forName("javax.microedition.media.Manager");
            capabilities.put("hasMmapi", TRUE_VALUE);
        } catch (Throwable ex) {
        }
    }

	/**
	 * Called by the platform on launch and on resume, and by restartApp after the update check.
	 * The license screen keeps appearing until the Agree command sets settings.licenseAccepted.
	 */
	public void startApp() {
        if (settings.licenseAccepted) {
            startMain();
        } else {
            showLicense();
        }
    }

	/**
	 * Agree marks the license accepted and continues into startMain. Disagree destroys the MIDlet.
	 */
	private void showLicense() {
        Form form = new Form("License");
        agreeCommand = new Command("Agree", Command.OK, 0);
        disagreeCommand = new Command("Disagree", Command.CANCEL, 0);
        form.append("Choosing \"Agree\" button, you confirm that you have read, understood and agreed with all the terms of usage, mentioned in the Licensing Agreement and on http://www.imclient.example/termsofservice.html Otherwise, you should choose \"Disagree\" button and then delete the program from your cell-phone and all the other sources.");
        form.setCommandListener(commandHandler);
        form.addCommand(agreeCommand);
        form.addCommand(disagreeCommand);
        screens.show(form);
    }

	/**
	 * The first call only shows the update-check screen and starts the background check. run later
	 * calls restartApp, which re-enters here with firstStart false. Without a roster, this call
	 * picks a screen from the check result and the stored credentials, then arms an 11-second
	 * auto-connect timer. With a roster it simply shows the roster again.
	 */
	private void startMain() {
        String errorMsgWrongSettings = "The connection to server was not successfull. Possible reasons are:\n- you do not have the GRPS Internet connection\n- possibly have wrong GPRS settings\n- do not have enough money to use GPRS.\nIf you have wrong GPRS settings you may contact your Cell Operator support service and ask to help you setting up Internet GPRS for J2ME applications.\nThank you!";
        if (firstStart) {
            firstStart = false;
            showUpdateCheck();
            startUpdateThread();
        } else {
            if (roster == null) {
                // run leaves updateChecked false when the update request failed or neither update
                // URL is set. That case is answered with the connection warning instead of the
                // normal screen.
                if (!updateChecked) {
                    showAlert("Warning", errorMsgWrongSettings, AlertType.WARNING, welcomeScreen);
                } else {
                    if (settings.login == null || settings.login.length() == 0 || settings.password == null || settings.password.length() == 0) {
                        showSettingsMenu(1);
                    } else {
                        screens.show(welcomeScreen);
                    }
                }
                statusText = settings.statusText;
                statusAvailable = settings.defaultAvailable;
                // Any earlier timer is cancelled, so repeated resumes never leave two auto-connect
                // tasks pending.
                if (startupTimer != null) {
                    startupTimer.cancel();
                }
                startupTimer = new Timer();
                startupTimer.schedule(new AutoConnectTask(), 11000L);
            } else {
                screens.show(roster);
            }
        }

        firstStart = false;
    }

	/**
	 * The five status icons share one try block and load in the order 4, 2, 1, 3, 0. A failing
	 * file leaves its slot and every slot loaded after it null. infoIcon fails on its own, and
	 * callers check it for null.
	 */
	private void loadIcons() {
        statusIcons = new Image[5];
        try {
            statusIcons[4] = Image.createImage("/online.png");
            statusIcons[2] = Image.createImage("/away.png");
            statusIcons[1] = Image.createImage("/xa.png");
            statusIcons[3] = Image.createImage("/dnd.png");
            statusIcons[0] = Image.createImage("/offline.png");
        } catch (Throwable ex) {
        }

        try {
            infoIcon = Image.createImage("/info.png");
        } catch (Throwable ex) {
            infoIcon = null;
        }

        try {
            Image.createImage("/soundlink.png");
        } catch (Throwable ex) {
        }
    }

	/**
	 * The gauge starts at 0 of 100, and checkForUpdate advances it as the request proceeds.
	 */
	private void showUpdateCheck() {
        updateGauge = new Gauge("Progress", false, 100, 0);
        updateForm = new Form("Checking for the new version...");
        updateForm.append(updateGauge);
        updateForm.append("Please wait! It usually takes a few seconds.");
        screens.show(updateForm);
    }

	/**
	 * Runs run() on a minimum-priority thread so the network check does not hold up the caller in
	 * startMain.
	 */
	private void startUpdateThread() {
        Thread thread = new Thread(this);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

	public void pauseApp() {
    }

	/**
	 * Disconnects the session, persists settings and flushes diagnostics before telling the
	 * platform the MIDlet has ended. The Exit command passes false and Disagree passes true; both
	 * are handled the same way.
	 */
	public void destroyApp(boolean unconditional) {
        if (session != null) {
            session.disconnect();
        }

        settings.save();
        Diagnostics.flush();
        loggedIn = false;
        notifyDestroyed();
    }

	/**
	 * Receives transfer callbacks. Event 20 carries a Long progress value for the dialog. Event 1
	 * carries a Hashtable whose data entry holds the downloaded bytes. Event -3 is passed to
	 * onImageLoaded as a null result.
	 */
	public final void handleEvent(int event, Object data) {
        if (event == 20) {
            progressDialog.setProgress((int)((Long)data).longValue());
        } else if (event == 1) {
            Hashtable httpData = (Hashtable)data;
            onImageLoaded((byte[])httpData.get("data"));
        } else if (event == -3) {
            onImageLoaded(null);
        }
    }

	/**
	 * Shows the list first, then reads the image catalog from the /catimg resource and appends one
	 * row per entry, with its thumbnail when it has one. updateFlags(4098) sets bit 2 so
	 * returnScreen survives, and postcardState becomes 1 before loading so Back and OK treat the
	 * list correctly. On a read failure it resolves the next screen through flag value 2048 and
	 * shows a three-second alert with no return screen.
	 */
	private void showCatalogImages() {
        List form = new List("Choose postcard image:", Choice.IMPLICIT);
        form.addCommand(viewCommand);
        form.addCommand(selectCommand);
        form.addCommand(postcardBackCommand);
        form.setCommandListener(commandHandler);
        updateFlags(4098);
        screens.show(form);
        postcardState = 1;
        DataInputStream in;
        try {
            in = new DataInputStream(getClass().getResourceAsStream("/catimg"));
            catalog = CatalogEntry.readCatalog(in);
        } catch (IOException ex) {
            updateFlags(2048);
            showAlertTimed("Sorry", "Sorry, cannot load catalog. It seems you're using NOT the original application! Please re-load it from WWW.IMCLIENT.EXAMPLE. Thank you!", AlertType.INFO, null, 3000);
            return;
        } catch (Throwable ex) {
            updateFlags(2048);
            showAlertTimed("Sorry", "Sorry, cannot load catalog.", AlertType.INFO, null, 3000);
            return;
        }

        for(int i = 0; i < catalog.length; ++i) {
            CatalogEntry catalogEntry = catalog[i];
            Image image = null;
            if (catalogEntry.thumbnail != null && catalogEntry.thumbnail.length > 0) {
                image = Image.createImage(catalogEntry.thumbnail, 0, catalogEntry.thumbnail.length);
            }

            form.append(catalogEntry.title, image);
        }

        // The range check covers a catalog shorter than the saved index. For example, index 7 with
        // only 5 rows keeps the list's default selection.
        if (selectedImageIndex > -1 && selectedImageIndex < form.size()) {
            form.setSelectedIndex(selectedImageIndex, true);
        }
    }

	/**
	 * Decodes the full image bytes of selectedEntry and shows them with OK and Back. Any failure,
	 * including missing data, returns to the image list in state 1.
	 */
	private void showImagePreview() {
        try {
            byte[] data = selectedEntry.data;
            Image imageData = Image.createImage(data, 0, data.length);
            Form form = new Form(catalog[selectedImageIndex].title + "- postcard image preview");
            form.append(imageData);
            form.append("To choose select OK.");
            form.addCommand(postcardBackCommand);
            form.addCommand(selectCommand);
            form.setCommandListener(commandHandler);
            screens.show(form);
            postcardState = 2;
        } catch (Throwable ex) {
            postcardState = 1;
            showCatalogImages();
        }
    }

	/**
	 * Mirrors showCatalogImages for the /catsnd resource and sets postcardState to 3. It
	 * overwrites catalog, so the chosen image must already be held in selectedEntry. A thumbnail
	 * that fails to decode leaves that row without an image instead of aborting the list.
	 */
	private void showSoundList() {
        List form = new List("Choose postcard music:", Choice.IMPLICIT);
        form.addCommand(playCommand);
        form.addCommand(selectCommand);
        form.addCommand(postcardBackCommand);
        form.setCommandListener(commandHandler);
        postcardState = 3;
        screens.show(form);

        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/catsnd"));
            catalog = CatalogEntry.readCatalog(in);
        } catch (Throwable ex) {
            showAlertTimed("Sorry", "Sorry, cannot load catalog :-(.", AlertType.INFO, welcomeScreen, 3000);
            return;
        }

        for(int i = 0; i < catalog.length; ++i) {
            CatalogEntry catalogEntry = catalog[i];
            Image image = null;
            if (catalogEntry.thumbnail != null && catalogEntry.thumbnail.length > 0) {
                try {
                    image = Image.createImage(catalogEntry.thumbnail, 0, catalogEntry.thumbnail.length);
                } catch (Throwable ex) {
                }
            }

            form.append(catalogEntry.title, image);
        }

        if (selectedSoundIndex > -1 && selectedSoundIndex < form.size()) {
            form.setSelectedIndex(selectedSoundIndex, true);
        }
    }

	/**
	 * The box starts with any earlier postcardText, so coming back from the preview keeps what was
	 * typed. Its limit is 1024 characters.
	 */
	private void showPostcardText() {
        TextBox textBox = new TextBox("Postcard text", postcardText, 1024, TextField.ANY);
        textBox.addCommand(selectCommand);
        textBox.addCommand(postcardBackCommand);
        textBox.addCommand(previewCommand);
        textBox.setCommandListener(commandHandler);
        screens.show(textBox);
        postcardState = 4;
    }

	/**
	 * Completes a preview download begun in state 11 (image preview) or 51 (postcard preview).
	 * Success stores the bytes in selectedEntry.data and shows the preview. Failure shows an
	 * alert, waits three seconds and returns to the step that started the download. Other states
	 * ignore the result. downloader is cleared in every case, so the next download creates a fresh
	 * MediaTransfer.
	 */
	public final void onImageLoaded(byte[] data) {
        switch (postcardState) {
        case 11:
            progressDialog.dismiss();
            progressDialog = null;
            if (data != null) {
                selectedEntry.data = data;
                showImagePreview();
            } else {
                showAlertTimed("Sorry", "Sorry, cannot load image from server :-( Although preview is not successful, you may select image and press OK - postcard will be created in this case.", AlertType.INFO, null, -2);

                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException ex) {
                }

                showCatalogImages();
            }
            break;
        case 51:
            progressDialog.dismiss();
            progressDialog = null;
            if (data != null) {
                selectedEntry.data = data;
                // With data now non-empty, showPostcardPreview takes its local branch instead of
                // starting another download.
                postcardState = 5;
                showPostcardPreview();
            } else {
                showAlertTimed("Sorry", "Sorry, cannot load postcard preview from server :-( You may just send postcard to your friend, everything should be ok.", AlertType.INFO, null, -2);

                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException ex) {
                }

                showPostcardText();
            }
        }

        downloader = null;
    }

	/**
	 * Builds the postcard locally when image bytes are present or when the entry has no thumbnail
	 * URL. Otherwise it starts a download keyed by selectedEntry.key and finishes in onImageLoaded
	 * with state 51. The local postcard combines the image, selectedSound.data as audio/midi and
	 * the typed text, so selectedSound must be set.
	 */
	private void showPostcardPreview() {
        if ((selectedEntry.data != null && selectedEntry.data.length != 0) || selectedEntry.thumbnailUrl == null) {
            Image image = null;
            if (selectedEntry.data != null && selectedEntry.data.length > 0) {
                try {
                    image = Image.createImage(selectedEntry.data, 0, selectedEntry.data.length);
                } catch (Throwable ex) {
                    // placeholder image with an error text
                    Image img;
                    // When decoding fails, a 128-pixel square is filled and labelled with an error
                    // text. Copying it through Image.createImage(Image) yields an immutable image
                    // for display.
                    try {
                    	img = Image.createImage(128, 128);
                    	final int w = img.getWidth();
                    	Graphics g = img.getGraphics();
                    	final int w2 = w/2;
                    	g.setColor(0x090949);
                    	g.fillRect(0,0,w,w);
                    	g.setColor(0xFD8A03);
                    	g.drawString("Sorry, can't load image", w2, w2, Graphics.HCENTER|Graphics.VCENTER );
                    	img = Image.createImage(img);
                    } catch (Exception ex1) {
                    	img = null;
                    }
                	image = img;
                }
            }

            this.midiPostcard = new MidiPostcard(image, new ByteArrayInputStream(selectedSound.data), "audio/midi", postcardText, null, false, null, null);
            screens.show(midiPostcard);
            postcardState = 5;
        } else {
            try {
                // A single MediaTransfer is kept in downloader and reused until onImageLoaded
                // clears it.
                if (downloader == null) {
                    downloader = new MediaTransfer(this);
                }

                progressDialog = new ProgressDialog("Loading preview", "Percent loaded", 100, 5, "Loading postcard preview...", "Cancel");
                progressDialog.setCommandListener(commandHandler);
                progressDialog.show(screens);
                postcardState = 51;
                downloader.receive(selectedEntry.key, settings.login);
            } catch (Throwable ex) {
                showAlertTimed("Sorry", "Sorry, cannot load postcard preview from server :-(", AlertType.INFO, null, -2);

                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException ex1) {
                }

                showCatalogImages();
            }
        }
    }

	/**
	 * Dispatches commands by object identity, so each command object must stay distinct. The close
	 * and progress-cancel checks run before the main chain and do not end it. Several branches
	 * rely on the kind of d, casting it to List or TextBox for the wizard steps.
	 */
	public void commandAction(Command c, Displayable d) {
        // Any user command cancels the pending auto-connect. The field is cleared before cancel,
        // so later commands skip this block.
        if (startupTimer != null) {
            Timer tmp = startupTimer;
            startupTimer = null;
            tmp.cancel();
        }
        
        // Comparing d with the current screen ignores a Close from an alert that is no longer
        // shown. With no return screen, flag value 2048 picks either the chat side or the welcome
        // screen.
        if (c == AlnoMexMobile.closeCommand && screens.getCurrent() == d) {
            if (alertReturnScreen == null) {
                setFlagsAndRefresh(2048);
            } else {
                screens.show(alertReturnScreen);
                alertReturnScreen = null;
                alertForm = null;
                if (alertTask != null) {
                    alertTask.cancel();
                }
            }
        }

        // State 0 means the dialog belongs to a session transfer, which is cancelled. Download
        // states return to the step that started the download, and any other state ends the
        // wizard.
        if (progressDialog != null && c == progressDialog.cancelCommand) {
            if (postcardState == 0) {
                session.cancelTransfer();
                setFlagsAndRefresh(2048);
            } else {
                switch (postcardState) {
	                case 11:
	                    showCatalogImages();
	                    break;
	                case 51:
	                    showPostcardText();
	                    break;
	                case 31:
	                    showSoundList();
	                    break;
	                default:
	                    postcardState = 0;
	                    setFlagsAndRefresh(2048);
                }
            }
        }

        // Starts the wizard with fresh selections. The recipient is the selected contact when the
        // roster is on screen; otherwise the Message is addressed to the literal id test.
        if (c == sendPostcardCommand) {
            selectedImageIndex = 0;
            selectedSoundIndex = 0;
            postcardText = null;
            pendingMessage = screens.getCurrent() == roster ? new Message(currentJid = roster.getSelectedJid()) : new Message("test");
            showCatalogImages();
        } else if (c == viewCommand) {
            // Uses the entry's image bytes when present; otherwise, if the entry has a thumbnail
            // URL, it downloads the preview in state 11. An entry with neither does nothing. Any
            // exception, such as a failed cast or an out-of-range index, returns to the image
            // list.
            try {
                selectedImageIndex = ((List)d).getSelectedIndex();
                selectedEntry = catalog[selectedImageIndex];
                if (selectedEntry.data != null) {
                    showImagePreview();
                } else if (selectedEntry.thumbnailUrl != null) {
                    try {
                        if (downloader == null) {
                            downloader = new MediaTransfer(this);
                        }

                        progressDialog = new ProgressDialog("Loading preview of image", "Percent loaded", 100, 5, "Loading postcard image preview...", "Cancel");
                        progressDialog.setCommandListener(commandHandler);
                        progressDialog.show(screens);
                        postcardState = 11;
                        downloader.receive(selectedEntry.key, settings.login);
                    } catch (IllegalStateException ex) {
                        showAlertTimed("Sorry", "Sorry, cannot load image from server :-(", AlertType.INFO, null, -2);

                        try {
                            Thread.sleep(3000L);
                        } catch (InterruptedException ex1) {
                        }

                        showCatalogImages();
                    }
                }
            } catch (Throwable ex) {
                postcardState = 1;
                showCatalogImages();
            }
        } else if (c == postcardBackCommand) {
        	// Back walks the wizard one step. The image list returns to the chat side, the preview
        	// returns to the image list, and the sound list also returns there while clearing the
        	// chosen sound. The text box returns to the sound list and the postcard preview to the
        	// text box. States 11 and 51 have no case here.
        	switch (postcardState) {
        	case 1:
        		postcardState = 0;
        		setFlagsAndRefresh(1);
        		break;
        	case 2:
        		showCatalogImages();
        		break;
        	case 3:
        		selectedSound = null;
        		showCatalogImages();
        		break;
        	case 4:
        		showSoundList();
        		break;
        
        	case 5:
        		showPostcardText();
        		break;
        	}
        } else if (c == previewCommand) {
            // Preview is honoured only from the text box. The catalog reference is dropped before
            // the postcard is built.
            if (postcardState == 4) {
                postcardText = ((TextBox)d).getString();
                catalog = null;
                showPostcardPreview();
            }
        } else if (c == selectCommand) {
            // OK advances the wizard. From the image list it records the image. From the preview
            // it keeps selectedEntry. From the sound list it records the sound. From the text box
            // or the postcard preview it builds the postcard from the two catalog keys, sends it
            // as binary/postcard with mediaKind 5, then clears all wizard state.
            switch (postcardState) {
	            case 1:
	                selectedImageIndex = ((List)d).getSelectedIndex();
	                selectedEntry = catalog[selectedImageIndex];
	                showSoundList();
	                break;
	            case 2:
	                showSoundList();
	                break;
	            case 3:
	                selectedSoundIndex = ((List)d).getSelectedIndex();
	                selectedSound = catalog[selectedSoundIndex];
	                showPostcardText();
	                break;
	            case 4:
	                catalog = null;
	                postcardText = ((TextBox)d).getString();
	                // Here the MidiPostcard gets no image or sound stream; build receives the two
	                // catalog keys.
	                midiPostcard = new MidiPostcard(null, null, "audio/midi", postcardText, null, false, null, null);
	                if (midiPostcard != null) {
	                    pendingMessage.data = midiPostcard.build(selectedEntry.key, selectedSound.key);
	                    pendingMessage.mediaKind = 5;
	                    session.sendBinary(pendingMessage, pendingMessage.data, "binary/postcard");
	                    postcardState = 0;
	                    midiPostcard = null;
	                    selectedSound = null;
	                    selectedEntry = null;
	                    pendingMessage = null;
	                }
	                break;
	            case 5:
	                if (midiPostcard != null) {
	                    pendingMessage.data = midiPostcard.build(selectedEntry.key, selectedSound.key);
	                    pendingMessage.mediaKind = 5;
	                    session.sendBinary(pendingMessage, pendingMessage.data, "binary/postcard");
	                    postcardState = 0;
	                    midiPostcard = null;
	                    selectedSound = null;
	                    selectedEntry = null;
	                    pendingMessage = null;
	                }
	                break;
	            default:
	                break;
            }
        } else if (c == playCommand) {
            // Playback is tried only when checkCapabilities found the media API. The sound plays
            // from the catalog bytes of the highlighted row.
            if (capabilities.get("hasMmapi") != null) {
                selectedSoundIndex = ((List)d).getSelectedIndex();
                selectedSound = catalog[selectedSoundIndex];
                MidiPostcard.play(new ByteArrayInputStream(selectedSound.data), "audio/midi");
            } else {
                showAlertTimed("Sorry", "Sorry, cannot play sound - phone just does not support it.", AlertType.INFO, screens.getCurrent(), 3000);
            }
        } else if (c == backCommand) {
            // Back outside the wizard resolves the next screen through flag value 2048; inside the
            // wizard it returns to the text box.
            if (postcardState == 0) {
                setFlagsAndRefresh(2048);
            } else {
                showPostcardText();
            }
        } else if (c == updateNowCommand) {
            try {
            	// platformRequest() is not available in MIDP 1.0
                throw new Exception("Cannot launch WAP browser. MIDP1.0.");
            } catch (Throwable ex) {
                // The alert names the host from wap-update-foruser, upper-cased.
                showAlert("Update", "Please visit wap site: " + wapHost.toUpperCase() + " to get the latest version.", AlertType.INFO);
            }
        } else if (c == cancelUpdateCommand) {
            // Declining the update resumes normal start-up through startApp.
            restartApp();
        } else if (c == exitCommand) {
            destroyApp(false);
        } else if (c == openInboxCommand) {
            try {
            	// platformRequest() is not available in MIDP 1.0
                throw new Exception("Cannot launch WAP browser. MIDP1.0.");
            } catch (Throwable ex) {
                showAlert("Open Google Mail", "Please go to WAP site:\nhttp://M.GMAIL.COM\nusing your phone's WAP browser.", AlertType.INFO);
            }
        } else if (c == connectCommand) {
            // Without a stored login and password, the settings menu opens instead of connecting.
            if (settings.login == null || settings.login.length() == 0 || settings.password == null || settings.password.length() == 0) {
                showSettingsMenu(1);
                return;
            }

            // The new TalkSession serves as both the connection and its status screen. Its state
            // changes come back through onSessionState.
            session = new TalkSession(instance);
            session.addCommand(disconnectCommand);
            session.setCommandListener(commandHandler);
            screens.show(session);
            session.connect(settings.getConnectionInfo());
        } else if (c == updateCommand) {
            try {
            	// platformRequest() is not available in MIDP 1.0
                throw new Exception("Cannot launch WAP browser, MIDP 1.0.");
            } catch (Throwable ex) {
                showAlert("Update", "Please visit wap site: " + wapHost.toUpperCase() + " to get the latest version.", AlertType.INFO);
            }
        } else if (c == checkMailCommand) {
            session.checkMail(true);
        } else if (c == addFriendCommand) {
            showAddFriend();
        } else if (c == cancelInviteCommand) {
            setFlagsAndRefresh(1);
        } else if (c == inviteCommand) {
            // Sends the invitation with the typed JID and contact name, then returns to the chat
            // side.
            String jid = jidField.getString();
            String note = contactNameField.getString();
            session.invite(jid, note);
            setFlagsAndRefresh(1);
        }
        else if (c == saveCommand) {
            showAlert("Sorry", "Saving of images is not implemented yet. Sorry for inconvenience!", AlertType.INFO);
        }
        else if (c == discardCommand) {
            refreshDisplay();
        }
        else if (c == statusCommand) {
            // The status form is rebuilt each time with the current text and the choice matching
            // statusAvailable. Flag value 258 includes bit 2.
            statusForm = new Form("Change my status");
            statusField = new TextField(null, statusText, 512, TextField.ANY);
            statusForm.append(statusField);
            statusChoice.setSelectedIndex(statusAvailable ? 0 : 1, true);
            statusForm.append(statusChoice);
            statusForm.addCommand(statusOkCommand);
            statusForm.addCommand(statusCancelCommand);
            statusForm.setCommandListener(commandHandler);
            updateFlags(258);
            screens.show(statusForm);
        }
        else if (c == statusOkCommand) {
            // This local statusText hides the field. setStatusText below stores it in the field
            // and in settings after the presence has been sent.
            String statusText = statusField.getString();
            statusAvailable = statusChoice.getSelectedIndex() == 0;
            statusForm.setCommandListener(null);
            UiUtils.clearForm(statusForm);
            statusForm = null;
            session.sendPresence("", statusAvailable ? "" : "dnd", statusText);
            setStatusText(statusText);
            setFlagsAndRefresh(1);
        }
        else if (c == statusCancelCommand) {
            statusForm.setCommandListener(null);
            UiUtils.clearForm(statusForm);
            statusForm = null;
            setFlagsAndRefresh(1);
        }
        else if (c == renameCommand || c == cancelRenameCommand) {
            // Both buttons clear the field and resume the session paused when the form opened.
            // Only Rename sends the new name, for the contact still selected in the roster.
            if (c == renameCommand) {
                session.renameContact(roster.getSelectedJid(), renameField.getString());
            }

            renameField.setString("");
            session.resume();
            setFlagsAndRefresh(1);
        } else if (c == renameContactCommand) {
            // Pauses the session while the form is up. The form is built once; later uses replace
            // item 1, the JID line, and refill the field with the contact's current display name.
            // Exceptions are swallowed, leaving the current screen in place.
            try {
                session.pause();
                if (renameForm == null) {
                    renameCommand = new Command("Rename", Command.OK, 1);
                    cancelRenameCommand = new Command("Cancel", Command.CANCEL, 2);
                    renameForm = new Form("Rename contact");
                    renameForm.addCommand(renameCommand);
                    renameForm.addCommand(cancelRenameCommand);
                    renameForm.setCommandListener(commandHandler);
                    renameForm.append("Rename contact:\n");
                    renameForm.append(roster.getSelectedJid() + "\n");
                    renameField = new TextField(null, roster.getDisplayText(roster.getSelectedJid()), 150, TextField.ANY);
                    renameForm.append(renameField);
                } else {
                    renameForm.set(1, new StringItem(null, roster.getSelectedJid() + "\n"));
                    renameField.setString(roster.getDisplayText(roster.getSelectedJid()));
                }

                updateFlags(514);
                screens.show(renameForm);
            } catch (Throwable ex) {
            }
        } else if (c == blockCommand) {
            // The form is reused. Its two text items are deleted from the end first so the indexes
            // stay valid, and the confirmation text for the selected contact is appended again.
            session.pause();
            String contactName = roster.getDisplayText(roster.getSelectedJid());
            if (blockForm == null) {
                blockForm = new Form("Block & remove contact");
                blockForm.addCommand(removeCommand);
                blockForm.addCommand(cancelBlockCommand);
                blockForm.setCommandListener(commandHandler);
            } else {
                blockForm.delete(1);
                blockForm.delete(0);
            }

            blockForm.append("Remove & block contact: " + contactName + "?");
            blockForm.append("After blocking contact, you won't be able to talk with this person until you remove them from you Blocked list in Settings of Google Account or GTalk. You will always appear offline on their contact list.");
            updateFlags(1026);
            screens.show(blockForm);
        } else if (c == cancelBlockCommand) {
            session.resume();
            setFlagsAndRefresh(1);
        } else if (c == removeCommand) {
            // Removes the selected contact through the session, then resumes the session paused by
            // the block form.
            session.removeFromRoster(roster.getSelectedJid());
            session.resume();
            setFlagsAndRefresh(1);
        } else if (c == minimizeCommand) {
            // Passes null to the screen manager. refreshDisplay treats a null current screen with
            // bit 2 set as a cue to restore returnScreen.
            screens.show(null);
        } else if (c == disconnectCommand) {
            // Ends the login. The roster is saved for the next session when keepSession is on and
            // its store deleted otherwise, and flags return to the welcome value 64.
            loggedIn = false;
            if (roster != null) {
                if (settings.keepSession) {
                    roster.save();
                } else {
                    RosterList.deleteStore();
                }

                roster = null;
            }

            if (session != null) {
                session.disconnect();
            }
            updateFlags(64);
            screens.show(welcomeScreen);
            session = null;
        } else if (c == okCommand) {
            // OK on the session screen returns to the roster once logged in. Otherwise it abandons
            // the connection and shows the welcome screen.
            if (loggedIn && roster != null) {
                updateFlags(1);
                screens.show(roster);
            } else {
                if (session != null) {
                    session.disconnect();
                }

                updateFlags(64);
                screens.show(welcomeScreen);
                session = null;
            }
        } else if (c == sendCommand || c == RosterList.selectCommand) {
            // During the wizard this acts as the wizard's OK. Otherwise a contact with no stored
            // messages gets a new compose box, while a contact with a queue gets a ChatEntry
            // appended to chatItems for refreshDisplay to open.
            if (postcardState != 0) {
                commandAction(selectCommand, d);
            } else {
                String title = roster.getSelectedJid();
                if (!messageQueues.containsKey(RosterItem.stripResource(title))) {
                    pendingMessage = new Message(title);
                    showNewMessage();
                } else {
                    chatItems.addElement(new ChatEntry(RosterItem.stripResource(title)));
                    refreshDisplay();
                }
            }
        } else if (c == offlineCommand) {
            // MIDP commands have fixed labels, so toggling swaps in a new Command with the
            // opposite label. The session is paused while the roster rebuilds and resumed even if
            // rebuilding throws.
            session.pause();

            try {
                settings.showOffline = !settings.showOffline;
                roster.removeCommand(offlineCommand);
                String offline = settings.showOffline ? "Hide offline" : "Show offline";
                offlineCommand = new Command(offline, Command.SCREEN, 8);
                roster.addCommand(offlineCommand);
                roster.rebuild();
            } finally {
                session.resume();
            }
        } else if (c == confirmCommand) {
            chatForm = null;
            setFlagsAndRefresh(2048);
        } else if (c == sendMessageCommand) {
            // Starts a reply to the sender of the message shown by showMessage.
            pendingMessage = new Message(currentMessage.id);
            showNewMessage();
        } else if (c == replyCommand) {
            pendingMessage = new Message(currentJid);
            showNewMessage();
        } else if (c == hideCommand) {
            currentJid = null;
            chatForm = null;
            setFlagsAndRefresh(1);
        } else if (c == yesCommand) {
            // Answers the subscription request shown by showMessage, for the sender held in
            // currentMessage.id.
            String id = currentMessage.id;
            session.answerSubscription(id, true);
            setFlagsAndRefresh(1);
        } else if (c == noCommand) {
            String id = currentMessage.id;
            session.answerSubscription(id, false);
            setFlagsAndRefresh(1);
        } else if (c == okDialogCommand) {
            try {
                // First echoes the draft into the contact's own queue as coming from Me; a pending
                // photo becomes a kind-4 entry carrying the image. It then sends either the text
                // or the pending binary, and puts a ChatEntry at the front of chatItems if none is
                // queued. Any exception leaves the compose box on screen with its text.
                String text = chatBox.getString();
                pendingMessage.setText(text);
                String id = pendingMessage.id;
                if (pendingMessage.mediaKind == 1) {
                    Message m = new Message("Me");
                    m.image = pendingPhoto;
                    pendingPhoto = null;
                    m.mediaKind = 4;
                    m.setText(pendingMessage.text);
                    storeMessage(id, m);
                } else {
                    addMessage(id, "Me", text);
                }

                if (pendingImage == null) {
                    session.send(pendingMessage);
                } else {
                    session.sendBinary(pendingMessage, pendingImage, pendingImageType);
                    pendingImage = null;
                }

                ChatEntry entry = new ChatEntry(id);
                if (!chatItems.contains(entry)) {
                    chatItems.insertElementAt(entry, 0);
                }

                chatBox.setString("");
                chatBox.setTitle(null);
                pendingMessage = null;
                currentJid = null;
                setFlagsAndRefresh(1);
            } catch (Throwable ex) {
            }
        } else if (c == cancelCommand) {
            // Discards the draft and any attachment. If the contact has stored messages, a
            // ChatEntry is put at the front of chatItems so the chat reopens next.
            if (chatBox != null) {
                chatBox.setTitle(null);
            }

            pendingImage = null;
            pendingPhoto = null;
            pendingMessage = null;
            MessageQueue queue;
            if (currentJid != null && (queue = (MessageQueue) messageQueues.get(currentJid)) != null && queue.size() > 0) {
                ChatEntry entry = new ChatEntry(currentJid);
                currentJid = null;
                if (!chatItems.contains(entry)) {
                    chatItems.insertElementAt(entry, 0);
                }
            }

            setFlagsAndRefresh(1);
            chatBox = null;
        } else if (c == feedbackCommand) {
            // The form is built once and reused. Only the text is cleared, so the chosen type
            // stays. Flag value 18 includes bit 2.
            if (feedbackForm == null) {
                feedbackForm = new Form("Feedback");
                feedbackField = new TextField("Your message", null, 512, TextField.ANY);
                feedbackTypeGroup = new ChoiceGroup("Type of message", Choice.EXCLUSIVE);

                for(int i = 0; i < feedbackTypes.length; ++i) {
                    feedbackTypeGroup.append(feedbackTypes[i], null);
                }

                feedbackForm.append(feedbackTypeGroup);
                feedbackForm.append(feedbackField);
                feedbackForm.addCommand(sendFeedbackCommand);
                feedbackForm.addCommand(cancelFeedbackCommand);
                feedbackForm.setCommandListener(commandHandler);
            } else {
                feedbackField.setString("");
            }

            updateFlags(18);
            screens.show(feedbackForm);
        } else if (c == sendFeedbackCommand) {
            // An empty field keeps the user on the form with a warning. Otherwise the thank-you
            // alert is shown before the synchronous HTTP post in sendFeedback.
            returnScreen = null;
            if (feedbackField.size() > 0) {
                showAlertTimed("Thank you!", "Thank you for providing feedback!", AlertType.INFO, null, 5000);
                sendFeedback(feedbackField.getString());
            } else {
                showAlertTimed("Warning", "You did not write anything as feedback text. If you want to cancel, please choose Cancel command from the menu.", AlertType.WARNING, feedbackForm, 3000);
            }
        } else if (c == cancelFeedbackCommand) {
            if (loggedIn) {
            	// Returns to the chat side when logged in and to the welcome screen otherwise.
            	setFlagsAndRefresh(1);
            } else {
            	setFlagsAndRefresh(64);
            }
        } else if (c == optionsCommand) {
            showSettingsMenu(0);
        } else if (c == loadCommand) {
            // Requests the file named by the media notice shown in showMessage. Without such a
            // message it reports an internal error.
            if (currentMessage != null) {
                session.downloadMedia(currentMessage.fileName, settings.login);
            } else {
                updateFlags(1);
                showAlertTimed("Loading Media Message Failed", "Cannot load Media Message, internal error.", AlertType.WARNING, null, 5000);
            }
        } else if (c == cancelLoadCommand) {
            currentMessage = null;
            setFlagsAndRefresh(1);
        } else if (c == agreeCommand) {
            settings.licenseAccepted = true;
            startMain();
        } else if (c == disagreeCommand) {
            destroyApp(true);
        }
    }

	/**
	 * Keeps characters from space up to code 127, drops every ampersand so it cannot split the
	 * form body, and writes any other character as a percent sign plus unpadded lowercase hex. For
	 * example, a&b becomes ab, a newline becomes %a, and code 233 becomes %e9.
	 */
	private static String escapeText(String in) {
        StringBuffer sb = new StringBuffer(in.length());
        for(int i = 0; i < in.length(); ++i) {
            char ch;
            if ((ch = in.charAt(i)) <= 127 &&  ch >= 32 ) {
                if (ch != '&') {
                    sb.append(ch);
                }
            } else {
                sb.append('%').append(Integer.toHexString(ch));
            }
        } 

        return sb.toString();
    }

	/**
	 * Posts one form-encoded body to the feedbackurl property. Its email field is the user's JID
	 * or a not-logged-in marker. Its message field is a chain of bracketed tags for the feedback
	 * type, platform, last HTTP error, version and MIDlet-Jar-URL, followed by the escaped text.
	 * Email and message also go out as request headers. Failures show an alert that returns to the
	 * feedback form.
	 */
	public final void sendFeedback(String f) {
        f = escapeText(f);
        HttpConnection httpConn = null;
        String email;
        // getJid returning null means no account is configured, so a fixed marker identifies the
        // sender.
        if ((email = settings.getJid()) == null) {
            email = "J2ME/Not-Logged-In";
        }
        // The check runs after escaping, so text made only of ampersands, such as &&&, also counts
        // as empty and nothing is sent.
        if (feedbackUrl == null || f == null || f.trim().length() == 0) return;
        
        OutputStream out = null;
        try {
            httpConn = (HttpConnection)Connector.open(feedbackUrl, Connector.READ_WRITE);
            httpConn.setRequestMethod("POST");
            StringBuffer data = new StringBuffer();
            httpConn.setRequestProperty("email", email);
            data.append("email=").append(email);
            httpConn.setRequestProperty("message", f);
            data.append("&");
            data.append("message=");
            // getSelectedIndex returns -1 when nothing is chosen, and then the type tag is left
            // out.
            int index = feedbackTypeGroup.getSelectedIndex();
            if (index != -1) {
                data.append("[Type: " + feedbackTypes[index] + "]");
            }

            data.append("[J2ME]");
            if (settings.lastHttpError != null && settings.lastHttpError.length() > 0) {
                data.append("[HTTP-ERR=").append(settings.lastHttpError).append(']');
            }

            if (appVersion != null) {
                data.append("[").append(appVersion).append("]");
            }

            data.append(" [build: ").append(getAppProperty("MIDlet-Jar-URL")).append("]");
            data.append(f);
            httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            out = httpConn.openOutputStream();
            out.write(data.toString().getBytes());
            out.flush();
            // The stream is closed and nulled here so the finally block does not close it again.
            out.close();
            out = null;
            httpConn.getResponseCode();
        } catch (Throwable ex) {
            showAlert("Sorry", "Sorry, cannot connect to internet for sending feedback. You may also send feedback via our site: www.imclient.example (from PC). Please check Internet GPRS settings.", AlertType.WARNING, feedbackForm);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                }
            }

            if (httpConn != null) {
                try {
                    httpConn.close();
                } catch (IOException ex) {
                }
            }
        }
    }

	/**
	 * Static convenience for callers without a reference to the MIDlet. The alert returns to
	 * whatever screen is current.
	 */
	public static void showAlert(String title, String text, AlertType type) {
        Displayable current = instance.screens.getCurrent();
        instance.showAlert(title, text, type, current);
    }

	public final void showAlert(String title, String text, AlertType type, Displayable returnTo) {
        showAlertTimed(title, text, type, returnTo, -2);
    }

	/**
	 * Reuses one alert form, refilling its title, icon and text, and records where Close should
	 * go. A timeout of -2 keeps the alert until Close and cancels any pending auto-close. Any
	 * other value schedules a new AlertTimeoutTask on the shared timer, replacing the previous
	 * task. For example, a timeout of 5000 closes the alert after five seconds unless the user has
	 * already left it.
	 */
	public final void showAlertTimed(String title, String text, AlertType type, Displayable returnTo, int timeout) {
        if (infoImage == null) {
            try {
                infoImage = Image.createImage("/info.png");
            } catch (Throwable ex) {
            }
        }

        if (alertForm == null) {
            alertForm = new Form(title);
            alertForm.append(infoImage);
            alertForm.append(text);
            alertForm.addCommand(AlnoMexMobile.closeCommand);
            alertForm.setCommandListener(commandHandler);
        } else {
            clearForm(alertForm);
            alertForm.setTitle(title);
            alertForm.append(infoImage);
            alertForm.append(text);
            alertForm.setTicker(null);
        }

        alertReturnScreen = returnTo;
        // showDirect is used only when the form is not already visible, so a second alert just
        // updates the one on screen.
        if (!alertForm.isShown()) {
            screens.showDirect(alertForm);
        }

        type.playSound(screens.display);
        // -2 keeps the alert until the user closes it
        if (timeout != -2) {
            if (alertTask == null) {
                alertTask = new AlertTimeoutTask();
            } else {
                alertTask.cancel();
                alertTask = new AlertTimeoutTask();
            }

            if (alertTimer == null) {
                alertTimer = new Timer();
            }

            alertTimer.schedule(alertTask, timeout);
        } else if (alertTask != null) {
            alertTask.cancel();
        }
    }

	/**
	 * Reacts to session progress. State -1 puts the session screen back, and state 1 creates the
	 * message queues and logs on with the stored JID, password and resource. On the first state 3,
	 * the roster screen is built with its commands, filled from the saved roster or requested, and
	 * the initial presence is sent. loggedIn stops a repeated state 3 from rebuilding it.
	 */
	public final void onSessionState(int state) {
        switch (state) {
            case -1:
                screens.show(session);
                break;
            case 1:
                messageQueues = new Hashtable();
                session.sendLogon(settings.getJid(), settings.password, settings.resource);
                break;
            case 3:
                if (!loggedIn) {
                    loggedIn = true;
                    roster = new RosterList(statusText, statusIcons);
                    roster.setCommandListener(commandHandler);
                    roster.addCommand(sendCommand);
                    roster.addCommand(sendPostcardCommand);
                    roster.addCommand(renameContactCommand);
                    roster.addCommand(blockCommand);
                    roster.addCommand(addFriendCommand);
                    roster.addCommand(checkMailCommand);
                    roster.addCommand(statusCommand);
                    roster.addCommand(optionsCommand);
                    roster.addCommand(minimizeCommand);
                    roster.addCommand(feedbackCommand);
                    roster.addCommand(offlineCommand);
                    roster.addCommand(disconnectCommand);
                    
                    session.addCommand(okCommand);
                    // Short-circuit order matters here. roster.load is tried only when keepSession
                    // is on, and a failed load falls back to requesting the roster.
                    if (!settings.keepSession || !roster.load()) {
                        session.requestRoster();
                    }

                    // An empty show value means available and dnd means busy, matching the two
                    // choices in the status form.
                    session.sendPresence("", statusAvailable ? "" : "dnd", statusText);
                }
        }
    }

	/**
	 * Empties the roster screen when one exists; without a roster the call does nothing.
	 */
	public final void refreshRoster() {
        if (roster != null) {
            roster.clear();
        }

    }

	/**
	 * A null display text means the JID is not listed yet, so the contact is added; otherwise only
	 * its name changes.
	 */
	public final void updateContact(String name, String jid) {
        if (roster != null) {
            if (roster.getDisplayText(jid) == null) {
                roster.addEntry(name, jid);
            } else {
                roster.setName(name, jid);
            }
        }
    }

	public final void removeContact(String jid) {
        if (roster != null && roster.getDisplayText(jid) != null) {
            roster.remove(jid);
        }

    }

	public final void resetNotifyTask() {
        notifyTask = null;
    }

	/**
	 * Types 1 to 4 map to the INFO, ALARM, WARNING and ERROR system sounds. Type 0 and anything
	 * above 4 run a cached player on the UI thread through callSerially: a file player when the
	 * Sound-file property was set, the built-in melody otherwise. Negative types play nothing.
	 */
	public final void playAlertSound() {
        if (settings.notifySound) {
            // 0 and values above 4 play the melody, 1..4 a system sound
            if (settings.soundType == 0 || settings.soundType > 4) {
                if (notifyTask == null) {
                    notifyTask = soundFile != null ? new SoundFilePlayer(this) : new MelodyPlayer();
                }

                screens.display.callSerially(notifyTask);
            } else if (settings.soundType > 0 && settings.soundType < 5) {
                switch (settings.soundType) {
                    case 1:
                        AlertType.INFO.playSound(screens.display);
                        break;
                    case 2:
                        AlertType.ALARM.playSound(screens.display);
                        break;
                    case 3:
                        AlertType.WARNING.playSound(screens.display);
                        break;
                    case 4:
                        AlertType.ERROR.playSound(screens.display);
                }
            }
        }

    }

	/**
	 * Ordinary chat messages (flags 0, not mediaKind 5) go into the sender's queue, and their
	 * ChatEntry is moved to the end of chatItems. They count as new unless that chat is open.
	 * Flags 1, 2 and 3, and mediaKind 5, are queued as Message objects once each and count as new
	 * only when first added; other flags are dropped. refreshDisplay then picks the screen and
	 * updateInbox notifies.
	 */
	public final void onIncomingMessage(Message m) {
        boolean isNewMessage = false;
        if (m.flags == 0 && m.mediaKind != 5) {
            isNewMessage = true;
            if (m.bareJid.equals(currentJid)) {
                isNewMessage = false;
            }

            prepareMessage(m);
            ChatEntry ce = new ChatEntry(m);
            if (chatItems.contains(ce)) {
                chatItems.removeElement(ce);
            }

            chatItems.addElement(ce);
        } else {
            if (m.flags != 1 && m.flags != 3 && m.flags != 2 && m.mediaKind != 5) {
                return;
            }

            if (!chatItems.contains(m)) {
                chatItems.addElement(m);
                isNewMessage = true;
            }
        }

        refreshDisplay();
        updateInbox(isNewMessage);
    }

	/**
	 * Vibration, when enabled, runs for every incoming item, but the sound plays only for new
	 * ones. The VibrateTask is created once and reused.
	 */
	private void updateInbox(boolean isNewMessage) {
        if (settings.notifyVibration) {
            if (vibrateTask == null) {
                vibrateTask = new VibrateTask();
            }

            screens.postRunnable(vibrateTask);
        }

        if (isNewMessage) {
            playAlertSound();
        }

    }

	/**
	 * Keys by the JID without its resource, so messages from several resources of one contact
	 * share one queue. The first message for a contact creates its queue.
	 */
	private void storeMessage(String id, Message m) {
        id = RosterItem.stripResource(id);
        if (!messageQueues.containsKey(id)) {
            messageQueues.put(id, new MessageQueue(m));
        } else {
            ((MessageQueue) messageQueues.get(id)).add(m);
        }

    }

	private void addMessage(String jid, String name, String text) {
        Message m = new Message(name);
        m.setText(text);
        storeMessage(jid, m);
    }

	/**
	 * Media notices (flags 3) get the file ID and size appended to their text before storing.
	 */
	private void prepareMessage(Message m) {
        String text = m.text;
        if (m.flags == 3) {
            text = text + "\nFile ID: " + m.fileName + "\nSize: " + m.size;
        }

        m.setText(text);
        storeMessage(m.id, m);
    }

	/**
	 * Re-sorts only when setPresence reports a change, and returns that result.
	 */
	public final boolean setContactPresence(String jid, int presence) {
        if (roster.setPresence(jid, presence)) {
            roster.sort();
            return true;
        } else {
            return false;
        }
    }

	public final void setReturnScreen(Displayable d) {
        returnScreen = d;
    }

    // 2048 picks the chat (1) or the welcome (64) screen; returns the previous flags
	public final synchronized int updateFlags(int newFlags) {
        // For 2048, bit 0x40 already set always yields 64; otherwise a login, or a roster together
        // with a session, yields 1. Unless the new value has bit 2, returnScreen and currentJid
        // are cleared. Bit 0x40 is carried over when it was set and the new value lacks bit value
        // 1. Example: flags 64 with newFlags 4098 gives 64|4098, while flags 64 with newFlags 1
        // gives 1.
        int f = 0;
        if (newFlags == 2048) {
            int resolved;
            if ((flags & 0x40) == 0) {
                if (loggedIn) {
                    resolved = 1;
                } else if (roster != null && session != null) {
                    resolved = 1;
                } else {
                    resolved = 64;
                }
            } else {
                resolved = 64;
            }

            newFlags = resolved;
        }

        if ((newFlags & 2) == 0) {
            returnScreen = null;
            currentJid = null;
        }

        int oldFlags = flags;
        if ((flags & 0x40) != 0 && (newFlags & 1) == 0) {
            f = 64;
        }

        flags = f | newFlags;
        return oldFlags;
    }

	/**
	 * Most handlers call this so a flags change takes effect on screen at once.
	 */
	public final void setFlagsAndRefresh(int newFlags) {
        updateFlags(newFlags);
        refreshDisplay();
    }

	/**
	 * Takes the first element of chatItems as the next item to present. The finally block removes
	 * it whenever shift is still set, so each call consumes the head even after an exception or an
	 * early return. Branches that append ce or m therefore move the head to the back of the queue
	 * instead of dropping it. Branches that clear shift remove the item themselves and recurse.
	 */
	public final void refreshDisplay() {
        boolean shift = false;
        Object head = null;
        if (chatItems.size() > 0) {
            head = chatItems.firstElement();
        }

        try {
            if (session != null) {
                session.resume();
            }

            removeEmptyEntries();
            ChatEntry ce = null;
            Message m = null;
            if (head != null) {
                shift = true;
                if (!(head instanceof Message)) {
                    ce = (ChatEntry)head;
                    m = ce.message;
                } else {
                    m = (Message)head;
                }
            }

            // Bit 0x40 overrides everything else and shows the welcome screen.
            if ((flags & 0x40) != 0) {
                updateFlags(64);
                screens.show(welcomeScreen);
            } else {
                Displayable current = screens.getCurrent();
                // With bit 2 set and nothing on display, returnScreen is restored. If there is
                // none, flags drop to 1.
                if ((flags & 2) != 0 && current == null) {
                    if (returnScreen != null) {
                        screens.show(returnScreen);
                    } else {
                        returnScreen = null;
                        updateFlags(1);
                    }
                }

                // While a bit-2 screen is up, the head is deferred unless bit 4 marks an open chat
                // with the same contact. When the roster is current, the method returns and the
                // finally block still consumes the head. An empty queue just restores
                // returnScreen.
                if ((flags & 2) != 0) {
                    if ((flags & 4) == 0 || m == null || currentJid == null || !currentJid.equals(m.bareJid)) {
                        if (current == roster) {
                            return;
                        } else if (ce != null) {
                            chatItems.addElement(ce);
                        } else if (m != null) {
                            if (m.flags == 0) {
                                chatItems.addElement(new ChatEntry(m));
                            } else {
                                chatItems.addElement(m);
                            }
                        } else {
                            screens.show(returnScreen);
                            if (ce == null && m != null) {
                                chatItems.addElement(m);
                            } else if (ce != null) {
                                chatItems.addElement(ce);
                            }
                        }
                    } else if (returnScreen == null || !(returnScreen instanceof ChatView)) {
                        // For a message to the open chat, a fresh ChatEntry goes to the front,
                        // unless returnScreen is a ChatView, in which case only a media notice is
                        // shown.
                        chatItems.insertElementAt(new ChatEntry(m), 0);
                    } else if (m.flags == 3) {
                        showMessage(m);
                    }
                } else if (chatItems.size() != 0 || m != null || ce != null) {
                    // Without bit 2, the head is shown directly. A plain message opens its chat,
                    // or the postcard for mediaKind 5, and other messages use showMessage. An
                    // expired entry is dropped and the next one tried, and any other entry opens
                    // its chat.
                    if (ce == null && m != null) {
                        if (m.flags == 0) {
                            if (m.mediaKind == 5) {
                                showPostcard(m);
                            } else {
                                showChat(m.bareJid);
                            }
                        } else {
                            showMessage(m);
                        }
                    } else if (ce != null && ce.isExpired()) {
                        shift = false;
                        chatItems.removeElement(ce);
                        refreshDisplay();
                    } else if (ce != null) {
                        if (ce.notice) {
                            // Presence 4 is the value handleRosterEvent treats as online. A notice
                            // for a contact who went away before it surfaced is discarded.
                            if (roster.getPresence(ce.jid) == 4) {
                                showOnlineNotice(RosterItem.stripResource(ce.jid));
                            } else {
                                shift = false;
                                chatItems.removeElement(ce);
                                refreshDisplay();
                            }
                        } else {
                            showChat(ce.jid);
                        }
                    }
                } else {
                    // An empty queue falls back to the roster with flags 1.
                    updateFlags(1);
                    screens.show(roster);
                }
            }
        } catch (Throwable ex) {
        } finally {
            // Because exceptions are swallowed above, this removal still advances the queue after
            // a failing screen.
            if (shift && head != null) {
                chatItems.removeElement(head);
            }

        }

    }

	/**
	 * Rebuilds the postcard from the message bytes. On failure flags return to 1, and the error
	 * detail is shown in an alert.
	 */
	private void showPostcard(Message m) {
        try {
            updateFlags(4098);
            screens.show(MidiPostcard.fromData(m.data));
            currentJid = m.id;
        } catch (Exception ex) {
            updateFlags(1);
            showAlert("Sorry", "Sorry, cannot load postcard :-(.\nDetails: " + ex.getMessage(), AlertType.WARNING, null);
        }
    }

	/**
	 * Removes ChatEntry objects whose isExpired reports true; Message entries are never removed
	 * here.
	 */
	private void removeEmptyEntries() {
        Object obj;
        for(Enumeration chatEntries = chatItems.elements(); chatEntries.hasMoreElements(); ) {
            if ((obj = chatEntries.nextElement()) instanceof ChatEntry && ((ChatEntry)obj).isExpired()) {
                chatItems.removeElement(obj);
            }
        }
    }

	/**
	 * Prefixes the title with the pending count from countUnread, excluding tag. Example: (2) Bob
	 * with a count of 3 gives (3) Bob, and with a count of 0 gives Bob. A null title gives just
	 * the prefix.
	 */
	private String formatTitle(String oldTitle, String tag) {
        StringBuffer sb = new StringBuffer();
        int cnt = countUnread(tag);
        int p1 = -1;
        String newTitle = oldTitle;
        if (newTitle == null) {
            newTitle = "";
        }

        // replace an existing "(n)" prefix with the current unread count
        if (newTitle.indexOf("(") == 0 && (p1 = newTitle.indexOf(")")) != -1) {
            sb.append(cnt != 0 ? "(" + cnt + ") " : "");
            newTitle = newTitle.substring(p1 + 1).trim();
        } else {
            sb.append(cnt != 0 ? "(" + cnt + ") " : "");
        }

        sb.append(newTitle);
        return sb.toString();
    }

	/**
	 * Sets flags 32770, which includes bit 2, unless bit 2 is already set. It then shows a
	 * five-second alert titled with the roster name and pending count, with the presence text, or
	 * Online, as its body.
	 */
	private void showOnlineNotice(String jid) {
        if ((flags & 2) == 0) {
            updateFlags(32770);
        }

        String rosterName = roster.getDisplayText(jid);
        String presence = roster.getPresenceText(jid);
        if (rosterName == null) {
            rosterName = jid;
        }

        if (presence == null) {
            presence = "Online";
        }

        showAlertTimed(formatTitle(rosterName + " is online", jid), presence, AlertType.INFO, null, 5000);
    }

	/**
	 * The catch branch always runs and produces a text-only welcome form with the update, exit,
	 * connect, options and feedback commands.
	 */
	private Displayable buildWelcomeForm() {
        Form form = new Form("AlnoMexMobile");

        try {
        	throw new Exception("MIDP1 shouldn't use images.");
        } catch (Throwable ex) {
            form.append("AlnoMexMobile (beta) - client for Google Talk IM. Choose \"Connect\" from menu to start.");
            form.append("For updates please visit WAP.IMCLIENT.EXAMPLE");
            form.addCommand(updateCommand);
            form.addCommand(exitCommand);
            form.addCommand(connectCommand);
            form.addCommand(optionsCommand);
            form.addCommand(feedbackCommand);
            form.setCommandListener(commandHandler);
            return form;
        }
    }

	/**
	 * Opens a chat form for the bare JID, titled with the pending count of other contacts. It
	 * appends the items of every stored message, from the highest queue index down to 0. The
	 * previous chat form is emptied before being replaced. updateFlags(6) sets bit 4, so
	 * refreshDisplay recognises later messages from this contact as belonging to the open chat.
	 */
	private void showChat(String jid) {
        jid = RosterItem.stripResource(jid);
        currentJid = jid;
        String rosterName = roster.getDisplayText(jid);
        if (rosterName == null) {
            rosterName = jid;
        }

        String title = formatTitle(rosterName, jid);
        Form form = new ChatView(title);
        if (infoIcon != null) {
            form.append(infoIcon);
        }

        MessageQueue queue;
        if (messageQueues.containsKey(jid)) {
            queue = (MessageQueue) messageQueues.get(jid);

            for(int j = queue.size() - 1; j > -1; --j) {
                Message rm = queue.get(j);
                Item[] items = buildMessageItems(rm);
                if (items.length == 1) {
                    form.append(items[0]);
                } else {
                    for(int k = 0; k < items.length; ++k) {
                        form.append(items[k]);
                        items[k] = null;
                    }
                }
            }
        }

        form.addCommand(replyCommand);
        form.addCommand(hideCommand);
        form.setCommandListener(commandHandler);
        if (chatForm != null) {
            clearForm(chatForm);
        }

        chatForm = form;
        updateFlags(6);
        screens.show(chatForm);
    }

	/**
	 * The JID field is pre-filled with a domain suffix and limited to 30 characters. A null tag
	 * makes formatTitle count every queued contact. Flag value 130 keeps bit 2, so queued items
	 * wait instead of replacing the form.
	 */
	private void showAddFriend() {
        Form form = new Form(formatTitle("Add friend", null));
        jidField = new TextField("Enter e-mail (JID): ", "@gmail.com", 30, TextField.EMAILADDR);
        contactNameField = new TextField("Contact name: ", null, 30, TextField.ANY);
        form.append("Send an invitation to the people you like to communicate with.");
        form.addCommand(inviteCommand);
        form.addCommand(cancelInviteCommand);
        form.append(jidField);
        form.append(contactNameField);
        form.setCommandListener(instance.commandHandler);
        updateFlags(130);
        screens.show(form);
    }

	/**
	 * Only plain messages (flags 0) produce items: a name label, with a time prefix when enabled,
	 * and the text. mediaKind 1 adds an image decoded from the message, 4 adds a stored image, and
	 * 2 adds a labelled copy of the text. Any other flags value yields an empty array. The name
	 * falls back to the bare JID when the roster has no display text.
	 */
	public final Item[] buildMessageItems(Message m) {
        String text = m.text;
        String name = roster.getDisplayText(RosterItem.stripResource(m.id));
        if (name == null) {
            name = RosterItem.stripResource(m.id);
        }

        if (settings.showTimes) {
            name = UiUtils.formatTime(m.timestamp) + " " + name;
        }

        Item[] array;
        if (m.flags == 0) {
            Vector items = new Vector();

            items.addElement(new StringItem(null, name + ": "));
            items.addElement(new StringItem(null, text + "\n"));
            if (m.mediaKind == 1) {
                items.addElement(new ImageItem(name + ": ", m.decodeImage(), ImageItem.LAYOUT_CENTER, null));
            } else if (m.mediaKind == 4) {
                if (m.image != null) {
                    items.addElement(new ImageItem(name + ": ", m.image, ImageItem.LAYOUT_CENTER, null));
                }
            } else if (m.mediaKind == 2) {
                items.addElement(new StringItem(name + ": ", text));
            }

            array = new Item[items.size()];
            items.copyInto(array);
            items.removeAllElements();
        } else {
            array = new Item[0];
        }

        return array;
    }

	/**
	 * Counts each queued Message once and, in addition, each distinct contact other than
	 * excludeJid once. Example: two ChatEntry objects for a and one Message from b, with
	 * excludeJid a, give 2: one for the Message and one for contact b.
	 */
	private int countUnread(String excludeJid) {
        Vector contacts = new Vector();
        int result = 0;

        for(int j = 0; j < chatItems.size(); ++j) {
            Object obj = chatItems.elementAt(j);
            String id;
            boolean rosterItem;
            if (obj instanceof Message) {
                id = ((Message)obj).bareJid;
                rosterItem = true;
            } else {
                if (!(obj instanceof ChatEntry)) {
                    continue;
                }

                id = RosterItem.stripResource(((ChatEntry)obj).jid);
                rosterItem = false;
            }

            if (rosterItem) {
                ++result;
            }

            if (!contacts.contains(id)) {
                if (!id.equals(excludeJid)) {
                    ++result;
                }

                contacts.addElement(id);
            }
        }

        contacts.removeAllElements();
        return result;
    }

	/**
	 * Shows one queued message according to its flags. 0 is a plain message with Send and OK, 2 an
	 * inbox notice with Open Inbox, 1 a subscription request with Yes and No, and 3 a media notice
	 * with Load and Cancel. Each non-plain case sets its own flags value, each including bit 2.
	 * Any other flags value gets a form with no commands added.
	 */
	private void showMessage(Message m) {
        currentMessage = m;
        String jid = m.id;
        String text = m.text;
        String rosterName = roster.getDisplayText(jid);
        if (rosterName == null) {
            rosterName = jid;
        }

        String title = formatTitle(rosterName, jid);
        Form form = new Form(title);
        if (infoIcon != null) {
            form.append(infoIcon);
        }

        Image image;
        if (m.flags == 0) {
            if ((image = m.decodeImage()) != null) {
                form.append(image);
            }

            form.append(text);
            form.addCommand(sendMessageCommand);
            form.addCommand(confirmCommand);
        } else if (m.flags == 2) {
            form.append(text);
            form.addCommand(openInboxCommand);
            form.addCommand(confirmCommand);
            updateFlags(16386);
        } else if (m.flags == 1) {
            form.append(text);
            form.addCommand(yesCommand);
            form.addCommand(noCommand);
            updateFlags(130);
        } else if (m.flags == 3) {
            form.append(new StringItem("Message: ", text));
            String ct;
            if ((ct = m.getContentDescription()) != null) {
                form.append(new StringItem("Attachment is: ", ct));
            }

            String fn;
            if ((fn = m.caption) != null) {
                form.append(new StringItem("File: ", fn));
            }

            if (m.size > 0) {
                form.append(new StringItem("Size: ", "" + m.size));
            }

            form.addCommand(loadCommand);
            form.addCommand(cancelLoadCommand);
            updateFlags(8194);
        }

        form.setCommandListener(commandHandler);
        screens.show(form);
    }

	/**
	 * Creates the menu once and reuses it. Appearance 1 is used when credentials are missing, and
	 * 0 comes from the Options command. Flag value 10 keeps bit 2 set.
	 */
	private void showSettingsMenu(int appearance) {
        if (settingsMenu == null) {
            settingsMenu = new SettingsMenu(settings);
        }

        settingsMenu.setScreen(appearance);
        updateFlags(10);
    }

	/**
	 * Opens a 512-character compose box titled with the recipient's display name, or with To: and
	 * the id. It sets currentJid to the recipient id, and flag value 34 keeps bit 2 so queued
	 * items wait.
	 */
	public final void showNewMessage() {
        String title = roster.getDisplayText(pendingMessage.id);
        if (title == null) {
            title = "To: " + pendingMessage.id;
        }

        chatBox = new TextBox(title, null, 512, TextField.ANY);
        chatBox.setCommandListener(commandHandler);
        chatBox.addCommand(okDialogCommand);
        chatBox.addCommand(cancelCommand);
        chatBox.setTicker(null);
        currentJid = pendingMessage.id;
        updateFlags(34);
        screens.show(chatBox);
    }

    // compares dotted versions part by part as numbers, so 3.1.10 is newer than 3.1.9
	private static int compareVersions(String a, String b) {
        // A missing part counts as 0, so 3.1 equals 3.1.0. The result is the difference of the
        // first unequal parts, positive when a is newer.
        int i = 0, j = 0;
        while (i < a.length() || j < b.length()) {
            int x = 0, y = 0;
            for (; i < a.length() && a.charAt(i) != '.'; i++) {
                x = x * 10 + Character.digit(a.charAt(i), 10);
            }
            for (; j < b.length() && b.charAt(j) != '.'; j++) {
                y = y * 10 + Character.digit(b.charAt(j), 10);
            }
            if (x != y) {
                return x - y;
            }
            i++;
            j++;
        }
        return 0;
    }

    // returns 0 when up to date, 1 on error, 2 when a newer version is offered
	private int checkForUpdate(String updateUrl) {
        // Sends a GET carrying the installed MIDlet-Version and the platform name in headers; a
        // non-200 reply or any exception yields 1. Main, backup and HTTP server addresses from the
        // reply are written into settings and saved as each arrives, and an X-ft-url value is
        // stored. A newer X-lastversion fills updateForm with the offer and the Update and Cancel
        // commands. The connection is closed in every case.
        updateGauge.setValue(10);
        String version = getAppProperty("MIDlet-Version");
        updateGauge.setValue(20);
        HttpConnection httpConn = null;

        try {
            // The third argument asks the connection to raise timeout exceptions instead of
            // waiting indefinitely.
            httpConn = (HttpConnection)Connector.open(updateUrl, Connector.READ_WRITE, true);
            httpConn.setRequestMethod("GET");
            httpConn.setRequestProperty("X-version", version);
            httpConn.setRequestProperty("X-phone-model", System.getProperty("microedition.platform") != null ? System.getProperty("microedition.platform") : "NA");
            updateGauge.setValue(50);
            int code = httpConn.getResponseCode();
            if (code != HttpConnection.HTTP_OK) {
                throw new IOException("Cannot connect to update server.");
            }

            updateGauge.setValue(90);
            String mainServer = httpConn.getHeaderField("X-mainserver");
            String mainPort = httpConn.getHeaderField("X-mainport");
            updateGauge.setValue(92);
            if (mainPort != null && mainServer != null) {
                try {
                    settings.setServer(mainServer + ":" + mainPort, 0);
                } catch (Exception ex) {
                }

                settings.save();
            }

            String backupServer = httpConn.getHeaderField("X-backupserver");
            String backupPort = httpConn.getHeaderField("X-backupport");
            updateGauge.setValue(94);
            if (backupPort != null && backupServer != null) {
                try {
                    settings.setServer(backupServer + ":" + backupPort, 100);
                } catch (NumberFormatException ex) {
                }

                settings.save();
            }

            String httpServer;
            if ((httpServer = httpConn.getHeaderField("X-httpserver")) != null) {
                try {
                    settings.setHttpServer(httpServer, 0);
                } catch (NumberFormatException ex) {
                }

                settings.save();
            }

            updateGauge.setValue(96);
            httpConn.getHeaderField("X-caturl");
            httpConn.getHeaderField("X-caturl2");
            httpConn.getHeaderField("X-caturl-res");
            httpConn.getHeaderField("X-caturl-res2");
            String backupHttpServer;
            if ((backupHttpServer = httpConn.getHeaderField("X-backuphttpserver")) != null) {
                try {
                    settings.setHttpServer(backupHttpServer, 100);
                } catch (NumberFormatException ex) {
                }

                settings.save();
            }

            String description = httpConn.getHeaderField("X-description");
            String ftUrl;
            if ((ftUrl = httpConn.getHeaderField("X-ft-url")) != null) {
                AppSettings.storeFtUrl(new String(ftUrl));
            }

            updateGauge.setValue(98);
            String lastVersion;
            String lastVersionTrim;
            // Example: a server value of 3.1.10 against an installed 3.1.9 compares as newer and
            // shows the offer. An equal or older version ends with the gauge at 100.
            if ((lastVersion = httpConn.getHeaderField("X-lastversion")) != null && compareVersions(lastVersionTrim = lastVersion.trim(), version) > 0) {
                if (httpConn.getHeaderField("X-update-url") != null) {
                    httpConn.getHeaderField("X-update-url");
                }

                clearForm(updateForm);
                updateForm.append("There's a new version available: " + lastVersionTrim + " (currently you have '" + version + "'). We recommend you to upgrade - it's fast and easy, all your settings are saved if possible (just answer 'Yes' to 'Save application data?' while installing). Launch an update now?\n");
                if (description != null) {
                    updateForm.append("Changes in new version: " + description);
                }

                updateForm.addCommand(updateNowCommand);
                updateForm.addCommand(cancelUpdateCommand);
                updateForm.setCommandListener(commandHandler);
                return 2;
            } else {
                updateGauge.setValue(100);
                return 0;
            }
        } catch (Throwable ex) {
            return 1;
        } finally {
            if (httpConn != null) {
                try {
                    httpConn.close();
                } catch (IOException ex) {
                }
            }

        }
    }

	/**
	 * Runs the update check on the background thread. The backup URL is used only when Update-URL
	 * is not set, never after a failed primary check. Results 0 and 1 resume start-up through
	 * restartApp, with updateChecked left false on failure so startMain shows the connection
	 * warning. Result 2 leaves the update offer on screen for the user.
	 */
	public void run() {
        updateChecked = true;
        updateUrl = getAppProperty("Update-URL");
        String backupUpdateUrl = getAppProperty("Update-URL-Backup");
        int result;
        if (updateUrl != null) {
            result = checkForUpdate(updateUrl);
            if (result == 0) {
                restartApp();
                return;
            }
            
            if (result == 2) {
                return;
            }
        } else {
            if (backupUpdateUrl == null) {
                updateChecked = false;
                restartApp();
                return;
            }

            result = checkForUpdate(backupUpdateUrl);
            if (result == 0) {
                restartApp();
                return;
            }
            
            if (result == 2) {
                return;
            }
        }

        updateChecked = false;
        restartApp();
    }

	private void restartApp() {
        // startApp runs first, and the update screen references are dropped only after the screen
        // has been replaced.
        startApp();
        updateForm = null;
        updateGauge = null;
    }

	private static void clearForm(Form form) {
        // Deletes from the end, using the size taken before the loop, so every item is removed
        // without indexes shifting.
        int size = form.size();
        for(int i = 0; i < size; ++i) {
            form.delete(form.size() - 1);
        }
    }

	public final void setStatusText(String newStatusText) {
        // Copies the text into statusText, persists it and updates the roster title when a roster
        // exists.
        statusText = new String(newStatusText);
        settings.saveStatus(newStatusText);
        if (roster != null) {
            roster.setRosterTitle(statusText);
        }
    }

	public final void updatePresenceNote(String note, String jid) {
        if (roster != null) {
            roster.setNote(note, jid);
        }
    }

	/**
	 * When online notices are enabled, a change into presence 4 queues a notice ChatEntry with an
	 * expiry, once per contact. refreshDisplay decides whether to show it now or defer it.
	 */
	public final void handleRosterEvent(String jid, int presence, int oldPresence) {
        // announce contacts that just came online (4)
        if (settings.notifyOnline && oldPresence != 4 && presence == 4) {
            ChatEntry ce = new ChatEntry(jid);
            ce.notice = true;
            ce.expiry = 20000L;
            if (!chatItems.contains(ce)) {
                chatItems.addElement(ce);
            }

            refreshDisplay();
        }
    }

	public final String getServer() {
        return settings.serverName;
    }

    // closes a timed alert unless it has already been dismissed
    private final class AlertTimeoutTask extends TimerTask {

        private AlertTimeoutTask() {
        }

        /**
         * Runs on the timer thread. If the alert is no longer shown it does nothing. With no
         * return screen it acts as a Close press; otherwise it shows the saved screen and forgets
         * the alert form.
         */
        public final void run() {
            if (!alertForm.isShown()) {
                return;
            }

            if (alertReturnScreen == null) {
                AlnoMexMobile.instance.commandAction(AlnoMexMobile.closeCommand, alertForm);
                return;
            }

            alertForm = null;
            screens.show(alertReturnScreen);
            alertReturnScreen = null;
        }
    }
}
