/*
 * Runs one chat session over an XMPP-style XML stream and shows its progress and errors on this
 * Form. connect opens a direct socket or a HttpTunnelConnection, writes the stream header and starts a
 * thread whose run loop keeps pulling input through an XmlParser that has this object as its
 * listener. The onStartElement, onEndElement and onText callbacks act as one state machine held in the
 * state field, and every change goes through setState, which also reports it to the application.
 * The send methods build XML strings and write them to the shared output stream; any failure shows
 * the error screen and moves to FAILED, which ends the loop. The session needs connect first, then
 * sendLogon, before the logon result moves it to CHAT, where requests and pushes are handled.
 */
package unnamed;

import alnomex.AlnoMexMobile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

/**
 * This class implements Jabber/talk session.
 */
public final class TalkSession
extends Form
implements Runnable, XmlListener, ClientListener {
    /** Application instance */
    private AlnoMexMobile app;
    /**
     * Set by connect to either a direct StreamConnection or a HttpTunnelConnection; both host loops
     * stop as soon as it is non-null.
     */
    private StreamConnection connection;
    private InputStream input;
    /**
     * Every send method writes to this stream without checking it first; only disconnect tests it
     * for null.
     */
    private OutputStream output = null;
    private XmlParser xmlReader;
    /**
     * Read by run on each pass: while true, no input is read and no automatic mail check is made,
     * but the thread keeps looping. showScreen sets it for every error screen.
     */
    private boolean paused = false;

    /**
     * Current parser state, one of the constants below. The same tag means different things in
     * different states, and run stops once this is FAILED or OUTER.
     */
    private int state = 0;
    /**
     * Sender of the message element being read; cleared after the body has been delivered.
     */
    private String fromJid = null;
    /**
     * Collects body text, which may come in several onText calls, until the end of the body.
     */
    private StringBuffer bodyBuffer = null;
    /**
     * presenceFrom and presenceCode are gathered while a presence element is read and applied only
     * when its end tag arrives.
     */
    private String presenceFrom = null;
    private int presenceCode = 0;
    /**
     * Cleared when a mail query is sent and set once a mailbox element with a total-matched
     * attribute arrives; the STATUS end handler uses it together with mailRequested.
     */
    private boolean mailChecked = false;

    private Image errorImage;
    /**
     * Shown while connecting; set to null after the first roster load, so later showStatus calls
     * append their text to this Form instead.
     */
    private SpinnerCanvas statusCanvas;
    /**
     * Status text of the presence being read; when it stays empty, the end of the presence falls
     * back to JidUtil.presenceLabels for presenceCode.
     */
    private String statusText = null;
    /**
     * Set only by a user-requested checkMail, so that a reply produces a message even when there
     * is no new mail; cleared once that message is given.
     */
    private boolean mailRequested;
    private StringBuffer descriptionBuffer;
    public String statusMessage = null;

    /**
     * Gathers text inside a photo element; reset at each photo start tag.
     */
    private StringBuffer photoBuffer = null;

    private boolean rosterLoaded = false;
    /**
     * For outgoing media it is built from the text of the id element in the sendfile reply; for
     * incoming media it comes from the id attribute of the file element.
     */
    private String fileId = null;
    public MediaTransfer mediaTransfer;
    /**
     * Bytes held from sendBinary until the server returns a file id, then handed to MediaTransfer
     * and dropped.
     */
    private byte [] mediaData;
    private String fileRecipient;
    private String contentType;
    private String fileName;
    private String fileContent;
    private int fileSize;
    private String receiveFrom;
    /**
     * Time in milliseconds of the last automatic mail check; run compares it against a 300000 ms
     * interval.
     */
    public long lastMailCheck = 0;

    /**
     * The values only need to be distinct, because the callbacks switch on them; OUTER and FAILED
     * are the two values that end the run loop.
     */
    private final static int OUTER = 0;
    private final static int LOGGING = 1;
    private final static int LOGGED = 2;
    private final static int CHAT = 3;
    private final static int ROSTER = 4;
    private final static int MSGFROM = 5;
    private final static int MESSAGE = 6;
    private final static int SHOW = 10;
    private final static int SHOWX = 11;
    private final static int STATUS = 12;
    private final static int STATUSX = 13;
    private final static int VCARD = 16;
    private final static int STATUS_MESSAGE = 18;
    private final static int MESSAGE_ID = 21;
    private final static int SEND_ID = 22;
    private final static int DESCRIPTION = 19;
    private final static int MEDIA_DATA = 20;
    private final static int RECEIVE_FILE = 23;
    private final static int RECEIVE_DESC = 24;
    private final static int FAILED = -1;
    /**
     * A constructor.
     */
    public TalkSession(AlnoMexMobile app) {
        super("AlnoMexMobile");
        // Starts the interval at construction, so the first automatic mail check waits the full
        // five minutes.
        lastMailCheck = System.currentTimeMillis();
        this.app = app;

        try {
            // The image is optional: when loading fails for any reason it stays null, and
            // showScreen then shows only the text.
            errorImage = Image.createImage("/error.png");
        } catch (Throwable t) {
            errorImage = null;
        }

        // Created up front so that the showStatus calls in connect have a canvas to show.
        statusCanvas = new SpinnerCanvas(app.screens);
    }

    /**
     * Connects to Jabber server.
     */
    public final void connect(String domain) {
        // Any Throwable, including the one raised when no host could be opened, ends in the catch
        // below, which shows an error and sets FAILED.
        try {
            showStatus("Liftoff!");
            StringBuffer buf;
            String socketAddress;

            if (!AlnoMexMobile.instance.settings.useWap) {
                for (int i=0; 
                     i<AlnoMexMobile.instance.settings.hosts.size()
                     && connection == null; 
                     i++) {
                    socketAddress = (String)AlnoMexMobile.instance.
                                        settings.hosts.elementAt(i);
                    buf = new StringBuffer("socket://");
                    buf.append(socketAddress);
                    
                    try {
                        connection = (StreamConnection)
                                                Connector.open(buf.toString());
                        // failCount counts consecutive failing hosts and is reset by a success:
                        // with three hosts where the first two fail, it goes 1, 2 and then back to
                        // 0.
                        AlnoMexMobile.instance.settings.failCount = 0;
                        break;
                    } catch (Throwable t) {                
                        AlnoMexMobile.instance.settings.failCount ++;
                    }
                }
            }

            // The relay path is used when useWap is set or when every direct host failed.
            if (connection == null) {
                for (int i=0; 
                        i<AlnoMexMobile.instance.settings.wapHosts.size() 
                                                        && connection == null;                         i++) {
                    // This static field is set to relay entry i before the HttpTunnelConnection for
                    // index i is built.
                    HttpTunnelConnection.URL = (String)AlnoMexMobile.instance.settings.wapHosts.elementAt(i);    
                    // The target server is taken from hosts at the same index i, so wapHosts and
                    // hosts are walked in step.
                    socketAddress = (String)AlnoMexMobile.instance.settings.hosts.elementAt(i);
                    buf = new StringBuffer("socket://");
                    buf.append(socketAddress);
                    
                    try {
                        // Mode 1 is set right after construction; onStartElement switches it back to 0
                        // once logon succeeds.
                        connection = new HttpTunnelConnection(buf.toString());
                        ((HttpTunnelConnection)connection).setMode(1);
                        break;
                    } catch (IOException ioe) {
                        /**
                         * Try the other hosts through the relay.
                         */
                        for (int i2=0; 
                             i2<AlnoMexMobile.instance.settings.hosts.size()
                             && connection == null; 
                             i2++) {
                            // When the paired host fails through the current relay, every other
                            // host is tried through the same relay, skipping index i, which has
                            // already been tried.
                            if (i != i2) {
                                socketAddress = (String)AlnoMexMobile.instance.
                                                    settings.hosts.elementAt(i2);
                                buf = new StringBuffer("socket://");
                                buf.append(socketAddress);
                                
                                try {
                                    connection = new HttpTunnelConnection(buf.toString());
                                    ((HttpTunnelConnection)connection).setMode(1);
                                    break;
                                } catch (IOException ioe1) {                
                                    continue;
                                }
                            }
                        }
                    }
                }
            }

            // If no host opened, connection is still null here, so the next call throws a
            // NullPointerException with no message; the catch then reports it as "Can't connect.".
            showStatus("In orbit!");

            input = connection.openInputStream();
            output = connection.openDataOutputStream();

            showStatus("Telemetry...");

            // The domain is inserted without escaping.
            buf = new StringBuffer("<stream:stream to=\"");
            buf.append(domain);
            buf.append("\" xmlns=\"jabber:client\" ");
            buf.append("xmlns:stream=\"http://etherx.jabber.org/streams\">");
            output.write(buf.toString().getBytes());
            output.flush();

            // LOGGING is set before the reader thread starts, and onStartElement has no case for it, so
            // elements that arrive before sendLogon are ignored.
            setState(LOGGING);

            // The reader gets this object as its listener, and the new thread runs run(), which
            // drives all the callbacks below.
            xmlReader = new XmlParser(input, this);
            Thread xmpp = new Thread(this);
            xmpp.start();
        } catch (Throwable t) {
            String msg = t.getMessage();
            // getMessage may return null or the literal text "null"; both are replaced with a
            // readable message.
            if (msg == null || msg.equals("null")) {
                msg = "Can't connect.";
            }

            showError("Cannot connect to server. " 
                    + "Please check your GPRS/Java settings. " 
                    + "Contact your GSM operator for your personal settings. " 
                    + "Error text: \n" + msg);
            setState(FAILED);
        }
    }

    /**
     * Disconnects from Jabber server.
     */
    public final void disconnect() {
        // OUTER is set first, so the run loop ends after its current pass and onError ignores
        // failures caused by closing the streams.
        setState(OUTER);
        if (xmlReader != null) {
            xmlReader.stop();
        }

        try {
            if (output != null) {
                // The stream's closing tag is sent before the streams are closed; a dropped
                // network still lets them be closed below.
                try {
                    output.write("</stream:stream>".getBytes());
                    output.flush();
                } catch (IOException ignored) {
                }
            }

            if (connection != null) {
                // Each stream is closed in its own try, so a failure on the output still lets the
                // input and the connection be closed; anything else thrown is swallowed.
                try{
                    if (output != null) {
                        output.close();
                    }
                }catch (IOException ignored) {
                }
                
                try{
                    if (input != null) {
                        input.close();
                    }
                }catch (IOException ignored) {
                }
                connection.close();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Sends authentication request.
     */
    public final void sendLogon(final String username,
                                final String password,
                                final String resource) {
        try {
            StringBuffer buf;
            // The id "logon" is what the LOGGED case of onStartElement matches to tell success from
            // failure.
            buf = new StringBuffer("<iq id=\"logon\" type=\"set\">");
            buf.append("<query xmlns=\"jabber:iq:auth\">");
            buf.append("<username>");
            buf.append(escapeXml(username));
            buf.append("</username>");
            buf.append("<password>");
            buf.append(escapeXml(password));
            buf.append("</password>");
            buf.append("<resource>");
            buf.append(escapeXml(resource));
            buf.append("</resource>");
            buf.append("</query></iq>");

            output.write(buf.toString().getBytes());
            output.flush();

            // LOGGED is set right after the write; only the iq reply with id "logon" moves the
            // session on to CHAT or FAILED.
            setState(LOGGED);
        } catch (Throwable t) {
            showError(t.getMessage());
            setState(FAILED);
        }
    }

    /**
     * Sends user status update.
     */
    public final void sendPresence(final String type,
                                   final String show,
                                   final String status) {
        try {
            StringBuffer buf;
            // A null or empty type gives a bare presence element, which announces availability.
            if (type != null && type.length() > 0) {
                buf = new StringBuffer("<presence");
                buf.append(" type=\"");
                buf.append(type);
                buf.append("\">");
            } else {
                buf = new StringBuffer("<presence>");
            }

            // show and status must be non-null: empty strings leave out their elements, while null
            // throws and ends in the catch. show is written without escaping.
            if (show.length() > 0) {
                buf.append("<show>");
                buf.append(show);
                buf.append("</show>");
            }

            if (status.length() > 0) {
                buf.append("<status>");
                buf.append(escapeXml(status));
                buf.append("</status>");
            }

            buf.append("<priority>5</priority>");

            // When pendingText is non-empty it is sent as the photo value in a vcard-temp:x:update
            // element.
            String photoId = AlnoMexMobile.instance.pendingText;
            if (photoId != null && photoId.length() > 0) {
                buf.append("<x xmlns=\"vcard-temp:x:update\">\n");
                buf.append ("    <photo>");
                buf.append (photoId);
                buf.append ("</photo>\n");
                buf.append ("</x>");
            }
            buf.append("</presence>");

            output.write(buf.toString().getBytes());
            output.flush();
        } catch (Throwable t) {
            showError(t.getMessage());
            setState(FAILED);
        }
    }

    /**
     * Requests roster.
     */
    public final void requestRoster() {
        try {
            // The id "roster" is matched in the CHAT case of onStartElement, which switches to ROSTER
            // to read the items.
            output.write(("<iq type=\"get\" id=\"roster\">" +
                         "<query xmlns=\"jabber:iq:roster\" />" +
                         "</iq>")
                         .getBytes());
            output.flush();
        } catch (Throwable t) {
            showError(t.getMessage());
            setState(FAILED);
        }
    }

    /**
     * Sends chat message.
     */
    public final void send(final Message message) {
        try {
            StringBuffer buf;
            // The recipient JID comes from message.id; both it and the text are escaped.
            buf = new StringBuffer("<message type=\"chat\" to=\"");
            buf.append(escapeXml(message.id));
            buf.append("\"><body>");
            buf.append(escapeXml(message.text));
            buf.append("</body></message>");
            output.write(buf.toString().getBytes());
            output.flush();
        } catch (Throwable t) {
            showError(t.getMessage());
            setState(FAILED);
        }
    }

    /**
     * Sends media message.
     */
    public final void sendBinary(final Message message, 
                                final byte [] data,
                                final String contentType) {
        // These fields carry the transfer through its steps: the sendfile reply leads to
        // MESSAGE_ID and SEND_ID, the end of that iq hands the data to MediaTransfer, and event
        // code 0 makes sendFileInfo use them again.
        mediaData = data;
        fileContent = message.text;
        fileRecipient = message.id;
        this.contentType = contentType;
        // The file name is the current time in milliseconds plus an extension chosen by mediaKind;
        // for any other kind, fileName keeps its previous value.
        if (message.mediaKind == 1) {
            fileName = new StringBuffer().append(
                                        System.currentTimeMillis()).
                                        append(".jpg").
                                        toString();
        } else if (message.mediaKind == 5) {
            fileName = new StringBuffer().append(
                                        System.currentTimeMillis()).
                                        append(".card").
                                        toString();
        } else if (message.mediaKind == 2) {
            fileName = new StringBuffer().append(
                                        System.currentTimeMillis()).
                                        append(".amr").
                                        toString();
        }

        try {
            StringBuffer buf;
            // The id "sendfile" makes the CHAT case switch to MESSAGE_ID so that the server's file
            // id can be read.
            buf = new StringBuffer("<iq id='sendfile' to='");
            buf.append(escapeXml(message.id));
            buf.append("' from='");    
            buf.append(escapeXml(AlnoMexMobile.instance.settings.getJid()));    
            buf.append("' type='get'>\n <wannasendfile/>\n</iq>");
            output.write(buf.toString().getBytes());
            output.flush();

            // The size shown is length / 1024 + 1 kilobytes, so 3000 bytes shows as 2 kb and 0
            // bytes as 1 kb.
            AlnoMexMobile.instance.progressDialog = new ProgressDialog(
                                        "Sending media message", 
                                        "Please wait...", 
                                        100, 
                                        0,
                                        "Sending (size is " + 
                                            (data.length / 1024 + 1) +
                                            " kb)...",
                                        "Cancel");
            AlnoMexMobile.instance.progressDialog.setCommandListener(
                                        AlnoMexMobile.instance.commandHandler);    
            AlnoMexMobile.instance.progressDialog.show(
                                        AlnoMexMobile.instance.screens);
        } catch (java.io.IOException t) {
            showError(t.getMessage());
            setState(FAILED);
        }
    }

    /**
     * Sends file information.
     */
    private void sendFileInfo() {
        // Called from handleEvent when the upload reports completion (code 0), so fileId,
        // fileRecipient and fileContent still hold this transfer's values.
        try {
            StringBuffer buf;
            buf = new StringBuffer("<iq type='get' id='sentfile' ");
            buf.append("from='");
            buf.append(escapeXml(AlnoMexMobile.instance.settings.getJid()));
            // StringBuffer.append(null) writes the text "null", so missing fields show up as that
            // word in the XML.
            buf.append("' to='").append(fileRecipient != null ? escapeXml(fileRecipient) : fileRecipient);

            buf.append("' contenttype='").append(contentType).append("'>\n <id>");
            buf.append(fileId != null ? escapeXml(fileId) : fileId);
            buf.append("</id>\n");
            buf.append(" <data>");
            buf.append(fileContent != null ? escapeXml(fileContent) : fileContent);
            buf.append("</data>\n");
            buf.append("</iq>");
            output.write(buf.toString().getBytes());
            output.flush();
        } catch (java.io.IOException t) {
            showError(t.getMessage());
            setState(FAILED);
        }

        // The per-transfer fields are cleared even when the write failed, so the next sendBinary
        // starts from fresh values.
        fileId = null;
        fileContent = null;
        fileRecipient = null;
    }

    /**
     * Checks new mail.
     */
    public final void checkMail(boolean userRequested) {
        // Only a user request sets mailRequested; automatic checks leave its value as it is.
        if (userRequested) {
            mailRequested = true;
        }

        try {
            StringBuffer buf;
            buf = new StringBuffer("<iq type='get' id='mailcheck'>");
            buf.append("<query xmlns='google:mail:notify' ");
            buf.append("newer-than-time='");
            // newer-than-time comes from settings.lastMailCheck, which the STATUS case updates
            // from the reply's result-time.
            buf.append(app.settings.lastMailCheck);
            buf.append("' ");
            // The thread filter is added only once a thread id is known; the STATUS case raises it
            // whenever a larger one arrives.
            if (AlnoMexMobile.instance.settings.lastMailThread.length() > 0) {
                buf.append("newer-than-tid='");
                buf.append(AlnoMexMobile.instance.settings.lastMailThread);
                buf.append('\'');
            }
            buf.append("/></iq>");

            output.write(buf.toString().getBytes());
            output.flush();

            // Cleared so that the end of the reply can tell whether a mailbox count was seen.
            mailChecked = false;
        } catch (Throwable t) {
            showError(t.getMessage());
            setState(FAILED);
        }
    }

    /**
     * Sends settings.
     */
    private void sendSettings() {
        try {
            // Sent in answer to an iq with id "settings"; the value from getServer is inserted
            // without escaping.
            String s = new StringBuffer()
                .append("<iq to='messenger.example' type='set' id='settings' from='")
                .append(escapeXml(AlnoMexMobile.instance.settings.getJid())).append("'>")
                .append("<settings>").append(AlnoMexMobile.instance.getServer())    
                .append("</settings></iq>")
                .toString();
            output.write(s.getBytes());
            output.flush();
        } catch (Throwable th) {
            showError(th.getMessage());
            setState(FAILED);
        }
    }

    /**
     * Responds to a subscription request.
     */
    public final void answerSubscription(
        final String from,
        final boolean agree) {
        try {
            StringBuffer buf;

            // agree chooses between a subscribed and an unsubscribed presence sent to the
            // requester.
            if (agree) {
                buf = new StringBuffer()
                    .append("<presence to=\"")
                    .append(escapeXml(from))
                    .append("\" type=\"subscribed\"/>");
            } else {
                buf = new StringBuffer()
                    .append("<presence to=\"")
                    .append(escapeXml(from))
                    .append("\" type=\"unsubscribed\"/>");
            }
            output.write(buf.toString().getBytes());
            output.flush();
        } catch (Throwable t) {
            showError(t.getMessage());
            setState(FAILED);
        }
    }

    /**
     * Updates roster item.
     */
    public final void renameContact(final String id,
                                       final String displayName) {
        try {
            // A roster set with id "updateItem" that renames the item; both name and JID are
            // escaped.
            String s = new StringBuffer()
                .append("<iq type='set' id='updateItem'>")
                .append("<query xmlns='jabber:iq:roster'>")
                .append("<item name='")
                .append(escapeXml(displayName))
                .append("' jid='")
                .append(escapeXml(id))
                .append("'/></query></iq>")
                .toString();
            output.write(s.getBytes());
            output.flush();
        } catch (Throwable t) {
            showError(t.getMessage());
            setState(FAILED);
        }
    }

    /**
     * Removes roster item.
     */
    public final void removeFromRoster(final String id) {
        try {
            // This roster set carries no id, so its reply matches no branch in onStartElement.
            String s = new StringBuffer()
                .append("<iq type='set'>\n")
                .append("<query xmlns='jabber:iq:roster'>\n")
                .append("<item jid='")
                .append(escapeXml(id))
                .append("' subscription='remove'/>\n")
                .append("</query></iq>")
                .toString();
            output.write(s.getBytes());
            output.flush();
        } catch (Throwable t) {
            showError(t.getMessage());
            setState(FAILED);
        }
    }

    /**
     * Replies to a lookup request.
     */
    private void replyLookup() {
        try {
            // The lookup reply is always an empty result with id "lookup".
            output.write("<iq type='result' id='lookup'>\n</iq>".getBytes());
            output.flush();
        } catch (Throwable t) {
            showError(t.getMessage());
            setState(FAILED);
        }
    }

    /**
     * Adds user to roster.
     */
    public final void invite(final String id,
                                 final String displayName) {
        // The roster set is written before the subscribe presence; both are in one try, so a
        // failing first write means the subscribe is never sent.
        try {
            String s = new StringBuffer()
                .append("<iq type='set'>")
                .append("<query xmlns='jabber:iq:roster'>")
                .append("<item name='")
                .append(escapeXml(displayName))
                .append("' jid='")
                .append(escapeXml(id))
                .append("'/></query></iq>")
                .toString();
            output.write(s.getBytes());
            output.flush();

            s = new StringBuffer()
                .append("<presence to=\"")
                .append(escapeXml(id))
                .append("\" type=\"subscribe\"/>")
                .toString();
            output.write(s.getBytes());
            output.flush();
        } catch (Throwable t) {
            showError(t.getMessage());
            setState(FAILED);
        }
    }

    /**
     * Pauses session.
     */
    public final void pause() {
        // Only stops run from reading; the thread keeps looping until the state ends it.
        paused = true;
    }

    /**
     * Resumes session.
     */
    public final void resume() {
        paused = false;
    }

    /**
     * While the canvas exists it is brought to the front and updated; once the roster load has
     * dropped it, the status is appended to this Form.
     */
    private void showStatus(String status) {
        if (statusCanvas != null) {
            if (!statusCanvas.isShown()) {
                app.screens.show(statusCanvas);
            }
            statusCanvas.setLabel(status);
        } else {
            append(status);
        }
    }

    private void showError(final String errorText) {
        showScreen(errorText, true);
    }

    private void showScreen(final String text, boolean full) {
        /**
         * Pause the session.
         */
        pause();

        /**
         * Clear session UI.
         */
        while (size() > 0) {
            // Deletes items from the end so that the indexes stay valid while the Form empties.
            delete(size() - 1);
        }

        /**
         * Show screen with error.
         */
        if (errorImage != null) {
            append(errorImage);
        }

        if (full) {
            // full wraps the raw text in a generic error notice; false shows the text alone, as
            // the login failure does.
            append("Something wrong happened or bad network coverage. (Error text: \"" + text
                + "\"). If this error repeats, please send us this error text via feedback form at our site (www.messenger.example). Thank you!");
        } else {
            append(text);
        }

        if (!isShown()) {
            app.screens.show(this);
        }
    }

    /**
     * Sets new session state.
     */
    private void setState(final int newState) {
        // Every transition, including short parser states such as MSGFROM or SHOWX, is reported to
        // app.onSessionState.
        state = newState;
        app.onSessionState(state);
    }

    /**
     * Session thread job.
     */
    public final void run() {
        do {
            if (!paused) {
                // The XmlParser was built with this object as its listener, so the callbacks run
                // on this thread during readChunk.
                xmlReader.readChunk();
                if (AlnoMexMobile.instance.settings.checkGmail) {
                    // 300000 ms is five minutes; lastMailCheck is reset after the request, so
                    // checks follow each other at least that far apart.
                    if((System.currentTimeMillis() - lastMailCheck) > 300000 /*5 min interval for mailcheck*/) {
                        checkMail(false);
                        lastMailCheck = (System.currentTimeMillis());
                    }
                }
            }
            // The state is tested only at the end of each pass, so a change to FAILED or OUTER
            // ends the loop after the current chunk.
            Thread.yield();
        } while (state != FAILED && state != OUTER);
    }

    /**
     * Linear search that returns the value of the first attribute with this name, or null when
     * there is none; callers that call equals on the result need the attribute to be present.
     */
    private static String findAttribute(final Vector attributes,
                                        final String name) {
        String value = null;

        for (int i = 0;i < attributes.size();i++) {
            Attribute a = (Attribute)attributes.elementAt(i);
            if (a.name.equals(name)) {
                value = a.value;
                break;
            }
        }
        return value;
    }

    /**
     * Processes incoming element.
     */
    public final void onStartElement(String tag, Vector attributes) {
        // The current state decides what a tag means: for example, a presence in CHAT leads to
        // SHOW, a show tag inside it to SHOWX, where onText sets presenceCode, and the end of the
        // presence brings the session back to CHAT.
        switch (state) {
        case LOGGED:
            if (tag.equals("iq")) {
                String id = findAttribute(attributes, "id");
                // Only the reply to sendLogon is acted on here; other iq replies that arrive while
                // LOGGED are ignored.
                if (id.equals("logon")) {
                    String type = findAttribute(attributes, "type");
                    if (type.equals("result")) {
                        showStatus("In orbit!");

                        setState(CHAT);

                        // Switches the relay back from mode 1, which was set in connect, now that
                        // logon has succeeded.
                        if (connection instanceof HttpTunnelConnection) {
                            ((HttpTunnelConnection)connection).setMode(0);
                        }

                        if (AlnoMexMobile.instance.startupTimer != null) {
                            // The timer is copied and the shared field nulled before cancelling,
                            // so a second logon result finds nothing left to cancel.
                            Timer timer = AlnoMexMobile.instance.startupTimer;
                            AlnoMexMobile.instance.startupTimer = null;
                            timer.cancel();
                        }
                    } else if (type.equals("error")) {
                        // Uses the short, non-wrapped screen, so the user sees only the login
                        // message.
                        showScreen(
                            "Sorry, unable to log in. Please check username and password."    
                            , false);
                        setState(FAILED);
                    }
                }
            }
            break;

        case CHAT:
            if (tag.equals("iq")) {
                String type = findAttribute(attributes, "type");
                // An iq of type set, a roster push, switches to ROSTER so that its item elements
                // are processed; the id checks below can still override this.
                if (type != null && type.equals("set")) {
                    setState(ROSTER);
                }
                String id = findAttribute(attributes, "id");
                if (id != null) {
                    if (id.equals("roster")) {
                        // The roster reply refreshes the application's list and marks the load, so
                        // that the end of this iq drops the status canvas.
                        app.refreshRoster();
                        rosterLoaded = true;
                        showStatus("Loading crew");
                        setState(ROSTER);
                    } else if (id.equals("lookup")) {
                        /**
                         * Just reply.
                         */
                        replyLookup();
                    } else if (id.equals("sendfile")) {
                        setState(MESSAGE_ID);
                    } else if (id.equals("mailcheck")) {
                        setState(STATUS);
                    } else if (id.equals("getvcard")) {
                        // Only a result moves to VCARD; a reply without a from attribute returns
                        // with the state unchanged.
                        type = findAttribute(attributes, "type");
                        if ("result".equals(type)) {
                            String from = findAttribute(attributes, "from");
                            if (from == null) {
                                return;
                            }
                            from = new String(from);
                            setState(VCARD);    
                        }
                    } else if (id.equals("settings")) {
                        sendSettings();
                    } else if (id.equals("receivefile")) {
                        String from = findAttribute(attributes, "from");
                        if (from == null) {
                            return;
                        }
                        // The sender is kept for RECEIVE_FILE, which reads the file and
                        // description elements and delivers the message at the end of the iq.
                        receiveFrom = new String(from);
                        setState(RECEIVE_FILE);
                    }
                }
            } else if (tag.equals("message")) {
                String type = findAttribute(attributes, "type");
                // Error messages are skipped and the session stays in CHAT; any other message
                // waits in MSGFROM for its body.
                if (!"error".equals(type)) {
                    fromJid = findAttribute(attributes, "from");
                    setState(MSGFROM);
                }
            } else if (tag.equals("presence")) {
                // The resource is dropped, and the bare JID is used as the contact key when the
                // presence ends.
                presenceFrom = findAttribute(attributes, "from");
                int i = presenceFrom.indexOf('/');
                if (i != -1) {
                    presenceFrom = presenceFrom.substring(0, i);
                }
                String type = findAttribute(attributes, "type");
                if ("subscribe".equals(type)) {
                    String from = findAttribute(attributes, "from");
                    // A subscribe request becomes a Message with flag 1 for the application to
                    // show; the state still goes to SHOW, so the presence end applies presenceCode
                    // 0.
                    Message msg = new Message(from);
                    msg.setText(from +
                                " wants to add you as a friend. Add as a friend?");
                    msg.flags = 1;
                    presenceCode = 0;
                    statusText = "";
                    app.onIncomingMessage(msg);
                } else if ("error".equals(type) || "unavailable".equals(type)) {
                    presenceCode = 0;
                    statusText = "";
                }
                else if (type == null || "subscribed".equals(type)) {
                    statusText = "";
                    presenceCode = 4;
                }

                // SHOW is always entered, so nested show, status and photo elements are read until
                // the presence end tag.
                setState(SHOW);
            }
            break;

        case ROSTER:
            if (tag.equals("item")) {
                String jid = findAttribute(attributes, "jid");
                // Items without a jid are skipped; a missing name falls back to the jid.
                if (jid == null) {
                    return;
                }
                String name = findAttribute(attributes, "name");
                String subscription = findAttribute(attributes, "subscription");
                if (name == null) {
                    name = new String(jid);
                }
                // The subscription values none, both, to and from update the contact, remove
                // deletes it, and any other or missing value is ignored.
                if (subscription != null &&
                    (subscription.equals("none") ||
                     subscription.equals("both") ||
                     subscription.equals("to") ||
                     subscription.equals("from"))) {
                    app.updateContact(name, jid);
                } else if (subscription != null && subscription.equals("remove")) {
                    app.removeContact(jid);
                }
            }
            break;

        case MSGFROM:
            // Only a body start tag moves to MESSAGE; other children of the message are ignored.
            if (tag.equals("body")) {
                setState(MESSAGE);
            }
            break;

        case STATUS:
            if (tag.equals("mail-thread-info")) {
                String tid = findAttribute(attributes, "tid");
                // compareTo compares the strings character by character rather than numerically,
                // and the larger thread id is kept for the next query.
                if (tid.compareTo(AlnoMexMobile.instance.settings.lastMailThread) > 0) {
                    AlnoMexMobile.instance.settings.lastMailThread = new String(tid);
                }
            }
            if (tag.equals("mailbox")) {
                String unread  = findAttribute(attributes, "total-matched");
                if (unread != null) {
                    mailChecked = true;
                    int count;
                    try {
                        // A total-matched value that is not a number counts as 0 new messages.
                        count = Integer.parseInt(unread);
                    } catch (NumberFormatException ne) {
                        count = 0;
                    }
                    // A message appears when the count grew past lastMailCount or the user asked:
                    // with lastMailCount 2 and 5 unread it reports new mail and stores 5; a later
                    // reply of 5 shows nothing unless requested, and then it shows the no-new-mail
                    // text.
                    if ((count > 0 && AlnoMexMobile.instance.settings.lastMailCount < count) || mailRequested) {
                        Message msg;
                        if (count > 0 && count > AlnoMexMobile.instance.settings.lastMailCount) {
                            msg = new Message("You have new mail!");
                            msg.setText("You have new mail: " 
                                        + unread + " unread messages in GMail.");
                            AlnoMexMobile.instance.settings.lastMailCount = count;
                        } else {
                            msg = new Message("You have no new mail.");
                            msg.setText("You have no new messages in GMail since last check.");
                        }
                        // Mail notices carry flag 2, unlike subscription requests (1) and incoming
                        // files (3).
                        msg.flags = 2;
                        app.onIncomingMessage(msg);
                        mailRequested = false;
                    }
                    String last = findAttribute(attributes, "result-time");
                    if (last != null) {
                        try {
                            // result-time becomes the newer-than-time of the next query; a value
                            // that cannot be parsed is replaced by the device's current time.
                            app.settings.lastMailCheck = Long.parseLong(last);
                        } catch (NumberFormatException nfe) {
                            app.settings.lastMailCheck = System.currentTimeMillis();
                        }
                    }
                }
            }
            break;

        case SHOW:
            if (tag.equals("show")) {
                setState(SHOWX);
            }
            if (tag.equals("status")) {
                setState(STATUSX);
            }
            if (tag.equals("photo")) {
                // The buffer is reset at each photo element, so it only holds the latest photo's
                // text.
                photoBuffer = null;
                setState(MEDIA_DATA);
            }
            break;

        case MESSAGE_ID:
            if (tag.equals("id")) {
                // Starting from an empty string matters because SEND_ID appends with +=, and
                // appending to null would put the text "null" in front of the id.
                fileId = "";
                setState(SEND_ID);
            }
            // An iq start tag seen while waiting for the id returns to CHAT without starting an
            // upload.
            if (tag.equals("iq")) {
                setState(CHAT);
            }
            break;

        case RECEIVE_FILE:
            if ("file".equals(tag)) {
                fileId = findAttribute(attributes, "id");
                String sizeStr = findAttribute(attributes, "size");
                if (sizeStr != null) {
                    try {
                        // A size that is not a number leaves fileSize unchanged; name and
                        // contenttype are optional and also keep their previous values when
                        // absent.
                        fileSize = Integer.parseInt(sizeStr);
                    } catch (NumberFormatException nfe) {
                        // skip
                    }
                }
                sizeStr = findAttribute(attributes, "name");
                if (sizeStr != null) {
                    fileName = new String(sizeStr);
                }
                sizeStr = findAttribute(attributes, "contenttype");
                if (sizeStr != null) {
                    contentType = new String(sizeStr);
                }
            } else if ("description".equals(tag)) {
                // A fresh buffer is made for each description; onText fills it and the next end
                // tag stores it in fileContent.
                descriptionBuffer = new StringBuffer();
                setState(RECEIVE_DESC);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Handles end element.
     */
    public final void onEndElement(final String tag) {
        // The server closing the stream stops the reader; an error is shown only when no logon
        // result had arrived yet, and OUTER then ends the run loop.
        if (tag.equals("stream:stream")) {
            xmlReader.stop();
            if (state == LOGGED) {
                showError("Cannot connect. Please check settings and try again.");
            }
            setState(OUTER);
        }

        switch (state) {
        case ROSTER:
            if (tag.equals("iq")) {
                // The first roster reply to end also refreshes the main display and drops the
                // status canvas; nulling it keeps this from running again.
                setState(CHAT);

                /*
                 * Close "showing canvas" after loading roster.
                 */
                if (rosterLoaded && statusCanvas != null) {
                    AlnoMexMobile.instance.setFlagsAndRefresh(1);
                    statusCanvas = null;
                }
            }
            break;

        case VCARD:
            // The vCard itself is not read; the end of its iq returns to CHAT.
            if (tag.equals("iq")) {
                setState(CHAT);
            }
            break;

        case MSGFROM:
            // A message that ends without a body returns to CHAT without delivering anything.
            if (tag.equals("message")) {
                setState(CHAT);
            }
            break;

        case MESSAGE:
            if (tag.equals("body")) {
                // An empty body still delivers a message with empty text, and a missing sender
                // becomes "?".
                if (bodyBuffer == null) {
                    bodyBuffer = new StringBuffer();
                }
                if (fromJid == null) {
                    fromJid = "?";
                }

                Message msg = new Message(fromJid);
                msg.setText(bodyBuffer.toString());
                app.onIncomingMessage(msg);

                // Cleared so that text from the next message does not join this one; the state is
                // CHAT again before the message end tag arrives.
                fromJid = null;
                bodyBuffer = null;
                setState(CHAT);
            }
            break;

        case SHOWX:
            if (tag.equals("show")) {
                setState(SHOW);
            }
            break;

        case STATUSX:
            if (tag.equals("status")) {
                setState(SHOW);
            }
            break;

        case SHOW:
            if (tag.equals("presence")) {
                // A missing or blank status falls back to the default text for presenceCode, which
                // must be a valid index into JidUtil.presenceLabels.
                if (statusText == null || statusText.trim().length() == 0) {
                    statusText = JidUtil.presenceLabels[presenceCode];
                }

                // Read before setContactPresence changes the contact, so it holds the contact's
                // previous presence.
                int oldPresence = app.roster.getPresence(presenceFrom);
                
                // updatePresenceNote runs only when setContactPresence returns true.
                if (app.setContactPresence(presenceFrom, presenceCode)) {
                    app.updatePresenceNote(presenceFrom, statusText);
                }

                // The roster event fires only for code 4, an earlier presence of 0, and notifyOnline
                // enabled.
                if (presenceCode == 4 && oldPresence == 0 && app.settings.notifyOnline) {
                    /**
                     * Notify that the contact came online.
                     */
                    app.handleRosterEvent(presenceFrom, presenceCode, oldPresence);
                }

                setState(CHAT);
            }
            break;

        case STATUS:
            if (tag.equals("iq")) {
                setState(CHAT);
            }
            // This check runs on every end tag while in STATUS, not only on the closing iq, so it
            // fires on the first end tag seen before a mailbox count; clearing mailRequested makes
            // the notice appear once.
            if (!mailChecked && mailRequested) {
                // Show that there is no new messages request is OK.
                mailRequested = false;
                Message msg = new Message("No new mail in GMail.");
                msg.setText("You have no new messages in GMail.");
                msg.flags = 2;
                app.onIncomingMessage(msg);
            }
            break;
        case MEDIA_DATA:
            // Only the photo end tag leaves MEDIA_DATA; text until then goes to photoBuffer.
            if (tag.equals("photo")) {
                setState(SHOW);
            }
            break;
        case RECEIVE_DESC:
            // Any end tag ends the description, normally its own; the buffer was created when the
            // description started.
            fileContent = descriptionBuffer.toString();
            descriptionBuffer = null;
            setState(RECEIVE_FILE);
            break;

        case RECEIVE_FILE:
            if ("iq".equals(tag)) {
                // A file is delivered only with an id, a positive size and a sender; the id goes
                // into msg.fileName and the file name into msg.caption.
                if (fileId != null && fileSize > 0 && receiveFrom != null) {
                    Message msg = new Message(receiveFrom);
                    msg.setText(fileContent);
                    msg.flags = 3;
                    msg.fileName = fileId;
                    msg.caption = fileName;
                    msg.size = fileSize;
                    msg.contentType = contentType;

                    // These are cleared so that the next offer does not inherit them; fileId and
                    // receiveFrom keep their values until they are overwritten.
                    fileName = null;
                    fileSize = 0;
                    fileContent = null;
                    contentType = null;
                    AlnoMexMobile.instance.onIncomingMessage(msg);
                }
                setState(CHAT);
            }
            break;

        case SEND_ID:
            if (tag.equals("iq")) {
                // The upload starts at the end of the sendfile reply; one MediaTransfer is created
                // lazily and shared with downloadMedia.
                setState(CHAT);
                if (mediaTransfer == null) {
                    mediaTransfer = new MediaTransfer(this);
                }

                mediaTransfer.send(
                    fileId, mediaData, AlnoMexMobile.instance.settings.getJid(), 
                    fileRecipient, "raw", contentType, fileName, fileContent);
                // Only the bytes are released here; fileId, fileRecipient and fileContent stay
                // until sendFileInfo runs on completion.
                mediaData = null;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Handles text.
     */
    public final void onText(final String text) {
        switch (state) {
        case SHOWX:
            // A null text gives code 4, away 2, xa 1 and dnd 3; any other text leaves presenceCode
            // as it was.
            if (text == null) {
                presenceCode = 4;
            } else if (text.equals("away")) {
                presenceCode = 2;
            } else if (text.equals("xa")) {
                presenceCode = 1;
            } else if (text.equals("dnd")) {
                presenceCode = 3;
            }
            break;
        case STATUSX:
            // A null text sets "Available"; otherwise the pieces are appended to what the presence
            // start tag left.
            if (text == null ) statusText = "Available";
            else statusText += text;
            break;
        case MESSAGE:
            // Body text may arrive in pieces; the buffer is created from the first one.
            if (bodyBuffer == null) {
                bodyBuffer = new StringBuffer(text);
            } else {
                bodyBuffer.append(text);
            }
            break;
        case MEDIA_DATA:
            if (photoBuffer == null) {
                photoBuffer = new StringBuffer(text);
            } else {
                photoBuffer.append(text);
            }
            break;
        case STATUS_MESSAGE:
            if (statusMessage == null) {
                statusMessage = text;
            } else {
                statusMessage += text;
            }
            break;
        case SEND_ID:
            // fileId was set to "" at the id start tag, so the pieces join into the full id.
            fileId += text;
            break;
        case RECEIVE_DESC:
            descriptionBuffer.append(text);
            break;

            case DESCRIPTION:
                if (descriptionBuffer == null) {
                    descriptionBuffer = new StringBuffer();
                }
                // The progress is set to 50 and the kilobytes are computed from this chunk alone:
                // 2048 characters show as 3 kb.
                if (AlnoMexMobile.instance.progressDialog != null) {
                    AlnoMexMobile.instance.progressDialog.setProgress(50);
                    AlnoMexMobile.instance.progressDialog.setText("Loaded " +
                                                (text.length() / 1024 + 1) + 
                                                " kb.");
                }
                descriptionBuffer.append(text);
                break;

            
        default:
            break;
        }
    }

    /**
     * Handles exception.
     */
    public final void onError(final Throwable t) {
        // Errors reported after disconnect, when the state is OUTER, are ignored; a null message
        // is replaced by a text that includes t.toString().
        if (state != OUTER) {
            String msg = t.getMessage();
            if (msg == null) {
                msg = "Internal error 101 (" + t.toString() + ")";
            }
            showError(msg);
            setState(FAILED);
        }
    }

    /**
     * Escapes XML special chars ( < > & " ' ) and splits non-ASCII
     * chars into UTF-8 byte values.
     */
    private static String escapeXml(final String s) {

        // s must not be null. ASCII characters have the five XML specials replaced, and every
        // other character is written as its UTF-8 byte values, one char per byte.
        char c;
        StringBuffer sb = new StringBuffer();

        for (int i = 0;i < s.length();i++) {
            c = s.charAt(i);

            if (c < 0x80) {
                switch (c) {
                    case '<':
                        {
                            sb.append("&lt;");
                            break;
                        }
                    case '>':
                        {
                            sb.append("&gt;");
                            break;
                        }
                    case '&':
                        {
                            sb.append("&amp;");
                            break;
                        }
                    case '"':
                        {
                            sb.append("&quot;");
                            break;
                        }
                    case '\'':
                        {
                            sb.append("&apos;");
                            break;
                        }
                    default:
                        {
                            sb.append(c);
                        }
                }
            } else if (c < 0x800) {
                // Two-byte form: 'é' (0xE9) gives 0xC0 | 3 = 0xC3 and 0x80 | 0x29 = 0xA9.
                sb.append((char) (0xc0 | (c >> 6)));
                sb.append((char) (0x80 | (c & 0x3f)));
            } else if (c < 0x10000) {
                // Three-byte form: '€' (0x20AC) gives 0xE2, 0x82 and 0xAC.
                sb.append((char) (0xe0 | (c >> 12)));
                sb.append((char) (0x80 | ((c >> 6) & 0x3f)));
                sb.append((char) (0x80 | (c & 0x3f)));
            } else {
                sb.append((char) (0xf0 | (c >> 18)));
                sb.append((char) (0x80 | ((c >> 12) & 0x3f)));
                sb.append((char) (0x80 | ((c >> 6) & 0x3f)));
                sb.append((char) (0x80 | (c & 0x3f)));
            }
        }
        return sb.toString();
    }

    /**
     * Handles media transfer events.
     */
    public final void handleEvent(int eventCode, Object eventData) {
        // Each code is tested with its own if; every branch except receive-done needs
        // progressDialog to be non-null, and anything thrown goes to the catch at the end.
        try {
            // sending progress
            if (eventCode == 10) {
                // For codes 10 and 20, eventData is a Long holding the progress value.
                int progress = (int)((Long)eventData).longValue();
                
                AlnoMexMobile.instance.progressDialog.setProgress(progress);
                AlnoMexMobile.instance.progressDialog.setText("Progress: " + progress);
            }
            
            // sending done
            if (eventCode == 0) {
                AlnoMexMobile.instance.progressDialog.setText("Message is sent");
                // sendFileInfo runs before the dialog is dismissed and while the transfer fields
                // still hold this upload's values.
                sendFileInfo();
                AlnoMexMobile.instance.progressDialog.dismiss();
                AlnoMexMobile.instance.progressDialog = null;
                AlnoMexMobile.instance.setFlagsAndRefresh(1);
            }
            
            // sending failed
            if (eventCode == -2) {
                AlnoMexMobile.instance.progressDialog.setText("Sending FAILED.");
                try {
                    // Waits three seconds on the calling thread so that the failure text can be
                    // read before the dialog closes.
                    Thread.sleep(3000);
                } catch (InterruptedException ie){}
                AlnoMexMobile.instance.progressDialog.dismiss();
                AlnoMexMobile.instance.progressDialog = null;
                AlnoMexMobile.instance.setFlagsAndRefresh(1);
            }
            
            // receiving progress
            if (eventCode == 20) {
                int current = (int)((Long)eventData).longValue();
                AlnoMexMobile.instance.progressDialog.setProgress(current);
            }
            
            // receiving done
            if (eventCode == 1) {
                Hashtable result = (Hashtable)eventData;
                // On success, eventData is a Hashtable with the bytes under "data" and, when
                // known, the type under "Content-Type".
                byte [] data = (byte [])result.get("data");
                AlnoMexMobile.instance.progressDialog.setText("The Media Message is received succesfully.");
                AlnoMexMobile.instance.progressDialog.dismiss();
                AlnoMexMobile.instance.progressDialog = null;
                
                try {
                    // The received bytes are attached to a copy of currentMessage; without one,
                    // the exception below shows an alert instead.
                    if (AlnoMexMobile.instance.currentMessage != null) {
                        Message inMsg = AlnoMexMobile.instance.currentMessage;
    
                        Message msg = new Message(inMsg.id);
                        msg.setText(inMsg.text);
                        String ct = (String)result.get("Content-Type");
                        msg.data = data;
                        if (ct != null) {
                            try {
                                // mediaKind follows the type prefix, with -1 for any other type; a
                                // missing type counts as 1 and is recorded as "image/unknown".
                                if (ct.startsWith("image")) {
                                    msg.mediaKind = 1;
                                } else if (ct.startsWith("audio")) {
                                    msg.mediaKind = 2;
                                } else if (ct.startsWith("binary/postcard")) {
                                    msg.mediaKind = 5;
                                } else {
                                    msg.mediaKind = -1;
                                }
                            } catch (Throwable t1) {
                                msg.data = null;
                                msg.mediaKind = 0;
                                msg.flags = 0;
                            }
                        } else {
                            msg.mediaKind = 1;
                            ct = "image/unknown";
                        }
                        msg.contentType = ct;
    
                        AlnoMexMobile.instance.updateFlags(2048);
                        AlnoMexMobile.instance.onIncomingMessage(msg);
                    } else {
                        throw new Exception("Error 102. Please report this error happened via feedback! Thank you!");
                    }
                } catch (OutOfMemoryError oome) {
                    // Running out of memory gets its own alert that the file is too large; any
                    // other failure shows its message.
                    eventData = null;
                    AlnoMexMobile.instance.showAlert("Sorry...", "Sorry, cannot process loaded file: it's too large to fit into memory.", AlertType.WARNING, 
                        null);
                } catch (Throwable t) {
                    AlnoMexMobile.instance.showAlert("Sorry...", "Sorry, cannot process loaded file. Error text: " + t.getMessage(), AlertType.WARNING, 
                        null);
                }
                // currentMessage is cleared whatever the outcome, so the next receive starts
                // without it.
                AlnoMexMobile.instance.currentMessage = null;
            }
            
            // receiving failed
            if (eventCode == -3) {
                // On failure the dialog is closed and eventData is shown as the details in a
                // five-second alert.
                AlnoMexMobile.instance.progressDialog.dismiss();
                AlnoMexMobile.instance.progressDialog = null;
                AlnoMexMobile.instance.showAlertTimed("Cannot receive Media Message", 
                        "There was trouble while receiving Media Message. Details: " + eventData, 
                        AlertType.ERROR, 
                        null, 
                        5000);
            }
        } catch (Throwable t) {
            // Any failure while handling an event shows this alert, waits three seconds and then
            // refreshes the display.
            AlnoMexMobile.instance.showAlertTimed("Error", "Internal error while event processing (" + 
                eventCode + "). Sorry us for inconvenience and please try same operation once again.", 
                AlertType.INFO, 
                null,
                -2);

            try {
                Thread.sleep(3000);
            } catch (InterruptedException ie){}

            AlnoMexMobile.instance.refreshDisplay();
        }
    }

    /**
     * Receives media file.
     */
    public final void downloadMedia(String fileId, String user) {
        // The dialog exists before the transfer starts, so the progress and result events find it.
        AlnoMexMobile.instance.progressDialog = new ProgressDialog("Receiving Media Message", "Please wait...", 100, 0,
                                                                 "Receiving Media Message",
                                                                 "Cancel");
        AlnoMexMobile.instance.progressDialog.show(AlnoMexMobile.instance.screens);
        AlnoMexMobile.instance.progressDialog.setCommandListener(AlnoMexMobile.instance.commandHandler);
        if (mediaTransfer == null) {
            // Shares the lazily created MediaTransfer with uploads, so both directions report to
            // handleEvent.
            mediaTransfer = new MediaTransfer(this);
        }


        mediaTransfer.receive(fileId, user);
    }

    /**
     * Cancels current transfer.
     */
    public final void cancelTransfer() {
        // With a transfer present, it is cancelled and the dialog text updated, which needs
        // progressDialog to be set; otherwise the display is just refreshed.
        if (mediaTransfer != null) {
            mediaTransfer.cancel();
            AlnoMexMobile.instance.progressDialog.setText("Cancelling... Please wait a second.");
        } else {
            AlnoMexMobile.instance.refreshDisplay();
        }
    }
}
