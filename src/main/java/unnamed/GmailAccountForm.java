/*
 * Builds an LCDUI form that edits a Gmail login, password and connection-mode choice held in a
 * shared settings object, and writes the edits back on saveSettings. The login is shown without
 * its domain and gets "@gmail.com" appended again on save.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class GmailAccountForm extends Form {
    private TextField loginField;
    private TextField passwordField;
    private AccountSettings settings;
    private ChoiceGroup connectionMode;

    public GmailAccountForm(AccountSettings settings) {
        super("GMail Account");

        this.settings = settings;

        String jid = this.settings.jid;
        if (jid.indexOf("@") != -1) {
            jid = jid.substring(0, jid.indexOf("@"));
        }

        loginField = new TextField(
            "Login: ", jid, 64, TextField.EMAILADDR
        );
        append(loginField);
        append("@gmail.com");

        passwordField = new TextField(
            "Password", this.settings.password, 32, TextField.PASSWORD
        );

        // The password field is built either way but only shown when rememberJid is set. Because
        // it holds the stored password, saving writes that value back unchanged when it is hidden.
        if (this.settings.rememberJid) {
            append(passwordField);
        }

        append("Advanced settings:");

        connectionMode = new ChoiceGroup(
            "Preferred connection mode (to override auto mode selection, use with care!).",
            ChoiceGroup.EXCLUSIVE
        );
        connectionMode.append("Socket", null);
        connectionMode.append("HTTP", null);
        // Index 1 (HTTP) is selected when autoReconnect is true, and index 0 (Socket) when it is
        // false.
        connectionMode.setSelectedIndex(
            this.settings.autoReconnect ? 1 : 0, true
        );
        append(connectionMode);
    }

    public void saveSettings() {
        settings.jid = loginField.getString();

        if (settings.jid.indexOf("@") == -1) {
            settings.jid += "@gmail.com";
        }

        settings.password = passwordField.getString();
        // The radio choice is stored in the autoReconnect flag, so that selecting HTTP saves true.
        settings.autoReconnect = connectionMode.getSelectedIndex() == 1;

        settings.saveSettings();
    }
}
