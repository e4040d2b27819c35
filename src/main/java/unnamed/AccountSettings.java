/*
 * Holds one account's login, connection and presence settings as public fields. The constructor
 * sets defaults and then calls loadSettings, which replaces them with whatever was stored.
 * saveSettings writes every field except loadFailed into a single record in a fixed order, and
 * loadSettings reads them back in that same order, so the two sequences must always change
 * together. getUsername and getDomain split jid at its first '@'.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

public class AccountSettings {
   public String jid; // ie. foo@bar.com
   public boolean rememberJid;

   public String password;
   public boolean rememberPassword;
   
   public String server; // a DNS name
   public int port;
   
   public String resource; // "mobile523334152"
   public boolean useTls;

   public long lastConnected;
   
   private String statusMessage;
   private boolean showStatus;
   
   /**
    * Starts true and becomes false only after loadSettings has read every field; it is never
    * written to the record itself.
    */
   public boolean loadFailed;
   
   public boolean useProxy;
   public long lastUpdate;

   public boolean autoReconnect;
   public String awayMessage;
   public int idleMinutes;
   
   public boolean notifySounds;   
   public String groupName;
   
   public AccountSettings() {
      this.jid = "";   
      this.rememberJid = true;
      
      this.password = "";      
      this.rememberPassword = true; // dangerous!!!
      
      this.server = "gmail.com";      
      this.port = 5222;
   
      // Gives each fresh instance without a stored record a resource of "mobile" followed by the
      // current millisecond count.
      this.resource = "mobile" + System.currentTimeMillis();
      this.useTls = false;

      this.lastConnected = 0L;
      
      this.statusMessage = "I'm using AlnoMexMobile!";
      this.showStatus = true;
      
      this.loadFailed = true;
      
      this.useProxy = false;
      this.lastUpdate = 0L;
      
      this.autoReconnect = false;
      this.awayMessage = "";
      this.idleMinutes = 0;
      
      this.notifySounds = true;
      this.groupName = "";
      
      // Runs last so that stored values overwrite the defaults above. If a read fails partway,
      // fields read before the failure keep their loaded values and the rest keep these defaults.
      loadSettings();
   }
   
   public String getUsername() {
      int atSign = this.jid.indexOf('@');
      if (atSign == -1) {
         return this.jid;
      } else {
         return this.jid.substring(0, atSign);
      }
   }
   
   public String getDomain() {
      int atSign = this.jid.indexOf('@');
      if (atSign == -1) {
         return "";
      } else {
         return this.jid.substring(atSign + 1);
      }
   }
   
   /** get the IP address of the server to connect to */
   public String getServerAddress() {
      return "203.0.113.10";
   }
   
   /**
    * Builds the whole byte image in memory first, then stores it as record 1 of the store,
    * creating the store if it does not exist.
    */
   public void saveSettings() {
      ByteArrayOutputStream memStream = new ByteArrayOutputStream();
      DataOutputStream dataStream = new DataOutputStream(memStream);
      RecordStore rs = null;
      try {
         rs = RecordStore.openRecordStore("gotalkmobile", true);         
         // This order is the record format: loadSettings reads the same types in the same
         // sequence. writeUTF prefixes each string with its length, so strings need no separators.
         dataStream.writeUTF(jid);
         dataStream.writeBoolean(rememberJid);
         dataStream.writeUTF(password);
         dataStream.writeBoolean(rememberPassword);
         dataStream.writeUTF(server);
         dataStream.writeInt(port);
         dataStream.writeUTF(resource);
         dataStream.writeBoolean(useTls);
         dataStream.writeLong(lastConnected);
         dataStream.writeUTF(statusMessage);
         dataStream.writeBoolean(showStatus);
         dataStream.writeBoolean(this.useProxy);
         dataStream.writeLong(this.lastUpdate);
         dataStream.writeBoolean(this.autoReconnect);
         dataStream.writeUTF(this.awayMessage);
         dataStream.writeInt(this.idleMinutes);
         dataStream.writeBoolean(this.notifySounds);        
         dataStream.writeUTF(this.groupName);
         
         byte[] data = memStream.toByteArray();
         // RMS numbers records from 1, so the first record added to a new store gets id 1, and
         // later saves overwrite it in place.
         if (rs.getNumRecords() > 0) {
            rs.setRecord(1, data, 0, data.length);
         } else {
            rs.addRecord(data, 0, data.length);
         }
      } catch (Exception e) {
      } finally {
         try { rs.closeRecordStore(); dataStream.close(); } catch (Exception e) { }
      }
   }
   
   public void loadSettings() {
      RecordStore rs = null;
      DataInputStream dataStream = null;
      try {
         rs = RecordStore.openRecordStore("gotalkmobile", true);
         // Throws when the store has no record 1, for example on first run. A record shorter than
         // the full field list fails with an EOFException partway through the reads.
         byte[] data = rs.getRecord(1);         
         dataStream = new DataInputStream(new ByteArrayInputStream(data));
         jid = dataStream.readUTF();
         rememberJid = dataStream.readBoolean();
         password = dataStream.readUTF();
         rememberPassword = dataStream.readBoolean();
         server = dataStream.readUTF();
         port = dataStream.readInt();
         resource = dataStream.readUTF();
         useTls = dataStream.readBoolean();
         lastConnected = dataStream.readLong();
         statusMessage = dataStream.readUTF();
         showStatus = dataStream.readBoolean();
         useProxy = dataStream.readBoolean();
         lastUpdate = dataStream.readLong();
         autoReconnect = dataStream.readBoolean();
         awayMessage = dataStream.readUTF();
         idleMinutes = dataStream.readInt();
         notifySounds = dataStream.readBoolean();
         groupName = dataStream.readUTF();
         loadFailed = false;
      } catch (Throwable e) {
         // Catches Throwable, so any failure, whether a missing record, a short record or an RMS
         // error, leaves loadFailed true.
         loadFailed = true;
      } finally {
         if (dataStream != null) {
            try { dataStream.close(); } catch (IOException e0) { }
         }
         try { rs.closeRecordStore(); } catch (Exception e) { }
      }
   }

   public String getStatusMessage() { return this.statusMessage; }
   public boolean getShowStatus() { return this.showStatus; }
   /**
    * Stores a copy of s; a null s throws NullPointerException from the String constructor.
    */
   public void setStatusMessage(String s) { this.statusMessage = new String(s); }
}
