package unnamed;

import javax.microedition.lcdui.Form;

/**
 * The chat screen: the history of one contact.
 */
public final class ChatView extends Form {
    public ChatView(String title) {
        super(title);
    }
}
