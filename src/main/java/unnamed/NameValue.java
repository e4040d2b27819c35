/*
 * Holds a name and value fixed at construction, copying both strings, so a null argument throws.
 */
package unnamed;

public class NameValue {
    private String name;
    private String value;

    public NameValue(String name, String value) {
        this.name = new String(name);
        this.value = new String(value);
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
