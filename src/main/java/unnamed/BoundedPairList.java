/*
 * Keeps at most ten name/value pairs in two parallel arrays, seeded with one pair by the
 * constructor. Once full, each add drops the oldest pair so the newest sits at index 9.
 */
package unnamed;

public class BoundedPairList {
    public String[] names;
    public String[] values;
    public int count;

    public BoundedPairList(String name, String value) {
        names = new String[10];
        values = new String[10];

        values[0] = new String(value);
        names[0] = new String(name);
        count = 1;
    }

    public synchronized void add(String name, String value) {
        // Below ten, the pair goes into the next free slot. For example, with count 3 it lands at
        // index 3 and count becomes 4.
        if (count < 10) {
            names[count] = new String(name);
            values[count] = new String(value);
            count++;
        } else {
            // When full, fresh arrays receive entries 1..9 shifted down plus the new pair, and
            // count stays 10.
            String[] newNames = new String[10];
            System.arraycopy(names, 1, newNames, 0, 9);
            newNames[9] = new String(name);
            names = newNames;

            String[] newValues = new String[10];
            System.arraycopy(values, 1, newValues, 0, 9);
            newValues[9] = new String(value);
            values = newValues;
        }
    }
}
