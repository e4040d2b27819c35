/*
 * Out-parameter for pollDownstream. A positive code is the byte count, -10 means no data, and -1
 * means failure.
 */
package unnamed;

public class HttpResult {
    public int code;
}
