/*
 * Static helpers for the LCDUI screens: formatting a clock time and emptying a Form.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Form;

public final class UiUtils {
    /**
     * Formats in the default time zone as HH:MM:SS, padding each field to two digits. For example,
     * 9:05:03 → 09:05:03.
     */
    public static String formatTime(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(timestamp));
        StringBuffer buffer = new StringBuffer();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if (hour < 10) {
            buffer.append("0");
        }
        buffer.append(hour).append(':');
        int minute = calendar.get(Calendar.MINUTE);
        if (minute < 10) {
            buffer.append("0");
        }
        buffer.append(minute).append(':');
        int second = calendar.get(Calendar.SECOND);
        if (second < 10) {
            buffer.append("0");
        }
        buffer.append(second);
        return buffer.toString();
    }

    /**
     * Deletes from the front until the form is empty, which also frees each Item to be appended to
     * another Form.
     */
    public static void clearForm(Form form) {
        while (form.size() > 0) {
            form.delete(0);
        }
    }
}
