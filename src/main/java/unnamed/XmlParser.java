/*
 * Turns a stream of XML bytes into XmlListener callbacks, one character at a time. Each readChunk
 * call takes whatever bytes are available, or blocks for a single byte, and feeds every byte to
 * handleChar. handleChar is a state machine kept in fields, and it reports text, start tags and
 * end tags as each completes. Text and attribute values pass through decodeEntities, which
 * reassembles UTF-8 and replaces the five predefined entities. Because parser state persists
 * between calls, a tag split across chunks finishes on a later call, so one parser must follow one
 * stream from its start.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

public final class XmlParser {
    private InputStream input;
    private XmlListener handler;

    /**
     * Current handleChar state: 0 text; 1 just after '<'; 2 tag name; 3 between attributes; 4
     * attribute name; 5 after a name, waiting for '='; 6 waiting for a value's quote; 7 and 8
     * inside a double- or single-quoted value; 10 waiting for the closing '>'.
     */
    private int state = 0;
    private StringBuffer textBuffer = new StringBuffer();
    private StringBuffer tagName = new StringBuffer();
    private boolean closing = false;
    private boolean selfClosing = false;
    private StringBuffer attrName = new StringBuffer();
    private StringBuffer attrValue = new StringBuffer();
    private Vector attributes = new Vector();
    private boolean stopped = false;

    public XmlParser(InputStream input, XmlListener handler) {
        this.input = input;
        this.handler = handler;
    }

    /**
     * Only stops readChunk from reporting failures to onError; it neither closes the stream nor
     * halts handleChar.
     */
    public final void stop() {
        this.stopped = true;
    }

    /**
     * Returns the number of bytes processed, 0 when a read returns zero or less, and -1 after an
     * exception. When available() is positive it takes at most 128 bytes without blocking.
     * Otherwise it blocks in read() for a single byte, so a quiet stream holds the caller here.
     */
    public final int readChunk() {
        int count = 0;
        byte[] buffer = new byte[128];
        try {
            int available;
            if ((available = this.input.available()) > 0) {
                int chunk = available > buffer.length ? buffer.length : available;
                int read;
                if ((read = this.input.read(buffer, 0, chunk)) <= 0) {
                    return 0;
                }
                for (int index = 0; index < read; index++) {
                    // The cast sign-extends bytes above 127 (0xC3 becomes 0xFFC3). decodeEntities
                    // still handles them, because its masks look only at the low eight bits.
                    handleChar((char) buffer[index]);
                }
                count = read;
            } else {
                int read;
                if ((read = this.input.read()) <= 0) {
                    return 0;
                }
                handleChar((char) read);
                count++;
            }
            // Yields after every chunk so other threads get a turn between reads.
            Thread.yield();
            return count;
        } catch (Throwable error) {
            // Once stop() has been called, failures are swallowed and only the -1 return signals
            // them.
            if (!this.stopped) {
                handler.onError(error);
            }
        }
        return -1;
    }

    /**
     * Sends the collected text, decoded, and starts a fresh buffer. Because this runs at every
     * '<', the text between two tags arrives in one onText call, whitespace-only runs included.
     * Text after the last tag stays buffered until another '<' arrives.
     */
    private void flushText() {
        if (this.textBuffer.length() > 0) {
            handler.onText(decodeEntities(this.textBuffer.toString()));
        }
        this.textBuffer = new StringBuffer();
    }

    /**
     * The same attributes Vector is passed to every onStartElement and is emptied at the next '<',
     * so a handler must copy whatever it keeps.
     */
    private void emitTag() {
        // Only the element name is lower-cased, so <Message> and </MESSAGE> both arrive as
        // message, while attribute names keep their case. A self-closing tag produces a start
        // immediately followed by an end.
        String name = this.tagName.toString().toLowerCase();
        if (this.selfClosing) {
            handler.onStartElement(name, this.attributes);
            handler.onEndElement(name);
        } else if (this.closing) {
            handler.onEndElement(name);
        } else {
            handler.onStartElement(name, this.attributes);
        }
        this.state = 0;
    }

    private void addAttribute() {
        // Called at the closing quote. The value is entity-decoded, but the name is stored as
        // written.
        this.attributes.addElement(new Attribute(this.attrName.toString(), decodeEntities(this.attrValue.toString())));
    }

    private void handleChar(char value) {
        switch (this.state) {
            case 0:
                // Resets the per-tag flags and name before the text is flushed. Any '<' in text
                // starts a tag, so a literal one must arrive as &lt;.
                if (value == '<') {
                    this.state = 1;
                    this.closing = false;
                    this.selfClosing = false;
                    this.tagName = new StringBuffer();
                    this.attributes.removeAllElements();
                    flushText();
                    return;
                }
                this.textBuffer.append(value);
                return;
            case 1:
                // A '/' right after '<' marks an end tag; repeated slashes are ignored.
                if (value == '/') {
                    if (!this.closing) {
                        this.closing = true;
                        return;
                    }
                    return;
                }
                if ((value >= 'a' && value <= 'z') || (value >= 'A' && value <= 'Z')) {
                    this.tagName.delete(0, this.tagName.length());
                    this.tagName.append(value);
                    this.state = 2;
                    return;
                } else {
                    // '?' and every other non-letter are skipped here. For <?xml version="1.0"?>
                    // the name becomes xml and the trailing '?' is ignored in state 3, so the
                    // prolog reaches the handler as a start element named xml.
                    if (value == '?') {
                        return;
                    }
                    return;
                }
            case 2:
                // Name characters are letters, digits, ':', '_' and '-', so a prefixed name such
                // as stream:stream stays whole. Any other character ends the name and moves to
                // attribute scanning.
                if ((value >= 'a' && value <= 'z') || ((value >= 'A' && value <= 'Z') || ((value >= '0' && value <= '9') || value == ':' || value == '_' || value == '-'))) {
                    this.tagName.append(value);
                    return;
                } else if (value == '/') {
                    this.selfClosing = true;
                    this.state = 10;
                    return;
                } else if (value == '>') {
                    emitTag();
                    this.state = 0;
                    return;
                } else {
                    this.state = 3;
                    return;
                }
            case 3:
                // An attribute name cannot begin with '-', though state 4 accepts it later. Stray
                // characters such as spaces or '?' are skipped.
                if ((value >= 'a' && value <= 'z') || ((value >= 'A' && value <= 'Z') || ((value >= '0' && value <= '9') || value == ':' || value == '_'))) {
                    this.attrName = new StringBuffer();
                    this.attrName.append(value);
                    this.state = 4;
                    return;
                } else if (value == '/') {
                    this.selfClosing = true;
                    this.state = 10;
                    return;
                } else if (value == '>') {
                    emitTag();
                    this.state = 0;
                    return;
                } else {
                    return;
                }
            case 4:
                if ((value >= 'a' && value <= 'z') || ((value >= 'A' && value <= 'Z') || ((value >= '0' && value <= '9') || value == ':' || value == '_' || value == '-'))) {
                    this.attrName.append(value);
                    return;
                } else if (value == '=') {
                    this.state = 6;
                    return;
                } else {
                    // Any other character moves to state 5, which waits for '=' and ignores
                    // everything else, so name = "v" parses like name="v".
                    this.state = 5;
                    return;
                }
            case 5:
                if (value == '=') {
                    this.state = 6;
                    return;
                }
                return;
            case 6:
                if (value == '\"') {
                    this.attrValue = new StringBuffer();
                    this.state = 7;
                    return;
                } else if (value == '\'') {
                    this.attrValue = new StringBuffer();
                    this.state = 8;
                    return;
                } else if (value == '/') {
                    this.selfClosing = false;
                    this.state = 10;
                    return;
                } else if (value == '?') {
                    this.state = 10;
                    return;
                } else if (value == '>') {
                    emitTag();
                    this.state = 0;
                    return;
                } else {
                    return;
                }
            case 7:
                // Everything up to the matching quote belongs to the value, including '<', '>' and
                // the other kind of quote. State 3 then looks for the next attribute.
                if (value == '\"') {
                    addAttribute();
                    this.state = 3;
                    return;
                }
                this.attrValue.append(value);
                return;
            case 8:
                if (value == '\'') {
                    addAttribute();
                    this.state = 3;
                    return;
                }
                this.attrValue.append(value);
                return;
            case 9:
            default:
                return;
            case 10:
                // Everything before '>' is discarded, such as stray characters after the '/' of a
                // self-closing tag.
                if (value == '>') {
                    emitTag();
                    this.state = 0;
                    return;
                }
                return;
        }
    }

    /**
     * Works in one pass: characters are first reassembled from UTF-8 byte values, then each
     * '&'…';' sequence is replaced. For example, bytes C3 A9 give codepoint 0x03, then (0x03 << 6)
     * | 0x29 = 0xE9, é. "&amp;lt;" yields "&lt;" because each entity is resolved only once.
     */
    private static String decodeEntities(String input) {
        StringBuffer output = new StringBuffer();
        StringBuffer entity = new StringBuffer();
        boolean inEntity = false;
        int codepoint = 0;
        int continuation = 0;

        for (int index = 0; index < input.length(); index++) {
            char value = input.charAt(index);
            char resolved = 0;
            // A continuation byte 10xxxxxx shifts in six bits, and the char is produced only when
            // the last expected continuation arrives.
            if ((value & 0xC0) == 128) {
                codepoint = (codepoint << 6) | (value & 0x3F);
                continuation--;
                if (continuation == 0) {
                    resolved = (char) codepoint;
                }
            } else if ((value & 0x80) == 0) {
                resolved = value;
            } else {
                // The lead byte's high bits set how many continuations follow: 110 → 1, 1110 → 2,
                // 11110 → 3, and longer forms up to 5.
                if ((value & 0xE0) == 192) {
                    codepoint = value & 0x1F;
                    continuation = 1;
                } else if ((value & 0xF0) == 224) {
                    codepoint = value & 0x0F;
                    continuation = 2;
                } else if ((value & 0xF8) == 240) {
                    codepoint = value & 0x07;
                    continuation = 3;
                } else if ((value & 0xFC) == 248) {
                    codepoint = value & 0x03;
                    continuation = 4;
                } else {
                    codepoint = value & 0x01;
                    continuation = 5;
                }
            }

            // A zero result means the character is still incomplete, so a partial sequence
            // produces no output.
            if (resolved != 0) {
                if (resolved == '&') {
                    inEntity = true;
                } else if (resolved == ';') {
                    inEntity = false;
                    // Unknown names become '?', so &nbsp; and &#39; both yield ?. A ';' outside an
                    // entity reaches the last branch with an empty name and is kept as ';'.
                    // Characters after an '&' that has no later ';' are collected but never
                    // output.
                    if (entity.toString().equals("lt")) {
                        output.append('<');
                    } else if (entity.toString().equals("gt")) {
                        output.append('>');
                    } else if (entity.toString().equals("quot")) {
                        output.append('\"');
                    } else if (entity.toString().equals("amp")) {
                        output.append('&');
                    } else if (entity.toString().equals("apos")) {
                        output.append('\'');
                    } else if (entity.length() > 0) {
                        output.append('?');
                    } else {
                        output.append(';');
                    }
                    entity.delete(0, entity.length());
                } else if (inEntity) {
                    entity.append(resolved);
                } else {
                    output.append(resolved);
                }
            }
        }

        return output.toString();
    }
}
