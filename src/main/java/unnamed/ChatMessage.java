/*
 * Holds a chat entry's name, text and an integer status, with status starting at 0 and text
 * starting empty.
 */
package unnamed;

public class ChatMessage {
    private String name;
    private String text;
    private boolean ready = true;
    private int status = 0;

    public ChatMessage(String name) {
        // Copying the argument means a null name throws here.
        this.name = new String(name);
        text = "";
    }

    public void setText(String text) {
        this.text = new String(text);
    }

    public String getName() {
        return this.name;
    }

    public String getText() {
        return this.text;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
