/*
 * Holds one chat message's text, its optional media bytes and its metadata in public fields that
 * callers fill in. The constructor copies the id and stamps the current time.
 * getContentDescription labels the MIME type, and decodeImage turns the bytes into an Image on
 * demand.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One chat message; the id is also turned into its bare JID at construction time.
 */
public final class Message {
    public String id;
    public String text;
    public int flags = 0;
    public long timestamp;
    /**
     * Only the value 1 lets decodeImage build an image.
     */
    public int mediaKind = 0;
    public byte[] data = null;
    public String contentType;
    public String fileName = null;
    public int size = 0;
    public String caption = null;
    public Image image = null;
    public String bareJid;

    public Message(String id) {
        // A null id throws NullPointerException here.
        this.id = new String(id);
        this.bareJid = RosterItem.stripResource(id);
        this.text = "";
        this.timestamp = System.currentTimeMillis();
    }

    public final void setText(String newText) {
        this.text = new String(newText);
    }

    /**
     * Matches by prefix. For example, image/png → Photo and audio/amr → Audio message; null or any
     * other type → unknown.
     */
    public final String getContentDescription() {
        if (this.contentType == null) {
            return "unknown";
        }
        if (this.contentType.startsWith("image/")) {
            return "Photo";
        }
        if (this.contentType.startsWith("audio/")) {
            return "Audio message";
        }
        if (this.contentType.startsWith("binary/postcard")) {
            return "Postcard";
        }
        return "unknown";
    }

    /**
     * Returns null when there are no bytes, when mediaKind is not 1, or when decoding fails. The
     * result is not stored in image.
     */
    public final Image decodeImage() {
        if (this.data != null && this.data.length != 0 && this.mediaKind == 1) {
            try {
                return Image.createImage(this.data, 0, this.data.length);
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * The same object short-circuits to true. Otherwise text, timestamp, id and flags must match,
     * and data must be the very same array, not merely an array with equal bytes. Fields such as
     * contentType, mediaKind and caption are not compared.
     */
    public final boolean equals(Object other) {
        if (other == null || !(other instanceof Message)) {
            return false;
        }
        Message message = (Message) other;
        if (super.equals(other)) {
            return true;
        }
        return this.text.equals(message.text) && this.timestamp == message.timestamp && this.id.equals(message.id) && this.flags == message.flags && this.data == message.data;
    }

    public final String toString() {
        return "MSG: txt=" + this.text;
    }
}
