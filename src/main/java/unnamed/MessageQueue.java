/*
 * Holds one chat's messages in a Vector that is never empty, since the constructor adds the first;
 * get takes positions 0 to size()-1.
 */
package unnamed;

import java.util.Vector;

/**
 * The messages of one chat, in arrival order.
 */
public final class MessageQueue {
    private final Vector messages = new Vector();

    public MessageQueue(Message first) {
        add(first);
    }

    public void add(Message m) {
        messages.addElement(m);
    }

    public int size() {
        return messages.size();
    }

    public Message get(int i) {
        return (Message) messages.elementAt(i);
    }
}
