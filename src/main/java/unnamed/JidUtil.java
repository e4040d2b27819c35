package unnamed;

/**
 * One roster entry: the contact's JID and name, its presence, and the presence text in note.
 */
public final class JidUtil {
    /** Indexed by presence: 0 offline, 1 extended away, 2 away, 3 busy, 4 online. */
    public static final String[] presenceLabels = {"Offline", "Extended away", "Away", "Busy", "Online"};

    public String jid;
    public String name;
    public String note = null;
    public int presence = 0;
    public int locked = 0;

    public JidUtil(String name, String jid) {
        this.name = name;
        this.jid = jid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /** True when this entry sorts after the other: higher presence first, then by name ignoring case. */
    public boolean isAfter(JidUtil other) {
        if (presence != other.presence) {
            return presence < other.presence;
        }
        return sortName().toLowerCase().compareTo(other.sortName().toLowerCase()) > 0;
    }

    private String sortName() {
        return name != null ? name : jid;
    }
}
