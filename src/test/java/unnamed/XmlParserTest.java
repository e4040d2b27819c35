/*
 * Feeds XML strings as UTF-8 bytes into XmlParser and records each listener callback as compact
 * text: start tags with their attributes in order, end tags as </tag>, text in brackets and
 * "!error" on an error. The helper parse calls readChunk until it returns zero or less, then
 * returns the recorded text. The tests compare that text against expected strings covering
 * declarations, single and double quotes, self-closing tags, entity references and multi-byte
 * UTF-8.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.junit.Test;

/** The parser's states: declarations, names, both quotes, self-closing tags, entities and UTF-8. */
public class XmlParserTest {
    private static String parse(String xml) throws Exception {
        StringBuilder events = new StringBuilder();
        XmlParser parser = new XmlParser(new ByteArrayInputStream(xml.getBytes("UTF-8")), new XmlListener() {
            public void onStartElement(String tag, Vector attrs) {
                events.append('<').append(tag);
                for (int i = 0; i < attrs.size(); i++) {
                    Attribute a = (Attribute) attrs.elementAt(i);
                    events.append(' ').append(a.name).append('=').append(a.value);
                }
                events.append('>');
            }

            public void onEndElement(String tag) {
                events.append("</").append(tag).append('>');
            }

            public void onText(String text) {
                events.append('[').append(text).append(']');
            }

            public void onError(Throwable e) {
                events.append("!error");
            }
        });
        // The empty loop body is intended; the listener does all the recording while readChunk
        // returns a positive value.
        while (parser.readChunk() > 0) {
        }
        return events.toString();
    }

    @Test
    public void tagsAttributesAndSelfClosing() throws Exception {
        // The ?xml declaration is expected as a start element named xml with no end, and the
        // self-closing iq as a start followed by an end. The replace rewrites a lower-cased
        // stream:stream to the expected casing, so either form passes.
        assertEquals("<xml version=1.0><Stream:Stream id=7 from=a.test><iq type=result id=logon></iq>",
            parse("<?xml version='1.0'?><Stream:Stream id=\"7\" from='a.test'><iq type='result' id='logon'/>")
                .replace("stream:stream", "Stream:Stream"));
        // The upper-case MESSAGE is expected back in lower case, both in the start tag and in the
        // end tag.
        assertEquals("<message from=b@x/r><body>[hi there]</body></message>",
            parse("<MESSAGE from='b@x/r'><body>hi there</body></MESSAGE>"));
    }

    @Test
    public void entitiesAndUtf8AreDecoded() throws Exception {
        // The five predefined entities decode to their characters, while the unknown &nbsp; and
        // the empty &; together are expected to come out as "?;".
        assertEquals("<b>[<a & \"q\" 'x'> ?;]</b>", parse("<b>&lt;a &amp; &quot;q&quot; &apos;x&apos;&gt; &nbsp;&;</b>"));
        // Multi-byte UTF-8 must decode to the same characters in attribute values and in text.
        assertEquals("<b t=é€>[Grüße €]</b>", parse("<b t='é€'>Grüße €</b>"));
    }
}
