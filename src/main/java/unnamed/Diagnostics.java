package unnamed;

/**
 * The program's console output.
 */
public final class Diagnostics {
    public static void flush() {
        System.out.flush();
        System.err.flush();
    }
}
