package unnamed;

/**
 * An item of the chat queue: a contact whose chat is to be shown, or whose online notice is due.
 * Two entries are equal when their bare JIDs are.
 */
public final class ChatEntry {
    public String jid;
    public Message message = null;
    public boolean notice = false;
    /** Lifetime in ms from creation; 0 = never expires. */
    public long expiry = 0;
    private final long created = System.currentTimeMillis();

    public ChatEntry(String jid) {
        this.jid = jid;
    }

    public ChatEntry(Message m) {
        this(m.id);
        this.message = m;
    }

    public boolean isExpired() {
        return expiry != 0 && System.currentTimeMillis() - created > expiry;
    }

    public boolean equals(Object other) {
        return other instanceof ChatEntry
            && RosterItem.stripResource(((ChatEntry) other).jid).equals(RosterItem.stripResource(jid));
    }

    public int hashCode() {
        return RosterItem.stripResource(jid).hashCode();
    }
}
