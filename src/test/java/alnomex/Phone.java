package alnomex;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import stubs.StubServers;

/** Runs the real MIDlet in MicroEmulator, in this JVM, against the stand-in servers on free ports. */
public final class Phone {
    /** Everything the program prints, e.g. what the device stand-ins would do. */
    public static final StringBuffer console = new StringBuffer();
    public static StubServers stubs;

    static {
        java.io.PrintStream out = System.out;
        System.setOut(new java.io.PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                out.write(b);
                console.append((char) b);
            }
        }, true));
    }
    public static AlnoMexMobile app;
    private static Path home;

    /** Starts the stand-ins on free ports; the given pairs override stubs/stubs.properties. */
    public static StubServers startStubs(String... overrides) throws Exception {
        Properties config = new Properties();
        try (java.io.Reader in = Files.newBufferedReader(Path.of("stubs/stubs.properties"))) {
            config.load(in);
        }
        config.setProperty("xmpp.port", "0");
        config.setProperty("http.port", "0");
        for (int i = 0; i < overrides.length; i += 2) {
            config.setProperty(overrides[i], overrides[i + 1]);
        }
        stubs = StubServers.start(config);
        return stubs;
    }

    /** Starts the MIDlet from a JAD whose Update-URL and feedbackurl point at the stand-ins (or nowhere). */
    public static AlnoMexMobile boot() throws Exception {
        if (home == null) {
            home = Files.createTempDirectory("phone");
            System.setProperty("user.home", home.toString());
        }
        String http = stubs != null ? "http://127.0.0.1:" + stubs.httpPort() : System.getProperty("phone.update", "http://127.0.0.1:1");
        File jad = home.resolve("test.jad").toFile();
        Files.writeString(jad.toPath(), "MIDlet-1: AlnoMexMobile, , alnomex.AlnoMexMobile\nMIDlet-Name: AlnoMexMobile\n"
            + "MIDlet-Vendor: AlnoMex\nMIDlet-Version: 3.1.9\nUpdate-URL: " + http + "/update\nfeedbackurl: " + http
            + "/feedback\nSound-file: /notify.mid\nSound-file-type: audio/midi\nTunnel-User: user1\nTunnel-Password: pwd\n");
        Object before = MIDletBridge.getCurrentMIDlet();
        Thread boot = new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "--rms", "file",
            "alnomex.AlnoMexMobile", "--propertiesjad", jad.getPath()}));
        boot.setDaemon(true);
        boot.start();
        waitUntil("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() instanceof AlnoMexMobile
            && MIDletBridge.getCurrentMIDlet() != before);
        app = (AlnoMexMobile) MIDletBridge.getCurrentMIDlet();
        return app;
    }

    /** Accepts the licence on a first start and closes the connection warning, leaving the welcome screen. */
    public static void bootToWelcome() throws Exception {
        boot();
        if (waitFor("License", "Checking for the new version...", "Warning", "AlnoMexMobile", "Account settings")
                .getTitle().equals("License")) {
            press("Agree");
        }
        if (waitFor("Warning", "AlnoMexMobile", "Account settings").getTitle().equals("Warning")) {
            press("Close");
        }
        waitFor("AlnoMexMobile", "Account settings");
    }

    /** From a first start against the stand-ins: enters the login in Account settings, then Connect, up to the roster. */
    public static unnamed.RosterList login(String user, String password) throws Exception {
        bootToWelcome();
        if (current().getTitle().equals("Account settings")) {
            Form account = (Form) current();
            fill((javax.microedition.lcdui.TextField) account.get(1), user);
            fill((javax.microedition.lcdui.TextField) account.get(3), password);
            press("Ok");
            waitFor("Options");
            press("Close");
            welcome();
        }
        press("Connect");
        waitUntil("the roster or an error", () -> current() instanceof unnamed.RosterList
            || current() instanceof unnamed.TalkSession && ((Form) current()).size() > 1);
        return app.roster;
    }

    /** Alice logged in with the program, Bob with a plain socket. */
    public static Buddy aliceAndBob(String... stubOverrides) throws Exception {
        startStubs(stubOverrides);
        login("alice@chat.test", "alice");
        assertTrue(current() instanceof unnamed.RosterList);
        return new Buddy(stubs.xmppPort(), "bob@chat.test", "bob");
    }

    /** Closes the "... is online" notice and waits for the roster. */
    public static void closeOnlineNotice(String name) {
        waitFor(name + " is online");
        press("Close");
        waitUntil("the roster", () -> current() instanceof unnamed.RosterList);
    }

    /** Exit, and waits until the program has ended. */
    public static void exit() {
        press("Exit");
        waitUntil("the program to end", () -> !running());
    }

    /** Waits for the welcome screen (the session's form has the same title). */
    public static Displayable welcome() {
        waitUntil("the welcome screen", () -> current() != null && "AlnoMexMobile".equals(current().getTitle())
            && commands(current()).contains("Connect"));
        return current();
    }

    public static boolean running() {
        return MIDletBridge.getCurrentMIDlet() == app;
    }

    public static Displayable current() {
        return Display.getDisplay(app).getCurrent();
    }

    /** Waits until the current screen has one of these titles. */
    public static Displayable waitFor(String... titles) {
        Displayable[] found = new Displayable[1];
        waitUntil("a screen titled " + String.join(" or ", titles), () -> {
            Displayable d = current();
            for (String t : titles) {
                if (d != null && t.equals(d.getTitle()) && d.isShown()) {
                    found[0] = d;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                Displayable d = current();
                fail("timed out waiting for " + what + "; screen: " + (d == null ? null : d.getTitle() + " " + text(d)));
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The labels of the commands on a screen. */
    public static java.util.List<String> commands(Displayable d) {
        java.util.List<String> labels = new java.util.ArrayList<>();
        for (Object c : rawCommands(d)) {
            labels.add(((Command) c).getLabel());
        }
        return labels;
    }

    /** Presses the command with this label on the current screen, as a softkey would. */
    public static void press(String label) {
        Displayable d = current();
        for (Object c : rawCommands(d)) {
            if (((Command) c).getLabel().equals(label)) {
                MIDletBridge.getMIDletAccess(app).getDisplayAccess().commandAction((Command) c, d);
                return;
            }
        }
        fail("no command " + label + " on " + d.getTitle() + ": " + commands(d));
    }

    /** Types into the text box that is on screen. */
    public static void type(String text) {
        waitUntil("a text box", () -> current() instanceof javax.microedition.lcdui.TextBox && current().isShown());
        javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) current();
        settle(() -> box.setString(text), () -> text.equals(box.getString()));
    }

    /** Types into a field of the form on screen. */
    public static void fill(javax.microedition.lcdui.TextField field, String text) {
        settle(() -> field.setString(text), () -> text.equals(field.getString()));
    }

    /** The emulator may reset a screen's fields while it comes up: sets again until the value stays. */
    private static void settle(Runnable set, BooleanSupplier stays) {
        waitUntil("the value to stay", () -> {
            set.run();
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return stays.getAsBoolean();
        });
    }

    /** Presses a command and waits until the program has run it (a first melody can take seconds to start). */
    public static void pressAndWait(String label) {
        long pressed = System.currentTimeMillis();
        press(label);
        waitUntil(label + " to run", () -> app.commandHandler.lastActive > pressed);
    }

    /** Selects row i of the current list and presses its select key. */
    public static void select(int i) {
        List list = (List) current();
        list.setSelectedIndex(i, true);
        MIDletBridge.getMIDletAccess(app).getDisplayAccess().commandAction(List.SELECT_COMMAND, list);
    }

    private static Vector<?> rawCommands(Displayable d) {
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return (Vector<?>) m.invoke(d);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** All the text a screen shows: a form's strings and item labels, or a list's rows. */
    public static String text(Displayable d) {
        StringBuilder sb = new StringBuilder();
        if (d instanceof Form) {
            Form f = (Form) d;
            for (int i = 0; i < f.size(); i++) {
                Item item = f.get(i);
                if (item.getLabel() != null) {
                    sb.append(item.getLabel());
                }
                if (item instanceof StringItem) {
                    sb.append(((StringItem) item).getText());
                }
                sb.append('\n');
            }
        } else if (d instanceof List) {
            for (int i = 0; i < ((List) d).size(); i++) {
                sb.append(((List) d).getString(i)).append('\n');
            }
        }
        return sb.toString();
    }

    public static void assertShows(String expected) {
        waitUntil("the screen to show " + expected, () -> text(current()).contains(expected));
        assertTrue(text(current()).contains(expected));
    }

    public static void shutdown() {
        if (app != null && running()) {
            app.destroyApp(true);
        }
        if (stubs != null) {
            stubs.stop();
            stubs = null;
        }
    }
}
