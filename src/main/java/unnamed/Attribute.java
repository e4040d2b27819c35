/*
 * Holds one name/value pair that XmlParser builds for each attribute of a parsed tag.
 */
package unnamed;

public final class Attribute {
    public String name;
    public String value;

    public Attribute(String name, String value) {
        this.name = new String(name);
        this.value = new String(value);
    }
}
