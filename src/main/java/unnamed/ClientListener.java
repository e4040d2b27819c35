package unnamed;

/**
 * Receives the events of a media transfer.
 */
public interface ClientListener {
    public void handleEvent(int event, Object data);
}
