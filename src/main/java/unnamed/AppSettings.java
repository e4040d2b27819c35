/*
 * Keeps the client's settings in public fields and stores them as one record. save writes the
 * fields with DataOutputStream, and load, called from the constructor, reads them back in the same
 * order, so a field added to one method must be added to the other at the same place. ftUrl is
 * static and shared by every instance; it is saved with whichever instance saves next. Errors in
 * save and load are swallowed. A load that fails partway leaves the fields read so far with stored
 * values and the rest with their defaults.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The program's settings, kept as one record in the "settings" record store. The constructor sets
 * the defaults and then lets saved values replace them; save and load use one fixed field order.
 */
public final class AppSettings {
    public boolean licenseAccepted = false;
    public String login = "";
    public String password = "";
    /**
     * The default resource is built from the current time, so each fresh install gets a different
     * value until a saved one replaces it.
     */
    public String resource = "mobile" + System.currentTimeMillis();
    public String statusText = "";
    public boolean defaultAvailable = true;
    public boolean keepSession = false;
    public boolean showOffline = true;
    public boolean notifySound = true;
    public boolean notifyVibration = false;
    public boolean notifyOnline = true;
    public boolean checkGmail = false;
    public int soundType = 0;
    public int volume = 100;
    public boolean showTimes = true;
    public boolean useWap = false;
    public Vector hosts = new Vector();
    public Vector wapHosts = new Vector();
    public String serverName = null;
    public long lastMailCheck = 0;
    public String lastMailThread = "";
    public int lastMailCount = 0;
    public int failCount = 0;
    public String lastHttpError = null;
    private static String ftUrl = null;

    public AppSettings() {
        load();
    }

    /** The login with "@gmail.com" added when it has no domain; null when no login is set. */
    public String getJid() {
        if (login == null || login.length() == 0) {
            return null;
        }
        return login.indexOf('@') == -1 ? login + "@gmail.com" : login;
    }

    public String getConnectionInfo() {
        String jid = getJid();
        // Returns the domain part of the JID, so a login "user" yields "gmail.com".
        return jid == null ? null : jid.substring(jid.indexOf('@') + 1);
    }

    public void saveStatus(String status) {
        statusText = status;
        save();
    }

    /** Puts "host:port" at position i of hosts (a larger i puts it last); a bad port throws NumberFormatException. */
    public void setServer(String address, int i) {
        // The parsed port is thrown away; the call only rejects a bad address. Without a colon,
        // lastIndexOf gives -1 and the whole address is parsed, so "host" throws
        // NumberFormatException.
        Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
        put(hosts, address, i);
        if (i == 0) {
            serverName = address;
        }
    }

    public void setHttpServer(String url, int i) {
        put(wapHosts, url, i);
    }

    private static void put(Vector list, String value, int i) {
        // Removing first keeps each value once and lets it move. For example, [a, b, c] with
        // put(c, 0) becomes [a, b], then [c, a, b]; Math.min turns a too-large i into an append.
        list.removeElement(value);
        list.insertElementAt(value, Math.min(i, list.size()));
    }

    public static void storeFtUrl(String url) {
        ftUrl = url;
    }

    public static String getFtUrl() {
        return ftUrl;
    }

    public void save() {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream mem = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(mem);
            out.writeBoolean(licenseAccepted);
            out.writeUTF(login);
            out.writeUTF(password);
            out.writeUTF(resource);
            out.writeUTF(statusText);
            out.writeBoolean(defaultAvailable);
            out.writeBoolean(keepSession);
            out.writeBoolean(showOffline);
            out.writeBoolean(notifySound);
            out.writeBoolean(notifyVibration);
            out.writeBoolean(notifyOnline);
            out.writeBoolean(checkGmail);
            out.writeInt(soundType);
            out.writeInt(volume);
            out.writeBoolean(showTimes);
            out.writeBoolean(useWap);
            writeList(out, hosts);
            writeList(out, wapHosts);
            // A null serverName is stored as "", and load reads it back as "", not null.
            out.writeUTF(serverName == null ? "" : serverName);
            // An empty string marks "no file server"; load only overwrites ftUrl when the stored
            // value is non-empty.
            out.writeUTF(ftUrl == null ? "" : ftUrl);
            out.writeLong(lastMailCheck);
            out.writeUTF(lastMailThread);
            out.writeInt(lastMailCount);
            byte[] data = mem.toByteArray();
            rs = RecordStore.openRecordStore("settings", true);
            // Record IDs in a new store start at 1, so the single settings record is always record
            // 1, overwritten on later saves.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            try { rs.closeRecordStore(); } catch (Exception e) { }
        }
    }

    private void load() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("settings", true);
            // An empty store means nothing was saved yet, and the defaults set by the field
            // initialisers stay.
            if (rs.getNumRecords() == 0) {
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            licenseAccepted = in.readBoolean();
            login = in.readUTF();
            password = in.readUTF();
            resource = in.readUTF();
            statusText = in.readUTF();
            defaultAvailable = in.readBoolean();
            keepSession = in.readBoolean();
            showOffline = in.readBoolean();
            notifySound = in.readBoolean();
            notifyVibration = in.readBoolean();
            notifyOnline = in.readBoolean();
            checkGmail = in.readBoolean();
            soundType = in.readInt();
            volume = in.readInt();
            showTimes = in.readBoolean();
            useWap = in.readBoolean();
            // readList first clears each list, so loading replaces the host lists rather than
            // appending to them.
            readList(in, hosts);
            readList(in, wapHosts);
            serverName = in.readUTF();
            String url = in.readUTF();
            if (url.length() > 0) {
                ftUrl = url;
            }
            lastMailCheck = in.readLong();
            lastMailThread = in.readUTF();
            lastMailCount = in.readInt();
        } catch (Exception e) {
        } finally {
            try { rs.closeRecordStore(); } catch (Exception e) { }
        }
    }

    private static void writeList(DataOutputStream out, Vector list) throws IOException {
        out.writeInt(list.size());
        for (int i = 0; i < list.size(); i++) {
            out.writeUTF((String) list.elementAt(i));
        }
    }

    private static void readList(DataInputStream in, Vector list) throws IOException {
        list.removeAllElements();
        // The count written by writeList comes first, followed by that many UTF strings. A count
        // of 0 or less reads nothing.
        for (int n = in.readInt(); n > 0; n--) {
            list.addElement(in.readUTF());
        }
    }
}
