package unnamed;

/**
 * One roster entry: the contact's name is kept in status, the presence text in note.
 */
public final class JidUtil {
    /** Indexed by presence: 0 offline, 1 extended away, 2 away, 3 busy, 4 online. */
    public static final String[] presenceLabels = {"Offline", "Extended away", "Away", "Busy", "Online"};

    public String jid;
    public String status;
    public String note = null;
    public int presence = 0;
    public int locked = 0;

    public JidUtil(String status, String jid) {
        this.status = status;
        this.jid = jid;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /** True when this entry sorts after the other: higher presence first, then by name ignoring case. */
    public boolean isAfter(JidUtil other) {
        if (presence != other.presence) {
            return presence < other.presence;
        }
        return name().toLowerCase().compareTo(other.name().toLowerCase()) > 0;
    }

    private String name() {
        return status != null ? status : jid;
    }
}
